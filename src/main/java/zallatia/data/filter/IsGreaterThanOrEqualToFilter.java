/*
 * Keeps a row whose column text sorts after or equal to the filter text, once the base check in
 * DataRowFilter has failed. Both are compared as case-insensitive strings, a null value fails, and
 * initialize has nothing to prepare.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.data.DataRow;

public class IsGreaterThanOrEqualToFilter
        extends DataRowFilter {
    public IsGreaterThanOrEqualToFilter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = false;

        result = super.passes(dataRow);

        if (!result) {
            String filterValue = this.getFilterValue().toString();
            Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

            if (value == null) {

            } else {
                String strValue = value.toString();

                if (strValue != null) {
                    // Equality ignores case, so "ABC" passes a filter of "abc"; numbers compare as
                    // text, so "10" fails against "9".
                    if (strValue.compareToIgnoreCase(filterValue) >= 0)
                        result = true;
                    else
                        result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected void initialize() {
    }
}
