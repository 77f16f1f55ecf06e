/*
 * Links a container id to its own control and the control that contains it. Only the container
 * control can be replaced after construction; the id and containing control are fixed.
 */
package zallatia.common.component;

import zallatia.common.IControlContainer;

public class OpenedContainerInfo
{
    private final int _containerId;
    private final IControlContainer _containingControl;
    private IControlContainer _containerControl;

    public OpenedContainerInfo(IControlContainer container, int containerId, IControlContainer containingControl)
    {
        _containerControl = container;
        _containerId = containerId;
        _containingControl = containingControl;
    }

    public IControlContainer getContainerControl()
    {
        return _containerControl;
    }

    /**
     * The only mutable field, so a new control can be attached while the same id and containing
     * control are kept.
     */
    public void setContainerControl(IControlContainer value)
    {
        _containerControl = value;
    }

    public int getContainerId()
    {
        return _containerId;
    }

    public IControlContainer getContainingControl()
    {
        return _containingControl;
    }
}
