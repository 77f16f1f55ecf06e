/*
 * Supplies budget list data and rewrites time dimension labels into formatted dates. getData
 * stores the request info in a field, then calls getDataFromDbRepository, which fetches the query
 * registered for BudgetListRepository. For a dynamic query it fills the #columns#, #joins# and
 * #where# placeholders from the query hook of the request's column layout, binds parameters built
 * from the entity data and loads the result into a DataTable. Back in getData, each row whose
 * TimeDimentionElementName equals its TimeEntityElementId as text is parsed as a yyyyMMdd date and
 * replaced with its "DS"-formatted form.
 */
package mobile.touch.repository.budget;

import zallatia.common.Date;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class BudgetListRepository extends GenericDataDbRepository
{
    /**
     * Set by getData before getDataFromDbRepository reads it, so getDataFromDbRepository must only
     * run after getData has stored the request.
     */
    private ClientRequestInfo _clientInformation;   
    
    public BudgetListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        // Sorting and filtering are passed as null, and the overload below does not use either of
        // them.
        return this.getData(clientInformation, entityData, null, null); 
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
            FilterManager filterManager)
    throws Exception
    {
        _clientInformation = clientInformation;
        
        IData data = getDataFromDbRepository(entityData);
        
        // One parser is reused for every row and expects the element id's digits to read as year,
        // month and day, as in yyyyMMdd.
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        
        // Column indexes are found once by name, so both columns must be present in the registered
        // query's result.
        int timeEntityElementIdIdx = data.getData().getRows().getColumnIndex("TimeEntityElementId");
        int timeDimentionElementNameIdx = data.getData().getRows().getColumnIndex("TimeDimentionElementName");
        
        for(DataRow row : data.getData().getRows()){
        	try{
	            Integer timeEntityElementId = row.getValueAsInt(timeEntityElementIdIdx); //pobieramy TimeEntityElementId
	            
	            // A null id or name throws here or at the comparison, and so does text that the
	            // parser rejects. The catch below absorbs all of these and leaves the row as it
	            // is.
	            String dateString = timeEntityElementId.toString();
	            
	            String timeDimentionElementName = row.getValueAsString(timeDimentionElementNameIdx); //dla timeDimentionElementName podstawiamy datę
	    
	            if(timeDimentionElementName.equals(dateString)){    //wykonujemy konwersję tylko gdy elementId i elementName są równe
		            String result = ValueFormatter.formatDateValue(new zallatia.common.Date(df.parse(dateString)), "DS");   //formatowanie daty wg formatu "DS"
		            row.setValue(timeDimentionElementNameIdx, result);
	            }
        	}
        	catch(Exception ex){
        	    //wiersze, których nie da się przekonwertować, pozostają bez zmian
        	}
        }
        
        return data;
    }

    private IData getDataFromDbRepository(EntityData entityData) throws Exception
    {
        // The query text is looked up by the repository's registered value, and a missing entry
        // raises a translated LibraryException.
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.BudgetListRepository.getValue());        
        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("2208f2b5-fb5a-4ad4-a76a-3256750c2146", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();
        String queryStr = dbQuery.getQueryTemplate();
        
        if(query.isDynamic())
        {
            // Only dynamic queries carry placeholders. Without a column layout id, all three are
            // replaced with empty text.
            Integer sourceId = _clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();
            
            if (sourceId != null)
            {
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
                // The hook's columns, joins and where clause are inserted into the SQL text as
                // they are, not as bound parameters.
                queryStr = queryStr.replace("#columns#", queryHook.getColumns());
                queryStr = queryStr.replace("#joins#", queryHook.getJoinClause());
                String whereClause = queryHook.getWhereClause();
                queryStr = queryStr.replace("#where#", whereClause);
            }
            else{
                queryStr = queryStr.replace("#columns#", "").replace("#joins#", "").replace("#where#", "");
            }
        }
        
        // The text is written back even for a non-dynamic query, where it is unchanged.
        dbQuery.setQueryTemplate(queryStr);
        
        // Parameters are built from the query definition and entityData, not from the client
        // request.
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
        dbQuery.addParameterListWithValue(businessParameters);
        
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        
        // The whole result is loaded into memory as a DataTable, so getData can edit its rows in
        // place before returning them.
        DataTable dataTable = dbConnector.executeDataTable(dbQuery);
        
        Data data = new Data(dataTable);
        
        return data;
    }
}
