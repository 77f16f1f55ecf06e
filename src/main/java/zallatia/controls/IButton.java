/*
 * Minimal button view contract: context, theme ButtonStyle, minimum height and background
 * drawable.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import zallatia.common.theme.ButtonStyle;

public interface IButton {
	
	Context getContext();

	ButtonStyle getButtonStyle();

	void setMinHeight(int height);

	void setBackgroundDrawable(Drawable drawable);

}
