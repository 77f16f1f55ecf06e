/*
 * Shows the about screen and closes it. The constructor sets a translated activity title, builds
 * the about view and sets the activity to hide its home menu item. Both a click on the view and
 * the back button lead to close, which finishes the activity. close then clears the reference, so
 * later calls do nothing. createView returns the view built in the constructor.
 */
package neon.core.staticcontainers;

import android.app.Activity;
import android.view.View;

import zallatia.common.IActivity;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import neon.core.ITouchWindow;
import neon.core.about.AboutView;

public class AboutWindow implements ITouchWindow
{
	/**
	 * Resolved once, when the class is loaded, through the shared dictionary, and reused by every
	 * window.
	 */
	private static final String AboutTitleText = Dictionary.getInstance().translate("bd3345fc-864f-40b4-b715-c8e8a545b986", "O programie", ContextType.UserMessage);
	
	private IActivity _activity;
	private AboutView _aboutView;
	
	private final View.OnClickListener _okClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			close();
		}
	};	
    
	private final OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
	{
		@Override
		public boolean pressed() 
		{
			return handleBackButtonPressed();
		}
	};
	
	public AboutWindow(Activity activity)
	{
		_activity = (IActivity)activity;
		
		_activity.setWindowTitle(AboutTitleText);
		
		_aboutView = new AboutView(activity);
		_aboutView.setOnClickListener(_okClick);	
		
		_activity.setOnBackButtonPressed(_backButtonPressed);
		_activity.setHideHomeMenuItem(true);
	}

	@Override
	public IControlContainer createView()
	{
		return _aboutView;
	}

	protected void close()
	{
		if (_activity != null)
			_activity.finish();
		
		_activity = null;
	}
	
	protected boolean handleBackButtonPressed()
	{
		close();
		
		// Returning true reports the back press as handled after the activity has been finished.
		return true;
	}
}
