/*
 * Builds and runs the SQL for a party role list that can be narrowed by action schema,
 * lack-of-activity, attribute, dynamic layout, RAO and alert filters. getData asks
 * prepareQueryParameters for a query. That method loads the repository's template and collects
 * column, join and where fragments from each active filter into three builders. It then
 * substitutes them for the #columns#, #joins# and #where# placeholders and binds the parameters.
 * prepareQueryParameters also sets _lackFilterIsOn, which getData reads after the query runs to
 * narrow rows to addressation, so the two must run in that order on the same instance. The static
 * helpers createHook and isAnyActionSchema also work on their own.
 */
package mobile.touch.repository.actionschema;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import zallatia.common.FilterManager;
import zallatia.common.Logger;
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
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.rao.RAOManager;
import mobile.touch.domain.EntityType;
import mobile.touch.service.CheckAddressationManager;
import mobile.touch.service.LackActivityService;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ActionSchemaFilterListRepository
        extends GenericDataDbRepository
{
    /**
     * Entity under which the action schema filter's selected values are stored in EntityData.
     */
    private static final Entity ActionSchemaEntity = EntityType.ActionSchema.getEntity();

    public ActionSchemaFilterListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    /**
     * Each Mapping/Column pair is a result alias and the SQL expression behind it; ifnull turns a
     * missing execution row from the left join into 0 instead of null.
     */
    private static final String ExecutedMapping = "ExecutedQuantity";
    private static final String ExecutedColumn = "ifnull(ase.ExecutedQuantity,0)";

    private static final String RequiredMapping = "RequiredQuantity";
    private static final String RequiredColumn = "ifnull(ase.RequiredQuantity,0)";

    private static final String RequiredInTimeMapping = "RequiredQuantityInTime";
    private static final String RequiredInTimeColumn =  "ifnull(ase.RequiredQuantityInTime,0)";

    private static final String PlannedMapping = "PlannedQuantity";
    private static final String PlannedColumn = "ifnull(ase.PlannedQuantity,0)";

    /**
     * A constant literal placed in every row while the action schema filter is active.
     */
    private static final String IconMapping = "IconId";
    private static final String IconColumn = "1391";

    /**
     * Both joins end with the period id, which createHook appends as a number; the inner join
     * drops parties with no execution row for that period, while the left join keeps them.
     */
    private static final String PartyInnerJoin =
        "inner join dbo_ActionSchemaExecution ase on ase.PartyRoleId = pr.PartyRoleId and ase.TimePeriodId = ";

    private static final String PartyLeftJoin =
        "left outer join dbo_ActionSchemaExecution ase on ase.PartyRoleId = pr.PartyRoleId and ase.TimePeriodId = ";

    /**
     * Extra on-clause conditions used only with the inner join, keeping executions still below the
     * required or required-in-time quantity; each starts with a space so it can follow the
     * appended period id.
     */
    private static final String ExecutionWhereQuery = " and ase.ExecutedQuantity < ase.RequiredQuantity ";
    private static final String PlanWhereQuery = " and ase.PlannedQuantity < ase.RequiredQuantity ";
    private static final String ExecutionInTimeWhereQuery = " and ase.ExecutedQuantity < ase.RequiredQuantityInTime ";

    private static final String IsAnySchemaQuery =
        "select " +
        "\tcount(1) " +
        "from " +
        "\tdbo_ActionSchemaExecution ase " +
        "\tinner join dbo_ActionSchemaType ast on ast.ActionSchemaTypeId = ase.ActionSchemaTypeId " +
        "where " +
        "\tast.PartyRoleTypeId = ifnull(@PartyRoleTypeId, ast.PartyRoleTypeId)";

    /**
     * Filled by the static block and shared by every hook built with a schema; insertion order
     * fixes the order of the extra columns.
     */
    private static final LinkedHashMap<String, String> ColumnList =
            new LinkedHashMap<String, String>();

    /**
     * Expects values as [schema type id, period id, party option, presentation option]. With no
     * schema id it returns an empty join and no columns. Example: {5, 12, 2, 1} gives the inner
     * join ending 'TimePeriodId = 12', then the executed-below-required condition, then ' and
     * ActionSchemaTypeId = 5'. partyValue must be non-null when a schema is set, because the
     * switch unboxes it.
     */
    public static QueryHook createHook(Integer[] values)
    {
        Integer schemaValue = values[0];
        Integer periodValue = values[1];
        Integer partyValue = values[2];
        Integer presentationValue = values[3];

        StringBuilder joinClause = new StringBuilder();

        if (schemaValue != null)
        {
            // Party options 1 (left join, all parties) and 2 (inner join, only unmet executions)
            // are the same numbers as AllId and DontMeetSchemaId in PartyListRepository.
            switch (partyValue)
            {
                case 1:

                    joinClause.append(PartyLeftJoin);
                    joinClause.append(periodValue);
                    break;

                case 2:

                    joinClause.append(PartyInnerJoin);
                    joinClause.append(periodValue);
                    // Presentation options 1, 2 and 3 are the same numbers as ExecutionId, PlanId
                    // and ExecutionInTimeId in PresentationListRepository.
                    String whereClause = getWhereQuery(presentationValue);
                    joinClause.append(whereClause);
                    break;
            }

            // Appended after either join, so the schema type condition also lands in the join's on
            // clause.
            joinClause.append(" and ActionSchemaTypeId = ");
            joinClause.append(schemaValue);
        }

        // No where clause is returned; all narrowing done here lives in the join.
        QueryHook result =
                new QueryHook(joinClause.toString(), null,
                        schemaValue != null ? ColumnList : new LinkedHashMap<String, String>());

        return result;
    }

    public static Integer[] getActionSchemaFilterValues(EntityData entityData)
    {
        // Null when no action schema filter was chosen, which prepareQueryParameters treats as the
        // filter being off.
        Integer[] result = (Integer[]) entityData.getEntityValueFromDataCollection("SelectedValues", ActionSchemaEntity);

        return result;
    }

    public static Integer[] getLackActivityFilterValues(EntityData entityData)
    {
        // Null when the lack-of-activity filter is unset; otherwise the values go to
        // LackActivityService.createQueryHook.
        Integer[] result = (Integer[]) entityData.getEntityValueFromDataCollection("SelectedValues", LackActivityEntity);

        return result;
    }

    /**
     * Maps a presentation option to its comparison string; any option outside 1 to 3 yields null.
     */
    private static String getWhereQuery(Integer presentationId)
    {
        String result = null;

        switch (presentationId)
        {
            case 1:
                result = ExecutionWhereQuery;
                break;
            case 2:
                result = PlanWhereQuery;
                break;
            case 3:
                result = ExecutionInTimeWhereQuery;
                break;
        }

        return result;
    }

    /**
     * Runs one count query through the shared connector and reports whether the count is above
     * zero; pass null to count across every party role type.
     */
    public static boolean isAnyActionSchema(Integer partyRoleTypeId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(IsAnySchemaQuery);

        /* Parameters */
        List<DbParameter> parameterList = new ArrayList<DbParameter>(1);

        DbParameterSingleValue partyRoleTypeParam = new DbParameterSingleValue("@PartyRoleTypeId", DbType.Integer, partyRoleTypeId);
        parameterList.add(partyRoleTypeParam);

        query.setParameterList(parameterList);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = manager.getDbConnector();
        Integer value = (Integer) connector.executeScalar(query);

        return (value > 0);
    }


    /**
     * Runs once at class load, after ColumnList exists, so the map is full before any hook can use
     * it.
     */
    static
    {
        ColumnList.put(RequiredMapping, RequiredColumn);
        ColumnList.put(PlannedMapping, PlannedColumn);
        ColumnList.put(ExecutedMapping, ExecutedColumn);
        ColumnList.put(RequiredInTimeMapping, RequiredInTimeColumn);
        ColumnList.put(IconMapping, IconColumn);
    }

    /**
     * Reset and set by prepareQueryParameters, then read by getData after the query runs.
     */
    private boolean _lackFilterIsOn;

    private static final Entity LackActivityEntity = EntityType.LackActivityFilter.getEntity();

    /**
     * Entity whose SelectedValue holds the attribute filter as a map from attribute id to chosen
     * entry ids.
     */
    private static final Entity AttributeFilterEntity = EntityType.FilterAttributeListProperties.getEntity();

    // region Public method's
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData)
            throws Exception
    {
        // Delegates with no sort or filter manager.
        return getData(clientRequestInfo, entityData, null, null);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the logged duration.
        long begin = SystemClock.elapsedRealtime();

        DbExecuteSingleQuery query = prepareQueryParameters(getIdentity(), clientRequestInfo, entityData, sortManager, filterManager);

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        DataTable dataTable = dbConnector.executeDataTable(query);
        Data data = new Data(dataTable);

        // Narrowing works on the already loaded table, using the availability id from
        // LackActivityService.
        if (_lackFilterIsOn)
        {
            Integer actionDefinitionAvailabilityId =
                    LackActivityService.getActivityTypeActionDefinitionAvailabilityIdValue();

            CheckAddressationManager.getInstance().narrowDataTableToAddressation(
                    actionDefinitionAvailabilityId, data.getData(), getIdentity());
        }

        // The logged milliseconds cover query building, execution and narrowing.
        Long executionTime = SystemClock.elapsedRealtime() - begin;

        Logger.logMessage(
                Logger.LogType.Debug,
                String.format("Wczytanie listy produktów dla dokumentu: %dms", executionTime.intValue()));

        return data;
    }
    // endregion

    // region Private method's
    private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity,
                                                        ClientRequestInfo clientRequestInfo,
                                                        EntityData entityData,
                                                        SortManager sortManager,
                                                        FilterManager filterManager)
            throws Exception
    {
        DbExecuteSingleQuery result;

        if (identity == null)
        {
            throw new LibraryException(Dictionary.getInstance().
                    translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }

        // The template is looked up by the identity's id; a missing entry raises an error instead
        // of returning an empty result.
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.",
                    ContextType.Error));
        }

        result = query.asSingleQuery();
        String queryTemplate = result.getQueryTemplate();

        // Each fragment carries its own leading separator, so fragments from different filters are
        // simply concatenated.
        StringBuilder columns = new StringBuilder();
        StringBuilder joins = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();

        columns.append("\n , null AS AccessoryIconId"); // Placeholder column filled in later by setupAccessoryIcon

        Integer[] ids = getActionSchemaFilterValues(entityData);

        if (ids != null)
        {
            QueryHook queryHook = createHook(ids);

            if (queryHook != null)
            {
                columns.append(queryHook.getColumnsWithAliases());
                joins.append(queryHook.getJoinClause());
            }
        }

        // Reset first so a request without the lack filter does not inherit the previous request's
        // setting.
        _lackFilterIsOn = false;

        ids = getLackActivityFilterValues(entityData);

        if (ids != null)
        {
            QueryHook queryHook = LackActivityService.createQueryHook(ids, false);
            // Set even when the service returns no hook, so narrowing after the query still runs.
            _lackFilterIsOn = true;

            if (queryHook != null)
            {
                columns.append(queryHook.getColumnsWithAliases());
                joins.append(queryHook.getJoinClause());
                whereClause.append(queryHook.getWhereClause());
            }
        }

        // Attribute parameters are added straight onto result here, before the template is final.
        appendAttributeFilter(entityData, whereClause, result);

        // Only dynamic queries take layout columns, and they use getColumns rather than
        // getColumnsWithAliases.
        if (query.isDynamic())
        {
            Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

            if (sourceId != null)
            {
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);

                columns.append(queryHook.getColumns());
                joins.append(queryHook.getJoinClause());
            }
        }

        RAOManager raoManager = RAOManager.getInstance();

        // The RAO hook contributes columns, joins and where text on every request.
        QueryHook queryHook = raoManager.createHookForPartyRoleList(entityData);
        columns.append(queryHook.getColumnsWithAliases());
        joins.append(queryHook.getJoinClause());
        whereClause.append(queryHook.getWhereClause());

        // Applied to the raw template before placeholder substitution.
        queryTemplate = raoManager.setupWarningIcon(queryTemplate, false);

        // Alert filter
        Integer alertDefinitionId = (Integer) entityData.getValue(EntityType.AlertDefinition.getEntity(), "AlertDefinitionId");
        Integer uiShowAlertFilter = (Integer) entityData.getValue(EntityType.AlertManager.getEntity(), "UIShowAlertFilter");
        // Any non-zero UIShowAlertFilter turns the alert filter on, but the join is added only
        // when an alert definition is also chosen; the inner join then keeps only parties with a
        // result for that definition.
        boolean categoryChangeStateVisible = uiShowAlertFilter != null && !(uiShowAlertFilter.compareTo(0) == 0);
        if (categoryChangeStateVisible && alertDefinitionId != null)
        {
            joins.append("\n");
            joins.append("inner join dbo_AlertResult alr on alr.EntityId in (33, 653) and alr.EntityElementId = pr.PartyRoleId and alr.AlertDefinitionId = ");
            joins.append(alertDefinitionId);
            joins.append("\n");
        }

        // replace swaps every occurrence; an inactive filter leaves #joins# or #where# replaced by
        // an empty string, while #columns# always gets at least the AccessoryIconId column.
        queryTemplate = queryTemplate.replace("#columns#", columns.toString());
        queryTemplate = queryTemplate.replace("#joins#", joins.toString());
        queryTemplate = queryTemplate.replace("#where#", whereClause.toString());

        // Must follow substitution so the AccessoryIconId column is already in the text;
        // collection parameters are expanded last, on the finished template.
        queryTemplate = raoManager.setupAccessoryIcon(queryTemplate);
        queryTemplate = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryTemplate);
        result.setQueryTemplate(queryTemplate);

        // Business parameters are appended to the attribute parameters already on result.
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
        result.addParameterListWithValue(businessParameters);

        return result;
    }

    /**
     * Keeps the party roles that hold, for each attribute chosen in the attribute filter, one of the
     * chosen entries.
     */
    private static void appendAttributeFilter(EntityData entityData, StringBuilder whereClause, DbExecuteSingleQuery query)
            throws Exception
    {
        // Example: {7=[10, 11]} appends ' and exists (... atrf.AttributeId = @FilterAttributeId7
        // and atrf.AttributeEntryId in (@FilterAttributeId7Entry0, @FilterAttributeId7Entry1)) '
        // and binds 7, 10 and 11. Different attributes combine with and, entries of one attribute
        // with in, and distinct map keys keep the parameter names distinct.
        @SuppressWarnings("unchecked")
        Map<Integer, List<Integer>> selectedEntries = (Map<Integer, List<Integer>>) entityData.getValue(AttributeFilterEntity, "SelectedValue");

        if (selectedEntries != null)
        {
            for (Map.Entry<Integer, List<Integer>> entry : selectedEntries.entrySet())
            {
                String attributeParameter = "@FilterAttributeId" + entry.getKey();
                whereClause.append(" and exists (select 1 from dbo_AttributeValue atrf where atrf.EntityId = 33 and atrf.EntityElementId = pr.PartyRoleId and atrf.AttributeId = ")
                        .append(attributeParameter).append(" and atrf.AttributeEntryId in (");
                query.addSingleParameter(attributeParameter, DbType.Integer, entry.getKey());

                for (int i = 0; i < entry.getValue().size(); i++)
                {
                    String entryParameter = attributeParameter + "Entry" + i;
                    whereClause.append(i == 0 ? "" : ", ").append(entryParameter);
                    query.addSingleParameter(entryParameter, DbType.Integer, entry.getValue().get(i));
                }

                whereClause.append(")) ");
            }
        }
    }
    // endregion
}
