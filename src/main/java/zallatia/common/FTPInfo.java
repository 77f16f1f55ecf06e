/*
 * Reads the FTP server, port, user and password from string resources once, at construction. It
 * goes through the app context held by ApplicationContext, which must be available before any
 * instance is built.
 */
package zallatia.common;

public class FTPInfo {

	private String _server;
	private String _port;
	private String _user;
	private String _password;

	public FTPInfo() {
		initialize();
	}

	private void initialize() {
		_server = ApplicationContext.getInstance().getApplicationContext().getString(R.string.server);
		_port = ApplicationContext.getInstance().getApplicationContext().getString(R.string.port);
		_user = ApplicationContext.getInstance().getApplicationContext().getString(R.string.user);
		_password = ApplicationContext.getInstance().getApplicationContext().getString(R.string.password);
	}

	public String getPassword() {
		return _password;
	}

	public String getPort() {
		return _port;
	}

	public String getServer() {
		return _server;
	}

	public String getUser() {
		return _user;
	}
}
