/*
 * Keeps a row whose text lacks the compiled pattern, once the base check in DataRowFilter has
 * failed. The mapping "__allColumns" switches from the single filter column to every column whose
 * index is listed in _filterColumns. In that mode, one listed non-null column without a match is
 * enough to pass. initialize must run first to compile the matcher from
 * FilterUtils.preparePatternFromText, with Unicode-aware case folding.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotContainsFilter
        extends DataRowFilter {
    private Matcher _compiledMatcher;

    /**
     * Holds a copy of the constructor's column indexes, so later changes to the caller's list do
     * not reach the filter.
     */
    private final List<Integer> _filterColumns = new ArrayList<Integer>();

    public NotContainsFilter(String mapping, FilterValue filterValue, List<Integer> filterColumns, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);
        this._filterColumns.addAll(filterColumns);
    }

    public boolean compareAllValues(DataRow dataRow) {
        boolean result = false;
        for (int i = 0; i < dataRow.getColumnCount(); i++) {
            // Once one column passes, the remaining columns are skipped; null cells and unlisted
            // columns never make the row pass.
            if (!result) {
                if (this._filterColumns.contains(i)) {
                    Object value = dataRow.getValueAsObject(i);

                    if (value == null) {
                    } else {
                        String strValue = value.toString();

                        if (strValue != null) {
                            if (!_compiledMatcher.reset(strValue).find())
                                result = true;
                            else
                                result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean compareValue(DataRow dataRow) {
        boolean result = false;

        Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

        // A null value fails.
        if (value == null) {

        } else {
            String strValue = value.toString();

            if (strValue != null) {
                // find searches anywhere in the text, so any occurrence of the pattern rejects the
                // row.
                if (!_compiledMatcher.reset(strValue).find())
                    result = true;
                else
                    result = false;
            }
        }
        return result;
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = false;

        result = super.passes(dataRow);

        if (!result) {
            if (this.getMapping().equals("__allColumns")) {
                result = compareAllValues(dataRow);
            } else {
                result = compareValue(dataRow);
            }
        }

        return result;
    }

    @Override
    protected void initialize() {
        String filterValueText = this.getFilterValue().toString();
        this._compiledMatcher = Pattern.compile(FilterUtils.preparePatternFromText(filterValueText), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE).matcher("");
    }
}
