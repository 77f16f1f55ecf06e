/*
 * Loads the icon configuration from dbo_IconSetDetail into a three-level map keyed by entity id,
 * then entity element id, then icon type, with the binary data id as the value. It extends no base
 * repository and takes its connector from the DataBaseManager singleton on each call.
 */
package mobile.touch.repository;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.HashMap;
import java.util.Map;

public class EntityElementBusinessIconRepository
{
	//region Public Methods

	public Map<Integer, Map<Integer, Map<String, Integer>>> loadConfiguration()
			throws Exception
	{
		// For example, rows (1, 5, "A", 10) and (1, 5, "B", 11) give {1: {5: {"A": 10, "B": 11}}}.
		Map<Integer, Map<Integer, Map<String, Integer>>> result = new HashMap<Integer, Map<Integer,Map<String,Integer>>>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		query.setQueryTemplate(SelectIconsQuery);

		// The connector comes from the shared DataBaseManager instance, since this class has no
		// inherited _connector field.
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();

		IDataReader reader = connector.executeReader(query);

		int entityIdIdx = reader.getOrdinal(EntityId);
		int entityElementIdIdx = reader.getOrdinal(EntityElementId);
		// The Type column is read as a string and becomes the innermost map key.
		int sizeTypeIdIdx = reader.getOrdinal(Type);
		int binaryDataIdIdx = reader.getOrdinal(BinaryDataId);


		while (reader.nextResult())
		{
			Integer entityId = reader.getInt32(entityIdIdx);
			Integer entityElementId = reader.getInt32(entityElementIdIdx);
			String type = reader.getString(sizeTypeIdIdx);
			Integer binaryDataId = reader.getInt32(binaryDataIdIdx);

			// Inner maps are created the first time an entity id or entity element id appears, so
			// every key present has at least one icon entry.
			Map<Integer, Map<String, Integer>> entityElements = result.get(entityId);
			if(entityElements == null)
			{
				entityElements = new HashMap<Integer, Map<String, Integer>>();
				result.put(entityId, entityElements);
			}

			Map<String, Integer> iconsInfo = entityElements.get(entityElementId);
			if(iconsInfo == null)
			{
				iconsInfo = new HashMap<String, Integer>();
				entityElements.put(entityElementId, iconsInfo);
			}

			// A later row with the same entity id, entity element id and type replaces the earlier
			// binary data id.
			iconsInfo.put(type, binaryDataId);
		}

		reader.close();

		return result;
	}

	//endregion


	//region Private constants

	private static final String SelectIconsQuery =
		"select EntityId, EntityElementId, Type , BinaryDataId from dbo_IconSetDetail where IconSetDetailId <> 0 ";

	/**
	 * Column names used with getOrdinal; each must match a column in SelectIconsQuery.
	 */
	private static final String EntityId = "EntityId";

	private static final String EntityElementId = "EntityElementId";

	private static final String Type = "Type";

	private static final String BinaryDataId = "BinaryDataId";

	//endregion
}
