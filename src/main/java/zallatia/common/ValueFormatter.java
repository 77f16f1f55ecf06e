/*
 * Turns values of several runtime types into display strings and parses display strings back into
 * numbers. Behaviour is chosen either by a short format code or by a DecimalFormat-style pattern
 * that contains '0' or '#'. getStringValue dispatches on type to the format methods, which resolve
 * a formatter through getFormatter and getNumberFormat; patterns go through customFormat, which
 * temporarily reshapes a shared formatter. Each formatter is created on first request and cached
 * in a static field or map, so all callers share its instance and settings. Date formatters built
 * by the platform need setApplication to have run first, and setTimeZone reaches only formatters
 * that already exist.
 */
package zallatia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.towordsformatters.ToWordsDictionary;
import zallatia.common.towordsformatters.ToWordsFormatter;
import zallatia.common.towordsformatters.ToWordsRoFormatter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * All members are static, so the cached formatters and the context below are shared by every
 * caller of the class.
 */
public class ValueFormatter
{
	/**
	 * Captures the default locale's symbols when the class loads. It is declared before the
	 * separator arrays because static initializers run in textual order and those arrays call
	 * getGroupingSeparator and getDecimalSeparator.
	 */
	private static final DecimalFormatSymbols DecimalSymbols = new DecimalFormatSymbols();

	/**
	 * Most lookups match format codes with equalsIgnoreCase, but isPercentFormat and the NF check
	 * in parseToNumberValue compare them exactly.
	 */
	@Deprecated private static final String DateFormatMedium = "DM";
	public static final String DateFormatShort = "DS";
	public static final String DateFormatLong = "DL";

	public static final String TimeFormatShort = "TS";
	/**
	 * DI picks the short date for any day other than the current one and the short time for the
	 * current one, as decided by DateCalculator.isCurrentDate.
	 */
	public static final String DateOrTimeFormatShort = "DI";
	
	public static final String DateTimeFormat = "DT";
	public static final String DayShortDateFormat = "DSD";
	public static final String DayMonthDateFormat = "DDM";

	public static final String CurrencyFormat = "C";
	public static final String IntegerFormat	= "I";
	public static final String Value2Format = "VF2";
	public static final String UnitAmountFormat = "UA";
	public static final String UnitAmountFormat4Digits = "UA4";
	public static final String PercentFormat = "P";
	public static final String OverallPercentFormat = "OP";
	public static final String SignedOverallPercentFormat = "SOP";
	/**
	 * P100 contains '0', so each routing check tests it by name before the '0'/'#' pattern test;
	 * otherwise it would be treated as a custom pattern.
	 */
	public static final String PercentDecimalFormat = "P100";
	/**
	 * Matched by prefix, so a code such as "TW#RO" also selects the words formatter; the suffix
	 * after '#' is read only when that formatter is first created.
	 */
	public static final String ToWords = "TW";
	public static final String SignedIntegerFormat = "SI";
	public static final String SignedDecimalFormat = "SN";
	public static final String GeoDistance = "GD";
	public static final String DistanceFormat = "NDS";
	/**
	 * CDI applies only to strings, whose integer parts are separated by '/'.
	 */
	public static final String CompundDivIntegerFormat = "CDI";
	public static final String NumericFormat = "NF";
	public static final String GeoCoordinates = "GC";

	/**
	 * The signs carry a trailing space, so signed output reads like "- 4" or "+ 4".
	 */
	private static final String MinusSign = "- ";
	private static final String PlusSign = "+ ";

	/**
	 * Source and destination arrays for TextUtils.replace; each source is matched with the
	 * destination at the same index. The grouping and decimal sources keep the separators the
	 * locale had when the class loaded.
	 */
	private static final String[] SOURCE_GROUPING_SEPARATOR = { String.valueOf(ValueFormatter.getGroupingSeparator()) };
	private static final String[] DEST_GROUPING_SEPARATOR = { "" };
	private static final String[] SOURCE_DECIMAL_SEPARATOR = { String.valueOf(ValueFormatter.getDecimalSeparator()) };
	private static final String[] DEST_DECIMAL_SEPARATOR = { "." };
	private static final String[] SOURCE_PERCENT_SEPARATOR = { "%" };
	private static final String[] DEST_PERCENT_SEPARATOR = { "" };
	private static final String[] SOURCE_SPACE_SEPARATOR = { " " };
	private static final String[] DEST_SPACE_SEPARATOR = { "" };
	
	/**
	 * Context passed to the android.text.format.DateFormat factories. Each date or time formatter
	 * is cached with whatever context was set when it was first requested.
	 */
	private static Context _application;

	/**
	 * Each getter configures its formatter once. customFormat and the float and double paths
	 * change digit limits only for the length of one call and then put them back.
	 */
	private static NumberFormat _geoCoordinatesFormatter;
	private static GeoDistanceFormatter _geoDistanceFormatter;
	private static NumberFormat _unitAmount4DigitsFormatter;
	private static NumberFormat _unitAmountFormatter;
	private static NumberFormat _value2Formatter;
	private static NumberFormat _distanceFormatter;
	private static NumberFormat _integerFormatter;
	private static NumberFormat _numberFormatter;
	private static NumberFormat _overallPercentFormatter;
	private static NumberFormat _signedOverallPercentFormatter;
	private static NumberFormat _percentDecimalFormatter;
	private static NumberFormat _currencyFormatter;
	private static NumberFormat _percentFormatter;
	private static NumberFormat _toWordsFormatter;
	private static NumberFormat _signedDecimalFormatter;
	private static NumberFormat _signedIntegerFormatter;
	private static DateFormat _dateMediumFormatter;
	private static DateFormat _dateShortFormatter;
	private static DateFormat _dateLongFormatter;
	private static DateFormat _timeShortFormatter;

	/**
	 * Holds one SimpleDateFormat per pattern string, created on first use and kept for the life of
	 * the class; setTimeZone updates all of them.
	 */
	private static Map<String, DateFormat> _defaultDateFormatterMap = new HashMap<String, DateFormat>();
	
	/**
	 * Derives digit limits from the pattern, applies them to the shared formatter, formats, then
	 * restores the four previous limits. Example "0.00": the integer part "0" gives min=max=1
	 * integer digits and the fraction part "00" gives min=max=2 fraction digits. For 1234.5 the
	 * text "1234.5" has 4 characters before its point, so the integer maximum rises to 4 and the
	 * result is "1,234.50" with English grouping.
	 */
	private static String customFormat(@NonNull NumberFormat formatter, @NonNull Number value, @NonNull String customFormat)
	{
		int oldMinIntegerDigits = formatter.getMinimumIntegerDigits();
		int oldMaxIntegerDigits = formatter.getMaximumIntegerDigits();
		int oldMinFractionDigits = formatter.getMinimumFractionDigits();
		int oldMaxFractionDigits = formatter.getMaximumFractionDigits();

		int minFractionDigits = 0;
		int maxFractionDigits = 0;
		int minIntegerDigits = 0;
		int maxIntegerDigits = 0;

		int position;
		String tmp;
		String fractionFormat = null;
		String integerFormat = null;

		// Without a '.' both parts stay null and every limit stays 0, so a pattern like "000" adds
		// no padding and no fraction digits and prints only the rounded integer part.
		if (customFormat.contains(".")) {
			position = customFormat.indexOf(".");
			fractionFormat = customFormat.substring(position + 1, customFormat.length());
			integerFormat = customFormat.substring(0, position);
		}

		if (integerFormat != null) {
			position = integerFormat.length();
			// Only '0' forces digits: the minimum counts from the first zero to the end of the
			// integer part. A part made only of '#' leaves min and max at 0, and the maximum is
			// then raised to fit the value.
			if (integerFormat.contains("0")) {
				int firstZero = integerFormat.indexOf("0");
				minIntegerDigits = position - firstZero;
				maxIntegerDigits = position;
			}
		}

		if (fractionFormat != null) {
			position = fractionFormat.length();

			// The minimum runs up to the last zero and the maximum is the length. So "0#" gives
			// min 1 and max 2, and "##" gives lastIndexOf -1, hence min 0 and max 2.
			int lastZero = fractionFormat.lastIndexOf("0");
			minFractionDigits = lastZero + 1;
			maxFractionDigits = position;
		}

		formatter.setMinimumFractionDigits(minFractionDigits);
		formatter.setMaximumFractionDigits(maxFractionDigits);
		formatter.setMinimumIntegerDigits(minIntegerDigits);
		formatter.setMaximumIntegerDigits(maxIntegerDigits);

		// Raising the integer maximum to the number of characters before the value's point keeps
		// leading digits from being cut when the pattern's integer part is shorter than the value.
		tmp = value.toString();
		if (tmp.contains(".")) {
			position = tmp.indexOf(".");
		}
		else {
			position = tmp.length();
		}

		if (formatter.getMaximumIntegerDigits() < position) {
			formatter.setMaximumIntegerDigits(position);
		}

		String result = formatter.format(value);

		// The formatter is a shared cached instance; without this restore, later named-format
		// calls would inherit the pattern's digit limits.
		formatter.setMinimumIntegerDigits(oldMinIntegerDigits);
		formatter.setMaximumIntegerDigits(oldMaxIntegerDigits);
		formatter.setMinimumFractionDigits(oldMinFractionDigits);
		formatter.setMaximumFractionDigits(oldMaxFractionDigits);

		return result;
	}

	/**
	 * A null format, P100, and codes without '0' or '#' format through the resolved formatter as
	 * configured. Any other text is treated as a pattern and goes through customFormat, using the
	 * default number formatter that getNumberFormat returns for patterns.
	 */
	public static String formatBigDecimalValue(BigDecimal value, String format)
	{
		NumberFormat formatter = getFormatter(format);
		if (format == null || format.equals(PercentDecimalFormat) || !(format.contains("0") || format.contains("#"))) {
			return formatter.format(value);
		}
		else {
			return customFormat(formatter, value, format);
		}
	}

	/**
	 * BigInteger values never take the pattern path; a pattern string gets the default number
	 * formatter with its settings unchanged.
	 */
	public static String formatBigIntegerValue(BigInteger value, String format)
	{
		NumberFormat formatter = getFormatter(format);
		return formatter.format(value);
	}

	/**
	 * Splits on '/', trims each part, formats it as a grouped integer and rejoins the parts with "
	 * / ". Example "12/3400" gives "12 / 3,400" with English grouping. An empty part still gets
	 * its separator, so "5//6" gives "5 /  / 6", and a part that is not an integer makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private static String formatCompoundStringIntegerValue(String value)
	{
		NumberFormat formatter = getIntegerFormatter();

		String[] values = value.split("/");
		StringBuilder newVal = null;
		for (String val : values) {
			if (newVal == null)
				newVal = new StringBuilder();
			else
				newVal.append(" / ");

			val = val.trim();
			if (!val.isEmpty())
				newVal.append(formatter.format(Integer.valueOf(val)));
		}

		// newVal stays null only when split returns no elements, as for "/" alone, which yields
		// "".
		return newVal != null ? newVal.toString() : "";
	}

	/**
	 * Returns "" for a null value and the date's toLocaleString for a null format. Each branch
	 * that uses a cached DateFormat first sets that formatter's zone from the value, so the output
	 * follows the value's zone rather than the zone the shared formatter last had.
	 */
	public static String formatDateValue(Date value, String format)
	{
		String result = "";
		if (value != null)
		{
			DateFormat formatter;
			if (format != null)
			{
				if ( format.equalsIgnoreCase(DateFormatShort)
						|| ( format.equalsIgnoreCase(DateOrTimeFormatShort)
						&& !DateCalculator.isCurrentDate(value) ) )
				{
					formatter = getDateShortFormatter();
					formatter.setTimeZone(value.getTimeZone());
					result = formatter.format(value);
				}
				else if ( format.equalsIgnoreCase(TimeFormatShort)
						|| ( format.equalsIgnoreCase(DateOrTimeFormatShort)
						&& DateCalculator.isCurrentDate(value) ) )
				{
					formatter = getTimeShortFormatter();
					formatter.setTimeZone(value.getTimeZone());
					result = formatter.format(value);
				}
				else if (format.equalsIgnoreCase(DateFormatMedium))
				{
					formatter = getDateMediumFormatter();
					formatter.setTimeZone(value.getTimeZone());
					result = formatter.format(value);
				}
				else if (format.equalsIgnoreCase(DateFormatLong))
				{
					formatter = getDateLongFormatter();
					formatter.setTimeZone(value.getTimeZone());
					result = formatter.format(value);
				}
				else if (format.equalsIgnoreCase(DateTimeFormat))
				{
					result = DateFormatter.getInstance().formatDateTime(value);
				}
				else if (format.equalsIgnoreCase(DayShortDateFormat))
				{
					result = DateFormatter.getInstance().formatDayShortDate(value);
				}
                else if (format.equalsIgnoreCase(DayMonthDateFormat))
                {
                    result = DateFormatter.getInstance().formatDayMonthDate(value);
                }
				else
				{
					// Any unmatched code, for example "yyyy-MM-dd", becomes a cached
					// SimpleDateFormat with that pattern. Text that is not a valid pattern makes
					// the SimpleDateFormat constructor throw IllegalArgumentException.
					formatter = getDefaultDateFormatter(format);
					formatter.setTimeZone(value.getTimeZone());
					result = formatter.format(value);
				}
			}
			else
				result = value.toLocaleString();
		}
		return result;
	}

	public static String formatFloatValue(Float value, String format)
	{
		return formatFloatValue(value,format,null);
	}
	/**
	 * When digitPrecision is given it overrides the maximum fraction digits for this call only,
	 * and both branches restore the old value. On the pattern path customFormat sets its own
	 * fraction limits, so digitPrecision does not change that output.
	 */
	public static String formatFloatValue(Float value, String format, Integer digitPrecision)
	{
		NumberFormat formatter = getFormatter(format);
		int oldPrecision = formatter.getMaximumFractionDigits();
		if(digitPrecision!=null){
			formatter.setMaximumFractionDigits(digitPrecision);
		}
		String result;
		if (format == null || format.equals(PercentDecimalFormat) || !(format.contains("0") || format.contains("#"))) {
			result = formatter.format(value);
			formatter.setMaximumFractionDigits(oldPrecision);
		}
		else {
			result = customFormat(formatter, BigDecimal.valueOf(value), format);
			formatter.setMaximumFractionDigits(oldPrecision);
		}

		return result;
	}

	/**
	 * Same routing as formatFloatValue, with a single restore after either branch.
	 */
	private static String formatDoubleValue(Double value, String format, Integer digitPrecision)
	{
		NumberFormat formatter = getFormatter(format);
		int oldPrecision = formatter.getMaximumFractionDigits();
		if(digitPrecision!=null){
			formatter.setMaximumFractionDigits(digitPrecision);
		}
		String result;
		if (format == null || format.equals(PercentDecimalFormat) || !(format.contains("0") || format.contains("#"))) {
			result = formatter.format(value);
		}
		else {
			result = customFormat(formatter, BigDecimal.valueOf(value), format);
		}
		formatter.setMaximumFractionDigits(oldPrecision);

		return result;
	}

	/**
	 * With a null format the value is printed by toString, without grouping. An unknown non-null
	 * code falls back to the default number formatter.
	 */
	private static String formatIntegerValue(Integer value, String format)
	{
		String result;
		if(format != null){
			NumberFormat formatter = getFormatter(format);
			result = formatter.format(value);
		}else{
			result = value.toString();
		}
		return result;
	}

	/**
	 * A null or empty format goes straight to the default number formatter. Codes starting with
	 * "TW" are kept off the pattern path even when they contain '#', so "TW#RO" is formatted by
	 * the words formatter.
	 */
	public static String formatNumberValue(@NonNull Number value, @Nullable String format)
	{
		NumberFormat formatter = null;
		if(format != null && !format.isEmpty())
		{
			formatter = getNumberFormat(format);
		}
		
		if(formatter == null)
		{
			formatter = getNumberFormatter();
		}
		
		String result = null;
		if (format == null || format.equals(PercentDecimalFormat) || format.startsWith(ToWords) || !(format.contains("0") || format.contains("#"))) 
		{
			result = formatter.format(value);
		}
		else 
		{
			result = customFormat(formatter, value, format);
		}

		return result;
	}
	
	/**
	 * CDI goes to the compound integer formatter, numeric codes to a BigDecimal built from the
	 * string, and any other code to a date parsed by SqlDateFormatter. A failure whose cause is a
	 * ParseException is logged and the raw string is returned. Other exceptions propagate; for
	 * example "abc" with code "C" makes BigDecimal throw NumberFormatException, which has no such
	 * cause.
	 */
	public static String formatStringValue(String value, String format) throws Exception {

		String result = "";

		if (format != null) {
			if (format.equalsIgnoreCase(CompundDivIntegerFormat))
				result = formatCompoundStringIntegerValue(value);
			else {
				try {
					// Passing false disables the default fallback, so a null here means the code
					// is not numeric and the string is read as a date.
					NumberFormat numberFormatter = getFormatter(format, false);
					if (numberFormatter != null) {
						result = numberFormatter.format(new BigDecimal(value));
					} else {
						result = formatDateValue(SqlDateFormatter.parse(value), format);
					}
				} catch (Exception ex) {
					if (ex.getCause() instanceof ParseException) {
						ExceptionHandler.logExceptionInFileOnly(ex);
					} else {
						throw ex;
					}
				} finally {
					// Whenever formatting produced "", the input text itself is returned, so a
					// logged parse failure still shows the original value.
					if (value != null && !value.isEmpty() && result.isEmpty()) {
						result = value;
					}
				}
			}
		} else {
			result = value;
		}

		return result;
	}

	/**
	 * Converts without going through double: Integer, Long and BigInteger become exact values, and
	 * other Numbers are converted via toString, so a Double 0.1 becomes exactly 0.1. A String must
	 * use BigDecimal syntax or NumberFormatException is thrown. Any other type raises
	 * ClassCastException, null returns null, and a BigDecimal is returned as the same instance.
	 */
	public static BigDecimal getBigDecimal(Object value)
	{
		BigDecimal ret = null;
		if (value != null)
		{
			if (value instanceof BigDecimal)
			{
				ret = (BigDecimal) value;
			}
			else if (value instanceof String)
			{
				ret = new BigDecimal((String)value);
			}
			else if (value instanceof Integer)
			{
				ret = new BigDecimal((Integer)value);
			}
			else if (value instanceof Long)
			{
				ret = new BigDecimal((Long)value);
			}
			else if (value instanceof BigInteger)
			{
				ret = new BigDecimal((BigInteger)value);
			}
			else if (value instanceof Number)
			{
				ret = new BigDecimal(value.toString());
			}
			else
			{
				throw new ClassCastException(SpannableTextUtils.joinAsText("Not possible to coerce [", value, "] from class ", value.getClass(), " into a BigDecimal."));
			}
		}
		return ret;
	}
	
	/**
	 * Always two fraction digits with HALF_UP, so 2.125 gives "2.13" where the half-even default
	 * would give "2.12".
	 */
	private static NumberFormat getCurrencyFormatter()
	{
		if (null == _currencyFormatter)
		{
			_currencyFormatter = NumberFormat.getNumberInstance();
			_currencyFormatter.setRoundingMode(RoundingMode.HALF_UP);
			_currencyFormatter.setMaximumFractionDigits(2);
			_currencyFormatter.setMinimumFractionDigits(2);
		}
		return _currencyFormatter;
	}

	/**
	 * Counts every character after the first '.', '#' included, so "#,##0.0#" gives 2. No '.' or a
	 * trailing '.' gives 0.
	 */
	private static int getCustomFormatFractionDigits(@NonNull String format)
	{
		int precision = 0;
		String fractionFormat;
		int position;
		if (0 < (position = format.indexOf(".") + 1) && position < format.length()) {
			fractionFormat = format.substring(position, format.length());
			precision = fractionFormat.length();
		}

		return precision;
	}
    
	/**
	 * Counts every character before the first '.', grouping commas included, so "#,##0.00" gives
	 * 5. A pattern without '.' gives 0.
	 */
	private static int getCustomFormatIntegerDigits(@NonNull String format)
	{
		int precision = 0;
		String integerFormat;
		int position;
		if (-1 < (position = format.indexOf(".")) && format.length() > 1) {
			integerFormat = format.substring(0, position);
			precision = integerFormat.length();
		}

		return precision;
	}

	/**
	 * Counts the characters after the first '.', but defaults to 2 when there is no '.'; "0."
	 * yields 0.
	 */
	public static int getCustomFormatPrecision(String customFormat) 
	{
		int position;
		int precision = 2;
		String fractionFormat;
		if (customFormat.contains(".")) {
			position = customFormat.indexOf(".");
			fractionFormat = customFormat.substring(position + 1, customFormat.length());
			precision = fractionFormat.length();
		}
		
		return precision;
	}

	/**
	 * Created from _application on first call and cached, so a later change of context or locale
	 * does not reach this instance.
	 */
	private static DateFormat getDateLongFormatter() {
		if (_dateLongFormatter == null) {
			_dateLongFormatter = android.text.format.DateFormat.getLongDateFormat(_application);
		}
		return _dateLongFormatter;
	}

	@Deprecated
	private static DateFormat getDateMediumFormatter() {
		if (_dateMediumFormatter == null) {
			_dateMediumFormatter = android.text.format.DateFormat.getMediumDateFormat(_application);
		}
		return _dateMediumFormatter;
	}

	public static DateFormat getDateShortFormatter() {
		if (_dateShortFormatter == null) {
			_dateShortFormatter = android.text.format.DateFormat.getDateFormat(_application);
		}
		return _dateShortFormatter;
	}

	public static String getDecimalSeparator() {
		return String.valueOf(DecimalSymbols.getDecimalSeparator());
	}

	public static char getDecimalSeparatorChar() {
		return DecimalSymbols.getDecimalSeparator();
	}

	/**
	 * The returned instance is shared through the map, so changing its zone or settings affects
	 * every later user of the same pattern string.
	 */
	@SuppressLint("SimpleDateFormat")
	public static DateFormat getDefaultDateFormatter(String format) {
		DateFormat formatter = _defaultDateFormatterMap.get(format);
		if (formatter == null) {
			formatter = new SimpleDateFormat(format);
			_defaultDateFormatterMap.put(format, formatter);
		}
		return formatter;
	}

	private static NumberFormat getDistanceFormatter()
	{
		if (_distanceFormatter == null)
		{
			_distanceFormatter = new DistanceFormatter();
		}
		return _distanceFormatter;
	}

	/**
	 * Named codes report the resolved formatter's maximum fraction digits, for example 2 for "C"
	 * and 0 for "I". Patterns are counted from their text, so "0.###" gives 3. Null, empty and
	 * unknown codes without '0' or '#' give 0.
	 */
	public static int getFormatFractionDigits(@Nullable String format)
	{
		int digits = 0;
		
		if(format != null && !format.isEmpty())
		{
			NumberFormat numberFormat = getNumberFormat(format);
			if(numberFormat != null && (format.equals(PercentDecimalFormat) || format.startsWith(ToWords) || !(format.contains("0") || format.contains("#"))))
			{
				digits = numberFormat.getMaximumFractionDigits();
			}
			else if(!format.equals(PercentDecimalFormat) && (format.contains("0") || format.contains("#")))
			{
				digits = getCustomFormatFractionDigits(format);
			}
		}
		
		return digits;
	}
	
	/**
	 * Named codes report the formatter's maximum integer digits; patterns count every character
	 * before '.', so "#,##0.00" gives 5 and a pattern with no '.' gives 0.
	 */
	public static int getFormatIntegerDigits(@Nullable String format)
	{
		int digits = 0;
		
		if(format != null && !format.isEmpty())
		{
			NumberFormat numberFormat = getNumberFormat(format);
			if(numberFormat != null && (format.equals(PercentDecimalFormat) || format.startsWith(ToWords) || !(format.contains("0") || format.contains("#"))))
			{
				digits = numberFormat.getMaximumIntegerDigits();
			}
			else if(!format.equals(PercentDecimalFormat) && (format.contains("0") || format.contains("#")))
			{
				digits = getCustomFormatIntegerDigits(format);
			}
		}
		
		return digits;
	}

	private static NumberFormat getFormatter(String format)
	{
		return getFormatter(format, true);
	}
	
	/**
	 * Lookup order: number codes and patterns first, then GD and GC, then the default number
	 * formatter unless canReturnDefaultFormatter is false. Date codes therefore get null when it
	 * is false, and the default number formatter when it is true.
	 */
	private static NumberFormat getFormatter(String format, boolean canReturnDefaultFormatter)
	{
		NumberFormat formatter = null;
		
		if(format != null && !format.isEmpty())
		{
			formatter = getNumberFormat(format);
			
			if(formatter == null)
			{
				if(format.equalsIgnoreCase(GeoDistance))
				{
					formatter = getGeoDistanceFormatter();
				}
				else if(format.equalsIgnoreCase(GeoCoordinates))
				{
					formatter = getGeoCoordinatesFormatter();
				}
			}
		}
		
		if(formatter == null && canReturnDefaultFormatter)
		{
			formatter = getNumberFormatter();
		}
		
		return formatter;
	}

	/**
	 * Up to seven fraction digits, trailing zeros dropped, with the platform's default rounding
	 * mode, unlike the HALF_UP formatters.
	 */
	private static NumberFormat getGeoCoordinatesFormatter()
	{
		if(_geoCoordinatesFormatter == null)
		{
			_geoCoordinatesFormatter = NumberFormat.getNumberInstance();
			_geoCoordinatesFormatter.setMaximumFractionDigits(7);
		}
		return _geoCoordinatesFormatter;
	}

	private static NumberFormat getGeoDistanceFormatter()
	{
		if(_geoDistanceFormatter == null)
		{
			_geoDistanceFormatter = new GeoDistanceFormatter();
		}
		return _geoDistanceFormatter;
	}

	public static String getGroupingSeparator()
	{
		return String.valueOf(DecimalSymbols.getGroupingSeparator());
	}
	
	/**
	 * Rounds to whole numbers with HALF_UP, which rounds away from zero: 2.5 gives "3" and -2.5
	 * gives "-3". Compound strings, "I" and the signed formatters all use this instance for
	 * formatting and parsing.
	 */
	private static NumberFormat getIntegerFormatter()
	{
		if (_integerFormatter == null)
		{
			_integerFormatter = NumberFormat.getNumberInstance();
			_integerFormatter.setMaximumFractionDigits(0);
			_integerFormatter.setRoundingMode(RoundingMode.HALF_UP);
		}
		return _integerFormatter;
	}

	/**
	 * Order matters: named codes come first, then any text containing '0' or '#' is treated as a
	 * pattern, then NDS. P100 and codes starting with TW are matched before the pattern test even
	 * though they can contain '0' or '#'. Returns null for date codes, GD, GC and unknown codes.
	 */
	private static NumberFormat getNumberFormat(@NonNull String format)
	{
		NumberFormat formatter = null;
		
		if(format.equalsIgnoreCase(NumericFormat))
		{
			formatter = getNumberFormatter();
		}
		else if (format.equalsIgnoreCase(IntegerFormat))
		{
			formatter = getIntegerFormatter();
		}
		else if(format.equalsIgnoreCase(CurrencyFormat))
		{
			formatter = getCurrencyFormatter();
		}
		else if(format.equalsIgnoreCase(Value2Format))
		{
			formatter = getValue2Formatter();
		}
		else if(format.equalsIgnoreCase(UnitAmountFormat))
		{
			formatter = getUnitAmountFormatter();
		}
		else if(format.equalsIgnoreCase(UnitAmountFormat4Digits))
		{
			formatter = getUnitAmount4DigitFormatter();
		}
		else if(format.equalsIgnoreCase(PercentFormat))
		{
			formatter = getPercentFormatter();
		}
		else if(format.equalsIgnoreCase(OverallPercentFormat))
		{
			formatter = getOverallPercentFormatter();
		}
		else if(format.equalsIgnoreCase(PercentDecimalFormat))
		{
			formatter = getPercentDecimalFormatter();
		}
		else if(format.startsWith(ToWords))	// uzywane jest np. zapamietywanie jezyka po znaku '#'
		{
			formatter = getToWordsFormatter(format);
		}
		else if(format.equalsIgnoreCase(SignedIntegerFormat))
		{
			formatter = getSignedIntegerFormatter();
		}
		else if(format.equalsIgnoreCase(SignedOverallPercentFormat))
		{
			formatter = getSignedOverallPercentFormatter();
		}
		else if(format.equalsIgnoreCase(SignedDecimalFormat))
		{
			formatter = getSignedDecimalFormatter();
		}
		else if(format.contains("0") || format.contains("#"))
		{
			formatter = getNumberFormatter();
		}
		else if(format.equalsIgnoreCase(DistanceFormat))
		{
			formatter = getDistanceFormatter();
		}

		return formatter;
	}
	
	/**
	 * Locale number instance with HALF_UP. It is also returned for every custom pattern, which
	 * customFormat then reshapes for one call.
	 */
	private static NumberFormat getNumberFormatter()
	{
		if (_numberFormatter == null)
		{
			_numberFormatter = NumberFormat.getNumberInstance();
			_numberFormatter.setRoundingMode(RoundingMode.HALF_UP);
		}
		return _numberFormatter;
	}

	/**
	 * Turns locale-formatted text into plain digits with '.' as the decimal point. Grouping is
	 * stripped before the decimal separator is rewritten: with '.' grouping and ',' decimal,
	 * "1.234,5 %" becomes "1234,5 %", then "1234.5 %", then "1234.5 " and finally "1234.5". In the
	 * reverse order the new '.' would be deleted as grouping.
	 */
	public static CharSequence getNumericString(@NonNull CharSequence value)
	{
		CharSequence tmp = ValueFormatter.stripGroupingSeparator(value);
		char decimalSeparator = DecimalSymbols.getDecimalSeparator();
		// A '\0' separator, or one that is already '.', needs no rewrite.
		if (decimalSeparator != '\0')
		{
			if (decimalSeparator != '.')
			{
				tmp = TextUtils.replace(tmp, SOURCE_DECIMAL_SEPARATOR, DEST_DECIMAL_SEPARATOR);
			}
		}
		tmp = TextUtils.replace(tmp, SOURCE_PERCENT_SEPARATOR, DEST_PERCENT_SEPARATOR);
		tmp = TextUtils.replace(tmp, SOURCE_SPACE_SEPARATOR, DEST_SPACE_SEPARATOR);

		return tmp;
	}
	
	/**
	 * The percent instance scales by 100, so 0.125 gives "13%" where the locale shows no percent
	 * fraction digits. parseToNumberValue uses it for both "P" and "OP", where it divides the
	 * parsed number by 100.
	 */
	private static NumberFormat getOverallPercentFormatter()
	{
		if (_overallPercentFormatter == null)
		{
			_overallPercentFormatter = NumberFormat.getPercentInstance();
			_overallPercentFormatter.setRoundingMode(RoundingMode.HALF_UP);
		}
		return _overallPercentFormatter;
	}

	/**
	 * Exactly two fraction digits, so 0.5 gives "50.00%" in an English locale.
	 */
	private static NumberFormat getPercentDecimalFormatter()
	{
		if (_percentDecimalFormatter == null)
		{
			_percentDecimalFormatter = NumberFormat.getPercentInstance();
			_percentDecimalFormatter.setRoundingMode(RoundingMode.HALF_UP);
			_percentDecimalFormatter.setMaximumFractionDigits(2);
			_percentDecimalFormatter.setMinimumFractionDigits(2);
		}
		return _percentDecimalFormatter;
	}
	
	/**
	 * Up to two fraction digits with trailing zeros dropped: 0.5 gives "50%" and 0.125 gives
	 * "12.5%".
	 */
	private static NumberFormat getPercentFormatter()
	{
		if (_percentFormatter == null)
		{
			_percentFormatter = NumberFormat.getPercentInstance();
			_percentFormatter.setRoundingMode(RoundingMode.HALF_UP);
			_percentFormatter.setMaximumFractionDigits(2);
		}
		return _percentFormatter;
	}
	
	private static NumberFormat getSignedDecimalFormatter()
	{
		if (_signedDecimalFormatter == null)
		{
			_signedDecimalFormatter = new SignedDecimalFormatter();
		}
		
		return _signedDecimalFormatter;
	}
	
	private static NumberFormat getSignedIntegerFormatter()
	{
		if (_signedIntegerFormatter == null)
		{
			_signedIntegerFormatter = new SignedIntegerFormatter();
		}
		
		return _signedIntegerFormatter;
	}

	private static NumberFormat getSignedOverallPercentFormatter()
	{
		if (_signedOverallPercentFormatter == null)
		{
			_signedOverallPercentFormatter = new SignedOverallPercentFormatter();
		}
		return _signedOverallPercentFormatter;
	}

	/**
	 * Dispatches on runtime type. A Long is formatted directly by the resolved formatter and never
	 * as a pattern, and digitPrecision reaches only Float and Double. Null and unsupported types
	 * such as Short or Boolean give "", and Strings can throw as described at formatStringValue.
	 */
	public static String getStringValue(Object value, String format, Integer digitPrecision) throws Exception
	{
		String result = "";
		
		if (value != null)
		{
			if (value instanceof Integer)
			{
				result = formatIntegerValue ((Integer) value, format);
			}
			else if (value instanceof BigDecimal)
			{
				result = formatBigDecimalValue((BigDecimal) value, format);
			}
			else if (value instanceof Long)
			{
				result = format != null ? getFormatter(format).format(value) : value.toString();
			}
			else if (value instanceof Float)
			{
				result = formatFloatValue((Float) value, format, digitPrecision);
			}
			else if (value instanceof String)
			{
				result = formatStringValue((String) value, format);
			}
			else if (value instanceof Date)
			{
				result = formatDateValue((Date) value, format);
			}
			else if(value instanceof Double)
			{
				result = formatDoubleValue((Double) value, format, digitPrecision);
			}
			else if(value instanceof BigInteger)
			{
				result = formatBigIntegerValue((BigInteger)value, format);
			}
		}
		
		return result;
	}
	public static String getStringValue(Object value, String format) throws Exception
	{
		return getStringValue(value,format,null);
	}
	private static DateFormat getTimeShortFormatter() {
		if (_timeShortFormatter == null) {
			_timeShortFormatter = android.text.format.DateFormat.getTimeFormat(_application);
		}
		return _timeShortFormatter;
	}
	
	/**
	 * The words formatter is created once: the suffix after the first '#' chooses it only on that
	 * first call, and later calls reuse it whatever their suffix. A code without '#' gets the
	 * general ToWordsFormatter.
	 */
	private static NumberFormat getToWordsFormatter(String format)
	{
		if (_toWordsFormatter == null)
		{
			if (format.contains("#"))
			{
				int position = format.indexOf("#") + 1;
				String sufix;
				sufix = format.substring(position);

				// Only the RO dictionary type selects the dedicated formatter; every other type
				// uses the general one.
				ToWordsDictionary type = ToWordsDictionary.getType(sufix); 
				switch (type) {
				case RO: _toWordsFormatter = new ToWordsRoFormatter();
						 break;
				default: _toWordsFormatter = new ToWordsFormatter();
						 break;
				}
			}
			else
				_toWordsFormatter = new ToWordsFormatter();
		}
		
		return _toWordsFormatter;
	}
	
	/**
	 * Up to four fraction digits with HALF_UP and no minimum, so 2 prints "2" and 1.5 prints
	 * "1.5".
	 */
	private static NumberFormat getUnitAmount4DigitFormatter() 
	{
		if(_unitAmount4DigitsFormatter == null)
		{
			_unitAmount4DigitsFormatter = NumberFormat.getNumberInstance();
			_unitAmount4DigitsFormatter.setRoundingMode(RoundingMode.HALF_UP);
			_unitAmount4DigitsFormatter.setMaximumFractionDigits(4);
		}

		return _unitAmount4DigitsFormatter;
	}

	/**
	 * Same as the four-digit unit formatter, but capped at three fraction digits.
	 */
	private static NumberFormat getUnitAmountFormatter()
	{
		if(_unitAmountFormatter == null)
		{
			_unitAmountFormatter = NumberFormat.getNumberInstance();
			_unitAmountFormatter.setRoundingMode(RoundingMode.HALF_UP);
			_unitAmountFormatter.setMaximumFractionDigits(3);
		}
		
		return _unitAmountFormatter;
	}

	/**
	 * Fixed at two fraction digits with HALF_UP, the same settings as the currency formatter.
	 */
	private static NumberFormat getValue2Formatter()
	{
		if(_value2Formatter == null)
		{
			_value2Formatter = NumberFormat.getNumberInstance();
			_value2Formatter.setRoundingMode(RoundingMode.HALF_UP);
			_value2Formatter.setMinimumFractionDigits(2);
			_value2Formatter.setMaximumFractionDigits(2);
		}
		
		return _value2Formatter;
	}

	/**
	 * Compares exactly, unlike the case-insensitive lookups, so "p" is not a percent format here;
	 * a null format throws NullPointerException.
	 */
	public static boolean isPercentFormat(String format) 
	{
		return format.equals(ValueFormatter.PercentDecimalFormat) || format.equals(ValueFormatter.PercentFormat) || format.equals(ValueFormatter.OverallPercentFormat) || format.equals(ValueFormatter.SignedOverallPercentFormat);
	}

	/**
	 * Picks the currency, percent, NF, signed or default formatter. For P and OP a missing "%" is
	 * appended, so "12.5" becomes "12.5%" and parses to 0.125 in an English locale. Every '.' is
	 * then replaced by the locale's decimal separator, so callers may pass '.' decimals. Throws
	 * ParseException when no number can be read at the start.
	 */
	public static Number parseToNumberValue(String value, String format) throws ParseException
	{
		NumberFormat formatter = null;
		String sufix = "";
		Number result;

		if (format != null)
		{
			if (format.equalsIgnoreCase(CurrencyFormat))
			{
				formatter = getCurrencyFormatter();
			} 
			else if (format.equalsIgnoreCase(PercentFormat))
			{
				formatter = getOverallPercentFormatter();
				sufix = "%";
			} 
			else if (format.matches(NumericFormat))
			{
				// matches treats NF as a case-sensitive regular expression, so "nf" falls through
				// to the default formatter, which is this same instance.
				formatter = getNumberFormatter();
			} 
			else if (format.equalsIgnoreCase(OverallPercentFormat))
			{
				formatter = getOverallPercentFormatter();
				sufix = "%";
			} 
			else if(format.equalsIgnoreCase(SignedIntegerFormat))
			{
				formatter = getSignedIntegerFormatter();
			}
			else if(format.equalsIgnoreCase(SignedDecimalFormat))
			{
				formatter = getSignedDecimalFormatter();
			}
			
		}
		
		if(formatter == null)
		{
			formatter = getNumberFormatter();
		}

		// With an empty sufix contains("") is true, so nothing is appended for non-percent codes.
		value = !value.contains(sufix) ? value = new StringBuilder(value).append(sufix).toString() : value;
		value = value.replace('.', DecimalSymbols.getDecimalSeparator());

		result = formatter.parse(value);
		return result;
	}

	/**
	 * Must run before the first request for a short, medium, long or time date format, since those
	 * formatters are built from this context once and cached.
	 */
	public static void setApplication(Context application) 
	{
		ValueFormatter._application = application;
	}
	
	/**
	 * Only formatters that already exist are updated; ones created afterwards keep their own
	 * default zone. Most branches of formatDateValue set the zone from the value anyway.
	 */
	public static void setTimeZone(TimeZone timeZone) {
		if (_dateLongFormatter != null) {
			_dateLongFormatter.setTimeZone(timeZone);
		}
		if (_dateMediumFormatter != null) {
			_dateMediumFormatter.setTimeZone(timeZone);
		}
		if (_dateShortFormatter != null) {
			_dateShortFormatter.setTimeZone(timeZone);
		}
		if (_timeShortFormatter != null) {
			_timeShortFormatter.setTimeZone(timeZone);
		}
		for (DateFormat dateFormat : _defaultDateFormatterMap.values()) {
			dateFormat.setTimeZone(timeZone);
		}
	}

	public static String stripDiacritics(String text)
	{
		return stripDiacritics((Object)text);
	}
	
	/**
	 * NFD splits accented letters into a base letter plus combining marks, and the regex deletes
	 * the marks, so "é" becomes "e". The two stroke letters have no decomposition and are replaced
	 * explicitly. The cast means any non-String argument throws ClassCastException, while null
	 * returns null.
	 */
	public static String stripDiacritics(Object text)
	{
		String result = null;
		if(text != null)
		{
			String nfdNormalizedString = Normalizer.normalize((String)text, Normalizer.Form.NFD);
			Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
			result = pattern.matcher(nfdNormalizedString).replaceAll("").replace("\u0141", "L").replace("\u0142", "l");
		}
		return result;
	}

	/**
	 * Repeats the replacement until a pass removes nothing, so every separator goes: "1,234,567"
	 * becomes "1234567" with ',' grouping. Empty input and a '\0' separator return the input
	 * unchanged.
	 */
	public static CharSequence stripGroupingSeparator(@NonNull CharSequence value)
	{
		CharSequence tmp = value;
		char groupingSeparator = DecimalSymbols.getGroupingSeparator();
		if (groupingSeparator != '\0')
		{
			while (0 != tmp.length())
			{
				int previousLength = tmp.length();
				tmp = TextUtils.replace(tmp, SOURCE_GROUPING_SEPARATOR, DEST_GROUPING_SEPARATOR);
				if (previousLength == tmp.length())
					break;
			}
		}

		return tmp;
	}

	/**
	 * Prefixes "- " or "+ " to the overall-percent text of the absolute value, for example -0.125
	 * gives "- 13%" where percents show no fraction digits. A result equal to the compared text is
	 * cleared to "". insert and setLength act on the whole buffer passed in, so it must start
	 * empty, as it does through NumberFormat.format(value).
	 */
	private static class SignedOverallPercentFormatter extends NumberFormat
	{
		private static final long serialVersionUID = -9161282557987872720L;

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition field)
		{
			StringBuffer result;
			String prefix;
			if (value < 0)
				prefix = MinusSign;
			else
				prefix = PlusSign;

			result = getOverallPercentFormatter().format(Math.abs(value), buffer, field);
			if (null != result)
			{
				if (0 == result.toString().compareTo("0"))
				{
					result.setLength(0);
				}
				else
				{
					result = result.insert(0, prefix);
				}
			}

			return result;
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition field)
		{
			StringBuffer result;
			String prefix;
			if (value < 0)
				prefix = MinusSign;
			else
				prefix = PlusSign;

			result = getOverallPercentFormatter().format(Math.abs(value), buffer, field);
			if (result != null)
			{
				if (0 == result.toString().compareTo("0.00"))
				{
					result.setLength(0);
				}
				else
				{
					result = result.insert(0, prefix);
				}
			}

			return result;
		}

		@Override
		public Number parse(String string, ParsePosition position)
		{
			return getIntegerFormatter().parse(string, position);
		}
	}

	/**
	 * Rounds the absolute value to a whole number and then prefixes the sign: -3.6 gives "- 4" and
	 * 7 gives "+ 7". Anything that rounds to "0", such as 0.4 or -0.4, prints "". Parsing
	 * delegates to the integer formatter.
	 */
	private static class SignedIntegerFormatter extends NumberFormat
	{
		private static final long serialVersionUID = -6123747222557889405L;

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition field)
		{
			StringBuffer result;
			String prefix;
			if (value < 0)
				prefix = MinusSign;
			else
				prefix = PlusSign;

			result = getIntegerFormatter().format(Math.abs(value), buffer, field);
			if (null != result && 0 == result.toString().compareTo("0"))
			{
				result.setLength(0);
			}
			else if (null != result)
			{
				result = result.insert(0, prefix);
			}

			return result;
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition field)
		{
			StringBuffer result;
			String prefix;
			if (value < 0)
				prefix = MinusSign;
			else
				prefix = PlusSign;

			result = getIntegerFormatter().format(Math.abs(value), buffer, field);
			if (result != null && 0 == result.toString().compareTo("0"))
			{
				result.setLength(0);
			}
			else if (null != result)
			{
				result = result.insert(0, prefix);
			}

			return result;
		}

		@Override
		public Number parse(String string, ParsePosition position)
		{
			return getIntegerFormatter().parse(string, position);
		}
	}

	/**
	 * Always shows two fraction digits and never blanks zero: -2.5 gives "- 2.50" and 0 gives "+
	 * 0.00" in an English locale. Parsing goes to the integer formatter, not the two-digit one.
	 */
	private static class SignedDecimalFormatter extends NumberFormat
	{
		private static final long serialVersionUID = 4803934560422834140L;

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition field)
		{
			String prefix;
			if (value < 0)
			{
				prefix = MinusSign;
			}
			else
			{
				prefix = PlusSign;
			}
			return getValue2Formatter().format(Math.abs(value), buffer, field).insert(0, prefix);
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition field)
		{
			String prefix;
			if (value < 0)
			{
				prefix = MinusSign;
			}
			else
			{
				prefix = PlusSign;
			}
			return getValue2Formatter().format(Math.abs(value), buffer, field).insert(0, prefix);
		}

		@Override
		public Number parse(String string, ParsePosition position)
		{
			return getIntegerFormatter().parse(string, position);
		}
	}
}
