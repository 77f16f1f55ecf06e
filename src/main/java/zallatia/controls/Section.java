/*
 * Builds a titled section control: a vertical LinearLayout holding a header, a content layout that
 * receives every added control, and a bottom spacer. A layout-change listener runs after each
 * layout of the section. When hiding of empty sections is on, it shows or hides the whole section
 * according to whether the content holds a visible control, then queues one more requestLayout.
 * Enabled state combines the section's own flag with a permission flag from its parent and is
 * pushed to descendant controls, while hard enabled and hard visible values lock those states.
 * Click, gravity and orientation setters act on the content layout rather than on the section.
 */
package zallatia.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.controls.grid.GridView;
import zallatia.controls.settings.SectionSettings;

import java.util.UUID;

public class Section extends LinearLayout implements IControl,
		IControlContainer, IMargin {

	public Section(Context context) {
		super(context);
		initialize();
	}

	private final UUID _guid = UUID.randomUUID();
	private Header _header;
	private LinearLayout _contentLayout;
	private Object _value;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;
	/**
	 * Header, content layout and spacer are the fixed children; the emptiness check skips exactly
	 * these three, so any other direct child keeps the section visible.
	 */
	private VerticalSpacer _verticalSpacer;

	private Unit _minWidth;
	private Unit _minHeight;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private OffsetValue _margin;

	private boolean _canBeEnabled = true;
	private boolean _enabled = true;

	/**
	 * Visibility saved by setViewGone(true) and restored by setViewGone(false); it starts at 0,
	 * which is View.VISIBLE.
	 */
	private int _visiblityState;
	private Boolean _hideIfEmpty = true;

	/**
	 * Queued by the listener after a visibility change, so the new layout is requested from a
	 * later message instead of inside the layout pass that triggered it.
	 */
	private Runnable _onLayoutChangeRunnable = new Runnable() {

		@Override
		public void run() {
			Section.this.requestLayout();
		}

	};

	private View.OnLayoutChangeListener _onLayoutChangeListener = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// The section counts as non-empty when the content layout has a visible control, or
			// when a direct child other than the three fixed ones exists. Example: a content
			// layout holding only an empty GridView, with no extra children, gives false, so a
			// visible section is switched to GONE.
			if (_hideIfEmpty != null && _hideIfEmpty) {
				boolean newVisibleState = false;

				if (!getIsEmpty(_contentLayout)) {
					newVisibleState = true;
				}

				if (!newVisibleState) {
					for (int i = 0; i < getChildCount(); i++) {
						View view = getChildAt(i);

						if (!(_contentLayout != null && view.equals(_contentLayout)) &&
							!(_header != null && view.equals(_header)) &&
							!(_verticalSpacer != null && view.equals(_verticalSpacer))) {
							newVisibleState = true;
							break;
						}
					}
				}

				boolean prevVisibleState = Section.this.isVisible();

				// Only a real change acts on the view; the pending runnable is removed first, so
				// repeated changes leave a single queued requestLayout.
				if (prevVisibleState != newVisibleState) {
					Section.this.setVisible(newVisibleState);
					Section.this.removeCallbacks(_onLayoutChangeRunnable);
					Section.this.post(_onLayoutChangeRunnable);
				}
			}
		}
	};

	private void initialize() {
		final Context context = this.getContext();

		this.setOrientation(LinearLayout.VERTICAL);

		_header = new Header(context);
		// The header spans the full width at the fixed SectionSettings.MinimumHeight, and the
		// content layout is set to fill the parent in both directions.
		_header.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				SectionSettings.MinimumHeight));
		_contentLayout = new LinearLayout(context);
		_contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		this.addView(_header);
		this.addView(_contentLayout);

		_verticalSpacer = new VerticalSpacer(context);
		this.addView(_verticalSpacer);

		// Registering on the section itself makes every layout pass re-evaluate the hide-if-empty
		// rule.
		this.addOnLayoutChangeListener(_onLayoutChangeListener);
	}

	/**
	 * The view takes the given state, children take the combined flags through notifyChilds, and
	 * the listener hears the given state; listener exceptions go to ExceptionHandler.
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
	 * Depth-first: IControl children take the value and handle their own descendants, while plain
	 * ViewGroups are searched further.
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

	@Override
	public void addControl(final IControl control,
			final ControlLayoutInfo controlLayoutInfo) throws LibraryException {
		final View view = (View) control;

		// The wrapper uses the section's own orientation, which initialize sets to vertical;
		// setSectionOrientation changes only the content layout, so it does not affect this.
		final View extendedView = ControlExtension.createExtendedView(
				this.getContext(), view, this.getOrientation());

		_contentLayout.addView(extendedView);
	}

	@Override
	public void clear() {
		_contentLayout.removeAllViews();
	}

	public LinearLayout getContentLayout() {
		return _contentLayout;
	}

	@Override
	public Unit getControlHeight() {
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

	public Boolean getHideIfEmpty() {
		return _hideIfEmpty;
	}

	/**
	 * Flaga decydująca czy kontrolka jest ukrywana, gdy jej zawartość jest pusta.
	 * Pusty element jest albo brakiem widocznego dziecka albo dzieckiem będącym GridView, którego tabela jest pusta.
	 * Wartość domyślna: true.
	 */
	public void setHideIfEmpty(Boolean hideIfEmpty) {
		this._hideIfEmpty = hideIfEmpty;
	}

	/**
	 * Patrzy czy grupa kontrolek jest pusta.
	 * Przechodzi po dzieciach w głąb dopóki nie znajdzie jakiegoś IControl, które jest Visible.
	 * Jeśli trafi na GridView, zwraca wynik GridView.isEmpty().
	 * @param viewGroup przeszukiwana grupa
	 * @return Wartość czy grupa jest pusta.
	 */
	public boolean getIsEmpty(final ViewGroup viewGroup) {
		int count = viewGroup.getChildCount();

		boolean result = true;

		for (int i = 0; i < count; i++) {
			final View child = viewGroup.getChildAt(i);
			if (child instanceof IControl && ((IControl) child).isVisible()) {

				if (child instanceof GridView) {
					result = ((GridView) child).isEmpty();
				} else {
					result = false;
				}
				break;
			} else if (child instanceof ViewGroup && child.getVisibility() != GONE) {
				// A non-gone nested group that turns out empty leaves the result true and the loop
				// moves on to the next sibling; a group with no children counts as empty.
				result = getIsEmpty((ViewGroup) child);

				if (!result) {
					break;
				}
			}
		}

		return result;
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

	@Override
	public Object getValue() {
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
		// A non-null hard visibility makes this a no-op, including the listener call.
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

	public void removeControl(final IControl control)
	{
		_contentLayout.removeView((View)control);
	}

	@Override
	public void setCanBeEnabled(boolean value) {
		// Forbidding always disables the section without losing _enabled, and re-enabling restores
		// the state last set through setEnabled.
		_canBeEnabled = value;

		if (_canBeEnabled) {
			this.enable(_enabled);
		} else {
			this.enable(false);
		}

	}

	/**
	 * Clickability and the click listener go to the content layout, so taps on the header or
	 * spacer do not reach them.
	 */
	@Override
	public void setClickable(boolean clickable) {
		_contentLayout.setClickable(clickable);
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

	public void setHeaderStyle(BackgroundStyle headerStyle) {
		_header.setHeaderBackground(headerStyle);
	}

	public void setHeaderText(String text) {
		_header.setTextValue(text);
	}

	public void setHideBottomDivider(boolean hideBottomDivider) {
		// The spacer is one of the fixed children, so hiding it never changes the emptiness
		// result.
		_verticalSpacer.setVisibility(hideBottomDivider ? View.GONE : View.VISIBLE);
	}

	public void setHorizontalSectionGravity(int horizontalSectionGravity) {
		_contentLayout.setHorizontalGravity(horizontalSectionGravity);
	}

	@Override
	public void setLayoutParams(final ViewGroup.LayoutParams params) {
		// Margins are written into the passed params object itself, and only when it supports
		// margins; without a stored margin the params pass through unchanged.
		if (_margin != null && params instanceof ViewGroup.MarginLayoutParams) {
			final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)params;
			marginLayoutParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(),
					_margin.getBottom());
		}

		super.setLayoutParams(params);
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
	public void setOnClickListener(final View.OnClickListener listener) {
		_contentLayout.setOnClickListener(listener);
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

	public void setSectionOrientation(int orientation) {
		_contentLayout.setOrientation(orientation);
	}

	public void setVerticalSectionGravity(int verticalSectionGravity) {
		_contentLayout.setVerticalGravity(verticalSectionGravity);
	}

	public void setViewGone(boolean makeViewGone) {
		// Ignored while a hard visibility is set. Calling with true twice in a row saves GONE the
		// second time, so a later false leaves the section gone; calling false first restores
		// VISIBLE.
		if (_hardVisible == null) {
			if (makeViewGone) {
				_visiblityState = getVisibility();
				setVisibility(View.GONE);
			} else {
				setVisibility(_visiblityState);
			}
		}
	}
}
