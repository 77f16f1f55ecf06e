/*
 * The Selected action type is reported as replaced, and its replacement, replacedDoAction, has an
 * empty body. Every other action id returns false. All other hooks are empty or return null.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import neon.core.component.ActionType;

public class RAOAspectListExtension extends BaseComponentCustomExtension
{
    public RAOAspectListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        boolean isReplaceAction = false;

        // Example: Selected gives true, and Click or any other id gives false.
        if (actionId == ActionType.Selected.getValue())
        {
            isReplaceAction = true;
        }

        return isReplaceAction;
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

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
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
}
