/*
 * Decides whether a ChoiceListRow matches quick-search text by a case-insensitive literal
 * substring test on its display text, on its value's string form, or on both, depending on the
 * mapping.
 */
package zallatia.controls.choicelist;

import zallatia.common.FilterValue;
import zallatia.data.filter.Filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChoiceListFilter extends Filter<ChoiceListRow> {

    public static final String AllValuesMapping = "All";
    public static final String DisplayValueMapping = "DisplayValue";

    public static final String ValueMapping = "Value";


    public ChoiceListFilter(String mapping, FilterValue filterValue) {
        super(mapping, filterValue, null);
    }


    @Override
    protected void initialize() {

    }

    /**
     * Mapping names are compared ignoring case. "Value" tests only the value and "DisplayValue"
     * only the display text. Any other mapping, such as "All", needs the display text to match and
     * the value too unless it is null. Example: search "an" against display "Banana" with a null
     * value passes in that last mode.
     */
    @Override
    public boolean passes(ChoiceListRow obj) {

        final String searchedString = getFilterValue().toString();
        boolean passes = false;
        final String mapping = getMapping();
        if (mapping.equalsIgnoreCase(ValueMapping)) {
            final Object value = obj.getValue();
            passes = checkValue(value, searchedString);
        }
        else if (mapping.equalsIgnoreCase(DisplayValueMapping)) {
            final String dspValue = obj.getDisplayValue();
            passes = checkDisplayValue(dspValue, searchedString);
        }
        else {
            final String dspValue = obj.getDisplayValue();
            final boolean dspValuePasses = checkValue(dspValue, searchedString);
            boolean valuePasses = true;
            final Object value = obj.getValue();
            if (value != null) {
                valuePasses = checkValue(value, searchedString);
            }
            passes = valuePasses && dspValuePasses;
        }
        return passes;
    }

    private boolean checkDisplayValue(final String dspValue, final String searchedString) {
        boolean passes = false;
        if (dspValue != null) {
            // Pattern.quote makes the search text literal, so "a.b" matches only those three
            // characters; a null display value never matches.
            final Pattern pattern = Pattern.compile(Pattern.quote(searchedString), Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(dspValue);
            passes = matcher.find();
        }
        return passes;
    }

    private boolean checkValue(final Object value, final String searchedString) {
        boolean passes = false;
        if (value != null) {
            final String objString = value.toString();
            passes = checkDisplayValue(objString, searchedString);
        }
        return passes;
    }

}
