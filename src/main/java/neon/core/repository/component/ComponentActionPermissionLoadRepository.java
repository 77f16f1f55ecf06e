/*
 * Loads, for one container, the permission entries of each component action as pairs of container
 * base view id and permission scope id. load binds the container id to the query registered under
 * RepositoryComponentActionPermissionLoad and lets createResult group the rows by component id and
 * then by action type id, in reader order. The reader is closed afterwards. Every row is kept, so
 * the same pair appears twice in a list if the query returns it twice.
 */
package neon.core.repository.component;

import android.util.Pair;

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

public class ComponentActionPermissionLoadRepository implements ILoadRepository<Map<Integer, Map<Integer, List<Pair<Integer, Integer>>>>>
{
	
	@Override
	public Map<Integer, Map<Integer, List<Pair<Integer, Integer>>>> load(ILoadRepositoryParameter parameter) throws Exception
	{
		// A null parameter passes the cast and triggers the LibraryException below, while a
		// parameter of another type throws ClassCastException.
		ComponentActionPermissionLoadRepositoryParameter repositoryParameter = (ComponentActionPermissionLoadRepositoryParameter) parameter;

		if (repositoryParameter == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("255786b9-29b9-4005-928a-413681e92a22", "Nie podano parametrów dla repozytorium.", ContextType.Error));
		}

		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentActionPermissionLoad.getValue());
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId",
				DbType.Integer, repositoryParameter.getContainerId());
		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);

		Map<Integer, Map<Integer, List<Pair<Integer, Integer>>>> result = createResult(reader);

		reader.close();

		return result;
	}

	private Map<Integer, Map<Integer, List<Pair<Integer, Integer>>>> createResult(IDataReader reader)
	{
		Map<Integer, Map<Integer, List<Pair<Integer, Integer>>>> result = new LinkedHashMap<>();
		Map<Integer, List<Pair<Integer, Integer>>> map;
		List<Pair<Integer, Integer>> list;
		int componentIdIdx = reader.getOrdinal("ComponentId");
		int componentActionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");
		// The permission scope id is read from the column named Id.
		int permissionScopeIdIdx = reader.getOrdinal("Id");
		int containerBaseViewIdIdx = reader.getOrdinal("ContainerBaseViewId");
		while(reader.read())
		{
			int componentId = reader.getInt32(componentIdIdx);
			int actionTypeId = reader.getInt32(componentActionTypeIdIdx);
			int permissionScopeId = reader.getInt32(permissionScopeIdIdx);
			int containerBaseViewId = reader.getInt32(containerBaseViewIdIdx);

			if(result.containsKey(componentId))
			{
				map = result.get(componentId);
			}
			else
			{
				map = new LinkedHashMap<>();
				result.put(componentId, map);
			}

			if(map.containsKey(actionTypeId))
			{
				list  = map.get(actionTypeId);
			}
			else
			{
				list = new ArrayList<>();
				map.put(actionTypeId, list);
			}

			// The Pair holds the view first and the scope second: a row with ContainerBaseViewId 4
			// and Id 9 for component 2 and action type 1 adds (4, 9) to result[2][1].
			list.add(Pair.create(containerBaseViewId, permissionScopeId));
		}
		return result;
	}
}
