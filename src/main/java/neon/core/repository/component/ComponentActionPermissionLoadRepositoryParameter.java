/*
 * Immutable holder of the container id that ComponentActionPermissionLoadRepository binds to the
 * @containerId query parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentActionPermissionLoadRepositoryParameter implements ILoadRepositoryParameter
{
	private final int _containerId;

	public ComponentActionPermissionLoadRepositoryParameter(int containerId)
	{
		this._containerId = containerId;
	}

	public int getContainerId()
	{
		return _containerId;
	}
}
