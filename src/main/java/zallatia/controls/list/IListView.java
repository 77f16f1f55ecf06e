/*
 * Contract for a list view used across the controls: adapter access, header and footer management,
 * drag ordering with a drop listener, fast and index scrolling, and plain view calls such as
 * padding, visibility and focus. Many signatures match android.widget.ListView and View methods,
 * such as addHeaderView, setAdapter, setDivider, setChoiceMode and requestFocus, so a ListView
 * subclass already provides those. The rest cover ordering, scrolling sections and the control
 * identifier.
 */
package zallatia.controls.list;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;

import zallatia.controls.multirowlist.OrderListController;
import zallatia.controls.ordercontrol.OrderListView;

public interface IListView {

    ListAdapter getCustomAdapter();

    int getHeaderViewsCount();

    int getFooterViewsCount();

    /**
     * Callers must handle null here, as the annotation allows it.
     */
    @Nullable
    View getChildAtPosition(int position);

    void layoutListChildren();

    void addHeaderView(View v);

    void addFooterView(View v);

    boolean removeHeaderView(View v);

    boolean removeFooterView(View v);

    void setAdapter(ListAdapter adapter);

    void setCacheColorHint(int cacheHint);

    OrderListController getOrderListController();

    void setFastScrollEnabled(boolean enabled);

    void setOrderingEnabled(boolean enabled);

    /**
     * The drop listener type is nested in OrderListView, which ties ordering to that class.
     */
    void setDropListener(OrderListView.DropListener l);

    void setScrollerPaddingTop(int paddingTop);

    View getSelectedView();

    void setSelection(int position);

    void requestLayout();

    String getControlIdentifier();

    void setControlIdentifier(String _controlIdentifier);

    Adapter getAdapter();

    void invalidateViews();

    int positionFromRowAtPoint(int x, int y);

    boolean isFastScrollEnabled();

    boolean isOrderingEnabled();

    void showFastScroller(boolean show);

    void updateSections();

    void setPadding(int left, int top, int right, int bottom);

    void showIndexScroller(boolean show);

    void setDivider(Drawable divider);

    void setDividerHeight(int height);

    void setSelector(Drawable selector);

    int getPaddingTop();

    void setBackgroundColor(int color);

    void setBottomPadding(int padding);

    void setChoiceMode(int mode);

    boolean requestFocus();

    void setVisibility(int visibility);

    int getVisibility();
}
