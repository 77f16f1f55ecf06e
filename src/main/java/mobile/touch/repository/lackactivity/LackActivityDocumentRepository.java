/*
 * Fills a data source with document definitions that have a role definition of DocumentRoleTypeId
 * 2 and an action availability with SatisfyConditions = 1. Rows carry the definition's id, its
 * name, the constant EntityId 109 and the availability id. The query has no ORDER BY, so rows come
 * in the order the database returns them. fillDataSource ignores its entity data and parameters.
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

public class LackActivityDocumentRepository
                                        implements ILackActivityTypeRepository
{
    /**
     * Yields 1 when at least one document definition has a role definition of type 2, and 0
     * otherwise.
     */
    public static final String SelectExistsQuery = "" +
            "select" +
            " count(1)" +
            " from" +
            " dbo_DocumentDefinition docd" +
            " inner join dbo_DocumentRoleDefinition drd on drd.DocumentDefinitionId = docd.DocumentDefinitionId and drd.DocumentRoleTypeId = 2" +
            " limit 1";
    
    
    /**
     * The inner join produces one row per matching role-definition row, so a definition with two
     * type-2 role rows appears twice.
     */
    private static final String SelectQuery = "" +
            "select " +
            "\tdd.DocumentDefinitionId as ValueMapping, " +
            "\tdd.Name as DisplayValueMapping, " +
            "   109 as EntityId, " +
            "    dd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId" +
            " from " +
            "\tdbo_DocumentDefinition dd " +
            "\tinner join dbo_DocumentRoleDefinition drd on drd.DocumentDefinitionId = dd.DocumentDefinitionId and drd.DocumentRoleTypeId = 2" +
            " where" +
            " exists (select 1 from dbo_ActionDefinitionAvailability ada where ada.ActionDefinitionAvailabilityId = " +
            "dd.ActionDefinitionAvailabilityId and ada.SatisfyConditions = 1 limit 1)" +
            " ";

    
    @Override
    public void fillDataSource(IDataSource dataSource, EntityData entityData, Integer[] params) throws Exception
    {
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        // No parameters are set, because the query has no placeholders.
        query.setQueryTemplate(SelectQuery);
        DataTable dataTable = dbConnector.executeDataTable(query);
        
        Data result = new Data(dataTable);
        dataSource.setItems(result);
    }
    
}
