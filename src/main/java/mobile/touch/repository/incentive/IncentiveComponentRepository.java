/*
 * Loads, inserts, updates and deletes incentive component rows in dbo_IncentiveComponent for the
 * shared entity repository framework. Reads go through find, which returns one row by identity, or
 * findList, which returns all rows of one incentive keyed by component definition id. Both resolve
 * column ordinals once with createIndexTable and turn each row into an IncentiveComponent with
 * createEntity. Writes enter through modify, which dispatches on the entity state to insertEntity,
 * updateEntity or deleteEntity. Insert and update share createParams and run inside a connector
 * transaction, and every entity returned from a read or a successful insert or update is marked
 * Unchanged.
 */
package mobile.touch.repository.incentive;

import android.support.annotation.NonNull;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.incentive.Incentive;
import mobile.touch.domain.entity.incentive.IncentiveComponent;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Works on EntityElement at the base-class level, so modify casts to IncentiveComponent; an
 * element of another type in the New, Changed or Deleted state fails with a ClassCastException.
 */
public class IncentiveComponentRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    public IncentiveComponentRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery query;
        IDataReader dataReader;
        IncentiveComponent entity;
        int[] indexTable;
        query = new DbExecuteSingleQuery();
        String queryTemplate;
        List<DbParameter> parameterList;

        entity = null;
        parameterList = new ArrayList<DbParameter>();
        // bindParameters from the base repository produces the final query text and fills
        // parameterList from the identity; find appends no where clause of its own, so which row
        // comes back depends on that call's output.
        queryTemplate = bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameterList);

        dataReader = _connector.executeReader(query);

        // Only the first row is read, and null is returned if there is none; ordinals are looked
        // up only after a row is known to exist.
        if (dataReader.nextResult())
        {
            indexTable = this.createIndexTable(dataReader);
            // No Incentive is available here, so the component is built with a null definition,
            // unlike findList.
            entity = createEntity(dataReader, indexTable, null);
            entity.setState(EntityState.Unchanged);
        }
        dataReader.close();
        return entity;
    }

    /**
     * Returns an empty map, never null, when the incentive has no components. Rows are keyed by
     * IncentiveComponentDefinitionId, so two rows with the same definition id leave only the later
     * one in the map. Each component is built with incentiveDefinition as its parent.
     */
    @NonNull
    public Map<Integer, IncentiveComponent> findList(Incentive incentiveDefinition, Integer incentiveId)
            throws Exception
    {
        Map<Integer, IncentiveComponent> incentiveComponents;
        DbExecuteSingleQuery query;
        IDataReader dataReader;
        IncentiveComponent incentiveComponent;
        int[] indexTable;
        StringBuilder queryBuilder;

        incentiveComponents = new HashMap<Integer, IncentiveComponent>();

        queryBuilder = new StringBuilder(SelectQuery);
        // SelectQuery ends with a newline after the join, so the where clause can be appended
        // directly; the ic alias comes from that query.
        queryBuilder.append(" where ic.IncentiveId = @IncentiveId");

        query = new DbExecuteSingleQuery(queryBuilder.toString());
        query.addSingleParameter("@IncentiveId", DbType.Integer, incentiveId);

        dataReader = _connector.executeReader(query);
        // Ordinals depend only on the result's columns, so they are resolved once before the loop
        // and reused for every row.
        indexTable = this.createIndexTable(dataReader);

        while(dataReader.nextResult())
        {
            incentiveComponent = createEntity(dataReader, indexTable, incentiveDefinition);
            incentiveComponent.setState(EntityState.Unchanged);

            incentiveComponents.put(incentiveComponent.getIncentiveComponentDefinitionId(), incentiveComponent);
        }
        dataReader.close();
        return incentiveComponents;
    }

    /**
     * Unchanged items pass through untouched, New and Changed items come back marked Unchanged,
     * and Deleted items return null because deleteEntity returns null. Any other state throws a
     * LibraryException with a translated message.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        switch (item.getState())
        {
            case Unchanged:
                break;
            case New:
                item = insertEntity((IncentiveComponent)item);
                break;
            case Changed:
                item = updateEntity((IncentiveComponent)item);
                break;
            case Deleted:
                item = deleteEntity((IncentiveComponent)item);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("65ACE41C-6216-4399-9583-1CDB8035F1A6", "Nieobsługiwany stan encji.", ContextType.Error));
        }
        return item;
    }

    /**
     * indexTable must follow createIndexTable's order: slot 0 is IncentiveComponentDefinitionId, 1
     * is IncentiveComponentId, and so on up to 9, IsActive. The two id columns, IncentiveId and
     * IsActive use getInt32; the other six columns use the getN variants.
     */
    private IncentiveComponent createEntity(IDataReader dataReader, int[] indexTable, Incentive incentiveDefinition)
    {
        Integer incentiveComponentDefinitionId;
        Integer incentiveComponentId;
        Integer incentiveId;
        BigDecimal value;
        BigDecimal adjustedValue;
        BigDecimal dailyAccomplishedValue;
        Integer entityId;
        Integer entityElementId;
        BigDecimal estimatedValue;
        Integer isActive;

        incentiveComponentDefinitionId = dataReader.getInt32(indexTable[0]);
        incentiveComponentId = dataReader.getInt32(indexTable[1]);
        incentiveId = dataReader.getInt32(indexTable[2]);
        value = dataReader.getNReal(indexTable[3]);
        adjustedValue = dataReader.getNReal(indexTable[4]);
        dailyAccomplishedValue = dataReader.getNReal(indexTable[5]);
        entityId = dataReader.getNInt32(indexTable[6]);
        entityElementId = dataReader.getNInt32(indexTable[7]);
        estimatedValue = dataReader.getNReal(indexTable[8]);
        isActive = dataReader.getInt32(indexTable[9]);

        IncentiveComponent incentiveComponent = new IncentiveComponent(incentiveDefinition, incentiveComponentId, incentiveComponentDefinitionId,
                incentiveId, value, adjustedValue, dailyAccomplishedValue, entityId, entityElementId, estimatedValue, isActive);
        return incentiveComponent;
    }

    /**
     * The order here fixes the slot numbers that createEntity reads, so a new column has to be
     * appended here and read at the same index there.
     */
    private int[] createIndexTable(IDataReader dataReader)
    {
        int[] indexTable = {
            dataReader.getOrdinal("IncentiveComponentDefinitionId"),
            dataReader.getOrdinal("IncentiveComponentId"),
            dataReader.getOrdinal("IncentiveId"),
            dataReader.getOrdinal("Value"),
            dataReader.getOrdinal("AdjustedValue"),
            dataReader.getOrdinal("DailyAccomplishedValue"),
            dataReader.getOrdinal("EntityId"),
            dataReader.getOrdinal("EntityElementId"),
            dataReader.getOrdinal("EstimatedValue"),
            dataReader.getOrdinal("IsActive"),
        };
        return indexTable;
    }

    /**
     * Builds the nine parameters shared by InsertQuery and UpdateQuery. The id comes in as a
     * separate argument so insertEntity can bind a freshly allocated id before storing it on the
     * entity. IsActive has no parameter, so neither insert nor update writes it.
     */
    private List<DbParameter> createParams(IncentiveComponent entity, Integer id)
    {
        List<DbParameter> parameterList;
        DbParameterSingleValue parameter;

        parameterList = new ArrayList<DbParameter>();

        parameter = this.createParameter("@IncentiveComponentDefinitionId", DbType.Integer, entity.getIncentiveComponentDefinitionId());
        parameterList.add(parameter);

        parameter = this.createParameter("@IncentiveComponentId", DbType.Integer, id);
        parameterList.add(parameter);

        parameter = this.createParameter("@IncentiveId", DbType.Integer, entity.getIncentiveId());
        parameterList.add(parameter);

        // Decimal amounts bind as Real2, while ids bind as Integer.
        parameter = this.createParameter("@Value", DbType.Real2, entity.getValue());
        parameterList.add(parameter);

        parameter = this.createParameter("@AdjustedValue", DbType.Real2, entity.getAdjustedValue());
        parameterList.add(parameter);

        parameter = this.createParameter("@DailyAccomplishedValue", DbType.Real2, entity.getDailyAccomplishedValue());
        parameterList.add(parameter);

        parameter = this.createParameter("@EntityId", DbType.Integer, entity.getEntityId());
        parameterList.add(parameter);

        parameter = this.createParameter("@EntityElementId", DbType.Integer, entity.getEntityElementId());
        parameterList.add(parameter);

        parameter = this.createParameter("@EstimatedValue", DbType.Real2, entity.getEstimatedValue());
        parameterList.add(parameter);

        return parameterList;
    }

    /**
     * Runs a single delete matched on IncentiveComponentId without opening a transaction, and
     * returns null so that modify hands null back for deleted items.
     */
    private IncentiveComponent deleteEntity(IncentiveComponent entity)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue parameter;

        parameter = this.createParameter("@IncentiveComponentId", DbType.Integer, entity.getIncentiveComponentId());
        parameterList.add(parameter);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);
        _connector.executeNonQuery(query);
        return null;
    }

    private IncentiveComponent insertEntity(IncentiveComponent entity)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // An id of 0 means no id has been assigned yet, so a new one is drawn from the table
            // pool for this table. Example: id 0 and a pool value of 57 insert the row as 57 and
            // then store 57 on the entity; a nonzero id such as 12 is inserted unchanged.
            Integer id = entity.getIncentiveComponentId();

            if (id == 0)
            {
                TablePool item = new TablePoolRepository(null).getNextUniqueId(TableName);
                id = item.getTableUniqueId();
            }
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(entity, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
            // The id and Unchanged state are set only after the insert runs; if any step throws,
            // the rollback runs and the entity keeps its earlier id and state.
            entity.setIncentiveComponentId(id);
            entity.setState(EntityState.Unchanged);
            _connector.commitTransaction();
            return entity;
        }
        catch (Exception ex)
        {
            // Rolls back, then rethrows the same exception so the caller sees the original
            // failure.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    private IncentiveComponent updateEntity(IncentiveComponent entity)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // UpdateQuery finds the row by this id and its set list leaves IncentiveComponentId
            // out, so the key itself never changes on update.
            int incentiveComponentId = entity.getIncentiveComponentId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(entity, incentiveComponentId);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // Writes back the same id that was read, then marks the entity Unchanged before the
            // commit.
            entity.setIncentiveComponentId(incentiveComponentId);
            entity.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return entity;
        }
        catch (Exception ex)
        {
            // Rolls back and rethrows, leaving the entity still in the Changed state.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Inserts the nine columns bound by createParams, using the same parameter names.
     */
    private static final String InsertQuery =
            "insert into dbo_IncentiveComponent ( \nIncentiveComponentDefinitionId, \nIncentiveComponentId, \nIncentiveId, \nValue, \nAdjustedValue, \nDailyAccomplishedValue, \nEntityId, \nEntityElementId, \nEstimatedValue \n) values ( \n@IncentiveComponentDefinitionId, \n@IncentiveComponentId, \n@IncentiveId, \n@Value, \n@AdjustedValue, \n@DailyAccomplishedValue, \n@EntityId, \n@EntityElementId, \n@EstimatedValue)";
    /**
     * The inner join drops components whose definition row is missing. Only
     * IncentiveComponentDefinitionId is qualified, so the other column names must stay unambiguous
     * across both joined tables.
     */
    private static final String SelectQuery =
            "select \nicd.IncentiveComponentDefinitionId, \nIncentiveComponentId, \nIncentiveId, \nValue, \nAdjustedValue, \nDailyAccomplishedValue, \nEntityId, \nEntityElementId, \nEstimatedValue, \nIsActive \nfrom \ndbo_IncentiveComponent ic \ninner join dbo_IncentiveComponentDefinition icd on icd.IncentiveComponentDefinitionId = ic.IncentiveComponentDefinitionId \n";
    private static final String UpdateQuery =
            "update \ndbo_IncentiveComponent \nset \nIncentiveComponentDefinitionId = @IncentiveComponentDefinitionId, \nIncentiveId = @IncentiveId, \nValue = @Value, \nAdjustedValue = @AdjustedValue, \nDailyAccomplishedValue = @DailyAccomplishedValue, \nEntityId = @EntityId, \nEntityElementId = @EntityElementId, \nEstimatedValue = @EstimatedValue \nwhere \nIncentiveComponentId = @IncentiveComponentId";
    private static final String DeleteQuery =
            "delete from dbo_IncentiveComponent \nwhere \nIncentiveComponentId = @IncentiveComponentId \n";
    /**
     * Key passed to the table pool when insertEntity allocates a new id.
     */
    private static final String TableName = "dbo_IncentiveComponent";
}
