/*
 * Loads every permission scope row into a map keyed by scope id. It follows the same path as the
 * permission load: load fetches the query registered for the permission scope repository and runs
 * it through the shared connector. createResult then builds one PermissionScopeInfo per row, and
 * load closes the reader afterwards.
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

import mobile.touch.domain.entity.permission.PermissionScopeInfo;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class PermissionScopeLoadRepository implements ILoadRepository<Map<Integer, PermissionScopeInfo>> {

	@Override
	public Map<Integer, PermissionScopeInfo> load(ILoadRepositoryParameter parameter) throws Exception {
		
		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
				.getQueryInfo(Repository.RepositoryPermissionScope.getValue());

		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);

		Map<Integer, PermissionScopeInfo> result = createResult(reader);

		reader.close();

		return result;
	}
	
	private Map<Integer, PermissionScopeInfo> createResult(IDataReader reader) {
		
		Map<Integer, PermissionScopeInfo> result = new HashMap<Integer, PermissionScopeInfo>();
		int idOrdinal = reader.getOrdinal("PermissionScopeId");
		int permissionIdOrdinal = reader.getOrdinal("PermissionId");
		int permissionScopeStereotypeIdOrdinal = reader.getOrdinal("PermissionScopeStereotypeId");
		int nameOrdinal = reader.getOrdinal("Name");
		int descriptionOrdinal = reader.getOrdinal("Description");
		int isAllowedOrdinal = reader.getOrdinal("Permission");
		
		while (reader.read())
		{
			int id = reader.getInt32(idOrdinal);
			int permissionId = reader.getInt32(permissionIdOrdinal);
			// The stereotype id and the allowed flag are read into the boxed Integer and Boolean
			// types, so the item can carry null for them, while the scope id and permission id are
			// plain ints.
			Integer permissionScopeStereotypeId = reader.getNInt32(permissionScopeStereotypeIdOrdinal);
			String name = reader.getNString(nameOrdinal);
			String description = reader.getNString(descriptionOrdinal);
			Boolean isAllowed = reader.getNBoolean(isAllowedOrdinal);
			
			// The constructor takes the allowed flag first and the id third, an order that differs
			// from the reading order above, so the arguments must be matched by position with
			// care.
			PermissionScopeInfo item = new PermissionScopeInfo(isAllowed, description, id, name, permissionId, permissionScopeStereotypeId);
					
			// A repeated PermissionScopeId keeps only the last row read.
			result.put(id, item);
		}
		
		return result;
	}

}
