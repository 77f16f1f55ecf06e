/*
 * Shows a time of day as a button; tapping it opens a dialog holding a TimePickerControl, and
 * confirming stores the chosen hour and minute in a Calendar that is this control's value. The
 * dialog is built on the first tap and reused afterwards, and _shownDialog stops a second show
 * while it is open. Every call to setDate refreshes the button text and the clear button, then
 * fires "Date" and "Value" property changes to bindings. Validation gathers hard-required, binding
 * and callback results and hands them to the ControlExtension, which shows the errors when focus
 * arrives and hides them when it leaves.
 */
package zallatia.controls.timepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnBackButtonPressed;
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
import zallatia.controls.R;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSelectedChanged;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class TimePickerView extends Panel
        implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport {

    // region Fields

    private static final String SelectTimeTitle = Dictionary.getInstance().translate(
            "a9d472ce-c0de-4aa0-82ad-4ef0594826a7", "Ustaw czas", ContextType.UserMessage);
    protected static final String ControlValidationName = Dictionary.getInstance().translate(
            "8c2af4a0-b436-4f29-bf8f-f67541e438a1", "Wartość", ContextType.UserMessage);
    protected static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate(
            "75c1b218-2db0-4193-9fc5-103f2615228c", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String CancelButtonText = Dictionary.getInstance().translate(
            "bd2044b5-69c9-4526-b3c1-04147a64b8fd", "Anuluj", ContextType.UserMessage);
    private static final String SetButtonText = Dictionary.getInstance().translate(
            "83603ea6-d691-4d6f-9d7f-adfd662309b1", "Ustaw", ContextType.UserMessage);
    private static final String TimeHint = Dictionary.getInstance().translate(
            "cb392a63-7b30-439b-8a9a-5504adccaf20", "Czas", ContextType.UserMessage);
    /**
     * Sizes are computed once, when the class loads, from the shared DisplayMeasure scaling; the
     * button gets a fixed height and a minimum width from these.
     */
    private static final int Height = ControlsConstant.MinimumMiniControlHeight;
    private static final int MinWidth = DisplayMeasure.getInstance().scalePixelLength(55);
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(3);

    /**
     * Fixed identity returned by getObjectId, created fresh for each instance.
     */
    private final UUID _guid = UUID.randomUUID();
    private final ControlExtension _controlExtension;
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);

    private OnControlValidation _onControlValidation;
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat _hours24Format = new SimpleDateFormat("HH:mm");
    private OnSelectedChanged _selectedChanged;
    private boolean _is24Hour;
    /**
     * When true, zeroDate and zeroCalendar replace the calendar part of a stored value, so only
     * hour and minute carry meaning.
     */
    private boolean _shouldZeroDate = true;
    private boolean _forceDisplay24Hour;
    private Unit _minHeight;
    private Unit _minWidth;

    private Button _button;
    private ImageButton _clearButton;
    private Dialog _dialog;
    private TimePickerControl _timePicker;
    /**
     * Kept apart from _date: setValue(Object) only stores here and getValue only reads here, so
     * neither the display nor the stored time changes through this field.
     */
    private Object _value;
    /**
     * The stored time; null means the field is empty. getDate hands out copies, while
     * getDisplayDate exposes this object itself.
     */
    private Calendar _date;
    private boolean _canBeNull = true;
    /**
     * Set when the dialog is shown and cleared by Set, Cancel and the back handler;
     * createTimePickerControl does nothing while it is true.
     */
    private boolean _shownDialog;
    private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            return handleBackButtonPressed();
        }

    };

    /**
     * Tri-state: null lets setRequired pass through to the extension, while any non-null value
     * blocks setRequired and, when true, makes getValidationInfo use only the built-in empty
     * check.
     */
    protected Boolean _hardRequired;
    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnVisibleChanged _visibleChanged;

    // endregion

    // region Constructors

    public TimePickerView(Context context) {
        super(context);

        // The extension is created before initialize, which hands it the button as the validation
        // view and switches dialog mode on.
        _controlExtension = new ControlExtension(context, this);
        initialize(context);
    }

    public TimePickerView(Context context, AttributeSet attributes) {
        super(context, attributes);

        _controlExtension = new ControlExtension(context, this);
        initialize(context);
    }

    // endregion Constructors

    // region Cancel

    private final zallatia.controls.dialog.OnClickListener _cancelListener = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View button) {
            // Clearing the flag lets the next button tap show the dialog again; no value is
            // changed on cancel.
            _dialog.dismiss();
            _shownDialog = false;
            return true;
        }
    };

    // endregion

    // region Time Changed

    private TimePickerControl.OnTimeChangedListener _timeChangedListener = new TimePickerControl.OnTimeChangedListener() {
        /**
         * Called when the time has been changed.
         */
        @Override
        public void onTimeChanged(TimePickerControl view, int hourOfDay, int minute) {
            try {
                // Runs as the user turns the picker so the dialog title follows the current
                // selection; failures go to the shared handler instead of escaping the listener.
                handleTimeChanged(hourOfDay, minute);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    // endregion Time Changed

    // region Time Set

    private final zallatia.controls.dialog.OnClickListener _timeSetListener = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View button) {

            try {
                _shownDialog = false;

                // Determine hour based on AM/PM
                Date oldDate = getDate();
                Calendar now = new GregorianCalendar();
                boolean pm = false;
                // The picker reports hours in its own mode, so in 12-hour mode they are converted
                // to 0..23 below.
                int hourOfDay = _timePicker.getCurrentHour();
                int minute = _timePicker.getCurrentMinute();

                if (!_is24Hour) {
                    pm = !_timePicker.isAm();

                    // 12 AM maps to 0 and 12 PM stays 12; other hours get 12 added only in PM, so
                    // 3 PM gives 15 and 3 AM stays 3.
                    if (hourOfDay == 12) {
                        if (pm)
                            hourOfDay = 12;
                        else
                            hourOfDay = 0;
                    } else {
                        if (pm)
                            hourOfDay += 12;
                    }
                }

                // With a stored value its day is kept and only the time is replaced; with none,
                // today's date from the new calendar is used.
                if (oldDate != null) {
                    now.setTime(oldDate);
                }

                // Seconds and milliseconds are cleared so two picks of the same hour and minute
                // give equal values.
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                now.set(Calendar.HOUR_OF_DAY, hourOfDay);
                now.set(Calendar.MINUTE, minute);

                Date newDate = new Date(now.getTime());

                // setDate may still replace the day with the fixed zero date when _shouldZeroDate
                // is set.
                setDate(newDate);

                if (_selectedChanged != null) {

                    // Only this path notifies the selection listener; clearing through the clear
                    // button or calling setDate directly does not.
                    _selectedChanged.selectedChanged();
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };

    // endregion Time Set

    // region Clear Click

    private final View.OnClickListener _clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes through setDate so the button text empties, the clear button disables itself
            // and bindings receive null.
            setDate(null);
        }
    };

    // endregion Clear Click

    // region Configure Controls

    protected Dialog createDialog(int initialHourOfDay, int initialMinute, boolean is24Hour) throws Exception {
        Context context = getContext();
        Dialog.Builder builder = new Dialog.Builder(context);
        // _timePicker is assigned here, so the reuse branch in createTimePickerControl depends on
        // this having run once.
        _timePicker = createTimePicker(context, initialHourOfDay, initialMinute, is24Hour);

        builder.setContentView(_timePicker);
        builder.setActionButtonText(SetButtonText);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(_timeSetListener);
        builder.setCancelButtonText(CancelButtonText);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelListener);
        builder.setTitle(SelectTimeTitle);
        builder.setTitleIcon(R.drawable.ico_dial_timepicker);

        Dialog dialog = builder.create();

        dialog.getContentLayout().setGravity(Gravity.CENTER);
        dialog.setOnBackButtonPressed(_onBackButtonPressed);

        // The context must implement IActivity; otherwise the cast throws and
        // createTimePickerControl reports the failure through ExceptionHandler, so no dialog
        // appears.
        IActivity activity = (IActivity) context;

        // Registered once, when the dialog is first built, so later back presses reach
        // handleBackButtonPressed while the dialog is showing.
        activity.setOnBackButtonPressed(_onBackButtonPressed, 0);

        return dialog;
    }

    // endregion

    // region IControlExtensionSupport

    @Override
    public ControlExtension getControlExtension() {
        return _controlExtension;
    }

    // endregion IControlExtensionSupport

    // region IControlParent

    @Override
    public Unit getControlHeight() {
        // Uses the last measured size, so it is 0 before the first layout pass; the pixel value is
        // converted with scaleDipLength.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public IControl getControlParent() {
        ViewParent viewParent = getParent();
        IControl parent = null;

        // Returns null when the view parent is not an IControl or there is no parent at all.
        if (viewParent instanceof IControl) {
            parent = (IControl) viewParent;
        }

        return parent;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    // endregion IControlParent

    // region IField

    public Date getDate() {
        Date date = null;

        // Each call builds a new Date from the calendar, so callers changing the result do not
        // touch the stored time.
        if (_date != null)
            date = new Date(_date.getTime());

        return date;
    }

    public void setDate(Date date) {
        if (date != null) {
            // A calendar is only created for the first value; later values reuse it, and setTime
            // then overwrites all of its fields.
            if (_date == null) {
                _date = new GregorianCalendar();
                _date.set(Calendar.SECOND, 0);
                _date.set(Calendar.MILLISECOND, 0);
            }

            zeroDate(date);
            _date.setTime(date);
        } else {
            _date = null;
        }

        // The display and clear button are refreshed before listeners hear of the change, so they
        // see a consistent control.
        updateDisplay();
        updateClearButton();

        // "Date" carries the argument passed in, while "Value" carries the internal Calendar
        // itself, which is null when cleared.
        onPropertyChange("Date", date);
        onPropertyChange("Value", _date);
    }

    public Calendar getDisplayDate() {
        // Returns the live calendar, so changing it changes the stored time without refreshing the
        // button text or firing property changes.
        return _date;
    }

    public boolean getForceDisplay24Hour() {
        return _forceDisplay24Hour;
    }

    public void setForceDisplay24Hour(boolean mode24) {
        // Only read when text is formatted, so an already shown value keeps its old format until
        // the next setDate or picker change.
        _forceDisplay24Hour = mode24;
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
    public boolean isRequired() {
        return _controlExtension.isRequired();
    }

    @Override
    public void setRequired(boolean value) {
        // Ignored once setHardRequired has stored a non-null value.
        if (_hardRequired == null) {
            _controlExtension.setRequired(value);
        }
    }

    // endregion IField

    // region IDataControl

    public void setOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
        _selectedChanged = onSelectedChanged;
    }

    // endregion

    // region Focus Changed

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        try {
            // Refreshes the validation collection held by the extension before it decides whether
            // to show the error.
            getValidationInfo();

            if (!gainFocus) {
                _controlExtension.hideError();
            } else {
                _controlExtension.showError();
            }

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    // endregion Focus Changed

    // region IDataControl

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    @Override
    public String getNotificationInfo() {
        return _controlExtension.getNotificationInfo();
    }

    @Override
    public void setNotificationInfo(String value) {
        _controlExtension.setNotificationInfo(value);
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public void setMinWidth(Unit size) {
        _minWidth = size;
        // The size must not be null; its length is scaled to pixels and applied as the view's
        // minimum width.
        setMinimumWidth(DisplayMeasure.getInstance().scalePixelLength(_minWidth.getLength()));
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public void setMinHeight(Unit size) {
        _minHeight = size;
        setMinimumHeight(DisplayMeasure.getInstance().scalePixelLength(_minHeight.getLength()));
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
    public void onError(Object errorMessage) {
        // Opens the picker only when the control is enabled; focus is requested in either case so
        // the error can be seen.
        if (isEnabled()) {
            createTimePickerControl();
        }

        setFocusableInTouchMode(true);
        requestFocus();

        if (isEnabled()) {
            _timePicker.performClick();
        }
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean value) {
        try {
            if (value) {
                setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden control takes no room in the layout.
                setVisibility(View.GONE);
            }

            if (_controlExtension != null) {
                _controlExtension.setVisible(value);
            }

            if (_visibleChanged != null) {
                _visibleChanged.visibleChanged(value);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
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
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        _onControlValidation = onControlValidation;
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
        _enabledChanged = onEnabledChanged;
    }

    @Override
    public void afterLostFocus() {
    }

    // endregion

    // region IBindingSupport

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    @Override
    public void onPropertyChange(String propertyName, Object propertyValue) {
        if (_propertyChangeHandler != null)
            _propertyChangeHandler.firePropertyChange(propertyName, propertyValue);
    }

    // endregion IBindingSupport

    // region IValidationInfo

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();
        boolean updateValidation = false;

        // A hard requirement replaces binding checks entirely; if _hardRequired is false or null,
        // the bindings are read instead when present.
        if (_hardRequired != null && _hardRequired) {
            PropertyValidation propertyValidation = getControlValidationInfo();

            if (propertyValidation != null) {
                propertyValidationList.add(propertyValidation);
            }

            updateValidation = true;
        } else if (_bindings != null) {
            PropertyValidation propertyValidation;

            for (Binding binding : _bindings) {

                // Bindings without a validated object contribute nothing.
                if (binding.getValidatedObject() != null) {

                    propertyValidation = binding.getValidation();

                    if (propertyValidation != null) {
                        propertyValidationList.add(propertyValidation);
                    }
                }
            }

            updateValidation = true;
        }

        PropertyValidation controlValidation;
        // The callback result is added in every branch, also after the hard-required check.
        controlValidation = getControlPropertyValidation();

        if (controlValidation != null) {

            propertyValidationList.add(controlValidation);
            updateValidation = true;
        }

        // The extension is only updated when at least one source was consulted, so a control with
        // no bindings, no hard requirement and no callback result keeps its previous collection.
        if (updateValidation) {
            _controlExtension.setValidationInfoCollection(propertyValidationList);
        }

        return propertyValidationList;
    }

    @Override
    public IControl getValidationView() {
        return _controlExtension.getValidationView();
    }

    @Override
    public void setValidationView(IControl validationView) {
        _controlExtension.setValidationView(validationView);
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    public void setValue(Date date) {
        // Overload resolution picks this version only when the argument's static type is Date; it
        // then updates the stored time and display through setDate.
        setDate(date);
    }

    // endregion IValidationInfo

    // region Create Controls

    private void createButton(Context context) {

        _button = new Button(context);

        _button.setButtonStyle(ButtonStyle.Silver);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        _button.setLayoutParams(buttonParams);
        _button.setLineSpacing(0.0f, 1.2f);
        _button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // The same LeftPadding is added to both sides on top of the style's own padding.
        int left = _button.getPaddingLeft() + DateTimeRange.LeftPadding;
        int right = _button.getPaddingRight() + DateTimeRange.LeftPadding;

        _button.setPadding(left, DateTimeRange.SegmentTopPadding, right,
                DateTimeRange.SegmentBottomPadding);
        _button.setHint(TimeHint);
        _button.setMinWidth(MinWidth);
        _button.setHeight(Height);
    }

    private void createClearButton(Context context) {
        _clearButton = ControlsConstant.createDateTimeClearButton(context);
        // Starts disabled because a new control has no value; updateClearButton enables it later.
        _clearButton.setEnabled(false);
    }

    private TimePickerControl createTimePicker(Context context, int initialHourOfDay,
                                               int initialMinute, boolean is24Hour) {
        TimePickerControl timePicker = new TimePickerControl(context);

        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(initialHourOfDay);
        timePicker.setCurrentMinute(initialMinute);
        timePicker.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        timePicker.setPadding(Padding, Padding, Padding, Padding);
        // Every picker created here shares one listener, which updates the dialog title.
        timePicker.setOnTimeChangedListener(_timeChangedListener);

        return timePicker;
    }

    private void createTimePickerControl() {
        try {
            Calendar calendar;

            // Prevents building or showing the dialog twice when the button is tapped while it is
            // open.
            if (!_shownDialog) {
                calendar = new GregorianCalendar();

                // Without a stored value the picker starts at the current time; with one, the
                // stored calendar is read directly.
                if (_date != null)
                    calendar = _date;

                boolean is24Hour = _is24Hour;
                int initialHour = calendar.get(Calendar.HOUR_OF_DAY);
                int initialMinute = calendar.get(Calendar.MINUTE);

                if (_dialog == null) {
                    _dialog = createDialog(initialHour, initialMinute, is24Hour);
                    // createDialog runs before _dialog is assigned, so handleTimeChanged could not
                    // set the title from inside it; it is called here once _dialog exists.
                    this.handleTimeChanged(initialHour, initialMinute);
                } else {
                    // The dialog is reused, so the existing picker is reset to the stored time and
                    // to the 24-hour mode read at construction.
                    _timePicker.setIs24HourView(is24Hour);
                    _timePicker.setCurrentHour(initialHour);
                    _timePicker.setCurrentMinute(initialMinute);
                }

                List<String> errorList = _controlExtension.getErrorTextList();

                // Errors currently held by the extension are shown inside the dialog too.
                _dialog.setErrorTextList(errorList);
                _dialog.show();
                _shownDialog = true;
            }

        } catch (Exception e) {

            ExceptionHandler.handleException(e);
        }
    }

    // endregion Create Controls

    // region Public

    public Date getTime() {
        Date date = null;

        if (_date != null) {
            date = new Date(_date.getTime());

            Integer currentHour = date.getHours();

            // This shifts the hour into the 12-hour range when the device clock is not 24-hour,
            // for example 14:30 becomes 2:30. The button text is formatted from getDate, not from
            // this shifted value.
            if (!_is24Hour && (currentHour > 12)) {
                // Only hours 13..23 are shifted; 12 and 0 are left as they are, so 12:15 stays
                // 12:15.
                date.addHours(-12);
            }
        }

        return date;
    }

    public void setShouldZeroDate(boolean shouldZero) {
        _shouldZeroDate = shouldZero;
    }

    public void setCanBeNull(boolean canBeNull) {
        this._canBeNull = canBeNull;

        // A control that may not be empty gets the current time at once, with the calendar part
        // replaced when zeroing is on; no property change is fired for this value.
        if (!this._canBeNull) {
            if (_date == null) {
                _date = new GregorianCalendar();
                _date.set(Calendar.SECOND, 0);
                _date.set(Calendar.MILLISECOND, 0);
                zeroCalendar(_date);
                updateDisplay();
            }
        }

        updateClearButton();
    }

    public void setEms(int ems) {
        // The button must already exist, which initialize guarantees from the constructors on.
        _button.setEms(ems);
    }

    public void setEnableClear(boolean enable) {
        // Changes visibility only; whether the button can be pressed stays with updateClearButton.
        _clearButton.setVisible(enable);
    }

    @Override
    public void setEnableValidation(boolean enable) {
        _controlExtension.setValidationEnabled(enable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base state is set first so updateClearButton, through isEnabled, sees the new value.
        super.setEnabled(enabled);
        _controlExtension.setEnabled(enabled);
        _button.setEnabled(enabled);

        updateClearButton();

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    @Override
    public void setHardRequired(Boolean value) {
        // Clearing the field first lets setRequired pass through to the extension; storing the
        // value afterwards blocks later setRequired calls.
        _hardRequired = null;
        setRequired(value);
        _hardRequired = value;
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged onVisibleChanged) {
        _visibleChanged = onVisibleChanged;
    }

    // endregion Public

    // region Private

    protected PropertyValidation getControlPropertyValidation() throws Exception {
        PropertyValidation result = null;
        Date date = getDate();

        // Returns null when no callback is set or the field is empty, so an empty value is never
        // sent to the callback.
        if ((_onControlValidation != null) && (date != null)) {
            result = _onControlValidation.validateControlProperty(this, "Date", date);
        }

        return result;
    }

    protected void handleTimeChanged(int hourOfDay, int minute) throws Exception {
        // Only hour and minute matter: the rest comes from the current moment and is used just to
        // format the title text.
        Date now = new Date();
        now.setHours(hourOfDay);
        now.setMinutes(minute);

        String displayText = getDisplayText(now);

        // Before the dialog exists there is no title to set, so the call changes nothing.
        if (_dialog != null)
            _dialog.setWindowTitle(displayText);
    }

    private PropertyValidation getControlValidationInfo() {
        PropertyValidation propertyValidation = new PropertyValidation();
        propertyValidation.setPropertyName(ControlValidationName);
        List<ValidationInfo> validationInfoList = propertyValidation.getValidationInfoCollection();
        // Emptiness is judged through getTime, which is null only when no time is stored.
        Date value = getTime();

        if (value == null) {
            // An empty value yields an Error entry carrying the required-field message.
            ValidationInfo validationInfo = new ValidationInfo();
            validationInfo.setValidationType(ValidationType.Error);
            validationInfo.setMessage(ControlRequirementErrorMessage);
            validationInfoList.add(validationInfo);
        }

        // Without errors an empty entry is added
        if (propertyValidation.getValidationInfoCollection().isEmpty()) {
            ValidationInfo validationInfo = new ValidationInfo();
            validationInfoList.add(validationInfo);
        }

        return propertyValidation;
    }

    private void initialize(Context context) {
        // Order matters: the buttons must exist before they are added, wired to listeners or
        // handed to the extension.
        setGravity(Gravity.CENTER_VERTICAL);
        initializeButtons(context);
        addView(_button);
        addView(_clearButton);
        _controlExtension.setValidationView(_button);
        _button.setOnClickListener(_timeSelectListener);
        _clearButton.setOnClickListener(_clearClickListener);
        // The device's 12- or 24-hour setting is read once here; later changes to it do not reach
        // an existing control.
        _is24Hour = DateFormatter.getInstance().is24Hour();
        setDialogMode(true);
    }

    private void initializeButtons(Context context) {
        createButton(context);
        createClearButton(context);
    }

    private void updateClearButton() {
        boolean enabled = isEnabled();

        if (enabled) {
            // Enabled only when the control is enabled, a time is stored and clearing to null is
            // allowed; for example setCanBeNull(false) keeps it disabled even with a value.
            enabled = ((getDate() != null) && _canBeNull);
        }

        _clearButton.setEnabled(enabled);
    }

    private void updateDisplay() {
        String displayText = getDisplayText(getDate());

        // A null text leaves the button showing its hint.
        _button.setText(displayText);
    }

    private void zeroCalendar(Calendar c) {
        if (_shouldZeroDate) {
            // Calendar counts months from zero, so this sets 1 February 1970 while leaving hour
            // and minute in place.
            c.set(1970, 1, 1);
        }
    }

    private void zeroDate(Date date) {
        // Acts only when zeroing is on and a value is given; the hour and minute are kept.
        if (_shouldZeroDate && (date != null)) {
            date.setYear(1970);
            date.setMonth(1);
            date.setDate(1);
        }
    }

    private final View.OnClickListener _timeSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createTimePickerControl();
        }
    };

    private boolean handleBackButtonPressed() {
        // Returns true only when it dismissed the dialog, so back presses at other times are left
        // for other handlers.
        if (_dialog.isShowing()) {

            _shownDialog = false;
            _dialog.dismiss();

            return true;
        }

        return false;
    }

    private String getDisplayText(Date date) {
        String text;

        if (date != null) {
            // The forced format always gives two-digit 24-hour text, for example 14:05; otherwise
            // the shared DateFormatter decides the format.
            if (_forceDisplay24Hour) {

                text = _hours24Format.format(date);
            } else {

                text = DateFormatter.getInstance().formatTime(date);
            }
        } else {
            text = null;
        }

        return text;
    }

    // endregion Private

}
