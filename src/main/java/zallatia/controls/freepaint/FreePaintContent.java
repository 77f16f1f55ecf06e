/*
 * Vertical container that can paint a dashed horizontal guide line across its middle, inset by
 * Padding from the left and right clip bounds. The line is drawn in onDraw, which runs before the
 * children are drawn, so it lies beneath the drawing view.
 */
package zallatia.controls.freepaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

public class FreePaintContent extends LinearLayout 
{
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
	
	private Rect _bounds;
	private Path _path;
	private Paint _paint;
	
	private boolean _drawSignatureHelperLine;
	
	public FreePaintContent(Context p_context) 
	{
		super(p_context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		_bounds = new Rect();
		_path = new Path();
		_paint = new Paint();
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(3);
		_paint.setColor(CustomColor.SignatureHelperLine);
		
		float dashSize = DisplayMeasure.getInstance().scalePixelLength(20);
		// Dashes of 20 scaled units, each followed by a gap half that length.
		DashPathEffect dashPathEffect = new DashPathEffect(new float[]{dashSize,dashSize / 2},0.5f);
		_paint.setPathEffect(dashPathEffect);
		
		// A background, even a transparent one, lets Android call onDraw for this ViewGroup.
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setDrawSignatureHelperLine(boolean p_bDrawSignatureHelperLine)
	{
		// Nothing is invalidated here, so the change shows on the next redraw.
		_drawSignatureHelperLine = p_bDrawSignatureHelperLine;
	}
	
	@Override
	protected void onDraw(Canvas p_canvas)
	{
		super.onDraw(p_canvas);
		
		if(_drawSignatureHelperLine)
		{
			p_canvas.getClipBounds(_bounds);
			
			// Reset so that segments from earlier draws do not pile up.
			_path.reset();
			
			// This is the middle of the view, whatever part the clip covers; for example, a height
			// of 300 puts the line at y 150, inset by Padding on each side.
			int offSetY = getHeight() / 2;
			
			_path.moveTo(_bounds.left + Padding, offSetY);
			_path.lineTo(_bounds.right - Padding, offSetY);
			
			p_canvas.drawPath(_path, _paint);
		}
	}
}
