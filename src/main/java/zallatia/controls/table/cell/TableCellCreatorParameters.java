/*
 * Holds the callbacks and settings that TableCellCreator passes to the cells, header items and row
 * creator it builds. It extends RowCreatorParameters: the context and the data-item click and
 * long-click listeners go to the base constructor, and isTableView is forced to true. Every field
 * is final and set once in the constructor, except the two zoom listeners, which stay null until
 * someone assigns them. Any listener or Float may be null; TableCellCreator checks the header
 * listeners and the header text size for null before using them.
 */
package zallatia.controls.table.cell;

import android.content.Context;
import android.view.View;

import zallatia.common.Date;
import zallatia.controls.datetime.factory.OnDateTimeChanged;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.rowcreator.RowCreatorParameters;
import zallatia.controls.radiobuttons.OnCheckedChangeListener;
import zallatia.controls.textbox.OnTextChanged;

import java.io.File;

public class TableCellCreatorParameters extends RowCreatorParameters {

    /**
     * Attached to every TextCell that createTextCell builds.
     */
    public final OnTextChanged textCellTextChanged;

    /**
     * Attached to every check box cell.
     */
    public final OnCheckedChangeListener checkedChangeListener;

    /**
     * Attached to list-picker cells, which are built only in table edit mode.
     */
    public final OnSelectedChanged selectionChanged;

    /**
     * When non-null, the creator attaches it to every header item and makes that item clickable.
     */
    public final View.OnClickListener headerClick;

    public final View.OnLongClickListener headerLongClick;

    /**
     * Attached to every date-time cell.
     */
    public final OnDateTimeChanged dateChanged;

    /**
     * Passed to every image-collection cell.
     */
    public final File directory;

    public final boolean onlyNewPhotoCanBeTaken;

    public final Date photoLimitDate;

    public final boolean displayWeekNumbers;

    public final Integer maximumFileSize;

    /**
     * Picks picker or text cells for list columns, marks non-editable columns as blocked, and is
     * passed to every cell constructor.
     */
    public final boolean isTableEditMode;

    /**
     * Null keeps each header item's default text size.
     */
    public final Float columnHeaderTextSize;

    public final boolean showHistoryPhotoButton;

    /**
     * True turns off the three-state mode of check box cells.
     */
    public final boolean checkBoxTwoStateOnlySwitch;

    /**
     * Not set by the constructor; stays null until assigned.
     */
    public View.OnClickListener zoomInOnClickListener;

    public View.OnClickListener zoomOutOnClickListener;

    /**
     * Arguments are positional, with runs of adjacent booleans. The last three are
     * showHistoryPhotoButton, checkBoxTwoStateOnlySwitch and displayWeekNumbers, in that order,
     * and dataItemLongClick comes after photoLimitDate.
     */
    public TableCellCreatorParameters(Context context,
                                      View.OnClickListener dataItemClick,
                                      View.OnClickListener headerClick,
                                      View.OnLongClickListener headerLongClick,
                                      OnTextChanged textCellTextChanged,
                                      OnCheckedChangeListener checkedChangeListener,
                                      OnSelectedChanged selectionChanged,
                                      OnDateTimeChanged dateChanged,
                                      File directory,
                                      boolean onlyNewPhotoCanBeTaken,
                                      Date photoLimitDate,
                                      View.OnLongClickListener dataItemLongClick,
                                      Integer maximumFileSize,
                                      boolean isTableEditMode,
                                      Float columnHeaderTextSize,
                                      boolean showHistoryPhotoButton,
                                      boolean checkBoxTwoStateOnlySwitch,
                                      boolean displayWeekNumbers) {

        // The base keeps the context and the data-item listeners, which TableCellCreator reads
        // from this object.
        super(context, dataItemClick, dataItemLongClick);

        this.textCellTextChanged = textCellTextChanged;
        this.checkedChangeListener = checkedChangeListener;
        this.selectionChanged = selectionChanged;
        this.headerClick = headerClick;
        this.headerLongClick = headerLongClick;
        this.dateChanged = dateChanged;
        this.directory = directory;
        this.onlyNewPhotoCanBeTaken = onlyNewPhotoCanBeTaken;
        this.photoLimitDate = photoLimitDate;
        this.displayWeekNumbers = displayWeekNumbers;
        // Inherited flag, set to true for every object built by this constructor.
        this.isTableView = true;
        this.maximumFileSize = maximumFileSize;
        this.isTableEditMode = isTableEditMode;
        this.columnHeaderTextSize = columnHeaderTextSize;
        this.showHistoryPhotoButton = showHistoryPhotoButton;
        this.checkBoxTwoStateOnlySwitch = checkBoxTwoStateOnlySwitch;
    }
}
