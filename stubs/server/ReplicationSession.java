// Stand-in for one connection of the vendor's replication server: the app's length-prefixed protocol over TLS, answered from the Store. Without multimedia (connection quality 0) the multimedia column of a SynchTable.ContainMultimedia table comes down empty.
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ReplicationSession implements Runnable
{
	/** Rows of these tables go only to their own user. */
	private static final String UserTable = "dbo_AppUser";
	/** App parameter values set at the user level (ParameterDefinitionLevelTypeId 4) go only to that user (LevelElementId). */
	private static final String UserParameterTable = "dbo_AppParameterValue";

	private static final int Ok = 0;
	private static final int AuthenticationError = 3;
	private static final int UnknownDataProtocol = 4;
	private static final int UnknownCommunicationProtocol = 5;
	private static final int CommandUnknown = 100;
	private static final int IllegalArgumentType = 106;

	private final Store _store;
	private final Socket _socket;
	private InputStream _in;
	private OutputStream _out;
	private String _identity;
	private boolean _isEmptyDatabase;
	private boolean _isMultimedia;
	private Integer _identityId;
	private Integer _synchronizationId;
	private int _uploaded;
	private int _downloaded;

	/**
	 * Reads the values of one record from a position that stands on a '|': "len:bytes" for C and
	 * Y, plain text up to the next '|' for the other types, nothing for NULL.
	 */
	static class RowReader
	{
		private final byte[] _data;
		private int _position;

		RowReader(byte[] data, int position)
		{
			_data = data;
			_position = position;
		}

		boolean atEnd()
		{
			return _position >= _data.length;
		}

		byte[] next(char type) throws IOException
		{
			if (atEnd())
				return null;
			if (_data[_position] != '|')
				throw new IOException("Column separator expected at " + _position);
			_position++;
			if (atEnd() || _data[_position] == '|')
				return null;
			int end;
			if (type == 'C' || type == 'Y')
			{
				int colon = indexOf(':', _position);
				int length = Integer.parseInt(new String(_data, _position, colon - _position, StandardCharsets.US_ASCII));
				_position = colon + 1;
				end = _position + length;
				if (end > _data.length)
					throw new IOException("Value longer than its record");
			}
			else
			{
				end = indexOf('|', _position);
				if (end < 0)
					end = _data.length;
			}
			byte[] result = java.util.Arrays.copyOfRange(_data, _position, end);
			_position = end;
			return result;
		}

		String nextText(char type) throws IOException
		{
			byte[] value = next(type);
			return value == null ? null : new String(value, StandardCharsets.UTF_8);
		}

		private int indexOf(char c, int from)
		{
			for (int i = from; i < _data.length; i++)
			{
				if (_data[i] == c)
					return i;
			}
			return -1;
		}
	}

	public ReplicationSession(Store store, Socket socket)
	{
		_store = store;
		_socket = socket;
	}

	@Override
	public void run()
	{
		try (Socket socket = _socket)
		{
			_in = new BufferedInputStream(socket.getInputStream());
			_out = new BufferedOutputStream(socket.getOutputStream());
			if (connect())
			{
				while (command())
				{
				}
			}
			System.out.println("replication: " + (_identity == null ? "refused" : _identity) + ", uploaded " + _uploaded + ", downloaded " + _downloaded + " rows");
		}
		catch (Exception ex)
		{
			System.out.println("replication ended: " + ex);
		}
	}

	private boolean connect() throws Exception
	{
		byte[] header = new byte[4];
		readFully(header);
		String protocol = new String(header, StandardCharsets.US_ASCII);
		if (!protocol.startsWith("02") || !protocol.endsWith("10"))
			return sendError(protocol.startsWith("02") ? UnknownCommunicationProtocol : UnknownDataProtocol);
		byte[] record = readRecord();
		if (!commandName(record).equals("connection"))
			return sendError(CommandUnknown);
		RowReader reader = new RowReader(record, "#connection".length());
		List<String> values = new ArrayList<>();
		for (char type : "CCCCCCCCBCCIICICC".toCharArray())
			values.add(reader.nextText(type));
		String login = values.get(6);
		_isEmptyDatabase = "1".equals(values.get(8));
		_isMultimedia = "1".equals(values.get(11));
		String serviceLogin = values.get(10);
		Store.User user = _store.authenticate(login, values.get(7));
		if (user == null)
			return sendError(AuthenticationError);
		_identity = user.IsSuperUser && serviceLogin != null && !serviceLogin.isEmpty() ? serviceLogin : user.Login;
		Store.User identity = _store.findUser(_identity, false);
		_identityId = identity == null ? null : identity.PartyRoleId;
		synchronized (_store)
		{
			_store.execute("insert into srv_Synchronization (DeviceNumber, Login, StartDate) values (?, ?, ?)", values.get(0), user.Login, Store.now());
			_synchronizationId = ((Number) _store.query("select last_insert_rowid()").get(0)[0]).intValue();
		}
		sendError(Ok);
		return true;
	}

	private boolean command() throws Exception
	{
		byte[] record = readRecord();
		String name = commandName(record);
		switch (name)
		{
			case "getSynchronizationInfo":
				String previous = new String(record, name.length() + 2, Math.max(0, record.length - name.length() - 2), StandardCharsets.US_ASCII);
				boolean isCommitted = !previous.isEmpty() && !_store.query("select 1 from srv_Synchronization where SynchronizationId = ? and UploadCommitted = 1", Integer.parseInt(previous)).isEmpty();
				send("#synchronizationInfo|" + _synchronizationId + "|" + (isCommitted ? 1 : 0));
				_out.flush();
				return true;
			case "upload":
				return upload();
			case "prepareDownload":
				return download();
			case "endConnection":
			case "errorState":
				return false;
			default:
				return sendError(CommandUnknown);
		}
	}

	private boolean upload() throws Exception
	{
		synchronized (_store)
		{
			Connection connection = _store.getConnection();
			boolean isCommitted = false;
			String started = Store.now();
			connection.setAutoCommit(false);
			try
			{
				while (true)
				{
					byte[] record = readRecord();
					String name = commandName(record);
					if (name.equals("endUpload"))
						break;
					if (name.equals("errorState"))
						return false;
					if (!name.equals("insert") && !name.equals("update") && !name.equals("delete"))
						return sendError(CommandUnknown);
					if (!uploadSection(connection, name, record))
						return false;
				}
				lockUploadedDocuments(started);
				listExecutedActivities(started);
				_store.execute("update srv_Synchronization set UploadCommitted = 1 where SynchronizationId = ?", _synchronizationId);
				connection.commit();
				isCommitted = true;
			}
			finally
			{
				if (!isCommitted)
					connection.rollback();
				connection.setAutoCommit(true);
			}
		}
		return sendError(Ok);
	}

	/**
	 * A document that reaches the server is locked there: the documents uploaded since the given
	 * time are listed in dbo_LockedDocumentVV, which goes down with the download, so the device
	 * counts their positive inventory logs (a cash deposit) as available (InventoryRepository).
	 */
	private void lockUploadedDocuments(String since) throws Exception
	{
		_store.execute("insert or ignore into dbo_LockedDocumentVV (DocumentId, " + Store.ChangeColumn + ") select DocumentId, ? from dbo_Document where " + Store.ChangeColumn + " >= ?", Store.now(), since);
	}

	/**
	 * The server's view of the activities (dbo_ActivityVV, dbo_ActivityDefinitionVV), from which the
	 * device works out target and alert profiles, follows the visits (Communication, entity 142, of a
	 * definition, entity 140) uploaded since the given time: each one carried out (a status marked
	 * Executed, 4, as the seeded visits of the view) is listed with its definition.
	 */
	private void listExecutedActivities(String since) throws Exception
	{
		String now = Store.now();
		String executed = " from dbo_Communication where " + Store.ChangeColumn + " >= ? and CommunicationStatusId in (select StatusId from dbo_StatusMarker where StatusMarkerDefinitionId = 4)";
		_store.execute("insert or ignore into dbo_ActivityVV (EntityElementId, DefinitionId, EntityId, CustomerPartyRoleId, DefinitionEntityId, StatusId, " + Store.ChangeColumn + ") select CommunicationId, CommunicationDefinitionId, 142, CustomerPartyRoleId, 140, CommunicationStatusId, ?" + executed, now, since);
		_store.execute("insert or ignore into dbo_ActivityDefinitionVV (EntityElementId, EntityId, " + Store.ChangeColumn + ") select distinct CommunicationDefinitionId, 140, ?" + executed, now, since);
	}

	/**
	 * One "#insert", "#update" or "#delete" header, its rows and "#end". The column types of the
	 * header must be the ones the store has, in the order the app sends them.
	 */
	private boolean uploadSection(Connection connection, String name, byte[] record) throws Exception
	{
		RowReader header = new RowReader(record, name.length() + 1);
		String table = header.nextText('C');
		StringBuilder types = new StringBuilder();
		while (!header.atEnd())
			types.append(header.nextText('I'));
		List<Store.Column> columns = _store.columns(table);
		List<Store.Column> order = columns == null ? null : order(columns, name);
		if (order == null || !types.toString().equals(typesOf(order)))
			return sendError(IllegalArgumentType);
		List<Object[]> multimedia = _store.query("select MultimediaColumn from SynchTable where Name = ? and ContainMultimedia = 1", table);
		try (PreparedStatement statement = connection.prepareStatement(uploadSql(name, table, order, multimedia.isEmpty() ? null : String.valueOf(multimedia.get(0)[0]))))
		{
			while (true)
			{
				byte[] row = readRecord();
				if (row.length > 0 && row[0] == '#')
					return commandName(row).equals("end");
				RowReader reader = new RowReader(row, 0);
				int index = 1;
				if (!name.equals("delete"))
					statement.setString(index++, Store.now());
				for (Store.Column column : order)
				{
					byte[] value = reader.next(column.Type);
					if (value == null)
						statement.setNull(index++, java.sql.Types.NULL);
					else if (column.Type == 'Y')
						statement.setBytes(index++, value);
					else
						statement.setString(index++, new String(value, StandardCharsets.UTF_8));
				}
				statement.executeUpdate();
				if (name.equals("delete"))
					_store.execute("insert into srv_DeleteLog (TableName, KeyRow, ChangeDate) values (?, ?, ?)", table, row, Store.now());
				_uploaded++;
			}
		}
	}

	private boolean download() throws Exception
	{
		List<String[]> tables = new ArrayList<>();
		while (true)
		{
			byte[] record = readRecord();
			if (record.length > 0 && record[0] == '#')
			{
				if (commandName(record).equals("endPrepareDownload"))
					break;
				return false;
			}
			RowReader reader = new RowReader(record, 0);
			tables.add(new String[] { reader.nextText('C'), reader.nextText('D') });
		}
		synchronized (_store)
		{
			_store.allotTablePools(_identity);
			send("#download|" + Store.now());
			for (String[] table : tables)
			{
				List<Store.Column> columns = _store.columns(table[0]);
				if (columns == null)
					continue;
				boolean isFull = _isEmptyDatabase || table[1] == null || table[1].isEmpty();
				if (!isFull)
				{
					List<Object[]> deleted = _store.query("select KeyRow from srv_DeleteLog where TableName = ? and ChangeDate > ? order by rowid", table[0], table[1]);
					if (!deleted.isEmpty())
					{
						send("#delete|" + framed(table[0]));
						for (Object[] row : deleted)
							send((byte[]) row[0]);
						send("#end");
					}
				}
				sendRows(table[0], columns, isFull ? null : table[1]);
			}
			send("#endDownload");
			_out.flush();
		}
		return true;
	}

	private void sendRows(String table, List<Store.Column> columns, String since) throws Exception
	{
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < columns.size(); i++)
			sql.append(i > 0 ? ", " : "").append(columns.get(i).Name);
		sql.append(" from ").append(table).append(" where 1 = 1");
		List<Object> parameters = new ArrayList<>();
		if (since != null)
		{
			sql.append(" and ").append(Store.ChangeColumn).append(" > ?");
			parameters.add(since);
		}
		if (table.equalsIgnoreCase(UserTable))
		{
			sql.append(" and lower(Login) = lower(?)");
			parameters.add(_identity);
		}
		if (Store.LoginTables.contains(table.toLowerCase()))
		{
			sql.append(" and (").append(Store.PoolLoginColumn).append(" = ? or ").append(Store.PoolLoginColumn).append(" is null)");
			parameters.add(_identity);
		}
		if (table.equalsIgnoreCase(UserParameterTable))
		{
			sql.append(" and (LevelElementId is null or LevelElementId = ? or ParameterDefinitionLevelId not in (select ParameterDefinitionLevelId from dbo_ParameterDefinitionLevel where ParameterDefinitionLevelTypeId = 4))");
			parameters.add(_identityId);
		}
		List<Object[]> multimedia = _isMultimedia ? List.of() : _store.query("select MultimediaColumn from SynchTable where Name = ? and ContainMultimedia = 1", table);
		String withheld = multimedia.isEmpty() ? null : String.valueOf(multimedia.get(0)[0]);
		boolean isStarted = false;
		try (PreparedStatement statement = _store.prepare(sql.toString(), parameters.toArray()); ResultSet reader = statement.executeQuery())
		{
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			while (reader.next())
			{
				if (!isStarted)
				{
					send("#insertUpdate|" + framed(table));
					isStarted = true;
				}
				row.reset();
				for (int i = 0; i < columns.size(); i++)
				{
					row.write('|');
					char type = columns.get(i).Type;
					byte[] value = columns.get(i).Name.equalsIgnoreCase(withheld) ? null : type == 'Y' ? reader.getBytes(i + 1) : text(reader.getString(i + 1));
					if (value != null)
					{
						if (type == 'C' || type == 'Y')
							row.write(text(value.length + ":"));
						row.write(value);
					}
				}
				send(row.toByteArray());
				_downloaded++;
			}
		}
		if (isStarted)
			send("#end");
	}

	private static List<Store.Column> order(List<Store.Column> columns, String command)
	{
		List<Store.Column> result = new ArrayList<>();
		for (Store.Column column : columns)
		{
			if (command.equals("insert") || (command.equals("update") && !column.IsKey))
				result.add(column);
		}
		for (Store.Column column : columns)
		{
			if (!command.equals("insert") && column.IsKey)
				result.add(column);
		}
		return result;
	}

	/** An update that brings the multimedia column empty (the device holds no file of it, as when it came down withheld) keeps the stored one. */
	private static String uploadSql(String command, String table, List<Store.Column> order, String multimedia)
	{
		StringBuilder sql = new StringBuilder();
		List<String> keys = new ArrayList<>();
		for (Store.Column column : order)
		{
			if (column.IsKey)
				keys.add(column.Name + " = ?");
		}
		switch (command)
		{
			case "insert":
				StringBuilder values = new StringBuilder("?");
				sql.append("insert or replace into ").append(table).append(" (").append(Store.ChangeColumn);
				for (Store.Column column : order)
				{
					sql.append(", ").append(column.Name);
					values.append(", ?");
				}
				return sql.append(") values (").append(values).append(")").toString();
			case "update":
				sql.append("update ").append(table).append(" set ").append(Store.ChangeColumn).append(" = ?");
				for (Store.Column column : order)
				{
					if (!column.IsKey)
						sql.append(", ").append(column.Name).append(column.Name.equalsIgnoreCase(multimedia) ? " = coalesce(?, " + column.Name + ")" : " = ?");
				}
				return sql.append(" where ").append(String.join(" and ", keys)).toString();
			default:
				return "delete from " + table + " where " + String.join(" and ", keys);
		}
	}

	private static String typesOf(List<Store.Column> columns)
	{
		StringBuilder result = new StringBuilder();
		for (Store.Column column : columns)
			result.append(column.Type);
		return result.toString();
	}

	private static String commandName(byte[] record)
	{
		if (record.length == 0 || record[0] != '#')
			return "";
		int end = 1;
		while (end < record.length && record[end] != '|')
			end++;
		return new String(record, 1, end - 1, StandardCharsets.US_ASCII);
	}

	private static String framed(String text)
	{
		return text(text).length + ":" + text;
	}

	private static byte[] text(String text)
	{
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	private boolean sendError(int code) throws IOException
	{
		send("#errorState|" + code);
		_out.flush();
		return code == Ok;
	}

	private void send(String text) throws IOException
	{
		send(text(text));
	}

	private void send(byte[] record) throws IOException
	{
		_out.write(text(record.length + ":"));
		_out.write(record);
	}

	private byte[] readRecord() throws IOException
	{
		int length = 0;
		int b;
		while ((b = _in.read()) != ':')
		{
			if (b < '0' || b > '9')
				throw b < 0 ? new EOFException() : new IOException("Bad record length");
			length = length * 10 + (b - '0');
		}
		byte[] result = new byte[length];
		readFully(result);
		return result;
	}

	private void readFully(byte[] buffer) throws IOException
	{
		int read = 0;
		while (read < buffer.length)
		{
			int count = _in.read(buffer, read, buffer.length - read);
			if (count < 0)
				throw new EOFException();
			read += count;
		}
	}
}
