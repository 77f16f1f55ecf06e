/*
 * Maps integer ids of container-box command libraries to enum constants and back. getType looks an
 * id up in a map filled once when the enum class loads, and returns null for an unknown id.
 */
package neon.core.component.componentmediator;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 *	Identyfikator biblioteki obsługiwanych funkcjonalności typu Command.
 */
public enum ContainerBoxCommendType
{
	/**
	 *	Biblioteka ContainerBoxCommandTypeStandard o ID 0.
	 */
	ContainerBoxCommandTypeStandard(0),
	
	/**
	 *	Biblioteka ContainerBoxCommandTypeBusiness o ID 1.
	 */
	ContainerBoxCommandTypeBusiness(1);

	private int _value;

	ContainerBoxCommendType(int value)
	{
		this._value = value;
	}

	/**
	 * The static block runs after all constants exist, so every constant is in the map.
	 */
	private static final Map<Integer, ContainerBoxCommendType> _lookup = new HashMap<Integer, ContainerBoxCommendType>();
	static
	{
		for (ContainerBoxCommendType attr : EnumSet.allOf(ContainerBoxCommendType.class))
			_lookup.put(attr.getValue(), attr);
	}

	public static ContainerBoxCommendType getType(int value)
	{
		ContainerBoxCommendType result = _lookup.get((Integer) value);
		return result;
	}

	public int getValue()
	{
		return _value;
	}

}
