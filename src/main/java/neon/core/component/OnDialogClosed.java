/*
 * Callback reporting that a dialog closed, with its result code and shown flag.
 */
package neon.core.component;

import zallatia.common.IActivity;

public interface OnDialogClosed
{
	public void onDialogClosed(IActivity sender, int dialogResult, boolean isShowed);
}
