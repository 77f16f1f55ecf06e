/*
 * Implements a date range picker view. It shows the begin and end values on one button, next to a
 * clear button, and opens a dialog where a two-segment switch selects which end the picker edits.
 * Committed values live in _dateTimeBegin and _dateTimeEnd. While the dialog is open, edits go
 * into temporary calendars that are swapped with the RangeViewFactory picker as the segment
 * changes, and they are written back through the public setters only when the action button is
 * pressed. Each setter normalizes the stored calendar for the current format, fires a property
 * change for bindings and refreshes the button text. Validation combines required checks or
 * binding results with a rule that both ends are set or both are empty.
 */
package zallatia.controls.datetime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnControlValidation;
import zallatia.common.TimeDateFormat;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.combobox.ComboStyleFactory;
import zallatia.controls.datetime.factory.OnDateTimeChanged;
import zallatia.controls.datetime.factory.RangeViewFactory;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.radiobuttons.SegmentedControl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * RelativeLayout holding the date-select button, which stretches from the left edge up to the
 * clear button, and the clear button on the right. The picker dialog is built lazily on the first
 * open and is rebuilt after a format change.
 */
@SuppressWarnings("unused")
public class DateTimeRange extends RelativeLayout implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport {

    /**
     * Value of the begin segment. The segmented control's item string, _selectedSegmentId and
     * every segment switch in this class compare against it.
     */
    private static final int SegmentFrom = 1;

    /**
     * Value of the end segment, used in the same places as SegmentFrom.
     */
    private static final int SegmentTill = 2;

    /**
     * View id of the date-select button. The clear button centers itself vertically relative to
     * this id.
     */
    private static final int DateSelectId = 1;

    /**
     * View id of the clear button. The date-select button's LEFT_OF rule refers to it, so the two
     * ids must differ.
     */
    private static final int ClearButtonId = 2;

    /**
     * Pixel sizes below are scaled from their given lengths by DisplayMeasure once, when the class
     * loads.
     */
    public static final int SegmentBottomPadding = DisplayMeasure.getInstance().scalePixelLength(4);

    public static final int SegmentTopPadding = DisplayMeasure.getInstance().scalePixelLength(7);

    public static final int LeftPadding = DisplayMeasure.getInstance().scalePixelLength(8);

    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(1);

    /**
     * Error text added by getValidationInfo when empty dates are not allowed and exactly one end
     * of the range is set.
     */
    private static final String DateNotCompliteMessage = Dictionary.getInstance().translate("79c678e6-1143-44f8-8faf-6a28a30da56f", "Początek i koniec daty muszą być określone albo obie puste.", ContextType.UserMessage);

    private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(5);

    private static final int MarginPadding = DisplayMeasure.getInstance().scalePixelLength(21);

    private static final int SegmentWidth = DisplayMeasure.getInstance().scalePixelLength(196);

    /**
     * Button width in ems. getEms picks LongEms instead when the format is TimeDate and all day is
     * off, because the time part makes the text longer.
     */
    private static final int Ems = 6;

    private static final int LongEms = 8;

    private static final int TodayLabelColor = CustomColor.LABEL_TEXT_COLOR;

    /**
     * Texts are resolved through Dictionary once, at class load, and are not looked up again for
     * each instance.
     */
    private static final String _allDayText = Dictionary.getInstance().translate("b13360dd-44c7-41fa-a87a-fbca0dc9454f", "Całodniowe", ContextType.UserMessage);

    /**
     * Shared buffer used only by createSegmentedControl, which clears it with setLength(0) before
     * building the item string.
     */
    private static final StringBuilder _builder = new StringBuilder();

    private static final String _cancelButtonText = Dictionary.getInstance().translate("4d11c1df-0acd-4dcc-b08d-1b25ff10b8fd", "Anuluj", ContextType.UserMessage);

    private static final String _controlBeginRequirementErrorMessage = Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Brak wymaganej wartości dla daty od.", ContextType.UserMessage);

    private static final String _controlEndRequirementErrorMessage = Dictionary.getInstance().translate("ea25f647-838f-4144-a8a8-0f687fbd3183", "Brak wymaganej wartości dla daty do.", ContextType.UserMessage);

    private static final String _dateAndTimeText = Dictionary.getInstance().translate("75774818-248b-4afa-9ee1-e4a92c28b3b7", "Data i czas", ContextType.UserMessage);

    private static final String _dateText = Dictionary.getInstance().translate("eb35e76f-8702-44af-876f-3d9c651f3c5d", "Data", ContextType.UserMessage);

    /**
     * Shown in the button text and the dialog title in place of a missing begin value.
     */
    private static final String _noBeginDateText = Dictionary.getInstance().translate("fa5cfb27-1c79-456f-a1b3-43ee94a14be9", "Bez daty początkowej", ContextType.UserMessage);

    /**
     * Shown in place of a missing end value, just as _noBeginDateText is for the begin.
     */
    private static final String _noEndDateText = Dictionary.getInstance().translate("fbf20360-a199-421a-8941-647d9296e180", "Bez daty końcowej", ContextType.UserMessage);

    private static final String _segmentFromText = Dictionary.getInstance().translate("34d246b2-b5a7-4f83-bc57-4f085fa410cb", "od", ContextType.UserMessage);

    private static final String _segmentTillText = Dictionary.getInstance().translate("f153c8fc-84fd-4908-b0ad-515adbebd3b1", "do", ContextType.UserMessage);

    private static final String _selectDateTitle = Dictionary.getInstance().translate("de48fc6d-d250-478d-a58b-20cfcf70d23e", "Ustaw datę", ContextType.UserMessage);

    private static final String _setButtonText = Dictionary.getInstance().translate("27f204cc-784a-4d25-9d09-322c130048ae", "Ustaw", ContextType.UserMessage);

    private static final String _timeText = Dictionary.getInstance().translate("e9329251-13a2-4126-9b1c-031dc4ffadb7", "Czas", ContextType.UserMessage);

    private static final String _todayLabel = Dictionary.getInstance().translate("058e6176-3d6a-420e-9eeb-67a5fb12fbdc", "Dziś", ContextType.UserMessage);

    /**
     * Label handed to the factory as the no-date toggle text while the begin segment is active.
     */
    private static final String _withBeginDateText = Dictionary.getInstance().translate("adff5fa4-4cd4-4b36-8c13-4e21c15df22c", "Z datą początkową", ContextType.UserMessage);

    /**
     * Label handed to the factory as the no-date toggle text while the end segment is active.
     */
    private static final String _withEndDateText = Dictionary.getInstance().translate("f6a41fd9-b5f0-42e6-9765-0c99891f4305", "Z datą końcową", ContextType.UserMessage);

    /**
     * Style index used for every ThemeManager lookup of the DateTime control style.
     */
    private final int _styleId = 0;

    /**
     * Bindings registered through addBinding. Each one is unsubscribed and removed by
     * clearBindings, and each is consulted by getValidationInfo when no hard requirement is set.
     */
    private final List<Binding> _bindings = new ArrayList<>();

    /**
     * When true and the format is TimeDate, the stored begin is forced to 00:00 and the end to
     * 23:59, and the text shows the date only.
     */
    private boolean _allDay;

    private CheckBox _allDayCheckBox;

    /**
     * Cleared by the dialog's no-date toggle while the begin segment is active. When it is false
     * and empty dates are allowed, the dialog commits null for the begin, and the clear button
     * skips the begin only when this flag is false.
     */
    private boolean _beginDateEnabled = true;

    /**
     * Gate set by setCanBeEnabled. While it is false, setEnabled still records its value in the
     * extension but does not enable the view.
     */
    private boolean _canBeEnabled = true;

    private ImageButton _clearButton;

    private final String _controlValidationName = Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość", ContextType.UserMessage);

    /**
     * When true, either end may be switched off in the dialog, and the rule that both ends are set
     * or both are empty is not checked.
     */
    private boolean _dateCanBeEmpty;

    /**
     * When true, moving the begin shifts the end by the same amount, both in setDateTimeBegin and
     * while the dialog is open.
     */
    private Boolean _dateTimeAutoAdjustment = false;

    private Button _dateSelect;

    /**
     * Committed begin; null means no begin. It is reused and mutated in place by later sets, and
     * it can be the same object as _tmpBeginDate.
     */
    private Calendar _dateTimeBegin;

    /**
     * Upper limit handed to the picker when the begin segment is active (see getDateTimeMax).
     */
    private Date _dateTimeBeginMax;

    /**
     * Lower limit handed to the picker when the begin segment is active (see getDateTimeMin).
     */
    private Date _dateTimeBeginMin;

    /**
     * Committed end; null means no end. It is handled like _dateTimeBegin.
     */
    private Calendar _dateTimeEnd;

    private Date _dateTimeEndMax;

    private Date _dateTimeEndMin;

    private Dialog _dialog;

    private LinearLayout _dialogBottomLayout;

    private VerticalSpacer _dialogBottomSpacer;

    /**
     * When true, getDialogTitleText appends a week number after each non-empty date.
     */
    private boolean _displayWeekNumbers;

    /**
     * End counterpart of _beginDateEnabled, flipped by the no-date toggle while the end segment is
     * active.
     */
    private boolean _endDateEnabled = true;

    private IControl.OnEnabledChanged _enabledChanged;

    private TimeDateFormat _format;

    private final UUID _guid = UUID.randomUUID();

    /**
     * Hard overrides. While one is non-null, the matching ordinary setter (setEnabled,
     * setRequired, setVisible) does nothing.
     */
    private Boolean _hardEnabled;

    private Boolean _hardRequired;

    private Boolean _hardVisible;

    private Unit _minHeight;

    private Unit _minWidth;

    private final PropertyChangeHandler _propChangeHandler = new PropertyChangeHandler(this);

    private SegmentedControl _segmentedControl;

    /**
     * Set by setFormat. It makes zeroCalendar reset the date part to 1970-01-01 for the Time
     * format.
     */
    private boolean _shouldZeroDate;

    /**
     * Set by setFormat. It makes zeroCalendar reset the hour and minute to 00:00 for the Date
     * format.
     */
    private boolean _shouldZeroTime;

    /**
     * True while the dialog is open. It stops handleDateSelect from opening it again, and it is
     * cleared on commit, on cancel and on back.
     */
    private boolean _shownDialog;

    /**
     * Begin value being edited in the dialog. initTmpDates fills it either with the committed
     * calendar itself or with a fresh default.
     */
    private Calendar _tmpBeginDate;

    /**
     * End value shifted by the begin's change while auto adjustment is on. handleDateTimeChanged
     * fills it, and it takes the place of _tmpEndDate when the segment changes or on commit.
     */
    private Calendar _tmpDateTimeEnd;

    /**
     * End value being edited in the dialog. It is filled like _tmpBeginDate.
     */
    private Calendar _tmpEndDate;

    private ImageView _todayButton;

    /**
     * Opaque value stored and returned by setValue and getValue. It is not connected to the dates.
     */
    private Object _value;

    private OnValueChanged _valueChanged;

    private IControl.OnVisibleChanged _visibleChanged;

    /**
     * When true, an end earlier than the begin is pulled up to the begin in setDateTimeBegin and
     * setDateTimeEnd.
     */
    private Boolean _rangeVerification = true;

    /**
     * Segment the picker currently edits. It starts at SegmentFrom and is re-read from the
     * segmented control on segment clicks and no-date toggles.
     */
    private int _selectedSegmentId = 1;

    /**
     * Cancel button handler. It resets the switch to the begin segment and closes the dialog
     * without calling any date setter.
     */
    private final zallatia.controls.dialog.OnClickListener _cancelListener = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(final View vThis) {
            _segmentedControl.setSelectedValue(SegmentFrom);
            _shownDialog = false;
            _dialog.dismiss();
            return true;
        }
    };

    private final OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed() {		
        @Override
        public boolean pressed() throws Exception {
            // Closes the dialog only if it is open, and returns false in every case.
            if (_shownDialog) {
                _dialog.dismiss();
                _shownDialog = false;
            }
            return false;
        }
    };
    
    /**
     * Receives each value change from the factory's picker. Exceptions from the title update are
     * routed to ExceptionHandler, since this callback declares none.
     */
    private final OnDateTimeChanged _dateTimeChanged = new OnDateTimeChanged() {
        @Override
        public void changed(final Calendar calendar) {
            try {
                handleDateTimeChanged(calendar);
            } catch (final Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Today icon handler, which sets the active end to the current time.
     */
    private final View.OnClickListener _todayClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View arg0) {
            handleTodayClicked();
        }
    };

    /**
     * All-day checkbox handler in the dialog's bottom row.
     */
    private final CompoundButton.OnCheckedChangeListener _allDayCheckedChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            try {
                handleAllDayChanged(isChecked);
            }
            catch (final Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * No-date toggle handler. The factory calls it when the user switches the active end on or
     * off.
     */
    private CompoundButton.OnCheckedChangeListener _noDateChecked = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                handleNoDateChecked(isChecked);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Segmented control handler, which swaps the picker between the begin and end values.
     */
    private final OnSelectedChanged _segmentClicked = new OnSelectedChanged() {

        @Override
        public void selectedChanged() throws Exception {
            handleSegmentClicked();
        }
    };

    /**
     * Action button handler, which commits the dialog values through handleDateSelected.
     */
    private final zallatia.controls.dialog.OnClickListener _dateSetListener = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(final View vThis) {
            handleDateSelected();
            return true;
        }
    };

    /**
     * Main button handler. It always opens the dialog on the begin segment.
     */
    private final View.OnClickListener _dateSelectClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View arg0) {
            handleDateSelect(true);
        }
    };

    private View.OnClickListener _clearButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(final View arg0) {
            try {
                handleClearButtonClicked();
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private final ControlExtension _controlExtension;

    /**
     * Builds the picker views and reports their changes back through _dateTimeChanged and
     * _noDateChecked.
     */
    private final RangeViewFactory _factory;

    // ============================INSTANCE INIT =================================
    public DateTimeRange(final Context context) throws LibraryException {
        // The extension and the factory must exist before initialize runs, because initialize
        // calls setFormat, which uses both _factory and the button. The context must implement
        // IActivity, because initialize casts it.
        super(context);
        _controlExtension = new ControlExtension(context, this);
        _factory = new RangeViewFactory(context, _dateTimeChanged, _noDateChecked);
        initialize(context);
    }

    // ============================IBindingSupport =============================
    @Override
    public void addBinding(final Binding binding) {
        // Duplicates are not checked, so adding the same binding twice makes it count twice in
        // getValidationInfo.
        _bindings.add(binding);
    }

    @Override
    public void afterLostFocus() {
    }

    @Override
    public void clearBindings() {
        // Unsubscribe binding listeners
        final Iterator<Binding> itBinding = _bindings.iterator();
        while (itBinding.hasNext()) {
            final Binding curBinding = itBinding.next();
            curBinding.clearBinding();
        }

        // Remove binding pairs
        _bindings.clear();
    }

    // ============================IControl =====================================
    // ====== [ GET : " _allDay " ] ==========
    public Boolean getAllDay() {
        return _allDay;
    }

    // ====== [ SET : " _allDay " ] ==========
    public void setAllDay(final Boolean aAllDay) {
        // Only the width and the text are refreshed here. The stored calendars keep their hours
        // until the next setDateTimeBegin or setDateTimeEnd applies the all-day hours.
        _allDay = aAllDay;
        updateEms();
        updateButtonText();
        onPropertyChange("AllDay", aAllDay);
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    @Override
    public ControlExtension getControlExtension() {
        return _controlExtension;
    }

    @Override
    public Unit getControlHeight() {
        // Converts the measured pixel height back to dip. It is zero before the view has been
        // measured.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(final String sIdentifier) {
        setTag(R.id.controlIdentifier, sIdentifier);
    }

    @Override
    public IControl getControlParent() {
        // The parent is returned only if it is an IControl. Any other parent, or no parent, gives
        // null.
        final ViewParent prnt = getParent();
        IControl parent = null;

        if (prnt instanceof IControl) {
            parent = (IControl) prnt;
        }
        return parent;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    public Date getDate() {
        // Alias of getDateTimeBegin, so the "Date" property and the begin value are the same
        // thing.
        return getDateTimeBegin();
    }

    public void setDate(final Date aDate) {
        setDateTimeBegin(aDate);
    }

    // ====== [ GET : " _dateTimeAutoAdjustment " ] ==========
    public Boolean getDateTimeAutoAdjustment() {
        return _dateTimeAutoAdjustment;
    }

    // ====== [ SET : " _dateTimeAutoAdjustment " ] ==========
    public void setDateTimeAutoAdjustment(final Boolean aDateTimeAutoAdjustment) {
        this._dateTimeAutoAdjustment = aDateTimeAutoAdjustment;
        this.onPropertyChange("DateTimeAutoAdjustment", _dateTimeAutoAdjustment);
    }

    // ====== [ GET : " _dateTimeBegin " ] ==========
    public Date getDateTimeBegin() {
        Date result;

        if (_dateTimeBegin == null) {
            result = null;
        } else {
            // Wraps the calendar's instant in a new Date each call, and returns null when there is
            // no begin.
            result = new Date(_dateTimeBegin.getTime());
        }
        return result;
    }

    // ====== [ SET : " _dateTimeBegin " ] ==========
    public void setDateTimeBegin(final Date aDateTimeBegin) {
        // Works out whether the end must move with the new begin. Example with auto adjustment:
        // begin 10:00, end 11:00, new begin 10:30 gives a diff of 30 minutes, so the end moves to
        // 11:30. With range verification and no auto adjustment: end 11:00 and new begin 12:00
        // move the end to 12:00. Nothing moves when the old begin, the old end or the new begin is
        // null.
        Date dateEndToSet = null;

        if (aDateTimeBegin != null && _dateTimeBegin != null && _dateTimeEnd != null) {
            final Date endDate = new Date(_dateTimeEnd.getTime());

            // adjust endDate
            if (_dateTimeAutoAdjustment) {
                final Date beginDate = new Date(_dateTimeBegin.getTime());
                final long begin = beginDate.getTime();
                final long newBegin = aDateTimeBegin.getTime();
                final long diff = newBegin - begin;

                if (diff != 0) {
                    long end = endDate.getTime();
                    end += diff;
                    dateEndToSet = new Date(end);
                }
            }
            // range verification
            if (_rangeVerification) {
                // The verification compares against the already shifted end when auto adjustment
                // produced one, so an adjusted end earlier than the new begin is replaced by the
                // begin.
                Date tmpEndDate = endDate;
                if (dateEndToSet != null) {
                    tmpEndDate = dateEndToSet;
                }
                if (aDateTimeBegin.after(tmpEndDate)) {
                    dateEndToSet = aDateTimeBegin;
                }
            }
        }
        // end adjust

        if (aDateTimeBegin != null) {
            // The calendar is created on the first set and then reused, so anything holding it,
            // such as the temp dialog dates, sees the new value.
            if (_dateTimeBegin == null) {
                _dateTimeBegin = new GregorianCalendar();
            }
            _dateTimeBegin.setTimeInMillis(aDateTimeBegin.getMillis());            
            // zeroCalendar always clears the seconds and milliseconds, and it clears the time or
            // the date part as the format requires.
            zeroCalendar(_dateTimeBegin);
        } else {
            _dateTimeBegin = null;
        }
        // The all-day hour is applied after zeroing, so it overrides the 00:00 or 1970 reset only
        // for the fields it sets.
        setAllDayBeginHour();
        // The begin is published under the property name "Date", the same name
        // updateValidationControl matches for binding validation.
        onPropertyChange("Date", getDateTimeBegin());

        // The end is set only after the begin is stored, so the range check inside setDateTimeEnd
        // compares against the new begin.
        if (dateEndToSet != null) {
            setDateTimeEnd(dateEndToSet);
        }
        updateButtonText();
    }

    // ====== [ GET : " _dateTimeBeginMax " ] ==========
    public Date getDateTimeBeginMax() {
        return _dateTimeBeginMax;
    }

    // ====== [ SET : " _dateTimeBeginMax " ] ==========
    public void setDateTimeBeginMax(final Date aDateTimeMax) {
        // The stored object is the caller's Date. zeroTime clears its seconds in place once a
        // format has been set. The change is published as "DateTimeMax".
        _dateTimeBeginMax = aDateTimeMax;
        if (_format != null) {
            zeroTime(_dateTimeBeginMax);
        }

        onPropertyChange("DateTimeMax", _dateTimeBeginMax);
    }

    // ====== [ GET : " _dateTimeBeginMin " ] ==========
    public Date getDateTimeBeginMin() {
        return _dateTimeBeginMin;
    }

    // ====== [ SET : " _dateTimeBeginMin " ] ==========
    public void setDateTimeBeginMin(final Date aDateTimeBeginMin) {
        // As with the begin max, the caller's Date is stored and its seconds are cleared in place.
        // The change is published as "DateTimeBeginMin".
        _dateTimeBeginMin = aDateTimeBeginMin;
        if (_format != null) {
            zeroTime(_dateTimeBeginMin);
        }

        onPropertyChange("DateTimeBeginMin", _dateTimeBeginMin);
    }

    // ====== [ GET : " _dateTimeEnd " ] ==========
    public Date getDateTimeEnd() {
        Date result;

        if (_dateTimeEnd == null) {
            result = null;
        } else {
            result = new Date(_dateTimeEnd.getTime());
        }
        return result;
    }

    // ====== [ SET : " _dateTimeEnd " ] ==========
    public void setDateTimeEnd(final Date aDateTimeEnd) {
        if (aDateTimeEnd != null) {
            if (_dateTimeEnd == null) {
                _dateTimeEnd = new GregorianCalendar();
            }
            // Copies the instant into the reused calendar and normalizes it as setDateTimeBegin
            // does. A null argument drops the calendar entirely.
            _dateTimeEnd.setTimeInMillis(aDateTimeEnd.getMillis());
            zeroCalendar(_dateTimeEnd);
        } else {
            _dateTimeEnd = null;
        }
        setAllDayEndHour();
        onPropertyChange("EndDate", getDateTimeEnd());
        // An end earlier than the begin is replaced by the begin's instant through a nested call.
        // That call stores an end no earlier than the begin, so the check does not fire again.
        if (_dateTimeBegin != null && _dateTimeEnd != null && _rangeVerification) {
            if (_dateTimeBegin.after(_dateTimeEnd)) {
                final Date dateTimeEnd = new Date();
                final long endTime = _dateTimeBegin.getTime().getTime();
                dateTimeEnd.setTime(endTime);
                setDateTimeEnd(dateTimeEnd);
                // Switches the control to the end segment so the factory picker shows the
                // corrected end, then restores the segment that was selected.
                if (_segmentedControl != null) {
                    final Integer origSegment = _segmentedControl.getSelectedValue();
                    _segmentedControl.setSelectedValue(SegmentTill);
                    _factory.updateDate(_dateTimeEnd);
                    _segmentedControl.setSelectedValue(origSegment);
                }
            }
        }
        updateButtonText();
    }

    // ====== [ GET : " _dateTimeEndMax " ] ==========
    public Date getDateTimeEndMax() {
        return _dateTimeEndMax;
    }

    // ====== [ SET : " _dateTimeEndMax " ] ==========
    public void setDateTimeEndMax(final Date aDateTimeEndMax) {
        // Same handling as the begin limits. The caller's Date is kept and its seconds are cleared
        // in place.
        _dateTimeEndMax = aDateTimeEndMax;
        if (_format != null) {
            zeroTime(_dateTimeEndMax);
        }

        onPropertyChange("DateTimeEndMax", _dateTimeEndMax);
    }

    // ====== [ GET : " _dateTimeEndMin " ] ==========
    public Date getDateTimeEndMin() {
        return _dateTimeEndMin;
    }

    // ====== [ SET : " _dateTimeEndMin " ] ==========
    public void setDateTimeEndMin(final Date aDateTimeEndMin) {
        _dateTimeEndMin = aDateTimeEndMin;
        if (_format != null) {
            zeroTime(_dateTimeEndMin);
        }

        onPropertyChange("DateTimeEndMin", _dateTimeEndMin);
    }

    public Date getEndDate() {
        return getDateTimeEnd();
    }

    /**
     * Alias of setDateTimeEnd, published as "EndDate".
     */
    public void setEndDate(final Date aDate) {
        setDateTimeEnd(aDate);
    }

    // ====== [ GET : " _format " ] ==========
    public TimeDateFormat getFormat() {
        return _format;
    }

    // ====== [ SET : " _format " ] ==========
    public void setFormat(final TimeDateFormat aFormat) throws LibraryException {
        // Time fixes the date part to 1970-01-01 and Date fixes the time to 00:00. TimeDate keeps
        // both. Dates already stored are not re-zeroed. The dialog is dropped so the next open
        // rebuilds it with the new picker type and all-day checkbox layout. updateEms and
        // updateHints need _dateSelect, which initialize creates before calling this.
        this._format = aFormat;
        switch (_format) {
            case Time:
                _shouldZeroTime = false;
                _shouldZeroDate = true;
                break;
            case Date:
                _shouldZeroTime = true;
                _shouldZeroDate = false;
                break;
            default:
                _shouldZeroTime = false;
                _shouldZeroDate = false;
                break;
        }
        _factory.setChoiceType(_format);
        updateEms();
        destroyDialog();
        updateHints();
    }

    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(final String sLabel) {
        // The label is registered with the extension as a DateTime control.
        _controlExtension.setLabelText(sLabel, 0, ControlType.DateTime);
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
    public void setNotificationInfo(final String sNotificationInfo) {
        _controlExtension.setNotificationInfo(sNotificationInfo);
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propChangeHandler;
    }

    // ====== [ GET : " _rangeVerification " ] ==========
    public Boolean getRangeVerification() {
        return _rangeVerification;
    }

    // ====== [ SET : " _rangeVerification " ] ==========
    public void setRangeVerification(final Boolean aRangeVerification) {
        this._rangeVerification = aRangeVerification;
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        // Collects validations from one of two sources: the control's own required checks when
        // hard required is true, or else the validation of each binding that has a validated
        // object. The completeness rule is then added. The list is pushed to the extension only
        // when one of these ran, so otherwise the earlier validation info stays. Example: with
        // empty dates not allowed, a begin set and no end add one error.
        final List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();
        boolean updateValidation = false;
        if (_hardRequired != null && _hardRequired == true) {
            // Hard-required: validate both dates directly
            final List<PropertyValidation> propertyValidationCollection = getControlValidationInfo();
            if (propertyValidationCollection != null) {
                propertyValidationList.addAll(propertyValidationCollection);
            }

            updateValidation = true;
        } else if (_bindings != null && !_bindings.isEmpty()) {
            final Iterator<Binding> itBinding = _bindings.iterator();

            while (itBinding.hasNext()) {
                final Binding curBinding = itBinding.next();
                if (curBinding.getValidatedObject() != null) {
                    final PropertyValidation propertyValidation = curBinding.getValidation();
                    final String controlPropertyName = curBinding.getTargetPropertyName();
                    if (propertyValidation != null) {
                        propertyValidationList.add(propertyValidation);
                        // Links a "Date" binding's error to the button so the error can point at
                        // it.
                        updateValidationControl(controlPropertyName, propertyValidation);
                    }
                }
            }
            updateValidation = true;
        }
        // Checks that both ends are set or both are null. Two nulls pass, and so do two values.
        if (!_dateCanBeEmpty) {
            final Date beginDate = this.getDateTimeBegin();
            final Date endDate = this.getDateTimeEnd();
            if (((beginDate == null) && (endDate != null))
                    || (beginDate != null) && (endDate == null)) {
                final PropertyValidation propertyValidation = PropertyValidation.getErrorValidation(_controlValidationName, DateNotCompliteMessage);
                propertyValidationList.add(propertyValidation);
                updateValidation = true;
            }
        }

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
    public void setValidationView(final IControl validationView) {
        _controlExtension.setValidationView(validationView);
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(final Object value) {
        this._value = value;
    }

    // ====== [ GET : " _beginDateEnabled " ] ==========
    public boolean isBeginDateEnabled() {
        return _beginDateEnabled;
    }

    // ====== [ SET : " _beginDateEnabled " ] ==========
    public void setBeginDateEnabled(final boolean aBeginDateEnabled) {
        this._beginDateEnabled = aBeginDateEnabled;
    }

    @Override
    public boolean isDialogMode() {
        return _controlExtension.isDialogMode();
    }

    @Override
    public void setDialogMode(boolean aDialogMode) {
        _controlExtension.setDialogMode(aDialogMode);
    }

    // ====== [ GET : " _displayWeekNumbers " ] ==========
    public boolean isDisplayWeekNumbers() {
        return _displayWeekNumbers;
    }

    // ====== [ SET : " _displayWeekNumbers " ] ==========
    public void setDisplayWeekNumbers(final boolean aDisplayWeekNumbers) {
        this._displayWeekNumbers = aDisplayWeekNumbers;
    }

    // ====== [ GET : " _endDateEnabled " ] ==========
    public boolean isEndDateEnabled() {
        return _endDateEnabled;
    }

    // ====== [ SET : " _endDateEnabled " ] ==========
    public void setEndDateEnabled(final boolean aEndDateEnabled) {
        this._endDateEnabled = aEndDateEnabled;
    }

    @Override
    public boolean isHideValidation() {
        return _controlExtension.isHideValidation();
    }

    @Override
    public void setHideValidation(final boolean sHideValidation) {
        _controlExtension.setHideValidation(sHideValidation);
    }

    @Override
    public boolean isRequired() {
        return _controlExtension.isRequired();
    }

    @Override
    public void setRequired(final boolean sRequired) {
        // Ignored while a hard requirement is set. setHardRequired clears it first, so its own
        // value still gets through.
        if (_hardRequired == null) {
            _controlExtension.setRequired(sRequired);
        }
    }

    @Override
    public boolean isVisible() {
        return (this.getVisibility() == View.VISIBLE);
    }

    @Override
    public void setVisible(final boolean sVisible) {
        // Once a hard value is set, ordinary calls are ignored. A later setHardVisible clears it
        // first, so its value is applied.
        final Boolean hardVisible = _hardVisible;
        try {
            if (hardVisible == null) {
                if (sVisible) {
                    this.setVisibility(View.VISIBLE);
                } else {
                    this.setVisibility(View.GONE);
                }
                if (_controlExtension != null) {
                    _controlExtension.setVisible(sVisible);
                }
                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(sVisible);
                }
            }
        }
        catch (final Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void onError(final Object additionalInfo) {
        // Any error moves focus to the whole view, whatever the additional info.
        requestFocus();
    }

    @Override
    public void onPropertyChange(final String propertyName, final Object value) {
        if (_propChangeHandler != null) {
            _propChangeHandler.firePropertyChange(propertyName, value);
        }
    }

    @Override
    public void setCanBeEnabled(final boolean value) {
        // When the gate is reopened, the last enabled state recorded in the extension is
        // re-applied, not simply true.
        _canBeEnabled = value;
        if (_canBeEnabled) {
            enable(_controlExtension.getEnabled());
        } else {
            enable(false);
        }
    }

    // ====== [ SET : " _dateCanBeEmpty " ] ==========
    public void setDateCanBeEmpty(final boolean aDateCanBeEmpty) {
        this._dateCanBeEmpty = aDateCanBeEmpty;
        _factory.setDateCanBeEmpty(aDateCanBeEmpty);
    }

    @Override
    public void setEnableValidation(final boolean value) {
        _controlExtension.setValidationEnabled(value);

    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The extension records the state even while _canBeEnabled is false, so a later
        // setCanBeEnabled(true) restores it.
        if (_hardEnabled == null) {
            _controlExtension.setEnabled(enabled);
            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }

    @Override
    public void setHardEnabled(final Boolean aValue) {
        // Clearing the hard value first lets this call through even when a hard value was already
        // set. Storing it afterward makes later ordinary setEnabled calls no-ops while it is
        // non-null.
        _hardEnabled = null;
        this.setEnabled(aValue);
        _hardEnabled = aValue;
    }

    @Override
    public void setHardRequired(final Boolean aValue) {
        // Same order as setHardEnabled: clear, apply through setRequired, then store so that later
        // setRequired calls are ignored.
        _hardRequired = null;
        this.setRequired(aValue);
        _hardRequired = aValue;
    }

    @Override
    public void setHardVisible(final Boolean sVisible) {
        // Same order again. setVisible reads _hardVisible into a local before acting, so the
        // cleared value is what it sees.
        _hardVisible = null;
        this.setVisible(sVisible);
        _hardVisible = sVisible;
    }

    @Override
    public void setMinHeight(final Unit minHeight) {
        _minHeight = minHeight;
        // Converts the given dip length to pixels for the view minimum. A null unit is not
        // accepted.
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(final Unit minWidth) {
        _minWidth = minWidth;
        // Same conversion as setMinHeight, applied to the view's minimum width.
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnControlValidation(final OnControlValidation aOnControlValidation) {

    }

    @Override
    public void setOnEnabledChanged(final IControl.OnEnabledChanged event) {
        _enabledChanged = event;
    }

    @Override
    public void setOnServerRuleCheck(final OnServerRuleCheck aOnServerRuleCheck) {

    }

    public void setOnValueChanged(final OnValueChanged event) {
        _valueChanged = event;
    }

    @Override
    public void setOnVisibleChanged(final IControl.OnVisibleChanged event) {
        _visibleChanged = event;
    }

    // ============================PRIVATE ================================
    protected Calendar getCalendar() {
        // Returns the temp calendar of the active segment. It is null until initTmpDates has run,
        // and it is also null for an unknown segment value.
        Calendar result = null;

        switch (_selectedSegmentId) {
            case SegmentFrom:
                result = _tmpBeginDate;
                break;
            case SegmentTill:
                result = _tmpEndDate;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Stores the same instance as both the committed and the temp value of the active end, so a
     * today click takes effect at once, even if the dialog is then cancelled. Zeroing afterward
     * changes that shared object.
     */
    private void setCalendar(final Calendar date) {
        switch (_selectedSegmentId) {
            case SegmentFrom:
                _dateTimeBegin = date;
                _tmpBeginDate = date;
                break;
            case SegmentTill:
                _dateTimeEnd = date;
                _tmpEndDate = date;
                break;
            default:
                break;
        }
        zeroCalendar(date);
    }

    /**
     * Updates the stored flag, the picker mode and the dialog title, so the title switches between
     * the date-only and date-time text.
     */
    protected void handleAllDayChanged(final boolean value) throws Exception {
        setAllDay(value);
        _factory.setAllDay(value);
        updateTitle();
    }

    /**
     * Clears only the ends that are enabled. All day is reset only after the dialog has been
     * built, since the checkbox exists only from then on. The clear button stays disabled until
     * updateClearButtons runs after the next commit or enable change.
     */
    protected void handleClearButtonClicked() throws Exception {
        if (_beginDateEnabled) {
            setDateTimeBegin(null);
        }
        if (_endDateEnabled) {
            setDateTimeEnd(null);
        }
        if (_allDayCheckBox != null) {
            setAllDay(false);
        }

        _clearButton.setEnabled(false);

        updateButtonText();

        if (_valueChanged != null) {
            _valueChanged.valueChanged();
        }
    }

    /**
     * Prepares the temp dates, selects the requested segment, shows that end in the picker and
     * applies its limits before showing the dialog. The todayButton and allDayCheckBox references
     * are only valid after createDialog has run.
     */
    protected void handleDateSelect(final boolean beginDate) {
        try {
            if (!_shownDialog) {
                initTmpDates();

                final int segmentId;
                final boolean enabled;

                if (beginDate) {
                    segmentId = SegmentFrom;
                    enabled = _beginDateEnabled;
                } else {
                    segmentId = SegmentTill;
                    enabled = _endDateEnabled;
                }

                if (_segmentedControl != null) {
                    _segmentedControl.setSelectedValue(segmentId);
                }
                final Calendar calendar = getCalendar();
                // The first open builds the dialog around the initial calendar and then sets the
                // title through handleDateTimeChanged. Later opens only push the calendar into the
                // existing picker.
                if (_dialog == null) {
                    _dialog = createDialog(calendar);
                    handleDateTimeChanged(calendar);
                } else {
                    _factory.updateDate(calendar);
                }

                if (_todayButton != null) {
                    _todayButton.setEnabled(enabled);
                    // Dims the today icon (alpha 125 of 255) when the active end is switched off.
                    _todayButton.setAlpha(enabled ? 255 : 125);
                }

                _allDayCheckBox.setChecked(_allDay);
                _factory.setAllDay(_allDay);
                _factory.updateDateEnabled(enabled);
                // The limits come from the fields of the segment just selected.
                _factory.setMinDate(getDateTimeMin());
                _factory.setMaxDate(getDateTimeMax());

                final List<String> errorTextList = _controlExtension.getErrorTextList();
                _dialog.setErrorTextList(errorTextList);
                _dialog.show();
                _shownDialog = true;
            }
        } catch (final Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Updates the dialog title on every picker change. On the begin segment with auto adjustment,
     * it also computes the shifted end. Example: temp begin 9:00, temp end 10:00, picker moved to
     * 9:15 gives a diff of 15 minutes, so _tmpDateTimeEnd becomes 10:15. On the end segment,
     * _tmpEndDate takes the picker calendar only when the picker is later.
     */
    protected void handleDateTimeChanged(final Calendar calendar) throws Exception {
        if (_dialog != null) {
            switch (_selectedSegmentId) {
                case SegmentFrom:
                    if (_dateTimeAutoAdjustment) {
                        _tmpDateTimeEnd = new GregorianCalendar();
                        final Date tmpBeginDate = new Date(_tmpBeginDate.getTime());
                        final Date tmpEndDate = new Date(_tmpEndDate.getTime());
                        final Date calendarDate = new Date(calendar.getTime());
                        final long diff = calendarDate.getTime() - tmpBeginDate.getTime();
						// The shift is applied to the end's milliseconds, so it also carries
						// across days. A begin moved back one day moves the end back one day.
						long returnTime = tmpEndDate.getMillis() + diff;
						final Date returnEnd = new Date(returnTime);
						_tmpDateTimeEnd.setTimeInMillis(returnEnd.getMillis());
                    }
                    break;
                case SegmentTill:
                    if (_tmpEndDate.before(calendar)) {
                        _tmpEndDate = calendar;
                    }
                    break;
                default:
                    break;
            }
            final String title = getDialogTitleText(calendar);
            _dialog.setWindowTitle(title);
        }
    }

    protected void handleNoDateChecked(final boolean checked) throws Exception {
        // Reads the segment straight from the control, so the toggle applies to the end that is
        // shown.
        _selectedSegmentId = _segmentedControl.getCheckedRadioButtonId();

        switch (_selectedSegmentId) {
            case SegmentFrom:
                _beginDateEnabled = checked;
                break;
            case SegmentTill:
                _endDateEnabled = checked;
                break;
        }

        // The picker is greyed out only when empty ends are allowed. Otherwise the flag changes
        // and the picker stays usable.
        if (_dateCanBeEmpty) {
            _factory.updateDateEnabled(checked);
        }

        // The spacer above the bottom row is hidden while the active end is switched off.
        int spacerVisibility = checked ? View.VISIBLE : View.GONE;
        if (_dialogBottomSpacer != null) {
            _dialogBottomSpacer.setVisibility(spacerVisibility);
        }

        updateTitle();
    }

    protected void handleSegmentClicked() {
        // Before the switch, the picker still holds the value of the segment being left. That
        // value is saved into that segment's temp field before the other segment's value is
        // loaded.
        Calendar tmpDate = _factory.getCalendar();

        _selectedSegmentId = _segmentedControl.getCheckedRadioButtonId();
        String noDateText = null;
        boolean dateEnabled = true;
        boolean otherNoDateEnabled = false;

        // With auto adjustment the pending end date comes from the adjusted copy
        if (_dateTimeAutoAdjustment) {
            // With auto adjustment the shifted end replaces the pending end. When switching to the
            // begin, it is then overwritten by the picker's end value.
            _tmpEndDate = _tmpDateTimeEnd;
        }

        switch (_selectedSegmentId) {
            case SegmentFrom:
                _tmpEndDate = tmpDate;
                tmpDate = _tmpBeginDate;
                noDateText = _withBeginDateText;
                dateEnabled = _beginDateEnabled;
                otherNoDateEnabled = _endDateEnabled;
                break;
            case SegmentTill:
                _tmpBeginDate = tmpDate;
                tmpDate = _tmpEndDate;
                noDateText = _withEndDateText;
                dateEnabled = _endDateEnabled;
                otherNoDateEnabled = _beginDateEnabled;
                break;
            default:
                break;
        }

        // These views exist because segment changes only happen inside the built dialog.
        _todayButton.setEnabled(dateEnabled);
        if (!dateEnabled) {
            _todayButton.setAlpha(125);
        } else {
            _todayButton.setAlpha(255);
        }

        _factory.updateDate(tmpDate);
        _factory.updateNoDateText(noDateText);
        _factory.updateDateEnabled(dateEnabled);

        // When empty ends are allowed, the bottom row and its spacer are shown only while the
        // active end is switched on.
        if (_dateCanBeEmpty) {
            int i = dateEnabled == true ? View.VISIBLE : View.GONE;
            _dialogBottomSpacer.setVisibility(i);
            _dialogBottomLayout.setVisibility(i);
        }

        // Lets the factory offer emptying this end only when empty dates are allowed and the other
        // end is still switched on.
        _factory.setDateCanBeEmpty(_dateCanBeEmpty && otherNoDateEnabled ? true : false);
    }

    protected void handleTodayClicked() {
        // The new calendar is the current time. setCalendar's zeroing drops its seconds and
        // milliseconds, and the date or time part as well, depending on the format.
        setCalendar(new GregorianCalendar());
        updateDialog();
    }

    private CheckBox createAllDayCheckBox(final Context context) {
        // The all-day checkbox reports its changes through _allDayCheckedChanged.
        final CheckBox result = new CheckBox(context);
        result.setStyle(CheckBoxStyle.Light);
        result.setText(_allDayText);
        result.setOnCheckedChangeListener(_allDayCheckedChanged);
        return result;
    }

    /**
     * Builds the bottom row: the all-day checkbox, a weighted today label and the today icon. The
     * checkbox is added to the row only for TimeDate. For Date it is checked but hidden, so a
     * commit reads all day as true. For Time it stays unchecked and hidden.
     */
    private LinearLayout createBottomLayout(final Context context) {
        final LinearLayout result = new LinearLayout(context);
        result.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setPadding(MarginPadding, SegmentBottomPadding, MarginPadding, BottomPadding);
        result.setBackground(getBottomLayoutDrawable());
        result.setGravity(Gravity.CENTER_VERTICAL);

        _allDayCheckBox = createAllDayCheckBox(context);
        if (_format == TimeDateFormat.TimeDate) {
            result.addView(_allDayCheckBox);
        } else if (_format == TimeDateFormat.Date) {
            _allDayCheckBox.setChecked(true);
        }

        final Label today = createTodayLabel(context);
        // The label has weight 1 and END gravity, so it fills the free width and pushes the today
        // icon to the right edge.
        result.addView(today);

        _todayButton = createTodayButton(context);
        result.addView(_todayButton);

        return result;
    }

    @SuppressWarnings("deprecation")
    private Button createButton(final Context context) {
        // The background comes from the theme's combo style for DateTime. LeftPadding is added on
        // top of the padding that background gives, on both sides.
        final Button result = new Button(context);
        result.setId(DateSelectId);

        final Drawable drawable = ComboStyleFactory.createComboStyle(ThemeManager.getInstance().getControlStyle(ControlType.DateTime, _styleId), context.getResources());
        result.setBackground(drawable);

        result.setOnClickListener(_dateSelectClicked);
        result.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        
        result.setLineSpacing(0, 1.2f);
		int left = result.getPaddingLeft() + LeftPadding;
		int right = result.getPaddingRight() + LeftPadding;
		result.setPadding(left, SegmentTopPadding, right, SegmentBottomPadding);
        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Ends where the clear button starts, so the text never runs under it.
        params.addRule(RelativeLayout.LEFT_OF, ClearButtonId);
        
        result.setLayoutParams(params);
        return result;
    }

    private ImageButton createClearButton(final Context context) {
        // Starts disabled, because a new control has no dates. updateClearButtons enables it once
        // a value exists.
        ImageButton result = ControlsConstant.createDateTimeClearButton(context);
        result.setId(ClearButtonId);
        result.setEnabled(false);
        result.setOnClickListener(_clearButtonClicked);

        final LayoutParams params = new LayoutParams(ControlsConstant.DateTimeClearButtonWidth, ControlsConstant.DateTimeClearButtonHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, DateSelectId);
        result.setLayoutParams(params);

        return result;
    }

    /**
     * Content runs from top to bottom: segment switch, spacer, picker, spacer and bottom row. The
     * no-date text starts with the begin's label, because the switch starts on the begin segment.
     */
    private ScrollView createContentLayout(Context context, Calendar aInitialDate) {
        ScrollView result = new ScrollView(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(CustomColor.DefaultDialogBackground);
        result.addView(layout);

        _segmentedControl = createSegmentedControl(context);
        layout.addView(_segmentedControl);

        VerticalSpacer spacer = new VerticalSpacer(context);
        layout.addView(spacer);

        View view = _factory.create(aInitialDate);
        layout.addView(view);

        // Kept as fields, because handleSegmentClicked and handleNoDateChecked hide and show these
        // two views.
        _dialogBottomSpacer = new VerticalSpacer(context);
        layout.addView(_dialogBottomSpacer);
        _dialogBottomLayout = createBottomLayout(context);
        layout.addView(_dialogBottomLayout);

        _factory.updateNoDateText(_withBeginDateText);

        return result;
    }

    /**
     * The action button commits through _dateSetListener and the cancel button discards through
     * _cancelListener. The back button is handled through _backButtonPressed.
     */
    private Dialog createDialog(Calendar aInitialDate) throws Exception {
        Context context = getContext();

        Dialog.Builder builder = new Dialog.Builder(context);

        ScrollView contentLayout = createContentLayout(context, aInitialDate);
        builder.setContentView(contentLayout);
        builder.setActionButtonText(_setButtonText);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(_dateSetListener);
        builder.setCancelButtonText(_cancelButtonText);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelListener);
        builder.setTitle(_selectDateTitle);
        builder.setTitleIcon(R.drawable.ico_dial_datepicker);

        final Dialog result = builder.create();
        result.getContentLayout().setGravity(Gravity.CENTER);
        
        result.setOnBackButtonPressed(_backButtonPressed);

        return result;
    }

    private SegmentedControl createSegmentedControl(Context context) {
        // Builds the items in the form "value,text;value,text", with 1 for the begin segment and 2
        // for the end.
        _builder.setLength(0);
        _builder.append(SegmentFrom);
        _builder.append(',');
        _builder.append(_segmentFromText);
        _builder.append(';');
        _builder.append(SegmentTill);
        _builder.append(',');
        _builder.append(_segmentTillText);
        final String segmentedControlItems = _builder.toString();

        final SegmentedControl result = new SegmentedControl(context);
        result.setSelectedValue(SegmentFrom);
        result.setExtraItems(segmentedControlItems);
        result.addOnSelectedChanged(_segmentClicked);
        result.setLayoutParams(new RelativeLayout.LayoutParams(SegmentWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
        result.setBackgroundColor(Color.TRANSPARENT);
        result.setPadding(0, SegmentTopPadding, 0, SegmentBottomPadding);
        return result;
    }

    private ImageView createTodayButton(final Context context) {
        final ImageView result = new ImageView(context);
        result.setImageResource(R.drawable.ico_dzisiaj_bg);
        result.setClickable(true);
        result.setOnClickListener(_todayClicked);
        return result;
    }

    private Label createTodayLabel(final Context context) {
        final Label result = new Label(context);
        result.setText(_todayLabel);
        result.setTypeface(Typeface.BOLD);
        result.setTextSize(14.7f);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        result.setPadding(0, 0, HPadding, 0);
        result.setGravity(Gravity.END);
        result.setTextColor(TodayLabelColor);
        return result;
    }

    /**
     * Detaches the dialog from its activity and drops it, so the next handleDateSelect builds a
     * new one.
     */
    private void destroyDialog() {
        if (_dialog != null) {
            _dialog.setOwnerActivity(null);
        }
        _dialog = null;
    }

    private void enable(final boolean enabled) {
        // Applies the state without checking the hard or _canBeEnabled gates. Callers do that
        // first. The clear button's state is then recomputed from the dates.
        super.setEnabled(enabled);

        try {
            _dateSelect.setEnabled(enabled);

            updateClearButtons();

            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        }
        catch (final Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private Drawable getBottomLayoutDrawable() {
        // Two-color top-to-bottom gradient for the dialog's bottom row.
        final int[] colors = {0xFFE0E3E8, 0xFFF2F3F4};
        final Drawable result = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        return result;
    }

    /**
     * Always returns two entries, one for the begin and one for the end, each either an error or a
     * correct result. Only the begin error is linked to the button.
     */
    private List<PropertyValidation> getControlValidationInfo() {
        final List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        PropertyValidation validation;

        final Date propertyValue = getDate();
        if (propertyValue == null) {
            validation = PropertyValidation.getErrorValidation(_controlValidationName, _controlBeginRequirementErrorMessage);
            validation.setControl(_dateSelect);
        }
        else {
            validation = PropertyValidation.getCorrectValidation(_controlValidationName);
        }
        result.add(validation);

        if (getEndDate() == null) {
            validation = PropertyValidation.getErrorValidation(_controlValidationName, _controlEndRequirementErrorMessage);
        }
        else {
            validation = PropertyValidation.getCorrectValidation(_controlValidationName);
        }
        result.add(validation);

        return result;
    }

    /**
     * A null calendar gives null. For TimeDate with all day on, only the date is formatted.
     */
    private CharSequence getDateText(final Calendar calendar) {
        CharSequence result = null;

        if (calendar != null) {
            final Date date = new Date(calendar.getTime());
            switch (_format) {
                case Time:
                    result = DateFormatter.getInstance().formatTime(date);
                    break;
                case Date:
                    result = DateFormatter.getInstance().formatDate(date);
                    break;
                case TimeDate:
                    if (_allDay) {
                        result = DateFormatter.getInstance().formatDate(date);
                    } else {
                        result = DateFormatter.getInstance().formatDateTime(date);
                    }
                    break;
                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    private Date getDateTimeMax() {
        Date result = null;

        switch (_selectedSegmentId) {
            case SegmentFrom:
                result = _dateTimeBeginMax;
                break;
            case SegmentTill:
                result = _dateTimeEndMax;
                break;
            default:
                break;
        }

        return result;
    }

    private Date getDateTimeMin() {
        Date result = null;

        switch (_selectedSegmentId) {
            case SegmentFrom:
                result = _dateTimeBeginMin;
                break;
            case SegmentTill:
                result = _dateTimeEndMin;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Appends the long weekday name in parentheses after the formatted value, except for the Time
     * format, where a weekday is meaningless.
     */
    private String getDateWithDayText(final Calendar calendar) {
        String result = null;

        if (calendar != null) {
            final StringBuilder builder = new StringBuilder();
            final String dateText = getDateText(calendar).toString();
            if (dateText == null) {
                result = null;
            } else {
                final String dayName = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
                builder.append(dateText);
                if (_format.getValue() != TimeDateFormat.Time.getValue()) {
                    builder.append(" (");
                    builder.append(dayName);
                    builder.append(')');
                }
                result = builder.toString();
            }
        }

        return result;
    }

    /**
     * Placeholder shown on the button when neither end is set, chosen by format.
     */
    private CharSequence getDefaultText() {
        CharSequence result;

        switch (_format) {
            case Time:
                result = _timeText;
                break;
            case Date:
                result = _dateText;
                break;
            case TimeDate:
                result = _dateAndTimeText;
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * Builds a two-line title of begin and end. An end that is switched off shows its no-date text
     * when empty dates are allowed. On the begin segment the end shown is the shifted copy when
     * auto adjustment is on.
     */
    private String getDialogTitleText(final Calendar calendar) {
        final StringBuilder builder = new StringBuilder();

        Calendar dateBegin;
        Calendar dateEnd;

        switch (_selectedSegmentId) {
            case SegmentFrom:
                dateBegin = _beginDateEnabled || !_dateCanBeEmpty ? calendar : null;
                dateEnd = _endDateEnabled || !_dateCanBeEmpty ? _dateTimeAutoAdjustment ? _tmpDateTimeEnd : _tmpEndDate : null;
                break;
            case SegmentTill:
                dateBegin = _beginDateEnabled || !_dateCanBeEmpty ? _tmpBeginDate : null;
                dateEnd = _endDateEnabled || !_dateCanBeEmpty ? calendar : null;
                break;
            default:
                dateBegin = null;
                dateEnd = null;
                break;
        }

        String begin = getDateWithDayText(dateBegin);
        final boolean beginEmpty = begin == null;
        if (beginEmpty) {
            begin = _noBeginDateText;
        }

        String end = getDateWithDayText(dateEnd);
        final boolean endEmpty = end == null;
        if (endEmpty) {
            end = _noEndDateText;
        }

        builder.append(begin);

        // Week numbers are added only to real dates, never after a no-date text.
        if (_displayWeekNumbers && !beginEmpty) {
            zallatia.common.DateUtils.addWeekNumber(builder, dateBegin);
        }

        builder.append('\n');

        builder.append(end);

        if (_displayWeekNumbers && !endEmpty) {
            zallatia.common.DateUtils.addWeekNumber(builder, dateEnd);
        }

        return builder.toString();
    }

    private int getEms() {
        int result;

        // Example: TimeDate with all day off gives 8 ems. TimeDate with all day on, as well as
        // Date and Time, gives 6.
        if (_format == TimeDateFormat.TimeDate && _allDay == false) {
            result = LongEms;
        } else {
            result = Ems;
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    private CharSequence getText() {
        final SpannableStringBuilder builder = new SpannableStringBuilder();

        // The placeholder is used only when both ends are null. With one end set, the missing one
        // shows its no-date text on the second line.
        if (_dateTimeBegin == null && _dateTimeEnd == null) {
            builder.append(getDefaultText());

        }
        else {
            CharSequence begin = getDateText(_dateTimeBegin);
            if (begin == null) {
                begin = _noBeginDateText;
            }
            CharSequence end = getDateText(_dateTimeEnd);
            if (end == null) {
                end = _noEndDateText;
            }
            builder.append(begin);
            builder.append('\n');
            builder.append(end);
        }

        final int textColor = (Integer) ThemeManager.getInstance().getControlStyle(ControlType.DateTime, _styleId)
                .getProperty(PropertyType.TextColor, ControlState.Normal);
        final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);
        // Colors the whole text with the theme's normal text color for DateTime.
        builder.setSpan(foregroundColorSpan, 0, builder.length(), 0);

        return builder;
    }

    private void handleDateSelected() {
        try {
            _shownDialog = false;
            // Read before the dates are stored, so setAllDayBeginHour and setAllDayEndHour apply
            // the chosen all-day hours to them.
            _allDay = _allDayCheckBox.isChecked();

            Calendar dateBegin;
            Calendar dateEnd;

            switch (_selectedSegmentId) {
                case SegmentFrom:
                    // The picker holds the active end. The other end comes from its temp field,
                    // and an end that is switched off becomes null when empty dates are allowed.
                    dateBegin = _beginDateEnabled || !_dateCanBeEmpty ? _factory.getCalendar() : null;
                    dateEnd = _endDateEnabled || !_dateCanBeEmpty ? _dateTimeAutoAdjustment ? _tmpDateTimeEnd : _tmpEndDate : null;
                    break;
                case SegmentTill:
                    dateBegin = _beginDateEnabled || !_dateCanBeEmpty ? _tmpBeginDate : null;
                    dateEnd = _endDateEnabled || !_dateCanBeEmpty ? _factory.getCalendar() : null;
                    break;
                default:
                    dateBegin = null;
                    dateEnd = null;
                    break;
            }
            Date begin = dateBegin == null ? null : new Date(dateBegin.getTime());
            // The begin is committed first, which may move the end through auto adjustment or
            // range verification. The dialog's end is then stored over it, and the end's own range
            // check applies last.
            setDateTimeBegin(begin);
            Date end = dateEnd == null ? null : new Date(dateEnd.getTime());
            setDateTimeEnd(end);
            updateClearButtons();
            // Re-validates after the commit so the extension shows the current errors, then
            // notifies the value listener.
            getValidationInfo();

            if (_valueChanged != null) {
                _valueChanged.valueChanged();
            }
        }
        catch (final Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        // Runs even when the commit throws, so the button text matches whatever was stored.
        updateButtonText();
    }

    /**
     * An existing committed calendar is used as the temp value itself, not as a copy. A missing
     * one defaults to now, with seconds and milliseconds cleared. Example on the begin segment at
     * 14:05 with no dates: begin 14:05 and end 14:35. On the end segment: end 14:05 and begin
     * 13:35.
     */
    private void initTmpDates() {
        final Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        switch (_selectedSegmentId) {
            case SegmentFrom:
                if (_dateTimeBegin == null) {
                    _tmpBeginDate = calendar;
                } else {
                    _tmpBeginDate = _dateTimeBegin;
                }

                if (_dateTimeEnd == null) {
                    final Calendar clone = (Calendar) calendar.clone();
                    clone.add(Calendar.MINUTE, 30);
                    _tmpEndDate = clone;
                } else {
                    _tmpEndDate = _dateTimeEnd;
                }
                break;
            case SegmentTill:
                if (_dateTimeBegin == null) {
                    final Calendar clone = (Calendar) calendar.clone();
                    clone.add(Calendar.MINUTE, -30);
                    _tmpBeginDate = clone;
                } else {
                    _tmpBeginDate = _dateTimeBegin;
                }

                if (_dateTimeEnd == null) {
                    _tmpEndDate = calendar;
                } else {
                    _tmpEndDate = _dateTimeEnd;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The two views are created before setFormat because it updates the button's ems and hint. The
     * back handler is registered with the hosting activity, which is why the context must be an
     * IActivity.
     */
    private void initialize(final Context context) throws LibraryException {
        _dateSelect = createButton(context);
        addView(_dateSelect);

        _clearButton = createClearButton(context);
        addView(_clearButton);

        setFormat(TimeDateFormat.TimeDate);

        _controlExtension.setDialogMode(true);
        
        IActivity iActivity = (IActivity) context;
		iActivity.setOnBackButtonPressed(_backButtonPressed);
    }

    /**
     * Applies only to TimeDate with all day on. Seconds were already cleared by zeroCalendar.
     */
    private void setAllDayBeginHour() {
        if (_format == TimeDateFormat.TimeDate && _allDay && _dateTimeBegin != null) {
            _dateTimeBegin.set(Calendar.HOUR_OF_DAY, 0);
            _dateTimeBegin.set(Calendar.MINUTE, 0);
        }
    }

    /**
     * End counterpart of setAllDayBeginHour. It sets 23:59 so the range covers the whole last day.
     */
    private void setAllDayEndHour() {
        if (_format == TimeDateFormat.TimeDate && _allDay && _dateTimeEnd != null) {
            _dateTimeEnd.set(Calendar.HOUR_OF_DAY, 23);
            _dateTimeEnd.set(Calendar.MINUTE, 59);
        }
    }

    private void updateButtonText() {
        final CharSequence text = getText();
        _dateSelect.setText(text);
    }

    /**
     * The clear button is enabled only when the view is enabled and at least one end is set.
     */
    private void updateClearButtons() {
        boolean clearBeginEnabled = isEnabled();
        if (clearBeginEnabled) {
            final Date beginDate = getDateTimeBegin();
            final Date endDate = getDateTimeEnd();
            if (beginDate == null && endDate == null) {
                clearBeginEnabled = false;
            } else {
                clearBeginEnabled = true;
            }
        }

        _clearButton.setEnabled(clearBeginEnabled);
    }

    /**
     * Pushes the active end's temp calendar into the picker, used after a today click has replaced
     * it.
     */
    private void updateDialog() {
        final Calendar calendar = getCalendar();
        _factory.updateDate(calendar);
    }

    private void updateEms() {
        final int ems = getEms();
        _dateSelect.setEms(ems);
    }

    private void updateHints() {
        // The hint depends on the picker type that setFormat has just given the factory.
        final String hint = _factory.getHint();
        _dateSelect.setHint(hint);
    }

    private void updateTitle() throws Exception {
        // Recomputes the title from the picker's current value, the same way a picker change does.
        Calendar calendar = _factory.getCalendar();
        this.handleDateTimeChanged(calendar);
    }

    private void updateValidationControl(final String controlPropertyName, final PropertyValidation propertyValidation) {
        if (controlPropertyName != null && propertyValidation != null) {
            if (_format != null) {
                // Only bindings to the "Date" property, compared without regard to case, are
                // linked to the button.
                if (controlPropertyName.equalsIgnoreCase("Date")) {
                    propertyValidation.setControl(_dateSelect);
                }
            }
        }
    }
    
    /**
     * Mutates and returns the given calendar. Example at 14:37:22.500: the Date format gives
     * 00:00:00.000 on the same day, the Time format gives 1970-01-01 14:37:00.000, and TimeDate
     * gives 14:37:00.000.
     */
    private Calendar zeroCalendar(final Calendar date) {
        if (_shouldZeroTime) {
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
        }
        if (_shouldZeroDate) {
            date.set(Calendar.YEAR, 1970);
            date.set(Calendar.MONTH, 0);
            date.set(Calendar.DAY_OF_MONTH, 1);
        }

        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        return date;
    }
    
    private void zeroTime(final Date date) {
        // Clears the seconds of the given Date in place. A null Date is ignored.
        if (date != null) {
            date.setSeconds(0);
        }
    }
}
