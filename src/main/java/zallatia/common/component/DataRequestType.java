/*
 * Maps the integer codes 0 to 7 to data request type constants, using a lookup map filled once
 * when the class loads. getType returns Unknown for any code not listed, such as 8 or -1.
 */
package zallatia.common.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DataRequestType
{
	Unknown(0),
	Entity(1),
	EntityData(2),
	EntityField(3),
	EntityCollectionElement(4),
	AllEntityData(5),
	OnlyData(6),
	OnlyEntities(7);

	private static final Map<Integer, DataRequestType> _lookup = new HashMap<Integer, DataRequestType>();

	static
	{

		for (DataRequestType attr : EnumSet.allOf(DataRequestType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}

	}

	private int _value;

	private DataRequestType(int value)
	{
		_value = value;
	}

	public static DataRequestType getType(int value)
	{
		DataRequestType result = _lookup.get(value);
		if (result == null)
		{
			result = Unknown;
		}
		return result;
	}

	public int getValue()
	{
		return _value;
	}

}
