/*
 * Produces a data table for a list whose SQL is stored per repository id, and splices in a
 * party-role subquery chosen by the survey's execution level. getData fetches the query and has
 * prepareFinalQuery replace every #partyRole# token with a parenthesised select. It then appends
 * the business parameters, plus @UserId when the text uses it, and runs the result through the
 * shared database connector. The execution level comes from entityData and falls back to
 * SurveyDefinitionRepository when the level or its element id is missing there.
 */
package mobile.touch.repository.survey;

import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.survey.SurveyExecutionLevel;
import mobile.touch.repository.ActivityContextFilterPartyRoleRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repozytorium, które na podstawie poziomu wykonania ankiety filtruje listę kontrahentów
 * wstawianą w zapytanie SQL w miejsce znacznika #partyRole#.
 */
public class SurveyExecutionLevelListRepository extends GenericDataDbRepository
{
	/**
	 * These helper repositories are created once per instance with a null identity and are used
	 * only by prepareFinalQuery.
	 */
	private ActivityContextFilterPartyRoleRepository _activityContextFilterRepository	=	new ActivityContextFilterPartyRoleRepository(null);
	private PartyRoleRepository						_roleRepository						=	new PartyRoleRepository(null);
	private SurveyDefinitionRepository				_surveyDefinitionRepository			=	new SurveyDefinitionRepository(null);
	
	private static final Entity						PartyRoleEntity						=	EntityType.PartyRole.getEntity();
	private static final Entity						SurveyDefinitionEntity				=	EntityType.SurveyDefinition.getEntity();
	

	public SurveyExecutionLevelListRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
			throws Exception
	{
		// Delegates with no sorting or filtering; these nulls are passed on to the context-filter
		// query builder.
		return getData(clientInformation, entityData, null, null);
	}


	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
			throws Exception
	{
        // The query is found by this repository's identity id; if none is registered, a
        // LibraryException is thrown before anything runs.
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(this.getIdentity().getId());
        
        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("0ae957ae-5d0e-4efb-95d8-39b7eac5eaca", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery 		= query.asSingleQuery();
        // The template is rewritten before parameters are built, so the @UserId check below also
        // sees text from the spliced subquery.
        String finalQuery 					= this.prepareFinalQuery(dbQuery.getQueryTemplate(), clientInformation, entityData, orders, filterManager);

		dbQuery.setQueryTemplate(finalQuery);
        
		List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
		
		// @UserId is bound only when the final text mentions it, and then with the current
		// application user's id.
		if (finalQuery.contains("@UserId"))
		{
			DbParameterSingleValue userIdParam	= new DbParameterSingleValue("@UserId", DbType.Integer, ApplicationContext.getInstance().getApplicationInfo().getUserId());
			
			businessParameters.add(userIdParam);
		}
		
		dbQuery.addParameterListWithValue(businessParameters);
		DbManager manager 				= DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector 		= manager.getDbConnector();
		DataTable dataTable 			= dbConnector.executeDataTable(dbQuery);
		Data data						= new Data(dataTable);
		
		return data;
	}
	
	private String prepareFinalQuery(String query, ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
			throws Exception
	{
		Integer surveyDefinitionId			= (Integer) entityData.getValue(SurveyDefinitionEntity, "Id");
		Integer clientPartyRoleId			= (Integer) entityData.getValue(PartyRoleEntity, "Id");
		Integer surveyExecutionLevelId		= (Integer) entityData.getValue(SurveyDefinitionEntity, "SurveyExecutionLevelId");
		SurveyExecutionLevel surveyExecutionLevel	=	surveyExecutionLevelId == null ? null : SurveyExecutionLevel.getLevel(surveyExecutionLevelId);
		Integer surveyExecutionLevelElementId	=	(Integer) entityData.getValue(SurveyDefinitionEntity, "SurveyExecutionLevelElementId");
		
		// Values from entityData take precedence; the database is asked only if either value is
		// missing and a definition id is known. getExecutionLevelDetails returns both values or
		// nothing, so a partial pair from entityData stays when the row lacks one column.
		if (surveyExecutionLevel == null || surveyExecutionLevelElementId == null)
		{
			Pair<SurveyExecutionLevel, Integer>	surveyExecutionLevelDetails = surveyDefinitionId == null ? null : _surveyDefinitionRepository.getExecutionLevelDetails(surveyDefinitionId);
			
			if (surveyExecutionLevelDetails != null)
			{
				surveyExecutionLevel		=	surveyExecutionLevelDetails.first;
				surveyExecutionLevelElementId	=	surveyExecutionLevelDetails.second;
			}
		}
		
		// This default subquery is used for every level except PartyInRelation, and whenever the
		// level or the client party role id is missing.
		String partyRoleQuery 			= "select PartyRoleId, Name, Address from dbo_PartyRole where PartyRoleId = 0";

		if (surveyExecutionLevel != null && clientPartyRoleId != null)
		{
			switch (surveyExecutionLevel)
			{
				case Author:
					break;
					
				case PartyInRelation:
					// For this level, the element id is used as an activity context filter
					// definition id. Together with the client's party role id and its role type,
					// it yields the replacement subquery.
					Integer activityContextFilterDefinitionId	= surveyExecutionLevelElementId;
					Integer clientPartyRoleTypeId				= _roleRepository.getPartyRoleType(clientPartyRoleId);
				
					partyRoleQuery	= _activityContextFilterRepository.buildAndReturnFinalContextFilterQuery(activityContextFilterDefinitionId, 
																								clientPartyRoleId, 
																								clientPartyRoleTypeId, 
																								clientInformation, 
																								entityData, 
																								orders, 
																								filterManager);
					break;
					
				case PartyRole:
				case AdditionalFacts:
				case ProductsOnInventory:
					break;
			}
		}
		
		StringBuilder queryPartBuilder = new StringBuilder("(");
		
		queryPartBuilder.append(partyRoleQuery);
		queryPartBuilder.append(")");
		
		// String.replace substitutes every occurrence. For example, the template "select * from
		// #partyRole# p" at the Author level becomes "select * from (select PartyRoleId, Name,
		// Address from dbo_PartyRole where PartyRoleId = 0) p".
		String result = query.replace("#partyRole#", queryPartBuilder);
		
		return result;
	}
	
}
