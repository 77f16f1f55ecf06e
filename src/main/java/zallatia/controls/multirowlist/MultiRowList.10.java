package zallatia.controls.multirowlist;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.Header;
import zallatia.controls.IApplication;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.BottomButtonsFactory;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.keyboard.ImageKey;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.list.IListView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.ColumnFilterItemComparator;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickFilterView;
import zallatia.controls.wizard.WizardButtons;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * List control that binds an IDataSource to rows, with filtering, quick search, barcode scanning,
 * sorting and a multi-choice mode whose chosen primary keys are published as "SelectedObjectList".
 */
public class MultiRowList
        extends LinearLayout
        implements IBindingSupport, IControl, IMenuSupport, IControlContainer, IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch, IActionBarUpdate,
        IListWithQuickFilter, IDataSourceComponent, KeyboardSupport {

    /**
     * Translated once, when the class loads, through the Dictionary singleton.
     */
    private static final String BARCODE_NOT_FOUND_MESSAGE =
            Dictionary.getInstance().translate(
                    "70174f06-34be-4070-bed3-d5efc8c25330",
                    "Nie znaleziono elementu o zeskanowanym kodzie.",
                    ContextType.UserMessage);

    private static final String INVALID_CODE_FORMAT =
            Dictionary.getInstance().translate(
                    "8bda3ae1-5ad3-4d1f-85d8-bc89c2bb39b1",
                    "Niepoprawny format zeskanowanego kodu.",
                    ContextType.UserMessage);

    private static final String FOUNDED_TEXT =
            Dictionary.getInstance().translate(
                    "52131526-828e-436e-81cd-cc4f51e90e5f",
                    "znalezionych",
                    ContextType.UserMessage);

    private IDataSource _dataSource;
    private IDataSource _imageCollectionDataSource;
    private MenuItem _scannerItem;
    private boolean _showBarcodeScanner;
    private boolean _backlightSelector;
    private ContextMenu _contextMenu;
    private OnItemClicked _itemLongClicked;
    private String _mainColumnMapping;
    protected SortDirection _sortDirection;
    private OnFilterChanged _onFilterChanged;
    private Integer _minItemCountForQuickSearchDisplay;
    private final HashSet<IColumnInfo> _scannerColumns;
    private final List<IColumnInfo> _quickFilterColumns;
    private final List<IColumnInfo> _columns;
    private final List<IColumnInfo> _unusedInitialColumns;
    private final List<String> _filterColumns;
    private final List<MenuItem> _menuItems;
    private final List<MenuItem> _filterMenuItems;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private boolean _isAutoHidden;
    private OnRefresh _refresh;
    private ImageKey _markedItemUpButton;
    private ImageKey _markedItemDownButton;
    private View[] _markedPanelSeparators;
    private Label _markedItemTextView;
    private RowPanel _markedItemPanel;
    ImageView _markedItemCancelButton;
    private int _markedItemIndex;
    private int _markedItemSize;
    private int _lastSelectedPosition;
    private List<Object> _selectedObjectList;
    private boolean _multiChoiceCheckBoxEnabled;
    private View.OnClickListener _saveClickListener;
    private View.OnClickListener _cancelClickListener;
    private BottomButtons _textButtons;
    private ActionBarCustomView _actionBarCustomView;
    private boolean _inDialog;
    private String _lastActionBarTitle;
    private boolean _updateActionBarTitle;
    private FilterView _filterView;
    private QuickFilterView _quickFilterView;
    private Header _header;
    private IListView _listView;
    private FilterBottomBar _filterBottomBar;
    private Keyboard _keyboard;
    private DataTableAdapter _adapter;
    private Float _weight;
    private int _rowsAmount;

    private void invokeLongClick(int index)
            throws Exception {

        // The context menu opens before the long-click handler runs, and both run when both are
        // set.
        if (_contextMenu != null) {
            _contextMenu.show();
        }

        if (_itemLongClicked != null) {
            _itemLongClicked.itemClicked(index);
        }
    }

    private void layoutMarkedPanel() {
        if ((_markedItemPanel != null) && (_markedItemPanel.getVisibility() == VISIBLE)) {
            // Children are re-added on every layout pass; clearing first stops Android from
            // throwing on a view that already has a parent.
            _markedItemPanel.removeAllViews();

            boolean keyboardVisible = _keyboard != null && _keyboard.isVisible();
            // Buttons match the keyboard key width when the keyboard shows. Otherwise the width
            // left after KEYBOARD_FREE_SPACE is split in seven with integer division, e.g. 700 px
            // left gives 100 px buttons.
            int button_width = keyboardVisible ? _keyboard.getKeyWidth() : (getMeasuredWidth() - Keyboard.KEYBOARD_FREE_SPACE) / 7;

            // The up/down arrows and their separators are added only while the keyboard is hidden.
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

    private void notifyToastMessage(String message) {

        int keyboardOffset = 0;
        if (_keyboard != null && _keyboard.getVisibility() == VISIBLE) {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The context must be an Activity, or this cast throws.
            WindowManager windowManager = (WindowManager) ((Activity) getContext()).getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            int[] location = new int[2];
            _keyboard.getLocationOnScreen(location);

            // Distance from the keyboard's top edge to the screen bottom, e.g. 1920 px screen with
            // keyboard top at 1400 gives 520. The toast is lifted by it; with no keyboard it stays
            // 0.
            keyboardOffset = displayMetrics.heightPixels - location[1];
        }

        // The application context must implement IApplication.
        IApplication application = (IApplication) getContext().getApplicationContext();
        application.showNotificationToast(message, keyboardOffset);

    }

    private void refreshAfterDatasourceContentChanged()
            throws Exception {
        // The data source is notified before the load callback, so the callback and hasElements()
        // see the new content.
        _dataSource.contentChanged();

        if (_afterDataSourceLoaded != null) {
            _afterDataSourceLoaded.afterDataSourceLoaded();
        }

        boolean result = hasElements();
        if (!result) {
            // An empty list is hidden completely when auto-hidden; otherwise the control stays and
            // only the list part is hidden.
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

        // -1 marks that no earlier selection is remembered after a reload.
        _lastSelectedPosition = -1;
    }

    private void refreshImageCollectionDataSource()
            throws Exception {

        _imageCollectionDataSource.load();
    }

    private void refreshSameAdapter()
            throws Exception {
        if (_adapter != null) {
            _adapter.refreshAdapter();
        }

        _lastSelectedPosition = -1;

        // The list/empty view visibility is recomputed only while the list is not visible.
        if (_listView.getVisibility() != VISIBLE) {
            updateListAndEmptyViewVisibility();
        }
    }

    private void removeUnusedColumnsFromLayout() {
        // Columns dropped for the previous data set are restored first, so a column absent once
        // does not stay hidden when later data has it. Restored columns go to the end of _columns.
        if (_unusedInitialColumns.isEmpty() == false) {
            revertInitialColumns();
        }

        Iterator<IColumnInfo> columnsIterator = _columns.iterator();
        IData data = _dataSource.getItems();

        boolean anyColumnExcluded = false;

        // With no data nothing is excluded, so every column stays after the restore above.
        if (data != null) {
            DataColumnCollection dataColumns = data.getData().getColumns();
            while (columnsIterator.hasNext()) {
                IColumnInfo column = columnsIterator.next();
                String mapping = column.getFieldMapping();

                if (dataColumns.containsColumn(mapping) == false) {
                    _unusedInitialColumns.add(column);
                    // Removal goes through the iterator to avoid ConcurrentModificationException.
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

    private void revertInitialColumns() {
        for (IColumnInfo column : _unusedInitialColumns) {
            _columns.add(column);

            // Only columns the user may filter rejoin the filter list, and never twice.
            if (column.canUserFilter()) {
                String fieldMapping = column.getFieldMapping();
                if (!_filterColumns.contains(fieldMapping)) {
                    _filterColumns.add(fieldMapping);
                }
            }
        }

        _unusedInitialColumns.clear();
    }

    private void scrollToPosition(Integer position, int scrollOffset) {
        if (position != null) {
            // Scrolls offset rows above the target, clamped at 0: position 3 with offset 5 selects
            // 0, position 10 with offset 2 selects 8. A null position does nothing.
            _listView.setSelection((position.intValue() - scrollOffset) < 0 ? 0 : (position.intValue() - scrollOffset));
        }
    }

    private void setSortDirectionFromSpecification(ColumnsData data) {
        List<SortSpecification> specifications = data.getSortSpecification();
        // Only the first specification sets the direction; an empty list keeps the current one.
        if (!specifications.isEmpty()) {
            SortSpecification specification = specifications.get(0);
            _sortDirection = specification.getSortDirection();
        }
    }

    private void setupBottomButtons() {
        _textButtons = BottomButtonsFactory.createBottomButtons(BottomButtonStyle.Normal, getContext(), false);

        WizardButtons wizardButtons = new WizardButtons(_textButtons, BottomButtonStyle.Normal);
        wizardButtons.setupButtons(WizardButtons.ButtonsMode.SaveCancel);
        wizardButtons.setOnCancelButtonClicked(_cancelClickListener);
        wizardButtons.setOnActionButtonClicked(_saveClickListener);
    }

    private ViewGroup.LayoutParams setupLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.LayoutParams result = params;
        // A weight is applied by wrapping the size in LinearLayout params; null params are
        // returned as they are.
        if (_weight != null && params != null) {
            result = new LinearLayout.LayoutParams(params.width, params.height, _weight);
        }
        return result;
    }

    private void setupQuickFilterView() {
        if (!_quickFilterColumns.isEmpty()) {
            // The view is built and its columns sorted only once; later changes to a non-empty
            // list do not rebuild it. An emptied list removes it.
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

    private void sort(String sortFieldMapping, SortDirection sortDirection)
            throws Exception {
        // The main column is read from the adapter on first sort and then kept.
        if (_mainColumnMapping == null) {
            _mainColumnMapping = _adapter.getMainColumn();
        }

        LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortSpecification = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();

        IColumnInfo columnInfo = findColumn(sortFieldMapping);
        if (columnInfo == null) {
            // For an unknown mapping the type comes from "col_1", but the sort key stays the
            // requested mapping.
            columnInfo = findColumn("col_1");
        }

        ColumnType columnType = columnInfo.getColumnType();

        sortSpecification.put(sortFieldMapping, Pair.create(columnType, sortDirection));

        // When grouping by a ChooseFromTheList column, the main column is a second ascending key.
        // LinkedHashMap keeps the requested column first. Sorting by the main column itself adds
        // nothing, since a second put would replace the first pair.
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

        // The index scroller is updated before the adapter refresh redraws the rows.
        handleIndexScroller();
        refreshSameAdapter();
    }

    private void updateActionBarButtonsVisibility(boolean visible) {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                IActionBarCustomView customView = (IActionBarCustomView) actionBar.getCustomView();

                // Buttons are created once and put into the right section on first use.
                if (_textButtons == null) {
                    setupBottomButtons();
                    customView.setRightSectionView(_textButtons);
                }

                customView.setMenuItemsVisible(!visible);

                // Visible buttons take half the bar; hidden ones give the whole bar to the left
                // panel.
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

    private void updateActionBarTitle() {
        if (_updateActionBarTitle) {
            if (_header != null) {
                String title = _header.getTextValue();
                updateActionBarTitle(title);
            }
        }
    }

    private void updateActionBarTitle(String title) {
        if (title != null) {
            if (_inDialog) {
                if (_actionBarCustomView != null) {
                    if (_updateActionBarTitle) {
                        _actionBarCustomView.getTitle();
                    }
                    _actionBarCustomView.setTitle(title);
                }
            } else {
                Context context = getContext();
                if (context instanceof IActivity) {
                    if (_updateActionBarTitle) {
                        // The current title is saved only when title updating is on, so it can be
                        // restored later.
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

    private void updateFilterInfo()
            throws Exception {
        _filterBottomBar.updateFilterBottomBar();

        updateHeaderDetails();

        if (_onFilterChanged != null)
            _onFilterChanged.changed();
    }

    private void updateMarkedItemText() {
        // Index is zero-based and shown one-based: index 0 of 3 shows "1/3" and the found text.
        String text = (_markedItemIndex + 1) + "/" + _markedItemSize + " " + FOUNDED_TEXT;
        _markedItemTextView.setText(text);
    }

    private void updateRowsInfo() {
        Integer rowsAmount = getRowsAmount();
        // A property change fires only when the count differs from the last one published.
        if (rowsAmount.compareTo(_rowsAmount) != 0) {
            onPropertyChange("RowsAmount", rowsAmount);
            _rowsAmount = rowsAmount;
        }
    }

    private void updateScannerMenuItem() {
        boolean backlightSelector = false;
        // Removed first so the item is never listed twice; removing an absent item does nothing.
        _menuItems.remove(_scannerItem);
        _filterMenuItems.remove(_scannerItem);

        boolean valid = !_scannerColumns.isEmpty() && _showBarcodeScanner;

        if (valid) {
            // The menu item is left out while the quick search view shows, yet the selector
            // backlight stays on whenever scanning is valid.
            if (!_filterBottomBar.isQuickSearchViewVisible()) {
                _menuItems.add(_scannerItem);
                _filterMenuItems.add(_scannerItem);
            }

            backlightSelector = true;
        }

        _backlightSelector = backlightSelector;
    }

    private void updateSelectedObjectCollection()
            throws LibraryException {
        // Selection is tracked only in multi-choice checkbox mode.
        if (_multiChoiceCheckBoxEnabled) {
            List<String> primaryKeyMappings = _dataSource.getPrimaryKeys();
            // Cleared before the key check, so the list is empty if the exception is thrown.
            _selectedObjectList.clear();

            if (primaryKeyMappings.size() < 1) {
                throw new LibraryException(Dictionary.getInstance().translate(
                        "9f12bb8f-69dd-43eb-b0ec-f677fb5db921",
                        "Brak mappingu klucza głównego repozytorium.",
                        ContextType.Error));
            } else {
                // Only the first primary key is stored per row, even when the key has more
                // columns.
                String primaryColumnMapping = primaryKeyMappings.get(0);

                for (DataRow dataRow : _dataSource.getSelectedItems()) {
                    Object object = dataRow.getValueAsObject(primaryColumnMapping);
                    _selectedObjectList.add(object);
                }

                // Fires after every rebuild, even when the selection did not change.
                onPropertyChange("SelectedObjectList", _selectedObjectList);
            }
        }
    }

}
