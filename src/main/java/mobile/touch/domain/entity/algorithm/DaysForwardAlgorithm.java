/*
 * Returns midnight of today, in the default time zone, moved by a day count that is read from a
 * required parameter when parameters load.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.Date;

import java.util.Calendar;
import java.util.GregorianCalendar;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

/**
 * Zwraca początek dnia przesuniętego od dzisiaj o skonfigurowaną liczbę dni do przodu.
 */
public class DaysForwardAlgorithm extends Algorithm
{
    private static final int DaysCountAttribute = -119;

    private int _daysCount;

    public DaysForwardAlgorithm(int algorithmId, AlgorithmDefinition definition, String data, AttributeValueType returnValueType)
    {
        super(algorithmId, definition, data, returnValueType);
    }

    @Override
    public Object evaluate(Object evaluatedValue) throws Exception
    {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding after zeroing the time keeps a day boundary; e.g. a count of 3 at any hour yields
        // the start of the third day ahead, rolling over month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, this._daysCount);

        return new Date(calendar.getTime());
    }

    @Override
    protected void loadParameters() throws Exception
    {
        AttributeValue daysCount = getParameter(DaysCountAttribute);

        // A null value leaves the count at 0, so evaluate returns today's midnight.
        if (daysCount.getValue() != null)
        {
            this._daysCount = (Integer) daysCount.getValue();
        }
    }
}
