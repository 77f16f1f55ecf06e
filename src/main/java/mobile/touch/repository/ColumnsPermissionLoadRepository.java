/*
 * Reads component permission rows from the database and sorts them into two caller-supplied maps
 * keyed by entity element id: one for column definitions, one for column layouts. Each row's
 * EntityId picks the target map through EntityType, and its PermissionEntityId picks how the
 * ComponentPermission is built. The maps are filled in place, so lists already in them gain more
 * entries.
 */
package mobile.touch.repository;

import zallatia.common.component.permission.ComponentPermission;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;

public class ColumnsPermissionLoadRepository
{
	/**
	 * Only rows whose EntityId is one of the two listed values come back; the
	 * ComponentPermissionId column is selected but never read below.
	 */
	private static final String SelectPermissionsQuery
			= "select "
					+ "	cp.ComponentPermissionId, "
					+ "	cp.EntityId, "
					+ "	cp.EntityElementId, "
					+ "	cp.Id, "
					+ "	cp.Value, "
					+ "	cp.PermissionEntityId, "
					+ "	cp.FeatureEntityElementId "
					+ "from "
					+ "	frm_ComponentPermission cp "
					+ "where "
					+ "	cp.EntityId in (-130,-139)";

	public void load(Map<Integer, List<ComponentPermission>> columnDefinitionPermissions,
			Map<Integer, List<ComponentPermission>> columnLayoutPermissions) throws Exception
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		dbQuery.setQueryTemplate(SelectPermissionsQuery);

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();

		IDataReader reader = dbConnector.executeReader(dbQuery);

		// Column ordinals are resolved once, before the loop, so each row is read by index.
		int entityIdOrdinal = reader.getOrdinal("EntityId");
		int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
		int idOrdinal = reader.getOrdinal("Id");
		int valueOrdinal = reader.getOrdinal("Value");
		int permissionEntityIdOrdinal = reader.getOrdinal("PermissionEntityId");
		int featureEntityElementIdOrdinal = reader.getOrdinal("FeatureEntityElementId");

		while (reader.nextResult() == true)
		{
			Integer entityId = reader.getInt32(entityIdOrdinal);
			Integer entityElementId = reader.getInt32(entityElementIdOrdinal);
			Integer id = reader.getInt32(idOrdinal);
			String value = reader.getNString(valueOrdinal);
			int permissionEntityId = reader.getInt32(permissionEntityIdOrdinal);
			Integer featureEntityElementId = reader.getNInt32(featureEntityElementIdOrdinal);

			// Stays null when the row's entity type matches neither case, and the row is then
			// skipped.
			List<ComponentPermission> list = null;

			switch (EntityType.getType(entityId))
			{
			case ComponentColumn:
				// A list is created on the first use of an element id, so, for example, two rows
				// with element id 7 end up in the same list.
				list = columnDefinitionPermissions.get(entityElementId);

				if (list == null)
				{
					list = new ArrayList<ComponentPermission>();
					columnDefinitionPermissions.put(entityElementId, list);
				}
				break;

			case ComponentColumnLayout:
				list = columnLayoutPermissions.get(entityElementId);

				if (list == null)
				{
					list = new ArrayList<ComponentPermission>();
					columnLayoutPermissions.put(entityElementId, list);
				}
				break;
			}

			if (list != null)
			{
				ComponentPermission componentPermission = null;
				
				// A Permission row keeps only the id; an AppParameter row also carries the value
				// and the feature element id.
				switch (EntityType.getType(permissionEntityId))
				{
				case Permission:
					componentPermission = new ComponentPermission(id);
					break;

				case AppParameter:
					componentPermission = new ComponentPermission(id, value, featureEntityElementId);
					break;
				}
				
				list.add(componentPermission);
			}
		}

		// Reached only after every row has been read.
		reader.close();
	}
}
