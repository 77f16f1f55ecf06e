/*
 * Enumerates whether a category takes one activity (code 1) or many (code 2). A static map from
 * code to constant is built from all constants when the class loads, and getType reads it.
 */
package mobile.touch.domain.entity.consumerpromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConsumerPromotionActivityMultiplicity
{
    One(1),
    Many(2);

    private static final Map<Integer, ConsumerPromotionActivityMultiplicity> _lookup
            = new HashMap<Integer, ConsumerPromotionActivityMultiplicity>();

    static
    {
        for(ConsumerPromotionActivityMultiplicity attr : EnumSet.allOf(ConsumerPromotionActivityMultiplicity.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ConsumerPromotionActivityMultiplicity(int value)
    {
        this._value = value;
    }

    /**
     * Unknown codes fall back to One instead of null; for example, getType(5) returns One.
     */
    public static ConsumerPromotionActivityMultiplicity getType(int value)
    {
        ConsumerPromotionActivityMultiplicity result = _lookup.get(value);

        if (result == null)
            result = One;

        return result;

    }

    public int getValue()
    {
        return this._value;
    }



}
