/*
 * Callback given the position of a clicked item; it may throw.
 */
package zallatia.controls.events;

public interface OnItemClicked 
{
	void itemClicked(int p_iPosition) throws Exception;
}
