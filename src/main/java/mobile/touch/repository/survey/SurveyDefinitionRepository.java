/*
 * Loads read-only survey definitions from dbo_SurveyDefinition and adds schedule dates, an
 * upcoming flag and a customer-profile name from further lookups. A find call runs
 * prepareDataReader and resolves column ordinals once with createIndexTable. fillEntityWithData
 * then copies the first row into a new SurveyDefinition and calls fillDates and
 * fillProfileOfCustomers for the derived fields. getExecutionLevelDetails is a separate small
 * query that returns only the execution level and its element id for one definition. modify lets
 * through only entities left Unchanged, so this repository never writes back.
 */
package mobile.touch.repository.survey;

import android.util.Pair;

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

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyExecutionLevel;
import mobile.touch.domain.entity.survey.SurveyModel;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;

public class SurveyDefinitionRepository
	extends AttributeSupportBaseRepository
{

	/**
	 * The query has no where clause of its own; prepareDataReader passes it through bindParameters
	 * with the identity and runs the text that comes back. SurveyDefinitionId is selected twice,
	 * the second time aliased as Id, so both names resolve in createIndexTable.
	 */
	private static final String SelectQuery = "select SurveyDefinitionId, Name, ShortName, "
			+ "Description, StatusId, AvailabilityRuleSetId, "
			+ "RequiredRuleSetId, ActionMultiplicityModeId, StatusWorkflowDefinitionId, "
			+ "ActionDefinitionAvailabilityId, CreatorPartyRoleId, IsUserSurvey,DefaultValuesModeId,DefaultValuesUserModeId, SurveyExecutionLevelId, "
			+ "SurveyExecutionLevelElementId, EffectivenessTransformedFormula, SurveyDefinitionId as Id,"
			+ "SurveyTypeId, ActionMultiplicityTimePeriodTypeId, SurveyModelId from dbo_SurveyDefinition";
	
	/**
	 * fillProfileOfCustomers runs this once per loaded entity; the Name found becomes the entity's
	 * profile of customers.
	 */
	private static final String	SelectProfileOfCustomersQuery		=	"SELECT Name FROM dbo_ActionDefinitionAvailability WHERE ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId";
	
	private static final String SelectExecutionLevelDetailsQuery = "select SurveyExecutionLevelId, SurveyExecutionLevelElementId from dbo_SurveyDefinition where SurveyDefinitionId = @SurveyDefinitionId";
	
	public SurveyDefinitionRepository(RepositoryIdentity  repositoryIdentity)
			throws Exception
	{
		super(repositoryIdentity);
	}
	
	@Override
	public SurveyDefinition find(Integer surveyDefinitionId, Integer additionalElementId) 
			throws Exception
	{
		// The identity carries only the SurveyDefinitionId key, so the DateStart and DateEnd
		// lookups in fillEntityWithData find no entry supplied by this path.
		EntityIdentity entityIdentity = new EntityIdentity("SurveyDefinitionId", surveyDefinitionId);
		return (SurveyDefinition)this.find(entityIdentity);
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity) 
			throws Exception
	{
		IDataReader reader 	= this.prepareDataReader(entityIdentity); 
		// Ordinals are resolved before any row is read because fillEntityWithData addresses
		// columns only by their position in this array.
		int[] 		idx 	= createIndexTable(reader);
		SurveyDefinition	entity 	= null;
		
		// Only the first row is consumed; when nothing matches, null is returned rather than an
		// empty entity.
		if (reader.nextResult())
		{	
			entity = new SurveyDefinition();
			fillEntityWithData(entity, reader, idx, entityIdentity);
			// The entity is marked Unchanged after filling so that modify later returns it as is
			// instead of throwing.
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return entity;
	}
	
	/**
	 * Returns null when no row matches or when either column is null, so callers get a level and
	 * an element id together or nothing. For example, a row with a level id but a null element id
	 * yields null, not a pair with a null second value.
	 */
	public Pair<SurveyExecutionLevel, Integer> getExecutionLevelDetails(Integer surveyDefinitionId)
			throws Exception
	{
		DbExecuteSingleQuery query 						= new DbExecuteSingleQuery();
		List<DbParameter>	 parameterList				= new ArrayList<DbParameter>();
		DbParameterSingleValue surveyDefinitionIdParam 	= new DbParameterSingleValue("@SurveyDefinitionId", DbType.Integer, surveyDefinitionId);
		
		parameterList.add(surveyDefinitionIdParam);
		
		query.setQueryTemplate(SelectExecutionLevelDetailsQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader 							= _connector.executeReader(query);
		
		int surveyExecutionLevelIdOrdinal 			= reader.getOrdinal("SurveyExecutionLevelId");
		int surveyExecutionLevelElementIdOrdinal 	= reader.getOrdinal("SurveyExecutionLevelElementId");
		
		Pair<SurveyExecutionLevel, Integer>	result	= null; 
		
		if (reader.nextResult())
		{
			Integer surveyExecutionLevelId 			= reader.getNInt32(surveyExecutionLevelIdOrdinal); 
			Integer surveyExecutionLevelElementId	= reader.getNInt32(surveyExecutionLevelElementIdOrdinal);
			
			if (surveyExecutionLevelId != null && surveyExecutionLevelElementId != null)
			{
				// Only the level id is mapped through SurveyExecutionLevel.getLevel; the element
				// id is passed on as read.
				SurveyExecutionLevel surveyExecutionLevel = SurveyExecutionLevel.getLevel(surveyExecutionLevelId);
				
				result	= new Pair<SurveyExecutionLevel, Integer>(surveyExecutionLevel, surveyExecutionLevelElementId);
			}
		}
		
		reader.close();
		
		return result;
	}
	
	@Override
	public EntityElement modify(EntityElement item)
		throws LibraryException
	{
		// Only an Unchanged entity passes through. New, Changed and Deleted raise a
		// LibraryException, and any other state raises a separate unsupported-state
		// LibraryException.
		switch (item.getState())
		{
			case Unchanged:
				return item;
	
			case New:
			case Changed:
			case Deleted:
				throw new LibraryException(Dictionary.getInstance().translate("b5f63018-a2d9-4da6-b977-f5d1c838dc4d", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
			default:
				throw new LibraryException(Dictionary.getInstance().translate("bc60c9b2-0839-46c5-b6bc-51adf7f20de2", "Nieobsługiwany stan encji.", ContextType.Error));
		}
	}
	
	private int[] createIndexTable(IDataReader reader)
	{
		// The position of each name here is the contract with fillEntityWithData, which reads
		// idx[0] as SurveyDefinitionId through idx[20] as SurveyModelId. Inserting or reordering
		// an entry shifts every later index there.
		int[] result = new int[] {
				reader.getOrdinal("SurveyDefinitionId"),
				reader.getOrdinal("Name"),
				reader.getOrdinal("ShortName"),
				reader.getOrdinal("Description"),
				reader.getOrdinal("StatusId"),
				reader.getOrdinal("AvailabilityRuleSetId"),
				reader.getOrdinal("RequiredRuleSetId"),
				reader.getOrdinal("ActionMultiplicityModeId"),
				reader.getOrdinal("StatusWorkflowDefinitionId"),
				reader.getOrdinal("ActionDefinitionAvailabilityId"),
				reader.getOrdinal("CreatorPartyRoleId"),
				reader.getOrdinal("IsUserSurvey"),
				reader.getOrdinal("DefaultValuesModeId"),
				reader.getOrdinal("DefaultValuesUserModeId"),
				reader.getOrdinal("SurveyExecutionLevelId"),
				reader.getOrdinal("SurveyExecutionLevelElementId"),
				reader.getOrdinal("EffectivenessTransformedFormula"),
				reader.getOrdinal("Id"),
				reader.getOrdinal("SurveyTypeId"),
				reader.getOrdinal("ActionMultiplicityTimePeriodTypeId"),
				reader.getOrdinal("SurveyModelId")
			};
		
		return result;
	}
	
	private void fillDates(SurveyDefinition entity, Date start, Date end)	throws Exception
	{
		// The schedule is looked up by entity type and definition id, with the start and end taken
		// from the identity's DateStart and DateEnd keys.
		ActionDefinitionSchedule actionDefinitionSchedule = ActionDefinitionSchedule.find(EntityType.SurveyDefinition.getValue(), 
																						  entity.getId(), 
																						  start, 
																						  end);
		// When no schedule is found, the current flag and the dates keep whatever the entity
		// already holds.
		if(actionDefinitionSchedule != null)
		{
			Date startDate 	= actionDefinitionSchedule.getDateStart();
			Date endDate 	= actionDefinitionSchedule.getDateEnd();
			int isCurrent  	= actionDefinitionSchedule.getIsCurrent();
			
			entity.setIsCurrent(isCurrent);
			entity.setStartDate(startDate);
			entity.setEndDate(endDate);
			
		}
		// A new repository with a null identity is built on every call just to ask isUpcoming.
		// Unlike the block above, the upcoming flag is set whether or not a schedule was found.
		ActionDefinitionScheduleRepository actionDefinitionScheduleRepository = new ActionDefinitionScheduleRepository(null);
		
		boolean isUpcoming = actionDefinitionScheduleRepository.isUpcoming(EntityType.SurveyDefinition.getValue(), entity.getId());
		
		entity.setIsUpcoming(isUpcoming);
	}
	
	private void fillEntityWithData(SurveyDefinition entity, IDataReader reader, int[] idx, EntityIdentity entityIdentity) 
			throws Exception
	{
		Map<String, Object> values 	= entityIdentity.getKeys();
		Date startDate				= (Date)values.get("DateStart");
		Date endDate				= (Date)values.get("DateEnd");

		// pobranie wartości
		int 		id 										= reader.getInt32(idx[0]);
		String 		name 									= reader.getString(idx[1]);
		String 		shortName								= reader.getString(idx[2]);
		String 		description								= reader.getNString(idx[3]);
		int 		statusId 								= reader.getInt32(idx[4]);
		int 		availabilityRuleSetId 					= reader.getInt32(idx[5]);
		int 		requiredRuleSetId 						= reader.getInt32(idx[6]);
		int 		actionMultiplicityModeId				= reader.getInt32(idx[7]);
		int 		statusWorkflowDefinitionId 				= reader.getInt32(idx[8]);
		int 		actionDefinitionAvailabilityId			= reader.getInt32(idx[9]);
		int 		creatorPartyRoleId  					= reader.getInt32(idx[10]);
		Boolean 	isUserSurvey 							= reader.getBoolean(idx[11]);
		int			defaultValuesModeId						= reader.getInt32(idx[12]);
		// Columns read with getNInt32 or getNString may come back null and are stored that way.
		// The execution level is mapped to its enum only when its id is present.
		Integer		defaultValuesUserModeId					= reader.getNInt32(idx[13]);
		Integer		surveyExecutionLevelId					= reader.getNInt32(idx[14]);
		SurveyExecutionLevel surveyExecutionLevel			= surveyExecutionLevelId == null ? null : SurveyExecutionLevel.getLevel(surveyExecutionLevelId);
		Integer		surveyExecutionLevelElementId			= reader.getNInt32(idx[15]);
		String		effectivenessTransformedFormula			= reader.getNString(idx[16]);
		Integer		surveyTypeId							= reader.getNInt32(idx[18]);
		Integer		actionMultiplicityTimePeriodTypeId		= reader.getNInt32(idx[19]);
		// SurveyModelId is read with getInt32, unlike its neighbours, and is always mapped through
		// SurveyModel.getType.
		Integer		surveyModelId							= reader.getInt32(idx[20]);
		SurveyModel	surveyModel								= SurveyModel.getType(surveyModelId);
		
		//Skopiowanie wartości do obiektu
		entity.setId(id);
		entity.setName(name);
		entity.setShortName(shortName);
		entity.setDescription(description);
		entity.setStatusId(statusId);
		entity.setAvailabilityRuleSetId(availabilityRuleSetId);
		entity.setRequiredRuleSetId(requiredRuleSetId);
		entity.setActionMultiplicityModeId(actionMultiplicityModeId);
		entity.setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
		entity.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
		entity.setCreatorPartyRoleId(creatorPartyRoleId);
		entity.setIsUserSurvey(isUserSurvey);
		entity.setDefaultValuesModeId(defaultValuesModeId);
		entity.setDefaultValuesUserModeId(defaultValuesUserModeId);
		entity.setSurveyExecutionLevel(surveyExecutionLevel);
		entity.setSurveyExecutionLevelElementId(surveyExecutionLevelElementId);
		entity.setEffectivenessTransformedFormula(effectivenessTransformedFormula);
		entity.setSurveyTypeId(surveyTypeId);
		entity.setActionMultiplicityTimePeriodTypeId(actionMultiplicityTimePeriodTypeId);
		entity.setSurveyModel(surveyModel);
		// The date and profile lookups run last because they read entity.getId() and
		// entity.getActionDefinitionAvailabilityId(), which are set just above.
		fillDates(entity, startDate, endDate);
		fillProfileOfCustomers(entity);
	}
	
	private void fillProfileOfCustomers(SurveyDefinition entity)
			throws Exception
	{
		DbExecuteSingleQuery query 				= new DbExecuteSingleQuery();
		List<DbParameter> parameterList			= new ArrayList<DbParameter>();
		// Each loaded definition costs one more query here, keyed by the availability id copied
		// from the main row.
		DbParameterSingleValue	promotionId 	= this.createParameter("@ActionDefinitionAvailabilityId", 
																		DbType.Integer, 
																		entity.getActionDefinitionAvailabilityId());
		parameterList.add(promotionId);
		
		query.setQueryTemplate(SelectProfileOfCustomersQuery);
		query.setParameterList(parameterList);

		IDataReader reader 		= _connector.executeReader(query);
		int nameOrdinal			= reader.getOrdinal("Name");
		
		// If no availability row matches, the profile of customers is not set and keeps its prior
		// value.
		if (reader.nextResult())
		{	
			String 		profileOfCustomers 		= reader.getNString(nameOrdinal);

			entity.setProfileOfCustomers(profileOfCustomers);
		}
		
		reader.close();
	}
	
	/**
	 * Returns an open reader positioned before the first row; the caller owns it and must close
	 * it, as find does.
	 */
	private IDataReader prepareDataReader(EntityIdentity entityIdentity)
		throws LibraryException
	{
		DbExecuteSingleQuery query 						= new DbExecuteSingleQuery();

		List<DbParameter>	 parameterList				= new ArrayList<DbParameter>();
		
		// bindParameters returns the final query text and fills parameterList, which is why the
		// list is created empty here and attached afterwards.
		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		//Wykonanie zapytania
		IDataReader reader 				= _connector.executeReader(query);
		
		return reader;
	}
}
