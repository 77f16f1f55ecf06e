/*
 * Immutable holder for three nullable Integer ids, for container base, container base view and
 * permission scope, set once in the constructor and read back through getters.
 */
package zallatia.common;

public class ContainerBusinessDefinitionParameters
{
    /**
     * Package-private, so code in zallatia.common can also read these fields directly.
     */
    final Integer _containerBaseId;
    final Integer _containerBaseViewId;
    final Integer _permissionScopeId;

    public ContainerBusinessDefinitionParameters(Integer containerBaseId, Integer containerBaseViewId, Integer permissionScopeId)
    {
        _containerBaseId = containerBaseId;
        _containerBaseViewId = containerBaseViewId;
        _permissionScopeId = permissionScopeId;
    }

    public Integer getContainerBaseId()
    {
        return _containerBaseId;
    }

    public Integer getContainerBaseViewId()
    {
        return _containerBaseViewId;
    }

    public Integer getPermissionScopeId()
    {
        return _permissionScopeId;
    }
}
