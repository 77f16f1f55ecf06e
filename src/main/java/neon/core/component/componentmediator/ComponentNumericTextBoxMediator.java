/*
 * Connects a NumericTextBox control to the component framework. The base mediator supplies the
 * control through setObject, and initialize then wires value-change and validation callbacks,
 * applies layout and, when the component has an entity to bind, binds to it. setObjectProperty
 * turns numeric attribute ids and string values into control setters, offering each attribute
 * first to the shared control and text handlers. doAction runs framework actions such as keyboard
 * binding, default-value calculation and delayed focus. The keyboard component id is only stored
 * by setObjectProperty and read later by setupKeyboard, so KeyboardComponentId must be applied
 * before the BindKeyboard action for a keyboard to be attached.
 */
package neon.core.component.componentmediator;

import android.os.Handler;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlExtension;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.Style;

import java.math.BigDecimal;
import java.text.NumberFormat;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentNumericTextBoxMediator extends NeoNComponentObjectMediator
{
    /**
     * Komponent klawiatury
     */
    private int _keyboardComponentId;

    @Override
    public void doAction(Action action, EntityData actionEntityData) throws Exception
    {
        // Shared actions are tried first; the control-specific types below run only when
        // doCommonAction returns false, and any other type throws.
        if (!doCommonAction(action, actionEntityData))
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case BindKeyboard:
                    setupKeyboard();
                    break;
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                case RequestFocus:
                    requestFocus();
                    break;
                default:throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public void doAutoBinding(IEntityElement relativeEntity, String propertyName, String nestedRelativeEntityName) throws Exception
    {
        IBindingSupport control = (IBindingSupport)_control;
        if(propertyName != null)
        {
            String controlProperty;

            // The target control property is chosen once, when the binding is created: with the
            // decimal flag on, the entity property is bound to BigDecimalValue, otherwise to
            // IntegerValue.
            if(getControl().isDecimal())
            {
                controlProperty = "BigDecimalValue";
            }
            else
            {
                controlProperty = "IntegerValue";
            }

	        Binding binding = new Binding(relativeEntity, _control, propertyName, controlProperty);
	        control.addBinding(binding);
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object control)
    {
        // Passing anything other than a NumericTextBox fails here with a ClassCastException.
        _control = (NumericTextBox)control;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        NumericTextBox control = getControl();

        initialize();

        // Each change of the control's value is forwarded to the component as a ValueChanged
        // observable action.
        control.setOnValueChanged(new OnValueChanged()
        {
            @Override
            public void valueChanged() throws Exception
            {
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });

        control.setOnControlValidation(new OnControlValidation()
        {
            @Override
            public String evaluateRule(String controlText) throws Exception
            {
                // The control text is returned unchanged, so no rule rewrites it before
                // validation.
                return controlText;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control,
                                                              Integer validationAlgorithmId,
                                                              String propertyName,
                                                              Object propertyValue) throws Exception
            {
                // Validation with an explicit algorithm id is delegated to the base mediator, and
                // its result is returned as is.
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, validationAlgorithmId, propertyName, propertyValue);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control,
                                                              String propertyName,
                                                              Object propertyValue) throws Exception
            {
                PropertyValidation result = validateComponent(control, propertyName, propertyValue);

                return result;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object propertyValue) throws Exception {
                return null;
            }
        });

        setLayoutProperties(controlContainer, layoutData);

        IComponent component = getComponent();
        IEntityElement entityToAutoBind = component.getEntityToAutoBind();
        // Auto binding runs only when the component names an entity; this mediator is passed along
        // with the component and that entity.
        if(entityToAutoBind != null)
        {
            ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
        }
    }

    @Override
    public void setObjectProperty(int attributeId, String attributeValue) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        // Each attribute goes first to the generic control handler, then to the text handler, and
        // reaches the numeric switch only if both return false.
        if (!setControlProperty(attribute, attributeValue) && !setTextControlProperty(attribute, attributeValue))
        {
            boolean isAttributeValid = true;
            NumericTextBox control = getControl();

            // A null value skips the switch while isAttributeValid stays true, so a null value is
            // accepted for any attribute without changing the control or throwing.
            if (attributeValue != null)
            {
                switch (attribute)
                {
                    case MaxValue:
                        // NumberFormat.getInstance follows the default locale, so under a
                        // comma-decimal locale "12,5" becomes 12.5; parsing stops at the first
                        // unusable character, so "12abc" gives 12. The result's toString is then
                        // converted to BigDecimal.
                        Number maxvalue = NumberFormat.getInstance().parse(attributeValue);
                        BigDecimal mv = new BigDecimal(maxvalue.toString());
                        control.setMaxValue(mv);
                        break;
                    case MinValue:
                        Number minvalue = NumberFormat.getInstance().parse(attributeValue);
                        BigDecimal mi = new BigDecimal(minvalue.toString());
                        control.setMinValue(mi);
                        break;
                    case Hint:
                        control.setHint(attributeValue);
                        break;
                    case IsReadOnly:
                        // Read-only is expressed by disabling the control, so a true value gives
                        // setEnabled(false).
                        control.setEnabled(!BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case LabelText:
                        control.setLabelText(attributeValue);
                        break;
                    case IsRequired:
                        control.setRequired(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case IsDialogMode:
                        control.setDialogMode(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case DoubleValue:
                        // Unlike MaxValue and BigDecimalValue, this goes straight to the
                        // BigDecimal constructor, so only a dot decimal separator works and "12,5"
                        // throws NumberFormatException.
                        control.setDoubleValue(new BigDecimal(attributeValue));
                        break;
                    case IntegerValue:
                        // Integer.parseInt rejects fractional text, so "3.0" throws
                        // NumberFormatException.
                        control.setIntegerValue(Integer.parseInt(attributeValue));
                        break;
                    case IsDecimal:
                        control.setIsDecimal(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case KeyboardComponentId:
                        // The id is only stored here and is first used when the BindKeyboard
                        // action runs setupKeyboard.
                        _keyboardComponentId = Integer.parseInt(attributeValue);
                        break;
                    case HideValidation:
                        control.setHideValidation(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case BigDecimalValue:
                        Number bigDecimalValue = NumberFormat.getInstance().parse(attributeValue);
                        control.setBigDecimalValue(new BigDecimal(bigDecimalValue.toString()));
                        break;
                    case DigitPrecision:
                        control.setDigitPrecision(Integer.parseInt(attributeValue));
                        break;
                    case LabelFormat:
                        control.setCustomFormat(attributeValue);
                        break;
                    case EditBoxType:
                        Style style = Style.getType(Integer.parseInt(attributeValue));
                        control.setStyle(style);
                        break;
                    case MaxTextSize:
                        int maxLength = Integer.parseInt(attributeValue);
                        control.setMaxLength(maxLength);
                        break;
                    case EmptyDefaultValue:
                        boolean defaultValue = BooleanTools.getBooleanValue(attributeValue);
                        control.setEmptyDefaultValue(defaultValue);
                        break;
                    case DisableControlExtensionPadding:
                        IControlExtension controlExtension = control.getControlExtension();

                        // Without a control extension the padding flag is ignored rather than
                        // reported as invalid.
                        if(controlExtension != null)
                        {
                            controlExtension.setDisableControlExtensionPadding(BooleanTools.getBooleanValue(attributeValue));
                        }
                        break;
                    case OnlyNaturalDigits:
                        boolean onlyNatural = BooleanTools.getBooleanValue(attributeValue);
                        control.setOnlyNatural(onlyNatural);
                        break;
                    case TrimTrailingZeros:
                        boolean trimTrailingZeros = BooleanTools.getBooleanValue(attributeValue);
                        control.setTrimTrailingZeros(trimTrailingZeros);
                        break;
                    case UpdateControlTextOnFocusLoss:
                        boolean updateControlTextOnFocusLoss = BooleanTools.getBooleanValue(attributeValue);
                        control.setUpdateControlTextOnFocusLoss(updateControlTextOnFocusLoss);
                        break;
                    // Attributes not handled by either shared handler or this switch end in the
                    // LibraryException below.
                    default:
                        isAttributeValid = false;
                }
            }

            if (!isAttributeValid)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private NumericTextBox getControl()
    {
        return (NumericTextBox)_control;
    }

    /**
     * Przekazuje fokus kontrolce
     */
    private void requestFocus()
    {
        // The no-argument Handler uses the calling thread's Looper, so this must run on a thread
        // that has one, such as the UI thread.
        Handler handler = new Handler();

        // The runnable executes after 500 ms and fetches the control only then, so it acts on
        // whatever control the mediator holds at that moment.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                NumericTextBox control = getControl();

                // The control is marked selected and focused before the keyboard is shown.
                control.setSelected(true);
                control.requestFocus();
                control.showKeyboard();
            }
        }, 500);
    }

    /**
     * Ustawia klawiaturę
     *
     * @throws LibraryException
     */
    private void setupKeyboard() throws LibraryException
    {
        // With no keyboard id set, the action completes silently instead of failing.
        if (_keyboardComponentId != 0)
        {
            IComponent keyboardComponent;
            IContainer container = getComponent().getContainer();
            // A non-zero id that the container cannot resolve throws the LibraryException in the
            // else branch.
            keyboardComponent = container.getOriginalComponent(_keyboardComponentId);

            if (keyboardComponent != null)
            {
                ComponentObjectMediator keyboardMediator;
                keyboardMediator = keyboardComponent.getComponentObjectMediator();
                // The keyboard component's mediator must hold a Keyboard object; any other type
                // throws a ClassCastException here.
                Keyboard keyboard = (Keyboard) keyboardMediator.getObject();
                NumericTextBox control = getControl();
                control.setKeyboard(keyboard);
            }
            else
                throw new LibraryException(
                        Dictionary.getInstance().translate("86735280-2f0d-408f-bc7d-2fec52d8b2d5",
                                "Nie znaleziono komponentu klawiatury.",
                                ContextType.Error));
        }
    }
}
