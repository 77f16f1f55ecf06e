/*
 * Base for windows that paint their decor view with the background color of window style 1 from
 * the theme when created, and unregister their container from the application when destroyed. On a
 * pause that ends the window, it reactivates refreshing and drops the bindings of the content view
 * and controls before the superclass pause runs.
 */
package mobile.touch.core.activity;

import android.os.Bundle;

import zallatia.common.RefreshManager;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.IApplication;

/**
 * Wersja Activity z zainicjalizowanym tłem.
 */
public abstract class BackgroundActivity extends TouchActivity 
{
	private static final int WINDOW_STYLE_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{    	
		super.onCreate(savedInstanceState);		
		
		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Window, WINDOW_STYLE_ID);
		// The cast assumes the style stores this property as an Integer; a null value would throw
		// on unboxing.
		int backgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor);		
		
		getWindow().getDecorView().setBackgroundColor(backgroundColor);    	
    }
	
	@Override
	protected void onDestroy() 
	{
		// Errors from the application are only reported, and the finally block makes sure the
		// superclass teardown still runs.
		try 
		{
			((IApplication)getApplicationContext()).removeActivity(_uniqueContainerId, _success);
		} 
		catch (Exception e) 
		{
			ExceptionHandler.handleException(e);
		} 
		finally 
		{
			super.onDestroy();
		}
	}
	
	@Override
	protected void onPause() 
	{
		boolean finishig = this.isFinishing();
		
		// Only when the window is finishing; an ordinary pause leaves the bindings in place for a
		// later resume.
		if(finishig)
        {
            RefreshManager.getInstance().setActive(true);			               
            this.removeBindings(this._contentView);
            this.removeControlsBindings();
        }
        super.onPause();
	}
}
