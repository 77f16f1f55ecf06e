/*
 * Header bar built as a horizontal LinearLayout. It holds a vertical stack with one bold title
 * Label and, when more than one line is allowed, a hidden second Label, plus an optional view on
 * the right. The constructors store the optional right view and line limit, then call initialize,
 * which sizes the bar, builds the children and applies the HeaderBright style. setStyle draws the
 * background from BackgroundFactory at the stored height and takes the title colour from the
 * theme's Header control style.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;

public class Header extends LinearLayout {

	/**
	 * Starts at the title height from DisplayMeasure; setHeight replaces it, and setStyle passes
	 * it to the background drawable.
	 */
	private int _height = DisplayMeasure.getInstance().getTitleHeight();
	private BackgroundStyle _currentBackgroundStyle;
	private Label _textView;
	private Label _secondTextView;
	private View _rightView;
	/**
	 * Null means a single-line title; a value above 1 also adds the second label and lets the bar
	 * grow with its content.
	 */
	private Integer _maxLines;

	private static final float FontSize = 14;
	private static final float ShadowD = 1f;

	private static final int FilterInfoPadding = DisplayMeasure.getInstance().scalePixelLength(5);
	private static final int TitlePadding = DisplayMeasure.getInstance().scalePixelLength(5);
	
	public Header(Context context)
	{
		super(context);
		initialize();
	}
	
	public Header(Context context, View rightView, Integer maxLines)
	{
		super(context);
		_maxLines = maxLines;
		_rightView = rightView;
		initialize();
	}

	public BackgroundStyle getCurrentBackgroundstyle()
	{
		return _currentBackgroundStyle;
	}

	public int getHeaderHeight()
	{
		// Falls back to the measured height only when the stored height is zero or negative.
		return _height > 0 ? _height : getMeasuredHeight();
	}
	
	/**
	 * Null unless the header was built with maxLines above 1.
	 */
	public Label getSecondTextView()
	{
		return _secondTextView;
	}

	public String getTextValue()
	{
		CharSequence seq = _textView.getText();
		return seq != null ? seq.toString() : null;
	}
	
	/**
	 * Uppercases only the first character and leaves the rest as given, e.g. "orders list" becomes
	 * "Orders list" and "a" becomes "A"; null and empty strings are set unchanged.
	 */
	public void setTextValue(String value)
	{
		if (value != null && !value.isEmpty()){
			if (value.length() == 1){
				value = Character.toString(Character.toUpperCase(value.charAt(0)));
			} else {
				value = Character.toUpperCase(value.charAt(0)) + value.substring(1);
			}
		}
		_textView.setText(value);
	}

	public void setEllipsize(TextUtils.TruncateAt where)
	{
		// Forces a single line even when a larger maxLines was given at construction.
		_textView.setSingleLine(true);
		_textView.setEllipsize(where);
	}

	public void setHeaderBackground(BackgroundStyle headerStyle)
	{
		this.setStyle(headerStyle);
	}

	public void setHeaderBackground(Drawable drawable)
	{
		this.setBackground(drawable);
	}

	public void setHeight(int height)
	{
		_height = height;
		// Width is always MATCH_PARENT, so this also replaces the square parameters set in the
		// fixed-height branch of initialize.
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
	}

	public void setSecondLineTextValue(CharSequence value)
	{
		_secondTextView.setText(value);
		// Null or empty text leaves the current visibility as it is, so a label already shown
		// stays shown.
		if (value != null && value.length() > 0){
			_secondTextView.setVisible(true);
		}
	}


	public void setStyle(BackgroundStyle style)
	{
		// Repeating the current style does nothing, so the drawable is not rebuilt; the first call
		// always applies because the field starts null.
		if (_currentBackgroundStyle == null || !_currentBackgroundStyle.equals(style))
		{
			Drawable drawable = BackgroundFactory.createBackgroundDrawable(getContext(), style, _height);
			this.setBackground(drawable);
			_currentBackgroundStyle = style;

			ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Header, style.getValue());
			Integer color = (Integer)controlStyle.getProperty(PropertyType.TextColor);
			
			// Both branches set the theme colour; only HeaderBright turns the shadow off, and
			// every other style gets a shadow of radius and offset 1 in black at alpha 192 of 255.
			switch (_currentBackgroundStyle) {
			case HeaderBright : 				
				_textView.setTextColor(color);
				_textView.showShadow(false);
				break;
			default:
				_textView.setTextColor(color);
				_textView.setShadowLayer(ShadowD, ShadowD, ShadowD, Color.argb(192, 0, 0, 0));
			}
		}
	}

	public void setTextColor(int color)
	{
		_textView.setTextColor(color);
	}

	public void setTextIcons(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		_textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	private void initialize()
	{
		Context context = getContext();
		int height = DisplayMeasure.getInstance().getTitleHeight();
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		// && binds tighter than ||, so this reads (maxLines above 1) or (a right view exists);
		// either case gives a wrap-content height with the title height as minimum.
		if (_maxLines != null && _maxLines > 1 || _rightView != null){
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// No right padding when a right view sits at the end; otherwise a scaled 19 is
			// reserved on the right, as in the fixed-height branch.
			this.setPadding(TitlePadding, 0, _rightView != null ? 0 : DisplayMeasure.getInstance().scalePixelLength(19), 0);
			this.setMinimumHeight(height);
		} else {
			// Fixed-height branch; setHeight right after swaps these square parameters for full
			// width at the same height and stores that height.
			this.setLayoutParams(new LinearLayout.LayoutParams(height, height));
			this.setHeight(height);
			this.setPadding(TitlePadding, 0, DisplayMeasure.getInstance().scalePixelLength(19), 0);
		}
		
		LinearLayout labelsLayout = new LinearLayout(context);
		// Weight 1 makes the labels take the width left over after the right view.
		labelsLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		labelsLayout.setOrientation(LinearLayout.VERTICAL);
		
		_textView = new Label(context);
		_textView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		_textView.setCompoundDrawablePadding(FilterInfoPadding);
		_textView.setId(1);
		_textView.setGravity(Gravity.CENTER_VERTICAL);
		_textView.setTextColor(CustomColor.HEADER_TEXT_COLOR);
		_textView.setTypeface(Typeface.BOLD);
		_textView.setTextSize(FontSize);
		_textView.setEllipsize(TextUtils.TruncateAt.END);
		// With no limit the title is single-line; otherwise it may wrap to maxLines lines before
		// the end is ellipsized.
		if (_maxLines == null)
			_textView.setSingleLine();
		else
			_textView.setMaxLines(_maxLines);
		labelsLayout.addView(_textView);
		
		if (_maxLines != null && _maxLines > 1)
		{
			_secondTextView = new Label(context);
			_secondTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			_secondTextView.setId(2);
			_secondTextView.setGravity(Gravity.CENTER_VERTICAL);
			_secondTextView.setTextColor(CustomColor.HEADER_TEXT_COLOR);
			_secondTextView.setTypeface(Typeface.NORMAL);
			_secondTextView.setTextSize(FontSize);
			_secondTextView.setEllipsize(TextUtils.TruncateAt.END);
			// Stays hidden until setSecondLineTextValue receives non-empty text.
			_secondTextView.setVisible(false);
			labelsLayout.addView(_secondTextView);
		}
		
		this.addView(labelsLayout);
		
		if (_rightView != null){
			LinearLayout rightLayout = new LinearLayout(context);
			rightLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			rightLayout.setGravity(Gravity.END);
			rightLayout.addView(_rightView);
			
			this.addView(rightLayout);
		}
		
		// Applied last because setStyle colours _textView, which must exist by this point.
		this.setHeaderBackground(BackgroundStyle.HeaderBright);
	}
}
