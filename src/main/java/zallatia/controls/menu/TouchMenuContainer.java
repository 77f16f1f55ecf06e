/*
 * Hosts one list of menu rows in a LinearLayout meant to sit inside a PopupWindow the caller
 * supplies. The list view is built at construction. The MenuListAdapter is created on the first
 * reloadAdapter call that has a list and is reused afterwards. It is handed _closeMenuListener, so
 * rows that close the menu dismiss the popup. setWrapContentWidth must be called before the list
 * is set or reloaded to take effect.
 */
package zallatia.controls.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.list.ListView;

import java.util.List;

public class TouchMenuContainer extends LinearLayout
{
    private static final int DividerHeight = 1;
    /**
     * Default list width, replaced by the widest measured row when content wrapping is on.
     */
    private static final int MenuWidth = DisplayMeasure.getInstance().scalePixelLength(280);
    private static final int MenuPadding = 2;
    private PopupWindow _popupWindow;
    private List<MenuItem> _menuItemList;
    private boolean _wrapContentWidth;
    private ListView _menuListView;
    private int _maxItemWidth;
    private MenuListAdapter menuAdapter;
    private OnClickListener _closeMenuListener = new OnClickListener()
    {
	@Override
	public void onClick(View v)
	{
	    hideMenu();
	}
    };

    public TouchMenuContainer(Context context)
    {
	super(context);
	initialize();
    }

    public TouchMenuContainer(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	initialize();
    }

    public TouchMenuContainer(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
	initialize();
    }

    /**
     * Stays 0 until reloadAdapter runs with content wrapping on.
     */
    public int getMaxItemWidth()
    {
	return _maxItemWidth;
    }

    /**
     * Does nothing while no list has been set.
     */
    public void reloadAdapter()
    {
	if (_menuItemList != null)
	{
	    if (menuAdapter == null)
	    {
		menuAdapter = new MenuListAdapter(getContext(), _menuItemList, _closeMenuListener);
		_menuListView.setAdapter(menuAdapter);
	    }
	    else
	    {
	        menuAdapter.notifyDataSetChanged();
	    }
	    if (_wrapContentWidth)
	    {
		// Measures the rows at the adapter's fixed row height and sizes the list to the widest
		// one.
		_maxItemWidth = _menuListView.getMaxItemWidth(menuAdapter, MenuListAdapter.RowHeight);
		_menuListView.setLayoutParams(new LinearLayout.LayoutParams(_maxItemWidth, LayoutParams.MATCH_PARENT));
	    }
	}
    }

    public void setListBackground(int color)
    {
	_menuListView.setBackgroundColor(color);

    }

    public void setListPadding(int left, int top, int right, int bottom)
    {
	_menuListView.setPadding(left, top, right, bottom);
    }

    public void setMenuItemList(List<MenuItem> menuItemList)
    {
	_menuItemList = menuItemList;
	reloadAdapter();
    }

    public void setPopupWindow(PopupWindow popupWindow)
    {
	_popupWindow = popupWindow;
    }

    public void setWrapContentWidth(boolean wrapContentWidth)
    {
	_wrapContentWidth = wrapContentWidth;
    }

    private void createMenuView()
    {
	boolean hasMenuButton = Application.getInstance().getApplication().hasPermanentMenuKey();
	_menuListView = new ListView(getContext());
	_menuListView.setDividerHeight(DividerHeight);
	_menuListView.setLayoutParams(new LinearLayout.LayoutParams(MenuWidth, LayoutParams.MATCH_PARENT));
	_menuListView.setBackgroundColor(Color.GRAY);
	// With a permanent menu key the padding goes at the top and the bottom edge is left flush;
	// otherwise the reverse. MenuPadding is in raw pixels, not scaled.
	if (hasMenuButton)
	{
	    _menuListView.setPadding(MenuPadding, MenuPadding, MenuPadding, 0);
	}
	else
	{
	    _menuListView.setPadding(MenuPadding, 0, MenuPadding, MenuPadding);
	}
	_menuListView.setVerticalScrollBarEnabled(true);
	addView(_menuListView);
    }

    private void hideMenu()
    {
	// With no popup window set, rows that close the menu have no effect.
	if (_popupWindow != null)
	{
	    _popupWindow.dismiss();
	}
    }

    private void initialize()
    {
	createMenuView();
    }
}
