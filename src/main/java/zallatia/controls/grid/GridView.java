/*
 * Presents child controls as an Android grid whose items come from a private GridAdapter, which
 * initialize creates and every constructor calls. The addView overrides send children into that
 * adapter instead of the view group and convert their layout params to AbsListView params; refresh
 * makes the grid read the adapter again. Enabled and visible requests pass through nullable hard
 * locks and a canBeEnabled switch before they reach the base view and fire the listeners. When the
 * grid wraps its content, onMeasure replaces the measured height with the full content height, so
 * every row shows without scrolling.
 */
package zallatia.controls.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;

import java.util.UUID;

public class GridView extends android.widget.GridView implements IControl, IControlContainer {

    //region Fields

    private final static int _defaultColumnCount = 3;
    private final static int _defaultColumnWidth = 160;
    private GridAdapter _adapter;
    private boolean _canBeEnabled = true;
    private int _columnCount;
    /**
     * Null means no hard lock; while it is set, setEnabled calls are ignored.
     */
    private Boolean _hardEnabled;
    /**
     * Null means no hard lock; while it is set, setVisible calls are ignored.
     */
    private Boolean _hardVisible;
    private int _horizontalSpacing;
    private IControl.OnEnabledChanged _enabledChanged;
    private final UUID _guid = UUID.randomUUID();
    private Unit _minHeight;
    private Unit _minWidth;
    private Object _value;
    private IControl.OnVisibleChanged _visibleChanged;
    /**
     * Holds the last enabled state requested through setEnabled, which setCanBeEnabled(true)
     * restores.
     */
    private boolean _enabled = true;
    /**
     * Kept for onMeasure; only setVerticalPadding updates it.
     */
    private int _verticalSpacing;

    //endregion


    //region Constructors

    public GridView(Context context) {
        super(context); initialize();
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs); initialize();
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); initialize();
    }

    //endregion


    //region Methods

    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) {
        // ControlExtension.createExtendedView wraps the control, and the wrapper, not the control
        // itself, becomes the grid item.
        View controlView = (View)control;
        View view = ControlExtension.createExtendedView(getContext(), controlView);
        this.addView(view);
    }

    @Override
    public void addView(View child) {
        // The child's width and height are copied into AbsListView params, the type the grid's
        // item views use. A child without params keeps none.
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params != null)
            child.setLayoutParams(new AbsListView.LayoutParams(params.width, params.height));
        _adapter.addView(child);
    }

    @Override
    public void addView(View child, int position) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params != null)
            child.setLayoutParams(new AbsListView.LayoutParams(params.width, params.height));
        _adapter.addView(child, position);
    }

    public void clear() {
        _adapter.clearViews();
    }

    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String identifier){
        setTag(R.id.controlIdentifier, identifier);
    }

    @Override
    public IControl getControlParent() {
        // Returns the parent only when it implements IControl; a plain view group parent gives
        // null.
        IControl result = null;
        ViewParent parent = getParent();
        if (parent instanceof IControl)
            result = (IControl) parent;
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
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
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    public boolean isEmpty() {
        // Counts only visible children, and rebuilds the adapter's position map along the way.
        return _adapter.getCount() == 0;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        Boolean hardVisible = _hardVisible;
        try{
            // While a hard visibility lock is stored, the request is dropped without changing
            // visibility or calling the listener. False maps to GONE, so a hidden grid takes no
            // layout space.
            if (hardVisible == null)
            {
                if (visible)
                    setVisibility(VISIBLE);
                else setVisibility(GONE);
                if (_visibleChanged != null)
                    _visibleChanged.visibleChanged(visible);
            }
        }
        catch (Exception ex){
            ExceptionHandler.handleException(ex);
        }
    }

    public void refresh() {
        // Makes the grid call getCount again, which picks up added or removed views and any change
        // in a child's visibility.
        _adapter.notifyDataSetChanged();
    }

    public void removeControl(IControl control) {
        _adapter.removeView((View) control);
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;
        // Disabling turns the base view off but leaves _enabled as it is, so allowing it again
        // restores the last requested state.
        if (_canBeEnabled)
            enable(_enabled);
        else enable(false);
    }

    public void setColumnCount(int columnCount) {
        // The count is also stored because onMeasure divides by it, so it must be positive.
        setNumColumns(columnCount);
        _columnCount = columnCount;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null){
            _enabled = enabled;
            // The request is stored even when canBeEnabled blocks it, so it can be applied later.
            if (_canBeEnabled)
                enable(enabled);
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // The old lock is cleared and the value applied before _hardEnabled is stored, or the lock
        // would reject this call itself.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // setVisible runs before the new lock is stored, because it drops calls while a lock is
        // present.
        setVisible(visible);
        _hardVisible = visible;
    }

    public void setHorizontalPadding(int padding) {
        setHorizontalSpacing(padding);
        _horizontalSpacing = padding;
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setVerticalPadding(int padding) {
        setVerticalSpacing(padding);
        _verticalSpacing = padding;
    }

    //endregion


    //region Overridden methods

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Adapter adapter = getAdapter();
        if (adapter != null) {
            ViewGroup.LayoutParams controlLayoutParams = getLayoutParams();
            // Only a wrap-content height is worked out again; fixed or match-parent heights keep
            // the base measurement.
            if (controlLayoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                int listWidth = getMeasuredWidth();
                int size = adapter.getCount();
                if (size > 0) {
                    // Row height comes from the first item alone, so all rows are treated as
                    // equally tall.
                    View listItem = adapter.getView(0, null, this);
                    AbsListView.LayoutParams p = (AbsListView.LayoutParams) listItem.getLayoutParams();
                    if (p == null) {
                        AbsListView.LayoutParams newParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.WRAP_CONTENT, 0);
                        listItem.setLayoutParams(newParams);
                    }
                    // An item not yet measured gets at most one column's share of the grid width
                    // and an unlimited height.
                    if (listItem.getMeasuredHeight() == 0)
                        listItem.measure(View.MeasureSpec.makeMeasureSpec(listWidth / _columnCount, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int height = listItem.getMeasuredHeight();
                    // Rows round up: 7 items in 3 columns give 2 + 1 = 3 rows. With rows 100 px
                    // tall, 10 px top and bottom padding and 5 px spacing, the height is 300 + 20
                    // + 10 = 330.
                    int rowCount = (size / _columnCount) + (size % _columnCount > 0 ? 1 : 0);
                    int paddingTop = getPaddingTop();
                    int paddingBottom = getPaddingBottom();
                    int totalHeight = height * rowCount + paddingTop + paddingBottom + _verticalSpacing * (rowCount - 1);
                    setMeasuredDimension(listWidth, totalHeight);
                }
            }
        }
    }

    //endregion


    //region Private methods

    private void enable(boolean enabled){
        // Calls the base setEnabled directly, skipping the lock checks of the override, then calls
        // the listener. Listener exceptions go to ExceptionHandler.
        super.setEnabled(enabled);
        try{
            if (_enabledChanged != null)
                _enabledChanged.enabledChanged(enabled);
        }
        catch (Exception ex){
            ExceptionHandler.handleException(ex);
        }
    }

    private void initialize(){
        // Defaults are filling the parent, three columns of 160 px and no vertical scroll bar. The
        // adapter must be set here before any addView call reaches it.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
        setColumnCount(_defaultColumnCount);
        setColumnWidth(_defaultColumnWidth);
        setVerticalScrollBarEnabled(false);
        _adapter = new GridAdapter();
        setAdapter(_adapter);
    }

    //endregion

}
