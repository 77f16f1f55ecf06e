/*
 * Keeps rows whose column value lies within an inclusive range taken from a two-element array in
 * the FilterValue. Either bound may be null, which leaves that side open. Date bounds are compared
 * by local calendar day, by time of day or by full instant, depending on the TimeDateFormat, while
 * numeric bounds are compared as floats. Rows already accepted by the base master-row check skip
 * the range test.
 */
package zallatia.data.filter;

import java.util.TimeZone;

import zallatia.common.FilterValue;
import zallatia.common.SqlDateFormatter;
import zallatia.common.TimeDateFormat;
import zallatia.data.DataRow;

public class BetweenFilter extends DataRowFilter
{
  /**
   * Used by localDay to turn local milliseconds into a day count.
   */
  private static final long MilisecondsInDay = 86400000;
  private static final int MilisecondsInMinute = 60000;
  private static final int SecondsInHour = 3600;
  private static final int SecondsInMinute = 60;
  private final Object _lowerLimit;
  private final Object _upperLimit;
  private final TimeDateFormat _timeDateForamt;

  public BetweenFilter(String mapping,FilterValue filterValue,String groupingLevelMapping)
  {
    super(mapping,filterValue,groupingLevelMapping);
    // The filter value must be an Object array with at least two elements: index 0 is the lower
    // bound and index 1 is the upper bound.
    Object[] values = (Object[])filterValue.getValue();
    _lowerLimit = values[0];
    _upperLimit = values[1];
    _timeDateForamt = filterValue.getTimeDateFormat();
  }

  @Override
  public boolean passes(DataRow dataRow) throws Exception
  {
    boolean result = super.passes(dataRow);

    // A null or empty value, or both bounds being null, leaves the result false. A row also fails
    // when neither bound is a Date or a Number.
    if (!result) {
      Object value = dataRow.getValueAsObject(getFilterColumnIndex(dataRow));

      if (value != null && !value.toString().isEmpty() && (_lowerLimit != null || _upperLimit != null)) {
        // Date bounds take priority: the Date test is chosen whenever either bound is a Date.
        if (_lowerLimit instanceof zallatia.common.Date || _upperLimit instanceof zallatia.common.Date)
          result = compareDates(value);
        else if (_lowerLimit instanceof Number || _upperLimit instanceof Number)
          result = compareNumbers(value);
      }
    }

    return result;
  }

  @Override
  protected void initialize()
  {
  }

  private boolean compareDate(zallatia.common.Date dateValue,zallatia.common.Date minDate,zallatia.common.Date maxDate)
  {
    // After shifting to local time, integer division drops the time of day so only the day count is
    // compared, e.g. 90,000,000 / 86,400,000 = day 1.
    long dateValueDay = localDay(dateValue);
    boolean firstDate = (minDate == null || dateValueDay >= localDay(minDate)) ? true : false;
    boolean secondDate = (maxDate == null || dateValueDay <= localDay(maxDate)) ? true : false;

    return firstDate && secondDate;
  }

  /**
   * Shifts the UTC millisecond instant by the default time zone's offset at that instant before
   * dividing. With an offset of 3,600,000 ms, a time of 86,000,000 becomes 89,600,000 and falls in
   * day 1 rather than day 0.
   */
  private static long localDay(zallatia.common.Date date)
  {
    long time = date.getTime();
    return (time + TimeZone.getDefault().getOffset(time)) / MilisecondsInDay;
  }

  /**
   * Uses before and after, so both bounds are inclusive down to the millisecond.
   */
  private boolean compareDateTime(zallatia.common.Date dateValue,zallatia.common.Date minDate,zallatia.common.Date maxDate)
  {
    boolean inRange = true;
    boolean firstDate = minDate == null ? true
                                        : !dateValue.before(minDate) ? true : false;

    boolean secondDate = maxDate == null ? true
                                         : !dateValue.after(maxDate) ? true : false;

    if (!firstDate || !secondDate)
      inRange = false;

    return inRange;
  }

  /**
   * A value that is not already a Date is parsed from its text with SqlDateFormatter, and any
   * exception from parsing propagates out of passes.
   */
  private boolean compareDates(Object value) throws Exception
  {
    zallatia.common.Date dateValue;
    if (value instanceof zallatia.common.Date)
      dateValue = (zallatia.common.Date)value;
    else
      dateValue = SqlDateFormatter.parse(value.toString());

    zallatia.common.Date minDate = (zallatia.common.Date)_lowerLimit;
    zallatia.common.Date maxDate = (zallatia.common.Date)_upperLimit;

    boolean result;
    // Time compares only the clock time and Date only the local day. Any other format, including
    // null, compares full instants.
    if (_timeDateForamt == TimeDateFormat.Time) {
      result = compareTime(dateValue,minDate,maxDate);
    }
    else if (_timeDateForamt == TimeDateFormat.Date) {
      result = compareDate(dateValue,minDate,maxDate);
    }
    else {
      result = compareDateTime(dateValue,minDate,maxDate);
    }

    return result;
  }

  /**
   * Number values use floatValue, and other values are parsed with Float.valueOf, which throws
   * NumberFormatException for non-numeric text. The value and both bounds are reduced to float
   * before the inclusive comparison.
   */
  private boolean compareNumbers(Object value)
  {
    Number minNumber = (_lowerLimit == null) ? null : (Number)_lowerLimit;
    Number maxNumber = (_upperLimit == null) ? null : (Number)_upperLimit;

    Float min = (minNumber == null) ? null : minNumber.floatValue();
    Float max = (maxNumber == null) ? null : maxNumber.floatValue();
    Float floatValue = (value instanceof Number) ? ((Number)value).floatValue() : Float.valueOf(value.toString());

    return (min == null || min <= floatValue) && (max == null || floatValue <= max);
  }

  /**
   * Hours and minutes are turned into seconds since midnight, and seconds and the date are
   * ignored. For example, 13:30 gives 13*3600 + 30*60 = 48,600. The value passes when it lies
   * within the inclusive minimum and maximum.
   */
  private boolean compareTime(zallatia.common.Date dateValue,zallatia.common.Date minDate,zallatia.common.Date maxDate)
  {
    int hoursValue = dateValue.getHours();
    int minutesValue = dateValue.getMinutes();

    Integer timeValue = hoursValue * SecondsInHour + minutesValue * SecondsInMinute;
    Integer minTime = null;
    Integer maxTime = null;

    if (minDate != null) {
      int hours = minDate.getHours();
      int minutes = minDate.getMinutes();
      minTime = hours * SecondsInHour + minutes * SecondsInMinute;
    }

    if (maxDate != null) {
      int hours = maxDate.getHours();
      int minutes = maxDate.getMinutes();
      maxTime = hours * SecondsInHour + minutes * SecondsInMinute;
    }

    boolean firstTime = (minTime == null) ? true
                                          : (timeValue.compareTo(minTime) >= 0) ? true : false;
    boolean secondTime = (maxTime == null) ? true
                                           : (timeValue.compareTo(maxTime) <= 0) ? true : false;
    return firstTime && secondTime;
  }
}
