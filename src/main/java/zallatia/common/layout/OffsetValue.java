/*
 * Represents four integer side offsets used for padding or margin. They come from the constructors
 * or from a semicolon-separated string parsed in the order top, right, bottom, left.
 */
package zallatia.common.layout;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class OffsetValue {

    private int _bottom;
    private int _left;
    private int _right;
    private int _top;

    public OffsetValue() {
    }

    public OffsetValue(int left, int top, int right, int bottom) {
        _left = left;
        _top = top;
        _right = right;
        _bottom = bottom;
    }

    /**
     * A null or empty string leaves all four sides at zero instead of failing.
     */
    public OffsetValue(String value) throws LibraryException {
        if (value != null && !value.isEmpty()) {
            parse(value);
        }
    }

    public int getBottom() {
        return _bottom;
    }

    public int getLeft() {
        return _left;
    }

    public int getRight() {
        return _right;
    }

    public int getTop() {
        return _top;
    }

    /**
     * True when at least one side is positive; zero or negative sides count as unset.
     */
    public boolean isNotNull() {
        return _bottom > 0 || _left > 0 || _right > 0 || _top > 0;
    }

    /**
     * Example: "1;2;3;4" gives top 1, right 2, bottom 3, left 4. Fewer than four fields or a
     * non-numeric field is caught and rethrown as LibraryException carrying a translated message
     * and the raw input.
     */
    private void parse(String value) throws LibraryException {
        try {
            String[] values = value.split(";");
            _left = Integer.valueOf(values[3]);
            _top = Integer.valueOf(values[0]);
            _right = Integer.valueOf(values[1]);
            _bottom = Integer.valueOf(values[2]);
        } catch (Exception ex) {
            String message = Dictionary.getInstance()
                    .translate("2c35bd80-b0a9-45fd-860e-d0765ee951d4", "Błąd w danych.", ContextType.Error);
            throw new LibraryException(message, "Padding ma niepoprawny format: " + value, ex);
        }
    }
}
