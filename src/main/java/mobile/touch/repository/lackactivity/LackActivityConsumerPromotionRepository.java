/*
 * Fills a data source with the consumer promotion definitions of one promotion type whose action
 * availability has SatisfyConditions = 1. Rows carry id, name, the constant EntityId 220 and the
 * availability id, and are sorted by name with NOCASE collation. The type id comes from
 * parameter[0] and is bound to @ConsumerPromotionTypeId; entityData is not read.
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

public class LackActivityConsumerPromotionRepository
        implements ILackActivityTypeRepository
{
    /**
     * A format template whose %d takes the promotion type id; it yields 1 when at least one
     * definition of that type exists and 0 otherwise.
     */
    public static final String SelectExistsQuery = "" +
            "select" +
            " count(1)" +
            " from" +
            " \tdbo_ConsumerPromotionDefinition cpd" +
            "    join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId" +
            " and cpt.ConsumerPromotionTypeId = %d limit 1";

    /**
     * The type filter sits in the join condition, which for an inner join keeps the same rows as a
     * WHERE test. NOCASE collation ignores ASCII letter case, so "apple" sorts before "Banana".
     */
    private static final String SelectQuery = "" +
            "select " +
            "\tcpd.ConsumerPromotionDefinitionId as ValueMapping, " +
            "\tcpd.Name as DisplayValueMapping, " +
            "   220 as EntityId, " +
            "    cpd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId" +
            " from " +
            "\tdbo_ConsumerPromotionDefinition cpd" +
            "    join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId" +
            " and cpt.ConsumerPromotionTypeId = " +
            "@ConsumerPromotionTypeId" +
            " where" +
            " exists (select 1 from dbo_ActionDefinitionAvailability ada where ada.ActionDefinitionAvailabilityId = " +
            "cpd.ActionDefinitionAvailabilityId and ada.SatisfyConditions = 1 limit 1)" +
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
        DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@ConsumerPromotionTypeId", DbType.Integer,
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
