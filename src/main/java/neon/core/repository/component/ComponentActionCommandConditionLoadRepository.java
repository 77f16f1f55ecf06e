/*
 * Loads the command conditions of one container's component actions and groups them by action type
 * id and then by command id. load resolves the query registered under
 * RepositoryComponentActionCommandConditionLoad, binds the container id and closes the reader in a
 * finally block after createResult has consumed it. The nested map has the shape that
 * ComponentActionCommandLoadRepositoryParameter accepts as its conditions.
 */
package neon.core.repository.component;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.ComponentActionCommandConditionType;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepositoryParameter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentActionCommandConditionLoadRepository
{
	
	public Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> load(ILoadRepositoryParameter parameter) throws Exception
	{
		// A null parameter passes the cast and triggers the LibraryException below, while a
		// parameter of another type throws ClassCastException here.
		ComponentActionCommandConditionLoadRepositoryParameter repositoryParameter = (ComponentActionCommandConditionLoadRepositoryParameter) parameter;

		if (repositoryParameter == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
		}

		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentActionCommandConditionLoad.getValue());
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);

		Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> result;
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

	/**
	 * Unlike the collecting-data loader, this keeps every row: two rows for action type 2 and
	 * command 7 with ordinals 1 and 2 become two conditions in the list at result[2][7], in the
	 * order the reader returns them.
	 */
	private Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> createResult(IDataReader reader)
	{
		Map<Integer, Map<BigInteger, List<EntityFieldCommandCondition>>> result = new LinkedHashMap<>();
		Map<BigInteger, List<EntityFieldCommandCondition>> map;
		List<EntityFieldCommandCondition> list;
		int componentActionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");
		int commandIdIdx = reader.getOrdinal("ComponentActionCommandId");
		int entityElementIdIdx = reader.getOrdinal("EntityElementId");
		int valueIdx = reader.getOrdinal("Value");
		int mappingIdx = reader.getOrdinal("Mapping");
		int ordinalIdx = reader.getOrdinal("Ordinal");
		int componentActionCommandConditionTypeIdIdx = reader.getOrdinal("ComponentActionCommandConditionTypeId");
		while(reader.read())
		{
			int componentActionTypeId = reader.getInt32(componentActionTypeIdIdx);
			int entityElementId = reader.getInt32(entityElementIdIdx);
			// The condition type id is turned into a ComponentActionCommandConditionType through
			// getType before the row is grouped.
			Integer componentActionCommandConditionTypeId = reader.getInt32(componentActionCommandConditionTypeIdIdx);
			ComponentActionCommandConditionType componentActionCommandConditionType = ComponentActionCommandConditionType.getType(componentActionCommandConditionTypeId);
			if (result.containsKey(componentActionTypeId))
			{
				map = result.get(componentActionTypeId);
			}
			else
			{
				map = new LinkedHashMap<>();
				result.put(componentActionTypeId, map);
			}

			Integer commandInt = reader.getInt32(commandIdIdx);
			// Command ids are stored as BigInteger keys, so lookups in this map must use
			// BigInteger.valueOf of the int id and not an Integer.
			BigInteger commandId = BigInteger.valueOf(commandInt);

			if (map.containsKey(commandId))
			{
				list = map.get(commandId);
			}
			else
			{
				list = new ArrayList<>();
				map.put(commandId, list);
			}

			// Each condition targets a field identified by the entity element id and the Mapping
			// column, and the mapping string is passed both to the EntityField and to the
			// condition itself.
			Entity entity = new Entity(entityElementId);
			String mapping = reader.getString(mappingIdx);
			EntityField entityField = new EntityField(entity, mapping);
			String value = reader.getString(valueIdx);
			int ordinal = reader.getInt32(ordinalIdx);
			EntityFieldCommandCondition entityFieldCommandCondition = new EntityFieldCommandCondition(componentActionCommandConditionType, entityField, value, mapping, ordinal);
			list.add(entityFieldCommandCondition);
		}
		return result;
	}
}
