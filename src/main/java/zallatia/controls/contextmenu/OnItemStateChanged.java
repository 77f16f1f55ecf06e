package zallatia.controls.contextmenu;

/***
 * Interfejs okreœlaj¹cy stworzenie w³asnego callbacka dla zmiany stanu
 * kontrolki <code>ContextMenuItem</code> (tj. disable, enabled, hide, show).
 */
public interface OnItemStateChanged {

	/**
	 * Called after an item's enabled or visible state changes; the receiver rereads the item.
	 */
	void stateChanged();
}
