/*
 * Entity element with a single flag telling whether the database is empty. find asks
 * DatabaseInfoRepository for the element that matches a blank EntityIdentity.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import neon.core.repository.DatabaseInfoRepository;

public class DatabaseInfo extends EntityElement 
{
	private static final Entity _entity = EntityType.DatabaseInfo.getEntity();
	
	private boolean _isEmpty;
	
	public DatabaseInfo(boolean isEmpty) 
	{
		super(EntityState.New, _entity);
		
		this._isEmpty = isEmpty;
	}
		
	public static DatabaseInfo find() throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity();
		DatabaseInfoRepository repository = new DatabaseInfoRepository(null);
		// A null result passes through unchanged. Any other type returned by the repository would
		// throw a ClassCastException here.
		DatabaseInfo result = (DatabaseInfo)repository.find(entityIdentity);
	    
		return result;
	}
	
	public boolean isEmpty()
	{
		return _isEmpty;
	}
}
