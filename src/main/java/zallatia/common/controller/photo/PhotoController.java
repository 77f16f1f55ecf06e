/*
 * Turns an image that another activity picked or captured into a resized, upright JPEG copy plus a
 * thumbnail, and hands the result to an OnSelectedPhoto listener. The constructor registers a
 * result callback on the activity and reads the optional size and compression parameters.
 * Subclasses start the external activity in takePhoto and route its result through
 * handleCloseActivity, usually into onPhotoSelected. That method loads the bitmap, resizes it,
 * rotates it by its EXIF orientation, writes it with saveFinalFile, builds a thumbnail and wraps
 * everything in a PhotoFile. The listener and the dialog choice are plain fields that must be set
 * before the result arrives.
 */
package zallatia.common.controller.photo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.IAppParameterValueManager;
import zallatia.common.OnActivityResult;
import zallatia.common.bitmap.BitmapResizer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.service.file.FileService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public abstract class PhotoController
{	
	/**
	 * Shown as a toast when onPhotoSelected runs out of memory while resizing, rotating, saving or
	 * making the thumbnail.
	 */
	private static final String OutOfMemoryErrorMessage = Dictionary.getInstance().translate("779d84d3-0d98-4b28-a8d5-2a3a55454874", "Brak pami\u0119ci do za\u0142adowania zdj\u0119cia.\n" +
			"Skontaktuj si\u0119 z producentem oprogramowania.", ContextType.UserMessage);
	
	protected static final String MIMEType = "image/*";
	private static final String FileType = ".jpg";
	/**
	 * Compared with the activity result code; -1 equals Activity.RESULT_OK, so the subclasses
	 * process only successful results.
	 */
	protected static final int PhotoSelect = -1;
	/**
	 * Size handed to BitmapResizer.resize whenever a thumbnail is built.
	 */
	protected static final int DefaultThumbSize = 120;
	
	/**
	 * These two are parameter keys looked up in initialize through the activity's parameter
	 * manager, not sizes or ratios themselves.
	 */
	public static final int MaximumPhotoSize = 65;
	public static final int PhotoCompressionRatio = 66;
	
	public abstract void takePhoto() throws IOException;
	protected abstract  void handleCloseActivity(int requestCode, int resultCode, Intent data) throws Exception;
	
	protected final IActivity _activity;
	protected OnSelectedPhoto  _selectedPhoto;
	private File _directory;
	
	/**
	 * Forwards every activity result to the subclass's handleCloseActivity, whatever the request
	 * code.
	 */
	private final OnActivityResult _activityResult = new OnActivityResult()
	{	
		@Override
		public void closed(int requestCode, int resultCode, Intent data) throws Exception
		{	
			handleCloseActivity(requestCode, resultCode, data);
		}
	};
	
	/**
	 * Opaque value from setDialogChoice, passed back unchanged to the listener; it stays -1 if
	 * never set.
	 */
	protected int _choice = -1;
	
	/**
	 * -1 means the parameter was absent or could not be read, so saving uses quality 100 and no
	 * resize is done.
	 */
	private int _compressionRatio = -1;
	private int _photoSize = -1;
	
	public PhotoController(IActivity activity, File directory)
    {
    	_activity = activity;
		_activity.setOnActivityResult(_activityResult);
		_directory = directory;
		
		// Runs last so that the activity field is already set when the parameter manager is
		// fetched from it.
		initialize();
    }
	
	public File saveFinalFile(Bitmap finalBitmap) throws IOException
	{
		// Each call makes a new random UUID name with no extension inside the directory, so
		// repeated saves do not overwrite one another.
		File photoFile = createFilePath();
		
		FileOutputStream temp = new FileOutputStream(photoFile);

			// Quality 100 is used when no compression parameter was found; otherwise the
			// configured value goes straight to Bitmap.compress, which expects 0 to 100.
			if (_compressionRatio == -1)
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, temp);
			else
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, _compressionRatio, temp);
			
			temp.flush();
			temp.close();
			return photoFile;
	}
		
	public void setDialogChoice(int choice)
	{
		_choice = choice;
	}
	
	public void setOnSelectedPhoto(OnSelectedPhoto selectedPhoto)
	{
		_selectedPhoto = selectedPhoto;
	}
	
	
	/**
	 * Falls back to a default-constructed Date when the path does not name an existing file.
	 */
	protected Date getOrginalFileDate(String selectedImagePath)
	{
		Date orginalFileDate = new Date();
		
		 File f = new File(selectedImagePath);
         
         if(f.exists()) 
         {
         	orginalFileDate.setTime(f.lastModified());
         }
		
		return orginalFileDate;
	}
	
	
	/**
	 * If no exception escapes, the listener (when set) is called once at the end; photo stays null
	 * when the bitmap cannot be loaded or memory runs out, so listeners must accept null.
	 */
	protected void onPhotoSelected(Uri selectedImageUri) throws Exception
	{
		Bitmap selectedPhoto = null;
		Bitmap thumbnail = null;
		
		PhotoFile photo = null;
		
		try 
		{
			// A load failure is only logged; selectedPhoto then stays null and the processing
			// block is skipped.
			selectedPhoto = MediaStore.Images.Media.getBitmap(_activity.getContentResolver(), selectedImageUri);
		}
		catch (Exception ex) 
		{
			ExceptionHandler.logException(ex);
		}	
         
        if(selectedPhoto != null)
        {
        	// Read from the source URI before any processing, since the saved copy's own timestamp
        	// would only be its save time.
        	Date orginalFileDate = getImageDate(selectedImageUri);
	       	
	        try
	        {
	        	// Resizing comes first, so the rotation and the saved file both work on the
	        	// reduced bitmap.
	        	if (_photoSize != -1)
	        		selectedPhoto = BitmapResizer.resize(selectedPhoto, _photoSize);
	        	
	        	int rotate = findRotate(selectedImageUri);
	        	
	        	// Only 90, 180 and 270 degrees clockwise are handled; an upright or mirrored
	        	// orientation gives 0 and the bitmap is left as it is.
	        	if(rotate > 0)
	        	{
	        		Matrix matrix = new Matrix();
	        		matrix.postRotate(rotate);
	        		selectedPhoto = Bitmap.createBitmap(selectedPhoto ,0, 0, selectedPhoto.getWidth(), selectedPhoto.getHeight(), matrix, true);
	        	}
	        	
	        	// The rotated bitmap is saved, so the stored JPEG is already upright.
	        	File filePah = saveFinalFile(selectedPhoto);
	        	
				// The thumbnail is taken from the same resized, rotated bitmap before that bitmap
				// is recycled on the next line.
				thumbnail = BitmapResizer.resize(selectedPhoto, DefaultThumbSize);
				
				selectedPhoto.recycle();
			        	
	        	if (thumbnail != null)
	        	{	
	        		// The creation date and the last-modified date are both the source image's
	        		// date.
	        		Date createDate = orginalFileDate;
	        		photo = createPhoto(thumbnail, filePah, orginalFileDate, createDate);	        		
	        	}
	        }
	        catch (OutOfMemoryError ex)
	        {
	        	ExceptionHandler.logException(ex, "Brak pami\u0119ci dla operacji na bitmapach.");
	        	_activity.showToast(OutOfMemoryErrorMessage);
	        }        	
        }
        
        if (_selectedPhoto != null)
			_selectedPhoto.selectedPhoto(photo, _choice);
	}
	
	private File createFilePath()
	{
		File filePath = new File(_directory, UUID.randomUUID().toString());
		return filePath;
	}
	
	private PhotoFile createPhoto(Bitmap thumbnail, File filePath, Date orginalFileDate, Date createDate)
	{		
		String photoPath = filePath.getAbsolutePath();
		String fileName =  filePath.getName();
		// Read after saveFinalFile has closed its stream, so this is the size of the written JPEG.
		long fileSize = filePath.length();
		
		// Always reports .jpg because saveFinalFile writes JPEG, even though the file name itself
		// has no extension.
		String fileType = FileType;
		Date fileLastModifiedDate = orginalFileDate;
		Date photoCreationDate = createDate;
				
		PhotoFile photo = new PhotoFile(photoPath,thumbnail, fileName, fileSize, fileType, fileLastModifiedDate, photoCreationDate);
		return photo;
	}		
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees, for example ORIENTATION_ROTATE_90 gives
	 * 90; a missing tag or a null stream gives 0.
	 */
	private int findRotate(Uri selectedImageUri) throws IOException 
    {
		int rotate = 0;
		
		InputStream imageStream = _activity.getContentResolver().openInputStream(selectedImageUri);
		
		if (imageStream != null)
		{
			try
			{
				ExifInterface exif = new ExifInterface(imageStream);
				String  orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				
				if (orientation != null)
				{
					switch (Integer.valueOf(orientation))
					{
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
							
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
							
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
					}
				}
			}
			finally
			{
				// Closed in finally so the content stream is released even if EXIF parsing throws.
				imageStream.close();
			}
		}

		return rotate;
    }
	
	private Date getImageDate(@NonNull Uri uri)
	{
		Date imageDate = new Date();
		
        // Document and legacy storage URIs are asked for the provider's last-modified column; any
        // other URI is resolved to a file path and that file's timestamp is used.
        if (FileService.getInstance().isDocument(_activity.getApplicationContext(), uri)||FileService.getInstance().isStorageLegacy(uri))
        {
        	Cursor cursor = _activity.getContentResolver().query(uri, new String[]{Document.COLUMN_LAST_MODIFIED}, null, null, null);
        	
        	if (cursor != null)
        	{
        	    if (cursor.moveToFirst()) 
        	    {
        	    	// The column holds milliseconds since the epoch, as DocumentsContract defines
        	    	// it.
        	    	long createDate = cursor.getLong(0);
        	    	imageDate = new Date(createDate);
        	    }
        	    
        	    cursor.close();
        	}
        }
        else
        {
        	String selectedImagePath = FileService.getInstance().getPath(_activity.getApplicationContext(), uri);
        	
        	// If no path can be resolved, the default-constructed Date is returned.
        	if(selectedImagePath != null)
        	{
        		imageDate = getOrginalFileDate(selectedImagePath);
        	}        		
        }   
		
		return imageDate;
	}
	
	private void initialize()
	{
		IAppParameterValueManager parameterValueManager = _activity.getAppParameterValueManager();
		
		try
		{
			Integer temp = null;
			
			// Each parameter is read separately and a null leaves its -1 default, but an exception
			// from the first lookup also skips the second.
			temp = parameterValueManager.getParameterValueAsInt(MaximumPhotoSize);
			
			if (temp != null)
				_photoSize = temp;
			
			temp = parameterValueManager.getParameterValueAsInt(PhotoCompressionRatio);
			
			if (temp != null)
				_compressionRatio = temp;
		}
		catch (Exception ex)
		{
			ExceptionHandler.logException(ex, "B\u0142\u0105d inicjalizacji zmiennych");
		}
	}
}
