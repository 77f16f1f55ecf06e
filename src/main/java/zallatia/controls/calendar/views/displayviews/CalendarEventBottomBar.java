/*
 * Drop target that deletes a calendar event dragged onto it. The drag listener tracks the dragged
 * DisplayItem and its position and switches the bar between its drag-here and drop-here look
 * through setCanDrop. On a drop it removes the event's activity and notifies the edit-mode and
 * modify listeners. While a drag is over the bar, dispatchDraw paints the item's drag shadow on
 * top of the bar. setEnabled both blocks drops and dims the content.
 */
package zallatia.controls.calendar.views.displayviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.calendar.items.DisplayItem;
import zallatia.controls.calendar.items.EventItem;
import zallatia.controls.calendar.items.ICalendarEvent;
import zallatia.controls.calendar.listeners.OnEditModeChanged;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;

/**
 * Bottom bar onto which a calendar event can be dragged to remove it.
 */
public class CalendarEventBottomBar extends LinearLayout {

	/**
	 * Both label texts are translated through the dictionary once, when the class loads.
	 */
	public final static String DragHereText = Dictionary.getInstance().translate("3e757ca3-9872-4a80-9247-42c5013a2a57", "Przeciągnij tutaj aby usunąć aktywność", ContextType.UserMessage);
	public final static String DropHereText = Dictionary.getInstance().translate("e4772f5e-f19e-4bfe-8363-0d3a232928b8", "Upuść tutaj aby usunąć aktywność", ContextType.UserMessage);
	
    private final static int Height = DisplayMeasure.getInstance().scalePixelLength(45);
    
	private final OnEditModeChanged _onEditModeChanged;
    private final OnModifyItem _onModifyItem;
	
	private LinearLayout _contentLayout;
	/**
	 * True while a drag is inside the bar; the drop deletes only when it is still set. It is
	 * separate from setCanDrop, which only changes the look.
	 */
	private boolean _canDrop;
	/**
	 * Together with _draggedView, tells dispatchDraw whether to paint the drag shadow.
	 */
	private boolean mOnDrag;
	private DisplayItem _draggedView;
	
	private ImageView _imageButton;
	private Label _label;
	
	private final View.OnDragListener _onDragListener = new View.OnDragListener() {
        
        @Override
        public boolean onDrag(View v, DragEvent event) {
            
            final int action = event.getAction();
            switch(action) {
            
            case DragEvent.ACTION_DRAG_ENTERED:                
            case DragEvent.ACTION_DRAG_LOCATION:
                
                // The local state is kept only when it is a DisplayItem. Its drag coordinates are
                // then updated from each enter and location event, so the shadow follows the
                // finger.
                Object state = event.getLocalState();
                if(state instanceof DisplayItem){
                	_draggedView = (DisplayItem) event.getLocalState();
                }                
                _draggedView.setDragX(event.getX());
                _draggedView.setDragY(event.getY());
                mOnDrag = true;
                setCanDrop(true);
                _canDrop = true;
                break;
                
            case DragEvent.ACTION_DRAG_EXITED:
            	setCanDrop(false);
            	_canDrop = false;
            	_draggedView = null;
                mOnDrag = false;
                break;
                
            // Visual state and shadow are reset first, but _canDrop is read afterwards, so a drop
            // that entered the bar still counts.
            case DragEvent.ACTION_DROP:
            	setCanDrop(false);
            	mOnDrag = false;
                _draggedView = null;
                
                if (_canDrop && v.isEnabled()) {
                    // The local state is cast to EventItem and removal goes through its activity.
                    // When there is no activity, nothing is removed and no listener is called.
                    DisplayItem view = (DisplayItem) event.getLocalState();
    
                    EventItem eventItem = (EventItem) view;
                    ICalendarEvent activity = eventItem.getActivity();
                    if(activity != null){
                    	try {
                            activity.remove();

                            // After a successful removal, edit mode is reported as finished and
                            // then the modification is reported with a null item. A failure in
                            // remove or in either listener goes to the exception handler, and the
                            // later steps are skipped.
                            if (_onEditModeChanged != null) {
                            	_onEditModeChanged.editModeChanged(false, null);
    						}

                            if (_onModifyItem != null) {
                            	_onModifyItem.itemModified(null);
                            }
                        }
                        catch (Exception e) {
                            ExceptionHandler.handleException(e);
                        }
                    }
                    _canDrop = false;
                }
                break;
            }
           
            // Every drag event triggers a redraw so the shadow and colours update. Returning true
            // for every action keeps the bar receiving the rest of the drag.
            invalidate();
            return true;
        }
    };
	
	public CalendarEventBottomBar(Context context, OnModifyItem onModifyItem, OnEditModeChanged onEditModeChanged) {
		super(context);
		
		_onModifyItem = onModifyItem;
		_onEditModeChanged = onEditModeChanged;
		
		initialize(context);
	}
	
	/**
     * Updates the look of the bar to show whether the dragged view can be dropped on it.
     * 
     * @param canDrop
     */
    public void setCanDrop(boolean canDrop) {
    	
    	// While the bar is disabled, calls leave the current colour and text unchanged.
    	if(isEnabled()) {
    		if(canDrop){
    			setContentBackgroundColor(Color.RED);
    			setLabelText(DropHereText);
    		} else{
    			setContentBackgroundColor(CustomColor.CALENDAR_EVENT_DEFAULT_BACKGROUND_COLOR);
    			setLabelText(DragHereText);
    		}
    	}
    }
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// A disabled bar shows its icon and label at about one third opacity.
		float value = enabled ? 1.00f : 0.33f;
		_imageButton.setAlpha(value);
		_label.setAlpha(value);
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas) {
    	super.dispatchDraw(canvas);
    	
    	if (mOnDrag && _draggedView != null) {
            
            Rect rect = canvas.getClipBounds();
            // A negative vertical inset grows the clip by the dragged item's height above and
            // below. For example, a 45 px high clip with a 100 px item becomes 245 px, and REPLACE
            // swaps it in so the shadow can extend beyond the bar.
            rect.inset(0, -_draggedView.getHeight());            
            canvas.clipRect(rect, Region.Op.REPLACE);
                       
            _draggedView.drawDragShadow(canvas);
        }
    }
	
	private void initialize(Context context) {
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		// The bar is 5 px taller than its bottom-aligned content, matching the 5 px first divider
		// line of the background.
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Height + 5));
		
		DividerDrawable backgroundDrawable = new DividerDrawable(context, DividerStyle.TurquoiseBlue, 48);
		backgroundDrawable.showSecondLine(false);
		backgroundDrawable.setFirstLineHeight(5);
		this.setBackground(backgroundDrawable);
		
        _contentLayout = new LinearLayout(context);
        _contentLayout.setGravity(Gravity.CENTER);
        
        _imageButton = new ImageView(context);
        _imageButton.setImageResource(R.drawable.delete_calendar_event);
        _contentLayout.addView(_imageButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        _label = new Label(context);
        _label.setText(DragHereText);
        _label.setTextSize(14.7f);
        _label.setTypeface(Typeface.BOLD);        
        _label.setTextColor(Color.WHITE);
        _label.setPadding(10, 0, 10, 0);
        _contentLayout.addView(_label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        this.setContentBackgroundColor(CustomColor.CALENDAR_EVENT_DEFAULT_BACKGROUND_COLOR);
        this.addView(_contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Height));
        
        this.setOnDragListener(_onDragListener);
	}
	
	
	private void setContentBackgroundColor(int color){
		_contentLayout.setBackgroundColor(color);
	}
	
	private void setLabelText(CharSequence text){
		_label.setText(text);
	}
}
