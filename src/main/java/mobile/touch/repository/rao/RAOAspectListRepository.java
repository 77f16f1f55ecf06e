/*
 * Builds and runs the RAO aspect list query from the repository's stored template. The summary
 * table marker is replaced with the summary select from RAOIndicatorRepository for the current
 * user. The column, join and where markers are then filled from the layout hook, and the
 * FulfilledByOthers placeholder columns are rewritten afterwards. getData runs the prepared query
 * and wraps the table; sort and filter managers are not used.
 */
package mobile.touch.repository.rao;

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
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class RAOAspectListRepository
    extends GenericDataDbRepository
{
    /**
     * LITERAL patterns match the markers as plain text, and with quoteReplacement a '$' or '\' in
     * the inserted SQL is not read as a group reference.
     */
    private static final Pattern ColumnsPattern = Pattern.compile("#columns#", Pattern.LITERAL);
    private static final Pattern JoinsPattern = Pattern.compile("#joins#", Pattern.LITERAL);
    private static final Pattern WherePattern = Pattern.compile("#where#", Pattern.LITERAL);


    public RAOAspectListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData parametersContext, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        // The sort and filter managers are not passed on, so they have no effect on the result.
        DbExecuteSingleQuery query = prepareQueryParameters(getIdentity(), clientInformation, parametersContext);

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        DataTable dataTable = dbConnector.executeDataTable(query);
        Data data = new Data(dataTable);

        return data;
    }

    private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity,
                                                        ClientRequestInfo clientRequestInfo,
                                                        EntityData parametersContext)
        throws Exception
    {
        if (identity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318",
                                                                          "Tożsamość repozytorium jest wymagana.",
                                                                          ContextType.Error));
        }

        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
                                                                          "Nie odnaleziono zapytania dla podanego repozytorium.",
                                                                          ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();
        String queryStr = dbQuery.getQueryTemplate();

        StringBuilder columnsBuilder = new StringBuilder("");
        StringBuilder joinsBuilder = new StringBuilder("");
        StringBuilder whereBuilder = new StringBuilder("");

        // The cast fails with ClassCastException if the factory returns another type for the
        // RAOIndicator entity type.
        RAOIndicatorRepository raoIndicatorRepository =  (RAOIndicatorRepository)((RepositoryFactory.getInstance()).getEntityRepository(EntityType.RAOIndicator.getValue()));
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        // The parentheses make the summary select usable as a derived table where the template
        // names the summary table.
        StringBuilder newRAOSummarySelect = new StringBuilder(" (");
        newRAOSummarySelect.append(raoIndicatorRepository.getRAOSummarySelect(userId, null));
        newRAOSummarySelect.append(") ");

        // Only the exact text of the comment marker followed directly by the table name is
        // replaced, at every occurrence; the template keeps the table if the spelling differs.
        queryStr = queryStr.replace("/*RAOSummary*/dbo_RAOIndicatorSummary", newRAOSummarySelect);

        // For a dynamic query without a column layout, the markers are removed here, so the
        // FulfilledByOthers placeholder appended below never enters the query text.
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
            else
            {
                queryStr = ColumnsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(""));
                queryStr = JoinsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(""));
                queryStr = WherePattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(""));
            }
        }

        // This correlated subquery refers to raoi, so it only works where the template has that
        // alias in scope. It yields 1 when the user id is not among the owners of qualifying
        // communications for the indicator's party role. A communication qualifies when its start
        // date lies within the indicator's dates, it has no status marker of definition 8, it
        // matches the action definition's communication definition if one is set, and it reached
        // the defined goal if one is set. With no qualifying communication, the not in test is
        // true and gives 1.
        StringBuilder isFulfilledByOthers = new StringBuilder();

        isFulfilledByOthers.append(", case when ");
        isFulfilledByOthers.append(userId).append(" not in ( ");
        isFulfilledByOthers.append(" select com.OwnerPartyRoleId from dbo_Communication com ");
        isFulfilledByOthers.append(" inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId and comd.AddressTypeEntityId = 38 ");
        isFulfilledByOthers.append(" inner join dbo_RAOIndicatorDefinition raoid on raoid.RAOIndicatorDefinitionId = raoi.RAOIndicatorDefinitionId \n");
        isFulfilledByOthers.append(" inner join dbo_CommunicationDatesVV cdvv on cdvv.CommunicationId = com.CommunicationId ");
        isFulfilledByOthers.append(" left outer join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 8 ");
        isFulfilledByOthers.append(" left outer join dbo_ActionDefinitionCommunication adc on adc.EntityId = 568 and adc.EntityElementId = raoid.RAOIndicatorDefinitionId \n");
        isFulfilledByOthers.append(" left outer join dbo_ActionDefinitionGoal adg on adg.EntityId = 568 and adg.EntityElementId = raoid.RAOIndicatorDefinitionId \n");
        isFulfilledByOthers.append(" where com.CustomerPartyRoleId = raoi.ConcernsPartyRoleId and sm.StatusMarkerId is null ");
        isFulfilledByOthers.append(" and date(cdvv.DateStart) between date(raoi.StartDate) and date(raoi.EndDate) ");
        isFulfilledByOthers.append(" and com.CommunicationDefinitionId = ifnull(adc.CommunicationDefinitionId, com.CommunicationDefinitionId)\n");
        isFulfilledByOthers.append(" and (");
        isFulfilledByOthers.append("  adg.CommunicationGoalId is null ");
        isFulfilledByOthers.append("  or ");
        isFulfilledByOthers.append("  exists(select 1 from dbo_CommunicationActualGoal cag where cag.CommunicationGoalId = adg.CommunicationGoalId and cag.CommunicationId = com.CommunicationId)");
        isFulfilledByOthers.append("  )\n");
        isFulfilledByOthers.append(" ) ");
        isFulfilledByOthers.append(" then 1 else 0 end as FulfilledByOthers\n");

        // A placeholder column that is rewritten only after every marker has been substituted.
        columnsBuilder.append(", null as FulfilledByOthers ");

        // After these substitutions, the placeholder text appears once per #columns# marker plus
        // any copies in the template itself, and the replaceFirst chain below rewrites only the
        // first two in text order.
        queryStr = ColumnsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(columnsBuilder.toString()));
        queryStr = JoinsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(joinsBuilder.toString()));
        queryStr = WherePattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(whereBuilder.toString()));
        // First placeholder gets the computed subquery, the second one takes the value from the summary
        queryStr = queryStr.replaceFirst(", null as FulfilledByOthers", isFulfilledByOthers.toString())
                .replaceFirst(", null as FulfilledByOthers", ", raois.FulfilledByOthers as FulfilledByOthers");

        // Collection parameters are expanded into the text before the single-value business
        // parameters are bound.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query, parametersContext, queryStr);

        dbQuery.setQueryTemplate(queryStr);

        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, parametersContext);
        dbQuery.addParameterListWithValue(businessParameters);

        return dbQuery;
    }
}
