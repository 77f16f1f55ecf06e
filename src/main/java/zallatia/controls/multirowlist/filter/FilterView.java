/*
 * Shows a two-page filter and sort panel inside a TouchSlidingDrawer, switched by a segmented tab
 * control or by a horizontal swipe. Column filters live in _filterMap, keyed by field mapping and
 * then by FilterOperation, seeded from the data source's default filters and edited through modal
 * dialogs chosen by column type. Business filter controls stay hidden and are driven from list
 * rows, with their active state kept as control ids in _businessActiveFilterList. Each edit runs
 * refreshControlsState for labels and buttons, then notifies the registered OnFilterChanged
 * listeners. The sort page stores a chosen column mapping, direction and grouping flag that
 * callers read through getters.
 */
package zallatia.controls.multirowlist.filter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.SortDirection;
import zallatia.common.TimeDateFormat;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.ClearFilterKind;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.KeyboardType;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.choicelist.ChoiceListRowComparator;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnSingleItemClickListener;
import zallatia.controls.list.ListViewWithQuickSearch;
import zallatia.controls.multirowlist.TouchSlidingDrawer;
import zallatia.controls.multirowlist.adapter.rowitemscreator.RowItemsFactory;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.TextBox;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class FilterView extends LinearLayout
{
    /**
     * Turns horizontal flings into tab changes. A fling to the left checks the sort tab; a fling
     * to the right checks the filter tab. Each must travel more than SWIPE_MIN_DISTANCE pixels at
     * more than SWIPE_THRESHOLD_VELOCITY. For example, moving from x 400 to x 250 covers 150 px,
     * so at a velocityX of -300 the sort tab is checked. Any other fling goes to the base
     * listener. Exceptions are reported and the fling counts as not consumed.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY)
        {
            boolean result;

            try
            {
                if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    _filterSortControl.check(FilterView.SORT_STATE);
                }
                else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    _filterSortControl.check(FilterView.FILTER_STATE);
                }
                else
                {
                    // Slow or short flings return the base result directly, so they skip the
                    // result = true below.
                    result = super.onFling(event1, event2, velocityX, velocityY);
                    return result;
                }
                result = true;
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
                result = false;
            }

            return result;
        }
    }

    /**
     * Which page is current. It maps one to one onto the tab ids FILTER_STATE and SORT_STATE in
     * setViewState, createSortHeader and initializeTabs.
     */
    private enum ViewState
    {
        Filter,
        Sort
    }

    /**
     * Radio ids of the two tabs. They appear in the extra-items string built in initializeTabs and
     * are read back in selectFilterSortButton, so these values and that string must stay in step.
     */
    private static final int FILTER_STATE = 1;
    /**
     * Caption texts are looked up once, when the class loads, through the Dictionary with a fixed
     * key and a default text.
     */
    private static final String FILTER_TAB_TEXT = Dictionary.getInstance().translate("8d9ec0e9-fe7d-4b16-b12c-904c743c6d65", "FILTROWANIE", ContextType.UserMessage);
    private static final int SORT_STATE = 2;
    private static final String SORT_TAB_TEXT = Dictionary.getInstance().translate("03230d8b-4577-42f2-9f0b-4db64f73aa83", "SORTOWANIE", ContextType.UserMessage);
    private static final String YES = Dictionary.getInstance().translate("2afa3967-e1b3-4c32-b9d1-9058fb750ad5", "Tak", ContextType.UserMessage);
    private static final String NO = Dictionary.getInstance().translate("23a7627e-2ab0-49f9-b0bf-6cce74145768", "Nie", ContextType.UserMessage);
    private static final String NTAVL = Dictionary.getInstance().translate("26c4fb24-679c-4383-a809-cb0d4b41c395", "Brak", ContextType.UserMessage);
    private static final String LACK_OF_DATA = Dictionary.getInstance().translate("aaabf198-80f9-413c-a838-2dd59bfdbe58", "<brak>", ContextType.UserMessage);
    private static final String SELECT = Dictionary.getInstance().translate("9e626976-ad34-4db5-ac1e-7182131e6d8d", "Wybierz", ContextType.UserMessage);
    private static final String CANCEL = Dictionary.getInstance().translate("832e8ed7-35ff-4dff-bd6c-c75478c58940", "Anuluj", ContextType.UserMessage);
    private static final String APPLY_FILTERS = Dictionary.getInstance().translate("c638e0eb-4e2e-4cb0-a99c-778379c7f552", "Zastosuj", ContextType.UserMessage);
    private static final String CAPTION_TEXT = Dictionary.getInstance().translate("d1952d64-029c-401c-8cc8-dadda3b61bae", "Użyte filtry", ContextType.UserMessage);
    private static final String GROUP_TEXT = Dictionary.getInstance().translate("0076be0c-d663-4a36-8952-d0a3ae2381f1", "Grupuj", ContextType.UserMessage);
    private static final String RANGE = Dictionary.getInstance().translate("40cfba94-7ef5-4e86-a5af-e7f067466223", "Zakres", ContextType.UserMessage);
    private static final String FROM = Dictionary.getInstance().translate("ef92add4-9f64-4c07-9e41-ad3727343d6b", "od", ContextType.UserMessage);
    private static final String TO =  Dictionary.getInstance().translate("39a2a24f-3526-4bec-946f-06c560e8d84d", "do", ContextType.UserMessage);
    /**
     * Pixel sizes are scaled once, at class load, through DisplayMeasure; the swipe thresholds
     * below are used unscaled.
     */
    private static final int ACTION_BAR_TABS_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(45);
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int DIRECTION_BUTTON_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(34);
    private static final int CLEAR_BUTTON_WIDTH = DisplayMeasure.getInstance().scalePixelLength(60);
    private static final int CLEAR_BUTTON_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(36);
    private static final int APPLY_BUTTON_WIDTH = DisplayMeasure.getInstance().scalePixelLength(120);
    private static final int APPLY_BUTTON_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(40);
    private static final int BUTTON_PANEL_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(3);
    /**
     * Columns with this attribute value type hold several values in one cell.
     * createPossibleValueListForColumn splits them on the separator below. Pattern.quote is needed
     * because String.split takes a regular expression, and a bare "|" would act as alternation.
     */
    private static final int ATTRIBUTE_VALUE_TYPE_MANY_OF_MANY = 6;
    private static final String PATTERN_MANY_OF_MANY_VALUE_SEPARATOR = Pattern.quote("||");
    private static final int HEADERS_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(50);
    private static final int HEADER_LEFT_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    private static final int HEADER_RIGHT_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    private static final int PanelBackgroundColor = CustomColor.DefaultDialogBackground;
    /**
     * One shared ascending comparator sorts the rows of every choose-from-the-list dialog by the
     * comparator's own rule.
     */
    private static final ChoiceListRowComparator _choiceListRowComparator = new ChoiceListRowComparator(SortDirection.Ascending);

    /**
     * Becomes true only at the end of createBusinessFilterItems, and only when the business list
     * is non-empty. While it is false, invokeBusinessFilterChanged notifies no one, so the initial
     * value reports made while the controls are being set up reach no listener.
     */
    private boolean _businessFilterCreated;
    /**
     * Ids of business controls that currently hold a value. An id is the size of
     * _filterDisplayItems at the moment its control was set up. setBusinesFilterChange adds an id
     * only once and removes it when the value becomes null.
     */
    private final List<Integer> _businessActiveFilterList = new ArrayList<Integer>();
    /**
     * Dialogs created by createDateRangeDialog and createCustomFilterDialog, keyed by list
     * position. Cleared whenever the display items are rebuilt, because positions then change.
     */
    private final Map<Integer, Dialog> _dialogCacheMap = new HashMap<Integer, Dialog>();
    private final DividerDrawable _dividerDrawable = new DividerDrawable();
    private final List<FilterDisplayItem> _filterColumnItems = new ArrayList<FilterDisplayItem>();
    /**
     * What the filter list adapter shows: the enabled business items plus the column items, sorted
     * by FilterDisplayItemComparator. The adapter holds this same list instance, so the list must
     * be changed in place, never replaced.
     */
    private final List<FilterDisplayItem> _filterDisplayItems = new ArrayList<FilterDisplayItem>();
    /**
     * Field mapping to operation to value. setFilterValue keeps a single operation per mapping.
     * The adapter receives this same map in the constructor, and getFilterMap hands it out without
     * copying.
     */
    private final LinkedHashMap<String, Map<FilterOperation, FilterValue>> _filterMap = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();
    private final List<IColumnInfo> _sortColumnItems = new ArrayList<IColumnInfo>();
    private final GestureDetector detector = new GestureDetector(new MyGestureDetector());
    /**
     * Dismisses whatever dialog _answerDialog currently refers to. Returns true once the cancel
     * click has been handled.
     */
    private zallatia.controls.dialog.OnClickListener _cancelAnswerDialogClick = new zallatia.controls.dialog.OnClickListener()
    {
        @Override
        public boolean onClick(View view)
        {
            handleCancelAnswerDialog();
            return true;
        }
    };
    private final Context _context;
    private final int _backgroundColor;
    private zallatia.controls.dialog.Dialog _answerDialog;
    private ImageButton _clearButton;
    private Label _filterCountLabel;
    private Label _activeFilterLabel;
    private final Button _filterApplyButton;
    private SegmentedControl _directionButton;
    private CheckBox _groupButton;
    private ChoiceList _sortChoiceList;
    /**
     * The drawer hosting this view. The apply buttons, clear and tab disabling close it with
     * setOpen(false, true), and openCloseFilterSort toggles it.
     */
    private final TouchSlidingDrawer _parent;
    private LinearLayout _filterHeader;
    private LinearLayout _sortHeader;
    private LinearLayout _sortLayout;
    private ScrollView _sortChoiceLayout;
    private final Button _sortApplyButton;
    private final List<FilterDisplayItem> _businessFilterItems;
    private final ListView _filterListView;
    private final FilterListAdapter _filterAdapter;
    private SegmentedControl _filterSortControl;
    /**
     * Together with the mapping below, this adds an extra IsEqualTo condition. It is used only
     * while createPossibleValueListForColumn narrows the rows that supply a dialog's choices.
     */
    private FilterValue _currentQuickFilterValue;
    private String _currentQuickFilteredColumnMapping;
    /**
     * setOnFilterChanged adds each listener once and ignores null. Both invoke methods walk this
     * list in insertion order.
     */
    private List<OnFilterChanged> _filterChangedList = new ArrayList<OnFilterChanged>();
    /**
     * Set by every column-filter edit and by clearFilter or handleClearFilters. It enables the
     * filter apply button, and getFilterMap and onOpenView reset it.
     */
    private boolean _isFilterChanged;
    /**
     * Filter-list row clicks go to onListItemClick. Exceptions are reported here instead of
     * reaching the list view.
     */
    private final AdapterView.OnItemClickListener _onItemClickListener = new OnSingleItemClickListener()
    {
        @Override
        public void onSingleItemClick(AdapterView<?> listView, View view, int position, long id)
        {
            try
            {
                onListItemClick(listView, view, position, id);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Sort-list clicks. The row id is the column id given to the row in createSortDataSource, so
     * it is narrowed to int for handleSingleChoice.
     */
    private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                handleSingleChoice((int) id);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Field mapping of the chosen sort column, or null when none is chosen. It enables the sort
     * apply button and is set by noticeColumnMapping, setDefaultSortColumn or setSortMapping.
     */
    private String _selectedItemMapping;
    /**
     * One row per sortable column, with the column id as row id. The instance is created once and
     * then cleared and refilled, so adapters holding it see the new rows.
     */
    private ArrayList<ChoiceListRow> _sortDataSource;
    private ViewFlipper _viewFlipper;
    private boolean _isBusinessFilterChanged;
    private Integer _minItemsCountToQuickSearchDisplay;
    private boolean _sortingEnabled;
    /**
     * With Hierarchical, createColumnItems keeps only columns whose grouping level is null or 0.
     */
    private RowItemsFactory.Type _type;
    /**
     * Feeds touches from the sort list, the flipper and this view into the fling detector, so a
     * swipe anywhere switches tabs.
     */
    private View.OnTouchListener _onTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            return detector.onTouchEvent(motionevent);
        }
    };
    private final boolean _isGroupingEnabled;
    private boolean _grouping;
    private SortDirection _sortDirection = SortDirection.Ascending;
    private ViewState _viewState = ViewState.Filter;
    private Label _groupButtonLabel;

    /**
     * Przycisk kasowania filtru.
     */
    private final View.OnClickListener _itemActionButtonClick = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(View view)
        {
            try
            {
                Integer position = (Integer) view.getTag();

                if (position != null)
                {
                    boolean isStaticFilter = _filterAdapter.isStaticFilter(position);

                    if (!isStaticFilter)
                    {
                        FilterDisplayItem item = (FilterDisplayItem) _filterAdapter.getItem(position);
                        if (!item.isBusinessFilter())
                        {
                            String columnMapping = getFieldMapping(item.getColumn());
                            removeFilterForColumn(columnMapping);
                        }
                        else
                        {
                            clearControlValue(item);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private final boolean _displayWeekNumbers;

    private List<IColumnInfo> _columnsInfo;

    /**
     * Mappings whose column carries the ClearFilterKind attribute OnlyManually. handleClearFilters
     * keeps their filters. The list is built lazily on the first clear and kept afterwards.
     */
    private List<String> _filterClearOnlyManual;
    private IDataSource _dataSource;

    /**
     * Filter view constructor.
     * @param context			Current context
     * @param columnsInfo		List of columns
     * @param dataSource		DataSource
     * @param parent			Parent
     * @param businessFilterControls Business filter control list
     * @param type				Row items type
     * @param isGroupingEnabled	Is grouping enabled
     * @param sortingEnabled	Is sorting enabled
     * @param displayWeekNumbers Display week numbers in date ranges
     */
    public FilterView(Context context,
            List<IColumnInfo> columnsInfo,
            IDataSource dataSource,
            TouchSlidingDrawer parent,
            List<FilterDisplayItem> businessFilterControls,
            RowItemsFactory.Type type,
            boolean isGroupingEnabled,
            boolean sortingEnabled,
            boolean displayWeekNumbers) throws Exception
    {
        // The order matters. _type must be set before createColumnItems reads it, and the adapter
        // needs the filled lists. initialize then uses _dataSource (through setDefaultSortColumn)
        // and _displayWeekNumbers, so both are assigned before it runs.
        super(context);

        this._context = context;
        this._parent = parent;
        this._sortingEnabled = sortingEnabled;
        this._backgroundColor = CustomColor.FilterBottomBarBackground;
        this._businessFilterItems = businessFilterControls;
        this._filterListView = new ListView(context);
        this._filterApplyButton = new Button(context);
        this._sortApplyButton = new Button(context);
        this._groupButton = new CheckBox(context);
        this._groupButtonLabel = new Label(context);
        this._type = type;
        this._isGroupingEnabled = isGroupingEnabled;
        this._columnsInfo = columnsInfo;
        createColumnItems(columnsInfo);

        this._dataSource = dataSource;
        if (dataSource != null)
        {
            // The cast requires the data source to be a DataSource; any other IDataSource
            // implementation throws ClassCastException here.
            DataSource ds = (DataSource) dataSource;
            // Default filters start out active, before the adapter and header counts are first
            // built.
            _filterMap.putAll(ds.getDefaultFilterMap());
        }

        // The adapter gets the very same list, map and id list instances, so later in-place
        // changes show after refreshAdapter or notifyDataSetChanged.
        this._filterAdapter = new FilterListAdapter(
                this._context,
                this._filterDisplayItems,
                this._filterMap,
                this._itemActionButtonClick,
                this._businessActiveFilterList);
        this._displayWeekNumbers = displayWeekNumbers;

        initialize();
    }

    public void changeFilterVisibleName(String mapping, String visibleName)
    {
        _filterAdapter.changeFilterVisibleName(mapping, visibleName);
    }

    /**
     * Unlike removeFilterForColumn, this marks the filters as changed even when the mapping had no
     * entry. Listeners are notified only if the caller asks.
     */
    public void clearFilter(String columnMapping, boolean invokeFilterChanged) throws Exception
    {
        _isFilterChanged = true;

        _filterMap.remove(columnMapping);
        refreshControlsState();
        _filterAdapter.refreshAdapter();

        if (invokeFilterChanged)
        {
            invokeFilterChanged();
        }
    }

    /**
     * Builds business items at most once, and only when business controls were supplied.
     */
    public void createBusinessFilterItemsIfNotExists() throws Exception
    {
        if ((!_businessFilterCreated) && (!_businessFilterItems.isEmpty()))
        {

            createBusinessFilterItems();
        }
    }

    /**
     * Disabling the tabs also forces the filter page, syncs the flipper with the tab control and
     * closes the drawer.
     */
    public void enableFilterSortControl(boolean enable) throws Exception
    {
        this._filterSortControl.setEnabled(enable);
        if (!enable)
        {
            setViewState(ViewState.Filter);
            selectFilterSortButton();
            this._parent.setOpen(false, true);
        }
    }

    /**
     * The subtracted count covers every active business item that cannot be cleared. For
     * example, 3 active with 1 non-clearable gives 2, which is more than 0.
     */
    public boolean existsActriveFilterClearEnabled()
    {
        // getFilterCount counts only mappings that belong to user-filterable columns in
        // _filterColumnItems. Default filters on other mappings add nothing here.
        int filterMapSize = getFilterCount();
        return filterMapSize > 0 ||  _businessActiveFilterList.size() - getCountClearDisableBusinessFilterValue() > 0;
    }

    /**
     * Sum of the counted column filters and the active business control ids. For example, 2 column
     * filters plus 1 active business control gives 3, shown as "(3)" by updateFilteredCount.
     */
    public int getActiveFilterCount()
    {
        Integer result = getFilterCount();
        result += _businessActiveFilterList.size();

        return result;
    }

    /**
     * Reading the map acknowledges pending changes: when _isFilterChanged is set, both change
     * flags are reset. The live map is returned, so callers see and can alter the view's own
     * state. createPossibleValueListForColumn also calls this, so building a choices dialog resets
     * the flags too.
     */
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap()
    {
        if (_isFilterChanged)
        {
            _isFilterChanged = false;
            _isBusinessFilterChanged = false;
        }

        return _filterMap;
    }

    public boolean getGroupButtonIsChecked()
    {
        return this._groupButton.isChecked();
    }

    public SortDirection getSortDirection()
    {
        return this._sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection)
    {
        this._sortDirection = sortDirection;
    }

    public String getSortMapping()
    {
        return _selectedItemMapping;
    }

    public void setSortMapping(String sortMapping)
    {
        _selectedItemMapping = sortMapping;
    }

    /**
     * Keeps static filters and only-manual filters, clears every clearable business control, then
     * refreshes, notifies listeners once and closes the drawer.
     */
    public void handleClearFilters() throws Exception
    {
        _isFilterChanged = true;

        clearNonExcludedFilters();
        clearAllBusinessFilterValue();
        refreshControlsState();
        this._filterAdapter.refreshAdapter();

        invokeFilterChanged();
        this._parent.setOpen(false, true);
    }

    public boolean hasFilterValueForColumn(String columnMapping)
    {
        return _filterMap.containsKey(columnMapping);
    }

    public boolean isBusinessFilterChanged()
    {
        return _isBusinessFilterChanged;
    }

    public void setBusinessFilterChanged(boolean value)
    {
        _isBusinessFilterChanged = value;
    }

    public boolean isFilterChanged()
    {
        return _isFilterChanged;
    }

    public boolean isGrouping()
    {
        return _grouping;
    }

    /**
     * Null leaves the checkbox as it is. _grouping itself is written only by the checked-change
     * listener set in createSortHeader.
     */
    public void setGrouping(Boolean grouping)
    {
        if (grouping != null)
        {
            _groupButton.setChecked(grouping);
        }
    }

    public boolean isGroupingEnabled()
    {
        return _isGroupingEnabled;
    }

    /**
     * Called when the drawer opens. Resetting both flags starts the filter apply button disabled
     * until something is edited.
     */
    public void onOpenView()
    {
        _isFilterChanged = false;
        _isBusinessFilterChanged = false;

        refreshControlsState();
    }

    public boolean openCloseFilter()
    {
        return openCloseFilterSort(ViewState.Filter);
    }

    public boolean openCloseSort()
    {
        return openCloseFilterSort(ViewState.Sort);
    }

    /**
     * Brings the sort list and header in line with _selectedItemMapping. The matching column's id
     * is selected, grouping is offered only for ChooseFromTheList or Text columns when grouping is
     * enabled, and the direction is shown. With no mapping, grouping is switched off and ascending
     * is shown. If no column matches, selectedItemId stays -1, which is what the adapter gets.
     */
    public void refreshSort()
    {
        _sortChoiceList.clearSelectedItems();
        int selectedItemId = -1;

        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter) _sortChoiceList.getCustomAdapter();

        if (_selectedItemMapping != null)
        {
            Iterator<IColumnInfo> iterator = _sortColumnItems.iterator();

            // The loop ends at the first column whose mapping equals the stored one; compareTo
            // returning 0 means the strings are equal.
            while (iterator.hasNext() && selectedItemId == -1)
            {
                IColumnInfo item = iterator.next();
                String columnMapping = getFieldMapping(item);

                int comparable = columnMapping.compareTo(_selectedItemMapping);

                if (comparable == 0)
                {
                    selectedItemId = item.getColumnId();
                    _sortChoiceList.setSelectedItem(selectedItemId);

                    ColumnType columnType = item.getColumnType();

                    boolean enabled;

                    if (_isGroupingEnabled && (columnType == ColumnType.ChooseFromTheList || columnType == ColumnType.Text))
                    {
                        enabled = true;
                    }
                    else
                    {
                        enabled = false;
                        this._groupButton.setChecked(false);
                    }

                    this._groupButton.setEnabled(enabled);

                    int color;
                    if (enabled)
                    {
                        color = Color.WHITE;
                    }
                    else
                    {
                        color = CustomColor.DisabledApplyButtonTextColor;
                    }
                    this._groupButtonLabel.setEnabled(enabled);
                    this._groupButtonLabel.setTextColor(color);

                    // The direction button's ids are SortDirection values, because its selection
                    // listener maps the checked id back through SortDirection.getType.
                    this._directionButton.check(_sortDirection.getValue());
                }
            }
        }
        else
        {
            this._groupButton.setChecked(false);
            this._groupButton.setEnabled(false);

            int color = CustomColor.DisabledApplyButtonTextColor;

            this._groupButtonLabel.setEnabled(false);
            this._groupButtonLabel.setTextColor(color);

            this._directionButton.check(SortDirection.Ascending.getValue());
        }
        adapter.selectSingleItemId(selectedItemId);
        adapter.notifyDataSetChanged();
    }

    public void setCurrentQuickFilterValue(FilterValue currentFilterValue)
    {
        _currentQuickFilterValue = currentFilterValue;
    }

    public void setCurrentQuickFilteredColumnMapping(String currentFilteredColumnMapping)
    {
        this._currentQuickFilteredColumnMapping = currentFilteredColumnMapping;
    }

    public void setDataSource(IDataSource datasource)
    {
        _dataSource = datasource;
    }

    /**
     * When a value is given it replaces any earlier operation for the mapping, so the entry holds
     * exactly one operation-value pair. Controls and the adapter are then refreshed and listeners
     * notified. A null value triggers no refresh and no notification.
     */
    public void setFilterValue(String columnMapping, FilterOperation filterOperation, FilterValue filterValue) throws Exception
    {
        Map<FilterOperation, FilterValue> valueMap = this._filterMap.get(columnMapping);

        if (valueMap == null)
        {
            valueMap = new HashMap<FilterOperation, FilterValue>();

            this._filterMap.put(columnMapping, valueMap);
        }

        if (filterValue != null)
        {
            _isFilterChanged = true;
            valueMap.clear();
            valueMap.put(filterOperation, filterValue);

            refreshControlsState();
            _filterAdapter.refreshAdapter();
            invokeFilterChanged();
        }
    }

    public void setMinItemsCountToQuickSearchDisplay(Integer minItemsCountToQuickSearchDisplay)
    {
        _minItemsCountToQuickSearchDisplay = minItemsCountToQuickSearchDisplay;
    }

    public void setOnFilterChanged(OnFilterChanged filterChanged)
    {
        if (filterChanged != null && !_filterChangedList.contains(filterChanged))
        {
            _filterChangedList.add(filterChanged);
        }
    }

    public void setSortingEnabled(boolean sortingEnabled)
    {
        _sortingEnabled = sortingEnabled;
    }

    /**
     * Stores the page. The tab is checked only while this view is visible, so a hidden view
     * changes only the field until selectFilterSortButton or a later check syncs it.
     */
    public void setViewState(ViewState viewState)
    {
        _viewState = viewState;

        int buttonId = FILTER_STATE;

        switch (viewState)
        {
            case Filter: buttonId = FILTER_STATE;
                break;
            case Sort: buttonId = SORT_STATE;
        }

        if (getVisibility() == View.VISIBLE)
        {
            _filterSortControl.check(buttonId);
        }
    }

    public void updateFilterItems() throws Exception
    {
        createBusinessFilterItemsIfNotExists();
    }

    /**
     * Rebuilds the column-based items for a new column list while keeping the business items. The
     * sort rows are rebuilt too, which may reselect a default sort column. The items are re-sorted
     * and cached dialogs dropped, because list positions may have moved, before both adapters
     * refresh.
     */
    public void updateFilterItems(List<IColumnInfo> columnsInfo)
    {
        Iterator<FilterDisplayItem> iterator = _filterDisplayItems.listIterator();

        while (iterator.hasNext())
        {
            FilterDisplayItem item = iterator.next();

            if (item.isBusinessFilter() == false)
            {
                iterator.remove();
            }
        }

        _filterColumnItems.clear();
        _sortColumnItems.clear();
        createColumnItems(columnsInfo);

        _filterDisplayItems.addAll(_filterColumnItems);

        refreshSortListAdapter();
        Collections.sort(_filterDisplayItems, new FilterDisplayItemComparator());
        _dialogCacheMap.clear();
        _filterAdapter.refreshAdapter();
        _sortChoiceList.refreshAdapter();
    }    

    /**
     * Safe to call when no column dialog was opened yet, because a null dialog is skipped.
     */
    protected void handleCancelAnswerDialog()
    {
        if (_answerDialog != null)
        {
            _answerDialog.dismiss();
        }
    }

    /**
     * Makes the clicked sort row the only selected one, records its column mapping and grouping
     * availability through noticeColumnMapping, then redraws and updates the apply button.
     */
    protected void handleSingleChoice(int singleSelectedItemId)
    {
        clearSelection();

        ChoiceListRow row = getRow(singleSelectedItemId);

        row.setSelected(true);
        noticeColumnMapping(singleSelectedItemId);

        _sortChoiceList.invalidateData();
        refreshControlsState();
    }

    /**
     * Adds each hidden business control to the filter page with zero height, so it takes no space.
     * Custom filters are left out because createCustomFilterDialog uses the custom filter view
     * itself as dialog content, and an Android view can have only one parent.
     */
    private void addBusinessControlsToLayout(LinearLayout layout)
    {
        for (FilterDisplayItem filterItem : _businessFilterItems)
        {
            IControl control = filterItem.getControl();
            if (!(control instanceof ICustomFilter))
            {
                layout.addView((View) control, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
            }
        }
    }

    /**
     * Iterates over a copy of the display items, since clearing may refresh the adapter. refresh
     * is true only for the last index; with 4 items only index 3 asks for it. handleClearFilters
     * refreshes again afterwards in any case.
     */
    private void clearAllBusinessFilterValue() throws Exception
    {
        List<FilterDisplayItem> filterItems = new ArrayList<FilterDisplayItem>(_filterDisplayItems);
        int filtersCount = filterItems.size();
        boolean refresh = false;

        for (int filterItemCounter = 0; filterItemCounter < filtersCount; filterItemCounter++)
        {
            FilterDisplayItem filterItem = filterItems.get(filterItemCounter);
            refresh = filterItemCounter == filtersCount - 1;

            if (filterItem.isBusinessFilter() && filterItem.isClearEnable())
            {
                clearControlValue(filterItem, refresh);
            }
        }
    }

    private void clearControlValue(FilterDisplayItem businessFilterItem) throws Exception
    {
        clearControlValue(businessFilterItem, true);
    }

    /**
     * Resets the control and reports a null value for its id. Combo boxes, checkboxes and date
     * pickers force refresh off, so only date ranges and custom filters follow the caller's flag.
     * Any other control type throws LibraryException.
     */
    private void clearControlValue(FilterDisplayItem businessFilterItem, boolean refresh) throws Exception
    {
        IControl control = businessFilterItem.getControl();
        Integer controlId = null;

        if (control instanceof ComboBox)
        {
            ComboBox comboBox = (ComboBox) control;
            comboBox.setSelectedValue(null);
            controlId = comboBox.getId();
            refresh = false;
        }
        else if (control instanceof DateTimeRange)
        {
            DateTimeRange dateTimeRange = (DateTimeRange) control;
            dateTimeRange.setDateTimeBegin(null);
            dateTimeRange.setDateTimeEnd(null);
            controlId = dateTimeRange.getId();
        }
        else if (control instanceof CheckBox)
        {
            CheckBox checkBox = (CheckBox) control;
            checkBox.setIsChecked((Boolean) null);
            controlId = checkBox.getId();
            refresh = false;
        }
        else if (control instanceof DatePickerView)
        {
            DatePickerView datePicker = (DatePickerView) control;
            datePicker.setDate(null);
            controlId = datePicker.getId();
            refresh = false;
        }
        else if (control instanceof ICustomFilter)
        {
            ICustomFilter customFilter = (ICustomFilter) control;
            customFilter.clearValue(null);
            controlId = customFilter.getId();
        }
        else
        {
            throw new LibraryException(Dictionary.getInstance().translate("34871599-8803-4339-92b8-cab6043fa84e", "Nieznany typ kontorlki filtru biznesowego.", ContextType.Error));
        }

        setBusinesFilterChange(controlId, null, refresh);
    }

    /**
     * Keeps the entries whose first FilterValue is static, plus those whose mapping is in
     * _filterClearOnlyManual; all others are dropped. The map is refilled with the static entries
     * first, then the manual ones, so insertion order can change. An entry that is both static and
     * manual is kept once, because putAll overwrites the same key.
     */
    private void clearNonExcludedFilters()
    {
        Map<String, Map<FilterOperation, FilterValue>> staticItems = new HashMap<String, Map<FilterOperation, FilterValue>>();
        Map<String, Map<FilterOperation, FilterValue>> filterClearOnlyManual = new HashMap<String, Map<FilterOperation, FilterValue>>();

        // Must run before the loop, which reads _filterClearOnlyManual.
        loadFilterClearOnlyManual();
        Set<Entry<String, Map<FilterOperation, FilterValue>>> filterItems = _filterMap.entrySet();

        for (Entry<String, Map<FilterOperation, FilterValue>> item : filterItems)
        {
            boolean isStaticfilter;
            isStaticfilter = this.isStaticFiler(item);

            if (isStaticfilter)
            {
                String key = item.getKey();
                Map<FilterOperation, FilterValue> value = item.getValue();
                staticItems.put(key, value);
            }
            String mapping = item.getKey();
            if (this._filterClearOnlyManual.contains(mapping))
            {

                String key = item.getKey();
                Map<FilterOperation, FilterValue> value = item.getValue();
                filterClearOnlyManual.put(key, value);
            }
        }

        _filterMap.clear();
        _filterMap.putAll(staticItems);
        _filterMap.putAll(filterClearOnlyManual);
    }

    /**
     * Clears the sort choice: the mapping is reset and every row deselected.
     */
    private void clearSelection()
    {
        for (ChoiceListRow row : _sortDataSource)
        {
            this._selectedItemMapping = null;
            row.setSelected(false);
        }
    }

    /**
     * Resets a single-choice dialog: the collected ids are emptied and every row deselected.
     */
    private void clearSelection(List<ChoiceListRow> collection, List<Integer> integers)
    {
        integers.clear();

        for (ChoiceListRow row : collection)
        {
            row.setSelected(false);
        }
    }

    /**
     * Rebuilds the display list from scratch. Each enabled business control gets a synthetic
     * column from its create*Column method, which gives it an id equal to the list size at that
     * moment; three enabled controls get ids 0, 1 and 2. Disabled controls are skipped. Column
     * items are then appended and everything sorted, so an id need not equal a row's final
     * position.
     */
    private void createBusinessFilterItems() throws Exception
    {
        _filterDisplayItems.clear();
        _dialogCacheMap.clear();
        // Kept false while the controls report their initial values, so
        // invokeBusinessFilterChanged stays silent during setup.
        this._businessFilterCreated = false;

        if (_businessFilterItems != null)
        {
            for (FilterDisplayItem filterItem : _businessFilterItems)
            {
                IControl control = filterItem.getControl();
                IColumnInfo column;
                if (control.isEnabled())
                {
                    if (control instanceof ComboBox)
                    {
                        ComboBox comboBox = (ComboBox) control;
                        column = createComboBoxColumn(comboBox);
                    }
                    else if (control instanceof DateTimeRange)
                    {
                        DateTimeRange dateTimeRange = (DateTimeRange) control;
                        column = createDateTimeRangeColumn(dateTimeRange);
                    }
                    else if (control instanceof CheckBox)
                    {
                        CheckBox checkBox = (CheckBox) control;
                        column = createCheckBoxColumn(checkBox);
                    }
                    else if (control instanceof DatePickerView)
                    {
                        DatePickerView datePicker = (DatePickerView) control;
                        column = createDatePickerColumn(datePicker);
                    }
                    else if (control instanceof ICustomFilter)
                    {
                        ICustomFilter customFilter = (ICustomFilter) control;
                        column = createCustomFilterColumn(customFilter);
                    }
                    else
                    {
                        throw new LibraryException(Dictionary.getInstance().translate("34871599-8803-4339-92b8-cab6043fa84e", "Nieznany typ kontrolki filtru biznesowego.", ContextType.Error));
                    }

                    filterItem.setColumn(column);
                    _filterDisplayItems.add(filterItem);
                }
            }
            // Set from the supplied list, not from how many controls were enabled, so it is true
            // even when every control was skipped.
            _businessFilterCreated = !_businessFilterItems.isEmpty();
        }

        _filterDisplayItems.addAll(_filterColumnItems);
        Collections.sort(_filterDisplayItems, new FilterDisplayItemComparator());
        if (_filterAdapter != null)
        {
            _filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a CheckBox-type column headed by the control's label. Later check changes report
     * through setBusinesFilterChange. The current value is reported at once so that a pre-set
     * control counts as active, and a null value counts as inactive. The control is hidden but
     * stays in the layout.
     */
    private IColumnInfo createCheckBoxColumn(final CheckBox checkBox)
    {
        IColumnInfo column = new TextColumn(ColumnType.CheckBox);
        String displayText = checkBox.getLabelText();
        int id = _filterDisplayItems.size();
        checkBox.setId(id);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setBusinesFilterChange(checkBox.getId(), checkBox.getIsChecked());
            }
        });
        setBusinesFilterChange(checkBox.getId(), checkBox.getIsChecked());
        checkBox.setVisibility(INVISIBLE);
        column.setHeader(displayText);

        return column;
    }

    /**
     * Builds a multi-select dialog. Choices come from the column's custom value items or from the
     * data, and any values already in the column's IsContainedIn or IsEqualTo filter are
     * preselected. Select stores the picked values as IsContainedIn, or removes the filter when
     * none are left. Cancel re-applies the value held when the dialog was built and dismisses it.
     * When column is false, attribute value types are ignored.
     */
    private Dialog createChooseFromTheListDialog(IColumnInfo item, boolean column) throws Exception
    {
        final String columnMapping = getFieldMapping(item);
        final ColumnType columnType = item.getColumnType();

        Integer attributeValueType = null;
        Map<FilterOperation, FilterValue> filterForColumnMap = _filterMap.get(columnMapping);

        FilterValue lastFilterValue = null;

        if (filterForColumnMap != null)
        {
            lastFilterValue = filterForColumnMap.get(FilterOperation.IsContainedIn);
        }

        if (column)
        {
            attributeValueType = item.getAttributeValueType();
        }

        Boolean boolFilterHideLackOfData = item.getBoolFilterHideLackOfData();

        Map<String, String> possibleValues = item.getCustomFilterValueItems();

        if (possibleValues == null)
        {
            // Only the rows that pass the other filters and the quick filter are scanned, so the
            // choices reflect the current narrowing.
            possibleValues = createPossibleValueListForColumn(columnMapping, attributeValueType, boolFilterHideLackOfData);
        }

        int size = possibleValues.size();
        List<String> pattern = getFilterValueList(columnMapping);
        final List<String> selectedValues = new ArrayList<String>();
        List<ChoiceListRow> collection = new ArrayList<ChoiceListRow>(size);

        Iterator<Entry<String, String>> possibleValuesIterator = possibleValues.entrySet().iterator();

        // Row ids follow the map's iteration order; rows are sorted only afterwards, so ids and
        // list positions can differ.
        for (int i = 0; i < size; i++)
        {
            Entry<String, String> possibleValue = possibleValuesIterator.next();
            String filterValue = possibleValue.getKey();
            String displayValue = possibleValue.getValue();

            ChoiceListRow row = new ChoiceListRow(i, displayValue, filterValue);

            if (pattern != null)
            {
                boolean isSelected = pattern.contains(filterValue);

                row.setSelected(isSelected);

                if (isSelected)
                {
                    selectedValues.add(filterValue);
                }
            }

            collection.add(row);

        }

        Collections.sort(collection, _choiceListRowComparator);

        Dialog.Builder builder = new Dialog.Builder(_context);
        builder.setTitle(item.getHeader());

        Panel panel = new Panel(_context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        final ListViewWithQuickSearch list = new ListViewWithQuickSearch(_context);

        list.setMinItemCount(_minItemsCountToQuickSearchDisplay);

        final ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(_context, collection, 2);

        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // position indexes the adapter's (sorted) source collection, so the row is taken
                // from there and not from the original order.
                List<ChoiceListRow> sourceCollection = adapter.getSourceCollection();

                ChoiceListRow row = sourceCollection.get(position);
                boolean isSelected;

                if (!row.isSelected())
                {
                    isSelected = true;
                }
                else
                {
                    isSelected = false;
                }

                // The row value is the map key (the raw filter value); the display text is only
                // what the row shows.
                String value = row.getValue().toString();
                row.setSelected(isSelected);

                if (isSelected)
                {
                    // selectedValues starts with the preselected values and tracks every toggle
                    // while the dialog lives; it is what Select stores.
                    selectedValues.add(value);
                }
                else
                {
                    selectedValues.remove(value);
                }

                adapter.notifyDataSetChanged();
            }
        });

        list.setAdapter(adapter);
        list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        list.setDivider(_dividerDrawable);
        panel.addView(list);
        builder.setContentView(panel);

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View view)
            {
                try
                {
                    if (!selectedValues.isEmpty())
                    {
                        String displayValues = null;

                        // Only checkbox columns get a display text, with 1 and 0 shown as YES and
                        // NO; for example ["1","0"] becomes YES, NO. Other columns pass null.
                        if (columnType == ColumnType.CheckBox)
                        {
                            boolean isFirst = true;
                            StringBuilder displayValuesBuilder = new StringBuilder();

                            for (String value : selectedValues)
                            {
                                if (!isFirst)
                                {
                                    displayValuesBuilder.append(", ");
                                }

                                if (value.equals("1"))
                                {
                                    value = YES;
                                }
                                else if (value.equals("0"))
                                {
                                    value = NO;
                                }

                                displayValuesBuilder.append(value);
                                isFirst = false;
                            }

                            displayValues = displayValuesBuilder.toString();
                        }

                        FilterValue value = new FilterValue(selectedValues, displayValues);
                        value.setOnlyOnMasterRows(item.isFilterOnlyMasterRows());
                        setFilterValue(columnMapping, FilterOperation.IsContainedIn, value);
                    }
                    else
                    {
                        removeFilterForColumn(columnMapping);
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                return true;
            }
        };

        // The filter held when the dialog was built. Re-applying it on cancel goes through
        // setFilterValue, so controls refresh and listeners are notified again.
        final FilterValue previousValue = lastFilterValue;
        zallatia.controls.dialog.OnClickListener onCancelClick = new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View view)
            {
                try
                {
                    if (previousValue != null)
                    {
                        setFilterValue(columnMapping, FilterOperation.IsContainedIn, previousValue);
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                handleCancelAnswerDialog();
                return true;
            }
        };

        builder.setActionButtonText(SELECT);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(CANCEL);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(onCancelClick);

        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        return builder.create();
    }

    /**
     * Collects the filterable and sortable columns. Image columns are skipped, and in hierarchical
     * mode so are columns with a grouping level other than null or 0. Each mapping is added once
     * per list, so of two columns sharing a mapping only the first counts. A null mapping counts
     * as already present, so such a column is never added.
     */
    private void createColumnItems(List<IColumnInfo> columns)
    {
        Iterator<IColumnInfo> iterator = columns.iterator();

        while (iterator.hasNext())
        {
            IColumnInfo column = iterator.next();
            boolean columnGroupingLevelValid;
            boolean notImage;

            Integer columnGroupingLevel = column.getGroupingLevel();
            notImage = column.getColumnType() != ColumnType.Image;

            if (_type != RowItemsFactory.Type.Hierarchical)
            {
                columnGroupingLevelValid = true;
            }
            else
            {
                columnGroupingLevelValid = false;
            }

            if (!columnGroupingLevelValid)
            {
                columnGroupingLevelValid = columnGroupingLevel == null || columnGroupingLevel == 0;
            }

            if (notImage && columnGroupingLevelValid)
            {
                String fieldMapping = getFieldMapping(column);
                boolean canUserFilter = column.canUserFilter();

                if (canUserFilter && !filterListContains(_filterColumnItems, fieldMapping))
                {

                    FilterDisplayItem filterDisplayItem = new FilterDisplayItem(column);
                    _filterColumnItems.add(filterDisplayItem);
                }

                boolean canUserSort = column.canUserSort();

                if (canUserSort && (!sortListContains(_sortColumnItems, fieldMapping)))
                {
                    _sortColumnItems.add(column);
                }
            }
        }
    }

    /**
     * Same pattern as the checkbox column: assign the id, listen for selection changes, report the
     * current value and hide the control. The combo box's manager clear is also switched off.
     */
    private IColumnInfo createComboBoxColumn(final ComboBox comboBox)
    {
        IColumnInfo column = new TextColumn(ColumnType.ChooseFromTheList);
        String displayText = comboBox.getLabelText();
        int id = _filterDisplayItems.size();
        comboBox.setId(id);
        comboBox.addOnSelectedChanged(new OnSelectedChanged()
        {
            public void selectedChanged() throws LibraryException
            {
                setBusinesFilterChange(comboBox.getId(), comboBox.getSelectedValue());
            }
        });
        Object value = comboBox.getSelectedValue();
        setBusinesFilterChange(comboBox.getId(), value);
        comboBox.setVisibility(INVISIBLE);
        comboBox.setManagerEnableClear(false);
        column.setHeader(displayText);

        return column;
    }

    /**
     * Unlike the other business controls, no change listener is attached. The value is reported
     * now and again only when the custom dialog's Select passes validation.
     */
    private IColumnInfo createCustomFilterColumn(final ICustomFilter customFilter)
    {
        IColumnInfo column = new TextColumn(ColumnType.Date);
        String displayText = customFilter.getHeaderText();
        int id = _filterDisplayItems.size();
        customFilter.setId(id);
        setBusinesFilterChange(id, customFilter.getValue());
        column.setHeader(displayText);
        return column;
    }

    /**
     * The custom filter view itself becomes the dialog content. Select validates first; only a
     * valid value is reported and listeners notified directly, and the validation result goes back
     * to the dialog. The dialog is cached by position and reused by onListItemClick.
     */
    private Dialog createCustomFilterDialog(final IColumnInfo column, final ICustomFilter customFilter, final Integer position) throws Exception
    {
        Dialog.Builder builder = new Dialog.Builder(_context);
        builder.setTitle(column.getHeader());
        builder.setContentView((View) customFilter);
        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View view)
            {
                boolean result = true;

                try
                {
                    result = customFilter.validate();

                    if (result)
                    {
                        setBusinesFilterChange(customFilter.getId(), customFilter.getValue());
                        invokeFilterChanged();
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                return result;
            }
        };

        builder.setActionButtonText(SELECT);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(CANCEL);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelAnswerDialogClick);

        Dialog result = builder.create();

        this._dialogCacheMap.put(position, result);

        return result;
    }

    /**
     * Same pattern as the checkbox column. The picker's date is the value, and null counts as
     * inactive.
     */
    private IColumnInfo createDatePickerColumn(final DatePickerView datePicker)
    {
        IColumnInfo column = new TextColumn(ColumnType.Date);
        String displayText = datePicker.getLabelText();
        int id = _filterDisplayItems.size();
        datePicker.setId(id);
        datePicker.setOnSelectedChanged(new OnSelectedChanged()
        {
            @Override
            public void selectedChanged()
            {
                setBusinesFilterChange(datePicker.getId(), datePicker.getDate());
            }
        });

        setBusinesFilterChange(datePicker.getId(), datePicker.getDate());
        datePicker.setVisibility(INVISIBLE);
        column.setHeader(displayText);

        return column;
    }

    /**
     * Serves two cases. Without a control it edits a column filter: the dialog is prefilled from
     * the Between value [begin, end], and Select stores Between or removes the filter when both
     * dates are empty. With a business control it copies begin, end and all-day from the control,
     * and Select writes the dates back and reports active or inactive. The dialog's own range is
     * kept as its tag and the dialog cached by position.
     */
    private Dialog createDateRangeDialog(final IColumnInfo column, final DateTimeRange control, final Integer position, final TimeDateFormat format) throws Exception
    {
        final Dialog.Builder builder = new Dialog.Builder(_context);
        builder.setTitle(column.getHeader());

        LinearLayout layout = new LinearLayout(_context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final DateTimeRange dateTimeRange = new DateTimeRange(_context);
        dateTimeRange.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dateTimeRange.setDisplayWeekNumbers(this._displayWeekNumbers);
        dateTimeRange.setFormat(format);
        String fieldMapping = getFieldMapping(column);
        Map<FilterOperation, FilterValue> map = _filterMap.get(fieldMapping);

        if ((map != null) && (control == null))
        {
            FilterValue value = map.get(FilterOperation.Between);
            Object[] values = (Object[]) value.getValue();
            dateTimeRange.setDateTimeBegin((Date) values[0]);
            dateTimeRange.setDateTimeEnd((Date) values[1]);
        }
        else if (control != null)
        {
            dateTimeRange.setDateTimeBegin(control.getDateTimeBegin());
            dateTimeRange.setDateTimeEnd(control.getDateTimeEnd());
            dateTimeRange.setAllDay(control.getAllDay());
        }

        layout.addView(dateTimeRange);
        builder.setContentView(layout);
        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View view)
            {
                try
                {
                    if (control == null)
                    {
                        Object[] values = new Object[] {
                                dateTimeRange.getDateTimeBegin(), dateTimeRange.getDateTimeEnd()
                        };
                        String fieldMapping = getFieldMapping(column);

                        if ((values[0] == null) && (values[1] == null))
                        {
                            removeFilterForColumn(fieldMapping);
                        }
                        else
                        {
                            FilterValue value = new FilterValue(values, format);
                            value.setOnlyOnMasterRows(column.isFilterOnlyMasterRows());
                            setFilterValue(fieldMapping, FilterOperation.Between, value);
                        }
                    }
                    else
                    {
                        control.setDateTimeBegin(dateTimeRange.getDateTimeBegin());
                        control.setDateTimeEnd(dateTimeRange.getDateTimeEnd());
                        DateTimeRange businessDateTimeRange = dateTimeRange;
                        // Only null versus non-null matters to setBusinesFilterChange, so 1 just
                        // marks a range with at least one end set.
                        Integer filterValue = businessDateTimeRange.getDateTimeBegin() == null && businessDateTimeRange.getDateTimeEnd() == null ? null : 1;

                        setBusinesFilterChange(control.getId(), filterValue);
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                return true;
            }
        };

        builder.setActionButtonText(SELECT);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(CANCEL);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelAnswerDialogClick);

        Dialog result = builder.create();
        result.setTag(dateTimeRange);

        this._dialogCacheMap.put(position, result);

        return result;
    }

    /**
     * Active state comes only from whether either end is set. There is no listener; the dialog in
     * createDateRangeDialog reports later changes.
     */
    private IColumnInfo createDateTimeRangeColumn(final DateTimeRange dateTimeRange)
    {
        IColumnInfo column = new TextColumn(ColumnType.Date);
        String displayText = dateTimeRange.getLabelText();
        int id = _filterDisplayItems.size();

        dateTimeRange.setId(id);

        Integer filterValue = dateTimeRange.getDateTimeBegin() == null && dateTimeRange.getDateTimeEnd() == null ? null : 1;
        setBusinesFilterChange(id, filterValue);
        dateTimeRange.setVisibility(INVISIBLE);
        column.setHeader(displayText);

        return column;
    }

    /**
     * Free-text dialog. Email and web address columns get matching keyboards. It is prefilled from
     * the column's Contains filter. Empty or null text removes the filter; anything else is stored
     * as Contains.
     */
    private Dialog createEditBoxDialog(final IColumnInfo column) throws Exception
    {
        Dialog.Builder builder = new Dialog.Builder(_context);
        builder.setTitle(column.getHeader());

        LinearLayout layout = new LinearLayout(_context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final TextBox editBox = new TextBox(_context);
        editBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ColumnType columnType = column.getColumnType();

        if (columnType == ColumnType.Email)
        {
            editBox.setKeyboardType(KeyboardType.Email);
        }
        else if (columnType == ColumnType.WebAddress)
        {
            editBox.setKeyboardType(KeyboardType.Url);
        }

        String fieldMapping = getFieldMapping(column);

        Map<FilterOperation, FilterValue> map = _filterMap.get(fieldMapping);

        if (map != null)
        {
            FilterValue value = map.get(FilterOperation.Contains);
            editBox.setTextValue(value.getValue().toString());
        }

        layout.addView(editBox);
        builder.setContentView(layout);
        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View view)
            {
                try
                {
                    String editBoxValue = editBox.getTextValue();
                    String fieldMapping = getFieldMapping(column);

                    if ((editBoxValue == null) || (editBoxValue.isEmpty()))
                    {
                        removeFilterForColumn(fieldMapping);
                    }
                    else
                    {
                        FilterValue value = new FilterValue(editBoxValue);
                        value.setOnlyOnMasterRows(column.isFilterOnlyMasterRows());
                        setFilterValue(fieldMapping, FilterOperation.Contains, value);
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                return true;
            }
        };

        builder.setActionButtonText(SELECT);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(CANCEL);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelAnswerDialogClick);

        return builder.create();
    }

    /**
     * Bottom bar of the filter page. On the left, the caption with the count label above a
     * single-line, ellipsized list of active filter names; on the right, the clear and apply
     * buttons. Apply only closes the drawer, because edits were already stored and announced as
     * they were made.
     */
    private LinearLayout createFilterHeader(Context context)
    {
        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, HEADERS_HEIGHT));
        result.setBackgroundColor(_backgroundColor);
        result.setPadding(HEADER_LEFT_PADDING, 0, HEADER_RIGHT_PADDING, 0);
        result.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout leftLayout = new LinearLayout(context);
        leftLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setGravity(Gravity.CENTER_VERTICAL);
        Label caption = new Label(context);
        caption.setTextColor(Color.WHITE);
        caption.setText(CAPTION_TEXT);
        caption.setPadding(BUTTON_PANEL_BOTTOM_PADDING, 0, BUTTON_PANEL_BOTTOM_PADDING, 0);
        _filterCountLabel = new Label(context);
        _filterCountLabel.setTextColor(Color.WHITE);
        _filterCountLabel.setTypeface(Typeface.BOLD);
        topLayout.addView(caption);
        topLayout.addView(_filterCountLabel);
        leftLayout.addView(topLayout);
        _activeFilterLabel = new Label(context);
        _activeFilterLabel.setTextColor(CustomColor.QuickFilterValueColor);
        _activeFilterLabel.setTextSize(10.7f);
        _activeFilterLabel.setSingleLine();
        _activeFilterLabel.setEllipsize(TextUtils.TruncateAt.END);
        _activeFilterLabel.setPadding(BUTTON_PANEL_BOTTOM_PADDING, 0, BUTTON_PANEL_BOTTOM_PADDING, 0);
        leftLayout.addView(_activeFilterLabel);

        _clearButton = new ImageButton(context);
        this._clearButton.setButtonStyle(ButtonStyle.RedSand);
        this._clearButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this._clearButton.setLayoutParams(new LinearLayout.LayoutParams(CLEAR_BUTTON_WIDTH, CLEAR_BUTTON_HEIGHT));
        // The clear button's image follows its enabled state, which refreshControlsState sets.
        setClearButtonDrawables();

        this._clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    handleClearFilters();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        this._filterApplyButton.setLayoutParams(new LinearLayout.LayoutParams(APPLY_BUTTON_WIDTH, APPLY_BUTTON_HEIGHT));
        this._filterApplyButton.setButtonStyle(ButtonStyle.Blue);
        this.setApplyButton(this._filterApplyButton, false);
        this._filterApplyButton.setText(APPLY_FILTERS);
        this._filterApplyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    _parent.setOpen(false, true);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });
        // Needs both labels, which are created above, to exist already.
        updateFilteredCount();
        LinearLayout rightLayout = new LinearLayout(context);
        rightLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL);

        rightLayout.addView(this._clearButton);
        rightLayout.addView(this._filterApplyButton);

        result.addView(leftLayout);
        result.addView(rightLayout);

        return result;
    }

    /**
     * Two decimal boxes for a Between range. The title uses the adapter's visible name, so it
     * reflects changeFilterVisibleName. Prefilled from the stored [from, to] array, where a null
     * end leaves its box empty. Select stores Between, or removes the filter when both ends are
     * empty.
     */
    private Dialog createNumberRangeDialog(final IColumnInfo column) throws Exception
    {
        Dialog.Builder builder = new Dialog.Builder(this._context);
        final String titleText = this._filterAdapter.getFilterVisibleName(column);

        builder.setTitle(titleText);

        LinearLayout layout = new LinearLayout(this._context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setPadding(10, 10, 10, 10);

        Label rangeLabel = new Label(this._context);
        rangeLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rangeLabel.setTextValue(RANGE);
        layout.addView(rangeLabel);

        LinearLayout fromLayout = new LinearLayout(this._context);
        fromLayout.setOrientation(LinearLayout.HORIZONTAL);
        fromLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Label fromLabel = new Label(this._context);
        fromLabel.setLayoutParams(new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT));
        fromLabel.setTextValue(FROM);
        fromLayout.addView(fromLabel);
        final NumericTextBox fromTextBox = new NumericTextBox(this._context);
        fromTextBox.setIsDecimal(true);
        fromTextBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        fromTextBox.setEmptyDefaultValue(true);
        fromLayout.addView(fromTextBox);
        layout.addView(fromLayout);

        LinearLayout toLayout = new LinearLayout(this._context);
        toLayout.setOrientation(LinearLayout.HORIZONTAL);
        toLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Label toLabel = new Label(this._context);
        toLabel.setLayoutParams(new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT));
        toLabel.setTextValue(TO);
        toLayout.addView(toLabel);
        final NumericTextBox toTextBox = new NumericTextBox(this._context);
        toTextBox.setIsDecimal(true);
        toTextBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        toTextBox.setEmptyDefaultValue(true);
        toLayout.addView(toTextBox);
        layout.addView(toLayout);

        final String fieldMapping = getFieldMapping(column);
        Map<FilterOperation, FilterValue> map = this._filterMap.get(fieldMapping);

        if (map != null)
        {
            FilterValue value = map.get(FilterOperation.Between);
            Object[] values = (Object[]) value.getValue();

            String format = column.getFormat();

            // setFromCode brackets each programmatic fill, so the box can tell code-set text from
            // user typing.
            fromTextBox.setFromCode(true);
            if (values[0] != null)
            {
                // Formats P and OP are formatted and then have every % removed, C is set directly
                // from its BigDecimal, and any other format is formatted as is.
                if ((format != null) && (format.equalsIgnoreCase("P")))
                {
                    String textValue = ValueFormatter.formatNumberValue((Number) values[0], format).replace("%", "");
                    fromTextBox.setTextValue(textValue);
                }
                else if ((format != null) && (format.equalsIgnoreCase("C")))
                {
                    fromTextBox.setDoubleValue((BigDecimal)values[0]);
                }
                else if ((format != null) && (format.equalsIgnoreCase("OP")))
                {
                    String textValue = ValueFormatter.formatNumberValue((Number) values[0], format).replace("%", "");
                    fromTextBox.setTextValue(textValue);
                }
                else
                {
                    String textValue = ValueFormatter.formatNumberValue((Number) values[0], format);
                    fromTextBox.setTextValue(textValue);
                }

            }
            fromTextBox.setFromCode(false);
            toTextBox.setFromCode(true);
            if (values[1] != null)
            {
                if ((format != null) && (format.equalsIgnoreCase("P")))
                {
                    String textValue = ValueFormatter.formatNumberValue((Number) values[1], format).replace("%", "");
                    toTextBox.setTextValue(textValue);
                }
                else if ((format != null) && (format.equalsIgnoreCase("C")))
                {
                    toTextBox.setDoubleValue((BigDecimal)values[1]);
                }
                else if ((format != null) && (format.equalsIgnoreCase("OP")))
                {
                    String textValue = ValueFormatter.formatNumberValue((Number) values[1], format).replace("%", "");
                    toTextBox.setTextValue(textValue);
                }
                else
                {
                    String textValue = ValueFormatter.formatNumberValue((Number) values[1], format);
                    toTextBox.setTextValue(textValue);
                }
            }
            toTextBox.setFromCode(false);
        }

        builder.setContentView(layout);
        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View view)
            {
                try
                {
                    Object[] values = new Object[2];
                    String format = column.getFormat();

                    // C columns read the boxes' decimal values directly. Others parse the text
                    // with the column format, and empty text becomes null for that end.
                    if ((format != null) && (format.equalsIgnoreCase("C")))
                    {
                        values[0] = fromTextBox.getDoubleValue();
                        values[1] = toTextBox.getDoubleValue();
                    }
                    else
                    {
                        String textValue = fromTextBox.getTextValue();
                        if (textValue != null)
                        {
                            values[0] = textValue.isEmpty() ? null : ValueFormatter.parseToNumberValue(textValue, format);
                        }

                        textValue = toTextBox.getTextValue();
                        if (textValue != null)
                        {
                            values[1] = textValue.isEmpty() ? null : ValueFormatter.parseToNumberValue(textValue, format);
                        }
                    }

                    if ((values[0] == null) && (values[1] == null))
                    {
                        removeFilterForColumn(fieldMapping);
                    }
                    else
                    {
                        FilterValue value = new FilterValue(values);
                        value.setOnlyOnMasterRows(column.isFilterOnlyMasterRows());
                        setFilterValue(fieldMapping, FilterOperation.Between, value);
                    }
                }

                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
                return true;
            }
        };

        builder.setActionButtonText(SELECT);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(CANCEL);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(this._cancelAnswerDialogClick);

        return builder.create();
    }

    /**
     * Builds the distinct raw values of a column, mapped to display text and ordered by key. Every
     * other filter is copied into a temporary map, leaving out the column's own, so all of its
     * values stay choosable. The quick filter is added on top as IsEqualTo. The data source is
     * filtered with that map, which changes its filtered state, and the filtered rows are scanned.
     */
    private Map<String, String> createPossibleValueListForColumn(
            String columnMapping,
            Integer attributeValueType,
            Boolean boolFilterHideLackOfData)
    {
        Map<String, String> result = new TreeMap<String, String>();
        LinkedHashMap<String, Map<FilterOperation, FilterValue>> temporaryFilterMap = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();

        Iterator<Entry<String, Map<FilterOperation, FilterValue>>> iterator = getFilterMap().entrySet().iterator();

        while (iterator.hasNext())
        {
            Entry<String, Map<FilterOperation, FilterValue>> item = iterator.next();
            String mapping = item.getKey();

            if (!mapping.equals(columnMapping))
            {
                Map<FilterOperation, FilterValue> value = item.getValue();
                // Each operation map is copied, so putting the quick filter below never touches
                // _filterMap.
                Map<FilterOperation, FilterValue> tmpValue = new HashMap<FilterOperation, FilterValue>(value.size());
                tmpValue.putAll(value);
                temporaryFilterMap.put(mapping, tmpValue);
            }
        }

        if (_currentQuickFilteredColumnMapping != null)
        {
            Map<FilterOperation, FilterValue> map;

            map = temporaryFilterMap.get(_currentQuickFilteredColumnMapping);

            if (map == null)
            {
                map = new HashMap<FilterOperation, FilterValue>();
                temporaryFilterMap.put(_currentQuickFilteredColumnMapping, map);
            }

            FilterValue currentFilterValue = _currentQuickFilterValue;
            map.put(FilterOperation.IsEqualTo, currentFilterValue);
        }

        _dataSource.filterDataSource(temporaryFilterMap);

        DataRowCollection dataRowCollection = _dataSource.getDataRowCollection();

        if (dataRowCollection != null)
        {
            Iterable<DataRow> iterable = dataRowCollection.filteredIterator();
            int columnMappingColumnIndex = dataRowCollection.getColumnIndex(columnMapping);

            for (DataRow item : iterable)
            {
                String values = null;

                if (item.containsColumn(columnMapping))
                {
                    values = item.getValueAsString(columnMappingColumnIndex);
                }

                if (values != null && !values.isEmpty())
                {
                    // For many-of-many cells, a value such as "A||B" adds the keys A and B, each
                    // displayed as itself.
                    if (attributeValueType != null && attributeValueType == ATTRIBUTE_VALUE_TYPE_MANY_OF_MANY)
                    {
                        String[] valuesArray = values.split(PATTERN_MANY_OF_MANY_VALUE_SEPARATOR);

                        for (int i = 0; i < valuesArray.length; i++)
                        {
                            String value = valuesArray[i];

                            if (!result.containsKey(value))
                            {
                                result.put(value, value);
                            }
                        }

                    }
                    else
                    {
                        String displayValue = values;
                        // Without an attribute value type, 1 and 0 are shown as YES and NO while
                        // the raw value stays the key.
                        if (attributeValueType == null)
                        {
                            if (values.equals("1"))
                            {
                                displayValue = YES;
                            }
                            else if (values.equals("0"))
                            {
                                displayValue = NO;
                            }
                        }

                        if (!result.containsKey(values))
                        {
                            result.put(values, displayValue);
                        }
                    }
                }
                else if ((attributeValueType != null || (boolFilterHideLackOfData == null || !boolFilterHideLackOfData)) && !result.containsKey(LACK_OF_DATA))
                {
                    result.put(LACK_OF_DATA, LACK_OF_DATA);
                }
            }
        }

        return result;
    }

    /**
     * Refills the sort rows in place. Each row gets the column id and header, and
     * setDefaultSortColumn preselects the data source's default sort columns. With several
     * defaults the last one sets the mapping and direction.
     */
    private void createSortDataSource()
    {
        if (null == _sortDataSource)
        {
            _sortDataSource = new ArrayList<ChoiceListRow>();
        }
        else
        {
            _sortDataSource.clear();
        }

        for (IColumnInfo item : _sortColumnItems)
        {
            int id = item.getColumnId();
            String value = item.getHeader();
            ChoiceListRow row = new ChoiceListRow(id, value);
            String mapping = getFieldMapping(item);
            setDefaultSortColumn(mapping, row);

            this._sortDataSource.add(row);
        }
    }

    /**
     * Bottom bar of the sort page: direction toggle, grouping checkbox with a clickable label, and
     * an apply button that only closes the drawer. The grouping checkbox starts enabled as
     * _isGroupingEnabled says; refreshSort and noticeColumnMapping then narrow it per column.
     */
    private LinearLayout createSortHeader(Context context)
    {
        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, HEADERS_HEIGHT));
        result.setPadding(HEADER_LEFT_PADDING, 0, HEADER_RIGHT_PADDING, 0);
        result.setBackgroundColor(_backgroundColor);
        result.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout leftLayout = new LinearLayout(context);
        leftLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);

        this._directionButton = new SegmentedControl(context);
        this._directionButton.setLayoutParams(new LinearLayout.LayoutParams(DisplayMeasure.getInstance().scalePixelLength(106), LayoutParams.MATCH_PARENT));
        this._directionButton.setBackgroundColor(Color.TRANSPARENT);

        this._directionButton.addOnSelectedChanged(new OnSelectedChanged()
        {
            @Override
            public void selectedChanged() throws Exception
            {
                // Maps the checked id back to a direction, which the caller reads through
                // getSortDirection.
                _sortDirection = SortDirection.getType(_directionButton.getCheckedRadioButtonId());

                refreshControlsState();
            }
        });

        int checked = 0;

        switch (_viewState)
        {
            case Filter:
                checked = FILTER_STATE;
                break;
            case Sort:
                checked = SORT_STATE;
        }

        // This first check uses the page state ids; refreshSort, run at the end of initialize,
        // then checks the button from the sort direction.
        this._directionButton.check(checked);

        int ico_sort_asc = R.drawable.ico_sort_asc;
        int ico_sort_desc = R.drawable.ico_sort_desc;

        this._directionButton.setIsImage(true);
        this._directionButton.setButtonHeight(DIRECTION_BUTTON_HEIGHT);
        this._directionButton.setPadding(0, 0, 0, 0);
        this._directionButton.setResourcePadding(DisplayMeasure.getInstance().scalePixelLength(7));
        // Same extra-items format as the tabs: id,resource pairs separated by semicolons, giving
        // ids 1 and 2.
        this._directionButton.setExtraItems("1," + ico_sort_asc + ";2," + ico_sort_desc);
        this._directionButton.setGravity(Gravity.CENTER_VERTICAL);
        leftLayout.addView(this._directionButton);

        this._groupButton.setStyle(CheckBoxStyle.Dark);
        this._groupButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        this._groupButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton chk, boolean checked)
            {
                _grouping = checked;

                refreshControlsState();
            }
        });

        leftLayout.addView(this._groupButton);

        this._groupButtonLabel.setTextColor(Color.WHITE);
        this._groupButtonLabel.setTypeface(Typeface.BOLD);
        this._groupButtonLabel.setText(GROUP_TEXT);
        this._groupButtonLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        this._groupButtonLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this._groupButtonLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                _groupButton.setChecked(!_groupButton.getChecked());
            }
        });        
        leftLayout.addView(this._groupButtonLabel);

        LinearLayout rightLayout = new LinearLayout(context);
        rightLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL);

        this._sortApplyButton.setLayoutParams(new LinearLayout.LayoutParams(APPLY_BUTTON_WIDTH, APPLY_BUTTON_HEIGHT));
        this._sortApplyButton.setButtonStyle(ButtonStyle.Blue);
        this.setApplyButton(this._sortApplyButton, false);
        this._sortApplyButton.setText(APPLY_FILTERS);

        this._sortApplyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    _parent.setOpen(false, true);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        rightLayout.addView(this._sortApplyButton);

        result.addView(leftLayout);
        result.addView(rightLayout);

        this._groupButton.setEnabled(this._isGroupingEnabled);

        return result;
    }

    /**
     * Single-choice dialog for boolean-like columns. Without custom items the rows are YES (0), NO
     * (1) and, unless the column type is overridden or hidden, NTAVL (2). With custom items there
     * is one row per key in key order. Select maps the chosen index to an operation; with nothing
     * selected the filter is left unchanged.
     */
    private Dialog createYesNoDialog(final IColumnInfo column) throws Exception
    {
        final String columnMapping = getFieldMapping(column);
        List<ChoiceListRow> collection = new ArrayList<ChoiceListRow>(2);
        Map<String, String> customFilterValueItems = column.getCustomFilterValueItems();
        final boolean customValue = customFilterValueItems != null;
        Integer choiceRowsCount = 0;
        final Map<Integer, String> namesMap = new HashMap<Integer, String>();

        if (customValue)
        {
            String rowName;
            Set<String> keySet = customFilterValueItems.keySet();
            Iterator<String> keyIterator = keySet.iterator();
            ChoiceListRow newRow;

            while (keyIterator.hasNext())
            {
                rowName = keyIterator.next();
                newRow = new ChoiceListRow(choiceRowsCount, rowName);
                collection.add(newRow);
                namesMap.put(choiceRowsCount, rowName);
                choiceRowsCount++;
            }
        }
        else
        {
            ChoiceListRow yesRow = new ChoiceListRow(0, YES);
            collection.add(yesRow);

            ChoiceListRow noRow = new ChoiceListRow(1, NO);
            collection.add(noRow);

            if (!column.isColumnTypeOverrided() && !column.isHideNotValueChoice())
            {
                ChoiceListRow nullRow = new ChoiceListRow(2, NTAVL);
                collection.add(nullRow);
            }
        }

        Map<FilterOperation, FilterValue> map = this._filterMap.get(columnMapping);

        if (map != null)
        {
            ChoiceListRow selectedRow;
            FilterValue filterValue = map.get(FilterOperation.IsEqualTo);

            // IsEqualTo "1" selects row 0 and "0" selects row 1; any other value selects row 2.
            // IsNotEqualTo "1" or "0" selects row 0, otherwise row 2. The indexes assume the
            // built-in row order.
            if (filterValue != null)
            {
                String value = (String) filterValue.getValue();

                if (value.equals("1"))
                {
                    selectedRow = collection.get(0);
                }
                else if (value.equals("0"))
                {
                    selectedRow = collection.get(1);
                }
                else
                {
                    selectedRow = collection.get(2);
                }

                selectedRow.setSelected(true);
            }
            else
            {
                filterValue = map.get(FilterOperation.IsNotEqualTo);

                if (filterValue != null)
                {
                    String value = (String) filterValue.getValue();
                    if (value.equals("1") || value.equals("0"))
                    {
                        selectedRow = collection.get(0);
                    }
                    else
                    {
                        selectedRow = collection.get(2);
                    }

                    selectedRow.setSelected(true);
                }
            }
        }

        zallatia.controls.dialog.Dialog.Builder builder = new zallatia.controls.dialog.Dialog.Builder(this._context);
        builder.setTitle(column.getHeader());

        Panel panel = new Panel(this._context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final ChoiceList list = new ChoiceList(this._context);
        list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        
        final List<Integer> selectedValues = new ArrayList<Integer>();

        ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(this._context, collection, 1);
        adapter.setSelectableSingleMode(true);

        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                handleChoice(collection, list, selectedValues, (int)id);
            }
        });

        list.setAdapter(adapter);

        panel.addView(list);
        builder.setContentView(panel);

        final zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                Object filterObject = null;
                Boolean booleanValue = null;
                String displayValue = null;
                boolean isLackOfData = false;

                try
                {
                    if (selectedValues.size() == 1)
                    {
                        Integer selectedValue = selectedValues.get(0);

                        // Index 0 means yes. Without custom items that is "not equal to 0", stored
                        // as IsNotEqualTo "0". With custom items it is the comma-separated ids
                        // stored under the YES key, used with IsContainedIn. This requires the
                        // custom map to have keys equal to YES and NO.
                        if (selectedValue == 0)
                        {
                            if (customValue)
                            {
                                String[] rows = customFilterValueItems.get(YES).split(",");
                                filterObject = new ArrayList<String>();
                                for (String rowId : rows)
                                {
                                    ((ArrayList<String>)filterObject).add(rowId);
                                }
                            }
                            else
                            {
                                filterObject = "0";
                            }

                            booleanValue = true;
                        }
                        else if (selectedValue == 1)
                        {
                            if (customValue)
                            {
                                String[] rows = customFilterValueItems.get(NO).split(",");
                                filterObject = new ArrayList<String>();
                                for (String rowId : rows)
                                {
                                    ((ArrayList<String>)filterObject).add(rowId);
                                }
                            }
                            else
                            {
                                filterObject = "0";
                            }

                            booleanValue = false;
                        }
                        else
                        {
                            // Any other index filters on LACK_OF_DATA with IsEqualTo and is not
                            // marked numeric.
                            filterObject = LACK_OF_DATA;
                            isLackOfData = true;
                        }
                        
                        // Only custom rows have names, so built-in rows store a null display
                        // value.
                        if (namesMap.size() > selectedValue)
                        {                            
                            displayValue = namesMap.get(selectedValue);
                        }
                        else
                        {
                            displayValue = null;
                        }
                        
                    }

                    if (filterObject != null)
                    {
                        FilterValue value = new FilterValue(filterObject, displayValue);

                        if (!isLackOfData)
                        {
                            value.setNumericValue(true);
                        }

                        value.setOnlyOnMasterRows(column.isFilterOnlyMasterRows());
                        // Null cells count as zero only for overridden checkbox columns.
                        value.setTreatNullAsZero(column.isColumnTypeOverrided() && column.getColumnType() == ColumnType.CheckBox);

                        if (booleanValue != null)
                        {
                            if (booleanValue)
                            {
                                if (customValue)
                                {
                                    value.setIsExtraItem(true);
                                    setFilterValue(columnMapping, FilterOperation.IsContainedIn, value);
                                }
                                else
                                {
                                    setFilterValue(columnMapping, FilterOperation.IsNotEqualTo, value);
                                }
                            }
                            else
                            {
                                if (customValue)
                                {
                                    value.setIsExtraItem(true);
                                    setFilterValue(columnMapping, FilterOperation.IsNotContainedIn, value);
                                }
                                else
                                {
                                    setFilterValue(columnMapping, FilterOperation.IsEqualTo, value);
                                }
                            }
                        }
                        else
                        {
                            setFilterValue(columnMapping, FilterOperation.IsEqualTo, value);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
                return true;
            }
        };

        builder.setActionButtonText(SELECT);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(CANCEL);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelAnswerDialogClick);

        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        return builder.create();
    }

    /**
     * True when at least one active business control can be cleared; for example, 2 active with 2
     * non-clearable gives 0, so false.
     */
    private boolean existsBusinessActiveFilterClearEnabled()
    {
        return _businessActiveFilterList.size() - getCountClearDisableBusinessFilterValue() > 0;
    }

    /**
     * A null mapping counts as present, which keeps columns without a mapping out of the lists.
     */
    private boolean filterListContains(List<FilterDisplayItem> list, String fieldMapping)
    {
        boolean result = false;

        if (fieldMapping != null)
        {
            Iterator<FilterDisplayItem> iterator = list.iterator();

            while (iterator.hasNext() && result == false)
            {
                FilterDisplayItem item = iterator.next();
                IColumnInfo column = item.getColumn();
                String itemFieldMapping = getFieldMapping(column);
                result = fieldMapping.equals(itemFieldMapping);
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    private Dialog getAnswerDialog(Integer id)
    {
        return _dialogCacheMap.get(id);
    }

    /**
     * DS, DL, DSD and DM mean date only and TS means time only; any other format, including none,
     * means time and date.
     */
    private TimeDateFormat getColumnFormat(IColumnInfo column)
    {
        TimeDateFormat result;
        String format = column.getFormat();

        if (format != null)
        {
            if (format.equals("DS") || format.equals("DL") || format.equals("DSD") || format.equals("DM"))
            {
                result = TimeDateFormat.Date;
            }
            else if (format.equals("TS"))
            {
                result = TimeDateFormat.Time;
            }
            else
            {
                result = TimeDateFormat.TimeDate;
            }
        }
        else
        {
            result = TimeDateFormat.TimeDate;
        }

        return result;
    }

    /**
     * Counts active business items that may not be cleared, so the clear button and
     * existsActriveFilterClearEnabled can leave them out.
     */
    private int getCountClearDisableBusinessFilterValue()
    {
        int result = 0;

        Iterator<FilterDisplayItem> iterator = _filterDisplayItems.iterator();

        while (iterator.hasNext())
        {
            FilterDisplayItem filterItem = iterator.next();

            if (filterItem.isBusinessFilter())
            {
                if (!filterItem.isClearEnable() && hasFilterValue(filterItem))
                {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * CheckableTextBox columns filter and sort on their checkbox mapping; the cast requires such
     * columns to be CheckableTextColumn instances.
     */
    private String getFieldMapping(IColumnInfo column)
    {
        return column.getColumnType() == ColumnType.CheckableTextBox ? ((CheckableTextColumn) column).getCheckBoxColumnMapping()
                : column.getFieldMapping();
    }

    /**
     * Counts user-filterable column items with an entry in the map. Business filters and map
     * entries without a matching column item are not counted.
     */
    private Integer getFilterCount()
    {
        Integer result = 0;

        for (FilterDisplayItem item : _filterColumnItems)
        {
            IColumnInfo column = item.getColumn();
            String fieldMapping = getFieldMapping(column);

            if (_filterMap.containsKey(fieldMapping))
            {
                if (column.canUserFilter())
                {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Prefers IsContainedIn over IsEqualTo. A list value is returned as the same instance; any
     * other value is wrapped, so IsEqualTo "1" gives ["1"]. Null means the column has no such
     * filter.
     */
    private List<String> getFilterValueList(String fieldMapping)
    {
        List<String> result = null;
        Map<FilterOperation, FilterValue> map = this._filterMap.get(fieldMapping);

        if (map != null)
        {
            FilterValue filterValue = map.get(FilterOperation.IsContainedIn);

            if (filterValue == null)
            {
                filterValue = map.get(FilterOperation.IsEqualTo);
            }

            if (filterValue != null)
            {
                Object value = filterValue.getValue();

                if (value instanceof List<?>)
                {
                    result = (List<String>) value;
                }
                else
                {
                    result = new ArrayList<String>();
                    result.add(String.valueOf(value));
                }
            }
        }

        return result;
    }

    /**
     * Linear search of the sort rows by id; null when no row has that id.
     */
    private ChoiceListRow getRow(int value)
    {
        ChoiceListRow result = null;

        Iterator<ChoiceListRow> iterator = this._sortDataSource.iterator();

        while (iterator.hasNext() && result == null)
        {
            ChoiceListRow item = iterator.next();

            int itemItemId = item.getId();

            if (itemItemId == value)
            {
                result = item;
            }
        }

        return result;
    }

    /**
     * Single selection in a yes/no dialog. The clicked row replaces any earlier pick, and its id
     * becomes the only collected value. Row ids equal list indexes there because the rows are
     * numbered from 0 in order.
     */
    private void handleChoice(List<ChoiceListRow> collection, ChoiceList list, List<Integer> integers, int value)
    {
        clearSelection(collection, integers);
        ChoiceListRow row = collection.get(value);

        if (row != null)
        {
            row.setSelected(true);
            int id = row.getId();
            integers.add(id);
            list.invalidateData();
        }
    }

    /**
     * Business items are active when their control id is in the active list; column items when
     * their mapping has a map entry.
     */
    private boolean hasFilterValue(FilterDisplayItem item)
    {
        String columnMapping = getFieldMapping(item.getColumn());
        boolean hasFilterValue;

        if (item.isBusinessFilter())
        {
            Integer controlId = item.getControlId();
            hasFilterValue = controlId != null && _businessActiveFilterList.contains(controlId);
        }
        else
        {
            hasFilterValue = _filterMap.containsKey(columnMapping);
        }

        return hasFilterValue;
    }

    /**
     * Headers come first because setBusinesFilterChange, called while business items are created,
     * runs refreshControlsState, which uses the header labels and buttons. Sort rows must exist
     * before the tabs add the sort page, and _businessFilterCreated must be final before
     * initializeTabs decides whether to attach the hidden controls.
     */
    private void initialize() throws Exception
    {
        Context context = getContext();

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(0, 0, 0, 0);
        _filterHeader = createFilterHeader(context);
        _sortHeader = createSortHeader(context);

        initializeFilterList();
        initializeSortList(context);
        createBusinessFilterItems();
        initializeTabs();

        refreshControlsState();
        refreshSort();
    }

    /**
     * Refreshes a cached business date dialog from its control's current begin and end before it
     * is shown again.
     */
    private void initializeDateRangeDialogValue(Dialog dialog, DateTimeRange control)
    {
        DateTimeRange dialogControl = (DateTimeRange) dialog.getTag();
        dialogControl.setDateTimeBegin(control.getDateTimeBegin());
        dialogControl.setDateTimeEnd(control.getDateTimeEnd());
    }

    private void initializeFilterList()
    {
        this._filterListView.setAdapter(this._filterAdapter);
        this._filterListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        this._filterListView.setOnItemClickListener(_onItemClickListener);
        this._filterListView.setDividerHeight(0);
        this._filterListView.setBackgroundColor(PanelBackgroundColor);
        this._filterListView.setCacheColorHint(PanelBackgroundColor);
        this._filterListView.setScrollbarFadingEnabled(false);
    }

    /**
     * The sort list sits in a scroll view that fills the page. It gets the swipe touch listener,
     * so flings over it switch tabs.
     */
    private void initializeSortList(Context context)
    {
        this._sortChoiceLayout = new ScrollView(context);
        this._sortChoiceLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        this._sortChoiceLayout.setFillViewport(true);

        this._sortChoiceList = new ChoiceList(context);
        this._sortChoiceList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this._sortChoiceList.setOnTouchListener(this._onTouchListener);

        createSortDataSource();

        ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(context, _sortDataSource, 1);
        adapter.setTypeface(Typeface.BOLD);
        adapter.setSelectableSingleMode(true);
        adapter.setOnItemClickListener(_singleChoiceListener);
        adapter.setCustomSortView(true);

        this._sortChoiceList.setAdapter(adapter);
        this._sortChoiceLayout.addView(_sortChoiceList);
    }

    /**
     * Child 0 of the flipper is the filter page and child 1 the sort page, which
     * selectFilterSortButton relies on. Each page puts its list above its bottom bar. The tab
     * string always includes the filter tab and adds the sort tab only when sorting is enabled.
     */
    private void initializeTabs()
    {
        this._filterSortControl = new SegmentedControl(this._context);
        this._filterSortControl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ACTION_BAR_TABS_HEIGHT));
        this._filterSortControl.setBackgroundColor(CustomColor.ActionBarTabStyleBackground);
        this._filterSortControl.setPadding(0, 0, 0, 0);
        this._filterSortControl.setButtonHeight(ACTION_BAR_TABS_HEIGHT);
        this._filterSortControl.setButtonsStyle(5);
        this._filterSortControl.addOnSelectedChanged(new OnSelectedChanged()
        {
            @Override
            public void selectedChanged() throws Exception
            {
                selectFilterSortButton();
            }
        });

        int checked = 0;
        switch (_viewState)
        {
            case Filter:
                checked = FILTER_STATE;
                break;
            case Sort:
                checked = SORT_STATE;
        }

        _viewFlipper = new ViewFlipper(this._context);
        _viewFlipper.setClickable(true);
        _viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        _viewFlipper.setOnTouchListener(this._onTouchListener);
        this.setOnTouchListener(this._onTouchListener);

        LinearLayout filterLayout = new LinearLayout(this._context);
        filterLayout.setOrientation(LinearLayout.VERTICAL);
        filterLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        filterLayout.setFocusable(true);

        this._sortLayout = new LinearLayout(this._context);
        this._sortLayout.setOrientation(LinearLayout.VERTICAL);
        this._sortLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        this._sortLayout.setFocusable(true);

        filterLayout.addView(this._filterListView);
        filterLayout.addView(this._filterHeader);

        this._sortLayout.addView(this._sortChoiceLayout);
        this._sortLayout.addView(_sortHeader);

        if (_businessFilterCreated)
        {
            addBusinessControlsToLayout(filterLayout);
        }

        _viewFlipper.addView(filterLayout);
        _viewFlipper.addView(_sortLayout);

        StringBuilder builder = new StringBuilder();
        builder.append(FILTER_STATE);
        builder.append(',');
        builder.append(FILTER_TAB_TEXT);
        builder.append(';');

        if (_sortingEnabled)
        {
            builder.append(SORT_STATE);
            builder.append(',');
            builder.append(SORT_TAB_TEXT);
        }

        _filterSortControl.setIsImage(false);
        _filterSortControl.setExtraItems(builder.toString());
        _filterSortControl.check(checked);

        VerticalSpacer spacer = new VerticalSpacer(this._context, DividerStyle.TurquoiseBlue);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 3));

        this.addView(_filterSortControl);
        this.addView(spacer);
        this.addView(_viewFlipper);
    }

    /**
     * Notifies only after business items exist and a business change is pending. One exception
     * stops the loop, so a throwing listener keeps later ones from being called.
     */
    private void invokeBusinessFilterChanged()
    {
        if ((_businessFilterCreated) && (_isBusinessFilterChanged))
        {
            try
            {
                for (OnFilterChanged filterChanged : _filterChangedList)
                {
                    filterChanged.changed();
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Unlike the business variant, listener exceptions reach the caller, which in the dialogs
     * reports them.
     */
    private void invokeFilterChanged() throws Exception
    {
        for (OnFilterChanged filterChanged : _filterChangedList)
        {
            filterChanged.changed();
        }
    }

    /**
     * Decides by the first value in the column's operation map, which setFilterValue keeps to one
     * entry.
     */
    private boolean isStaticFiler(Entry<String, Map<FilterOperation, FilterValue>> item)
    {
        Map<FilterOperation, FilterValue> map = item.getValue();

        FilterValue filterValue = map.values().iterator().next();
        return filterValue.isStatic();
    }

    /**
     * The attribute value is parsed as an integer, so a non-numeric value throws
     * NumberFormatException and aborts the clear.
     */
    private void loadFilterClearOnlyManual()
    {
        if (this._filterClearOnlyManual == null)
        {
            this._filterClearOnlyManual = new ArrayList<String>();

            Iterator<IColumnInfo> iterator = this._columnsInfo.iterator();

            while (iterator.hasNext())
            {
                IColumnInfo column = iterator.next();
                ColumnAttributes columnAttributes = column.getColumnAttributes();

                if (columnAttributes != null)
                {
                    ColumnAttribute attribute = columnAttributes.getAttribute(ColumnAttributeType.ClearFilterKind.getValue());

                    if (attribute != null)
                    {
                        String value = attribute.getValue();

                        if (value != null)
                        {
                            int param = Integer.valueOf(value);

                            if (param == ClearFilterKind.OnlyManually.getValue())
                            {
                                String mapping = getFieldMapping(column);

                                this._filterClearOnlyManual.add(mapping);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the sort column with the given id, stores its mapping, and offers grouping only for
     * ChooseFromTheList or Text columns when grouping is enabled. Otherwise grouping is unchecked
     * and disabled, with the label greyed.
     */
    private void noticeColumnMapping(int singleSelectedItemId)
    {
        this._selectedItemMapping = null;

        Iterator<IColumnInfo> iterator = this._sortColumnItems.iterator();

        while (iterator.hasNext() && this._selectedItemMapping == null)
        {
            IColumnInfo item = iterator.next();

            int itemId = item.getColumnId();

            if (itemId == singleSelectedItemId)
            {
                this._selectedItemMapping = getFieldMapping(item);

                ColumnType columnType = item.getColumnType();

                boolean enabled;

                if (_isGroupingEnabled && (columnType == ColumnType.ChooseFromTheList || columnType == ColumnType.Text))
                {
                    enabled = true;
                }
                else
                {
                    enabled = false;
                    this._groupButton.setChecked(false);
                }

                this._groupButton.setEnabled(enabled);

                int color = enabled ? Color.WHITE : CustomColor.DisabledApplyButtonTextColor;

                this._groupButtonLabel.setEnabled(enabled);
                this._groupButtonLabel.setTextColor(color);
            }
        }
    }

    /**
     * position indexes _filterDisplayItems, the list the adapter shows. Column items open a fresh
     * dialog chosen by column type; types not listed open nothing. Business items drive their
     * hidden control with performClick, or show a cached or newly built dialog.
     */
    private void onListItemClick(AdapterView<?> listView, View view, int position, long id) throws Exception
    {
        FilterDisplayItem selectedItem = this._filterDisplayItems.get(position);

        if (selectedItem != null)
        {
            if (!selectedItem.isBusinessFilter())
            {
                IColumnInfo column = selectedItem.getColumn();
                this._answerDialog = null;

                switch (column.getColumnType())
                {
                    case Text:
                    case Email:
                    case WebAddress:
                        this._answerDialog = createEditBoxDialog(column);
                        // Must follow the assignment above, because showSoftKeyboard reads the
                        // window of _answerDialog.
                        showSoftKeyboard();
                        break;
                    case ChooseFromTheList:
                        this._answerDialog = createChooseFromTheListDialog(column, true);
                        break;
                    case Date:
                        TimeDateFormat format = getColumnFormat(column);
                        this._answerDialog = createDateRangeDialog(column, null, position, format);
                        break;
                    case CheckBox:
                    case TriStateButton:
                    case CheckableTextBox:
                        if (column.showInFilterAsChooseFromTheList())
                        {
                            this._answerDialog = createChooseFromTheListDialog(column, false);
                        }
                        else
                        {
                            this._answerDialog = createYesNoDialog(column);
                        }
                        break;
                    case Number:
                    case Identifier:
                        this._answerDialog = createNumberRangeDialog(column);
                        showSoftKeyboard();
                        break;
                }

                if (this._answerDialog != null)
                {
                    this._answerDialog.show();
                }
            }
            else
            {
                IControl control = selectedItem.getControl();

                if (control instanceof ComboBox)
                {
                    ComboBox combo = (ComboBox) control;
                    combo.performClick();
                }
                else if (control instanceof DateTimeRange)
                {
                    DateTimeRange dateTimeRangeControl = (DateTimeRange) control;
                    Dialog dialog = getAnswerDialog(position);

                    if (dialog == null)
                    {
                        TimeDateFormat format = dateTimeRangeControl.getFormat();
                        dialog = createDateRangeDialog(selectedItem.getColumn(), dateTimeRangeControl, position, format);
                    }
                    else
                    {
                        initializeDateRangeDialogValue(dialog, dateTimeRangeControl);
                    }

                    if (dialog != null)
                    {
                        dialog.show();
                    }
                }
                else if (control instanceof CheckBox)
                {
                    CheckBox checkBox = (CheckBox) control;
                    checkBox.performClick();
                }
                else if (control instanceof DatePickerView)
                {
                    DatePickerView datePicker = (DatePickerView) control;
                    datePicker.performClick();
                }
                else if (control instanceof ICustomFilter)
                {
                    ICustomFilter customFilter = (ICustomFilter) control;
                    Dialog dialog = getAnswerDialog(position);

                    if (dialog == null)
                    {
                        dialog = createCustomFilterDialog(selectedItem.getColumn(), customFilter, position);
                    }

                    if (dialog != null)
                    {
                        customFilter.beforeShow();
                        dialog.show();
                    }
                }
                else
                {
                    throw new LibraryException(Dictionary.getInstance().translate("34871599-8803-4339-92b8-cab6043fa84e", "Nieznany typ kontorlki filtru biznesowego.", ContextType.Error));
                }
            }
        }
    }

    /**
     * Toggles the drawer per page. When closed, it opens on the requested page; when open on the
     * other page, it switches pages and stays open; when open on the same page, it closes. For
     * example, open on Filter with openCloseSort stays open on Sort and returns true. setOpen runs
     * only when the state really changes.
     */
    private boolean openCloseFilterSort(ViewState viewState)
    {
        boolean open = _parent.isOpen();

        try
        {
            switch (_viewState)
            {
                case Filter:
                    if (!open || viewState == ViewState.Sort)
                    {
                        open = true;
                    }
                    else
                    {
                        open = false;
                    }
                    break;
                case Sort:
                    if (!open || viewState == ViewState.Filter)
                    {
                        open = true;
                    }
                    else
                    {
                        open = false;
                    }
                    break;
            }

            if (open)
            {
                setViewState(viewState);
            }

            if (_parent.isOpen() != open)
            {
                _parent.setOpen(open, true);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return open;
    }

    /**
     * Enables the apply button of the current page only: filter after an edit, sort once a column
     * is chosen. Enables clear when column filters or clearable business filters exist. Lists the
     * headers of active items, such as "Name, Date", with the trailing separator removed. The
     * count text set here is then replaced by updateFilteredCount as "(n)".
     */
    private void refreshControlsState()
    {
        boolean filterApplyEnabled = (_viewState == ViewState.Filter) && (_isFilterChanged || _isBusinessFilterChanged);
        boolean sortApplyEnabled = (_viewState == ViewState.Sort) && (_selectedItemMapping != null);
        setApplyButton(_filterApplyButton, filterApplyEnabled);
        setApplyButton(_sortApplyButton, sortApplyEnabled);

        int filterSize = getFilterCount();
        int businessFilterSize = _businessActiveFilterList.size();
        boolean clearButtonEnabled;

        if (filterSize > 0 || existsBusinessActiveFilterClearEnabled())
        {
            clearButtonEnabled = true;
        }
        else
        {
            clearButtonEnabled = false;
        }

        this._clearButton.setEnabled(clearButtonEnabled);
        this._filterCountLabel.setText(Integer.toString(filterSize + businessFilterSize));

        StringBuilder builder = new StringBuilder();

        if (filterSize > 0 || businessFilterSize > 0)
        {
            clearButtonEnabled = true;
        }
        else
        {
            clearButtonEnabled = false;
        }

        if (clearButtonEnabled)
        {

            for (FilterDisplayItem item : _filterDisplayItems)
            {
                IColumnInfo column = item.getColumn();

                if (column == null)
                {
                    continue;
                }

                String columnHeader = column.getHeader();

                boolean hasFilterValue = hasFilterValue(item);

                if (hasFilterValue)
                {
                    builder.append(columnHeader);
                    builder.append(", ");
                }

            }

            if (builder.length() > 0)
            {
                builder.delete(builder.lastIndexOf(", "), builder.length());

            }
        }

        this._activeFilterLabel.setText(builder.toString());
        updateFilteredCount();
    }

    /**
     * Rebuilds the sort rows and points the existing adapter at them.
     */
    private void refreshSortListAdapter()
    {
        createSortDataSource();

        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter) this._sortChoiceList.getAdapter();
        adapter.setDataSource(_sortDataSource);
    }

    /**
     * Acts only when the mapping had an entry, so clearing an absent filter neither marks a change
     * nor notifies anyone.
     */
    private void removeFilterForColumn(String columnMapping) throws Exception
    {
        if (_filterMap.remove(columnMapping) != null)
        {
            _isFilterChanged = true;

            refreshControlsState();
            _filterAdapter.refreshAdapter();
            invokeFilterChanged();
        }
    }

    /**
     * Syncs the page with the checked tab. The flipper animates only when the shown child differs,
     * using right animations back to the filter page and left animations on to the sort page.
     */
    private void selectFilterSortButton()
    {
        switch (_filterSortControl.getCheckedRadioButtonId())
        {
            case FILTER_STATE:
                _viewState = ViewState.Filter;

                if (_viewFlipper.getDisplayedChild() != 0)
                {
                    _viewFlipper.setInAnimation(AnimationUtils.loadAnimation(_context, R.anim.right_in));
                    _viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(_context, R.anim.right_out));
                    _viewFlipper.showPrevious();
                }

                break;
            case SORT_STATE:
                _viewState = ViewState.Sort;

                if (_viewFlipper.getDisplayedChild() != 1)
                {
                    _viewFlipper.setInAnimation(AnimationUtils.loadAnimation(_context, R.anim.left_in));
                    _viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(_context, R.anim.left_out));
                    _viewFlipper.showNext();
                }

                break;

        }

        refreshControlsState();
    }

    /**
     * The text color follows the enabled state, white or the disabled color, because the button
     * style alone does not show it.
     */
    private void setApplyButton(Button button, boolean enabled)
    {
        if (button != null)
        {
            button.setTextColor(enabled ? Color.WHITE : CustomColor.DisabledApplyButtonTextColor);
            button.setEnabled(enabled);
        }
    }

    private void setBusinesFilterChange(Integer controlId, Object filterValue)
    {
        setBusinesFilterChange(controlId, filterValue, true);
    }

    /**
     * A non-null value adds the id once and marks a business change. A null value removes the id
     * and keeps the change flag set if the id was present or a change was already pending; for
     * example, reporting null for an inactive id 2 with no pending change leaves the flag false.
     * With refresh, the adapter, controls and listeners are updated.
     */
    private void setBusinesFilterChange(Integer controlId, Object filterValue, boolean refresh)
    {
        boolean changed = true;

        if (filterValue != null)
        {
            if (!_businessActiveFilterList.contains(controlId))
            {
                _businessActiveFilterList.add(controlId);
            }

            setBusinessFilterChanged(true);
        }
        else
        {
            changed = _businessActiveFilterList.remove(controlId);
            changed = changed || _isBusinessFilterChanged;

            setBusinessFilterChanged(changed);
        }

        if (refresh)
        {
            _filterAdapter.refreshAdapter();
            refreshControlsState();
            invokeBusinessFilterChanged();
        }
    }

    private void setClearButtonDrawables()
    {
        Drawable enabledClearButton = getResources().getDrawable(R.drawable.clear_on);
        Drawable disabledClearButton = getResources().getDrawable(R.drawable.clear_off);
        Drawable imageDrawable = BackgroundFactory.createStateDrawable(enabledClearButton, disabledClearButton);
        this._clearButton.setImageDrawable(imageDrawable);
    }

    /**
     * Marks the row selected and adopts the data source's default mapping and direction when the
     * column is in the default sort.
     */
    private void setDefaultSortColumn(String mapping, ChoiceListRow row)
    {
        if (this._dataSource.isColumnInDefaultSort(mapping))
        {
            row.setSelected(true);
            _selectedItemMapping = mapping;
            _sortDirection = this._dataSource.getDefaultSortDirection(mapping);
        }
    }

    private void showSoftKeyboard()
    {
        zallatia.controls.dialog.Dialog dialog = this._answerDialog;
        Window window = dialog.getWindow();

        // To poniżej ustawia pokazywanie soft klawiatury
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Same rule as filterListContains: a null mapping counts as present.
     */
    private boolean sortListContains(List<IColumnInfo> list, String fieldMapping)
    {
        boolean result = false;

        if (fieldMapping != null)
        {
            Iterator<IColumnInfo> iterator = list.iterator();

            while (iterator.hasNext() && result == false)
            {
                IColumnInfo column = iterator.next();

                String itemFieldMapping = getFieldMapping(column);
                result = fieldMapping.equals(itemFieldMapping);
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Writes the total active count as "(n)" and hides the active-filter label when it has no
     * names.
     */
    private void updateFilteredCount()
    {
        int filterSize = getActiveFilterCount();
        this._filterCountLabel.setText("(" + filterSize + ")");
        int visibility;

        if (this._activeFilterLabel.getText().length() > 0)
        {
            visibility = VISIBLE;
        }
        else
        {
            visibility = GONE;
        }

        this._activeFilterLabel.setVisibility(visibility);
    }
}
