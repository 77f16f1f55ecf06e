/*
 * Validates a 16-character code given as a String. evaluate first matches it against a fixed
 * pattern of uppercase letters, digits or underscores, then against the instance matcher when one
 * is set. Finally it checks the last character: the first fifteen characters are turned into
 * numbers through two lookup tables chosen by position and summed. That sum modulo 26 must equal
 * the last character's value. Non-String input or any failed step yields false.
 */
package mobile.touch.domain.entity.algorithm;

import android.util.SparseIntArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.attribute.AttributeValueType;

/**
 * The FiscalId algorithm class.
 *
 */
public class FiscalIdAlgorithm
	extends Algorithm
{
	/** The regular expression. */
	private static final String REGEX = "^[A-Z_0-9]{16}$";

	/** The even tab. */
	private static final SparseIntArray EVEN_TAB = new SparseIntArray(36);

	/** The odd tab. */
	private static final SparseIntArray ODD_TAB = new SparseIntArray(36);

	/** The control character. */
	private static final int CONTROL_DIGIT = 15;

	/** The regular expression. */
	private Matcher _validationRegularExpression;


	/**
	 * Fills both tables, keyed by char code. Because getCharValue receives isEven(i) as its odd
	 * flag, ODD_TAB serves zero-based indices 0, 2, …, 14 and EVEN_TAB serves indices 1, 3, …, 15.
	 * A character missing from a table, such as the underscore the pattern allows, reads as 0 from
	 * SparseIntArray.get.
	 */
	static
	{
		EVEN_TAB.put('A', 0);
		EVEN_TAB.put('B', 1);
		EVEN_TAB.put('C', 2);
		EVEN_TAB.put('D', 3);
		EVEN_TAB.put('E', 4);
		EVEN_TAB.put('F', 5);
		EVEN_TAB.put('G', 6);
		EVEN_TAB.put('H', 7);
		EVEN_TAB.put('I', 8);
		EVEN_TAB.put('J', 9);
		EVEN_TAB.put('K', 10);
		EVEN_TAB.put('L', 11);
		EVEN_TAB.put('M', 12);
		EVEN_TAB.put('N', 13);
		EVEN_TAB.put('O', 14);
		EVEN_TAB.put('P', 15);
		EVEN_TAB.put('Q', 16);
		EVEN_TAB.put('R', 17);
		EVEN_TAB.put('S', 18);
		EVEN_TAB.put('T', 19);
		EVEN_TAB.put('U', 20);
		EVEN_TAB.put('V', 21);
		EVEN_TAB.put('W', 22);
		EVEN_TAB.put('X', 23);
		EVEN_TAB.put('Y', 24);
		EVEN_TAB.put('Z', 25);

		EVEN_TAB.put('0', 0);
		EVEN_TAB.put('1', 1);
		EVEN_TAB.put('2', 2);
		EVEN_TAB.put('3', 3);
		EVEN_TAB.put('4', 4);
		EVEN_TAB.put('5', 5);
		EVEN_TAB.put('6', 6);
		EVEN_TAB.put('7', 7);
		EVEN_TAB.put('8', 8);
		EVEN_TAB.put('9', 9);

		// tab for odd charecters since first position (from 1)
		ODD_TAB.put('A', 1);
		ODD_TAB.put('B', 0);
		ODD_TAB.put('C', 5);
		ODD_TAB.put('D', 7);
		ODD_TAB.put('E', 9);
		ODD_TAB.put('F', 13);
		ODD_TAB.put('G', 15);
		ODD_TAB.put('H', 17);
		ODD_TAB.put('I', 19);
		ODD_TAB.put('J', 21);
		ODD_TAB.put('K', 2);
		ODD_TAB.put('L', 4);
		ODD_TAB.put('M', 18);
		ODD_TAB.put('N', 20);
		ODD_TAB.put('O', 11);
		ODD_TAB.put('P', 3);
		ODD_TAB.put('Q', 6);
		ODD_TAB.put('R', 8);
		ODD_TAB.put('S', 12);
		ODD_TAB.put('T', 14);
		ODD_TAB.put('U', 16);
		ODD_TAB.put('V', 10);
		ODD_TAB.put('W', 22);
		ODD_TAB.put('X', 25);
		ODD_TAB.put('Y', 24);
		ODD_TAB.put('Z', 23);

		ODD_TAB.put('0', 1);
		ODD_TAB.put('1', 0);
		ODD_TAB.put('2', 5);
		ODD_TAB.put('3', 7);
		ODD_TAB.put('4', 9);
		ODD_TAB.put('5', 13);
		ODD_TAB.put('6', 15);
		ODD_TAB.put('7', 17);
		ODD_TAB.put('8', 19);
		ODD_TAB.put('9', 21);
	}

	public FiscalIdAlgorithm(int id, AlgorithmDefinition algorithmDefinition, String name, AttributeValueType attributeValueType)
	{
		super(id, algorithmDefinition, name, attributeValueType);
	}

	@Override
	protected void loadParameters()
			throws Exception
	{
	}

	@Override
	public Object evaluate(Object entity)
			throws Exception
	{
		Boolean validationResult = false;

		// Anything other than a String, including null, leaves the result false.
		if (entity instanceof String)
		{
			String fiscalId = (String)entity;

			// The shared static matcher is reset to the input on each call; with the anchored
			// pattern, find requires exactly 16 characters of A–Z, 0–9 or underscore, so lowercase
			// input fails here.
			validationResult = FiscalIdAlgorithm.ValidValueMatcher.reset(fiscalId).find();

			// The instance matcher is an extra check applied only when it is set.
			if (validationResult && this._validationRegularExpression != null)
			{
				validationResult = this._validationRegularExpression.reset(fiscalId).find();
			}

			if (validationResult)
			{
				validationResult = checkIsValid(fiscalId);
			}
		}

		return validationResult;
	}

	/**
	 * Example: if the fifteen looked-up values add up to 53, then 53 % 26 = 1, so the code is
	 * valid only if its last character maps to 1 in EVEN_TAB, that is 'B' or '1'.
	 */
	private static boolean checkIsValid(String number)
	{
		char[] digits = parse(number);
		int controlValue = getControlValueFrom(digits);
		int controlSum = getControlSumFrom(digits);

		return validationResultUsing(controlValue, controlSum);
	}

	/**
	 * The odd flag selects ODD_TAB; callers pass isEven of a zero-based index, so the flag is true
	 * for the 1st, 3rd, … characters.
	 */
	private static int getCharValue(char second, boolean odd)
	{
		int firstVal;
		if (odd)
		{
			firstVal = FiscalIdAlgorithm.ODD_TAB.get(second);
		}
		else
		{
			firstVal = FiscalIdAlgorithm.EVEN_TAB.get(second);
		}
		return firstVal;
	}

	private static int getControlSumFrom(char[] digits)
	{
		int controlSum = 0;

		// Covers indices 0 to 14; index 15 holds the control character and stays out of the sum.
		for (int i = 0; i < CONTROL_DIGIT; i++)
		{
			controlSum += getCharValue(digits[i], isEven(i));
		}

		return controlSum;
	}

	private static int getControlValueFrom(char[] digits)
	{
		// Index 15 is odd, so the control character is always looked up in EVEN_TAB.
		return getCharValue(digits[CONTROL_DIGIT], isEven(CONTROL_DIGIT));
	}

	private static boolean isEven(int i)
	{
		return (i % 2) == 0;
	}

	private static char[] parse(String number)
	{
		return number.toUpperCase().toCharArray();
	}

	private static boolean validationResultUsing(int controlValue, int controlSum)
	{
		// Both tables give letters values from 0 to 25, so a remainder modulo 26 can match any
		// control letter.
		return (controlSum % 26) == controlValue;
	}

	/** The valid value matcher. */
	private static final Matcher ValidValueMatcher = Pattern.compile(REGEX).matcher("");
}
