/*
 * Builds and runs the planner's party-role list query by filling the #columns#, #joins# and
 * #where# markers of the repository's stored query template. prepareQueryParameters can add
 * several pieces: lack-activity hook parts, an RAO indicator join with its columns (only when
 * application parameter 95 equals 1), a client filter condition and the layout hook parts of
 * dynamic queries. It then binds the business parameters. getData runs the query and, when a
 * lack-activity selection was present, narrows the resulting table to the addressation. The
 * _lackFilterIsOn field carries that choice from preparation to getData, so preparation must run
 * first on the same instance.
 */
package mobile.touch.repository.rao;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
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
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.service.CheckAddressationManager;
import mobile.touch.service.LackActivityService;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class PlannerPartyRoleListRepository
    extends GenericDataDbRepository
{
    /**
     * Entity whose data collection holds the lack-activity selection read by
     * getLackActivityFilterValues.
     */
    private static final Entity LackActivityEntity = EntityType.LackActivityFilter.getEntity();

    /**
     * Instance state written by prepareQueryParameters and read by getData right after execution,
     * so concurrent calls on one instance share it.
     */
    private boolean _lackFilterIsOn;

    public PlannerPartyRoleListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    /**
     * Returns the SelectedValues array of the lack-activity entity; null means there is no
     * selection, and the lack filter stays off.
     */
    private static Integer[] getLackActivityFilterValues(EntityData parametersContext)
    {
        return (Integer[]) parametersContext.getEntityValueFromDataCollection("SelectedValues", LackActivityEntity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData parametersContext)
        throws Exception
    {
        // Delegates with null sort and filter managers; the four-argument overload passes them on,
        // but prepareQueryParameters never reads them.
        return getData(clientInformation, parametersContext, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData parametersContext, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        DbExecuteSingleQuery query = prepareQueryParameters(getIdentity(), clientInformation, parametersContext, sortManager, filterManager);

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7",
                                                                          "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        DataTable dataTable = dbConnector.executeDataTable(query);
        Data data = new Data(dataTable);

        // Narrowing works on the in-memory table after the SQL has run, so it can only remove rows
        // the query returned.
        if (_lackFilterIsOn)
        {
            Integer actionDefinitionAvailabilityId = LackActivityService.getActivityTypeActionDefinitionAvailabilityIdValue();

            CheckAddressationManager.getInstance().narrowDataTableToAddressation(actionDefinitionAvailabilityId, data.getData(),
                                                                                 getIdentity());
        }

        return data;
    }

    private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity,
                                                        ClientRequestInfo clientRequestInfo,
                                                        EntityData parametersContext,
                                                        SortManager sortManager,
                                                        FilterManager filterManager)
        throws Exception
    {
        // A missing identity and a missing stored query both end in a translated LibraryException
        // instead of a null return.
        if (identity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318",
                                                                          "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }

        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
                                                                          "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();
        String queryStr = dbQuery.getQueryTemplate();

        StringBuilder columnsBuilder = new StringBuilder("");
        StringBuilder joinsBuilder = new StringBuilder("");
        StringBuilder whereBuilder = new StringBuilder("");

        // The two null columns are always appended first, and the fragment starts with a comma
        // because it follows the template's own column list.
        columnsBuilder.append(", \nnull as DistanceTypeId, \n");
        columnsBuilder.append("null as IsPlanned ");

        List<Object> indicatorDefinitionIds = null;
        String raoTableAlias = null;

        // Reset on every preparation so that a selection from an earlier call does not turn
        // narrowing on for this one.
        _lackFilterIsOn = false;

        Integer[] selectedValues = getLackActivityFilterValues(parametersContext);

        if(selectedValues != null)
        {
            _lackFilterIsOn = true;

            // If the hook is null, only the flag is set, so getData still narrows the rows even
            // though the SQL adds no lack-activity parts.
            QueryHook queryHook = LackActivityService.createQueryHook(selectedValues, false);

            if(queryHook != null)
            {
                columnsBuilder.append(queryHook.getColumnsWithAliases());
                joinsBuilder.append(queryHook.getJoinClause());
                whereBuilder.append(queryHook.getWhereClause());
            }
        }

        // The RAO part runs only when parameter 95 holds the integer 1; otherwise raoTableAlias
        // and indicatorDefinitionIds stay null, which later changes how client filter type 1 is
        // handled.
        IAppParameterValue useRAOParameter = AppParameterValueManager.getInstance().getAppParameterValue(95);

        if (useRAOParameter != null && useRAOParameter.hasValue() && useRAOParameter.getValueAsInt() == 1)
        {
            // The ids of the chosen indicator definitions; null or empty means no selection.
            indicatorDefinitionIds = (List<Object>)parametersContext.getValue(EntityType.ElementSelection.getEntity(), "SelectedList");

            int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            columnsBuilder.append(", \ntp.IconId as PriorityIconId, \n");
            columnsBuilder.append("tp.TaskPriorityId as TaskPriorityId");

            RAOIndicatorRepository raoIndicatorRepository =  (RAOIndicatorRepository)((RepositoryFactory.getInstance()).getEntityRepository(EntityType.RAOIndicator.getValue()));
            boolean summary;

            // No selection: a left outer join on the summary of all definitions, so party roles
            // without a summary row are kept with null indicator columns.
            if (indicatorDefinitionIds == null || indicatorDefinitionIds.isEmpty())
            {

                summary = true;
                raoTableAlias = "raois";
                joinsBuilder.append("left outer join (");
                joinsBuilder.append(raoIndicatorRepository.getRAOSummarySelect(userId, null));
                // ifnull lets rows whose ConcernsUserId is null match the current user as well as
                // rows assigned to that user.
                joinsBuilder.append(") raois on ifnull(raois.ConcernsUserId, ");
                joinsBuilder.append(userId);
                joinsBuilder.append(") = ");
                joinsBuilder.append(userId);
                joinsBuilder.append(" and pr.PartyRoleId = raois.ConcernsPartyRoleId ");

            }
            else if (indicatorDefinitionIds.contains(-1) || indicatorDefinitionIds.size() > 1)
            {
                summary = true;
                raoTableAlias = "raois";
                joinsBuilder.append("inner join (");
                // A list containing -1 asks for the summary over all definitions (null), while a
                // list such as [3, 7] restricts it to those ids; the inner join drops party roles
                // that have no summary row.
                String raoSummarySelect = raoIndicatorRepository.getRAOSummarySelect(userId, indicatorDefinitionIds.contains(-1) ? null : indicatorDefinitionIds);
                joinsBuilder.append(raoSummarySelect);
                joinsBuilder.append(") raois on ifnull(raois.ConcernsUserId, ");
                joinsBuilder.append(userId);
                joinsBuilder.append(") = ");
                joinsBuilder.append(userId);
                joinsBuilder.append(" and pr.PartyRoleId = raois.ConcernsPartyRoleId ");
            }
            else
            {
                // Exactly one id other than -1, for example [5]: raw dbo_RAOIndicator rows for
                // that definition are joined under alias raoi instead of the summary.
                summary = false;
                raoTableAlias = "raoi";
                joinsBuilder.append("inner join dbo_RAOIndicator raoi on ifnull(raoi.ConcernsUserId, ");
                joinsBuilder.append(userId);
                joinsBuilder.append(") = ");
                joinsBuilder.append(userId);
                joinsBuilder.append(" and pr.PartyRoleId = raoi.ConcernsPartyRoleId");
                joinsBuilder.append(" and raoi.RAOIndicatorDefinitionId in (");
                joinsBuilder.append(CSVUtil.arrayListToString(indicatorDefinitionIds));
                joinsBuilder.append(")");
            }

            // Uses whichever alias the branch chose; the outer join leaves the priority columns
            // null when there is no matching priority.
            joinsBuilder.append("\nleft outer join dbo_TaskPriority tp on ");
            joinsBuilder.append(raoTableAlias);
            joinsBuilder.append(".TaskPriorityId = tp.TaskPriorityId ");

            columnsBuilder.append(", \n");
            columnsBuilder.append(raoTableAlias);
            columnsBuilder.append(".StartDate as IndicatorStartDate, \n");
            columnsBuilder.append(raoTableAlias);
            columnsBuilder.append(".EndDate as IndicatorEndDate, \n");
            columnsBuilder.append(raoTableAlias);
            columnsBuilder.append(".IsFulfilled as IsFulfilled, \n");
            columnsBuilder.append(raoTableAlias);
            columnsBuilder.append(".Importance as Importance,\n");

            // Summary rows carry their own counts, while a single indicator row is reported as one
            // active of one.
            if(summary)
            {
                columnsBuilder.append(raoTableAlias);
                columnsBuilder.append(".RAOActiveCount as RAOActiveCount,\n");
                columnsBuilder.append(raoTableAlias);
                columnsBuilder.append(".RAOCount as RAOCount,\n");
                columnsBuilder.append("raois.FulfilledByOthers as FulfilledByOthers,\n");
            }
            else
            {
                columnsBuilder.append("1 as RAOActiveCount,\n");
                columnsBuilder.append("1 as RAOCount,\n");
                columnsBuilder.append("case when raoi.IsFulfilled and ifnull(raoi.ConcernsUserId, ")
                        .append(userId).append(") = ")
                        .append(userId).append(" then 1 else 0 end ")
                        .append(" as FulfilledByOthers,\n");
            }

            // This is the last RAO column, so it has no trailing comma.
            columnsBuilder.append("null as WithSuggestion\n");

            // Keeps indicators whose EndDate is today or later; a null EndDate falls back to today
            // and so always passes.
            whereBuilder.append(" and date('now','localtime') <= date(ifnull(");
            whereBuilder.append(raoTableAlias);
            whereBuilder.append(".EndDate, date('now','localtime'))) ");
        }

        Integer clientFilterTypeId = (Integer)parametersContext.getValue(EntityType.PlannerManager.getEntity(), "ClientFilterTypeId");

        if (clientFilterTypeId != null)
        {
            // With an indicator selection the area-or-indicator filter falls back to type 2, which adds no condition
            if (indicatorDefinitionIds != null && !indicatorDefinitionIds.isEmpty() && (int)clientFilterTypeId == 1)
            {
                clientFilterTypeId = 2;
            }
            // Without the RAO join no party role has an indicator, so only the area part (type 3) remains
            else if (raoTableAlias == null && (int)clientFilterTypeId == 1)
            {
                clientFilterTypeId = 3;
            }

            // Only types 1, 3 and 4 add a condition; any other value leaves the where fragment
            // unchanged.
            switch((int)clientFilterTypeId)
            {
                case 1:
                {
                    whereBuilder.append(" and (pr.IsInAreaAssignment = 0 or ");
                    whereBuilder.append(raoTableAlias);
                    whereBuilder.append(".ConcernsPartyRoleId is not null)");

                    break;
                }
                case 3:
                {
                    whereBuilder.append(" and pr.IsInAreaAssignment = 0 ");
                    break;
                }
                case 4:
                {
                    whereBuilder.append(" and pr.IsInAreaAssignment = 1 ");
                    break;
                }
            }
        }


        // For a dynamic query without a column layout, the markers are removed here. This also
        // discards the columns, joins and conditions built above, because the later replacements
        // no longer find a marker.
        if (query.isDynamic())
        {
            Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

            if (sourceId != null)
            {
                // Uses the hook's plain columns, unlike the lack-activity hook, whose columns come
                // with aliases.
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);

                columnsBuilder.append(queryHook.getColumns());
                joinsBuilder.append(queryHook.getJoinClause());
                whereBuilder.append(queryHook.getWhereClause());
            }
            else
            {
                queryStr = queryStr.replace("#columns#", "");
                queryStr = queryStr.replace("#joins#", "");
                queryStr = queryStr.replace("#where#", "");
            }
        }

        // String.replace substitutes every occurrence of a marker, so a template that repeats a
        // marker receives the same fragment each time.
        queryStr = queryStr.replace("#columns#", columnsBuilder.toString());
        queryStr = queryStr.replace("#joins#", joinsBuilder.toString());
        queryStr = queryStr.replace("#where#", whereBuilder.toString());
        // Collection parameters are expanded into the query text before the single-value business
        // parameters are bound.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query, parametersContext, queryStr);

        dbQuery.setQueryTemplate(queryStr);

        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, parametersContext);
        dbQuery.addParameterListWithValue(businessParameters);

        return dbQuery;
    }
}
