/*
 * Maps two negative integer codes to the product scope sources Product and ProductCategory through
 * a lookup filled once in the static block.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SurveyProductScopeSource
{
	Product(-3355),
	ProductCategory(-3356);

	private int _value;

	private static final Map<Integer, SurveyProductScopeSource> _lookup = new HashMap<Integer, SurveyProductScopeSource>();

	static
	{
		for ( SurveyProductScopeSource orderSource : EnumSet.allOf(SurveyProductScopeSource.class) )
		{
			_lookup.put(orderSource.getValue(), orderSource);
		}
	}

	private SurveyProductScopeSource(int value)
	{
		_value = value;
	}

	/**
	 * There is no fallback: any value other than the two listed codes returns null.
	 */
	public static SurveyProductScopeSource getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}
}
