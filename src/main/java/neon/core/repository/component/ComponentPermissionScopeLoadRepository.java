/*
 * Adds permission scopes to a caller-supplied map from ComponentId to ComponentPermission lists.
 * load takes both the container id and the map from its parameter and runs the
 * RepositoryComponentPermissionScopeLoad query for that container. createResult then appends one
 * permission per row to the map's lists. The map is changed in place and the same instance is
 * returned, so existing entries stay and new scopes are added after them.
 */
package neon.core.repository.component;

import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentPermissionScopeLoadRepository implements ILoadRepository<Map<Integer, List<ComponentPermission>>>
{
    public Map<Integer, List<ComponentPermission>> load(ILoadRepositoryParameter parameter) throws Exception
    {
        ComponentPermissionScopeLoadRepositoryParameter repositoryParameter = (ComponentPermissionScopeLoadRepositoryParameter) parameter;
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
        
        // The map is not copied: lists already present under a ComponentId receive the new entries
        // directly, and keys are added for components not yet in it.
        Map<Integer, List<ComponentPermission>> componentPermission = repositoryParameter.getCollection();
        
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentPermissionScopeLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(dbQuery);
        createResult(reader, componentPermission);
        reader.close();      
        
        // Returns the same instance obtained from the parameter, now also holding the rows read
        // above.
        return componentPermission;
    }

    private void createResult(IDataReader reader, Map<Integer, List<ComponentPermission>> componentPermission)
    {
        int componentIdIdx = reader.getOrdinal("ComponentId");
        int permissionScopeIdIdx = reader.getOrdinal("Id");
        
        while (reader.read())
        {
            int componentId = reader.getInt32(componentIdIdx);
            int permissionScopeId = reader.getInt32(permissionScopeIdIdx);
            // Each scope becomes a permission built from its Id only. Ids already present in a
            // list are not filtered, so a repeated row appears twice.
            ComponentPermission permission = new ComponentPermission(permissionScopeId);
            List<ComponentPermission> permissionList;
            if (componentPermission.containsKey(componentId))
                permissionList = componentPermission.get(componentId);
            else
            {
                permissionList = new ArrayList<>();
                componentPermission.put(componentId, permissionList);
            }
            permissionList.add(permission);
        }
    }            
}
