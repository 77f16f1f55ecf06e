/*
 * Static date helpers built on zallatia.common.Date: truncating to or extending to day bounds,
 * differences counted in days, hours, minutes or seconds, shifting one date by the distance
 * between two others, period checks, and text for weekday names and durations. Most methods copy
 * their argument through the Date(java.util.Date) constructor before changing fields, so callers'
 * dates stay untouched; clearDate instead mutates its argument. getDiffBetweenDates underlies the
 * minute-based moves, which subtract the one it adds. Unit words for durations come from the
 * shared Dictionary.
 */
package zallatia.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Static helpers over zallatia.common.Date. Field numbering follows that class: months 1–12, day
 * of week 1 (Monday) to 7 (Sunday).
 */
public class DateCalculator {

    /**
     * Calendar field ids accepted by isTheSamePeriod. Second to Day are millisecond counts; Day is
     * 86,400,000, which still fits in an int.
     */
    public final static int CalendarYearId = Calendar.YEAR;
    public final static int CalendarMonthId = Calendar.MONTH;
    public final static int Second = 1000;
    public final static int Minute = 60 * Second;
    public final static int Hour = 60 * Minute;
    public final static int Day = 24 * Hour;

    public enum DiffType {
        Days, Hours, Minutes, Seconds
    }

    /**
     * Truncates date in place to the start of the given unit; for Hours, 14:37:22.500 becomes
     * 14:00:00.000.
     */
    public static void clearDate(Date date, DiffType diffType) {
        // Intentional fall-through: each coarser unit also clears all finer units
        switch (diffType) {
            case Days:
                date.setHours(0);
            case Hours:
                date.setMinutes(0);
            case Minutes:
                date.setSeconds(0);
            case Seconds:
                date.setMillisecondsOfSecond(0);
        }
    }

    /**
     * Returns a shifted copy. The Integer is unboxed, so a null count throws NullPointerException.
     */
    public static Date dateAddDays(Date date, Integer daysCount) {
        Date newDate = new Date(date);
        newDate.addDays(daysCount);
        return newDate;
    }

    /**
     * Today at 00:00:00.000 in the default time zone.
     */
    public static Date getCurrentDate() {
        Date date = new Date();
        date.setMillisecondsOfSecond(0);
        date.setSeconds(0);
        date.setMinutes(0);
        date.setHours(0);
        return date;
    }

    public static Date getCurrentTime() {
        Date date = new Date();
        return date;
    }

    /**
     * Rounds the current time to the nearest second: 12:00:05.600 becomes 12:00:06.000, while
     * 12:00:05.499 becomes 12:00:05.000. The second is added before the milliseconds are cleared,
     * so Joda handles any carry into the next minute or hour.
     */
    public static Date getCurrentTimeWithoutMilliseconds() {
        Date newDate = new Date();
        if (newDate.getMillisecondsOfSecond() >= 500) {
            newDate.addSeconds(1);
        }
        newDate.setMillisecondsOfSecond(0);
        return newDate;
    }

    public static Date getCurrentTimeWithoutSeconds() {
        Date newDate = new Date();
        newDate.setMillisecondsOfSecond(0);
        newDate.setSeconds(0);
        return newDate;
    }

    /**
     * Returns null for null, empty or non-positive input. Text that is not a whole number makes
     * Long.valueOf throw NumberFormatException.
     */
    @Nullable
    public static Date getDateFromSeconds(String dateInSeconds) {

        Date result = null;

        TimeZone timeZone = TimeZone.getDefault();

        if (dateInSeconds != null && !dateInSeconds.isEmpty()) {
            Long longValue = Long.valueOf(dateInSeconds);
            if (longValue > 0) {

                result = new Date();
                longValue = longValue * 1000;

                // The default zone's offset at that instant is subtracted, so with an offset of +1
                // hour, 3600 seconds yields epoch millisecond 0.
                int offset = timeZone.getOffset(longValue);
                result.setTime(longValue - offset);
            }
        }

        return result;
    }

    public static Date getDateWithoutTime(Date date) {
        Date newDate = new Date(date);
        newDate.setMillisecondsOfSecond(0);
        newDate.setSeconds(0);
        newDate.setMinutes(0);
        newDate.setHours(0);
        return newDate;
    }

    public static Date getDayBeforeCurrentTime() {
        Date date = new Date();
        date.addDays(-1);
        return date;
    }

    /**
     * Same calendar day at 23:59:59.999.
     */
    public static Date getDayEnd(Date date) {
        Date newDate = new Date(date);
        newDate.setMillisecondsOfSecond(999);
        newDate.setSeconds(59);
        newDate.setMinutes(59);
        newDate.setHours(23);
        return newDate;
    }

    /**
     * Maps this code's 1 (Monday) to 7 (Sunday) onto Calendar's 1 (Sunday) to 7 (Saturday), which
     * DateUtils.getDayOfWeekString expects: 7 gives 1 for Sunday and 1 gives 2 for Monday.
     */
    public static String getDayOfWeekName(int dayOfWeek, int nameLength) {
        int dayIndex = (dayOfWeek % 7) + 1;
        return android.text.format.DateUtils.getDayOfWeekString(dayIndex, nameLength);
    }

    public static Date getDayStart(Date date) {
        Date newDate = new Date(date);
        newDate.setMillisecondsOfSecond(0);
        newDate.setSeconds(0);
        newDate.setMinutes(0);
        newDate.setHours(0);
        return newDate;
    }

    /**
     * Unit word that the display methods below append after day counts, looked up in the shared
     * Dictionary as a user message; the hours, minutes and seconds variants work the same way.
     */
    public static String getDaysText() {
        return Dictionary.getInstance().translate("0e4c1d10-667b-44f1-bfd0-e43549e3216d", "dni", ContextType.UserMessage);
    }

    /**
     * Counts the units between two dates inclusively. Both copies are truncated to the unit, the
     * absolute gap is converted with truncation, and one is added: two times on the same day give
     * 1 day, and Jan 1 10:00 to Jan 3 08:00 gives 3. If either argument is null the result is 0.
     */
    public static int getDiffBetweenDates(Date startDate, Date endDate, DiffType type) {
        int result = 0;
        if (startDate != null && endDate != null) {
            Date startDateValue = new Date(startDate);
            Date endDateValue = new Date(endDate);
            int startDateOffset = startDateValue.getTimeZone().getOffset(startDateValue.getTime());
            int endDateOffset = endDateValue.getTimeZone().getOffset(endDateValue.getTime());
            // The offset difference removes daylight-saving shifts. From 00:00 at +1 hour to the
            // next 00:00 at +2 hours the real gap is 23 hours; subtracting -1 hour gives 24, so
            // Days converts to 1 and the result is 2.
            int timeZoneDiff = (startDateOffset - endDateOffset);
            clearDate(startDateValue, type);
            clearDate(endDateValue, type);
            long duration = Math.abs(startDateValue.getTime() - endDateValue.getTime()) - timeZoneDiff;
            switch (type) {
                case Seconds:
                    result = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
                    break;
                case Minutes:
                    result = (int) TimeUnit.MILLISECONDS.toMinutes(duration);
                    break;
                case Hours:
                    result = (int) TimeUnit.MILLISECONDS.toHours(duration);
                    break;
                case Days:
                    result = (int) TimeUnit.MILLISECONDS.toDays(duration);
                    break;
                default:
                    result = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
            }
            ++result;
        }
        return result;
    }

    /**
     * Signed count of whole calendar days between the local dates, ignoring time of day; a target
     * earlier than the start gives a negative number.
     */
    public static int getDiffBetweenDays(Date startDate, Date targetDate) {
        int diff = Days.daysBetween(new LocalDate(startDate), new LocalDate(targetDate)).getDays();
        return diff;
    }

    /**
     * Returns the duration in milliseconds between the effective start and end.
     * If currentDate is after the start day, the start becomes the beginning of currentDate's day.
     * If currentDate is before the end day, the end becomes the beginning of the day after currentDate.
     * @param dateStart date for start
     * @param dateEnd   date for end
     * @param currentDate optional reference date narrowing the range
     * @return duration in milliseconds
     */
    public static long getDuration(@NonNull Date dateStart, @NonNull Date dateEnd, @Nullable Date currentDate) {

        Date startD;
        Date endD;

        // The test is against midnight of dateStart's day, so a currentDate later on that same day
        // already moves the start to that midnight. Example: start Jan 1 08:00, end Jan 5 18:00
        // and current Jan 3 12:00 give Jan 3 00:00 to Jan 4 00:00, which is 86,400,000 ms.
        if (currentDate != null && currentDate.compareTo(getDateWithoutTime(dateStart)) > 0) {
            startD = getDayStart(currentDate);

        } else {
            startD = dateStart;
        }
        if (currentDate != null && currentDate.compareTo(getDateWithoutTime(dateEnd)) < 0) {
            endD = getNextDayStart(currentDate);
        } else {
            endD = dateEnd;
        }
        return endD.getTime() - startD.getTime();
    }

    public static String getHoursText() {
        return Dictionary.getInstance().translate("3f1a448e-8254-4069-896b-c1af3bc3ec07", "godzin", ContextType.UserMessage);
    }

    public static String getLongDayOfWeekName(Date date) {
        return getDayOfWeekName(date.getDayOfWeek(), DateUtils.LENGTH_LONG);
    }

    public static String getMinutesText() {
        return Dictionary.getInstance().translate("e60dcc0a-7f26-4f81-9168-24d2452299e2", "minut", ContextType.UserMessage);
    }

    public static Date getNextDayStart(Date date) {
        Date newDate = new Date(date);
        newDate.addDays(1);
        return getDayStart(newDate);
    }

    public static String getSecondsText() {
        return Dictionary.getInstance().translate("18850362-f653-42f2-8009-244465cb44e5", "sekund", ContextType.UserMessage);
    }

    public static String getShortestDayOfWeekName(Date date) {
        return getDayOfWeekName(date.getDayOfWeek(), DateUtils.LENGTH_SHORTEST);
    }

    public static long getTimeInSeconds(long timeInMilliseconds) {
        long timeInSeconds = timeInMilliseconds / 1000;
        return timeInSeconds;
    }

    /**
     * month is 1–12; the count is taken from the first day of that month.
     */
    public static int getVisibleMonthWeeksCount(int year, int month) {
        Date date = new Date(year, month, 1);
        return getVisibleMonthWeeksCount(date);
    }

    /**
     * Counts the Monday-to-Sunday rows a month occupies. A partial first week and a partial last
     * week each count as one row, and the remaining days divide by 7. March 2024 starts on Friday
     * (5) and ends on Sunday (7): 31 minus 3 leaves 28, giving 1 plus 4, so 5 rows.
     */
    public static int getVisibleMonthWeeksCount(Date date) {
        int weeksCount = 0;
        Date firstDateOfMonth = new Date(date.getYear(), date.getMonth(), 1);
        int daysInMonth = date.getLastDayOfMonth();
        Date lastDateOfMonth = new Date(date.getYear(), date.getMonth(), daysInMonth);
        int monthFirstDayOfWeek = firstDateOfMonth.getDayOfWeek();
        int monthLastDayOfWeek = lastDateOfMonth.getDayOfWeek();
        if (monthFirstDayOfWeek > 1) {
            daysInMonth -= (7 - monthFirstDayOfWeek + 1);
            ++weeksCount;
        }
        if (monthLastDayOfWeek < 7) {
            daysInMonth -= (monthLastDayOfWeek);
            ++weeksCount;
        }
        weeksCount += daysInMonth / 7;
        return weeksCount;
    }

    /**
     * Inclusive range test in which a null bound is open; date itself must not be null.
     */
    public static boolean isBetween(Date date, Date startDate, Date endDate) {
        return (startDate == null || date.after(startDate) || date.equals(startDate))
                && (endDate == null || date.before(endDate) || date.equals(endDate));
    }

    /**
     * True when date falls on today in the default time zone. The copy is truncated to midnight
     * and compared with getCurrentDate.
     */
    public static boolean isCurrentDate(Date date) {
        boolean result = false;
        Date newDate = new Date(date);
        newDate.setMillisecondsOfSecond(0);
        newDate.setSeconds(0);
        newDate.setMinutes(0);
        newDate.setHours(0);
        if (newDate.getMillis() == getCurrentDate().getTime()) {
            result = true;
        }
        return result;
    }

    /**
     * Compares the year, month and day fields, so time of day is ignored; any null argument gives
     * false.
     */
    public static boolean isTheSameDay(Date date, Date secondDate) {
        boolean result = false;
        if (date != null && secondDate != null) {
            int year = date.getYear();
            int month = date.getMonth();
            int dayOfMonth = date.getDate();
            int year2 = secondDate.getYear();
            int month2 = secondDate.getMonth();
            int dayOfMonth2 = secondDate.getDate();
            if (year == year2 && month == month2 && dayOfMonth == dayOfMonth2) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static boolean isTheSameMonth(Date date, Date secondDate) {
        boolean result = false;
        if (date != null && secondDate != null) {
            int year = date.getYear();
            int month = date.getMonth();
            int year2 = secondDate.getYear();
            int month2 = secondDate.getMonth();
            if (year == year2 && month == month2) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Calendar.YEAR compares years; any other field, CalendarMonthId included, compares year and
     * month.
     */
    public static boolean isTheSamePeriod(int field, Date date, Date secondDate) {
        boolean result = false;

        switch (field) {
            case CalendarYearId:
                result = isTheSameYear(date, secondDate);
                break;
            default:
                result = isTheSameMonth(date, secondDate);
        }

        return result;
    }

    public static boolean isTheSameYear(Date date, Date secondDate) {
        boolean result = false;
        if (date != null && secondDate != null) {
            int year = date.getYear();
            int year2 = secondDate.getYear();
            if (year == year2) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Shows whole days only, truncated, so 1.5 days shows 1. Anything below one day, negatives
     * included, shows 0. The unit word follows after a single space.
     */
    public static String milisecondsToDisplayDays(long miliseconds) {
        StringBuilder builder = new StringBuilder();
        if (miliseconds < Day) {
            builder.append(0);
        } else {
            long days = miliseconds / Day;
            builder.append(days);
        }
        builder.append(' ').append(getDaysText());
        return builder.toString();
    }

    /**
     * Breaks the duration greedily into days, hours, minutes and, when withSeconds is set,
     * seconds; otherwise leftover seconds are dropped. 90,061,000 ms gives 1 day, 1 hour, 1 minute
     * and 1 second, with double spaces between parts, and the final trim removes only leading and
     * trailing spaces. Zero shows 0 with the seconds or minutes word. Negative values, and values
     * under a minute without seconds, give an empty string.
     */
    public static String milisecondsToDisplayHour(long miliseconds, boolean withSeconds) {
        long time = miliseconds;
        StringBuilder builder = new StringBuilder();
        if (time == 0) {
            builder.append(time).append(' ');
            if (withSeconds) {
                builder.append(getSecondsText());
            } else {
                builder.append(getMinutesText());
            }
        }
        while (time > 0) {
            if (time >= Day) {
                long days = time / Day;
                builder.append(' ').append(days).append(' ').append(getDaysText()).append(' ');
                time -= (days * Day);
            } else if (time >= Hour) {
                long hours = (int) (time / Hour);
                builder.append(' ').append(hours).append(' ').append(getHoursText()).append(' ');
                time -= (hours * Hour);
            } else if (time >= Minute) {
                long minutes = (int) (time / Minute);
                builder.append(' ').append(minutes).append(' ').append(getMinutesText()).append(' ');
                time -= (minutes * Minute);
            } else if (withSeconds) {
                long seconds = (int) (time / Second);
                builder.append(seconds).append(' ').append(getSecondsText());
                time = 0;
            } else {
                break;
            }
        }
        //Przycinamy tekst
        String result = builder.toString().trim();
        return result;
    }

    /**
     * Shifts a copy of date by the signed whole-day gap from sourceDateFrom to targetDate, keeping
     * its time: moving Jan 5 with a source of Jan 1 and a target of Jan 3 gives Jan 7.
     */
    public static Date moveDate(Date sourceDateFrom, Date date, Date targetDate) {
        Date newDate = new Date(date);
        int diff;
        if (targetDate.after(sourceDateFrom)) {
            diff = getDiffBetweenDays(sourceDateFrom, targetDate);
        } else {
            diff = getDiffBetweenDays(targetDate, sourceDateFrom);
            diff = -diff;
        }
        newDate.addDays(diff);
        return newDate;
    }

    /**
     * Example with equal offsets: a source of 10:00 and a target of 10:30 give 31 inclusive
     * minutes, so date moves forward 30 minutes.
     */
    public static Date moveDateTime(Date sourceDateFrom, Date date, Date targetDate) {
        Date newDate = new Date(date);
        int diff;
        // The shift is the inclusive minute count from getDiffBetweenDates less 1, negated when the
        // target is not after the source.
        if (targetDate.after(sourceDateFrom)) {
            diff = getDiffBetweenDates(sourceDateFrom, targetDate, DiffType.Minutes) - 1;
        } else {
            diff = getDiffBetweenDates(targetDate, sourceDateFrom, DiffType.Minutes) - 1;
            diff = -diff;
        }
        newDate.addMinutes(diff);
        return newDate;
    }

    /**
     * Places a copy of movedPlannedStart as many whole minutes later as dateEnd is from dateStart,
     * so 09:00 to 11:15 adds 135 minutes. The gap is absolute, so an end before the start still
     * moves forward.
     */
    public static Date moveWithoutEndDate(Date dateStart, Date dateEnd, Date movedPlannedStart) {
        int diff = getDiffBetweenDates(dateStart, dateEnd, DiffType.Minutes) - 1;
        Date newDate = new Date(movedPlannedStart);
        newDate.addMinutes(diff);
        return newDate;
    }

    /**
     * True only when all three are non-null and date lies strictly outside the range. A date equal
     * to either bound counts as inside, and any null gives false.
     */
    public static boolean notBetween(Date date, Date startDate, Date endDate) {
        boolean result = false;
        if (date != null && startDate != null && endDate != null) {
            if (date.before(startDate) || date.after(endDate)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
