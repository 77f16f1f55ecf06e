/*
 * Extends BaseTableView into an editable grid bound to an IDataSource. addColumnCollection sorts
 * column definitions into frozen, unfrozen and scanner sets, and setDataSource then builds a
 * TableViewAdapter from those sets and from the values stored by the setters, so columns and
 * settings must be in place before the data source is set. Cell clicks go through handleItemClick:
 * numeric edits use one shared FakeTextBox with the custom or soft keyboard, and photo cells use
 * reusable photo choice buttons. Codes from the camera scanner, an outside scanner or
 * doBarcodeScanned all reach handleBarcodeScanned, which marks the matching rows so the arrow keys
 * can step through them. Scroll and click requests are stored in target fields and carried out by
 * beforeLayout and afterLayout around the base class's layout pass.
 */
package zallatia.controls.table;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.OnActivityResult;
import zallatia.common.OnControlValidation;
import zallatia.common.OnScanData;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.controller.photo.OnSelectedPhoto;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.IApplication;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.ShadowPanel;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.keyboard.Key;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardStyle;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.keyboard.OnKeyClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.OnCreateCustomAdapter;
import zallatia.controls.multirowlist.OnScannedCode;
import zallatia.controls.multirowlist.OnScannedCodeFound;
import zallatia.controls.multirowlist.OnScannedCodeNotFound;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.multirowlist.rowcreator.RowCreator;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.table.adapter.TableViewAdapterParameter;
import zallatia.controls.table.cell.CheckBoxCell;
import zallatia.controls.table.cell.ImageCollectionCell;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.controls.table.cell.TextCell;
import zallatia.controls.table.configuration.ColumnConfigurationDialog;
import zallatia.controls.table.configuration.ColumnInfoComparator;
import zallatia.controls.textbox.BaseTextBox;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Widok typu "Lista". Prezentowane dane moga byc edytowane i formatowane.
 */
public class TableView extends BaseTableView implements IControl, IColumnsComponent, IMenuSupport, IValidationInfoSupport,
        IDataSourceComponent, KeyboardSupport {

    /**
     * Each message and menu text is looked up once, when the class loads, through the Dictionary
     * singleton with a key and a default text. It is then shown through toasts, menu items or the
     * marked item panel.
     */
    private final static String BARCODE_NOT_FOUND_MESSAGE = Dictionary.getInstance().translate("70174f06-34be-4070-bed3-d5efc8c25330",
            "Nie znaleziono elementu o zeskanowanym kodzie.", ContextType.UserMessage);

    /**
     * Used only as the first line colour of the marked item panel in createMarkedItemPanel;
     * nothing here sets it as the bottom panel's background.
     */
    private final static int BOTTOM_PANEL_BACKGROUND = Color.rgb(44, 62, 97);

    private final static String CONFIGURATION_MENU_ITEM_TEXT = Dictionary.getInstance().translate("4f33e367-1c38-4df4-bae8-15b3cc8997a7",
            "Konfiguracja", ContextType.UserMessage);

    /**
     * Suffix of the marked item counter; updateMarkedItemText builds e.g. "2/5 " followed by this
     * text.
     */
    private final static String FOUNDED_TEXT = Dictionary.getInstance().translate("f2ee0b1b-e3e7-46d3-9ab3-dcc43312c626", "znalezionych",
            ContextType.UserMessage);
    private final static String INVALID_CODE_FORMAT = Dictionary.getInstance().translate("8bda3ae1-5ad3-4d1f-85d8-bc89c2bb39b1",
            "Niepoprawny format zeskanowanego kodu.", ContextType.UserMessage);

    private final static String SCANNED_MENU_ITEM_NAME = Dictionary.getInstance().translate("b81030c8-f254-42ea-af4d-ec712f59e829",
            "Skaner", ContextType.UserMessage);

    private final static int MARKED_ITEM_PANEL_BACKGROUND_COLOR = Color.rgb(18, 29, 48);

    /**
     * Scaled once by DisplayMeasure when the class loads. The padding applies on all four sides of
     * the marked item panel and horizontally on its label.
     */
    private final static int MARKED_ITEM_PANEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(6);

    /**
     * Serves both as the spacer's height and as the square size of the cancel button, so both line
     * up in the marked item panel.
     */
    private final static int MARKED_ITEM_SPACER_SIZE = DisplayMeasure.getInstance().scalePixelLength(32);

    /**
     * Orders _unfrozenColumns when the configuration dialog is saved; see
     * handleColumnConfigurationSaveClicked.
     */
    private final ColumnInfoComparator _columnComparator = new ColumnInfoComparator();
    /**
     * Filled by addColumnCollection and emptied by clearColumnCollection. All frozen columns
     * together take one display slot in _columnCount, each unfrozen column one slot. Hidden frozen
     * columns are kept here, but hidden unfrozen ones never enter _unfrozenColumns.
     */
    private final List<IColumnInfo> _frozenColumns = new ArrayList<IColumnInfo>();
    private final UUID _guid = UUID.randomUUID();
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    /**
     * Columns that findRowsMatchingToCode searches; whether this set is empty decides if a scan
     * handler is registered and if the scanner menu item is offered.
     */
    private final HashSet<IColumnInfo> _scannerColumns = new HashSet<IColumnInfo>();
    private final List<IColumnInfo> _unfrozenColumns = new ArrayList<IColumnInfo>();
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    /**
     * Set by addColumnCollection when no column was frozen; setupAdapter reads it and turns first
     * column freezing off in the adapter.
     */
    private boolean _autoUnfrozeFirstColumn;
    private String _barCodeScannerPattern;
    private boolean _callItemClicked;
    private boolean _checkBoxTwoStateOnlySwitch;
    private ColumnConfigurationDialog _columnConfigurationDialog;
    private Float _columnHeaderTextSize;
    private String _columnLayoutColumnMapping;
    private MenuItem _configurationItem;
    private OnCreateCustomAdapter _createCustomAdapter;

    private IDataSource _dataSource;
    private Integer _defaultColumnHeaderHeight;
    private Integer _defaultColumnWidth;
    private File _directory;
    private boolean _displayWeekNumbers;
    /**
     * When true, refreshDataSource skips load() but still fires the after-load callback and
     * updates visibility and the row count.
     */
    private boolean _dontReloadDataSource;
    private OnEnabledChanged _enabledChanged;
    private Integer _fakeCellBackgroundStyleId;
    private FakePhotoChoiceButton _fakePhotoChoiceButtonMultiPhoto;
    private FakePhotoChoiceButton _fakePhotoChoiceButtonSinglePhoto;
    private String _firstColumnHeader;
    /**
     * Requested by forceTableReset and applied once, on the next data set change, by
     * _onDataSetChanged, which then clears it.
     */
    private boolean _forceTableReset;
    private String _groupBy;
    /**
     * A null value means no lock; once non-null, setEnabled or setVisible return without changing
     * anything.
     */
    private Boolean _hardEnabled;
    private Boolean _hardVisible;
    private boolean _isAutoHidden;
    private boolean _isDataSourceExtensionIgnored;
    private OnItemClicked _itemClicked;
    private OnItemClicked _itemLongClicked;
    private Keyboard _keyboard;
    /**
     * The first frozen column with no parent mapping, not an image button, not hidden, and of Text
     * or ChooseFromTheList type; it can stay null and is handed to the adapter as it is.
     */
    private IColumnInfo _mainFrozenColumn;
    /**
     * Item ids matched by the last scan; _markedItemIndex is the 0-based position shown (-1 after
     * a miss) and _markedItemSize the count. A size above zero makes the arrow keys step through
     * these marks instead of rows.
     */
    private List<Integer> _markedItemIdList;
    private int _markedItemIndex;
    private int _markedItemSize;
    private Label _markedItemTextView;
    private boolean _markedSelector;
    private Integer _maximumFileSize;
    private Unit _minHeight;
    private Unit _minWidth;
    private OnClickListener _onConfigurationMenuClickListener;
    private OnValueChanged _onFirstColumnFrozenValueChanged;
    private OnClickListener _onImageColumnClicked;
    private OnItemClicked _onRowSelected;
    private OnScanData _onScanData;
    private boolean _onlyNewPhotoCanBeTaken;
    private Date _photoLimitDate;
    /**
     * Set by setupRawScrollPosition so that beforeLayout clamps the raw first row and column once
     * against the current table size.
     */
    private boolean _recalculateFirstColumnAndRow;
    private OnRefresh _refresh;
    private String _rowBackgroundColorMapping;
    private OnScannedCode _scannedCode;
    private OnScannedCodeFound _scannedCodeFound;
    private OnScannedCodeNotFound _scannedCodeNotFound;
    private MenuItem _scannedLineMenuItem;
    /**
     * Item id of the row whose photo cell was opened last; the dismiss listeners scroll back to it
     * and reset it to -1.
     */
    private int _selectedImageCellItemId;
    private boolean _showBarcodeScanner;
    public boolean _showHistoryPhotoButton;
    /**
     * True only while the _onScanData handler is running, which lets codes that fail
     * ScannedCode.isValid still be searched instead of raising the error toast.
     */
    private boolean _useOutsideScaner;
    private Object _value;
    private OnVisibleChanged _visibleChanged;
    private OnWindowVisibilityChanged _windowVisibilityChanged;

    /**
     * Runs after a photo is picked: the adapter rebuilds its rows, a relayout is requested and the
     * view is redrawn. The photo and dialogChoice arguments are not read.
     */
    private OnSelectedPhoto _afterPhotoSelected = new OnSelectedPhoto() {

        @Override
        public void selectedPhoto(PhotoFile photo, int dialogChoice) throws Exception {
            _adapter.notifyDataSetChanged();
            invokeRelayout();
            invalidate();
        }

    };

    /**
     * _enabled keeps the last requested state so setCanBeEnabled(true) can restore it; while
     * _canBeEnabled is false the view is kept disabled.
     */
    private boolean _canBeEnabled = true;

    private boolean _enabled = true;

    /**
     * Field mappings that addColumnCollection skips; setExcludedMappings replaces the contents,
     * and getExcludedMappings returns this same list rather than a copy.
     */
    private List<String> _excludedMappings = new ArrayList<String>();
    /**
     * Metoda jest wywolywana, gdy nastepuje zmiana wartosci we wspolrzednym polu.
     */
    private OnTextChanged _fakeTextBoxTextChanged = new OnTextChanged() {

        // Acts only when the adapter's last selected cell is a TextCell: numeric cells take the
        // typed text as display value and remeasure, and the adapter receives the text for any
        // TextCell. handleItemClick detaches this listener around setText and reattaches it only
        // for editable cells.
        @Override
        public void changed(String text) throws Exception {
            final View lastCell = _adapter.getLastSelectedCell();
            if (lastCell instanceof TextCell) {
                TextCell cell = (TextCell) lastCell;
                if (cell.isNumeric()) {
                    cell.setDisplayValue(text);
                    cell.measureSelf();
                }
                _adapter.textChanged(text);
            }
        }
    };

    /**
     * Metoda jest wywolywana, gdy nastepuje zmiana zestawu danych.
     */
    private final IOnDataSetChanged _onDataSetChanged = new IOnDataSetChanged() {

        // A reset asked for through forceTableReset happens here, not when it is asked for:
        // resetTableSettings(true) runs once and the flag is cleared. The row count in the action
        // bar is refreshed after every change.
        @Override
        public void onDataSetChanged() {
            if (_forceTableReset) {
                resetTableSettings(true);
                _forceTableReset = false;
            }

            updateHeaderDetails();
        }
    };

    /**
     * Metoda jest wywolywana, gdy nastepuje dlugie przecisniecie wiersza.
     */
    private AdapterView.OnItemLongClickListener _itemLongClick = new AdapterView.OnItemLongClickListener() {

        // Exceptions from the long click callback are handled here; returning false tells
        // AdapterView the long click was not consumed.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                invokeLongClick(position);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return false;
        }
    };

    /**
     * Metoda jest wywolywana, gdy nastepuje klikniecie przycisku rezygnacji z podswietlanego elementu.
     */
    private OnClickListener _markedItemCancelButtonClicked = new OnClickListener() {

        // Hides the marked item panel, which also clears every mark and selection held by the
        // adapter.
        @Override
        public void onClick(View v) {
            try {
                hideMarkedItemPanel();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Metoda jest wywolywana, gdy nastepuje klikniecie przycisku zapisu.
     */
    private final OnClickListener _onColumnConfigurationSaveClicked = new OnClickListener() {

        // Exceptions from re-sorting and rebuilding the columns are handled here so they do not
        // reach the dialog.
        @Override
        public void onClick(View v) {
            try {
                handleColumnConfigurationSaveClicked();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Metoda jest wywolywana, gdy nastepuje pojedyncze przecisniecie wiersza.
     */
    private OnClickListener _itemClickListener = new OnClickListener() {

        // Clicks are dropped while the base class's _checkEvents flag is false; otherwise
        // handleItemClick does the work.
        @Override
        public void onClick(final View v) {
            try {
                if (_checkEvents) {
                    handleItemClick(v);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * indeks kolumny komorki, ktora ma zostac kliknieta po zakonczonej obsludze zdarzenia layout
     */
    private int _targetColumn = -1;

    /**
     * indeks wiersza komorki, ktora ma zostac kliknieta po zakonczonej obsludze zdarzenia layout
     */
    private int _targetRow = -1;

    /**
     * Metoda jest wywolywana, gdy nastepuje przecisniecie strzalki w dol.
     */
    private OnKeyClickListener _keyboardDownKeyClicked = new OnKeyClickListener() {

        // Down arrow: steps to the next scanned mark when a scan left marks, otherwise moves the
        // selection one row down.
        @Override
        public void keyClicked(@NonNull Key key) {
            try {
                handleSelectedRowChangedClicked(true);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

        }
    };

    /**
     * Metoda jest wywolywana, gdy nastepuje przecisniecie strzalki w gore.
     */
    private OnKeyClickListener _keyboardUpKeyClicked = new OnKeyClickListener() {

        // Up arrow: steps to the previous scanned mark when a scan left marks, otherwise moves the
        // selection one row up.
        @Override
        public void keyClicked(@NonNull Key key) {
            try {
                handleSelectedRowChangedClicked(false);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * indeks kolumny, do ktorej ma zostac scrollowana tabela przed kolejnym layoutem
     */
    private int _targetScrollColumn = -1;

    /**
     * indeks wiersza, do ktorego ma zostac scrollowana tabela przed kolejnym layoutem
     */
    private int _targetScrollRow = -1;

    /**
     * Metoda jest wywolywana, gdy nastepuje zamkniecie widoku czytnika kodow kreskowych.
     */
    private OnActivityResult _barcodeScannerClosed = new OnActivityResult() {

        // The requestCode is not checked; only resultCode and data are passed on.
        @Override
        public void closed(int requestCode, int resultCode, Intent data) throws Exception {
            handleBarcodeScannerClosed(resultCode, data);
        }
    };

    /**
     * Attached to the scanner menu item made in initializeScannedMenu; it opens the camera
     * scanner.
     */
    private final OnClickListener _scanMenuItemListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                handleScannerMenuItemClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Both providers are only passed on: to the adapter parameters in setupAdapter, and the
     * business one also through getBusinessBinaryDataProvider.
     */
    private final IBinaryService _binaryDataProvider;
    private final IBinaryService _businessBinaryDataProvider;

    /**
     * setSoftKeyboardVisibility does nothing while this is null.
     */
    private InputMethodManager _inputMethodManager;

    /**
     * One edit box shared by all numeric cells: handleItemClick loads the clicked cell into it,
     * the key methods forward to it, and its text flows back through _fakeTextBoxTextChanged.
     * getEditView returns it.
     */
    private final FakeTextBox _fakeTextBox;

    /**
     * A bottom-gravity panel that holds only _markedItemPanel; it is not added to this view here,
     * callers reach it through getBottomSelectedPanel.
     */
    private ShadowPanel _bottomPanel;

    private RowPanel _markedItemPanel;

    /**
     * Konstruktor podstawowy
     *
     * @param context
     *            - kontekst aplikacji.
     * @param attrs
     *            - atrybuty wyglądu kontrolki.
     * @param binaryDataProvider
     *            - dostarczyciel danych systemowych.
     * @param businessBinaryDataProvider
     *            - dostarczyciel danych biznesowych.
     *
     */
    public TableView(Context context, AttributeSet attrs, final IBinaryService binaryDataProvider,
            final IBinaryService businessBinaryDataProvider) {
        // Field initializers, including the listeners, have already run when this body starts, so
        // the text box and the cancel button can attach them at once.
        super(context, attrs);

        _binaryDataProvider = binaryDataProvider;
        _businessBinaryDataProvider = businessBinaryDataProvider;

        _inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        _fakeTextBox = new FakeTextBox(context);
        _fakeTextBox.setOnTextChanged(_fakeTextBoxTextChanged);

        _bottomPanel = createBottomPanel(context);
        _markedItemPanel = createMarkedItemPanel(context);
        _bottomPanel.addView(_markedItemPanel);

        // At this point _onConfigurationMenuClickListener is still null, so initializeMenu
        // installs the default listener that opens the column configuration dialog.
        initializeMenu(context);
    }

    public OnScannedCode getScannedCode() {
        return _scannedCode;
    }

    /**
     * Konstruktor podstawowy
     *
     * @param context
     *            - kontekst aplikacji.
     * @param binaryDataProvider
     *            - dostarczyciel danych systemowych.
     * @param businessBinaryDataProvider
     *            - dostarczyciel danych biznesowych.
     *
     */
    public TableView(Context context, final IBinaryService binaryDataProvider, final IBinaryService businessBinaryDataProvider) {
        // Same as the main constructor with no layout attributes.
        this(context, null, binaryDataProvider, businessBinaryDataProvider);
    }

    /**
     * Adds to the existing column sets instead of replacing them, so clearColumnCollection must
     * run first when the columns are rebuilt. Afterwards _columnCount, the configuration dialog
     * and the scanner state are updated, but the adapter is not; setDataSource builds a new one.
     */
    public void addColumnCollection(ColumnsData columnsData) throws Exception {
        // Captured once for the whole loop; it decides which columns can join the scanner set.
        boolean isBarCodePatternSet = _barCodeScannerPattern != null;
        for (IColumnInfo item : columnsData.getColumnColumnInfoList()) {
            String mapping = item.getFieldMapping();

            if (!_excludedMappings.contains(mapping)) {
                // Frozen columns are kept even when hidden; only visible unfrozen columns are
                // added.
                if (item.isFrozen()) {
                    _frozenColumns.add(item);

                    final ColumnType columnType = item.getColumnType();
                    // Only the first frozen column that passes all these checks becomes
                    // _mainFrozenColumn, because later ones find it already set.
                    if (item.getParentMapping() == null && columnType != ColumnType.ImageButton && !item.isHidden()
                            && _mainFrozenColumn == null) {
                        if (columnType == ColumnType.Text || columnType == ColumnType.ChooseFromTheList) {
                            _mainFrozenColumn = item;
                        }
                    }
                } else {
                    if (!item.isHidden()) {
                        _unfrozenColumns.add(item);
                    }
                }

                final int scannerType = item.getBarcodeFindType();
                final String barcodeMapping = item.getBarcodeMapping();
                // Needs a find type above zero, and the barcode mapping must match the pattern
                // state: with a pattern set, a column with a non-null mapping is added (true ==
                // true) and one with a null mapping is skipped (true == false); without a pattern,
                // only columns with a null mapping are added.
                if (scannerType > 0 && isBarCodePatternSet == (barcodeMapping != null)) {
                    _scannerColumns.add(item);
                }
            }
        }

        // Outside edit mode, a table with no frozen column but some visible ones moves the first
        // unfrozen column whose isInIndex is false into the frozen set. _autoUnfrozeFirstColumn is
        // set even when every column is in the index and nothing moves.
        if (!_isEditMode) {
            if (_frozenColumns.isEmpty() && !_unfrozenColumns.isEmpty()) {
                _autoUnfrozeFirstColumn = true;

                final int columnsCount = _unfrozenColumns.size();
                IColumnInfo columnInfo = null;
                int columnIndex = 0;
                while (columnInfo == null && columnIndex < columnsCount) {
                    IColumnInfo item = _unfrozenColumns.get(columnIndex);
                    if (!item.isInIndex()) {
                        columnInfo = item;
                    }

                    columnIndex++;
                }

                if (columnInfo != null) {
                    // Changes the column info object itself, so anything else holding the same
                    // object also sees it as frozen.
                    columnInfo.setIsFrozen(true);
                    _frozenColumns.add(columnInfo);
                    // The loop increments columnIndex once past the match, hence the -1; an int
                    // argument picks remove by position. Example: [A in index, B, C] finds B at 1,
                    // the loop ends with columnIndex 2, and remove(1) takes B out.
                    _unfrozenColumns.remove((columnIndex - 1));

                    // Same main-column test as in the loop above, so a promoted Text or
                    // ChooseFromTheList column can become _mainFrozenColumn.
                    final ColumnType columnType = columnInfo.getColumnType();
                    if (columnInfo.getParentMapping() == null && columnType != ColumnType.ImageButton && !columnInfo.isHidden()
                            && _mainFrozenColumn == null) {
                        if (columnType == ColumnType.Text || columnType == ColumnType.ChooseFromTheList) {
                            _mainFrozenColumn = columnInfo;
                        }
                    }
                }
            }
        }

        final int size = _unfrozenColumns.size();

        // All frozen columns share one display slot: 3 frozen and 4 unfrozen give 5, 0 frozen and
        // 4 unfrozen give 4.
        _columnCount = size + (!_frozenColumns.isEmpty() ? 1 : 0);

        // A dialog that was already created gets the current unfrozen list.
        if (_columnConfigurationDialog != null) {
            _columnConfigurationDialog.setupDataSource(_unfrozenColumns);
        }

        // A non-empty scanner set registers an OnScanData handler with the activity, an empty one
        // calls setListenningForScaner(false). The scanner menu item is then re-added or removed
        // to match.
        setShowBarcodeScanner(!_scannerColumns.isEmpty());
        updateScannerMenuItem();
    }

    @Override
    public void afterLostFocus() {
        // brak implementacji
    }

    /**
     * Metoda pozwala wyczyscic kolekcje kolumn tabeli.
     */
    public void clearColumnCollection() {
        // Keeps the current scroll position.
        clearColumnCollection(false);
    }

    /**
     * Metoda pozwala wyczyscic kolekcje kolumn tabeli.
     *
     * @param resetScrolls
     *            - wartosc okresla czy czyscic rowniez przescrollowane obszary
     *
     */
    public void clearColumnCollection(boolean resetScrolls) {
        // Empties the column sets and the main column, but leaves _columnCount, _excludedMappings
        // and the adapter as they are. With resetScrolls the first visible row and column and both
        // pixel offsets go back to zero, as in clearScrollDetails.
        _frozenColumns.clear();
        _unfrozenColumns.clear();
        _mainFrozenColumn = null;
        _scannerColumns.clear();

        if (resetScrolls) {
            _firstColumn = 0;
            _firstRow = 0;

            _scrollX = 0;
            _scrollY = 0;
        }
    }

    /**
     * Metoda resetuje wszystkie informacje o przesunieciu (pozcyji przersolowania).
     */
    public void clearScrollDetails() {
        // Resets the same four scroll fields as clearColumnCollection(true) without touching the
        // columns; it does not request a layout itself.
        _firstRow = 0;
        _firstColumn = 0;

        _scrollX = 0;
        _scrollY = 0;
    }

    /**
     * Funkcja publicza inicjalizujaca procedure obslugi zeskanowanego kodu kreskowego.
     *
     * @param scannedCode
     *            - zeskanowany barcode.
     * @param format
     *            - kod formatu kodu kreskowego.
     * @throws Exception
     */

    public void doBarcodeScanned(String scannedCode, BarcodeFormat format) throws Exception {
        // Unlike the outside scanner path, _useOutsideScaner stays false here, so a code that
        // fails validation only produces the error toast.
        handleBarcodeScanned(scannedCode, format);
    }

    /**
     * Metoda pozwala wymuscic reset zawartosci listy bedacej dziecmi komponentu.
     */
    public void forceTableReset() {
        // Only sets a flag; the reset runs in _onDataSetChanged the next time the adapter reports
        // a data set change.
        _forceTableReset = true;
    }

    /**
     * Metoda pozwala pobrac panel dolny, w ktorym znajduje sie panel podswietlanych elementow.
     *
     * @return - panel dolny komponentu.
     */
    public View getBottomSelectedPanel() {
        // The panel is created and filled in the constructor, so this is never null.
        return _bottomPanel;
    }

    /**
     * Metoda pozwala pobrac dostarczyciela danych biznesowych.
     *
     * @return - dostarczyciel danych biznesowych.
     */
    public IBinaryService getBusinessBinaryDataProvider() {
        return _businessBinaryDataProvider;
    }

    /**
     * Metoda pozwala pobrac liczbe wyswietlanych kolumn (ilosc kolumn przesuwanych i zamrozonych).
     *
     * @return - liczba wyswietlanych kolumn (ilosc kolumn przesuwanych i zamrozonych).
     */
    public int getColumnCount() {
        return _columnCount;
    }

    public Float getColumnHeaderTextSize() {
        return _columnHeaderTextSize;
    }

    public void setColumnHeaderTextSize(Float columnHeaderTextSize) {
        _columnHeaderTextSize = columnHeaderTextSize;
    }

    /**
     * Metoda pozwala pobrac wysokosc kontrolki
     *
     * @return
     *         - wysokosc kontrolki
     */
    @Override
    public Unit getControlHeight() {
        // Converts the measured pixel height through DisplayMeasure.scaleDipLength into a Unit;
        // before the first measure pass the measured height is 0.
        Unit height = new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
        return height;
    }

    /**
     * Metoda pozwala pobrac indentyfikator kontrolki.
     *
     * @return
     *         - indentyfikator kontrolki.
     */
    @Override
    public String getControlIdentifier() {
        // Stored as a view tag under R.id.controlIdentifier; null until setControlIdentifier has
        // run.
        return (String) getTag(R.id.controlIdentifier);
    }

    /**
     * Metoda pozwala ustawic identyfikator kontrolki.
     *
     * @param controlIdentifier
     *            - identyfikator kontrolki.
     */
    @Override
    public void setControlIdentifier(String controlIdentifier) {
        setTag(R.id.controlIdentifier, controlIdentifier);
    }

    /**
     * Metoda pozwala pobrac komponent nadrzedny.
     *
     * @return
     *         - komponent nadrzedny.
     */
    @Override
    public IControl getControlParent() {
        // Returns null when there is no parent or the parent does not implement IControl.
        IControl result = null;

        ViewParent parent = getParent();
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    /**
     * Metoda pozwala pobrac szerokosc kontrolki
     *
     * @return
     *         - miara szerokosci kontrolki.
     */
    @Override
    public Unit getControlWidth() {
        Unit width = new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
        return width;
    }

    @Override
    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Stops any running fling, then builds a new adapter from the current column sets and
     * settings, so addColumnCollection and the setters that setupAdapter reads must run before
     * this call.
     */
    public void setDataSource(IDataSource dataSource) throws Exception {
        _dataSource = dataSource;

        _flinger.forceFinished();

        setupAdapter();
    }

    /**
     * Metoda pozwala pobrac domyslna wysokosc naglowka kolumny.
     *
     * @return
     *         - domyslna wysokosc naglowka kolumny.
     */
    public Integer getDefaultColumnHeaderHeight() {
        return _defaultColumnHeaderHeight;
    }

    /**
     * Metoda pozwala ustawic domyslna wysokosc naglowka kolumny.
     *
     * @param defaultColumnHeaderHeight
     *            - domyslna wysokosc naglowka kolumny.
     */
    public void setDefaultColumnHeaderHeight(Integer defaultColumnHeaderHeight) {
        _defaultColumnHeaderHeight = defaultColumnHeaderHeight;
    }

    /**
     * Metoda pozwala pobrac domyslna szerokosc kolumny.
     *
     * @return
     *         - domyslna szerokosc kolumny.
     */
    public Integer getDefaultColumnWidth() {
        return _defaultColumnWidth;
    }

    /**
     * Metoda pozwala ustawic szerokosc komorki.
     *
     * @param defaultColumnWidth
     *            - okresla szerokosc komorki.
     */
    public void setDefaultColumnWidth(Integer defaultColumnWidth) {
        _defaultColumnWidth = defaultColumnWidth;
    }

    /**
     * Metoda pozwala pobrac komponent tekstowy, w ktorym wyswietlane sa modyfikowalne wartosci.
     *
     * @return - komponent tekstowy, w ktorym wyswietlane sa modyfikowalne wartosci.
     */
    @Override
    public View getEditView() {
        // The shared FakeTextBox, not the cell being edited.
        return _fakeTextBox;
    }

    /**
     * Metoda pozwala pobrac liste wykluczen.
     *
     * @return - zwraca liste wykluczen.
     */
    public List<String> getExcludedMappings() {
        // Returns the live list, so changes made by the caller affect the next
        // addColumnCollection.
        return _excludedMappings;
    }

    /**
     * Metoda pozwala ustawic pole zawierajace liste wykluczen.
     *
     * @param excludedMappings
     *            - pole zawierajace liste wykluczen.
     */
    public void setExcludedMappings(String excludedMappings) {
        // Affects only later addColumnCollection calls. Example: "A;;B;" becomes ["A", "", "B"],
        // because String.split keeps inner empty parts but drops trailing ones; null leaves an
        // empty list.
        findExcludedMappingCollection(excludedMappings);
    }

    /**
     * Metoda pozwala pobrac okreslenie czy zaznaczenie identyfikatorow wierszy jest wlaczone.
     *
     * @return - true, jezeli zaznaczenie wierszy wlaczone, false w innym przypadku.
     */
    public boolean getMarkedSelector() {
        return _markedSelector;
    }

    /**
     * Metoda pozwala ustawic czy zaznaczenie identyfikatorów wierszy ma byc widoczne.
     *
     * @param markedSelector
     *            - przyjmuje wartosc true, jezeli zaznaczenie wierszy ma byc widoczne, false w innym przypadku.
     */
    public void setMarkedSelector(boolean markedSelector) {
        // Only read by setupAdapter, so a change takes effect when the adapter is next built.
        _markedSelector = markedSelector;
    }

    /**
     * Metoda pozwala pobrac elementy menu.
     *
     * @return - elementy menu.
     */
    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    /**
     * Metoda pozwala pobrac minimalna wysokosc jaki przyjmie kontrolka.
     *
     * @return
     *         - minimalna wysokosc jaki przyjmie kontrolka.
     */
    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    /**
     * Metoda pozwala pobrac minimalna szerokosc kontrolki
     *
     * @return
     *         - minimalna szerokosc kontrolki
     */
    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    /**
     * Metoda pozwala pobrac identyfikator obiektu.
     *
     * @return
     *         - identyfikator obiektu.
     */
    @Override
    public UUID getObjectId() {
        return _guid;
    }

    /**
     * Metoda pozwala pobrac nazwe kodu koloru jaki ma przyjac tlo wierszy.
     *
     * @return - zwraca nazwe kodu koloru jaki ma przyjac tlo wierszy.
     */
    public String getRowBackgroundColorMapping() {
        return _rowBackgroundColorMapping;
    }

    /**
     * Metoda pozwala ustawic nazwe kodu koloru jaki ma przyjac tlo wierszy.
     *
     * @param rowBackgroundColorMapping
     *            - nazwa kodu koloru jaki ma przyjac tlo wierszy.
     */
    public void setRowBackgroundColorMapping(String rowBackgroundColorMapping) {
        _rowBackgroundColorMapping = rowBackgroundColorMapping;
    }

    /**
     * Metoda pozwala pobrac liczbe wierszy.
     *
     * @return - liczba wierszy.
     */
    @Override
    public int getRowsAmount() {
        // Returns 0 when there is no data source, no items or no row collection; otherwise the
        // count from sizeAfterCalculation.
        int result = 0;
        if (_dataSource != null && _dataSource.getItems() != null) {
            final IData itemsData = _dataSource.getItems();
            final DataRowCollection rows = itemsData.getData().getRows();

            if (rows != null) {
                result = rows.sizeAfterCalculation();
            }
        }

        return result;
    }

    /**
     * Metoda pozwala pobrac skolekcjonowane kolumny skanera
     *
     * @return - zwraca skolekcjonowane kolumny skanera.
     */
    public HashSet<IColumnInfo> getScannerColumns() {
        return _scannerColumns;
    }

    /**
     * Metoda pozwala pobrac liste zaznaczonych pozycji.
     *
     * @return
     *         - lista zaznaczonych pozycji.
     */
    @Override
    public List<DataRow> getSelectedItems() {
        // Needs a data source; the list comes straight from it.
        return _dataSource.getSelectedItems();
    }

    /**
     * Metoda pozwala pobrac naglowek pierwszej komorki.
     *
     * @return - naglowek pierwszej komorki.
     */
    public String getTableFirstColumnHeader() {
        return _firstColumnHeader;
    }

    /**
     * Metoda pozwala ustawic naglowek pierwszej komorki.
     *
     * @param tableFirtColumnHeader
     *            - naglowek pierwszej komorki.
     */
    public void setTableFirstColumnHeader(String tableFirtColumnHeader) {
        _firstColumnHeader = tableFirtColumnHeader;
    }

    /**
     * Returns the position among the unfrozen columns, or -1 when no column has the mapping.
     * Example: mappings [A, B, C] and "C" give 2, "D" gives -1.
     */
    public int getUnFrozenColumnIndex(String columnMapping) {
        int counter = 0;

        boolean found = false;
        final Iterator<IColumnInfo> iterator = _unfrozenColumns.iterator();
        while (!found && iterator.hasNext()) {
            IColumnInfo info = iterator.next();
            String mapping = info.getFieldMapping();
            found = mapping.equals(columnMapping);

            if (!found) {
                counter++;
            }
        }

        if (!found) {
            counter = -1;
        }

        return counter;
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        // Returns a new empty list on every call; this control has no validation entries of its
        // own.
        return new ArrayList<>();
    }

    @Override
    public Object getValue() throws LibraryException {
        return _value;
    }

    @Override
    public void setValue(final Object value) {
        _value = value;
    }

    public void hideKeyboard() {
        // An ALWAYS_VISIBLE custom keyboard is never hidden by this method; the soft keyboard is
        // not touched.
        if (_keyboard != null && _keyboard.getKeyboardStyle() != KeyboardStyle.ALWAYS_VISIBLE) {
            setCustomKeyboardVisibility(false);
        }
    }

    public boolean isDataSourceExtensionIgnored() {
        return _isDataSourceExtensionIgnored;
    }

    /**
     * Metoda ustawiajaca wartosc okreslajaca, czy mechanizmy rozszerzen zrodel danych w kontrolce powinny byc ignorowane.
     *
     * @param isDataSourceExtensionIgnored
     *            - okresla, czy mechanizmy rozszerzen zrodel danych w kontrolce powinny byc ignorowane.
     */
    public void setDataSourceExtensionIgnored(boolean isDataSourceExtensionIgnored) {
        _isDataSourceExtensionIgnored = isDataSourceExtensionIgnored;
    }

    /**
     * Metoda pozwala sprawdzic czy pierwsza kolumna jest zamrozona
     *
     * @return - jezeli true, to oznacza ze pierwsza kolumna jest zamrozona
     */
    public boolean isFirstColumnFrozen() {
        // Reads the state from the adapter, so setDataSource must have run.
        return _adapter.isFirstColumnFrozen();
    }

    /**
     * Metoda okresla czy pierwsza kolumna jest zamrozona
     *
     * @param firstColumnFrozen
     *            - okresla czy pierwsza kolumna jest zamrozona.
     */
    public void setFirstColumnFrozen(boolean firstColumnFrozen) {
        // Written straight to the adapter; a later setDataSource builds a new adapter and does not
        // keep this value.
        _adapter.setFirstColumnFrozen(firstColumnFrozen);
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // While a hard visibility is set the call does nothing, including the visibility listener.
        // Otherwise false means GONE rather than INVISIBLE, so the view takes no layout space.
        final Boolean hardVisible = _hardVisible;
        try {
            if (hardVisible == null) {
                if (visible) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void onAddOneKeyPressed(@NonNull Key key) {
        // Editing keys are forwarded to the shared _fakeTextBox, whose text then reaches the
        // selected cell through _fakeTextBoxTextChanged.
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
        // Uses the same path as the keyboard's down key listener: marks first, then rows.
        _keyboardDownKeyClicked.keyClicked(key);
    }

    @Override
    public void onError(Object additionalInfo) throws Exception {
        // additionalInfo must be a Pair of a row index and a column field mapping. When the
        // mapping names an unfrozen column, the table scrolls there and the cell is clicked after
        // the next layout, which puts the editor on the faulty value.
        if (additionalInfo != null) {
            @SuppressWarnings("unchecked")
            final Pair<Integer, String> rowDetails = (Pair<Integer, String>) additionalInfo;
            final Integer row = rowDetails.first;
            final String columnMapping = rowDetails.second;

            final int column = getUnFrozenColumnIndex(columnMapping);

            if (column > -1) {
                invokeRelayout();

                // The scroll target counts the frozen slot, while the click target keeps the
                // unfrozen index. Example: with frozen columns present, column 2 scrolls to 3 and
                // the click target stays 2.
                final int scrollColumn = column + (_frozenColumns.isEmpty() ? 0 : 1);
                scrollToItemFromFirstColumn(row, scrollColumn);

                performCellClickAfterLayout(row, column);
            }
        }
    }

    @Override
    public void onNumericKeyPressed(@NonNull Key key) {
        _fakeTextBox.onNumericKeyPressed(key);
    }

    @Override
    public void onSignChangeKeyPressed(@NonNull Key key) {
        _fakeTextBox.onSignChangeKeyPressed(key);
    }

    @Override
    public void onSubtractOneKeyPressed(@NonNull Key key, boolean allowNegative) {
        _fakeTextBox.onSubtractOneKeyPressed(key, allowNegative);
    }

    @Override
    public void onUpKeyPressed(@NonNull Key key) {
        // Uses the same path as the keyboard's up key listener: marks first, then rows.
        _keyboardUpKeyClicked.keyClicked(key);
    }

    /**
     * Metoda pozwala zasymulowac przycisniecie komorki
     *
     * @param targetRow
     *            - wiersz tabeli w ktorym wystepuje komorka.
     * @param targetColumn
     *            - kolumna tabeli w ktorej wystepuje komorka.
     */
    public void performCellClick(int targetRow, int targetColumn) {
        // Turns table coordinates into positions in _bodyViewTable, which holds only the visible
        // rows and columns. Example: targetRow 10 with _firstRow 7 gives row 3; targetColumn 2
        // with _firstColumn 1 gives column 1 when the first column is frozen and 2 when it is not.
        // Cells outside the visible range are ignored.
        if (targetRow >= _firstRow && targetColumn >= _firstColumn) {
            int row = targetRow - _firstRow;
            int column = targetColumn - _firstColumn + (_adapter.isFirstColumnFrozen() ? 0 : 1);
            if (row >= 0 && column >= 0 && _bodyViewTable != null && !_bodyViewTable.isEmpty() && _bodyViewTable.size() > row) {
                final List<View> columns = _bodyViewTable.get(row);
                if (columns != null && columns.size() > column) {
                    final View cell = columns.get(column);
                    if (cell != null) {
                        // Posted, so the clicks run on a later turn of the message loop rather
                        // than inside afterLayout. The cell's tag must be a RowCreator.ViewHolder;
                        // CheckBoxCell children are clicked through the adapter's handleCellClick,
                        // all others through performClick.
                        post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Object tag = cell.getTag();
                                    RowCreator.ViewHolder holder = (RowCreator.ViewHolder) tag;
                                    final Iterator<View> iterator = holder.getIterator();
                                    while (iterator.hasNext()) {
                                        final View view = iterator.next();
                                        if (view instanceof CheckBoxCell) {
                                            _adapter.handleCellClick(view);
                                        } else {
                                            view.performClick();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ExceptionHandler.handleException(ex);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Metoda pozwala zasymulowac przycisniecie komorki, po zakonczonym przeliczeniu elementow w layout'ie.
     *
     * @param targetRow
     *            - wiersz tabeli w ktorym wystepuje komorka.
     * @param targetColumn
     *            - kolumna tabeli w ktorej wystepuje komorka.
     */
    public void performCellClickAfterLayout(int targetRow, int targetColumn) {
        // Both values are stored and used by afterLayout only when both are above -1; after that
        // they are reset.
        _targetRow = targetRow;
        _targetColumn = targetColumn;
    }

    /**
     * Stored for beforeLayout, where a pending scroll target takes priority over the recalculation
     * asked for by setupRawScrollPosition.
     */
    public void performScrollAfterLayout(int targetRow, int targetColumn) {
        _targetScrollRow = targetRow;
        _targetScrollColumn = targetColumn;
    }

    /**
     * The new context data is set before the reload; the _refresh callback fires even when there
     * is no data source.
     */
    public void refresh(EntityData ed) throws Exception {
        if (_dataSource != null) {
            _dataSource.setContextData(ed);
            refreshDataSource();
        }

        if (_refresh != null) {
            _refresh.refresh();
        }
    }

    @Override
    public void refreshAdapter() {
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as refresh but keeps the data source's current context data.
     */
    public void refreshWithOldContextData() throws Exception {
        if (_dataSource != null) {
            refreshDataSource();
        }

        if (_refresh != null) {
            _refresh.refresh();
        }
    }

    /**
     * Inicjuje na nowo filtry - zeby wybieral z nowej tabeli danych
     */
    public void reloadFilterData() {
        if (_adapter != null) {
            _adapter.reloadFilterData();
        }
    }

    /**
     * ustawia pozycje na dany wiersz i kolumne
     *
     * @param row
     *            - indeks wiersza.
     * @param column
     *            - indeks kolumny.
     */
    public void scrollToItem(int row, int column) {
        scrollToItem(row, column, true);
    }

    public void scrollToItem(int row, int column, boolean roundDown) {
        // calculateValue turns the target row and column into first visible indices from the cell
        // sizes and the viewport; the pixel offsets reset to 0, so the view starts exactly at
        // those cells.
        int width = _adapter.getTableContentWidthForScroll(_width);
        _firstColumn = calculateValue(column, _widths, width, roundDown, true);
        _firstRow = calculateValue(row, _heights, _height, roundDown, false);
        _scrollX = 0;
        _scrollY = 0;

        requestLayout();
    }

    /**
     * ustawia pozycje na zadany wiersz i kolumne, ale z uwzglednieniem, ze czasami scrollowanie ma zaczynac od 1 kolumny, niekoniecznie 0
     */
    public void scrollToItemFromFirstColumn(int row, int column) {
        // Scrolls horizontally from column 0 by adding up the widths before the target, then
        // shifts back so the target ends at the right edge. Example, frozen first column with
        // widths [100, 80, 80, 90] and _width 400, column 3: scrollX = 160, free space 400 - 100 -
        // 90 = 210, 160 - 210 = -50, clamped to 0.
        _firstColumn = 0;
        _firstRow = calculateValue(row, _heights, _height, true, false);

        _scrollX = 0;
        // When the first column is not frozen, the body index is one higher, matching the shift in
        // performCellClick.
        int tmpColumn = column + (isFirstColumnFrozen() ? 0 : 1);
        if (_widths.length > tmpColumn) {
            for (int i = 1; i < tmpColumn; i++) {
                _scrollX += _widths[i];
            }

            if (isFirstColumnFrozen()) {
                int tmp = _width - _widths[0] - _widths[tmpColumn];
                if (tmp > 0) {
                    _scrollX -= tmp;
                }
            } else {
                _scrollX = _scrollX - _width + _widths[tmpColumn];
            }
        }

        if (_scrollX < 0) {
            _scrollX = 0;
        }

        _scrollY = 0;

        requestLayout();
    }

    /**
     * Without a column the adapter's last selected column is used; when the item is not displayed,
     * or no column is known, nothing scrolls.
     */
    public void scrollToItemId(int itemId, Integer columnIdx) {
        Integer row = _adapter.findDisplayItemPositionById(itemId);

        if (columnIdx == null) {
            columnIdx = _adapter.getLastSelectedColumnIndex();
        }

        if (row != null && columnIdx != null) {
            scrollToItem(row, columnIdx);
        }
    }

    /**
     * Does nothing unless the item is displayed and a column was selected earlier.
     */
    public void scrollToItemIdFromFirstColumn(int itemId) {
        Integer row = _adapter.findDisplayItemPositionById(itemId);
        Integer column = _adapter.getLastSelectedColumnIndex();

        if (row != null && column != null) {
            scrollToItemFromFirstColumn(row, column);
        }
    }

    /**
     * Marks the item at _markedItemIndex, or item id 0 when there are no marks, then refreshes the
     * rows, scrolls to that row at column 0 and updates the "n/m" text.
     */
    public void selectMarkedItem() {
        int itemId = 0;

        if (_markedItemIdList != null && !_markedItemIdList.isEmpty()) {
            itemId = _markedItemIdList.get(_markedItemIndex);
        }

        markItem(itemId);
        _adapter.notifyDataSetChanged();
        scrollToItemId(itemId, 0);

        updateMarkedItemText();
    }

    /**
     * Moves the last selected cell one row down or up and keeps its column. Nothing happens
     * without a selection or past the first or last row; the click waits for the next layout so it
     * reaches the newly visible cell.
     */
    public void selectRow(boolean next) throws Exception {
        int lastSelectedItemId = _adapter.getLastSelectedItemId();

        if (lastSelectedItemId > -1) {
            Integer row = _adapter.findDisplayItemPositionById(lastSelectedItemId);
            Integer column = _adapter.getLastSelectedColumnIndex();

            if (row != null && column != null) {
                if (next) {
                    row++;
                } else {
                    row--;
                }

                if (row >= 0 && row < _rowCount) {
                    invokeRelayout();
                    final int scrollColumn = column + (_frozenColumns.isEmpty() ? 0 : 1);
                    scrollToItemFromFirstColumn(row, scrollColumn);
                    performCellClickAfterLayout(row, column);
                }
            }
        }
    }

    public void setBarCodeScannerPattern(String barCodeScannerPattern) {
        _barCodeScannerPattern = barCodeScannerPattern;
    }

    public void setCallItemClicked(boolean callItemClicked) {
        _callItemClicked = callItemClicked;
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        // Restoring uses the remembered _enabled, so a setEnabled(false) made while the view was
        // blocked still holds afterwards.
        _canBeEnabled = value;

        if (_canBeEnabled) {
            enable(_enabled);
        } else {
            enable(false);
        }
    }

    public void setCheckBoxTwoStateOnlySwitch(boolean checkBoxTwoStateOnlySwitch) {
        _checkBoxTwoStateOnlySwitch = checkBoxTwoStateOnlySwitch;
    }

    /**
     * Metoda pozwala ustawic nazwe mapowania kolumny okreslajacej uklad kolumn.
     *
     * @param columnLayoutColumnMapping
     *            - nazwa mapowania kolumny okreslajacej uklad kolumn.
     */
    public void setColumnLayoutColumnMapping(String columnLayoutColumnMapping) {
        _columnLayoutColumnMapping = columnLayoutColumnMapping;
    }

    /**
     * _configurationItem is made in the constructor, so this can be called at any time.
     */
    public void setConfigurationMenuItemVisible(boolean visible) {
        _configurationItem.setVisible(visible);
    }

    public void setDirectory(File directory) {
        _directory = directory;
    }

    public void setDisplayWeekNumbers(boolean displayWeekNumbers) {
        _displayWeekNumbers = displayWeekNumbers;
    }

    public void setDontReloadDataSource(boolean dontReloadDataSource) {
        _dontReloadDataSource = dontReloadDataSource;
    }

    @Override
    public void setEnableValidation(boolean enable) {
        // brak implementacji
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Ignored while a hard enabled state is set. The request is always remembered in _enabled,
        // but it only reaches the view when _canBeEnabled is true.
        if (_hardEnabled == null) {
            _enabled = enabled;

            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }

    /**
     * Metoda pozwala ustawic identyfikator stylu tla pseudo-komorki.
     */
    public void setFakeCellBackgroundStyleId(Integer fakeCellBackgroundStyleId) {
        // Stored for later adapters and also pushed into the current adapter's parameters.
        _fakeCellBackgroundStyleId = fakeCellBackgroundStyleId;

        if (_adapter != null) {
            _adapter.getParameters().fakeCellBackgroundStyleId = _fakeCellBackgroundStyleId;
        }
    }

    public void setGroupBy(String mapping) {
        _groupBy = mapping;
    }

    /**
     * The old lock is cleared and setEnabled runs before _hardEnabled is assigned, because
     * afterwards setEnabled ignores every call. Each hard value therefore takes effect and then
     * locks the state.
     */
    @Override
    public void setHardEnabled(Boolean enabled) {
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // Applies visible through setVisible first and only then stores the lock; while the lock
        // is non-null, setVisible returns without changing anything.
        setVisible(visible);
        _hardVisible = visible;
    }

    /**
     * Metoda ustawiajaca wartosc okreslajaca, czy kontrolka jest automatycznie ukrywana, jesli zrodlo danych nie posiada wierszy.
     *
     * @param isAutoHidden
     *            - okresla, czy kontrolka jest automatycznie ukrywana, jesli zrodlo danych nie posiada wierszy.
     */
    public void setIsAutoHidden(boolean isAutoHidden) {
        _isAutoHidden = isAutoHidden;
    }

    /**
     * A non-null keyboard is bound to this view, allows negative values and switches the shared
     * text box to the custom keyboard. null unbinds the current keyboard and switches the text box
     * back; null when none is bound does nothing.
     */
    public void setKeyboard(Keyboard keyboard) {
        if (keyboard != null) {
            _keyboard = keyboard;
            _keyboard.setKeyboardSupport(this);
            _keyboard.setAllowNegative(true);
            _fakeTextBox.setUsingCustomKeyboard(true);
        } else if (_keyboard != null) {
            _keyboard.setKeyboardSupport(null);
            _keyboard = null;
            _fakeTextBox.setUsingCustomKeyboard(false);
        }
    }

    public void setMaximumFileSize(Integer maximumFileSize) {
        _maximumFileSize = maximumFileSize;
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;

        // minHeight must not be null, because its length is read at once; the dip length is scaled
        // by DisplayMeasure before it becomes the view's minimum height.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;

        // minWidth must not be null, for the same reason as setMinHeight.
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }

    /**
     * Replaces the default listener that opens the column configuration dialog.
     */
    public void setOnConfigurationMenuClickListener(OnClickListener onConfigurationMenuClickListener) {
        _onConfigurationMenuClickListener = onConfigurationMenuClickListener;
        if (_configurationItem != null) {
            _configurationItem.setOnClickListener(_onConfigurationMenuClickListener);
        }
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        // brak implementacji
    }

    public void setOnCreateCustomAdapter(OnCreateCustomAdapter createCustomAdapter) {
        _createCustomAdapter = createCustomAdapter;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    /**
     * Not stored in this view, so an adapter built by a later setDataSource does not get it.
     * Returns false when no adapter exists yet.
     */
    public boolean setOnFillTableCell(OnFillTableCell onFillTableCell) {
        boolean result = false;

        if (_adapter != null) {
            _adapter.setOnFillTableCell(onFillTableCell);
            result = true;
        }

        return result;
    }

    public void setOnFirstColumnFrozenValueChanged(OnValueChanged onFirstColumnFrozenValueChanged) {
        _onFirstColumnFrozenValueChanged = onFirstColumnFrozenValueChanged;
    }

    /**
     * Stored for setupAdapter and, when an adapter already exists, also set on it, so it outlives
     * adapter rebuilds.
     */
    public void setOnImageColumnClicked(OnClickListener onImageColumnClicked) {
        _onImageColumnClicked = onImageColumnClicked;
        if (_adapter != null) {
            _adapter.setOnImageColumnClicked(onImageColumnClicked);
        }
    }

    public void setOnItemClicked(OnItemClicked itemClicked) {
        _itemClicked = itemClicked;
    }

    public void setOnLongItemClicked(OnItemClicked itemClicked) {
        _itemLongClicked = itemClicked;
    }

    /**
     * Metoda pozwala ustawic obiekt obslugi procedury wywolywanej po odswiezeniu zawartosci komponentu.
     */
    public void setOnRefresh(OnRefresh refresh) {
        _refresh = refresh;
    }

    /**
     * Metoda pozwala ustawic zdarzenie wyboru wiersza.
     *
     * @param onRowSelected
     *            - zdarzenie wyboru wiersza.
     */
    public void setOnRowSelected(OnItemClicked onRowSelected) {
        _onRowSelected = onRowSelected;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        // brak implementacji
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged) {
        _windowVisibilityChanged = windowVisibilityChanged;
    }

    public void setOnScannedCode(OnScannedCode scannedCode) {
        _scannedCode = scannedCode;
    }

    /**
     * Metoda pozwala ustawic wartosc okreslajaca czy mozna wykonac jedynie nowe zdjecie.
     *
     * @param onlyNewPhotoCanBeTaken
     *            - jezeli true, to mozna wykonac jedynie nowe zdjecie.
     */
    public void setOnlyNewPhotoCanBeTaken(boolean onlyNewPhotoCanBeTaken) {
        _onlyNewPhotoCanBeTaken = onlyNewPhotoCanBeTaken;
    }

    public void setPhotoLimitDate(Date photoLimitDate) {
        _photoLimitDate = photoLimitDate;
    }

    public void setScannedCodeFound(OnScannedCodeFound scannedCodeFound) {
        _scannedCodeFound = scannedCodeFound;
    }

    public void setScannedCodeNotFound(OnScannedCodeNotFound scannedCodeNotFound) {
        _scannedCodeNotFound = scannedCodeNotFound;
    }

    public void setShowHistoryPhotoButton(boolean showHistoryPhotoButton) {
        _showHistoryPhotoButton = showHistoryPhotoButton;
    }

    /**
     * nie przycina wartosci do maksimum tabeli - sa one przeliczane dopiero przed kolejnym layoutem
     */
    public void setupRawScrollPosition(int scrollX, int firstColumn, int scrollY, int firstRow) {
        // Takes the values as given; beforeLayout later clamps them to the table size and zeroes
        // an offset whose index changed.
        _firstColumn = firstColumn;
        _firstRow = firstRow;
        _scrollX = scrollX;
        _scrollY = scrollY;

        _recalculateFirstColumnAndRow = true;
    }

    /**
     * scrollX and scrollY arrive as total offsets; the part already covered by the cells before
     * _firstColumn or _firstRow, as summed by sumArray from index 1, is removed, and negative
     * results become 0. No layout is requested here.
     */
    public void setupScrollPosition(int scrollX, int firstColumn, int scrollY, int firstRow) {
        _firstColumn = firstColumn;
        _firstRow = firstRow;

        _scrollX = Math.max(0, scrollX - sumArray(_widths, 1, _firstColumn));
        _scrollY = Math.max(0, scrollY - sumArray(_heights, 1, _firstRow));
    }

    public void sheduleDelayedRefreshAdapter() {
        if (_adapter != null) {
            _adapter.sheduleDelayedRefresh();
        }
    }

    public void showConfigurationMenuItemInActionBar(boolean showInActionBar) {
        _configurationItem.setShowInAcionBar(showInActionBar);
    }

    /**
     * Metoda pozwala uaktualnic informacje o liczbie wierszy w pasku akcji.
     */
    public void updateHeaderDetails() {
        // Only runs when the base class's _showListRecordCount is set. The context must be an
        // Activity; the count is written only when the action bar's custom view is an
        // ActionBarCustomView.
        if (_showListRecordCount) {
            final String rowsAmount = String.valueOf(getRowsAmount());

            final Activity activity = ((Activity) getContext());
            final ActionBar actionBar = activity.getActionBar();

            if (actionBar != null) {
                View customView = actionBar.getCustomView();
                if (customView instanceof ActionBarCustomView) {
                    ((ActionBarCustomView) customView).setSubTitle(rowsAmount);
                }
            }
        }
    }

    @Override
    protected void afterLayout() {
        super.afterLayout();
        // The click target is used once and then cleared, so later layouts do not click again.
        if (_targetRow > -1 && _targetColumn > -1) {
            performCellClick(_targetRow, _targetColumn);

            _targetRow = -1;
            _targetColumn = -1;
        }
    }

    @Override
    protected void beforeLayout() {
        super.beforeLayout();

        // A pending scroll target wins; without one, raw values from setupRawScrollPosition are
        // clamped once.
        if (_targetScrollRow > -1 && _targetScrollColumn > -1) {
            scrollToItem(_targetScrollRow, _targetScrollColumn, false);

            _targetScrollRow = -1;
            _targetScrollColumn = -1;
        } else if (_recalculateFirstColumnAndRow) {
            _recalculateFirstColumnAndRow = false;

            // An index that calculateValue changes means the old pixel offset no longer belongs to
            // it, so that offset is reset to 0.
            int width = _adapter.getTableContentWidthForScroll(_width);
            int firstColumn = calculateValue(_firstColumn, _widths, width, false, true);

            final int rowsCount = getRowsAmount();
            // Keeps the first row inside the data. Example: 5 rows and _firstRow 8 give 4; with 0
            // rows the result is 0.
            if (_firstRow >= rowsCount) {
                _firstRow = Math.max(0, rowsCount - 1);
            }

            int firstRow = calculateValue(_firstRow, _heights, _height, false, false);
            if (firstColumn != _firstColumn) {
                _firstColumn = firstColumn;
                _scrollX = 0;
            }

            if (firstRow != _firstRow) {
                _firstRow = firstRow;
                _scrollY = 0;
            }
        }
    }

    /**
     * A code that fails validation only shows the error toast, unless it came from the outside
     * scanner. Otherwise old marks are cleared, the adapter's filters are cleared without defaults
     * so hidden rows can match, and the matching item ids become the new marks: the first one is
     * selected, and the step-through panel appears only with more than one match.
     */
    protected void handleBarcodeScanned(String scannedCode, BarcodeFormat format) throws Exception {
        final ScannedCode code = new ScannedCode(scannedCode, format, _barCodeScannerPattern);

        if (!code.isValid() && !_useOutsideScaner) {
            showInvalidCodeError();
        } else {
            hideMarkedItemPanel();

            if (_scannedCode != null) {
                _scannedCode.scannedCode(code);
            }

            // Filters are cleared before the search so matches are looked for among all rows.
            _adapter.clearFiltersWithoutDefault();
            final ScannedCodeSearchResult searchResult = _adapter.findRowsMatchingToCode(_scannerColumns, code);

            _markedItemIdList = searchResult.getSearchResults();
            _markedItemSize = _markedItemIdList.size();

            if (_markedItemSize > 0) {
                _markedItemIndex = 0;
                selectMarkedItem();

                if (_scannedCodeFound != null) {
                    _scannedCodeFound.scannedCodeFound(_markedItemIdList);
                }

                if (_markedItemSize > 1) {
                    _markedItemPanel.setVisibility(VISIBLE);
                    // The divider is shown only while the custom keyboard is visible under the
                    // panel.
                    boolean showDivider = _keyboard != null && _keyboard.getVisibility() == VISIBLE;
                    _markedItemPanel.setShowDivider(showDivider);
                }
            } else {
                // With a not-found handler, its return value decides whether the toast is shown;
                // without one, the toast always is.
                boolean notify = true;
                if (_scannedCodeNotFound != null) {
                    notify = _scannedCodeNotFound.scannedCodeNotFound(searchResult);
                }

                if (notify) {
                    notifyCodeNotFound();
                }

                _markedItemIndex = -1;
                hideMarkedItemPanel();
            }
        }
    }

    protected void handleBarcodeScannerClosed(int resultCode, Intent data) throws Exception {
        // Only resultCode 1 is handled; its extras must hold the "BarcodeId" string and a
        // serialized "BarcodeFormat".
        if (resultCode == 1) {
            Bundle bundle = data.getExtras();

            String scannedCode = bundle.getString("BarcodeId");
            BarcodeFormat format = (BarcodeFormat) bundle.getSerializable("BarcodeFormat");

            handleBarcodeScanned(scannedCode, format);
        }
    }

    protected void handleColumnConfigurationSaveClicked() throws Exception {
        // The unfrozen columns are re-sorted and the frozen flag is read from the dialog. Then
        // filters and sorting are set up again, scrolling and the view recycler are reset, and the
        // selection is cleared, so no cell view keeps the old column order.
        Collections.sort(_unfrozenColumns, _columnComparator);
        _adapter.setFirstColumnFrozen(_columnConfigurationDialog.isLockFirstColumn());

        if (_onFirstColumnFrozenValueChanged != null) {
            _onFirstColumnFrozenValueChanged.valueChanged();
        }

        _adapter.setupFilterAndSortCriteria();
        clearScrollDetails();
        if (_recycler != null) {
            _recycler.clear();
        }
        initializeRecycler();

        invokeRelayout();
        requestLayout();
        _adapter.clearSelection();
        _adapter.notifyDataSetChanged();
    }

    /**
     * Metoda jest wywolywana, gdy nastepuje klikniecie przycisku menu konfiguracji.
     *
     * @throws Exception
     */
    protected void handleConfigurationClicked() throws Exception {
        // The dialog is made once and reused, working on the same _unfrozenColumns list object;
        // the lock state is set after showDialog, from the adapter's current value.
        if (_columnConfigurationDialog == null) {
            _columnConfigurationDialog = new ColumnConfigurationDialog(getContext(), _unfrozenColumns);
            _columnConfigurationDialog.setSaveClicked(_onColumnConfigurationSaveClicked);
        }

        _columnConfigurationDialog.showDialog();
        _columnConfigurationDialog.setLockFirstColumn(_adapter.isFirstColumnFrozen());
    }

    protected void handleScannerMenuItemClicked() {
        final Context context = getContext();
        // The context must implement IActivity and its application IApplication. The result
        // listener is registered before the scanner is shown, so the closing result reaches
        // handleBarcodeScannerClosed.
        final IActivity activity = (IActivity) context;
        activity.setOnActivityResult(_barcodeScannerClosed);

        final IApplication application = (IApplication) context.getApplicationContext();
        application.showBarcodeScanner((Activity) context);
    }

    protected void handleSelectedRowChangedClicked(boolean down) throws Exception {
        // A scan that left marks takes over the arrow keys until the marked item panel is hidden.
        if (_markedItemSize > 0) {
            handleMarkedItemChangedClicked(down);
        } else {
            selectRow(down);
        }
    }

    /**
     * Before any adapter exists the call does nothing.
     */
    protected void markItem(int itemId) {
        if (_adapter != null) {
            _adapter.setMarkedItemId(itemId);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            if (_windowVisibilityChanged != null) {
                boolean isVisible = (visibility == VISIBLE);
                _windowVisibilityChanged.windowVisibilityChanged(isVisible);
            }

            // Whenever the window becomes visible again and scanning applies, this table's scan
            // handler is set on the activity once more.
            if (_onScanData != null && visibility == VISIBLE && _showBarcodeScanner && !_scannerColumns.isEmpty()) {
                ((IActivity) getContext()).setOnScanData(_onScanData);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Metoda pozwala stworzyc panel dolny.
     *
     * @param context
     *            - kontekst aplikacji.
     * @return - stworzony panel dolny.
     */
    private ShadowPanel createBottomPanel(Context context) {
        // Vertical panel that fills the width at the bottom of a FrameLayout parent; the
        // constructor adds the marked item panel to it.
        final ShadowPanel result = new ShadowPanel(context);
        result.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        result.setLayoutParams(params);
        return result;
    }

    /**
     * Metoda pozwala tworzyc komponent graficzy bedacy separatorem poziomym.
     *
     * @param context
     *            - kontekst aplikacji.
     * @return - stworzony komponent graficzy bedacy separatorem poziomym.
     */
    private HorizontalSpacer createHorizontalSpacer(Context context) {
        // A 2-pixel-wide divider as tall as the cancel button; the two colours are passed to
        // HorizontalSpacer.
        final HorizontalSpacer result = new HorizontalSpacer(context, Color.rgb(27, 51, 91), Integer.valueOf(Color.rgb(0, 1, 4)));
        result.setLayoutParams(new ViewGroup.LayoutParams(2, MARKED_ITEM_SPACER_SIZE));
        return result;
    }

    /**
     * Metoda pozwala stworzyc przycisk rezygnacji z podswietlanego elementu.
     *
     * @param context
     *            - kontekst aplikacji.
     * @return - stworzony przycisk rezygnacji z podswietlanego elementu.
     */
    private ImageView createMarkedItemCancelButton(Context context) {
        // Square icon button; a click hides the marked item panel and clears all marks.
        final ImageView result = new ImageView(context);
        result.setScaleType(ImageView.ScaleType.CENTER);
        result.setLayoutParams(new ViewGroup.LayoutParams(MARKED_ITEM_SPACER_SIZE, MARKED_ITEM_SPACER_SIZE));
        result.setImageResource(R.drawable.code_x);
        result.setClickable(true);
        result.setOnClickListener(_markedItemCancelButtonClicked);
        return result;
    }

    /**
     * Metoda pozwala stworzyc panel podswietlania.
     *
     * @param context
     *            - kontekst aplikacji.
     * @return - stworzony panel podswietlania.
     */
    private RowPanel createMarkedItemPanel(Context context) {
        // Starts as GONE and is shown by handleBarcodeScanned when more than one item matches. It
        // holds the counter label, a divider and the cancel button in a row; clickable, so taps on
        // it are taken by the panel.
        final RowPanel result = new RowPanel(context);
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(MARKED_ITEM_PANEL_PADDING, MARKED_ITEM_PANEL_PADDING, MARKED_ITEM_PANEL_PADDING, MARKED_ITEM_PANEL_PADDING);
        result.setVisibility(GONE);
        result.setBackgroundColor(MARKED_ITEM_PANEL_BACKGROUND_COLOR);
        result.setClickable(true);
        result.setFirstLineColor(BOTTOM_PANEL_BACKGROUND);
        result.showSecondLine(false);

        _markedItemTextView = createMarkedTextView(context);
        final HorizontalSpacer spacer = createHorizontalSpacer(context);
        final ImageView selectedItemCancelButton = createMarkedItemCancelButton(context);

        result.addView(_markedItemTextView);
        result.addView(spacer);
        result.addView(selectedItemCancelButton);

        return result;
    }

    /**
     * Metoda pozwala stworzyc komponent tekstowy.
     *
     * @param context
     *            - kontekst aplikacji.
     * @return - stworzony komponentu tekstowy.
     */
    private Label createMarkedTextView(Context context) {
        final Label result = new Label(context);
        // Weight 1 lets the label take all width left beside the divider and the cancel button.
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        result.setPadding(MARKED_ITEM_PANEL_PADDING, 0, MARKED_ITEM_PANEL_PADDING, 0);
        result.setTextSize(12);
        result.setTypeface(Typeface.BOLD);
        result.setTextColor(CustomColor.LIST_MARKED_TEXT_COLOR);

        return result;
    }

    /**
     * super.setEnabled skips this class's override, so hard locks and _enabled are left alone; the
     * listener fires on every call, even when the state does not change.
     */
    private void enable(boolean enabled) {
        super.setEnabled(enabled);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Metoda pozwala skolekcjonowac kolumny, ktore beda wykluczone z wyswietlania.
     *
     * @param excludedMappings
     *            - napis z nazwami kolumn oddzielonymi znakiem ';'.
     */
    private void findExcludedMappingCollection(String excludedMappings) {
        // The old entries are always dropped first; null leaves an empty list.
        _excludedMappings.clear();

        if (excludedMappings != null) {
            String[] stringCollection = excludedMappings.split(";");
            _excludedMappings.addAll(Arrays.asList(stringCollection));
        } else {
            _excludedMappings = new ArrayList<String>();
        }
    }

    /**
     * Metoda jest wywolywana, gdy nastepuje kliknicie widoku.
     *
     * @param view
     *            - widok, ktory zostal klikniety.
     * @throws Exception
     */
    private void handleItemClick(View view) throws Exception {
        // Edit mode only: a TextCell whose editor is a FakeTextBox is numeric, so its value,
        // highlight, precision and decimal flag are copied into the shared _fakeTextBox. Other
        // cells hide both keyboards, and image cells get a photo choice button. Afterwards the
        // item click callback may fire.
        if (_adapter != null && _adapter.getParameters().isEditMode) {
            if (view instanceof TextCell) {
                final TextCell cell = (TextCell) view;

                final BaseTextBox textBox = cell.getTextBox();

                boolean isNumeric = false;
                boolean isDecimal = false;
                if (textBox instanceof FakeTextBox) {
                    FakeTextBox fakeTextBox = (FakeTextBox) textBox;
                    isNumeric = true;
                    isDecimal = fakeTextBox.isDecimal();

                    final CharSequence textValue = cell.getDisplayValue();

                    // The listener is detached while the cell's value is loaded and reattached
                    // only for editable cells, so a read-only numeric cell leaves the shared box
                    // without a listener.
                    _fakeTextBox.setOnTextChanged(null);
                    _fakeTextBox.setText(textValue);

                    if (fakeTextBox.hasSelection()) {
                        _fakeTextBox.setHighlight();
                    } else {
                        _fakeTextBox.clearHighlight();
                    }

                    if (!cell.isReadOnly()) {
                        // The cell's format decides how many fraction digits the shared box
                        // accepts.
                        final int fractionDigits = ValueFormatter.getFormatFractionDigits(cell.getFormat());
                        _fakeTextBox.setDigitPrecision(fractionDigits);
                        _fakeTextBox.setOnTextChanged(_fakeTextBoxTextChanged);
                    }
                }

                // With no custom keyboard, or one that is always visible, the soft keyboard is
                // hidden. Otherwise an editable numeric cell gets the custom keyboard and an
                // editable non-numeric one the soft keyboard; read-only cells get neither.
                if (_keyboard == null || _keyboard.getKeyboardStyle() == KeyboardStyle.ALWAYS_VISIBLE) {
                    setSoftKeyboardVisibility(false, textBox);

                } else {
                    setCustomKeyboardVisibility(isNumeric && !cell.isReadOnly());
                    setSoftKeyboardVisibility(!isNumeric && !cell.isReadOnly(), textBox);
                }

                _fakeTextBox.setIsDecimal(isDecimal);
            } else {
                // Non-text cells take no typed input, so both keyboards are put away; an
                // always-visible custom keyboard stays.
                if (_keyboard != null && _keyboard.getKeyboardStyle() != KeyboardStyle.ALWAYS_VISIBLE) {
                    setCustomKeyboardVisibility(false);
                }
                setSoftKeyboardVisibility(false, null);

                if (view instanceof ImageCollectionCell) {
                    final ImageCollectionCell cell = (ImageCollectionCell) view;
                    final boolean isSinglePhoto = cell.isSinglePhoto();
                    if (isSinglePhoto) {
                        // One button for single-photo cells and one for multi-photo cells are made
                        // on first use and reused; later clicks only update the directory and the
                        // target cell.
                        if (_fakePhotoChoiceButtonSinglePhoto == null) {
                            _fakePhotoChoiceButtonSinglePhoto = new FakePhotoChoiceButton(getContext(), cell.getDirectory(), true, true,
                                    _photoLimitDate, _maximumFileSize, _showHistoryPhotoButton);
                            _fakePhotoChoiceButtonSinglePhoto.setBackground(null);
                            _fakePhotoChoiceButtonSinglePhoto.setOnDismissListenerExternal(new DialogInterface.OnDismissListener() {
                                // On dismiss, when a photo cell was opened, the rows are
                                // refreshed, a relayout is requested and the table scrolls back to
                                // that item before the id is reset to -1.
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (_selectedImageCellItemId > -1) {
                                        _adapter.notifyDataSetChanged();
                                        invokeRelayout();

                                        scrollToItemIdFromFirstColumn(_selectedImageCellItemId);
                                        _selectedImageCellItemId = -1;
                                    }
                                }
                            });
                        } else {
                            _fakePhotoChoiceButtonSinglePhoto.setDirectory(cell.getDirectory());
                        }

                        _fakePhotoChoiceButtonSinglePhoto.setSelectedImageCollectionCell(cell);
                        _fakePhotoChoiceButtonSinglePhoto.setAfterPhotoSelected(_afterPhotoSelected);
                    } else {
                        if (_fakePhotoChoiceButtonMultiPhoto == null) {
                            _fakePhotoChoiceButtonMultiPhoto = new FakePhotoChoiceButton(getContext(), cell.getDirectory(), true, false,
                                    _photoLimitDate, _maximumFileSize, _showHistoryPhotoButton);
                            _fakePhotoChoiceButtonMultiPhoto.setBackground(null);
                            _fakePhotoChoiceButtonMultiPhoto.setOnDismissListenerExternal(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (_selectedImageCellItemId > -1) {
                                        _adapter.notifyDataSetChanged();
                                        invokeRelayout();

                                        scrollToItemIdFromFirstColumn(_selectedImageCellItemId);
                                        _selectedImageCellItemId = -1;
                                    }
                                }
                            });
                        } else {
                            _fakePhotoChoiceButtonMultiPhoto.setDirectory(cell.getDirectory());
                        }

                        _fakePhotoChoiceButtonMultiPhoto.setSelectedImageCollectionCell(cell);
                        _fakePhotoChoiceButtonMultiPhoto.setAfterPhotoSelected(_afterPhotoSelected);
                    }

                    if (_adapter != null) {
                        // The item id is taken from the adapter's last selection, which the
                        // dismiss listeners use to scroll back.
                        _selectedImageCellItemId = _adapter.getLastSelectedItemId();
                    }
                }
            }
        }

        // Outside edit mode every click reaches the callback; in edit mode only when
        // setCallItemClicked(true) was used. The position passed is always -1.
        if (!_isEditMode || _callItemClicked) {
            if (_itemClicked != null) {
                _itemClicked.itemClicked(-1);
            }
        }
    }

    /**
     * Metoda pozwala obrobic zachowanie po przesunieciu wybranej pozycji.
     *
     * @param increase
     *            - wartosc boolowska okreslajaca, czy wybrana pozycja zostala przesunieta ku dolowi.
     */
    private void handleMarkedItemChangedClicked(boolean increase) {
        // The index stops at both ends instead of wrapping. Example: with 3 marks at index 2, down
        // keeps 2; at index 0, up keeps 0. The item is selected again either way.
        if (increase) {
            if (_markedItemIndex < _markedItemSize - 1) {
                _markedItemIndex++;
            }
        } else {
            if (_markedItemIndex > 0) {
                _markedItemIndex--;
            }
        }

        selectMarkedItem();
    }

    /**
     * Metoda pozwala ukryc panel podswietlania.
     */
    private void hideMarkedItemPanel() {
        // Besides hiding the panel, this clears the mark list, the size (so the arrow keys go back
        // to rows) and every selection and mark held by the adapter, then redraws the rows.
        _markedItemPanel.setVisibility(GONE);
        _adapter.setSelectedItemId(-1);

        if (_markedItemIdList != null) {
            _markedItemIdList.clear();
        }

        _markedItemSize = 0;

        _adapter.clearSelectedItemIds();
        _adapter.setMarkedItemId(-1);
        _adapter.notifyDataSetChanged();
    }

    /**
     * The configuration item is always added to the menu; the scanner item is only created here
     * and added later by updateScannerMenuItem.
     */
    private void initializeMenu(Context context) {
        _configurationItem = new MenuItem(context);
        _configurationItem.setName(CONFIGURATION_MENU_ITEM_TEXT);
        final Drawable drawable1 = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_konf_kolumn);
        _configurationItem.setImage(drawable1);

        if (_onConfigurationMenuClickListener == null) {
            _onConfigurationMenuClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        handleConfigurationClicked();
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
            };
        }
        _configurationItem.setOnClickListener(_onConfigurationMenuClickListener);
        _menuItems.add(_configurationItem);

        initializeScannedMenu(getContext());
    }

    private void initializeScannedMenu(Context context) {
        // Made and wired here but not added to _menuItems; updateScannerMenuItem decides that.
        _scannedLineMenuItem = new MenuItem(context);
        _scannedLineMenuItem.setName(SCANNED_MENU_ITEM_NAME);
        _scannedLineMenuItem.setOnClickListener(_scanMenuItemListener);
        _scannedLineMenuItem.setShowInAcionBar(true);

        final Drawable drawable1 = BitmapManager.getInstance().getResourceDrawable(R.drawable.hard_czytnik);
        _scannedLineMenuItem.setImage(drawable1);
    }

    private void invokeLongClick(int position) throws Exception {
        if (_itemLongClicked != null) {
            // The position is passed through as AdapterView reports it.
            _itemLongClicked.itemClicked(position);
        }
    }

    private void notifyCodeNotFound() {
        notifyToastMessage(BARCODE_NOT_FOUND_MESSAGE);
    }

    private void notifyToastMessage(String message) {
        // While the custom keyboard is visible the toast is raised above it by the distance from
        // the keyboard's top to the screen bottom. Example: heightPixels 1920 and keyboard top at
        // 1400 give 520.
        int bottomPadding = 0;
        if (_keyboard != null && _keyboard.getVisibility() == VISIBLE) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int[] location = new int[2];
            _keyboard.getLocationOnScreen(location);

            bottomPadding = metrics.heightPixels - location[1];
        }

        final IApplication application = (IApplication) getContext().getApplicationContext();
        application.showNotificationToast(message, bottomPadding);
    }

    /**
     * The data source must not be null. When it has no elements the view is hidden only with
     * auto-hiding on; in every other case it is made visible, and the row count is updated last.
     */
    private void refreshDataSource() throws Exception {
        if (!_dontReloadDataSource) {
            _dataSource.load();
        }

        if (_afterDataSourceLoaded != null) {
            _afterDataSourceLoaded.afterDataSourceLoaded();
        }

        boolean isAnyElement = _dataSource.hasElements();
        if (!isAnyElement) {
            if (_isAutoHidden) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }
        } else {
            setVisibility(VISIBLE);
        }

        updateHeaderDetails();
    }

    private void setCustomKeyboardVisibility(boolean visible) {
        // Does nothing without a bound keyboard.
        if (_keyboard != null) {
            _keyboard.setVisible(visible);
        }
    }

    /**
     * Each call with true makes a new handler and registers it with the activity; the context must
     * implement IActivity.
     */
    private void setShowBarcodeScanner(boolean showBarcodeScanner) {
        _showBarcodeScanner = showBarcodeScanner;

        if (showBarcodeScanner) {
            _onScanData = new OnScanData() {

                @Override
                public void scanData(String scannedCode) throws Exception {
                    // The flag is set only for this call and cleared in finally even when handling
                    // throws, so later codes from doBarcodeScanned are validated again. Outside
                    // codes have no format, so null is passed.
                    _useOutsideScaner = true;
                    try {
                        handleBarcodeScanned(scannedCode, null);
                    } finally {
                        _useOutsideScaner = false;
                    }
                }
            };

            ((IActivity) getContext()).setOnScanData(_onScanData);
        } else {
            ((IActivity) getContext()).setListenningForScaner(false);
        }
    }

    private void setSoftKeyboardVisibility(boolean value, View view) {
        if (_inputMethodManager != null) {
            // Showing needs a view to focus; any other case hides the soft keyboard for this
            // window.
            if (value && view != null) {
                _inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            } else {
                _inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

    /**
     * Metoda pozwala utworzyc i ustawic adapter komponentu.
     *
     * @throws Exception
     *
     */
    private void setupAdapter() throws Exception {
        // Every setting stored so far is copied into a new parameter object, so setters called
        // after this, apart from those that also push into the adapter, wait until the next
        // setDataSource.
        final TableViewAdapterParameter adapterParameters = new TableViewAdapterParameter(getContext(), this, _fakeTextBox, _dataSource,
                _columnCount, _frozenColumns, _unfrozenColumns, _mainFrozenColumn, _binaryDataProvider, _businessBinaryDataProvider,
                _directory, _onlyNewPhotoCanBeTaken, _photoLimitDate, _itemClickListener, _rowBackgroundColorMapping, _onDataSetChanged,
                _itemLongClick, _maximumFileSize, _isEditMode, null, null, false, null, _onRowSelected, _firstColumnHeader,
                _markedSelector, _fakeCellBackgroundStyleId, _columnHeaderTextSize, _defaultColumnHeaderHeight, _showHistoryPhotoButton,
                _checkBoxTwoStateOnlySwitch, _displayWeekNumbers);
        adapterParameters.dataTableAdapterParameter.onImageColumnClicked = _onImageColumnClicked;
        // The group-by mapping is written to both groupBy and groupColumnMapping.
        adapterParameters.dataTableAdapterParameter.groupBy = _groupBy;
        adapterParameters.dataTableAdapterParameter.groupColumnMapping = _groupBy;
        adapterParameters.dataTableAdapterParameter.columnLayoutColumnMapping = _columnLayoutColumnMapping;

        final TableViewAdapter adapter;
        if (_createCustomAdapter == null) {
            adapter = new TableViewAdapter(adapterParameters);
        } else {
            // A custom factory must return a TableViewAdapter, or the cast fails.
            adapter = (TableViewAdapter) _createCustomAdapter.create(adapterParameters);
        }

        setAdapter(adapter);

        updateHeaderDetails();

        // Matches the column that addColumnCollection promoted: it sits in the frozen set, but the
        // adapter does not keep it frozen.
        if (_autoUnfrozeFirstColumn) {
            setFirstColumnFrozen(false);
        }
    }

    private void showInvalidCodeError() {
        notifyToastMessage(INVALID_CODE_FORMAT);
    }

    private void updateMarkedItemText() {
        // Shows a 1-based position. Example: index 1 of 5 marks gives "2/5 " followed by the
        // suffix text.
        final int index = _markedItemIndex + 1;
        final int count = _markedItemSize;
        final String text = FOUNDED_TEXT;

        _markedItemTextView.setText(index + "/" + count + " " + text);
    }

    private void updateScannerMenuItem() {
        // Removing first keeps the item from being listed twice. It is added back only in edit
        // mode, with scanner columns and scanning turned on.
        _menuItems.remove(_scannedLineMenuItem);

        boolean addMenuItem = _isEditMode && !_scannerColumns.isEmpty() && _showBarcodeScanner;
        if (addMenuItem) {
            _menuItems.add(_scannedLineMenuItem);
        }
    }
}
