/*
 * Stores and loads per-user status rows for message elements in dbo_UserMessageStatus, which
 * record whether the current user has read an element and the total time spent on it. Reads map
 * one result row into a UserMessageStatus through a column-ordinal table and mark it Unchanged.
 * modify dispatches on the entity state: delete by identifier, insert with an identifier taken
 * from the table pool when none is set, or update. When no stored row exists for the current user,
 * the update becomes an insert. The user column is bound from the application context's user id,
 * not from the entity, for inserts, updates, existence checks and message lookups. Inserts and
 * updates run inside a connector transaction that is rolled back and rethrown on failure.
 */
package mobile.touch.repository.message;

import zallatia.common.ApplicationContext;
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
import java.util.List;

import mobile.touch.domain.entity.message.Message;
import mobile.touch.domain.entity.message.UserMessageStatus;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repository for UserMessageStatus rows, exposed through the generic EntityElement interface, so
 * callers must pass UserMessageStatus instances to modify.
 */
public class UserMessageStatusRepository
  extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * Also serves as the key for the table pool when a new identifier is allocated on insert.
   */
  private static final String TableName = "dbo_UserMessageStatus";
  private static final String SelectQuery = "select UserMessageStatusId, EntityId, EntityElementId, UserPartyRoleId," +
                                            "IsRead, TotalTimeSpent from dbo_UserMessageStatus";
  /**
   * Lookup used by findUserStatusForMessage; all three keys are bound by the two-argument
   * createParams.
   */
  private static final String SelectUserStatusForMessage = "select UserMessageStatusId, EntityId, EntityElementId, UserPartyRoleId, " +
                                                          "IsRead, TotalTimeSpent from dbo_UserMessageStatus where"+
                                                          "	EntityId = @EntityId "+
                                                          "	and EntityElementId = @EntityElementId "+
                                                          "	and UserPartyRoleId = @UserPartyRoleId ";
  private static final String InsertQuery = "insert into dbo_UserMessageStatus " +
                                            "( UserMessageStatusId, EntityId, EntityElementId, UserPartyRoleId, IsRead, TotalTimeSpent )" +
                                            " values ( @UserMessageStatusId, @TargetEntityId, @EntityElementId, @UserPartyRoleId, " +
                                            "@IsRead, @TotalTimeSpent)";
  /**
   * Rows are matched on EntityId, EntityElementId and UserPartyRoleId.
   */
  private static final String UpdateQuery = "update dbo_UserMessageStatus set " +
                                            "IsRead = @IsRead, " +
                                            "TotalTimeSpent = @TotalTimeSpent where " +
                                            "EntityElementId = @EntityElementId " +
                                            "and EntityId = @TargetEntityId " +
                                            "and UserPartyRoleId = @UserPartyRoleId ";
  /**
   * Row count used by isUserMessageStatusExist to decide between updating and inserting, matched
   * on the same three columns as UpdateQuery.
   */
  private static final String SelectCorrectQuery = "select count(*) from dbo_UserMessageStatus " +
                                                    " where " +
                                                    "EntityId = @TargetEntityId " + 
                                                    "and UserPartyRoleId = @UserPartyRoleId " +
                                                    "and EntityElementId = @EntityElementId ";
  /**
   * Deletes a single row by its own identifier, independent of user or message.
   */
  private static final String DeleteQuery = "delete from dbo_UserMessageStatus where UserMessageStatusId = @UserMessageStatusId";
  
  public UserMessageStatusRepository(RepositoryIdentity repositoryIdentity)
    throws Exception
  {
    super(repositoryIdentity);
  }
  
  @Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception 
  {
  	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> prms = new ArrayList<DbParameter>();
    
    String sql = SelectQuery;
    
    // The inherited bindParameters turns the identity into the final SQL text and fills prms; the
    // query is built only from what it returns.
    sql = bindParameters(sql, entityIdentity, prms);
    
    query.setQueryTemplate(sql);
    query.setParameterList(prms);

    IDataReader reader = this._connector.executeReader(query);

    UserMessageStatus userStatus = null;

    // Only the first row is mapped; when the reader yields none, the method returns null.
    if (reader.nextResult())
    {
    	int[] indexTable = createIndexTable(reader);
    	userStatus = createEntity(reader, indexTable,null);
    	userStatus.setState(EntityState.Unchanged);
    }

    reader.close();

    return userStatus;
	}
  
  /**
   * Binds messageId to EntityElementId, messageEntityId to EntityId and the current user id to
   * UserPartyRoleId. For example, 15, 3 and user 7 select the row where EntityId = 3,
   * EntityElementId = 15 and UserPartyRoleId = 7. The message is handed to the new entity and is
   * not used in the query.
   */
  public UserMessageStatus findUserStatusForMessage(Message message, Integer messageId, Integer messageEntityId) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> prms = createParams(messageId, messageEntityId);
    
    query.setQueryTemplate(SelectUserStatusForMessage);
    query.setParameterList(prms);

    IDataReader reader = this._connector.executeReader(query);

    UserMessageStatus userStatus = null;

    if (reader.nextResult())
    {
    	int[] indexTable = createIndexTable(reader);
    	// Unlike find, this passes the message to the created status, so the result is linked to
    	// it.
    	userStatus = createEntity(reader, indexTable, message);
    	userStatus.setState(EntityState.Unchanged);
    }

    reader.close();

    return userStatus;
  }

	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// Each state maps to one write path. Unchanged returns the item untouched, and any state
		// not listed raises a translated LibraryException.
		switch (item.getState())
    {
      case Unchanged:
        break;

      case Deleted:
        // deleteEntity returns null, so a deleted item comes back from modify as null.
        item = this.deleteEntity((UserMessageStatus)item);
        break;

      case New:
        item = this.insertEntity((UserMessageStatus)item);
        break;

      case Changed:
        item = this.updateEntity((UserMessageStatus)item);
        break;

      default:
        throw new LibraryException(
            Dictionary.getInstance().translate("544ED60B-18A8-4FE2-A9B0-51B846D13062", "Nieobsługiwany stan encji.",
            		ContextType.Error));
    }

    return item;
	}
	
  /**
   * Each of the six columns may be database NULL, and it then becomes a null Integer on the entity
   * rather than zero.
   */
  private UserMessageStatus createEntity(IDataReader reader, int[] indexTable, Message message)
      throws Exception
  {
    Integer userMessageStatusId;
    Integer targetEntityId;
    Integer entityElementId;
    Integer isRead;
    Integer userPartyRoleId;
    Integer timeSpent;
    
    if (reader.isDBNull(indexTable[0]))
    {
    	userMessageStatusId = null;
    }
    else
    {
    	userMessageStatusId = reader.getInt32(indexTable[0]);
    }

    if (reader.isDBNull(indexTable[1]))
    {
    	targetEntityId = null;
    }
    else
    {
    	targetEntityId = reader.getInt32(indexTable[1]);
    }
    
    if (reader.isDBNull(indexTable[2]))
    {
    	entityElementId = null;
    }
    else
    {
    	entityElementId = reader.getInt32(indexTable[2]);
    }
    
    if(reader.isDBNull(indexTable[3]))
    {
    	isRead = null;
    }
    else
    {
    	isRead = reader.getInt32(indexTable[3]);
    }
    
    if (reader.isDBNull(indexTable[4]))
    {
    	userPartyRoleId = null;
    }
    else
    {
    	userPartyRoleId = reader.getInt32(indexTable[4]);
    }
    
    if(reader.isDBNull(indexTable[5]))
    {
    	timeSpent = null;
    }
    else
    {
    	timeSpent = reader.getInt32(indexTable[5]);
    }
    
    // The message argument may be null, which is what find passes.
    UserMessageStatus result = new UserMessageStatus(message);
    
    result.setEntityElementId(entityElementId);
    result.setIsRead(isRead);
    result.setTargetEntityId(targetEntityId);
    result.setUserMessageStatusId(userMessageStatusId);
    result.setUserPartyRoleId(userPartyRoleId);
    result.setTotalTimeSpent(timeSpent);
    return result;
  }
  
  /**
   * Positions must match those read in createEntity: 0 identifier, 1 EntityId, 2 EntityElementId,
   * 3 IsRead, 4 UserPartyRoleId and 5 TotalTimeSpent. This order differs from the select column
   * order, because lookup is by column name.
   */
  private int[] createIndexTable(IDataReader reader)
  {
  	int[] result = new int[] { reader.getOrdinal("UserMessageStatusId"),
  			reader.getOrdinal("EntityId"),
        reader.getOrdinal("EntityElementId"),
        reader.getOrdinal("IsRead"),
  			reader.getOrdinal("UserPartyRoleId"),
  			reader.getOrdinal("TotalTimeSpent")};

  	return result;
  }
  /**
   * Parameter set for InsertQuery. The identifier comes from the argument rather than the item,
   * because insertEntity may have just allocated it.
   */
  private List<DbParameter> createParams(UserMessageStatus item, Integer userMessageStatusId)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    DbParameterSingleValue param;
    param = createParameter("@UserPartyRoleId", DbType.Integer, ApplicationContext.getInstance().getApplicationInfo().getUserId());
    parameterList.add(param);
    
    param = createParameter("@TargetEntityId", DbType.Integer, item.getTargetEntityId());
    parameterList.add(param);
    
    param = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
    parameterList.add(param);
    
    param = createParameter("@UserMessageStatusId", DbType.Integer, userMessageStatusId);
    parameterList.add(param);
    
    param = createParameter("@IsRead", DbType.Integer, item.getIsRead());
    parameterList.add(param);
    
    param = createParameter("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());
    parameterList.add(param);
    

    return parameterList;
  }
  
  /**
   * Parameter set for SelectUserStatusForMessage; the user is always the current application user.
   */
  private List<DbParameter> createParams(Integer messageId, Integer messageEntityId)
  {
    List<DbParameter> columnParameters = new ArrayList<DbParameter>();
    DbParameterSingleValue param;

    param = createParameter("@EntityElementId", DbType.Integer, messageId);
    columnParameters.add(param);
    
    param = createParameter("@EntityId", DbType.Integer, messageEntityId);
    columnParameters.add(param);
    
    param = createParameter("@UserPartyRoleId", DbType.Integer, ApplicationContext.getInstance().getApplicationInfo().getUserId());
    columnParameters.add(param);
    
    return columnParameters;
  }

  /**
   * Runs outside any transaction opened here and ignores how many rows were removed.
   */
  private UserMessageStatus deleteEntity(UserMessageStatus item) throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> prms = new ArrayList<DbParameter>();

    DbParameterSingleValue identifier = createParameter("@UserMessageStatusId",
        DbType.Integer, item.getUserMessageStatusId());
    prms.add(identifier);
    query.setQueryTemplate(DeleteQuery);
    query.setParameterList(prms);

    this._connector.executeNonQuery(query);

    return null;
  }

  private UserMessageStatus insertEntity(UserMessageStatus item) throws Exception
  {
	  try
	  {
	    this._connector.beginTransaction();
	
	    Integer userMessageStatusId = item.getUserMessageStatusId();
	
	    // Both null and 0 count as unassigned. updateEntity relies on this by setting 0 to force a
	    // fresh identifier.
	    if (userMessageStatusId == null || userMessageStatusId == 0)
	    {
	    	// Takes the next unique identifier for dbo_UserMessageStatus from the shared table
	    	// pool.
	    	TablePool tablePool = new TablePoolRepository(null).getNextUniqueId(TableName);
	    	userMessageStatusId = tablePool.getTableUniqueId();
	    }
	
	    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	    query.setQueryTemplate(InsertQuery);
	
	    List<DbParameter> parameterList = createParams(item, userMessageStatusId);
	
	    query.setParameterList(parameterList);
	
	    this._connector.executeNonQuery(query);
	
	    // The identifier and Unchanged state are written back only after the insert succeeded, but
	    // before commit.
	    item.setUserMessageStatusId(userMessageStatusId);
	    
	    item.setState(EntityState.Unchanged);
	    
	    _connector.commitTransaction();
	    
	    return item; 
	  }
	  catch (Exception ex)
	  {
	    // Any failure, including identifier allocation, rolls back the transaction and rethrows
	    // the original exception.
	    _connector.rollbackTransaction();
	    throw ex;
	  }

  }
  
  /**
   * Returns true when the count query reports at least one row for the current user, target entity
   * and element, and false when it reports zero or no row at all.
   */
  private boolean isUserMessageStatusExist(UserMessageStatus item)
      throws LibraryException
  {
    boolean result = false;
    List<DbParameter> prms = new ArrayList<DbParameter>();
    DbParameterSingleValue param;
    param = createParameter("@UserPartyRoleId", DbType.Integer, ApplicationContext.getInstance().getApplicationInfo().getUserId());
    prms.add(param);
    
    param = createParameter("@TargetEntityId", DbType.Integer, item.getTargetEntityId());
    prms.add(param);
    
    param = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
    prms.add(param);
       
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    query.setQueryTemplate(SelectCorrectQuery);
    
    query.setParameterList(prms);

    IDataReader reader = this._connector.executeReader(query);

    int userMessageStatusExist = 0;

    if (reader.nextResult())
    {
      userMessageStatusExist = reader.getInt32(0);
    }

    reader.close();
    
    // A count of 2 or more also yields true.
    result = (userMessageStatusExist > 0 ? true : result);

    return result;
  }
  
  /**
   * Checks for an existing row first, before opening any transaction. An existing row is updated
   * in place; otherwise the item is inserted through insertEntity, which opens its own
   * transaction.
   */
  private UserMessageStatus updateEntity(UserMessageStatus item) throws Exception
  {
	  try
	  {
		  // The existence check and the update below both match on EntityId, user and element.
		  if(isUserMessageStatusExist(item))
		  {
			  _connector.beginTransaction();
				    
		    // The item's identifier is kept and written back unchanged, since the update matches
		    // rows by user, entity and element rather than by identifier.
		    int userMessageStatusId = item.getUserMessageStatusId();
		    
		    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		    query.setQueryTemplate(UpdateQuery);
		    
		    List<DbParameter> prms = new ArrayList<DbParameter>();
		    DbParameterSingleValue param;
		    param = createParameter("@UserPartyRoleId", DbType.Integer, ApplicationContext.getInstance().getApplicationInfo().getUserId());
		    prms.add(param);
		    
		    param = createParameter("@TargetEntityId", DbType.Integer, item.getTargetEntityId());
		    prms.add(param);
		    
		    param = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
		    prms.add(param);
		    
		    param = createParameter("@IsRead", DbType.Integer, item.getIsRead());
		    prms.add(param);
		    
		    param = createParameter("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());
		    prms.add(param);
		
		    query.setParameterList(prms);	
		    this._connector.executeNonQuery(query);
		    
		    item.setUserMessageStatusId(userMessageStatusId);
		    item.setState(EntityState.Unchanged);
		    
		    _connector.commitTransaction();
		   }
		  else
		  {
			  // No stored status for this user yet: insert it with a fresh identifier
			  item.setUserMessageStatusId(0);
			  // Resetting the identifier to 0 makes insertEntity allocate a new one from the table
			  // pool, which it stores on the item.
			  insertEntity(item);
		  }
		    return item;
	   }
	    catch (Exception ex)
	    {
	      _connector.rollbackTransaction();
	      throw ex;
	    }
	}
}
