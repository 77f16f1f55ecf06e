package zallatia.common;

import java.util.UUID;

/**
 * Class of gathering information about application.
 */
public class ApplicationInfo
{
    /**
     * Name of the current application, cannot be changed
     */
    private static final String _name = "Mobile.Touch.Android";

    /**
     * User login, can be changed dynamically
     */
    private String _login;
    /**
     * User password, can be changed dynamically
     */
    private String _password;
    /**
     * Service login
     */
    private String _serviceLogin;
	/**
	 * Identifier of the current dictionary
	 */
    private int _dictionaryId;
	/**
	 * Identifier of the current user
	 */
    private int _userId;
    /**
     * Set only through setUserNameText; it is null until then.
     */
    private String _userNameText;
    /**
     * Identifier of the current instance of the application
     */
    private final UUID _id = UUID.randomUUID();
    /**
     * Is database empty or not
     */
    private boolean _isEmptyDatabase = true;


    public int getDictionaryId() {
        return _dictionaryId;
    }

    public void setDictionaryId(int dictionaryId){
        this._dictionaryId = dictionaryId;
    }

    /**
     * Fixed for the lifetime of this object; each new ApplicationInfo gets a different random
     * UUID.
     */
    public UUID getId() {
          return _id;
      }

    public String getLogin() {
        return _login;
    }

    /**
     * Returns the same constant for every instance.
     */
    public String getName() {
        return _name;
    }

    public String getPassword() {
        return _password;
    }

    public String getServiceLogin() {
        return _serviceLogin;
    }

    public void setServiceLogin(String serviceLogin) {
        this._serviceLogin = serviceLogin;
    }

    public int getUserId() {
        return _userId;
    }

    public void setUserId(int userId) {
        this._userId = userId;
    }

    public String getUserNameText() {
        return _userNameText;
    }

    public void setUserNameText(String userName) {this._userNameText = userName;}

    public boolean isEmptyDatabase() {
        return _isEmptyDatabase;
    }

    public void setEmptyDatabase(boolean emptyDatabase) {
        _isEmptyDatabase = emptyDatabase;
    }

    /**
     * Sets login and password together, while setUserPassword changes only the password and keeps
     * the current login.
     */
    public void setUserCredential(String userName, String userPassword) {
        this._login = userName;
        this._password = userPassword;
    }

    public void setUserPassword(String userPassword) {
        this._password = userPassword;
    }

}
