/*
 * A vertical list that builds every item view up front, with no recycling, between a header area
 * and a footer area. The constructor stacks three containers in order: header, items, footer.
 * setAdapter replaces only the item area with the views the adapter creates. Header and footer
 * views persist and accumulate across calls.
 */
package mobile.touch.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class StaticList extends LinearLayout
{
    //<editor-fold desc="Private fields">
    private final LinearLayout _headerView;
    private final LinearLayout _itemList;
    private final LinearLayout _footerView;
    //</editor-fold>

    public StaticList(Context context)
    {
        super(context);

        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The header and footer keep LinearLayout's default horizontal orientation, so several
        // added views sit side by side.
        this._headerView = new LinearLayout(context);
        this._headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this._itemList = new LinearLayout(context);
        this._itemList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this._itemList.setOrientation(LinearLayout.VERTICAL);

        this._footerView = new LinearLayout(context);
        this._footerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.addView(this._headerView);
        this.addView(this._itemList);
        this.addView(this._footerView);
    }

    //<editor-fold desc="Public methods">
    public void addFooterView(View value)
    {
        this._footerView.addView(value);
    }

    public void addHeaderView(View value)
    {
        this._headerView.addView(value);
    }

    public void setAdapter(StaticListAdapter adapter) throws Exception
    {
        // Only the item area is cleared, so repeated setAdapter calls never duplicate items and
        // never touch the header or footer.
        this._itemList.removeAllViews();
        this.addItems(adapter.createViews());
    }
    //</editor-fold>

    //<editor-fold desc="Private methods">
    private void addItems(ArrayList<View> items)
    {
        for(View item: items)
        {
            this._itemList.addView(item);
        }
    }
    //</editor-fold>
}
