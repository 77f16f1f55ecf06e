package mobile.touch.domain.entity.party;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AddressGeoElementEditMode
{
	Unknown(0),
	Text(1),
	ChoiceFromTheList(2),
	AutocompleteText(3);
	
	 //<editor-fold desc="Private fields">
	
	private static final Map<Integer, AddressGeoElementEditMode> _lookup = new HashMap<>();
	private int _value;
	
	 //</editor-fold>
	
	 //<editor-fold desc="Constructor">
	
	static
	{
		for (AddressGeoElementEditMode attr : EnumSet.allOf(AddressGeoElementEditMode.class))
		{
			// Keyed by value, so values must stay unique.
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	AddressGeoElementEditMode(int value)
	{
		this._value = value;
	}
	
	 //</editor-fold>
	
	/**
	 * Pobiera AddressGeoElementEditMode na podstawie wartości.
	 * @param value Wartość elementu.
	 * @return Element z zadaną wartością lub null.
	 */
	public static AddressGeoElementEditMode getType(int value)
	{
		// Unmapped values return null rather than Unknown. Unknown comes back only for 0.
		return _lookup.get(value);
	}
	
	public int getValue()
	{
		return _value;
	}
	
}
