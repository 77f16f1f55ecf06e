/*
 * Adapts a TimeLengthView picker to the component framework. setObject stores the control.
 * initialize then reports selection changes as ValueChanged observable actions, installs
 * validation callbacks, applies layout, and auto-binds an entity when the component supplies one.
 * Bindings target the control's "Length" property. setObjectProperty applies string attributes,
 * and the only action beyond the common ones computes a default value.
 */
package neon.core.component.componentmediator;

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
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.timelength.TimeLengthView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentTimeLengthPickerMediator extends NeoNComponentObjectMediator
{
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        // The base class handles common actions first. Only the default-value action is handled
        // here, and any other action throws.
        if (!doCommonAction(action, entityData))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());

            switch (actionType)
            {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("dfae59a0-0459-4010-ace2-e4838d54d9f1", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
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
        this._control = (TimeLengthView) controlObject;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        TimeLengthView control = getControl();

        initialize();

        control.setOnSelectedChanged(new OnSelectedChanged()
        {
            @Override
            public void selectedChanged() throws Exception
            {
                // A selection change is passed to the component as a ValueChanged observable
                // action.
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });
        // Only the two validateControlProperty overloads delegate to inherited checks. The rule
        // callbacks and evaluateRule return null.
        control.setOnControlValidation(new OnControlValidation() {

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object value) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object value) throws Exception {
                return null;
            }

            @Override
            public String evaluateRule(String actionContragentId) throws Exception {
                return null;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer validationAlgorithmId, String propertyName, Object value) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, validationAlgorithmId, propertyName, value);
                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String propertyName, Object value) throws Exception {
                PropertyValidation controlPropertyValidation = validateComponent(control, propertyName, value);
                return controlPropertyValidation;
            }
        });

        setLayoutProperties(controlContainer, layoutData);

        IComponent component = getComponent();
        IEntityElement entityToAutoBind = component.getEntityToAutoBind();

        // Auto-binding runs only when the component supplies an entity. It comes after layout has
        // been applied.
        if (entityToAutoBind != null)
        {
            ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
        }

    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws LibraryException
    {
        Attribute attribute = Attribute.getType(attributeId);

        if (!setControlProperty(attribute, value))
        {
            boolean result = true;
            TimeLengthView control = getControl();

            // A null value leaves the picker unchanged and throws nothing, because result stays
            // true.
            if (value != null)
            {
                switch (attribute)
                {
                    case TimeLength:
                        // The text is parsed as an int and passed to setLength. For example, "90"
                        // calls setLength(90).
                        int dataValueId = Integer.parseInt(value);
                        control.setLength(dataValueId);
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
                    case HideValidation:
                        control.setHideValidation(BooleanTools.getBooleanValue(value));
                        break;
                    default:
                        result = false;
                }
            }

            if (!result)
            {
                throw new LibraryException(Dictionary.getInstance().translate("09f6e6db-374c-4fda-b71d-53158734b579", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }

    }

    @Override
    protected void doAutoBinding(IEntityElement entityData, String propertyName, String externalPropertyName) throws Exception
    {
        // The cast runs before the null check, so a control without IBindingSupport raises
        // ClassCastException even when no binding is added.
        IBindingSupport bindingSupport = (IBindingSupport)_control;

        if (propertyName != null)
        {
            // Binds the entity property to the picker's "Length" property. externalPropertyName is
            // not used.
            Binding binding = new Binding(entityData, _control, propertyName, "Length");
            bindingSupport.addBinding(binding);
        }

    }

    /**
     * Casts the shared _control field to TimeLengthView. It is null until setObject has been
     * called.
     */
    private TimeLengthView getControl()
    {
        return (TimeLengthView) _control;
    }

}
