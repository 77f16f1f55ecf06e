package zallatia.common;

public class ViewUtils
{
	/**
	 * Menu item id of the overflow item that stands in for a hardware menu key.
	 */
	public static final int FakeMenuIdentifier = Integer.MAX_VALUE;
}
