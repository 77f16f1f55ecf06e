// Stand-in for the vendor's synchronization server (its HTTPS web services and its TLS replication), run on this machine.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Usage: java -cp target/classes:sqlite-jdbc.jar server.SyncServer [--option value]...
 * Options (defaults): --store target/server/store.db (made from --schema src/main/res/raw/database and --seed
 * stubs/server/seed when missing), --keys target/sync, --bind 127.0.0.1, --https-port 443, --replication-host
 * replication.example, --replication-port 50005, --ntp-port 123 (SNTP, TimeServer), --ftp-port 21 (FileServer; files
 * land in the folder ftp beside the store). Prints "SyncServer ready" once the listeners are up.
 */
public class SyncServer
{
	private final Store _store;
	private final String _replicationHost;
	private final int _replicationPort;

	public SyncServer(Store store, String replicationHost, int replicationPort)
	{
		_store = store;
		_replicationHost = replicationHost;
		_replicationPort = replicationPort;
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> options = new HashMap<>();
		options.put("store", "target/server/store.db");
		options.put("schema", "src/main/res/raw/database");
		options.put("seed", "stubs/server/seed");
		options.put("keys", "target/sync");
		options.put("bind", "127.0.0.1");
		options.put("https-port", "443");
		options.put("replication-host", "replication.example");
		options.put("replication-port", "50005");
		options.put("ntp-port", "123");
		options.put("ftp-port", "21");
		for (int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);

		Store store = new Store(new File(options.get("store")), new File(options.get("schema")), new File(options.get("seed")));
		SSLContext context = createContext(new File(options.get("keys")));
		InetAddress bind = InetAddress.getByName(options.get("bind"));
		int replicationPort = Integer.parseInt(options.get("replication-port"));
		SyncServer server = new SyncServer(store, options.get("replication-host"), replicationPort);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, Integer.parseInt(options.get("https-port"))), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", server::handle);
		https.start();

		// Unlike a public NTP server, which reports its own clock, this one answers each SNTP
		// request with the local time moved by srv_Clock.OffsetSeconds, read from the store on
		// every request; with no row or a null offset it falls back to 0, and the receive,
		// reference and transmit stamps all carry that same single moment.
		Thread time = new Thread(new TimeServer(store, new java.net.DatagramSocket(Integer.parseInt(options.get("ntp-port")), bind)), "ntp");
		time.setDaemon(true);
		time.start();
		FileServer.start(store, new File(new File(options.get("store")).getAbsoluteFile().getParentFile(), "ftp"), options.get("bind"), Integer.parseInt(options.get("ftp-port")));

		SSLServerSocket replication = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(replicationPort, 50, bind);
		replication.setEnabledProtocols(new String[] { "TLSv1.2" });
		replication.setNeedClientAuth(true);
		System.out.println("SyncServer ready: https " + bind.getHostAddress() + ":" + https.getAddress().getPort() + ", replication " + bind.getHostAddress() + ":" + replicationPort);
		while (true)
		{
			Socket socket = replication.accept();
			new Thread(new ReplicationSession(store, socket), "replication").start();
		}
	}

	/**
	 * The server key and the app's client certificate, both made by keys.sh at build time.
	 */
	private static SSLContext createContext(File keys) throws Exception
	{
		char[] password = new String(Files.readAllBytes(new File(keys, "server.pass").toPath()), StandardCharsets.US_ASCII).trim().toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream stream = new FileInputStream(new File(keys, "server.p12")))
		{
			keyStore.load(stream, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keyStore);
		SSLContext result = SSLContext.getInstance("TLSv1.2");
		result.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return result;
	}

	private void handle(HttpExchange exchange)
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String json = authorization == null || !authorization.startsWith("Touch ") ? "" : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
			String webLogin = jsonValue(json, "Login");
			String password = webPassword(jsonValue(json, "Pass"), webLogin);
			Store.User user = password == null ? null : _store.findUser(webLogin, true);
			if (user != null && !Store.encodePassword(password).equals(user.Password))
				user = null;
			String answer;
			if (path.endsWith("/User.ashx"))
				answer = password(user, password, body.contains("changePassword=true"), webPassword(jsonValue(json, "NewPass"), webLogin));
			else if (path.startsWith("/touchdata/"))
				answer = touchData(user, path);
			else if (path.endsWith("/ApplicationDictionaryHandler.ashx"))
				answer = user == null ? "<touch error=\"IncorrectPassword\"/>" : languages();
			else if (path.endsWith("/BinaryData.ashx"))
			{
				byte[] content = user == null ? null : binaryData(exchange.getRequestURI().getQuery());
				System.out.println("https: " + path + " " + (user == null ? "(not authenticated)" : user.Login) + (content == null ? ", no such file" : ", " + content.length + " bytes"));
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
				try (OutputStream stream = exchange.getResponseBody())
				{
					if (content != null)
						stream.write(content);
				}
				return;
			}
			else if (path.equals("/maps/api/directions/json"))
				answer = Directions.answer(exchange.getRequestURI().getRawQuery());
			else if (path.endsWith("/ErrorLog.ashx"))
				answer = errorLog(user, exchange.getRequestHeaders().getFirst("deviceNumber"), body);
			else
				answer = null;
			System.out.println("https: " + path + " " + (user == null ? "(not authenticated)" : user.Login));
			byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream stream = exchange.getResponseBody())
			{
				stream.write(bytes);
			}
		}
		catch (Exception ex)
		{
			System.out.println("https error: " + ex);
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * Password policy, or a password change. The app skips the first character of this answer.
	 */
	private String password(Store.User user, String password, boolean isChange, String newPassword) throws Exception
	{
		StringBuilder result = new StringBuilder("\uFEFF<PasswordPolicy>");
		if (user == null)
			result.append("<ExceptionCode>1</ExceptionCode>");
		else if (isBlocked(user))
			result.append("<ExceptionCode>5</ExceptionCode>");
		else if (isChange && !meetsPolicy(newPassword, password))
			result.append("<ExceptionCode>4</ExceptionCode>");
		else
		{
			if (isChange)
			{
				_store.setPassword(user, newPassword);
				result.append("<IsPasswordChanged>true</IsPasswordChanged>");
			}
			List<Object[]> account = _store.query("select PasswordExpirationDate, MaximumPasswordAge from srv_Account where Login = ?", user.Login);
			result.append("<PasswordExpirationDate>").append(account.isEmpty() ? "1970-01-01 00:00:00" : account.get(0)[0]).append("</PasswordExpirationDate>");
			result.append("<MaximumPasswordAge>").append(account.isEmpty() ? 0 : account.get(0)[1]).append("</MaximumPasswordAge>");
		}
		if (isChange && result.indexOf("<ExceptionCode>") >= 0)
			result.append("<IsPasswordChanged>false</IsPasswordChanged>");
		return result.append("</PasswordPolicy>").toString();
	}

	/**
	 * /touchdata/data=replicablesystems|appusers|checksuperuser/...: the databases the user may
	 * replicate (those of srv_System with no Login or with the user's), the identities a super
	 * user may act for, and whether the user is a super user.
	 */
	private String touchData(Store.User user, String path) throws Exception
	{
		if (user == null)
			return "<touch error=\"IncorrectPassword\"/>";
		if (isBlocked(user))
			return "<touch error=\"AccountLocked\"/>";
		StringBuilder result = new StringBuilder("<touch>");
		if (path.contains("data=replicablesystems"))
		{
			for (Object[] system : _store.query("select SystemId, Name from srv_System where Login is null or Login = ? order by SystemId", user.Login))
			{
				result.append("<system id=\"").append(system[0]).append("\" name=\"").append(xml(String.valueOf(system[1])))
					.append("\" userLang=\"").append(user.DictionaryId == null ? "?" : user.DictionaryId)
					.append("\" isSuperuser=\"").append(user.IsSuperUser ? 1 : 0).append("\" isTrainingUser=\"0\">")
					.append("<synch host=\"").append(xml(_replicationHost)).append("\" ip=\"\" port=\"").append(_replicationPort).append("\"/></system>");
			}
		}
		else if (path.contains("data=appusers"))
		{
			result.append("<availableIdentities>");
			for (Store.User identity : _store.users())
			{
				if (identity.IsSuperUser)
					continue;
				String name = identity.Name == null ? "" : identity.Name;
				int space = name.indexOf(' ');
				result.append("<identity fullLogin=\"").append(xml(Store.webLogin(identity.Login)))
					.append("\" firstName=\"").append(xml(space < 0 ? "" : name.substring(0, space)))
					.append("\" lastName=\"").append(xml(name.substring(space + 1))).append("\"/>");
			}
			result.append("</availableIdentities>");
		}
		else if (path.contains("data=checksuperuser"))
			result.append("<user isSuperuser=\"").append(user.IsSuperUser ? 1 : 0).append("\"/>");
		else
			return "<touch error=\"InternalError\"/>";
		return result.append("</touch>").toString();
	}

	/**
	 * BinaryData.ashx?entityId=TYPE&entityElementId=ID&systemId=S: a multimedia value kept by the
	 * store (SupportedFileTypes 27 and 247) or a release package (-228); null when there is none.
	 */
	private byte[] binaryData(String query) throws Exception
	{
		Map<String, String> parameters = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
		}
		String sql;
		switch (parameters.getOrDefault("entityId", ""))
		{
			case "27": sql = "select Value from dbo_AttributeValueBinary where AttributeValueBinaryId = ?"; break;
			case "247": sql = "select Value from dbo_SurveySectionEntryBinaryValue where SurveySectionEntryBinaryValueId = ?"; break;
			case "-228": sql = "select Package from srv_ReleasePackage where ReleaseId = ?"; break;
			default: return null;
		}
		List<Object[]> rows = _store.query(sql, parameters.get("entityElementId"));
		return rows.isEmpty() || !(rows.get(0)[0] instanceof byte[]) || ((byte[]) rows.get(0)[0]).length == 0 ? null : (byte[]) rows.get(0)[0];
	}

	private boolean isBlocked(Store.User user) throws Exception
	{
		return !_store.query("select 1 from srv_Account where Login = ? and IsBlocked = 1", user.Login).isEmpty();
	}

	/**
	 * The domain's password rules: at least 8 characters with digits, upper and lower case
	 * letters and symbols, other than the current password.
	 */
	private static boolean meetsPolicy(String newPassword, String password)
	{
		return newPassword != null && newPassword.length() >= 8 && !newPassword.equals(password) && newPassword.matches(".*\\d.*")
			&& newPassword.matches(".*[A-Z].*") && newPassword.matches(".*[a-z].*") && newPassword.matches(".*[^A-Za-z0-9].*");
	}

	private String languages() throws Exception
	{
		StringBuilder result = new StringBuilder("<touch>");
		for (Object[] language : _store.query("select DictionaryId, Name from frm_Dictionary order by DictionaryId"))
			result.append("<language languageId=\"").append(language[0]).append("\" languageName=\"").append(xml(String.valueOf(language[1]))).append("\"/>");
		return result.append("</touch>").toString();
	}

	private String errorLog(Store.User user, String deviceNumber, String body) throws Exception
	{
		if (user == null)
			return "<touch isSuccess=\"0\"/>";
		_store.execute("insert into srv_ErrorLog (DeviceNumber, Login, ReceiveDate, Body) values (?, ?, ?, ?)", deviceNumber, user.Login, Store.now(), body);
		return "<touch isSuccess=\"1\"/>";
	}

	/**
	 * The plain text of a password the app encrypted for the web services; null when absent or
	 * not readable.
	 */
	private static String webPassword(String text, String webLogin)
	{
		try
		{
			return text == null || webLogin == null ? null : Store.decodeWebPassword(text, webLogin);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * A string member of the flat JSON object the app sends (org.json escapes '/' and others).
	 */
	static String jsonValue(String json, String name)
	{
		int start = json.indexOf("\"" + name + "\":\"");
		if (start < 0)
			return null;
		StringBuilder result = new StringBuilder();
		for (int i = start + name.length() + 4; i < json.length(); i++)
		{
			char c = json.charAt(i);
			if (c == '"')
				return result.toString();
			if (c == '\\')
			{
				c = json.charAt(++i);
				switch (c)
				{
					case 'u': result.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
					case 'n': result.append('\n'); break;
					case 't': result.append('\t'); break;
					case 'r': result.append('\r'); break;
					case 'b': result.append('\b'); break;
					case 'f': result.append('\f'); break;
					default: result.append(c); break;
				}
			}
			else
				result.append(c);
		}
		return null;
	}

	private static String xml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
