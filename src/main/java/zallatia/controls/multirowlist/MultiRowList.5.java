package zallatia.controls.multirowlist;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import zallatia.common.Debug;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RuleActionType;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.keyboard.Key;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.keyboard.OnKeyClickListener;
import zallatia.controls.list.IListView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;
import zallatia.controls.multirowlist.swipemenu.OnMenuStateChangeListener;
import zallatia.controls.multirowlist.swipemenu.OnSwipeListener;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuLayout;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;
import java.util.List;

/**
 * A list control that stacks the list view with header, footer and empty views, a quick search
 * panel, a filter bottom bar and per-row swipe menus. Keyboard keys are forwarded to a FakeTextBox
 * or to the up/down listeners.
 */
public class MultiRowList extends LinearLayout implements IBindingSupport, IControl, IMenuSupport,
        IControlContainer, IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch,
        IActionBarUpdate, IListWithQuickFilter, IDataSourceComponent, KeyboardSupport {

    private final List<View> _footerList;
    private final List<View> _headerList;
    private final List<IColumnInfo> _columns;
    private final List<MenuItem> _menuItems;
    private final List<MenuItem> _filterMenuItems;
    private DataTableAdapter _adapter;
    private String _groupBy;
    private String _overGroupBy;
    private boolean _backlightSelector;
    private boolean _hideFilterOptions;
    private boolean _searchPanelAlwaysVisible;
    private IDataSource _dataSource;
    private OnItemClicked _itemClicked;
    private OnSelectedChanged _selectedChanged;
    private boolean _isDatasourceExtensionIgnored;
    /**
     * While this is non-null, setVisible does nothing and the visibility listener is not notified.
     */
    private Boolean _hardVisible;
    private boolean _refreshInBackground;
    private OnRefresh _refresh;
    private int _touchPosition;
    private float _downX;
    private float _downY;
    /**
     * 0 means no swipe has been recognised in the current gesture; 1 means a horizontal swipe is
     * in progress.
     */
    private int _touchState;
    private OnOpenOrderMode _onOpenOrderMode;
    private boolean _showReorderButton;
    private ContextActionPresentationType _contextActionPresentationType;
    private SwipeMenuLayout _touchView;
    private boolean _wasSwipeMenuOpened;
    private boolean _canSortFilter;
    private boolean _showListButtons;
    private IListView _listView;
    private View _emptyView;
    private LinearLayout _emptyViewLayout;
    private QuickSearchView _searchView;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private LinearLayout _headerView;
    private LinearLayout _footerView;
    private FilterBottomBar _filterBottomBar;

    private final PropertyChangeHandler _propertyChangeHandler;

    private OnSwipeListener _onSwipeListener;
    private OnMenuStateChangeListener _onMenuStateChangeListener;
    private OnKeyClickListener _keyboardUpKeyClicked;
    private OnKeyClickListener _keyboardDownKeyClicked;
    private FakeTextBox _fakeTextBox;
    private OnServerRuleCheck _serverRuleCheck;
    private FilterView _filterView;
    private TouchSlidingDrawer _slidingDrawer;
    private IControl.OnVisibleChanged _visibleChanged;

    @Override
    public boolean isAutomaticFocusDisabled() {
        return false;
    }

    @Override
    public void setAutomaticFocusDisabled(boolean automaticFocusDisabled) {

    }

    /**
     * The guard makes this run only while the list is shown. Header views, the empty view and
     * footer views move into the empty layout in that order.
     */
    public void hideList() {
        if (_listView.getVisibility() != View.GONE) {
            _headerView.removeAllViews();
            _footerView.removeAllViews();
            for ( final View item : _headerList ) {
                _emptyViewLayout.addView( item );
            }
            _emptyViewLayout.addView(_emptyView);
            for ( final View item : _footerList ) {
                _emptyViewLayout.addView( item );
            }
            _listView.setVisibility(GONE);
            _emptyViewLayout.setVisibility(VISIBLE );
        }
    }

    public void hideSortFilterMenu( final boolean hide ) {
        _hideFilterOptions = hide;
        // Sort, filter and search stay hidden whenever grouping keys are set, even if hide is
        // false. _canSortFilter still follows hide alone.
        if ( !hide && _groupBy == null && _overGroupBy == null ) {
            _filterBottomBar.setSortFilterVisible( true );
            _filterBottomBar.setSearchVisible( true );
            // The filter items are put at the front of the menu only once, so repeated calls add
            // no duplicates.
            if ( !_menuItems.containsAll( _filterMenuItems ) ) {
                _menuItems.addAll( 0, _filterMenuItems );
            }
        } else {
            _menuItems.removeAll( _filterMenuItems );
            _filterBottomBar.setSortFilterVisible( false );
            _filterBottomBar.setSearchVisible( false );
        }
        _canSortFilter = !hide;
    }

    public void invokeRowClicked( final int position ) throws Exception {
        boolean executeAction = true;
        // Without a rule checker the click always goes through. With one, the click only goes
        // through if the checker allows the Enabled action.
        if ( _serverRuleCheck != null ) {
            executeAction = _serverRuleCheck.canHandleAction( 3, RuleActionType.Enabled, null );
        }
        if ( executeAction && _itemClicked != null ) {
            _itemClicked.itemClicked( position );
        }
    }

    public void invokeSelectedChanged() throws Exception {
        if ( _selectedChanged != null ) {
            _selectedChanged.selectedChanged();
        }
    }

    public boolean isBacklightSelector() {
        return _backlightSelector;
    }

    public void setBacklightSelector( final boolean backlightSelector ) {
        _backlightSelector = backlightSelector;
    }

    public boolean isCanSortFilter() {
        return _canSortFilter;
    }

    public void setCanSortFilter( final boolean canSortFilter ) {
        _canSortFilter = canSortFilter;
    }

    /**
     * Off while rows are being reordered. On for All or LongClick, or for any type while a row's
     * swipe menu is open.
     */
    public boolean isContextMenuEnabled() {
        return (_listView == null || !_listView.isOrderingEnabled()) && (_contextActionPresentationType == ContextActionPresentationType.All
                || _contextActionPresentationType == ContextActionPresentationType.LongClick || ( _touchView != null && _touchView.isOpen() ) );
    }

    public boolean isDatasourceExtensionIgnored() {
        return _isDatasourceExtensionIgnored;
    }

    public void setDatasourceExtensionIgnored( final boolean isDatasourceExtensionIgnored ) {
        _isDatasourceExtensionIgnored = isDatasourceExtensionIgnored;
    }

    /**
     * mapping must not be null. The first column with a matching mapping decides, and no match
     * gives false.
     */
    public boolean isDefaultFilter(final String mapping) {
        boolean result = false;
        for ( final IColumnInfo columnInfo : _columns ) {
            if (mapping.equals(columnInfo.getFieldMapping())) {
                result = columnInfo.isOriginalCanUSerFilter();
                break;
            }
        }
        return result;
    }

    @Override
    public boolean isFilterBottomBarVisible() {
        return _filterBottomBar != null && _filterBottomBar.isVisible();
    }

    public boolean isGrouping() {
        return _filterView != null && _filterView.isGrouping();
    }

    /**
     * false for display items that carry no DataRow.
     */
    public boolean isPositionWithDataRow( final int position ) {
        final DisplayItem item = (DisplayItem) _adapter.getItem( position );
        final DataRow dataRow = item.getDataRow();
        return dataRow != null;
    }

    public boolean isRefreshInBackground() {
        return _refreshInBackground;
    }

    public void setRefreshInBackground( final boolean refreshInBackground ) {
        _refreshInBackground = refreshInBackground;
    }

    public boolean isShowListButtons() {
        return _showListButtons;
    }

    public void setShowListButtons( final boolean showListButtons ) {
        _showListButtons = showListButtons;
        if ( _adapter != null ) {
            _adapter.setShowListButtons( showListButtons );
        }
    }

    public boolean isSwipeMenuEnabled() {
        return ( _listView == null || !_listView.isOrderingEnabled() ) &&
               ( _contextActionPresentationType == ContextActionPresentationType.All ||
                 _contextActionPresentationType == ContextActionPresentationType.Swipe );
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible( final boolean visible ) {
        try {
            if ( _hardVisible == null ) {
                if ( visible ) {
                    setVisibility( VISIBLE );
                } else {
                    setVisibility( GONE );
                }
                if ( _visibleChanged != null ) {
                    _visibleChanged.visibleChanged( visible );
                }
            }
        } catch ( final Exception ex ) {
            ExceptionHandler.handleException( ex );
        }
    }

    /**
     * A null id is ignored. The adapter is told to redraw so the mark shows up.
     */
    public void markItem( final Integer itemId ) {
        if ( itemId != null ) {
            _adapter.setMarkedItemId( itemId );
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAddOneKeyPressed(@NonNull Key key) {
        _fakeTextBox.onAddOneKeyPressed(key);
    }

    @Override
    public void onBackspaceKeyPressed(@NonNull Key key) {
       _fakeTextBox.onBackspaceKeyPressed(key);
    }

    @Override
    public void onDecimalSeparatorKeyPressed(@NonNull Key key) {
        _fakeTextBox.onDecimalSeparatorKeyPressed(key);
    }

    /**
     * This requires the down-key listener to be set.
     */
    @Override
    public void onDownKeyPressed(@NonNull Key key) {
        _keyboardDownKeyClicked.keyClicked(key);
    }

    @Override
    public boolean onInterceptTouchEvent( final MotionEvent ev ) {
        final int pos = _listView.positionFromRowAtPoint( (int) ev.getX(), (int) ev.getY() );
        View view = _listView.getChildAtPosition( pos );
        if ( Debug.isDebug() ) {
            handleElementFindSecretAction( ev );
        }
        boolean result;
        if (isSwipeMenuEnabled() && view != null ) {
            switch ( ev.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    _downX = ev.getX();
                    _downY = ev.getY();
                    result = super.onInterceptTouchEvent( ev );
                    _touchState = 0;
                    _touchPosition = pos;
                    // A touch on the row content resolves to its parent, so the enclosing
                    // SwipeMenuLayout is found.
                    if ( view instanceof RowPanel ) {
                        view = (View) view.getParent();
                    }
                    if ( view instanceof SwipeMenuLayout ) {
                        // A tap outside the open menu closes it. The flag makes the following up
                        // get intercepted, so that tap does not reach the row underneath.
                        if ( _touchView != null && _touchView.isOpen() && !inRangeOfView( _touchView.getMenuView(), ev ) ) {
                            _touchView.smoothCloseMenu( false );
                            _touchView = null;
                            _wasSwipeMenuOpened = true;
                        }
                        _touchView = (SwipeMenuLayout) view;
                    }
                    // This is true only when the touch did not land on a swipe row while another
                    // row's menu is open. The gesture is then intercepted instead of going to the
                    // child.
                    if ( _touchView != null && _touchView.isOpen() && !_touchView.equals( view ) ) {
                        result = true;
                    }
                    if ( _touchView != null ) {
                        _touchView.onSwipe( ev );
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float dy = Math.abs( ( ev.getY() - _downY ) );
                    final float dx = Math.abs( ( ev.getX() - _downX ) );
                    if ( Math.abs( dx ) > 5 && Math.abs( dy ) < 5 ) {
                        if ( _touchState == 0 && dx > 5 ) {
                            _touchState = 1;
                            if ( _onSwipeListener != null && _touchView != null && _touchView.getSwipeEnable() ) {
                                _onSwipeListener.onSwipeStart(_touchView, _touchPosition );
                            }
                        }
                        result = true;
                        break;
                    }
                // A move that is not a horizontal swipe (more than 5 px across while under 5 px
                // vertically) has no break and falls into this branch, so it can clear
                // _wasSwipeMenuOpened and return the parent's intercept result.
                case MotionEvent.ACTION_UP:
                    if ( _wasSwipeMenuOpened ) {
                        _wasSwipeMenuOpened = false;
                        result = true;
                    } else {
                        result = super.onInterceptTouchEvent( ev );
                    }
                    break;
                default:
                    result = super.onInterceptTouchEvent( ev );
                    break;
            }
        } else {
            result = super.onInterceptTouchEvent( ev );
        }
        return result;
    }

    @Override
    public void onNumericKeyPressed(@NonNull Key key) {
        _fakeTextBox.onNumericKeyPressed(key);
    }

    @Override
    public void onPropertyChange( final String property, final Object value ) {
        if ( _propertyChangeHandler != null ) {
            _propertyChangeHandler.firePropertyChange( property, value );
        }
    }

    @Override
    public void onSignChangeKeyPressed(@NonNull Key key) {
        _fakeTextBox.onSignChangeKeyPressed(key);
    }

    @Override
    public void onSubtractOneKeyPressed(@NonNull  final Key key, final boolean allowNegative) {
        _fakeTextBox.onSubtractOneKeyPressed(key, allowNegative);
    }

    @Override
    public boolean onTouchEvent( final MotionEvent ev ) {
        boolean result;
        // Any action other than down is handled here only while a row is tracked, so the move
        // branch below can read _touchView without a null check.
        if (isSwipeMenuEnabled() && ( ev.getAction() == MotionEvent.ACTION_DOWN || _touchView != null ) ) {
            switch ( ev.getAction() ) {
                case MotionEvent.ACTION_DOWN: {
                    final int oldPos = _touchPosition;
                    _downX = ev.getX();
                    _downY = ev.getY();
                    _touchState = 0;
                    _touchPosition = _listView.positionFromRowAtPoint( (int) ev.getX(), (int) ev.getY() );
                    // A second down on the row whose menu is open goes straight to that menu.
                    // Setting state 1 makes the matching up run the swipe-end handling.
                    if ( _touchPosition == oldPos && _touchView != null && _touchView.isOpen() ) {
                        _touchState = 1;
                        _touchView.onSwipe( ev );
                        result = true;
                        break;
                    }
                    View view = _listView.getChildAtPosition( _touchPosition );
                    if ( view instanceof RowPanel ) {
                        view = (View) view.getParent();
                    }
                    if ( _touchView != null && _touchView.isOpen() ) {
                        _touchView.smoothCloseMenu( false );
                        _touchView = null;
                        // consume the first down
                        final MotionEvent cancelEvent = MotionEvent.obtain( ev );
                        cancelEvent.setAction( MotionEvent.ACTION_CANCEL );
                        // _touchView is already null and the action is cancel, so this recursive
                        // call skips the swipe branch and only cancels the parent's gesture state.
                        onTouchEvent( cancelEvent );
                        if ( _onMenuStateChangeListener != null ) {
                            _onMenuStateChangeListener.onMenuClose( oldPos );
                        }
                        result = true;
                        break;
                    }
                    if ( view instanceof SwipeMenuLayout ) {
                        _touchView = (SwipeMenuLayout) view;
                    }
                    if ( _touchView != null ) {
                        _touchView.onSwipe(ev);
                    }
                }
                // The down branch has no break, so a down that is not consumed above also passes
                // through here to the parent list handling.
                default:
                    result = super.onTouchEvent( ev );
                    break;
                case MotionEvent.ACTION_UP:
                    if ( _touchState == 1 ) {
                        if ( _touchView != null ) {
                            final boolean isBeforeOpen = _touchView.isOpen();
                            _touchView.onSwipe( ev );
                            final boolean isAfterOpen = _touchView.isOpen();
                            if ( isBeforeOpen != isAfterOpen && _onMenuStateChangeListener != null ) {
                                if ( isAfterOpen ) {
                                    _onMenuStateChangeListener.onMenuOpen( _touchPosition );
                                } else {
                                    _onMenuStateChangeListener.onMenuClose( _touchPosition );
                                }
                            }
                            // Once the menu is closed, tracking is dropped. Position -1 makes the
                            // next down start fresh.
                            if ( !isAfterOpen ) {
                                _touchPosition = -1;
                                _touchView = null;
                            }
                        }
                        // This runs only when the menu stayed open, because a closed menu has
                        // already cleared _touchView.
                        if ( _onSwipeListener != null && _touchView != null && _touchView.hasAnyMenu()) {
                            _onSwipeListener.onSwipeEnd(_touchView, _touchPosition );
                        }
                        // The caller's event is changed to cancel before it reaches the parent, so
                        // finishing a swipe is not also taken as a row click.
                        ev.setAction( MotionEvent.ACTION_CANCEL );
                        super.onTouchEvent( ev );
                        result = true;
                        break;
                    } else {
                        result = super.onTouchEvent( ev );
                        break;
                    }
                case MotionEvent.ACTION_MOVE: {
                    _touchPosition = _listView.positionFromRowAtPoint( (int) ev.getX(), (int) ev.getY() );
                    // The swipe only advances while the finger stays on the tracked row. Otherwise
                    // the event goes to the parent list.
                    if ( _touchView.getSwipeEnable() && _touchPosition == _touchView.getPosition()) {
                        final float dy = Math.abs( ev.getY() - _downY );
                        final float dx = Math.abs( ev.getX() - _downX );
                        if ( _touchState == 1 ) {
                            if ( _touchView != null ) {
                                _touchView.onSwipe( ev );
                            }
                            ev.setAction( MotionEvent.ACTION_CANCEL );
                            super.onTouchEvent( ev );
                            result = true;
                            break;
                        } else if ( _touchState == 0 && dx > 5 && Math.abs( dy ) < 5 ) {
                            _touchState = 1;
                            if ( _onSwipeListener != null && _touchView != null && _touchView.getSwipeEnable() ) {
                                _onSwipeListener.onSwipeStart(_touchView, _touchPosition );
                            }
                        }
                    }
                    result = super.onTouchEvent( ev );
                    break;
                }
            }
        } else {
            result = super.onTouchEvent( ev );
        }
        return result;
    }

    /**
     * This requires the up-key listener to be set.
     */
    @Override
    public void onUpKeyPressed(@NonNull Key key) {
        _keyboardUpKeyClicked.keyClicked(key);
    }

    public void openFilterDialog() throws Exception {
        // The filter drawer is not opened while the quick search panel is showing.
        if (_slidingDrawer != null && ( _searchView == null || _searchView.getVisibility() != View.VISIBLE) ) {
            _slidingDrawer.setOpen( true, true );
        }
    }

    public void openOrCloseSearchPanel() throws Exception {
        final boolean isSearchViewVisible = _searchView.getVisibility() == View.VISIBLE;
        // A panel marked always visible is never closed here and only gets reopened. The keyboard
        // call receives the visibility from before the toggle.
        if ( isSearchViewVisible && !_searchPanelAlwaysVisible) {
            _searchView.closePanel();
            _filterBottomBar.setSearchVisible( false );
        } else {
            hideMarkedItemPanel();
            _searchView.updateScannerButtonVisibility();
            _filterBottomBar.setSearchVisible( true );
        }
        setKeyboardVisibility(isSearchViewVisible);
        _listView.invalidateViews();
    }

    /**
     * Ordering is switched on first, which also disables the swipe and context menus. The order is
     * saved before filters and grouping are cleared.
     */
    public void openOrderMode() throws Exception {
        if ( _showReorderButton ) {
            _listView.setOrderingEnabled( true );
            _dataSource.saveOrder();
            clearFilters();
            _filterView.setGrouping( false );
            hideSortFilterMenu( true );
            updateActionBarButtonsVisibility( true );
            if ( _onOpenOrderMode != null ) {
                _onOpenOrderMode.orderModeOpened();
            }
        }
    }

    public void passActionRefresh() throws Exception {
        if ( _refresh != null ) {
            _refresh.refresh();
        }
    }

    public void performFakeItemClick(int position) throws Exception {
       _adapter.notifyDataSetChanged();
        // Positions whose item id is below zero are ignored. A fresh view is built without a
        // recycled one, and its click is flagged as fake before editing is enabled with the
        // selected text.
        if(_adapter.getItemId(position) > -1) {
            scrollToPosition(position, 0);
            View view = _adapter.getView(position, null, (ViewGroup)_listView);
            _adapter.itemClicked(view, true);
            String selectedText = _adapter.getSelectedText();
            enableEditable(true, selectedText);
        }
    }

    /**
     * An unknown key or a row not found in the list does nothing.
     */
    public void performFakeItemClickById(int itemId) throws Exception {
        DataRow row = getRowWithKey(itemId);
        if(row != null) {
            int position = findPositionOfDataRow(row);
            if (position > -1) {
                performFakeItemClick(position);
            }
        }
    }

    public void refresh(final EntityData data) throws Exception {
        if ( _dataSource != null ) {
            // Context data is set before the business filters are built and before the load, so
            // both see the new data.
            _dataSource.setContextData( data );
            createBusinessFilterItems();
            // In the background path, getContext() must be an IActivity. Load errors are caught
            // and reported through ExceptionHandler instead of being thrown to the caller, and the
            // listeners run on the UI thread in onPostExecute.
            if ( _refreshInBackground ) {
                final IActivity activity = (IActivity) getContext();
                activity.showProgress();
                final AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {

                    Exception _exception;

                    @Override
                    protected Void doInBackground( final Void... params ) {
                        try {
                            _dataSource.load( false );
                        } catch (final Exception e) {
                            _exception = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute( final Void aVoid ) {
                        super.onPostExecute( aVoid );
                        activity.dismissProgress();
                        // A failed load skips both the after-load callback and
                        // afterDataSourceLoad.
                        if ( _exception == null ) {
                            try {
                                if ( _afterDataSourceLoaded != null ) {
                                    _afterDataSourceLoaded.afterDataSourceLoaded();
                                }
                                afterDataSourceLoad( data );
                            }
                            catch (final Exception e) {
                                _exception = e;
                            }
                        }
                        if ( _exception != null ) {
                            ExceptionHandler.handleException( _exception );
                        }
                    }
                };
                loader.execute();
            } else {
                // In this path, exceptions from the load and from the callbacks propagate to the
                // caller.
                _dataSource.load( false );
                if ( _afterDataSourceLoaded != null ) {
                    _afterDataSourceLoaded.afterDataSourceLoaded();
                }
                afterDataSourceLoad( data );
            }
        }
    }

}
