/*
 * Entity element that points to another element by entity id, element id and an optional
 * additional id, and resolves it on demand through EntityElementFinder.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;

public class EntityFinder extends EntityElement
{
	private static final Entity _entity = EntityType.EntityFinder.getEntity();
	
	private Integer _entityId;
	private Integer _entityElementId;
	private Integer _additionalElementId;
	
	public EntityFinder()
	{
		// New instances start in the Unchanged state.
		super(EntityState.Unchanged, _entity);
	}
	
	public Integer getAdditionalElementId()
	{
		return _additionalElementId;
	}
	
	public void setAdditionalElementId(Integer additionalElementId)
	{
		_additionalElementId = additionalElementId;
	}
	
	/**
	 * associationId is ignored, so every association resolves to the same target element.
	 */
	@Override
	public EntityElement getAssociatedEntity(Integer associationId) throws Exception
	{
		return this.getEntityElement();
	}
	
	/**
	 * Returns null unless both the entity id and the element id are set. Otherwise it builds an
	 * Entity from the id and does a fresh lookup on each call, passing a null additional id
	 * through as is.
	 */
	public EntityElement getEntityElement() throws Exception
	{
		EntityElement result = null;
		
		if ((_entityId != null) && (_entityElementId != null))
		{
			Entity entity = new Entity(_entityId);
			
			result = EntityElementFinder.find(_entityElementId, entity, _additionalElementId);
		}
		
		return result;
	}
	
	public Integer getEntityElementId()
	{
		return _entityElementId;
	}
	
	public void setEntityElementId(Integer entityElementId)
	{
		_entityElementId = entityElementId;
	}
	
	public Integer getEntityId()
	{
		return _entityId;
	}
	
	public void setEntityId(Integer entityId)
	{
		_entityId = entityId;
	}
}
