/*
 * Scans a barcode with the camera and returns it as the activity result. onResume creates the
 * camera manager once, then starts the camera right away if the preview surface already exists, or
 * registers for surfaceCreated to do it. initCamera opens the driver, creates the decode handler
 * and enters scan mode. On a decode, handleDecode calls onPause, which quits the handler and
 * closes the camera, then finishes with result code 1 carrying the text and the format. Many of
 * the overridden interface methods are empty or return fixed values.
 */
package mobile.touch.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.IActivity;
import zallatia.common.IAppParameterValueManager;
import zallatia.common.OnActivityResult;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnOrientationChanged;
import zallatia.common.OnScanData;
import zallatia.common.OnSearchButtonPressed;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.barcodescanner.ICaptureActivity;
import zallatia.controls.barcodescanner.camera.CameraManager;
import zallatia.controls.barcodescanner.decode.CaptureActivityHandler;
import zallatia.controls.barcodescanner.view.ViewfinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.Collection;

import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;

/**
 * Formatka, która pobiera kod kreskowy.
 */
public class BarcodeScannerActivity extends Activity
	implements SurfaceHolder.Callback, ICaptureActivity, IActivity 
{	
	/**
	 * Title for the action bar, translated once when the class loads.
	 */
	private static final String TitleText =
			Dictionary.getInstance().translate("a22c5312-a3c5-41b8-886d-80ed54e8fbfc", "Czytnik",
					ContextType.UserMessage);
	
	/**
	 * Tekst wyświetlany w okienku komunikatu.
	 */
	private static final CharSequence InformationText;
	
	/**
	 * Set at the end of a successful initCamera and cleared by onPause; onKeyDown reads it to
	 * decide whether Back closes the window or restarts scanning.
	 */
	private boolean inScanMode;
	
	/**
	 * Set in onCreate and onResume, cleared in onStop; isActive returns it.
	 */
	private boolean _isActive;
	
	/**
	 * Builds the hint from three translated pieces, with only the middle phrase drawn bold at size
	 * 12 in the mark color so it stands out.
	 */
	static
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
	
		builder.append(Dictionary.getInstance().translate("576bf49c-d688-4dce-9840-60441eb643ea", "Kod zostanie rozpoznany", ContextType.UserMessage));
		builder.append(SpannableTextUtils.createFormatedText(
			Dictionary.getInstance().translate("06f6ad9d-1e1b-422b-94ee-850b9287c98a", " automatycznie ", ContextType.UserMessage), 
				Integer.valueOf(CustomColor.BARCODE_INFORMATION_MARK_TEXT_COLOR), Float.valueOf(12.0f), Integer.valueOf(Typeface.BOLD)));
		builder.append(Dictionary.getInstance().translate("1768d586-3d8d-46ad-9adf-82e730219351", "po umieszczeniu go w centralnej części kadru.", ContextType.UserMessage));
		
		InformationText = builder;
	}
	
	private SurfaceView surfaceView;
	
	protected ViewfinderView viewfinderView;
	/**
	 * Records whether the preview surface exists, so the camera is started from onResume when it
	 * does and from surfaceCreated otherwise.
	 */
	protected boolean hasSurface;
	protected Collection<BarcodeFormat> decodeFormats;
	protected String characterSet;
	protected CameraManager cameraManager;
	/**
	 * Decode handler; null whenever scanning is stopped, and created by initCamera only when null.
	 */
	protected CaptureActivityHandler handler;
	
	/**
	 * Scan callback; setOnScanData also passes it to the application.
	 */
	protected OnScanData _onScanData;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
	    super.onCreate(icicle);
	    
	    this._isActive = true;
	    
	    TouchApplication application = (TouchApplication)getApplication();
	    // Without an initialized application the scanner is not shown; instead the splash screen
	    // is started as a new task and this window closes.
	    if(application.isInitialized())
	    {
	    	try 
		    {	    	
			    setContentView(R.layout.barcode_scanner);												
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				this.getWindow().setBackgroundDrawableResource(R.drawable.backgroundv);
									    
			    surfaceView = (SurfaceView)findViewById(R.id.preview_view);
			    viewfinderView = (ViewfinderView)findViewById(R.id.viewfinder_view);
			    
			    TextView textView = (TextView)findViewById(R.id.information_view);
			    
			    textView.setText(InformationText);
			    textView.setTextColor(Color.WHITE);
			    textView.setTextSize(12);			    	    
			    
			    this.initializeActionBar();
			    // Clears any scan callback, both here and in the application.
			    this.setOnScanData(null);
			    // Camera state starts empty; onResume, which follows onCreate, creates the camera
			    // manager and starts scanning.
			    handler = null;
			    hasSurface = false;			    
			    
			}
			catch (Exception e) 
			{
				ExceptionHandler.handleException(e);
				// A setup failure is reported and the window is closed rather than left half
				// built.
				this.finish();
			}	
	    }
	    else
	    {
	    	Intent intent = new Intent(application, SplashScreenActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	
	    	application.startActivity(intent);
	    	this.finish();
	    }
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
		// Focus and camera keys are consumed with no action; every key other than these and Back
		// gets the default handling.
		boolean consumed = true;
	    
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				break;
			
			case KeyEvent.KEYCODE_BACK:
				// While scanning, Back closes the window; after a pause or a failed camera start
				// it calls onResume directly, which restarts the camera instead of leaving.
				if(this.inScanMode)
					this.finish();
				else
					this.onResume();
				break;
			
			default:
				consumed = super.onKeyDown(keyCode, event);
				break;
		}

	    return consumed;
	}	
	
	@Override
	public CameraManager getCameraManager() 
	{
		return cameraManager;
	}
	
	@Override
	public Handler getHandler() 
	{
		return handler;
	}
	
	@Override
	public ViewfinderView getViewfinderView() 
	{
		return viewfinderView;
	}
	
	protected static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b) 
	{
	    canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
	}
	
	@Override
	public void drawViewfinder() 
	{
		viewfinderView.drawViewfinder();
	}
	
	@Override
	public void addBindingSupportControl(IBindingSupport bindingSupport)
	{
	}
	
	/**
	 * Returns true only when the stored and given callbacks are both non-null and equal, yet
	 * clears the stored callback in every case.
	 */
	@Override
	public boolean clearOnScanData(OnScanData scanData) 
	{
		boolean clear = false;
		
		if(this._onScanData != null && scanData != null && this._onScanData.equals(scanData))
			clear = true;
		
		this._onScanData = null;
		
		return clear;
	}

	@Override
	public void dismissMenu() 
	{
	}

	@Override
	public void dismissProgress() 
	{
	}

	/**
	 * Turns off the application's touch blocking, if it is on, before closing the window.
	 */
	@Override
	public void finishAndUnblockTouchEvents() 
	{
		TouchApplication application = (TouchApplication)getApplication();
		if(application.isBlockTouchEvent())
			application.setBlockTouchEvent(false);
		
		this.finish();
	}
	@Override
	public int getCommandContainerId() 
	{
		return 0;
	}

	@Override
	public int getContainerBaseViewId() 
	{
		return 0;
	}

	@Override
	public int getContainerId() 
	{
		return 0;
	}

	@Override
	public View getContentView() 
	{
		return null;
	}

	@Override
	public int getOrientation() 
	{
		return 0;
	}

	@Override
	public int getUniqueCommandContainerId() 
	{
		return 0;
	}

	@Override
	public int getUniqueContainerId() 
	{
		return 0;
	}

	/**
	 * Returns the Activity title; setWindowTitle below does nothing, so this title is not changed
	 * through it.
	 */
	@Override
	public String getWindowTitle() 
	{
		return super.getTitle().toString();
	}
	
	@Override
	public void setWindowTitle(String title) 
	{
	}
	
	@Override
	public boolean isDialog() 
	{
		return false;
	}

	@Override
	public boolean isActive() 
	{
		return this._isActive;
	}

	@Override
	public void setBindingsEnabled(View view, boolean enabled) 
	{
	}

	@Override
	public void setDisableMenu(boolean disableMenu) 
	{
	}	
	
	/**
	 * Marks the viewfinder as successful, then calls onPause, which quits the decode handler and
	 * closes the camera, before parsing. Example: a decoded code yields its display text under
	 * BarcodeId and its format under BarcodeFormat with result code 1; closing without a decode
	 * leaves code 2 set by onResume.
	 */
	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) 
	{
		this.viewfinderView.setOk(true);
		this.onPause();
		ParsedResult result = ResultParser.parseResult(rawResult);
		
		String textResult = result.getDisplayResult();
		BarcodeFormat format = rawResult.getBarcodeFormat();				
		
		Intent intent = new Intent();
		intent.putExtra("BarcodeId", textResult);
		intent.putExtra("BarcodeFormat", format);
		this.setResult(1, intent);		
	    this.finish();
	}
	
	@Override
	public void setHideHomeMenuItem(boolean value) 
	{
		
	}
	
	@Override
	public void showProgress() 
	{
		
	}	
	
	@Override
	public void showProgress(String title, String message) 
	{
	}	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) 
	{		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// The guard keeps a surface that onResume already handled from starting the camera a
		// second time.
		if (!hasSurface) 
		{
		    hasSurface = true;
		    initCamera(this, holder);
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Only the flag is reset here; onPause is what closes the camera.
		hasSurface = false;
	}
	
	/**
	 * Expects cameraManager to have been created by onResume. A failure is only reported and
	 * leaves inScanMode unset, so Back then restarts scanning instead of closing.
	 */
	protected void initCamera(Context activity, SurfaceHolder surfaceHolder) 
	{
		try 
		{
		    cameraManager.openDriver(activity, surfaceHolder);
		    	    	
		    // Reuses an existing handler; onPause nulls it, so each resume after a pause builds a
		    // new one.
		    if (handler == null) 
		    {
		      	handler = new CaptureActivityHandler(this, decodeFormats, characterSet, cameraManager);
		    }
		    
		    this.inScanMode = true;
		} 
		catch (Exception ex) 
		{	
			ExceptionHandler.handleException(ex);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();	

		// The handler is stopped and released before the driver closes; nulling it lets initCamera
		// create a fresh one on the next resume.
		if (handler != null) 
		{
			handler.quitSynchronously();
			handler = null;
		}

		cameraManager.closeDriver();
		
		this.viewfinderView.setEnabled(false);
		this.inScanMode = false;
		
		// With no live surface, this activity's surface callback is removed; onResume adds it back
		// when it has to wait for a new surface.
		if (!hasSurface) 
		{
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
	}
	
	
	@Override
	protected void onResume() 
	{
		boolean sessionFlag = false;
		super.onResume();

		// Default result code 2 stays unless handleDecode replaces it with 1.
		this.setResult(2);
		// Built once per activity instance and shared with the viewfinder, which draws over the
		// preview.
		if (cameraManager == null) 
		{
			cameraManager = new CameraManager(this.getApplication());
			viewfinderView.setCameraManager(cameraManager);
		}
		
		this.viewfinderView.setOk(false);	    	
	    this.viewfinderView.setEnabled(true);
	    
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		
		if (hasSurface) 
		{
		    // The activity was paused but not stopped, so the surface still exists. Therefore
		    // surfaceCreated() won't be called, so init the camera here.
		    initCamera(this, surfaceHolder);
		} 
		else 
		{
		    // Install the callback and wait for surfaceCreated() to init the camera.
		    surfaceHolder.addCallback(this);
		    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	    
	    TouchApplication application = (TouchApplication)this.getApplication();	    
	    boolean check = application.hasCheckSystemClock();	    
	    // Runs the clock check and begins a logged session when the app returns from the
	    // background or when the application asks for a check. Example: back from the background
	    // with no pending check gives logBeginSession(true); a pending check gives
	    // logBeginSession(false) either way.
	    if(application.isInBackground() || (check))
	    {
	    	application.checkSystemClockRight();
	    	
	    	if(!check)
				sessionFlag = true;		
			
			application.logBeginSession(sessionFlag);	    	
	    }
	    
        this._isActive = true;        
	}
	
	@Override
	public void showToast(String message) 
	{
	}
	
	@Override 
	protected void onStop() 
	{
		super.onStop();	
		this._isActive = false;		
		
		// Ends the logged session only when the application has gone to the background, the case
		// in which onResume begins a new one.
		TouchApplication application = (TouchApplication)this.getApplication();	    
	    if(application.isInBackground())
	    	application.logEndSession();
	}	
	
	@Override
	public void setIgnoreBackKey(boolean inProgress) 
	{
	}

	@Override
	public void setOnBackButtonPressed(OnBackButtonPressed backButtonPressed) 
	{
	}

	@Override
	public void setOnBackButtonPressed(OnBackButtonPressed backButtonPressed, int order) 
	{
	}
	
	@Override
	public void setOnOrientationChanged(OnOrientationChanged onOrientationChanged) 
	{
	}
	
	@Override
	public void setOnScanData(OnScanData scanData) 
	{
		// Stores the callback locally and passes the same one to the application.
		this._onScanData = scanData;
		TouchApplication application = (TouchApplication)this.getApplication();	    
	    application.setOnScanData(this._onScanData);
	}	
	
	@Override
	public void addOnActivityStateChanged(OnActivityStateChanged activityStateChanged) 
	{
		
	}
	
	@Override
	public IAppParameterValueManager getAppParameterValueManager() 
	{
		return null;
	}

	@Override
	public void setListenningForScaner(boolean listenning) 
	{
		TouchApplication application = (TouchApplication)this.getApplication();
		application.setListenningForScaner(listenning);
	}
	
	@Override
	public void setOnActivityResult(OnActivityResult activityResult) 
	{
	}
	
	/**
	 * Zamknięcie okna po kliknięciu w przycisk powrotu w pasku aplikacji.
	 */
	private void homeBackButtonClicked()
	{
		// Calls the default Activity Back handling directly, not onKeyDown, so the action bar's
		// back arrow closes the window even outside scan mode.
		super.onBackPressed();
	}
	
	@Override
	public void setOnSearchButtonPressed(OnSearchButtonPressed searchButtonPressed) 
	{
	}
	
	@Override
	public void showFakeTopInformationDialogInfo(String containerTitle, String messageText, String acceptButtonTitle) 
	{
	}
	
	@Override
	public void setLogSession(boolean showInBackground) 
	{
	}
	
	@Override
	public void setSuccess(boolean value) 
	{		
	}
	
	@Override
	public void setMaxActionBarMenuButtons(int maxpReferredActionBarButtons) 
	{
	}
	

	/**
	 * Field initializer, so the listener exists before onCreate calls initializeActionBar, which
	 * attaches it.
	 */
	private View.OnClickListener _actionBarHomeBackButtonClickListener = new View.OnClickListener() 
	{
        @Override
        public void onClick(View v) 
        {
        	homeBackButtonClicked();
        }
    };
	
	/**
	 * Pasek aplikacji.
	 */
	private void initializeActionBar() 
	{
		ActionBar actionBar = this.getActionBar();
		
		// getActionBar returns null when the window theme has no action bar; then no title bar is
		// set up.
		if (actionBar != null)
		{				
			ActionBarCustomView actionBarCustomView = new ActionBarCustomView(this.getBaseContext(),
					null, true, false, false, TitleText, null, null, 1.0f, 0.0f);	

			actionBarCustomView.setOnClickBackButtonClickListener(this._actionBarHomeBackButtonClickListener);

			actionBar.setCustomView(actionBarCustomView);			
			// The following calls turn off the logo, home icon, up arrow and standard title, so
			// only the custom view is shown.
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}
}
