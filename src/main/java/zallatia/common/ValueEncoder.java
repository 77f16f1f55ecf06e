package zallatia.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ValueEncoder
{
	private static final String DefaultAlgorithm = "SHA-1";

	public static String encode(String value) throws NoSuchAlgorithmException
	{
		return encode(value, DefaultAlgorithm);
	}

	/**
	 * Returns the digest of the UTF-8 bytes of value as lowercase hex, e.g. 40 characters for
	 * SHA-1; null stays null.
	 */
	public static String encode(String value, String algorithm) throws NoSuchAlgorithmException
	{
		String result = null;

		if (value != null)
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder(hash.length * 2);

			for (byte b : hash)
			{
				builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}

			result = builder.toString();
		}

		return result;
	}
}
