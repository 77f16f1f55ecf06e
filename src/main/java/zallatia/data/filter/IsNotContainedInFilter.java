/*
 * Accepts rows whose column value does not hold any of the filter's values as a whole entry,
 * unless the base check in DataRowFilter already accepts them. initialize must run before passes
 * and builds one whole-segment matcher per list item, or per "||"-separated part of a string
 * filter. passes first works out whether the value is contained: by list membership, by the
 * matchers, or, for a blank value, by the filter naming the no-data label. It then returns the
 * opposite.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsNotContainedInFilter
        extends DataRowFilter {
    private static final String PatternManyOfManyValueSeparator = "\\|\\|";
    /**
     * A blank row value counts as contained, and so is rejected, only when the filter names this
     * label.
     */
    private static final String LackOfData = Dictionary.getInstance().translate("aaabf198-80f9-413c-a838-2dd59bfdbe58", "<brak>", ContextType.UserMessage);
    private List<Matcher> _compiledMatchers;
    private boolean _filterValueAsList;

    public IsNotContainedInFilter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = true;
        boolean hasValue = true;

        // Rows for which the base check holds pass without the containment test.
        result = super.passes(dataRow);
        if (result) {
            return true;
        }

        // From here result is false, so each loop below runs until its first hit.
        if (!result) {
            //Special Cases
            Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));
            // An empty list, null or an empty string counts as no value.
            boolean valueAsList = value instanceof List;

            if (valueAsList) {
                List<?> list = (List<?>) value;
                if (!list.isEmpty()) {
                    hasValue = true;
                } else {
                    hasValue = false;
                }
            } else {
                if (value == null || value.toString().isEmpty()) {
                    hasValue = false;
                } else {
                    hasValue = true;
                }
            }

            if (hasValue && _filterValue != null) {
                String strValue = value.toString();

                if (valueAsList && _filterValueAsList) {
                    Iterator<?> iterator = ((List<?>) value).iterator();
                    while (!result && iterator.hasNext()) {
                        Object item = iterator.next();
                        // Exact, case-sensitive membership of each item's text in the filter list.
                        result = ((List<String>) _filterValue).contains(item.toString());
                    }
                } else {
                    // A scalar value, or a list column with a string filter, is tested through its
                    // toString text.
                    Iterator<Matcher> iterator = _compiledMatchers.iterator();
                    while (iterator.hasNext() && !result) {
                        Matcher matcher = iterator.next();
                        result = matcher.reset(strValue).find();
                    }
                }
            } else if (!hasValue && _filterValue != null) {
                if (_filterValueAsList) {
                    result = ((List<String>) _filterValue).contains(IsNotContainedInFilter.LackOfData);
                } else if (_filterValue instanceof String) {
                    // A string filter only needs to contain the label as a substring for a blank
                    // row to count as contained.
                    result = ((String) _filterValue).contains(IsNotContainedInFilter.LackOfData);
                }
            }
        }
        // Inverts containment: a contained value fails and anything else passes.
        return result ? false : true;
    }

    @Override
    protected void initialize() {
        Object filterValue = this.getFilterValue();
        this._filterValueAsList = filterValue instanceof List;

        if (this._filterValueAsList) {
            List<?> list = (List<?>) filterValue;
            int size = list.size();

            this._compiledMatchers = new ArrayList<Matcher>(size);
            for (Iterator<?> iterator = list.iterator(); iterator.hasNext(); ) {
                // Each list item must be a String, or the cast throws ClassCastException.
                String strFilterValue = (String) iterator.next();
                String quotedText = Pattern.quote(strFilterValue);

                Matcher matcher = this.generateMatcherString(quotedText);

                this._compiledMatchers.add(matcher);
            }
        } else {
            String filterValueText = this.getFilterValue().toString();

            String[] filterValues = filterValueText.split(IsNotContainedInFilter.PatternManyOfManyValueSeparator);
            this._compiledMatchers = new ArrayList<Matcher>(filterValues.length);

            for (String value : filterValues) {
                String quotedText = Pattern.quote(value);
                Matcher matcher = this.generateMatcherString(quotedText);

                this._compiledMatchers.add(matcher);
            }
        }
    }

    private Matcher generateMatcherString(String quotedText) {
        // Whole-segment match that ignores case: "b" is found in "a||B" but not in "ab".
        Matcher matcher = Pattern.compile("(^|(.*\\|\\|))" + quotedText + "($|(\\|\\|.*))", Pattern.CASE_INSENSITIVE).matcher("");
        return matcher;
    }

}
