/*
 * Draws the header above the day view: a card with the current day of month, a block with the
 * event count, a block with the total planned time when there are events, and a strip for all-day
 * events. Callers push data in through setEventCount, setTotalTime, updateTotalTime and
 * setAllDayEvents, and setAllDayEvents also changes the layout height so the strip fits. onDraw
 * paints everything from these fields in one pass. The time block is placed below the count block
 * using the Y that drawItem returns.
 */
package zallatia.controls.calendar.views.displayviews.day;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.drawer.TextDrawer;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.IHeaderView;
import zallatia.data.DataRow;

import java.util.Calendar;
import java.util.List;

class DayHeader extends View implements IHeaderView 
{
	/**
	 * Every constructor ends in initialize, which loads the bitmaps the draw methods need.
	 */
	public DayHeader(Context context, AttributeSet attrs, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context, attrs);	
		this.initialize(calendarPaints, calendarData);
	}

	public DayHeader(Context context, AttributeSet attrs, int defStyle, CalendarPaints calendarPaints, CalendarData calendarData) 
	{
		super(context, attrs, defStyle);
		this.initialize(calendarPaints, calendarData);
	}
	
	public DayHeader(Context context, CalendarPaints calendarPaints, CalendarData calendarData) 
	{
		super(context);
		this.initialize(calendarPaints, calendarData);		
	}
	
	@Override
	public void dateChanged()
	{
		this.invalidate();
	}
	
	/**
	 * The strip is a single row whatever the list size, so any non-empty list adds one
	 * AllDayEventHeight plus AllDayEventPadding. Null or empty keeps the base Height + 1; at scale
	 * 1 that is 101 against 131.
	 */
	public void setAllDayEvents(List<DataRow> allDayEvents)
	{
		_allDayEvents = allDayEvents;
		
		int height = Height + 1;
		if( _allDayEvents != null )
		{
			int rows = _allDayEvents.size();
			if( rows > 0 )
				height = Height + 1 + (int)(AllDayEventHeight + AllDayEventPadding);		
		}
		
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);                        
        this.setLayoutParams(llParams);
	}
	
	/**
	 * Neither this setter nor setTotalTime invalidates, so the values show on the next draw.
	 */
	public void setEventCount(int eventCounter)
	{
		_eventCounter = eventCounter;	
	}
	
	public void setTotalTime(long totalTime)
	{
		_totalTime = totalTime;
	}
	
	@Override
	public void updateTotalTime(String planStartDate, long timeOffset)
	{
		// The offset is added in the same milliseconds that getTotalTimeText divides by, and a
		// negative offset lowers the total. The header is redrawn at once.
		_totalTime += timeOffset;	
		
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{		
		this.drawBackground(canvas);
		this.drawDayNumber(canvas);	
		
		float height = this.drawItem(canvas, _summaryIcon, EventCountText, Integer.toString(_eventCounter), ImageVerticalPadding);
		// The time block is skipped when there are no events; otherwise it starts at the Y the
		// count block returned.
		if( _eventCounter > 0 )
			this.drawItem(canvas, _timeBitmap, EventTimeText, this.getTotalTimeText(), height);			
		
		this.drawAllDayEvents(canvas);		
	}
	
	/**
	 * Draws the strip below Height, inset by AllDayEventPadding on the left and right and centred
	 * in its padding band. The text baseline sits half a text size plus one pixel above the
	 * strip's bottom.
	 */
	private void drawAllDayEvent(Canvas canvas, String header)
	{
		Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);		
		float beginY = DayHeader.Height + DayHeader.AllDayEventPadding / 2.0f;
		float endY = beginY + DayHeader.AllDayEventHeight;
		
		backgroundPaint.setColor(_calendarPaints.getAllDayEventBoubleColor());	
		
		RectF rect = new RectF(DayHeader.AllDayEventPadding, beginY, this.getRight() - DayHeader.AllDayEventPadding , endY);
		canvas.drawRect(rect, backgroundPaint);
						
		Paint headerTextPaint = _calendarPaints.getHeaderTextPaint();
		
		float textHeight = (headerTextPaint.getTextSize() / 2.0f );
		float textBeginX = AllDayEventPadding * 2.0f;
		float textEndX = this.getRight() - DayHeader.AllDayEventPadding;
		float textBeginY = endY - textHeight - 1;
					 	 
		TextDrawer.drawText(canvas, header, textBeginX, textEndX, textBeginY, headerTextPaint, true);
	}
	
	private void drawAllDayEvents(Canvas canvas)
	{
		if( _allDayEvents != null )
		{
			int allDayEventsCounter = _allDayEvents.size();
			if( allDayEventsCounter > 0 )
			{				
				StringBuilder header = new StringBuilder();				
				// One event shows its own Header column; several show the count followed by fixed
				// text.
				if( allDayEventsCounter == 1) 
					header.append(_allDayEvents.get(0).getValueAsString("Header"));
				else
				{
					header.append(allDayEventsCounter);
					header.append(" zdarzenia całodniowe");
				}
								
				// An empty single-event header draws no strip, though the height reserved by
				// setAllDayEvents stays.
				if( header.length() != 0 )
					this.drawAllDayEvent(canvas, header.toString());		
			}
		}	
	}
	
	/**
	 * drawPaint fills the whole canvas, so the later items are drawn over a fresh background.
	 */
	private void drawBackground(Canvas canvas)
	{		
		Paint backgroundPaint = _calendarPaints.getBackgroundPaint();
		canvas.drawPaint(backgroundPaint);
	}
	
	/**
	 * The card bitmap sits at the fixed paddings, and the day number's baseline at the scaled
	 * ImageTextVerticalPadding. The number's x is the card's middle, so it is centred only if the
	 * paint aligns text to the centre.
	 */
	private void drawDayNumber(Canvas canvas)
	{
		Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(_dayCardBitmap, HorizontalPadding, ImageVerticalPadding, bitmapPaint);
		
		Paint textPaint = _calendarPaints.getDayNumberTextPaint();
		int day = _calendarData.getCurrentDate().get(Calendar.DAY_OF_MONTH);
		String dayString = Integer.toString(day);
		int dayCardWidth = _dayCardBitmap.getWidth();
		float textPositionX = HorizontalPadding + dayCardWidth / 2;		
		canvas.drawText(dayString, textPositionX, DayHeader.ImageTextVerticalPadding, textPaint);		
	}
	
	/**
	 * Draws one icon, a vertical divider and a two-line label (caption, then value) starting at
	 * positionY, and returns the Y for the next block, 10 pixels under the divider. Example:
	 * positionY 10 with text sizes 14 and 20 gives a divider from 10 to 44, an icon of height 24
	 * at top 17 - 12 + 10 = 15, and a return value of 54.
	 */
	private float drawItem(Canvas canvas, Bitmap image, String text, String countText, float positionY)
	{
		Paint eventCountTextPaint = _calendarPaints.getEventCountTextPaint();
		Paint dayHeaderTextPaint = _calendarPaints.getDayHeaderTextPaint();
		Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint dayHeaderLinePaint = _calendarPaints.getDayHeaderLinePaint();
		
		float imageHeight = image.getHeight();
		float imageWidth = image.getWidth();
		
		float textPosition = ( eventCountTextPaint.getTextSize() + dayHeaderTextPaint.getTextSize() ) / 2.0f - imageHeight / 2.0f + positionY;
		canvas.drawBitmap(image, TextPosition, textPosition, bitmapPaint);

		float lineBeginX = TextPosition + imageWidth + 10.0f;
		float lineBeginY = positionY;
		float lineHeight = eventCountTextPaint.getTextSize() + dayHeaderTextPaint.getTextSize();
		// lineEndX only moves the text right by the stroke width; the divider itself is drawn
		// vertically at lineBeginX.
		float lineEndX = lineBeginX + dayHeaderLinePaint.getStrokeWidth();
		float lineEndY = lineBeginY + lineHeight;
		canvas.drawLine(lineBeginX, lineBeginY, lineBeginX, lineEndY, dayHeaderLinePaint);
		
		float textHeight = dayHeaderTextPaint.getTextSize();		
		float headerTextPositionX = lineEndX + 5.0f;
		float headerTextPositionY = positionY + textHeight;				
		canvas.drawText(text, headerTextPositionX, headerTextPositionY, dayHeaderTextPaint);	
		
		headerTextPositionY += eventCountTextPaint.getTextSize();		
		canvas.drawText(countText, headerTextPositionX, headerTextPositionY, eventCountTextPaint);
		return lineEndY + 10.0f;
	}
	
	private String getTotalTimeText()
	{
		String result = "";
		// Whole hours and the minutes past them. Seconds are dropped, and zero hours with zero
		// minutes gives an empty string.
		long hours = _totalTime / 3600000;
		// Example: 5,400,000 ms gives 1 hour and 90 % 60 = 30 minutes, shown as "1h 30m".
		long minutes = _totalTime / 60000 % 60;
		if( hours > 0 )
			result += hours + "h ";
		
		if( minutes > 0 )
			result += minutes + "m";
		
		return result;
	}
	
	private void initialize(CalendarPaints calendarPaints, CalendarData calendarData)
	{
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;
	    // Makes sure onDraw is called for this view.
	    this.setWillNotDraw(false);
        
	    // Sets the base height; setAllDayEvents replaces these params when the strip is needed.
	    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Height + 1);                        
        this.setLayoutParams(params);
        
        Resources resources = this.getResources(); 
        
        if( _dayCardBitmap == null )
        {
	        // Each bitmap is decoded from resources and then scaled to the screen density before
	        // the draw code measures it.
	        _dayCardBitmap = BitmapFactory.decodeResource(resources, R.drawable.day_calendar_icon);
	        _dayCardBitmap = BitmapManager.getInstance().scaleBitmapToCurrentDensity(_dayCardBitmap);
        }
        
        if( _summaryIcon == null )
        {
	        _summaryIcon = BitmapFactory.decodeResource(resources, R.drawable.dzien_aktywnosc);
	        _summaryIcon = BitmapManager.getInstance().scaleBitmapToCurrentDensity(_summaryIcon);
        }
        
        if( _timeBitmap == null )
        {
	        _timeBitmap = BitmapFactory.decodeResource(resources, R.drawable.dzien_czas);
	        _timeBitmap = BitmapManager.getInstance().scaleBitmapToCurrentDensity(_timeBitmap);
        }
        
        this.dateChanged();	        
	}
	
	private CalendarPaints _calendarPaints;
	private CalendarData _calendarData;
    private Bitmap _dayCardBitmap; 
    private Bitmap _summaryIcon; 
    private Bitmap _timeBitmap;	
    /**
     * _eventCounter decides whether the time block is drawn, and _totalTime is kept in
     * milliseconds.
     */
    private int _eventCounter;
    private List<DataRow> _allDayEvents;
    private long _totalTime;
    
    /**
     * The all-day strip starts below this height, and setAllDayEvents builds the layout height
     * from it.
     */
    public static final int Height = DisplayMeasure.getInstance().scalePixelLength(100); 
    private static final float AllDayEventHeight = DisplayMeasure.getInstance().scalePixelLength(20.0f);
    private static final float AllDayEventPadding = DisplayMeasure.getInstance().scalePixelLength(10.0f);
    private static final float AllDayEventRound = DisplayMeasure.getInstance().scalePixelLength(10.0f);
    /**
     * Labels are looked up once, when the class loads, from Dictionary by key with the given text.
     */
    private static final String EventCountText = Dictionary.getInstance().translate("38abfba5-9ba3-4294-92ac-4d238d673c92", "Zaplanowane aktywności", ContextType.UserMessage);
    private static final String EventTimeText = Dictionary.getInstance().translate("b4cd2dd5-7cfd-4828-a3e4-b30e75713c99", "Planowany czas aktywności", ContextType.UserMessage);
        
    /**
     * Left edge of the day card. TextPosition is the left edge of the icons in the count and time
     * blocks.
     */
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(20);
    private static final int ImageVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    
    private static final float ImageTextVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(76.0f);
    private static final float TextPosition = DisplayMeasure.getInstance().scalePixelLength(110.0f);
}
