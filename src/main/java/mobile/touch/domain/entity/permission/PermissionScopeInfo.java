/*
 * Immutable description of one permission scope: its own id and name, the id of its permission, an
 * optional stereotype id, and an allowed flag. PermissionManager keeps these by scope id, reads
 * isAllowed for access checks and uses the name for denial messages.
 */
package mobile.touch.domain.entity.permission;

public class PermissionScopeInfo
{
	//#region Variables
	
	private final Boolean _isAllowed;
	
	private final String _description;
	
	private final int _id;
	
	private final String _name;
	
	private final int _permissionId;
	
	private final Integer _permissionScopeStereotypeId;
	
	//#endregion
	
	//#region Constructor

	public PermissionScopeInfo(Boolean isAllowed, String description, 
			int id, String name, 
			int permissionId, Integer permissionScopeStereotypeId)
	{
		this._isAllowed = isAllowed;
		this._description = description;
		this._id = id;
		this._name = name;
		this._permissionId = permissionId;
		this._permissionScopeStereotypeId = permissionScopeStereotypeId;
	}
	
	//#endregion
		
	//#region Getters
	
	public String getDescription()
	{
		return this._description;
	}
	
	public int getId()
	{
		return this._id;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	public int getPermissionId()
	{
		return this._permissionId;
	}
	
	public Integer getPermissionScopeStereotypeId()
	{
		return this._permissionScopeStereotypeId;
	}
	
	//#endregion
	
	//#region Public
	
	public Boolean isAllowed()
	{
		return this._isAllowed;
	}
	
	//#endregion
}
