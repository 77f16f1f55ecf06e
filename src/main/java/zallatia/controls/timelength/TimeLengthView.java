/*
 * Shows a duration as an H:MM button with a clear button beside it, and stores the duration as a
 * whole number of minutes in _length. It plugs into the binding and validation framework through
 * ControlExtension and PropertyChangeHandler. Tapping the button opens a dialog holding a
 * TimeLengthControl; the dialog is built on the first tap and reused afterwards, and confirming
 * converts hours and minutes back to minutes. setLength is the single path that refreshes the
 * button text and clear button and fires the "Length" property change, and both the dialog and the
 * clear button go through it.
 */
package zallatia.controls.timelength;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Panel;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class TimeLengthView extends Panel implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport {

    protected static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("324e9ceb-5d57-4091-95b2-c8852221e24c", "Pole jest wymagane.", ContextType.UserMessage);
    protected static final String ControlValidationName = Dictionary.getInstance().translate("063ce1db-a1dc-40bf-b234-37a1bcced05e", "Wartość", ContextType.UserMessage);

    /**
     * Height and MinWidth size the main button; Padding surrounds the picker inside the dialog.
     */
    private static final int Height = ControlsConstant.MinimumMiniControlHeight;
    private static final int MinWidth = DisplayMeasure.getInstance().scalePixelLength(55);
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(3);

    private final ControlExtension _controlExtension;

    private static final String SelectTimeTitle = Dictionary.getInstance().translate("ba82563e-ca25-4a28-be9d-c9adf19edae0", "Ustaw długość czasu", ContextType.UserMessage);
    private static final String TimeHint = Dictionary.getInstance().translate("cfff9cf9-a26b-44c2-8bfa-db9e22b237e1", "Czas", ContextType.UserMessage);

    private static final String SetButtonText = Dictionary.getInstance().translate("94abe865-2eb4-4bd4-94d3-1b2d3aa5ffd0", "Ustaw", ContextType.UserMessage);
    private final String CancelButtonText = Dictionary.getInstance().translate("a6c49c93-b12d-4b3d-a042-40898c50c33d", "Anuluj", ContextType.UserMessage);

    private final UUID _guid;
    private final PropertyChangeHandler _propertyChangeHandler;
    private final View.OnClickListener _clearClickListener;
    private final zallatia.controls.dialog.OnClickListener _cancelListener;
    private final zallatia.controls.dialog.OnClickListener _timeSetListener;
    private final View.OnClickListener _timeSelectListener;

    private Calendar _date;
    /**
     * Duration in whole minutes. Null means no value: the button text is empty, the clear button
     * is disabled and the hard-required check fails.
     */
    private Integer _length;
    private Button _button;
    private ImageButton _clearButton;
    private TimeLengthControl _timePicker;

    private Dialog _dialog;
    /**
     * True while the dialog is open, which stops a second tap from showing it again; both dialog
     * buttons reset it.
     */
    private boolean _shownDialog;

    private OnSelectedChanged _selectedChanged;

    private Object _value;

    private Unit _minWidth;
    private Unit _minHeight;

    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnVisibleChanged _visibleChanged;

    /**
     * Null means not hard required and lets setRequired through. Any non-null value, including
     * false, turns setRequired into a no-op.
     */
    protected Boolean _hardRequired;

    private OnControlValidation _onControlValidation;

    public TimeLengthView(Context context) {
        super(context);

        _guid = UUID.randomUUID();

        // Carries the property changes raised through onPropertyChange, such as "Length" from
        // setLength.
        _propertyChangeHandler = new PropertyChangeHandler(this);

        _clearClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing goes through setLength so the text, the clear button and the property
                // change all update together.
                setLength(null);
            }
        };

        _cancelListener = new zallatia.controls.dialog.OnClickListener() {

            @Override
            public boolean onClick(View view) {
                // Dismisses without touching _length, so the stored duration stays as it was.
                _dialog.dismiss();
                _shownDialog = false;

                return true;
            }
        };

        _timeSetListener = new zallatia.controls.dialog.OnClickListener() {
            @Override
            public boolean onClick(View view) {
                try {
                    // The flag is reset first, so the dialog can be opened again even if a later
                    // step throws.
                    _shownDialog = false;
                    int hours = _timePicker.getHours();
                    int minutes = _timePicker.getMinutes();
                    // Example: 2 hours and 15 minutes give 120 + 15 = 135 minutes.
                    Integer length = (hours * 60) + minutes;

                    setLength(length);

                    // Fired only when the dialog is confirmed, not when setLength is called from
                    // code or by the clear button.
                    if (_selectedChanged != null)
                        _selectedChanged.selectedChanged();
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
                return true;
            }
        };

        _timeSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!_shownDialog) {
                        // Opens at the stored duration, or at 0:00 when _length is null.
                        int hours = getHours();
                        int minutes = getMinutes();

                        // The first tap builds the dialog and the picker; later taps reuse them
                        // and only move the pickers to the stored value.
                        if (_dialog == null) {
                            _dialog = createDialog(hours, minutes);
                        } else {
                            _timePicker.setHours(hours);
                            _timePicker.setMinutes(minutes);
                        }

                        // Error texts are refreshed on every open, so the dialog shows the current
                        // validation messages.
                        final List<String> errorTextList = _controlExtension.getErrorTextList();
                        _dialog.setErrorTextList(errorTextList);
                        _dialog.show();

                        _shownDialog = true;
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        };

        // Created after the listeners and before initialize, which uses it to set the validation
        // view and the dialog mode.
        _controlExtension = new ControlExtension(context, this);

        initialize(context);
    }

    /**
     * Builds the same listeners as the single-argument constructor, with attrs forwarded to Panel.
     */
    public TimeLengthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _guid = UUID.randomUUID();

        _propertyChangeHandler = new PropertyChangeHandler(this);

        _clearClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setLength(null);
            }
        };

        _cancelListener = new zallatia.controls.dialog.OnClickListener() {

            @Override
            public boolean onClick(View view) {
                _dialog.dismiss();
                _shownDialog = false;

                return true;
            }
        };

        _timeSetListener = new zallatia.controls.dialog.OnClickListener() {

            @Override
            public boolean onClick(View view) {
                try {
                    _shownDialog = false;
                    int hours = _timePicker.getHours();
                    int minutes = _timePicker.getMinutes();
                    Integer length = (hours * 60) + minutes;

                    setLength(length);

                    if (_selectedChanged != null)
                        _selectedChanged.selectedChanged();
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
                return true;
            }
        };

        _timeSelectListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (!_shownDialog) {
                        int hours = getHours();
                        int minutes = getMinutes();

                        if (_dialog == null) {
                            _dialog = createDialog(hours, minutes);
                        } else {
                            _timePicker.setHours(hours);
                            _timePicker.setMinutes(minutes);
                        }

                        final List<String> errorTextList = _controlExtension.getErrorTextList();
                        _dialog.setErrorTextList(errorTextList);
                        _dialog.show();

                        _shownDialog = true;
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        };

        _controlExtension = new ControlExtension(context, this);

        initialize(context);
    }


    @Override
    public void afterLostFocus() {
    }

    @Override
    public ControlExtension getControlExtension() {
        return _controlExtension;
    }

    @Override
    public Unit getControlHeight() {
        // The measured pixel height is converted with scaleDipLength and wrapped in a Unit; it is
        // 0 before the first measure pass.
        final Unit result = new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
        return result;
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;

        // Returns null when the parent is not an IControl, such as a plain Android layout.
        final ViewParent parent = getParent();
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        final Unit result = new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
        return result;
    }

    public Calendar getDisplayDate() {
        return _date;
    }

    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(String text) {
        _controlExtension.setLabelText(text);
    }

    public Integer getLength() {
        return _length;
    }

    public void setLength(Integer length) {
        _length = length;
        updateDisplay();
        updateClearButton();

        // Notifies bound properties; when the value is cleared, null is passed on unchanged.
        onPropertyChange("Length", _length);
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

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    public Date getTime() {
        Date result = null;
        if (_date != null)
            result = new Date(_date.getTime());

        return result;
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        // Collects results from up to three sources. When hard required, only the built-in
        // required check runs and the inherited _bindings are skipped; otherwise each binding with
        // a validated object contributes its validation. The custom validator's result is added in
        // either case.
        final List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();

        boolean updateValidation = false;

        if (_hardRequired != null && _hardRequired) {
            final PropertyValidation propertyValidation = getControlValidationInfo();

            if (propertyValidation != null)
                propertyValidationList.add(propertyValidation);

            updateValidation = true;
        } else if (_bindings != null) {
            for (Binding binding : _bindings) {
                if (binding.getValidatedObject() != null) {
                    final PropertyValidation propertyValidation = binding.getValidation();

                    if (propertyValidation != null)
                        propertyValidationList.add(propertyValidation);
                }
            }

            updateValidation = true;
        }

        final PropertyValidation controlPropertyValidation = getControlPropertyValidation();
        if (controlPropertyValidation != null) {
            propertyValidationList.add(controlPropertyValidation);
            updateValidation = true;
        }

        // ControlExtension is updated only when the hard check ran, when a bindings list exists
        // (even an empty one), or when the custom validator returned a result; otherwise its
        // previous collection stays.
        if (updateValidation)
            _controlExtension.setValidationInfoCollection(propertyValidationList);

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
        // Ignored while _hardRequired is non-null; setHardRequired clears it for a moment so that
        // it can get through.
        if (_hardRequired == null)
            _controlExtension.setRequired(required);
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {

        try {

            // GONE removes the view from layout, not only from sight.
            if (visible)
                setVisibility(VISIBLE);
            else
                setVisibility(GONE);

            if (_visibleChanged != null)
                _visibleChanged.visibleChanged(visible);

            if (_controlExtension != null)
                _controlExtension.setVisible(visible);

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void onError(Object additionalInfo) {
        // Reacts to an error report by performing a click on this panel.
        performClick();
    }

    @Override
    public void onPropertyChange(String property, Object value) {
        if (_propertyChangeHandler != null)
            _propertyChangeHandler.firePropertyChange(property, value);
    }

    public void setEms(int ems) {
        _button.setEms(ems);
    }

    public void setEnableClear(boolean enable) {
        _clearButton.setVisible(enable);
    }

    @Override
    public void setEnableValidation(boolean enable) {
        _controlExtension.setValidationEnabled(enable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the state to both buttons, then notifies the enabled listener; any exception the
        // listener throws goes to ExceptionHandler.
        _button.setEnabled(enabled);
        _clearButton.setEnabled(enabled);

        try {
            if (_enabledChanged != null)
                _enabledChanged.enabledChanged(enabled);

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void setHardRequired(Boolean required) {
        // The order matters: nulling _hardRequired first lets setRequired reach ControlExtension,
        // and storing the value afterwards blocks later setRequired calls.
        _hardRequired = null;
        setRequired(required);
        _hardRequired = required;
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;


        // Stores the Unit, then applies its length, converted with scaleDipLength, as the Android
        // minimum height; setMinWidth does the same for width.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;

        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        _onControlValidation = onControlValidation;
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    public void setOnSelectedChanged(OnSelectedChanged selectedChanged) {
        _selectedChanged = selectedChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    /**
     * Called only on the first tap. It stores the picker in _timePicker so that the set listener
     * and later taps can read it and move it.
     */
    protected Dialog createDialog(int hours, int minutes) throws Exception {
        final Context context = getContext();
        final Dialog.Builder builder = new Dialog.Builder(context);

        _timePicker = createTimeLengthPicker(context, hours, minutes);
        builder.setContentView(_timePicker);

        builder.setActionButtonText(SetButtonText);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(_timeSetListener);

        builder.setCancelButtonText(CancelButtonText);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelListener);

        builder.setTitle(SelectTimeTitle);

        Dialog result = builder.create();
        result.getContentLayout().setGravity(Gravity.CENTER);

        return result;
    }

    /**
     * Runs the custom validator only when one is set and a length exists, so it never receives
     * null; the property name it is given is "Date".
     */
    protected PropertyValidation getControlPropertyValidation() throws Exception {
        PropertyValidation propertyValidation = null;

        final Integer propertyValue = getLength();

        if (_onControlValidation != null && propertyValue != null)
            propertyValidation = _onControlValidation.validateControlProperty(this, "Date", propertyValue);

        return propertyValidation;
    }

    /**
     * Whole hours of the length, e.g. 135 gives 2; a null length counts as 0.
     */
    protected int getHours() {
        final int result;

        if (_length == null)
            result = 0;
        else
            result = _length / 60;

        return result;
    }

    /**
     * Remaining minutes after the whole hours, e.g. 135 gives 15; a null length counts as 0.
     */
    protected int getMinutes() {
        final int result;

        if (_length == null)
            result = 0;
        else
            result = _length % 60;

        return result;
    }

    /**
     * Recomputes validation on every focus change, then shows errors while focused and hides them
     * once focus leaves.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        try {

            getValidationInfo();

            if (!focused)
                _controlExtension.hideError();
            else
                _controlExtension.showError();

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void createButton(Context context) {
        _button = new Button(context);
        _button.setLineSpacing(0, 1.2f);
        _button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // Adds DateTimeRange.LeftPadding to the button's own left and right padding, and takes the
        // top and bottom padding from DateTimeRange.
        final int left = _button.getPaddingLeft() + DateTimeRange.LeftPadding;
        final int right = _button.getPaddingRight() + DateTimeRange.LeftPadding;

        _button.setPadding(left, DateTimeRange.SegmentTopPadding, right, DateTimeRange.SegmentBottomPadding);
        _button.setButtonStyle(ButtonStyle.Silver);
        // Weight 1 lets the button take the width left over beside the clear button.
        _button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        _button.setHint(TimeHint);
        _button.setMinWidth(MinWidth);
        _button.setHeight(Height);
    }

    private void createClearButton(Context context) {
        _clearButton = ControlsConstant.createDateTimeClearButton(context);
        // Starts disabled because _length starts null; updateClearButton keeps it in step after
        // that.
        _clearButton.setEnabled(false);
    }

    private TimeLengthControl createTimeLengthPicker(Context context, int hours, int minutes) {
        final TimeLengthControl result = new TimeLengthControl(context);
        result.setHours(hours);
        result.setMinutes(minutes);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        result.setPadding(Padding, Padding, Padding, Padding);

        return result;
    }

    private PropertyValidation getControlValidationInfo() {
        final PropertyValidation result = new PropertyValidation();
        result.setPropertyName(ControlValidationName);

        final List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        final Integer propertyValue = getLength();

        // Only a missing length is an error here; any number of minutes, including 0, passes.
        if (propertyValue == null) {
            final ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(ControlRequirementErrorMessage);

            validationInfoList.add(info);
        }

        // When no error was added, an empty ValidationInfo is inserted, so the returned collection
        // always has at least one entry.
        if (result.getValidationInfoCollection().isEmpty()) {
            final ValidationInfo info = new ValidationInfo();
            validationInfoList.add(info);
        }

        return result;
    }

    private void initialize(Context context) {
        setGravity(Gravity.CENTER_VERTICAL);

        initializeButtons(context);

        addView(_button);
        addView(_clearButton);

        // Validation output is attached to the main button rather than to the panel.
        _controlExtension.setValidationView(_button);

        _button.setOnClickListener(_timeSelectListener);
        _clearButton.setOnClickListener(_clearClickListener);

        setDialogMode(true);
    }

    private void initializeButtons(Context context) {
        createButton(context);
        createClearButton(context);
    }

    private void updateClearButton() {
        final Integer length = getLength();
        final boolean hasLength = length != null;

        // The clear button is enabled exactly when there is a length to clear.
        _clearButton.setEnabled(hasLength);
    }

    private void updateDisplay() {
        final String text;

        // Example: 605 minutes gives 10 hours and 5 minutes, shown as "10:05". Only the minutes
        // are padded to two digits; hours are neither padded nor capped, so 1500 shows as "25:00".
        if (_length != null) {
            final int hours = _length / 60;
            final int minutes = _length % 60;
            final String minutesStr = String.format("%02d", minutes);
            text = hours + ":" + minutesStr;
        } else {
            // Null text empties the button when no length is set.
            text = null;
        }

        _button.setText(text);
    }
}
