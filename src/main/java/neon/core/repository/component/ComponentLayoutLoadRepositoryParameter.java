/*
 * Holds the container id that ComponentLayoutLoadRepository binds to @containerId; it is set once
 * in the constructor and cannot change.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentLayoutLoadRepositoryParameter implements ILoadRepositoryParameter
{
	private final int _containerId;

	public ComponentLayoutLoadRepositoryParameter(final int containerId)
	{
		_containerId = containerId;
	}

	public int getContainerId()
	{
		return _containerId;
	}
}
