/*
 * Names the sliding drawer color styles, each paired with an int code; getType maps a code back to
 * a style.
 */
package zallatia.controls.multirowlist;

public enum SlidingDrawerStyle {
    Blue(0),
    Yellow(1),
    Red(1),
    Black(2);

    private int _value;

    SlidingDrawerStyle(int value) {
        _value = value;
    }

    /**
     * Scans in declaration order and returns the first match, so code 1 yields Yellow, never Red;
     * an unknown code returns null.
     */
    public static SlidingDrawerStyle getType(int value) {
        int length;
        SlidingDrawerStyle result, tmp;

        result = null;
        length = values().length;
        for (int i = 0; i < length && result == null; i++) {
            tmp = values()[i];
            if (tmp.getValue() == value)
                result = tmp;
        }
        return result;
    }

    public int getValue() {
        return _value;
    }
}
