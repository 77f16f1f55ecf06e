/*
 * Holds the container id that the component command load repository binds to its query's
 * @containerId parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentCommandLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;

    public ComponentCommandLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }

    public int getContainerId()
    {
        return _containerId;
    }
}
