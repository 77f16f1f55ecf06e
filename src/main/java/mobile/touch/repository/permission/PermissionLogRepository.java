/*
 * Writes permission log entries to the dbo_PermissionLog table and refuses to read them back.
 * modify dispatches on the entity state: New runs the insert, Changed the update and Deleted the
 * delete, while Unchanged does nothing and any other state throws. Insert and update share
 * createParams, which binds the five columns to the @ placeholders in the SQL templates, and both
 * mark the item Unchanged after the statement runs. Delete binds only the id and returns null, so
 * modify hands null back for a deleted item. Each write takes its connector from the shared
 * DataBaseManager instance.
 */
package mobile.touch.repository.permission;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.permission.PermissionLogger;

import neon.core.repository.GenericBaseDbEntityRepository;

public class PermissionLogRepository extends GenericBaseDbEntityRepository<EntityElement> {
	
	/**
	 * The parameter names in these templates have to match the names created in createParams and
	 * deleteEntity; PermissionLogId is the key for both update and delete.
	 */
	private static final String InsertQuery = "insert into dbo_PermissionLog (PermissionLogId, SessionLogId, Date, PermissionScopeId, Success) "
			+ "values (@PermissionLogId, @SessionLogId, @Date, @PermissionScopeId, @Success)"; 
	
	private static final String DeleteQuery = "delete from dbo_PermissionLog where PermissionLogId = @PermissionLogId";
	
	private static final String UpdateQuery = "update dbo_PermissionLog set SessionLogId = @SessionLogId, Date = @Date, PermissionScopeId = @PermissionScopeId, Success = @Success "
			+ "where PermissionLogId = @PermissionLogId"; 
	
	public PermissionLogRepository(RepositoryIdentity identity) throws Exception {
		super(identity);
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception {
		
		// Reading a log entry back is not supported, so every call throws a LibraryException with
		// a translated error text.
		throw new LibraryException(Dictionary.getInstance().translate("8d7c4787-c5af-4393-a8c6-d0a6f4ea5aa8", "Encja nie może zostać odczytana.", ContextType.Error));
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception {
		
		// Because each write branch casts to PermissionLogger, a New, Changed or Deleted item of
		// another EntityElement type fails with a ClassCastException before any SQL runs.
		switch(item.getState())
		{
			case Unchanged:
				break;
			case New:
				item = this.insertEntity((PermissionLogger)item);
				break;
			case Changed:
				item = this.updateEntity((PermissionLogger)item);
				break;
			case Deleted:
				item = this.deleteEntity((PermissionLogger)item);
				break;
			default: 
				throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", 
						ContextType.Error));
		}
		
		return item;		
	}
	
	private List<DbParameter> createParams(PermissionLogger item) {
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		// The id is bound as text through toString, so an item with a null id fails here with a
		// NullPointerException.
		DbParameterSingleValue identifier = this.createParameter("@PermissionLogId", DbType.Text, item.getId().toString());
		parameterList.add(identifier);
		
		DbParameterSingleValue accessDate = this.createParameter("@SessionLogId", DbType.Text, item.getSessionLogId());
		parameterList.add(accessDate);
		
		DbParameterSingleValue login = this.createParameter("@Date", DbType.DateTime, item.getDate());
		parameterList.add(login);
		
		DbParameterSingleValue host = this.createParameter("@PermissionScopeId", DbType.Integer, item.getPermissionScopeId());
		parameterList.add(host);
		
		DbParameterSingleValue authenticated = this.createParameter("@Success", DbType.Boolean, item.isSuccess());
		parameterList.add(authenticated);
		return parameterList;
	}
	
	private PermissionLogger deleteEntity(PermissionLogger item) throws Exception {
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(PermissionLogRepository.DeleteQuery);
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@PermissionLogId", DbType.Text, item.getId());
		parameterList.add(identifier);
		query.setParameterList(parameterList);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		
		connector.executeNonQuery(query);
		
		// This null is what modify returns to its caller for a deleted entry, instead of the item.
		return null;
	}
	
	private PermissionLogger insertEntity(PermissionLogger item) throws Exception {
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(PermissionLogRepository.InsertQuery);
		List<DbParameter> parameterList = this.createParams(item);
		query.setParameterList(parameterList);
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		
		connector.executeNonQuery(query);
		
		// Resetting the state after the insert makes a second modify call on the same item do
		// nothing instead of inserting another row; if executeNonQuery throws, the state stays
		// New.
		item.setState(EntityState.Unchanged);
		return item;
	}
	
	private PermissionLogger updateEntity(PermissionLogger item) throws Exception {
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(PermissionLogRepository.UpdateQuery);		
		List<DbParameter> parameterList = this.createParams(item);
		query.setParameterList(parameterList);
		
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		
		connector.executeNonQuery(query);
		
		// This is the same reset as after an insert, so a later modify does nothing until the item
		// is marked Changed or Deleted again.
		item.setState(EntityState.Unchanged);
		return item;
	}
}
