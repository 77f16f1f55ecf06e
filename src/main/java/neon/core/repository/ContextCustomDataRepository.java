/*
 * Loads all context custom data in one pass and returns it grouped first by entity id, then by
 * entity element id, each group holding its name/value pairs in read order. The SQL is not held
 * here but looked up from the RepositoryQueryInfo provider under the
 * RepositoryContextCustomDataLoad key. When no query is registered for that key, an empty map is
 * returned without touching the database.
 */
package neon.core.repository;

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

import neon.core.contextcustomdata.ContextData;

public class ContextCustomDataRepository implements ILoadRepository<Map<Integer, Map<Integer, List<ContextData>>>>
{

    @Override
    public Map<Integer, Map<Integer, List<ContextData>>> load(ILoadRepositoryParameter parameter) throws Exception
    {
        Map<Integer, Map<Integer, List<ContextData>>> result = new HashMap<Integer, Map<Integer, List<ContextData>>>();

        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryContextCustomDataLoad.getValue());
        if (repositoryQuery != null)
        {
            DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            IDataReader reader = dbConnector.executeReader(query);

            // Column positions are resolved once by name before the loop, so the query must return
            // EntityId, EntityElementId, Name and Value under exactly those names.
            int entityIdIdx = reader.getOrdinal("EntityId");
            int entityElementIdIdx = reader.getOrdinal("EntityElementId");
            int nameIdx = reader.getOrdinal("Name");
            int valueIdx = reader.getOrdinal("Value");

            while (reader.read())
            {
                int entityId = reader.getInt32(entityIdIdx);
                int entityElementId = reader.getInt32(entityElementIdIdx);
                String name = reader.getString(nameIdx);
                String value = reader.getString(valueIdx);

                // Inner maps and lists are created on first use, so rows (5, 7, a), (5, 7, b), (5,
                // 8, c) give {5: {7: [a, b], 8: [c]}}; repeated names under one element are all
                // kept because entries go into a list.
                Map<Integer, List<ContextData>> dataMap = result.get(entityId);
                if (dataMap == null)
                {
                    dataMap = new HashMap<Integer, List<ContextData>>();
                    result.put(entityId, dataMap);
                }

                List<ContextData> contextDataList = dataMap.get(entityElementId);
                if (contextDataList == null)
                {
                    contextDataList = new ArrayList<ContextData>();
                    dataMap.put(entityElementId, contextDataList);
                }

                ContextData contextData = new ContextData(name, value);
                contextDataList.add(contextData);

            }

            reader.close();
        }

        return result;
    }
}
