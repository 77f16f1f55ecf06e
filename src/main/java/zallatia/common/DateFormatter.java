/*
 * Formats and parses dates for the app through one shared instance built by getInstance.
 * initialize must run first: it creates the calendar, the format objects and the string builders
 * that the format and parse methods use, and these stay null until then. Formatting works on
 * clones of the supplied date and time formats and takes its time zone from each date passed in.
 * Parsing uses the original formats, whose zone setTimeZone changes. Each format method returns an
 * empty string for a null date, and each parse method wraps a ParseException in a
 * LibraryException.
 */
package zallatia.common;

import android.annotation.SuppressLint;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateFormatter
{
	private static final String CommaText = ", ";
	private static final char SpaceText = ' ';	

	/**
	 * Volatile so that the double-checked lock in getInstance does not hand out a reference before
	 * the constructor's writes are visible.
	 */
	private static volatile DateFormatter _instance;

	/**
	 * Creates the instance lazily; the second null check inside the lock stops two threads that
	 * both passed the first check from each building one.
	 */
	public static DateFormatter getInstance()
	{
		if (_instance == null)
		{
			synchronized (DateFormatter.class)
			{
				if (_instance == null)
				{
					_instance = new DateFormatter();
				}
			}
		}

		return _instance;
	}

	private GregorianCalendar _calendar;
	private DateFormat _dateFormat;
	private DateFormat _timeFormat;
	private DateFormat _dateTimeFormat;
	/**
	 * Clones made in initialize, so formatting can reset their zone for each date without changing
	 * the zone of the parse formats.
	 */
	private DateFormat _dateFormatToString;
	private DateFormat _timeFormatToString;
	private DateFormat _dateDayMonthFormatToString;
	private StringBuilder _dateTimeStringBuilder;
	private StringBuilder _capitalizeStringBuilder;

	/**
	 * Only stored by initialize and read back through is24Hour; no formatting in this class
	 * depends on it.
	 */
	private boolean _is24Hour = true;

	/**
	 * Translated once when the class loads and reused by each date or time parse error.
	 */
	private static final String DateParseErrorMessage = Dictionary.getInstance().translate(
			"8fa54683-f97f-4c77-ad5e-350ad2acab3e",
			"Błąd przy parsowaniu daty.", ContextType.Error);
	private static final String TimeParseErrorMessage = Dictionary.getInstance().translate(
			"36256946-4d70-4939-8637-744e5b5654bd",
			"Błąd przy parsowaniu czasu.", ContextType.Error);

	private DateFormatter()
	{

	}

	public String formatDate(Date date)
	{
		String result;

		if (date != null)
		{
			// The zone comes from the date, so the text shows its wall-clock time in that zone
			// rather than in the formatter's own zone.
			_dateFormatToString.setTimeZone(date.getTimeZone());
			result = _dateFormatToString.format(date);
		}
		else
		{
			result = "";
		}

		return result;
	}

	public String formatDateTime(Date date)
	{
		String result;

		if (date != null)
		{
			TimeZone timeZone = date.getTimeZone();
			_dateFormatToString.setTimeZone(timeZone);
			_timeFormatToString.setTimeZone(timeZone);

			// The builder is shared across calls, so it is emptied before each use, and toString
			// copies the result out.
			_dateTimeStringBuilder.setLength(0);
			_dateTimeStringBuilder.append(_dateFormatToString.format(date));
			_dateTimeStringBuilder.append(SpaceText);
			_dateTimeStringBuilder.append(_timeFormatToString.format(date));

			result = _dateTimeStringBuilder.toString();
		}
		else
		{
			result = "";
		}

		return result;
	}

	public String formatDayMonthDate(Date date)
	{
		String result;
		if (date != null)
		{			
			_dateDayMonthFormatToString.setTimeZone(date.getTimeZone());
			_dateTimeStringBuilder.setLength(0);
			_dateTimeStringBuilder.append(_dateDayMonthFormatToString
					.format(date));
			result = _dateTimeStringBuilder.toString();
		}
		else
		{
			result = "";
		}
		return result;
	}

	public String formatDayShortDate(Date date)
	{
		String result;

		if (date != null)
		{
			TimeZone timeZone = date.getTimeZone();
			_dateFormatToString.setTimeZone(timeZone);
			// The calendar gets the date's zone before setTime so that DAY_OF_WEEK names the day
			// in that zone; near midnight, two zones can give different days.
			_calendar.setTimeZone(timeZone);
			_calendar.setTime(date);

			String dayName = android.text.format.DateUtils.getDayOfWeekString(
					_calendar.get(Calendar.DAY_OF_WEEK),
					android.text.format.DateUtils.LENGTH_LONG);
			// For example, a lower-case day name such as "monday" becomes "Monday", giving
			// "Monday, " followed by the formatted date.
			dayName = capitalizeFirstCharacter(dayName);

			_dateTimeStringBuilder.setLength(0);
			_dateTimeStringBuilder.append(dayName);
			_dateTimeStringBuilder.append(CommaText);
			_dateTimeStringBuilder.append(_dateFormatToString.format(date));

			result = _dateTimeStringBuilder.toString();
		}
		else
		{
			result = "";
		}

		return result;
	}

	public String formatTime(Date date)
	{
		String result;

		if (date != null)
		{
			_timeFormatToString.setTimeZone(date.getTimeZone());
			result = _timeFormatToString.format(date);
		}
		else
		{
			result = "";
		}

		return result;
	}

	public Date getShortDate(Date date) throws LibraryException
	{
		try
		{
			_dateFormatToString.setTimeZone(date.getTimeZone());
			// Formatting and then parsing with the same date format drops whatever the pattern
			// leaves out; with a date-only pattern, a time of 14:30 comes back as midnight of that
			// day in the date's zone.
			Date result = new Date(_dateFormatToString.parse(_dateFormatToString.format(date)));
			return result;
		}
		catch (ParseException ex)
		{
			throw new LibraryException(DateParseErrorMessage, "Formatowanie nie powiodło się", ex);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void initialize(DateFormat dateFormat, DateFormat timeFormat, boolean is24Hour)
	{
		_calendar = new GregorianCalendar();
		_dateFormat = dateFormat;
		_dateFormat.setTimeZone(_calendar.getTimeZone());
		_timeFormat = timeFormat;
		_timeFormat.setTimeZone(_calendar.getTimeZone());
		// Fixed pattern independent of the supplied formats, so parseDateTime accepts only
		// year-month-day text with a 24-hour time and seconds.
		_dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		_dateTimeFormat.setTimeZone(_calendar.getTimeZone());
		// Fixed day.month pattern: the fifth of March prints as 5.03, with the day unpadded and
		// the month in two digits.
		_dateDayMonthFormatToString = new SimpleDateFormat("d.MM");
		_dateDayMonthFormatToString.setTimeZone(_calendar.getTimeZone());

		// Cloned after the zone was set, so the copies also start in the calendar's default zone.
		_dateFormatToString = (DateFormat) _dateFormat.clone();
		_timeFormatToString = (DateFormat) _timeFormat.clone();
		_is24Hour = is24Hour;

		_dateTimeStringBuilder = new StringBuilder(50);
		_capitalizeStringBuilder = new StringBuilder(30);
	}

	public boolean is24Hour()
	{
		return _is24Hour;
	}

	public Date parseDate(String date) throws LibraryException
	{
		try
		{
			Date result = new Date(_dateFormat.parse(date));
			return result;
		}
		catch (ParseException ex)
		{
			throw new LibraryException(DateParseErrorMessage, "Data ma nieprawidłowy format: " + date, ex);
		}
	}

	public Date parseDateTime(String dateTime) throws LibraryException
	{
		try
		{
			Date result = new Date(_dateTimeFormat.parse(dateTime));
			return result;
		}
		catch (ParseException ex)
		{
			throw new LibraryException(DateParseErrorMessage, "Data i czas mają nieprawidłowy format: " + dateTime, ex);
		}
	}

	public Date parseTime(String time) throws LibraryException
	{
		try
		{
			Date result = new Date(_timeFormat.parse(time));
			return result;
		}
		catch (ParseException ex)
		{
			throw new LibraryException(TimeParseErrorMessage, "Czas ma nieprawidłowy format: " + time, ex);
		}
	}	

	/**
	 * Replaces only the parse format; formatting keeps the clone taken in initialize, and the new
	 * format keeps whatever zone it already had.
	 */
	public void setDateFormat(DateFormat dateFormat)
	{
		_dateFormat = dateFormat;
	}

	/**
	 * Ignored until initialize has created the calendar. The ToString clones are left alone
	 * because each format method sets their zone from the date it formats.
	 */
	public void setTimeZone(TimeZone timeZone)
	{
		if (_calendar != null)
		{
			_calendar.setTimeZone(timeZone);
			_dateFormat.setTimeZone(timeZone);
			_timeFormat.setTimeZone(timeZone);
			_dateTimeFormat.setTimeZone(timeZone);
			_dateDayMonthFormatToString.setTimeZone(timeZone);
		}
	}

	/**
	 * Expects non-empty text, since charAt(0) throws on an empty string; a single character is
	 * upper-cased as a whole string, otherwise only the first character is upper-cased.
	 */
	private String capitalizeFirstCharacter(String text)
	{
		String result;

		if (text.length() == 1)
		{
			result = text.toUpperCase();
		}
		else
		{
			char firstCharacter = text.charAt(0);
			_capitalizeStringBuilder.setLength(0);

			_capitalizeStringBuilder.append(Character.toUpperCase(firstCharacter));
			_capitalizeStringBuilder.append(text.substring(1));

			result = _capitalizeStringBuilder.toString();
		}

		return result;
	}
}
