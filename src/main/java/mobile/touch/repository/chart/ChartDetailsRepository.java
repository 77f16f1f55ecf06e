/*
 * Builds a two-column-plus-colour detail table for a chart from the first selected row of a list
 * component. getData reads the column layout, selected rows and per-column colours from the
 * context entity, sorts a copy of the columns so Y and Y2 axis columns come first, and writes one
 * row per shown column holding its header, formatted value and colour. createColumns defines the
 * three table columns in the same order that getData fills each row. The result is null when there
 * are no columns or no selected row.
 */
package mobile.touch.repository.chart;

import zallatia.common.AxisType;
import zallatia.common.FilterManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import neon.core.entity.EntityType;
import neon.core.repository.GenericDataDbRepository;

public class ChartDetailsRepository
        extends GenericDataDbRepository
{
    public ChartDetailsRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData context, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        IData chartDetailsData = null;

        Entity listPropertiesEntity = EntityType.ListProperties.getEntity();
        Entity chartPropertiesEntity = EntityType.ChartProperties.getEntity();
        EntityField columnLayoutField = new EntityField(listPropertiesEntity, "ColumnLayout");
        List<IColumnInfo> componentColumns = new ArrayList<IColumnInfo>();
        // The layout list is copied into componentColumns so the later Collections.sort reorders
        // only the copy, leaving the list held in the context in its original order.
        List<IColumnInfo> cmptColumns = (List<IColumnInfo>)context.getValue(columnLayoutField);
        componentColumns.addAll(cmptColumns);

        EntityField selectedRowsField = new EntityField(listPropertiesEntity, "SelectedRows");
        List<DataRow> componentSelectedRows = (List<DataRow>)context.getValue(selectedRowsField);

        EntityField columnColorsField = new EntityField(chartPropertiesEntity, "ColumnColors");
        Map<String,Integer> columnColors = (Map<String,Integer>)context.getValue(columnColorsField);

        // Without a column layout or any selected row nothing is built, and the method returns
        // null rather than an empty Data.
        if (!componentColumns.isEmpty() && componentSelectedRows != null && !componentSelectedRows.isEmpty())
        {
            DataTable dataTable = new DataTable();

            DataColumnCollection columns = createColumns();

            dataTable.loadColumns(columns);

            // Only the first selected row is shown; any further selected rows are ignored.
            DataRow selectedRow = componentSelectedRows.get(0);
            int rowWithAxisValueIndex = 0;

            // Collections.sort is stable, so columns the comparator treats as equal keep their
            // layout order.
            Collections.sort(componentColumns, new ColumnsComparator());

            for (IColumnInfo columnInfo : componentColumns)
            {
                // A hidden column is still listed when the user can filter or sort on it; only
                // columns that are hidden, unfilterable and unsortable are skipped.
                if (!columnInfo.isHidden() || columnInfo.canUserFilter() || columnInfo.canUserSort())
                {
                    String nameMapping = columnInfo.getFieldMapping();
                    String formatMapping = columnInfo.getFormat();
                    String name = columnInfo.getHeader();

                    // The raw value is read by the column's field mapping and turned into text
                    // with the column's own format string.
                    String value = ValueFormatter.getStringValue(selectedRow.getValueAsObject(nameMapping), formatMapping);
                    // Color stays null when no colour map is given or the map has no entry for
                    // this field, leaving the row's colour cell empty.
                    Integer color = null;
                    if(columnColors != null)
                    {
                        color = columnColors.get(nameMapping);
                    }

                    // Values are added in the same order as the Name, Value and
                    // ValueRightDrawable_Color columns from createColumns.
                    List<Object> entityValues = new ArrayList<Object>();
                    entityValues.add(name);
                    entityValues.add(value);
                    entityValues.add(color);

                    // Rows whose field has a colour entry are loaded with a running position
                    // counter starting at 0, so the first coloured column gets 0, the next 1, and
                    // so on; other rows use the overload without a position.
                    if(columnColors != null && columnColors.containsKey(nameMapping))
                    {
                        Object[] os = entityValues.toArray();
                        dataTable.loadDataRow(os,rowWithAxisValueIndex++);
                    }
                    else
                    {
                        dataTable.loadDataRow(entityValues.toArray());
                    }
                }
            }

            Data data = new Data(dataTable);
            chartDetailsData = data;
        }

        return chartDetailsData;
    }

    /**
     * Delegates with no sort or filter manager.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData context) throws Exception
    {
        return getData(clientRequestInfo, context, null, null);
    }

    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn column = new DataColumn("Name");
        columns.add(column);

        column = new DataColumn("Value");
        columns.add(column);

        column = new DataColumn("ValueRightDrawable_Color");
        columns.add(column);

        return columns;
    }

    /**
     * Orders columns on the Y or Y2 axis before all others; any other axis is treated as null for
     * the comparison.
     */
    private static class ColumnsComparator implements Comparator<IColumnInfo>
    {
        @Override
        public int compare(IColumnInfo lhs, IColumnInfo rhs)
		{
			int result = 0;

            AxisType leftAxisType = lhs.getAxis();
            AxisType rightAxisType = rhs.getAxis();

            if (!leftAxisType.equals(AxisType.AxisY) && !leftAxisType.equals(AxisType.AxisY2))
            {
                leftAxisType = null;
            }

            if (!rightAxisType.equals(AxisType.AxisY) && !rightAxisType.equals(AxisType.AxisY2))
            {
                rightAxisType = null;
            }

            // Example with axes [X, Y2, X, Y]: each X against an axis column yields 1 and the
            // reverse -1, so Y and Y2 come first, ordered between themselves by getValue()
            // difference; the two X columns compare as 0 and keep their order.
            if (leftAxisType != null || rightAxisType != null)
            {
                if (leftAxisType != null && rightAxisType != null)
                {
                    if (leftAxisType != rightAxisType)
                    {
                        result = leftAxisType.getValue() - rightAxisType.getValue();
                    }
                }
                else if (leftAxisType != null)
                {
                    result = -1;
                }
                else
                {
                    result = 1;
                }
            }

			return result;
		}
    }
}
