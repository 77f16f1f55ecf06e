/*
 * Loads which column layout definition each component uses in each container base view of one
 * container. load binds the container id to the stored view column layout query and closes the
 * reader in a finally block. createResult builds a map from component id to a map from base view
 * id to layout definition id. When several rows share a component and view, it keeps the largest
 * definition id.
 */
package neon.core.repository.component;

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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentColumnLayoutAssignmentLoadRepository implements ILoadRepository<Map<Integer, Map<Integer, Integer>>>
{
    public Map<Integer, Map<Integer, Integer>> createResult(IDataReader reader)
    {
        // Outer keys follow first-seen component order. The inner maps are HashMaps, so base view
        // ids have no defined iteration order.
        final Map<Integer, Map<Integer, Integer>> result = new LinkedHashMap<>();
        
        int componentIdIdx = reader.getOrdinal("ComponentId");
        int containerBaseViewIdIdx = reader.getOrdinal("ContainerBaseViewId");
        int componentColumnLayoutDefinitionIdIdx = reader.getOrdinal("ComponentColumnLayoutDefinitionId");
        
        while (reader.read() == true)
        {
            // Boxing lets these values act as map keys and take part in the null-or-compareTo
            // check below.
            Integer componentId = reader.getInt32(componentIdIdx);
            Integer containerBaseViewId = reader.getInt32(containerBaseViewIdIdx);
            Integer componentColumnLayoutDefinitionId = reader.getInt32(componentColumnLayoutDefinitionIdIdx);
            
            Map<Integer,Integer> value = result.get(componentId);
            
            if(value == null)
            {
                value = new HashMap<>();
                result.put(componentId, value);
            }
            
            Integer existingValue = value.get(containerBaseViewId);
            
            // The highest layout definition id wins. Rows (5, 2, 10), (5, 2, 7) and (5, 2, 12) for
            // component 5 and view 2 store 10, keep 10, then replace it with 12, giving {5: {2:
            // 12}}.
            if(existingValue == null || existingValue.compareTo(componentColumnLayoutDefinitionId) < 0)
                value.put(containerBaseViewId, componentColumnLayoutDefinitionId);
        }
        return result;
    }
    
    @Override
    public Map<Integer, Map<Integer, Integer>> load(ILoadRepositoryParameter parameter) throws Exception
    {
        // A null parameter passes this cast and reaches the check below; a parameter of another
        // type throws ClassCastException here.
        ComponentColumnLayoutAssignmentLoadRepositoryParameter repositoryParameter = (ComponentColumnLayoutAssignmentLoadRepositoryParameter)parameter;
        
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
        
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.ComponentViewColumnLayoutLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());
        
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        
        IDataReader reader = dbConnector.executeReader(dbQuery);  
        
        Map<Integer, Map<Integer, Integer>> result;
        try
        {
            result = this.createResult(reader);
        }
        finally
        {
        
            reader.close();
        }
        
        return result;
    }
}
