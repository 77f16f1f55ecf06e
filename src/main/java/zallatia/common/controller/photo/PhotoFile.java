/*
 * Value object that describes one stored photo or file. Its path, thumbnail, name, size, type and
 * dates are fixed at construction, while callers may change its tag, compression format and
 * persisted flag later.
 */
package zallatia.common.controller.photo;

import android.graphics.Bitmap;

import zallatia.common.Date;

import java.util.ArrayList;
import java.util.List;

public class PhotoFile
{		
	protected Object _tag;
	protected Bitmap.CompressFormat _compressFormat = Bitmap.CompressFormat.JPEG;
	
	protected final Bitmap _thumbnail;
	protected final String _path;

	protected final String _fileName;
	protected final long _fileSize;
	protected final String _fileType;
	
	protected final Date _fileLastModifiedDate;
	private final Date _createDate;
	
	/**
	 * Starts false; only setPresisted changes it.
	 */
	protected boolean _isPresisted;
	
	/**
	 * Extensions recognised by isPhotoFile, in lower case and with the leading dot.
	 */
	private static List<String> PhotoFileTypes = new ArrayList<String>();
	
	static
	{
	  PhotoFileTypes.add(".jpeg");
	  PhotoFileTypes.add(".jpg");
	  PhotoFileTypes.add(".png");
	  PhotoFileTypes.add(".bmp");
	}

	public PhotoFile(String path, Bitmap thumbnail, String fileName, long fileSize, String fileType, Date fileLastModifiedDate, Date createDate)
	{
		_path = path;
		_thumbnail = thumbnail;
		
		_fileName = fileName;
		_fileSize = fileSize;
		_fileType = fileType;
		_fileLastModifiedDate = fileLastModifiedDate;
		
		_createDate = createDate;
	}
	
	public Bitmap.CompressFormat getCompressFormat()
	{
		return _compressFormat;
	}
	
	public void setCompressFormat(Bitmap.CompressFormat compressFormat)
	{
		_compressFormat = compressFormat;
	}

	public Date getCreateDate()
	{
		return _createDate;
	}	
	
	public String getFileName()
	{
		return _fileName;
	}
	
	public long getFileSize()
	{
		return _fileSize;
	}
	
	public String getFileType()
	{
		return _fileType;
	}
	
	public Date getLastModificationDate()
	{
		return _fileLastModifiedDate;
	}
	
	
	public String getPath() 
	{
		return _path;
	}
		
	public Object getTag()
	{
		return _tag;
	}
	
	public void setTag(Object tag)
	{
		_tag = tag;
	}
	
	public Bitmap getThumbnail()
	{
		return _thumbnail;
	}	
	
	public boolean isPhotoFile()
	{
		// Exact, case-sensitive match on the stored type: ".jpg" is true, but ".JPG" and "jpg" are
		// false. PhotoController always stores ".jpg", so its photos pass.
		boolean result = PhotoFileTypes.contains(_fileType);
		return result;		
	}
	
	public boolean isPresisted()
	{
		return _isPresisted;
	}
	
	public void setPresisted(boolean isPresisted)
	{
		_isPresisted = isPresisted;
	}
}
