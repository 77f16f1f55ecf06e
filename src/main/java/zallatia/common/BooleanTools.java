/*
 * Parses loosely written strings into booleans and turns booleans into the integers 0 and 1.
 */
package zallatia.common;

public class BooleanTools {

    /**
     * A leading digit decides alone: "0" and "05" give false, "7x" gives true; otherwise the whole
     * string goes to Boolean.parseBoolean, so "TRUE" is true and "yes" is false; null and empty
     * give false.
     */
    public static boolean getBooleanValue(String s) {
        boolean result = false;

        boolean strEmptyOrNull = ((s == null) || (s.isEmpty()));

        if ((s != null) && (!strEmptyOrNull)) {
            char firstChar = s.charAt(0);

            if (Character.isDigit(firstChar)) {
                result = (Integer.parseInt(String.valueOf(firstChar)) != 0);
            } else {
                result = Boolean.parseBoolean(s);
            }
        }

        return result;
    }

    /**
     * A leading digit gives true only when it is above zero, a leading letter gives true whatever
     * follows, so "no" is true, and any other first character falls to Boolean.parseBoolean, so
     * "-1" gives false.
     */
    public static boolean getBooleanValueGreaterThanZero(String s) {
        boolean result = false;

        boolean strEmptyOrNull = ((s == null) || (s.isEmpty()));

        if ((s != null) && (!strEmptyOrNull)) {
            char firstChar = s.charAt(0);

            if (Character.isDigit(firstChar)) {
                result = (Integer.parseInt(String.valueOf(firstChar)) > 0);
            } else if (!Character.isLetter(firstChar)) {
                result = Boolean.parseBoolean(s);
            } else {
                result = true;
            }
        }

        return result;
    }


    public static Integer getIntValue(boolean input) {
        Integer result = 0;

        if (input) {
            result = 1;
        }

        return result;
    }

}
