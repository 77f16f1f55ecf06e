/*
 * Keeps rows of the dbo_TargetComponent table, each linking a target and a component type to an
 * entity and an entity element. Each method builds a parameterised DbExecuteSingleQuery from one
 * of the static SQL strings, binds the integer ids by their @-names and runs it on the connector
 * taken once from the shared DbManager in the constructor. writeTargetComponent first calls
 * hasTargetComponent and inserts only when no row with the same four ids exists, taking the new
 * TargetComponentId from the table pool.
 */
package mobile.touch.repository.target;

import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class TargetComponentRepository
{
	private static final String TABLE_NAME = "dbo_TargetComponent";
	
    /**
     * Filters on three ids only, so the count covers every EntityElementId under that target, type
     * and entity.
     */
    private static final String COUNT_TARGET_COMPONENT_QUERY = "select count(*) from " + TABLE_NAME
	+ " where TargetId = @TargetId and TargetComponentTypeId = @TargetComponentTypeId and EntityId = @EntityId";
	
	private static final String DELETE_TARGET_COMPONENT_QUERY = "delete from " + TABLE_NAME
	+ " where TargetId = @TargetId and TargetComponentTypeId = @TargetComponentTypeId and EntityId = @EntityId"
	+ " and EntityElementId = @EntityElementId";

	private static final String HAS_TARGET_COMPONENT_QUERY = "select count(*) from " + TABLE_NAME
			+ " where TargetId = @TargetId and TargetComponentTypeId = @TargetComponentTypeId and EntityId = @EntityId"
			+ " and EntityElementId = @EntityElementId";

	private static final String INSERT_TARGET_COMPONENT_QUERY = "insert into " + TABLE_NAME + " (TargetComponentId, TargetId, TargetComponentTypeId, EntityId, EntityElementId) "
			+ "values (@TargetComponentId, @TargetId, @TargetComponentTypeId, @EntityId, @EntityElementId)";
	
	/**
	 * Fetched once at construction and reused by every query run through this instance.
	 */
	private IDbConnector _connector;

	public TargetComponentRepository() throws Exception
	{
		DbManager manager = DataBaseManager.getInstance().getDbManager();

		this._connector = manager.getDbConnector();
	}
	
	/**
	 * Returns the scalar count cast to Integer, or 0 when the connector returns null. Example:
	 * three element rows under target 5, type 2 and entity 7 give 3.
	 */
	public int countTargetComponent(int targetId, int targetComponentTypeId, int entityId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(COUNT_TARGET_COMPONENT_QUERY);
			
		query.addSingleParameter("@TargetId", DbType.Integer, Integer.valueOf(targetId));
		query.addSingleParameter("@TargetComponentTypeId", DbType.Integer, targetComponentTypeId);
		query.addSingleParameter("@EntityId", DbType.Integer, entityId);
		
		Object result = this._connector.executeScalar(query);
		
		if (result != null)
		{
			return ((Integer)result).intValue();
		}
		
		return 0;
	}
	
	/**
	 * Removes the rows matching all four ids; when none match, nothing is removed and this method
	 * raises no error.
	 */
	public void deleteTargetComponent(int targetId, int targetComponentTypeId, int entityId, int entityElementId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(DELETE_TARGET_COMPONENT_QUERY);
		
		query.addSingleParameter("@TargetId", DbType.Integer, Integer.valueOf(targetId));
		query.addSingleParameter("@TargetComponentTypeId", DbType.Integer, Integer.valueOf(targetComponentTypeId));
		query.addSingleParameter("@EntityId", DbType.Integer, Integer.valueOf(entityId));
		query.addSingleParameter("@EntityElementId", DbType.Integer, Integer.valueOf(entityElementId));
		
		this._connector.executeNonQuery(query);
	}

	/**
	 * True when the count for all four ids is above zero; a null scalar reads as false.
	 */
	public boolean hasTargetComponent(int targetId, int targetComponentTypeId, int entityId, int entityElementId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(HAS_TARGET_COMPONENT_QUERY);
		
		query.addSingleParameter("@TargetId", DbType.Integer, Integer.valueOf(targetId));
		query.addSingleParameter("@TargetComponentTypeId", DbType.Integer, Integer.valueOf(targetComponentTypeId));
		query.addSingleParameter("@EntityId", DbType.Integer, Integer.valueOf(entityId));
		query.addSingleParameter("@EntityElementId", DbType.Integer, Integer.valueOf(entityElementId));
		
		Object result = this._connector.executeScalar(query);
		
		if (result != null)
		{
			return ((Integer)result).intValue() > 0;
		}
		
		return false;
	}
	
	/**
	 * Returns false without writing when a row with the four ids already exists, and true after an
	 * insert. A TargetComponentId is allocated from the pool only on the insert path. A failure in
	 * the pool or the insert is thrown rather than reported through the return value.
	 */
	public boolean writeTargetComponent(int targetId, int targetComponentTypeId, int entityId, int entityElementId) throws Exception
	{
		boolean result = false;
		
		boolean isTargetComponentExists =
			hasTargetComponent(targetId, targetComponentTypeId, entityId, entityElementId);
		
		if (isTargetComponentExists)
		{
			return result;
		}
		
		result = true;
		
		// The pool repository is created with a null identity here.
		RepositoryIdentity repositoryIdentity = null;
		TablePoolRepository tablePoolRepository = new TablePoolRepository(repositoryIdentity);
		TablePool pool = tablePoolRepository.getNextUniqueId(TABLE_NAME);
		
		Integer targetComponentId = pool.getTableUniqueId();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(INSERT_TARGET_COMPONENT_QUERY);
		
		query.addSingleParameter("@TargetComponentId", DbType.Integer, targetComponentId);		
		query.addSingleParameter("@TargetId", DbType.Integer, Integer.valueOf(targetId));
		query.addSingleParameter("@TargetComponentTypeId", DbType.Integer, Integer.valueOf(targetComponentTypeId));
		query.addSingleParameter("@EntityId", DbType.Integer, Integer.valueOf(entityId));
		query.addSingleParameter("@EntityElementId", DbType.Integer, Integer.valueOf(entityElementId));
		
		this._connector.executeNonQuery(query);
		
		return result;
	}	
}
