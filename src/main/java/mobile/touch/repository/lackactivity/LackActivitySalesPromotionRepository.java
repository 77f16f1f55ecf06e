/*
 * Fills a data source with the sales promotion definitions of one promotion type whose action
 * availability has SatisfyConditions = 1. Rows carry id, name, the constant EntityId 192 and the
 * availability id, and are sorted by name with NOCASE collation. The type id comes from
 * parameter[0] and is bound to @SalesPromotionTypeId; entityData is not read.
 */
package mobile.touch.repository.lackactivity;

import zallatia.common.entity.EntityData;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

public class LackActivitySalesPromotionRepository
        implements ILackActivityTypeRepository
{
    public static final String SelectExistsQuery = "" +
            "select" +
            " count(1)" +
            " from" +
            " \tdbo_SalesPromotionDefinition spd" +
            "    join dbo_SalesPromotionType spt on spt.SalesPromotionTypeId = spd.SalesPromotionTypeId" +
            " and spt.SalesPromotionTypeId = @SalesPromotionTypeId limit 1";

    /**
     * The type filter sits in the join condition, which for an inner join keeps the same rows as a
     * WHERE test. NOCASE collation ignores ASCII letter case.
     */
    private static final String SelectQuery = "" +
            "select " +
            "\tspd.SalesPromotionDefinitionId as ValueMapping, " +
            "\tspd.Name as DisplayValueMapping, " +
            "   192 as EntityId, " +
            "    spd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId" +
            " from " +
            "\tdbo_SalesPromotionDefinition spd" +
            "    join dbo_SalesPromotionType spt on spt.SalesPromotionTypeId = spd.SalesPromotionTypeId" +
            " and spt.SalesPromotionTypeId = " +
            "@SalesPromotionTypeId" +
            " where" +
            " exists (select 1 from dbo_ActionDefinitionAvailability ada where ada.ActionDefinitionAvailabilityId = " +
            "spd.ActionDefinitionAvailabilityId and ada.SatisfyConditions = 1 limit 1)" +
            " order by " +
            "\tDisplayValueMapping collate nocase";



    @Override
    public void fillDataSource(IDataSource dataSource, EntityData entityData, Integer[] parameter) throws Exception
    {
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> param = new ArrayList<DbParameter>();

        // parameter must hold at least one element; a null or empty array throws here before any
        // query runs.
        DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@SalesPromotionTypeId", DbType.Integer,
                parameter[0]);
        param.add(entityIdParam);
        query.setParameterList(param);

        query.setQueryTemplate(SelectQuery);
        DataTable dataTable = dbConnector.executeDataTable(query);

        Data result = new Data(dataTable);
        // The query result becomes the data source's items.
        dataSource.setItems(result);
    }
}
