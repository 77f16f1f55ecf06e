/*
 * Base repository for rows in dbo_CommunicationTaskExecution, each linking a communication task to
 * an entity and entity element, plus bulk removal of those rows and of attribute values.
 * Subclasses use the inherited connector and createParameter; createParameters builds the shared
 * parameter list for both lookups and inserts. insertExecution first checks for an existing row
 * matching task, entity and element and only then inserts inside a transaction with an id taken
 * from the table pool. deleteEntity removes every row for one entity element in its own
 * transaction, rolling back and rethrowing on any failure; the bulk deletes and lookups run
 * without an explicit transaction.
 */
package mobile.touch.repository.communication;

import android.annotation.SuppressLint;

import zallatia.common.CSVUtil;
import zallatia.common.Logger;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.repository.AttributeSupportBaseRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public abstract class ActivityExecutionBaseRepository
    extends AttributeSupportBaseRepository
{
    private static final String TableName = "dbo_CommunicationTaskExecution";
    /**
     * Matches on task, entity and element together, so the same element can hold one row per task.
     */
    private static final String RecordExistsQuery =
            "select CommunicationTaskExecutionId " +
                    "from dbo_CommunicationTaskExecution " +
                    "where CommunicationTaskId = @CommunicationTaskId and EntityId = @EntityId and EntityElementId = @EntityElementId";

    /**
     * Ignores the task id, matching a row for the entity element under any task.
     */
    private static final String ExistsLogForFactQuery =
            "select CommunicationTaskExecutionId " +
                    "from dbo_CommunicationTaskExecution " +
                    "where  EntityId = @EntityId and EntityElementId = @EntityElementId";

    /**
     * The IN placeholder is not a bound parameter; the collection methods replace it in the text
     * with a comma-joined id list before running the query.
     */
    private static final String DeleteCommunicationTaskExecutionCollectionQuery =
            "delete from " + TableName + " where EntityId = @EntityId and EntityElementId in (@EntityElementIdCollection)";

    private static final String InsertQuery =
            "insert into dbo_CommunicationTaskExecution (" +
                    " CommunicationTaskExecutionId," +
                    " CommunicationTaskId," +
                    " EntityId," +
                    " EntityElementId " +
                    ") values (" +
                    " @CommunicationTaskExecutionId," +
                    " @CommunicationTaskId," +
                    " @EntityId," +
                    " @EntityElementId " +
                    ")";

    private static final String DeleteAttributeValueCollectionQuery =
            "delete from dbo_AttributeValue where EntityId = @EntityId and EntityElementId in (@EntityElementIdCollection)";

    /**
     * Deletes rows for the element regardless of task id.
     */
    private static final String DeleteQuery =
            "delete from " + TableName + " " +
                    "where EntityId = @EntityId and EntityElementId = @EntityElementId";

    public ActivityExecutionBaseRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Usuwa CommunicationTaskExecution dla zadanych elementów.
     * @param idsCollection Kolekcja Ids elementów.
     */
    public abstract void deleteCollection(List<Integer> idsCollection) throws Exception;

    /**
     * Tworzy kolekcję parametrów.
     * @param activityExecution Obiekt CommunicationTaskExecution.
     * @param taskExecutionId Id ActivityExecution.
     */
    public List<DbParameter> createParameters(IActivityExecution activityExecution, int taskExecutionId)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // A taskExecutionId of 0 leaves out @CommunicationTaskExecutionId, giving the three
        // parameters used by RecordExistsQuery; a non-zero id gives the four that InsertQuery
        // needs.
        if(taskExecutionId != 0)
        {
            DbParameterSingleValue communicationTaskExecutionId = createParameter(
                    "@CommunicationTaskExecutionId",
                    DbType.Integer,
                    (Integer)taskExecutionId);

            parameterList.add(communicationTaskExecutionId);
        }

        // The task id is passed without a cast, unlike entity and element ids.
        DbParameterSingleValue communicationTaskId = createParameter(
                "@CommunicationTaskId",
                DbType.Integer,
                activityExecution.getCommunicationTaskId());

        parameterList.add(communicationTaskId);

        //EntityId
        DbParameterSingleValue entityId = createParameter(
                "@EntityId",
                DbType.Integer,
                (Integer)activityExecution.getEntityId());

        parameterList.add(entityId);

        //EntityElementId
        DbParameterSingleValue entityElementId = createParameter(
                "@EntityElementId",
                DbType.Integer,
                (Integer)activityExecution.getEntityElementId());

        parameterList.add(entityElementId);

        return parameterList;
    }

    /**
     * Usuwa wartości atybutów dla zadanego fact'a i zadanych elementów.
     * @param factId Id fact'a.
     * @param idsCollection Kolekcja elementów.
     */
    public void deleteAttributeValueCollection(int factId, List<Integer> idsCollection)
            throws LibraryException
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        //EntityId
        DbParameterSingleValue factIdParam = createParameter(
                "@EntityId",
                DbType.Integer,
                (Integer)factId);

        parameterList.add(factIdParam);

        //EntityElementIdCollection
        String elementCollectionText = CSVUtil.arrayListToString(idsCollection);

        // Only EntityId is bound as a parameter; the element ids are written into the SQL text by
        // replacing @EntityElementIdCollection with the CSVUtil output, so the text must be built
        // before setQueryTemplate.
        String queryTemplate = DeleteAttributeValueCollectionQuery.replace(
                "@EntityElementIdCollection", elementCollectionText);

        dbQuery.setQueryTemplate(queryTemplate);
        dbQuery.setParameterList(parameterList);

        _connector.executeNonQuery(dbQuery);
    }

    /**
     * Usuwa CommunicationTaskExecution dla zadanych EntityId i elementów.
     * @param entityId Id typu.
     * @param idsCollection Kolekcja Ids elementów.
     */
    public void deleteCommunicationTaskExecutionCollection(int entityId, List<Integer> idsCollection)
        throws LibraryException
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        //EntityId
        DbParameterSingleValue entityIdParam = createParameter(
                "@EntityId", DbType.Integer, (Integer)entityId);

        parameterList.add(entityIdParam);

        //EntityElementIdCollection
        String elementCollectionText = CSVUtil.arrayListToString(idsCollection);

        // Same text replacement as for attribute values: the element ids become part of the SQL,
        // while EntityId stays a bound parameter.
        String queryTemplate = DeleteCommunicationTaskExecutionCollectionQuery.replace(
                "@EntityElementIdCollection", elementCollectionText);

        dbQuery.setQueryTemplate(queryTemplate);
        dbQuery.setParameterList(parameterList);

        _connector.executeNonQuery(dbQuery);
    }

    /**
     * Szuka CommunicationTaskExecutionId dla zadanego obiektu.
     * @param execution Obiekt ActivityExecution.
     */
    public Integer getCommunicationTaskExecutionId(IActivityExecution execution) throws Exception
    {
        Integer result = null;

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        // Passing 0 keeps the execution id out of the parameters, since the row is being looked
        // up, not written.
        List<DbParameter> parameterList = createParameters(execution, 0);

        dbQuery.setQueryTemplate(RecordExistsQuery);
        dbQuery.setParameterList(parameterList);

        // executeScalar returns null when no row matches; otherwise the first column, the
        // execution id, is cast to Integer.
        Object communicationTaskExecutionId = _connector.executeScalar(dbQuery);

        if(communicationTaskExecutionId != null)
        {
            result = (Integer)communicationTaskExecutionId;
        }

        return result;
    }

    /**
     * Zapisuje obiekt CommunicationTaskExecution do bazy danych.
     * @param execution Zapisywany obiekt.
     */
    public void insertExecution(IActivityExecution execution) throws Exception
    {
        // The existence check and the insert are separate steps; only the insert runs inside a
        // transaction.
        if(executionNotExists(execution))
        {
            insertEntity(execution);
        }
    }

    /**
     * Usuwa zadany obiekt.
     * @param item Obiekt ActivityExecution.
     */
    @SuppressLint("DefaultLocale")
    protected void deleteEntity(IActivityExecution item) throws Exception
    {
        try
        {
            // The delete runs in its own transaction, so it is committed before the debug message
            // is logged.
            _connector.beginTransaction();

            DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            //EntityId
            DbParameterSingleValue entityIdParam = createParameter(
                    "@EntityId", DbType.Integer, (Integer)item.getEntityId());

            parameterList.add(entityIdParam);

            //EntityElementId
            DbParameterSingleValue entityElementIdParam = createParameter(
                    "@EntityElementId", DbType.Integer, (Integer)item.getEntityElementId());

            parameterList.add(entityElementIdParam);

            dbQuery.setQueryTemplate(DeleteQuery);
            dbQuery.setParameterList(parameterList);

            _connector.executeNonQuery(dbQuery);

            _connector.commitTransaction();

            Logger.logMessage(
                    Logger.LogType.Debug,
                    String.format(
                            "CommunicationTaskExecution usunięty: id encji=%d, id elementu=%d",
                            item.getEntityId(),
                            item.getEntityElementId()));
        }
        catch(Exception exc)
        {
            // Any failure rolls back the open transaction and rethrows the same exception to the
            // caller.
            _connector.rollbackTransaction();
            throw exc;
        }
    }

    /**
     * Reports whether any execution row exists for the item's entity and element, under any task;
     * the answer is whatever reader.nextResult() returns for the query.
     */
    protected boolean logForFactExists(IActivityExecution item)
            throws LibraryException
    {
        boolean result;

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

        dbQuery.addSingleParameter("@EntityId",
                DbType.Integer, item.getEntityId());
        dbQuery.addSingleParameter("@EntityElementId",
                DbType.Integer, item.getEntityElementId());

        dbQuery.setQueryTemplate(ExistsLogForFactQuery);

        IDataReader reader =
                _connector.executeReader(dbQuery);

        result = reader.nextResult();

        reader.close();

        return result;
    }

    /**
     * Sprawdza czy dla zadanego obiektu istnieje już CommunicationTaskExecution w bazie danych.
     * @param execution Sprawdzany obiekt ActivityExecution.
     */
    private boolean executionNotExists(IActivityExecution execution) throws LibraryException
    {
        boolean result;

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = createParameters(execution, 0);

        dbQuery.setQueryTemplate(RecordExistsQuery);
        dbQuery.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(dbQuery);

        // The result is the negation of reader.nextResult(), so true is used by insertExecution to
        // mean no matching row was found.
        result = !reader.nextResult();

        reader.close();

        return result;
    }

    /**
     * Wykonuje zapis obiektu do bazy danych.
     * @param item Obiekt ActivityExecution.
     */
    @SuppressLint("DefaultLocale")
    private void insertEntity(IActivityExecution item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // The next unique id for the table comes from the table pool repository after the
            // transaction has begun.
            TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
            int id = pool.getTableUniqueId();

            //Rekord nie istnieje, zapisujemy
            DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

            dbQuery.setQueryTemplate(InsertQuery);

            // The non-zero pool id makes createParameters include @CommunicationTaskExecutionId,
            // matching all four InsertQuery placeholders.
            List<DbParameter> parameterList = createParameters(item, id);

            dbQuery.setParameterList(parameterList);

            _connector.executeNonQuery(dbQuery);

            _connector.commitTransaction();

            Logger.logMessage(
                    Logger.LogType.Debug,
                    String.format("CommunicationTaskExecution zapisany: id=%d", id));
        }
        catch (Exception exc)
        {
            _connector.rollbackTransaction();
            throw exc;
        }
    }
}
