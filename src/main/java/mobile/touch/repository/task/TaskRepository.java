/*
 * Stores Task entities in the dbo_Task table and loads them back, using fixed SQL templates with
 * named @ parameters run through the inherited _connector. Reads go through prepareIndexTable,
 * which resolves 32 column ordinals once per reader, and createEntityFromData, which builds one
 * Task per row; every select that feeds them returns exactly those columns. Writes enter through
 * modify, which opens a transaction, adjusts the task, and hands it to insertEntity, updateEntity
 * or deleteEntity by its EntityState. It then writes the status and owner log, the attributes and
 * the attached contexts, and commits, rolling back and rethrowing on any exception. createParams
 * supplies the parameters shared by insert and update, and two application parameters decide the
 * stored creation date and whether an execution record is added.
 */
package mobile.touch.repository.task;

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
import java.util.Map;
import java.util.UUID;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.repository.activity.ActivityLogRepository;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.communication.CommunicationRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class TaskRepository
	extends ActivityExecutionBaseRepository
{
	private static final String DeleteQuery =
			"delete from " +
			"	dbo_Task " +
			"where " +
			"	@TaskId = TaskId";

	/**
	 * Writes 30 columns, each fed by a same-named parameter from createParams. FeatureEntityId and
	 * FeatureEntityElementId are not written here or in UpdateQuery, so this class only ever reads
	 * them.
	 */
	private static final String InsertQuery =
			"insert into " +
			"	dbo_Task " +
			"	(" +
			"		TaskId," +
			"		TaskDefinitionId, " +
			"		DateCreated, " +
			"		TaskStatusId, " +
			"		TaskPriorityId, " +
			"		Title," +
			"		Content, " +
			"		DateActivityStart, " +
			"		DateActivityEnd, " +
			"		DatePlannedStart, " +
			"		DatePlannedEnd," +
			"		DateResolvedStart," +
			"		DateResolvedEnd, " +
			"		CreatorPartyRoleId, " +
			"		OwnerPartyRoleId, " +
			"		Outcome, " +
			"		CustomerPartyRoleId, " +
			"		ParentCommunicationId, " +
			"		CommunicationId, " +
			"		SystemCreateDate," +
			"		InBusinessHours, " +
			"		VisibleInCalendar, " +
			"		AllDay, " +
			"		SourceEntityId, " +
			"		SourceEntityElementId, " +
			"		ActivityTriggerDefinitionId, " +
			"		ActivityAllDay, " +
			"		PlannedAllDay , " +
			"		ResolvedAllDay , " +
			"		SystemReminderTimeId " +
			"	) values " +
			"	(" +
			"		@TaskId, " +
			"		@TaskDefinitionId, " +
			"		@DateCreated, " +
			"		@TaskStatusId, " +
			"		@TaskPriorityId, " +
			"		@Title, " +
			"		@Content, " +
			"		@DateActivityStart, " +
			"		@DateActivityEnd, " +
			"		@DatePlannedStart, " +
			"		@DatePlannedEnd, " +
			"		@DateResolvedStart, " +
			"		@DateResolvedEnd, " +
			"		@CreatorPartyRoleId, " +
			"		@OwnerPartyRoleId, " +
			"		@Outcome, " +
			"		@CustomerPartyRoleId, " +
			"		@ParentCommunicationId, " +
			"		@CommunicationId, " +
			"		@SystemCreateDate," +
			"		@InBusinessHours, " +
			"		@VisibleInCalendar," +
			"		@AllDay, " +
			"		@SourceEntityId, " +
			"		@SourceEntityElementId, " +
			"		@ActivityTriggerDefinitionId, " +
			"		@ActivityAllDay, " +
			"		@PlannedAllDay , " +
			"		@ResolvedAllDay ,  " +
			"		@SystemReminderTimeId " +
			"	)";

	private static final String SelectExistedTasksQuery =
			"select\n" +
			"	tsk.TaskId," +
			"    tsk.TaskDefinitionId, " +
			"	tsk.DateCreated, " +
			"	tsk.TaskStatusId, " +
			"	tsk.TaskPriorityId, " +
			"	tsk.Title, " +
			"	tsk.Content, " +
			"	tsk.DateActivityStart, " +
			"	tsk.DateActivityEnd, " +
			"	tsk.DatePlannedStart, " +
			"	tsk.DatePlannedEnd, " +
			"	tsk.DateResolvedStart, " +
			"	tsk.DateResolvedEnd, " +
			"	tsk.CreatorPartyRoleId, " +
			"	tsk.OwnerPartyRoleId, " +
			"	tsk.Outcome, " +
			"	tsk.CustomerPartyRoleId, " +
			"	tsk.ParentCommunicationId, " +
			"	tsk.CommunicationId, " +
			"	tsk.SystemCreateDate," +
			"	tsk.InBusinessHours," +
			"    tsk.VisibleInCalendar," +
			"	tsk.AllDay, " +
			"	tsk.SourceEntityId, " +
			"	tsk.SourceEntityElementId, " +
			"	tsk.ActivityTriggerDefinitionId, " +
			"	tsk.FeatureEntityId, " +
			"	tsk.FeatureEntityElementId, " +
			"	tsk.ActivityAllDay, " +
			"	tsk.PlannedAllDay , " +
			"	tsk.ResolvedAllDay , " +
			"	tsk.SystemReminderTimeId from\n" +
			"	dbo_Task tsk\n" +
			"where\n" +
			"	tsk.OwnerPartyRoleId = @UserId and\n" +
			"   tsk.TaskDefinitionId = @TaskDefinitionId and\n" +
			"   tsk.CustomerPartyRoleId = @CustomerPartyRoleId and\n" +
			"   date(@DateEnd) >= date( ifnull( ifnull( tsk.DateResolvedStart, tsk.DatePlannedStart ), @DateEnd )) and\n" +
			"   date(@DateStart) <= date(\n" +
			"	case\n" +
			"       when tsk.DateResolvedEnd is not null then tsk.DateResolvedEnd\n" +
			"        when tsk.DateResolvedStart is not null then datetime(tsk.DateResolvedStart, cast(strftime('%s',tsk.DatePlannedEnd) - strftime('%s', tsk.DatePlannedStart) as text)||' seconds')\n" +
			"       else tsk.DatePlannedEnd\n" +
			"   end )";

	/**
	 * Opening half of the existence count. The caller appends a comma-separated list of definition
	 * ids straight after "in(", then SelectExistsTaskQueryPart2 closes it. Tasks whose status
	 * carries marker definition 3 or 17 are never counted.
	 */
	private static final String SelectExistsTaskQueryPart1 =
		"select count(1) \n" +
		" from dbo_Task tsk \n" +
		" where not exists( \n" +
		"    select null \n" +
		"    from dbo_StatusMarker sm \n" +
		"     where sm.StatusId = tsk.TaskStatusId \n" +
		"    and sm.StatusMarkerDefinitionId in (3,17) \n" +
		" ) and \n" +
		" tsk.TaskDefinitionId in(";

	/**
	 * Closes the definition id list and applies the same start and end fallbacks as
	 * SelectExistedTasksQuery. Here the comparisons are strict and use full datetimes rather than
	 * date(), so a task that only touches the edge of the range does not count.
	 */
	private static final String SelectExistsTaskQueryPart2 =
		") and \n" +
		" tsk.OwnerPartyRoleId = @UserId and \n" +
		" @DateEnd > ifnull( ifnull(tsk.DateResolvedStart, tsk.DatePlannedStart), @DateEnd) and \n" +
		" @DateStart < ( \n" +
        "case \n" +
        "when tsk.DateResolvedEnd is not null then tsk.DateResolvedEnd \n" +
        "when tsk.DateResolvedStart is not null then datetime(tsk.DateResolvedStart, cast(strftime('%s',tsk.DatePlannedEnd) - strftime('%s', tsk.DatePlannedStart) as text)||' seconds') \n" +
        "else tsk.DatePlannedEnd \n" +
        "end) \n";

	private static final String SelectHistoricalTaskQuery =
		"SELECT \n" +
		"	TaskId \n" +
		"FROM \n" +
		"	dbo_Task tsk \n" +
		"WHERE \n" +
		"	tsk.ActivityTriggerDefinitionId = @ActivityTriggerDefinitionId \n" +
		"	and tsk.CreatorPartyRoleId = @CreatorPartyRoleId \n" +
		"	and tsk.CustomerPartyRoleId = @CustomerPartyRoleId \n" +
		"	and not exists (\n" +
		"				select 1 from dbo_StatusMarker sm \n" +
		"				where sm.StatusId = tsk.TaskStatusId and sm.StatusMarkerDefinitionId in (@Status) \n" +
		"				)";

	/**
	 * Loads one task by key with all 32 columns, in the names prepareIndexTable looks up.
	 */
	private static final String SelectQuery =
			"select " +
			"	TaskId, " +
			"	TaskDefinitionId, " +
			"	DateCreated, " +
			"	TaskStatusId, " +
			"	TaskPriorityId, " +
			"	Title, " +
			"	Content, " +
			"	DateActivityStart, " +
			"	DateActivityEnd, " +
			"	DatePlannedStart, " +
			"	DatePlannedEnd, " +
			"	DateResolvedStart, " +
			"	DateResolvedEnd, " +
			"	CreatorPartyRoleId, " +
			"	OwnerPartyRoleId, " +
			"	Outcome, " +
			"	CustomerPartyRoleId, " +
			"	ParentCommunicationId, " +
			"	CommunicationId, " +
			"	SystemCreateDate," +
			"	InBusinessHours," +
			"    VisibleInCalendar," +
			"	AllDay, " +
			"	SourceEntityId, " +
			"	SourceEntityElementId, " +
			"	ActivityTriggerDefinitionId, " +
			"	FeatureEntityId, " +
			"	FeatureEntityElementId, " +
			"	ActivityAllDay, " +
			"	PlannedAllDay , " +
			"	ResolvedAllDay,  " +
			"	SystemReminderTimeId " +
			"from " +
			"	dbo_Task " +
			"where " +
			"	TaskId = @TaskId";

	private static final String SelectTasksForUserAndDateQuery =
			"select\n" +
			"	tsk.TaskId," +
			"    tsk.TaskDefinitionId, " +
			"	tsk.DateCreated, " +
			"	tsk.TaskStatusId, " +
			"	tsk.TaskPriorityId, " +
			"	tsk.Title, " +
			"	tsk.Content, " +
			"	tsk.DateActivityStart, " +
			"	tsk.DateActivityEnd, " +
			"	tsk.DatePlannedStart, " +
			"	tsk.DatePlannedEnd, " +
			"	tsk.DateResolvedStart, " +
			"	tsk.DateResolvedEnd, " +
			"	tsk.CreatorPartyRoleId, " +
			"	tsk.OwnerPartyRoleId, " +
			"	tsk.Outcome, " +
			"	tsk.CustomerPartyRoleId, " +
			"	tsk.ParentCommunicationId, " +
			"	tsk.CommunicationId, " +
			"	tsk.SystemCreateDate," +
			"	tsk.InBusinessHours," +
			"    tsk.VisibleInCalendar," +
			"	tsk.AllDay, " +
			"	tsk.SourceEntityId, " +
			"	tsk.SourceEntityElementId, " +
			"	tsk.ActivityTriggerDefinitionId, " +
			"	tsk.FeatureEntityId, " +
			"	tsk.FeatureEntityElementId, " +
			"	tsk.ActivityAllDay, " +
			"	tsk.PlannedAllDay , " +
			"	tsk.ResolvedAllDay , " +
			"	tsk.SystemReminderTimeId from\n" +
			"	dbo_Task tsk\n" +
			"	join dbo_TaskDefinition td on tsk.TaskDefinitionId = td.TaskDefinitionId\n" +
			"where\n" +
			"	tsk.OwnerPartyRoleId = @UserId\n" +
			"	and td.ActivityStereotypeId not in (3,4)\n" +
			"   and date(@SelectedDate) between date( ifnull(tsk.DateResolvedStart, ifnull(tsk.DateActivityStart, tsk.DatePlannedStart) ) )\n" +
			"   and date( ifnull( tsk.DateResolvedEnd, ifnull(tsk.DateActivityEnd, tsk.DatePlannedEnd) ) )\n";

	/**
	 * Key for the table pool that hands out new TaskId values in insertEntity.
	 */
	private static final String TableName = "dbo_Task";

	/**
	 * Rewrites every stored column except TaskId, which only selects the row.
	 */
	private static final String UpdateQuery =
			"update " +
			"	dbo_Task set " +
			"	TaskDefinitionId = @TaskDefinitionId, " +
			"	DateCreated = @DateCreated, " +
			"	TaskStatusId = @TaskStatusId, " +
			"	TaskPriorityId = @TaskPriorityId, " +
			"	Title = @Title, " +
			"	Content = @Content, " +
			"	DateActivityStart = @DateActivityStart, " +
			"	DateActivityEnd = @DateActivityEnd, " +
			"	DatePlannedStart = @DatePlannedStart, " +
			"	DatePlannedEnd = @DatePlannedEnd, " +
			"	DateResolvedStart = @DateResolvedStart, " +
			"	DateResolvedEnd = @DateResolvedEnd, " +
			"	CreatorPartyRoleId = @CreatorPartyRoleId, " +
			"	OwnerPartyRoleId = @OwnerPartyRoleId, " +
			"	Outcome = @Outcome, " +
			"	CustomerPartyRoleId = @CustomerPartyRoleId, " +
			"	ParentCommunicationId = @ParentCommunicationId, " +
			"	CommunicationId = @CommunicationId, " +
			"	SystemCreateDate = @SystemCreateDate," +
			"	InBusinessHours = @InBusinessHours, " +
			"	VisibleInCalendar = @VisibleInCalendar," +
			"	AllDay = @AllDay, " +
			"	SourceEntityId = @SourceEntityId, " +
			"	SourceEntityElementId = @SourceEntityElementId, " +
			"	ActivityTriggerDefinitionId = @ActivityTriggerDefinitionId, " +
			"	ActivityAllDay = @ActivityAllDay, " +
			"	PlannedAllDay = @PlannedAllDay, " +
			"	ResolvedAllDay = @ResolvedAllDay, " +
			"	SystemReminderTimeId = @SystemReminderTimeId " +
			"where " +
			"	TaskId = @TaskId";


	public TaskRepository(RepositoryIdentity identity)
			throws Exception
	{
		super(identity);
	}

	@Override
	public void deleteCollection(List<Integer> executionIds)
	{
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query =
                new DbExecuteSingleQuery();

		List<DbParameter> parameterList =
                new ArrayList<DbParameter>();

		Map<String, Object> keyMap =
                entityIdentity.getKeys();

		// Stays true unless an ActivityDefinitionEntityId key names a different entity type; in
		// that case no query runs and find returns null.
		boolean loadEntity = true;
		Integer taskId = null;

		if (!keyMap.isEmpty())
		{
			// Later keys overwrite earlier ones, so if both Id and TaskId are present, whichever
			// the map yields last decides taskId.
			for (Map.Entry<String, Object> item : keyMap.entrySet())
			{
				String name = item.getKey();
				Object value = item.getValue();

				if (name.equals("Id"))
				{
					if (value != null)
					{
						// Id may arrive as any object; its text is decoded, so the string "42" and
						// the Integer 42 both give 42.
						taskId = Integer.decode(value.toString());
					}
				}
				else
				{
					if (name.equals("TaskId"))
					{
						// TaskId is used only when it is already an Integer; any other type leaves
						// taskId unchanged, unlike Id.
						if (value instanceof Integer)
						{
							taskId = (Integer) value;
						}
					}
					else
					{
						if (name.equals("ActivityDefinitionEntityId"))
						{
							if (value != null)
							{
								// Compares the decoded id with the TaskDefinition entity type
								// value, so any other definition entity type suppresses loading.
								if (Integer.decode(value.toString()) == EntityType.TaskDefinition.getValue())
									loadEntity = true;
								else
									loadEntity = false;
							}
						}
					}
				}
			}
		}

		Task entity = null;

		if (loadEntity)
		{
			// If no key supplied an id, taskId is still null here and is bound as the parameter
			// value.
			DbParameterSingleValue taskIdParam =
                    createParameter("@TaskId", DbType.Integer, taskId);
			parameterList.add(taskIdParam);

			query.setQueryTemplate(SelectQuery);
			query.setParameterList(parameterList);

			IDataReader reader = this._connector.executeReader(query);
			// Only the first row is read, and when there is none, find returns null.
			if (reader.nextResult())
			{
				// The ordinals are resolved here, after the first nextResult, because this reader
				// is used for a single row only.
				Integer[] indexTable = this.prepareIndexTable(reader);
				entity = this.createEntityFromData(reader, indexTable);
                // The state is set before the setters below and again after them, so the returned
                // entity reports Unchanged whatever those setters do.
                entity.setState(EntityState.Unchanged);
                
                Integer parentCommunicationId = entity.getParentCommunicationId();
                
                if (parentCommunicationId == null)
                {
                	// Fills a missing stored parent from the caller's keys; an absent key yields
                	// null, and a value that is not an Integer throws ClassCastException.
                	final Integer keyParentCommunicationId = (Integer)keyMap.get("ParentCommunicationId");
                	entity.setParentCommunicationId(keyParentCommunicationId);
                }

                // CommunicationTaskId is not a table column, so the identity keys are the only
                // source of that value for a loaded task.
                if (keyMap.containsKey("CommunicationTaskId"))
                {
                	final Object value = keyMap.get("CommunicationTaskId");
                	
                	if (value != null)
                	{
	                	final Integer communicationTaskId = (Integer)value;
	                	entity.setCommunicationTaskId(communicationTaskId);
                	}
                }
                
                entity.setState(EntityState.Unchanged);

			}
			reader.close();
		}



		return entity;
	}

	public List<Task> findExistedTasks(Integer taskDefinitionId, Integer ownerPartyRoleId, Integer customerPartyRoleId, 
    		Date datePlannedStart, Date datePlannedEnd, List<Integer> taskIds)
			throws Exception
	{
		List<Task> result = new ArrayList<Task>();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// All five values are bound as parameters; only the excluded task ids below are written
		// into the SQL text.
		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, ownerPartyRoleId);
		parameterList.add(userIdParam);
		
		DbParameterSingleValue taskDefinitionIdParam = createParameter("@TaskDefinitionId", DbType.Integer, taskDefinitionId);
		parameterList.add(taskDefinitionIdParam);

		DbParameterSingleValue customerPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
		parameterList.add(customerPartyRoleIdParam);

		DbParameterSingleValue dateStartParam = createParameter("@DateStart", DbType.DateTime, datePlannedStart);
		parameterList.add(dateStartParam);

		DbParameterSingleValue dateEndParam = createParameter("@DateEnd", DbType.DateTime, datePlannedEnd);
		parameterList.add(dateEndParam);

		StringBuilder queryBuilder = new StringBuilder(SelectExistedTasksQuery);
		
		boolean addComa = false;
		
		// A null or empty taskIds list adds no filter. Example: [4, 9] appends " and tsk.TaskId
		// not in (4,9)".
		if ((taskIds != null) && !taskIds.isEmpty())
		{
			queryBuilder.append(" and tsk.TaskId not in (");
			
			for (Integer taskId : taskIds)
			{
				// addComa puts a comma before every id except the first.
				if (addComa)
				{
					queryBuilder.append(",");
				}
				else
				{
					addComa = true;
				}
				
				queryBuilder.append(taskId);
			}
			
			queryBuilder.append(")");
		}
		
		queryBuilder.append("\n");
		// Ordering by TaskId keeps the returned list stable across calls.
		queryBuilder.append("   order by tsk.TaskId ");
		
		query.setQueryTemplate(queryBuilder.toString());
		
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		// Ordinals are resolved once, before the loop, and reused for every row.
		Integer[] indexTable = this.prepareIndexTable(reader);
		while (reader.nextResult())
		{
			Task entity = this.createEntityFromData(reader, indexTable);
			entity.setState(EntityState.Unchanged);
			result.add(entity);
		}
		reader.close();

		return result;
	}

	/**
	 * creatorPartyRoleId is a primitive int, so unlike the other ids it cannot be passed as null.
	 */
	public List<Task> findHistoricalTasks(Integer activityTriggerDefinitionId, int creatorPartyRoleId, Integer clientPartyRoleId, String status)
			throws Exception
	{
		List<Task> result = new ArrayList<Task>();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue activityTriggerDefinitionIdParam = createParameter("@ActivityTriggerDefinitionId", DbType.Integer, activityTriggerDefinitionId);
		parameterList.add(activityTriggerDefinitionIdParam);
		
		DbParameterSingleValue creatorPartyRoleIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer, creatorPartyRoleId);
		parameterList.add(creatorPartyRoleIdParam);

		DbParameterSingleValue clientPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, clientPartyRoleId);
		parameterList.add(clientPartyRoleIdParam);

		// The status text is spliced into the template before parameters are bound; the other
		// three values stay bound parameters.
		String querySelect = SelectHistoricalTaskQuery.replace("@Status", status);
		query.setQueryTemplate(querySelect);
		
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		// The reader only supplies ids; each task is then loaded in full through find, which runs
		// one more query per row.
		while (reader.nextResult())
		{
			int taskId = reader.getInt32(0);
			
			// The "Id" key sends find down its decode path, and without an
			// ActivityDefinitionEntityId key loadEntity stays true.
			EntityIdentity entityIdentity = new EntityIdentity("Id", taskId);
			
			EntityElement task = this.find(entityIdentity);
			
			// Ids that find cannot load return null and are left out of the result.
			if (task != null)
			{
				result.add((Task)task);
			}
		}
		reader.close();

		return result;
	}

	/**
	 * Each matching row is built directly from the reader, so the result holds whole tasks without
	 * further queries.
	 */
	public List<Task> findUserCommunicationsForDay(Integer userId, Date selectedDate)
			throws Exception
	{
		List<Task> result = new ArrayList<Task>();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
		parameterList.add(userIdParam);

		DbParameterSingleValue selectedDateParam = createParameter("@SelectedDate", DbType.DateTime, selectedDate);
		parameterList.add(selectedDateParam);

		query.setQueryTemplate(SelectTasksForUserAndDateQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		Integer[] indexTable = this.prepareIndexTable(reader);
		while (reader.nextResult())
		{
			Task entity = this.createEntityFromData(reader, indexTable);
			entity.setState(EntityState.Unchanged);
			result.add(entity);
		}
		reader.close();

		return result;
	}
	
	/**
	 * taskDefinitionIds is iterated without a null check and must not be null; each id is written
	 * into the SQL text. Example: [12, 15] with taskIds [7] gives "in(12,15)" and later "not in
	 * (7)".
	 */
	public boolean isTaskExists(Integer userId, Date dateStart, Date dateEnd, List<Integer> taskDefinitionIds, List<Integer> taskIds)
		throws LibraryException
	{
		StringBuilder queryBuilder = new StringBuilder(SelectExistsTaskQueryPart1);
		
		boolean addComa = false;
		
		for (Integer taskDefinitionId: taskDefinitionIds)
		{
			if (addComa)
			{
				queryBuilder.append(",");
			}
			else
			{
				addComa = true;
			}
			
			queryBuilder.append(taskDefinitionId);
		}
		// Part2 must follow directly, since it closes the parenthesis that Part1 opened.
		queryBuilder.append(SelectExistsTaskQueryPart2);
		
		if ((taskIds != null) && !taskIds.isEmpty())
		{
			queryBuilder.append(" and tsk.TaskId not in (");
			// Reset so that the excluded-id list also starts without a leading comma.
			addComa = false;
			
			for (Integer taskId: taskIds)
			{
				if (addComa)
				{
					queryBuilder.append(",");
				}
				else
				{
					addComa = true;
				}
				
				queryBuilder.append(taskId);
			}
			
			queryBuilder.append(")");
		}
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameters = new ArrayList<DbParameter>();
		
		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
		parameters.add(userIdParam);
		
		DbParameterSingleValue dateStartParam = createParameter("@DateStart", DbType.DateTime, dateStart);
		parameters.add(dateStartParam);
		
		DbParameterSingleValue dateEndParam = createParameter("@DateEnd", DbType.DateTime, dateEnd);
		parameters.add(dateEndParam);
		
		query.setQueryTemplate(queryBuilder.toString());
		query.setParameterList(parameters);
		
		// The query returns one count; a null or zero result means no overlapping task exists.
		Object result = this._connector.executeScalar(query);

		return ((result != null) && (((Integer)result) > 0));
	}

	@Override
	public EntityElement modify(EntityElement item)
			throws Exception
	{
		

		try
		{
			// insertEntity and updateEntity begin and commit their own transactions while this one
			// is open; this one commits last.
			this._connector.beginTransaction();

			Task task = (Task)item;
			// Runs before any write, so the recalculated all-day values are what insert or update
			// stores.
			task.updateAllDayValue();
			/* 
			 * Jeśli nie potwierdzono komunikacji i nie jest ona oceniona to nie może być przypisania do komunikacji
			 */
			if (task.getParentCommunicationId() != null && !task.isRealized() && !task.isRejected())
			{
				// Clearing the parent here, before the switch, means the insert or update below
				// stores the cleared value.
				task.setParentCommunicationId(null);
			}
			
			// Captured before the write because insertEntity and updateEntity reset the task to
			// Unchanged; the original state is still needed for the attributes and contexts below.
			EntityState entityState = item.getState();

			switch (entityState)
			{
				// An Unchanged task writes no row but still goes through the log, attributes and
				// contexts below.
				case Unchanged:
					break;
				case New:
					item = this.insertEntity(task);
					break;
				case Changed:
					item = this.updateEntity(task);
					break;
				case Deleted:
					// deleteEntity returns null, so modify returns null for a deleted task.
					item = this.deleteEntity(task);
					break;
				default:
					// Any state not handled above aborts the whole operation, and the catch below
					// rolls the transaction back.
					throw new LibraryException
						(
							Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobs\u0142ugiwany stan encji.", ContextType.Error)
						);
			}

			// Runs for every state, including Deleted, after the row write, so the log receives
			// the task's id as it stands after any insert.
			this.modifyLog(task);
			// Given the captured state because task.getState() is already Unchanged after an
			// insert or update.
			this.modifyAllAttributes(task, entityState);

			ActionContext context = task.getContext();

			if (context != null)
			{
				// A deleted task takes its action context with it, so the context is marked
				// Deleted before persisting.
				if (entityState.equals(EntityState.Deleted))
				{
					context.setState(EntityState.Deleted);
				}

				context.persist();
			}

			// The task context follows the same rule as the action context above.
			TaskContext taskContext = task.getContextProxy();

			if (taskContext != null)
			{
				if (entityState.equals(EntityState.Deleted))
				{
					taskContext.setState(EntityState.Deleted);
				}

				taskContext.persist();
			}

			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			// Any failure in the row write, log, attributes or contexts undoes the whole
			// transaction before the exception reaches the caller.
			this._connector.rollbackTransaction();
			throw ex;
		}

		return item;
	}

	protected Task deleteEntity(Task item)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// Only the key is needed, so this skips createParams.
		DbParameterSingleValue identifier = this.createParameter("@TaskId", DbType.Integer, item.getId());
		parameterList.add(identifier);

		query.setParameterList(parameterList);

		query.setQueryTemplate(DeleteQuery);
		this._connector.executeNonQuery(query);

		// Returns null so that modify hands back no entity for a deleted task.
		return null;
	}

	protected Task insertEntity(Task item)
		throws Exception
	{
		

		try
		{
			
			this._connector.beginTransaction();

			int id = item.getId();

			// An id of 0 means no key has been assigned yet, so the next unique id for dbo_Task is
			// taken from the table pool; a non-zero id is inserted as given.
			if (id == 0)
			{
				TablePoolRepository tablePoolRepository =
                        new TablePoolRepository(null);
				TablePool pool =
                        tablePoolRepository.getNextUniqueId(TableName);
				id = pool.getTableUniqueId();
			}

			DbExecuteSingleQuery query =
                    new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);

			// The id is passed explicitly because the task may still report 0 until setId runs
			// below.
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);

			this._connector.executeNonQuery(query);
			// The task receives its id only after the insert succeeds; if it fails, the task keeps
			// its old id.
			item.setId(id);
			
			// Only tasks tied to a communication task can add an execution record.
			if (item.getCommunicationTaskId() != null)
			{
				Integer value = this.getCRMTaskMandatoryInCommunicationParameterValue(item);
				// An execution is added when the parameter holds -2975 or -3338 and the task is
				// realized, or when it holds -2976 regardless. Example: -2976 with an unrealized
				// task still inserts; -2975 with an unrealized task does not.
				if (value != null &&
					(((value == -2975 || value == -3338) && item.isRealized()) || value == -2976))
				{
					this.insertExecution(item);
				}
			}

			// Set after createParams ran, so createParams still saw the New state and applied its
			// time-of-day step.
			item.setState(EntityState.Unchanged);
			this._connector.commitTransaction();

		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}

		return item;
	}

	protected Task updateEntity(Task item)
		throws Exception
	{

		try
		{
			
			this._connector.beginTransaction();

			int id = item.getId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);

			// The id comes from the task itself; updates never allocate one.
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);

			this._connector.executeNonQuery(query);
			
			if (item.getCommunicationTaskId() != null)
			{
				Integer value = this.getCRMTaskMandatoryInCommunicationParameterValue(item);
				
				// Unlike insertEntity, the value -2976 adds no execution on update; only -2975 or
				// -3338 on a realized task do.
				if (value != null && ((value == -2975 || value == -3338) && item.isRealized()))
				{
					this.insertExecution(item);
				}
			}

			// Marks the task as persisted so a later modify with the same object takes the
			// Unchanged branch.
			item.setState(EntityState.Unchanged);
			this._connector.commitTransaction();

		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}

		return item;
	}

	private Task createEntityFromData(IDataReader reader, Integer[] indexTable)
		throws Exception
	{
		// indexTable holds ordinals in the fixed order built by prepareIndexTable, so position 0
		// is TaskId and position 31 is SystemReminderTimeId.
		int id = reader.getInt32(indexTable[0]);
		int taskDefinitionId = reader.getInt32(indexTable[1]);
		Date dateCreated = reader.getDateTime(indexTable[2]);
		Integer taskStatusId = reader.getNInt32(indexTable[3]);
		// The nullable read is unboxed into an int, so TaskPriorityId must be non-null in every
		// row read here, or a NullPointerException is thrown.
		int taskPriorityId = reader.getNInt32(indexTable[4]);
		String title = reader.getNString(indexTable[5]);
		String content = reader.getNString(indexTable[6]);
		Date dateActivityStart = reader.getNDateTime(indexTable[7]);
		Date dateActivityEnd = reader.getNDateTime(indexTable[8]);
		Date datePlannedStart = reader.getNDateTime(indexTable[9]);
		Date datePlannedEnd = reader.getNDateTime(indexTable[10]);
		Date dateResolvedStart = reader.getNDateTime(indexTable[11]);
		Date dateResolvedEnd = reader.getNDateTime(indexTable[12]);
		// TaskId, TaskDefinitionId, DateCreated and CreatorPartyRoleId use the non-nullable
		// getters; every other column may be null.
		int creatorPartyRoleId = reader.getInt32(indexTable[13]);
		Integer ownerPartyRoleId = reader.getNInt32(indexTable[14]);
		String outcome = reader.getNString(indexTable[15]);
		Integer customerPartyRoleId = reader.getNInt32(indexTable[16]);
		Integer parentCommunicationId = reader.getNInt32(indexTable[17]);
		Integer communicationId = reader.getNInt32(indexTable[18]);
		Date systemCreateDate = reader.getNDateTime(indexTable[19]);
		Boolean inBusinessHours = reader.getNBoolean(indexTable[20]);
		Boolean visibleInCalendar = reader.getNBoolean(indexTable[21]);
		Boolean allDay = reader.getNBoolean(indexTable[22]);
		Integer sourceEntityId = reader.getNInt32(indexTable[23]);
		Integer sourceEntityElementId = reader.getNInt32(indexTable[24]);
		Integer activityTriggerDefinitionId = reader.getNInt32(indexTable[25]);
		Integer featureEntityId = reader.getNInt32(indexTable[26]);
		Integer featureEntityElementId = reader.getNInt32(indexTable[27]);
		Boolean activityAllDay = reader.getNBoolean(indexTable[28]);
		Boolean plannedAllDay = reader.getNBoolean(indexTable[29]);
		Boolean resolvedAllDay = reader.getNBoolean(indexTable[30]);
		Integer systemReminderTimeId = reader.getNInt32(indexTable[31]);

		// The constructor arguments follow the same order as the index table.
		Task entity =
                new Task
                        (
                                id,
                                taskDefinitionId,
                                dateCreated,
                                taskStatusId,
                                taskPriorityId,
                                title,
                                content,
                                dateActivityStart,
                                dateActivityEnd,
                                datePlannedStart,
                                datePlannedEnd,
                                dateResolvedStart,
                                dateResolvedEnd,
                                creatorPartyRoleId,
                                ownerPartyRoleId,
                                outcome,
                                customerPartyRoleId,
                                parentCommunicationId,
                                communicationId,
                                systemCreateDate,
                                inBusinessHours,
                                visibleInCalendar,
                                allDay,
                                sourceEntityId,
                                sourceEntityElementId,
                                activityTriggerDefinitionId,
                                featureEntityId,
                                featureEntityElementId,
                                activityAllDay,
                                plannedAllDay,
                                resolvedAllDay,
                                systemReminderTimeId
                        );

		return entity;
	}

	/**
	 * Builds the 30 parameters named in InsertQuery and UpdateQuery; the id is passed separately
	 * because insertEntity may have just allocated it.
	 */
	private List<DbParameter> createParams(Task item, int id) throws Exception
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = this.createParameter("@TaskId", DbType.Integer, id);
		parameterList.add(identifier);

		DbParameterSingleValue taskDefinitionId = this.createParameter("@TaskDefinitionId", DbType.Integer, item.getDefinitionId());
		parameterList.add(taskDefinitionId);

		DbParameterSingleValue taskStatusId = this.createParameter("@TaskStatusId", DbType.Integer, item.getStatusId());
		parameterList.add(taskStatusId);

		DbParameterSingleValue taskPriorityId = this.createParameter("@TaskPriorityId", DbType.Integer, item.getPriorityId());
		parameterList.add(taskPriorityId);

		DbParameterSingleValue title = this.createParameter("@Title", DbType.Text, item.getTitle());
		parameterList.add(title);

		DbParameterSingleValue content = this.createParameter("@Content", DbType.Text, item.getContent());
		parameterList.add(content);

		DbParameterSingleValue dateActivityStart = this.createParameter("@DateActivityStart", DbType.DateTime,
		        item.getDateActivityStart());
		parameterList.add(dateActivityStart);

		DbParameterSingleValue dateActivityEnd = this.createParameter("@DateActivityEnd", DbType.DateTime,
		        item.getDateActivityEnd());
		parameterList.add(dateActivityEnd);

		DbParameterSingleValue datePlannedStart = this.createParameter("@DatePlannedStart", DbType.DateTime,
		        item.getDatePlannedStart());
		parameterList.add(datePlannedStart);

		DbParameterSingleValue datePlannedEnd = this.createParameter("@DatePlannedEnd", DbType.DateTime,
		        item.getDatePlannedEnd());
		parameterList.add(datePlannedEnd);

		DbParameterSingleValue dateResolvedStart = this.createParameter("@DateResolvedStart", DbType.DateTime,
		        item.getDateResolvedStart());
		parameterList.add(dateResolvedStart);

		DbParameterSingleValue dateResolvedEnd = this.createParameter("@DateResolvedEnd", DbType.DateTime,
		        item.getDateResolvedEnd());
		parameterList.add(dateResolvedEnd);

		DbParameterSingleValue creatorPartyRoleId =
                this.createParameter
                        (
                                "@CreatorPartyRoleId",
                                DbType.Integer,
                                item.getCreatorId()
                        );
		parameterList.add(creatorPartyRoleId);

		DbParameterSingleValue ownerPartyRoleId =
                this.createParameter
                        (
                                "@OwnerPartyRoleId",
                                DbType.Integer,
                                item.getOwnerId()
                        );
		parameterList.add(ownerPartyRoleId);

		DbParameterSingleValue outcome = this.createParameter("@Outcome", DbType.Text, item.getOutcome());
		parameterList.add(outcome);

		DbParameterSingleValue customerPartyRoleId =
                this.createParameter
                        (
                                "@CustomerPartyRoleId",
                                DbType.Integer,
                                item.getCustomerPartyRoleId()
                        );
		parameterList.add(customerPartyRoleId);

		DbParameterSingleValue parentCommunicationId =
                this.createParameter
                        (
                                "@ParentCommunicationId",
                                DbType.Integer,
                                item.getParentCommunicationId()
                        );
		parameterList.add(parentCommunicationId);

		DbParameterSingleValue communicationId = this.createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
		
		parameterList.add(communicationId);

        // Read before the New check, so the same object is used both for the creation date lookup
        // and for the @SystemCreateDate parameter.
        Date systemCreateDate = item.getSystemCreateDate();
        // New tasks get the current time of day on their system create date
        if (item.getState() == EntityState.New && systemCreateDate != null)
        {
        	Date currentTime = new Date();
        	
        	systemCreateDate.setHours(currentTime.getHours());
        	systemCreateDate.setMinutes(currentTime.getMinutes());
        	systemCreateDate.setSeconds(currentTime.getSeconds());
        }
        Date dateCreated = item.getDateCreated();
        // The stored DateCreated is not the task's own dateCreated but a derived date:
        // systemCreateDate when set, else dateCreated, unless findCreateDate substitutes the
        // communication's initiate date.
        Date factCreationDate = this.findCreateDate(item.getCommunicationId(), (systemCreateDate != null ? systemCreateDate : dateCreated), item.getCustomerPartyRoleId());
		DbParameterSingleValue dateCreatedParam = this.createParameter("@DateCreated", DbType.DateTime, factCreationDate);
		parameterList.add(dateCreatedParam);

		DbParameterSingleValue systemCreateDateParam = this.createParameter("@SystemCreateDate", DbType.DateTime,
		        systemCreateDate);
		parameterList.add(systemCreateDateParam);

		DbParameterSingleValue inBusinessHoursParam = this.createParameter("@InBusinessHours", DbType.Boolean,
		        item.getInBusinessHours());
		parameterList.add(inBusinessHoursParam);

		DbParameterSingleValue visibleInCalendarParam = this.createParameter("@VisibleInCalendar", DbType.Boolean, item.getVisibleInCalendar());
		parameterList.add(visibleInCalendarParam);

		DbParameterSingleValue allDayParam = this.createParameter("@AllDay", DbType.Boolean, item.getAllDay());
		parameterList.add(allDayParam);

		DbParameterSingleValue sourceEntityIdParam = this.createParameter("@SourceEntityId", DbType.Integer, item.getSourceEntityId());
		parameterList.add(sourceEntityIdParam);

		DbParameterSingleValue sourceEntityElementIdParam = this.createParameter("@SourceEntityElementId", DbType.Integer, item.getSourceEntityElementId());
		parameterList.add(sourceEntityElementIdParam);

		DbParameterSingleValue activityTriggerDefinitionIdParam = this.createParameter("@ActivityTriggerDefinitionId", DbType.Integer, item.getActivityTriggerDefinitionId());
		parameterList.add(activityTriggerDefinitionIdParam);

		DbParameterSingleValue activityAllDayParam = this.createParameter("@ActivityAllDay", DbType.Boolean, item.getActivityAllDay());
		parameterList.add(activityAllDayParam);

		DbParameterSingleValue plannedAllDayParam = this.createParameter("@PlannedAllDay", DbType.Boolean, item.getPlannedAllDay());
		parameterList.add(plannedAllDayParam);

		DbParameterSingleValue resolvedAllDayParam = this.createParameter("@ResolvedAllDay", DbType.Boolean, item.getResolvedAllDay());
		parameterList.add(resolvedAllDayParam);

		DbParameterSingleValue systemReminderTimeId = this.createParameter("@SystemReminderTimeId", DbType.Integer, item.getSystemReminderTimeId());
		parameterList.add(systemReminderTimeId);

	    return parameterList;
	}

	private Date findCreateDate(Integer communicationId, Date createDate, Integer clientPartyRoleId) throws Exception
	{
		// Reads application parameter 21 for the task's customer; the value is parsed without a
		// null or empty check, so it must resolve to a numeric value, or a NullPointerException or
		// NumberFormatException ends the write.
		AppParameterValueManager instance = AppParameterValueManager.getInstance();
		IAppParameterValue paramValue = instance.getAppParameterValue(
				21, null, clientPartyRoleId);

		String value = paramValue.getValue();
		// Only the value -2910 switches to the communication date.
		boolean isCommunicationDate = (Integer.parseInt(value) == -2910);
		Date result;
		// Without a communication id, the given date is used even when the parameter asks for the
		// communication date.
		if (isCommunicationDate && communicationId != null)
		{
			// A new repository is created for the lookup; the date comes from the communication
			// row, not from the task.
			CommunicationRepository communicationRepository = new CommunicationRepository(null);
			result = communicationRepository.getCommunicationInitiateDate(communicationId);
		} 
		else
		{
			result = createDate;
		}
		
		return result;
	}
	
	private Integer getCRMTaskMandatoryInCommunicationParameterValue(Task item)
		throws Exception
	{
		Integer value = null;
		
		AppParameterValueManager instance = AppParameterValueManager.getInstance();
		// Parameter 74 is looked up per task definition; a missing parameter or one without a
		// value makes this return null, which both callers treat as no execution.
		IAppParameterValue appParameterValue =
			instance.getAppParameterValue(74,
				item.getDefinitionId());
		
		if (appParameterValue != null && appParameterValue.hasValue())
		{
			value = appParameterValue.getValueAsInt();
		}
		
		return value;
	}

	
	private void modifyLog(Task entity)
			throws Exception
	{
		ActivityLog taskLog = entity.getTaskLog();

		// A null initial status or owner becomes 0, so that equals() below has a non-null
		// receiver.
		Integer initialStatusId = taskLog.getInitialTaskStatusId() == null ? 0 : taskLog.getInitialTaskStatusId();
		Integer initialOwnerId = taskLog.getInitialOwnerId() != null ? taskLog.getInitialOwnerId() : 0;

		// A log entry is written only when a final status or owner is set and differs from its
		// initial value. Example: initial status 2 with final 5 writes; final null writes nothing,
		// whatever the initial value.
		if
		(
				(!initialStatusId.equals(taskLog.getFinalTaskStatusId()) && taskLog.getFinalTaskStatusId() != null)
				||
				(!initialOwnerId.equals(taskLog.getFinalOwnerId()) && taskLog.getFinalOwnerId() != null)
		)
		{
			// Stamps the entry with the current time and uses the task content as its comment.
			taskLog.setChangeDate(new Date());
			taskLog.setComment(entity.getContent());
			Integer taskId = entity.getId();
			taskLog.setTaskId(taskId);
			// Persisted through the log repository on each such change; if it fails, the exception
			// reaches modify, which rolls back.
			ActivityLogRepository taskLogRepository = new ActivityLogRepository(null);
			taskLogRepository.modify(taskLog);

			// After writing, the log is reset to a fresh baseline: the task's current status and
			// owner become the new initial values and the final values are cleared.
			Integer initialTaskStatusId = entity.getStatusId();
			taskLog.setInitialTaskStatusId(initialTaskStatusId);
			Integer initOwnerId = entity.getOwnerId();
			taskLog.setInitialOwnerId(initOwnerId);
			taskLog.setChangeDate(null);
			taskLog.setFinalTaskStatusId(null);
			taskLog.setFinalOwnerId(null);
			taskLog.setComment(null);
			// A new id and the New state make the next change insert a separate log entry instead
			// of overwriting this one.
			taskLog.setId(UUID.randomUUID());
			
			taskLog.setState(EntityState.New);
		}
	}



	private Integer[] prepareIndexTable(IDataReader reader)
	{
		Integer[] result;
		// Column ordinals are looked up by name, so these queries may list columns in any order;
		// the position of each name in this array is what createEntityFromData relies on.
		result = new Integer[] {
						reader.getOrdinal("TaskId"),
						reader.getOrdinal("TaskDefinitionId"),
						reader.getOrdinal("DateCreated"),
						reader.getOrdinal("TaskStatusId"),
						reader.getOrdinal("TaskPriorityId"),
						reader.getOrdinal("Title"),
						reader.getOrdinal("Content"),
						reader.getOrdinal("DateActivityStart"),
						reader.getOrdinal("DateActivityEnd"),
						reader.getOrdinal("DatePlannedStart"),
						reader.getOrdinal("DatePlannedEnd"),
						reader.getOrdinal("DateResolvedStart"),
						reader.getOrdinal("DateResolvedEnd"),
						reader.getOrdinal("CreatorPartyRoleId"),
						reader.getOrdinal("OwnerPartyRoleId"),
						reader.getOrdinal("Outcome"),
						reader.getOrdinal("CustomerPartyRoleId"),
						reader.getOrdinal("ParentCommunicationId"),
						reader.getOrdinal("CommunicationId"),
						reader.getOrdinal("SystemCreateDate"),
						reader.getOrdinal("InBusinessHours"),
						reader.getOrdinal("VisibleInCalendar"),
						reader.getOrdinal("AllDay"),
						reader.getOrdinal("SourceEntityId"),
						reader.getOrdinal("SourceEntityElementId"),
						reader.getOrdinal("ActivityTriggerDefinitionId"),
						reader.getOrdinal("FeatureEntityId"),
						reader.getOrdinal("FeatureEntityElementId"),
						reader.getOrdinal("ActivityAllDay"),
						reader.getOrdinal("PlannedAllDay"),
						reader.getOrdinal("ResolvedAllDay"),
						reader.getOrdinal("SystemReminderTimeId")
						};
		return result;
	}
}
