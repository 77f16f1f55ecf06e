/*
 * On initialization this shows the button or removes it from the layout, depending on app
 * parameter 17. The button is shown only when that parameter exists, has a non-null value, and
 * BooleanTools reads the value as true. In every other case it is set to GONE, and the other hooks
 * do nothing.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.buttons.Button;

import java.util.List;

import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class ConsumerInformationBudgetButtonExtension extends BaseComponentCustomExtension
{
    public ConsumerInformationBudgetButtonExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData componentData, int actionId) throws Exception {}

    @Override
    public void afterInitialization() throws Exception
    {
        ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
        // The mediator's object must be a Button.
        Button control = (Button)componentObjectMediator.getObject();

        IAppParameterValue enableBudgetParameter = AppParameterValueManager.getInstance().
                getAppParameterValue(Integer.valueOf(17));

        // Starts hidden, so a missing parameter or a null value leaves the button off.
        boolean isEnable = false;

        if (enableBudgetParameter != null)
        {
            String value = enableBudgetParameter.getValue();

            if (value != null)
            {
                isEnable = BooleanTools.getBooleanValue(value);
            }
        }

        // GONE removes the button from layout space, not just from view.
        control.setVisibility(isEnable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void afterInitializeChildren() throws Exception {}

    @Override
    public void afterObjectPropertiesSet() throws Exception {}

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entity) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action) throws Exception {}

    @Override
    public void beforeOnActionsDone(List<Integer> allActionsId) throws Exception {}

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionId) {}
}
