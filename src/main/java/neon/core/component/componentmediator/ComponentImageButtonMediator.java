/*
 * Connects an ImageButton control to the component framework. Initialization attaches a
 * single-click listener that reports clicks to the owning component and then applies layout. A
 * Click action calls performClick, which invokes the listener attached in initialize. Attributes
 * the shared handler does not take can set the button style, image, weight and enabled state from
 * strings. Any other attribute or action throws a translated exception.
 */
package neon.core.component.componentmediator;

import android.graphics.drawable.Drawable;
import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentImageButtonMediator extends NeoNComponentObjectMediator {
    public void doAction(Action action, EntityData data) throws Exception {
        ImageButton control = getControl();

        if (!doCommonAction(action, data)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                case Click:
                    // performClick is called directly, with no change to the single-click
                    // listener's timeout.
                    control.performClick();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    public Object getObject() {
        return _control;
    }

    public void setObject(Object value) {
        _control = (ImageButton) value;
    }

    public void initialize(IControlContainer container, LayoutData layoutData) throws Exception {
        ImageButton control = getControl();
        initialize();
        // Exceptions from the component go to ExceptionHandler, so they are not thrown out of the
        // view's click callback.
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
    }

    public void setObjectProperty(int attributeTypeId, String value) throws Exception {
        Attribute type = Attribute.getType(attributeTypeId);

        if (!setControlProperty(type, value)) {
            ImageButton control = (ImageButton) _control;
            // Starts false and is set to true in each handled case. The switch has no default, so
            // an unknown attribute matches no case and triggers the exception below.
            boolean correctAttributeType = false;

            switch (type) {
                case ButtonStyle:
                    // ButtonStyle.getType maps the parsed integer id to a style; non-numeric text
                    // throws NumberFormatException before that lookup.
                    int buttonStyleId = Integer.parseInt(value);
                    ButtonStyle buttonStyle = ButtonStyle.getType(buttonStyleId);
                    control.setButtonStyle(buttonStyle);
                    correctAttributeType = true;
                    break;
                case Image:
                    int imageId = Integer.parseInt(value);
                    // The image id is resolved to a Drawable through getDrawable and shown as the
                    // button's image.
                    Drawable image = getDrawable(imageId);
                    control.setImageDrawable(image);
                    correctAttributeType = true;
                    break;
                case Weight:
                    // The weight is parsed as an integer here, so "2" works while "1.5" throws
                    // NumberFormatException.
                    int weight = Integer.parseInt(value);
                    control.setWeight(weight);
                    correctAttributeType = true;
                    break;
                case Enabled:
                    // BooleanTools turns the attribute string into the enabled flag.
                    control.setEnabled(BooleanTools.getBooleanValue(value));
                    correctAttributeType = true;
                    break;
            }

            if (!correctAttributeType)
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    private ImageButton getControl() {
        return (ImageButton) _control;
    }
}
