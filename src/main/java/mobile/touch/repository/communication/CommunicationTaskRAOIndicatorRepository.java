/*
 * Maps rows of dbo_CommunicationTaskRAOIndicator, each linking a communication task id to an RAO
 * indicator id under its own key, to CommunicationTaskRAOIndicator entities. find returns the
 * first matching row and findAll gathers every row for one task id; both resolve column positions
 * with createIndexTable and build entities with createEntity. modify chooses an action by entity
 * state. Insert draws a new key from TablePoolRepository when the item has none, and insert and
 * update each run inside a transaction that is rolled back on failure, while delete runs a single
 * statement.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import mobile.touch.domain.entity.communication.CommunicationTaskRAOIndicator;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class CommunicationTaskRAOIndicatorRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    //region Fields

    private static final String
            TableName = "dbo_CommunicationTaskRAOIndicator";

    /**
     * There is no WHERE clause here; find and findAll rely on bindParameters to add the filter
     * from the identity.
     */
    private static final String SelectQuery = "" +
            "select \n" +
            "CommunicationTaskId, \n" +
            "CommunicationTaskRAOIndicatorId, \n" +
            "RAOIndicatorId \n" +
            "from \n" +
            TableName +
            "\n";

    /**
     * The key column is inserted explicitly, so insertEntity must have a key, either from the item
     * or from the table pool, before it runs.
     */
    private static final String InsertQuery = "" +
            "insert into " + TableName + " ( \n" +
            "CommunicationTaskId, \n" +
            "CommunicationTaskRAOIndicatorId, \n" +
            "RAOIndicatorId \n" +
            ") values ( \n" +
            "@CommunicationTaskId, \n" +
            "@CommunicationTaskRAOIndicatorId, \n" +
            "@RAOIndicatorId)";

    /**
     * Removes exactly one row by its key; rows of the same task are not affected.
     */
    private static final String DeleteQuery = "" +
            "delete from " + TableName + " \n" +
            "where \n" +
            "CommunicationTaskRAOIndicatorId = @CommunicationTaskRAOIndicatorId \n";

    /**
     * The key appears only in the WHERE clause; both insert and update take their parameters from
     * createParams.
     */
    private static final String UpdateQuery = "" +
            "update \n" +
            TableName +
            " \n" +
            "set \n" +
            "CommunicationTaskId = @CommunicationTaskId, \n" +
            "RAOIndicatorId = @RAOIndicatorId \n" +
            "where \n" +
            "CommunicationTaskRAOIndicatorId = @CommunicationTaskRAOIndicatorId";

    //endregion

    //region Constructor

    public CommunicationTaskRAOIndicatorRepository(RepositoryIdentity identity)
        throws Exception
    {
        super(identity);
    }

    //endregion

    //region GenericBaseDbEntityRepository Members

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The inherited bindParameters derives the final query text from the identity and fills
        // parameterList as a side effect.
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        CommunicationTaskRAOIndicator entity = null;

        // Only the first row read is mapped; when nothing matches, find returns null.
        if (reader.nextResult() == true)
        {
            int[] indexTable = createIndexTable(reader);

            entity = createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    public Collection<CommunicationTaskRAOIndicator> findAll(Integer communicationTaskId)
            throws Exception
    {
        // A HashSet keeps no order, and whether two rows with the same content collapse into one
        // depends on the equals and hashCode of CommunicationTaskRAOIndicator.
        Collection<CommunicationTaskRAOIndicator> result = new HashSet<CommunicationTaskRAOIndicator>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The identity names the CommunicationTaskId column, so every link row of that task
        // matches, not just one key.
        EntityIdentity entityIdentity = new EntityIdentity("CommunicationTaskId", communicationTaskId);

        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Each remaining row becomes an Unchanged entity; an empty result gives an empty set, not
        // null.
        while (reader.nextResult() == true)
        {
            int[] indexTable = createIndexTable(reader);

            CommunicationTaskRAOIndicator entity = createEntity(reader, indexTable);

            entity.setState(EntityState.Unchanged);

            result.add(entity);
        }

        reader.close();

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        switch (item.getState())
        {
            // Unchanged writes nothing and returns the same item.
            case Unchanged:
                break;
            case New:
                item = insertEntity((CommunicationTaskRAOIndicator)item);
                break;
            case Changed:
                item = updateEntity((CommunicationTaskRAOIndicator)item);
                break;
            // deleteEntity returns null, so modify returns null for a deleted link.
            case Deleted:
                item = deleteEntity((CommunicationTaskRAOIndicator)item);
                break;
            // Any other state raises a LibraryException with a translated message.
            default:
                throw new LibraryException(Dictionary.getInstance()
                    .translate("386C541F-6BA2-4F78-8244-8A1788C209A3", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
    }

    //endregion

    //region Private Methods

    /**
     * Create Entity from current record read by IDataReader.
     * @param reader data reader.
     * @param indexTable index table.
     */
    private CommunicationTaskRAOIndicator createEntity(IDataReader reader, int[] indexTable)
        throws Exception
    {
        // Indexes 0, 1 and 2 follow the order of the array built in createIndexTable: task id,
        // link key, indicator id.
        Integer communicationTaskId = reader.getInt32(indexTable[0]);
        Integer communicationTaskRAOIndicatorId = reader.getInt32(indexTable[1]);
        Integer rAOIndicatorId = reader.getInt32(indexTable[2]);

        // The constructor takes the link key first, then the task id, then the indicator id, which
        // differs from the column order read above.
        CommunicationTaskRAOIndicator result = new CommunicationTaskRAOIndicator(
                communicationTaskRAOIndicatorId,
                communicationTaskId,
                rAOIndicatorId
        );

        return result;
    }

    private int[] createIndexTable(IDataReader reader)
    {
        // The positions in this array are the contract with createEntity, so reordering them here
        // means changing the indexes there too.
        int[] result =
        {
            reader.getOrdinal("CommunicationTaskId"),
            reader.getOrdinal("CommunicationTaskRAOIndicatorId"),
            reader.getOrdinal("RAOIndicatorId"),
        };

        return result;
    }

    private List<DbParameter> createParams(CommunicationTaskRAOIndicator item, Integer id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationTaskIdParam = createParameter("@CommunicationTaskId", DbType.Integer, item.getCommunicationTaskId());
        parameterList.add(communicationTaskIdParam);

        // The key comes from the id argument rather than from the item, so insertEntity can pass a
        // freshly drawn key before the item holds it.
        DbParameterSingleValue identifierParam = createParameter("@CommunicationTaskRAOIndicatorId", DbType.Integer, id);
        parameterList.add(identifierParam);

        DbParameterSingleValue rAOIndicatorIdParam = createParameter("@RAOIndicatorId", DbType.Integer, item.getRAOIndicatorId());
        parameterList.add(rAOIndicatorIdParam);

        return parameterList;
    }

    private CommunicationTaskRAOIndicator deleteEntity(CommunicationTaskRAOIndicator item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(DeleteQuery);
        // The key is read straight from the item, and this statement runs without a transaction.
        query.addSingleParameter("@CommunicationTaskRAOIndicatorId", DbType.Integer, item.getCommunicationTaskRAOIndicatorId());

        _connector.executeNonQuery(query);

        return null;
    }

    private CommunicationTaskRAOIndicator insertEntity(CommunicationTaskRAOIndicator item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // For example, an item whose id is null or 0 gets the next pooled value for this
            // table, while an item whose id is 42 is inserted under 42.
            Integer id = item.getCommunicationTaskRAOIndicatorId();

            if (id == null || id == 0)
            {
                // The pool is queried after beginTransaction, using the table name as its key.
                TablePool tablePool = new TablePoolRepository(null).getNextUniqueId(TableName);

                id = tablePool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            _connector.commitTransaction();

            // The id is written back only after the commit succeeds, so a failed insert or commit
            // leaves the item's id unchanged.
            item.setCommunicationTaskRAOIndicatorId(id);
            item.setPersisted(true);
            item.setState(EntityState.Unchanged);

            return item;
        }
        catch (Exception ex)
        {
            // Any failure in the id draw, the insert or the commit rolls back and rethrows the
            // same exception.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    private CommunicationTaskRAOIndicator updateEntity(CommunicationTaskRAOIndicator item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // Unboxing to int means a null key throws a NullPointerException here, which the catch
            // below turns into a rollback and rethrow.
            int id = item.getCommunicationTaskRAOIndicatorId();
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            _connector.commitTransaction();

            // This writes the same id back, so only the persisted flag and the state actually
            // change, and only after the commit.
            item.setCommunicationTaskRAOIndicatorId(id);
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
