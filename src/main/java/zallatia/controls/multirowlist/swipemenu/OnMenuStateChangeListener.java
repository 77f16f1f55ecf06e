/*
 * Callback given the position of a row whose swipe menu opens or closes.
 */
package zallatia.controls.multirowlist.swipemenu;

public interface OnMenuStateChangeListener {
    void onMenuOpen(int position);
    void onMenuClose(int position);
}
