/*
 * Maps integer codes to the ways a row can present its context actions. Code 1 is the one the
 * swipe menu creator compares against to turn swiping on.
 */
package zallatia.controls.multirowlist.swipemenu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContextActionPresentationType {
	LongClick (0),
	Swipe (1),
	All (2);
	
	final int _value;
	
	ContextActionPresentationType(int value){
		this._value = value;
	}
	
	int getValue(){
		return this._value;
	}
	
	private static final Map<Integer, ContextActionPresentationType> _lookup = new HashMap<Integer,ContextActionPresentationType>();
	
	static{
		for (ContextActionPresentationType attr : EnumSet.allOf(ContextActionPresentationType.class)){
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	/**
	 * Unknown codes fall back to LongClick. For example, getType(1) returns Swipe and getType(9)
	 * returns LongClick.
	 */
	public static ContextActionPresentationType getType(int value){
		ContextActionPresentationType result = _lookup.get(value);
		if(result == null){
			result = LongClick;
		}
		return result;
	}
}
