/*
 * Shows one side's swipe menu as a horizontal row of item views, with a thin themed separator
 * between visible items, and tells the owning SwipeMenuLayout how many items are visible and runs
 * them. Items are appended by addMenuItem; refresh re-reads each item's visibility and updates the
 * separators and the menu background, which follows the first visible item. Item clicks are
 * handled here and then close the owning layout if it is open, while an overflow-type item
 * forwards to the row long-click listener instead of running.
 */
package zallatia.controls.multirowlist.swipemenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeMenuView extends LinearLayout implements View.OnClickListener
{
    /**
     * Width of one item in display-scaled pixels; the owning layout uses it as the drag distance
     * needed to open a multi-item menu.
     */
    public static final int MENU_ITEM_WIDTH = DisplayMeasure.getInstance().scalePixelLength(60);

    /**
     * Separator placed before each item except the first, keyed by that item; the first item has
     * no entry.
     */
    private Map<SwipeMenuItemView, HorizontalSpacer> _spacersMap = new HashMap<SwipeMenuItemView, HorizontalSpacer>();
    private List<SwipeMenuItemView> _swipeMenuItemViews;

    private int _defaultSwipeMenuItemSeparatorColor;
    private OnLongClickListener _rowLongClick;

    private SwipeMenuLayout _swipeMenuLayout;

    /**
     * Whether any item added so far was visible, so addViewItem knows if a new item's separator
     * may show.
     */
    private boolean _wasVisibleItem;
    private int _position;

    public SwipeMenuView(Context context)
    {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        _swipeMenuItemViews = new ArrayList<SwipeMenuItemView>();

        ControlStyle itemStyle = ThemeManager.getInstance().getControlStyle(ControlType.SwipeMenuItem, 1);
        _defaultSwipeMenuItemSeparatorColor = (Integer) itemStyle.getProperty(PropertyType.SeparatorColor);
    }

    public void addMenuItem(SwipeMenuItemView item)
    {
        int id = _swipeMenuItemViews.size();
        _swipeMenuItemViews.add(item);
        addViewItem(item, id);
    }

    public boolean canInvokeOnItemClick()
    {
        // One visible item makes the menu a single swipe action: swiping far enough runs it
        // instead of leaving the menu open.
        return getVisibleItemsCount() == 1;
    }

    public int getPosition()
    {
        return _position;
    }

    public void setPosition(int position)
    {
        _position = position;
    }

    public int getVisibleItemsCount()
    {
        int visibleItemsCount = 0;

        for (SwipeMenuItemView swipeMenuItemView : _swipeMenuItemViews)
            if (swipeMenuItemView.getVisibility() == VISIBLE) visibleItemsCount++;

        return visibleItemsCount;
    }

    /**
     * Runs the first visible item in list order; returns false when none is visible or its
     * selection threw, and the exception goes to ExceptionHandler.
     */
    public boolean invokeOnItemClick()
    {
        SwipeMenuItemView swipeMenuItemView = null;
        int count = _swipeMenuItemViews.size();
        for (int i = 0; swipeMenuItemView == null && i < count; i++)
        {
            SwipeMenuItemView tmp = _swipeMenuItemViews.get(i);
            if (tmp.getVisibility() == VISIBLE)
                swipeMenuItemView = tmp;
        }
        if (swipeMenuItemView != null)
        {
            try
            {
                swipeMenuItemView.selected();
                return true;
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v instanceof SwipeMenuItemView)
        {
            SwipeMenuItemView swipeMenuItemView = (SwipeMenuItemView) v;
            try
            {
                if (swipeMenuItemView.isOverflowMenuItemType())
                {
                    if (_rowLongClick != null)
                        _rowLongClick.onLongClick(v);
                }
                else
                    swipeMenuItemView.selected();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        // Runs for every click, item or not, closing an open menu without running another action.
        if (_swipeMenuLayout.isOpen())
            _swipeMenuLayout.smoothCloseMenu(false);
    }

    /**
     * A separator shows only when its item is visible and an earlier item is too, so there is
     * never a leading or doubled one: with A hidden and B and C visible, only the separator before
     * C shows.
     */
    public void refresh()
    {
        boolean wasVisible = false;

        for (SwipeMenuItemView item : _swipeMenuItemViews)
        {
            item.refresh();
            HorizontalSpacer spacer = _spacersMap.get(item);
            if(spacer != null)
                spacer.setVisible(wasVisible && item.getVisibility() == VISIBLE);

            if (item.getVisibility() == VISIBLE && !wasVisible)
            {
                wasVisible = true;
                setBackgroundColor(item.getBackgroundColor());
            }
        }
        invalidate();
    }

    public void setRowLongClick(OnLongClickListener rowLongClick)
    {
        _rowLongClick = rowLongClick;
    }

    public void setSwipeMenuLayout(SwipeMenuLayout mLayout)
    {
        _swipeMenuLayout = mLayout;
    }

    private void addViewItem(SwipeMenuItemView item, int id)
    {
        // The id is the item's index, so index 0 gets no separator; the 2 px separator's
        // visibility follows the same rule as refresh.
        if (id > 0)
        {
            HorizontalSpacer horizontalSpacer = new HorizontalSpacer(getContext(), _defaultSwipeMenuItemSeparatorColor,
                    _defaultSwipeMenuItemSeparatorColor, 0);
            horizontalSpacer.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
            horizontalSpacer.setVisible(_wasVisibleItem && item.getVisibility() == VISIBLE);
            addView(horizontalSpacer);

            _spacersMap.put(item, horizontalSpacer);
        }
        item.setOnClickListener(this);
        addView(item);

        if(!_wasVisibleItem)
            _wasVisibleItem = item.getVisibility() == VISIBLE;
    }
}
