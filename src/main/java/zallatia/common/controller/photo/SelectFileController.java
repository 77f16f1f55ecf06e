/*
 * Lets the user pick any file through a system chooser and reports it as a PhotoFile without
 * copying, resizing or rotating it. takePhoto launches an ACTION_GET_CONTENT chooser for all
 * types. A successful result reaches the overridden onPhotoSelected, which rejects virtual files,
 * resolves the URI to a local path or falls back to a temporary file, and then builds the
 * PhotoFile. Only files with a known image extension get a thumbnail and dates; other files are
 * still reported, with those left null.
 */
package zallatia.common.controller.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.bitmap.BitmapResizer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.service.file.FileService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFileController extends PhotoController
{
	private static final String ActivityNotFound = Dictionary.getInstance().translate("7b79a42b-a665-42ea-a4af-a3f5c026feaf", "Brak zainstalowanego mened\u017cera plik\u00f3w.", ContextType.UserMessage);
	private static final String FileTypeNotSupported = Dictionary.getInstance().translate("acbcf780-49b5-4dc4-a526-a4b98babc894", "Nieobs\u0142ugiwany typ pliku.", ContextType.UserMessage);
	private static final String SelectFileChooserTitle = Dictionary.getInstance().translate("32dfd9c3-13f5-4ced-af98-df014619344c", "Wybierz plik", ContextType.UserMessage);

	/**
	 * Lower-case extensions with their dot; createPhoto matches against them case-sensitively.
	 */
	private static final List<String> PhotoKnownFileType = new ArrayList<String>();
	
	static
	{
		PhotoKnownFileType.add(".jpeg");
		PhotoKnownFileType.add(".jpg");
		PhotoKnownFileType.add(".png");
		PhotoKnownFileType.add(".bmp");
	}
	
	public SelectFileController(IActivity activity, File directory) 
	{
		super(activity, directory);
	}	
	
	/**
	 * Tries the media DATA column for content URIs and the raw path for file URIs, then hands
	 * anything still unresolved to FileService; the result may be null.
	 */
	public String getPath(Uri uri) 
	{
		String selectedImagePath = null;
		
		if ("content".equalsIgnoreCase(uri.getScheme())) 
		{
			String[] projection = { MediaStore.Files.FileColumns.DATA };
			
			// The cast requires the IActivity to be an Activity; managedQuery leaves the cursor's
			// lifecycle to that activity, so the cursor is not closed here.
			Cursor cursor = ((Activity)_activity).managedQuery(uri, projection, null, null, null);
			if (cursor != null) 
			{
				int column_index = cursor .getColumnIndex(MediaStore.Files.FileColumns.DATA);
				// A provider without a DATA column gives index -1, which leaves the path null for
				// the FileService fallback.
				if (column_index >= 0 && cursor.moveToFirst())
					selectedImagePath = cursor.getString(column_index);
			}
		} 
		else if ("file".equalsIgnoreCase(uri.getScheme())) 
		{
			selectedImagePath = uri.getPath();
		}
		
		if (selectedImagePath == null)
			selectedImagePath = FileService.getInstance().getPath(_activity.getApplicationContext(), uri);
		
		return selectedImagePath;
	}

	
	@Override
	public void takePhoto() 
	{
		Intent photoPickerIntent = new Intent();
		// Any MIME type is accepted, unlike SelectPhotoController, which limits the picker to
		// images.
		photoPickerIntent.setType("*/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		
		try
		{
			_activity.startActivityForResult(Intent.createChooser(photoPickerIntent, SelectFileChooserTitle), 0);	
    	}
		catch (ActivityNotFoundException ex)
		{
			// The cast requires the IActivity to also be a Context.
			Toast.makeText(((Context)_activity), ActivityNotFound, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void handleCloseActivity(int requestCode, int resultCode, Intent data) throws Exception
	{
		switch (resultCode)
		{
			// Cancelled and other results are ignored, so the listener is not called for them.
			case PhotoSelect:
				Uri selectedImageUri = data.getData();
				onPhotoSelected(selectedImageUri);

				break;
		}
	}
	
	@Override
	protected void onPhotoSelected(Uri selectedFileUri) throws Exception 
	{
		// Files that FileService reports as virtual are rejected with a toast, and the listener is
		// not notified.
		if (FileService.getInstance().isVirtualFile(_activity.getApplicationContext(), selectedFileUri))
		{
			Toast.makeText(((Context)_activity), FileTypeNotSupported, Toast.LENGTH_LONG).show();
			return;
		}
		
		String selectedImagePath = getPath(selectedFileUri);
		File photoFile = null;		
		
		if (selectedImagePath != null)  
		{
			photoFile = new File(selectedImagePath);
		}
		else
		{
			// Without a resolvable path, FileService is asked for a temporary file made from the
			// URI so that there is still a File to describe.
			photoFile = FileService.getInstance().createTempFile(_activity.getApplicationContext(), selectedFileUri, "survey_temp");
		}
		
		if (photoFile != null)				
		{        		
			// Unlike the base class, this makes no copy into the controller's directory and
			// applies no size or compression parameter.
			PhotoFile photo = createPhoto(photoFile);
			
			if (photo != null)
			{
				if (_selectedPhoto != null)
					_selectedPhoto.selectedPhoto(photo, _choice);			
			}
		}

	}
	
	private PhotoFile createPhoto(File photoFile)
	{
		PhotoFile photoFileResult = null;
		
		String path = photoFile.getAbsolutePath();
		
		String fileNameWithExtension = photoFile.getName();
		long  fileSize = photoFile.length();		
		
		Bitmap thumbnail = null;
		
		String fileExtension = null;
		String fileName = null;
		
		Date orginalFileDate = null;
		Date createDate = null;
		
		// lastIndex > 0 rejects names with no dot and names whose only dot comes first:
		// "photo.jpg" gives ".jpg" and "photo", while "README" or ".nomedia" show a toast and
		// return null.
		int lastIndex = fileNameWithExtension.lastIndexOf(".");
		
		if (lastIndex > 0)
		{
			fileExtension = fileNameWithExtension.substring(lastIndex);
			fileName = fileNameWithExtension.substring(0, lastIndex);		
		}
		else
		{
			Toast.makeText(((Context)_activity), FileTypeNotSupported, Toast.LENGTH_LONG).show();			
		}
		
		if (fileExtension != null)
		{
			// An unknown extension such as ".pdf" skips decoding, so the PhotoFile has a null
			// thumbnail and null dates.
			if (PhotoKnownFileType.contains(fileExtension))
			{
		        Bitmap selectedPhoto = BitmapFactory.decodeFile(path);
		        
		        // An image that cannot be decoded leaves the thumbnail null, but its dates are
		        // still read.
		        if (selectedPhoto != null)
		        {
		        	thumbnail = BitmapResizer.resize(selectedPhoto, DefaultThumbSize);
		        	// The resizer may hand back the source bitmap itself, which must stay alive
		        	if (thumbnail != selectedPhoto)
		        	{
		        		selectedPhoto.recycle();
		        	}
		        }
				
				orginalFileDate = getOrginalFileDate(path);
				createDate = orginalFileDate;
			}

			// Here fileName is the name without its extension, unlike the base class, which keeps
			// the whole UUID name.
			photoFileResult = new PhotoFile(path, thumbnail, fileName, fileSize, fileExtension, orginalFileDate, createDate);
		}
		
		return photoFileResult;
	}	
}
