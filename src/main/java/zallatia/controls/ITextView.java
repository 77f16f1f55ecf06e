/*
 * Text view contract covering gravity, padding, colours, size, typeface, shadow, line limits,
 * ellipsizing, strike-through, click handlers and a print mode flag.
 */
package zallatia.controls;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

public interface ITextView {
	int getGravity();
	boolean getIsPrintMode();

	int getPaddingBottom();

	int getPaddingLeft();

	int getPaddingRight();

	int getPaddingTop();

	void setBackgroundColor(int valuesBgColor);

	void setBackgroundDrawable(Drawable dashDrawable);

	void setClickable(boolean clickable);

	void setEllipsize(TextUtils.TruncateAt truncateAt);

	void setGravity(int gravity);

	void setIsPrintMode(boolean isPrintMode);

	void setMaxLines(int maxLines);

	void setMinLines(int minLines);

	void setOnClickListener(View.OnClickListener onClickListener);

	void setOnLongClickListener(View.OnLongClickListener onLongClickListener);

	void setPadding(int left, int top, int right, int bottom);

	void setShadowLayer(float radius, float dx, float dy, int color);

	void setSingleLine();

	void setSingleLine(boolean singleLine);

	void setStrikeThroughtText(boolean strikeThroughtText);

	void setTextColor(int textColor);

	void setTextSize(float textSize);

	/**
	 * Both setTextValue overloads, for CharSequence and String, declare throws Exception.
	 */
	void setTextValue(CharSequence seq) throws Exception;

	void setTextValue(String textValue) throws Exception;

	/**
	 * The setTypeface overloads take either a style int or a Typeface.
	 */
	void setTypeface(int style);

	void setTypeface(Typeface defaultFromStyle);

	void showShadow(boolean show);
}
