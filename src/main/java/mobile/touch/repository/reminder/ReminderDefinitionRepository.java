/*
 * Reads reminder setup and recent activity for the reminder feature from the local database.
 * loadRemidnerMechanismCollection turns the rows of one reminder definition into ReminderMechanism
 * objects grouped by entity, and at the same time records in the caller's map which activity types
 * each entity uses. That map has the shape loadCountInfo takes: for each entity key it knows,
 * loadCountInfo queries records created after the last replication date and groups their
 * identifiers by activity type, adding one entry per entity that holds all of them. Both methods
 * open a reader through the shared DataBaseManager connector and close it after reading every row.
 */
package mobile.touch.repository.reminder;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.reminder.ReminderConditionType;
import mobile.touch.domain.entity.reminder.ReminderCountInfo;
import mobile.touch.domain.entity.reminder.ReminderMechanism;
import mobile.touch.domain.entity.reminder.ReminderMethod;

public class ReminderDefinitionRepository
{
    /**
     * Column order matters: loadCountInfo reads the record identifier at position 0 and the
     * activity type at position 1, so both count queries must keep Identifier first and
     * ActivityType second.
     */
    private static final String SelectCarEventCountQuery = "select " +
        "\tCarEventId as Identifier, " +
        "\tCarEventTypeId as ActivityType " +
        "from dbo_CarEvent " +
        "where datetime(CreateDate) > @LastReplicationDate " +
        "order by CarEventTypeId";
    
    /**
     * Same two-column shape as the car event query; communications without a content definition
     * are left out.
     */
    private static final String SelectCommunicationCountQuery = "select " +
        "\tCommunicationId as Identifier, " +
        "\tCommunicationDefinitionId as ActivityType " +
        "from dbo_Communication " +
        "where datetime(DateInitiated) > @LastReplicationDate " +
        "and CommunicationContentDefinitionId is not null " +
        "order by CommunicationDefinitionId";
    
    /**
     * The left outer join yields one row per activity type of a mechanism, or a single row with a
     * null EntityElementId when it has none, so the same mechanism can appear on several rows; the
     * inner join keeps only mechanisms linked to the requested definition.
     */
    private static final String SelectReminderMechanismQuery = "select  " + 
        "\trmsm.ReminderMechanismId, " +
        "\trmsm.Name, " +
        "\trmsm.ReminderMethodId, " +
        "\trmsm.EntityId, " + 
        "\trmsm.ReminderConditionTypeId, " +
        "\trmsm.ConditionValue, " +
        "\trmat.EntityElementId from dbo_ReminderMechanism rmsm " +
        "\tleft outer join dbo_ReminderMechanismActivityType rmat on rmat.ReminderMechanismId = rmsm.ReminderMechanismId " +
        "\tinner join dbo_ReminderDefinitionElement rde on rde.ReminderMechanismId = rmsm.ReminderMechanismId " +
        "where " +
        "\trde.ReminderDefinitionId = @ReminderDefinitionId";
        
    /**
     * Loads information about activities count according to reminder mechanism entity/activity type collections.
     * @param usedActivityTypes Activity types used by reminder mechanisms, grouped by entity.
     * @param lastReplicationDate Last replication date.
     * @return Collection of {@link ReminderCountInfo reminder counts with assigned list of identifiers}; empty if usedActivityTypes parameter is null.
     */
    public Map<ReminderCountInfo,List<Integer>> loadCountInfo(Map<Entity,List<Integer>> usedActivityTypes, Date lastReplicationDate) throws Exception
    {
        // Keys are built anew for every row, so rows of one type land in a single list only when
        // ReminderCountInfo treats equal entity and activity type pairs as equal keys.
        Map<ReminderCountInfo,List<Integer>> result = new HashMap<ReminderCountInfo,List<Integer>>();

        // A null map gives an empty result rather than an exception.
        if (usedActivityTypes != null)
        {
            Iterator<Map.Entry<Entity,List<Integer>>> iterator = usedActivityTypes.entrySet().iterator();
            while(iterator.hasNext())
            {    
                Map.Entry<Entity,List<Integer>> element = iterator.next();

                Entity entity = element.getKey();

                // Collects every identifier of this entity across all activity types, for the
                // aggregate entry added after the loop.
                List<Integer> allIdentifiers = new ArrayList<Integer>();
                
                String queryText = null;                
                
                int entityId = entity.getId();
                
                // Only the entity key picks the query; the listed activity types do not filter
                // rows. Entities other than these two get no entry at all, not even the aggregate
                // one.
                if (entityId == EntityType.CarEventType.getValue())
                {
                    queryText = SelectCarEventCountQuery;
                }
                else if (entityId == EntityType.CommunicationDefinition.getValue())
                {
                    queryText = SelectCommunicationCountQuery;
                }
                    
                if (queryText != null)
                {                    
                    DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryText);
                    // The comparison is strict, so a record created exactly at the last
                    // replication date is not counted.
                    query.addSingleParameter("@LastReplicationDate", DbType.DateTime, lastReplicationDate);
                    
                    IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
                    IDataReader reader = connector.executeReader(query);
                    
                    Integer identifier;
                    Integer activityType;
                                        
                    while (reader.nextResult())
                    {
                        identifier = reader.getInt32(0);
                        activityType = reader.getInt32(1);
                        
                        // Example: rows (5, 2), (7, 2) and (9, 3) for a car event entity give
                        // (entity, 2) -> [5, 7] and (entity, 3) -> [9], and after the loop
                        // (entity, null) -> [5, 7, 9].
                        ReminderCountInfo info = new ReminderCountInfo(entity, activityType);                        
                                                    
                        List<Integer> identifiers = result.get(info);
                        if (identifiers == null)
                        {
                            identifiers = new ArrayList<Integer>();                                
                            result.put(info, identifiers);
                        }
                        
                        identifiers.add(identifier);

                        allIdentifiers.add(identifier);
                    }
                    
                    reader.close();
                    
                    // A null activity type marks the total for the entity; it is stored even when
                    // the query returned no rows, then with an empty list.
                    ReminderCountInfo allInfo = new ReminderCountInfo(entity, null);                        
                    result.put(allInfo, allIdentifiers);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Loads reminder mechanism collection assigned to reminder definition.
     * @param reminderDefinitionId Reminder definition identifier.
     * @param usedActivityTypes Collection of used activity types. It is filled with the activity types of the loaded mechanisms.
     * @return Collection of loaded reminder mechanisms.
     */
    public Map<Entity,List<ReminderMechanism>> loadRemidnerMechanismCollection(Integer reminderDefinitionId, Map<Entity,List<Integer>> usedActivityTypes) throws Exception
    {
        // tmpMap keys mechanisms by identifier so that the repeated rows produced by the join
        // build one object each.
        Map<Entity,List<ReminderMechanism>> result = new HashMap<Entity,List<ReminderMechanism>>();
        Map<Integer,ReminderMechanism> tmpMap = new HashMap<Integer,ReminderMechanism>();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectReminderMechanismQuery);
        
        query.addSingleParameter("@ReminderDefinitionId", DbType.Integer, reminderDefinitionId);
        
        
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        IDataReader reader = connector.executeReader(query);
        
        // Column positions are resolved once, before the loop, and reused for every row.
        int reminderMechanismIdOrdinal = reader.getOrdinal("ReminderMechanismId");
        int nameOrdinal = reader.getOrdinal("Name");
        int reminderMethodIdOrdinal = reader.getOrdinal("ReminderMethodId");
        int entityIdOrdinal = reader.getOrdinal("EntityId");
        int reminderConditionTypeIdOrdinal = reader.getOrdinal("ReminderConditionTypeId");
        int conditionValueOrdinal = reader.getOrdinal("ConditionValue");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
        
        while (reader.nextResult())
        {
            Integer reminderMechanismId = reader.getInt32(reminderMechanismIdOrdinal);
            String name = reader.getString(nameOrdinal);
            ReminderMethod reminderMethod = ReminderMethod.getType(reader.getInt32(reminderMethodIdOrdinal));
            Integer entityId = reader.getInt32(entityIdOrdinal);
            Entity entity = new Entity(entityId);
            ReminderConditionType reminderConditionType = ReminderConditionType.getType(reader.getInt32(reminderConditionTypeIdOrdinal));
            Integer conditionValue = reader.getInt32(conditionValueOrdinal);
            // Read as nullable because the left join gives null when a mechanism has no activity
            // type.
            Integer entityElementId = reader.getNInt32(entityElementIdOrdinal);
            
            // Only the first row of a mechanism creates it and places it in its entity's list;
            // later rows for the same identifier only add activity types, and their other columns
            // are ignored.
            ReminderMechanism mechanism = tmpMap.get(reminderMechanismId);
            if (mechanism == null)
            {
                mechanism = new ReminderMechanism(reminderMechanismId, name, reminderMethod, entityId, reminderConditionType, conditionValue);
                tmpMap.put(reminderMechanismId, mechanism);
                                
                List<ReminderMechanism> mechanismList = result.get(entity);
                if (mechanismList == null)
                {
                    mechanismList = new ArrayList<ReminderMechanism>();
                    result.put(entity, mechanismList);
                }
                mechanismList.add(mechanism);
            }
            
            // usedActivityTypes must not be null and is changed in place. Each entity of a loaded
            // mechanism gets an entry, empty if none of its mechanisms has an activity type; types
            // are appended without checking, so two mechanisms of one entity sharing a type list
            // it twice.
            List<Integer> types = usedActivityTypes.get(entity);
            if (types == null)
            {
                types = new ArrayList<Integer>();
                usedActivityTypes.put(entity, types);
            }
            
            if (entityElementId != null)
            {
                mechanism.addActivityType(entityElementId);
                types.add(entityElementId);
            }
        }
        
        reader.close();
        
        tmpMap.clear();
        
        return result;
    }
}
