/*
 * Formats byte counts as short text with binary units, where 1 kB is 1024 B. The whole-number
 * formatters change unit only above ten units and cut off the remainder, returning either one
 * string or a {number, unit} pair. The fractional formatters change unit above one unit and show
 * one locale-formatted decimal. The int and long overloads use the same thresholds.
 */
package zallatia.common;

import java.text.NumberFormat;

public class SizeCalculator {

    private static final int _kiloByte = 1024;
    /**
     * 1024 * 1024 = 1 048 576, well inside int range, so 10 * _megaByte cannot overflow.
     */
    private static final int _megaByte = _kiloByte * _kiloByte;

    //region - Public open methods -

    public static String byteToDisplayByte(int bytes) {

        StringBuilder builder = new StringBuilder();

        // The comparison is strict: exactly 10 MB (10 485 760 bytes) still prints as "10240 kB",
        // and 15 000 000 bytes prints as "14 MB" because integer division cuts off the fraction.
        // Zero and negative counts fall through to the byte branch.
        if (bytes > (10 * _megaByte)) {

            builder.append(bytes / _megaByte);
            builder.append(" MB");
        } else if (bytes > (10 * _kiloByte)) {

            builder.append(bytes / _kiloByte);
            builder.append(" kB");
        } else {

            builder.append(bytes);
            builder.append(" B");
        }

        String result = builder.toString();

        return result;
    }

    public static String byteToDisplayByte(long bytes) {

        StringBuilder builder = new StringBuilder();

        // The int constants are widened to long here, so counts beyond int range take the MB
        // branch normally.
        if (bytes > (10 * _megaByte)) {

            builder.append(bytes / _megaByte);
            builder.append(" MB");
        } else if (bytes > (10 * _kiloByte)) {

            builder.append(bytes / _kiloByte);
            builder.append(" kB");
        } else {

            builder.append(bytes);
            builder.append(" B");
        }

        return builder.toString();
    }

    public static String[] byteToDisplayByteWithUnit(Integer bytes) {

        // Index 0 holds the number as text and index 1 the unit, without the separating space used
        // by byteToDisplayByte.
        String[] result = new String[2];

        // bytes is unboxed for the comparison, so a null Integer throws NullPointerException.
        if (bytes >(10 * _megaByte)) {
            result[0] = Integer.valueOf(bytes / _megaByte).toString();
            result[1] = "MB";
        } else if (bytes > (10 * _kiloByte)) {
            result[0] = Integer.valueOf(bytes / _kiloByte).toString();
            result[1] = "kB";
        } else {
            result[0] = bytes.toString();
            result[1] = "B";
        }

        return result;
    }


    public static String[] byteToDisplayByteWithUnit(long bytes) {

        String[] result = new String[2];

        if (bytes > (10 * _megaByte)) {
            result[0] = Long.valueOf(bytes / _megaByte).toString();
            result[1] = "MB";
        } else if (bytes > (10 * _kiloByte)) {
            result[0] = Long.valueOf(bytes / _kiloByte).toString();
            result[1] = "kB";
        } else {
            result[0] = Long.valueOf(bytes).toString();
            result[1] = "B";
        }

        return result;
    }

    public static String byteToDisplayFloatByte(int bytes) {

        // getInstance follows the default locale, so the decimal separator may be a comma; exactly
        // one fraction digit is shown.
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        StringBuilder builder = new StringBuilder();

        // Thresholds here are one unit, not ten: 1536 bytes gives "1.5 kB", 3 000 000 gives about
        // 2.86 and prints "2.9 MB", and exactly 1024 stays "1024 B".
        if (bytes > _megaByte) {

            float result = (float)bytes / (float)_megaByte;

            builder.append(formatter.format(result));
            builder.append(" MB");
        } else if (bytes > _kiloByte) {

            float result = (float)bytes / (float)_kiloByte;

            builder.append(formatter.format(result));
            builder.append(" kB");
        } else {

            builder.append(bytes);
            builder.append(" B");
        }

        String result = builder.toString();

        return result;
    }

    public static String byteToDisplayFloatByte(long bytes) {

        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        StringBuilder builder = new StringBuilder();

        // Same one-unit thresholds as the int overload, with the long count cast to float before
        // dividing.
        if (bytes > _megaByte) {

            float result = (float)bytes / (float)_megaByte;

            builder.append(formatter.format(result));
            builder.append(" MB");
        } else if (bytes > _kiloByte) {

            float result = (float)bytes / (float)_kiloByte;

            builder.append(formatter.format(result));
            builder.append(" kB");
        } else {

            builder.append(bytes);
            builder.append(" B");
        }

        String result = builder.toString();

        return result;
    }

    //endregion
}
