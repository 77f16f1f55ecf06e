/*
 * Table cell holding a single date/time value, shown as text in the date, time or date-and-time
 * format passed in. A click on a selected, editable cell builds a dialog around a RangeViewFactory
 * picker that starts at the current value or at now. Picker changes update the dialog title, Set
 * copies the factory's calendar back and notifies the caller, Cancel and the back button just
 * close, and a clear button in the dialog footer drops the value. _shownDialog stops a second
 * dialog from opening while one is up, so every close path resets it, and every value change ends
 * in updateCellText.
 */
package zallatia.controls.table.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.DateUtils;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.TimeDateFormat;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.R;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.datetime.factory.OnDateTimeChanged;
import zallatia.controls.datetime.factory.RangeViewFactory;
import zallatia.controls.dialog.Dialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressLint("ViewConstructor")
public class DateTimeCell extends TableCell {

    /**
     * Button labels, translated once when the class loads.
     */
    private static final String CancelButtonText = Dictionary.getInstance().translate(
            "4d257fa4-f0f4-43c7-b8db-0cc8f80d0cbc",
            "Anuluj",
            ContextType.UserMessage);
    private static final String SetButtonText = Dictionary.getInstance().translate(
            "15460e69-fe27-4487-afea-9c2917b48a74",
            "Ustaw",
            ContextType.UserMessage);
    /**
     * Built once in the constructor and put into the footer of each dialog that createDialog
     * builds.
     */
    private final ImageButton _clearButton;
    private final Context _context;
    /**
     * Zaznaczony element kalendarza
     */
    private Calendar _dateTime;
    /**
     * Dialog wykorzystywany do wyboru daty
     */
    private Dialog _dialog;
    /**
     * One factory instance builds each dialog's picker view and later supplies the chosen calendar
     * in handleDateSelected.
     */
    private final RangeViewFactory _factory;
    /** Instancja zdarzenia zmiany kalendarza ustawiana przez wywołującego */
    private OnDateTimeChanged _dateTimeChanged;
    /**
     * Decides both the picker type (see initialize) and the text formatting in getDateText.
     */
    private final TimeDateFormat _format;
    /**
     * Listener ustawiony przez wywołującego za pomocą metody
     * setOnClickListener
     */
    private OnClickListener _onClick;
    /**
     * Obsługa przycisku USTAW w oknie wyboru daty
     */
    private final zallatia.controls.dialog.OnClickListener _dateSetListener = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View paramView) {
            try {
                handleDateSelected();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };
    /**
     * When true, the dialog title also shows the selected date and its week number.
     */
    private final boolean _displayWeekNumbers;
    /**
     * Zdarzenie zmiany daty w widoku wyboru, aktualizuje tytuł okna
     */
    private final OnDateTimeChanged _onDateTimeChanged = new OnDateTimeChanged() {

        @Override
        public void changed(Calendar calendar) {
            try {
                handleDateTimeChanged(calendar);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Informacja o tym, że okno dialogowe wyboru daty jest pokazywane
     */
    private boolean _shownDialog;
    /** Obsługa zdarzenia "przycisk ANULUJ wciśnięty" */
    private final zallatia.controls.dialog.OnClickListener _cancelListener = new zallatia.controls.dialog.OnClickListener() {

        @Override
        public boolean onClick(View paramView) {
            // Cleared before dismissing so the next click can open a new dialog.
            _shownDialog = false;
            _dialog.dismiss();

            return true;
        }
    };
    private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            return handleBackButtonPressed();
        }
    };
    /**
     * Listener kliknięcia komórki; wywołuje listener ustawiony przez wywołującego
     * i otwiera okno wyboru daty.
     */
    private final OnClickListener _onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleClick(v);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };
    /**
     * Obsługa przycisku kasowania wartości.
     */
    private OnClickListener _clearValueClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleDeleteValue();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    public DateTimeCell(Context context, IColumnInfo columnInfo, TimeDateFormat timeDateFormat, boolean isTableEditMode, boolean displayWeekNumbers) throws LibraryException {
        super(context, columnInfo, isTableEditMode);

        _format = timeDateFormat;
        // Receives the change listener so picker edits reach handleDateTimeChanged; the third
        // argument is null.
        _factory = new RangeViewFactory(context, _onDateTimeChanged, null);
        _context = context;
        // _context must already be set here, because createClearButton builds the button with it.
        _clearButton = createClearButton();
        _displayWeekNumbers = displayWeekNumbers;

        // Runs last, after _format and _factory are set, since it configures the factory with the
        // format.
        initialize();
    }

    public Date getDateTime() {
        // Builds a new Date from the calendar's time on each call; returns null when there is no
        // value.
        return _dateTime == null ? null : new Date(_dateTime.getTime());
    }

    /**
     * Ustawia wskazaną w argumencie datę jako aktualną datę.
     * Jeśli null - kasuje datę z obiektu.
     *
     * @param date
     */
    public void setDateTime(Date date) throws Exception {

        if (date == null) {
            _dateTime = null;

        } else {
            // A fresh GregorianCalendar in the default time zone, set to the given instant.
            _dateTime = new GregorianCalendar();
            _dateTime.setTime(date);
        }

        updateCellText();
    }

    @Override
    public void setOnClickListener(OnClickListener onClick) {
        _onClick = onClick;
    }

    public void setOnDateTimeChanged(OnDateTimeChanged dateChanged) {
        _dateTimeChanged = dateChanged;
    }

    protected void handleDateSelect() {
        try {
            // Ignores clicks while a dialog is already open.
            if (_shownDialog)
                return;

            Calendar calendar = _dateTime;

            // With no value, the picker starts at the current moment with seconds and milliseconds
            // zeroed, e.g. 14:05:37.412 becomes 14:05:00.000.
            if (calendar == null) {
                calendar = new GregorianCalendar();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }

            _dialog = createDialog(calendar);
            // Called only after _dialog is assigned, because handleDateTimeChanged returns early
            // while _dialog is null; this sets the initial title.
            handleDateTimeChanged(calendar);

            _dialog.show();
            _shownDialog = true;

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    protected void handleDateTimeChanged(Calendar calendar) throws Exception {
        // Picker events that arrive before any dialog exists are ignored.
        if (_dialog == null)
            return;

        // The title becomes two lines: the column header, then the date formatted with the "DS"
        // pattern followed by the week number that DateUtils appends. Otherwise, and whenever the
        // calendar is null, the title is just the header.
        if (calendar != null && _displayWeekNumbers) {
            StringBuilder builder = new StringBuilder(getColumnInfo().getHeader());
            builder.append('\n');

            String begin = ValueFormatter.getStringValue(new Date(calendar.getTime()), "DS");
            builder.append(begin);

            DateUtils.addWeekNumber(builder, calendar);

            _dialog.setWindowTitle(builder.toString());

        } else {
            _dialog.setWindowTitle(getColumnInfo().getHeader());
        }
    }

    /**
     * Tworzy przycisk usunięcia wartości z kontrolki.
     */
    private ImageButton createClearButton() {
        ImageButton result = new ImageButton(_context);
        result.setButtonStyle(ButtonStyle.RedSandMini);

        // The on and off images become one state drawable for the button.
        int idOn = R.drawable.clear_on;
        int idOff = R.drawable.clear_off;
        Drawable imageDrawable = BackgroundFactory.createStateDrawable(idOn, idOff);

        result.setImageDrawable(imageDrawable);
        result.setOnClickListener(_clearValueClickListener);
        result.setVisible(true);

        return result;
    }

    /**
     * @return Tworzy ScrollView ze zdefiniowanym layoutem
     */
    private ScrollView createContentLayout(Context context, Calendar initialDate) {
        ScrollView result = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        // The inner layout fills the width, stacks vertically, centres the picker and uses the
        // default dialog background colour.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(CustomColor.DefaultDialogBackground);
        result.addView(layout);

        // The factory creates the picker view starting at initialDate.
        View view = _factory.create(initialDate);
        layout.addView(view);

        return result;
    }

    private Dialog createDialog(Calendar initialDate) throws Exception {
        Context context = getContext();
        Dialog.Builder builder = new Dialog.Builder(context);

        ScrollView contentLayout = createContentLayout(context, initialDate);
        builder.setContentView(contentLayout);

        // The column is read from the view tag here, so the tag must hold an IColumnInfo whenever
        // a dialog is built.
        IColumnInfo column = (IColumnInfo) getTag();
        builder.setActionButtonText(SetButtonText);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(_dateSetListener);
        builder.setCancelButtonText(CancelButtonText);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelListener);
        builder.setTitle(column.getHeader());
        builder.setTitleIcon(R.drawable.ico_dial_datepicker);

        Dialog result = builder.create();
        result.getContentLayout().setGravity(Gravity.CENTER);
        TextBottomButtons dialogButtons = result.getBottomButtons();
        // The clear button goes into the footer's extra slot, placed on the left of the action
        // buttons.
        dialogButtons.setAdditionalContent(_clearButton, true);
        dialogButtons.setAdditionalContentLocation(AdditionalContentLocation.Left);

        return result;
    }

    /**
     * Zwraca ciąg tekstu, wyświetlanego w kontrolce. Zależnie od wartości pola
     * {@link #_format} pobiera wartość daty, czasu, lub daty i czasu
     *
     * @return Wyświetlany ciąg tekstu.
     */
    private CharSequence getDateText(Calendar dateTime) {
        CharSequence result = null;

        if (dateTime != null) {
            Date date = new Date(dateTime.getTime());

            // A format not handled here yields null.
            switch (_format) {
                case Date:
                    result = DateFormatter.getInstance().formatDate(date);
                    break;

                case TimeDate:
                    result = DateFormatter.getInstance().formatDateTime(date);
                    break;

                case Time:
                    result = DateFormatter.getInstance().formatTime(date);
                    break;

                default:
                    result = null;
                    break;
            }
        }

        return result;
    }

    private CharSequence getText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // With no value the builder stays empty, so the cell shows blank text.
        if (_dateTime != null) {
            CharSequence displayValue = getDateText(_dateTime);
            builder.append(displayValue);
        }

        return builder;
    }

    private boolean handleBackButtonPressed() {
        boolean result;

        // Consumes the back press only while the dialog is visible; returning false leaves the
        // press to the activity.
        if (_dialog != null && _dialog.isShowing()) {
            _shownDialog = false;
            _dialog.dismiss();
            result = true;

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Rejestruje obsługę przycisku wstecz, przekazuje kliknięcie do wywołującego
     * i otwiera okno wyboru daty
     *
     * @param v
     */
    private void handleClick(View v) {
        // The context must be an IActivity, or this cast throws; the back handler is registered on
        // each click, before the caller's listener runs.
        IActivity activity = (IActivity) getContext();
        activity.setOnBackButtonPressed(_onBackButtonPressed, 0);

        if (_onClick != null) {
            _onClick.onClick(v);
        }

        // Only a selected, editable cell opens the dialog; otherwise the click just reaches the
        // caller's listener.
        if (!isReadOnly() && isSelected()) {
            handleDateSelect();
        }
    }

    /**
     * Zdarzenie wywoływane po przyciśnięciu przycisku USTAW w formatce wyboru
     * daty/czasu. Pobiera wybraną wartość i powiadamia wywołującego.
     *
     * @throws Exception
     */
    private void handleDateSelected() throws Exception {
        try {
            // Cleared first, so even if the listener below throws, the cell can still open a new
            // dialog.
            _shownDialog = false;
            // The value is replaced by the calendar the factory holds when Set is pressed.
            _dateTime = _factory.getCalendar();

            if (_dateTimeChanged != null) {
                _dateTimeChanged.changed(_dateTime);
            }

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        // Outside the try, so the cell text is refreshed even when the listener threw.
        updateCellText();
    }

    /**
     * Obsługa przycisku kasowania
     */
    private void handleDeleteValue() throws Exception {
        try {
            // The clear button is only reachable from the dialog footer, so _dialog is already set
            // when this runs.
            if (_dialog.isShowing()) {
                _shownDialog = false;
                _dialog.dismiss();
            }

            // The caller is notified with null, which means the value was cleared.
            _dateTime = null;
            if (_dateTimeChanged != null) {
                _dateTimeChanged.changed(_dateTime);
            }

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        updateCellText();
    }

    /**
     * Ustawia rodzaj wyboru wartości i obsługę kliknięcia komórki
     *
     * @throws LibraryException
     */
    private void initialize() throws LibraryException {
        // The picker type follows the display format given to the constructor.
        _factory.setChoiceType(_format);
        super.setOnClickListener(_onClickListener);
    }

    /**
     * Aktualizuje tekst wyświetlany w komórce, wg formatowania
     * określonego przez wywołującego
     */
    private void updateCellText() throws Exception {
        // Every path that changes _dateTime ends here, so the shown text always follows the stored
        // value.
        CharSequence text = getText();
        setDisplayValue(text);
    }
}
