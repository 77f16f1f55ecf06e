/*
 * An Android image view that also acts as an IControl: it carries an arbitrary value, a random
 * object id, an identifier kept in a view tag, and minimum sizes held as Unit. Visibility and
 * enabled state go through setVisible and setEnabled, which do nothing while a hard lock is
 * recorded. An enabled request reaches the view only while the control may be enabled. Each
 * applied state change is reported to an optional listener, and exceptions from those listeners go
 * to ExceptionHandler. Once a border colour has been set, onDraw strokes a rectangle over the
 * drawn image.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import zallatia.common.IControl;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;

import java.util.UUID;

public class ImageView extends android.widget.ImageView implements IControl {
    /**
     * Border stroke width in pixels, passed to Paint.setStrokeWidth when the border paint is
     * created.
     */
    private static final float StrokeWidth = 1f;

    private final UUID _guid = UUID.randomUUID();
    private Object _value;
    private Unit _minWidth;
    private Unit _minHeight;
    private OnVisibleChanged _visibleChanged;
    private OnEnabledChanged _enabledChanged;
    /**
     * Lock values: while one is non-null, setVisible or setEnabled ignores requests.
     */
    private Boolean _hardVisible;
    private Boolean _hardEnabled;
    private Paint _borderPaint;
    private boolean _showBorder;

    /**
     * _canBeEnabled decides whether _enabled, the last requested state, may reach the view.
     */
    private boolean _canBeEnabled = true;
    private boolean _enabled = true;

    /**
     * Reused by onDraw to receive the canvas clip bounds, so no Rect is allocated per frame.
     */
    private final Rect _bounds = new Rect();

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Unit getControlHeight() {
        // Passes the measured pixel height through DisplayMeasure.scaleDipLength and wraps the
        // result in a Unit. Before the first measure pass the measured height is 0.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id) {
        setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;
        ViewParent parent = getParent();
        // A parent is returned only if it is itself an IControl; any other parent, or no parent,
        // gives null.
        if (parent instanceof IControl){
            result = (IControl) parent;
        }
        return result;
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
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // While a hard visibility is recorded, this does nothing, including the listener call.
        // Hidden means GONE, so the view also gives up its layout space.
        if ((_hardVisible == null)) {
            try {
                int visibility;

                if (visible) {
                    visibility = View.VISIBLE;
                }else{
                    visibility = View.GONE;
                }

                setVisibility(visibility);

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }

            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Turns on the border drawn in onDraw. The paint is built on the first call, and later calls
     * only change its colour.
     */
    public void setBorderColor(Integer color){
        _showBorder = true;

        if (_borderPaint == null) {
            _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            _borderPaint.setColor(color);
            _borderPaint.setStrokeWidth(StrokeWidth);
            _borderPaint.setStyle(Paint.Style.STROKE);
        }else{
            _borderPaint.setColor(color);
        }
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;

        // When enabling is allowed again, the last requested state is re-applied. For example,
        // setEnabled(true), then setCanBeEnabled(false), then setCanBeEnabled(true) ends enabled.
        if (_canBeEnabled) {
            enable(_enabled);
        }else{
            enable(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if ((_hardEnabled == null)) {
            _enabled = enabled;

            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // The old lock is cleared and the value applied before the new lock is set, otherwise
        // setEnabled would ignore it.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // setVisible acts only while no lock is recorded, so the value is applied first and then
        // stored as the lock.
        setVisible(visible);
        _hardVisible = visible;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap clears the image through setImageDrawable(null).
        if (bm != null) {
            super.setImageBitmap(bm);
        }else{
            setImageDrawable(null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Resource id 0 goes through BitmapFactory and density scaling; any other id takes its
        // drawable from BitmapManager.
        if (resId == 0) {
            Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(), resId);
            resourceBitmap = BitmapManager.getInstance().scaleBitmapToCurrentDensity(resourceBitmap);
            super.setImageBitmap(resourceBitmap);
        } else {
            Drawable resourceDrawable = BitmapManager.getInstance().getResourceDrawable(resId);
            super.setImageDrawable(resourceDrawable);
        }
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // The Unit is kept for getMinHeightAsUnit. Its length, passed through scaleDipLength,
        // becomes the view's minimum height, so minHeight must be non-null.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip bounds are the area being drawn, so the stroke follows that rectangle. The
        // paint exists here because _showBorder is set only by setBorderColor, which creates it.
        if (_showBorder) {
            canvas.getClipBounds(_bounds);
            canvas.drawRect(_bounds, _borderPaint);
        }
    }

    private void enable(boolean enabled) {
        // Calls the framework setEnabled directly, bypassing this class's override and its lock
        // checks, then notifies the listener.
        super.setEnabled(enabled);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }
}
