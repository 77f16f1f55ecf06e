/*
 * Keeps a row when one of its stored date ranges overlaps the filter's range, or, for a filter
 * whose start is negative, when none does. The filter value holds ';'-separated second counts, and
 * the row value holds start;end pairs in the same form. initialize must run first to set _modifier
 * from the sign of the filter start. passes then multiplies both filter bounds by _modifier, so a
 * negated range turns back into positive milliseconds and the outcome is inverted.
 */
package zallatia.data.filter;

import zallatia.common.FilterValue;
import zallatia.data.DataRow;

import java.util.TimeZone;

public class IsContainedInPlannerDatesFilter
        extends DataRowFilter {
    private static final String PatternManyOfManyValueSeparator = ";";
    private static final long SecondInMiliseconds = 1000;
    /**
     * Either -1 or 1; -1 lets empty row values pass and inverts the overlap result.
     */
    private int _modifier;

    public IsContainedInPlannerDatesFilter(String mapping, FilterValue filterValue, String groupingLevelMapping) {
        super(mapping, filterValue, groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean result = false;

        result = super.passes(dataRow);

        if (!result) {
            if (_filterValue == null) {
                // A missing filter value lets every row through.
                result = true;
            } else {

                Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

                // The row value must be a String; an empty one passes only for an inverted filter.
                if (value == null || ((String) value).isEmpty()) {
                    if (this._modifier == -1) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getDefault();
                    String[] currentValue = ((String) _filterValue).split(IsContainedInPlannerDatesFilter.PatternManyOfManyValueSeparator);
                    // Example: filter "-100;-200" gives _modifier -1, so the bounds become 100000
                    // and 200000 ms.
                    long currentDateStart = Long.valueOf(currentValue[0]) * this._modifier * IsContainedInPlannerDatesFilter.SecondInMiliseconds;
                    long currentDateEnd = Long.valueOf(currentValue[1]) * this._modifier * IsContainedInPlannerDatesFilter.SecondInMiliseconds;

                    String[] rowValues = ((String) value).split(IsContainedInPlannerDatesFilter.PatternManyOfManyValueSeparator);

                    boolean hasValue = false;

                    int count = rowValues.length;
                    // Steps through start/end pairs, so the row needs an even number of entries,
                    // and it stops at the first overlapping pair.
                    for (int i = 0; !hasValue && (i < count); i += 2) {
                        long startDate = Long.valueOf(rowValues[i]).intValue() * IsContainedInPlannerDatesFilter.SecondInMiliseconds;
                        long startOffset = timeZone.getOffset(startDate);
                        // The row start is shifted by the default time zone's offset at that
                        // instant; the end is shifted inside the comparisons below.
                        startDate -= startOffset;

                        long endDate = Long.valueOf(rowValues[i + 1]).intValue() * IsContainedInPlannerDatesFilter.SecondInMiliseconds;
                        long endOffset = timeZone.getOffset(endDate);

                        // A pair overlaps when the filter start falls inside the row range (a raw
                        // end of 0 leaves it open), when the filter covers the row range, or when
                        // the row start falls inside the filter range. Example at offset 0: filter
                        // 100000..200000 against row "50;150" meets the first test.
                        if ((currentDateStart >= startDate && (endDate == 0L || currentDateStart <= endDate - endOffset)) ||
                                (currentDateStart <= startDate && currentDateEnd >= endDate - endOffset) ||
                                (currentDateStart <= startDate && currentDateEnd >= startDate)) {
                            hasValue = true;
                        }
                    }

                    if (this._modifier == -1) {
                        if (!hasValue) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = hasValue;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void initialize() {
        String currentValue = (String) _filterValue;
        currentValue = currentValue.split(IsContainedInPlannerDatesFilter.PatternManyOfManyValueSeparator)[0];
        long startDate = Long.valueOf(currentValue) * IsContainedInPlannerDatesFilter.SecondInMiliseconds;

        if (startDate < 0) {
            this._modifier = -1;
        } else {
            this._modifier = 1;
        }
    }

}
