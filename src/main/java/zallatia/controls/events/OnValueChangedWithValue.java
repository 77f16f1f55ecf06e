/*
 * Callback that receives the new value as a plain Object.
 */
package zallatia.controls.events;

public interface OnValueChangedWithValue 
{
	void onValueChanged(Object p_oValue);
}
