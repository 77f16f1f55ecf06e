/*
 * Parses decimal ASCII digits from a byte range, multiplying by ten per digit: the characters 125
 * give 1, 12, then 125; a non-positive length gives 0.
 */
package zallatia.replication;

public class IntegerParser
{

	public static int getIntValue(byte[] bytes, int offset, int length)
	{

		int result = 0;
		if (length > 0)
		{
			result = Character.digit(bytes[(offset + 0)], Radix);

			for (int i = 1; (i < length); i++)
			{
				result *= 10;
				result += Character.digit(bytes[(i + offset)], Radix);
			}
		}
		return result;
	}

	private static final int Radix = 10;
}
