/*
 * Builds one set of Android Paint objects and colour values for calendar drawing code, so drawing
 * code asks one object for a ready-made style instead of configuring paints itself. The
 * constructor fills every Paint field through initializePaints, which uses the package's
 * PaintCreator factories for fills, strokes and text. The Paint getters then hand back those same
 * stored instances. The colour-only getters hold no state and build their int on each call. The
 * circle sizes are static and shared by all instances, while each instance owns its own Paint
 * objects.
 */
package zallatia.controls.calendar.paints;

import android.graphics.Color;
import android.graphics.Paint;

import zallatia.controls.DisplayMeasure;

public class CalendarPaints {

    /**
     * Computed once, when the class is first initialized, through the DisplayMeasure singleton.
     * DisplayMeasure must therefore be usable before this class first loads, and a later change in
     * its scale does not reach this value.
     */
    private static final int CircleRadius = DisplayMeasure.getInstance().scalePixelLength(2);
    /**
     * Also used as the stroke width of the circle paint in initializePaints, so getCircleWeight
     * and the drawn circle stroke always agree.
     */
    private static final int CircleWidth = DisplayMeasure.getInstance().scalePixelLength(1);

    private Paint _todayBackgroundPaint;
    private Paint _multiDaysBackgroundPaint;
    private Paint _dayNameBackgroundPaint;

    private Paint _eventBackgroundPaint;
    private Paint _allDayEventBackgroundPaint;
    private Paint _whiteQuasitransparentEventBacgroundPaint;

    private Paint _backgroundPaint;
    private Paint _halfHourLinePaint;
    private Paint _linePaint;
    private Paint _whiteLinePaint;
    private Paint _nowHourLine;
    private Paint _hourLinePaint;
    private Paint _dayHeaderLinePaint;

    private Paint _hourTextPaint;
    private Paint _monthHourTextPaint;
    private Paint _visitCountMonthViewTextPaint;

    private Paint _todayTextNamePaint;
    private Paint _dayTextNamePaint;
    private Paint _secondHeaderPaint;

    private Paint _eventTextPaint;
    private Paint _otherEventPaint;
    private Paint _headerTextPaint;
    private Paint _descriptionTextPaint;
    private Paint _detailsTextPaint;
    private Paint _otherTextPaint;

    private Paint _dayHeaderTextPaint;

    private Paint _dayNumberTextPaint;
    private Paint _todayTextPaint;
    private Paint _dayTextCurrentMonthPaint;
    private Paint _dayTextOtherMonthPaint;

    private Paint _weekTimeTextPaint;
    private Paint _weekCountTextPaint;
    private Paint _weekNumberTextInMonthViewPaint;
    private Paint _eventCountTextPaint;

    private Paint _circlePaint;
    private Paint _eventBorderPaint;
    private Paint _holidayPaint;
    private Paint _absencePaint;
    private Paint _antiAliasPaint;

    private Paint _dashedEventBorderPaint;

    /**
     * Every Paint field gets a new Paint before the constructor returns, so no Paint getter
     * returns null on a constructed instance. Text sizes and typefaces are read from
     * DisplayMeasure and FontManager at this moment.
     */
    public CalendarPaints() {
        initializePaints();
    }

    /**
     * Like every Paint getter here, this returns the stored instance itself, not a copy. A caller
     * that changes its colour, alpha or width changes it for every other user of this
     * CalendarPaints object.
     */
    public Paint getAbsencePaint() {
        return _absencePaint;
    }

    public Paint getAllDayEventBackgroundPaint() {
        return _allDayEventBackgroundPaint;
    }

    /**
     * A raw packed colour int rather than a Color.rgb call. Like the other colour getters, it is
     * produced on each call and not cached.
     */
    public int getAllDayEventBoubleColor() {
        return -14777680;
    }

    /**
     * Only the anti-alias flag is set, so colour, style and size start at Paint defaults. Any
     * values a caller sets stay on this shared instance for later callers.
     */
    public Paint getAntiAliasPaint() {
        return _antiAliasPaint;
    }

    public Paint getBackgroundPaint() {
        return _backgroundPaint;
    }

    public Paint getCirclePaint() {
        return _circlePaint;
    }

    /**
     * Radius in scaled pixels: scalePixelLength(2), fixed at class initialization.
     */
    public int getCircleRadius() {

        return CircleRadius;
    }

    /**
     * Returns CircleWidth, the same value passed as the stroke width of getCirclePaint. Geometry
     * computed from it matches what the paint draws.
     */
    public int getCircleWeight() {
        return CircleWidth;
    }

    /**
     * The stroke width is scaled through DisplayMeasure, but the dash pattern set in PaintCreator
     * is in raw pixels.
     */
    public Paint getDashedEventBorderPaint() {
        return _dashedEventBorderPaint;
    }

    public Paint getDayHeaderLinePaint() {
        return _dayHeaderLinePaint;
    }

    public Paint getDayHeaderTextPaint() {
        return _dayHeaderTextPaint;
    }

    public Paint getDayNameBackgroundPaint() {
        return _dayNameBackgroundPaint;
    }

    public Paint getDayNumberTextPaint() {
        return _dayNumberTextPaint;
    }

    public Paint getDayTextCurrentMonthPaint() {
        return _dayTextCurrentMonthPaint;
    }

    public Paint getDayTextNamePaint() {
        return _dayTextNamePaint;
    }

    public Paint getDayTextOtherMonthPaint() {
        return _dayTextOtherMonthPaint;
    }

    public Paint getDescriptionTextPaint() {
        return _descriptionTextPaint;
    }

    public Paint getDetailsTextPaint() {
        return _detailsTextPaint;
    }

    public Paint getEventBackgroundPaint() {
        return _eventBackgroundPaint;
    }

    /**
     * Created with stroke width 0, which Android draws as a one-pixel hairline whatever the canvas
     * scale.
     */
    public Paint getEventBorderPaint() {
        return _eventBorderPaint;
    }

    /**
     * Same values as getEventGradinetBeginColor and getEventGradinetEndColor, but defined
     * separately. Changing one pair leaves the other unchanged.
     */
    public int getEventCircleGradientBeginColor() {
        return Color.rgb(104, 123, 149);
    }

    public int getEventCircleGradientEndColor() {
        return Color.rgb(11, 42, 85);
    }

    public Paint getEventCountTextPaint() {
        return _eventCountTextPaint;
    }

    public int getEventGradinetBeginColor() {
        return Color.rgb(104, 123, 149);
    }

    public int getEventGradinetEndColor() {
        return Color.rgb(11, 42, 85);
    }

    /**
     * High and low priority each define background, border and gradient-begin colours. Normal
     * priority defines only background and border.
     */
    public int getEventPriorityHighBackgroundColor() {
        return Color.rgb(255, 149, 16);
    }

    public int getEventPriorityHighBorderColor() {
        return Color.rgb(216, 120, 0);
    }

    public int getEventPriorityHighGradientBeginColor() {
        return Color.rgb(255, 175, 74);
    }

    public int getEventPriorityLowBackgroundColor() {
        return Color.rgb(78, 157, 83);
    }

    public int getEventPriorityLowBorderColor() {
        return Color.rgb(55, 115, 59);
    }

    public int getEventPriorityLowGradientBeginColor() {
        return Color.rgb(107, 186, 112);
    }

    public int getEventPriorityNormalBackgroundColor() {
        return Color.rgb(48, 157, 207);
    }

    public int getEventPriorityNormalBorderColor() {
        return Color.rgb(11, 122, 173);
    }

    public Paint getHalfHourLinePaint() {
        return _halfHourLinePaint;
    }

    public Paint getHeaderTextPaint() {
        return _headerTextPaint;
    }

    public Paint getHolidayPaint() {
        return _holidayPaint;
    }

    public Paint getHourLinePaint() {
        return _hourLinePaint;
    }

    public Paint getHourTextPaint() {
        return _hourTextPaint;
    }

    public Paint getLinePaint() {
        return _linePaint;
    }

    public Paint getMonthHourTextPaint() {
        return _monthHourTextPaint;
    }

    public Paint getMultiDaysBackgroundPaint() {
        return _multiDaysBackgroundPaint;
    }

    /**
     * Same red as the circle paint, but created with width 0 (hairline) instead of CircleWidth.
     */
    public Paint getNowHourLinePaint() {
        return _nowHourLine;
    }

    public Paint getOtherEventTextPaint() {
        return _otherEventPaint;
    }

    public Paint getOtherTextPaint() {
        return _otherTextPaint;
    }

    public Paint getSecondHeaderPaint() {
        return _secondHeaderPaint;
    }

    /**
     * Raw packed colour int, like getAllDayEventBoubleColor and getTodayDayNoBackgroundColor.
     */
    public int getSelectedDayBackgroundColor() {
        return -2104073;
    }

    public Paint getTodayBackgroundPaint() {
        return _todayBackgroundPaint;
    }

    public int getTodayDayNoBackgroundColor() {
        return -15512695;
    }

    public int getTodayGradientBeginColor() {
        return Color.rgb(81, 148, 206);
    }

    public int getTodayGradientEndColor() {
        return Color.rgb(17, 73, 135);
    }

    public Paint getTodayTextNamePaint() {
        return _todayTextNamePaint;
    }

    public Paint getTodayTextPaint() {
        return _todayTextPaint;
    }

    public Paint getVisitCountMonthViewTextPaint() {
        return _visitCountMonthViewTextPaint;
    }

    /**
     * Backed by _eventTextPaint: white, bold, size 8.5, left-aligned.
     */
    public Paint getVisitEventTextPaint() {
        return _eventTextPaint;
    }

    public Paint getWeekCountTextPaint() {
        return _weekCountTextPaint;
    }

    public Paint getWeekNumberTextInMonthViewPaint() {
        return _weekNumberTextInMonthViewPaint;
    }

    public Paint getWeekTimeTextPaint() {
        return _weekTimeTextPaint;
    }

    public Paint getWhiteLinePaint() {
        return _whiteLinePaint;
    }

    public Paint getWhiteQuasitransparentEventBacgroundPaint() {
        return _whiteQuasitransparentEventBacgroundPaint;
    }

    /**
     * Each factory call creates a distinct Paint, so paints that share a colour, such as the hour
     * line and the general line, can be changed independently. Text sizes here are unscaled values
     * that PaintCreator passes through DisplayMeasure.scaleFontSize, so 12 is not 12 pixels on
     * screen.
     */
    private void initializePaints() {
        _hourLinePaint = PaintCreator.createLinePaint(Color.rgb(183, 188, 198));
        _halfHourLinePaint = PaintCreator.createLinePaint(Color.rgb(230, 233, 236));
        _linePaint = PaintCreator.createLinePaint(Color.rgb(183, 188, 198));
        _nowHourLine = PaintCreator.createLinePaint(Color.rgb(0xbb, 0x05, 0x00));
        _whiteLinePaint = PaintCreator.createLinePaint(Color.rgb(255, 255, 255));
        // This width of 2 goes straight to Paint.setStrokeWidth without scalePixelLength, so it is
        // 2 raw pixels at every density. The circle width, by contrast, is scaled.
        _dayHeaderLinePaint = PaintCreator.createLinePaint(Color.rgb(183, 188, 198), 2);
        _backgroundPaint = PaintCreator.createBackgroundPaint(Color.rgb(242, 243, 244));
        _todayBackgroundPaint = PaintCreator.createBackgroundPaint(Color.rgb(228, 238, 248));
        _multiDaysBackgroundPaint = PaintCreator.createBackgroundPaint(Color.rgb(255, 255, 255));
        // The no-argument overload yields a solid white fill. The event and all-day event
        // backgrounds start out white.
        _eventBackgroundPaint = PaintCreator.createBackgroundPaint();
        _allDayEventBackgroundPaint = PaintCreator.createBackgroundPaint();
        _dayNameBackgroundPaint = PaintCreator.createBackgroundPaint(Color.rgb(11, 42, 85));
        _absencePaint = PaintCreator.createBackgroundPaint(Color.rgb(228, 229, 229));
        _holidayPaint = PaintCreator.createBackgroundPaint(Color.rgb(255, 237, 238));
        // Hour labels are centred on the x coordinate passed to drawText, while the day names
        // below are right-aligned, so their x is their right edge.
        _hourTextPaint = PaintCreator.createTextPaint(Color.rgb(86, 108, 137), 12, false, Paint.Align.CENTER);
        _monthHourTextPaint = PaintCreator.createTextPaint(Color.rgb(183, 188, 198), 8.5f, false, Paint.Align.CENTER);
        _visitCountMonthViewTextPaint = PaintCreator.createTextPaint(Color.rgb(102, 102, 102), 8.5f, true, Paint.Align.LEFT);
        _todayTextNamePaint = PaintCreator.createTextPaint(Color.rgb(255, 255, 255), 12, false, Paint.Align.RIGHT);
        _dayTextNamePaint = PaintCreator.createTextPaint(Color.rgb(71, 125, 172), 12, false, Paint.Align.RIGHT);
        _eventTextPaint = PaintCreator.createTextPaint(Color.rgb(255, 255, 255), 8.5f, true, Paint.Align.LEFT);
        _otherEventPaint = PaintCreator.createTextPaint(Color.rgb(102, 102, 102), 8.5f, true, Paint.Align.LEFT);
        _headerTextPaint = PaintCreator.createTextPaint(Color.rgb(255, 255, 255), 12, true, Paint.Align.LEFT);
        // The only paint built with the five-argument overload. With bold false and italic true,
        // it gets FontManager's italic font.
        _descriptionTextPaint = PaintCreator.createTextPaint(Color.rgb(255, 255, 255), 12, false, true, Paint.Align.LEFT);
        _detailsTextPaint = PaintCreator.createTextPaint(Color.rgb(255, 255, 255), 12, false, Paint.Align.LEFT);
        _secondHeaderPaint = PaintCreator.createTextPaint(Color.rgb(255, 255, 255), 12, true, Paint.Align.LEFT);
        _otherTextPaint = PaintCreator.createTextPaint(Color.rgb(102, 102, 102), 12, false, Paint.Align.LEFT);
        _dayHeaderTextPaint = PaintCreator.createTextPaint(Color.rgb(102, 102, 102), 13, true, Paint.Align.LEFT);
        _eventCountTextPaint = PaintCreator.createTextPaint(Color.rgb(56, 110, 168), 18, true, Paint.Align.LEFT);
        // The largest text size in the set: 48 before font scaling, bold and centred.
        _dayNumberTextPaint = PaintCreator.createTextPaint(Color.rgb(0, 0, 0), 48, true, Paint.Align.CENTER);
        _todayTextPaint = PaintCreator.createTextPaint(Color.rgb(255, 255, 255), 14, true, Paint.Align.RIGHT);
        _dayTextCurrentMonthPaint = PaintCreator.createTextPaint(Color.rgb(86, 108, 137), 14, true, Paint.Align.RIGHT);
        _dayTextOtherMonthPaint = PaintCreator.createTextPaint(Color.rgb(184, 192, 202), 14, true, Paint.Align.RIGHT);
        _weekTimeTextPaint = PaintCreator.createTextPaint(Color.rgb(102, 102, 102), 10, false, Paint.Align.RIGHT);
        _weekCountTextPaint = PaintCreator.createTextPaint(Color.rgb(102, 102, 102), 13, true, Paint.Align.RIGHT);
        _weekNumberTextInMonthViewPaint = PaintCreator.createTextPaint(Color.rgb(137,137,137), 9, true, Paint.Align.LEFT);
        // Same colour as the now-hour line, but with a scaled stroke width that matches
        // getCircleWeight.
        _circlePaint = PaintCreator.createLinePaint(Color.rgb(0xbb, 0x05, 0x00), CalendarPaints.CircleWidth);
        _eventBorderPaint = PaintCreator.createLinePaint(Color.rgb(255, 255, 255), 0);
        // Dash stroke width is scalePixelLength(2), while the dash lengths themselves stay
        // unscaled.
        _dashedEventBorderPaint = PaintCreator.createDashedLinePaint(Color.rgb(255, 255, 255), DisplayMeasure.getInstance().scalePixelLength(2));
        _whiteQuasitransparentEventBacgroundPaint = PaintCreator.createQuasitransparentEventBacgroundPaint();
        // Built directly rather than through PaintCreator, so it carries no colour, style or
        // typeface of its own.
        _antiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
}
