/*
 * Immutable holder for the container id that ComponentAttributeLoadRepository.load binds to its
 * @containerId query parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentAttributeLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;
    
    public ComponentAttributeLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }
    
    public int getContainerId()
    {
        return _containerId;
    }
}
