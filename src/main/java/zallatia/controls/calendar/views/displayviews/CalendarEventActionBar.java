/*
 * Action bar content with an apply button, a cancel button, a bold title and subtitle stacked in a
 * weighted panel, and a right panel for menu item views. The buttons are wired once at
 * construction to fixed listeners that forward clicks to callbacks set later, so callers can swap
 * callbacks at any time. setApplyEnbled switches which of the two buttons shows. Most action bar
 * interface methods that do not fit this layout are left empty.
 */
package zallatia.controls.calendar.views.displayviews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.buttons.ImageButton;

import java.util.List;

/**
 * Custom {@link LinearLayout} view used on the action bar.
 */
public class CalendarEventActionBar extends LinearLayout implements IActionBarCustomView {

	private OnClickListener _onApplyClick;
	private OnClickListener _onCancelClick;

	/**
	 * Fixed listener given to the apply button; it forwards to the current callback and does
	 * nothing while none is set.
	 */
	private final OnClickListener _applyClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (_onApplyClick != null) {
				_onApplyClick.onClick(v);
			}			
		}
	};

	private final OnClickListener _cancelClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (_onCancelClick != null) {
				_onCancelClick.onClick(v);
			}			
		}
	};

	private final ImageButton _applyButton;
	private final ImageButton _cancelButton;

	private final Label _titleLabel;
	private final Label _subtitleLabel;
	private final Panel _rightPanel;

	/**
	 * Bar height and padding are scaled from fixed pixel lengths by DisplayMeasure and computed
	 * once when the class loads.
	 */
	private static final int CustomViewHeight = DisplayMeasure.getInstance().scalePixelLength(51);
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(5);

	public CalendarEventActionBar(Context context) {
		super(context);

		this._applyButton = new ImageButton(context);
		this._cancelButton = new ImageButton(context);
		this._titleLabel = new Label(context);
		this._subtitleLabel = new Label(context);
		this._rightPanel = new Panel(context);

		initialize(context);
	}

	private void initialize(Context context) {

		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, CalendarEventActionBar.CustomViewHeight));
		this.setPadding(Padding, Padding, Padding, Padding);

		_rightPanel.setGravity(Gravity.CENTER_VERTICAL);
		_rightPanel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// button "Apply" (gotowe)
		_applyButton.setButtonStyle(ButtonStyle.ActionBarButton);
		_applyButton.setImageResource(R.drawable.gotowe);
		_applyButton.setOnClickListener(_applyClick);
		addView(_applyButton, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// button "Cancel" (anuluj)	
		_cancelButton.setButtonStyle(ButtonStyle.ActionBarButton);
		_cancelButton.setImageResource(R.drawable.anuluj_c);
		_cancelButton.setOnClickListener(_cancelClick);
		addView(_cancelButton, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The cancel button starts hidden, so the bar shows only the apply button until
		// setApplyEnbled(false) swaps them.
		_cancelButton.setVisibility(View.GONE);

		HorizontalSpacer hSpacer = new HorizontalSpacer(context);
		this.addView(hSpacer, new LinearLayout.LayoutParams(2, LayoutParams.WRAP_CONTENT));

		// title panel		
		LinearLayout titlePanel = new LinearLayout(context);
		titlePanel.setOrientation(LinearLayout.VERTICAL);
		titlePanel.setPadding(Padding, 0, Padding, 0);
		
		// Title and subtitle colours come from the first action bar control style of the theme and
		// are cast to Integer colour values.
		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.ActionBar, 0);

		_titleLabel.setTextColor((Integer)controlStyle.getProperty(PropertyType.TextColor));
		_titleLabel.setTypeface(Typeface.BOLD);
		_titleLabel.setTextSize(14.7f);
		_titleLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_titleLabel.setEllipsize(TextUtils.TruncateAt.END);

		_subtitleLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_subtitleLabel.setEllipsize(TextUtils.TruncateAt.END);
		_subtitleLabel.setTextColor((Integer)controlStyle.getProperty(PropertyType.SubtitleTextColor));
		_subtitleLabel.setTypeface(Typeface.BOLD);

		float density = DisplayMeasure.getInstance().getDensity();

		// Screens with density above 2 get a subtitle size of 10, others 12; for example, density
		// 3.0 gives 10 and density 2.0 gives 12.
		if (density > 2) {
			_subtitleLabel.setTextSize(10.0f);
		} else {
			_subtitleLabel.setTextSize(12.0f);
		}

		titlePanel.addView(_titleLabel);
		titlePanel.addView(_subtitleLabel);

		// Weight 1 gives the title panel all leftover width, which pushes the right panel to the
		// end of the bar.
		this.addView(titlePanel, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));

		this.addView(_rightPanel);
	}

	public void setOnApplyClick(OnClickListener onApplyClick) {
		_onApplyClick = onApplyClick;
	}

	public void setOnCancelClick(OnClickListener onCancelClick) {
		_onCancelClick = onCancelClick;
	}

	@Override
	public void addMenuItemViews(List<View> menuItemViews) {
		// Replaces whatever the right panel held with the given list; an empty list just leaves it
		// cleared.
		_rightPanel.clear();

		if (!menuItemViews.isEmpty()) {
			for(View itemView : menuItemViews) {					
				ViewParent parent = itemView.getParent();

				// An Android view can have only one parent, so each item is detached from its old
				// container before being added here.
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(itemView);
				}

				_rightPanel.addView(itemView);
			}
		}

		_rightPanel.invalidate();		
	}

	@Override
	public boolean isIncludeSeparatorLine() {
		return false;
	}

	/**
	 * Home/back, icon, panel weight and menu visibility requests have no effect on this bar.
	 */
	@Override
	public void setHomeBackButtonHardVisible(Boolean isVisible) { }

	@Override
	public void setHomeBackButtonVisible(boolean isVisible) { }

	@Override
	public void setIcoImage(Drawable actionBarIcon) { }

	@Override
	public void setLeftAndRightPanelWeight(float leftPanelWeight, float rightPanelWeight) { }

	@Override
	public void setMenuItemsVisible(boolean isVisible) { }

	@Override
	public void setRightSectionView(View customView) {
		// Appends to the right panel without clearing it; null is ignored.
		if (customView != null) {
			_rightPanel.addView(customView);
		}
	}

	@Override
	public void setSubTitle(CharSequence subtitle) {
		_subtitleLabel.setText(subtitle);		
	}

	@Override
	public void setTitle(CharSequence title) {
		_titleLabel.setText(title);		
	}

	@Override
	public void setTitleFontSize(int size) {
		_titleLabel.setTextSize(size);		
	}

	/**
	 * Exactly one of the two buttons is visible: true shows apply and hides cancel, false does the
	 * reverse.
	 */
	public void setApplyEnbled(boolean value) {
		_applyButton.setVisibility(value ? View.VISIBLE : View.GONE);
		_cancelButton.setVisibility(value ? View.GONE : View.VISIBLE);
	}
}
