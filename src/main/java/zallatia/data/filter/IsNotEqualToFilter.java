/*
 * Keeps a row whose column differs from the filter value, once the base check in DataRowFilter has
 * failed. initialize must run first. It builds an anchored, case-insensitive literal matcher and
 * always tries to parse the filter text as a number. Number cells are compared by double value
 * when parsing succeeded; other values pass when their whole text does not match.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsNotEqualToFilter
        extends DataRowFilter {
    private Matcher _compiledMatcher;
    private Number _numberValue;

    public IsNotEqualToFilter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = false;

        result = super.passes(dataRow);

        if (!result) {
            Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

            // Null becomes 0 here even for a text filter; if no number was parsed, it is then
            // compared as the text "0".
            if (this._filterValueSpecification.isTreatNullAsZero() && value == null) {
                value = 0;
            }

            // A null value with no zero substitution fails.
            if (value == null) {
            } else {
                if (this._numberValue != null && value instanceof Number) {
                    // Example: filter "5" parses to 5, so an Integer 5 fails and 6 passes.
                    if ((_numberValue.doubleValue() != ((Number) value).doubleValue())) {
                        result = true;
                    } else {
                        result = false;
                    }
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
        return result;
    }

    @Override
    protected void initialize() {
        String filterValueText = this.getFilterValue().toString();
        String quotedText = Pattern.quote(filterValueText);

        this._compiledMatcher = Pattern.compile("^" + quotedText + "$", Pattern.CASE_INSENSITIVE).matcher("");
        try {
            // A non-numeric filter makes the parse fail; the error is reported, and number cells
            // are then compared as text.
            this._numberValue = NumberFormat.getInstance().parse(this._filterValue.toString());
        } catch (ParseException e) {
            this._numberValue = null;
            ExceptionHandler.handleException(e);
        }
    }
}
