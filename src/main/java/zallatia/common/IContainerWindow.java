/*
 * Window hosting a Container, with title, icon, background and button texts; only setWindowTitle
 * may throw.
 */
package zallatia.common;

import android.graphics.drawable.Drawable;

import zallatia.common.component.Container;

public interface IContainerWindow {
	void showTitle(boolean value);
	void setContainer(Container item);
	void hideButtons(Boolean hideButtons);
	void setActionButtonText(String text);
	void setCancelButtonText(String text);
	String getWindowTitle();
	void setWindowTitle(String windowTitle) throws Exception;
	void setWindowIcon(Drawable icon);
	void setWindowBackground(Drawable drawable);
}
