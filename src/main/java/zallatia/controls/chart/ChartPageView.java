/*
 * Builds the page shown for one chart. It is either the chart's multi-row list, or an optional
 * title header above a horizontal row holding the chart (or an empty-state view) and an optional
 * trend icon. createPageView stores the context, chart, data source and chart type in fields that
 * the private helpers read, so getChartLayout and getChartService return something only after it
 * has run. Whether a chart is drawn depends on the rows and, for Incremental, Pie and LineBar, on
 * the row check in existXYPair. The chart service created in reloadChart is kept and reused on
 * later reloads.
 */
package zallatia.controls.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import zallatia.common.ChartType;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.Header;
import zallatia.controls.ImageView;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.chart.incremantal.IncremantalChartService;
import zallatia.controls.chart.legend.LegendVizualizationType;
import zallatia.controls.chart.linechart.LineChartService;
import zallatia.controls.chart.piechart.PieChartService;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;

class ChartPageView {
    /**
     * Column read from the first plottable row to pick the trend icon bitmap.
     */
    private static final String IconColumnMapping = "TrendIconId";
    /**
     * These pixel sizes are scaled once, when the class loads, through the shared DisplayMeasure
     * instance.
     */
    private static final int EmptyViewPadding = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final int RightImagePadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int RightImageSize = DisplayMeasure.getInstance().scalePixelLength(15);
    private Context _context;
    private Chart _chart;
    private ChartType _chartType;
    private IDataSource _dataSource;

    private IBinaryService _binaryDataProvider;

    private EmptyView _emptyView;
    private Header _header;
    private LinearLayout _contentLayout;
    private LinearLayout _chartLayout;
    private IChartService _iChartService;

    public View createPageView(Context context, Chart parent, IBinaryService binaryDataProvider, ChartType chartType) {
        _context = context;
        _chart = parent;
        _binaryDataProvider = binaryDataProvider;
        _dataSource = _chart.getDataSource();
        _chartType = chartType;

        LinearLayout page = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        page.setLayoutParams(params);
        page.setOrientation(LinearLayout.VERTICAL);

        // List charts show only the multi-row list. No header, empty view or chart service is
        // created, so getChartLayout and getChartService stay null.
        if (chartType == ChartType.List) {
            page.addView(getMultiRowList());
        } else {
            _contentLayout = new LinearLayout(context);
            _contentLayout.setLayoutParams(params);
            _contentLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Weight 1 lets the chart take all the width left over beside the trend image panel
            // that reloadChart may add.
            _chartLayout = new LinearLayout(context);
            _chartLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            _chartLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Content must be built before the header, because createHeader offers the legend menu
            // button only when createContent has already created the chart service.
            createContent();

            // A null title means no header is added at all.
            if (_chart.getTitle() != null) {
                createHeader();
                page.addView(_header);
            }

            page.addView(_contentLayout);
        }

        return page;
    }

    public LinearLayout getChartLayout() {
        return _chartLayout;
    }

    public IChartService getChartService() {
        return _iChartService;
    }

    /**
     * Starts from the row count and forces it to zero when the data check fails. A zero count
     * shows the empty view and skips reloadChart; any other count hides the empty view and builds
     * the chart.
     */
    private void createContent() {
        boolean hasData = true;

        int count = _dataSource.getItems().getData().getRows().size();

        if (count > 0) {
            switch (_chartType) {
                case Incremental:
                case Pie:
                case LineBar:
                    // For these types the X mapping and at least one of the Y or Y2 mappings must
                    // be configured, and hasData must find a usable row. Other chart types are
                    // drawn whenever any rows exist.
                    hasData = _chart.getChartParameter().getAxisXColumnData() != null && (_chart.getChartParameter().getAxisYColumnData() != null || _chart.getChartParameter().getAxisY2ColumnData() != null) && hasData();
            }

            if (hasData == false) {
                count = 0;
            }
        }

        int visibility = View.GONE;
        if (count == 0) {
            visibility = View.VISIBLE;
        }

        createEmptyView();
        _emptyView.setVisibility(visibility);

        if (count > 0) {
            // reloadChart first removes every view from _contentLayout, so the empty view added
            // above stays attached only when there was no data.
            reloadChart();
        }
    }

    /**
     * Created and attached at most once. It starts hidden, and createContent then sets its real
     * visibility.
     */
    private void createEmptyView() {
        if (_emptyView == null) {
            _emptyView = new EmptyView(_context);
            _emptyView.setPadding(0, EmptyViewPadding, 0, EmptyViewPadding);
            _emptyView.setVisibility(View.GONE);
            _contentLayout.addView(_emptyView);
        }
    }

    /**
     * The header is built once, and its text is refreshed on every call. The legend menu button is
     * added only when a chart service exists, that service asks for the legend menu, and the
     * configured legend type equals the OnChart value.
     */
    private void createHeader() {
        if (_header == null) {
            if (_iChartService != null && _iChartService.showLegendMenuItem() && _chart.getChartParameter().getLegendVizualizationType().compareTo(LegendVizualizationType.OnChart.getValue()) == 0) {
                ImageView menuButton = initializeMenu();
                _header = new Header(_context, menuButton, null);
            } else {
                _header = new Header(_context);
            }

            _header.setStyle(BackgroundStyle.HeaderBright);
        }

        _header.setTextValue(_chart.getTitle());
    }

    /**
     * A row is plottable when its X column has a value and either Y group yields one. Each group
     * takes the first non-null value among its columns, and a group with no column list counts as
     * zero, which means present. For example, with no Y list and a Y2 list whose values are all
     * null, valueY is 0, so the row passes as long as X is set.
     */
    private boolean existXYPair(DataRow row) {
        String valueX = row.getValueAsString(_chart.getChartParameter().getAxisXColumnData().first);
        BigDecimal valueY = null, valueY2 = null;
        if (valueX != null) {
            if (_chart.getChartParameter().getAxisYColumnData() != null) {
                for (Pair<String, ChartData> val : _chart.getChartParameter().getAxisYColumnData()) {
                    valueY = row.getValueAsReal(val.first);
                    if (valueY != null)
                        break;
                }
            } else {
                valueY = BigDecimal.valueOf(0);
            }
            if (_chart.getChartParameter().getAxisY2ColumnData() != null) {
                for (Pair<String, ChartData> val : _chart.getChartParameter().getAxisY2ColumnData()) {
                    valueY2 = row.getValueAsReal(val.first);
                    if (valueY2 != null)
                        break;
                }
            } else {
                valueY2 = BigDecimal.valueOf(0);
            }
        }
        return (valueX != null && (valueY != null || valueY2 != null));
    }

    /**
     * Asks the list to show itself before it is placed on the page.
     */
    private View getMultiRowList() {
        MultiRowList multiRowList = _chart.getMultiRowList();
        multiRowList.showList();
        return multiRowList;
    }

    /**
     * Only LineBar charts get a trend icon, taken from the first plottable row. The search stops
     * at that row even when its icon id is null or no binary service is set. Any exception goes to
     * ExceptionHandler and null is returned, so no icon is shown.
     */
    private Drawable getTrendDrawable() {
        Drawable result = null;

        try {
            if (_dataSource != null) {
                DataRowCollection rows = _dataSource.getItems().getData().getRows();
                int size = rows.size();
                int i = 0;

                if (size > 0) {
                    switch (_chartType) {
                        case Incremental:
                        case Pie:
                            break;
                        case LineBar:
                            for (; i < size; ) {
                                DataRow row = rows.get(i);

                                if (existXYPair(row)) {
                                    Integer iconId = row.getValueAsInt(IconColumnMapping);
                                    if (iconId != null && _binaryDataProvider != null) {
                                        Bitmap bitmap = _binaryDataProvider.getBitmap(iconId);
                                        result = new BitmapDrawable(bitmap);
                                    }

                                    break;
                                }

                                i++;
                            }
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        return result;
    }

    /**
     * Incremental and Pie need only one row; LineBar needs at least one row that passes
     * existXYPair. An exception from one row is reported and the scan moves on. Other types return
     * false, but createContent calls this only for these three.
     */
    private boolean hasData() {
        boolean result = false;

        if (_dataSource != null) {
            DataRowCollection rows = _dataSource.getItems().getData().getRows();

            if (!rows.isEmpty()) {
                switch (_chartType) {
                    case Incremental:
                    case Pie:
                        result = true;
                        break;
                    case LineBar:
                        for (int i = 0; i < rows.size(); ) {
                            DataRow row = rows.get(i);
                            try {
                                if (existXYPair(row)) {
                                    result = true;
                                    break;
                                }
                            } catch (Exception ex) {
                                ExceptionHandler.handleException(ex);
                            }
                            i++;
                        }
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Builds the header button that opens the legend through the chart's legend menu listener.
     */
    private ImageView initializeMenu() {
        ImageView menuButton = new ImageView(_context);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        menuButton.setLayoutParams(params);
        menuButton.setImageResource(R.drawable.info_legenda);
        menuButton.setOnClickListener(_chart.getLegendMenuItemListener());
        menuButton.setPadding(10, 0, 10, 0);

        return menuButton;
    }

    /**
     * Empties the content row and, on first use, picks the chart service for the type; any type
     * other than Incremental and Pie gets the line chart service. The service reloads its data
     * from the chart parameter on every call.
     */
    private void reloadChart() {
        _contentLayout.removeAllViews();

        switch (_chartType) {
            case Incremental:
                if (_iChartService == null) {
                    _iChartService = new IncremantalChartService(_context, _chart.getChartParameter());
                }
                break;
            case Pie:
                if (_iChartService == null) {
                    _iChartService = new PieChartService(_context, _chart.getChartParameter());
                }
                break;
            default:
                if (_iChartService == null) {
                    _iChartService = new LineChartService(_context, _chart.getChartParameter());
                }
                break;
        }

        _iChartService.loadDataSet(_chart.getChartParameter());

        _chartLayout.addView(_iChartService.getChartView());

        _contentLayout.addView(_chartLayout);

        Drawable drawable = getTrendDrawable();
        if (drawable != null) {
            // Records the room the icon panel takes, RightImageSize plus RightImagePadding, in the
            // shared ChartParameter. This happens after loadDataSet above.
            _chart.getChartParameter().setRightSideImageWidth(RightImageSize + RightImagePadding);

            Panel imagePanel = new Panel(_context);
            imagePanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            imagePanel.setOrientation(LinearLayout.HORIZONTAL);
            imagePanel.setGravity(Gravity.CENTER);
            imagePanel.setPadding(0, 0, RightImagePadding, 0);

            ImageView image = new ImageView(_context);
            image.setLayoutParams(new LinearLayout.LayoutParams(RightImageSize, RightImageSize));
            image.setImageDrawable(drawable);
            image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);

            imagePanel.addView(image);
            _contentLayout.addView(imagePanel);
        }
    }
}
