/*
 * Reads and writes session log rows in the dbo_SessionLog table through the connector held by the
 * DataBaseManager singleton. find and findLastSession each map at most one row into a SessionLog
 * marked Unchanged, and modify sends an entity to insertEntity, updateEntity or deleteEntity
 * according to its state. Before that dispatch, modify clears daily target values and zeroes
 * incentives whenever isFirstLoginTodayExistingDB reports that logs exist but none started today.
 * reportActivity chains find, SessionLog.updateActivity and modify, and getNextOrdinal supplies
 * the sequence number that findLastSession sorts by.
 */
package mobile.touch.repository;

import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobile.touch.domain.entity.ClockChangeType;
import mobile.touch.domain.entity.SessionLog;
import mobile.touch.domain.entity.incentive.IncentiveManager;
import mobile.touch.repository.target.TargetRepository;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Klasa pozwalająca na obsługę logów sesji na poziomie bazy danych.
 */
public class SessionLogRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
  //region Constructor

  /// <summary>
  /// Konstruktor.
  /// </summary>
  public SessionLogRepository(RepositoryIdentity identity) throws Exception
  {
    // The identity is passed straight to the generic base repository; this class keeps no state of
    // its own beyond the static query texts.
    super(identity);
  }

  //endregion

  //region Fields

  /// <summary>
  /// Zapytanie pobierające logi sesji na podstawie unikatowego identyfikatora.
  /// </summary>
  private static final String SelectQuery = "select SessionLogId, AccessDate, Login, Host, Authenticated, PartyRoleId, StartDate, EndDate, LastActivityDate, Ordinal, IsClockChanged, ProperSessionLogId from dbo_SessionLog";

  /// <summary>
  /// Zapytanie usuwające log sesji na podstawie unikatowego identyfikatora.
  /// </summary>
  private static final String DeleteQuery = "delete from dbo_SessionLog where SessionLogId = @SessionLogId";

  /// <summary>
  /// Zapytanie dodające log sesji.
  /// </summary>
  private static final String InsertQuery = "insert into dbo_SessionLog " +
      "(SessionLogId, AccessDate, Login, Host, ApplicationId, Authenticated, PartyRoleId, StartDate, EndDate, LastActivityDate, VersionId, Ordinal, IsClockChanged, ProperSessionLogId) " +
      "values " +
      "(@SessionLogId, @AccessDate, @Login, @Host, @ApplicationId, @Authenticated, @PartyRoleId, @StartDate, @EndDate, @LastActivityDate, @VersionId, @Ordinal, @IsClockChanged, @ProperSessionLogId)";

  /// <summary>
  /// Zapytanie zmieniające log sesji na podstawie unikatowego identyfikatora.
  /// </summary>
  private static final String UpdateQuery = "update dbo_SessionLog set " +
      "AccessDate = @AccessDate, " +
      "Login = @Login, " +
      "Host = @Host, " +
      "ApplicationId = @ApplicationId, " +
      "Authenticated = @Authenticated, " +
      "PartyRoleId = @PartyRoleId, " +
      "StartDate = @StartDate, " +
      "EndDate = @EndDate, " +
      "LastActivityDate = @LastActivityDate, " +
      "VersionId = @VersionId, " +
      "Ordinal = @Ordinal, " +
      "IsClockChanged = @IsClockChanged, " +
      "ProperSessionLogId = @ProperSessionLogId " +
      "where SessionLogId = @SessionLogId";

  /// <summary>
  /// Zapytanie pobierające ostni log sesji (z czasami zakończenia sesji).
  /// </summary>
  private static final String SelectLastSessionQuery = "select SessionLogId, AccessDate, Login, Host, Authenticated, PartyRoleId, StartDate, EndDate, LastActivityDate, Ordinal, IsClockChanged, ProperSessionLogId " +
      " from dbo_SessionLog " +
      " where ifnull(IsClockChanged,0) = @IsClockChanged " +
      " and EndDate is not null " +
      " order by ifnull(Ordinal,0) desc, AccessDate desc limit 1";

  /// <summary>
  /// Zapytanie pobierające wyliczoną maxymalną wartość Ordinal.
  /// </summary>
  private static final String SelectMaxOrdinalQuery = "select ifnull(max(Ordinal)+1,0) as Ordinal " +
      " from dbo_SessionLog ";

  /// <summary>
  /// Zapytanie zwracające 2, gdy istnieją logi sesji, ale żaden nie rozpoczął się dzisiaj.
  /// </summary>
  private static final String SelectFirstLogTodayQuery = "select sum(Value) from ( select 1 as Value from dbo_SessionLog where date(StartDate) = date('now', 'localtime') union select 2 as Value from dbo_SessionLog )";

  //endregion

  //region Functions

  @Override
  public EntityElement find(EntityIdentity entityIdentity)
      throws Exception
  {
    // Stays null when the query returns no row, so callers receive null for an unknown identity.
    SessionLog sessionLog = null;

    DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
    List<DbParameter> parameters = new ArrayList<DbParameter>();
    // bindParameters from the base repository returns the final query text built from SelectQuery
    // and the identity, and fills the parameter list that is attached to the query below.
    String query = bindParameters(SessionLogRepository.SelectQuery, entityIdentity, parameters);

    dbExecuteSingleQuery.setQueryTemplate(query);
    dbExecuteSingleQuery.setParameterList(parameters);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();
    // The reader is closed explicitly after mapping, so a new read path added here must keep the
    // close call.
    IDataReader reader = connector.executeReader(dbExecuteSingleQuery);

    // Only the first row is read; any further rows are ignored.
    if (reader.nextResult())
    {
      // Column positions are resolved by name, so the column order in SelectQuery can change
      // without breaking the mapping.
      int sessionLogIdOrdinal = reader.getOrdinal("SessionLogId");
      int accessDateOrdinal = reader.getOrdinal("AccessDate");
      int loginOrdinal = reader.getOrdinal("Login");
      int hostOrdinal = reader.getOrdinal("Host");
      int authenticatedOrdinal = reader.getOrdinal("Authenticated");
      int partyRoleIdOrdinal = reader.getOrdinal("PartyRoleId");
      int startDateOrdinal = reader.getOrdinal("StartDate");
      int endDateOrdinal = reader.getOrdinal("EndDate");
      int lastActivityDateOrdinal = reader.getOrdinal("LastActivityDate");
      int ordinalOrdinal = reader.getOrdinal("Ordinal");
      int isClockChangesOrdinal = reader.getOrdinal("IsClockChanged");
      int properSessionLogIdOrdinal = reader.getOrdinal("ProperSessionLogId");

      // The identifier is stored as text and parsed back into a UUID; UUID.fromString throws
      // IllegalArgumentException if the stored text is not in UUID form.
      UUID sessionLogId = UUID.fromString(reader.getString(sessionLogIdOrdinal));
      // Dates are stored as text and parsed by SqlDateFormatter; a NULL column becomes a null Date
      // instead of a parse attempt.
      Date accessDate = reader.isDBNull(accessDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(accessDateOrdinal));
      String login = reader.getString(loginOrdinal);
      String host = reader.isDBNull(hostOrdinal) ? null : reader.getString(hostOrdinal);
      boolean authenticated = reader.getBoolean(authenticatedOrdinal);
      Integer partyRoleId = reader.isDBNull(partyRoleIdOrdinal) ? null : reader.getInt32(partyRoleIdOrdinal);
      Date startDate = reader.isDBNull(startDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(startDateOrdinal));
      Date endDate = reader.isDBNull(endDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(endDateOrdinal));
      Date lastActivityDate = reader.isDBNull(lastActivityDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(lastActivityDateOrdinal));
      // A NULL Ordinal is read as 0, the same value that ifnull(Ordinal,0) uses when
      // SelectLastSessionQuery sorts rows.
      int ordinal = reader.isDBNull(ordinalOrdinal) ? 0 : reader.getInt32(ordinalOrdinal);
      // A NULL IsClockChanged falls back to the integer value of ClockChangeType.NoChange; the
      // entity keeps the raw integer, not the enum.
      int isClockChanges = reader.isDBNull(isClockChangesOrdinal) ? ClockChangeType.NoChange.getValue() : reader.getInt32(isClockChangesOrdinal);
      UUID properSessionLogId = reader.isDBNull(properSessionLogIdOrdinal) ? null : UUID.fromString(reader.getString(properSessionLogIdOrdinal));

      sessionLog = new SessionLog(
          sessionLogId,
          accessDate,
          login,
          host,
          authenticated,
          partyRoleId,
          startDate,
          endDate,
          lastActivityDate,
          ordinal,
          isClockChanges,
          properSessionLogId);

      // Marking the freshly loaded entity Unchanged makes a later modify call skip the write
      // unless something changes the state first.
      sessionLog.setState(EntityState.Unchanged);
    }
    reader.close();

    return sessionLog;
  }

  /**
   * Returns the ended session (EndDate not null) whose IsClockChanged, with NULL read as 0, equals
   * the value of the given type. Rows are ordered by highest Ordinal first and then by latest
   * AccessDate. For example, rows with Ordinal 4 and 7 give the one with 7. Returns null when no
   * ended session matches. The row mapping is the same as in find.
   */
  public SessionLog findLastSession(ClockChangeType clockChangeType)
      throws Exception
  {
    SessionLog sessionLog = null;

    DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();

    List<DbParameter> parameters = new ArrayList<DbParameter>();
    // The enum is passed as its integer value, because the column stores integers.
    DbParameterSingleValue isClockChangedParameter = this.<Integer>createParameter("@IsClockChanged", DbType.Integer, clockChangeType.getValue());
    parameters.add(isClockChangedParameter);

    dbExecuteSingleQuery.setQueryTemplate(SessionLogRepository.SelectLastSessionQuery);
    dbExecuteSingleQuery.setParameterList(parameters);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();
    IDataReader reader = connector.executeReader(dbExecuteSingleQuery);

    // The query ends with limit 1, so at most one row can arrive here.
    if (reader.nextResult())
    {
      int sessionLogIdOrdinal = reader.getOrdinal("SessionLogId");
      int accessDateOrdinal = reader.getOrdinal("AccessDate");
      int loginOrdinal = reader.getOrdinal("Login");
      int hostOrdinal = reader.getOrdinal("Host");
      int authenticatedOrdinal = reader.getOrdinal("Authenticated");
      int partyRoleIdOrdinal = reader.getOrdinal("PartyRoleId");
      int startDateOrdinal = reader.getOrdinal("StartDate");
      int endDateOrdinal = reader.getOrdinal("EndDate");
      int lastActivityDateOrdinal = reader.getOrdinal("LastActivityDate");
      int ordinalOrdinal = reader.getOrdinal("Ordinal");
      int isClockChangesOrdinal = reader.getOrdinal("IsClockChanged");
      int properSessionLogIdOrdinal = reader.getOrdinal("ProperSessionLogId");

      UUID sessionLogId = UUID.fromString(reader.getString(sessionLogIdOrdinal));
      Date accessDate = reader.isDBNull(accessDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(accessDateOrdinal));
      String login = reader.getString(loginOrdinal);
      String host = reader.isDBNull(hostOrdinal) ? null : reader.getString(hostOrdinal);
      boolean authenticated = reader.getBoolean(authenticatedOrdinal);
      Integer partyRoleId = reader.isDBNull(partyRoleIdOrdinal) ? null : reader.getInt32(partyRoleIdOrdinal);
      Date startDate = reader.isDBNull(startDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(startDateOrdinal));
      Date endDate = reader.isDBNull(endDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(endDateOrdinal));
      Date lastActivityDate = reader.isDBNull(lastActivityDateOrdinal) ? null : SqlDateFormatter.parse(reader.getString(lastActivityDateOrdinal));
      int ordinal = reader.isDBNull(ordinalOrdinal) ? 0 : reader.getInt32(ordinalOrdinal);
      int isClockChanges = reader.isDBNull(isClockChangesOrdinal) ? ClockChangeType.NoChange.getValue() : reader.getInt32(isClockChangesOrdinal);
      UUID properSessionLogId = reader.isDBNull(properSessionLogIdOrdinal) ? null : UUID.fromString(reader.getString(properSessionLogIdOrdinal));

      sessionLog = new SessionLog(
          sessionLogId,
          accessDate,
          login,
          host,
          authenticated,
          partyRoleId,
          startDate,
          endDate,
          lastActivityDate,
          ordinal,
          isClockChanges,
          properSessionLogId);

      // Set to Unchanged for the same reason as in find.
      sessionLog.setState(EntityState.Unchanged);
    }
    reader.close();

    return sessionLog;
  }

  /**
   * Pobranie wartości dla Ordinal.
   */
  public int getNextOrdinal()
      throws Exception
  {
    // Stays 0 when the scalar query yields null.
    int result = 0;

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    // The query returns max(Ordinal)+1, or 0 for an empty table, because max over no rows is NULL
    // and NULL+1 stays NULL until ifnull replaces it. For example, ordinals 0, 3 and 7 give 8.
    // Rows whose Ordinal is NULL do not count towards max. The cast expects the connector to
    // return an Integer.
    Integer i = (Integer) dbManager.getDbConnector().executeScalar(SessionLogRepository.SelectMaxOrdinalQuery);

    if (i != null)
    {
      result = i;
    }

    return result;
  }

  /**
   * The union (not union all) removes duplicate rows, so the inner set holds at most the values 1
   * and 2. The sum is then NULL for an empty table, 2 when logs exist but none has today's local
   * StartDate, and 3 when at least one started today. Only the result 2 gives true.
   */
  public boolean isFirstLoginTodayExistingDB()
          throws Exception
  {
    DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(SelectFirstLogTodayQuery);
    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();

    Object result =  connector.executeScalar(dbExecuteSingleQuery);

    // A null result comes from an empty table, so a device with no logs yet does not trigger the
    // daily reset.
    if (result != null && ((Integer)result) == 2)
      return true;

    return false;
  }

  /**
   * Zapisanie zmiany w bazie danych. Przy pierwszym dzisiejszym logowaniu
   * zerowane są dzienne wartości celów i motywatory.
   *
   * @param item Zmieniany obiekt.
   * @return Zwraca zmieniony obiekt po przekształceniach.
   * @throws Exception Gdy wystąpi błąd przy zapisie obiektu.
   */
  @Override
  public EntityElement modify(EntityElement item)
      throws Exception
  {
    // The check runs on every modify call, including Unchanged entities and reportActivity, and it
    // runs before the write. As a result, inserting the first session of the day triggers the
    // reset once. After a row with today's StartDate is stored, the check returns false for the
    // rest of the day.
    if (this.isFirstLoginTodayExistingDB())
    {
      // The target repository is built with a null identity just to clear the daily accomplished
      // values.
      TargetRepository targetRepository = new TargetRepository(null);
      targetRepository.clearDailyAccomplishedValue();
      IncentiveManager.getInstance().zeroIncentives();
    }

    // The entity state decides which SQL statement runs. The insert and update helpers cast to
    // SessionLog, so only SessionLog items may reach them.
    switch (item.getState())
    {
      // Unchanged entities are returned without touching the database.
      case Unchanged:
        break;
      case New:
        item = this.insertEntity((SessionLog) item);
        break;
      case Changed:
        item = this.updateEntity((SessionLog) item);
        break;
      case Deleted:
        // deleteEntity returns null, so a deleted entity comes back from modify as null.
        item = this.deleteEntity((SessionLog) item);
        break;
      default:
        // Any other state is rejected with a translated message looked up by the fixed key,
        // falling back to the given Polish text.
        throw new LibraryException(Dictionary.getInstance().translate(
            "dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
    }

    return item;
  }

  /**
   * Aktualizacja informacji o ostatniej aktywności.
   *
   * @param entityIdentity Identyfikator ostatniego zapisu logu.
   * @throws Exception Gdy wystąpi błąd podczas zapisywania.
   */
  public void reportActivity(EntityIdentity entityIdentity)
      throws Exception
  {
    // find returns null when no row matches, so the identity must refer to an existing log.
    SessionLog sessionLog = (SessionLog) this.find(entityIdentity);
    // modify writes only if updateActivity leaves the entity in a state other than Unchanged,
    // because find has just marked it Unchanged.
    sessionLog.updateActivity();

    // Going through modify also runs the first-login-today reset check.
    this.modify(sessionLog);
  }

  //endregion

  //region Private Methods

  private List<DbParameter> createParams(SessionLog item)
  {
    // InsertQuery and UpdateQuery both use this list, so each placeholder name here must match
    // both statements.
    List<DbParameter> parameters = new ArrayList<DbParameter>();

    // The identifier is written as its string form, which matches the UUID.fromString parsing on
    // read.
    DbParameterSingleValue sessionLogId = this.<String>createParameter("@SessionLogId", DbType.Text, item.getId().toString());
    parameters.add(sessionLogId);

    // Dates are sent as DateTime parameters but read back as text through SqlDateFormatter, so the
    // stored format must stay parseable by it.
    DbParameterSingleValue accessDate = this.<Date>createParameter("@AccessDate", DbType.DateTime, item.getAccessDate());
    parameters.add(accessDate);

    DbParameterSingleValue login = this.<String>createParameter("@Login", DbType.Text, item.getLogin());
    parameters.add(login);

    DbParameterSingleValue host = this.<String>createParameter("@Host", DbType.Text, item.getHost());
    parameters.add(host);

    // ApplicationId and VersionId are written on insert and update but are not selected by the
    // read queries, so a loaded SessionLog does not get them back from the row.
    DbParameterSingleValue applicationId = this.<Integer>createParameter("@ApplicationId", DbType.Integer, item.getApplicationId());
    parameters.add(applicationId);

    DbParameterSingleValue authenticated = this.<Boolean>createParameter("@Authenticated", DbType.Boolean, item.isAuthenticated());
    parameters.add(authenticated);

    DbParameterSingleValue partyRoleId = this.<Integer>createParameter("@PartyRoleId", DbType.Integer, item.getPartyRoleId());
    parameters.add(partyRoleId);

    DbParameterSingleValue startDate = this.<Date>createParameter("@StartDate", DbType.DateTime, item.getStartDate());
    parameters.add(startDate);

    DbParameterSingleValue endDate = this.<Date>createParameter("@EndDate", DbType.DateTime, item.getEndDate());
    parameters.add(endDate);

    DbParameterSingleValue lastActivityDate = this.<Date>createParameter("@LastActivityDate", DbType.DateTime, item.getActivityDate());
    parameters.add(lastActivityDate);

    DbParameterSingleValue version = this.<Integer>createParameter("@VersionId", DbType.Integer, item.getVersionId());
    parameters.add(version);

    DbParameterSingleValue ordinal = this.<Integer>createParameter("@Ordinal", DbType.Integer, item.getOrdinal());
    parameters.add(ordinal);

    DbParameterSingleValue isClockChanged = this.<Integer>createParameter("@IsClockChanged", DbType.Integer, item.getIsClockChanged());
    parameters.add(isClockChanged);

    // A missing proper session id is stored as NULL, which find maps back to a null UUID.
    String properSessionLogIdGuidString = item.getProperSessionLogId() != null ? item.getProperSessionLogId().toString() : null;
    DbParameterSingleValue properSessionLogId = this.<String>createParameter("@ProperSessionLogId", DbType.Text, properSessionLogIdGuidString);
    parameters.add(properSessionLogId);

    return parameters;
  }

  /**
   * Usunięcie obiektu z bazy danych.
   *
   * @param item Usuwany obiekt.
   * @return Zwraca null.
   * @throws Exception Gdy wystąpi błąd podczas usuwania obiektu.
   */
  private SessionLog deleteEntity(SessionLog item)
      throws Exception
  {
    // The delete removes the row matched by SessionLogId alone; the other fields of the entity are
    // not used.
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    query.setQueryTemplate(SessionLogRepository.DeleteQuery);

    List<DbParameter> parameters = new ArrayList<DbParameter>();
    DbParameterSingleValue sessionLogId = this.<UUID>createParameter("@SessionLogId", DbType.Text, item.getId());
    parameters.add(sessionLogId);
    query.setParameterList(parameters);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();

    // The number of affected rows is not checked, so deleting an id that has no row completes
    // without error.
    connector.executeNonQuery(query);

    // Returning null lets modify hand back null for deleted entities.
    return null;
  }

  /**
   * Dodanie obiektu do bazy danych.
   *
   * @param item Dodawany obiekt.
   * @return Zwraca dodany obiekt.
   * @throws Exception Gdy wystąpi błąd podczas dodawania obiektu do bazy danych.
   */
  private SessionLog insertEntity(SessionLog item)
      throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    query.setQueryTemplate(SessionLogRepository.InsertQuery);

    // The same full parameter list as for an update is used, including every nullable column.
    List<DbParameter> parameters = createParams(item);
    query.setParameterList(parameters);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();

    connector.executeNonQuery(query);
    // The state is reset only after the insert succeeds. If executeNonQuery throws, the entity
    // stays New and a retry attempts the insert again.
    item.setState(EntityState.Unchanged);

    return item;
  }

  /**
   * Aktualizacja obiektu w bazie danych.
   *
   * @param item Aktualizacjowany obiekt.
   * @return Zwraca zaaktualizowany obiekt.
   * @throws Exception Gdy wystąpi błąd podczas zmiany obiektu w bazie danych.
   */
  private SessionLog updateEntity(final SessionLog item)
      throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    query.setQueryTemplate(SessionLogRepository.UpdateQuery);

    // Every column except SessionLogId is overwritten from the entity, so fields left null on the
    // entity become NULL in the row.
    List<DbParameter> parameters = createParams(item);
    query.setParameterList(parameters);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();

    connector.executeNonQuery(query);
    // As with the insert, the state becomes Unchanged only after the statement completes without
    // an exception.
    item.setState(EntityState.Unchanged);

    return item;
  }

  //endregion
}
