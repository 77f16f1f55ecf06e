package zallatia.common;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Klasa do konwersji daty na format akceptowalny dla bazy danych.
 */
public final class SqlDateFormatter
{
    /**
     * Selects which pattern format() writes.
     */
    public enum DateFormatType
    {
        DATETIME,
        DATE,
        TIME;
    }

    /**
     * Pattern lub date timeformatu akceptowalnego dla bazy danych
     */
    public final static String DateTimePattern = "yyyy-MM-dd HH:mm:ss.SSS";
    public final static String TimePattern = "HH:mm:ss.SSS";
    public final static String DatePattern = "yyyy-MM-dd";

    /**
     * Dlugosc zwracanego stringa z data w podanym formacie
     */
    public final static int DateTimeLength = 23;
    /**
     * Each length equals the output length of its pattern, which lets parse() pick a pattern by
     * length alone: "yyyy-MM-dd HH:mm:ss.SSS" is 23, "HH:mm:ss.SSS" is 12 and "yyyy-MM-dd" is 10.
     */
    public final static int TimeLength = 12;
    public final static int DateLength = 10;

    /**
     * Formatter daty z czasem
     */
    private final static SimpleDateFormat DateTimeFormatter = new SimpleDateFormat(DateTimePattern, Locale.US);
    /**
     * Formatting has its own formatter instances because format() sets each date's time zone on
     * them. The parsing formatters keep the zone given to setTimeZone().
     */
    private final static SimpleDateFormat DateTimeFormatterToString = new SimpleDateFormat(DateTimePattern, Locale.US);

    /**
     * Formatter tylko czasu
     */
    private final static SimpleDateFormat TimeFormatter = new SimpleDateFormat(TimePattern, Locale.US);
    private final static SimpleDateFormat TimeFormatterToString = new SimpleDateFormat(TimePattern, Locale.US);


    /**
     * Formatter tylko daty
     */
    private final static SimpleDateFormat DateFormatter = new SimpleDateFormat(DatePattern, Locale.US);
    private final static SimpleDateFormat DateFormatterToString = new SimpleDateFormat(DatePattern, Locale.US);

    /**
     * Konstruktor ukryty
     */
    private SqlDateFormatter()
    {

    }

    /**
     * Formatuje datę do obiektu String.
     *
     * @param date Data do sformatowania.
     * @return Sformatowana data jako String.
     */
    public static String format(Date date, DateFormatType dateFormatType)
    {
        String value = null;
        if (date != null)
        {
            switch (dateFormatType)
            {
                case DATE:
                    // SimpleDateFormat is not thread-safe. Setting the zone and formatting happen
                    // under one lock, so another thread cannot swap the zone in between.
                    synchronized (DateFormatterToString)
                    {
                        DateFormatterToString.setTimeZone(date.getTimeZone());
                        value = DateFormatterToString.format(date);
                    }
                    break;

                case TIME:
                    synchronized (TimeFormatterToString)
                    {
                        TimeFormatterToString.setTimeZone(date.getTimeZone());
                        value = TimeFormatterToString.format(date);
                    }
                    break;

                case DATETIME:
                // Any type other than DATE or TIME is written as a full date and time.
                default:
                    synchronized (DateTimeFormatterToString)
                    {
                        DateTimeFormatterToString.setTimeZone(date.getTimeZone());
                        value = DateTimeFormatterToString.format(date);
                    }
            }


        }

        return value;
    }

    /**
     * Formatuje datę do obiektu String w formacie DateTimeFormat.
     *
     * @param date Data do sformatowania.
     * @return Sformatowana data jako String w formacie DateTimeFormat.
     */
    public static String format(Date date)
    {
        return format(date, DateFormatType.DATETIME);
    }

    /**
     * Parsuje datę do obiektu Date.
     *
     * @param dateString String z dacią zapisaną w formacie DateTimeFormat.
     * @return Sparsowana data.
     * @throws Exception Wyjątek zgłaszany podczas próby parsowania dany.
     */
    public static Date parse(String dateString) throws Exception
    {
        Date result = null;
        try
        {
            final int stringLength = dateString.length();

            SimpleDateFormat sdf = null;
            // The length alone chooses the pattern. A string of any other length yields null
            // instead of an exception.
            switch (stringLength)
            {
                case DateTimeLength:
                    sdf = DateTimeFormatter;
                    break;
                case TimeLength:
                    sdf = TimeFormatter;
                    break;
                case DateLength:
                    sdf = DateFormatter;
                    break;
            }

            if (sdf != null)
                synchronized (sdf)
                {
                    result = new Date(sdf.parse(dateString));
                }
        } catch (ParseException e)
        {
            // Only parse failures are wrapped, with a translated message, and the cause is kept.
            throw new Exception(Dictionary.getInstance().translate("8fa08611-ce9d-497a-b0fa-24cd369c71aa", "Nie udało się sparsować daty.", ContextType.Error), e);
        }

        return result;
    }

    /**
     * Ustawia strefę czasową.
     *
     * @param timeZone Strefa czasowa.
     */
    public static void setTimeZone(TimeZone timeZone)
    {
        // Only the parsing formatters take this zone; format() always uses the zone of the date
        // being formatted.
        synchronized (DateTimeFormatter)
        {
            DateTimeFormatter.setTimeZone(timeZone);
        }

        synchronized (DateFormatter)
        {
            DateFormatter.setTimeZone(timeZone);
        }

        synchronized (TimeFormatter)
        {
            TimeFormatter.setTimeZone(timeZone);
        }
    }

    /**
     * Daje próbę sparsowania daty. Jeżeli format jest nieobsługiwany to nie będzie podjęta próba konwersji daty.
     */
    public static Date tryToParseDate(@NonNull String dateTimeStr) throws ParseException
    {
        final int dateTimeLength = dateTimeStr.length();
        final Date date;
        switch (dateTimeLength)
        {
            case TimeLength:
                synchronized (TimeFormatter)
                {
                    date = new Date(TimeFormatter.parse(dateTimeStr));
                }
                break;
            case DateLength:
                synchronized (DateFormatter)
                {
                    date = new Date(DateFormatter.parse(dateTimeStr));
                }
                break;
            case DateTimeLength:
                synchronized (DateTimeFormatter)
                {
                    date = new Date(DateTimeFormatter.parse(dateTimeStr));
                }
                break;
            default:
                // Unlike parse(), an unsupported length throws here, with error offset 0.
                throw new ParseException("Nieznany format daty", 0);
        }

        return date;
    }
}
