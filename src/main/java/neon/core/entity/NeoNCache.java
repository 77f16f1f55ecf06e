/*
 * An entity element of the NeoNCache type that holds only an Integer id. It starts in the New
 * state, and the id stays null until it is set.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

public class NeoNCache extends EntityElement 
{
	private static final Entity _entity = EntityType.NeoNCache.getEntity();
	
	private Integer _neoNCacheId;
	
	public NeoNCache()
	{
		super(EntityState.New, _entity);
	}
	
	public Integer getNeoNCacheId() 
	{
		return _neoNCacheId;
	}
	
	public void setNeoNCacheId(Integer neoNCacheId) 
	{
		_neoNCacheId = neoNCacheId;
	}

}
