package zallatia.controls.multirowlist;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityResult;
import zallatia.common.OnScanData;
import zallatia.common.SortDirection;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.IApplication;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.ShadowPanel;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.keyboard.ImageKey;
import zallatia.controls.keyboard.Key;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.keyboard.OnKeyClickListener;
import zallatia.controls.list.IListView;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.IMultiFilter;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import com.google.zxing.BarcodeFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This is the control which can manage a list of business objects,
 * lets the user to edit them, filter them, etc.
 * 
 * This is a complex component consisting of (optional) header, (optional)
 * {@link FilterView} and the most important part - the {@link IListView}.
 */
public class MultiRowList extends LinearLayout
		implements IBindingSupport, IControl, IMenuSupport, IControlContainer,
		IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch, IActionBarUpdate, IListWithQuickFilter, IDataSourceComponent, KeyboardSupport
{
	private static final int HEADER_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(25);

	private LinearLayout _additionalContentView;
	private Integer _minItemCountForQuickSearchDisplay;
	private Keyboard _keyboard;
	private OnScannedCode _scannedCode;
	private OnScannedCodeFound _scannedCodeFound;
	private OnScannedCodeNotFound _scannedCodeNotFound;

	private IListView _listView;
	private FilterView _filterView;
	private TouchSlidingDrawer _slidingDrawer;
	private Header _header;
	private QuickSearchView _searchView;
	private FilterBottomBar _filterBottomBar;
	private final List<IColumnInfo> _columns;
	private final List<FilterDisplayItem> _businessFilterItems;
	private OnScanData _onScanData;

	private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;
	private ActionBarCustomView _actionBarCustomView;
	private DataTableAdapter _adapter;
	private IDataSource _dataSource;
	private OnFilterChanged _filterChanged;

	private RowPanel _markedItemPanel;
	ImageView _markedItemCancelButton;
	private ImageKey _markedItemUpButton;
	private ImageKey _markedItemDownButton;
	private Label _markedItemTextView;
	private View[] _markedPanelSeparators;
	private View.OnClickListener _markedItemCancelButtonClicked;

	private boolean _showFastScroller;
	private boolean _isAutoHidden;
	protected String _sortFieldMapping;
	protected SortDirection _sortDirection;
	private String _groupBy;
	private Boolean _isDefaultGrouping;
	private String _defaultGroupingMapping;
	private Boolean _showListRecordsCount;
	private boolean _disableQuickSearch;
	private boolean _displayWeekNumbers;
	private boolean _canShowListRecordsCount;
	private boolean _canSortFilter;
	private boolean _inDialog;
	private List<Integer> _markedItemIdList;
	private int _markedItemIndex;
	private int _markedItemSize;
	private boolean _useOutsideScaner;
	private boolean _selectFirstItemIfOnlyOne;
	private boolean _searchAsBarcodeScan;
	private FakeTextBox _fakeTextBox;
	private PresentationType _presentation;
	private boolean _showBarcodeScanner;
	private final HashSet<IColumnInfo> _scannerColumns;
	private String _barCodeScannerPattern;

	private OnActivityResult _barcodeScannerClosed;

	public void updateFakeTextBox()
	{
		if (_adapter.isCurrentlySelectedRowEditable())
		{
			// Digit precision and the decimal flag are applied only when the adapter reports
			// details. Otherwise the previous settings stay.
			Pair<Boolean, Integer> selectedRowDetails = _adapter.getSelectedRowDetails();
			if (selectedRowDetails != null)
			{
				boolean isDecimal = selectedRowDetails.first.booleanValue();
				Integer precision = selectedRowDetails.second;
				_fakeTextBox.setDigitPrecision(precision);
				_fakeTextBox.setIsDecimal(isDecimal);
			}
			String selectedText = _adapter.getSelectedText();
			// The caret is placed after the last character, for example at 4 for "12.5", and at 0
			// when the text is null.
			int selectionPosition = selectedText == null ? 0 : selectedText.length();
			_fakeTextBox.setTextValue(selectedText);
			_fakeTextBox.setSelection(selectionPosition);
		}
	}

	public void updateHeaderDetails()
	{
		// _showListRecordsCount is tri-state. When it is null, the sort/filter ability decides;
		// when it is set, its value decides. Both cases are gated by _canShowListRecordsCount.
		boolean canSortFilter = _showListRecordsCount == null && _canSortFilter;
		boolean shouldShowRecordsCount = _showListRecordsCount != null && _showListRecordsCount;
		if (_canShowListRecordsCount && (canSortFilter || shouldShowRecordsCount))
		{
			String rowsAmount = String.valueOf(getRowsAmount());
			// In a dialog, the count goes to this control's own action bar view. Otherwise it goes
			// to the activity's action bar, so the context must be an Activity.
			if (_inDialog)
			{
				if (_actionBarCustomView != null)
				{
					_actionBarCustomView.setSubTitle(rowsAmount);
				}
			}
			else
			{
				ActionBar actionBar = ((Activity) getContext()).getActionBar();
				if (actionBar != null)
				{
					View customView = actionBar.getCustomView();
					if (customView instanceof IActionBarCustomView)
					{
						((IActionBarCustomView) customView).setSubTitle(rowsAmount);
					}
				}
			}
		}
	}

	public void updateListAndEmptyViewVisibility()
	{
		boolean isAnyElement = hasElements();
		if (!isAnyElement)
		{
			// With no rows, an auto-hidden list hides the whole control. Otherwise the control
			// stays visible and only the list is hidden.
			if (_isAutoHidden)
			{
				setVisibility(View.GONE);
			}
			else
			{
				setVisibility(View.VISIBLE);
				hideList();
			}
		}
		else
		{
			showList();
		}
	}

	protected String getFieldMapping(int itemId)
	{
		// Returns the mapping of the first column with the given id, or null when none matches.
		String result = null;
		Iterator<IColumnInfo> iterator = _columns.iterator();
		while (iterator.hasNext() && result == null)
		{
			IColumnInfo column = iterator.next();
			if (column.getColumnId() == itemId)
			{
				result = column.getFieldMapping();
			}
		}
		return result;
	}

	protected void handleApplyFilters() throws Exception
	{
		// The sort field and direction are taken from the filter view before sorting.
		_sortFieldMapping = _filterView.getSortMapping();
		_sortDirection = _filterView.getSortDirection();
		sort();
	}

	protected boolean handleBackButtonPressed()
	{
		// True, which consumes the back press, only when the keyboard dialog was hidden. Leaving
		// ordering mode still lets the back press go on.
		boolean result = false;
		if (this.isShown())
		{
			if (_keyboard != null && _keyboard.isKeyboardDialogShowing())
			{
				_keyboard.hideKeyboardDialog();
				result = true;
			}
			else if (_listView.isOrderingEnabled())
			{
				_listView.setOrderingEnabled(false);
			}
		}
		return result;
	}

	protected void handleBarcodeScanned(String text, BarcodeFormat format) throws Exception
	{
		ScannedCode scannedCode = new ScannedCode(text, format, _barCodeScannerPattern);

		// An invalid code is rejected only with the built-in scanner. With an outside scanner,
		// every code goes on to the search.
		if (!scannedCode.isValid() && !_useOutsideScaner)
		{
			showInvalidCodeError();
		}
		else
		{
			if (_scannedCode != null)
			{
				// The scanned-code listener is told before filters are cleared and before the rows
				// are searched.
				_scannedCode.scannedCode(scannedCode);
			}

			clearFilters(true);

			// Only the columns in _scannerColumns are matched against the code.
			ScannedCodeSearchResult searchResult = _adapter.findRowsMatchingToCode(_scannerColumns, scannedCode);
			_markedItemIdList = searchResult.getSearchResults();

			_markedItemSize = _markedItemIdList.size();
			if (_markedItemSize > 0)
			{
				_markedItemIndex = 0;

				if (_scannedCodeFound != null)
				{
					_scannedCodeFound.scannedCodeFound(_markedItemIdList);
				}

				selectMarkedItem();
				// The navigation panel is shown only when several rows match. A single match is
				// just selected.
				if (_markedItemSize > 1)
				{
					_markedItemPanel.setVisibility(View.VISIBLE);
					layoutMarkedPanel();
					boolean showDivider = _keyboard != null && _keyboard.getVisibility() == View.VISIBLE;
					_markedItemPanel.setShowDivider(showDivider);
				}
			}
			else
			{
				boolean notify = true;
				if (_scannedCodeNotFound != null)
				{
					// The listener's return value decides whether the default not-found notice
					// follows. Without a listener, the notice is always shown.
					notify = _scannedCodeNotFound.scannedCodeNotFound(searchResult);
				}
				if (notify)
				{
					notifyCodeNotFound();
				}
				// -1 marks that nothing is selected. Navigation relies on _markedItemSize being 0
				// to fall back to plain row selection.
				_markedItemIndex = -1;
			}
		}
	}

	protected void handleBarcodeScannerClicked() throws Exception
	{
		if (_searchView != null)
		{
			_searchView.closePanel();
		}

		final Context context = this.getContext();
		((IActivity) context).setOnActivityResult(_barcodeScannerClosed);
		IApplication application = (IApplication) context.getApplicationContext();
		application.showBarcodeScanner((Activity)context);
	}

	protected void handleBarcodeScannerClosed(int resultCode, Intent data) throws Exception
	{
		switch (resultCode)
		{
			// Only result code 1 carries a scan, and it needs an Intent with BarcodeId and
			// BarcodeFormat extras. Any other code is ignored.
			case 1:
				Bundle bundle = data.getExtras();
				String barcodeId = bundle.getString("BarcodeId");
				BarcodeFormat bf = (BarcodeFormat) bundle.getSerializable("BarcodeFormat");

				handleBarcodeScanned(barcodeId, bf);
				break;
		}
	}

	@SuppressWarnings("unused")
	protected void handleDropItem(int startPosition, int endPosition) throws Exception
	{
		DataSource dataSource = null;
		if (_dataSource != null)
		{
			dataSource = (DataSource)_dataSource;
		}

		if (dataSource != null)
		{
			// Adapter positions are one ahead of data source indexes. The row is removed before it
			// is reinserted, and a drop at position 0 clamps to index 0. For example, dragging
			// from 3 to 1 moves index 2 to index 0.
			DataRow row = dataSource.get(startPosition - 1);
			dataSource.remove(row);
			dataSource.add((endPosition == 0) ? 0 : endPosition - 1, row);
			_adapter.refreshAdapter();
		}
	}

	protected void handleFilterChanged() throws Exception
	{
		applyFilters();
	}

	protected void handleIndexScroller()
	{
		// The index scroller is handled only when the fast scroller is off. It appears only when
		// sorting is by a text or choose-from-list column with grouping enabled and checked.
		if (!_showFastScroller)
		{
			boolean show = false;

			IColumnInfo column = findColumn(_sortFieldMapping);
			if (column!=null)
			{
				ColumnType columnType = column.getColumnType();
				if (columnType == ColumnType.Text || columnType == ColumnType.ChooseFromTheList)
				{
					if (_filterView.isGroupingEnabled() && _filterView.getGroupButtonIsChecked())
					{
						show = true;
					}
				}
			}

			_listView.showIndexScroller(show);
			_listView.updateSections();

			this.invalidate();
		}
	}

	protected void handleMarkedItemChangedClicked(boolean goDown)
	{
		if (goDown)
		{
			// Stepping stops at either end and does not wrap. The current marked item is
			// reselected even when the index did not move.
			if (_markedItemIndex < _markedItemSize - 1)
			{
				_markedItemIndex++;
			}
		}
		else
		{
			if (_markedItemIndex > 0)
			{
				_markedItemIndex--;
			}
		}
		selectMarkedItem();
	}

	protected boolean handleSearchButtonPressed() throws Exception
	{
		boolean result = false;
		// Order of precedence: search-as-scan, then disabled quick search, then the search panel.
		// Returning true consumes the key.
		if (_searchAsBarcodeScan)
		{
			handleBarcodeScannerClicked();
			result = true;
		}
		else if (_disableQuickSearch)
		{
			result = true;
		}
		else
		{
			if (isShown() && _presentation != PresentationType.Column && _canSortFilter && _slidingDrawer.getVisibility() == View.VISIBLE)
			{
				openOrCloseSearchPanel();
				result = true;
			}
		}
		return result;
	}

	protected void handleSelectedRowChangedClicked(boolean goDown) throws Exception
	{
		if (_markedItemSize > 0)
		{
			handleMarkedItemChangedClicked(goDown);
		}
		else
		{
			selectRow(goDown);
		}
	}

	protected void hideKeyboard()
	{
		requestFocus();
		setKeyboardVisibility(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// The marked-item panel is laid out again only when the bounds changed.
		if (changed)
		{
			layoutMarkedPanel();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The scroller starts below the header only while the header is visible.
		int topPadding = _header!=null && _header.getVisibility()==View.VISIBLE?HEADER_HEIGHT:0;
		_listView.setScrollerPaddingTop(topPadding);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);

		try
		{
			// Any change in window visibility closes the filter drawer.
			if(_slidingDrawer.isOpen())
			{
				_slidingDrawer.close();
			}
			boolean visible = visibility == View.VISIBLE;
			if(_windowVisibilityChanged!=null)
			{
				_windowVisibilityChanged.windowVisibilityChanged(visible);
			}
			// The scan handler is registered only when the window becomes visible and at least one
			// column accepts scanner input.
			if(_onScanData!=null && visible && _showBarcodeScanner && !_scannerColumns.isEmpty())
			{
				IActivity activity = (IActivity) getContext();
				activity.setOnScanData(_onScanData);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	private void addFilterItem(IControl control, Integer order) throws Exception
	{
		// A multi-filter is split into its sub-controls with consecutive orders. For example,
		// order 3 with three sub-controls gives 3, 4 and 5. A null order stays null for every
		// sub-control.
		Integer currentOrder = order;

		if (control instanceof IMultiFilter)
		{
			for (IControl subControl : ((IMultiFilter)control).getFilerControls())
			{
				addSingleFilterItem(subControl, currentOrder);
				if (currentOrder != null)
				{
					currentOrder += 1;
				}
			}
		}
		else
		{
			addSingleFilterItem(control, order);
		}
	}

	private void addSingleFilterItem(IControl filterControl, Integer order)
	{
		FilterDisplayItem businessItem = new FilterDisplayItem(filterControl, order);
		_businessFilterItems.add(businessItem);
	}

	private void adjustListViewTopPadding()
	{
		// Posted, so measuring happens after the pending layout pass.
		_additionalContentView.post(new Runnable()
		{
			public void run()
			{
				// The padding is the larger of the first child's height and the container's
				// measured height. It is 0 when there is no child or the first child is not
				// visible.
				int topPadding = 0;
				if (_additionalContentView != null)
				{
					View firstChild = _additionalContentView.getChildAt(0);
					if (_additionalContentView.getChildCount() > 0 && firstChild != null && firstChild.getVisibility() == View.VISIBLE)
					{
						_additionalContentView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
						int firstChildHeight = firstChild.getHeight();
						int additionalContentHeight = _additionalContentView.getMeasuredHeight();
						if (firstChildHeight > additionalContentHeight)
						{
							topPadding += firstChildHeight;
						}
						else
						{
							topPadding += additionalContentHeight;
						}
					}
				}
				_listView.setPadding(
						((View) _listView).getPaddingLeft(),
						topPadding,
						((View) _listView).getPaddingRight(),
						((View) _listView).getPaddingBottom());
			}
		});
	}

	private void autoSelect() throws Exception
	{
		// The first row is auto-clicked only when exactly one real row exists and the control is
		// visible.
		int itemsCount = _dataSource.getRealCount();
		boolean singleItem = itemsCount == 1;

		final boolean shouldSelect = _selectFirstItemIfOnlyOne && singleItem;
		if (this.isVisible() && shouldSelect)
		{
			performFakeItemClick(0);
		}
	}

	private ShadowPanel createBottomPanel(Context context)
	{
		ShadowPanel result = new ShadowPanel(context);
		result.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		result.setLayoutParams(params);
		return result;
	}

	@SuppressWarnings("unused")
	private void createBusinessFilterItems() throws Exception
	{
		if (_filterView != null)
		{
			_filterView.createBusinessFilterItemsIfNotExists();
		}
	}

	private void createFilterPanel() throws Exception
	{
		// The grouping flag passed here is true only when no fixed _groupBy is set.
		_filterView = new FilterView(getContext(), _columns, _dataSource, _slidingDrawer, _businessFilterItems, _adapter.getType(), _groupBy == null, true, _displayWeekNumbers);
		_filterView.setMinItemsCountToQuickSearchDisplay(_minItemCountForQuickSearchDisplay);
		_filterBottomBar.setFilterView(_filterView);
		_slidingDrawer.addContentView(_filterView);
		_filterView.setOnFilterChanged(_filterChanged);
		_filterView.setGrouping(_isDefaultGrouping);

		// Default grouping also switches sorting to the default grouping mapping.
		if (_isDefaultGrouping != null && _isDefaultGrouping)
		{
			_filterView.setSortMapping(_defaultGroupingMapping);
		}
	}

	private ImageKey createMarkedItemButton(int imageId, int id, OnKeyClickListener keyClickListener)
	{
		ImageKey result = new ImageKey(getContext(), id, imageId);
		result.setButtonStyle(ButtonStyle.KeyboardDark);
		result.setOnKeyClickListener(keyClickListener);
		return result;
	}

	private ImageView createMarkedItemCancelButton(Context context)
	{
		final ImageView result = new ImageView(context);
		result.setScaleType(ImageView.ScaleType.CENTER);
		result.setImageResource(R.drawable.code_x);
		result.setClickable(true);
		result.setOnClickListener(_markedItemCancelButtonClicked);
		return result;
	}

	private RowPanel createMarkedItemPanel(Context context)
	{
		RowPanel result;
		result = new RowPanel(context);
		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Keyboard, ButtonStyle.KeyboardDark.getStyleId());
		int backgroundColor = (Integer)controlStyle.getProperty(PropertyType.BackgroundColor);
		controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Keyboard, ButtonStyle.KeyboardLight.getStyleId());
		int separatorColor = (Integer)controlStyle.getProperty(PropertyType.SeparatorColor);
		result.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.HORIZONTAL);
		// 16 is Gravity.CENTER_VERTICAL.
		result.setGravity(16);
		result.setPadding(0, 0, 0, 0);
		// Hidden until a scan matches more than one row.
		result.setVisibility(View.GONE);
		result.setBackgroundColor(backgroundColor);
		result.setClickable(true);
		result.setFirstLineColor(CustomColor.LIST_BOTTOM_PANEL_BACKGROUND);
		result.showSecondLine(false);
		// Up moves to the previous match and down moves to the next. The key ids are 1 and 0.
		_markedItemUpButton = createMarkedItemButton(R.drawable.arrow_up_white, 1, new OnKeyClickListener()
		{
			public void keyClicked(@NonNull Key key)
			{
				try
				{
					handleSelectedRowChangedClicked(false);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		_markedItemDownButton = createMarkedItemButton(R.drawable.arrow_down_white, 0, new OnKeyClickListener()
		{
			public void keyClicked(@NonNull Key key)
			{
				try
				{
					handleSelectedRowChangedClicked(true);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		_markedItemTextView = createMarkedTextView(context);
		_markedItemCancelButton = createMarkedItemCancelButton(context);

		// Three separators are created here but are not added to the panel in this method.
		_markedPanelSeparators = new View[3];
		_markedPanelSeparators[0] = createMarkedItemSeparator(separatorColor);
		_markedPanelSeparators[1] = createMarkedItemSeparator(separatorColor);
		_markedPanelSeparators[2] = createMarkedItemSeparator(separatorColor);
		return result;
	}

	private View createMarkedItemSeparator(int separatorColor)
	{
		View result = new View(getContext());
		result.setBackgroundColor(separatorColor);
		return result;
	}
}
