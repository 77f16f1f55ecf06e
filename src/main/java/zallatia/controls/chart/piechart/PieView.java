/*
 * Draws a ring-shaped pie chart from a CategorySeries and exposes it as an IControl. refreshSeries
 * turns the series values into percentages and into start/sweep angles measured clockwise from the
 * top. setGeometry, run from onMeasure, sizes the rings and rectangles around a centred square.
 * onDraw paints slices, the optional increment arc, labels, the threshold marker and the hole from
 * that shared state, and because it reads the angles refreshSeries stores, a new series needs
 * setSeries followed by refreshSeries. A protected lookup maps screen points back to a slice
 * index, and visibility and enabled state can be locked by the hard setters and are reported to
 * listeners.
 */
package zallatia.controls.chart.piechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import zallatia.common.IControl;
import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.chart.ChartValuePresentation;
import zallatia.data.DataRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PieView extends View implements IControl {

	/**
	 * Multiplier that turns a fraction of the total into a percentage.
	 */
	private static final BigDecimal Hundred=new BigDecimal("100.0");
	
	private int _innerRadius;
	/**
	 * Squared radii let isOnPieChart compare squared distances without taking a square root.
	 */
	private int _innerRadiusSquared;
	/**
	 * Canvas arc angles run clockwise from 3 o'clock, so adding 270 degrees makes relative angle 0
	 * point at 12 o'clock; drawing adds this offset and getAngle subtracts it.
	 */
	private float _deltaAngle=270;

	private int _outerRadius;
	private int _outerRadiusSquared;
	private int _selectedRadius;
	/**
	 * Distance from the centre at which slice labels are placed, 70 percent of the outer radius.
	 */
	private int _labelRadius;

	private int _centerX;
	private int _centerY;
	private RectF _outerRect;
	private RectF _innerRect;
	private RectF _innerSmallRect;
	
	private Rect _labelRect;

	private Unit _minWidth;
	private Unit _minHeight;

	protected boolean _isOnlyOneValue;

	private OnVisibleChanged _visibleChanged;

	private Object _value;

	private boolean _canBeEnabled=true;

	/**
	 * Null until setHardVisible runs; once set, setVisible ignores every later call.
	 */
	private Boolean _hardVisible;

	private boolean _enabled=true;

	private StringBuilder _labelBuilder;

	private final UUID _guid = UUID.randomUUID();
	
	private OnEnabledChanged _enabledChanged;

	private Paint _backgroundPaint;
	private Paint _chartPaint;
	private Paint _labelPaint;
	protected Rect _viewRect;

	/**
	 * Marker position in degrees, 3.6 times the series threshold; null means no marker is drawn.
	 */
	private Float _thresholdDegreValue;
	
	/**
	 * Extra rotation for the increment arc, non-zero only when the first value is above 100.
	 */
	private Float _incrementStartAngle;

	/**
	 * Negative so the increment arc runs counterclockwise from its start; null means the arc is
	 * not drawn.
	 */
	private Float _incrementSweepAngle;
	
	protected Integer _currentColor;
	
	private SparseArray<BigDecimal> _seriesPercent;
	/**
	 * Per series index, a pair of start angle and sweep in degrees relative to the top, without
	 * _deltaAngle; drawing, labels and hit tests all read it.
	 */
	private SparseArray<Pair<Float, Float>> _seriesAngle;
	
	protected CategorySeries _series;
	
	/**
	 * Index of the slice drawn pulled outward; refreshSeries resets it to null.
	 */
	protected Integer _selectedValueIndex;
	protected final List<DataRow> _selectedItems = new ArrayList<DataRow>();
	
	protected ChartValuePresentation _chartValuePresentation = ChartValuePresentation.None;
	protected float _innerRadiusPercent = 0.4f;
	protected Context _context;
	
	protected int _touchSlop;
	protected boolean _drawPercentInner;

	public PieView(Context context) {
		super(context);
		this._context = context;
		this._seriesPercent = new SparseArray<BigDecimal>();
		this._seriesAngle = new SparseArray<Pair<Float, Float>>();
		init();
	}
	
	/**
	 * Scales the text size by targetWidth over the measured width and only ever shrinks. Example:
	 * text 200 px wide at size 40 with a target of 80 gives 16. Empty text measures zero, the
	 * ratio becomes infinite or NaN, the comparison fails and the current size is kept.
	 */
	public static float getFitTextSize(Paint p, float targetWidth, String text) 
	{
		 float nowWidth = p.measureText(text);
		 float newSize = (targetWidth / nowWidth) * p.getTextSize();
		 if (p.getTextSize() > newSize) 
		 {
		       return newSize;
		 }
		 else 
		{
			return p.getTextSize();
		 }
	}

	@Override
	public Unit getControlHeight() {
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier() {
		return (String) this.getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String identifier) {
		this.setTag(R.id.controlIdentifier, identifier);
		
	}

	@Override
	public IControl getControlParent() {
		IControl controlResult = null;
		ViewParent viewParent = this.getParent();
		if(viewParent instanceof IControl)
			controlResult = (IControl) viewParent;
		
		return controlResult;
	}

	@Override
	public Unit getControlWidth() {
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	public Integer getCurrentColor() {
		return _currentColor;
	}
	
	@Override
	public Unit getMinHeightAsUnit(){
		return this._minHeight;
	}
	
	@Override
	public Unit getMinWidthAsUnit(){
		return this._minWidth;
	}
	
	@Override
	public UUID getObjectId() {
		return this._guid;
	}
	
	public List<DataRow> getSelectedItems() {
		return _selectedItems;
	}
	
	@Override
	public Object getValue()
			throws LibraryException {
		return this._value;
	}
	
	@Override
	public void setValue(Object value) {
		this._value = value;
	}
	
	@Override
	public boolean isVisible() {
		return (this.getVisibility() == View.VISIBLE);
	}
	
	@Override
	public void setVisible(boolean visible){
		try
		{		
			// A hard visibility lock blocks changes here. Hiding uses GONE, so the view also gives
			// up its layout space, and the listener hears only changes that were applied.
			if(_hardVisible==null){			
				if(visible)
					this.setVisibility(View.VISIBLE);
				else
					this.setVisibility(View.GONE);
				
				if(this._visibleChanged!=null)
					this._visibleChanged.visibleChanged(visible);
			}			
		} 
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	public void refreshSeries() {
		
		// Every derived table and the selection are cleared, so a null series leaves an empty
		// chart.
		this._seriesPercent.clear();
		this._seriesAngle.clear();
		
		this._selectedItems.clear();
		this._selectedValueIndex=null;
		
		if(this._series!=null){
			
			int seriesSize = this._series.getItemCount();
			BigDecimal valuesTotal = BigDecimal.ZERO;
			BigDecimal value = null;
			// Absolute values are summed, so negative entries take up their size in the ring, and
			// null entries are skipped.
			for(int index = 0 ; index < seriesSize ; index++){
				value = this._series.getValue(index);
				if(value!=null)
					valuesTotal = valuesTotal.add(value.abs());
			}
			
			BigDecimal percentValue = null;
			Pair<Float, Float> angle = null;
			Float startAngle = 0f;
			this._incrementStartAngle=0f;
			
			for(int index = 0 ; index < seriesSize ; index++){
				
				value = this._series.getValue(index);
				// A zero or null value gets 0 percent, so division runs only when the total is
				// non-zero. Example: values 30 and 10 give total 40, percents 75.0000 and 25.0000,
				// and angles (0, 270) and (270, 90).
				if(value!=null && value.compareTo(BigDecimal.ZERO)!=0)
					percentValue = value.abs().divide(valuesTotal,RoundUtils.RoundMathContext).multiply(Hundred,RoundUtils.RoundMathContext).setScale(4, BigDecimal.ROUND_HALF_UP);
				else
					percentValue = BigDecimal.ZERO;
				
				this._seriesPercent.append(index,percentValue);
				
				// A first value above 100 wraps. Example: 130 gives (130 % 100) * 3.6 = 108
				// degrees added to the increment arc's start.
				if(index==0 && value != null && value.floatValue()> 100f){
					
					this._incrementStartAngle = (value.floatValue() % 100) * 3.6f;
				}

				float degree = 3.6f * percentValue.floatValue();
				angle = new Pair<Float, Float>(startAngle, degree);
				
				this._seriesAngle.put(index,angle);
				// Each slice starts where the previous one ended, so the sweeps lie end to end
				// round the circle.
				startAngle += degree;
			}
			
			this._incrementSweepAngle =null;
			
			if(_series.getIncrementValue() != null){
				
				if(valuesTotal!=null && valuesTotal.floatValue()>0){

					BigDecimal incrementValue = this._series.getIncrementValue();
					
					// Increment and threshold are treated as percents, so 3.6 turns them into
					// degrees. Example: an increment of 5 gives a sweep of -18 degrees.
					float incrementValueFloat = incrementValue != null && incrementValue.compareTo(BigDecimal.ZERO)!=0 ? incrementValue.floatValue() : 0;
					
					float angleInc = 3.6f *  Float.valueOf(incrementValueFloat);
					
					this._incrementSweepAngle =-angleInc;
				}
			}
			
			this._thresholdDegreValue=null;
			
			if(this._series.getTresholdValue()!=null){
				
				BigDecimal tresholdValue = this._series.getTresholdValue();
				
				float tresholdValueFloat = tresholdValue != null && tresholdValue.compareTo(BigDecimal.ZERO)!=0? tresholdValue.floatValue() : 0;
				
				float angleInc = 3.6f *  Float.valueOf(tresholdValueFloat);
				
				this._thresholdDegreValue =angleInc;
			}
		}
			
		// Only the rectangle set by setGeometry is repainted; before the first measure it is
		// empty.
		invalidate(this._viewRect);
	}
	
	@Override
	public void setBackgroundColor(int color)
	{
		super.setBackgroundColor(color);
	    // The hole and overlay arcs use this paint, so they keep matching the view background.
	    this._backgroundPaint.setColor(color);
	    invalidate(this._viewRect);
	}
	
	@Override
	public void setCanBeEnabled(boolean canBeEnabled){
		
		this._canBeEnabled=canBeEnabled;
		
		// A false value forces the view disabled; true restores the last value stored by
		// setHardEnabled.
		if(this._canBeEnabled)
			this.enable(this._enabled);
		else
			this.enable(false);
		
	}
	
	public void setDrawPercentInner() {
		this._drawPercentInner = true;
	}
	
	public void setGeometry(int measuredWidth, int measuredHeight,float innerRadiusPercent){
		this._innerRadiusPercent = innerRadiusPercent;
		this.setGeometry(measuredWidth, measuredHeight);
	}
	
	public void setGeometry(int measuredWidth, int measuredHeight) {
		int paddingHorizontal = this.getPaddingLeft()+this.getPaddingRight();
		int paddingVertical = this.getPaddingTop()+this.getPaddingBottom();
		
		// The chart is a square as large as the smaller padded side. Example: 300x200 with no
		// padding, percent 0.4 gives diameter 200, outer 100, inner 40, label radius 70, selection
		// offset 6, left 50, top 0 and centre (150, 100).
		int diameter = Math.min((measuredWidth-paddingHorizontal), (measuredHeight-paddingVertical));
		this._viewRect.set(0, 0, measuredWidth, measuredHeight);
		
		this._outerRadius = diameter/2;
		this._outerRadiusSquared = this._outerRadius * this._outerRadius;
		this._innerRadius = (int) (_outerRadius * this._innerRadiusPercent);
		this._innerRadiusSquared = this._innerRadius * this._innerRadius;
		this._labelRadius = (int) (this._outerRadius * 0.7f);
		this._selectedRadius = (int) (this._innerRadius * 0.15f);
		
		// Leftover space in the padded area is split evenly, so the square sits centred.
		int left=this.getPaddingLeft() + (measuredWidth- this.getPaddingLeft() - this.getPaddingRight() - diameter) / 2;
		int right=left+diameter;
		
		int top=this.getPaddingTop() + (measuredHeight-this.getPaddingTop() - this.getPaddingBottom() - diameter) / 2;
		int bottom=top+diameter;
		
		this._centerX = left + diameter/2;
		this._centerY = top + diameter/2;
		
		float innerTextsize;
		
		// The centred percent text in inner mode is drawn much larger, and in dark grey because it
		// sits on the hole instead of on a coloured slice.
		if(this._drawPercentInner)
			innerTextsize = this._outerRadius * 0.4f;
		else
			innerTextsize = this._outerRadius * 0.09f;
		
		this._labelPaint.setTextSize(innerTextsize);
		this._labelPaint.setColor(this._drawPercentInner ? Color.DKGRAY : Color.WHITE);
		
		this._outerRect.set(left, top, right, bottom);
        this._innerRect.set(this._centerX - this._innerRadius, this._centerY - this._innerRadius, this._centerX + this._innerRadius, this._centerY + this._innerRadius);
        float smallRadius = this._innerRadius * 0.7f;
        // The small circle covers 70 percent of the hole and is filled over the threshold marker
        // when percent-inner mode is off.
        this._innerSmallRect.set(this._centerX - smallRadius, this._centerY - smallRadius, this._centerX + smallRadius, this._centerY + smallRadius);
	}

	@Override
	public void setHardEnabled(Boolean enabled){
		// The value is kept even when the control cannot be enabled, so setCanBeEnabled(true) can
		// restore it later.
		this._enabled=enabled;
		
		if(this._canBeEnabled)
			this.enable(enabled);
	}
	
	@Override
	public void setHardVisible(Boolean visible){
		// setVisible runs before the lock is stored, so this value is applied and then fixed.
		this.setVisible(visible);
		this._hardVisible=visible;
	}
	
	public void setInnerCircleColor(int color){
		// Only the paint changes; the new colour shows at the next redraw.
		this._backgroundPaint.setColor(color);
	}

	public void setIsOnlyOneValue(boolean isOnlyOneValue) {
		this._isOnlyOneValue = isOnlyOneValue;
	}

	@Override
	public void setMinHeight(Unit height){
		this._minHeight=height;
		this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
	}
	
	@Override
	public void setMinWidth(Unit width){
		this._minWidth=width;
		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
	}
	
	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
		this._enabledChanged=enabledChanged;
	}
	
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

	}

		@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
		this._visibleChanged=visibleChanged;
	}
	
	public void setSeries(CategorySeries series) {
		this._series=series;
	}
	
	/**
	 * Returns the first slice whose angle range contains the point. Shared boundaries go to the
	 * lower index because the loop stops at the first match, and points in the hole or outside the
	 * ring give null.
	 */
	protected Integer getSeriesValueIndexForScreenCoordinate(int x, int y) {
		
		Integer seriesIndex = null;
		
		if(this.isOnPieChart(x,y)){
			double degreeFromPieCenter = this.getAngle(x,y);
			
			Pair<Float,Float> seriesAngle = null;
			int seriesAngleCount = this._seriesAngle.size();
			for(int index = 0 ; seriesIndex==null && index < seriesAngleCount ; index++){
				seriesAngle = this._seriesAngle.valueAt(index);
				if(seriesAngle.first<=degreeFromPieCenter && (seriesAngle.first + seriesAngle.second)>=degreeFromPieCenter){
					seriesIndex = this._seriesAngle.keyAt(index);
				}
			}
		}
		
		return seriesIndex;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float hiddenOverlayStartAngle = 0f;
		float hiddenOverlaySweepAngle = 360f;
		
		float startAngle;
		float sweepAngle;
		int seriesSize = 0;
		
		if(this._series!=null)
			seriesSize=this._series.getItemCount();
		
		for(int index = 0 ; index < seriesSize ; index++){
			
			Integer currentColor = this._series.getColor(index);
			this._chartPaint.setColor(currentColor);
			
			//Calculate start angle
			Pair<Float, Float> seriesAngle = this._seriesAngle.get(index);
			sweepAngle = seriesAngle.second;
			// Stored angles are relative to the top; the offset and modulo turn them into canvas
			// angles.
			startAngle = seriesAngle.first + this._deltaAngle;
			startAngle = startAngle % 360;
			
			// Only a selected slice is pulled out, and only when there are at least two slices and
			// the centre text mode is off.
			if(!this._drawPercentInner && seriesSize>1 && this._selectedValueIndex!=null && this._selectedValueIndex.compareTo(index)==0){
				// The shift follows the slice's mid-angle, so it moves straight outward by
				// _selectedRadius.
				double angle = Math.toRadians(sweepAngle / 2f + startAngle);
                float offsetX = (float) ((float) this._selectedRadius * Math.cos(angle));
                float offsetY = (float) ((float) this._selectedRadius * Math.sin(angle));
                this._outerRect.offset(offsetX, offsetY);
                this._innerRect.offset(offsetX, offsetY);
                
                canvas.drawArc(this._outerRect, startAngle,sweepAngle, true, this._chartPaint);
                
                this.drawIncrementValue(canvas, index, (startAngle+sweepAngle+_incrementStartAngle)%360);
                
                // The hole for the shifted slice is cut at the shifted position, widened by one
                // degree on each side to cover anti-aliased edges.
                canvas.drawArc(this._innerRect, startAngle - 1f,sweepAngle + 2f, true, this._backgroundPaint);
                
                // The final hole overlay then covers only the rest of the circle, with the same
                // one-degree overlap.
                hiddenOverlayStartAngle = startAngle + sweepAngle - 1f;
                hiddenOverlaySweepAngle = 360 - sweepAngle + 2f;
                
                // The rectangles are shared with the other slices, so the shift must be undone
                // before the next one is drawn.
                this._outerRect.offset(-offsetX, -offsetY);
                this._innerRect.offset(-offsetX, -offsetY);

                this.drawLabel(canvas, index, offsetX, offsetY);
			}
			else{
				
				canvas.drawArc(this._outerRect, startAngle,
	                    sweepAngle, true, this._chartPaint);
				
				this.drawIncrementValue(canvas, index, (startAngle+sweepAngle+_incrementStartAngle)%360);
				
				if(!this._drawPercentInner)
					this.drawLabel(canvas, index, 0, 0);
			}
		}
		
		// Without a selection this fills the whole inner circle, turning the pie into a ring.
		canvas.drawArc(this._innerRect, hiddenOverlayStartAngle,
                hiddenOverlaySweepAngle, true, this._backgroundPaint);
		
		this.drawThresholdValue(canvas);
		
		if(!this._drawPercentInner){
			
			canvas.drawArc(_innerSmallRect, 0f,	360f, true, this._backgroundPaint);
		}
		else{
			
	        if(this._labelBuilder==null)
	        	this._labelBuilder=new StringBuilder();
	        else
	        	this._labelBuilder.setLength(0);
	        
	        String formatted = this._series!=null ? this.getFormattedValue(this._series.getValue(0),this._series.getFormat(),"%") : "";
			this._labelBuilder.append(formatted);
			
	        String text = this._labelBuilder.toString();
	        this._labelRect.setEmpty();
	        this._labelPaint.getTextBounds(text, 0, text.length(), this._labelRect);
	        // Text bounds are measured from the baseline, so adding half the height moves the text
	        // down to sit centred vertically on the middle.
	        float y = Math.abs(this._labelRect.centerY());
	        
	        // The text is shrunk if needed to fit the hole's diameter.
	        this._labelPaint.setTextSize(getFitTextSize(this._labelPaint, _innerRadius*2,text));
	        
	        canvas.drawText(text, _centerX, this._centerY + y, this._labelPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The names are swapped both here and in the call below, so the measured width still comes
		// from the width spec and the height from the height spec.
		int width = MeasureSpec.getSize(heightMeasureSpec);
		int height = MeasureSpec.getSize(widthMeasureSpec);

		this.setMeasuredDimension(height, width);
		this.setGeometry(height, width);
		
	}
	
	private void drawIncrementValue(Canvas canvas, int i, float startAngle) {

		// Only the first slice carries the increment arc, drawn counterclockwise from the given
		// start.
		if(i==0 && this._incrementSweepAngle!=null){
			
			if(this._series.getIncrementValueColor()!=null){
				this._chartPaint.setColor(this._series.getIncrementValueColor());
			}
			else{
				// Without a series colour, a translucent black is used so the slice beneath still
				// shows.
				int alpha = 64;
				int red = 0;
				int green = 0;
				int blue = 0;
				this._chartPaint.setColor(Color.argb(alpha,red,green,blue));
			}
			
			canvas.drawArc(this._outerRect, startAngle,	this._incrementSweepAngle, true, this._chartPaint);
		}
	}
	
	private void drawLabel(Canvas canvas, int i, float selectedOffsetX, float selectedOffsetY){

		StringBuilder labelBuilder = new StringBuilder();
		
		// Value uses the series' own formatting, Percent uses the stored percent with a "%"
		// suffix, and any other presentation draws no label.
		switch(this._chartValuePresentation){
			case Value:
				labelBuilder.append(this._series.getFormattedValue(i));
				break;
			case Percent:
				String formatted = this.getFormattedValue(this._seriesPercent.get(i),this._series.getFormat(),"%");
				labelBuilder.append(formatted);
				break;
			default:
				break;
		}
		
		if (labelBuilder.length() > 0) {
			
			Pair<Float, Float> seriesAngle = this._seriesAngle.get(i);
			float degree = this._deltaAngle + seriesAngle.first;
			// The label anchor sits on the slice's mid-angle at the label radius.
			degree = (degree + seriesAngle.second / 2f) % 360;
			
	        double angle = Math.toRadians(degree);
	        float x = (float)(this._centerX + this._labelRadius * Math.cos(angle));
	        float y = (float)(this._centerY + this._labelRadius * Math.sin(angle));
	        String text = labelBuilder.toString();
	        
	        this._labelRect.setEmpty();
	        this._labelPaint.getTextBounds(text, 0, text.length(), this._labelRect);
	        int left = (int)(x - this._labelRect.width() / 2);
	        int top = (int)(y - this._labelRect.height() / 2);
	        this._labelRect.offset(left, top);
	        
	        // Corner angles are relative to the top, like the stored sector range, so they can be
	        // compared directly.
	        double leftTopDegree=this.getAngle(this._labelRect.left, this._labelRect.top);
	        double rightTopDegree=this.getAngle(this._labelRect.right, this._labelRect.top);
	        double leftBottomDegree=this.getAngle(this._labelRect.left, this._labelRect.bottom);
	        double rightBottomDegree=this.getAngle(this._labelRect.right, this._labelRect.bottom);
	        
	        // The selection offset is added only after the fit test, so a pulled-out slice keeps
	        // the same label choice as an unshifted one.
	        x = x + selectedOffsetX;
	        y = y + selectedOffsetY;

	        float sectorStart = seriesAngle.first;
	        float sectorEnd = seriesAngle.first + seriesAngle.second;
	        
	        // Draw the label only when it fits entirely inside its sector
	        if(sectorStart<=leftTopDegree && sectorEnd>=leftTopDegree && sectorStart<=rightTopDegree && sectorEnd>=rightTopDegree
        		&& sectorStart<=leftBottomDegree && sectorEnd>=leftBottomDegree && sectorStart<=rightBottomDegree && sectorEnd>=rightBottomDegree)
	           
	        	canvas.drawText(text, x, y, this._labelPaint);
		}
	}
	
	private void drawThresholdValue(Canvas canvas) {

		if(this._thresholdDegreValue!=null){
	
			// The outer rectangle's centre is the chart centre, so the marker sits on the ring's
			// midline at the threshold angle.
			float currentPercentPositionX = this._outerRect.centerX();
			float currentPercentPositionY = this._outerRect.centerY();
	
			// Half the ring width, computed in int. Example: outer 100 and inner 40 give 30, a
			// marker centre radius of 70 and an inner dot of 20.
			float newRadious= (this._outerRadius - this._innerRadius) / 2;
	
			float radius = (this._innerRadius + newRadious);
			
			float degrees = (this._deltaAngle + this._thresholdDegreValue) % 360;
	
			float alpha = (float) Math.toRadians(degrees);
	
			float x = (float) (currentPercentPositionX + (Math.cos(alpha) * radius));
			float y = (float) (currentPercentPositionY + (Math.sin(alpha) * radius));
			
			this._chartPaint.setColor(Color.WHITE);
			canvas.drawCircle(x, y, newRadious, _chartPaint);
			this._chartPaint.setColor(Color.argb(255, 45, 106, 172));
			newRadious = (newRadious * 2) / 3;
			canvas.drawCircle(x, y, newRadious, _chartPaint);
		}
	}
	
	private void enable(boolean enabled){
		
		// The listener runs after the state change, and any exception from it goes to the shared
		// handler.
		super.setEnabled(enabled);
		
		try 
		{
			if (this._enabledChanged != null)
				this._enabledChanged.enabledChanged(enabled);
		} 
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	private double getAngle(int x, int y) {
		
		int dx = x - this._centerX;
		// Screen y grows downward, so it is flipped before atan2 to get a normal counterclockwise
		// angle.
		int dy = -(y - this._centerY);

		double inRads = Math.atan2(dy, dx);
		// Both branches turn the result into a clockwise angle from 3 o'clock, matching canvas
		// arcs. Example: straight above the centre gives 270, which becomes 0 after subtracting
		// _deltaAngle; directly right gives 360, which becomes 90.
		if (inRads < 0)
			inRads = Math.abs(inRads);
		else
			inRads = 2 * Math.PI - inRads;

		return (Math.toDegrees(inRads)+360-this._deltaAngle) % 360;
	}
	
	private String getFormattedValue(BigDecimal value, String format,String sufix){

		StringBuilder result=new StringBuilder("");
		
		// A null value gives an empty string without a suffix.
		if(value!=null){
			
			if (format != null) 
				try {
					result.append(ValueFormatter.getStringValue(value, format));
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			else
				result.append(value.setScale(0,RoundingMode.DOWN).toPlainString());
			
			// The suffix is skipped when the formatted text already holds a percent sign.
			if(sufix!=null && !result.toString().contains("%"))
				result.append(sufix);
		}
		
		return result.toString();
	}

	private void init() {
		
		this._touchSlop = ViewConfiguration.get(_context).getScaledTouchSlop();
		
		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Chart, 1);
		
		this._chartPaint = new Paint();
		this._chartPaint.setColor(Color.GRAY);
		this._chartPaint.setAntiAlias(true);
		this._chartPaint.setStyle(Paint.Style.FILL);

        this._backgroundPaint = new Paint();
        // The hole colour comes from the theme's chart style so it blends with the surrounding
        // control.
        this._backgroundPaint.setColor((Integer)controlStyle.getProperty(PropertyType.BackgroundColor));
        this._backgroundPaint.setAntiAlias(true);
        this._backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
		this._labelPaint = new Paint();
        this._labelPaint.setColor(Color.WHITE);
        this._labelPaint.setAntiAlias(true);
        this._labelPaint.setStyle(Paint.Style.FILL);
        // Centred alignment makes the x passed to drawText the middle of the label.
        this._labelPaint.setTextAlign(Paint.Align.CENTER);
        Typeface bold = Typeface.defaultFromStyle(Typeface.BOLD);
        this._labelPaint.setTypeface(bold);
        
        this._outerRect = new RectF();
        this._innerRect = new RectF();
        this._innerSmallRect = new RectF();
        
        this._labelRect = new Rect();
        this._viewRect = new Rect();
	}

	private boolean isOnPieChart(int x, int y) {
	    int dx = _centerX - x;
	    int dy = _centerY - y;
	    int dsq = dx * dx + dy * dy;
	    // Both bounds are inclusive, so points exactly on either circle count as on the ring.
	    boolean result = dsq >= this._innerRadiusSquared && dsq <=
	    		this._outerRadiusSquared;
	    return result;
	}
}
