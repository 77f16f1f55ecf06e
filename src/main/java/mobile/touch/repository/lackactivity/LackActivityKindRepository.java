/*
 * Builds a list of selectable kinds for a data source: each row pairs a fixed numeric id with a
 * translated label or a promotion type name. The fixed kinds (activity, survey, document) appear
 * only when matching definitions exist in the local database. Promotion types appear when their
 * app parameter passes and, for sales types, when a definition references the type. fillDataSource
 * creates the table and asks existsDefinitions about each fixed kind, then loadPromotion appends
 * promotion rows before the data is handed over. existsDefinitions either runs a count query
 * through checkIfExists or consults app parameters through checkParameter.
 */
package mobile.touch.repository.lackactivity;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.IDataSource;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class LackActivityKindRepository
{

    /**
     * These ids fill the ValueMapping column, so consumers of the data source tell kinds apart by
     * them; promotion rows use 4 or 5 and add the concrete type id in PromotionTypeId.
     */
    public static final int ActivityId = 1;
    public static final int SurveyId = 2;
    public static final int DocumentId = 3;
    public static final int SalePromotionId = 4;
    public static final int ConsumerPromotionId = 5;

    private static final String ActivityText = Dictionary.getInstance()
            .translate("0963871a-c3b8-41af-b3ab-448533835ffa", "Aktywność",
                    ContextType.UserMessage);
    private static final String DocumentText = Dictionary.getInstance()
            .translate("74032656-896b-4bb8-87ed-250860ac7359", "Dokument",
                    ContextType.UserMessage);
    private static final String SurveyText = Dictionary.getInstance()
            .translate("f83e1cdc-4e60-4eef-a621-eabf126087f1", "Ankieta",
                    ContextType.UserMessage);

    /**
     * Each row is tagged with an entity id in column 0, which loadPromotion turns into an
     * EntityType to pick the existence check and the kind id.
     */
    private static final String PromotionTypeQuery = "select 221 as EntityId, " +
            "cpt.ConsumerPromotionTypeId as Id, cpt.Name as Name from dbo_ConsumerPromotionType cpt " +
            "union select 529 as EntityId, spt.SalesPromotionTypeId as Id, spt.Name as Name from dbo_SalesPromotionType spt ";

    public void fillDataSource(IDataSource dataSource) throws Exception
    {
        Object[] row;
        DataTable dataTable = new DataTable();
        DataColumnCollection columns = createColumns();
        // Columns must be loaded before any row, and row arrays from createRow follow this same
        // column order.
        dataTable.loadColumns(columns);

        if (this.existsDefinitions(EntityType.Communication, null))
        {
            row = createRow(ActivityId, ActivityText, null);
            dataTable.loadDataRow(row);
        }
        if (this.existsDefinitions(EntityType.Survey, null))
        {
            row = createRow(SurveyId, SurveyText, null);
            dataTable.loadDataRow(row);
        }
        if (this.existsDefinitions(EntityType.Document, null))
        {
            row = createRow(DocumentId, DocumentText, null);
            dataTable.loadDataRow(row);
        }

        // Promotion rows are appended after the fixed kinds, so they always come last in the list.
        this.loadPromotion(dataTable);

        Data data = new Data(dataTable);
        dataSource.setItems(data);
    }

    /**
     * A null scalar counts as not existing; otherwise the value is cast to int, so the query must
     * return an integer count.
     */
    private boolean checkIfExists(String query)
            throws Exception
    {
        boolean exists = false;
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();
        Object value = dbConnector.executeScalar(query);
        if (value != null)
        {
            exists = (int) value > 0;
        }
        return exists;
    }

    /**
     * Only the two promotion types map to an app parameter; any other type, a missing parameter or
     * one without a value yields false.
     */
    private boolean checkParameter(EntityType entityType)
            throws Exception
    {
        boolean paramIsOk = false;
        Integer appParameterId = null;
        switch (entityType)
        {
            case ConsumerPromotionType:
                appParameterId = 7;
                break;
            case SalesPromotionType:
                appParameterId = 125;
                break;
        }
        if (appParameterId != null)
        {
            IAppParameterValue promoAppParameter = AppParameterValueManager.getInstance()
                    .getAppParameterValue(appParameterId);
            if (promoAppParameter != null && promoAppParameter.hasValue())
            {
                // The two parameters use different accepted values: the consumer parameter must
                // equal -2905 exactly, the sales parameter must equal 1.
                if (entityType == EntityType.ConsumerPromotionType)
                {
                    if (promoAppParameter.getValueAsInt() == -2905)
                    {
                        paramIsOk = true;
                    }
                    else
                    {
                        paramIsOk = false;
                    }
                }
                else
                {
                    if (promoAppParameter.getValueAsInt() == 1)
                    {
                        paramIsOk = true;
                    }
                    else
                    {
                        paramIsOk = false;
                    }
                }
            }
        }
        return paramIsOk;
    }

    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();

        // ValueMapping holds the kind id, DisplayValueMapping the label, and PromotionTypeId is
        // null for non-promotion rows.
        DataColumn column = new DataColumn("ValueMapping");
        columns.add(column);

        column = new DataColumn("DisplayValueMapping");
        columns.add(column);

        column = new DataColumn("PromotionTypeId");
        columns.add(column);

        return columns;
    }

    private Object[] createRow(Integer id
            , String value
            , Integer promotionTypeId)
    {
        Object[] row = new Object[]
                {
                        id, value, promotionTypeId
                };
        return row;
    }

    /**
     * Checks if definitions for given entity type exists
     *
     * @param entityType - Entity type
     * @return True if definition for given type exists, otherwise false
     */
    private boolean existsDefinitions(EntityType entityType, Integer promotionTypeId)
            throws Exception
    {
        boolean result = false;

        String query = null;
        switch (entityType)
        {
            case Document:
                query = "select count(1) from dbo_DocumentDefinition docd "
                        + "inner join dbo_DocumentRoleDefinition drd "
                        + "on drd.DocumentDefinitionId = docd.DocumentDefinitionId "
                        + "and drd.DocumentRoleTypeId = 2 "
                        + "limit 1";
                result = checkIfExists(query);
                break;
            case Survey:
                query = "select count(1) from dbo_SurveyDefinition surd "
                        + "inner join dbo_StatusMarker sm "
                        + "on sm.StatusId = surd.StatusId "
                        + "and sm.StatusMarkerDefinitionId = 2 "
                        + "and surd.IsUserSurvey = 0 "
                        + "limit 1";
                result = checkIfExists(query);
                break;
            // Consumer promotion types are judged by the app parameter alone; promotionTypeId is
            // ignored, so every consumer type row passes or fails together.
            case ConsumerPromotionType:
                result = checkParameter(entityType);
                break;
            case SalesPromotionType:
                query = "select count(1) from "
                        + "\tdbo_SalesPromotionDefinition spd "
                        + "   join dbo_SalesPromotionType spt on spt.SalesPromotionTypeId = spd.SalesPromotionTypeId "
                        + "and spt.SalesPromotionTypeId = @SalesPromotionTypeId "
                        + "limit 1";

                // The type id is spliced into the SQL as text rather than bound as a parameter.
                query = query.replace("@SalesPromotionTypeId",
                        String.valueOf(promotionTypeId));

                // The parameter is checked first, so the database query runs only when the sales
                // parameter equals 1; both must pass for true.
                image:
                {

                    if (checkParameter(entityType))
                    {
                        if (checkIfExists(query))
                        {
                            result = true;
                            break image;
                        }
                    }
                    result = false;
                }
                break;

            case Communication:
                // The union merges the rows from both definition tables into at most one row, so
                // the count is 1 when either table has rows and 0 when both are empty.
                query = "select count(1) "
                        + "from (select 1 from dbo_CommunicationDefinition "
                        + "union select 1 from dbo_TaskDefinition ) "
                        + "limit 1";
                result = checkIfExists(query);
                break;
        }

        return result;
    }

    /**
     * Loads promotion types into the table.
     */
    private void loadPromotion(DataTable table)
            throws Exception
    {
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDataReader dataReader = dbManager.getDbConnector().executeReader(PromotionTypeQuery);

        Object[] row;
        boolean result;
        Integer entityId;
        Integer id;
        String name;
        int promotionId;

        // nextResult advances row by row here; each pass reads entity id, type id and name by
        // column position from PromotionTypeQuery.
        while (dataReader.nextResult())
        {
            entityId = dataReader.getInt32(0);
            id = dataReader.getInt32(1);
            name = dataReader.getString(2);

            // The existence check runs once per promotion type row, so sales types each issue
            // their own query while consumer types reuse the same parameter check.
            result = this.existsDefinitions(EntityType.getType(entityId), id);
            if (result)
            {
                // For example, a consumer type row with id 3 named X becomes the row {5, X, 3};
                // any other passing row gets kind id 4.
                if (entityId == EntityType.ConsumerPromotionType.getValue())
                {
                    promotionId = ConsumerPromotionId;
                }
                else
                {
                    promotionId = SalePromotionId;
                }
                row = createRow(promotionId, name, id);
                table.loadDataRow(row);
            }
        }

        // The reader is closed only after the loop ends normally; an exception from
        // existsDefinitions leaves this line unreached.
        dataReader.close();
    }
}
