/*
 * Turns a numeric text box into a check box whose state can be null, true or false and is shown by
 * the left icon. The icon is both indicator and button. A press on it, or a call to toggle,
 * advances the state through setNextCheckState, which refreshes the icon, calls the checked-change
 * listener and raises an IsChecked property change. With three-state off the cycle skips null,
 * though setIsChecked can still set null directly.
 */
package zallatia.controls.textbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.R;
import zallatia.controls.radiobuttons.OnCheckedChangeListener;

public class CheckableTextBox extends NumericTextBox implements Checkable {

	private final static int FUZZ = 10;
	private final static int PADDING = 8;

	private OnCheckedChangeListener _checkedChangeListener;
	/**
	 * Null means unknown. The state starts null, which matches the unknown icon set in initialize.
	 */
	private Boolean _checkState;	
	private boolean _isThreeState = true;

	private Drawable _stateOn;
	private Drawable _stateOff;
	private Drawable _stateUnknown;

	// --------------------------------------------------------------------------------
	public CheckableTextBox(Context context) {
		super(context);
		initialize();
	}

	// --------------------------------------------------------------------------------
	public Boolean getIsChecked() {
		return _checkState;
	}
	/**
	 * Updates the icon and raises the IsChecked property change, but does not call the
	 * checked-change listener; setChecked adds that call.
	 */
	public void setIsChecked(Boolean value) throws Exception {
		_checkState = value;
		refreshDrawable();
		onPropertyChange("IsChecked", _checkState);
	}

	// --------------------------------------------------------------------------------
	@Override
	public boolean isChecked() {
		// Null reads as unchecked for the Checkable contract.
		return _checkState == null ? false : _checkState.booleanValue();
	}
	@Override
	public void setChecked(boolean value) {
		try {
			// Here the property change is raised before the listener runs, the reverse of the
			// order in setNextCheckState.
			setIsChecked(value);
			
			if (_checkedChangeListener != null) 
				_checkedChangeListener.onCheckedChanged(this, _checkState);		
			
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	// --------------------------------------------------------------------------------
	public boolean isThreeState() {
		return _isThreeState;
	}
	public void setIsThreeState(boolean value) {
		_isThreeState = value;
	}

	// --------------------------------------------------------------------------------
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		_checkedChangeListener = listener;		
	}

	// --------------------------------------------------------------------------------
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck value) {
		// kontrolka nie ma i nie może mieć ustawianej reguły serwerowej
	}

	// --------------------------------------------------------------------------------
	@Override
	public void toggle() {
		try {
			// Exceptions are handled here because toggle, from Checkable, cannot declare them.
			setNextCheckState();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	// --------------------------------------------------------------------------------
	@Override
	protected boolean onTouchInternal(View v, MotionEvent event) {
		EditText et = (EditText)v;
		Drawable leftDrawable = et.getCompoundDrawables()[0];
		
		if (event.getAction() == MotionEvent.ACTION_DOWN && leftDrawable != null && this.isEnabled()) {
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			
			Rect bounds = leftDrawable.getBounds();
			
			int height = v.getHeight();
			int paddingLeft = v.getPaddingLeft();
			int width = bounds.width();
				
			int paddingBottom = v.getPaddingBottom();
			int paddingTop = v.getPaddingTop();
			
			// The hit area is x from paddingLeft minus FUZZ to icon width plus FUZZ, and y over
			// the height inside the padding, widened by FUZZ. With padding 8 and a 30 px icon, x
			// from -2 to 40 counts.
			boolean hasHorizontalClick = x >= paddingLeft - FUZZ && x <= (width + FUZZ);
			boolean hasVerticalClick = y >= paddingTop - FUZZ && y <= (height - paddingBottom + FUZZ);
			
			boolean clickedOnButton = hasHorizontalClick && hasVerticalClick;
			
			if (clickedOnButton) {
				try {
					// A hit advances the state and consumes the event. If that throws, the
					// exception is handled and the touch falls through.
					setNextCheckState();
	                return true;
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		}
	
		return super.onTouchInternal(v, event);
	}

	// --------------------------------------------------------------------------------
	private void initCheckboxDrawables() {		
		Resources resources = this.getContext().getResources();

		// Each drawable is loaded only while it is still null.
		if (_stateOn == null) {
			_stateOn = resources.getDrawable(R.drawable.tristate_yes_sep);
		}

		if (_stateOff == null) {
			_stateOff = resources.getDrawable(R.drawable.tristate_none_sep);
		}

		if (_stateUnknown == null) {
			_stateUnknown = resources.getDrawable(R.drawable.tristate_unknow_sep);
		}
	}

	// --------------------------------------------------------------------------------
	private void initialize() {
		initCheckboxDrawables();

		this.setPadding(PADDING, 0, PADDING, 0);

		// Starts with the unknown icon, since _checkState starts null.
		setIcon(_stateUnknown);
		setIsDecimal(false);
		setEmptyDefaultValue(true);
	}

	// --------------------------------------------------------------------------------
	private void refreshDrawable() {
		if (_checkState == null) {
			setIcon(_stateUnknown);
		} else {
			if (_checkState)
				setIcon(_stateOn);
			else
				setIcon(_stateOff);
		}
	}

	// --------------------------------------------------------------------------------
	private void setIcon(Drawable iconDrawable) {
		setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
	}

	// --------------------------------------------------------------------------------
	private void setNextCheckState() throws Exception {
		// The cycle goes null to true, true to false, then false to null in three-state mode or
		// back to true otherwise.
		if (_checkState == null)
			_checkState = true;
		else if (_checkState)
			_checkState = false;
		else
			_checkState = _isThreeState ? null : true;

		refreshDrawable();

		if (_checkedChangeListener != null) 
			_checkedChangeListener.onCheckedChanged(this, _checkState);
		
		onPropertyChange("IsChecked", _checkState);
	}
}
