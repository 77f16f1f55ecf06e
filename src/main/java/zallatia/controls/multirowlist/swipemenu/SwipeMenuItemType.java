package zallatia.controls.multirowlist.swipemenu;

/**
 * Overflow stands in for swipe items beyond the menu limit.
 */
public enum SwipeMenuItemType {
	Normal,
	Overflow	
}
