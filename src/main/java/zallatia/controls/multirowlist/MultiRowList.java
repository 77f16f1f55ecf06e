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

/**
 * A LinearLayout that serves as a list control; it carries the state behind every interface listed
 * here, and the fields below are shared across all of them.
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
     * Like HEADER_HEIGHT above, this is scaled once when the class is initialised. DisplayMeasure
     * must be ready before the class is first touched, and the pixel value does not follow later
     * changes to the display scaling.
     */
    private static final int EMPTY_VIEW_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);

    /**
     * This is a boxed Integer, so it can be null. Any code that unboxes it into an int must handle
     * the null case first.
     */
    public Integer _actionButtonWidth;
    private View[] _markedPanelSeparators;
    //Inner controls IDs
    private static final int INNER_CONTROL_MENU = 1;
    /**
     * The inner control IDs only need to differ from one another. A new inner control needs its
     * own unused value, which would be 10 after the current set.
     */
    private static final int INNER_CONTROL_FILTER_PANEL = 2;
    private static final int INNER_CONTROL_LIST_BUTTON_ROW = 3;
    private static final int INNER_CONTROL_ADDITIONAL_CONTENT_PANEL = 4;
    private static final int INNER_CONTROL_CONTEXT_MENU = 5;
    private static final int INNER_CONTROL_HEADER = 6;
    private static final int INNER_CONTROL_FOOTER = 7;
    private static final int INNER_CONTROL_ABOVE_THE_FILTER_BOTTOM_BAR = 8;
    /**
     * This is the last inner control ID in use.
     */
    private static final int INNER_CONTROL_RIGHT_ON_THE_FILTER_BOTTOM_BAR = 9;
    /**
     * An int field starts at 0, so a fresh instance begins in this state unless it is set
     * elsewhere. Keep this constant at 0 so that default still means NONE.
     */
    private static final int TOUCH_STATE_NONE = 0;
    /**
     * Like the other translated texts below, this is looked up through the Dictionary singleton,
     * keyed by the UUID string, once at class initialisation. The Dictionary has to be ready
     * before then, and the stored text does not change if the language is switched afterwards.
     */
    private static final String FOUNDED_TEXT = Dictionary.getInstance()
            .translate("52131526-828e-436e-81cd-cc4f51e90e5f",
                       "znalezionych",
                       ContextType.UserMessage);
    private static final String BARCODE_NOT_FOUND_MESSAGE = Dictionary.getInstance()
            .translate("70174f06-34be-4070-bed3-d5efc8c25330",
                       "Nie znaleziono elementu o zeskanowanym kodzie.",
                       ContextType.UserMessage);
    private static final String INVALID_CODE_FORMAT = Dictionary.getInstance()
            .translate("8bda3ae1-5ad3-4d1f-85d8-bc89c2bb39b1",
                       "Niepoprawny format zeskanowanego kodu.",
                       ContextType.UserMessage);
    /**
     * This must stay different from TOUCH_STATE_NONE so the two states can be told apart.
     */
    private static final int TOUCH_STATE_X = 1;
    private static final String SCANNER_NAME = Dictionary.getInstance()
            .translate("0229690a-92d2-4f1f-aebf-52173e448f83",
                       "Skanuj kod",
                       ContextType.UserMessage);
    /**
     * The final fields from here to _itemClick must be assigned exactly once in every constructor.
     * Otherwise the class does not compile.
     */
    private final ListViewFactory _factory;
    private final List<View> _footerList;
    private final List<View> _headerList;
    private final List<IColumnInfo> _unusedInitialColumns;
    private final List<String> _filterColumns;
    private final List<FilterDisplayItem> _businessFilterItems;
    private final List<IColumnInfo> _quickFilterColumns;
    private final List<IColumnInfo> _columns;
    private final List<Binding> _bindings;
    private final List<MenuItem> _filterMenuItems;
    private final PropertyChangeHandler _propertyChangeHandler;
    /**
     * This final field has package access, so other classes in this package can read it.
     */
    final int _componentPresentationTypeId;
    /**
     * Because this is a hash set, membership relies on IColumnInfo's equals and hashCode. A column
     * that is added twice is kept only once.
     */
    private final HashSet<IColumnInfo> _scannerColumns;
    private final UUID _guid;
    private final List<MenuItem> _menuItems;
    private final IBinaryService _binaryDataProvider;
    private final IBinaryService _businessBinaryDataProvider;
    private final FrameLayout _mainLayout;
    private final OrderListView.DropListener _orderListDrop;
    private final View.OnClickListener _itemSectionActionButtonClick;
    private final View.OnClickListener _itemActionButtonClick;
    private final AdapterView.OnItemClickListener _itemClick;
    /**
     * This is a boxed Integer, so it can hold null as well as an ID. The same holds for the other
     * Integer fields in this class.
     */
    private Integer _slaveActionButtonBinaryDataId;
    protected SortDirection _sortDirection;
    protected String _sortFieldMapping;
    private Label _markedItemTextView;
    ImageView _markedItemCancelButton;
    private OnTextChanged _fakeTextBoxTextChanged;
    private IListView _listView;
    private List<String> _excludedMappings;
    private DataTableAdapter _adapter;
    private Header _header;
    private LinearLayout _footerView;
    private boolean _isDatasourceExtensionIgnored;
    private boolean _isPrintMode;
    private boolean _hideHeaderInPrintMode;
    private String _rowStyleMapping;
    private SwipeMenuLayout _touchView;
    private OnServerRuleCheck _serverRuleCheck;
    private boolean _hideFilterOptions;
    private String _isRowEditableMapping;
    private String _isEditFromRestrictionEditableMapping;
    private OnScanData _onScanData;
    private OnOpenOrderMode _onOpenOrderMode;
    /**
     * This field holds 0 until it is assigned, and 0 is also a real list position. A fresh
     * instance therefore cannot be told apart from one whose first row was chosen.
     */
    private int _lastSelectedPosition;
    private int _rowsAmount;
    private Object _value;
    private String _greyedOutMapping;
    private String _groupBy;
    private String _overGroupBy;
    /**
     * This is a three-state Boolean whose null value means neither true nor false. Unboxing it
     * while it is null throws a NullPointerException, and the same applies to
     * _showListRecordsCount, _hardVisible and _hardEnabled.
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
    private int _markedItemIndex;
    private List<Integer> _markedItemIdList;
    private FakeTextBox _fakeTextBox;
    private View.OnClickListener _markedItemCancelButtonClicked;
    private OnKeyClickListener _keyboardUpKeyClicked;
    private OnKeyClickListener _keyboardDownKeyClicked;
    private int _markedItemSize;
    private OnSorted _sorted;
    private boolean _canNotifyOnSorted;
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
    private AdapterView.OnItemLongClickListener _itemLongClick;
    private LinearLayout _contentLayout;
    private LinearLayout _additionalContentView;
    private LinearLayout _additionalBottomPanel;
    private View _emptyView;
    private LinearLayout _emptyViewLayout;
    private boolean _multiChoiceCheckBoxEnabled;
    private boolean _canShowListRecordsCount;
    /**
     * This three-state Boolean sits alongside the plain _canShowListRecordsCount flag. Reading it
     * as a primitive while it is null throws.
     */
    private Boolean _showListRecordsCount;
    private Integer _minItemCountForQuickSearchDisplay;
    private ContextMenu _contextMenu;
    private boolean _canSortFilter;
    private boolean _hasContextMenu;
    private String _technicalRowMapping;
    private boolean _disableQuickSearch;
    private boolean _backlightSelector;
    private boolean _displayWeekNumbers;
    private boolean _inDialog;
    private LinearLayout _headerView;
    private boolean _canBeEnabled;
    private boolean _useOutsideScaner;
    private TouchSlidingDrawer _slidingDrawer;
    private boolean _refreshInBackground;
    private boolean _showBarcodeScanner;
    private View.OnClickListener _barcodeScannerOpen;
    private MenuItem _scannerItem;
    private Unit _minWidth;
    private Unit _minHeight;
    private boolean _enabled;
    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
    private boolean _searchAsBarcodeScan;
    private boolean _searchChanged;
    private boolean _isAutoHidden;
    private String _columnLayoutColumnMapping;
    private String _barCodeScannerPattern;
    private OnSelectedChanged _selectedChanged;
    private boolean _isAdditionalBootomPanel;
    private List<Object> _selectedObjectList;
    private OffsetValue _margin;
    private Float _weight;
    private OnSwipeListener _onSwipeListener;
    private OnMenuStateChangeListener _onMenuStateChangeListener;
    private QuickSearchView _searchView;
    private boolean _showActionButtonSeparator;
    private String _lastActionBarTitle;
    private boolean _updateActionBarTitle;
    private ActionBarCustomView _actionBarCustomView;
    private ContextActionPresentationType _contextActionPresentationType;
    private ContextMenu _contextMenuForSwipeMenu;
    private int _listStyle;
    private PresentationType _presentation;
    private OnFiltered _filtered;
    private boolean _canNotifyOnFiltered;
    private OnSaveClicked _onSaveClicked;
    private View.OnClickListener _saveClickListener;
    private View.OnClickListener _cancelClickListener;
    private BottomButtons _textButtons;
    private boolean _keyboardAlwaysVisible;
    /**
     * Together with _hardEnabled, this field is a Boolean rather than a boolean, so null stays
     * separate from false. Any check on either field must test for null before it unboxes.
     */
    private Boolean _hardVisible;
    private Boolean _hardEnabled;
    private boolean _hideLastRowDivider;
    private Keyboard _keyboard;
    private Integer _nameColumnWidthInColumnPresentation;
    private String _contextMenuMapping;
    private boolean _searchPanelAlwaysVisible;
    private float _downX;
    private int _touchState;
    private int _touchPosition;
    private float _downY;
    private int _previousRowCount;
    private RowPanel _markedItemPanel;
    private OnCreateCustomAdapter _createCustomAdapter;
    private boolean _wasSwipeMenuOpened;
    private boolean _centerVerticalContent;
    private boolean _showListButtons;
    private boolean _showListButtonsOnTheSectionTop;
    private boolean _showFastScroller;
    private OnScannedCode _scannedCode;
    private boolean _disableFastClicking;
    private boolean _showSelector;
    private OnActivityResult _barcodeScannerClosed;
    private OnItemClicked _itemActionButtonClicked;
    private boolean _actionButtonEnabled;
    private OnSearchButtonPressed _searchButtonPressed;
    private OnBackButtonPressed _backButtonPressed;
    /**
     * This is a separate field from _backButtonPressed even though it has the same type. The two
     * hold independent listeners.
     */
    private OnBackButtonPressed _onBackButtonPressed;
    private SecretSearchView _ssv;
    private IDataSource _dataSource;
    private boolean _showReorderButton;
    private OnFoundedItem _foundedItem;
    private OnScannedCodeFound _scannedCodeFound;
    private OnValueChanged _slidingDrawerDimensionChanged;
    private OnValueChanged _sectionsChanged;
    private boolean _actionButtonSeparatorWasVisible;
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
    private OnFilterChanged _filterChanged;
    private FilterView _filterView;
    private ShadowPanel _bottomPanel;
    private IDataSource _imageCollectionDataSource;
    /**
     * This type is written with its full package name because it is not imported.
     */
    private zallatia.controls.multirowlist.imagecollection.IImageCollectionProvider _imageCollectionProvider;
    // endregion

    private static final int MARKED_ITEM_PANEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(6);
}
