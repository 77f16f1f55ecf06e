/*
 * Enumerates three scanner action modes, each with a numeric code, and resolves a code back to its
 * constant through a table filled once in the static block. Codes outside 1 to 3 fall back to
 * LackAction rather than null.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BarcodeScannerActionMode
{
    LackAction(1),
    MarkPresence(2),
    IncreaseAmount(3);

    // <editor-fold desc="Private fields and properties">

    private int _type;

    // </editor-fold>

    // <editor-fold desc="Constructors">

    BarcodeScannerActionMode(int type)
    {
        _type = type;
    }

    // </editor-fold>

    // <editor-fold desc="Static initialization">

    private static final Map<Integer, BarcodeScannerActionMode> _lookup = new HashMap<Integer, BarcodeScannerActionMode>();

    static
    {
        for (BarcodeScannerActionMode attr : EnumSet.allOf(BarcodeScannerActionMode.class))
        {
            _lookup.put(attr.getType(), attr);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Public methods">

    public static BarcodeScannerActionMode getType(int type)
    {
        // For example getType(2) gives MarkPresence and getType(0) gives LackAction.
        BarcodeScannerActionMode barcodeScannerActionMode = _lookup.get(type);

        if (barcodeScannerActionMode == null)
        {
            barcodeScannerActionMode = LackAction;
        }

        return barcodeScannerActionMode;
    }

    public int getType()
    {
        return _type;
    }

    // </editor-fold>
}
