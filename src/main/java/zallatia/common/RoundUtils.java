/*
 * Decimal rounding helpers. ceil and floor cut a double to a given number of decimals, working on
 * its absolute value. The BigDecimal methods round half up to fixed scales, 0 or 4 places for
 * quantities and 2 for values, and return null for null input.
 */
package zallatia.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class RoundUtils {

	/**
	 * Decimal bounds are thirteen nines with two decimal places; the plain bounds match the int
	 * range.
	 */
	public final static BigDecimal DefaultDecimalMaxValue = new BigDecimal("9999999999999.00");
	public final static BigDecimal DefaultDecimalMinValue = new BigDecimal("-9999999999999.00");

	public final static BigDecimal DefaultMaxValue = new BigDecimal(Integer.MAX_VALUE);
	public final static BigDecimal DefaultMinValue = new BigDecimal(Integer.MIN_VALUE);

	public final static int IntQuantityPrecision = 0;
	public final static int QuantityPrecision = 4;
	public final static int DivisibleQuantityPrecision = 3;
	public final static int DivisibleQuantityPrecision9 = 9;
	public final static int ValuePrecision = 2;

	/**
	 * HALF_UP rounds ties away from zero; round and roundToText use it.
	 */
	public final static RoundingMode Round = RoundingMode.HALF_UP;
	public final static MathContext RoundMathContext = MathContext.DECIMAL128;

	public static BigDecimal ceil(double value, int precision)
	{
		// mul holds one extra digit; dividing the rounded product by 10 and rounding again gives
		// the final digits.
		double mul = Math.pow(10, precision + 1);
		double pom = value;
		boolean negate = false;

		// Rounding the absolute value means negatives round away from zero: ceil(2.5, 0) gives 3.0
		// and ceil(-2.5, 0) gives -3.0.
		if (pom < 0)
			{
				negate = true;
				pom = pom * (-1);
			}

		pom = Math.ceil(Math.ceil(pom * mul) / 10);

		if (negate)
			pom = pom * (-1);

		return BigDecimal.valueOf(pom / (mul / 10));
	}

	public static BigDecimal floor(double value, int precision)
	{
		double mul = Math.pow(10, precision + 1);
		double pom = value;
		boolean negate = false;

		// Working on the absolute value means negatives round toward zero: floor(2.5, 0) gives 2.0
		// and floor(-2.5, 0) gives -2.0.
		if (pom < 0)
		{
			negate = true;
			pom = pom * (-1);
		}

		pom = Math.floor(Math.floor(pom * mul) / 10);

		if (negate)
			pom = pom * (-1);

		return BigDecimal.valueOf(pom / (mul / 10));
	}

	//region - Public open methods -

	public static boolean isValueDecimal(@NonNull BigDecimal value) {

		// Zero is not decimal. Trailing zeros are stripped first, so 1.500 is decimal (scale 1),
		// but 2.00 and 100 (scale -2 after stripping) are not.
		return value.compareTo(BigDecimal.ZERO) != 0 && value.stripTrailingZeros().scale() > 0;
	}

	@Nullable
	public static BigDecimal round(@Nullable BigDecimal value, int precision) {

		BigDecimal result = null;

		if (value != null) {

			// Trace: 2.345 to 2 places gives 2.35 and -2.345 gives -2.35; a precision above the
			// current scale pads with zeros.
			result = value.setScale(precision, Round);
		}

		return result;
	}

	@Nullable
	public static BigDecimal roundIntQuantity(@Nullable BigDecimal value) {

		BigDecimal result = round(value, IntQuantityPrecision);

		return result;
	}

	@Nullable
	public static String roundQuantityToText(@Nullable BigDecimal value) {

		String result = roundToText(value, QuantityPrecision);
		return result;
	}

	@Nullable
	public static BigInteger roundToBigInteger(@Nullable BigDecimal value) {

		BigInteger result = null;

		if (value != null) {

			BigDecimal decimalResult = roundIntQuantity(value);

			if (decimalResult != null) {

				// The value is rounded to scale 0 before conversion, so 2.5 becomes 3 rather than
				// being cut to 2.
				result = decimalResult.toBigInteger();
			}
		}

		return result;
	}

	@Nullable
	public static String roundToText(@Nullable BigDecimal value, @NonNull Integer precision) {

		String result = null;

		if (value != null) {

			BigDecimal decimalResult = value.setScale(precision, Round);
			// toPlainString never uses exponent form, which toString would use for very small
			// values such as 0.0000001.
			result = decimalResult.toPlainString();
		}

		return result;
	}

	@Nullable
	public static BigDecimal roundValue(@Nullable BigDecimal value) {

		BigDecimal result = round(value, ValuePrecision);

		return result;
	}

	@Nullable
	public static String roundValueToText(@Nullable BigDecimal value) {

		String result = roundToText(value, ValuePrecision);

		return result;
	}

	//endregion
}
