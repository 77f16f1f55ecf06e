/*
 * Holds the container id that ComponentObservationLoadRepository binds to @containerId; it is
 * fixed at construction and only read afterwards.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentObservationLoadRepositoryParameter implements ILoadRepositoryParameter
{
	private final int _containerId;

	public ComponentObservationLoadRepositoryParameter(final int containerId)
	{
		_containerId = containerId;
	}

	public int getContainerId()
	{
		return _containerId;
	}
}
