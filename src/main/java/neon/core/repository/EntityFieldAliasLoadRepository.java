/*
 * Loads field aliases for every entity and returns, per entity id, one map usable in both
 * directions: from a field mapping to its alias and from an alias back to its mapping. The SQL
 * comes from the RepositoryQueryInfo provider under the RepositoryEntityFieldAliasLoad key. When
 * no query is registered, an empty map is returned.
 */
package neon.core.repository;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.HashMap;
import java.util.Map;

public class EntityFieldAliasLoadRepository implements ILoadRepository<Map<Integer, Map<String, String>>>
{

    @Override
    public Map<Integer, Map<String, String>> load(ILoadRepositoryParameter parameter) throws Exception
    {
        Map<Integer, Map<String, String>> result;
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryEntityFieldAliasLoad.getValue());
    
        if (repositoryQuery != null)
        {
            DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            IDataReader reader = dbConnector.executeReader(dbQuery);

            result = createResult(reader);
            reader.close();
        }
        else
        {
            result = new HashMap<Integer, Map<String, String>>();
        }
        
        return result;
    }
    
    /**
     * Expects EntityId, Mapping and Alias columns and reads every row, creating an entity's map
     * the first time that entity id appears.
     */
    private Map<Integer, Map<String, String>> createResult(IDataReader reader)
    {
        Map<Integer, Map<String, String>> result = new HashMap<Integer, Map<String, String>>();
        
        int entityIdIdx = reader.getOrdinal("EntityId");
        int mappingIdx = reader.getOrdinal("Mapping");
        int aliasIdx = reader.getOrdinal("Alias");
        
        while (reader.read())
        {
            int entityId = reader.getInt32(entityIdIdx);
            String mapping = reader.getString(mappingIdx);
            String alias = reader.getString(aliasIdx);
            
            Map<String, String> map;
            if (result.containsKey(entityId))
            {
                map = result.get(entityId);
            }
            else
            {
                map = new HashMap<String, String>();
                result.put(entityId, map);
            }
            
            // Both directions share one map, and the suffix keeps their keys apart: mapping Name
            // with alias N stores Name+ to N and N- to Name. A later row with the same key
            // replaces the earlier value.
            map.put(mapping + "+", alias);
            map.put(alias + "-", mapping);
        }
        
        return result;
    }
    

}
