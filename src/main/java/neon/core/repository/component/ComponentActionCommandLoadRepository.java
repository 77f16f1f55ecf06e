/*
 * Builds, for each component of one container, a ComponentActionCommandInfo per action type that
 * lists its command ids together with the conditions supplied in the parameter. load binds the
 * container id to the query registered under RepositoryComponentActionCommandLoad, then passes the
 * reader and the parameter's condition map to createResult before closing the reader. The
 * condition map has the shape that ComponentActionCommandConditionLoadRepository returns. It is
 * looked up by action type id only, so every component that shares an action type receives the
 * same condition entries.
 */
package neon.core.repository.component;

import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentActionCommandLoadRepository implements ILoadRepository<Map<Integer, Map<Integer, ComponentActionCommandInfo>>>
{
	@Override
	public Map<Integer, Map<Integer, ComponentActionCommandInfo>> load(ILoadRepositoryParameter parameter) throws Exception
	{
		// A null parameter passes the cast and is reported by the LibraryException below, while a
		// parameter of another type throws ClassCastException.
		ComponentActionCommandLoadRepositoryParameter repositoryParameter = (ComponentActionCommandLoadRepositoryParameter) parameter;

		if (repositoryParameter == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
		}

		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentActionCommandLoad.getValue());
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);

		Map<Integer, Map<Integer, ComponentActionCommandInfo>> result = createResult(reader, repositoryParameter.getConditions());

		reader.close();

		return result;
	}

	/**
	 * Rows are grouped by component id and then by action type id, and each row adds its command
	 * id to the info of its group: rows (3, 1, command 8) and (3, 1, command 9) give one info for
	 * action type 1 holding commands 8 and 9.
	 */
	private Map<Integer, Map<Integer, ComponentActionCommandInfo>> createResult(IDataReader reader, Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> componentActionCommandConditions)
	{
		Map<Integer, Map<Integer, ComponentActionCommandInfo>> result = new LinkedHashMap<>();
		Map<Integer, ComponentActionCommandInfo> map;
		ComponentActionCommandInfo commandInfo;
		Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions = new HashMap<>();
		int componentIdIdx = reader.getOrdinal("ComponentId");
		int componentActionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");
		int commandIdIdx = reader.getOrdinal("ComponentActionCommandId");
		int containerComponentIdIdx = reader.getOrdinal("ContainerComponentId");
		while(reader.read())
		{
			int componentId = reader.getInt32(componentIdIdx);
			if(result.containsKey(componentId))
			{
				map = result.get(componentId);
			}
			else
			{
				map = new LinkedHashMap<>();
				result.put(componentId, map);
			}

			int componentActionTypeId = reader.getInt32(componentActionTypeIdIdx);
			// The container component id is read as a nullable Integer and is taken only from the
			// first row of each component and action type pair.
			Integer containerComponentId = reader.getNInt32(containerComponentIdIdx);

			if(map.containsKey(componentActionTypeId))
			{
				commandInfo = map.get(componentActionTypeId);
			}
			else
			{
				// The single commandsConditions map is cleared and refilled with this action
				// type's conditions each time a new info is built, and it stays empty when the
				// condition map is null or has no entry for the type.
				commandsConditions.clear();
				if (componentActionCommandConditions != null && componentActionCommandConditions.containsKey(componentActionTypeId))
				{
					commandsConditions.putAll(componentActionCommandConditions.get(componentActionTypeId));
				}
				commandInfo = new ComponentActionCommandInfo(componentActionTypeId, containerComponentId, commandsConditions);

				map.put(componentActionTypeId, commandInfo);
			}

			Integer commandInt = reader.getInt32(commandIdIdx);
			// Command ids become BigInteger so that they match the key type of the condition map.
			BigInteger commandId = BigInteger.valueOf(commandInt);
			commandInfo.addCommandId(commandId);
		}
		return result;
	}
}
