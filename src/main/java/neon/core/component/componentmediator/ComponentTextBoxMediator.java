/*
 * Adapts a TextBox control to the component framework. setObject stores the control in the shared
 * _control field, and initialize connects the control's value-change and validation callbacks to
 * inherited component methods, applies layout, then auto-binds an entity if the component supplies
 * one. String attributes reach the control through setObjectProperty, which tries the shared
 * control handler, then the text handler, then its own switch, and throws when none of them
 * accepts the attribute. doAction lets the base class handle common actions and otherwise supports
 * only computing a default value. setObject has to run before initialize or setObjectProperty,
 * because both cast and dereference _control.
 */
package neon.core.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlExtension;
import zallatia.common.OnControlValidation;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.KeyboardType;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.textbox.Style;
import zallatia.controls.textbox.TextBox;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentTextBoxMediator extends NeoNComponentObjectMediator
{
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        // doCommonAction returns true when the base class has already handled the action, and the
        // type switch runs only when it returns false.
        if (!doCommonAction(action, entityData))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());

            switch (actionType)
            {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    // Any other action type fails with an exception whose message comes from the
                    // Dictionary under a fixed key.
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public void doAutoBinding(IEntityElement entityData, String propertyName, String externalPropertyName) throws Exception
    {
        // The cast runs before the null check, so a control that does not implement
        // IBindingSupport raises ClassCastException even when propertyName is null.
        IBindingSupport bindingSupport = (IBindingSupport)_control;

        // A null propertyName adds no binding. externalPropertyName is not used here.
        if (propertyName != null)
        {
            // Binds the named entity property to the control's "TextValue" property.
            Binding binding = new Binding(entityData, _control, propertyName, "TextValue");
            bindingSupport.addBinding(binding);
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object controlObject)
    {
        _control = (TextBox)controlObject;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        TextBox control = getControl();
        
        initialize();
        
        control.setOnValueChanged(new OnValueChanged()
        {
            @Override
            public void valueChanged() throws Exception
            {
                // Each value change in the text box reaches the component as a ValueChanged
                // observable action.
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });

        // Each validation callback hands its arguments to the inherited check that matches its
        // overload: an algorithm id, a data source name, a rule found by property, or a rule found
        // by id.
        control.setOnControlValidation(new OnControlValidation()
        {
            @Override
            public String evaluateRule(String actionContragentId) throws Exception
            {
                return evaluateRules(actionContragentId);
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer ruleId, String propertyName, Object value) throws Exception
            {
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, ruleId, propertyName, value);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String dataSourceName, Object value) throws Exception
            {
                PropertyValidation controlPropertyValidation = validateComponent(control, dataSourceName, value);

                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object value) throws Exception
            {
                PropertyValidation controlPropertyValidationRule = validateComponentRule(control, propertyName, value);

                return controlPropertyValidationRule;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object value) throws Exception
            {
                PropertyValidation controlPropertyValidationRule = validateComponentWithRule(control, validationRuleId, propertyName, value);

                return controlPropertyValidationRule;
            }
        });

        // Layout is applied after the callbacks are installed and before any auto-binding.
        setLayoutProperties(controlContainer, layoutData);

        IComponent component = getComponent();
        IEntityElement entityToAutoBind = component.getEntityToAutoBind();

        // Auto-binding is skipped when the component has no entity to bind. Otherwise this
        // mediator, the component and the entity are passed to ComponentAutoBinding.
        if (entityToAutoBind != null)
        {
            ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
        }
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        // Attributes go through three handlers in order, and each returns true once it has applied
        // the attribute. The local switch sees only attributes that neither setControlProperty nor
        // setTextControlProperty accepted.
        if (!setControlProperty(attribute, value))
        {
            if (!setTextControlProperty(attribute, value))
            {
                // result starts as true and the switch is skipped for a null value, so a null
                // value changes nothing and raises no exception.
                boolean result = true;
                TextBox control = getControl();

                if (value != null)
                {
                    switch (attribute)
                    {
                        case MaxValue:
                            // Integer.decode accepts decimal, hex and octal forms: "0x20" gives a
                            // maximum length of 32 and "010" gives 8.
                            control.setMaxLength(Integer.decode(value));
                            break;
                        case Hint:
                            control.setHint(value);
                            break;
                        case Lines:
                            control.setTextLines(Integer.decode(value));
                            break;
                        case IsReadOnly:
                            // The flag is inverted, so a true IsReadOnly value disables the
                            // control.
                            control.setEnabled(!BooleanTools.getBooleanValue(value));
                            break;
                        case LabelText:
                            control.setLabelText(value);
                            break;
                        case IsRequired:
                            control.setRequired(BooleanTools.getBooleanValue(value));
                            break;
                        case IsDialogMode:
                            control.setDialogMode(BooleanTools.getBooleanValue(value));
                            break;
                        case KeyboardType:
                            // Integer.parseInt throws NumberFormatException on text such as "abc",
                            // and that exception leaves setObjectProperty.
                            int keyboardTypeValue = Integer.parseInt(value);
                            KeyboardType keyboardType = KeyboardType.getType(keyboardTypeValue);
                            control.setKeyboardType(keyboardType);
                        	break;
                        case HideValidation:
                        	control.setHideValidation(BooleanTools.getBooleanValue(value));
                        	break;
                        case EditBoxType:
                            int textBoxTypeValue = Integer.parseInt(value);
                            Style style = Style.getType(textBoxTypeValue);
                        	control.setStyle(style);
                        	break;
                        case MaxTextSize:
                        	int maxTextSize = Integer.parseInt(value);
                            // MaxTextSize and MaxValue both call setMaxLength, so the one applied
                            // last decides the limit.
                            control.setMaxLength(maxTextSize);
                        	break;
                        case DisableControlExtensionPadding:
                        	IControlExtension controlExtension = control.getControlExtension();
                        	// If the control has no extension, the attribute is still treated as
                        	// handled and nothing is changed.
                        	if(controlExtension != null)
                        		controlExtension.setDisableControlExtensionPadding(BooleanTools.getBooleanValue(value));
                        	break;
                        default:
                            // An attribute unknown to all three handlers sets result to false,
                            // which leads to the exception below.
                            result = false;
                    }
                }

                if (!result)
                {
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
                }
            }
        }
    }

    /**
     * Casts the shared _control field to TextBox. It is null until setObject has been called.
     */
    private TextBox getControl()
    {
        return (TextBox) _control;
    }

}
