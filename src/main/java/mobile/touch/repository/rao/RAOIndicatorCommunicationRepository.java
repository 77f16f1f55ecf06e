/*
 * Reads and writes rows of dbo_RAOIndicatorCommunication, each of which links an RAO indicator to
 * a communication, through the inherited connector. find and getRAOIndicatorsForCommunication map
 * rows to entities through createIndexTable and createEntity. getActiveRAOIndicators instead
 * queries dbo_RAOIndicator for indicators valid today for a party role and the current user.
 * modify dispatches on entity state to insert, update or delete. Insert and update each run inside
 * their own transaction and share createParams, so the three SQL parameters are bound the same way
 * for both. Entities returned from reads or from a successful insert or update carry state
 * Unchanged.
 */
package mobile.touch.repository.rao;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.rao.RAOIndicatorCommunication;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repozytorium dla wskaźników RAO do komunikatów
 */
public class RAOIndicatorCommunicationRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * Nazwa tabeli - dbo_RAOIndicatorCommunication
   */
  private static final String TableName = "dbo_RAOIndicatorCommunication";
  /**
   * Kwerenda - Pobierz wskaźnik RAO
   */
  private static final String SelectQuery = "select \n RAOIndicatorCommunicationId, \n RAOIndicatorId, \n CommunicationId \nfrom \n"
      + " dbo_RAOIndicatorCommunication";
  /**
   * Kwerenda - dodawanie wskaźnika do tabeli
   */
  private static final String InsertQuery = "insert into dbo_RAOIndicatorCommunication (RAOIndicatorCommunicationId, RAOIndicatorId, "
      + "CommunicationId) " +
                                                 "\nvalues (@RAOIndicatorCommunicationId, @RAOIndicatorId, @CommunicationId)";
  /**
   * Kwerenda - modyfikuj wskaźnika
   */
  private static final String UpdateQuery = "update dbo_RAOIndicatorCommunication \nset \n RAOIndicatorId = @RAOIndicatorId, " +
                                                 "\n CommunicationId = @CommunicationId \nwhere \n RAOIndicatorCommunicationId = " +
                                                 "@RAOIndicatorCommunicationId";
  /**
   * Kwerenda - Usuń wskaźnika komunikatu
   */
  private static final String DeleteQuery = "delete from dbo_RAOIndicatorCommunication \nwhere \nRAOIndicatorCommunicationId = @RAOIndicatorCommunicationId \n";

  /**
   * Kwerenda SQL - Pobierz dzisiejsze wskaźniki dla użytkownika i roli podmiotu
   */
  private static final String SelectActiveRAOIndicatorsQuery = "select \n RAOIndicatorId \nfrom \n dbo_RAOIndicator \nwhere ConcernsPartyRoleId = @PartyRoleId and " +
                                                                      "ifnull(ConcernsUserId, @UserId) = @UserId and date('now','localtime') between " +
                                                                      "date(StartDate) and date(ifnull(EndDate, date('now','localtime')))";

  /**
   * Kwerenda SQL - Podaj wskaźniki dla komunikatu
   */
  private static final String SelectRAOIndicatorsForCommunicationQuery = "select \n RAOIndicatorCommunicationId, \n RAOIndicatorId, "
      + "\n CommunicationId \nfrom \n dbo_RAOIndicatorCommunication \nwhere CommunicationId = @CommunicationId";

  /**
   * Konstruktor
   */
  public RAOIndicatorCommunicationRepository(RepositoryIdentity repositoryIdentity)
      throws Exception
  {
    super(repositoryIdentity);
  }

  /**
   * Pobieranie wskaźnika komunikatu dla EntityIdentity
   */
  @Override
  public EntityElement find(EntityIdentity entityIdentity)
      throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // The base class builds the final query text from SelectQuery and entityIdentity and fills
    // parameterList, which is then attached to the query.
    String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    RAOIndicatorCommunication entity = null;
    IDataReader reader = this._connector.executeReader(query);

    // Only the first row is read; if there is no row, the method returns null.
    if (reader.nextResult())
    {
      int[] indexTable = this.createIndexTable(reader);
      entity = this.createEntity(reader, indexTable);
      entity.setState(EntityState.Unchanged);
    }

    reader.close();

    return entity;
  }

  /**
   * Pobierz aktywne wskaźniki dla bieżącego użytkownika i danej roli podmiotu
   */
  public Map<Integer, RAOIndicatorCommunication> getActiveRAOIndicators(Integer partyRoleId) throws Exception
  {
    // The map is keyed by RAOIndicatorId, and only that field is set on each entity because the
    // query selects no other column.
    Map<Integer, RAOIndicatorCommunication> result = new HashMap<Integer, RAOIndicatorCommunication>();
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // The user id comes from the application context, not from the caller.
    Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

    DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue("@PartyRoleId", DbType.Integer, partyRoleId);
    parameterList.add(partyRoleIdParam);

    DbParameterSingleValue userIdParam = new DbParameterSingleValue("@UserId", DbType.Integer, userId);
    parameterList.add(userIdParam);

    query.setParameterList(parameterList);
    // A row matches when ConcernsPartyRoleId equals partyRoleId and ifnull lets a null
    // ConcernsUserId match any user. Today's local date must also fall between StartDate and
    // EndDate, where a null EndDate is treated as today so the range stays open. For example, a
    // StartDate of yesterday with a null EndDate is active today.
    query.setQueryTemplate(SelectActiveRAOIndicatorsQuery);

    IDataReader reader = this._connector.executeReader(query);
    // The reader is closed in finally even if reading a row fails.
    try
    {
      // The ordinal is looked up once before the loop because only one column is read.
      int indicatorIndex = reader.getOrdinal("RAOIndicatorId");

      while (reader.nextResult())
      {
        RAOIndicatorCommunication entity = new RAOIndicatorCommunication();
        entity.setRAOIndicatorId(reader.getNInt32(indicatorIndex));
        entity.setState(EntityState.Unchanged);

        result.put(entity.getRAOIndicatorId(), entity);
      }
    }
    finally
    {
      reader.close();
    }

    return result;
  }

  /**
   * Pobierz wskaźniki RAO dla danego komunikatu
   */
  public Map<Integer, RAOIndicatorCommunication> getRAOIndicatorsForCommunication(Integer communicationId) throws Exception
  {
    Map<Integer, RAOIndicatorCommunication> result = new HashMap<Integer, RAOIndicatorCommunication>();
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue communicationIdParam = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
    parameterList.add(communicationIdParam);

    query.setParameterList(parameterList);
    query.setQueryTemplate(SelectRAOIndicatorsForCommunicationQuery);

    IDataReader reader = this._connector.executeReader(query);
    // Ordinals are resolved before the first row is read and reused for every row.
    int[] indexTable = this.createIndexTable(reader);

    while (reader.nextResult())
    {
      RAOIndicatorCommunication entity = this.createEntity(reader, indexTable);
      entity.setState(EntityState.Unchanged);

      // Rows are keyed by RAOIndicatorId, so if two rows share an indicator, the later row
      // replaces the earlier one in the map.
      result.put(entity.getRAOIndicatorId(), entity);
    }

    reader.close();

    return result;
  }

  /**
   * Modyfikuj wskaźnik komunikatu
   */
  @Override
  public EntityElement modify(EntityElement item)
      throws Exception
  {
    // Deleted items come back as null from deleteEntity. Unchanged items are returned as they are
    // without any database call. Any other state raises a translated LibraryException.
    switch (item.getState())
    {
      case New:
        item = this.insertEntity((RAOIndicatorCommunication)item);
        break;
      case Changed:
        item = this.updateEntity((RAOIndicatorCommunication)item);
        break;
      case Deleted:
        item = this.deleteEntity((RAOIndicatorCommunication)item);
        break;
      case Unchanged:
        break;
      default:
        throw new LibraryException(Dictionary.getInstance().translate("4EFE8688-FF8D-4A5C-938D-B8A59EB1F5A8", "Nieobsługiwany stan encji.", ContextType.Error));
    }
    return item;
  }

  /**
   * Tworzenie obiektu z wskaźnikiem komunikatu
   */
  private RAOIndicatorCommunication createEntity(IDataReader reader, int[] indexTable)
      throws Exception
  {
    // Column positions come from createIndexTable, in the order link id, indicator id,
    // communication id.
    Integer RAOIndicatorCommunicationId = reader.getNInt32(indexTable[0]);
    Integer RAOIndicatorId = reader.getNInt32(indexTable[1]);
    Integer CommunicationId = reader.getInt32(indexTable[2]);

    RAOIndicatorCommunication result = new RAOIndicatorCommunication();
    result.setRAOIndicatorCommunicationId(RAOIndicatorCommunicationId);
    result.setRAOIndicatorId(RAOIndicatorId);
    result.setCommunicationId(CommunicationId);

    return result;
  }

  /**
   * Utwórz tablicę indeksów kolumn czytnika
   */
  private int[] createIndexTable(IDataReader reader)
  {
    // Ordinals are resolved by name once per reader, so createEntity can read each row by index.
    int[] result = new int[3];

    result[0] = reader.getOrdinal("RAOIndicatorCommunicationId");
    result[1] = reader.getOrdinal("RAOIndicatorId");
    result[2] = reader.getOrdinal("CommunicationId");

    return result;
  }

  /**
   * The id is passed separately because on insert it may come from the table pool rather than from
   * the item. All three values are bound as integers under the names used in InsertQuery and
   * UpdateQuery.
   */
  private List<DbParameter> createParams(RAOIndicatorCommunication item, Integer id)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue RAOIndicatorCommunicationId = this.createParameter("@RAOIndicatorCommunicationId", DbType.Integer, id);
    parameterList.add(RAOIndicatorCommunicationId);

    DbParameterSingleValue RAOIndicatorId = this.createParameter("@RAOIndicatorId", DbType.Integer, item.getRAOIndicatorId());
    parameterList.add(RAOIndicatorId);

    DbParameterSingleValue CommunicationId = this.createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
    parameterList.add(CommunicationId);

    return parameterList;
  }

  /**
   * Usuniecie wskaznika komunikatu
   */
  private RAOIndicatorCommunication deleteEntity(RAOIndicatorCommunication item)
      throws LibraryException
  {
    // Deletion runs a single statement keyed only by RAOIndicatorCommunicationId, with no
    // transaction begun here. It returns null, so modify hands back no entity.
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    query.setQueryTemplate(DeleteQuery);
    query.addSingleParameter("@RAOIndicatorCommunicationId", DbType.Integer, item.getRAOIndicatorCommunicationId());

    this._connector.executeNonQuery(query);

    return null;
  }

  /**
   * Dodanie wskaźnika komunikatu
   */
  private RAOIndicatorCommunication insertEntity(RAOIndicatorCommunication item)
      throws Exception
  {
    try
    {
      // Id allocation, the insert and the state change all happen between begin and commit; any
      // exception rolls back and is rethrown.
      this._connector.beginTransaction();

      Integer id = item.getRAOIndicatorCommunicationId();

      // An id already set on the item is kept; otherwise the next unique id for this table is
      // taken from the table pool.
      if (id == null)
      {
        TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
        id = pool.getTableUniqueId();
      }

      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      query.setQueryTemplate(InsertQuery);
      List<DbParameter> parameterList = this.createParams(item, id);
      query.setParameterList(parameterList);

      this._connector.executeNonQuery(query);

      // The id is written back to the item only after the insert statement has run.
      item.setRAOIndicatorCommunicationId(id);
      item.setState(EntityState.Unchanged);

      this._connector.commitTransaction();
    }
    catch (Exception ex)
    {
      this._connector.rollbackTransaction();
      throw ex;
    }
    return item;
  }

  /**
   * Modyfikacja wskaznika komunikatu
   */
  private RAOIndicatorCommunication updateEntity(RAOIndicatorCommunication item)
      throws Exception
  {
    try
    {
      this._connector.beginTransaction();

      // Unboxing requires the item to already have an id. A null id throws before any SQL runs,
      // and the catch turns that into a rollback and rethrow.
      int id = item.getRAOIndicatorCommunicationId();

      DbExecuteSingleQuery query = new DbExecuteSingleQuery();

      query.setQueryTemplate(UpdateQuery);
      List<DbParameter> parameterList = this.createParams(item, id);
      query.setParameterList(parameterList);

      this._connector.executeNonQuery(query);

      // Only the state changes on the item, since its fields already match what was written.
      item.setState(EntityState.Unchanged);

      this._connector.commitTransaction();
    }
    catch (Exception ex)
    {
      this._connector.rollbackTransaction();
      throw ex;
    }
    return item;
  }
}
