/*
 * Immutable holder for the container id that ComponentColumnAttributesLoadRepository.load binds to
 * its @containerId query parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentColumnAttributesLoadRepositoryParameter  implements ILoadRepositoryParameter
{
    private final int _containerId;
    
    public ComponentColumnAttributesLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }
    
    public int getContainerId()
    {
        return _containerId;
    }
}
