/*
 * Implements IListEditText on a numeric text box that never takes real focus. The enabled and
 * focused looks come from fake flags merged into the drawable state and refreshed by their
 * setters. setTextValue writes text with setTextKeepState and raises _setFromCode around the
 * write. The numeric length limit is fixed at 6.
 */
package zallatia.controls.textbox;

import android.content.Context;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.ControlsConstant;
import zallatia.controls.R;

/**
 * Fałszywy TextBox, który zachowuje się jak TextBox, ale nie można go edytować
 */
public class FakeTextBox extends NumericTextBox implements IListEditText {
	/**
	 * Returned from getMaxNumericLength.
	 */
	private final static int MAX_NUMERIC_LENGTH = 6;
	
	protected boolean _hasFakeFocus;
	protected boolean _isFakeEnabled = true;
	
	// --------------------------------------------------------------------------------
	public FakeTextBox(Context context) {
		super(context);
		initialize();
	}
	
	// --------------------------------------------------------------------------------
	@Override
	public void setFakeEnabled(boolean isEnabled) {
		_isFakeEnabled = isEnabled;
		// Refreshing runs onCreateDrawableStateInner, so the new flag shows at once.
		refreshDrawableState();
	}
	
	@Override
	public void setFakeFocus(boolean hasFocus) {
		_hasFakeFocus = hasFocus;
		refreshDrawableState();
	}
	
	// --------------------------------------------------------------------------------
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck value) {
		// kontrolka nie ma i nie może mieć ustawianej reguły serwerowej
	}
	
	// --------------------------------------------------------------------------------
	@Override
	public void setTextValue(String text) {
		_setFromCode = true;
		super.setTextKeepState(text);
		_setFromCode = false;
	}
	
	@Override
	public void setTextValue(CharSequence text) {
		_setFromCode = true;
		super.setTextKeepState(text);
		_setFromCode = false;
	}
	
	// --------------------------------------------------------------------------------
	@Override
	protected int getMaxNumericLength() {
		return MAX_NUMERIC_LENGTH;
	}
	
	@Override
	protected int getStateFocused() {
		return R.attr.state_fake_focused;
	}
	
	// --------------------------------------------------------------------------------
	@Override
	protected int[] onCreateDrawableStateInner(int[] drawableState) {
		// The fake enabled state is added by default; the fake focused state is added only after
		// setFakeFocus(true).
		if (_isFakeEnabled)
			drawableState = mergeDrawableStates(drawableState, STATE_FAKE_ENABLED);
		
		if (_hasFakeFocus)
			drawableState = mergeDrawableStates(drawableState, STATE_FAKE_FOCUSED);
		
		return drawableState; 
	}
	
	// --------------------------------------------------------------------------------
	private void initialize() {
		this.setMinimumHeight(ControlsConstant.MinimumMiniControlHeight);
		
		this.enableAlwaysSetTextColor(false);
		// nie przejmują takich zachowań jak posiadanie fokusu itp.
		_canBeFocusable = false;		
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
	}
}
