/*
 * Narrow, full-height view used as a divider control. Its background is a DividerVerticalDrawable
 * built from one or two line colours and a padding, and it is 2 pixels wide, or 3 when a second
 * colour is given. It implements IControl so it can be shown, hidden and enabled like other
 * controls, and optional listeners are told of each change. Hard visible and enabled values act as
 * locks: while one is stored, the plain setters do nothing.
 */
package zallatia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.drawable.DividerVerticalDrawable;

import java.util.UUID;

public class HorizontalSpacer extends View implements IControl {
	private static final int Padding = 8;

	public static final int LineColor = CustomColor.HORIZONTAL_SPACER_LINE_COLOR;

	/**
	 * Random per instance; returned by getObjectId as the control's identity.
	 */
	private final UUID _guid = UUID.randomUUID();
	private int _lineColor = LineColor;
	private Integer _secondLineColor;
	/**
	 * Final and assigned in every constructor before initialize, which passes it to the drawable.
	 */
	private final int _padding;

	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;

	private Object _value;
	private Unit _minHeight;
	private Unit _minWidth;
	/**
	 * Null means unlocked; any non-null value makes setVisible ignore calls.
	 */
	private Boolean _hardVisible;
	/**
	 * Null means unlocked; any non-null value makes setEnabled ignore calls.
	 */
	private Boolean _hardEnabled;

	public HorizontalSpacer(Context context)
	{
		super(context);
		_padding = Padding;
		// These attribute-set constructors leave the second colour null, so the divider is 2
		// pixels wide with the default padding of 8.
		this.initialize();
	}

	public HorizontalSpacer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_padding = Padding;
		this.initialize();
	}

	public HorizontalSpacer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_padding = Padding;
		this.initialize();
	}

	public HorizontalSpacer(Context context, int lineColor)
	{
		// Chains through the three-argument form with no second colour, then on to the default
		// padding.
		this(context, lineColor, null);
	}

	public HorizontalSpacer(Context context, int lineColor, Integer secondLineColor)
	{
		this(context, lineColor, secondLineColor, Padding);
	}

	public HorizontalSpacer(Context context, int lineColor, Integer secondLineColor, int padding)
	{
		super(context);
		_lineColor = lineColor;
		_secondLineColor = secondLineColor;
		_padding = padding;
		// Colours and padding are set before initialize so the width and drawable use them.
		this.initialize();
	}

	@Override
	public Unit getControlHeight() {
		// Measured pixels are passed through DisplayMeasure.scaleDipLength and wrapped in a Unit,
		// so the result reflects a measure pass; before one, the measured height is 0.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight()));
	}

	public String getControlIdentifier() {
		return (String)this.getTag(R.id.controlIdentifier);
	}

	public void setControlIdentifier(String controlIdentifier) {
		this.setTag(R.id.controlIdentifier, controlIdentifier);
	}
	
	@Override
	public IControl getControlParent() {
		// Null when the direct parent does not implement IControl; ancestors further up are not
		// searched.
		IControl parent = null;

		ViewParent viewParent = this.getParent();
		if (viewParent instanceof IControl)
			parent = (IControl)viewParent;

		return parent;
	}

	@Override
	public Unit getControlWidth() {
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredWidth()));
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
	public Object getValue() {
		return _value;
	}

	@Override
	public void setValue(Object value) {
		_value = value;
	}

	@Override
	public boolean isVisible()
	{
		return this.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisible(boolean visible) {
		Boolean hardVisible = _hardVisible;

		try {
			// With a hard value stored the call is ignored and the listener is not notified;
			// hidden means GONE, so the divider then takes no space.
			if (hardVisible == null){
				if (visible){
					this.setVisibility(View.VISIBLE);
				}
				else
				{
					this.setVisibility(View.GONE);
				}

				if (_visibleChanged != null){
					_visibleChanged.visibleChanged(visible);
				}
			}
		} catch(Exception e) {
			// Exceptions raised here, including from the listener, go to ExceptionHandler instead
			// of the caller.
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled) {

	}

	@Override
	public void setEnabled(boolean enabled) {
		Boolean hardEnabled = _hardEnabled;

		// super.setEnabled runs before the listener, so the listener sees the new state.
		if (hardEnabled == null) {
			super.setEnabled(enabled);

			try {
				if (_enabledChanged != null){
					_enabledChanged.enabledChanged(enabled);
				}
			} catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	@Override
	public void setHardEnabled(Boolean enabled) {
		// The old lock is cleared so the value reaches the view, then the new lock is stored.
		_hardEnabled = null;
		this.setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible) {
		// The value is applied before the lock is stored. Once a hard value is stored, later calls
		// only replace the stored lock.
		this.setVisible(visible);
		_hardVisible = visible;
	}

	public void setLineColor(int lineColor) {
		_lineColor = lineColor;
		// Rebuilds the drawable with the current second colour and padding; the width set in
		// initialize is unchanged.
		this.setBackground(new DividerVerticalDrawable(_lineColor, _secondLineColor, _padding));
	}

	@Override
	public void setMinHeight(Unit value) {
		_minHeight = value;
		// The value must be non-null since its length is read; it is stored as given and applied
		// after scaling.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit value) {
		_minWidth = value;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
		_enabledChanged = enabledChanged;			
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
		_visibleChanged = visibleChanged;
	}

	private void initialize() {
		// Width in raw pixels: 2 for one line, 3 when a second line colour is present.
		int width = (_secondLineColor == null) ? 2 : 3;
		this.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		DividerVerticalDrawable dividerDrawable = new DividerVerticalDrawable(_lineColor, _secondLineColor, _padding);
		this.setBackground(dividerDrawable);
	}
}
