/*
 * Footer holding a segmented control of four image buttons that switch the calendar between list,
 * day, week and month views. Each button has an item id that the selection callback maps to a
 * ViewMode for the registered listener. setSelectedView maps a ViewMode back to an id to select a
 * button. The buttons are defined by a text string built from item ids and their active and normal
 * drawables.
 */
package zallatia.controls.calendar.views.displayviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.calendar.listeners.OnViewModeChanged;
import zallatia.controls.calendar.views.ViewMode;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.radiobuttons.SegmentedControl;

/**
 * Footer for {@link CalendarView} view.
 */
public class Footer extends LinearLayout {
	
	/**
	 * Item ids start at 1 and so differ from the ViewMode values 0 to 3; the two switches in this
	 * class translate between them.
	 */
	public static final int ListViewItemId = 1;
	public static final int DayViewItemId = 2;
	public static final int WeekViewItemId = 3;
	public static final int MonthViewItemId = 4;
	
	private final static int ButtonHeight = DisplayMeasure.getInstance().scalePixelLength(45);
	
	private SegmentedControl _optionLayout;
	
	private OnViewModeChanged _onViewModeChanged;
	
	private final OnSelectedChanged _viewChanged = new OnSelectedChanged(){

		@Override
		public void selectedChanged() throws Exception {
			
			// An id outside 1 to 4 leaves viewMode null, and the listener then receives null.
			final int value = _optionLayout.getCheckedRadioButtonId();
			ViewMode viewMode = null;
			
			switch (value) {
	        	case Footer.ListViewItemId:
	        		viewMode = ViewMode.ListView;
	        		break;
	        	case Footer.DayViewItemId:
	        		viewMode = ViewMode.DayView;
	        		break;
	        	case Footer.WeekViewItemId:
	        		viewMode = ViewMode.WeekView;
	        		break;
	        	case Footer.MonthViewItemId:
	        		viewMode = ViewMode.MonthView;
	        		break;
	        }
			
			// With no listener set, a selection change is ignored.
			if (_onViewModeChanged != null) {
				_onViewModeChanged.viewModeChanged(viewMode);
			}
		}
	};
	
	public Footer(Context context) {
		super(context);
		
		initialize(context);
	}
	
	public Footer(Context context, AttributeSet attrs){
		super(context, attrs);
		
		initialize(context);
	}
	
	/**
	 * Sets listener for on view mode changed.
	 * @param onViewModeChanged
	 */
	public void setOnViewModeChanged(OnViewModeChanged onViewModeChanged) {
		_onViewModeChanged = onViewModeChanged;
	}
	
	/**
	 * Sets selected view.
	 * @param viewMode
	 */
	public void setSelectedView(ViewMode viewMode) {
		
		// Selects a button by item id; for example, WeekView selects id 3.
		switch(viewMode) {
		
		case DayView:
			_optionLayout.setSelectedValue(Footer.DayViewItemId);		
			break;
		case ListView:
			_optionLayout.setSelectedValue(Footer.ListViewItemId);
			break;
		case MonthView:
			_optionLayout.setSelectedValue(Footer.MonthViewItemId);
			break;
		case WeekView:
			_optionLayout.setSelectedValue(Footer.WeekViewItemId);
			break;
		}
	}
	
	private String createExtraItemsDefinition(){
		
		StringBuilder extraItems = new StringBuilder();
    	// Produces entries of item id, active drawable and normal drawable separated by commas,
    	// with semicolons between entries and none after the last, in the order list, day, week,
    	// month.
    	extraItems.append("").append(Footer.ListViewItemId)
    	.append(",").append(R.drawable.list_active)
    	.append(",").append(R.drawable.list_normal).append(";")
    	
    	.append(Footer.DayViewItemId)
    	.append(",").append(R.drawable.day_active)
    	.append(",").append(R.drawable.day_normal).append(";")
    	
    	.append(Footer.WeekViewItemId)
    	.append(",").append(R.drawable.week_active)
    	.append(",").append(R.drawable.week_normal).append(";")
    	
    	.append(Footer.MonthViewItemId)
    	.append(",").append(R.drawable.month_active)
    	.append(",").append(R.drawable.month_normal);
		
		return extraItems.toString();
	}
	
	private void initialize(Context context) {	
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        
        // optionLayout
        initializeOptionLayout(context);
        
        // The background is a divider drawable with only its first line shown, 5 px high.
        DividerDrawable backgroundDrawable = new DividerDrawable(context, DividerStyle.ErrorList, 48);
		backgroundDrawable.showSecondLine(false);
		backgroundDrawable.setFirstLineHeight(5);
		this.setBackground(backgroundDrawable);
        
        // The control exists only after initializeOptionLayout, which runs earlier in this method.
        addView(_optionLayout);
	}
	
	private void initializeOptionLayout(Context context){
		
		_optionLayout = new SegmentedControl(context);
        _optionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                
        _optionLayout.setIsImage(true);
        _optionLayout.setButtonsStyle(5);
        
        final String extraItems = this.createExtraItemsDefinition();
        _optionLayout.setIsImage(true);
        // Button height is a scaled 45 px, the same length the bottom bar uses for its content.
        _optionLayout.setButtonHeight(Footer.ButtonHeight);
        _optionLayout.setIndicatorOnTheTop(true);
        _optionLayout.setPadding(0, 5, 0, 0);
        _optionLayout.setResourcePadding(DisplayMeasure.getInstance().scalePixelLength(5));
        _optionLayout.setExtraItems(extraItems);
        _optionLayout.setGravity(Gravity.CENTER_VERTICAL);
                
        _optionLayout.setSelectFirst(true);
        _optionLayout.addOnSelectedChanged(_viewChanged);
	}
}
