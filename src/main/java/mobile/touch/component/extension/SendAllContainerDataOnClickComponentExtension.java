/*
 * On a Click, the processed component data is passed to the inherited appendStaticContainerData,
 * and then null is returned. Other action types skip that call. The remaining hooks are empty or
 * return false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import neon.core.component.ActionType;

public class SendAllContainerDataOnClickComponentExtension extends BaseComponentCustomExtension
{
    public SendAllContainerDataOnClickComponentExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        // Only a Click action type triggers the append. The same entityData object that was passed
        // in is handed on, so any changes appendStaticContainerData makes are made to that object.
        if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            this.appendStaticContainerData(entityData);
        }

        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public void afterInitialization() throws Exception
    {
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionIds) throws Exception
    {
    }
}
