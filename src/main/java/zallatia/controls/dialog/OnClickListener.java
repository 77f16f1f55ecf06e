/*
 * Button click callback for MessageDialog that returns a boolean and may throw.
 */
package zallatia.controls.dialog;

import android.view.View;

public interface OnClickListener
{
    boolean onClick(View view) throws Exception;
}
