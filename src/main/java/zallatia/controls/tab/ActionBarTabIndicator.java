/*
 * Tab label that limits its own width by how many tabs in the given tab widget are visible. On
 * each measure it counts the visible children. It then measures normally and measures again at an
 * exact limit if the text came out wider.
 */
package zallatia.controls.tab;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabWidget;
import android.widget.TextView;

public class ActionBarTabIndicator extends TextView
{
	final TabWidget _tabWidget;
	final WindowManager _windowManager;
	final Point size = new Point();
	
	public ActionBarTabIndicator(Context context, TabWidget tabWidget)
	{
		super(context);
		
		_tabWidget = tabWidget;
		_windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	@Override
	protected void onMeasure(int wDimension, int hDimension) 
	{
		Display display = _windowManager.getDefaultDisplay();		

		display.getSize(size);

		int width = size.x;

		int maxWidth = -1;
		int tabsCount =  _tabWidget.getChildCount();
		int tabsVisibleCount = 0;
		
		for(int i = 0; i < tabsCount; i++)
		{
			View tab = _tabWidget.getChildAt(i);
			
			if(tab.getVisibility() == View.VISIBLE)
				tabsVisibleCount += 1;
		}
		
		// One or no visible tab means no limit. Three or more limit the label to 40% of display
		// width, so 1080 gives 432; two limit it to half, so 1080 gives 540.
		if(tabsVisibleCount > 1)
		{		
			if(tabsVisibleCount > 2)
				maxWidth = (int)(0.4f * MeasureSpec.getSize(width));
			else
				maxWidth = MeasureSpec.getSize(width) / 2;
		}

		// Measuring unconstrained first means the limit only applies when the text really exceeds
		// it.
		super.onMeasure(wDimension, hDimension);

		if(maxWidth > 0 && getMeasuredWidth() > maxWidth)
			super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), hDimension);
	}
}
