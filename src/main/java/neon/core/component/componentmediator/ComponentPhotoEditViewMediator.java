/*
 * Connects a BinaryEditView to a component. Only shared actions are accepted, and the attributes
 * set the label, multi-choice mode, required flag and read-only state. initialize installs a
 * validation callback: the two validateControlProperty overloads go to the base class validation,
 * while rule evaluation and rule validation return null. After layout is applied, if the component
 * has an entity to auto-bind, ComponentAutoBinding is started; the view's data source is set in
 * doAutoBinding.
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
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.binaryedit.BinaryEditView;
import zallatia.controls.binaryedit.IBinaryFileCollection;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentPhotoEditViewMediator extends NeoNComponentObjectMediator
{
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        if (doCommonAction(action, entityData) == false)
        {
            // The switch has only a default branch, so any action the base class does not handle
            // throws.
            ActionType actionType = ActionType.getType(action.getActionTypeId());
            switch (actionType)
            {
                default:
                {
                    throw new Exception(Dictionary.getInstance()
                            .translate("1136274d-d71a-49a7-9a63-6d49a17faf52", "Podana akcja nie jest obsługiwana.", ContextType.Error));
                }
            }
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value)
    {
        // The cast means a value that is not a BinaryEditView fails here.
        this._control = (BinaryEditView) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        initialize();

        BinaryEditView control = getControl();
        // Only property validation is passed on to the base mediator; evaluateRule and both
        // validateRuleControlProperty overloads return null.
        control.setOnControlValidation(new OnControlValidation()
        {
            @Override
            public String evaluateRule(String expression) throws Exception
            {
                return null;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer validationAlgorithmId, String propertyName,
                    Object propertyValue) throws Exception
            {
                PropertyValidation controlPropertyValidation = validateComponentWithAlgorithm(control, validationAlgorithmId, propertyName,
                        propertyValue);
                return controlPropertyValidation;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String propertyExpression, Object value) throws Exception
            {
                PropertyValidation controlProperyValidation = validateComponent(control, propertyExpression, value);
                return controlProperyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyExpression, Object value)
                    throws Exception
            {
                return null;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer validationAlgorithmId, String propertyName,
                    Object value) throws Exception
            {
                return null;
            }
        });

        // Layout is applied before autobinding, so the data source is set on a view that already
        // has its layout settings.
        setLayoutProperties(controlContainer, layoutData);

        IComponent component = getComponent();
        IEntityElement autoBindingEntity = component.getEntityToAutoBind();
        if (autoBindingEntity != null)
        {
            ComponentAutoBinding.doAutoBinding(this, component, autoBindingEntity);
        }
    }

    @Override
    public void setObjectProperty(int id, String propertyValue) throws Exception
    {
        Attribute attribute = Attribute.getType(id);

        // Unlike the panel and portlet mediators there is no null check, so a null propertyValue
        // is passed on to the control or to BooleanTools as is.
        boolean isPropertyfound = setControlProperty(attribute, propertyValue);
        if (isPropertyfound == false)
        {
            BinaryEditView control = (BinaryEditView) _control;
            switch (attribute)
            {
                case Title:
                {
                    control.setLabelText(propertyValue);
                    break;
                }
                case MultiChoiceMode:
                {
                    control.setMultiChoiceMode(BooleanTools.getBooleanValue(propertyValue));
                    break;
                }
                case IsRequired:
                {
                    boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                    control.setRequired(propertyBoolValue);
                    break;
                }
                case IsReadOnly:
                {
                    boolean propertyBoolValue = BooleanTools.getBooleanValue(propertyValue);
                    // The read-only flag is inverted: a true value disables the view and a false
                    // value enables it.
                    control.setEnabled(!propertyBoolValue);
                    break;
                }
                default:
                {
                    throw new LibraryException(Dictionary.getInstance()
                            .translate("302ee3d4-824f-40ba-99c1-2848401c15be", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
                }
            }
        }
    }

    /**
     * The property names are ignored; the whole entity is cast to IBinaryFileCollection, so the
     * bound entity must implement it or a ClassCastException follows.
     */
    @Override
    protected void doAutoBinding(IEntityElement bindingEntity, String bindingPropertyName, String displayedPropertyName) throws Exception
    {
        BinaryEditView control = getControl();
        control.setDataSource((IBinaryFileCollection) bindingEntity);
    }

    private BinaryEditView getControl()
    {
        return (BinaryEditView) _control;
    }
}
