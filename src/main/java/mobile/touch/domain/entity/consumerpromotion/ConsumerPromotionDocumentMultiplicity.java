/*
 * Maps integer codes 1 and 2 to document multiplicities Once and Mulitiple. A lookup map is filled
 * from all constants when the class loads.
 */
package mobile.touch.domain.entity.consumerpromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum  ConsumerPromotionDocumentMultiplicity
{
    Once(1),
    Mulitiple(2);

    private static final Map<Integer, ConsumerPromotionDocumentMultiplicity> _lookup
            = new HashMap<Integer, ConsumerPromotionDocumentMultiplicity>();

    static
    {
        for(ConsumerPromotionDocumentMultiplicity attr : EnumSet.allOf(ConsumerPromotionDocumentMultiplicity.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ConsumerPromotionDocumentMultiplicity(int value)
    {
        this._value = value;
    }

    /**
     * Takes a boxed Integer so that a missing code can be passed. A null input and an unknown code
     * both give null, and neither throws.
     */
    public static ConsumerPromotionDocumentMultiplicity getType(Integer value)
    {
        ConsumerPromotionDocumentMultiplicity result = null;

        if (value != null)
            result = _lookup.get(value);

        return result;

    }

    public int getValue()
    {
        return this._value;
    }

}
