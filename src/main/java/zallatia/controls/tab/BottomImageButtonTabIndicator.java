/*
 * Image-button tab indicator that draws an optional count badge near its right edge. It sizes
 * itself to share the display width with the other visible page indicators of its Tab. The badge
 * exists only when an indicator name is given. Its text is reloaded from _amount on every draw, so
 * setAmount shows at the next redraw. Measuring always passes an exact width: zero when not
 * visible, otherwise an equal share or 40% of the display.
 */
package zallatia.controls.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IndicatorDrawable;
import zallatia.controls.R;
import zallatia.controls.buttons.ImageButton;

public class BottomImageButtonTabIndicator extends ImageButton
{
	private static final int RightPadding = DisplayMeasure.getInstance().scalePixelLength(2);	
	private static final int TopPadding = DisplayMeasure.getInstance().scalePixelLength(-1);
	private static final int BackgroundId = R.drawable.message_indicator;
		
	final Tab _tab;	
	final WindowManager _windowManager;
	private String _indicatorName;	
	private IndicatorDrawable _indicatorDrawable;	
	/**
	 * Stays "0" when no badge is built; the constructor also maps a null amount to "0".
	 */
	private String _amount = "0";
	private boolean _fitScreen = true;
	
	private Point size = new Point();

	public BottomImageButtonTabIndicator(Context context, Tab tab, String amount, String indicatorName)
	{
		super(context);	
				
		_tab = tab;
		_windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		if(indicatorName != null)
		{
			_indicatorDrawable = new IndicatorDrawable(context, BackgroundId, amount != null ? amount : "0");
			_indicatorName = indicatorName;
			_amount = amount != null ? amount : "0";
		}
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		if(_indicatorDrawable != null)
		{
			// The text is reset from _amount on every draw: the constructor's amount until setAmount
			// is called.
			_indicatorDrawable.setErrortext(_amount);
			_indicatorDrawable.setRightCanvasEdge(getWidth() - RightPadding);
			_indicatorDrawable.setTopCanvasEdge(TopPadding);
			_indicatorDrawable.draw(canvas);
		}
	}

	public String getIndicatorName()
	{
		return _indicatorName;
	}
	
	public boolean isFitScreen()
	{
		return _fitScreen;
	}
	
	public void setFitScreen(boolean value)
	{
		_fitScreen = value;
	}
	
	public void setAmount(String amount)
	{
		_amount = amount;
	}	
	
	/**
	 * Left empty without calling super, so a server rule check handed to this indicator is not
	 * stored or used here.
	 */
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
	}
	
	@Override
	protected void onMeasure(int wDimension, int hDimension) 
	{	
		Display display = _windowManager.getDefaultDisplay();

		int maxWidth = -1;
		
		display.getSize(size);

		int width = size.x;	

		// A hidden indicator is measured to an exact zero width, so it takes no room in the row.
		if(isVisible())
		{
			int iconsCount =  _tab.getVisiblePageIndicatorsCount();
					
			if(iconsCount > 0)
			{
				// With _fitScreen each visible indicator gets an equal share, e.g. 1080 over 4
				// icons gives 270. Otherwise each gets a fixed 40%, 432, whatever the count.
				if(_fitScreen)
					maxWidth = MeasureSpec.getSize(width) / iconsCount;
				else
					maxWidth = (int)(0.4f * MeasureSpec.getSize(width));
			}
		}
		else
			maxWidth = 0;
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), hDimension);
	}
}
