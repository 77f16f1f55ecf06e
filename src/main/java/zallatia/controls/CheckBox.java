/*
 * Wraps Android's CheckBox as a form control that reports value and text changes to a
 * PropertyChangeHandler and hands label, notification, required, dialog and validation display to
 * a ControlExtension. The nullable "hard" fields lock enabled, visible and required state, so
 * later plain setter calls are ignored. In three-state mode, _hasState records whether the box
 * holds a value: the first check change sets it and setHasNotState clears it. When focus is lost,
 * the validation from getValidationInfo is flattened into ValidationInfo entries and passed to the
 * extension.
 */
package zallatia.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;

import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CheckBox extends android.widget.CheckBox implements IBindingSupport,
                                                                 IValidationInfoSupport, IControlExtensionSupport
{
    /**
     * Both messages are translated once, when the class loads, through the Dictionary singleton;
     * the second argument is the fallback text used with each key.
     */
    private static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);
    private final static String ControlValidationName = Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Warto\u015b\u0107", ContextType.UserMessage);

    /**
     * Filled by addBinding and read by getValidationInfo; clearBindings calls clearBinding on each
     * entry before emptying the list.
     */
    private final List<Binding> _bindings = new ArrayList<Binding>();
    /**
     * A random identifier for each instance, returned unchanged by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    private final ControlExtension _controlExtension;

    private Object _value;

    private OnBooleanValueChanged _onBooleanValueChanged;
    private OnControlValidation _onControlValidation;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnEnabledChanged _enabledChanged;
    private OnIndeterminateChange _indeterminateChange;

    private Unit _minHeight;
    private Unit _minWidth;

    /**
     * Null means no lock. A non-null value makes the matching plain setter (setEnabled,
     * setVisible, setRequired) do nothing.
     */
    private Boolean _hardEnabled;
    private Boolean _hardVisible;
    private Boolean _hardRequired;
    /**
     * Only meaningful when _isThreeState is true; hasState reports true for a two-state box
     * whatever this field holds.
     */
    private boolean _hasState;
    private boolean _isThreeState;
    /**
     * When false the view stays disabled, but setEnabled still records the requested value in the
     * extension so it can be restored later.
     */
    private boolean _canBeEnabled = true;
    private CheckBoxStyle _style = CheckBoxStyle.Dark;

    /**
     * Registered in initialize. CompoundButton calls it only when the checked state actually
     * flips, so setChecked(true) on an unchecked box fires "Checked" here and then "IsChecked"
     * from setChecked, while the same call on a checked box fires only "IsChecked".
     */
    private final CompoundButton.OnCheckedChangeListener _changeListener = new OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked)
        {
            // The first real toggle in three-state mode moves the box out of the indeterminate
            // state.
            if (_isThreeState && !_hasState)
            {
                _hasState = true;
            }

            onPropertyChange("Checked", isChecked);
        }
    };

    public CheckBox(Context context)
    {
        super(context);

        // The extension has to exist before initialize runs, because initialize calls
        // setDialogMode, which delegates to it; the other two constructors keep the same order.
        _controlExtension = new ControlExtension(context, this);

        initialize();
    }

    public CheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _controlExtension = new ControlExtension(context, this);

        initialize();
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        _controlExtension = new ControlExtension(context, this);

        initialize();
    }

    public void addBinding(Binding binding)
    {
        _bindings.add(binding);
    }

    public void afterLostFocus()
    {

    }

    public void clearBindings()
    {
        for (Binding binding : _bindings)
        {
            binding.clearBinding();
        }

        _bindings.clear();
    }

    @Override
    public List<Binding> getBindings()
    {
        return _bindings;
    }

    /**
     * Boxes the primitive checked state, so the result is never null.
     */
    public Boolean getChecked()
    {
        return super.isChecked();
    }

    /**
     * A null argument counts as unchecked. Calls that pass a Boolean object resolve to this
     * overload, and calls that pass a primitive resolve to setChecked(boolean).
     */
    public void setChecked(Boolean checked)
    {
        boolean checkedValue;
        if (checked == null)
            checkedValue = false;
        else
            checkedValue = checked;

        super.setChecked(checkedValue);

        onPropertyChange("IsChecked", checkedValue);
    }

    public ControlExtension getControlExtension()
    {
        return _controlExtension;
    }

    public Unit getControlHeight()
    {
        // Converts the measured pixel height with DisplayMeasure, so the result is 0 until the
        // view has been measured.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier()
    {
        // The identifier is kept as a keyed view tag, so this returns null until
        // setControlIdentifier has been called.
        return (String)getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String id)
    {
        setTag(R.id.controlIdentifier, id);
    }

    @Override
    public IControl getControlParent()
    {
        // Returns the parent only when it implements IControl; any other parent, or none, gives
        // null.
        IControl result = null;

        ViewParent parent = getParent();

        if (parent instanceof IControl)
            result = (IControl) parent;

        return result;
    }

    public Unit getControlWidth()
    {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public Boolean getIsChecked()
    {
        return super.isChecked();
    }

    /**
     * Only the value 1 checks the box: for example, 1 → checked, while 0, 2 and null → unchecked.
     */
    public void setIsChecked(Integer checked)
    {
        setChecked(checked != null && checked.equals(1));
    }

    public String getLabelText()
    {
        return _controlExtension.getLabelText();
    }

    public void setLabelText(String text)
    {
        _controlExtension.setLabelText(text);
    }

    public Unit getMinHeightAsUnit()
    {
        return _minHeight;
    }

    public Unit getMinWidthAsUnit()
    {
        return _minWidth;
    }

    public String getNotificationInfo()
    {
        return _controlExtension.getNotificationInfo();
    }

    public void setNotificationInfo(String notification)
    {
        _controlExtension.setNotificationInfo(notification);
    }

    public UUID getObjectId()
    {
        return _guid;
    }

    public OnBooleanValueChanged getOnBooleanValueChanged()
    {
        return _onBooleanValueChanged;
    }

    public void setOnBooleanValueChanged(OnBooleanValueChanged onBooleanValueChanged)
    {
        _onBooleanValueChanged = onBooleanValueChanged;
    }

    public PropertyChangeHandler getPropertyHandler()
    {
        return _propertyChangeHandler;
    }

    /**
     * A hard required flag of true takes precedence: only the required check is added and the
     * bindings are skipped. Otherwise, each binding with a validated object contributes its
     * validation. The OnControlValidation callback result is appended in both cases. The
     * extension's collection is replaced only when one of these sources applied. For example, with
     * no hard flag, no bindings and no callback, an empty list is returned and the extension keeps
     * its previous results.
     */
    @NonNull
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();
        PropertyValidation propertyValidation;
        boolean updateValidation = false;

        if (_hardRequired != null && _hardRequired)
        {
            propertyValidation = getControlValidationInfo();

            if (propertyValidation != null)
            {
                propertyValidationList.add(propertyValidation);
            }

            updateValidation = true;
        }
        else
        {
            if (_bindings != null && !_bindings.isEmpty())
            {
                for (Binding binding : _bindings)
                {
                    if (binding.getValidatedObject() != null)
                    {
                        propertyValidation = binding.getValidation();

                        if (propertyValidation != null)
                        {
                            propertyValidationList.add(propertyValidation);
                        }
                    }
                }

                // Set even when no binding produced a validation, so the extension then receives
                // an empty list and loses its earlier results.
                updateValidation = true;
            }
        }

        PropertyValidation controlPropertyValidation = getControlPropertyValidation();

        if (controlPropertyValidation != null)
        {
            propertyValidationList.add(controlPropertyValidation);

            updateValidation = true;
        }

        if (updateValidation)
        {
            _controlExtension.setValidationInfoCollection(propertyValidationList);
        }

        return propertyValidationList;
    }

    public IControl getValidationView()
    {
        return this;
    }

    public void setValidationView(IControl view)
    {
        _controlExtension.setValidationView(view);
    }

    public Object getValue()
    {
        return _value;
    }

    public void setValue(Object value)
    {
        _value = value;
    }

    public boolean hasState()
    {
        // A two-state box always has a value; a three-state box has one only after a toggle and
        // before setHasNotState.
        return !_isThreeState || _hasState;
    }

    public void invokeClicked()
    {
        // !getChecked() unboxes to a primitive, so this calls the setChecked(boolean) overload.
        setChecked(!getChecked());

        // callOnClick runs only the click listener, without CompoundButton's own toggle, so the
        // box flips once, from the line above.
        callOnClick();
    }

    public boolean isDialogMode()
    {
        return _controlExtension.isDialogMode();
    }

    public void setDialogMode(boolean mode)
    {
        _controlExtension.setDialogMode(mode);
    }

    public boolean isHideValidation()
    {
        return _controlExtension.isHideValidation();
    }

    public void setHideValidation(boolean hide)
    {
        _controlExtension.setHideValidation(hide);
    }

    public boolean isRequired()
    {
        return _controlExtension.isRequired();
    }

    public void setRequired(boolean required)
    {
        // While a hard required value is stored, plain requests are dropped.
        if (_hardRequired == null)
        {
            _controlExtension.setRequired(required);
        }
    }

    public boolean isThreeState()
    {
        return _isThreeState;
    }

    public boolean isVisible()
    {
        return getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible)
    {
        // When not hidden, GONE is used so the box takes no space in the layout. Any exception
        // from the listener goes to ExceptionHandler instead of propagating.
        Boolean hardVisible = _hardVisible;
        try
        {
            if (hardVisible == null)
            {
                if (visible)
                {
                    setVisibility(View.VISIBLE);
                }
                else
                {
                    setVisibility(View.GONE);
                }

                if (_controlExtension != null)
                {
                    _controlExtension.setVisible(visible);
                }

                if (_visibleChanged != null)
                {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void onError(Object additionalInfo)
    {
        // On a validation error the box takes focus, so losing it later re-runs validation through
        // onFocusChanged.
        requestFocus();
    }

    @Override
    public void onPropertyChange(String property, Object value)
    {
        if (_propertyChangeHandler != null)
        {
            _propertyChangeHandler.firePropertyChange(property, value);
        }
    }

    public void setCanBeEnabled(boolean value)
    {
        _canBeEnabled = value;

        // Re-allowing enabling restores the last value recorded in the extension. For example:
        // setCanBeEnabled(false), then setEnabled(true) leaves the view disabled;
        // setCanBeEnabled(true) then enables it.
        if (_canBeEnabled)
        {
            enable(_controlExtension.getEnabled());
        }
        else
        {
            enable(false);
        }
    }

    public void setChecked(boolean checked)
    {
        super.setChecked(checked);

        onPropertyChange("IsChecked", checked);
    }

    public void setEnableValidation(boolean enable)
    {
        _controlExtension.setValidationEnabled(enable);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        if (_hardEnabled == null)
        {
            // Recorded before the _canBeEnabled check, so the requested value survives while
            // enabling is blocked.
            _controlExtension.setEnabled(enabled);

            if (_canBeEnabled)
            {
                enable(enabled);
            }
        }
    }

    public void setHardEnabled(Boolean enabled)
    {
        // The old lock is cleared and the value applied through setEnabled before the lock is
        // stored.
        _hardEnabled = null;
        setEnabled(enabled);

        // From here on, plain setEnabled calls are dropped until setHardEnabled stores a different
        // lock.
        _hardEnabled = enabled;
    }

    public void setHardRequired(Boolean required)
    {
        // Same order as setHardEnabled: unlock, apply through setRequired, then store the new
        // lock.
        _hardRequired = null;

        setRequired(required);

        _hardRequired = required;
    }

    public void setHardVisible(Boolean visible)
    {
        // The value is shown only if no hard visible value was set before.
        setVisible(visible);

        _hardVisible = visible;
    }

    /**
     * Returns a three-state box to the indeterminate state. An exception thrown by the listener
     * reaches the caller.
     */
    public void setHasNotState() throws Exception
    {
        _hasState = false;

        if (_indeterminateChange != null)
        {
            _indeterminateChange.indeterminateChange();
        }
    }

    public void setIsChecked(Boolean checked)
    {
        setChecked(checked);
    }

    public void setIsThreeState(boolean isThreeState)
    {
        // Leaves _hasState as it is, so switching modes does not reset the indeterminate flag.
        _isThreeState = isThreeState;
    }

    public void setMinHeight(Unit minHeight)
    {
        // The Unit is kept for getMinHeightAsUnit, and its length is applied to the view after
        // DisplayMeasure scaling.
        _minHeight = minHeight;

        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    public void setMinWidth(Unit minWidth)
    {
        _minWidth = minWidth;

        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    public void setOnControlValidation(OnControlValidation onControlValidation)
    {
        _onControlValidation = onControlValidation;
    }

    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged)
    {
        _enabledChanged = enabledChanged;
    }

    public void setOnIndeterminateChange(OnIndeterminateChange indeterminateChange)
    {
        _indeterminateChange = indeterminateChange;
    }

    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {

    }

    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged)
    {
        _visibleChanged = visibleChanged;
    }

    public void setStyle(CheckBoxStyle style)
    {
        _style = style;

        // The button drawable is rebuilt immediately, so a style change shows without re-creating
        // the view.
        setupDrawables();
    }

    public void setTextValue(String text)
    {
        // setText also triggers onTextChanged, which fires "TextValue" too, so the handler is
        // notified twice for each call.
        super.setText(text);

        onPropertyChange("TextValue", text);
    }

    public void setTypeface(Typeface tf, int style)
    {
        // The Typeface argument is not used; FontManager picks the font from the style value
        // alone.
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    public void setTypeface(int style)
    {
        super.setTypeface(FontManager.getInstance().getFont(style));
    }

    protected PropertyValidation getControlPropertyValidation() throws Exception
    {
        PropertyValidation propertyValidation = null;
        String propertyName = "IsChecked";
        Boolean propertyValue = getIsChecked();

        // propertyValue comes from a boxed primitive and is never null, so the callback runs
        // whenever one is registered.
        if (_onControlValidation != null && propertyValue != null)
        {
            propertyValidation = _onControlValidation.validateControlProperty(this, propertyName, propertyValue);
        }

        return propertyValidation;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Validation runs only when focus leaves the box; each PropertyValidation's ValidationInfo
        // list is merged into one list for the extension.
        if(!focused)
        {
            try
            {
                List<PropertyValidation> propertyValidationList = getValidationInfo();
                List<ValidationInfo> validationInfoList = new ArrayList<ValidationInfo>();

                for(PropertyValidation propertyValidation: propertyValidationList)
                {
                    List<ValidationInfo> listValidationInfo = propertyValidation.getValidationInfoCollection();

                    validationInfoList.addAll(listValidationInfo);
                }

                _controlExtension.setValidationInfo(validationInfoList);
            }
            catch(Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        super.onTextChanged(text, start, before, after);

        onPropertyChange("TextValue", text);
    }

    /**
     * Applies the state straight to the view and notifies the listener, bypassing the hard lock,
     * the _canBeEnabled check and the extension. It is used by both setEnabled and
     * setCanBeEnabled.
     */
    private void enable(boolean enabled)
    {
        super.setEnabled(enabled);

        try
        {
            if (_enabledChanged != null)
            {
                _enabledChanged.enabledChanged(enabled);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * An unchecked box yields one Error entry with the required message. A checked box yields one
     * empty ValidationInfo, so the collection is never empty.
     */
    private PropertyValidation getControlValidationInfo()
    {
        PropertyValidation result = new PropertyValidation();

        result.setPropertyName(ControlValidationName);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
        ValidationInfo info;
        boolean propertyValue = isChecked();

        if (!propertyValue)
        {
            info = new ValidationInfo();

            info.setValidationType(ValidationType.Error);
            info.setMessage(ControlRequirementErrorMessage);

            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            info = new ValidationInfo();
            validationInfoList.add(info);
        }

        return result;
    }

    private void initialize()
    {
        // Style defaults to Dark, so the dark drawables are in place before any setStyle call.
        setupDrawables();
        setDialogMode(true);

        setTextColor(Color.BLACK);
        setOnCheckedChangeListener(_changeListener);
    }

    private void setupDarkDrawables()
    {
        Resources resources = getContext().getResources();
        // Unchecked state drawables
        Drawable normal_off = resources.getDrawable(R.drawable.ico_check_dark_off_normal);
        Drawable pressed_off = resources.getDrawable(R.drawable.ico_check_dark_off_pressed);
        Drawable selected_off = resources.getDrawable(R.drawable.ico_check_dark_off_normal_focus);
        Drawable disabled_off = resources.getDrawable(R.drawable.ico_check_dark_off_disable);
        Drawable disabled_selected_off = resources.getDrawable(R.drawable.ico_check_dark_off_disable_focus);

        // Checked state drawables
        Drawable normal_on = resources.getDrawable(R.drawable.ico_check_dark_on_normal);
        Drawable pressed_on = resources.getDrawable(R.drawable.ico_check_dark_on_pressed);
        Drawable selected_on = resources.getDrawable(R.drawable.ico_check_dark_on_normal_focus);
        Drawable disabled_on = resources.getDrawable(R.drawable.ico_check_dark_on_disable);
        Drawable disabled_selected_on = resources.getDrawable(R.drawable.ico_check_dark_on_disable_focus);

        // The ten drawables are passed by position: the five checked states first, then the five
        // unchecked ones in the same order. The light and old-style builders below use the same
        // layout with different resources.
        Drawable background = ViewStateFactory.createCheckBoxStates(normal_on, pressed_on, selected_on, disabled_on,
                disabled_selected_on,
                normal_off, pressed_off, selected_off, disabled_off,
                disabled_selected_off);

        setButtonDrawable(background);
    }

    private void setupDrawables()
    {
        switch (_style)
        {
            // Any unmatched style falls through to the dark drawables.
            default:
            case Dark:
                setupDarkDrawables();
                break;
            case Light:
                setupLightDrawables();
                break;
            case Old:
                setupOldStyleDrawables();
                break;
        }
    }

    private void setupLightDrawables()
    {
        Resources resources = getContext().getResources();
        // Unchecked state drawables
        Drawable normal_off = resources.getDrawable(R.drawable.ico_check_light_off_normal);
        Drawable pressed_off = resources.getDrawable(R.drawable.ico_check_light_off_pressed);
        Drawable selected_off = resources.getDrawable(R.drawable.ico_check_light_off_normal_focus);
        Drawable disabled_off = resources.getDrawable(R.drawable.ico_check_light_off_disable);
        Drawable disabled_selected_off = resources.getDrawable(R.drawable.ico_check_light_off_disable_focus);

        // Checked state drawables
        Drawable normal_on = resources.getDrawable(R.drawable.ico_check_light_on_normal);
        Drawable pressed_on = resources.getDrawable(R.drawable.ico_check_light_on_pressed);
        Drawable selected_on = resources.getDrawable(R.drawable.ico_check_light_on_normal_focus);
        Drawable disabled_on = resources.getDrawable(R.drawable.ico_check_light_on_disable);
        Drawable disabled_selected_on = resources.getDrawable(R.drawable.ico_check_light_on_disable_focus);

        Drawable background = ViewStateFactory.createCheckBoxStates(normal_on, pressed_on, selected_on, disabled_on,
                disabled_selected_on,
                normal_off, pressed_off, selected_off, disabled_off,
                disabled_selected_off);

        setButtonDrawable(background);
    }

    private void setupOldStyleDrawables()
    {
        Resources resources = getContext().getResources();
        // Unchecked state drawables
        Drawable normal_off = resources.getDrawable(R.drawable.btn_off_normal);
        Drawable pressed_off = resources.getDrawable(R.drawable.btn_off_pressed);
        Drawable selected_off = resources.getDrawable(R.drawable.btn_off_selected);
        Drawable disabled_off = resources.getDrawable(R.drawable.btn_off_disable);
        Drawable disabled_selected_off = resources.getDrawable(R.drawable.btn_off_disable_selected);

        // Checked state drawables
        Drawable normal_on = resources.getDrawable(R.drawable.btn_on_normal);
        Drawable pressed_on = resources.getDrawable(R.drawable.btn_on_pressed);
        Drawable selected_on = resources.getDrawable(R.drawable.btn_on_selected);
        Drawable disabled_on = resources.getDrawable(R.drawable.btn_on_disable);
        Drawable disabled_selected_on = resources.getDrawable(R.drawable.btn_on_disable_selected);

        Drawable background = ViewStateFactory.createCheckBoxStates(normal_on, pressed_on, selected_on, disabled_on,
                disabled_selected_on,
                normal_off, pressed_off, selected_off, disabled_off,
                disabled_selected_off);

        setButtonDrawable(background);
    }

    /**
     * Implemented by callers of setOnIndeterminateChange and run from setHasNotState; it may throw
     * to the caller.
     */
    public interface OnIndeterminateChange
    {
        void indeterminateChange() throws Exception;
    }
}
