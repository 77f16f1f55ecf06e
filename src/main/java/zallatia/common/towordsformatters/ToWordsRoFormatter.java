/*
 * Spells a number out in Romanian words as a lei amount, so 12.5 becomes "doisprezece lei și
 * cincizeci bani". format(double) splits the value's plain decimal text into a whole part and a
 * two-digit fractional part and spells each with toWords. format(long) spells only the lei.
 * toWords walks the absolute value from the low end in digit groups set by DIVISOR, spells each
 * group from the word tables and puts its scale name from getGroupName after it.
 */
package zallatia.common.towordsformatters;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class ToWordsRoFormatter extends NumberFormat 
{
	private static final String MINUS  = "minus";
    public static final String ONE = "un";
    private static final String ZERO = "zero";
    private static final String SPACE = " ";
    private static final String ONE_RON = "leu";
    private static final String ONE_BAN = "ban";
    private static final String BAN = "bani";
    private static final String AND_TRANSLATE = "\u0219i";
    private static final String RON = "lei";
    private static final String PERIOD = ".";
    private static final String COMA = ",";
    private static final String DOUBLE_ZERO = "00";
    
    /**
     * These are the successive divisors toWords applies: first the last two digits (0–99), then
     * the single hundreds digit, then three digits each for thousands, millions, billions and
     * upward. The index into this array is the group number passed to getGroupName.
     */
    private static final int[] DIVISOR = {100, 10, 1000, 1000, 1000, 1000, 1000, 1000 };
    
    private static final String[] LOW_NAME = {
    	"",
       	"unu",
       	"doi",
       	"trei",
       	"patru",
       	"cinci",
       	"şase",
       	"şapte",
       	"opt",
       	"nouă",
       	"zece",
       	"unsprezece",
       	"doisprezece",
       	"treisprezece",
       	"patrusprezece",
       	"cincisprezece",
       	"şaisprezece",
       	"şaptesprezece",
       	"optsprezece",
       	"nouăsprezece"};
    
    private static final String[] DOZENS = {
    	"",
    	"zece",
    	"douăzeci",
    	"treizeci",
    	"patruzeci",
    	"cincizeci",
    	"şasezeci",
    	"şaptezeci",
    	"optzeci",
    	"nouăzeci"};
    	
    private static final String[] HUNDREDS_GROUP_NAME = {
    	"",
    	"o sută",
    	"două sute",
    	"trei sute",
    	"patru sute",
    	"cinci sute",
    	"şase sute",
    	"şapte sute",
    	"opt sute",
    	"nouă sute"};
    
    /**
     * getGroupName reads this table only for group 4 and above, because groups 0 to 3 have their
     * own cases.
     */
    private static final String[] GROUP_NAME = {
    	"",
    	"",
    	"mii",
    	"milion",
    	"miliard",
    	"trilion",
    	"cvadrilion",
    	"quintillion"};
    
    /**
     * getGroupName maps every nonzero thousands group onto this table so that only a group of
     * exactly 1 picks the singular "mie"; every other group lands on a "mii" entry.
     */
    private static final String[] THOUSANDS_GROUP_NAME = {
    	"", // 0 mii
    	"mie", // 1 mie
    	"mii",
    	"mii",
    	"mii",
    	"mii",
    	"mii",
    	"mii",
    	"mii",
    	"mii"}; // 9 mii
    
    private static final String[] MILION_GROUP_NAME = {
		"",
    	"milion",
    	"milioane"};
    
	/**
	 * Turns the double into plain decimal text without an exponent or trailing zeros, so 12.50
	 * gives "12.5" and 1e7 gives "10000000". Zero is returned as "0" directly.
	 */
	private static String DoubleToString(Double number)
	{
		String result = null;
		
		if (number == null)
		{
			result = null;
		}
		else if (number.isNaN() || number.isInfinite())
		{
			result = number.toString();
		}
		else
		{
			if (number == 0)
			{
				result = "0";	
			}
			else
			{
				result = new BigDecimal(number.toString()).stripTrailingZeros().toPlainString();
			}
		}
		
		return result;
	}
	
	/**
	 * Picks the scale word for a group. Range 0 is the last two digits and gets none; range 1 is
	 * the hundreds digit and yields the whole "N sute" phrase; range 2 is thousands, range 3 is
	 * millions, and higher ranges use GROUP_NAME unchanged.
	 */
	private static String getGroupName(int multiplier, int range) {
		String result;
		switch (range) {
			case 1:
				result = HUNDREDS_GROUP_NAME[multiplier];
				break;
			case 2:
				// For a three-digit thousands group, only the last two digits decide the form.
				// Endings 00 and 01, as in 100 or 101 thousand, map to index 9, "mii".
				if (multiplier >= 100) {
					multiplier = multiplier % 100;
					if (multiplier <= 1){
						multiplier = 9;
					}
				}
				// Teens, and values of 20 or more whose last digit is 0 or 1, map to index 9;
				// other values map to their last digit. So 12 gives "mii", 21 gives "mii" and 1
				// gives "mie".
				if (multiplier >= 10 && multiplier <= 19){
					multiplier = 9;
				} else if (multiplier >= 20) {
					multiplier = multiplier % 10;
					if (multiplier <= 1){
						multiplier = 9;
					}
				}
				result = THOUSANDS_GROUP_NAME[multiplier];
				break;
			case 3:
				// One million takes "milion"; any larger count of millions takes "milioane".
				multiplier = multiplier > 1 ? 2 : multiplier;
				result = MILION_GROUP_NAME[multiplier];
				break;
			case 0:
				result = "";
				break;
			default:
				result = GROUP_NAME[range];
				break;
		}
		return result;
	}
	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) 
	{
		String integralPartF = null;
		String fractionalPartF = null;
		
		// Any leading minus sign stays with the whole part of the text.
		StringBuilder value = new StringBuilder(DoubleToString(number));
		
		int periodPos = value.indexOf(PERIOD);
		if (periodPos < 0) {
			periodPos = value.indexOf(COMA);
		}
		
		if (periodPos >= 0) {
			integralPartF = value.substring(0, periodPos);
			// Appending "00" before cutting two characters always gives a two-digit fraction and
			// truncates any further digits: "12.5" becomes "12.500" and gives "50", while "1.239"
			// gives "23".
			value.append(DOUBLE_ZERO);
			fractionalPartF = value.substring(periodPos + 1, periodPos + 3);
		} else {
			integralPartF = value.toString();
			fractionalPartF = DOUBLE_ZERO;
		}

		long integralPart = Long.parseLong(integralPartF);
		long fractionalPart = Long.parseLong(fractionalPartF);
		// A value between -1 and 0 has the whole part "-0", which parses to 0 and loses its sign,
		// so the minus is written here. For -12.5 the sign comes from toWords(-12) instead.
		if (number < 0 && integralPart == 0 && fractionalPart != 0)
			toAppendTo.append(MINUS).append(SPACE);
		// A count of exactly 1 uses the short form "un" with the singular unit ("un leu", "un
		// ban"). Every other count, zero included, is spelled by toWords and takes the plural
		// unit.
		toAppendTo.append(integralPart == 1 ? ONE : toWords(integralPart))
		.append(SPACE)
		.append(integralPart == 1 ? ONE_RON : RON)
		.append(SPACE)
		.append(AND_TRANSLATE)
		.append(SPACE)
		.append(fractionalPart == 1 ? ONE : toWords(fractionalPart))
		.append(SPACE)
		.append(fractionalPart == 1 ? ONE_BAN :BAN);
		return toAppendTo;
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo,FieldPosition pos)
	{
        // Writes only the lei part, with the same singular rule for 1 as format(double).
        toAppendTo.append(number == 1 ? ONE : toWords(number))
        		.append(SPACE)
        		.append(number == 1 ? ONE_RON : RON);
        return toAppendTo;
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) 
	{
		return null;
	}
	
	/**
	 * Traced for 2345: group 0 gives "patruzeci și cinci", group 1 prepends "trei sute", and group
	 * 2 prepends "doi mii", so the result is "doi mii trei sute patruzeci și cinci".
	 */
	private String toWords(final long num) {
        String result;
        if (num == 0) {
            result = ZERO;
        } else {
            final boolean negative = num < 0;
            final long absolute = negative ? -num : num;
            String words = "";
            long n = absolute;
            int group = 0;
            while (n > 0) {
                final int remdr = (int) (n % DIVISOR[group]);
                n /= DIVISOR[group];
                if (0 != remdr) {
                	StringBuilder part = new StringBuilder();
                    // Group 1 is always a single hundreds digit, so its words come entirely from
                    // getGroupName and part stays empty.
                    if (remdr < 10) {
                        switch (group) {
                            case 1:
                            	part.append("");
                                break;
                            default:
                            	part.append(LOW_NAME[remdr]);
                                break;
                        }
                    } else if (remdr < 20) {
                    	part.append(LOW_NAME[remdr]);
                    } else if (remdr < 100) {
                        final int units = remdr % 10;
                        final int tens = remdr / 10;
                        part.append(DOZENS[tens]);
                        if (units != 0) {
                            part.append(SPACE).append(AND_TRANSLATE).append(SPACE).append(LOW_NAME[units]);
                        }
                    } else {
                        // Only groups from thousands up can hold 100–999. A recursive call spells
                        // them, so 345 thousand becomes "trei sute patruzeci și cinci" followed by
                        // "mii".
                        part.append(toWords(remdr));
                    }
                    // A space separates part from the scale name only when part has text. The
                    // double spaces left by the empty scale name of the lowest group are removed
                    // by the final trim.
                    boolean leftPad = (part.length() > 0 ? true : false);
                    words = part + (leftPad ? SPACE : "") + getGroupName(remdr, group) + SPACE + words;
                }
                group++;
            }
            result = words.trim();
            if (negative) {
                result = MINUS + SPACE + result;
            }
        }
        return result;
    }
}
