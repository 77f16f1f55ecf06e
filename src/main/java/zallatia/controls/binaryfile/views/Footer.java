/*
 * Builds the bottom tab bar that lets the user switch between list and grid display of binary
 * files. It stacks a TurquoiseBlue divider over a horizontal strip holding two equal-width image
 * buttons. A tap on either button only reports the chosen ViewMode to the registered
 * OnViewModeChanged listener. The highlight moves only when setSelectedView is called, which
 * clears both buttons and then gives the shared selected background and active icon to one of
 * them. Both buttons have no icons until setSelectedView runs once.
 */
package zallatia.controls.binaryfile.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.binaryfile.listeners.OnViewModeChanged;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSingleClickListener;

public class Footer extends LinearLayout {
	/**
	 * Height of the tab strip and of each button: 45 scaled through DisplayMeasure.
	 */
	private final static int BottomTabsHeight = DisplayMeasure.getInstance().scalePixelLength(45);

	/**
	 * Receives the mode of the tapped button; while it is null, taps do nothing.
	 */
	private OnViewModeChanged _onViewModeChanged;

	/**
	 * The one drawable instance lent to whichever button is selected; clearAllBackground takes it
	 * back from both before setSelectedView hands it to one.
	 */
	private Drawable _tabSelected;
	private ImageButton _listView;
	private ImageButton _gridView;

	/**
	 * Reports ListView but does not change the highlight itself. Any exception from the listener
	 * goes to ExceptionHandler instead of escaping the click dispatch.
	 */
	private OnClickListener _listViewClicked = new OnSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			try {
				if (_onViewModeChanged != null) {
					_onViewModeChanged.viewModeChanged(ViewMode.ListView);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	};

	/**
	 * Same as the list handler, but reports GridView.
	 */
	private OnClickListener _gridViewClicked = new OnSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			try {
				if (_onViewModeChanged != null) {
					_onViewModeChanged.viewModeChanged(ViewMode.GridView);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	};

	public Footer(Context context) {
		super(context);
		initialize(context);
	}

	public Footer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public void setOnViewModeChanged(OnViewModeChanged listener) {
		_onViewModeChanged = listener;
	}

	/**
	 * Clearing first means at most one button carries the selected background and active icon. If
	 * a listener does not call this, the highlight stays on the old button after a tap.
	 */
	public void setSelectedView(ViewMode viewMode) {
		clearAllBackground();

		Resources resources = getResources();

		switch (viewMode) {
			case ListView:
				_listView.setBackground(_tabSelected);
				_listView.setImageDrawable(resources.getDrawable(R.drawable.list_active));

				break;

			case GridView:
				_gridView.setBackground(_tabSelected);
				_gridView.setImageDrawable(resources.getDrawable(R.drawable.thumbnails_active));

				break;
		}
	}

	/**
	 * Resets both buttons to no background and the normal icons; the selected state is then
	 * reapplied by setSelectedView.
	 */
	private void clearAllBackground() {
		Resources resources = getResources();

		_listView.setBackground(null);
		_listView.setImageDrawable(resources.getDrawable(R.drawable.list_normal));

		_gridView.setBackground(null);
		_gridView.setImageDrawable(resources.getDrawable(R.drawable.thumbnails_normal));
	}

	/**
	 * The selected background is a top-anchored TurquoiseBlue divider that draws only its first
	 * line, 5 high, with the second line hidden and set to 0.
	 */
	private void createIconBackgroundDrawable(Context context) {
		if (_tabSelected == null) {
			DividerDrawable dividerDrawable = new DividerDrawable(context, DividerStyle.TurquoiseBlue, Gravity.TOP);
			dividerDrawable.showSecondLine(false);
			dividerDrawable.setFirstLineHeight(5);
			dividerDrawable.setSecondLineHeight(0);
			_tabSelected = dividerDrawable;
		}
	}


	/**
	 * Buttons must exist before they are added to mainLayout. The divider is added before the
	 * strip so it sits above it.
	 */
	private void initialize(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.TOP);

		VerticalSpacer line = new VerticalSpacer(context, DividerStyle.TurquoiseBlue, Gravity.TOP);

		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, BottomTabsHeight));
		mainLayout.setBackgroundColor(CustomColor.ActionBarTabStyleBackground);
		mainLayout.setGravity(Gravity.CENTER);

		createIconBackgroundDrawable(context);

		initializeListView(context);
		initializeGridView(context);

		this.addView(line);
		this.addView(mainLayout);

		mainLayout.addView(_listView);
		mainLayout.addView(_gridView);
	}

	private void initializeGridView(Context context) {
		_gridView = new ImageButton(context);
		// Width MATCH_PARENT with weight 1 on both buttons splits the strip evenly. On a 720-pixel
		// strip, each button first measures 720, so the 720-pixel overflow is shared as -360 each,
		// leaving 360 apiece.
		_gridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, BottomTabsHeight, 1f));
		_gridView.setOnClickListener(_gridViewClicked);
		_gridView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	private void initializeListView(Context context) {
		_listView = new ImageButton(context);
		_listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, BottomTabsHeight, 1f));
		_listView.setOnClickListener(_listViewClicked);
		_listView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}
}
