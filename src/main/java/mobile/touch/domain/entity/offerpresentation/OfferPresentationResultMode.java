/*
 * Lists the result modes of an offer presentation, each with a fixed int code, and maps a code
 * back to its constant through a lookup table filled once when the enum class loads.
 */
package mobile.touch.domain.entity.offerpresentation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum OfferPresentationResultMode
{
    None(1),
    Manual(2),
    Automatic(3);
    
    private int _value;
    
    OfferPresentationResultMode(int value) 
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    private static final Map<Integer, OfferPresentationResultMode> _lookup  = new HashMap<Integer, OfferPresentationResultMode>();
    
    static
    {
        for (OfferPresentationResultMode attr : EnumSet.allOf(OfferPresentationResultMode.class))
        {
             _lookup.put(attr.getValue(), attr);
        }
    }

    /**
     * Returns null for a code with no constant, e.g. 4; a code of 2 gives Manual.
     */
    public static OfferPresentationResultMode getType(int value)
    {
        return _lookup.get(value);
    }
    
}
