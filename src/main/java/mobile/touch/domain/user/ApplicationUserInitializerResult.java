/*
 * Mutable login outcome handed to OnApplicationUserInitialize. It starts as Unknown with
 * same-login true; ApplicationUserInitializer then sets one result type and may attach the
 * LoggedUser.
 */
package mobile.touch.domain.user;

import mobile.touch.domain.entity.LoggedUser;

public class ApplicationUserInitializerResult
{
    private ResultType _result;
    private LoggedUser _user;
    private boolean _sameLogin;

    public ApplicationUserInitializerResult()
    {
        // These defaults stay when initialize throws before any outcome is set; same-login changes
        // only where a refused login sets it.
        _result = ResultType.Unknown;
        _sameLogin = true;
    }

    public void authorized()
    {
        _result = ResultType.Authorized;
    }

    public void authorizedNewSuperuser()
    {
        _result = ResultType.AuthorizedNewSuperUser;
    }

    public ResultType getResultType()
    {
        return _result;
    }

    public LoggedUser getUser()
    {
        return _user;
    }

    public void setUser(LoggedUser user)
    {
        _user = user;
    }

    public boolean isSameLogin()
    {
        return _sameLogin;
    }

    public void setSameLogin(boolean isSame)
    {
        _sameLogin = isSame;
    }

    public void notAuthorized()
    {
        _result = ResultType.NotAuthorized;
    }

    public void notAuthorizedForApplication()
    {
        _result = ResultType.NotAuthorizedForApplication;
    }

    /**
     * Unknown remains only if no outcome method was called.
     */
    public enum ResultType
    {
        Unknown,
        NotAuthorized,
        NotAuthorizedForApplication,
        Authorized,
        AuthorizedNewSuperUser
    }
}
