/*
 * Shows a week as a grid of hour rows and day columns, and handles placing, selecting, creating
 * and dragging events in it. Events sit in seven weekday buckets indexed by DAY_OF_WEEK - 1.
 * processEvents maps each bucket to a display column from the configured first day of the week,
 * and the items are then laid out. Touch and drag points become dates through findDateOfWeek.
 * While a drag copy exists, each drag location update re-buckets the copy and lays out all items
 * again. The constructor calls initialize, which creates the buckets and derives the hour range
 * and view height before anything else runs.
 */
package zallatia.controls.calendar.views.displayviews.week;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.CalendarMeasure;
import zallatia.controls.calendar.drawer.NowLineDrawer;
import zallatia.controls.calendar.items.DisplayItem;
import zallatia.controls.calendar.items.EventItem;
import zallatia.controls.calendar.items.SingleDayEvent;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnDaySelected;
import zallatia.controls.calendar.listeners.OnEventDurationChange;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.BaseView;
import zallatia.controls.calendar.views.displayviews.CalendarEventBottomBar;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

class Week extends BaseView
{
	public Week(Context context, CalendarPaints calendarPaints,
			CalendarData calendarData, IBinaryService binaryProvider, OnEventDurationChange onEventDurationChange)
	{
		super(context, onEventDurationChange);
		_binaryProvider = binaryProvider;

		initialize(context, calendarPaints, calendarData);
	}

	/**
	 * Current time for the now line, refreshed by updateCurrentTime; minutes are rounded down to
	 * RoundedTimeInterval.
	 */
	private int _nowHour;
	private int _nowMinutes;

	@Override
	public void addDisplayItem(DisplayItem item)
			throws LibraryException
	{
		// Callers must pass a WeekDayEvent, otherwise this cast throws. Because the argument is
		// typed WeekDayEvent, removeView resolves to the private overload, which only detaches the
		// item from every bucket. An item whose start day changed therefore never stays in two
		// buckets.
		WeekDayEvent weekDay = (WeekDayEvent) item;
		removeView(weekDay);
		Date startDate = weekDay.getStartDate();
		GregorianCalendar startCalendar = new GregorianCalendar();
		startCalendar.setTime(startDate);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the index is 0..6 and matches the seven
		// buckets created in initialize.
		int dayIndex = startCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		SingleDayEvent singleDayEvent = _singleDayEventCollection.get(dayIndex);
		singleDayEvent.add(item);
		super.addDisplayItem(item);
	}

	@Override
	public Date getDateByScrollY(float y)
	{
		// The +30 minutes here and the -30 in getScrollYByDate undo each other, so the two methods
		// convert back and forth between a scroll position and a time of day. The hour is set to 0
		// and the minute field can exceed 59, for example 600. The lenient calendar carries that
		// forward into hours, giving 10:00 on the current date.
		int totalMinutes = CalendarMeasure.calculateMinutes(y, HourHeight);
		GregorianCalendar calendar = _calendarData.getCurrentDateCopy();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, totalMinutes + 30);
		Date result =  new Date(calendar.getTime());
		return result;
	}

	public int getScrollYByDate(Date date)
	{
		int hour = date.getHours();
		int minutes = date.getMinutes();

		// For 09:15 this gives 540 + 15 - 30 = 525 minutes. That is converted to a height with the
		// same HourHeight that getDateByScrollY uses.
		int totalMinutes = (hour * 60) + (minutes - 30);
		Float y = CalendarMeasure.calculateMinutesHeight(totalMinutes, HourHeight);
		return y.intValue();
	}

	@Override
	public void removeAllDisplayItems()
	{
		for (SingleDayEvent item : _singleDayEventCollection)
		{
			item.clear();
		}

		super.removeAllDisplayItems();
	}

	/**
	 * Marks the weekday bucket of the given date as a holiday. drawDaysBackground then paints that
	 * column with the holiday paint.
	 */
	public void setIsHoliday(Date startDate)
	{
		GregorianCalendar startCalendar = new GregorianCalendar();
		startCalendar.setTime(startDate);
		int dayIndex = startCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		_singleDayEventCollection.get(dayIndex).setIsHoliday(true);
	}

	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent)
	{
		_onCopyMoveEvent = onCopyMoveEvent;
	}

	public void setOnDaySelected(OnDaySelected onDaySelected)
	{
		this._onDaySelected = onDaySelected;
	}

	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent)
	{
		_onSelectedEvent = onSelectedEvent;
	}

	public void updateCurrentTime()
	{
		GregorianCalendar calendar = new GregorianCalendar();
		_nowHour = calendar.get(Calendar.HOUR_OF_DAY);

		int minutes = calendar.get(Calendar.MINUTE);
		// With RoundedTimeInterval at 1, minutes % 1 is 0, so the minute is kept as is. invalidate
		// then schedules a redraw so the now line moves.
		_nowMinutes = minutes - minutes % RoundedTimeInterval;

		this.invalidate();
	}

	@Override
	protected void clicked(float x, float y, boolean longClick)
			throws Exception
	{
		EventItem event = null;
		DataRow dataRow = null;
		// Takes the first item whose area contains the point. The loop stops as soon as event is
		// set, so with overlapping items the earlier one in iteration order wins.
		Iterator<DisplayItem> iterator = getDisplayItemIterator();
		while (iterator.hasNext() && event == null)
		{
			EventItem item = (EventItem) iterator.next();
			if (item.hasPoint(x, y))
			{
				event = item;
				dataRow = event.getEventRow();
			}
		}

		// Taps in the half-hour margins above and below the grid are ignored unless they hit an
		// event.
		if ((y >= HalfHourHeight && y <= getViewHeight() - HalfHourHeight) || event != null)
		{
			if ((_popupMenu != null) && _popupMenu.isShowing())
			{
				// An open popup means an edit is in progress, so it is ended before the selection
				// changes.
				invokeEditModeFinish(true);
			}

			// The selected row becomes null when the tap missed every event, which clears any
			// earlier row selection.
			_calendarData.setSelectedRow(dataRow);
			Date date = findDateOfWeek(x, y);
			_calendarData.setSelectedDate(date);
			_calendarData.setSelectedEndDate(null);

			if (longClick)
			{
				if (event != null)
				{
					_editMode = true;
					selectEventInEditMode(event, true);
				}
				else if (date != null)
				{
					// A long press on empty grid creates an event at the tapped date. date is null
					// when the tap falls left of the first column far enough to give a negative
					// index.
					createNewEvent(x, y, date);
				}
			}
			else
			{
				if (event != null)
				{
					if (_editMode)
					{
						selectEventInEditMode(event, true);
					}
					else
					{
						// Only one listener fires: the copy/move listener runs only when no
						// selection listener is set.
						if (_onSelectedEvent != null)
							_onSelectedEvent.selectedEvent();

						else if (_onCopyMoveEvent != null)
							_onCopyMoveEvent.copyMoveEvent();
					}
				}
				else
				{
					if (_editMode)
					{
						finishEditMode();
					}
					else
					{
						// A short tap on empty grid outside edit mode scrolls to that date and
						// reports the day.
						_calendarData.setScrolledDate(date);

						if (_onDaySelected != null)
							_onDaySelected.selected(date);
					}
				}
			}
		}
	}

	@Override
	protected DisplayItem createFakeEvent(DisplayItem item, Resources resources, Context context)
	{
		EventItem eventView = (EventItem) item;
		// The copy shares the event's row but gets a negated task id, so it can be told apart from
		// the item it copies. It can always be resized and dragged, and a new, unsaved item also
		// gets the same start and end.
		WeekDayEvent weekDayEvent = new WeekDayEvent(context, resources,
				eventView.getEventRow(), _binaryProvider, _calendarPaints, eventView.getTaskId() * -1);

		if(eventView.isNewItem())
			weekDayEvent.setupNewEvent(eventView.getStartDate(), eventView.getEndDate());

		weekDayEvent.setResizeAndDragEnable(true);
		return weekDayEvent;
	}

	@Override
	protected EventItem createNewEvent(Resources resources, Context context, Date startDate, Date endDate)
	{
		// A new event has no row and no binary provider, only the paints and the given time range.
		WeekDayEvent weekDayEvent = new WeekDayEvent(context, resources, null, null, _calendarPaints);
		weekDayEvent.setupNewEvent(startDate, endDate);
		return weekDayEvent;
	}

	@Override
	protected void drawBitmap(Canvas canvas)
	{
		float width = this.getWidth();
		// Order sets the layers: backgrounds first, then the now line over them, then the hour
		// labels on top.
		drawBackground(canvas);
		drawNowTime(canvas, width);
		drawHourBar(canvas);

	}

	@Override
	protected void drawNowTime(Canvas canvas, float width)
	{
		NowLineDrawer.drawNowLine(canvas, _calendarPaints, _nowHour, _nowMinutes, _beginHour, HourBarWidth, width, HourHeight);
	}

	@Override
	protected Date findDateOfDay(float x, float y)
	{
		return findDateOfWeek(x, y);
	}

	@Override
	protected float getOffset()
	{
		// The grid starts half an hour below the top edge; callers use this offset to convert
		// between y and time.
		return HalfHourHeight;
	}

	@Override
	protected boolean handleDragEventActionDragLocation(View v, DragEvent event)
			throws Exception
	{
		EventItem eventView = (EventItem) event.getLocalState();
		float x, y;
		float otherEventHeight = 0;
		boolean locationOnOtherEvent = (v instanceof EventItem);

		if (locationOnOtherEvent)
		{
			EventItem enteredEvent = (EventItem) v;
			// Over another event, the pointer's y is local to that event, so its top edge is added
			// to get this view's coordinates. x snaps to the entered event's horizontal centre.
			// Half the dragged height is subtracted so the pointer sits at the dragged event's
			// middle.
			x = enteredEvent.getBeginX() + enteredEvent.getEventWidth() / 2.0f;
			y = event.getY() + enteredEvent.getBeginY() - eventView.getEventHeight() / 2.0f - eventView.getResizeRectOffset();
			otherEventHeight = eventView.getResizeRectOffset() / 2;
		}
		else
		{
			x = event.getX();
			y = event.getY() - eventView.getEventHeight() / 2.0f;
		}

		// The bottom bar is excluded from auto-scrolling; elsewhere the parent scrolls when the
		// drag nears an edge.
		if (!(v instanceof CalendarEventBottomBar))
		{
			float heightDiff = locationOnOtherEvent ? ((EventItem) v).getBeginY() : 0;
			scrollParentIfNeeded(event.getY(), heightDiff);
		}
		eventView.setAlpha(0.6f);

		// The end is taken from the dragged event's bottom edge, so the length stays the same
		// while it moves.
		Date startDate = this.findDateOfDay(x, y);
		Date endDate = this.findDateOfDay(x, y + eventView.getEventHeight());

		// The popup offset subtracts the resize margin, and half of it again when over another
		// event, from the week header height plus two static bars plus 1.
		int timeOffset = (int) (WeekHeader.Height + (WeekHeader.StaticBarHeight * 2.0f) + 1.0f - eventView.getResizeRectOffset() - otherEventHeight);
		updatePopupPosition(v, event, locationOnOtherEvent, timeOffset);

		boolean insideDayArea = y >= HalfHourHeight && y <= getViewHeight() - HalfHourHeight;
		// A drop is valid only inside the grid margins and, when the item has an activity, only if
		// that activity allows the new range.
		boolean canPlaceHere = insideDayArea && (eventView.getActivity() == null || eventView.getActivity().canBeMoved(startDate, endDate));

		if (canPlaceHere)
			updatePopupText(startDate, endDate);
		else
			showInvalidPlacePopupText();

		if (_fakeEvent != null && !v.equals(_fakeEvent))
		{
			updateEventDates(_fakeEvent, startDate, endDate);

			Date eventViewStartDate = eventView.getStartDate();
			Date eventViewEndDate = eventView.getEndDate();

			// The copy is shown only when neither the new start nor the new end falls inside the
			// original item's range. Otherwise it is removed so it does not draw over the
			// original.
			boolean addView = !((startDate.compareTo(eventViewStartDate) >= 0 && startDate.compareTo(eventViewEndDate) <= 0) || (endDate.compareTo(eventViewStartDate) >= 0 && endDate
					.compareTo(eventViewEndDate) <= 0));

			if (addView)
			{
				// Removing before adding keeps the copy from being added twice to the view or the
				// display list.
				removeView(_fakeEvent);
				removeDisplayItem(_fakeEvent);
				addDisplayItem(_fakeEvent);
				addView(_fakeEvent);
			}
			else
			{
				removeFakeEvent();
			}

			// Bucket contents changed, so columns are recomputed and every item is laid out again.
			processEvents(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
			Iterator<DisplayItem> displayItemIterator = getDisplayItemIterator();
			while (displayItemIterator.hasNext())
			{
				DisplayItem item = displayItemIterator.next();
				relayoutAndSetupItem(item);
			}
		}

		return true;
	}

	@Override
	protected void processEvents(int left, int top,
			int right, int bottom)
	{
		int width = right - left;
		float hourAreaWidth = width - HourBarWidth;
		int displayDaysInWeek = _calendarData.getDisplayDaysInWeekCount();

		// Day width is the space right of the hour bar split evenly over the displayed days.
		_dayWidth = hourAreaWidth / displayDaysInWeek;

		int firstDayOfWeek = _calendarData.getFirstDayOfWeek();
		int daysInWeek = _calendarData.getDaysInWeek();
		float topOffset = top + HalfHourHeight;
		float leftOffset;
		float rightOffset;
		int size = _singleDayEventCollection.size();
		for (int i = 0; i < size; i++)
		{
			SingleDayEvent singleDayEvent = _singleDayEventCollection.get(i);
			// column of this day counted from the configured first day of the week
			int displayDayOfWeek = (daysInWeek - (firstDayOfWeek - (i + 1))) % daysInWeek;
			leftOffset = HourBarWidth + displayDayOfWeek * _dayWidth;
			rightOffset = leftOffset + _dayWidth;
			// Each bucket gets its column's horizontal span and the grid's top offset, and works
			// out its items' vertical positions.
			singleDayEvent.process(leftOffset, topOffset, rightOffset,
					bottom, HalfHourHeight, HourHeight, MinEventHeight);
		}
	}

	@Override
	protected void relayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		int width = (right - left);
		int height = (bottom - top);
		// Layout with zero or negative size, for example before the first measure, is skipped.
		if (width <= 0 || height <= 0)
		{
			return;
		}

		processEvents(left, top, right, bottom);

		drawItems(width, height);
	}

	@Override
	protected void relayoutAndSetupItem(DisplayItem item)
	{
		int l;
		int t;
		int r;
		int b;

		// Items that can be dragged take the full day column, widened on every side by the resize
		// margin so the handles fit. Other items keep the bounds computed in processEvents.
		if (item.isResizeAndDragEnable())
		{
			float leftOffset = getLeftOffset(item);
			int resizeRectOffset = item.getResizeRectOffset();
			l = (int) (leftOffset - resizeRectOffset);
			t = (int) (item.getBeginY() - resizeRectOffset);
			r = (int) (leftOffset + _dayWidth + resizeRectOffset);
			b = (int) (item.getEndY() + resizeRectOffset);
		}
		else
		{
			l = (int) item.getBeginX();
			t = (int) item.getBeginY();
			r = (int) item.getEndX();
			b = (int) item.getEndY();
		}

		item.layout(l, t, r, b);
	}

	@Override
	protected void removeDisplayItem(DisplayItem item)
	{
		// Every bucket is checked because the item's old start day, and so its bucket, may no
		// longer be known.
		for (Iterator<SingleDayEvent> iterator = _singleDayEventCollection.iterator(); iterator.hasNext();)
		{
			SingleDayEvent singleDayEvent = iterator.next();
			singleDayEvent.removeItem(item);
		}

		super.removeDisplayItem(item);
	}

	@Override
	protected void restoreOriginalEventDates(DisplayItem eventView)
			throws LibraryException
	{
		// Restoring goes through updateEventDates, so the item moves back to the bucket of its
		// original start day.
		updateEventDates(eventView,
				((EventItem) eventView).getOriginalStartDate(),
				((EventItem) eventView).getOriginalEndDate());
	}

	@Override
	protected void setupParentBounds(DisplayItem item)
	{
		float leftOffset = getLeftOffset(item);
		float rightOffset = leftOffset + _dayWidth;
		// Limits the item horizontally to its start day's column.
		item.setParentBounds(leftOffset, rightOffset);
	}

	@Override
	protected void updateEventDates(DisplayItem eventView, Date startDate, Date endDate)
			throws LibraryException
	{
		if (eventView instanceof EventItem)
		{
			((EventItem) eventView).setStartDate(startDate);
			((EventItem) eventView).setEndDate(endDate);
		}

		// Remove and re-add puts the item in the bucket of its new start day. addDisplayItem casts
		// to WeekDayEvent, so the item must be one.
		removeDisplayItem(eventView);
		addDisplayItem(eventView);
	}

	@Override
	protected void updatePopupText(Date dateStart, Date dateEnd)
	{
		if (_resizing)
		{
			super.updatePopupText(dateStart, dateEnd);
		}
		else
		{
			// Outside a resize, the popup shows the day on one line and the time range on the
			// next, each formatted with ValueFormatter using the format codes given.
			String dateText = ValueFormatter.formatDateValue(dateStart, "DL");
			String startTimeText = ValueFormatter.formatDateValue(dateStart, "TS");
			String endTimeText = ValueFormatter.formatDateValue(dateEnd, "TS");

			_label.setText(dateText + "\r\n" + startTimeText + " - " + endTimeText);
		}
	}

	@Override
	protected void updatePopupText(DisplayItem eventView)
	{
		Date startDate = ((EventItem) eventView).getStartDate();
		Date endDate = ((EventItem) eventView).getEndDate();

		updatePopupText(startDate, endDate);
	}

	/**
	 * Rounding step in minutes for the now line and for dates found from touch points; at 1, no
	 * rounding happens.
	 */
	private static final int	RoundedTimeInterval	= 1;
	private static final float HourBarWidth		= DisplayMeasure.getInstance().scalePixelLength(20);

	/**
	 * Grid height of one hour, scaled for the screen. The half-hour and minimum event heights are
	 * derived from it, so the minimum event height is a quarter hour.
	 */
	private static final float HourHeight		= DisplayMeasure.getInstance().scalePixelLength(43);

	private static final float HalfHourHeight	= HourHeight / 2;

	private static final float MinEventHeight	= HalfHourHeight / 2;

	/**
	 * _beginHour and _hoursCount come from the calendar data in initialize. _dayWidth is
	 * recomputed in every processEvents call and is zero until the first layout.
	 */
	private int								 _beginHour;
	private float									_dayWidth;
	private int									  _hoursCount;
	/**
	 * Always seven entries after initialize, one per weekday with Sunday at index 0.
	 */
	private List<SingleDayEvent> _singleDayEventCollection		= new ArrayList<SingleDayEvent>(7);
	private OnCopyMoveEvent _onCopyMoveEvent;
	private OnDaySelected _onDaySelected;
	private OnSelectedEvent _onSelectedEvent;

	private void calculateViewHeight()
	{
		// For hours 8 through 17, _hoursCount is 10 and the height is 10 × HourHeight.
		int height = (int) (HourHeight * _hoursCount);
		setViewHeight(height);
	}

	private void drawBackground(Canvas canvas)
	{
		int width = this.getWidth();
		int height = getViewHeight();
		int displayDaysInWeek = _calendarData.getDisplayDaysInWeekCount();

		Paint backgroundPaint = _calendarPaints.getBackgroundPaint();
		canvas.drawPaint(backgroundPaint);
		// Today's column is painted before holiday and absence columns, so those paints cover it
		// on the same day.
		drawTodayBackground(canvas, _dayWidth);
		drawDaysBackground(canvas, _dayWidth);

		Paint halfHourLinePaint = _calendarPaints.getHalfHourLinePaint();
		float nextY = 0;
		// hoursCount + 1 lines at whole multiples of HourHeight mark the half-hour points between
		// hour labels, and span the full width including the hour bar.
		int halfHoursCount = _hoursCount + 1;
		int i;

		for(i = 0; i < halfHoursCount; i++) {
			canvas.drawLine(0, nextY, width, nextY, halfHourLinePaint);
			nextY += HourHeight;
		}


		Paint hourLinePaint = _calendarPaints.getHourLinePaint();

		// Hour lines sit half an hour down, at the same y as the label centres in drawHourBar, and
		// start right of the hour bar.
		nextY = HalfHourHeight;
		for (i = 0; i < _hoursCount; i++)
		{
			canvas.drawLine(HourBarWidth, nextY, width, nextY, hourLinePaint);
			nextY += HourHeight;
		}

		float nextX = HourBarWidth;
		// One vertical line at the left edge of each displayed day column.
		for (int j = 0; j < displayDaysInWeek; j++)
		{
			canvas.drawLine(nextX, 0, nextX, height, hourLinePaint);
			nextX += _dayWidth;
		}
	}

	private void  drawDaysBackground(Canvas canvas, float dayWidth)
	{
		int firstDayOfWeek = _calendarData.getFirstDayOfWeek();
		int daysInWeek = _calendarData.getDaysInWeek();
		float height = getViewHeight();
		int size = _singleDayEventCollection.size();
		for (int i = 0; i < size; i++)
		{
			SingleDayEvent item = _singleDayEventCollection.get(i);
			Paint backgroundPaint = null;

			// A holiday wins over an absence; days with neither keep the plain background.
			if (item.isHolidayDay())
			{
				backgroundPaint = _calendarPaints.getHolidayPaint();
			}
			else if (item.hasAbsence())
			{
				backgroundPaint = _calendarPaints.getAbsencePaint();
			}

			if(backgroundPaint != null) {
				// Same column mapping as processEvents, so painted columns match where events are
				// placed.
				int displayDayOfWeek = (daysInWeek - (firstDayOfWeek - (i + 1))) % daysInWeek;
				float leftOffset = HourBarWidth + displayDayOfWeek * _dayWidth;
				float rightOffset = leftOffset + _dayWidth;
				canvas.drawRect(leftOffset, 0, rightOffset, height, backgroundPaint);
			}
		}
	}

	private void drawHourBar(Canvas canvas)
	{
		Paint hourPaint = _calendarPaints.getHourTextPaint();

		float fontSize = hourPaint.getTextSize();
		float textHeight = fontSize / 2;

		int hourCount = _beginHour;

		// Each label's baseline is half the font size below the hour line's y, which roughly
		// centres the text on the line.
		float nextY = HourHeight / 2 + textHeight;

		float x = HourBarWidth / 2;

		for (int i = 0; i < _hoursCount; i++)
		{
			String hourName = Integer.toString(hourCount);

			canvas.drawText(hourName, x, nextY, hourPaint);

			hourCount++;

			nextY += HourHeight;
		}
	}

	private void drawTodayBackground(Canvas canvas, float hourWidth)
	{
		Paint todayBackgroundPaint = _calendarPaints.getTodayBackgroundPaint();

		GregorianCalendar today = new GregorianCalendar();
		long todayMilisecond = today.getTimeInMillis();

		GregorianCalendar firstDayOfWeekDate = _calendarData.getFirstWeekDay();
		long firstDayMilisecond = firstDayOfWeekDate.getTimeInMillis();

		int day = firstDayOfWeekDate.get(Calendar.DAY_OF_MONTH);
		int month = firstDayOfWeekDate.get(Calendar.MONTH);
		int year = firstDayOfWeekDate.get(Calendar.YEAR);

		int todaysYear = today.get(Calendar.YEAR);

		// Week start in the current year or the year before covers weeks that cross the new year.
		// Other years are skipped without comparing times.
		if (year == todaysYear || year + 1 == todaysYear)
		{
			int displayDaysInWeek = _calendarData.getDisplayDaysInWeekCount();

			GregorianCalendar lastDayOfWeekDate = new GregorianCalendar(year, month, day);
			// The range runs from the week's first day through midnight after the last displayed
			// day. For 5 displayed days from a Monday, it ends at Saturday 00:00.
			lastDayOfWeekDate.add(Calendar.DAY_OF_MONTH, displayDaysInWeek);
			long lastDayMilisecond = lastDayOfWeekDate.getTimeInMillis();

			if (firstDayMilisecond <= todayMilisecond && todayMilisecond <= lastDayMilisecond)
			{
				int daysInWeek = _calendarData.getDaysInWeek();
				int firstDayOfWeek = _calendarData.getFirstDayOfWeek();
				int origDayOfWeek = today.get(Calendar.DAY_OF_WEEK);
				// For Wednesday (4) with first day Monday (2): (7 - (2 - 4)) % 7 = 2, the third
				// column.
				int dayOfWeek = (daysInWeek - (firstDayOfWeek - origDayOfWeek)) % daysInWeek;
				float beginX = HourBarWidth + dayOfWeek * hourWidth;

				float height = getViewHeight();
				canvas.drawRect(beginX, 0, beginX + hourWidth, height, todayBackgroundPaint);
			}
		}
	}

	private Date findDateOfWeek(float x, float y)
	{
		Date date = null;
		// The cast truncates toward zero, so a point slightly left of the hour bar edge still
		// gives column 0. Only points more than a day width to the left give a negative index and
		// a null result.
		int dayOfWeek = (int) ((x - HourBarWidth) / _dayWidth);

		if (dayOfWeek >= 0)
		{
			// Scroll offset converts from screen to grid coordinates, and the top half-hour margin
			// is removed before converting to minutes.
			float minutesY = getScrollY() + y - HalfHourHeight;
			int minutes = CalendarMeasure.calculateMinutes(minutesY, HourHeight);

			GregorianCalendar calendar = _calendarData.getFirstWeekDay();
			calendar.add(Calendar.DAY_OF_MONTH, dayOfWeek);

			int roundedMinutes = minutes - (minutes % RoundedTimeInterval);
			// The minute value can exceed 59. The lenient calendar carries it into hours, so 545
			// becomes 9 hours 5 minutes past the calendar's hour.
			calendar.set(Calendar.MINUTE, roundedMinutes);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			date = new Date(calendar.getTime());
		}

		return date;
	}

	private float getLeftOffset(DisplayItem item)
	{
		Date startDate = ((EventItem) item).getStartDate();

		GregorianCalendar startCalendar = new GregorianCalendar();
		startCalendar.setTime(startDate);
		// Column is taken from the start date only; events are placed entirely in their start
		// day's column.
		int dayIndex = startCalendar.get(Calendar.DAY_OF_WEEK) - 1;

		int firstDayOfWeek = _calendarData.getFirstDayOfWeek();
		int daysInWeek = _calendarData.getDaysInWeek();
		int displayDayOfWeek = (daysInWeek - (firstDayOfWeek - (dayIndex + 1))) % daysInWeek;

		return HourBarWidth + displayDayOfWeek * _dayWidth;
	}

	private void initialize(Context context, CalendarPaints calendarPaints,	CalendarData calendarData)
	{
		_calendarPaints = calendarPaints;

		_calendarData = calendarData;
		// One bucket per calendar weekday, since buckets are indexed by DAY_OF_WEEK - 1.
		int weekDayCount = 7;
		// Seven buckets regardless of how many days are displayed, so weekday indexes 0..6 are
		// always valid.
		for (int i = 0; i < weekDayCount; i++)
		{
			SingleDayEvent singleDayEvent = new SingleDayEvent(calendarData);
			_singleDayEventCollection.add(singleDayEvent);
		}

		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// ViewGroups skip their own drawing by default; this turns it on. Unclipped children can
		// draw resize handles outside their bounds.
		this.setWillNotDraw(false);
		this.setClipChildren(false);

		this.updateCurrentTime();

		_beginHour = _calendarData.getDayHourBegin();

		int endHour = _calendarData.getDayHourEnd();
		// Both ends are inclusive: 8 to 17 gives 10 hour rows.
		_hoursCount = endHour - _beginHour + 1;

		// Must follow the _hoursCount assignment, which the height depends on.
		calculateViewHeight();

		this.setOnDragListener(_dragEventListener);
	}

	/**
	 * Detaches the event from the weekday buckets only; it stays in the base display list and as a
	 * child view.
	 */
	private void removeView(WeekDayEvent weekDay)
	{
		Iterator<SingleDayEvent> iterator = _singleDayEventCollection.iterator();
		while (iterator.hasNext())
		{
			SingleDayEvent singleDayEvent = iterator.next();
			singleDayEvent.removeItem(weekDay);
		}

	}
}
