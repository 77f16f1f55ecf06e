/*
 * Enumerates the kinds of attribute value, binds each to a fixed integer code, and maps codes back
 * to constants through a lookup table. The table is filled once when the enum class initializes.
 */
package mobile.touch.domain.entity.attribute;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum AttributeValueType
{
    Unknown(0),
    Text(1),
    Integer(2),
    Decimal(3),
    Boolean(4),
    OneOfMany(5),
    ManyOfMany(6),
    DateTime(7),
    Binary(8),
    BinaryCollection(9),
    Photo(10),
    PhotoCollection(11),
    ShortDate(12),
    Time(13),
    Drawing(14),
    DrawingCollection(15),
    HTMLPresentation(16);

    //region Private Static Fields
    private static final Map<Integer, AttributeValueType> _lookup = new LinkedHashMap<Integer, AttributeValueType>();
    //endregion

    //region Static Constructor
    static
    {
        // The static block runs after every constant is constructed, so getValue already returns
        // each code.
        for (AttributeValueType attr : EnumSet.allOf(AttributeValueType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }
    //endregion

    //region Private Fields
    private int _value;
    //endregion

    //region Constructors
    private AttributeValueType(int value)
    {
        _value = value;
    }
    //endregion

    //region Public Properties
    public static AttributeValueType getType(int value)
    {
        AttributeValueType result = _lookup.get(value);

        // Codes outside the table fall back to Unknown: getType(13) gives Time, and getType(99)
        // gives Unknown, the same result as getType(0).
        if (result == null)
        {
            result = AttributeValueType.Unknown;
        }

        return result;
    }

    public int getValue()
    {
        return _value;
    }
    //endregion
}
