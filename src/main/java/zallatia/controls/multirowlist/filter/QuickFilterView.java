/*
 * Shows a tappable tile with a column header and its current quick-filter value, and opens a
 * dialog that lists the distinct values of one column taken from the list control's data source.
 * The dialog is built lazily on the first tap; later taps reload the values for the column
 * currently selected. Picking a value, clearing it or pressing back updates _currentFilterValue,
 * _currentFilteredColumnMapping and _isFilterChanged, then asks the list control to apply its
 * filters; these fields are exposed through getters. The dialog title lets the user switch columns
 * through a second single-choice dialog. Filter-changed callbacks from the list control are
 * relayed to every listener registered here.
 */
package zallatia.controls.multirowlist.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import zallatia.common.CustomColor;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.SortDirection;
import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.ScrollPanel;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListFilter;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.choicelist.ChoiceListRowComparator;
import zallatia.controls.choicelist.ChoiceListSearchView;
import zallatia.controls.choicelist.OnSearchChanged;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuickFilterView extends RelativeLayout {

    /**
     * Translated texts and scaled sizes are resolved once, at class load (here and in the static
     * block), so the Dictionary and DisplayMeasure instances are consulted before any view of this
     * class exists.
     */
    private static final String ALL_TEXT;
    private static final String CHOICE_FILTER_CATEGORY = Dictionary.getInstance().translate("bfb6104c-9fd4-4da2-bc18-23643c1462bb","Wybierz kategorię filtru", ContextType.UserMessage);
    private static final String LACK_OF_DATA;

    private static final int BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int CLEAR_BUTTON_HEIGHT;
    private static final int CLEAR_BUTTON_WIDTH;
    private static final int DISABLED_TEXT_COLOR = 0xFFACB3BF;
    /**
     * View ids used as RelativeLayout anchors (LEFT_OF, BELOW) and on dialog views; they only need
     * to be distinct within the views that reference each other.
     */
    private static final int FILTER_NAME_ID = 3;
    private static final int FILTER_VALUE_ID = 4;
    private static final int ICON_ID = 2;
    private static final int LIST_PANEL_ID = 6;
    private static final int QUICK_SEARCH_ID = 5;
    private static final int PADDING;

    private static final int SEPARATOR_ID = 1;

    private static final int TITLE_PANEL_COLOR = 0xFF121D31;
    private static final int TITLE_PANEL_RIGHT_PADDING;
    static {
        ALL_TEXT = Dictionary.getInstance().translate("b8658432-cd2a-4dcb-8f94-e6a292366e76","Wszystkie", ContextType.UserMessage);
        PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
        LACK_OF_DATA = Dictionary.getInstance().translate("7f696b8f-fbc3-4ecb-a545-fff132b96c4b","<brak>", ContextType.UserMessage);
        CLEAR_BUTTON_WIDTH = DisplayMeasure.getInstance().scalePixelLength(60);
        CLEAR_BUTTON_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(36);
        TITLE_PANEL_RIGHT_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    }
    /**
     * Backing list of the value adapter; it is cleared and refilled in place, so the adapter
     * created over this same list and the sort see one shared instance.
     */
    private final List<ChoiceListRow> _columnValueCollection = new ArrayList<ChoiceListRow>();
    private ChoiceListCollectionAdapter _adapter;
    private ChoiceListCustomDataSourceDialog _choiceDialog;
    private ImageButton _clearButton;
    private FilterValue _currentFilterValue;
    private IColumnInfo _currentFilteredColumn;
    private String _currentFilteredColumnMapping;
    private Dialog _filterChoiceDialog;
    private Label _filterName;

    private Label _filterValue;
    private final List<IColumnInfo> _filterItems;
    private final List<OnFilterChanged> _filterChangedList = new ArrayList<OnFilterChanged>();

    private ImageView _imageView;
    /**
     * False while the value dialog is open; set to true whenever a value is chosen, cleared, or
     * re-applied on back, so callers can tell whether the dialog changed anything.
     */
    private boolean _isFilterChanged;

    /**
     * Registered with the list control in initilize; forwards its filter-changed callback to this
     * view's own listeners.
     */
    private final OnFilterChanged _listControlFilterChanged = new OnFilterChanged() {
        @Override
        public void changed() throws Exception {
            QuickFilterView.this.handleFilterChanged();
        }
    };

    /**
     * Supplies the data source, the filter map and the active filter count, and receives
     * applyFilters or clearFilters after the quick filter changes.
     */
    private final IListWithQuickFilter _listControl;


    /**
     * Defaults to 0, so the search box shows for any number of values until setMinItemCount raises
     * the threshold.
     */
    private int _minItemCountForQuickSearchDisplay;
    private ChoiceListSearchView _searchView;
    private Label _switchColumnLabel;
    private final Context _context;

    /**
     * View click callbacks cannot throw checked exceptions, so failures are routed to
     * ExceptionHandler here and in the other click listeners below.
     */
    private final View.OnClickListener _clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                QuickFilterView.this.handleClearQuickFilter();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Shared by all instances; sorts value rows ascending before they reach the adapter.
     */
    private static final ChoiceListRowComparator _choiceListRowComparator = new ChoiceListRowComparator(SortDirection.Ascending);

    private final AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            // The row is taken from the adapter rather than from _columnValueCollection, and its
            // display text becomes the filter value.
            ChoiceListRow row = (ChoiceListRow) _adapter.getItem(position);
            String displayValue = row.getDisplayValue();
            try {
                QuickFilterView.this.handleFilterValueChanged(displayValue);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Building the value list may refilter the data source through restoreOriginalFilter, so when
     * a quick-filter value is set the filters are applied again before the dialog closes; it
     * returns true after dismissing the dialog itself.
     */
    private OnBackButtonPressed _dialogOnBackButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            if(_currentFilterValue != null)
            {
                _isFilterChanged = true;
                _listControl.applyFilters();
            }
            _filterChoiceDialog.dismiss();
            return true;
        }
    };

    /**
     * Both callbacks go through methods that check for a null adapter, because the search view
     * gets this listener before the adapter is created.
     */
    private OnSearchChanged _searchChanged = new OnSearchChanged() {
        @Override
        public void clearSearch() {
            QuickFilterView.this.clearListFilter();
        }

        @Override
        public void searchChanged(ChoiceListFilter filter) {
            QuickFilterView.this.filterList(filter);
        }
    };

    private final View.OnClickListener _onButtonSwitchColumnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                QuickFilterView.this.handleColumnChoiceList();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private final View.OnClickListener _onClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                QuickFilterView.this.handleClick();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * filterItems must hold at least one column: initilize reads element 0 for the label text and
     * the default filtered column, and an empty list throws IndexOutOfBoundsException.
     */
    public QuickFilterView(Context context, List<IColumnInfo> filterItems,

                           IListWithQuickFilter listControl)
    {
        super(context);
        this._listControl = listControl;
        this._filterItems = filterItems;
        _context = context;
        initilize();
    }

    /**
     * Resets the quick-filter state and label only; unlike handleClearQuickFilter it neither
     * applies filters nor closes the dialog.
     */
    public void clearQuickFilter()
    {
        _currentFilteredColumnMapping = null;
        _currentFilterValue = null;
        _filterValue.setText(ALL_TEXT);
        _isFilterChanged = true;
    }

    /**
     * True when a quick filter is set or the list control reports other active filters; for
     * example, no quick filter and 2 active filters gives true.
     */
    public boolean enableClearAllFiltersButton()
    {
        boolean result = _currentFilteredColumnMapping != null || _listControl.getActiveFilterCount() > 0;
        return result;
    }

    public FilterValue getCurrentFilterValue()
    {
        return _currentFilterValue;
    }

    public String getCurrentFilteredColumnMapping()
    {
        return _currentFilteredColumnMapping;
    }

    public boolean isFilterChanged()
    {
        return this._isFilterChanged;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Disabled state uses one grey for both labels and half alpha for the icon; enabling sets
     * white and light grey rather than the CustomColor values set in initilize.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (enabled)
        {
            _filterName.setTextColor(Color.WHITE);
            _filterValue.setTextColor(Color.LTGRAY);
            _imageView.setAlpha(1f);
        }
        else
        {
            _filterName.setTextColor(DISABLED_TEXT_COLOR);
            _filterValue.setTextColor(DISABLED_TEXT_COLOR);
            _imageView.setAlpha(0.5f);
        }
    }

    /**
     * Read only in refreshColumnValueCollection, so a new threshold takes effect on the next value
     * reload.
     */
    public void setMinItemCount(int minItemCount)
    {
        this._minItemCountForQuickSearchDisplay = minItemCount;
    }

    /**
     * Null and already-registered listeners (by equals) are ignored; there is no way to remove
     * one.
     */
    public void setOnFilterChanged(OnFilterChanged filterChanged) {
        if (filterChanged != null) {
            if (!this._filterChangedList.contains(filterChanged)) {
                this._filterChangedList.add(filterChanged);
            }

        }
    }

    /**
     * Same reset as clearQuickFilter, but also asks the list control to clear all of its filters
     * instead of reapplying them.
     */
    protected void handleClearAllFilter() throws Exception {
        this._currentFilteredColumnMapping = null;
        this._currentFilterValue = null;
        this._filterValue.setText(ALL_TEXT);
        _isFilterChanged = true;
        this._listControl.clearFilters();
    }

    /**
     * Reached from the clear button, which exists only inside the value dialog, so
     * _filterChoiceDialog is set when this runs.
     */
    protected void handleClearQuickFilter() throws Exception {
        this._currentFilteredColumnMapping = null;
        this._currentFilterValue = null;
        this._filterValue.setText(ALL_TEXT);
        _isFilterChanged = true;
        this._listControl.applyFilters();
        this._filterChoiceDialog.dismiss();
    }

    /**
     * The first tap builds the dialog, which also loads the values of the first column; later taps
     * reload values for the column picked through the title, so the list reflects current data.
     */
    protected void handleClick() throws Exception {
        if (this._filterChoiceDialog == null) {
            createFilterValueChoiceDialog();
        } else {
            String columnMapping = getCurrentSelectedColumnMapping();
            refreshColumnValueCollection(columnMapping);
        }
        // The dialog stays null when there are no filter items, and then nothing is shown.
        if (this._filterChoiceDialog != null) {
            // Clear is enabled only while a quick filter is active, that is, after a value was
            // picked and not cleared.
            this._clearButton.setEnabled(this._currentFilteredColumnMapping != null);
            this._isFilterChanged = false;
            this._filterChoiceDialog.show();
        }
    }


    /**
     * Column switching is offered only with more than one column. The dialog is created once, but
     * its rows are rebuilt on each call from _filterItems, each row carrying its IColumnInfo as
     * value.
     */
    protected void handleColumnChoiceList() throws Exception {
        if (_filterItems.size() > 1) {
            if (_choiceDialog == null) {
                _choiceDialog = new ChoiceListCustomDataSourceDialog(_context);
                _choiceDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                _choiceDialog.setOnSelectedValues(new OnSelectedChanged() {

                    @Override
                    public void selectedChanged() throws Exception {
                        // Switching column updates both labels and reloads values, but
                        // _currentFilteredColumnMapping and _currentFilterValue change only when a
                        // value is picked in handleFilterValueChanged.
                        ChoiceListRow selectedRow = _choiceDialog.getSelectedItem();
                        IColumnInfo column = (IColumnInfo) selectedRow.getValue();
                        _currentFilteredColumn = column;
                        String columnMapping = column.getFieldMapping();

                        _switchColumnLabel.setText(column.getHeader());
                        _filterName.setText(_currentFilteredColumn.getHeader());
                        refreshColumnValueCollection(columnMapping);
                    }

                });
                _choiceDialog.setEnableSearch(false);
                _choiceDialog.setEnableSingleSelector(true);
                _choiceDialog.setChoiceDialogTitle(CHOICE_FILTER_CATEGORY);
            }
            ArrayList<ChoiceListRow> rows = new ArrayList<ChoiceListRow>();

            for (IColumnInfo column : _filterItems) {
                ChoiceListRow row = new ChoiceListRow(column.getColumnId(), column.getHeader(), column);
                rows.add(row);
            }
            _choiceDialog.setDataSource(rows);
            _choiceDialog.showList();
        }
    }

    /**
     * Each listener gets its own try block, so one failing listener does not stop the others from
     * being notified.
     */
    protected void handleFilterChanged() {
        for (OnFilterChanged filterChanged : this._filterChangedList) {
            try {
                filterChanged.changed();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * State and labels are updated before applyFilters is called, and the dialog is dismissed
     * last.
     */
    protected void handleFilterValueChanged(String displayValue) throws Exception {
        // The display text is used as-is, so picking the LACK_OF_DATA entry stores that
        // placeholder text as the value.
        this._currentFilterValue = new FilterValue(displayValue);
        this._currentFilteredColumnMapping = _currentFilteredColumn.getFieldMapping();
        this._filterName.setText(_currentFilteredColumn.getHeader());
        this._filterValue.setText(displayValue);
        _isFilterChanged = true;
        this._listControl.applyFilters();
        this._filterChoiceDialog.dismiss();
    }

    private void clearListFilter() {
        if (this._adapter != null) {
            this._adapter.clearFilter();
        }
    }

    /**
     * The button is added to the dialog title by setupDialogTitleView, so it must exist before
     * that method runs.
     */
    private void createClearButton() {
        this._clearButton = new ImageButton(this._context);
        this._clearButton.setButtonStyle(ButtonStyle.RedSand);
        this._clearButton.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        Drawable clearButtonDrawable = createClearButtonDrawables();
        this._clearButton.setImageDrawable(clearButtonDrawable);
        this._clearButton.setOnClickListener(_clearClickListener);
    }

    private Drawable createClearButtonDrawables() {

        Bitmap enabledBitmap = BitmapManager.getInstance().getResourceBitmap(R.drawable.clear_white);

        Bitmap disabledBitmap = enabledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(disabledBitmap);
        Paint paint = new Paint();
        paint.setAlpha(38); //15%
        canvas.drawBitmap(enabledBitmap, 0, 0, paint);

        BitmapDrawable enabledClearButton;
        BitmapDrawable disabledClearButton;
        // With Resources the drawable is scaled for the display density; the constructor without
        // Resources uses the default density, so icon size differs between these two branches.
        if(TabletScaleInfoProvider.getInstance().isTabletWithLowerDensity()){
            enabledClearButton = new BitmapDrawable(getResources(), enabledBitmap);
            disabledClearButton = new BitmapDrawable(getResources(), disabledBitmap);
        }else {
            enabledClearButton = new BitmapDrawable(enabledBitmap);
            disabledClearButton = new BitmapDrawable(disabledBitmap);
        }

        return BackgroundFactory.createStateDrawable(enabledClearButton, disabledClearButton);
    }

    /**
     * The search view is created and given its listener before refreshColumnValueCollection, which
     * sets its visibility; the adapter is created afterwards over the already filled
     * _columnValueCollection. Nothing is built when there are no filter items.
     */
    private void createFilterValueChoiceDialog() throws Exception
    {
        if (!this._filterItems.isEmpty()) {
            IColumnInfo firstItem = this._filterItems.get(0);
            String columnMapping = firstItem.getFieldMapping();
            this._searchView = new ChoiceListSearchView(this._context);
            this._searchView.setId(QUICK_SEARCH_ID);
            this._searchView.setOnSearchChanged(this._searchChanged);
            LinearLayout.LayoutParams quickSearchParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this._searchView.setLayoutParams(quickSearchParams);
            refreshColumnValueCollection(columnMapping);
            LinearLayout mainPanel = new LinearLayout(this._context);
            mainPanel.setOrientation(LinearLayout.VERTICAL);
            mainPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ScrollPanel listPanel = new ScrollPanel(this._context);
            listPanel.setId(LIST_PANEL_ID);
            // The list panel takes the remaining height (weight 1) and the search view sits under
            // it at its natural height.
            LinearLayout.LayoutParams listPanelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
            listPanel.setLayoutParams(listPanelParams);

            ChoiceList list = new ChoiceList(this._context);
            list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            // The adapter wraps the same list instance that refreshColumnValueCollection later
            // refills.
            this._adapter = new ChoiceListCollectionAdapter(this._context, this._columnValueCollection, 1);
            this._adapter.setTypeface(Typeface.BOLD);
            this._adapter.setOnItemClickListener(this._onItemClickListener);
            list.setAdapter(this._adapter);


            listPanel.addView(list);
            mainPanel.addView(listPanel);
            mainPanel.addView(this._searchView);

            Dialog.Builder builder = new Dialog.Builder(this._context);
            builder.setTitle(firstItem.getHeader());
            builder.setContentView(mainPanel);
            // Must run before setupDialogTitleView, which adds _clearButton to the title panel.
            createClearButton();

            this._filterChoiceDialog = builder.create();
            // Lets the dialog shrink when the soft keyboard opens for the search box, keeping the
            // search view visible.
            _filterChoiceDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Bottom buttons are hidden; choosing a row, clear and back are the only ways the
            // dialog closes.
            this._filterChoiceDialog.getBottomButtons().setVisible(false);
            this._filterChoiceDialog.setOnBackButtonPressed(this._dialogOnBackButtonPressed);
            setupDialogTitleView(firstItem);
        }
    }

    /**
     * Collects distinct values of one column from the rows the data source currently lets through,
     * in first-seen order. Null or empty values become LACK_OF_DATA; for example, rows A, empty,
     * B, A, null give [A, LACK_OF_DATA, B].
     */
    private List<String> createPossibleValueListForColumn(String columnMapping) {

        List<String> result = new ArrayList<String>();
        IDataSource dataSource = this._listControl.getDataSource();
        // While a quick filter is set, the data source is refiltered with the list control's
        // filter map before iterating.
        if (this._currentFilterValue != null) {
            restoreOriginalFilter();
        }
        DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
        Iterable<DataRow> iterable = dataRowCollection.filteredIterator();
        int columnIndex = dataRowCollection.getColumnIndex(columnMapping);
        for (DataRow item : iterable) {
            String value = item.getValueAsString(columnIndex);
            if (value == null || value.isEmpty()) {
                value = LACK_OF_DATA;
            }
            // Duplicate check is a linear search, so cost grows with rows times distinct values.
            if (!result.contains(value)) {
                result.add(value);
            }
        }
        return result;
    }

    private void filterList(ChoiceListFilter filter) {
        if (this._adapter != null) {
            this._adapter.filter(filter);
        }
    }

    /**
     * Returns the mapping of _currentFilteredColumn when it is set. Otherwise it matches the
     * dialog title label against column headers, taking the first match, and falls back to the
     * first column; it returns null only when there are no filter items.
     */
    private String getCurrentSelectedColumnMapping() {
        String columnMapping = null;
        if (!this._filterItems.isEmpty()) {
            IColumnInfo firstItem = this._filterItems.get(0);

            if (_currentFilteredColumn == null) {
                // _switchColumnLabel exists only after the dialog was built; this method is called
                // only from handleClick once _filterChoiceDialog is non-null.
                String currentColumnName = this._switchColumnLabel.getTextValue();
                if (currentColumnName != null) {
                    for (IColumnInfo column : this._filterItems) {
                        if (columnMapping == null) {
                            if (currentColumnName.equals(column.getHeader())) {
                                columnMapping = column.getFieldMapping();
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (columnMapping == null) {
                    columnMapping = firstItem.getFieldMapping();
                }
            } else {
                columnMapping = _currentFilteredColumn.getFieldMapping();
            }
        }
        return columnMapping;
    }


    /**
     * Lays out, right to left: separator against the right edge, icon left of it and
     * bottom-aligned, the header label left of the icon, and the value label below the header.
     */
    private void initilize() {
        LinearLayout.LayoutParams fillParentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        this.setLayoutParams(fillParentLayoutParams);
        this.setGravity(Gravity.END);
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();
        // Only the left and right padding change; existing top and bottom padding are kept.
        this.setPadding(PADDING, paddingTop, PADDING, paddingBottom);



        ImageView separator = new ImageView(this._context);
        separator.setId(SEPARATOR_ID);
        separator.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.dialog_sep));
        separator.setScaleType(android.widget.ImageView.ScaleType.CENTER);

        separator.setPadding(PADDING, 0, 0, 0);

        RelativeLayout.LayoutParams sepLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        sepLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sepLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        this.addView(separator, sepLayoutParams);

        _imageView = new ImageView(this._context);
        this._imageView.setId(ICON_ID);
        this._imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
        this._imageView.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_context));
        _imageView.setPadding(0, 0, 0, BOTTOM_PADDING);

        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        iconLayoutParams.addRule(RelativeLayout.LEFT_OF, SEPARATOR_ID);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        this.addView(this._imageView, iconLayoutParams);
        this._filterName = new Label(this._context);
        this._filterName.setId(FILTER_NAME_ID);
        RelativeLayout.LayoutParams filterNameLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        filterNameLayoutParams.addRule(RelativeLayout.LEFT_OF, ICON_ID);

        this._filterName.setLayoutParams(filterNameLayoutParams);
        this._filterName.setTextSize(14.7f);
        this._filterName.setTextColor(CustomColor.QuickFilterNameColor);
        this._filterName.setTypeface(Typeface.BOLD);
        this._filterName.setText(this._filterItems.get(0).getHeader());
        this._filterName.setPadding(PADDING, 0, PADDING, 0);
        this._filterName.setGravity(Gravity.BOTTOM);
        this._filterName.setSingleLine();
        this._filterName.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this._filterName);

        this._filterValue = new Label(this._context);
        this._filterValue.setId(FILTER_VALUE_ID);
        RelativeLayout.LayoutParams filterValueLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        filterValueLayoutParams.addRule(RelativeLayout.LEFT_OF, ICON_ID);
        filterValueLayoutParams.addRule(RelativeLayout.BELOW, FILTER_NAME_ID);
        this._filterValue.setLayoutParams(filterValueLayoutParams);
        this._filterValue.setTextSize(12);
        this._filterValue.setTextColor(CustomColor.QuickFilterValueColor);
        this._filterValue.setTypeface(Typeface.NORMAL);
        this._filterValue.setText(ALL_TEXT);
        this._filterValue.setPadding(PADDING, 0, PADDING, 0);
        this._filterValue.setGravity(Gravity.BOTTOM);
        this._filterValue.setSingleLine();
        this._filterValue.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this._filterValue);

        this.setClickable(true);
        this.setOnClickListener(this._onClick);
        // The first column is the default filtered column until the user switches columns in the
        // dialog title.
        this._currentFilteredColumn = this._filterItems.get(0);
        // Registered last, after all views exist, so forwarded callbacks find the labels and icon
        // built.
        this._listControl.setOnFilterChanged(this._listControlFilterChanged);
    }

    /**
     * Rebuilds the value rows for a column, sorts them and, once the adapter exists, clears the
     * search text and hands the adapter the refreshed list.
     */
    private void refreshColumnValueCollection(String columnMapping) {
        List<String> possibleValues = createPossibleValueListForColumn(columnMapping);
        int size = possibleValues.size();
        this._columnValueCollection.clear();
        for (int i = 0; i < size; i++) {
            String value = possibleValues.get(i);
            // Row ids are first-seen positions, assigned before sorting, so after sort they no
            // longer follow the list order.
            ChoiceListRow row = new ChoiceListRow(i, value);

            this._columnValueCollection.add(row);
        }

        Collections.sort(this._columnValueCollection, _choiceListRowComparator);
        // On the first call from createFilterValueChoiceDialog the adapter is still null, so only
        // the list is filled.
        if (this._adapter != null) {
            this._searchView.clearSearchContent();
            this._adapter.setDataSource(this._columnValueCollection);
        }
        // Visible when the value count reaches the threshold; for example, minimum 10 and 7 values
        // hides the search view, while 10 values shows it.
        this._searchView.setVisibility(this._columnValueCollection.size() >= this._minItemCountForQuickSearchDisplay ? View.VISIBLE : View.GONE);
    }

    /**
     * Refilters the data source with the list control's filter map, so the value list is built
     * from the rows that map lets through.
     */
    private void restoreOriginalFilter() {
        IDataSource dataSource = this._listControl.getDataSource();
        dataSource.filterDataSource(this._listControl.getFilterMap());
    }


    /**
     * Replaces the dialog's title contents with a tappable row (column header, icon, spacer) that
     * opens the column switcher, followed by the clear button.
     */
    private void setupDialogTitleView(IColumnInfo firstItem) {
        // getTitlePanel must return a LinearLayout, otherwise this cast throws ClassCastException.
        LinearLayout titlePanel = (LinearLayout) this._filterChoiceDialog.getTitlePanel();
        titlePanel.removeAllViews();
        titlePanel.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout clickablePanel = new LinearLayout(this._context);
        titlePanel.setBackgroundColor(TITLE_PANEL_COLOR);
        titlePanel.setPadding(titlePanel.getPaddingLeft(),titlePanel.getPaddingTop(),TITLE_PANEL_RIGHT_PADDING,titlePanel.getPaddingBottom());

        this._switchColumnLabel = new Label(this._context);
        this._switchColumnLabel.setText(firstItem.getHeader());
        this._switchColumnLabel.setTextSize(14.7f);
        this._switchColumnLabel.setTextColor(CustomColor.QuickFilterNameColor);
        this._switchColumnLabel.setTypeface(Typeface.BOLD);
        this._switchColumnLabel.setPadding(PADDING, PADDING, PADDING, PADDING);

        clickablePanel.setGravity(Gravity.CENTER_VERTICAL);
        clickablePanel.setClickable(true);
        clickablePanel.setOnClickListener(_onButtonSwitchColumnClick);

        ImageView imageView = new ImageView(this._context);
        imageView.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_context));
        imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
        ImageView separator = new ImageView(this._context);
        separator.setPadding(PADDING, 0, PADDING, 0);
        clickablePanel.addView(this._switchColumnLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        clickablePanel.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // An ImageView with no image and weight 1 fills the remaining width, so the tappable area
        // spans the title up to the clear button.
        clickablePanel.addView(separator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        titlePanel.addView(clickablePanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        // The clear button gets a fixed scaled size of CLEAR_BUTTON_WIDTH by CLEAR_BUTTON_HEIGHT
        // at the right end of the title.
        titlePanel.addView(this._clearButton, new LinearLayout.LayoutParams(CLEAR_BUTTON_WIDTH, CLEAR_BUTTON_HEIGHT));
    }

}
