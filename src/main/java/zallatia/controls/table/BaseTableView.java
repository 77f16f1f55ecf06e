/*
 * Shows a two-dimensional table in a ViewGroup. It has a fixed corner cell, a frozen header row, a
 * frozen header column and a scrolling body, and only the cells that fit in the viewport get
 * views. onMeasure loads column widths and row heights from the adapter into _widths and _heights,
 * where slot 0 is the header. onLayout rebuilds every cell from _firstRow/_firstColumn and the
 * in-cell offsets _scrollX/_scrollY. Drags and Flinger frames both go through scrollBy, which adds
 * or drops whole rows and columns at the edges and then repositions all cells. Views that leave
 * are pooled in Recycler by their type tag and handed back to the adapter by makeView.
 */
package zallatia.controls.table;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.OnOrientationChanged;
import zallatia.controls.EmptyView;
import zallatia.controls.R;
import zallatia.controls.table.adapter.TableAdapter;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.table.adapter.TableViewAdapterParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cells come from the adapter by (row, column), where -1 stands for the header: (-1, i) is a
 * header-row cell, (i, -1) a header-column cell and (-1, -1) the corner head cell.
 */
public class BaseTableView extends ViewGroup
{

    /**
     * Axis that the current drag is locked to. None means no axis has been chosen yet, so moves do
     * not scroll and a fling on release keeps both velocity components.
     */
    private enum MovementDirection
    {
        None,
        Horizontal,
        Vertical
    }

    /**
     * Supports use logical scale in table.
     */
    private boolean _useScaleGestures;
    /**
     * Events for logical scale in table.
     */
    private ScaleGestureDetector _scaleGestureDetector;
    /**
     * Events for logical scale in table.
     */
    private OnScaleChanged _onScaleChanged;
    /**
     * Simulate the debounce.
     */
    private Timer _onScaleTimer;

    /**
     * Table adapter observer.
     */
    protected TableAdapterDataSetObserver _tableAdapterDataSetObserver;
    /**
     * Indicates whether lack of scale event
     */
    protected boolean _checkEvents = true;
    /**
     * Runnable for unlock onTouchEvents
     */
    private final Runnable _runnable = new Runnable()
    {

        // Posted with a delay by onTouchEvent; setting the flag back lets touch scrolling resume
        // after a pinch.
        @Override
        public void run()
        {
            _checkEvents = true;
        }
    };
    /**
     * @see OnTableDraw
     */
    private OnTableDraw _onTableDraw;
    /**
     * Movement direction.
     */
    private MovementDirection _moveDirection = MovementDirection.None;
    /**
     * Number of columns for the table.
     */
    protected int _columnCount = -1;
    /**
     * Table adapter columns.
     */
    protected List<IColumnInfo> _columns = new ArrayList<IColumnInfo>();
    /**
     * Table height.
     */
    protected int _heightsSum = -1;
    /**
     * Number of row for the table.
     */
    protected int _rowCount = -1;
    /**
     * Indicates whether the list records count is shown.
     */
    protected boolean _showListRecordCount = true;
    /**
     * Table width.
     */
    protected int _widthsSum = -1;


    /**
     * Fired if the applications orientation was changed.
     */
    private OnOrientationChanged _onOrientationChanged = new OnOrientationChanged()
    {

        // Only raises a flag; the next onMeasure sees it and reloads both widths and heights from
        // the adapter.
        @Override
        public void orientationChanged(int orientation)
        {
            _orientationChanged = true;
        }
    };
    /**
     * Indicates whether table configuration was changed (e.g. orientation change).
     */
    private boolean _orientationChanged;
    /**
     * Indicates whether the height of table view was changed.
     */
    private boolean _heightChanged;
    /**
     * Height of the table employed as an argument of column and row heights calculation.
     */
    private int _tableHeightForCalculation;
    /**
     * Indicates whether the left shadow is always shown.
     */
    private boolean _showAlwaysLeftShadow;

    /**
     * Only stored and returned through the getter and setter; nothing in this class reads it.
     */
    protected boolean _isEditMode;

    /**
     * Data index (0-based, headers excluded) of the first body row that has views; its height
     * lives at _heights[_firstRow + 1].
     */
    protected int _firstRow;
    /**
     * Data index of the first body column that has views; its width lives at _widths[_firstColumn
     * + 1].
     */
    protected int _firstColumn;

    /**
     * Row heights where index 0 is the header row and index i + 1 is data row i, so the length is
     * row count + 1.
     */
    protected int[] _heights;
    /**
     * Column widths laid out like _heights: index 0 is the header column and index j + 1 is data
     * column j.
     */
    protected int[] _widths;

    /**
     * Space kept free below the table; onLayout subtracts it from the viewport height. It starts
     * as the view's bottom padding.
     */
    private int _bottomPadding;
    private boolean _isFirstRowFrozen;
    /**
     * Pixel offset into the first visible column, not the total scroll; getActualScrollX adds the
     * widths of the columns before it.
     */
    protected int _scrollX;
    /**
     * Pixel offset into the first visible row; getActualScrollY adds the heights of the rows
     * before it.
     */
    protected int _scrollY;
    protected View _headView;
    /**
     * Header-row cells of the visible columns, in column order; its size is the visible column
     * count, which the add and remove helpers rely on.
     */
    protected List<View> _rowViewList;
    /**
     * Header-column cells of the visible rows, in row order; its size is the visible row count.
     */
    protected List<View> _columnViewList;
    /**
     * One list per visible row, each holding one cell per visible column, kept in step with both
     * header lists so that the same positions line up.
     */
    protected List<List<View>> _bodyViewTable;

    /**
     * Used for the scale detector and styled attributes, and cast to Activity in handleOnScale.
     */
    private Context _context;

    /**
     * Viewport size set in onLayout; the height excludes the bottom padding.
     */
    protected int _height;
    protected int _width;
    /**
     * onLayout rebuilds the cells only when this flag or the framework's changed flag is set, and
     * clears it first.
     */
    protected boolean _needRelayout;

    protected TableViewAdapter _adapter;

    /**
     * Order is left, top, right, bottom; shadowsVisibility relies on that order when it picks each
     * shadow's remaining distance.
     */
    protected final ImageView[] _shadows;
    /**
     * Shadow thickness in pixels, also the scroll distance over which a shadow fades from
     * invisible to opaque.
     */
    protected final int _shadowSize;

    protected final Flinger _flinger;

    protected int _touchSlop;
    /**
     * Last raw screen coordinate seen. Raw values are used so the table's own movement under the
     * finger does not change the deltas.
     */
    protected int _currentX;
    protected int _currentY;

    /**
     * Fling velocity bounds in pixels per second from the system configuration; below the minimum
     * a release does not fling.
     */
    protected final int _minimumVelocity;
    protected final int _maximumVelocity;

    /**
     * When false, the next removeAllViews discards the children instead of pooling them and then
     * sets this back to true; initializeRecycler clears it after emptying the recycler.
     */
    protected boolean _canRecycleItems = true;
    /**
     * Pool of detached cell views, keyed by the adapter's item view type.
     */
    protected Recycler _recycler;
    protected VelocityTracker _velocityTracker;
    /**
     * Shown under the header row in place of body cells when the adapter has no rows.
     */
    protected View _emptyView;

    /**
     * Runs a fling by reposting itself each frame. The scroller works in absolute scroll positions
     * from getActualScrollX/Y, while scrollBy applies deltas.
     */
    protected class Flinger implements Runnable
    {

        private final Scroller scroller;
        private int lastX;
        private int lastY;

        Flinger(Context context)
        {
            scroller = new Scroller(context);
        }

        @Override
        public void run()
        {
            // A finished scroller releases the axis lock so the next drag can choose a new one.
            if (scroller.isFinished())
            {
                _moveDirection = MovementDirection.None;
                return;
            }

            // Advances the animation to the current time; it returns false once the animation has
            // ended.
            boolean more = scroller.computeScrollOffset();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            // The scroller reports absolute positions, but scrollBy takes deltas. Only the change
            // since the previous frame is applied, as current minus last.
            int diffX = x - lastX;
            int diffY = y - lastY;

            // lastX/lastY move only when something was applied, so a zero step does not lose a
            // fractional position.
            if (diffX != 0 || diffY != 0)
            {
                scrollBy(diffX, diffY);
                lastX = x;
                lastY = y;
            }

            // Reposts for the next frame while the animation still runs; otherwise it unlocks the
            // axis.
            if (more && !scroller.isFinished())
            {
                post(this);
            }
            else
            {
                _moveDirection = MovementDirection.None;
            }
        }

        /**
         * Stops the animation and unlocks the axis. It does nothing when the fling has already
         * ended; callers also remove the posted runnable.
         */
        void forceFinished()
        {
            if (!scroller.isFinished())
            {
                scroller.forceFinished(true);
                _moveDirection = MovementDirection.None;
            }
        }

        boolean isFinished()
        {
            return scroller.isFinished();
        }

        /**
         * Velocities are negated because a finger moving right, with positive velocity, must lower
         * the scroll position. Bounds run from 0 to the maxima from getMaxScrollX/Y, and
         * lastX/lastY start at the initial position so the first frame yields a delta.
         */
        void start(int initX, int initY, int initialVelocityX, int initialVelocityY, int maxX, int maxY)
        {
            scroller.fling(initX, initY, -initialVelocityX, -initialVelocityY, 0, maxX, 0, maxY);
            lastX = initX;
            lastY = initY;
            post(this);
        }
    }

    /**
     * Table adapter observer.
     *
     */
    private class TableAdapterDataSetObserver extends DataSetObserver
    {

        /**
         * A data change marks the table for a full rebuild; requestLayout also runs onMeasure,
         * which reloads sizes when counts changed.
         */
        @Override
        public void onChanged()
        {
            _needRelayout = true;
            requestLayout();
        }

        @Override
        public void onInvalidated()
        {
        }

    }

    /**
     * Simple scale gesture detector.
     *
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {

        /**
         * Fires only when a scale listener is set. Clearing _checkEvents makes onTouchEvent stop
         * scrolling during the pinch. A factor above 1 means the fingers spread apart (zoom in),
         * and exactly 1 reports nothing. Returning true tells the detector that this step was
         * consumed.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if (_onScaleChanged != null)
            {
                _checkEvents = false;

                float scaleFactor = detector.getScaleFactor();
                if (scaleFactor != 1.0f)
                {
                    final boolean zoomIn = scaleFactor > 1.0f;
                    handleOnScale(zoomIn);
                }
            }
            return true;
        }

    }

    /**
     * Delegates to the two-argument constructor with no attributes.
     */
    public BaseTableView(Context context)
    {
        this(context, null);
        _isFirstRowFrozen = false;
    }

    /**
     * Registers for orientation callbacks when the context implements IActivity. It also builds
     * the four shadows in left, top, right, bottom order and reads the touch slop and fling limits
     * from the system configuration.
     */
    public BaseTableView(Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        if (context instanceof IActivity)
        {
            IActivity activity = (IActivity)context;
            activity.setOnOrientationChanged(_onOrientationChanged);
        }
        _firstRow = 0;
        _firstColumn = 0;

        _bottomPadding = getPaddingBottom();
        _isFirstRowFrozen = false;

        _scrollX = 0;
        _scrollY = 0;

        _headView = null;
        _rowViewList = new ArrayList<View>();
        _columnViewList = new ArrayList<View>();
        _bodyViewTable = new ArrayList<List<View>>();

        _needRelayout = true;

        _shadows = new ImageView[4];
        _shadows[0] = new ImageView(context);
        _shadows[0].setImageResource(R.drawable.shadow_left);
        _shadows[1] = new ImageView(context);
        _shadows[1].setImageResource(R.drawable.shadow_top);
        _shadows[2] = new ImageView(context);
        _shadows[2].setImageResource(R.drawable.shadow_right);
        _shadows[3] = new ImageView(context);
        _shadows[3].setImageResource(R.drawable.shadow_bottom);
        _shadowSize = getResources().getDimensionPixelSize(R.dimen.shadow_size);

        _flinger = new Flinger(context);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        _touchSlop = configuration.getScaledTouchSlop();
        _minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        _maximumVelocity = configuration.getScaledMaximumFlingVelocity();

        _emptyView = new EmptyView(context);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Cached total height including the header row; -1 marks it stale, and
     * recalculateWidthsAndHeights resets it to -1 when it reloads heights. Example: heights {40,
     * 30, 30} give 100.
     */
    protected int getHeightsSum()
    {
        if (_heightsSum == -1)
        {
            _heightsSum = sumArray(_heights);
        }
        return _heightsSum;
    }

    /**
     * Cached total width including the header column, recomputed when the cache is -1. onMeasure
     * also sets it directly after stretching columns.
     */
    protected int getWidthsSum()
    {
        if (_widthsSum == -1)
        {
            _widthsSum = sumArray(_widths);
        }
        return _widthsSum;
    }

    /**
     * Returns proper scrollX.
     */
    public int getActualScrollX()
    {
        // Adds the widths of the columns before _firstColumn (slots 1 to _firstColumn) to the
        // in-cell offset; the frozen header is excluded. Example: widths {50, 100, 120, 80},
        // _firstColumn 2, _scrollX 30 give 100 + 120 + 30 = 250.
        return _scrollX + sumArray(_widths, 1, _firstColumn);
    }

    /**
     * Returns proper scrollY.
     */
    public int getActualScrollY()
    {
        // Same as getActualScrollY's horizontal twin: row heights from slot 1 up to _firstRow plus
        // the in-row offset.
        return _scrollY + sumArray(_heights, 1, _firstRow);
    }

    public TableAdapter getAdapter()
    {
        return _adapter;
    }

    /**
     * A previous adapter is unregistered, the cells are cleared and the position is reset to the
     * top-left corner. The new adapter is used without a null check, gets a fresh observer, and
     * sizes the recycler by its view type count.
     */
    public void setAdapter(TableViewAdapter adapter)
    {
        if (_adapter != null)
        {
            _adapter.unregisterDataSetObserver(_tableAdapterDataSetObserver);
            resetTable();
            _firstRow = 0;
            _firstColumn = 0;
            _scrollX = 0;
            _scrollY = 0;
        }
        _adapter = adapter;
        _tableAdapterDataSetObserver = new TableAdapterDataSetObserver();
        _adapter.registerDataSetObserver(_tableAdapterDataSetObserver);
        initializeRecycler();
        _needRelayout = true;
        requestLayout();
    }

    /**
     * Rebuilds the shared _columns list on every call, frozen columns first, then unfrozen.
     * Callers get the same list instance, which the next call clears. The list is empty without an
     * adapter or parameters.
     */
    public List<IColumnInfo> getColumns()
    {
        _columns.clear();
        if (_adapter != null)
        {
            TableViewAdapterParameter parameters = _adapter.getParameters();
            if (parameters != null)
            {
                _columns.addAll(parameters.frozenColumns);
                _columns.addAll(parameters.unfrozenColumns);
            }
        }
        return _columns;
    }

    public int getFirstColumn()
    {
        return _firstColumn;
    }

    /**
     * Only stores the index; it neither clamps it nor rebuilds views, so cells follow it at the
     * next rebuilding layout.
     */
    public void setFirstColumn(int value)
    {
        _firstColumn = value;
    }

    public int getFirstRow()
    {
        return _firstRow;
    }

    public View getHeadView()
    {
        return _headView;
    }

    public boolean getIsEditMode()
    {
        return _isEditMode;
    }

    public void setIsEditMode(boolean value)
    {
        _isEditMode = value;
    }

    public int getRawScrollX()
    {
        return _scrollX;
    }

    public int getRawScrollY()
    {
        return _scrollY;
    }

    public List<View> getRowViewList()
    {
        return _rowViewList;
    }

    /**
     * Returns 0 when no adapter is set.
     */
    public int getRowsAmount()
    {
        return _adapter != null ? _adapter.getRowCount() : 0;
    }

    public boolean getShowListRecordsCount()
    {
        return _showListRecordCount;
    }

    public void setShowListRecordsCount(boolean value)
    {
        _showListRecordCount = value;
    }

    public int getTableHeightForCalculation()
    {
        return _tableHeightForCalculation;
    }

    public int getTableScrollX()
    {
        return _scrollX;
    }

    /**
     * Needs an adapter. The first call creates the recycler. Later calls empty it and only ever
     * grow its type count, never shrink it. Clearing _canRecycleItems makes the next
     * removeAllViews drop the current children instead of pooling them in the freshly cleared
     * recycler.
     */
    public void initializeRecycler()
    {
        int viewTypeCount = _adapter.getViewTypeCount();
        if (_recycler == null)
        {
            _recycler = new Recycler(viewTypeCount);
        }
        else
        {
            _recycler.clear();
            int currentViewTypeCount = _recycler.getViewTypeCount();
            if (viewTypeCount > currentViewTypeCount)
            {
                _recycler.resize(viewTypeCount);
            }
        }
        _canRecycleItems = false;
    }

    /**
     * Forces layout.
     */
    public void invokeRelayout()
    {
        // Only sets the flag; it does not request a layout, so the rebuild waits for the next
        // layout pass.
        _needRelayout = true;
    }

    public boolean isUseScaleGestures()
    {
        return _useScaleGestures;
    }

    /**
     * Enables logical scale.
     *
     * @param value value.
     */
    public void setUseScaleGestures(boolean value)
    {
        // The detector is created once, on first enable, and kept when scaling is switched off.
        _useScaleGestures = value;
        if (_useScaleGestures && _scaleGestureDetector == null)
        {
            _scaleGestureDetector = new ScaleGestureDetector(_context, new ScaleListener());
        }
    }

    /**
     * While a pinch is in progress nothing is intercepted. A down is never intercepted, so
     * children still get taps. A move is taken over only once it passes the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean flag = false;
        if (_useScaleGestures)
        {
            flag = _scaleGestureDetector.isInProgress();
        }
        if (!flag)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    _currentX = (int)ev.getRawX();
                    _currentY = (int)ev.getRawY();
                    // A touch stops a running fling at once; the tracker is cleared so the fling's
                    // old samples do not feed the next release velocity.
                    if (!_flinger.isFinished())
                    {
                        _flinger.forceFinished();
                        removeCallbacks(_flinger);
                        if (_velocityTracker != null)
                        {
                            _velocityTracker.clear();
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    int currentX = (int)ev.getRawX();
                    int currentY = (int)ev.getRawY();
                    int dx = Math.abs(_currentX - currentX);
                    int dy = Math.abs(_currentY - currentY);
                    // Interception starts only once the finger passes the touch slop. The first
                    // such move locks the axis to the larger delta. It goes back to None when the
                    // flinger ends, or on release without a fling.
                    if (dx > _touchSlop || dy > _touchSlop)
                    {
                        flag = true;
                        if (_moveDirection.equals(MovementDirection.None))
                        {
                            _moveDirection = dx > dy ? MovementDirection.Horizontal : MovementDirection.Vertical;
                        }
                    }
                    break;
            }
        }
        return flag;
    }

    /**
     * The scale detector sees every event first. Returning true keeps the rest of the gesture
     * coming here, even when scrolling is locked during a pinch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        handleScaleGesture(ev);
        if (_checkEvents) // We must check this variable for scale support.
        {
            // The tracker is obtained lazily and released only on a release that does not start a
            // fling.
            if (_velocityTracker == null)
            {
                _velocityTracker = VelocityTracker.obtain();
            }
            _velocityTracker.addMovement(ev);
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (!_flinger.isFinished())
                    {
                        _flinger.forceFinished();
                        removeCallbacks(_flinger);
                    }

                    _currentX = (int)ev.getRawX();
                    _currentY = (int)ev.getRawY();
                    break;

                // Velocity is measured in pixels per second, capped at the maximum, and the axis
                // that is not locked is zeroed. Example: with a horizontal lock, vx = -900 and vy
                // = 200 become a fling of -900 on x only, if 900 exceeds the minimum.
                case MotionEvent.ACTION_UP:
                    VelocityTracker tracker = _velocityTracker;
                    tracker.computeCurrentVelocity(1000, _maximumVelocity);
                    int initialXVelocity = (int)tracker.getXVelocity();
                    int initialYVelocity = (int)tracker.getYVelocity();

                    if (_moveDirection.equals(MovementDirection.Horizontal))
                    {
                        initialYVelocity = 0;
                    }
                    else if (_moveDirection.equals((MovementDirection.Vertical)))
                    {
                        initialXVelocity = 0;
                    }

                    if (Math.abs(initialXVelocity) > _minimumVelocity || Math.abs(initialYVelocity) > _minimumVelocity)
                    {
                        // The fling starts from the absolute scroll position, so the scroller's
                        // 0-to-max bounds match the table's scroll range.
                        _flinger.start(getActualScrollX(), getActualScrollY(), initialXVelocity,
                                       initialYVelocity, getMaxScrollX(), getMaxScrollY());
                    }
                    else
                    {
                        if (_velocityTracker != null)
                        {
                            _velocityTracker.recycle();
                            _velocityTracker = null;
                        }
                        // Resetting the axis lets the next drag choose its axis afresh.
                        _moveDirection = MovementDirection.None;
                    }
                    break;

                // Moves scroll only after interception has locked an axis. The delta is previous
                // minus current, so a finger moving left by 10 px gives +10 and reveals columns
                // further right.
                case MotionEvent.ACTION_MOVE:
                    if (!_moveDirection.equals(MovementDirection.None))
                    {
                        int x = (int)ev.getRawX();
                        int y = (int)ev.getRawY();
                        int diffXOffset = _currentX - x;
                        int diffYOffset = _currentY - y;
                        _currentX = x;
                        _currentY = y;
                        if (_moveDirection.equals(MovementDirection.Vertical))
                        {
                            scrollBy(0, diffYOffset);
                        }
                        else
                        {
                            scrollBy(diffXOffset, 0);
                        }
                    }
                    break;
            }
        }
        else
        {
            // We must unlock onTouchEvents in this case.
            removeCallbacks(_runnable);
            // Each event that arrives while locked reposts the unlock, so scrolling resumes only
            // 500 ms after the last such event.
            postDelayed(_runnable, 500);
        }
        return true;
    }

    /**
     * Hook run at the end of every rebuilding onLayout, even when there is no adapter.
     */
    protected void afterLayout()
    {
    }

    /**
     * Hook run after the viewport size is set and before any cell is created, only when an adapter
     * exists.
     */
    protected void beforeLayout()
    {
    }

    /**
     * Sums count elements starting at firstIndex, clamped to the array end; a count of zero or
     * less gives 0. Example: {50, 100, 120, 80} with (1, 2) gives 220, and with (3, 5) gives 80.
     */
    protected int sumArray(int[] array, int firstIndex, int count)
    {
        int sum = 0;
        int min = Math.min(count + firstIndex, array.length);
        for (int i = firstIndex; i < min; i++)
        {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Needs an adapter. The adapter is asked for index -1 for the header size, which is stored in
     * slot 0. Widths reload on the first call, a column count change, the adapter's recalculate
     * flag or an orientation change. Heights also reload when the measured height changed.
     */
    public void recalculateWidthsAndHeights()
    {
        int prevRowCount = _rowCount;
        int prevColumnCount = _columnCount;
        // Cache the row and column count to use them in a complex comparison in the code below.
        _rowCount = _adapter.getRowCount();
        _columnCount = _adapter.getColumnCount();

        // A new widths array replaces any columns that onMeasure stretched, so stretching is
        // applied afresh to the adapter's widths.
        if (prevColumnCount != _columnCount || _adapter.hasRecalculateWidth() || _widths == null || _orientationChanged)
        {
            _widthsSum = -1;
            _widths = new int[_columnCount + 1];
            for (int i = -1; i < _columnCount; i++)
            {
                _widths[i + 1] = _adapter.getWidth(i);
            }
        }
        if (prevRowCount != _rowCount || _heights == null || _heightChanged || _orientationChanged)
        {
            _heightsSum = -1;
            // The heights array is reused when its length still fits; every slot is overwritten
            // either way.
            if (_heights == null || _heights.length != _rowCount + 1)
            {
                _heights = new int[_rowCount + 1];
            }
            for (int i = -1; i < _rowCount; i++)
            {
                _heights[i + 1] = _adapter.getHeight(i);
            }
        }
        // Flags are cleared so that later measure passes reload sizes only on fresh changes.
        _heightChanged = false;
        _orientationChanged = false;
        _adapter.clearRecalculateWidth();
    }

    /**
     * Notifies the table adapter about data changes.
     */
    public void refreshAdapter()
    {
        // The notification reaches the registered observer, which marks the table for a full
        // rebuild.
        if (_adapter != null)
        {
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only children with a type tag other than -1 are pooled; shadows and the empty view carry no
     * tag and are skipped. When _canRecycleItems is false, this pass pools nothing and then sets
     * the flag back to true.
     */
    @Override
    public void removeAllViews()
    {
        if (_canRecycleItems)
        {
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);
                Integer viewType = (Integer)child.getTag(R.id.tag_type_view);
                if (viewType != null && !viewType.equals(-1))
                {
                    _recycler.addRecycledView(child, viewType);
                }
            }
        }
        else
        {
            _canRecycleItems = true;
        }
        super.removeAllViews();
    }

    @Override
    public void removeView(View view)
    {
        super.removeView(view);
        // The tag is unboxed directly, so this expects views made by makeView; a view without the
        // tag would throw on unboxing. Type -1 views are dropped rather than pooled.
        int typeView = (Integer)view.getTag(R.id.tag_type_view);
        if (typeView != -1)
        {
            _recycler.addRecycledView(view, typeView);
        }
    }

    /**
     * Returns views to recycler bin and optionally sets the table to its starting position.
     *
     * @param isMoveToFirst
     */
    public void resetTableSettings(boolean isMoveToFirst)
    {
        // Returns the current cells to the pool through resetTable. Without isMoveToFirst it keeps
        // the first indices and offsets for the next layout.
        resetTable();
        if (isMoveToFirst)
        {
            _firstRow = 0;
            _firstColumn = 0;
            _scrollX = 0;
            _scrollY = 0;
        }
    }

    /**
     * Applies a delta to the in-cell offsets, clamps them to the table's bounds, and then moves
     * _firstColumn/_firstRow across any cell that has fully left view. It then adds or drops edge
     * columns and rows so the viewport stays covered, and repositions every cell.
     */
    @Override
    public void scrollBy(int x, int y)
    {
        _scrollX += x;
        _scrollY += y;
        // A negative offset may not pass the start of the table: at most the width of the columns
        // before _firstColumn. A positive offset stops when the last column's right edge meets the
        // viewport. Example: widths {50, 100, 120, 80}, _firstColumn 0, _width 200 give a maximum
        // of 300 + 50 - 200 = 150.
        if (_scrollX < 0)
        {
            _scrollX = Math.max(_scrollX, -sumArray(_widths, 1, _firstColumn));
        }
        else if (_scrollX > 0)
        {
            _scrollX = Math.min(_scrollX, sumArray(_widths, _firstColumn + 1, _columnCount - _firstColumn) + _widths[0] - _width);
        }
        // Vertically the maximum is held at 0 or more, so a table shorter than the viewport gets
        // no downward scroll.
        if (_scrollY < 0)
        {
            _scrollY = Math.max(_scrollY, -sumArray(_heights, 1, _firstRow));
        }
        else if (_scrollY > 0)
        {
            _scrollY = Math.min(_scrollY, Math.max(0, sumArray(_heights, _firstRow + 1, _rowCount - _firstRow) + _heights[0] - _height));
        }

        // Each column narrower than the offset has fully left view; its views are removed and its
        // width is moved out of the offset. Example: _scrollX 130 with first column width 100
        // leaves _scrollX 30 and _firstColumn + 1. Columns are then added on the right until the
        // filled width reaches the viewport.
        if (_scrollX > 0)
        {
            while (_widths[_firstColumn + 1] < _scrollX)
            {
                // The header row can be empty when no columns were built; the index still advances
                // so that the offset stays consistent.
                if (!_rowViewList.isEmpty())
                {
                    removeLeft();
                }
                _scrollX -= _widths[_firstColumn + 1];
                _firstColumn++;
            }
            while (getFilledWidth() < _width)
            {
                addRight();
            }
        }
        else if (_scrollX < 0)
        {
            // When scrolling back, right columns are dropped first while the viewport would stay
            // filled without them. Left columns are then added until the offset is not negative.
            // Example: _scrollX -30 with an added column 120 wide gives _scrollX 90.
            while (!_rowViewList.isEmpty() && getFilledWidth() - _widths[_firstColumn + _rowViewList.size()] >= _width)
            {
                removeRight();
            }
            while (_scrollX < 0)
            {
                addLeft();
                _firstColumn--;
                _scrollX += _widths[_firstColumn + 1];
            }
        }

        // Same row logic as for columns: rows fully above the viewport are dropped and rows are
        // added at the bottom until the filled height covers the viewport.
        if (_scrollY > 0)
        {
            while (_heights[_firstRow + 1] < _scrollY)
            {
                if (!_columnViewList.isEmpty())
                {
                    removeTop();
                }
                _scrollY -= _heights[_firstRow + 1];
                _firstRow++;
            }
            while (getFilledHeight() < _height)
            {
                addBottom();
            }
        }
        else if (_scrollY < 0)
        {
            // Bottom rows not needed to fill the viewport are dropped before rows are added at the
            // top to absorb the negative offset.
            while (!_columnViewList.isEmpty() && getFilledHeight() - _heights[_firstRow + _columnViewList.size()] >= _height)
            {
                removeBottom();
            }
            while (_scrollY < 0)
            {
                addTop();
                _firstRow--;
                _scrollY += _heights[_firstRow + 1];
            }
        }
        // New cells have been measured but not placed, so every cell is laid out from the updated
        // offsets; shadows and scrollbars follow.
        repositionViews();
        shadowsVisibility();
        awakenScrollBars();
    }

    /**
     * Disabled.
     */
    @Override
    public void scrollTo(int x, int y)
    {
    }

    public void setBottomPadding(int bottomPadding)
    {
        _bottomPadding = bottomPadding;
    }

    public void setFirstRowFrozen(boolean isFrozen)
    {
        _isFirstRowFrozen = isFrozen;
    }

    public void setOnScaleChanged(OnScaleChanged onScaleChanged)
    {
        _onScaleChanged = onScaleChanged;
    }

    public void setOnTableDraw(OnTableDraw onTableDraw)
    {
        _onTableDraw = onTableDraw;
    }

    public void setScrollXValue(int scrollX)
    {
        _scrollX = scrollX;
    }

    public void setShowAlwaysLeftShadow(boolean showAlwaysLeftShadow)
    {
        _showAlwaysLeftShadow = showAlwaysLeftShadow;
    }

    /**
     * Enables scrolling bars on table.
     *
     * @param showScrollbars
     */
    public void setShowScrollbars(boolean showScrollbars)
    {
        // Clearing will-not-draw lets the view's own draw pass, which paints scrollbars, run. The
        // styled array is recycled even if scrollbar initialization throws.
        if (showScrollbars)
        {
            setWillNotDraw(false);
            TypedArray a = _context.obtainStyledAttributes(R.styleable.View);
            try
            {
                initializeScrollbars(a);
            }
            finally
            {
                if (a != null)
                {
                    a.recycle();
                }
            }
            setHorizontalScrollBarEnabled(true);
            setVerticalScrollBarEnabled(true);
            setVerticalScrollbarPosition(SCROLLBAR_POSITION_RIGHT);
        }
        else
        {
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
        }
    }

    /**
     * Calculates the right offset.
     *
     * @param start start index
     * @param array sizes of rows/columns
     * @param availableSpace space to fill with views
     * @param wasStart was first visible row/column
     * @param isWidth if true generate width, otherwise generate height
     * @return new offset
     */
    protected int calculateValue(int start, int[] array, int availableSpace, boolean wasStart, boolean isWidth)
    {
        // Sums the sizes from start to the array end, shifted by one for widths to skip the header
        // slot. It then steps the index back while the sum is below availableSpace, adding each
        // stepped-over size. With wasStart, a step that still leaves the sum short is undone, so
        // the same size is added again on the next pass. Example without wasStart: heights {10,
        // 20, 30}, start 2, space 50 give 30, then index 1 and a sum of 50, which returns 1.
        int id = start;
        int length = array.length;
        int sum = sumArrayElements(array, start + (isWidth ? 1 : 0), length);

        while (sum < availableSpace && id > 0 && id <= length)
        {
            id--;
            sum += array[id];
            if (wasStart && sum < availableSpace)
            {
                id++;
            }
        }
        return id;
    }

    /**
     * Shortcut for widths with wasStart set.
     */
    protected int calculateValue(int start, int[] array, int availableSpace)
    {
        return calculateValue(start, array, availableSpace, true, true);
    }

    /**
     * Scrollbar range is the viewport width, so the thumb length is the visible share of the
     * scrollable columns times the scrollable track. Example: _width 400, header 100, total 1000
     * give 300 / 900 × 300 = 100.
     */
    @Override
    protected int computeHorizontalScrollExtent()
    {
        float visibleViewSize = _width - _widths[0];
        float contentSize = getWidthsSum() - _widths[0];
        float percentageOfVisibleView = visibleViewSize / contentSize;
        return Math.round(percentageOfVisibleView * visibleViewSize);
    }

    /**
     * Fraction scrolled times the free track, shifted by the header width so the thumb runs beside
     * the frozen column, plus half the scrollbar height. Example: max scroll 600, actual 300,
     * track 400 - 100 - 100 = 200 give 100 + 100 plus half the bar height.
     */
    @Override
    protected int computeHorizontalScrollOffset()
    {
        float maxScrollX = getWidthsSum() - _width;
        float percentageOfViewScrolled = getActualScrollX() / maxScrollX;
        int maxHorizontalScrollOffset = _width - _widths[0] - computeHorizontalScrollExtent();
        return _widths[0] + Math.round(maxHorizontalScrollOffset * percentageOfViewScrolled) + getHorizontalScrollbarHeight() / 2;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return _width;
    }

    /**
     * Vertical twin of the horizontal extent: the visible share of the scrollable rows times the
     * track below the header row.
     */
    @Override
    protected int computeVerticalScrollExtent()
    {
        float visibleViewSize = _height - _heights[0];
        float contentSize = getHeightsSum() - _heights[0];
        float percentageOfVisibleView = visibleViewSize / contentSize;
        return Math.round(percentageOfVisibleView * visibleViewSize);
    }

    /**
     * Fraction of vertical scroll times the free track, offset by the header row's height.
     */
    @Override
    protected int computeVerticalScrollOffset()
    {
        float maxScrollY = getHeightsSum() - _height;
        float percentageOfViewScrolled = getActualScrollY() / maxScrollY;
        int maxHorizontalScrollOffset = _height - _heights[0] - computeVerticalScrollExtent();
        return _heights[0] + Math.round(maxHorizontalScrollOffset * percentageOfViewScrolled);
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return _height;
    }

    /**
     * The table-draw callback paints over the children, after they have been drawn.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (_onTableDraw != null)
        {
            _onTableDraw.onDraw(canvas);
        }
    }

    /**
     * Both flags are set so the next layout rebuilds the cells and the next measure reloads sizes.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        _needRelayout = true;
        _orientationChanged = true;
    }

    /**
     * Stops any fling and empties the recycler, dropping pooled views; with no adapter the
     * recycler is left alone.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        _flinger.forceFinished();
        if (_adapter != null)
        {
            initializeRecycler();
        }
    }

    /**
     * A rebuild first returns the current cells to the pool, so makeView can reuse them. The
     * shadows are added first and so sit at the end of the child list; cells are later inserted
     * below them. Each loop stops once a cell's leading edge reaches the viewport edge. Example:
     * _width 300, widths {80, 100, 100, 100}, _scrollX 30 place columns at 50, 150 and 250, and
     * then stop.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (_needRelayout || changed)
        {
            _needRelayout = false;

            resetTable();
            if (_adapter != null)
            {
                _width = r - l;
                _height = b - t - _bottomPadding;
                beforeLayout();

                // Shadows are clipped to the content when the table is smaller than the viewport,
                // so the right and bottom shadows hug the last column and row.
                int rSide = Math.min(_width, getWidthsSum());
                int bSide = Math.min(_height, getHeightsSum());
                addShadow(_shadows[0], _widths[0], 0, _widths[0] + _shadowSize, bSide);
                addShadow(_shadows[1], 0, _heights[0], rSide, _heights[0] + _shadowSize);
                addShadow(_shadows[2], rSide - _shadowSize, 0, rSide, bSide);
                addShadow(_shadows[3], 0, bSide - _shadowSize, rSide, bSide);

                // head
                _headView = makeAndSetup(-1, -1, 0, 0, _widths[0], _heights[0]);

                // first row
                int left = _widths[0] - _scrollX;
                int right;
                for (int i = _firstColumn; i < _columnCount && left < _width; left = right, i++)
                {
                    right = left + _widths[i + 1];
                    View view = makeAndSetup(-1, i, left, 0, right, _heights[0]);
                    _rowViewList.add(view);
                }

                // first column
                int top = _heights[0] - _scrollY;
                int bottom;
                for (int i = _firstRow; i < _rowCount && top < _height; top = bottom, i++)
                {
                    bottom = top + _heights[i + 1];
                    View view = makeAndSetup(i, -1, 0, top, _widths[0], bottom);
                    _columnViewList.add(view);
                }

                top = _heights[0] - _scrollY;
                if (_rowCount > 0)
                {
                    for (int i = _firstRow; i < _rowCount && top < _height; top = bottom, i++)
                    {
                        bottom = top + _heights[i + 1];
                        left = _widths[0] - _scrollX;
                        List<View> rowList = new ArrayList<View>();
                        for (int j = _firstColumn; j < _columnCount && left < _width; left = right, j++)
                        {
                            right = left + _widths[j + 1];
                            View view = makeAndSetup(i, j, left, top, right, bottom);
                            rowList.add(view);
                        }
                        _bodyViewTable.add(rowList);
                    }
                }
                else
                {
                    // With no rows, the empty view fills the area below the header row at an exact
                    // size.
                    _emptyView.measure(MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_height - _heights[0], MeasureSpec.EXACTLY));
                    _emptyView.layout(0, _heights[0], _width, _height);
                    addView(_emptyView);
                }
                shadowsVisibility();
            }
            afterLayout();
        }
    }

    /**
     * Records the offered height and flags a change, so heights reload. Then, by mode: AT_MOST
     * takes the content size bounded by the spec, UNSPECIFIED takes the full content, and EXACTLY
     * takes the spec size. Without an adapter the size stays 0 × 0 unless the height mode is not
     * AT_MOST and the width mode is not UNSPECIFIED.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = 0;
        int h = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (_adapter != null)
        {
            _heightChanged = _tableHeightForCalculation != heightSize;
            _tableHeightForCalculation = heightSize;
            recalculateWidthsAndHeights();
            if (widthMode == MeasureSpec.AT_MOST)
            {
                w = Math.min(widthSize, getWidthsSum());
            }
            else if (widthMode == MeasureSpec.UNSPECIFIED)
            {
                w = sumArray(_widths);
            }
            else
            {
                w = widthSize;
                int fullWidth = getWidthsSum();
                // Columns narrower than an exact width are stretched: each data column is scaled
                // and rounded, and the header takes the remainder so the sum is exactly w.
                // Example: w 500, widths {50, 100, 150} give scale 1.667, then 167 and 250, and a
                // header of 83.
                if (fullWidth < w)
                {
                    float scale = (float)w / fullWidth;
                    int scaledSum = 0;
                    int newWidth;
                    for (int i = 1; i < _widths.length; i++)
                    {
                        newWidth = Math.round(_widths[i] * scale);
                        _widths[i] = newWidth;
                        scaledSum += newWidth;
                    }
                    _widths[0] = w - scaledSum;
                    _widthsSum = w;
                }
            }
            if (heightMode == MeasureSpec.AT_MOST)
            {
                h = Math.min(heightSize, getHeightsSum());
            }
            else if (heightMode == MeasureSpec.UNSPECIFIED)
            {
                h = getHeightsSum();
            }
            else
            {
                h = heightSize;
            }
        }
        else if (heightMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.UNSPECIFIED)
        {
            w = widthSize;
            h = heightSize;
        }
        setMeasuredDimension(w, h);
    }

    private void addBottom()
    {
        // The new row's index is the one after the last visible row, and it is appended at the end
        // of the lists.
        int pos = _columnViewList.size();
        addTopAndBottom(_firstRow + pos, pos);
    }

    private void addLeft()
    {
        addLeftOrRight(_firstColumn - 1, 0);
    }

    /**
     * Inserts the header-row cell and one body cell per visible row at the same position. The row
     * counter starts at _firstRow because the body lists are in row order. Cells are measured but
     * left for repositionViews to place.
     */
    private void addLeftOrRight(int column, int position)
    {
        View view = makeView(-1, column, _widths[column + 1], _heights[0]);
        _rowViewList.add(position, view);
        int row = _firstRow;
        for (List<View> rowList : _bodyViewTable)
        {
            view = makeView(row, column, _widths[column + 1], _heights[row + 1]);
            rowList.add(position, view);
            row++;
        }
    }

    private void addRight()
    {
        // The new column is the one after the last visible column.
        int position = _rowViewList.size();
        addLeftOrRight(_firstColumn + position, position);
    }

    private void addShadow(ImageView shadow, int l, int t, int r, int b)
    {
        shadow.layout(l, t, r, b);
        addView(shadow);
    }

    /**
     * Adds the view below the shadows; body cells go to the bottom of the stack.
     */
    private void addTableView(View view, int row, int column)
    {
        // Indexes count back from the end on the basis that the four shadows are the last
        // children. The head goes just below the shadows, header cells just below the head, and
        // body cells to index 0, at the bottom of the stack.
        if (row == -1 && column == -1)
        {
            // head
            addView(view, getChildCount() - 4);
        }
        else if (row != -1 && column != -1)
        {
            addView(view, 0);
        }
        else
        {
            addView(view, getChildCount() - 5);
        }
    }

    private void addTop()
    {
        // The new row is the one before _firstRow and is inserted at position 0; scrollBy
        // decrements _firstRow afterwards.
        addTopAndBottom(_firstRow - 1, 0);
    }

    /**
     * Builds the row header and one body cell for each visible column, starting at _firstColumn,
     * so the new row lines up with the header row.
     */
    private void addTopAndBottom(int row, int index)
    {
        View header = makeView(row, -1, _widths[0], _heights[row + 1]);
        _columnViewList.add(index, header);
        List<View> viewRow = new ArrayList<View>(_rowViewList.size());

        int sizeFirstRow = _rowViewList.size() + _firstColumn;
        for (int i = _firstColumn; i < sizeFirstRow; i++)
        {
            header = makeView(row, i, _widths[i + 1], _heights[row + 1]);
            viewRow.add(header);
        }
        _bodyViewTable.add(index, viewRow);
    }

    private int getFilledHeight()
    {
        // Pixels covered from the viewport top to the bottom of the last visible row. Example:
        // heights {40, 30, 30, 30}, _firstRow 0, two rows, _scrollY 10 give 40 + 60 - 10 = 90.
        return _heights[0] + sumArray(_heights, _firstRow + 1, _columnViewList.size()) - _scrollY;
    }

    private int getFilledWidth()
    {
        // Pixels covered from the left edge to the right edge of the last visible column.
        return _widths[0] + sumArray(_widths, _firstColumn + 1, _rowViewList.size()) - _scrollX;
    }

    /**
     * Returns max scrollX.
     */
    private int getMaxScrollX()
    {
        // Total width, header included, minus the viewport, and never below 0. Example: 1000 - 400
        // = 600.
        return Math.max(0, getWidthsSum() - _width);
    }

    /**
     * Returns max scrollY.
     */
    private int getMaxScrollY()
    {
        return Math.max(0, getHeightsSum() - _height);
    }

    /**
     * Debounces scale events. Each call cancels the pending timer and schedules a new daemon timer
     * for 100 ms, so a burst yields one callback carrying the last direction. The context is cast
     * to Activity to run the callback on the UI thread, where the timer is then cancelled.
     */
    private void handleOnScale(final boolean zoomIn)
    {
        if (_onScaleTimer != null)
        {
            _onScaleTimer.cancel();
            _onScaleTimer.purge();
        }
        _onScaleTimer = new Timer(true);
        _onScaleTimer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                ((Activity)_context).runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        _onScaleChanged.onScale(zoomIn);
                        if (_onScaleTimer != null)
                        {
                            _onScaleTimer.cancel();
                            _onScaleTimer.purge();
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Once _checkEvents is false it stays false here; only the delayed runnable posted by
     * onTouchEvent sets it back.
     */
    private void handleScaleGesture(MotionEvent ev)
    {
        if (_useScaleGestures)
        {
            _scaleGestureDetector.onTouchEvent(ev);
            if (_checkEvents)
            {
                _checkEvents = !_scaleGestureDetector.isInProgress();
            }
        }
    }

    /**
     * Creates a cell and places it at once; used by onLayout, whose box is already known.
     */
    private View makeAndSetup(int row, int column, int l, int t, int r, int b)
    {
        View view = makeView(row, column, r - l, b - t);
        view.layout(l, t, r, b);
        return view;
    }

    /**
     * Type -1 cells never reuse a pooled view, and removal never pools them. The adapter gets a
     * pooled view of the same type or null. The type is stored as a tag so removal knows which
     * pool to use. The view is measured exactly to the cell size and inserted into the child
     * stack.
     */
    private View makeView(int row, int column, int w, int h)
    {
        int itemViewType = _adapter.getItemViewType(row, column);
        View oldView;
        if (itemViewType == -1)
        {
            oldView = null;
        }
        else
        {
            oldView = _recycler.getRecycledView(itemViewType);
        }

        View view = _adapter.getView(row, column, oldView, this);
        view.setTag(R.id.tag_type_view, itemViewType);

        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        addTableView(view, row, column);
        return view;
    }

    private void removeBottom()
    {
        // Removes the last visible row; an empty list gives -1, which does nothing.
        removeTopOrBottom(_columnViewList.size() - 1);
    }

    private void removeLeft()
    {
        removeLeftOrRight(0);
    }

    /**
     * Removes the header cell at the position and the cell at the same position in each body row;
     * removeView pools each one. A negative position does nothing.
     */
    private void removeLeftOrRight(int position)
    {
        if (position > -1)
        {
            View view = _rowViewList.remove(position);
            removeView(view);
            for (List<View> row : _bodyViewTable)
            {
                view = row.remove(position);
                removeView(view);
            }
        }
    }

    private void removeRight()
    {
        removeLeftOrRight(_rowViewList.size() - 1);
    }

    private void removeTop()
    {
        removeTopOrBottom(0);
    }

    /**
     * Each list is checked for size on its own, so a header column and body table that differ in
     * length do not throw.
     */
    private void removeTopOrBottom(int position)
    {
        if (position > -1)
        {
            if (_columnViewList.size() > position)
            {
                View view = _columnViewList.remove(position);
                removeView(view);
            }
            if (_bodyViewTable.size() > position)
            {
                List<View> removed = _bodyViewTable.remove(position);
                int removeSize = removed.size();
                for (int i = 0; i < removeSize; i++)
                {
                    View view = removed.get(i);
                    removeView(view);
                }
            }
        }
    }

    /**
     * Recomputes every cell's box from the offsets. The counters are pre-incremented because size
     * slot = data index + 1. It places the header row, then the header column, then the body.
     */
    private void repositionViews()
    {
        int left = _widths[0] - _scrollX;
        int top;

        int i = _firstColumn;
        int sizeFirstRow = _rowViewList.size();
        for (int j = 0; j < sizeFirstRow; j++)
        {
            View view = _rowViewList.get(j);
            int right = left + _widths[++i];
            view.layout(left, 0, right, _heights[0]);
            left = right;
        }
        // With no rows, the head is raised over the other children, together with the left shadow
        // when that is set to always show.
        if (_headView != null && _rowCount == 0)
        {
            _headView.bringToFront();
            if (_showAlwaysLeftShadow)
            {
                _shadows[0].bringToFront();
            }
        }
        top = _heights[0] - _scrollY;
        i = _firstRow;
        int sizeFirstColumn = _columnViewList.size();
        for (int j = 0; j < sizeFirstColumn; j++)
        {
            View view = _columnViewList.get(j);
            int bottom = top + _heights[++i];
            view.layout(0, top, _widths[0], bottom);
            top = bottom;
        }
        top = _heights[0] - _scrollY;

        i = _firstRow;
        int tableSize = _bodyViewTable.size();
        for (int j = 0; j < tableSize; j++)
        {
            List<View> rowList = _bodyViewTable.get(j);
            int bottom = top + _heights[++i];
            left = _widths[0] - _scrollX;
            int k = _firstColumn;
            int rowListSize = rowList.size();
            for (int k2 = 0; k2 < rowListSize; k2++)
            {
                View view = rowList.get(k2);
                int right = left + _widths[++k];
                view.layout(left, top, right, bottom);
                left = right;
            }
            top = bottom;
        }
        invalidate();
    }

    private void resetTable()
    {
        // The lists are cleared before the children are removed, so removeAllViews pools what was
        // on screen and the lists start empty.
        _headView = null;
        _rowViewList.clear();
        _columnViewList.clear();
        _bodyViewTable.clear();
        removeAllViews();
    }

    /**
     * View.setAlpha(float) needs Honeycomb or later, as the annotation records.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setAlpha(ImageView imageView, float value)
    {
        imageView.setAlpha(value);
    }

    /**
     * Fades the shadows depending on the remaining scroll distance.
     */
    private void shadowsVisibility()
    {
        int scrollX = getActualScrollX();
        int scrollY = getActualScrollY();
        int maxScrollX = getMaxScrollX();
        int maxScrollY = getMaxScrollY();
        // Remaining distances in shadow order: scrolled from the left, scrolled from the top, left
        // to scroll right, left to scroll down. Example: shadowSize 10 with 4 px scrolled gives a
        // left alpha of 0.4; at the start it is 0, so that shadow is hidden.
        int[] remainPixels = new int[]{scrollX, scrollY, maxScrollX - scrollX, maxScrollY - scrollY};

        float alpha;
        for (int i = 0; i < _shadows.length; i++)
        {
            if (_showAlwaysLeftShadow && i == 0)
            {
                // Show always left shadow.
                setAlpha(_shadows[i], 0.5f);
            }
            else
            {
                alpha = Math.min((float)remainPixels[i] / _shadowSize, 1);
                setAlpha(_shadows[i], alpha);
            }
        }
    }

    private int sumArray(int[] array)
    {
        // Sum of the whole array, header slot included.
        return sumArray(array, 0, array.length);
    }

    private int sumArrayElements(int[] array, int from, int to)
    {
        // Sums the half-open range from..to without clamping, so "to" must not exceed the length.
        int sum = 0;
        for (int i = from; i < to; i++)
        {
            sum += array[i];
        }
        return sum;
    }
}
