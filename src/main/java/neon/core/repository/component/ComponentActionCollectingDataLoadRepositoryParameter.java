/*
 * Immutable holder of the container id that ComponentActionCollectingDataLoadRepository binds to
 * the @containerId query parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentActionCollectingDataLoadRepositoryParameter implements ILoadRepositoryParameter
{
	private final int _containerId;

	public ComponentActionCollectingDataLoadRepositoryParameter(int containerId)
	{
		this._containerId = containerId;
	}

	public int getContainerId()
	{
		return _containerId;
	}
}
