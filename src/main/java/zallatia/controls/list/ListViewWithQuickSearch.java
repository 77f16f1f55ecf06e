/*
 * Wraps an inner ListView in a vertical layout with an empty view, a divider line and a quick
 * search bar stacked beneath it, and forwards nearly every IListViewControl call to that inner
 * list. The search bar and its divider line appear only when the inner list's adapter holds at
 * least a minimum number of rows, which defaults to DEFAULT_ITEMS_COUNT. That check runs again in
 * setAdapter, clearQuickSearch and the two public visibility methods, but not when the threshold
 * itself changes. Several filter, dialog and title hooks are accepted but do nothing here.
 */
package zallatia.controls.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import zallatia.common.IColumnInfo;
import zallatia.controls.EmptyView;
import zallatia.controls.IListViewControl;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.datasource.IDataSource;

import java.util.Iterator;

public class ListViewWithQuickSearch extends LinearLayout implements IListViewControl
{
    /* static  */

    public static final int DEFAULT_ITEMS_COUNT = 20;

    /* members  */

    private final ListView _listView;
    private final QuickSearchView _quickSearchView;
    /**
     * Null means unset, in which case getMinItemsCountToQuickSearchDisplay falls back to
     * DEFAULT_ITEMS_COUNT.
     */
    private Integer _minItemsCountToQuickSearchDisplay;
    private VerticalSpacer _topLine;
    /**
     * Only stored and reported here; nothing in this class acts on it.
     */
    private boolean _automaticFocusDisabled;

    /* c-tor  */

    public ListViewWithQuickSearch(Context context)
    {
        this(context, null, 0);
    }

    public ListViewWithQuickSearch(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ListViewWithQuickSearch(Context context, AttributeSet attrs, int defStyle)
    {
        // The style is passed only to the inner list; the container gets just the attributes.
        super(context, attrs);

        this.setOrientation(LinearLayout.VERTICAL);

        EmptyView emptyView = new EmptyView(context);

        this._listView = new ListView(context, attrs, defStyle);
        // Zero height with weight 1 lets the list take all the height left after the divider line
        // and search bar.
        this._listView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0 ,1.0f));

        this._listView.setEmptyView(emptyView);

        this._topLine = new VerticalSpacer(context, DividerStyle.TurquoiseBlue, 80);

        this._quickSearchView = new QuickSearchView(context, this._listView, false);
        this._quickSearchView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this._quickSearchView.setVisible(false);

        // Child order sets the stack from top to bottom: list, empty view, divider line, search
        // bar.
        this.addView(this._listView);
        // The list shows it in its place (same share of the height) while it has no rows.
        this.addView(emptyView, new LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));
        this.addView(this._topLine);
        this.addView(this._quickSearchView);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /* public methods  */

    @Override
    public void clear()
    {
        this._listView.clear();
    }

    @Override
    public void clearQuickSearch() throws Exception
    {
        // Re-evaluates visibility against the current row count before clearing the search text.
        this.setQuickSearchViewVisibility();
        this._quickSearchView.clearSearchText();
    }

    @Override
    public Iterator<IColumnInfo> getColumnIterator()
    {
        return this._listView.getColumnIterator();
    }

    @Override
    public String getControlIdentifier()
    {
        return _listView.getControlIdentifier();
    }

    @Override
    public void setControlIdentifier(String value)
    {
        this._listView.setControlIdentifier(value);
    }

    @Override
    public Adapter getCustomAdapter()
    {
        return this._listView != null ? this._listView.getCustomAdapter() : null;
    }

    public Integer getMinItemsCountToQuickSearchDisplay()
    {
        return this._minItemsCountToQuickSearchDisplay == null ? DEFAULT_ITEMS_COUNT : this._minItemsCountToQuickSearchDisplay;
    }

    @Override
    public boolean isAutomaticFocusDisabled()
    {
        return this._automaticFocusDisabled;
    }

    @Override
    public void setAutomaticFocusDisabled(boolean value)
    {
        this._automaticFocusDisabled = value;
    }

    @Override
    public boolean isFilterBottomBarVisible()
    {
        // There is no filter bottom bar in this control, so this is always false.
        return false;
    }

    @Override
    public void refreshColumns() throws Exception
    {
        this._listView.refreshColumns();
    }

    @Override
    public void reloadFilterData()
    {
    }

    @Override
    public void setActionBarContent(ActionBarCustomView actionBar)
    {
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        this._listView.setAdapter(adapter);
        // Runs after the adapter is handed to the inner list, because the check reads the row
        // count from that list's adapter.
        setQuickSearchViewVisibility();
    }

    @Override
    public void setBackgroundColor(int color)
    {
        // Colours the inner list only; the container's own background is left unchanged.
        this._listView.setBackgroundColor(color);
    }

    @Override
    public void setCacheColorHint(int color)
    {
        this._listView.setCacheColorHint(color);
    }

    @Override
    public void setCustomText(String value)
    {
        this._listView.setCustomText(value);
    }

    @Override
    public void setDataSource(IDataSource dataSource) throws Exception
    {
        this._listView.setDataSource(dataSource);
    }

    @Override
    public void setDivider(Drawable divider)
    {
        this._listView.setDivider(divider);
    }

    @Override
    public void setDividerHeight(int height)
    {
        this._listView.setDividerHeight(height);
    }

    @Override
    public void setInDialog(boolean inDialog)
    {
    }

    @Override
    public void setMinItemCount(Integer count)
    {
       // Takes effect at the next visibility check, not immediately; null restores the default.
       this._minItemsCountToQuickSearchDisplay = count;
    }

    public void setQuickSearchViewVisibility()
    {
        // Divider line and search bar share one condition, so they always show or hide together;
        // the row count from the inner list's adapter must be at least the threshold.
        this._topLine.setVisible(this._listView.getCustomAdapter().getCount() >= this.getMinItemsCountToQuickSearchDisplay());
        this._quickSearchView.setVisible(this._listView.getCustomAdapter().getCount() >= this.getMinItemsCountToQuickSearchDisplay());
    }

    public void setQuickSearchViewVisibilityWithFocus()
    {
        setQuickSearchViewVisibility();
        // Same condition as the visibility check; when the bar is shown, the soft keyboard is
        // opened and focus moves into the search field so typing can start at once.
        if (this._listView.getCustomAdapter().getCount() >= this.getMinItemsCountToQuickSearchDisplay())
        {
            this._quickSearchView.showKeyboard(true);
            this._quickSearchView.requestFocus();
        }
    }

    @Override
    public void setTitle(String title)
    {
        this._listView.setTitle(title);
    }

    @Override
    public void setUpdateWindowTitle(boolean updateWindowTitle)
    {
    }

    @Override
    public void updateAvailableFilters()
    {
        this._listView.updateAvailableFilters();
    }


}
