/*
 * Represents a length paired with a pixel, percent or millimetre unit. It is built from numbers or
 * from text such as "12 px", where the unit is found by substring and the number by stripping
 * every unit suffix.
 */
package zallatia.common.layout;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class Unit {

    private final String millimeterString = "mm";
    private final String percentString = "%";
    private final String pixelString = "px";
    /**
     * Placeholder until a constructor assigns a real length; every constructor shown overwrites
     * it.
     */
    private int _length = -2;
    private UnitType _unitType = UnitType.Pixel;

    public Unit(int length) {
        _length = length;
        _unitType = UnitType.Pixel;
    }

    public Unit(int length, UnitType unitType) {
        _length = length;
        _unitType = unitType;
    }

    public Unit(String string) throws LibraryException {
        setValue(string);
    }

    public int getLength() {
        return _length;
    }

    public UnitType getUnitType() {
        return _unitType;
    }

    /**
     * The unit type is parsed first, so an unknown suffix throws before the length changes. A bad
     * number after a known suffix still replaces the type and then throws NumberFormatException.
     */
    public void setValue(String value) throws LibraryException {
        _unitType = parseUnitType(value);
        _length = parseLength(value);
    }

    private int parseLength(String value) {
        // Example: "50 %" becomes "50 " after stripping, then trim and parseInt give 50.
        int result = Integer.parseInt(value.replace(pixelString, "").replace(percentString, "").replace(millimeterString, "").trim());
        return result;
    }

    private UnitType parseUnitType(String value) throws LibraryException {
        UnitType result;

        // Checks run in the order px, %, mm, so the first suffix found wins; text with none of
        // them throws LibraryException.
        if (value.contains(pixelString))
            result = UnitType.Pixel;
        else if (value.contains(percentString))
            result = UnitType.Percent;
        else if (value.contains(millimeterString))
            result = UnitType.Millimeter;
        else
            throw new LibraryException(Dictionary.getInstance().translate("a04f8e50-dbbf-4f01-9e50-61412f4d1fd3", "Nieznany typ jednostki.", ContextType.Error));

        return result;
    }
}
