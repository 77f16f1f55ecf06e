/*
 * Loads activity trigger definitions from the dbo_ActivityTriggerDefinition table. find delegates
 * to fillActivityTriggerDefinitionEntity, which runs the identity-bound SelectQuery and keeps the
 * first row. loadActivityTriggerDefinitionList returns every definition attached to one source
 * entity and element, in reader order. Both paths resolve the 24 column positions once with
 * createIndexTable and turn each row into an entity with createEntity, which converts the stored
 * owner mode, concerns mode, handling-method and source-level ids into their enum types. The two
 * queries therefore must keep the same column list.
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
import java.util.List;

import mobile.touch.domain.entity.activity.ActivitySourceLevel;
import mobile.touch.domain.entity.activity.ActivityTriggerDefinition;
import mobile.touch.domain.entity.task.ActivityTriggerConcernsMode;
import mobile.touch.domain.entity.task.ActivityTriggerOwnerMode;
import mobile.touch.domain.entity.task.ConditionMetPreviousTaskHandlingMethod;
import mobile.touch.domain.entity.task.ConditionUnmetPreviousTaskHandlingMethod;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Typed on EntityElement to fit the generic base, so find hands back the concrete
 * ActivityTriggerDefinition under that type.
 */
public class ActivityTriggerDefinitionRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Filters on both source columns; a definition is returned only when SourceEntityId and
     * SourceEntityElementId both match the two parameters bound in
     * loadActivityTriggerDefinitionList.
     */
    private static final String SelectListQuery = "SELECT " +
            "ActivityTriggerDefinitionId, " +
            "SourceEntityId, " +
            "SourceEntityElementId, " +
            "TargetEntityId, " +
            "TargetEntityElementId, " +
            "ActivityTriggerOwnerModeId, " +
            "ActivityStatusId , " +
            "ActivityTitle, " +
            "TriggerTransformedFormula , " +
            "TriggerRuleSetId , " +
            "ContentTransformedFormula, " +
            "ActionCalendarVisibilityModeId, " +
            "DateActivityStartTransformedFormula, " +
            "DateActivityEndTransformedFormula, " +
            "DatePlannedStartTransformedFormula, " +
            "DatePlannedEndTransformedFormula, " +
            "ConditionMetPreviousTaskHandlingMethodId, " +
            "ConditionUnmetPreviousTaskHandlingMethodId, " +
            "ActivityTriggerConcernsModeId, " +
            "ActivitySourceLevelId, " +
            "ActivitySourceLevelElementId, " +
            "Content, " +
            "ActivityTitleTransformedFormula, " +
            "DefaultSystemReminderTimeId " +
            "FROM " +
            " dbo_ActivityTriggerDefinition " +
            "WHERE " +
            "SourceEntityId=@SourceEntityId and SourceEntityElementId=@SourceEntityElementId";

    /**
     * Same 24 columns as SelectListQuery but without a WHERE clause; the row filter comes from
     * bindParameters in fillActivityTriggerDefinitionEntity. Changing one column list without the
     * other breaks createIndexTable for one of the two paths.
     */
    private static final String SelectQuery = "SELECT " +
            "ActivityTriggerDefinitionId, " +
            "SourceEntityId, " +
            "SourceEntityElementId, " +
            "TargetEntityId, " +
            "TargetEntityElementId, " +
            "ActivityTriggerOwnerModeId, " +
            "ActivityStatusId , " +
            "ActivityTitle, " +
            "TriggerTransformedFormula , " +
            "TriggerRuleSetId , " +
            "ContentTransformedFormula, " +
            "ActionCalendarVisibilityModeId, " +
            "DateActivityStartTransformedFormula, " +
            "DateActivityEndTransformedFormula, " +
            "DatePlannedStartTransformedFormula, " +
            "DatePlannedEndTransformedFormula, " +
            "ConditionMetPreviousTaskHandlingMethodId, " +
            "ConditionUnmetPreviousTaskHandlingMethodId, " +
            "ActivityTriggerConcernsModeId, " +
            "ActivitySourceLevelId, " +
            "ActivitySourceLevelElementId, " +
            "Content, " +
            "ActivityTitleTransformedFormula, " +
            "DefaultSystemReminderTimeId " +
            "FROM " +
            " dbo_ActivityTriggerDefinition";

    //region Constructor

    public ActivityTriggerDefinitionRepository(RepositoryIdentity identity)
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
        // The lookup lives in a private method that declares only LibraryException, while find
        // itself is declared with the wider Exception.
        return this.fillActivityTriggerDefinitionEntity(entityIdentity);
    }

    /**
     * Example: sourceEntityId 12 and sourceEntityElementId 40 return every definition stored with
     * exactly that pair, one entity per row; with no match the result is an empty list, never
     * null.
     */
    public List<ActivityTriggerDefinition> loadActivityTriggerDefinitionList(Integer sourceEntityId, Integer sourceEntityElementId)
            throws LibraryException
    {
        List<ActivityTriggerDefinition> list = new ArrayList<ActivityTriggerDefinition>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Create parameter and add
        DbParameterSingleValue identifier = createParameter("@SourceEntityId", DbType.Integer, sourceEntityId);
        parameterList.add(identifier);

        // partyTypeId carries sourceEntityElementId into @SourceEntityElementId.
        DbParameterSingleValue partyTypeId = createParameter("@SourceEntityElementId", DbType.Integer, sourceEntityElementId);
        parameterList.add(partyTypeId);

        // Bind parameters
        query.setQueryTemplate(SelectListQuery);
        query.setParameterList(parameterList);
        // The reader stays open while all rows are read and is closed after the loop.
        IDataReader reader = _connector.executeReader(query);
        // Ordinals are resolved before the first row and reused for every row.
        int[] idx = createIndexTable(reader);
        // Create entity
        while (reader.nextResult() == true)
        {
            ActivityTriggerDefinition entity = createEntity(reader, idx);
            list.add(entity);
        }
        reader.close();
        return list;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }

    //endregion


    //region Other methods

    private ActivityTriggerDefinition createEntity(IDataReader reader, int[] idx)
    {
        // Each idx slot refers to the name at the same position in createIndexTable, for example
        // idx[5] is ActivityTriggerOwnerModeId and idx[23] is DefaultSystemReminderTimeId.
        Integer activityTriggerDefinitionId = reader.getInt32(idx[0]);
        Integer sourceEntityId = reader.getInt32(idx[1]);
        Integer sourceEntityElementId = reader.getInt32(idx[2]);
        Integer targetEntityId = reader.getInt32(idx[3]);
        Integer targetEntityElementId = reader.getInt32(idx[4]);
        Integer activityTriggerOwnerModeId = reader.getInt32(idx[5]);
        // The stored id is turned into an enum value through getType before the entity is built,
        // so the constructor receives ActivityTriggerOwnerMode rather than the raw id.
        ActivityTriggerOwnerMode activityTriggerOwnerMode = ActivityTriggerOwnerMode.getType(activityTriggerOwnerModeId);
        Integer activityStatusId = reader.getInt32(idx[6]);
        String activityTitle = reader.getString(idx[7]);
        String triggerTransformedFormula = reader.getNString(idx[8]);
        // TriggerRuleSetId, ActionCalendarVisibilityModeId, ActivitySourceLevelElementId and
        // DefaultSystemReminderTimeId are read with getNInt32, while the other integer columns use
        // getInt32; keep each column's reader method when reordering.
        Integer triggerRuleSetId = reader.getNInt32(idx[9]);
        String contentTransformedFormula = reader.getString(idx[10]);
        Integer actionCalendarVisibilityModeId = reader.getNInt32(idx[11]);
        String dateActivityStartTransformedFormula = reader.getNString(idx[12]);
        String dateActivityEndTransformedFormula = reader.getNString(idx[13]);
        String datePlannedStartTransformedFormula = reader.getNString(idx[14]);
        String datePlannedEndTransformedFormula = reader.getNString(idx[15]);
        // Both previous-task handling ids are converted the same way, the met one from idx[16] and
        // the unmet one from idx[17].
        Integer conditionMetPreviousTaskHandlingMethodId = reader.getInt32(idx[16]);
        ConditionMetPreviousTaskHandlingMethod conditionMetPreviousTaskHandlingMethod = ConditionMetPreviousTaskHandlingMethod.getType(conditionMetPreviousTaskHandlingMethodId);
        Integer conditionUnmetPreviousTaskHandlingMethodId = reader.getInt32(idx[17]);
        ConditionUnmetPreviousTaskHandlingMethod conditionUnmetPreviousTaskHandlingMethod = ConditionUnmetPreviousTaskHandlingMethod.getType(conditionUnmetPreviousTaskHandlingMethodId);
        Integer activityTriggerConcernsModeId = reader.getInt32(idx[18]);
        ActivityTriggerConcernsMode activityTriggerConcernsMode = ActivityTriggerConcernsMode.getType(activityTriggerConcernsModeId);
        // ActivitySourceLevelId becomes an ActivitySourceLevel, while
        // ActivitySourceLevelElementId, read next, stays a plain Integer.
        Integer activitySourceLevelId = reader.getInt32(idx[19]);
        ActivitySourceLevel activitySourceLevel = ActivitySourceLevel.getType(activitySourceLevelId);
        Integer activitySourceLevelElementId = reader.getNInt32(idx[20]);
        String content = reader.getNString(idx[21]);
        String activityTitleTransformedFormula = reader.getNString(idx[22]);
        Integer defaultSystemReminderTimeId = reader.getNInt32(idx[23]);
        // Create entity
        ActivityTriggerDefinition entity = new ActivityTriggerDefinition(activityTriggerDefinitionId, sourceEntityId, sourceEntityElementId,
                targetEntityId, targetEntityElementId, activityTriggerOwnerMode, activityStatusId, activityTitle, triggerTransformedFormula,
                triggerRuleSetId, contentTransformedFormula, actionCalendarVisibilityModeId, dateActivityStartTransformedFormula, dateActivityEndTransformedFormula,
                datePlannedStartTransformedFormula, datePlannedEndTransformedFormula, conditionMetPreviousTaskHandlingMethod,
                conditionUnmetPreviousTaskHandlingMethod, activityTriggerConcernsMode, activitySourceLevel, activitySourceLevelElementId,
                content, activityTitleTransformedFormula, defaultSystemReminderTimeId);
        // Set after construction, so each entity leaves the repository in the Unchanged state
        // whatever the constructor assigned.
        entity.setState(EntityState.Unchanged); // set entity state unchanged

        return entity;
    }

    /**
     * The position of each name here is its idx index in createEntity; all 24 names must also
     * appear in both SELECT lists, where the column names are matched without the surrounding
     * spaces.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result =
                {
                        reader.getOrdinal("ActivityTriggerDefinitionId"),
                        reader.getOrdinal("SourceEntityId"),
                        reader.getOrdinal("SourceEntityElementId"),
                        reader.getOrdinal("TargetEntityId"),
                        reader.getOrdinal("TargetEntityElementId"),
                        reader.getOrdinal("ActivityTriggerOwnerModeId"),
                        reader.getOrdinal("ActivityStatusId"),
                        reader.getOrdinal("ActivityTitle"),
                        reader.getOrdinal("TriggerTransformedFormula"),
                        reader.getOrdinal("TriggerRuleSetId"),
                        reader.getOrdinal("ContentTransformedFormula"),
                        reader.getOrdinal("ActionCalendarVisibilityModeId"),
                        reader.getOrdinal("DateActivityStartTransformedFormula"),
                        reader.getOrdinal("DateActivityEndTransformedFormula"),
                        reader.getOrdinal("DatePlannedStartTransformedFormula"),
                        reader.getOrdinal("DatePlannedEndTransformedFormula"),
                        reader.getOrdinal("ConditionMetPreviousTaskHandlingMethodId"),
                        reader.getOrdinal("ConditionUnmetPreviousTaskHandlingMethodId"),
                        reader.getOrdinal("ActivityTriggerConcernsModeId"),
                        reader.getOrdinal("ActivitySourceLevelId"),
                        reader.getOrdinal("ActivitySourceLevelElementId"),
                        reader.getOrdinal("Content"),
                        reader.getOrdinal("ActivityTitleTransformedFormula"),
                        reader.getOrdinal("DefaultSystemReminderTimeId")
                };

        return result;
    }

    /**
     * Returns null when the query yields no row; otherwise only the first row becomes an entity.
     */
    private ActivityTriggerDefinition fillActivityTriggerDefinitionEntity(EntityIdentity entityIdentity)
            throws LibraryException
    {
        ActivityTriggerDefinition entity = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(); // query
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // Bind parameters
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
        // The text returned by bindParameters, built from SelectQuery and entityIdentity, is what
        // runs, together with the parameters it appended to parameterList.
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        int[] idx = createIndexTable(reader);
        // fill entity data
        if (reader.nextResult() == true)
        {
            // Any further rows are left unread.
            entity = createEntity(reader, idx);
            reader.close();
        }
        return entity;
    }

    //endregion
}
