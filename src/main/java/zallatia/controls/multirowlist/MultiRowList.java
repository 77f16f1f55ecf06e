package zallatia.controls.multirowlist;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import zallatia.common.ColumnType;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IColoringThresholdLoader;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityResult;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnScanData;
import zallatia.common.OnSearchButtonPressed;
import zallatia.common.SortDirection;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.ShadowPanel;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnBeforeApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSorted;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.keyboard.ImageKey;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.keyboard.OnKeyClickListener;
import zallatia.controls.list.IListView;
import zallatia.controls.list.ListViewFactory;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickFilterView;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.multirowlist.filter.SecretSearchView;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;
import zallatia.controls.multirowlist.swipemenu.OnMenuStateChangeListener;
import zallatia.controls.multirowlist.swipemenu.OnSwipeListener;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuLayout;
import zallatia.controls.ordercontrol.OrderListView;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnSingleItemClickListener;
import zallatia.controls.keyboard.Key;
import zallatia.controls.list.ListType;
import zallatia.data.DataRow;
import java.util.ArrayList;
import android.app.Activity;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListAdapter;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.data.IData;
import com.google.zxing.BarcodeFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import android.view.ViewParent;
import zallatia.common.OnActivityStateChanged;
import zallatia.controls.keyboard.KeyboardStyle;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.data.DataRowCollection;
import java.util.Collection;
import android.os.AsyncTask;
import android.view.ViewGroup;
import zallatia.common.Debug;
import zallatia.common.IActivity;
import zallatia.common.component.RuleActionType;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import zallatia.controls.BackgroundStyle;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.DataSource;
import java.math.BigDecimal;
import zallatia.common.SortCriteria;
import zallatia.controls.events.SingleEventListener;
import android.app.ActionBar;
import android.os.Bundle;
import android.util.Pair;
import zallatia.common.CustomColor;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.IApplication;
import zallatia.controls.R;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.multirowlist.filter.IMultiFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.controls.EmptyView;
import zallatia.controls.columns.CheckableTextColumn;
import java.util.Arrays;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import zallatia.common.SortSpecification;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtonsFactory;
import zallatia.controls.multirowlist.filter.ColumnFilterItemComparator;
import zallatia.controls.wizard.WizardButtons;
import zallatia.data.DataColumnCollection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * The Context given to the constructor must be an Activity that also implements IActivity, because
 * initialize casts it to IActivity to register the back and search button handlers, and later
 * methods cast it to Activity for the action bar, the options menu and the window manager.
 */
public class MultiRowList extends LinearLayout implements IBindingSupport,
                                                          IControl,
                                                          IMenuSupport,
                                                          IControlContainer,
                                                          IColumnsComponent,
                                                          IListViewControl,
                                                          IMargin,
                                                          IListWithQuickSearch,
                                                          IActionBarUpdate,
                                                          IListWithQuickFilter,
                                                          IDataSourceComponent,
                                                          KeyboardSupport {

    private static final int MAX_Y = 5;

    private static final int MAX_X = 5;
    // region fields
    private static final int HEADER_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(25);
    /**
     * Top and bottom padding of the empty view; handleSlidingDrawerDimensionChanged adds the
     * height of the visible additional content on top, so a 40 px panel gives a top padding of
     * this value plus 40.
     */
    private static final int EMPTY_VIEW_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);

    /**
     * Only read when setDataSource builds the AdapterParameters, so assigning it afterwards does
     * not reach an adapter that already exists.
     */
    public Integer _actionButtonWidth;
    /**
     * Three separators built in createMarkedItemPanel; layoutMarkedPanel places the first two
     * beside the arrow buttons only while no keyboard is visible, and the third always sits before
     * the cancel button.
     */
    private View[] _markedPanelSeparators;
    //Inner controls IDs
    private static final int INNER_CONTROL_MENU = 1;
    /**
     * These position ids are matched by addInnerControl, whose switch uses the literal values 1 to
     * 9, so the constants and the switch cases have to keep the same numbers.
     */
    private static final int INNER_CONTROL_FILTER_PANEL = 2;
    private static final int INNER_CONTROL_LIST_BUTTON_ROW = 3;
    private static final int INNER_CONTROL_ADDITIONAL_CONTENT_PANEL = 4;
    private static final int INNER_CONTROL_CONTEXT_MENU = 5;
    private static final int INNER_CONTROL_HEADER = 6;
    private static final int INNER_CONTROL_FOOTER = 7;
    private static final int INNER_CONTROL_ABOVE_THE_FILTER_BOTTOM_BAR = 8;
    private static final int INNER_CONTROL_RIGHT_ON_THE_FILTER_BOTTOM_BAR = 9;
    /**
     * The touch handlers compare _touchState with the literals 0 and 1, which match this constant
     * and TOUCH_STATE_X: 0 means no swipe has started yet and 1 means a horizontal swipe is in
     * progress.
     */
    private static final int TOUCH_STATE_NONE = 0;
    /**
     * Translated once when the class loads; updateMarkedItemText appends it after the counter,
     * giving text such as "2/5 " followed by this word.
     */
    private static final String FOUNDED_TEXT = Dictionary.getInstance()
            .translate("52131526-828e-436e-81cd-cc4f51e90e5f",
                       "znalezionych",
                       ContextType.UserMessage);
    /**
     * Shown as a toast by notifyCodeNotFound when a scanned code matches no row and no
     * OnScannedCodeNotFound callback suppresses the message.
     */
    private static final String BARCODE_NOT_FOUND_MESSAGE = Dictionary.getInstance()
            .translate("70174f06-34be-4070-bed3-d5efc8c25330",
                       "Nie znaleziono elementu o zeskanowanym kodzie.",
                       ContextType.UserMessage);
    /**
     * Shown as a toast by showInvalidCodeError when a code fails pattern validation while it comes
     * from the in-app scanner rather than an outside scanner.
     */
    private static final String INVALID_CODE_FORMAT = Dictionary.getInstance()
            .translate("8bda3ae1-5ad3-4d1f-85d8-bc89c2bb39b1",
                       "Niepoprawny format zeskanowanego kodu.",
                       ContextType.UserMessage);
    private static final int TOUCH_STATE_X = 1;
    /**
     * Label of the scanner menu item created in initialize.
     */
    private static final String SCANNER_NAME = Dictionary.getInstance()
            .translate("0229690a-92d2-4f1f-aebf-52173e448f83",
                       "Skanuj kod",
                       ContextType.UserMessage);
    /**
     * Used once in the constructor to build the IListView implementation that matches the
     * requested ListType.
     */
    private final ListViewFactory _factory = new ListViewFactory();
    /**
     * Footer views registered by addFooterView; showList places them in _footerView and hideList
     * moves them below the empty view, so each view lives in only one of the two parents at a
     * time.
     */
    private final List<View> _footerList = new ArrayList<>();
    /**
     * Header views registered by addHeaderView, moved between _headerView and the empty view
     * layout in the same way as the footers.
     */
    private final List<View> _headerList = new ArrayList<>();
    /**
     * Columns taken out of _columns by removeUnusedColumnsFromLayout because the loaded data has
     * no column with their mapping; revertInitialColumns puts them back before the next check.
     */
    private final List<IColumnInfo> _unusedInitialColumns = new ArrayList<>();
    /**
     * Mappings of user-filterable columns; the same list is handed to the data source through
     * setFilterColumns whenever columns or the data source change.
     */
    private final List<String> _filterColumns = new ArrayList<>();
    /**
     * Filter controls added through inner position 2 or setBusinessFilterControls; the list is
     * passed to the FilterView when createFilterPanel runs, so items added later only reach a
     * filter view created afterwards.
     */
    private final List<FilterDisplayItem> _businessFilterItems = new ArrayList<>();
    /**
     * Filterable columns whose ShowInQuickFilter attribute is true; setupQuickFilterView sorts
     * them and builds the QuickFilterView from them.
     */
    private final List<IColumnInfo> _quickFilterColumns = new ArrayList<>();
    /**
     * Columns currently laid out by the adapter; many lookups (findColumn, existsColumnInLayout,
     * setColumnVisibility) walk this list in order and stop at the first match.
     */
    private final List<IColumnInfo> _columns = new ArrayList<>();
    /**
     * Bindings registered through addBinding; clearBindings releases each one before emptying the
     * list.
     */
    private final List<Binding> _bindings = new ArrayList<>();
    private final List<MenuItem> _filterMenuItems = new ArrayList<>();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    /**
     * Set in the constructor from the ListType: MultiRowSimpleList for Simple lists and
     * MultiRowList for every other type; it is passed to the adapter parameters.
     */
    final int _componentPresentationTypeId;
    /**
     * Columns whose values are compared with scanned codes; the scanner button, scanner menu item
     * and scan listener are only active while this set is non-empty and _showBarcodeScanner is
     * true.
     */
    private final HashSet<IColumnInfo> _scannerColumns = new HashSet<>();
    /**
     * Random identity returned by getObjectId, fixed for the life of the control.
     */
    private final UUID _guid = UUID.randomUUID();
    private final List<MenuItem> _menuItems = new ArrayList<>();
    /**
     * Binary data services are handed unchanged to the adapter parameters; the business one is
     * also exposed through getBusinessBinaryDataProvider.
     */
    private final IBinaryService _binaryDataProvider;
    private final IBinaryService _businessBinaryDataProvider;
    /**
     * FrameLayout that stacks the list, empty view, fake text box, sliding drawer and bottom
     * panel; it takes all remaining height between the header and the bottom bars.
     */
    private final FrameLayout _mainLayout;
    /**
     * Installed on the list view by initializeOrderController; DropListener.drop cannot throw
     * checked exceptions, so failures from handleDropItem are routed to ExceptionHandler here.
     */
    private final OrderListView.DropListener _orderListDrop = new OrderListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            try
            {
                handleDropItem(from, to);
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * These three click listeners are final because they are created in the constructor;
     * setDataSource passes them to the adapter, which attaches them to rows and buttons.
     */
    private final View.OnClickListener _itemSectionActionButtonClick;
    private final View.OnClickListener _itemActionButtonClick;
    private final AdapterView.OnItemClickListener _itemClick;
    /**
     * Binary id of the slave action button, passed as is to the adapter parameters in
     * setDataSource.
     */
    private Integer _slaveActionButtonBinaryDataId;
    /**
     * Current sort direction; set from the first sort specification in addColumnCollection, from
     * setSortCriteria and from the filter view when the drawer closes, and also passed to the
     * adapter parameters.
     */
    protected SortDirection _sortDirection = SortDirection.Ascending;
    /**
     * Current sort column mapping; while it is null sortDataSource does nothing, so sort has no
     * effect until a mapping is set.
     */
    protected String _sortFieldMapping;
    /**
     * Counter text in the marked item panel, rewritten by updateMarkedItemText.
     */
    private Label _markedItemTextView;
    /**
     * Cancel button of the marked item panel; its click runs _markedItemCancelButtonClicked, which
     * hides the panel and clears all marks.
     */
    ImageView _markedItemCancelButton;
    /**
     * Forwards each text change of the fake text box to the adapter; enableEditable and
     * enableFakeTextBox detach it before refilling the box and reattach it only when the selected
     * row can be edited.
     */
    private OnTextChanged _fakeTextBoxTextChanged = new OnTextChanged()
    {
        @Override
        public void changed(String text) throws Exception
        {
            _adapter.textChanged(text);
        }
    };
    /**
     * List implementation created by the factory; it is final in practice because no code assigns
     * it after the constructor.
     */
    private IListView _listView;
    /**
     * Field mappings listed in setExcludedMappings; addColumnCollection still uses such columns
     * for filters and scanning but does not add them to _columns.
     */
    private List<String> _excludedMappings = new ArrayList<>();
    /**
     * Created in setDataSource, either directly or through _createCustomAdapter; many methods
     * dereference it without a null check and therefore require setDataSource to have run.
     */
    private DataTableAdapter _adapter;
    private Header _header;
    private LinearLayout _footerView;
    private boolean _isDatasourceExtensionIgnored;
    private boolean _isPrintMode;
    private boolean _hideHeaderInPrintMode;
    private String _rowStyleMapping;
    /**
     * Swipe menu row currently being touched or left open; the touch handlers set it on
     * ACTION_DOWN and clear it when the menu closes.
     */
    private SwipeMenuLayout _touchView;
    private OnServerRuleCheck _serverRuleCheck;
    private boolean _hideFilterOptions;
    private String _isRowEditableMapping;
    private String _isEditFromRestrictionEditableMapping;
    private OnScanData _onScanData;
    private OnOpenOrderMode _onOpenOrderMode;
    /**
     * Adapter position of the last selected row, or -1 for none; click handlers fire
     * OnSelectedChanged only when the new position differs, and every filter, sort or reload
     * resets it to -1 because positions no longer match.
     */
    private int _lastSelectedPosition = -1;
    /**
     * Last row count published as the RowsAmount property; updateRowsInfo compares the current
     * count with it so the property change fires only on a real change.
     */
    private int _rowsAmount;
    private Object _value;
    private String _greyedOutMapping;
    private String _groupBy;
    private String _overGroupBy;
    /**
     * Stays null until addColumnCollection meets the first column marked as default grouping; that
     * column's mapping and type are kept and later columns cannot replace them.
     */
    private Boolean _isDefaultGrouping;
    private ColumnType _defaultSortColumnType;
    private boolean _selectFirstItemIfOnlyOne;
    private String _groupingParentMapping;
    private String _groupingLevelMapping;
    private String _defaultGroupingMapping;
    private String _rightSideRowDrawableMapping;
    private String _rowBackgroundColorMapping;
    private Integer _binarySourceTypeId;
    private String _mainColumnMapping;
    private Integer _imageCollectionItemHeight;
    private ImageKey _markedItemUpButton;
    private ImageKey _markedItemDownButton;
    /**
     * Index into _markedItemIdList of the hit currently shown; the up and down buttons move it
     * within 0 and _markedItemSize - 1, and a failed scan sets it to -1.
     */
    private int _markedItemIndex;
    /**
     * Item ids of rows found by a barcode scan or a secret search; set to null when the marked
     * panel is hidden.
     */
    private List<Integer> _markedItemIdList;
    private FakeTextBox _fakeTextBox;
    private View.OnClickListener _markedItemCancelButtonClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                hideMarkedItemPanel();
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Keyboard up key moves to the previous marked hit or, with no hits, selects the previous row;
     * the boolean false passed below means upwards.
     */
    private OnKeyClickListener _keyboardUpKeyClicked = new OnKeyClickListener()
    {
        @Override
        public void keyClicked(@NonNull Key key)
        {
            try
            {
                handleSelectedRowChangedClicked(false);
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Keyboard down key, the counterpart of the up key listener, passing true to move downwards.
     */
    private OnKeyClickListener _keyboardDownKeyClicked = new OnKeyClickListener()
    {
        @Override
        public void keyClicked(@NonNull Key key)
        {
            try
            {
                handleSelectedRowChangedClicked(true);
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Number of current marked hits; while it is above 0 the up and down keys step through hits
     * instead of rows.
     */
    private int _markedItemSize;
    private OnSorted _sorted;
    /**
     * One-shot switch: setSortCriteria clears it so the sort it triggers does not raise OnSorted,
     * and sortDataSource sets it back to true after each sort with a mapping.
     */
    private boolean _canNotifyOnSorted = true;
    private OnRefresh _refresh;
    private OnBeforeApplyFilter _beforeApplyFilter;
    private OnApplyFilter _applyFilter;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private OnItemClicked _sectionActionButtonClicked;
    private boolean _sectionActionButtonEnabled;
    private View.OnClickListener _onImageClicked;
    private View.OnClickListener _onImageColumnClicked;
    private OnItemClicked _itemClicked;
    private OnItemClicked _itemLongClicked;
    /**
     * Long click on a row. In Column presentation nothing is selected and editing is switched off;
     * otherwise an open filter drawer is closed first and the long click goes no further. Rows
     * reporting id -1 are not treated as data rows. The handler always returns true, so the list
     * never also treats the long press as a normal click.
     */
    private AdapterView.OnItemLongClickListener _itemLongClick = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id)
        {
            try
            {
                boolean rowIsEditable = false;
                String text = "";

                if (_presentation != PresentationType.Column)
                {
                    // When the filter drawer is open the long press only closes it, without
                    // animation and without selecting a row.
                    if (_slidingDrawer != null && _filterBottomBar.isVisible() && _slidingDrawer.isOpen())
                    {
                        _slidingDrawer.setOpen(false, false);
                    } else
                    {
                        if (id > -1)
                        {
                            // Selection-changed listeners run before the context menu opens, so
                            // they can react to the new row before the menu is shown.
                            if (position != _lastSelectedPosition)
                            {
                                invokeSelectedChanged();
                            }
                            if (isContextMenuEnabled())
                            {
                                invokeLongClick(position);
                            }
                            _lastSelectedPosition = position;
                            rowIsEditable = _adapter.isRowEditable(position, null);
                            text = _adapter.getSelectedText();
                        }
                    }
                }
                // Runs on every path; when no data row was long-pressed, false and an empty string
                // switch the fake text box off and clear it.
                enableEditable(rowIsEditable, text);
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };
    private LinearLayout _contentLayout;
    private LinearLayout _additionalContentView;
    private LinearLayout _additionalBottomPanel;
    private View _emptyView;
    private LinearLayout _emptyViewLayout;
    private boolean _multiChoiceCheckBoxEnabled;
    /**
     * Master switch for showing the row count in the action bar subtitle; updateHeaderDetails
     * checks it before anything else.
     */
    private boolean _canShowListRecordsCount = true;
    /**
     * Three-state setting read by updateHeaderDetails: null follows _canSortFilter, true always
     * shows the count and false hides it.
     */
    private Boolean _showListRecordsCount;
    /**
     * Passed to the FilterView and the QuickFilterView when they are created; setMinItemCount only
     * stores it, so it must be called before those views exist.
     */
    private Integer _minItemCountForQuickSearchDisplay;
    /**
     * Context menu set through inner position 5; invokeLongClick shows it on a long press when
     * isContextMenuEnabled allows.
     */
    private ContextMenu _contextMenu;
    private boolean _canSortFilter = true;
    private boolean _hasContextMenu;
    private String _technicalRowMapping;
    private boolean _disableQuickSearch;
    private boolean _backlightSelector;
    private boolean _displayWeekNumbers;
    private boolean _inDialog;
    private LinearLayout _headerView;
    /**
     * While false the control is forced disabled; setEnabled still records the requested state in
     * _enabled so setCanBeEnabled(true) can restore it.
     */
    private boolean _canBeEnabled = true;
    /**
     * True only while an outside scanner's data is being handled, which lets codes that fail
     * pattern validation through to the row search; handleEventOnScanData resets it in a finally
     * block.
     */
    private boolean _useOutsideScaner;
    /**
     * Drawer that hosts the FilterView; it is created in the constructor and never set to null,
     * although several methods still check it.
     */
    private TouchSlidingDrawer _slidingDrawer;
    /**
     * When true, refresh and refreshWithOldContextData load the data source on an AsyncTask behind
     * a progress indicator instead of on the calling thread.
     */
    private boolean _refreshInBackground;
    private boolean _showBarcodeScanner;
    private View.OnClickListener _barcodeScannerOpen = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                handleBarcodeScannerClicked();
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    //scaner item
    private MenuItem _scannerItem;
    private Unit _minWidth;
    private Unit _minHeight;
    private boolean _enabled = true;
    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
    private boolean _searchAsBarcodeScan;
    /**
     * Set by applyQuickSearch before it calls applyFilters so that the quick search counts as a
     * change, and cleared by applyFilters once the filters are rebuilt.
     */
    private boolean _searchChanged;
    /**
     * When true and the data has no elements, the whole control is set to GONE instead of showing
     * the empty view.
     */
    private boolean _isAutoHidden;
    private String _columnLayoutColumnMapping;
    private String _barCodeScannerPattern;
    private OnSelectedChanged _selectedChanged;
    /**
     * Set when inner position 8 receives content; the drawer listener then hides that panel while
     * the drawer opens and shows it again when it closes.
     */
    private boolean _isAdditionalBootomPanel;
    /**
     * Primary key values of the selected rows, filled by updateSelectedObjectCollection in
     * multi-choice mode or replaced through setSelectedObjectList.
     */
    private List<Object> _selectedObjectList = new ArrayList<>();
    private OffsetValue _margin;
    private Float _weight;
    private OnSwipeListener _onSwipeListener;
    private OnMenuStateChangeListener _onMenuStateChangeListener;
    private QuickSearchView _searchView;
    private boolean _showActionButtonSeparator = true;
    private String _lastActionBarTitle;
    private boolean _updateActionBarTitle;
    private ActionBarCustomView _actionBarCustomView;
    /**
     * Defaults to LongClick: the context menu opens on long press and isSwipeMenuEnabled is false
     * until the type is Swipe or All.
     */
    private ContextActionPresentationType _contextActionPresentationType = ContextActionPresentationType.LongClick;
    private ContextMenu _contextMenuForSwipeMenu;
    private int _listStyle;
    /**
     * Row presentation uses the data source to decide emptiness and allows row selection; Column
     * presentation ignores row clicks for selection and hides the selector.
     */
    private PresentationType _presentation = PresentationType.Row;
    private OnFiltered _filtered;
    /**
     * One-shot switch cleared by setFilterMap so the filtering it causes does not raise
     * OnFiltered; filterDataSource sets it back to true whenever the data has items.
     */
    private boolean _canNotifyOnFiltered = true;
    private OnSaveClicked _onSaveClicked;
    private View.OnClickListener _saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                handleSaveClick();
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private View.OnClickListener _cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                handleCancelClick();
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private BottomButtons _textButtons;
    private boolean _keyboardAlwaysVisible;
    /**
     * Lock on visibility: while non-null, setVisible ignores calls.
     */
    private Boolean _hardVisible;
    /**
     * Lock on the enabled state: while non-null, setEnabled ignores calls; setHardEnabled manages
     * it.
     */
    private Boolean _hardEnabled;
    private boolean _hideLastRowDivider;
    private Keyboard _keyboard;
    private Integer _nameColumnWidthInColumnPresentation;
    private String _contextMenuMapping;
    private boolean _searchPanelAlwaysVisible;
    /**
     * Touch coordinates of the last ACTION_DOWN; move events measure horizontal and vertical
     * travel from them to recognise a swipe.
     */
    private float _downX;
    private int _touchState;
    private int _touchPosition;
    private float _downY;
    /**
     * Row count seen by the previous refreshAdapterOnly call; -1 until the first call, so the
     * first call never resets the selection.
     */
    private int _previousRowCount = -1;
    /**
     * Bottom panel row with up, down, counter and cancel controls for stepping through marked
     * hits; it is only visible while there is more than one hit.
     */
    private RowPanel _markedItemPanel;
    private OnCreateCustomAdapter _createCustomAdapter;
    /**
     * Set when an ACTION_DOWN closes an open swipe menu outside its menu area; the following
     * ACTION_UP is then intercepted so the tap does not also click a row.
     */
    private boolean _wasSwipeMenuOpened;
    private boolean _centerVerticalContent;
    private boolean _showListButtons = true;
    private boolean _showListButtonsOnTheSectionTop;
    private boolean _showFastScroller;
    private OnScannedCode _scannedCode;
    /**
     * While true, row clicks pass through the OnSingleItemClickListener base handling instead of
     * going straight to handleItemClick; enabling multi-choice check boxes turns it off.
     */
    private boolean _disableFastClicking = true;
    private boolean _showSelector = true;
    /**
     * Registered on the activity by handleBarcodeScannerClicked just before the scanner screen
     * opens, so the scan result comes back to this control.
     */
    private OnActivityResult _barcodeScannerClosed = new OnActivityResult()
    {
        @Override
        public void closed(int requestCode, int resultCode, Intent data) throws Exception
        {
            handleBarcodeScannerClosed(resultCode, data);
        }
    };
    private OnItemClicked _itemActionButtonClicked;
    private boolean _actionButtonEnabled;
    /**
     * Hardware search button handler registered on the activity in initializeHardwareButtons; its
     * boolean result tells the activity whether the press was consumed.
     */
    private OnSearchButtonPressed _searchButtonPressed = new OnSearchButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            return handleSearchButtonPressed();
        }
    };
    /**
     * Hardware back button handler registered on the activity; it consumes the press only when it
     * closes the keyboard dialog.
     */
    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
    {
        @Override
        public boolean pressed()
        {
            return handleBackButtonPressed();
        }
    };
    /**
     * Back handler exposed by getOnBackButtonPressed for callers to register: it closes an open
     * filter drawer with animation and reports the press as consumed only in that case.
     */
    private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            boolean result = false;
            if (_slidingDrawer != null && _slidingDrawer.isOpen())
            {
                _slidingDrawer.setOpen(false, true);
                result = true;
            }
            return result;
        }
    };
    /**
     * Receives raw touch events from onInterceptTouchEvent, only in debug builds, and calls back
     * into handleSecretSearch with matching item ids.
     */
    private SecretSearchView _ssv;
    private IDataSource _dataSource;
    private boolean _showReorderButton;
    private OnFoundedItem _foundedItem;
    private OnScannedCodeFound _scannedCodeFound;
    /**
     * Recomputes the empty view padding when the drawer's size changes.
     */
    private OnValueChanged _slidingDrawerDimensionChanged = new OnValueChanged()
    {
        @Override
        public void valueChanged() throws Exception
        {
            handleSlidingDrawerDimensionChanged();
        }
    };
    /**
     * Passed to the adapter so a change in section data updates the index scroller.
     */
    private OnValueChanged _sectionsChanged = new OnValueChanged()
    {
        @Override
        public void valueChanged() throws Exception
        {
            handleIndexScroller();
        }
    };
    /**
     * Remembers whether the action button separator should come back when the action button is
     * enabled again after setActionButtonEnabled(false) hid it.
     */
    private boolean _actionButtonSeparatorWasVisible = true;
    private OnScannedCodeNotFound _scannedCodeNotFound;
    private QuickFilterView _quickFilterView;
    private IColoringThresholdLoader _coloringThresholdLoader;
    private FilterBottomBar _filterBottomBar;
    private String _actionButtonInvisibilityMapping;
    private String _actionButtonIconMapping;
    private Integer _actionButtonBinaryDataId;
    private String _actionButtonActivityMapping;
    private Integer _sectionActionButtonBinaryDataId;
    private OnFilterChanged _onFilterChanged;
    /**
     * Listener installed on the FilterView; any change in the filter panel runs applyFilters.
     */
    private OnFilterChanged _filterChanged = new OnFilterChanged()
    {
        @Override
        public void changed() throws Exception
        {
            handleFilterChanged();
        }
    };
    private FilterView _filterView;
    private ShadowPanel _bottomPanel;
    private IDataSource _imageCollectionDataSource;
    /**
     * Provider used by refreshImageCollectionDataSource to build primary key data for the image
     * collection source; it must be set before data loads when an ImageCollection column exists.
     */
    private zallatia.controls.multirowlist.imagecollection.IImageCollectionProvider _imageCollectionProvider;
    // endregion
    private static final int MARKED_ITEM_PANEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(6);

    /**
     * Construction order matters: the list view, search view, filter bar, drawer and empty view
     * are all created before initialize, which wires them into the view tree, and
     * initializeOrderController needs the list view already built.
     */
    public MultiRowList(final Context context, final IBinaryService binaryDataProvider,
                        final IBinaryService businessBinaryDataProvider, final ListType listType)
    {
        super(context);

        // Click on a section action button. The marked item panel is cancelled first, then the
        // data source selection is replaced by the section's row before the callback runs.
        _itemSectionActionButtonClick = new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                try
                {
                    hideKeyboard();

                    if(_markedItemCancelButtonClicked != null)
                    {
                        _markedItemCancelButtonClicked.onClick(view);
                    }

                    // The adapter stores the row position in the button's view id and the DataRow
                    // in its tag; both are read back here.
                    final int position = view.getId();
                    final DataRow item = (DataRow) view.getTag();
                    _dataSource.clearSelectedItems();
                    _dataSource.addSelectedItem(item);
                    if (position != _lastSelectedPosition)
                    {
                        invokeSelectedChanged();
                    }
                    if (_sectionActionButtonClicked != null)
                    {
                        _sectionActionButtonClicked.itemClicked(position);
                    }
                    _lastSelectedPosition = position;
                } catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        };
        // Click on a row's action button; the row becomes the only selected item, the adapter
        // refreshes the edit state for that view and the fake text box is prepared for the row.
        _itemActionButtonClick = new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                try
                {
                    hideKeyboard();

                    final int position = v.getId();
                    final DataRow item = (DataRow) v.getTag();
                    _dataSource.clearSelectedItems();
                    _dataSource.addSelectedItem(item);
                    _adapter.refreshListEditTextState(v);
                    if (position != _lastSelectedPosition)
                    {
                        invokeSelectedChanged();
                    }
                    if (_itemActionButtonClicked != null)
                    {
                        // The selection list is copied before the callback and written back
                        // afterwards when it was non-empty, so any change the callback makes to
                        // the selected objects is overwritten.
                        List<Object> selectedItems = new ArrayList<>(getSelectedObjectList());
                        _itemActionButtonClicked.itemClicked(position);
                        if (!selectedItems.isEmpty())
                        {
                            setSelectedObjectList(selectedItems);
                        }
                    }
                    boolean rowIsEditable = _adapter.isRowEditable(position, null);
                    enableFakeTextBox(position, rowIsEditable);
                    _lastSelectedPosition = position;
                } catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        };
        // Row click listener handed to the adapter; both paths end in handleItemClick.
        _itemClick = new OnSingleItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
            {
                // With fast clicking disabled the click goes through the base listener's handling;
                // otherwise it is handled at once.
                if (_disableFastClicking)
                {
                    super.onItemClick(arg0, arg1, position, id);
                } else
                    handleItemClick(position, id);
            }

            @Override
            public void onSingleItemClick(AdapterView<?> arg0, View arg1, int position, long id)
            {
                handleItemClick(position, id);
            }
        };

        // Simple lists get the MultiRowSimpleList presentation id; every other ListType falls to
        // the default case and gets MultiRowList.
        switch (listType)
        {
            case Simple:
                _componentPresentationTypeId = ComponentPresentationType.MultiRowSimpleList.getValue();
                break;
            default:
                _componentPresentationTypeId = ComponentPresentationType.MultiRowList.getValue();
                break;
        }
        _mainLayout = new FrameLayout(context);
        _listView = _factory.build(listType, context);
        initializeOrderController();
        _header = new Header(context);
        _binaryDataProvider = binaryDataProvider;
        _businessBinaryDataProvider = businessBinaryDataProvider;
        _searchView = new QuickSearchView(getContext(), this, false);
        // No columns have been added yet, so the scanner button is hidden here; setDataSource
        // evaluates the same condition again once columns exist.
        _searchView.showScannerButton(!_scannerColumns.isEmpty() && _showBarcodeScanner);
        _searchView.setBarcodeScannerOpen(_barcodeScannerOpen);
        _filterBottomBar = new FilterBottomBar(context);
        _filterBottomBar.addQuickSearchView(_searchView);
        _slidingDrawer = new TouchSlidingDrawer(context);
        _slidingDrawer.setDimensionChanged(_slidingDrawerDimensionChanged);
        // initEmptyView also creates _emptyView as a side effect, which initialize relies on when
        // it calls initializeEmptyView.
        _emptyViewLayout = initEmptyView(context);
        _ssv = new SecretSearchView(context, this);

        initialize(context);
    }

    /**
     * Checks whether the raw position of the touch event lies within the on-screen bounds of the view.
     */
    public static boolean inRangeOfView(View view, MotionEvent ev)
    {
        boolean inRange = false;
        if (view != null)
        {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            float rawX = ev.getRawX();
            float rawY = ev.getRawY();
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            // Edges count as inside: for a view at x = 100 with width 50, a raw x of 150 is in
            // range and 150.5 is not; a null view is never in range.
            inRange = !(rawX < x || rawX > x + viewWidth || rawY < y || rawY > y + viewHeight);
        }
        return inRange;
    }

    @Override
    public void addBinding(Binding binding)
    {
        _bindings.add(binding);
    }

    /**
     * Adds the column without updating filter or scanner lists; addColumnToControl and
     * addColumnCollection do that work.
     */
    public void addColumn(IColumnInfo column)
    {
        _columns.add(column);
    }

    /**
     * Processes each column of the collection in order: user-filterable columns feed the filter
     * lists, barcode columns the scanner set, the first main and first default-grouping columns
     * are recorded, and non-excluded columns are appended to the layout. Afterwards the data
     * source, sort direction, filter bar visibility, scanner menu item and scan listener are
     * brought up to date. A null collection is ignored.
     */
    public void addColumnCollection(ColumnsData columnsData)
    {
        if (columnsData != null)
        {
            // With a scanner pattern set, only columns that have a barcode mapping qualify for
            // scanning; without one, only columns without a barcode mapping qualify.
            boolean hasBarcodeScannerMapping = (_barCodeScannerPattern != null);
            _mainColumnMapping = null;

            for (IColumnInfo item : columnsData.getColumnColumnInfoList())
            {
                boolean canUserFilter = item.canUserFilter();
                String fieldMapping = item.getFieldMapping();
                ColumnAttributes attributes = item.getColumnAttributes();

                if (canUserFilter)
                {
                    _filterColumns.add(fieldMapping);
                    if (attributes != null)
                    {
                        ColumnAttribute attribute = attributes.getAttribute(ColumnAttributeType.ShowInQuickFilter.getValue());
                        if (attribute != null && BooleanTools.getBooleanValue(attribute.getValue()))
                        {
                            _quickFilterColumns.add(item);
                        }
                    }
                }

                int barcodeType = item.getBarcodeFindType();
                String fieldBarcodeMapping = item.getBarcodeMapping();
                // A column needs a positive barcode find type and must match the pattern rule: for
                // example type 2 with a barcode mapping qualifies only when a pattern is set, and
                // type 0 never qualifies.
                if ((barcodeType > 0) && (hasBarcodeScannerMapping == (fieldBarcodeMapping != null)))
                {
                    _scannerColumns.add(item);
                }

                // _mainColumnMapping was reset above, so the first main column of this collection
                // wins; when none is marked it stays null and sort later asks the adapter for it.
                if ((_mainColumnMapping == null) && item.isMainColumn())
                    _mainColumnMapping = fieldMapping;

                // _isDefaultGrouping is not reset per call, so only the first default-grouping
                // column across all calls is used.
                if (_isDefaultGrouping == null && item.isDefaultGrouping())
                {
                    _isDefaultGrouping = item.isDefaultGrouping();
                    _defaultGroupingMapping = item.getFieldMapping();
                    _defaultSortColumnType = item.getColumnType();
                }

                // Excluded columns have already contributed to the filter, quick filter and
                // scanner lists above; only their place in the layout is skipped.
                if (_excludedMappings.contains(fieldMapping))
                    continue;
                _columns.add(item);
            }

            // The data source may not exist yet; setDataSource passes the filter columns itself
            // when it runs later.
            if (_dataSource != null)
            {
                _dataSource.setFilterColumns(_filterColumns);
            }

            setSortDirectionFromSpecification(columnsData);
            // The sort/filter and search parts of the bottom bar stay hidden when filter options
            // are hidden, and each is also subject to its own switch.
            _filterBottomBar.setSortFilterVisible(!_hideFilterOptions && _canSortFilter);
            _filterBottomBar.setSearchVisible(!_hideFilterOptions && !_disableQuickSearch);
            updateScannerMenuItem();
            handleEventOnScanData();
        }
    }

    /**
     * Ignores columns already present; does not update quick filter or scanner columns, only the
     * layout and filter lists.
     */
    @Override
    public void addColumnToControl(IColumnInfo columnInfo)
    {
        if (!_columns.contains(columnInfo))
        {
            _columns.add(columnInfo);
            if (columnInfo.canUserFilter())
            {
                _filterColumns.add(columnInfo.getFieldMapping());
            }
        }
    }

    public void setContextActionPresentationType(ContextActionPresentationType contextActionPresentationType) {
        _contextActionPresentationType = contextActionPresentationType;
    }

    public ContextActionPresentationType getContextActionPresentationType() {
        return _contextActionPresentationType;
    }

    public List<IColumnInfo> getColumns() {
        return _columns;
    }

    public boolean getCanShowListRecordsCount() {
        return _canShowListRecordsCount;
    }

    public void setCanShowListRecordsCount(boolean value) {
        _canShowListRecordsCount = value;
    }

    /**
     * The view must already have layout params, because their width and height are copied into
     * AbsListView params; the view is only shown once showList or hideList places it.
     */
    public void addHeaderView(View headerView) {
        headerView.setLayoutParams(new AbsListView.LayoutParams(headerView.getLayoutParams()));
        _headerList.add(headerView);
    }

    /**
     * Same rule as addHeaderView: the footer needs existing layout params and appears at the next
     * showList or hideList.
     */
    public void addFooterView(View footerView) {
        footerView.setLayoutParams(new AbsListView.LayoutParams(footerView.getLayoutParams()));
        _footerList.add(footerView);
    }

    /**
     * Removes the registered headers and detaches them from the header container; views already
     * moved into the empty view layout stay there until hideList or showList rebuilds it.
     */
    public void clearHeaderViews() {
        _headerList.clear();
        _headerView.removeAllViews();
    }

    @Override
    public Iterator<IColumnInfo> getColumnIterator() {
        return _columns.iterator();
    }

    /**
     * Also empties the removed-column and quick filter lists, but leaves the scanner columns and
     * the main and grouping mappings as they were.
     */
    public void clearColumnCollection() {
        _columns.clear();
        _filterColumns.clear();
        _unusedInitialColumns.clear();
        _quickFilterColumns.clear();
    }

    /**
     * Each binding is released before the list is emptied.
     */
    @Override
    public void clearBindings() {
        for (Binding binding : _bindings) {
            binding.clearBinding();
        }
        _bindings.clear();
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    /**
     * Controls without a layout position id are ignored; otherwise the position selects the slot
     * in addInnerControl.
     */
    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws Exception {
        Integer position = controlLayoutInfo.getLayoutPositionId();
        Integer index = controlLayoutInfo.getIndex();

        if (position != null) {
            addInnerControl(position, control, index);
        }
    }

    /**
     * Rebuilds the main layout so the list content sits in a vertical LinearLayout above a
     * bottom-aligned error bar, with the drawer re-added on top. removeAllViews first detaches the
     * list, empty view, text box and bottom panel, since Android refuses to add a view that still
     * has a parent.
     */
    public void addErrorBottomBar(ErrorBottomBar bottomBar) {
        Context context = getContext();
        _contentLayout = new LinearLayout(context);
        _mainLayout.removeAllViews();
        _contentLayout.setOrientation(LinearLayout.VERTICAL);
        _contentLayout.addView((View) _listView);
        _contentLayout.addView(_emptyViewLayout);
        _contentLayout.addView(_fakeTextBox);
        _contentLayout.addView(_bottomPanel);

        // The bar is overlaid at the bottom of the FrameLayout; the content's bottom margin below
        // keeps the list from running under it.
        FrameLayout.LayoutParams bottomBarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomBarLayoutParams.gravity = Gravity.BOTTOM;

        // the list content leaves room for the bottom bar only while the bar is shown
        int bottomMargin = bottomBar.getVisibility() == View.GONE ? 0 : bottomBar.getStandardHeight();
        LinearLayout.LayoutParams listContentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listContentLayoutParams.bottomMargin = bottomMargin;
        listContentLayoutParams.gravity = Gravity.BOTTOM;

        // Added in this order so the drawer, added last and brought to front, draws above both the
        // content and the error bar.
        _mainLayout.addView(_contentLayout, listContentLayoutParams);
        _mainLayout.addView(bottomBar, bottomBarLayoutParams);
        _mainLayout.addView(_slidingDrawer);
        _slidingDrawer.bringToFront();
    }

    /**
     * The index is a layout position id (see the INNER_CONTROL constants) and the control must be
     * of the type each case casts to, for example a MenuItem for 1 or a ContextMenu for 5; an
     * unknown index throws LibraryException.
     */
    public void addInnerControl(int index, IControl control, Integer idx) throws Exception {
        switch (index) {
            case 1:
                MenuItem menuItem = (MenuItem) control;
                _menuItems.add(menuItem);
                menuItem.setParent(this);
                break;
            case 2:
                addFilterItem(control, idx);
                break;
            // Position 3 needs the adapter, so list button rows can only be added after
            // setDataSource.
            case 3:
                ListButtonRow listButtonRow = (ListButtonRow) control;
                _adapter.addButton(listButtonRow);
                break;
            // The additional content container is created on first use; its content is replaced,
            // not appended, and the list's top padding is recomputed after layout.
            case 4:
                if (_additionalContentView == null) {
                    initializeAdditionalContent();
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                _additionalContentView.removeAllViews();
                _additionalContentView.addView((View) control);

                adjustListViewTopPadding();

                // Keeps the filter drawer drawn above the additional content that was just added.
                if (_slidingDrawer != null) {
                    _slidingDrawer.bringToFront();
                }
                break;
            case 5:
                _contextMenu = (ContextMenu) control;
                _contextMenu.setControlParent(this);
                break;
            case 6:
                View headerView = (View) control;
                addHeaderView(headerView);
                break;
            case 7:
                View footerView = (View) control;
                addFooterView(footerView);
                break;
            // Position 8 content replaces anything already in the additional bottom panel, which
            // is then shown and tracked so the drawer can hide it while open.
            case 8:
                _additionalBottomPanel.removeAllViews();
                _additionalBottomPanel.addView((View) control);
                _additionalBottomPanel.setVisibility(View.VISIBLE);
                _isAdditionalBootomPanel = true;
                break;
            case 9:
                if (_filterBottomBar != null) {
                    _filterBottomBar.addAdditionalRightContent((View) control);
                }
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    /**
     * Runs after each load: it switches between the list, the empty view or a hidden control,
     * drops columns missing from the data, rebuilds the quick filter, reloads image collections,
     * reapplies filters and finally refreshes the options menu. Columns are pruned before
     * setupQuickFilterView so the quick filter never offers a missing column.
     */
    public void afterDataSourceLoad(EntityData data) throws Exception {
        _dataSource.contentChanged();
        boolean isAnyElement = hasElements();
        if (!isAnyElement) {
            if (_isAutoHidden) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
                hideList();
            }
        } else {
            showList();
        }
        removeUnusedColumnsFromLayout();
        setupQuickFilterView();
        refreshImageCollectionDataSource(data);
        reloadFilterData();
        if (_refresh != null) {
            _refresh.refresh();
        }
        // Positions from before the load no longer match, so the selection marker is cleared
        // before the optional auto-select.
        _lastSelectedPosition = -1;
        if (_selectFirstItemIfOnlyOne) {
            autoSelect();
        }
        // Redraws the options menu so menu items such as the scanner entry match the new state.
        Activity activity = (Activity) getContext();
        activity.invalidateOptionsMenu();
    }

    /**
     * Combines filter panel values, quick search and the quick filter into one specification and
     * applies it to the data. Nothing is re-filtered unless at least one of them reports a change.
     */
    @Override
    public void applyFilters() throws Exception {
        // In single-choice mode the selection is dropped before filtering, because the selected
        // row may disappear or move.
        if (!_multiChoiceCheckBoxEnabled) {
            clearSelection();
            if (_dataSource != null) {
                _dataSource.clearSelectedItems();
            }
        }
        if (_beforeApplyFilter != null) {
            _beforeApplyFilter.beforeApplyFilter();
        }
        if (_filterView != null && (_filterView.isFilterChanged() || _filterView.isBusinessFilterChanged())
                || _quickFilterView != null && _quickFilterView.isFilterChanged()
                || _searchView != null && _searchChanged) {
            hideMarkedItemPanel();
            if (_filterView.isBusinessFilterChanged() && _applyFilter != null) {
                _applyFilter.applyFilter();
            }
            _searchChanged = false;
            Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView.getFilterMap();
            if (_searchView != null) {
                // the quick search filters across all columns under this key
                Map<String, Map<FilterOperation, FilterValue>> quickSearchMap = _searchView.getFilterMap();
                if (quickSearchMap.containsKey("__allColumns")) {
                    filterMap.putAll(quickSearchMap);
                } else {
                    filterMap.remove("__allColumns");
                }
            }
            Map<String, Map<FilterOperation, FilterValue>> filterSpecification;
            // The quick filter adds an IsEqualTo condition on its column. The inner map is copied
            // first so the filter view's own map is not changed: with {"status": {Contains: "a"}}
            // and a quick filter value X on "status", the result is {"status": {Contains: "a",
            // IsEqualTo: X}}.
            if (_quickFilterView != null && _quickFilterView.getCurrentFilteredColumnMapping() != null) {
                filterSpecification = new HashMap<>();
                filterSpecification.putAll(filterMap);
                String quickFilterColumnMapping = _quickFilterView.getCurrentFilteredColumnMapping();
                Map<FilterOperation, FilterValue> map = filterMap.get(quickFilterColumnMapping);
                if (map == null) {
                    map = new HashMap<>();
                    filterSpecification.put(quickFilterColumnMapping, map);
                } else {
                    Map<FilterOperation, FilterValue> mapCopy = new HashMap<>(map.size());
                    mapCopy.putAll(map);
                    map = mapCopy;
                    filterSpecification.put(quickFilterColumnMapping, map);
                }
                FilterValue currentFilterValue = _quickFilterView.getCurrentFilterValue();
                map.put(FilterOperation.IsEqualTo, currentFilterValue);
                if (_filterView != null) {
                    _filterView.setCurrentQuickFilteredColumnMapping(quickFilterColumnMapping);
                    _filterView.setCurrentQuickFilterValue(currentFilterValue);
                }
            } else {
                // No quick filter: the combined map is used directly and the filter view forgets
                // any previous quick filter column and value.
                filterSpecification = filterMap;
                if (_filterView != null) {
                    _filterView.setCurrentQuickFilteredColumnMapping(null);
                    _filterView.setCurrentQuickFilterValue(null);
                }
            }
            filterDataSource(filterSpecification);
            updateFilterInfo();
            // Clears the business flag so the OnApplyFilter callback only runs again after the
            // next business filter change.
            _filterView.setBusinessFilterChanged(false);
        }
    }

    /**
     * Returns the first column whose mapping equals the argument, or null; CheckableTextBox
     * columns are matched by their check box mapping rather than their field mapping, and a null
     * mapping never matches.
     */
    public IColumnInfo findColumn(String mapping) {
        IColumnInfo result = null;

        for (IColumnInfo item : _columns) {
            if (result == null) {
                String itemMapping = getFieldMapping(item);
                if ((itemMapping != null && mapping != null) && itemMapping.equals(mapping)) {
                    result = item;
                }
            }
        }
        return result;
    }

    /**
     * Only mappings in the filter list are searched, and only columns whose grouping level is null
     * or 0 can match; the first such column is returned, otherwise null.
     */
    public IColumnInfo findFilterColumn(String mapping) {

        IColumnInfo result = null;

        if (_filterColumns != null && _filterColumns.contains(mapping)) {
            for (IColumnInfo item : _columns) {
                if (result == null) {
                    String itemMapping = getFieldMapping(item);
                    Integer groupingLevel = item.getGroupingLevel();
                    boolean isGrouping = false;
                    if (groupingLevel == null || groupingLevel.equals(0)) {
                        isGrouping = true;
                    }
                    if (itemMapping.equals(mapping) && isGrouping) {
                        result = item;
                    }
                }
            }
        }
        return result;
    }

    public boolean existsColumnInLayout(String columnMapping) {
        return existsColumnInLayout(columnMapping, false);
    }

    /**
     * The mapping must not be null. Hidden columns count only when includeHidden is true; the loop
     * stops at the first column that matches.
     */
    public boolean existsColumnInLayout(String columnMapping, boolean includeHidden) {
        boolean result = false;
        Iterator<IColumnInfo> iterator = _columns.iterator();
        while (iterator.hasNext() && !result) {
            IColumnInfo columnInfo = iterator.next();
            result = columnMapping.equals(columnInfo.getFieldMapping()) && (includeHidden || !columnInfo.isHidden());
        }
        return result;
    }

    /**
     * Returns -1 when the adapter has no display item for the row's item id.
     */
    public int findPositionOfDataRow(DataRow dataRow) {
        Integer displayItemPositionById = _adapter.findDisplayItemPositionById(dataRow.getItemId());
        return displayItemPositionById == null ? -1 : displayItemPositionById;
    }

    /**
     * Delegates to the adapter with the current scanner columns; the result is not applied as
     * marks, unlike handleBarcodeScanned.
     */
    public ScannedCodeSearchResult findRowsMatchingToCode(ScannedCode code) throws Exception {
        return _adapter.findRowsMatchingToCode(_scannerColumns, code);
    }

    public void doBarcodeScanned(String scannedCode, BarcodeFormat format) throws Exception {
        handleBarcodeScanned(scannedCode, format);
    }

    /**
     * Clears only the data source selection; the adapter's highlight and _lastSelectedPosition
     * stay as they are (see clearSelection).
     */
    @Override
    public void clear() {
        _dataSource.clearSelectedItems();
    }

    public void clearSelection() {
        _lastSelectedPosition = -1;
        _adapter.clearSelection();
    }

    /**
     * Programmatic click: raises OnSelectedChanged when the position changes, makes that row the
     * only selected item, raises the row click callback and republishes selected objects. The
     * position must hold a DisplayItem.
     */
    public void clickListPosition(int position) throws Exception {
        if (position != _lastSelectedPosition) {
            invokeSelectedChanged();
        }
        DisplayItem item = (DisplayItem) _adapter.getItem(position);
        _dataSource.clearSelectedItems();
        List<DataRow> list = new ArrayList<>();
        list.add(item.getDataRow());
        _dataSource.addAllSelectedItem(list);
        _lastSelectedPosition = position;
        invokeRowClicked(position);
        updateSelectedObjectCollection();
    }

    /**
     * The flag is also read when setDataSource builds the adapter, so it works before and after
     * the adapter exists.
     */
    public void disableSelector(boolean disable) {
        _showSelector = !disable;
        if (_adapter != null) {
            _adapter.setShowSelector(_showSelector);
        }
    }

    /**
     * Passing false detaches the fake text box so the adapter stops sending the selected value to
     * it.
     */
    public void attachFakeTextBoxToAdapter(boolean attach) {
        if (_adapter != null) {
            _adapter.setListEditText(attach ? _fakeTextBox : null);
        }
    }

    /**
     * Called by the quick search view. When the search carries no all-columns entry and the panel
     * is closing, the keyboard visibility is switched unless the search panel is pinned open.
     */
    @Override
    public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filters, boolean closePanel) throws Exception {
        if (filters.containsKey("__allColumns") == false && closePanel) {
            if (_searchPanelAlwaysVisible == false) {
                setKeyboardVisibility(true);
            }
        }
        // Setting _searchChanged before applyFilters makes the quick search count as a change
        // there; applyFilters clears it, and a call arriving while it is still true applies
        // nothing.
        if (_searchChanged == false) {
            _searchChanged = true;
            applyFilters();
        }
    }

    @Override
    public void clearQuickSearch() throws Exception {
    }

    public void clearQuickFilter() {
        if (_quickFilterView != null) {
            _quickFilterView.clearQuickFilter();
        }
    }

    public void changeFilterVisibleName(String columnMapping, String newFilterName) {
        _filterView.changeFilterVisibleName(columnMapping, newFilterName);
    }

    public void clearDefaultSortMap() {
        if (_dataSource != null) {
            _dataSource.clearDefaultSortMap();
        }
    }

    public void clearFilter(String columnMapping) throws Exception {
        _filterView.clearFilter(columnMapping, false);
    }

    /**
     * The drawer is only closed while the quick search view is not visible.
     */
    public void closeFilterDialog() throws Exception {
        if (_slidingDrawer != null && (_searchView == null || _searchView.getVisibility() != View.VISIBLE)) {
            _slidingDrawer.setOpen(false, false);
        }
    }

    public void enableSort(boolean enable) throws Exception {
        _filterBottomBar.setSortEnable(enable);
        _filterView.enableFilterSortControl(enable);
    }

    /**
     * An empty map restores the unfiltered data; with no loaded items only the row count and
     * selection are updated. OnFiltered is skipped once after setFilterMap and enabled again here.
     */
    public void filterDataSource(Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception {
        IData items = _dataSource.getItems();
        if (items != null) {
            if (!filterMap.isEmpty()) {
                items.getData().filterData(filterMap, _groupingLevelMapping);
            } else {
                items.getData().restoreData();
            }
            refreshSameAdapter();
            if (_canNotifyOnFiltered && _filtered != null) {
                _filtered.filtered();
            }
            _canNotifyOnFiltered = true;
        }
        updateRowsInfo();
        _lastSelectedPosition = -1;
    }

    public String getActionButtonActivityMapping() {
        return _actionButtonActivityMapping;
    }

    public void setActionButtonActivityMapping(String actionButtonActivityMapping) {
        _actionButtonActivityMapping = actionButtonActivityMapping;
    }

    public String getActionButtonIconMapping() {
        return _actionButtonIconMapping;
    }

    public void setActionButtonIconMapping(String actionButtonIconMapping) {
        _actionButtonIconMapping = actionButtonIconMapping;
    }

    public String getActionButtonInvisibilityMapping() {
        return _actionButtonInvisibilityMapping;
    }

    public void setActionButtonInvisibilityMapping(String actionButtonInvisibilityMapping) {
        _actionButtonInvisibilityMapping = actionButtonInvisibilityMapping;
    }

    /**
     * Returns 0 until the filter view exists.
     */
    @Override
    public int getActiveFilterCount() {
        return _filterView != null ? _filterView.getActiveFilterCount() : 0;
    }

    public Adapter getAdapter() {
        return _listView.getAdapter();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        _listView.setAdapter(adapter);
    }

    public String getBarCodeScannerPattern() {
        return _barCodeScannerPattern;
    }

    public void setBarCodeScannerPattern(String barCodeScannerPattern) {
        _barCodeScannerPattern = barCodeScannerPattern;
    }

    public IBinaryService getBusinessBinaryDataProvider() {
        return _businessBinaryDataProvider;
    }

    /**
     * Same as applyFilters; nothing is re-filtered unless a filter or the quick search has
     * changed.
     */
    public void filter() throws Exception {
        applyFilters();
    }

    @Override
    public void clearFilters() throws Exception {
        //Czyszczenie "Filtry"
        clearFilters(true);
    }

    /**
     * Clears the filter panel values and, when asked, every quick search entry; either part is
     * skipped when its view does not exist.
     */
    public void clearFilters(boolean clearQuickSearch) throws Exception {
        if (_filterView != null) {
            _filterView.handleClearFilters();
        }
        if (clearQuickSearch && _searchView != null) {
            _searchView.clearAllFilters();
        }
    }

    /**
     * The measured height in pixels is converted back to density-independent units.
     */
    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return _listView != null ? _listView.getControlIdentifier() : "";
    }

    @Override
    public void setControlIdentifier(String value) {
        if (_listView != null) {
            _listView.setControlIdentifier(value);
        }
    }

    /**
     * Returns the parent only when it is itself an IControl, otherwise null.
     */
    @Override
    public IControl getControlParent() {
        IControl result = null;
        ViewParent parent = getParent();

        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    /**
     * Width counterpart of getControlHeight, also in density-independent units.
     */
    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public DataTableAdapter getCustomAdapter() {
        return _adapter;
    }

    @Override
    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Creates the adapter from a snapshot of the current settings, so properties that are only
     * stored in fields must be set before this call. It also creates the filter panel on first
     * use, which needs the adapter's type.
     */
    @Override
    public void setDataSource(IDataSource value) throws Exception {
        _dataSource = value;
        _dataSource.setGroupingLevelMapping(this._groupingLevelMapping);
        _dataSource.setFilterColumns(_filterColumns);

        // -1 tells the adapter there is no action button; otherwise the configured binary id is
        // passed.
        Integer buttonId = -1;
        if (this._actionButtonEnabled)
            buttonId = _actionButtonBinaryDataId;

        Integer sectionButtonId = -1;
        if (this._sectionActionButtonEnabled)
            sectionButtonId = this._sectionActionButtonBinaryDataId;

        // The parameter object captures these values once; later setters only reach the adapter
        // when they forward to it explicitly.
        AdapterParameters adapterParameters = new AdapterParameters(this.getContext(), this._columns,
                buttonId, this._slaveActionButtonBinaryDataId,
                this._imageCollectionItemHeight, this._groupBy, this._technicalRowMapping,
                this._isRowEditableMapping, this._multiChoiceCheckBoxEnabled, this._showSelector,
                this._presentation, this._dataSource,
                this._binaryDataProvider, this._businessBinaryDataProvider, this._itemClick, this._itemLongClick,
                this._itemActionButtonClick, this._onImageClicked, this._onImageColumnClicked,
                this._binarySourceTypeId, this._rowBackgroundColorMapping,
                this._actionButtonInvisibilityMapping, this._nameColumnWidthInColumnPresentation, this._groupingLevelMapping, this._groupingParentMapping,
                this._columnLayoutColumnMapping, this._showActionButtonSeparator, this._listStyle, this._markedItemCancelButtonClicked, this._showListButtons,
                this._mainColumnMapping, this._sectionsChanged, this._centerVerticalContent, this._greyedOutMapping, this._sortDirection,
                this._hasContextMenu, this._contextMenuMapping, this._actionButtonActivityMapping, this._actionButtonIconMapping, this._actionButtonWidth,
                this._isEditFromRestrictionEditableMapping, this._isPrintMode, this._rightSideRowDrawableMapping, this._rowStyleMapping, this._showListButtonsOnTheSectionTop,
                this._listView.getOrderListController(), this._overGroupBy, sectionButtonId, this._itemSectionActionButtonClick,
                this._coloringThresholdLoader, this._contextMenuForSwipeMenu, this._contextActionPresentationType, this._displayWeekNumbers, true, _componentPresentationTypeId, this._serverRuleCheck,
                FilterOperation.Contains);

        adapterParameters.isGrouping = _isDefaultGrouping == null ? false : _isDefaultGrouping;
        adapterParameters.hideHeaderInPrintMode = _hideHeaderInPrintMode;
        // The default grouping column becomes the group column only when the data source's default
        // sort includes it; it then also becomes the sort column together with its type.
        boolean isDefaultSortWithGrouping = this._dataSource.isColumnInDefaultSort(_defaultGroupingMapping);

        adapterParameters.groupColumnMapping = isDefaultSortWithGrouping ? _defaultGroupingMapping : null;
        if (isDefaultSortWithGrouping) {
            this._sortFieldMapping = _defaultGroupingMapping;
            adapterParameters.sortColumnType = _defaultSortColumnType;
        }

        // A custom adapter factory, when set, replaces the default adapter; the backlight selector
        // flag is only applied to the default adapter.
        if (this._createCustomAdapter != null) {
            this._adapter = this._createCustomAdapter.create(adapterParameters);
        } else {
            this._adapter = new DataTableAdapter(adapterParameters);
            this._adapter.setBacklightSelector(this._backlightSelector);
        }

        if (this._showFastScroller == true) {
            this._adapter.setFastScrollerIsShown(true);
        }

        if (this._hideLastRowDivider == true) {
            this._adapter.hideLastRowDivider(this._hideLastRowDivider);
        }

        this._listView.setAdapter(this._adapter);

        // The filter panel is created once; later data sources keep the existing FilterView.
        if (this._filterView == null)
            createFilterPanel();

        this._adapter.setImageCollectionDataSource(this._imageCollectionDataSource);

        // The scanner button is re-evaluated now that columns may exist.
        boolean showBarcodeScannerButton = (!_scannerColumns.isEmpty() && _showBarcodeScanner);
        _searchView.showScannerButton(showBarcodeScannerButton);
    }

    public int getDisplayItemCount() {
        return this._adapter.getCount();
    }

    @Override
    public View getEditView() {
        return _fakeTextBox;
    }

    public List<String> getExcludedMappings() {
        return _excludedMappings;
    }

    /**
     * Splits the value on semicolons, so "code;name" excludes the mappings code and name; call it
     * before addColumnCollection, which is where exclusions are applied.
     */
    public void setExcludedMappings(String value) {
        this.findExcludedMappingCollection(value);
    }

    public FakeTextBox getFakeTextBox() {
        return _fakeTextBox;
    }

    @Override
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap() {
        return _filterView.getFilterMap();
    }

    /**
     * Replaces all panel filters with the given map without raising OnFiltered, then refreshes the
     * bar and the adapter. Each pair, for example "price" with GreaterThan 10, is set through
     * setFilterValue; a null map just clears.
     */
    @Override
    public void setFilterMap(
            Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception {

        // Suppresses the OnFiltered callback for the filtering this call triggers;
        // filterDataSource re-enables it.
        _canNotifyOnFiltered = false;

        clearFilters();

        if (filterMap != null) {
            for (Map.Entry<String, Map<FilterOperation, FilterValue>> filters : filterMap.entrySet()) {

                Map<FilterOperation, FilterValue> operationValueMap = filters.getValue();

                for (Map.Entry<FilterOperation, FilterValue> it : operationValueMap.entrySet()) {
                    setFilterValue(filters.getKey(), it.getKey(), it.getValue());
                }
            }
        }

        updateFilterInfo();

        refreshAdapter();
    }

    public FilterView getFilterView() {
        return _filterView;
    }

    public LinearLayout getFooterView() {
        return this._footerView;
    }

    public int getFooterViewCount() {
        return this._footerList.size();
    }

    public String getGroupingLevelMapping() {
        return _groupingLevelMapping;
    }

    public void setGroupingLevelMapping(String value) {
        _groupingLevelMapping = value;
    }

    public String getGroupingParentMapping() {
        return _groupingParentMapping;
    }

    public void setGroupingParentMapping(String value) {
        _groupingParentMapping = value;
    }

    public LinearLayout getHeaderView() {
        return this._headerView;
    }

    public int getHeaderViewCount() {
        return this._headerList.size();
    }

    public boolean getIsPrintMode() {
        return _isPrintMode;
    }

    public void setIsPrintMode(boolean value) {
        _isPrintMode = value;
    }

    public int getItemCount() {
        return this._adapter.getItemCount();
    }

    public Keyboard getKeyboard() {
        return _keyboard;
    }

    /**
     * Connects a keyboard to this control and the fake text box. An ALWAYS_VISIBLE keyboard
     * without a parent is added to the bottom panel and shown, and the drawer is brought to front
     * again so it still covers the keyboard.
     */
    public void setKeyboard(Keyboard value) {
        if (value != null) {
            _keyboard = value;

            _keyboard.setKeyboardSupport(this);
            _fakeTextBox.setUsingCustomKeyboard(true);

            KeyboardStyle keyboardStyle = _keyboard.getKeyboardStyle();
            if (keyboardStyle.equals(KeyboardStyle.ALWAYS_VISIBLE)
                    && _keyboard.getParent() == null) {
                LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                _keyboard.setLayoutParams(layoutParams);
                _bottomPanel.addView(_keyboard);
                this.setKeyboardVisibility(true);

                if (_slidingDrawer != null) {
                    _slidingDrawer.bringToFront();
                }
            }
        } else if (_keyboard != null) {
            _keyboard.setKeyboardSupport(null);
            _fakeTextBox.setUsingCustomKeyboard(false);
        }
    }

    public int getLastSelectedPosition() {
        return _lastSelectedPosition;
    }

    public void setLastSelectedPosition(int value) {
        _lastSelectedPosition = value;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public java.util.UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    public OnBackButtonPressed getOnBackButtonPressed() {
        return _onBackButtonPressed;
    }

    public IControl.OnWindowVisibilityChanged getOnWindowVisibilityChanged() {
        return _windowVisibilityChanged;
    }

    public void setOnWindowVisibilityChanged(
            IControl.OnWindowVisibilityChanged value) {
        _windowVisibilityChanged = value;
    }

    /**
     * Joins the first primary key value of every row that passes the current filter with commas,
     * skipping null values: keys 3, null and 7 give "3,7". Returns null when nothing is collected.
     */
    public String getPrimaryKeyElementList() {
        StringBuilder result = new StringBuilder();
        if (this._dataSource != null) {
            IData values = this._dataSource.getItems();
            if (values != null) {
                List<String> primaryKeys = this._dataSource.getPrimaryKeys();
                if (!primaryKeys.isEmpty()) {
                    String primaryKey = primaryKeys.get(0);
                    DataRowCollection items = values.getData().getRows();
                    int columnIndex = items.getColumnIndex(primaryKey);
                    for (DataRow row : items.filteredIterator()) {
                        Object rowElement = row.getValueAsObject(columnIndex);
                        if (rowElement != null) {
                            if (result.length() > 0)
                                result.append(",");
                            result.append(rowElement);
                        }
                    }
                }
            }
        }

        return result.length() == 0 ? null : result.toString();
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return this._propertyChangeHandler;
    }

    public String getRightSideRowDrawableMapping() {
        return _rightSideRowDrawableMapping;
    }

    public void setRightSideRowDrawableMapping(String value) {
        _rightSideRowDrawableMapping = value;
    }

    public String getRowBackgroundColorMapping() {
        return _rowBackgroundColorMapping;
    }

    public void setRowBackgroundColorMapping(String value) {
        _rowBackgroundColorMapping = value;
    }

    /**
     * Counts rows after filtering as reported by sizeAfterCalculation; 0 when there is no data
     * source or no loaded items.
     */
    public Integer getRowsAmount() {
        Integer result = 0;

        if (this._dataSource != null && this._dataSource.getItems() != null) {
            IData data = this._dataSource.getItems();
            DataRowCollection rows = data.getData().getRows();

            if (rows != null)
                result = rows.sizeAfterCalculation();
        }

        return result;
    }

    /**
     * Accepts the property but stores nothing; the value is always derived by getRowsAmount.
     */
    public void setRowsAmount(Integer value) { }

    public HashSet<IColumnInfo> getScannerColumns() {
        return this._scannerColumns;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        return this._dataSource.getSelectedItems();
    }

    public List<Object> getSelectedObjectList() {
        return _selectedObjectList;
    }

    /**
     * Flattens all lists of the map into the selected object list; the data source receives each
     * list in turn through setSelectedSingleKeyValues.
     */
    public void setSelectedObjectList(HashMap<Integer, List<Object>> objectList) throws Exception {
        this._selectedObjectList.clear();

        Collection<List<Object>> lists = objectList.values();

        for (List<Object> list : lists) {
            this._selectedObjectList.addAll(list);
            this._dataSource.setSelectedSingleKeyValues(list);
        }
    }

    public Boolean getShowListRecordsCount() {
        return _showListRecordsCount;
    }

    public void setShowListRecordsCount(boolean showListRecordsCount) {
        this._showListRecordsCount = showListRecordsCount;
    }

    /**
     * Height of the additional content area when its first child is visible, otherwise 0; the
     * empty view padding adds this value.
     */
    public int getSlidingDrawerHeight() {
        int slidingDrawerHeight = 0;

        if (_additionalContentView != null) {
            View child = _additionalContentView.getChildAt(0);

            if (_additionalContentView.getChildCount() > 0 && child != null) {
                if (child.getVisibility() == View.VISIBLE) {
                    int height = _additionalContentView.getMeasuredHeight();
                    slidingDrawerHeight = slidingDrawerHeight + height;
                }
            }
        }

        return slidingDrawerHeight;
    }

    /**
     * Sort state is read from and written to the filter view, so these accessors require
     * setDataSource to have created it.
     */
    @Override
    public SortDirection getSortDirection() {
        return _filterView.getSortDirection();
    }

    @Override
    public void setSortDirection(SortDirection value) {
        _filterView.setSortDirection(value);
    }

    @Override
    public String getSortMapping() {
        return _filterView.getSortMapping();
    }

    @Override
    public void setSortMapping(String value) {
        _filterView.setSortMapping(value);
    }

    public boolean getUpdateWindowTitle() {
        return this._updateActionBarTitle;
    }

    /**
     * Turning the option on copies the header text to the title; turning it off puts back the
     * title saved before the last update.
     */
    @Override
    public void setUpdateWindowTitle(boolean value) {
        _updateActionBarTitle = value;
        if (_updateActionBarTitle)
            this.updateActionBarTitle();
        else
            this.updateActionBarTitle(_lastActionBarTitle);
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    //endregion

    public void handleSecretSearch(List<Integer> recordKeyIdList) {
        // Stores the hits of a secret search. With at least one hit the first is marked and
        // scrolled to; the panel for stepping through hits is shown only with two or more, with
        // its divider when the keyboard is visible.
        _markedItemSize = recordKeyIdList.size();
        _markedItemIdList = recordKeyIdList;


        if (_markedItemSize > 0) {
            _markedItemIndex = 0;
            this.selectMarkedItem();

            if (_markedItemSize > 1) {
                _markedItemPanel.setVisibility(View.VISIBLE);
                boolean keyboardIsVisible = _keyboard != null && _keyboard.getVisibility() == View.VISIBLE;
                _markedItemPanel.setShowDivider(keyboardIsVisible);
            }
        }
    }

    /**
     * Requires the filter view created by setDataSource.
     */
    public boolean hasFilterValueForColumn(String columnMapping) {
        return _filterView.hasFilterValueForColumn(columnMapping);
    }

    /**
     * Ignored before the adapter exists.
     */
    public void hideActionButtonLayout(boolean value) {
        if (this._adapter != null) {
            this._adapter.hideActionButtonLayout(value);
        }
    }

    /**
     * Only read when setDataSource creates the adapter.
     */
    public void hideLastRowDivider(boolean value) {
        this._hideLastRowDivider = value;
    }

    @Override
    public boolean isAutomaticFocusDisabled() {
        return false;
    }

    @Override
    public void setAutomaticFocusDisabled(boolean automaticFocusDisabled) {

    }

    /**
     * Moves registered headers and footers around the empty view and hides the list. The check on
     * visibility keeps the views from being added twice, and they are removed from their list
     * containers first because a view can only have one parent.
     */
    public void hideList() {
        if (_listView.getVisibility() != View.GONE) {
            _headerView.removeAllViews();
            _footerView.removeAllViews();
            for ( final View item : _headerList ) {
                _emptyViewLayout.addView( item );
            }
            _emptyViewLayout.addView(_emptyView);
            for ( final View item : _footerList ) {
                _emptyViewLayout.addView( item );
            }
            _listView.setVisibility(GONE);
            _emptyViewLayout.setVisibility(VISIBLE );
        }
    }

    /**
     * Filter options are shown only when not hidden and no grouping mapping is set; the filter
     * menu items are then put at the front of the menu. In every other case they are removed and
     * both bar sections hidden.
     */
    public void hideSortFilterMenu( final boolean hide ) {
        _hideFilterOptions = hide;
        if ( !hide && _groupBy == null && _overGroupBy == null ) {
            _filterBottomBar.setSortFilterVisible( true );
            _filterBottomBar.setSearchVisible( true );
            if ( !_menuItems.containsAll( _filterMenuItems ) ) {
                _menuItems.addAll( 0, _filterMenuItems );
            }
        } else {
            _menuItems.removeAll( _filterMenuItems );
            _filterBottomBar.setSortFilterVisible( false );
            _filterBottomBar.setSearchVisible( false );
        }
        _canSortFilter = !hide;
    }

    /**
     * The click callback runs only when there is no server rule check or the check allows the
     * action.
     */
    public void invokeRowClicked( final int position ) throws Exception {
        boolean executeAction = true;
        if ( _serverRuleCheck != null ) {
            executeAction = _serverRuleCheck.canHandleAction( 3, RuleActionType.Enabled, null );
        }
        if ( executeAction && _itemClicked != null ) {
            _itemClicked.itemClicked( position );
        }
    }

    public void invokeSelectedChanged() throws Exception {
        if ( _selectedChanged != null ) {
            _selectedChanged.selectedChanged();
        }
    }

    public boolean isBacklightSelector() {
        return _backlightSelector;
    }

    public void setBacklightSelector( final boolean backlightSelector ) {
        _backlightSelector = backlightSelector;
    }

    public boolean isCanSortFilter() {
        return _canSortFilter;
    }

    public void setCanSortFilter( final boolean canSortFilter ) {
        _canSortFilter = canSortFilter;
    }

    /**
     * Never during ordering; otherwise the context menu is available for LongClick or All, or
     * while a swipe menu is open.
     */
    public boolean isContextMenuEnabled() {
        return (_listView == null || !_listView.isOrderingEnabled()) && (_contextActionPresentationType == ContextActionPresentationType.All
                || _contextActionPresentationType == ContextActionPresentationType.LongClick || ( _touchView != null && _touchView.isOpen() ) );
    }

    public boolean isDatasourceExtensionIgnored() {
        return _isDatasourceExtensionIgnored;
    }

    public void setDatasourceExtensionIgnored( final boolean isDatasourceExtensionIgnored ) {
        _isDatasourceExtensionIgnored = isDatasourceExtensionIgnored;
    }

    /**
     * Reports the column's original user-filter flag for the first column with the mapping; false
     * when no column matches.
     */
    public boolean isDefaultFilter(final String mapping) {
        boolean result = false;
        for ( final IColumnInfo columnInfo : _columns ) {
            if (mapping.equals(columnInfo.getFieldMapping())) {
                result = columnInfo.isOriginalCanUSerFilter();
                break;
            }
        }
        return result;
    }

    @Override
    public boolean isFilterBottomBarVisible() {
        return _filterBottomBar != null && _filterBottomBar.isVisible();
    }

    public boolean isGrouping() {
        return _filterView != null && _filterView.isGrouping();
    }

    /**
     * The position must map to a DisplayItem; rows such as section headers may carry no DataRow
     * and give false.
     */
    public boolean isPositionWithDataRow( final int position ) {
        final DisplayItem item = (DisplayItem) _adapter.getItem( position );
        final DataRow dataRow = item.getDataRow();
        return dataRow != null;
    }

    public boolean isRefreshInBackground() {
        return _refreshInBackground;
    }

    public void setRefreshInBackground( final boolean refreshInBackground ) {
        _refreshInBackground = refreshInBackground;
    }

    public boolean isShowListButtons() {
        return _showListButtons;
    }

    public void setShowListButtons( final boolean showListButtons ) {
        _showListButtons = showListButtons;
        if ( _adapter != null ) {
            _adapter.setShowListButtons( showListButtons );
        }
    }

    /**
     * Swipe menus are off while ordering is enabled and otherwise only active for the Swipe and
     * All types.
     */
    public boolean isSwipeMenuEnabled() {
        return ( _listView == null || !_listView.isOrderingEnabled() ) &&
               ( _contextActionPresentationType == ContextActionPresentationType.All ||
                 _contextActionPresentationType == ContextActionPresentationType.Swipe );
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Ignored while a hard visibility lock is set; listeners are told the requested value even
     * when the view was already in that state.
     */
    @Override
    public void setVisible( final boolean visible ) {
        try {
            if ( _hardVisible == null ) {
                if ( visible ) {
                    setVisibility( VISIBLE );
                } else {
                    setVisibility( GONE );
                }
                if ( _visibleChanged != null ) {
                    _visibleChanged.visibleChanged( visible );
                }
            }
        } catch ( final Exception ex ) {
            ExceptionHandler.handleException( ex );
        }
    }

    /**
     * Highlights the row with this item id and redraws; a null id changes nothing.
     */
    public void markItem( final Integer itemId ) {
        if ( itemId != null ) {
            _adapter.setMarkedItemId( itemId );
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAddOneKeyPressed(@NonNull Key key) {
        _fakeTextBox.onAddOneKeyPressed(key);
    }

    @Override
    public void onBackspaceKeyPressed(@NonNull Key key) {
       _fakeTextBox.onBackspaceKeyPressed(key);
    }

    @Override
    public void onDecimalSeparatorKeyPressed(@NonNull Key key) {
        _fakeTextBox.onDecimalSeparatorKeyPressed(key);
    }

    @Override
    public void onDownKeyPressed(@NonNull Key key) {
        _keyboardDownKeyClicked.keyClicked(key);
    }

    /**
     * Decides whether this control takes over a touch sequence from the list rows to drive swipe
     * menus. With swipe menus off, or no row under the finger, the default handling applies.
     */
    @Override
    public boolean onInterceptTouchEvent( final MotionEvent ev ) {
        final int pos = _listView.positionFromRowAtPoint( (int) ev.getX(), (int) ev.getY() );
        View view = _listView.getChildAtPosition( pos );
        if ( Debug.isDebug() ) {
            handleElementFindSecretAction( ev );
        }
        boolean result;
        // pos is the row under the finger; view is its child view, which may be null between rows.
        if (isSwipeMenuEnabled() && view != null ) {
            switch ( ev.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    _downX = ev.getX();
                    _downY = ev.getY();
                    result = super.onInterceptTouchEvent( ev );
                    _touchState = 0;
                    _touchPosition = pos;
                    // Row panels sit inside a SwipeMenuLayout, so the parent is used to reach the
                    // swipe container.
                    if ( view instanceof RowPanel ) {
                        view = (View) view.getParent();
                    }
                    if ( view instanceof SwipeMenuLayout ) {
                        // A down outside the open menu's buttons closes it and sets the flag that
                        // swallows the coming ACTION_UP.
                        if ( _touchView != null && _touchView.isOpen() && !inRangeOfView( _touchView.getMenuView(), ev ) ) {
                            _touchView.smoothCloseMenu( false );
                            _touchView = null;
                            _wasSwipeMenuOpened = true;
                        }
                        _touchView = (SwipeMenuLayout) view;
                    }
                    // Touching a different row while a menu is open takes over the sequence so the
                    // other row receives no click.
                    if ( _touchView != null && _touchView.isOpen() && !_touchView.equals( view ) ) {
                        result = true;
                    }
                    if ( _touchView != null ) {
                        _touchView.onSwipe( ev );
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Travel since the last down; a swipe needs more than 5 px horizontally and
                    // less than 5 px vertically, so dx 12 with dy 3 starts a swipe but dx 12 with
                    // dy 8 does not.
                    final float dy = Math.abs( ( ev.getY() - _downY ) );
                    final float dx = Math.abs( ( ev.getX() - _downX ) );
                    if ( Math.abs( dx ) > 5 && Math.abs( dy ) < 5 ) {
                        if ( _touchState == 0 && dx > 5 ) {
                            _touchState = 1;
                            if ( _onSwipeListener != null && _touchView != null && _touchView.getSwipeEnable() ) {
                                _onSwipeListener.onSwipeStart(_touchView, _touchPosition );
                            }
                        }
                        result = true;
                        break;
                    }
                // A move that is not a horizontal swipe has no break and falls through into this
                // ACTION_UP branch.
                case MotionEvent.ACTION_UP:
                    // Consumes the up that follows a menu closed by the down, so that tap does not
                    // also reach the row.
                    if ( _wasSwipeMenuOpened ) {
                        _wasSwipeMenuOpened = false;
                        result = true;
                    } else {
                        result = super.onInterceptTouchEvent( ev );
                    }
                    break;
                default:
                    result = super.onInterceptTouchEvent( ev );
                    break;
            }
        } else {
            result = super.onInterceptTouchEvent( ev );
        }
        return result;
    }

    @Override
    public void onNumericKeyPressed(@NonNull Key key) {
        _fakeTextBox.onNumericKeyPressed(key);
    }

    @Override
    public void onPropertyChange( final String property, final Object value ) {
        if ( _propertyChangeHandler != null ) {
            _propertyChangeHandler.firePropertyChange( property, value );
        }
    }

    @Override
    public void onSignChangeKeyPressed(@NonNull Key key) {
        _fakeTextBox.onSignChangeKeyPressed(key);
    }

    @Override
    public void onSubtractOneKeyPressed(@NonNull  final Key key, final boolean allowNegative) {
        _fakeTextBox.onSubtractOneKeyPressed(key, allowNegative);
    }

    /**
     * Tracks the swipe once this control owns the sequence. Only ACTION_DOWN, or events while a
     * touch view is set, are handled here; everything else uses the default handling.
     */
    @Override
    public boolean onTouchEvent( final MotionEvent ev ) {
        boolean result;
        if (isSwipeMenuEnabled() && ( ev.getAction() == MotionEvent.ACTION_DOWN || _touchView != null ) ) {
            switch ( ev.getAction() ) {
                case MotionEvent.ACTION_DOWN: {
                    final int oldPos = _touchPosition;
                    _downX = ev.getX();
                    _downY = ev.getY();
                    _touchState = 0;
                    _touchPosition = _listView.positionFromRowAtPoint( (int) ev.getX(), (int) ev.getY() );
                    // A new down on the row whose menu is already open continues the swipe on that
                    // menu.
                    if ( _touchPosition == oldPos && _touchView != null && _touchView.isOpen() ) {
                        _touchState = 1;
                        _touchView.onSwipe( ev );
                        result = true;
                        break;
                    }
                    View view = _listView.getChildAtPosition( _touchPosition );
                    if ( view instanceof RowPanel ) {
                        view = (View) view.getParent();
                    }
                    // A down anywhere else closes the open menu, sends a cancel through this
                    // handler to end the sequence and reports the closed position to the menu
                    // state listener.
                    if ( _touchView != null && _touchView.isOpen() ) {
                        _touchView.smoothCloseMenu( false );
                        _touchView = null;
                        // consume the first down
                        final MotionEvent cancelEvent = MotionEvent.obtain( ev );
                        cancelEvent.setAction( MotionEvent.ACTION_CANCEL );
                        onTouchEvent( cancelEvent );
                        if ( _onMenuStateChangeListener != null ) {
                            _onMenuStateChangeListener.onMenuClose( oldPos );
                        }
                        result = true;
                        break;
                    }
                    // The ACTION_DOWN case has no break, so after picking the touched row it falls
                    // through to default and the down also reaches the superclass.
                    if ( view instanceof SwipeMenuLayout ) {
                        _touchView = (SwipeMenuLayout) view;
                    }
                    if ( _touchView != null ) {
                        _touchView.onSwipe(ev);
                    }
                }
                default:
                    result = super.onTouchEvent( ev );
                    break;
                // At the end of a swipe the row gets the up event; open and close transitions are
                // reported to the menu state listener.
                case MotionEvent.ACTION_UP:
                    if ( _touchState == 1 ) {
                        if ( _touchView != null ) {
                            final boolean isBeforeOpen = _touchView.isOpen();
                            _touchView.onSwipe( ev );
                            final boolean isAfterOpen = _touchView.isOpen();
                            if ( isBeforeOpen != isAfterOpen && _onMenuStateChangeListener != null ) {
                                if ( isAfterOpen ) {
                                    _onMenuStateChangeListener.onMenuOpen( _touchPosition );
                                } else {
                                    _onMenuStateChangeListener.onMenuClose( _touchPosition );
                                }
                            }
                            // A closed menu clears the tracked row so the next down starts fresh.
                            if ( !isAfterOpen ) {
                                _touchPosition = -1;
                                _touchView = null;
                            }
                        }
                        if ( _onSwipeListener != null && _touchView != null && _touchView.hasAnyMenu()) {
                            _onSwipeListener.onSwipeEnd(_touchView, _touchPosition );
                        }
                        // The up is turned into a cancel for the superclass so a finished swipe is
                        // not taken as a click.
                        ev.setAction( MotionEvent.ACTION_CANCEL );
                        super.onTouchEvent( ev );
                        result = true;
                        break;
                    } else {
                        result = super.onTouchEvent( ev );
                        break;
                    }
                // _touchView is non-null here because the guard above only lets non-down events in
                // while one is set.
                case MotionEvent.ACTION_MOVE: {
                    _touchPosition = _listView.positionFromRowAtPoint( (int) ev.getX(), (int) ev.getY() );
                    // Swipe handling only continues while the finger stays over the row that owns
                    // the tracked swipe view.
                    if ( _touchView.getSwipeEnable() && _touchPosition == _touchView.getPosition()) {
                        final float dy = Math.abs( ev.getY() - _downY );
                        final float dx = Math.abs( ev.getX() - _downX );
                        if ( _touchState == 1 ) {
                            if ( _touchView != null ) {
                                _touchView.onSwipe( ev );
                            }
                            ev.setAction( MotionEvent.ACTION_CANCEL );
                            super.onTouchEvent( ev );
                            result = true;
                            break;
                        } else if ( _touchState == 0 && dx > 5 && Math.abs( dy ) < 5 ) {
                            // Same threshold as in onInterceptTouchEvent: over 5 px across with
                            // under 5 px of vertical travel starts the swipe.
                            _touchState = 1;
                            if ( _onSwipeListener != null && _touchView != null && _touchView.getSwipeEnable() ) {
                                _onSwipeListener.onSwipeStart(_touchView, _touchPosition );
                            }
                        }
                    }
                    result = super.onTouchEvent( ev );
                    break;
                }
            }
        } else {
            result = super.onTouchEvent( ev );
        }
        return result;
    }

    @Override
    public void onUpKeyPressed(@NonNull Key key) {
        _keyboardUpKeyClicked.keyClicked(key);
    }

    /**
     * Opens the drawer with animation unless the quick search view is visible.
     */
    public void openFilterDialog() throws Exception {
        if (_slidingDrawer != null && ( _searchView == null || _searchView.getVisibility() != View.VISIBLE) ) {
            _slidingDrawer.setOpen( true, true );
        }
    }

    /**
     * Toggles the quick search panel; a panel pinned by _searchPanelAlwaysVisible is never closed.
     * Opening clears the marked hits first. The keyboard argument is the old visibility, and
     * setKeyboardVisibility gives the search view the opposite keyboard state.
     */
    public void openOrCloseSearchPanel() throws Exception {
        final boolean isSearchViewVisible = _searchView.getVisibility() == View.VISIBLE;
        if ( isSearchViewVisible && !_searchPanelAlwaysVisible) {
            _searchView.closePanel();
            _filterBottomBar.setSearchVisible( false );
        } else {
            hideMarkedItemPanel();
            _searchView.updateScannerButtonVisibility();
            _filterBottomBar.setSearchVisible( true );
        }
        setKeyboardVisibility(isSearchViewVisible);
        _listView.invalidateViews();
    }

    /**
     * Only works when the reorder button is enabled. The current order is saved before filters,
     * grouping and sort options are turned off, so handleCancelClick can restore it.
     */
    public void openOrderMode() throws Exception {
        if ( _showReorderButton ) {
            _listView.setOrderingEnabled( true );
            _dataSource.saveOrder();
            clearFilters();
            _filterView.setGrouping( false );
            hideSortFilterMenu( true );
            updateActionBarButtonsVisibility( true );
            if ( _onOpenOrderMode != null ) {
                _onOpenOrderMode.orderModeOpened();
            }
        }
    }

    public void passActionRefresh() throws Exception {
        if ( _refresh != null ) {
            _refresh.refresh();
        }
    }

    /**
     * Simulates a tap on a data row: redraws, scrolls to it, builds its row view and passes that
     * to the adapter's click handling, then prepares the fake text box with the selected text.
     * Positions whose item id is -1 are ignored.
     */
    public void performFakeItemClick(int position) throws Exception {
       _adapter.notifyDataSetChanged();
        if(_adapter.getItemId(position) > -1) {
            scrollToPosition(position, 0);
            View view = _adapter.getView(position, null, (ViewGroup)_listView);
            _adapter.itemClicked(view, true);
            String selectedText = _adapter.getSelectedText();
            enableEditable(true, selectedText);
        }
    }

    /**
     * Looks the row up by its first primary key among filtered rows; nothing happens when the key
     * or its position is not found.
     */
    public void performFakeItemClickById(int itemId) throws Exception {
        DataRow row = getRowWithKey(itemId);
        if(row != null) {
            int position = findPositionOfDataRow(row);
            if (position > -1) {
                performFakeItemClick(position);
            }
        }
    }

    /**
     * Sets the new context data, recreates business filter items and loads the data source, then
     * runs the after-load callback and afterDataSourceLoad. Without a data source nothing happens.
     */
    public void refresh(final EntityData data) throws Exception {
        if ( _dataSource != null ) {
            _dataSource.setContextData( data );
            createBusinessFilterItems();
            // Background loading requires an IActivity context for the progress indicator;
            // AsyncTask runs onPostExecute on the UI thread, so the view updates happen there.
            if ( _refreshInBackground ) {
                final IActivity activity = (IActivity) getContext();
                activity.showProgress();
                final AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {

                    // Written in doInBackground and read in onPostExecute, so a failure from the
                    // worker thread is reported on the UI thread through ExceptionHandler.
                    Exception _exception;

                    @Override
                    protected Void doInBackground( final Void... params ) {
                        try {
                            _dataSource.load( false );
                        } catch (final Exception e) {
                            _exception = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute( final Void aVoid ) {
                        super.onPostExecute( aVoid );
                        activity.dismissProgress();
                        if ( _exception == null ) {
                            try {
                                if ( _afterDataSourceLoaded != null ) {
                                    _afterDataSourceLoaded.afterDataSourceLoaded();
                                }
                                afterDataSourceLoad( data );
                            }
                            catch (final Exception e) {
                                _exception = e;
                            }
                        }
                        if ( _exception != null ) {
                            ExceptionHandler.handleException( _exception );
                        }
                    }
                };
                loader.execute();
            } else {
                // The synchronous path runs the same steps directly on the calling thread.
                _dataSource.load( false );
                if ( _afterDataSourceLoaded != null ) {
                    _afterDataSourceLoaded.afterDataSourceLoaded();
                }
                afterDataSourceLoad( data );
            }
        }
    }

    /**
     * Moves the selection to the row the adapter picks in the given direction; -1 means there is
     * none and nothing happens.
     */
    public void selectRow(boolean next) throws Exception {
        int position = _adapter.getNewRowPosition(next);
        if (position > -1) {
            performFakeItemClick(position);
        }
    }

    /**
     * Restores default filter and search flags, empties the scanner columns and turns both fast
     * scrolling modes off; column and filter lists are left as they are.
     */
    public void resetListProperties() {
        _hideFilterOptions = false;
        _canSortFilter = true;
        _disableQuickSearch = false;
        _scannerColumns.clear();
        _listView.setFastScrollEnabled(false);
        setShowFastScroller(false);

    }

    public void restoreOriginalValuesColumn() {
        for (IColumnInfo columnInfo : _columns) {
            columnInfo.restoreOriginalValues();
        }
    }

    public void refreshAdapter() throws Exception {
        refreshSameAdapter();
    }

    /**
     * Refreshes the adapter but keeps the selection unless the row count changed: going from 10 to
     * 10 rows keeps it, 10 to 8 clears it. A hidden list is re-evaluated against the empty view.
     */
    public void refreshAdapterOnly() throws Exception {
        int currentCount = 0;
        if (_adapter != null) {
            _adapter.refreshAdapter();
            currentCount = _adapter.getCount();
        }
        if (_previousRowCount != -1 && _previousRowCount != currentCount) {
            _lastSelectedPosition = -1;
        }
        _previousRowCount = currentCount;
        if (_listView.getVisibility() != View.VISIBLE) {
            updateListAndEmptyViewVisibility();
        }
    }

    /**
     * Pushes the current columns to the adapter, reattaches it to the list and sets the fake text
     * box from the selected row.
     */
    @Override
    public void refreshColumns() throws Exception {
        _adapter.refreshColumns(_columns);
        _listView.setAdapter(_adapter);
        boolean editable = _adapter.isSelectedRowEditable();
        String selectedText = _adapter.getSelectedText();
        enableEditable(editable, selectedText);
        refreshSameAdapter();
    }

    /**
     * Only runs when an image collection source exists and a column has ImageCollection type; the
     * provider builds primary key data from the main source, merges the given data into it and
     * reloads the image source.
     */
    public void refreshImageCollectionDataSource(EntityData imageCollectionIdentifier) throws Exception {
        boolean hasImageCollectionColumn = hasImageCollectionColumn();
        if (_imageCollectionDataSource != null && hasImageCollectionColumn) {
            EntityData primaryKeys = _imageCollectionProvider.createPrimaryKeyEntityData(_dataSource);
            primaryKeys.merge(imageCollectionIdentifier);

            _imageCollectionDataSource.setContextData(primaryKeys);
            refreshImageCollectionDataSource();
        }
    }

    /**
     * Refreshes the adapter, then publishes the row count and updates the action bar subtitle.
     */
    public void refreshRowsCount() throws Exception {
        refreshAdapter();
        updateRowsInfo();
        updateHeaderDetails();
    }

    /**
     * Reloads with the existing context data. The default filter map of a concrete DataSource is
     * cleared first, and the filter columns are passed again before loading.
     */
    public void refreshWithOldContextData() throws Exception {
        if (_dataSource != null) {
            if (_dataSource instanceof DataSource) {
                ((DataSource) _dataSource).getDefaultFilterMap().clear();
            }
            _dataSource.setFilterColumns(_filterColumns);
            if (_refreshInBackground) {
                final IActivity activity = (IActivity) getContext();
                activity.showProgress();
                AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {

                    Exception _exception;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            _dataSource.load(false);
                        } catch (Exception e) {
                            _exception = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        activity.dismissProgress();
                        if (_exception == null) {
                            try {
                                refreshAfterDatasourceContentChanged();
                            } catch (Exception e) {
                                _exception = e;
                            }
                        }
                        if (_exception != null) {
                            ExceptionHandler.handleException(_exception);
                        }
                    }
                };
                loader.execute();
            } else {
                _dataSource.load(true);
                try {
                    refreshAfterDatasourceContentChanged();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    /**
     * Creates the filter panel on first use; otherwise refreshes its items and reapplies the panel
     * filters plus the quick filter. An empty specification leaves the data unfiltered by this
     * step.
     */
    @Override
    public void reloadFilterData() throws Exception {
        boolean reloadFilterInfo = false;

        if (_filterView == null) {
            createFilterPanel();
        } else {
            _filterView.updateFilterItems();
            Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView.getFilterMap();
            Map<String, Map<FilterOperation, FilterValue>> filterSpecification;

            // Same merge as in applyFilters: the quick filter column's map is copied before
            // IsEqualTo is added.
            if (_quickFilterView != null && _quickFilterView.getCurrentFilteredColumnMapping() != null) {
                filterSpecification = new HashMap<>();

                if (filterMap != null) {
                    filterSpecification.putAll(filterMap);
                }

                String mapping = _quickFilterView.getCurrentFilteredColumnMapping();
                if (mapping != null) {
                    Map<FilterOperation, FilterValue> map = filterSpecification.get(mapping);

                    if (map == null) {
                        map = new HashMap<>();
                        filterSpecification.put(mapping, map);
                    } else {
                        Map<FilterOperation, FilterValue> mapCopy = new HashMap<>(map.size());
                        mapCopy.putAll(map);
                        map = mapCopy;
                        filterSpecification.put(mapping, map);
                    }

                    FilterValue filterValue = _quickFilterView.getCurrentFilterValue();
                    map.put(FilterOperation.IsEqualTo, filterValue);
                }
            } else {
                filterSpecification = filterMap;
            }

            if (filterSpecification != null && !filterSpecification.isEmpty()) {
                filterDataSource(filterSpecification);
            }
            reloadFilterInfo = true;
        }

        // A non-empty quick search is applied again; the action button flag decides whether the
        // panel-closing rule in applyQuickSearch applies.
        if (_searchView != null) {
            Map<String, Map<FilterOperation, FilterValue>> quickSearchMap = _searchView.getFilterMap();
            if (!quickSearchMap.isEmpty()) {
                applyQuickSearch(quickSearchMap, _actionButtonEnabled);
            }
            reloadFilterInfo = true;
        }
        if (reloadFilterInfo) {
            updateFilterInfo();
        }
        updateRowsInfo();
    }

    /**
     * Removes the column and, for a filterable one, its filter mapping and any value set on it;
     * returns false when the column is not present.
     */
    @Override
    public boolean removeColumnFromControl(IColumnInfo columnInfo) {
        boolean result = false;
        if (_columns.contains(columnInfo)) {
            _columns.remove(columnInfo);
            if (columnInfo.canUserFilter()) {
                _filterColumns.remove(columnInfo.getFieldMapping());
                try {
                    clearFilter(columnInfo.getFieldMapping());
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
            result = true;
        }

        return result;
    }

    @Override
    public void removeControl(IControl control) {
    }

    public void scrollToItemId(int itemId) {
        scrollToItemId(itemId, 0);
    }

    /**
     * A missing item id gives a null position, which scrollToPosition ignores; delta leaves that
     * many rows above the item.
     */
    public void scrollToItemId(int itemId, int delta) {
        Integer position = _adapter.findDisplayItemPositionById(itemId);
        scrollToPosition(position, delta);
    }

    public void scrollToSectionValue(String sectionValue) {
        scrollToSectionValue(_groupBy, sectionValue);
    }

    /**
     * Scrolls so the first row of the matching section is at the top; the adapter decides the
     * position for an unknown value.
     */
    public void scrollToSectionValue(String columnMapping, String sectionValue) {
        int position = _adapter.findSectionValuePosition(columnMapping, sectionValue);
        _listView.setSelection(position);
    }

    /**
     * Marks the hit at _markedItemIndex, or item id 0 when there are none, notifies OnFoundedItem
     * and scrolls to it with three rows above. The counter text is refreshed last.
     */
    public void selectMarkedItem() {
        int itemId = 0;

        if (_markedItemIdList != null && !_markedItemIdList.isEmpty()) {
            itemId = _markedItemIdList.get(_markedItemIndex);
        }

        _adapter.setMarkedItemId(itemId);
        _adapter.notifyDataSetChanged();

        // Marked item has changed
        if (_foundedItem != null) {
            _foundedItem.founded(itemId);
        }

        Integer position = _adapter.findDisplayItemPositionById(itemId);
        if (position != null) {
            scrollToItemId(itemId, 3);
            // Builds the row view for the marked position; the view returned is not used further
            // here.
            _adapter.getView(position, null, (ViewGroup) _listView);
        }

        updateMarkedItemText();
    }

    /**
     * Stores the custom view used for title and subtitle when shown in a dialog, then updates the
     * row count subtitle.
     */
    @Override
    public void setActionBarContent(ActionBarCustomView actionBarContent) {
        _actionBarCustomView = actionBarContent;
        try {
            updateHeaderDetails();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    public void setActionButtonBinaryDataId(int actionButtonBinaryDataId) {
        _actionButtonBinaryDataId = actionButtonBinaryDataId;
    }

    /**
     * The separator is hidden while the action button is off and restored when it comes back.
     * Trace with the separator shown: disabling hides it and keeps
     * _actionButtonSeparatorWasVisible true; enabling again sees false versus true and shows it.
     * Nothing happens before the adapter exists.
     */
    public void setActionButtonEnabled(boolean isEnable) {
        _actionButtonEnabled = isEnable;
        if (_adapter != null) {
            Integer actionButtonBinaryDataId = -1;
            if (_actionButtonEnabled) {
                actionButtonBinaryDataId = _actionButtonBinaryDataId;
            }
            _adapter.setActionButtonBinaryDataId(actionButtonBinaryDataId);

            if (!isEnable && _showActionButtonSeparator) {
                setShowActionButtonSeparator(false);
                _actionButtonSeparatorWasVisible = true;
            } else if (isEnable && _showActionButtonSeparator != _actionButtonSeparatorWasVisible) {
                setShowActionButtonSeparator(_actionButtonSeparatorWasVisible);
            }

        }
    }

    public void setActionButtonWidth(Integer actionButtonWidth) {
        _actionButtonWidth = actionButtonWidth;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        _listView.setBackgroundColor(color);
    }

    public void setBeforeApplyFilter(OnBeforeApplyFilter before) {
        _beforeApplyFilter = before;
    }

    public void setBinarySourceTypeId(Integer typeId) {
        _binarySourceTypeId = typeId;
    }

    /**
     * Replaces the business filter items; a filter view that already exists is not rebuilt.
     */
    public void setBusinessFilterControls(List<FilterDisplayItem> businessFilterControls) {
        _businessFilterItems.clear();
        _businessFilterItems.addAll(businessFilterControls);
    }

    @Override
    public void setCacheColorHint(int color) {
        _listView.setCacheColorHint(color);
    }

    /**
     * Disallowing applies disabled at once; allowing again applies the last state requested
     * through setEnabled.
     */
    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;
        if (_canBeEnabled)
            enable(_enabled);
        else
            enable(false);
    }

    public void setCenterVerticalContent(boolean centerVerticalContent) {
        _centerVerticalContent = centerVerticalContent;
    }

    public void setClearFilterButtonVisible(boolean visible) {
        _filterBottomBar.setClearFilterButtonVisible(visible);
    }

    public void setCloseSearchButtonAlwaysVisible(boolean alwaysVisible) {
        _filterBottomBar.setCloseSearchButtonAlwaysVisible(alwaysVisible);
    }

    public void setColoringThresholdLoader(IColoringThresholdLoader coloringThresholdLoader) {
        _coloringThresholdLoader = coloringThresholdLoader;
    }

    /**
     * Changes only the first column with the mapping; a column with a null field mapping would
     * throw here.
     */
    public void setColumnEditable(String columnMapping, boolean isEditable) {
        boolean columnFounded = false;
        Iterator<IColumnInfo> iterator = getColumnIterator();

        while (iterator.hasNext() && !columnFounded) {
            IColumnInfo columnInfo = iterator.next();
            if (columnInfo.getFieldMapping().equals(columnMapping)) {
                columnInfo.setIsEditable(isEditable);
                columnFounded = true;
            }
        }
    }

    public void setColumnLayoutColumnMapping(String columnLayoutColumnMapping) {
        _columnLayoutColumnMapping = columnLayoutColumnMapping;
    }

    public void setColumnVisibility(String mapping, boolean isHidden) {
        setColumnVisibility(mapping, isHidden, null);
    }

    public void setColumnVisibility(String mapping, boolean isHidden, Boolean canUserFilter) {
        setColumnVisibility(mapping, isHidden, canUserFilter, null);
    }

    /**
     * Without a grouping level mapping only the first column with the mapping changes. With one
     * the loop visits every column, so all columns sharing the mapping change. Null filter and
     * sort flags leave those settings alone.
     */
    public void setColumnVisibility(String mapping, boolean isHidden, Boolean canUserFilter, Boolean canUserSort) {
        boolean found = false;

        Iterator<IColumnInfo> iterator = _columns.iterator();
        while (iterator.hasNext() && (!found || _groupingLevelMapping != null)) {
            IColumnInfo columnInfo = iterator.next();
            found = mapping.equals(columnInfo.getFieldMapping());
            if (found) {
                columnInfo.setIsHidden(isHidden);
                if (canUserFilter != null) {
                    columnInfo.setCanUserFilter(canUserFilter);
                }
                if (canUserSort != null) {
                    columnInfo.setCanUserSort(canUserSort);
                }
            }
        }
    }

    public void setContentLayoutPadding(int left, int top, int right, int bottom) {
        if (_contentLayout != null) {
            _contentLayout.setPadding(left, top, right, bottom);
        }
    }

    public void setContextMenuForSwipeMenu(ContextMenu contextMenuForSwipeMenu) {
        _contextMenuForSwipeMenu = contextMenuForSwipeMenu;
    }

    public void setContextMenuMapping(String contextMenuMapping) {
        _contextMenuMapping = contextMenuMapping;
    }

    @Override
    public void setCustomText(String value) {
    }

    public void setDataRowChanged(IDataRowChanged dataRowChanged) {
        _adapter.setDataRowChanged(dataRowChanged);
    }

    public void setDefaultNumericValue(BigDecimal defaultNumericValue) {
        _adapter.setDefaultNumericValue(defaultNumericValue);
    }

    public void setDisableFastClicking(boolean disableFastClicking) {
        _disableFastClicking = disableFastClicking;
    }

    /**
     * Rebuilds the filter entries of the menu: with quick search on and sorting off only the
     * scanner item is added, with both on all filter items are added, and with quick search off
     * none are.
     */
    public void setDisableQuickSearch(boolean value) {
        _disableQuickSearch = value;

        _menuItems.removeAll(_filterMenuItems);
        if (!_disableQuickSearch && !_canSortFilter) {
            _menuItems.add(_scannerItem);
        } else if (!_disableQuickSearch && _canSortFilter) {
            _menuItems.addAll(_filterMenuItems);
        }

        _filterBottomBar.setSortFilterVisible(_canSortFilter);
        _filterBottomBar.setSearchVisible(!_disableQuickSearch);
    }

    public void setDisplayWeekNumbers(boolean displayWeekNumbers) {
        _displayWeekNumbers = displayWeekNumbers;
    }

    @Override
    public void setDivider(Drawable divider) {
        _listView.setDivider(divider);
    }

    @Override
    public void setDividerHeight(int height) {
        _listView.setDividerHeight(height);
    }

    public void setEditable(boolean editable) {
        _adapter.setEditable(editable);
    }

    /**
     * The empty view is created as an EmptyView, which this cast treats as a TextView.
     */
    public void setEmptyInfoText(String value) {
        ((TextView) _emptyView).setText(value);
    }

    /**
     * Only switches the option on; false leaves the search view as it is.
     */
    public void setEnableFastKeybordShow(boolean enableFastKeybordShow) {
        if (enableFastKeybordShow) _searchView.setEnableFastKeybordShow(true);
    }

    /**
     * Ignored while a hard enabled lock is set; otherwise the value is recorded and applied unless
     * enabling is disallowed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null) {
            _enabled = enabled;
            if (_canBeEnabled) enable(enabled);
        }
    }

    public void setFilterValue(String columnMapping, FilterOperation filterOperation, FilterValue filterValue) throws Exception {
        _filterView.setFilterValue(columnMapping, filterOperation, filterValue);
    }

    public void setGreyedOutMapping(String greyedOutMapping) {
        _greyedOutMapping = greyedOutMapping;
    }

    public void setGroupBy(String mapping) {
        _groupBy = mapping;
        if (_adapter != null) {
            _adapter.setGroupBy(mapping);
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // The old lock is cleared and setEnabled runs before _hardEnabled is stored, because
        // setEnabled ignores calls once _hardEnabled is non-null. Swapping these lines would leave
        // _enabled unchanged.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    /**
     * Visibility is applied first and then stored as a lock that makes later setVisible calls
     * no-ops; passing null removes the lock.
     */
    @Override
    public void setHardVisible(Boolean visible) {
        setVisible(visible);
        _hardVisible = visible;

    }

    public void setHasContextMenu(boolean hasContextMenu) {
        _hasContextMenu = hasContextMenu;
    }

    public void setHeaderStyle(BackgroundStyle headerStyle) {
        _header.setHeaderBackground(headerStyle);
    }

    /**
     * The header text is also copied to the title when that option is on.
     */
    public void setHeaderText(String value) {
        _header.setTextValue(value);
        if (_updateActionBarTitle) {
            updateActionBarTitle();
        }
    }

    public void setHideHeaderInPrintMode(boolean hideHeaderInPrintMode) {
        _hideHeaderInPrintMode = hideHeaderInPrintMode;
    }

    /**
     * The id goes to the inner list view, not to this control itself.
     */
    @Override
    public void setId(int id) {
        if (_listView instanceof android.view.View) {
            ((android.view.View) _listView).setId(id);
        }
    }

    /**
     * Requires the adapter, because the source is passed to it straight away.
     */
    public void setImageCollectionDataSource(IDataSource imageCollectionDataSource) {
        _imageCollectionDataSource = imageCollectionDataSource;
        _adapter.setImageCollectionDataSource(_imageCollectionDataSource);
    }

    public void setImageCollectionItemHeight(int height) {
        _imageCollectionItemHeight = height;
    }

    public void setImageCollectionProvider(zallatia.controls.multirowlist.imagecollection.IImageCollectionProvider imageCollectionProvider) {
        _imageCollectionProvider = imageCollectionProvider;
    }

    @Override
    public void setInDialog(boolean inDialog) {
        _inDialog = inDialog;
    }

    public void setIsAutoHidden(boolean autoHidden) {
        _isAutoHidden = autoHidden;
    }

    public void setIsEditFromRestrictionEditableMapping(String value)
    {
        _isEditFromRestrictionEditableMapping = value;
    }

    public void setIsGrouping(boolean isGrouping) {
        _adapter.setIsGrouping(isGrouping);
    }

    public void setIsRowEditableMapping(String value)
    {
        _isRowEditableMapping = value;
    }

    /**
     * Only applies when the click listener is a SingleEventListener.
     */
    public void setItemClickTimeout(int timeout) {
        if(_itemClick instanceof SingleEventListener) {
            ((SingleEventListener) _itemClick).setTimeout(timeout);
        }
    }

    public void setKeyboardAlwaysVisible(boolean keyboardAlwaysVisible)
    {
        _keyboardAlwaysVisible = keyboardAlwaysVisible;
    }

    /**
     * Only keyboards in ALWAYS_VISIBLE or HIDDEN style that sit in the bottom panel are switched.
     * The search view's keyboard always gets the opposite state, and the list's bottom padding
     * follows the keyboard.
     */
    @Override
    public void setKeyboardVisibility(boolean visible)
    {
        if(_keyboard != null && (_keyboard.getKeyboardStyle().equals(KeyboardStyle.ALWAYS_VISIBLE) || _keyboard.getKeyboardStyle().equals(KeyboardStyle.HIDDEN))) {
            View keyboardParent = (View) _keyboard.getParent();

            if(keyboardParent != null && keyboardParent == _bottomPanel) {
                _keyboard.setVisible(visible);
                _searchView.showKeyboard(!visible);
                setupListViewBottomPadding(_keyboard.isVisible());
            }
        }
    }

    /**
     * A stored weight swaps the params for LinearLayout params with that weight; the stored margin
     * is then applied when the resulting params support margins.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams params1 = this.setupLayoutParams(params);
        if(this._margin != null && params1 instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params1;
            marginParams.setMargins(this._margin.getLeft(), this._margin.getTop(), this._margin.getRight(), this._margin.getBottom());
        }

        super.setLayoutParams(params1);
    }

    public void setListStyle(Integer listStyle) { _listStyle = listStyle; }

    @Override
    public void setMargin(OffsetValue margin) {
        _margin = margin;
    }

    /**
     * The unit length is converted from dip to pixels for the view minimum.
     */
    @Override
    public void setMinHeight(Unit minHeight) {
        this._minHeight = minHeight;
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    @Override
    public void setMinItemCount(Integer minItemCount) {
        _minItemCountForQuickSearchDisplay = minItemCount;
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        this._minWidth = minWidth;
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    /**
     * Multi-choice turns off the fast-click guard; disabling it again does not turn the guard back
     * on.
     */
    public void setMultiChoiceCheckBoxEnabled(boolean isEnable) {
        _multiChoiceCheckBoxEnabled = isEnable;
        if(isEnable) {
            _disableFastClicking = false;
        }

        if(null != _adapter) {
            _adapter.setMultiChoiceCheckBoxEnabled(isEnable);
        }
    }

    public void setNameColumnWidthInColumnPresentation(Integer width) {
        this._nameColumnWidthInColumnPresentation = width;
    }

    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }

    public void setOnApplyFilter(OnApplyFilter applyFilter) {
        _applyFilter = applyFilter;
    }

    public void setOnCheckBoxValueChanged(OnEditableColumnValueChanged onCheckBoxValueChanged) {
        _adapter.setOnCheckBoxValueChanged(onCheckBoxValueChanged);
    }

    public void setOnCreateCustomAdapter(OnCreateCustomAdapter createCustomAdapter) {
        _createCustomAdapter = createCustomAdapter;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        this._enabledChanged = enabledChanged;
    }

    @Override
    public void setOnFilterChanged(OnFilterChanged onFilterChanged) {
        _onFilterChanged = onFilterChanged;
    }

    public void setOnFiltered(OnFiltered filtered) {
        _filtered = filtered;
    }

    public void setOnFoundedItem(OnFoundedItem foundedItem) {
        _foundedItem = foundedItem;
    }

    public void setOnImageClicked(View.OnClickListener onImageClicked) {
        _onImageClicked = onImageClicked;
    }

    public void setOnImageColumnClicked(View.OnClickListener onImageColummClicked) {
        this._onImageColumnClicked = onImageColummClicked;

        if(_adapter != null) {
            _adapter.setOnImageColumnClicked(onImageColummClicked);
        }
    }

    public void setOnItemActionButtonClicked(OnItemClicked itemClicked) {
        _itemActionButtonClicked = itemClicked;
    }

    public void setOnItemClicked(OnItemClicked itemClicked) {
        _itemClicked = itemClicked;
    }

    public void setOnLongItemClicked(OnItemClicked itemClicked) {
        _itemLongClicked = itemClicked;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener mOnMenuStateChangeListener) {
        this._onMenuStateChangeListener = mOnMenuStateChangeListener;
    }

    public void setOnOpenOrderMode(OnOpenOrderMode onOpenOrderMode)
    {
        _onOpenOrderMode = onOpenOrderMode;
    }

    public void setOnRefresh(OnRefresh refresh) {
        _refresh = refresh;
    }

    public void setOnSaveClicked(OnSaveClicked onSaveClicked)
    {
        _onSaveClicked = onSaveClicked;
    }

    public void setOnScannedCode(OnScannedCode scannedCode) {
        _scannedCode = scannedCode;
    }

    public void setOnSectionActionButtonClicked(OnItemClicked itemClicked) {
        _sectionActionButtonClicked = itemClicked;
    }

    public void setOnSelectedChanged(OnSelectedChanged selectedChanged) {
        _selectedChanged = selectedChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        this._serverRuleCheck = serverRuleCheck;
    }

    public void setOnSorted(OnSorted sorted) {
        _sorted = sorted;
    }

    public void setOnSwipeListener(OnSwipeListener mOnSwipeListener) {
        this._onSwipeListener = mOnSwipeListener;
    }

    public void setOnTriStateButtonValueChanged(OnEditableColumnValueChanged onTriStateButtonValueChanged) {
        _adapter.setOnTriStateButtonValueChanged(onTriStateButtonValueChanged);
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setOverGroupBy(String mapping) {
        _overGroupBy = mapping;

        if(_adapter != null) {
            _adapter.setOverGroupBy(mapping);
        }
    }

    /**
     * Column presentation also hides the selector; both values are only used when setDataSource
     * builds the adapter.
     */
    public void setPresentation(PresentationType presentation) {
        _presentation = presentation;
        _showSelector = _presentation != PresentationType.Column;
    }

    public void setRowStyleMapping(String rowStyleMapping) {
        _rowStyleMapping = rowStyleMapping;
    }

    public void setScannedCodeFound(OnScannedCodeFound scannedCodeFound) {
        _scannedCodeFound = scannedCodeFound;
    }

    public void setScannedCodeNotFound(OnScannedCodeNotFound scannedCodeNotFound) {
        _scannedCodeNotFound = scannedCodeNotFound;
    }

    /**
     * Makes the search button open the scanner; the action button separator is shown exactly while
     * this mode is on.
     */
    public void setSearchAsBarcodeScan(boolean searchAsBarcodeScan) {
        _searchAsBarcodeScan = searchAsBarcodeScan;
        this.setShowActionButtonSeparator(_searchAsBarcodeScan);
    }

    public void setSearchPanelAlwaysVisible(boolean value){
        _searchPanelAlwaysVisible = value;
    }

    public void setSectionActionButtonBinaryDataId(int actionButtonBinaryDataId) {
        _sectionActionButtonBinaryDataId = actionButtonBinaryDataId;
    }

    /**
     * -1 is passed when disabled; before the adapter exists only the flag is stored.
     */
    public void setSectionActionButtonEnabled(boolean isEnable) {
        _sectionActionButtonEnabled = isEnable;

        if(null != _adapter) {
            Integer actionButtonBinaryDataId = -1;

            if(_sectionActionButtonEnabled){
                actionButtonBinaryDataId = _sectionActionButtonBinaryDataId;
            }

            _adapter.setSectionActionButtonBinaryDataId(actionButtonBinaryDataId);
        }
    }

    public void setSelectFirstItemIfOnlyOne(boolean value)
    {
        _selectFirstItemIfOnlyOne = value;
    }

    /**
     * Requires a data source, which receives the same values as the selection keys.
     */
    public void setSelectedObjectList(List<Object> list) throws Exception {
        _selectedObjectList.clear();
        _selectedObjectList.addAll(list);
        _dataSource.setSelectedSingleKeyValues(list);
    }

    /**
     * The raw cast to List is needed: without it this call would choose this same ArrayList
     * overload again and recurse.
     */
    public void setSelectedObjectList(ArrayList<Object> list) throws Exception {
        this.setSelectedObjectList((List)list);
    }

    public void setSelection(int position) {
        _listView.setSelection(position);
    }

    /**
     * Both the current and the remembered separator state take the new value.
     */
    public void setShowActionButtonSeparator(boolean showActionButtonSeparator) {
        _showActionButtonSeparator = showActionButtonSeparator;
        _actionButtonSeparatorWasVisible = showActionButtonSeparator;

        if(_adapter != null) {
            _adapter.setShowActionButtonSeparator(showActionButtonSeparator);
        }
    }

    /**
     * Re-evaluates the scanner menu item and the scan listener with the new flag.
     */
    public void setShowBarcodeScanner(boolean showBarcodeScanner) {
        _showBarcodeScanner = showBarcodeScanner;
        updateScannerMenuItem();
        handleEventOnScanData();
    }

    /**
     * Showing the custom fast scroller turns off the list's built-in fast scroll so only one of
     * them is shown.
     */
    public void setShowFastScroller(boolean showFastScroller) {
        _showFastScroller = showFastScroller;

        if(_showFastScroller && _listView.isFastScrollEnabled()){
            _listView.setFastScrollEnabled(false);
        }

        _listView.showFastScroller(showFastScroller);

        if(_adapter != null) {
            _adapter.setFastScrollerIsShown(showFastScroller);
        }
    }

    public void setShowListButtonsOnTheSectionTop(boolean showListButtonsOnTheSectionTop) {
        _showListButtonsOnTheSectionTop = showListButtonsOnTheSectionTop;
    }

    public void setShowReorderButton(boolean showReorderButton) {
        _showReorderButton = showReorderButton;
    }

    public void setSkipSetCheckboxFormRestriction(boolean skip)
    {
        if(_adapter != null) {
            _adapter.setSkipSetCheckboxFormRestriction(skip);
        }
    }

    public void setSlaveActionButtonBinaryDataId(Integer slaveActionButtonBinaryDataId) {
        _slaveActionButtonBinaryDataId = slaveActionButtonBinaryDataId;
    }

    /**
     * Applies a sort without raising OnSorted. A null criteria means no sort mapping, ascending
     * and no grouping, and sort then does nothing. The filter view is updated before sorting and
     * refreshed afterwards so its controls show the new state.
     */
    public void setSortCriteria(SortCriteria sortCriteria) throws Exception {
        _canNotifyOnSorted = false;

        boolean isGrouping;

        if(sortCriteria != null) {
            _sortFieldMapping = sortCriteria.getMapping();
            SortDirection sortDir = sortCriteria.getSortDirection();
            _sortDirection = sortDir;
            isGrouping = sortCriteria.getIsGrouping();
        }
        else {
            _sortFieldMapping = null;
            _sortDirection = SortDirection.Ascending;
            isGrouping = false;
        }

        if(_filterView != null) {
            _filterView.setSortMapping(_sortFieldMapping);
            _filterView.setSortDirection(_sortDirection);
            _filterView.setGrouping(isGrouping);
        }

        sort();

        if(_filterView != null) {
            _filterView.refreshSort();
        }
    }

    public void setTechnicalRowMapping(String value)
    {
        _technicalRowMapping = value;
    }

    @Override
    public void setTitle(String title) {
        setHeaderText(title);
    }

    /**
     * Layout params are set again so setupLayoutParams can apply the weight; before the view has
     * params the weight waits for the next setLayoutParams.
     */
    public void setWeight(float weight) {
        _weight = weight;

        ViewGroup.LayoutParams params = getLayoutParams();

        if(params != null) {
            setLayoutParams(params);
        }
    }

    /**
     * Adds the keyboard height to this control's own bottom padding, for example 8 + 240 = 248 px;
     * visible true requires a keyboard.
     */
    public void setupListViewBottomPadding(boolean visible) {
        int bottomPadding = getPaddingBottom();
        if(visible) {
            bottomPadding += _keyboard.getKeyboardHeightConst();
        }
        _listView.setBottomPadding(bottomPadding);
    }

    public void showHeader(boolean value) {
        _header.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts registered headers and footers back into the list containers, shows the list and makes
     * the control visible.
     */
    public void showList() {
        // re-attach header and footer views when their count differs from the list's
        boolean processHeader = false;

        if(_headerView.getChildCount() != this.getHeaderViewCount()) {
            processHeader = true;
        }

        boolean processFooter = false;
        if(_footerView.getChildCount() != this.getFooterViewCount()) {
            processFooter = true;
        }

        // The empty view layout is emptied before the views are added to the list containers,
        // since a view can only have one parent.
        if (_listView.getVisibility() != View.VISIBLE || processHeader || processFooter){
            _emptyViewLayout.removeAllViews();

            if(processHeader) {
                for (View item : _headerList) {
                    _headerView.addView(item);
                }
            }

            if(processFooter) {
                for (View item : _footerList) {
                    _footerView.addView(item);
                }
            }

            _listView.setVisibility(View.VISIBLE);
            _emptyViewLayout.setVisibility(View.GONE);

        }

        if(getVisibility() != VISIBLE){
            setVisibility(VISIBLE);
        }

        _listView.invalidateViews();
    }

    /**
     * Sorts with the stored mapping and direction; with no mapping nothing happens.
     */
    public void sort() throws Exception {
        sortDataSource(_sortFieldMapping, _sortDirection);
    }

    /**
     * After sorting, OnSorted runs unless setSortCriteria suppressed it, and the selection marker
     * is cleared because rows have moved.
     */
    public void sortDataSource(String fieldMapping, SortDirection direction) throws Exception {
        if(fieldMapping != null) {
            this.sort(fieldMapping, direction);
            if(_canNotifyOnSorted && _sorted != null) {
                _sorted.sorted();
            }

            _canNotifyOnSorted = true;
            _lastSelectedPosition = -1;
        }
    }

    /**
     * Refreshes the title when that option is on and the row count subtitle.
     */
    @Override
    public void updateActionBarInfo() {
        try {
            if(this._updateActionBarTitle) {
                this.updateActionBarTitle();
            }

            updateHeaderDetails();
        } catch (Exception exc) {
            ExceptionHandler.handleException(exc);
        }
    }

    /**
     * Does nothing until the filter view exists.
     */
    @Override
    public void updateAvailableFilters() {
        if(_filterView != null) {
            _filterView.updateFilterItems(_columns);
        }
    }

	/**
	 * Copies the selected row's value into the fake text box and puts the cursor after it, so
	 * "12.5" gives a selection at 4; the decimal settings come from the adapter when available.
	 */
	public void updateFakeTextBox()
	{
		if (_adapter.isCurrentlySelectedRowEditable())
		{
			Pair<Boolean, Integer> selectedRowDetails = _adapter.getSelectedRowDetails();
			if (selectedRowDetails != null)
			{
				boolean isDecimal = selectedRowDetails.first.booleanValue();
				Integer precision = selectedRowDetails.second;
				_fakeTextBox.setDigitPrecision(precision);
				_fakeTextBox.setIsDecimal(isDecimal);
			}
			String selectedText = _adapter.getSelectedText();
			int selectionPosition = selectedText == null ? 0 : selectedText.length();
			_fakeTextBox.setTextValue(selectedText);
			_fakeTextBox.setSelection(selectionPosition);
		}
	}

	/**
	 * Writes the filtered row count into the subtitle. It needs _canShowListRecordsCount and
	 * either an explicit true in _showListRecordsCount or, when that is null, _canSortFilter; an
	 * explicit false hides it.
	 */
	public void updateHeaderDetails()
	{
		boolean canSortFilter = _showListRecordsCount == null && _canSortFilter;
		boolean shouldShowRecordsCount = _showListRecordsCount != null && _showListRecordsCount;
		if (_canShowListRecordsCount && (canSortFilter || shouldShowRecordsCount))
		{
			String rowsAmount = String.valueOf(getRowsAmount());
			// In a dialog the stored custom view gets the subtitle; otherwise the activity's
			// action bar custom view does, if it is an IActionBarCustomView.
			if (_inDialog)
			{
				if (_actionBarCustomView != null)
				{
					_actionBarCustomView.setSubTitle(rowsAmount);
				}
			}
			else
			{
				ActionBar actionBar = ((Activity) getContext()).getActionBar();
				if (actionBar != null)
				{
					View customView = actionBar.getCustomView();
					if (customView instanceof IActionBarCustomView)
					{
						((IActionBarCustomView) customView).setSubTitle(rowsAmount);
					}
				}
			}
		}
	}

	/**
	 * Same empty check as after a load: empty data hides the control when auto-hidden or shows the
	 * empty view, otherwise the list is shown.
	 */
	public void updateListAndEmptyViewVisibility()
	{
		boolean isAnyElement = hasElements();
		if (!isAnyElement)
		{
			if (_isAutoHidden)
			{
				setVisibility(View.GONE);
			}
			else
			{
				setVisibility(View.VISIBLE);
				hideList();
			}
		}
		else
		{
			showList();
		}
	}

	/**
	 * Returns the field mapping of the first column with this column id, or null.
	 */
	protected String getFieldMapping(int itemId)
	{
		String result = null;
		Iterator<IColumnInfo> iterator = _columns.iterator();
		while (iterator.hasNext() && result == null)
		{
			IColumnInfo column = iterator.next();
			if (column.getColumnId() == itemId)
			{
				result = column.getFieldMapping();
			}
		}
		return result;
	}

	/**
	 * Runs when the filter drawer closes: the drawer's sort mapping and direction become current
	 * and the data is sorted again.
	 */
	protected void handleApplyFilters() throws Exception
	{
		_sortFieldMapping = _filterView.getSortMapping();
		_sortDirection = _filterView.getSortDirection();
		sort();
	}

	/**
	 * Only acts while the control is shown. Closing the keyboard dialog consumes the press;
	 * leaving ordering mode returns false, so the back press continues to the activity.
	 */
	protected boolean handleBackButtonPressed()
	{
		boolean result = false;
		if (this.isShown())
		{
			if (_keyboard != null && _keyboard.isKeyboardDialogShowing())
			{
				_keyboard.hideKeyboardDialog();
				result = true;
			}
			else if (_listView.isOrderingEnabled())
			{
				_listView.setOrderingEnabled(false);
			}
		}
		return result;
	}

	/**
	 * Validates the code against the scanner pattern, clears filters and marks every matching row.
	 * One hit is marked directly, two or more also show the stepping panel, and no hit raises the
	 * not-found handling.
	 */
	protected void handleBarcodeScanned(String text, BarcodeFormat format) throws Exception
	{
		ScannedCode scannedCode = new ScannedCode(text, format, _barCodeScannerPattern);

		// Codes that fail validation are only rejected from the in-app scanner; outside scanner
		// data is searched as it is.
		if (!scannedCode.isValid() && !_useOutsideScaner)
		{
			showInvalidCodeError();
		}
		else
		{
			if (_scannedCode != null)
			{
				_scannedCode.scannedCode(scannedCode);
			}

			// Filters, including quick search, are cleared before matching.
			clearFilters(true);

			ScannedCodeSearchResult searchResult = _adapter.findRowsMatchingToCode(_scannerColumns, scannedCode);
			_markedItemIdList = searchResult.getSearchResults();

			_markedItemSize = _markedItemIdList.size();
			if (_markedItemSize > 0)
			{
				_markedItemIndex = 0;

				if (_scannedCodeFound != null)
				{
					_scannedCodeFound.scannedCodeFound(_markedItemIdList);
				}

				selectMarkedItem();
				if (_markedItemSize > 1)
				{
					_markedItemPanel.setVisibility(View.VISIBLE);
					layoutMarkedPanel();
					boolean showDivider = _keyboard != null && _keyboard.getVisibility() == View.VISIBLE;
					_markedItemPanel.setShowDivider(showDivider);
				}
			}
			else
			{
				// The not-found callback can return false to suppress the default toast; without a
				// callback the toast is always shown.
				boolean notify = true;
				if (_scannedCodeNotFound != null)
				{
					notify = _scannedCodeNotFound.scannedCodeNotFound(searchResult);
				}
				if (notify)
				{
					notifyCodeNotFound();
				}
				// -1 marks that the last scan found nothing.
				_markedItemIndex = -1;
			}
		}
	}

	/**
	 * Closes the search panel, registers the result callback on the activity and asks the
	 * application to open the scanner; the context must be an Activity implementing IActivity and
	 * its application an IApplication.
	 */
	protected void handleBarcodeScannerClicked() throws Exception
	{
		if (_searchView != null)
		{
			_searchView.closePanel();
		}

		final Context context = this.getContext();
		((IActivity) context).setOnActivityResult(_barcodeScannerClosed);
		IApplication application = (IApplication) context.getApplicationContext();
		application.showBarcodeScanner((Activity)context);
	}

	/**
	 * Only result code 1 is handled: the code and its format are read from the extras and passed
	 * to handleBarcodeScanned. Any other code is ignored.
	 */
	protected void handleBarcodeScannerClosed(int resultCode, Intent data) throws Exception
	{
		switch (resultCode)
		{
			case 1:
				Bundle bundle = data.getExtras();
				String barcodeId = bundle.getString("BarcodeId");
				BarcodeFormat bf = (BarcodeFormat) bundle.getSerializable("BarcodeFormat");

				handleBarcodeScanned(barcodeId, bf);
				break;
		}
	}

	/**
	 * Positions include the header row added in initialize, so position 1 is data row 0. Moving
	 * from 3 to 1 removes row 2 and inserts it at 0; a drop on position 0 also inserts at 0. The
	 * data source must be a DataSource.
	 */
	@SuppressWarnings("unused")
	protected void handleDropItem(int startPosition, int endPosition) throws Exception
	{
		DataSource dataSource = null;
		if (_dataSource != null)
		{
			dataSource = (DataSource)_dataSource;
		}

		if (dataSource != null)
		{
			DataRow row = dataSource.get(startPosition - 1);
			dataSource.remove(row);
			dataSource.add((endPosition == 0) ? 0 : endPosition - 1, row);
			_adapter.refreshAdapter();
		}
	}

	/**
	 * Any filter panel change goes through the full applyFilters path.
	 */
	protected void handleFilterChanged() throws Exception
	{
		applyFilters();
	}

	/**
	 * The index scroller is only managed while the custom fast scroller is off. It shows when the
	 * sort column is Text or ChooseFromTheList and grouping is both enabled and checked in the
	 * filter view.
	 */
	protected void handleIndexScroller()
	{
		if (!_showFastScroller)
		{
			boolean show = false;

			IColumnInfo column = findColumn(_sortFieldMapping);
			if (column!=null)
			{
				ColumnType columnType = column.getColumnType();
				if (columnType == ColumnType.Text || columnType == ColumnType.ChooseFromTheList)
				{
					if (_filterView.isGroupingEnabled() && _filterView.getGroupButtonIsChecked())
					{
						show = true;
					}
				}
			}

			_listView.showIndexScroller(show);
			_listView.updateSections();

			this.invalidate();
		}
	}

	/**
	 * Steps through marked hits without wrapping: with 3 hits at index 2 a down press stays at 2,
	 * and at index 0 an up press stays at 0.
	 */
	protected void handleMarkedItemChangedClicked(boolean goDown)
	{
		if (goDown)
		{
			if (_markedItemIndex < _markedItemSize - 1)
			{
				_markedItemIndex++;
			}
		}
		else
		{
			if (_markedItemIndex > 0)
			{
				_markedItemIndex--;
			}
		}
		selectMarkedItem();
	}

	/**
	 * Returns true when the press is consumed: always in barcode-scan mode or with quick search
	 * disabled, otherwise only when the search panel can toggle.
	 */
	protected boolean handleSearchButtonPressed() throws Exception
	{
		boolean result = false;
		if (_searchAsBarcodeScan)
		{
			handleBarcodeScannerClicked();
			result = true;
		}
		else if (_disableQuickSearch)
		{
			result = true;
		}
		else
		{
			if (isShown() && _presentation != PresentationType.Column && _canSortFilter && _slidingDrawer.getVisibility() == View.VISIBLE)
			{
				openOrCloseSearchPanel();
				result = true;
			}
		}
		return result;
	}

	/**
	 * Up and down move through marked hits while there are any, otherwise through rows.
	 */
	protected void handleSelectedRowChangedClicked(boolean goDown) throws Exception
	{
		if (_markedItemSize > 0)
		{
			handleMarkedItemChangedClicked(goDown);
		}
		else
		{
			selectRow(goDown);
		}
	}

	/**
	 * Takes focus for this control and calls setKeyboardVisibility(true), which hides the search
	 * view's keyboard and shows an attached custom keyboard.
	 */
	protected void hideKeyboard()
	{
		requestFocus();
		setKeyboardVisibility(true);
	}

	/**
	 * The marked panel depends on the measured width, so it is laid out again after a size change.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (changed)
		{
			layoutMarkedPanel();
		}
	}

	/**
	 * The scroller is moved down by the header height while the header is visible.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		int topPadding = _header!=null && _header.getVisibility()==View.VISIBLE?HEADER_HEIGHT:0;
		_listView.setScrollerPaddingTop(topPadding);
	}

	/**
	 * Any window visibility change closes the drawer. When the window becomes visible the scan
	 * listener is registered again, since the activity keeps one listener that another control may
	 * have replaced.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);

		try
		{
			if(_slidingDrawer.isOpen())
			{
				_slidingDrawer.close();
			}
			boolean visible = visibility == View.VISIBLE;
			if(_windowVisibilityChanged!=null)
			{
				_windowVisibilityChanged.windowVisibilityChanged(visible);
			}
			if(_onScanData!=null && visible && _showBarcodeScanner && !_scannerColumns.isEmpty())
			{
				IActivity activity = (IActivity) getContext();
				activity.setOnScanData(_onScanData);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * A multi-filter is split into its controls with consecutive orders: order 5 with three
	 * controls gives 5, 6 and 7. A null order stays null for all of them.
	 */
	private void addFilterItem(IControl control, Integer order) throws Exception
	{
		Integer currentOrder = order;

		if (control instanceof IMultiFilter)
		{
			for (IControl subControl : ((IMultiFilter)control).getFilerControls())
			{
				addSingleFilterItem(subControl, currentOrder);
				if (currentOrder != null)
				{
					currentOrder += 1;
				}
			}
		}
		else
		{
			addSingleFilterItem(control, order);
		}
	}

	private void addSingleFilterItem(IControl filterControl, Integer order)
	{
		FilterDisplayItem businessItem = new FilterDisplayItem(filterControl, order);
		_businessFilterItems.add(businessItem);
	}

	/**
	 * Posted so it runs after layout, when heights are known. The list's top padding becomes the
	 * larger of the first child's height and the container's measured height, or 0 when that child
	 * is hidden or missing.
	 */
	private void adjustListViewTopPadding()
	{
		_additionalContentView.post(new Runnable()
		{
			public void run()
			{
				int topPadding = 0;
				if (_additionalContentView != null)
				{
					View firstChild = _additionalContentView.getChildAt(0);
					if (_additionalContentView.getChildCount() > 0 && firstChild != null && firstChild.getVisibility() == View.VISIBLE)
					{
						_additionalContentView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
						int firstChildHeight = firstChild.getHeight();
						int additionalContentHeight = _additionalContentView.getMeasuredHeight();
						if (firstChildHeight > additionalContentHeight)
						{
							topPadding += firstChildHeight;
						}
						else
						{
							topPadding += additionalContentHeight;
						}
					}
				}
				_listView.setPadding(
						((View) _listView).getPaddingLeft(),
						topPadding,
						((View) _listView).getPaddingRight(),
						((View) _listView).getPaddingBottom());
			}
		});
	}

	/**
	 * Clicks position 0 only when the data source holds exactly one row and the control is
	 * visible.
	 */
	private void autoSelect() throws Exception
	{
		int itemsCount = _dataSource.getRealCount();
		boolean singleItem = itemsCount == 1;

		final boolean shouldSelect = _selectFirstItemIfOnlyOne && singleItem;
		if (this.isVisible() && shouldSelect)
		{
			performFakeItemClick(0);
		}
	}

	/**
	 * Bottom-aligned panel in the main FrameLayout that holds the marked item panel and, for
	 * always-visible keyboards, the keyboard.
	 */
	private ShadowPanel createBottomPanel(Context context)
	{
		ShadowPanel result = new ShadowPanel(context);
		result.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		result.setLayoutParams(params);
		return result;
	}

	/**
	 * Asks the filter view to create business filter items it does not have yet; nothing happens
	 * before it exists.
	 */
	@SuppressWarnings("unused")
	private void createBusinessFilterItems() throws Exception
	{
		if (_filterView != null)
		{
			_filterView.createBusinessFilterItemsIfNotExists();
		}
	}

	/**
	 * Needs the adapter for its type, so it only runs from setDataSource or reloadFilterData. With
	 * default grouping the grouping mapping also becomes the panel's sort mapping.
	 */
	private void createFilterPanel() throws Exception
	{
		_filterView = new FilterView(getContext(), _columns, _dataSource, _slidingDrawer, _businessFilterItems, _adapter.getType(), _groupBy == null, true, _displayWeekNumbers);
		_filterView.setMinItemsCountToQuickSearchDisplay(_minItemCountForQuickSearchDisplay);
		_filterBottomBar.setFilterView(_filterView);
		_slidingDrawer.addContentView(_filterView);
		_filterView.setOnFilterChanged(_filterChanged);
		_filterView.setGrouping(_isDefaultGrouping);

		if (_isDefaultGrouping != null && _isDefaultGrouping)
		{
			_filterView.setSortMapping(_defaultGroupingMapping);
		}
	}

	/**
	 * Arrow button styled as a dark keyboard key and wired to the given listener.
	 */
	private ImageKey createMarkedItemButton(int imageId, int id, OnKeyClickListener keyClickListener)
	{
		ImageKey result = new ImageKey(getContext(), id, imageId);
		result.setButtonStyle(ButtonStyle.KeyboardDark);
		result.setOnKeyClickListener(keyClickListener);
		return result;
	}

	private ImageView createMarkedItemCancelButton(Context context)
	{
		final ImageView result = new ImageView(context);
		result.setScaleType(ImageView.ScaleType.CENTER);
		result.setImageResource(R.drawable.code_x);
		result.setClickable(true);
		result.setOnClickListener(_markedItemCancelButtonClicked);
		return result;
	}

	/**
	 * Builds the marked hits panel, hidden at first, using background and separator colors from
	 * the keyboard themes. Its children are added later by layoutMarkedPanel.
	 */
	private RowPanel createMarkedItemPanel(Context context)
	{
		RowPanel result;
		result = new RowPanel(context);
		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Keyboard, ButtonStyle.KeyboardDark.getStyleId());
		int backgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor);
		controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Keyboard, ButtonStyle.KeyboardLight.getStyleId());
		int separatorColor = (Integer)controlStyle.getProperty(PropertyType.SeparatorColor);
		result.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.HORIZONTAL);
		result.setGravity(Gravity.CENTER_VERTICAL);
		result.setPadding(0, 0, 0, 0);
		result.setVisibility(View.GONE);
		result.setBackgroundColor(backgroundColor);
		result.setClickable(true);
		result.setFirstLineColor(CustomColor.LIST_BOTTOM_PANEL_BACKGROUND);
		result.showSecondLine(false);
		_markedItemUpButton = createMarkedItemButton(R.drawable.arrow_up_white, 1, new OnKeyClickListener()
		{
			public void keyClicked(@NonNull Key key)
			{
				try
				{
					handleSelectedRowChangedClicked(false);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		_markedItemDownButton = createMarkedItemButton(R.drawable.arrow_down_white, 0, new OnKeyClickListener()
		{
			public void keyClicked(@NonNull Key key)
			{
				try
				{
					handleSelectedRowChangedClicked(true);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		_markedItemTextView = createMarkedTextView(context);
		_markedItemCancelButton = createMarkedItemCancelButton(context);

		_markedPanelSeparators = new View[3];
		_markedPanelSeparators[0] = createMarkedItemSeparator(separatorColor);
		_markedPanelSeparators[1] = createMarkedItemSeparator(separatorColor);
		_markedPanelSeparators[2] = createMarkedItemSeparator(separatorColor);
		return result;
	}

	private View createMarkedItemSeparator(int separatorColor)
	{
		View result = new View(getContext());
		result.setBackgroundColor(separatorColor);
		return result;
	}

    //endregion

    //region private methods
    private void initialize(Context context) {
        // Builds the view tree: header, main FrameLayout, additional bottom panel and filter bar
        // stacked vertically, with the list, empty view, text box, drawer and bottom panel layered
        // in the FrameLayout.
        setOrientation(LinearLayout.VERTICAL);

        _mainLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
        Integer backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);
        _listView.setBackgroundColor(backgroundColor);
        _listView.setCacheColorHint(backgroundColor);
        _listView.setDivider(null);
        _listView.setDividerHeight(0);

        // A selector with only a transparent state keeps the list from drawing its own pressed or
        // focused highlight.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        _listView.setSelector(selector);

        _listView.setFastScrollEnabled(true);

        _headerView = new LinearLayout(context);
        _headerView.setOrientation(LinearLayout.VERTICAL);
        _headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // The header and footer containers are attached to the list once; registered views are
        // moved in and out of them later.
        _listView.addHeaderView(_headerView);

        _footerView = new LinearLayout(context);
        _footerView.setOrientation(LinearLayout.VERTICAL);
        _footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        _listView.addFooterView(_footerView);

        _additionalBottomPanel = new LinearLayout(context);
        _additionalBottomPanel.setOrientation(LinearLayout.VERTICAL);
        _additionalBottomPanel.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        _additionalBottomPanel.setVisibility(View.GONE);

        initializeEmptyView();
        handleSlidingDrawerDimensionChanged();

        _scannerItem = new MenuItem(getContext());
        _scannerItem.setName(SCANNER_NAME);
        _scannerItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.hard_czytnik));
        _scannerItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleBarcodeScannerClicked();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        });

        // The scanner item starts in the menu; updateScannerMenuItem removes it once columns show
        // there is nothing to scan.
        _filterMenuItems.add(_scannerItem);
        _menuItems.addAll(0, _filterMenuItems);

        _slidingDrawer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));

        // Before the drawer opens, quick search and the additional bottom panel are switched off;
        // when it closes, the drawer's sort settings are applied and both come back.
        _slidingDrawer.setOnTouchSlidingDrawerListener(new TouchSlidingDrawer.OnTouchSlidingDrawerListener() {
            @Override
            public void onTouchSlidingDrawerOpened(TouchSlidingDrawer slidingDrawer) {
            }

            @Override
            public void onTouchSlidingDrawerBeforeOpen(TouchSlidingDrawer slidingDrawer) {
                if (_filterView != null && !_slidingDrawer.isOpen()) {
                    _filterView.onOpenView();
                }

                if (_filterBottomBar != null) {
                    _filterBottomBar.setQuickSearchFilterEnabled(false);
                }

                if (_isAdditionalBootomPanel) {
                    _additionalBottomPanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTouchSlidingDrawerClosed(TouchSlidingDrawer slidingDrawer) throws Exception {
                handleApplyFilters();

                if (_filterBottomBar != null) {
                    _filterBottomBar.setQuickSearchFilterEnabled(true);
                }

                if (_isAdditionalBootomPanel) {
                    _additionalBottomPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        // The fake text box starts hidden, accepting natural decimal input, and only becomes
        // active through enableEditable or enableFakeTextBox.
        _fakeTextBox = new FakeTextBox(getContext());
        _fakeTextBox.setVisibility(View.GONE);
        _fakeTextBox.setIsDecimal(true);
        _fakeTextBox.setOnlyNatural(true);

        _bottomPanel = this.createBottomPanel(context);
        _markedItemPanel = this.createMarkedItemPanel(context);
        _bottomPanel.addView(_markedItemPanel);

        this.initializeHardwareButtons();

        // Later children of a FrameLayout draw on top, so the drawer covers the list and the
        // bottom panel sits above the drawer.
        _mainLayout.addView((View) _listView);
        _mainLayout.addView(_emptyViewLayout);
        _mainLayout.addView(_fakeTextBox);
        _mainLayout.addView(_slidingDrawer);
        _mainLayout.addView(_bottomPanel);

        // The main layout has weight 1 and takes the height left after the header and the bottom
        // bars.
        this.addView(_header);
        this.addView(_mainLayout);
        this.addView(_additionalBottomPanel);
        this.addView(_filterBottomBar);
    }

    /**
     * Adds the container last in the main FrameLayout, so it draws above the list and is aligned
     * to the top.
     */
    private void initializeAdditionalContent() {
        Context context = getContext();
        _additionalContentView = new LinearLayout(context);
        // Leave room for the header when it is shown
        int topPadding = _header != null && _header.getVisibility() == View.VISIBLE ? HEADER_HEIGHT : 0;
        _additionalContentView.setPadding(0, topPadding, 0, 0);
        FrameLayout.LayoutParams additionalContentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        additionalContentParams.gravity = Gravity.TOP;
        _mainLayout.addView(_additionalContentView, additionalContentParams);
    }

    private Label createMarkedTextView(Context context) {
        Label markedTextView = new Label(context);
        markedTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        markedTextView.setPadding(MARKED_ITEM_PANEL_PADDING, 0, MARKED_ITEM_PANEL_PADDING, 0);
        markedTextView.setTextSize(12);
        markedTextView.setTypeface(1);
        markedTextView.setTextColor(CustomColor.LIST_MARKED_TEXT_COLOR);
        return markedTextView;
    }

    /**
     * Only applies while the empty view is shown; the top padding grows by the additional content
     * height.
     */
    private void handleSlidingDrawerDimensionChanged() {
        if (_emptyViewLayout.getVisibility() == View.VISIBLE) {
            int handlerHeight = this.getSlidingDrawerHeight();
            _emptyView.setPadding(0, EMPTY_VIEW_PADDING + handlerHeight, 0, EMPTY_VIEW_PADDING);
        }
    }

    private void initializeEmptyView() {
        _emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void initializeOrderController() {
        _listView.setDropListener(_orderListDrop);
    }

    /**
     * With scanner columns and the scanner switched on, the activity sends outside scanner data
     * here; otherwise it stops listening. The flag for outside data is set only while the scan is
     * handled and reset in finally, even on failure.
     */
    private void handleEventOnScanData() {
        if (_showBarcodeScanner && !_scannerColumns.isEmpty()) {
            _onScanData = new OnScanData() {
                @Override
                public void scanData(String scannerData) throws Exception {
                    _useOutsideScaner = true;
                    try {
                        handleBarcodeScanned(scannerData, null);
                    } finally {
                        _useOutsideScaner = false;
                    }
                }
            };
            IActivity activity = (IActivity) this.getContext();
            activity.setOnScanData(_onScanData);
        } else {
            IActivity activity = (IActivity) this.getContext();
            activity.setListenningForScaner(false);
        }
    }

    /**
     * Row presentation asks the data source; Column presentation counts columns. Either way an
     * unassigned list button counts as content when list buttons are shown.
     */
    private boolean hasElements() {
        boolean hasElements;
        if (_presentation.equals(PresentationType.Row)) {
            hasElements = _dataSource.hasElements();
        } else {
            hasElements = !_columns.isEmpty();
        }

        if (!hasElements) {
            hasElements = _showListButtons && _adapter.isAnyUnassignedListButton();
        }
        return hasElements;
    }

    /**
     * True when any layout column has ImageCollection type; the loop stops at the first one.
     */
    private boolean hasImageCollectionColumn() {
        boolean value = false;
        Iterator<IColumnInfo> iterator = _columns.iterator();
        while (iterator.hasNext() && !value) {
            IColumnInfo next = iterator.next();
            if (next.getColumnType() == ColumnType.ImageCollection) {
                value = true;
            } else {
                value = false;
            }
        }
        return value;
    }

    /**
     * Also creates _emptyView, which hideList later adds into the returned layout.
     */
    private LinearLayout initEmptyView(Context context) {
        LinearLayout emptyViewLayout = new LinearLayout(context);
        emptyViewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyViewLayout.setOrientation(LinearLayout.VERTICAL);
        _emptyView = new EmptyView(context);
        return emptyViewLayout;
    }

    /**
     * The context must implement IActivity to receive the back and search button handlers.
     */
    private void initializeHardwareButtons() {
        IActivity activity = (IActivity) getContext();
        activity.setOnBackButtonPressed(_backButtonPressed);
        activity.setOnSearchButtonPressed(_searchButtonPressed);
    }

    //region Bottom Panel (MarkedItems)
    private void hideMarkedItemPanel() {
        // Hides the marked panel and clears all marks and selected ids in the adapter, then
        // forgets the hits, so the up and down keys go back to moving between rows.
        _markedItemPanel.setVisibility(View.GONE);
        _adapter.setSelectedItemId(-1);
        _adapter.clearSelectedItemIds();
        _adapter.setMarkedItemId(-1);
        _adapter.notifyDataSetChanged();
        _markedItemSize = 0;
        _markedItemIdList = null;
    }

    private void handleElementFindSecretAction(MotionEvent event) {
        _ssv.getMotion(event);
    }

    /**
     * Handles a row tap. In Row presentation it closes an open drawer or selects the row, raises
     * the click callback and republishes selected objects. It then prepares the fake text box.
     */
    private void handleItemClick(int position, long id) {
        try {
            boolean editable = false;
            String selectedText = "";
            long selId = id;
            // Both flags are taken before the selection changes, so they compare against the
            // previous row.
            boolean itemChanged = _lastSelectedPosition != position;
            boolean editableColumnMappingChange = _adapter.didEditableColumnMappingChanged();

            // Tylko wiersz ID może zmieniać zaznaczenia !!!
            if (_presentation != PresentationType.Column) {
                if (_slidingDrawer != null && _slidingDrawer.isOpen()) {
                    _slidingDrawer.setOpen(false, false);
                } else {
                    if (selId > -1) {
                        if (position != _lastSelectedPosition) {
                            invokeSelectedChanged();
                        }
                        _lastSelectedPosition = position;

                        editable = _adapter.isRowEditable(position, null);
                        selectedText = _adapter.getSelectedText();
                        Pair<Boolean, Integer> pair = _adapter.getSelectedRowDetails();
                        Integer precision = 0;
                        if (pair != null) {
                            precision = pair.second;
                        }
                        _fakeTextBox.setDigitPrecision(precision);
                    }
                    invokeRowClicked(position);
                    this.updateSelectedObjectCollection();
                }
            }

            // The text box is only refilled when the row or its editable column changed, so
            // tapping the same row keeps what was typed.
            if (itemChanged || editableColumnMappingChange) {
                this.enableEditable(editable, selectedText);
            }

            // A highlighted editable value is fully selected so the next key replaces it;
            // otherwise the cursor goes to the end.
            if (_adapter.isEditableHighlighted()) {
                _fakeTextBox.selectAll();
            } else {
                CharSequence text = _fakeTextBox.getText();
                int len = text == null ? 0 : text.length();
                _fakeTextBox.setSelection(len);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Splits on semicolons, so "a;b" gives [a, b]; a null value leaves the list empty.
     */
    private void findExcludedMappingCollection(String columnName) {
        _excludedMappings.clear();
        if (columnName != null) {
            String separator = ";";
            String[] strTemp = columnName.split(separator);

            List<String> fieldMappings = Arrays.asList(strTemp);
            for (String fieldMapping : fieldMappings) {
                _excludedMappings.add(fieldMapping);
            }
        } else {
            _excludedMappings = new ArrayList<String>();
        }
    }

    /**
     * Like enableEditable but used for action button clicks: it checks editability for the given
     * position and ends by detaching the text box from the adapter.
     */
    private void enableFakeTextBox(int position, boolean editable) throws Exception {
        _fakeTextBox.setOnTextChanged(null);
        Pair<Boolean, Integer> pair = _adapter.getSelectedRowDetails();

        if (pair != null) {
            boolean columnIsDecimal = pair.first;
            Integer decimalPrecision = pair.second;
            _fakeTextBox.setDigitPrecision(decimalPrecision);
            _fakeTextBox.setIsDecimal(columnIsDecimal);
        }

        boolean controlEditable = _adapter.isControlEditable(position, null, _fakeTextBox);
        _fakeTextBox.setEnabled(editable && controlEditable);
        _fakeTextBox.invokeFocusChanged(editable && controlEditable);

        String tmpSelectedText = _adapter.getSelectedText();
        _fakeTextBox.setText(tmpSelectedText);

        _adapter.setListEditText(null);

        this.setKeyboardVisibility(editable || _keyboardAlwaysVisible);
        // The listener is attached only after the new text is in place, and the whole value is
        // selected for replacing.
        if (editable && controlEditable) {
            _fakeTextBox.setOnTextChanged(_fakeTextBoxTextChanged);

            int len = tmpSelectedText == null ? 0 : tmpSelectedText.length();
            _fakeTextBox.setSelection(0, len);
        }
    }

    /**
     * CheckableTextBox columns are identified by their check box mapping; all others by their
     * field mapping.
     */
    private String getFieldMapping(IColumnInfo columnInfo) {
        return columnInfo.getColumnType() == ColumnType.CheckableTextBox ? ((CheckableTextColumn) columnInfo).getCheckBoxColumnMapping() : columnInfo.getFieldMapping();
    }

    /**
     * Linear search over filtered rows on the first primary key column as an integer; returns null
     * without a data source, key, items or primary key.
     */
    private DataRow getRowWithKey(Integer key) {
        DataRow row = null;

        if (_dataSource != null && key != null) {
            IData items = _dataSource.getItems();
            if (items != null) {
                List<String> keyColumns = _dataSource.getPrimaryKeys();
                if (!keyColumns.isEmpty()) {
                    String keyColumnName = keyColumns.get(0);
                    DataRowCollection dataRowCollection = items.getData().getRows();
                    int keyColumnIndex = dataRowCollection.getColumnIndex(keyColumnName);

                    Iterator<DataRow> iterator = dataRowCollection.filteredIterator().iterator();
                    while (row == null && iterator.hasNext()) {
                        DataRow dataRow = iterator.next();
                        Integer itemKey = dataRow.getValueAsInt(keyColumnIndex);
                        if (itemKey != null && itemKey.equals(key)) {
                            row = dataRow;
                        }
                    }
                }
            }
        }

        return row;
    }

    /**
     * Loads the decimal settings and text for the selected row, enables the text box only when
     * both the row and the adapter's current control allow editing, and shows the keyboard for
     * editable rows or when it is always visible.
     */
    private void enableEditable(boolean editable, String text) throws Exception {
        _fakeTextBox.setOnTextChanged(null);
        Pair<Boolean, Integer> pair = _adapter.getSelectedRowDetails();

        if (pair != null) {
            boolean columnIsDecimal = pair.first;
            Integer decimalPrecision = pair.second;
            _fakeTextBox.setDigitPrecision(decimalPrecision);
            _fakeTextBox.setIsDecimal(columnIsDecimal);
        }

        _fakeTextBox.setText(text);
        boolean controlEditable = _adapter.isCurrentRowControlEditable(null, _fakeTextBox);

        controlEditable = editable && controlEditable;
        _fakeTextBox.invokeFocusChanged(controlEditable);

        _fakeTextBox.setEnabled(controlEditable);
        this.setKeyboardVisibility(editable || _keyboardAlwaysVisible);

        if (controlEditable) {
            _fakeTextBox.setOnTextChanged(_fakeTextBoxTextChanged);

            int len = text == null ? 0 : text.length();
            _fakeTextBox.setSelection(0, len);
        }

        // Unlike enableFakeTextBox, the text box stays attached to the adapter.
        _adapter.setListEditText(_fakeTextBox);
    }

    //endregion

    //region key handlers
    private void handleSaveClick() throws Exception {
        // Leaves ordering mode and keeps the new order, then restores action bar buttons and
        // filter options and notifies the save and order-closed callbacks.
        _listView.setOrderingEnabled(false);
        _dataSource.clearOrder();
        this.updateActionBarButtonsVisibility(false);
        this.hideSortFilterMenu(false);

        if (_onSaveClicked != null) {
            _onSaveClicked.saveClicked();
        }

        if (_showReorderButton && _onOpenOrderMode != null) {
            _onOpenOrderMode.orderModeClosed();
        }
    }

    private void handleCancelClick() throws Exception {
        // Leaves ordering mode and puts back the order saved by openOrderMode, then refreshes so
        // the rows show that order.
        _listView.setOrderingEnabled(false);
        _dataSource.restoreOrder();
        this.updateActionBarButtonsVisibility(false);
        this.hideSortFilterMenu(false);
        this.refreshAdapter();

        if (_showReorderButton && _onOpenOrderMode != null) {
            _onOpenOrderMode.orderModeCanceled();
        }
    }

    /**
     * Applies the state to the view and notifies the enabled listener; listener failures go to
     * ExceptionHandler.
     */
    private void enable(boolean enable) {
        //invoke parent method
        super.setEnabled(enable);

        //invoke registered method
        try {
            if (_enabledChanged != null)
                _enabledChanged.enabledChanged(enable);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

    }
    //endregion

    //endregion

    private void invokeLongClick(int index)
            throws Exception {

        // The context menu opens before the long-click callback runs.
        if (_contextMenu != null) {
            _contextMenu.show();
        }

        if (_itemLongClicked != null) {
            _itemLongClicked.itemClicked(index);
        }
    }

    /**
     * Rebuilds the marked panel's children. Without a visible keyboard the arrow buttons are
     * included; with one, up and down come from the keyboard.
     */
    private void layoutMarkedPanel() {
        if ((_markedItemPanel != null) && (_markedItemPanel.getVisibility() == VISIBLE)) {
            _markedItemPanel.removeAllViews();

            boolean keyboardVisible = _keyboard != null && _keyboard.isVisible();
            // With a keyboard, its key width is used; otherwise a seventh of the width left after
            // the keyboard free space, so 700 px gives 100 px buttons.
            int button_width = keyboardVisible ? _keyboard.getKeyWidth() : (getMeasuredWidth() - Keyboard.KEYBOARD_FREE_SPACE) / 7;

            if (!keyboardVisible) {
                _markedItemPanel.addView(_markedItemUpButton, new ViewGroup.LayoutParams(button_width, Keyboard.KEY_HEIGHT));
                _markedItemPanel.addView(_markedPanelSeparators[0], new ViewGroup.LayoutParams(Keyboard.KEY_PADDING, Keyboard.KEY_HEIGHT));
                _markedItemPanel.addView(_markedItemDownButton, new ViewGroup.LayoutParams(button_width, Keyboard.KEY_HEIGHT));
                _markedItemPanel.addView(_markedPanelSeparators[1], new ViewGroup.LayoutParams(Keyboard.KEY_PADDING, Keyboard.KEY_HEIGHT));
            }

            _markedItemPanel.addView(_markedItemTextView);
            _markedItemPanel.addView(_markedPanelSeparators[2], new ViewGroup.LayoutParams(Keyboard.KEY_PADDING, Keyboard.KEY_HEIGHT));
            _markedItemPanel.addView(_markedItemCancelButton, new ViewGroup.LayoutParams(button_width, Keyboard.KEY_HEIGHT));
        }
    }

    private void notifyCodeNotFound() {

        notifyToastMessage(BARCODE_NOT_FOUND_MESSAGE);
    }

    /**
     * With a visible keyboard the toast is lifted by the distance from the keyboard top to the
     * screen bottom: a 1920 px screen with the keyboard at 1400 gives 520.
     */
    private void notifyToastMessage(String message) {

        int keyboardOffset = 0;
        if (_keyboard != null && _keyboard.getVisibility() == VISIBLE) {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = ((Activity) getContext()).getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            int[] location = new int[2];
            _keyboard.getLocationOnScreen(location);

            keyboardOffset = displayMetrics.heightPixels - location[1];
        }

        IApplication application = (IApplication) getContext().getApplicationContext();
        application.showNotificationToast(message, keyboardOffset);

    }

    /**
     * Reload steps for refreshWithOldContextData: after-load callback, list or empty view, filters
     * and the refresh callback. Unlike afterDataSourceLoad it keeps columns and the quick filter
     * as they are.
     */
    private void refreshAfterDatasourceContentChanged()
            throws Exception {
        _dataSource.contentChanged();

        if (_afterDataSourceLoaded != null) {
            _afterDataSourceLoaded.afterDataSourceLoaded();
        }

        boolean result = hasElements();
        if (!result) {
            if (_isAutoHidden) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                hideList();
            }
        } else {
            showList();
        }

        reloadFilterData();

        if (_refresh != null) {
            _refresh.refresh();
        }

        _lastSelectedPosition = -1;
    }

    /**
     * Requires the image collection source; the caller checks it before calling.
     */
    private void refreshImageCollectionDataSource()
            throws Exception {

        _imageCollectionDataSource.load();
    }

    /**
     * Refreshes the adapter and clears the selection marker; a hidden list is re-evaluated so new
     * rows show it again.
     */
    private void refreshSameAdapter()
            throws Exception {
        if (_adapter != null) {
            _adapter.refreshAdapter();
        }

        _lastSelectedPosition = -1;

        if (_listView.getVisibility() != VISIBLE) {
            updateListAndEmptyViewVisibility();
        }
    }

    /**
     * Puts back columns removed by the previous load, then removes every column whose mapping is
     * missing from the loaded data. The filter panel is updated only when something was removed.
     */
    private void removeUnusedColumnsFromLayout() {
        if (_unusedInitialColumns.isEmpty() == false) {
            revertInitialColumns();
        }

        Iterator<IColumnInfo> columnsIterator = _columns.iterator();
        IData data = _dataSource.getItems();

        boolean anyColumnExcluded = false;

        if (data != null) {
            DataColumnCollection dataColumns = data.getData().getColumns();
            while (columnsIterator.hasNext()) {
                IColumnInfo column = columnsIterator.next();
                String mapping = column.getFieldMapping();

                if (dataColumns.containsColumn(mapping) == false) {
                    _unusedInitialColumns.add(column);
                    // Removing through the iterator keeps the loop valid; removing from the list
                    // directly while iterating would throw ConcurrentModificationException.
                    columnsIterator.remove();
                    _filterColumns.remove(mapping);
                    if (_quickFilterColumns.contains(column))
                        _quickFilterColumns.remove(column);

                    anyColumnExcluded = true;
                }
            }
        }

        if (anyColumnExcluded) {
            updateAvailableFilters();
        }
    }

    /**
     * Restored columns are added at the end of _columns, and filter mappings are added back
     * without duplicates.
     */
    private void revertInitialColumns() {
        for (IColumnInfo column : _unusedInitialColumns) {
            _columns.add(column);

            if (column.canUserFilter()) {
                String fieldMapping = column.getFieldMapping();
                if (!_filterColumns.contains(fieldMapping)) {
                    _filterColumns.add(fieldMapping);
                }
            }
        }

        _unusedInitialColumns.clear();
    }

    /**
     * Clamps to 0: position 10 with offset 3 selects 7, while position 2 with offset 3 selects 0;
     * a null position is ignored.
     */
    private void scrollToPosition(Integer position, int scrollOffset) {
        if (position != null) {
            _listView.setSelection((position.intValue() - scrollOffset) < 0 ? 0 : (position.intValue() - scrollOffset));
        }
    }

    /**
     * Only the direction of the first sort specification is used; an empty list leaves the
     * direction unchanged.
     */
    private void setSortDirectionFromSpecification(ColumnsData data) {
        List<SortSpecification> specifications = data.getSortSpecification();
        if (!specifications.isEmpty()) {
            SortSpecification specification = specifications.get(0);
            _sortDirection = specification.getSortDirection();
        }
    }

    /**
     * Save and cancel buttons shown in the action bar during ordering mode.
     */
    private void setupBottomButtons() {
        _textButtons = BottomButtonsFactory.createBottomButtons(BottomButtonStyle.Normal, getContext(), false);

        WizardButtons wizardButtons = new WizardButtons(_textButtons, BottomButtonStyle.Normal);
        wizardButtons.setupButtons(WizardButtons.ButtonsMode.SaveCancel);
        wizardButtons.setOnCancelButtonClicked(_cancelClickListener);
        wizardButtons.setOnActionButtonClicked(_saveClickListener);
    }

    /**
     * Without a stored weight or params the given params are returned unchanged.
     */
    private ViewGroup.LayoutParams setupLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams result = params;
        if (_weight != null && params != null) {
            result = new LinearLayout.LayoutParams(params.width, params.height, _weight);
        }
        return result;
    }

    /**
     * Creates the quick filter view once, with columns sorted by the comparator, and removes it
     * when no quick filter columns remain. An existing view is not rebuilt when the columns
     * change.
     */
    private void setupQuickFilterView() {
        if (!_quickFilterColumns.isEmpty()) {
            if (_quickFilterView == null) {
                Collections.sort(_quickFilterColumns, new ColumnFilterItemComparator());
                _quickFilterView = new QuickFilterView(getContext(), _quickFilterColumns, this);
                _quickFilterView.setMinItemCount(_minItemCountForQuickSearchDisplay);
                _filterBottomBar.addQuickFilterView(_quickFilterView);
            }
        } else {
            if (_quickFilterView != null) {
                _filterBottomBar.removeQuickFilterView();
                _quickFilterView = null;
            }
        }
    }

    private void showInvalidCodeError() {
        notifyToastMessage(INVALID_CODE_FORMAT);
    }

    /**
     * Sorts the data rows by the mapping and updates the adapter's sort and grouping state. A
     * missing column falls back to the column mapped "col_1".
     */
    private void sort(String sortFieldMapping, SortDirection sortDirection)
            throws Exception {
        if (_mainColumnMapping == null) {
            _mainColumnMapping = _adapter.getMainColumn();
        }

        // A LinkedHashMap keeps insertion order, so the chosen column is the primary key of the
        // sort and any main column entry is secondary.
        LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortSpecification = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();

        IColumnInfo columnInfo = findColumn(sortFieldMapping);
        if (columnInfo == null) {
            columnInfo = findColumn("col_1");
        }

        ColumnType columnType = columnInfo.getColumnType();

        sortSpecification.put(sortFieldMapping, Pair.create(columnType, sortDirection));

        // When grouping by a ChooseFromTheList column, rows inside each group are also sorted
        // ascending by the main column, unless that column is the sort column itself.
        if (_filterView.isGrouping() && (columnType == ColumnType.ChooseFromTheList)
                && !_mainColumnMapping.equals(sortFieldMapping)) {
            sortSpecification.put(_mainColumnMapping, Pair.create(ColumnType.Unknown, SortDirection.Ascending));
        }

        IData itemsData = _dataSource.getItems();

        itemsData.getData().sortData(sortSpecification);

        _adapter.setSortColumnType(columnType);
        _adapter.setSortDirection(sortDirection);

        _adapter.setIsGrouping(_filterView.isGrouping());
        _adapter.setGroupingMapping(sortFieldMapping);

        // The index scroller depends on the new sort column, so it is updated before the adapter
        // refresh.
        handleIndexScroller();
        refreshSameAdapter();
    }

    /**
     * The action bar custom view must be an IActionBarCustomView. Showing the save and cancel
     * buttons hides menu items and splits the panels 0.5 to 0.5; hiding them gives the left panel
     * everything and re-enables the menu.
     */
    private void updateActionBarButtonsVisibility(boolean visible) {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                IActionBarCustomView customView = (IActionBarCustomView) actionBar.getCustomView();

                if (_textButtons == null) {
                    setupBottomButtons();
                    customView.setRightSectionView(_textButtons);
                }

                customView.setMenuItemsVisible(!visible);

                if (visible) {
                    customView.setLeftAndRightPanelWeight(0.5f, 0.5f);
                } else {
                    customView.setLeftAndRightPanelWeight(1.0f, 0.0f);
                }

                _textButtons.setVisible(visible);
                ((IActivity) activity).setDisableMenu(visible);
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Copies the header text to the title only while the option is on.
     */
    private void updateActionBarTitle() {
        if (_updateActionBarTitle) {
            if (_header != null) {
                String title = _header.getTextValue();
                updateActionBarTitle(title);
            }
        }
    }

    /**
     * Saves the current title before replacing it, but only while the option is on, so
     * setUpdateWindowTitle(false) can restore it. A null title changes nothing.
     */
    private void updateActionBarTitle(String title) {
        if (title != null) {
            if (_inDialog) {
                if (_actionBarCustomView != null) {
                    if (_updateActionBarTitle) {
                        _lastActionBarTitle = _actionBarCustomView.getTitle();
                    }
                    _actionBarCustomView.setTitle(title);
                }
            } else {
                Context context = getContext();
                if (context instanceof IActivity) {
                    if (_updateActionBarTitle) {
                        _lastActionBarTitle = ((IActivity) context).getWindowTitle();
                    }
                } else if (context instanceof Activity) {
                    if (_updateActionBarTitle) {
                        _lastActionBarTitle = ((Activity) context).getTitle().toString();
                    }
                }

                ((Activity) context).setTitle(title);
            }
        }
    }

    /**
     * Refreshes the filter bar and subtitle, then notifies the filter-changed listener.
     */
    private void updateFilterInfo()
            throws Exception {
        _filterBottomBar.updateFilterBottomBar();

        updateHeaderDetails();

        if (_onFilterChanged != null)
            _onFilterChanged.changed();
    }

    /**
     * Counter shown to the user is one-based: index 0 of 3 hits gives "1/3" followed by the
     * translated word.
     */
    private void updateMarkedItemText() {
        String text = (_markedItemIndex + 1) + "/" + _markedItemSize + " " + FOUNDED_TEXT;
        _markedItemTextView.setText(text);
    }

    /**
     * The RowsAmount property change fires only when the count differs from the last published
     * value.
     */
    private void updateRowsInfo() {
        Integer rowsAmount = getRowsAmount();
        if (rowsAmount.compareTo(_rowsAmount) != 0) {
            onPropertyChange("RowsAmount", rowsAmount);
            _rowsAmount = rowsAmount;
        }
    }

    /**
     * Removes the scanner item, then adds it back to both menu lists only when scanning is
     * possible and the quick search view is not showing. The backlight selector is set to the same
     * availability, overwriting setBacklightSelector.
     */
    private void updateScannerMenuItem() {
        boolean backlightSelector = false;
        _menuItems.remove(_scannerItem);
        _filterMenuItems.remove(_scannerItem);

        boolean valid = !_scannerColumns.isEmpty() && _showBarcodeScanner;

        if (valid) {
            if (!_filterBottomBar.isQuickSearchViewVisible()) {
                _menuItems.add(_scannerItem);
                _filterMenuItems.add(_scannerItem);
            }

            backlightSelector = true;
        }

        _backlightSelector = backlightSelector;
    }

    /**
     * Multi-choice only: rebuilds the selected objects from the first primary key of each selected
     * row and publishes SelectedObjectList. A data source without primary keys throws
     * LibraryException.
     */
    private void updateSelectedObjectCollection()
            throws LibraryException {
        if (_multiChoiceCheckBoxEnabled) {
            List<String> primaryKeyMappings = _dataSource.getPrimaryKeys();
            _selectedObjectList.clear();

            if (primaryKeyMappings.size() < 1) {
                throw new LibraryException(Dictionary.getInstance().translate(
                        "9f12bb8f-69dd-43eb-b0ec-f677fb5db921",
                        "Brak mappingu klucza głównego repozytorium.",
                        ContextType.Error));
            } else {
                String primaryColumnMapping = primaryKeyMappings.get(0);

                for (DataRow dataRow : _dataSource.getSelectedItems()) {
                    Object object = dataRow.getValueAsObject(primaryColumnMapping);
                    _selectedObjectList.add(object);
                }

                onPropertyChange("SelectedObjectList", _selectedObjectList);
            }
        }
    }
}
