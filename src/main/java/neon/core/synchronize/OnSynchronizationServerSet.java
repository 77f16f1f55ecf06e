/*
 * Callback given the chosen synchronization server; implementations may throw.
 */
package neon.core.synchronize;

public interface OnSynchronizationServerSet
{
	void serverSet(SynchronizationServerInfo synchronizationServerInfo) throws Exception;
}
