package mobile.touch.domain;

import zallatia.common.ValueEncoder;

import java.security.NoSuchAlgorithmException;

/**
 * Dane logowania użytkownika. Hasło w bazie jest przechowywane w postaci zakodowanej.
 */
public class UserCredential
{
	private final String _login;
	private final String _password;
	private String _serviceLogin;

	public UserCredential(String login, String password)
	{
		this._login = login;
		this._password = password;
	}

	public String getLogin()
	{
		return this._login;
	}

	public String getPassword()
	{
		return this._password;
	}

	/**
	 * Hasło zakodowane tak, jak jest zapisane w dbo_AppUser.
	 */
	public String getPasswordEncr() throws NoSuchAlgorithmException
	{
		return ValueEncoder.encode(this._password);
	}

	public String getServiceLogin()
	{
		return this._serviceLogin;
	}

	public void setServiceLogin(String serviceLogin)
	{
		this._serviceLogin = serviceLogin;
	}
}
