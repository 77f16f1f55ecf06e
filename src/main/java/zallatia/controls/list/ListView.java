/*
 * A data-bound Android list control that adds binding support, lockable enabled and visible state,
 * drag ordering and two optional side scrollers to the framework list. Items come from a data
 * source whose table is wrapped in a ListViewAdapter built from the column and value mappings, so
 * both mappings must be set before setDataSource. Touch events go first to the ordering controller
 * when it is enabled, then to the active scroller, then to the framework list. Single-choice mode
 * is set at construction. A click handler fires the selection-changed callback only when the
 * clicked position differs from the last one. The fast scroller and the index scroller share one
 * flag that records whether the right padding has been widened for a scroller.
 */
package zallatia.controls.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IListViewControl;
import zallatia.controls.R;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.combobox.ComboBoxAdapter;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleItemClickListener;
import zallatia.controls.multirowlist.FastScroller;
import zallatia.controls.multirowlist.IListWithQuickSearch;
import zallatia.controls.multirowlist.IndexScroller;
import zallatia.controls.multirowlist.OrderListController;
import zallatia.controls.multirowlist.swipemenu.SwipeMenuLayout;
import zallatia.controls.ordercontrol.OrderListView;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("deprecation")
@SuppressLint("Instantiatable")
public class ListView extends android.widget.ListView implements IBindingSupport, IListViewControl, IListView, IListWithQuickSearch, IDataSourceComponent {

	/**
	 * Style id passed to ThemeManager in initialize to fetch the list's background color.
	 */
	public static final int LIST_STYLE_ID = 1;

	private String _columnMapping;
	private String _valueMapping;
	private Object _value;

	/**
	 * Outer gate for enabling: while false, the view stays disabled, and _enabled keeps the last
	 * requested state so it can be restored when the gate reopens.
	 */
	private boolean _canBeEnabled;
	private boolean _enabled;

	private final UUID _guid;
	private final PropertyChangeHandler _propertyChangeHandler;
	private final List<Binding> _bindings;

	private OnRefresh _refresh;
	private OnSelectedChanged _selectedChanged;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;

	private Unit _minWidth;
	private Unit _minHeight;

	private int _minItemsCount;

	/**
	 * While non-null, these lock the state: setVisible and setEnabled ignore their calls.
	 */
	private Boolean _hardVisible;
	private Boolean _hardEnabled;

	private OrderListController _orderListController;
	private IDataSource _dataSource;
	private ListAdapter _adapter;

	/**
	 * Reused hit-test rectangle for positionFromRowAtPoint, allocated on first use.
	 */
	private Rect _touchFrame;
	/**
	 * Starts at -1, so the first click at any real position always fires the selection callback.
	 */
	private int _lastSelectedPosition;

	private boolean _isFastScrollEnabled;
	private FastScroller _fastScroller;
	private IndexScroller _scroller;
	private boolean _showFastScroller;
	/**
	 * Shared by showFastScroller and showIndexScroller; true while the right padding includes a
	 * scroller's width, so that width is added once and removed once.
	 */
	private boolean _wasResizeForScroller;

	/**
	 * Installed only when showFastScroller first creates the fast scroller; it forwards scroll
	 * positions so the fast scroller can follow the list.
	 */
	AbsListView.OnScrollListener _onScroll = new AbsListView.OnScrollListener() {

		/* Public Methods */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (_fastScroller != null)
				_fastScroller.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	private final AdapterView.OnItemClickListener _itemClick = new OnSingleItemClickListener() {
		@Override
		public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id){
			try {
				// Example: clicks at 3 then 3 fire the callback once; clicks at 3 then 5 fire it
				// twice.
				if (_selectedChanged != null && position != _lastSelectedPosition) {
					_selectedChanged.selectedChanged();
				}
				// Updated even when no listener is set, so a listener added later compares against
				// the real last click.
				_lastSelectedPosition = position;
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/* Constructors */
	public ListView(Context context) {
		super(context);
		_lastSelectedPosition = -1;

		_canBeEnabled = true;
		_enabled = true;

		_guid = UUID.randomUUID();
		_propertyChangeHandler = new PropertyChangeHandler(this);
		_bindings = new ArrayList<Binding>();

		// The ordering controller is created before initialize, so it exists before any touch
		// event can reach onInterceptTouchEvent or onTouchEvent.
		_orderListController = new OrderListController(this);
		initialize();
	}

	public ListView(Context context, boolean hasSimpleItems) {
		super(context);
		_lastSelectedPosition = -1;

		_canBeEnabled = true;
		_enabled = true;

		_guid = UUID.randomUUID();
		_propertyChangeHandler = new PropertyChangeHandler(this);
		_bindings = new ArrayList<Binding>();

		_orderListController = new OrderListController(this);
		initialize();
	}

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		_lastSelectedPosition = -1;

		_canBeEnabled = true;
		_enabled = true;

		_guid = UUID.randomUUID();
		_propertyChangeHandler = new PropertyChangeHandler(this);
		_bindings = new ArrayList<Binding>();

		_orderListController = new OrderListController(this);
		initialize();
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_lastSelectedPosition = -1;

		_canBeEnabled = true;
		_enabled = true;

		_guid = UUID.randomUUID();
		_propertyChangeHandler = new PropertyChangeHandler(this);
		_bindings = new ArrayList<Binding>();

		_orderListController = new OrderListController(this);
		initialize();
	}

	/* Properties */
	public String getColumnMapping() {
		return _columnMapping;
	}

	public void setColumnMapping(String columnMapping) {
		this._columnMapping = columnMapping;
	}

	public String getValueMapping() {
		return _valueMapping;
	}

	public void setValueMapping(String valueMapping) {
		this._valueMapping = valueMapping;
	}

	/**
	 * Sets the list height to item count times the given row height, e.g. 5 items at 40 px gives
	 * 200 px; dividers are not counted. It keeps the current width, so an adapter and layout
	 * params must already be set.
	 */
	public void setItemHeight(int listHeight) {
		Adapter adapter = getCustomAdapter();
		int dataSetHeight = adapter.getCount() * listHeight;
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		setLayoutParams(new AbsListView.LayoutParams(layoutParams.width, dataSetHeight));
	}

	/* Public Methods */
	public int getMaxItemWidth(Adapter adapter, int parentHeightMeasureSpec) {
		int result = 0;

		// Each item is inflated fresh, with no recycled view, and measured with an unspecified
		// width; the widest result wins, and an empty adapter gives 0.
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, this);
			view.measure(MeasureSpec.UNSPECIFIED, parentHeightMeasureSpec);
			int width = view.getMeasuredWidth();
			if (width > result) {
				result = width;
			}
		}

		return result;
	}

	@Override
	public void addBinding(Binding binding) {
		_bindings.add(binding);
	}

	@Override
	public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filterRules, boolean applyOnlyFilledFilters) throws Exception {
		// Only the two filter-capable adapter types act on the rules; applyOnlyFilledFilters is
		// not passed on.
		if (_adapter instanceof ComboBoxAdapter) {
			((ComboBoxAdapter) _adapter).applyQuickSearchFilter(filterRules);
		}

		if (_adapter instanceof ChoiceListCollectionAdapter) {
			((ChoiceListCollectionAdapter) _adapter).applyQuickSearchFilter(filterRules);
		}
	}

	@Override
	public void clear() {
	}

	@Override
	public void clearBindings() {
		// Each binding is detached before the list is emptied.
		for (Binding binding : _bindings) {
			binding.clearBinding();
		}
		_bindings.clear();
	}

	@Override
	public void clearQuickSearch() {
		if (_adapter instanceof ChoiceListCollectionAdapter) {
			((ChoiceListCollectionAdapter) _adapter).clearFilter();
		}
	}

	@Override
	public void draw(Canvas c) {
		// The scrollers draw after the list so they sit on top. The fast scroller is drawn while
		// it is shown; otherwise the index scroller is drawn, if it exists.
		super.draw(c);
		if (_showFastScroller) {
			if (_fastScroller != null) {
				_fastScroller.draw(c);
			}
		} else if (_scroller != null)
			_scroller.draw(c);
	}

	@Override
	public List<Binding> getBindings() {
		return _bindings;
	}

	@Override
	public View getChildAtPosition(int position) {
		// Find the child view showing the given adapter position.
		View checkedView = null;

		// Only SwipeMenuLayout rows match, by their stored adapter position, because a child index
		// is not an adapter position once the list scrolls. The result is null when that row is
		// not on screen.
		for (int i = getChildCount() - 1; i >= 0; --i) {
			View view = getChildAt(i);

			if (view instanceof SwipeMenuLayout) {
				SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) view;
				if (swipeMenuLayout.getPosition() == position) {
					checkedView = view;
					break;
				}
			}
		}
		return checkedView;
	}

	@Override
	public Iterator<IColumnInfo> getColumnIterator() {
		return null;
	}

	@Override
	public Unit getControlHeight() {
		// Measured pixels are scaled through DisplayMeasure; the value is zero before the first
		// measure pass.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier() {
		// Stored as a keyed view tag, so it does not replace the view's plain tag.
		return (String)this.getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String identifier) {
		this.setTag(R.id.controlIdentifier, identifier);
	}

	@Override
	public IControl getControlParent() {
		IControl result = null;
		ViewParent parent = this.getParent();
		if(parent instanceof IControl) {
			result = (IControl) parent;
		}
		return result;
	}

	@Override
	public Unit getControlWidth() {
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	@Override
	public ListAdapter getCustomAdapter() {
		return this._adapter;
	}

	@Override
	public IDataSource getDataSource() {
		return _dataSource;
	}

	@Override
	public void setDataSource(IDataSource dataSource) {
		_dataSource = dataSource;
		// Replaces any current adapter with one over the source's current data. The mappings are
		// copied now, so changing them later does not affect this adapter. dataSource must be
		// non-null.
		_adapter = new ListViewAdapter(getContext(), _dataSource.getItems().getData(), _columnMapping, _valueMapping);
		// Goes through the overridden setAdapter so both scrollers receive the new adapter.
		setAdapter(_adapter);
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
	public OrderListController getOrderListController() {
		return _orderListController;
	}

	@Override
	public PropertyChangeHandler getPropertyHandler() {
		return _propertyChangeHandler;
	}

	public String getPropertyName(int propertyId) {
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

	@Override
	public boolean isAutomaticFocusDisabled() {
		return false;
	}

	@Override
	public void setAutomaticFocusDisabled(boolean disabled) {
	}

	@Override
	public boolean isFastScrollEnabled() {
		return _isFastScrollEnabled;
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// Enabling creates the IndexScroller once, hidden until showIndexScroller is called.
		// Disabling hides it and drops it, so a later enable builds a new one. The framework's own
		// fast scroll is not touched.
		_isFastScrollEnabled = enabled;
		if (_isFastScrollEnabled) {
			if (_scroller == null) {
				_scroller = new IndexScroller(this.getContext(), this);
				_scroller.hide();
			}
		} else {
			if (_scroller != null) {
				_scroller.hide();
				_scroller = null;
			}
		}
	}

	@Override
	public boolean isFilterBottomBarVisible() {
		return false;
	}

	@Override
	public boolean isOrderingEnabled() {
		return _orderListController.isEnabled();
	}

	@Override
	public void setOrderingEnabled(boolean enabled) {
		_orderListController.setEnabled(enabled);
	}

	@Override
	public boolean isVisible() {
		return (getVisibility() == View.VISIBLE);
	}

	@Override
	public void setVisible(boolean visible) {
		// While a hard visibility is set, the call is ignored. Hidden uses GONE, so the list takes
		// no layout space, and the listener is told after the change.
		if (_hardVisible == null) {
			try {
				if(visible) {
					setVisibility(View.VISIBLE);
				} else {
					setVisibility(View.GONE);
				}
				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(visible);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}

	@Override
	public void layoutListChildren() {
		layoutChildren();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (_orderListController != null) {
			if (_orderListController.isEnabled()) {
				// A null result means the controller made no decision, so the event falls through
				// to the scrollers and the framework.
				Boolean result = _orderListController.handleInterceptTouchEvent(event);
				if (result != null) {
					return result;
				}
			}
		}

		// The fast scroller is asked only while shown; the index scroller is asked whenever it
		// exists, and only if the fast scroller did not take the event.
		boolean catched = (_showFastScroller && (_fastScroller != null) && _fastScroller.onTouchEvent(event)) ||
				(_scroller != null && _scroller.onTouchEvent(event));
		return catched || super.onInterceptTouchEvent(event);
	}

	@Override
	public void onPropertyChange(String propertyName, Object value) {
		if (_propertyChangeHandler != null) {
			_propertyChangeHandler.firePropertyChange(propertyName, value);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_orderListController != null) {
			if (_orderListController.isEnabled()) {
				if (_orderListController.handleTouchEvent(event)) {
					return true;
				}
			}
		}

		if ((_showFastScroller && (_fastScroller != null) && _fastScroller.onTouchEvent(event)) ||
				(_scroller != null && _scroller.onTouchEvent(event))) {
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public int positionFromRowAtPoint(int x, int y) {
		if (_touchFrame == null) {
			_touchFrame = new Rect();
		}

		int count = getChildCount();
		// Children are walked from the last drawn. A swipe row returns its adapter position; any
		// other row returns its child index, which counts from the first visible row. Returns -1
		// when no visible child contains the point.
		for (int i = count - 1; i >= 0; --i) {
			View view = getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				view.getHitRect(_touchFrame);

				if (_touchFrame.contains(x, y)) {
					if (view instanceof SwipeMenuLayout) {
						return ((SwipeMenuLayout) view).getPosition();
					}

					return i;
				}
			}
		}

		return -1;
	}

	public void refresh(final EntityData contextData) throws Exception {
		// A null contextData skips the reload and only notifies; otherwise the data source gets
		// the context and reloads before the refresh listener runs.
		if (contextData != null) {
			_dataSource.setContextData(contextData);
			_dataSource.load();
		}
		if (_refresh != null) {
			_refresh.refresh();
		}
	}

	@Override
	public void refreshColumns() {
	}

	@Override
	public void reloadFilterData() {
	}

	@Override
	public void setActionBarContent(ActionBarCustomView view) {
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Stored before the framework call so getCustomAdapter already reflects it; both scrollers
		// get the same adapter.
		_adapter = adapter;
		super.setAdapter(adapter);

		if (_scroller != null)
			_scroller.setAdapter(adapter);

		if (_fastScroller != null)
			_fastScroller.setAdapter(adapter);
	}

	@Override
	public void setBottomPadding(int bottomPadding) {
		super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);
	}

	public void setCanBeEnabled(boolean canBeEnabled) {
		_canBeEnabled = canBeEnabled;
		// Reopening the gate restores the last requested state; closing it forces disabled without
		// touching _enabled.
		if (_canBeEnabled) {
			enable(_enabled);
		}
		else {
			enable(false);
		}
	}

	@Override
	public void setCustomText(String value) {
	}

	@Override
	public void setDropListener(OrderListView.DropListener dropListener) {
		_orderListController.setDropListener(dropListener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Example: after setCanBeEnabled(false), setEnabled(true) stores true but the view stays
		// disabled; setCanBeEnabled(true) then enables it.
		if (_hardEnabled == null) {
			_enabled = enabled;
			if (_canBeEnabled) {
				enable(enabled);
			}
		}
	}

	@Override
	public void setHardEnabled(Boolean enabled) {
		// The lock is cleared first so this value actually gets applied; storing it afterwards
		// makes later setEnabled calls no-ops.
		_hardEnabled = null;
		setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible) {
		// The previous lock is not cleared first, so the visibility changes only when no lock was
		// set; the new value becomes the lock either way.
		setVisible(visible);
		_hardVisible = visible;
	}

	@Override
	public void setInDialog(boolean inDialog) {
	}

	@Override
	public void setKeyboardVisibility(boolean visible) {
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);

		// Checked after the framework call, so the WRAP_CONTENT params are already applied when
		// the exception is thrown.
		if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			throw new ArithmeticException("Lista z wysokością -2");
		}
	}

	@Override
	public void setMinHeight(Unit value) {
		_minHeight = value;
		// The Unit length is scaled through DisplayMeasure before reaching setMinimumHeight; value
		// must be non-null.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinItemCount(Integer value) {
	}

	public void setMinItemsCount(int minItemsCount) {
		_minItemsCount = minItemsCount;
	}

	@Override
	public void setMinWidth(Unit value) {
		_minWidth = value;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged w) {
		_enabledChanged = w;
	}

	public void setOnRefresh(OnRefresh refresh) {
		_refresh = refresh;
	}

	public void setOnSelectedChanged(OnSelectedChanged w) {
		_selectedChanged = w;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck w) {
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged w) {
		_visibleChanged = w;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
	}

	@Override
	public void setScrollerPaddingTop(int paddingTop) {
		if (_scroller != null) {
			_scroller.setScrollerPaddingTop(paddingTop);
		}
	}

	@Override
	public void setSelection(final int position) {
		/*
		 *	requestFocusFromTouch() - uruchamia focus na liście. Bez niego nie
		 *	 jest wykonywane setSelection(int)
		 *
		 *	requestFocus() - ustawia focus na liście tak, aby mógł być uruchamiany
		 *	 klawisz strzalek. Bez niego nie ma możliwości poruszania się po liście
		 *	 po odpaleniu setSelection(int)
		 *
		 *	ListView.super.setSelection(position) - ustawia pozycję
		 *
		 */

		clearFocus();
		// clearFocus runs now, and the rest runs on a later pass of the message loop, using the
		// captured final position.
		post(new Runnable() {
			@Override
			public void run() {
				requestFocusFromTouch();
				ListView.super.setSelection(position);
				requestFocus();
			}
		});
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void setUpdateWindowTitle(boolean update) {
	}

	@SuppressLint("NewApi")
	@Override
	public void showFastScroller(boolean show) {
		_showFastScroller = show;

		int scrollWidth = 0;
		// The fast scroller is created on the first call, even when hiding. Creation installs the
		// scroll listener and turns off the platform scroll bars.
		if (_fastScroller == null) {
			_fastScroller = new FastScroller(this.getContext(), this);
			setOnScrollListener(_onScroll);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
		}

		if (_fastScroller != null) {

			// Example: scroller width 20 and right padding 8. Show gives 28, a second show keeps
			// 28 because the flag is set, and hide returns to 8.
			if (show) {
				_fastScroller.show();
				_fastScroller.setAlwaysShow(show);
				if (!_wasResizeForScroller) {
					scrollWidth = _fastScroller.getWidth();
					_wasResizeForScroller = true;
				}
			} else {
				_fastScroller.hide();
				if (_wasResizeForScroller)
					scrollWidth = _fastScroller.getWidth() * -1;
				_wasResizeForScroller = false;
			}
			super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + scrollWidth, getPaddingBottom());
		}
	}

	@Override
	public void showIndexScroller(boolean show) {
		// Does nothing until setFastScrollEnabled(true) has created the index scroller. The resize
		// flag is shared, so after the fast scroller widened the padding, showing this one adds no
		// more.
		if (_scroller != null) {

			int scrollWidth = 0;
			if (show) {
				_scroller.show();
				if (!_wasResizeForScroller) {
					scrollWidth = _scroller.getWidth();
					_wasResizeForScroller = true;
				}
			} else {
				_scroller.hide();
				if (_wasResizeForScroller)
					scrollWidth = _scroller.getWidth() * -1;
				_wasResizeForScroller = false;
			}
			super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + scrollWidth, getPaddingBottom());
		}
	}

	@Override
	public void updateAvailableFilters() {
	}

	@Override
	public void updateSections() {
		// The fast scroller is preferred once it has ever been created, even while hidden.
		if (_fastScroller != null)
			_fastScroller.updateSections();
		else if (_scroller != null)
			_scroller.updateSections();
	}

	/* Protected Methods */
	protected int getItemHeight(Adapter adapter, int parentHeightMeasureSpec, int dividerHeight, int result, int i) {
		// The running total passed as result comes back with this item's height and one divider
		// added, e.g. 100 + 48 + 2 = 150. The passed spec is used as the width spec.
		View view = adapter.getView(i, null, this);
		view.measure(parentHeightMeasureSpec, MeasureSpec.UNSPECIFIED);
		result = result + view.getMeasuredHeight() + dividerHeight;
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final int paddingTop = this.getPaddingTop();
		final int paddingBottom = this.getPaddingBottom();

		if (_fastScroller != null) {
			// The scroller gets the height minus top and bottom padding, so it spans the content
			// area; the width is passed unpadded.
			_fastScroller.onSizeChanged(w, h - (paddingTop + paddingBottom), oldw, oldh);
		} else if (_scroller != null) {
			_scroller.onSizeChanged(w, h - (paddingTop + paddingBottom), oldw, oldh);
		}
	}

	/* Private Methods */
	private void enable(boolean enabled) {
		// Calls the framework directly, bypassing the override's gate and lock checks. Listener
		// exceptions go to the handler instead of propagating to the caller.
		super.setEnabled(enabled);
		try {
			if (_enabledChanged != null) {
				_enabledChanged.enabledChanged(enabled);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	private void initialize() {
		// Single choice lets the adapter highlight at most one row through isItemChecked.
		setChoiceMode(CHOICE_MODE_SINGLE);
		setOnItemClickListener(_itemClick);
		final ControlStyle listStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, LIST_STYLE_ID);
		// The cast assumes the theme stores this property as an Integer color.
		final int backgroundColor = (Integer)listStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);
		setBackgroundColor(backgroundColor);
		// The cache hint matches the background so scrolling draws with the same color.
		setCacheColorHint(backgroundColor);
	}
}
