/*
 * Loads the permissions attached to the components of one container, as a map from ComponentId to
 * a list of ComponentPermission objects. load casts the parameter and binds its container id as
 * @containerId to the query registered for RepositoryComponentPermissionLoad. It runs that query
 * through the shared DataBaseManager connector and hands the reader to createResult, which turns
 * each row into a permission and groups it by component. Only rows whose PermissionEntityId
 * matches one of the two constants produce an entry; all other rows are dropped.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentPermissionLoadRepository implements ILoadRepository<Map<Integer, List<ComponentPermission>>>
{
    /**
     * Compared with PermissionEntityId; a row with this value becomes a permission that also
     * carries its Value text and FeatureEntityElementId.
     */
    private static final int AppParameterId = 292;
    /**
     * Compared with PermissionEntityId; a row with this value becomes a permission built from its
     * Id alone.
     */
    private static final int Authorization = 6;
    
    public Map<Integer, List<ComponentPermission>> load(ILoadRepositoryParameter parameter) throws Exception
    {
        // A null parameter casts to null and is caught by the check below, but a parameter of
        // another type throws ClassCastException here instead.
        ComponentPermissionLoadRepositoryParameter repositoryParameter = (ComponentPermissionLoadRepositoryParameter) parameter;
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("097d613c-c284-4044-88f1-690e72bacec5", "Nie podano parametrów dla repozytorium.", ContextType.Error));

        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentPermissionLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(dbQuery);
        // The reader is closed only after createResult has consumed every row.
        Map<Integer, List<ComponentPermission>> result = createResult(reader);
        reader.close();
        
        return result;
    }
    
    private Map<Integer, List<ComponentPermission>> createResult(IDataReader reader)
    {
        Map<Integer, List<ComponentPermission>> result = new HashMap<>();
        
        // Column ordinals are looked up once, before the loop, so each row is read by index.
        int componentIdIdx = reader.getOrdinal("ComponentId");
        int idIdx = reader.getOrdinal("Id");
        int valueIdx = reader.getOrdinal("Value");
        int permissionEntityIdIdx = reader.getOrdinal("PermissionEntityId");
        int featureEntityElementIdIdx = reader.getOrdinal("FeatureEntityElementId");
        
        while (reader.read())
        {
            int componentId = reader.getInt32(componentIdIdx);
            int id = reader.getInt32(idIdx);
            String value = reader.getNString(valueIdx);
            int permissionEntityId = reader.getInt32(permissionEntityIdIdx);
            // Read as a nullable Integer, so a row without a FeatureEntityElementId can pass null
            // to the constructor.
            Integer featureEntityElementId = reader.getNInt32(featureEntityElementIdIdx);
            ComponentPermission componentPermission;
            switch (permissionEntityId)
            {
                case Authorization:
                    componentPermission = new ComponentPermission(id);
                    break;
                case AppParameterId:
                    componentPermission = new ComponentPermission(id, value, featureEntityElementId);
                    break;
                default:
                    componentPermission = null;
                    break;
            }
            // Grouping example: rows (ComponentId 5, PermissionEntityId 6), (5, 292), (7, 6) and
            // (7, 10) give {5: [two permissions], 7: [one permission]}. The row with 10 is
            // skipped, and a component with no matching rows gets no key at all.
            if (componentPermission != null)
            {
                List<ComponentPermission> permissionList;
                if (result.containsKey(componentId))
                    permissionList = result.get(componentId);
                else
                {
                    permissionList = new ArrayList<>();
                    result.put(componentId, permissionList);
                }
                permissionList.add(componentPermission);
            }
        }
        return result;
    }            
}
