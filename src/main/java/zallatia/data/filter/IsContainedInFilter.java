/*
 * Keeps a row when its column value holds one of the filter's values as a whole entry, but only
 * after the base check in DataRowFilter has failed. initialize must run before passes. It builds
 * _compiledMatchers from the filter value: one matcher per list item, or one per part of a string
 * split on "||". passes picks a path by the value's shape. A list column against a list filter
 * uses plain membership, any other non-blank value is tested against the matchers, and a blank
 * value passes only when the filter names the no-data label.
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

public class IsContainedInFilter
        extends DataRowFilter {
    /**
     * Regex for a literal "||", which splits a string filter value into alternatives, so "a||b"
     * yields two matchers.
     */
    private static final String PatternManyOfManyValueSeparator = "\\|\\|";
    /**
     * Localized label for a missing value; a filter that lists it selects rows whose column is
     * null, an empty string or an empty list.
     */
    private static final String LackOfData = Dictionary.getInstance().translate("aaabf198-80f9-413c-a838-2dd59bfdbe58", "<brak>", ContextType.UserMessage);
    private List<Matcher> _compiledMatchers;
    private boolean _filterValueAsList;

    public IsContainedInFilter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = false;
        boolean hasValue = true;

        result = super.passes(dataRow);

        if (!result) {
            //Special Cases
            Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));
            // An empty list, null or an empty string counts as no value and goes to the no-data
            // branch below.
            boolean valueAsList = value instanceof List;

            if (valueAsList) {
                List<?> list = (List<?>) value;
                if (list.isEmpty()) {
                    hasValue = false;
                }
            } else {
                if (value == null || value.toString().isEmpty()) {
                    hasValue = false;
                }
            }

            if (hasValue && _filterValue != null) {
                String strValue = value.toString();

                if (valueAsList && _filterValueAsList) {
                    Iterator<?> iterator = ((List<?>) value).iterator();
                    while (!result && iterator.hasNext()) {
                        Object item = iterator.next();
                        // Membership uses List.contains on each item's text, so it is exact and
                        // case-sensitive, unlike the matchers; the loop stops at the first hit.
                        result = ((List<String>) _filterValue).contains(item.toString());
                    }
                } else {
                    // Reached for a scalar value, or for a list column with a string filter, in
                    // which case the list's toString text is what gets tested.
                    Iterator<Matcher> iterator = _compiledMatchers.iterator();
                    while (iterator.hasNext() && !result) {
                        Matcher matcher = iterator.next();
                        result = matcher.reset(strValue).find();
                    }
                }
            } else if (!hasValue && _filterValue != null) {
                if (_filterValueAsList) {
                    // With a list filter the label must be a whole item; with a string filter,
                    // containing it as a substring is enough.
                    result = ((List<String>) _filterValue).contains(IsContainedInFilter.LackOfData);
                } else if (_filterValue instanceof String) {
                    result = ((String) _filterValue).contains(IsContainedInFilter.LackOfData);
                }
            }
        }

        return result;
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
                String strFilterValue = (String) iterator.next();
                String quotedText = Pattern.quote(strFilterValue);

                Matcher matcher = this.generateMatcherString(quotedText);

                this._compiledMatchers.add(matcher);
            }
        } else {
            String filterValueText = this.getFilterValue().toString();

            String[] filterValues = filterValueText.split(IsContainedInFilter.PatternManyOfManyValueSeparator);
            this._compiledMatchers = new ArrayList<Matcher>(filterValues.length);

            for (String value : filterValues) {
                String quotedText = Pattern.quote(value);
                Matcher matcher = this.generateMatcherString(quotedText);

                this._compiledMatchers.add(matcher);
            }
        }
    }

    private Matcher generateMatcherString(String quotedText) {
        // Matches when the quoted value is a whole "||"-separated segment, ignoring case: value
        // "b" is found in "a||B||c" but not in "abc".
        Matcher matcher = Pattern.compile("(^|(.*\\|\\|))" + quotedText + "($|(\\|\\|.*))", Pattern.CASE_INSENSITIVE).matcher("");
        return matcher;
    }

}
