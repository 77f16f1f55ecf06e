/*
 * Maps each photo history context to a fixed integer code and back, with the reverse lookup held
 * in a map filled once when the enum class loads.
 */
package zallatia.controls.imagereview;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PhotoHistoryContextType {

	None(0),
	Survey(1),
	DocumentLine(2),
    Document(3),
	ConsumerPromotion(4),
	PartyRole(5)
    ;

	private int _value;

	private static final Map<Integer, PhotoHistoryContextType> _lookup = new HashMap<Integer, PhotoHistoryContextType>();

	static {
		for (PhotoHistoryContextType item : EnumSet.allOf(PhotoHistoryContextType.class)) {
			_lookup.put(item.getValue(), item);
        }
    } 

	private PhotoHistoryContextType(int value) {
        _value = value;
    }
	
	/**
	 * Returns null for any code not assigned to a constant, such as 6 or -1.
	 */
	public static PhotoHistoryContextType getType(int value) {
        PhotoHistoryContextType result = _lookup.get(value);
		return result;
	}

	public int getValue() {
		return _value;
	}

}
