/*
 * Pairs the three settlement autocomplete choices with negative integer codes and converts a code
 * back to its constant.
 */
package mobile.touch.domain.entity.document.settlement;

public enum AutocompleteSettlementDocumentParameterValue
{
	NoCompleteSettlement(-3426),
	ProposalTotalSettlement(-3427),
	RequiredTotalSettlement(-3428);
	
	private int _value;
	
	private AutocompleteSettlementDocumentParameterValue(int value)
	{
    	_value = value;
	}
	
	/**
	 * Checks the constants in order, so -3427 returns ProposalTotalSettlement; a code that matches
	 * none, such as 0, returns null.
	 */
	public static AutocompleteSettlementDocumentParameterValue getAutocompleteSettlementDocumentParameterValue(int value)
	{
		AutocompleteSettlementDocumentParameterValue result = null;
		
		AutocompleteSettlementDocumentParameterValue[] values = AutocompleteSettlementDocumentParameterValue.values();
		int size = values.length;
		for (int i=0; (i<size) && (result == null); i++)
		{
			AutocompleteSettlementDocumentParameterValue tmp = values[i];
			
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
