package zallatia.common.towordsformatters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Spells a number in Polish words followed by the złoty/grosz currency form, e.g. 2.5 gives "dwa
 * złote pięćdziesiąt groszy" and 1.01 gives "jeden złoty jeden grosz".
 */
public class ToWordsFormatter extends NumberFormat
{
	private static final String MINUS = "minus";
	private static final String ZERO = "zero";
	private static final String SPACE = " ";

	private static final String[] ZLOTY = { "złoty", "złote", "złotych" };
	private static final String[] GROSZ = { "grosz", "grosze", "groszy" };

	private static final String[] UNITS = { "", "jeden", "dwa", "trzy", "cztery", "pięć", "sześć", "siedem", "osiem",
			"dziewięć", "dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście", "piętnaście", "szesnaście",
			"siedemnaście", "osiemnaście", "dziewiętnaście" };

	private static final String[] TENS = { "", "", "dwadzieścia", "trzydzieści", "czterdzieści", "pięćdziesiąt",
			"sześćdziesiąt", "siedemdziesiąt", "osiemdziesiąt", "dziewięćdziesiąt" };

	private static final String[] HUNDREDS = { "", "sto", "dwieście", "trzysta", "czterysta", "pięćset", "sześćset",
			"siedemset", "osiemset", "dziewięćset" };

	/**
	 * Singular, 2-4 and other forms of each group of three digits: thousands, millions and so on.
	 */
	private static final String[][] GROUPS = {
			{ "", "", "" },
			{ "tysiąc", "tysiące", "tysięcy" },
			{ "milion", "miliony", "milionów" },
			{ "miliard", "miliardy", "miliardów" },
			{ "bilion", "biliony", "bilionów" },
			{ "biliard", "biliardy", "biliardów" },
			{ "trylion", "tryliony", "trylionów" } };

	/**
	 * 1 takes the singular, numbers ending in 2-4 (but not 12-14) the second form, all others the
	 * genitive plural: 1 złoty, 22 złote, 12 złotych, 0 złotych.
	 */
	private static String getForm(long number, String[] forms)
	{
		long units = number % 10;
		long tens = number % 100;
		String result;

		if (number == 1)
			result = forms[0];
		else if (units >= 2 && units <= 4 && (tens < 12 || tens > 14))
			result = forms[1];
		else
			result = forms[2];

		return result;
	}

	/**
	 * The fraction is rounded half up to whole grosze.
	 */
	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
	{
		BigDecimal value = new BigDecimal(Double.toString(number)).setScale(2, RoundingMode.HALF_UP);
		long integralPart = value.longValue();
		long fractionalPart = value.subtract(new BigDecimal(integralPart)).movePointRight(2).abs().longValue();

		if (value.signum() < 0 && integralPart == 0)
			toAppendTo.append(MINUS).append(SPACE);

		toAppendTo.append(toWords(integralPart))
				.append(SPACE)
				.append(getForm(Math.abs(integralPart), ZLOTY))
				.append(SPACE)
				.append(toWords(fractionalPart))
				.append(SPACE)
				.append(getForm(fractionalPart, GROSZ));
		return toAppendTo;
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
	{
		toAppendTo.append(toWords(number))
				.append(SPACE)
				.append(getForm(Math.abs(number), ZLOTY));
		return toAppendTo;
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition)
	{
		return null;
	}

	/**
	 * Spells groups of three digits from the highest; a group of exactly one above the units is
	 * the group name alone ("tysiąc", not "jeden tysiąc").
	 */
	private static String toWords(long number)
	{
		String result;

		if (number == 0)
		{
			result = ZERO;
		}
		else
		{
			long absolute = Math.abs(number);
			StringBuilder words = new StringBuilder();
			int group = 0;

			while (absolute > 0)
			{
				int value = (int) (absolute % 1000);
				absolute /= 1000;

				if (value != 0)
				{
					StringBuilder part = new StringBuilder();

					if (value != 1 || group == 0)
						part.append(hundredsToWords(value));

					if (group > 0)
					{
						if (part.length() > 0)
							part.append(SPACE);
						part.append(getForm(value, GROUPS[group]));
					}

					if (words.length() > 0)
						part.append(SPACE);
					words.insert(0, part);
				}

				group++;
			}

			result = (number < 0) ? MINUS + SPACE + words : words.toString();
		}

		return result;
	}

	private static String hundredsToWords(int value)
	{
		StringBuilder result = new StringBuilder(HUNDREDS[value / 100]);
		int rest = value % 100;

		if (rest >= 20)
		{
			appendWord(result, TENS[rest / 10]);
			appendWord(result, UNITS[rest % 10]);
		}
		else
		{
			appendWord(result, UNITS[rest]);
		}

		return result.toString();
	}

	private static void appendWord(StringBuilder builder, String word)
	{
		if (!word.isEmpty())
		{
			if (builder.length() > 0)
				builder.append(SPACE);
			builder.append(word);
		}
	}
}
