/*
 * Base for mediators that open other containers. It keeps the currently opened container and a
 * list of opened-container records for subclasses, forwards refresh-shared-data notices to the
 * parent component, and looks records up by container id.
 */
package neon.core.component.componentmediator;

import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.IContainerOpener;
import zallatia.common.component.OpenedContainerInfo;

import java.util.ArrayList;
import java.util.List;

import neon.core.component.ActionType;

public abstract class ComponentContainerOpenerMediator extends ComponentControlContainerObjectMediator implements IContainerOpener
{
    private IContainer _container;
    protected final List<OpenedContainerInfo> _containerCollection;

    public ComponentContainerOpenerMediator()
    {
        _containerCollection = new ArrayList<OpenedContainerInfo>();
    }

    @Override
    public IContainer getOpenedContainer()
    {
        return _container;
    }

    @Override
    public void setOpenedContainer(IContainer container){
        _container = container;
    }

    @Override
    public void passRefreshSharedDataAction() throws Exception
    {
        // The parent is told that a RefreshSharedData action was done before the base class
        // handles the same call; with no parent, only the base behaviour runs.
        IComponent parentComponent = getParentComponent();
        if(parentComponent != null) {
            List<Integer> actions = new ArrayList<Integer>();
            actions.add(ActionType.RefreshSharedData.getValue());
            parentComponent.onActionsDone(actions);
        }
        super.passRefreshSharedDataAction();
    }

    protected OpenedContainerInfo findContainerInCache(int containerIdToFind){
        OpenedContainerInfo containerInfoRet = null;
        for(OpenedContainerInfo oci : _containerCollection)
        {
            // The null check keeps the first match even though the loop visits every entry: with
            // ids 5, 7, 5 a search for 5 returns the first record, and an unknown id returns null.
            if(containerInfoRet == null && oci.getContainerId() == containerIdToFind)
                containerInfoRet = oci;
        }
        return containerInfoRet;
    }
}
