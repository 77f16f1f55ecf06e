/*
 * Holds the container id that ComponentStaticDataLoadRepository binds as @containerId for both of
 * its queries, fixed at construction.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentStaticDataLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;
    
    public ComponentStaticDataLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }

    public int getContainerId()
    {
        return _containerId;
    }    
}
