/*
 * Wraps a buffered socket stream for the replication protocol, reading single bytes, exact-length
 * blocks into a ByteArrayBuffer or a file, and byte runs ending at a delimiter. Every read feeds
 * calculateReadBytes, which keeps the running total for getBytesRead and, once at least a second
 * has passed since the last report, sends a bytes-per-second figure to Traffic.
 */
package zallatia.replication;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class InputStream
{

	/**
	 * Nanoseconds in one second, compared against System.nanoTime differences.
	 */
	public static final long BILLION = 1000000000;

	public InputStream(BufferedInputStream stream, @NonNull Traffic traffic)
	{
		_stream = stream;
		_traffic = traffic;
		_lastTime = System.nanoTime();
	}

	public long getBytesRead()
	{
		return _bytesRead;
	}

	public int read() throws IOException
	{
		// An end-of-stream -1 is still counted as one byte.
		int readed = _stream.read();
		calculateReadBytes(1);
		return readed;
	}

	public int readBuffer(Integer length, ByteArrayBuffer buffer) throws IOException, ReplicationException
	{
		buffer.clear();
		int bytesReaded = 0;
		int resultLength = 0;
		int bufferLength = length.intValue() - bytesReaded;

		byte[] tmpBuffer = buffer.buffer();
		int minLen = tmpBuffer.length;

		// The whole block must fit in the buffer's backing array; a larger length fails with
		// BadResponseError before anything is read.
		if (length.intValue() > minLen)
			throw new ReplicationException(Dictionary.getInstance().translate(
					"e3895c69-877f-45ee-9efe-9c42e0e67f78", "Zbyt mały bufor dla odczytu danych.", ContextType.Error),
					ReplicationState.BadResponseError);

		while (bytesReaded < length.intValue())
		{
			// Requests only the bytes still missing: for length 10, a first read of 4 leaves 6 to
			// ask for next.
			minLen = Math.min(bufferLength, minLen);
			resultLength = _stream.read(tmpBuffer, bytesReaded, minLen);
			if (resultLength == -1)
				throw new ReplicationException(Dictionary.getInstance().translate(
						"176c4556-bfdf-452c-945b-01c9a7356fe3", "Nieoczekiwany koniec strumienia.", ContextType.Error),
						ReplicationState.ComunicationError);
			bytesReaded += resultLength;
			bufferLength = length.intValue() - bytesReaded;
			calculateReadBytes(resultLength);
		}

		// Makes the visible length exactly the bytes read; a length of 0 yields an empty buffer.
		buffer.setLength(bytesReaded);
		return bytesReaded;
	}

	public int readBufferToFile(File file, Integer length, ByteArrayBuffer buffer) throws IOException, ReplicationException
	{
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		int bytesReaded = 0;
		int resultLength = 0;
		int bufferLength = length.intValue() - bytesReaded;

		byte[] tmpBuffer = buffer.buffer();
		int minLen = tmpBuffer.length;

		try
		{
			// Each chunk reuses the array from offset 0, so the file may be larger than the
			// buffer; the file is truncated when opened and closed in finally, keeping partial
			// content if reading fails.
			while (bytesReaded < length.intValue())
			{
				buffer.clear();
				minLen = Math.min(bufferLength, minLen);
				resultLength = _stream.read(tmpBuffer, 0, minLen);
				if (resultLength == -1)
					throw new ReplicationException(Dictionary.getInstance().translate(
							"176c4556-bfdf-452c-945b-01c9a7356fe3", "Nieoczekiwany koniec strumienia.", ContextType.Error),
							ReplicationState.ComunicationError);
				fileOutputStream.write(tmpBuffer, 0, resultLength);
				bytesReaded += resultLength;
				bufferLength = length.intValue() - bytesReaded;
				calculateReadBytes(resultLength);
			}
		}
		finally
		{
			fileOutputStream.close();
		}
		return bytesReaded;
	}

	public int readUntil(byte sign, ByteArrayBuffer buffer, int dataLength, int readEnd) throws IOException,
			ReplicationException
	{
		int allreaded = 0;
		int b;
		do
		{
			b = _stream.read();
			// dataLength is a local copy counted against readEnd: with dataLength 8, readEnd 10
			// and input ab|, reading stops after b and returns 2, leaving the separator unread.
			++dataLength;
			++allreaded;
			// When found, the delimiter is consumed and counted but not stored.
			if (b != sign)
			{
				buffer.append(b);
			}

			if (b == -1)
			{
				throw new ReplicationException(Dictionary.getInstance().translate(
						"176c4556-bfdf-452c-945b-01c9a7356fe3", "Nieoczekiwany koniec strumienia.", ContextType.Error),
						ReplicationState.ComunicationError);
			}
		} while (b != sign && (readEnd > dataLength));

		calculateReadBytes(allreaded);

		return allreaded;
	}

	public int readUntil(int b, byte sign, ByteArrayBuffer buffer, int dataLength, int readEnd)
			throws ReplicationException, IOException
	{
		// This byte was read by the caller, so it is stored but not counted in the result or in
		// traffic.
		buffer.append(b);

		int allreaded = 0;

		// Checked before reading, so nothing is read if readEnd is already reached.
		while (b != sign && (readEnd > dataLength))
		{
			b = _stream.read();
			++allreaded;
			++dataLength;
			if (b != sign)
			{
				buffer.append(b);
			}

			if (b == -1)
			{
				throw new ReplicationException(Dictionary.getInstance().translate(
						"346ab1a7-98b7-4441-a307-672ce564cc83", "Nieoczekiwany koniec strumienia danych.",
						ContextType.Error),
				ReplicationState.ComunicationError);
			}
		}

		calculateReadBytes(allreaded);

		return allreaded;
	}

	public int readUntil(byte sign, ByteArrayBuffer buffer) throws IOException, ReplicationException
	{
		int allreaded = 0;
		int b;
		do
		{
			// No limit here: reads until the delimiter, appending to whatever the buffer already
			// holds.
			b = _stream.read();
			++allreaded;
			if (b != sign)
			{
				buffer.append(b);
			}

			if (b == -1)
			{
				throw new ReplicationException(Dictionary.getInstance().translate(
						"176c4556-bfdf-452c-945b-01c9a7356fe3", "Nieoczekiwany koniec strumienia.", ContextType.Error),
						ReplicationState.ComunicationError);
			}
		} while (b != sign);

		calculateReadBytes(allreaded);

		return allreaded;
	}

	private void calculateReadBytes(long allreaded)
	{
		long currTime = System.nanoTime();
		_bytesRead += allreaded;
		_lastReadBytes += allreaded;
		long timeDiff = currTime - _lastTime;

		if (timeDiff >= BILLION)
		{
			// The check above keeps the divisor at least 1, and integer division truncates it:
			// 3,000,000 bytes over 1.5 s gives 3,000,000 / 1.
			long bytesReadedPerSecond = (_lastReadBytes / (timeDiff / BILLION));
			// Only the interval counter resets; _bytesRead keeps the session total.
			_lastReadBytes = 0;

			_lastTime = currTime;
			_traffic.onSentReceivedBytes(bytesReadedPerSecond);
		}
	}

	private final Traffic _traffic;
	private final BufferedInputStream _stream;

	private long _lastTime;
	private long _lastReadBytes;
	private long _bytesRead;
}
