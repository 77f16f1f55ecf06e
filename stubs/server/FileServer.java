// Stand-in for the company's FTP server that receives the app's generated files (emergency dispatch): Apache FtpServer
// on this machine, its users those of the store (the app's login and password) and "anonymous".
package server;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Arrays;

/**
 * Files land in the folder given (one folder for all users). A user of the store logs in with the password the store
 * keeps for them; "anonymous" logs in with any password.
 */
public class FileServer extends AbstractUserManager
{
	private final Store _store;
	private final File _folder;

	private FileServer(Store store, File folder)
	{
		super("admin", null);
		_store = store;
		_folder = folder;
	}

	public static FtpServer start(Store store, File folder, String bind, int port) throws Exception
	{
		folder.mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(bind);
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		serverFactory.setUserManager(new FileServer(store, folder));
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException
	{
		try
		{
			if (authentication instanceof AnonymousAuthentication)
				return user("anonymous");
			UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
			if (_store.authenticate(login.getUsername(), login.getPassword()) != null)
				return user(login.getUsername());
		}
		catch (Exception ex)
		{
			throw new AuthenticationFailedException(ex.getMessage(), ex);
		}
		throw new AuthenticationFailedException("Authentication failed");
	}

	private User user(String name)
	{
		BaseUser result = new BaseUser();
		result.setName(name);
		result.setHomeDirectory(_folder.getAbsolutePath());
		result.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
		return result;
	}

	@Override
	public User getUserByName(String name)
	{
		return user(name);
	}

	@Override
	public String[] getAllUserNames()
	{
		return new String[0];
	}

	@Override
	public void delete(String name)
	{
	}

	@Override
	public void save(User user)
	{
	}

	@Override
	public boolean doesExist(String name)
	{
		return true;
	}
}
