/*
 * Holds the settings of a route optimization request: actual plan, distance, suggestion date and
 * type, a filter flag, and two id lists for indicator definitions and task priorities. It can be
 * loaded by key through find or filled through setters, and it has no logic of its own beyond
 * storing these values.
 */
package mobile.touch.domain.entity.rao;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class RAORouteOptimalization extends TouchEntityElement
{
	private static final Entity _entity = EntityType.RAORouteOptimalization.getEntity();
	private Integer _actualPlan;
	private Integer _distance;
	/**
	 * A primitive int, so it starts at 0 rather than null, unlike the Integer fields.
	 */
	private int _filterWasApply;
	/**
	 * Both lists are stored and returned as the very reference passed in, so changes a caller
	 * makes to the list after setting it are visible here.
	 */
	private List<Object> _rAOIndicatorDefinitionIds;
	private Integer _showWithSuggestionTypeId;
	private Date _suggestionDate;
	private List<Object> _taskPriorityIds;
	
	public RAORouteOptimalization()
	{
		super(_entity);
	}
	public static RAORouteOptimalization find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("RAORouteOptimalizationId", id);
		return (RAORouteOptimalization) EntityElementFinder.find(entityIdentity, _entity);
	}
	public Integer getActualPlan()
	{
		return _actualPlan;
	}
	public void setActualPlan(Integer actualPlan)
	{
		_actualPlan = actualPlan;
	}
	public Integer getDistance()
	{
		return _distance;
	}
	public void setDistance(Integer distance)
	{
		_distance = distance;
	}
	public int getFilterWasApply()
	{
		return _filterWasApply;
	}
	public void setFilterWasApply(int filterWasApply)
	{
		_filterWasApply = filterWasApply;
	}
	/**
	 * Getter for the plural list field despite its singular name; the matching setter is
	 * setRAOIndicatorDefinitionIds.
	 */
	public List<Object> getRAOIndicatorDefinitionId()
	{
		return  _rAOIndicatorDefinitionIds;
	}
	public Integer getShowWithSuggestionTypeId()
	{
		return _showWithSuggestionTypeId;
	}
	public void setShowWithSuggestionTypeId(Integer showWithSuggestionTypeId)
	{
		_showWithSuggestionTypeId = showWithSuggestionTypeId;
	}
	public Date getSuggestionDate()
	{
		return _suggestionDate;
	}
	public void setSuggestionDate(Date suggestionDate)
	{
		_suggestionDate = suggestionDate;
	}
	public List<Object> getTaskPriorityIds()
	{
		return _taskPriorityIds;
	}
	public void setTaskPriorityIds(List<Object> taskPriorityIds)
	{
		_taskPriorityIds = taskPriorityIds;
	}
	public void setRAOIndicatorDefinitionIds(List<Object> rAOIndicatorDefinitionId)
	{
		_rAOIndicatorDefinitionIds = rAOIndicatorDefinitionId;
	}
}
