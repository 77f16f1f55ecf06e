/*
 * Immutable pair of an access decision and an optional error message, which may be null. The
 * checks in Security always pass null for the message.
 */
package mobile.touch.domain.entity.permission;

public class PermissionAccessResult 
{
	//#region Variables
	
	private final boolean _allowed;
	
	private final String _errorMessage;
	
	//#endregion
	
	//#region Constructor
	
	public PermissionAccessResult(boolean isAllowed, String errorMessage)
	{
		this._allowed = isAllowed;
		this._errorMessage = errorMessage;
	}
	
	//#endregion
	
	//#region Getters
	
	public String getErrorMessage()
	{
		return this._errorMessage;
	}
	
	public boolean isAllowed()
	{
		return this._allowed;
	}
	
	//#endregion
}
