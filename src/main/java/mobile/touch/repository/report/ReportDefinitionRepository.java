/*
 * Maps the dbo_ReportDefinition table to ReportDefinition entities. find reads one row for an
 * identity, and modify looks at the entity's state to insert, update or delete it. On the read
 * path, createIndexTable resolves the column positions once and createEntity copies each column
 * into a new entity. Inserts and updates both build their parameters with createParams, so the two
 * statements receive the same seven named parameters. Insert and update each run in their own
 * transaction on the inherited _connector and roll it back before rethrowing a failure, while
 * delete runs its single statement without a transaction.
 */
package mobile.touch.repository.report;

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

import mobile.touch.domain.entity.report.ReportDefinition;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class ReportDefinitionRepository 
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Selects all seven columns with no WHERE clause; find passes this text through bindParameters
     * together with the requested identity before running it.
     */
    private final static String SelectQuery = "select AvailabilityRuleSetId, Description, EntityElementId, EntityId, Name, Ordinal, ReportDefinitionId from dbo_ReportDefinition";

    private final static String InsertQuery = "insert into dbo_ReportDefinition (" +
            " AvailabilityRuleSetId, Description, EntityElementId, EntityId, Name, Ordinal, ReportDefinitionId ) " +
            "values ( @AvailabilityRuleSetId, @Description, @EntityElementId, @EntityId, @Name, @Ordinal, @ReportDefinitionId)";

    /**
     * Every column except ReportDefinitionId is overwritten, so an update writes all fields of the
     * entity, not only the changed ones; the key is used only in the WHERE clause.
     */
    private static final String UpdateQuery = "update dbo_ReportDefinition set AvailabilityRuleSetId = @AvailabilityRuleSetId, Description = @Description, EntityElementId = @EntityElementId, EntityId = @EntityId, Name = @Name, Ordinal = @Ordinal " +
            "where ReportDefinitionId = @ReportDefinitionId";

    private final static String DeleteQuery = "delete from dbo_ReportDefinition where ReportDefinitionId = @ReportDefinitionId";

    private final static String TableName = "dbo_ReportDefinition";

    public ReportDefinitionRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // bindParameters combines the select text with the identity, returning the query text to
        // run and adding the matching parameters to parameterList.
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        ReportDefinition entity = null;

        // Only the first row is read; when the query returns no row, the method returns null
        // instead of an entity.
        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);
            entity = createEntity(reader, indexTable);
            // A freshly loaded entity matches its row, so it is marked Unchanged and a modify call
            // on it writes nothing until its state changes.
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // The entity's state picks the statement: Unchanged writes nothing and returns the item as
        // is, and Deleted returns null because deleteEntity returns null, so callers get no entity
        // back after a delete.
        switch (item.getState())
        {
            case Unchanged:
                break;
            case New:
                item = this.insertEntity((ReportDefinition) item);
                break;
            case Changed:
                item = this.updateEntity((ReportDefinition) item);
                break;
            case Deleted:
                item = this.deleteEntity((ReportDefinition) item);
                break;
            default:
                // Any state not listed above is rejected with a translated error instead of being
                // ignored.
                throw new LibraryException(Dictionary.getInstance().translate("5AAC72F6-6838-4E5E-9795-E5D4DE36869B", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
    }

    private ReportDefinition createEntity(IDataReader reader, int[] indexTable)
    {
        // Each value is read at the position that createIndexTable stored for its column, so
        // indexes 0 to 6 here must follow that array's order; ReportDefinitionId is read with
        // getNInt32, the other integers with getInt32.
        Integer availabilityRuleSetIdIdx = reader.getInt32(indexTable[0]);
        String descriptionIdx = reader.getString(indexTable[1]);
        Integer entityElementIdIdx = reader.getInt32(indexTable[2]);
        Integer entityIdIdx = reader.getInt32(indexTable[3]);
        String nameIdx = reader.getString(indexTable[4]);
        Integer ordinalIdx = reader.getInt32(indexTable[5]);
        Integer reportDefinitionIdIdx = reader.getNInt32(indexTable[6]);
       
        ReportDefinition result = new ReportDefinition();
        
        result.setAvailabilityRuleSetId(availabilityRuleSetIdIdx);
        result.setDescription(descriptionIdx);
        result.setEntityElementId(entityElementIdIdx);
        result.setEntityId(entityIdIdx);
        result.setName(nameIdx);
        result.setOrdinal(ordinalIdx);
        result.setReportDefinitionId(reportDefinitionIdIdx);

        return result;
    }

    private int[] createIndexTable(IDataReader reader)
    {
        // Column positions are looked up by name once per query, so createEntity does not depend
        // on the column order in SelectQuery; the order of this array is what createEntity relies
        // on.
        int[] result = new int[]{
                  reader.getOrdinal("AvailabilityRuleSetId"),
                  reader.getOrdinal("Description"),
                  reader.getOrdinal("EntityElementId"),
                  reader.getOrdinal("EntityId"),
                  reader.getOrdinal("Name"),
                  reader.getOrdinal("Ordinal"),
                  reader.getOrdinal("ReportDefinitionId")
        };

        return result;
    }

    /**
     * The id is passed separately from the item so insertEntity can bind a newly pooled identifier
     * before it stores it on the entity. The parameter names match the placeholders of both
     * InsertQuery and UpdateQuery, which is why one list serves both statements.
     */
    private List<DbParameter> createParams(ReportDefinition item, Integer id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue availabilityRuleSetIdParam = createParameter("@AvailabilityRuleSetId", DbType.Integer, item.getAvailabilityRuleSetId());
        parameterList.add(availabilityRuleSetIdParam);
        DbParameterSingleValue descriptionParam = createParameter("@Description", DbType.Text, item.getDescription());
        parameterList.add(descriptionParam);
        DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementIdParam);
        DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityIdParam);
        DbParameterSingleValue nameParam = createParameter("@Name", DbType.Text, item.getName());
        parameterList.add(nameParam);
        DbParameterSingleValue ordinalParam = createParameter("@Ordinal", DbType.Integer, item.getOrdinal());
        parameterList.add(ordinalParam);
        DbParameterSingleValue identifierParam = createParameter("@ReportDefinitionId", DbType.Integer, id);
        parameterList.add(identifierParam);

        return parameterList;
    }

    private ReportDefinition deleteEntity(ReportDefinition item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // Only the key is bound, since DeleteQuery filters by ReportDefinitionId alone.
        DbParameterSingleValue identifier = createParameter("@ReportDefinitionId", DbType.Integer, item.getReportDefinitionId());
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);
        _connector.executeNonQuery(query);

        return null;
    }

    private ReportDefinition insertEntity(ReportDefinition item) throws Exception
    {
        try
        {
            // The insert is committed only after the id has been stored and the state reset; any
            // exception thrown after this point rolls the transaction back and is rethrown
            // unchanged.
            _connector.beginTransaction();

            Integer id = item.getReportDefinitionId();

            // An id of 0 means no key has been assigned yet, so the next unique id for this table
            // is taken from the table pool; a non-zero id is inserted as given. For example, an
            // item with id 0 that gets 57 from the pool is inserted with @ReportDefinitionId 57,
            // and 57 is then written back to the item.
            if (id == 0)
            {
                TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            // The key is written back only after the insert statement succeeds, so a failed
            // statement leaves the item's id as it was.
            item.setReportDefinitionId(id);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    private ReportDefinition updateEntity(ReportDefinition item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // The existing key is reused unchanged, both as a bound value and as the WHERE
            // condition of UpdateQuery.
            int id = item.getReportDefinitionId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);
            
            item.setReportDefinitionId(id);

            // Resetting the state to Unchanged makes a repeated modify call on the same item write
            // nothing.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            // If the update statement itself fails, the item keeps its Changed state, because the
            // reset to Unchanged comes after that statement.
            _connector.rollbackTransaction();
            throw ex;
        }
    }
}
