/*
 * Callback with the view and its new checked value; implementations may throw.
 */
package zallatia.controls.radiobuttons;

import android.view.View;

public interface OnCheckedChangeListener {
	public void onCheckedChanged(View chkState, final Boolean isChecked) throws Exception;
}
