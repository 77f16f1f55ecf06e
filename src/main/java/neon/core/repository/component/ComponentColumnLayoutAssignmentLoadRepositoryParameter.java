/*
 * Immutable holder for the container id that ComponentColumnLayoutAssignmentLoadRepository.load
 * binds to its @containerId query parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentColumnLayoutAssignmentLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;
    
    public ComponentColumnLayoutAssignmentLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }
    
    public int getContainerId()
    {
        return _containerId;
    }
}
