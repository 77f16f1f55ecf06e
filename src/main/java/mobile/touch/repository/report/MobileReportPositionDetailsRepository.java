/*
 * Builds a name and value table that shows the fields of one selected row of a generic report
 * list. getData takes the report, the column layout and the selected rows from the entity data,
 * then adds one row per listed layout column, with the column header as name and the formatted
 * cell value as value.
 */
package mobile.touch.repository.report;

import zallatia.common.FilterManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.report.GenericReport;
import mobile.touch.repository.BaseNameValueRepository;

public class MobileReportPositionDetailsRepository extends BaseNameValueRepository
{

    private static final Entity GenericReportEntity;
    private static final Entity ListPropertiesEntity;


    static
    {
        GenericReportEntity = EntityType.GenericReport.getEntity();
        ListPropertiesEntity = EntityType.ListProperties.getEntity();
    }


    public MobileReportPositionDetailsRepository(RepositoryIdentity identity)
    {
        super(identity);
    }


    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
    {
        GenericReport report = (GenericReport)entityData.getFirstElement(GenericReportEntity);
        List<IColumnInfo> layoutColumns = (List<IColumnInfo>)entityData.getEntityValueFromDataCollection("ColumnLayout", ListPropertiesEntity);
        List<DataRow> selectedRows = (List<DataRow>)entityData.getEntityValueFromDataCollection("SelectedRows", ListPropertiesEntity);

        // All three inputs are required and at least one row must be selected; otherwise a
        // LibraryException with a translated message is thrown.
        boolean dataOk = (report != null
                && layoutColumns != null
                && selectedRows != null && !selectedRows.isEmpty());

        if (!dataOk)
        {
            throw new LibraryException(Dictionary.getInstance()
                    .translate("5db90101-5714-4ac7-acde-14f069d872ea",
                    "Nie odnaleziono wymaganych danych w dostarczonych danych",
                    ContextType.Error));
        }

        DataTable dataTable = new DataTable();
        createColumns(dataTable, false);

        // Only the first selected row is shown, even when several are selected.
        DataRow selectedRow = selectedRows.get(0);

        for (IColumnInfo columnInfo : layoutColumns)
        {
            // A hidden column is still listed when the user can filter on it.
            if (columnInfo.isHidden() && !columnInfo.canUserFilter())
            {
                continue;
            }

            String name = columnInfo.getHeader();
            String fieldMapping = columnInfo.getFieldMapping();
            String format = columnInfo.getFormat();

            // The value is looked up by the column's field mapping and turned into text with the
            // column's own format.
            Object valueAsObject = selectedRow.getValueAsObject(fieldMapping);

            String value = ValueFormatter.getStringValue(valueAsObject, format);

            createRow(dataTable, null, null, name, value, null);
        }

        Data data = new Data(dataTable);

        return data;
    }

}
