/*
 * Maps integer codes 1–3 to document verification modes NoVerification, Warning and Lock. A
 * code-to-constant map is filled from all constants when the class loads.
 */
package mobile.touch.domain.entity.consumerpromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum  ConsumerPromotionDocumentVerificationMode
{
    NoVerification(1),
    Warning(2),
    Lock(3);

    private static final Map<Integer, ConsumerPromotionDocumentVerificationMode> _lookup
            = new HashMap<Integer, ConsumerPromotionDocumentVerificationMode>();

    static
    {
        for(ConsumerPromotionDocumentVerificationMode attr : EnumSet.allOf(ConsumerPromotionDocumentVerificationMode.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    ConsumerPromotionDocumentVerificationMode (int value)
    {
        this._value = value;
    }

    /**
     * Unknown codes return null, with no fallback mode.
     */
    public static ConsumerPromotionDocumentVerificationMode getType(int value)
    {
        return _lookup.get(value);

    }

    public int getValue()
    {
        return this._value;
    }
}
