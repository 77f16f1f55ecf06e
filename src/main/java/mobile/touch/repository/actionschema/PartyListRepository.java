/*
 * Supplies a fixed two-choice list, AllId and DontMeetSchemaId, with translated labels.
 * fillDataSource builds an in-memory table with ValueMapping and DisplayValueMapping columns and
 * hands it to the data source. No database is used and dependencyEntityData is ignored.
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

public class PartyListRepository
        implements ISchemaRepository
{
    /**
     * createHook in ActionSchemaFilterListRepository reads these same numbers, 1 and 2, as its
     * party options.
     */
    public static final int AllId = 1;
    public static final int DontMeetSchemaId = 2;

    /**
     * Labels are translated once, when the class loads.
     */
    private static final String AllText = Dictionary.getInstance().translate("ce1fe832-4178-4c02-ad3e-aa00e5ef1a42", "Wszystkie", ContextType.UserMessage);
    private static final String DontMeetSchemaText = Dictionary.getInstance().translate("ceb1a1de-fd0d-458e-a178-e4e39c151585", "Niespełniające schematu", ContextType.UserMessage);

    public PartyListRepository()
    {
    }

    @Override
    public void fillDataSource(IDataSource dataSource, EntityData dependencyEntityData)
            throws Exception
    {
        DataTable dataTable = new DataTable();

        DataColumnCollection dataColumnCollection = createColumns();
        dataTable.loadColumns(dataColumnCollection);

        // Values follow the column order, id first and label second; AllId comes first in the
        // list.
        Object[] firstRow = createRow(AllId, AllText);
        dataTable.loadDataRow(firstRow);

        Object[] secondRow = createRow(DontMeetSchemaId, DontMeetSchemaText);
        dataTable.loadDataRow(secondRow);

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
        Object[] row = new Object[] {elementId, elementName};

        // row[0] - Id, row[1] - display value
        return row;
    }
}
