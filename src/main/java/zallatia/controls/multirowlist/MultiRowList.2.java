package zallatia.controls.multirowlist;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityResult;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnSearchButtonPressed;
import zallatia.common.SortDirection;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.Header;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnSingleItemClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.keyboard.Key;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.keyboard.OnKeyClickListener;
import zallatia.controls.list.IListView;
import zallatia.controls.list.ListType;
import zallatia.controls.list.ListViewFactory;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.multirowlist.filter.SecretSearchView;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;
import zallatia.controls.ordercontrol.OrderListView;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Compound list control that combines a list view, a header, a quick-search bar in a filter bottom
 * bar, a sliding drawer, an empty-view layout and a secret search view. It also keeps the column,
 * filter, scanner and selection state that ties them to a data source.
 */
public class MultiRowList extends LinearLayout implements IBindingSupport, IControl, IMenuSupport, IControlContainer,
        IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch, IActionBarUpdate, IListWithQuickFilter,
        IDataSourceComponent, KeyboardSupport
{
    private String _mainColumnMapping;
    private ColumnType _defaultSortColumnType;
    private boolean _enabled = true;
    private boolean _canBeEnabled = true;
    protected SortDirection _sortDirection = SortDirection.Ascending;
    private final View.OnClickListener _itemActionButtonClick;
    /**
     * -1 means no row count has been recorded yet.
     */
    private int _previousRowCount = -1;

    private DataTableAdapter _adapter;
    private String _barCodeScannerPattern;
    private IDataSource _dataSource;
    private String _defaultGroupingMapping;
    private boolean _disableQuickSearch;
    private boolean _hideFilterOptions;
    private Boolean _isDefaultGrouping;
    private OnItemClicked _itemActionButtonClicked;
    private OnItemClicked _sectionActionButtonClicked;
    private boolean _showBarcodeScanner;
    private final List<Binding> _bindings = new ArrayList<>();
    private final List<FilterDisplayItem> _businessFilterItems = new ArrayList<>();
    private final List<IColumnInfo> _columns = new ArrayList<>();
    private final ListViewFactory _factory = new ListViewFactory();
    private final List<String> _filterColumns = new ArrayList<>();
    private final List<MenuItem> _filterMenuItems = new ArrayList<>();
    private final List<View> _footerList = new ArrayList<>();
    private final UUID _guid = UUID.randomUUID();
    private final List<View> _headerList = new ArrayList<>();
    private final List<MenuItem> _menuItems = new ArrayList<>();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    private final List<IColumnInfo> _unusedInitialColumns = new ArrayList<>();
    private boolean _actionButtonSeparatorWasVisible = true;
    private boolean _canNotifyOnFiltered = true;
    private boolean _canNotifyOnSorted = true;
    private boolean _canShowListRecordsCount = true;
    private boolean _canSortFilter = true;
    private ContextActionPresentationType _contextActionPresentationType = ContextActionPresentationType.LongClick;
    private boolean _disableFastClicking = true;
    private List<String> _excludedMappings = new ArrayList<>();
    /**
     * -1 means no row has been selected yet. Click handlers compare against it so that
     * invokeSelectedChanged fires only when the position actually changes.
     */
    private int _lastSelectedPosition = -1;
    private PresentationType _presentation = PresentationType.Row;
    private final View.OnClickListener _itemSectionActionButtonClick;
    private List<Object> _selectedObjectList = new ArrayList<>();
    private boolean _showActionButtonSeparator = true;
    private boolean _showListButtons = true;
    private boolean _showSelector = true;
    private final AdapterView.OnItemClickListener _itemClick;
    /**
     * Fixed once in the constructor from the list type: Simple lists use MultiRowSimpleList, every
     * other type uses MultiRowList.
     */
    final int _componentPresentationTypeId;
    private final FrameLayout _mainLayout;
    private IListView _listView;
    private Header _header;
    private final IBinaryService _binaryDataProvider;
    private final IBinaryService _businessBinaryDataProvider;
    private QuickSearchView _searchView;
    private FilterBottomBar _filterBottomBar;
    private TouchSlidingDrawer _slidingDrawer;
    private LinearLayout _emptyViewLayout;
    private SecretSearchView _ssv;

    public MultiRowList(final Context context, final IBinaryService binaryDataProvider,
                        final IBinaryService businessBinaryDataProvider, final ListType listType)
    {
        super(context);

        // Handles the action button on a section row. The clicked view must carry the row position
        // as its id and the DataRow as its tag.
        _itemSectionActionButtonClick = new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                try
                {
                    hideKeyboard();

                    // The marked-item panel is closed before the row is selected.
                    if(_markedItemCancelButtonClicked != null)
                    {
                        _markedItemCancelButtonClicked.onClick(view);
                    }

                    final int position = view.getId();
                    final DataRow item = (DataRow) view.getTag();
                    // Selection is always replaced, never extended: exactly one item is selected
                    // after the click.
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
        // Handles the per-row action button. As with the section button, the position comes from
        // the view id and the DataRow from its tag.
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
                        // A copy of the selection is taken before the callback runs. If the
                        // callback clears or changes the selection, the previous selection is put
                        // back. Nothing is restored when the copy is empty.
                        List<Object> selectedItems = new ArrayList<>(getSelectedObjectList());
                        _itemActionButtonClicked.itemClicked(position);
                        if (!selectedItems.isEmpty())
                        {
                            setSelectedObjectList(selectedItems);
                        }
                    }
                    // The row's editability is read after the callback, so the fake text box
                    // reflects any change the callback made.
                    boolean rowIsEditable = _adapter.isRowEditable(position, null);
                    enableFakeTextBox(position, rowIsEditable);
                    _lastSelectedPosition = position;
                } catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        };
        _itemClick = new OnSingleItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
            {
                // When fast clicking is disabled, the click goes through the
                // OnSingleItemClickListener base handling. Otherwise every click is handled
                // directly.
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

        // The list view built below and the presentation id chosen here both depend on the same
        // list type.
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
        // Runs right after _listView is built, before the header, search view and drawer exist.
        initializeOrderController();
        _header = new Header(context);
        _binaryDataProvider = binaryDataProvider;
        _businessBinaryDataProvider = businessBinaryDataProvider;
        _searchView = new QuickSearchView(getContext(), this, false);
        // Field initializers run before this constructor body even though they are declared
        // further down, so _scannerColumns and _barcodeScannerOpen are already set here.
        // _scannerColumns is still empty at this point, so the scanner button starts hidden.
        // addColumnCollection updates it later through updateScannerMenuItem.
        _searchView.showScannerButton(!_scannerColumns.isEmpty() && _showBarcodeScanner);
        _searchView.setBarcodeScannerOpen(_barcodeScannerOpen);
        _filterBottomBar = new FilterBottomBar(context);
        _filterBottomBar.addQuickSearchView(_searchView);
        _slidingDrawer = new TouchSlidingDrawer(context);
        _slidingDrawer.setDimensionChanged(_slidingDrawerDimensionChanged);
        _emptyViewLayout = initEmptyView(context);
        _ssv = new SecretSearchView(context, this);

        // Runs last, once every child component above exists.
        initialize(context);
    }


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
    /**
     * Always returns true, so the long click is consumed and no regular click follows it in the
     * same gesture.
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
                    // While the filter drawer is open, a long click only closes it and leaves the
                    // selection untouched.
                    if (_slidingDrawer != null && _filterBottomBar.isVisible() && _slidingDrawer.isOpen())
                    {
                        _slidingDrawer.setOpen(false, false);
                    } else
                    {
                        // Rows with an id of -1 have no backing item and are not selected.
                        if (id > -1)
                        {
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
                // Called in every case. In Column presentation, or when no row was hit, it
                // receives false and an empty text.
                enableEditable(rowIsEditable, text);
            } catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };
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
    private OnTextChanged _fakeTextBoxTextChanged = new OnTextChanged()
    {
        @Override
        public void changed(String text) throws Exception
        {
            _adapter.textChanged(text);
        }
    };
    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
    {
        @Override
        public boolean pressed()
        {
            return handleBackButtonPressed();
        }
    };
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
    private OnFilterChanged _filterChanged = new OnFilterChanged()
    {
        @Override
        public void changed() throws Exception
        {
            handleFilterChanged();
        }
    };
    private OnValueChanged _sectionsChanged = new OnValueChanged()
    {
        @Override
        public void valueChanged() throws Exception
        {
            handleIndexScroller();
        }
    };
    /**
     * Returns true only when the back press was consumed by closing an open drawer.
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
    private OnSearchButtonPressed _searchButtonPressed = new OnSearchButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            return handleSearchButtonPressed();
        }
    };
    private OnValueChanged _slidingDrawerDimensionChanged = new OnValueChanged()
    {
        @Override
        public void valueChanged() throws Exception
        {
            handleSlidingDrawerDimensionChanged();
        }
    };
    private OnActivityResult _barcodeScannerClosed = new OnActivityResult()
    {
        @Override
        public void closed(int requestCode, int resultCode, Intent data) throws Exception
        {
            handleBarcodeScannerClosed(resultCode, data);
        }
    };

    private final HashSet<IColumnInfo> _scannerColumns = new HashSet<>();
    private final List<IColumnInfo> _quickFilterColumns = new ArrayList<>();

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
            inRange = !(rawX < x || rawX > x + viewWidth || rawY < y || rawY > y + viewHeight);
        }
        return inRange;
    }

    @Override
    public void addBinding(Binding binding)
    {
        _bindings.add(binding);
    }

    public void addColumn(IColumnInfo column)
    {
        _columns.add(column);
    }

    public void addColumnCollection(ColumnsData columnsData)
    {
        // Replaces the main column mapping and adds this collection's columns to the filter,
        // quick-filter and scanner column lists.
        if (_presentation.equals(PresentationType.Row) || columnsData != null)
        {
            boolean hasBarcodeScannerMapping = (_barCodeScannerPattern != null);
            // The main column is recomputed for each collection. The first column marked as main
            // wins.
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
                // A column is a scanner column only when its barcode find type is positive. When a
                // scanner pattern is set, the column must also have a barcode mapping. When no
                // pattern is set, it must have none.
                if ((barcodeType > 0) && (hasBarcodeScannerMapping == (fieldBarcodeMapping != null)))
                {
                    _scannerColumns.add(item);
                }

                if ((_mainColumnMapping == null) && item.isMainColumn())
                    _mainColumnMapping = fieldMapping;

                // A null _isDefaultGrouping means no default grouping has been found yet. The
                // first column marked as default grouping fixes the grouping mapping and sort
                // column type, and later ones are ignored.
                if (_isDefaultGrouping == null && item.isDefaultGrouping())
                {
                    _isDefaultGrouping = item.isDefaultGrouping();
                    _defaultGroupingMapping = item.getFieldMapping();
                    _defaultSortColumnType = item.getColumnType();
                }

                // Excluded mappings are still registered as filter, scanner, main and grouping
                // columns above. They are only kept out of the displayed _columns.
                if (_excludedMappings.contains(fieldMapping))
                    continue;
                _columns.add(item);
            }

            // The data source receives the filter columns only if it is already assigned when this
            // runs.
            if (_dataSource != null)
            {
                _dataSource.setFilterColumns(_filterColumns);
            }

            setSortDirectionFromSpecification(columnsData);
            // Both the sort/filter option and the search option are hidden whenever
            // _hideFilterOptions is set.
            _filterBottomBar.setSortFilterVisible(!_hideFilterOptions && _canSortFilter);
            _filterBottomBar.setSearchVisible(!_hideFilterOptions && !_disableQuickSearch);
            updateScannerMenuItem();
            handleEventOnScanData();
        }
    }

    @Override
    public void addColumnToControl(IColumnInfo columnInfo)
    {
        // Duplicates are skipped using the column's equals. A column already present does not add
        // its filter mapping a second time.
        if (!_columns.contains(columnInfo))
        {
            _columns.add(columnInfo);
            if (columnInfo.canUserFilter())
            {
                _filterColumns.add(columnInfo.getFieldMapping());
            }
        }
    }
}
