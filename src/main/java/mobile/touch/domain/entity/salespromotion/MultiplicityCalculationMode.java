/*
 * Defines how a multiplicity is calculated, each mode tied to an integer code. getMode resolves a
 * nullable stored code through a lookup built from every constant.
 */
package mobile.touch.domain.entity.salespromotion;

import android.support.annotation.Nullable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MultiplicityCalculationMode
{
	MINIMUM(1),
	MAXIMUM(2),
	SUM(3);


	private static final Map<Integer, MultiplicityCalculationMode> _lookup = new HashMap<>();


	static
	{
		for (final MultiplicityCalculationMode attr : EnumSet.allOf(MultiplicityCalculationMode.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}


	private int _value;


	MultiplicityCalculationMode(final int value)
	{
		this._value = value;
	}


	@Nullable
	public static MultiplicityCalculationMode getMode(@Nullable final Integer value)
	{
		// A null code returns null before the map is consulted. A code with no constant, such as
		// 4, also yields null.
		return value == null ? null : _lookup.get(value);
	}


	public int getValue()
	{
		return this._value;
	}
}
