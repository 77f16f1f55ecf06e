/*
 * Holds the container id that the component data provided load repository binds to its query's
 * @containerId parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentDataProvidedLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;

    public ComponentDataProvidedLoadRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }

    public int getContainerId()
    {
        return _containerId;
    }
}
