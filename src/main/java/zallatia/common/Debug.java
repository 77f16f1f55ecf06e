/*
 * Holds a process-wide debug flag, which is false until initialize sets it.
 */
package zallatia.common;

public class Debug
{
	private static boolean IsDebug;

	public static void initialize(boolean isDebug)
	{
		IsDebug = isDebug;
	}

	public static boolean isDebug()
	{
		return IsDebug;
	}
}
