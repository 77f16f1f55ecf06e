/*
 * Reads tagged values out of QR code text using a pattern string in which fields are separated by
 * '|'. In the pattern, each value position is a '<tag>' placeholder preceded by its literal field
 * name. The pattern is used twice: to find the name text in front of a tag, which is then located
 * in the code, and, turned into a regular expression, to check that a whole code fits the layout.
 */
package zallatia.controls.barcodescanner.util;

import zallatia.common.exception.ExceptionHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeUtils
{
    /**
     * Returns the text between the previous '|' (or the start) and the tag placeholder; e.g.
     * pattern "ID:<id>|SN:<sn>" with tag "sn" gives "SN:". Null when either argument is null or
     * the placeholder is absent.
     */
    private static String findNameForTag(String pattern, String tagName)
    {
        String valueResult = null;
        if (pattern != null && tagName != null)
        {
            int positionValue = pattern.indexOf("<" + tagName + ">");
            if (positionValue > -1)
            {
                String patternBeforeTag = pattern.substring(0, positionValue);
                int positionStartName = patternBeforeTag.lastIndexOf("|");
                valueResult = pattern.substring(positionStartName + 1, positionValue);
            }
        }
        return valueResult;
    }

    /**
     * Returns what follows the tag's field name in the code, up to the next '|' or the end; e.g.
     * code "ID:7|SN:123" with the pattern above and tag "sn" gives "123". Null if the name is not
     * found in the pattern or the code.
     */
    public static String getValueByTag(String code, String pattern,
                                       String tagName)
    {
        String valueResult = null;
        String name =
                findNameForTag(pattern, tagName);

        if (name != null)
        {
            int lengthName = name.length();
            // Plain substring search takes the first occurrence, so the name text appearing
            // earlier in the code, even inside another value, is found there first.
            int positionStart = code.indexOf(name);
            if (positionStart > -1)
            {
                valueResult =
                        code.substring(positionStart + lengthName, code.length());

                int positionNext = valueResult.indexOf("|"); // cut at the next delimiter unless the value is the last one
                if (positionNext > -1)
                {
                    valueResult = valueResult.substring(0, positionNext);

                }

            }
        }
        return valueResult;
    }

    /**
     * The entire code must match the regex form of the pattern. Any exception while building or
     * applying it, such as invalid regex syntax, goes to the handler and yields false.
     */
    public static boolean isCodeCorrect(String qrCode, String pattern)
    {
        boolean isCorrectValue = false;

        try
        {
            String valueToPattern = preparePattern(pattern);
            Pattern patternMatches = Pattern.compile(valueToPattern);
            Matcher matcher = patternMatches.matcher(qrCode);

            isCorrectValue = matcher.matches();

        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return isCorrectValue;
    }

    private static String preparePattern(String pattern)
    {
        // Each "<tag>" placeholder becomes the lazy wildcard ".*?". The rest of the pattern is
        // used as regex syntax, except that each '|' delimiter is matched literally.
        String returnValue = pattern.replaceAll("<.*?>", ".*?").replace("|", "\\|");
        return returnValue;
    }
}
