/*
 * Lists how a survey-value rule uses today's and historical data, and each constant carries an
 * integer code. getType maps a code back to its constant through a SparseArray filled once when
 * the class loads.
 */
package mobile.touch.domain.entity.survey;

import android.util.SparseArray;

import java.util.EnumSet;

public enum TouchRuleOperatorSurveyValueHistoricalDataUsage
{
    Unknown
    (
        -1
    ),
    DataUsageToday
    (
        0
    ),
    DataUsageHistorical
    (
        1
    ),
    DataUsageTodayAndHistorical
    (
        2
    );
    
    private int _value;
    
    TouchRuleOperatorSurveyValueHistoricalDataUsage(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    private static final SparseArray<TouchRuleOperatorSurveyValueHistoricalDataUsage> _lookup = new SparseArray<TouchRuleOperatorSurveyValueHistoricalDataUsage>();

    static
    {
        // The codes are all distinct, so each constant gets its own entry.
        for (TouchRuleOperatorSurveyValueHistoricalDataUsage attr : EnumSet.allOf(TouchRuleOperatorSurveyValueHistoricalDataUsage.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    /**
     * Returns null for any code outside -1..2, for example getType(3). Code -1 gives Unknown
     * rather than null.
     */
    public static TouchRuleOperatorSurveyValueHistoricalDataUsage getType(int value)
    {
        return _lookup.get(value);
    }
}
