/*
 * Supplies the list of non-user survey definitions offered as lack-activity types. A fixed SQL
 * query runs through the shared database connector, and its table is handed to the data source as
 * items. Each row carries the definition id as value, its name as display text, a constant entity
 * id and the availability id.
 */
package mobile.touch.repository.lackactivity;

import zallatia.common.entity.EntityData;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.IDataSource;

/**
 * Repozytorium źródła danych brakujących aktywności - zestawy pytań.
 */
public class LackActivitySurveyRepository implements ILackActivityTypeRepository
{
    /**
     * Keeps only definitions with IsUserSurvey = 0 whose status carries marker definition 2 and
     * whose availability row has SatisfyConditions = 1; names are sorted ignoring case.
     */
    private static final String SelectQuery =
        "select " +
        "   sd.SurveyDefinitionId as ValueMapping, " +
        "   sd.Name as DisplayValueMapping, " +
        "   166 as EntityId, " +
        "    sd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId " +
        "from " +
        "   dbo_SurveyDefinition sd " +
        "   inner join dbo_StatusMarker sm on sm.StatusId = sd.StatusId and sm.StatusMarkerDefinitionId = 2 " +
        "where " +
        "   sd.IsUserSurvey = 0 " +
        "   and exists (select 1 from dbo_ActionDefinitionAvailability ada where ada.ActionDefinitionAvailabilityId = sd.ActionDefinitionAvailabilityId and ada.SatisfyConditions = 1 limit 1) " +
        "order by " +
            "   DisplayValueMapping collate nocase";

    public static final String SelectExistsQuery =
            "select " +
            "   count(1) " +
            "from " +
            "   dbo_SurveyDefinition surd " +
            "   inner join dbo_StatusMarker sm on sm.StatusId = surd.StatusId and sm.StatusMarkerDefinitionId = 2 " +
            "   and surd.IsUserSurvey = 0 " +
            "limit 1";

    /**
     * Runs the query without parameters, so the result is the same for any entity data or params,
     * and replaces the data source's items with it.
     */
    @Override
    public void fillDataSource(IDataSource dataSource,EntityData entityData, Integer[] params) throws Exception
    {
        DbManager manager = DataBaseManager.getInstance().getDbManager();

        IDbConnector dbConnector = manager.getDbConnector();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SelectQuery);

        DataTable dataTable = dbConnector.executeDataTable(query);

        Data result = new Data(dataTable);

        dataSource.setItems(result);
    }
}
