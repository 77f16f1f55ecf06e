/*
 * Records finger strokes into one Path, draws it over an optional background, and can export the
 * picture as a bitmap or PNG bytes. Each touch extends the path and widens a box around the
 * touched points, and that box is used to crop exports when cropping is on. A picture counts as
 * present only after the first finger lift. clear() resets the path, the box and that flag
 * together, and the listener hears only real changes of the flag.
 */
package zallatia.controls.freepaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import zallatia.controls.events.OnValueChangedWithValue;

import java.io.ByteArrayOutputStream;

/**
 * Drawing surface for finger strokes. Each change of whether a picture exists is reported with a
 * Boolean value.
 */
public class FreePaintView extends View
{
	/**
	 * All strokes share this one path and are drawn with the current paint. A later colour or size
	 * change therefore repaints earlier strokes too.
	 */
	private final Path _path = new Path();
	private final Paint _paint = new Paint();
	/**
	 * Smallest box holding every touched point; it stays inverted until the first point arrives.
	 */
	private final RectF _drawnBounds = new RectF();
	private Drawable _pictureBackground;
	private boolean _cropToUserDraw;
	private boolean _hasPicture;
	private float _lastX;
	private float _lastY;
	private OnValueChangedWithValue _valueChanged;

	public FreePaintView(Context p_context)
	{
		super(p_context);

		// Round joins and caps keep bends and stroke ends smooth. Width 3 holds until setBrushSize
		// changes it.
		_paint.setAntiAlias(true);
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeJoin(Paint.Join.ROUND);
		_paint.setStrokeCap(Paint.Cap.ROUND);
		_paint.setStrokeWidth(3);
		resetDrawnBounds();
	}

	public void clear()
	{
		_path.reset();
		resetDrawnBounds();
		// Reports false to the listener only if a picture existed before.
		setHasPicture(false);
		invalidate();
	}

	/**
	 * The background and the strokes at the view's size, or cut to the drawn area (plus the brush
	 * width) when cropping is on and something was drawn.
	 */
	public Bitmap getBitmap()
	{
		// A view not yet laid out has zero size, and createBitmap rejects zero dimensions, so each
		// side is at least 1 pixel.
		int width = Math.max(getWidth(), 1);
		int height = Math.max(getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawPicture(canvas);

		if (_cropToUserDraw && _hasPicture)
		{
			// The brush width is added on every side so thick stroke edges aren't cut. Example:
			// drawn x from 10 to 50 with width 3 gives left 7 and right 53, clamped to 0 and the
			// bitmap width.
			float margin = _paint.getStrokeWidth();
			int left = (int) Math.max(0, _drawnBounds.left - margin);
			int top = (int) Math.max(0, _drawnBounds.top - margin);
			int right = (int) Math.min(width, Math.ceil(_drawnBounds.right + margin));
			int bottom = (int) Math.min(height, Math.ceil(_drawnBounds.bottom + margin));

			if (right > left && bottom > top)
			{
				Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
				// createBitmap can return the source itself when the region covers it whole;
				// recycling it then would destroy the result.
				if (cropped != bitmap)
					bitmap.recycle();
				bitmap = cropped;
			}
		}

		return bitmap;
	}

	/**
	 * Null while nothing is drawn.
	 */
	public byte[] getPNGImage()
	{
		byte[] result = null;

		if (_hasPicture)
		{
			Bitmap bitmap = getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect. The temporary bitmap is
			// recycled once its bytes are in the stream.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			bitmap.recycle();
			result = stream.toByteArray();
		}

		return result;
	}

	public boolean hasPicture()
	{
		return _hasPicture;
	}

	/**
	 * True when there are neither strokes nor a background.
	 */
	public boolean isEmpty()
	{
		return !_hasPicture && _pictureBackground == null;
	}

	public void setBrushColor(int p_iBrushColor)
	{
		_paint.setColor(p_iBrushColor);
	}

	public void setBrushSize(float p_fBrushSize)
	{
		_paint.setStrokeWidth(p_fBrushSize);
	}

	public void setCropToUserDraw(boolean p_bCropToUserDraw)
	{
		_cropToUserDraw = p_bCropToUserDraw;
	}

	public void setOnValueChangedWithValue(OnValueChangedWithValue p_evValueChanged)
	{
		_valueChanged = p_evValueChanged;
	}

	public void setPictureBackground(Drawable p_drawable)
	{
		_pictureBackground = p_drawable;
		invalidate();
	}

	public void setPictureBackground(int p_iColor)
	{
		setPictureBackground(new ColorDrawable(p_iColor));
	}

	@Override
	protected void onDraw(Canvas p_canvas)
	{
		super.onDraw(p_canvas);
		drawPicture(p_canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent p_event)
	{
		// A disabled view consumes nothing and adds no strokes.
		if (!isEnabled())
			return false;

		float x = p_event.getX();
		float y = p_event.getY();

		switch (p_event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				_path.moveTo(x, y);
				// A lone moveTo draws nothing, so this tiny segment makes a tap without movement
				// leave a visible dot.
				_path.lineTo(x + 0.1f, y);
				includePoint(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Samples batched into this event are added first, in order, so fast strokes
				// follow the finger instead of jumping to the last position.
				for (int i = 0; i < p_event.getHistorySize(); i++)
					addPoint(p_event.getHistoricalX(i), p_event.getHistoricalY(i));
				addPoint(x, y);
				break;
			case MotionEvent.ACTION_UP:
				addPoint(x, y);
				// Only the finger lift sets the flag, so a stroke in progress doesn't count as a
				// picture yet.
				setHasPicture(true);
				break;
			default:
				// Other actions, such as cancel or extra pointers, aren't consumed and leave the
				// last point unchanged.
				return false;
		}

		_lastX = x;
		_lastY = y;
		invalidate();
		return true;
	}

	private void addPoint(float x, float y)
	{
		// The previous point is the control point and the midpoint to the new point is the end, so
		// consecutive curves join smoothly. Example: last (0,0) and new (10,20) give a curve
		// ending at (5,10).
		_path.quadTo(_lastX, _lastY, (x + _lastX) / 2, (y + _lastY) / 2);
		_lastX = x;
		_lastY = y;
		includePoint(x, y);
	}

	private void drawPicture(Canvas canvas)
	{
		if (_pictureBackground != null)
		{
			// The background is stretched to each canvas, so the screen and exported bitmaps of
			// the same size look alike.
			_pictureBackground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			_pictureBackground.draw(canvas);
		}

		canvas.drawPath(_path, _paint);
	}

	private void includePoint(float x, float y)
	{
		_drawnBounds.set(Math.min(_drawnBounds.left, x), Math.min(_drawnBounds.top, y),
				Math.max(_drawnBounds.right, x), Math.max(_drawnBounds.bottom, y));
	}

	private void resetDrawnBounds()
	{
		// Inverted extremes make the first included point both the minimum and the maximum.
		_drawnBounds.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
	}

	private void setHasPicture(boolean hasPicture)
	{
		// Fires only on a real change, so repeated finger lifts report true once.
		if (_hasPicture != hasPicture)
		{
			_hasPicture = hasPicture;

			if (_valueChanged != null)
				_valueChanged.onValueChanged(hasPicture);
		}
	}
}
