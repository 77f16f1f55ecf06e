/*
 * PlannerView shows a planner grid inside a FilteredTableView: the data columns from a ColumnsData
 * stay frozen on the left, and date columns for the current period type (Daily, Weekly or Monthly)
 * follow them. Filtering, sorting, search, keyboard and header calls are passed straight to the
 * wrapped table view. addColumnCollection reads the period's begin and end dates from
 * IPlannerManagerProperties, so setProperties must come first. It rebuilds the date columns and
 * remembers a date, so that setupScrollToDesiredPosition can scroll back to the matching period.
 * The zoom buttons and pinch gestures only change the stored period type and notify a listener;
 * the table view's adapter factory builds a PlannerViewAdapter from the settings stored here.
 */
package zallatia.controls.planner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.ColumnsData;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.FontManager;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.SortCriteria;
import zallatia.common.SortDirection;
import zallatia.common.ValueFormatter;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.planner.IPlannerManagerProperties;
import zallatia.common.planner.OnPlannerPeriodViewTypeChanged;
import zallatia.common.planner.PlannerEvent;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.R;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnCellClicked;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnPlannerSelectionChanged;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSetDataSource;
import zallatia.controls.events.OnSorted;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.controls.multirowlist.IListWithQuickSearch;
import zallatia.controls.multirowlist.OnCreateCustomAdapter;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.IAdapterParameters;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.planner.cell.PlannerHeaderItem;
import zallatia.controls.planner.configuration.PlannerConfigurationDialog;
import zallatia.controls.table.FilteredTableView;
import zallatia.controls.table.OnScaleChanged;
import zallatia.controls.table.OnTableDraw;
import zallatia.controls.table.adapter.TableAdapter;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.table.adapter.TableViewAdapterParameter;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Enabled and visible state can be locked. setHardEnabled and setHardVisible store a non-null
 * Boolean, and while that value is non-null the plain setEnabled and setVisible calls change
 * nothing.
 */
public class PlannerView extends LinearLayout implements IControl, IControlContainer, IColumnsComponent, IDataSourceComponent, IActionBarUpdate, IListWithQuickSearch, IListWithQuickFilter
{
	/**
	 * Builds a vertical layout holding one FrameLayout, which hosts the table view.
	 * initializeTableView installs the hooks before the table is attached.
	 */
	public PlannerView(Context context, IBinaryService binaryDataProvider, IBinaryService businessBinaryDataProvider)
	{
		super(context);

		// Daily is available from the start. With nothing else added, the list holds one type, so
		// createAdapter hides the zoom buttons and addAvailablePlannerPeriodViewTypes leaves scale
		// gestures off.
		_availablePlannerPeriodViewTypes.add(PlannerPeriodViewType.Daily);

		FrameLayout mainLayout = new FrameLayout(context);

		_tableView = new FilteredTableView(context, binaryDataProvider, businessBinaryDataProvider);

		initializeTableView();

		this.setOrientation(LinearLayout.VERTICAL);

		// Weight 1 in the vertical LinearLayout lets the frame take all of the remaining height.
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1));
		mainLayout.addView(_tableView);

		this.addView(mainLayout);
	}

	/**
	 * This size is also used in handleTableDraw, where an eighth of it lifts the period label
	 * baseline.
	 */
	private static final float MonthTextSize = DisplayMeasure.getInstance().scaleFontSize(11.0f);
	private static final int MonthNameTextColor = -14127968;
	/**
	 * When _weeklyPlannerPeriodViewPresentation equals this value, weekly columns show week
	 * numbers and the calendar uses ISO week rules. Any other value gives headers made of a month
	 * and a day range.
	 */
	private static final int WeeklyISOPlannerViewPresentation = 1;
	/**
	 * Daily ranges shorter than this many days get their start moved earlier in
	 * addColumnsDailyView.
	 */
	private static final int DaysInWeek = 7;

	/**
	 * Holds the first visible row, captured before clicks, zooms and refreshes.
	 * setupScrollToDesiredPosition restores it and clamps it to the current row count.
	 */
	private int _actualFirstRow;
	private Date _beginRangeDate;
	private String _columnIdColumnMapping;
	private String _columnLayoutColumnMapping;
	private String _columnStyleEndDateColumnMapping;
	private String _columnStyleIdColumnMapping;
	private String _columnStyleStartDateColumnMapping;
	/**
	 * A date inside the period that was first visible before the last column rebuild.
	 * setupScrollToDesiredPosition looks for the new column whose date range contains it.
	 */
	private Date _currentColumnDate;
	/**
	 * The same map object is handed to PlannerViewAdapterParameters in createAdapter. addAllEvents
	 * and clearEventCollection change this object in place and never replace it.
	 */
	private final Map<Pair<Integer, Date>, PlannerEvent> _eventCollection = new HashMap<>();
	private IDataSource _dataSource;
	private OnEnabledChanged _enabledChanged;
	private Date _endRangeDate;
	private String _eventIconIdColumnMapping;
	private String _groupBy;
	/**
	 * Null means not locked; any other value makes setEnabled a no-op.
	 */
	private Boolean _hardEnabled;
	/**
	 * Null means not locked; any other value makes setVisible a no-op.
	 */
	private Boolean _hardVisible;
	private final UUID _guid = UUID.randomUUID();
	/**
	 * Set by _onLoaded and cleared the first time setupScrollToDesiredPosition handles it, so each
	 * load triggers one scroll reset.
	 */
	private boolean _isAfterDataSourceLoaded;
	private boolean _isReadOnly;
	private Unit _minHeight;
	private Unit _minWidth;
	private OnCellClicked _onCellClicked;
	private OnItemClicked _onColumnSelected;
	private OnFillTableCell _onFillTableCell;
	private OnItemClicked _onLongColumnClicked;
	private OnItemClicked _onLongRowClicked;
	private OnPlannerPeriodViewTypeChanged _onPlannerPeriodViewTypeChanged;
	private OnItemClicked _onRowClicked;
	private OnItemClicked _onRowSelected;
	public OnPlannerSelectionChanged _onSelectionChanged;
	private OnSetDataSource _onSetDataSource;
	private ColumnsData _originalColumnsData;
	private Paint _periodPaint;
	private Integer _plannerColumnStyleRepositoryId;
	private PlannerConfigurationDialog _plannerConfigurationDialog;
	private Integer _plannerEventsRepositoryId;
	private String _plannerHeaderTextForNullDate;
	private PlannerViewAdapterParameters _plannerViewAdapterParameters;
	private IPlannerManagerProperties _properties;
	/**
	 * Raw scroll offsets saved before a rebuild or refresh and passed back to
	 * setupRawScrollPosition.
	 */
	private int _rawScrollX;
	private int _rawScrollY;
	/**
	 * True when the table view's setOnFillTableCell returned false. Callers can read it and call
	 * refreshOnFillTableCell to hand the callback over again.
	 */
	private boolean _refreshOnFillTableCellAfterAdapterSet;
	private String _rowIdColumnMapping;
	private String _rowStyleMapping;
	/**
	 * Set by addColumnCollection when date columns already existed. setupScrollToDesiredPosition
	 * consumes it once to scroll to _currentColumnDate.
	 */
	private boolean _scrollToCurrentX;
	private boolean _showMonths;
	private boolean _showSummaryRow;
	private String _summaryRowTitle;
	private Object _value;
	private OnVisibleChanged _visibleChanged;
	private int _weeklyPlannerPeriodViewPresentation;
	private OnWindowVisibilityChanged _windowVisibilityChanged;

	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat _monthDateFormatter = new SimpleDateFormat("LLLL");
	private final List<PlannerColumn> _plannerColumnCollection = new ArrayList<>();
	/**
	 * Runs when the adapter reports that the main column width changed. It recalculates the
	 * table's widths and heights, then applies the current raw scroll and first row and column
	 * again, so the visible cells stay where they were.
	 */
	private final OnValueChanged _mainColumnWidthChanged = new OnValueChanged()
	{
		@Override
		public void valueChanged() throws Exception
		{
			// The recalculation has to come first, so that the scroll position is applied against
			// the new widths.
			_tableView.recalculateWidthsAndHeights();
			int currentFirstRowIndex = _tableView.getFirstRow();
			int currentFirstColumnIndex = _tableView.getFirstColumn();

			int rawScrollX = _tableView.getRawScrollX();
			int rawScrollY = _tableView.getRawScrollY();

			_tableView.setupRawScrollPosition(rawScrollX, currentFirstColumnIndex, rawScrollY, currentFirstRowIndex);
		}
	};

	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat _yearDateFormatter = new SimpleDateFormat("yyyy");
	/**
	 * A list kept in insertion order. Only membership matters to the zoom logic, and
	 * addAvailablePlannerPeriodViewTypes keeps entries unique.
	 */
	private List<PlannerPeriodViewType> _availablePlannerPeriodViewTypes = new ArrayList<>();

	private boolean _canBeEnabled = true;
	private boolean _enabled = true;
	private boolean _isHeaderColumnExpanded = true;
	/**
	 * Records the first visible row before passing the click on, so that a rebuild caused by the
	 * click can restore the vertical position.
	 */
	private OnCellClicked _onCellClickedListener = new OnCellClicked()
	{
		@Override
		public void cellClicked(int row, int column) throws Exception
		{
			_actualFirstRow = _tableView.getFirstRow();

			if (_onCellClicked != null)
				_onCellClicked.cellClicked(row, column);
		}
	};
	/**
	 * Same row capture as the cell listener. It is given to the adapter in place of
	 * _onLongRowClicked, which is called afterwards if it is set.
	 */
	private OnItemClicked _onLongRowClickedListener = new OnItemClicked()
	{
		@Override
		public void itemClicked(int position) throws Exception
		{
			_actualFirstRow = _tableView.getFirstRow();

			if (_onLongRowClicked != null)
				_onLongRowClicked.itemClicked(position);
		}
	};

	/**
	 * Current period type. The zoom listeners and setPlannerPeriodViewType change it;
	 * addColumnCollection reads it to pick a column builder.
	 */
	private PlannerPeriodViewType _plannerPeriodViewType = PlannerPeriodViewType.Daily;
	/**
	 * The type before the last change. addColumnCollection compares it with the current type to
	 * choose how far to shift the remembered date.
	 */
	private PlannerPeriodViewType _previousPlannerPeriodViewType = PlannerPeriodViewType.Daily;
	/**
	 * Apply handler for the configuration dialog. Exceptions go to ExceptionHandler so the click
	 * never throws.
	 */
	private final View.OnClickListener _onPlannerConfigurationSaveClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				handlePlannerConfigurationSaveClicked();
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};
	private final View.OnClickListener _onConfigurationMenuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				handleConfigurationMenuClick();
			} catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Registered on DataSource instances in setDataSource. After each load it marks the pending
	 * scroll reset and runs it at once.
	 */
	private final IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded()
	{
		@Override
		public void loaded() throws Exception
		{
			_isAfterDataSourceLoaded = true;
			setupScrollToDesiredPosition();
		}
	};

	private final OnTableDraw _onTableDraw = new OnTableDraw()
	{
		@Override
		public void onDraw(Canvas canvas)
		{
			handleTableDraw(canvas);
		}
	};

	/**
	 * Passed to the adapter parameters, so the adapter can ask whether each zoom direction is
	 * currently possible.
	 */
	private IZoomEnabled _zoomEnabled = new IZoomEnabled()
	{
		
		@Override
		public boolean isZoomEnabled(boolean zoomIn)
		{
			return zoomIn ? isZoomInEnabled() : isZoomOutEnabled();
		}
	};
	/**
	 * Zoom in moves to a finer type: Weekly goes to Daily, and Monthly goes to Weekly, or to Daily
	 * if Weekly is missing. Daily has nothing finer. Example: with Daily and Monthly available and
	 * Monthly shown, the next type is Daily. Nothing happens until addColumnCollection has stored
	 * column data.
	 */
	private View.OnClickListener _zoomInOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				if (_originalColumnsData != null)
				{
					// The first row is saved before the type change, because the listener is
					// expected to rebuild the grid.
					_actualFirstRow = _tableView.getFirstRow();
					boolean changed = false;
					PlannerPeriodViewType nextPeriodType = null;

					switch (_plannerPeriodViewType)
					{
						case Daily:
							break;
						case Weekly:
							if (_availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Daily))
							{
								nextPeriodType = PlannerPeriodViewType.Daily;
								changed = true;
							}

							break;
						case Monthly:
							if (_availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Weekly))
							{
								nextPeriodType = PlannerPeriodViewType.Weekly;
								changed = true;
							} else if (_availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Daily))
							{
								nextPeriodType = PlannerPeriodViewType.Daily;
								changed = true;
							}

							break;
					}

					// Without a period-type listener the stored type is left as it was, even when
					// a finer type is available, so the zoom state and the shown columns stay the
					// same.
					if (changed && _onPlannerPeriodViewTypeChanged != null)
					{
						_previousPlannerPeriodViewType = _plannerPeriodViewType;
						_plannerPeriodViewType = nextPeriodType;

						_onPlannerPeriodViewTypeChanged.onPeriodViewTypeChanged(_plannerPeriodViewType.getValue());
					}
				}
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};
	/**
	 * Zoom out moves to a coarser type: Daily goes to Weekly, or to Monthly if Weekly is missing,
	 * and Weekly goes to Monthly. Monthly has nothing coarser. The same listener rule as zoom in
	 * applies.
	 */
	private View.OnClickListener _zoomOutOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				if (_originalColumnsData != null)
				{
					_actualFirstRow = _tableView.getFirstRow();
					boolean changed = false;
					PlannerPeriodViewType nextPeriodType = null;

					switch (_plannerPeriodViewType)
					{
						case Daily:
							if (_availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Weekly))
							{
								nextPeriodType = PlannerPeriodViewType.Weekly;
								changed = true;
							} else if (_availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Monthly))
							{
								nextPeriodType = PlannerPeriodViewType.Monthly;
								changed = true;
							}

							break;
						case Weekly:
							if (_availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Monthly))
							{
								nextPeriodType = PlannerPeriodViewType.Monthly;
								changed = true;
							}

							break;
						case Monthly:
							break;
					}

					if (changed && _onPlannerPeriodViewTypeChanged != null)
					{
						_previousPlannerPeriodViewType = _plannerPeriodViewType;
						_plannerPeriodViewType = nextPeriodType;

						_onPlannerPeriodViewTypeChanged.onPeriodViewTypeChanged(_plannerPeriodViewType.getValue());
					}
				}
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};

	/**
	 * Factory the table view calls to build its adapter. The parameters are cast to
	 * TableViewAdapterParameter, and the read-only flag is applied to each adapter it creates.
	 */
	private final OnCreateCustomAdapter _createCustomAdapter = new OnCreateCustomAdapter()
	{
		@Override
		public DataTableAdapter create(IAdapterParameters parameters) throws Exception
		{
			PlannerViewAdapter result = createAdapter((TableViewAdapterParameter) parameters);
			result.setReadOnly(_isReadOnly);
			
			return result;
		}
	};

	/**
	 * Pinch gestures, enabled once two period types are available, take the same path as the zoom
	 * buttons.
	 */
	private OnScaleChanged _onScaleChanged = new OnScaleChanged()
	{
		
		@Override
		public void onScale(boolean zoomIn)
		{
			handleOnScale(zoomIn);
		}
	};

	private final FilteredTableView _tableView;

	/**
	 * putAll replaces existing events whose (Integer, Date) key equals a new one.
	 */
	public void addAllEvents(Map<Pair<Integer, Date>, PlannerEvent> eventCollection)
	{
		_eventCollection.putAll(eventCollection);
	}

	/**
	 * Duplicates are ignored. When a second type arrives, scale gestures are switched on and the
	 * scale listener is set once. clearAvailablePlannerPeriodViewTypes does not turn them off
	 * again.
	 */
	public void addAvailablePlannerPeriodViewTypes(PlannerPeriodViewType plannerPeriodViewType)
	{
		if (!_availablePlannerPeriodViewTypes.contains(plannerPeriodViewType))
		{
			_availablePlannerPeriodViewTypes.add(plannerPeriodViewType);

			if (_availablePlannerPeriodViewTypes.size() > 1 && !_tableView.isUseScaleGestures())
			{
				_tableView.setUseScaleGestures(true);
				_tableView.setOnScaleChanged(_onScaleChanged);
			}
		}
	}

	/**
	 * Rebuilds every column: frozen data columns first, then date columns for the current period
	 * type. If date columns existed before, it first records a date from the first visible one and
	 * the raw scroll offsets, so the final setupScrollToDesiredPosition call can return to the
	 * same place in time. _properties must be set before this is called.
	 */
	public void addColumnCollection(ColumnsData originalColumnsData) throws Exception
	{
		_originalColumnsData = originalColumnsData;
		List<IColumnInfo> columnColumnInfoList = _originalColumnsData.getColumnColumnInfoList();
		ColumnsData columnsData = new ColumnsData(_originalColumnsData.getComponentColumnLayoutDefinitionId());

		for (IColumnInfo column : columnColumnInfoList)
		{
			// Freezing keeps the data columns fixed on the left while the date columns scroll.
			column.setIsFrozen(true);
			columnsData.addDataGridColumnInfo(column);
		}

		if (_plannerColumnCollection != null && !_plannerColumnCollection.isEmpty())
		{
			int firstColumn = _tableView.getFirstColumn();

			// Date column mappings have the form "start;end" in the short date format written by
			// the addColumns builders. Only the start part is parsed here.
			String columnDateString = _plannerColumnCollection.get(firstColumn).getFieldMapping();

			if (columnDateString != null)
			{
				DateFormat dateFormat = ValueFormatter.getDateShortFormatter();
				String[] columnDatesList = columnDateString.split(";");
				Date columnDateStart = new Date(dateFormat.parse(columnDatesList[0]));
				int dayAdd;

				// When switching to a finer view, the remembered date moves into the middle of the
				// old period. Example: coming from Monthly, a month starting on day 1 gives day
				// 16, and the daily view scrolls to that day. Coming from Weekly to Daily, a week
				// starting on day 4 gives day 6. Other changes keep the start date, so for example
				// Daily to Weekly finds the week that contains that day.
				if (_previousPlannerPeriodViewType == PlannerPeriodViewType.Monthly && (_plannerPeriodViewType == PlannerPeriodViewType.Weekly || _plannerPeriodViewType == PlannerPeriodViewType.Daily))
					dayAdd = 15;
				else if (_previousPlannerPeriodViewType == PlannerPeriodViewType.Weekly && _plannerPeriodViewType == PlannerPeriodViewType.Daily)
					dayAdd = 2;
				else
					dayAdd = 0;

				Calendar calendar = new GregorianCalendar();
				calendar.setTime(columnDateStart);
				calendar.add(Calendar.DAY_OF_YEAR, dayAdd);

				_currentColumnDate = new Date(calendar.getTime());
			}

			_rawScrollX = _tableView.getRawScrollX();
			_rawScrollY = _tableView.getRawScrollY();

			_scrollToCurrentX = true;
		}

		_tableView.clearColumnCollection(false);

		if (_plannerColumnCollection != null)
			_plannerColumnCollection.clear();

		// The period type is set on the properties first, so that the begin and end dates read
		// next belong to that type.
		_properties.setPlannerPeriodViewType(_plannerPeriodViewType.getValue());

		_beginRangeDate = _properties.getBeginDateForCurrentPeriod();
		_endRangeDate = _properties.getEndDateForCurrentPeriod();

		if (_beginRangeDate != null && _endRangeDate != null)
		{
			// Both bounds are truncated to midnight, so that the builders' before, equals and
			// after checks compare whole days.
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(_beginRangeDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			Calendar endRange = new GregorianCalendar();
			endRange.setTime(_endRangeDate);
			endRange.set(Calendar.HOUR_OF_DAY, 0);
			endRange.set(Calendar.MINUTE, 0);
			endRange.set(Calendar.SECOND, 0);
			endRange.set(Calendar.MILLISECOND, 0);

			// Only the Daily builder uses this count, to widen short ranges.
			int dayCount = DateCalculator.getDiffBetweenDates(_beginRangeDate, _endRangeDate, DateCalculator.DiffType.Days) - 1;

			switch (_plannerPeriodViewType)
			{
				case Daily:
					addColumnsDailyView(columnColumnInfoList, columnsData, calendar, endRange, dayCount);

					break;
				case Weekly:
					// With setMinimalDaysInFirstWeek(4), week 1 is the first week that has at
					// least four days in the new year, as in ISO 8601 numbering. The ISO week
					// starts on Monday, whatever the calendar's default.
					if (_weeklyPlannerPeriodViewPresentation == WeeklyISOPlannerViewPresentation)
					{
						calendar.setMinimalDaysInFirstWeek(4);
						calendar.setFirstDayOfWeek(Calendar.MONDAY);
					}

					addColumnsWeeklyView(columnColumnInfoList, columnsData, calendar, endRange);

					break;
				case Monthly:
					addColumnsMonthlyView(columnColumnInfoList, columnsData, calendar, endRange);

					break;
			}
		}
		// The new columns are handed to the table before scrolling, because the scroll works by
		// column index.
		_tableView.addColumnCollection(columnsData);
		setupScrollToDesiredPosition();
	}

	@Override
	public void addColumnToControl(IColumnInfo columnInfo)
	{
		_tableView.addColumnToControl(columnInfo);
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws Exception
	{
		Integer position = controlLayoutInfo.getLayoutPositionId();
		Integer index = controlLayoutInfo.getIndex();

		if (position != null)
			addInnerControl(position, control, index);
	}

	/**
	 * Only inner-control positions 1 to 3 exist, and they are forwarded to the table view. Any
	 * other index throws a LibraryException with a translated message.
	 */
	public void addInnerControl(int index, IControl control, Integer ordinal) throws Exception
	{
		switch (index)
		{
			case 1:
			case 2:
			case 3:
				_tableView.addInnerControl(index, control, ordinal);

				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
		}
	}

	@Override
	public void applyFilters() throws Exception
	{
		_tableView.applyFilters();
	}

	public void applyQuickFilterValue(Map<String, Map<FilterOperation, FilterValue>> filterSpecification)
	{
		_tableView.applyQuickFilterValue(filterSpecification);
	}

	@Override
	public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filterMap, boolean closePanel) throws Exception
	{
		_tableView.applyQuickSearch(filterMap, closePanel);
	}

	@Override
	public void clear()
	{
	}

	public void clearAvailablePlannerPeriodViewTypes()
	{
		_availablePlannerPeriodViewTypes.clear();
	}

	public void clearEventCollection()
	{
		_eventCollection.clear();
	}

	@Override
	public void clearFilters() throws Exception
	{
		_tableView.clearFilters();
	}

	public void filter() throws Exception
	{
		_tableView.applyFilters();
	}

	public void filterDataSource(Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception
	{
		_tableView.filterDataSource(filterMap);
	}

	@Override
	public int getActiveFilterCount()
	{
		return _tableView.getActiveFilterCount();
	}

	public TableAdapter getAdapter()
	{
		return _tableView.getAdapter();
	}

	public List<PlannerPeriodViewType> getAvailablePlannerPeriodViewTypes()
	{
		return _availablePlannerPeriodViewTypes;
	}

	public Date getBeginRangeDate()
	{
		return _beginRangeDate;
	}

	/**
	 * The value is also pushed into the properties when they are set. addColumnCollection and
	 * setProperties overwrite the field with the properties' begin date for the current period.
	 */
	public void setBeginRangeDate(Date beginRangeDate)
	{
		_beginRangeDate = beginRangeDate;

		if (_properties != null)
			_properties.setBeginDate(_beginRangeDate);
	}

	public String getColumnIdColumnMapping()
	{
		return _columnIdColumnMapping;
	}

	public void setColumnIdColumnMapping(String columnIdColumnMapping)
	{
		_columnIdColumnMapping = columnIdColumnMapping;
	}

	public String getColumnStyleEndDateColumnMapping()
	{
		return _columnStyleEndDateColumnMapping;
	}

	public void setColumnStyleEndDateColumnMapping(String columnStyleEndDateColumnMapping)
	{
		_columnStyleEndDateColumnMapping = columnStyleEndDateColumnMapping;
	}

	public String getColumnStyleIdColumnMapping()
	{
		return _columnStyleIdColumnMapping;
	}

	public void setColumnStyleIdColumnMapping(String columnStyleIdColumnMapping)
	{
		_columnStyleIdColumnMapping = columnStyleIdColumnMapping;
	}

	public String getColumnStyleStartDateColumnMapping()
	{
		return _columnStyleStartDateColumnMapping;
	}

	public void setColumnStyleStartDateColumnMapping(String columnStyleStartDateColumnMapping)
	{
		_columnStyleStartDateColumnMapping = columnStyleStartDateColumnMapping;
	}

	@Override
	public Unit getControlHeight()
	{
		// Measured pixels are converted through DisplayMeasure. Before the first measure pass the
		// measured size is zero.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier()
	{
		return (String) this.getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String identifier)
	{
		this.setTag(R.id.controlIdentifier, identifier);
	}

	@Override
	public IControl getControlParent()
	{
		IControl result = null;

		ViewParent parent = this.getParent();

		if (parent instanceof IControl)
			result = (IControl) parent;

		return result;
	}

	@Override
	public Unit getControlWidth()
	{
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredWidth()));
	}

	@Override
	public IDataSource getDataSource()
	{
		return _dataSource;
	}

	/**
	 * Order matters here: the table gets the source first, then a DataSource subclass receives the
	 * load hook that drives the scroll reset, then the listener is told, and the header is updated
	 * last.
	 */
	public void setDataSource(IDataSource dataSource) throws Exception
	{
		_dataSource = dataSource;
		_tableView.setDataSource(_dataSource);

		if (dataSource instanceof DataSource)
			((DataSource) dataSource).setOnLoaded(_onLoaded, 0);

		if (_onSetDataSource != null)
			_onSetDataSource.setDataSource(_dataSource);

		_tableView.updateHeaderDetails();
	}

	public Date getEndRangeDate()
	{
		return _endRangeDate;
	}

	/**
	 * Mirrors setBeginRangeDate for the end of the range.
	 */
	public void setEndRangeDate(Date endRangeDate)
	{
		_endRangeDate = endRangeDate;

		if (_properties != null)
			_properties.setEndDate(_endRangeDate);
	}

	public String getEventIconIdColumnMapping()
	{
		return _eventIconIdColumnMapping;
	}

	public void setEventIconIdColumnMapping(String eventIconIdColumnMapping)
	{
		_eventIconIdColumnMapping = eventIconIdColumnMapping;
	}

	@Override
	public Map<String, Map<FilterOperation, FilterValue>> getFilterMap()
	{
		return _tableView.getFilterMap();
	}

	@Override
	public void setFilterMap(Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception
	{
		_tableView.setFilterMap(filterMap);
	}

	@Override
	public Unit getMinHeightAsUnit()
	{
		return _minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit()
	{
		return _minWidth;
	}

	@Override
	public UUID getObjectId()
	{
		return _guid;
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged()
	{
		return null;
	}

	public OnBackButtonPressed getOnBackButtonPressed()
	{
		return _tableView.getOnBackButtonPressed();
	}

	public PlannerViewAdapter getPlannerAdapter()
	{
		return (PlannerViewAdapter) _tableView.getAdapter();
	}

	public List<PlannerColumn> getPlannerColumnCollection()
	{
		return _plannerColumnCollection;
	}

	public Integer getPlannerColumnStyleRepositoryId()
	{
		return _plannerColumnStyleRepositoryId;
	}

	public void setPlannerColumnStyleRepositoryId(Integer plannerColumnStyleRepositoryId)
	{
		_plannerColumnStyleRepositoryId = plannerColumnStyleRepositoryId;
	}

	public Integer getPlannerEventsRepositoryId()
	{
		return _plannerEventsRepositoryId;
	}

	public void setPlannerEventsRepositoryId(Integer plannerEventsRepositoryId)
	{
		_plannerEventsRepositoryId = plannerEventsRepositoryId;
	}

	public IPlannerManagerProperties getPlannerManagerProperties()
	{
		return _properties;
	}

	public PlannerPeriodViewType getPlannerPeriodViewType()
	{
		return _plannerPeriodViewType;
	}

	/**
	 * The current type becomes the previous one before it is replaced. If the old type was null,
	 * previous is set to the new type, so the next addColumnCollection applies no date shift.
	 */
	public void setPlannerPeriodViewType(PlannerPeriodViewType plannerPeriodViewType)
	{
		_previousPlannerPeriodViewType = _plannerPeriodViewType;
		_plannerPeriodViewType = plannerPeriodViewType;

		if (_previousPlannerPeriodViewType == null)
			_previousPlannerPeriodViewType = _plannerPeriodViewType;
	}

	public boolean getQuickBusinessFilterPanelVisible()
	{
		return _tableView.getQuickBusinessFilterPanelVisible();
	}

	public void setQuickBusinessFilterPanelVisible(boolean showQuickBusinessFilterPanel)
	{
		_tableView.setQuickBusinessFilterPanelVisible(showQuickBusinessFilterPanel);
	}

	public String getRowIdColumnMapping()
	{
		return _rowIdColumnMapping;
	}

	public void setRowIdColumnMapping(String rowIdColumnMapping)
	{
		_rowIdColumnMapping = rowIdColumnMapping;
	}

	@Override
	public List<DataRow> getSelectedItems()
	{
		// Requires a data source to have been set.
		return _dataSource.getSelectedItems();
	}

	@Override
	public SortDirection getSortDirection()
	{
		return _tableView.getSortDirection();
	}

	@Override
	public void setSortDirection(SortDirection sortDirection)
	{
		_tableView.setSortDirection(sortDirection);
	}

	@Override
	public String getSortMapping()
	{
		return _tableView.getSortMapping();
	}

	@Override
	public void setSortMapping(String mapping)
	{
		_tableView.setSortMapping(mapping);
	}

	@Override
	public Object getValue() throws LibraryException
	{
		return _value;
	}

	@Override
	public void setValue(Object value)
	{
		_value = value;
	}

	public int getWeeklyPlannerPeriodViewPresentation()
	{
		return _weeklyPlannerPeriodViewPresentation;
	}

	/**
	 * Pushed into the properties when they exist. setProperties pushes the stored value too, so
	 * the two setters can be called in either order.
	 */
	public void setWeeklyPlannerPeriodViewPresentation(int weeklyPlannerPeriodViewPresentation)
	{
		_weeklyPlannerPeriodViewPresentation = weeklyPlannerPeriodViewPresentation;

		if (_properties != null)
			_properties.setWeeklyPlannerPeriodViewPresentation(_weeklyPlannerPeriodViewPresentation);
	}

	public boolean hasElements()
	{
		boolean hasElements = _dataSource.hasElements();

		return hasElements;
	}

	public void hideSortFilterMenu(boolean hide)
	{
		_tableView.hideSortFilterMenu(hide);
	}

	@Override
	public boolean isEnabled()
	{
		return super.isEnabled();
	}

	/**
	 * The requested state is stored even when _canBeEnabled is false, so a later
	 * setCanBeEnabled(true) can restore it.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		if (_hardEnabled == null)
		{
			_enabled = enabled;

			if (_canBeEnabled)
				enable(enabled);
		}
	}

	public boolean isGrouping()
	{
		return _tableView.isGrouping();
	}

	public boolean isReadOnly()
	{
		return _isReadOnly;
	}

	/**
	 * Besides hiding the configuration menu item, the flag is read in createAdapter. It only
	 * affects adapters created after this call.
	 */
	public void setReadOnly(boolean isReadOnly)
	{
		_isReadOnly = isReadOnly;
		_tableView.setConfigurationMenuItemVisible(!isReadOnly);
	}

	public boolean isRefreshOnFillTableCellAfterAdapterSet()
	{
		return _refreshOnFillTableCellAfterAdapterSet;
	}

	@Override
	public boolean isVisible()
	{
		return this.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisible(boolean visible)
	{
		Boolean hardVisible = _hardVisible;

		try
		{
			if (hardVisible == null)
			{
				if (visible)
					this.setVisibility(View.VISIBLE);
				else
					this.setVisibility(View.GONE);

				if (_visibleChanged != null)
					_visibleChanged.visibleChanged(visible);
			}
		} catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Used to enable the zoom buttons. Monthly counts as zoomable in when Weekly or Daily is
	 * available.
	 */
	public boolean isZoomInEnabled()
	{
		boolean result = false;

		switch (_plannerPeriodViewType)
		{
			case Daily:
				result = false;
				break;
			case Weekly:
				result = _availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Daily);
				break;
			case Monthly:
				result = _availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Weekly) || _availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Daily);
				break;
		}

		return result;
	}

	public boolean isZoomOutEnabled()
	{
		boolean result = false;

		switch (_plannerPeriodViewType)
		{
			case Daily:
				result = _availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Weekly) || _availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Monthly);
				break;
			case Weekly:
				result = _availablePlannerPeriodViewTypes.contains(PlannerPeriodViewType.Monthly);
				break;
			case Monthly:
				result = false;
				break;
		}

		return result;
	}

	/**
	 * The first row and raw X offset are saved before refreshing, and setupScrollToDesiredPosition
	 * uses them after the reload. A load resets the X offset to zero there.
	 */
	public void refresh(EntityData data) throws Exception
	{
		_actualFirstRow = _tableView.getFirstRow();
		_rawScrollX = _tableView.getRawScrollX();
		_tableView.refresh(data);
	}

	public void refreshAdapter()
	{
		_tableView.refreshAdapter();

		// If the table is not visible after the refresh, this view is made visible.
		if (_tableView.getVisibility() != VISIBLE)
			updateListAndEmptyViewVisibility();
	}

	/**
	 * Sends the stored callback to the table view again, which also recomputes
	 * _refreshOnFillTableCellAfterAdapterSet.
	 */
	public void refreshOnFillTableCell()
	{
		setOnFillTableCell(_onFillTableCell);
	}

	public void refreshWithOldContextData() throws Exception
	{
		_tableView.refreshWithOldContextData();
	}

	@Override
	public boolean removeColumnFromControl(IColumnInfo columnInfo)
	{
		return false;
	}

	@Override
	public void removeControl(IControl control)
	{
	}

	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		super.setBackgroundColor(backgroundColor);
	}

	/**
	 * Turning this off disables the view but keeps _enabled. Turning it back on applies the last
	 * state requested through setEnabled.
	 */
	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{
		_canBeEnabled = canBeEnabled;

		if (_canBeEnabled)
			enable(_enabled);
		else
			enable(false);
	}

	public void setColumnLayoutColumnMapping(String columnLayoutColumnMapping)
	{
		_columnLayoutColumnMapping = columnLayoutColumnMapping;
	}

	public void setConfigurationMenuItemVisible(boolean visible)
	{
		_tableView.setConfigurationMenuItemVisible(visible);
	}

	public void setDisableQuickSearch(boolean value)
	{
		_tableView.setDisableQuickSearch(value);
	}

	public void setDisplayWeekNumbers(boolean displayWeekNumbers)
	{
		_tableView.setDisplayWeekNumbers(displayWeekNumbers);
	}

	public void setExcludedMappings(String excludedMappings)
	{
		_tableView.setExcludedMappings(excludedMappings);
	}

	public void setGroupBy(String mapping)
	{
		_groupBy = mapping;

		_tableView.setGroupBy(mapping);
	}

	/**
	 * _hardEnabled is cleared and setEnabled runs before it is stored, so this value is applied.
	 * After that, setEnabled leaves the state unchanged while _hardEnabled is non-null.
	 */
	@Override
	public void setHardEnabled(Boolean enabled)
	{
		_hardEnabled = null;
		setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible)
	{
		setVisible(visible);
		_hardVisible = visible;
	}

	public void setIsHeaderColumnExpanded(boolean isExpanded)
	{
		_isHeaderColumnExpanded = isExpanded;
	}

	public void setKeyboard(Keyboard keyboard)
	{
		_tableView.setKeyboard(keyboard);
	}

	@Override
	public void setKeyboardVisibility(boolean visible)
	{
		_tableView.setKeyboardVisibility(visible);
	}

	@Override
	public void setMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded)
	{
		_tableView.setOnAfterDataSourceLoaded(afterDataSourceLoaded);
	}

	public void setOnApplyFilter(OnApplyFilter applyFilter)
	{
		_tableView.setOnApplyFilter(applyFilter);
	}

	public void setOnCellClicked(OnCellClicked onCellClicked)
	{
		_onCellClicked = onCellClicked;
	}

	public void setOnColumnSelected(OnItemClicked onColumnSelected)
	{
		_onColumnSelected = onColumnSelected;
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged)
	{
		_enabledChanged = enabledChanged;
	}

	public void setOnFillTableCell(OnFillTableCell onFillTableCell)
	{
		// The flag stores the negation of the table view's result, so true means the callback was
		// not applied.
		_refreshOnFillTableCellAfterAdapterSet = !_tableView.setOnFillTableCell(onFillTableCell);
		_onFillTableCell = onFillTableCell;
	}

	@Override
	public void setOnFilterChanged(OnFilterChanged onFilterChanged)
	{
		_tableView.setOnFilterChanged(onFilterChanged);
	}

	public void setOnFiltered(OnFiltered filtered)
	{
		_tableView.setOnFiltered(filtered);
	}

	public void setOnItemClicked(OnItemClicked onItemClicked)
	{
		_onRowClicked = onItemClicked;
	}

	public void setOnLongColumnClicked(OnItemClicked onLongColumnClicked)
	{
		_onLongColumnClicked = onLongColumnClicked;
	}

	public void setOnLongItemClicked(OnItemClicked onLongItemClicked)
	{
		_onLongRowClicked = onLongItemClicked;
	}

	public void setOnPlannerPeriodViewTypeChanged(OnPlannerPeriodViewTypeChanged onPlannerPeriodViewTypeChanged)
	{
		_onPlannerPeriodViewTypeChanged = onPlannerPeriodViewTypeChanged;
	}

	public void setOnRefresh(OnRefresh onRefresh)
	{
		_tableView.setOnRefresh(onRefresh);
	}

	public void setOnRowSelected(OnItemClicked onItemClicked)
	{
		_onRowSelected = onItemClicked;
	}

	/**
	 * Also updates the adapter parameters if an adapter was already built, because the adapter
	 * received the old listener.
	 */
	public void setOnSelectionChanged(OnPlannerSelectionChanged onSelectionChanged)
	{
		_onSelectionChanged = onSelectionChanged;

		if (_plannerViewAdapterParameters != null)
			_plannerViewAdapterParameters.onSelectionChanged = onSelectionChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
	}

	/**
	 * If a data source is already set, the new listener is told about it at once instead of
	 * waiting for the next setDataSource.
	 */
	public void setOnSetDataSource(OnSetDataSource setDataSource)
	{
		_onSetDataSource = setDataSource;

		if (_onSetDataSource != null && _dataSource != null)
			_onSetDataSource.setDataSource(_dataSource);
	}

	public void setOnSorted(OnSorted sorted)
	{
		_tableView.setOnSorted(sorted);
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged)
	{
		_visibleChanged = visibleChanged;
	}

	public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged)
	{
		_windowVisibilityChanged = windowVisibilityChanged;
	}

	/**
	 * A null text is ignored and the earlier text stays.
	 */
	public void setPlannerHeaderTextForNullDate(String headerText)
	{
		if(headerText != null)
			_plannerHeaderTextForNullDate = headerText;
	}

	/**
	 * The range dates are taken again from the new properties' current period, and the stored
	 * weekly presentation is pushed into them.
	 */
	public void setProperties(IPlannerManagerProperties properties)
	{
		_properties = properties;

		_tableView.setProperties(properties);

		if (_properties != null)
		{
			_properties.setWeeklyPlannerPeriodViewPresentation(_weeklyPlannerPeriodViewPresentation);

			_beginRangeDate = _properties.getBeginDateForCurrentPeriod();
			_endRangeDate = _properties.getEndDateForCurrentPeriod();
		}
	}

	/**
	 * Also written into an adapter that already exists. createAdapter copies the field for
	 * adapters built later.
	 */
	public void setRowStyleMapping(String rowStyleMapping)
	{
		_rowStyleMapping = rowStyleMapping;

		if (_plannerViewAdapterParameters != null)
			_plannerViewAdapterParameters.tableParameters.dataTableAdapterParameter.rowStyleMapping = rowStyleMapping;
	}

	public void setShowListRecordsCount(boolean show)
	{
		_tableView.setShowListRecordsCount(show);
	}

	/**
	 * Keeps an existing adapter in step. handleTableDraw also reads this flag to decide whether to
	 * paint period labels.
	 */
	public void setShowMonths(boolean showMonths)
	{
		_showMonths = showMonths;

		if (_plannerViewAdapterParameters != null)
			_plannerViewAdapterParameters._showMonths = showMonths;
	}

	/**
	 * The summary row is shown as a frozen first row of the table.
	 */
	public void setShowSummaryRow(boolean showSummary)
	{
		this._showSummaryRow = showSummary;
		_tableView.setFirstRowFrozen(showSummary);
	}

	public void setSortCriteria(SortCriteria sortCriteria) throws Exception
	{
		_tableView.setSortCriteria(sortCriteria);
	}

	public void setSummaryRowTitle(String title)
	{
		_summaryRowTitle = title;
	}

	@Override
	public void updateActionBarInfo()
	{
		if (_tableView != null)
			_tableView.updateHeaderDetails();
	}

	@Override
	public void updateAvailableFilters()
	{
		_tableView.updateAvailableFilters();
	}

	public void updateListAndEmptyViewVisibility()
	{
		this.setVisibility(View.VISIBLE);
	}

	/**
	 * The dialog is created once, on first use, and then reused. It opens on the properties'
	 * current distance, so _properties must be set.
	 */
	protected void handleConfigurationMenuClick() throws Exception
	{
		if (_plannerConfigurationDialog == null)
		{
			_plannerConfigurationDialog = new PlannerConfigurationDialog(getContext(), _properties);
			_plannerConfigurationDialog.setApplyClicked(_onPlannerConfigurationSaveClicked);
		}

		_plannerConfigurationDialog.showDialog(_properties.getCurrentDistance());
	}

	/**
	 * Stores the chosen seek bar value as the current distance and refreshes the adapter so the
	 * grid redraws with it.
	 */
	protected void handlePlannerConfigurationSaveClicked() throws Exception
	{
		Integer currentSeekBarProgress = _plannerConfigurationDialog.getCurrentSeekBarProgress();

		if (_properties != null)
			_properties.setCurrentDistance(currentSeekBarProgress);

		_tableView.refreshAdapter();
	}

	/**
	 * Gives the adapter the height left for the grid. One bottom bar height is subtracted when the
	 * filter bar is visible, and two when the quick filter panel is visible as well. The quick
	 * filter panel alone does not count.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (_plannerViewAdapterParameters != null)
		{
			if (_tableView.getFilterBottomBar() != null && _tableView.getFilterBottomBar().isVisible())
			{
				int i;
				if (_tableView.getQuickFilterPanel() != null && _tableView.getQuickFilterPanel().isVisible())
					i = 2;
				else
					i = 1;

				heightSize -= (FilterBottomBar.BOTTOM_BAR_HEIGHT * i);
			}

			_plannerViewAdapterParameters.controlHeight = heightSize;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);

		try
		{
			boolean isVisible;

			if (_windowVisibilityChanged != null)
			{
				isVisible = (visibility == VISIBLE);
				_windowVisibilityChanged.windowVisibilityChanged(isVisible);
			}
		} catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Adds one column for each day from calendar up to and including endRange. The header is the
	 * short weekday name, and the mapping is "date;date". The column for the current date is 43
	 * wide and all others are 36.
	 */
	private void addColumnsDailyView(List<IColumnInfo> columnColumnInfoList, ColumnsData columnsData, Calendar calendar, Calendar endRange, int dayCount) throws Exception
	{
		// Short ranges start 6 - dayCount days earlier. Example: dayCount 2 moves the start back
		// by 4 days, and dayCount 0 moves it back by 6.
		if (dayCount < DaysInWeek)
		{
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			calendar.add(Calendar.DAY_OF_MONTH, -(5 - dayCount));
		}

		StringBuilder mappingBuilder = new StringBuilder();
		int size = columnColumnInfoList.size();
		int i = 0;

		while (calendar.before(endRange) || calendar.equals(endRange))
		{
			Date date = new Date(calendar.getTime());
			PlannerColumn column = new PlannerColumn(date, date, true);
			String dayOfWeekString = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT);
			column.setHeader(dayOfWeekString);

			int width = column.isCurrentDate() ? 43 : 36;
			column.setMinWidth(width);
			column.setWidth(width);

			String columnDate = ValueFormatter.getStringValue(date, "DS");
			mappingBuilder.setLength(0);
			mappingBuilder.append(columnDate);
			mappingBuilder.append(";");
			mappingBuilder.append(columnDate);
			column.setFieldMapping(mappingBuilder.toString());

			// Column ids continue after the data columns. With 3 data columns, the first date
			// column gets id 3.
			column.setColumnId(size + i);
			column.setIsFrozen(false);

			columnsData.addDataGridColumnInfo(column);
			calendar.add(Calendar.DAY_OF_MONTH, 1);

			_plannerColumnCollection.add(column);

			i = i + 1;
		}
	}

	/**
	 * Each column runs from calendar to one day before the same day of the next month. Calendar
	 * then moves one month ahead and snaps to day 1. Example: a range starting 1 March gives 1 to
	 * 31 March, then 1 April to 30 April, until endRange is passed.
	 */
	private void addColumnsMonthlyView(List<IColumnInfo> columnColumnInfoList, ColumnsData columnsData, Calendar calendar, Calendar endRange) throws Exception
	{
		Calendar endCalendar = new GregorianCalendar();
		StringBuilder mappingBuilder = new StringBuilder();
		int size = columnColumnInfoList.size();
		int i = 0;

		while (calendar.before(endRange) || calendar.equals(endRange))
		{
			// endCalendar is reused for every column. Its time is reset from calendar on each
			// pass.
			endCalendar.setTime(calendar.getTime());
			endCalendar.add(Calendar.MONTH, 1);
			endCalendar.add(Calendar.DAY_OF_MONTH, -1);

			Date startDate = new Date(calendar.getTime());
			Date endDate = new Date(endCalendar.getTime());

			PlannerColumn column = new PlannerColumn(startDate, endDate, false);
			String monthString = DateUtils.getMonthString(calendar.get(Calendar.MONTH), DateUtils.LENGTH_SHORT);
			column.setHeader(monthString);

			column.setMinWidth(36);
			column.setWidth(36);

			String columnStartDate = ValueFormatter.getStringValue(startDate, "DS");
			String columnEndDate = ValueFormatter.getStringValue(endDate, "DS");
			mappingBuilder.setLength(0);
			mappingBuilder.append(columnStartDate);
			mappingBuilder.append(";");
			mappingBuilder.append(columnEndDate);
			column.setFieldMapping(mappingBuilder.toString());

			column.setColumnId(size + i);
			column.setIsFrozen(false);

			columnsData.addDataGridColumnInfo(column);
			calendar.add(Calendar.MONTH, 1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);

			_plannerColumnCollection.add(column);

			i = i + 1;
		}
	}

	/**
	 * Each column covers seven days, from calendar to calendar plus 6. Then calendar moves 7 days
	 * ahead and snaps to the first day of its week. Example: starting on the first day of the
	 * week, columns cover Monday to Sunday when Monday is that day, then the next Monday, and so
	 * on while calendar is not after endRange.
	 */
	private void addColumnsWeeklyView(List<IColumnInfo> columnColumnInfoList, ColumnsData columnsData, Calendar calendar, Calendar endRange) throws Exception
	{
		Calendar endCalendar = new GregorianCalendar();
		StringBuilder builder = new StringBuilder();
		StringBuilder mappingBuilder = new StringBuilder();
		int size = columnColumnInfoList.size();
		int i = 0;

		while (!calendar.after(endRange))
		{
			endCalendar.setTime(calendar.getTime());
			endCalendar.add(Calendar.DAY_OF_YEAR, 6);

			Date startDate = new Date(calendar.getTime());
			Date endDate = new Date(endCalendar.getTime());

			PlannerColumn column = new PlannerColumn(startDate, endDate, false);

			builder.setLength(0);
			int width;

			if (_weeklyPlannerPeriodViewPresentation == WeeklyISOPlannerViewPresentation)
			{
				// The week number uses the calendar's week rules, which addColumnCollection sets
				// to ISO for this presentation.
				String weekNumberString = String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
				builder.append(weekNumberString);
				width = 36;
			} else
			{
				String startMonthString = DateUtils.getMonthString(calendar.get(Calendar.MONTH), DateUtils.LENGTH_SHORT);
				String startDayString = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				String endDayString = String.valueOf(endCalendar.get(Calendar.DAY_OF_MONTH));

				// Header such as "Mar 4-10": the short month name with its first letter in upper
				// case, then the start and end day numbers. These columns are wider (50) than
				// week-number columns (36).
				builder.append(Character.toUpperCase(startMonthString.charAt(0)));
				builder.append(startMonthString.substring(1));
				builder.append(" ");
				builder.append(startDayString);
				builder.append("-");
				builder.append(endDayString);
				width = 50;
			}

			column.setHeader(builder.toString());

			column.setMinWidth(width);
			column.setWidth(width);

			String columnStartDate = ValueFormatter.getStringValue(startDate, "DS");
			String columnEndDate = ValueFormatter.getStringValue(endDate, "DS");
			mappingBuilder.setLength(0);
			mappingBuilder.append(columnStartDate);
			mappingBuilder.append(";");
			mappingBuilder.append(columnEndDate);
			column.setFieldMapping(mappingBuilder.toString());

			column.setColumnId(size + i);
			column.setIsFrozen(false);

			columnsData.addDataGridColumnInfo(column);

			calendar.add(Calendar.DAY_OF_MONTH, 7);
			// Snapping to the first day of the week makes every column after the first start on
			// that day, whatever weekday the range began on.
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

			_plannerColumnCollection.add(column);

			i = i + 1;
		}
	}

	/**
	 * Copies this view's settings into the table's parameters and wraps them in a new
	 * PlannerViewAdapterParameters, which replaces the field that the setters keep in step. A data
	 * source must be set, because it is asked about the default sort.
	 */
	private PlannerViewAdapter createAdapter(TableViewAdapterParameter adapterParameters) throws Exception
	{
		// A null default grouping flag counts as false.
		adapterParameters.dataTableAdapterParameter.isGrouping = _tableView.getIsDefaultGrouping() == null ? false : _tableView.getIsDefaultGrouping();
		String defaultGroupingMapping = _tableView.getDefaultGroupingMapping();

		boolean isDefaultSortWithGrouping = _dataSource.isColumnInDefaultSort(defaultGroupingMapping);

		// A group column is set only when the default grouping mapping is part of the data
		// source's default sort. In that case the table's sort mapping and sort column type follow
		// it.
		adapterParameters.dataTableAdapterParameter.groupColumnMapping = (isDefaultSortWithGrouping ? defaultGroupingMapping : null);
		adapterParameters.dataTableAdapterParameter.columnLayoutColumnMapping = _columnLayoutColumnMapping;
		adapterParameters.dataTableAdapterParameter.groupBy = _groupBy;
		adapterParameters.dataTableAdapterParameter.rowStyleMapping = _rowStyleMapping;

		if (isDefaultSortWithGrouping)
		{
			_tableView.setSortFieldMapping(defaultGroupingMapping);
			adapterParameters.dataTableAdapterParameter.sortColumnType = _tableView.getDefaultSortColumnType();
		}

		adapterParameters.showSummaryRow = _showSummaryRow;
		adapterParameters.summaryRowTitle = _summaryRowTitle;

		adapterParameters.zoomOutOnClickListener = _zoomOutOnClickListener;
		adapterParameters.zoomInOnClickListener = _zoomInOnClickListener;

		// The progress bar is shown when there are no properties, or when the properties ask for
		// it.
		boolean showProgressBar = (_properties == null || _properties.hasShowProgress());
		// Zoom buttons appear only when more than one period type is available.
		boolean isZoomButtonsVisible = _availablePlannerPeriodViewTypes.size() <= 1 ? false : true;

		_plannerViewAdapterParameters = new PlannerViewAdapterParameters(
				adapterParameters,
				_eventCollection,
				_onRowSelected,
				_onLongRowClickedListener,
				_onColumnSelected,
				_onLongColumnClicked,
				_onCellClickedListener,
				_onSelectionChanged,
				showProgressBar,
				_dataSource,
				_onRowClicked,
				isZoomButtonsVisible,
				_zoomEnabled);

		_plannerViewAdapterParameters._showMonths = _showMonths;
		_plannerViewAdapterParameters._properties = _properties;

		PlannerViewAdapter result = new PlannerViewAdapter(_plannerViewAdapterParameters, _dataSource);

		result.setMainColumnWidthChanged(_mainColumnWidthChanged);
		result.setSortDataSourceOnRefresh(!_isReadOnly);
		result.setIsExpanded(_isHeaderColumnExpanded);
		result.setPlannerHeaderTextForNullDate(_plannerHeaderTextForNullDate);

		return result;
	}

	/**
	 * Draws one period label between beginX and endX. Daily shows the full month name with its
	 * first letter in upper case; Weekly and Monthly show the year. A label that fits is centred:
	 * a width of 100 and text of 40 start it at beginX + 30. A first label that does not fit is
	 * right-aligned to endX, a last one starts at beginX, and any other is skipped.
	 */
	private void drawPeriod(Canvas canvas, Date date, float beginX, float endX, float textY, boolean isFirst, boolean isLast)
	{
		StringBuilder periodTextBuilder = new StringBuilder();

		switch (_plannerPeriodViewType)
		{
			case Weekly:
			case Monthly:
				periodTextBuilder.append(_yearDateFormatter.format(date));

				break;
			case Daily:
			default:
				String month = _monthDateFormatter.format(date);
				periodTextBuilder.append(Character.toUpperCase(month.charAt(0)));
				periodTextBuilder.append(month.substring(1));

				break;
		}

		String periodText = periodTextBuilder.toString();
		float textWidth = _periodPaint.measureText(periodText);
		float maxWidth = endX - beginX;

		if (textWidth <= maxWidth)
		{
			float textStart = (maxWidth - textWidth) / 2.0F;
			canvas.drawText(periodText, beginX + textStart, textY, _periodPaint);
		} else if (isFirst)
			canvas.drawText(periodText, endX - textWidth, textY, _periodPaint);
		else if (isLast)
			canvas.drawText(periodText, beginX, textY, _periodPaint);
	}

	/**
	 * Applies the state to the view and then tells the enabled listener. Listener exceptions are
	 * handled here so that callers never see them.
	 */
	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);

		try
		{
			if (_enabledChanged != null)
				_enabledChanged.enabledChanged(enabled);
		} catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Gestures reuse the click listeners, so the same availability and listener rules apply. This
	 * view is passed as the clicked view.
	 */
	private void handleOnScale(boolean zoomIn)
	{
		if (zoomIn)
			_zoomInOnClickListener.onClick(this);
		else
			_zoomOutOnClickListener.onClick(this);
	}

	/**
	 * When months are shown, this walks the table's row views and sums header cell widths from the
	 * main column's right edge. A label is drawn each time the start date of a cell leaves the
	 * period of the previous cell: the month in Daily view, the year otherwise. The head view is
	 * drawn afterwards in every case.
	 */
	private void handleTableDraw(Canvas canvas)
	{
		if (_showMonths && _periodPaint != null)
		{
			int width = canvas.getWidth();
			int leftOffset = ((TableViewAdapter) _tableView.getAdapter()).isExpanded() ? PlannerViewSettings.ExpandedMainColumnWidth : PlannerViewSettings.CollapsedMainColumnWidth;
			// Centres the text in the label strip using the paint's ascent, then lifts it by an
			// eighth of the font size.
			float textY = (PlannerViewSettings.HeaderCellMonthsLabelHeight - _periodPaint.ascent()) / 2.0F - (MonthTextSize / 8.0F);
			Rect viewRect = new Rect();
			List<View> viewsList = _tableView.getRowViewList();

			float beginX = leftOffset;
			float endX = leftOffset;
			Date lastDate = null;
			int i = 0;
			int count = viewsList.size();
			int period = 0;
			int field;

			if (_plannerPeriodViewType == PlannerPeriodViewType.Daily)
				field = Calendar.MONTH;
			else
				field = Calendar.YEAR;

			for (; i < count; i++)
			{
				View view = viewsList.get(i);

				if (view instanceof PlannerHeaderItem)
				{
					PlannerHeaderItem item = (PlannerHeaderItem) view;
					Object columnInfoObject = item.getTag(TableViewAdapter.ColumnInfoTagKey);
					PlannerColumn column = (PlannerColumn) columnInfoObject;
					Date columnDate = column.getStartDate();

					view.getLocalVisibleRect(viewRect);
					float columnWidth;

					// The first cell may be partly scrolled out of view, so its width is measured
					// from the main column edge to the next cell's position in the window. The
					// last cell takes the rest of the canvas, and the others use their visible
					// width.
					if (i == 0 && count > 1)
					{
						int[] location = new int[2];
						View nextView = viewsList.get(i + 1);
						nextView.getLocationInWindow(location);
						columnWidth = location[0] - leftOffset;
					} else if (i == (count - 1))
						columnWidth = width - endX;
					else
						columnWidth = viewRect.width();

					if (lastDate != null)
					{
						if (!DateCalculator.isTheSamePeriod(field, lastDate, columnDate))
						{
							// period == 0 marks the first label, so a label that is too wide is
							// drawn right-aligned against the boundary.
							drawPeriod(canvas, lastDate, beginX, endX, textY, (period == 0), false);
							period++;
							beginX = endX;
						}
					}

					lastDate = columnDate;
					endX += columnWidth;
				}
			}

			if (lastDate != null)
			{
				// The last period is clipped to the canvas width before its label is drawn.
				endX = Math.min(endX, width);
				drawPeriod(canvas, lastDate, beginX, endX, textY, false, true);
			}
		}

		View headView = _tableView.getHeadView();
		headView.draw(canvas);
	}

	/**
	 * Sets up the table for planner use, including the adapter factory, configuration menu and
	 * draw hook, and prepares the bold label paint that handleTableDraw needs.
	 */
	private void initializeTableView()
	{
		_tableView.setIsEditMode(true);
		_tableView.setOnCreateCustomAdapter(_createCustomAdapter);
		_tableView.setShowAlwaysLeftShadow(true);
		_tableView.setOnConfigurationMenuClickListener(_onConfigurationMenuClickListener);
		_tableView.showConfigurationMenuItemInActionBar(true);
		_tableView.setShowScrollbars(true);
		_tableView.setOnTableDraw(_onTableDraw);

		_periodPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_periodPaint.setColor(MonthNameTextColor);
		_periodPaint.setTextSize(MonthTextSize);
		_periodPaint.setTypeface(FontManager.getInstance().getBoldFont());
	}

	/**
	 * Works out which column to scroll to. After a data load it resets the horizontal offset and
	 * uses the days-before count from the properties. After a column rebuild it finds the column
	 * that contains _currentColumnDate. If both flags are set, the load case wins and the rebuild
	 * flag stays set for a later call.
	 */
	private void setupScrollToDesiredPosition()
	{
		boolean scrollToPosition = _isAfterDataSourceLoaded || _scrollToCurrentX;
		int columnIndex = -1;

		if (_isAfterDataSourceLoaded)
		{
			_isAfterDataSourceLoaded = false;

			int firstColumn = _tableView.getFirstColumn();

			_tableView.clearScrollDetails();
			_rawScrollX = 0;
			int daysBeforeCount = _properties.getDaysBeforeCount();

			switch (_plannerPeriodViewType)
			{
				case Weekly:
				{
					// Days are turned into week columns, rounding up. Example: 10 days before
					// gives ceil(1.43) = 2.
					double weeklyColumnIndex = daysBeforeCount / 7.0;
					columnIndex = (int) Math.ceil(weeklyColumnIndex);

					break;
				}

				case Monthly:
				{
					Calendar calendar = new GregorianCalendar();
					// Months are estimated with the number of days in the current month. Example:
					// 45 days in a 30-day month gives ceil(1.5) = 2.
					double monthlyColumnIndex = ((double) daysBeforeCount) / calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					columnIndex = (int) Math.ceil(monthlyColumnIndex);

					break;
				}

				case Daily:
				default:
				{
					// In Daily view an existing first column greater than zero is kept; otherwise
					// the view scrolls to the days-before count.
					if (firstColumn > 0)
						columnIndex = firstColumn;
					else
						columnIndex = daysBeforeCount;

					break;
				}
			}
		} else if (_scrollToCurrentX)
		{
			_scrollToCurrentX = false;
			_rawScrollX = 0;

			String dateString;
			Date columnDateStart;
			Date columnDateEnd;
			int size;
			String[] columnDatesList;

			try
			{
				if (_currentColumnDate != null && _plannerColumnCollection != null && !_plannerColumnCollection.isEmpty())
				{
					DateFormat dateFormat = ValueFormatter.getDateShortFormatter();
					size = _plannerColumnCollection.size();

					// The loop stops at the first column whose inclusive start and end range
					// contains the date.
					for (int index = 0; columnIndex == -1 && index < size; index++)
					{
						dateString = _plannerColumnCollection.get(index).getFieldMapping();

						if (dateString != null)
						{
							columnDatesList = dateString.split(";");
							columnDateStart = new Date(dateFormat.parse(columnDatesList[0]));
							columnDateEnd = new Date(dateFormat.parse(columnDatesList[1]));

							if (_currentColumnDate.compareTo(columnDateStart) >= 0 && _currentColumnDate.compareTo(columnDateEnd) <= 0)
								columnIndex = index;
						}
					}
				}
			} catch (Exception e)
			{
				// If a mapping cannot be parsed, no scroll happens at all.
				scrollToPosition = false;
				ExceptionHandler.handleException(e);
			}
		}

		if (scrollToPosition)
		{
			// When no column matched, the view scrolls to the first column.
			if (columnIndex < 0)
				columnIndex = 0;

			int rowsAmount = _tableView.getRowsAmount();

			// If the rows have shrunk, the saved first row is clamped to the last row and the
			// vertical offset is reset. Example: a first row of 40 with 25 rows becomes 24, and
			// with 0 rows it becomes 0.
			if (_actualFirstRow >= rowsAmount)
			{
				_actualFirstRow = Math.max(0, rowsAmount - 1);
				_rawScrollY = 0;
			}

			_tableView.setupRawScrollPosition(_rawScrollX, columnIndex, _rawScrollY, _actualFirstRow);
		}
	}
}
