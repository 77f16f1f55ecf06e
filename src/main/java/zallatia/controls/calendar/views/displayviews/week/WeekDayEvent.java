/*
 * Draws one calendar event in a week-day column, with an edit mode that lays the view out over the
 * whole parent column plus a fixed margin on each side to fit a dashed outline, an outer frame and
 * two round resize handles. Drawing runs draw, then drawItem, then drawBackground, drawIcon and
 * drawHandler, and each of them places shapes from two shared rectangles: _drawingBounds for the
 * event body and _extDrawingBounds for the whole view. Optional override dates replace the
 * inherited start and end dates in the getters, in equals and in hashCode. setResizeAndDragEnable
 * sets the layout that draw's offsets assume, so the two must agree.
 */
package zallatia.controls.calendar.views.displayviews.week;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import zallatia.common.Date;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.items.EventItem;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.data.DataRow;

class WeekDayEvent extends EventItem {
    /**
     * Margin around the event in edit mode. The same value pads the layout in
     * setResizeAndDragEnable and offsets the body in draw and drawItem.
     */
    public static final int ResizeRectOffset = DisplayMeasure.getInstance().scalePixelLength(32);
    /**
     * When not null, these replace the inherited dates returned by getStartDate and getEndDate,
     * and so they also change equals and hashCode.
     */
    private Date _fakeStartDate;
    private Date _fakeEndDate;

    public WeekDayEvent(Context context, Resources resources, DataRow eventData, IBinaryService binaryProvider, CalendarPaints paints, Integer taskId) {
        super(context, resources, eventData, binaryProvider, paints);

        // The shorter constructor passes null here.
        this._taskId = taskId;
    }

    public WeekDayEvent(Context context, Resources resources, DataRow eventData, IBinaryService binaryProvider, CalendarPaints paints) {
        this(context, resources, eventData, binaryProvider, paints, null);

    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        RectF eventRect = this.getEventRect();
        // Only the body's size matters here, cut to whole pixels; the offsetTo calls below move it
        // into the view's own coordinates.
        _drawingBounds.set((int) eventRect.left, (int) eventRect.top, (int) eventRect.right, (int) eventRect.bottom);
        // The extended bounds cover the whole view, including any edit margin.
        _extDrawingBounds.set(0, 0, getWidth(), getHeight());
        if (_resizeAndDragEnable) {
            // The event body starts ResizeRectOffset inside the view origin, matching the padding
            // that setResizeAndDragEnable adds to the layout.
            _drawingBounds.offsetTo(_extDrawingBounds.left + ResizeRectOffset, _extDrawingBounds.top + ResizeRectOffset);
        } else {
            // Outside edit mode the view is laid out exactly on the event's begin and end
            // coordinates, so the body starts at the view origin.
            _drawingBounds.offsetTo(_extDrawingBounds.left, _extDrawingBounds.top);
        }
        this.drawItem(canvas);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = super.equals(o);
        if (result) {
            WeekDayEvent weekDayEvent = (WeekDayEvent) o;

            Date endDate = this.getEndDate();
            Date objEndDate = weekDayEvent.getEndDate();

            // Two null dates count as equal. The getters are used, so override dates take part in
            // the comparison.
            result = endDate != null ? endDate.equals(objEndDate) : objEndDate == null;

            if (result) {
                Date startDate = this.getStartDate();
                Date objStartDate = weekDayEvent.getStartDate();

                result = startDate != null ? startDate.equals(objStartDate) : objStartDate == null;
            }
        }
        return result;
    }

    @Override
    public Date getEndDate() {
        return _fakeEndDate == null ? super.getEndDate() : _fakeEndDate;
    }

    @Override
    public int getResizeRectOffset() {
        return ResizeRectOffset;
    }

    @Override
    public Date getStartDate() {
        return _fakeStartDate == null ? super.getStartDate() : _fakeStartDate;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the same dates that equals compares, so items that are equal also hash the same.
        result = 31 * result + (getEndDate() != null ? getEndDate().hashCode() : 0);
        result = 31 * result + (getStartDate() != null ? getStartDate().hashCode() : 0);
        return result;
    }

    public void setBeginDate(Date beginDate) {
        // Sets the override start date; null brings back the inherited one.
        this._fakeStartDate = beginDate;
    }

    public void setFakeEndDate(Date endDate) {
        this._fakeEndDate = endDate;
    }

    @Override
    public void setResizeAndDragEnable(boolean enabled) {
        super.setResizeAndDragEnable(enabled);

        if (enabled) {
            // Spans the full parent column plus the margin on all four sides. With a margin of 32,
            // parent 0 to 200 and event Y 100 to 160, the layout is (-32, 68, 232, 192).
            this.layout((int) _parentLeft - ResizeRectOffset, (int) (this.getBeginY() - ResizeRectOffset), (int) _parentRight + ResizeRectOffset, (int) (this.getEndY() + ResizeRectOffset));
        } else {
            // Back to the event's own rectangle with no margin.
            this.layout((int) this.getBeginX(), (int) this.getBeginY(), (int) this.getEndX(), (int) this.getEndY());
        }
    }

    @Override
    protected void drawItem(Canvas canvas) {
        if (_resizeAndDragEnable) {
            // Places the body here as well, so drawItem does not rely on draw having run first.
            _drawingBounds.offsetTo(_extDrawingBounds.left + ResizeRectOffset, _extDrawingBounds.top + ResizeRectOffset);
            Paint whitePaint = _calendarPaints.getDashedEventBorderPaint();
            Integer priority = this.getPriority();
            int color = this.getBorderColor(priority);
            whitePaint.setColor(color);

            // This spans the column width between the margins, which can be wider than the body
            // itself.
            int rightEnd = _extDrawingBounds.right - ResizeRectOffset;
            int leftEnd = _extDrawingBounds.left + ResizeRectOffset;

            Paint quasiTransparentWhitePaint = _calendarPaints.getWhiteQuasitransparentEventBacgroundPaint();
            // A see-through fill comes first, then the dashed outline in the priority's border
            // color; the body is drawn over both.
            canvas.drawRoundRect(new RectF(leftEnd, _drawingBounds.top, rightEnd, _drawingBounds.bottom), BackgroundRound, BackgroundRound, quasiTransparentWhitePaint);
            canvas.drawRoundRect(new RectF(leftEnd, _drawingBounds.top, rightEnd, _drawingBounds.bottom), BackgroundRound, BackgroundRound, whitePaint);
        }

        this.drawBackground(canvas);

        // New items get no icon.
        if (!isNewItem()) {
            this.drawIcon(canvas);
        }

        this.drawHandler(canvas);
    }

    private void drawBackground(Canvas canvas) {
        Paint backPaint = _calendarPaints.getEventBackgroundPaint();
        int priority = this.getPriority();

        Paint borderPaint = _calendarPaints.getEventBorderPaint();
        int borderColor = this.getBorderColor(priority);
        borderPaint.setColor(borderColor);

        int backColor = this.getBackgroundColor(priority);
        backPaint.setColor(backColor);

        float shadowRadius;
        int rightEnd;
        int leftEnd;

        // The horizontal extent is the same in both branches; only the shadow and the stroke width
        // change. A stroke width of 0 draws a one-pixel hairline.
        if (_resizeAndDragEnable) {
            shadowRadius = ShadowRadius;
            leftEnd = _drawingBounds.left;
            rightEnd = _drawingBounds.right;
            borderPaint.setStrokeWidth(StrokeWidth);
        } else {
            shadowRadius = 0.0f;
            leftEnd = _drawingBounds.left;
            rightEnd = _drawingBounds.right;
            borderPaint.setStrokeWidth(0);
        }
        // Only edit mode gets a shadow. It is cleared at the end so it does not stay on this paint
        // for its next use.
        backPaint.setShadowLayer(shadowRadius, 0.0f, 0.0f, Color.DKGRAY);
        RectF bounds = new RectF(leftEnd, _drawingBounds.top, rightEnd, _drawingBounds.bottom);
        canvas.drawRoundRect(bounds, BackgroundRound, BackgroundRound, backPaint);
        canvas.drawRoundRect(bounds, BackgroundRound, BackgroundRound, borderPaint);
        if (_resizeAndDragEnable) {
            RectF extBounds = new RectF();
            extBounds.set(_extDrawingBounds);
            // Inset by twice the handle radius so the outer frame runs through the handle centres
            // placed by drawHandler.
            extBounds.inset(ResizeCircleRadius * 2, ResizeCircleRadius * 2);

            if (!this.canBeMovedOrResized()) {
                // A frame at half opacity shows that the event is locked; full opacity is set back
                // right after drawing.
                borderPaint.setAlpha(128);
            }
            canvas.drawRoundRect(extBounds, BackgroundRound, BackgroundRound, borderPaint);

            borderPaint.setAlpha(255);
        }

        backPaint.setShadowLayer(0, 0, 0, Color.DKGRAY);
    }

    private void drawHandler(Canvas canvas) {
        if (_resizeAndDragEnable) {
            Paint backPaint = _calendarPaints.getEventBackgroundPaint();
            int priority = this.getPriority();
            int backColor = this.getBorderColor(priority);
            // Each handle is filled with the priority border color and outlined in white. For
            // locked events both are drawn at half opacity and set back to 255 afterwards.
            backPaint.setColor(backColor);
            Paint paint = _calendarPaints.getEventBorderPaint();
            paint.setColor(Color.WHITE);

            if (!this.canBeMovedOrResized()) {
                backPaint.setAlpha(128);
                paint.setAlpha(128);
            }
            // The margins are equal on both sides, so the view's centre is also the column's
            // centre.
            int centerX = (_extDrawingBounds.left + _extDrawingBounds.right) / 2;
            // The handle centres sit twice the radius in from the top and bottom view edges.
            int topCenterY = (int) (_extDrawingBounds.top + ResizeCircleRadius * 2);
            int bottomCenterY = (int) (_extDrawingBounds.bottom - ResizeCircleRadius * 2);

            canvas.drawCircle(centerX, topCenterY, ResizeCircleRadius, backPaint);
            canvas.drawCircle(centerX, topCenterY, ResizeCircleRadius, paint);
            canvas.drawCircle(centerX, bottomCenterY, ResizeCircleRadius, backPaint);
            canvas.drawCircle(centerX, bottomCenterY, ResizeCircleRadius, paint);

            backPaint.setAlpha(255);
            paint.setAlpha(255);
        }
    }

    private void drawIcon(Canvas canvas) {
        float sourceX = _drawingBounds.left;
        float sourceY = _drawingBounds.top;
        float sourceWidth = _drawingBounds.width();
        float sourceHeight = _drawingBounds.height();
        // Half sizes of the body, used to centre the icons.
        float sourceCX = sourceWidth / 2.0f;
        float sourceCY = sourceHeight / 2.0f;
        Bitmap image = this.getEventSmallIcon();
        if (image != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            Bitmap ultraSmallImage = this.getEventUltraSmallIcon();
            int ultraSmallImageWidth = 0;
            int ultraSmallImageHeight = 0;

            if (ultraSmallImage != null) {
                ultraSmallImageWidth = ultraSmallImage.getWidth();
                ultraSmallImageHeight = ultraSmallImage.getHeight();
            }

            // Uses the small icon when it is narrower than the body and its height plus
            // BackgroundBorder fits. It is centred across, BackgroundBorder below the top.
            // Example: body 100×40, icon 24×24, border 4 gives 24<100 and 28<40, so x = left + 50
            // - 12.
            if ((imageWidth < sourceWidth) && (imageHeight + BackgroundBorder < sourceHeight)) {
                float dx = imageWidth / 2.0f;
                float destX = sourceX + sourceCX - dx;
                float destY = sourceY + BackgroundBorder;
                canvas.drawBitmap(image, destX, destY, null);

            } else if ((ultraSmallImage != null) && (ultraSmallImageHeight < sourceHeight)) {
                float dx = ultraSmallImageWidth / 2.0f;
                float dy = ultraSmallImageHeight / 2.0f;
                float destX = sourceX + sourceCX - dx;
                float destY = sourceY + sourceCY - dy;

                canvas.drawBitmap(ultraSmallImage, destX, destY, null);
            }
        }
    }
}
