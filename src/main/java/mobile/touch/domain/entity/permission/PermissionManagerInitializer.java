/*
 * Loads all permission definitions and permission scopes from their repositories, passing null to
 * each load, then hands both maps to the shared PermissionManager. If either load throws, the
 * manager is left unchanged. Until some initialize call runs, scope checks find nothing and deny.
 */
package mobile.touch.domain.entity.permission;

import java.util.Map;

import mobile.touch.repository.permission.PermissionLoadRepository;
import mobile.touch.repository.permission.PermissionScopeLoadRepository;

public class PermissionManagerInitializer
{	
	//#region Public
	
	public static void initialize()
		throws Exception
	{
		PermissionLoadRepository permissionRepository = new PermissionLoadRepository();
		Map<Integer, Permission> permissionDefinitionList = permissionRepository.load(null);
		
		PermissionScopeLoadRepository permissionScopeRepository = new PermissionScopeLoadRepository();
		Map<Integer, PermissionScopeInfo> permissionsScopeInfoList = permissionScopeRepository.load(null);
		
		PermissionManager.getInstance().initialize(permissionDefinitionList, permissionsScopeInfoList);
	}
	
	//#endregion
}
