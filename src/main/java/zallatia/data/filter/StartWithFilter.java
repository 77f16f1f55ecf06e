/*
 * Keeps a row whose column text begins with the filter pattern, once the base check in
 * DataRowFilter has failed; null values fail. initialize must run before passes to build the
 * matcher.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.data.DataRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartWithFilter
        extends DataRowFilter {
    private Matcher _compiledMatcher;

    public StartWithFilter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = false;

        result = super.passes(dataRow);

        if (!result) {
            Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

            if (value == null) {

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
        String patternText = FilterUtils.preparePatternFromText(filterValueText);
        // Anchoring the prepared pattern with ^ means find succeeds only at the start of the text,
        // with case ignored under Unicode folding.
        this._compiledMatcher = Pattern.compile("^" + patternText, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE).matcher("");
    }
}
