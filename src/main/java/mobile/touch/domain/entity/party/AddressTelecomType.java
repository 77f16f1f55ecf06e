package mobile.touch.domain.entity.party;

public enum AddressTelecomType
{
	Unknown(0),
	LandLinePhone(1),
	CellPhone(2),
	SatellitePhone(3),
	VoiceIpPhone(4);
	
	
	 //<editor-fold desc="Private fields">
	
	private int _value;
	
	 //</editor-fold>
	
	 //<editor-fold desc="Constructor">
	
	AddressTelecomType(int value)
	{
		this._value = value;
	}
	
	 //</editor-fold>
	
	/**
	 * Pobiera AddressTelecomType na podstawie wartości.
	 * 
	 * @param value
	 *            Wartość typu.
	 * @return Typ z zadaną wartością lub Unknown.
	 */
	public static AddressTelecomType getType(int value)
	{
		// Values with no match give Unknown. The loop stops at the first non-Unknown match, and a
		// value of 0 simply scans to the end.
		AddressTelecomType result = AddressTelecomType.Unknown;
		
		int size = AddressTelecomType.values().length;
		for (int i = 0; i < size && result == AddressTelecomType.Unknown; i++)
		{
			AddressTelecomType tmp = AddressTelecomType.values()[i];
			if (tmp.getValue() == value)
			{
				result = tmp;
			}
		}
		
		return result;
	}
	
	public int getValue()
	{
		return this._value;
	}
	
}
