/*
 * Once the children are initialized, this asks the container's window to show its title. All other
 * hooks are empty or return null or false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

public class ReportPanelWithColumnListExtension extends BaseComponentCustomExtension
{
    public ReportPanelWithColumnListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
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
        // Only the component reference is checked here. The container and its window are used
        // without a null check.
        if (this._component != null)
        {
            this._component.getContainer().getContainerWindow().showTitle(true);
        }
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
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
    public void beforeOnActionsDone(List<Integer> list) throws Exception
    {
    }
}
