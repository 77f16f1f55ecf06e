/*
 * Mediates a WizardStepsIndicator control. Integer attributes set its current step, step count and
 * style, and autobinding attaches entity bindings to its ElementCount and CurrentStep properties.
 * Any action that the common action handler does not take ends in an exception.
 */
package neon.core.component.componentmediator;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.wizard.WizardStepsIndicator;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

public class ComponentWizardStepsIndicatorMediator extends NeoNComponentObjectMediator
{

    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        if (!doCommonAction(action, entityData))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());
            switch (actionType)
            {
            }
            throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));

        }
    }

    @Override
    public void doAutoBinding(IEntityElement entity, String value, String beforeValue) throws Exception
    {
        // The control must implement IBindingSupport. The value path binds to ElementCount and the
        // beforeValue path to CurrentStep. A null path adds no binding, so either, both or neither
        // can be set.
        IBindingSupport bindingSupport = (IBindingSupport) _control;
        if (value != null)
        {
            Binding element = new Binding(entity, _control, value, "ElementCount");
            bindingSupport.addBinding(element);
        }
        if (beforeValue != null)
        {
            Binding element = new Binding(entity, _control, beforeValue, "CurrentStep");
            bindingSupport.addBinding(element);
        }

    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    //inicjalizacja
    @Override
    public void initialize(IControlContainer container, LayoutData layoutData) throws Exception
    {
        // Base initialization runs before the layout properties are applied.
        initialize();
        setLayoutProperties(container, layoutData);
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        if (!setControlProperty(attribute, value))
        {
            WizardStepsIndicator control = getControl();
            // Cleared by the default branch, so an unknown attribute throws after the switch. All
            // three known attributes parse the value as an int and throw NumberFormatException on
            // non-numeric input.
            boolean ready = true;

            switch (attribute)
            {
                case Selected:
                    control.setCurrentStep(Integer.parseInt((value)));
                    break;
                case ElementCount:
                    control.setElementCount(Integer.parseInt((value)));
                    break;
                case WizardStepIndicatorStyle:

                    control.setStyle(Integer.parseInt((value)));
                    break;
                default:
                    ready = false;

            }

            if (!ready)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private WizardStepsIndicator getControl()
    {
        return (WizardStepsIndicator) _control;
    }
}
