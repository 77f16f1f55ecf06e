/*
 * Maps UserActivityTimeLog entities to rows of the dbo_UserActivityTimeLog table and back, using
 * fixed SQL templates with named @ parameters run through the inherited _connector. Reads go
 * through find, which builds an index table of column ordinals and hands the row to createEntity.
 * getLastLogId returns the newest log id for an entity and element pair. Writes go through modify,
 * which dispatches on the entity state to insert, update or delete; insert and update share
 * createParams, run inside a transaction and leave the item Unchanged on success.
 */
package mobile.touch.repository.message;

import zallatia.common.Date;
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

import mobile.touch.domain.entity.message.UserActivityTimeLog;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Works with the generic EntityElement type but casts every written item to UserActivityTimeLog,
 * so callers must pass that type to modify.
 */
public class UserActivityTimeLogRepository extends GenericBaseDbEntityRepository<EntityElement> {
    //region Const

    private static final String TableName = "dbo_UserActivityTimeLog";

    /**
     * Has no where clause of its own; find relies on bindParameters to narrow it by the identity.
     * Columns are read back by name through createIndexTable, so their order here does not matter.
     */
    private static final String SelectQuery = "select " +
            "UserActivityTimeLogId, " +
            "EntityId, " +
            "EntityElementId, " +
            "PartyRoleId, " +
            "StartDate, " +
            "EndDate, " +
            "ActivityTime, " +
            "CommunicationId," +
            "CommunicationStepId," +
            "ParentUserActivityTimeLogId, " +
            "ConcernsPartyRoleId " +

            "from " + TableName;

    private static final String DeleteQuery = "delete from " + TableName +
            " where UserActivityTimeLogId = @UserActivityTimeLogId";

    /**
     * Overwrites every column except the key, so an update writes all fields of the item, null
     * ones included, not just the changed ones.
     */
    private static final String UpdateQuery = "update " + TableName + " set " +
            "EntityId = @EntityId, " +
            "EntityElementId = @EntityElementId, " +
            "PartyRoleId = @PartyRoleId, " +
            "StartDate = @StartDate, " +
            "EndDate = @EndDate, " +
            "ActivityTime = @ActivityTime, " +
            "CommunicationId = @CommunicationId," +
            "CommunicationStepId = @CommunicationStepId, " +
            "ParentUserActivityTimeLogId = @ParentUserActivityTimeLogId, " +
            "ConcernsPartyRoleId = @ConcernsPartyRoleId " +

            " where UserActivityTimeLogId = @UserActivityTimeLogId";

    /**
     * The key is supplied as a parameter rather than generated by the database, which is why
     * insertEntity must settle the id before running this.
     */
    private static final String InsertQuery = "insert into " + TableName + " ( " +
            "UserActivityTimeLogId, " +
            "EntityId, " +
            "EntityElementId, " +
            "PartyRoleId, " +
            "StartDate, " +
            "EndDate, " +
            "ActivityTime, " +
            "CommunicationId," +
            "CommunicationStepId, " +
            "ParentUserActivityTimeLogId," +
            "ConcernsPartyRoleId " +

            ") values ( " +
            "@UserActivityTimeLogId, " +
            "@EntityId, " +
            "@EntityElementId, " +
            "@PartyRoleId, " +
            "@StartDate, " +
            "@EndDate, " +
            "@ActivityTime, " +
            "@CommunicationId," +
            "@CommunicationStepId, " +
            "@ParentUserActivityTimeLogId," +
            "@ConcernsPartyRoleId " +

            ")";

    /**
     * Sorting by StartDate descending and keeping one row yields the most recently started log for
     * the given entity and element pair.
     */
    private static final String SelectLastLogIdQuery = "select UserActivityTimeLogId from " + TableName + " "
            + "where EntityId = @EntityId "
            + "and EntityElementId = @EntityElementId "
            + "order by StartDate desc limit 1";

    //endregion

    //region Constructor

    public UserActivityTimeLogRepository(RepositoryIdentity dataRequestIdentity) throws Exception {
        super(dataRequestIdentity);
    }

    //endregion

    //region GenericBaseDbEntityRepository

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The inherited bindParameters returns the query text to run for this identity and may add
        // parameters to the list, which is then attached to the query.
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
        executeSingleQuery.setQueryTemplate(queryString);
        executeSingleQuery.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(executeSingleQuery);

        UserActivityTimeLog entity = null;

        try {
            // Only the first result is mapped; if the reader reports none, entity stays null and
            // find returns null. The reader is closed in finally even when mapping throws.
            if (reader.nextResult()) {
                int[] indexTable = createIndexTable(reader);
                entity = createEntity(reader, indexTable);
                // Freshly loaded entities are marked Unchanged so a later modify call on them does
                // nothing until they are edited.
                entity.setState(EntityState.Unchanged);
            }
        } finally {
            reader.close();
        }

        return entity;
    }

    //region GetLastLogId

    public Integer getLastLogId(Integer enitityId, Integer entityElementId) throws LibraryException {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, enitityId);
        parameterList.add(entityIdParam);
        DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParam);

        executeSingleQuery.setQueryTemplate(SelectLastLogIdQuery);
        executeSingleQuery.setParameterList(parameterList);

        // The scalar is cast straight to Integer, so the id column must come back as an integer
        // value.
        Integer lastLogId = (Integer)_connector.executeScalar(executeSingleQuery);

        return lastLogId;
    }

    //endregion

    @Override
    public EntityElement modify(EntityElement item) throws Exception {
        // Each state maps to one write path: Unchanged returns the item as is, Deleted returns
        // null from deleteEntity, and any other state throws a translated LibraryException.
        switch (item.getState()) {
            case Unchanged:
                break;
            case New:
                // The cast throws ClassCastException for any EntityElement that is not a
                // UserActivityTimeLog.
                item = insertEntity((UserActivityTimeLog) item);
                break;
            case Changed:
                item = updateEntity((UserActivityTimeLog) item);
                break;
            case Deleted:
                item = deleteEntity((UserActivityTimeLog) item);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("B26C79D6-C22E-46EE-9735-370749111B2E",
                        "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
    }

    //endregion

    //region Private

    //region CreateEntity

    private UserActivityTimeLog createEntity(IDataReader reader, int[] indexTable) throws Exception {
        // Index positions follow the array built by createIndexTable, so both methods must list
        // the columns in the same order or fields will be filled from the wrong columns.
        Integer userActivityTimeLogId = reader.getInt32(indexTable[0]);
        Integer entityId = reader.getInt32(indexTable[1]);
        Integer entityElementId = reader.getInt32(indexTable[2]);
        Integer partyRoleId = reader.getInt32(indexTable[3]);
        Date startDate = reader.getDateTime(indexTable[4]);
        Date endDate = reader.getNDateTime(indexTable[5]);
        Integer activityTime = reader.getNInt32(indexTable[6]);
        Integer communicationId = reader.getNInt32(indexTable[7]);
        Integer communicationStepId = reader.getNInt32(indexTable[8]);
        Integer parentUserActivityTimeLogId = reader.getNInt32(indexTable[9]);
        Integer concernsPartyRoleId = reader.getNInt32(indexTable[10]);

        UserActivityTimeLog result = new UserActivityTimeLog();
        result.setUserActivityTimeLogId(userActivityTimeLogId);
        // The EntityId column is mapped to the target entity id property, and createParams maps it
        // back the same way.
        result.setTargetEntityId(entityId);
        result.setEntityElementId(entityElementId);
        result.setPartyRoleId(partyRoleId);
        result.setStartDate(startDate);
        result.setEndDate(endDate);
        result.setActivityTime(activityTime);
        result.setCommunicationId(communicationId);
        result.setCommunicationStepId(communicationStepId);
        result.setParentUserActivityTimeLogId(parentUserActivityTimeLogId);
        result.setConcernsPartyRoleId(concernsPartyRoleId);

        return result;
    }

    /**
     * Ordinals are resolved by column name once per read, so createEntity can index by position
     * without depending on the column order in SelectQuery.
     */
    private int[] createIndexTable(IDataReader reader) {
        final int[] result = {
                reader.getOrdinal("UserActivityTimeLogId"),
                reader.getOrdinal("EntityId"),
                reader.getOrdinal("EntityElementId"),
                reader.getOrdinal("PartyRoleId"),
                reader.getOrdinal("StartDate"),
                reader.getOrdinal("EndDate"),
                reader.getOrdinal("ActivityTime"),
                reader.getOrdinal("CommunicationId"),
                reader.getOrdinal("CommunicationStepId"),
                reader.getOrdinal("ParentUserActivityTimeLogId"),
                reader.getOrdinal("ConcernsPartyRoleId")};

        return result;
    }

    /**
     * Builds the full parameter set shared by InsertQuery and UpdateQuery; every placeholder in
     * both templates appears here. The id is passed separately so insertEntity can supply a newly
     * allocated one instead of the item's own value.
     */
    private List<DbParameter> createParams(UserActivityTimeLog item, Integer id) {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifierParam = createParameter("@UserActivityTimeLogId", DbType.Integer, id);
        parameterList.add(identifierParam);
        DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, item.getTargetEntityId());
        parameterList.add(entityIdParam);
        DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementIdParam);
        DbParameterSingleValue partyRoleIdParam = createParameter("@PartyRoleId", DbType.Integer, item.getPartyRoleId());
        parameterList.add(partyRoleIdParam);
        DbParameterSingleValue startDateParam = createParameter("@StartDate", DbType.DateTime, item.getStartDate());
        parameterList.add(startDateParam);
        DbParameterSingleValue endDateParam = createParameter("@EndDate", DbType.DateTime, item.getEndDate());
        parameterList.add(endDateParam);
        DbParameterSingleValue activityTimeParam = createParameter("@ActivityTime", DbType.Integer, item.getActivityTime());
        parameterList.add(activityTimeParam);
        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
        parameterList.add(communicationIdParam);
        DbParameterSingleValue communicationStepIdParam = createParameter("@CommunicationStepId", DbType.Integer, item.getCommunicationStepId());
        parameterList.add(communicationStepIdParam);
        DbParameterSingleValue parentUserActivityTimeLogIdParam = createParameter("@ParentUserActivityTimeLogId", DbType.Integer, item.getParentUserActivityTimeLogId());
        parameterList.add(parentUserActivityTimeLogIdParam);
        DbParameterSingleValue concernsPartyRoleIdParam = createParameter("@ConcernsPartyRoleId", DbType.Integer, item.getConcernsPartyRoleId());
        parameterList.add(concernsPartyRoleIdParam);

        return parameterList;

    }

    //endregion

    //region Delete

    private UserActivityTimeLog deleteEntity(UserActivityTimeLog item) throws LibraryException {
        // Runs as a single statement without the begin and commit calls that insert and update
        // use, and deletes by the item's id only.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@UserActivityTimeLogId", DbType.Integer, item.getUserActivityTimeLogId());
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        // Returning null makes modify hand null back to its caller for a deleted item.
        return null;
    }

    //endregion

    //region Insert

    private UserActivityTimeLog insertEntity(UserActivityTimeLog item) throws Exception {
        try {
            // Id allocation, the insert and the state change all happen inside one transaction;
            // any failure rolls back and the exception is rethrown unchanged.
            _connector.beginTransaction();

            Integer id = item.getUserActivityTimeLogId();

            // Both null and 0 mean the item has no id yet. For example, an item with id 0 gets the
            // pool's next unique id for this table, while an item with id 42 is inserted as 42.
            if (id == null || id.equals(0)) {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool pool = tablePoolRepository.getNextUniqueId(TableName);
                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // The id and state are written back only after the insert succeeds, so a failing
            // insert leaves the item's original id and New state, while a failing commit leaves
            // them already updated.
            item.setUserActivityTimeLogId(id);
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        } catch (Exception ex) {
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    //endregion

    //region Update

    private UserActivityTimeLog updateEntity(UserActivityTimeLog item) throws Exception {
        try {
            _connector.beginTransaction();

            // Unboxing to int throws NullPointerException for an item with no id, which the catch
            // turns into a rollback and rethrow.
            int id = item.getUserActivityTimeLogId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);
            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // Writes back the same id it just read; only the change to Unchanged has an effect on
            // the item.
            item.setUserActivityTimeLogId(id);
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        } catch (Exception ex) {
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    //endregion

    //endregion
}
