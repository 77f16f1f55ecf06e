/*
 * Draws one cell of a planner grid: a table cell that paints its own separator lines and selection
 * frame, and a bar for each indicator added to it, with a raised tab that carries the indicator's
 * label. Callers set the column's date range with setDateStart and setDateEnd, the period view
 * type and the indicators before the cell is drawn. onDraw places each indicator horizontally from
 * its start and end percentages and passes it to drawIndicator, which uses dates to work out which
 * part of the bar and its label tab falls in this column. The Calendar, Paint and RectF fields are
 * scratch objects reused on every draw. The background switches between a plain colour state list
 * and a tiled bitmap state list, depending on whether a style id is set.
 */
package zallatia.controls.planner.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.FontManager;
import zallatia.common.IColumnInfo;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.R;
import zallatia.controls.calendar.drawer.TextDrawer;
import zallatia.controls.planner.PlannerPeriodViewType;
import zallatia.controls.planner.PlannerViewSettings;
import zallatia.controls.table.cell.TableCell;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A table cell whose content is drawn in onDraw rather than by child views, apart from one centred
 * image.
 */
public class PlannerCell extends TableCell {
	/**
	 * When setPlannerPeriodViewType receives this showWeekNumber value, the weekly view uses the
	 * standard cell width; any other value uses the wider weekly width.
	 */
	private final static int WeeklyISOPlannerViewPresentation = 1;
	
	/**
	 * Fallback text held until setHeaderTextForNullDate supplies a non-null value; the dictionary
	 * lookup runs once, when the class is loaded.
	 */
	private final static String DefaultPlannerHeaderTextForNullData = Dictionary.getInstance().translate("281bc765-c060-4dcc-a697-408c64d0210d", "Bezterminowo", ContextType.UserMessage);

	private final Paint _borderPaint = new Paint();
	/**
	 * Scratch calendar that steps month by month when a monthly label has to be moved across
	 * several month columns.
	 */
	private final Calendar _calMonthPeriod = new GregorianCalendar();

	/**
	 * Together with the next field, this holds the date window that this column actually shows
	 * after the indicator's start and end percentages are trimmed off.
	 */
	private final Calendar _calculationCurrentColumnDate = new GregorianCalendar();
	private final Calendar _calculationCurrentColumnDateEnd = new GregorianCalendar();
	/**
	 * Together with the next field, this holds the inclusive day range the label tab covers; both
	 * start at the indicator's start date and are shifted in drawIndicator.
	 */
	private final Calendar _calculationEndHeaderDate = new GregorianCalendar();
	private final Calendar _calculationStartHeaderDate = new GregorianCalendar();
	private final Paint _indicatorBorderPaint = new Paint();
	private final Paint _indicatorColorPaint = new Paint();
	private final Calendar _indicatorEndDate = new GregorianCalendar();
	private final Paint _indicatorPaint = new Paint();
	private final Calendar _indicatorStartDate = new GregorianCalendar();
	private final Paint _selectionPaint = new Paint();
	private final Paint _textPaint = new Paint();
	private Date _beginDate;
	/**
	 * Reference width of an ordinary column, set by setPlannerPeriodViewType; the label code
	 * scales it by the ratio of the real column width to this value.
	 */
	private int _cellWidth = PlannerViewSettings.PlannerCellWidth;
	/**
	 * Sized to the bar's corner radius; drawIndicator resets it and moves it with offsetTo before
	 * each arcTo, so its position left over from a previous call never matters.
	 */
	private RectF _cornerRect = new RectF(0, 0, PlannerViewSettings.IndicatorRoundRadius, PlannerViewSettings.IndicatorRoundRadius);
	/**
	 * Reference width of the column holding today; it differs from _cellWidth only in the day
	 * view, where the label shifts by half the difference.
	 */
	private int _currentPeriodCellWidth = PlannerViewSettings.CurrentDayPlannerCellWidth;
	private boolean _currentDate;
	private RectF _headerCornerRect = new RectF(0, 0, PlannerViewSettings.IndicatorHeaderRoundRadius, PlannerViewSettings.IndicatorHeaderRoundRadius);
	private final ImageView _image;
	private boolean _inSelectedColumn;
	private boolean _inSelectedRow;
	/**
	 * Drawn in insertion order on every onDraw; entries are neither checked for duplicates nor
	 * removed except by clearPlannerCellIndicators.
	 */
	private List<PlannerCellIndicator> _plannerCellIndicators = new ArrayList<PlannerCellIndicator>();
	private Path _indicatorPath;
	private String _plannerHeaderTextForNullDate = DefaultPlannerHeaderTextForNullData;
	private PlannerPeriodViewType _plannerPeriodViewType;
	private Date _dateStart;
	private Date _dateEnd;

	/**
	 * Built once by initializeBackground and restored by setStyleId(null).
	 */
	private StateListDrawable _defaultBackground;
	private Integer _styleId;
	private Drawable _styledBackgroundDrawable;
	/**
	 * Kept apart from the state list so setBackground(Integer) can tint the normal tiled state in
	 * place.
	 */
	private BitmapDrawable _normalStyledBackgroundDrawable;

	/**
	 * Kept so setBackground(Integer) can recolour the normal state of the plain background without
	 * rebuilding the state list.
	 */
	private ColorDrawable _defaultNormalColor;

	public PlannerCell(Context context, IColumnInfo columnInfo) {
		super(context, columnInfo, true);
		// The image view must exist before initialize runs, because initialize adds it as the only
		// child.
		_image = new ImageView(context);
		initialize();
	}

	/**
	 * No invalidate is called here, so a new indicator appears on the next redraw.
	 */
	public void addPlannerCellIndicator(PlannerCellIndicator plannerCellIndicator) {
		_plannerCellIndicators.add(plannerCellIndicator);
	}

	public void clearPlannerCellIndicators() {
		_plannerCellIndicators.clear();
	}

	public String getHeaderTextForNullDate() {
		return _plannerHeaderTextForNullDate;
	}

	/**
	 * A null argument is ignored and the previous text is kept.
	 */
	public void setHeaderTextForNullDate(String headerText) {
		if (headerText != null) {
			_plannerHeaderTextForNullDate = headerText;
		}
	}

	public PlannerPeriodViewType getPlannerPeriodViewType() {
		return _plannerPeriodViewType;
	}

	public Integer getStyleId() {
		return _styleId;
	}

	/**
	 * A null id restores the plain background; any other id switches to the tiled bitmap
	 * background, which is built on first use and reused after. The id value itself is not read
	 * again here.
	 */
	public void setStyleId(Integer styleId) {
		this._styleId = styleId;

		if (this._styleId == null) {
			setBackground(_defaultBackground);
		} else {
			if (_styledBackgroundDrawable == null) {
				initializeStyledBackground();
			}

			setBackground(_styledBackgroundDrawable);
		}
	}

	/**
	 * The state list is created only on the first call; later calls reapply the same drawable, so
	 * any tint set through setBackground(Integer) survives.
	 */
	@Override
	public void initializeBackground() {
		if (_defaultBackground == null) {
			_defaultNormalColor = new ColorDrawable(PlannerViewSettings.DefaultPlannerViewBackground);
			_defaultBackground = createBackgroundStateDrawable(new ColorDrawable(-2168328), _defaultNormalColor);
		}
		setBackground(_defaultBackground);
	}

	public boolean isCurrentDate() {
		return _currentDate;
	}

	public void setCurrentDate(boolean currentDate) {
		this._currentDate = currentDate;
	}

	public boolean isInSelectedColumn() {
		return _inSelectedColumn;
	}

	/**
	 * Only a real change does anything: it clears the row flag, so a cell is never framed as both
	 * row and column, and it requests a redraw. Setting the same value again leaves the row flag
	 * untouched.
	 */
	public void setInSelectedColumn(boolean inSelectedColumn) {
		boolean inSelectedColumnChaged = _inSelectedColumn != inSelectedColumn;
		_inSelectedColumn = inSelectedColumn;
		if (inSelectedColumnChaged) {
			_inSelectedRow = false;
			invalidate();
		}
	}

	@Override
	public boolean isInSelectedRow() {
		return _inSelectedRow;
	}

	@Override
	public void setInSelectedRow(boolean inSelectedRow) {
		// Mirrors setInSelectedColumn: a change clears the column flag and redraws the cell.
		boolean inSelectedRowChanged = _inSelectedRow != inSelectedRow;
		_inSelectedRow = inSelectedRow;
		if (inSelectedRowChanged) {
			_inSelectedColumn = false;
			invalidate();
		}
	}

	/**
	 * A colour multiplies into the tiled drawable and replaces the plain drawable's colour; null
	 * removes the tint and restores the default colour. A drawable that has not been created yet
	 * is skipped, so a colour set before initialization is not applied to it later.
	 */
	public void setBackground(Integer color) {
		if (color != null) {
			if (_normalStyledBackgroundDrawable != null) {
				_normalStyledBackgroundDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}

			if (_defaultNormalColor != null) {
				_defaultNormalColor.setColor(color);
			}
		} else {
			if (_normalStyledBackgroundDrawable != null) {
				_normalStyledBackgroundDrawable.clearColorFilter();
			}

			if (_defaultNormalColor != null) {
				_defaultNormalColor.setColor(PlannerViewSettings.DefaultPlannerViewBackground);
			}
		}
	}

	public void
			setBeginDate(Date beginDate) {
		this._beginDate = beginDate;
	}

	public void setBitmap(Bitmap image) {
		_image.setImageBitmap(image);
	}

	public void setDateEnd(Date dateEnd) {
		this._dateEnd = dateEnd;
	}

	public void setDateStart(Date dateStart) {
		this._dateStart = dateStart;
	}

	/**
	 * The type must not be null, because the switch dereferences it. Weekly view uses the standard
	 * width when showWeekNumber equals 1 and the weekly width otherwise; monthly uses the standard
	 * width for both fields; any other type keeps the standard width but gives today's column the
	 * wider current-day width.
	 */
	public void setPlannerPeriodViewType(PlannerPeriodViewType plannerPeriodViewType, int showWeekNumber) {
		_plannerPeriodViewType = plannerPeriodViewType;
		switch (_plannerPeriodViewType) {
		case Weekly:
			if (showWeekNumber == WeeklyISOPlannerViewPresentation) {
				_currentPeriodCellWidth = PlannerViewSettings.PlannerCellWidth;
				_cellWidth = PlannerViewSettings.PlannerCellWidth;
			} else {
				_currentPeriodCellWidth = PlannerViewSettings.PlannerWeeklyCellWidth;
				_cellWidth = PlannerViewSettings.PlannerWeeklyCellWidth;
			}
			break;

		case Monthly:
			_currentPeriodCellWidth = PlannerViewSettings.PlannerCellWidth;
			_cellWidth = PlannerViewSettings.PlannerCellWidth;
			break;

		default:
			_currentPeriodCellWidth = PlannerViewSettings.CurrentDayPlannerCellWidth;
			_cellWidth = PlannerViewSettings.PlannerCellWidth;
			break;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The base class draws first, so the separators, indicators and frame below end up on top
		// of the background.
		super.onDraw(canvas);

		int w = this.getWidth();
		int h = this.getHeight();

		// Drawing works in the clip rectangle, so l and r are its edges rather than 0 and the view
		// width.
		canvas.getClipBounds(_bounds);

		int l = _bounds.left;
		int r = _bounds.right;

		// A separator is left out on the edge where the selection frame is drawn: a selected row
		// gets bars at the top and bottom, a selected column gets bars at the left and right.
		if (!_inSelectedRow) {
			canvas.drawLine(l, _bounds.bottom - 1, r, _bounds.bottom - 1, _borderPaint);
		}

		if (!_inSelectedColumn) {
			canvas.drawLine(r - 1, _bounds.top, r - 1, _bounds.bottom, _borderPaint);
		}

		int x1, x2, y1, y2, offsetX, offsetY, lengthX;
		float columnWidth, width;
		for (PlannerCellIndicator plannerCellIndicator : _plannerCellIndicators) {
			width = _bounds.width();
			columnWidth = (r - l);
			// Each percentage trims its own side of the column. Example: l = 0, r = 100, start 0.2
			// and end 0.1 give offsetX 20 and lengthX 90, so x2 is 89 and the midpoint passed on
			// is (20 + 90) / 2 - 1 = 54.
			offsetX = l + (int) (plannerCellIndicator.getPeriodPercentStart() * columnWidth);
			lengthX = r - (int) (plannerCellIndicator.getPeriodPercentEnd() * columnWidth);

			// The bar, IndicatorHeight tall, is centred vertically in the bounds; its label tab
			// later rises above y1.
			offsetY = _bounds.top + _bounds.height() / 2 - PlannerViewSettings.IndicatorHeight / 2;

			x1 = offsetX;
			x2 = lengthX - 1;
			y1 = offsetY;
			y2 = offsetY + PlannerViewSettings.IndicatorHeight;

			// The sixth argument is the bar's horizontal midpoint, used as the x where the outline
			// path starts and ends. The bounds width arrives in drawIndicator as columnWidth.
			drawIndicator(canvas, x1, x2, y1, y2, ((x1 + lengthX) / 2) - 1, width, plannerCellIndicator);
		}

		// The 3-pixel selection bars are drawn last, so they cover any indicator that reaches the
		// cell edge.
		if (_inSelectedColumn) {
			canvas.drawRect(0, 0, 3, h, _selectionPaint);
			canvas.drawRect(w - 3, 0, w, h, _selectionPaint);
		} else if (_inSelectedRow) {
			canvas.drawRect(0, 0, w, 3, _selectionPaint);
			canvas.drawRect(0, h - 3, w, h, _selectionPaint);
		}
	}

	/**
	 * Truncates to local midnight, so later comparisons and millisecond differences count whole
	 * days.
	 */
	private void clearTime(Calendar value) {
		value.set(Calendar.HOUR_OF_DAY, 0);
		value.set(Calendar.MINUTE, 0);
		value.set(Calendar.SECOND, 0);
		value.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * StateListDrawable uses the first state set that matches, and the empty set matches every
	 * state, so the pressed entry has to be added first.
	 */
	private StateListDrawable createBackgroundStateDrawable(Drawable pressed, Drawable normal) {
		StateListDrawable resultDrawable = new StateListDrawable();
		resultDrawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		resultDrawable.addState(new int[] {}, normal);

		return resultDrawable;
	}

	/**
	 * Works in whole days. It finds whether the indicator starts or ends inside this column,
	 * converts the label width into a header length in days, and centres that header on the
	 * indicator. It then decides which header edges fall in the column, traces one closed outline
	 * for the bar and its tab, strokes or fills it, and draws the label. It reads _dateStart and
	 * _dateEnd, so both must be set before the cell draws any indicator.
	 */
	private void drawIndicator(Canvas canvas, int startIndicatorXPos, int endIndicatorXPos, int startIndicatorYPos, int endIndicatorYPos,
			int middleIndicatorYPos, float columnWidth, PlannerCellIndicator plannerCellIndicator) {

		_indicatorStartDate.setTimeInMillis(plannerCellIndicator.getIndicatorStartDate().getMillis());
		clearTime(_indicatorStartDate);
		_indicatorEndDate.setTimeInMillis(plannerCellIndicator.getIndicatorEndDate().getMillis());
		clearTime(_indicatorEndDate);

		boolean indicatorSatisfied = plannerCellIndicator.isIndicatorSatisfied();
		boolean satysfiedByCurrentUserVisit = plannerCellIndicator.isSatysfiedByCurrentUserVisit();
		String indicatorLabelText = plannerCellIndicator.getIndicatorLabelText();

		boolean isShortDate = plannerCellIndicator.isShortDate();

		// If the indicator starts on or after the column start, its left end lies in this cell and
		// gets rounded corners; otherwise the bar continues from an earlier column and its left
		// side stays square. isDayLast does the same for the right end.
		boolean isDayFirst = _indicatorStartDate.getTime().compareTo(_dateStart.toDate()) >= 0 ? true : false;
		boolean isDayLast = _indicatorEndDate.getTime().compareTo(_dateEnd.toDate()) <= 0 ? true : false;

		// The number of days one column spans: 1 in the day view, 7 in the week view, and anything
		// else is handled as a month further down.
		float periodLength = plannerCellIndicator.getPeriodLength();
		int periodLengthInt = (int) periodLength;

		_calculationCurrentColumnDate.setTimeInMillis(_dateStart.getMillis());
		// Trims the column window by the indicator's percentages, truncated to whole days.
		// Example: periodLength 30 and start percent 0.5 move the window start 15 days later; end
		// percent 0.1 moves the window end 3 days earlier.
		_calculationCurrentColumnDate.add(Calendar.DAY_OF_MONTH, (int) (plannerCellIndicator.getPeriodPercentStart() * periodLength));
		_calculationCurrentColumnDateEnd.setTimeInMillis(_dateEnd.getMillis());
		_calculationCurrentColumnDateEnd.add(Calendar.DAY_OF_MONTH, (int) (-plannerCellIndicator.getPeriodPercentEnd() * periodLength));
		_calculationStartHeaderDate.setTime(_indicatorStartDate.getTime());
		_calculationEndHeaderDate.setTime(_indicatorStartDate.getTime());

		clearTime(_calculationCurrentColumnDate);
		clearTime(_calculationCurrentColumnDateEnd);
		clearTime(_calculationStartHeaderDate);
		clearTime(_calculationEndHeaderDate);

		long millisStart = _indicatorStartDate.getTimeInMillis();
		long millisEnd = _indicatorEndDate.getTimeInMillis();
		long millisRange = millisEnd - millisStart;
		// Rounding to whole days absorbs a daylight saving hour, so this is a whole, inclusive day
		// count. A same-day indicator gives 1, and one running Monday to Wednesday gives 3.
		int indicatorLengthInDays = (int) Math.round(millisRange / 86400000.0) + 1;
			// Days per column used for the conversion, plus a padding in days added around the
			// label: none for a day column, one day for a week, and four days against a fixed
			// 30-day month.
			float daysLengthInColumnFixed;
			float afterPointValue = 0.0f;
			switch (periodLengthInt) {
			case 1:
				daysLengthInColumnFixed = periodLength;
				break;

			case 7:
				daysLengthInColumnFixed = periodLength;
				afterPointValue = 1.0f;
				break;

			default:
				daysLengthInColumnFixed = 30.0f;
				afterPointValue = 4.0f;
				break;
			}

			float headerTextWidth = _textPaint.measureText(indicatorLabelText);

			float paddingWidth;

			if (periodLengthInt == 1) {
				// Converts the label's pixel width into a fraction of a column. In the day view
				// one column is one day, so the reference day width is used. Example: a 60 px
				// label over a 40 px cell gives 1.5, so 1.5 days.
				paddingWidth = headerTextWidth / _cellWidth;
			} else {
				paddingWidth = headerTextWidth / columnWidth;
			}

			// Example for the week view: a 40 px label in a 140 px column gives 40 / 140 × 7 = 2,
			// plus one day of padding, so paddingDays is 3.
			float paddingDays = afterPointValue + (paddingWidth * daysLengthInColumnFixed);
			float headerDaysLength;

			// The padded label length is kept when the indicator is at least that long, or shorter
			// than one period (capped at 28 days). Otherwise the header is the indicator length
			// less the padding. Example: in a 30-day month with paddingDays 35, a 30-day indicator
			// gives 30 - 4 = 26.
			if ((indicatorLengthInDays >= paddingDays) || (indicatorLengthInDays < Math.min(periodLengthInt, 28))) {
				headerDaysLength = paddingDays;
			} else {
				headerDaysLength = indicatorLengthInDays - afterPointValue;
			}

			int headerLength;
			switch (periodLengthInt) {
			case 1:
				// Day view: a header of up to two days becomes one day for short dates and two
				// days otherwise; longer headers round up to whole days.
				if (headerDaysLength <= 2 * daysLengthInColumnFixed) {
					headerLength = isShortDate ? (int) daysLengthInColumnFixed : 2 * (int) daysLengthInColumnFixed;
				} else {
					headerLength = (int) Math.ceil(headerDaysLength);
				}

				break;
			case 7:
				// Week and month views round the header up to whole days; a header of no positive
				// length falls back to a short fixed length that never exceeds the indicator.
				if (headerDaysLength <= 0) {
					headerLength = isShortDate ? Math.min(5, indicatorLengthInDays) : Math.min(10, indicatorLengthInDays);
				} else {
					headerLength = (int) Math.ceil(headerDaysLength);
				}
				break;
			default:
				if (headerDaysLength < 0) {
					headerLength = isShortDate ? Math.min(10, indicatorLengthInDays) : Math.min(20, indicatorLengthInDays);
				} else {
					headerLength = (int) Math.ceil(headerDaysLength);
				}
				break;
			}

			// Centres the header on the indicator with integer division. Example: a 10-day
			// indicator with a 4-day header gives 3, so the header covers days 3 to 6 from the
			// start. A longer header gives a negative shift: 3 and 5 give -1.
			int daysHeaderFromStart = (indicatorLengthInDays - headerLength) / 2;

			_calculationStartHeaderDate.add(Calendar.DAY_OF_MONTH, daysHeaderFromStart);
			// The end is inclusive: start plus daysHeaderFromStart plus headerLength - 1. With the
			// example above, that is 3 + 4 - 1 = 6 days after the indicator start.
			_calculationEndHeaderDate.add(Calendar.DAY_OF_MONTH, daysHeaderFromStart + headerLength - 1);

			// Today at midnight in the default time zone, used to find the current-day column.
			Calendar currentDate = Calendar.getInstance();
			clearTime(currentDate);

			// Resets both corner rectangles to their full radius at the origin before this
			// indicator's offsetTo calls move them.
			_cornerRect.set(0, 0, PlannerViewSettings.IndicatorRoundRadius, PlannerViewSettings.IndicatorRoundRadius);
			_headerCornerRect.set(0, 0, PlannerViewSettings.IndicatorHeaderRoundRadius, PlannerViewSettings.IndicatorHeaderRoundRadius);

			// Keep the header centered over the indicator when the remaining days are odd
			if ((periodLengthInt > 1) && ((indicatorLengthInDays - headerLength) % 2 != 0) && (indicatorLengthInDays > headerLength)) {
				// Example: a 10-day indicator with a 3-day header leaves 7 days, an odd number, so
				// the header grows to 4 days and its end moves one day later.
				headerLength++;
				_calculationEndHeaderDate.add(Calendar.DAY_OF_MONTH, 1);
			}

			// In the day view, if the indicator and header lengths differ in parity, the header
			// cannot sit centred on whole days. It is stretched by one day here, and the label is
			// later shifted by half a day. Example: a 3-day indicator with a 2-day header.
			boolean isHalfHeader = ((periodLengthInt == 1) && (indicatorLengthInDays % 2 != headerLength % 2)) ? true : false;

			if (isHalfHeader && (periodLengthInt == 1)) {
				_calculationEndHeaderDate.add(Calendar.DAY_OF_MONTH, 1);
			}

			long millisCurrentDate = currentDate.getTimeInMillis();
			millisStart = _calculationCurrentColumnDate.getTimeInMillis();
			millisEnd = _calculationCurrentColumnDateEnd.getTimeInMillis();
			long millisHeaderStart = _calculationStartHeaderDate.getTimeInMillis();
			long millisHeaderEnd = _calculationEndHeaderDate.getTimeInMillis();

			// firstPart means this column's window contains the header's first day, lastPart means
			// it contains the last day, and centerPart means the column lies strictly inside the
			// header. A 4-day header inside one weekly column sets both firstPart and lastPart.
			boolean firstPart = ((millisStart <= millisHeaderStart) && (millisEnd >= millisHeaderStart)) ? true : false;
			boolean centerPart = ((millisStart > millisHeaderStart) && (millisEnd < millisHeaderEnd)) ? true : false;
			boolean lastPart = ((millisStart <= millisHeaderEnd) && (millisEnd >= millisHeaderEnd)) ? true : false;
			// A header longer than the indicator is never drawn, whichever column it falls in.
			boolean showHeader = (indicatorLengthInDays >= headerLength) && (firstPart || centerPart || lastPart);

			// True when today falls within the header's day range; the day view uses it to shift
			// the label for the wider current-day cell.
			boolean currentDateInside = ((millisCurrentDate >= millisHeaderStart) && (millisCurrentDate <= millisHeaderEnd)) ? true : false;

			if (periodLengthInt > 1) {
				// In week and month views, the tab covers only part of the bar top when the header
				// starts after this column's start, in the column holding its first day, or ends
				// before this column's end, in the column holding its last day.
				isHalfHeader = ((firstPart && (millisStart < millisHeaderStart)) || (lastPart && (millisEnd > millisHeaderEnd))) ? true : false;
			}

			_indicatorPath = new Path();

			// Outline coordinates; the corner rectangles are used by arcTo
			int top = startIndicatorYPos;
			int topRoundRect = top + PlannerViewSettings.IndicatorRoundRadius;
			// The label tab rises IndicatorHeaderHeight above the bar top, so the outline reaches
			// above the y1 passed in from onDraw.
			int topHeader = top - PlannerViewSettings.IndicatorHeaderHeight;
			int topHeaderRoundRect = topHeader + PlannerViewSettings.IndicatorHeaderRoundRadius;
			int left = startIndicatorXPos;
			int startLeftRoundRect = left + PlannerViewSettings.IndicatorRoundRadius;
			int bottom = endIndicatorYPos;
			int bottomRoundRect = bottom - PlannerViewSettings.IndicatorRoundRadius;
			int right = endIndicatorXPos;
			int endRightRoundRect = right - PlannerViewSettings.IndicatorRoundRadius;
			int headerRight = right - PlannerViewSettings.IndicatorHeaderRoundRadius;

			// In the day view, a partial tab is split at the bar midpoint. In longer periods, its
			// left edge sits in proportion to the days from the column start to the header start.
			int halfHeaderLeft = middleIndicatorYPos;

			if (periodLengthInt > 1) {
				// The long division truncates to whole days before the float conversion. Example:
				// a 140 px week column with the header starting two days in gives left + 140 × 2 /
				// 7 = left + 40.
				float dayDiff = (millisHeaderStart - millisStart) / 86400000L;
				float colRatio = dayDiff / periodLength;
				halfHeaderLeft = left + (int) (columnWidth * colRatio);
			}

			int halfHeaderRight = middleIndicatorYPos;

			if (periodLengthInt > 1) {
				// The right edge of a partial tab, measured back from the bar's right end by the
				// days from the header end to the column end.
				float dayDiff = (millisEnd - millisHeaderEnd) / 86400000L;
				float colRatio = dayDiff / periodLength;
				halfHeaderRight = right - (int) (columnWidth * colRatio);
			}

			int halfHeaderRightRoundRect = halfHeaderRight - PlannerViewSettings.IndicatorHeaderRoundRadius;

			// Every branch starts here and traces left along the bottom, up the left side, across
			// the top and down the right side, then returns to this point before close.
			_indicatorPath.moveTo(middleIndicatorYPos, bottom);

			// There are four shapes: both ends in this column give rounded corners on both sides;
			// only the start gives a rounded left end and a square, open right; only the end gives
			// the mirror; neither gives a square middle piece. Each shape has a tab variant.
			if (isDayFirst && isDayLast) {
				_indicatorPath.lineTo(startLeftRoundRect, bottom);
				_cornerRect.offsetTo(left, bottomRoundRect);
				_indicatorPath.arcTo(_cornerRect, 90.0f, 90.0f);

				// Left line
				if (showHeader) {

					// A partial tab: the outline follows the bar top to halfHeaderLeft, rises to
					// the tab height, crosses to halfHeaderRight with rounded tab corners, and
					// drops back to the bar top.
					if (isHalfHeader) {
						_indicatorPath.lineTo(left, topRoundRect);
						_cornerRect.offsetTo(left, top);
						_indicatorPath.arcTo(_cornerRect, 180.0f, 90.0f);
						_indicatorPath.lineTo(halfHeaderLeft, top);
						_indicatorPath.lineTo(halfHeaderLeft, topHeaderRoundRect);
						_headerCornerRect.offsetTo(halfHeaderLeft, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);

						_indicatorPath.lineTo(halfHeaderRightRoundRect, topHeader);
						_headerCornerRect.offsetTo(halfHeaderRightRoundRect, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
						_indicatorPath.lineTo(halfHeaderRight, top);
						_indicatorPath.lineTo(endRightRoundRect, top);
						_cornerRect.offsetTo(endRightRoundRect, top);
						_indicatorPath.arcTo(_cornerRect, 270.0f, 90.0f);
					} else {
						// A full-width tab: the whole top is raised to the tab height, and its
						// corners use the tab radius.
						_indicatorPath.lineTo(left, topHeaderRoundRect);
						_headerCornerRect.offsetTo(left, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);

						// Top line
						_indicatorPath.lineTo(headerRight, topHeader);
						_headerCornerRect.offsetTo(headerRight, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
					}
				} else {
					_indicatorPath.lineTo(left, topRoundRect);
					_cornerRect.offsetTo(left, top);
					_indicatorPath.arcTo(_cornerRect, 180.0f, 90.0f);
					_indicatorPath.lineTo(endRightRoundRect, top);
					_cornerRect.offsetTo(endRightRoundRect, top);
					_indicatorPath.arcTo(_cornerRect, 270.0f, 90.0f);
				}

				// Right line
				_indicatorPath.lineTo(right, bottomRoundRect);
				_cornerRect.offsetTo(endRightRoundRect, bottomRoundRect);
				_indicatorPath.arcTo(_cornerRect, 0.0f, 90.0f);
				_indicatorPath.lineTo(middleIndicatorYPos, bottom);
			} else if (isDayFirst) {
				// Head of the line
				_indicatorPath.lineTo(startLeftRoundRect, bottom);
				_cornerRect.offsetTo(left, bottomRoundRect);
				_indicatorPath.arcTo(_cornerRect, 90.0f, 90.0f);

				// Left line
				if (showHeader) {

					if (isHalfHeader) {
						_indicatorPath.lineTo(left, topRoundRect);
						_cornerRect.offsetTo(left, top);
						_indicatorPath.arcTo(_cornerRect, 180.0f, 90.0f);
						_indicatorPath.lineTo(halfHeaderLeft, top);
						_indicatorPath.lineTo(halfHeaderLeft, topHeaderRoundRect);
						_headerCornerRect.offsetTo(halfHeaderLeft, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);
					} else {
						_indicatorPath.lineTo(left, topHeaderRoundRect);
						_headerCornerRect.offsetTo(left, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);
					}

					// Top line
					_indicatorPath.lineTo(right, topHeader);
				} else {
					_indicatorPath.lineTo(left, topRoundRect);
					_cornerRect.offsetTo(left, top);
					_indicatorPath.arcTo(_cornerRect, 180.0f, 90.0f);
					_indicatorPath.lineTo(right, top);
				}

				// Right line
				_indicatorPath.lineTo(right, bottom);
				_indicatorPath.lineTo(middleIndicatorYPos, bottom);
			} else if (isDayLast) {
				// Head of the line
				_indicatorPath.lineTo(left, bottom);

				// Left line
				if (showHeader) {
					// The tab starts flush at the square left edge, because the label continues
					// from the previous column.
					_indicatorPath.lineTo(left, topHeader);

					if (isHalfHeader) {
						_indicatorPath.lineTo(halfHeaderRightRoundRect, topHeader);
						_headerCornerRect.offsetTo(halfHeaderRightRoundRect, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
						_indicatorPath.lineTo(halfHeaderRight, top);
						_indicatorPath.lineTo(endRightRoundRect, top);
						_cornerRect.offsetTo(endRightRoundRect, top);
						_indicatorPath.arcTo(_cornerRect, 270.0f, 90.0f);
					} else {
						_indicatorPath.lineTo(headerRight, topHeader);
						_headerCornerRect.offsetTo(headerRight, topHeader);
						_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
					}
				} else {
					_indicatorPath.lineTo(left, top);

					// Top line
					_indicatorPath.lineTo(endRightRoundRect, top);
					_cornerRect.offsetTo(endRightRoundRect, top);
					_indicatorPath.arcTo(_cornerRect, 270.0f, 90.0f);
				}

				// Right line
				_indicatorPath.lineTo(right, bottomRoundRect);
				_cornerRect.offsetTo(endRightRoundRect, bottomRoundRect);
				_indicatorPath.arcTo(_cornerRect, 0.0f, 90.0f);
				_indicatorPath.lineTo(middleIndicatorYPos, bottom);
			} else {
				// Head of the line
				_indicatorPath.lineTo(left, bottom);

				// Left line
				if (showHeader) {
					// For a middle piece, the tab's shape depends on which header edges fall here:
					// both give a closed tab, only the first gives the tab's left corner and then
					// runs to the right edge, only the last starts at the left edge at tab height,
					// and neither gives a tab across the whole width.
					if (firstPart && lastPart) {

						if (isHalfHeader) {
							_indicatorPath.lineTo(left, top);
							_indicatorPath.lineTo(halfHeaderLeft, top);
							_indicatorPath.lineTo(halfHeaderLeft, topHeaderRoundRect);
							_headerCornerRect.offsetTo(halfHeaderLeft, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);

							_indicatorPath.lineTo(halfHeaderRightRoundRect, topHeader);
							_headerCornerRect.offsetTo(halfHeaderRightRoundRect, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
							_indicatorPath.lineTo(halfHeaderRight, top);
							_indicatorPath.lineTo(right, top);
						} else {
							_indicatorPath.lineTo(left, topHeaderRoundRect);
							_headerCornerRect.offsetTo(left, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);

							// Top line
							_indicatorPath.lineTo(headerRight, topHeader);
							_headerCornerRect.offsetTo(headerRight, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
						}
					} else if (firstPart) {
						if (isHalfHeader) {
							_indicatorPath.lineTo(left, top);
							_indicatorPath.lineTo(halfHeaderLeft, top);
							_indicatorPath.lineTo(halfHeaderLeft, topHeaderRoundRect);
							_headerCornerRect.offsetTo(halfHeaderLeft, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);
							_indicatorPath.lineTo(right, topHeader);
						} else {
							_indicatorPath.lineTo(left, topHeaderRoundRect);
							_headerCornerRect.offsetTo(left, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 180.0f, 90.0f);
							// Top line
							_indicatorPath.lineTo(right, topHeader);
						}
					} else if (lastPart) {
						if (isHalfHeader) {
							_indicatorPath.lineTo(left, topHeader);
							_indicatorPath.lineTo(halfHeaderRightRoundRect, topHeader);
							_headerCornerRect.offsetTo(halfHeaderRightRoundRect, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
							_indicatorPath.lineTo(halfHeaderRight, top);
							_indicatorPath.lineTo(right, top);
						} else {
							_indicatorPath.lineTo(left, topHeader);
							_indicatorPath.lineTo(headerRight, topHeader);
							_headerCornerRect.offsetTo(headerRight, topHeader);
							_indicatorPath.arcTo(_headerCornerRect, 270.0f, 90.0f);
						}
					} else {
						_indicatorPath.lineTo(left, topHeader);
						// Top line
						_indicatorPath.lineTo(right, topHeader);
					}
					// Right line
					_indicatorPath.lineTo(right, bottom);
					_indicatorPath.lineTo(middleIndicatorYPos, bottom);
				} else {
					// Left line
					_indicatorPath.lineTo(left, top);
					// Top line
					_indicatorPath.lineTo(right, top);
					// Right line
					_indicatorPath.lineTo(right, bottom);
					_indicatorPath.lineTo(middleIndicatorYPos, bottom);
				}
			}

			_indicatorPath.close();

			// Outline-only indicators are stroked but not filled; the others are filled with
			// _indicatorPaint and then stroked. The border colour is set on every call, because
			// the paint keeps the colour from the previous indicator.
			_indicatorPaint.setAntiAlias(true);

			if (indicatorSatisfied) {
				_indicatorBorderPaint.setColor(satysfiedByCurrentUserVisit ? 0xFF75A100 : 0xFF945811);
			} else {
				canvas.drawPath(_indicatorPath, _indicatorPaint);
				_indicatorBorderPaint.setColor(0xFF75A100);
			}

			canvas.drawPath(_indicatorPath, _indicatorBorderPaint);

			if (isDayFirst && isDayLast) {
				// Adds vertical strokes one pixel inside each rounded end, starting at the tab top
				// when a full-width tab covers that edge and at the bar top otherwise.
				int firsLeftLineTopPos = showHeader && !isHalfHeader ? top - PlannerViewSettings.IndicatorHeaderHeight + 1 : top + 1;
				canvas.drawLine(left + 1, firsLeftLineTopPos, left + 1, bottom - 1, _indicatorBorderPaint);
				canvas.drawLine(right - 1, firsLeftLineTopPos, right - 1, bottom - 1, _indicatorBorderPaint);
			} else if (isDayFirst) {
				int firsLeftLineTopPos = showHeader && !isHalfHeader && firstPart ? top - PlannerViewSettings.IndicatorHeaderHeight + 1 : top + 1;
				canvas.drawLine(left + 1, firsLeftLineTopPos, left + 1, bottom - 1, _indicatorBorderPaint);
			} else if (isDayLast) {
				int firsLeftLineTopPos = showHeader && !isHalfHeader && lastPart ? top - PlannerViewSettings.IndicatorHeaderHeight + 1 : top + 1;
				canvas.drawLine(right - 1, firsLeftLineTopPos, right - 1, bottom - 1, _indicatorBorderPaint);
			} else {
				// A middle piece has no ends of its own, so only the tab's side edges are stroked,
				// and only in the column holding that header edge.
				if (!isHalfHeader) {
					int headPos = top - PlannerViewSettings.IndicatorHeaderHeight + 1;
					int tailPos = top + 1;

					if (firstPart) {
						canvas.drawLine(left + 1, headPos, left + 1, tailPos, _indicatorBorderPaint);
					}

					if (lastPart) {
						canvas.drawLine(right - 1, headPos, right - 1, tailPos, _indicatorBorderPaint);
					}
				}
			}

			if (showHeader) {
				// A partial tab gets a stroke on its inner edge: the left edge in the column
				// holding the header's first day, otherwise the right edge in the column holding
				// its last day.
				if (isHalfHeader) {
					int headPos = top - PlannerViewSettings.IndicatorHeaderHeight + 1;
					int tailPos = top + 1;

					if (firstPart) {
						canvas.drawLine(halfHeaderLeft + 1, headPos, halfHeaderLeft + 1, tailPos, _indicatorBorderPaint);
					} else if (lastPart) {
						canvas.drawLine(halfHeaderRight - 1, headPos, halfHeaderRight - 1, tailPos, _indicatorBorderPaint);
					}
				}
			}

			// On an open side, this paint covers the outline's vertical stroke with the fill
			// value, or with the default background value for outline-only indicators, so
			// neighbouring columns join without a seam.
			_indicatorColorPaint.setColor(indicatorSatisfied ? PlannerViewSettings.DefaultPlannerViewBackground : 0xFF9EC537);

			if (!isDayFirst) {
				canvas.drawLine(left + 1, showHeader && !firstPart ? top - PlannerViewSettings.IndicatorHeaderHeight + 1 : top + 1, left + 1,
						bottom - 1, _indicatorColorPaint);
			}

			if (!isDayLast) {
				int firsRightLineTopPos = showHeader && !lastPart ? top - PlannerViewSettings.IndicatorHeaderHeight + 1 : top + 1;

				if (indicatorSatisfied) {
					// The 2-pixel cover line centred at right - 1 reaches x = right, so the cell
					// separator at that x is drawn again first.
					canvas.drawLine(right, firsRightLineTopPos, right, bottom - 1, _borderPaint);
				}

				canvas.drawLine(right - 1, firsRightLineTopPos, right - 1, bottom - 1, _indicatorColorPaint);
			}

			if (showHeader) {
				float xOffsetA = 0;
				float lastPeriodLen = periodLength;
				// Whole days from the column start to the header start, truncated by the long
				// division; a half-width header in the day view moves half a day later.
				float daysFromStart = (_calculationStartHeaderDate.getTimeInMillis() - _dateStart.getMillis()) / 86400000L;

				if (periodLengthInt == 1 && isHalfHeader) {
					daysFromStart += 0.5f;
				}

				// Pozycja B - jesli headder spanuje z obszaren dnia aktualnego

				// The table stretches its columns to fill its width (BaseTableView.onMeasure), so the
				// day view's widths are taken at the scale this cell is drawn at.
				float dayScale = columnWidth / ((millisCurrentDate >= millisStart && millisCurrentDate <= millisEnd) ? _currentPeriodCellWidth : _cellWidth);
				// Width of one period in pixels: the whole column in week and month views, and one
				// reference day scaled to the real width in the day view. Example: a column of 80
				// px with a _cellWidth of 40 that is not today gives a scale of 2 and 80 px.
				float mainHeaderWidth = !(periodLengthInt == 1) ? columnWidth : _cellWidth * dayScale;
				float mainHeaderWidthInCurrentDateCell = columnWidth;

				// In the day view, when today falls within the header, the label shifts by half
				// the extra width of today's wider cell, to the left if today is before this
				// column's start. Example: 60 and 40 at scale 1 give ±10, with one more scaled
				// pixel to the left.
				if (((periodLengthInt == 1) && currentDateInside)) {
					float currentDayFromStart = (currentDate.getTimeInMillis() - _dateStart.getMillis()) / 86400000L;

					if (currentDayFromStart < 0) {
						xOffsetA = -(float) (_currentPeriodCellWidth - _cellWidth) * dayScale / 2 - DisplayMeasure.getInstance().scalePixelLength(1);
					} else {
						xOffsetA = (_currentPeriodCellWidth - _cellWidth) * dayScale / 2.0f;
					}
				} else {

					// A monthly header that starts outside this column's month is walked month by
					// month, using each month's real length and moving the label one column width
					// per whole month. Example: daysFromStart 40 with a 30-day period becomes 10,
					// and xOffsetA grows by one column.
					if (periodLengthInt >= 28) {
						if (daysFromStart != 0) {
							_calMonthPeriod.setTimeInMillis(_dateStart.getMillis());
							mainHeaderWidth = columnWidth;
							mainHeaderWidthInCurrentDateCell = columnWidth;

							if (daysFromStart != 0) {
								float daysFromStartSignum = Math.signum(daysFromStart);
								float daysFromStartAbs = Math.abs(daysFromStart);

								int correction = 0;
								// A header that starts before the column measures against the
								// previous month's length, because that month is the first one
								// crossed.
								if (daysFromStartSignum < 0) {
									correction = (int) daysFromStartSignum;
									_calMonthPeriod.add(Calendar.MONTH, correction);
									lastPeriodLen = _calMonthPeriod.getActualMaximum(Calendar.DAY_OF_MONTH);
								}

								if (daysFromStartAbs > lastPeriodLen) {
									while (daysFromStartAbs > lastPeriodLen) {
										daysFromStart -= daysFromStartSignum * lastPeriodLen;
										daysFromStartAbs -= lastPeriodLen;
										xOffsetA += daysFromStartSignum * mainHeaderWidthInCurrentDateCell;
										_calMonthPeriod.add(Calendar.MONTH, (int) daysFromStartSignum);
										lastPeriodLen = _calMonthPeriod.getActualMaximum(Calendar.DAY_OF_MONTH);
									}
								}
							}
						}
					}
				}

				// offset is the header's width in pixels and xOffsetB is where the header starts;
				// the label is centred inside the header. Example for a week: headerLength 3 and a
				// 140 px column give 60; daysFromStart 2 gives 40; a 40 px label then starts at 40
				// + 30 - 20 - 2 = 48 and ends at 90.
				float offset = (float) headerLength * mainHeaderWidth / daysLengthInColumnFixed;
				float xOffsetB = (daysFromStart / lastPeriodLen) * mainHeaderWidth;
				float xHeaderStart = xOffsetB + xOffsetA + (offset / 2) - (headerTextWidth / 2) - 2;
				float xHeaderEnd = xHeaderStart + headerTextWidth + 2;
				// The baseline sits two scaled pixels above the bar top, inside the raised tab.
				float y = top - DisplayMeasure.getInstance().scalePixelLength(2);

				// The text colour depends on whether the indicator is satisfied and on who
				// satisfied it, matching the outline chosen above.
				_textPaint.setColor(indicatorSatisfied ? satysfiedByCurrentUserVisit ? 0xFF5F8104 : 0xFF945811 : 0xFFFFFFFF);
				TextDrawer.drawText(canvas, indicatorLabelText, xHeaderStart, xHeaderEnd, y, _textPaint, true, offset);
			}
	}

	/**
	 * Runs once from the constructor. It leaves the image view as the only child, centred in the
	 * cell, and enables onDraw, which a ViewGroup otherwise skips.
	 */
	private void initialize() {
		_drawBorderLines = false;

		setWillNotDraw(false);

		this.removeAllViews();
		setReadOnly(false);
		setRequired(false);
		setGravity(Gravity.CENTER);
		addView(_image);

		_selectionPaint.setColor(0xFF26609F);
		_borderPaint.setColor(CustomColor.TableViewCellSeparatorColor);

		_indicatorPaint.setColor(0xFF9EC537);
		_indicatorPaint.setStyle(Paint.Style.FILL);
		_indicatorPaint.setAntiAlias(true);
		_indicatorBorderPaint.setColor(0xFF75A100);
		// The outline and cover paints are 2-pixel strokes; onDraw and drawIndicator place their
		// extra lines one pixel in from each edge to suit that width.
		_indicatorBorderPaint.setStyle(Paint.Style.STROKE);
		_indicatorBorderPaint.setStrokeWidth(2);
		_indicatorBorderPaint.setAntiAlias(true);
		_indicatorColorPaint.setStyle(Paint.Style.STROKE);
		_indicatorColorPaint.setStrokeWidth(2);
		_indicatorColorPaint.setAntiAlias(true);

		// The label size and shadow offsets are scaled for the display; the shadow layer uses a
		// transparent colour.
		_textPaint.setTextSize(DisplayMeasure.getInstance().scaleFontSize(8.0f));
		_textPaint.setAntiAlias(true);
		_textPaint.setColor(Color.WHITE);
		_textPaint.setTypeface(FontManager.getInstance().getFont(Typeface.BOLD));
		_textPaint.setShadowLayer(1, DisplayMeasure.getInstance().scalePixelLength(0.67f),
				DisplayMeasure.getInstance().scalePixelLength(0.67f), Color.TRANSPARENT);
	}

	/**
	 * Both states tile their bitmap in both directions, so the pattern fills any cell size; only
	 * the normal state is kept for tinting.
	 */
	private void initializeStyledBackground() {
		Bitmap bmp = BitmapManager.getInstance().getResourceBitmap(R.drawable.rao_pattern);
		_normalStyledBackgroundDrawable = new BitmapDrawable(bmp);
		_normalStyledBackgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		BitmapDrawable pressedDrawable = new BitmapDrawable(BitmapManager.getInstance().getResourceBitmap(R.drawable.rao_pattern_pressed));
		pressedDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		_styledBackgroundDrawable = createBackgroundStateDrawable(pressedDrawable, _normalStyledBackgroundDrawable);
	}
}
