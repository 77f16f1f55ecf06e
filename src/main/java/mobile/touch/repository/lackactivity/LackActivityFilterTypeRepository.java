/*
 * Supplies the two fixed filter choices, lack of activity and activity done, as a two-column
 * ValueMapping/DisplayValueMapping table. Their display texts are translated once at class load.
 * fillDataSource builds the columns, then adds the lack-of-activity row followed by the
 * activity-done row, and sets the table as the data source's items.
 */
package mobile.touch.repository.lackactivity;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.datasource.IDataSource;

public class LackActivityFilterTypeRepository
{
    /**
     * These public ids are the ValueMapping values callers compare against the selected item: 1
     * means lack of activity, 2 means activity done.
     */
    public static final int LackActivityId = 1;
    public static final int ActivityDoneId = 2;
    
    /**
     * Translated with fallback text; resolved once, when the class first loads.
     */
    private static final String ActivityDoneText = Dictionary.getInstance().translate("91eabdef-fb41-4870-b48b-659eb9066fb4",  "Wykonana aktywność", ContextType.UserMessage);
    private static final String LackActivityText = Dictionary.getInstance().translate("11f405d7-2051-4f44-9d51-e461fca1b27c",  "Brak aktywności", ContextType.UserMessage);
    
    
    public void fillDataSource(IDataSource dataSource) throws Exception
    {
        DataTable table = new DataTable();
        DataColumnCollection columns = this.createColumns();
        // Columns are loaded before rows because rows are positional arrays matched to the columns
        // by index.
        table.loadColumns(columns);
        Object[] row = this.createRow(LackActivityFilterTypeRepository.LackActivityId, LackActivityFilterTypeRepository.LackActivityText);
        table.loadDataRow(row);
        row = this.createRow(LackActivityFilterTypeRepository.ActivityDoneId, LackActivityFilterTypeRepository.ActivityDoneText);
        table.loadDataRow(row);
        Data result = new Data(table);
        dataSource.setItems(result);
    }
    
    
    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();
           
            DataColumn column = new DataColumn("ValueMapping");
            columns.add(column);

            column = new DataColumn("DisplayValueMapping");
            columns.add(column);
        
        return columns;
    }
    
    
    /**
     * Element order must match createColumns: index 0 is ValueMapping, index 1 is
     * DisplayValueMapping.
     */
    private Object[] createRow(Integer id, String value)
    {
        Object[] result = new Object []
                              {
                                    id,
                                    value
                              };
        
        return result;
    }
}
