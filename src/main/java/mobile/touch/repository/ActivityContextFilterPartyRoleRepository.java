/*
 * Builds and runs SQL that lists the party roles reached from a base party role by walking chains
 * of party relationships described by a filter configuration, then loads the rows into a
 * DataTable. processFilterConfiguration turns the ordered configuration entries into nested
 * subqueries kept in shared fields, createFinalQuery wraps their UNION in BaseQuery, and the
 * #columns# and #joins# placeholders are then filled from query hooks gathered per request.
 * getData reads its ids from EntityData, runs the query and adds the current party role row when
 * the result lacks it; it falls back to TaskPartyList when no configuration is found.
 * buildAndReturnFinalContextFilterQuery returns the SQL text instead of running it. The builders,
 * hooks and chain state are instance fields overwritten on each call, so one instance serves one
 * build at a time.
 */
package mobile.touch.repository;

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
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import mobile.touch.controls.rao.RAOManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.ActivityContextFilterContentDefinition;
import mobile.touch.domain.entity.ActivityContextFilterContentRestrictionDefinition;
import mobile.touch.domain.entity.ActivityContextFilterRoleDefinition;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.actionschema.ActionSchemaFilterListRepository;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.service.CheckAddressationManager;
import mobile.touch.service.LackActivityService;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Overrides both getData variants; the other public methods expose the query text to callers that
 * embed it.
 */
public class ActivityContextFilterPartyRoleRepository extends GenericDataDbRepository 
{
	/**
	 * The first 17 select-list entries are read by name in createIndexTable and land in row slots
	 * 0 to 16, so adding, removing or renaming one requires matching changes to the index
	 * constants, createColumns and createRow. #partyRole# receives the UNION of relationship
	 * chains, and #columns# follows RowStyleId with no comma, so hook column text must bring its
	 * own leading comma.
	 */
	private final static String BaseQuery = "SELECT DISTINCT p.PartyId AS PartyId, pr.PartyRoleId AS PartyRoleId, pr.Name as Name, pr.Address as Address, prt.PartyRoleTypeId AS PartyRoleTypeId, " +
			"prt.Name AS PartyRoleTypeName, pr.PrimaryAddressGeoCity as City, pr.PrimaryAddressGeoStreet as Street, pr.PrimaryAddressGeoHouseNumber as HouseNumber, pr.PrimaryAddressGeoPostalCode as PostalCode, " +
			"pr.PrimaryAddressWebPage as WebPage, pr.PrimaryAddressTelecom as Telecom, pr.PrimaryAddressEmail as Email, asa.WarningIconId as WarningIconId, (case when asa.PartyRoleId is null then 0 else 1 end) as ToVisit, " +
			"pr.ShortName as ShortName," +
			"case when pr.IsInAreaAssignment = 1 then 1 else null end as RowStyleId " +
			"#columns# " +
			"FROM (#partyRole#) pr " +
			"INNER JOIN dbo_PartyRoleType prt on prt.PartyRoleTypeId = pr.PartyRoleTypeId " +
			"INNER JOIN dbo_Party p on pr.PartyId = p.PartyId " +
			"INNER JOIN dbo_PartyType pt ON pt.PartyTypeId = p.PartyTypeId " +
			"LEFT OUTER JOIN dbo_ActionSchemaAlert asa on pr.PartyRoleId = asa.PartyRoleId " +
			"#joins# ";

	/**
	 * Returned as the query text by buildAndReturnFinalContextFilterQuery when no configuration
	 * entries are found.
	 */
	public final static String EmptyPartyRoleQuery = "select PartyRoleId, Name, Address from dbo_PartyRole where PartyRoleId = 0";

	private final static String SelectCurrentPartyRoleQuery =
			"select  distinct p.PartyId as PartyId, pr.PartyRoleId as PartyRoleId, pr.Name as Name, pr.Address as Address, prt.PartyRoleTypeId as PartyRoleTypeId, "
		  + "prt.Name as PartyRoleTypeName, pr.PrimaryAddressGeoCity as City, pr.PrimaryAddressGeoStreet as Street, pr.PrimaryAddressGeoHouseNumber as HouseNumber, "
		  + "pr.PrimaryAddressGeoPostalCode as PostalCode, pr.PrimaryAddressWebPage as WebPage, pr.PrimaryAddressTelecom as Telecom, pr.PrimaryAddressEmail as Email, "
		  + "asa.WarningIconId as WarningIconId,null AS AccessoryIconId, (case when asa.PartyRoleId is null then 0 else 1 end) as ToVisit, pr.ShortName as ShortName, "
		  + "case when pr.IsInAreaAssignment = 1 then 1 else null end as RowStyleId #columns# "
          + "from dbo_Party p "
          + "inner join dbo_PartyRole pr on pr.PartyId = p.PartyId "
          + "inner join dbo_PartyType pt on pt.PartyTypeId = p.PartyTypeId "
		  + "left outer join dbo_PartyRoleType prt on pr.PartyRoleTypeId = prt.PartyRoleTypeId "
		  + "left outer join dbo_ActionSchemaAlert asa on pr.PartyRoleId = asa.PartyRoleId "
		  + "#joins# "
		  + "where pr.PartyRoleId = @PartyRoleId";
	
	/**
	 * Subquery with the full dbo_PartyRole column set and no rows, used when no configuration
	 * entry is included so BaseQuery still gets a valid derived table.
	 */
	private final static String EmptyPartyRoleSql = "SELECT * FROM  dbo_PartyRole WHERE 1=0 ";
	
	private final static String ActivityContextFilterDefinitionMapping = "ActivityContextFilterDefinitionId";
	private final static String NewSql = "SELECT PartyRoleId FROM dbo_PartyRole WHERE PartyRoleId = @BaseContextFilterDefinitionPartyRoleId";
	
	/**
	 * Number of fixed columns (slots 0 to 16); hook alias columns start at this slot in both the
	 * index table and the row array.
	 */
	private final static int FirstDynamicColumnIndex = 17;
	
	/**
	 * Slots of the fixed columns in the index table and row array, in BaseQuery's select order.
	 */
	private final static int PartyIdIndex = 0;
	private final static int PartyRoleIdIndex = 1;
	private final static int NameIndex = 2;
	private final static int AddressIndex = 3;
	private final static int PartyRoleTypeIdIndex = 4;
	private final static int PartyRoleTypeNameIndex = 5;
	private final static int CityIndex = 6;
	private final static int StreetIndex = 7;
	private final static int HouseNumberIndex = 8;
	private final static int PostalCodeIndex = 9;
	private final static int WebPageIndex = 10;
	private final static int TelecomIndex = 11;
	private final static int EmailIndex = 12;
	private final static int WarningIconIdIndex = 13;
	private final static int ToVisitIndex = 14;
	private final static int ShortNameIndex = 15;
	private final static int RowStyleIndex = 16;
	
	/**
	 * Column map handed to the audited-visits hook; nothing in this class adds entries to it.
	 */
	private static final LinkedHashMap<String, String> AuditedVisitsColumnList = new LinkedHashMap<String, String>();
	
	/**
	 * Translated message thrown when a configuration entry has no party relationship type.
	 */
	private final static String ConfigurationErrorMessage = 
			Dictionary.getInstance().translate("05150bb5-1482-4812-ab58-5b4527896c44", "B\u0142\u0105d w konfiguracji dla zaw\u0119\u017cania aktywno\u015bci.", ContextType.Error);
	
	private IDbConnector _connector;
	private ActivityContextFilterContentDefinitionRepository _filterContentDefRepository;
	private TaskPartyList _taskPartyListRepository;
	/**
	 * Ids used by loadConfiguration and by the chain seed parameter; set through the setters, or
	 * overwritten by loadParams when getData runs.
	 */
	private Integer _activityContextFilterDefinitionId;
	private Integer _partyRoleTypeId;
	private Integer _partyRoleId;
	private Integer _currentPartyRoleId;
	
	/**
	 * Chain state for processSingleConfiguration: _groupQuery holds the nested query of the
	 * current group so far, _prevGroupId and _patternNr track the group and nesting depth,
	 * _finalQuery collects included chains and _appendUnion says whether a UNION must precede the
	 * next one.
	 */
	private boolean _appendUnion;
	private String _groupQuery;
	private int _prevGroupId = -1;
	private StringBuilder _finalQuery;
	private int _patternNr;
	
	/**
	 * Hooks whose column aliases are read back into rows; createColumns and createIndexTable both
	 * take action schema aliases first and dynamic column aliases second, which keeps row slots
	 * and column names aligned.
	 */
	private QueryHook _actionSchemaQueryHook;
	private QueryHook _dynamicColumnsQueryHook;
	
	/**
	 * SQL fragments gathered per request and substituted into the #columns#, #joins# and #where#
	 * placeholders.
	 */
	private StringBuilder _columnsBuilder;
	private StringBuilder _joinsBuilder;
	private StringBuilder _whereBuilder;
	
	/**
	 * Takes the connector from the DataBaseManager singleton and creates the helper repositories
	 * once per instance.
	 */
	public ActivityContextFilterPartyRoleRepository(RepositoryIdentity identity)
			throws Exception 
	{
		super(identity);
		
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		_filterContentDefRepository = new ActivityContextFilterContentDefinitionRepository();
		// Fallback used by getData when the filter definition has no configuration for the party
		// role type.
		_taskPartyListRepository = new TaskPartyList(null);
	}
	
	/**
	 * Returns SQL text rather than data: sets the three ids, loads the configuration and builds
	 * the chained query with action schema, dynamic column and RAO hook fragments substituted. The
	 * base party role id is written into the text as a literal instead of being bound, so
	 * partyRoleId must be non-null whenever configuration exists.
	 */
	public String buildAndReturnFinalContextFilterQuery(Integer activityContextFilterDefinitionId, Integer partyRoleId, Integer partyRoleTypeId, 
			ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		this.setActivityContextFilterDefinitionId(activityContextFilterDefinitionId);
		this.setPartyRoleId(partyRoleId);
		this.setPartyRoleTypeId(partyRoleTypeId);
		
		// Yields null unless both the filter definition id and the party role type id are set,
		// which leads to EmptyPartyRoleQuery below.
		List<ActivityContextFilterContentDefinition> configuration = this.loadConfiguration();
		
		String result;
		
		if(configuration == null || configuration.isEmpty())
		{
			result = EmptyPartyRoleQuery;
		}
		else
		{
			// New builders on each call so fragments from an earlier call are not substituted
			// again.
			_columnsBuilder = new StringBuilder();
			_joinsBuilder = new StringBuilder();
			
			Integer[] actionSchemaFilterValueIds = ActionSchemaFilterListRepository.getActionSchemaFilterValues(entityData);
			if(actionSchemaFilterValueIds != null)
			{
				_actionSchemaQueryHook = ActionSchemaFilterListRepository.createHook(actionSchemaFilterValueIds);
				if(_actionSchemaQueryHook != null)
				{
					_columnsBuilder.append(_actionSchemaQueryHook.getColumnsWithAliases());			
					_joinsBuilder.append(_actionSchemaQueryHook.getJoinClause());				
				}
			}
			
			Integer dynamicColumnsLayoutId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();
			
			if(dynamicColumnsLayoutId != null)
			{
				_dynamicColumnsQueryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider()
						.getQueryHook(dynamicColumnsLayoutId);
				
				_columnsBuilder.append(_dynamicColumnsQueryHook.getColumns());
				_joinsBuilder.append(_dynamicColumnsQueryHook.getJoinClause());
			}
			
			// Must run before createFinalQuery, which reads the _finalQuery this fills.
			this.processFilterConfiguration(configuration);
			result = this.createFinalQuery();
			
			RAOManager raoManager = RAOManager.getInstance();
			
			// The RAO join is appended after the query text is built; it still takes effect
			// because #joins# is substituted only below.
			QueryHook RAOHook = raoManager.createHookForPartyRoleList(entityData);
			_joinsBuilder.append(RAOHook.getJoinClause());

            _whereBuilder = new StringBuilder();
			_whereBuilder.append(RAOHook.getWhereClause());
			
			result = raoManager.setupWarningIcon(result, false);
			result = raoManager.setupAccessoryIcon(result);
			
			result = result.replace("#columns#", _columnsBuilder.toString());
			result = result.replace("#joins#", _joinsBuilder.toString());
			result = result.replace("#where#", _whereBuilder.toString());
			
			// Literal substitution: with partyRoleId 42, "WHERE PartyRoleId =
			// @BaseContextFilterDefinitionPartyRoleId" in every chain seed becomes "WHERE
			// PartyRoleId = 42".
			result = result.replace("@BaseContextFilterDefinitionPartyRoleId", _partyRoleId.toString());
		}
		
		return result;
	}
	
	/**
	 * Builds only the UNION of included chains, wrapped in parentheses with the base party role id
	 * written in, for use as a subquery; BaseQuery and hooks are not used. When no entry is
	 * included the parentheses enclose an empty body, since EmptyPartyRoleSql is substituted only
	 * by createFinalQuery.
	 */
	public String createQueryForContextConfiguration(List<ActivityContextFilterContentDefinition> configurationList,
			Integer partyRoleId) throws LibraryException
	{
		this.processFilterConfiguration(configurationList);
		
		String result = ("(" + "\n" + _finalQuery.toString() + "\n)");
		
		result = result.replace("@BaseContextFilterDefinitionPartyRoleId", partyRoleId.toString());
		
		return result;
	}
	
	/**
	 * Delegates with no sort or filter managers.
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
			throws Exception 
	{
		return this.getData(clientInformation, entityData, null, null);
	}

	/**
	 * Reads ids from entityData, loads the configuration and either delegates to TaskPartyList or
	 * runs the chained query. orders and filterManager are passed on only in the fallback branch;
	 * the configured branch does not use them.
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation,
			EntityData entityData, SortManager orders,
			FilterManager filterManager) throws Exception 
	{
		IData result;
		
		// Overwrites any ids set through the setters, so getData callers cannot supply them that
		// way.
		this.loadParams(entityData);
		
		List<ActivityContextFilterContentDefinition> configuration = this.loadConfiguration();
	
		// Built before the branch so the fallback repository and the chained query both receive
		// the same audited-visits hook.
		QueryHook auditedVisitsHook = this.createHookForAuditedVisits(entityData);

		if(configuration == null || configuration.isEmpty())
		{
			result = _taskPartyListRepository
					.getData(clientInformation, entityData, orders, filterManager, auditedVisitsHook);
		}
		else
		{
            // Hooks and builders are instance state reused across calls; resetting them keeps an
            // earlier request's fragments and aliases out of this query and its columns.
            _columnsBuilder = new StringBuilder();
            _joinsBuilder = new StringBuilder();
            _whereBuilder = new StringBuilder();
            _actionSchemaQueryHook = null;
            _dynamicColumnsQueryHook = null;
            
            Integer[] actionSchemaFilterValueIds = ActionSchemaFilterListRepository.getActionSchemaFilterValues(entityData);
			if(actionSchemaFilterValueIds != null)
			{
				_actionSchemaQueryHook = ActionSchemaFilterListRepository.createHook(actionSchemaFilterValueIds);
				if(_actionSchemaQueryHook != null)
				{
					_columnsBuilder.append(_actionSchemaQueryHook.getColumnsWithAliases());			
					_joinsBuilder.append(_actionSchemaQueryHook.getJoinClause());				
				}
			}
			
			// Lack-activity columns, joins and where text go into the SQL only; its aliases are
			// not added to the row layout, so createIndexTable and createRow do not read those
			// columns.
			QueryHook lackActivityQueryHook	= null;
			actionSchemaFilterValueIds = ActionSchemaFilterListRepository.getLackActivityFilterValues(entityData);
			if(actionSchemaFilterValueIds != null)
			{
				lackActivityQueryHook = LackActivityService.createQueryHook(actionSchemaFilterValueIds, false);
				
				if(lackActivityQueryHook != null)
				{				
					_columnsBuilder.append(lackActivityQueryHook.getColumnsWithAliases());
					_joinsBuilder.append(lackActivityQueryHook.getJoinClause());
					_whereBuilder.append(lackActivityQueryHook.getWhereClause());
				}
			}
			
			RAOManager raoManager = RAOManager.getInstance();
			
			// The RAO restriction is added only when no current party role is known.
			if(_currentPartyRoleId == null)	
			{
				QueryHook RAOHook = raoManager.createHookForPartyRoleList(entityData);
				
				_joinsBuilder.append(RAOHook.getJoinClause());
				_whereBuilder.append(RAOHook.getWhereClause());
			}
			
			// The audited-visits join is an inner join, so when the hook exists only party roles
			// with a matching communication remain.
			if(auditedVisitsHook != null)
			{
				_columnsBuilder.append(auditedVisitsHook.getColumnsWithAliases());			
				_joinsBuilder.append(auditedVisitsHook.getJoinClause());				
			}
			
			Integer dynamicColumnsLayoutId = clientInformation.getRequestContext()
					.getComponentColumnLayoutDefinitionId();
			
			if(dynamicColumnsLayoutId != null)
			{
				_dynamicColumnsQueryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider()
						.getQueryHook(dynamicColumnsLayoutId);
				
				_columnsBuilder.append(_dynamicColumnsQueryHook.getColumns());
				_joinsBuilder.append(_dynamicColumnsQueryHook.getJoinClause());
			}
			
			// The placeholders are filled later in executeQuery, so it does not matter that the
			// chain is built after the fragments are collected.
			this.processFilterConfiguration(configuration);
			
			// Fetched only when the lack-activity hook exists; while it stays null createResult
			// keeps every row.
			Integer filterActionDefinitionAvailabilityId = null;
			if(lackActivityQueryHook != null)
			{
				filterActionDefinitionAvailabilityId = LackActivityService.getActivityTypeActionDefinitionAvailabilityIdValue();
			}
			
			result = this.createResult(filterActionDefinitionAvailabilityId);			
		}
		
		return result;
	}

	/**
	 * @param activityContextFilterDefinitionId the _activityContextFilterDefinitionId to set
	 */
	public void setActivityContextFilterDefinitionId(
			Integer activityContextFilterDefinitionId) 
	{
		_activityContextFilterDefinitionId = activityContextFilterDefinitionId;
	}

	/**
	 * Party role that createResult adds with a separate query when the main query does not return
	 * it; getData overwrites it from entityData.
	 */
	public void setCurrentPartyRoleId(Integer currentPartyRoleId)
	{
		_currentPartyRoleId = currentPartyRoleId;
	}
	
	/**
	 * @param partyRoleId the _partyRoleId to set
	 */
	public void setPartyRoleId(Integer partyRoleId) 
	{
		_partyRoleId = partyRoleId;
	}

	/**
	 * @param partyRoleTypeId the _partyRoleTypeId to set
	 */
	public void setPartyRoleTypeId(Integer partyRoleTypeId) 
	{
		_partyRoleTypeId = partyRoleTypeId;
	}

	/**
	 * Runs SelectCurrentPartyRoleQuery for one party role with the same hook columns and joins as
	 * the main query and loads its first row, if any, into dataTable; does nothing when
	 * currentPartyRoleId is null. Because the hook joins apply here too, the row can still be
	 * absent, for example when a hook's inner join finds no match.
	 */
	private void appendCurrentPartyRole(DataTable dataTable, Integer currentPartyRoleId) 
			throws LibraryException
	{
		if(currentPartyRoleId != null)
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();	
			
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			DbParameterSingleValue identifier = new DbParameterSingleValue("@PartyRoleId", DbType.Integer, currentPartyRoleId);
			parameterList.add(identifier);
			
			String queryString = SelectCurrentPartyRoleQuery;
			
			queryString = queryString.replace("#columns#", _columnsBuilder.toString());
	        queryString = queryString.replace("#joins#", _joinsBuilder.toString());
	        queryString = queryString.replace("#where#", _whereBuilder.toString());
	        query.setQueryTemplate(queryString);
			query.setParameterList(parameterList);
			
			IDataReader reader = _connector.executeReader(query);
			try
			{
			// The index table is derived from the hook fields, so this query must carry the same
			// aliases as the main one.
			int[] indexTable = this.createIndexTable(reader);
			
			// Only the first row is read, since the query filters on a single PartyRoleId.
			if(reader.nextResult() == true)
			{
				Object[] itemValues = this.createRow(reader, indexTable);				
				dataTable.loadDataRow(itemValues);
			}
			
			}
			finally
			{
				reader.close();
			}
		}
	}
	
	/**
	 * Builds the result columns in the slot order used by createRow: the 17 fixed names, then
	 * action schema aliases, then dynamic column aliases. Changing either sequence without the
	 * other puts values under the wrong names.
	 */
	private DataColumnCollection createColumns()
	{
		DataColumnCollection columns = new DataColumnCollection();
		
		DataColumn column = new DataColumn("PartyId");
		columns.add(column);
		column = new DataColumn("PartyRoleId");
		columns.add(column);
		column = new DataColumn("Name");
		columns.add(column);
		column = new DataColumn("Address");
		columns.add(column);
		column = new DataColumn("PartyRoleTypeId");
		columns.add(column);
		column = new DataColumn("PartyRoleTypeName");
		columns.add(column);
		column = new DataColumn("City");
		columns.add(column);
		column = new DataColumn("Street");
		columns.add(column);
		column = new DataColumn("HouseNumber");
		columns.add(column);
		column = new DataColumn("PostalCode");
		columns.add(column);
		column = new DataColumn("WebPage");
		columns.add(column);
		column = new DataColumn("Telecom");
		columns.add(column);
		column = new DataColumn("Email");
		columns.add(column);
		column = new DataColumn("WarningIconId");
		columns.add(column);
		column = new DataColumn("ToVisit");
		columns.add(column);
		column = new DataColumn("ShortName");
		columns.add(column);
		column = new DataColumn("RowStyleId");
		columns.add(column);
		
		if(_actionSchemaQueryHook != null)
		{
			Set<String> aliasesCollection = _actionSchemaQueryHook.getColumnAliasesCollection();
			
			for (String columnMapping : aliasesCollection)
			{				
				column = new DataColumn(columnMapping);
				columns.add(column);				
			}
		}
		
		if(_dynamicColumnsQueryHook != null)
		{
			Set<String> aliasesCollection = _dynamicColumnsQueryHook.getColumnAliasesCollection();
			
			for (String columnMapping : aliasesCollection)
			{				
				column = new DataColumn(columnMapping);
				columns.add(column);				
			}
		}
		
		return columns;
	}
	
	/**
	 * Wraps the included chains in BaseQuery; processFilterConfiguration must have run first,
	 * since _finalQuery is null until then.
	 */
	private String createFinalQuery()
	{
		String partyRoleSql = _finalQuery.toString();
		String resultQuery;
		
		// An empty _finalQuery means no entry had include set; the empty dbo_PartyRole subquery
		// then keeps the SQL valid and yields no rows.
		if(!partyRoleSql.isEmpty())
		{
			resultQuery = BaseQuery.replace("#partyRole#", partyRoleSql);
		}
		else
		{
			resultQuery = BaseQuery.replace("#partyRole#", EmptyPartyRoleSql);
		}
		
		return resultQuery;
	}
	
	/**
	 * Binds the base party role id used by every chain seed and the current application user id.
	 */
	private List<DbParameter> createFinalQueryParamsList()
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue parameter = new DbParameterSingleValue("@BaseContextFilterDefinitionPartyRoleId", DbType.Integer, _partyRoleId);
		parameterList.add(parameter);
		
		DbParameterSingleValue userIdParameter = new DbParameterSingleValue("@UserId", DbType.Integer,
				ApplicationContext.getInstance().getApplicationInfo().getUserId());
		parameterList.add(userIdParameter);
		
		return parameterList;
	}
	
	/**
	 * Returns a hook only when entityData holds both CommunicationDefinitionId and AuditedUserId
	 * on the Communication entity; otherwise null, and no audit join is added.
	 */
	private QueryHook createHookForAuditedVisits(EntityData entityData) throws Exception
	{
		QueryHook result = null;
		
		Entity communicationEntity = EntityType.Communication.getEntity();
		Integer communicationDefinitionId = (Integer) entityData.getValue(communicationEntity, "CommunicationDefinitionId");
		Integer auditedUserId = (Integer) entityData.getValue(communicationEntity, "AuditedUserId");
		
		if(communicationDefinitionId != null && auditedUserId != null)
		{
			String auditedUserIdText = String.valueOf(auditedUserId);
			String communicationDefinitionIdText = String.valueOf(communicationDefinitionId);
			
			// Both values are Integers formatted with String.valueOf, so only digits and a
			// possible minus sign reach the SQL text. The join refers to alias pr, which BaseQuery
			// and SelectCurrentPartyRoleQuery both define; the where fragment is empty.
			result = new QueryHook("inner join dbo_Communication com on com.OwnerPartyRoleId = " + auditedUserIdText + " and com.CustomerPartyRoleId = pr.PartyRoleId \n" +
					" inner join dbo_CommunicationAuditDefinition comad on comad.AuditedEntityId = 140 and comad.AuditedEntityElementId = com.CommunicationDefinitionId and comad.CommunicationDefinitionId = " +
					communicationDefinitionIdText + " ", "",
					AuditedVisitsColumnList);
		}
		
		return result;
	}
	
	/**
	 * Maps each row slot to a reader ordinal by column name, so physical column order in the SQL
	 * does not matter. Example: with two action schema aliases and three dynamic column aliases
	 * the array has 17 + 5 = 22 entries, slots 17 and 18 for action schema and 19 to 21 for
	 * dynamic columns.
	 */
	private int[] createIndexTable(IDataReader reader)
	{	
		int dynamicColumnCount=0;
		List<String> aliasesCollection  = new ArrayList<String>();
		
		if(_actionSchemaQueryHook != null)
		{
			Set<String> columnAliasesCollection = _actionSchemaQueryHook.getColumnAliasesCollection();
			aliasesCollection.addAll(columnAliasesCollection);

			dynamicColumnCount = aliasesCollection.size();
		}
		
		if(_dynamicColumnsQueryHook != null)
		{
			Set<String> columnAliasesCollection = _dynamicColumnsQueryHook.getColumnAliasesCollection();
			aliasesCollection.addAll(columnAliasesCollection);
			
			// The running size of the combined list, so it covers both hooks.
			dynamicColumnCount = aliasesCollection.size();
		}
		
		int arraySize = ActivityContextFilterPartyRoleRepository.FirstDynamicColumnIndex + dynamicColumnCount;
		int[] result = new int[arraySize];
		
		result[PartyIdIndex] = reader.getOrdinal("PartyId");
		result[PartyRoleIdIndex] = reader.getOrdinal("PartyRoleId");
		result[NameIndex] = reader.getOrdinal("Name");
		result[AddressIndex] = reader.getOrdinal("Address");
		result[PartyRoleTypeIdIndex] = reader.getOrdinal("PartyRoleTypeId");
		result[PartyRoleTypeNameIndex] = reader.getOrdinal("PartyRoleTypeName");
		result[CityIndex] = reader.getOrdinal("City");
		result[StreetIndex] = reader.getOrdinal("Street");
		result[HouseNumberIndex] = reader.getOrdinal("HouseNumber");
		result[PostalCodeIndex] = reader.getOrdinal("PostalCode");
		result[WebPageIndex] = reader.getOrdinal("WebPage");
		result[TelecomIndex] = reader.getOrdinal("Telecom");
		result[EmailIndex] = reader.getOrdinal("Email");
		result[WarningIconIdIndex] = reader.getOrdinal("WarningIconId");
		result[ToVisitIndex] = reader.getOrdinal("ToVisit");
		result[ShortNameIndex] = reader.getOrdinal("ShortName");
		result[RowStyleIndex] = reader.getOrdinal("RowStyleId");
		
		int i = ActivityContextFilterPartyRoleRepository.FirstDynamicColumnIndex;
		for(String columnMapping : aliasesCollection)
		{
			result[i] = reader.getOrdinal(columnMapping);
			i++;
		}
		
		return result;
	}
	
	/**
	 * Joins the non-null party role type ids of the entry's role definitions with commas. Example:
	 * ids 3, null, 7 give "3,7". Returns null for an empty definition list and an empty string
	 * when every id is null; processSingleConfiguration treats both as no role type restriction.
	 */
	private String createPartyRoleTypeList(ActivityContextFilterContentDefinition configuration)
	{
		String result = null;
		List<ActivityContextFilterRoleDefinition> filterRoleList = configuration.getFilterRoleDefinitionList();
		Iterator<ActivityContextFilterRoleDefinition> iterator = filterRoleList.iterator();
		
		if(!filterRoleList.isEmpty())
		{
			StringBuilder builder = new StringBuilder();
			boolean addComma = false;
			
			while(iterator.hasNext())
			{
				ActivityContextFilterRoleDefinition item = iterator.next();
				
				Integer roleTypeId = item.getPartyRoleTypeId();
				
				if(roleTypeId != null)
				{
					if(addComma == true)
					{
						builder.append(',');
					}
					
					builder.append(roleTypeId);
					addComma = true;
				}
			}
			
			result = builder.toString();
			
		}
		
		return result;
	}
	
	/**
	 * Defines the columns, runs the main query, keeps the selected rows and appends the current
	 * party role when it was not among the loaded rows.
	 */
	private IData createResult(Integer filterActionDefinitionAvailabilityId) throws Exception
	{
		DataTable dataTable = new DataTable();
		DataColumnCollection columns = this.createColumns();
		dataTable.loadColumns(columns);
		IData result;
		
		List<Integer> excludedPartyRoleIdCollection = null;
		
		// With an availability id, only rows whose PartyRoleId is in the list from
		// CheckAddressationManager are kept.
		if(filterActionDefinitionAvailabilityId != null)
		{
			excludedPartyRoleIdCollection = CheckAddressationManager.getInstance()
				.getPartyRoleIdInCustomerProfile(filterActionDefinitionAvailabilityId, this.getIdentity());			
		}
		
		IDataReader reader = this.executeQuery();
		
		try
		{
		
		if(reader != null)
		{	
			int[] indexTable = this.createIndexTable(reader);
					
			boolean hasCurrentPartyRole = false;
			
			while(reader.nextResult() == true)
			{
				Object[] itemValues = this.createRow(reader, indexTable);
				
				// Slot 1 is PartyRoleIdIndex.
				Integer partyRoleId = (Integer)itemValues[1];
				
				if(excludedPartyRoleIdCollection != null)
				{
					// Rows are skipped before the current-role check, so a skipped current party
					// role is still added by appendCurrentPartyRole below.
					if(!excludedPartyRoleIdCollection.contains(partyRoleId))
					{
						continue;
					}
				}
				
				if(!hasCurrentPartyRole && _currentPartyRoleId != null)
				{
					if(itemValues.length > 1)
					{
						hasCurrentPartyRole = (partyRoleId.equals(_currentPartyRoleId));
					}
				}
								
				dataTable.loadDataRow(itemValues);
			}
			
			// With _currentPartyRoleId null the call below does nothing.
			if(!hasCurrentPartyRole)
			{
				this.appendCurrentPartyRole(dataTable, _currentPartyRoleId);
			}
		}
		}
		finally
		{
		if(reader != null)
		{
			
			reader.close();
		}
		
		}
		
		result = new Data(dataTable);
		
		return result;
	}
	
	/**
	 * The value array is sized by the index table. Fixed slots are filled by constant
	 * position, and the remaining slots through the index table.
	 */
	private Object[] createRow(IDataReader reader, int[] indexTable)
	{
		// Length equals the index table: 17 fixed slots plus the hook alias count.
		int columnCount = indexTable.length;
		
		Object[] resultValues = new Object[columnCount];
			
		Integer partyId = (reader.isDBNull(indexTable[PartyIdIndex]) ? null : reader.getInt32(indexTable[PartyIdIndex]));
		Integer partyRoleId = (reader.isDBNull(indexTable[PartyRoleIdIndex]) ? null : reader.getInt32(indexTable[PartyRoleIdIndex]));
		String name = (reader.isDBNull(indexTable[NameIndex]) ? null : reader.getString(indexTable[NameIndex]));
		String address = (reader.isDBNull(indexTable[AddressIndex]) ? null : reader.getString(indexTable[AddressIndex]));
		Integer partyRoleTypeId = (reader.isDBNull(indexTable[PartyRoleTypeIdIndex]) ? null : reader.getInt32(indexTable[PartyRoleTypeIdIndex]));	
		String partyRoleTypeName = (reader.isDBNull(indexTable[PartyRoleTypeNameIndex]) ? null : reader.getString(indexTable[PartyRoleTypeNameIndex]));
		String city = (reader.isDBNull(indexTable[CityIndex]) ? null : reader.getString(indexTable[CityIndex]));
		String street = (reader.isDBNull(indexTable[StreetIndex]) ? null : reader.getString(indexTable[StreetIndex]));
		String houseNumber = (reader.isDBNull(indexTable[HouseNumberIndex]) ? null : reader.getString(indexTable[HouseNumberIndex]));
		String  postalCode = (reader.isDBNull(indexTable[PostalCodeIndex]) ? null : reader.getString(indexTable[PostalCodeIndex]));
		String webPage = (reader.isDBNull(indexTable[WebPageIndex]) ? null : reader.getString(indexTable[WebPageIndex]));
		String telecom = (reader.isDBNull(indexTable[TelecomIndex]) ? null : reader.getString(indexTable[TelecomIndex]));
		String email = (reader.isDBNull(indexTable[EmailIndex]) ? null : reader.getString(indexTable[EmailIndex]));
		Integer warningIconId = (reader.isDBNull(indexTable[WarningIconIdIndex]) ? null : reader.getInt32(indexTable[WarningIconIdIndex]));
		// ToVisit comes from a CASE yielding 0 or 1, so it is read without a null check;
		// RowStyleId's CASE yields 1 or NULL and is read with getNInt32.
		Integer toVisit = reader.getInt32(indexTable[ToVisitIndex]);
		String shortName = reader.getString(indexTable[ShortNameIndex]);
		Integer rowStyleId = reader.getNInt32(indexTable[RowStyleIndex]);
		
		resultValues[PartyIdIndex] = partyId;
		resultValues[PartyRoleIdIndex] = partyRoleId;
		resultValues[NameIndex] = name;
		resultValues[AddressIndex] = address;
		resultValues[PartyRoleTypeIdIndex] = partyRoleTypeId;
		resultValues[PartyRoleTypeNameIndex] = partyRoleTypeName;
		resultValues[CityIndex] = city;
		resultValues[StreetIndex] = street;
		resultValues[HouseNumberIndex] = houseNumber;
		resultValues[PostalCodeIndex] = postalCode;
		resultValues[WebPageIndex] = webPage;
		resultValues[TelecomIndex] = telecom;
		resultValues[EmailIndex] = email;
		resultValues[WarningIconIdIndex] = warningIconId;
		resultValues[ToVisitIndex] = toVisit;
		resultValues[ShortNameIndex] = shortName;
		resultValues[RowStyleIndex] = rowStyleId;
	
		// Hook columns are read as untyped values in the alias order of the index table.
		for(int i=FirstDynamicColumnIndex; i<columnCount; i++)
		{
			resultValues[i] = (reader.isDBNull(indexTable[i]) ? null : reader.getValue(indexTable[i]));
		}
		
		return resultValues;
	}
	
	/**
	 * Builds the final SQL from the chain state and builders and opens a reader; the caller must
	 * close it.
	 */
	private IDataReader executeQuery() throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = this.createFinalQueryParamsList();
		
		String finalQuery = this.createFinalQuery();
		finalQuery = finalQuery.replace("#columns#", _columnsBuilder.toString());
        finalQuery = finalQuery.replace("#joins#", _joinsBuilder.toString());
        finalQuery = finalQuery.replace("#where#", _whereBuilder.toString());
        
        RAOManager raoManager = RAOManager.getInstance();
        // Receives true here, whereas buildAndReturnFinalContextFilterQuery passes false.
        finalQuery = raoManager.setupWarningIcon(finalQuery, true);
        finalQuery = raoManager.setupAccessoryIcon(finalQuery);
		
		query.setQueryTemplate(finalQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		return reader;
	}
	
	/**
	 * Reads a field through a new Entity built from the entity type's value.
	 */
	private Object getValueFromEntityData(EntityData entityData, EntityType entityType, String fieldMapping) 
			throws LibraryException
	{
		Entity entity = new Entity(entityType.getValue());
		Object result = entityData.getValue(entity, fieldMapping);
		
		return result;
	}
	
	/**
	 * Returns null when either id is missing; callers treat that like an empty list.
	 */
	private List<ActivityContextFilterContentDefinition> loadConfiguration() throws Exception
	{
		List<ActivityContextFilterContentDefinition> configurationList = null;		
		
		if((_activityContextFilterDefinitionId != null) && (_partyRoleTypeId != null))
		{
			configurationList = _filterContentDefRepository.findList(_activityContextFilterDefinitionId, _partyRoleTypeId);
		}
		
		return configurationList;
	}
	
	/**
	 * Fills the ids from entityData. The filter definition id comes from TaskDefinition when
	 * entityData holds that mapping in its data collection, otherwise from
	 * CommunicationDefinition.
	 */
	private void loadParams(EntityData entityData) throws LibraryException
	{
		_partyRoleTypeId = (Integer)this.getValueFromEntityData(entityData, EntityType.PartyRoleType, "Id");
		_partyRoleId = (Integer)this.getValueFromEntityData(entityData, EntityType.PartyRole, "Id");
		
		Entity taskDefinitionEntity = EntityType.TaskDefinition.getEntity();
		
        if(entityData.isEntityValueFromDataCollection(ActivityContextFilterDefinitionMapping, taskDefinitionEntity))
        {
        	_activityContextFilterDefinitionId = (Integer)this.getValueFromEntityData(
			entityData, EntityType.TaskDefinition, "ActivityContextFilterDefinitionId");
        }
        else
        {
        	_activityContextFilterDefinitionId = (Integer)this.getValueFromEntityData(
			entityData, EntityType.CommunicationDefinition, "ActivityContextFilterDefinitionId");
        }

        // May be null, which makes getData add the RAO restriction.
        _currentPartyRoleId = (Integer)this.getValueFromEntityData(entityData, EntityType.TaskActivity, "PartyRoleId");
	}
	
	/**
	 * Resets the chain state and processes entries in list order. Entries of one group must be
	 * adjacent: with group numbers 1, 2, 1 the third entry starts a new chain from the base party
	 * role instead of extending the first.
	 */
	private void processFilterConfiguration(List<ActivityContextFilterContentDefinition> configurationList) 
			throws LibraryException
	{
		Iterator<ActivityContextFilterContentDefinition> iterator = configurationList.iterator();
		_finalQuery = new StringBuilder();
		_appendUnion = false;
		_prevGroupId = -1;
		
		while(iterator.hasNext())
		{
			ActivityContextFilterContentDefinition configuration = iterator.next();
			this.processSingleConfiguration(configuration);
		}
	}
		
	/**
	 * Adds one relationship step to the current group's chain and, when include is set, adds the
	 * chain as it now stands to the UNION.
	 */
	private void processSingleConfiguration(ActivityContextFilterContentDefinition configuration) 
			throws LibraryException
	{
		int groupId = configuration.getGroupNumber();
		
		// _prevGroupId starts at -1 and, like _appendUnion, is reset by processFilterConfiguration
		// together with _finalQuery, so each build starts a new chain.
		if(groupId != _prevGroupId)
		{
			// New group: the chain restarts from the base party role and the alias suffix restarts
			// at 0.
			_groupQuery = NewSql;
			_patternNr = 0;
			_prevGroupId = groupId;
		}
		else
		{
			// Same group: the step nests the previous query, so a new suffix keeps its prs and pr
			// aliases distinct from the nested levels.
			_patternNr++;
		}
		
		// Selects the party roles on the other side of a relationship of the given type from each
		// row of the previous level (pr), whether that row is client or supplier. Example for a
		// group's first entry with relationship type 5 and role types 10,11: SELECT pr0.* FROM
		// (NewSql) pr, joined to prs0 with type 5 and to pr0 with pr0.PartyRoleTypeId IN (10,11).
		// Every level selects full dbo_PartyRole rows, so all included chains match for the UNION
		// and for BaseQuery.
		String queryPattern = "SELECT pr#patternNr#.* FROM (#partyRole#) pr \n" 
				+ "INNER JOIN dbo_PartyRelationship prs#patternNr# ON (prs#patternNr#.ClientRoleId = pr.PartyRoleId or " 
				+ "prs#patternNr#.SupplierRoleId = pr.PartyRoleId) AND prs#patternNr#.PartyRelationshipTypeId = #partyRelationshipTypeId#\n" 
				+ "INNER JOIN dbo_PartyRole pr#patternNr# on pr#patternNr#.PartyRoleId = "
				+ "(CASE WHEN prs#patternNr#.ClientRoleId = pr.PartyRoleId THEN prs#patternNr#.SupplierRoleId "
				+ "ELSE prs#patternNr#.ClientRoleId END) #roleType#\n";
			
		Integer partyRelathionshipTypeId = configuration.getPartyRelationshipTypeId();
		
		// Thrown before anything is appended to _finalQuery, but after the group counters have
		// advanced.
		if(partyRelathionshipTypeId == null)
		{
			throw new LibraryException(ActivityContextFilterPartyRoleRepository.ConfigurationErrorMessage);
		}
		
		String partyRoleTypeList = this.createPartyRoleTypeList(configuration);
		
		queryPattern = queryPattern.replace("#patternNr#", String.valueOf(_patternNr));
		queryPattern = queryPattern.replace("#partyRelationshipTypeId#", String.valueOf(partyRelathionshipTypeId));
		
		if((partyRoleTypeList != null) && (!partyRoleTypeList.isEmpty()))
		{
			String roleType = "AND pr" + _patternNr + ".PartyRoleTypeId IN (" + partyRoleTypeList + ")";
			queryPattern = queryPattern.replace("#roleType#", roleType);
			queryPattern = queryPattern.replace("#partyRole#", _groupQuery);
		}
		else
		{
			queryPattern = queryPattern.replace("#roleType#", "");
			// without a role type restriction the subquery is preceded by a double space
			queryPattern = queryPattern.replace("FROM (#partyRole#)", "FROM  (" + _groupQuery + ")");
		}
		
		// Attribute joins go after the pattern so they belong to this level's FROM and can refer
		// to prs of this level.
		queryPattern = this.processAttributeRestrictionCollection(configuration, queryPattern);
		
		// The extended query becomes the input of the next entry in the same group, whether or not
		// this entry is included.
		_groupQuery = queryPattern;
	
		Boolean includeInResult = configuration.getInclude();
		
		// An entry without include still extends the chain: for entries A (not included) then B
		// (included) in one group, only the two-step chain A then B enters the result.
		if(includeInResult)
		{
			if(_appendUnion)
			{
				_finalQuery.append(" UNION ");
			}
			
			_finalQuery.append(_groupQuery);
		
			_appendUnion = true;
		}
	}

	/**
	 * Appends one inner join on dbo_AttributeValue per run of consecutive restrictions with the
	 * same attribute id, each restricting this level's relationship, and merges that run's values
	 * into one IN list. Example: (attribute 4, Integer, 1), (4, Integer, 2), (9, OneOfMany, 7) at
	 * level 0 give join atv_prs_4_0 with Value in ( 1, 2) and join atv_prs_9_0 with
	 * AttributeEntryId in ( 7), each closed by ")\n".
	 */
	private String processAttributeRestrictionCollection(
			ActivityContextFilterContentDefinition configuration, String queryPattern)
	{
		List<ActivityContextFilterContentRestrictionDefinition> attributeRestrictionCollection = configuration.getAttributeRestrictionCollection();
		
		if((attributeRestrictionCollection != null) && (!attributeRestrictionCollection.isEmpty()))
		{
			Integer lastAttributeId = null;
			boolean closeInClause = false;
			
			StringBuilder builder = new StringBuilder(queryPattern);
			
			for(ActivityContextFilterContentRestrictionDefinition restriction : attributeRestrictionCollection)
			{
				// Attribute id plus nesting level, so joins at different levels of one chain get
				// different aliases.
				String attributeMapping = "atv_prs_" + restriction.getRestrictionEntityElementId() + "_" + _patternNr;
				
				// Integer and Boolean restrictions compare the stored Value; OneOfMany and
				// ManyOfMany compare AttributeEntryId.
				switch (restriction.getValueType())
				{
					case Integer:
					case Boolean:
					{
						
						if((lastAttributeId == null) || (!lastAttributeId.equals(restriction.getRestrictionEntityElementId())))
						{
							// A new attribute first closes the IN list left open by the previous
							// one.
							if(closeInClause)
							{
								builder.append(")\n");
							}
						
							lastAttributeId = restriction.getRestrictionEntityElementId();
							
							builder.append(" inner join dbo_AttributeValue ").append(attributeMapping);
							builder.append(" on ").append(attributeMapping).append(".AttributeId = ").append(restriction.getRestrictionEntityElementId());
							builder.append(" and ").append(attributeMapping).append(".EntityId = 36 and ").append(attributeMapping).append(".EntityElementId = prs");
							builder.append(_patternNr).append(".PartyRelationshipId and ");
							builder.append(attributeMapping).append(".Value in ( ").append(restriction.getRestrictionValueId());
							
							closeInClause = true;
						}
						else
						{
							builder.append(", ").append(restriction.getRestrictionValueId());
						}
						break;
					}
					case OneOfMany:
					case ManyOfMany:
					{
						
						if((lastAttributeId == null) || (!lastAttributeId.equals(restriction.getRestrictionEntityElementId())))
						{
							if(closeInClause)
							{
								builder.append(")\n");
							}
						
							lastAttributeId = restriction.getRestrictionEntityElementId();
							
							builder.append(" inner join dbo_AttributeValue ").append(attributeMapping);
							builder.append(" on ").append(attributeMapping).append(".AttributeId = ").append(restriction.getRestrictionEntityElementId());
							builder.append(" and ").append(attributeMapping).append(".EntityId = 36 and ").append(attributeMapping).append(".EntityElementId = prs");
							builder.append(_patternNr).append(".PartyRelationshipId and ");
							
							// ManyOfMany also requires Value = 1 on the attribute row.
							if(restriction.getValueType() == AttributeValueType.ManyOfMany)
							{
								builder.append(attributeMapping).append(".Value = 1 and ");
							}
							
							builder.append(attributeMapping).append(".AttributeEntryId in ( ").append(restriction.getRestrictionValueId());
							
							closeInClause = true;
						}
						else
						{
							builder.append(", ").append(restriction.getRestrictionValueId());
						}
						break;
					}
					// Other value types add nothing to the query.
					default:
						break;
				}
			}
			
			// Closes the last run's IN list; closeInClause stays false when no restriction had a
			// handled type.
			if(closeInClause)
			{
				builder.append(")\n");
			}
			
			queryPattern = builder.toString();
		}
		
		return queryPattern;
	}
}
