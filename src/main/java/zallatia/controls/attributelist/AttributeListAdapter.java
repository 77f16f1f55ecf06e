/*
 * Turns the rows of a data source into list rows: section headers, and name/value pairs whose
 * value is either formatted text or a progress control. The constructor registers _onLoaded with
 * the data source, so each load runs refreshAdapter. refreshAdapter rebuilds the shared
 * _displayItems list through DisplayItemsCreator, checks whether row 0 carries the value-color
 * columns, and notifies the list. getView reuses or creates a row through AttributeRowCreator and
 * fills its ViewHolder by display item type. It then hides rows that are empty and marked
 * hidden-if-empty, or that belong to another grouping level.
 */
package zallatia.controls.attributelist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.IProgressControl;
import zallatia.controls.Label;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.progress.ProgressSpeedometer;
import zallatia.controls.settings.ListColumnTypeSettings;
import zallatia.controls.wizard.ProgressVisualizationType;
import zallatia.data.DataRow;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AttributeListAdapter
    extends BaseAdapter {

  /**
   * Optional row column holding the value label's text color; checked in row 0 by refreshAdapter,
   * then read per row in fillValueData.
   */
  private static final String ValueColorMapping = "Value_Color";

  /**
   * Optional row column holding the color of the circle drawn to the right of the value text.
   */
  private static final String ValueRightDrawableColorMapping = "ValueRightDrawable_Color";

  /**
   * Side length of the square bitmap behind the circle indicator, scaled from 19 by
   * DisplayMeasure.
   */
  private static final int CircleSquareSize =
      DisplayMeasure.getInstance().scalePixelLength(19);

  private final Context _context;
  private IDataSource _dataSource = null;
  private final AttributeRowCreator _rowCreator;
  private final DisplayItemsCreator _displayItemsCreator;
  /**
   * This same instance is handed to DisplayItemsCreator, which fills it on create(); getCount and
   * getItem read it directly, so it must never be reassigned.
   */
  private final List<DisplayItem> _displayItems = new ArrayList<DisplayItem>();

  /**
   * Decided from row 0 alone, so all rows are treated as having or lacking the column together.
   */
  private boolean _hasValueColorColumn;

  private boolean hasValueRightDrawableColorColumn;

  /**
   * One listener shared by every row built by AttributeRowCreator; it expands an ellipsised value
   * label.
   */
  private final View.OnClickListener _valueClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      handleValueLabelClicked(v);
    }
  };

  public AttributeListAdapter(Context context,
      IDataSource dataSource,
      String groupBy,
      PresentationType presentation,
      Integer nameColumnWidthInColumnPresentation,
      List<IColumnInfo> columnList,
      String nameMapping,
      String valueMapping,
      int valueColumnMaxLines,
      int verticalGravity,
      Map<Integer, String> sections,
      String groupingLevelMapping,
      boolean showHeader,
      String headerText) {
    _context = context;
    _dataSource = dataSource;
    // Items are not built here; they are built when the data source reports a load, through
    // _onLoaded and refreshAdapter.
    _dataSource.setOnLoaded(_onLoaded);
    _rowCreator = new AttributeRowCreator(context,
        nameColumnWidthInColumnPresentation,
        _valueClicked,
        valueColumnMaxLines,
        verticalGravity);

    String sectionMapping = null;
    // The section column is only looked for when grouping is set; otherwise DisplayItemsCreator
    // gets a null section mapping.
    if (groupBy != null) {
      sectionMapping = findSectionColumns(columnList);
    }
    _displayItemsCreator = new DisplayItemsCreator(presentation,
        dataSource,
        _displayItems,
        groupBy,
        columnList,
        nameMapping,
        valueMapping,
        sectionMapping,
        sections,
        groupingLevelMapping,
        showHeader,
        headerText);
  }

  @Override
  public int getCount() {
    return _displayItems.size();
  }

  @Override
  public Object getItem(int position) {
    return _displayItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 8;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    LinearLayout resultView = null;
    try {
      DisplayItem displayItem = _displayItems.get(position);
      // A recycled view is assumed to be a LinearLayout from createRow whose tag is its
      // ViewHolder; a fresh row is created otherwise.
      if (convertView == null) {
        resultView = _rowCreator.createRow(displayItem, null);
      } else {
        resultView = (LinearLayout) convertView;
      }
      Object tag = resultView.getTag();
      AttributeRowCreator.ViewHolder viewHolder = (AttributeRowCreator.ViewHolder) tag;
      fillData(viewHolder, displayItem);
      boolean hideRow = hideRow(displayItem);
      // Hidden rows keep their position in the adapter but take no space, because GONE removes
      // them from layout.
      resultView.setVisibility(hideRow ? View.GONE : View.VISIBLE);
      // The row at the last position requests focus each time it is bound.
      if (position == (getCount() - 1)) {
        resultView.requestFocus();
      }

    } catch (Exception e) {
      // Any failure while binding is reported, and an empty LinearLayout is returned so the list
      // can still draw the other rows.
      ExceptionHandler.handleException(e);
      resultView = new LinearLayout(_context);
    }

    return resultView;
  }

  public void refreshAdapter()
      throws Exception {
    // Items must be rebuilt before the flags and before notifyDataSetChanged, so that getView sees
    // the new items and flags together.
    groupDataSource();
    // hasElements guards getRow(0); on an empty source both flags become false.
    _hasValueColorColumn = _dataSource.hasElements()
        && _dataSource.getRow(0)
        .containsColumn(ValueColorMapping);
    hasValueRightDrawableColorColumn = _dataSource.hasElements()
        && _dataSource.getRow(0)
        .containsColumn(ValueRightDrawableColorMapping);
    notifyDataSetChanged();
  }

  protected void groupDataSource()
      throws Exception {
    _displayItemsCreator.create();
  }

  protected IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {
    @Override
    public void loaded()
        throws Exception {
      refreshAdapter();
    }
  };

  protected void handleValueLabelClicked(View view) {
    Label label = (Label) view;
    // Only a truncated label is expanded: removing the line limit and the ellipsis shows the full
    // text.
    if (label.isEllipsised()) {
      label.setMaxLines(Integer.MAX_VALUE);
      label.setEllipsize(null);
    }
  }

  /**
   * Null gives 0; Integer and BigDecimal go through doubleValue; any other value is cast to
   * Double. Example: BigDecimal 12.5 gives 12.5.
   */
  private double convertValue(Object value) {
    double progress = 0;
    if (value != null) {
      if (value instanceof Integer) {
        Integer intValue = (Integer) value;
        progress = intValue.doubleValue();
      } else if (value instanceof BigDecimal) {
        BigDecimal bigDecimalValue = (BigDecimal) value;
        progress = bigDecimalValue.doubleValue();
      } else {
        progress = (Double) value;
      }
    }
    return progress;
  }

  /**
   * Circle radius, scaled from 7. At scale 1 the square is 19 and the centre is (9, 9): x is
   * Radius + 2, and y is 19 / 2 with integer division.
   */
  private final static int Radius = DisplayMeasure.getInstance()
      .scalePixelLength(7);

  private Drawable createCircleDrawable(Resources res, int fillColor, int borderColor) {
    Bitmap bitmap = Bitmap.createBitmap(CircleSquareSize, CircleSquareSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    backgroundPaint.setStyle(Paint.Style.FILL);
    backgroundPaint.setColor(Color.TRANSPARENT);
    // The bitmap is first painted fully transparent, so only the circle is visible.
    backgroundPaint.setAlpha(0);
    canvas.drawPaint(backgroundPaint);

    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    circlePaint.setStyle(Paint.Style.FILL);
    circlePaint.setColor(fillColor);
    canvas.drawCircle(Radius + 2, CircleSquareSize / 2, Radius, circlePaint);

    // The same circle is drawn twice, filled and then stroked; fillTextValue passes the same color
    // for both.
    circlePaint.setStyle(Paint.Style.STROKE);
    circlePaint.setColor(borderColor);
    canvas.drawCircle(Radius + 2, CircleSquareSize / 2, Radius, circlePaint);

    BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
    drawable.setGravity(Gravity.CENTER);
    return drawable;
  }

  private void fillData(AttributeRowCreator.ViewHolder viewHolder,
      DisplayItem displayItem)
      throws Exception {
    int itemType = displayItem.getDisplayItemType();
    // Types 1, 3 and 4 get a name and a value, and type 0 gets section text; any other type leaves
    // the row as it was created.
    switch (itemType) {
    case 1:
    case 3:
    case 4:
      fillDataData(viewHolder, displayItem);
      break;
    case 0:
      fillSectionData(viewHolder, displayItem);
      break;
    default:
      break;
    }
  }

  private void fillDataData(AttributeRowCreator.ViewHolder viewHolder,
      DisplayItem displayItem)
      throws Exception {
    fillNameData(viewHolder, displayItem);
    fillValueData(viewHolder, displayItem);
  }

  private void fillNameData(AttributeRowCreator.ViewHolder viewHolder,
      DisplayItem displayItem) {
    String name = displayItem.getNameInColumnPresentation();
    Label nameView = viewHolder.name;
    nameView.setText(name);
  }

  /**
   * Each optional column mapping is taken from the progress control itself and read from the
   * item's row only when it is non-null. The progress value is set last, after colors, increment
   * and threshold.
   */
  private void fillProgressData(DisplayItem displayItem, View valueView) {
    IProgressControl progressControl = (IProgressControl) valueView;

    Object value = displayItem.getValueInColumnPresentation();
    DataRow row = displayItem.getDataRow();

    String progressValueToCalculateColorColumnMapping =
        progressControl.getProgressValueToCalculateColorColumnMapping();
    if (progressValueToCalculateColorColumnMapping != null) {
      Object progressValueToCalculateColor =
          row.getValueAsObject(progressValueToCalculateColorColumnMapping);
      // A null color value is skipped, leaving the control's previous setting in place.
      if (progressValueToCalculateColor != null) {
        progressControl.setProgressValueToCalculateColor(convertValue(progressValueToCalculateColor));
      }
    }

    String mappingOfIncrementColumnsInChart = progressControl.getMappingOfIncrementColumnsInChart();
    if (mappingOfIncrementColumnsInChart != null) {
      Object incrementValue = row.getValueAsObject(mappingOfIncrementColumnsInChart);
      // A missing increment becomes 0 through convertValue.
      progressControl.setIncrementValue(convertValue(incrementValue));
    }

    String mappingColumnWithColorChartIncrement =
        progressControl.getMappingColumnWithColorChartIncrement();
    if (mappingColumnWithColorChartIncrement != null) {
      Object incrementColor = row.getValueAsObject(mappingColumnWithColorChartIncrement);
      // Empty text is skipped; other text is parsed as a decimal int, and a non-numeric value
      // throws and ends up in getView's catch.
      if (incrementColor != null && !incrementColor.toString().isEmpty()) {
        progressControl.setIncrementValueColor(Integer.parseInt(incrementColor.toString()));
      }
    }

    String mappingColumnWithThresholdInChart =
        progressControl.getMappingColumnWithThresholdInChart();
    if (mappingColumnWithThresholdInChart != null) {
      Object thresholdValue = row.getValueAsObject(mappingColumnWithThresholdInChart);
      progressControl.setThresholdValue(convertValue(thresholdValue));
    }

    String backgroundColorValueMapping = progressControl.getBackgroundColorValueMapping();
    if (backgroundColorValueMapping != null) {
      Integer color = row.getValueAsInt(backgroundColorValueMapping);
      if (color != null) {
        // 0 is passed on unchanged; any other color goes through CustomColor.addAlpha first.
        if (color != 0) {
          color = CustomColor.addAlpha(color);
        }
        progressControl.setBackgroundColor(color);
      }
    }

    if (progressControl.getProgressVisualizationType() == ProgressVisualizationType.Speedometer) {
      // The cast relies on a Speedometer visualization type always belonging to a
      // ProgressSpeedometer.
      ProgressSpeedometer progressSpeedometer = (ProgressSpeedometer) progressControl;
      String colorsListColumnMapping = progressSpeedometer.getColorsListColumnMapping();
      if (colorsListColumnMapping != null) {
        String colorsList = row.getValueAsString(colorsListColumnMapping);
        progressSpeedometer.setColorList(colorsList);
      }

      String selectedColorColumnMapping = progressSpeedometer.getSelectColorColumnMapping();
      if (selectedColorColumnMapping != null) {
        String selectedColor = row.getValueAsString(selectedColorColumnMapping);
        progressSpeedometer.setSelectedColor(selectedColor);
      }
    }

    progressControl.setProgress(convertValue(value));
  }

  private void fillSectionData(AttributeRowCreator.ViewHolder viewHolder,
      DisplayItem displayItem) {
    String value = displayItem.getNameInColumnPresentation();
    Header sectionView = viewHolder.section;
    sectionView.setTextValue(value);
  }

  private void fillTextValue(Object value, View valueView, IColumnInfo columnInfo,
      Integer valueColor, Integer valueRightDrawableColor)
      throws Exception {
    String format = null;
    if (columnInfo != null) {
      format = columnInfo.getFormat();
    }
    CharSequence valueText = null;
    // Spannable values are used as they are, so their spans survive; any other value is formatted
    // with the column format, which is null when there is no column info.
    if (value instanceof SpannableStringBuilder) {
      valueText = (SpannableStringBuilder) value;
    } else {
      valueText = ValueFormatter.getStringValue(value, format);
    }
    Label valueTextView = (Label) valueView;
    valueTextView.setText(valueText);
    // Text color is only set when the source has the color column. Rows with no value get
    // ListColumnTypeSettings.ValueColumnTextColor, so a recycled label does not keep the color
    // from the previous row.
    if (_hasValueColorColumn) {
      int textColor;
      if (valueColor != null) {
        textColor = valueColor;
      } else {
        textColor = ListColumnTypeSettings.ValueColumnTextColor;
      }
      valueTextView.setTextColor(textColor);
    }

    if (valueRightDrawableColor != null) {
      Drawable rightDrawable = createCircleDrawable(valueTextView.getResources(),
          valueRightDrawableColor, valueRightDrawableColor);
      valueTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
    } else {
      valueTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
  }

  private void fillValueData(AttributeRowCreator.ViewHolder viewHolder,
      DisplayItem displayItem)
      throws Exception {

    Integer valueColor = null;
    // The per-row lookup only happens when row 0 had the column; a row value may still be null.
    if (_hasValueColorColumn) {
      valueColor = displayItem.getDataRow()
          .getValueAsInt(ValueColorMapping);
    }

    Integer valueRightDrawableColor = null;
    if (hasValueRightDrawableColorColumn) {
      valueRightDrawableColor = displayItem.getDataRow()
          .getValueAsInt(ValueRightDrawableColorMapping);
    }

    View valueView = viewHolder.value;
    // A Label gets text; any other value view is handled as an IProgressControl.
    if (valueView instanceof Label) {
      IColumnInfo columnInfo = displayItem.getColumnInfo();
      Object value = displayItem.getValueInColumnPresentation();
      fillTextValue(value, valueView, columnInfo, valueColor, valueRightDrawableColor);
    } else {
      fillProgressData(displayItem, valueView);
    }
  }

  /**
   * Attribute id whose presence on a column marks that column's field mapping as the section
   * mapping.
   */
  private static final int IndexAttributeId = 224;

  private String findSectionColumns(List<IColumnInfo> columnList) {
    String result = null;
    Iterator<IColumnInfo> iterator = columnList.iterator();
    // Stops at the first column carrying the attribute; returns null when none has it or the list
    // is empty.
    while (iterator.hasNext() && result == null) {
      IColumnInfo item = iterator.next();
      ColumnAttributes attributeList = item.getColumnAttributes();
      if (attributeList != null) {
        ColumnAttribute attribute = attributeList.getAttribute(IndexAttributeId);
        if (attribute != null) {
          result = item.getFieldMapping();
        }
      }
    }
    return result;
  }

  private boolean hideRow(DisplayItem displayItem)
      throws Exception {
    IColumnInfo columnInfo = displayItem.getColumnInfo();
    Object value = displayItem.getValueInColumnPresentation();
    String format = null;
    if (columnInfo != null) {
      format = columnInfo.getFormat();
    }
    String valueText = ValueFormatter.getStringValue(value, format);

    // An item is hidden when its column is hidden-if-empty and its formatted text is null or
    // empty.
    boolean result = (columnInfo != null && columnInfo.isHiddenIfEmpty() && (valueText == null || valueText.isEmpty()));

    boolean properLevel = true;
    // The level check runs only when both column info and an item level exist. Example: column
    // level 2 and item level 2 stay visible; column level null with item level -1 stays visible;
    // column level null with item level 3 is hidden.
    if (columnInfo != null && displayItem.getGroupingLevel() != null) {
      properLevel = (columnInfo.getGroupingLevel() != null
          && columnInfo.getGroupingLevel().intValue() == displayItem.getGroupingLevel().intValue())
          || (columnInfo.getGroupingLevel() == null
          && displayItem.getGroupingLevel() == AttributeListView.EmptyGroupingLevelSectionId);
    }

    if (!properLevel) {
      result = true;
    }

    return result;
  }
};
