/*
 * Builds the header cell of the planner's first column. The cell has a bottom row with zoom-out
 * and zoom-in buttons, a thin spacer and an arrow button, and the base class's labels are hidden.
 * The constructor runs initialize(Context) after the base setup, and the setters that touch
 * buttons rely on the views created there. Zoom clicks pass through fixed forwarding listeners to
 * whatever listeners were set last. Each zoom button's enabled state and opacity combine its own
 * flag, the zoom-buttons visibility flag and the expanded state kept in _expanded.
 */
package zallatia.controls.planner.cell;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.R;
import zallatia.controls.planner.PlannerViewSettings;

public class FirstColumnHeaderItem extends PlannerHeaderItem
{
	/**
	 * Both sizes are computed once, when the class loads, through DisplayMeasure's
	 * scalePixelLength. ButtonsWidth is the width given to each of the three image buttons in the
	 * bottom panel.
	 */
	private final static int ButtonsWidth = DisplayMeasure.getInstance().scalePixelLength(48);
	private final static int Padding = DisplayMeasure.getInstance().scalePixelLength(3);
	private ImageView _collapseOrExpandButton;
	private HorizontalSpacer _horizontalSpacer;
	private ImageView _zoomInButton;
	private ImageView _zoomOutButton;
	private boolean _isZoomButtonsVisible;
	/**
	 * Starts false, so the zoom-in button stays disabled until setZoomInEnabled(true) is called
	 * while the zoom buttons are visible. _zoomOutEnabled starts true instead.
	 */
	private boolean _zoomInEnabled;
	private View.OnClickListener _zoomInOnClickListener;
	/**
	 * Attached once to the zoom-in button and forwards to the listener held at click time, so
	 * setZoomInOnClickListener works at any moment without rebinding. With no listener set, a
	 * click does nothing.
	 */
	private View.OnClickListener _fakeZoomInOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(null != _zoomInOnClickListener)
			{
				_zoomInOnClickListener.onClick(view);
			}
		}
	};
	/**
	 * Last state passed to setIsColumnExpanded, starting false. The zoom enable setters also read
	 * it.
	 */
	private boolean _expanded;
	private boolean _zoomOutEnabled = true;
	private View.OnClickListener _zoomOutOnClickListener;
	private View.OnClickListener _fakeZoomOutOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(null != _zoomOutOnClickListener)
			{
				_zoomOutOnClickListener.onClick(view);
			}
		}
	};

	/**
	 * Konstruktor klasy FirstColumnHeaderItem.
	 *
	 * @param context Kontekst
	 */
	public FirstColumnHeaderItem(Context context)
	{
		super(context);
		this.initialize(context);
	}

	/**
	 * Metoda ustawia widocznosc przyciskow
	 *
	 * @param isColumnExpanded parametr okreslajacy czy kolumna kalendarza jest rozwinieta czy zwinieta
	 */
	@Override
	public void setIsColumnExpanded(boolean isColumnExpanded)
	{
		int buttonImageId;
		if(isColumnExpanded)
		{
			buttonImageId = R.drawable.ico_naglowek_strzalka_zwin;
		}
		else
		{
			buttonImageId = R.drawable.ico_naglowek_strzalka;
		}

		Context context = this.getContext();
		Resources resources = context.getResources();
		// The arrow image is swapped on every call, even when the state is unchanged:
		// ico_naglowek_strzalka_zwin when expanded, ico_naglowek_strzalka when collapsed.
		Drawable drawable = resources.getDrawable(buttonImageId);
		_collapseOrExpandButton.setImageDrawable(drawable);

		// Zoom state is refreshed only when the expanded state changes and the zoom buttons are
		// shown. A button is enabled only if its flag is set and the column is expanded, and a
		// disabled button is drawn at half opacity; for example, _zoomOutEnabled true while
		// collapsed gives a disabled zoom-out button at alpha 0.5.
		if(_expanded != isColumnExpanded)
		{
			if(_isZoomButtonsVisible)
			{
				_zoomInButton.setEnabled(_zoomInEnabled && isColumnExpanded);
				_zoomOutButton.setEnabled(_zoomOutEnabled && isColumnExpanded);
				_zoomInButton.setAlpha(_zoomInEnabled && isColumnExpanded ? 1 : 0.5f);
				_zoomOutButton.setAlpha((_zoomOutEnabled && isColumnExpanded) ? 1 : 0.5f);

				// When collapsed, only the zoom-out button leaves the layout; the zoom-in button
				// stays visible but disabled.
				_zoomOutButton.setVisibility(isColumnExpanded ? VISIBLE : GONE);
			}
		}

		_expanded = isColumnExpanded;
	}

	/**
	 * Pierwsza kolumna ignoruje to ustawienie.
	 *
	 * @param isFirstColumn true - jezeli kolumna jest pierwsza i false w przeciwnym wypadku
	 */
	@Override
	public void setIsFirstColumn(boolean isFirstColumn)
	{

	}


	@Override
	public void setShowMonths(boolean showMonths)
	{
		// Only records the flag in the base field; nothing is redrawn here.
		super._showMonths = showMonths;
	}

	public void setZoomButtonsVisible(boolean isVisible)
	{
		_isZoomButtonsVisible = isVisible;
		this.updateZoomButtonsVisibility();

		if(isVisible)
		{
			// Flipping _expanded and passing its old value makes the change check in
			// setIsColumnExpanded pass. With _expanded false: it becomes true, the call receives
			// false, the refresh block runs, and _expanded ends false again.
			_expanded = !_expanded;
			this.setIsColumnExpanded(!_expanded);
		}

	}

	public void setZoomInEnabled(boolean zoomInEnabled)
	{
		// While the zoom buttons are hidden the call is ignored and the earlier flag is kept, so
		// enable calls made before setZoomButtonsVisible(true) have no effect.
		if(_isZoomButtonsVisible)
		{
			_zoomInEnabled = zoomInEnabled;
			_zoomInButton.setEnabled(_zoomInEnabled && _expanded);
			_zoomInButton.setAlpha(_zoomInEnabled && _expanded ? 1 : 0.5f);
		}
	}

	public void setZoomInOnClickListener(View.OnClickListener zoomInOnClickListener)
	{
		_zoomInOnClickListener = zoomInOnClickListener;
	}

	public void setZoomOutEnabled(boolean zoomOutEnabled)
	{
		// Same rule as setZoomInEnabled: ignored while the zoom buttons are hidden.
		if(_isZoomButtonsVisible)
		{
			_zoomOutEnabled = zoomOutEnabled;
			_zoomOutButton.setEnabled(_zoomOutEnabled && _expanded);
			_zoomOutButton.setAlpha((_zoomOutEnabled && _expanded) ? 1 : 0.5f);
		}
	}

	public void setZoomOutOnClickListener(View.OnClickListener zoomOutOnClickListener)
	{
		_zoomOutOnClickListener = zoomOutOnClickListener;
	}

	@Override
	protected void initialize(Context context, boolean isFirstColumn)
	{
		// Whatever isFirstColumn the caller passes, the base initialization receives true.
		super.initialize(context, true);
	}

	/**
	 * Runs from the constructor after super(context) and dereferences the base views _bottomPanel,
	 * _labelsLayout and _topLabel. The buttons must exist before updateZoomButtonsVisibility
	 * touches them.
	 */
	protected void initialize(Context context)
	{
		Resources resources = context.getResources();
		_zoomOutButton = this.createButton(context, resources.getDrawable(R.drawable.ico_zoom_out));
		_zoomOutButton.setOnClickListener(_fakeZoomOutOnClickListener);

		_zoomInButton = this.createButton(context, resources.getDrawable(R.drawable.ico_zoom_in));
		_zoomInButton.setOnClickListener(_fakeZoomInOnClickListener);

		_horizontalSpacer = new HorizontalSpacer(context);

		_collapseOrExpandButton = this.createButton(context, resources.getDrawable(R.drawable
				.ico_naglowek_strzalka_zwin));
		_collapseOrExpandButton.setOnClickListener(_fakeClickListener);

		// Removes any click or long-click listener the base set on the panel, so only the buttons
		// react.
		_bottomPanel.setOnClickListener(null);
		_bottomPanel.setOnLongClickListener(null);

		// Children are added in this order: zoom-out, zoom-in, a 2-pixel-wide spacer, then the
		// arrow button.
		_bottomPanel.addView(_zoomOutButton, new LinearLayout.LayoutParams(ButtonsWidth, ViewGroup.LayoutParams
				.WRAP_CONTENT));
		_bottomPanel.addView(_zoomInButton, new LinearLayout.LayoutParams(ButtonsWidth, ViewGroup.LayoutParams
				.WRAP_CONTENT));
		_bottomPanel.addView(_horizontalSpacer, new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams
				.WRAP_CONTENT));
		_bottomPanel.addView(_collapseOrExpandButton, new LinearLayout.LayoutParams(ButtonsWidth, ViewGroup
				.LayoutParams.WRAP_CONTENT));

		_labelsLayout.setVisibility(GONE);
		_collapseOrExpandButton.setVisibility(VISIBLE);
		// The zoom buttons and spacer start hidden, because _isZoomButtonsVisible is still false
		// here.
		this.updateZoomButtonsVisibility();
		_topLabel.setVisibility(GONE);

		this.setBackgroundColor(PlannerViewSettings.DefaultPlannerViewBackground);
	}


	private ImageView createButton(Context context, Drawable drawable)
	{
		ImageView imageView = new ImageView(context);
		imageView.setPadding(Padding, Padding, Padding, Padding);
		imageView.setImageDrawable(drawable);
		return imageView;
	}

	private void updateZoomButtonsVisibility()
	{
		_zoomOutButton.setVisible(_isZoomButtonsVisible);
		_zoomInButton.setVisible(_isZoomButtonsVisible);
		_horizontalSpacer.setVisible(_isZoomButtonsVisible);
	}
}
