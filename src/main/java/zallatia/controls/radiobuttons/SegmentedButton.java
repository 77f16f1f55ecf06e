/*
 * Radio button drawn as one segment of a segmented control or as a tab, with the round indicator
 * hidden behind a transparent shape. The constructor first resolves a themed ControlStyle and
 * background for the given style constant in setStyle. It then applies text colors, size and a
 * bold font from that style, so setStyle must run before either initializer. Segment backgrounds
 * map four drawables to unchecked, checked, unchecked-pressed and checked-pressed, while tab
 * backgrounds show a divider line only when checked. An optional top icon follows the checked
 * state through setChecked and refreshIcons.
 */
package zallatia.controls.radiobuttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;

import zallatia.common.FontManager;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.R;
import zallatia.controls.buttons.ButtonStyleFactory;
import zallatia.controls.buttons.ButtonStyleFactory.RoundMode;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;

public class SegmentedButton extends android.widget.RadioButton {
	/**
	 * Style ids passed to ThemeManager and to setStyle's switch; UnknownButtonStyle, or any
	 * unlisted value, leaves the button without a background.
	 */
	public static final int UnknownButtonStyle = 0;
	public static final int LeftButton = 1;
	public static final int MiddleButton = 2;
	public static final int RightButton = 3;
	public static final int SingleOneButton = 4;
	public static final int TabButtonStyle = 5;

	/**
	 * Applied with setTextSize(float), so it is in scaled pixels.
	 */
	private static final float ButtonTextSize = 12f;

	private final Context _context;
	/**
	 * Per-instance caches filled lazily by the builders, each holding the state drawables for one
	 * shape; since setStyle runs only from the constructor, only the cache for that style is
	 * built.
	 */
	private Drawable[] _buttonMid;
	private Drawable[] _buttonRound;
	private Drawable[] _buttonRoundLeft;
	private Drawable[] _buttonRoundRight;
	private Drawable[] _buttonActionBarTabs;

	private ControlStyle _controlStyle;
	/**
	 * Assigned before setStyle runs, because the tab background reads it to place the indicator
	 * line at the top or bottom.
	 */
	private final boolean _indicatorOnTheTop;
	/**
	 * Top icons: _activeDrawable shows when checked, and also when unchecked if _normalDrawable is
	 * null.
	 */
	private BitmapDrawable _activeDrawable;
	private BitmapDrawable _normalDrawable;

	public SegmentedButton(Context context, int style, boolean indicatorOnTheTop) {
		super(context);

		_context = context;
		_indicatorOnTheTop = indicatorOnTheTop;
		// Must come before the initializers, which read the _controlStyle set here.
		setStyle(style);
		if (style == TabButtonStyle)
			initializeTabsButton();
		else
			initialize();
	}

	public void refreshIcons() {
		// Example: checked shows the active icon; unchecked with a normal icon shows the normal
		// icon; unchecked without one shows the active icon. Null drawables leave no top icon.
		setCompoundDrawablesWithIntrinsicBounds(null,
				!isChecked() ? _normalDrawable != null ? _normalDrawable : _activeDrawable : _activeDrawable, null,
				null);
	}

	@Override
	public void setChecked(boolean checked) {
		// Refreshed on every setChecked call so the top drawable tracks the checked state.
		super.setChecked(checked);
		refreshIcons();
	}

	public void setResourceId(final Integer activeResId, final int topPadding) {
		this.setResourceId(activeResId, null, topPadding);
	}

	public void setResourceId(final Integer activeResId, final Integer normalResId, final int topPadding) {
		// Each call replaces both icons; passing no normal id clears an earlier one, so the active
		// icon shows in both states.
		this._activeDrawable = new BitmapDrawable(BitmapManager.getInstance().getResourceBitmap(activeResId));
		if (normalResId != null)
			this._normalDrawable = new BitmapDrawable(BitmapManager.getInstance().getResourceBitmap(normalResId));
		else
			_normalDrawable = null;
		refreshIcons();
		// Only the top padding is kept; left, right and bottom are reset to 0.
		setPadding(0, topPadding, 0, 0);
	}

	public void setTextValue(String text) {
		super.setText(text);
	}

	/**
	 * StateListDrawable uses the first added entry whose states all match, so the unpressed
	 * entries exclude pressed to let the pressed ones apply. Slots 0 to 3 of buttonDrawable are
	 * unchecked, checked, unchecked pressed and checked pressed; a focused, unpressed button
	 * matches none of the four.
	 */
	private StateListDrawable createBackgroundDrawable(Drawable[] buttonDrawable) {
		StateListDrawable result = new StateListDrawable();
		int[] states1 = new int[3];
		states1[0] = -android.R.attr.state_focused;
		states1[1] = -android.R.attr.state_checked;
		states1[2] = -android.R.attr.state_pressed;
		result.addState(states1, buttonDrawable[0]);
		int[] states2 = new int[3];
		states2[0] = -android.R.attr.state_focused;
		states2[1] = android.R.attr.state_checked;
		states2[2] = -android.R.attr.state_pressed;
		result.addState(states2, buttonDrawable[1]);
		int[] states3 = new int[2];
		states3[0] = -android.R.attr.state_checked;
		states3[1] = android.R.attr.state_pressed;
		result.addState(states3, buttonDrawable[2]);
		int[] states4 = new int[2];
		states4[0] = android.R.attr.state_checked;
		states4[1] = android.R.attr.state_pressed;
		result.addState(states4, buttonDrawable[3]);
		return result;
	}

	private StateListDrawable createTabsBackgroundDrawable() {
		if (_buttonActionBarTabs == null) {
			// Built once and shared by all three checked entries below; the line sits at the top
			// or bottom according to _indicatorOnTheTop, and only its first line is drawn.
			DividerDrawable divActive = new DividerDrawable(_context, DividerStyle.TurquoiseBlue,
					_indicatorOnTheTop ? Gravity.TOP : Gravity.BOTTOM);
			divActive.showSecondLine(false);
			divActive.setFirstLineHeight(5);
			_buttonActionBarTabs = new Drawable[1];
			_buttonActionBarTabs[0] = divActive;
		}
		// Every unchecked combination maps to null and every checked one to the divider, so the
		// tab shows the indicator only while checked, whether focused or pressed.
		StateListDrawable result = new StateListDrawable();
		int[] states1 = new int[3];
		states1[0] = -android.R.attr.state_focused;
		states1[1] = -android.R.attr.state_checked;
		states1[2] = -android.R.attr.state_pressed;
		result.addState(states1, null);
		int[] states2 = new int[3];
		states2[0] = -android.R.attr.state_focused;
		states2[1] = android.R.attr.state_checked;
		states2[2] = -android.R.attr.state_pressed;
		result.addState(states2, _buttonActionBarTabs[0]);
		int[] states3 = new int[3];
		states3[0] = android.R.attr.state_focused;
		states3[1] = -android.R.attr.state_checked;
		states3[2] = -android.R.attr.state_pressed;
		result.addState(states3, null);
		int[] states4 = new int[3];
		states4[0] = android.R.attr.state_focused;
		states4[1] = android.R.attr.state_checked;
		states4[2] = -android.R.attr.state_pressed;
		result.addState(states4, _buttonActionBarTabs[0]);
		int[] states5 = new int[2];
		states5[0] = -android.R.attr.state_checked;
		states5[1] = android.R.attr.state_pressed;
		result.addState(states5, null);
		int[] states6 = new int[2];
		states6[0] = android.R.attr.state_checked;
		states6[1] = android.R.attr.state_pressed;
		result.addState(states6, _buttonActionBarTabs[0]);
		return result;
	}

	private StateListDrawable createToggleButtonBackgroundDrawable() {
		if (_buttonMid == null) {
			Resources resources = _context.getResources();
			// Array order must match createBackgroundDrawable's slots: Normal, ActiveNormal,
			// Pressed, ActivePressed for unchecked, checked and their pressed forms.
			_buttonMid = new Drawable[4];

			_buttonMid[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal,
					RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_normal));
			_buttonMid[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActiveNormal,
					RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_active_normal));
			_buttonMid[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed,
					RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_pressed));
			_buttonMid[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActivePressed,
					RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_active_pressed));
		}

		return createBackgroundDrawable(_buttonMid);
	}

	private StateListDrawable createToggleButtonRoundBackgroundDrawable() {
		if (_buttonRound == null) {
			Resources resources = _context.getResources();
			// Same middle-segment resources as the middle button, differing only in RoundMode.ALL.
			_buttonRound = new Drawable[5];

			_buttonRound[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal,
					RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_normal));
			_buttonRound[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActiveNormal,
					RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_active_normal));
			_buttonRound[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed,
					RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_pressed));
			_buttonRound[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActivePressed,
					RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_active_pressed));
		}

		return createBackgroundDrawable(_buttonRound);
	}

	private StateListDrawable createToggleButtonRoundLeftBackgroundDrawable() {
		if (_buttonRoundLeft == null) {
			Resources resources = _context.getResources();
			// The left and right variants use their own sgm_l and sgm_r resources with the
			// matching RoundMode.
			_buttonRoundLeft = new Drawable[4];

			_buttonRoundLeft[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal,
					RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_normal));
			_buttonRoundLeft[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle,
					ControlState.ActiveNormal, RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_active_normal));
			_buttonRoundLeft[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed,
					RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_pressed));
			_buttonRoundLeft[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle,
					ControlState.ActivePressed, RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_active_pressed));
		}

		return createBackgroundDrawable(_buttonRoundLeft);
	}

	private StateListDrawable createToggleButtonRoundRightBackgroundDrawable() {
		if (_buttonRoundRight == null) {
			Resources resources = _context.getResources();
			_buttonRoundRight = new Drawable[4];

			_buttonRoundRight[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal,
					RoundMode.RIGHT, resources.getDrawable(R.drawable.sgm_r_normal));
			_buttonRoundRight[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle,
					ControlState.ActiveNormal, RoundMode.RIGHT, resources.getDrawable(R.drawable.sgm_r_active_normal));
			_buttonRoundRight[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed,
					RoundMode.RIGHT, resources.getDrawable(R.drawable.sgm_r_pressed));
			_buttonRoundRight[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle,
					ControlState.ActivePressed, RoundMode.RIGHT,
					resources.getDrawable(R.drawable.sgm_r_active_pressed));
		}

		return createBackgroundDrawable(_buttonRoundRight);
	}

	private void initialize() {
		setGravity(Gravity.CENTER);

		// A transparent fill replaces the radio circle, so only the text and background show.
		ShapeDrawable hiddenRaido = new ShapeDrawable(null);
		Paint hiddenRadioPaint = hiddenRaido.getPaint();
		hiddenRadioPaint.setColor(Color.TRANSPARENT);
		hiddenRadioPaint.setStyle(Paint.Style.FILL);

		setButtonDrawable(hiddenRaido);

		setTextColor(((Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal)).intValue());

		// ColorStateList takes the first matching row: checked and enabled gives ActiveNormal,
		// checked and disabled gives ActiveDisabled, any other disabled state gives Disabled, and
		// the empty set catches the rest with Normal. Row order matters, since moving the empty
		// row up would hide the rows after it.
		int[][] states = new int[][] { new int[] { android.R.attr.state_checked, android.R.attr.state_enabled },
				new int[] { android.R.attr.state_checked, -android.R.attr.state_enabled },
				new int[] { -android.R.attr.state_enabled }, new int[] {} };

		int[] colors = new int[] {
				(Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.ActiveNormal),
				(Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.ActiveDisabled),
				(Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Disabled),
				(Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal) };

		ColorStateList colorStateList = new ColorStateList(states, colors);

		setTextColor(colorStateList);

		setTextSize(ButtonTextSize);
		setTypeface(FontManager.getInstance().getFont(Typeface.BOLD));
		setEllipsize(TextUtils.TruncateAt.END);
	}

	private void initializeTabsButton() {
		ShapeDrawable hiddenRaido = new ShapeDrawable(null);
		Paint hiddenRadioPaint = hiddenRaido.getPaint();
		hiddenRadioPaint.setColor(Color.TRANSPARENT);
		hiddenRadioPaint.setStyle(Paint.Style.FILL);

		setButtonDrawable(hiddenRaido);

		setTextColor(((Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal)).intValue());

		// Tabs only tell checked (Selected color) apart from everything else (Normal); the enabled
		// state is not considered.
		int[][] states = new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} };

		int[] colors = new int[] {
				(Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Selected),
				(Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal) };

		ColorStateList colorStateList = new ColorStateList(states, colors);

		setTextColor(colorStateList);

		setTextSize(ButtonTextSize);
		setTypeface(FontManager.getInstance().getFont(Typeface.BOLD));
		setGravity(Gravity.CENTER);
		// Padding is cleared here; setResourceId can later set only the top padding.
		setPadding(0, 0, 0, 0);
	}

	private void setStyle(int style) {
		// The style id selects both the themed ControlStyle and which cached background builder
		// runs.
		_controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.SegmentedButton, style);
		Drawable backgroundDrawable = null;

		switch (style) {
		case SegmentedButton.LeftButton:
			backgroundDrawable = createToggleButtonRoundLeftBackgroundDrawable();
			break;
		case SegmentedButton.MiddleButton:
			backgroundDrawable = createToggleButtonBackgroundDrawable();
			break;
		case SegmentedButton.RightButton:
			backgroundDrawable = createToggleButtonRoundRightBackgroundDrawable();
			break;
		case SegmentedButton.SingleOneButton:
			backgroundDrawable = createToggleButtonRoundBackgroundDrawable();
			break;
		case SegmentedButton.TabButtonStyle:
			backgroundDrawable = createTabsBackgroundDrawable();
			break;
		// Unknown ids leave backgroundDrawable null, so setBackground removes any background.
		default:
			break;
		}

		setBackground(backgroundDrawable);
	}
}
