/*
 * Draws one day cell of a month calendar grid and serves as a movable item for it. Events are
 * added as begin/end/priority records, and separate counters track all-day and visit events. On
 * draw, a drawing rectangle is placed at the canvas clip origin, or around the drag point for a
 * drag shadow, and drawItem paints into it. The layers are the day number, an optional week
 * number, a visit icon with its count, an all-day strip and a mini timeline of workday hours with
 * event bars coloured by priority. A move stores a target date in _itemDate, and applyChanges
 * reports it to the OnModifyItem listener and then clears it.
 */
package zallatia.controls.calendar.views.displayviews.month;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import zallatia.common.Date;
import zallatia.common.DateUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.items.DisplayItem;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.paints.CalendarPaints;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

class MonthDayEvent extends DisplayItem {

    /**
     * Immutable record of one timed event; only its begin and end minute of day and its priority
     * are used when drawing.
     */
    private static class EventDisplayItem {
        private final Date _beginDate;
        private final Date _endDate;
        private final Integer _priority;

        EventDisplayItem(Date beginDate, Date endDate, Integer priority) {
            super();
            _beginDate = beginDate;
            _endDate = endDate;
            _priority = priority;
        }

        public Date getBeginDate() {
            return _beginDate;
        }

        public Date getEndDate() {
            return _endDate;
        }

        public Integer getPriority() {
            return _priority;
        }

    }

    public static final int RoundRadius;

    /**
     * Scaled spacing used throughout for text insets, the gap below the day number and the
     * hour-label margins.
     */
    private static final int DayTextPadding = DisplayMeasure.getInstance().scalePixelLength(3);

    /**
     * Inset applied to the drawing rectangle when resizing and dragging are enabled, leaving room
     * around the cell for the selection background and border.
     */
    private static final int ResizeRectOffset = DisplayMeasure.getInstance().scalePixelLength(4);

    /**
     * Static scratch rectangles reused by every drawDayNumber call, so their contents are only
     * meaningful during that call.
     */
    private static final Rect _textBounds = new Rect();
    private static final RectF _textBoundsF = new RectF();

    static {
        RoundRadius = DisplayMeasure.getInstance().scalePixelLength(1);
    }

    private final CalendarPaints _calendarPaints;

    private final Date _startDate;
    final boolean _inCurrentMonth;
    final boolean _today;
    final boolean _holiday;
    private final CalendarData _calendarData;

    /**
     * Incremented by addAllDayEvent; any non-zero value shows the all-day strip and keeps the cell
     * from counting as a new item.
     */
    private int _allDayEventCounter;
    /**
     * Holds timed events and visit events alike, since addVisitEvent adds to it as well.
     */
    protected final Collection<EventDisplayItem> _eventCollection;

    boolean _absence;

    /**
     * Decoded for each instance here, then scaled to the current density in whichever constructor
     * runs.
     */
    private Bitmap _icon = BitmapFactory.decodeResource(getResources(), R.drawable.tydzien_wizyta);

    /**
     * Number of events added through addVisitEvent; it is drawn next to the icon when above zero.
     */
    private int _visitEventCounter;

    /**
     * Pending target date while the cell is being moved; null means no move, and getItemDate then
     * falls back to _startDate.
     */
    private Date _itemDate;
    private OnModifyItem _onModifyItem;

    private final RectF _eventRect = new RectF();
    /**
     * Three lines of four floats each (x0, y0, x1, y1) for the start, middle and end hour markers
     * passed to drawLines.
     */
    private final float[] _hourLines = new float[12];
    private final RectF _selectionBorderRect = new RectF();
    private final boolean _firstDayOfWeek;

    public MonthDayEvent(Context context, Resources resources, Date startDate, CalendarPaints calendarPaints, boolean isInCurrentMonth, boolean today, boolean holiday, CalendarData calendarData, boolean firstDayOfWeek) {
        super(resources, context);
        _startDate = startDate;
        _calendarPaints = calendarPaints;
        _inCurrentMonth = isInCurrentMonth;
        _today = today;
        _holiday = holiday;
        _calendarData = calendarData;
        _icon = BitmapManager.getInstance().scaleBitmapToCurrentDensity(_icon);
        _eventCollection = new ArrayList<EventDisplayItem>();
        _firstDayOfWeek = firstDayOfWeek;

    }

    /**
     * Copy used for moving or resizing. It shares the source's event list object, not a copy, so
     * events added to either one appear in both, and it turns resize and drag on.
     */
    public MonthDayEvent(Context context, Resources resources, MonthDayEvent sourceItem) {
        super(resources, context);
        _startDate = sourceItem.getStartDate();
        _calendarPaints = sourceItem._calendarPaints;
        _inCurrentMonth = sourceItem._inCurrentMonth;
        _today = sourceItem._today;
        _holiday = sourceItem._holiday;
        _calendarData = sourceItem._calendarData;
        _icon = BitmapManager.getInstance().scaleBitmapToCurrentDensity(_icon);
        _visitEventCounter = sourceItem._visitEventCounter;
        _eventCollection = sourceItem._eventCollection == null ? new ArrayList<EventDisplayItem>() : sourceItem._eventCollection;
        _itemDate = null;
        _firstDayOfWeek = sourceItem._firstDayOfWeek;
        setResizeAndDragEnable(true);

    }

    /**
     * Fills the cell, inset by one pixel on each side, when a background paint is given. When
     * dayBackgroundPaint is given it also draws a rounded badge behind the number. The badge is
     * the text bounds grown by 2*RoundRadius horizontally and DayTextPadding vertically, with its
     * right edge at right - 2*RoundRadius + 1.
     */
    protected static void drawDayNumber(Canvas canvas, float left, float right, float top,
                                        float bottom, Paint dayTextPaint, Paint dayBackgroundPaint,
                                        Paint backgroundPaint, int dayNo) {
        if (backgroundPaint != null)
            canvas.drawRect(left + 1, top + 1, right - 1, bottom - 1, backgroundPaint);

        String dayNoString = Integer.toString(dayNo);

        if (dayBackgroundPaint != null) {
            dayTextPaint.getTextBounds(dayNoString, 0, dayNoString.length(), _textBounds);
            _textBounds.inset(-2 * RoundRadius, -DayTextPadding);
            _textBounds.offsetTo((int) (right - 2 * RoundRadius - _textBounds.width() + 1),
                    (int) (top + DayTextPadding + 1));
            _textBoundsF.set(_textBounds);
            canvas.drawRoundRect(_textBoundsF, RoundRadius, RoundRadius, dayBackgroundPaint);
        }

        int fontRenderedSize = (int) dayTextPaint.getTextSize();
        // Integer arithmetic; for example a field height of 20, text size 12 and padding 3 give 10
        // + 6 - 1 = 15 pixels below the top.
        int textBaseLineOffset = (Month.DayNumberFieldHeight / 2
                + fontRenderedSize / 2 - DayTextPadding / 2);
        canvas.drawText(dayNoString, right - DayTextPadding, top + textBaseLineOffset, dayTextPaint);
    }

    protected static void drawWeekNumber(Canvas canvas, float left, float top,
                                         Paint dayTextPaint, int weekNumber) {

        // The label is the translated short week prefix followed by the number.
        StringBuilder sb = new StringBuilder(DateUtils.WEEK_SHORT_NAME_TRANSLATE);
        sb.append(weekNumber);
        String weekNumberString = sb.toString();

        int fontRenderedSize = (int) dayTextPaint.getTextSize();
        int textBaseLineOffset = (Month.WeekNumberFieldHeight / 2
                + fontRenderedSize / 2 - DayTextPadding / 2);
        canvas.drawText(weekNumberString, left + DayTextPadding, top + textBaseLineOffset, dayTextPaint);
    }

    public void addAllDayEvent() {
        _allDayEventCounter++;
    }

    public void addEvent(Date beginDate, Date endDate, Integer priority) {
        EventDisplayItem eventDisplayItem = new EventDisplayItem(beginDate, endDate, priority);
        _eventCollection.add(eventDisplayItem);
    }

    public void addVisitEvent(Date beginDate, Date endDate, Integer priority) {
        addEvent(beginDate, endDate, priority);
        _visitEventCounter++;
    }

    /**
     * Returns true only when a target date is set and differs from the start date, and notifies
     * the listener only in that case. The target date is cleared either way, so a second call
     * returns false.
     */
    @Override
    public boolean applyChanges() throws Exception {
        boolean result = _itemDate != null && !_itemDate.equals(_startDate);

        if (_onModifyItem != null) {
            if (result)
                _onModifyItem.itemModified(this);
        }
        setItemDate(null);
        return result;
    }

    @Override
    public boolean canBeMovedOrResized() {
        // Cells with no events of any kind, and absence days, cannot be moved or resized.
        return (!(isNewItem() || _absence));
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void draw(Canvas canvas) {
        // Size comes from getEventRect. Position comes from the canvas clip origin, shifted by
        // ResizeRectOffset when resize and drag are on so the background and border fit.
        RectF eventRect = getEventRect();
        _drawingBounds.set((int) eventRect.left, (int) eventRect.top, (int) eventRect.right, (int) eventRect.bottom);
        canvas.getClipBounds(_extDrawingBounds);
        if (_resizeAndDragEnable)
            _drawingBounds.offsetTo(_extDrawingBounds.left + ResizeRectOffset, _extDrawingBounds.top + ResizeRectOffset);
        else
            _drawingBounds.offsetTo(_extDrawingBounds.left, _extDrawingBounds.top);

        drawItem(canvas);
    }

    @Override
    public void drawDragShadow(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();

        // Centres the shadow on the drag point; w / 2 and h / 2 use integer division.
        float x = _dragX - w / 2;
        float y = _dragY - h / 2;

        RectF eventRect = getEventRect();
        _drawingBounds.set((int) eventRect.left, (int) eventRect.top, (int) eventRect.right, (int) eventRect.bottom);
        _extDrawingBounds.set(getLeft(), getTop(), getRight(), getBottom());
        _extDrawingBounds.offsetTo((int) x, (int) y);

        if (_resizeAndDragEnable)
            _drawingBounds.offsetTo((int) (getResizeRectOffset() + x), (int) (getResizeRectOffset() + y));
        else
            _drawingBounds.offsetTo((int) x, (int) y);
        drawItem(canvas);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MonthDayEvent that = (MonthDayEvent) o;
        // Equal when start dates match and the target dates are equal or both null, which is the
        // same pair of fields hashCode combines.
        return _startDate.equals(that._startDate) && !(_itemDate != null ? !_itemDate.equals(that._itemDate) : that._itemDate != null);
    }

    @Override
    public String getHeader() {
        return getTitle();
    }

    @Override
    public Date getItemDate() {
        return _itemDate == null ? _startDate : _itemDate;
    }

    public void setItemDate(Date itemDate) {
        _itemDate = itemDate;
    }

    @Override
    public int getResizeRectOffset() {
        return ResizeRectOffset;
    }

    public Date getStartDate() {
        return _startDate;
    }

    @Override
    public String getSubTitle() {
        return _startDate.getDayOfWeekName();
    }

    @Override
    public String getTitle() {
        return ValueFormatter.formatDateValue(_startDate, "DL");
    }

    @Override
    public int hashCode() {
        int result = _startDate.hashCode();
        result = 31 * result + (_itemDate != null ? _itemDate.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isNewItem() {
        // A visit event also counts here because it is stored in _eventCollection.
        return _eventCollection.isEmpty() && !_absence && _allDayEventCounter == 0;
    }

    public void setAbsence(boolean absence) {
        _absence = absence;
    }

    public void setOnModifyItem(OnModifyItem onModifyItem) {
        _onModifyItem = onModifyItem;
    }

    @Override
    protected void drawItem(Canvas canvas) {
        if (_resizeAndDragEnable)
            drawBackground(canvas);
        drawDayNo(canvas);
        if (_calendarData.isDisplayWeekNumbers() && _firstDayOfWeek)
            drawWeekNumber(canvas);

        drawContent(canvas);

        if (_resizeAndDragEnable)
            drawBorder(canvas);
    }

    // priority: 1 - high, 2 - normal, 3 - low
    protected int getBackgroundColor(int priority) {
        int result = 0;
        switch (priority) {
            case 1:
                result = _calendarPaints.getEventPriorityHighBackgroundColor();
                break;
            case 3:
                result = _calendarPaints.getEventPriorityLowBackgroundColor();
                break;
            case 2:
                result = _calendarPaints.getEventPriorityNormalBackgroundColor();
                break;

        }
        return result;
    }

    private void drawBackground(Canvas canvas) {
        Paint backgroundPaint = _calendarPaints.getEventBackgroundPaint();

        backgroundPaint.setColor(_calendarPaints.getSelectedDayBackgroundColor());
        // The shadow layer is cleared again after drawing so the shared paint is left without one.
        backgroundPaint.setShadowLayer(ShadowRadius, 0.0f, 0.0f, 0xFF444444);

        _selectionBorderRect.set(_drawingBounds);
        canvas.drawRoundRect(_selectionBorderRect, RoundRadius, RoundRadius, backgroundPaint);
        backgroundPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0xFF444444);
    }

    private void drawBorder(Canvas canvas) {
        Paint eventBorderPaint = _calendarPaints.getEventBorderPaint();
        eventBorderPaint.setColor(0xFF2B466B);
        eventBorderPaint.setStrokeWidth(StrokeWidth);

        _selectionBorderRect.set(_drawingBounds);
        canvas.drawRoundRect(_selectionBorderRect, BackgroundRound, BackgroundRound,
                eventBorderPaint);

        // Path effect and colour filter are reset so the paint leaves this method without them.
        eventBorderPaint.setPathEffect(null);
        eventBorderPaint.setColorFilter(null);
    }

    private void drawContent(Canvas canvas) {
        // Content starts below the day number field plus two paddings; the visit icon and the
        // all-day strip are instead placed from the cell top.
        float top = _drawingBounds.top + Month.DayNumberFieldHeight + DayTextPadding + DayTextPadding;
        float left = _drawingBounds.left;
        float right = _drawingBounds.right;
        float bottom = _drawingBounds.top;
        if (_visitEventCounter > 0) {

            // The icon row's vertical offset uses the week-number paint's size and field height,
            // matching the week label drawn at the same cell corner.
            int fontRenderedSize = (int) _calendarPaints.getWeekNumberTextInMonthViewPaint().getTextSize();
            int textBaseLineOffset = (Month.WeekNumberFieldHeight / 2
                    + fontRenderedSize / 2 - DayTextPadding / 2);

            float visitX = _drawingBounds.left + DayTextPadding;
            float visitY = _drawingBounds.top + DayTextPadding + textBaseLineOffset;
            canvas.drawBitmap(_icon, visitX, visitY, _calendarPaints.getAntiAliasPaint());
            canvas.drawText(Integer.toString(_visitEventCounter), visitX + RoundRadius + _icon.getWidth(),
                    visitY + _icon.getHeight() - DayTextPadding, _calendarPaints.getVisitCountMonthViewTextPaint());
        }

        if (_allDayEventCounter > 0) {
            Paint allDayEventBackgroundPaint = _calendarPaints.getAllDayEventBackgroundPaint();
            allDayEventBackgroundPaint.setColor(_calendarPaints.getAllDayEventBoubleColor());
            // Thin strip from one pixel below the cell top to one pixel above DayTextPadding,
            // inset two pixels at each side.
            canvas.drawRect(left + 2, bottom + 1, right - 2, bottom + DayTextPadding - 1, allDayEventBackgroundPaint);
            // Restores white on the shared paint after the strip is drawn.
            allDayEventBackgroundPaint.setColor(Color.WHITE);
        }
        if (!_eventCollection.isEmpty() && !_absence) {

            Integer workdayStartHour = _calendarData.getWorkdayStartHour();
            Integer workdayEndHour = _calendarData.getWorkdayEndHour();
            // One spare hour slot before the start hour and one after the end hour. For example, 8
            // to 16 gives 10 slots, and middleHour is 8 / 2 + 8 = 12.
            int numberOfHours = (workdayEndHour - workdayStartHour) + 2;
            float height = (_drawingBounds.bottom - top - DayTextPadding) / numberOfHours;
            Integer middleHour = (workdayEndHour - workdayStartHour) / 2 + workdayStartHour;

            Paint hourPaint = _calendarPaints.getMonthHourTextPaint();
            // Label column width is that of two digits, so the hour lines and bars start to the
            // right of it.
            float width = hourPaint.measureText("99");
            for (int i = 0; i < 3; i++) {
                _hourLines[i * 4] = _drawingBounds.left + DayTextPadding * 2 + width;
                _hourLines[i * 4 + 2] = _drawingBounds.right - DayTextPadding;
            }

            // With 8 to 16 the three markers sit at 1, 5 and 9 slot heights below top, which are
            // the slots of 8, 12 and 16.
            float y = top + height;
            _hourLines[3] = _hourLines[1] = y;
            float hourTextXPos = _drawingBounds.left + DayTextPadding + width / 2;
            canvas.drawText(String.valueOf(workdayStartHour), hourTextXPos, y + DayTextPadding, hourPaint);

            y = top + (middleHour - workdayStartHour + 1) * height;
            _hourLines[7] = _hourLines[5] = y;
            canvas.drawText(String.valueOf(middleHour), hourTextXPos, y + DayTextPadding, hourPaint);

            y = top + (numberOfHours - 1) * height;
            _hourLines[11] = _hourLines[9] = y;
            canvas.drawText(String.valueOf(workdayEndHour), hourTextXPos, y + DayTextPadding, hourPaint);

            canvas.drawLines(_hourLines, _calendarPaints.getHourLinePaint());
            Paint backgroundPaint = _calendarPaints.getEventBackgroundPaint();
            _eventRect.left = _drawingBounds.left + DayTextPadding * 2.5f + width;
            _eventRect.right = _drawingBounds.right - DayTextPadding * 1.5f;
            for (EventDisplayItem displayItem : _eventCollection) {
                Date beginDate = displayItem.getBeginDate();
                Date endDate = displayItem.getEndDate();

                // Minutes are measured from one hour before the start hour, clamped to the spare
                // slots. With start 8 and end 16 the origin is 7:00 (420), so 9:30 to 11:00 maps
                // to 150 to 240 minutes, which is 2.5 to 4 slot heights below top.
                int beginMinuteOfDay = Math.max(beginDate.getMinuteOfDay(), (workdayStartHour - 1) * 60) - (workdayStartHour - 1) * 60;
                int endMinuteOfDay = Math.min(endDate.getMinuteOfDay(), (workdayEndHour + 1) * 60) - (workdayStartHour - 1) * 60;
                backgroundPaint.setColor(getBackgroundColor(displayItem.getPriority()));

                _eventRect.top = (height * beginMinuteOfDay / 60) + top;
                // The bar bottom is at least one pixel below top, so an event ending before the
                // first slot still draws as a one-pixel bar.
                _eventRect.bottom = Math.max((height * endMinuteOfDay / 60), 1) + top;
                canvas.drawRect(_eventRect, backgroundPaint);
            }
        }
    }

    private void drawDayNo(Canvas canvas) {
        float left = _drawingBounds.left;
        float right = _drawingBounds.right;
        float top = _drawingBounds.top;
        float bottom = _drawingBounds.bottom;
        Paint dayTextPaint;
        // Text paint depends on month membership; a today cell then overrides it and adds the
        // number badge and today background.
        if (_inCurrentMonth)
            dayTextPaint = _calendarPaints.getDayTextCurrentMonthPaint();
        else
            dayTextPaint = _calendarPaints.getDayTextOtherMonthPaint();

        Paint dayBackgroundPaint = null;
        Paint backgroundPaint = null;

        if (_today) {
            dayTextPaint = _calendarPaints.getTodayTextPaint();
            dayBackgroundPaint = _calendarPaints.getAntiAliasPaint();
            dayBackgroundPaint.setColor(_calendarPaints.getTodayDayNoBackgroundColor());
            backgroundPaint = _calendarPaints.getTodayBackgroundPaint();
        }

        // Holiday background wins over both today's and absence's; absence applies only on
        // non-holidays.
        if (_holiday)
            backgroundPaint = _calendarPaints.getHolidayPaint();
        else if (_absence)
            backgroundPaint = _calendarPaints.getAbsencePaint();

        drawDayNumber(canvas, left, right, top, bottom, dayTextPaint,
                dayBackgroundPaint, backgroundPaint, _startDate.getDate());
    }

    private void drawWeekNumber(Canvas canvas) {
        float top = _drawingBounds.top;

        // Week number follows the default locale's week rules and time zone for GregorianCalendar.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(_startDate.getMillis());

        drawWeekNumber(canvas, _drawingBounds.left, top, _calendarPaints.getWeekNumberTextInMonthViewPaint(),
                calendar.get(Calendar.WEEK_OF_YEAR));

    }


}
