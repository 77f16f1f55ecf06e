/*
 * Stores and reads reminder rows in a local SystemReminder table, and loads communications and
 * tasks whose definitions allow system reminders. Each method builds a DbExecuteSingleQuery from a
 * SQL constant, or from a string assembled at runtime in modifyIsActive. It attaches named
 * DbParameterSingleValue parameters that match the @ placeholders and runs the query through the
 * inherited _connector as a non-query, scalar or reader call. Reader methods resolve column
 * ordinals by name, walk the rows and close the reader before returning. Communication and Task
 * objects come from pairing a prepareIndexTable method, which resolves 32 ordinals in a fixed
 * order, with a create method that reads the row at those same positions.
 */
package mobile.touch.repository.reminder;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.systemreminder.SystemReminder;
import mobile.touch.domain.entity.task.Task;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Typed on EntityElement for the generic base, which supplies the _connector every query method
 * here uses; the reminder, communication and task methods below work with their own types instead.
 */
public class SystemReminderRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Counts communication definitions flagged with AllowSystemReminder = 1;
     * doesCommunicationAllowReminder treats any count above zero as true.
     */
    private static final String DoesCommunicationAllowReminderQuery =
            "select count(CommunicationDefinitionId) as cnt from dbo_CommunicationDefinition where AllowSystemReminder=1";

    /**
     * Task counterpart of the count above, read by doesTaskAllowReminder.
     */
    private static final String DoesTaskAllowReminderQuery =
            "select count(TaskDefinitionId) as cnt from dbo_TaskDefinition where AllowSystemReminder=1";

    private static final String LoadMinutesForIdQuery =
            "select art.Minutes from dbo_ActionReminderTime art where art.ActionReminderTimeId = @ActionReminderTimeId";

    /**
     * Inserts one reminder; each @ placeholder here needs a parameter of the same name in
     * addSystemReminder.
     */
    private static final String InsertSystemReminder =
            "insert into SystemReminder (NotificationId, Date, Text, Action, IsActive,LocationTitle) " +
                    " values (@NotificationId, @Date, @Text, @Action, @IsActive,@LocationTitle)";

    /**
     * Has no where clause, so it removes every row of SystemReminder.
     */
    private static final String DeleteAllSystemReminderQuery =
            "delete from SystemReminder ";

    /**
     * Removes the rows whose NotificationId equals the bound text value.
     */
    private static final String DeleteSystemReminderQuery =
            "delete from SystemReminder where NotificationId = @NotificationId";

    /**
     * Column list read back by loadAllSystemReminders through ordinals looked up by name, so
     * renaming a column here means changing the getOrdinal names there too.
     */
    private static final String SelectAllSystemReminderQuery =
            "select NotificationId, Date, Text, Action, IsActive, LocationTitle from SystemReminder";

    /**
     * Joins communications to definitions with AllowSystemReminders = 1 and keeps rows whose
     * SystemReminderTimeId is above 1. Because it selects *, the result must expose every column
     * name that prepareIndexTableForCommunication resolves.
     */
    private static final String SelectCommunicationAllowReminderQuery =
            "select * from dbo_Communication cm" +
                    "\tjoin (select * from dbo_CommunicationDefinition where AllowSystemReminders = 1) cmd " +
                    "on cm.CommunicationDefinitionId = cmd.CommunicationDefinitionId " +
                    "where SystemReminderTimeId is not null and SystemReminderTimeId > 1";

    private static final String SelectIsActiveQuery =
            "select IsActive from dbo_AspectDefinitionUserConfiguration " +
                    "where EntityElementId = -1 and EntityId = 716 and AppUserId = @AppUserId";

    /**
     * Same column list as the select-all query, narrowed to one NotificationId.
     */
    private static final String SelectSystemReminderQuery =
            "select NotificationId, Date, Text, Action, IsActive, LocationTitle from SystemReminder where NotificationId = @NotificationId";

    /**
     * Task version of the communication join: definitions with AllowSystemReminders = 1, rows with
     * SystemReminderTimeId above 1, and select * feeding prepareIndexTableForTask.
     */
    private static final String SelectTaskAllowReminderQuery =
            "select * from dbo_Task tsk" +
                    "\tjoin (select * from dbo_TaskDefinition where AllowSystemReminders = 1) tskd " +
                    "on tsk.TaskDefinitionId = tskd.TaskDefinitionId " +
                    "where SystemReminderTimeId is not null and SystemReminderTimeId > 1";

    /**
     * Has no where clause, so every reminder row gets the same IsActive value.
     */
    private static final String SetAllIsActiveQuery =
            "update SystemReminder set IsActive = @IsActive";

    public SystemReminderRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Inserts one reminder row with all six columns. Each argument is bound with its DbType: Text
     * for the id and the strings, DateTime for the date, and Integer for isActive. The insert runs
     * as a non-query, so nothing is read back.
     */
    public void addSystemReminder(String id, Date date, String text, String action, Integer isActive, String locationTitle )
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.InsertSystemReminder);
        // Parameters are added in a different order from the insert's columns; each one carries
        // the name of the placeholder it fills.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();


        DbParameterSingleValue textParameter = new DbParameterSingleValue();
        textParameter.setName("@Text");
        textParameter.setType(DbType.Text);
        textParameter.addValue(text);
        parameterList.add(textParameter);

        DbParameterSingleValue actionParameter = new DbParameterSingleValue();
        actionParameter.setName("@Action");
        actionParameter.setType(DbType.Text);
        actionParameter.addValue(action);
        parameterList.add(actionParameter);

        DbParameterSingleValue isActiveParameter = new DbParameterSingleValue();
        isActiveParameter.setName("@IsActive");
        isActiveParameter.setType(DbType.Integer);
        isActiveParameter.addValue(isActive);
        parameterList.add(isActiveParameter);

        DbParameterSingleValue notificationIdParameter = new DbParameterSingleValue();
        notificationIdParameter.setName("@NotificationId");
        notificationIdParameter.setType(DbType.Text);
        notificationIdParameter.addValue(id);
        parameterList.add(notificationIdParameter);

        DbParameterSingleValue dateParameter = new DbParameterSingleValue();
        dateParameter.setName("@Date");
        dateParameter.setType(DbType.DateTime);
        dateParameter.addValue(date);
        parameterList.add(dateParameter);

        DbParameterSingleValue locationTitleParameter = new DbParameterSingleValue();
        locationTitleParameter.setName("@LocationTitle");
        locationTitleParameter.setType(DbType.Text);
        locationTitleParameter.addValue(locationTitle);
        parameterList.add(locationTitleParameter);

        query.setQueryTemplate(SystemReminderRepository.InsertSystemReminder);
        query.setParameterList(parameterList);

        // Runs the insert without reading any result.
        _connector.executeNonQuery(query);

    }

    /**
     * Clears the whole table in one statement that takes no parameters.
     */
    public void deleteAllSystemReminders()  throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.DeleteAllSystemReminderQuery);

        _connector.executeNonQuery(query);
    }

    /**
     * Deletes one reminder by id, but first loads it through selectSystemReminder. When no row
     * matches, the method returns without issuing a delete, so an unknown id changes nothing.
     */
    public void deleteSystemReminder(String systemReminderId)  throws Exception
    {
        SystemReminder systemReminder = this.selectSystemReminder(systemReminderId);

        if (systemReminder != null)
        {
            // Built without a template; the delete template is attached further down, before
            // execution.
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue notificationIdParameter = new DbParameterSingleValue();
            notificationIdParameter.setName("@NotificationId");
            notificationIdParameter.setType(DbType.Text);
            notificationIdParameter.addValue(systemReminderId);
            parameterList.add(notificationIdParameter);

            query.setQueryTemplate(SystemReminderRepository.DeleteSystemReminderQuery);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
        }
    }

    /**
     * Returns true only when the count query yields a non-null value greater than zero; a null
     * scalar or a count of 0 both leave the result false.
     */
    public boolean doesCommunicationAllowReminder() throws Exception
    {
        boolean result = false;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.DoesCommunicationAllowReminderQuery);

        // The cast requires the scalar to be an Integer or null.
        Integer count = (Integer) _connector.executeScalar(query);

        if (count != null)
        {
            if (count > 0)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same rule as doesCommunicationAllowReminder, applied to task definitions: a count of 2 gives
     * true, while 0 or null gives false.
     */
    public boolean doesTaskAllowReminder() throws Exception
    {
        boolean result = false;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.DoesTaskAllowReminderQuery);

        Integer count = (Integer) _connector.executeScalar(query);

        if (count != null)
        {
            if (count > 0)
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public EntityElement find(EntityIdentity identity) throws Exception
    {
        return null;
    }

    /**
     * Reads every reminder row into a new list; an empty table yields an empty list rather than
     * null.
     */
    public List<SystemReminder> loadAllSystemReminders() throws Exception
    {
        List<SystemReminder> listOfSystemReminder = new ArrayList<SystemReminder>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.SelectAllSystemReminderQuery);

        IDataReader reader = _connector.executeReader(query);

        // Ordinals are resolved once, before the loop, and reused for each row.
        int notificationIdOrdinal = reader.getOrdinal("NotificationId");
        int dateOrdinal = reader.getOrdinal("Date");
        int textOrdinal = reader.getOrdinal("Text");
        int actionOrdinal = reader.getOrdinal("Action");
        int isActiveOrdinal = reader.getOrdinal("IsActive");
        int locationTitleOrdinal = reader.getOrdinal("LocationTitle");

        // Each pass builds one SystemReminder from the current row's six columns, read at the
        // ordinals found above.
        while (reader.nextResult())
        {
            String notificationId = reader.getNString(notificationIdOrdinal);
            Date date = reader.getNDateTime(dateOrdinal);
            String text = reader.getNString(textOrdinal);
            String action = reader.getNString(actionOrdinal);
            Integer isActive = reader.getNInt32(isActiveOrdinal);
            String locationTitle = reader.getNString(locationTitleOrdinal);

            SystemReminder systemReminder = new SystemReminder(notificationId, date, text, action, isActive, locationTitle);

            listOfSystemReminder.add(systemReminder);
        }

        // Closed after the loop, once the list is complete.
        reader.close();

        return listOfSystemReminder;
    }

    /**
     * Returns the Minutes value for the given reminder-time id, or null when no row matches,
     * because result starts as null and is set only inside the loop. If several rows came back,
     * the last one read would win, since each pass overwrites result.
     */
    public Integer loadMinutesForId(int actionReminderTimeId) throws Exception
    {
        Integer result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.LoadMinutesForIdQuery);
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue textParameter = new DbParameterSingleValue();
        textParameter.setName("@ActionReminderTimeId");
        textParameter.setType(DbType.Integer);
        textParameter.addValue(actionReminderTimeId);
        parameterList.add(textParameter);

        // The template was passed to the constructor, so only the parameters are set here.
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int notificationIdOrdinal = reader.getOrdinal("Minutes");

        while (reader.nextResult())
        {
            // Uses getInt32 rather than getNInt32, so Minutes is read as a plain int and then
            // boxed into result.
            result = reader.getInt32(notificationIdOrdinal);
        }

        reader.close();

        return result;
    }

    @Override
    public EntityElement modify(EntityElement entity) throws Exception
    {
        return null;
    }

    /**
     * Updates only the fields passed as non-null for the reminder with the given id; null
     * arguments leave their columns untouched. The SET clause is built in the order Date, Text,
     * Action, IsActive, and each column added brings a parameter of the same name.
     */
    public void modifyIsActive(String id, Date date, String text, String action, Integer isActive)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        StringBuilder stringQuery = new StringBuilder();
        stringQuery.append("update ");
        stringQuery.append("SystemReminder ");
        stringQuery.append("set ");

        if (date != null)
        {
            // Date, Text and Action are each followed by ", ". IsActive is the last possible
            // column and gets no separator.
            stringQuery.append("Date = @Date");
            stringQuery.append(", ");

            DbParameterSingleValue dateParameter = new DbParameterSingleValue();
            dateParameter.setName("@Date");
            dateParameter.setType(DbType.DateTime);
            dateParameter.addValue(date);
            parameterList.add(dateParameter);
        }

        if (text != null)
        {
            stringQuery.append("Text = @Text");
            stringQuery.append(", ");

            DbParameterSingleValue textParameter = new DbParameterSingleValue();
            textParameter.setName("@Text");
            textParameter.setType(DbType.Text);
            textParameter.addValue(text);
            parameterList.add(textParameter);
        }

        if (action != null)
        {
            stringQuery.append("Action = @Action");
            stringQuery.append(", ");

            DbParameterSingleValue actionParameter = new DbParameterSingleValue();
            actionParameter.setName("@Action");
            actionParameter.setType(DbType.Text);
            actionParameter.addValue(action);
            parameterList.add(actionParameter);
        }

        // When isActive is given, it closes the list, so any ", " left by earlier columns acts as
        // a real separator.
        if (isActive != null)
        {
            stringQuery.append("IsActive = @IsActive");

            DbParameterSingleValue dateParameter = new DbParameterSingleValue();
            dateParameter.setName("@IsActive");
            dateParameter.setType(DbType.Integer);
            dateParameter.addValue(isActive);
            parameterList.add(dateParameter);
        }
        else
        {
            // Without IsActive, the last appended column ends in ", ", which is cut here. Example:
            // with date and text set and action and isActive null, the text is "update
            // SystemReminder set Date = @Date, Text = @Text, ". Dropping two characters leaves
            // "...Text = @Text" ahead of the where clause. The builder holds only fixed fragments,
            // so a comma appears only when a separator was added.
            if(stringQuery.toString().contains(","))
            {
                // drop the trailing ", " separator
                stringQuery.setLength(stringQuery.length() - 2);
            }
        }

        // The NotificationId filter is appended whichever fields were set, so the update reaches
        // only rows with that id.
        stringQuery.append(" where ");
        stringQuery.append(" NotificationId = @NotificationId");

        DbParameterSingleValue notificationIdParameter = new DbParameterSingleValue();
        notificationIdParameter.setName("@NotificationId");
        notificationIdParameter.setType(DbType.Text);
        notificationIdParameter.addValue(id);
        parameterList.add(notificationIdParameter);

        String queryText = stringQuery.toString();

        // The template is the assembled string rather than a constant, because the column list
        // changes from call to call.
        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);
    }

    /**
     * Returns one Communication per row of the join query, in reader order; no rows gives an empty
     * list.
     */
    public List<Communication> selectCommunicationAllowReminderQuery() throws Exception
    {
        List<Communication> listOfCommunication = new ArrayList<Communication>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.SelectCommunicationAllowReminderQuery);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            // The ordinal table is rebuilt for each row by prepareIndexTableForCommunication and
            // handed to the method that reads that row.
            Integer[] indexTable = prepareIndexTableForCommunication(reader);
            Communication communication = createCommunicationEntityFromData(reader, indexTable);
            listOfCommunication.add(communication);
        }

        reader.close();

        return listOfCommunication;
    }

    /**
     * Returns the current user's IsActive setting and defaults to true. It becomes false only when
     * some row holds a non-null 0; no row, a null value or any non-zero value leave it true.
     * Example: values 1 then 0 give false, and a later 1 would not switch it back.
     */
    public boolean selectIsActive() throws Exception
    {
        boolean isActive = true;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.SelectIsActiveQuery);
        // The user id is taken from the application context's application info, so each user gets
        // their own result.
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue textParameter = new DbParameterSingleValue();
        textParameter.setName("@AppUserId");
        textParameter.setType(DbType.Integer);
        textParameter.addValue(userId);
        parameterList.add(textParameter);

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int isActiveOrdinal = reader.getOrdinal("IsActive");

        while (reader.nextResult())
        {
            Integer isActiveValue = reader.getNInt32(isActiveOrdinal);

            if(isActiveValue != null)
            {
                if(isActiveValue == 0)
                {
                    isActive = false;
                }
            }
        }

        reader.close();

        return isActive;
    }

    /**
     * Returns the reminder with the given NotificationId, or null when none exists;
     * deleteSystemReminder relies on that null to skip the delete.
     */
    public SystemReminder selectSystemReminder(String systemReminderId) throws Exception
    {
        SystemReminder systemReminder = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.SelectSystemReminderQuery);
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue notificationParameter = new DbParameterSingleValue();
        notificationParameter.setName("@NotificationId");
        notificationParameter.setType(DbType.Text);
        notificationParameter.addValue(systemReminderId);
        parameterList.add(notificationParameter);

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // NotificationId is not among these ordinals: the returned object takes its id from the
        // argument, not from the row.
        int dateOrdinal = reader.getOrdinal("Date");
        int textOrdinal = reader.getOrdinal("Text");
        int actionOrdinal = reader.getOrdinal("Action");
        int isActiveOrdinal = reader.getOrdinal("IsActive");
        int locationTitleOrdinal = reader.getOrdinal("LocationTitle");

        while (reader.nextResult())
        {
            Date date = reader.getNDateTime(dateOrdinal);
            String text = reader.getNString(textOrdinal);
            String action = reader.getNString(actionOrdinal);
            Integer isActive = reader.getNInt32(isActiveOrdinal);
            String locationTitle = reader.getNString(locationTitleOrdinal);

            // Each pass replaces the previous object, so with several matching rows the last one
            // is returned.
            systemReminder = new SystemReminder(systemReminderId, date, text, action, isActive, locationTitle);

        }

        reader.close();

        return systemReminder;
    }

    /**
     * Task counterpart of selectCommunicationAllowReminderQuery: one Task per joined row, ordinals
     * rebuilt for each row, and an empty list when nothing matches.
     */
    public List<Task> selectTaskAllowReminderQuery() throws Exception
    {
        List<Task> listOfTasks = new ArrayList<Task>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SystemReminderRepository.SelectTaskAllowReminderQuery);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            Integer[] indexTable = prepareIndexTableForTask(reader);
            Task task = createTaskEntityFromData(reader, indexTable);
            listOfTasks.add(task);
        }

        reader.close();

        return listOfTasks;
    }

    /**
     * Sets IsActive on every reminder row at once to the given value, bound as an Integer
     * parameter.
     */
    public void setAllIsActive(Integer isActive) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@IsActive");
        partySummaryIdParam.setType(DbType.Integer);
        partySummaryIdParam.addValue(isActive);
        parameterList.add(partySummaryIdParam);

        query.setQueryTemplate(SystemReminderRepository.SetAllIsActiveQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);
    }

    /**
     * Reads one communication row at the ordinals in indexTable and passes the values to the
     * Communication constructor in the same order. Position i of indexTable must hold the column
     * that the read at position i expects, as laid out by prepareIndexTableForCommunication.
     * Columns read with getInt32, getBoolean or getDateTime are taken as plain values, and the
     * getN reads supply the rest.
     */
    protected Communication createCommunicationEntityFromData(IDataReader reader, Integer[] indexTable) throws Exception
    {
        Integer communicationId = reader.getInt32(indexTable[0]);
        Integer communicationDefinitionId = reader.getInt32(indexTable[1]);
        Integer communicationContentDefinitionId = reader.getNInt32(indexTable[2]);
        Integer creatorPartyRoleId = reader.getInt32(indexTable[3]);
        Date dateCreated = reader.getDateTime(indexTable[4]);
        Integer ownerPartyRoleId = reader.getInt32(indexTable[5]);
        Integer customerPartyRoleId = reader.getInt32(indexTable[6]);
        Integer customerAgentPartyRoleId = reader.getNInt32(indexTable[7]);
        Integer communicationStatusId = reader.getInt32(indexTable[8]);
        Integer taskPriorityId = reader.getInt32(indexTable[9]);
        Date datePlannedStart = reader.getNDateTime(indexTable[10]);
        Date datePlannedEnd = reader.getNDateTime(indexTable[11]);
        Date dateInitiated = reader.getNDateTime(indexTable[12]);
        Date dateCompleted = reader.getNDateTime(indexTable[13]);
        Integer direction = reader.getInt32(indexTable[14]);
        Integer toAddressId = reader.getNInt32(indexTable[15]);
        Integer fromAddressId = reader.getNInt32(indexTable[16]);
        String subject = reader.getNString(indexTable[17]);
        String content = reader.getNString(indexTable[18]);
        String outcome = reader.getNString(indexTable[19]);
        Boolean isEffective = reader.getNBoolean(indexTable[20]);
        Date dateSystemStart = reader.getNDateTime(indexTable[21]);
        Date dateSystemEnd = reader.getNDateTime(indexTable[22]);
        // IsApproved is the only column whose empty value is replaced here: isDBNull turns it into
        // Boolean.FALSE instead of reading it.
        Boolean isApproved = reader.isDBNull(indexTable[23]) ? Boolean.FALSE : reader.getBoolean(indexTable[23]);
        boolean isAdditionalActivity = reader.getBoolean(indexTable[24]);
        Integer totalTimeSpent = reader.getNInt32(indexTable[25]);
        Integer auditedCommunicationId = reader.getNInt32(indexTable[26]);
        Integer auditedUserId = reader.getNInt32(indexTable[27]);
        Boolean allDay = reader.getNBoolean(indexTable[28]);
        Integer systemReminderTimeId = reader.getNInt32(indexTable[29]);
        Integer isRAOBased = reader.getNInt32(indexTable[30]);
        Integer usedRAOIndicatorDefinitionId = reader.getNInt32(indexTable[31]);

        Communication entity = new Communication(communicationId, communicationDefinitionId, communicationContentDefinitionId,
                creatorPartyRoleId, dateCreated, ownerPartyRoleId, customerPartyRoleId, customerAgentPartyRoleId,
                communicationStatusId, taskPriorityId, datePlannedStart, datePlannedEnd, dateInitiated, dateCompleted,
                direction, toAddressId, fromAddressId, subject, content, outcome, isEffective, dateSystemStart, dateSystemEnd,
                isApproved, isAdditionalActivity, totalTimeSpent, auditedCommunicationId, auditedUserId, allDay, systemReminderTimeId,
                isRAOBased, usedRAOIndicatorDefinitionId);

        return entity;
    }

    /**
     * Task counterpart: reads 32 columns at the ordinals from prepareIndexTableForTask and passes
     * them by position to the Task constructor. The id, definition id, priority id and creator
     * party role id are read into int, DateCreated uses getDateTime, and the other columns use the
     * getN reads.
     */
    private Task createTaskEntityFromData(IDataReader reader, Integer[] indexTable) throws Exception
    {
        int id = reader.getInt32(indexTable[0]);
        int taskDefinitionId = reader.getInt32(indexTable[1]);
        Date dateCreated = reader.getDateTime(indexTable[2]);
        Integer taskStatusId = reader.getNInt32(indexTable[3]);
        int taskPriorityId = reader.getInt32(indexTable[4]);
        String title = reader.getNString(indexTable[5]);
        String content = reader.getNString(indexTable[6]);
        Date dateActivityStart = reader.getNDateTime(indexTable[7]);
        Date dateActivityEnd = reader.getNDateTime(indexTable[8]);
        Date datePlannedStart = reader.getNDateTime(indexTable[9]);
        Date datePlannedEnd = reader.getNDateTime(indexTable[10]);
        Date dateResolvedStart = reader.getNDateTime(indexTable[11]);
        Date dateResolvedEnd = reader.getNDateTime(indexTable[12]);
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


        Task entity =
                new Task(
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
                        systemReminderTimeId);

        return entity;
    }

    /**
     * Resolves the ordinals of 32 communication columns by name, in the exact order
     * createCommunicationEntityFromData reads them. Inserting or reordering an entry shifts every
     * later index and mismatches the fields unless both methods change together.
     */
    private Integer[] prepareIndexTableForCommunication(IDataReader reader)
    {
        Integer[] result =
                {
                        reader.getOrdinal("CommunicationId"),
                        reader.getOrdinal("CommunicationDefinitionId"),
                        reader.getOrdinal("CommunicationContentDefinitionId"),
                        reader.getOrdinal("CreatorPartyRoleId"),
                        reader.getOrdinal("DateCreated"),
                        reader.getOrdinal("OwnerPartyRoleId"),
                        reader.getOrdinal("CustomerPartyRoleId"),
                        reader.getOrdinal("CustomerAgentPartyRoleId"),
                        reader.getOrdinal("CommunicationStatusId"),
                        reader.getOrdinal("TaskPriorityId"),
                        reader.getOrdinal("DatePlannedStart"),
                        reader.getOrdinal("DatePlannedEnd"),
                        reader.getOrdinal("DateInitiated"),
                        reader.getOrdinal("DateCompleted"),
                        reader.getOrdinal("Direction"),
                        reader.getOrdinal("ToAddressId"),
                        reader.getOrdinal("FromAddressId"),
                        reader.getOrdinal("Subject"),
                        reader.getOrdinal("Content"),
                        reader.getOrdinal("Outcome"),
                        reader.getOrdinal("IsEffective"),
                        reader.getOrdinal("DateSystemStart"),
                        reader.getOrdinal("DateSystemEnd"),
                        reader.getOrdinal("IsApproved"),
                        reader.getOrdinal("IsAdditionalActivity"),
                        reader.getOrdinal("TotalTimeSpent"),
                        reader.getOrdinal("AuditedCommunicationId"),
                        reader.getOrdinal("AuditedUserId"),
                        reader.getOrdinal("AllDay"),
                        reader.getOrdinal("SystemReminderTimeId"),
                        reader.getOrdinal("IsRAOBased"),
                        reader.getOrdinal("UsedRAOIndicatorDefinitionId")
                };

        return result;
    }

    /**
     * Same contract for tasks: 32 ordinals in the order createTaskEntityFromData expects, so the
     * two methods must change in step.
     */
    private Integer[] prepareIndexTableForTask(IDataReader reader)
    {
        Integer[] result =
                {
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
