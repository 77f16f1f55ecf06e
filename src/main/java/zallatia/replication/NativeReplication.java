/*
 * Loads the native replication library when the class initializes and returns its two strings,
 * replicationAliasKey and replicationStoreKey, as char arrays.
 */
package zallatia.replication;

public class NativeReplication
{
	static
	{
		System.loadLibrary("replication");
	}

	private static native String replicationAliasKey();

	private static native String replicationStoreKey();

	public static char[] getAliasKey()
	{
		String key = replicationAliasKey();

		return key.toCharArray();
	}

	public static char[] getStoreKey()
	{
		String key = replicationStoreKey();

		return key.toCharArray();
	}
}
