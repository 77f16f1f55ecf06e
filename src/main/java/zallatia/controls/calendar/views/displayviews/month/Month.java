/*
 * Draws and drives a month grid of day cells on top of BaseView's shared editing machinery for
 * touch, drag, popup menu and clipboard. processEvents works out the grid: the week rows and the
 * cell width and height. It then places every MonthDayEvent item in its cell. drawBitmap paints
 * grid lines, day numbers with today, holiday and absence highlights, and then the items, all from
 * those same cell sizes. Taps map to dates through findDateOfMonth, counted from the start date
 * set by updateStartDate, while menu actions copy, cut, move or paste a whole day through
 * CalendarData's date clipboard. A finished move runs in handleMoveDay on an AsyncTask, one at a
 * time, and is reported through the modify-item listener.
 */
package zallatia.controls.calendar.views.displayviews.month;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.IActivity;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.CalendarMeasure;
import zallatia.controls.calendar.items.DisplayItem;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnDaySelected;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.BaseView;
import zallatia.controls.menu.MenuItem;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Package-private grid whose items must all be MonthDayEvent, since many overrides below cast to
 * that type without checking.
 */
class Month extends BaseView
{
    protected static final int DayNumberFieldHeight;
    protected static final int WeekNumberFieldHeight;
    private static final String CopyHereTranslate;
    private static final String CutTranslate;
    private static final String MoveHereTranslate;

    static
    {
        // Scaled through DisplayMeasure from base lengths of 20 and 18, once per class load.
        DayNumberFieldHeight = DisplayMeasure.getInstance().scalePixelLength(20);
        WeekNumberFieldHeight = DisplayMeasure.getInstance().scalePixelLength(18);

        // Each label is looked up with a key and a fallback text when the class loads; as static
        // finals they keep that value for the life of the process.
        CopyHereTranslate = Dictionary.getInstance().translate("7f1d30fa-2233-442e-b4b7-80f7f14507de", "Kopiuj tutaj", ContextType.UserMessage);
        CutTranslate = Dictionary.getInstance().translate("23f6338a-25ae-4c2a-ad6f-02a081baea08", "Wytnij", ContextType.UserMessage);
        MoveHereTranslate = Dictionary.getInstance().translate("6fc5fa20-d8c6-4599-bbd3-8ec34058923e", "Przenieś tutaj", ContextType.UserMessage);
    }

    public Month(Context context, CalendarPaints calendarPaints, CalendarData calendarData)
    {
        super(context, null);
        // initialize must run here because the paints and data it stores are read by every layout
        // and draw pass.
        this.initialize(calendarPaints, calendarData);
    }

    /**
     * Grid shape, set by processEvents on each layout with a positive size; drawBackground,
     * drawDays and findDateOfMonth all read it, so these stay zero before the first such layout.
     */
    private int _weeksCount;
    private float _dayWidth;
    private float _dayHeight;
    /**
     * Position of the last ACTION_DOWN, used to measure how far a move has travelled before a drag
     * starts; reset to 0 on ACTION_UP.
     */
    private float _lastTouchEventX;
    private float _lastTouchEventY;

    private OnCopyMoveEvent _onCopyMoveEvent;
    /**
     * Date of the top-left cell; findDateOfMonth counts days from it, so it must be set through
     * updateStartDate before any tap is resolved.
     */
    private Date _startDate;
    private OnDaySelected _onDaySelected;

    /**
     * Non-null while a move runs; handleMoveDay starts no other move until onPostExecute clears
     * it.
     */
    private AsyncTask<Void, Void, Boolean> _moveDayTask;
    /**
     * Copy-here action: puts the fake event's date in the clipboard flagged as a copy (true), then
     * runs BaseView's paste handling; does nothing without a fake event.
     */
    private final View.OnClickListener _onCopyHereClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (_fakeEvent != null)
            {
                Date copiedDate = _fakeEvent.getItemDate();

                _calendarData.updateDateClipboard(copiedDate, true);
                handlePasteClick();
            }
        }
    };

    /**
     * Cut action: stores the selected day's date with the copy flag false, so a later paste moves
     * the day instead of copying it; only the menu closes now.
     */
    private final View.OnClickListener _onCutEvent = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _calendarData.updateDateClipboard(_lastSelectedEvent.getItemDate(),false);
            hidePopupMenu();
        }
    };
    /**
     * Delete-day action; errors from the delete callback go to ExceptionHandler instead of leaving
     * the click handler.
     */
    private final View.OnClickListener _onDeleteDay = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (_onDeleteActivitiesForDay != null)
            {
                try
                {
                    _onDeleteActivitiesForDay.deleteActivitiesForUserAndDay();
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    };

    /**
     * Same as copy here, but with the copy flag false, so the paste moves the day.
     */
    private final View.OnClickListener _onMoveHereClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (_fakeEvent != null)
            {
                Date copiedDate = _fakeEvent.getItemDate();

                _calendarData.updateDateClipboard(copiedDate, false);
                handlePasteClick();
            }
        }
    };

    /**
     * Days highlighted in drawDays; holidays also mark new MonthDayEvent items. Lookups rely on
     * Date equality, adding a day twice keeps one entry, and a day in both sets is drawn as a
     * holiday.
     */
    private Collection<Date> _absence = new HashSet<>();
    private Collection<Date> _holiday = new HashSet<>();

    public void addAbsence(Date absenceDay)
    {
        this._absence.add(absenceDay);
    }
    public void addAllHolidays(Collection<Date> holidays)
    {
        this._holiday.addAll(holidays);
    }

    /**
     * Items already created keep the holiday flag they were built with.
     */
    public void clear()
    {
        this._absence.clear();
        this._holiday.clear();
    }

    /**
     * The month grid has no vertical scroll position to map, so no date is returned for an offset.
     */
    @Override
    public Date getDateByScrollY(float y)
    {
        return null;
    }

    /**
     * Takes the gesture for a drag only when the view is ready to drag, the pointer is moving, and
     * it has left the last down point by more than the touch slop on either axis. startDrag must
     * also accept the point, and it is called only when the first three conditions hold.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean intercept;

        final float posX = ev.getX();
        final float posY = ev.getY();

        if (this.isReadyToDrag()
                && (ev.getAction() == MotionEvent.ACTION_MOVE)
                && (Math.abs(this._lastTouchEventX - posX) > this._touchSlop || Math.abs(this._lastTouchEventY - posY) > this._touchSlop)
                && this.startDrag(posX, posY))
            intercept = true;
        else
            intercept = super.onInterceptTouchEvent(ev);

        // Runs after the check, so an ACTION_DOWN only sets the reference point for later moves.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            this._lastTouchEventX = posX;
            this._lastTouchEventY = posY;
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            this._lastTouchEventX = 0;
            this._lastTouchEventY = 0;

            // Undoes the requestDisallowInterceptTouchEvent(true) made in clicked, so the
            // grandparent can take touches again after the finger lifts.
            this.getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }

        return intercept;
    }

    /**
     * If the day already has an item, the previous selection's date is cleared through
     * updateEventDates and that item is selected with the flag false. Otherwise a new item is
     * created for the day at point (0, 0).
     */
    @Override
    public void selectLastSelectedDay(@NonNull Date day) throws Exception
    {
        final DisplayItem eventItem = this.findDayItem(day);

        if (eventItem != null)
        {
            this.updateEventDates(this._lastSelectedEvent, null, null);
            this.selectEventInEditMode(eventItem, false);
        }
        else
            this.createNewEvent(0, 0, day);

    }

    public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent)
    {
        this._onCopyMoveEvent = onCopyMoveEvent;
    }
    public void setOnDaySelected(OnDaySelected onDaySelected)
    {
        this._onDaySelected = onDaySelected;
    }

    public void updateStartDate(Date date)
    {
        this._startDate = date;
    }

    @Override
    protected void clicked(float x, float y, boolean longClick) throws Exception
    {
        // An open popup menu ends the current edit before the tap is handled.
        if (this._popupMenu != null && this._popupMenu.isShowing())
            this.invokeEditModeFinish(false);

        Date date = this.findDateOfMonth(x, y);

        DisplayItem event = null;

        Iterator<DisplayItem> iterator = this.getDisplayItemIterator();

        // Stops at the first item whose area holds the point, so with overlapping items the
        // earlier one in iteration order wins.
        while (iterator.hasNext() && event == null)
        {
            DisplayItem item = iterator.next();

            if (item.hasPoint(x, y))
                event = item;
        }

        // Each tap makes the selection a single day by clearing the end date.
        this._calendarData.setSelectedDate(date);
        this._calendarData.setSelectedEndDate(null);

        if (date != null)
        {
            if (event != null)
            {
                this._editMode = true;
                this.selectEventInEditMode(event, true);
                // Stops the container two levels up from stealing the touch while the item is in
                // edit mode; onInterceptTouchEvent releases it on ACTION_UP.
                getParent().getParent().requestDisallowInterceptTouchEvent(true);
            }
            else
                this.createNewEvent(x, y, date);
        }
    }

    /**
     * Adds day-level entries to the base menu when the item is a MonthDayEvent and a manager is
     * set. The fake event's date is passed first and the item's date second. Each entry is
     * inserted at index 0, so when both are allowed, move here ends above copy here, and both sit
     * above the base entries.
     */
    @Override
    protected void createContextMenuForExistingActivity(DisplayItem displayItem) throws Exception
    {
        super.createContextMenuForExistingActivity(displayItem);

        Context context = this.getContext();

        Date copiedDate = displayItem instanceof MonthDayEvent ? displayItem.getItemDate() : null;

        if (copiedDate != null && _calendarEventsManager != null)
        {
            if (_calendarEventsManager.canCopyDay(_fakeEvent.getItemDate(), copiedDate))
            {
                MenuItem copyDay = new MenuItem(context);

                copyDay.setName(CopyHereTranslate);
                copyDay.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_kopiujtutaj_c));
                copyDay.setOnClickListener(this._onCopyHereClickListener);
                this._contextMenuItems.add(0, copyDay);
            }
        }

        copiedDate = (displayItem instanceof MonthDayEvent) ? displayItem.getItemDate() : null;

        if (copiedDate != null && _calendarEventsManager != null)
        {
            if (_calendarEventsManager.canMoveDay(_fakeEvent.getItemDate(), copiedDate))
            {
                MenuItem pasteDay = new MenuItem(context);

                pasteDay.setName(MoveHereTranslate);
                pasteDay.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_przeniestutaj_c));
                pasteDay.setOnClickListener(this._onMoveHereClickListener);
                this._contextMenuItems.add(0, pasteDay);
            }
        }
    }

    /**
     * Cut is always placed first. Paste is appended only when the selected day, a clipboard day
     * and a manager all exist, and the manager allows a copy or a move from the clipboard day,
     * chosen by the clipboard's copy flag. For example, after cut isCopied is false, so canMoveDay
     * decides. Delete day is appended when a delete handler is set.
     */
    @Override
    protected void createContextMenuForSelectedActivity() throws Exception
    {
        super.createContextMenuForSelectedActivity();

        Context context = this.getContext();

        MenuItem cutMenuItem = new MenuItem(context);
        cutMenuItem.setName(CutTranslate);
        cutMenuItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_wytnij_c));
        cutMenuItem.setOnClickListener(this._onCutEvent);
        this._contextMenuItems.add(0, cutMenuItem);


        Date copiedDate = this._lastSelectedEvent == null ? null : this._lastSelectedEvent.getItemDate();

        if ((copiedDate != null && this._calendarData.getCopiedDay()!=null && _calendarEventsManager != null)
           && ((this._calendarData.isCopied() && _calendarEventsManager.canCopyDay(this._calendarData.getCopiedDay(), copiedDate))
                || (!this._calendarData.isCopied() && _calendarEventsManager.canMoveDay(this._calendarData.getCopiedDay(), copiedDate))))
        {
            MenuItem pasteActivity = new MenuItem(context);

            pasteActivity.setName(PasteTranslate);
            pasteActivity.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.popup_wklej_c));
            pasteActivity.setOnClickListener(this._onPasteClickListener);
            this._contextMenuItems.add(pasteActivity);
        }

        if (copiedDate != null && this._onDeleteActivitiesForDay != null)
        {
            MenuItem deleteDay = new MenuItem(context);
            deleteDay.setName(RemoveDayTranslate);
            deleteDay.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.delete_calendar_event));
            deleteDay.setOnClickListener(this._onDeleteDay);
            this._contextMenuItems.add(deleteDay);
        }
    }

    /**
     * The copy is built from the item first, and only then is the item's own date cleared, so the
     * copy keeps what it read.
     */
    @Override
    protected DisplayItem createFakeEvent(DisplayItem item, Resources resources, Context context)
    {
        MonthDayEvent eventView = (MonthDayEvent) item;
        MonthDayEvent monthDayEvent = new MonthDayEvent(context, resources, eventView);

        eventView.setItemDate(null);

        return monthDayEvent;
    }

    @Override
    protected DisplayItem createNewEvent(Resources resources, Context context, Date beginDate, Date endDate)
    {
        GregorianCalendar currentDate = this._calendarData.getCurrentDate();
        // Month numbers shift by one because GregorianCalendar counts months from 0 while this
        // Date takes and returns them from 1, as getMonth() - 1 elsewhere shows.
        Date currentTempDate = new Date(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH) + 1, currentDate.get(Calendar.DAY_OF_MONTH));

        // Only the month is compared here, not the year.
        boolean isDateInCurrentMonth = currentTempDate.getMonth() == beginDate.getMonth();

        Date date = new Date();
        boolean isToday = isDateInCurrentMonth && date.getDate() == beginDate.getDate() && date.getYear() == beginDate.getYear();
        boolean isHoliday = this._holiday.contains(beginDate);

        GregorianCalendar gregCal = new GregorianCalendar();
        gregCal.setTimeInMillis(beginDate.getMillis());

        // Compares Calendar day-of-week constants: with a Monday week start and a Monday begin
        // date this is true.
        boolean isFirstWeekDay = this._calendarData.getFirstDayOfWeek() == gregCal.get(Calendar.DAY_OF_WEEK);

        return new MonthDayEvent(context, resources, beginDate, this._calendarPaints, isDateInCurrentMonth, isToday, isHoliday, this._calendarData, isFirstWeekDay);
    }

    /**
     * Background and lines first, day numbers over them, then the items on top.
     */
    @Override
    protected void drawBitmap(Canvas canvas)
    {
        this.drawBackground(canvas);
        this.drawDays(canvas);
        this.onItemsDraw();
    }

    /**
     * Month cells have no time axis, so no current-time marker is drawn.
     */
    @Override
    protected void drawNowTime(Canvas canvas, float x)
    {

    }

    @Override
    protected Date findDateOfDay(float x, float y)
    {
        return this.findDateOfMonth(x, y);
    }

    /**
     * The grid starts at the view's origin, so no offset is added.
     */
    @Override
    protected float getOffset()
    {
        return 0;
    }

    /**
     * While a MonthDayEvent is dragged, finds the date under the drag and shows it, or an
     * invalid-place message, in the popup; the event is always reported as handled.
     */
    @Override
    protected boolean handleDragEventActionDragLocation(View v, DragEvent dragEvent) throws Exception
    {
        Object state = dragEvent.getLocalState();

        if (state instanceof MonthDayEvent)
        {
            MonthDayEvent monthDayEvent = (MonthDayEvent) state;

            float moveY = 0.0f;
            float x = 0.0f;
            float y = 0.0f;

            boolean displayItem = v instanceof DisplayItem;

            // Over a child item the drag coordinates are relative to that child. So x becomes the
            // child's horizontal centre, and y is shifted by the child's top, then up by half the
            // dragged item's height and by its resize offset. Example: child top 200, drag y 30,
            // height 80, offset 10 gives y = 30 + 200 - 40 - 10 = 180.
            if (displayItem)
            {
                DisplayItem parent = (DisplayItem) v;

                x = parent.getBeginX() + (parent.getEventWidth() / 2f);

                y = dragEvent.getY() + parent.getBeginY() - (monthDayEvent.getEventHeight() /2f) - monthDayEvent.getResizeRectOffset();
                moveY = (monthDayEvent.getResizeRectOffset() / 2);
            }
            else
            {
                x = dragEvent.getX();
                y = dragEvent.getY();
            }

            // The dragged item is drawn translucent while it moves.
            monthDayEvent.setAlpha(0.6f);
            Date curStartDate = this.findDateOfDay(x, y);
            this.updatePopupPosition(v, dragEvent, displayItem,(int)(MonthHeader.Height + 1 - monthDayEvent.getResizeRectOffset() - moveY));

            // Without a manager, every target is accepted.
            boolean canMove = this._calendarEventsManager == null || this._calendarEventsManager.canMoveDay(monthDayEvent.getStartDate(), curStartDate);

            if (canMove)
                this.updatePopupText(curStartDate, curStartDate);
            else
                this.showInvalidPlacePopupText();
        }

        return true;
    }

    /**
     * Both cell sizes come from integer division: a width of 1000 over 7 shown days gives cells
     * 142 wide, and the leftover pixels stay at the right edge. The shown day count and the week
     * count must be non-zero.
     */
    @Override
    protected void processEvents(int left, int top, int right, int bottom)
    {
        GregorianCalendar currentDate = this._calendarData.getCurrentDate();

        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);
        int visibleDaysCount = this._calendarData.getDisplayDaysInWeekCount();

        Date date = new Date(year, month + 1, 1);
        int firstDayOfTheMonthWeek = date.getDayOfWeek();

        // Row count for this month, from the 1-based month; drawDays asks DateCalculator for the
        // same count.
        this._weeksCount = DateCalculator.getVisibleMonthWeeksCount(year, month + 1);

        this._dayWidth = (right - left) / visibleDaysCount;
        this._dayHeight = (bottom - top) / this._weeksCount;

        Iterator<DisplayItem> iterator = this.getDisplayItemIterator();

        while (iterator.hasNext())
        {
            MonthDayEvent next = (MonthDayEvent) iterator.next();
            Date newDueDate = next.getItemDate();

            // The column comes straight from the item's day of week, with 1 giving the first
            // column.
            int frameX = newDueDate.getDayOfWeek() - 1;
            int frameMonth = newDueDate.getMonth() - 1;
            int newDueDay = newDueDate.getDayOfMonth();
            int frameY = 0;

            // days of the previous month lie in the first row, days of the next month in the last one
            if ((month > frameMonth && !(month == 11 && frameMonth == 0)) || (month == 0 && frameMonth == 11))
                frameY = 0;
            else if (month < frameMonth || (month == 11 && frameMonth == 0))
                frameY = this._weeksCount - 1;
            else
            {
                // Within the displayed month, the first row holds days 1 to 8 minus the weekday of
                // the 1st. Example: with the 1st on weekday 3, days 1 to 5 are in row 0 and days 6
                // to 12 fill row 1. Day 13 gives (13 - 5 - 1) / 7 + 1 = 2, the third row.
                if (newDueDay <= 7 - firstDayOfTheMonthWeek + 1)
                    frameY = 0;
                else
                {
                    frameY = (newDueDay - (7 - firstDayOfTheMonthWeek + 1) - 1) / 7 + 1;
                }
            }

            // Cell rectangle in view coordinates; relayoutAndSetupItem later lays the item out
            // from these values.
            float beginX = frameX * this._dayWidth;
            float endX = beginX + this._dayWidth;
            float beginY = frameY * this._dayHeight;
            float endY = beginY + this._dayHeight;

            next.setCoords(beginX, beginY, endX, endY);
        }
    }

    @Override
    protected void relayout(boolean changed, int left, int top, int right, int bottom)
    {
        int measuredWidth = right - left;
        int measuredHeight = bottom - top;

        // The height is stored on every call, but items are placed and drawn only once both sides
        // are positive.
        this.setViewHeight(measuredHeight);

        if (measuredWidth > 0 && measuredHeight > 0)
        {
            this.processEvents(left, top, right, bottom);
            this.drawItems(measuredWidth, measuredHeight);
        }
    }

    @Override
    protected void relayoutAndSetupItem(DisplayItem item)
    {
        int l;
        int t;
        int r;
        int b;

        // Items that can be resized or dragged get bounds grown by their resize offset on each
        // side. Example: a cell from 0 to 142 with offset 10 is laid out from -10 to 152.
        if (item.isResizeAndDragEnable())
        {
            int offset = item.getResizeRectOffset();
            l = (int) (item.getBeginX() - offset);
            t = (int) (item.getBeginY() - offset);
            r = (int) (item.getEndX() + offset);
            b = (int) (item.getEndY() + offset);
        }
        else
        {
            l = (int) item.getBeginX();
            t = (int) item.getBeginY();
            r = (int) item.getEndX();
            b = (int) item.getEndY();
        }
        // After layout, every item gets the shared listener, so any change to it starts
        // handleMoveDay.
        item.layout(l, t, r, b);
        ((MonthDayEvent) item).setOnModifyItem(this._modifyItem);
    }

    /**
     * Clears the item's date; no other value is put back here.
     */
    @Override
    protected void restoreOriginalEventDates(DisplayItem eventView) throws LibraryException
    {
        MonthDayEvent monthDayEvent = (MonthDayEvent) eventView;
        monthDayEvent.setItemDate(null);
    }

    /**
     * A cell holds one day, so only the start date is applied; null clears the date, as
     * selectLastSelectedDay uses it.
     */
    @Override
    protected void updateEventDates(DisplayItem eventView, Date dateStart, Date dateEnd) throws LibraryException
    {
        MonthDayEvent monthDayEvent = (MonthDayEvent) eventView;
        monthDayEvent.setItemDate(dateStart);
    }

    @Override
    protected void updatePopupText(DisplayItem eventView)
    {
        // One day serves as both ends of the range.
        Date dateStartTemp = eventView.getItemDate();
        this.updatePopupText(dateStartTemp, dateStartTemp);
    }

    @Override
    protected void updatePopupText(Date dateStart, Date dateEnd)
    {
        // The label shows the end date, formatted by ValueFormatter with the "DL" pattern.
        this._label.setText(ValueFormatter.formatDateValue(dateEnd, "DL"));
    }

    /**
     * Draws only the inner lines, at multiples of the cell size from processEvents, so it needs a
     * layout first. With 5 weeks and 7 shown days there are 4 horizontal and 6 vertical lines.
     */
    private void drawBackground(Canvas canvas)
    {
        int displayDaysCount = this._calendarData.getDisplayDaysInWeekCount();

        canvas.drawPaint(this._calendarPaints.getBackgroundPaint());

        Paint linePaint = this._calendarPaints.getHourLinePaint();

        float width = this.getWidth();
        float height = this.getHeight();

        float posY = 0;

        for (int i = 1; i < this._weeksCount; i++)
        {
            posY += this._dayHeight;

            canvas.drawLine(0, posY, width, posY, linePaint);
        }

        float posX = 0;

        for (int i = 1; i < displayDaysCount; i++)
        {
            posX += this._dayWidth;

            canvas.drawLine(posX, 0, posX, height, linePaint);
        }
    }

    /**
     * Walks the grid from the first week day of the row that holds the 1st, one day per cell, and
     * draws a number for each shown column.
     */
    private void drawDays(Canvas canvas)
    {
        GregorianCalendar currentDate = this._calendarData.getCurrentDate();

        int currentYear = currentDate.get(Calendar.YEAR);
        int currentMonth = currentDate.get(Calendar.MONTH);

        GregorianCalendar monthStartDate = new GregorianCalendar(currentYear, currentMonth, 1);

        int weeksCount = DateCalculator.getVisibleMonthWeeksCount(currentYear, currentMonth + 1);
        int displayDaysCount = this._calendarData.getDisplayDaysInWeekCount();
        int daysInWeekCount = this._calendarData.getDaysInWeek();

        monthStartDate = this._calendarData.getFirstWeekDay(monthStartDate);

        GregorianCalendar now = new GregorianCalendar();
        int dayToday = now.get(Calendar.DAY_OF_MONTH);
        int monthToday = now.get(Calendar.MONTH);
        int yearToday = now.get(Calendar.YEAR);

        currentMonth = currentDate.get(Calendar.MONTH);
        currentYear = currentDate.get(Calendar.YEAR);

        Date date = new Date(monthStartDate.get(Calendar.YEAR), monthStartDate.get(Calendar.MONTH) + 1, monthStartDate.get(Calendar.DAY_OF_MONTH));
        CalendarMeasure.zeroTime(date);

        int x = 0;
        int y = 0;
        // The date advances for every day of the week, shown or not, so hidden columns are stepped
        // over without breaking the sequence. Example: 7 days per week, 5 shown and 5 weeks give
        // 35 steps and 25 drawn numbers.
        int loopCount = daysInWeekCount * weeksCount;

        for (int i = 0; i < loopCount; i++)
        {
            if (x < displayDaysCount)
            {
                int day = date.getDayOfMonth();
                int month = date.getMonth() - 1;
                boolean currentMonthDay = (month == currentMonth);
                boolean isToday = (day == dayToday) && (month == monthToday) && (currentYear == yearToday);
                float beginX = x * this._dayWidth;
                float endX = beginX + this._dayWidth;
                float beginY = y * this._dayHeight;
                float endY = beginY + this._dayHeight;

                // Days outside the displayed month get the other-month text paint.
                Paint paint = currentMonthDay ? this._calendarPaints.getDayTextCurrentMonthPaint() : this._calendarPaints.getDayTextOtherMonthPaint();

                Paint textBackgroundPaint = null;
                Paint textBackgroundPaintI = null;

                if (isToday)
                {
                    paint = this._calendarPaints.getTodayTextPaint();
                    // The shared anti-alias paint has its colour changed here, so later users of
                    // it see the today colour.
                    textBackgroundPaint = this._calendarPaints.getAntiAliasPaint();
                    textBackgroundPaint.setColor(this._calendarPaints.getTodayDayNoBackgroundColor());
                    textBackgroundPaintI = this._calendarPaints.getTodayBackgroundPaint();
                }

                // A holiday or absence background replaces today's inner background, and holiday
                // wins when a day is in both sets.
                if (this._holiday.contains(date))
                    textBackgroundPaintI = this._calendarPaints.getHolidayPaint();
                else if (this._absence.contains(date))
                    textBackgroundPaintI = this._calendarPaints.getAbsencePaint();

                MonthDayEvent.drawDayNumber(canvas, beginX, endX, beginY, endY, paint, textBackgroundPaint, textBackgroundPaintI, day);

                // Week numbers go in the first column only, using WEEK_OF_YEAR from a
                // GregorianCalendar for the default locale.
                if (this._calendarData.isDisplayWeekNumbers() && x == 0)
                {
                    GregorianCalendar weekDay = new GregorianCalendar();
                    weekDay.setTimeInMillis(date.getMillis());

                    int weekNumber = weekDay.get(Calendar.WEEK_OF_YEAR);

                    Paint weekNumberPaint = this._calendarPaints.getWeekNumberTextInMonthViewPaint();
                    MonthDayEvent.drawWeekNumber(canvas, 0, beginY, weekNumberPaint, weekNumber);
                }
            }

            date.addDays(1);
            x++;

            // After daysInWeekCount steps the column resets to 0 and the row advances.
            if (x == daysInWeekCount)
            {
                x = 0;
                y++;
            }
        }
    }

    /**
     * Gets the cell index from the point, then adds that many days to the start date. Rows always
     * advance seven days whatever the shown column count. Example: cells 100 wide and 120 tall,
     * point (250, 130) gives column 2, row 1, so the start date plus 9 days.
     */
    private Date findDateOfMonth(float x, float y)
    {
        int day = (int) (x / this._dayWidth);
        int week = (int) (y / this._dayHeight);

        GregorianCalendar tempCalendar = new GregorianCalendar();
        tempCalendar.setTime(this._startDate);
        tempCalendar.add(Calendar.DAY_OF_MONTH, week * 7 + day);

        Date calendar = new Date(tempCalendar.getTime());

        return calendar;
    }

    /**
     * Moves a whole day from the item's start date to its current date in the background. It runs
     * only with a source day, a manager and no move in progress, and the context must implement
     * IActivity for the progress calls.
     */
    private void handleMoveDay(DisplayItem item)
    {
        MonthDayEvent monthDayEvent = (MonthDayEvent) item;
        final Date sourceDay = monthDayEvent.getStartDate();

        if (sourceDay != null && this._calendarEventsManager != null && this._moveDayTask == null)
        {
            final Date targetDate = monthDayEvent.getItemDate();

            final Context context = this.getContext();

            this._moveDayTask = new AsyncTask<Void, Void, Boolean>()
            {
                private Exception _catchedException;

                @Override
                protected Boolean doInBackground(Void... params)
                {
                    boolean result = false;

                    // Errors are kept instead of thrown because this runs off the UI thread;
                    // onPostExecute reports them there.
                    try
                    {
                        result = _calendarEventsManager.moveDay(sourceDay, targetDate);
                    }
                    catch (Exception e)
                    {
                        this._catchedException = e;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    // Cleared first, so the next move can start.
                    _moveDayTask = null;

                    ((IActivity) context).dismissProgress();

                    if (this._catchedException != null)
                        ExceptionHandler.handleException(this._catchedException);
                    else if (result != null && result)
                    {
                        // On success the clipboard is emptied and the listener is told with a null
                        // item; a false result does neither.
                        _calendarData.clearDateClipboard();

                        if (_onModifyItem != null)
                        {
                            try
                            {
                                _onModifyItem.itemModified(null);
                            }
                            catch (Exception e)
                            {
                                ExceptionHandler.handleException(e);
                            }
                        }
                    }
                }

                @Override
                protected void onPreExecute()
                {
                    ((IActivity) context).showProgress();
                }
            };
            this._moveDayTask.execute();
        }
    }

    private void initialize(CalendarPaints calendarPaints, CalendarData calendarData)
    {
        this._calendarPaints = calendarPaints;
        this._calendarData = calendarData;

        // setWillNotDraw(false) is needed because a ViewGroup skips its own drawing by default;
        // the drag listener from BaseView is then registered.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.setWillNotDraw(false);
        this.setOnDragListener(this._dragEventListener);
    }

    /**
     * Bridges item changes to handleMoveDay; relayoutAndSetupItem attaches it to every item.
     */
    private final OnModifyItem _modifyItem = new OnModifyItem()
    {
        @Override
        public void itemModified(DisplayItem item)throws Exception
        {
            handleMoveDay(item);
        }
    };

}
