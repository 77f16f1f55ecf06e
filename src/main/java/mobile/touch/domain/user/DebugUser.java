package mobile.touch.domain.user;

/**
 * Użytkownik testowy z listy wyboru na ekranie logowania w trybie debug.
 */
public class DebugUser
{
    private final int _id;
    private final String _login;
    private final String _password;

    public DebugUser(int id, String login, String password)
    {
        _id = id;
        _login = login;
        _password = password;
    }

    public int getId()
    {
        return _id;
    }

    public String getLogin()
    {
        return _login;
    }

    public String getPassword()
    {
        return _password;
    }
}
