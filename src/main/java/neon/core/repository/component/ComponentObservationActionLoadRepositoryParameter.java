/*
 * Holds the container id that ComponentObservationActionLoadRepository binds to @containerId; it
 * is set once in the constructor and then read-only.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentObservationActionLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;

    public ComponentObservationActionLoadRepositoryParameter(final int containerId)
    {
        _containerId = containerId;
    }

    public int getContainerId()
    {
        return _containerId;
    }
}
