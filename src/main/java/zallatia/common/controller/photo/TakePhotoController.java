/*
 * Captures a new photo with the camera app into a MediaStore entry created beforehand, then
 * processes that entry through the base class on success or deletes it otherwise. The entry's URI
 * is kept in a field between takePhoto and the result, because the result handling reads it rather
 * than the returned intent.
 */
package zallatia.common.controller.photo;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import zallatia.common.IActivity;

import java.io.File;
import java.io.IOException;

public class TakePhotoController extends PhotoController 
{
	private static final String FileName = "photo.jpg";
	private Uri _externalContentUri;

	public TakePhotoController(IActivity activity, File dictionary) 
	{
		super(activity, dictionary);
	}

	@Override
	public void takePhoto() throws IOException 
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, FileName);

		// A null URI from insert is turned into an IOException before the camera is started.
		_externalContentUri = _activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		if (_externalContentUri == null)
			throw new IOException("Brak karty pami\u0119ci.");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, _externalContentUri);

		_activity.startActivityForResult(intent, 0);
	}

	@Override
	protected void handleCloseActivity(int requestCode, int resultCode, Intent data) throws Exception
	{

			switch (resultCode) 
			{
				case PhotoSelect:
					// On success the MediaStore entry is kept, and onPhotoSelected writes a
					// further processed copy into the directory.
					onPhotoSelected(_externalContentUri);
					
					break;
				default:
					// No photo was taken, so the empty entry inserted by takePhoto is removed.
					if (_externalContentUri != null)
						_activity.getContentResolver().delete(_externalContentUri, null, null);

					break;
			}
			
	}
}
