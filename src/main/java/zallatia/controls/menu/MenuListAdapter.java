/*
 * Binds a list of MenuItem objects to menu rows and applies row clicks back to those items.
 * getView builds each row once as a Panel holding a Label and a CheckBox. It keeps those views in
 * a ViewHolder on the row's default tag and stores the bound item under the MenuItemTag key. The
 * shared click listener reads that keyed tag and updates checked state through
 * handleMenuItemClicked. It then runs the item's own listener and either redraws the list or calls
 * the close listener given to the constructor. Text colours and backgrounds come from the theme's
 * MenuItem style.
 */
package zallatia.controls.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.IControl;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.CheckBox;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.buttons.ButtonStyleFactory;
import zallatia.controls.events.OnSingleClickListener;

import java.util.List;

public class MenuListAdapter extends BaseAdapter
{
    /**
     * Scaled once when the class loads; TouchMenuContainer also reads it when measuring rows.
     */
    public static final int RowHeight = DisplayMeasure.getInstance().scalePixelLength(50);
    private static final int DrawablePadding = DisplayMeasure.getInstance().scalePixelLength(8);
    private static final int LeftPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int MenuItemTag = R.id.item;
    /**
     * Pressed, Normal and Disabled are array indices, used by both createColorStateList and
     * getMenuBackgroundDrawables, so both build their arrays in the same order.
     */
    private static final int Pressed = 0;
    private static final int Normal = 1;
    private static final int Disabled = 2;
    private static final float MenuItemTextSize = 14;
    private Context _context;
    private List<MenuItem> _menuItemList;
    /**
     * One listener is shared by every row; it finds its item through the row's keyed tag, so it
     * follows whichever item the row was last bound to.
     */
    private OnSingleClickListener _menuItemClickListener = new OnSingleClickListener()
    {
	@Override
	public void onSingleClick(View v)
	{

	    try
	    {
		MenuItem item = (MenuItem) v.getTag(MenuItemTag);
		MenuListAdapter.this.handleMenuItemClicked(v, item);
	    }
	    catch (Exception ex)
	    {
		ExceptionHandler.handleException(ex);
	    }

	}
    };
    View.OnClickListener _closeMenuListener;

    public MenuListAdapter(Context context, List<MenuItem> menuItemList, View.OnClickListener closeMenuListener)
    {
	_context = context;
	_menuItemList = menuItemList;
	_closeMenuListener = closeMenuListener;
    }

    /**
     * ColorStateList takes the first spec that matches, so order matters: a pressed row matches
     * {state_pressed}, an enabled unpressed row matches {state_enabled}, and a disabled row falls
     * through to the empty spec, which matches any state and gives the disabled colour.
     */
    private static ColorStateList createColorStateList()
    {
	int[][] states = new int[3][];
	int[] colors = new int[3];
	ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.MenuItem, 0);
	colors[Pressed] = (Integer) controlStyle.getProperty(PropertyType.TextColor, ControlState.Pressed);
	colors[Normal] = (Integer) controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal);
	colors[Disabled] = (Integer) controlStyle.getProperty(PropertyType.TextColor, ControlState.Disabled);
	states[Pressed] = new int[]{android.R.attr.state_pressed};
	states[Normal] = new int[]{android.R.attr.state_enabled};
	states[Disabled] = new int[]{};
	ColorStateList colorStateList = new ColorStateList(states, colors);
	return colorStateList;
    }

    @Override
    public int getCount()
    {
	// A null list is treated as empty, so no rows are shown.
	return _menuItemList != null ? _menuItemList.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
	// With a list present, an out-of-range position throws from List.get rather than returning
	// null.
	return _menuItemList != null ? _menuItemList.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
	View rowView = convertView;
	ViewHolder viewHolder;
	// Rows are built only when no recycled view is offered; a recycled row brings its ViewHolder
	// on the default tag.
	if (rowView == null)
	{
	    Panel panel = new Panel(_context);
	    panel.setClickable(true);
	    panel.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, RowHeight));
	    panel.setGravity(Gravity.CENTER_VERTICAL);
	    rowView = panel;
	    Label label = new Label(_context);
	    // The label and checkbox are made non-clickable so that the panel receives the row's
	    // clicks.
	    label.setClickable(false);
	    label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
	    label.setGravity(Gravity.CENTER_VERTICAL);
	    label.setCompoundDrawablePadding(DrawablePadding);
	    CheckBox checkBox = new CheckBox(_context);
	    checkBox.setClickable(false);

	    panel.addView(label);
	    panel.addView(checkBox);

	    // The theme is read for each new row, so a theme change reaches only rows created
	    // afterwards.
	    label.setTextColor(createColorStateList());
	    label.setTextSize(MenuItemTextSize);
	    Drawable background = ButtonStyleFactory.createBackgroundDrawable(getMenuBackgroundDrawables());
	    panel.setBackground(background);
	    // The side padding is scaled for density, but the 5-pixel top and bottom padding is not.
	    panel.setPadding(LeftPadding, 5, LeftPadding, 5);
	    viewHolder = new ViewHolder();
	    viewHolder.checkBox = checkBox;
	    viewHolder.label = label;
	    viewHolder.panel = panel;
	    rowView.setTag(viewHolder);
	}
	else
	{
	    viewHolder = (ViewHolder) rowView.getTag();
	}

	MenuItem item = (MenuItem) getItem(position);
	// A null item leaves the row as it was, including its keyed tag.
	if (item != null)
	{
	    // Binding errors go to ExceptionHandler so one bad item does not stop the list, and the
	    // item tag below is still set.
	    try
	    {
		viewHolder.label.setText(item.getName());
		viewHolder.panel.setEnabled(item.isEnabled());
		viewHolder.panel.setVisible(item.isVisible());
		// The one checkbox serves both checkable and radio items and is hidden for plain ones.
		viewHolder.checkBox.setVisible(item.isCheckable() || item.isRadioButton());
		viewHolder.panel.setOnClickListener(_menuItemClickListener);
		viewHolder.checkBox.setChecked(item.isChecked());
		if (rowView instanceof IControl)
		{
		    IControl rowControl = (IControl) rowView;
		    rowControl.setControlIdentifier(item.getControlIdentifier());
		}
		else
		{
		    rowView.setId(item.getMenuId());
		}
		// The image is set when the item has one; otherwise a recycled row's image is cleared.
		android.graphics.drawable.Drawable image = item.getImage();
		if (image != null)
		{
		    viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
		}
		else
		{
		    viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	    }
	    catch (Exception e)
	    {
		ExceptionHandler.handleException(e);
	    }

	    // Read back by _menuItemClickListener to find which item was clicked.
	    rowView.setTag(MenuItemTag, item);
	}
	return rowView;
    }

    private android.graphics.drawable.Drawable[] getMenuBackgroundDrawables()
    {
	android.graphics.drawable.Drawable[] blackMiniDrawables = new android.graphics.drawable.Drawable[3];

	ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.MenuItem, 0);

	int backgroundPressedColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Pressed);
	int backgroundNormalColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);

	blackMiniDrawables[Pressed] = new ColorDrawable(backgroundPressedColor);
	blackMiniDrawables[Normal] = new ColorDrawable(backgroundNormalColor);
	// Disabled rows reuse the normal background colour; only their text colour differs.
	blackMiniDrawables[Disabled] = new ColorDrawable(backgroundNormalColor);
	return blackMiniDrawables;
    }

    /**
     * Sets the checked state before calling the item's own listener, so that listener sees the new
     * state. Example: clicking an unchecked radio item in group 3 unchecks every checked item in
     * group 3, then checks this one. A checkable item flips, true to false or false to true.
     */
    private void handleMenuItemClicked(View view, MenuItem item)
    {
	boolean toggled = true;

	boolean isCheckable = item.isCheckable();
	boolean isRadioButton = item.isRadioButton();
	if (isRadioButton)
	{
	    Integer radioGrupId = item.getRadioGroupId();
	    if (radioGrupId != null && !item.isChecked())
	    {
		for (MenuItem menuItem : _menuItemList)
		{
		    Integer otherRadioGroupId = menuItem.getRadioGroupId();
		    // compareTo compares the Integer values, where == on boxed Integers would compare
		    // references and could miss equal ids outside the cached range.
		    if (otherRadioGroupId != null && otherRadioGroupId.compareTo(radioGrupId) == 0 && menuItem.isChecked())
		    {
			menuItem.setChecked(!toggled);
		    }
		}
	    }
	    item.setChecked(toggled);
	}
	if (isCheckable)
	{
	    item.setChecked(item.isChecked() ? !toggled : toggled);
	}
	View.OnClickListener itemClickListener = item.getOnClickListener();
	if (itemClickListener != null)
	{
	    itemClickListener.onClick(view);
	}
	// Checkable items that are not radio buttons keep the menu open and redraw so the checkbox
	// shows the new state; every other click closes the menu.
	if (isCheckable && !isRadioButton)
	{
	    notifyDataSetChanged();
	}
	else
	{
	    _closeMenuListener.onClick(view);
	}
    }

    /**
     * Holds a row's child views so that recycled rows can be rebound without looking them up.
     */
    static class ViewHolder
    {

	public TextView label;
	public CheckBox checkBox;
	public Panel panel;
    }
}
