/*
 * Draws a rectangle with rounded corners, filled with the background color and optionally
 * outlined. It can add a small right-angled triangle near the bottom right and a centered text.
 * All four corners are rounded until the setOnly methods turn some off, and the margins inset the
 * shape within the bounds. Paints are built once, in the constructor or on the first setText call,
 * and every draw reuses them.
 */
package zallatia.controls.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

public class CustomRoundDrawable extends ColorDrawable
{

    /**
     * Each flag chooses between _roundValue and a sharp corner. The setOnly methods only clear
     * flags, so calling setOnlyTopRoundedCorner and then setOnlyBottomRoundedCorner leaves all
     * four corners sharp.
     */
    private boolean _rightTopRadius = true;
    private boolean _leftTopRadius = true;
    private boolean _rightBottomRadius = true;
    private boolean _leftBottomRadius = true;

    /**
     * 5 scaled units by default, replaced when a cornerRadius is passed.
     */
    private float _roundValue = DisplayMeasure.getInstance().scalePixelLength(5);

    private Paint _backgroundPaint;
    private Paint _borderPaint;

    private Paint _indicatorPaint;
    private Paint _textPaint;

    private String _text;
    private Integer _textColor;
    private int _textSize;

    private final Integer _indicatorColor;
    private final Float _marginX;
    private final Float _marginY;

    /**
     * Side length of the square that holds the indicator triangle, 11 units scaled for the screen.
     */
    private static final int INDICATOR_SIZE = DisplayMeasure.getInstance().scalePixelLength(11);

    public CustomRoundDrawable(@NonNull Integer borderColor, Integer borderWidth,
                               @NonNull Integer backgroundColor, Integer cornerRadius,
                               Integer indicatorColor, Float marginX, Float marginY)
    {
        super(backgroundColor);

        _indicatorColor = indicatorColor;

        // With no border color no outline is drawn; borderWidth is scaled, and without it the
        // paint keeps its default stroke width.
        if (borderColor != null)
        {
            _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            _borderPaint.setColor(borderColor);

            if (borderWidth != null)
                _borderPaint.setStrokeWidth(DisplayMeasure.getInstance().scalePixelLength((float) borderWidth));

            _borderPaint.setStyle(Paint.Style.STROKE);
        }

        _backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _backgroundPaint.setColor(backgroundColor);
        _backgroundPaint.setStyle(Paint.Style.FILL);

        // The indicator paint exists only when a color was given, which is the same test draw
        // makes before drawing the triangle.
        if (_indicatorColor != null)
        {
            _indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            _indicatorPaint.setColor(indicatorColor);
            _indicatorPaint.setStyle(Paint.Style.FILL);
        }

        if (cornerRadius != null)
            _roundValue = DisplayMeasure.getInstance().scalePixelLength((float) cornerRadius);

        _marginX = marginX;
        _marginY = marginY;
    }

    /**
     * These shorter overloads pass null for the indicator, for both margins, or for all three.
     */
    public CustomRoundDrawable(@NonNull Integer borderColor, Integer borderWidth,
                               @NonNull Integer backgroundColor, Integer cornerRadius,
                               Integer indicatorColor)
    {
        this(borderColor, borderWidth, backgroundColor, cornerRadius, indicatorColor, null, null);
    }

    public CustomRoundDrawable(@NonNull Integer borderColor, Integer borderWidth,
                               @NonNull Integer backgroundColor, Integer cornerRadius,
                               Float marginX, Float marginY)
    {
        this(borderColor, borderWidth, backgroundColor, cornerRadius, null, marginX, marginY);
    }

    public CustomRoundDrawable(@NonNull Integer borderColor, Integer borderWidth,
                               @NonNull Integer backgroundColor, Integer cornerRadius)
    {
        this(borderColor, borderWidth, backgroundColor, cornerRadius, null, null);
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        RectF bounds = new RectF(getBounds());

        // Margins shrink the shape on both sides, so marginX 4 on bounds from 0 to 100 draws from
        // 4 to 96.
        if (_marginX != null)
        {
            bounds.left += _marginX;
            bounds.right -= _marginX;
        }

        if (_marginY != null)
        {
            bounds.top += _marginY;
            bounds.bottom -= _marginY;
        }

        // The background is filled before the border, so the outline stays on top.
        drawRoundRect(canvas, bounds, _backgroundPaint, _roundValue, _roundValue,
                        _leftTopRadius, _rightTopRadius, _leftBottomRadius, _rightBottomRadius);

        if (_borderPaint != null)
        {
            drawRoundRect(canvas, bounds, _borderPaint, _roundValue, _roundValue,
                _leftTopRadius, _rightTopRadius, _leftBottomRadius, _rightBottomRadius);
        }

        if (_indicatorColor != null)
        {
            // With a 22 px size on 200 by 100 bounds, both paddings are 11 and the start point is
            // (189, 67). The triangle runs down to (189, 89) and left to (167, 89). It is placed
            // from the width and height only, not from the margin-shifted left and top.
            int width = INDICATOR_SIZE;
            int height = width;
            int rightPadding = width / 2;
            int bottomPadding = height / 2;

            int startX = (int) (bounds.width() - rightPadding);
            int startY = (int) (bounds.height() - height - bottomPadding);

            drawIndicator(startX, startY, width, height, canvas);
        }

        if (_text != null)
        {
            drawCenterText(canvas);
        }
    }

    public String getText()
    {
        return _text;
    }

    public void setOnlyBottomRoundedCorner()
    {
        _leftTopRadius = false;
        _rightTopRadius = false;
    }

    public void setOnlyLefRoundedCorner()
    {
        _rightTopRadius = false;
        _rightBottomRadius = false;
    }

    public void setOnlyRightRoundedCorner()
    {
        _leftTopRadius = false;
        _leftBottomRadius = false;
    }

    public void setOnlyTopRoundedCorner()
    {
        _leftBottomRadius = false;
        _rightBottomRadius = false;
    }

    /**
     * The paint is created only on the first call, so later calls update the text but not its
     * color or size. A null color uses CustomColor.DEFAULT_TEXT_COLOR, and a size of zero or less
     * keeps the paint's default.
     */
    public void setText(String text, Integer textColor, int textSize)
    {
        _text = text;
        _textColor = textColor;
        _textSize = textSize;

        if (_textPaint == null)
        {
            _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            _textPaint.setStyle(Paint.Style.FILL);
            _textPaint.setTextAlign(Paint.Align.LEFT);
            _textPaint.setColor(_textColor != null ? _textColor : CustomColor.DEFAULT_TEXT_COLOR);

            if (_textSize > 0)
                _textPaint.setTextSize(_textSize);
        }
    }

    private void drawCenterText(@NonNull final Canvas canvas)
    {
        Rect r = new Rect();
        canvas.getClipBounds(r);

        int cHeight = r.height();
        int cWidth = r.width();

        _textPaint.getTextBounds(_text, 0, _text.length(), r);
        // Centers the measured text box and offsets it for the baseline: for a 100 by 40 clip and
        // text bounds with left 1, width 50, height 20 and bottom 5, x = 50 - 25 - 1 = 24 and y =
        // 20 + 10 - 5 = 25.
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y = cHeight / 2f + r.height() / 2f - r.bottom;

        canvas.drawText(_text, x, y, _textPaint);
    }

    private void drawIndicator(int x , int y, int width, int height, @NonNull Canvas canvas)
    {
        // The right angle is at the lower right: p1 is the top corner, p2 lies straight below it,
        // and p3 lies to the left of p2.
        Point p1 = new Point(x, y);
        Point p2 = new Point(x, y + height);
        Point p3 = new Point(x - width, y + height);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.close();
        canvas.drawPath(path, _indicatorPaint);
    }

    private void drawRoundRect(@NonNull final Canvas canvas, @NonNull final RectF rect, @NonNull final Paint paint,
                                         @NonNull final float rx, @NonNull final float ry,
                                         boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom)
    {
        // Path.addRoundRect takes x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left; a false flag puts 0 in its pair, which leaves that corner square.
        float[] roundRadius = new float[8];

        roundRadius[0] = leftTop ? rx : 0;
        roundRadius[1] = leftTop ? ry : 0;

        roundRadius[2] = rightTop ? rx : 0;
        roundRadius[3] = rightTop ? ry : 0;

        roundRadius[4] = rightBottom ? rx : 0;
        roundRadius[5] = rightBottom ? ry : 0;

        roundRadius[6] = leftBottom ? rx : 0;
        roundRadius[7] = leftBottom ? ry : 0;

        Path path = new Path();
        path.addRoundRect(rect, roundRadius, Path.Direction.CCW);
        canvas.drawPath(path, paint);
    }
}
