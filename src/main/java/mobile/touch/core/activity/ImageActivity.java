/*
 * Shows one file from a collection full screen in an ImageReview, and lets the user swipe between
 * the files. In onCreate, the application supplies a pair: the file to open first and the whole
 * collection. The first file's position becomes _currentIndex. Swipes move that index and call
 * showImage, which renders the file at the index and rebuilds the window title. Files that
 * ImageReview cannot render are handed to another viewer or app through openNonImageFile, and the
 * activity then finishes. Each shown file with a path is set as the activity result under the
 * extra "path".
 */
package mobile.touch.core.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.IApplication;
import zallatia.controls.binarydatadownload.OnFileDownloaded;
import zallatia.controls.imagereview.ImageReview;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.TouchApplication;

/**
 * Obraz w pełnym ekranie.
 */
public class ImageActivity extends BackgroundActivity
{
	/**
	 * Both texts are translated once, when the class loads. This one is shown as a toast when no
	 * installed app accepts the view intent for a file.
	 */
	private static final String _activityNotFound = Dictionary.getInstance().translate("6d217b54-2ba8-4d7c-a162-dff6e2f4b0d1", "Brak aplikacji do wy\u015bwietlenia tego pliku.", ContextType.UserMessage);
	/**
	 * Placed between the position and the count in the title built by updateWindowTitle.
	 */
	private static final String _fromText = Dictionary.getInstance().translate("7e1ea425-9f71-4152-95f3-bd1ee94a83c9", "z", ContextType.UserMessage);
	//Przekazywane parametry
	public static final String TitleText = "TitleText";
	
	//Komponenty
	private ImageReview _imageReview;
	 	
	/**
	 * Aktualny indeks obrazu w kolekcji obrazu.
	 */
	private int _currentIndex = -1;
	
	/***
	 * Kolekcja zdjêæ.
	 */
	private ArrayList<IBinaryFile> _imageCollection;
	
	/**
	 * Registered on ImageReview in initializeContentView. After a download finishes, the
	 * downloaded file is shown directly, without changing _currentIndex.
	 */
	private final OnFileDownloaded _onFileDownloaded = new OnFileDownloaded()
	{
		@Override
		public void fileDownloaded(@NonNull IBinaryFile binaryFile) //Event odebrania informacji o zakoñczeniu pobierania pliku.
		{
			try
			{
				binaryFile.createNameFromPath();
			}
			catch(Exception error)
			{
				// A failure to derive the name is only printed. The file is still shown, possibly
				// with no name in the title.
				error.printStackTrace();
			}
			ImageActivity.this.showImage(binaryFile);
		}
	}; 
	
	
	/**
	 * Wykrywanie ruchów.
	 */
	private OnHorizontalMovement _horizontalMovement = new OnHorizontalMovement()
	{
		@Override
		public void onMovementLeft() throws Exception 
		{
			ImageActivity.this.handleLeftMovement();
		}

		@Override
		public void onMovementRight() throws Exception 
		{
			
			ImageActivity.this.handleRightMovement();			
		}
	};
	
	/***
	 * Wykonuje operacje zwiazane z ruchem w lewo.
	 * @throws Exception Wyj¹tek.
	 */
	public void handleLeftMovement() throws Exception
	{		
		// A left swipe moves forward. With 3 files, index 1 becomes 2, but index 2 stays put
		// because 2 < 2 is false, so there is no wrap-around.
		int size = _imageCollection.size() - 1;
		if(_currentIndex < size)
		{
			_currentIndex++;
			showImage();
		}		
	}
	
	/***
	 * Wykonuje operacje zwiazane z ruchem w prawo.
	 * @throws Exception Wyj¹tek.
	 */
	public void handleRightMovement() throws Exception
	{
		// A right swipe moves back and stops at index 0.
		if(_currentIndex > 0)
		{
			_currentIndex--;
			showImage();
		}		
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {		
    	super.onCreate(savedInstanceState);
    	TouchApplication application = ((TouchApplication)this.getApplication());
    	if(application.isInitialized())
    	{
	    	try
			{
				Bundle extras = this.getIntent().getExtras();
				// The file and the collection arrive through the application object, not the
				// intent. Only the title comes from the extras.
				Pair<IBinaryFile, ArrayList<IBinaryFile>> imageActivityData = application.getImageActivityData();
				_imageCollection = imageActivityData.second;
				IBinaryFile currentFile = imageActivityData.first;
				String titleText = extras.getString(TitleText);		
				// The order matters: the index must be known before showImage reads the
				// collection, and initializeContentView must create _imageReview before showImage
				// uses it.
				_currentIndex = this.getCurrentIndex(currentFile);
				this.setWindowTitle(titleText);
				this.initializeContentView();
				this.showImage();				
			}
			catch (Exception exception)
			{
				// Any failure during setup ends the activity instead of leaving an empty screen.
				ExceptionHandler.handleException(exception);
				finish();		
			}
    	}
    	else
    	{
    		// When the application is not yet initialized, the splash screen is started instead.
    		// FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
    		// context, not an activity.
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
		this.dismissMenu();
		this.prepareMenu(menu);
		// Returning false when there are no items keeps Android from showing the menu.
		return (menu.size() != 0);
	}
	
    /***
	 * Zwraca aktualny indeks obrazu w kolekcji.
	 * @param currentFile Binarny plik.
	 * @return Aktualny indeks obrazu w kolekcji.
	 */
    private int getCurrentIndex(IBinaryFile currentFile)
	{
		// If no file in the collection matches, the current _currentIndex is returned unchanged,
		// and it is still -1 when called from onCreate.
		int retValue = _currentIndex;
		int indexCount = 0;
		String filePath = currentFile.getPath();
		int binaryFileId = currentFile.getBinaryFileId();
		for (IBinaryFile imageFile : _imageCollection)
		{
			// A file with id 0 is matched by path. Any other id is matched by id alone, so two
			// entries with the same path but different ids are told apart.
			if(((binaryFileId == 0) && (filePath.equals(imageFile.getPath()))) || ((binaryFileId != 0) && (imageFile.getBinaryFileId().equals(binaryFileId))))
			{
				retValue = indexCount;
				break;
			}
			else
			{
				indexCount += 1;
			}
		}
		
		return retValue;
	}
    	    	
    /**
     * Inicjalizuje zawartoœæ kontrolki.
     */
    private void initializeContentView()
	{
    	_imageReview = new ImageReview(this);
		_imageReview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		_imageReview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Horizontal swipes on the view reach handleLeftMovement and handleRightMovement through
		// _horizontalMovement.
		_imageReview.setOnHorizontalMovement(_horizontalMovement);
		_imageReview.setShowShareActionInActionBar(true);		
		_imageReview.setOnFileDownloaded(_onFileDownloaded);
		this.setContentView(_imageReview);
	}

	/**
	 * Otwiera pliki niebêd¹ce plikami graficznymi.
	 */
    private void openNonImageFile()
	{		
		// This always opens the file at _currentIndex, not the file that was passed to showImage.
		IBinaryFile binaryFile = _imageCollection.get(_currentIndex);
		
		// Photos and files without a path are skipped, so nothing is opened for them.
		if (binaryFile != null && (!binaryFile.getBinaryFileType().equals(BinaryFileType.Photo)) && binaryFile.getPath() != null)
		{
			Context context = _imageReview.getContext();	
			IApplication app = (IApplication)context.getApplicationContext();
			try
			{
				BinaryFileType binaryFileType = binaryFile.getBinaryFileType();
				switch(binaryFileType)
				{
					case Media:
						app.showMultimedia(context, binaryFile.getPath(), binaryFile.getName());
						break;
					case HTML:
						app.showHtml(context, binaryFile.getPath());
						break;
					case File:
						// Typ wartości atrybutu 16 otwierany jest jako HTML.
						if(binaryFile.getAttributeValueTypeId().intValue() == 16)
						{
							app.showHtml(context, binaryFile.getPath());
						}
						else
						{
							// The file is first extracted to a Uri that an outside app can read.
							// Its MIME type is then looked up from the extension.
							Uri uri = BinaryFileTools.extractFile(context, binaryFile);						
							MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
							// URLEncoder turns spaces into "+", which is replaced with "%20" so
							// the extension lookup accepts the string. For example, "/a/my
							// file.PDF" encodes to "%2Fa%2Fmy%20file.PDF" and yields the extension
							// "pdf" after lowercasing.
							String ext = URLEncoder.encode(uri.getPath(), Charset.defaultCharset().name()).replace("+", "%20");
							ext = MimeTypeMap.getFileExtensionFromUrl(ext).toLowerCase();
							String type = mimeTypeMap.getMimeTypeFromExtension(ext);						
							Intent openIntent = new Intent(Intent.ACTION_VIEW); 					
							openIntent.setDataAndType(uri, type);
							openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							context.startActivity(openIntent);
						}
						break;
					default:
						break;
				}
				// The activity closes once the viewer has been started, and also for types the
				// switch ignores.
				this.finish();
			}
			catch(ActivityNotFoundException ex)
			{
				// The activity is not finished here, so the user sees the message. When this
				// method is reached from showImage, the activity is still finished afterwards.
				Toast.makeText(context, _activityNotFound, Toast.LENGTH_LONG).show();
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	}
    
    private void prepareMenu(Menu menu)
	{
		// The menu is rebuilt from scratch on each prepare, so items are not added twice.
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
				
				// Items meant for the action bar become real menu entries. The other visible items
				// are collected in _elementsMenuItemList for createFakeMenu.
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
    
    /**
     * Ustawia obraz anie¿ np. hmlt.
     * 
     * @throws Exception
     */
    private void showImage() throws Exception
    {
    	// A negative or out-of-range _currentIndex makes get throw, and the caller handles the
    	// exception.
    	IBinaryFile binaryFile = _imageCollection.get(_currentIndex);
    	this.showImage(binaryFile);
    }
    
    /**
     * Ustawia obraz anie¿ np. hmlt.
     * 
     * @param binaryFile plik.
     */
    private void showImage(IBinaryFile binaryFile)
    {	
    	String path = binaryFile.getPath();
    	if(path != null)
    	{
	    	// The result is replaced on each shown file, so the caller receives the path of the
	    	// last file that had one.
	    	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("path", path);
	    	this.setResult(RESULT_OK, returnIntent);
    	}
    	boolean result = _imageReview.showFile(binaryFile);
    	// Czêœæ plików nie musi byæ graficzna, dlatego w przypadku braku reprezentacji graficznej nale¿y u¿yc aplikacji systemowej.
    	if (result == false)		
    	{
    		// When ImageReview cannot render the file, it is passed to another viewer, and the
    		// activity ends whether or not that succeeds.
    		this.openNonImageFile();
    		this.finish();
    	}    
    	
    	this.updateWindowTitle();
    }   
    
    /***
     * Aktualizuje tytu³ okna.
     */
    private void updateWindowTitle()
    {
    	StringBuilder stringBuilder = new StringBuilder();
    	
    	int size = _imageCollection.size();
    	
        if(size > 1)
        {
        	// The position is shown from 1. With index 1 and 3 files, the title starts "( 2 ",
        	// then _fromText, then " 3 ) ", then the file name. A single file shows only its name.
        	int showIndex = _currentIndex + 1;
        	
	        stringBuilder.append("( ");
	        stringBuilder.append(showIndex);
	        stringBuilder.append(' ');
	        stringBuilder.append(_fromText);
	        stringBuilder.append(' ');
	        stringBuilder.append(size);
	        stringBuilder.append(" ) ");         
        }
        
        IBinaryFile binaryFile = _imageCollection.get(_currentIndex);
        String fileName = binaryFile.getName();
        
        if(fileName != null)
        {
        	stringBuilder.append(fileName);
        }
        	
        
        String titleText = stringBuilder.toString();
        setWindowTitle(titleText);
    }        
}
