/*
 * Immutable holder for the container id that ComponentColumnDataLoadRepository.load binds to its
 * @containerId query parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentColumnDataLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;
    
    public ComponentColumnDataLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }
    
    public int getContainerId()
    {
        return _containerId;
    }
}
