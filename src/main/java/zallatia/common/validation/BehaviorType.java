/*
 * Enum of behavior kinds, each carrying an int code. A map filled once when the class loads turns
 * codes back into constants.
 */
package zallatia.common.validation;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public  enum BehaviorType {
		Unknown(-1),
	    ReadOnly(0),	
	    Required(1),
	    Visible(2),
        TextColor(3);


	    private static final Map<Integer,BehaviorType> _lookup = new LinkedHashMap<Integer,BehaviorType>();

	    private int _value;

	    static {
	         for (BehaviorType attr : EnumSet.allOf(BehaviorType.class))
	              _lookup.put(attr.getValue(), attr);
	    }

	    BehaviorType(int value) {
	    	    this._value = value;
	    }

	    public int getValue() {
	        return _value;
	    }

	    /**
	     * Codes with no constant, such as 7, give Unknown rather than null.
	     */
	    public static BehaviorType getType(int value) {
	    	    BehaviorType result = _lookup.get(value);
	    	    if( result==null ) {
	    	        result = BehaviorType.Unknown;
	        	}
	    	    return result;
	    }
	}
