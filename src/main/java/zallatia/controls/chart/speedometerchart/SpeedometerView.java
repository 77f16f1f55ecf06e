/*
 * Draws a half-circle gauge: the upper half of a ring is split into equal arcs, one per color from
 * a semicolon-separated list, and a needle points at the middle of the arc whose color equals the
 * selected color. onMeasure takes the size and calls setGeometry, which derives the radii, centre
 * and rectangles that onDraw then reads, so geometry must be computed before drawing makes sense.
 * The class also implements IControl: it keeps the enabled and visible state with optional "hard"
 * overrides, calls listeners for both, holds a plain value and carries a random per-instance UUID.
 */
package zallatia.controls.chart.speedometerchart;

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
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SpeedometerView extends View implements IControl 
{
	/**
	 * Width of the outline line drawn under the needle and side of the hub square; it is wider
	 * than PointerWidth so a border shows on both sides of the needle.
	 */
	protected final int PointerBackgroundWidth;
	protected final int PointerWidth;
	
	protected int _bottom;
	protected Paint _chartPaint;
	protected Paint _backgroundPaint;
	protected Paint _pointerPaint;
	protected int _left;
	protected int _centerX;
	protected int _centerY;
	protected int _right;
	protected int _top;
	protected List<Integer> _colorsList;
	protected Context _context;
	protected int _outerRadius;
	protected RectF _outerRect;
	protected RectF _innerRect;
	protected int _pointerRadius;
	protected int _strokeWidth;
	protected Rect _viewRect;
	/**
	 * Delimiter used by setColorList to split the color string.
	 */
	protected final String Separator = ";";
	/**
	 * Color whose segment gets the needle; it is compared by value with each entry of _colorsList,
	 * and setSelectedColor applies the same addAlpha conversion the list entries get.
	 */
	protected Integer _selectedColor;
	/**
	 * Fraction of half the available width used as the ring's stroke width.
	 */
	protected float _strokePercent;
	private Boolean _hardEnabled;
	/**
	 * Once set by setHardVisible, setVisible stops changing visibility.
	 */
	private Boolean _hardVisible;
	private boolean _canBeEnabled;
	private Unit _minHeight;
	private Unit _minWidth;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;
	/**
	 * Last requested enabled state, kept so setCanBeEnabled(true) can restore it after a forced
	 * disable.
	 */
	private boolean _enabled;
	private Object _value;
	private final UUID _guid;	
	
	public SpeedometerView(Context context) 
	{
		super(context);
		
		PointerBackgroundWidth = DisplayMeasure.getInstance().scalePixelLength(3);
		PointerWidth = DisplayMeasure.getInstance().scalePixelLength(1);
		_guid = UUID.randomUUID();
		_colorsList = new ArrayList<Integer>();
		_selectedColor = CustomColor.LighGrey;
		_strokePercent = 0.25f;
		_canBeEnabled = true;
		_enabled = true;
		_context = context;
		_viewRect = new Rect();
		
		// initialize creates the paints and rectangles; it must run before setGeometry, which sets
		// the stroke width on _chartPaint.
		this.initialize();
	}
	
	@Override
	public Unit getControlHeight() 
	{
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier() 
	{
		return (String) this.getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String id) 
	{		
	    this.setTag(R.id.controlIdentifier, id);
	}

	@Override
	public IControl getControlParent() 
	{
		IControl result = null;
		ViewParent parent = this.getParent();
		
		if (parent instanceof IControl)
			result = (IControl)parent;
		
		return result;
	}

	@Override
	public Unit getControlWidth() 
	{
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	@Override
	public Unit getMinHeightAsUnit() 
	{
		return _minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit() 
	{
		return _minWidth;
	}

	@Override
	public UUID getObjectId() 
	{
		return _guid;
	}

	@Override
	public Object getValue() throws LibraryException 
	{
		return _value;
	}

	@Override
	public boolean isVisible() 
	{
		return this.getVisibility() == VISIBLE;
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled) 
	{
	   _canBeEnabled = canBeEnabled;
		
	   if (_canBeEnabled)
		   this.enable(_enabled);
	   else
		   this.enable(false);
	}

	@Override
	public void setValue(Object value) 
	{
		this._value = value;
	}

	@Override
	public void setVisible(boolean visible) 
	{
		Boolean hardVisible = this._hardVisible;
	    
		try
		{
			// While a hard visibility is stored, the call is ignored entirely, including the
			// listener.
			if (hardVisible == null)
			{
				// Hidden maps to GONE, so the view takes no layout space.
				if (visible)
					this.setVisibility(VISIBLE);
				else
					this.setVisibility(GONE);
				
				if (_visibleChanged != null)
					_visibleChanged.visibleChanged(visible);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	public void setColorList(String colorList)
	{
		// Each entry is parsed by Integer.valueOf as a decimal integer, so a non-numeric entry
		// throws NumberFormatException after the list has already been cleared. Example: "1;;2"
		// yields two colors because empty entries are skipped.
		_colorsList.clear();		
				
		if (colorList != null && !colorList.isEmpty())
		{
			String[] colors = colorList.split(Separator);
			
			for (int i = 0, length = colors.length; i < length; i++)
			{				
				if (!colors[i].isEmpty())
					_colorsList.add(CustomColor.addAlpha(Integer.valueOf(colors[i])));
			}
		}
		else
		{
			// Null or "" gives a single grey segment, which equals the default _selectedColor, so
			// the needle then points straight up.
			_colorsList.add(CustomColor.LighGrey);
		}
		
		this.invalidate(_viewRect);
	}
	

	public void setGeometry(int w, int h) 
	{
		int size = 0;
	    int outerDiameter;
	    int paddingLeft = getPaddingLeft();
	    int paddingRight = getPaddingRight();
	       
	    outerDiameter = w - (paddingLeft + paddingRight);	    
	    size = outerDiameter;
	    
	    
	    _viewRect.set(0, 0, w, h); 	
	    	    
		// Example with w=400, h=300 and no padding: half-size 200, stroke 50, ring radius 150;
		// _left=50, _right=350, _top=(300-150)/2=75, _bottom=375, centre (200,225).
		_outerRadius = size / 2;
		_strokeWidth = (int) (_outerRadius * _strokePercent);
		_outerRadius = _outerRadius - _strokeWidth;
		// The needle length equals the radius the arc stroke is centred on, so its tip sits in the
		// middle of the colored band.
		_pointerRadius = _outerRadius;
		
	    
		_chartPaint.setStrokeWidth(_strokeWidth);
		
		_left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - (_outerRadius * 2)) / 2;		
	    _right = _left + _outerRadius * 2;
	    _top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - (_outerRadius)) / 2; 
	    _bottom = _top + _outerRadius * 2;
	    _centerX = _left + _outerRadius;
	    _centerY = _top + _outerRadius;
	    
	    _outerRect.set(_left, _top, _right, _bottom);
	    // Hub rectangle, PointerBackgroundWidth wide and tall, lying just above the centre with
	    // its bottom edge on _centerY.
	    _innerRect.set(_centerX - PointerBackgroundWidth / 2, _centerY - (PointerBackgroundWidth), _centerX + PointerBackgroundWidth/ 2, _centerY);
	}

	@Override
	public void setHardEnabled(Boolean isEnabled) 
	{
		Boolean hardEnabled = this._hardEnabled;
		
		// Only acts while no hard enabled state is stored; _enabled is recorded even when
		// setCanBeEnabled(false) blocks the visible change.
		if (hardEnabled == null)
		{
			_enabled = isEnabled;
			
			if (_canBeEnabled)
			   this.enable(isEnabled);
		}
	}

	@Override
	public void setHardVisible(Boolean isvisible) 
	{
		// The value goes through setVisible first, while _hardVisible may still be null, and is
		// stored afterwards so later setVisible calls are ignored.
		this.setVisible(isvisible);
		this._hardVisible = isvisible;		
	}

	@Override
	public void setMinHeight(Unit minHeight) 
	{
		this._minHeight = minHeight;
		this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth) 
	{
		this._minWidth = minWidth;
		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) 
	{
		this._enabledChanged = enabledChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
		// TODO Should be implemented		
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) 
	{
		this._visibleChanged = visibleChanged;
	}
	
	public void setSelectedColor(String color)
	{
		// Same decimal parsing as setColorList; null or "" resets the selection to grey.
		if (color != null && !color.isEmpty())
			_selectedColor = CustomColor.addAlpha(Integer.valueOf(color));
		else
			_selectedColor = CustomColor.LighGrey;
		
		this.invalidate(_viewRect);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		double angle;
		int listLength = _colorsList.size();
		// Angles follow Canvas.drawArc: degrees clockwise from the positive x axis with y pointing
		// down, so sweeping 180 degrees from 180 covers the upper half from left to right.
		float angleToFill = 180;
		// Example: three colors give 60 degrees each, with segments at 180-240, 240-300 and
		// 300-360.
		float angleForValue = angleToFill / listLength;
		float startAngle = 180;
		boolean pointerWasDrawn = false;
		
		for (Integer color : _colorsList)
		{
			_chartPaint.setColor(color);
			canvas.drawArc(_outerRect, startAngle, angleForValue, false, _chartPaint);
			
			// Every matching segment gets a needle, so a repeated color draws several; the needle
			// aims at the segment middle, e.g. 270 degrees (straight up) for the second of three.
			if (_selectedColor != null && _selectedColor.compareTo(color) == 0)
			{
				angle = startAngle + (angleForValue / 2.0f);
				angle = Math.toRadians(angle);
				
				this.drawPointer(canvas, angle);
				
				pointerWasDrawn = true;
			}
			
			startAngle += angleForValue;
		}
		
		// With no matching color the needle points at 180 degrees, the left end of the gauge.
		if (!pointerWasDrawn)
		{
			angle = Math.toRadians(180.0);
			this.drawPointer(canvas, angle);
		}
		
		// Separator lines between the colored segments
		for (Integer index = 0; index < listLength - 1; index++)
		{
			// Only boundaries between segments get a line, not the two ends; for three colors
			// these are at 240 and 300 degrees.
			angle = Math.toRadians((180 + (angleForValue * (index + 1))));
			
			double cosCalculation = Math.cos(angle);
			double sinCalculation = Math.sin(angle);
						
			// Each separator runs from PointerWidth inside the band's inner edge to PointerWidth
			// past its outer edge and is drawn in the background color, so it cuts a gap through
			// the ring.
			double x1Temp = _outerRadius - _strokeWidth / 2.0 - PointerWidth;
			double x2Temp = _outerRadius + _strokeWidth / 2.0 + PointerWidth;		
			
			float stopX1 = (float) (_centerX + (x1Temp * cosCalculation));
		    float stopY1 = (float) (_centerY + (x1Temp * sinCalculation));
		    float stopX2 = (float) (_centerX + (x2Temp * cosCalculation));
			float stopY2 = (float) (_centerY + (x2Temp * sinCalculation));
			
			canvas.drawLine(stopX1, stopY1, stopX2, stopY2, _backgroundPaint);
		}
		
		// The hub is drawn last so it covers the needle bases; a full 360 sweep with useCenter
		// fills the oval.
		canvas.drawArc(_innerRect, 0, 360, true, _pointerPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Spec sizes are used as given whatever the measure mode, and the geometry is recomputed
		// on each measure pass.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		this.setMeasuredDimension(width, height);
		this.setGeometry(width, height);
	}
	
	/**
	 * Draws a wider background-colored line, PointerWidth longer, then the narrow needle over it,
	 * giving the needle an outline; drawing them in the other order would hide the needle.
	 */
	private void drawPointer(Canvas canvas, double angle)
	{
		float stopX1 = (float) (_centerX + ((_pointerRadius + PointerWidth) * Math.cos(angle)));
	    float stopY1 = (float) (_centerY + ((_pointerRadius + PointerWidth) * Math.sin(angle)));
	    	    
	    // Both lines start half the outline width above the centre, inside the hub that onDraw
	    // paints afterwards.
	    canvas.drawLine(_centerX, _centerY - PointerBackgroundWidth / 2, stopX1, stopY1, _backgroundPaint);

	    stopX1 = (float) (_centerX + (_pointerRadius * Math.cos(angle)));
	    stopY1 = (float) (_centerY + (_pointerRadius * Math.sin(angle)));
	    canvas.drawLine(_centerX, _centerY - PointerBackgroundWidth / 2,  stopX1, stopY1, _pointerPaint);
	}
	
	private void enable(boolean isEnabled)
	{
		// The View state changes first, then the listener is told; exceptions from the listener go
		// to ExceptionHandler.
		super.setEnabled(isEnabled);
		
		try
		{
			if (_enabledChanged != null)
				_enabledChanged.enabledChanged(isEnabled);			
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	} 
	
	private void initialize()
	{
		_chartPaint = new Paint();
		_chartPaint.setColor(CustomColor.LighGrey);
		_chartPaint.setAntiAlias(true);
		// Stroke style with butt caps, so each arc ends exactly at its segment boundary angle.
		_chartPaint.setStyle(Paint.Style.STROKE);
		_chartPaint.setStrokeCap(Paint.Cap.BUTT);
		_chartPaint.setStrokeJoin(Paint.Join.BEVEL);
		
		_pointerPaint = new Paint();
		_pointerPaint.setColor(CustomColor.SeriesColorBlack);
		_pointerPaint.setAntiAlias(true);
		_pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		_pointerPaint.setStrokeCap(Paint.Cap.ROUND);
		_pointerPaint.setStrokeWidth(PointerWidth);
		
		_backgroundPaint = new Paint();
		// This color is used for the needle outline and for the gaps between segments.
		_backgroundPaint.setColor(CustomColor.DefaultDialogBackground);
		_backgroundPaint.setAntiAlias(true);
		_backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		_pointerPaint.setStrokeCap(Paint.Cap.ROUND);
		_backgroundPaint.setStrokeWidth(PointerBackgroundWidth);
		
		_outerRect = new RectF();
		_innerRect = new RectF();
	}
}
