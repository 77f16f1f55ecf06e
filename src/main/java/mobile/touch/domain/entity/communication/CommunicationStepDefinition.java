/*
 * Read-only definition of a communication step: its id, parent content definition id, name,
 * description, sequence, presentation mode and a rule set id. All of these are set once in the
 * constructor and exposed only through getters. find loads an instance by id through
 * EntityElementFinder, using the shared entity definition. The two int constants are flag values,
 * and CommunicationStepElementDefinition uses AllAspectsVisible as its default sequence mode.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class CommunicationStepDefinition extends TouchEntityElement
{
	/* Informuje, czy na liście wyników komunikacji dostepne będą filtry. */
	public static final int FilterList = 1;
	
	/* Informuje, czy wszystkie aspekty mają być widoczne dla użytkownika. */
	public static final int AllAspectsVisible = 2;
	
	/**
	 * Passed to the base class and used by find as the entity type to look up.
	 */
	private static final Entity _entity = EntityType.CommunicationStepDefinition.getEntity();
	
	private int _communicationStepDefinitionId;
	private int _communicationContentDefinitionId;
	private String _name;
	private String _description;
	private int _allMandatoryTaskRequiredRuleSetId;
	private int _sequence;
	/**
	 * Declared final; the other fields are not final, but this class has no setters for them
	 * either.
	 */
	private final int _presentationModeId;
	
	public CommunicationStepDefinition(int communicationStepDefinitionId, int communicationContentDefinitionId, String name, String description, 
			int sequence, int presentationModeId, int allMandatoryTaskRequiredRuleSetId)
	{
		super(_entity);
		
		_communicationStepDefinitionId = communicationStepDefinitionId;
		_communicationContentDefinitionId = communicationContentDefinitionId;
		_name = name;
		_description = description;
		_sequence = sequence;
		_presentationModeId = presentationModeId;
		_allMandatoryTaskRequiredRuleSetId = allMandatoryTaskRequiredRuleSetId;
	}
	
	public static CommunicationStepDefinition find(int communicationStepDefinitionId) throws Exception
	{
		// The identity pairs the property name with the given id. The cast expects the finder to
		// return this class for this entity; a null result passes through the cast as null.
		EntityIdentity entityIdentity = new EntityIdentity(
			"CommunicationStepDefinitionId", communicationStepDefinitionId);
		
		CommunicationStepDefinition communicationStepDefinition = 
			 (CommunicationStepDefinition)
			 	EntityElementFinder.find(entityIdentity, _entity);
		
		return communicationStepDefinition;
	}

	public int getAllMandatoryTaskRequiredRuleSetId()
	{
		return _allMandatoryTaskRequiredRuleSetId;
	}
	
	public int getCommunicationContentDefinitionId()
	{
		return _communicationContentDefinitionId;
	}
	
	public int getCommunicationStepDefinitionId()
	{
		return _communicationStepDefinitionId;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public int getPresentationModeId()
	{
		return _presentationModeId;
	}
	
	public int getSequence()
	{
		return _sequence;
	}
}
