package zallatia.controls.barcodescanner.util;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zallatia.common.IColumnInfo;
import zallatia.common.exception.LibraryException;
import zallatia.controls.columns.TextColumn;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;

@RunWith(RobolectricTestRunner.class)
public class BarcodeMatchTest {

    private static DataTable products() {
        DataTable table = new DataTable("Products");
        DataColumnCollection columns = new DataColumnCollection();
        columns.add(new DataColumn("Name"));
        columns.add(new DataColumn("Ean"));
        table.loadColumns(columns);
        table.loadDataRow(new Object[] { "Kawa", "5901234123457" });
        table.loadDataRow(new Object[] { "Herbata", "1234" });
        table.loadDataRow(new Object[] { "Cukier", "5900001|5900002" });
        table.loadDataRow(new Object[] { "Mleko", null });
        return table;
    }

    private static List<String> matches(int findType, String code) throws LibraryException {
        TextColumn column = new TextColumn();
        column.setFieldMapping("Ean");
        column.setBarcodeFindType(findType);
        HashSet<IColumnInfo> columns = new HashSet<>();
        columns.add(column);
        ScannedCode scannedCode = new ScannedCode(code, BarcodeFormat.EAN_13, null);
        ScannedCodeSearchResult searchResult = new ScannedCodeSearchResult(scannedCode);

        List<String> result = new ArrayList<>();
        for (DataRow row : products().getRows()) {
            if (BarcodeMatch.isItemMatch(row, columns, scannedCode, searchResult)) {
                result.add(row.getValueAsString("Name"));
            }
        }
        return result;
    }

    @Test
    public void matchesScannedCodeByContainsEqualsAndOneOfList() throws Exception {
        assertEquals(List.of("Kawa", "Herbata"), matches(1, "1234"));
        assertEquals(List.of("Herbata"), matches(2, "1234"));
        assertEquals(List.of("Cukier"), matches(3, "5900002"));
        assertEquals(List.of(), matches(3, "590000"));
    }

    @Test(expected = LibraryException.class)
    public void unknownFindTypeIsRejected() throws Exception {
        matches(4, "1234");
    }
}
