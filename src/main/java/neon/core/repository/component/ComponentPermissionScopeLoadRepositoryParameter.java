/*
 * Carries the container id and the map that ComponentPermissionScopeLoadRepository fills. The map
 * is stored by reference and getCollection returns it as is, so the caller sees every entry the
 * repository adds to it.
 */
package neon.core.repository.component;

import zallatia.common.component.permission.ComponentPermission;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.List;
import java.util.Map;

public class ComponentPermissionScopeLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;
    private Map<Integer, List<ComponentPermission>> _collection;
            
    public ComponentPermissionScopeLoadRepositoryParameter(int containerId, Map<Integer, List<ComponentPermission>> collection)
    {
        _containerId = containerId;
        _collection = collection;
    }
    
    public Map<Integer, List<ComponentPermission>> getCollection()
    {
        return _collection;
    }
    
    public int getContainerId()
    {
        return _containerId;
    }
}
