/*
 * Image view for one swipe menu action, bound to a context menu entry or standing in for the
 * overflow slot. It takes its background from the entry when one is set, and otherwise from the
 * theme's swipe menu item style. Visibility and enabled state mirror the entry, and disabled items
 * are drawn at half opacity. A title is stored for the view but never drawn.
 */
package zallatia.controls.multirowlist.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.contextmenu.ContextMenuItem;

public class SwipeMenuItemView extends ImageView {

    public static final int SWIPE_MENU_ITEM_STYLE_ID = 1;

    private int _defaultSwipeMenuItemBackground;

    private ContextMenuItem _contextMenuItem;
    private SwipeMenuItemType _swipeMenuItemType;
    private Context _context;
    private String _title;

    //region Constructor

    public SwipeMenuItemView(Context context, SwipeMenuItemType swipeMenuItemType) {
        super(context);
        _context = context;
        _swipeMenuItemType = swipeMenuItemType;

        ControlStyle csMenuItemStyle =
                ThemeManager.getInstance().getControlStyle(
                        ControlType.SwipeMenuItem, SWIPE_MENU_ITEM_STYLE_ID);

        // The theme default is read once, at construction. Later theme changes don't reach
        // existing items.
        _defaultSwipeMenuItemBackground = (Integer) csMenuItemStyle.getProperty(PropertyType.BackgroundColor);
    }

    //endregion
	
	//region Properties

    public Integer getBackgroundColor(){
        // Prefers the bound entry's colour and falls back to the theme default when there is no
        // entry or it has no colour.
        Integer backgroundColor = null;

        if (_contextMenuItem != null) {
            backgroundColor = _contextMenuItem.getBackgroundColor();
        }

        if(backgroundColor == null){
            backgroundColor = _defaultSwipeMenuItemBackground;
        }

        return backgroundColor;
    }

    public Drawable getIcon() {
        return getDrawable();
    }

    public void setIcon(int icon) {
        setImageResource(icon);
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(int resId) {
        setTitle(_context.getString(resId));
    }

	public boolean isOverflowMenuItemType() {
        return _swipeMenuItemType == SwipeMenuItemType.Overflow;
    }
	
	//endregion

	//region Methods

    public void refresh() {
        // Re-reads visibility and enabled state from the entry after it changes. Overflow items
        // have no entry and are left unchanged.
        if (_contextMenuItem != null) {
            setVisibility(_contextMenuItem.isVisible() ? View.VISIBLE : View.GONE);
            setEnabled(_contextMenuItem.isEnabled());
        }
    }

	public boolean selected() throws Exception {
        boolean selected = false;

        // Runs the entry's action only when it is visible and enabled. The returned flag tells the
        // caller whether anything ran. Exceptions from the action pass straight up.
        if ((_contextMenuItem != null) && (_contextMenuItem.isVisible()) && (_contextMenuItem.isEnabled())) {
            _contextMenuItem.selected();
            selected = true;
        }
		
		return selected;
	}
	
	public void setContextMenuItem(ContextMenuItem contextMenuItem) {
		this._contextMenuItem = contextMenuItem;
	}

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Half opacity is the only visual cue that an item is disabled.
        setAlpha(enabled ? 1f : .5f);
    }

	public void setIcon(Drawable icon) {
        setImageDrawable(icon);
    }

	public void setTitle(String title) {
		_title = title;
	} 	
	
	//endregion

    //region Object Implementation Methods

	@Override
	public String toString() {
		// Describes the view's id, title, visibility, enabled state and bound entry.
		StringBuilder result = new StringBuilder();
		result.append("SwipeMenuItem");
		result.append(" id=").append(this.getId());
		result.append("  title=").append(_title);
		result.append("  visible=").append(this.getVisibility() == View.VISIBLE);
		result.append("  enabled=").append(this.isEnabled());
		result.append("  contextMenuItem=").append(_contextMenuItem);
		return result.toString();
	}

    //endregion
}
