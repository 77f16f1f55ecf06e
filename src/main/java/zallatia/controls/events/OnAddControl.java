/*
 * Callback that receives a control so its layout properties can be set.
 */
package zallatia.controls.events;

import zallatia.common.IControl;

public interface OnAddControl 
{
	void setLayoutProperties(IControl p_oControl);
}
