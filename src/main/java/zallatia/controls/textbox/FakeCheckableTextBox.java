/*
 * A CheckableTextBox that never takes real focus. Its enabled and focused looks come instead from
 * fake flags set through IListEditText and merged into its drawable state. Text written through
 * setTextValue keeps the current state and skips the superclass text-change handling, while every
 * text change clears the highlight.
 */
package zallatia.controls.textbox;

import android.content.Context;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.ControlsConstant;
import zallatia.controls.R;

public class FakeCheckableTextBox extends CheckableTextBox implements IListEditText
{
	private final static int MAX_NUMERIC_LENGTH = 6;
	
	/**
	 * Both flags only feed onCreateDrawableStateInner. Each setter calls refreshDrawableState, so
	 * the new look applies at once.
	 */
	protected boolean _hasFakeFocus;
	protected boolean _isFakeEnabled = true;
	
	// --------------------------------------------------------------------------------
	public FakeCheckableTextBox(Context context) {
		super(context);
		initialize();
	}
	
	// --------------------------------------------------------------------------------
	@Override
	public void setFakeEnabled(boolean isEnabled) {
		_isFakeEnabled = isEnabled;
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
		// _setFromCode is true only for the length of this call; onTextChanged checks it to skip
		// the superclass handling.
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
		// Extra states are appended to the given array: enabled by default, and focused only after
		// setFakeFocus(true).
		if (_isFakeEnabled)
			drawableState = mergeDrawableStates(drawableState, STATE_FAKE_ENABLED);
		
		if (_hasFakeFocus)
			drawableState = mergeDrawableStates(drawableState, STATE_FAKE_FOCUSED);
		
		return drawableState; 
	}
	
	// --------------------------------------------------------------------------------
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Changes from setTextValue bypass the superclass handling. The highlight is cleared on
		// every change, from code or not.
		if (!_setFromCode)
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
		clearHighlight();
	}
	
	// --------------------------------------------------------------------------------
	private void initialize() {
		this.setMinimumHeight(ControlsConstant.MinimumMiniControlHeight);
		
		this.enableAlwaysSetTextColor(false);
		// nie przejmują takich zachowań jak posiadanie fokusu itp.
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
	}
}
