/*
 * Maps the integer codes 1 and 2 to settlement edit-restriction kinds and back, through getValue
 * and a lookup by code.
 */
package mobile.touch.domain.entity.document.settlement;

/**
 * Typ ograniczenia edycji rozliczenia.
 */
public enum SettlementLimitationType
{
	/**
	 * Brak ograniczen edycji rozliczen.
	 */
	NoRestrictions(1),

	/**
	 * Blokada pelnego rozliczenia.
	 */
	LockFullSettlement(2);

	private int _value;

	SettlementLimitationType(int value)
	{
		_value = value;
	}

	/**
	 * Scans the constants in declaration order and stops at the first match; an unknown code such
	 * as 0 or 3 returns null.
	 */
	public static SettlementLimitationType getSettlementLimitationType(int value)
	{
		SettlementLimitationType result = null;

		SettlementLimitationType[] values = SettlementLimitationType.values();
		int size = values.length;
		for (int i = 0; i < size && result == null; i++)
		{
			SettlementLimitationType tmp = values[i];

			if (tmp.getValue() == value)
			{
				result = tmp;
			}
		}

		return result;
	}

	public int getValue()
	{
		return _value;
	}
}
