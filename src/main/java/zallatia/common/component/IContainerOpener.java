/*
 * Opens containers by id into a destination view and control, with plain, new and
 * new-plus-duplicate variants. It keeps the opened container as get/set state.
 */
package zallatia.common.component;

import zallatia.common.IControlContainer;

public interface IContainerOpener
{
    void openContainer(int containerId, int destinationViewId, IControlContainer destinationControl) throws Exception;

    void openNewContainer(int containerId, int destinationViewId, IControlContainer destinationControl) throws Exception;

    void openNewContainerAndDuplicate(int containerId, int destinationViewId, IControlContainer destinationControl) throws Exception;

    IContainer getOpenedContainer();

    void setOpenedContainer(IContainer container);
}
