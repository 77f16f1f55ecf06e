/*
 * Maps a user credential to a UserAuthenticationResult; the local result starts as null and is
 * returned as it stands.
 */
package mobile.touch.domain.user;

import mobile.touch.domain.UserCredential;

public class UserAuthentication
{
    public UserAuthenticationResult authenticate(UserCredential credential)
    {
        UserAuthenticationResult result = null;
        
        
        
        return (result);
    }
}
