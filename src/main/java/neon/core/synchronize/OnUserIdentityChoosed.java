/*
 * Callback with no arguments, signalled once a user identity is chosen.
 */
package neon.core.synchronize;

public interface OnUserIdentityChoosed
{
	void userChoosed();
}
