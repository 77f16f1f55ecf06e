/*
 * Static helpers for plain strings and Android spannable text: case changes, whole-string regex
 * checks, joining values into text, and applying colour, size, superscript and typeface-style
 * spans across a whole text. Each span setter covers the range from 0 to the text length and does
 * nothing when the text or the setting is null. createFormatedText chains three of those setters
 * on a new SpannableString.
 */
package zallatia.common;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannableTextUtils
{
    /**
     * Upper-cases, by title case, the first character of each run of non-whitespace and leaves
     * every other character as it is, so "hello  wORLD" becomes "Hello  WORLD"; null or empty
     * input is returned unchanged.
     */
    public static String capitalizeText(String text)
    {
        if (text != null && !text.isEmpty())
        {
            final int strLen = text.length();
            final StringBuilder buffer = new StringBuilder(strLen);
            // Starts true so the very first character is capitalized even with no leading
            // whitespace.
            boolean capitalizeNext = true;
            for (int i = 0; i < strLen; i++)
            {
                final char ch = text.charAt(i);

                if (Character.isWhitespace(ch))
                {
                    buffer.append(ch);
                    capitalizeNext = true;
                }
                else if (capitalizeNext)
                {
                    final char targetCharacter = Character.toTitleCase(ch);

                    buffer.append(targetCharacter);
                    capitalizeNext = false;
                }
                else
                {
                    buffer.append(ch);
                }
            }

            text = buffer.toString();
        }

        return text;
    }

    /**
     * Returns 1 only when the whole input matches reStr, since matches() anchors both ends, e.g.
     * "ab" against "a" gives 0; the pattern is compiled on each call and an invalid one throws
     * PatternSyntaxException.
     */
    public static int checkRegexp(String input, String reStr)
    {
        final Pattern pattern = Pattern.compile(reStr);

        final Matcher matcher = pattern.matcher(input);

        return matcher.matches() ? 1 : 0;
    }

    public static void clearBackgroundColorSpans(Editable text)
    {
        final BackgroundColorSpan[] appliedColors;

        // Spans are read through the concrete class, and any other Editable leaves appliedColors
        // null so nothing is removed.
        if (text instanceof SpannableString)
        {
            final SpannableString s = (SpannableString) text;
            appliedColors = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        }
        else if (text instanceof SpannableStringBuilder)
        {
            final SpannableStringBuilder b = (SpannableStringBuilder) text;
            appliedColors = b.getSpans(0, b.length(), BackgroundColorSpan.class);
        }
        else
        {
            appliedColors = null;
        }

        if (appliedColors != null)
        {
            for (int i = 0; i < appliedColors.length; i++)
            {
                final BackgroundColorSpan color = appliedColors[i];
                if (color != null)
                    text.removeSpan(color);
            }
        }
    }

    /**
     * Returns null for null text; otherwise copies text into a new SpannableString and applies
     * foreground colour, size and style spans, each skipped when its argument is null.
     */
    public static SpannableString createFormatedText(CharSequence text, Integer textColor, Float textSize, Integer textStyle)
    {
        SpannableString formatedText = null;

        if (text != null)
        {
            formatedText = new SpannableString(text);
            setupTextColor(formatedText, textColor);
            setupTextSize(formatedText, textSize);
            setupTextStyle(formatedText, textStyle);
        }

        return formatedText;
    }

    /**
     * Lower-cases only the first character, so "Hello World" becomes "hello World"; null or empty
     * input is returned unchanged.
     */
    public static String decapitalizeText(String text)
    {
        if (text != null && !text.isEmpty())
        {
            char[] c = text.toCharArray();
            c[0] = Character.toLowerCase(c[0]);
            text = new String(c);
        }

        return text;
    }

    /**
     * True only when the array is non-null and every element is non-null and non-empty; an empty
     * argument list gives true because the loop never clears the flag.
     */
    public static boolean isTextNotEmpty(String... text)
    {
        boolean result = false;

        if (text != null)
        {
            result = true;

            for (String tmpText : text)
            {
                if (tmpText == null || tmpText.isEmpty())
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Passing a null separator concatenates the elements directly, so joinAsText("a", 1, null)
     * gives "a1null".
     */
    @NonNull
    public static String joinAsText(@NonNull Object... elements)
    {
        return joinAsTextWithSeparator(null, elements);
    }

    /**
     * Zero elements give "", one gives String.valueOf of it, and more are appended with the
     * separator placed between neighbours, e.g. ("-", "a", null, 3) gives "a-null-3"; a null
     * separator adds nothing between them.
     */
    @NonNull
    public static String joinAsTextWithSeparator(@Nullable String separator, @NonNull Object... elements)
    {
        String result;
        final int elementCount = elements.length;
        if (elementCount == 0)
            result = "";
        else if (elementCount == 1)
            result = String.valueOf(elements[0]);
        else
        {
            final StringBuilder sb = new StringBuilder();
            boolean needSeparator = false;
            for (Object element : elements)
            {
                if (needSeparator && separator != null)
                    sb.append(separator);
                if (element == null)
                    sb.append((Object) null);
                else
                    sb.append(element.toString());

                needSeparator = true;
            }

            result = sb.toString();
        }

        return result;
    }

    public static void setupBackgroundColor(SpannableString text, Integer textColor)
    {
        if (text != null && textColor != null)
        {
            int textLenght = text.length();

            BackgroundColorSpan colorSpan = new BackgroundColorSpan(textColor);
            text.setSpan(colorSpan, 0, textLenght, 0);
        }
    }

    public static void setupSuperscript(SpannableString text)
    {
        if (text != null)
        {
            int textLenght = text.length();

            SuperscriptSpan superscriptSpan = new SuperscriptSpan();
            text.setSpan(superscriptSpan, 0, textLenght, 0);
        }
    }

    public static void setupTextColor(Spannable text, Integer textColor)
    {
        if (text != null && textColor != null)
        {
            int textLenght = text.length();

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
            text.setSpan(colorSpan, 0, textLenght, 0);
        }
    }

    public static void setupTextSize(Spannable text, Float textSize)
    {
        if (text != null && textSize != null)
        {
            int textLenght = text.length();

            // The size is truncated to whole units and the true flag makes it density-independent
            // pixels, so 14.7f becomes 14 dp.
            AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(textSize.intValue(), true);
            text.setSpan(textSizeSpan, 0, textLenght, 0);
        }
    }

    public static void setupTextStyle(Spannable text, Integer textStyle)
    {
        if (text != null && textStyle != null)
        {
            int textLenght = text.length();
            // Only the style bits of the returned Typeface are applied, not the font face itself;
            // a null Typeface adds no span.
            Typeface style = FontManager.getInstance().getFont(textStyle);

            if (style != null)
            {
                StyleSpan textStyleSpan = new StyleSpan(style.getStyle());
                text.setSpan(textStyleSpan, 0, textLenght, 0);
            }
        }
    }
}
