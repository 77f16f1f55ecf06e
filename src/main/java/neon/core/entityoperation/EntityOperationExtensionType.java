/*
 * Maps integer extension type ids to enum constants through a lookup table filled once when the
 * class loads. getType returns Unknown for any id not listed, such as 7 or -1.
 */
package neon.core.entityoperation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum EntityOperationExtensionType
{
	Unknown(0),
	Before (1),
	Instead(2),
	After(3),
	OperationValidate(4);
	
	private int _value;
	private static final Map<Integer, EntityOperationExtensionType> _lookup = new HashMap<Integer, EntityOperationExtensionType>();

	static
	{
		for (EntityOperationExtensionType attr : EnumSet.allOf(EntityOperationExtensionType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	EntityOperationExtensionType(int value)
	{
		_value = value;
	}

	public static EntityOperationExtensionType getType(int value)
	{
		EntityOperationExtensionType result = _lookup.get(value);

		if (result == null)
			result = EntityOperationExtensionType.Unknown;

		return result;
	}

	public int getValue()
	{
		return _value;
	}
}
