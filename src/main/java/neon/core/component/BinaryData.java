/*
 * Holds an id, a file type and a byte array set once in the constructor. getData returns the very
 * array passed in, not a copy.
 */
package neon.core.component;

public class BinaryData
{
	private final int _binaryDataId;
	
	private final byte[] _data;
	
	private final String _fileType;

	public BinaryData(int binaryDataId, byte[] data, String fileType)
	{
		_binaryDataId = binaryDataId;
		_data = data;
		_fileType = fileType;
	}
	
	public int getBinaryDataId()
	{
		return _binaryDataId;
	}

	public byte[] getData()
	{
		return _data;
	}

	public String getFileType()
	{
		return _fileType;
	}
}
