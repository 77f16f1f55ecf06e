/*
 * Builds and runs a list query for a repository identity, limited to the product scope definitions
 * that a party role may see. The stored query template is looked up by identity id. A query hook
 * can fill its column, join and where placeholders. Definitions of the requested scope type are
 * then loaded, and each one is tested against its availability rule set and, where needed, an
 * addressation check. The ids that pass are appended as an "in" filter, business parameters from
 * the entity data are added, and the finished query is run into a data table.
 */
package mobile.touch.repository.productscope;

import android.annotation.SuppressLint;
import android.util.SparseBooleanArray;

import zallatia.common.ApplicationContext;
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
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

@SuppressLint("UseSparseArrays")
public class KPIListRepository extends GenericDataDbRepository
{
	/**
	 * Lists every definition of one scope type, with its optional availability rule set and
	 * optional addressation element.
	 */
	private static final String SelectQuery = "select ProductScopeDefinitionId, AvailabilityEntityElementId, AvailabilityRuleSetId from dbo_ProductScopeDefinition where ProductScopeTypeId = @ProductScopeTypeId ";	
	// Cached addressation check results, keyed by availability entity element id
	private final SparseBooleanArray _actionDefinitionAdresation = new SparseBooleanArray();
	
	/**
	 * Created lazily, the first time an element id is not found in the cache.
	 */
	private TaskPartyList _partyListRepository;
	private final IDbConnector _dbConnector;

    public KPIListRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
        
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        
        this._dbConnector = manager.getDbConnector();
    }
	
    /**
     * Sort and filter managers are passed through, but the query builder does not use them. A null
     * query is turned into a translated error before execution.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        DbExecuteSingleQuery query = this.prepareQueryParameters(this.getIdentity(), clientInformation, entityData, sortManager, filterManager);

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        DataTable dataTable = this._dbConnector.executeDataTable(query);
        IData result = new Data(dataTable);

        return result;
    }
    
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
    	// Delegates with no sort or filter manager.
    	return this.getData(clientInformation, entityData, null, null);
    }
    
    protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
    {
        DbParameterSingleValue parameter = new DbParameterSingleValue(name, type, value);

        return parameter;
    }

    /**
     * The query that is returned is the stored query's own object, given a rewritten template and
     * extra parameters. The helper query built here only serves to pick the definition ids.
     */
    private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity, ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        if (identity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }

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
       
        // Only dynamic queries take hook text, and only when the request names a column layout
        // definition. Otherwise the three builders stay empty and their placeholders are removed.
        if (query.isDynamic())
        {
            Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

            if (sourceId != null)
            {
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
                columnsBuilder.append(queryHook.getColumns());
                joinsBuilder.append(queryHook.getJoinClause());
                String whereClause = queryHook.getWhereClause();
               
                whereBuilder.append(whereClause);
            }
        }

        // The party role is resolved once and then shared by every rule-set evaluation in the
        // loop.
        Integer scopeTypeId = (Integer)entityData.getValue(EntityType.ProductScopeType.getEntity(), "ProductScopeTypeId");
        Integer prId = (Integer)entityData.getValue(EntityType.PartyRole.getEntity(), "Id");
        PartyRole partyRole = PartyRole.find(prId);
        
        DbExecuteSingleQuery singleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityElementIdParam = createParameter("@ProductScopeTypeId", DbType.Integer, scopeTypeId);
        parameterList.add(entityElementIdParam);

        singleQuery.setParameterList(parameterList);
        singleQuery.setQueryTemplate(SelectQuery);
        StringBuilder definitionList = new StringBuilder();
        IDataReader reader = this._dbConnector.executeReader(singleQuery);
        // Column ordinals are resolved once, before iterating the rows.
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
        int availabilityEntityElementIdOrdinal = reader.getOrdinal("AvailabilityEntityElementId");
        int productScopeDefinitionIdOrdinal = reader.getOrdinal("ProductScopeDefinitionId");
        
        while(reader.nextResult() == true)
        {
            // Starts as true, so a definition with no rule set, or whose rule set is not found,
            // passes the rule step.
            boolean valid = true;
            Integer availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdOrdinal);

            if(availabilityRuleSetId != null)
            {
                RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availabilityRuleSetId);

                if(ruleSet != null)
                {
                    valid = ruleSet.evaluate(partyRole);
                }
            }
            
            if(valid == true)
            {
                Integer availabilityEntityElementId = reader.getNInt32(availabilityEntityElementIdOrdinal);
                Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

                // Addressation is skipped when the definition names no element, or when the party
                // role id equals the current user id.
                if ((availabilityEntityElementId == null) || ((prId != null) && (prId.equals(userId) == true)))
                {
                    valid = true;
                }
                else
                {
                    // A negative index means this element has not been checked yet, so the check
                    // runs once and its result is stored.
                    if (this._actionDefinitionAdresation.indexOfKey(availabilityEntityElementId) < 0)
    				{
        				if (this._partyListRepository == null)
            			{
                			this._partyListRepository = new TaskPartyList(identity);
            			}

                        boolean isValid = this._partyListRepository.checkAddressation(availabilityEntityElementId, prId);
                        this._actionDefinitionAdresation.put(availabilityEntityElementId, isValid);
    				}
                    
                    valid = this._actionDefinitionAdresation.get(availabilityEntityElementId);
                }
            }
            
            if(valid == true)
        	{
        		// Ids are joined with ", ". For example, passing definitions 4 and 9 give "4, 9".
        		if (definitionList.length() == 0)
        		{
        			definitionList.append(reader.getNInt32(productScopeDefinitionIdOrdinal));
        		}
        		else
        		{
        			definitionList.append(", ");
        			definitionList.append(reader.getNInt32(productScopeDefinitionIdOrdinal));
        		}
	        }
        }

        reader.close();

        // Added after any hook where clause and starting with "and", so it narrows whatever filter
        // the hook supplied. If no definition passes, the text becomes "in ()".
        whereBuilder.append(" and psd.ProductScopeDefinitionId in (");
        whereBuilder.append(definitionList);
        whereBuilder.append(") ");
         
        
        // Replacing with an empty builder removes the placeholder from the template.
        queryStr = queryStr.replace("#columns#", columnsBuilder.toString());
        queryStr = queryStr.replace("#joins#", joinsBuilder.toString());
        queryStr = queryStr.replace("#where#", whereBuilder.toString());

        // The csov column marker is filled only when the hook supplied columns. Otherwise the SQL
        // comment marker stays in the text as it is.
        if (!columnsBuilder.toString().isEmpty())
        {
            queryStr = queryStr.replace("/*#csovColumns#*/", this.replaceAlias(columnsBuilder.toString(), "csov"));
        }
        // Collection parameters are expanded into the text first. The business parameters are then
        // added to the stored query's parameter list.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);
        dbQuery.setQueryTemplate(queryStr);
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
        dbQuery.addParameterListWithValue(businessParameters);
        
        return dbQuery;
    }
    
    /**
     * Splits the column list on commas, and for each non-blank piece writes ", " followed by the
     * alias and the text from the piece's first dot onward. For example, "a.Name, b.Code" with
     * "csov" gives ", csov.Name, csov.Code". A non-blank piece without a dot makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String replaceAlias(String query, String alias)
    {
    	StringBuilder result = new StringBuilder("");
    	
    	String[] cols = query.split(",");
    	
    	for(String col : cols)
    	{
    		if (!col.trim().isEmpty())
            {
    			result.append(", ");
            			
    			result.append(alias);
            			
            	String val = col.substring(col.indexOf("."));
            			
            	result.append(val);
            }
    	}
    	
    	return result.toString();
    }
    
}
