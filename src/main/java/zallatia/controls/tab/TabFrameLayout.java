/*
 * Frame layout for tab content that hands touch events to a SweepController, which reports
 * horizontal movement to the handler given to setOnHorizontalMovement. Touches reach the
 * controller only while the current page allows sweeping. It also reports a horizontal scroll
 * position spanning all tabs. It must sit two levels below a TabHost, because getTabHost casts the
 * grandparent. A margin given to setMargin is written into each MarginLayoutParams later passed to
 * setLayoutParams.
 */
package zallatia.controls.tab;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import zallatia.common.IMargin;
import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.controller.sweep.SweepController;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.controls.R;

public class TabFrameLayout extends FrameLayout implements IMargin
{
	private OffsetValue _margin;	
	private final SweepController _sweepController = new SweepController();
	
	public TabFrameLayout(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
		
		 initialize(context);
	}
		
	public TabFrameLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initialize(context);
	}
	
	public TabFrameLayout(Context context) 
	{
		this(context, null);
		
		initialize(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		boolean handle = false;
		
		//Do not handle sweep event if the current page disables it
		if(isSweepEnabled())
			handle = _sweepController.handleInterceptTouchEvent(event, this.getParent());
		
		return handle;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean handle = false;
		
		try
		{
			//Do not handle sweep event if the current page disables it
			if(isSweepEnabled())
				handle = _sweepController.handleTouchEvent(event);
		}
		catch(Exception ex)
		{
			// An exception from the controller is reported and the event counts as unhandled.
			ExceptionHandler.handleException(ex);
		}
		
		return handle;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// The margin only affects params assigned after setMargin; params already set keep their
		// old margins until setLayoutParams runs again.
		if(_margin != null && params instanceof ViewGroup.MarginLayoutParams)
		{
			MarginLayoutParams sittingMargins = ((ViewGroup.MarginLayoutParams)params);
			sittingMargins.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
		}

		super.setLayoutParams(params);
	}	
	
	@Override 
	public void setMargin(OffsetValue margin)
	{
		_margin = margin;
	}

	//Event on horizontal move for tabs sweep
	public void setOnHorizontalMovement(OnHorizontalMovement handler)
	{
		_sweepController.setOnHorizontalMovement(handler);
	} 
	
	@Override
    protected int computeHorizontalScrollOffset() 
	{		 
        // One page width per tab before the current one, so width 720 on tab 2 gives 1440, within
        // a range of 720 times the tab count.
        return this.getWidth() * getCurrentTab();
    }
	
	@Override
	protected int computeHorizontalScrollRange()
	{		
		int width = getWidth();		
		int tabCount = getTabHost().getTabWidget().getTabCount();	
		
        return width * tabCount;
    }
	
	private int getCurrentTab()
	{
		return getTabHost().getCurrentTab();
	}

	private TabHost getTabHost()
	{
		return (TabHost) this.getParent().getParent();
	}
	
	private void initialize(Context context)
	{
		initializeScrollbar(context);
	}
	
	private void initializeScrollbar(Context context)
	{
	    // With no attribute set passed, scrollbar values come only from the theme; the array is
	    // recycled once the scrollbars are set up.
	    TypedArray arr = context.obtainStyledAttributes(null, R.styleable.OrigView);
	    initializeScrollbars(arr);
		arr.recycle();		
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		setHorizontalScrollBarEnabled(false);
		setScrollbarFadingEnabled(false);
		// Clears the will-not-draw flag that frame layouts otherwise keep, so this view runs its
		// own drawing.
		setWillNotDraw(false);
	}
	
	//Sweep is enabled unless the current page disables it
	private boolean isSweepEnabled()
	{
		// With no current page sweep stays enabled; a non-TabPage page fails the cast.
		TabPage page = (TabPage)getTabHost().getCurrentView();
		
		return page != null ? !page.isSweepDisabled() : true;
	}
}
