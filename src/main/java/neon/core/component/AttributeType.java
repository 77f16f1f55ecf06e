/*
 * Maps attribute value kinds to the contiguous codes 1 to 13 and back, through a HashMap filled
 * once in the static block.
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AttributeType
{
	OneOfMany(1),
	ManyOfMany(2),
	Text(3),
	Value(4),
	Quanity(5),
	YesNo(6),
	List(7),
	DateTime(8),
	BinaryValue(9),
	BinaryValuesCollection(10),
	Object(11),
	TechnicalText(12),
	ShortDate(13);

	public int getValue()
	{
		return this._value;
	}

	private AttributeType(int value)
	{
		this._value = value;
	}

	private static final Map<Integer, AttributeType> _lookup = new HashMap<Integer, AttributeType>();
	
	static
	{
		for(AttributeType attr : EnumSet.allOf(AttributeType.class))
			_lookup.put(attr.getValue(), attr);
	}
	
	/**
	 * Returns null for any code outside 1 to 13, e.g. getType(14), instead of throwing.
	 */
	public static AttributeType getType(int value) 
	{
		AttributeType result;
        result = _lookup.get(value);
        return result;
    }
	
	private int _value;
}
