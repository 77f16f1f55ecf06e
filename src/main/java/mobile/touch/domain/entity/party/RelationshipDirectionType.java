/*
 * Maps integer codes to relationship directions, with Unknown (-1) returned for any code that
 * matches no other value.
 */
package mobile.touch.domain.entity.party;

public enum RelationshipDirectionType
{
	Unknown(-1),
	ClientSupplier(0),
	SupplierClient(1);
	
	//region Fields
	
	private int _value;
	
	//endregion
	
	//region Constructors
	
	RelationshipDirectionType(int value)
	{
		_value = value;
	}
	
	//endregion
	
	//region Static Methods
	
	public static RelationshipDirectionType getType(int value)
	{
		RelationshipDirectionType result = Unknown;
		
		// The loop stops at the first match: getType(1) gives SupplierClient, and getType(7) falls
		// through to Unknown.
		for(int i = 0, length = RelationshipDirectionType.values().length; i < length && result == Unknown; i++)
		{
			RelationshipDirectionType tmp = RelationshipDirectionType.values()[i];
			
			if(tmp.getValue() == value)
			{
				result = tmp;
			}
		}
		
		return result;
	}
	
	//endregion
	
	//region Properties
	
	public int getValue()
	{
		return _value;
	}
	
	//endregion
}
