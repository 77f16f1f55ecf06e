/*
 * Builds the dialog body for reordering items: an OrderListView with drag and drop fills the space
 * above a BottomBar, and the BottomBar holds a header label. setDataSource sorts the given list in
 * place with OrderItemRepairComparator and wraps that same list in an OrderListAdapter, so drops
 * and renumbering act on the caller's list and item objects directly. A drop moves the item within
 * the list, refreshes the adapter and renumbers the ordinals, and getDataSource renumbers again
 * before it returns the list.
 */
package zallatia.controls.ordercontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.multirowlist.BottomBar;

import java.util.ArrayList;
import java.util.Collections;

public class ContentView extends Panel {

    private static final int HeaderPadding = DisplayMeasure.getInstance().scalePixelLength(13);
    /**
     * Default header text, looked up in the dictionary by its key, with the given Polish text as
     * the fallback.
     */
    private static final String HeaderText = Dictionary.getInstance().translate("3b8a8bc8-d088-4d22-aaa5-685e1fb9c121", "Przeciągnij elementy, aby zmienić kolejność.", ContextType.UserMessage);
    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(5);

    private final boolean _showValue;
    /**
     * Receives drop callbacks from the list and passes any exception from handleDropItem to
     * ExceptionHandler, so exceptions don't propagate back into the list's drag handling.
     */
    private final OrderListView.DropListener _orderListDrop = new OrderListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            try {
                handleDropItem(from, to);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    protected OrderListAdapter _adapter;
    protected ArrayList<IOrderItem> _dataSource;
    private OrderListView _orderList;
    private Label _header;

    /**
     * initialize runs before _showValue is assigned. This works because only setDataSource reads
     * _showValue, when it builds the adapter.
     */
    public ContentView(Context context, AttributeSet attrs, boolean showValue) {
        super(context, attrs);
        initialize(context);
        _showValue = showValue;
    }

    /**
     * Delegates with a null AttributeSet, which ends in the constructor with showValue set to
     * true.
     */
    public ContentView(Context context) {
        this(context, null);
    }

    public ContentView(Context context, boolean showValue) {
        this(context, null, showValue);
    }

    public ContentView(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    /**
     * Renumbers the non-deleted items 1..n in list order before returning, so their ordinals match
     * the order the user sees.
     */
    public ArrayList<IOrderItem> getDataSource() throws Exception {
        OrderItemComparator.enumerateCollection(_dataSource);
        return _dataSource;
    }

    /**
     * Must be called before the list can show anything. The list is sorted in place with primary
     * items first, then by ordinal with nulls last, then by id. Passing null throws from
     * Collections.sort.
     */
    public void setDataSource(ArrayList<IOrderItem> dataSource) {
        _dataSource = dataSource;
        Collections.sort(_dataSource, new OrderItemRepairComparator());
        _adapter = new OrderListAdapter(_dataSource, getContext(), _showValue);
        _orderList.setAdapter(_adapter);
    }

    public void setHeaderText(String text) {
        if (text != null) {
            _header.setText(text);
        }
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck listener) {

    }

    /**
     * Example: with [A,B,C], a drag from 0 to 2 removes A to give [B,C], then inserts it at 2 to
     * give [B,C,A]. If no item is deleted, enumerateCollection then sets B=1, C=2, A=3, replacing
     * the provisional to + 1. Both indexes must lie inside the list, or get and add throw.
     */
    protected void handleDropItem(int from, int to) throws Exception {
        IOrderItem item = _dataSource.get(from);
        item.setOrdinal(to + 1);
        _dataSource.remove(from);
        _dataSource.add(to, item);
        _adapter.notifyDataSetChanged();
        OrderItemComparator.enumerateCollection(_dataSource);
    }

    private Label createHeader(Context context) {
        Label result = new Label(context);

        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        result.setGravity(Gravity.CENTER);
        result.setText(HeaderText);
        result.setSingleLine(false);
        result.setMaxLines(2);
        result.setTextSize(14.7f);
        result.setTextColor(CustomColor.HEADER_TEXT_COLOR);
        result.setPadding(0, HeaderPadding, 0, HeaderPadding);

        return result;
    }

    private OrderListView createOrderList(Context context) {
        OrderListView result = new OrderListView(context);

        result.setBackgroundColor(CustomColor.DefaultDialogBackground);
        result.setCacheColorHint(CustomColor.DefaultDialogBackground);
        result.setDropListener(_orderListDrop);
        // A height of 0 with weight 1 lets the list take all the vertical space left after the
        // bottom bar.
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
        result.setDivider(new DividerDrawable());
        result.setDividerHeight(2);
        result.setDrawSelectorOnTop(true);

        //umieszczam dolny padding
        int top = result.getPaddingTop();
        int left = result.getPaddingLeft();
        int right = result.getPaddingRight();
        result.setPadding(left, top, right, BottomPadding);

        //usuwam podswietlanie
        StateListDrawable sd = new StateListDrawable();
        // The empty state set matches every state, so the selector is transparent in all of them.
        sd.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        result.setSelector(sd);

        return result;
    }

    private void initialize(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));


        // The header is not added to this panel directly. It sits inside the bottom bar, which is
        // added below the list.
        _header = createHeader(context);
        _orderList = createOrderList(context);
        addView(_orderList);

        BottomBar bottomBar = new BottomBar(context, DividerStyle.TurquoiseBlue);
        bottomBar.addContentView(_header);
        addView(bottomBar);
    }
}
