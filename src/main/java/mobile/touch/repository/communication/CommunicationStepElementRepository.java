/*
 * Reads and writes rows of dbo_CommunicationStepElement through the inherited connector and maps
 * each row to a CommunicationStepElement. find binds an identity into the select and builds one
 * entity from the first row. modify chooses an insert, update or delete helper by entity state,
 * then hands each of the element's communication tasks to a CommunicationTaskRepository that it
 * creates on first use. Insert and update share createParams and run inside a transaction that is
 * rolled back and rethrown on failure. deleteStepElementForTask looks up the owning step id first,
 * has CommunicationStepRepository remove that step, then deletes the element row.
 */
package mobile.touch.repository.communication;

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

import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationTask;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Komunikacja z bazą sqlLite. Obsługa repozytorium dla kroku komunikacji.
 */
public class CommunicationStepElementRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    //region Constructor

    public CommunicationStepElementRepository(RepositoryIdentity identity)
            throws Exception
    {
        // The generic base receives the identity and supplies the _connector, bindParameters and
        // createParameter used throughout this class.
        super(identity);
    }

    //endregion

    //region Fields

    private static final String SelectQuery =
            "SELECT " +
            "CommunicationStepElementId, " +
            "CommunicationStepElementDefinitionId, " +
            "CommunicationStepId, " +
            "CommunicationContentTypeId, " +
            "Sequence, " +
            "EntityElementId, " +
            "AuditedCommunicationStepElementId " +
            "FROM dbo_CommunicationStepElement";

    /**
     * createParams adds its parameters in a different order than these columns, so each value
     * reaches its column through its @ name rather than by position.
     */
    private static final String InsertQuery =
            "INSERT INTO dbo_CommunicationStepElement(" +
            "CommunicationStepElementId, " +
            "CommunicationStepElementDefinitionId, " +
            "CommunicationStepId, " +
            "CommunicationContentTypeId, " +
            "Sequence, " +
            "EntityElementId, " +
            "AuditedCommunicationStepElementId" +
            ")" +
            "VALUES(" +
            "@CommunicationStepElementId, " +
            "@CommunicationStepElementDefinitionId, " +
            "@CommunicationStepId, " +
            "@CommunicationContentTypeId, " +
            "@Sequence, " +
            "@EntityElementId, " +
            "@AuditedCommunicationStepElementId)";

    /**
     * Every column except the key is overwritten, and the key appears only in the WHERE clause;
     * updateEntity uses the same seven-parameter list as insertEntity.
     */
    private static final String UpdateQuery =
            "UPDATE dbo_CommunicationStepElement SET " +
            "CommunicationStepElementDefinitionId = @CommunicationStepElementDefinitionId, " +
            "CommunicationStepId = @CommunicationStepId, " +
            "CommunicationContentTypeId = @CommunicationContentTypeId, " +
            "Sequence = @Sequence, " +
            "EntityElementId = @EntityElementId, " +
            "AuditedCommunicationStepElementId = @AuditedCommunicationStepElementId " +
            "WHERE CommunicationStepElementId = @CommunicationStepElementId";

    /**
     * Removes one row by key; deleteEntity and deleteStepElementForTask both use it.
     */
    private static final String DeleteQuery =
            "DELETE FROM dbo_CommunicationStepElement " +
            "WHERE CommunicationStepElementId = @CommunicationStepElementId";

    /**
     * findStepForElement reads the result by position 0, so CommunicationStepId must stay the
     * first and only selected column.
     */
    private static final String SelectStepForElement =
            "select " +
            "\tcomse.CommunicationStepId " +
            "from " +
            "\tdbo_CommunicationStepElement comse " +
            "where " +
            "\tcomse.CommunicationStepElementId = @CommunicationStepElementId";

    /**
     * Created on the first modify call with a null identity and reused by later calls on this
     * instance.
     */
    private CommunicationTaskRepository _communicationTaskRepository;

    //endregion

    //region RepositoryBase Members

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        // Stays null when no row matches, so a missing element comes back as null rather than an
        // exception.
        CommunicationStepElement result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The inherited bindParameters derives the final query text from the identity and fills
        // parameterList as a side effect.
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Only the first row read is mapped; any further matching rows are ignored.
        if (reader.nextResult() == true)
        {
            // Column positions are looked up by name, so the mapping does not depend on the column
            // order in SelectQuery.
            int communicationStepElementIdOrdinal = reader.getOrdinal("CommunicationStepElementId"),
                    communicationStepElementDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepElementDefinitionId"),
                    communicationStepIdOrdinal = reader.getOrdinal("CommunicationStepId"),
                    communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId"),
                    sequenceOrdinal = reader.getOrdinal("Sequence"),
                    entityElementIdOrdinal = reader.getOrdinal("EntityElementId"),
                    auditedCommunicationStepElementIdOrdinal = reader.getOrdinal("AuditedCommunicationStepElementId");

            int communicationStepElementId = reader.getInt32(communicationStepElementIdOrdinal),
                    communicationStepElementDefinitionId = reader.getInt32(communicationStepElementDefinitionIdOrdinal),
                    communicationStepId = reader.getInt32(communicationStepIdOrdinal),
                    communicationContentTypeId = reader.getInt32(communicationContentTypeIdOrdinal),
                    sequence = reader.getInt32(sequenceOrdinal);

            // These two columns are read as nullable Integer, so a NULL in the row becomes null on
            // the entity; the other five use getInt32.
            Integer entityElementId = reader.getNInt32(entityElementIdOrdinal),
                    auditedCommunicationStepElementId = reader.getNInt32(auditedCommunicationStepElementIdOrdinal);

            result = new CommunicationStepElement(communicationStepElementId, communicationStepElementDefinitionId,
                    communicationStepId, communicationContentTypeId, sequence, entityElementId, true, auditedCommunicationStepElementId);

            // Marking the loaded entity Unchanged means a later modify call without edits writes
            // nothing to this table for it.
            result.setState(EntityState.Unchanged);
        }

        reader.close();

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        // Any EntityElement that is not a CommunicationStepElement fails here with a
        // ClassCastException before any state is checked.
        CommunicationStepElement entity = (CommunicationStepElement)item;
        // The id is read once and passed unchanged to insert, update and delete; this repository
        // never generates ids for elements.
        int id = entity.getCommunicationStepElementId();

        switch (item.getState())
        {
            // Nothing is written for the element itself, but the task loop below still runs.
            case Unchanged:
                break;

            case New:
                item = insertEntity(entity, id);
                break;

            case Changed:
                item = updateEntity(entity, id);
                break;

            // deleteEntity returns null, so modify returns null for a deleted element.
            case Deleted:
                item = deleteEntity(entity, id);
                break;

            // Any other state raises a LibraryException with a translated message, and the task
            // loop is skipped.
            default:
                throw new LibraryException(Dictionary.getInstance().
                    translate("be3485d0-750e-4936-8309-0a8a7f3dd90b", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        // The tasks are handed to CommunicationTaskRepository.modify whatever the element's state,
        // and only after the element's own write has finished.
        List<CommunicationTask> tasks = entity.getCommunicationTaskList();

        if (_communicationTaskRepository == null)
        {
            _communicationTaskRepository = new CommunicationTaskRepository(null);
        }

        // Tasks are processed in list order; an exception from one task stops the loop and
        // propagates, leaving earlier tasks already written.
        for (int i = 0; i < tasks.size(); i++)
        {
            CommunicationTask task = tasks.get(i);

            _communicationTaskRepository.modify(task);
        }

        return item;
    }

    //endregion

    /**
     * Tworzenie listy parametrów
     */
    private List<DbParameter> createParams(CommunicationStepElement item, int id)
    {
        // Builds the seven named parameters shared by insertEntity and updateEntity; the key comes
        // from the id argument, not from the item.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationStepElementId = createParameter("@CommunicationStepElementId", DbType.Integer, id);
        parameterList.add(communicationStepElementId);

        DbParameterSingleValue communicationContentTypeId = createParameter("@CommunicationContentTypeId", DbType.Integer, item.getCommunicationContentTypeId());
        parameterList.add(communicationContentTypeId);

        DbParameterSingleValue communicationStepId = createParameter("@CommunicationStepId", DbType.Integer, item.getCommunicationStepId());
        parameterList.add(communicationStepId);

        DbParameterSingleValue communicationStepElementDefinitionId = createParameter("@CommunicationStepElementDefinitionId", DbType.Integer, item.getCommunicationStepElementDefinitionId());
        parameterList.add(communicationStepElementDefinitionId);

        DbParameterSingleValue sequence = createParameter("@Sequence", DbType.Integer, item.getSequence());
        parameterList.add(sequence);

        DbParameterSingleValue entityElementId = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);

        DbParameterSingleValue auditedCommunicationStepElementId = createParameter("@AuditedCommunicationStepElementId", DbType.Integer, item.getAuditedCommunicationStepElementId());
        parameterList.add(auditedCommunicationStepElementId);

        return parameterList;
    }

    //region Private Methods

    /**
     * Usuwanie rekordu z bazy SqlLite, kroku komunikacji dla zadania.
     * @param id identyfikator kroku komunikacji dla zadania w bazie SqlLite.
     */
    public void deleteStepElementForTask(Integer id)
            throws Exception
    {
        // Deletes one element by id after first removing the step that owns it, so the step lookup
        // must happen while the element row still exists.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // SelectStepForElement finds the step through this element's row, so it must run before
        // DeleteQuery; if no row matches, communicationStepId is null and is passed on as null.
        Integer communicationStepId = findStepForElement(id);

        DbParameterSingleValue communicationStepElementId = createParameter("@CommunicationStepElementId", DbType.Integer, id);

        parameterList.add(communicationStepElementId);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        // The owning step is removed through CommunicationStepRepository before the element row is
        // deleted.
        CommunicationStepRepository csr = new CommunicationStepRepository(null);

        csr.deleteStepForElement(communicationStepId);

        _connector.executeNonQuery(query);
    }

    private CommunicationStepElement deleteEntity(CommunicationStepElement item, int id)
            throws Exception
    {
        // Deletes the element row and then the tasks attached to it.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationStepElementId = createParameter("@CommunicationStepElementId", DbType.Integer, id);
        parameterList.add(communicationStepElementId);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        List<CommunicationTask> communicationTasks = item.getCommunicationTaskList();

        // Each attached task is marked Deleted and calls its own persist, so the tasks are removed
        // through their own persistence path after the element row is gone.
        for (CommunicationTask communicationTask : communicationTasks)
        {
            communicationTask.setState(EntityState.Deleted);
            communicationTask.persist();
        }

        // modify passes this null back to its caller for a deleted element.
        return null;
    }

    private Integer findStepForElement(Integer communicationStepElementId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // Stays null when the element has no row.
        Integer result = null;

        DbParameterSingleValue communicationStepElementIdParameter = createParameter("@CommunicationStepElementId", DbType.Integer, communicationStepElementId);
        parameterList.add(communicationStepElementIdParameter);

        query.setParameterList(parameterList);
        query.setQueryTemplate(SelectStepForElement);

        IDataReader reader = _connector.executeReader(query);

        if(reader.nextResult())
        {
            // Column 0 is CommunicationStepId, the only column in SelectStepForElement.
            result = reader.getInt32(0);
        }

        reader.close();

        return result;
    }

    private CommunicationStepElement insertEntity(CommunicationStepElement item, int id)
            throws Exception
    {
        try
        {
            // The insert runs in a transaction so that the insert and the commit either both take
            // effect or are rolled back together.
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            _connector.commitTransaction();

            // These are reached only after the commit, so a failed insert or commit leaves the
            // item's flags as they were.
            item.setPersisted(true);
            item.setState(EntityState.Unchanged);

            return item;
        }
        catch (Exception ex)
        {
            // Any failure in the insert or the commit rolls the transaction back and rethrows the
            // same exception, so the caller sees the original error.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    private CommunicationStepElement updateEntity(CommunicationStepElement item, int id)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            _connector.commitTransaction();

            // As in insertEntity, the flags are reset only after the commit succeeds.
            item.setPersisted(true);
            item.setState(EntityState.Unchanged);

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    //endregion
}
