package zallatia.common;

import org.apache.http.util.EncodingUtils;

/**
 * Class for encoding and decoding strings in the UTF-8 charset
 */
public final class CharsetEncoder {
    /**
     * The same charset is used in both directions so encode and decode round-trip.
     */
    private static final String charset = "UTF-8";

    /**
     * Returns a string decoded from the UTF-8 byte array
     *
     * @param data UTF-8 encoded bytes
     * @return Decoded string
     */
    public static String decode(byte[] data) {
        return EncodingUtils.getString(data, charset);
    }

    /**
     * Decodes only length bytes starting at offset within data.
     */
    public static String decode(byte[] data, int offset, int length) {
        return EncodingUtils.getString(data, offset, length, charset);
    }

    /**
     * Returns a byte array of string and indicated charset
     *
     * @param data Content of string
     * @return UTF-8 encoded bytes
     */
    public static byte[] encode(String data) {
        return EncodingUtils.getBytes(data, charset);
    }
}
