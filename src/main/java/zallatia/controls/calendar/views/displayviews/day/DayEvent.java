/*
 * Draws one calendar event as a rounded bubble in the day view, in one of two modes switched by
 * setResizeAndDragEnable. That call lays the view out either exactly over the event, or across the
 * parent's width and ResizeRectOffset beyond the event at top and bottom. draw then places
 * _drawingBounds inside that layout and hands off to drawItem, which paints the optional edit
 * frame, the bubble, the icon column, the texts and the resize handles, in that order. The paints
 * come from the shared CalendarPaints, so each step sets the colours it needs and clears the
 * filters, effects and shadow it adds.
 */
package zallatia.controls.calendar.views.displayviews.day;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.drawer.TextDrawer;
import zallatia.controls.calendar.items.EventItem;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.data.DataRow;

/**
 * Event bubble for the day view. It draws itself into its own bounds rather than at its event
 * rectangle, so its position depends on how setResizeAndDragEnable laid the view out.
 */
public class DayEvent extends EventItem
{	
	/**
	 * Builds an event with no task id; the six-argument constructor receives null.
	 */
	public DayEvent(Context context, Resources resources, DataRow eventRow,
			IBinaryService binaryProvider, CalendarPaints calendarPaints)
	{
		this(context, resources, eventRow, binaryProvider, calendarPaints, null);
	}
	
	public DayEvent(Context context, Resources resources, DataRow eventRow,
			IBinaryService binaryProvider, CalendarPaints calendarPaints, Integer fakeTaskId)
	{
		super(context, resources, eventRow, binaryProvider, calendarPaints);
		// Assigned after the base constructor returns, so this is what _taskId holds once
		// construction ends, null when the short constructor was used.
		_taskId = fakeTaskId;
	}

	/**
	 * Replaces View.draw without calling super, so only drawItem paints. The event rectangle
	 * supplies the bubble's size, and the view's own width and height supply the outer surface.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void draw(Canvas canvas) 
	{		
		RectF eventRect = this.getEventRect();
		// Only the width and height of the event rectangle survive, because offsetTo below moves
		// the rectangle without resizing it.
		_drawingBounds.set((int)eventRect.left, (int)eventRect.top, (int)eventRect.right, (int)eventRect.bottom);
		_extDrawingBounds.set(0, 0, getWidth(), getHeight());
		
		if( _resizeAndDragEnable )
		{
			// In edit mode the view starts at _parentLeft, so the bubble is shifted right by its
			// own left coordinate less a fixed scaled 30, and down by ResizeRectOffset to leave
			// room for the top handle. Example with offset 8 and scale 1: event left 100 gives
			// bubble left 8 + 100 - 30 = 78.
			int scaledFixedOffset = DisplayMeasure.getInstance().scalePixelLength(30);
			_drawingBounds.offsetTo(_extDrawingBounds.left + ResizeRectOffset + _drawingBounds.left - scaledFixedOffset, 
					_extDrawingBounds.top + ResizeRectOffset);			
		}
		else
		{				
			// Otherwise the view is laid out exactly over the event, so the bubble starts at its
			// origin.
			_drawingBounds.offsetTo(_extDrawingBounds.left, _extDrawingBounds.top);				
		}
		
		this.drawItem(canvas);				
	}
	
	/**
	 * Reports the scaled margin that edit mode adds above and below the bubble.
	 */
	@Override
	public int getResizeRectOffset()
	{
		return ResizeRectOffset;
	}
	
	@Override
	public void setResizeAndDragEnable(boolean resizeAndDragEnable) 
	{		
		super.setResizeAndDragEnable(resizeAndDragEnable);
		
		// Edit mode spans the parent's horizontal range and grows the view by ResizeRectOffset at
		// top and bottom, so the handles drawn on the bubble's edges are not clipped. Normal mode
		// fits the view to the event's begin and end coordinates.
		if( resizeAndDragEnable == true )
			this.layout((int) _parentLeft, (int)(this.getBeginY() - ResizeRectOffset), (int)_parentRight, (int)(this.getEndY() + ResizeRectOffset));
		else
			this.layout((int)this.getBeginX(), (int)this.getBeginY(), (int)this.getEndX(), (int)this.getEndY());		
	}
					
	/**
	 * Paint order matters here: the edit frame goes first, the bubble over it, the texts over the
	 * bubble, and the handles last so they stay on top. A new item gets no icon or texts, only its
	 * outline and handles.
	 */
	@Override
	protected void drawItem(Canvas canvas)
	{			
		if( _resizeAndDragEnable == true )
		{			
			Paint borderPaint = _calendarPaints.getDashedEventBorderPaint();			
			Integer priority = this.getPriority();
			int borderColor = this.getBorderColor(priority);
			borderPaint.setColor(borderColor);
			// The frame spans the view's width less ResizeRectOffset on each side, and the
			// bubble's own top and bottom. It shows the full horizontal range the event can
			// occupy.
			int drawingBoundsRight = _extDrawingBounds.right - ResizeRectOffset;
			int drawingBoundsLeft = _extDrawingBounds.left + ResizeRectOffset;
			
			Paint backgroundPaint = _calendarPaints.getWhiteQuasitransparentEventBacgroundPaint();
			canvas.drawRoundRect(new RectF(drawingBoundsLeft, _drawingBounds.top, drawingBoundsRight, _drawingBounds.bottom), BackgroundRound, BackgroundRound, backgroundPaint);
			canvas.drawRoundRect(new RectF(drawingBoundsLeft, _drawingBounds.top, drawingBoundsRight, _drawingBounds.bottom), BackgroundRound, BackgroundRound, borderPaint);
		}
		
		drawBackground(canvas);
		
		if( isNewItem() == false )
		{
			drawIconAndText(canvas);
			drawHeaderAndDescription(canvas);
		}
		
		drawHandler(canvas);	
	}
	
	/**
	 * Both paints are shared objects, so each call sets its colour from the priority first.
	 * setColor also replaces any alpha of 128 left over from an earlier locked item.
	 */
	private void drawBackground(Canvas canvas)
	{
		Paint backgroundPaint = _calendarPaints.getEventBackgroundPaint();
		int priority = this.getPriority();
		int backgroundColor = this.getBackgroundColor(priority);
		backgroundPaint.setColor(backgroundColor);
		
		Paint borderPaint = _calendarPaints.getEventBorderPaint();			
		int borderColor = this.getBorderColor(priority);
		borderPaint.setColor(borderColor);
		
		// New items get a lightened, dashed outline. The filter and the dash are cleared at the
		// end, so other items drawn with the same border paint are unaffected.
		if( isNewItem() == true )
		{
			borderPaint.setColorFilter(LightingFilter);
			borderPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
		}
		
		float radius;
		
		// Edit mode adds a dark grey shadow and a thicker outline, at half opacity when the event
		// cannot be moved or resized. Otherwise stroke width 0 gives a hairline and no shadow.
		if( _resizeAndDragEnable == true )
		{							
			radius = ShadowRadius;
			borderPaint.setStrokeWidth(StrokeWidth);
			if( this.canBeMovedOrResized() == false )
				borderPaint.setAlpha(128);					
		}
		else
		{
			radius = 0;
			borderPaint.setStrokeWidth(0);
		}
		
		backgroundPaint.setShadowLayer(radius, 0, 0, Color.DKGRAY);
		RectF rect = new RectF(_drawingBounds);
		canvas.drawRoundRect(rect, BackgroundRound, BackgroundRound, backgroundPaint);
		canvas.drawRoundRect(rect, BackgroundRound, BackgroundRound, borderPaint);
		// The shadow is removed straight after drawing because the background paint is shared with
		// later draws, including drawHandler.
		backgroundPaint.setShadowLayer(0, 0, 0, Color.DKGRAY);
		
		borderPaint.setPathEffect(null);
		borderPaint.setColorFilter(null);
	}
	
	/**
	 * Draws the two resize handles only in edit mode, filled with the border colour and outlined
	 * in white. A locked event gets both at half opacity.
	 */
	private void drawHandler(Canvas canvas)
	{	
		if( _resizeAndDragEnable == true )
		{
			Paint backgroundPaint = _calendarPaints.getEventBackgroundPaint();
			int priority = this.getPriority();
			int backgroundColor = this.getBorderColor(priority);
			backgroundPaint.setColor(backgroundColor);
			
			Paint borderPaint = _calendarPaints.getEventBorderPaint();	
			borderPaint.setColor(Color.WHITE);
			
			if( this.canBeMovedOrResized() == false )
			{
				backgroundPaint.setAlpha(128);	
				borderPaint.setAlpha(128);
			}
							
			// Handles sit at the horizontal middle of the view and at the bubble's top and bottom
			// edges, which lie ResizeRectOffset inside the view.
			int drawingSurfaceMiddleWidth = ( _extDrawingBounds.left + _extDrawingBounds.right) / 2;
			int handlerTopHeight = _extDrawingBounds.top + ResizeRectOffset;
			int handlerBottomHeight = _extDrawingBounds.bottom - ResizeRectOffset;	
			// Each handle is drawn twice with the same radius, fill first and then outline.
			canvas.drawCircle(drawingSurfaceMiddleWidth, handlerTopHeight, ResizeCircleRadius, backgroundPaint);
			canvas.drawCircle(drawingSurfaceMiddleWidth, handlerTopHeight, ResizeCircleRadius, borderPaint );
			
			canvas.drawCircle(drawingSurfaceMiddleWidth, handlerBottomHeight, ResizeCircleRadius, backgroundPaint);
			canvas.drawCircle(drawingSurfaceMiddleWidth , handlerBottomHeight, ResizeCircleRadius, borderPaint );
		}
	}
	
	/**
	 * Stacks three text blocks in the space right of the icon column. The party name takes one
	 * line; the header and then the address wrap down to BackgroundBorder above the bubble's
	 * bottom.
	 */
	private void drawHeaderAndDescription(Canvas canvas)
	{		
		Paint headerPaint = _calendarPaints.getHeaderTextPaint();
		float headerHeight = headerPaint.getTextSize();
				
		Paint descriptionPaint = _calendarPaints.getDescriptionTextPaint();
		float descriptionHeight = descriptionPaint.getTextSize();
	
		Paint detailsPaint = _calendarPaints.getDetailsTextPaint();
				
		// Text starts after the border, the icon column and a scaled gap, and runs to the bubble's
		// right edge.
		float textBeginX = _drawingBounds.left + BackgroundBorder + IconAndTextWidth + LeftTextPadding ;
		// beginY is a baseline, so the header text size is added to reach the first line.
		float beginY = _drawingBounds.top + BackgroundBorder + headerHeight;
		float textEndX = _drawingBounds.right;
		float textEndY = _drawingBounds.bottom - BackgroundBorder;				
				
		String partyName = this.getPartyName();
		TextDrawer.drawText(canvas, partyName, textBeginX, textEndX, beginY, headerPaint, false);
		
		String header = this.getHeader();
		beginY += TextPadding + descriptionHeight;	
		// drawTextWrapped returns the baseline it stopped at, and the address block continues from
		// there after TextPadding.
		beginY = TextDrawer.drawTextWrapped(canvas, header, textBeginX, textEndX, beginY, textEndY, descriptionPaint, false);
				
		String topic = this.getAddress();
		beginY += TextPadding;		
		TextDrawer.drawTextWrapped(canvas, topic, textBeginX, textEndX, beginY, textEndY, detailsPaint, false);	
		
		// Leaves the shared header paint without strike-through for whoever uses it next.
		headerPaint.setStrikeThruText(false);
	}
	
	/**
	 * Fills the icon column at the bubble's left only when there is an icon and the bubble is
	 * wider than IconAndTextWidth. Otherwise nothing is drawn and the column stays blank.
	 */
	private void drawIconAndText(Canvas canvas)
	{
		Bitmap image = this.getEventBigIcon();
		if( image != null )
		{
			final int imageHeight = image.getHeight();
			final int imageWidth = image.getWidth();
			
			float widthMiddleImageDiv2 = (float)imageWidth / 2.0f;
			float heightMiddleImageDiv2 = (float)imageHeight / 2.0f;
						
			float beginX = _drawingBounds.left;
			float beginY = _drawingBounds.top + LineBorder;
			float endX =  _drawingBounds.left + IconAndTextWidth;
			float endY =  _drawingBounds.bottom - LineBorder;
			
			float boubleWidth = _drawingBounds.width();
			float imageTextWidth = endX - beginX;
			if( boubleWidth > imageTextWidth )
			{
				Paint paint = _calendarPaints.getWhiteLinePaint();
				canvas.drawLine(endX, beginY, endX, endY, paint); // line as rectangle's border	
				
				float height = _drawingBounds.height();
				
				float widthMiddleDiv2 = IconAndTextWidth / 2.0f;
				float heightMiddleDiv2 = height / 2.0f;
				
				Paint secondHeaderPaint = _calendarPaints.getSecondHeaderPaint();
				String secondHeader = this.getSecondHeader();
				float headerHeight = secondHeaderPaint.getTextSize();	
				
				// A bubble shorter than the column width only fits the icon, centred both ways. A
				// taller one puts the icon's bottom edge at the vertical middle and the second
				// header under it. Example with column 45 and a 24 by 24 icon: height 40 puts the
				// icon at left 10.5, top 8; height 120 puts it at top 36, with the text baseline
				// at 60 plus 1.3 times the text size.
				if( height < IconAndTextWidth )			
				{
					float imageHeightLeft =  _drawingBounds.left + widthMiddleDiv2 - widthMiddleImageDiv2;
					float imageWidthTop = _drawingBounds.top + heightMiddleDiv2 - heightMiddleImageDiv2;					
					canvas.drawBitmap(image, imageHeightLeft, imageWidthTop, null);					
				}
				else
				{					
					float imageHeightLeft =  _drawingBounds.left + widthMiddleDiv2 - widthMiddleImageDiv2;
					float imageWidthTop = _drawingBounds.top + heightMiddleDiv2 - imageHeight;									
					canvas.drawBitmap(image, imageHeightLeft, imageWidthTop, null);
					
					float textBeginY = _drawingBounds.top + heightMiddleDiv2 + headerHeight * 1.3f;
					float textBeginX = _drawingBounds.left;
					float textEndX = textBeginX + IconAndTextWidth;	
					TextDrawer.drawText(canvas, secondHeader, textBeginX, textEndX, textBeginY, secondHeaderPaint, true);						
				}				
			}			
		}		
	}
			
	/**
	 * Keeps each channel and adds 0x22 to it, which lightens the colour slightly. It is applied to
	 * the outline of new items.
	 */
	public static final LightingColorFilter LightingFilter = new LightingColorFilter(0xFFFFFFFF, 0x222222);
	
	/**
	 * Unscaled pixel inset of the separator line from the bubble's top and bottom.
	 */
	private static final float LineBorder = 2.0f;
	private static final float IconAndTextWidth = DisplayMeasure.getInstance().scalePixelLength(45.0f);
	private static final float LeftTextPadding = DisplayMeasure.getInstance().scalePixelLength(8.0f);
	/**
	 * Margin between the view's edges and the bubble in edit mode; the handles are centred on it.
	 */
	private static final int ResizeRectOffset = DisplayMeasure.getInstance().scalePixelLength(8);
	private static final float TextPadding = DisplayMeasure.getInstance().scalePixelLength(5.0f);
}
