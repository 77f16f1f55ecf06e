/*
 * Loads, for one container, the collecting-data id that belongs to each component and action type.
 * load resolves the query registered under RepositoryComponentActionCollectingDataLoad, binds the
 * container id to @containerId and opens a reader on the shared connector. It then hands the
 * reader to createResult and closes it in a finally block even when the mapping throws. The result
 * maps component id to an inner map from action type id to collecting-data id, and both levels
 * keep the order of the rows.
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

import java.util.LinkedHashMap;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentActionCollectingDataLoadRepository implements ILoadRepository<Map<Integer, Map<Integer, Integer>>>
{

	@Override
	public Map<Integer, Map<Integer, Integer>> load(ILoadRepositoryParameter parameter) throws Exception
	{
		// A null parameter passes this cast and is reported by the LibraryException below, while a
		// parameter of another type fails here with ClassCastException.
		ComponentActionCollectingDataLoadRepositoryParameter repositoryParameter = (ComponentActionCollectingDataLoadRepositoryParameter) parameter;

		if (repositoryParameter == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
		}

		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentActionCollectingDataLoad.getValue());
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);

		Map<Integer, Map<Integer, Integer>> result;
		try
		{
			result = createResult(reader);
		}
		finally
		{
			reader.close();
		}

		return result;
	}

	private Map<Integer, Map<Integer, Integer>> createResult(IDataReader reader)
	{
		Map<Integer, Map<Integer, Integer>> result = new LinkedHashMap<Integer, Map<Integer, Integer>>();
		// Column ordinals are looked up once before the loop, so each row is then read by index.
		int componentIdIdx = reader.getOrdinal("ComponentId");
		int componentActionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");
		int componentCollectingDataIdIdx = reader.getOrdinal("ComponentCollectingDataId");

		Map<Integer, Integer> actionMap;
		while (reader.read())
		{
			int componentId = reader.getInt32(componentIdIdx);
			int componentActionTypeId = reader.getInt32(componentActionTypeIdIdx);
			int componentCollectingDataId = reader.getInt32(componentCollectingDataIdIdx);

			if (!result.containsKey(componentId))
			{
				actionMap = new LinkedHashMap<Integer, Integer>();
				result.put(componentId, actionMap);
			}
			else
				actionMap = result.get(componentId);

			// Only the first row for a given component and action type is kept: rows (5,1,10),
			// (5,1,11), (5,2,12) give {5: {1: 10, 2: 12}}.
			if (!actionMap.containsKey(componentActionTypeId))
			{
				actionMap.put(componentActionTypeId, componentCollectingDataId);
			}
		}
		return result;
	}

}
