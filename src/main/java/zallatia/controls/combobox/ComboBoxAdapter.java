/*
 * Shows an IDataSource's filtered rows as combo box list rows, in one of three choice modes that
 * decide both how a row view is built and how a click on it is handled. The data source's loaded
 * callback, the quick search and the Filter all end by copying the filtered rows into
 * _displayedRows and notifying the list, so getCount and getItem always read that copy. The loaded
 * callback and the quick search also regroup the rows first, which has an effect only in
 * multichoice. Each row view carries a ViewHolder and its current position as tags, and clicks go
 * through handleItemClick to a single, confirmation or multichoice handler that updates the data
 * source's selection and forwards the click to the outer listener. In multichoice with a grouping
 * column, rows outside the group of the current selection are dimmed and disabled.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.Debug;
import zallatia.common.ElementDescription;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.SortDirection;
import zallatia.common.SortManager;
import zallatia.common.SortSpecification;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.DebugTools;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.multirowlist.adapter.OnSwipeTouchListener;
import zallatia.controls.ordercontrol.ImageView;
import zallatia.controls.radiobuttons.RadioButton;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ComboBoxAdapter extends BaseAdapter implements Filterable {

    /**
     * Column read for a per-row colour; when a row has both this column and
     * _displayValueColorMapping, this one wins.
     */
    private static final String COLOR_RGB_MAPPING = "ColorRGB";
    /**
     * Label for the extra trailing item, resolved once through the dictionary when the class
     * loads.
     */
    private final static String OTHER_TEXT = Dictionary.getInstance().translate("69cdc3e4-7ff4-4ae0-a62c-b352e9214472",
            "Inne", ContextType.UserMessage);

    /**
     * Paddings are scaled once at class load through DisplayMeasure, so every row uses the same
     * values for the life of the process.
     */
    private final static int HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(6);
    /**
     * HOLDER_ID keys the ViewHolder set when a view is created; POSITION_ID keys the position set
     * on every fill, which the click and swipe handlers read back.
     */
    private static final int HOLDER_ID = R.id.viewHolder;
    private static final int POSITION_ID = R.id.position;
    private static final int VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(11);

    /**
     * Copy of the data source's filtered rows; positions passed to getItem index this list, and
     * the extra item, when present, sits one past its end.
     */
    private final List<DataRow> _displayedRows = new ArrayList<DataRow>();

    private final String _columnMapping;

    /**
     * Panel coloured by the last plain single-choice click; clearSelectedPositionsColor resets it
     * before the next click is handled.
     */
    private Panel _clickedPanel;

    /**
     * When true, getCount reports one more row than _displayedRows holds and the last position is
     * the extra item; switching multichoice on sets it to false.
     */
    private boolean _hasExtraItem;

    /**
     * Set by the single and confirmation handlers when the clicked position is the extra item; the
     * confirmation view uses it as that item's checked state.
     */
    private boolean _extraItemChoosed;

    /**
     * Kept separately from _choiceMode so that switching multichoice off can return to mode 1
     * rather than 0.
     */
    private boolean _confirmationMode;

    // 0 - single choice, 1 - single choice with confirmation, 2 - multichoice
    private int _choiceMode = 0;

    /**
     * Rebuilt on every quick search and holds at most one entry, keyed by the display column.
     */
    private final Map<String, Map<FilterOperation, FilterValue>> _quickSearchFilterMap =
            new HashMap<String, Map<FilterOperation, FilterValue>>();

    private final IDataSource _dataSource;

    private AdapterView.OnItemClickListener _onItemClickListener;

    private boolean _multichoice;

    /**
     * Column index, not a name, from which fillViewWithPriorityIcons reads the binary id of a
     * row's icon.
     */
    private int _iconColumnMapping = 2;

    private IBinaryService _binaryDataProvider;

    private final Context _context;

    /**
     * Group value of the current multichoice selection, or null when no group holds it; while it
     * is set, fillViewWithData disables rows outside that group.
     */
    private Integer _selectedGroupId;

    /**
     * Column whose integer value becomes the tag of single-choice text and the key passed to
     * OnFillComboBoxListItem.
     */
    private final String _valueMapping;

    /**
     * While true, getItemId returns -2 for every position instead of the position itself.
     */
    private boolean _isSeletedNothing = true;

    /**
     * Stored but not read by any method here.
     */
    private int _lastSelectedItemPosition = -1;

    /**
     * Index of the grouping column, cached after the first lookup by name; -1 means not looked up
     * yet, and both groupDataSource and handleMultiChoice fill it on demand.
     */
    private int _multichoiceGroupingColumnIndex = -1;

    /**
     * Derived in the constructor as the value column plus "_Color"; for example a value column
     * "StatusId" gives "StatusId_Color".
     */
    private final String _displayValueColorMapping;

    /**
     * Put in front of a priority row's text so the label begins on a new line.
     */
    private String _newLine = "\n";
    /**
     * Maps each grouping value to the set of filtered rows holding it; created on first grouping
     * and cleared on each later one.
     */
    private Map<Integer, Collection<DataRow>> _groupedRowCollection;

    /**
     * A row that contains this column is drawn in multichoice as a priority row with an icon.
     */
    private String _taskPriorityIdMapping = "TaskPriorityId";

    private String _imageMapping;

    private final String _multichoiceGroupingMapping;

    private final OnFillComboBoxListItem _onFillComboBoxListItem;

    /**
     * The loaded callback is registered first, so every later load regroups, refreshes
     * _displayedRows and notifies the list. The groupDataSource call at the end does nothing at
     * construction, because _multichoice is still false; until multichoice is switched on, only
     * updateDisplayedRows has any effect.
     */
    public ComboBoxAdapter(Context context, IDataSource dataSource, String columnMapping,
            String valueMapping, String imageMapping, IBinaryService binaryDataProvider,
            OnFillComboBoxListItem onFillComboBoxListItem, String multichoiceGroupingMapping)
            throws Exception {
        _context = context;
        _dataSource = dataSource;

        _dataSource.setOnLoaded(new IBaseDataSource.OnLoaded() {
            @Override
            public void loaded() throws Exception {
                groupDataSource();
                updateDisplayedRows();
                notifyDataSetChanged();
            }
        });

        _columnMapping = columnMapping;
        _valueMapping = valueMapping;
        _imageMapping = imageMapping;
        _binaryDataProvider = binaryDataProvider;

        _onFillComboBoxListItem = onFillComboBoxListItem;

        StringBuilder buffer = new StringBuilder(valueMapping);
        buffer.append("_Color");
        _displayValueColorMapping = buffer.toString();

        _multichoiceGroupingMapping = multichoiceGroupingMapping;

        groupDataSource();
        updateDisplayedRows();
    }

    /**
     * Package-private variant with no image column and no binary provider, so image slots are
     * never created and fillImageView never runs.
     */
    ComboBoxAdapter(Context context, IDataSource dataSource, String columnMapping,
            String valueMapping, OnFillComboBoxListItem onFillComboBoxListItem,
            String multichoiceGroupingMapping)
            throws Exception {
        this(context, dataSource, columnMapping, valueMapping, null, null, onFillComboBoxListItem, multichoiceGroupingMapping);
    }

    /**
     * Only the "__allColumns" entry of filterMap is read, and it is applied to the display column
     * alone; other keys are ignored, and a map without that key leaves _quickSearchFilterMap
     * empty. After filtering, the rows are regrouped and the displayed copy refreshed.
     */
    public void applyQuickSearchFilter(Map<String, Map<FilterOperation, FilterValue>> filterMap)
            throws Exception {
        if (_dataSource == null) {
            return;
        }

        _quickSearchFilterMap.clear();

        if (filterMap.containsKey("__allColumns")) {
            Map<FilterOperation, FilterValue> filter =
                    filterMap.get("__allColumns");
            _quickSearchFilterMap.put(_columnMapping, filter);
        }

        // The data source is filtered in place; the adapter sees the result only through the
        // updateDisplayedRows call below.
        _dataSource.filterDataSource(_quickSearchFilterMap);

        groupDataSource();

        updateDisplayedRows();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra item has no DataRow behind it, so the last position must be checked before
        // getItem is called when _hasExtraItem is true.
        int count = _displayedRows.size();
        if (_hasExtraItem) {
            count += 1;
        }
        return count;
    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the UI thread.
        // Filtering changes the data source in place with a StartsWith on the display column.
        // publishResults ignores the results object and reads the rows back from the data source,
        // and it does not regroup.
        Filter filter = new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof DataRow) {
                    return ((DataRow) resultValue).getValueAsString(_columnMapping);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                try {
                    Map<String, Map<FilterOperation, FilterValue>> filterMap =
                            new HashMap<String, Map<FilterOperation, FilterValue>>();
                    // A null constraint leaves the map empty, so no criterion on the display
                    // column is passed.
                    if (constraint != null) {
                        Map<FilterOperation, FilterValue> filter =
                                new HashMap<FilterOperation, FilterValue>();

                        filter.put(FilterOperation.StartsWith, new FilterValue(constraint));
                        filterMap.put(_columnMapping, filter);
                    }

                    _dataSource.filterDataSource(filterMap);
                    filterResults.values = _dataSource;
                    filterResults.count = _dataSource.getCount();
                } catch (LibraryException e) {
                    ExceptionHandler.handleException(e);
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                updateDisplayedRows();
                notifyDataSetChanged();
            }

        };
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // The position must be below _displayedRows.size(); the click handlers check for the extra
        // item before calling this.
        return _displayedRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The handlers use this id only for the extra item; for real rows they pass
        // row.getItemId() instead.
        return _isSeletedNothing ? -2 : position;
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return _onItemClickListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this._onItemClickListener = onItemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the layout and holder of the mode in which it was created.
        View layout;
        try {
            if (convertView == null) {
                layout = createView();
            } else {
                layout = convertView;
            }
            fillViewWithData(layout, position);
        } catch (Exception ex) {
            // On any failure while building or filling, an empty View is returned so the list
            // still gets a row for the position.
            ExceptionHandler.handleException(ex);
            layout = new View(_context);
        }
        return layout;
    }

    public boolean isExtraItemChoosed() {
        return _extraItemChoosed;
    }

    public void setExtraItemChoosed(boolean extraItemChoosed) {
        _extraItemChoosed = extraItemChoosed;
    }

    /**
     * In multichoice the flag does not change the mode, but it is stored, so turning multichoice
     * off later selects mode 1.
     */
    public void setEnableConfirmationMode(boolean enabled) {
        _confirmationMode = enabled;
        if (_multichoice) {
            _choiceMode = 2;
        } else {
            _choiceMode =
                    enabled ? 1 : 0;
        }
        notifyDataSetChanged();
    }

    public void setHasExtraItem(boolean hasExtraItem) {
        this._hasExtraItem = hasExtraItem;
        notifyDataSetChanged();
    }

    public void setSeletedNothing(boolean isSeletedNothing) {
        _isSeletedNothing = isSeletedNothing;
        notifyDataSetChanged();
    }

    /**
     * Resets only the one panel remembered from the last plain single-choice click.
     */
    void clearSelectedPositionsColor() {
        if (_clickedPanel != null) {
            Integer color = CustomColor.DefaultDialogBackground;
            _clickedPanel.setBackgroundColor(color);
        }
    }

    @Deprecated
    void setLastSelectedItemPosition(int lastSelectedItemPosition) {
        _lastSelectedItemPosition = lastSelectedItemPosition;
    }

    /**
     * Unlike the other setters, this one does not notify the list. Grouping picks up the new mode
     * only on the next load or quick search, since groupDataSource checks _multichoice.
     */
    void setMultichoiceMode(boolean multichoice) {
        _multichoice = multichoice;
        if (multichoice) {
            _choiceMode = 2;
            _hasExtraItem = false;
        } else {
            if (_confirmationMode) {
                _choiceMode = 1;
            } else {
                _choiceMode = 0;
            }
        }
    }

    private void colorClickedPosition(Panel view) {
        _clickedPanel = view;
        view.setBackgroundColor(CustomColor.DefaultDialogBackground);
    }

    /**
     * Same layout as the multichoice view but with a RadioButton. It also uses
     * _multiChoiceClickListener rather than the OnSingleClickListener that single-choice rows use.
     */
    private View createConfirmationView() {
        ViewHolder holder = new ViewHolder();

        Panel result = new Panel(_context);
        result.setBackgroundResource(R.drawable.list_selector_background);
        result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING,
                VERTICAL_PADDING);
        result.setClickable(true);
        result.setOnClickListener(_multiChoiceClickListener);
        // The image slot exists only when an image column was given; fillViewWithData fills it
        // under the same condition.
        if (_imageMapping != null) {
            ImageView image = new ImageView(_context);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setPadding(HORIZONTAL_PADDING, 0, HORIZONTAL_PADDING, 0);
            result.addView(image);
            holder.image = image;
        }

        Label textView = new Label(_context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textView.setTextSize(14);
        textView.setTextColor(CustomColor.LIST_TEXT_COLOR);

        RadioButton checkBox = new RadioButton(_context);
        checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not clickable, so touches reach the panel, whose listener sets the checked state.
        checkBox.setClickable(false);

        result.addView(textView);
        result.addView(checkBox);

        holder.textView = textView;
        holder.compoundButton = checkBox;

        result.setTag(HOLDER_ID, holder);
        return result;
    }

    /**
     * Row view for mode 2: text plus a light-styled CheckBox that can't be clicked, so its state
     * changes only through handleMultiChoice and fillMultiView.
     */
    private View createMultiView() {
        ViewHolder holder = new ViewHolder();

        Panel result = new Panel(_context);
        result.setBackgroundResource(R.drawable.list_selector_background);
        result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING,
                VERTICAL_PADDING);
        result.setClickable(true);
        result.setOnClickListener(_multiChoiceClickListener);
        if (_imageMapping != null) {
            ImageView image = new ImageView(_context);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setPadding(HORIZONTAL_PADDING, 0, HORIZONTAL_PADDING, 0);
            result.addView(image);
            holder.image = image;
        }

        Label textView = new Label(_context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textView.setTextSize(14);
        textView.setTextColor(CustomColor.LIST_TEXT_COLOR);

        CheckBox checkBox = new CheckBox(_context);
        checkBox.setStyle(CheckBoxStyle.Light);
        checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        checkBox.setClickable(false);

        result.addView(textView);
        result.addView(checkBox);

        holder.textView = textView;
        holder.compoundButton = checkBox;

        result.setTag(HOLDER_ID, holder);

        return result;
    }

    /**
     * Has no compound button. The description label is created only when an OnFillComboBoxListItem
     * was given, and fillSingleView relies on that pairing when it uses
     * holder.descriptionTextView.
     */
    private View createSingleView() {
        ViewHolder holder = new ViewHolder();

        Panel result = new Panel(_context);
        result.setBackgroundResource(R.drawable.list_selector_background);
        result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING,
                VERTICAL_PADDING);
        result.setClickable(true);
        result.setOnClickListener(_singleChoiceClickListener);

        if (_imageMapping != null) {
            ImageView image = new ImageView(_context);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setPadding(HORIZONTAL_PADDING, 0, HORIZONTAL_PADDING, 0);
            result.addView(image);
            holder.image = image;
        }

        Label textView = new Label(_context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textView.setTextSize(14);
        textView.setTextColor(CustomColor.LIST_TEXT_COLOR);

        textView.setGravity(Gravity.CENTER_VERTICAL);

        result.addView(textView);

        if(_onFillComboBoxListItem != null) {
            Label descriptionTextView = new Label(_context);
            descriptionTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            descriptionTextView.setTextSize(14);
            descriptionTextView.setPadding(0, VERTICAL_PADDING, 0, VERTICAL_PADDING);
            descriptionTextView.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
            descriptionTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            result.addView(descriptionTextView);

            holder.descriptionTextView = descriptionTextView;
        }

        holder.textView = textView;

        result.setTag(HOLDER_ID, holder);

        return result;
    }

    /**
     * A mode value other than 0, 1 or 2 gives null. In debug builds, a right swipe on the row
     * shows the data of the row at the position stored by the last fill.
     */
    private View createView() {
        View result = null;
        switch (_choiceMode) {
            case 0:
                result = createSingleView();
                break;
            case 1:
                result = createConfirmationView();
                break;
            case 2:
                result = createMultiView();
                break;
            default:
                break;

        }

        if (Debug.isDebug() && result != null) {
            final View rowView = result;
            result.setOnTouchListener(new OnSwipeTouchListener(result.getContext()) {

                @Override
                public void onSwipeRight() {
                    // The position tag is written by fillViewWithData, so this reads the row the
                    // view currently shows.
                    int pos = (Integer) rowView.getTag(POSITION_ID);
                    DataRow item = (DataRow) getItem(pos);
                    DebugTools.showDataRowInfo(rowView, item);
                }
            });
        }

        return result;
    }

    /**
     * With _hasExtraItem, the last position shows OTHER_TEXT, clears the tag and takes its check
     * from _extraItemChoosed. For example, with 3 rows plus the extra item, getCount is 4 and
     * position 3 is the extra item. Other rows take colour, text and check state from the row and
     * the data source's selection.
     */
    private void fillConfirmationView(int position, ViewHolder holder) {
        Label textView = holder.textView;
        RadioButton checkBox = (RadioButton) holder.compoundButton;

        int count = getCount() - 1;
        if (_hasExtraItem && position == count) {
            textView.setText(OTHER_TEXT);
            textView.setTag(null);
            checkBox.setChecked(_extraItemChoosed);
        } else {
            DataRow row = (DataRow) getItem(position);
            Integer colorRGB = null;
            // A "ColorRGB" column wins over the value-derived colour column; with neither, the
            // colour stays null.
            if (row.containsColumn(COLOR_RGB_MAPPING)) {
                colorRGB = CustomColor.addAlpha(row.getValueAsInt(COLOR_RGB_MAPPING));
            } else if (_displayValueColorMapping != null
                    && row.containsColumn(_displayValueColorMapping)) {
                colorRGB = CustomColor.addAlpha(row.getValueAsInt(_displayValueColorMapping));
            }
            String displayValue = row.getValueAsString(_columnMapping);

            textView.setText(displayValue);
            textView.setBehaviorTextColor(colorRGB);

            boolean checked = _dataSource.isSelected(row);
            checkBox.setChecked(checked);
        }
    }

    /**
     * A null id in the image column clears the bitmap and hides the slot with GONE, so a recycled
     * view doesn't keep an earlier image.
     */
    private void fillImageView(ViewHolder holder, int position) throws Exception {
        ImageView imageView = holder.image;
        DataRow row = (DataRow) getItem(position);
        Integer binaryDataId = row.getValueAsInt(_imageMapping);
        if (binaryDataId != null) {
            Bitmap image = _binaryDataProvider.getBitmap(binaryDataId);
            imageView.setImageBitmap(image);
            imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        } else {
            imageView.setImageBitmap(null);
        }
        imageView.setVisibility(binaryDataId == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Rows with the priority column get icon-style text; the check state is read from the data
     * source's selection on every fill, so recycled views show the right state.
     */
    private void fillMultiView(int position, ViewHolder holder, View view) {
        Label textView = holder.textView;
        CheckBox checkBox = (CheckBox) holder.compoundButton;

        DataRow row = (DataRow) getItem(position);
        String displayValue = row.getValueAsString(_columnMapping);

        boolean isTaskPriority = row.containsColumn(_taskPriorityIdMapping);
        if (isTaskPriority) {
            fillViewWithPriorityIcons(textView, row, displayValue, view);
        } else {
            textView.setText(displayValue);
        }
        boolean checked = _dataSource.isSelected(row);
        checkBox.setIsChecked(checked);
    }

    private void fillSingleView(int position, ViewHolder holder) {
        Label _textView = holder.textView;

        // Nothing is filled unless both the display and value columns are set.
        if (_columnMapping != null && _valueMapping != null) {
            DataRow row = (DataRow) getItem(position);
            String text = row.getValueAsString(_columnMapping);
            Integer value = row.getValueAsInt(_valueMapping);

            Integer colorRGB = null;
            if (row.containsColumn(COLOR_RGB_MAPPING)) {
                colorRGB = CustomColor.addAlpha(row.getValueAsInt(COLOR_RGB_MAPPING));
            } else if (_displayValueColorMapping != null
                    && row.containsColumn(_displayValueColorMapping)) {
                colorRGB = CustomColor.addAlpha(row.getValueAsInt(_displayValueColorMapping));
            }

            Integer tag = null;
            if (value != null) {
                tag = value;
            }

            _textView.setText(text);
            _textView.setTag(tag);
            _textView.setBehaviorTextColor(colorRGB);

            Drawable drawable = null;
            // With a callback, the left drawable and description are looked up by the row's value;
            // a null or empty description hides the description label.
            if (_onFillComboBoxListItem != null) {
                Resources res = _textView.getContext().getResources();

                drawable = _onFillComboBoxListItem.getLeftDrawable(res, value);

                CharSequence description = _onFillComboBoxListItem.getDescriptionText(value);
                if (description != null && description.length() > 0) {
                    holder.descriptionTextView.setVisibility(View.VISIBLE);
                    holder.descriptionTextView.setText(description);
                } else
                    holder.descriptionTextView.setVisibility(View.GONE);
            } else if (holder.descriptionTextView != null)
                holder.descriptionTextView.setVisibility(View.GONE);

            // Runs on every fill, with null when there is no callback, so a drawable left on a
            // recycled view is removed.
            _textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * The position is stored first so the click and swipe handlers can find the row. The view is
     * then filled for the mode, and the group state and image are applied after that.
     */
    private void fillViewWithData(View view, int position) throws Exception {

        ViewHolder holder = (ViewHolder) view.getTag(HOLDER_ID);

        view.setTag(POSITION_ID, position);

        switch (_choiceMode) {
            case 0:
                fillSingleView(position, holder);
                break;
            case 1:
                fillConfirmationView(position, holder);
                break;
            case 2:
                fillMultiView(position, holder, view);
                break;
            default:
                break;

        }

        boolean rowEnabled = true;
        // Rows outside the group of the current selection are dimmed to 0.4 alpha and disabled;
        // with no selected group, every row stays enabled at full alpha.
        if ((_selectedGroupId != null)) {
            Collection<DataRow> dataRows = _groupedRowCollection.get(_selectedGroupId);
            DataRow row = (DataRow) getItem(position);
            rowEnabled = dataRows.contains(row);
        }

        Label textView = holder.textView;
        textView.setAlpha(rowEnabled ? 1.0f : 0.4f);
        view.setEnabled(rowEnabled);

        if (_imageMapping != null) {
            fillImageView(holder, position);
        }
    }

    /**
     * Loads the icon by the binary id in column _iconColumnMapping. When a bitmap comes back, it
     * is set to the left of the text with fixed padding and height. A load failure is printed and
     * the text is still set. The text is _newLine followed by the display value, and the row's
     * left and vertical padding are replaced with fixed pixel values.
     */
    private void fillViewWithPriorityIcons(Label textView, DataRow row, String displayValue,
            View view) {
        Bitmap bitmap = null;
        int padding = 30;

        StringBuilder stringBuilder = new StringBuilder();

        Integer iconId = row.getValueAsInt(_iconColumnMapping);
        try {
            if (iconId != null) {
                if (_binaryDataProvider != null) {
                    bitmap = _binaryDataProvider.getBitmap(iconId);
                }
                if (bitmap != null) {
                    BitmapDrawable drawable =
                            new BitmapDrawable(textView.getResources(), bitmap);
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
                            null);
                    textView.setCompoundDrawablePadding(padding);
                    textView.setHeight(150);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        stringBuilder.append(_newLine);
        stringBuilder.append(displayValue);

        view.setPadding(0, 10, view.getPaddingRight(), 10);
        textView.setText(stringBuilder.toString());
    }

    private void groupDataSource() throws Exception {
        // Runs only in multichoice with a grouping column, and clears _selectedGroupId before
        // rebuilding it.
        if (_multichoice && (_multichoiceGroupingMapping != null)) {

            _selectedGroupId = null;

            if (_groupedRowCollection == null) {
                _groupedRowCollection = new HashMap<Integer, Collection<DataRow>>();
            } else {
                _groupedRowCollection.clear();
            }

            // The data source is sorted ascending on the grouping column before the rows are
            // bucketed.
            sortDataSourceByGroupColumn(_multichoiceGroupingMapping);

            DataRowCollection dataRowCollection = _dataSource.getDataRowCollection();

            if (dataRowCollection != null) {

                // The index is looked up once and then reused on every regroup and click.
                if (_multichoiceGroupingColumnIndex == -1) {
                    _multichoiceGroupingColumnIndex =
                            dataRowCollection.getColumnIndex(_multichoiceGroupingMapping);
                }

                Iterable<DataRow> filteredRows = dataRowCollection.filteredIterator();

                // Each filtered row is added to its group's set. After each add, the first group
                // whose set holds every selected item becomes _selectedGroupId. For example, if
                // both selected rows have group value 5, group 5 is chosen once both rows have
                // been added. If the selection spans several groups, it stays null.
                for (DataRow row : filteredRows) {
                    Integer groupId = row.getValueAsInt(_multichoiceGroupingColumnIndex);

                    Collection<DataRow> dataRows = _groupedRowCollection.get(groupId);
                    if (dataRows == null) {
                        dataRows = new HashSet<DataRow>();
                        _groupedRowCollection.put(groupId, dataRows);
                    }
                    dataRows.add(row);

                    List<DataRow> selectedItems = _dataSource.getSelectedItems();
                    if ((_selectedGroupId == null) && !selectedItems.isEmpty()) {
                        if (dataRows.containsAll(selectedItems)) {
                            _selectedGroupId = groupId;
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole selection with the clicked row, or empties it for the extra item, then
     * forwards the click with a null parent. The id is the row's own id, or getItemId for the
     * extra item.
     */
    private void handleChoice(Panel view, int position) {
        _extraItemChoosed = _hasExtraItem && position == getCount() - 1;
        DataRow row = _extraItemChoosed ? null : (DataRow) getItem(position);
        _dataSource.clearSelectedItems();
        if (row != null) {
            _dataSource.addSelectedItem(row);
        }
        if (_onItemClickListener != null) {
            long rowId = row != null ? row.getItemId() : getItemId(position);
            _onItemClickListener.onItemClick(null, view, position, rowId);
        }
    }

    /**
     * Works like handleChoice but records the position and notifies the list, so every radio
     * button redraws from the new selection before the listener runs.
     */
    private void handleChoiceWithConfirmation(Panel view, int position) {
        _extraItemChoosed = _hasExtraItem && position == getCount() - 1;
        DataRow row = _extraItemChoosed ? null : (DataRow) getItem(position);
        _lastSelectedItemPosition = position;
        _dataSource.clearSelectedItems();
        if (row != null) {
            _dataSource.addSelectedItem(row);
        }
        notifyDataSetChanged();
        if (_onItemClickListener != null) {
            long rowId = row != null ? row.getItemId() : getItemId(position);
            _onItemClickListener.onItemClick(null, view, position, rowId);
        }
    }

    /**
     * Dispatches on the _multichoice and _confirmationMode flags, not on _choiceMode; only plain
     * single choice colours the clicked panel. The position comes from the tag set by the last
     * fill.
     */
    private void handleItemClick(View view) {
        try {
            Integer position = (Integer) view.getTag(POSITION_ID);
            clearSelectedPositionsColor();
            if (_multichoice) {
                handleMultiChoice((Panel) view, position);
            } else if (_confirmationMode) {
                handleChoiceWithConfirmation((Panel) view, position);
            } else {
                handleChoice((Panel) view, position);
                colorClickedPosition((Panel) view);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Toggles the row according to its checkbox's current state: unchecked adds the row to the
     * selection, and any other state removes it. The first row added while no group is set fixes
     * _selectedGroupId from its grouping column, and the redraw then dims the other groups.
     * Emptying the selection clears the group and also redraws.
     */
    private void handleMultiChoice(Panel view, int position) {
        DataRow row = (DataRow) getItem(position);
        boolean notifyDataSetChanged = false;
        if (row != null) {
            ViewHolder holder = (ViewHolder) view.getTag(HOLDER_ID);
            CheckBox checkBox = (CheckBox) holder.compoundButton;
            Boolean isChecked = checkBox.getIsChecked();
            // A null checked state falls into the removal branch.
            if ((isChecked != null) && (isChecked == false)) {
                _dataSource.addSelectedItem(row);
                if (_selectedGroupId == null && _multichoiceGroupingMapping != null) {
                    if (_multichoiceGroupingColumnIndex == -1) {
                        _multichoiceGroupingColumnIndex = _dataSource.getDataRowCollection().getColumnIndex(_multichoiceGroupingMapping);
                    }
                    _selectedGroupId = row.getValueAsInt(_multichoiceGroupingColumnIndex);
                    notifyDataSetChanged = true;
                }
            } else {
                _dataSource.deleteSelectedItem(row);
            }
            // The checkbox is flipped in place only when it is enabled; the data source's
            // selection has already been changed either way.
            if (checkBox.isEnabled()) {
                checkBox.setIsChecked(!isChecked);
            }
            if (_dataSource.getSelectedItems().isEmpty()) {
                _selectedGroupId = null;
                notifyDataSetChanged = true;
            }
        }
        if (_onItemClickListener != null) {
            int rowId = row.getItemId();
            _onItemClickListener.onItemClick(null, view, position, rowId);
        }
        // The list is notified only when the group state changed; an ordinary toggle relies on the
        // checkbox flip above.
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Single-choice rows go through OnSingleClickListener; the confirmation and multichoice rows
     * use the plain listener below.
     */
    private final View.OnClickListener _singleChoiceClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            handleItemClick(view);
        }
    };
    private final View.OnClickListener _multiChoiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            handleItemClick(view);
        }
    };

    /**
     * Builds a one-column ascending sort and applies it to the data source itself, so the
     * displayed order follows it after the next refresh.
     */
    private void sortDataSourceByGroupColumn(String columnName) throws Exception {
        SortManager sortManager = new SortManager();

        ElementDescription element = new ElementDescription(columnName);
        SortSpecification sortSpecification =
                new SortSpecification(element, SortDirection.Ascending);
        sortManager.add(sortSpecification);

        _dataSource.sort(sortManager);
    }

    /**
     * Copies the filtered rows in iteration order. A null collection leaves the list empty, so
     * getCount is then 0, or 1 with the extra item.
     */
    private void updateDisplayedRows() {
        _displayedRows.clear();
        DataRowCollection dataRowCollection = _dataSource.getDataRowCollection();
        if (dataRowCollection != null) {
            Iterable<DataRow> filteredRows = dataRowCollection.filteredIterator();
            for (DataRow row : filteredRows) {
                _displayedRows.add(row);
            }
        }
    }

    /**
     * Fields a mode doesn't use stay null: compoundButton is set only in confirmation and
     * multichoice views, descriptionTextView only in single views with a callback, and image only
     * when there is an image column.
     */
    private static class ViewHolder {
        Label descriptionTextView;
        ImageView image;
        Label textView;
        CompoundButton compoundButton;
    }
}
