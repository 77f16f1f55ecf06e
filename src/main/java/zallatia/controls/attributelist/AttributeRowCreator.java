/*
 * Builds the Android view for one attribute-list row from a DisplayItem: a section header, or a
 * bold name label next to a value view. The value view is a multi-line text label, or a progress
 * control (bar, pie, shield or speedometer) chosen by the column's progress-visualization
 * attribute. Each row carries a ViewHolder as its tag so the caller can reach the created child
 * views later. The bar and pie controls share color thresholds that the constructor reads once
 * from an app parameter, or from a built-in default.
 */
package zallatia.controls.attributelist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.IActivity;
import zallatia.common.IAppParameterValueManager;
import zallatia.common.IColumnInfo;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.progress.ProgressBar;
import zallatia.controls.progress.ProgressPie;
import zallatia.controls.progress.ProgressShield;
import zallatia.controls.progress.ProgressSpeedometer;
import zallatia.controls.settings.ListColumnTypeSettings;
import zallatia.controls.wizard.ProgressVisualizationType;

public class AttributeRowCreator
{
	private final Context _context;
	/**
	 * Name column width before display scaling; null selects the 110 fallback in
	 * getNameColumnWidth.
	 */
	private final Integer _nameColumnWidthInColumnPresentation;
	private View.OnClickListener _valueClicked;
	private final int _valueColumnMaxLines;
	/**
	 * Vertical gravity flags, OR-ed with END when the name label is styled.
	 */
	private final int _nameColumnVeritcalGravity;

	private String _targetColorRanges;
	/**
	 * Color thresholds for the bar and pie. Only indexes 0 and 1 are overwritten from the
	 * parameter string, so index 2 always stays 100.
	 */
	private double[] _ranges = { 33, 66, 100 };

	private static final String DefaultTargetColorRanges = "33.0;66.0";
	/**
	 * Parameter id passed to the app parameter manager to look up the threshold string.
	 */
	private static final int TargetColorRanges = 199;
	/**
	 * Scaled once when the class loads and shared by the pie, shield and speedometer controls as
	 * left and top padding.
	 */
	private static final int ProgressPiePadding = DisplayMeasure.getInstance().scalePixelLength(5);

	/**
	 * Stored as the row's tag. Only the fields that match the row kind are filled: name and value
	 * for data rows, section for section rows.
	 */
	public static class ViewHolder
	{
		Label name;
		View value;
		Header section;
	}

	public AttributeRowCreator(Context _context, Integer nameColumnWidthInColumnPresentation, View.OnClickListener _valueClicked, int valueColumnMaxLines, int nameColumnVeritcalGravity)
	{
		this._context = _context;
		this._nameColumnWidthInColumnPresentation = nameColumnWidthInColumnPresentation;
		this._valueClicked = _valueClicked;
		this._valueColumnMaxLines = valueColumnMaxLines;
		this._nameColumnVeritcalGravity = nameColumnVeritcalGravity;

		this.initializeTargetColorRanges();
	}

	/**
	 * Dispatches on the item's display type. Types outside the handled cases (for example 2)
	 * return an empty RowPanel with an empty holder and the default divider setting.
	 */
	public LinearLayout createRow(DisplayItem item, ColumnType columnType)
	{
		RowPanel row = new RowPanel(_context);
		ViewHolder holder = new ViewHolder();
		row.setTag(holder);

		int itemType = item.getDisplayItemType();
		IColumnInfo columnInfo = item.getColumnInfo();

		// 0 - sekcja, 1 - dane, 3 - dane poziome, 4 - dane poziome z postępem
		switch (itemType)
		{
			// For types 1 and 3, a null columnType leads to a text value in createValueControl.
			case 1:
			case 3:
				createDateRowContent(columnType, columnInfo, row, holder);
				row.setShowDivider(true);
				break;
			case 0:
				createSectionRowContent(row, holder);
				row.setShowDivider(false);
				break;
			// Type 4 forces ProgressBar when no type is given, so progress items always get a
			// progress control. An explicit non-progress type still produces a text label.
			case 4:
				if (columnType == null)
					columnType = ColumnType.ProgressBar;
				createDateRowContent(columnType, columnInfo, row, holder);
				row.setShowDivider(true);
				break;
			default:
				break;
		}
		return row;
	}

	private void createDateRowContent(ColumnType columnType, IColumnInfo columnInfo, RowPanel row, ViewHolder holder)
	{
		View name = createNameColumn(holder);
		row.addView(name);
		View value = createValueColumn(holder, columnType, columnInfo);
		row.addView(value);
	}

	private View createNameColumn(ViewHolder holder)
	{
		Label name = createNameControl();
		holder.name = name;
		return name;
	}

	private Label createNameControl()
	{
		Label name = new Label(_context);
		name.setPadding(
			ListColumnTypeSettings.NameColumnPadding,
			ListColumnTypeSettings.NameColumnPadding,
			ListColumnTypeSettings.NameColumnRightPadding,
			ListColumnTypeSettings.NameColumnPadding);
		name.setBackgroundColor(ListColumnTypeSettings.NameColumnBackgroundColor);
		name.setGravity(Gravity.END | _nameColumnVeritcalGravity);
		name.setTextColor(ListColumnTypeSettings.NameColumnTextColor);
		name.setTextSize(10.7F);
		name.setTypeface(Typeface.BOLD);
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setSingleLine(false);
		name.setMaxLines(2);
		// The width is in unscaled units; DisplayMeasure converts it to pixels, e.g. the 110
		// default becomes 110 scaled by the device density.
		int columnWidth = getNameColumnWidth();
		int pixelLength = DisplayMeasure.getInstance().scalePixelLength(columnWidth);
		name.setLayoutParams(new LinearLayout.LayoutParams(pixelLength, ViewGroup.LayoutParams.MATCH_PARENT));

		return name;
	}

	private View createProgressBarControl(IColumnInfo columnInfo)
	{
		ProgressBar progress = new ProgressBar(_context);
		progress.setPadding(
			ListColumnTypeSettings.ValueProgressColumnLeftPadding,
			ListColumnTypeSettings.ValueProgressColumnPadding,
			ListColumnTypeSettings.ValueProgressColumnRightPadding,
			ListColumnTypeSettings.ValueProgressColumnPadding);
		progress.setGravity(Gravity.CENTER_VERTICAL | (Gravity.LEFT | Gravity.START));
		progress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		progress.setColumnInfo(columnInfo);

		// The drawable order red, yellow, green lines up with the _ranges indexes passed alongside
		// it.
		Resources res = _context.getResources();
		Drawable red = res.getDrawable(R.drawable.targ_prog_full_red_bg);
		Drawable yellow = res.getDrawable(R.drawable.targ_prog_full_yellow_bg);
		Drawable green = res.getDrawable(R.drawable.targ_prog_full_green_bg);

		Drawable progressDrawables[] = { red, yellow, green };

		progress.setDrawables(progressDrawables, _ranges);
		return progress;
	}

	/**
	 * Defaults to Bar unless the column has a ProgressVisualizationType attribute with a non-null
	 * value. That value is parsed as an integer, so a non-numeric value throws
	 * NumberFormatException out of createRow.
	 */
	private View createProgressControl(IColumnInfo columnInfo)
	{
		ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
		ProgressVisualizationType progressVisualization = ProgressVisualizationType.Bar;
		if (columnAttributes != null)
		{
			ColumnAttribute attribute = columnAttributes.getAttribute(ColumnAttributeType.ProgressVisualizationType.getValue());
			if (attribute != null)
			{
				String value = attribute.getValue();
				if (value != null)
				{
					progressVisualization = ProgressVisualizationType.getType(Integer.valueOf(value));
				}
			}
		}

		View view;
		switch (progressVisualization)
		{
			case Pie:
				view = createProgressPieControl(columnInfo);
				break;
			case Shield:
				view = createProgressShieldControl(columnInfo);
				break;
			case Bar:
				view = createProgressBarControl(columnInfo);
				break;
			case Speedometer:
				view = createProgressSpeedometerControl(columnInfo);
				break;
			default:
				view = createProgressBarControl(columnInfo);
				break;
		}

		return view;
	}

	private View createProgressPieControl(IColumnInfo columnInfo)
	{
		ProgressPie progress = new ProgressPie(_context);
		progress.setColumnInfo(columnInfo);
		progress.setPadding(AttributeRowCreator.ProgressPiePadding,
			AttributeRowCreator.ProgressPiePadding,
			0,
			0);
		// Among pie, shield and speedometer, only the pie receives the color thresholds.
		progress.setRanges(_ranges);
		return progress;
	}

	private View createProgressShieldControl(IColumnInfo columnInfo)
	{
		ProgressShield progress = new ProgressShield(_context);
		progress.setColumnInfo(columnInfo);
		progress.setPadding(AttributeRowCreator.ProgressPiePadding,
			AttributeRowCreator.ProgressPiePadding,
			0,
			0);
		return progress;
	}

	private View createProgressSpeedometerControl(IColumnInfo columnInfo)
	{
		ProgressSpeedometer progress = new ProgressSpeedometer(_context);
		progress.setColumnInfo(columnInfo);
		progress.setPadding(AttributeRowCreator.ProgressPiePadding,
			AttributeRowCreator.ProgressPiePadding,
			0,
			0);
		return progress;
	}

	private View createSectionColumn(ViewHolder holder)
	{
		Header header = createSectionControl();
		holder.section = header;
		return header;
	}

	private Header createSectionControl()
	{
		Header header = new Header(_context);
		header.setStyle(BackgroundStyle.HeaderBright);
		return header;
	}

	private void createSectionRowContent(RowPanel row, ViewHolder holder)
	{
		View name = createSectionColumn(holder);
		row.addView(name);
	}

	/**
	 * Only text values are clickable and report clicks to the listener given to the constructor.
	 * Progress views get no listener.
	 */
	private View createTextControl()
	{
		Label value = new Label(_context);
		value.setPadding(
			ListColumnTypeSettings.ValueColumnLeftPadding,
			ListColumnTypeSettings.ValueColumnPadding,
			ListColumnTypeSettings.ValueColumnPadding,
			ListColumnTypeSettings.ValueColumnPadding);
		value.setGravity(Gravity.CENTER_VERTICAL | (Gravity.LEFT | Gravity.START));
		value.setTextColor(ListColumnTypeSettings.ValueColumnTextColor);
		value.setTextSize(14.7F);
		value.setTypeface(Typeface.NORMAL);
		value.setEllipsize(TextUtils.TruncateAt.END);
		value.setSingleLine(false);
		// The line limit comes from the constructor, unlike the name label's fixed limit of two
		// lines.
		value.setMaxLines(_valueColumnMaxLines);
		value.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		value.setClickable(true);
		value.setOnClickListener(_valueClicked);

		return value;
	}

	private View createValueColumn(ViewHolder holder, ColumnType columnType, IColumnInfo columnInfo)
	{
		View value = createValueControl(columnType, columnInfo);
		holder.value = value;
		return value;
	}

	private View createValueControl(ColumnType columnType, IColumnInfo columnInfo)
	{
		View value;
		// Only ProgressBar selects a progress control. Any other type, or null, gives a text
		// label.
		if (columnType != null && columnType == ColumnType.ProgressBar)
		{
			value = createProgressControl(columnInfo);
		}
		else
		{
			value = createTextControl();
		}

		return value;
	}

	private int getNameColumnWidth()
	{
		int width = 110;
		if (_nameColumnWidthInColumnPresentation != null)
		{
			width = _nameColumnWidthInColumnPresentation;
		}
		return width;
	}

	/**
	 * Lazily caches the string. It asks the activity's parameter manager first and falls back to
	 * "33.0;66.0" when there is no manager or no value. The context must implement IActivity, or
	 * the cast throws.
	 */
	private String getTargetColorRanges() throws Exception
	{
		if (_targetColorRanges == null)
		{
			IActivity activity = (IActivity) _context;
			IAppParameterValueManager appParameterValueManager = activity.getAppParameterValueManager();
			if (appParameterValueManager != null)
			{
				_targetColorRanges = appParameterValueManager.getParameterValueAsString(TargetColorRanges);
			}

			if (_targetColorRanges == null)
			{
				_targetColorRanges = DefaultTargetColorRanges;
			}
		}

		return _targetColorRanges;
	}

	/**
	 * Parses up to two semicolon-separated numbers into _ranges[0] and _ranges[1]. For example,
	 * "25;75" gives {25, 75, 100} and "40" gives {40, 66, 100}. Any exception, from the cast or
	 * from a bad number, goes to ExceptionHandler, and entries already parsed are kept.
	 */
	private void initializeTargetColorRanges()
	{
		try
		{
			String targetColorRanges = getTargetColorRanges();
			String[] splited = targetColorRanges.split(";");
			for (int i = 0; i < splited.length && i < 2; i++)
			{
				_ranges[i] = Float.valueOf(splited[i]);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
}
