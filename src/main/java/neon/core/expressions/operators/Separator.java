/*
 * Maps integer ids to the text placed between joined items, as RowsLabelsOperator uses it. A
 * static lookup table built from every constant resolves an id, unknown ids resolve to NEWLINE,
 * and the OTHERSIGN kind takes its text from the caller.
 */
package neon.core.expressions.operators;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Separator {
    NEWLINE(0, "\n"),
    COMMA(1, ", "),
    SEMICOLON(2, "; "),
    SPACE(3, " "),
    /**
     * OTHERSIGN has no fixed text; getSeparator substitutes the caller's delimiter or a newline.
     */
    OTHERSIGN(4, null);

    // <editor-fold desc="Private static first">

    private static final Map<Integer, Separator> _lookup = new HashMap<Integer, Separator>();

    static {
        // Filled once at class load; ids must be distinct, since a duplicate would overwrite the
        // earlier entry in the map.
        for (Separator d : EnumSet.allOf(Separator.class))
            _lookup.put(d.getValue(), d);
    }

    // </editor-fold>

    // <editor-fold desc="Private members">

    private int _value;
    private String _separator;

    // </editor-fold>

    // <editor-fold desc="Constructors">

    private Separator(int value, String separator) {
        _value = value;
        _separator = separator;
    }

    // </editor-fold>

    // <editor-fold desc="Public getters and setters">

    public static String getSeparator(int separatorTypeId, String otherDelimeter) {
        // getType never returns null, so the switch always receives a constant; for example id 9
        // becomes NEWLINE and yields \n, while id 2 yields "; ".
        Separator separatorType = getType(separatorTypeId);
        String separator = "\n";

        switch (separatorType) {
            case NEWLINE:
            case COMMA:
            case SEMICOLON:
            case SPACE:
                separator = separatorType.getSeparator();
                break;
            case OTHERSIGN:
                // With id 4, a null custom delimiter falls back to \n.
                if (otherDelimeter != null)
                    separator = otherDelimeter;
                else
                    separator = "\n";
                break;
            default:
                separator = "\n";
                break;
        }
        return separator;
    }

    public static Separator getType(int value) {
        Separator result = _lookup.get(value);
        if (result == null)
            result = NEWLINE;
        return result;
    }

    public String getName() {
        return this.toString();
    }

    public String getSeparator() {
        return _separator;
    }

    public int getValue() {
        return _value;
    }

    // </editor-fold>

}
