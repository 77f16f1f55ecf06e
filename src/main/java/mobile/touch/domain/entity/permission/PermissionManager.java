/*
 * Keeps permission definitions and permission scopes in memory, keyed by id, and answers access
 * questions from them. PermissionManagerInitializer loads both maps and passes them to initialize.
 * Until that happens, or after clear, every scope check returns false. Component checks combine
 * authorization scopes with app parameter values compared against required values. Access attempts
 * can be persisted as PermissionLogger records.
 */
package mobile.touch.domain.entity.permission;

import zallatia.common.Date;
import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.exception.ExceptionHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.SessionLog;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class PermissionManager
{
	//#region Variables
	
	//Volatile makes sure that writes to _instance field always happen before reads of _instance field.
	//In synchronized block you must double-check if _instance variable is not null.
	//First check is for when instance was already initialized, so we don't need to execute synchronized block.
	//If _instance is not initialized, we synchronize and check if _instance is null again 
	//(because it may be that few threads passed the first check at the same time - one will initialize _instance
	//and those other will leave without initializing.
	private static volatile PermissionManager _instance = null; 
	
	/**
	 * These maps are static, so they belong to the class rather than the singleton object.
	 * initialize merges with putAll, so a second call overwrites matching ids and keeps the rest
	 * unless clear runs first.
	 */
	private static Map<Integer, Permission> _permissionsDefinition = new HashMap<Integer, Permission>();
	
	/**
	 * Scope id to scope info; the allowed flag stored here is the only input to
	 * checkIfUserHasPermission.
	 */
	private static Map<Integer, PermissionScopeInfo> _permissionsScopesInfo = new HashMap<Integer, PermissionScopeInfo>();
	
	//#endregion
	
	//#region Constructor
	
	private PermissionManager()
	{
		
	}
	
	public static PermissionManager getInstance()
	{
		if(_instance == null)
		{
			synchronized (PermissionManager.class)
			{
				if(_instance == null)
				{
					_instance = new PermissionManager();
				}
			}
		}
		
		return _instance;
	}
	
	//#endregion
	
	//#region Public
	
	public boolean checkIfUserHasPermission(int permissionScopeId)
	{
		// An unknown scope id counts as denied.
		boolean hasPermission = false;
		
		if(_permissionsScopesInfo.containsKey(permissionScopeId))
		{
			PermissionScopeInfo permissionScopeInfo = _permissionsScopesInfo.get(permissionScopeId);
						
			hasPermission = permissionScopeInfo.isAllowed();
		}
		
		return hasPermission;
	}

	public void clear()
	{
		_permissionsDefinition.clear();
		_permissionsScopesInfo.clear();
	}
	
	/**
	 * A null or empty list means no restriction and returns true. Otherwise every entry is tested
	 * as a parameter permission whatever its type, and the loop stops at the first match, so one
	 * passing entry is enough.
	 */
	public boolean componentHasPermission(List<ComponentPermission> permissionsCollection)
	{
		boolean result = true;
		
		if(permissionsCollection != null &&
			!permissionsCollection.isEmpty())
		{
			boolean componentHasPermission = false;
			
			for(Iterator<ComponentPermission> i = permissionsCollection.iterator();
					i.hasNext() && !componentHasPermission;)
			{
				final ComponentPermission permission = i.next();
				
				componentHasPermission = checkIfComponentHasPermission(permission);
			}
			
			result = componentHasPermission;
		}
		
		return result;
	}
	
	public String getPermissionName(int permissionId)
	{
		String permissionName = null;
		
		// Returns null for an unknown id, including before initialize has run.
		Permission permission = this._permissionsDefinition.get(permissionId);
		
		if(permission != null)
		{
			permissionName = permission.getName();
		}
		
		return permissionName;
	}
	
	public String getPermissionScopeName(int permissionScopeId)
	{
		String permissionScopeName = null;
		
		PermissionScopeInfo permissionScopeInfo = this._permissionsScopesInfo.get(permissionScopeId);
		
		if(permissionScopeInfo != null)
		{
			permissionScopeName = permissionScopeInfo.getName();
		}
		
		return permissionScopeName;
	}
	
	/**
	 * A null or empty list returns true. Authorization entries are ORed into one flag and
	 * parameter entries into another; other types are skipped. Each group that appears needs at
	 * least one pass. For example, scopes 5 (denied) and 7 (allowed) plus one failing parameter
	 * gives true && false, which is false.
	 */
	public boolean hasPermission(List<ComponentPermission> collection)
	{
		boolean result = true;
		
		if(collection != null &&
				!collection.isEmpty())
		{
			// Null means no entry of that type was seen, which counts as satisfied at the end; the
			// first entry of a type sets the flag to false before ORing.
			Boolean hasFunctionalPermission = null;
			Boolean hasParameter = null;
			
			for(Iterator<ComponentPermission> i = collection.iterator();
				i.hasNext();)
			{
				final ComponentPermission permission = i.next();
				final ComponentPermission.PermissionType permissionType = permission.getType();
				
				switch(permissionType)
				{
					case Authorization:
					{
						int permissionsScopeId = permission.getId();
						
						if(hasFunctionalPermission == null)
						{
							hasFunctionalPermission = false;
						}
						
						hasFunctionalPermission |= checkIfUserHasPermission(permissionsScopeId);
						
						break;
					}
					
					case Parameter:
					{
						if(hasParameter == null)
						{
							hasParameter = false;
						}
						
						hasParameter |= checkIfComponentHasPermission(permission);
						
						break;
					}
				}
			}
			
			result = (hasFunctionalPermission == null || hasFunctionalPermission) &&
					(hasParameter == null || hasParameter);
		}
		
		return result;
	}
	
	public void initialize(Map<Integer, Permission> permissionsDefinition, 
			Map<Integer, PermissionScopeInfo> permissionsScopesInfo)
	{
		PermissionManager._permissionsDefinition.putAll(permissionsDefinition);
		PermissionManager._permissionsScopesInfo.putAll(permissionsScopesInfo);
	}
	
	public void logPermissionAccess(int permissionsScopeId, boolean wasSuccess)
		throws Exception
	{
		// The current session log must exist, because its id links the record to the session. Any
		// failure, from the lookup through persist, propagates to the caller.
		SessionLog sessionLog = SessionLog.getCurrentSessionLog();
		Date date = new Date();
		PermissionLogger permissionLogger = new PermissionLogger(sessionLog.getId(), date, 
				permissionsScopeId, wasSuccess);
		
		permissionLogger.persist();
	}
	
	//#endregion
	
	//#region Private
	
	private boolean checkIfComponentHasPermission(ComponentPermission permission)
	{
		// Passes only when the stored parameter value equals the required value and the scopes
		// match: both the feature and context ids are absent, or both are present and equal. For
		// example, required "1", stored "1", feature 12 and context 12 gives true, while feature
		// 12 with a null context gives false.
		boolean result = false;
		
		int permissionId = permission.getId();
		
		String permissionValue = permission.getValue();
		
		Integer featureEntityElementId = permission.getFeatureEntityElementId();
		
		try
		{
			IAppParameterValue appParameterValue 
				= AppParameterValueManager.getInstance().getAppParameterValue(permissionId, featureEntityElementId);
			
			// A missing parameter or a null required value leaves the result false.
			if(appParameterValue != null
				&& permissionValue != null)
			{
				String value = appParameterValue.getValue();
				
				boolean isValueEquals = permissionValue.equals(value);

				Integer contextEntityElementId = appParameterValue.getContextEntityElementId();

				if(featureEntityElementId == null
						&& contextEntityElementId == null)
					result = isValueEquals;
				else if(featureEntityElementId != null
						&& contextEntityElementId != null)
					result = (isValueEquals
							&& contextEntityElementId.equals(featureEntityElementId)) ? true : false;
				else
					result = false;
			}
		}
		catch (Exception e)
		{
			// Lookup errors go to the shared handler, and the check then returns false instead of
			// throwing.
			ExceptionHandler.handleException(e);
		}
				
		return result;
	}
	
	//#endregion
}
