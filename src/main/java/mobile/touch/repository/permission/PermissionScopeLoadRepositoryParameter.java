package mobile.touch.repository.permission;

import zallatia.repository.ILoadRepositoryParameter;

/**
 * Carries no values. PermissionScopeLoadRepository.load does not read its parameter.
 */
public class PermissionScopeLoadRepositoryParameter implements ILoadRepositoryParameter{
	
	//Parameter se nepouziva, zadna neexistuje.
}
