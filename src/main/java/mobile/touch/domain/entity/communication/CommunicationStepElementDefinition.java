/*
 * Definition of one element within a communication step: ids for the element and its parent step,
 * content type, related entity element, sequence, an optional mandatory rule set, a refresh flag,
 * a name and a content sequence mode. The constructor fixes everything except the goal-valid flag,
 * which starts false and changes only through setGoalValid. find resolves an instance by id
 * through EntityElementFinder with the shared entity definition, as in
 * CommunicationStepDefinition.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class CommunicationStepElementDefinition extends TouchEntityElement
{
	private static final Entity _entity = EntityType.CommunicationStepElementDefinition.getEntity();
	
	/**
	 * The only mutable field. Neither the constructor nor find sets it, so callers must set it
	 * after loading.
	 */
	private boolean _isGoalValid = false;
	private int _communicationStepElementDefinitionId;
	private int _communicationStepDefinitionId;
	/**
	 * Declared Integer, but the constructor fills it from an int, so it is never null after
	 * construction and getCommunicationContentTypeId can unbox it.
	 */
	private Integer _communicationContentTypeId;
	private Integer _entityElementId;
	private int _sequence;
	private final Integer _mandatoryRuleSetId;
	private final boolean _refreshCommunicationContent;
	private final String _name;
	/**
	 * Never null after construction, because the constructor substitutes a default.
	 */
	private final Integer _communicationContentSequenceModeId;
	
	public CommunicationStepElementDefinition(int communicationStepElementDefinitionId, Integer communicationStepDefinitionId,  int communicationContentTypeId,
			Integer entityElementId, int sequence, Integer mandatoryRuleSetId, boolean refreshCommunicationContent, String name, Integer communicationContentSequenceModeId)
	{
		super(_entity);
		
		_communicationStepElementDefinitionId = communicationStepElementDefinitionId;
		_communicationStepDefinitionId = communicationStepDefinitionId;
		_communicationContentTypeId = communicationContentTypeId;
		_entityElementId = entityElementId;
		_sequence = sequence;
		_mandatoryRuleSetId = mandatoryRuleSetId;
		_refreshCommunicationContent = refreshCommunicationContent;
		_name = name;
		// A null mode falls back to CommunicationStepDefinition.AllAspectsVisible. Passing null
		// stores 2, passing 1 stores 1, and any other non-null value is kept as given.
		_communicationContentSequenceModeId = communicationContentSequenceModeId == null 
			? CommunicationStepDefinition.AllAspectsVisible : communicationContentSequenceModeId;
	}
	
	public static CommunicationStepElementDefinition find(int id) throws Exception
	{
		// The lookup is keyed by the property name "CommunicationStepElementId" with the given id;
		// a null result from the finder is returned as null.
		EntityIdentity entityIdentity = new EntityIdentity(
			"CommunicationStepElementId", id);
		
		CommunicationStepElementDefinition communicationStepDefinition = 
			 (CommunicationStepElementDefinition)
			 	EntityElementFinder.find(entityIdentity, _entity);
		
		return communicationStepDefinition;
	}
	
	public Integer getCommunicationContentSequenceModeId()
	{
		return _communicationContentSequenceModeId;
	}
	
	public int getCommunicationContentTypeId()
	{
		return _communicationContentTypeId;
	}
	
	public int getCommunicationStepDefinitionId()
	{
		return _communicationStepDefinitionId;
	}
	
	public int getCommunicationStepElementDefinitionId()
	{
		return _communicationStepElementDefinitionId;
	}
	
	public Integer getEntityElementId()
	{
		return _entityElementId;
	}
	
	public Integer getMandatoryRuleSetId()
	{
		return _mandatoryRuleSetId;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public int getSequence()
	{
		return _sequence;
	}
	
	public boolean isGoalValid()
	{
		// Reflects only what setGoalValid last stored, or false if it was never called.
		return _isGoalValid;
	}
	
	public void setGoalValid(boolean isGoalValid)
	{
		_isGoalValid = isGoalValid;
	}
	
	public boolean isRefreshCommunicationContent()
	{
		return _refreshCommunicationContent;
	}
}
