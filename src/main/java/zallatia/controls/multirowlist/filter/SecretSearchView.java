/*
 * Adds a hidden search to a MultiRowList, opened by a two-finger upward swipe. getMotion receives
 * motion events; with exactly two pointers it takes a start Y from events whose action index is 1
 * and the largest Y from the others, and when both are set and start is above stop in value it
 * shows a QuickSearchView, creating it in the list on first use. Text changes in that view are
 * debounced by 1000 ms, then every adapter item is scanned and the ids whose column value contains
 * the lowercased text are sent to handleSecretSearch. The scan passes the current item, row,
 * column and value between steps through fields, so those steps must run in order.
 */
package zallatia.controls.multirowlist.filter;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.Panel;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.data.DataRow;

import java.util.LinkedList;
import java.util.List;

public class SecretSearchView extends Panel {

    // PRIVATE FIELDS
    private static final long TimerValue = 1000;
    /**
     * Columns read when searching: TaskName is tried first, then Context.
     */
    private static final String CONTEXT_COLUMN = "Context";
    private static final String TASK_NAME_COLUMN = "TaskName";

    private Context _context;
    private QuickSearchView _quickSearchView;
    private final Handler _handler = new Handler();
    private final MultiRowList _list;
    private MotionEvent _motionEvent;
    protected InputMethodManager _inputMethodManager;
    /**
     * Y of the event with action index 1; 0 means unset.
     */
    private float _startPosititon;
    /**
     * Largest Y seen from events at other action indexes; 0 means unset.
     */
    private float _stopPosition;
    /**
     * Down time of the last handled two-finger event; a later down time marks a new gesture.
     */
    private long _lastEventTime;
    private int _pointerCount;
    private int _actionIndex;
    private CharSequence _searchedValue;
    private List<DisplayItem> _objectList = new LinkedList<>();
    private DataRow _row;
    private DisplayItem _item;
    private int _columnCount;
    private int _columnId;
    private String _columnValue;
    private int _lastLength;
    /**
     * Replaced by a fresh list in setupList on every motion event and at the start of every search
     * run.
     */
    public List<Integer> _selectedItemIdList;


    /**
     * Order matters: snapshot the items, start a new id list, then load the row, read its value
     * and test it for each item; positions are reset afterwards so the next gesture starts from
     * zero.
     */
    private final Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            getObjectsFromMultiRowList();
            setupList();
            try {
                for (DisplayItem item : _objectList) {
                    // Null items are skipped, and the whole scan matches nothing while no text has
                    // been read.
                    if (item != null && _searchedValue != null) {
                        getItemInfo(item);
                        getColumnValue();

                        if (valuesAreMatching()) {
                            adValueToSelectedItemIdList();
                        }
                    }
                }
                transferListToMultiRowList();
                clearMotionPositions();

            } catch (Exception ex) {
                _handler.removeCallbacks(_runnable);
                ExceptionHandler.handleException(ex);
            }
        }
    };


    public SecretSearchView(Context context, MultiRowList multiRowList) {
        super(context);
        _context = context;
        _list = multiRowList;
    }

    /**
     * Only two-pointer events count; the event time is stored after handling, so isNewEvent
     * compares against the previous gesture.
     */
    public void getMotion(MotionEvent ev) {
        getMotionEventProperties(ev);

        if (isTwoFingerTouch()) {

            getNewMotionPositions();

            if (motionEnded()) {
                handleMotionDirection();
            }
            setEventTime();
        }
    }

    /**
     * Obsługa zmiany warości w Textbox"ie
     */
    protected void handleValueChanged() {

        boolean runImidiatly = true;

        setSearchedValue();

        // The length is compared with _lastLength; when they differ the run is posted 1000 ms
        // later and restarted on each further change, otherwise it runs at once.
        Integer len = _searchedValue != null ? _searchedValue.length() : 0;

        if (_lastLength != len) {
            _handler.removeCallbacks(_runnable);
            _handler.postDelayed(_runnable, TimerValue);

            runImidiatly = false;
        }

        if (runImidiatly)
            _runnable.run();
    }

    private void adValueToSelectedItemIdList() {
        int id = _item.getItemId();
        // Ids of 0 or below are not collected.
        if (id > 0) _selectedItemIdList.add(id);
    }

    /**
     * Sets both positions back to 0, the value motionEnded treats as unset, and empties the item
     * snapshot.
     */
    private void clearMotionPositions() {
        _startPosititon = 0;
        _stopPosition = 0;
        _objectList.clear();
    }

    /**
     * The list is passed as the parent, so the view's filter calls go to it; the text box listener
     * is set to this class's handleValueChanged, and the cancel button is set to hide the view.
     */
    private void createQuickSearch() {
        _quickSearchView = new QuickSearchView(_context, _list);

        _quickSearchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _quickSearchView.setVisibility(View.VISIBLE);


        _list.addView(_quickSearchView);

        _quickSearchView._textBox.setOnValueChanged(new OnValueChanged() {
            @Override
            public void valueChanged() throws Exception {
                handleValueChanged();
            }
        });

        showQuickSearch();
        setupQuickSearchCancelButton();
    }

    private void getActionIndex() {
        _actionIndex = _motionEvent.getActionIndex();
    }

    private int getColumnId() {
        // TaskName --> preferred column
        // Context --> fallback when TaskName is missing
        int id = _row.getColumnId(TASK_NAME_COLUMN);

        // A negative id means the column is absent; the result stays negative when neither column
        // exists.
        if (id < 0) id = _row.getColumnId(CONTEXT_COLUMN);

        return id;
    }

    private void getColumnValue() {
        // With neither preferred column present, the last non-null column wins. _columnValue is
        // null when nothing is read.
        _columnValue = null;
        if (_columnId < 0) {
            // Example: values "A", null, "B" with neither named column give "b", since later
            // non-null values overwrite earlier ones.
            for (int i = 0; i < _columnCount; i++) {
                String tempValue = _row.getValueAsString(i);
                if (tempValue != null) _columnValue = tempValue.toLowerCase();
            }
        } else if (_columnId >= 0) {
            String tempValue = _row.getValueAsString(_columnId);
            if (tempValue != null) _columnValue = tempValue.toLowerCase();
        }
    }

    private void getItemInfo(DisplayItem item) {
        _item = item;
        _row = _item.getDataRow();
        _columnCount = _row.getColumnCount();
        _columnId = getColumnId();
    }

    private void getMotionEvent(MotionEvent ev) {
        _motionEvent = ev;
    }

    private void getMotionEventProperties(MotionEvent ev) {
        getMotionEvent(ev);
        setupList();
        getPointerCount();
        getActionIndex();
    }

    private void getNewMotionPositions() {
        if (isNewEvent()) {
            clearMotionPositions();
        }

        getStartPosition();
        getStopPosition();
    }

    /**
     * Snapshot of every adapter item, each cast to DisplayItem.
     */
    private void getObjectsFromMultiRowList() {
        if (!_objectList.isEmpty()) {
            _objectList.clear();
        }

        DisplayItem object;

        for (int c = 0; c < _list.getCustomAdapter().getCount(); c++) {
            object = (DisplayItem) _list.getCustomAdapter().getItem(c);
            _objectList.add(object);
        }
    }

    private void getPointerCount() {
        _pointerCount = _motionEvent.getPointerCount();
    }

    private void getStartPosition() {
        // Start Y is taken only from events whose action index is 1.
        if (_actionIndex == 1) {
            _startPosititon = _motionEvent.getY();
        }
    }

    private void getStopPosition() {
        // Keeps the maximum Y, e.g. events at 300 then 450 then 400 leave 450.
        if (_motionEvent.getY() > _stopPosition && _actionIndex != 1) {
            _stopPosition = _motionEvent.getY();
        }
    }

    private void handleMotionDirection() {
        // Example: start 600 and stop 400 give 200 > 0, so the search is shown; a downward swipe
        // gives a negative difference and does nothing.
        if (motionUp()) {
            if (_quickSearchView != null) {
                showQuickSearch();
            } else {
                createQuickSearch();
            }
        }
    }

    private void hideQuickSearch() {
        // Clears the search text and hides and disables the view; the list keeps whatever ids it
        // last received.
        _searchedValue = "";
        _quickSearchView.setVisible(false);
        _quickSearchView.setEnabled(false);
    }

    private boolean isNewEvent() {
        long newEventTime = _motionEvent.getDownTime();
        return newEventTime > _lastEventTime;
    }

    private boolean isTwoFingerTouch() {
        return _pointerCount == 2;
    }

    private boolean motionEnded() {
        // Both positions must be above 0, so an event at Y 0 never completes a gesture.
        return _startPosititon > 0 && _stopPosition > 0;
    }

    private boolean motionUp() {
        return _startPosititon - _stopPosition > 0;
    }

    private void setEventTime() {
        _lastEventTime = _motionEvent.getDownTime();
    }

    private void setSearchedValue() {
        String text = _quickSearchView._textBox.getTextValue();
        // When the text is null, the previous search value is kept.
        if (text != null)
            _searchedValue = text.toLowerCase();
    }


    private void setupList() {
        // Called on every motion event and at the start of every search run, so each run starts
        // with an empty id list.
        _selectedItemIdList = new LinkedList<>();
    }

    private void setupQuickSearchCancelButton() {
        ImageButton cancelButton = _quickSearchView.getCancelButton();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    _quickSearchView._textBox.setTextValue("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideQuickSearch();
            }
        });
    }

    private void showQuickSearch() {
        _quickSearchView.setVisible(true);
        _quickSearchView.setEnabled(true);
    }

    private void transferListToMultiRowList() {
        _list.handleSecretSearch(_selectedItemIdList);
    }

    private boolean valuesAreMatching() {
        // Both sides are lowercased, so matching ignores case; empty search text matches every
        // non-null value.
        return _columnValue != null && _columnValue.contains(_searchedValue);
    }
}
