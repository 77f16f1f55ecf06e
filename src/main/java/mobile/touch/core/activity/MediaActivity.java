/*
 * Plays one local video file full screen, with media controls and a share action. onCreate reads
 * the file path and title from the intent extras. It finishes when the path is missing, the setup
 * fails, or the application is not initialized, in which case it starts the splash screen instead.
 * The file is opened as a stream whose descriptor is handed to the VideoView, and the stream stays
 * open until onDestroy. Sharing pauses playback and shares the same file.
 */
package mobile.touch.core.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileTools;
import zallatia.controls.VideoView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.TouchApplication;

/**
 * Klasa bazowa media.
 */
public class MediaActivity extends BackgroundActivity
{
	public static final String TitleText = "TitleText";
	public static final String FilePath = "FilePath";

	/**
	 * Path from the FilePath extra. It is also used by the share action.
	 */
	private String _path;
	/**
	 * Kept open while the activity lives, so the descriptor given to the video view stays valid.
	 * It is closed in onDestroy.
	 */
	private FileInputStream _stream;
	private VideoView _videoView;
	
	/**
	 * Share clicks come from the VideoView's action bar button. Errors are reported rather than
	 * thrown to the view.
	 */
	private View.OnClickListener _shareActionClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			try
			{
				handleShareAction();
			}
			catch (Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    TouchApplication application = ((TouchApplication)this.getApplication());
    	if(application.isInitialized())
    	{
    		try
    		{
    			Bundle extras = getIntent().getExtras();
    			_path = extras.getString(FilePath);
    			String titleText = extras.getString(TitleText);
    			
    			// A null or empty path ends the activity before any view is built.
    			if((_path != null) && (!_path.isEmpty()))
    			{
    				setWindowText(titleText);
    				this.initializeContentView(_path);
    				// initializeContentView fills _contentView with the frame that holds the video
    				// view.
    				this.setContentView(_contentView);
    			}
    			else
    			{
    				finish();
    			}
    		}
    		catch (Exception exception)
    		{
    			ExceptionHandler.handleException(exception);
    			finish();
    		}
    	}
    	else
    	{
    		Intent startIntent = new Intent(application, SplashScreenActivity.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			application.startActivity(startIntent);
			finish();
    	}
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retVal = false;
		
		try
		{
			switch (item.getItemId())
			{
				case android.R.id.home:
					break;
					
				default:
					break;
			}				
			
			if (retVal == false)
			{
				retVal = super.onOptionsItemSelected(item);
			}
		}
		catch (Exception exception)
    	{
    		ExceptionHandler.handleException(exception);
    	}
		
		return retVal;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// An open popup is closed before the menu is rebuilt.
		if(_popupWindow != null && _popupWindow.isShowing()) 
		{
			_popupWindow.dismiss();
		}
		
		this.prepareMenu(menu);
		return (menu.size() != 0);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// _stream is null when setup never opened the file.
		if(_stream != null)
		{
			try 
			{
				_stream.close();
			} 
			catch (IOException exception) 
			{	
				ExceptionHandler.handleException(exception);
			}
		}
	}	
	
	private void handleShareAction()
	{
		if(_path != null)
		{
			// Playback is paused so it does not keep running behind the share dialog.
			_videoView.pause();
			File file = new File(_path);
        	BinaryFileTools.shareFile(this, file);
		}
	}
	
	private void initializeContentView(String path) throws IOException
	{
		FrameLayout controller = new FrameLayout(this);
		
		_videoView = initializeVideoView(path);
		controller.addView(_videoView);
		_contentView = controller;
	}
	
	private VideoView initializeVideoView(String path) throws IOException
	{
		VideoView videoView = new VideoView(this);
		videoView.setShareActionClicked(_shareActionClicked);
		videoView.setShowShareActionInActionBar(true);
		
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		
		videoView.setLayoutParams(layoutParams);		
        videoView.setMediaController(mediaController);
        
        // A missing or unreadable file throws here. onCreate catches the exception and finishes
        // the activity.
        _stream = new FileInputStream(path);
		FileDescriptor fileDescriptor = _stream.getFD();
        
        videoView.setVideoFD(fileDescriptor);
        // Playback starts as soon as the view is built.
        videoView.start();
        
        return videoView;
	}
	   
	private void prepareMenu(Menu menu)
	{
		menu.clear();
		_elementsMenuItemList.clear();
		
		List<zallatia.controls.menu.MenuItem> menuItemsList = new ArrayList<zallatia.controls.menu.MenuItem>();
		View view = this.getContentView();
		
		this.collectMenuItems(view, menuItemsList);
		
		for (zallatia.controls.menu.MenuItem menuItemSetting : menuItemsList)
		{
			try
			{
				Drawable image = menuItemSetting.getImage();
				
				if (image != null)
				{
					// Disabled items get a dimmed icon: alpha 80 of 255.
					image.setAlpha(menuItemSetting.isEnabled() ? 255 : 80);
				}
				
				// Action bar items become real entries. The other visible items go to
				// _elementsMenuItemList for createFakeMenu.
				if (menuItemSetting.isShowInAcionBar())
				{
					android.view.MenuItem menuItem = menu.add(0, menuItemSetting.getMenuId(), 0, menuItemSetting.getName());
					menuItem.setIcon(menuItemSetting.getImage());
					menuItem.setEnabled(menuItemSetting.isEnabled());					
					menuItem.setVisible(menuItemSetting.isVisible());
					menuItem.setOnMenuItemClickListener(menuItemSetting.getOnMenuItemClickListener());
					menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
				else if (menuItemSetting.isVisible())
				{
					_elementsMenuItemList.add(menuItemSetting);
				}
			}
			catch (Exception exception)
			{
		    	ExceptionHandler.handleException(exception);
			}
		}
		
		this.createFakeMenu(menu);
	}
	
	private void setWindowText(String titleText) 
	{
		setWindowTitle(titleText);		
	}
}
