/*
 * Table cell for a list-choice column. It keeps the selected entry ids, shows them as text built
 * by the column, and opens the column's selection dialog when a selected, editable cell is
 * clicked. Each click registers this cell's selection listener on the column and passes its id
 * list before the dialog is shown. The column's change callback is forwarded to the listener set
 * through setSelectedChanged.
 */
package zallatia.controls.table.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;

import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.columns.ChooseFromTheListColumn;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ChooseFromTheListCell extends TableCell {
    /**
     * Prompt shown in an empty editable cell, translated once when the class loads.
     */
    private static final String SelectValueTranslate = Dictionary.getInstance().translate(
            "4e75b579-20a9-4d3e-a992-19fc1e0b2cf3",
            "Wybierz",
            ContextType.UserMessage);
    private final Context _context;
    private final List<Integer> _entryIdCollection = new ArrayList<Integer>();
    private final ChooseFromTheListColumn _columnInfo;
    private View.OnClickListener _onClick;
    private OnSelectedChanged  _selectedChanged;
    private final OnSelectedChanged _onSelectionChanged = new OnSelectedChanged() {

        @Override
        public void selectedChanged() throws Exception {
            handleSelectionChanged();
        }
    };
    /**
     * Listener kliknięcia komórki; wywołuje listener ustawiony przez wywołującego
     * i otwiera okno wyboru z listy.
     */
    private final View.OnClickListener _onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                handleClick(v);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    public ChooseFromTheListCell(Context context, IColumnInfo columnInfo, boolean isTableEditMode) {
        super(context, columnInfo, isTableEditMode);
        _context = context;
        // The cast limits this cell to ChooseFromTheListColumn; any other column type throws
        // ClassCastException during construction.
        _columnInfo = (ChooseFromTheListColumn) columnInfo;
        initialize();
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it bypass setupDisplayValue
     * and leave the shown text stale.
     */
    public List<Integer> getEntryIdCollection() {
        return _entryIdCollection;
    }

    /**
     * Copies into the owned list rather than keeping the caller's list; null just clears the
     * selection. The display text is rebuilt afterwards.
     */
    public void setEntryIdCollection(List<Integer> entryIdCollection) throws Exception {
        _entryIdCollection.clear();

        if (entryIdCollection != null) {
            _entryIdCollection.addAll(entryIdCollection);
        }

        setupDisplayValue();
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClick) {
        // Stores the caller's listener instead of replacing the view's own, which initialize
        // registered and which forwards to this one.
        _onClick = onClick;
    }

    public void setSelectedChanged(OnSelectedChanged value) {
        _selectedChanged = value;
    }

    private void handleClick(View v) throws Exception {
        if (_onClick != null) {
            _onClick.onClick(v);
        }

        // Clicking an unselected or read-only cell only notifies the caller's listener.
        if (!isReadOnly() && isSelected()) {
            _columnInfo.setSelectedChanged(_onSelectionChanged);
            _columnInfo.setSelectedItems(_entryIdCollection);
            _columnInfo.showDialog(_context);
        }
    }

    private void handleSelectionChanged() throws Exception {
        if (_selectedChanged != null) {
            _selectedChanged.selectedChanged();
        }
    }

    private void initialize() {
        _columnInfo.setSelectedChanged(_onSelectionChanged);
        super.setOnClickListener(_onClickListener);
    }

    private void setupDisplayValue() throws Exception {
        // Ids present give text built by the column; an empty, editable cell gets the select
        // prompt; an empty, read-only cell gets an empty string.
        if (!_entryIdCollection.isEmpty()) {
            SpannableStringBuilder displayNameBuilder = _columnInfo.buildDisplayValue(_entryIdCollection);
            setDisplayValue(displayNameBuilder);

        } else if (_columnInfo.isEditable()) {
            setDisplayValue(SelectValueTranslate);

        } else {
            setDisplayValue("");
        }
    }
}
