/*
 * Holds a single ApplicationUserInitializerResult, set once through the constructor in a final
 * field and returned unchanged by getAuthorizationInfo.
 */
package mobile.touch.domain.user;

public class UserAuthenticationResult
{
     private final ApplicationUserInitializerResult _authorizationInfo;
    
    
    public UserAuthenticationResult(final ApplicationUserInitializerResult authorizationInfo)
    {
        _authorizationInfo = authorizationInfo;
    }
    
    
    public ApplicationUserInitializerResult getAuthorizationInfo()
    {
        return _authorizationInfo;
    }
}
