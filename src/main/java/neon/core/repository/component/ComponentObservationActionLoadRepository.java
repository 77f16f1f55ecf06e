/*
 * Loads which action types each component runs for its observations and returns them as nested
 * maps: component id, then source component id, then observation id, then the list of action type
 * ids. load validates the parameter, binds the container id to @containerId in the stored query,
 * runs it and passes the reader to createResult, closing the reader afterwards. Every level is a
 * LinkedHashMap, so keys keep the order in which the query first returns them.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentObservationActionLoadRepository
		implements
		ILoadRepository<Map<Integer, Map<Integer, Map<Integer, List<Integer>>>>>
{

	@Override
	public Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> load(ILoadRepositoryParameter parameter) throws Exception
	{
		ComponentObservationActionLoadRepositoryParameter repositoryParameter =
				(ComponentObservationActionLoadRepositoryParameter) parameter;

		// A null parameter reaches this check; a parameter of another type fails at the cast above
		// instead.
		if (repositoryParameter == null)
			throw new LibraryException(Dictionary.getInstance()
					.translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
							"Nie podano parametrów dla repozytorium.", ContextType.Error));

		RepositoryQuery repositoryQuery =
				RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
						.getQueryInfo(Repository.RepositoryComponentObservationActionLoad.getValue());

		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);
		try
		{
			Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> result = createResult(reader);
			return result;
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * All four columns are read with getInt32, so each row must carry a component, source, action
	 * type and observation id.
	 */
	private Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> createResult(IDataReader reader)
	{
		Map<Integer, Map<Integer, Map<Integer, List<Integer>>>> result =
				new LinkedHashMap<Integer, Map<Integer, Map<Integer, List<Integer>>>>();

		int componentIdIdx = reader.getOrdinal("ComponentId");
		int sourceComponentIdIdx = reader.getOrdinal("SourceComponentId");
		int componentActionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");
		int componentObservationIdIdx = reader.getOrdinal("ComponentObservationId");

		while (reader.read())
		{
			Integer componentId = reader.getInt32(componentIdIdx);
			Integer sourceComponentId = reader.getInt32(sourceComponentIdIdx);
			Integer componentActionTypeId = reader.getInt32(componentActionTypeIdIdx);
			Integer componentObservationId = reader.getInt32(componentObservationIdIdx);

			// Each level is created on first sight of its key and reused afterwards. For rows
			// (1,2,obs 3,action 10), (1,2,obs 3,action 11), (1,4,obs 5,action 10) the result is
			// {1:{2:{3:[10,11]},4:{5:[10]}}}.
			Map<Integer, Map<Integer, List<Integer>>> sourceMap;
			if (!result.containsKey(componentId))
			{
				sourceMap = new LinkedHashMap<Integer, Map<Integer, List<Integer>>>();
				result.put(componentId, sourceMap);
			}
			else
				sourceMap = result.get(componentId);

			Map<Integer, List<Integer>> observationMap;
			if (!sourceMap.containsKey(sourceComponentId))
			{
				observationMap = new LinkedHashMap<Integer, List<Integer>>();
				sourceMap.put(sourceComponentId, observationMap);
			}
			else
				observationMap = sourceMap.get(sourceComponentId);

			// The innermost list is keyed by observation id, not by action type id; it keeps row
			// order and keeps duplicates if the query repeats an action type.
			List<Integer> componentActionTypeIdList;
			if (!observationMap.containsKey(componentObservationId))
			{
				componentActionTypeIdList = new ArrayList<Integer>();
				observationMap.put(componentObservationId, componentActionTypeIdList);
			}
			else
				componentActionTypeIdList = observationMap.get(componentObservationId);

			componentActionTypeIdList.add(componentActionTypeId);
		}

		return result;
	}
}
