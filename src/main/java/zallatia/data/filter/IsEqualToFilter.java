/*
 * Keeps a row whose column equals the filter value, once the base check in DataRowFilter has
 * failed. Numeric filters compare by double value when the row holds a Number. Blank row values
 * match only the no-data label. Every other value must match the whole filter text, ignoring case.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsEqualToFilter
        extends DataRowFilter {
    private static final String LackOfData = Dictionary.getInstance().translate("7f696b8f-fbc3-4ecb-a545-fff132b96c4b", "<brak>", ContextType.UserMessage);
    private Matcher _compiledMatcher;
    private final boolean _numeric;
    private Number _numberValue;

    public IsEqualToFilter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);

        this._numeric = filterValue.isNumericValue();

        // Called here so the matcher and the parsed number exist for passes; it has to follow the
        // assignment of _numeric, which it reads.
        this.initialize();
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = false;

        result = super.passes(dataRow);

        if (!result) {

            Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

            // With treat-null-as-zero, a null cell counts as 0 for a numeric filter, so a filter
            // of "0" keeps it.
            if (this._filterValueSpecification.isTreatNullAsZero() && value == null && _numberValue != null) {
                value = 0;
            }

            if (this._numberValue != null && value != null && value instanceof Number) {
                // Compared as doubles, so an Integer 5 equals a filter parsed as 5.0.
                if (_numberValue.doubleValue() == ((Number) value).doubleValue()) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (value == null || value.toString().isEmpty()) {
                if (value == null || value.toString().isEmpty()) {
                    // Needs an exact, case-sensitive match between the whole filter text and the
                    // label.
                    if (this._filterValue != null && this._filterValue.toString().equals(IsEqualToFilter.LackOfData)) {
                        result = true;
                    }
                }
            } else {
                String strValue = value.toString();

                if (strValue != null) {
                    result = _compiledMatcher.reset(strValue).find();
                }
            }
        }

        return result;
    }

    @Override
    protected void initialize() {
        String filterValueText = this.getFilterValue().toString();
        String quotedText = Pattern.quote(filterValueText);

        // Anchored literal pattern: filter "abc" matches "ABC" but not "abcd".
        this._compiledMatcher = Pattern.compile("^" + quotedText + "$", Pattern.CASE_INSENSITIVE).matcher("");

        if (this._numeric) {
            try {
                // Parses with the default locale's NumberFormat. On failure the number stays null,
                // and numeric cells fall back to the text match.
                this._numberValue = NumberFormat.getInstance().parse(this._filterValue.toString());
            } catch (ParseException e) {
                this._numberValue = null;
                ExceptionHandler.handleException(e);
            }
        }
    }
}
