/*
 * EventBus message posted once a new password is accepted and stored locally.
 */
package neon.core.synchronize.password;

public class OnPasswordChangedEvent
{
    public OnPasswordChangedEvent()
    {
    }
}
