/*
 * Lists selectable printer options, each with a numeric code, display name and a flag for a
 * physical device. A static map built from all constants at class load resolves codes back to
 * constants.
 */
package zallatia.common.print;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PrinterType {
    /**
     * NONE and PDF are flagged false because they are not physical devices; every other constant
     * is flagged true.
     */
    NONE(-1, "Brak", false),
    ZEBRA_ZQ_510(1, "Zebra ZQ 510", true),
    ZEBRA_MZ_320(2, "Zebra MZ 320", true),
    PDF(3, "PDF", false),
    ZEBRA_RW_420(4, "Zebra RW 420", true),
    DATECS_DPP_450(5, "Datecs DPP-450", true),
    REGO_MTP_58B(6, "REGO MTP 58", true);

    /**
     * Filled once by the static block below; duplicate codes would keep only the last constant.
     */
    private static final Map<Integer, PrinterType> _lookup = new HashMap<Integer, PrinterType>();

    static {
        for (PrinterType attr : EnumSet.allOf(PrinterType.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;
    private String _name;
    private boolean _isPrinter;

    PrinterType(int value, String name, boolean isPrinter) {
        _value = value;
        _name = name;
        _isPrinter = isPrinter;
    }

    /**
     * Returns null for a code with no entry, for example 0.
     */
    public static PrinterType getType(int value) {
        PrinterType result = _lookup.get(value);
        return result;
    }

    public String getName() {
        return _name;
    }

    public int getValue() {
        return _value;
    }

    public boolean isPrinter() {
        return _isPrinter;
    }
}
