/*
 * Shows a vertical panel that lists the columns a user may filter, plus business filter items, and
 * keeps the chosen filters in a map from field mapping to operation to value. Tapping an item
 * opens a dialog picked by column type: text, choose-from-list, date range, yes/no or number
 * range. Its Select button writes the result through setFilterValue or drops it through
 * removeFilterForColumn, and both refresh the adapter that draws the list. To offer choices, the
 * data source is first filtered by every other column's filter and scanned for distinct values,
 * then filtered again by all filters. A changed flag records edits until getFilterMap or
 * onOpenView clears it, and saveFilterMap and restoreFilterMap snapshot and roll back the map.
 */
package zallatia.controls.table;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import zallatia.controls.CheckBox;
import zallatia.controls.KeyboardType;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.ScrollPanel;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.choicelist.ChoiceListRowComparator;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.columns.ChooseFromTheListColumn;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.list.SimpleListView;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.FilterDisplayItemComparator;
import zallatia.controls.multirowlist.filter.FilterListAdapter;
import zallatia.controls.multirowlist.filter.ICustomFilter;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.controls.textbox.TextBox;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

/**
 * All filter state lives in the fields below. The dialogs built on each click write back into them
 * through setFilterValue and removeFilterForColumn.
 */
public class FilterList extends LinearLayout
{
    // #region Private Fields

    private static final String Cancel = Dictionary.getInstance().translate("832e8ed7-35ff-4dff-bd6c-c75478c58940", "Anuluj", ContextType.UserMessage);
    /**
     * These user-facing labels are resolved through the Dictionary, each with a fallback text,
     * once when the class is loaded. Because they are static finals, a later language change does
     * not update them.
     */
    private static final String Select = Dictionary.getInstance().translate("9e626976-ad34-4db5-ac1e-7182131e6d8d", "Wybierz", ContextType.UserMessage);
    private static final String Yes = Dictionary.getInstance().translate("2afa3967-e1b3-4c32-b9d1-9058fb750ad5", "Tak", ContextType.UserMessage);
    private static final String No = Dictionary.getInstance().translate("23a7627e-2ab0-49f9-b0bf-6cce74145768", "Nie", ContextType.UserMessage);
    private static final String NTAVL = Dictionary.getInstance().translate("bcc6efad-4f6d-47b7-92c4-1ab730c093ff", "Brak", ContextType.UserMessage);
    /**
     * Used as both key and display text for rows whose value is null or empty in the
     * choose-from-list dialogs. It is also the stored value when the third row of the yes/no
     * dialog is chosen.
     */
    private static final String LackOfData = Dictionary.getInstance().translate("aaabf198-80f9-413c-a838-2dd59bfdbe58", "<brak>", ContextType.UserMessage);
    private static final String From = Dictionary.getInstance().translate("ef92add4-9f64-4c07-9e41-ad3727343d6b", "od", ContextType.UserMessage);
    private static final String To = Dictionary.getInstance().translate("39a2a24f-3526-4bec-946f-06c560e8d84d", "do", ContextType.UserMessage);
    private static final String Range = Dictionary.getInstance().translate("40cfba94-7ef5-4e86-a5af-e7f067466223", "Zakres", ContextType.UserMessage);

    /**
     * Shared by this panel and its list view, where it is also the cache color hint, so scrolling
     * draws the same background.
     */
    private static final int PanelBackgroundColor = CustomColor.DefaultDialogBackground;

    /**
     * Oddziela wartości na liscie wyboru
     */
    private static final String PatternManyOfManyValueSeparator = Pattern.quote("||");
    /**
     * Typ wartosci atrybutu "wiele z wielu"
     */
    private static final int AttributeValueTypeManyOfMany = 6;
    /**
     * Dialogs built for date range and custom filters, keyed by the row position they were opened
     * for, so that later clicks on a business item reuse them instead of building new ones.
     */
    private final Map<Integer, Dialog> _dialogCacheMap = new HashMap<Integer, Dialog>();
    private final Context _context;
    private final SimpleListView _filterListView;
    private final FilterListAdapter _filterAdapter;
    /**
     * Items for the data columns that pass createColumnItems' checks; updateFilterItems clears and
     * rebuilds this list.
     */
    private final List<FilterDisplayItem> _filterColumnItems = new ArrayList<FilterDisplayItem>();
    /**
     * What the adapter shows: the column items plus any business filter items. updateFilterItems
     * keeps entries whose isBusinessFilter is true and replaces the rest.
     */
    private final List<FilterDisplayItem> _filterDisplayItems = new ArrayList<FilterDisplayItem>();
    /**
     * Active filters, keyed by field mapping, each holding the operations set for that column and
     * their values. The LinkedHashMap keeps columns in the order they were first filtered, and
     * filterDataSourceForCreatinfgPossibleValueList passes them on in that order. One key can hold
     * several operations.
     */
    private final Map<String, Map<FilterOperation, FilterValue>> _filterMap = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();
    /**
     * saveFilterMap copies the outer entries and each per-column operation map, so a value put
     * into an existing column's map after saving is rolled back by restoreFilterMap, together with
     * columns that were added or removed.
     */
    private final Map<String, Map<FilterOperation, FilterValue>> _previousFilterMap = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();

    /**
     * Passed to every DateTimeRange built for the date range dialog.
     */
    private final boolean _displayWeekNumbers;
    /**
     * Optional callback fired by setFilterValue after each call; it may be null, and that case is
     * checked.
     */
    private final OnValueChanged _valueChanged;

    /**
     * Filtered and scanned whenever a choose-from-list dialog builds its list of possible values.
     */
    private IDataSource _dataSource;

    /**
     * Cancel handler shared by every dialog built here; it dismisses whatever _answerDialog holds
     * at that moment.
     */
    private zallatia.controls.dialog.OnClickListener _cancelAnswerDialogClick = new zallatia.controls.dialog.OnClickListener()
    {

        @Override
        public boolean onClick(final View dialogView)
        {
            handleCancelAnswerDialog();
            return true;
        }
    };

    /**
     * Attached to the list view in initializeList. Exceptions thrown while a filter dialog is
     * built or shown go to ExceptionHandler, so they do not escape the click.
     */
    private final View.OnClickListener _onClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            try
            {
                handleFilterListClick(0);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Handler for a row's action button. The button's tag holds the row position, and a missing
     * tag means the click is ignored.
     */
    private final android.view.View.OnClickListener _itemActionButtonClick = new OnSingleClickListener()
    {

        @Override
        public void onSingleClick(View view)
        {
            try
            {
                Integer position = (Integer) view.getTag();
                if (position != null)
                {
                    // Static and business filters are left alone. Only a plain column filter is
                    // removed, and removal takes out every operation stored for that column.
                    boolean isStaticFilter = _filterAdapter.isStaticFilter(position);
                    if (!isStaticFilter)
                    {
                        FilterDisplayItem item = (FilterDisplayItem) _filterAdapter.getItem(position);
                        final boolean isBusinessFilter = item.isBusinessFilter();

                        if (!isBusinessFilter)
                        {
                            // The key comes from getFieldMapping, so for a CheckableTextBox column
                            // the checkbox mapping is the one removed.
                            String columnMapping = getFieldMapping(item.getColumn());
                            removeFilterForColumn(columnMapping);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    };
    /**
     * Set when filters are cleared, when a non-null value is set, or when an existing column
     * filter is removed; restoreFilterMap leaves it as it is. Cleared by getFilterMap and
     * onOpenView.
     */
    private boolean _isFilterChanged;
    /**
     * Dialog most recently opened for a plain column. handleFilterListClick resets it to null
     * before building a new one, and showSoftKeyboard and handleCancelAnswerDialog act on it.
     */
    private Dialog _answerDialog;

    // #endregion

    // #region Constructors

    public FilterList(final Context context, List<IColumnInfo> columns, IDataSource dataSource, final OnValueChanged valueChanged,
                      final boolean displayWeekNumbers)
    {
        super(context);

        this._context = context;
        this._filterListView = new SimpleListView(this._context);
        this._dataSource = dataSource;
        this._valueChanged = valueChanged;
        this._displayWeekNumbers = displayWeekNumbers;

        // Column items are built first and copied into the display list, because the adapter is
        // constructed from that list.
        this.createColumnItems(columns);
        this._filterDisplayItems.addAll(this._filterColumnItems);

        // The adapter receives the display list, the filter map and the row action handler.
        // Methods below change those collections and then call refreshAdapter.
        this._filterAdapter = new FilterListAdapter(this._context, this._filterDisplayItems, this._filterMap, this._itemActionButtonClick, null);

        // initialize attaches the adapter to the list view and adds the view to this layout; the
        // notify that follows makes the first rows appear.
        this.initialize();

        this._filterAdapter.notifyDataSetChanged();
    }

    // #endregion

    // #region Public Methods

    /**
     * Zmiana etykiety filtra
     * 
     * @param columnFieldMapping
     *            Nazwa filtra
     * @param newFilterName
     *            Nowa nazwa do wyświetlenia
     */
    public void changeFilterVisibleName(final String columnFieldMapping, final String newFilterName)
    {
        // Only the adapter's label changes; filters stay keyed by the field mapping.
        // createNumberRangeDialog reads this label back as its title.
        this._filterAdapter.changeFilterVisibleName(columnFieldMapping, newFilterName);
    }

    /**
     * Usuwa wszystkie ustawione filtry.
     */
    public void clearAllFilters()
    {
        // Removes every filter, static ones included; handleClearFilters is the variant that keeps
        // static filters.
        this._isFilterChanged = true;
        this._filterMap.clear();
        this._filterAdapter.refreshAdapter();
    }

    /**
     * Usuwa filtry ustawione dla kolumny
     * 
     * @param columnMapping
     */
    public void clearFilter(String columnMapping)
    {
        // Removes the column's whole operation map. The adapter is not refreshed and the
        // value-changed callback is not fired here.
        this._isFilterChanged = true;
        this._filterMap.remove(columnMapping);

    }

    /**
     * Ilosc aktywnych filtrow
     * 
     * @return
     */
    public int getActriveFilterCount()
    {
        // Counts filtered columns, not operations. A number column with one Between value and a
        // text column with one Contains value give 2.
        return this._filterMap.size();
    }

    /**
     * Pobiera wartości filtra.
     */
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap()
    {
        // Reading the map clears the changed flag. Any caller therefore consumes a pending change.
        if (this._isFilterChanged)
        {
            this._isFilterChanged = false;
        }

        // The returned object is the field itself, not a copy, so changes the caller makes show up
        // in every later read of the filters here.
        return this._filterMap;
    }

    /**
     * Czyscimy filtry w ramach obsługi button czysci filtry
     */
    public void handleClearFilters()
    {
        this._isFilterChanged = true;
        // Static filters survive; isStaticFiler decides, column by column, whether a filter counts
        // as static.
        this.clearNonStaticFilters();
        this._filterAdapter.refreshAdapter();
    }

    /**
     * Sprawdza, czy w komponencie istnieje choć jedna kolumna filtra.
     * 
     * @return True, jeżeli istnieje choć jedna kolumna filtra
     */
    public boolean hasAnyFilterColumn()
    {
        // True as soon as any column item or business item is present.
        boolean empty = this._filterDisplayItems.isEmpty();
        return !empty;
    }

    /**
     * Czy filtry zostals zmienione
     * 
     * @return
     */
    public boolean isFilterChanged()
    {
        return this._isFilterChanged;
    }

    /**
     * Reset ustawien filtrow przy otwarciu widoku
     */
    public void onOpenView()
    {
        // Only the flag is reset; the filters themselves are kept.
        _isFilterChanged = false;
    }

    /**
     * Przywraca ustawienia filtra.
     */
    public void restoreFilterMap()
    {
        // Installs the map as it stood at the last saveFilterMap; if nothing was saved, the filter
        // map ends up empty. The adapter is not refreshed and the changed flag is not touched.
        this._filterMap.clear();
        this._filterMap.putAll(this._previousFilterMap);
    }

    /**
     * Zapamietuje ustawienia filtra.
     */
    public void saveFilterMap()
    {
        this._previousFilterMap.clear();
        for (final Entry<String, Map<FilterOperation, FilterValue>> entry : this._filterMap.entrySet())
        {
            this._previousFilterMap.put(entry.getKey(), new HashMap<FilterOperation, FilterValue>(entry.getValue()));
        }
    }

    /**
     * Ustawia wartosc filtra
     * 
     * @param columnMapping
     *            Nazwa kolumny
     * @param operation
     *            Operacja
     * @param filterValue
     *            Wartość
     * @throws Exception
     */
    public void setFilterValue(String columnMapping, FilterOperation operation, FilterValue filterValue) throws Exception
    {
        // The column entry is created even when filterValue is null, which leaves an empty
        // operation map under that key.
        Map<FilterOperation, FilterValue> filterValues = this._filterMap.get(columnMapping);
        if (filterValues == null)
        {
            filterValues = new HashMap<FilterOperation, FilterValue>();
            this._filterMap.put(columnMapping, filterValues);
        }

        // Setting the same operation again replaces its earlier value while other operations on
        // the column stay. For example, a second Between on a column keeps only the second range.
        if (filterValue != null)
        {
            this._isFilterChanged = true;

            filterValues.put(operation, filterValue);
        }

        // The adapter refresh and the callback run even when filterValue is null.
        this._filterAdapter.refreshAdapter();

        if (this._valueChanged != null)
        {
            this._valueChanged.valueChanged();
        }
    }

    // #endregion

    // #region Private Methods

    /**
     * Odtwarza kolumny filtrow, zachowujac filtry biznesowe
     * 
     * @param columns
     */
    public void updateFilterItems(List<IColumnInfo> columns)
    {
        // Business items are not part of _filterColumnItems, so they are the only entries carried
        // over. Every column item is dropped and rebuilt from the new column list.
        ListIterator<FilterDisplayItem> iterator = this._filterDisplayItems.listIterator();

        while (iterator.hasNext())
        {
            FilterDisplayItem next = iterator.next();
            if (!next.isBusinessFilter())
            {
                iterator.remove();
            }
        }

        this._filterColumnItems.clear();
        this.createColumnItems(columns);

        this._filterDisplayItems.addAll(this._filterColumnItems);

        // Sorting puts the kept business items and the new column items in the order
        // FilterDisplayItemComparator defines. _filterMap is not touched, so filters on columns
        // that disappear stay in the map.
        Collections.sort(this._filterDisplayItems, new FilterDisplayItemComparator());

        this._filterAdapter.refreshAdapter();
    }

    protected void handleCancelAnswerDialog()
    {
        // Null when no plain column dialog has been opened yet.
        if (this._answerDialog != null)
        {
            this._answerDialog.dismiss();
        }
    }

    /**
     * Usuwa filtry, zostawiajac tylko filtry statyczne
     */
    private void clearNonStaticFilters()
    {
        // Static entries are collected into a temporary map before the filter map is cleared and
        // refilled, so the map is not changed while it is being iterated. The refilled map takes
        // the temporary HashMap's iteration order, not the earlier insertion order.
        Map<String, Map<FilterOperation, FilterValue>> staticItems = new HashMap<String, Map<FilterOperation, FilterValue>>();

        for (final Entry<String, Map<FilterOperation, FilterValue>> item : this._filterMap.entrySet())
        {
            boolean isStatic = this.isStaticFiler(item);
            if (isStatic)
            {
                String key = item.getKey();
                Map<FilterOperation, FilterValue> value = item.getValue();
                staticItems.put(key, value);
            }
        }
        this._filterMap.clear();
        this._filterMap.putAll(staticItems);
    }

    /**
     * Czyszcze całe zaznaczenie
     * 
     * @param collection
     *            Lista z filtrami (od organizwoania choice listy)
     * @param selectedValues
     *            Wartosci wybrane dla filtra
     */
    private void clearSelection(final List<ChoiceListRow> collection, final List<Integer> selectedValues)
    {
        // Used for the yes/no dialog's single selection: the result list and every row's flag are
        // cleared before the new row is marked.
        selectedValues.clear();
        for (final ChoiceListRow row : collection)
        {
            row.setSelected(false);
        }

    }

    /**
     * Tworzy dialog dla listy wyboru.
     * 
     * @param item
     *            Kolumna filtru
     * @param isEdmBoolean
     *            Czy uwzgledniac typ wartosci atrybutu kolumny
     * @return
     * @throws Exception
     */
    private Dialog createChooseFromTheListDialog(final IColumnInfo item, boolean isEdmBoolean) throws Exception
    {
        // The lookup of current values and the written filter both use this key, so a
        // CheckableTextBox column is filtered on its checkbox mapping.
        final String columnMapping = this.getFieldMapping(item);

        final Integer elementType;
        // Only when isEdmBoolean is true is the column's attribute value type passed on. The value
        // list splits entries on the separator only for the many-of-many type, so false here keeps
        // each cell value whole.
        if (isEdmBoolean)
        {
            elementType = item.getAttributeValueType();
        }
        else
        {
            elementType = null;
        }

        final Map<String, String> possibleValues;

        // A ChooseFromTheListColumn holds lists of integer ids and needs its own overload, which
        // maps the ids to item names.
        if (item instanceof ChooseFromTheListColumn)
        {
            possibleValues = this.createPossibleValueListForColumn(columnMapping, (ChooseFromTheListColumn) item);
        }
        else
        {
            possibleValues = this.createPossibleValueListForColumn(columnMapping, elementType);
        }

        final int valuesSize = possibleValues.size();

        // Values of the column's current IsContainedIn filter, or null when it has none. They
        // pre-mark rows and seed selectedValues, so reopening the dialog keeps the earlier choice.
        final List<String> pattern = this.getFilterValueList(columnMapping);
        final List<String> selectedValues = new ArrayList<String>();

        final List<ChoiceListRow> collection = new ArrayList<ChoiceListRow>(valuesSize);

        Iterator<Entry<String, String>> possibleValuesIterator = possibleValues.entrySet().iterator();

        Entry<String, String> possibleValue;
        String filterValue;
        String displayValue;
        ChoiceListRow row;
        boolean isSelected;

        // The loop runs exactly valuesSize times over the map's iterator. Row ids follow
        // first-seen order, before the sort below reorders the rows.
        for (int i = 0; i < valuesSize; i++)
        {
            possibleValue = possibleValuesIterator.next();

            filterValue = possibleValue.getKey();
            displayValue = possibleValue.getValue();

            // The filter key is stored as the row value and the display text as its label. For id
            // columns the two differ, for example key "5" with the item's name.
            row = new ChoiceListRow(i, displayValue, filterValue);
            if (pattern != null)
            {
                isSelected = pattern.contains(filterValue);
                row.setSelected(isSelected);
                if (isSelected)
                {
                    selectedValues.add(filterValue);
                }
            }

            collection.add(row);

        }

        // Rows are sorted ascending by ChoiceListRowComparator. The item click listener indexes
        // collection by position after this sort.
        Collections.sort(collection, new ChoiceListRowComparator(SortDirection.Ascending));

        Dialog.Builder builder = new Dialog.Builder(this._context);
        builder.setTitle(item.getHeader());

        ScrollPanel panel = new ScrollPanel(this._context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final ChoiceList list = new ChoiceList(this._context);
        list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

        final ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(this._context, collection, 2);

        adapter.setOnItemClickListener(new OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
            {
                // Toggles the tapped row. A selected row is cleared and its key removed from
                // selectedValues; an unselected row is set and its key added.
                final ChoiceListRow row = collection.get(position);

                boolean isSelected = row.isSelected() ? false : true;
                String value = row.getValue().toString();

                row.setSelected(isSelected);

                if (isSelected)
                {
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
        panel.addView(list);
        builder.setContentView(panel);

        // Kept so the button listener can turn the selected keys back into display names.
        final Map<String, String> map = possibleValues;

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {

            @Override
            public boolean onClick(View dialogView)
            {
                try
                {
                    // An empty selection removes the column's filter instead of storing an empty
                    // list.
                    if (!selectedValues.isEmpty())
                    {
                        // Display text joins names in selection order. For example, keys "3" then
                        // "7" that map to "Red" and "Blue" give "Red, Blue". Keys missing from the
                        // map add no name.
                        StringBuilder displayNameBuilder = new StringBuilder();

                        Iterator<String> iterator = selectedValues.iterator();

                        while (iterator.hasNext())
                        {
                            String key = iterator.next();
                            String value = map.get(key);

                            if (value != null)
                            {
                                displayNameBuilder.append(value);
                                if (iterator.hasNext())
                                {
                                    displayNameBuilder.append(", ");
                                }
                            }
                        }

                        FilterValue filterValue = new FilterValue(selectedValues, displayNameBuilder.toString());
                        filterValue.setOnlyOnMasterRows(item.isFilterOnlyMasterRows());
                        // Replaces any earlier IsContainedIn value on this column. The key list
                        // travels as the filter value, and getFilterValueList reads it back as a
                        // List.
                        setFilterValue(columnMapping, FilterOperation.IsContainedIn, filterValue);
                    }
                    else
                    {
                        removeFilterForColumn(columnMapping);
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }

                return true;
            }
        };

        builder.setActionButtonText(FilterList.Select);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(FilterList.Cancel);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(this._cancelAnswerDialogClick);

        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        // Not cached, so each open builds a new dialog from freshly scanned values.
        final Dialog answerDialog = builder.create();

        return answerDialog;
    }

    private void createColumnItems(List<IColumnInfo> columns)
    {
        // Image columns and columns whose canUserFilter is false get no item, so they cannot be
        // filtered from this list.
        for (final IColumnInfo column : columns)
        {
            boolean isNotImage = ColumnType.Image != column.getColumnType();

            if (isNotImage && column.canUserFilter())
            {
                FilterDisplayItem filterDisplayItem = new FilterDisplayItem(column);
                this._filterColumnItems.add(filterDisplayItem);
            }
        }
    }

    /**
     * @param item
     * 
     * @param control
     * @param position
     * @return
     * @throws Exception
     */
    private Dialog createCustomFilterDialog(final IColumnInfo item, final ICustomFilter control, final Integer position) throws Exception
    {
        // Builds a dialog around a business filter's own control. The control itself is the
        // content view, so that control instance belongs to the cached dialog.
        Dialog.Builder builder = new Dialog.Builder(this._context);
        builder.setTitle(item.getHeader());

        builder.setContentView((View) control);
        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {

            @Override
            public boolean onClick(View dialogView)
            {
                boolean ok = true;
                try
                {
                    // The validation result is returned to the dialog. If validate throws, ok
                    // keeps its initial value of true.
                    ok = control.validate();
                    if (ok)
                    {
                        Toast.makeText(FilterList.this._context, "Test", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
                return ok;
            }
        };

        builder.setActionButtonText(FilterList.Select);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(FilterList.Cancel);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(this._cancelAnswerDialogClick);

        Dialog answerDialog = builder.create();
        // Cached by row position, so getAnswerDialog returns this dialog on the next click instead
        // of building another.
        this._dialogCacheMap.put(position, answerDialog);
        return answerDialog;
    }

    /**
     * @param item
     * @param dateTimeRangeControl
     * @param position
     * @param format
     * @return
     * @throws Exception
     */
    private Dialog createDateRangeDialog(final IColumnInfo item, final DateTimeRange dateTimeRangeControl, final Integer position,
                                         final TimeDateFormat format) throws Exception
    {
        Dialog.Builder builder = new Dialog.Builder(this._context);
        builder.setTitle(item.getHeader());

        LinearLayout panel = new LinearLayout(this._context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The dialog always gets a new DateTimeRange; for business filters the given control only
        // supplies the starting values.
        final DateTimeRange dateTimeRange = new DateTimeRange(this._context);
        dateTimeRange.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dateTimeRange.setDisplayWeekNumbers(_displayWeekNumbers);
        dateTimeRange.setFormat(format);

        String column = getFieldMapping(item);
        Map<FilterOperation, FilterValue> filterValues = this._filterMap.get(column);

        // A plain column preloads from its stored Between value, an array holding begin and end. A
        // business filter preloads from its control, and with neither the range starts empty.
        if (filterValues != null && dateTimeRangeControl == null)
        {
            // filtr uzytkownika juz ustawiony - wczytujemy jego zakres
            FilterValue filterValue = filterValues.get(FilterOperation.Between);

            Object[] objects = (Object[]) filterValue.getValue();

            dateTimeRange.setDateTimeBegin((Date) objects[0]);
            dateTimeRange.setDateTimeEnd((Date) objects[1]);
        }
        else if (dateTimeRangeControl != null)
        {
            dateTimeRange.setDateTimeBegin(dateTimeRangeControl.getDateTimeBegin());
            dateTimeRange.setDateTimeEnd(dateTimeRangeControl.getDateTimeEnd());
        }

        panel.addView(dateTimeRange);
        builder.setContentView(panel);
        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {

            @Override
            public boolean onClick(View dialogView)
            {
                try
                {
                    // The filter map is updated only for plain date columns; for a business
                    // control the Select button writes nothing here.
                    if (dateTimeRangeControl == null)
                    {
                        Object[] value = new Object[] { dateTimeRange.getDateTimeBegin(), dateTimeRange.getDateTimeEnd() };

	                    String column = getFieldMapping(item);
	                    // Clearing both ends removes the filter. With only one end set, the stored
	                    // array holds null for the other end.
	                    if(value[0] == null && value[1] == null)
	                    {
	                    	removeFilterForColumn(column);
	                    }
	                    else
	                    {
	                        // The format is stored with the value, so the range records whether
	                        // the column is date, time or date-time.
	                        FilterValue filterValue = new FilterValue(value, format);
	                        filterValue.setOnlyOnMasterRows(item.isFilterOnlyMasterRows());
	                        setFilterValue(column, FilterOperation.Between, filterValue);
	                    }
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }

                return true;
            }
        };

        builder.setActionButtonText(FilterList.Select);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(FilterList.Cancel);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(this._cancelAnswerDialogClick);

        Dialog answerDialog = builder.create();
        // The dialog is tagged with its DateTimeRange so initializeDateRangeDialogValue can find
        // that control when the cached dialog is reused.
        answerDialog.setTag(dateTimeRange);
        this._dialogCacheMap.put(position, answerDialog);
        return answerDialog;
    }

    /**
     * Tworzy dialog z ustawieniem filtra dla tekstu
     * 
     * @param item
     *            Kolumna filtra
     * @return
     * @throws Exception
     */
    private Dialog createEditBoxDialog(final IColumnInfo item) throws Exception
    {
        Dialog.Builder builder = new Dialog.Builder(this._context);
        builder.setTitle(item.getHeader());

        LinearLayout panel = new LinearLayout(this._context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final TextBox editBox = new TextBox(this._context);
        editBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Email and web address columns get matching keyboards; Text keeps the TextBox default.
        if (item.getColumnType() == ColumnType.Email)
        {
            editBox.setKeyboardType(KeyboardType.Email);
        }
        else if (item.getColumnType() == ColumnType.WebAddress)
        {
            editBox.setKeyboardType(KeyboardType.Url);
        }

        String column = this.getFieldMapping(item);

        Map<FilterOperation, FilterValue> values = this._filterMap.get(column);

        // A stored filter for this column prefills the box with its Contains value.
        if (values != null)
        {
            FilterValue filterValue = values.get(FilterOperation.Contains);
            editBox.setTextValue(filterValue.getValue().toString());
        }

        panel.addView(editBox);
        builder.setContentView(panel);

        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {

            @Override
            public boolean onClick(View dialogView)
            {
                try
                {
                    String value = editBox.getTextValue();

                    String column = FilterList.this.getFieldMapping(item);
                    // Null or empty text removes the column filter. Any other text is stored as a
                    // Contains filter, replacing an earlier one.
                    if (value != null && !value.isEmpty())
                    {
                        FilterValue filterValue = new FilterValue(value);
                        filterValue.setOnlyOnMasterRows(item.isFilterOnlyMasterRows());
                        FilterList.this.setFilterValue(column, FilterOperation.Contains, filterValue);
                    }
                    else
                    {
                        removeFilterForColumn(column);
                    }

                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }

                return true;
            }
        };

        builder.setActionButtonText(FilterList.Select);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(FilterList.Cancel);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(this._cancelAnswerDialogClick);

        Dialog answerDialog = builder.create();
        return answerDialog;
    }

    /**
     * Dialog z filtrem na zakres numerow
     * 
     * @param item
     *            Kolumna filtra
     * @return
     * @throws Exception
     */
    private Dialog createNumberRangeDialog(final IColumnInfo item) throws Exception
    {
        Dialog.Builder builder = new Dialog.Builder(this._context);
        
        // The title comes from the adapter's visible name, so a name set through
        // changeFilterVisibleName shows here instead of the header.
        String filterName = this._filterAdapter.getFilterVisibleName(item);
        
        builder.setTitle(filterName);

        LinearLayout layout = new LinearLayout(this._context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setPadding(10, 10, 10, 10);

        Label range = new Label(this._context);
        range.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        range.setTextValue(FilterList.Range);
        layout.addView(range);

        LinearLayout rowFrom = new LinearLayout(this._context);
        rowFrom.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Label rangeFromLabel = new Label(this._context);
        // Both captions get the same fixed width so that the two text boxes line up.
        rangeFromLabel.setLayoutParams(new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT));
        rangeFromLabel.setTextValue(From);
        rowFrom.addView(rangeFromLabel);

        final NumericTextBox rangeFromTextBox = new NumericTextBox(this._context);
        rangeFromTextBox.setIsDecimal(true);
        rangeFromTextBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        rangeFromTextBox.setEmptyDefaultValue(true);
        rowFrom.addView(rangeFromTextBox);

        layout.addView(rowFrom);

        LinearLayout rowTo = new LinearLayout(this._context);
        rowTo.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Label rangeToLabel = new Label(this._context);
        rangeToLabel.setLayoutParams(new LinearLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT));
        rangeToLabel.setTextValue(To);
        rowTo.addView(rangeToLabel);

        final NumericTextBox rangeToTextBox = new NumericTextBox(this._context);
        rangeToTextBox.setIsDecimal(true);
        rangeToTextBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        rangeToTextBox.setEmptyDefaultValue(true);
        rowTo.addView(rangeToTextBox);

        layout.addView(rowTo);

        final String fieldMapping = this.getFieldMapping(item);
        Map<FilterOperation, FilterValue> filterValues = this._filterMap.get(fieldMapping);
		
        // Prefill from the stored Between array: index 0 is the lower bound and index 1 the upper,
        // and either may be null for an open end.
        if (filterValues != null)
        {
            FilterValue filterValue = filterValues.get(FilterOperation.Between);

            Object[] objects = (Object[]) filterValue.getValue();
            String format = item.getFormat();

            // The box is flagged as set from code while it is prefilled, and the flag is reset
            // right after.
            rangeFromTextBox.setFromCode(true);
            if (objects[0] != null)
            {
                // Formats P and OP format the number with the column format and strip every '%'
                // from the text. C goes in as a BigDecimal, and any other format uses the
                // formatted text as it is. Format letters are compared ignoring case.
                if (format != null && format.equalsIgnoreCase("P"))
                {
                    String text = ValueFormatter.formatNumberValue((Number) objects[0],format);
                    text = text.replace("%", "");
                    rangeFromTextBox.setTextValue(text);
                }
                else if (format != null && format.equalsIgnoreCase("C"))
                {
                    rangeFromTextBox.setDoubleValue((BigDecimal) objects[0]);
                }
                else if (format != null && format.equalsIgnoreCase("OP"))
                {
                    String text = ValueFormatter.formatNumberValue((Number) objects[0],format);
                    text = text.replace("%", "");
                    rangeFromTextBox.setTextValue(text);
                }
                else
                {
                    String text = ValueFormatter.formatNumberValue((Number) objects[0],format);
                    rangeFromTextBox.setTextValue(text);
                }
            }
            rangeFromTextBox.setFromCode(false);

            rangeToTextBox.setFromCode(true);
            if (objects[1] != null)
            {
                if (format != null && format.equalsIgnoreCase("P"))
                {
                    String text = ValueFormatter.formatNumberValue((Number) objects[1],format);
                    text = text.replace("%", "");
                    rangeToTextBox.setTextValue(text);
                }
                else if (format != null && format.equalsIgnoreCase("C"))
                {
                    rangeToTextBox.setDoubleValue((BigDecimal) objects[1]);
                }
                else if (format != null && format.equalsIgnoreCase("OP"))
                {
                    String text = ValueFormatter.formatNumberValue((Number) objects[1],format);
                    text = text.replace("%", "");
                    rangeToTextBox.setTextValue(text);
                }
                else
                {
                    String text = ValueFormatter.formatNumberValue((Number) objects[1],format);
                    rangeToTextBox.setTextValue(text);
                }
            }
            rangeToTextBox.setFromCode(false);
        }

        builder.setContentView(layout);
        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {

            @Override
            public boolean onClick(View dialogView)
            {
                try
                {
                    Object[] values = new Object[2];
                    String format = item.getFormat();

                    // Reading mirrors the prefill. Format C reads BigDecimal values, any other
                    // format parses the text with the column format, and empty text becomes a null
                    // bound.
                    if (format != null && format.equalsIgnoreCase("C"))
                    {
                        values[0] = rangeFromTextBox.getDoubleValue();
                        values[1] = rangeToTextBox.getDoubleValue();
                    }
                    else
                    {
                        String valueFrom = rangeFromTextBox.getTextValue();
                        if (valueFrom != null)
                        {
                            // For example, From "10" with To left empty gives values of parsed 10
                            // and null, a range with no upper bound.
                            values[0] = (valueFrom.isEmpty() ? null : ValueFormatter.parseToNumberValue(valueFrom, format));
                        }

                        String valueTo = rangeToTextBox.getTextValue();
                        if (valueTo != null)
                        {
                            values[1] = (valueTo.isEmpty() ? null : ValueFormatter.parseToNumberValue(valueTo, format));
                        }
                    }

                    // When both bounds are empty the filter is removed instead of storing a range
                    // of two nulls.
                    if(values[0] == null && values[1] == null)
                    {
                    	removeFilterForColumn(fieldMapping);
                    }
                    else
                    {
	                    FilterValue filterValue = new FilterValue(values);
	                    filterValue.setOnlyOnMasterRows(item.isFilterOnlyMasterRows());
	
	                    setFilterValue(fieldMapping, FilterOperation.Between, filterValue);
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }

                return true;
            }
        };

        builder.setActionButtonText(FilterList.Select);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(FilterList.Cancel);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(this._cancelAnswerDialogClick);

        Dialog answerDialog = builder.create();

        return answerDialog;
    }

    /**
     * Tworzy listę wświetlanych wartośći w zalezności od typu listy
     * 
     * @param column
     *            {@link String}
     * @param type
     *            Typ listy
     * @return
     */
    private Map<String, String> createPossibleValueListForColumn(final String column, Integer type)
    {
        // The LinkedHashMap keeps first-seen order and drops duplicates, so each value appears
        // once, as both key and display text.
        Map<String, String> possibleValues = new LinkedHashMap<String, String>();

        // Must run before rows are read: the data source is filtered by every other column, so
        // only values still reachable are offered.
        this.filterDataSourceForCreatinfgPossibleValueList(column);

        final DataRowCollection dataRowCollection = this._dataSource.getDataRowCollection();
        final Iterable<DataRow> iterator = dataRowCollection.filteredIterator();
        final int columnIndex = dataRowCollection.getColumnIndex(column);
        for (final DataRow dataRow : iterator)
        {
            String valueString = dataRow.getValueAsString(columnIndex);

            // All null and empty cells collapse into one LackOfData entry.
            if (valueString == null || valueString.isEmpty())
            {
                if (!possibleValues.containsKey(FilterList.LackOfData))
                {
                    possibleValues.put(FilterList.LackOfData, FilterList.LackOfData);
                }
                continue;
            }

            // Many-of-many values are split on the literal "||", quoted because an unquoted "||"
            // is a regex alternation that matches the empty string. Rows "A||B" and "B" yield A,
            // then B.
            if (type != null && type==AttributeValueTypeManyOfMany)
            {
                String[] values = valueString.split(FilterList.PatternManyOfManyValueSeparator);
                String value;
                for (int i = 0; i < values.length; i++)
                {
                    value = values[i];
                    if (!possibleValues.containsKey(value))
                    {
                        possibleValues.put(value, value);
                    }
                }
            }
            else
            {
                if (!possibleValues.containsKey(valueString))
                {
                    possibleValues.put(valueString, valueString);
                }
            }

        }

        // All filters are applied to the data source again.
        this.filterDataSourceForCreatinfgPossibleValueList(null);

        return possibleValues;
    }

    /**
     * Tworzy wybrane wartości filtru na podstawie kolumny Typ ListaKategorii
     * 
     * @param column
     * @param columnInfo
     * @return
     * @throws Exception
     */
    private Map<String, String> createPossibleValueListForColumn(String column, final ChooseFromTheListColumn columnInfo) throws Exception
    {
        // Each row holds a list of integer ids. The key is the id as text and the display is the
        // item name, so id 5 gives key "5" with columnInfo.getItemName(5).
        final Map<String, String> possibleValues = new LinkedHashMap<String, String>();

        this.filterDataSourceForCreatinfgPossibleValueList(column);
        final DataRowCollection collection = this._dataSource.getDataRowCollection();
        final Iterable<DataRow> iterator = collection.filteredIterator();

        final int columnIndex = collection.getColumnIndex(column);
        for (final DataRow dataRow : iterator)
        {
            // A missing or empty list counts as no data and adds the single LackOfData entry.
            List<Integer> values = (List<Integer>) dataRow.getValueAsObject(columnIndex);
            if (values == null || values.isEmpty())
            {
                if (!possibleValues.containsKey(FilterList.LackOfData))
                {
                    possibleValues.put(FilterList.LackOfData, FilterList.LackOfData);
                }
                continue;
            }

            for (final Integer id : values)
            {
                final String itemName = columnInfo.getItemName(id);
                final String idAsString = id.toString();
                // The name is looked up for every id but stored only the first time that id is
                // met.
                if (!possibleValues.containsKey(idAsString))
                {
                    possibleValues.put(idAsString, itemName);
                }
            }
        }

        // All filters are applied to the data source again.
        this.filterDataSourceForCreatinfgPossibleValueList(null);

        return possibleValues;
    }

    /**
     * 
     * @param columnInfo
     * @return
     * @throws Exception
     */
    private Dialog createYesNoDialog(final IColumnInfo columnInfo) throws Exception
    {
        final String columnMapping = this.getFieldMapping(columnInfo);

        // Rows 0, 1 and 2 are yes, no and not available, and the Select handler maps these ids
        // back to "1", "0" and LackOfData.
        final List<ChoiceListRow> collection = new ArrayList<ChoiceListRow>(2);

        ChoiceListRow row = new ChoiceListRow(0, FilterList.Yes);
        collection.add(row);

        row = new ChoiceListRow(1, FilterList.No);
        collection.add(row);

        row = new ChoiceListRow(2, FilterList.NTAVL);
        collection.add(row);

        Map<FilterOperation, FilterValue> filter = this._filterMap.get(columnMapping);

        // Preselect from a stored IsEqualTo value: "1" marks yes, "0" marks no, and any other
        // string marks the third row.
        if (filter != null)
        {
            FilterValue filterValue = filter.get(FilterOperation.IsEqualTo);
            if (filterValue != null)
            {
                String value = (String) filterValue.getValue();

                ChoiceListRow selectedRow;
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
        }

        Dialog.Builder builder = new Dialog.Builder(this._context);
        builder.setTitle(columnInfo.getHeader());

        Panel panel = new Panel(this._context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final ChoiceList list = new ChoiceList(this._context);
        list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

        // Holds at most one row id, because handleChoice clears it before each add.
        final List<Integer> selectedValues = new ArrayList<Integer>();
        final ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(this._context, collection, 1);
        // Single selection mode; the click listener below also clears earlier choices itself.
        adapter.setSelectableSingleMode(true);
        adapter.setOnItemClickListener(new OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long position)
            {
                handleChoice(collection, list, selectedValues, (int) position);
            }
        });

        list.setAdapter(adapter);
        panel.addView(list);
        builder.setContentView(panel);

        zallatia.controls.dialog.OnClickListener onButtonClick = new zallatia.controls.dialog.OnClickListener()
        {

            @Override
            public boolean onClick(View dialogView)
            {
                try
                {
                    String value = null;
                    // With nothing chosen, value stays null and no filter is written, so any
                    // stored filter is kept.
                    if (selectedValues.size() == 1)
                    {
                        // jest jedna wartośc
                        Integer integer = selectedValues.get(0);
                        if (integer.intValue() == 0)
                        {
                            // tak
                            value = "1";
                        }
                        else if (integer.intValue() == 1)
                        {
                            // Nie
                            value = "0";
                        }
                        else
                        {
                            // Ntavl
                            value = FilterList.LackOfData;
                        }
                    }

                    if (value != null)
                    {
                        FilterValue filterValue = new FilterValue(value);
                        filterValue.setOnlyOnMasterRows(columnInfo.isFilterOnlyMasterRows());

                        setFilterValue(columnMapping, FilterOperation.IsEqualTo, filterValue);
                    }
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }

                return true;
            }
        };

        builder.setActionButtonText(FilterList.Select);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(onButtonClick);

        builder.setCancelButtonText(FilterList.Cancel);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(this._cancelAnswerDialogClick);

        builder.setTitleIcon(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

        final Dialog answerDialog = builder.create();
        return answerDialog;
    }

    /**
     * Filtruje zrodlo danych wszystkimi filtrami poza filtrem podanej kolumny.
     * 
     * @param column
     */
    private void filterDataSourceForCreatinfgPossibleValueList(String column)
    {
        // Every filter except the one for this column is applied. The list then offers only values
        // that can still occur under the other filters. A null column applies every filter. The
        // changed flag is left as it is.
        LinkedHashMap<String, Map<FilterOperation, FilterValue>> map = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();

        // Each remaining column is passed to the data source in the filter map's order.
        for (final Entry<String, Map<FilterOperation, FilterValue>> entry : this._filterMap.entrySet())
        {
            final String mapping = entry.getKey();

            if (!mapping.equals(column))
            {
                final Map<FilterOperation, FilterValue> value = entry.getValue();

                // kopia, aby nie przekazywac oryginalnej mapy filtra
                Map<FilterOperation, FilterValue> tmpValue = new HashMap<FilterOperation, FilterValue>(value.size());
                tmpValue.putAll(value);

                map.put(mapping, tmpValue);
            }
        }

        // Replaces the data source's current filtering. Callers run this once with their column
        // and once with null, which puts every filter back.
        this._dataSource.filterDataSource(map);
    }

    /**
     * Pobiera odpowiedni dialog dla poszczegolnego filtra
     * 
     * @param position
     *            Numer linijki dla ktorej potrzebny jest dialog
     * @return
     */
    private Dialog getAnswerDialog(Integer position)
    {
        // Null when no dialog has been cached for this position; callers then build one.
        Dialog result = this._dialogCacheMap.get(position);
        return result;
    }

    /**
     * Format daty i czasu dla kolumny
     * 
     * @param item
     * @return
     */
    private TimeDateFormat getColumnFormat(final IColumnInfo item)
    {
        String format = item.getFormat();

        TimeDateFormat columnFormat;

        // For example, "DS", "DL", "DSD" or "DM" give Date, "TS" gives Time, and any other format
        // or a null format gives TimeDate.
        if (format != null)
        {
            if (format.equals("DS") || format.equals("DL")
                || format.equals("DSD") || format.equals("DM"))
            {
                columnFormat = TimeDateFormat.Date;
            }
            else
            {
                if (format.equals("TS"))
                {
                    columnFormat = TimeDateFormat.Time;
                }
                else
                {
                    columnFormat = TimeDateFormat.TimeDate;
                }
            }
        }
        else
        {
            columnFormat = TimeDateFormat.TimeDate;
        }

        return columnFormat;
    }

    /**
     * Pobiera nazwę pola mapowania. W przypadku gdy mamy do czynienia z {@link CheckableTextColumn} pobierana jest nazwa podanego w nim
     * pola wyboru
     * 
     * @param column
     * @return
     */
    private String getFieldMapping(final IColumnInfo column)
    {
        String result;

        // A CheckableTextBox column is filtered on its checkbox field. The cast relies on every
        // such column being a CheckableTextColumn.
        if (column.getColumnType() == ColumnType.CheckableTextBox)
        {
            CheckableTextColumn checkableTextColumn = (CheckableTextColumn) column;
            result = checkableTextColumn.getCheckBoxColumnMapping();
        }
        else
        {
            result = column.getFieldMapping();
        }

        return result;
    }

    /**
     * @param column
     * @return
     */
    private List<String> getFilterValueList(String column)
    {
        // Returns null when the column has no filter or its IsContainedIn value is not a List;
        // callers treat null as nothing selected.
        List<String> listOfValues = null;

        Map<FilterOperation, FilterValue> filter = this._filterMap.get(column);
        if (filter != null)
        {
            FilterValue filterValue = filter.get(FilterOperation.IsContainedIn);
            Object object = filterValue.getValue();
            if (object instanceof List)
            {
                listOfValues = (List<String>) object;
            }
        }

        return listOfValues;
    }

    /**
     * Obsługa wybory filtra z listy listy wyboru do filtrów
     * 
     * @param collection
     * @param list
     * @param selectedValues
     * @param position
     */
    private void handleChoice(final List<ChoiceListRow> collection, final ChoiceList list, final List<Integer> selectedValues, int position)
    {
        // Single selection: every row is cleared before the tapped row is marked, and its id
        // becomes the only entry in selectedValues.
        clearSelection(collection, selectedValues);

        ChoiceListRow row = collection.get(position);
        if (row != null)
        {
            row.setSelected(true);

            int id = row.getId();
            selectedValues.add(id);

            // Redraws the list so that the old mark disappears.
            list.invalidateData();
        }
    }

    /**
     * Pokazuje dialog z filtrem
     * 
     * @param position
     *            Pozycja w liniji dla ktorej dobywany jest dialog
     * @throws Exception
     */
    private void handleFilterListClick(final int position) throws Exception
    {
        FilterDisplayItem item = this._filterDisplayItems.get(position);

        if (item != null)
        {
            // Plain columns get a new dialog on each click; business items hand off to their
            // control or reuse a cached dialog.
            final boolean isBusinessFilter = item.isBusinessFilter();

            if (!isBusinessFilter)
            {
                IColumnInfo columnInfo = item.getColumn();

                // Reset so that a column type with no case below shows nothing, rather than
                // showing the previous dialog again.
                this._answerDialog = null;

                switch (columnInfo.getColumnType())
                {
                    case Text:
                    case Email:
                    case WebAddress:
                        this._answerDialog = this.createEditBoxDialog(columnInfo);
                        // Must follow the assignment above, because showSoftKeyboard reads
                        // _answerDialog's window.
                        this.showSoftKeyboard();
                        break;
                    case ChooseFromTheList:
                        // true lets the attribute value type choose many-of-many splitting; the
                        // boolean-like types below pass false.
                        this._answerDialog = this.createChooseFromTheListDialog(columnInfo, true);
                        break;
                    case Date:
                        // data
                        final TimeDateFormat format = getColumnFormat(columnInfo);
                        this._answerDialog = this.createDateRangeDialog(columnInfo, null, position, format);

                        break;
                    case TriStateButton:
                    case CheckableTextBox:
                    case CheckBox:
                        // Boolean-like columns show either a list of their actual values or the
                        // fixed yes, no and not available choice.
                        if (columnInfo.showInFilterAsChooseFromTheList())
                        {
                            this._answerDialog = this.createChooseFromTheListDialog(columnInfo, false);
                        }
                        else
                        {
                            this._answerDialog = this.createYesNoDialog(columnInfo);
                        }
                        break;
                    case Identifier:
                    case Number:
                        this._answerDialog = this.createNumberRangeDialog(columnInfo);
                        this.showSoftKeyboard();
                        break;
                }

                if (this._answerDialog != null)
                {
                    this._answerDialog.show();
                }
            }
            else
            {
                // Controls that take input themselves are just clicked; DateTimeRange and custom
                // filters use a dialog cached per position.
                final IControl control = item.getControl();

                if (control instanceof ComboBox)
                {
                    ComboBox combo = (ComboBox) control;
                    combo.performClick();
                }
                else if (control instanceof DateTimeRange)
                {
                    DateTimeRange dateTimeRangeControl = (DateTimeRange) control;

                    Dialog dialog = this.getAnswerDialog(position);

                    if (dialog == null)
                    {
                        TimeDateFormat format = dateTimeRangeControl.getFormat();

                        dialog = this.createDateRangeDialog(item.getColumn(), dateTimeRangeControl, position, format);
                    }
                    else
                    {
                        // A reused dialog is refreshed from the control so that it shows the
                        // control's current range.
                        this.initializeDateRangeDialogValue(dialog, dateTimeRangeControl);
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

                    Dialog dialog = this.getAnswerDialog(position);

                    if (dialog == null)
                    {
                        dialog = this.createCustomFilterDialog(item.getColumn(), customFilter, position);
                    }

                    if (dialog != null)
                    {
                        // beforeShow runs on every open, including reuse of a cached dialog.
                        customFilter.beforeShow();
                        dialog.show();
                    }
                }
                else
                {
                    // Any other control type is reported by throwing LibraryException.
                    throw new LibraryException(
                            Dictionary.getInstance().translate(
                                                               "34871599-8803-4339-92b8-cab6043fa84e",
                                                               "Nieznany typ kontorlki filtru biznesowego.",
                                                               ContextType.Error));
                }
            }
        }
    }

    /**
     * Inicjalizuje listę i obsługę
     */
    private void initialize()
    {
        // Full width, height wrapping its content, items stacked vertically and centered
        // horizontally.
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(FilterList.PanelBackgroundColor);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // Runs last, so the list view is added after this layout is set up.
        this.initializeList();
    }

    /**
     * Uzupełnia wartości
     * 
     * @param dialog
     * @param control
     */
    private void initializeDateRangeDialogValue(final Dialog dialog, final DateTimeRange control)
    {
        // The tag is the DateTimeRange set in createDateRangeDialog, so only dialogs built there
        // may be passed here.
        DateTimeRange dialogControl = (DateTimeRange) dialog.getTag();

        dialogControl.setDateTimeBegin(control.getDateTimeBegin());
        dialogControl.setDateTimeEnd(control.getDateTimeEnd());
    }

    /**
     * Przygotowuje liste i obsługę
     */
    private void initializeList()
    {
        this._filterListView.setAdapter(this._filterAdapter);

        this._filterListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        // A divider height of zero removes the row separators.
        this._filterListView.setDividerHeight(0);

        this._filterListView.setBackgroundColor(PanelBackgroundColor);
        this._filterListView.setCacheColorHint(PanelBackgroundColor);

        this._filterListView.setOnClickListener(this._onClickListener);

        this.addView(this._filterListView);
    }

    private boolean isStaticFiler(Entry<String, Map<FilterOperation, FilterValue>> entry)
    {
        // A column's static flag comes from the first value its operation map yields; the
        // operation map must hold at least one value.
        Map<FilterOperation, FilterValue> values = entry.getValue();

        Collection<FilterValue> filterValues = values.values();

        Iterator<FilterValue> iterator = filterValues.iterator();
        FilterValue next = iterator.next();
        boolean isStaticfilter = next.isStatic();

        return isStaticfilter;
    }

    private void removeFilterForColumn(String column)
    {
        // The flag is set and the adapter refreshed only when the column actually had a filter;
        // removing an absent column does nothing. The value-changed callback is not fired here.
        Map<FilterOperation, FilterValue> values = this._filterMap.remove(column);

        if (values != null)
        {
            this._isFilterChanged = true;
            this._filterAdapter.refreshAdapter();
        }
    }

    private void showSoftKeyboard()
    {
        // _answerDialog must be set before this call. The keyboard is requested whenever the
        // dialog window gets focus.
        Window window = this._answerDialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    // #endregion

}
