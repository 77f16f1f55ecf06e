package neon.core;

/**
 * Typy źródła pozyskania danych binarnych
 */

public enum BinarySourceType
{
	/**
	 * Nieznany typ
	 */
	Unknown(0),
	
	/**
	 * Podpięcie pod atrybut Neonowy
	 */
	NeonAttribute(1),
	
	/**
	 * Podpięcie pod atrybut biznesowy
	 */
	BusinessAttribute(2),
	
	/**
	 * Podpięcie do elementu ankiety biznesowej
	 */
	SurveyPhotos(3);
	
	private int _value;
	
	/**
	 * Konstruktor wyliczenia.
	 * @param value Wartość z ENUMa.
	 */
	private BinarySourceType(int value)
	{
		_value = value;
	}

	/**
	 * Wartość liczbowa z ENUMa.
	 */
	public int getValue()
	{
		return _value;
	}

	/**
	 * Metoda ta inicjuje ENUMa, na podstawie wartości, która jest spersistowana w bazie danych.
	 * @param value Wartość przechowywana w postaci liczbowej z ENUMa.
	 */
	public static BinarySourceType getType(int value)
	{
		BinarySourceType types = BinarySourceType.Unknown;
		
		int typesCount = BinarySourceType.values().length;
		
		for (int i = 0; i < typesCount && types == BinarySourceType.Unknown; i++)
		{
			BinarySourceType type = BinarySourceType.values()[i];
			
			if (type.getValue() == value)
			{
				types = type;
			}
		}
		
		return types;
	}
}
