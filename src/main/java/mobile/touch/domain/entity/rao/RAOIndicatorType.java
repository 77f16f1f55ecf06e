/*
 * Holds an indicator type: a name, a description, a stereotype id and its own key. Instances come
 * either from find, which looks one up by RAOIndicatorTypeId, or from
 * RAOIndicatorDefinition.getRAOIndicatorType, which fills one from a definition's fields.
 */
package mobile.touch.domain.entity.rao;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class RAOIndicatorType extends TouchEntityElement
{
	/**
	 * One Entity shared by all instances and used by both the constructor and find.
	 */
	private static final Entity _entity = EntityType.RAOIndicatorType.getEntity();
	private String _description;
	private String _name;
	private Integer _rAOIndicatorStereotypeId;
	private Integer _rAOIndicatorTypeId;
	
	public RAOIndicatorType()
	{
		super(_entity);
	}
	/**
	 * Looks the record up by key through EntityElementFinder and casts the result; a null result
	 * stays null.
	 */
	public static RAOIndicatorType find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("RAOIndicatorTypeId", id);
		return (RAOIndicatorType) EntityElementFinder.find(entityIdentity, _entity);
	}
	public String getDescription()
	{
		return _description;
	}
	public void setDescription(String description)
	{
		_description = description;
	}
	public String getName()
	{
		return _name;
	}
	public void setName(String name)
	{
		_name = name;
	}
	public Integer getRAOIndicatorStereotypeId()
	{
		return _rAOIndicatorStereotypeId;
	}
	public void setRAOIndicatorStereotypeId(Integer rAOIndicatorStereotypeId)
	{
		_rAOIndicatorStereotypeId = rAOIndicatorStereotypeId;
	}
	public Integer getRAOIndicatorTypeId()
	{
		return _rAOIndicatorTypeId;
	}
	public void setRAOIndicatorTypeId(Integer rAOIndicatorTypeId)
	{
		_rAOIndicatorTypeId = rAOIndicatorTypeId;
	}
}
