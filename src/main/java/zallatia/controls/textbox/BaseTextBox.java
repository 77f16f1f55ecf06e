/*
 * Adapts an Android EditText to the framework's control contracts: bindings, validation, enabled,
 * visible and required states, themed backgrounds and text colors. The constructor resolves a
 * ControlStyle for the chosen Style, builds the ControlExtension and installs internal click and
 * touch listeners. It then runs initialize(), which sets typing defaults and calls updateStyle()
 * to build a six-slot state background. On focus loss, focusChanged evaluates rules and collects
 * PropertyValidations from the hard-required check, the bindings and the OnControlValidation
 * callbacks, then stores them in the ControlExtension and refreshes drawable state. Enablement
 * lives in _enabled rather than the View flag, so a disabled box still receives clicks and
 * touches.
 */
package zallatia.controls.textbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBehaviorTextColor;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationState;
import zallatia.common.validation.ValidationType;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ITextView;
import zallatia.controls.Label;
import zallatia.controls.MessagePopup;
import zallatia.controls.R;
import zallatia.controls.events.OnValueChanged;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The inherited View enabled flag is never changed here; isEnabled and setEnabled are redirected
 * to _enabled, and the background reacts to the custom fake-enabled state instead of the platform
 * one.
 */
abstract public class BaseTextBox extends EditText implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport, ITextView, IBehaviorTextColor {
    /**
     * Slot indices into _drawable: initDrawables fills all six and getDrawable maps each slot to a
     * state set, so the values must stay below DRAWABLE_COUNT.
     */
    protected static final int DRAWABLE_NORMAL_IDX = 0;
    protected static final int DRAWABLE_DISABLED_IDX = 1;
    protected static final int DRAWABLE_FOCUSED_IDX = 2;
    protected static final int DRAWABLE_DISABLED_FOCUSED_IDX = 3;
    protected static final int DRAWABLE_VALID_IDX = 4;
    protected static final int DRAWABLE_INVALID_IDX = 5;

    /**
     * Custom state attributes that onCreateDrawableStateInner merges into the drawable state; the
     * StateListDrawable from getDrawable selects its background from them.
     */
    protected static final int[] STATE_FAKE_ENABLED = {R.attr.state_fake_enabled};
    protected static final int[] STATE_FAKE_FOCUSED = {R.attr.state_fake_focused};
    protected static final int[] STATE_VALID = {R.attr.state_valid};
    protected static final int[] STATE_INVALID = {R.attr.state_invalid};

    /**
     * Any binding here with a non-null validated object switches validation support on, even if
     * _supportValidation is false.
     */
    protected final List<Binding> _bindings = new ArrayList<>();
    protected final ControlExtension _controlExtension;
    protected ControlStyle _controlStyle;
    protected Drawable[] _drawable;
    protected InputMethodManager _inputMethodManager;
    /**
     * Tri-state override of the shown validity: null defers to the ControlExtension's validation
     * state, while true or false forces the valid or invalid background.
     */
    protected Boolean _isValid;
    protected int _lastInputType;
    protected OnControlValidation _onControlValidation;
    protected OnTextChanged _onTextChanged;
    protected View.OnClickListener _onClickListener;
    protected OnValueChanged _valueChanged;
    protected int _textColor;
    /**
     * When false, enable() leaves focusability and long-click settings untouched and only changes
     * _enabled and the text color.
     */
    protected boolean _canBeFocusable = true;
    /**
     * When non-null, takes precedence over _textColor in updateTextColor, in both enabled and
     * disabled states.
     */
    protected Integer _behaviorTextColor;
    /**
     * Captured in the constructor before any disabling, so re-enabling restores the long-click
     * setting the view originally had.
     */
    boolean wasLongClickable = true;

    private static final int DRAWABLE_COUNT = 6;
    /**
     * Passed to setTextSize(float), which TextView interprets in scaled pixels (sp).
     */
    private static final float DEFAULT_TEXT_SIZE = 14.7f;
    /**
     * Both messages are translated once, when the class loads, through the Dictionary singleton;
     * being static final, they are not translated again afterwards.
     */
    private static final String CONTROL_REQUIREMENT_ERROR_MESSAGE = Dictionary.getInstance()
            .translate("6969f9d2-c848-4876-b56d-9486dd8aaf14",
                    "Pole jest wymagane.",
                    ContextType.UserMessage);
    private static final String CONTROL_VALIDATION_NAME = Dictionary.getInstance()
            .translate("e1b0dc94-c719-4526-8e3f-59681e1a0169",
                    "Wartość",
                    ContextType.UserMessage);
    /**
     * Pixel offset scaled through DisplayMeasure and used for both the x and y shadow offsets in
     * showShadow.
     */
    private static final float SHADOW_D = DisplayMeasure.getInstance().scalePixelLength(0.67f);

    /**
     * Opaque value held only for getValue and setValue; it is independent of the displayed text.
     */
    private Object _value;

    private final UUID _guid;
    private boolean _enabled, _supportValidation, _canBeEnabled, _alwaysSetTextColor;
    private final PropertyChangeHandler _propertyChangeHandler;
    /**
     * Null means not pinned; a non-null value makes setEnabled, setRequired and setVisible ignore
     * ordinary calls.
     */
    private Boolean _hardEnabled, _hardVisible, _hardRequired;
    private Style _style;
    private MessagePopup _popup;
    private int _maxLength;
    private Unit _minWidth, _minHeight;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnEnabledChanged _enabledChanged;
    /**
     * Delegates to onTouchInternal so subclasses can override the behavior; a false result lets
     * EditText continue its normal touch handling.
     */
    private OnTouchListener _onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            return onTouchInternal(v, motionEvent);
        }
    };
    /**
     * Installed through super.setOnClickListener, so it always runs. The public setOnClickListener
     * only stores the caller's listener, which this wrapper calls after showing any validation
     * error. It shows the full-text tooltip only when the box is disabled, the text is non-empty
     * and too wide, and there are at most two lines.
     */
    protected OnClickListener _onClickListenerInternal = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (supportValidation()) {
                _controlExtension.showError();

            }
            if (_onClickListener != null) {
                _onClickListener.onClick(v);
            }

            String txt = getTextValue();
            if (!getIsEnabled()
                    && txt != null
                    && !txt.isEmpty()
                    && !textFitsTextbox()
                    && getMaxLines() <= 2) {
                showTooltip();
            }
        }
    };

    public BaseTextBox(Context context) {
        this(context, Style.Normal);

    }

    /**
     * Order matters: _controlStyle and _controlExtension must exist before initialize(), which
     * reads style properties and sets dialog mode on the extension. wasLongClickable is captured
     * before initialize() can change anything.
     */
    public BaseTextBox(Context context, @NonNull Style style) {
        super(context);

        _guid = UUID.randomUUID();
        _propertyChangeHandler = new PropertyChangeHandler(this);
        _enabled = true;
        _canBeEnabled = true;
        _supportValidation = false;
        _style = style;
        _controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.TextBox, _style.getValue());
        _controlExtension = new ControlExtension(context, this);

        // Uses the super setters because this class's setOnClickListener override only stores the
        // listener and never registers it with the view.
        super.setOnClickListener(_onClickListenerInternal);
        super.setOnTouchListener(_onTouchListener);

        wasLongClickable = isLongClickable();

        initialize();
    }

    @Override
    public void addBinding(Binding binding) {
        _bindings.add(binding);
    }

    @Override
    public void afterLostFocus() {
        return;
    }

    @Override
    public void clearBindings() {
        // Calls clearBinding on each binding before emptying the list, so no binding is dropped
        // while still attached.
        for (Binding binding : _bindings) {
            binding.clearBinding();
        }

        _bindings.clear();
    }

    public void enableAlwaysSetTextColor(boolean value) {
        _alwaysSetTextColor = value;
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    @Override
    public ControlExtension getControlExtension() {
        return _controlExtension;
    }

    /**
     * Passes the measured pixel height through DisplayMeasure.scaleDipLength; before the first
     * measure pass the measured height is 0.
     */
    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // The identifier is stored as a view tag under R.id.controlIdentifier; any non-String tag
        // stored under that key would fail this cast.
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String identifier) {
        setTag(R.id.controlIdentifier, identifier);
    }

    @Override
    public IControl getControlParent() {
        // Returns null when the direct parent is a plain layout that does not implement IControl.
        IControl result = null;
        ViewParent parent = getParent();

        if (parent instanceof IControl)
            result = (IControl) parent;

        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean getIsPrintMode() {
        return false;
    }

    /**
     * No-op.
     */
    @Override
    public void setIsPrintMode(boolean isPrintMode) {
        return;
    }

    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(String text) {
        _controlExtension.setLabelText(text, _style.getValue(), ControlType.TextBox);
    }

    public int getMaxLength() {
        return _maxLength;
    }

    /**
     * A positive length replaces every existing input filter with a single LengthFilter. Zero or a
     * negative value only updates the stored number and leaves the current filters in place.
     */
    public void setMaxLength(int maxLength) {
        _maxLength = maxLength;
        if (_maxLength > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(_maxLength);
            setFilters(filters);
        }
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
    public void setOnClickListener(View.OnClickListener l) {
        _onClickListener = l;
    }

    public OnTextChanged getOnTextChanged() {
        return _onTextChanged;
    }

    public void setOnTextChanged(OnTextChanged onTextChanged) {
        _onTextChanged = onTextChanged;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    /**
     * Empty text is reported as null, so callers only need a null check; the rules and callbacks
     * below skip validation on null.
     */
    public String getTextValue() {
        String result = getText().toString();

        if (result.isEmpty())
            result = null;

        return result;
    }

    @Override
    public void setTextValue(String text) {
        // Calls setText only when the content differs, which avoids firing text watchers and
        // resetting the cursor needlessly. A null argument never equals the current string, so
        // setText(null) is called and shows empty text. Unlike the CharSequence overload, this
        // path fires no property change.
        String currentContent = getText().toString();

        if (!currentContent.equals(text)) {
            setText(text);
        }
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        // Collects nothing and returns an empty list when validation is disabled or the view is
        // not VISIBLE. A true hard-required flag replaces the binding validations with the plain
        // required check. The control callbacks are then added on top. The ControlExtension
        // collection is replaced, and the drawable refreshed, only when some source contributed;
        // otherwise the previous collection stays.
        List<PropertyValidation> propertyValidationList = new ArrayList<>();

        if (_controlExtension.isValidationEnabled() && isVisible()) {
            boolean updateValidation = false;

            if (_hardRequired != null && _hardRequired) {
                PropertyValidation propertyValidation = getControlValidationInfo();

                if (null != propertyValidation) {
                    propertyValidationList.add(propertyValidation);
                }

                updateValidation = true;
            } else if (_bindings != null && !_bindings.isEmpty()) {
                for (Binding binding : _bindings) {
                    if (binding.getValidatedObject() != null) {
                        PropertyValidation propertyValidation = binding.getValidation();

                        if (propertyValidation != null) {
                            // Attaches this control to the binding's result so consumers of the
                            // list can find the field to focus or highlight.
                            propertyValidation.setControl(this);
                            propertyValidationList.add(propertyValidation);
                        }
                    }
                }

                updateValidation = true;
            }

            // Both callback results are null when no OnControlValidation is set or the text is
            // empty, so they add nothing in that case.
            PropertyValidation controlPropertyValidation = getControlPropertyValidation();

            if (controlPropertyValidation != null) {
                propertyValidationList.add(controlPropertyValidation);
                updateValidation = true;
            }

            PropertyValidation controlPropertyValidationRule = getControlPropertyValidationRule();

            if (controlPropertyValidationRule != null) {
                propertyValidationList.add(controlPropertyValidationRule);
                updateValidation = true;
            }

            if (updateValidation) {
                _controlExtension.setValidationInfoCollection(propertyValidationList);
                refreshDrawableState();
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

    /**
     * Runs the same blur or focus validation logic as a real focus change, without moving focus.
     */
    public void invokeFocusChanged(boolean focused) throws Exception {
        focusChanged(focused);
    }

    @Override
    public boolean isDialogMode() {
        return _controlExtension.isDialogMode();
    }

    @Override
    public void setDialogMode(boolean mode) {
        _controlExtension.setDialogMode(mode);
    }

    /**
     * Reports _enabled rather than View's own flag, which this class leaves at its default.
     */
    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Ignored while _hardEnabled is pinned. The ControlExtension records the requested value even
     * when _canBeEnabled is false, so a later setCanBeEnabled(true) can restore it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null) {
            _controlExtension.setEnabled(enabled);

            if (_canBeEnabled) {
                enable(enabled);
            }
        }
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
    public void setRequired(boolean isRequired) {
        // Ignored while _hardRequired is pinned; invalidate() redraws the view to reflect the new
        // required state.
        if (_hardRequired == null) {
            _controlExtension.setRequired(isRequired);
            invalidate();
        }
    }

    @Override
    public boolean isVisible() {
        // INVISIBLE counts as not visible, so such a control is skipped by getValidationInfo just
        // like a GONE one.
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding uses GONE, so the control also frees its layout space. Exceptions thrown by the
     * visibility listener go to ExceptionHandler instead of the caller.
     */
    @Override
    public void setVisible(boolean visible) {
        Boolean hardVisible;
        hardVisible = _hardVisible;

        try {
            if (hardVisible == null) {
                if (visible) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }

                if (_controlExtension != null) {
                    _controlExtension.setVisible(visible);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void onError(Object additionalInfo) {
        // Acts only on enabled controls: it moves focus here, shows the error popup and asks for
        // the soft keyboard.
        if (isEnabled()) {
            requestFocus();
            _controlExtension.showError();
            showSystemSoftwareKeyboard();
        }
    }

    @Override
    public void onPropertyChange(String property, Object value) {
        if (_propertyChangeHandler != null) {
            _propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Hides the error popup when the window loses focus, so it does not remain over another
        // window.
        if (supportValidation() && !hasWindowFocus) {
            _controlExtension.hideError();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void setBehaviorTextColor(Integer colorRGB) {
        _behaviorTextColor = colorRGB;
        updateTextColor();
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;
        // The effective state is the gate AND the last value requested through setEnabled. For
        // example, a gate of false disables the control whatever the extension holds.
        enable(_canBeEnabled && _controlExtension.getEnabled());
    }

    @Override
    public void setEnableValidation(boolean enable) {
        _controlExtension.setValidationEnabled(enable);
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // Clears the pin first so setEnabled is not blocked, applies the value, then pins it;
        // ordinary setEnabled calls are then ignored until the pin is changed again.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardRequired(Boolean required) {
        _hardRequired = null;
        setRequired(required);
        _hardRequired = required;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        setVisible(visible);
        _hardVisible = visible;
    }

    /**
     * Forces the validity background; null returns the choice to the ControlExtension's validation
     * state. refreshDrawableState makes the change visible immediately.
     */
    public void setIsValid(Boolean isValid) {
        this._isValid = isValid;

        refreshDrawableState();
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // The Unit length is converted through DisplayMeasure.scaleDipLength before being applied;
        // the argument must be non-null.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        this._onControlValidation = onControlValidation;
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        return;
    }

    public void setOnValueChanged(OnValueChanged valueChanged) {
        this._valueChanged = valueChanged;
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        this._visibleChanged = visibleChanged;
    }

    @Override
    public void setStrikeThroughtText(boolean value) {
        // Toggles only the strike-through bit and keeps every other paint flag as it was.
        int paintFlags = getPaintFlags();

        if (value) {
            paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            paintFlags &= (~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        setPaintFlags(paintFlags);
    }

    /**
     * Re-resolves the ControlStyle for the new style and rebuilds the background and minimum
     * height through updateStyle().
     */
    public void setStyle(Style style) {
        _style = style;
        updateStyle();
    }

    public void setSupportValidation(boolean support) {
        _supportValidation = support;
    }

    @Override
    public void setTextColor(int color) {
        _textColor = color;
        updateTextColor();
    }

    public void setTextLines(int lines) {
        // One line uses setSingleLine. Any other count sets both lines and maxLines to the same
        // value, which fixes the box height at that number of lines.
        boolean singleLine = (lines == 1);
        setSingleLine(singleLine);

        if (!singleLine) {
            super.setLines(lines);
            super.setMaxLines(lines);
        }
    }

    @Override
    public void setTextValue(CharSequence text) throws Exception {
        // Always replaces the text and fires a "TextValue" property change, even when the text is
        // unchanged.
        super.setText(text);
        onPropertyChange("TextValue", text);
    }

    @Override
    public void setTypeface(int style) {
        // Both int-style overloads ignore any given Typeface and take the font from FontManager by
        // style alone; initialize() passes Typeface.BOLD.
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    public void showKeyboard() {
        // Looks up InputMethodManager on each call, unlike showSystemSoftwareKeyboard, which
        // reuses the instance cached in initialize().
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void showShadow(boolean shadow) {
        if (shadow) {
            // Radius 1 with the theme's TextShadowColor; the else branch clears the shadow by
            // passing radius 0.
            setShadowLayer(1, SHADOW_D, SHADOW_D, (Integer) _controlStyle.getProperty(PropertyType.TextShadowColor));
        } else {
            setShadowLayer(0, 0, 0, 0);
        }
    }

    /**
     * On blur, evaluateRules runs before getValidationInfo, so validation sees any text the rules
     * rewrote; the error popup is then hidden. On focus, any stored error is shown again.
     */
    protected void focusChanged(boolean focused) throws Exception {
        if (supportValidation()) {
            if (!focused) {
                evaluateRules();
                getValidationInfo();
                _controlExtension.hideError();
            } else {
                _controlExtension.showError();
            }
        }
    }

    protected PropertyValidation getControlPropertyValidation() throws Exception {
        PropertyValidation propertyValidation = null;
        String propertyValue = getTextValue();

        if (_onControlValidation != null && propertyValue != null) {
            propertyValidation = _onControlValidation.validateControlProperty(this, "TextValue", propertyValue);
        }

        return propertyValidation;
    }

    protected PropertyValidation getControlPropertyValidationRule() throws Exception {
        PropertyValidation propertyValidation = null;
        String propertyValue = getTextValue();

        if (_onControlValidation != null && propertyValue != null) {
            propertyValidation = _onControlValidation.validateRuleControlProperty(this, "TextValue", propertyValue);
        }

        return propertyValidation;
    }

    protected Drawable getDrawable() {
        // StateListDrawable picks the first entry whose states match, in the order added. The
        // valid and invalid entries must therefore come before the plain normal entry, which would
        // otherwise match every enabled, unfocused state. For example, the state set
        // {fake_enabled, valid} while unfocused selects slot 4. Focused entries ignore validity,
        // and negative ids mean the state must be absent.
        StateListDrawable drawable = new StateListDrawable();
        int focused = this.getStateFocused();
        int fakeEnabled = R.attr.state_fake_enabled;
        int valid = R.attr.state_valid;
        int invalid = R.attr.state_invalid;

        drawable.addState(new int[]{fakeEnabled, -focused, valid}, _drawable[DRAWABLE_VALID_IDX]);
        drawable.addState(new int[]{fakeEnabled, -focused, invalid}, _drawable[DRAWABLE_INVALID_IDX]);
        drawable.addState(new int[]{fakeEnabled, -focused}, _drawable[DRAWABLE_NORMAL_IDX]);
        drawable.addState(new int[]{-fakeEnabled, -focused}, _drawable[DRAWABLE_DISABLED_IDX]);
        drawable.addState(new int[]{fakeEnabled, focused}, _drawable[DRAWABLE_FOCUSED_IDX]);
        drawable.addState(new int[]{-fakeEnabled, focused}, _drawable[DRAWABLE_DISABLED_FOCUSED_IDX]);

        return drawable;
    }

    protected boolean getIsEnabled() {
        return _enabled;
    }

    /**
     * Overridable so a subclass can choose which attribute counts as focused when getDrawable
     * builds the state list.
     */
    protected int getStateFocused() {
        return android.R.attr.state_focused;
    }

    protected void initDrawables() {
        // Builds the drawables only when the array is still null; each resource background is
        // passed through BackgroundFactory together with the matching ControlState of the current
        // style.
        if (_drawable == null) {
            _drawable = new Drawable[DRAWABLE_COUNT];
            Resources resources = getContext().getResources();

            _drawable[DRAWABLE_NORMAL_IDX] = BackgroundFactory.getCustomRoundDrawable(_controlStyle, ControlState.Normal, resources.getDrawable(R.drawable.txt_normal));
            _drawable[DRAWABLE_DISABLED_IDX] = BackgroundFactory.getCustomRoundDrawable(_controlStyle, ControlState.Disabled, resources.getDrawable(R.drawable.txt_disable));
            _drawable[DRAWABLE_FOCUSED_IDX] = BackgroundFactory.getCustomRoundDrawable(_controlStyle, ControlState.Selected, resources.getDrawable(R.drawable.txt_focus));
            _drawable[DRAWABLE_DISABLED_FOCUSED_IDX] = BackgroundFactory.getCustomRoundDrawable(_controlStyle, ControlState.Disabled, resources.getDrawable(R.drawable.txt_disable_focus));
            _drawable[DRAWABLE_INVALID_IDX] = BackgroundFactory.getCustomRoundDrawable(_controlStyle, ControlState.Invalid, resources.getDrawable(R.drawable.txt_red));
            _drawable[DRAWABLE_VALID_IDX] = BackgroundFactory.getCustomRoundDrawable(_controlStyle, ControlState.Valid, resources.getDrawable(R.drawable.txt_green));
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves two extra slots because mergeDrawableStates fills free slots in the array
        // without growing it; up to two custom states, validity and fake-enabled, are merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        return onCreateDrawableStateInner(drawableState);
    }

    protected int[] onCreateDrawableStateInner(int[] drawableState) {
        // Validity is chosen by precedence: the explicit _isValid first, then the
        // ControlExtension's state. It is only considered when supportValidation() is true, and
        // NotValidated adds no state at all.
        if (supportValidation()) {
            ValidationState validationState = ValidationState.NotValidated;
            if (_isValid != null) {
                if (_isValid)
                    validationState = ValidationState.Valid;
                else
                    validationState = ValidationState.Invalid;
            } else if (_controlExtension != null) {
                validationState = _controlExtension.getValidationState();
            }
            switch (validationState) {
                case Valid:
                    drawableState = mergeDrawableStates(drawableState, STATE_VALID);
                    break;
                case Invalid:
                    drawableState = mergeDrawableStates(drawableState, STATE_INVALID);
                    break;
                default:
                    break;
            }
        }

        return isEnabled() ? mergeDrawableStates(drawableState, STATE_FAKE_ENABLED) : drawableState;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Hides the error popup once the view leaves its window.
        if (supportValidation()) {
            _controlExtension.hideError();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Exceptions from validation are passed to ExceptionHandler so the super call below still
        // runs and the focus change completes.
        try {
            focusChanged(focused);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    protected boolean onTouchInternal(View v, MotionEvent motionEvent) {
        // Applies only when the box is disabled, holds non-empty text that is too wide, and allows
        // more than one line. In that case the parent, such as a scroll container, is asked not to
        // intercept touches so the text can scroll inside the box; the request is released on
        // ACTION_UP. The method returns false, so the event continues to EditText.
        String txt = getTextValue();
        if (!getIsEnabled()
                && getMaxLines() > 1
                && txt != null
                && !txt.isEmpty()
                && !textFitsTextbox()) {
            v.getParent().requestDisallowInterceptTouchEvent(true);

            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    protected boolean supportValidation() {
        // Returns true as soon as any binding has a validated object, and otherwise falls back to
        // the _supportValidation flag. For example, two bindings with only one validated object
        // still yield true.
        int counter = 0;

        if (_bindings != null && !_bindings.isEmpty()) {
            for (Binding binding : _bindings) {
                if (binding.getValidatedObject() != null) {
                    counter++;
                }
            }
        }

        return counter > 0
                ? true
                : _supportValidation;
    }

    private void enable(boolean enabled) {
        // Does nothing when the state is unchanged, so the enabled-changed listener fires only on
        // real transitions.
        boolean wasEnabled = getIsEnabled();

        if (wasEnabled != enabled) {
            _enabled = enabled;

            if (_canBeFocusable) {
                if (!enabled) {
                    setFocusable(false);
                    setLongClickable(false);
                    setFocusableInTouchMode(false);
                } else {
                    setFocusable(true);
                    setLongClickable(wasLongClickable);
                    setFocusableInTouchMode(true);
                }
            }

            try {
                // Recomputes the text color because disabled and enabled states use different
                // colors. Exceptions from the color update or the listener are handled together
                // below.
                updateTextColor();

                if (_enabledChanged != null) {
                    _enabledChanged.enabledChanged(enabled);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    private void evaluateRules() throws Exception {
        String value = getTextValue();

        if (_onControlValidation != null && value != null && !value.isEmpty()) {
            // The rule may return rewritten text, which replaces the content only when it is
            // non-null and differs. The String overload of setTextValue is chosen here, so no
            // property change is fired.
            String newValue = _onControlValidation.evaluateRule(value);
            if (newValue != null && !newValue.equals(value)) {
                setTextValue(newValue);
            }
        }
    }

    private PropertyValidation getControlValidationInfo() {
        // Builds the hard-required result: empty text adds an Error entry with the translated
        // message. Otherwise a bare ValidationInfo is added, so the collection always holds
        // exactly one entry.
        PropertyValidation result = new PropertyValidation();

        result.setPropertyName(CONTROL_VALIDATION_NAME);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
        String propertyValue = getTextValue();

        if (null == propertyValue) {
            ValidationInfo info = new ValidationInfo();

            info.setValidationType(ValidationType.Error);
            info.setMessage(CONTROL_REQUIREMENT_ERROR_MESSAGE);

            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty()) {
            ValidationInfo info = new ValidationInfo();
            validationInfoList.add(info);
        }

        return result;
    }

    private void initMiniDrawables() {
        initDrawables();
        // Both paths share the same drawables and differ only in the minimum height constant
        // applied.
        setMinimumHeight(ControlsConstant.MinimumMiniControlHeight);
    }

    private void initNormalDrawables() {
        initDrawables();
        setMinimumHeight(ControlsConstant.MinimumNormalControlHeight);
    }

    private void initialize() {
        // Caches the theme's normal text color in _textColor. The no-suggestions flag is then
        // recorded as _lastInputType, and dialog mode is switched on in the ControlExtension.
        _textColor = (Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        _lastInputType = getInputType();
        setTypeface(Typeface.BOLD);
        setTextSize(DEFAULT_TEXT_SIZE);
        setGravity(Gravity.CENTER_VERTICAL);
        _controlExtension.setDialogMode(true);
        setTextLines(1);
        updateStyle();
        _inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void showSystemSoftwareKeyboard() {
        _inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the full text in a Label inside a popup that closes after 4000 ms; any touch on the
     * popup dismisses it. fixDirection runs after showAsDropDown so it can read whether the popup
     * was placed above the anchor.
     */
    private void showTooltip() {
        Label tooltip = new Label(getContext());

        tooltip.setBackgroundResource(R.drawable.chmurka_cien);
        tooltip.setTextColor((Integer) _controlStyle.getProperty(PropertyType.TextColor));
        tooltip.setTextSize(12);
        tooltip.setMaxLines(getMaxLines());
        tooltip.setText(getTextValue());

        _popup = new MessagePopup(this, tooltip, 100, 80);
        _popup.setMessageDrawable(getResources().getDrawable(R.drawable.chmurka_cien_arrow_up));
        _popup.setAboveMessageDrawable(getResources().getDrawable(R.drawable.chmurka_cien));
        _popup.setAutoClose(4000L);
        _popup.setPopupSize();
        _popup.setOutsideTouchable(true);
        _popup.setFocusable(true);
        _popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                _popup.dismiss();
                return true;
            }
        });
        _popup.showAsDropDown(this, 0, 0);
        _popup.fixDirection(_popup.isAboveAnchor());
    }

    private boolean textFitsTextbox() {
        // Measures the text as a single unwrapped line with a copy of the view's paint, so
        // measuring never changes the drawing paint, and adds both horizontal paddings. For
        // example, paddings 10 and 10 with text 300 px wide give 320, which exceeds a 280 px view,
        // so the text does not fit.
        boolean fits = true;

        if (getTextValue() != null) {
            Paint testPaint = new Paint();
            testPaint.set(getPaint());
            float textWidth = testPaint.measureText(getTextValue());

            int availableWidth = (int) (getPaddingLeft() + getPaddingRight() + textWidth);
            if (availableWidth > getWidth())
                fits = false;
        }

        return fits;
    }

    private void updateStyle() {
        // The Custom style leaves the current background untouched and only applies the normal
        // minimum height.
        _controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.TextBox, _style.getValue());

        switch (_style) {
            case Mini:
                initMiniDrawables();
                setBackground(getDrawable());
                break;
            case Normal:
                initNormalDrawables();
                setBackground(getDrawable());
                break;
            case Custom:
                setMinimumHeight(ControlsConstant.MinimumNormalControlHeight);
                break;
        }
    }

    private void updateTextColor() {
        // Enabled, or with always-set on, shows the behavior color if set and otherwise
        // _textColor. Disabled shows the theme's disabled color, or the dimmed behavior color. For
        // example, a behavior color of 0xFF336699 becomes 0x7F336699.
        boolean isEnabled = getIsEnabled();

        // Disabled behavior color: the top alpha bit is flipped to dim it
        super.setTextColor(isEnabled || _alwaysSetTextColor
                ? _behaviorTextColor == null
                ? _textColor
                : _behaviorTextColor
                : _behaviorTextColor == null
                ? (Integer) _controlStyle.getProperty(PropertyType.TextColor, ControlState.Disabled)
                : (int) (_behaviorTextColor - 0x80000000L)
        );
    }
}
