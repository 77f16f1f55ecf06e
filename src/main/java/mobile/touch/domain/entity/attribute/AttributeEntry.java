/*
 * Holds one immutable entry that belongs to an attribute, with its id, owning attribute id, name,
 * sequence, availability rule id and an optional parent entry id. Every field is final and set
 * once in the constructor, and the class offers only getters.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class AttributeEntry extends TouchEntityElement 
{
	private static final Entity _entity = EntityType.AttributeEntry.getEntity();
	
	private final int _id;
	private final int _attributeId;
	private final String _name;
	private final int _sequence;
	private final int _availableRuleId;
	/**
	 * Boxed so it can be null, unlike the other ids, which are plain ints.
	 */
	private final Integer _parentEntryId;
	
	public AttributeEntry(int id, int attributeId, String name, int sequence, int avaliableRuleId, Integer parentEntryId)
	{
		// The shared entity descriptor goes to the base class before any field is set.
		super(_entity);
		
		_id = id;
		_attributeId = attributeId;
		_name = name;
		_sequence = sequence;
		_availableRuleId = avaliableRuleId;
		_parentEntryId = parentEntryId;
	}
	
	public int getAttributeId()
	{
		return _attributeId;
	}
	
	public int getAvailableRuleId()
	{
		return _availableRuleId;
	}
	
	public int getId()
	{
		return _id;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public Integer getParentEntryId() 
	{
		return _parentEntryId;
	}
	
	public int getSequence()
	{
		return _sequence;
	}
}
