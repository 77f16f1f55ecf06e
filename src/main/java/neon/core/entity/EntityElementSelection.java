/*
 * Entity element that refers to a selected entity element by id, together with a target entity id.
 * Setting the element id also looks up its name in EntityElementSelectionRepository and caches it.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import neon.core.repository.EntityElementSelectionRepository;

public class EntityElementSelection extends EntityElement
{
	private static final Entity _entity = EntityType.EntityElementSelection.getEntity();

	private int _entityElementId;
	private String _name;
	private int _targetEntityId;
		
	public EntityElementSelection()
	{
		super(EntityState.New, _entity);
	}
	
	public int getEntityElementId() {
		return _entityElementId;
	}

	/**
	 * Unboxing means a null id throws before the lookup. If the repository lookup throws, the new
	 * id is already stored but the name keeps its old value.
	 */
	public void setEntityElementId(Integer entityElementId) throws Exception {
		_entityElementId = entityElementId;
		
		EntityElementSelectionRepository selectionRepository = new EntityElementSelectionRepository(null);
		// The name is fetched again on every call, so it always reflects the last id set.
		_name = selectionRepository.findName(entityElementId);
	}
	
	public String getName() {
		return _name;
	}

	public int getTargetEntityId()
	{
		return _targetEntityId;
	}

	/**
	 * The Integer is unboxed into an int field, so passing null throws a NullPointerException.
	 */
	public void setTargetEntityId(Integer targetEntityId)
	{
		_targetEntityId = targetEntityId;
	}
}
