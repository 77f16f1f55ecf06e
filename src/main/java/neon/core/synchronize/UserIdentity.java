/*
 * Immutable holder of a user's login, full login, first name and last name. Note that the
 * constructor order is login, fullLogin, firstName, lastName, and that nulls are stored without
 * checks.
 */
package neon.core.synchronize;

public class UserIdentity
{
	private final String _firstName;
	
	private final String _lastName;
	
	private final String _fullLogin;
	
	private final String _login;
	
	public UserIdentity(String login, String fullLogin, String firstName, String lastName)
	{
		_login = login;
		_fullLogin = fullLogin;
		_firstName = firstName;
		_lastName = lastName;
	}
	
	public String getFirstName()
	{
		return _firstName;
	}
	
	public String getFullLogin()
	{
		return _fullLogin;
	}
	
	public String getLastName()
	{
		return _lastName;
	}
	
	public String getLogin()
	{
		return _login;
	}
}
