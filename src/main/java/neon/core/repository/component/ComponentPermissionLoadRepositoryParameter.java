/*
 * Holds the container id that ComponentPermissionLoadRepository binds as the @containerId query
 * parameter, fixed at construction.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentPermissionLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;
    
    public ComponentPermissionLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }
    
    public int getContainerId()
    {
        return _containerId;
    }
}
