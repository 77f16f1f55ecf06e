/*
 * Holds the container id that ComponentRuleServerRepository binds as @containerId. It is fixed at
 * construction and has no setter.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentRuleServerRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _containerId;
    
    public ComponentRuleServerRepositoryParameter(int containerId)
    {
        _containerId = containerId;
    }

    public int getContainerId()
    {
        return _containerId;
    }
}
