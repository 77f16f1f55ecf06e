/*
 * Maps promotion condition types to the integer ids they are stored under and back again. Ids run
 * from 1 to 7, one per constant, and getType looks them up in a static map.
 */
package mobile.touch.domain.entity.salespromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Typ warunku promocji, zapisywany jako SalesPromotionConditionTypeId.
 */
public enum SalesPromotionConditionType
{
    Quantitative(1),
    Value(2),
    NumberOfProduct(3),
    ProductSet(4),
    AlwaysTrue(5),
    AllThresholds(6),
    AtLeastOneThreshold(7);

    private static final Map<Integer, SalesPromotionConditionType> _lookup = new HashMap<Integer, SalesPromotionConditionType>();

    /**
     * Runs once when the class initializes, after every constant exists, so getType works from
     * first use; ids outside 1 to 7 find nothing.
     */
    static
    {
        for (SalesPromotionConditionType type : EnumSet.allOf(SalesPromotionConditionType.class))
            _lookup.put(type.getValue(), type);
    }

    private int _value;

    SalesPromotionConditionType(int value)
    {
        this._value = value;
    }

    /**
     * Zwraca null dla identyfikatora, któremu nie odpowiada żaden typ.
     */
    public static SalesPromotionConditionType getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
