/*
 * Column action kinds with integer codes; getType scans values() and returns the matching
 * constant, so getType(1) gives ValueBasedOnColumn and any other code gives null.
 */
package zallatia.common;

public enum ColumnActionType {
	
	ValueBasedOnColumn(1);

	private int _value;

	private ColumnActionType(int i) {
        _value = i;
    }
	
	public int getValue() {
        return _value;
    }
	
	public static ColumnActionType getType(int i) {
		ColumnActionType result = null;
		
        for (ColumnActionType action : values()) {
            if(action.getValue() == i) {
            	result = action;
            	break;
            }
        }
        return result;
    }
}
