/*
 * Fills a data source with communication and task definitions whose action availability has
 * SatisfyConditions = 1. Each row carries the definition's id as ValueMapping, its name as
 * DisplayValueMapping, a constant EntityId (140 for communication rows, 54 for task rows) and its
 * availability id and Sequence. All rows are ordered by Sequence across both kinds. fillDataSource
 * ignores its entity data and parameters.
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

public class LackActivityActivityRepository
                                            implements ILackActivityTypeRepository
{
    /**
     * The union of a constant 1 from each table collapses to at most one row, so the count is 1
     * when either table has any row and 0 when both are empty.
     */
    public static final String SelectExistsQuery = "" +
            "select" +
            " count(1)" +
            " from (select 1 from dbo_CommunicationDefinition union select 1 from dbo_TaskDefinition ) limit 1";
    


    /**
     * UNION removes rows that are equal in all five columns; the differing constant EntityId keeps
     * a communication row and a task row with the same id and name apart. The ORDER BY sorts the
     * combined result.
     */
    private static final String SelectQuery = "" +
                    "select " +
                            "\tcd.CommunicationDefinitionId as ValueMapping, " +
                            "\tcd.Name as DisplayValueMapping, " +
                    "   140 as EntityId, " +
                    "    cd.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
                    "   cd.Sequence as Sequence"  +
                    " from " +
                            "\tdbo_CommunicationDefinition cd" +
                    " where" +
                    " exists" +
                    " (select 1 from dbo_ActionDefinitionAvailability ada where ada.ActionDefinitionAvailabilityId = " +
                    "cd.ActionDefinitionAvailabilityId and ada.SatisfyConditions = 1 limit 1)" +
                    " union " +
                    "select " +
                    "\ttsk.TaskDefinitionId as ValueMapping, " +
                    "\ttsk.Name as DisplayValueMapping, " +
                    "   54 as EntityId, " +
                    "   tsk.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
                    "   tsk.Sequence as Sequence" +
                    " from " +
                    "\tdbo_TaskDefinition tsk" +
                    " where" +
                    " exists" +
                    " (select 1 from dbo_ActionDefinitionAvailability ada where ada.ActionDefinitionAvailabilityId = " +
                    "tsk.ActionDefinitionAvailabilityId and ada.SatisfyConditions = 1 limit 1)" +
                    " order by " +
                    "\tSequence";
    
    @Override
    public void fillDataSource(IDataSource dataSource, EntityData entityData, Integer[] params) throws Exception
    {
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        
        // No parameters are set, because the query has no placeholders.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectQuery);
        DataTable dataTable = dbConnector.executeDataTable(query);
        
        Data result = new Data(dataTable);
        // The query result becomes the data source's items.
        dataSource.setItems(result);

    }
}
