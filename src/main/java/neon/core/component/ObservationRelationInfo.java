/*
 * Holds one observation relation: ids, an action and an optional ordinal set at construction, a
 * list of observed action type codes filled through addObservationActionType, and a
 * CollectingDataRelation attached later through its setter.
 */
package neon.core.component;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObservationRelationInfo
{

	/**
	 * collectingDataRelationId and ordinal are boxed and may be null. The relation object itself
	 * is not created here and stays null until setCollectingDataRelation is called.
	 */
	public ObservationRelationInfo(int componentObservationId, Action action, Integer collectingDataRelationId, int ownerId, int sourceId, Integer ordinal)
	{
		_componentObservationId = componentObservationId;
		_action = action;
		_collectingDataRelationId = collectingDataRelationId;
		_ownerId = ownerId;
		_sourceId = sourceId;
		_ordinal = ordinal;
	}

	private int _componentObservationId;
	private Action _action;
	private Integer _collectingDataRelationId;
	private int _ownerId;
	private int _sourceId;
	private Integer _ordinal;
	/**
	 * Codes are kept in insertion order, and duplicates are kept.
	 */
	private final List<Integer> _observationActionTypes = new ArrayList<Integer>();

	public void addObservationActionType(Integer value)
	{
		_observationActionTypes.add(value);
	}

	public Action getAction()
	{
		return _action;
	}

	private CollectingDataRelation _collectingDataRelation;

	public CollectingDataRelation getCollectingDataRelation()
	{
		return _collectingDataRelation;
	}

	public void setCollectingDataRelation(CollectingDataRelation value)
	{
		_collectingDataRelation = value;
	}

	public Integer getCollectingDataRelationId()
	{
		return _collectingDataRelationId;
	}

	public int getComponentObservationId()
	{
		return _componentObservationId;
	}

	/**
	 * Returns a fail-fast iterator over the live list, so adding a type during iteration makes the
	 * iterator throw ConcurrentModificationException.
	 */
	public Iterator<Integer> getObservationActionTypes()
	{
		return _observationActionTypes.iterator();
	}

	public Integer getOrdinal()
	{
		return _ordinal;
	}

	public int getOwnerId()
	{
		return _ownerId;
	}

	public int getSourceId()
	{
		return _sourceId;
	}
}
