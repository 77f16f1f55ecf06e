/*
 * Maps integer codes 1 and 2 to the document link types ConsumerPromotionRealization and
 * CentralConsumerPromotion. A lookup map is filled from all constants when the class loads.
 */
package mobile.touch.domain.entity.consumerpromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConsumerPromotionDocumentLinkType
{
    ConsumerPromotionRealization(1),
    CentralConsumerPromotion(2);


    private static final Map<Integer, ConsumerPromotionDocumentLinkType> _lookup
            = new HashMap<Integer, ConsumerPromotionDocumentLinkType>();

    static
    {
        for(ConsumerPromotionDocumentLinkType attr : EnumSet.allOf(ConsumerPromotionDocumentLinkType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ConsumerPromotionDocumentLinkType(int value)
    {
        this._value = value;
    }

    /**
     * Unknown codes return null rather than a default constant.
     */
    public static ConsumerPromotionDocumentLinkType getType(int value)
    {
        return _lookup.get(value);

    }

    public int getValue()
    {
        return this._value;
    }
}
