package mobile.touch.repository.permission;

import zallatia.repository.ILoadRepositoryParameter;

/**
 * Carries no values. PermissionLoadRepository.load does not read its parameter.
 */
public class PermissionLoadRepositoryParameter implements ILoadRepositoryParameter{
	
	//Parameter se nepouziva, zadna neexistuje.
}
