/*
 * Supplies a fixed three-choice list of presentation modes (by execution, by plan, by execution in
 * time) as an in-memory table with ValueMapping and DisplayValueMapping columns; no database is
 * used and the dependency data is ignored.
 */
package mobile.touch.repository.actionschema;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.datasource.IDataSource;

public class PresentationListRepository
        implements ISchemaRepository
{
    /**
     * ActionSchemaFilterListRepository.getWhereQuery maps these same numbers to its executed,
     * planned and executed-in-time comparisons against the required quantity.
     */
    public static final int ExecutionId = 1;
    public static final int PlanId = 2;
    public static final int ExecutionInTimeId = 3;

    /**
     * Labels are translated once, when the class loads.
     */
    private static final String ExecutionText = Dictionary.getInstance().translate("341f9c24-631d-47d0-bf82-e317550971d6", "Wg wykonania", ContextType.UserMessage);
    private static final String PlanText = Dictionary.getInstance().translate("4342a58b-57a1-4fd5-ad00-05ac8bb61f72", "Wg planu", ContextType.UserMessage);
    private static final String ExecutionInTimeText = Dictionary.getInstance().translate("38607e0d-b7aa-4161-b713-727cb755a210", "Wg wykonania w czasie", ContextType.UserMessage);

    public PresentationListRepository()
    {
    }

    @Override
    public void fillDataSource(IDataSource dataSource, EntityData dependencyEntityData)
            throws Exception
    {
        DataTable dataTable = new DataTable();

        DataColumnCollection dataColumnCollection = createColumns();
        dataTable.loadColumns(dataColumnCollection);

        // Rows are loaded in id order, each as id then label to match the columns.
        Object[] firstRow = createRow(ExecutionId, ExecutionText);
        dataTable.loadDataRow(firstRow);

        Object[] secondRow = createRow(PlanId, PlanText);
        dataTable.loadDataRow(secondRow);

        Object[] thirdRow = createRow(ExecutionInTimeId, ExecutionInTimeText);
        dataTable.loadDataRow(thirdRow);

        Data data = new Data(dataTable);
        dataSource.setItems(data);
    }

    private DataColumnCollection createColumns()
    {
        DataColumnCollection dataColumnCollection = new DataColumnCollection();

        DataColumn valueMappingColumn = new DataColumn("ValueMapping");
        dataColumnCollection.add(valueMappingColumn);

        DataColumn displayValueMappingColumn = new DataColumn("DisplayValueMapping");
        dataColumnCollection.add(displayValueMappingColumn);

        return dataColumnCollection;
    }

    private Object[] createRow(Integer elementId, String elementName)
    {
        Object[] row = new Object[] { elementId, elementName };

        // row[0] - Id, row[1] - display value
        return row;
    }
}
