/*
 * Draws the header strip above a week of calendar days. From top to bottom it shows a row of short
 * day names with day-of-month numbers, a bar with per-day event counts, a bar with per-day total
 * event time, then up to three half-height rows of all-day event bubbles, and a bottom line.
 * Callers supply data through setDayEventCounter, setDayEventTime, updateTotalTime and
 * setAllDayEvents, and both maps are keyed by the first ten characters of SqlDateFormatter's
 * output for each shown day. setAllDayEvents turns rows into day-index spans and resizes the view,
 * onLayout computes the column width and gives each kept event a row and coordinates, and onDraw
 * paints the rows in order. _today is recomputed by dateChanged and marks the column that gets the
 * today highlight in every row.
 */
package zallatia.controls.calendar.views.displayviews.week;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.drawer.GradientDrawer;
import zallatia.controls.calendar.items.AllDayEvent;
import zallatia.controls.calendar.items.AllDayEventComparator;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.IHeaderView;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WeekHeader extends View implements IHeaderView
{

	public WeekHeader(Context context, AttributeSet attrs, int defStyle, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context, attrs, defStyle);

		// All three constructors end here, so paints, data, height and the today column are set
		// before the first layout or draw.
		initialize(context, calendarPaints, calendarData);
	}

	public WeekHeader(Context context, AttributeSet attrs, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context, attrs);

		initialize(context, calendarPaints, calendarData);
	}

	public WeekHeader(Context context, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context);

		initialize(context, calendarPaints, calendarData);
	}

	@Override
	public void dateChanged()
	{
		// The today column depends on the first displayed day, so it is recomputed before the
		// redraw.
		setupToday();

		invalidate();
	}

	public void drawBackground(Canvas canvas)
	{
		Paint backgroundPaint = _calendarPaints.getDayNameBackgroundPaint();
		// Fills the whole canvas; every later row paints over this fill.
		canvas.drawPaint(backgroundPaint);
	}

	public void setAllDayEvents(List<DataRow> allDayEvents) throws Exception
	{
		setupAllDayEvents(allDayEvents);
	}

	public void setDayEventCounter(Map<String, Integer> dayEventCounterMap)
	{
		// Replaces the stored counts rather than merging, so no entries from a previous week
		// remain.
		_dayEventCounterMap.clear();
		_dayEventCounterMap.putAll(dayEventCounterMap);
	}

	public void setDayEventTime(Map<String, Long> dayEventTimeMap)
	{
		_dayEventTimeMap.clear();
		_dayEventTimeMap.putAll(dayEventTimeMap);
	}

	@Override
	public void updateTotalTime(String date, long value)
	{
		// Adds to any stored total; for example 1800000 ms already stored plus a value of 900000
		// gives 2700000, shown as 45m.
		Long dayDuration = _dayEventTimeMap.get(date);
		if (dayDuration == null)
		{
			_dayEventTimeMap.put(date, value);
		}
		else
		{
			_dayEventTimeMap.put(date, dayDuration + value);
		}

		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Each row returns the y where it ends, so the next row stacks below it; the all-day area
		// starts at the fixed Height plus two bars, which is where this stack ends.
		drawBackground(canvas);
		float nextY = drawWeekDays(canvas);
		nextY = drawSummaryBar(canvas, nextY);
		drawTimeBar(canvas, nextY);

		drawAllDayEvents(canvas);
		
		// Drawn last so it lies over any fill above it.
		drawBottomLine(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();

		int width = getWidth();
		// Days share the width left after the hour bar column; for example a width of 720 px, a 60
		// px hour bar and 7 days give about 94.3 px per day.
		_dayWidth = (width - HourBarWidth) / displayDaysInWeekCount;

		// Placement is rebuilt from scratch on each layout; the key x*7+y+1 stands for day x in
		// row y and stays unique because y stays below 7.
		_allDayEventsDisplayMatrix.clear();

		float beginY = Height + StaticBarHeight * 2;
		for (AllDayEvent item : _allDayEvents)
		{
			int begin = item.getBegin();
			int end = item.getEnd();

			// Find the first row in which every day of the event is still free
			int y = 0;
			for (int x = begin; x <= end; ++x)
			{
				// When the event would need more than the three shown rows, begin becomes -1 and
				// the event gets no new coordinates in this layout.
				if (y > MaxDisplayAllDayEvents - 1)
				{
					y = MaxDisplayAllDayEvents - 1;
					begin = -1;
					break;
				}

				if (_allDayEventsDisplayMatrix.get(x * 7 + y + 1, false))
				{
					// A clash restarts the scan at the event's first day one row lower, because
					// ++x turns begin-1 back into begin; for example, a span of days 2 to 4 with
					// day 3 taken in row 0 is checked again from day 2 in row 1.
					x = begin - 1;
					++y;
				}
			}

			if (begin >= 0)
			{
				for (int x = begin; x <= end; ++x)
				{
					// Marks every day of the span as taken in this row, so later events in sorted
					// order go below it.
					_allDayEventsDisplayMatrix.put(x * 7 + y + 1, true);
				}

				// Rows are half a bar high, so row 1 starts StaticBarHeight/2 below the top of the
				// area.
				float yDay = beginY + y * StaticBarHeight / 2;
				int dayCount = end - begin + 1;
				float beginX = HourBarWidth + begin * _dayWidth;
				float endX = beginX + dayCount * _dayWidth;
				
				// The bubble is inset by BoublePadding at the top and the bottom of its half row.
				float boubleBeginY = yDay + BoublePadding;
				float boubleEndY = yDay + StaticBarHeight / 2 - BoublePadding;
				item.setCoords(beginX, boubleBeginY, endX, boubleEndY);
			}
		}
	}

	private float drawAllDayEvents(Canvas canvas)
	{
		Paint backgroundPaint = _calendarPaints.getAllDayEventBackgroundPaint();

		int size = _allDayEvents.size();
		float endX = getRight();
		float beginY = (Height + StaticBarHeight * 2);
		// The backdrop height counts one half bar per kept event, not per occupied row.
		float endY = beginY + StaticBarHeight / 2 * size;

		canvas.drawRect(0.0f, beginY, endX, endY, backgroundPaint);

		for(AllDayEvent item: _allDayEvents)
		{
			// Each event draws itself at the coordinates set in onLayout.
			item.draw(canvas);
		}

		return endY;
	}

	private void drawBottomLine(Canvas canvas)
	{
		Paint linePaint = _calendarPaints.getLinePaint();

		// One pixel up keeps the line inside the view; the heights set in initialize and
		// setupAllDayEvents include one extra pixel.
		int bottom = getHeight() - 1;

		canvas.drawLine(0, bottom, getRight(), bottom, linePaint);
	}

	private float drawSummaryBar(Canvas canvas, float startY)
	{
		float nextY = startY;
		Paint backgroundPaint = _calendarPaints.getBackgroundPaint();

		canvas.drawRect(0, startY, getRight(), startY + StaticBarHeight, backgroundPaint);

		Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.tydzien_wizyta);
		icon = BitmapManager.getInstance().scaleBitmapToCurrentDensity(icon);

		int iconW = icon.getWidth();
		int iconH = icon.getHeight();

		// Centres the icon horizontally in the hour bar column and vertically in the bar.
		float iconLeft = HourBarWidth / 2 - iconW / 2;
		float iconTop = startY + (StaticBarHeight / 2 - iconH / 2);

		canvas.drawBitmap(icon, iconLeft, iconTop, bitmapPaint);

		GregorianCalendar currentDay = _calendarData.getFirstWeekDay();

		int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
		for (int i = 0; i < displayDaysInWeekCount; ++i)
		{
			// Map keys must match this ten-character prefix of the formatted date.
			String currentDateStr = SqlDateFormatter.format(new Date(currentDay.getTime())).substring(0, 10);
			Integer counter = _dayEventCounterMap.get(currentDateStr);

			float beginX = HourBarWidth + i * _dayWidth;

			float endX = beginX + _dayWidth;
			float beginY = startY;
			float endY = beginY + StaticBarHeight;
			
			nextY = endY;

			// The today column gets the same fill and side borders in this bar as in the time bar.
			if (_today != null && _today == i)
			{
				Paint linePaint = _calendarPaints.getHourLinePaint();

				Paint todayBackgroundPaint = _calendarPaints.getTodayBackgroundPaint();

				canvas.drawRect(beginX, beginY, endX, endY, todayBackgroundPaint);
				canvas.drawLine(beginX, beginY, beginX, endY, linePaint);
				canvas.drawLine(endX, beginY, endX, endY, linePaint);
			}

			if (counter != null && counter > 0)
			{
				Paint otherTextPaint = _calendarPaints.getWeekCountTextPaint();

				// The baseline sits one text size below the bar top, and the text is anchored
				// TextPadding in from the right edge of the column.
				canvas.drawText(counter.toString(), beginX + _dayWidth - TextPadding, startY + otherTextPaint.getTextSize(), otherTextPaint);
			}

			currentDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}

		return nextY;
	}

	private float drawTimeBar(Canvas canvas, float startY)
	{
		float nextY = startY;
		Paint backgroundPaint = _calendarPaints.getBackgroundPaint();

		canvas.drawRect(0, startY, getRight(), startY + StaticBarHeight, backgroundPaint);

		GregorianCalendar currentDay = _calendarData.getFirstWeekDay();

		Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.tydzien_czas);
		icon = BitmapManager.getInstance().scaleBitmapToCurrentDensity(icon);

		int iconW = icon.getWidth();
		int iconH = icon.getHeight();

		// An icon wider than the hour bar starts at its left edge and is drawn over the first day.
		float iconLeft = Math.max(0, HourBarWidth / 2 - iconW / 2);
		float iconTop = startY + (StaticBarHeight / 2 - iconH / 2);

		int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
		for (int i = 0; i < displayDaysInWeekCount; ++i)
		{
			String currentDateStr = SqlDateFormatter.format(new Date(currentDay.getTime())).substring(0, 10);
			Long counter = _dayEventTimeMap.get(currentDateStr);

			float beginX = HourBarWidth + i * _dayWidth;

			float endX = beginX + _dayWidth;
			float beginY = startY;
			float endY = beginY + StaticBarHeight;
			
			nextY = endY;

			if (_today != null && _today == i)
			{
				Paint linePaint = _calendarPaints.getHourLinePaint();

				Paint todayBackgroundPaint = _calendarPaints.getTodayBackgroundPaint();

				canvas.drawRect(beginX, beginY, endX, endY, todayBackgroundPaint);
				canvas.drawLine(beginX, beginY, beginX, endY, linePaint);
				canvas.drawLine(endX, beginY, endX, endY, linePaint);
			}

			if (counter != null && counter > 0)
			{
				Paint otherTextPaint = _calendarPaints.getWeekTimeTextPaint();

				// The baseline sits one text size above the bar bottom, moved down by TextPadding.
				float textY = endY + TextPadding - otherTextPaint.getTextSize();

				canvas.drawText(getTotalTimeText(counter), beginX + _dayWidth - TextPadding, textY, otherTextPaint);
			}

			currentDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}

		// The icon is drawn after the columns, so it stays visible over any column fill it
		// overlaps.
		canvas.drawBitmap(icon, iconLeft, iconTop, bitmapPaint);

		return nextY;
	}

	private float drawWeekDays(Canvas canvas)
	{
		// Day indices follow the Calendar constants from 1 (Sunday) to 7 (Saturday), as
		// DateUtils.getDayOfWeekString expects.
		int nameDayIndex = _calendarData.getFirstDayOfWeek();

		GregorianCalendar day = _calendarData.getFirstWeekDay();

		String dayName;
		int dayNumber;
		float currentX = HourBarWidth;
		float currentY = 0.0f;
		
		int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
		int daysInWeek = _calendarData.getDaysInWeek();

		
		float nextY = currentY + Height;
		
		
		for (int i = 0; i < displayDaysInWeekCount; ++i)
		{
			dayName = DateUtils.getDayOfWeekString(nameDayIndex, DateUtils.LENGTH_SHORTEST);
			dayNumber = day.get(GregorianCalendar.DAY_OF_MONTH);

			float nextX = currentX + _dayWidth;

			Paint textPaint;
			if (_today != null && _today == i)
			{
				textPaint = _calendarPaints.getTodayTextNamePaint();

				Paint todayBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				int beginColor = _calendarPaints.getTodayGradientBeginColor();
				int endColor = _calendarPaints.getTodayGradientEndColor();
				// The gradient runs from y 0 to Height, which is the height of the day-name row.
				LinearGradient linearGradient = GradientDrawer.createLinearGradient(0, Height, beginColor, endColor);

				todayBackgroundPaint.setShader(linearGradient);

				canvas.drawRect(currentX, currentY, nextX, nextY, todayBackgroundPaint);
			}
			else
			{
				textPaint = _calendarPaints.getDayTextNamePaint();
			}

			float fontSize = textPaint.getTextSize();
			// The baseline is half the font size below the row middle, which roughly centres the
			// text vertically.
			float textHeight = Height / 2 + (fontSize / 2);

			StringBuilder displayName = new StringBuilder(dayName);
			// The shortest day name is followed directly by the day number, with no space between
			// them.
			displayName.append(dayNumber);

			String text = displayName.toString();
			float textX = nextX - TextPadding;
			float textY = currentY + textHeight;
			canvas.drawText(text, textX, textY, textPaint);

			currentX = nextX;
			// Wraps within 1..daysInWeek; with 7 days, index 7 becomes 1 and index 3 becomes 4.
			nameDayIndex = nameDayIndex % daysInWeek + 1;

			day.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}

		return nextY;
	}
	
	private String getTotalTimeText(Long time)
	{
		StringBuilder result = new StringBuilder();

		// The time is in milliseconds and seconds are dropped; for example 5400000 gives 1 hour
		// and 90 % 60 = 30 minutes, so "1h 30m". An exact hour gives "1h " with a trailing space,
		// and anything under a minute gives an empty string.
		long hours = time / 3600000;
		long minutes = time / 60000 % 60;
		if (hours > 0)
		{
			result.append(hours);
			result.append("h ");
		}

		if (minutes > 0)
		{
			result.append(minutes);
			result.append("m");
		}

		return result.toString();
	}

	private void initialize(Context context, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;
		
		setWillNotDraw(false);

		// The starting height has no all-day rows: the day-name row, two bars and one pixel.
		float height = Height + StaticBarHeight * 2 + 1;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)height));

		// Must run after _calendarData is set, because setupToday reads it.
		dateChanged();
	}

	private void setupAllDayEvents(List<DataRow> allDayEvents) throws Exception
	{ 
		Resources resources = getResources();
		Context context = getContext();

		int size = allDayEvents.size();

		List<AllDayEvent> tmpEvents = new ArrayList<AllDayEvent>(size);

		int [] dayCounter = new int[7];

		for (int i = 0; i < size; ++i)
		{
			DataRow item = allDayEvents.get(i);
			// Only the date part is kept, so the times inside start and end are ignored.
			String startDateString = item.getValueAsString("StartDate").substring(0, 10);
			String endDateString = item.getValueAsString("EndDate").substring(0, 10);

			Date startDate = SqlDateFormatter.parse(startDateString);
			Date endDate = SqlDateFormatter.parse(endDateString);

			GregorianCalendar currentDay = _calendarData.getFirstWeekDay();
			Integer begin = null;
			Integer lastEnd = null;

			int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
			for (int j = 0; j < displayDaysInWeekCount; ++j) 
			{
				Date currentDate = new Date(currentDay.getTime());
				// Inclusive on both ends: a shown day belongs to the event when start <= day <=
				// end, so a longer event is clipped to the shown days.
				if (!startDate.after(currentDate) && !endDate.before(currentDate))
				{
					if(begin == null)
					{
						begin = j;
					}
					lastEnd = j;
				}

				currentDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}


			// Events that fall on no shown day are dropped.
			if(begin != null)
			{
				String header = item.getValueAsString("Header");
				AllDayEvent allDayEvent = new AllDayEvent(context, resources, _calendarPaints, header, begin, lastEnd);
				tmpEvents.add(allDayEvent);
			}	
		}

		// Sorting comes before the cap, so the comparator decides which events are kept and placed
		// first.
		Collections.sort(tmpEvents, new AllDayEventComparator());

		_allDayEvents.clear();
		for(AllDayEvent item : tmpEvents)
		{
			int begin = item.getBegin();
			int end = item.getEnd();

			// An event is kept only if its first day holds fewer than three kept events; once
			// kept, it counts toward every day it spans.
			if(dayCounter[begin] < MaxDisplayAllDayEvents)
			{
				_allDayEvents.add(item);

				int dayAmount = end - begin + 1;
				for(int i = 0; i < dayAmount; ++i)
				{
					dayCounter[begin + i]++;
				}
			}
		}

		// count is the busiest day's total plus one, at least 1 and capped at 4; for example a
		// busiest day with 2 events gives count 3, so two half bars are added.
		int count = 1;
		for(int day : dayCounter)
		{
			count = Math.max(count, day + 1);
		}
		
		if(count > (MaxDisplayAllDayEvents + 1))
			count = MaxDisplayAllDayEvents + 1;
		
		float height = Height + StaticBarHeight / 2 * (count - 1) + 2 * StaticBarHeight;
		// Setting layout params requests a new layout, and that layout runs onLayout to place the
		// kept events.
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)height + 1));
	}

	private void setupToday()
	{
		_today = null;

		GregorianCalendar currentDay = _calendarData.getFirstWeekDay();

		int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
		// The loop stops at the first match; _today stays null when today is not among the shown
		// days.
		for (int i = 0; _today == null && i < displayDaysInWeekCount; ++i)
		{
			GregorianCalendar today = new GregorianCalendar();

			int todaysDay = today.get(GregorianCalendar.DAY_OF_MONTH);
			int todaysMonth = today.get(GregorianCalendar.MONTH);
			int todaysYear = today.get(GregorianCalendar.YEAR);

			int dayNumber = currentDay.get(GregorianCalendar.DAY_OF_MONTH);
			int monthNumber = currentDay.get(GregorianCalendar.MONTH);
			int monthYear = currentDay.get(GregorianCalendar.YEAR);

			boolean isToday = false;
			if (dayNumber == todaysDay && monthNumber == todaysMonth && monthYear == todaysYear)
			{
				isToday = true;
			}

			if (isToday)
			{
				int daysInWeek = _calendarData.getDaysInWeek();
				int firstDayOfWeek = _calendarData.getFirstDayOfWeek();
				int dayOfWeek = currentDay.get(GregorianCalendar.DAY_OF_WEEK);

				// Turns the weekday into a column; for example with firstDayOfWeek 2, 7 days and a
				// Wednesday (4), (7 - (2 - 4)) % 7 gives column 2, and a Sunday (1) gives column
				// 6.
				_today = (daysInWeek - (firstDayOfWeek - dayOfWeek)) % daysInWeek;
			}

			currentDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Set in onLayout and read by every draw method.
	 */
	private float _dayWidth;
	/**
	 * Column index of today among the shown days, or null when today is not shown.
	 */
	private Integer _today;

	private CalendarPaints _calendarPaints;
	private CalendarData _calendarData;

	/**
	 * Cells taken by placed events, keyed by day and row.
	 */
	private final SparseArray<Boolean> _allDayEventsDisplayMatrix = new SparseArray<Boolean>();

	/**
	 * Events kept after the per-day cap, in comparator order.
	 */
	private List<AllDayEvent> _allDayEvents = new ArrayList<AllDayEvent>();
	
	private Map<String, Integer> _dayEventCounterMap = new HashMap<String, Integer>();
	private Map<String, Long> _dayEventTimeMap = new HashMap<String, Long>();

	private static final int MaxDisplayAllDayEvents = 3;

	/**
	 * Height of the day-name row; StaticBarHeight is the height of each of the two bars, and each
	 * all-day row uses half of it.
	 */
	protected static final int Height = DisplayMeasure.getInstance().getTitleHeight();
	protected static final float StaticBarHeight = DisplayMeasure.getInstance().scalePixelLength(20);

	private static final float BoublePadding = DisplayMeasure.getInstance().scalePixelLength(2);
	/**
	 * Width of the left column that holds the bar icons.
	 */
	private static final float HourBarWidth = DisplayMeasure.getInstance().scalePixelLength(20);
	private static final float TextPadding = DisplayMeasure.getInstance().scalePixelLength(3);
}
