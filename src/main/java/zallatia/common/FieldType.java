/*
 * Field data types, each with a numeric code and a flag for simple values; String, Decimal, Int
 * and Bool are simple, and the rest are not.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum FieldType {

	String(1, true),
	Decimal(2,true),
	Int(3,true),
	Datetime(4,false),
	Bool(5,true),
	Guid(6, false),
	Image(7, false),
	Object(8, false);

	private int _value;
	private boolean _isSimpleType;
	
    /**
     * Filled once by the static block after the constants exist; getType(3) returns Int, and an
     * unknown code returns null.
     */
    private static final Map<Integer, FieldType> _lookup = new LinkedHashMap<Integer, FieldType>();
    static {
        for (FieldType attr : EnumSet.allOf(FieldType.class))
            _lookup.put(attr.getValue(), attr);
    }
    
	private FieldType(int value, boolean isSimpleType)
	{
		_value = value;
		_isSimpleType = isSimpleType;
	}

	public static FieldType getType(int value)
    {
		FieldType result = _lookup.get(value);	            
		return result;
    }

	public int getValue()
	{
		return _value;
	}	
	
	public boolean isSimpleType(){
		return _isSimpleType;
	}
}
