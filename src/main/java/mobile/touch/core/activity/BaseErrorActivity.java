/*
 * Base for error windows that do not inherit the usual activity behavior. On create, it installs
 * an uncaught-exception handler bound to this window for any thread without its own handler,
 * paints the decor view in the color of window style 1, and sets up a custom action bar showing
 * the app name. Subclasses supply the error view. It also keeps orientation-specific background
 * drawables, built on first use and scaled to the screen.
 */
package mobile.touch.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.actionbar.ActionBarCustomView;

import mobile.touch.controls.ErrorView;
import mobile.touch.core.R;
import mobile.touch.core.errorhandle.TouchUncaughtExceptionHandler;

/**
 * Abstrakcyjna klasa formatki błędu dla formatek, które nie dziedziczą po standardowej {@link TouchActivity}.<br/>
 * Ustawia w {@link Thread#setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler)} {@link TouchUncaughtExceptionHandler} i nakłada tło na formatkę błędu.
 */

public abstract class BaseErrorActivity extends Activity
{
	/**
	 * Cached backgrounds, one per orientation, built on first use by changeBackground and reused
	 * after that.
	 */
	private Drawable HorizontalDrawable;
	private Drawable VerticalDrawable;
	
	/**
	 * Wersja SDK.
	 */
	private static final int KITKAT = 19;
	
	private static final int WINDOW_STYLE_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{    	
		super.onCreate(savedInstanceState);
		// Installed right after super.onCreate, so a failure while styling the window or building
		// the action bar already reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler(new TouchUncaughtExceptionHandler(this));
		
		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Window, WINDOW_STYLE_ID);
		int backgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor);		
		
		getWindow().getDecorView().setBackgroundColor(backgroundColor);
		
		this.initializeActionBar();
		
	}
	
	/**
	 * Zmienia tło.
	 */
	private void changeBackground(int orientation)
	{
		Drawable drawable;
		
		// Any orientation other than landscape, including an undefined one, uses the vertical
		// image.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{		
			if (HorizontalDrawable == null)
			{
				Bitmap image = this.prepareBitmap(R.drawable.backgroundh);
				HorizontalDrawable = new BitmapDrawable(this.getResources(), image);
			}			
			
			drawable = HorizontalDrawable;
		}
		else
		{
			if (VerticalDrawable == null)
			{
				Bitmap image = this.prepareBitmap(R.drawable.backgroundv);
				VerticalDrawable = new BitmapDrawable(this.getResources(), image);
			}			
			
			drawable = VerticalDrawable;
		}	

		getWindow().setBackgroundDrawable(drawable);
	}	
	
	/**
	 * Metoda tworząca Pasek aplikacji.
	 */
	private void initializeActionBar()
	{
		ActionBar actionBar = this.getActionBar();
		
		if (actionBar != null)
		{
			ActionBarCustomView actionBarCustomView = new ActionBarCustomView(this.getBaseContext(), null, true, false, false, 
					this.getResources().getString(R.string.app_name), null, null, 1.0f, 0.0f);
			
			// From API level 19 on, the custom view's home back button is forced hidden; on older
			// versions this call is skipped.
			if (Build.VERSION.SDK_INT >= KITKAT)
			{
				actionBarCustomView.setHomeBackButtonHardVisible(false);
			}			
			
			actionBar.setCustomView(actionBarCustomView);
			actionBar.setDisplayShowCustomEnabled(true);			
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Przygotowanie tła do formatki.
	 */
	private Bitmap prepareBitmap(int resourceId)
	{
		// Reads the current display size so the bitmap is stretched to fill it exactly, without
		// keeping the aspect ratio. Example: a 1080 by 1920 display yields a 1080 by 1920 bitmap
		// whatever the source proportions, with filtering on.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
						
		Bitmap image = BitmapManager.getInstance().getResourceBitmap(resourceId);
		return Bitmap.createScaledBitmap(image, dm.widthPixels, dm.heightPixels, true);
	}
	
	/**
	 * Metoda tworząca formatkę błędów.
	 */
	protected abstract ErrorView createErrorView();
}
