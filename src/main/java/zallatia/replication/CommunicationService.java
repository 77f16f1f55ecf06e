/*
 * Manages one socket connection for replication. open gets the socket from SocketProvider, applies
 * the configured buffer sizes and receive timeout, and wraps the socket streams in this package's
 * OutputStream and InputStream, which report to the same Traffic. Messages go out as a decimal
 * byte length, a colon and the payload; readResponseType reads such a length back into the shared
 * buffer and hands it to Response. Reading and sending rely on open having succeeded first.
 */
package zallatia.replication;

import android.content.Context;

import zallatia.common.CharsetEncoder;
import zallatia.replication.util.ReplicationBufferedOutputStream;
import zallatia.replication.util.ReplicationOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

import org.apache.http.util.ByteArrayBuffer;

public class CommunicationService
{
	/**
	 * The buffer is reused for every response length, so its contents change on each
	 * readResponseType call.
	 */
	public CommunicationService(ByteArrayBuffer buffer, Traffic traffic)
	{
		_buffer = buffer;
		_traffic = traffic;
	}

	public void close() throws IOException
	{
		// Guarded by the socket, so a second close does nothing; the stream fields are kept, so
		// the byte counters still report the last session.
		if (_socket != null)
		{
			if (_outputStream != null)
				_outputStream.close();
			_socket.close();

			_socket = null;
		}
	}

	public void flush() throws IOException
	{
		if (_outputStream != null)
		{
			_outputStream.flush();
		}
	}

	public long getBytesRead()
	{
		return _inputStream == null ? 0 : _inputStream.getBytesRead();
	}

	public long getBytesSent()
	{
		return _outputStream == null ? 0 : _outputStream.getBytesSent();
	}

	public InputStream getInputStream()
	{
		return _inputStream;
	}

	public OutputStream getOutputStream()
	{
		return _outputStream;
	}

	public void open(ReplicationConfig replicationConfig, Context context) throws ReplicationException
	{
		try
		{
			String replicationAddress = replicationConfig.getAddress();
			int port = replicationConfig.getPort();
			SocketProvider sp = new SocketProvider();
			_socket = sp.getSocket(replicationAddress, port, context);

			_socket.setReceiveBufferSize(replicationConfig.getReceiveBufferSize());
			_socket.setSendBufferSize(replicationConfig.getSendBufferSize());
			_socket.setSoTimeout(replicationConfig.getReceiveTimeout());

			ReplicationOutputStream networkOutputStream = new ReplicationBufferedOutputStream(_socket.getOutputStream());

			_outputStream = new OutputStream(networkOutputStream, _traffic);
			_inputStream = new InputStream(new BufferedInputStream(_socket.getInputStream()), _traffic);
		} catch (Exception ex)
		{
			// The cause, not the exception itself, is inspected: a wrapped CertificateException
			// maps to CertificateError, anything else to ConnectionError.
			Throwable e = ex.getCause();
			if (e instanceof CertificateException)
				throw new ReplicationException("Certificate error.", ex, ReplicationState.CertificateError);

			throw new ReplicationException("Connection error.", ex, ReplicationState.ConnectionError);
		}
	}

	public ProtocolSettings.ResponseType readResponseType(Response response) throws ReplicationException, NumberFormatException
	{
		try
		{
			// Cleared first because readUntil appends; the colon is not stored, so input 125:
			// leaves 125 in the buffer and rowLength is 125.
			_buffer.clear();
			_inputStream.readUntil((byte) ':', _buffer);
			Integer rowLength = IntegerParser.getIntValue(_buffer.buffer(), 0, _buffer.length());
			return response.parseResponseType(rowLength);
		}
		catch (OutOfMemoryError e)
		{
			throw new ReplicationException("Not enough memory error.", ReplicationState.SystemError);
		}
		catch (SocketTimeoutException e)
		{
			throw new ReplicationException("Time out error.", ReplicationState.TimeOutError);
		}
		catch (ReplicationException rex)
		{
			// Rethrown unchanged so a state set lower down, such as end of stream, is not replaced
			// by the generic read error.
			throw rex;
		}
		catch (Exception ex)
		{
			throw new ReplicationException("Read error.", ex, ReplicationState.ComunicationError);
		}
	}

	public void sendLine(Message message) throws ReplicationException
	{
		sendLine(message, true);
	}

	public void sendLine(Message message, boolean sendLenghtInfo) throws ReplicationException
	{
		try
		{
			Integer length = message.getBufferLength();
			if (sendLenghtInfo)
			{
				// The reused builder is reset for each prefix; a 5-byte message goes out as 5:
				// followed by its 5 bytes.
				_builder.setLength(0);
				_builder.append(length.toString());
				_builder.append(':');
				byte[] buffer = CharsetEncoder.encode(_builder.toString());
				_outputStream.send(buffer);
			}
			_outputStream.send(message.getBuffer(), 0, length);
			// Cleared only after both parts were sent, so a failed send leaves the message content
			// in place.
			message.clear();
		}
		catch (Exception ex)
		{
			throw new ReplicationException("Send error.", ex, ReplicationState.ComunicationError);
		}
	}

	final StringBuilder _builder = new StringBuilder();
	private final ByteArrayBuffer _buffer;
	private final Traffic _traffic;
	private Socket _socket;
	private OutputStream _outputStream;
	private InputStream _inputStream;
}
