/*
 * Maps int codes to gift types through a HashMap filled once in the static block; getType falls
 * back to Unknown when the map has no entry, so 7 gives Unknown while 2 gives FreeGift.
 */
package mobile.touch.domain.entity.salespromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SalesPromotionGiftType
{
	Unknown(0),
	Freebie(1),
	FreeGift(2);

    private static final Map<Integer, SalesPromotionGiftType> _lookup = new HashMap<Integer, SalesPromotionGiftType>();

    /**
     * Runs after the constants exist, so EnumSet.allOf sees all three.
     */
    static
    {
        for (SalesPromotionGiftType attr : EnumSet.allOf(SalesPromotionGiftType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

	private int _value;

	SalesPromotionGiftType(int value)
	{
		_value = value;
	}

	public static SalesPromotionGiftType getType(int value)
	{
        SalesPromotionGiftType result = _lookup.get(value);

        if (result == null)
        {
            result = SalesPromotionGiftType.Unknown;
        }

        return result;
	}

	public int getValue()
	{
		return _value;
	}
}
