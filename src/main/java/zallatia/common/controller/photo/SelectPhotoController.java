/*
 * Picks an existing image through a system chooser limited to image MIME types and, on a
 * successful result, runs it through the base class's resize, rotate and save steps.
 */
package zallatia.common.controller.photo;

import android.content.Intent;
import android.net.Uri;

import zallatia.common.IActivity;

import java.io.File;

public class SelectPhotoController extends PhotoController
{
	public SelectPhotoController(IActivity activity, File directory) 
	{
		super(activity, directory);
	}
	
	@Override
	public void takePhoto() 
	{
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType(MIMEType);
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		
		_activity.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 0);	
	}

	@Override
	protected void handleCloseActivity(int requestCode, int resultCode, Intent data) throws Exception
	{
		switch (resultCode)
		{
			// Only RESULT_OK is handled, so a cancelled pick never reaches the listener.
			case PhotoSelect:
				Uri selectedImageUri = data.getData();

				onPhotoSelected(selectedImageUri);
				
				break;
		}
	}
}
