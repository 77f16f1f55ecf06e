/*
 * Maps incentive component type codes to enum constants and back, with codes 1 to 5 in declaration
 * order.
 */
package mobile.touch.domain.entity.incentive;

public enum IncentiveComponentType
{
	ValueDefinedByFormula(1),
	ValueDefinedByFormulaReferingToTarget(2),
	ValueForAchievingTargetThreshold(3),
	PercentageOfBaseRateForAchievingTargetThreshold(4),
	ProportionalValueOfAmountForAchievingTargetThreshold(5);

	private int _value;

	private IncentiveComponentType(int value)
	{
		this._value = value;
	}

	/**
	 * Linear search over the constants that stops at the first match; returns null for a null or
	 * unknown code. For example, 3 gives ValueForAchievingTargetThreshold and 9 gives null.
	 */
	public static IncentiveComponentType getType(Integer value)
	{
		IncentiveComponentType result = null;

		if (value != null)
		{
			int itemListLength = IncentiveComponentType.values().length;

			for (int i = 0; i < itemListLength && result == null; i++)
			{
				IncentiveComponentType incentiveComponentTypeItem = IncentiveComponentType.values()[i];

				// value is unboxed here, so the comparison is numeric rather than by reference.
				if (incentiveComponentTypeItem.getValue() == value)
				{
					result = incentiveComponentTypeItem;
				}
			}
		}

		return result;
	}

	public int getValue()
	{
		return _value;
	}
}
