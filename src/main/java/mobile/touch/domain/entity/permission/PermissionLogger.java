/*
 * Records one permission-access attempt as a persistable permission-log entity. Each record holds
 * the session log it belongs to, when the attempt happened, which permission scope was checked and
 * whether access was allowed. PermissionManager.logPermissionAccess builds one with the first
 * constructor and then calls persist on it.
 */
package mobile.touch.domain.entity.permission;

import zallatia.common.Date;
import zallatia.common.entity.Entity;

import java.util.UUID;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class PermissionLogger
	extends TouchPersistanceEntityElement
{
	//#region Variables
	
	private static final Entity _entity = EntityType.PermissionLog.getEntity();
	
	private final UUID _id;
	
	private final UUID _sessionLogId;
	
	private final Date _date;
	
	private final int _permissionScopeId;
	
	private final boolean _success;
	
	//#endregion
	
	//#region Constructor
	
	public PermissionLogger(UUID sessionLogId, Date date, int permissionScopeId,
			boolean wasSuccess)
	{
		super(PermissionLogger._entity, null);
		
		// A fresh random UUID gives each newly logged attempt its own key.
		this._id = UUID.randomUUID();
		this._sessionLogId = sessionLogId;
		this._date = date;
		this._permissionScopeId = permissionScopeId;
		
		this._success = wasSuccess;
	}
	
	/**
	 * Keeps a supplied id rather than generating one, so a record can be rebuilt with a key that
	 * is already known.
	 */
	public PermissionLogger(UUID id, UUID sessionLogId, Date date, int permissionScopeId,
			boolean wasSuccess)
	{
		super(PermissionLogger._entity, null);
		
		this._id = id;
		this._sessionLogId = sessionLogId;
		this._date = date;
		this._permissionScopeId = permissionScopeId;
		
		this._success = wasSuccess;
	}
	//#endregion
	
	//#region Getters
	
	public Date getDate()
	{
		return this._date;
	}
	
	public UUID getId()
	{
		return this._id;
	}
	
	public int getPermissionScopeId()
	{
		return this._permissionScopeId;
	}
	
	public UUID getSessionLogId()
	{
		return this._sessionLogId;
	}
	
	public boolean isSuccess()
	{
		return this._success;
	}
	
	//#endregion
}
