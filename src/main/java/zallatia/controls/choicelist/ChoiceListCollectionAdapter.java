/*
 * Feeds a ListView with ChoiceListRow items and builds one of four row layouts from the choice
 * mode and the selectable-single and custom-sort flags. Taps on a row go to the registered
 * AdapterView.OnItemClickListener. The adapter keeps its own copy of the rows. A filter builds a
 * second list that, while non-null, stands in for the full one in counts, lookups and row binding
 * via getSourceCollection. Selection lives on each row and is only read when a row is bound.
 * createView and fillViewWithData branch on the same fields, so a recycled view is filled as the
 * layout it was built with only while those fields stay unchanged.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.radiobuttons.RadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChoiceListCollectionAdapter extends BaseAdapter {

    /**
     * Both paddings are scaled through DisplayMeasure once, when the class loads, and are shared
     * by every row layout below.
     */
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(10);

    /**
     * When set, selectable single mode uses the taller sort row with a divider instead of the
     * padded selectable row.
     */
    private boolean _customSortViewEnabled;
    /**
     * Only read by createSingleView, to give the plain single row the list selector background.
     */
    private boolean _singleSelectorEnabled;
    /**
     * In CHOICE_MODE_SINGLE, picks a row with a radio button over a bare label.
     */
    private boolean _selectableSingleMode;

    /**
     * Index of the content panel inside the sort row; it matches createSingleSelectableSortView
     * adding content before the divider.
     */
    private static final int ContentSortPanelPosition = 0;
    /**
     * Not scaled, unlike SortRowHeight, so the divider stays two raw pixels and the content panel
     * gets SortRowHeight minus two.
     */
    private static final int SortDividerRowHeight = 2;
    private static final int SortRowHeight = DisplayMeasure.getInstance().scalePixelLength(50);
    /**
     * Child order in the selectable and multi rows: the label is added first and the check control
     * second.
     */
    private static final int SelectableRowTextIndex = 0;
    private static final int SelectableRowCheckBoxIndex = 1;

    private static final float ListTextSize = 14.0f;
    protected AdapterView.OnItemClickListener _onItemClickListener;
    protected final Context _context;
    private final Map<String, Map<FilterOperation, FilterValue>> _quickSearchFilterMap = new HashMap<>();
    protected final ArrayList<ChoiceListRow> _dataSource = new ArrayList<>();
    /**
     * Null means no filter is active and the full _dataSource is shown.
     */
    protected ArrayList<ChoiceListRow> _filteredSource;
    /**
     * Only CHOICE_MODE_SINGLE and CHOICE_MODE_MULTIPLE are handled when views are created and
     * filled.
     */
    private int _choiceMode = ListView.CHOICE_MODE_SINGLE;
    private Integer _selectedId;
    private int _typeface;

    /**
     * The rows are copied into _dataSource, so later adds or removes on the caller's list do not
     * reach the adapter; the row objects themselves are shared.
     */
    public ChoiceListCollectionAdapter(Context context, List<ChoiceListRow> dataSet, int choiceMode) {
        _context = context;
        _dataSource.addAll(dataSet);
        _choiceMode = choiceMode;
    }

    /**
     * Falls back to the full row list and asks the list to redraw.
     */
    public void clearFilter() {
        _filteredSource = null;
        notifyDataSetChanged();
    }

    public boolean customSortViewEnabled() {
        return _customSortViewEnabled;
    }

    /**
     * Each call filters the full _dataSource, not the current filtered list, so successive filters
     * replace one another rather than stack.
     */
    public void filter(ChoiceListFilter listFilter)
    {
        Iterable<ChoiceListRow> filteredListIterable = listFilter.filter(_dataSource);
        // A fresh list is built each time, so the result does not depend on the filter's Iterable
        // staying valid.
        _filteredSource = new ArrayList<>();
        for(ChoiceListRow row : filteredListIterable)
        {
            _filteredSource.add(row);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts the filtered rows while a filter is active, otherwise all rows.
        List<ChoiceListRow> dataSet = getSourceCollection();
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        List<ChoiceListRow> dataSet = getSourceCollection();
        return dataSet.get(position);
    }

    /**
     * Only the "__allColumns" entry is honoured, and only its Contains value. For example,
     * {"__allColumns": {Contains: "ab"}} filters the "DisplayValue" column by "ab". Any map
     * without that key clears the filter.
     */
    public void applyQuickSearchFilter(Map<String, Map<FilterOperation, FilterValue>> quickSearchFilterMap)
            throws Exception {
        if (_dataSource != null) {
            if (quickSearchFilterMap.containsKey("__allColumns")) {
                Map<FilterOperation, FilterValue> filter = quickSearchFilterMap
                        .get("__allColumns");
                FilterValue value = filter.get(FilterOperation.Contains);
                // The Contains value is cast to String and rewrapped in a new FilterValue before
                // it reaches ChoiceListFilter.
                String displayValue = (String)value.getValue();
                FilterValue filterValue = new FilterValue(displayValue);
                ChoiceListFilter choiceListFilter = new ChoiceListFilter("DisplayValue", filterValue);
                filter(choiceListFilter);
            }
            else
            {
                clearFilter();
            }
        }
    }

    /**
     * Linear search over the rows currently shown. It returns the first row with a matching id, or
     * null when no visible row has it, including rows hidden by the filter.
     */
    public Object getItemById(long id) {
        Object foundItem = null;

        List<ChoiceListRow> dataSet = getSourceCollection();
        if (dataSet != null) {
            Iterator<ChoiceListRow> iterator = dataSet.iterator();
            // The loop stops at the first match, so with duplicate ids the earliest row wins.
            while (foundItem == null && iterator.hasNext()) {
                ChoiceListRow item = iterator.next();
                if (item.getId() == id) {
                    foundItem = item;
                }
            }
        }

        return foundItem;
    }

    @Override
    public long getItemId(int position) {
        ChoiceListRow row = (ChoiceListRow) getItem(position);
        long itemId = row.getId();

        return itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        if (convertView == null) {
            result = createView();
        } else {
            result = convertView;
        }

        fillViewWithData(result, position);

        return result;
    }

    /**
     * Walks the full _dataSource, not just filtered rows, selecting each row whose id matches and
     * clearing every other one; every row sharing the id ends up selected. No redraw is requested,
     * so shown rows reflect it on their next bind.
     */
    public void selectSingleItemId(long id) {
        Iterator<ChoiceListRow> rowIterator = _dataSource.iterator();
        while (rowIterator.hasNext()) {
            ChoiceListRow row = rowIterator.next();
            row.setSelected((row.getId() == id));
        }
    }

    /**
     * Only has an effect in selectable single mode.
     */
    public void setCustomSortView(boolean customSortViewEnabled) {
        _customSortViewEnabled = customSortViewEnabled;
    }

    /**
     * Drops any active filter before replacing the rows, so the old filtered list never outlives
     * its source.
     */
    public void setDataSource(List<ChoiceListRow> dataSet) {
        _filteredSource = null;
        _dataSource.clear();
        _dataSource.addAll(dataSet);
        notifyDataSetChanged();
    }

    public void setEnableSingleSelector(boolean enable) {
        _singleSelectorEnabled = enable;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        _onItemClickListener = onItemClickListener;
    }

    public void setSelectableSingleMode(boolean selectable) {
        _selectableSingleMode = selectable;
    }

    public void setSelectedId(Integer selectedId) {
        _selectedId = selectedId;
    }

    public void setTypeface(int typeface) {
        _typeface = typeface;
    }

    /**
     * The label is the whole row here. The listener receives a null parent, the tapped label, the
     * position within the current collection and the row id.
     */
    protected void fillSingleView(TextView textView, final ChoiceListRow row, final int position)
    {
        String displayValue = row.getDisplayValue();
        textView.setText(displayValue);
        textView.setClickable(true);
        // A new listener is set on every bind, replacing the one from the view's previous row, so
        // a recycled view reports its current position.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_onItemClickListener != null) {
                    _onItemClickListener.onItemClick(null, v, position, row.getId());
                }
            }
        });
    }

    /**
     * The label takes the spare width through its 1.0 weight, and the checkbox sits at the end.
     * The checkbox is not clickable, so taps reach the panel's listener.
     */
    private View createMultiView() {
        Panel result = new Panel(_context);
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        result.setClickable(true);

        Label textView = new Label(_context);
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        textView.setTextSize(ListTextSize);
        textView.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        textView.setTypeface(_typeface);

        CheckBox checkBox = new CheckBox(_context);
        checkBox.setStyle(CheckBoxStyle.Light);
        checkBox.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        checkBox.setClickable(false);

        result.addView(textView);
        result.addView(checkBox);

        return result;
    }

    /**
     * Vertical container of fixed height: a content panel with label and radio button, then a
     * divider. If scalePixelLength(50) gave 100, the content panel would be 98 tall and the
     * divider 2.
     */
    private View createSingleSelectableSortView() {
        LinearLayout result = new Panel(_context);
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                SortRowHeight));
        result.setOrientation(LinearLayout.VERTICAL);
        ImageView divider = new ImageView(_context);
        divider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                SortDividerRowHeight));
        divider.setImageDrawable(new DividerDrawable());

        Panel content = new Panel(_context);
        content.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                SortRowHeight - SortDividerRowHeight));
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Only right padding is set on the panel; the label adds its own scaled left padding
        // below.
        content.setPadding(0, 0, HorizontalPadding, 0);
        content.setClickable(true);

        Label textView = new Label(_context);
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        textView.setTypeface(Typeface.BOLD);
        textView.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(DisplayMeasure.getInstance().scalePixelLength(12), 0, 0, 0);

        RadioButton radioButton = new RadioButton(_context);
        radioButton.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));
        // Not clickable, so the tap lands on the content panel whose listener is set in
        // fillSingleSelectableView.
        radioButton.setClickable(false);

        content.addView(textView);
        content.addView(radioButton);

        result.addView(content);
        result.addView(divider);

        return result;
    }

    /**
     * Same structure as the multi row, but with a radio button instead of a checkbox.
     */
    private View createSingleSelectableView() {
        Panel result = new Panel(_context);
        result.setLayoutParams(
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        result.setClickable(true);

        Label textView = new Label(_context);
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        textView.setTextSize(ListTextSize);
        textView.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        textView.setTypeface(_typeface);

        RadioButton radioButton = new RadioButton(_context);
        radioButton.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        radioButton.setClickable(false);

        result.addView(textView);
        result.addView(radioButton);

        return result;
    }

    /**
     * The row is a bare Label rather than a panel, which is why fillSingleView takes a TextView.
     */
    private View createSingleView() {
        Label result = new Label(_context);
        if (_singleSelectorEnabled) {
            result.setBackgroundResource(R.drawable.list_selector_background);
        }
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT, 1));
        result.setTextSize(ListTextSize);
        result.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        result.setClickable(true);
        result.setTypeface(_typeface);

        return result;
    }

    /**
     * Decision table: in single mode, selectable plus sort gives the sort row, selectable alone
     * gives the radio row, and otherwise a plain label. Multiple mode gives the checkbox row.
     */
    private View createView() {
        View result = null;

        switch (_choiceMode) {
            case ListView.CHOICE_MODE_SINGLE:
                if (_selectableSingleMode) {
                    if (_customSortViewEnabled) {
                        result = createSingleSelectableSortView();
                    } else {
                        result = createSingleSelectableView();
                    }
                } else {
                    result = createSingleView();
                }
                break;
            case ListView.CHOICE_MODE_MULTIPLE:
                result = createMultiView();
                break;
        }

        return result;
    }

    /**
     * Reads children by position, relying on createMultiView adding the label before the checkbox.
     */
    private void fillMultiView(Panel view, ChoiceListRow row, final int position) {
        Label textView = (Label) view.getChildAt(0);
        final CheckBox checkBox = (CheckBox) view.getChildAt(1);

        String displayValue = row.getDisplayValue();
        textView.setText(displayValue);

        boolean checked = row.isSelected();
        checkBox.setIsChecked(checked);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_onItemClickListener != null) {
                    // Passes the checkbox, not the tapped panel, as the view argument, unlike the
                    // selectable single row.
                    _onItemClickListener.onItemClick(null, checkBox, position, row.getId());
                }
            }
        });
    }

    /**
     * Receives the content panel in both selectable layouts; the sort row is unwrapped by the
     * caller first.
     */
    private void fillSingleSelectableView(Panel view, ChoiceListRow row, final int position) {
        Label textView = (Label) view.getChildAt(0);
        RadioButton radioButton = (RadioButton) view.getChildAt(1);

        String displayValue = row.getDisplayValue();
        textView.setText(displayValue);
        boolean checked = row.isSelected();
        radioButton.setChecked(checked);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_onItemClickListener != null) {
                    _onItemClickListener.onItemClick(null, view, position, row.getId());
                }
            }
        });
    }

    /**
     * Mirrors the branches in createView, casting the view to the type that branch built.
     */
    private void fillViewWithData(View view, int position) {
        ChoiceListRow row = (ChoiceListRow) getItem(position);

        switch (_choiceMode) {
            case ListView.CHOICE_MODE_SINGLE:
                if (_selectableSingleMode) {
                    Panel panel = (Panel) view;
                    if (_customSortViewEnabled) {
                        // the sort row wraps the content panel above its divider
                        panel = (Panel) panel.getChildAt(ContentSortPanelPosition);
                    }
                    fillSingleSelectableView(panel, row, position);
                } else {
                    fillSingleView((Label) view, row, position);
                }
                break;
            case ListView.CHOICE_MODE_MULTIPLE:
                fillMultiView((Panel) view, row, position);
                break;
        }
    }

    /**
     * Returns the live list rather than a copy, so changes through it alter what the adapter
     * shows.
     */
    public List<ChoiceListRow> getSourceCollection()
    {
        List<ChoiceListRow> result;
        if(_filteredSource != null)
            result = _filteredSource;
        else
            result = _dataSource;
        return result;
    }
}
