/*
 * Holds a container id, fixed at construction, as the parameter object for an attribute load.
 */
package mobile.touch.repository.business;

import zallatia.repository.ILoadRepositoryParameter;

public class AttributeLoadRepositoryParameter implements ILoadRepositoryParameter 
{
	private final int _containerId;
	
	public AttributeLoadRepositoryParameter(int containerId)
	{
		_containerId = containerId;
	}
			
	public int getContainerId()
	{
		return _containerId;
	}	
}
