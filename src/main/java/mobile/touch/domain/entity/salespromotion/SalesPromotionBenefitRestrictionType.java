/*
 * Defines the kinds of benefit restriction, each tied to an integer code. getType resolves a
 * stored code through a lookup filled from every constant when the class loads.
 */
package mobile.touch.domain.entity.salespromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SalesPromotionBenefitRestrictionType
{
	BenefitsCount(1), 
	DifferentBenefitsCount(2);
	
	private static final Map<Integer, SalesPromotionBenefitRestrictionType> _lookup = new HashMap<Integer, SalesPromotionBenefitRestrictionType>();
	
	static
	{
		for (SalesPromotionBenefitRestrictionType attr : EnumSet.allOf(SalesPromotionBenefitRestrictionType.class))
		{
		     _lookup.put(attr.getValue(), attr);
		}
	}
	
	private int _value;
	
	private SalesPromotionBenefitRestrictionType(int value)
	{
		this._value = value;
	}
	
	public static SalesPromotionBenefitRestrictionType getType(int value)
	{
		// There is no fallback constant, so a code with no match, for example 3, returns null.
		return _lookup.get(value);
	}
	
	
	public int getValue()
	{
		return _value;
	}
}
