/*
 * Defines the button appearances, each pairing a lookup value with a style id. getType maps a
 * value back to its constant through a map that is filled once, when the enum class initializes.
 */
package zallatia.common.theme;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum  ButtonStyle {

    /**
     * Standardowy Niebieski
     */
    Blue(3, 2),

    /**
     * Standardowy Szary
     */
    Grey(4, 3),

    /**
     * Standardowy Szary
     */
    Silver(6, 1),

    /**
     * Standardowy Red
     */
    RedSand(9, 4),
    /**
     * Mniejszy Red
     */
    RedSandMini(12, 4),
    /**
     * Mniejszy Przyciemniony
     */
    BlackMini(14, 6),

    /** Transparentny
     */
    Transparent(15, 6),

    /**
     * Transparentny
     */
    ActionBarButton(16, 6),

    /**
     * Przyciski jasnej klawiatury
     */
    KeyboardLight(17, -1),

    /**
     * Przyciski ciemnej klawiatury
     */
    KeyboardDark(18, -1)
    ;

    private final int _styleId;
    private int _value;
    /**
     * Keyed by each constant's value and kept in declaration order. All ten values differ, so no
     * constant replaces another in the map.
     */
    private static final Map<Integer, ButtonStyle> _lookup = new LinkedHashMap<>();

    static {
        for (ButtonStyle attr : EnumSet.allOf(ButtonStyle.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    ButtonStyle(int value, int styleId)
    {
        this._value = value;
        this._styleId = styleId;
    }

    /**
     * Returns null for a value no constant carries; for example, getType(5) gives null, while
     * getType(9) gives RedSand.
     */
    public static ButtonStyle getType(int value){
        ButtonStyle result = _lookup.get(value);
        return result;
    }

    /**
     * The two keyboard constants carry -1 here instead of a positive style id.
     */
    public int getStyleId()
    {
        return _styleId;
    }
    public int getValue()
    {
        return _value;
    }
}
