/*
 * Compares a typed Number with any value by turning the second value into text and parsing it as
 * the first value's boxed type, so Integer 5 equals the String "5" or Long 5L.
 */
package zallatia.common;

public class NumberEquals {

	//region - Public open methods -

	public static boolean isEqual(Number firstValue, Object secondValue) {

		boolean result = false;

		// Either value null, or a first value of another Number type such as BigDecimal, gives
		// false.
		if (firstValue != null && secondValue != null) {

			if (firstValue instanceof Byte) {

				// Parsing throws NumberFormatException when the text does not fit the type, e.g.
				// Integer 5 against "5.0" or Byte against "300".
				result = firstValue.equals(Byte.valueOf(String.valueOf(secondValue)));
			}
			else if (firstValue instanceof Short) {

				result = firstValue.equals(Short.valueOf(String.valueOf(secondValue)));
			}
			else if (firstValue instanceof Integer) {

				result = firstValue.equals(Integer.valueOf(String.valueOf(secondValue)));
			}
			else if (firstValue instanceof Long) {

				result = firstValue.equals(Long.valueOf(String.valueOf(secondValue)));
			}
			else if (firstValue instanceof Float) {

				result = firstValue.equals(Float.valueOf(String.valueOf(secondValue)));
			} else if (firstValue instanceof Double) {

				result = firstValue.equals(Double.valueOf(String.valueOf(secondValue)));
			}
		}

		return result;
	}
	//endregion
}
