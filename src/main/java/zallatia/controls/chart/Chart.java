/*
 * Hosts a chart control that shows one page at a time inside a vertical content area: a list page
 * backed by a MultiRowList, the main chart page, and pages for nested Chart controls, chosen
 * through a quick-choice combo box placed in a bottom bar. Pages are kept in a map keyed by an
 * integer indicator (1 for the list, 2 for the main chart, 3 and up for nested charts). showPage
 * creates pages on demand, and loadAdditionalChartsView creates nested chart pages up front;
 * showing a page hides the others and makes that page's chart service current. Column collections
 * turn into axis series in the shared ChartParameter, which pages read when they are built.
 * createMultiRowList must run before columns, a data source or refresh are used, and a filter
 * change on the list flags a redraw, so the next combo selection rebuilds the chart pages.
 */
package zallatia.controls.chart;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.AxisType;
import zallatia.common.ChartType;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IMenuSupport;
import zallatia.controls.R;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.chart.legend.LegendControl;
import zallatia.controls.chart.legend.LegendVizualizationType;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.ComboBoxStyle;
import zallatia.controls.combobox.SequenceWithChoiceComboBox;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.list.ListType;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.BottomBar;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Kontrolka obslugujaca wyswietlanie wykresow.
 */
public class Chart extends LinearLayout implements IControl, IDataSourceComponent, IControlContainer, IMenuSupport, IColumnsComponent {

    public final static int ROW_STYLE_ID = 1;
    /**
     * Indicator of the main chart page. It is also the base from which nested chart indicators are
     * counted and the value PageIndicator is reset to.
     */
    private static final int LastPageIndicator = 2;
    /**
     * The translated labels are looked up once, when the class loads, through the Dictionary
     * singleton, so a later language change does not affect them.
     */
    private static final String LegendDialogTitle = Dictionary.getInstance().translate("af27c23b-32a8-417d-a474-d4f242919203", "Legenda", ContextType.UserMessage);
    private static final String LegendMenuItemName = Dictionary.getInstance().translate("9b44680d-4b3c-4ca9-a54d-a8122683dd69", "Legenda", ContextType.UserMessage);
    private static final String ListName = Dictionary.getInstance().translate("5203534d-1b81-4040-afad-5966ea2406f0", "Lista", ContextType.UserMessage);
    private static final int MinHeight = DisplayMeasure.getInstance().scalePixelLength(220);
    private static final String PresentationText = Dictionary.getInstance().translate("d8501088-9861-4c43-8959-b7829e44129c", "Prezentacja", ContextType.UserMessage);
    private final String IdMapping = "Id";
    /**
     * Indicator of the list page. clear keeps only pages carrying this indicator.
     */
    private final int ListIndicator = 1;
    private final String NameMapping = "Name";
    /**
     * Column names of the combo box table. createRow fills its array in the same order as
     * createColumns declares them: Id, Name, page type.
     */
    private final String PageTypeMapping = "PageTypeMapping";
    /**
     * Nested charts paired with the page indicator assigned to them in addInnerControl.
     */
    private final List<Pair<Integer, Chart>> _additionalChartList = new ArrayList<Pair<Integer, Chart>>();
    private final ChartParameter _chartParameter = new ChartParameter();
    private final List<IColumnInfo> _columns = new ArrayList<IColumnInfo>();
    private final IBinaryService _binaryDataProvider;
    private final IBinaryService _businessBinaryDataProvider;
    private final UUID _guid = UUID.randomUUID();
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    /**
     * Page cache: indicator to the view, layout and chart service of that page. It is filled by
     * showPage and loadAdditionalChartsView and pruned by clear.
     */
    private final Map<Integer, HelperStruct> _pages = new HashMap<Integer, HelperStruct>();
    /**
     * Counter for the default chart page. invalidateViews resets it to 2 and createDefaultView
     * increments it after use, so the selected value it computes is PageIndicator - 1.
     */
    private int PageIndicator = LastPageIndicator;
    private Pair<String, String> _axisXColumnData;
    private List<Pair<String, ChartData>> _axisY2ColumnData;
    private List<Pair<String, ChartData>> _axisYColumnData;
    private BottomBar _bottomBar;
    private LinearLayout _chartLayout;
    private ChartPresentationType _chartPresentationType = ChartPresentationType.OnlyChart;
    private ChartType _chartType = ChartType.Unknown;
    private LinearLayout _contentLayout;
    private IDataSource _dataSource;
    private Float _distinguishedLineValue;
    /**
     * Null means visibility is not forced. Once it is non-null, setVisible no longer changes the
     * view.
     */
    private Boolean _hardVisible;
    /**
     * Forces createDefaultView on the first invalidateViews even when nested chart pages already
     * fill _pages.
     */
    private boolean _isFirstInvalidate = true;
    /**
     * Chart service of the page being shown, or null when the list page or a page without a chart
     * is shown. Several getters switch between chart and list behaviour on this value.
     */
    private IChartService _iChartService;
    private LegendControl _legendControl;
    private MessageDialog _legendDialog;
    private MenuItem _legendMenuItem;
    private final View.OnClickListener _legendMenuItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLegend();
        }
    };
    /**
     * Guards loadAdditionalChartsView so that nested pages and their combo entries are added on
     * the first refresh only.
     */
    private boolean _loadAdditionalCharts;
    private Unit _minHeight;
    private Unit _minWidth;
    private MultiRowList _multiRowList;
    /**
     * Set by list filter changes. The next combo selection then clears cached chart pages so they
     * are rebuilt from the filtered data.
     */
    private boolean _needRedraw;
    private SequenceWithChoiceComboBox _quickChoiceComboBox;
    private boolean _showDistinguishedLineValue;
    private boolean _showListDefault;
    private boolean _showTabButtons;
    private String _title;
    private OnFilterChanged _filterChanged = new OnFilterChanged() {
        @Override
        public void changed() throws Exception {
            needRedraw();
        }
    };
    /**
     * Label of the main chart entry in the combo box. It defaults to a single space.
     */
    private String _pageTitle = " ";

    public Chart(Context context,
                 IBinaryService binaryDataProvider,
                 IBinaryService businessBinaryDataProvider) throws Exception {
        super(context);
        _binaryDataProvider = binaryDataProvider;
        _businessBinaryDataProvider = businessBinaryDataProvider;
        // initialize runs after both binary services are assigned, because creating the combo box
        // hands _binaryDataProvider to its manager.
        initialize();
    }

    public void addColumnCollection(ColumnsData columnCollection) {
        // Dereferences _multiRowList, so createMultiRowList must have been called first. The same
        // collection also feeds the chart axis series.
        _multiRowList.addColumnCollection(columnCollection);
        initializeChartParameter(columnCollection);
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws Exception {
        // Nested charts become extra pages of this chart. Any other control goes to the list and
        // is dropped when no list exists.
        if (control instanceof Chart) {
            addInnerControl(control);
        } else if (_multiRowList != null) {
            _multiRowList.addControl(control, controlLayoutInfo);
        }
    }

    @Override
    public void clear() {
        // Clearing the flag first means one filter change causes only one rebuild.
        _needRedraw = false;
        Map<Integer, HelperStruct> newPage = new HashMap<Integer, HelperStruct>();
        // Removes the view of every page except the list page and keeps only list entries. For
        // example, pages {1, 2, 3} become {1}, so the next showPage rebuilds page 2 or 3 from
        // current data while the list keeps its state.
        for (Map.Entry<Integer, HelperStruct> integerHelperStructEntry : _pages.entrySet()) {
            HelperStruct helper = integerHelperStructEntry.getValue();
            if (helper.getIndicator() != ListIndicator) {
                _contentLayout.removeView(helper.getPageView());
            } else {
                newPage.put(integerHelperStructEntry.getKey(), helper);
            }
        }
        _pages.clear();
        _pages.putAll(newPage);
    }

    /**
     * Tworzy obiekt MultiRowList jezeli nie istnial.
     */
    public MultiRowList createMultiRowList() {
        if (_multiRowList == null) {
            _multiRowList = new MultiRowList(getContext(), _binaryDataProvider, _businessBinaryDataProvider, ListType.Normal);
            _multiRowList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            _multiRowList.setOnFilterChanged(_filterChanged);
            // Moves an identifier stored as a tag on this view into the new list.
            // setControlIdentifier then clears the tag.
            setControlIdentifier(getControlIdentifier());
        }
        return _multiRowList;
    }

    /**
     * Dodaje do szybkiego wybierania stron listy w jakie skladaja sie: wykresy oraz dodatkowe informacje.
     */
    public void fillQuickChoiceComboBoxDataSource() throws Exception {
        // Replaces every combo item with a fresh table. Nested chart entries must be appended
        // afterwards by addToQuickChoiceComboBox, which reads the table built here.
        ComboBoxManager sequenceComboManager = _quickChoiceComboBox.getManager();
        IDataSource dataSource = sequenceComboManager.getDataSource();

        DataTable table = new DataTable();
        DataColumnCollection columns = createColumns();
        table.loadColumns(columns);

        // For ListAndChart both rows are added, list first: (1, list label, List) and then (2,
        // _pageTitle, _chartType). OnlyList yields only the first row and OnlyChart only the
        // second.
        if (_chartPresentationType.equals(ChartPresentationType.ListAndChart) ||
                _chartPresentationType.equals(ChartPresentationType.OnlyList)) {
            Object[] row1 = createRow(ListIndicator, ListName, ChartType.List);
            table.loadDataRow(row1);
        }
        if (_chartPresentationType.equals(ChartPresentationType.ListAndChart) ||
                _chartPresentationType.equals(ChartPresentationType.OnlyChart)) {
            Object[] row2 = createRow(LastPageIndicator, _pageTitle, _chartType);
            table.loadDataRow(row2);
        }
        Data result = new Data(table);
        dataSource.setItems(result);
    }

    public ChartParameter getChartParameter() {
        return _chartParameter;
    }

    public Map<String, Integer> getColumnColors() {
        // Null when no chart page is current, for example while the list page is shown.
        return _iChartService != null ? _iChartService.getColumnColors() : null;
    }

    public List<IColumnInfo> getColumns() {
        // With no current chart service this delegates to the list, which must exist then.
        // Otherwise it returns every column gathered by initializeChartParameter.
        return _iChartService == null ? _multiRowList.getColumns() : getChartColumns();
    }

    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    public void setControlIdentifier(String id){
        // Once the list exists it owns the identifier and the tag here is cleared, so
        // getControlIdentifier returns null from then on.
        if (_multiRowList != null){
            _multiRowList.setControlIdentifier(id);
            setTag(R.id.controlIdentifier, null);
        }
        else{
            setTag(R.id.controlIdentifier, id);
        }
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;
        ViewParent parent = getParent();
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public IDataSource getDataSource() {
        return _dataSource;
    }

    public void setDataSource(IDataSource dataSource) throws Exception {
        _dataSource = dataSource;
        // The list and the chart parameter share the same data source instance. Nested charts
        // receive it too, in loadAdditionalChartsView and showPage.
        _multiRowList.setDataSource(_dataSource);
        _chartParameter.setDataSource(dataSource);
    }

    public OnClickListener getLegendMenuItemListener() {
        return _legendMenuItemListener;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // A new list is built on each call: this chart's legend item followed by the list's own
        // items, when there is a list.
        List<MenuItem> result = new ArrayList<MenuItem>();
        result.addAll(_menuItems);
        if (_multiRowList != null) {
            result.addAll(_multiRowList.getMenuItems());
        }
        return result;
    }

    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    public MultiRowList getMultiRowList() {
        return _multiRowList;
    }

    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        // Selection comes from the current chart page when there is one, otherwise from the list.
        return _iChartService == null ? _multiRowList.getSelectedItems() : _iChartService.getSelectedItems();
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    @Override
    public Object getValue() throws LibraryException {
        return null;
    }

    @Override
    public void setValue(Object value) {

    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // A forced value set through setHardVisible blocks this method. Exceptions from
        // setVisibility are passed to the ExceptionHandler instead of being thrown.
        Boolean b = _hardVisible;
        try {
            if (b == null) {
                if (visible) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    public void needRedraw() {
        _needRedraw = true;
    }

    public void refresh(EntityData item) throws Exception {
        // Does nothing until a data source is set. Nested pages are loaded before invalidateViews
        // so that the default page shown there hides them.
        if (_dataSource != null) {
            _multiRowList.refresh(item);
            if (!_loadAdditionalCharts) {
                loadAdditionalChartsView();
                _loadAdditionalCharts = true;
            }
            // The minimum height is raised only when the data source has rows, leaving an empty
            // chart at its previous minimum.
            if (_dataSource.getCount() > 0) {
                setMinimumHeight(MinHeight);
            }
            // Rebuilds the child views. On the first call, or when no page is cached, this also
            // shows the default page.
            invalidateViews();
        }
    }

    @Override
    public void removeControl(IControl control) {

    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {

    }

    public void setChartDataSegmentWidth(Integer value) {
        _chartParameter.setChartDataSegmentWidth(value);
    }

    public void setChartLegendDescription(String value) {
        _chartParameter.setChartLegendDescription(value);
    }

    public void setChartPresenationType(Integer presentationType) {
        // An unknown code keeps the current type. Only ListAndChart, or any other type than the
        // two single-page ones, shows the bottom bar with the combo box.
        _chartPresentationType = ChartPresentationType.getType(presentationType) == null ? _chartPresentationType : ChartPresentationType.getType(presentationType);
        switch (_chartPresentationType) {
            case OnlyChart:
            case OnlyList:
                setShowTabButtons(false);
                break;
            default:
                setShowTabButtons(true);
        }
    }

    public void setChartType(Integer chartType) {
        _chartType = ChartType.getType(chartType);
    }

    public void setChartValuePresentation(Integer chartValuePresentation) {
        _chartParameter._chartValuePresentation = ChartValuePresentation.getType(chartValuePresentation);
    }

    public void setColorXYAxes(Integer value) {
        _chartParameter.setColorXYAxes(value);
    }

    public void setDistinguishedLineValue(float value) {
        // The value reaches the chart parameter only while the show flag is set.
        // setShowDistinguishedLineValue pushes it later, so the call order does not matter.
        _distinguishedLineValue = value;
        if (_showDistinguishedLineValue) {
            _chartParameter.setDistinguishedLineValue(_distinguishedLineValue);
        }
    }

    public void setGroupBy(String value) {
        _chartParameter.setGroupBy(value);
    }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {

    }

    @Override
    public void setHardVisible(Boolean hardVisible) {
        // setVisible runs before the field is stored. The new value is applied only when no
        // earlier forced value exists, and once stored it locks later setVisible calls.
        setVisible(hardVisible);
        _hardVisible = hardVisible;
    }

    public void setHideYAxes(boolean value) {
        _chartParameter.setHideYAxes(value);
    }

    public void setLegendVizualizationType(Integer value) {
        _chartParameter.setLegendVizualizationType(value);
    }

    public void setMinHeight(Unit value) {
        this._minHeight = value;
        // The Unit length is converted through DisplayMeasure.scaleDipLength before it is used as
        // the Android minimum height in pixels.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    public void setMinWidth(Unit value) {
        this._minWidth = value;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    public void setOnChartSeriesClickListener(OnSingleClickListener value) {
        _chartParameter._onChartSeriesClickListener = value;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged value) {

    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged value) {

    }

    public void setPageTitle(String pageTitle) {
        _pageTitle = pageTitle;
    }

    public void setPresentDataInContrastToDataSource(boolean value) {
        _chartParameter.setPresentDataInContrastToDataSource(value);
    }

    public void setShowDistinguishedLineValue(boolean showDistinguishedLineValue) {
        _showDistinguishedLineValue = showDistinguishedLineValue;
        if (_showDistinguishedLineValue) {
            // If the flag is set before any value, the parameter receives a null Float until
            // setDistinguishedLineValue is called.
            _chartParameter.setDistinguishedLineValue(_distinguishedLineValue);
        }
    }

    public void setShowListDefault(boolean activated) {
        _showListDefault = activated;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The current chart lays itself out into its layout before the standard LinearLayout pass
        // positions the children.
        if (_iChartService != null) {
            _iChartService.relayout(_chartLayout);
        }
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Dodaje nowy wykres do listy dodatkowych wykresow.
     */
    private void addInnerControl(IControl control) {
        if (control instanceof Chart) {
            // Each added chart gets the next indicator after the main chart: 3 for the first,
            // 4 for the second, and so on.
            int indicator = LastPageIndicator + _additionalChartList.size();
            _additionalChartList.add(Pair.create(indicator + 1, (Chart) control));
        }
    }

    /**
     * Appends the non-list entries of a nested chart's combo to this combo, all tagged with the
     * given page indicator. Precondition: this combo's items already hold a Data table from
     * fillQuickChoiceComboBoxDataSource, since the cast would fail otherwise.
     */
    private void addToQuickChoiceComboBox(IDataSource quickChoiceComboBoxDataSource, Integer indicator) throws Exception {
        ComboBoxManager sequenceComboManager = _quickChoiceComboBox.getManager();
        IDataSource dataSource = sequenceComboManager.getDataSource();
        Data sourceData = (Data) dataSource.getItems();
        DataTable table = sourceData.getData();
        for (int i = 0; i < quickChoiceComboBoxDataSource.getCount(); i++) {
            DataRow dataRow = quickChoiceComboBoxDataSource.getRow(i);
            String name = (String) dataRow.getValueAsObject(NameMapping);
            ChartType type = (ChartType) dataRow.getValueAsObject(PageTypeMapping);
            // The nested chart's own list entry is skipped, because the list page belongs to this
            // chart only.
            if (!type.equals(ChartType.List)) {
                Object[] row = createRow(indicator, name, type);
                table.loadDataRow(row);
            }
        }
        Data result = new Data(table);
        dataSource.setItems(result);
    }

    private void createBottomBar() {
        _bottomBar = new BottomBar(getContext(), DividerStyle.TurquoiseBlue);
    }

    private DataColumnCollection createColumns() {
        DataColumnCollection columns = new DataColumnCollection();
        DataColumn column = new DataColumn(IdMapping);
        columns.add(column);
        DataColumn column1 = new DataColumn(NameMapping);
        columns.add(column1);
        DataColumn column2 = new DataColumn(PageTypeMapping);
        columns.add(column2);
        return columns;
    }

    private void createContent() {
        if (_contentLayout == null) {
            _contentLayout = new LinearLayout(getContext());
            _contentLayout.setOrientation(VERTICAL);
            // Zero height with weight 1 lets the content take all space left after the bottom bar,
            // which invalidateViews adds below it.
            _contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
        }
    }

    /**
     * Tworzenie domyslnego widoku komponentu na podstawie ustalen'
     */
    private void createDefaultView() throws Exception {
        // Picks the start page. For OnlyChart, page 2 is shown and PageIndicator moves to 3, so
        // the combo selects 3 - 1 = 2. For ListAndChart with _showListDefault set, page 1 is shown
        // and selected.
        switch (_chartPresentationType) {
            case OnlyChart:
                showPage(PageIndicator++, _chartType);
                break;
            case OnlyList:
                showPage(ListIndicator, ChartType.List);
                break;
            case ListAndChart:
                if (_showListDefault) {
                    showPage(ListIndicator, ChartType.List);
                } else {
                    showPage(PageIndicator++, _chartType);
                }
                break;
            default:
                showPage(PageIndicator++, _chartType);
                break;
        }
        // This uses _showListDefault alone, so for OnlyList the selected value is 1 only when that
        // flag is set. Otherwise it is the main chart indicator.
        _quickChoiceComboBox.setSelectedValue(_showListDefault ? ListIndicator : (PageIndicator - 1));
    }

    private Object[] createRow(Integer id, String value, ChartType chartType) {
        Object[] result = new Object[]{id, value, chartType};
        return result;
    }

    private void createSequenceWithChoiceComboBox() throws Exception {
        // Built once. Value mapping on Id and display mapping on Name tie each selection to a page
        // indicator.
        if (_quickChoiceComboBox == null) {
            _quickChoiceComboBox = new SequenceWithChoiceComboBox(getContext());
            _quickChoiceComboBox.setBackgroundStyle(ComboBoxStyle.SequenceWithChoice);

            ComboBoxManager sequenceComboManager = _quickChoiceComboBox.getManager();
            sequenceComboManager.setBinaryService(_binaryDataProvider);
            sequenceComboManager.setListType(ComboBoxContentFactory.ListType.List);
            sequenceComboManager.setSelectFirstItemIfOnlyOne(true);
            sequenceComboManager.setValueMapping(IdMapping);
            sequenceComboManager.setColumnMapping(NameMapping);

            try {
                _quickChoiceComboBox.setLabelText(Chart.PresentationText);
                // A failure while setting the label or the data source is reported to the
                // ExceptionHandler and does not stop the listener from being registered.
                sequenceComboManager.setDataSource(createSequenceWithChoiceComboBoxDataSource());
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            _quickChoiceComboBox.addOnSelectedChanged(new OnSelectedChanged() {
                @Override
                public void selectedChanged() throws Exception {
                    List<DataRow> value = _quickChoiceComboBox.getSelectedItems();
                    if (value != null && !value.isEmpty()) {
                        // Pending redraw from a filter change: cached chart pages are dropped so
                        // that showPage rebuilds the selected one.
                        if (_needRedraw) {
                            clear();
                        }
                        // The Id value is read as a string and parsed. Every nested chart entry
                        // carries its parent page indicator, so each of them opens the same page.
                        int indicator = Integer.valueOf(value.get(0).getValueAsString(IdMapping));
                        ChartType type = (ChartType) value.get(0).getValueAsObject(PageTypeMapping);
                        showPage(indicator, type);
                    }
                }
            });

        }
    }

    private DataSource createSequenceWithChoiceComboBoxDataSource() {
        List<String> keys = new ArrayList<String>();
        keys.add(IdMapping);
        // The data source is keyed on the Id column. Its items are supplied later by
        // fillQuickChoiceComboBoxDataSource.
        DataSource result = new DataSource(null, 0, null, keys);
        return result;
    }

    private List<IColumnInfo> getChartColumns() {
        return _columns;
    }

    /**
     * Pobiera strukure zawierajaca: warstwe wyswietlajaca orazmenegera danej warstwy.
     */
    private HelperStruct getPageChartHelperStruct(Integer indicator, Context context) {
        ChartPageView chartPageView = new ChartPageView();
        View page = chartPageView.createPageView(context, this, _binaryDataProvider, _chartType);
        HelperStruct helper = new HelperStruct(chartPageView.getChartService(), chartPageView.getChartLayout(), page, indicator);
        return helper;
    }

    private IDataSource getQuickChoiceComboBoxDataSource() {
        ComboBoxManager sequenceComboManager = _quickChoiceComboBox.getManager();
        return sequenceComboManager.getDataSource();
    }

    private void initialize() throws Exception {
        // Style 1 of the Chart control type is shared with the chart parameter, and its background
        // color becomes this view's background.
        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Chart, 1);
        _chartParameter.setControlStyle(controlStyle);

        setOrientation(VERTICAL);
        setBackgroundColor((Integer) controlStyle.getProperty(PropertyType.BackgroundColor));
        // Turns drawing on for this LinearLayout, which skips onDraw by default.
        setWillNotDraw(false);
        createContent();
        // The bottom bar and combo are created here, but invalidateViews adds them to the view
        // only when tab buttons are shown.
        createBottomBar();
        createSequenceWithChoiceComboBox();
        initializeMenuItems();
    }

    /**
     * Splits columns by axis. Only the first X column is kept, while Y and Y2 columns each become
     * a series with its own ChartData. Every column, whatever its axis, is appended to _columns.
     */
    private void initializeChartParameter(ColumnsData columnsData) {
        if (columnsData != null) {
            int seriesIndex = 0;
            for (IColumnInfo item : columnsData.getColumnColumnInfoList()) {
                if (item.getAxis() == AxisType.AxisX) {
                    if (_axisXColumnData == null) {
                        _axisXColumnData = new Pair<String, String>(item.getFieldMapping(), item.getFormat());
                    }
                } else if (item.getAxis() == AxisType.AxisY) {
                    if (_axisYColumnData == null) {
                        _axisYColumnData = new ArrayList<Pair<String, ChartData>>();
                    }
                    // The configured presentation color gets an alpha channel added through
                    // CustomColor before it is stored.
                    Integer color = CustomColor.addAlpha(item.getChartPresentationColor());
                    ChartData chartData = new ChartData(item.getHeader(),
                            item.getFormat(),
                            color,
                            item.getChartColumnColorMapping(),
                            item.getChartPresentationForm(),
                            item.getProgressValueToCalculateColorColumnMapping(),
                            item.getMappingOfIncrementColumnsInChart(),
                            item.getMappingColumnWithColorChartIncrement(),
                            item.getColorPresentationsIncrementOnChart(),
                            item.getMappingColumnWithThresholdInChart());
                    _axisYColumnData.add(Pair.create(item.getFieldMapping(), chartData));
                } else if (item.getAxis() == AxisType.AxisY2) {
                    if (_axisY2ColumnData == null) {
                        _axisY2ColumnData = new ArrayList<Pair<String, ChartData>>();
                    }
                    Integer color = CustomColor.addAlpha(item.getChartPresentationColor());
                    ChartData chartData = new ChartData(item.getHeader(),
                            item.getFormat(),
                            color,
                            item.getChartColumnColorMapping(),
                            item.getChartPresentationForm(),
                            item.getProgressValueToCalculateColorColumnMapping(),
                            item.getMappingOfIncrementColumnsInChart(),
                            item.getMappingColumnWithColorChartIncrement(),
                            item.getColorPresentationsIncrementOnChart(),
                            item.getMappingColumnWithThresholdInChart());
                    _axisY2ColumnData.add(Pair.create(item.getFieldMapping(), chartData));
                }
                // A text column marked as in-index sets the index mapping. When several match, the
                // last one wins.
                if ((item.getColumnType() == ColumnType.Text) && (item.isInIndex())) {
                    _chartParameter.setInIndexColumnMapping(item.getFieldMapping());
                }
                _columns.add(item);
            }
            // Series numbering runs through Y first and then continues into Y2. With two Y columns
            // and one Y2 column, the indices are 0 and 1 for Y and 2 for Y2. Because these lists
            // persist across calls, a later collection renumbers the earlier series from zero as
            // well.
            if (_axisYColumnData != null) {
                for (Pair<String, ChartData> pair : _axisYColumnData) {
                    ChartData second = pair.second;
                    second.prepareColor(seriesIndex++);
                }
            }
            if (_axisY2ColumnData != null) {
                for (Pair<String, ChartData> pair : _axisY2ColumnData) {
                    ChartData second = pair.second;
                    second.prepareColor(seriesIndex++);
                }
            }
            _chartParameter.setAxisXColumnData(_axisXColumnData);
            _chartParameter.setAxisYColumnData(_axisYColumnData);
            _chartParameter.setAxisY2ColumnData(_axisY2ColumnData);
        }
    }

    /**
     * The legend item is shown in the action bar. showPage controls its visibility per page.
     */
    private void initializeMenuItems() {
        _legendMenuItem = new MenuItem(getContext());
        _legendMenuItem.setName(LegendMenuItemName);
        _legendMenuItem.setShowInAcionBar(true);
        _legendMenuItem.setOnClickListener(_legendMenuItemListener);
        Drawable drawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.info_legenda);
        _legendMenuItem.setImage(drawable);
        _menuItems.add(_legendMenuItem);
    }

    private void invalidateViews() throws Exception {
        // Children are rebuilt each time: the content area first, then the bottom bar below it
        // when tab buttons are on.
        removeAllViews();
        addView(_contentLayout);
        // The default page is chosen again when no page is cached, and PageIndicator is reset so
        // the main chart keeps indicator 2.
        if (_isFirstInvalidate || _pages.isEmpty()) {
            PageIndicator = LastPageIndicator;
            createDefaultView();
            _isFirstInvalidate = false;
        }
        if (_showTabButtons) {
            // The combo box is added to the bottom bar only once, although the bar itself is added
            // again on every call.
            if (_bottomBar.getContentViewChildCount() == 0) {
                _bottomBar.addContentView(_quickChoiceComboBox);
            }
            addView(_bottomBar);
        }
        invalidate();
    }

    /**
     * Interuje sie nad dodatkowymi wykresami i dodaje do widoku.
     */
    private void loadAdditionalChartsView() throws Exception {
        // For each nested chart: share this data source, merge its combo entries, build its page
        // under its indicator, copy the tab button flag, give it the same weighted layout as the
        // content, and cache and attach the view.
        for (int i = 0; i < _additionalChartList.size(); i++) {
            // pobranie oraz inicjalizacja informacji dla dodatkowych wykresow.
            Pair<Integer, Chart> page = _additionalChartList.get(i);
            Chart control = page.second;
            Integer indicator = page.first;
            control.setDataSource(_dataSource);
            addToQuickChoiceComboBox(control.getQuickChoiceComboBoxDataSource(), indicator);
            HelperStruct helper = control.getPageChartHelperStruct(indicator, getContext());
            View view = helper.getPageView();
            // The page's own chart parameter receives the parent's tab button flag, so the nested
            // page matches the parent's layout.
            helper.getChartService().getChartParameter().setShowTabButtons(_showTabButtons);
            view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
            _pages.put(indicator, helper);
            _contentLayout.addView(view);
        }
    }

    private void setShowTabButtons(boolean value) {
        _showTabButtons = value;
        _chartParameter.setShowTabButtons(value);
    }

    private void showLegend() {
        // The dialog and legend control are created once and then reused. Creation errors go to
        // the ExceptionHandler.
        if (_legendDialog == null) {
            _legendDialog = new MessageDialog();
            _legendControl = new LegendControl(getContext());
            try {
                _legendDialog.createDialog(getContext(), LegendDialogTitle, _legendControl);
                _legendDialog.setCancelButtonListener(new zallatia.controls.dialog.OnClickListener() {
                    @Override
                    public boolean onClick(View v) throws Exception {
                        _legendDialog.closeDialog();
                        return true;
                    }
                });
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
        // Reads the current chart service. The menu item that calls this is made visible only
        // while a chart page with a service is shown.
        _legendControl.setChartLegendDescription(_iChartService.getChartParameter().getChartLegendDescription());
        _legendControl.relayout(_iChartService.getLegendData());
        _legendDialog.showDialog();
    }

    /**
     * Wyswietla strone o podanym wskazniku, tworzac ja jezeli jeszcze nie istnieje.
     */
    private void showPage(Integer indicator, ChartType chartType) throws Exception {
        // The current service and layout are reset before the lookup, so a page without a chart
        // leaves both null.
        _iChartService = null;
        _chartLayout = null;
        for (HelperStruct helper : _pages.values()) {
            // Every cached page is hidden, so at most the page selected below stays visible.
            helper.getPageView().setVisibility(View.GONE);
        }
        if (_pages.containsKey(indicator)) {
            HelperStruct helper = _pages.get(indicator);
            helper.getPageView().setVisibility(View.VISIBLE);
            _iChartService = helper.getChartService();
            _chartLayout = helper.getChartLayout();
            if (_iChartService != null) {
                _iChartService.relayout(_chartLayout);
            }
        } else {
            View page = null;
            HelperStruct helper = null;
            boolean isAdditionalChart = false;
            // A nested chart page is built under the nested chart, which receives this chart's
            // data source first. The chartType argument is ignored in that case.
            if (!_additionalChartList.isEmpty()) {
                for (int i = 0; i < _additionalChartList.size(); i++) {
                    Pair<Integer, Chart> chartPage = _additionalChartList.get(i);
                    if (chartPage.first.intValue() == indicator.intValue()) {
                        Chart control = chartPage.second;
                        control.setDataSource(_dataSource);
                        helper = control.getPageChartHelperStruct(indicator, getContext());
                        page = helper.getPageView();
                        _iChartService = helper.getChartService();
                        _chartLayout = helper.getChartLayout();
                        isAdditionalChart = true;
                        break;
                    }
                }
            }
            if (!isAdditionalChart) {
                // Pages not owned by a nested chart are built by this chart with the requested
                // type. This covers the list page and the main chart page.
                ChartPageView chartPageView = new ChartPageView();
                page = chartPageView.createPageView(getContext(), this, _binaryDataProvider, chartType);
                helper = new HelperStruct(chartPageView.getChartService(), chartPageView.getChartLayout(), page, indicator);
                _iChartService = helper.getChartService();
                _chartLayout = helper.getChartLayout();
                if (_iChartService != null) {
                    _iChartService.relayout(_chartLayout);
                }
            }
            _contentLayout.addView(page);
            _pages.put(indicator, helper);
            // A newly built list page has its adapter refreshed so that it shows current rows.
            if (indicator == ListIndicator && _multiRowList != null) {
                _multiRowList.refreshAdapter();
            }
        }
        if (indicator == ListIndicator) {
            if (_multiRowList != null) {
                _multiRowList.updateActionBarInfo();
            }
            _legendMenuItem.setVisible(false);
        } else {
            // Assumes the context is an Activity. Chart pages clear the action bar subtitle that
            // the list page sets.
            ActionBar actionBar = ((Activity) getContext()).getActionBar();
            if (actionBar != null) {
                View customView = actionBar.getCustomView();
                if (customView instanceof ActionBarCustomView) {
                    ((ActionBarCustomView) customView).setSubTitle(null);
                }
            }
            boolean showLegend = false;
            if (_iChartService != null) {
                // The legend item appears only when the service offers a legend and the legend
                // visualization type equals OnWindow. Otherwise the legend is not shown in a
                // dialog.
                showLegend = _iChartService.showLegendMenuItem() && _iChartService.getChartParameter().getLegendVizualizationType().compareTo(LegendVizualizationType.OnWindow.getValue()) == 0;
            }
            _legendMenuItem.setVisible(showLegend);
        }
    }

    /**
     * Holds one cached page: its chart service, which may be null, the layout the service draws
     * into, the root view, and the indicator that clear uses to keep the list page.
     */
    static class HelperStruct {
        private final IChartService _iChartService;
        private final LinearLayout _chartLayout;
        private final View _pageView;
        private final Integer _indicator;

        public HelperStruct(IChartService iChartService, LinearLayout chartLayout, View pageView, Integer indicator) {
            _iChartService = iChartService;
            _chartLayout = chartLayout;
            _pageView = pageView;
            _indicator = indicator;
        }

        public LinearLayout getChartLayout() {
            return _chartLayout;
        }

        public IChartService getChartService() {
            return _iChartService;
        }

        public Integer getIndicator() {
            return _indicator;
        }

        public View getPageView() {
            return _pageView;
        }
    }
}
