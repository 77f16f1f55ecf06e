/*
 * Immutable holder of the container id that ComponentActionCommandConditionLoadRepository binds to
 * the @containerId query parameter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentActionCommandConditionLoadRepositoryParameter implements ILoadRepositoryParameter
{
	private final int _containerId;

	public ComponentActionCommandConditionLoadRepositoryParameter(int containerId)
	{
		_containerId = containerId;
	}

	public int getContainerId()
	{
		return _containerId;
	}
}
