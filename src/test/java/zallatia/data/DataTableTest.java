package zallatia.data;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zallatia.common.ColumnType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.SortDirection;
import zallatia.common.TimeDateFormat;

@RunWith(RobolectricTestRunner.class)
public class DataTableTest {

    private static DataTable customers() {
        DataTable table = new DataTable("Customers");
        DataColumnCollection columns = new DataColumnCollection();
        columns.add(new DataColumn("Name"));
        columns.add(new DataColumn("Visits"));
        table.loadColumns(columns);
        table.loadDataRow(new Object[] { "Kowalski", 3 });
        table.loadDataRow(new Object[] { "Nowak", 7 });
        table.loadDataRow(new Object[] { "Adamczyk", 5 });
        table.loadDataRow(new Object[] { "Zieliński", 1 });
        return table;
    }

    private static List<String> names(DataTable table) {
        List<String> result = new ArrayList<>();
        for (DataRow row : table.getRows().getFilteredCollection()) {
            result.add(row.getValueAsString(0));
        }
        return result;
    }

    private static Map<String, Map<FilterOperation, FilterValue>> filter(String column, FilterOperation operation, Object value) throws Exception {
        Map<FilterOperation, FilterValue> operations = new HashMap<>();
        operations.put(operation, new FilterValue(value));
        Map<String, Map<FilterOperation, FilterValue>> filters = new HashMap<>();
        filters.put(column, operations);
        return filters;
    }

    @Test
    public void filtersThenSortsRows() throws Exception {
        DataTable table = customers();

        table.filterData(filter("Visits", FilterOperation.IsGreaterThan, 2), null);
        LinkedHashMap<String, Pair<ColumnType, SortDirection>> sort = new LinkedHashMap<>();
        sort.put("Name", new Pair<>(ColumnType.Text, SortDirection.Descending));
        table.sortData(sort);

        assertEquals(List.of("Nowak", "Kowalski", "Adamczyk"), names(table));
    }

    @Test
    public void emptyContainsValueKeepsEveryRowAndNewFilterReplacesOld() throws Exception {
        DataTable table = customers();
        table.filterData(filter("Visits", FilterOperation.IsLessThan, 4), null);
        assertEquals(2, names(table).size());

        table.filterData(filter("Name", FilterOperation.Contains, ""), null);

        assertEquals(4, names(table).size());
    }

    @Test
    public void dateFilterCountsDaysInLocalTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Warsaw"));
        try {
            DataColumnCollection columns = new DataColumnCollection();
            columns.add(new DataColumn("Name"));
            columns.add(new DataColumn("Visit"));
            DataTable table = new DataTable("Visits");
            table.loadColumns(columns);
            table.loadDataRow(new Object[] { "Kowalski", new zallatia.common.Date(2026, 1, 2, 8, 0) });
            table.loadDataRow(new Object[] { "Nowak", new zallatia.common.Date(2026, 1, 3, 0, 30) });
            Map<FilterOperation, FilterValue> operations = new HashMap<>();
            Object[] limits = { new zallatia.common.Date(2026, 1, 1), new zallatia.common.Date(2026, 1, 2) };
            operations.put(FilterOperation.Between, new FilterValue(limits, TimeDateFormat.Date));
            Map<String, Map<FilterOperation, FilterValue>> filters = new HashMap<>();
            filters.put("Visit", operations);

            table.filterData(filters, null);

            assertEquals(List.of("Kowalski"), names(table));
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }
}
