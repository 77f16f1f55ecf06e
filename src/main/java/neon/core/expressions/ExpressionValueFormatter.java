/*
 * Turns expression operand values into display text and parses date and time text back into dates.
 * All formatters and the yes and no texts live in static fields that start null. Each getter calls
 * initialize when its own field is null, and initialize fills every field at once. getStringValue
 * is the public entry point: with a format code it uses one of the numeric formatters, otherwise
 * it dispatches on the operand's detail value type. textToDate chooses a parser from the text
 * length and returns the parsed date together with the value type that length implies.
 */
package neon.core.expressions;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.Logger;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import neon.core.component.AttributeType;

public class ExpressionValueFormatter
{
    /**
     * Format codes accepted by getStringValue; getFormatter matches them ignoring case, so "f" and
     * "F" both select the two-decimal formatter.
     */
    public static final String FloatingPoint = "F";
    public static final String PercentFormat = "P";
    public static final String YearFormat = "YF";

    /**
     * Date formatters built by initializeFormatters from fixed patterns; textToDate uses the same
     * formatters for parsing, so display and parsing share one pattern per type.
     */
    private static DateFormat _dateTimeFormatter;
    private static DateFormat _dateFormatter;
    private static DateFormat _dateTimeWithoutSecondsFormatter;
    private static DateFormat _timeFormatter;

    /**
     * _numberFormatter is the plain default-locale format used for integer and decimal text; the
     * other three are tuned in initializeFormatters.
     */
    private static NumberFormat _numberFormatter;
    private static NumberFormat _floatingFormatter;
    private static NumberFormat _percentFormatter;
    private static NumberFormat _yearFormatter;

    /**
     * Yes and no texts fetched from the Dictionary in initialize; both are used only for Boolean
     * values.
     */
    private static String YesText;
    private static String NoText;

    /**
     * Returns null when the format is null or not one of the known codes.
     * NumberFormat.format(Object) accepts only numbers, and getStringValue calls this only for
     * Number values.
     */
    private static String formatValue(Object value, String format)
    {
        String result = null;

        NumberFormat formatter = getFormatter(format);
        if (formatter != null)
        {
            result = formatter.format(value);
        }

        return result;
    }

    /**
     * The date cases cast the raw value to Date, and the number cases read the raw value
     * themselves. Any value type that is not listed leaves the result null.
     */
    private static String formatValueByValueType(ExpressionOperand operand, ExpressionOperandValueType valueType)
    {
        String result = null;

        switch (valueType)
        {
            case DateTime:
                Date dateTime = (Date)operand.getValue();
                result = getDateTimeFormatter().format(dateTime);
                break;
            case Time:
                Date time = (Date)operand.getValue();
                result = getTimeFormatter().format(time);
                break;
            case ShortDate:
                Date shortTime = (Date)operand.getValue();
                result = getDateFormatter().format(shortTime);
                break;
            case Integer:
                result = getIntegerValueAsText(operand);
                break;
            case Decimal:
                result = getDecimalValueAsText(operand);
                break;
            case Boolean:
                // The yes or no choice comes from the operand's attribute type, not from the
                // detail type switched on here, so a null value yields the no text.
                boolean yesValue = isYesValue(operand);
                if (yesValue)
                {
                    result = getYesTranslation();
                }
                else
                {
                    result = getNoTranslation();
                }
                break;
            case Text:
                result = operand.getValueAsString();
                break;
            // Choice-list values are shown by their display value rather than by the stored raw
            // value.
            case OneOfMany:
            case ManyOfMany:
                result = operand.getDisplayValue();
                break;
        }

        return result;
    }

    /**
     * Each lazy getter checks only its own field, but initialize sets them all, so only the first
     * getter call triggers initialization.
     */
    private static DateFormat getDateFormatter()
    {
        if (_dateFormatter == null)
        {
            initialize();
        }

        return _dateFormatter;
    }

    private static DateFormat getDateTimeFormatter()
    {
        if (_dateTimeFormatter == null)
        {
            initialize();
        }

        return _dateTimeFormatter;
    }

    private static DateFormat getDateTimeWithoutSecondsFormatter()
    {
        if (_dateTimeWithoutSecondsFormatter == null)
        {
            initialize();
        }

        return _dateTimeWithoutSecondsFormatter;
    }

    /**
     * Only BigDecimal and Integer values produce text; any other type returns null. The default
     * NumberFormat shows at most three fraction digits, so 1.23456 becomes "1.235" (grouping and
     * separators follow the default locale).
     */
    private static String getDecimalValueAsText(ExpressionOperand operand)
    {
        String result = null;

        Object value = operand.getValue();
        if (value != null)
        {

            if (value instanceof BigDecimal)
            {
                BigDecimal decimalValue = (BigDecimal)value;
                // stripTrailingZeros lowers the scale first, so 12.500 is formatted as 12.5.
                result = getNumberFormatter().format(decimalValue.stripTrailingZeros());
            }
            else if (value instanceof Integer)
            {
                Integer integerValue = (Integer)value;
                result = getNumberFormatter().format(integerValue);
            }
        }

        return result;
    }

    /**
     * Public variant for a bare BigDecimal; it uses the same formatting as the operand variant and
     * returns null for a null input.
     */
    public static String getDecimalValueAsText(BigDecimal decimal)
    {
        String result = null;

        if (decimal != null)
        {
            result = getNumberFormatter().format(decimal.stripTrailingZeros());
        }

        return result;
    }

    private static NumberFormat getFloatingFormatter()
    {
        if (_floatingFormatter == null)
        {
            initialize();
        }

        return _floatingFormatter;
    }

    /**
     * A null format returns null silently, while an unknown code is logged as an error and also
     * returns null.
     */
    private static NumberFormat getFormatter(String format)
    {
        NumberFormat formatter = null;

        if (format != null)
        {
            if (format.equalsIgnoreCase(FloatingPoint))
            {
                formatter = getFloatingFormatter();
            }
            else if (format.equalsIgnoreCase(PercentFormat))
            {
                formatter = getPercentFormatter();
            }
            else if (format.equalsIgnoreCase(YearFormat))
            {
                formatter = getYearFormatter();
            }
            else
            {
                Logger.logMessage(Logger.LogType.Error, "Nieobsługiwany format");
            }
        }

        return formatter;
    }

    /**
     * Accepts BigInteger, BigDecimal or Integer values and returns null for any other type. A
     * BigDecimal is first rounded to a whole number.
     */
    private static String getIntegerValueAsText(ExpressionOperand operand)
    {
        String result = null;

        Object value = operand.getValue();
        if (value != null)
        {
            if (value instanceof BigInteger)
            {
                BigInteger integerValue = (BigInteger)value;
                result = getNumberFormatter().format(integerValue);
            }
            else if (value instanceof BigDecimal)
            {
                BigDecimal decimalValue = (BigDecimal)value;
                // HALF_UP rounds halves away from zero: 2.5 becomes 3, -2.5 becomes -3, and 2.49
                // becomes 2.
                BigInteger integerValue = decimalValue.setScale(0, RoundingMode.HALF_UP).toBigInteger();
                result = getNumberFormatter().format(integerValue);
            }
            else if (value instanceof Integer)
            {
                Integer integerValue = (Integer)value;
                result = getNumberFormatter().format(integerValue);
            }
        }

        return result;
    }

    /**
     * Public variant for a bare BigInteger; it returns null for a null input.
     */
    public static String getIntegerValueAsText(BigInteger integerValue)
    {
        String result = null;

        if (integerValue != null)
        {
            result = getNumberFormatter().format(integerValue);
        }

        return result;
    }

    private static String getNoTranslation()
    {
        if (NoText == null)
        {
            initialize();
        }

        return NoText;
    }

    private static NumberFormat getNumberFormatter()
    {
        if (_numberFormatter == null)
        {
            initialize();
        }

        return _numberFormatter;
    }

    private static NumberFormat getPercentFormatter()
    {
        if (_percentFormatter == null)
        {
            initialize();
        }

        return _percentFormatter;
    }

    /** Konwertuje wartość operandu do tekstu według podanego formatu, a bez formatu według typu wartości */
    public static String getStringValue(ExpressionOperand operand, String format)
    {
        String result = null;

        // A null value returns null whatever the format or type; the detail value type chooses the
        // branch in formatValueByValueType.
        Object value = operand.getValue();
        ExpressionOperandValueType valueType = operand.getDetailValueType();

        if (value != null)
        {
            if (format != null)
            {
                // With a format given, only Date and Number values are formatted; any other value
                // gives null. The format codes are numeric, so a Date is formatted by its value
                // type, as without a format.
                if ((value instanceof Date) && (valueType != null))
                {
                    result = formatValueByValueType(operand, valueType);
                }
                else if (value instanceof Number)
                {
                    // Example: with format "F", the value 3 becomes "3.00"; with "P", 0.125
                    // becomes "12.5%".
                    result = formatValue(value, format);
                }
            }
            else
            {
                // Without a format, a null detail value type leaves the result null.
                if (valueType != null)
                {
                    result = formatValueByValueType(operand, valueType);
                }
            }
        }

        return result;
    }

    private static DateFormat getTimeFormatter()
    {
        if (_timeFormatter == null)
        {
            initialize();
        }

        return _timeFormatter;
    }

    private static NumberFormat getYearFormatter()
    {
        if (_yearFormatter == null)
        {
            initialize();
        }

        return _yearFormatter;
    }

    private static String getYesTranslation()
    {
        if (YesText == null)
        {
            initialize();
        }

        return YesText;
    }

    /**
     * Public so callers can force a rebuild. Each call replaces every formatter and re-reads both
     * texts by key, passing "Tak" and "Nie" as the default texts.
     */
    public static void initialize()
    {
        initializeFormatters();
        // Each translation is looked up by a fixed key, a default text and the UserMessage
        // context.
        YesText = Dictionary.getInstance().translate("ae4515d4-9c98-4a93-a2be-a0e8109965d0", "Tak", ContextType.UserMessage);
        NoText = Dictionary.getInstance().translate("d90efc17-6595-40b6-b17e-4fe9fb3155a5", "Nie", ContextType.UserMessage);
    }

    /**
     * Creates every formatter field. Number formats follow the default locale, so separators and
     * the percent layout vary with it.
     */
    private static void initializeFormatters()
    {
        // The percent format multiplies by 100 and keeps up to two fraction digits: 0.125 becomes
        // "12.5%".
        _percentFormatter = NumberFormat.getPercentInstance();
        _percentFormatter.setMaximumFractionDigits(2);

        _floatingFormatter = NumberFormat.getInstance();
        // Setting both minimum and maximum to two makes "F" always show exactly two decimals, so
        // 2.5 becomes "2.50".
        _floatingFormatter.setMaximumFractionDigits(2);
        _floatingFormatter.setMinimumFractionDigits(2);

        _numberFormatter = NumberFormat.getInstance();

        _dateFormatter = ValueFormatter.getDefaultDateFormatter("yyyy-MM-dd");
        _dateTimeFormatter = ValueFormatter.getDefaultDateFormatter("yyyy-MM-dd HH:mm:ss");
        _dateTimeWithoutSecondsFormatter = ValueFormatter.getDefaultDateFormatter("yyyy-MM-dd HH:mm");
        // The time pattern has no seconds, so time values lose their seconds when shown and when
        // parsed.
        _timeFormatter = ValueFormatter.getDefaultDateFormatter("HH:mm");

        _yearFormatter = NumberFormat.getInstance();
        // Grouping is turned off so a year-like number such as 12345 prints as "12345" rather than
        // "12,345".
        _yearFormatter.setGroupingUsed(false);

    }

    /**
     * Returns false for a null value and for any attribute type other than YesNo or Value.
     */
    private static boolean isYesValue(ExpressionOperand operand)
    {
        boolean result = false;

        AttributeType type = operand.getValueType();
        Object operandValue = operand.getValue();
        if (operandValue != null)
        {
            switch (type)
            {
                case YesNo:
                    if (operandValue instanceof BigDecimal)
                    {
                        BigDecimal bigDecimalValue = (BigDecimal)operandValue;
                        // compareTo ignores scale, so both 1 and 1.00 count as yes; any other
                        // number counts as no.
                        if (bigDecimalValue.compareTo(BigDecimal.ONE) == 0)
                        {
                            result = true;
                        }
                        else
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        // A YesNo value that is not a BigDecimal is expected to be a Boolean; any
                        // other type makes this cast throw.
                        result = (Boolean)operandValue;
                    }
                    break;
                case Value:
                    Number number = (Number)operandValue;
                    // intValue truncates toward zero, so 1.7 counts as yes while 0.9 counts as no.
                    if (number.intValue() == 1)
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * The parser is chosen by text length alone: 5 characters use the time format, 16 use
     * date-time without seconds, any other length over 10 uses full date-time, and 10 or fewer use
     * the date format. Text that does not match the chosen pattern throws ParseException, and that
     * includes empty text.
     */
    public static Pair<Date, ExpressionOperandValueType> textToDate(String text) throws ParseException
    {
        Pair<Date, ExpressionOperandValueType> result = null;

        Date resultDate = null;
        ExpressionOperandValueType valueType = null;

        if (text != null)
        {
            DateFormat formatter;
            int stringDateLength = text.length();

            if (stringDateLength == 5) // HH:mm
            {
                formatter = getTimeFormatter();
                valueType = ExpressionOperandValueType.Time;
            }
            else if (stringDateLength == 16) // yyyy-MM-dd HH:mm
            {
                formatter = getDateTimeWithoutSecondsFormatter();
                valueType = ExpressionOperandValueType.DateTime;
            }
            else if (stringDateLength > 10) // yyyy-MM-dd HH:mm:ss
            {
                formatter = getDateTimeFormatter();
                valueType = ExpressionOperandValueType.DateTime;
            }
            else // yyyy-MM-dd
            {
                formatter = getDateFormatter();
                valueType = ExpressionOperandValueType.ShortDate;
            }

            // DateFormat.parse returns a java.util.Date, which is wrapped in the library's Date
            // type.
            resultDate = new Date(formatter.parse(text));
        }

        // The date stays null only when the text was null, so a null text returns a null Pair
        // instead of throwing.
        if (resultDate != null)
        {
            result = new Pair<>(resultDate, valueType);
        }

        return result;
    }
}
