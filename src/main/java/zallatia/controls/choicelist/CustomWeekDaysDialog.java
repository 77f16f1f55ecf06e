/*
 * Builds a single-choice list dialog whose rows are week ranges placed around a given date.
 * Callers set the period count and the period length with setDefaultProperties, then call
 * prepareData, then showList. prepareData stores the date, creates the dialog, computes the
 * periods and fills the rows. The OnSelectedChanged given to the constructor reports the
 * selection. getIdSelectedPeriod returns the chosen row's id, a signed offset where 0 is the
 * date's own week.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.util.Pair;
import android.widget.ListView;

import zallatia.common.Date;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.List;

/**
 * Wyswietla okienko listy wyboru wraz z odpowiednimi wierszami o tygodniach.
 */
public class CustomWeekDaysDialog {

    /**
     * The dialog title, translated once when the class loads, with a fallback text.
     */
    private static final String WeekDialogTitle = Dictionary.getInstance().translate("4a2a246e-344d-47cc-a337-2ebf3580b4be", "Tygodnie", ContextType.UserMessage);
    private Context _context;
    private final OnSelectedChanged _saveChoiceSelectedValue;

    private Date _calendarDate;
    private List<Pair<Date, Date>> _listOfPeriods;
    private int _numberOfPeriods;
    private int _numberOfDaysInPeriod;
    private ArrayList<ChoiceListRow> _rows;
    private int _idSelectedPeriod;
    private ChoiceListCustomDataSourceDialog _choiceListDialog;

    public CustomWeekDaysDialog(Context context, OnSelectedChanged saveChoiceValueEvent) throws Exception {
        _context = context;
        this._saveChoiceSelectedValue = saveChoiceValueEvent;
    }

    public ChoiceListCustomDataSourceDialog getChoiceListDialog() {
        return _choiceListDialog;
    }

    /**
     * Reads the dialog's current selection on every call and stores its id. prepareData must have
     * created the dialog first.
     */
    public int getIdSelectedPeriod() throws LibraryException {
        ChoiceListRow selectedRow = this._choiceListDialog.getSelectedItem();
        setIdSelectedPeriod(selectedRow);
        return _idSelectedPeriod;
    }

    private void setIdSelectedPeriod(ChoiceListRow row) {
        this._idSelectedPeriod = row.getId();
    }

    public int getNumberOfDaysInPeriod() {
        return _numberOfDaysInPeriod;
    }

    public void setNumberOfDaysInPeriod(int _numberOfDaysInPeriod) {
        this._numberOfDaysInPeriod = _numberOfDaysInPeriod;
    }

    public int getNumberOfPeriods() {
        return _numberOfPeriods;
    }

    public void setNumberOfPeriods(int _numberOfPeriods) {
        this._numberOfPeriods = _numberOfPeriods;
    }

    public ArrayList<ChoiceListRow> getRows() {
        return _rows;
    }

    public void setRows(ArrayList<ChoiceListRow> _rows) {
        this._rows = _rows;
    }

    /**
     * The order matters. The dialog must exist before generateRows puts rows into it, and the
     * periods must be computed before rows are built from them. Each call creates a new dialog.
     */
    public void prepareData(Date calendarDate) throws Exception {
        setCalendarDate(calendarDate);
        createDialog();
        calculatePeriods();
        generateRows();
    }

    public void setDefaultProperties(int numberOfPeriods, int numberOfDaysInPeriod) {
        setNumberOfDaysInPeriod(numberOfDaysInPeriod);
        setNumberOfPeriods(numberOfPeriods);
    }

    public void showList() throws Exception {
        _choiceListDialog.showList();
    }

    private void calculatePeriods() {
        /*
        Lista okresow jest wycentrowana wzgledem biezacej daty.
         */
        this._listOfPeriods = new ArrayList<>();
        // Example: 2 periods of 7 days give amountOfDays 14 and offsets -14, -7, 0, 7 and 14. That
        // makes five periods, and the middle one holds the date. The loop moves forward by the
        // period length, so that length must be positive.
        int amountOfDays = _numberOfDaysInPeriod*_numberOfPeriods;
        for (int index = -amountOfDays; index <= amountOfDays; index+=_numberOfDaysInPeriod) {
            // Each pass takes the week bounds of the calendar date and shifts both by the current
            // offset, so every period covers the same weekdays as the date's own week.
            Date startPeriod = Date.getWeekBeginDate(this._calendarDate);
            Date endPeriod = Date.getWeekEndDate(this._calendarDate);
            startPeriod.addDays(index);
            endPeriod.addDays(index);
            Pair<Date, Date> week = Pair.create(startPeriod, endPeriod);
            this._listOfPeriods.add(week);
        }
    }

    private void createDialog() throws Exception {
        _choiceListDialog = new ChoiceListCustomDataSourceDialog(_context);
        // Single choice with the single selector turned on. The selection goes to the
        // OnSelectedChanged given to the constructor.
        this._choiceListDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this._choiceListDialog.setOnSelectedValues(_saveChoiceSelectedValue);
        this._choiceListDialog.setEnableSingleSelector(true);
        this._choiceListDialog.setChoiceDialogTitle(WeekDialogTitle);
    }

    private void fillChoiceDialogRows() {
        this._choiceListDialog.setDataSource(_rows);
    }

    private void generateRows() throws Exception {
        this._rows = new ArrayList<>();
        for (int index = 0; index < this._listOfPeriods.size(); index++) {
            Pair<Date, Date> period = this._listOfPeriods.get(index);
            String periodStartString = ValueFormatter.getStringValue(period.first, "DS");
            String periodEndString = ValueFormatter.getStringValue(period.second, "DS");
            // Row ids run from -numberOfPeriods to +numberOfPeriods, which is -2 to 2 in the
            // example above, and 0 is the date's own week.
            int customIndex = -_numberOfPeriods + index;    //Indexowanie od strony lewej do prawej
            ChoiceListRow row = new ChoiceListRow(customIndex, periodStartString + " - " + periodEndString);
            this._rows.add(row);
            // Called on every pass with the same growing list, so the dialog holds all rows after
            // the last pass.
            fillChoiceDialogRows();
        }
    }

    private void setCalendarDate(Date calendarDate) {
        this._calendarDate = calendarDate;
    }

}
