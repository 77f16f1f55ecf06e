/*
 * Static holder for one permission executor. Only the first non-null executor set is kept, later
 * calls are ignored, and the getter returns null until one is set.
 */
package neon.core.entity;

public class EntityElementPermissionManager
{

	private static IEntityElementPermission _executor;
	
	public static IEntityElementPermission getCurrentPermissionExecutor ()
	{
		return _executor;
	}
	
	public static void setCurrentPermissionExecutor (IEntityElementPermission manager) 
	{
		if (_executor == null)
		{
			_executor = manager;
		}
	}
	
	
}
