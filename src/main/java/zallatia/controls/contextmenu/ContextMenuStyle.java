/*
 * Gives each menu style an integer code, Dialog 1 and List 2, and turns a code back into its
 * style. getStyle reads a static map that is filled once, when the enum class is initialized. It
 * throws LibraryException with a translated message for any unmapped code, such as 0 or 3.
 */
package zallatia.controls.contextmenu;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/***
 * Specyfikacja stylu menu kontekstowego.
 */
public enum ContextMenuStyle {
	/***
	 * Ka¿dorazowo w osobnym oknie otwierana lista z akcji do wykonania.
	 */
			Dialog(1),

	/***
	 * Ekranowa wersja menu.
	 */
	List(2);

	// constants ===================================================================================
	private static final Map<Integer, ContextMenuStyle> _lookup = new HashMap<Integer, ContextMenuStyle>();

	// fields ======================================================================================
	private int _value;

	// properties ==================================================================================
	public int getValue() {
		return _value;
	}

	// constructor =================================================================================
	ContextMenuStyle(int value) {
		_value = value;
	}

	// methods =====================================================================================
	public static ContextMenuStyle getStyle(int value) throws LibraryException {
		// The int is boxed to an Integer key; an absent code gives null.
		ContextMenuStyle style = _lookup.get(value);

		if (style == null) {
			throw new LibraryException(Dictionary.getInstance().translate("a1522613-ece0-41d8-9c68-4d4e0252c21f", "Nieznany styl menu kontekstowego", ContextType.Error));
		}

		return style;
	}

	// static initialization =======================================================================
	static {
		// Static blocks run after the constants are built, so every style is in the map; two
		// styles with the same value would make the later one replace the earlier.
		for (ContextMenuStyle attr : EnumSet.allOf(ContextMenuStyle.class)) {
			_lookup.put(attr.getValue(), attr);
		}
	}
}
