/*
 * Builds the rows of a list from a data source and keeps the list, the data source's selected
 * items and an in-row edit box in step. The constructor registers _onLoaded on the data source, so
 * each load runs refreshAdapter: that clears _displayItems, asks RowItemsFactory to rebuild them,
 * refreshes the section index and notifies the list. getView gets a SwipeMenuLayout from the row
 * creator and swipe menu creator, paints the row background, then fillViewsWithData sends each
 * display item type to the matching fill method, which fills column views one by one. Click,
 * long-click and check listeners read the list position stored under PositionTag and go through
 * setSelectedItem, which selects one row in the data source and moves fake focus to that row's
 * edit text. textChanged writes typed text back into the selected row through
 * _editableColumnMapping, which the fill methods, refreshColumns and _textClick all read and set.
 */
package zallatia.controls.multirowlist.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import zallatia.common.ColumnActionType;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.ElementDescription;
import zallatia.common.FieldType;
import zallatia.common.FilterManager;
import zallatia.common.FilterOperation;
import zallatia.common.FilterSpecification;
import zallatia.common.FilterValue;
import zallatia.common.FontManager;
import zallatia.common.IColumnInfo;
import zallatia.common.RoundUtils;
import zallatia.common.SortDirection;
import zallatia.common.SpannableTextUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.bitmap.BitmapMerge;
import zallatia.common.component.RuleActionType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFile;
import zallatia.common.files.BinaryFileType;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.controls.CheckBox;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.IProgressControl;
import zallatia.controls.ITextView;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.barcodescanner.util.BarcodeMatch;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.gallery.GalleryView;
import zallatia.controls.multirowlist.ListButtonRow;
import zallatia.controls.multirowlist.OnEditableColumnValueChanged;
import zallatia.controls.multirowlist.OrderListController;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.multirowlist.adapter.rowitemscreator.RowItemsFactory;
import zallatia.controls.multirowlist.rowcreator.IRowCreator;
import zallatia.controls.multirowlist.rowcreator.RowCreator;
import zallatia.controls.multirowlist.separator.ISeparator;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuCreator;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuLayout;
import zallatia.controls.progress.ProgressPie;
import zallatia.controls.progress.ProgressSpeedometer;
import zallatia.controls.radiobuttons.OnCheckedChangeListener;
import zallatia.controls.radiobuttons.TriStateButton;
import zallatia.controls.table.cell.TableCell;
import zallatia.controls.textbox.FakeCheckableTextBox;
import zallatia.controls.textbox.IListEditText;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.wizard.ProgressVisualizationType;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Section indexing uses one of two maps: _displaysToScroller when the fast scroller is shown, and
 * _sections otherwise. getFilter filters the shared data source itself rather than a copy of its
 * rows.
 */
public class DataTableAdapter extends BaseAdapter implements SectionIndexer, Filterable {

    /**
     * A ChooseFromTheList column whose attribute value type equals this holds several values
     * joined by ManyFromManyValueSeparator, and createColumnText shows them joined by
     * ManyFromManyVisibleSeparator instead, so "a||b" is shown as "a, b".
     */
    private static final int AttributeValueTypeManyOfMany = 6;
    /**
     * When a column has neither a fixed format nor a per-row format, getFormat returns the format
     * "DS" for columns with this attribute value type.
     */
    private static final int AttributeValueTypeShortDate = 12;
    /**
     * Both lengths are scaled once, when the class loads. CircleSquareSize is the side of the
     * square bitmap that holds a distance circle, and CirclePaddingRight becomes the right padding
     * of the image view that shows the circle.
     */
    private static final int CirclePaddingRight = DisplayMeasure.getInstance().scalePixelLength(3);
    private static final int CircleSquareSize = DisplayMeasure.getInstance().scalePixelLength(50);

    /**
     * The mappings starting at ImageCollectionValueMapping name the columns that getImageMap reads
     * from each row of the image collection data source to build one BinaryFile per image.
     */
    public final static String ImageCollectionHasValueMapping = "__HasValue";
    public final static String ImageCollectionValueMapping = "__Value";
    public final static String ImageCollectionIdMapping = "__ValueElementId";
    public final static String ImageCollectionValueNameMapping = "__ValueName";
    public final static String ImageCollectionValuePathMapping = "__ValuePath";
    public final static String ImageCollectionTypeIdMapping = "__TypeId";
    public final static String ImageCollectionExtensionMapping = "__ValueExtension";

    /**
     * Tag key under which every column view stores its list position while it is filled. The click
     * and check listeners read the position back from it to find the DisplayItem they act on.
     */
    protected static final int PositionTag = R.id.precision;
    private final static String ManyFromManyValueSeparator = "||";
    private static final String ManyFromManyVisibleSeparator = ", ";

    /**
     * Yes and No are translated once, when the class loads, and fillTextColumnData shows them for
     * true and false values of check box columns that are displayed as text.
     */
    private final static String No = Dictionary.getInstance().translate("7877b7c6-df65-49bc-a56a-bf9e2a82c489", "Nie", ContextType.UserMessage);
    /**
     * When a row has this column, a value of 0 or a null value puts the tri-state button or
     * checkable text box into three-state mode, and any other value puts it into two-state mode.
     * Rows without the column leave the control's mode as it is.
     */
    private static final String TwoStateAvailabilityCheckMapping = "TwoStateAvailabilityCheck";
    /**
     * Radius of each distance circle in createCircleDrawable. The centre sits Radius plus 2 pixels
     * from the left edge, so the circle's left edge is 2 pixels in.
     */
    private static final int Radius = DisplayMeasure.getInstance().scalePixelLength(20);

    /**
     * Horizontal gap, in pixels, that setIconList leaves between two icons placed side by side.
     */
    public final static int ThumbnailPadding = 4;
    /**
     * Tag key on a RowPanel that holds the item id of its data row, or -1 for an item of type -1
     * that has no row.
     */
    private final static int RowIdTagKey = R.id.rowId;

    private final static String Yes = Dictionary.getInstance().translate("206830f7-f140-4767-a0bf-f3cae8b0224a", "Tak", ContextType.UserMessage);
    /**
     * Fill and border colours for the three distance circles. getCircleDrawable picks the Close
     * pair for distance 1, the Medium pair for distance 2 and the Far pair for distance 3.
     */
    public static final int CloseBorderColor = -4730258;
    public static final int CloseColor = -2757231;
    public static final int MediumBorderColor = -5450779;
    public static final int MediumColor = -3413772;
    public static final int FarBorderColor = -2309412;
    public static final int FarColor = -1122061;

    /**
     * Returned by getLastSelectedItemId when there is no data source. Callers treat any id below 0
     * as no selection.
     */
    public static final int ITEM_ID_NONE = -1;

    /**
     * Shared by every createDrawable call. Each call sets the text size, style and colour again
     * before drawing, so no setting carries over from one call to the next.
     */
    private final Paint _circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Row click listener that is handed to the row creator only when the adapter is clickable. It
     * goes to handleItemClicked, which picks single or multiple selection.
     */
    private final OnSingleClickListener _dataItemClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            handleItemClicked(v);
        }
    };

    /**
     * Display value mapped to the position of the first row, used when the fast scroller is shown.
     * Insertion order is kept, so the i-th value is the position of section i. When a display
     * value repeats, put keeps the key's first place but replaces its position with the later one.
     */
    private final LinkedHashMap<String, Integer> _displaysToScroller = new LinkedHashMap<String, Integer>();

    /**
     * Click on a button row's technical button. The clicked view's tag must be the row's
     * ViewHolder. The listener first makes that row the only selected item, then forwards the
     * click to the ListButtonRow's own listener, so that listener can read the selection.
     */
    private final View.OnClickListener _itemTechnicalButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder) v.getTag();
                Integer position = viewHolder.getPosition();
                DisplayItem displayItem = _displayItems.get(position);
                DataRow dataRow = displayItem.getDataRow();

                // Clearing before adding keeps a single selection. A button row may have no data
                // row, and then the selection is left empty.
                _parameters.dataSource.clearSelectedItems();
                if (dataRow != null)
                    _parameters.dataSource.addSelectedItem(dataRow);

                View.OnClickListener onItemTechnicalButtonClick = displayItem.getButton().getOnClickListener();
                if (onItemTechnicalButtonClick != null) {
                    onItemTechnicalButtonClick.onClick(v);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };


    /**
     * Only stored and returned by its getter and setter here.
     */
    boolean _backlightSelector;
    private Drawable _cachedCloseCircle;
    private Drawable _cachedFarCircle;
    private Drawable _cachedMediumCircle;
    /**
     * Value shown by getSelectedText when the selected cell holds null, and value stored by
     * textChanged when the typed text is empty. It may be null, and then an empty number field
     * stores null.
     */
    private BigDecimal _defaultNumericValue;
    /**
     * Field mapping of the column that receives edited text. refreshColumns sets it to the first
     * editable, visible text-like column, _textClick sets it to the column tapped, and the fill
     * methods set it to the first editable column they meet while it is still null.
     */
    String _editableColumnMapping;
    /**
     * Set by _textClick: true when the tap moved editing to a different column than before, or
     * when no column was set before.
     */
    private boolean _editableColumnMappingChanged;
    /**
     * Editable column mappings in the order they were first met, with no duplicates.
     * refreshListEditTextState uses the index of _editableColumnMapping in this list to pick the
     * matching list edit text from a row's ViewHolder.
     */
    private List<String> _editableColumnMappingCollection;
    private boolean _fastScrollerIsShown;
    /**
     * Item ids of rows that matched the last scanned code. setupRowBackground paints them with the
     * pressed colour until clearSelectedItemIds empties the list.
     */
    private final List<Integer> _lastSelectedItemIds = new ArrayList<Integer>();
    private final List<ListButtonRow> _listButtonRowCollection = new ArrayList<ListButtonRow>();
    /**
     * Section character mapped to list position, used when the fast scroller is hidden. Insertion
     * order is kept so that index lookups in getPositionForSection follow section order.
     */
    private final LinkedHashMap<Character, Integer> _sections = new LinkedHashMap<Character, Integer>();
    private boolean _hideActionButtonLayout;
    private boolean _editable = true;
    private boolean _hideLastDivider;
    /**
     * The in-row edit text that currently has fake focus. refreshListEditTextState and
     * clearSelection take the focus and highlight away from it when the selection moves or is
     * cleared.
     */
    private IListEditText _lastSelectedListEditText;
    /**
     * External edit box set by the caller. fillTextColumnData shows its text in the active cell,
     * and copyValuesBetweenColumnsInRow writes into it, and both cast it to NumericTextBox.
     */
    private IListEditText _listEditText;
    /**
     * Item id painted with the marked colour. itemClicked sets it to the tapped row in
     * single-selection mode, and the marked colour wins over the pressed colour.
     */
    protected Integer _markedItemId;

    private Bitmap _missingImageBitmap;
    private IDataSource _imageCollectionDataSource;
    private OnEditableColumnValueChanged _onCheckBoxValueChanged;
    private OnEditableColumnValueChanged _onTriStateButtonValueChanged;
    /**
     * Colour thresholds for progress controls, built once on first use in
     * fillProgressControlColumnData and then kept for the adapter's lifetime.
     */
    private double[] _ranges;
    /**
     * Item id painted with the pressed colour. It is kept apart from the data source's selection
     * and is set only through setSelectedItemId.
     */
    private Integer _selectedItemId;
    private IListEditText _selectedListEditText;
    protected OnValueChanged _mainColumnWidthChanged;
    private boolean _isSortDataSourceOnGroping = true;      // czy dla datasource ma być wykonane sortowanie
    private boolean _skipSetCheckboxFormRestriction;
    /**
     * Number formatter built on first use for getSelectedText, with grouping turned off so the
     * text it produces can be parsed back by textChanged.
     */
    private NumberFormat _selectedDecimalFormatter;

    protected final AdapterParameters _parameters;
    protected final RowItemsFactory _factory;
    protected final DecimalFormat _decimalFormatter;
    protected final List<DisplayItem> _displayItems = new ArrayList<DisplayItem>();
    protected Drawable _selectorBlueListDrawable;
    protected ColorDrawable _selectorTransparentDrawable;

    /**
     * Holds the result of createColumnText. Both fields are static, so each construction
     * overwrites them for the whole process. Callers read TextProperty._text and
     * TextProperty._color right after calling createColumnText and before any other call to it.
     */
    public static class TextProperty {

        public static Integer _color;
        public static SpannableString _text;

        public TextProperty(SpannableString text, Integer color) {
            _text = text;
            _color = color;
        }

        static TextProperty create(SpannableString text, Integer color) {
            return new TextProperty(text, color);
        }
    }

    /**
     * Registered on the data source by the constructor, so every finished load rebuilds the
     * display items and redraws the list.
     */
    protected final IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {
        @Override
        public void loaded() throws Exception {
            refreshAdapter();
        }
    };

    /**
     * Action-column click. The view's tag holds the column and PositionTag holds the position.
     * Exceptions are handed to ExceptionHandler so a bad row cannot crash the click.
     */
    private final View.OnClickListener _dataItemActionClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                handleItemActionClicked(view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Bound to tri-state buttons and checkable text boxes. A null value means the third state, and
     * handleTriStateButtonCheckChanged stores that as null.
     */
    private final OnCheckedChangeListener _triStateClick = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View view, Boolean isChecked) throws Exception {
            handleTriStateButtonCheckChanged(view, isChecked);
        }
    };

    /**
     * Click on an image in a gallery column. The position is read from the view three parents
     * above the clicked image, so the listener depends on how GalleryView nests its image views.
     * The row is selected before the caller's image listener runs.
     */
    private final View.OnClickListener _imageClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                View view = (View) v.getParent().getParent().getParent();
                Integer position = (Integer) view.getTag(PositionTag);

                setSelectedItem(v, position);

                if (_parameters.onImageClicked != null) {
                    _parameters.onImageClicked.onClick(v);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Click on an image column's image view. fillImageColumnData makes the view clickable only for
     * columns with dynamic properties and an additional action.
     */
    private final View.OnClickListener _imageColumnClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                handleImageColumnClick(v);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Long click on a row. It always returns true, even after an exception, so the event is
     * consumed and no ordinary click follows it.
     */
    private final View.OnLongClickListener _dataItemLongClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            try {
                RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder) view.getTag();
                int position = viewHolder.getPosition();
                itemLongClicked(view, position);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };
    /**
     * Click on a multi-choice check box. It toggles the row in the data source's selection and
     * reports the click.
     */
    private final View.OnClickListener _multiCheckClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Integer position = (Integer) view.getTag(PositionTag);

            multiSelectionChanged(view, position, true);
        }
    };
    /**
     * Plain check box change. The row is selected first, then 1 or 0 is written into the column
     * named by the check box's column info, and the caller is told afterwards, so the callback
     * sees the new value.
     */
    private final CompoundButton.OnCheckedChangeListener _checkListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                IColumnInfo columnInfo = (IColumnInfo) buttonView.getTag();
                Integer position = (Integer) buttonView.getTag(PositionTag);
                String columnName = columnInfo.getFieldMapping();

                selectionChanged(buttonView, position, true);

                DisplayItem displayItem = _displayItems.get(position);
                DataRow dataRow = displayItem.getDataRow();

                if (dataRow != null) {
                    Integer value = !isChecked ? 0 : 1;
                    dataRow.setValue(columnName, value);

                    if (_onCheckBoxValueChanged != null)
                        _onCheckBoxValueChanged.valueChanged(columnName, value, dataRow);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Tap on an in-row edit text. Before selecting the row, it records which editable column was
     * tapped, so that getSelectedText and textChanged work on that column from then on.
     */
    private final View.OnClickListener _textClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                Integer position = (Integer) v.getTag(PositionTag);
                Object tag = v.getTag();
                if (tag instanceof IColumnInfo) {
                    IColumnInfo columnInfo = (IColumnInfo) tag;
                    String mapping = columnInfo.getFieldMapping();
                    // True when no column was recorded before or the tapped column differs from
                    // the recorded one. didEditableColumnMappingChanged reports this.
                    _editableColumnMappingChanged = _editableColumnMapping == null || !_editableColumnMapping.equals(mapping) ? true : false;
                    _editableColumnMapping = mapping;
                }

                selectionChanged(v, position, true);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    protected IRowCreator _rowCreator;
    protected SwipeMenuCreator _swipeMenuCreator;
    /**
     * Operation that getFilter uses to match the typed text against the main column. It is copied
     * from the parameters once, in the constructor.
     */
    private final FilterOperation _autoCompleteFilterOperation;

    /**
     * Row colours and text colours are read once from the theme's style for row controls at level
     * 1. A theme changed after construction does not reach this adapter.
     */
    private int _defaultRowBackgroundColor;
    private int _slaveRowBackgroundColor;
    private int _pressedRowBackgroundColor;
    private int _markededRowBackgroundColor;
    private int _indexColumnTextColor;
    private int _firstLevelTextColor;
    private int _otherLevelTextColor;

    /**
     * The parameters must carry a data source, because the constructor registers the load listener
     * on it straight away. When parameters.clickable is false, the row creator gets no listeners
     * at all, so rows react to neither clicks nor long clicks.
     */
    public DataTableAdapter(@NonNull AdapterParameters parameters) throws Exception {
        _parameters = parameters;
        _decimalFormatter = new DecimalFormat();
        // With this set, parse returns a BigDecimal, which textChanged relies on when it casts the
        // result for decimal columns.
        _decimalFormatter.setParseBigDecimal(true);

        _parameters.dataSource.setOnLoaded(_onLoaded);
        // The factory gets the same button list that addButton appends to, so buttons added later
        // show up at the next rebuild.
        _factory = new RowItemsFactory(_parameters, _listButtonRowCollection);

        if (_parameters.clickable) {
            _rowCreator = _factory.createRowCreator(_itemTechnicalButtonClick, _dataItemClick, _dataItemActionClick, _dataItemLongClick);
        } else {
            _rowCreator = _factory.createRowCreator(null, null, null, null);
        }
        _swipeMenuCreator = new SwipeMenuCreator(_parameters.context, _parameters.contextMenuForSwipeMenu, _dataItemLongClick);
        _autoCompleteFilterOperation = parameters.autoCompleteFilterOperation;

        // The casts to Integer assume every one of these theme properties is set. A missing
        // property would give a null that cannot be unboxed into the int fields.
        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Row, 1);
        _defaultRowBackgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor);
        _slaveRowBackgroundColor = (Integer) controlStyle.getProperty(PropertyType.LevelBackgroundColor);
        _pressedRowBackgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Pressed);
        _markededRowBackgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Selected);
        _indexColumnTextColor = (Integer) controlStyle.getProperty(PropertyType.IndexColumnTextColor);
        _firstLevelTextColor = (Integer) controlStyle.getProperty(PropertyType.FirstLevelTextColor);
        _otherLevelTextColor = (Integer) controlStyle.getProperty(PropertyType.OtherLevelTextColor);
    }

    /**
     * Nothing is redrawn here. The button only appears once refreshAdapter rebuilds the display
     * items.
     */
    public void addButton(ListButtonRow listButtonRow) {
        _listButtonRowCollection.add(listButtonRow);
    }

    /**
     * Removes the barcode-match highlight the next time the rows are bound.
     */
    public void clearSelectedItemIds() {
        _lastSelectedItemIds.clear();
    }

    /**
     * Clears the data source's selected list directly and takes fake focus and highlight from the
     * last focused edit text. The list is not redrawn here.
     */
    public void clearSelection() {
        if (_parameters.dataSource != null)
            _parameters.dataSource.getSelectedItems().clear();

        if (_lastSelectedListEditText != null) {
            _lastSelectedListEditText.setFakeFocus(false);
            _lastSelectedListEditText.clearHighlight();

            _lastSelectedListEditText = null;
        }
    }

    /**
     * Draws a filled circle and then its border on a transparent CircleSquareSize square, centred
     * vertically with its left edge 2 pixels in. For example, with a square of 50 and a radius of
     * 20, the centre is at (22, 25) and the circle spans x from 2 to 42, so it sits on the left of
     * its bitmap.
     */
    public Drawable createCircleDrawable(Resources res, int fillColor, int borderColor) {
        Bitmap bitmap = Bitmap.createBitmap(DataTableAdapter.CircleSquareSize, DataTableAdapter.CircleSquareSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint bgpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgpaint.setStyle(Paint.Style.FILL);
        bgpaint.setColor(Color.TRANSPARENT);
        bgpaint.setAlpha(0);
        // drawPaint with a transparent colour fills the whole bitmap with transparency before the
        // circle is drawn.
        canvas.drawPaint(bgpaint);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);

        int offset = 2;
        int x = DataTableAdapter.Radius + offset;
        int y = DataTableAdapter.CircleSquareSize / 2;

        canvas.drawCircle(x, y, DataTableAdapter.Radius, paint);

        // Drawing the same circle again with STROKE adds the border colour on top of the fill
        // without another bitmap.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);

        canvas.drawCircle(x, y, DataTableAdapter.Radius, paint);

        Drawable drawable = new BitmapDrawable(res, bitmap);
        ((BitmapDrawable) drawable).setGravity(Gravity.CENTER);

        return drawable;
    }

    public boolean didEditableColumnMappingChanged() {
        return _editableColumnMappingChanged;
    }

    /**
     * Linear scan that returns the position of the first display item with the given item id, or
     * null when none has it. The loop stops as soon as a match is stored.
     */
    public Integer findDisplayItemPositionById(int itemId) {
        Integer itemPosition = null;
        int i = 0;


        for (Iterator<DisplayItem> it = _displayItems.iterator(); it.hasNext() && itemPosition == null; i++) {
            DisplayItem displayItem = it.next();
            int currentItemId = displayItem.getItemId();
            if (itemId == currentItemId)
                itemPosition = i;
        }

        return itemPosition;
    }

    /**
     * Clears earlier matches, tests every row from the collection's full iterator against the
     * scanned code, and keeps the item ids of the matches in _lastSelectedItemIds. The next bind
     * paints those rows with the pressed colour. The same list is handed to the search result.
     */
    public ScannedCodeSearchResult findRowsMatchingToCode(HashSet<IColumnInfo> columnForSearching, ScannedCode scannedCode) throws LibraryException {
        clearSelectedItemIds();
        ScannedCodeSearchResult searchResult = new ScannedCodeSearchResult(scannedCode);
        DataRowCollection dataRows = _parameters.dataSource.getDataRowCollection();

        if (dataRows != null) {
            Iterator<DataRow> iterator = dataRows.fullIterator();

            while (iterator.hasNext()) {
                DataRow dataRow = iterator.next();
                if (BarcodeMatch.isItemMatch(dataRow, columnForSearching, scannedCode, searchResult)) {
                    _lastSelectedItemIds.add(dataRow.getItemId());
                }
            }
        }
        searchResult.setSearchResult(_lastSelectedItemIds);

        return searchResult;
    }

    /**
     * Looks only at items of type 0. It returns the first one whose section value is not less than
     * column (comparing strings), otherwise the last type-0 item seen, and 0 when there are none.
     * For example, with values "A", "C", "E" and column "D", it passes "A" and "C" and stops at
     * "E".
     */
    public Integer findSectionValuePosition(String sectionMapping, String column) {
        int i = 0;
        boolean found = false;
        Integer position = 0;
        Iterator<DisplayItem> iterator = _displayItems.iterator();

        while (iterator.hasNext() && !found) {
            DisplayItem displayItem = iterator.next();
            int displayItemTypeId = displayItem.getDisplayItemType();

            if (displayItemTypeId == 0) {
                DataRow dataRow = displayItem.getDataRow();
                String sectionColumnValue = dataRow.getValueAsString(sectionMapping);

                // compareTo below 1 means column sorts before or equal to the section value.
                if (column.compareTo(sectionColumnValue) < 1) {
                    position = i;
                    found = true;
                } else {
                    position = i;
                }
            }

            i++;
        }

        return position;
    }

    /**
     * Builds each of the three circles on first use and caches it, so every row with the same
     * distance shares one Drawable. Any distance other than 1, 2 or 3 returns null.
     */
    public Drawable getCircleDrawable(Resources res, int distanceType) {
        Drawable drawable = null;
        switch (distanceType) {
            case 1:
                if (_cachedCloseCircle == null)
                    _cachedCloseCircle = createCircleDrawable(res, DataTableAdapter.CloseColor, DataTableAdapter.CloseBorderColor);
                drawable = _cachedCloseCircle;
                break;
            case 2:
                if (_cachedMediumCircle == null)
                    _cachedMediumCircle = createCircleDrawable(res, DataTableAdapter.MediumColor, DataTableAdapter.MediumBorderColor);
                drawable = _cachedMediumCircle;
                break;
            case 3:
                if (_cachedFarCircle == null)
                    _cachedFarCircle = createCircleDrawable(res, DataTableAdapter.FarColor, DataTableAdapter.FarBorderColor);
                drawable = _cachedFarCircle;
                break;
        }

        return drawable;
    }

    /**
     * Returns the first column whose field mapping matches. A null level accepts any grouping
     * level. A given level needs a column with an equal grouping level, so a column without a
     * grouping level never matches.
     */
    public IColumnInfo getColumnInfo(String mappingColumn, Integer level) {
        IColumnInfo foundColumnInfo = null;

        for (Iterator<IColumnInfo> it = _parameters.columnList.iterator(); it.hasNext() && foundColumnInfo == null; ) {
            IColumnInfo columnInfo = it.next();
            Integer columnLevel = columnInfo.getGroupingLevel();

            if (mappingColumn.equals(columnInfo.getFieldMapping())) {
                if (level == null || columnLevel != null && level.equals(columnLevel))
                    foundColumnInfo = columnInfo;
            }
        }

        return foundColumnInfo;
    }

    @Override
    public int getCount() {
        int size = _displayItems.size();

        return size;
    }

    /**
     * Each call builds a new Filter. performFiltering runs on the Filter's worker thread and
     * filters the shared data source there. publishResults then rebuilds the display items. A null
     * constraint sends an empty filter map to the data source.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {

                // Turns a picked suggestion back into text: the main column of its data row. An
                // item without a row falls through to the default text.
                if (resultValue instanceof DisplayItem) {
                    DataRow dr = ((DisplayItem) resultValue).getDataRow();

                    if (dr != null)
                        return dr.getValueAsString(_parameters.mainColumnMapping);
                } else if (resultValue instanceof DataRow) {
                    return ((DataRow) resultValue).getValueAsString(_parameters.mainColumnMapping);
                }

                return super.convertResultToString(resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                try {
                    Map<String, Map<FilterOperation, FilterValue>> filter = new HashMap<String, Map<FilterOperation, FilterValue>>();

                    if (constraint != null) {
                        Map<FilterOperation, FilterValue> filterValue = new HashMap<FilterOperation, FilterValue>();
                        filterValue.put(_autoCompleteFilterOperation, new FilterValue(constraint));
                        filter.put(_parameters.mainColumnMapping, filterValue);
                    }
                    _parameters.dataSource.filterDataSource(filter);
                    filterResults.values = _parameters.dataSource;
                    filterResults.count = _parameters.dataSource.getCount();
                } catch (LibraryException ex) {
                    ExceptionHandler.handleException(ex);
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    refreshAdapter();
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        };

        return filter;
    }

    @Override
    public Object getItem(int i) {
        return _displayItems.get(i);
    }

    /**
     * Counts only data rows and button rows (types 1 and 2). getCount also counts section, header
     * and level items.
     */
    public int getItemCount() {
        int count = 0;

        for (DisplayItem item : _displayItems) {
            if (item.getDisplayItemType() == 1 ||
                    item.getDisplayItemType() == 2) {
                count++;
            }
        }

        return count;
    }

    /**
     * A position past the end gives -1 instead of throwing, so callers may ask for the id of a
     * position that has not been built yet.
     */
    @Override
    public long getItemId(int position) {
        long itemId = -1;

        if (_displayItems.size() > position) {
            DisplayItem displayItem = _displayItems.get(position);
            itemId = displayItem.getItemId();
        }

        return itemId;
    }

    @Override
    public int getItemViewType(int position) {
        DisplayItem displayItem = _displayItems.get(position);
        int displayItemTypeId = displayItem.getDisplayItemType();
        // Level item types become view types from 8 up. For example, type 1003 becomes view type
        // 11, so getViewTypeCount must return 8 plus the factory's level count or the list rejects
        // these types.
        int result;

        // level item types start at 1000 and are mapped after the 8 base view types
        if (displayItemTypeId >= 1000)
            result = displayItemTypeId - 1000 + 8;
        else
            result = displayItemTypeId;

        return result;
    }

    /**
     * Reads the selection from the data source, so selecting a row anywhere in that source changes
     * what this returns.
     */
    public int getLastSelectedItemId() {
        return _parameters.dataSource != null ? _parameters.dataSource.getLastSelectedItemId() : ITEM_ID_NONE;
    }

    public String getMainColumn() {
        return _rowCreator.getMainColumn();
    }

    /**
     * Walks from the selected row down or up to the nearest item with the same display type and,
     * when the list is hierarchical, the same grouping level. It returns -1 when there is no
     * selection or the walk passes either end. For example, with types [0,1,1,2] and position 1
     * selected, moving down returns 2.
     */
    public int getNewRowPosition(boolean moveDown) {
        int listPosition = getSelectedPosition();

        if (listPosition > -1) {
            boolean newPositionFound = false;
            DisplayItem currentDisplayItem = _displayItems.get(listPosition);
            Integer displayItemType = currentDisplayItem.getDisplayItemType();
            Integer currentLevel = currentDisplayItem.getGroupingLevel();

            boolean hierarchical = _parameters.groupingLevelMapping != null ? true : false;

            while (!newPositionFound) {
                if (moveDown) {
                    listPosition++;

                    // Going past the last item sets the position to -1, which stops the loop
                    // below, so there is no wrap-around to the top.
                    if (listPosition >= _displayItems.size())
                        listPosition = -1;
                } else {
                    listPosition--;
                }

                if (listPosition == -1)
                    newPositionFound = true;
                else
                    newPositionFound = false;

                if (!newPositionFound) {
                    DisplayItem nextDisplayItem = _displayItems.get(listPosition);
                    Integer nextDisplayItemType = nextDisplayItem.getDisplayItemType();

                    if (displayItemType.equals(nextDisplayItemType) && (hierarchical ? Binding.objectsEqual(currentLevel, nextDisplayItem.getGroupingLevel()) : true))
                        newPositionFound = true;
                    else
                        newPositionFound = false;
                }
            }

        }

        return listPosition;
    }

    /**
     * Section 0 always maps to position 0. Other sections are looked up by index in the values of
     * whichever map is active, in insertion order.
     */
    @Override
    public int getPositionForSection(int sectionPosition) {
        int result = -1;
        if (sectionPosition == 0)
            result = 0;
        else {
            if (_fastScrollerIsShown) {
                if (_displaysToScroller.values().size() > sectionPosition && sectionPosition >= 0)
                    result = Integer.valueOf(_displaysToScroller.values().toArray()[sectionPosition].toString());
            } else {
                if (_sections.values().size() >= sectionPosition)
                    result = Integer.valueOf(_sections.values().toArray()[sectionPosition].toString());
            }
        }

        return result;
    }


    /**
     * In fast-scroller mode it returns the index of the last section that starts at or before the
     * position. For example, with sections starting at [0,5,9], position 7 stops at 9 and returns
     * 1, and a position past every start returns the last index. Outside that mode every position
     * except 0 gives -1.
     */
    @Override
    public int getSectionForPosition(int viewPosition) {
        int result = -1;
        if (viewPosition == 0)
            result = 0;
        else {
            if (_fastScrollerIsShown) {
                if (_displaysToScroller.values().isEmpty())
                    return -1;

                Object[] values = _displaysToScroller.values().toArray();

                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof Integer) {
                        int value = Integer.valueOf(values[i].toString());

                        if (value > viewPosition)
                            return i - 1;
                    }
                }

                result = values.length - 1;
            }
        }

        return result;
    }

    /**
     * The keys of the active map are the section labels the list shows, in the same order the
     * position lookups use.
     */
    @Override
    public Object[] getSections() {

        return _fastScrollerIsShown ? _displaysToScroller.keySet().toArray() : _sections.keySet().toArray();
    }

    /**
     * Outside fast-scroller mode it replaces _sections and tells the caller through
     * sectionsChanged. A null map leaves the sections empty and skips that callback. In
     * fast-scroller mode the given map is ignored and the sections are rebuilt from the display
     * values.
     */
    protected void setSections(HashMap<Character, Integer> sections) throws Exception {
        if (!_fastScrollerIsShown) {
            _sections.clear();

            if (sections == null) return;

            this._sections.putAll(sections);

            if (_parameters.sectionsChanged != null)
                _parameters.sectionsChanged.valueChanged();

        } else
            getDisplaysForScroller();
    }

    public Integer getSelectedItemId() {
        return _selectedItemId;
    }

    public void setSelectedItemId(Integer itemId) {
        _selectedItemId = itemId;
    }

    /**
     * Position of the data source's last selected item among the display items, or -1 when nothing
     * is selected or the item is not displayed, for example after filtering.
     */
    public int getSelectedPosition() {
        int listPosition = -1;
        int selectedItemId = getLastSelectedItemId();

        if (selectedItemId > -1) {
            Integer searchedItemPosition = findDisplayItemPositionById(selectedItemId);

            if (searchedItemPosition != null)
                listPosition = searchedItemPosition.intValue();
        }

        return listPosition;
    }

    /**
     * Returns whether the editable column of the selected row is decimal, paired with its digit
     * precision (0 when the row gives none). It returns null when nothing is selected, the row has
     * no data, or the column is not editable.
     */
    public Pair<Boolean, Integer> getSelectedRowDetails() {
        Pair<Boolean, Integer> digitPrecisionIsDecimal = null;
        int itemId = getLastSelectedItemId();

        if (itemId > -1) {
            DisplayItem displayItem = findDisplayItemById(itemId);

            if (displayItem != null) {
                DataRow dataRow = displayItem.getDataRow();

                if (dataRow != null) {
                    Integer level = displayItem.getGroupingLevel();
                    IColumnInfo columnInfo = getEditableColumnInfo(level);

                    if (columnInfo != null && columnInfo.isEditable()) {
                        Integer digitPrecision = getPrecision(dataRow, columnInfo);
                        if (digitPrecision == null)
                            digitPrecision = 0;

                        FieldType fieldType = columnInfo.getFieldType();
                        boolean isDecimal = false;
                        if (fieldType != null && fieldType.equals(FieldType.Decimal))
                            isDecimal = true;

                        digitPrecisionIsDecimal = new Pair<Boolean, Integer>(isDecimal, digitPrecision);
                    }
                }
            }
        }

        return digitPrecisionIsDecimal;
    }

    /**
     * Text to show in the edit box for the selected row's editable column. Strings are shown as
     * stored. Null numbers fall back to _defaultNumericValue, formatted in the default locale. Any
     * other case returns an empty string.
     */
    public String getSelectedText() {
        String value = "";
        int itemId = getLastSelectedItemId();

        if (itemId > -1) {
            DisplayItem displayItem = findDisplayItemById(itemId);

            if (displayItem != null) {
                DataRow dataRow = displayItem.getDataRow();
                if (dataRow != null) {
                    Integer level = displayItem.getGroupingLevel();
                    IColumnInfo columnInfo = getEditableColumnInfo(level);

                    if (columnInfo != null && columnInfo.isEditable()) {
                        FieldType fieldType = columnInfo.getFieldType();

                        if (fieldType != null) switch (fieldType) {
                            case String:
                                value = dataRow.getValueAsString(_editableColumnMapping);
                                break;
                            case Int:
                                Integer numericValue = dataRow.getValueAsInt(_editableColumnMapping);

                                if (numericValue != null)
                                    value = numericValue.toString();
                                else if (_defaultNumericValue != null)
                                    value = NumberFormat.getInstance().format(_defaultNumericValue.intValue());
                                break;
                            // Decimals use the shared formatter without grouping, so the text can
                            // be parsed back by textChanged.
                            case Decimal:
                                Integer digitPrecision;

                                digitPrecision = getPrecision(dataRow, columnInfo);

                                BigDecimal decimalValue = dataRow.getValueAsReal(_editableColumnMapping);
                                if (decimalValue != null) {
                                    NumberFormat formater = getSelectedDecimalFormatter();
                                    int savedPrecision = formater.getMaximumFractionDigits();

                                    if (digitPrecision != null) {
                                        BigDecimal decimalValueWithPrecision = decimalValue.setScale(digitPrecision, RoundUtils.Round);

                                        // When rounding to the row's precision would change the
                                        // value and the precision is below 3, up to three digits
                                        // are shown so the stored value is not hidden. For
                                        // example, 1.5 with precision 0 shows "1.5", while 2.50
                                        // with precision 2 shows "2.5" because minimum fraction
                                        // digits stay at their default.
                                        if (decimalValueWithPrecision.compareTo(decimalValue) != 0 && digitPrecision < 3) {
                                            formater.setMaximumFractionDigits(3);
                                        } else {
                                            formater.setMaximumFractionDigits(digitPrecision);
                                        }
                                    } else {
                                        formater.setMaximumFractionDigits(0);
                                    }

                                    value = formater.format(decimalValue);

                                    // The formatter is cached and shared, so its maximum fraction
                                    // digits are put back after each use.
                                    formater.setMaximumFractionDigits(savedPrecision);
                                } else if (_defaultNumericValue != null)
                                    value = NumberFormat.getInstance().format(_defaultNumericValue.doubleValue());

                                break;
                        }
                    }
                }
            }
        }

        return value;
    }

    public RowItemsFactory.Type getType() {
        return _factory.getType();
    }

    /**
     * On any exception it returns an empty swipe layout of view type -1, so the list still gets a
     * view for the position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout result;

        try {
            DisplayItem displayItem = _displayItems.get(position);
            int displayItemTypeId = displayItem.getDisplayItemType();
            Integer level = displayItem.getGroupingLevel();
            DataRow dataRow = displayItem.getDataRow();

            // A new view is built for its display type and level. A recycled one gets the new
            // position and has its swipe menu closed, so a menu opened on another row does not
            // show here.
            if (convertView == null) {
                LinearLayout view = _rowCreator.createColumnControl(displayItemTypeId, level);

                result = _swipeMenuCreator.createView(view, displayItemTypeId);
                result.setPosition(position);
            } else {
                result = (SwipeMenuLayout) convertView;
                result.setPosition(position);
                result.closeMenu();
            }

            LinearLayout view = (LinearLayout) result.getContentView();
            Object viewHolderObject = view.getTag();
            RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder) viewHolderObject;

            // && binds tighter than ||. Data rows, the column titles' row and level items get a
            // background, and button rows get one only when a row colour mapping is set.
            if (displayItemTypeId == 1 ||
                    displayItemTypeId == 6 ||
                    displayItemTypeId == 2 && _parameters.rowBackgroundColorMapping != null || displayItemTypeId >= 1000) {
                boolean dataRowBackgroundColorSet = false;

                // When the row has no colour of its own, setBackgroundColor has already painted
                // the default colour, and the block below paints it again with the colour chosen
                // for print mode or level.
                if (_parameters.rowBackgroundColorMapping != null)
                    dataRowBackgroundColorSet = setBackgroundColor(displayItem, view);

                // Row views are recycled, so any per-row height is applied on every bind.
                setupIndividualLayoutHeight(view, dataRow);

                boolean hierarchical = _parameters.groupingLevelMapping != null ? true : false;

                if (!dataRowBackgroundColorSet) {
                    int backgroundColor;

                    // Print mode uses 0, which is fully transparent. Child rows of a hierarchy
                    // (level above 0) and the column titles use the slave colour.
                    if (_parameters.isPrintMode)
                        backgroundColor = 0;
                    else if (hierarchical && level != null && level > 0 || displayItemTypeId == 6)
                        backgroundColor = _slaveRowBackgroundColor;
                    else
                        backgroundColor = _defaultRowBackgroundColor;

                    setupRowBackground(backgroundColor, displayItem, view);
                }
            }

            // Filling happens after the background, so fill methods such as setRowOpacity work on
            // a row that already has its colours.
            fillViewsWithData(position, viewHolder, view, displayItem);

            // The column titles' row (6) holds no row values: its action button keeps its place unseen.
            if (displayItemTypeId == 6 && viewHolder.getActionLayout() != null) {
                viewHolder.getActionLayout().setVisibility(View.INVISIBLE);
            } else if (_parameters.actionButtonInvisibilityMapping != null || _hideActionButtonLayout) {
                hideOrShowActionButtonLayout(position, viewHolder);
            }

            // Only the column titles' row is skipped here. The visibility handled above and this
            // enabled state are set independently.
            if (displayItemTypeId != 6 && _parameters.actionButtonActivityMapping != null) {
                enableOrDisableActionButtonLayout(position, viewHolder);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
            LinearLayout emptyView = new LinearLayout(_parameters.context);
            result = _swipeMenuCreator.createView(emptyView, -1);
            result.setPosition(position);
        }
        // When the list is not clickable, the touch listener is removed from every returned row,
        // including the empty row made after an exception.
        if (!_parameters.clickable) {
            result.setOnTouchListener(null);
        }

        return result;
    }

    /**
     * 8 fixed view types plus one per grouping level. getItemViewType maps level item types into
     * this range.
     */
    @Override
    public int getViewTypeCount() {
        int viewsCount = 8 + _factory.getLevelCount();

        return viewsCount;
    }


    public void hideActionButtonLayout(boolean hide) {
        _hideActionButtonLayout = hide;
    }

    public void hideLastRowDivider(boolean hide) {
        _hideLastDivider = hide;
    }

    /**
     * Returns true as soon as one button has neither a mapping (null or empty) nor a mapping
     * value, which means the button is not tied to any row.
     */
    public boolean isAnyUnassignedListButton() {
        boolean result = false;
        for (Iterator<ListButtonRow> it = _listButtonRowCollection.iterator(); it.hasNext() && result == false; ) {
            ListButtonRow unassignedListButton = it.next();

            String mapping = unassignedListButton.getMapping();
            Integer mappingValue = unassignedListButton.getMappingValue();

            if (mapping == null || mapping.isEmpty()) {
                if (mappingValue == null) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isBacklightSelector() {
        return _backlightSelector;
    }

    public void setBacklightSelector(boolean backlightSelector) {
        this._backlightSelector = backlightSelector;
    }

    /**
     * Applies only to edit texts, check boxes and, unless skipped, tri-state buttons, and only
     * when a restriction mapping is set. A row value of 1 keeps the control editable only if the
     * column (if given) is editable. Any other non-null value disables it. A null value or a row
     * without data leaves it editable.
     */
    public boolean isControlEditable(int position, IColumnInfo columnInfo, View control) throws NumberFormatException {
        boolean editable = true;
        if (((control instanceof IListEditText) ||
                (control instanceof CheckBox) ||
                ((control instanceof TriStateButton) && !_skipSetCheckboxFormRestriction)) &&
                _parameters.isEditFromRestrictionEditableMapping != null
                ) {
            DisplayItem displayItem = _displayItems.get(position);
            DataRow dataRow = displayItem.getDataRow();

            if (dataRow != null) {
                Integer editableValue = dataRow.getValueAsInt(_parameters.isEditFromRestrictionEditableMapping);

                if (editableValue != null) {
                    editable = editableValue.equals(1) && (columnInfo == null || columnInfo.isEditable()) ? true : false;
                }
            }
        }

        return editable;
    }

    /**
     * Same test as isControlEditable, run for the selected row's position. It returns false when
     * nothing is selected or the row is not displayed.
     */
    public boolean isCurrentRowControlEditable(IColumnInfo columnInfo, View control) throws NumberFormatException {
        boolean isEditable = false;
        int selectedItemId = getLastSelectedItemId();

        if (selectedItemId > -1) {
            Integer searchedItemPosition = findDisplayItemPositionById(selectedItemId);

            if (searchedItemPosition != null)
                isEditable = isControlEditable(searchedItemPosition, columnInfo, control);
        }

        return isEditable;
    }

    /**
     * Calls isRowEditable without a column, so the selected row is judged by the row mapping or by
     * the current editable column.
     */
    public boolean isCurrentlySelectedRowEditable() throws NumberFormatException {
        boolean isEditable = false;
        int selectedItemId = getLastSelectedItemId();

        if (selectedItemId > -1) {
            Integer searchedItemPosition = findDisplayItemPositionById(selectedItemId);

            if (searchedItemPosition != null)
                isEditable = isRowEditable(searchedItemPosition, null);
        }

        return isEditable;
    }

    public boolean isEditableHighlighted() {
        return _selectedListEditText != null && _selectedListEditText.isHighlighted();
    }

    public boolean isRowEditable(int position, IColumnInfo columnInfo) throws NumberFormatException {
        DisplayItem displayItem = _displayItems.get(position);

        return isRowEditable(displayItem, columnInfo);
    }

    /**
     * Tests four cases in order. When the adapter is editable and a row mapping is set, the row
     * value must be 1 and the column, if given, editable. Without a column, the editable column
     * for the row's level must be editable and enabled. A given column that is not editable or
     * disabled gives false. A given editable, enabled column gives true even when the adapter as a
     * whole is not editable.
     */
    public boolean isRowEditable(DisplayItem displayItem, IColumnInfo columnInfo) throws NumberFormatException {
        boolean editable = _editable;


        if (_editable && _parameters.isRowEditableMapping != null) {
            DataRow dataRow = displayItem.getDataRow();

            // A display item without a data row keeps the adapter-wide flag.
            if (dataRow != null) {
                Integer editableValue = dataRow.getValueAsInt(_parameters.isRowEditableMapping);

                editable = editableValue != null && editableValue.intValue() == 1 && (columnInfo == null || columnInfo.isEditable()) ? true : false;
            }
        } else if (_editable && columnInfo == null && _editableColumnMapping != null) {
            Integer level = displayItem.getGroupingLevel();
            columnInfo = getColumnInfo(_editableColumnMapping, level);

            editable = columnInfo != null && columnInfo.isEditable() && columnInfo.isEnabled() ? true : false;
        } else if (editable && columnInfo != null && (!columnInfo.isEditable() || !columnInfo.isEnabled())) {
            editable = false;
        } else if (!editable && columnInfo != null && columnInfo.isEditable() && columnInfo.isEnabled()) {
            editable = true;
        }

        return editable;
    }

    /**
     * Uses only the row mapping. Unlike isRowEditable, it ignores the adapter-wide flag and the
     * column, and gives false when the row value is null.
     */
    public boolean isSelectedRowEditable() throws NumberFormatException {
        boolean isEditable = false;
        int itemId = getLastSelectedItemId();

        if (itemId > -1) {
            DisplayItem displayItem = findDisplayItemById(itemId);

            if (displayItem != null) {
                DataRow dataRow = displayItem.getDataRow();
                if (dataRow != null) {
                    Integer editableValue = dataRow.getValueAsInt(_parameters.isRowEditableMapping);

                    isEditable = editableValue != null && editableValue.intValue() == 1 ? true : false;
                }
            }
        }

        return isEditable;
    }

    /**
     * Accepts either the swipe layout or its content view, because the ViewHolder lives on the
     * content view.
     */
    public void itemClicked(View view, boolean click) {
        if (view != null) {
            RowCreator.ViewHolder viewHolder;

            if (view instanceof SwipeMenuLayout) {
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) view;
                viewHolder = (RowCreator.ViewHolder) swipeMenuLayout.getContentView().getTag();
            } else
                viewHolder = (RowCreator.ViewHolder) view.getTag();

            int position = viewHolder.getPosition();

            if (_parameters.multiChoiceCheckBoxEnabled) {
                multiSelectionChanged(view, position, click);
            } else {
                // The tapped row becomes the marked row, which shows which row was picked.
                _markedItemId = _displayItems.get(position).getItemId();
                selectionChanged(view, position, click);
            }
        }
    }

    /**
     * The display items must be rebuilt before notifyDataSetChanged, otherwise the list would read
     * stale counts and positions.
     */
    public void refreshAdapter() throws Exception {
        groupDataSource();
        notifyDataSetChanged();
    }

    /**
     * Clears the editable column and picks the first editable, visible column of a text-like type.
     * The loop stops there, so the collection starts with that one mapping, and the fill methods
     * add the others as they meet them. Columns of other types are skipped. The row creator then
     * gets the new column list.
     */
    public void refreshColumns(List<IColumnInfo> columnList) throws LibraryException {
        _editableColumnMapping = null;
        if (_editableColumnMappingCollection != null)
            _editableColumnMappingCollection.clear();

        for (Iterator<IColumnInfo> it = columnList.iterator(); it.hasNext() && _editableColumnMapping == null; ) {
            IColumnInfo columnInfo = it.next();

            if (columnInfo.isEditable() && !columnInfo.isHidden()) {
                ColumnType columnType = columnInfo.getColumnType();
                switch (columnType) {
                    case Text:
                    case Date:
                    case ChooseFromTheList:
                    case Email:
                    case WebAddress:
                    case Number:
                    case Identifier:
                    case CheckableTextBox:
                        String mapping = columnInfo.getFieldMapping();
                        _editableColumnMapping = mapping;
                        setupEditableColumnCollection(mapping);
                        break;

                }
            }
        }

        _rowCreator.refreshColumns(columnList);
    }

    /**
     * With a ViewHolder tag, the edit text is picked by the position of the current editable
     * mapping in the collection, and index 0 is used when either is missing. A view that is itself
     * a list edit text is used directly. The edit text that had focus before loses its fake focus
     * and highlight, unless it is the same one.
     */
    public void refreshListEditTextState(View view) {
        Object tag = view.getTag();

        if (tag instanceof RowCreator.ViewHolder) {
            RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder) tag;
            int index = 0;

            if (_editableColumnMapping != null && _editableColumnMappingCollection != null)
                index = _editableColumnMappingCollection.indexOf(_editableColumnMapping);

            this._selectedListEditText = viewHolder.getListEditText(index);
        } else if (view instanceof IListEditText) {
            this._selectedListEditText = (IListEditText) view;
        } else
            this._selectedListEditText = null;

        if (_selectedListEditText != null)
            _selectedListEditText.setFakeFocus(true);

        if (_lastSelectedListEditText != null &&
                !_lastSelectedListEditText.equals(_selectedListEditText)) {
            _lastSelectedListEditText.setFakeFocus(false);
            _lastSelectedListEditText.clearHighlight();
        }

        _lastSelectedListEditText = _selectedListEditText;
    }

    /**
     * This and the setters below only store values in the shared parameters or in fields. Nothing
     * is rebuilt or redrawn until refreshAdapter or the next bind.
     */
    public void setActionButtonBinaryDataId(Integer actionButtonImageId) {

        this._parameters.actionButtonImageId = actionButtonImageId;
    }

    public void setDataRowChanged(IDataRowChanged iDataRowChanged) {
        _parameters.dataSource.setDataRowChanged(iDataRowChanged);
    }


    public void setDefaultNumericValue(BigDecimal _defaultNumericValue) {

        this._defaultNumericValue = _defaultNumericValue;
    }

    public void setEditable(boolean value) {

        _editable = value;
    }

    /**
     * Decides which map setSections fills and which one the section methods read. It takes effect
     * at the next rebuild.
     */
    public void setFastScrollerIsShown(boolean fastScrollerIsShown) {

        this._fastScrollerIsShown = fastScrollerIsShown;
    }

    public void setGroupBy(String _groupBy) {

        this._parameters.groupBy = _groupBy;
    }

    public void setGroupingMapping(String _groupColumnMapping) {

        this._parameters.groupColumnMapping = _groupColumnMapping;
    }

    public void setImageCollectionDataSource(IDataSource _imageCollectionDataSource) {

        this._imageCollectionDataSource = _imageCollectionDataSource;
    }

    public void setIsGrouping(boolean isGrouping) {
        this._parameters.isGrouping = isGrouping;
    }

    /**
     * Passed to the factory on every rebuild in groupDataSource.
     */
    public void setIsSortDataSourceOnGrouping(boolean isSortDataSourceOnGrouping) {

        _isSortDataSourceOnGroping = isSortDataSourceOnGrouping;
    }

    public void setListEditText(IListEditText _listEditText) {

        this._listEditText = _listEditText;
    }

    public void setMarkedItemId(Integer markedItemId) {
        this._markedItemId = markedItemId;
    }

    /**
     * Only the factory is told. The parameters' multiChoiceCheckBoxEnabled, which the click
     * handlers read, is not changed here.
     */
    public void setMultiChoiceCheckBoxEnabled(boolean enable) {
        _factory.setMultiChoiceCheckBoxEnabled(enable);
    }

    public void setOnCheckBoxValueChanged(OnEditableColumnValueChanged _onCheckBoxValueChanged) {

        this._onCheckBoxValueChanged = _onCheckBoxValueChanged;
    }

    public void setOnImageColumnClicked(View.OnClickListener onImageColummClicked) {
        _parameters.onImageColumnClicked = onImageColummClicked;
    }

    public void setOnTriStateButtonValueChanged(OnEditableColumnValueChanged _onTriStateButtonValueChanged) {

        this._onTriStateButtonValueChanged = _onTriStateButtonValueChanged;
    }

    public void setOverGroupBy(String overGroupBy) {

        this._parameters.overGroupBy = overGroupBy;
    }

    public void setSectionActionButtonBinaryDataId(Integer sectionActionButtonImageId) {

        this._parameters.sectionActionButtonImageId = sectionActionButtonImageId;
    }

    public void setShowActionButtonSeparator(boolean showActionButtonSeparator) {
        _parameters.showActionButtonSeparator = showActionButtonSeparator;
    }

    public void setShowListButtons(boolean _showListButtons) {

        this._parameters.showListButtons = _showListButtons;
    }

    public void setShowSelector(boolean _showSelector) {

        this._parameters.showSelector = _showSelector;
    }

    public void setSkipSetCheckboxFormRestriction(boolean skipSetCheckboxFormRestriction) {
        this._skipSetCheckboxFormRestriction = skipSetCheckboxFormRestriction;
    }

    public void setSortColumnType(ColumnType sortColumnType) {
        this._parameters.sortColumnType = sortColumnType;
    }

    public void setSortDirection(SortDirection _sortDirection) {
        this._parameters.sortDirection = _sortDirection;
    }

    /**
     * Writes typed text into the selected row's editable column, but only when the row and column
     * are editable. Strings are stored unchanged. Empty text stores _defaultNumericValue. A text
     * that is only a minus sign or a decimal separator, alone or together, is skipped so the row
     * keeps its old value while the user is still typing.
     */
    public void textChanged(String text) throws Exception {
        int itemId = getLastSelectedItemId();

        if (itemId > -1) {
            DisplayItem displayItem = findDisplayItemById(itemId);

            if (displayItem != null) {
                DataRow dataRow = displayItem.getDataRow();

                if (dataRow != null) {
                    Object value = null;
                    Integer level = displayItem.getGroupingLevel();
                    IColumnInfo columnInfo = getEditableColumnInfo(level);

                    if (columnInfo != null && isRowEditable(displayItem, columnInfo)) {
                        FieldType fieldType = columnInfo.getFieldType();

                        if (fieldType != null) {
                            boolean setValue = true;

                            switch (fieldType) {
                                case String:
                                    value = text;
                                    break;
                                case Int:
                                    BigDecimal numericValue;
                                    // The checks below compare against both comma and dot, and
                                    // against the locale's own separator, so half-typed negatives
                                    // such as "-," or ".-" are never parsed.
                                    if (text.isEmpty())
                                        numericValue = _defaultNumericValue;
                                    else if (!text.equals(ValueFormatter.getDecimalSeparator()) &&
                                            !text.equals("-") && !text.equals(",-") && !text.equals(".-") &&
                                            !text.equals("-,") && !text.equals("-.")) {
                                        // Parsing uses the default locale and stops at the first
                                        // character that does not belong to a number. intValue
                                        // then drops the fraction, so in a locale with a comma
                                        // separator, "12,7" is stored as 12.
                                        Number n = NumberFormat.getInstance().parse(text);
                                        numericValue =  new BigDecimal(n.toString());
                                    } else {
                                        numericValue = null;
                                        setValue = false;
                                    }

                                    if (numericValue != null)
                                        value = numericValue.intValue();
                                    break;
                                case Decimal:
                                    BigDecimal realValue;

                                    if (text.isEmpty())
                                        realValue = _defaultNumericValue;
                                    else if (!text.equals(ValueFormatter.getDecimalSeparator()) &&
                                            !text.equals("-") && !text.equals(",-") && !text.equals(".-") &&
                                            !text.equals("-,") && !text.equals("-.")) {
                                        // The formatter was told to parse into BigDecimal, so the
                                        // cast holds and no precision is lost.
                                        realValue = (BigDecimal) _decimalFormatter.parse(text);
                                    } else {
                                        realValue = null;
                                        setValue = false;
                                    }

                                    value = realValue;
                                    break;
                            }

                            if (setValue) {
                                dataRow.setValue(_editableColumnMapping, value);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the formatted text for one cell and its text colour through TextProperty. A cell
     * without a value shows the column's empty text, or nothing when there is none. Prefix and
     * suffix wrap the value, so "5" with "ca. " and " kg" becomes "ca. 5 kg". Colour, background,
     * style and superscript are then added as spans.
     */
    protected TextProperty createColumnText(String columnValue, IColumnInfo columnInfo, DataRow dataRow, boolean hasValue) {
        SpannableString result = null;
        String textValue = null;

        // A column that hides when empty falls through to the else branch even without a value, so
        // an empty string becomes an empty span text rather than null.
        if (!hasValue && !columnInfo.isHiddenIfEmpty()) {
            if (columnInfo.getEmptyValueText() != null) {
                textValue = columnInfo.getEmptyValueText();
            }
        } else {
            Integer attributeValueType = columnInfo.getAttributeValueType();

            if (columnInfo.getColumnType() == ColumnType.ChooseFromTheList && attributeValueType != null && attributeValueType.intValue() == AttributeValueTypeManyOfMany) {
                if (columnValue != null)
                    textValue = columnValue.replace(ManyFromManyValueSeparator, ManyFromManyVisibleSeparator);
            } else {
                if (columnValue != null)
                    textValue = columnValue;
            }
        }
        Integer textColor = null;
        if (textValue != null) {
            textColor = getTextColor(columnInfo, dataRow);
            Integer backgroundColor = getBackgroundColor(columnInfo, dataRow);
            Integer textStyle = columnInfo.getTextStyle();

            String prefix = columnInfo.getPrefix();
            String suffix = columnInfo.getSuffix();
            boolean isPrefix = prefix != null && !prefix.isEmpty() ? true : false;
            boolean isSuffix = suffix != null && !suffix.isEmpty() ? true : false;
            if (isPrefix || isSuffix) {
                StringBuilder texValueBuffer = new StringBuilder();

                if (isPrefix) {
                    texValueBuffer.append(prefix);
                }
                texValueBuffer.append(textValue);
                if (isSuffix) {
                    texValueBuffer.append(suffix);
                }

                textValue = texValueBuffer.toString();
            }

            result = new SpannableString(textValue);


            SpannableTextUtils.setupTextColor(result, textColor);
            // A rounded background is drawn by the Label in setLabelContent, so the background
            // span is added only for square backgrounds.
            if (columnInfo.getBackgroundColorRound() == false)
                SpannableTextUtils.setupBackgroundColor(result, backgroundColor);
            SpannableTextUtils.setupTextStyle(result, textStyle);

            if (columnInfo.isTextSuperscript()) {
                SpannableTextUtils.setupSuperscript(result);
            }
        }

        return TextProperty.create(result, textColor);
    }

    /**
     * Adds a colon after the header by default.
     */
    protected SpannableString createHeaderText(DataRow dataRow, IColumnInfo columnInfo) throws NumberFormatException {
        return createHeaderText(dataRow, columnInfo, true);
    }

    /**
     * Builds a column's title, adding ": " when asked. A header that already ends in a colon gets
     * only a space, and an empty header gets nothing, so "Qty" and "Qty:" both become "Qty: ".
     * Colour, size and style fall back from the header's own values to the column's.
     */
    protected SpannableString createHeaderText(DataRow dataRow, IColumnInfo columnInfo, boolean addColon) throws NumberFormatException {

        String header = columnInfo.getHeader().trim();
        StringBuilder headerText = new StringBuilder(header);

        if (addColon) {
            // The pattern needs at least one character before the final colon, so a header that is
            // only ":" gets ": " added.
            if (header.matches("((.)+:)$")) {
                headerText.append(" ");
            } else if (!header.isEmpty()) {
                headerText.append(": ");
            }
        }

        Integer headerTextColor = getHeaderTextColor(columnInfo, dataRow);
        Integer headerTextColorFinal = headerTextColor;
        if (headerTextColor == null) {
            headerTextColorFinal = columnInfo.getColor();
        }

        Float headerTextSize = columnInfo.getHeaderTextSize();
        Float headerTextSizeFinal = headerTextSize;
        if (headerTextSizeFinal == null) {
            headerTextSizeFinal = columnInfo.getTextSize();
        }

        Integer headerTextStyle = columnInfo.getHeaderTextStyle();
        Integer headerTextStyleFinal = headerTextStyle;
        if (headerTextStyleFinal == null) {
            headerTextStyleFinal = columnInfo.getTextStyle();
        }
        return SpannableTextUtils.createFormatedText(headerText, headerTextColorFinal, headerTextSizeFinal, headerTextStyleFinal);
    }

    /**
     * A StateListDrawable uses the first state set that matches. The pressed-and-not-focused
     * selector must come before the empty set, which matches every state.
     */
    protected Drawable createRowBackgroundDrawable(Drawable backgroundDrawable, Drawable selectorDrawable) {
        StateListDrawable resultDrawable = new StateListDrawable();

        resultDrawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_focused}, selectorDrawable);
        resultDrawable.addState(new int[]{}, backgroundDrawable);

        return resultDrawable;
    }

    /**
     * Text views in the row get the button's text and text colour. A Panel is expected to hold an
     * ImageView as its first child, which gets the button's bitmap.
     */
    protected void fillButtonRow(DisplayItem displayItem, RowCreator.ViewHolder viewHolder) {
        ListButtonRow listButtonRow = displayItem.getButton();
        String text = listButtonRow.getText();
        Bitmap bitmap = listButtonRow.getBitmap();

        for (Iterator<View> it = viewHolder.getIterator(); it.hasNext(); ) {
            View view = it.next();

            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextColor(listButtonRow.getTextColor());
                textView.setText(text);
            } else if (view instanceof Panel) {
                Panel panel = (Panel) view;

                ImageView imageView = (ImageView) panel.getChildAt(0);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Hides the check box when the row lacks the column. Otherwise it shows the stored value, with
     * null shown as unchecked. It always returns true, so the separator logic in fillDataView
     * treats the cell as filled.
     */
    protected boolean fillCheckBoxColumnData(DataRow dataRow, View view, IColumnInfo columnInfo, String mappingColumn, int position) {
        CheckBox checkBox = (CheckBox) view;
        boolean isMappingColumnInDataRow = dataRow.containsColumn(mappingColumn);

        if (!isMappingColumnInDataRow) {
            view.setVisibility(View.GONE);
        } else {
            boolean value = false;

            if (mappingColumn != null) {
                Boolean checkBoxValue = dataRow.getValueAsBoolean(mappingColumn);

                if (checkBoxValue != null)
                    value = checkBoxValue;
            }

            // The listener is removed before setChecked, so showing a recycled row's value does
            // not fire _checkListener, which would select the row and write the value back.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(value);
            checkBox.setEnabled(isRowEditable(position, columnInfo) && isControlEditable(position, columnInfo, checkBox));

            if (checkBox.isEnabled()) {
                bindCheckedChanged(checkBox, position, columnInfo, mappingColumn);
            }
        }

        return true;
    }

    /**
     * Shows the check part from the check box column and the text part from the value column. It
     * marks the box as the focused edit text when it is the active cell, and returns whether the
     * check value is not null.
     */
    protected boolean fillCheckableTextBoxColumnData(DataRow dataRow, View view, CheckableTextColumn columnInfo, String columnMapping, int position) throws Exception {
        FakeCheckableTextBox fakeCheckableTextBox = (FakeCheckableTextBox) view;
        Boolean checkBoxColumnValue = dataRow.getValueAsBoolean(columnInfo.getCheckBoxColumnMapping());
        fakeCheckableTextBox.setIsChecked(checkBoxColumnValue);

        // Same three-state rule as for tri-state buttons: 0 or null gives three states.
        if (dataRow.containsColumn(TwoStateAvailabilityCheckMapping)) {
            Integer isThreeState = dataRow.getValueAsInt(TwoStateAvailabilityCheckMapping);
            boolean isThreeStateChecked = true;

            if (isThreeState != null) {
                isThreeStateChecked = isThreeState == 0 ? true : false;
            }

            fakeCheckableTextBox.setIsThreeState(isThreeStateChecked);
        }

        Object columnValueObject = dataRow.getValueAsObject(columnMapping);
        String format = getFormat(columnInfo, dataRow);

        String columnValue = ValueFormatter.getStringValue(columnValueObject, format);

        SpannableStringBuilder resultText = new SpannableStringBuilder();
        createColumnText(columnValue, columnInfo, dataRow, true);
        // Read straight after createColumnText, because that call left its result in
        // TextProperty's static fields.
        SpannableString text = TextProperty._text;
        if (text != null)
            resultText.append(text);

        fakeCheckableTextBox.setText(resultText);

        int itemId = dataRow.getItemId();

        boolean editableControlFakeEnabled = isEditableControlFakeEnabled(fakeCheckableTextBox, columnInfo, position);
        boolean editableControlActive = isEditableControlActive(columnInfo, itemId);

        fakeCheckableTextBox.setFakeEnabled(editableControlFakeEnabled);
        fakeCheckableTextBox.setFakeFocus(editableControlActive);
        if (columnInfo.isEditable() == true) {
            bindTextChanged(fakeCheckableTextBox, editableControlFakeEnabled, TextProperty._color);
        }

        if (editableControlActive) {
            this._lastSelectedListEditText = fakeCheckableTextBox;
        }

        // Editable boxes take part in the editable column collection, so refreshListEditTextState
        // can find them by index.
        if (columnInfo.isEditable()) {
            bindCheckedChanged(fakeCheckableTextBox, position, columnInfo);

            if (_editableColumnMapping == null)
                _editableColumnMapping = columnMapping;

            setupEditableColumnCollection(columnMapping);
        }

        return checkBoxColumnValue != null;
    }

    /**
     * Fills the column titles' row: each text column shows its header without a colon, and every
     * other column stays invisible but keeps its width so the titles line up. The display item
     * must carry a data row, because the panel is tagged with its item id.
     */
    protected void fillDataHeaderView(int displayItemTypeId, int position, DisplayItem displayItem, RowCreator.ViewHolder viewHolder, LinearLayout view) throws Exception {
        DataRow dataRow = displayItem.getDataRow();

        if (view instanceof RowPanel) {
            RowPanel rowPanel = (RowPanel) view;
            boolean show = displayItem.isShowShadow();

            rowPanel.setShowTopShadow(show);
            rowPanel.setShowDivider(false);

            rowPanel.setTag(RowIdTagKey, dataRow.getItemId());
        }

        for (Iterator<View> it = viewHolder.getIterator(); it.hasNext(); ) {
            View rowColumnView = it.next();

            if (rowColumnView.getTag() instanceof IColumnInfo) {
                IColumnInfo columnInfo = (IColumnInfo) rowColumnView.getTag();
                rowColumnView.setTag(PositionTag, position);

                String mappingColumn = columnInfo.getFieldMapping();

                // A column that shows no text (an image, a check box) has no title.
                if (rowColumnView instanceof ITextView)
                    fillTextColumnDataHeader(dataRow, rowColumnView, columnInfo, mappingColumn);
                else
                    rowColumnView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fills each column view of a data, section or level item. It then shows or hides the
     * separators between columns and sets the action layout's state. A separator is kept only when
     * some earlier column on the same level and the column after it both have a value. The level
     * is reset whenever it changes.
     */
    protected void fillDataView(int displayItemTypeId, int position, DisplayItem displayItem, RowCreator.ViewHolder viewHolder, LinearLayout view) throws Exception {
        Integer level = displayItem.getGroupingLevel();
        DataRow dataRow = displayItem.getDataRow();

        if (view instanceof RowPanel) {
            RowPanel rowPanel = (RowPanel) view;
            boolean show = displayItem.isShowShadow();

            rowPanel.setShowTopShadow(show);

            // && binds before ||. The divider is hidden for flagged items, section items, print
            // mode, or the last row when hiding the last divider is on.
            boolean hide = displayItem.isHideDivider() || displayItemTypeId == 0 || _parameters.isPrintMode || _hideLastDivider && isLastRow(position) ? true : false;

            rowPanel.setShowDivider(!hide);

            // Only an item of type -1 may come without a data row. Its panel is tagged with -1
            // instead of an item id.
            if (dataRow == null && displayItemTypeId == -1) {
                rowPanel.setTag(RowIdTagKey, -1);
            } else {
                rowPanel.setTag(RowIdTagKey, dataRow.getItemId());
            }
        }

        boolean anyPreviousColumnsHasValue = false;
        Integer lastColumnLevel = null;
        View lastSeparator = null;
        RowPanel sectionPanel = null;

        // For section items, text columns hide the whole section row when empty, instead of only
        // the column view.
        if (displayItemTypeId == 0)
            sectionPanel = (RowPanel) view;

        for (Iterator<View> it = viewHolder.getIterator(); it.hasNext(); ) {
            View rowColumnView = it.next();

            if (rowColumnView.getTag() instanceof IColumnInfo) {
                boolean lastColumnHasValue = false;
                IColumnInfo columnInfo = (IColumnInfo) rowColumnView.getTag();
                rowColumnView.setTag(PositionTag, position);

                setRowOpacity(dataRow, rowColumnView);

                String mappingColumn = columnInfo.getFieldMapping();
                Integer columnLevel = columnInfo.getLevel();

                switch (columnInfo.getColumnType()) {
                    case Text:
                    case Date:
                    case ChooseFromTheList:
                    case Email:
                    case WebAddress:
                    case Number:
                    case Identifier:
                        lastColumnHasValue = fillTextColumnData(dataRow, rowColumnView, columnInfo, mappingColumn, position, sectionPanel);
                        break;
                    case CheckBox:
                        // A check box column that is shown in the filter as a list, or that is not
                        // editable, is shown as translated text instead of a check box.
                        if (columnInfo.showInFilterAsChooseFromTheList() || columnInfo.isEditable() == false)
                            lastColumnHasValue = fillTextColumnData(dataRow, rowColumnView, columnInfo, mappingColumn, position, null);
                        else
                            lastColumnHasValue = fillCheckBoxColumnData(dataRow, rowColumnView, columnInfo, mappingColumn, position);
                        break;
                    case MultiChoiceCheckBox:
                        lastColumnHasValue = fillMultiChoiceCheckBoxColumnData(dataRow, rowColumnView, columnInfo, mappingColumn, position);
                        break;
                    case CheckableTextBox:
                        CheckableTextColumn checkableTextColumn = (CheckableTextColumn) columnInfo;

                        lastColumnHasValue = fillCheckableTextBoxColumnData(dataRow, rowColumnView, checkableTextColumn, mappingColumn, position);
                        break;
                    case TriStateButton:
                        lastColumnHasValue = fillTriStateButtonColumnData(dataRow, rowColumnView, columnInfo, mappingColumn, position);
                        break;
                    case ImageButton:
                        lastColumnHasValue = fillImageButtonColumnData(dataRow, position, rowColumnView, level, displayItemTypeId);
                        break;
                    case Image:
                        lastColumnHasValue = fillImageColumnData(dataRow, rowColumnView, columnInfo, mappingColumn);
                        break;
                    case ImageCollection:
                        lastColumnHasValue = fillImageCollectionColumnData(dataRow, rowColumnView, mappingColumn, position);
                        break;
                    case ProgressBar:
                        lastColumnHasValue = fillProgressControlColumnData(dataRow, rowColumnView, mappingColumn);
                        break;
                    default:
                        break;
                }

                // A table cell shows the compare icon from its row, and gets null when the row's
                // value is null, so a recycled cell does not keep the old icon.
                if (rowColumnView instanceof TableCell) {
                    String compareIconIdMapping = columnInfo.getCompareIconIdMapping();
                    if (compareIconIdMapping != null) {
                        Integer compareIconId = dataRow.getValueAsInt(compareIconIdMapping);

                        if (compareIconId != null)
                            ((TableCell) rowColumnView).setCompareImageId(compareIconId);
                        else
                            ((TableCell) rowColumnView).setCompareImageId(null);
                    }
                }

                // A new level starts with no earlier values and no pending separator, so
                // separators never join columns of different levels.
                if (lastColumnLevel == null || lastColumnLevel != null && !lastColumnLevel.equals(columnLevel)) {
                    anyPreviousColumnsHasValue = false;
                    lastSeparator = null;
                }

                // For example, with A filled, a separator, then B empty: the separator is shown
                // after A, then hidden here because B has no value. With B filled and not hidden
                // when empty, it stays visible and stops being pending.
                if (lastSeparator != null) {
                    if (!columnInfo.isHiddenIfEmpty() && lastColumnHasValue) {
                        if (lastSeparator.getVisibility() == View.GONE && anyPreviousColumnsHasValue && (!columnInfo.isHiddenIfEmpty() || lastColumnHasValue)) {
                            lastSeparator.setVisibility(View.VISIBLE);
                            anyPreviousColumnsHasValue = false;
                        }

                        if (lastColumnHasValue) lastSeparator = null;
                    } else
                        hideSeparator(lastSeparator, anyPreviousColumnsHasValue && lastColumnHasValue);
                }

                // Within one level, the flag remembers whether any column so far had a value.
                // After a level change it holds only the current column's value.
                if (lastColumnLevel != null && lastColumnLevel.equals(columnLevel)) {
                    anyPreviousColumnsHasValue = anyPreviousColumnsHasValue | lastColumnHasValue;
                } else {
                    anyPreviousColumnsHasValue = lastColumnHasValue;
                }

                lastColumnLevel = columnLevel;
            } else if (rowColumnView instanceof ISeparator) {
                lastSeparator = rowColumnView;
                hideSeparator(rowColumnView, anyPreviousColumnsHasValue);
            }
        }

        LinearLayout actionLayout = viewHolder.getActionLayout();

        if (actionLayout != null) {
            boolean visible = true;
            boolean enabled = true;

            // Without a rule checker, the action layout is always visible and enabled.
            if (_parameters.onServerRuleCheck != null) {
                visible = _parameters.onServerRuleCheck.canHandleAction(_parameters.componentPresentationTypeId, RuleActionType.Visibility, dataRow);
                enabled = _parameters.onServerRuleCheck.canHandleAction(_parameters.componentPresentationTypeId, RuleActionType.Enabled, dataRow);
            }

            actionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (visible) {
                actionLayout.setEnabled(enabled);

                OrderListController orderListController = _parameters.orderListController;

                // jeżeli orderListController == null to enabled od restrykcji
                // jeżeli enabled != true to update to całość też będzie false
                // dla orderListController (true && false) == false
                // dla orderListController (false && false) == false

                // jeżeli orderListController == null to clickable dla restrykcji
                // jeżeli orderListController aktywny to clickable == false
                // dla orderListController (false && true) == false

                // jeżeli orderListController nie jest null i nie jest aktywny, clickable == enabled
                // dla orderListController (true && true) == true
                actionLayout.setClickable(enabled && (orderListController == null || !orderListController.isEnabled()));
            }
        }
    }

    /**
     * While the order list controller is active, the button shows the grabber image. Otherwise
     * section items use the section icon. Other items use the row's own icon when there is one,
     * and otherwise the master or slave icon, chosen by level. Returns whether an image was set.
     */
    protected boolean fillImageButtonColumnData(DataRow dataRow, int position, View view, Integer level, int displayItemTypeId) throws Exception {
        Panel panel = (Panel) view;
        ImageView imageView = (ImageView) panel.getChildAt(0);
        Integer binaryId = null;
        boolean isImageData;

        OrderListController orderListController = _parameters.orderListController;

        if (orderListController != null && orderListController.isEnabled()) {
            imageView.setImageResource(OrderListController.GrabberDrawable);
            isImageData = true;
        } else {
            if (displayItemTypeId == 0) {
                binaryId = _parameters.sectionActionButtonImageId;
            } else {
                if (_parameters.actionButtonIconMapping != null) {
                    binaryId = dataRow.getValueAsInt(_parameters.actionButtonIconMapping);
                }
                if (binaryId == null) {
                    if (level == null || level == 0) {
                        binaryId = _parameters.actionButtonImageId;
                    } else {
                        binaryId = _parameters.slaveActionButtonImageId;
                    }
                }
            }

            Bitmap bitmap = _parameters.binaryDataProvider.getBitmap(binaryId);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            drawable.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());

            imageView.setImageDrawable(drawable);

            isImageData = bitmap != null;
        }
        // When the button's parent has two children and the first is a spacer, the spacer's
        // visibility follows showActionButtonSeparator.
        ViewGroup parentView = (ViewGroup) panel.getParent();
        if (parentView.getChildCount() == 2) {
            View separatorView = parentView.getChildAt(0);

            if (separatorView instanceof HorizontalSpacer) {
                HorizontalSpacer separator = (HorizontalSpacer) separatorView;
                separator.setVisible(_parameters.showActionButtonSeparator);
            }
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The parent carries the row and uses the list position as its view id, so action handlers
        // can find both.
        parentView.setTag(dataRow);
        parentView.setId(position);

        // Visibility depends only on the configured icon ids (null or -1 counts as none), not on
        // the row's own icon. Non-section rows stay visible when either the master or the slave
        // icon is set.
        boolean isImageIdEmpty;
        if (displayItemTypeId == 0) {
            isImageIdEmpty = _parameters.sectionActionButtonImageId == null || _parameters.sectionActionButtonImageId.equals(-1);
        } else {
            isImageIdEmpty = (_parameters.actionButtonImageId == null || _parameters.actionButtonImageId.equals(-1)) &&
                    (_parameters.slaveActionButtonImageId == null || _parameters.slaveActionButtonImageId.equals(-1));
        }
        parentView.setVisibility(isImageIdEmpty ? View.GONE : View.VISIBLE);

        return isImageData;
    }

    /**
     * Filters the shared image collection data source with equality on this row's primary key
     * values, then builds thumbnails from the rows that pass. The data source keeps the filter of
     * the row bound last. Returns whether any image was found.
     */
    protected boolean fillImageCollectionColumnData(DataRow dataRow, View view, String columnMapping, int position) throws Exception {
        BinaryFileCollection imageMap = null;
        GalleryView galleryView = ((GalleryView) view);

        List<String> keyList = _parameters.dataSource.getPrimaryKeys();

        Map<String, String> filterValues = getPrimaryKeyValueList(dataRow, keyList);

        FilterManager filterManager = createFilterManager(filterValues);

        _imageCollectionDataSource.filter(filterManager);

        if (_imageCollectionDataSource.getCount() > 0) {
            imageMap = getImageMap(_imageCollectionDataSource);
        }

        galleryView.setImageData(imageMap);
        galleryView.setOnImageClicked(_imageClick);
        galleryView.setImageViewTag(PositionTag, position);

        return imageMap != null;
    }

    /**
     * Works in one of three modes. Images carried in the row are shown directly, or decoded from
     * bytes. The right-side distance column shows a cached circle. Other columns decode bytes or
     * load a binary id, with an optional thumbnail drawn over the bottom-right corner. Returns
     * true only when an image was set and the column is visible.
     */
    protected boolean fillImageColumnData(DataRow dataRow, View view, IColumnInfo columnInfo, String columnMapping) throws Exception {
        boolean isImageData = false;
        Panel panel = (Panel) view;

        Integer backgroundColor = getBackgroundColor(columnInfo, dataRow);
        if (backgroundColor != null) {
            panel.setBackgroundColor(backgroundColor);
        }

        ImageView imageView = (ImageView) panel.getChildAt(0);
        Object columnValueObject = dataRow.getValueAsObject(columnMapping);
        boolean hideIfEmpty = columnInfo.isHiddenIfEmpty();

        if (columnInfo.getImageDrawableInRow()) {
            if (columnValueObject instanceof Drawable) {
                Drawable drawable = (Drawable) columnValueObject;
                imageView.setImageDrawable(drawable);
                isImageData = true;
            } else {
                Bitmap bitmap;

                // A missing value shows the placeholder image unless the column hides when empty.
                if (columnValueObject == null) {
                    if (hideIfEmpty)
                        bitmap = null;
                    else
                        bitmap = this.getMissingImageBitmap();
                } else
                    bitmap = BitmapManager.getInstance().createBitmap((byte[]) columnValueObject, null, true);

                imageView.setImageBitmap(bitmap);

                isImageData = bitmap != null;
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (_parameters.rightSideRowDrawableMapping != null && columnMapping.equals(_parameters.rightSideRowDrawableMapping)) {
            Object val = dataRow.getValueAsObject(_parameters.rightSideRowDrawableMapping);
            // The distance column must hold an Integer, or null for no circle.
            Integer distance = (Integer) val;

            if (distance != null) {
                Drawable drawable = getCircleDrawable(view.getContext().getResources(), distance);
                imageView.setImageDrawable(drawable);
                imageView.setPadding(imageView.getPaddingLeft(), imageView.getPaddingTop(), DataTableAdapter.CirclePaddingRight, imageView.getPaddingBottom());
                panel.setGravity(Gravity.CENTER_VERTICAL);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                isImageData = drawable != null;
            } else {
                imageView.setImageBitmap(null);
            }
        } else {
            // Columns with dynamic properties load from the business binary provider and fall back
            // to the placeholder image. Other columns show nothing when the value is neither bytes
            // nor an id.
            boolean businessData = columnInfo.hasDynamicProperties();
            Bitmap bitmap;

            if (columnValueObject instanceof byte[]) {
                bitmap = BitmapManager.getInstance().createBitmap((byte[]) columnValueObject, null, true);
            } else if (columnValueObject instanceof Integer) {
                Integer binaryDataId = (Integer) columnValueObject;

                Bitmap mainBitmap = getBitmap(binaryDataId, businessData);

                String iconThumbnailMapping = columnInfo.getIconThumbnailMapping();
                Object val = dataRow.getValueAsObject(iconThumbnailMapping);
                if (val != null) {
                    binaryDataId = (Integer) val;
                    Bitmap selectionBitmap = getBitmap(binaryDataId, businessData);
                    bitmap = addThumbail(mainBitmap, selectionBitmap);
                } else {
                    bitmap = mainBitmap;
                }
            } else {
                if (businessData) {
                    bitmap = getMissingImageBitmap();
                } else {
                    bitmap = null;
                }
            }

            imageView.setImageBitmap(bitmap);

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            isImageData = bitmap != null;
        }

        // Only a null value hides the column. An id whose bitmap cannot be found keeps the column
        // visible but empty.
        int visibility = columnValueObject == null && hideIfEmpty ? View.GONE : View.VISIBLE;
        view.setVisibility(visibility);

        imageView.setOnClickListener(_imageColumnClick);
        // The listener is always attached, but only columns with dynamic properties and an
        // additional action are clickable.
        imageView.setClickable(columnInfo.hasDynamicProperties() && columnInfo.hasAdditionalAction());

        return isImageData && visibility == View.VISIBLE;
    }

    /**
     * The check state comes from the data source's selection, not from a row column. It always
     * returns true so the separator logic counts the cell as filled.
     */
    protected boolean fillMultiChoiceCheckBoxColumnData(DataRow dataRow, View view, IColumnInfo columnInfo, String mappingColumn, int position) throws NumberFormatException {
        CheckBox checkBox = (CheckBox) view;
        boolean isMatched = false;

        if (_parameters.dataSource != null) {
            isMatched = _parameters.dataSource.isSelected(dataRow);
        }

        checkBox.setChecked(isMatched);
        checkBox.setEnabled(true);

        if (checkBox.isEnabled()) {
            bindMultiCheckedChanged(checkBox, position, columnInfo);
        }

        return true;
    }

    /**
     * Reads the progress value and the optional values the control names: colour base, increment,
     * increment colour, threshold, background, and the speedometer colours. It then applies the
     * colour ranges and sets the progress. A null value counts as 0, and the method returns
     * whether the value was present.
     */
    protected boolean fillProgressControlColumnData(DataRow dataRow, View view, String mappingColumn) throws Exception {

        IProgressControl progressControl = (IProgressControl) view;
        Object valueObject = dataRow.getValueAsObject(mappingColumn);

        String progressValueToCalculateColorColumnMapping = progressControl.getProgressValueToCalculateColorColumnMapping();
        if (progressValueToCalculateColorColumnMapping != null) {
            Object colorValue = dataRow.getValueAsObject(progressValueToCalculateColorColumnMapping);
            if (colorValue != null) {
                progressControl.setProgressValueToCalculateColor(convertValue(colorValue));
            }
        }

        String mappingOfIncrementColumnsInChart = progressControl.getMappingOfIncrementColumnsInChart();
        if (mappingOfIncrementColumnsInChart != null) {
            Object incrementValueObject = dataRow.getValueAsObject(mappingOfIncrementColumnsInChart);
            progressControl.setIncrementValue(convertValue(incrementValueObject));
        }

        String mappingColumnWithColorChartIncrement = progressControl.getMappingColumnWithColorChartIncrement();
        if (mappingColumnWithColorChartIncrement != null) {
            Object colorValue = dataRow.getValueAsObject(mappingColumnWithColorChartIncrement);
            // The increment colour must be a decimal integer string. An empty string is skipped.
            if (colorValue != null && !colorValue.toString().isEmpty()) {
                progressControl.setIncrementValueColor(Integer.parseInt(colorValue.toString()));
            }
        }

        String mappingColumnWithThresholdInChart = progressControl.getMappingColumnWithThresholdInChart();
        if (mappingColumnWithThresholdInChart != null) {
            Object thresholdValue = dataRow.getValueAsObject(mappingColumnWithThresholdInChart);
            if (thresholdValue != null) {
                progressControl.setThresholdValue(convertValue(thresholdValue));
            }
        }

        String backgroundColorValueMapping = progressControl.getBackgroundColorValueMapping();
        if (backgroundColorValueMapping != null) {
            Integer backroundColor = dataRow.getValueAsInt(backgroundColorValueMapping);
            if (backroundColor != null) {
                // Alpha is added only to non-zero colours, so 0 stays fully transparent.
                if (backroundColor != 0)
                    backroundColor = CustomColor.addAlpha(backroundColor);

                if (progressControl.getProgressVisualizationType() == ProgressVisualizationType.Pie)
                    ((ProgressPie) progressControl).setInnerCircleColor(backroundColor);
                else
                    progressControl.setBackgroundColor(backroundColor);
            }
        }

        double progress = convertValue(valueObject);

        if (progressControl.getProgressVisualizationType() == ProgressVisualizationType.Speedometer) {
            ProgressSpeedometer progressSpeedometer = (ProgressSpeedometer) progressControl;

            String colorsListColumnMapping = progressSpeedometer.getColorsListColumnMapping();
            if (colorsListColumnMapping != null) {
                String colors = dataRow.getValueAsString(colorsListColumnMapping);
                progressSpeedometer.setColorList(colors);
            }

            String selectedColorColumnMapping = progressSpeedometer.getSelectColorColumnMapping();
            if (selectedColorColumnMapping != null) {
                String color = dataRow.getValueAsString(selectedColorColumnMapping);
                progressSpeedometer.setSelectedColor(color);
            }
        }

        if (_parameters._coloringThresholdLoader != null) {
            // The default ranges are 33, 66 and 100. A loaded list such as "25;75" replaces only
            // the first two, giving {25, 75, 100}. They are loaded once from the data source's
            // context data at the first bind and then kept for every row.
            if (_ranges == null) {
                _ranges = new double[]{33, 66, 100};

                String rangeList = _parameters._coloringThresholdLoader.getColoringRange(_parameters.dataSource.getContextData());

                if (rangeList != null) {
                    String[] ranges = rangeList.split(";");

                    for (int i = 0; i < ranges.length && i < 2; i++) {
                        String value = ranges[i];
                        _ranges[i] = Float.valueOf(value);
                    }
                }
            }

            progressControl.setRanges(_ranges);
        }

        progressControl.setProgress(progress);

        return valueObject != null;
    }

    /**
     * A sort section holder must have a Header as its first view. It shows the item's display
     * value.
     */
    protected void fillSortSectionView(int position, DisplayItem displayItem, RowCreator.ViewHolder viewHolder, LinearLayout layout) {
        Iterator<View> iterator = viewHolder.getIterator();
        Header header = (Header) iterator.next();

        header.setTextValue(displayItem.getDisplayValue());
    }

    /**
     * Hides the view when the row lacks the column. Otherwise it builds the header and value text,
     * sets visibility, precision, icons and colours, and for edit texts sets fake enable and
     * focus. Returns whether the final text, header included, is non-empty. It also registers
     * editable columns.
     */
    protected boolean fillTextColumnData(DataRow dataRow, View view, IColumnInfo columnInfo, String mappingColumn, int position, RowPanel selectionRowPanel) throws Exception {
        ITextView textView = (ITextView) view;
        String format = getFormat(columnInfo, dataRow);
        boolean hasValue = false;

        boolean containsMappingColumn = (dataRow != null) && dataRow.containsColumn(mappingColumn);

        if (!containsMappingColumn) {
            view.setVisibility(View.GONE);
        } else {
            String columnValue = null;

            // Check box columns shown as text display the translated yes or no. Null shows no
            // value.
            if (columnInfo.getColumnType() == ColumnType.CheckBox) {
                Boolean val = dataRow.getValueAsBoolean(mappingColumn);

                if (val != null) {
                    columnValue = val ? Yes : No;
                }
            } else {
                Object columnValueObject = dataRow.getValueAsObject(mappingColumn);
                Integer forcedPrecision = null;

                // Only in-row edit texts use the row's digit precision when formatting the value.
                if (view instanceof IListEditText) {
                    forcedPrecision = getPrecision(dataRow, columnInfo);
                }
                columnValue = ValueFormatter.getStringValue(columnValueObject, format, forcedPrecision);

                // Editable values lose grouping separators so textChanged can parse them back. For
                // example, "1 234,5" would otherwise stop parsing at the first separator.
                if (columnValue != null && columnInfo.isEditable())
                    columnValue = ValueFormatter.stripGroupingSeparator(columnValue).toString();
            }

            hasValue = columnValue != null && !columnValue.isEmpty() ? true : false;
            boolean hideColumn = columnInfo.isHiddenIfEmpty() && !hasValue ? true : false;

            if (view instanceof IListEditText) {
                int itemId = dataRow.getItemId();
                // The active cell shows the text the user is typing in the external edit box,
                // instead of the stored value, so redrawing does not undo unsaved input.
                boolean columnActive = getLastSelectedItemId() == itemId && mappingColumn.equals(_editableColumnMapping);

                if (columnActive && _listEditText != null && isRowEditable(position, columnInfo)) {
                    NumericTextBox textBox = (NumericTextBox) _listEditText;
                    columnValue = textBox.getTextValue();
                }
            }

            SpannableStringBuilder resultText = new SpannableStringBuilder();
            if (columnInfo.showName() && !hideColumn) {
                SpannableString headerText = createHeaderText(dataRow, columnInfo);

                if (headerText != null)
                    resultText.append(headerText);
            }

            // A section item hides its whole row when the value is empty and the column hides when
            // empty.
            if (selectionRowPanel != null) {
                selectionRowPanel.setVisibility(hideColumn ? View.GONE : View.VISIBLE);
            } else
                view.setVisibility(hideColumn ? View.GONE : View.VISIBLE);


            createColumnText(columnValue, columnInfo, dataRow, hasValue);
            SpannableString text = TextProperty._text;

            if (text != null)
                resultText.append(text);

            setupPrecision(dataRow, columnInfo, view);

            setLabelContent(dataRow, view, resultText, textView, columnInfo);

            // Counted again from the final text, so a column that shows only its header still
            // counts as having a value for the separators.
            hasValue = resultText.length() > 0 ? true : false;

            if (view instanceof IListEditText) {
                IListEditText textBox = (IListEditText) view;
                int itemId = dataRow.getItemId();
                boolean editControlFakeEnabled = isEditableControlFakeEnabled(textBox, columnInfo, position);
                boolean editControlActive = isEditableControlActive(columnInfo, itemId);

                textBox.setFakeEnabled(editControlFakeEnabled);
                textBox.setFakeFocus(editControlActive);
                // Binding runs on every bind, because recycled edit texts may belong to another
                // row or column.
                bindTextChanged(textBox, editControlFakeEnabled, TextProperty._color);

                if (editControlActive)
                    _lastSelectedListEditText = textBox;
            }

            // The first editable column met becomes the editable column if none was picked yet.
            if (columnInfo.isEditable()) {
                if (_editableColumnMapping == null)
                    _editableColumnMapping = mappingColumn;

                setupEditableColumnCollection(mappingColumn);
            }
        }

        return hasValue;
    }

    /**
     * The row must be non-null. The header is shown without a colon and without any icon from the
     * row, because no row is passed to setLabelContent.
     */
    protected void fillTextColumnDataHeader(DataRow dataRow, View view, IColumnInfo columnInfo, String mappingColumn) throws Exception {
        ITextView textView = (ITextView) view;

        boolean containsMappingColumn = dataRow.containsColumn(mappingColumn);

        if (!containsMappingColumn) {
            view.setVisibility(View.GONE);
        } else {
            SpannableString headerText = createHeaderText(dataRow, columnInfo, false);
            SpannableStringBuilder resultText = new SpannableStringBuilder();
            resultText.append(headerText);

            view.setVisibility(View.VISIBLE);
            setLabelContent(null, view, resultText, textView, columnInfo);
        }
    }

    /**
     * A null value shows the third state. The listener is bound whenever the column is editable,
     * even when the button itself is disabled for this row. Returns whether the value is present.
     */
    protected boolean fillTriStateButtonColumnData(DataRow dataRow, View view, IColumnInfo columnInfo, String mappingColumn, int position) throws LibraryException {
        TriStateButton checkBox = (TriStateButton) view;

        Boolean value = dataRow.getValueAsBoolean(mappingColumn);
        checkBox.setIsChecked(value);

        if (dataRow.containsColumn(TwoStateAvailabilityCheckMapping)) {
            Integer isThreeState = dataRow.getValueAsInt(TwoStateAvailabilityCheckMapping);
            boolean isThreeStateChecked = true;

            if (isThreeState != null) {
                isThreeStateChecked = isThreeState == 0 ? true : false;
            }

            checkBox.setIsThreeState(isThreeStateChecked);
        }

        checkBox.setEnabled(isRowEditable(position, columnInfo) && isControlEditable(position, columnInfo, checkBox));

        if (columnInfo.isEditable()) {
            bindCheckedChanged(checkBox, position, columnInfo, mappingColumn);
        }


        return value != null;
    }

    /**
     * Dispatches on the mapped view type, so level items arrive here as 8 and above and are filled
     * like data rows. Button rows also get their last divider. Types 3 and 4, and any other type
     * below 8 not listed, are not filled.
     */
    protected void fillViewsWithData(int position, RowCreator.ViewHolder viewHolder, LinearLayout layout, DisplayItem displayItem) throws Exception {
        viewHolder.setPosition(position);

        int displayItemTypeId = getItemViewType(position);

        switch (displayItemTypeId) {
            case 0:
            case 7:
                fillDataView(displayItemTypeId, position, displayItem, viewHolder, layout);
                break;
            case 1:
                fillDataView(displayItemTypeId, position, displayItem, viewHolder, layout);
                break;
            case 2:
                fillButtonRow(displayItem, viewHolder);
                showLastElementDivider(position, layout);
                break;
            case 5:
                fillSortSectionView(position, displayItem, viewHolder, layout);
                break;
            case 6:
                fillDataHeaderView(displayItemTypeId, position, displayItem, viewHolder, layout);
                break;
            default:
                if (displayItemTypeId >= 8)
                    fillDataView(displayItemTypeId, position, displayItem, viewHolder, layout);
                break;
        }
    }

    /**
     * A per-row colour mapping gets alpha added to the row's value. Otherwise the column's fixed
     * background colour is used, which may be null.
     */
    protected Integer getBackgroundColor(IColumnInfo columnInfo, DataRow dataRow) {
        Integer backgroundColor;
        String mapping = columnInfo.getBackgroundColorMapping();

        if (mapping != null) {
            backgroundColor = dataRow.getValueAsInt(mapping);
            backgroundColor = CustomColor.addAlpha(backgroundColor);
        } else {
            backgroundColor = columnInfo.getBackgroundColor();
        }


        return backgroundColor;

    }

    /**
     * The column's fixed format wins, then the per-row format column, then "DS" for short-date
     * columns. The result may be null.
     */
    protected String getFormat(IColumnInfo columnInfo, DataRow dataRow) {
        String format = columnInfo.getFormat();
        if (format == null) {
            String formatMapping = columnInfo.getFormatMapping();
            if (formatMapping != null) {
                format = dataRow.getValueAsString(formatMapping);
            }
        }

        if (format == null && columnInfo.getAttributeValueType() != null &&
                columnInfo.getAttributeValueType().equals(AttributeValueTypeShortDate)) {
            format = "DS";
        }

        return format;
    }

    /**
     * The row's colour replaces the column's header colour only when it is non-null and non-zero,
     * so 0 means no colour given.
     */
    protected Integer getHeaderTextColor(IColumnInfo columnInfo, DataRow dataRow) throws NumberFormatException {
        Integer color;
        String mapping = columnInfo.getHeaderTextColorMapping();

        color = columnInfo.getHeaderTextColor();
        if (mapping != null) {
            Integer fieldColor = dataRow.getValueAsInt(mapping);
            if (fieldColor != null && !fieldColor.equals(0)) {
                color = fieldColor;
            }
        }

        return color;
    }

    /**
     * Colour comes from the colour mapping, or else from a "_Color" column named after the field
     * (for example, "Price" gives "Price_Color"). It then falls back to the column's colour and
     * finally to the theme: index colour, first-level colour for level null or 1, or other-level
     * colour.
     */
    protected Integer getTextColor(IColumnInfo columnInfo, DataRow dataRow) throws NumberFormatException {
        Integer color = null;
        String mapping = columnInfo.getColorMapping();

        if (mapping != null) {
            Integer possibleColor = dataRow.getValueAsInt(mapping);

            if (possibleColor != null && !possibleColor.equals(0)) {
                color = CustomColor.addAlpha(possibleColor);
            }
        } else {
            StringBuilder dynamicColorMapping = new StringBuilder(columnInfo.getFieldMapping());
            dynamicColorMapping.append("_Color");

            String getFieldMapping = dynamicColorMapping.toString();

            if (dataRow.containsColumn(getFieldMapping))
                color = CustomColor.addAlpha(dataRow.getValueAsInt(getFieldMapping));
        }

        if (color == null)
            color = columnInfo.getColor();

        if (color == null) {
            if (columnInfo.isInIndex())
                color = _indexColumnTextColor;
            else if (columnInfo.getLevel() == null || columnInfo.getLevel() == 1)
                color = _firstLevelTextColor;
            else
                color = _otherLevelTextColor;
        }

        return color;
    }

    /**
     * Clears before rebuilding because the factory appends to the given list. Sections are then
     * recomputed from the new items.
     */
    protected void groupDataSource() throws Exception {
        _displayItems.clear();
        _factory.createView(_displayItems, _isSortDataSourceOnGroping);

        setSections(_factory.getSections());
    }

    /**
     * The position tag is read from the image's parent panel, where fillDataView stored it.
     */
    protected void handleImageColumnClick(View v) {
        View view = (View) v.getParent();
        Integer position = (Integer) view.getTag(PositionTag);

        setSelectedItem(v, position);

        if (_parameters.onImageColumnClicked != null) {
            _parameters.onImageColumnClicked.onClick(v);
        }
    }

    /**
     * Checkable text boxes write to their check box column, and other buttons write to their own
     * field. null, false and true are stored as null, 0 and 1. The row is selected before the
     * value is written, and the caller is told after.
     */
    protected void handleTriStateButtonCheckChanged(View view, Boolean value) throws Exception {
        IColumnInfo columnInfo = (IColumnInfo) view.getTag();

        String columnName;

        if (columnInfo.getColumnType() == ColumnType.CheckableTextBox)
            columnName = ((CheckableTextColumn) columnInfo).getCheckBoxColumnMapping();
        else
            columnName = columnInfo.getFieldMapping();

        Integer position = (Integer) view.getTag(PositionTag);

        selectionChanged(view, position, true);

        DisplayItem displayItem = _displayItems.get(position);
        DataRow dataRow = displayItem.getDataRow();

        if (dataRow != null) {
            Integer tempVal = null;

            if (value == null)
                tempVal = null;
            else
                tempVal = !value ? 0 : 1;

            dataRow.setValue(columnName, tempVal);

            if (_onTriStateButtonValueChanged != null)
                _onTriStateButtonValueChanged.valueChanged(columnName, tempVal, dataRow);
        }
    }

    /**
     * Selection always changes. The caller's item click runs only for real clicks and gets the id
     * of the selected item.
     */
    protected void selectionChanged(View view, int position, boolean click) {
        setSelectedItem(view, position);

        if (click && _parameters.itemClick != null)
            _parameters.itemClick.onItemClick(null, view, position, this.getLastSelectedItemId());
    }

    /**
     * Leaves the data source with this single row selected, then moves fake focus to the row's
     * edit text.
     */
    protected void setSelectedItem(View view, int position) {
        DisplayItem displayItem = _displayItems.get(position);
        DataRow dataRow = displayItem.getDataRow();

        _parameters.dataSource.clearSelectedItems();
        _parameters.dataSource.addSelectedItem(dataRow);

        refreshListEditTextState(view);
    }

    /**
     * Only the HideIfEmpty attribute is acted on: "1" hides the column when empty, and any other
     * number or null shows it. The value must be a number, or parseInt throws.
     */
    protected void setupNameColumnAttributes(IColumnInfo columnInfo) {
        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();

        if (columnAttributes != null) {
            for (Iterator<ColumnAttribute> it = columnAttributes.iterator(); it.hasNext(); ) {
                ColumnAttribute columnAttribute = it.next();
                String columnAttributeValue = columnAttribute.getValue();
                ColumnAttributeType attributeType = ColumnAttributeType.getType(columnAttribute
                        .getAttribute());

                switch (attributeType) {
                    case HideIfEmpty:
                        columnInfo.setHiddenIfEmpty(columnAttributeValue != null &&
                                Integer.parseInt(columnAttributeValue) == 1 ? true : false);
                        break;
                }
            }
        }

    }

    /**
     * The row's colour gives way to the pressed colour for the selected id or barcode matches, and
     * the marked colour wins over both. The row may also carry a style id. The pressed selector is
     * either a list drawable loaded once or a shared transparent drawable.
     */
    protected void setupRowBackground(int backgroundColor, DisplayItem displayItem, LinearLayout view) {
        Integer rowStyleId = null;
        int color = backgroundColor;
        DataRow dataRow = displayItem.getDataRow();

        if (dataRow != null) {
            int rowId = dataRow.getItemId();

            if (_selectedItemId != null && _selectedItemId.intValue() == rowId ||
                    _lastSelectedItemIds.contains(rowId))
                color = _pressedRowBackgroundColor;

            // Checked after the pressed case so the marked colour wins when a row is both.
            if (_markedItemId != null && _markedItemId.intValue() == rowId)
                color = _markededRowBackgroundColor;

            if (_parameters.rowStyleMapping != null)
                rowStyleId = dataRow.getValueAsInt(_parameters.rowStyleMapping);
        }

        Drawable selectorDrawable;
        if (_parameters.showSelector) {
            if (_selectorBlueListDrawable == null) {
                Resources resources = _parameters.context.getResources();
                _selectorBlueListDrawable = resources.getDrawable(R.drawable.list_selector_background);
            }

            selectorDrawable = _selectorBlueListDrawable;
        } else {
            if (_selectorTransparentDrawable == null) {
                _selectorTransparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            }

            selectorDrawable = _selectorTransparentDrawable;
        }

        if (view instanceof RowPanel) {
            RowPanel rowPanel = (RowPanel) view;
            rowPanel.setBackground(color, selectorDrawable, rowStyleId);
            rowPanel.setRowStyleId(rowStyleId);
        } else {
            ColorDrawable colorDrawable = new ColorDrawable(color);
            view.setBackground(createRowBackgroundDrawable(colorDrawable, selectorDrawable));
        }
    }

    /**
     * The list edit text must be a NumericTextBox. The click listener is always attached, but the
     * box is clickable only when fake-enabled, and the text colour is passed along with that
     * state.
     */
    void bindTextChanged(IListEditText editTextList, boolean onlyFakeStateEditable, Integer textColor) throws NumberFormatException {

        NumericTextBox editText = (NumericTextBox) editTextList;

        editText.setFakeEnabled(onlyFakeStateEditable, textColor);
        editText.setClickable(onlyFakeStateEditable);

        editText.setOnClickListener(_textClick);
    }

    /**
     * Maps each display value to the position of its item. Items without a display value are
     * skipped but still counted in the positions.
     */
    void getDisplaysForScroller() {
        int i = 0;
        _displaysToScroller.clear();

        for (DisplayItem di : _displayItems) {
            if (di.getDisplayValue() != null)
                _displaysToScroller.put(di.getDisplayValue(), i);
            i++;
        }
    }

    /**
     * The flag decides visibility: GONE when false, so the separator takes no space.
     */
    void hideSeparator(View view, boolean lastColumnHasValue) {
        view.setVisibility(lastColumnHasValue ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the divider on for the last item only, and never in print mode. Other rows keep their
     * divider as fillDataView set it.
     */
    void showLastElementDivider(int position, LinearLayout view) {
        if (_parameters.isPrintMode)
            return;
        if (view instanceof RowPanel) {
            RowPanel rowPanel = (RowPanel) view;
            int count = getCount();

            if (position == count - 1)
                rowPanel.setShowDivider(true);
        }
    }

    private Bitmap addThumbail(Bitmap bitmap, Bitmap thumbnail) {
        Bitmap frame = BitmapMerge.merge(bitmap, thumbnail, BitmapMerge.Align.BottomRight);

        return frame;
    }

    /**
     * The box is enabled by row editability alone. The control restriction in isControlEditable is
     * not applied here.
     */
    private void bindCheckedChanged(FakeCheckableTextBox checkBox, int position, IColumnInfo columnInfo) throws NumberFormatException {
        checkBox.setEnabled(isRowEditable(position, columnInfo));
        checkBox.setOnCheckedChangeListener(_triStateClick);
    }

    private void bindCheckedChanged(CheckBox checkBox, int position, IColumnInfo columnInfo, String columnIdx) throws NumberFormatException {
        checkBox.setOnCheckedChangeListener(_checkListener);
    }

    private void bindCheckedChanged(TriStateButton checkBox, int position, IColumnInfo columnInfo, String columnIdx) throws NumberFormatException {
        checkBox.setOnCheckedChangeListener(_triStateClick);
    }

    private void bindMultiCheckedChanged(CheckBox checkBox, int position, IColumnInfo columnInfo) throws NumberFormatException {
        checkBox.setEnabled(isRowEditable(position, columnInfo) && isControlEditable(position, columnInfo, checkBox));
        checkBox.setOnClickListener(_multiCheckClick);
    }

    /**
     * Accepts Integer, BigDecimal, a numeric String or a Double. A null value gives 0.
     */
    private double convertValue(Object value) {
        double finalValue = 0;

        if (value != null) {
            if (value instanceof Integer) {
                Integer integerValue = (Integer) value;
                finalValue = (double) integerValue;
            } else if (value instanceof BigDecimal) {
                BigDecimal bigDecimalValue = (BigDecimal) value;
                finalValue = bigDecimalValue.doubleValue();
            } else if (value instanceof String) {
                String stringValue = (String) value;
                finalValue = Double.parseDouble(stringValue);
            } else
                finalValue = (Double) value;
        }

        return finalValue;
    }

    /**
     * When the target is the column being edited and an external edit box exists, the value goes
     * into the box as text, so it follows the same typing path as user input. Otherwise it is
     * written straight into the row.
     */
    private void copyValuesBetweenColumnsInRow(DataRow dataRow, String sourceColumnMapping, String targetColumnMapping, Integer forcedPrecision) throws Exception {
        Object value = dataRow.getValueAsObject(sourceColumnMapping);

        if (_editableColumnMapping != null && _editableColumnMapping.equals(targetColumnMapping) && _listEditText != null) {
            String resultValue = getTargetColumnValue(value, forcedPrecision);

            NumericTextBox numericTextBox = (NumericTextBox) _listEditText;
            numericTextBox.setText(resultValue);
        } else {
            dataRow.setValue(targetColumnMapping, value);
        }
    }

    /**
     * Draws a filled circle that fits the text, for a pie-style background. The side is the larger
     * of the text width and the text height plus 14, then scaled, and the radius is half the side
     * minus 1. For example, text bounds of 20x10 give a side of 24 before scaling.
     */
    private Drawable createDrawable(Resources res, int fillColor, float textSize, String value) {
        _circlePaint.setTextSize(textSize);
        Rect bounds = new Rect();
        _circlePaint.getTextBounds(value, 0, value.length(), bounds);
        int squareSize = DisplayMeasure.getInstance().scalePixelLength(Math.max(bounds.width(), bounds.height() + 14));
        int x = squareSize / 2;
        int y = x;
        int offset = 1;
        int radious = x - offset;

        Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        _circlePaint.setStyle(Paint.Style.FILL);
        _circlePaint.setColor(fillColor);
        canvas.drawCircle(x, y, radious, _circlePaint);

        Drawable drawable = new BitmapDrawable(res, bitmap);
        ((BitmapDrawable) drawable).setGravity(Gravity.CENTER);

        return drawable;
    }

    /**
     * Builds one IsEqualTo specification per key and value, matching rows on each primary key
     * column.
     */
    private FilterManager createFilterManager(Map<String, String> filterMap) throws Exception {
        FilterManager filterManager = new FilterManager();

        for (Map.Entry<String, String> entry : filterMap.entrySet()) {
            String mapping = entry.getKey();
            String value = entry.getValue();

            ElementDescription elementDescription = new ElementDescription(mapping);
            FilterValue filterValue = new FilterValue(value);
            FilterSpecification filterSpecification = new FilterSpecification(elementDescription, FilterOperation.IsEqualTo, filterValue);
            filterManager.add(filterSpecification);
        }

        return filterManager;
    }

    /**
     * Only an explicit false disables the action layout and dims it to half opacity. Null or true
     * enables it at full opacity.
     */
    private void enableOrDisableActionButtonLayout(int position, RowCreator.ViewHolder viewHolder) throws NumberFormatException {
        LinearLayout actionLayout = viewHolder.getActionLayout();

        if (actionLayout != null) {
            DisplayItem displayItem = _displayItems.get(position);
            DataRow dataRow = displayItem.getDataRow();

            if (dataRow != null) {
                boolean actionButtonActivity = !Boolean.FALSE.equals(dataRow.getValueAsBoolean(_parameters.actionButtonActivityMapping));

                if (actionButtonActivity) {
                    actionLayout.setEnabled(true);
                    actionLayout.setAlpha(1f);
                } else {
                    actionLayout.setEnabled(false);
                    actionLayout.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Linear scan returning the first display item with the id, or null.
     */
    private DisplayItem findDisplayItemById(int itemId) {
        DisplayItem displayItem = null;

        for (Iterator<DisplayItem> it = _displayItems.iterator(); it.hasNext() && displayItem == null; ) {
            DisplayItem currentDisplayItem = it.next();
            int currentItemId = currentDisplayItem.getItemId();

            if (itemId == currentItemId)
                displayItem = currentDisplayItem;
        }

        return displayItem;
    }

    /**
     * Normal images come from the binary data provider and may be null. Business images come from
     * the business provider when there is one, and fall back to the placeholder image.
     */
    private Bitmap getBitmap(Integer imageId, boolean businessData) throws Exception {
        Bitmap bitmap = null;

        if (!businessData) {
            bitmap = _parameters.binaryDataProvider.getBitmap(imageId);
        } else {

            IBinaryService binaryDataProvider = _parameters.businessBinaryDataProvider;

            if (binaryDataProvider != null)
                bitmap = _parameters.businessBinaryDataProvider.getBitmap(imageId);

            if (bitmap == null)
                bitmap = this.getMissingImageBitmap();
        }

        return bitmap;
    }

    /**
     * Without a current editable column, the row creator picks the column for the level.
     */
    private IColumnInfo getEditableColumnInfo(Integer level) {

        return _editableColumnMapping == null ? _rowCreator.getEditableColumnInfo(level) : getColumnInfo(_editableColumnMapping, level);
    }

    /**
     * Ids that are null in the row are skipped, so the list may be shorter than the mappings.
     */
    private List<Integer> getIconList(DataRow dataRow, String[] mappings) throws NumberFormatException {

        List<Integer> iconList = new ArrayList<Integer>();

        for (String iconIdMapping : mappings) {
            Integer iconId = dataRow.getValueAsInt(iconIdMapping);
            if (iconId != null)
                iconList.add(iconId);
        }

        return iconList;
    }

    /**
     * Builds one photo BinaryFile per row that passes the current filter, with a thumbnail decoded
     * from the image bytes. Empty or missing bytes get the placeholder image.
     */
    private BinaryFileCollection getImageMap(IDataSource dataSource) {
        BinaryFileCollection imageMap = new BinaryFileCollection();

        DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

        if (dataRowCollection != null) {
            Iterable<DataRow> dataRowIterable = dataRowCollection.filteredIterator();

            for (DataRow dataRow : dataRowIterable) {

                int imageId = dataRow.getValueAsInt(ImageCollectionIdMapping);
                byte[] imageValue = dataRow.getValueAsBlob(ImageCollectionValueMapping);
                String valueName = dataRow.getValueAsString(ImageCollectionValueNameMapping);
                String valuePath = dataRow.getValueAsString(ImageCollectionValuePathMapping);
                Integer typeId = dataRow.getValueAsInt(ImageCollectionTypeIdMapping);
                String extension = dataRow.getValueAsString(ImageCollectionExtensionMapping);
                Bitmap originalBitmap;

                if (imageValue != null && imageValue.length > 0)
                    originalBitmap = BitmapManager.getInstance().loadThumbnail(imageValue, null);
                else
                    originalBitmap = this.getMissingImageBitmap();

                BinaryFile binaryFile = new BinaryFile(imageId, typeId, valueName, BinaryFileType.Photo, valuePath, extension, null, null, null, null);
                binaryFile.setThumbnail(originalBitmap);

                imageMap.add(binaryFile);
            }
        }

        return imageMap;
    }

    /**
     * Loaded once and shared by every placeholder use in the adapter.
     */
    private Bitmap getMissingImageBitmap() {
        if (_missingImageBitmap == null) {
            _missingImageBitmap = BitmapManager.getInstance().getResourceBitmap(R.drawable.missing_photo);
        }

        return _missingImageBitmap;
    }

    /**
     * Returns null when the column has no precision mapping or the row's value is null. Callers
     * pick their own default.
     */
    private Integer getPrecision(DataRow dataRow, IColumnInfo columnInfo) {
        Integer forcedPrecision = null;

        String digitPrecisionMapping = columnInfo.getDigitPrecisionMapping();
        if (digitPrecisionMapping != null) {
            Integer digitPrecision = dataRow.getValueAsInt(digitPrecisionMapping);

            if (digitPrecision != null) {
                forcedPrecision = digitPrecision;
            }
        }

        return forcedPrecision;
    }

    private Map<String, String> getPrimaryKeyValueList(DataRow dataRow, List<String> primaryKeyList) {
        Map<String, String> keyMapping = new HashMap<String, String>();

        for (String key : primaryKeyList) {
            String value = dataRow.getValueAsString(key);
            keyMapping.put(key, value);
        }

        return keyMapping;
    }

    private NumberFormat getSelectedDecimalFormatter() {
        if (_selectedDecimalFormatter == null) {
            _selectedDecimalFormatter = NumberFormat.getNumberInstance();
            _selectedDecimalFormatter.setGroupingUsed(false);
        }

        return _selectedDecimalFormatter;
    }

    /**
     * Numbers are cut toward zero to the precision (0 by default) and written without exponent.
     * For example, 12.789 with precision 2 gives "12.78", and -1.5 with precision 0 gives "-1".
     */
    private String getTargetColumnValue(Object value, Integer forcedPrecision) {
        String result = null;

        if (value != null) {
            if (value instanceof Number) {
                int scale = 0;

                if (forcedPrecision != null) {
                    scale = forcedPrecision;
                }

                BigDecimal number = new BigDecimal(value.toString());
                number = number.setScale(scale, RoundingMode.DOWN);
                result = number.toPlainString();
            } else
                result = value.toString();
        }

        return result;
    }

    /**
     * The row is selected before any column action runs, so the action works on the row that was
     * clicked.
     */
    private void handleItemActionClicked(View view) throws Exception {
        IColumnInfo columnInfo = (IColumnInfo) view.getTag();
        Integer position = (Integer) view.getTag(PositionTag);

        selectionChanged(view, position, true);

        if (columnInfo.getColumnActionType() != null) {
            invokeColumnAction(view, position);
        }
    }

    /**
     * In multi-choice mode a row click goes to the row's first enabled multi-choice check box.
     * Otherwise, while the order list controller is inactive, the cancel callback runs first and
     * then the row is selected.
     */
    private void handleItemClicked(View v) {
        if (_parameters.multiChoiceCheckBoxEnabled) {
            Object object = v.getTag();

            if (object instanceof RowCreator.ViewHolder) {
                RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder) object;

                if (viewHolder != null) {
                    CheckBox checkBox = null;

                    for (Iterator<View> it = viewHolder.getIterator(); checkBox == null && it.hasNext(); ) {
                        View rowColumnView = it.next();
                        Object tag = rowColumnView.getTag();

                        if (tag instanceof IColumnInfo) {
                            IColumnInfo columnInfo = (IColumnInfo) tag;
                            ColumnType columnType = columnInfo.getColumnType();

                            if (ColumnType.MultiChoiceCheckBox.equals(columnType) && (rowColumnView instanceof CheckBox)) {
                                checkBox = (CheckBox) rowColumnView;
                            }
                        }
                    }

                    if (checkBox != null && checkBox.isEnabled() && _multiCheckClick != null) {
                        checkBox.invokeClicked();
                    }
                }
            }
        } else {
            if (_parameters.orderListController == null || !_parameters.orderListController.isEnabled()) {
                if (this._parameters.selectedItemCancelButtonClicked != null) {
                    _parameters.selectedItemCancelButtonClicked.onClick(v);
                }

                itemClicked(v, true);
            }
        }
    }

    /**
     * The action layout is hidden when the row says so, or when hiding is on and the row's LevelId
     * is not 0 (a null LevelId counts as not 0). With a fixed action button width it is made
     * INVISIBLE so the columns keep their place. Otherwise it is made GONE.
     */
    private void hideOrShowActionButtonLayout(int position, RowCreator.ViewHolder viewHolder) throws NumberFormatException {
        LinearLayout actionLayout = viewHolder.getActionLayout();

        if (actionLayout != null) {
            DisplayItem displayItem = _displayItems.get(position);
            DataRow dataRow = displayItem.getDataRow();

            if (dataRow != null) {
                Boolean actionButtonInvisible = false;

                if (_parameters.actionButtonInvisibilityMapping != null) {
                    actionButtonInvisible = dataRow.getValueAsBoolean(_parameters.actionButtonInvisibilityMapping);
                }
                Integer levelId = dataRow.getValueAsInt("LevelId");

                if (actionButtonInvisible != null && actionButtonInvisible ||
                        _hideActionButtonLayout && (levelId == null || levelId.compareTo(0) != 0)) {

                    actionLayout.setVisibility(_parameters.actionButtonWidth == null ? View.GONE : View.INVISIBLE);
                } else {
                    actionLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only copying a value from another column is handled, and only when the column names a source
     * column.
     */
    private void invokeColumnAction(View view, Integer position) throws Exception {
        IColumnInfo columnInfo = (IColumnInfo) view.getTag();
        DisplayItem displayItem = _displayItems.get(position);
        DataRow dataRow = displayItem.getDataRow();

        if (dataRow != null) {
            String sourceColumnMapping = columnInfo.getActionValueColumnMapping();
            String targetColumnMapping = columnInfo.getFieldMapping();
            Integer forcedPrecision = getPrecision(dataRow, columnInfo);

            if (sourceColumnMapping != null) {
                ColumnActionType columnActionType = columnInfo.getColumnActionType();

                if (columnActionType != null) {
                    switch (columnActionType) {
                        case ValueBasedOnColumn:
                            copyValuesBetweenColumnsInRow(dataRow, sourceColumnMapping, targetColumnMapping, forcedPrecision);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The cell is active when its row is the selected row and its column is the current editable
     * column.
     */
    private boolean isEditableControlActive(IColumnInfo columnInfo, int itemId) {

        return getLastSelectedItemId() == itemId && columnInfo.getFieldMapping().equals(_editableColumnMapping);
    }

    /**
     * The edit text looks enabled only when the row, the control restriction and the column all
     * allow editing.
     */
    private boolean isEditableControlFakeEnabled(IListEditText textBox, IColumnInfo columnInfo, int position) {

        boolean result;
        result = isRowEditable(position, columnInfo) && isControlEditable(position, columnInfo, (View) textBox)
                && columnInfo.isEnabled();
        return result;
    }

    private boolean isLastRow(int position) {
        boolean isLastRow = false;
        int lastIndex = this.getCount() - 1;

        if (lastIndex == position)
            isLastRow = true;

        return isLastRow;
    }

    /**
     * Selects the long-pressed row, after the cancel callback and before the caller's long-click
     * callback, so that callback sees the row selected.
     */
    private void itemLongClicked(View view, int position) {

        if (this._parameters.selectedItemCancelButtonClicked != null) {
            _parameters.selectedItemCancelButtonClicked.onClick(view);
        }

        DisplayItem displayItem = _displayItems.get(position);
        DataRow dataRow = displayItem.getDataRow();

        _parameters.dataSource.clearSelectedItems();
        _parameters.dataSource.addSelectedItem(dataRow);

        refreshListEditTextState(view);

        if (_parameters.itemLongClick != null) {
            _parameters.itemLongClick.onItemLongClick(null, view, position, getLastSelectedItemId());
        }
    }

    /**
     * Toggles the row in the data source's selection. Only adding a row moves fake focus to it.
     */
    private void multiSelectionChanged(View view, int position, boolean click) {

        DisplayItem displayItem = _displayItems.get(position);
        DataRow dataRow = displayItem.getDataRow();
        Integer dataRowId = displayItem.getItemId();

        if (_parameters.dataSource.isSelected(dataRow))
            _parameters.dataSource.deleteSelectedItem(dataRow);
        else {
            _parameters.dataSource.addSelectedItem(dataRow);

            refreshListEditTextState(view);
        }

        if (click && _parameters.itemClick != null) {
            _parameters.itemClick.onItemClick(null, view, position, getLastSelectedItemId());
        }
    }

    /**
     * Paints the row with its own colour, or with the default row colour when it has none. The
     * return value tells getView whether to paint again.
     */
    private boolean setBackgroundColor(DisplayItem displayItem, LinearLayout view) throws NumberFormatException {
        boolean dataRowBackgroundColorSet = false;
        String rowBackgroundColorMapping = _parameters.rowBackgroundColorMapping;
        Integer backgroundColor = _defaultRowBackgroundColor;

        if (rowBackgroundColorMapping != null) {
            DataRow dataRow = displayItem.getDataRow();

            if (dataRow != null) {
                Integer possibleBackgroundColor = dataRow.getValueAsInt(rowBackgroundColorMapping);

                if (possibleBackgroundColor != null) {
                    backgroundColor = possibleBackgroundColor;
                    dataRowBackgroundColorSet = true;
                }
            }
        }

        setupRowBackground(backgroundColor, displayItem, view);

        return dataRowBackgroundColorSet;
    }

    /**
     * The icon is placed left of the text with a 7 pixel gap.
     */
    private void setIconId(View view, SpannableStringBuilder textValue, Integer iconId) throws Exception {
        TextView textView = (TextView) view;
        Bitmap bitmap = _parameters.binaryDataProvider.getBitmap(iconId);
        BitmapDrawable bm = new BitmapDrawable(textView.getContext().getResources(), bitmap);

        textView.setCompoundDrawablesWithIntrinsicBounds(bm, null, null, null);
        textView.setText(textValue);
        textView.setCompoundDrawablePadding(7);
    }

    /**
     * Starts from a 1x1 blank bitmap and, for each icon, builds a wider bitmap with the previous
     * strip on the left and the icon on the right, ThumbnailPadding apart. For example, two
     * 16-pixel icons give widths 21 and then 41. The height is the tallest so far.
     */
    private void setIconList(View view, SpannableStringBuilder textValue, List<Integer> iconIdList) throws Exception {
        TextView textView = (TextView) view;
        Bitmap supportBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap finalBitmap;

        for (Integer i = 0; i < iconIdList.size(); i++) {
            Integer iconId = iconIdList.get(i);
            Bitmap bitmap = _parameters.binaryDataProvider.getBitmap(iconId);
            Integer finalHeight = (supportBitmap.getHeight() > bitmap.getHeight() ? supportBitmap.getHeight() : bitmap.getHeight());

            finalBitmap = Bitmap.createBitmap(ThumbnailPadding + supportBitmap.getWidth() + bitmap.getWidth(), finalHeight, Bitmap.Config.ARGB_8888);
            finalBitmap = BitmapMerge.merge(finalBitmap, supportBitmap, BitmapMerge.Align.CenterLeft);
            finalBitmap = BitmapMerge.merge(finalBitmap, bitmap, BitmapMerge.Align.CenterRight);

            supportBitmap = finalBitmap;
        }

        BitmapDrawable bm = new BitmapDrawable(textView.getContext().getResources(), supportBitmap);

        textView.setCompoundDrawablesWithIntrinsicBounds(bm, null, null, null);
        textView.setText(textValue);
        textView.setCompoundDrawablePadding(7);
    }

    /**
     * Sets the text with an icon from the row or the column when there is text. It then picks the
     * background: a rounded label colour, a pie-style circle, or a plain colour. The thumbnail
     * icon list from comma-separated mappings replaces the single icon. A text style column picks
     * the font, with 0 when there is no row.
     */
    private void setLabelContent(DataRow dataRow, View view, SpannableStringBuilder textValue, ITextView textView, IColumnInfo columnInfo) throws Exception {
        String iconIdMapping = columnInfo.getIconMapping();
        Integer iconId = columnInfo.getIconId();

        if (iconIdMapping != null) {
            Integer fieldIconId = null;

            if (dataRow != null) {
                fieldIconId = dataRow.getValueAsInt(iconIdMapping);
            }

            // Icons are shown only next to non-empty text. Empty text also clears any icon left on
            // a recycled view.
            if (fieldIconId == null || textValue.length() <= 0) {
                setOnlyText(view, textValue, textView);
            } else {
                setIconId(view, textValue, fieldIconId);
            }


        } else if (iconId == null || textValue.length() <= 0) {
            setOnlyText(view, textValue, textView);
        } else {
            setIconId(view, textValue, iconId);
        }

        Integer backgroundColor = getBackgroundColor(columnInfo, dataRow);

        if (columnInfo.getBackgroundColorRound()) {
            if (backgroundColor != null && (view instanceof Label))
                ((Label) view).setBackgroundRoundColor(backgroundColor);
        } else {
            if (columnInfo.getVisualizationType() != null && columnInfo.getVisualizationType().equals(ProgressVisualizationType.Pie.getValue())) {
                if (backgroundColor != null && (view instanceof Label))
                    view.setBackground(createDrawable(view.getContext().getResources(), backgroundColor, columnInfo.getTextSize(), textValue.toString()));

            } else {
                if (backgroundColor != null)
                    view.setBackgroundColor(backgroundColor);
            }
        }

        // This runs after the single icon is set, so a non-empty icon list replaces that icon.
        String iconListIdMapping = columnInfo.getIconThumbnailMapping();
        if (iconListIdMapping != null) {
            String[] mappings = iconListIdMapping.split(",");
            List<Integer> iconList = getIconList(dataRow, mappings);

            if (!iconList.isEmpty() && textValue.length() > 0)
                setIconList(view, textValue, iconList);

        }

        String textStyleMapping = columnInfo.getTextStyleColumnMapping();
        if (textStyleMapping != null) {
            Integer textStyle = 0;

            if (dataRow != null) {
                Integer fieldtextStyle = dataRow.getValueAsInt(textStyleMapping);
                if (fieldtextStyle != null)
                    textStyle = fieldtextStyle;
            }

            textView.setTypeface(FontManager.getInstance().getFont(textStyle));
        }
    }

    /**
     * Removes any compound drawable first, so a recycled view does not keep another row's icon.
     */
    private void setOnlyText(View view, SpannableStringBuilder textValue, ITextView textView) throws Exception {
        TextView textView2 = (TextView) view;
        textView2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        textView.setTextValue(textValue);
    }

    /**
     * Greyed-out rows show each column at 20% opacity through an animation whose end state is
     * kept, and other rows have the animation removed. Labels with white text are skipped and keep
     * their current state.
     */
    private void setRowOpacity(DataRow dataRow, View columnView) {

        String greyedOutFormMapping = _parameters.greyedOutMapping;

        if (greyedOutFormMapping != null) {
            boolean ignore = false;

            if (columnView instanceof Label) {
                int textColor = ((Label) columnView).getTextColor();
                if (textColor == Color.WHITE)
                    ignore = true;
            }

            if (ignore == false) {
                boolean greyedOut = false;

                if (dataRow != null) {
                    Boolean greyedOutValue = dataRow.getValueAsBoolean(greyedOutFormMapping);

                    if (greyedOutValue != null && greyedOutValue)
                        greyedOut = true;
                }

                if (greyedOut) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 0.2f);
                    alphaAnimation.setFillAfter(true);
                    columnView.setAnimation(alphaAnimation);
                } else
                    columnView.setAnimation(null);
            }
        }
    }

    /**
     * Adds each mapping once, keeping the order of first appearance.
     */
    private void setupEditableColumnCollection(String columnValue) {
        if (_editableColumnMappingCollection == null)
            _editableColumnMappingCollection = new LinkedList<String>();

        if (!_editableColumnMappingCollection.contains(columnValue))
            _editableColumnMappingCollection.add(columnValue);
    }

    /**
     * A per-row height is written into the view's current layout parameters.
     */
    private void setupIndividualLayoutHeight(LinearLayout view, DataRow dataRow) {
        if (dataRow != null) {
            Integer individualHeight = dataRow.getIndividualHeight();
            if (individualHeight != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = individualHeight;

            }
        }
    }

    /**
     * In-row edit texts get the row's digit precision, with 0 when none is given. The view must be
     * a NumericTextBox.
     */
    private void setupPrecision(DataRow dataRow, IColumnInfo columnInfo, View view) {
        if (view instanceof IListEditText) {
            Integer forcedPrecision = getPrecision(dataRow, columnInfo);

            if (forcedPrecision == null)
                forcedPrecision = 0;

            ((NumericTextBox) view).setDigitPrecision(forcedPrecision);
        }
    }
}
