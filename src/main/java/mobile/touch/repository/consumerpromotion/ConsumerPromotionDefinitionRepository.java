/*
 * Loads a single consumer promotion definition by id, together with fields taken from its
 * promotion type and action definition availability, and fills in its schedule dates and
 * current/upcoming flags. It also lists the ids of definitions whose type has fixed registration
 * mode and initialization method values. find(Integer, Integer) wraps the id in an identity and
 * defers to find(EntityIdentity). That method runs SELECT_QUERY, builds the entity from the first
 * row, closes the reader and only then calls fillDates. fillDates issues its own schedule lookups.
 * modify writes nothing and returns its input.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRegistrationMode;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;

public class ConsumerPromotionDefinitionRepository extends AttributeSupportBaseRepository
{
	/**
	 * Returns one id column per matching definition. The inner join drops any definition whose
	 * promotion type row is missing. The filter values are literals in the SQL text, so changing
	 * them means editing this string.
	 */
	private static final String AUTOMATIC_CENTRAL_CONTRACTS_DEFINITIONS_QUERY =
		"select " +
		"	cpd.ConsumerPromotionDefinitionId " +
		"from " +
		"dbo_ConsumerPromotionDefinition cpd " +
		"	inner join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId " +
		"where " +
		"	cpt.ConsumerPromotionRegistrationModeId in (2,3) " +
		"	and " +
		"	cpt.InitializationMethod = 4";
	/**
	 * Fetches one definition by primary key. The inner join to the promotion type means a
	 * definition without a type row yields no row, and find then returns null. The left join to
	 * the availability table lets ActionDefinitionAvailabilityName come back null when no
	 * availability row matches. The column aliases must stay equal to the names find passes to
	 * getOrdinal.
	 */
	private final static String SELECT_QUERY =
		"SELECT " +
		"	cpd.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " +
		"	cpd.ConsumerPromotionTypeId as ConsumerPromotionTypeId, " +
		"	cpd.Name as Name, " +
		"	cpd.Description as Description, " +
		"	cpd.MinimumDuration as MinimumDuration, " +
		"	cpd.PlannedCost as PlannedCost, " +
		"	cpd.StatusWorkflowDefinitionId as StatusWorkflowDefinitionId, " +
		"	cpd.StatusId as StatusId, " +
		"	cpd.AvailabilityRuleSetId as AvailabilityRuleSetId, " +
		"	cpd.RequiredRuleSetId as RequiredRuleSetId, " +
		"	cpd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
		"	cpd.CreatorPartyRoleId as CreatorPartyRoleId, " +
		"	cpd.ActionMultiplicityModeId as ActionMultiplicityModeId, " +
		"	cpd.PromotionalCampaignId as PromotionalCampaignId, " +
		"	cpt.ConsumerPromotionRegistrationModeId as ConsumerPromotionRegistrationModeId, " +
		"	cpt.InitializationMethod as ConsumerPromotionTypeInitializationMethod, " +
		"   cpd.Cost as Cost, " +
		"	cpd.SelectedBudgetUseDefinitionId as SelectedBudgetUseDefinitionId, " +
		"	cpd.SelectedBudgetId as SelectedBudgetId, " +
		"   cpd.ActionMultiplicityTimePeriodTypeId as ActionMultiplicityTimePeriodTypeId, " +
		"   cpt.Name as ConsumerPromotionTypeName, " +
		"   adv.Name as ActionDefinitionAvailabilityName " +
		"FROM " +
		"	dbo_ConsumerPromotionDefinition cpd " +
		"	inner join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId " +
		"   left outer join dbo_ActionDefinitionAvailability adv on adv.ActionDefinitionAvailabilityId = cpd.ActionDefinitionAvailabilityId " +
		"WHERE " +
		"	cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId";
	/**
	 * Looks up the availability name for one id. SELECT_QUERY already brings back the same name
	 * through its left join.
	 */
	private final static String SELECT_PROFILE_OF_CUSTOMERS_QUERY =
		"SELECT " +
		"Name " +
		"FROM " +
		"dbo_ActionDefinitionAvailability " +
		"WHERE " +
		"ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId";

	public ConsumerPromotionDefinitionRepository(RepositoryIdentity repositoryIdentity)
		throws Exception
	{
		super(repositoryIdentity);
	}

	/**
	 * The identity built here holds only the id key. As a result, find(EntityIdentity) reads no
	 * DateStart or DateEnd from it and hands nulls to fillDates.
	 */
	@Override
	public ConsumerPromotionDefinition find(Integer consumerPromotionDefinitionId, Integer changeTransactionId)
		throws Exception
	{
		EntityIdentity entityIdentity;

		entityIdentity = new EntityIdentity("ConsumerPromotionDefinitionId", consumerPromotionDefinitionId);

		return (ConsumerPromotionDefinition)this.find(entityIdentity);
	}

	/**
	 * Returns null when no row matches. Otherwise it returns a definition marked Unchanged, with
	 * dates and flags set by fillDates. Only the first row of the result is read.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		IDataReader dataReader;
		DbExecuteSingleQuery executeSingleQuery;
		List<DbParameter> parameterList;
		ConsumerPromotionDefinition consumerPromotionDefinition;

		Date startDate;
		Date endDate;

		int consumerPromotionDefinitionIdOrdinal;
		int consumerPromotionTypeIdOrdinal;
		int nameOrdinal;
		int descriptionOrdinal;
		int minimumDurationOrdinal;
		int plannedCostOrdinal;
		int statusWorkflowDefinitionIdOrdinal;
		int statusIdOrdinal;
		int availabilityRuleSetIdOrdinal;
		int requiredRuleSetIdOrdinal;
		int actionDefinitionAvailabilityIdOrdinal;
		int creatorPartyRoleIdOrdinal;
		int actionMultiplicityModeIdOrdinal;
		int promotionalCampaignIdOrdinal;
		int consumerPromotionRegistrationModeIdOrdinal;
		int consumerPromotionTypeInitializationMethodOrdinal;
		int costOrdinal;
		int selectedBudgetUseDefinitionIdOrdinal;
		int selectedBudgetIdOrdinal;
		int actionMultiplicityTimePeriodTypeIdOrdinal;
		int consumerPromotionTypeNameOrdinal;
		int actionDefinitionAvailabilityNameOrdinal;

		int consumerPromotionDefinitionId;
		int consumerPromotionTypeId;
		String name;
		String description;
		Integer minimumDuration;
		BigDecimal plannedCost;
		int statusWorkflowDefinitionId;
		int statusId;
		int availabilityRuleSetId;
		int requiredRuleSetId;
		int actionDefinitionAvailabilityId;
		int creatorPartyRoleId;
		int actionMultiplicityModeId;
		Integer promotionalCampaignId;
		Integer consumerPromotionRegistrationModeId;
		ConsumerPromotionRegistrationMode consumerPromotionRegistrationMode;
		int consumerPromotionTypeInitializationMethod;
		BigDecimal cost;
		Integer selectedBudgetUseDefinitionId;
		Integer selectedBudgetId;
		Integer actionMultiplicityTimePeriodTypeId;
		String consumerPromotionTypeName;
		String actionDefinitionAvailabilityName;

		executeSingleQuery = new DbExecuteSingleQuery();
		parameterList = this.createParams(entityIdentity);
		Map<String, Object> values;
		// The optional DateStart and DateEnd keys bound the schedule lookup in fillDates. They are
		// read before the query runs. Any value under those keys that is not a Date fails the cast
		// here.
		values = entityIdentity.getKeys();
		startDate = (Date)values.get("DateStart");
		endDate = (Date)values.get("DateEnd");

		executeSingleQuery.setQueryTemplate(ConsumerPromotionDefinitionRepository.SELECT_QUERY);
		executeSingleQuery.setParameterList(parameterList);

		dataReader = this._connector.executeReader(executeSingleQuery);

		consumerPromotionDefinition = null;

		// Ordinals are resolved only once a row exists, and each is looked up by the alias given
		// in SELECT_QUERY.
		if (dataReader.nextResult())
		{
			consumerPromotionDefinitionIdOrdinal = dataReader.getOrdinal("ConsumerPromotionDefinitionId");
			consumerPromotionTypeIdOrdinal = dataReader.getOrdinal("ConsumerPromotionTypeId");
			nameOrdinal = dataReader.getOrdinal("Name");
			descriptionOrdinal = dataReader.getOrdinal("Description");
			minimumDurationOrdinal = dataReader.getOrdinal("MinimumDuration");
			plannedCostOrdinal = dataReader.getOrdinal("PlannedCost");
			statusWorkflowDefinitionIdOrdinal = dataReader.getOrdinal("StatusWorkflowDefinitionId");
			statusIdOrdinal = dataReader.getOrdinal("StatusId");
			availabilityRuleSetIdOrdinal = dataReader.getOrdinal("AvailabilityRuleSetId");
			requiredRuleSetIdOrdinal = dataReader.getOrdinal("RequiredRuleSetId");
			actionDefinitionAvailabilityIdOrdinal = dataReader.getOrdinal("ActionDefinitionAvailabilityId");
			creatorPartyRoleIdOrdinal = dataReader.getOrdinal("CreatorPartyRoleId");
			actionMultiplicityModeIdOrdinal = dataReader.getOrdinal("ActionMultiplicityModeId");
			promotionalCampaignIdOrdinal = dataReader.getOrdinal("PromotionalCampaignId");
			consumerPromotionRegistrationModeIdOrdinal = dataReader.getOrdinal("ConsumerPromotionRegistrationModeId");
			consumerPromotionTypeInitializationMethodOrdinal = dataReader.getOrdinal("ConsumerPromotionTypeInitializationMethod");
			costOrdinal = dataReader.getOrdinal("Cost");
			selectedBudgetUseDefinitionIdOrdinal = dataReader.getOrdinal("SelectedBudgetUseDefinitionId");
			selectedBudgetIdOrdinal = dataReader.getOrdinal("SelectedBudgetId");
			actionMultiplicityTimePeriodTypeIdOrdinal = dataReader.getOrdinal("ActionMultiplicityTimePeriodTypeId");
			consumerPromotionTypeNameOrdinal = dataReader.getOrdinal("ConsumerPromotionTypeName");
			actionDefinitionAvailabilityNameOrdinal = dataReader.getOrdinal("ActionDefinitionAvailabilityName");

			// Columns that may hold NULL are read with the getN* variants into wrapper types. The
			// remaining columns are read into primitives or with getInt32.
			consumerPromotionDefinitionId = dataReader.getInt32(consumerPromotionDefinitionIdOrdinal);
			consumerPromotionTypeId = dataReader.getInt32(consumerPromotionTypeIdOrdinal);
			name = dataReader.getString(nameOrdinal);
			description = dataReader.getNString(descriptionOrdinal);
			minimumDuration = dataReader.getNInt32(minimumDurationOrdinal);
			plannedCost = dataReader.getNReal(plannedCostOrdinal);
			statusWorkflowDefinitionId = dataReader.getInt32(statusWorkflowDefinitionIdOrdinal);
			statusId = dataReader.getInt32(statusIdOrdinal);
			availabilityRuleSetId = dataReader.getInt32(availabilityRuleSetIdOrdinal);
			requiredRuleSetId = dataReader.getInt32(requiredRuleSetIdOrdinal);
			actionDefinitionAvailabilityId = dataReader.getInt32(actionDefinitionAvailabilityIdOrdinal);
			creatorPartyRoleId = dataReader.getInt32(creatorPartyRoleIdOrdinal);
			actionMultiplicityModeId = dataReader.getInt32(actionMultiplicityModeIdOrdinal);
			promotionalCampaignId = dataReader.getNInt32(promotionalCampaignIdOrdinal);
			consumerPromotionRegistrationModeId = dataReader.getInt32(consumerPromotionRegistrationModeIdOrdinal);
			// The numeric registration mode id from the type table is turned into the
			// ConsumerPromotionRegistrationMode value that the constructor expects.
			consumerPromotionRegistrationMode = ConsumerPromotionRegistrationMode.getMode(consumerPromotionRegistrationModeId);
			consumerPromotionTypeInitializationMethod = dataReader.getInt32(consumerPromotionTypeInitializationMethodOrdinal);
			cost = dataReader.getNReal(costOrdinal);
			selectedBudgetUseDefinitionId = dataReader.getNInt32(selectedBudgetUseDefinitionIdOrdinal);
			selectedBudgetId = dataReader.getNInt32(selectedBudgetIdOrdinal);
			actionMultiplicityTimePeriodTypeId = dataReader.getNInt32(actionMultiplicityTimePeriodTypeIdOrdinal);
			consumerPromotionTypeName = dataReader.getNString(consumerPromotionTypeNameOrdinal);
			actionDefinitionAvailabilityName = dataReader.getNString(actionDefinitionAvailabilityNameOrdinal);

			consumerPromotionDefinition = new ConsumerPromotionDefinition(consumerPromotionDefinitionId, consumerPromotionTypeId, name, description, minimumDuration,
				plannedCost, statusWorkflowDefinitionId, statusId, availabilityRuleSetId, requiredRuleSetId, actionDefinitionAvailabilityId, creatorPartyRoleId,
				actionMultiplicityModeId, consumerPromotionRegistrationMode, consumerPromotionTypeInitializationMethod, cost, selectedBudgetUseDefinitionId,
				selectedBudgetId, actionMultiplicityTimePeriodTypeId, consumerPromotionTypeName, actionDefinitionAvailabilityName);

			// The campaign id is not a constructor argument, so it is set separately after
			// construction.
			consumerPromotionDefinition.setPromotionalCampaignId(promotionalCampaignId);
			// Marking the freshly loaded entity Unchanged keeps it from being treated as new or
			// modified.
			consumerPromotionDefinition.setState(EntityState.Unchanged);
		}

		// The reader is closed before fillDates runs its own schedule queries. It is also closed
		// when no row was found.
		dataReader.close();

		if (consumerPromotionDefinition != null)
		{
			this.fillDates(consumerPromotionDefinition, startDate, endDate);
		}

		return consumerPromotionDefinition;
	}

	/**
	 * The query runs on the connector from the DataBaseManager singleton rather than on this
	 * repository's own _connector, and with an empty parameter list. Each row adds the value of
	 * column 0, so the result is empty when nothing matches.
	 */
	public List<Integer> getAutomaticCentralContractsDefinitions()
		throws Exception
	{
		List<Integer> cpdIds;
		DbExecuteSingleQuery executeSingleQuery;
		List<DbParameter> parameterList;
		IDataReader dataReader;
		Integer cpdId;
		DbManager dbManager;
		IDbConnector connector;

		cpdIds = new ArrayList<Integer>();

		executeSingleQuery = new DbExecuteSingleQuery();
		parameterList = new ArrayList<DbParameter>();

		executeSingleQuery.setQueryTemplate(ConsumerPromotionDefinitionRepository.AUTOMATIC_CENTRAL_CONTRACTS_DEFINITIONS_QUERY);
		executeSingleQuery.setParameterList(parameterList);

		dbManager = DataBaseManager.getInstance().getDbManager();
		connector = dbManager.getDbConnector();

		dataReader = connector.executeReader(executeSingleQuery);

		while (dataReader.nextResult())
		{
			cpdId = dataReader.getInt32(0);
			cpdIds.add(cpdId);
		}

		dataReader.close();

		return cpdIds;
	}

	/**
	 * Persists nothing. The element comes back exactly as passed in.
	 */
	@Override
	public EntityElement modify(EntityElement entityElement)
		throws Exception
	{
		return entityElement;
	}

	private List<DbParameter> createParams(EntityIdentity entityIdentity)
	{
		List<DbParameter> parameterList;
		Integer consumerPromotionDefinitionIdValue;
		DbParameterSingleValue consumerPromotionDefinitionId;

		parameterList = new ArrayList<DbParameter>();

		consumerPromotionDefinitionIdValue = (Integer)entityIdentity.getKeys().get("ConsumerPromotionDefinitionId");
		consumerPromotionDefinitionId = this.createParameter("@ConsumerPromotionDefinitionId", DbType.Integer,
			consumerPromotionDefinitionIdValue);
		parameterList.add(consumerPromotionDefinitionId);

		return parameterList;
	}

	/**
	 * Copies the start date, end date and current flag from the matching schedule onto the
	 * definition. It then sets the upcoming flag from a separate repository check.
	 */
	private void fillDates(ConsumerPromotionDefinition consumerPromotionDefinition, Date dsDate, Date deDate)
		throws Exception
	{
		Date startDate;
		Date endDate;
		int isCurrent;
		ActionDefinitionSchedule actionDefinitionSchedule;

		// The schedule is looked up by the ConsumerPromotionDefinition entity type value and the
		// definition id, within dsDate and deDate, which may both be null.
		actionDefinitionSchedule = ActionDefinitionSchedule.find
			(EntityType.ConsumerPromotionDefinition.getValue(), consumerPromotionDefinition.getConsumerPromotionDefinitionId(), dsDate, deDate);

		// When no schedule is found, the definition keeps whatever start date, end date and
		// current flag it had after construction.
		if (actionDefinitionSchedule != null)
		{
			startDate = actionDefinitionSchedule.getDateStart();
			endDate = actionDefinitionSchedule.getDateEnd();
			isCurrent = actionDefinitionSchedule.getIsCurrent();

			consumerPromotionDefinition.setIsCurrent(isCurrent);
			consumerPromotionDefinition.setStartDate(startDate);
			consumerPromotionDefinition.setEndDate(endDate);
		}

		// The upcoming flag is computed whether or not a schedule was found. A new schedule
		// repository is created on each call.
		ActionDefinitionScheduleRepository repo = new ActionDefinitionScheduleRepository(null);
		int entityId = EntityType.ConsumerPromotionDefinition.getValue();
		int definitionId = consumerPromotionDefinition.getConsumerPromotionDefinitionId();
		boolean isUpcomming = repo.isUpcoming(entityId, definitionId);
		consumerPromotionDefinition.setIsUpcoming(isUpcomming);
	}

}
