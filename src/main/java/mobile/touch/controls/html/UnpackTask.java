package mobile.touch.controls.html;

import android.content.Context;
import android.os.AsyncTask;

import zallatia.common.IActivity;
import zallatia.common.files.ExternalFileManager;

import java.io.File;

/**
 * AsyncTask implementation for unpacking HTML archive content. Result of this operation is HTML index file.
 */
public class UnpackTask extends AsyncTask<File, Void, File> 
{
	
	private final HTMLView _htmlView;
	
	public UnpackTask(HTMLView htmlView)
	{
		this._htmlView = htmlView;
	}
	
	/**
	 * 
	 * @param binaryName Binary name of HTML archive
	 * @return Reference to the temporary directory where the content of the archive will be unpacked
	 */
	private static File getTmpHtmlDirectory(String binaryName)
	{	
		File tmpHtmlDirectory = ExternalFileManager.getInstance().getDirectory("html");
		return tmpHtmlDirectory;
	}
	
	/**
	 * 
	 * @param htmlArchiveFile HTML archive file
	 * @return null, if HTML archive content were not unpacked to the temporary directory,
	 *			otherwise reference to the temporary directory where the content of the archive is unpacked
	 */
	private static File unpackArchiveContent(File htmlArchiveFile)
	{
		ExternalFileManager externalFileManager = ExternalFileManager.getInstance();
		String htmlArchiveFileName = htmlArchiveFile.getName();
		String htmlArchiveFileNameWithoutExtension = htmlArchiveFileName.replace(".zip", "");
		File tmpHtmlDirectory = externalFileManager.getDirectory("html/" + htmlArchiveFileNameWithoutExtension);
		File tmpUnpackedHtmlDirectory = externalFileManager.unpackZIP(htmlArchiveFile, tmpHtmlDirectory) ? tmpHtmlDirectory : null;
		return tmpUnpackedHtmlDirectory;
	}
	
	/**
	 * 
	 * @param context Context used to access the assets
	 * @param jsApiDirectory Directory the JS API is copied into
	 * @return true if the JS API was copied successfully
	 */
	private static boolean unpackJSAPI(Context context, File jsApiDirectory)
	{
		ExternalFileManager externalFileManager = ExternalFileManager.getInstance();
		boolean result = externalFileManager.copyDirectoryFromAssets(context, "abs", jsApiDirectory);
		return result;
	}
	
	@Override
	protected File doInBackground(File... htmlArchiveFiles) 
	{
		File indexhtmlFile = null;
		
		if ((htmlArchiveFiles != null) && (htmlArchiveFiles.length > 0))
		{
			File htmlArchiveFile = htmlArchiveFiles[0];
			File tmpHtmlDirectory = unpackArchiveContent(htmlArchiveFile);
			if ((tmpHtmlDirectory != null) && unpackJSAPI(_htmlView.getContext(), tmpHtmlDirectory))
			{
				indexhtmlFile = new File(tmpHtmlDirectory, "index.html");
				if (!indexhtmlFile.exists())
				{
					indexhtmlFile = null;
				}
			}
		}
		
		return indexhtmlFile;
	}

	@Override 
	protected void onCancelled(File uri)
	{
		this.handleUnpackFinish(null);
	}
	
	@Override
	protected void onPostExecute(File unpackedIndexFile)
	{
		this.handleUnpackFinish(unpackedIndexFile);
	}
	
	@Override
	protected void onPreExecute()
	{
		IActivity activity = ((IActivity)_htmlView.getContext());
		activity.showProgress();
	}
	
	private void handleUnpackFinish(File unpackedIndexFile)
	{
		IActivity activity = ((IActivity)_htmlView.getContext());
		activity.dismissProgress();
		_htmlView.onHTMLArchiveUnpacked(unpackedIndexFile);
	} 
	
}
