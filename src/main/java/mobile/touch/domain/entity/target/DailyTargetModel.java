/*
 * Lists the daily target models with fixed codes 1 to 3. A static map built from all constants
 * turns a code back into its model, and getType returns Empty for unknown codes such as 7.
 */
package mobile.touch.domain.entity.target;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DailyTargetModel
{
	Empty(1),
	OnBasisOfVisits(2),
	OnBasisOfWorker(3);

	private int _value;
	private static final Map<Integer, DailyTargetModel> _lookup = new HashMap<Integer, DailyTargetModel>();

	DailyTargetModel(int value)
	{
		_value = value;
	}

	/**
	 * This block runs after the constants are created, so every code is in the map before getType
	 * can be called.
	 */
	static
	{
		for (DailyTargetModel attr : EnumSet.allOf(DailyTargetModel.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	public static DailyTargetModel getType(int value)
	{
		DailyTargetModel result = _lookup.get(value);
		if (result == null)
		{
			result = Empty;
		}
		return result;
	}

	public int getValue()
	{
		return _value;
	}
}
