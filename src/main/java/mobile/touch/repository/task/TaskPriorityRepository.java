/*
 * Reads task priorities from the dbo_TaskPriority table and allows no changes to them. find passes
 * the base select, the requested identity and an empty parameter list to the inherited
 * bindParameters. It then runs the returned query text with the collected parameters through the
 * shared database connector. The first row becomes a TaskPriority, and null is returned when there
 * is no row. modify accepts only unchanged entities and rejects every other state with a
 * translated error.
 */
package mobile.touch.repository.task;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.task.TaskPriority;

import neon.core.repository.GenericBaseDbEntityRepository;

public class TaskPriorityRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * find adds no conditions of its own. It hands this text to bindParameters together with the
   * requested identity.
   */
  private static final String SelectQuery = 
      "select TaskPriorityId, Name, Description, IconId " +
      "from dbo_TaskPriority";
  
  public TaskPriorityRepository(RepositoryIdentity repositoryIdentity)
    throws Exception
  {
    super(repositoryIdentity);
  }
  
  @Override
  public EntityElement find(EntityIdentity ei) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
    String queryString = this.bindParameters(SelectQuery, ei, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    
    IDbConnector dbConnector = dbManager.getDbConnector();
    
    IDataReader dataReader = dbConnector.executeReader(query);
    
    TaskPriority taskPriority = null;
    // Only the first row is read, and any further rows are ignored. With no row, find returns null
    // rather than throwing.
    if ( dataReader.nextResult() )
    {
      int taskPriorityId = dataReader.getInt32( dataReader.getOrdinal( "TaskPriorityId" ) );
      String name = dataReader.getNString( dataReader.getOrdinal( "Name" ) );
      String description = dataReader.getNString( dataReader.getOrdinal( "Description" ) );
      // IconId may be null, so it is read as a nullable Integer, while the id is read as a plain
      // int.
      Integer iconId = dataReader.getNInt32( dataReader.getOrdinal( "IconId" ) );

      taskPriority = new TaskPriority( taskPriorityId, name, description, iconId);
    }
    
    dataReader.close();
    
    return taskPriority;
  }
  
  @Override
  public EntityElement modify(EntityElement entity)
      throws Exception
  {
    EntityState entityState = entity.getState();
    // Unchanged entities are returned as they are. New, changed and deleted entities are refused,
    // so no insert, update or delete ever reaches the table through this repository.
    switch ( entityState )
    {
      case Unchanged:
        return entity;
      
      case New:
      case Changed:
      case Deleted:
      
        throw new LibraryException(
          Dictionary.getInstance().translate(
          "f37e8cbd-dcb0-49dc-8e35-7db679483244",
          "Encja nie może zostać zmodyfikowana.", ContextType.Error));
      
      // Any state not listed above gets a separate unsupported-state message.
      default:
        throw new LibraryException(
          Dictionary.getInstance().translate(
            "bad2c4fc-854c-4ca9-b2cd-bbad155e6afa",
            "Nieobsługiwany stan encji.", ContextType.Error));
    }
  }
}
