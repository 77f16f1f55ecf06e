/*
 * Custom View that draws five concentric filled circles, alternating a light grey chart paint and
 * a background paint, inside the largest square that fits within the padding. onMeasure takes the
 * offered sizes and calls setGeometry, which fixes the bounds and radius that onDraw reads, so
 * drawing relies on a measure pass having run. It also implements IControl with identifier, size
 * and visibility support, while the value, enabling and listener methods have no effect.
 */
package zallatia.controls.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;

import java.util.UUID;

public class ShielView
        extends View
        implements IControl {

    public ShielView(Context context) {
        super(context);
        init();
    }

    private Paint _backgroundPaint;
    private Paint _chartPaint;

    private Rect _viewRect;

    private RectF _outerRect;
    private int _outerRadius;

    /**
     * Random per instance and fixed for its lifetime; getObjectId returns it.
     */
    private final UUID _guid = UUID.randomUUID();

    private Unit _minHeight;
    private Unit _minWidth;

    @Override
    public Unit getControlHeight() {
        // Passes the measured pixel size through DisplayMeasure.scaleDipLength; the measured size
        // is 0 before the first measure pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // Stored as a view tag under R.id.controlIdentifier; null until setControlIdentifier runs.
        return (String)getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String value) {
        this.setTag(R.id.controlIdentifier, value);
    }

    @Override
    public IControl getControlParent() {
        // Null when the parent does not implement IControl, including when there is no parent.
        IControl parent = null;

        ViewParent viewParent = getParent();

        if(viewParent instanceof IControl){
            parent = (IControl) viewParent;
        }

        return parent;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public Object getValue() throws LibraryException {
        return null;
    }

    @Override
    public void setValue(Object value) {

    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean value) {
        // Hiding uses GONE, so the view also gives up its layout space.
        super.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Keeps _backgroundPaint in step with the view background so the background-painted rings
        // match it; _viewRect stays empty until setGeometry runs.
        super.setBackgroundColor(color);

        _backgroundPaint.setColor(color);
        invalidate(_viewRect);
    }

    @Override
    public void setCanBeEnabled(boolean value) {

    }

    /**
     * Centres a square of the largest diameter that fits inside the padding.
     */
    public void setGeometry(int width, int height) {
        // Example: width 300, height 200 and padding 10 on every side give diameter min(280, 180)
        // = 180, radius 90 and bounds left 60, top 10, right 240, bottom 190; with an odd diameter
        // the radius loses half a pixel to integer division.
        int outerDiameter = Math.min(width - (getPaddingLeft() + getPaddingRight()),
                height - (getPaddingTop() + getPaddingBottom()));

        _viewRect.set(0, 0, width, height);
        _outerRadius = outerDiameter / 2;

        int left = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - outerDiameter) / 2;
        int right = left + outerDiameter;
        int top = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - outerDiameter) / 2;
        int bottom = top + outerDiameter;

        _outerRect.set(left, top, right, bottom);
    }

    @Override
    public void setHardEnabled(Boolean value) {

    }

    @Override
    public void setHardVisible(Boolean value) {

    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // minHeight must not be null, since its length is read here; setMinWidth has the same
        // rule.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged event) {

    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck event) {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged event) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each circle covers the middle of the one before it. With an outer radius of 100 the
        // radii are 100, 75, 56.25, about 42.19 and about 16.88, painted chart, background, chart,
        // background, chart from the outside in.
        float centerX = _outerRect.centerX();
        float centerY = _outerRect.centerY();
        float radius = _outerRadius;

        canvas.drawCircle(centerX, centerY, radius, _chartPaint);

        radius = radius * (float) 0.75;
        canvas.drawCircle(centerX, centerY, radius, _backgroundPaint);

        radius = radius * (float) 0.75;
        canvas.drawCircle(centerX, centerY, radius, _chartPaint);

        radius = radius * (float) 0.75;
        canvas.drawCircle(centerX, centerY, radius, _backgroundPaint);

        radius = radius * (float) 0.4;
        canvas.drawCircle(centerX, centerY, radius, _chartPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure modes are ignored: the view takes the sizes offered and rebuilds its
        // geometry on every measure pass.
        final int _height = View.MeasureSpec.getSize(heightMeasureSpec);
        final int _width = View.MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(_width, _height);

        setGeometry(_width, _height);
    }

    private void init() {
        // Both paints fill, and the background paint also strokes; they are created here so
        // setBackgroundColor can update _backgroundPaint at any later time.
        _chartPaint = new Paint();
        _chartPaint.setColor(CustomColor.LighGrey);
        _chartPaint.setAntiAlias(true);
        _chartPaint.setStyle(Paint.Style.FILL);

        _backgroundPaint = new Paint();
        _backgroundPaint.setColor(CustomColor.DefaultDialogBackground);
        _backgroundPaint.setAntiAlias(true);
        _backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        _outerRect = new RectF();
        _viewRect = new Rect();
    }
}
