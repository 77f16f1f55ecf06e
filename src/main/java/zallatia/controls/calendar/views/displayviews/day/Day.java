/*
 * Renders one calendar day as a vertical grid of hour rows, with the day's events laid out to the
 * right of an hour-label bar. Vertical pixels map to times of day: an offset of one half-hour row
 * sits at the top, and `CalendarMeasure` converts between pixels and minutes using HourHeight.
 * Each item is added to both the `BaseView` list and the `SingleDayEvent` group, and is removed
 * from both. `processEvents` asks that group for positions, and `relayoutAndSetupItem` then lays
 * out each child view. Clicks select, edit or create events, and drag moves update a placeholder
 * copy of the dragged event and re-lay the whole day.
 */
package zallatia.controls.calendar.views.displayviews.day;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Date;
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
import zallatia.controls.calendar.listeners.OnEventDurationChange;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.BaseView;
import zallatia.controls.calendar.views.displayviews.CalendarEventBottomBar;
import zallatia.data.DataRow;

import java.util.GregorianCalendar;
import java.util.Iterator;

class Day extends BaseView {

    /**
     * Minutes are rounded down to a multiple of this value, so with 1 they are unchanged: 47 - (47
     * % 1) = 47.
     */
    private static final int RoundTimeInterval = 1;
    private static final float EventPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final float HourBarWidth = DisplayMeasure.getInstance().scalePixelLength(20);
    private static final float HourHeight = DisplayMeasure.getInstance().scalePixelLength(86);
    /**
     * This half row is the top inset of the event area and the margin used to reject clicks and
     * drops near the top and bottom edges.
     */
    private static final float HalfHourHeight = HourHeight / 2;
    private static final float MinEventHeight = HourHeight / 4;

    /**
     * Counts the hours from begin to end inclusive, so begin 8 and end 18 give 11 rows; this count
     * sets the view height and the number of grid lines and labels.
     */
    private int _hoursCount;
    private int _beginHour;
    private OnCopyMoveEvent _onCopyMoveEvent;
    private OnSelectedEvent _onSelectedEvent;

    /**
     * Set by `updateCurrentTime` and read only when drawing the now line.
     */
    private int _nowHour;
    private int _nowMinutes;

    /**
     * Holds the same items as the base list and computes their positions, so every add, remove and
     * clear must reach both.
     */
    private SingleDayEvent _singleDayEvent;

    public Day(Context context, CalendarPaints calendarPaints, CalendarData calendarData, IBinaryService binaryService, OnEventDurationChange onDetachListener) {
        super(context, onDetachListener);

        // The binary service is kept so that placeholder copies made while dragging get the same
        // service as real events.
        _binaryProvider = binaryService;

        initialize(context, calendarPaints, calendarData);
    }

    @Override
    public void addDisplayItem(DisplayItem item) throws LibraryException {
        // The base list is updated first, then the layout group.
        super.addDisplayItem(item);

        _singleDayEvent.add(item);
    }

    @Override
    public Date getDateByScrollY(float scrollY) {
        // Adds 30 minutes to offset the half-row top inset, which `getScrollYByDate` subtracts
        // again. The result can pass 59 and relies on the calendar rolling those minutes into
        // hours, so 510 gives 08:30. Seconds are left as they are in the current date.
        int minutes = CalendarMeasure.calculateMinutes(scrollY, HourHeight);

        GregorianCalendar gc = _calendarData.getCurrentDateCopy();
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, minutes + 30);

        Date date = new Date(gc.getTime());

        return date;
    }

    /**
     * Walks items in iterator order and marks as root only the first item, other than the given
     * one, whose top is at or below the given item's bottom. If there is none, nothing changes.
     */
    public void findNextRootEvent(DisplayItem fakeItem) {

        float fakeEndY = fakeItem.getEndY();
        float eventBeginY;
        boolean foundFakeParent = false;
        DisplayItem item;

        Iterator<DisplayItem> itemIterator = this.getDisplayItemIterator();

        while (itemIterator.hasNext() && !foundFakeParent) {
            item = itemIterator.next();
            eventBeginY = item.getBeginY();

            if (!fakeItem.equals(item)) {
                if (eventBeginY >= fakeEndY) {
                    item.setRoot(true);
                    foundFakeParent = true;
                }
            }
        }

    }

    public int getScrollYByDate(Date date) {
        int hours = date.getHours();
        int minutes = date.getMinutes();

        // Counts minutes from midnight and subtracts the 30-minute inset, so 09:15 gives 540 + 15
        // - 30 = 525 minutes before the conversion to pixels.
        int y = (hours * 60) + (minutes - 30);

        Float height = CalendarMeasure.calculateMinutesHeight(y, HourHeight);

        return height.intValue();
    }

    @Override
    public void removeAllDisplayItems() {
        // The layout group is emptied before the base list.
        _singleDayEvent.clear();
        super.removeAllDisplayItems();
    }

    public void setIsHoliday(boolean isHoliday) {
        _singleDayEvent.setIsHoliday(isHoliday);
    }

    public void setOnCopyMoveEvent(OnCopyMoveEvent listener) {
        _onCopyMoveEvent = listener;
    }

    public void setOnSelectedEvent(OnSelectedEvent listener) {
        _onSelectedEvent = listener;
    }

    /**
     * Reads the device clock, stores the rounded hour and minute, and invalidates so the now line
     * is redrawn at the new position.
     */
    public void updateCurrentTime() {

        GregorianCalendar gc = new GregorianCalendar();
        _nowHour = gc.get(GregorianCalendar.HOUR_OF_DAY);
        int minutes = gc.get(GregorianCalendar.MINUTE);
        _nowMinutes = minutes - (minutes % RoundTimeInterval);

        invalidate();
    }

    @Override
    protected void clicked(float x, float y, boolean longClick) throws Exception {

        EventItem clickedEvent = null;
        DataRow selectedRow = null;
        EventItem item;

        // Takes the first event containing the point, skipping the drag placeholder so a click
        // never targets it.
        Iterator<DisplayItem> iterator = getDisplayItemIterator();

        while (iterator.hasNext() && clickedEvent == null) {
            // Every display item in this view is expected to be an `EventItem`, or this cast
            // fails.
            item = (EventItem) iterator.next();
            if (item.hasPoint(x, y)) {
                if (_fakeEvent == null || !item.equals(_fakeEvent)) {
                    clickedEvent = item;
                    selectedRow = item.getEventRow();
                }
            }
        }

        // Clicks on empty space inside the top or bottom half-row margin are ignored, while clicks
        // on an event are always handled.
        if ((y >= HalfHourHeight && y <= getViewHeight() - HalfHourHeight) || clickedEvent != null) {

            if (_popupMenu != null && _popupMenu.isShowing())
                invokeEditModeFinish(true);

            // With no event hit, the selected row becomes null and the selected end date is always
            // cleared.
            _calendarData.setSelectedRow(selectedRow);

            Date selectedDate = findDateOfDay(x, y);
            _calendarData.setSelectedDate(selectedDate);

            _calendarData.setSelectedEndDate(null);

            // A long press on an event enters edit mode for it; a long press on empty space
            // creates a new event at the clicked time.
            if (longClick) {
                if (clickedEvent != null) {
                    _editMode = true;
                    selectEventInEditMode(clickedEvent, true);
                } else if (selectedDate != null) {
                    createNewEvent(x, y, selectedDate);
                }
            } else {
                if (clickedEvent != null) {
                    _calendarData.setScrolledDate(selectedDate);

                    // Only one outcome runs: edit-mode selection, then the selection listener,
                    // then the copy/move listener, in that priority.
                    if (_editMode) {
                        selectEventInEditMode(clickedEvent, true);
                    } else if (_onSelectedEvent != null) {
                        _onSelectedEvent.selectedEvent();
                    } else if (_onCopyMoveEvent != null) {
                        _onCopyMoveEvent.copyMoveEvent();
                    }

                } else if (_editMode) {
                    finishEditMode();
                }
            }
        }
    }

    @Override
    protected DisplayItem createFakeEvent(DisplayItem clickedObject, Resources resources, Context context) {

        final EventItem clickedEvent = (EventItem) clickedObject;
        // Negating the task id keeps the placeholder apart from the original, so id 42 gives -42.
        final Integer negativeTaskId = clickedEvent.getTaskId() * -1;

        final DayEvent fakeEvent = new DayEvent(context, resources, clickedEvent.getEventRow(), _binaryProvider, _calendarPaints, negativeTaskId);

        // New events carry no stored row dates, so their start and end are copied explicitly.
        if (clickedEvent.isNewItem()) {
            fakeEvent.setupNewEvent(clickedEvent.getStartDate(), clickedEvent.getEndDate());
        }

        fakeEvent.setResizeAndDragEnable(true);

        return fakeEvent;
    }

    @Override
    protected EventItem createNewEvent(Resources resources, Context context, Date selectedDate, Date selectedEndDate) {
        // A fresh event has no data row and no binary service until it is saved elsewhere.
        DayEvent newEvent = new DayEvent(context, resources, null, null, _calendarPaints);
        newEvent.setupNewEvent(selectedDate, selectedEndDate);
        return newEvent;
    }

    @Override
    protected void drawBitmap(Canvas canvas) {

        float width = getWidth();

        // The background goes first so the now line and hour labels are painted over it.
        drawBackground(canvas);
        drawNowTime(canvas, width);
        drawHourBar(canvas);
    }

    @Override
    protected void drawNowTime(Canvas canvas, float width) {
        NowLineDrawer.drawNowLine(canvas, _calendarPaints, _nowHour, _nowMinutes, _beginHour, HourBarWidth, width, HourHeight);
    }

    @Override
    protected Date findDateOfDay(float x, float y) {

        // Turns a touch y into content pixels by adding the scroll and removing the top inset; x
        // is ignored. For example, scroll 0 and y = HalfHourHeight gives posY 0, which is
        // midnight.
        float posY = getScrollY() + y - HalfHourHeight;

        int minutes = CalendarMeasure.calculateMinutes(posY, HourHeight);

        GregorianCalendar gc = _calendarData.getCurrentDateCopy();
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, minutes - (minutes % RoundTimeInterval));
        // Seconds and milliseconds are zeroed so dates found here compare equal at whole minutes.
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);

        Date date = new Date(gc.getTime());

        return date;
    }

    @Override
    protected float getOffset() {
        return HalfHourHeight;
    }

    @Override
    protected boolean handleDragEventActionDragLocation(View newParent, DragEvent event) throws Exception {

        EventItem draggedEventItem = (EventItem) event.getLocalState();

        float draggedEventY;
        boolean locationOnOtherEvent = newParent instanceof EventItem;

        if (locationOnOtherEvent) {
            EventItem container = (EventItem) newParent;
            // When hovering over another event, the drop y is relative to that event, so its top
            // is added and the resize offset removed. The dragged item's half height is subtracted
            // in both branches so the pointer marks its centre.
            draggedEventY = event.getY() + container.getBeginY() - draggedEventItem.getEventHeight() / 2 - draggedEventItem.getResizeRectOffset();
        } else {
            draggedEventY = event.getY() - draggedEventItem.getEventHeight() / 2;
        }

        // The bottom bar never scrolls the day.
        if (!(newParent instanceof CalendarEventBottomBar)) {
            float parentBeginY = (!locationOnOtherEvent) ? 0 : ((DayEvent) newParent).getBeginY();
            scrollParentIfNeeded(event.getY(), parentBeginY);
        }

        draggedEventItem.setAlpha(0.6f);

        Date draggedBeginDate = findDateOfDay(0, draggedEventY);
        Date draggedEndDate = findDateOfDay(0, draggedEventY + draggedEventItem.getEventHeight());

        updatePopupPosition(newParent, event, locationOnOtherEvent, DayHeader.Height);

        // A drop is valid only with its top inside the half-row margins and, if the item has an
        // activity, when that activity allows the new dates. Both branches leave the method
        // returning true.
        boolean validPlace = draggedEventY >= HalfHourHeight && draggedEventY <= getViewHeight() - HalfHourHeight;
        validPlace = validPlace && (draggedEventItem.getActivity() == null || draggedEventItem.getActivity().canBeMoved(draggedBeginDate, draggedEndDate));

        if (validPlace) {
            updatePopupText(draggedBeginDate, draggedEndDate);
        } else {
            showInvalidPlacePopupText();
            validPlace = true;
        }

        if (_fakeEvent != null && !newParent.equals(_fakeEvent)) {
            updateEventDates(_fakeEvent, draggedBeginDate, draggedEndDate);

            Date startDate = draggedEventItem.getStartDate();
            Date endDate = draggedEventItem.getEndDate();

            // True only when neither the new begin nor the new end lies inside the dragged item's
            // current range. With an item from 10:00 to 11:00, 11:30–12:30 inserts the
            // placeholder, while 10:30–11:30 removes it.
            boolean insertFakeView = (draggedBeginDate.compareTo(startDate) < 0 || draggedBeginDate.compareTo(endDate) > 0)
                    && (draggedEndDate.compareTo(startDate) < 0 || draggedEndDate.compareTo(endDate) > 0);

            // The child index check keeps the placeholder from being added twice or removed when
            // absent.
            if (insertFakeView && indexOfChild(_fakeEvent) == -1) {
                addDisplayItem(_fakeEvent);
                addView(_fakeEvent);
            } else if (!insertFakeView && indexOfChild(_fakeEvent) != -1) {
                removeFakeEvent();
            }

            // After the placeholder changes, positions are recomputed for the whole day and every
            // item is laid out again.
            processEvents(getLeft(), getTop(), getRight(), getBottom());

            DisplayItem displayItem;

            Iterator<DisplayItem> iterator = getDisplayItemIterator();
            while (iterator.hasNext()) {
                displayItem = iterator.next();
                relayoutAndSetupItem(displayItem);
            }
        }

        return validPlace;
    }

    @Override
    protected void processEvents(int left, int top, int right, int bottom) {

        // Events start right of the hour bar plus padding and below the half-row inset, and end
        // one padding from the right edge.
        float itemsBeginX = left + HourBarWidth + EventPadding;
        float itemsBeginY = top + HalfHourHeight;

        float itemsEndX = right - EventPadding;
        int itemsEndY = bottom;

        _singleDayEvent.process(itemsBeginX, itemsBeginY, itemsEndX, itemsEndY, HalfHourHeight, HourHeight, MinEventHeight);
    }

    @Override
    protected void relayout(boolean changed, int left, int top, int right, int bottom) {

        int width = right - left;
        int height = bottom - top;

        // Layout is skipped while the view has no size, so no positions are computed from zero
        // bounds.
        if (width > 0 && height > 0) {
            processEvents(left, top, right, bottom);

            drawItems(width, height);
        }
    }

    @Override
    protected void relayoutAndSetupItem(DisplayItem item) {

        // Draggable items span the full event column and grow by their resize offset on every side
        // to leave room for their handles; other items use the positions from `processEvents`.
        if (item.isResizeAndDragEnable()) {
            float offset = item.getResizeRectOffset();
            item.layout(
                    (int) (getLeft() + HourBarWidth + EventPadding - offset),
                    (int) (item.getBeginY() - offset),
                    (int) (getRight() - EventPadding + offset),
                    (int) (item.getEndY() + offset));
        } else {
            item.layout((int) item.getBeginX(), (int) item.getBeginY(), (int) item.getEndX(), (int) item.getEndY());
        }
    }

    @Override
    protected void removeDisplayItem(DisplayItem item) {
        // The item leaves the layout group before the base list.
        _singleDayEvent.removeItem(item);

        super.removeDisplayItem(item);
    }

    @Override
    protected void restoreOriginalEventDates(DisplayItem eventView) throws LibraryException {
        // Puts back the dates the event had before editing began.
        updateEventDates(eventView, ((EventItem) eventView).getOriginalStartDate(), ((EventItem) eventView).getOriginalEndDate());
    }

    @Override
    protected void setupParentBounds(DisplayItem view) {
        // Uses the same horizontal limits as the draggable layout in `relayoutAndSetupItem`, so a
        // dragged item stays within the event column.
        view.setParentBounds((int)(getLeft() + HourBarWidth + EventPadding - view.getResizeRectOffset()), (int)(getRight() - EventPadding + view.getResizeRectOffset()));
    }

    @Override
    protected void updatePopupText(DisplayItem item) {
        // Shows the item's current start and end in the popup.
        Date draggedBeginDate = ((EventItem) item).getStartDate();
        Date draggedEndDate = ((EventItem) item).getEndDate();

        updatePopupText(draggedBeginDate, draggedEndDate);
    }


    private void calculateViewHeight() {

        // Height is the hour count times HourHeight, truncated to whole pixels; 11 hours gives 11
        // × HourHeight.
        Float height = _hoursCount * HourHeight;

        this.setViewHeight(height.intValue());

    }

    private void drawBackground(Canvas canvas) {

        float width = getWidth();

        Paint background = getBackgroundPaint();

        Paint halfHourPaint = _calendarPaints.getHalfHourLinePaint();
        Paint hourPaint = _calendarPaints.getHourLinePaint();

        canvas.drawPaint(background);

        // The first loop draws a line at each whole row boundary from 0 to the full height (one
        // more than the row count) across the full width. The second draws a line at the middle of
        // each row, starting right of the hour bar.
        float posY = 0;

        int drawCounter = _hoursCount + 1;
        for (int index = 0; index < drawCounter; index++) {
            canvas.drawLine(0, posY, width, posY, halfHourPaint);
            posY += HourHeight;
        }

        posY = HalfHourHeight;
        for (int index = 0; index < _hoursCount; index++) {
            canvas.drawLine(HourBarWidth, posY, width, posY, hourPaint);
            posY += HourHeight;
        }
    }

    private void drawHourBar(Canvas canvas) {

        Paint hourPaint = _calendarPaints.getHourTextPaint();

        float textSize = hourPaint.getTextSize();

        // The label baseline is lowered by half the text size so each number is centred on its
        // row's middle line.
        float posY = (HourHeight / 2) + (textSize / 2);

        int hour = _beginHour;
        float posX = HourBarWidth / 2;

        for (int index = 0; index < _hoursCount; index++) {
            String label = Integer.toString(hour);
            canvas.drawText(label, posX, posY, hourPaint);

            // Labels count up from the first hour, one per row.
            hour++;
            posY += HourHeight;
        }
    }

    private Paint getBackgroundPaint() {

        Paint result;

        // A holiday outranks an absence, which outranks the normal background.
        if (_singleDayEvent.isHolidayDay()) {
            result = _calendarPaints.getHolidayPaint();
        } else if (_singleDayEvent.hasAbsence()) {
            result = _calendarPaints.getAbsencePaint();
        } else {
            result = _calendarPaints.getBackgroundPaint();
        }

        return result;
    }

    private void initialize(Context context, CalendarPaints calendarPaints, CalendarData calendarData) {

        // The calendar data must be stored before the begin and end hours are read from it.
        _calendarPaints = calendarPaints;
        _calendarData = calendarData;

        _singleDayEvent = new SingleDayEvent(calendarData);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Drawing is enabled for this container so its grid and labels appear. Child clipping is
        // off so events enlarged by their resize offset can draw past their bounds.
        setWillNotDraw(false);
        setClipChildren(false);

        updateCurrentTime();

        _beginHour = _calendarData.getDayHourBegin();
        int endHour = _calendarData.getDayHourEnd();

        // The row count must be set before the view height is computed from it.
        _hoursCount = endHour - _beginHour + 1;

        calculateViewHeight();

        setOnDragListener(_dragEventListener);
    }
}
