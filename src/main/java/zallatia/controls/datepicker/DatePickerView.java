/*
 * Provides a date field made of a button that shows the current date and a clear button, backed by
 * a dialog with a DatePickerControl for picking a new date. A tap on the button builds the dialog
 * once, or reuses it, and shows it. The dialog's set action builds a Calendar from the picker,
 * clamps it to the optional min and max dates, and stores it through setDate. setDate notifies the
 * PropertyChangeHandler and refreshes the button text and the clear button. Validation combines a
 * hard-required check or the bindings with an optional external handler, and the result is pushed
 * into the ControlExtension. _shownDialog, reset by the set, cancel and back handlers, stops a
 * second tap from opening the dialog twice.
 */
package zallatia.controls.datepicker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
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
import zallatia.controls.combobox.ComboStyleFactory;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class DatePickerView extends Panel implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport
{
    /**
     * Message used by getControlValidationInfo when a hard-required control has no date. Like the
     * other texts, it is looked up in the dictionary by key, with the literal as the fallback
     * text.
     */
    protected static final String ControlRequirementErrorMessage =
        Dictionary.getInstance().translate("2ef0f48f-62f8-4a9c-9df7-df24342fbc14", "Pole jest wymagane.",
            ContextType.UserMessage);
    protected static final String ControlValidationName =
        Dictionary.getInstance().translate("800504de-b036-4194-abdb-6fcd11a98225", "Wartość", ContextType.UserMessage);
    private static final String CancelButtonText =
        Dictionary.getInstance().translate("4d11c1df-0acd-4dcc-b08d-1b25ff10b8fd", "Anuluj", ContextType.UserMessage);
    private static final String DateHint =
        Dictionary.getInstance().translate("ce74d0c0-f4db-419a-8193-ab79815a6635", "Data", ContextType.UserMessage);
    /**
     * Height given to the date button in createButton.
     */
    private static final int Height = ControlsConstant.MinimumMiniControlHeight;
    private static final String MaxDateExceeded =
        Dictionary.getInstance().translate("d527b42a-19cf-4c9d-bcde-d28a4364c788",
            "Przekroczono datę maksymalną.", ContextType.UserMessage);
    private static final String MinDateExceeded =
        Dictionary.getInstance().translate("8fef38a2-3087-44e0-bcb7-b7af5b16a095",
            "Przekroczono datę minimalną.", ContextType.UserMessage);

    /**
     * Minimum width in pixels for the date button, scaled once through DisplayMeasure when the
     * class loads.
     */
    private static final int MinWidth = DisplayMeasure.getInstance().scalePixelLength(100);

    /**
     * Padding on all four sides of the DatePickerControl inside the dialog.
     */
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(3);
    private static final String SelectDateTitle =
        Dictionary.getInstance().translate("de48fc6d-d250-478d-a58b-20cfcf70d23e", "Ustaw datę", ContextType.UserMessage);
    private static final String SetButtonText =
        Dictionary.getInstance().translate("27f204cc-784a-4d25-9d09-322c130048ae", "Ustaw", ContextType.UserMessage);

    private Button _button;
    private boolean _canBeNull;
    private ImageButton _clearButton;
    /**
     * Selected date, or null when empty. setDate writes it in place, so a Calendar shared with the
     * click handler sees the same value.
     */
    private Calendar _date;
    private DatePickerControl _datePicker;
    private Dialog _dialog;
    /**
     * Upper bound used to clamp a picked date; null means no upper bound.
     */
    private Calendar _displayDateEnd;
    /**
     * Lower bound used to clamp a picked date; null means no lower bound.
     */
    private Calendar _displayDateStart;
    private boolean _displayWeekNumbers;
    private IControl.OnEnabledChanged _enabledChanged;
    /**
     * A non-null value locks the required state: setRequired only acts while this is null, and
     * getValidationInfo uses the built-in empty check when it is true.
     */
    protected Boolean _hardRequired;
    private Unit _minHeight;
    private Unit _minWidth;
    /**
     * When true, a cleared date also calls _selectedChanged.
     */
    private boolean _notifyDateChangedToNull;
    private OnControlValidation _onControlValidation;
    private OnSelectedChanged _selectedChanged;
    /**
     * When true, hours and minutes are zeroed on stored dates and on bounds, and a picked date is
     * built at midnight.
     */
    private boolean _shouldZeroTime;
    /**
     * True while the dialog is open; it blocks another open from a second tap on the button.
     */
    private boolean _shownDialog;
    /**
     * Stored and returned as is by getValue and setValue; it is separate from _date.
     */
    private Object _value;
    private IControl.OnVisibleChanged _visibleChanged;
    private final UUID _guid = UUID.randomUUID();
    private final PropertyChangeHandler _propChangeHandler = new PropertyChangeHandler(this);
    private final int _styleId = 0;
    /**
     * Picker callback that keeps the dialog title in step with the day under the cursor;
     * exceptions go to ExceptionHandler so the picker never sees them.
     */
    private final DatePickerControl.OnDateChangedListener _dateChanged = new DatePickerControl.OnDateChangedListener()
    {
        @Override
        public void onDateChanged(final DatePickerControl view, final int year, final int monthOfYear,
            final int dayOfMonth)
        {
            try
            {
                handleDateChanged(year, monthOfYear, dayOfMonth);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private final View.OnClickListener _clearClickListener = new View.OnClickListener()
    {
        public void onClick(final View v)
        {
            setDate(null);
        }
    };
    /**
     * Dialog action: builds the chosen date, clamps it to the bounds, stores it, notifies the
     * listener and revalidates. It returns true in every case, even when an exception was handled.
     */
    private final zallatia.controls.dialog.OnClickListener _dateSetListener = new zallatia.controls.dialog.OnClickListener()
    {
        public boolean onClick(final View v)
        {
            try
            {
                _shownDialog = false;

                // When no date is set yet, a new Date is used, so with _shouldZeroTime off its
                // hour and minute are carried into the picked day.
                Date oldDate = getDate();
                int year = _datePicker.getYear();
                int month = _datePicker.getMonth();
                int day = _datePicker.getDayOfMonth();
                if (oldDate == null)
                    oldDate = new Date();

                Calendar selectedDate;
                // With _shouldZeroTime on, the result is midnight of the picked day. With it off,
                // the old time is kept: an old value at 14:30 plus a newly picked day gives that
                // day at 14:30.
                if (_shouldZeroTime)
                    selectedDate = new GregorianCalendar(year, month, day);
                else
                    selectedDate = new GregorianCalendar(year, month, day, oldDate.getHours(),
                        oldDate.getMinutes());

                // Seconds and milliseconds are always cleared, so picking the same day twice gives
                // equal values.
                selectedDate.set(Calendar.SECOND, 0);
                selectedDate.set(Calendar.MILLISECOND, 0);

                // The lower bound is checked first. A date before it is replaced by the bound
                // itself, and a short toast tells the user.
                if (_displayDateStart != null)
                {
                    if (selectedDate.before(_displayDateStart))
                    {
                        selectedDate = _displayDateStart;
                        Toast.makeText(getContext().getApplicationContext(), MinDateExceeded, Toast.LENGTH_SHORT).show();
                    }
                }

                // The upper bound is checked next on the possibly clamped value. If the bounds
                // cross, the upper bound wins.
                if (_displayDateEnd != null)
                {
                    if (selectedDate.after(_displayDateEnd))
                    {
                        selectedDate = _displayDateEnd;
                        Toast.makeText(getContext().getApplicationContext(), MaxDateExceeded, Toast.LENGTH_SHORT).show();
                    }
                }

                // The bound Calendar is not stored; a new Date copy is made from its time and
                // passed to setDate.
                setDate(new Date(selectedDate.getTime()));
                if (_selectedChanged != null)
                    _selectedChanged.selectedChanged();

                // The result is discarded. The call refreshes the validation shown through the
                // ControlExtension.
                getValidationInfo();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };
    /**
     * Cancel closes the dialog and clears _shownDialog so the next tap can open it again; the
     * stored date is left unchanged.
     */
    private final zallatia.controls.dialog.OnClickListener _cancelListener = new zallatia.controls.dialog.OnClickListener()
    {
        public boolean onClick(final View v)
        {
            _shownDialog = false;
            _dialog.dismiss();
            return true;
        }
    };
    /**
     * Back-button handler, registered with both the activity and the dialog. It returns true only
     * when it closed an open dialog, so the press is otherwise left to others.
     */
    private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            if (_dialog.isShowing())
            {
                _shownDialog = false;
                _dialog.dismiss();
                return true;
            }
            else
                return false;
        }
    };
    /**
     * Date button tap. It assumes the view's Context is an IActivity, because the cast fails
     * otherwise, and registers the back handler before opening.
     */
    private final View.OnClickListener _dateSelectListener = new View.OnClickListener()
    {
        public void onClick(final View v)
        {
            IActivity activity = (IActivity) getContext();
            activity.setOnBackButtonPressed(_onBackButtonPressed, 0);

            try
            {
                if (!_shownDialog)
                {
                    // Falls back to the current date and time when no date is set. Otherwise it
                    // shares the _date instance, which is only read here.
                    Calendar calendar = new GregorianCalendar();
                    if (_date != null)
                        calendar = _date;
                    // The dialog is built on the first tap only. handleDateChanged runs after
                    // _dialog is assigned because it does nothing while _dialog is null, so this
                    // call sets the first title.
                    if (_dialog == null)
                    {
                        _dialog = createDialog(calendar);
                        handleDateChanged(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    }
                    else
                        _datePicker.updateDate(calendar);

                    // Error texts from the ControlExtension are copied into the dialog, so
                    // validation messages are also visible while picking.
                    List<String> errorTextList = _controlExtension.getErrorTextList();
                    _dialog.setErrorTextList(errorTextList);
                    _dialog.show();
                    _shownDialog = true;
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private final ControlExtension _controlExtension;

    // #region Publiczne interfejsy

    public DatePickerView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        _canBeNull = true;

        _shouldZeroTime = true;

        // The ControlExtension must exist before initialize, which sets its validation view and
        // dialog mode.
        _controlExtension = new ControlExtension(context, this);

        initialize(context);
    }

    public DatePickerView(final Context context)
    {
        super(context);

        _canBeNull = true;

        _shouldZeroTime = true;

        _controlExtension = new ControlExtension(context, this);

        initialize(context);
    }

    @Override
    public Unit getControlHeight()
    {
        // Measured pixel height converted through DisplayMeasure.scaleDipLength. It is only
        // meaningful after a measure pass, and before that it reflects a height of zero.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public IControl getControlParent()
    {
        // Returns null when the parent view is not an IControl, for example a plain layout.
        IControl result = null;
        ViewParent parent = getParent();
        if (parent instanceof IControl)
        {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth()
    {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    /**
     * Returns a new Date built from the stored time, or null when no date is set; callers never
     * get _date itself.
     */
    public Date getDate()
    {
        Date result = null;
        if (_date != null)
            result = new Date(_date.getTime());

        return result;
    }

    /**
     * Stores a date or clears it. A non-null date is written into the existing Calendar, which is
     * created on first use. A null date clears the value only when _canBeNull is set. After either
     * branch, the property change is fired and the button text and clear button are refreshed.
     */
    public void setDate(final Date date)
    {
        if (date != null)
        {
            if (_date == null)
            {
                _date = new GregorianCalendar();
                _date.set(Calendar.SECOND, 0);
                _date.set(Calendar.MILLISECOND, 0);
            }
            // zeroDate changes the caller's Date object in place before its time is copied, so
            // with _shouldZeroTime on the passed object also ends up at midnight.
            zeroDate(date);
            _date.setTime(date);
        }
        else if (_canBeNull)
        {
            _date = null;
            // Clearing notifies _selectedChanged only when setNotifyDateChangedToNull enabled it;
            // a failure in the listener is handled here.
            if (_selectedChanged != null && _notifyDateChangedToNull)
                try
                {
                    _selectedChanged.selectedChanged();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
        }

        onPropertyChange("Date", date);
        updateDisplay();
        updateClearButton();
    }

    @Override
    public void afterLostFocus()
    {
    }

    @Override
    public ControlExtension getControlExtension()
    {
        return _controlExtension;
    }

    @Override
    public String getLabelText()
    {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(String text)
    {
        _controlExtension.setLabelText(text, 0, ControlType.DateTime);
    }

    /**
     * Returns a new Date copied from the upper bound, or null when none is set.
     */
    public Date getMaxDate()
    {
        Date result = null;
        if (_displayDateEnd != null)
            result = new Date(_displayDateEnd.getTime());

        return result;
    }

    /**
     * Creates the bound Calendar on first use and then overwrites its time with the given date,
     * zeroed to midnight first when _shouldZeroTime is on.
     */
    public void setMaxDate(final Date displayDateEnd)
    {
        if (_displayDateEnd == null)
        {
            _displayDateEnd = new GregorianCalendar();
            _displayDateEnd.set(Calendar.SECOND, 0);
            _displayDateEnd.set(Calendar.MILLISECOND, 0);
        }
        zeroDate(displayDateEnd);
        _displayDateEnd.setTime(displayDateEnd);
    }

    /**
     * Returns a new Date copied from the lower bound, or null when none is set.
     */
    public Date getMinDate()
    {
        Date result = null;
        if (_displayDateStart != null)
            result = new Date(_displayDateStart.getTime());

        return result;
    }

    /**
     * Like setMaxDate, but seconds and milliseconds are not cleared here, so they come from the
     * given date.
     */
    public void setMinDate(final Date displayDateStart)
    {
        if (_displayDateStart == null)
        {
            _displayDateStart = new GregorianCalendar();
        }
        zeroDate(displayDateStart);
        _displayDateStart.setTime(displayDateStart);
    }

    @Override
    public Unit getMinHeightAsUnit()
    {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit()
    {
        return _minWidth;
    }

    @Override
    public String getNotificationInfo()
    {
        return _controlExtension.getNotificationInfo();
    }

    @Override
    public void setNotificationInfo(String notification)
    {
        _controlExtension.setNotificationInfo(notification);
    }

    @Override
    public UUID getObjectId()
    {
        return _guid;
    }

    public PropertyChangeHandler getPropertyHandler()
    {
        return _propChangeHandler;
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> propertyValidationList = new ArrayList<>();
        boolean updateValidation = false;

        // Hard-required mode replaces the bindings completely; they are not consulted at all.
        if (_hardRequired != null && _hardRequired)
        {
            PropertyValidation propertyValidation = getControlValidationInfo();
            if (propertyValidation != null)
                propertyValidationList.add(propertyValidation);
            updateValidation = true;
        }
        else if (_bindings != null)
        {
            for (Binding binding : _bindings)
            {
                if (binding.getValidatedObject() != null)
                {
                    PropertyValidation propertyValidation = binding.getValidation();
                    if (propertyValidation != null)
                        propertyValidationList.add(propertyValidation);
                }
            }
            updateValidation = true;
        }

        PropertyValidation controlPropertyValidation = getControlPropertyValidation();
        if (controlPropertyValidation != null)
        {
            propertyValidationList.add(controlPropertyValidation);
            updateValidation = true;
        }

        if (updateValidation)
            _controlExtension.setValidationInfoCollection(propertyValidationList);

        return propertyValidationList;
    }

    @Override
    public IControl getValidationView()
    {
        return _controlExtension.getValidationView();
    }

    @Override
    public void setValidationView(IControl view)
    {
        _controlExtension.setValidationView(view);
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    @Override
    public void setValue(Object value)
    {
        _value = value;
    }

    @Override
    public boolean isDialogMode()
    {
        return _controlExtension.isDialogMode();
    }


    @Override
    public void setDialogMode(boolean mode)
    {
        _controlExtension.setDialogMode(mode);
    }

    public boolean isDisplayWeekNumbers()
    {
        return _displayWeekNumbers;
    }

    public void setDisplayWeekNumbers(final boolean displayWeekNumbers)
    {
        _displayWeekNumbers = displayWeekNumbers;
    }

    @Override
    public boolean isHideValidation()
    {
        return _controlExtension.isHideValidation();
    }

    @Override
    public void setHideValidation(boolean hide)
    {
        _controlExtension.setHideValidation(hide);
    }

    public boolean isRequired()
    {
        return _controlExtension.isRequired();
    }

    /**
     * Ignored while _hardRequired is non-null, so the hard setting cannot be overridden by a plain
     * required flag.
     */
    public void setRequired(final boolean required)
    {
        if (_hardRequired == null)
            _controlExtension.setRequired(required);
    }

    public boolean isVisible()
    {
        return getVisibility() == VISIBLE;
    }

    public void setVisible(final boolean visible)
    {
        try
        {
            // Hiding uses GONE, so the control also takes no space in the layout.
            if (visible)
                setVisibility(VISIBLE);
            else
                setVisibility(GONE);
            if (_controlExtension != null)
                _controlExtension.setVisible(visible);
            if (_visibleChanged != null)
                _visibleChanged.visibleChanged(visible);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Focuses the control and, when it is enabled, opens the date dialog through a simulated click
     * on the date button.
     */
    public void onError(final Object additionalInfo)
    {
        setFocusableInTouchMode(true);
        requestFocus();

        if (isEnabled())
            _button.performClick();
    }

    public void onPropertyChange(final String property, final Object value)
    {
        if (_propChangeHandler != null)
            _propChangeHandler.firePropertyChange(property, value);
    }

    /**
     * Turning nullability off while empty fills in the current moment with seconds cleared and
     * with the time zeroed when _shouldZeroTime is on. Only the text is refreshed here; no
     * property change is fired and the clear button is not updated.
     */
    public void setCanBeNull(final boolean value)
    {
        _canBeNull = value;

        if (!_canBeNull && _date == null)
        {
            _date = new GregorianCalendar();
            _date.set(Calendar.SECOND, 0);
            _date.set(Calendar.MILLISECOND, 0);
            zeroCalendar(_date);
            updateDisplay();
        }
    }

    public void setEms(int ems)
    {
        _button.setEms(ems);
    }

    /**
     * Shows or hides the clear button. Whether it is enabled is decided separately by
     * updateClearButton.
     */
    public void setEnableClear(final boolean enable)
    {
        _clearButton.setVisible(enable);
    }

    @Override
    public void setEnableValidation(boolean enable)
    {
        _controlExtension.setValidationEnabled(enable);
    }

    /**
     * The ControlExtension and the date button follow the panel's enabled state, and the clear
     * button is then re-evaluated because it depends on that state.
     */
    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);
        _controlExtension.setEnabled(enabled);

        _button.setEnabled(enabled);
        updateClearButton();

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

    @Override
    public void setHardRequired(Boolean required)
    {
        // _hardRequired is cleared first so the guard in setRequired lets the value through, and
        // is then set. From then on, plain setRequired calls are ignored.
        _hardRequired = null;
        setRequired(required);
        _hardRequired = required;
    }

    public void setMinHeight(final Unit minHeight)
    {
        _minHeight = minHeight;
        // The Unit is kept for getMinHeightAsUnit, and its length, scaled through DisplayMeasure,
        // sets the view's minimum height.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    public void setMinWidth(final Unit minWidth)
    {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    public void setNotifyDateChangedToNull(final boolean notifyDateChangedToNull)
    {
        _notifyDateChangedToNull = notifyDateChangedToNull;
    }

    public void setOnControlValidation(final OnControlValidation onControlValidation)
    {
        _onControlValidation = onControlValidation;
    }

    public void setOnEnabledChanged(final IControl.OnEnabledChanged enabledChanged)
    {
        _enabledChanged = enabledChanged;
    }

    public void setOnSelectedChanged(final OnSelectedChanged selectedChanged)
    {
        _selectedChanged = selectedChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
    }

    public void setOnVisibleChanged(final IControl.OnVisibleChanged visibleChanged)
    {
        _visibleChanged = visibleChanged;
    }

    /**
     * Affects later dates only; the value already stored is not re-zeroed.
     */
    public void setShouldZeroTime(final boolean shouldZero)
    {
        _shouldZeroTime = shouldZero;
    }

    /**
     * Builds the dialog around a new DatePickerControl that starts at the given calendar's day,
     * with set and cancel buttons wired to the listeners. It also assigns _datePicker, which the
     * set listener and later taps read.
     */
    protected Dialog createDialog(Calendar calendar) throws Exception
    {
        Context context = getContext();

        Dialog.Builder builder = new Dialog.Builder(context);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        _datePicker = createDatePicker(context, day, month, year);

        builder.setContentView(_datePicker);

        builder.setActionButtonText(SetButtonText);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(_dateSetListener);
        builder.setCancelButtonText(CancelButtonText);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelListener);

        builder.setTitle(SelectDateTitle);
        builder.setTitleIcon(R.drawable.ico_dial_datepicker);

        Dialog result = builder.create();
        result.getContentLayout().setGravity(Gravity.CENTER);
        result.setOnBackButtonPressed(_onBackButtonPressed);

        return result;
    }

    protected PropertyValidation getControlPropertyValidation() throws Exception
    {
        PropertyValidation propertyValidation = null;
        Date propertyValue = getDate();
        if (_onControlValidation != null && propertyValue != null)
        {
            // The external handler is called only when a date is present, so it never receives
            // null; an empty value gives no control-level entry.
            propertyValidation = _onControlValidation.validateControlProperty(this, "Date", propertyValue);
        }
        return propertyValidation;
    }

    /**
     * Sets the dialog title to the formatted date with its weekday. Before the dialog exists, the
     * call does nothing.
     */
    protected void handleDateChanged(int year, int monthOfYear, int dayOfMonth) throws Exception
    {
        if (_dialog != null)
        {
            Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            String title = getDisplayTextWithDate(calendar);
            _dialog.setWindowTitle(title);
        }
    }

    // #endregion

    // #region Metody wirtualne i przeciążone

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect)
    {
        // Each focus change recomputes validation. The error is shown while focused and hidden
        // when focus leaves.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        try
        {
            getValidationInfo();
            if (!focused)
                _controlExtension.hideError();
            else
                _controlExtension.showError();

        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

    }

    // #endregion

    // #region Prywatne metody pomocnicze

    private void createButton(Context context)
    {
        _button = new Button(context);

        Drawable drawable =
            ComboStyleFactory.createComboStyle(ThemeManager.getInstance().getControlStyle(ControlType.DateTime, 0),
                context.getResources());

        _button.setBackground(drawable);

        _button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            1.0f));
        _button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        _button.setLineSpacing(0, 1.2f);

        // DateTimeRange.LeftPadding is added to the button's existing left and right padding, and
        // the top and bottom padding come from the DateTimeRange segment values.
        int left = _button.getPaddingLeft() + DateTimeRange.LeftPadding;
        int right = _button.getPaddingRight() + DateTimeRange.LeftPadding;
        _button.setPadding(left, DateTimeRange.SegmentTopPadding, right, DateTimeRange.SegmentBottomPadding);

        _button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            1.0f));

        _button.setHint(DateHint);

        _button.setMinWidth(MinWidth);
        _button.setHeight(Height);
    }

    private void createClearButton(final Context context)
    {
        _clearButton = ControlsConstant.createDateTimeClearButton(context);
        // Starts disabled; updateClearButton enables it once a clearable date exists.
        _clearButton.setEnabled(false);
    }

    private DatePickerControl createDatePicker(Context context, int initialDay, int initialMonth, int initialYear)
    {
        DatePickerControl result = new DatePickerControl(context);

        // The picker takes year, zero-based month and day, the same order as Calendar fields, and
        // reports changes to _dateChanged.
        result.init(initialYear, initialMonth, initialDay, _dateChanged);

        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        result.setPadding(Padding, Padding, Padding, Padding);

        return result;
    }

    /**
     * Built-in required check. An empty date gives one Error entry with the required message. A
     * set date gives one default ValidationInfo, so the collection is never empty and the earlier
     * error can be replaced.
     */
    private PropertyValidation getControlValidationInfo()
    {
        PropertyValidation result = new PropertyValidation();

        result.setPropertyName(ControlValidationName);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        Date propertyValue = getDate();
        if (propertyValue == null)
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(ControlRequirementErrorMessage);
            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            ValidationInfo info = new ValidationInfo();
            validationInfoList.add(info);
        }
        return result;
    }

    /**
     * Returns null for a null date, which leaves the button empty so its hint is shown.
     */
    private String getDisplayText(Date date)
    {
        String title = null;
        if (date != null)
        {
            title = DateFormatter.getInstance().formatDate(date);
        }
        return title;
    }

    /**
     * Produces text such as the formatted date followed by the long weekday name in parentheses,
     * and a week number is appended by zallatia.common.DateUtils when _displayWeekNumbers is on.
     */
    private String getDisplayTextWithDate(Calendar calendar)
    {
        String title = null;
        if (calendar != null)
        {
            StringBuilder builder = new StringBuilder();
            Date date = new Date(calendar.getTime());
            String dayName = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
            String dateText = DateFormatter.getInstance().formatDate(date);
            builder.append(dateText);
            builder.append(" (");
            builder.append(dayName);
            builder.append(')');

            if (_displayWeekNumbers)
                zallatia.common.DateUtils.addWeekNumber(builder, calendar);

            title = builder.toString();
        }
        return title;
    }

    /**
     * Adds the date button and the clear button to the panel in that order, makes the date button
     * the validation view, and wires both click listeners.
     */
    private void initialize(final Context context)
    {
        setGravity(Gravity.CENTER_VERTICAL);

        initializeButtons(context);

        addView(_button);
        addView(_clearButton);

        _controlExtension.setValidationView(_button);

        _button.setOnClickListener(_dateSelectListener);
        _clearButton.setOnClickListener(_clearClickListener);
        setDialogMode(true);
    }

    private void initializeButtons(Context context)
    {
        createButton(context);
        createClearButton(context);
    }

    /**
     * The clear button is enabled only when the control is enabled, a date is set and clearing is
     * allowed; any one of these missing disables it.
     */
    private void updateClearButton()
    {
        boolean enabled = isEnabled();
        if (enabled)
        {
            Date date = getDate();
            enabled = date != null && _canBeNull;
        }
        _clearButton.setEnabled(enabled);
    }

    private void updateDisplay()
    {
        String date = getDisplayText(getDate());
        _button.setText(date);
    }

    /**
     * Sets hour and minute to zero, leaving seconds and milliseconds as they are, and does nothing
     * when _shouldZeroTime is off. The same Calendar is returned.
     */
    private Calendar zeroCalendar(final Calendar calendar)
    {
        if (_shouldZeroTime)
        {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
        }
        return calendar;
    }

    /**
     * Changes the given Date in place rather than copying it, and returns the same instance.
     */
    private Date zeroDate(final Date date)
    {
        if (_shouldZeroTime)
        {
            date.setHours(0);
            date.setMinutes(0);
        }
        return date;
    }

    // #endregion
}
