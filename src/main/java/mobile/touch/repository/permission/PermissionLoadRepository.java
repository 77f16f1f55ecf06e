/*
 * Loads every permission row from the database into a map keyed by permission id. load asks the
 * repository query provider for the query registered under the permission repository key and runs
 * it as a single query through the shared database connector. It hands the open reader to
 * createResult, which walks the rows and builds one Permission per row, and closes the reader once
 * the map is built.
 */
package mobile.touch.repository.permission;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.entity.permission.Permission;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class PermissionLoadRepository implements ILoadRepository<Map<Integer, Permission>> {

	@Override
	public Map<Integer, Permission> load(ILoadRepositoryParameter parameter) throws Exception {

		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
				.getQueryInfo(Repository.RepositoryPermission.getValue());

		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);

		Map<Integer, Permission> result = createResult(reader);

		reader.close();

		return result;
	}

	private Map<Integer, Permission> createResult(IDataReader reader) {
		
		Map<Integer, Permission> result = new HashMap<Integer, Permission>();
		// Ordinals are resolved once by column name before any row is read, so the loop reads each
		// row by position.
		int idOrdinal = reader.getOrdinal("PermissionId");
		int nameOrdinal = reader.getOrdinal("Name");
		int descriptionOrdinal = reader.getOrdinal("Description");
		
		while (reader.read())
		{
			int id = reader.getInt32(idOrdinal);
			String name = reader.getString(nameOrdinal);
			String description = reader.getNString(descriptionOrdinal);
			
			Permission item = new Permission(id, name, description);
					
			// A repeated PermissionId overwrites the earlier entry, so the map keeps the last such
			// row read.
			result.put(id, item);
		}
		
		return result;
	}

}
