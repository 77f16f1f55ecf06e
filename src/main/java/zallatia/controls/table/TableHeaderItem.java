/*
 * Builds one table column header cell: a two-line title label, an optional header icon, a details
 * toggle arrow shown only in the first column, and optional info and sort icons. Setters mostly
 * record state, while refreshViews rebuilds the child list from that state, so setDescription and
 * setSortDirection change the layout only once refreshViews runs, for example through
 * setIsFirstColumn. Tapping the toggle flips _detailsOn, swaps its arrow image and then calls the
 * listener given to setOnSwitchDetailOnOffClick.
 */
package zallatia.controls.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import zallatia.common.SortDirection;
import zallatia.common.SpannableTextUtils;
import zallatia.common.bitmap.BitmapManager;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.table.cell.BaseTableHeaderItem;

public class TableHeaderItem extends BaseTableHeaderItem {

	//#region Fields (17)

	private static final int HeaderTextColor = 0xFF666666;
	private static final int HeaderTextShadowColor = Color.WHITE;
	private static final float HeaderTextSize = 10f;
	/**
	 * Icon paddings are scaled through DisplayMeasure once, when the class loads, and are shared
	 * by every header.
	 */
	private static final int SideIconPadding = DisplayMeasure.getInstance().scalePixelLength(8);
	private static final int SortFilterIconPadding = DisplayMeasure.getInstance().scalePixelLength(3);
	private String _description;
	private ImageView _detailsOnOff;
	private boolean _firstColumn;
	private ImageView _headerIconImage;
	private String _headerText;
	private LinearLayout _iconsPanel;
	private ImageView _infoImage;
	private boolean _isRequired;
	private SpannableString _requiredText;
	private SortDirection _sortDirection;
	private ImageView _sortDirectionImage;
	private Label _titleView;

	//#endregion Fields 

	//#region Constructors (1)

	public TableHeaderItem(Context context) {
		super(context);

		initialize(context);
	}

	//#endregion Constructors 

	//#region Delegates and Events (1)

	//#region Events (1)

	private View.OnClickListener _onSwitchDetailOnOffClick;

	//#endregion Events 

	//#endregion Delegates and Events 

	//#region Properties (1)

	public boolean isDetailsOn() {
		return _detailsOn;
	}

	public void setDetailsOn(boolean detailsOn) {
		if (_detailsOn != detailsOn) {
			_detailsOn = detailsOn;
			refreshDetailIcon();
		}
	}

	/**
	 * Its initializer runs before the constructor body, so initialize already sees true and picks
	 * the matching arrow image.
	 */
	private boolean _detailsOn = true;

	//#endregion Properties 

	//#region Methods (15)

	//#region Public Methods (10)

	public void refreshViews() {
		// Every child is removed first, including the title added by setupTitleView, so repeated
		// calls rebuild the row without duplicate views.
		removeAllViews();
		_iconsPanel.removeAllViews();

		// Title and header icon both get weight 1, so they share the width left over after the
		// fixed-size icons.
		addView(_titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		addView(_headerIconImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		if (_firstColumn) {
			addView(_detailsOnOff, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// With both a description and a sort direction, the info icon is stacked above the sort
		// arrow in _iconsPanel; with only one, that icon goes straight into the row, and with
		// neither no icon is added.
		if (_description != null && _sortDirection != null) {
			_iconsPanel.addView(_infoImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			_iconsPanel.addView(_sortDirectionImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			addView(_iconsPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else if (_description != null) {
			addView(_infoImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else if (_sortDirection != null) {
			addView(_sortDirectionImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Only stored; the info icon appears or disappears at the next refreshViews.
	 */
	public void setDescription(String description) {
		_description = description;
	}

	public void setHeaderIcon(Drawable iconDrawable, boolean showDrawableWithText) {
		boolean hasHeaderIcon = iconDrawable != null;

		_headerIconImage.setImageDrawable(iconDrawable);
		_headerIconImage.setVisible(hasHeaderIcon);

		// With showDrawableWithText false the title hides whenever an icon is given; for example a
		// drawable with false shows only the icon, while a null drawable shows only the title.
		if (showDrawableWithText)
			_titleView.setVisible(true);
		else
			_titleView.setVisible(!hasHeaderIcon);

		// The info icon is hidden whenever a header icon is set, whatever showDrawableWithText
		// says.
		_infoImage.setVisible(!hasHeaderIcon);
	}

	public void setHeaderText(CharSequence headerText) {
		_titleView.setText(headerText);
	}

	@Override
	public void setHeaderTextSize(@NonNull Float headerTextSize){
		_titleView.setTextSize(headerTextSize);
	}

	@Override
	public void setIsColumnExpanded(boolean isColumnExpanded) {
		// An expanded column means details on, and setDetailsOn swaps the arrow image only when
		// the value actually changes.
		setDetailsOn(isColumnExpanded);
	}

	@Override
	public void setIsFirstColumn(boolean isFirstColumn) {
		_firstColumn = isFirstColumn;

		// The layout is rebuilt first so the toggle arrow is added or dropped to match the new
		// flag, then its image is brought in line with _detailsOn.
		refreshViews();

		refreshDetailIcon();
	}

	public void setIsRequired(boolean isRequired) {
		_isRequired = isRequired;

		// The marker is appended to the label's current text, so a later setHeaderText replaces
		// it, and passing false leaves any existing marker in place.
		if (_isRequired) {
			if (_requiredText == null) {
				// The red superscript asterisk span is built once and reused on later calls.
				_requiredText = SpannableTextUtils.createFormatedText("*", Color.RED, 10f, null);

				SpannableTextUtils.setupSuperscript(_requiredText);
			}

			_titleView.append(" ");
			_titleView.append(_requiredText);
		}
	}

	public void setOnSwitchDetailOnOffClick(View.OnClickListener onSwitchDetailOnOffClick) {
		_onSwitchDetailOnOffClick = onSwitchDetailOnOffClick;
	}

	public void setSortDirection(SortDirection sortDirection) {
		_sortDirection = sortDirection;

		// Ascending enables the sort image and Descending disables it; null or Unknown leaves its
		// enabled state as it was. Its drawable is built from the up and down arrows in
		// initializeSortDirectionIcon.
		if (_sortDirection != null && !_sortDirection.equals(SortDirection.Unknown)) {
			boolean ascending = _sortDirection.equals(SortDirection.Ascending);

			_sortDirectionImage.setEnabled(ascending);
		}
	}

	//#endregion Public Methods 

	//#region Private Methods (5)

	private void handleSwitchDetailOnOffClick() {
		// The flag is flipped directly rather than through setDetailsOn, so the image refresh
		// below is needed on every tap.
		_detailsOn = !_detailsOn;

		refreshDetailIcon();

		_detailsOnOff.setPadding(SideIconPadding, 0, SideIconPadding, 0);

		// The listener receives this header view, not the tapped arrow.
		if (_onSwitchDetailOnOffClick != null)
			_onSwitchDetailOnOffClick.onClick(this);
	}

	private void initialize(Context context) {
		this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		this.setClickable(true);

		setupTitleView(context);

		Resources res = this.getContext().getResources();

		_detailsOnOff = new ImageView(context);

		// The arrow image is chosen from _detailsOn, which already holds its initial true value
		// here.
		Drawable detailsOnOffImage =
						BitmapManager.getInstance().getResourceDrawable(_detailsOn ? R.drawable.ico_naglowek_strzalka_zwin : R.drawable.ico_naglowek_strzalka);

		_detailsOnOff.setImageDrawable(detailsOnOffImage);
		_detailsOnOff.setPadding(SideIconPadding, 0, SideIconPadding, 0);
		// The listener field is initialized before the constructor body calls initialize, so it is
		// not null here.
		_detailsOnOff.setOnClickListener(_switchDetailOnOffClickListener);

		Drawable infoImage = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_info_table_header);

		_infoImage = new ImageView(context);
		_infoImage.setImageDrawable(infoImage);

		_infoImage.setPadding(SideIconPadding, 0, SideIconPadding, SortFilterIconPadding);

		_headerIconImage = new ImageView(context);
		// Hidden until setHeaderIcon supplies a drawable.
		_headerIconImage.setVisible(false);

		initializeSortDirectionIcon(context, res);

		_iconsPanel = new LinearLayout(context);
		// Vertical orientation is what stacks the info icon above the sort arrow when refreshViews
		// uses this panel.
		_iconsPanel.setOrientation(LinearLayout.VERTICAL);
		_iconsPanel.setGravity(Gravity.CENTER);
	}

	private void initializeSortDirectionIcon(Context context, Resources res) {
		Drawable ascending = res.getDrawable(R.drawable.ico_sort_up);
		Drawable descending = res.getDrawable(R.drawable.ico_sort_down);
		Drawable sortDirectionImage = BackgroundFactory.createStateDrawable(ascending, descending);

		_sortDirectionImage = new ImageView(context);

		_sortDirectionImage.setImageDrawable(sortDirectionImage);
		// Top padding here and the info icon's bottom padding keep the two stacked icons apart.
		_sortDirectionImage.setPadding(SideIconPadding, SortFilterIconPadding, SideIconPadding, 0);
		_sortDirectionImage.setScaleType(ScaleType.CENTER_INSIDE);
	}

	private void refreshDetailIcon() {
		Resources res = getContext().getResources();

		Drawable detailsOnOffImage = res.getDrawable(_detailsOn ? R.drawable.ico_naglowek_strzalka_zwin : R.drawable.ico_naglowek_strzalka);

		_detailsOnOff.setImageDrawable(detailsOnOffImage);
	}

	private void setupTitleView(Context context) {
		_titleView = new Label(context);
		_titleView.setText(_headerText);
		_titleView.setTextColor(HeaderTextColor);
		_titleView.setTextSize(HeaderTextSize);
		_titleView.setShadowColor(HeaderTextShadowColor);
		_titleView.showShadow(true);

		addView(_titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// These are raw pixels, unlike the DisplayMeasure-scaled icon paddings.
		_titleView.setPadding(6, 6, 6, 6);
		// Long titles are cut to two lines ending in an ellipsis.
		_titleView.setMaxLines(2);
		_titleView.setEllipsize(TextUtils.TruncateAt.END);
	}

	//#endregion Private Methods 

	//#endregion Methods 

	//#region Inner Types (1)

	private final View.OnClickListener _switchDetailOnOffClickListener = new View.OnClickListener() {

		// Delegates to handleSwitchDetailOnOffClick, which holds the toggle logic.
		@Override
		public void onClick(View view) {
			handleSwitchDetailOnOffClick();
		}
	};

	//#endregion Inner Types 
}
