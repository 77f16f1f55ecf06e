/*
 * Connects a numeric action text box to the component framework. initialize runs the base
 * initialize, makes the control focusable and select-all on focus, and forwards value changes and
 * action-button clicks to the component as observable actions. It also routes plain property
 * validation to the component, then applies layout and, when the component names an entity,
 * auto-binding. doAutoBinding binds an entity property to the control's decimal or integer value.
 * setObjectProperty maps attribute codes to the control's setters after the shared control
 * properties get the first try.
 */
package neon.core.component.componentmediator;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.textbox.ActionTextBox;
import zallatia.controls.textbox.Style;

import java.math.BigDecimal;
import java.text.NumberFormat;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentActionTextBoxMediator extends NeoNComponentObjectMediator {

    /**
     * Common actions are tried first. Only when doCommonAction reports the action as unhandled
     * does the switch run, and there only the default-value algorithm action is handled here.
     */
    @Override
    public void doAction(Action action, EntityData data) throws Exception {
        if (!doCommonAction(action, data)) {
            boolean handle = true;
            switch (ActionType.getType(action.getActionTypeId())) {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    handle = false;
                    break;
            }

            // handle stays true only for the cases matched above, so reaching here with false
            // means the action type was neither common nor specific to this control, and a
            // translated "not supported" exception is raised.
            if (!handle)
                throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    /**
     * Adds one binding from the entity property to a control property. A null property binds
     * nothing. The cast requires the control to implement IBindingSupport.
     */
    @Override
    public void doAutoBinding(IEntityElement source, String property, String scope) throws Exception {
        IBindingSupport bindingSupport = (IBindingSupport) _control;

        if (property != null) {
            String controlProperty;
            // The target property depends on the decimal flag as it stands when binding runs. For
            // example, with IsDecimal already set to true the property binds to BigDecimalValue,
            // otherwise to IntegerValue.
            if (getControl().isDecimal())
                controlProperty = "BigDecimalValue";
            else
                controlProperty = "IntegerValue";

            Binding binding = new Binding(source, _control, property, controlProperty);
            bindingSupport.addBinding(binding);
        }
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        ActionTextBox control = getControl();

        // The base initialize runs before any listener is attached to the control.
        initialize();

        control.setFocusable(true);
        control.setFocusableInTouchMode(true);
        control.setSelectAllOnFocus(true);

        // Value changes are passed on as ValueChanged actions, and exceptions from the component
        // propagate to whoever fires the callback.
        control.setOnValueChanged(new OnValueChanged() {
            @Override
            public void valueChanged() throws Exception {
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });
        // View.OnClickListener cannot throw checked exceptions, so failures while passing the
        // click are sent to ExceptionHandler instead of propagating.
        control.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    passActionToComponent(ObservableActionType.ClickActionButton);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        });
        // Only the two plain property validations delegate to the component, one with an algorithm
        // id and one without. Rule evaluation and both rule validations return null here.
        control.setOnControlValidation(new OnControlValidation() {
            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer validationAlgorithm, String propertyName, Object value) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, validationAlgorithm, propertyName, value);
                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String propertyName, Object value) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponent(control, propertyName, value);
                return controlPropertyValidation;
            }

            @Override
            public String evaluateRule(String propertyValue) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object value) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object value) throws Exception {
                return null;
            }
        });

        // Layout is applied after the listeners are attached. Auto-binding comes last and only
        // when the component reports an entity to bind.
        setLayoutProperties(controlContainer, layoutData);
        IComponent component = this.getComponent();
        IEntityElement entityToAutoBind = component.getEntityToAutoBind();
        if (entityToAutoBind != null)
            ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
    }

    /**
     * setControlProperty handles the shared attributes. Only when it returns false does the text
     * box switch run. A null value skips the switch but leaves handled true, so no exception is
     * raised for null. A non-null value for an attribute not listed throws LibraryException.
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception {
        Attribute attribute = Attribute.getType(attributeId);
        if (!setControlProperty(attribute, value)) {
            boolean handled = true;
            ActionTextBox control = getControl();
            if (value != null) {
                int gravity;
                switch (attribute) {
                    case MaxValue:
                        // The text is parsed with the default locale's NumberFormat, and the
                        // result's string form is then fed to BigDecimal. For example, "100" gives
                        // a Long 100 and so BigDecimal 100. In a locale with a comma separator,
                        // "12,5" gives a Double 12.5 and so BigDecimal 12.5.
                        Number registrar = NumberFormat.getInstance().parse(value);
                        BigDecimal maxValue = new BigDecimal(registrar.toString());
                        control.setMaxValue(maxValue);
                        break;
                    case IsDecimal:
                        control.setIsDecimal(BooleanTools.getBooleanValue(value));
                        break;
                    case HorizontalGravity:
                        // Keeps the vertical bits of the current gravity and ORs in the new
                        // horizontal value, so setting one axis leaves the other intact. For
                        // example, CENTER_VERTICAL|RIGHT with a LEFT value becomes
                        // CENTER_VERTICAL|LEFT.
                        gravity = control.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                        control.setGravity(Integer.parseInt(value) | gravity);
                        break;
                    case VerticalGravity:
                        // Mirror of the horizontal case: the horizontal bits are kept and the new
                        // vertical value is ORed in.
                        gravity = control.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                        control.setGravity(Integer.parseInt(value) | gravity);
                        break;
                    case IsDialogMode:
                        control.setDialogMode(BooleanTools.getBooleanValue(value));
                        break;
                    case EditBoxType:
                        Style textBoxStyle = Style.getType(Integer.parseInt(value));
                        control.setStyle(textBoxStyle);
                        break;
                    case IntegerValue:
                        // Integer.parseInt rejects decimal or non-numeric text with
                        // NumberFormatException, so this attribute accepts whole numbers only.
                        control.setIntegerValue(Integer.parseInt(value));
                        break;
                    case BigDecimalValue:
                        // Parsed the same locale-aware way as MaxValue, so both accept the same
                        // number formats.
                        Number registrarParse = NumberFormat.getInstance().parse(value);
                        control.setBigDecimalValue(new BigDecimal(registrarParse.toString()));
                        break;
                    case OnlyNaturalDigits:
                        boolean onlyNatural = BooleanTools.getBooleanValue(value);
                        control.setOnlyNatural(onlyNatural);
                        break;
                    case Image:
                        int imageId = Integer.parseInt(value);
                        Drawable drawable = getDrawable(imageId);
                        // The image goes into the left slot with its intrinsic size, and the top,
                        // right and bottom slots are cleared to null.
                        control.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        break;
                    case DigitPrecision:
                        int precision = Integer.parseInt(value);
                        control.setDigitPrecision(precision);
                        break;
                    case EmptyDefaultValue:
                        boolean defaultValue = BooleanTools.getBooleanValue(value);
                        control.setEmptyDefaultValue(defaultValue);
                        break;
                    case TrimTrailingZeros:
                        boolean trimTrailingZeros = BooleanTools.getBooleanValue(value);
                        control.setTrimTrailingZeros(trimTrailingZeros);
                        break;
                    case MaxTextSize:
                        int maxSize = Integer.parseInt(value);
                        control.setMaxLength(maxSize);
                        break;
                    default:
                        handled = false;
                        break;
                }
            }

            if (!handled) {
                throw new LibraryException(Dictionary.getInstance().translate("5761d6f0-1194-44de-b5aa-1b2b5f4fe923", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * Narrows the shared control field. It fails with ClassCastException if the mediator was given
     * a different control type.
     */
    private ActionTextBox getControl() {
        return (ActionTextBox) this._control;
    }
}
