// Stand-in for the data store of the vendor's synchronization server: an SQLite file made from the app's own schema and the seed in stubs/server/seed.
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Store
{
	/**
	 * A column as the app sees it: the wire type follows the declared type (DbType), SynchState
	 * and the server's change date are left out.
	 */
	public static class Column
	{
		public final String Name;
		public final char Type;
		public final boolean IsKey;

		Column(String name, String declaredType, boolean isKey)
		{
			Name = name;
			IsKey = isKey;
			switch (declaredType.toUpperCase())
			{
				case "INTEGER": Type = 'I'; break;
				case "BOOL": Type = 'B'; break;
				case "FLOAT": Type = 'F'; break;
				case "DATETIME": Type = 'D'; break;
				case "BLOB": Type = 'Y'; break;
				default: Type = 'C'; break;
			}
		}
	}

	public static class User
	{
		public Integer PartyRoleId;
		public String Login;
		public String Password;
		public boolean IsSuperUser;
		public Integer DictionaryId;
		public String Name;
	}

	static final String ChangeColumn = "SrvChangeDate";
	/** The login a row of these tables goes to (none: every login): a device's frm_TablePool range, a release on offer. */
	static final String PoolLoginColumn = "SrvLogin";
	static final java.util.Set<String> LoginTables = java.util.Set.of("frm_tablepool", "dbo_release");
	private static final String PasswordSalt = "<PASSWORD_SALT>";
	/** Pieces of a script are separated by a line "go", as in the app's own schema script. */
	private static final Pattern ScriptSeparator = Pattern.compile("\\r?\\ngo\\b");
	private static final String ServerTables =
		"create table srv_System (SystemId INTEGER primary key, Name TEXT, Login TEXT collate nocase)\ngo\n" +
		"create table srv_Account (Login TEXT primary key collate nocase, PasswordExpirationDate TEXT, MaximumPasswordAge INTEGER, IsBlocked INTEGER not null default 0)\ngo\n" +
		"create table srv_Synchronization (SynchronizationId INTEGER primary key autoincrement, DeviceNumber TEXT, Login TEXT, StartDate TEXT, UploadCommitted INTEGER not null default 0)\ngo\n" +
		"create table srv_DeleteLog (TableName TEXT collate nocase, KeyRow BLOB, ChangeDate TEXT)\ngo\n" +
		"create table srv_ErrorLog (ErrorLogId INTEGER primary key autoincrement, DeviceNumber TEXT, Login TEXT, ReceiveDate TEXT, Body TEXT)\ngo\n" +
		"create table srv_Clock (OffsetSeconds INTEGER)\ngo\n" +
		"create table srv_ReleasePackage (ReleaseId INTEGER primary key, Package BLOB)";

	private final Connection _connection;
	private final Map<String, List<Column>> _columns = new HashMap<>();

	public Store(File file, File schema, File seed) throws Exception
	{
		boolean isNew = !file.exists();
		if (isNew)
			file.getAbsoluteFile().getParentFile().mkdirs();
		_connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		if (isNew)
		{
			try
			{
				create(schema, seed);
			}
			catch (Exception ex)
			{
				_connection.close();
				file.delete();
				throw ex;
			}
		}
	}

	public Connection getConnection()
	{
		return _connection;
	}

	public static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
	}

	/**
	 * The way the app keeps a password (ValueEncoder): SHA-1 of the UTF-8 text, lowercase hex.
	 */
	public static String encodePassword(String password) throws Exception
	{
		return hex(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reverses the app's WebserviceAddressProvider.encodeText: AES/CBC, key and vector are the
	 * first 32 and 16 hex digits of the SHA-256 of the salt and of the login.
	 */
	public static String decodeWebPassword(String text, String webLogin) throws Exception
	{
		byte[] key = sha256Hex(PasswordSalt).substring(0, 32).getBytes(StandardCharsets.UTF_8);
		byte[] iv = sha256Hex(webLogin).substring(0, 16).getBytes(StandardCharsets.UTF_8);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
		return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	/**
	 * The login the app sends to the web services (WebserviceAddressProvider.buildLogin).
	 */
	public static String webLogin(String login)
	{
		String[] parts = login.split("\\\\");
		if (parts.length == 2)
		{
			String domain = parts[0].toLowerCase();
			if (domain.equals("abs"))
				return parts[1] + "@corp.example";
			return domain.endsWith("asp") ? parts[1] + "@hosted.example" : parts[1];
		}
		return parts.length == 1 ? parts[0] + "@hosted.example" : login;
	}

	/**
	 * The user whose login is given, if the password matches the one kept; null otherwise.
	 */
	public synchronized User authenticate(String login, String password) throws Exception
	{
		User user = findUser(login, false);
		return user != null && password != null && encodePassword(password).equals(user.Password) ? user : null;
	}

	/**
	 * Finds a user by the login of the replication (byWebLogin false) or by the login of the web
	 * services (true).
	 */
	public synchronized User findUser(String login, boolean byWebLogin) throws SQLException
	{
		for (User user : users())
		{
			if ((byWebLogin ? webLogin(user.Login) : user.Login).equalsIgnoreCase(login))
				return user;
		}
		return null;
	}

	public synchronized List<User> users() throws SQLException
	{
		List<User> result = new ArrayList<>();
		try (Statement statement = _connection.createStatement();
		     ResultSet reader = statement.executeQuery("select u.PartyRoleId, u.Login, u.Password, u.IsSuperUser, u.DictionaryId, pr.Name from dbo_AppUser u left join dbo_PartyRole pr on pr.PartyRoleId = u.PartyRoleId where u.Login is not null"))
		{
			while (reader.next())
			{
				User user = new User();
				user.PartyRoleId = integer(reader, 1);
				user.Login = reader.getString(2);
				user.Password = reader.getString(3);
				user.IsSuperUser = reader.getInt(4) == 1;
				user.DictionaryId = integer(reader, 5);
				user.Name = reader.getString(6);
				result.add(user);
			}
		}
		return result;
	}

	/**
	 * Gives the login's device an open range of 100000 new ids (frm_TablePool) in every table it
	 * uploads, where neither it nor every device (a seeded range, no login) has one, above every
	 * range given before and above the seeded ids.
	 */
	public synchronized void allotTablePools(String login) throws SQLException
	{
		String now = now();
		execute("insert or ignore into frm_Table (TableId, PoolSizeWarningLevel, " + ChangeColumn + ") select TableId, 1000, ? from SynchTable where IsUploadEnable = 1 and TableId is not null", now);
		for (Object[] table : query("select distinct TableId from SynchTable where IsUploadEnable = 1 and TableId is not null and TableId not in (select TableId from frm_TablePool where (" + PoolLoginColumn + " = ? or " + PoolLoginColumn + " is null) and IsClosed = 0)", login))
		{
			execute("insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed, " + PoolLoginColumn + ", " + ChangeColumn + ") select ifnull((select max(TablePoolId) from frm_TablePool), 0) + 1, ?1, s, s + 99999, 0, ?2, ?3 from (select max(10000000, ifnull((select max(Ends) + 1 from frm_TablePool where TableId = ?1), 0)) as s)",
				table[0], login, now);
		}
	}

	public synchronized void setPassword(User user, String password) throws Exception
	{
		try (PreparedStatement statement = _connection.prepareStatement("update dbo_AppUser set Password = ?, " + ChangeColumn + " = ? where PartyRoleId = ?"))
		{
			statement.setString(1, encodePassword(password));
			statement.setString(2, now());
			statement.setObject(3, user.PartyRoleId);
			statement.executeUpdate();
		}
		try (PreparedStatement statement = _connection.prepareStatement("update srv_Account set PasswordExpirationDate = datetime('now', 'localtime', '+' || MaximumPasswordAge || ' days') where Login = ? and MaximumPasswordAge > 0"))
		{
			statement.setString(1, user.Login);
			statement.executeUpdate();
		}
	}

	/**
	 * Rows of a server query, each as an array of column values.
	 */
	public synchronized List<Object[]> query(String sql, Object... parameters) throws SQLException
	{
		List<Object[]> result = new ArrayList<>();
		try (PreparedStatement statement = prepare(sql, parameters); ResultSet reader = statement.executeQuery())
		{
			int count = reader.getMetaData().getColumnCount();
			while (reader.next())
			{
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++)
					row[i] = reader.getObject(i + 1);
				result.add(row);
			}
		}
		return result;
	}

	public synchronized int execute(String sql, Object... parameters) throws SQLException
	{
		try (PreparedStatement statement = prepare(sql, parameters))
		{
			return statement.executeUpdate();
		}
	}

	public PreparedStatement prepare(String sql, Object... parameters) throws SQLException
	{
		PreparedStatement statement = _connection.prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++)
			statement.setObject(i + 1, parameters[i]);
		return statement;
	}

	/**
	 * The app's columns of a table the store keeps and serves, or null for any other name.
	 */
	public synchronized List<Column> columns(String table) throws SQLException
	{
		String key = table.toLowerCase();
		if (!_columns.containsKey(key))
		{
			List<Column> result = null;
			if (!key.startsWith("srv_") && !key.startsWith("sqlite_") && table.matches("\\w+"))
			{
				boolean isServed = false;
				result = new ArrayList<>();
				try (Statement statement = _connection.createStatement(); ResultSet reader = statement.executeQuery("PRAGMA table_info(" + table + ")"))
				{
					while (reader.next())
					{
						String name = reader.getString("name");
						if (name.equalsIgnoreCase(ChangeColumn))
							isServed = true;
						else if (!name.equals("SynchState") && !name.equalsIgnoreCase(PoolLoginColumn))
							result.add(new Column(name, reader.getString("type"), reader.getInt("pk") > 0));
					}
				}
				if (!isServed)
					result = null;
			}
			_columns.put(key, result);
		}
		return _columns.get(key);
	}

	private void create(File schema, File seed) throws Exception
	{
		_connection.setAutoCommit(false);
		runScript(new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8));
		runScript(ServerTables);
		List<String> tables = new ArrayList<>();
		try (Statement statement = _connection.createStatement();
		     ResultSet reader = statement.executeQuery("select name from sqlite_master where type = 'table' and sql like 'create table%' and name not like 'sqlite%' and name not like 'srv\\_%' escape '\\'"))
		{
			while (reader.next())
				tables.add(reader.getString(1));
		}
		try (Statement statement = _connection.createStatement())
		{
			for (String table : tables)
				statement.execute("alter table " + table + " add column " + ChangeColumn + " TEXT");
			for (String table : LoginTables)
				statement.execute("alter table " + table + " add column " + PoolLoginColumn + " TEXT collate nocase");
		}
		File[] files = seed.listFiles((folder, name) -> name.endsWith(".sql"));
		if (files == null)
			throw new java.io.FileNotFoundException(seed.getPath());
		Arrays.sort(files);
		for (File file : files)
			runScript(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		String now = now();
		for (String table : tables)
			execute("update " + table + " set " + ChangeColumn + " = ? where " + ChangeColumn + " is null", now);
		_connection.commit();
		_connection.setAutoCommit(true);
	}

	private void runScript(String script) throws SQLException
	{
		try (Statement statement = _connection.createStatement())
		{
			for (String piece : ScriptSeparator.split(script))
			{
				if (!piece.isBlank())
					statement.execute(piece);
			}
		}
	}

	private static Integer integer(ResultSet reader, int index) throws SQLException
	{
		int value = reader.getInt(index);
		return reader.wasNull() ? null : value;
	}

	private static String sha256Hex(String text) throws Exception
	{
		return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			builder.append(String.format("%02x", b));
		return builder.toString();
	}
}
