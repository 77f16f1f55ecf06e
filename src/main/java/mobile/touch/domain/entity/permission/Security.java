package mobile.touch.domain.entity.permission;

import android.util.Pair;

import java.util.Iterator;
import java.util.List;

/**
 * Entry point for permission checks; each check may also write a PermissionLogger entry.
 */
public class Security
{
	//#region Constants
	
	private final static int DefaultConatainerBaseView = -1;
	
	//#endregion
	
	//#region Variables
	
	//Volatile makes sure that writes to _instance field always happen before reads of _instance field.
	//In synchronized block you must double-check if _instance variable is not null.
	//First check is for when instance was already initialized, so we don't need to execute synchronized block.
	//If _instance is not initialized, we synchronize and check if _instance is null again 
	//(because it may be that few threads passed the first check at the same time - one will initialize _instance
	//and those other will leave without initializing.
	private static volatile Security _instance = null;
	
	//#endregion
	
	//#region Constructor
	
	private Security()
	{
		
	}
	
	public static Security getInstance()
	{
		if(_instance == null)
		{
			// Locks on PermissionManager.class, sharing that monitor with
			// PermissionManager.getInstance.
			synchronized(PermissionManager.class)
			{
				if(_instance == null)
				{
					_instance = new Security();
				}
			}
		}
		
		return _instance;
	}
	
	//#endregion
	
	//#region Public
	
	public PermissionAccessResult checkPermissionAccess(int permissionScopeId, 
			boolean logPermissionAccess)
		throws Exception
	{
		boolean isAllowed = checkPermissionAccessState(permissionScopeId, logPermissionAccess);
		return new PermissionAccessResult(isAllowed, null);
	}
	
	/**
	 * Pairs are (base view id, scope id). If any pair names containerBaseViewId, only those pairs
	 * are checked; otherwise only pairs with -1. Example: container 12 with (12,3),(-1,4) checks
	 * scope 3; container 20 checks scope 4.
	 */
	public PermissionAccessResult checkPermissionAccess(List<Pair<Integer, Integer>> actionPermissions, 
			boolean logPermissionAccess, Integer containerBaseViewId)
		throws Exception
	{
		boolean isAllowed = true;
		String permissionScopeName = null;
		PermissionManager permissionManager = PermissionManager.getInstance();
		boolean existsPermissionForView = existsPermissionForView(actionPermissions, containerBaseViewId);
		
		for(Iterator<Pair<Integer, Integer>> i = actionPermissions.iterator();
				i.hasNext() && isAllowed;)
		{
			Pair<Integer, Integer> actionPermission = i.next();
			int permissionBaseViewId = actionPermission.first;
			
			boolean isValidPermissionForView = (existsPermissionForView && containerBaseViewId != null
					&& containerBaseViewId.compareTo(permissionBaseViewId) == 0) ||
					(!existsPermissionForView && permissionBaseViewId == DefaultConatainerBaseView);
				
			if(isValidPermissionForView)
			{
				int permissionScopeId = actionPermission.second;
				// Stops at the first denied scope; the scopes checked up to then are logged when
				// requested.
				isAllowed = checkPermissionAccessState(permissionScopeId, logPermissionAccess);

				if(!isAllowed)
				{
					permissionScopeName = permissionManager.getPermissionScopeName(permissionScopeId);
				}
			}
		}
		
		if(!isAllowed)
		{
			// A denial throws with the scope's name, so a returned result is always allowed; an
			// empty list is allowed.
			throw new SecurityException(permissionScopeName);
		}
		
		return new PermissionAccessResult(isAllowed, null);
	}
	
	//#endregion
	
	//#region Private
	
	private boolean checkPermissionAccessState(int permissionScopeId, boolean logPermissionAccess)
		throws Exception
	{
		PermissionManager permissionManager = PermissionManager.getInstance();
		boolean isAllowed = permissionManager.checkIfUserHasPermission(permissionScopeId);
		
		if(logPermissionAccess)
		{
			permissionManager.logPermissionAccess(permissionScopeId, isAllowed);
		}
		
		return isAllowed;
	}
	
	private boolean existsPermissionForView(List<Pair<Integer, Integer>> actionPermissions, 
			Integer containerBaseViewId)
	{
		boolean existsPermissionForView = false;
		
		// A null container matches no pair, so only default (-1) pairs apply.
		if(containerBaseViewId != null)
		{
			for(Iterator<Pair<Integer, Integer>> i = actionPermissions.iterator();
					i.hasNext() && !existsPermissionForView;)
			{
				Pair<Integer, Integer> actionPermission = i.next();
				int permissionBaseViewId = actionPermission.first;

				if(containerBaseViewId.compareTo(permissionBaseViewId) == 0)
				{
					existsPermissionForView = true;
				}
			}
		}
			
		return existsPermissionForView;
	}
	
	//#endregion
}
