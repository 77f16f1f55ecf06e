/*
 * Describes an indicator definition and plugs it into the attribute support of its base class. The
 * four attribute id overrides tell that base where attributes are defined (the
 * RAODefinitionAssignment entity, element given by the stereotype id) and where values are stored
 * (this entity, element given by the definition id). The repository used for that is built on
 * first use and cached. getRAOIndicatorType derives a type object from this definition's own
 * fields.
 */
package mobile.touch.domain.entity.rao;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.rao.RAOIndicatorDefinitionRepository;

import neon.core.entity.IDynamicField;

public class RAOIndicatorDefinition extends AttributeSupportBaseEntityElement
{
	private static final Entity _entity = EntityType.RAOIndicatorDefinition.getEntity();
	private Integer _actionDefinitionAvailabilityId;
	private Integer _RAOIndicatorStereoTypeId;
	private String _description;
	private Boolean _hasValidRAOIndicatorDefinitionId;
	private Boolean _importance;
	private Boolean _isActive; 
	private String _name;
	private Integer _rAOIndicatorDefinitionId;
	private Integer _rAOIndicatorTypeId;
	/**
	 * Created on the first call to getRaoIndicatorDefinitionRepository and reused for the life of
	 * this object.
	 */
	private RAOIndicatorDefinitionRepository _raoIndicatorDefinitionRepository;	

	public RAOIndicatorDefinition()
	{
		super(_entity, null);
	}
	
	public static RAOIndicatorDefinition find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("RAOIndicatorDefinitionId", id);
		return (RAOIndicatorDefinition) EntityElementFinder.find(entityIdentity, _entity);
	}	
	public Integer getActionDefinitionAvailabilityId()
	{
		return _actionDefinitionAvailabilityId;
	}
	public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
	{
		_actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
	}
	/**
	 * The stereotype id selects which set of attributes applies; a null stereotype id yields a
	 * null element id.
	 */
	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
		return _RAOIndicatorStereoTypeId;
	}
	@Override
	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.RAODefinitionAssignment.getValue();
	}
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _rAOIndicatorDefinitionId;
	}
	/**
	 * Values are keyed by this entity's id together with getAttributeValueEntityElementId, which
	 * is the definition id.
	 */
	@Override
	public Integer getAttributeValueEntityId()
	{
		return getEntity().getId();
	}
	public String getDescription()
	{
		return _description;
	}
	public void setDescription(String description)
	{
		_description = description;
	}
	/**
	 * No dynamic fields are provided: this lookup and the value lookup below return null for every
	 * attribute id.
	 */
	@Override
	public IDynamicField getDynamicField(Integer attributeId) throws Exception
	{
		return null;
	}
	@Override
	public Object getDynamicFieldValue(Integer attributeId) throws Exception
	{
		return null;
	}
	public Boolean getHasValidRAOIndicatorDefinitionId()
	{
		return _hasValidRAOIndicatorDefinitionId;
	}
	public void setHasValidRAOIndicatorDefinitionId(Boolean hasValidRAOIndicatorDefinitionId)
	{
		_hasValidRAOIndicatorDefinitionId = hasValidRAOIndicatorDefinitionId;
	}
	public Boolean getImportance()
	{
		return _importance;
	}
	public void setImportance(Boolean importance)
	{
		_importance = importance;
	}
	public Boolean getIsActive()
	{
		return _isActive;
	}
	public void setIsActive(Boolean isActive)
	{
		_isActive = isActive;
	}
	public String getName()
	{
		return _name;
	}
	public void setName(String name)
	{
		_name = name;
	}
	public Integer getRAOIndicatorDefinitionId()
	{
		return _rAOIndicatorDefinitionId;
	}
	public void setRAOIndicatorDefinitionId(Integer rAOIndicatorDefinitionId)
	{
		_rAOIndicatorDefinitionId = rAOIndicatorDefinitionId;
	}
	public Integer getRAOIndicatorStereoTypeId()
	{
		return _RAOIndicatorStereoTypeId;
	}
	public void setRAOIndicatorStereoTypeId(Integer RAOIndicatorStereoTypeId)
	{
		_RAOIndicatorStereoTypeId = RAOIndicatorStereoTypeId;
	}
	/**
	 * Builds a new RAOIndicatorType from this definition's fields instead of loading one through
	 * find. A fresh object is returned on each call, and later changes to this definition do not
	 * reach it.
	 */
	public RAOIndicatorType getRAOIndicatorType()
	{
		RAOIndicatorType result = new RAOIndicatorType();
		result.setRAOIndicatorTypeId(_rAOIndicatorTypeId);
		result.setRAOIndicatorStereotypeId(_RAOIndicatorStereoTypeId);
		result.setDescription(_description);
		result.setName(_name);
		return result;
	}
	public Integer getRAOIndicatorTypeId()
	{
		return _rAOIndicatorTypeId;
	}
	public void setRAOIndicatorTypeId(Integer rAOIndicatorTypeId)
	{
		_rAOIndicatorTypeId = rAOIndicatorTypeId;
	}
	/**
	 * The first call builds the repository with a null argument and stores it; later calls return
	 * that same instance.
	 */
	public RAOIndicatorDefinitionRepository getRaoIndicatorDefinitionRepository() throws Exception
	{
		if (_raoIndicatorDefinitionRepository == null)
		{
			_raoIndicatorDefinitionRepository = new RAOIndicatorDefinitionRepository(null);
		}
		
		return _raoIndicatorDefinitionRepository;
	}
	/**
	 * Returns the same field as getRAOIndicatorStereoTypeId; only the capitalization of the name
	 * differs.
	 */
	public Integer getRaoIndicatorStereoTypeId() 
	{
		return _RAOIndicatorStereoTypeId;
	}
	/**
	 * Supplies the base class with the definition repository, creating it if needed.
	 */
	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
	{
		return this.getRaoIndicatorDefinitionRepository();
	}
}
