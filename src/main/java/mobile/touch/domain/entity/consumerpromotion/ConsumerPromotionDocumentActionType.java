/*
 * Maps integer codes 1–3 to the document actions None, SettlePromotion and GenerateCost. A
 * code-to-constant map is filled from all constants when the class loads.
 */
package mobile.touch.domain.entity.consumerpromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConsumerPromotionDocumentActionType
{
    None(1),
    SettlePromotion(2),
    GenerateCost(3);

    private static final Map<Integer, ConsumerPromotionDocumentActionType> _lookup
            = new HashMap<Integer, ConsumerPromotionDocumentActionType>();

    static
    {
        for(ConsumerPromotionDocumentActionType attr : EnumSet.allOf(ConsumerPromotionDocumentActionType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ConsumerPromotionDocumentActionType(int value)
    {
        this._value = value;
    }

    /**
     * Unlike ConsumerPromotionActivityMultiplicity.getType, an unknown code returns null here, so
     * callers must handle null.
     */
    public static ConsumerPromotionDocumentActionType getType(int value)
    {
        return _lookup.get(value);

    }

    public int getValue()
    {
        return this._value;
    }
}
