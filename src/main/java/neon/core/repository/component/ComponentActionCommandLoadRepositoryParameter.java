/*
 * Carries the container id for ComponentActionCommandLoadRepository and, optionally, the
 * conditions grouped by action type id and then by command id.
 */
package neon.core.repository.component;

import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.repository.ILoadRepositoryParameter;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class ComponentActionCommandLoadRepositoryParameter implements ILoadRepositoryParameter
{
	private final int _containerId;
	private final Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> _componentActionCommandConditions;

	/**
	 * Leaves the conditions null, which the repository treats as no conditions for every action
	 * type.
	 */
	public ComponentActionCommandLoadRepositoryParameter(int containerId)
	{
		this._containerId = containerId;
		this._componentActionCommandConditions = null;
	}

	public ComponentActionCommandLoadRepositoryParameter(int containerId, Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> componentActionCommandConditions)
	{
		this._containerId = containerId;
		this._componentActionCommandConditions = componentActionCommandConditions;
	}

	/**
	 * Returns null when the one-argument constructor was used.
	 */
	public Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> getConditions()
	{
		return _componentActionCommandConditions;
	}

	public int getContainerId()
	{
		return _containerId;
	}
}
