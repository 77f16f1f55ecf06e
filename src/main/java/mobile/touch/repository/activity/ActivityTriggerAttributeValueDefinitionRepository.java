/*
 * Reads trigger attribute value definitions from the local database into
 * ActivityTriggerAttributeValueDefinition entities. find loads one row through the identity-bound
 * SelectQuery. loadActivityTriggerAttributeValueDefinitionList loads every definition of one
 * trigger definition, joined to its attribute values, and folds the rows that share a definition
 * id into one entity. Both paths resolve column positions once with createIndexTable and build
 * entities with createEntity, so both queries must return the same five column names.
 */
package mobile.touch.repository.activity;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.activity.ActivityTriggerAttributeValueDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ActivityTriggerAttributeValueDefinitionRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * The left outer join keeps definitions that have no attribute value row, which come back with
     * a null ValueFromAtrribute. It yields one row per matching value, so a definition with three
     * values appears three times. ifnull takes AttributeEntryId when it is not null and otherwise
     * falls back to Value. Values are matched on the fixed EntityId literal and on the definition
     * id.
     */
    private static final String SelectListQuery = "SELECT " +
            "atavd.ActivityTriggerAttributeValueDefinitionId, " +
            "atavd.ActivityTriggerDefinitionId, " +
            "atavd.AttributeId, " +
            "atavd.ValueTransformedFormula," +
            "ifnull(av.AttributeEntryId, av.Value) as ValueFromAtrribute " +
            "FROM\n " +
            "dbo_ActivityTriggerAttributeValueDefinition atavd " +
            "left outer join " +
            "dbo_AttributeValue av on " +
            "av.EntityId=766 " +
            "and " +
            "av.EntityElementId=atavd.ActivityTriggerAttributeValueDefinitionId " +
            "WHERE\n " +
            "ActivityTriggerDefinitionId=@ActivityTriggerDefinitionId";

    /**
     * Returns a null ValueFromAtrribute column only so its column names equal those of
     * SelectListQuery and it can share createIndexTable and createEntity; it has no WHERE clause
     * of its own.
     */
    private static final String SelectQuery = "SELECT " +
            "ActivityTriggerAttributeValueDefinitionId, " +
            "ActivityTriggerDefinitionId, " +
            "AttributeId, " +
            "ValueTransformedFormula," +
            "null as ValueFromAtrribute " +
            "FROM\n " +
            "dbo_ActivityTriggerAttributeValueDefinition";

    //region Constructor

    public ActivityTriggerAttributeValueDefinitionRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    //endregion

    //region Factory most use methods

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        ActivityTriggerAttributeValueDefinition entity = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(); // query
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // Bind parameters
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
        // The text returned by bindParameters, not SelectQuery itself, is what runs, together with
        // the parameters it appended to parameterList.
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        // Column positions are looked up once per reader and reused for every row.
        int[] idx = createIndexTable(reader);
        // fill entity data
        if (reader.nextResult() == true)
        {
            // Only the first row is read; if no row comes back the result stays null.
            entity = createEntity(reader, idx);
            reader.close();
        }
        return entity;
    }

    public Collection<ActivityTriggerAttributeValueDefinition> loadActivityTriggerAttributeValueDefinitionList(Integer activityTriggerDefinitionId)
            throws LibraryException
    {
        // Keyed by definition id so the repeated rows from the join collapse into one entity each;
        // as a HashMap it gives the returned values no defined order.
        Map<Integer,ActivityTriggerAttributeValueDefinition> list = new HashMap<Integer, ActivityTriggerAttributeValueDefinition>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Create parameter and add
        DbParameterSingleValue identifier = createParameter("@ActivityTriggerDefinitionId", DbType.Integer, activityTriggerDefinitionId);
        parameterList.add(identifier);
        // Bind parameters
        query.setQueryTemplate(SelectListQuery);
        query.setParameterList(parameterList);
        IDataReader reader = _connector.executeReader(query);
        int[] idx = createIndexTable(reader);
        while (reader.nextResult() == true)
        {
            ActivityTriggerAttributeValueDefinition entity = createEntity(reader, idx);
            Integer activityTriggerAttributeValueDefinitionId = entity.getActivityTriggerAttributeValueDefinitionId();
            // The first row seen for a definition id becomes the entity kept in the map.
            if(!list.containsKey(activityTriggerAttributeValueDefinitionId))
            {
                list.put(activityTriggerAttributeValueDefinitionId, entity);
            }
            else
            {
                // Further rows of the same definition only contribute their attribute value
                ActivityTriggerAttributeValueDefinition activityTriggerAttributeValueDefinition = list.get(activityTriggerAttributeValueDefinitionId);
                // Example: rows (5, A) and (5, B) give one entity 5 whose value list holds A then
                // B; the entity built for the later row only supplies the value at index 0.
                activityTriggerAttributeValueDefinition.getValueFromAtrribute().add(entity.getValueFromAtrribute().get(0));
            }
        }
        reader.close();
        // HashMap.values() is a live view of the map, not a copy.
        return list.values();
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }

    //endregion


    //region Other methods

    private ActivityTriggerAttributeValueDefinition createEntity(IDataReader reader, int[] idx)
    {
        // The idx slots follow the order of names in createIndexTable, so idx[0] to idx[4] must
        // stay aligned with that list.
        Integer activityTriggerAttributeValueDefinitionId = reader.getInt32(idx[0]);
        Integer activityTriggerDefinitionId = reader.getInt32(idx[1]);
        Integer attributeId = reader.getInt32(idx[2]);
        String valueTransformedFormula = reader.getNString(idx[3]);
        String valueFromAtrribute = reader.getNString(idx[4]);

        // Create entity
        ActivityTriggerAttributeValueDefinition entity = new ActivityTriggerAttributeValueDefinition(activityTriggerAttributeValueDefinitionId,
                activityTriggerDefinitionId, attributeId, valueTransformedFormula, valueFromAtrribute);
        // Set after construction, so every entity returned here is in the Unchanged state whatever
        // the constructor assigned.
        entity.setState(EntityState.Unchanged); // set entity state unchanged

        return entity;
    }

    /**
     * The array order is the contract createEntity reads by, so adding a column means changing
     * both methods and both queries.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result =
                {
                        reader.getOrdinal("ActivityTriggerAttributeValueDefinitionId"),
                        reader.getOrdinal("ActivityTriggerDefinitionId"),
                        reader.getOrdinal("AttributeId"),
                        reader.getOrdinal("ValueTransformedFormula"),
                        reader.getOrdinal("ValueFromAtrribute")
                };

        return result;
    }

    //endregion
}
