/*
 * EventBus message that makes PasswordChangeDialog show its password prompt.
 */
package neon.core.synchronize.password;

public class ShowPasswordChangeDialogEvent
{
    public ShowPasswordChangeDialogEvent()
    {
    }
}
