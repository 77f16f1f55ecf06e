/*
 * Callback through which ApplicationUserInitializer delivers its login outcome.
 */
package mobile.touch.domain.user;

public interface OnApplicationUserInitialize
{
    public void afterInitialize(ApplicationUserInitializerResult result);
}
