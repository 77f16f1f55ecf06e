/*
 * Validates an 11-digit code given as a String. evaluate checks it against a fixed all-digits
 * pattern and an optional instance matcher, then applies a weighted checksum. Digits at even
 * indices count once; digits at odd indices count twice, plus one for each that is 5 or more. The
 * total must be divisible by 10. Non-String input or any failed step yields false.
 */
package mobile.touch.domain.entity.algorithm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.attribute.AttributeValueType;

public class LegalIdAlgorithm
		extends Algorithm
{
	/* The regular expression.*/
	private static final String REGEX = "^[0-9]{11}$";

	public LegalIdAlgorithm(int id, AlgorithmDefinition algorithmDefinition, String name, AttributeValueType attributeValueType)
	{
		super(id, algorithmDefinition, name, attributeValueType);
	}

	@Override
	protected void loadParameters()
			throws Exception
	{
		//Do nothing
	}

	@Override
	public Object evaluate(Object entity)
			throws Exception
	{
		Boolean validationResult = false;

		if (entity instanceof String)
		{
			String legalId = (String)entity;
			// The pattern guarantees exactly 11 digits, so getDigitsFrom can parse each character
			// without a NumberFormatException.
			validationResult = LegalIdAlgorithm.ValidValueMatcher.reset(legalId).find();

			if (validationResult && this._validationRegularExpression != null)
			{
				validationResult = this._validationRegularExpression.reset(legalId).find();
			}

			if (validationResult)
			{
				validationResult = checkIsValid(legalId);
			}
		}

		return validationResult;
	}

	private static boolean checkIsValid(String number)
	{
		int digits[] = getDigitsFrom(number);

		return validationResultUsing(digits);
	}

	/**
	 * Adding 1 for each doubled digit of 5 or more gives the same result modulo 10 as adding the
	 * digits of the doubled value, since 2d − 9 and 2d + 1 differ by 10. Example: 00000000018 has
	 * 1 at index 9 and 8 at index 10, giving 1 × 2 + 8 + 0 = 10, which passes; 00000000019 gives
	 * 11 and fails.
	 */
	private static boolean validationResultUsing(int digits[])
	{
		int multipliedSum = 0;
		int controlSum1 = 0;
		int controlSum2 = 0;

		for (int i = 0; i < digits.length; i++)
		{
			if (isEven(i))
			{
				multipliedSum = multipliedSum + digits[i];
			}
			if (!isEven(i))
			{
				controlSum1 = controlSum1 + digits[i];
				if (digits[i] >= 5 )
				{
					controlSum2 = controlSum2 + 1;
				}
			}
		}
		// controlSum1 is reused to hold the final weighted total.
		controlSum1 = calculateControlSumUsing(multipliedSum, controlSum1, controlSum2);
		return checkFinalConditionFor(controlSum1);
	}

	private static boolean isEven(int i)
	{
		return (i % 2) == 0;
	}

	private static int[] getDigitsFrom(String number)
	{
		int[] result = new int[number.length()];
		for (int i = 0; i < number.length(); i++)
		{
			result[i] = Integer.parseInt(String.valueOf(number.charAt(i)));
		}

		return result;
	}

	private static int calculateControlSumUsing(int multipliedSum, int controlSum1, int controlSum2)
	{
		return controlSum1 * 2 + multipliedSum + controlSum2;
	}

	private static boolean checkFinalConditionFor(int controlSum1)
	{
		return controlSum1 % 10 == 0;
	}

	/** The regular expression. */
	private Matcher _validationRegularExpression;

	/** The valid value matcher. */
	private static final Matcher ValidValueMatcher = Pattern.compile(REGEX).matcher("");
}
