/*
 * Stores a task context as rows in dbo_ActionContext, one row per selected party role, and every
 * row shares the task's EntityId and EntityElementId. findList reads those rows back into one
 * TaskContext: it groups ConcernsElementId values by ConcernsEntityId in the items map and records
 * each row's ActionContextId in the loaded id list. modify and modifyList dispatch on the entity
 * state to insertEntity, updateEntity or deleteEntity, which write rows through the shared
 * _connector inside transactions. updateEntity and deleteEntity pair their work with the loaded id
 * list that findList filled.
 */
package mobile.touch.repository.task;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.task.TaskContext;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class TaskContextRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Also serves as the key under which insertItem asks the table pool for new ActionContextId
	 * values.
	 */
	private static final String TableName = "dbo_ActionContext";
	
	/**
	 * Has no where clause of its own; find passes it to bindParameters together with the requested
	 * identity.
	 */
	private static final String SelectQuery = 
		"select ActionContextId, EntityId, EntityElementId, ConcernsEntityId, ConcernsElementId " +
		"from " + TableName; 
	
	/**
	 * Returns every row of one task element; findList folds them into a single TaskContext.
	 */
	private static final String SelectListQuery =  
		"select ActionContextId, EntityId, EntityElementId, ConcernsEntityId, ConcernsElementId " + 
		"from " + TableName + " " +
		"where EntityId = @EntityId and EntityElementId = @EntityElementId";
	
	private static final String InsertQuery = 
		"insert into " + TableName + " (ActionContextId, EntityId, EntityElementId, ConcernsEntityId, ConcernsElementId) " +
		"values (@ActionContextId, @EntityId, @EntityElementId, @ConcernsEntityId, @ConcernsElementId)";
	
	/**
	 * Rewrites all columns of one existing row, found by its ActionContextId, so updateEntity can
	 * reuse a loaded row for a different party role.
	 */
	private static final String UpdateQuery = 
		"update " + TableName + " set EntityId = @EntityId, EntityElementId = @EntityElementId, " +
		"ConcernsEntityId = @ConcernsEntityId, ConcernsElementId = @ConcernsElementId " +
		"where ActionContextId = @ActionContextId";
	
	private static final String DeleteQuery = 
		"delete from " + TableName + " where @ActionContextId = ActionContextId";
		
	public TaskContextRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}
	
	/**
	 * Deletes every row whose id is in the loaded id list and marks the context Unchanged, in one
	 * transaction that is rolled back and rethrown on any failure. With an empty loaded list
	 * nothing is deleted, yet the state still becomes Unchanged.
	 */
	public TaskContext deleteEntity(TaskContext taskContext)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			
			for(int id : taskContext.getLoadedIdList())
			{
				this.deleteItem(id);
			}
			
			taskContext.setState(EntityState.Unchanged);
			
			this._connector.commitTransaction();
			
			return taskContext;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			
			throw ex;
		}
	}

	/**
	 * Reads only the first returned row and builds the context from its EntityId, EntityElementId
	 * and ConcernsEntityId via createEntity; returns null when no row comes back.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();

		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		int[] indexTable = this.createIndexTable(reader);

		TaskContext entity = null;

		if (reader.nextResult())
		{
			entity = this.createEntity(reader, indexTable);
		}

		reader.close();

		return entity;
	}
	
	/**
	 * Loads all rows of the given task element into one TaskContext, or returns null when there
	 * are none, so callers must check for null.
	 */
	public TaskContext findList(int entityId, int entityElementId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
		parameterList.add(entityIdParam);

		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer,
			entityElementId);
		parameterList.add(entityElementIdParam);

		query.setQueryTemplate(SelectListQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		int[] indexTable = this.createIndexTable(reader);

		TaskContext result = null;
		TaskContext taskContext = new TaskContext();
		taskContext.getEntityElementSelection().setEntityElementId(entityElementId);
		taskContext.getEntityElementSelection().setTargetEntityId(entityId);
		// Example: rows given as (ActionContextId, ConcernsEntityId, ConcernsElementId) (10, A,
		// 5), (11, A, 7) and (12, B, 3) yield items {A: [5, 7], B: [3]} and loaded ids [10, 11,
		// 12].
		Map<Integer, List<Object>> items = (Map<Integer, List<Object>>)taskContext.getItems();
		boolean isLoaded = false;
		// Cleared before reading so the list holds exactly the row ids of this load, which
		// updateEntity and deleteEntity later pair with the selection.
		taskContext.getLoadedIdList().clear();

		while (reader.nextResult())
		{
			isLoaded = true;
			
			int actionContextId = reader.getInt32(indexTable[0]);
			int concernsEntityId = reader.getInt32(indexTable[3]);
			int concernsElementId = reader.getInt32(indexTable[4]);
			
			if(items.containsKey(concernsEntityId))
			{
				items.get(concernsEntityId).add(concernsElementId);
			}
			else
			{
				List<Object> list = new ArrayList<Object>();
				list.add(concernsElementId);
				items.put(concernsEntityId, list);
			}
			
			taskContext.getLoadedIdList().add(actionContextId);
		}

		reader.close();
		
		// isLoaded tells an empty result apart from a loaded one; the freshly built context is
		// discarded when no row matched.
		if(isLoaded)
		{
			result = taskContext;
			result.setState(EntityState.Unchanged);
		}

		return result;
	}

	/**
	 * Runs the state-specific write inside a transaction that is rolled back on any exception. A
	 * New context with an empty party role selection writes nothing and keeps its New state. Any
	 * state other than the four handled throws a LibraryException with a translated message.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			TaskContext taskContext = (TaskContext)item;

			switch (item.getState())
			{
				case Unchanged:
				{
					break;
				}
				case New:
				{
					if(!taskContext.getPartyRoleContext().isEmpty())
					{
						item = this.insertEntity(taskContext);
					}

					break;
				}
				case Changed:
				{
					item = this.updateEntity(taskContext);

					break;
				}
				case Deleted:
				{
					item = this.deleteEntity(taskContext);

					break;
				}
				default:
				{
					throw new LibraryException(Dictionary.getInstance().translate(
						"d9b7757d-c75c-41c3-b4df-d4fb60225bc5", "Nieobsługiwany stan encji.", ContextType.Error));
				}
			}

			this._connector.commitTransaction();

			return item;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();

			throw ex;
		}
	}
	
	/**
	 * Wraps all modify calls in one outer transaction, so a failure on any item rolls back and
	 * rethrows for the whole list.
	 */
	public void modifyList(List<TaskContext> list)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			for (TaskContext item : list)
			{
				this.modify(item);
			}

			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	protected void deleteItem(int id)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue actionContextIdParam = this.createParameter("@ActionContextId", DbType.Integer, id);
		parameterList.add(actionContextIdParam);
		query.setParameterList(parameterList);
		query.setQueryTemplate(DeleteQuery);
		this._connector.executeNonQuery(query);
	}
	
	/**
	 * Inserts one row per selected party role, then marks the context Unchanged. Every value in
	 * the selection must be an Integer, or the cast throws ClassCastException. It calls
	 * beginTransaction again while modify's transaction is open.
	 */
	protected TaskContext insertEntity(TaskContext taskContext)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			for(Object partyRole : taskContext.getPartyRoleContext())
			{
				Integer concernsElementId = (Integer)partyRole;
				this.insertItem(taskContext, concernsElementId);
			}

			taskContext.setState(EntityState.Unchanged);

			this._connector.commitTransaction();

			return taskContext;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();

			throw ex;
		}
	}
	
	protected void insertItem(TaskContext taskContext, Integer concernsElementId)
		throws Exception
	{
		// Each row gets its own id from the table pool keyed by the table name, so inserting three
		// party roles makes three pool requests.
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
		TablePool pool = tablePoolRepository.getNextUniqueId(TableName);				
		int id = pool.getTableUniqueId();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(InsertQuery);
		
		List<DbParameter> parameterList = this.createParams(taskContext, id, concernsElementId);
		query.setParameterList(parameterList);
		
		this._connector.executeNonQuery(query);
	}
	
	/**
	 * Pairs loaded row ids with the selection in iteration order. Example: loaded [10, 11, 12]
	 * with selection [5, 7] updates 10 to 5 and 11 to 7 and deletes 12. Loaded [10] with selection
	 * [5, 7, 9] updates 10 to 5 and inserts 7 and 9 as new rows.
	 */
	protected TaskContext updateEntity(TaskContext taskContext)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			Iterator<Object> partyRoleIterator = taskContext.getPartyRoleContext().iterator();

			// Reuse loaded rows for the selected values, delete the surplus rows, insert the remaining values
			for (int id : taskContext.getLoadedIdList())
			{
				if(partyRoleIterator.hasNext())
				{
					Integer concernsElementId = (Integer)partyRoleIterator.next();
					this.updateItem(id, taskContext, concernsElementId);
				}
				else
				{
					this.deleteItem(id);
				}
			}

			// Values still left once every loaded row has been reused become new rows.
			while(partyRoleIterator.hasNext())
			{
				Integer concernsElementId = (Integer)partyRoleIterator.next();
				this.insertItem(taskContext, concernsElementId);
			}

			taskContext.setState(EntityState.Unchanged);

			this._connector.commitTransaction();

			return taskContext;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();

			throw ex;
		}
	}
	
	protected void updateItem(int id, TaskContext taskContext, Integer concernsElementId)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(UpdateQuery);
		List<DbParameter> parameterList = this.createParams(taskContext, id, concernsElementId);
		query.setParameterList(parameterList);
		this._connector.executeNonQuery(query);
	}
	
	/**
	 * ActionContextId and ConcernsElementId are not read, so the result carries only the task
	 * element and the concerned entity type.
	 */
	private TaskContext createEntity(IDataReader reader, int[] indexTable)
		throws Exception
	{
		int entityId = reader.getInt32(indexTable[1]);
		int entityElementId = reader.getInt32(indexTable[2]);
		int concernsEntityId = reader.getInt32(indexTable[3]);
		
		TaskContext entity = new TaskContext(entityId, entityElementId, concernsEntityId);
		entity.setState(EntityState.Unchanged);
		
		return entity;
	}
	
	/**
	 * The array order fixes the indexes used by findList and createEntity: 0 ActionContextId, 1
	 * EntityId, 2 EntityElementId, 3 ConcernsEntityId, 4 ConcernsElementId.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
		{
			reader.getOrdinal("ActionContextId"),
			reader.getOrdinal("EntityId"),
			reader.getOrdinal("EntityElementId"),
			reader.getOrdinal("ConcernsEntityId"),
			reader.getOrdinal("ConcernsElementId")
		};

		return result;
	}
	
	/**
	 * Builds the parameters shared by InsertQuery and UpdateQuery. EntityId and EntityElementId
	 * come from the context's element selection, and ConcernsEntityId is always the PartyRole
	 * entity type, so every row written here concerns a party role.
	 */
	private List<DbParameter> createParams(TaskContext item, int id, Integer concernsElementId)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue actionContextIdParam = this.createParameter("@ActionContextId", DbType.Integer, id);
		parameterList.add(actionContextIdParam);
		DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer,
			item.getEntityElementSelection().getTargetEntityId());
		parameterList.add(entityIdParam);
		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer,
			item.getEntityElementSelection().getEntityElementId());
		parameterList.add(entityElementIdParam);
		DbParameterSingleValue concernsEntityIdParam = this.createParameter("@ConcernsEntityId", DbType.Integer,
			EntityType.PartyRole.getValue());
		parameterList.add(concernsEntityIdParam);
		DbParameterSingleValue concernsElementIdParam = this.createParameter("@ConcernsElementId", DbType.Integer,
			concernsElementId);
		parameterList.add(concernsElementIdParam);
		return parameterList;
	}
}
