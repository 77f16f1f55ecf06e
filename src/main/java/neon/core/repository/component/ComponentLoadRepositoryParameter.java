/*
 * Holds the container id that ComponentLoadRepository binds to @containerId; it is fixed when the
 * object is built.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentLoadRepositoryParameter implements ILoadRepositoryParameter
{
	private final int _containerId;

	public ComponentLoadRepositoryParameter(final int containerId)
	{
		_containerId = containerId;
	}

	public int getContainerId()
	{
		return _containerId;
	}
}
