/*
 * Callback that returns a boolean about changed update info and may throw.
 */
package neon.core.synchronize;

public interface OnUpdateInfoChanged
{
	boolean infoChanged() throws Exception;
}
