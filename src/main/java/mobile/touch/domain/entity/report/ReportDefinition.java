/*
 * Describes a report definition as a mutable entity element. The fields start null and are set one
 * by one through setters. The static find loads a stored instance by its id through the shared
 * element finder.
 */
package mobile.touch.domain.entity.report;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class ReportDefinition extends TouchEntityElement
{
	/**
	 * Entity descriptor shared by every instance. It is passed to the base class and also used as
	 * the type key in find.
	 */
	private static final Entity _entity = EntityType.ReportDefinition.getEntity();
	
	private Integer _availabilityRuleSetId;
	
	private String _description;
	
	private Integer _entityElementId;
	
	private Integer _entityId;
	
	private String _name;
	
	private Integer _ordinal;
	
	private Integer _reportDefinitionId;
	
	
	/**
	 * The no-argument constructor leaves every field null; values are supplied through the
	 * setters.
	 */
	public ReportDefinition()
	{
		super(_entity);
	}
	
	
	public static ReportDefinition find(int id)
		throws Exception
	{
		// The lookup key pairs the identity name "ReportDefinitionId" with the requested id.
		EntityIdentity entityIdentity = new EntityIdentity("ReportDefinitionId", id);

		// The cast expects the finder to return a ReportDefinition for this entity; any other
		// element type raises a ClassCastException here.
		return (ReportDefinition) EntityElementFinder.find(entityIdentity, _entity);
	}
	
	
	public Integer getAvailabilityRuleSetId()
	{
		return _availabilityRuleSetId;
	}

	public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
	{
		this._availabilityRuleSetId = availabilityRuleSetId;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		this._description = description;
	}

	public Integer getEntityElementId()
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId)
	{
		this._entityElementId = entityElementId;
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(Integer entityId)
	{
		this._entityId = entityId;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public Integer getOrdinal()
	{
		return _ordinal;
	}

	public void setOrdinal(Integer ordinal)
	{
		this._ordinal = ordinal;
	}

	public Integer getReportDefinitionId()
	{
		return _reportDefinitionId;
	}

	public void setReportDefinitionId(Integer reportDefinitionId)
	{
		this._reportDefinitionId = reportDefinitionId;
	}
}
