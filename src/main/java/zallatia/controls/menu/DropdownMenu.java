/*
 * Turns a menu item into an action-bar button that opens its child items in a popup window. The
 * popup is placed at the top end of the activity content view, just below the action bar custom
 * view. The popup and its container are built on the first click that finds items, and are then
 * reused. A touch outside the popup dismisses it and records a nanosecond timestamp.
 * `handleMenuClick` ignores clicks within 100 ms of that timestamp, and also ignores a click while
 * `_isOpen` is set. Adding or removing items refreshes the adapter only while the popup is
 * showing.
 */
package zallatia.controls.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import zallatia.common.IActivity;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.actionbar.IActionBarCustomView;

import java.util.ArrayList;
import java.util.List;

public class DropdownMenu extends MenuItem{

    private Context _context;
    /**
     * Nanosecond time of the last outside-touch dismissal; 0 means no such dismissal is pending,
     * which lets the next click open the popup.
     */
    private long _closeTime;
    private boolean _isOpen;
    private PopupWindow _popupWindow;
    private TouchMenuContainer _touchMenuContainer;

    private List<MenuItem> _items;
    private View.OnClickListener _menuClickListener;

    public DropdownMenu(Context context){
        super(context);
        _items = new ArrayList<MenuItem>();
        _menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMenuClick();
            }
        };

        _context = context;

        initialize();
    }

    public void addMenuItem(MenuItem item){
        // `contains` uses `equals`, so an item already in the list is not added a second time.
        if(!_items.contains(item)) {
            _items.add(item);
        }
        // A hidden popup is not refreshed here, because `handleMenuClick` reloads the adapter
        // every time it shows the popup.
        if(_popupWindow != null && _popupWindow.isShowing()) {
            _touchMenuContainer.reloadAdapter();
        }
    }

    public int getItemCount(){
        return _items.size();
    }

    public void removeMenuItem(MenuItem item){
        _items.remove(item);
        if(_popupWindow != null && _popupWindow.isShowing()) {
            _touchMenuContainer.reloadAdapter();
        }
    }

    /**
     * Left empty so no rule check is ever stored, and the single-click wrapper in `MenuItem`
     * always runs `handleMenuClick`.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

    }

    /**
     * Checks only the item at `index` and unchecks all others; for three items and `index` 1 this
     * gives false, true, false, and an index out of range unchecks every item.
     */
    public void setRadioChildChecked(int index){
        int i = 0;
        for(MenuItem menuItem : _items){
            menuItem.setChecked(i==index);
            i++;
        }
    }

    /**
     * Returns the custom view's window y plus its height, adding 3 scaled pixels when it draws no
     * separator line; it returns 0 without an action bar or custom view. The context must be an
     * `Activity` and the custom view an `IActionBarCustomView`.
     */
    private int calculateOffsetY(){
        int yoffset = 0;

        final int[] location = new int[2];
        Activity activity = (Activity) _context;

        ActionBar actionBar = activity.getActionBar();
        if(actionBar != null && actionBar.getCustomView() != null) {
            View customView = actionBar.getCustomView();
            customView.getLocationInWindow(location);

            yoffset = location[1] + customView.getHeight();

            if(!((IActionBarCustomView)customView).isIncludeSeparatorLine())
                yoffset += DisplayMeasure.getInstance().scalePixelLength(3);

        }

        return yoffset;
    }

    private void handleMenuClick(){
        // With no items a click does nothing, so no popup is created for an empty menu.
        if(!_items.isEmpty()) {

            if(_popupWindow == null) {
                _touchMenuContainer = new TouchMenuContainer(_context);
                _touchMenuContainer.setMenuItemList(_items);

                _popupWindow = new PopupWindow(_touchMenuContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Outside touches must reach the container for the `ACTION_OUTSIDE` handling below
                // to see them.
                _popupWindow.setOutsideTouchable(true);
                _popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Every dismissal, by outside touch or otherwise, clears the open flag.
                        _isOpen = false;
                    }
                });

                _touchMenuContainer.setPopupWindow(_popupWindow);

                _touchMenuContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean result = false;
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE && _popupWindow.isShowing()) {
                            _popupWindow.dismiss();
                            // Stamping the close time lets the click handler ignore a button click
                            // that follows this outside touch within 100 ms.
                            _closeTime = System.nanoTime();
                            result = true;
                        }
                        return result;
                    }
                });
            }

            // Example: a dismissal at time t and a click at t + 40 ms give 40,000,000 ns, which is
            // below 100,000,000, so nothing is shown.
            long difTime = System.nanoTime() - _closeTime;
            // While the flag is set, a click only clears it and shows nothing.
            if(_isOpen){
                _isOpen = false;
            }
            else if(difTime > 100000000) {
                ((IActivity) getContext()).dismissMenu();

                // Resetting the stamp makes the next time check pass.
                _closeTime = 0L;

                int gravity = Gravity.TOP | Gravity.END;
                int yOffset = calculateOffsetY();
                IActivity activity = ((IActivity) _context);
                View contentView = activity.getContentView();
                _popupWindow.showAtLocation(contentView, gravity, 0, yOffset);
                // Reloading after showing makes the list reflect items added or removed while the
                // popup was hidden.
                _touchMenuContainer.reloadAdapter();

                _isOpen = true;
            }
        }
    }

    private void initialize() {
        // Routing through `MenuItem.setOnClickListener` wraps the handler in the single-click
        // listener used by the action-bar button.
        setShowInAcionBar(true);
        setOnClickListener(_menuClickListener);

    }
}
