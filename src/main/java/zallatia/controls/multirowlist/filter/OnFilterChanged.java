/*
 * Single-method callback that takes no arguments and may throw any Exception.
 */
package zallatia.controls.multirowlist.filter;

public interface OnFilterChanged
{
	void changed() throws Exception;
}
