/*
 * Entity element pairing an EntityElementSelection with an untyped items value. The constructor
 * supplies a new selection, so getEntityElementSelection is non-null until a caller sets another.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

import mobile.touch.domain.TouchPersistanceEntityElement;

import neon.core.entity.EntityElementSelection;

public class EntityElementsByEntity extends TouchPersistanceEntityElement
{
	private EntityElementSelection _entityElementSelection;
	
	/**
	 * Held as Object, so callers must know the actual type and cast it.
	 */
	private Object _items;
	
	public EntityElementsByEntity(Entity entity)
	{
		super(entity, null);
		
		_entityElementSelection = new EntityElementSelection();
	}
	
	public EntityElementSelection getEntityElementSelection()
	{
		return _entityElementSelection;
	}
	
	public void setEntityElementSelection(EntityElementSelection entityElementSelection)
	{
		_entityElementSelection = entityElementSelection;
	}
	
	public Object getItems()
	{
		return _items;
	}
	
	public void setItems(Object items)
	{
		_items = items;
	}
}
