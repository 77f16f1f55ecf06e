/*
 * Shows a full-screen splash image and, on a fresh start, initializes the app on a background
 * thread before opening the login screen. onCreate finishes at once when the application is
 * already initialized. Otherwise initializeFreshApp chooses a tablet or phone image and starts
 * _splashThread. That thread closes the other activities, runs database and then application
 * initialization, starts login with any restart data from this activity's intent, and finally
 * finishes the splash.
 */
package mobile.touch.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.Panel;

import mobile.touch.core.Initializer;
import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;

import neon.core.InitializeLevel;

public class SplashScreenActivity 
	extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (freshStart())
		{
			initializeFreshApp();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Sprawdza czy to nowe uruchomienie aplikacji (nie wznowienie).
	 * @return Informacja czy to nowe uruchomienie aplikacji.
	 */
	private boolean freshStart()
	{
		TouchApplication application = (TouchApplication) getApplication();
		return (!application.isInitialized());
	}

	/**
	 * Inicjalizuje świeżo uruchomioną aplikację.
	 */
	private void initializeFreshApp() 
	{
		Panel panelView = new Panel(this);
		panelView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		if (TabletScaleInfoProvider.getInstance().isTablet())
		{   
			imageView.setImageResource(R.drawable.splash_tablet);
		}
		else
		{
			imageView.setImageResource(R.drawable.splash);
		}

		panelView.addView(imageView);
		setContentView(panelView);
		// The thread starts only after the image is set as content.
		_splashThread.start();
	}
	

	/**
	 * Obiekt instancji wątku.
	 */
	private final Thread _splashThread = new Thread()
	{
		@Override
		public void run()
		{
			synchronized(this)
			{
				try 
				{
					if (!stopped)
					{
						TouchApplication application = (TouchApplication)getApplication();
						application.finishAll();
						
						// Database initialization runs before application initialization.
						Initializer.getInstance().initializeElements(InitializeLevel.Database);
						Initializer.getInstance().initializeElements(InitializeLevel.Application);
						
						Intent loginIntent = application.getIntent(ActivityType.Login, ActivityType.Login.getValue());
						// NEW_TASK is required because the login activity is started from the
						// application context, not from an activity.
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Restart data from the splash intent is passed on unchanged, or as null
						// when that extra is absent.
						loginIntent.putExtra(
								TouchApplication.DataOnRestartExtrasName, 
								SplashScreenActivity.this.getIntent().getStringArrayExtra(
									TouchApplication.DataOnRestartExtrasName));
						
						application.startActivity(loginIntent);
					}
				} 
				catch (Exception ex) 
				{
					ExceptionHandler.handleException(ex);
				}
				finally
				{
					// The splash finishes whether initialization succeeded or failed.
					stopped = true;
					SplashScreenActivity.this.finish();
				}
			}
		}

		private volatile boolean stopped;
	};
}
