/*
 * Callback that receives an attached state as a boolean flag.
 */
package zallatia.controls.events;

public interface OnAttachedToWindow 
{
	void onAttached(boolean p_bAttached);
}
