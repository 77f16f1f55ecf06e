/*
 * Assembles replication message bytes in a caller-supplied ByteArrayBuffer, which
 * CommunicationService.sendLine later sends and clears. Text and byte arrays are encoded with
 * CharsetEncoder and by default get a byte-length prefix and colon, so values containing the '|'
 * separator stay readable; numbers, dates and flags are written bare. buildRowMessage turns a
 * '|'-separated text row into this layout, while sendRowMessage builds a row from an SQLite
 * statement and writes it straight to the OutputStream given by setOutputStream, which must be set
 * first.
 */
package zallatia.replication;

import zallatia.common.CharsetEncoder;
import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.files.ExternalFileManager;
import zallatia.sqlite3.SQLite3;

import java.io.File;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class Message
{
	/**
	 * Each append returns the bytes written, which sendRowMessage sums into the row length.
	 */
	public int append(boolean value)
	{
		_buffer.append(value ? (byte) '1' : (byte) '0');
		return 1;
	}

	public int append(byte value)
	{
		_buffer.append(value);
		return 1;
	}

	public int append(byte[] value)
	{
		return append(value, true);
	}

	public int append(byte[] value, boolean withLength)
	{
		int result = 0;

		if (withLength)
		{
			// The prefix counts bytes: a 3-byte array becomes 3: plus the bytes, returning 5.
			int length = value.length;
			String valueLength = Integer.toString(length);
			byte[] buffer = CharsetEncoder.encode(valueLength);
			result += append(buffer, false);
			result += append(COLON);
		}

		_buffer.append(value, 0, value.length);
		result += value.length;

		return result;
	}

	public int append(Date value)
	{
		String valueInfo = SqlDateFormatter.format(value);
		byte[] buffer = CharsetEncoder.encode(valueInfo);
		_buffer.append(buffer, 0, buffer.length);
		return buffer.length;
	}

	public int append(Float value)
	{
		String valueInfo = value.toString();
		byte[] buffer = CharsetEncoder.encode(valueInfo);
		_buffer.append(buffer, 0, buffer.length);
		return buffer.length;
	}

	public int append(Integer value)
	{
		String valueInfo = value.toString();
		byte[] buffer = CharsetEncoder.encode(valueInfo);
		_buffer.append(buffer, 0, buffer.length);
		return buffer.length;
	}

	public int append(String value)
	{
		return append(value, true);
	}

	public int append(String value, boolean withLength)
	{
		int result = 0;

		// Encoded before measuring, so the prefix is the byte count, not the character count.
		byte[] buffer = CharsetEncoder.encode(value);
		if (withLength)
		{
			int valueLength = buffer.length;
			String lengthAsString = Integer.toString(valueLength);
			byte[] tmpBuffer = CharsetEncoder.encode(lengthAsString);
			result += append(tmpBuffer, false);
			result += append(COLON);
		}
		result += append(buffer, false);

		return result;
	}

	public void appendColumnSeparator()
	{
		append(separator);
	}

	public void appendCommandPrefix()
	{
		append(commandNumber);
	}

	public void buildRowMessage(List<ProtocolSettings.ReplicationTypes> list, String values) throws ReplicationException
	{
		// position is a cursor into values; every column in the list gets a '|' prefix even after
		// the input runs out, so the column count stays fixed.
		int position = 0;
		int length = values.length();
		int columnCount = list.size();
		for (int i = 0; i < columnCount; i++)
		{
			setMessagePreffix(i);
			if (position < length)
			{
				// A separator at the cursor marks an empty column, so only its prefix is written.
				if (values.charAt(position) == COLUMN_SEPARATOR)
				{
					++position;
				} else
				{
					ProtocolSettings.ReplicationTypes columnType = list.get(i);
					if (columnType == ProtocolSettings.ReplicationTypes.C || columnType == ProtocolSettings.ReplicationTypes.Y)
					{
						int index = values.indexOf(COLON, position);
						if (index > 0)
						{
							String rowLengthAsString = values.substring(position, index);
							int rowLength = Integer.parseInt(rowLengthAsString);
							position = index + 1;
							// The input length counts characters; append then writes the encoded
							// byte length.
							String valueForAppend = values.substring(position, position + rowLength);

							this.append(valueForAppend);

							position += rowLength + 1;
						} else
						{
							// Without a colon only the first column may fall back to a plain value
							// up to the next separator; later columns fail with
							// IllegalArgumentCount.
							if (i == 0)
							{
								int lastIndex = values.indexOf(COLUMN_SEPARATOR, position);
								if (lastIndex > 0)
								{
									String value = values.substring(position, lastIndex);
									this.append(value);
									position = lastIndex + 1;
								} else
								{
									String value = values.substring(position);
									this.append(value);
									position = length;
								}
							} else
								throw new ReplicationException(Dictionary.getInstance().translate(
										"53d775df-f65b-44c1-b7f6-08843c87bac0", "Illegal argument count.",
										ContextType.Error), ReplicationState.IllegalArgumentCount);
						}
					} else
					{
						// Other types take the raw text up to the next separator, or to the end.
						int index = values.indexOf(COLUMN_SEPARATOR, position);
						if (index > 0)
						{
							String value = values.substring(position, index);
							this.append(value, false);
							position = index + 1;
						} else
						{
							String value = values.substring(position);
							this.append(value, false);
							position = length;
						}
					}
				}
			}
		}
	}

	public void clear()
	{
		_buffer.clear();
	}

	public byte[] getBuffer()
	{
		return _buffer.buffer();
	}

	public int getBufferLength()
	{
		return _buffer.length();
	}

	public void sendRowMessage(SynchTableInfo synchTableInfo, List<ProtocolSettings.ReplicationTypes> tableColumnsTypeList,
			int sqliteStmt, Integer multimediaColumnIndex, List<Integer> columnsIndexUniqueKey,
			ExternalFileManager externalFileManager, File directory)
		throws Exception
	{
		// The row is built in _buffer first so its total length is known before anything is sent.
		boolean containsMultimedia = synchTableInfo.containsMultimedia();
		int dataRowLength = 0;
		_buffer.clear();
		_keyBuilder.setLength(0);
		int index = -1;
		int tableColumnsTypeListCount = tableColumnsTypeList.size();
		int fileLength = 0;
		File file = null;
		byte[] lenBuffer = null;

		for (int columnIndex = 0; columnIndex < tableColumnsTypeListCount; columnIndex++)
		{
			dataRowLength += setMessagePreffix(columnIndex);

			boolean isNull = _database.isNull(sqliteStmt, columnIndex);

			switch (tableColumnsTypeList.get(columnIndex))
			{
				case B:
				case F:
				case I:
				{
					if (!isNull)
					{
						String value = _database.getStringValue(sqliteStmt, columnIndex);
						byte[] buffer = CharsetEncoder.encode(value);
						dataRowLength += append(buffer, false);
						// For multimedia tables, values of unique-key columns are joined with '_'
						// into the file name looked up later.
						if (containsMultimedia
								&& columnsIndexUniqueKey.contains(columnIndex))
						{
							_keyBuilder.append(value);
							_keyBuilder.append('_');
						}
					}
				}
					break;
				case C:
				{
					if (!isNull)
					{
						byte[] value = _database.getByteValue(sqliteStmt, columnIndex);
						dataRowLength += append(value);

						if (containsMultimedia
								&& columnsIndexUniqueKey.contains(columnIndex))
						{
							String tmpValue = CharsetEncoder.decode(value);
							_keyBuilder.append(tmpValue);
							_keyBuilder.append('_');
						}
					}
				}
					break;

				case D:
				{
					if (!isNull)
					{
						byte[] value = _database.getByteValue(sqliteStmt, columnIndex);
						dataRowLength += append(value, false);
						if (containsMultimedia
								&& columnsIndexUniqueKey.contains(columnIndex))
						{
							String tmpValue = CharsetEncoder.decode(value);
							_keyBuilder.append(tmpValue);
							_keyBuilder.append('_');
						}
					}
				}
					break;

				case Y:
				{
					// The multimedia column is not read from the statement; the position after its
					// separator is kept so the file can be spliced in there.
					if (containsMultimedia && multimediaColumnIndex == columnIndex)
					{
						index = _buffer.length();
						continue;
					} else
					{
						if (!isNull)
						{
							byte[] value = _database.getByteValue(sqliteStmt, columnIndex);
							dataRowLength += append(value);
						}
					}
				}
					break;

				default:
				{
					throw new ReplicationException(Dictionary.getInstance().translate(
							"0c20bf4c-5356-454f-b133-c940ee9aa627", "Unknown type.", ContextType.Error));
				}
			}
		}

		// index stays -1 unless the multimedia column was seen, and is then at least 1 because of
		// that column's separator.
		if (index > 0)
		{
			// Dropping the trailing '_' requires at least one non-null unique-key column.
			_keyBuilder.deleteCharAt(_keyBuilder.length() - 1);
			String tmpFileName = _keyBuilder.toString();
			file = externalFileManager.getFileByFileName(directory, tmpFileName);
			if (file != null)
			{
				fileLength = (int) file.length();
				String valueLength = Integer.toString(fileLength);
				lenBuffer = CharsetEncoder.encode(valueLength);
				// Adds the file length digits plus the colon, then the file itself: a 2048-byte
				// file adds 5 + 2048; if no file is found, nothing is added.
				dataRowLength += lenBuffer.length + 1;
			}
			dataRowLength += fileLength;
		}

		String stringLength = Integer.toString(dataRowLength);
		byte[] rowLength = CharsetEncoder.encode(stringLength);
		// The row length prefix counts every byte sent after its colon, including any spliced
		// file.
		_stream.send(rowLength);
		_stream.send(COLON);
		byte[] buffer = _buffer.buffer();
		int bufLength = _buffer.length();

		if (index > 0)
		{
			// Sends the columns before the multimedia one, then its length and file through a 6
			// MiB buffer created once and reused, then the rest.
			_stream.send(buffer, 0, index);
			if (file != null)
			{
				_stream.send(lenBuffer, 0, lenBuffer.length);
				_stream.send(COLON);
				if (_fileBuffer == null)
					_fileBuffer = new ByteArrayBuffer(6 * 1024 * 1024);

				_stream.sendFile(file, _fileBuffer);
			}
			_stream.send(buffer, index, (bufLength - index));

		} else
		{
			_stream.send(buffer, 0, bufLength);
		}
	}

	public void setOutputStream(OutputStream stream)
	{
		_stream = stream;
	}

	public Message(ByteArrayBuffer buffer)
	{
		_database = SQLite3.getInstance();
		_buffer = buffer;
		// Clearing here keeps leftover bytes in the shared buffer from being sent.
		_buffer.clear();
	}

	private int setMessagePreffix(int columnIndex)
	{
		int result = 0;

		// Every column, the first included, is preceded by one '|' byte, so this returns 1.
		if (columnIndex == 0)
			result += append(separator);
		else result += append(separator);

		return result;
	}

	private static final byte COLON = ':';
	private static final byte COLUMN_SEPARATOR = '|';
	private final StringBuilder _keyBuilder = new StringBuilder();
	final byte separator = '|';
	final byte commandNumber = '#';
	private OutputStream _stream;
	private final ByteArrayBuffer _buffer;
	private final SQLite3 _database;
	private ByteArrayBuffer _fileBuffer;
}
