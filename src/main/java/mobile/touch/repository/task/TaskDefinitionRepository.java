/*
 * Reads task definitions from dbo_TaskDefinition and never writes them. find takes the
 * TaskDefinitionId key from an entity identity, runs one parameterised select joined to the icon
 * set table and maps the first row to a TaskDefinition. getStatusWorkflowDefinitionId fetches a
 * single column for a known id. modify accepts only Unchanged entities and rejects every other
 * state.
 */
package mobile.touch.repository.task;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.task.TaskDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class TaskDefinitionRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Fetches one column as a scalar for getStatusWorkflowDefinitionId.
	 */
	private static final String SelectStatusWorkflowDefinitionId = 
		"select " +
		"\tStatusWorkflowDefinitionId " +
		"from " +
		"\tdbo_TaskDefinition " +
		"where " +
		"\tTaskDefinitionId = @TaskDefinitionId";
	
	/**
	 * The left outer join keeps the definition when no icon row matches; CalendarBigIconId is then
	 * null, which is why find reads it with getNInt32.
	 */
	private static final String SelectQuery =
		"select " +
		"td.TaskDefinitionId as TaskDefinitionId, " +
		"td.Name as Name, " +
		"td.ShortName as ShortName, " +
		"td.Description as Description, " +
		"td.StatusId as StatusId, " +
		"td.StatusWorkflowDefinitionId as StatusWorkflowDefinitionId, " +
		"td.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
		"td.CreatorPartyRoleId as CreatorPartyRoleId, " +
		"isd.BinaryDataId as CalendarBigIconId, " +
		"td.ActivityContextFilterDefinitionId as ActivityContextFilterDefinitionId, " +
		"td.ActivityStereotypeId as ActivityStereotypeId," +
		"td.ActionBusinessHoursModeId as ActionBusinessHoursModeId, " +
		"td.ActionCalendarVisibilityModeId as ActionCalendarVisibilityModeId, " +
		"td.ModificationRuleSetId as ModificationRuleSetId, " +
		"td.MultipleRegistrationRuleSetId as MultipleRegistrationRuleSetId, " +
		"td.AllowSystemReminders as AllowSystemReminders, " +
		"td.DefaultSystemReminderTimeId as DefaultSystemReminderTimeId " +
		"from " +
		"dbo_TaskDefinition td " +
		"left outer join dbo_IconSetDetail isd on isd.EntityId=54 " +
		"and isd.EntityElementId=td.TaskDefinitionId " +
		"and isd.Type='CalendarBigIconId' " +
		"where " +
		"td.TaskDefinitionId = @TaskDefinitionId";
		
	public TaskDefinitionRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}
	
	/**
	 * Returns null when no row matches the id.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		Map<String, Object> keyMap = entityIdentity.getKeys();

		Integer taskDefinitionId = null;

		if (!keyMap.isEmpty())
		{
			// Only a non-null value under the exact key TaskDefinitionId is used and other keys
			// are ignored. If no such key is present, taskDefinitionId stays null and is passed on
			// as the parameter value.
			for (Map.Entry<String, Object> item : keyMap.entrySet())
			{
				String name = item.getKey();
				Object value = item.getValue();

				if (name.equals("TaskDefinitionId")
					&& (value != null))
				{
					// Integer.decode accepts decimal, 0x hex and leading-zero octal text, so "42"
					// gives 42 but "010" gives 8; non-numeric text throws NumberFormatException.
					taskDefinitionId = Integer.decode(value.toString());
				}
			}
		}

		DbParameterSingleValue taskDefinitionParam = this.createParameter("@TaskDefinitionId", DbType.Integer,
			taskDefinitionId);
		parameterList.add(taskDefinitionParam);

		query.setQueryTemplate(SelectQuery);
		query.setParameterList(parameterList);
		IDataReader reader = this._connector.executeReader(query);

		TaskDefinition entity = null;

		// Ordinals are resolved once from the result's column names, before advancing to the row.
		int idOrdinal = reader.getOrdinal("TaskDefinitionId");
		int nameOrdinal = reader.getOrdinal("Name");
		int shortNameOrdinal = reader.getOrdinal("ShortName");
		int descriptionOrdinal = reader.getOrdinal("Description");
		int statusIdOrdinal = reader.getOrdinal("StatusId");
		int statusWorkflowDefinitionIdOrdinal = reader.getOrdinal("StatusWorkflowDefinitionId");
		int availabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");
		int creatorIdOrdinal = reader.getOrdinal("CreatorPartyRoleId");
		int bigIconIdOrdinal = reader.getOrdinal("CalendarBigIconId");
		int activityContextFilterDefinitionIdOrdinal = reader.getOrdinal("ActivityContextFilterDefinitionId");
		int activityStereotypeIdOrdinal = reader.getOrdinal("ActivityStereotypeId");
		int actionBusinessHoursModeIdOrdinal = reader.getOrdinal("ActionBusinessHoursModeId");
		int actionCalendarVisibilityModeIdOrdinal = reader.getOrdinal("ActionCalendarVisibilityModeId");
		int modificationRuleSetIdOrdinal = reader.getOrdinal("ModificationRuleSetId");
		int multipleRegistrationRuleSetIdOrdinal = reader.getOrdinal("MultipleRegistrationRuleSetId");
		int allowSystemRemindersIdOrdinal = reader.getOrdinal("AllowSystemReminders");
		int defaultSystemReminderTimeIdOrdinal = reader.getOrdinal("DefaultSystemReminderTimeId");
		
		// Only the first row is mapped; if the join matches several icon rows, the extra rows are
		// ignored.
		if (reader.nextResult())
		{
			int id = reader.getInt32(idOrdinal);
			String name = reader.getString(nameOrdinal);
			String shortName = reader.getString(shortNameOrdinal);
			String description = reader.getNString(descriptionOrdinal);
			int statusId = reader.getInt32(statusIdOrdinal);
			int statusWorkflowDefinitionId = reader.getInt32(statusWorkflowDefinitionIdOrdinal);
			int availabilityId = reader.getInt32(availabilityIdOrdinal);
			int creatorId = reader.getInt32(creatorIdOrdinal);
			// The N-prefixed reads return Integer or Boolean objects, whereas activityStereotypeId
			// and the two mode ids are read with getInt32 and then boxed.
			Integer bigIconId = reader.getNInt32(bigIconIdOrdinal);
			Integer activityContextFilterDefinitionId = reader.getNInt32(activityContextFilterDefinitionIdOrdinal);
			Integer activityStereotypeId = reader.getInt32(activityStereotypeIdOrdinal);
			Integer actionBusinessHoursModeId = reader.getInt32(actionBusinessHoursModeIdOrdinal);
			Integer actionCalendarVisibilityModeId = reader.getInt32(actionCalendarVisibilityModeIdOrdinal);
			Integer modificationRuleSetId = reader.getNInt32(modificationRuleSetIdOrdinal);
			Integer multipleRegistrationRuleSetId = reader.getNInt32(multipleRegistrationRuleSetIdOrdinal);
			Boolean allowSystemReminders = reader.getNBoolean(allowSystemRemindersIdOrdinal);
			Integer defaultSystemReminderTime = reader.getNInt32(defaultSystemReminderTimeIdOrdinal);

			entity = new TaskDefinition(id, name, shortName, description, statusId, statusWorkflowDefinitionId,
				availabilityId, creatorId, bigIconId, activityContextFilterDefinitionId, activityStereotypeId,
				actionBusinessHoursModeId, actionCalendarVisibilityModeId, modificationRuleSetId,
				multipleRegistrationRuleSetId, allowSystemReminders, defaultSystemReminderTime);
		}

		reader.close();

		return entity;
	}
	
	/**
	 * Returns the workflow id of the given definition, or null when the query yields no scalar. A
	 * non-null scalar must be an Integer, or the cast throws ClassCastException.
	 */
	public Integer getStatusWorkflowDefinitionId(int taskDefinitionId)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// Builds the parameter directly rather than through createParameter, with the same name
		// and type that find uses.
		DbParameterSingleValue taskDefinitionIdParam = new DbParameterSingleValue();
		taskDefinitionIdParam.setName("@TaskDefinitionId");
		taskDefinitionIdParam.setType(DbType.Integer);
		taskDefinitionIdParam.addValue(taskDefinitionId);
		parameterList.add(taskDefinitionIdParam);

		query.setQueryTemplate(SelectStatusWorkflowDefinitionId);
		query.setParameterList(parameterList);
		Integer result = null;
		Object scalar = this._connector.executeScalar(query);
		
		if (scalar != null)
		{
			result = (Integer)scalar;
		}

		return result;
	}

	/**
	 * Definitions are read-only here. An Unchanged entity is returned as is with no database call.
	 * New, Changed and Deleted are refused with a translated LibraryException, and any other state
	 * raises a separate translated error.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		switch (item.getState())
		{
			case Unchanged:
			{
				break;
			}
			case New:
			case Changed:
			case Deleted:
			{
				throw new LibraryException(Dictionary.getInstance().translate(
					"e7d79ace-5aba-4036-a01c-a511d2b90979", "Encja nie może zostać zmodyfikowana.",
					ContextType.Error));
			}
			default:
			{
				throw new LibraryException(Dictionary.getInstance().translate(
					"9710d30e-362f-4375-8d70-ca3130652ca6", "Nieobsługiwany stan encji.", ContextType.Error));
			}
		}

		return item;
	}
}
