/*
 * Provides an Android push button that plugs into the form framework: it carries bindings,
 * validation info, a free-form value and an identifier, and forwards most control state to a
 * ControlExtension. Clicks pass through an internal listener that asks an optional server rule
 * check before calling the user's listener. Enabled, required and visible state can each be pinned
 * by a "hard" setter, after which the ordinary setter no longer changes the view. Construction
 * always runs initialize, which installs the click wrapper and applies the default height, style,
 * text size, bold font and centered gravity.
 */
package zallatia.controls.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RuleActionType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.INotifyPropertyChange;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IButton;
import zallatia.controls.IMultiplicationSupport;
import zallatia.controls.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Button extends android.widget.Button implements IControl, INotifyPropertyChange, IBindingSupport, IButton,
		IValidationInfoSupport, IControlExtensionSupport, IMultiplicationSupport {

	/**
	 * Translated through the shared Dictionary, with the second argument as the fallback text; it
	 * becomes the property name of the synthetic required-field validation entry.
	 */
	protected static final String ControlValidationName = Dictionary.getInstance().translate(
			"e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość", ContextType.UserMessage);
	protected static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate(
			"6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);

	private static final int ButtonHeight = ControlsConstant.MinimumMiniControlHeight;
	private static final ButtonStyle DefaultButtonStyle = ButtonStyle.Silver;
	/**
	 * Gap between the compound icon and the text, scaled once by DisplayMeasure when the class
	 * loads.
	 */
	private static final int IconPaddigHeight = DisplayMeasure.getInstance().scalePixelLength(10);

	private final List<Binding> _bindings = new ArrayList<Binding>();
	private final UUID _guid = UUID.randomUUID();
	private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);

	private ButtonStyle _buttonStyle;
	private OnEnabledChanged _enabledChanged;
	private Boolean _hardEnabled;
	protected Boolean _hardRequired;
	private Boolean _hardVisible;
	private int _index;
	private Unit _minHeight;
	private Unit _minWidth;
	private OnClickListener _onClickListener;
	private OnServerRuleCheck _serverRuleCheck;
	private Object _value;
	private OnVisibleChanged _visibleChanged;
	private Float _weight;
	private OnWindowVisibilityChanged _windowVisibilityChanged;

	// Forwards clicks to the user listener only when the server rule allows the action.
	private OnClickListener _handleClickListner = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Defaults to true, so without a server rule check every click reaches the user
			// listener.
			boolean executeAction = true;

			if (_serverRuleCheck != null) {
				// Asked with index -1 and no extra data; a false answer drops the click silently.
				executeAction = _serverRuleCheck.canHandleAction(-1, RuleActionType.Enabled, null);
			}

			if (executeAction && _onClickListener != null) {
				_onClickListener.onClick(Button.this);
			}
		}
	};

	private final ControlExtension _controlExtension;
	private boolean _canBeEnabled = true;

	public Button(Context context) {
		super(context);
		// Must be created before initialize, because setButtonStyle and later setters forward
		// state to the extension.
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	@Override
	public void addBinding(Binding binding) {
		_bindings.add(binding);
	}

	@Override
	public void afterLostFocus() {

	}

	@Override
	public void clearBindings() {
		// Each binding is detached first, then the list is emptied, so no binding keeps a link to
		// this control.
		for (Binding binding : _bindings) {
			binding.clearBinding();
		}

		_bindings.clear();
	}

	@Override
	public List<Binding> getBindings() {
		// Returns the live list, not a copy; callers that add to it change this control's
		// bindings.
		return _bindings;
	}

	@Override
	public ButtonStyle getButtonStyle() {
		return _buttonStyle;
	}

	public void setButtonStyle(ButtonStyle style) {
		// Restyles only when the style changes or none was set yet, so repeated calls with the
		// same style cost nothing.
		if (_buttonStyle == null || !_buttonStyle.equals(style)) {
			_buttonStyle = style;
			updateButtonStyle();
		}
	}

	@Override
	public IControlExtension getControlExtension() {
		return _controlExtension;
	}

	@Override
	public Unit getControlHeight() {
		// Built from the measured size, so it is zero until the view has been measured.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier() {
		return (String) getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String identifier) {
		setTag(R.id.controlIdentifier, identifier);
	}

	@Override
	public IControl getControlParent() {
		IControl result = null;
		ViewParent parent = getParent();

		// Returns null when there is no parent or the parent is a plain ViewGroup rather than an
		// IControl.
		if (parent instanceof IControl) {
			result = ((IControl) parent);
		}

		return result;
	}

	@Override
	public Unit getControlWidth() {
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	public boolean getEnabled() {
		return _controlExtension.getEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The requested state is always recorded in the extension, even while disabled by
		// setCanBeEnabled or a hard lock, so it can be restored later.
		_controlExtension.setEnabled(enabled);
		if (_canBeEnabled && _hardEnabled == null) {
			enable(enabled);
		}
	}

	@Override
	public Integer getIndex() {
		return _index;
	}

	@Override
	public void setIndex(Integer index) {
		// Unboxed into an int field, so the index must not be null.
		_index = index;
	}

	@Override
	public String getLabelText() {
		return _controlExtension.getLabelText();
	}

	@Override
	public void setLabelText(String text) {
		_controlExtension.setLabelText(text);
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
	public String getNotificationInfo() {
		return _controlExtension.getNotificationInfo();
	}

	@Override
	public void setNotificationInfo(String notification) {
		_controlExtension.setNotificationInfo(notification);
	}

	@Override
	public UUID getObjectId() {
		return _guid;
	}

	public OnClickListener getOnClickListener() {
		return _onClickListener;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Only stores the user listener; the view keeps the wrapper installed in initialize, so
		// server rule checks still apply.
		_onClickListener = l;
	}

	@Override
	public PropertyChangeHandler getPropertyHandler() {
		return _propertyChangeHandler;
	}

	public String getTextValue() {
		return super.getText().toString();
	}

	public void setTextValue(String textValue) {
		super.setText(textValue);
		// Fired after the text is set, so handlers reading getTextValue see the new text.
		onPropertyChange("TextValue", textValue);
	}

	@Override
	@NonNull
	public List<PropertyValidation> getValidationInfo() throws Exception {
		List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();
		boolean updateValidation = false;

		// With validation disabled, an empty list is returned and the extension's stored
		// validation is left as it was.
		if (_controlExtension.isValidationEnabled()) {
			// A hard-required button reports one synthetic entry instead of asking its bindings.
			if (_hardRequired != null && _hardRequired) {
				PropertyValidation propertyValidation = getControlValidationInfo();
				if (propertyValidation != null) {
					propertyValidationList.add(propertyValidation);
				}

				updateValidation = true;
			} else {
				if (_bindings != null && !_bindings.isEmpty()) {
					for (Binding binding : _bindings) {
						// Bindings without a validated object are skipped.
						if (binding.getValidatedObject() != null) {
							PropertyValidation propertyValidation = binding.getValidation();
							if (propertyValidation != null) {
								propertyValidationList.add(propertyValidation);
							}
						}
					}
					// Set even if no binding produced an entry, so an empty list replaces earlier
					// results; without bindings and without a hard requirement the stored results
					// stay unchanged.
					updateValidation = true;
				}
			}

			if (updateValidation) {
				_controlExtension.setValidationInfoCollection(propertyValidationList);
			}
		}

		return propertyValidationList;
	}

	@Override
	public IControl getValidationView() {
		return _controlExtension.getValidationView();
	}

	@Override
	public void setValidationView(IControl view) {
		_controlExtension.setValidationView(view);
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
	public boolean isDialogMode() {
		return _controlExtension.isDialogMode();
	}

	@Override
	public void setDialogMode(boolean mode) {
		_controlExtension.setDialogMode(mode);
	}

	@Override
	public boolean isHideValidation() {
		return _controlExtension.isHideValidation();
	}

	@Override
	public void setHideValidation(boolean hide) {
		_controlExtension.setHideValidation(hide);
	}

	@Override
	public boolean isRequired() {
		return _controlExtension.isRequired();
	}

	@Override
	public void setRequired(boolean required) {
		// Ignored while a hard requirement is set.
		if (_hardRequired == null) {
			_controlExtension.setRequired(required);
		}
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisible(boolean visible) {
		Boolean hardVisible = _hardVisible;
		try {
			// While a hard visibility is stored the call does nothing, and the listener is not
			// notified.
			if (hardVisible == null) {
				if (visible) {
					setVisibility(View.VISIBLE);
				} else {
					// GONE rather than INVISIBLE, so a hidden button gives up its layout space.
					setVisibility(View.GONE);
				}

				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(visible);
				}
			}
		} catch (Exception ex) {
			// Exceptions from the visibility listener are passed to ExceptionHandler instead of
			// reaching the caller.
			ExceptionHandler.handleException(ex);
		}
	}

	@Override
	public void onError(Object additionalInfo) {
		// Reacts to an error by running the normal click path, including the server rule check.
		performClick();
	}

	@Override
	public void onPropertyChange(String property, Object value) {
		if (_propertyChangeHandler != null) {
			_propertyChangeHandler.firePropertyChange(property, value);
		}
	}

	@Override
	public void setCanBeEnabled(boolean value) {
		_canBeEnabled = value;

		if (_canBeEnabled) {
			// Re-enabling restores the state last recorded by setEnabled(boolean), not simply
			// true.
			enable(_controlExtension.getEnabled());
		} else {
			enable(false);
		}

	}

	@Override
	public void setEnableValidation(boolean enable) {
		_controlExtension.setValidationEnabled(enable);
	}

	public void setEnabled(Integer enabled) {
		if (_canBeEnabled && _hardEnabled == null) {
			// Counts as enabled only for a positive value: null, 0 or -1 disable, 3 enables.
			// Unlike setEnabled(boolean), nothing is recorded in the extension.
			enable(enabled != null && enabled > 0);
		}
	}

	@Override
	public void setHardEnabled(Boolean enabled) {
		// The lock is cleared first because setEnabled does nothing while _hardEnabled is set; the
		// new value is stored only after it has been applied.
		_hardEnabled = null;
		setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardRequired(Boolean required) {
		// Clears the lock and applies the value before the new lock is stored, because setRequired
		// ignores calls once _hardRequired is set.
		_hardRequired = null;
		setRequired(required);
		_hardRequired = required;
	}

	@Override
	public void setHardVisible(Boolean visible) {
		// Applied before the value is stored, because setVisible is skipped once _hardVisible is
		// set.
		setVisible(visible);
		_hardVisible = visible;
	}

	@Override
	public void setMinHeight(Unit minHeight) {
		_minHeight = minHeight;
		// Keeps the Unit for getMinHeightAsUnit and passes its length through DisplayMeasure for
		// the view's minimum; minHeight must not be null.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth) {
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setOnControlValidation(OnControlValidation onControlValidation) {

	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
		_enabledChanged = enabledChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
		_serverRuleCheck = serverRuleCheck;
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
		_visibleChanged = visibleChanged;
	}

	public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged) {
		_windowVisibilityChanged = windowVisibilityChanged;
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// The passed typeface is ignored; the font always comes from FontManager for the given
		// style.
		super.setTypeface(FontManager.getInstance().getFont(style));
	}

	public void setTypeface(int style) {
		super.setTypeface(FontManager.getInstance().getFont(style));
	}

	public void setWeight(float weight) {
		_weight = weight;
		// Takes effect only if layout params already exist, so call it after the button is added
		// to a parent.
		setupLayoutParams();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (_windowVisibilityChanged != null) {
			boolean visible;

			// Only VISIBLE maps to true; INVISIBLE and GONE both report false.
			if (visibility == View.VISIBLE) {
				visible = true;
			} else {
				visible = false;
			}

			try {
				_windowVisibilityChanged.windowVisibilityChanged(visible);
			} catch (Exception e) {
				// Listener failures are handled here so window visibility changes are never
				// interrupted.
				ExceptionHandler.handleException(e);
			}

		}
	}

	private void enable(boolean enabled) {
		// Every path that changes the real enabled state goes through here, so the enabled
		// listener hears each change.
		super.setEnabled(enabled);
		try {
			if (_enabledChanged != null) {
				_enabledChanged.enabledChanged(enabled);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	private PropertyValidation getControlValidationInfo() {
		PropertyValidation result = new PropertyValidation();
		result.setPropertyName(ControlValidationName);

		List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
		ValidationInfo info = new ValidationInfo();
		// The entry is added to the collection owned by the result object, so it is returned as
		// part of it.
		validationInfoList.add(info);

		return result;
	}

	private void initialize() {
		// Calls super directly because this class's setOnClickListener only stores the user
		// listener.
		super.setOnClickListener(_handleClickListner);
		setCompoundDrawablePadding(IconPaddigHeight);
		setMinHeight(ButtonHeight);
		setButtonStyle(DefaultButtonStyle);
		setTextSize(16.0F);
		// Goes through the overridden setTypeface, so the bold font comes from FontManager.
		setTypeface(getTypeface(), Typeface.BOLD);
		setGravity(Gravity.CENTER);
	}

	private void setupLayoutParams() {
		ViewGroup.LayoutParams oryginalLayoutParams = getLayoutParams();

		if (_weight != null && oryginalLayoutParams != null) {
			// Width and height are copied from the current params and only the weight is added;
			// the new params are LinearLayout params, suited to a LinearLayout parent.
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(oryginalLayoutParams.width,
					oryginalLayoutParams.height, _weight);
			super.setLayoutParams(linearLayoutParams);
		}

	}

	private void updateButtonStyle() {
		// The factory reads the style from this button, so _buttonStyle must be assigned before
		// this call.
		ButtonStyleFactory.setupButtonForStyle(this);
	}

}
