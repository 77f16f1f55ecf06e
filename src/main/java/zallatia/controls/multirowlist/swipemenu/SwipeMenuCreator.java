/*
 * Wraps a row's content view in a SwipeMenuLayout and, when swipe presentation is asked for, fills
 * its two side menus from the context menu entries flagged for swiping. The first flagged entry
 * goes alone into the menu passed as the right view. Later entries go into the other menu, capped
 * at five. When more than five entries are flagged, the fifth slot becomes an overflow item and
 * the rest are dropped. The same context menu and long-click listener are shared by every row this
 * creator builds.
 */
package zallatia.controls.multirowlist.swipemenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.controls.R;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;

import java.util.List;

public class SwipeMenuCreator {
	//region Fields
	
    private static final int MAX_MENU_ITEMS = 5;

	private final View.OnLongClickListener _rowLongClick;
	private final ContextMenu _contextMenu;
	private final Context _context;
	
	//endregion
	
	//region Constructor

	public SwipeMenuCreator(Context context, ContextMenu contextMenu , View.OnLongClickListener rowLongClick) {
		_context = context;
		_contextMenu = contextMenu;
		_rowLongClick = rowLongClick;
	}
	
	//endregion
	
	//region Methods
	
	public SwipeMenuLayout createView(View contentView, int displayItemType) {
        SwipeMenuView leftSwipeMenuView = null;
        SwipeMenuView rightSwipeMenuView = null;

		// Without a context menu or swipe mode, both menu views stay null and the layout only
		// wraps the content.
		if((_contextMenu != null) && (displayItemType == ContextActionPresentationType.Swipe.getValue())) {
			List<ContextMenuItem> contextMenuItems = _contextMenu.getContextMenuItems();
			int index = 0;
			
			boolean overflowMenu = false;
			int swipeMenuItemCount = 0;
			for(ContextMenuItem contextMenuItem : contextMenuItems) {
				if(contextMenuItem.isInSwipeMenu()){
					++swipeMenuItemCount;
				}
			}
			// Example: seven flagged entries set overflow. Entry 0 goes right, entries 1 to 3 go
			// to the other menu, slot 4 becomes the overflow item, and entries 5 and 6 are
			// skipped.
			if(swipeMenuItemCount > MAX_MENU_ITEMS){
				overflowMenu = true;
			}
			
			// index walks all context menu items, swipeIndex counts only those shown in the swipe menu
			int swipeIndex = 0;
			boolean firstVisibleMenuItem = false;
			// Stops after the last flagged entry. Index keeps advancing over unflagged entries
			// between them.
			while(swipeIndex < swipeMenuItemCount) {
				ContextMenuItem contextMenuItem = contextMenuItems.get(index);
				
				if(contextMenuItem.isInSwipeMenu()) {
					SwipeMenuItemView swipeMenuItemView;
					
					// Past the cap, only slot 4 adds the overflow item. That menu always exists by
					// then, because slot 1 created it.
					if(overflowMenu && (swipeIndex >= (MAX_MENU_ITEMS - 1))){
						if(swipeIndex == (MAX_MENU_ITEMS - 1)){
							swipeMenuItemView = this.createOverflowMenuMenuItem(swipeIndex);
							leftSwipeMenuView.addMenuItem(swipeMenuItemView);
						}
					}
					else{					
						swipeMenuItemView = this.createNormalMenuItem(contextMenuItem, swipeIndex);
						// Slot 0 alone fills the right menu, which takes that item's background
						// colour.
						if(swipeIndex == 0){
							if(rightSwipeMenuView == null){
								rightSwipeMenuView = new SwipeMenuView(_context);
							}
							rightSwipeMenuView.addMenuItem(swipeMenuItemView);
							rightSwipeMenuView.setBackgroundColor(swipeMenuItemView.getBackgroundColor());
						}
						else{
							if(leftSwipeMenuView == null){
								leftSwipeMenuView = new SwipeMenuView(_context);
								leftSwipeMenuView.setGravity(Gravity.END);
							}
							leftSwipeMenuView.addMenuItem(swipeMenuItemView);
							// That menu takes the colour of its first visible item. Hidden items,
							// which are added with GONE, don't count.
							if((!firstVisibleMenuItem) && (swipeMenuItemView.getVisibility() == View.VISIBLE)){
								leftSwipeMenuView.setBackgroundColor(swipeMenuItemView.getBackgroundColor());
								firstVisibleMenuItem = true;
							}
						}
					}
					++swipeIndex;
				}
				++index;
			}
		}
		
		SwipeMenuLayout swipeMenuLayout = new SwipeMenuLayout(contentView, leftSwipeMenuView, rightSwipeMenuView);
		swipeMenuLayout.setRowLongClick(_rowLongClick);
		// Swiping is allowed under the same condition that built the menus.
		swipeMenuLayout.setSwipeEnable((_contextMenu != null) && (displayItemType == ContextActionPresentationType.Swipe.getValue()));
		
		return swipeMenuLayout;
	}
	
	/**
	 * Builds one menu item view of fixed width and full row height. Its id is set to the slot
	 * index, so it is unique within one row.
	 */
	private SwipeMenuItemView createMenuItem(ContextMenuItem contextMenuItem, SwipeMenuItemType swipeMenuItemType, int pos) {
		SwipeMenuItemView swipeMenuItemView = new SwipeMenuItemView(_context, swipeMenuItemType);
		swipeMenuItemView.setId(pos);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                SwipeMenuView.MENU_ITEM_WIDTH,
                ViewGroup.LayoutParams.MATCH_PARENT);
		swipeMenuItemView.setLayoutParams(params);
		
		swipeMenuItemView.setContextMenuItem(contextMenuItem);
		
		CharSequence title = null;

        // The overflow item has no context menu entry, so it shows only the built-in overflow
        // icon, keeps a null title and falls back to the theme background.
        if (swipeMenuItemType == SwipeMenuItemType.Overflow) {
            swipeMenuItemView.setImageResource(R.drawable.swipe_menu_action_overflow);
        } else {
            title = contextMenuItem.getText();
            Drawable icon = contextMenuItem.getSwipeImage();

            swipeMenuItemView.setIcon(icon);
            swipeMenuItemView.setEnabled(contextMenuItem.isEnabled());
            swipeMenuItemView.setVisibility(contextMenuItem.isVisible() ? View.VISIBLE : View.GONE);
        }

		if(title != null) {
			swipeMenuItemView.setTitle(title.toString());
		}

		// Needs the context menu entry set above, so that the entry's own colour wins over the
		// theme default.
		swipeMenuItemView.setBackground(new ColorDrawable(swipeMenuItemView.getBackgroundColor()));
                   
        swipeMenuItemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        return swipeMenuItemView;
	}

	private SwipeMenuItemView createNormalMenuItem(ContextMenuItem contextMenuItem, int pos) {
        return createMenuItem(contextMenuItem, SwipeMenuItemType.Normal, pos);
    }
	
	private SwipeMenuItemView createOverflowMenuMenuItem(int pos) {
        // A null entry makes the item overflow-only. Its refresh then does nothing, and its
        // selected() returns false.
        return createMenuItem(null, SwipeMenuItemType.Overflow, pos);
    }
	
	//endregion
}
