/*
 * Shows an HTML presentation from a zip archive in a WebView, with a download view for archives
 * whose file has no local path yet. Construction builds the WebView, registers the JavaScript
 * bridges under their names and adds the download view hidden. openHTMLFile picks a path: with no
 * local path it shows the download view, whose callback calls openHTMLFile again once the file
 * arrives; with a path it starts an UnpackTask, which reports back through onHTMLArchiveUnpacked.
 * Failures open a message dialog whose OK button closes the window through the common bridge, and
 * detaching from the window removes the bridges.
 */
package mobile.touch.controls.html;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import zallatia.common.BooleanTools;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.binarydatadownload.OnFileDownloaded;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.imagereview.FileDownloadView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.service.html.JSBridgeAttribute;
import mobile.touch.service.html.JSBridgeCommon;
import mobile.touch.service.html.JSBridgeCustomer;
import mobile.touch.service.html.JSBridgeIncentive;
import mobile.touch.service.html.JSBridgeProduct;
import mobile.touch.service.html.JSBridgeReport;
import mobile.touch.service.html.JSBridgeSalesPromotionDefinition;
import mobile.touch.service.html.JSBridgeShoppingCart;
import mobile.touch.service.html.JSBridgeSurvey;
import mobile.touch.service.html.JSBridgeUser;
import mobile.touch.service.html.JSBrigdeConsumerPromotionDefinition;
import mobile.touch.service.html.JavaScriptToNativeBridge;

public class HTMLView extends LinearLayout
{

	public static final int HTML_PRESENTATION_ATTRIBUTE = 100279;
	private WebView _webView;
	private FileDownloadView _fileDownloadView;
	private UnpackTask _unpackTask;
	/**
	 * Keyed by each bridge's JavaScript name, which is the same name used to remove its interface
	 * in doCleanup.
	 */
	private Map<String, JavaScriptToNativeBridge> _javaScriptToNativeBridgeCollection;
	private JSBridgeCommon _jsBridgeCommon;
	
	/**
	 * Resolved once at class load through the Dictionary singleton, with the key and fallback text
	 * given here.
	 */
	private static final String ERROR_MESSAGE_TITLE = Dictionary.getInstance().translate(
			"38926de3-4965-49ad-b184-59974901b942", 
			"Błąd prezentacji HTML", 
			ContextType.UserMessage);
	private static final String MISSING_ARCHIVE_ERROR_MESSAGE = Dictionary.getInstance().translate(
			"fb60986f-ee66-47a7-93f3-01bee0c89e00", 
			"Brak pliku archiwum z prezentacją HTML. Nie można uruchomić prezentacji HTML. Skontaktuj się z administratorem.", 
			ContextType.UserMessage);
	private static final String ERROR_MESSAGE_TEXT = Dictionary.getInstance().translate(
			"36e78318-dd49-4708-9143-def9fce2ef94", 
			"Brak pliku index.html w głównym katalogu. Nie można uruchomić prezentacji HTML. Skontaktuj się z administratorem.", 
			ContextType.UserMessage);
	private static final String ERROR_BUTTON_OK_TEXT = Dictionary.getInstance().translate(
			"b1f091ed-ba31-4218-95c7-59d25b8407e0", 
			"OK", 
			ContextType.UserMessage);


	
	/**
	 * The context must be an Activity for the title and action bar calls, and an IActivity for the
	 * progress calls made by UnpackTask.
	 */
	public HTMLView(Context context, IHTMLWindow htmlWindow) throws Exception
	{
	    super(context);
	    
	    initialize(htmlWindow);
	}
	
	/**
	 * Forwards the same element to every registered bridge, so all bridges see the same context
	 * data.
	 */
	public void addContextData(EntityElement contextElement)
	{
		for (JavaScriptToNativeBridge item : _javaScriptToNativeBridgeCollection.values())
		{
			item.addContextData(contextElement);
		}
	}
	
	public void addContextData(EntityData contextElements)
	{
		for (JavaScriptToNativeBridge item : _javaScriptToNativeBridgeCollection.values())
		{
			item.addContextData(contextElements);
		}
	}
	
	/**
	 * A null file shows the missing-archive error dialog instead of opening anything.
	 */
	public void checkAndOpenHTMLFile(@Nullable IBinaryFile htmlFile)
	{
		if (htmlFile != null)
		{
			openHTMLFile(htmlFile);
		}
		else
		{
			this.handleError(ERROR_MESSAGE_TITLE, MISSING_ARCHIVE_ERROR_MESSAGE);
		}
	}
	
	/**
	 * Bridges stay in the map after their interfaces are removed, and clearing _jsBridgeCommon
	 * makes later close() calls do nothing.
	 */
	public void doCleanup()
	{
		for (JavaScriptToNativeBridge item : _javaScriptToNativeBridgeCollection.values())
		{
			_webView.removeJavascriptInterface(item.getName());
		}
		
		_jsBridgeCommon = null;
		_webView.clearCache(true);
	}
	
    public void handleOnResume()
    {
    	// Runs a script through a javascript: URL, so the loaded page must define
    	// mobileTouch.onFunctionResume.
    	_webView.loadUrl("javascript:mobileTouch.onFunctionResume();");
    }
    
    /**
     * Returns true when the press was consumed: with the download view showing it closes the
     * window, otherwise it steps back in WebView history, and false leaves the press to the
     * caller.
     */
    public boolean onBackPressed() 
    {
    	boolean handled = true;
    	if((_fileDownloadView != null) && _fileDownloadView.isVisible())
    	{
    		this.close();
    	}
    	else if(_webView.canGoBack())
    	{
            _webView.goBack();            
    	}
    	else
    	{
    		handled = false;
    	}
        
        return handled;
    }
	
	public void openHTMLFile(@NonNull IBinaryFile htmlFile)
	{
		String htmlArchive = htmlFile.getPath();
		// A null path means the file is not on the device yet, so the download view handles it and
		// reports back through _htmlFileDownloaded.
		if (htmlArchive == null)
		{
			_webView.setVisibility(GONE);
			_fileDownloadView.setVisible(true);		
			_fileDownloadView.setupUIForFile(htmlFile);
			setupTitle(htmlFile);
		}
		else
		{
			_fileDownloadView.setVisible(false);
			_webView.setVisibility(VISIBLE);
			// Clears cached resources before loading a freshly unpacked archive.
			_webView.clearCache(true);
			showHtmlArchive(htmlArchive);
			this.hideActionBar();
		}
	}
	
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			setVisibility(VISIBLE);
		}
		else
		{
			setVisibility(GONE);
		}
	}
	
	public void showHtmlArchive(String binaryName)
	{
		// While an unpack is running, further calls are ignored; onHTMLArchiveUnpacked clears
		// _unpackTask so a later call can start again.
		if (_unpackTask == null)
		{
			File htmlArchive;
			// A null or empty name, or a file that does not exist, ends in the missing-archive
			// error dialog.
			if ((binaryName != null) && (!binaryName.isEmpty()))
			{
				htmlArchive = new File(binaryName);
			}
			else
			{
				htmlArchive = null;
			}
		    if(htmlArchive != null && htmlArchive.exists()) 
		    {
		    	_unpackTask = new UnpackTask(this);
		    	_unpackTask.execute(htmlArchive);
		    }
		    else
		    {
		    	this.handleError(ERROR_MESSAGE_TITLE, MISSING_ARCHIVE_ERROR_MESSAGE);
		    }
		}
	}
	
	protected void handleError(@NonNull String title, @NonNull String message)
	{
		try
		{		
			// Any failure while building or showing the dialog goes to ExceptionHandler rather
			// than to the caller.
			MessageDialog messageDialog = new MessageDialog();			
			messageDialog.createDialog(this.getContext(), title, message);
			messageDialog.showDialog();
	    	messageDialog.setCancelButtonListener(_closeErrorDialog); 
	    	messageDialog.setCancelButtonText(ERROR_BUTTON_OK_TEXT);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{		
		super.onDetachedFromWindow();
		// Runs after the superclass detach so bridges are removed whenever the view leaves its
		// window.
		doCleanup();
	} 

    /**
     * Called from UnpackTask when unpacking has finished or was cancelled
     * 
     * @param unpackedIndexHtml Contains the main HTML file, null when unpacking of HTML archive failed
     */
	void onHTMLArchiveUnpacked(File unpackedIndexHtml)
	{
        // Cleared before branching so a new archive can be shown after both success and failure.
        _unpackTask = null;
        
        if (unpackedIndexHtml != null)
        {
        	this.openIndexHtml(unpackedIndexHtml);
        }
        else
        {
        	// A null file means unpacking, copying the script API or finding index.html failed, or
        	// the task was cancelled.
        	this.handleError(ERROR_MESSAGE_TITLE, ERROR_MESSAGE_TEXT);
        }
	}
	
	private void addJavaScriptToNativeBridge(@NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
	{
		String javaScriptToNativeBridgeName = javaScriptToNativeBridge.getName();
		_javaScriptToNativeBridgeCollection.put(javaScriptToNativeBridgeName, javaScriptToNativeBridge);
		// The bridge object becomes visible to page scripts as a global under its name.
		_webView.addJavascriptInterface(javaScriptToNativeBridge, javaScriptToNativeBridgeName);
	}
	
	private void close()
	{
		if (_jsBridgeCommon != null)
		{
			_jsBridgeCommon.close();
		}
	}
	
	private void hideActionBar()
	{
		// Throws ClassCastException if the context is not an Activity.
		Activity activity = (Activity)getContext();
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null)
		{
			actionBar.hide();
		}
	}
	
	private void initialize(IHTMLWindow htmlWindow) throws Exception
	{
		// Must exist before setupWebView, because each bridge registration puts into this map.
		_javaScriptToNativeBridgeCollection = new HashMap<String, JavaScriptToNativeBridge>();
		
		this.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		
		setupWebView(htmlWindow);
		setupFileDownloadView();
	}
	
	private void openIndexHtml(File unpackedIndexHtml)
	{
		String unpuckedIndexPath = unpackedIndexHtml.getPath();
		String path = BinaryFileTools.buildFilePath(unpuckedIndexPath);
		_webView.loadUrl(path);
	}
	
	private void setupFileDownloadView()
	{
		_fileDownloadView = new FileDownloadView(this.getContext());
		_fileDownloadView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		_fileDownloadView.setOnFileDownloaded(_htmlFileDownloaded);
		this.addView(_fileDownloadView);
		// Starts hidden; openHTMLFile switches between it and the WebView.
		_fileDownloadView.setVisible(false);
	}
	
	private void setupTitle(IBinaryFile file)
	{
		String fileName = file.getName();
		Activity activity = (Activity)getContext();
		activity.setTitle(fileName);
	}
	
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void setupWebView(IHTMLWindow htmlWindow) throws Exception
	{
    	_webView = new WebView(this.getContext());
    	_webView.setLayoutParams(new LayoutParams(
    			LayoutParams.MATCH_PARENT,
    			LayoutParams.MATCH_PARENT));    	
    	// A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
    	// another app.
    	_webView.setWebViewClient(new WebViewClient());
    	_webView.setWebChromeClient(new WebChromeClient());
    	
    	WebSettings webSettings = _webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);	
    	webSettings.setBuiltInZoomControls(false);

    	// The parameter text is turned into a boolean; when it is false, network loads are blocked
    	// and the page can only use local resources.
    	String allowNetworkLoadAccessText = AppParameterValueManager.getInstance().getParameterValueAsString(250);
    	Boolean allowNetworkLoadAccess = BooleanTools.getBooleanValue(allowNetworkLoadAccessText);
    	if (!allowNetworkLoadAccess)
    	{
    		webSettings.setBlockNetworkLoads(true);
    	}

    	// JSBridgeCommon is kept separately so that close() can use it
    	_jsBridgeCommon = new JSBridgeCommon(_webView, htmlWindow);
    	// Every bridge receives the same WebView and window, so any of them can act on the page or
    	// the hosting window.
    	this.addJavaScriptToNativeBridge(_jsBridgeCommon);
    	this.addJavaScriptToNativeBridge(new JSBridgeAttribute(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeCustomer(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeIncentive(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeUser(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeProduct(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeShoppingCart(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeReport(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeSurvey(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBridgeSalesPromotionDefinition(_webView, htmlWindow));
    	this.addJavaScriptToNativeBridge(new JSBrigdeConsumerPromotionDefinition(_webView, htmlWindow));
    	
    	// Added before the download view, so the WebView is the first child of this layout.
    	this.addView(_webView);
	}
	
	private final zallatia.controls.dialog.OnClickListener _closeErrorDialog = new zallatia.controls.dialog.OnClickListener() 
	{
		@Override
		public boolean onClick(View v) 
		{
			// Pressing OK on an error dialog closes the whole window through the common bridge.
			HTMLView.this.close();
			
			return true;
		}
	};
	
	private final OnFileDownloaded _htmlFileDownloaded = new OnFileDownloaded()
	{
		@Override
		public void fileDownloaded(@NonNull IBinaryFile file)
		{
			// The downloaded file now has a local path, so this call unpacks and shows it.
			openHTMLFile(file);
		}
	};
}
