/*
 * Draws the row of short weekday names above the month grid, one per displayed column. onLayout
 * divides the view width into equal column widths, and onDraw fills the background and writes each
 * name. The names start from the calendar's first day of week and wrap around the week. Date
 * changes simply trigger a redraw.
 */
package zallatia.controls.calendar.views.displayviews.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.IHeaderView;

class MonthHeader extends View implements IHeaderView {
    /**
     * Row height equals the title height; the view itself is laid out one pixel taller.
     */
    protected static final int Height;
    private static final float TextPadding;

    static {
        int titleHeight = DisplayMeasure.getInstance().getTitleHeight();
        Height = titleHeight;
        TextPadding = DisplayMeasure.getInstance().scalePixelLength(3);
    }

    private CalendarData _calendarData;
    private CalendarPaints _calendarPaints;
    private float _dayWidth;

    public MonthHeader(Context context, AttributeSet attrs,
                       CalendarPaints calendarPaints, CalendarData calendarData) {
        super(context, attrs);
        initialize(calendarPaints, calendarData);
    }

    public MonthHeader(Context context, AttributeSet attrs, int defStyle,
                       CalendarPaints calendarPaints, CalendarData calendarData) {
        super(context, attrs, defStyle);
        initialize(calendarPaints, calendarData);
    }

    public MonthHeader(Context context, CalendarPaints calendarPaints, CalendarData calendarData) {
        super(context);
        initialize(calendarPaints, calendarData);
    }

    @Override
    public void dateChanged() {
        invalidate();
    }

    @Override
    public void updateTotalTime(String date, long delta) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawDayNames(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
        // Integer division before the float assignment, so 1000 pixels over 7 days gives 142, and
        // leftover pixels stay unused at the right.
        _dayWidth = width / displayDaysInWeekCount;
    }

    private void drawBackground(Canvas canvas) {
        Paint paint = _calendarPaints.getDayNameBackgroundPaint();
        canvas.drawPaint(paint);
    }

    private void drawDayNames(Canvas canvas) {
        int nameDayIndex = _calendarData.getFirstDayOfWeek();
        int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
        int daysInWeek = _calendarData.getDaysInWeek();
        // Each name is positioned at TextPadding short of its column's right edge.
        float nextX = _dayWidth - TextPadding;
        for (int i = 0; i < displayDaysInWeekCount; i++) {
            // Index follows Calendar day constants, which
            // android.text.format.DateUtils.getDayOfWeekString expects.
            String displayName = DateUtils.getDayOfWeekString(nameDayIndex,
                    DateUtils.LENGTH_SHORT);

            Paint textPaint = _calendarPaints.getDayTextNamePaint();
            float fontRenderedSize = textPaint.getTextSize();
            float textBaseLineOffset = Height / 2 + fontRenderedSize / 2;

            canvas.drawText(displayName, nextX, textBaseLineOffset, textPaint);
            nextX += _dayWidth;
            // Wraps 1..daysInWeek: with 7 days, 7 becomes 1 and 3 becomes 4.
            nameDayIndex = nameDayIndex % daysInWeek + 1;
        }

    }

    private void initialize(CalendarPaints calendarPaints, CalendarData calendarData) {
        _calendarPaints = calendarPaints;
        _calendarData = calendarData;

        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
        int height = Height + 1;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        setLayoutParams(lp);
        dateChanged();
    }
}
