/*
 * A button that holds a nullable Boolean check value (null for unknown, true, false), changes it
 * on each click and shows one of three images chosen through custom drawable states. A click runs
 * _onClickListener, which calls setIsChecked; that calls refreshDrawableState, so
 * onCreateDrawableState adds state_unknown or state_checked, and the StateListDrawable from
 * getDrawable picks _stateUnknown, _stateOn or _stateOff. Label, notification, enabled, required
 * and validation settings are passed to a ControlExtension. Each constructor calls initialize,
 * which creates that extension before anything uses it. getValidationInfo builds a required-value
 * check or binding validations, adds an optional callback result and stores the list in the
 * extension.
 */
package zallatia.controls.radiobuttons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.OnBooleanValueChanged;
import zallatia.controls.R;
import zallatia.controls.buttons.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class TriStateButton extends ImageButton implements IControlExtensionSupport,
		IValidationInfoSupport, IBindingSupport {
	
	/**
	 * Translated once, when the class loads, from the dictionary id with the given default text;
	 * getControlValidationInfo uses it as the error message when the value is unknown.
	 */
	private final static String ControlRequirementErrorMessage = Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14",
			"Pole jest wymagane.", ContextType.UserMessage);
	
	/**
	 * Property name that getControlValidationInfo reports, in place of the internal "IsChecked"
	 * name.
	 */
	private final static String ControlValidationName = Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość",
			ContextType.UserMessage);
	
	/**
	 * Scaled once by DisplayMeasure and applied to all four sides in initialize; the no-op
	 * setPadding override stops anyone else changing it.
	 */
	private final static int Padding = DisplayMeasure.getInstance().scalePixelLength(5);
	
	/**
	 * Single-entry state arrays that onCreateDrawableState merges into the view's drawable state,
	 * and that getDrawable matches against.
	 */
	private static final int [] StateChecked = { R.attr.state_checked };
	
	private static final int [] StateUnknown = { R.attr.state_unknown };
	
	/**
	 * Null means unknown. The field starts null, so a new button shows the unknown image until the
	 * value is set or the button is clicked.
	 */
	private Boolean _checked;
	
	private ControlExtension _controlExtension;
	
	/**
	 * When true, getValidationInfo runs only the built-in required check and ignores bindings;
	 * null and false both fall through to the binding branch.
	 */
	protected Boolean _hardRequired;
	
	private OnBooleanValueChanged _onBooleanValueChanged;
	
	private OnCheckedChangeListener _onCheckedChangeListener;
	
	private OnControlValidation _onControlValidation;
	
	private Drawable _stateUnknown;
	
	private Drawable _stateOff;
	
	private Drawable _stateOn;
	
	/**
	 * When false, a click on an unchecked button goes back to checked, so null is never reached by
	 * clicking.
	 */
	private boolean _isThreeState = true;
	
	// Cycles the state: unknown -> checked -> unchecked -> unknown (or checked when not three-state)
	private OnClickListener _onClickListener = new OnClickListener() {

		// Trace from null over three clicks: true, false, then null again; with three-state off:
		// true, false, true. The listener gets the clicked view and the new value only after the
		// state and image are updated, and any exception goes to ExceptionHandler.
		public void onClick(View view) { 
			try {
				Boolean newChecked = getIsChecked();
				if (newChecked == null) {
					newChecked = true;
				} else if (newChecked) {
					newChecked = false;
				} else {
					newChecked = (_isThreeState) ? null : true;
				}
				TriStateButton.this.setIsChecked(newChecked);
				if (_onCheckedChangeListener != null)
					_onCheckedChangeListener.onCheckedChanged(view, newChecked);
				// Focus moves to the button so that other controls lose focus on a click, even in
				// touch mode.
				TriStateButton.this.requestFocusOnTouch();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	};

	public TriStateButton(Context context) {
		super(context);
		initialize();
	}

	public TriStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TriStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	@Override
	public void afterLostFocus() {
		
	}

	@Override 
	public ControlExtension getControlExtension() {
		return _controlExtension;
	}

	@Override
	public Drawable getDrawable() {
		// The parent's drawable is not used. A new StateListDrawable is built on each call, and it
		// uses the first entry that matches. So the checked and not-unknown entry must come before
		// the plain not-unknown entry, or a checked button would show the off image. With state
		// {checked} the result is _stateOn, with {} it is _stateOff, and with {unknown} it is
		// _stateUnknown.
		super.getDrawable();
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { R.attr.state_checked, -R.attr.state_unknown }, _stateOn);
		drawable.addState(new int[] { -R.attr.state_unknown }, _stateOff);
		drawable.addState(new int[] { R.attr.state_unknown }, _stateUnknown);
		return drawable;
	}

	@Override
	public boolean getEnabled() {
		return _controlExtension.getEnabled();
	}
	
	public void setEnabled(Integer value) {
		// Null or any value of zero or less disables the button; for example 1 enables it and 0 or
		// -3 disables it.
		setEnabled(value != null && value > 0);
	}

	public Boolean getIsChecked() {
		return _checked;
	}

	/**
	 * Sets the value without going through the click listener, so the checked-change listener is
	 * not called. refreshDrawableState rebuilds the drawable state so the image follows the new
	 * value, and onPropertyChange then reports it under "IsChecked".
	 */
	public void setIsChecked(Boolean value) {
		_checked = value;
		refreshDrawableState();
		onPropertyChange("IsChecked", _checked);
	}

	@Override
	public String getLabelText() {
		return _controlExtension.getLabelText();
	}

	@Override
	public void setLabelText(String value) {
		_controlExtension.setLabelText(value);
	}

	@Override
	public String getNotificationInfo() {
		return _controlExtension.getNotificationInfo();
	}

	@Override
	public void setNotificationInfo(String value) {
		_controlExtension.setNotificationInfo(value);
	}

	public OnBooleanValueChanged getOnBooleanValueChanged() {
		return _onBooleanValueChanged;
	}

	public void setOnBooleanValueChanged(OnBooleanValueChanged value) {
		_onBooleanValueChanged = value;
	}
	
	@Override
	public @NonNull List<PropertyValidation> getValidationInfo() throws Exception {
		// If hard-required, the list gets only the built-in required check. Otherwise it gets the
		// non-null validations of each binding that has a validated object. In both cases the
		// callback result from getControlPropertyValidation is appended. The extension's
		// collection is replaced only when one of the two branches ran, so with no hard
		// requirement and no bindings the list is returned but not stored. Example: hard-required,
		// value null, no callback gives one PropertyValidation with a single Error entry.
		List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();
		boolean updateValidation = false;
		if (_hardRequired != null && _hardRequired) {
			PropertyValidation propertyValidation = getControlValidationInfo();
			if (propertyValidation != null)
				propertyValidationList.add(propertyValidation);
			updateValidation = true;
		} else {
			if (_bindings != null) {
				for (Binding binding : _bindings) {
					if (binding.getValidatedObject() != null) {
						PropertyValidation propertyValidation = binding.getValidation();
						if (propertyValidation != null) {
							propertyValidationList.add(propertyValidation);
						}
					}
				}
				updateValidation = true;
			}
		}
		PropertyValidation controlPropertyValidation = this.getControlPropertyValidation();
		if (controlPropertyValidation != null)
			propertyValidationList.add(controlPropertyValidation);
		if (updateValidation)
			_controlExtension.setValidationInfoCollection(propertyValidationList);
		return propertyValidationList;
	}

	@Override
	public IControl getValidationView() {
		return this;
	}

	@Override
	public void setValidationView(IControl value) {
		_controlExtension.setValidationView(value);
	}
	
	/**
	 * Same as getIsChecked and may return null, unlike the usual primitive isChecked.
	 */
	public Boolean isChecked() {
		return this.getIsChecked();
	}

	@Override
	public boolean isDialogMode() {
		return _controlExtension.isDialogMode();
	}

	@Override
	public void setDialogMode(boolean value) {
		_controlExtension.setDialogMode(value);
	}

	@Override
	public boolean isHideValidation() {
		return _controlExtension.isHideValidation();
	}

	@Override
	public void setHideValidation(boolean value) {
		_controlExtension.setHideValidation(value);
	}

	@Override
	public boolean isRequired() {
		return _controlExtension.isRequired();
	}

	@Override
	public void setRequired(boolean value) {
		_controlExtension.setRequired(value);
	}

	public boolean isThreeState() {
		return _isThreeState;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved because at most one custom state is merged. False merges
		// nothing, so only the not-unknown entry in getDrawable matches and the off image shows.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (_checked == null) {
			mergeDrawableStates(drawableState, StateUnknown);
		} else if (_checked) {
			mergeDrawableStates(drawableState, StateChecked);
		}
		return drawableState;
	}

	@Override
	public void onError(Object error) {
		// A validation error moves focus to this button.
		requestFocusOnTouch();
	}
	
	@Override
	public void setEnableValidation(boolean enableValidation) {
		_controlExtension.setValidationEnabled(enableValidation);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The extension is updated first, then the underlying view's enabled state.
		_controlExtension.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public void setHardRequired(Boolean required) {
		// Sets both the extension's required flag and _hardRequired, which switches
		// getValidationInfo to the built-in required check.
		this.setRequired(required);
		_hardRequired = required;
	}

	public void setIsThreeState(boolean value) {
		_isThreeState = value;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Only RelativeLayout parameters are applied; any others are dropped without notice.
		// initDrawables calls the parent's setLayoutParams directly so that its LinearLayout
		// parameters still get through.
		if (params instanceof RelativeLayout.LayoutParams) {
			super.setLayoutParams(params);
		}
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		_onCheckedChangeListener = listener;
	}

	@Override
	public void setOnControlValidation(OnControlValidation onControlValidation) {
		_onControlValidation = onControlValidation;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
	}

	/**
	 * Padding and scale type are fixed in initialize through the parent's methods; these overrides
	 * ignore every later call.
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
	}

	@Override
	public void setScaleType(ImageView.ScaleType scaleType) {
	}

	public void setStateOff(Drawable value) {
		// The state list is rebuilt and set again, so a new off image shows at once.
		_stateOff = value;
		setImageDrawable(getDrawable());
	}
	
	@Override
	public void setVisible(boolean visible) {
		// When _hardVisible is set, the call does nothing. A hidden button uses GONE, so it takes
		// no layout space. The extension and the visibility listener are told only when the
		// visibility actually changes here.
		Boolean hardVisible = _hardVisible;
		try {
			if (hardVisible == null) {
				if (visible) {
					setVisibility(View.VISIBLE);
				} else {
					setVisibility(View.GONE);
				}
				if (_controlExtension != null)
					_controlExtension.setVisible(visible);
				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(visible);
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}
	
	protected PropertyValidation getControlPropertyValidation() throws Exception {
		// Returns null when no validation callback is set or the value is unknown, so the callback
		// only ever sees true or false.
		PropertyValidation result = null;
		String propertyName = "IsChecked";
		Boolean propertyValue = this.getIsChecked();
		if (_onControlValidation != null && propertyValue != null) {
			result = _onControlValidation.validateControlProperty(this, propertyName, propertyValue);
		}
		return result;
	}
	
	private PropertyValidation getControlValidationInfo() {
		// Never returns null. An unknown value adds one Error entry; a known value adds one blank
		// ValidationInfo, so the collection is never empty.
		PropertyValidation result = new PropertyValidation();
		result.setPropertyName(ControlValidationName);
		List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
		Boolean propertyValue = this.isChecked();
		if (propertyValue == null) {
			ValidationInfo validationInfo = new ValidationInfo();
			validationInfo.setValidationType(ValidationType.Error);
			validationInfo.setMessage(ControlRequirementErrorMessage);
			validationInfoList.add(validationInfo);
		}
		if (result.getValidationInfoCollection().isEmpty()) {
			ValidationInfo validationInfo = new ValidationInfo();
			validationInfoList.add(validationInfo);
		}
		return result;
	}

	private void initDrawables() {
		// Loads the built-in images only for slots still empty. It then sets square LinearLayout
		// parameters of MinimumMiniControlHeight on both sides, going around the
		// RelativeLayout-only filter in setLayoutParams.
		Resources resources = getContext().getResources();
		if (_stateOn == null) {
			_stateOn = resources.getDrawable(R.drawable.tristate_yes);
		}
		if (_stateOff == null) {
			_stateOff = resources.getDrawable(R.drawable.tristate_none);
		}
		if (_stateUnknown == null) {
			_stateUnknown = resources.getDrawable(R.drawable.tristate_unknow);
		}
		int width = ControlsConstant.MinimumMiniControlHeight;
		int height = ControlsConstant.MinimumMiniControlHeight;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		super.setLayoutParams(params);
	}
	
	private void initialize() {
		// Order matters: the extension must exist before the delegating getters run, and
		// initDrawables must fill the three images before getDrawable builds the state list. Scale
		// type and padding go through the parent's methods because this class's overrides ignore
		// them.
		_controlExtension = new ControlExtension(this.getContext(), this);
		setButtonStyle(ButtonStyle.Silver);
		initDrawables();
		super.setScaleType(ImageView.ScaleType.FIT_CENTER);
		super.setPadding(Padding, Padding, Padding, Padding);
		setImageDrawable(getDrawable());
		setOnClickListener(_onClickListener);
	}
	
	private void requestFocusOnTouch() {
		// Being focusable in touch mode is switched on only while requestFocus runs, so focus can
		// move to the button without leaving it focusable on later touches.
		setFocusableInTouchMode(true);
		requestFocus();
		setFocusableInTouchMode(false);
	}

}
