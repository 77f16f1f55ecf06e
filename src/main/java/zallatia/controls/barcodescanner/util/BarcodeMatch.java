/*
 * Decides whether a data row matches a scanned code by checking every configured column against a
 * value taken from the scan, and records partial matches per QR tag. For QR codes with a pattern,
 * each column reads the value of its own barcode tag; otherwise each column is compared with the
 * whole code. Columns whose comparison succeeds contribute their tag. Rows that fail overall but
 * matched some tagged column are stored in the search result.
 */
package zallatia.controls.barcodescanner.util;

import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BarcodeMatch {
    public static boolean isItemMatch(DataRow dataRow, HashSet<IColumnInfo> currentColumnsCollection, ScannedCode scannedCode,
                                      ScannedCodeSearchResult searchResult) throws LibraryException {
        // Starts true only when there are columns, so an empty set means no match and nothing is
        // recorded.
        boolean itemMatches = !currentColumnsCollection.isEmpty();
        Iterator<IColumnInfo> itColumnInfoCollection = currentColumnsCollection.iterator();
        List<String> tagsCollection = new ArrayList<String>();
        while (itColumnInfoCollection.hasNext()) {
            IColumnInfo columnInfo = itColumnInfoCollection.next();
            int scanType = columnInfo.getBarcodeFindType();
            String valueMapping = columnInfo.getFieldMapping();

            String value;
            String tag = null;

            if (scannedCode.isQrCode()) {
                tag = columnInfo.getBarcodeMapping();
                value = scannedCode.getValueForTag(tag);
            } else {
                value = scannedCode.getSerialNumber();
            }

            Object dataValue = dataRow.getValueAsString(valueMapping);
            // A missing scan value or row value fails the row, but the loop goes on so later
            // columns can still add their tags.
            if (value == null || dataValue == null) {
                itemMatches &= false;
                continue;
            }

            String dataValueAsString = (String) dataValue;
            boolean result;
            // Find type 1 is substring containment, 2 is exact equality, and 3 is equality with
            // any '|'-separated part of the row value; e.g. row value "A1|B2" matches scan "B2"
            // under types 1 and 3 but not under type 2.
            switch (scanType) {
                case 1:
                    result = dataValueAsString.contains(value);
                    break;
                case 2:
                    result = dataValueAsString.equals(value);
                    break;
                case 3:
                    String[] dataValues = dataValueAsString.split("\\|");
                    result = isItemMatch(dataValues, value);
                    break;
                default:
                    // Any other find type aborts matching with a translated error.
                    throw new LibraryException(
                            Dictionary.getInstance().translate("8a35b732-94e7-411b-92a1-f0dfb6869229", "Nieobs\u0142ugiwany typ kolumny dla skanera kod\u00f3w", ContextType.UserMessage));
            }
            itemMatches &= result;
            if (result && tag != null)
                tagsCollection.add(tag);
        }

        // Partial results are kept only for rows that failed overall; a full match is reported
        // only through the return value.
        if (!itemMatches && !tagsCollection.isEmpty())
            searchResult.addPartialResult(tagsCollection, dataRow);
        return itemMatches;
    }

    /**
     * Returns true at the first part equal to value; an empty array gives false.
     */
    private static boolean isItemMatch(String[] source, String value) {
        boolean result = false;
        for (String sourcePart : source) {
            if (!result) {
                result = value.equals(sourcePart);
            } else {
                break;
            }
        }
        return result;
    }
}
