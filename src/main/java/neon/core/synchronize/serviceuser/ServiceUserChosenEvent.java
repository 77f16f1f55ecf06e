/*
 * Carries the login of the service user picked in the choice list to EventBus subscribers.
 */
package neon.core.synchronize.serviceuser;

public class ServiceUserChosenEvent
{
    private String _selectedLogin;

    public ServiceUserChosenEvent(String selectedLogin) {
        this._selectedLogin = selectedLogin;
    }

    public String getSelectedLogin()
    {
        return _selectedLogin;
    }
}
