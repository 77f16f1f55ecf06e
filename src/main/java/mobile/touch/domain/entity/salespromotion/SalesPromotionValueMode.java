/*
 * Maps the stored integer value-mode codes of promotion amounts to enum constants, using a lookup
 * table built once from every constant in the static initializer.
 */
package mobile.touch.domain.entity.salespromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SalesPromotionValueMode
{
    Unknown(0),
    ConstValue(1),
    Formula(2),
    EvaluativeFeature(3);

    private static final Map<Integer, SalesPromotionValueMode> _lookup = new HashMap<Integer, SalesPromotionValueMode>();

    static
    {
        for (SalesPromotionValueMode attr : EnumSet.allOf(SalesPromotionValueMode.class))
            _lookup.put(attr.getValue(), attr);

    }

    private int _value;

    SalesPromotionValueMode(int value)
    {
        this._value = value;
    }

    /**
     * A code with no matching constant, such as 7, resolves to Unknown rather than null.
     */
    public static SalesPromotionValueMode getType(int value)
    {
        SalesPromotionValueMode result = _lookup.get(value);

        if (result == null)
            result = Unknown;

        return result;
    }

    public int getValue()
    {
        return _value;
    }


}
