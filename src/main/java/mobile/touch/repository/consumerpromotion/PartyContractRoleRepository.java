/*
 * Loads party roles for a consumer promotion role definition, narrowed by an optional activity
 * context filter and by role content definitions, then trims the rows to addressed roles. getData
 * resolves the role definition from an attribute id or an entity element into two instance fields.
 * prepareQueryParameters reads those fields to rewrite the configured query template by
 * placeholder replacement and to bind business parameters. After the query runs, when a role
 * definition is known, CheckAddressationManager narrows the table using that definition's action
 * definition availability id. prepareQueryParameters depends on fields that getData sets, so it
 * must run inside getData after that setup.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.ActivityContextFilterContentDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.ActivityContextFilterContentDefinitionRepository;
import mobile.touch.repository.ActivityContextFilterPartyRoleRepository;
import mobile.touch.service.CheckAddressationManager;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Provides data for roles of party contracts.
 */
public class PartyContractRoleRepository
	extends GenericDataDbRepository
{
	/* Fields */

	private final IDbConnector _dbConnector;
	/**
	 * Per-request state kept in fields: overwritten at the start of each getData call and read by
	 * prepareQueryParameters.
	 */
	private ConsumerPromotionRoleDefinition _consumerPromotionRoleDefinition;
	private Integer _consumerPromotionRoleDefinitionId;
	
	/* Constructors */

	public PartyContractRoleRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
		
		// The connector is taken once at construction and reused for every query this instance
		// runs.
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		_dbConnector = dbManager.getDbConnector();
	}		
	
	/* Overriden methods */

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
		SortManager orders, FilterManager filterManager) throws Exception
	{
		// The id from the attribute takes priority; if it is absent, the id comes from the first
		// definition element, when there is one.
		_consumerPromotionRoleDefinitionId = (Integer) entityData.getValue(
			EntityType.ConsumerPromotionRoleDefinition.getEntity(), "ConsumerPromotionRoleDefinitionId");
		
		_consumerPromotionRoleDefinition = (ConsumerPromotionRoleDefinition) entityData.getFirstElement(
			EntityType.ConsumerPromotionRoleDefinition.getEntity());
		
		if (_consumerPromotionRoleDefinitionId == null && _consumerPromotionRoleDefinition != null)
		{
			_consumerPromotionRoleDefinitionId = _consumerPromotionRoleDefinition.getConsumerPromotionRoleDefinitionId();
		}
		
		// This call must come after both fields are set, because the role definition join and the
		// context filter depend on them.
		DbExecuteSingleQuery dbExecuteSingleQuery = this.prepareQueryParameters(this.getIdentity(), clientInformation, entityData, orders, filterManager);

		// prepareQueryParameters itself throws when the identity or the query is missing; this
		// check guards the query object it returns.
		if (dbExecuteSingleQuery == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
		}
		
		DataTable dataTable = _dbConnector.executeDataTable(dbExecuteSingleQuery);
		Data data = new Data(dataTable);
		
		//trzeba pobrać składałą encję definicji, żeby wycinać na zczytywaniu pintka task party
		if (_consumerPromotionRoleDefinition == null && _consumerPromotionRoleDefinitionId != null)
		{
			// Loads the definition when only its id was known. prepareQueryParameters may already
			// have loaded it when a consumer promotion was present, and then this find is skipped.
			_consumerPromotionRoleDefinition = ConsumerPromotionRoleDefinition.find(_consumerPromotionRoleDefinitionId);
		}
		
		if (_consumerPromotionRoleDefinition != null)
		{
			Integer actionDefinitionAvailabilityId = _consumerPromotionRoleDefinition.getActionDefinitionAvailabilityId();
			// The table inside data is passed, so the returned data carries whatever narrowing
			// this call applies.
			CheckAddressationManager.getInstance().narrowDataTableToAddressation(actionDefinitionAvailabilityId, data.getData(), this.getIdentity());
		}

		return data;
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
		throws Exception
	{
		// Delegates with null sort and filter managers, so both overloads build the query the same
		// way.
		return this.getData(clientInformation, entityData, null, null);
	}

	
	/* Private methods */

	private ConsumerPromotion findConsumerPromotion(EntityData entityData)
	{
		// Returns the first ConsumerPromotion element; null means no context filter applies and
		// #partyRole# becomes plain dbo_PartyRole.
		return (ConsumerPromotion)entityData.getFirstElement(EntityType.ConsumerPromotion.getEntity());
	}
	
	private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity, ClientRequestInfo clientRequestInfo, 
		EntityData entityData, SortManager sortManager, FilterManager filterManager) 
			throws Exception 
	{
		if (identity == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
		}

		// The query definition is looked up by the repository identity's id; the template holds
		// the #…# placeholders replaced below.
		RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());
		
		if (query == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
		}
		
		DbExecuteSingleQuery dbQuery = query.asSingleQuery();
		String queryStr = dbQuery.getQueryTemplate();
		
		StringBuilder columnsBuilder = new StringBuilder("");
		StringBuilder joinsBuilder = new StringBuilder("");
		StringBuilder whereBuilder = new StringBuilder("");
		
		// Dynamic queries take extra columns, joins and where fragments from the hook of the
		// client's column layout definition; without a layout id those placeholders become empty
		// strings.
		if (query.isDynamic()) 
		{
			Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();
			
			if (sourceId != null)
			{
				QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
				columnsBuilder.append(queryHook.getColumns());
				joinsBuilder.append(queryHook.getJoinClause());
				whereBuilder.append(queryHook.getWhereClause());
			}
		}		
		
		List<ActivityContextFilterContentDefinition> configurationList = null;
		
		ConsumerPromotion consumerPromotion = this.findConsumerPromotion(entityData);		
		Integer clientPartyRoleId = null;
		
		boolean hasContextFilterDefinition = false;
		
		// A context filter is considered only when the entity data holds a consumer promotion and
		// a role definition is known. The promotion's client party role id is passed on to the
		// filter query.
		if (consumerPromotion != null)
		{
			clientPartyRoleId = consumerPromotion.getClientPartyRoleId();
			
			if (_consumerPromotionRoleDefinitionId != null || _consumerPromotionRoleDefinition != null)
			{
				if (_consumerPromotionRoleDefinition == null)
				{
					_consumerPromotionRoleDefinition = ConsumerPromotionRoleDefinition.find(_consumerPromotionRoleDefinitionId);
				}
				
				Integer activityContextFilterDefinitionId = _consumerPromotionRoleDefinition.getActivityContextFilterDefinitionId();
				
				if (activityContextFilterDefinitionId != null)
				{
					hasContextFilterDefinition = true;
					
					ActivityContextFilterContentDefinitionRepository filterContentDefRepository = 
						new ActivityContextFilterContentDefinitionRepository();
					
					PartyRole partyRole = consumerPromotion.getPartyRole();
					
					// Without a party role, configurationList stays null while
					// hasContextFilterDefinition is already true, which leads to the subquery
					// branch below.
					if (partyRole != null)
					{
						configurationList = filterContentDefRepository.findList(
							activityContextFilterDefinitionId, partyRole.getPartyRoleTypeId());
					}
				}
			}
		}

		// Three outcomes for #partyRole#: a subquery built from the filter configuration, a
		// subquery filtered on PartyRoleId = 0 when a filter definition exists but yields no
		// configuration, or the whole dbo_PartyRole table when no filter definition applies.
		if (configurationList != null && !configurationList.isEmpty())
		{
			ActivityContextFilterPartyRoleRepository activityContextFilterPartyRoleRepository =
				new ActivityContextFilterPartyRoleRepository(null);
				
			String queryForContextConfiguration = 
				activityContextFilterPartyRoleRepository.createQueryForContextConfiguration(
					configurationList, clientPartyRoleId);
		
			queryStr = queryStr.replace("#partyRole#", queryForContextConfiguration);
		}
		else if (hasContextFilterDefinition)
		{
			queryStr = queryStr.replace("#partyRole#", "(SELECT * FROM dbo_PartyRole WHERE PartyRoleId = 0)");
		}
		else 
		{
			queryStr = queryStr.replace("#partyRole#", "dbo_PartyRole");
		}
		
		//modyfikacja - dołączenie do definicji ról
		if(_consumerPromotionRoleDefinitionId != null)
		{
			// Keeps only roles whose type is listed for this role definition. The Integer id is
			// appended as text, and the join refers to the alias pr, so the template must expose
			// the party role under that alias.
			joinsBuilder.append("\n");
			joinsBuilder.append("join dbo_ConsumerPromotionRoleContentDefinition cprcd on cprcd.PartyRoleTypeId = pr.PartyRoleTypeId and cprcd.ConsumerPromotionRoleDefinitionId = ");
			joinsBuilder.append(_consumerPromotionRoleDefinitionId);
			joinsBuilder.append("\n");
		}
		
		// String.replace substitutes every occurrence, and each placeholder becomes an empty
		// string when no hook fragment or join was added.
		queryStr = queryStr.replace("#columns#", columnsBuilder.toString());
		queryStr = queryStr.replace("#joins#", joinsBuilder.toString());
		queryStr = queryStr.replace("#where#", whereBuilder.toString());
		// Collection parameters are expanded into the query text before the template is stored;
		// single-value business parameters are bound afterwards.
		queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);
		
		dbQuery.setQueryTemplate(queryStr);

		List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
		dbQuery.addParameterListWithValue(businessParameters);
		
		return dbQuery;
	}
}
