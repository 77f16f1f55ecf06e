/*
 * Lists the four default modes for communication goals with codes -1 to 2, and getType converts a
 * code back to its constant.
 */
package mobile.touch.domain.entity.communication;

public enum CommunicationGoalDefaultMode
{
	CommunicationGoalDefaultModeUndefined(-1),
	CommunicationGoalDefaultModeNone(0),
	CommunicationGoalDefaultModeYes(1),
	CommunicationGoalDefaultModeNo(2);
	
	private int _value;
	
	private CommunicationGoalDefaultMode(int value)
	{
		_value = value;
	}
	

	/*
	 * Get CommunicationGoalDefaultMode by value.
	 */
	public static CommunicationGoalDefaultMode getType(int value)
	{
		CommunicationGoalDefaultMode result = null;
		int size = CommunicationGoalDefaultMode.values().length;
		
		// A linear scan that stops at the first match: getType(-1) returns
		// CommunicationGoalDefaultModeUndefined, and an unknown code such as 3 returns null.
		for(int i = 0; i < size && result == null; i++)
		{
			CommunicationGoalDefaultMode tmp = CommunicationGoalDefaultMode.values()[i];
			
			if(tmp.getValue() == value)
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
