/*
 * Builds and runs the survey list query for a repository. prepareQueryParameters looks up the
 * query registered under the repository id and fills its #columns#, #joins# and #where#
 * placeholders, using a column-layout query hook for dynamic queries and a product-instance join
 * when an instance id is given. It then expands collection parameters into the text and binds the
 * remaining scalar parameters. getData runs the prepared query through the database connector and
 * wraps the resulting table in Data; the two-argument overload delegates to it with no sort or
 * filter.
 */
package mobile.touch.repository.survey;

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

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class SurveyListRepository extends GenericDataDbRepository
{
    public SurveyListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }
    
    public static DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity repositoryIdentity, ClientRequestInfo clientRequestInfo,
                                                              EntityData businessParameters, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        DbExecuteSingleQuery dbQuery;
        String queryStr;

        // The identity is required because its id is the key for the query lookup below.
        if(repositoryIdentity == null)
            throw new LibraryException(Dictionary.getInstance().translate("e307e911-c91c-454e-a2d9-4121769a3631", "Tożsamość repozytorium jest wymagana.", ContextType.Error));

        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());

        if (query == null)
            throw new LibraryException(
                Dictionary.getInstance().translate(
                        "b06361c6-63ff-4400-a8e2-acb66cdd8e4a", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));

    	// Placeholders are replaced in a string copy of the template, which is written back into
    	// dbQuery only after every substitution.
    	dbQuery = query.asSingleQuery();
        queryStr = dbQuery.getQueryTemplate();

        // The value stored under ProductInstanceId must be an Integer or absent; any other type
        // fails the cast.
        Integer productInstanceId = (Integer)businessParameters.getValue(EntityType.ProductInstance.getEntity(), "ProductInstanceId");

        // Placeholders are replaced only in these two cases; a static query with no product
        // instance keeps its template text unchanged.
        if (query.isDynamic() || productInstanceId != null)
    	{
            StringBuilder columns = new StringBuilder();
            StringBuilder joins = new StringBuilder();
            StringBuilder where = new StringBuilder();

            if (query.isDynamic())
            {
                // A hook is used only when the request carries a layout definition id; without
                // one, a dynamic query gets empty strings for all three placeholders.
                Integer itemDefinition = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

                if(itemDefinition != null)
                {
                    QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(itemDefinition);

                    columns.append(queryHook.getColumns());
                    joins.append(queryHook.getJoinClause());
                    where.append(queryHook.getWhereClause());
                }
            }

            if (productInstanceId != null)
            {
                // The newline keeps the instance join apart from any join text the hook appended.
                joins.append("\n");

                // The derived table collects survey ids from two sources: surveys with a section
                // on one of their pages tied to the instance, and surveys whose concerns entity
                // and element point at it. UNION removes duplicates, so a survey matched both ways
                // yields one row. The join refers to alias sur, so the template must alias the
                // survey table that way.
                String instanceSurveyGridQuery = " inner join (select __surp.SurveyId as SurveyId " +
                                                                   "from dbo_SurveySection __surs "+
                                                                   "inner join dbo_SurveyPage __surp on __surp.SurveyPageId = __surs.SurveyPageId "+
                                                                   "where __surs.ProductInstanceId = @ProductInstanceId "+
                                                              "UNION "+
                                                              "select __sur.SurveyId as SurveyId "+
                                                                "from dbo_Survey __sur "+
                                                                "where __sur.ConcernsEntityId = 794 and __sur.ConcernsEntityElementId = @ProductInstanceId"+
                                                          ") _inst_sur on _inst_sur.SurveyId = sur.SurveyId ";

                // The id goes into the text as a literal, not a bound parameter; with id 15, both
                // conditions end in "= 15".
                instanceSurveyGridQuery = instanceSurveyGridQuery.replace("@ProductInstanceId", productInstanceId.toString());
                joins.append(instanceSurveyGridQuery);
                joins.append(" \n");
            }

    		// String.replace substitutes every occurrence, and leaves the text unchanged when a
    		// placeholder is absent.
    		queryStr = queryStr.replace("#columns#", columns.toString());
    		queryStr = queryStr.replace("#joins#", joins.toString());
    		queryStr = queryStr.replace("#where#", where.toString());
    	}

        // Collection parameters are expanded into the query text here, before the scalar values
        // are attached as bindings below.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query, businessParameters, queryStr);

        dbQuery.setQueryTemplate(queryStr);
        List<DbParameterSingleValue> bindings = QueryParametersCreator.createParameterListWithoutCollection(query, businessParameters);
        dbQuery.addParameterListWithValue(bindings);

        return dbQuery;
    }
    
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData businessParameters) throws Exception
    {
        // Passing null sort and filter managers yields the same query as the full overload.
        return getData(clientRequestInfo, businessParameters, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData businessParameters, SortManager sortManager,
                         FilterManager filterManager) throws Exception
    {
        // The query is prepared for this repository's own identity.
        DbExecuteSingleQuery dbQuery = prepareQueryParameters(getIdentity(), clientRequestInfo, businessParameters, sortManager, filterManager);

        if(dbQuery == null)
            throw new LibraryException(Dictionary.getInstance()
                                        .translate("c0c3f4d6-c149-4c8a-be2a-65f733113dff", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        
        DataTable dataTable;
        Data data;

        // The connector is fetched from the shared database manager on every call.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        dataTable = connector.executeDataTable(dbQuery);
        data = new Data(dataTable);

        return data;
    }

}
