/*
 * Connects an ImageAndTextButton to the component framework. initialize attaches a single-click
 * listener that forwards user clicks to the owning component as an observable Click action, then
 * applies layout. If the component names an entity to auto-bind, it also sets up bindings through
 * ComponentAutoBinding. Attribute strings are parsed into text, gravity, color, typeface, style,
 * image and weight settings. The actions handled here either click the button from code or compute
 * the default value.
 */
package neon.core.component.componentmediator;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import zallatia.common.FontManager;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.buttons.ImageAndTextButton;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentImageAndTextButtonMediator extends NeoNComponentObjectMediator {
    public void doAction(Action action, EntityData data) throws Exception {
        ImageAndTextButton control = getControl();

        if (!doCommonAction(action, data)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                case Click: {
                    View.OnClickListener onClickListener = control.getOnClickListener();
                    // A click from code still goes through the single-click listener. That
                    // listener's timeout is read, set to zero for performClick, and restored
                    // afterwards: a timeout of 500 becomes 0 during the click and 500 again after.
                    // Listeners of any other type are invoked without this adjustment.
                    int oldDoubleClickTimeout = 0;
                    OnSingleClickListener onSingleClickListener = null;
                    if(onClickListener instanceof OnSingleClickListener) {
                        onSingleClickListener = (OnSingleClickListener)onClickListener;
                        oldDoubleClickTimeout = onSingleClickListener.getTimeout();
                        onSingleClickListener.setTimeout(0);
                    }
                    control.performClick();
                    if(onSingleClickListener != null)
                        onSingleClickListener.setTimeout(oldDoubleClickTimeout);
                    break;
                }
                case ActionTypeSetAlgorithmDefaultValue: {
                    // Delegates to calculateDefaultValue; no control state is touched directly
                    // here.
                    calculateDefaultValue();
                    break;
                }
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    public Object getObject() {
        return _control;
    }

    public void setObject(Object value) {
        _control = (ImageAndTextButton) value;
    }

    public void initialize(IControlContainer container, LayoutData layoutData) throws Exception {
        ImageAndTextButton control = getControl();
        initialize();
        // User clicks are forwarded to the component as ObservableActionType.Click; an exception
        // from the component goes to ExceptionHandler rather than escaping from the view's click
        // callback.
        control.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                try {
                    passActionToComponent(ObservableActionType.Click);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        });
        setLayoutProperties(container, layoutData);

        IComponent component = getComponent();
        IEntityElement entityToAutoBind = component.getEntityToAutoBind();

        // Auto-binding runs only after the listener and layout are set, and only when the
        // component supplies an entity.
        if(entityToAutoBind != null) {
            ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
        }
    }

    /**
     * Typed overload: a call with a statically typed ImageAndTextButton picks this one, while the
     * Object version casts its argument.
     */
    public void setObject(ImageAndTextButton control) {
        _control = control;
    }

    /**
     * Gap between the top image and the text, applied only by the TopImage attribute.
     */
    private static final int TopImagePadding = 0;

    public void setObjectProperty(int attributeTypeId, String value) throws Exception {
        Attribute type = Attribute.getType(attributeTypeId);

        if (!setControlProperty(type, value)) {
            boolean isCorrectAttributeType = true;
            ImageAndTextButton control = (ImageAndTextButton) _control;

            switch (type) {
                case TextSize:
                    float textSize = Float.parseFloat(value);
                    // The parsed size is scaled by DisplayMeasure before being set, so "14"
                    // reaches the control as the scaled value rather than 14.
                    textSize = DisplayMeasure.getInstance().scaleDbFontSize(textSize);
                    control.setTextSize(textSize);
                    break;
                case HorizontalGravity:
                    // Keeps the current vertical bits and ORs the parsed value onto them. For
                    // example, gravity TOP|LEFT (0x33) with value "1" gives 0x30 | 0x01 = 0x31,
                    // top and horizontally centered. The value itself is not masked, so any
                    // vertical bits it carries are ORed in as well.
                    int verticalGravity = control.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                    control.setGravity(verticalGravity | Integer.parseInt(value));
                    break;
                case VerticalGravity:
                    // Mirror of HorizontalGravity: the horizontal bits are kept, so LEFT|TOP
                    // (0x33) with "80" (BOTTOM, 0x50) gives 0x03 | 0x50 = 0x53.
                    int horizontalGravity = control.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                    control.setGravity(horizontalGravity | Integer.parseInt(value));
                    break;
                case TextColor:
                    int textColor = Integer.parseInt(value);
                    control.setTextColor(textColor);
                    break;
                case TextValue:
                    control.setText(value);
                    break;
                case TextStyle:
                    int textStyle = Integer.parseInt(value);
                    control.setTypeface(FontManager.getInstance().getFont(textStyle));
                    break;
                case ButtonStyle:
                    int buttonStyleId = Integer.parseInt(value);
                    ButtonStyle buttonStyle = ButtonStyle.getType(buttonStyleId);
                    control.setButtonStyle(buttonStyle);
                    break;
                case Image:
                    int imageId = Integer.parseInt(value);
                    Drawable image = getDrawable(imageId);
                    // Puts the image to the left of the text and clears any top, right or bottom
                    // drawable, so Image and TopImage replace each other.
                    control.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                    break;
                case TopImage:
                    int topImageId = Integer.parseInt(value);
                    Drawable topImage = getDrawable(topImageId);
                    control.setCompoundDrawablePadding(TopImagePadding);
                    // Padding is set first so the top image sits directly above the text; the
                    // left, right and bottom drawables are cleared.
                    control.setCompoundDrawablesWithIntrinsicBounds(null, topImage, null, null);
                    break;
                case Weight:
                    float weight = Float.parseFloat(value);
                    control.setWeight(weight);
                    break;
                default:
                    isCorrectAttributeType = false;
            }

            // The default branch clears the flag, so an unknown attribute raises a translated
            // LibraryException after the switch.
            if(!isCorrectAttributeType)
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    /**
     * Binds the entity element named autoBindingElementName to the control's Enabled property and
     * autoBindingLabel to TextValue. Either name may be null, and then that binding is skipped.
     */
    protected void doAutoBinding(IEntityElement entityToAutoBind, String autoBindingElementName, String autoBindingLabel) throws  Exception {
        IBindingSupport control = (IBindingSupport)_control;

        if(autoBindingElementName != null) {
            Binding binding = new Binding(entityToAutoBind, _control, autoBindingElementName, "Enabled");
            control.addBinding(binding);
        }
        if(autoBindingLabel != null) {
            Binding binding = new Binding(entityToAutoBind, _control, autoBindingLabel, "TextValue");
            control.addBinding(binding);
        }
    }

    private ImageAndTextButton getControl() {
        return (ImageAndTextButton) _control;
    }
}
