/*
 * Implements a scrolling container control: a ScrollView whose single direct child is a vertical
 * LinearLayout, and every added control or view goes into that layout. Controls arrive through
 * addControl, either as menu items kept in a list or as views wrapped by ControlExtension. The
 * effective enabled state combines the panel's own flag with a permission flag from its parent,
 * and it is pushed down to descendant controls. Hard values lock the enabled and visible state,
 * and a stored weight and margin are merged into any layout params that are applied.
 */
package zallatia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.controls.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScrollPanel extends ScrollView implements IControl, IControlContainer,
		IMenuSupport, IMargin {

	public ScrollPanel(Context context) {
		super(context);
		initialize();
	}

	public ScrollPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ScrollPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private static final int MenuControl = 1;

	private final UUID _guid = UUID.randomUUID();
	private Object _value;
	private Float _weight;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;
	/**
	 * The only direct child of the scroll view, created in initialize; every content method
	 * assumes it already exists.
	 */
	private LinearLayout _contentLayout;

	private Unit _minWidth;
	private Unit _minHeight;
	/**
	 * _hardEnabled and _hardVisible stay null until the hard setters run; while non-null,
	 * setEnabled or setVisible returns without changing anything.
	 */
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private OffsetValue _margin;

	/**
	 * _canBeEnabled is the parent's permission and _enabled is the requested state; the panel is
	 * effectively enabled only when both are true.
	 */
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;

	private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();

	private void initialize() {
		final Context context = this.getContext();

		_contentLayout = new LinearLayout(context);
		_contentLayout.setOrientation(LinearLayout.VERTICAL);
		_contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		autoScrollPanelToTop();

		// super.addView bypasses the addView override below; a ScrollView takes only one direct
		// child, so later views must go inside this layout.
		super.addView(_contentLayout);
	}

	private void autoScrollPanelToTop() {
		this.post(new Runnable() {
			public void run() {
				ScrollPanel.this.scrollTo(0, 0);
			}
		});
	}

	/**
	 * The view takes the given state, children take the combined flags, and the listener hears the
	 * given state; listener exceptions go to ExceptionHandler. Example: with _enabled true,
	 * setCanBeEnabled(false) disables the view and sends false to each child control.
	 */
	private void enable(final boolean enabled) {
		super.setEnabled(enabled);

		final boolean value = (_canBeEnabled && _enabled);

		notifyChilds(_contentLayout, value);

		try {
			if (_enabledChanged != null) {
				_enabledChanged.enabledChanged(enabled);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Depth-first: an IControl child takes the value and handles its own descendants, while a
	 * plain ViewGroup is searched further.
	 */
	private void notifyChilds(final ViewGroup viewGroup, final boolean value) {
		final int count = viewGroup.getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = viewGroup.getChildAt(i);
			if (child instanceof IControl) {
				final IControl control = (IControl) child;
				control.setCanBeEnabled(value);
			} else if (child instanceof ViewGroup) {
				final ViewGroup childViewGroup = (ViewGroup) child;
				notifyChilds(childViewGroup, value);
			}
		}
	}

	/**
	 * Only MenuControl is accepted, and the control is then cast to MenuItem; any other index
	 * throws a LibraryException with a translated message.
	 */
	private void addInnerControl(final int index, final IControl control)
			throws LibraryException {
		switch (index) {
		case MenuControl:
			final MenuItem menuItem = (MenuItem) control;
			_menuItems.add(menuItem);
			menuItem.setParent(this);
			break;
		default:
			throw new LibraryException(
					Dictionary
							.getInstance()
							.translate(
									"9b7ff32c-fd1d-48b2-8135-ea61b6b980e2",
									"Nieznany indeks kontrolki wewnętrznej.",
									ContextType.Error));
		}
	}

	@Override
	public void addControl(final IControl control,
			final ControlLayoutInfo controlLayoutInfo) throws LibraryException {
		final Integer layoutPositionId = controlLayoutInfo
				.getLayoutPositionId();

		if (layoutPositionId != null) {
			addInnerControl(layoutPositionId, control);
		} else {
			final View view = (View) control;
			// The view returned by ControlExtension is added, not the control itself, and it is
			// built for the content layout's orientation.
			final View extendedView = ControlExtension.createExtendedView(
					this.getContext(), view, this._contentLayout
							.getOrientation());
			if (extendedView instanceof EditText) {
				this.setFocusable(true);
				this.setFocusableInTouchMode(true);
			}

			_contentLayout.addView(extendedView);
		}
	}

	/**
	 * Redirects plain views into the content layout so they scroll with it.
	 */
	public void addView(View view) {
		_contentLayout.addView(view);
	}

	@Override
	public void clear() {
		_contentLayout.removeAllViews();
	}

	@Override
	public Unit getControlHeight() {
		// Measured height is zero before the first measure pass; the value goes through
		// DisplayMeasure.scaleDipLength before being wrapped in a Unit.
		final int dipValue = DisplayMeasure.getInstance()
				.scaleDipLength(this.getMeasuredHeight());

		return new Unit(dipValue);
	}

	@Override
	public String getControlIdentifier() {
		final String controlIdentifier = (String) this
				.getTag(R.id.controlIdentifier);
		return controlIdentifier;
	}

	@Override
	public void setControlIdentifier(String controlIdenitifier) {
		this.setTag(R.id.controlIdentifier, controlIdenitifier);
	}

	@Override
	public IControl getControlParent() {
		IControl result = null;
		final ViewParent parent = this.getParent();
		if (parent instanceof IControl) {
			result = (IControl) parent;
		}
		return result;
	}

	@Override
	public Unit getControlWidth() {
		final int dipValue = DisplayMeasure.getInstance()
				.scaleDipLength(this.getMeasuredWidth());

		return new Unit(dipValue);
	}

	@Override
	public List<MenuItem> getMenuItems() {
		return _menuItems;
	}

	@Override
	public Unit getMinHeightAsUnit() {
		return _minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit() {
		return _minWidth;
	}

	@Override
	public UUID getObjectId() {
		return _guid;
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() {
		return null;
	}

	public int getOrientation() {
		return _contentLayout.getOrientation();
	}

	public void setOrientation(final int orientation) {
		_contentLayout.setOrientation(orientation);
	}

	@Override
	public Object getValue() throws LibraryException {
		return _value;
	}

	@Override
	public void setValue(final Object value) {
		_value = value;
	}

	@Override
	public boolean isVisible() {
		return this.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisible(final boolean visible) {
		if (_hardVisible == null) {
			try {
				if (visible) {
					this.setVisibility(View.VISIBLE);
				} else {
					this.setVisibility(View.GONE);
				}
				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(visible);
				}
			} catch (final Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}
	
	public void removeAllViews()
	{
		_contentLayout.removeAllViews();
	}
	
	public void removeControl(final IControl control)
	{
		_contentLayout.removeView((View)control);
	}

	@Override
	public void setCanBeEnabled(boolean value) {
		// Re-enabling restores the last requested state. Example: setEnabled(false) followed by
		// setCanBeEnabled(true) calls enable(false), and the panel stays disabled.
		_canBeEnabled = value;

		if (_canBeEnabled) {
			this.enable(_enabled);
		} else {
			this.enable(false);
		}
	}

	public void setContentPanelBackgroundColor(final int color) {
		_contentLayout.setBackgroundColor(color);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		if (_hardEnabled == null) {
			_enabled = enabled;

			if (_canBeEnabled) {
				this.enable(enabled);
			}
		}
	}

	/**
	 * The old lock is cleared and setEnabled runs before _hardEnabled is stored, so the hard value
	 * is applied; later setEnabled calls are ignored.
	 */
	@Override
	public void setHardEnabled(final Boolean enabled) {
		_hardEnabled = null;
		this.setEnabled(enabled);

		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible) {
		// The lock is stored after setVisible runs, so that call is not blocked by this new value.
		this.setVisible(visible);

		_hardVisible = visible;
	}

	@Override
	public void setLayoutParams(final ViewGroup.LayoutParams params) {
		final ViewGroup.LayoutParams resolvedParams = setupLayoutParams(params);

		// Margins are set only on params that support them, and null params never reach super.
		if (_margin != null && resolvedParams instanceof ViewGroup.MarginLayoutParams) {
			final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)resolvedParams;
			marginLayoutParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
		}

		if (resolvedParams != null) {
			super.setLayoutParams(resolvedParams);
		}
	}

	private ViewGroup.LayoutParams setupLayoutParams(final ViewGroup.LayoutParams params) {
		ViewGroup.LayoutParams result = params;

		// A weight rebuilds the params as LinearLayout.LayoutParams carrying only width, height
		// and weight; for example, MATCH_PARENT, WRAP_CONTENT and weight 1 keep those three values
		// and drop every other field of the incoming object.
		if (_weight != null && params != null) {
			result = new LinearLayout.LayoutParams(params.width, params.height, _weight);
		}

		return result;
	}

	@Override
	public void setMargin(final OffsetValue margin) {
		_margin = margin;
	}

	@Override
	public void setMinHeight(final Unit minHeight) {
		_minHeight = minHeight;
		// The unit must be non-null, since its length is read at once; setMinWidth works the same
		// way.
		this.setMinimumHeight(DisplayMeasure.getInstance()
				.scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(final Unit minWidth) {
		_minWidth = minWidth;
		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(
				_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(final OnEnabledChanged enabledChanged) {
		this._enabledChanged = enabledChanged;
	}

	@Override
	public void setOnServerRuleCheck(final OnServerRuleCheck serverRuleCheck) {

	}

	@Override
	public void setOnVisibleChanged(final OnVisibleChanged visibleChanged) {
		_visibleChanged = visibleChanged;
	}

	/**
	 * Re-applies the current params so the weight takes effect; with no params yet, null is
	 * passed, nothing is applied, and the weight waits for the next setLayoutParams.
	 */
	public void setWeight(final float weight) {
		_weight = weight;

		final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

		this.setLayoutParams(layoutParams);
	}
}
