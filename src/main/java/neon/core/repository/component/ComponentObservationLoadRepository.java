/*
 * Loads the observation relations of one container and groups them by the observing component's
 * id. load validates the parameter, binds the container id to @containerId in the stored
 * observation query, runs it and passes the reader to createResult, closing the reader afterwards.
 * Each row becomes one ObservationRelationInfo carrying an Action built according to the row's
 * action type. Components appear in the map in the order the query first returns them, and each
 * list keeps row order.
 */
package neon.core.repository.component;

import zallatia.common.component.Action;
import zallatia.common.component.ActionBindValue;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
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

import neon.core.component.ActionType;
import neon.core.component.ObservationRelationInfo;
import neon.core.component.action.ActionAssignValue;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentObservationLoadRepository
		implements ILoadRepository<Map<Integer, List<ObservationRelationInfo>>>
{
	@Override
	public Map<Integer, List<ObservationRelationInfo>> load(ILoadRepositoryParameter parameter) throws Exception
	{
		ComponentObservationLoadRepositoryParameter repositoryParameter =
				(ComponentObservationLoadRepositoryParameter) parameter;

		// A null parameter reaches this check and raises a translated LibraryException; a
		// parameter of another type fails at the cast.
		if (repositoryParameter == null)
			throw new LibraryException(Dictionary.getInstance()
					.translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
							"Nie podano parametrów dla repozytorium.", ContextType.Error));

		RepositoryQuery repositoryQuery =
				RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
						.getQueryInfo(Repository.RepositoryComponentObservationLoad.getValue());

		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);
		Map<Integer, List<ObservationRelationInfo>> result;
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
	 * Ordinals are resolved once; the row loop then groups relations under their ComponentId,
	 * creating each list the first time that id is seen.
	 */
	private Map<Integer, List<ObservationRelationInfo>> createResult(IDataReader reader)
	{
		Map<Integer, List<ObservationRelationInfo>> result =
				new LinkedHashMap<Integer, List<ObservationRelationInfo>>();

		int componentIdIdx = reader.getOrdinal("ComponentId");
		int sourceIdIdx = reader.getOrdinal("SourceComponentId");
		int collectingDataRelationIdIdx = reader.getOrdinal("ComponentCollectingDataId");
		int actionTypeIdIdx = reader.getOrdinal("ComponentActionTypeId");
		int actionEntityElementIdIdx = reader.getOrdinal("ComponentActionEntityElementId");
		int actionEntityIdIdx = reader.getOrdinal("ComponentActionEntityId");
		int componentObservationIdIdx = reader.getOrdinal("ComponentObservationId");
		int ordinalIdx = reader.getOrdinal("Ordinal");

		while (reader.read())
		{
			int componentId = reader.getInt32(componentIdIdx);
			List<ObservationRelationInfo> relationInfo;

			if (!result.containsKey(componentId))
			{
				relationInfo = new ArrayList<ObservationRelationInfo>();
				result.put(componentId, relationInfo);
			}
			else
				relationInfo = result.get(componentId);

			// The action type decides which Action subtype is built; the entity element id may be
			// null and is passed to either subtype as read.
			Action action = null;
			int actionTypeId = reader.getInt32(actionTypeIdIdx);
			Integer actionEntityElementId = reader.getNInt32(actionEntityElementIdIdx);

			switch (ActionType.getType(actionTypeId))
			{
				case AssignValueTo:
					Integer actionEntityId = reader.getNInt32(actionEntityIdIdx);

					// For AssignValueTo the target entity id is required: without it no action is
					// built and the relation is stored with a null action.
					if (actionEntityId != null)
					{
						Entity entity = new Entity(actionEntityId);
						action = new ActionAssignValue(actionEntityElementId, entity, actionTypeId);
					}
					break;
				case BindTo:
					action = new ActionBindValue(actionTypeId, actionEntityElementId);
					break;
				default:
					// Every action type besides AssignValueTo and BindTo gets a plain Action
					// holding only its type id.
					action = new Action(actionTypeId);
					break;
			}

			int componentObservationId = reader.getInt32(componentObservationIdIdx);
			int sourceId = reader.getInt32(sourceIdIdx);
			Integer collectingDataRelationId = reader.getNInt32(collectingDataRelationIdIdx);
			// Collecting data relation and ordinal are optional columns and stay null when empty.
			Integer ordinal = reader.getNInt32(ordinalIdx);
			ObservationRelationInfo info =
					new ObservationRelationInfo(componentObservationId, action, collectingDataRelationId, componentId, sourceId, ordinal);

			relationInfo.add(info);
		}

		return result;
	}
}
