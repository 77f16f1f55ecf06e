/*
 * Builds a fixed-height horizontal action bar from two weighted panels: a left one holding an
 * optional back button and icon beside a vertical title and subtitle stack, and a right one
 * holding a custom section view and menu item views. The long constructor stores its arguments and
 * then calls initView, which builds the left panel and then the right, and most setters rely on
 * those panels existing. Section weights of -1 and -2 are not used as weights but passed through
 * as MATCH_PARENT and WRAP_CONTENT widths. While measuring, unless a fixed title font size was
 * set, the title text is shrunk by a binary search so it fits the bar's height budget.
 */
package zallatia.controls.actionbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;

import java.util.ArrayList;
import java.util.List;

public class ActionBarCustomView extends LinearLayout implements
		IActionBarCustomView {

	public static final int ACTIONBAR_STYLE_ID = 0;

	/**
	 * Full bar height, equal to the title and subtitle height budgets used by onMeasure added
	 * together (35 + 16 = 51 scaled units).
	 */
	public static final int CustomViewHeight = DisplayMeasure.getInstance().scalePixelLength(51);

	private static final int ActionBarIconLeftMargin = DisplayMeasure.getInstance().scalePixelLength(8);
	private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(5);
	private static final int BUTTON_PADDING = DisplayMeasure.getInstance().scalePixelLength(3);
	private static final int SeparatorPadding = DisplayMeasure.getInstance().scalePixelLength(3);
	private static final int SubtitleMaxViewHeight = DisplayMeasure.getInstance().scalePixelLength(16);
	private static final int TitleMaxViewHeight = DisplayMeasure.getInstance().scalePixelLength(35);
	/**
	 * Pixel bounds of the binary search in adaptTextSize.
	 */
	private static final int MAX_SIZE = 50;
	private static final int MIN_SIZE = 5;
	private static final float mSpacingMult = 1.0f;
	private static final int TitleId = 1;

	/**
	 * When non-null, this overrides the visible argument of setHomeBackButtonVisible for the back
	 * button; null means no override.
	 */
	private Boolean _hardVisible;
	private Drawable _backButtonImage;
	private Drawable _icoImage;
	private ImageView _imageViewBackButton;
	private ImageView _imageViewIcon;
	private Label _labelSubTitle;
	private Label _labelTitle;
	private Panel _leftPanel;
	private Panel _imagePanel;
	private Panel _rightPanel;

	private float _imageAndTitleSectionWeight = 1.0f;
	private View _rightSectionView;
	private float _rightSectionWeight;

	private boolean _isBackButton;
	private boolean _isImage;
	private boolean _isSubTitle;
	private boolean _includeSeparatorLine = true;
	private boolean _showMenuOnLeftInRightPanel;
	/**
	 * Null means the title is auto-fitted in onMeasure; once setTitleFontSize sets a value,
	 * auto-fitting stops.
	 */
	private Integer _titleFontSize;
	private TextPaint _mTextPaint = new TextPaint();
	private Panel _titleView;
	/**
	 * Holds every view added by addMenuItemViews, the separator included, so setMenuItemsVisible
	 * toggles them all together.
	 */
	private List<View> _menuItemViews = new ArrayList<View>();
	private CharSequence _subTitle = "";
	private CharSequence _title = "";

	public ActionBarCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionBarCustomView(Context context, AttributeSet attrs, boolean isBackButton, boolean isImage, boolean isSubTitle,
							   CharSequence title, CharSequence subTitle, View rightSectionView, float imageAndTitleSectionWeight,
							   float rightSectionWeight) {
		super(context, attrs);

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, CustomViewHeight));
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Loaded before initView because createImageViewBackButton builds the back button only
		// when this drawable is non-null.
		_backButtonImage = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_action_bar_back_home_btn);

		// A weight sum is set only when both values are real weights, since -1 and -2 are
		// MATCH_PARENT and WRAP_CONTENT; weights 3 and 1 give a sum of 4 and the left panel 3/4 of
		// the width.
		if ((imageAndTitleSectionWeight != -1 && rightSectionWeight != -1) && (imageAndTitleSectionWeight != -2 && rightSectionWeight != -2))
		{
			float sum = imageAndTitleSectionWeight + rightSectionWeight;
			setWeightSum(sum);
		}

		_imageAndTitleSectionWeight = imageAndTitleSectionWeight;
		_rightSectionWeight = rightSectionWeight;
		_title = title;
		_subTitle = subTitle;
		_isBackButton = isBackButton;
		_isImage = isImage;
		_isSubTitle = isSubTitle;
		_rightSectionView = rightSectionView;

		// Runs last because the create methods read every field assigned above.
		initView();
	}

	@Override
	public void addMenuItemViews(List<View> views) {
		// Rebuilds the right panel from scratch on each call: the right section view goes first
		// unless the menu is shown on its left, in which case it is appended last, after the items
		// and a separator.
		_rightPanel.clear();
		_menuItemViews.clear();
		if (_rightSectionView != null && !_showMenuOnLeftInRightPanel) {
			_rightPanel.addView(_rightSectionView);
		}

		if (!views.isEmpty()) {
			for (View v : views) {
				ViewParent vp = v.getParent();

				// A view can have only one parent, so each one is detached from its current parent
				// before it is added here.
				if (vp instanceof ViewGroup)
					((ViewGroup) vp).removeView(v);

				_menuItemViews.add(v);
				_rightPanel.addView(v);
			}
			if (_rightSectionView != null && _showMenuOnLeftInRightPanel) {
				View separator = createSeparator();
				_menuItemViews.add(separator);
				_rightPanel.addView(separator);
			} else if (!_showMenuOnLeftInRightPanel) {
				// WRAP_CONTENT is -2, so no weight sum is set: the right panel wraps the menu
				// items and the left panel takes the remaining width with weight 1.
				setLeftAndRightPanelWeight(1, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}

		if (_rightSectionView != null && _showMenuOnLeftInRightPanel) {
			_rightPanel.addView(_rightSectionView);
		}
		_rightPanel.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass gives the title a measured width and height to test; the second pass at
		// the end remeasures with the adapted text size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (_labelTitle != null && _labelTitle.isVisible() && _labelTitle.getMeasuredHeight() > 0) {
			int maxTitleSize = TitleMaxViewHeight;

			// Without a visible subtitle the title may also take the subtitle's share of the
			// height.
			if (_labelSubTitle == null || !_labelSubTitle.isVisible()) {
				maxTitleSize += SubtitleMaxViewHeight;
			}

			if (_titleFontSize == null && (_labelTitle.getMeasuredHeight() >= maxTitleSize || widthMeasureSpec != getMeasuredWidth())) {
				adaptTextSize(_labelTitle, maxTitleSize);
				_titleView.invalidate();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public String getSubTitle() {
		return _subTitle != null ? _subTitle.toString() : null;
	}

	@Override
	public void setSubTitle(CharSequence subtitle) {
		_subTitle = subtitle;
		_isSubTitle = true;
		// The subtitle label is created on first use and appended under the title in the vertical
		// title panel, so _titleView must already exist.
		if (_labelSubTitle == null) {
			_labelSubTitle = (Label) createSubTitle();
			_titleView.addView(_labelSubTitle);
		}
		// Null or empty text hides the label with GONE, which frees its height for the title.
		boolean visible = _subTitle != null && _subTitle.length() > 0;
		_labelSubTitle.setVisibility(!visible ? GONE : VISIBLE);
		_labelSubTitle.setText(_subTitle);
	}

	public String getTitle() {
		return _title != null ? _title.toString() : null;
	}

	@Override
	public void setTitle(CharSequence title) {
		_title = title;
		// Before the label exists the text is only stored, and createTitle applies it later.
		if (_labelTitle != null) _labelTitle.setText(_title);
	}

	public void includeSeparatorLine(boolean include) {
		this._includeSeparatorLine = include;
	}

	@Override
	public boolean isIncludeSeparatorLine() {
		return this._includeSeparatorLine;
	}

	@Override
	public void setHomeBackButtonHardVisible(Boolean hardVisible) {
		_hardVisible = hardVisible;
		if (_hardVisible != null) {
			setHomeBackButtonVisible(_hardVisible);
		}
	}

	@Override
	public void setHomeBackButtonVisible(boolean visible) {
		if (_imageViewBackButton != null) {
			// A non-null hard value wins over the argument, but the image panel's clickability
			// still follows the argument: hard false with visible true hides the button yet leaves
			// the panel clickable.
			_imageViewBackButton.setVisibility(_hardVisible != null ? _hardVisible ? VISIBLE : GONE : visible ? VISIBLE: GONE);
		}
		if (_imagePanel != null) {
			_imagePanel.setClickable(visible);
		}

	}

	@Override
	public void setIcoImage(Drawable image) {
		_icoImage = image;
		// With no image panel yet, one is built and placed first in the left panel; at that point
		// _isImage and _isBackButton are both false, so it gets no right padding and no icon,
		// which the else branch then adds.
		if (_imagePanel == null) _leftPanel.addView(createImagePanel(), 0);
		if (_imageViewIcon != null) {
			_imageViewIcon.setBackground(_icoImage);
		} else {
			_isImage = true;
			createImageViewIcon();
			_imagePanel.addView(_imageViewIcon);
		}
	}

	@Override
	public void setLeftAndRightPanelWeight(
			float leftSectionWeight,
			float rightSectionWeight) {

		// The weight rules match the constructor's, but the panels' layout params are also
		// replaced, so this needs the panels that initView creates.
		if ((leftSectionWeight != -1 && rightSectionWeight != -1) && (leftSectionWeight != -2 && rightSectionWeight != -2))
		{
			float sum = leftSectionWeight + rightSectionWeight;
			setWeightSum(sum);
		}
		_imageAndTitleSectionWeight = leftSectionWeight;
		_rightSectionWeight = rightSectionWeight;

		if (_imageAndTitleSectionWeight == -1 || _imageAndTitleSectionWeight == -2) {
			_leftPanel.setLayoutParams(new LinearLayout.LayoutParams((int) _imageAndTitleSectionWeight, LayoutParams.MATCH_PARENT));
		} else {
			_leftPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, _imageAndTitleSectionWeight));
		}

		if (_rightSectionWeight == -1 || _rightSectionWeight == -2) {
			_rightPanel.setLayoutParams(new LinearLayout.LayoutParams((int) _rightSectionWeight, LayoutParams.MATCH_PARENT));
		} else {
			_rightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, _rightSectionWeight));
		}
	}

	@Override
	public void setMenuItemsVisible(boolean visible) {
		// GONE rather than INVISIBLE, so hidden items give up their width.
		int vis = visible ? View.VISIBLE : View.GONE;
		for (View menuItemView : _menuItemViews) {
			menuItemView.setVisibility(vis);
		}
	}

	public void setOnClickBackButtonClickListener(android.view.View.OnClickListener l) {
		// Needs the image panel, which exists only when a back button or image was requested or
		// setIcoImage has run; the title panel gets the same listener, so tapping the title acts
		// like the back button.
		_imagePanel.setOnClickListener(l);
		_titleView.setOnClickListener(l);
	}

	@Override
	public void setRightSectionView(View rightSectioView) {
		_rightSectionView = rightSectioView;
		if (_rightSectionView != null) {
			// The view is appended after the right panel's current children, and a later
			// addMenuItemViews clears the panel and re-adds it in its own order.
			_rightPanel.addView(_rightSectionView);
		}
	}

	public void setShowMenuOnLeftInRightPanel(boolean showMenuOnLeftInRightPanel) {
		this._showMenuOnLeftInRightPanel = showMenuOnLeftInRightPanel;
	}

	@Override
	public void setTitleFontSize(int size) {
		// Setting a size turns off auto-fit in onMeasure, and the call needs the title label that
		// initView creates.
		_titleFontSize = size;
		_labelTitle.setTextSize(size);
	}

	private void adaptTextSize(TextView textView, int targetHeight) {
		CharSequence text = textView.getText();
		// The label's measured width is used as the wrap width, so this only works after a measure
		// pass; a zero width, a zero height or empty text leave the size unchanged.
		int targetWidth = textView.getMeasuredWidth();

		if (targetWidth == 0 || targetHeight == 0 || TextUtils.isEmpty(text)) {
			return;
		}

		// Binary search for the largest text size whose layout still fits the target height
		int startSize = MIN_SIZE;
		int heightLimit = -1;
		int endSize = MAX_SIZE;
		int size = 0;
		while (startSize <= endSize) {
			size = (startSize + endSize) / 2;
			_mTextPaint.setTextSize(size);
			heightLimit = getTextHeight(text, targetWidth);
			// Example: over 5..50 the first try is 27; if that layout is too tall the range
			// becomes 5..26 and the next try is 15. The loop ends with endSize at the largest
			// fitting size, or at 4 if even 5 px is too tall.
			if (heightLimit < targetHeight) {
				startSize = size + 1;
			} else {
				endSize = size - 1;
			}
		}

		// Size ends up as the largest size that fit, then is capped at 14.7 times density in
		// pixels, the title's default 14.7 size at standard font scale; at density 2 the cap is
		// 29.4 px.
		float newSize = (float) endSize;
		final float textSize14 = 14.7f * DisplayMeasure.getInstance().getDensity();
		newSize = Math.min(newSize, textSize14);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
	}

	private View createImagePanel() {
		if (_imagePanel == null) {
			_imagePanel = new Panel(getContext());
			_imagePanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			_imagePanel.setOrientation(LinearLayout.HORIZONTAL);
			_imagePanel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

			// With neither a back button nor an image the panel is empty, so its right padding is
			// dropped.
			final int HPaddingRight = !_isImage && !_isBackButton ? 0 : HPadding;
			_imagePanel.setPadding(HPadding, 0, HPaddingRight, 0);
		}

		if (_isBackButton) {
			createImageViewBackButton();
			_imagePanel.addView(_imageViewBackButton);
		}

		if (_isImage) {
			createImageViewIcon();
			_imagePanel.addView(_imageViewIcon);
		}
		return _imagePanel;
	}

	private void createImageViewBackButton() {
		// Built only once, and not at all when no back drawable was loaded.
		if (_imageViewBackButton == null && _backButtonImage != null) {
			_imageViewBackButton = new ImageView(getContext());
			_imageViewBackButton.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_imageViewBackButton.setImageDrawable(_backButtonImage);
			_imageViewBackButton.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
		}
	}

	private void createImageViewIcon() {
		if (_imageViewIcon == null) {
			_imageViewIcon = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = ActionBarIconLeftMargin;
			_imageViewIcon.setLayoutParams(lp);
		}
		if (_icoImage != null) {
			_imageViewIcon.setBackground(_icoImage);
		}
	}

	private View createLeftPanel() {
		_leftPanel = new Panel(getContext());
		_leftPanel.setGravity(Gravity.CENTER_VERTICAL);

		if (_imageAndTitleSectionWeight == -1 || _imageAndTitleSectionWeight == -2) {
			_leftPanel.setLayoutParams(new LinearLayout.LayoutParams((int) _imageAndTitleSectionWeight, LayoutParams.MATCH_PARENT));
		} else {
			_leftPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, _imageAndTitleSectionWeight));
		}

		if (_isImage || _isBackButton) {
			View v = createImagePanel();
			_leftPanel.addView(v);
		}

		// The title panel must exist before setSubTitle runs, because that method adds the
		// subtitle label into it.
		_titleView = (Panel) createTitlePanel();

		if (_isSubTitle) {
			setSubTitle(_subTitle);
		}

		_leftPanel.addView(_titleView);
		return _leftPanel;
	}

	private View createRightPanel() {
		_rightPanel = new Panel(getContext());
		_rightPanel.setGravity(Gravity.CENTER_VERTICAL);

		if (_rightSectionWeight == -1 || _rightSectionWeight == -2) {
			_rightPanel.setLayoutParams(new LinearLayout.LayoutParams((int) _rightSectionWeight, LayoutParams.MATCH_PARENT));
		} else {
			_rightPanel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, _rightSectionWeight));
		}

		if (_rightSectionView != null) {
			_rightPanel.addView(_rightSectionView);
		}

		// Only bottom padding is applied, so the right-hand content sits BUTTON_PADDING above the
		// bar's bottom edge.
		_rightPanel.setPadding(0, 0, 0, BUTTON_PADDING);

		return _rightPanel;
	}

	private View createSeparator() {
		int len = DisplayMeasure.getInstance().scalePixelLength(40);

		// A 3 px wide bitmap, 40 scaled units tall, with a 1 px line drawn down x = 1 and inset by
		// SeparatorPadding at each end.
		Bitmap bitmap = Bitmap.createBitmap(3, len, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint();
		p.setStrokeWidth(1);
		p.setColor(CustomColor.ActionBarBackgroundPressed);
		canvas.drawLine(1, SeparatorPadding, 1, len - SeparatorPadding, p);

		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);

		iv.setPadding(SeparatorPadding, 0, SeparatorPadding, 0);

		return iv;
	}

	private View createSubTitle() {
		if (_labelSubTitle == null) {
			_labelSubTitle = new Label(getContext());
			_labelSubTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_labelSubTitle.setEllipsize(TextUtils.TruncateAt.END);
			_labelSubTitle.setGravity(Gravity.CENTER);
		}

		_labelSubTitle.setTextColor((Integer) ThemeManager.getInstance().getControlStyle(
				ControlType.ActionBar, ACTIONBAR_STYLE_ID).getProperty(PropertyType.SubtitleTextColor,
				ControlState.Normal));
		_labelSubTitle.setTypeface(Typeface.BOLD);
		float density = DisplayMeasure.getInstance().getDensity();
		// Screens denser than 2.0 get the smaller subtitle size.
		if (density > 2.0) {
			_labelSubTitle.setTextSize(10.0f);
		} else {
			_labelSubTitle.setTextSize(12.0f);
		}

		_labelSubTitle.setText(_subTitle);
		return _labelSubTitle;
	}

	private Label createTitle() {
		if (_labelTitle == null) {
			_labelTitle = new Label(getContext());
			_labelTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_labelTitle.setId(TitleId);
			_labelTitle.setEllipsize(TextUtils.TruncateAt.END);
		}

		_labelTitle.setText(_title == null ? "" : _title);

		_labelTitle.setTextColor((Integer) ThemeManager.getInstance().getControlStyle(
				ControlType.ActionBar, ACTIONBAR_STYLE_ID).getProperty(PropertyType.TextColor,
				ControlState.Normal));
		_labelTitle.setTypeface(Typeface.BOLD);
		_labelTitle.setTextSize(14.7f);

		return _labelTitle;
	}

	private View createTitlePanel() {
		Panel titleView = new Panel(getContext());
		titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		titleView.setOrientation(LinearLayout.VERTICAL);
		titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		// Left padding is applied only when no image panel comes before the title, since otherwise
		// the image panel supplies the HPadding gap.
		titleView.setPadding(!_isBackButton && !_isImage ? HPadding : 0, 0, 0, 0);

		Label title = createTitle();
		titleView.addView(title);

		return titleView;
	}

	private int getTextHeight(CharSequence text, int textWidth) {
		// Wraps the text at the given width using _mTextPaint, which adaptTextSize has set to the
		// trial size, so a title that wraps to two lines reports about twice the height and pushes
		// the search toward smaller sizes.
		StaticLayout staticLayout = new StaticLayout(text, _mTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, 0, true);
		return staticLayout.getHeight();
	}

	private void initView() {
		// The left panel is added before the right one, so it comes first in the horizontal
		// layout.
		View leftPanel = createLeftPanel();
		addView(leftPanel);
		View rightControl = createRightPanel();
		addView(rightControl);
	}
}
