/*
 * Reads communication definition data from the database through parameterised SQL templates run by
 * DbExecuteSingleQuery. Each public read builds a query, binds @CommunicationDefinitionId where it
 * needs one, and runs it through a connector. It then turns the reader or scalar result into a
 * list, an entity, an Integer or a boolean. getCommunicationDefinition hands row mapping to
 * fillEntityWithData, which depends on the column aliases of SelectQuery.
 * getCommunicationDefinition takes its connector from DataBaseManager, while the other reads use
 * the inherited _connector, and each reader opened here is closed in a finally block.
 */
package mobile.touch.repository.communication;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.communication.CommunicationDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class CommunicationDefinitionRepository
        extends GenericBaseDbEntityRepository<EntityElement> 
{
	/**
	 * Returns each distinct ActionDefinitionAvailabilityId among definitions that match the fixed
	 * AddressTypeEntityId and whose status carries a marker from the listed marker definitions.
	 * The inner join drops definitions with no matching marker, and DISTINCT removes repeats when
	 * a status has several matching markers or several definitions share an id.
	 */
	private static final String SelectActionDefinitionAvailabilityId =
			"SELECT DISTINCT cd.ActionDefinitionAvailabilityId "
			+ "FROM dbo_CommunicationDefinition cd "
			+ "JOIN dbo_StatusMarker sm ON sm.StatusId = cd.StatusId AND sm.StatusMarkerDefinitionId IN (2,5) "
			+ "WHERE cd.AddressTypeEntityId = 38";

	/**
	 * Produces a single-column row with value 1 when any communication definition or task
	 * definition has AllowSystemReminders set. UNION, not UNION ALL, merges the identical rows
	 * from both tables, so the result has at most one row, and none when neither table has the
	 * flag.
	 */
	private static final String SelectAllowSystemRemindersDefinitionsQuery =
			"SELECT 1 as AllowSystemReminders FROM dbo_CommunicationDefinition WHERE AllowSystemReminders = 1 "
					+ "UNION SELECT 1 as AllowSystemReminders FROM dbo_TaskDefinition WHERE AllowSystemReminders = 1 ";

	private static final String SelectQuery =
			"select " +
				"com.CommunicationDefinitionId as CommunicationDefinitionId, " +
				"com.CreatorPartyRoleId as CreatorPartyRoleId, " +
				"com.Name as Name, " +
				"com.ShortName as ShortName, " +
				"com.Description as Description, " +
				"com.StatusId as StatusId, " +
				"com.AvailabilityRuleSetId as AvailabilityRuleSetId, " +
				"com.StatusWorkflowDefinitionId as StatusWorkflowDefinitionId, " +
				"com.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
				"com.IsBiDirectional as IsBiDirectional, " +
				"com.AddressTypeEntityId as AddressTypeEntityId, " +
				"com.AutomaticallyMarkAsNotDone as AutomaticallyMarkAsNotDone, " +
				"com.CommunicationLackIsRequired as CommunicationLackIsRequired, " +
				"com.SystemLackReasonId as SystemLackReasonId, " +
				"isd.BinaryDataId as IncomingSmallIconId, " +
				"isd2.BinaryDataId as SmallIconId, " +
				"isd3.BinaryDataId as IncomingBigIconId, " +
				"isd4.BinaryDataId as BigIconId, " +
				"isd5.BinaryDataId as IncomingCalendarIconId, " +
				"isd6.BinaryDataId as CalendarIconId, " +
				"com.ActivityContextFilterDefinitionId as ActivityContextFilterDefinitionId, " +
				"com.ManualExecuteRuleSetId as ManualExecuteRuleSetId, " +
				"com.ActivityStereotypeId as ActivityStereotypeId, " +
				"com.ModificationRuleSetId as ModificationRuleSetId, " +
				"com.MultipleRegistrationRuleSetId as MultipleRegistrationRuleSetId, " +
				"com.AllowSystemReminders as AllowSystemReminders, " +
				"com.DefaultSystemReminderTimeId as DefaultSystemReminderTimeId " +
           "from dbo_CommunicationDefinition com " +
           "left outer join dbo_IconSetDetail isd on isd.EntityId=140 and isd.EntityElementId=com.CommunicationDefinitionId and isd.Type='IncomingSmallIconId' " +
           "left outer join dbo_IconSetDetail isd2 on isd2.EntityId=140 and isd2.EntityElementId=com.CommunicationDefinitionId and isd2.Type='SmallIconId' " +
           "left outer join dbo_IconSetDetail isd3 on isd3.EntityId=140 and isd3.EntityElementId=com.CommunicationDefinitionId and isd3.Type='IncomingBigIconId' " +
           "left outer join dbo_IconSetDetail isd4 on isd4.EntityId=140 and isd4.EntityElementId=com.CommunicationDefinitionId and isd4.Type='BigIconId' " +
           "left outer join dbo_IconSetDetail isd5 on isd5.EntityId=140 and isd5.EntityElementId=com.CommunicationDefinitionId and isd5.Type='IncomingCalendarIconId' " +
           "left outer join dbo_IconSetDetail isd6 on isd6.EntityId=140 and isd6.EntityElementId=com.CommunicationDefinitionId and isd6.Type='CalendarIconId' " +
           "where com.CommunicationDefinitionId = @CommunicationDefinitionId";
	
	/**
	 * Selects a single column for one definition so that getStatusWorkflowDefinitionId can run it
	 * as a scalar query.
	 */
	private static final String SelectStatusWorkflowDefinitionId =
			"select "
			+ "\tStatusWorkflowDefinitionId "
			+ "from "
			+ "\tdbo_CommunicationDefinition "
			+ "where "
			+ "\tCommunicationDefinitionId = @CommunicationDefinitionId";

	public CommunicationDefinitionRepository(RepositoryIdentity identity)
			throws Exception
	{
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception 
	{
	 return null;
	}
	
	/**
	 * Collects the ids returned by SelectActionDefinitionAvailabilityId, one per row. The list is
	 * created lazily on the first row, so a query with no rows returns null rather than an empty
	 * list, and callers must check for null.
	 */
	public List<Integer> getActionDefinitionAvailabilityIdList()
			throws Exception 
	{
		List<Integer> resList = null;
	
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectActionDefinitionAvailabilityId);
		// The reader is opened before the try, so a failing executeReader leaves nothing to close.
		IDataReader reader = _connector.executeReader(query);
		try
		{
		while(reader.nextResult())

		{
			int actionDefinitionAvailabilityIdIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
		
			// getInt32 is read without an isDBNull check, so this path expects the column to hold
			// a value on every row.
			Integer actionDefinitionAvailabilityId = reader.getInt32(actionDefinitionAvailabilityIdIdx);
			if (resList == null)
			{
				resList = new ArrayList<Integer>();
			}
			resList.add(actionDefinitionAvailabilityId);
		}
		}
		finally
		{
		reader.close();
		}
	
		return resList;
	}

	/**
	 * Returns null when no row comes back for the given id; otherwise it builds a
	 * CommunicationDefinition from the first row only. For example, an id with no row leaves
	 * entity at its initial null, and the finally block still closes the reader.
	 */
	public CommunicationDefinition getCommunicationDefinition(int communicationDefinitionId)
			throws Exception
	{	
		CommunicationDefinition entity = null;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// The parameter name must match the @CommunicationDefinitionId placeholder in SelectQuery,
		// and the value is bound as an integer instead of being concatenated into the SQL.
		DbParameterSingleValue parameter = new DbParameterSingleValue();
		parameter.setName("@CommunicationDefinitionId");
		parameter.setType(DbType.Integer);
		parameter.addValue(communicationDefinitionId);
		parameterList.add(parameter);
		
		query.setQueryTemplate(SelectQuery);
		query.setParameterList(parameterList);
		
		// Unlike the other reads, this one gets its connector from the DataBaseManager singleton
		// rather than the inherited _connector.
		IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		
		IDataReader reader =  connector.executeReader(query);
		
		try
		{
		// An if, not a loop: any further rows, for instance from duplicate icon details, are
		// ignored.
		if (reader.nextResult())
		{
			entity = new CommunicationDefinition();
			fillEntityWithData(entity, reader);
		}
		}
		finally
		{
		reader.close();
		}
		
		return entity;
	}
	
	/**
	 * Returns the workflow id of one definition, or null when the scalar result is null.
	 */
	public Integer getStatusWorkflowDefinitionId(int communicationDefinitionId)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue communicationDefinitionIdParameter = new DbParameterSingleValue(); 
		communicationDefinitionIdParameter.setName("@CommunicationDefinitionId");
		communicationDefinitionIdParameter.setType(DbType.Integer);
		communicationDefinitionIdParameter.addValue(communicationDefinitionId);
		parameterList.add(communicationDefinitionIdParameter);

		query.setQueryTemplate(SelectStatusWorkflowDefinitionId);
		query.setParameterList(parameterList);

		Integer result = null;

		Object scalar = _connector.executeScalar(query);

		if (scalar != null)
		{
			// Integer.class.cast throws ClassCastException for any other runtime type, such as
			// Long, so the column must come back as an Integer.
			result = Integer.class.cast(scalar);
		}

		return result;
	}

	/**
	 * Answers whether reminders are allowed on any communication or task definition by checking
	 * only whether the scalar result is non-null. The value itself, which is 1 whenever present,
	 * is not inspected.
	 */
	public boolean isAnyAllowSystemRemindersActivityDefinition()
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectAllowSystemRemindersDefinitionsQuery);
		Object scalar = _connector.executeScalar(query);
		return scalar != null;
	}
	
	@Override
	public EntityElement modify(EntityElement item)
			throws Exception
	{
		return null;
	}
	
	/**
	 * Maps the current reader row onto entity. Each column position is first resolved by alias, so
	 * the mapping does not depend on column order in SelectQuery. Columns that may be NULL are
	 * guarded with isDBNull, and the rest are read directly.
	 */
	protected void fillEntityWithData(CommunicationDefinition entity, IDataReader reader)
	{
		int communicationDefinitionIdIdx = reader.getOrdinal("CommunicationDefinitionId");
		int creatorPartyRoleIdIdx = reader.getOrdinal("CreatorPartyRoleId");
		int nameIdx = reader.getOrdinal("Name");
		int shortNameIdx = reader.getOrdinal("ShortName");
		int descriptionIdx = reader.getOrdinal("Description");
		int statusIdIdx = reader.getOrdinal("StatusId");
		int availabilityRuleSetIdIdx = reader.getOrdinal("AvailabilityRuleSetId");
		int statusWorkflowDefinitionIdIdx = reader.getOrdinal("StatusWorkflowDefinitionId");
		int actionDefinitionAvailabilityIdIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
		int isBiDirectionalIdx = reader.getOrdinal("IsBiDirectional");
		int addressTypeEntityIdIdx = reader.getOrdinal("AddressTypeEntityId");
		int automaticallyMarkAsNotDoneIdx = reader.getOrdinal("AutomaticallyMarkAsNotDone");
		int communicationLackIsRequiredIdx = reader.getOrdinal("CommunicationLackIsRequired");
		int systemLackReasonIdIdx = reader.getOrdinal("SystemLackReasonId");
		int incomingSmallIconIdIdx = reader.getOrdinal("IncomingSmallIconId");
		int smallIconIdIdx = reader.getOrdinal("SmallIconId");
		int incomingBigIconIdIdx = reader.getOrdinal("IncomingBigIconId");
		int bigIconIdIdx = reader.getOrdinal("BigIconId");
		int incomingCalendarIconIdIdx = reader.getOrdinal("IncomingCalendarIconId");
		int calendarIconIdIdx = reader.getOrdinal("CalendarIconId");
		int activityContextFilterDefinitionIdIdx = reader.getOrdinal("ActivityContextFilterDefinitionId");
		int manualExecuteRuleSetIdIdx = reader.getOrdinal("ManualExecuteRuleSetId");
		int activityStereotypeIdIdx = reader.getOrdinal("ActivityStereotypeId");
		int modificationRuleSetIdIdx = reader.getOrdinal("ModificationRuleSetId");
		int multipleRegistrationRuleSetIdIdx = reader.getOrdinal("MultipleRegistrationRuleSetId");
		int allowSystemRemindersIdx = reader.getOrdinal("AllowSystemReminders");
		int defaultSystemReminderTimeIdx = reader.getOrdinal("DefaultSystemReminderTimeId");

		// Read without an isDBNull guard, like StatusId, StatusWorkflowDefinitionId,
		// ActionDefinitionAvailabilityId, IsBiDirectional, AddressTypeEntityId,
		// AutomaticallyMarkAsNotDone, CommunicationLackIsRequired and ActivityStereotypeId, so
		// these columns are expected to be non-NULL.
		Integer communicationDefinitionId = reader.getInt32(communicationDefinitionIdIdx);

		Integer creatorPartyRoleId;
		if (reader.isDBNull(creatorPartyRoleIdIdx)) {
			creatorPartyRoleId = null;
		}
		else {
			creatorPartyRoleId = reader.getInt32(creatorPartyRoleIdIdx);
		}

		String name;
		if (reader.isDBNull(nameIdx)) {
			name = null;
		}
		else {
			name = reader.getString(nameIdx);
		}

		String shortName;
		if (reader.isDBNull(shortNameIdx)) {
			shortName = null;
		}
		else {
			shortName = reader.getString(shortNameIdx);
		}

		String description;
		if (reader.isDBNull(descriptionIdx)) {
			description = null;
		}
		else {
			description = reader.getString(descriptionIdx);
		}

		Integer statusId = reader.getInt32(statusIdIdx);

		Integer availabilityRuleSetId;
		if (reader.isDBNull(availabilityRuleSetIdIdx)) {
			availabilityRuleSetId = null;
		}
		else {
			availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdIdx);
		}

		Integer statusWorkflowDefinitionId = reader.getInt32(statusWorkflowDefinitionIdIdx);
		Integer actionDefinitionAvailabilityId = reader.getInt32(actionDefinitionAvailabilityIdIdx);
		// IsBiDirectional, AutomaticallyMarkAsNotDone and CommunicationLackIsRequired stay as
		// Integer values and pass to the entity unchanged, not converted to Boolean.
		Integer isBiDirectional = reader.getInt32(isBiDirectionalIdx);
		Integer addressTypeEntityId = reader.getInt32(addressTypeEntityIdIdx);
		Integer automaticallyMarkAsNotDone = reader.getInt32(automaticallyMarkAsNotDoneIdx);
		Integer communicationLackIsRequired = reader.getInt32(communicationLackIsRequiredIdx);
		
		Integer systemLackReasonId;
		if (reader.isDBNull(systemLackReasonIdIdx)) {
			systemLackReasonId = null;
		}
		else {
			systemLackReasonId = reader.getInt32(systemLackReasonIdIdx);
		}
		
		// The six icon ids come from the left outer joins, so a NULL here means the definition has
		// no icon set detail of that Type.
		Integer incomingSmallIconId;
		if (reader.isDBNull(incomingSmallIconIdIdx)) {
			incomingSmallIconId = null;
		}
		else {
			incomingSmallIconId = reader.getInt32(incomingSmallIconIdIdx);
		}
		
		Integer smallIconId;
		if (reader.isDBNull(smallIconIdIdx)) {
			smallIconId = null;
		}
		else {
			smallIconId = reader.getInt32(smallIconIdIdx);
		}
		
		Integer incomingBigIconId;
		if (reader.isDBNull(incomingBigIconIdIdx)) {
			incomingBigIconId = null;
		}
		else {
			incomingBigIconId = reader.getInt32(incomingBigIconIdIdx);
		}
		
		Integer bigIconId;
		if (reader.isDBNull(bigIconIdIdx)) {
			bigIconId = null;
		}
		else {
			bigIconId = reader.getInt32(bigIconIdIdx);
		}
		
		Integer incomingCalendarIconId;
		if (reader.isDBNull(incomingCalendarIconIdIdx)) {
			incomingCalendarIconId = null;
		}
		else {
			incomingCalendarIconId = reader.getInt32(incomingCalendarIconIdIdx);
		}
		
		Integer calendarIconId;
		if (reader.isDBNull(calendarIconIdIdx)) {
			calendarIconId = null;
		}
		else {
			calendarIconId = reader.getInt32(calendarIconIdIdx);
		}
		
		Integer activityContextFilterDefinitionId;
		if (reader.isDBNull(activityContextFilterDefinitionIdIdx)) {
			activityContextFilterDefinitionId = null;
		}
		else {
			activityContextFilterDefinitionId = reader.getInt32(activityContextFilterDefinitionIdIdx);
		}
		
		Integer manualExecuteRuleSetId;
		if (reader.isDBNull(manualExecuteRuleSetIdIdx)) {
			manualExecuteRuleSetId = null;
		}
		else {
			manualExecuteRuleSetId = reader.getInt32(manualExecuteRuleSetIdIdx);
		}
		
		Integer activityStereotypeId = reader.getInt32(activityStereotypeIdIdx);
		
		Integer modificationRuleSetId;
		if (reader.isDBNull(modificationRuleSetIdIdx)) {
			modificationRuleSetId = null;
		}
		else {
			modificationRuleSetId = reader.getInt32(modificationRuleSetIdIdx);
		}

		// These three use the reader's getNInt32 and getNBoolean instead of an explicit isDBNull
		// check. AllowSystemReminders is the only column read as a Boolean.
		Integer multipleRegistrationRuleSetId = reader.getNInt32(multipleRegistrationRuleSetIdIdx);
		Boolean allowSystemReminders = reader.getNBoolean(allowSystemRemindersIdx);
		Integer defaultSystemReminderTime = reader.getNInt32(defaultSystemReminderTimeIdx);
		
		entity.setCommunicationDefinitionId(communicationDefinitionId);
		entity.setCreatorPartyRoleId(creatorPartyRoleId);
		entity.setName(name);
		entity.setShortName(shortName);
		entity.setDescription(description);
		entity.setStatusId(statusId);
		entity.setAvailabilityRuleSetId(availabilityRuleSetId);
		entity.setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
		entity.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
		entity.setIsBiDirectional(isBiDirectional);
		entity.setAddressTypeEntityId(addressTypeEntityId);
		entity.setAutomaticallyMarkAsNotDone(automaticallyMarkAsNotDone);
		entity.setCommunicationLackIsRequired(communicationLackIsRequired);
		// The SystemLackReasonId column is stored through setSystemLackId.
		entity.setSystemLackId(systemLackReasonId);
		entity.setIncomingSmallIconId(incomingSmallIconId);
		entity.setSmallIconId(smallIconId);
		entity.setIncomingBigIconId(incomingBigIconId);
		entity.setBigIconId(bigIconId);
		entity.setIncomingCalendarIconId(incomingCalendarIconId);
		entity.setCalendarIconId(calendarIconId);
		entity.setActivityContextFilterDefinitionId(activityContextFilterDefinitionId);
		entity.setManualExecuteRuleSetId(manualExecuteRuleSetId);
		entity.setActivityStereotypeId(activityStereotypeId);
		entity.setModificationRuleSetId(modificationRuleSetId);
		entity.setMultipleRegistrationRuleSetId(multipleRegistrationRuleSetId);
		entity.setAllowSystemReminders(allowSystemReminders);
		entity.setDefaultSystemReminderTimeId(defaultSystemReminderTime);

		// Set after every setter, so the final state is Unchanged whatever state the setters may
		// leave, marking the entity as just loaded.
		entity.setState(EntityState.Unchanged);
	}
}
