/*
 * Drives a planner grid whose rows come from a data source and whose columns are day, week or
 * month periods. It works out the visible date ranges, draws period indicators and distance
 * colours into each cell, and turns the user's filter choices into filter maps that it applies to
 * the data source. The constructor reads application parameters and sets the default range.
 * setDataSource must be called before any filtering, selection or refresh, because those methods
 * use _dataSource directly. Column indexes are looked up once from the first table seen and then
 * cached. selectionChanged records the last selected column or row, which then feeds the
 * RAOManager distance map, the IsPlanned and DistanceTypeId column values and the Dates filter.
 */
package mobile.touch.domain.planner;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.planner.IPlannerManagerProperties;
import zallatia.common.planner.PlannerColumnData;
import zallatia.common.planner.PlannerEvent;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.views.ViewMode;
import zallatia.controls.combobox.OnFillComboBoxListItem;
import zallatia.controls.events.OnPlannerSelectionChanged;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSetDataSource;
import zallatia.controls.planner.PlannerColumn;
import zallatia.controls.planner.PlannerPeriodViewType;
import zallatia.controls.planner.cell.PlannerCell;
import zallatia.controls.planner.cell.PlannerCellIndicator;
import zallatia.controls.planner.cell.PlannerHeaderItem;
import zallatia.controls.table.cell.BaseTableHeaderItem;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.controls.table.cell.TableCell;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import zallatia.repository.IDataRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import mobile.touch.controls.rao.RAOManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.RepositoryFactory;

import neon.core.repository.Repository;

/**
 * One instance serves as the cell-fill, selection, data-source, combo-box and refresh listener of
 * a planner control. Its fields therefore hold the selection, filter and column-index state that
 * these callbacks share between calls.
 */
public class PlannerManager extends TouchEntityElement implements OnFillTableCell, OnPlannerSelectionChanged, OnSetDataSource,
                                                                  IPlannerManagerProperties, OnFillComboBoxListItem, OnRefresh
{
    /**
     * These are column names in the data table, and the same strings are used as keys in the
     * filter map. A filter set under one of these names therefore applies to the column of that
     * name.
     */
    private static final String DistanceTypeIdColumnMapping = "DistanceTypeId";
    private static final String TaskPriorityIdColumnMapping = "TaskPriorityId";
    private static final String WithSuggestionColumnMapping = "WithSuggestion";
    private static final String IsPlannedColumnMapping = "IsPlanned";
    private static final String DatesColumnMapping = "Dates";

    /**
     * The translated unit label is appended after each range text built by getDescriptionText. It
     * is translated once, when the class loads.
     */
    private static final String KmTranslate = Dictionary.getInstance().translate("1fd49bcb-a37f-4ff6-8431-3af95bcf85e3", "km", ContextType.UserMessage);
    /**
     * initialize uses this maximum slider distance when application parameter 98 has no value.
     * Together with the minimum of 10 it gives a starting distance of 105.
     */
    private static final Integer DefaultScaleSliderDistanceRAO = 200;

    /**
     * When _weeklyPlannerPeriodViewPresentation holds this value, the weekly view uses the
     * Monday-based ISO week bounds instead of the locale week bounds.
     */
    private static final int WeeklyISOPlannerViewPresentation = 1;

    /**
     * The legend circle's radius and its square bitmap side are scaled to the display by
     * DisplayMeasure. createDrawable centres the circle Radius + 2 pixels from the left edge and
     * halfway down.
     */
    private static final int Radius = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int CircleSquareSize = DisplayMeasure.getInstance().scalePixelLength(19);
    /**
     * These are fill and border pairs for the three distance types. getColorByDistanceType maps
     * type 1 to Close, 2 to Medium and 3 to Far. getLeftDrawable and the get...CircleColor methods
     * use the same pairs.
     */
    private static final int FarColor = -1122061;
    private static final int FarBorderColor = -2309412;
    private static final int MediumColor = -3413772;
    private static final int MediumBorderColor = -5450779;
    private static final int CloseColor = -2757231;
    private static final int CloseBorderColor = -4730258;

    /**
     * Splits the Dates column value on semicolons into alternating start and end tokens, which
     * parseIndicatorDates then reads in pairs.
     */
    private static final Pattern CommaPattern = Pattern.compile(";");

    /**
     * Separates alternatives inside an IsContainedIn filter value. The priority filter and the
     * with-suggestion value "0||1||2" both use it.
     */
    private static final String PatternManyOfManyValueSeparator = "||";

    /**
     * The entity handed to the base element constructor; it is resolved once and shared by all
     * instances.
     */
    private static final Entity _entity = EntityType.PlannerManager.getEntity();

    /**
     * The overall planner range. setBeginDate, setEndDate and initializeDates also derive the
     * weekly, ISO weekly and monthly bounds from it.
     */
    private Date _beginDate;
    private Date _endDate;
    /**
     * The period of the most recently clicked column; a row-only selection clears it.
     * getSelectedDateText needs _selectedDateEnd to be set for the weekly text.
     */
    private Date _selectedDateStart;
    private Date _selectedDateEnd;
    /**
     * The indicator range of the row in the last selection that included a row, read from the
     * start and end indicator columns.
     */
    private Date _selectedIndicatorStartDate;
    private Date _selectedIndicatorEndDate;
    /**
     * initializeDates sets this flag for each planner entity type. When it is false, cells get no
     * distance colour and selection does not consult RAOManager. Filtering then also switches from
     * the DistanceTypeId and IsPlanned filters to the Dates filter.
     */
    private boolean _isDistanceFunctionalityEnabled = true;

    /**
     * Planner events keyed by party role id and date. Every onFillTableCell call replaces the map
     * from arguments[3], so isSatysfiedByCurrentUser always works on the map from the most recent
     * cell fill.
     */
    private Map<Pair<Integer, Date>, PlannerEvent> _eventCollection;
    private IDataSource _dataSource;

    /**
     * Positions of the named columns in the data table, filled by initializeColumnIndex. A value
     * of -1 marks an absent column, and each check of the form "index > -1" skips the work for
     * that column.
     */
    private int _indicatorStartDateColumnIndex;
    private int _indicatorEndDateColumnIndex;
    private int _indicatorDatesColumnIndex;
    private int _partyRoleIdColumnIndex;
    private int _distanceTypeIdColumnIndex;
    private int _isFulfilledColumnIndex;
    private int _isFulfilledByOtherColumnIndex;
    private int _withSuggestionColumnIndex;
    private int _isPlannedColumnIndex;
    /**
     * Optional column names that replace the default IndicatorStartDate and IndicatorEndDate. They
     * only take effect if set before initializeColumnIndex first runs.
     */
    private String _indicatorStartDateColumnMapping;
    private String _indicatorEndDateColumnMapping;
    /**
     * The planner entity type id. setPlannerEntityId re-runs initializeDates, which picks the date
     * range and decides whether distance functionality is on.
     */
    private Integer _plannerEntityId;
    /**
     * The highest distance type to show. When distance functionality is on, it is applied as an
     * IsLessThanOrEqualTo filter on DistanceTypeId.
     */
    private Integer _distanceFilterValue;
    /**
     * Guards the lazy column-index lookup. Once it is true, a later table with a different column
     * layout is not re-read.
     */
    private boolean _columnIndexInitialized;
    /**
     * This flag is true while selectionChanged runs. It stops invokeContentChanged from notifying
     * the data source during the intermediate filter and column updates.
     */
    private boolean _disableRefreshView;

    /**
     * Events of the selected column, keyed by party role id. refreshDistanceTypeColumnValues marks
     * a row as planned when its party role has an entry here.
     */
    private SparseArray<PlannerEvent> _selectedColumnEvents;
    /**
     * Distance type per key, as returned by RAOManager. onFillTableCell looks it up by party role
     * id for cells in the selected column, and by column start date for cells in the selected row.
     */
    private Map<?, Integer> _distanceTypeMap;

    /**
     * Period bounds derived from _beginDate and _endDate. The weekly, ISO weekly and monthly views
     * read these instead of the raw range.
     */
    private Date _weeklyBeginDate;
    private Date _weeklyEndDate;
    private Date _monthlyBeginDate;
    private Date _monthlyEndDate;
    private Date _weeklyISOBeginDate;
    private Date _weeklyISOEndDate;

    /**
     * Weekly layout choice; the code only distinguishes WeeklyISOPlannerViewPresentation from
     * every other value.
     */
    private int _weeklyPlannerPeriodViewPresentation;

    /**
     * With-suggestion filter choice. 0 accepts codes 0, 1 and 2; 1 and 2 accept only their own
     * code; null or any other value removes the filter.
     */
    private Integer _withSuggestionFilterValue;
    /**
     * Equality filter on IsPlanned, applied only when distance functionality is on.
     */
    private Integer _plannedFilterValue;
    /**
     * Filter on the Dates column, applied only when distance functionality is off. A value of 1
     * encodes the last selected column period as positive seconds; any other non-null value
     * encodes it as negated seconds.
     */
    private Integer _elementFilterValue;

    /**
     * Copies of the user filter values, taken when filters are prepared or cleared. These copies,
     * not the user fields, are what get passed to setupFilterValue.
     */
    private Integer _currentDistanceFilterValue;
    private Integer _currentElementFilterValue;
    private Integer _currentPlannedFilterValue;

    /**
     * The list of priority ids. It is final, so getPriorityFilterValue always returns the same
     * list, which setPriorityFilterValue clears and refills.
     */
    private final List<Object> _priorityFilterValue = new ArrayList<Object>();

    /**
     * Controls the period length, whether the indicator header shows, which current-period dates
     * are used, and which UI actions are enabled.
     */
    private PlannerPeriodViewType _plannerPeriodViewType = PlannerPeriodViewType.Daily;
    /**
     * The column chosen by the last column-only selection. Clicking the same column again does not
     * clear filters, and this column's header is the one marked as filtered.
     */
    private PlannerColumn _lastSelectedColumn;

    /**
     * initialize registers this listener with RAOManager, so a change reported there recomputes
     * the distance map for the current selection.
     */
    private final OnValueChange _distanceValueChanged = new OnValueChange()
    {
        @Override
        public void changed() throws Exception
        {
            refreshDistanceMap();
        };
    };

    /**
     * The filters last applied through this class. Each applying method clears and refills it, and
     * getCurrentPlannerManagerFilters removes its non-static entries.
     */
    private final Map<String, Map<FilterOperation, FilterValue>> _filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();
    /**
     * The slider distance and a third of it, rounded down. RAOManager receives them as its maximum
     * and minimum distance.
     */
    private Integer _currentDistance;
    private Integer _currentMinDistance;
    /**
     * Selection remembered for distance lookups. A column-only click sets the dates and clears the
     * party role; a row-only click sets the party role and clears the dates.
     */
    private Date _lastSelectedDateStart;
    private Date _lastSelectedDateEnd;
    private Integer _lastSelectedPartyRoleId;
    /**
     * Query parameters that getUIShowViewCombo passes to the repository.
     */
    private Integer _clientPartyRoleId;
    private Integer _clientFilterTypeId;
    private Integer _consumerPromotionTypeId;
    private String _consumerPromotionTypeIdCollection;
    private Integer _selectedPartyRoleId;
    /**
     * Cached result of getUIShowViewCombo; it stays null until first computed and is not reset by
     * any method here.
     */
    private Integer _showViewCombo;
    /**
     * Number of days before today at which the range starts; initializeDates sets it.
     */
    private int _daysBeforeCount;
    /**
     * Lower slider bound. Together with _maxDistance it gives the starting distance computed in
     * initialize.
     */
    private Integer _minDistance = 10;
    private Integer _maxDistance;

    /**
     * Produces the standalone full month name in the default locale, used in the weekly and
     * monthly selection text.
     */
    @SuppressLint ("SimpleDateFormat")
    private final SimpleDateFormat _monthDateFormatter = new SimpleDateFormat("LLLL");

    /**
     * Builds the element for the planner entity. It then reads the distance limits and date range
     * from application parameters and hooks up RAOManager.
     */
    public PlannerManager() throws Exception
    {
        super(PlannerManager._entity);

        this.initialize();
    }

    /**
     * Marks the header of the last column-only selection as filtered whenever any of the distance,
     * planned or element filters is set. Other headers are left untouched, and an index of -1 is
     * ignored.
     */
    @Override
    public void onFillHeaderCell(int index, BaseTableHeaderItem headerCell) throws Exception
    {
        if (index > -1)
        {
            PlannerHeaderItem cell = (PlannerHeaderItem)headerCell;
            PlannerColumn plannerColumn = cell.getPlannerColumn();
            if ((_lastSelectedColumn != null) && _lastSelectedColumn.equals(plannerColumn))
            {
                cell.setFiltered((_distanceFilterValue != null) || (_plannedFilterValue != null) || (_elementFilterValue != null));
            }
        }
    }

    /**
     * Fills one planner cell from the arguments: [0] is the row, [2] the PlannerColumn, [3] the
     * event map and [4] the party role id used for the current-user check. It adds one indicator
     * for each indicator range that overlaps the column, with start and end fractions, and then
     * sets the distance background colour.
     */
    @Override
    public void onFillTableCell(int rowIndex, int columnIndex, TableCell cell, Object... arguments) throws Exception
    {
        PlannerCell plannerCell = ((PlannerCell)cell);
        // Cells can be reused, so indicators from an earlier fill are removed before new ones are
        // added.
        plannerCell.clearPlannerCellIndicators();

        // Kept on the instance because isSatysfiedByCurrentUser, including its use by
        // refreshWithSuggestionColumnValues, reads it later.
        _eventCollection = (Map<Pair<Integer, Date>, PlannerEvent>)arguments[3];

        DataRow dataRow = (DataRow)arguments[0];

        // With a null row, the cell ends up with no indicators and its background is left as it
        // was.
        if (dataRow != null)
        {
            Date currentBeginDate = this.getBeginDateForCurrentPeriod();
            Date currentEndDate = this.getEndDateForCurrentPeriod();

            plannerCell.setPlannerPeriodViewType(_plannerPeriodViewType, _weeklyPlannerPeriodViewPresentation);

            PlannerColumn columnInfo = (PlannerColumn)arguments[2];
            Date dateStart = columnInfo.getStartDate();
            Date dateEnd = columnInfo.getEndDate();

            // Column indexes are taken from the table of the first row filled and then stay
            // cached.
            if (_columnIndexInitialized == false)
            {
                DataTable data = dataRow.getTable();

                this.initializeColumnIndex(data);
            }

            Boolean isFulfilled;
            Date indicatorStartDate;
            Date indicatorRealStartDate;
            Date indicatorRealEndDate;
            Integer partyRoleId;
            boolean useForMergeCells;
            float periodLength = 1f;
            float periodPercentStart;
            float periodPercentEnd;
            Date percentDateStart;
            Date percentDateEnd;
            Date dateEndToSetInPeriodIndicator;

            Iterator<Pair<Date, Date>> datesIterator = null;

            PlannerCellIndicator plannerCellIndicator;

            plannerCell.setBeginDate(currentBeginDate);

            plannerCell.setCurrentDate(columnInfo.isCurrentDate());

            // periodLength is the column width in days and turns day offsets into fractions of the
            // column. Only daily columns show the indicator header.
            useForMergeCells = true;
            if (this._plannerPeriodViewType == PlannerPeriodViewType.Daily)
            {
                periodLength = 1f;
                useForMergeCells = true;
            }
            else if (this._plannerPeriodViewType == PlannerPeriodViewType.Weekly)
            {
                periodLength = 7f;
                useForMergeCells = false;
            }
            else if (this._plannerPeriodViewType == PlannerPeriodViewType.Monthly)
            {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(dateStart);

                // The number of days in the month that contains the column start, for example 30
                // for a 30-day month.
                periodLength = calendar.getActualMaximum(Calendar.DATE);

                useForMergeCells = false;
            }

            // When a Dates column exists, a row may hold several ranges and each one yields an
            // indicator. Otherwise the single range comes from the start and end columns.
            if (_indicatorDatesColumnIndex > -1)
            {
                List<Pair<Date, Date>> datesList = this.parseIndicatorDates(dataRow, dateStart, dateEnd);

                datesIterator = datesList.iterator();
            }

            boolean iterate = true;
            if (_indicatorDatesColumnIndex > -1)
            {
                // An empty range list skips the loop, so the cell gets no indicator.
                iterate = datesIterator.hasNext();
            }

            while (iterate == true)
            {
                boolean isIndicatorRealEndDateIsNull = false;

                if (_indicatorDatesColumnIndex > -1)
                {
                    Pair<Date, Date> datePair = datesIterator.next();

                    if (datePair == null)
                    {
                        indicatorStartDate = null;
                        indicatorRealStartDate = null;
                        indicatorRealEndDate = null;
                    }
                    else
                    {
                        indicatorStartDate = datePair.first;
                        indicatorRealStartDate = datePair.first;
                        indicatorRealEndDate = datePair.second;
                    }
                }
                else
                {
                    // Both the displayed start and the real start come from the same start column;
                    // only indicatorStartDate is clamped further down.
                    if (_indicatorStartDateColumnIndex > -1)
                    {
                        indicatorStartDate = dataRow.getValueAsDate(_indicatorStartDateColumnIndex);
                    }
                    else
                    {
                        indicatorStartDate = null;
                    }

                    if (_indicatorStartDateColumnIndex > -1)
                    {
                        indicatorRealStartDate = dataRow.getValueAsDate(_indicatorStartDateColumnIndex);
                    }
                    else
                    {
                        indicatorRealStartDate = null;
                    }

                    if (_indicatorEndDateColumnIndex > -1)
                    {
                        indicatorRealEndDate = dataRow.getValueAsDate(_indicatorEndDateColumnIndex);
                    }
                    else
                    {
                        indicatorRealEndDate = null;
                    }
                }

                // A missing start means no overlap is possible, so no indicator is drawn. A start
                // before the visible range is moved to the current period begin, so the indicator
                // does not reach past the left edge of the grid.
                if (indicatorStartDate == null)
                {
                    isIndicatorRealEndDateIsNull = true;
                }
                else if (indicatorStartDate != null)
                {
                    if (indicatorStartDate.compareTo(currentBeginDate) < 0)
                    {
                        indicatorStartDate = currentBeginDate;
                    }
                }

                // An open-ended range is treated as lasting to the end of the current period and
                // is flagged, so the indicator can be shown as having no real end.
                if ((indicatorRealEndDate == null) && (currentEndDate != null))
                {
                    indicatorRealEndDate = currentEndDate;
                    isIndicatorRealEndDateIsNull = true;
                }

                boolean merge = false;
                if (indicatorStartDate != null && indicatorRealEndDate != null)
                {
                    // Tests overlap with the column [dateStart, dateEnd]. It matches if the column
                    // start lies inside the range, if the range lies inside the column, or if the
                    // range start lies inside the column. For example, daily column 5 with range
                    // 3..7 matches the first case, and weekly column 1..7 with range 3..4 matches
                    // the second.
                    if (((dateStart.compareTo(indicatorStartDate) >= 0) && (dateStart.compareTo(indicatorRealEndDate) <= 0)) ||
                        (((dateStart.compareTo(indicatorStartDate) <= 0) && (dateEnd.compareTo(indicatorRealEndDate) >= 0))) ||
                        (dateStart.compareTo(indicatorStartDate) <= 0) && (dateEnd.compareTo(indicatorStartDate) >= 0))
                    {
                        merge = true;
                    }
                }

                if (merge == true)
                {
                    plannerCellIndicator = new PlannerCellIndicator(dateStart, dateEnd);
                    plannerCellIndicator.setPlannerHeaderTextForNullDate(plannerCell.getHeaderTextForNullDate());

                    plannerCellIndicator.setIsIndicatorRealEndDateIsNull(isIndicatorRealEndDateIsNull);
                    plannerCellIndicator.setPeriodLength(periodLength);

                    if (_isFulfilledColumnIndex > -1)
                    {
                        isFulfilled = dataRow.getValueAsBoolean(_isFulfilledColumnIndex);
                    }
                    else
                    {
                        isFulfilled = null;
                    }

                    // The drawn end is capped at the current period end. The uncapped real end is
                    // stored separately.
                    if ((currentEndDate != null) && (indicatorRealEndDate != null) && currentEndDate.compareTo(indicatorRealEndDate) <= 0)
                    {
                        dateEndToSetInPeriodIndicator = currentEndDate;
                    }
                    else
                    {
                        dateEndToSetInPeriodIndicator = indicatorRealEndDate;
                    }

                    plannerCellIndicator.setShowIndicatorHeader(useForMergeCells);
                    plannerCellIndicator.setIndicatorStartDate(indicatorStartDate);
                    plannerCellIndicator.setIndicatorEndDate(dateEndToSetInPeriodIndicator);
                    plannerCellIndicator.setIndicatorRealStartDate(indicatorRealStartDate);
                    plannerCellIndicator.setIndicatorRealEndDate(indicatorRealEndDate);

                    // Only an explicit true in the IsFulfilled column counts; a null value or an
                    // absent column counts as not satisfied.
                    boolean satisfied = isFulfilled != null && isFulfilled == true;
                    plannerCellIndicator.setIndicatorSatisfied(satisfied);

                    if (satisfied == true)
                    {
                        // The party role id is read from arguments[4] only for fulfilled rows.
                        partyRoleId = (Integer)arguments[4];

                        Boolean isFulfilledByOthers;
                        if (_isFulfilledByOtherColumnIndex > -1)
                        {
                            isFulfilledByOthers = dataRow.getValueAsBoolean(_isFulfilledByOtherColumnIndex);
                        }
                        else
                        {
                            isFulfilledByOthers = null;
                        }

                        boolean isSatysfiedByCurrentUser;
                        // When the FulfilledByOthers column is present and non-null, it decides
                        // the result directly. Otherwise the event map is searched for a
                        // current-user event inside the real range.
                        if (isFulfilledByOthers != null)
                        {
                            isSatysfiedByCurrentUser = (isFulfilledByOthers == true) ? false : true;
                        }
                        else
                        {
                            isSatysfiedByCurrentUser = this.isSatysfiedByCurrentUser(indicatorRealStartDate, indicatorRealEndDate, partyRoleId);
                        }

                        plannerCellIndicator.setIsSatysfiedByCurrentUserVisit(isSatysfiedByCurrentUser);
                    }

                    // Clips the indicator to the column, so that the fractions describe only the
                    // part of the column that is covered.
                    if (indicatorStartDate != null && indicatorStartDate.compareTo(dateStart) >= 0)
                    {
                        percentDateStart = indicatorStartDate;
                    }
                    else
                    {
                        percentDateStart = dateStart;
                    }

                    if (dateEndToSetInPeriodIndicator != null && dateEndToSetInPeriodIndicator.compareTo(dateEnd) <= 0)
                    {
                        percentDateEnd = dateEndToSetInPeriodIndicator;
                    }
                    else
                    {
                        percentDateEnd = dateEnd;
                    }

                    // These are the fractions of the column left empty before the indicator and
                    // after it. Each is the day difference from the column edge to the clipped
                    // edge, minus one, divided by periodLength.
                    periodPercentStart = (float)(DateCalculator.getDiffBetweenDates(percentDateStart, dateStart, DateCalculator.DiffType.Days) - 1) / periodLength;
                    periodPercentEnd = (float)(DateCalculator.getDiffBetweenDates(dateEnd, percentDateEnd, DateCalculator.DiffType.Days) - 1) / periodLength;

                    plannerCellIndicator.setPeriodPercentStart(periodPercentStart);
                    plannerCellIndicator.setPeriodPercentEnd(periodPercentEnd);

                    plannerCell.addPlannerCellIndicator(plannerCellIndicator);
                }

                if (_indicatorDatesColumnIndex > -1)
                {
                    iterate = datesIterator.hasNext();
                }
                else
                {
                    iterate = false;
                }
            }

            plannerCell.setDateStart(dateStart);
            plannerCell.setDateEnd(dateEnd);

            Integer color = null;

            // Distance colouring applies only to the selected column, keyed by party role id, or
            // to the selected row, keyed by column start date. Every other cell gets a null
            // background.
            if (_isDistanceFunctionalityEnabled)
            {
                if (plannerCell.isInSelectedColumn())
                {
                    partyRoleId = dataRow.getValueAsInt(_partyRoleIdColumnIndex);
                    Integer typeId = _distanceTypeMap == null ? null : _distanceTypeMap.get(partyRoleId);

                    color = this.getColorByDistanceType(typeId);
                }
                else if (plannerCell.isInSelectedRow())
                {
                    Integer typeId = _distanceTypeMap == null ? null : _distanceTypeMap.get(dateStart);

                    color = this.getColorByDistanceType(typeId);
                }
            }

            plannerCell.setBackground(color);
        }
    }

    @Override
    public void beforeFillDataView(int rowIndex, int columnIndex, TableCell cell, Object... arguments)
    {

    }

    /**
     * Clearing only resets the column filters and reapplies them; the dates and the selection are
     * kept.
     */
    public void clear() throws Exception
    {
        this.clearColumnFilters();
    }

    @Override
    public Date getBeginDate()
    {
        return _beginDate;
    }

    /**
     * Changing the begin date also recomputes the weekly, ISO weekly and monthly begin dates, so
     * the current-period getters stay consistent with it.
     */
    @Override
    public void setBeginDate(Date beginDate)
    {
        _beginDate = beginDate;

        this.calculateBeginDateForPeriods();
    }

    /**
     * Picks the range start that matches the view. Weekly uses the ISO or the locale week start
     * depending on the presentation, Monthly uses the first of the month, and Daily or any other
     * value uses the raw begin date.
     */
    @Override
    public Date getBeginDateForCurrentPeriod()
    {
        Date result;

        switch (this._plannerPeriodViewType)
        {
            case Weekly:
                if (this._weeklyPlannerPeriodViewPresentation == WeeklyISOPlannerViewPresentation)
                {
                    result = this._weeklyISOBeginDate;
                }
                else
                {
                    result = this._weeklyBeginDate;
                }
                break;

            case Monthly:
                result = this._monthlyBeginDate;
                break;

            default:
                result = this._beginDate;
                break;
        }

        return result;
    }

    /**
     * distance / 3 is integer division, so the float and the floor keep the truncated value: 105
     * gives 35 and 100 gives 33. A null distance gives null.
     */
    public Integer getCalculatedMinDistance(Integer distance)
    {
        Integer result = null;

        if (distance != null)
        {
            float minDistanceTemp = distance / 3;

            result = (int)Math.floor(minDistanceTemp);
        }

        return result;
    }

    /**
     * Metoda zwraca domyślny typ widoku kalendarza, określony dla PlannerManager'a
     */
    public int getCalendarDefaultSelectedViewType()
    {
        int result;

        switch (this._plannerPeriodViewType)
        {
            case Daily:
                result = ViewMode.DayView.getValue();
                break;

            case Weekly:
                result = ViewMode.WeekView.getValue();
                break;

            case Monthly:
                result = ViewMode.MonthView.getValue();
                break;

            default:
                result = ViewMode.ListView.getValue();
                break;
        }

        return result;
    }

    public Integer getClientFilterTypeId()
    {
        return this._clientFilterTypeId;
    }

    public void setClientFilterTypeId(Integer clientFilterTypeId)
    {
        this._clientFilterTypeId = clientFilterTypeId;
    }

    public Integer getClientPartyRoleId()
    {
        return this._clientPartyRoleId;
    }

    public void setClientPartyRoleId(Integer clientId)
    {
        this._clientPartyRoleId = clientId;
    }

    @Override
    public Pair<Integer, Integer> getCloseCircleColor()
    {
        return Pair.create(CloseColor, CloseBorderColor);
    }

    public Integer getConsumerPromotionTypeId()
    {
        return this._consumerPromotionTypeId;
    }

    public void setConsumerPromotionTypeId(Integer promotionTypeId)
    {
        this._consumerPromotionTypeId = promotionTypeId;
    }

    public String getConsumerPromotionTypeIdCollection()
    {
        return this._consumerPromotionTypeIdCollection;
    }

    public void setConsumerPromotionTypeIdCollection(String promotionTypeIdCollection)
    {
        this._consumerPromotionTypeIdCollection = promotionTypeIdCollection;
    }

    @Override
    public Integer getCurrentDistance()
    {
        return _currentDistance;
    }

    /**
     * Recomputes the minimum as a third of the new distance and pushes both bounds to RAOManager.
     * It then rewrites the distance type column for the selected column, if there is one, and
     * notifies the data source unless a selection change is in progress.
     */
    @Override
    public void setCurrentDistance(Integer currentDistance) throws Exception
    {
        _currentDistance = currentDistance;

        this._currentMinDistance = getCalculatedMinDistance(currentDistance);

        this.refreshDistanceMap();

        if (this._selectedColumnEvents != null)
        {
            this.refreshDistanceTypeColumnValues();
        }

        this.invokeContentChanged();
    }

    /**
     * Removes every entry whose filter value is not static and returns the internal map itself,
     * not a copy, so whatever the caller changes in it changes this object's state. Filters
     * created through setupFilterValue are always static, so those always survive.
     */
    @Override
    public Map<String, Map<FilterOperation, FilterValue>> getCurrentPlannerManagerFilters()
    {
        Map<String, Map<FilterOperation, FilterValue>> staticItems = new HashMap<String, Map<FilterOperation, FilterValue>>();

        boolean isStaticfilter;
        String key;
        Map<FilterOperation, FilterValue> value;

        for (Entry<String, Map<FilterOperation, FilterValue>> item : this._filterMap.entrySet())
        {
            isStaticfilter = this.isStaticFiler(item);

            if (isStaticfilter == true)
            {
                key = item.getKey();
                value = item.getValue();

                staticItems.put(key, value);
            }
        }

        this._filterMap.clear();
        this._filterMap.putAll(staticItems);

        return this._filterMap;
    }

    @Override
    public int getDaysBeforeCount()
    {
        return this._daysBeforeCount;
    }

    /**
     * Builds the legend text for distance type 1, 2 or 3 from the current distance D and its third
     * m. With D = 105 and m = 35, the results are "1 - 35 km", "35 - 70 km" and "70 - 105 km". Any
     * other non-null id gives just " km", and a null id gives null.
     */
    @Override
    public CharSequence getDescriptionText(Integer id)
    {
        CharSequence result = null;

        if (id != null)
        {
            int minDistance = this.getCalculatedMinDistance(this._currentDistance);
            StringBuilder stringBuilder = new StringBuilder();

            switch (id)
            {
                case 1:
                    stringBuilder.append("1 - ");
                    stringBuilder.append(minDistance);
                    break;

                case 2:
                    stringBuilder.append(minDistance);
                    stringBuilder.append(" - ");
                    stringBuilder.append(minDistance * 2);
                    break;

                case 3:
                    stringBuilder.append(minDistance * 2);
                    stringBuilder.append(" - ");
                    stringBuilder.append(this._currentDistance);
                    break;

                default:
                    break;
            }

            stringBuilder.append(" ");
            stringBuilder.append(PlannerManager.KmTranslate);

            result = stringBuilder.toString();
        }

        return result;
    }

    public Integer getDistanceFilterValue()
    {
        return this._distanceFilterValue;
    }

    /**
     * Only stores the value and updates the clear-filters flag; the filter is applied later by use
     * or refresh.
     */
    public void setDistanceFilterValue(Integer distanceFilterValue) throws Exception
    {
        this._distanceFilterValue = distanceFilterValue;

        this.onPropertyChange("UICanClearColumnFilters", this.getUICanClearColumnFilters());
    }

    public Integer getElementFilterValue()
    {
        return _elementFilterValue;
    }

    public void setElementFilterValue(Integer elementFilterValue) throws Exception
    {
        this._elementFilterValue = elementFilterValue;

        this.onPropertyChange("UICanClearColumnFilters", this.getUICanClearColumnFilters());
    }

    /**
     * Changing the end date also recomputes the weekly, ISO weekly and monthly end dates.
     */
    @Override
    public Date getEndDate()
    {
        return _endDate;
    }

    @Override
    public void setEndDate(Date endDate)
    {
        _endDate = endDate;

        this.calculateEndDateForPeriods();
    }

    /**
     * Mirror of getBeginDateForCurrentPeriod for the end of the range: the week start plus six
     * days, or the last day of the month.
     */
    @Override
    public Date getEndDateForCurrentPeriod()
    {
        Date result;

        switch (this._plannerPeriodViewType)
        {
            case Weekly:
                if (this._weeklyPlannerPeriodViewPresentation == WeeklyISOPlannerViewPresentation)
                {
                    result = this._weeklyISOEndDate;
                }
                else
                {
                    result = this._weeklyEndDate;
                }
                break;

            case Monthly:
                result = this._monthlyEndDate;
                break;

            default:
                result = this._endDate;
                break;
        }

        return result;
    }

    @Override
    public Pair<Integer, Integer> getFarCircleColor()
    {
        return Pair.create(FarColor, FarBorderColor);
    }

    /**
     * Returns 1 when the selected column start lies inside the indicator range of the selected
     * party role's row, with both ends included, and 0 otherwise. A failure while reading the
     * dates is passed to ExceptionHandler and leaves the dates null, which gives 0.
     */
    public int getHasRAOSuggestion()
    {
        int result = 0;

        IDataSource dataSource = this._dataSource;
        DataRow selectedRow = dataSource.getRowByValue(this._selectedPartyRoleId, "PartyRoleId");

        Date indicatorStartDate = null;
        Date indicatorEndDate = null;
        try
        {
            indicatorStartDate = selectedRow.getValueAsDate(this._indicatorStartDateColumnIndex);
            indicatorEndDate = selectedRow.getValueAsDate(this._indicatorEndDateColumnIndex);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        if ((indicatorStartDate != null) &&
            (indicatorEndDate != null) &&
            (this._selectedDateStart != null) &&
            (this._selectedDateStart.compareTo(indicatorStartDate) == 1 || this._selectedDateStart.compareTo(indicatorStartDate) == 0) &&
            (this._selectedDateStart.compareTo(indicatorEndDate) == -1 || this._selectedDateStart.compareTo(indicatorEndDate) == 0))
        {
            result = 1;
        }

        return result;
    }

    /**
     * Legend icon for distance type 1, 2 or 3, drawn in the close, medium or far colours. Any
     * other id, or a null id, gives no drawable.
     */
    @Override
    public Drawable getLeftDrawable(Resources resources, Integer id)
    {
        Drawable result = null;

        if (id != null)
        {
            switch (id)
            {
                case 1:
                    result = this.createDrawable(resources, PlannerManager.CloseColor, PlannerManager.CloseBorderColor);
                    break;

                case 2:
                    result = this.createDrawable(resources, PlannerManager.MediumColor, PlannerManager.MediumBorderColor);
                    break;

                case 3:
                    result = this.createDrawable(resources, PlannerManager.FarColor, PlannerManager.FarBorderColor);
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    @Override
    public Integer getMaxDistance()
    {
        return this._maxDistance;
    }

    @Override
    public Pair<Integer, Integer> getMediumCircleColor()
    {
        return Pair.create(PlannerManager.MediumColor, PlannerManager.MediumBorderColor);
    }

    @Override
    public Integer getMinDistance()
    {
        return this._minDistance;
    }

    public Integer getPlannedFilterValue()
    {
        return this._plannedFilterValue;
    }

    public void setPlannedFilterValue(Integer plannedFilterValue) throws Exception
    {
        this._plannedFilterValue = plannedFilterValue;

        this.onPropertyChange("UICanClearColumnFilters", this.getUICanClearColumnFilters());
    }

    public Integer getPlannerEntityId()
    {
        return this._plannerEntityId;
    }

    /**
     * Setting the entity type re-derives the date range, the days-before count and the distance
     * flag, overwriting any begin or end date set earlier.
     */
    public void setPlannerEntityId(Integer entityId) throws Exception
    {
        _plannerEntityId = entityId;

        this.initializeDates();
    }

    @Override
    public int getPlannerPeriodViewType()
    {
        return this._plannerPeriodViewType.getValue();
    }

    @Override
    public void setPlannerPeriodViewType(int value)
    {
        this._plannerPeriodViewType = PlannerPeriodViewType.getType(value);
    }

    public List<Object> getPriorityFilterValue()
    {
        return this._priorityFilterValue;
    }

    /**
     * Replaces the priority list and joins its ids with "||" into an IsContainedIn filter on
     * TaskPriorityId. A null or empty list gives an empty string, which removes the filter. The
     * result is then applied at once.
     */
    public void setPriorityFilterValue(ArrayList<Object> priorityIdCollection) throws Exception
    {
        this._priorityFilterValue.clear();

        if (priorityIdCollection != null)
        {
            this._priorityFilterValue.addAll(priorityIdCollection);
        }

        Map<String, Map<FilterOperation, FilterValue>> filterMap = this.getFilterMapFromDataSource();

        String value = CSVUtil.arrayListToString(this._priorityFilterValue, PlannerManager.PatternManyOfManyValueSeparator, false);

        if (value.isEmpty() == true)
        {
            value = null;
        }

        this.setupFilterValue(filterMap, PlannerManager.TaskPriorityIdColumnMapping, value, FilterOperation.IsContainedIn);

        this.filterDataSource(filterMap);
    }

    /**
     * Returns the integer value of application parameter 95, or 0 when it is missing or has no
     * value.
     */
    public int getRAOAvailable() throws Exception
    {
        IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(95);

        int result = 0;

        if ((value != null) && (value.hasValue() == true))
        {
            result = value.getValueAsInt();
        }

        return result;
    }

    public Date getSelectedDate()
    {
        return this._selectedDateStart;
    }

    public void setSelectedDate(Date selectedDate)
    {
        this._selectedDateStart = selectedDate;
    }

    public Integer getSelectedPartyRoleId()
    {
        return this._selectedPartyRoleId;
    }

    /**
     * Weekly text is the capitalised month of the start followed by the start and end day numbers,
     * joined by a dash. Monthly text is the capitalised month followed by the year of the start.
     * Other views use the "DL" format. It returns null when no column is selected.
     */
    public String getSelectedDateText() throws Exception
    {
        String result;

        if (this._selectedDateStart != null)
        {
            String startMonthString;
            String startDayString;
            String endDayString;
            String yearString;

            StringBuilder stringBuilder = new StringBuilder();

            switch (this._plannerPeriodViewType)
            {
                case Weekly:
                    startMonthString = _monthDateFormatter.format(this._selectedDateStart);
                    startDayString = String.valueOf(this._selectedDateStart.getDate());
                    endDayString = String.valueOf(this._selectedDateEnd.getDate());

                    stringBuilder.append(Character.toUpperCase(startMonthString.charAt(0)));
                    stringBuilder.append(startMonthString.substring(1));
                    stringBuilder.append(" ");
                    stringBuilder.append(startDayString);
                    stringBuilder.append("-");
                    stringBuilder.append(endDayString);

                    break;

                case Monthly:
                    startMonthString = _monthDateFormatter.format(this._selectedDateStart);
                    yearString = String.valueOf(this._selectedDateStart.getYear());

                    stringBuilder.append(Character.toUpperCase(startMonthString.charAt(0)));
                    stringBuilder.append(startMonthString.substring(1));
                    stringBuilder.append(" ");
                    stringBuilder.append(yearString);

                    break;

                default:
                    stringBuilder.append(ValueFormatter.getStringValue(this._selectedDateStart, "DL"));

                    break;
            }

            result = stringBuilder.toString();
        }
        else
        {
            result = null;
        }

        return result;
    }

    public Date getSelectedEndDate()
    {
        return this._selectedDateEnd;
    }

    public void setSelectedEndDate(Date selectedEndDate)
    {
        this._selectedDateEnd = selectedEndDate;
    }

    public Date getSelectedIndicatorEndDate()
    {
        return _selectedIndicatorEndDate;
    }

    public Date getSelectedIndicatorStartDate()
    {
        return _selectedIndicatorStartDate;
    }

    /**
     * Adding a context activity, adding a visit and going to the map (getUIGoToMapEnabled) are all
     * enabled only in the Daily view; they return 1 or 0 for UI binding.
     */
    public int getUIAddContextActivityEnabled()
    {
        int result = 0;

        if (this._plannerPeriodViewType == PlannerPeriodViewType.Daily)
        {
            result = 1;
        }

        return result;
    }

    public int getUIAddContextVisitEnabled()
    {
        int result = 0;

        if (this._plannerPeriodViewType == PlannerPeriodViewType.Daily)
        {
            result = 1;
        }

        return result;
    }

    /**
     * True when any column filter is set. The setter below ignores its argument, because this
     * value is always derived from the filter fields.
     */
    public boolean getUICanClearColumnFilters()
    {
        return ((this._distanceFilterValue != null) || (this._plannedFilterValue != null) || (this._elementFilterValue != null));
    }

    public void setUICanClearColumnFilters(boolean value)
    {
    }

    /**
     * Returns 1 when application parameter 103 holds a non-zero value, and 0 when it is zero,
     * missing or has no value.
     */
    public int getUIClientFilterAvailable() throws Exception
    {
        IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(103);

        int result = 0;

        if ((value != null) && (value.hasValue() == true))
        {
            result = ((value.getValueAsInt() != 0) ? 1 : 0);
        }

        return result;
    }

    public int getUIGoToMapEnabled()
    {
        int result = 0;

        if (this._plannerPeriodViewType == PlannerPeriodViewType.Daily)
        {
            result = 1;
        }

        return result;
    }

    /**
     * On the first call, asks the timeline view-list repository for the client's views, filtered
     * by promotion type id or by the type id collection when those are given. It returns 1 when
     * more than one row comes back and 0 otherwise, and caches that answer for the life of this
     * object.
     */
    public int getUIShowViewCombo() throws Exception
    {
        if (this._showViewCombo == null)
        {
            RepositoryIdentity repoId = new RepositoryIdentity(Repository.ConsumerPromotionViewListOnTimeline.getValue());
            IDataRepository dataRepository = RepositoryFactory.getInstance().getDataRepository(repoId);

            ClientRequestInfo requestInfo = new ClientRequestInfo(Repository.ConsumerPromotionViewListOnTimeline.getValue(), null);
            EntityData parameters = new EntityData();

            parameters.setValue(EntityType.PartyRole.getEntity(), "Id", this._clientPartyRoleId);
            if (this._consumerPromotionTypeId != null)
            {
                parameters.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), "ConsumerPromotionTypeId",
                                    this._consumerPromotionTypeId);
            }

            if ((this._consumerPromotionTypeIdCollection != null) && (this._consumerPromotionTypeIdCollection.isEmpty() == false))
            {
                parameters.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), "ConsumerPromotionTypesCollection",
                                    this._consumerPromotionTypeIdCollection);
            }

            IData data = dataRepository.getData(requestInfo, parameters);

            this._showViewCombo = ((data == null) || (data.totalRowCount() <= 1)) ? 0 : 1;
        }

        return this._showViewCombo;
    }

    public Integer getWithSuggestionFilterValue()
    {
        return this._withSuggestionFilterValue;
    }

    /**
     * Stores the choice and applies it at once, unlike the distance, planned and element setters,
     * which wait for use or refresh.
     */
    public void setWithSuggestionFilterValue(Integer withSuggestionFilterValue) throws Exception
    {
        _withSuggestionFilterValue = withSuggestionFilterValue;

        Map<String, Map<FilterOperation, FilterValue>> filterMap = this.getFilterMapFromDataSource();

        this.setupWithSuggestionFilterValue(filterMap);

        this.filterDataSource(filterMap);
    }

    @Override
    public boolean hasShowProgress()
    {
        return this._isDistanceFunctionalityEnabled;
    }

    /**
     * Takes a snapshot of the user filter values into the _current... fields without applying any
     * filter.
     */
    public void prepare() throws Exception
    {
        this._currentDistanceFilterValue = this._distanceFilterValue;
        this._currentPlannedFilterValue = this._plannedFilterValue;
        this._currentElementFilterValue = this._elementFilterValue;
    }

    /**
     * Reloads the RAOManager cache and the distance map, then rewrites the IsPlanned,
     * DistanceTypeId and WithSuggestion columns. After that it rebuilds the whole filter map and
     * filters the data source. Unlike filterDataSource, it does not call invokeContentChanged.
     */
    @Override
    public void refresh() throws Exception
    {
        if (this._isDistanceFunctionalityEnabled)
        {
            RAOManager.getInstance().initializeCacheData(null);
            this.refreshDistanceMap();

            if (this._selectedColumnEvents != null)
            {
                this.refreshDistanceTypeColumnValues();
            }
        }

        this.refreshWithSuggestionColumnValues();

        Map<String, Map<FilterOperation, FilterValue>> filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();

        this._filterMap.clear();
        this._filterMap.putAll(this.prepareFilterMap());

        filterMap.putAll(this._filterMap);

        this._dataSource.filterData(filterMap, null);
    }

    /**
     * Handles a click on a column, a row or a single cell, and decides which selection state feeds
     * the distance lookups. A cell click (both a row and a column) only records the row details.
     * It does not change the remembered column or the distance map unless no column has been
     * remembered yet or the column is new.
     */
    @Override
    public void selectionChanged(DataRow dataRow, PlannerColumnData columnInfo) throws Exception
    {
        // Keeps the filter and column updates below from notifying the data source until the
        // selection has been fully recorded.
        this._disableRefreshView = true;
        boolean newSelectedColumn = true;
        if (columnInfo != null)
        {
            PlannerColumn plannerColumn = (PlannerColumn)columnInfo.getColumnInfo();

            this._selectedDateStart = plannerColumn.getStartDate();
            this._selectedDateEnd = plannerColumn.getEndDate();

            if (dataRow != null)
            {
                this._selectedPartyRoleId = dataRow.getValueAsInt(this._partyRoleIdColumnIndex);
                this._selectedIndicatorStartDate = dataRow.getValueAsDate(this._indicatorStartDateColumnIndex);
                this._selectedIndicatorEndDate = dataRow.getValueAsDate(this._indicatorEndDateColumnIndex);
            }

            if ((this._lastSelectedColumn != null) && this._lastSelectedColumn.equals(plannerColumn))
            {
                newSelectedColumn = false;
            }

            // A column-only click that is the first one or falls on a different column clears the
            // column filters. It then makes the distance map for that column's date, keyed by
            // party role, and marks each row as planned or not.
            if ((dataRow == null) && ((this._lastSelectedDateStart == null) || newSelectedColumn))
            {
                if (newSelectedColumn)
                {
                    this.clearColumnFilters();
                }

                this._lastSelectedColumn = plannerColumn;

                if (this._isDistanceFunctionalityEnabled)
                {
                    RAOManager.getInstance().setMaxDistance(this.getCurrentDistance());
                    RAOManager.getInstance().setMinDistance(this._currentMinDistance);
                }

                this._lastSelectedDateStart = this._selectedDateStart;
                this._lastSelectedDateEnd = this._selectedDateEnd;
                this._lastSelectedPartyRoleId = null;

                if (this._isDistanceFunctionalityEnabled)
                {
                    this._distanceTypeMap = RAOManager.getInstance().getDistanceTypeMap(this._lastSelectedDateStart, null);
                }

                this._selectedColumnEvents = columnInfo.getEvents();

                if (this._isDistanceFunctionalityEnabled)
                {
                    this.refreshDistanceTypeColumnValues();
                }
            }
        }
        else
        {
            // A row-only click forgets the column dates, so refreshDistanceMap and
            // refreshDistanceTypeColumnValues switch to the row's party role.
            this._selectedDateStart = null;
            this._selectedDateEnd = null;
            if (dataRow != null)
            {
                if (this._columnIndexInitialized == false)
                {
                    DataTable data = this._dataSource.getItems().getData();

                    this.initializeColumnIndex(data);
                }

                this._lastSelectedPartyRoleId = dataRow.getValueAsInt(this._partyRoleIdColumnIndex);

                if (this._isDistanceFunctionalityEnabled)
                {
                    RAOManager.getInstance().setMaxDistance(this.getCurrentDistance());
                    RAOManager.getInstance().setMinDistance(this._currentMinDistance);
                }

                this._lastSelectedDateStart = null;
                this._lastSelectedDateEnd = null;

                if (this._isDistanceFunctionalityEnabled)
                {
                    this._distanceTypeMap = RAOManager
                                    .getInstance()
                                    .getDistanceTypeMap(this._lastSelectedDateStart, this._lastSelectedPartyRoleId);
                }
            }
        }
        this._disableRefreshView = false;
    }

    @Override
    public void setCurrentContextData(EntityData entityData)
    {
    }

    @Override
    public void setDataSource(IDataSource dataSource)
    {
        _dataSource = dataSource;
    }

    /**
     * Both mapping setters must be called before the first cell fill, selection or refresh,
     * because the column index is looked up only once.
     */
    public void setIndicatorEndDateColumnMapping(String endDateColumnMapping)
    {
        this._indicatorEndDateColumnMapping = endDateColumnMapping;
    }

    public void setIndicatorStartDateColumnMapping(String startDateColumnMapping)
    {
        this._indicatorStartDateColumnMapping = startDateColumnMapping;
    }

    @Override
    public void setWeeklyPlannerPeriodViewPresentation(int presentation)
    {
        this._weeklyPlannerPeriodViewPresentation = presentation;
    }

    /**
     * Copies the user filter values into their _current... copies, builds the filter map and
     * applies it, notifying the data source.
     */
    public void use() throws Exception
    {
        Map<String, Map<FilterOperation, FilterValue>> filterMap = this.prepareFilterMap();

        this.filterDataSource(filterMap);
    }

    /**
     * Derives the start of each period view from _beginDate. Setting DAY_OF_WEEK moves to that
     * weekday within the same week, so with a Sunday-first locale any Wednesday goes back to the
     * Sunday before it.
     */
    private void calculateBeginDateForPeriods()
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(this._beginDate);

        // Weekly Period

        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        _weeklyBeginDate = new Date(calendar.getTime());

        // Monthly Period

        calendar.setTime(this._beginDate);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        _monthlyBeginDate = new Date(calendar.getTime());

        // Weekly ISO Period

        calendar.setTime(this._beginDate);
        // A four-day minimum first week only changes week numbering. The ISO week always starts
        // on Monday, whatever the default locale says.
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        _weeklyISOBeginDate = new Date(calendar.getTime());
    }

    /**
     * Derives the end of each period view from _endDate. The week end is the week start plus six
     * days. The month end is the first day of the month, plus one month, minus one day, which
     * gives 30 for any date in a 30-day month.
     */
    private void calculateEndDateForPeriods()
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(this._endDate);

        // Weekly Period

        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        _weeklyEndDate = new Date(calendar.getTime());

        // Monthly Period

        calendar.setTime(this._endDate);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        _monthlyEndDate = new Date(calendar.getTime());

        // Weekly ISO Period

        calendar.setTime(this._endDate);
        // Same ISO settings as calculateBeginDateForPeriods, so the ISO end is the Sunday of the
        // Monday-based week.
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        _weeklyISOEndDate = new Date(calendar.getTime());
    }

    /**
     * With distance functionality on, removes the DistanceTypeId and IsPlanned filters; otherwise
     * it removes the Dates filter. In both cases the matching user and _current... fields are
     * reset to null, so a later prepareFilterMap does not bring them back.
     */
    private void clearColumnFilters() throws Exception
    {
        Map<String, Map<FilterOperation, FilterValue>> filterMap = this.getFilterMapFromDataSource();

        if (this._isDistanceFunctionalityEnabled)
        {
            this._currentDistanceFilterValue = null;
            this._distanceFilterValue = null;
            this._currentPlannedFilterValue = null;
            this._plannedFilterValue = null;

            this.setupFilterValue(filterMap, PlannerManager.DistanceTypeIdColumnMapping, this._currentDistanceFilterValue,
                                  FilterOperation.IsLessThanOrEqualTo);
            this.setupFilterValue(filterMap, PlannerManager.IsPlannedColumnMapping, this._currentPlannedFilterValue,
                                  FilterOperation.IsEqualTo);
        }
        else
        {
            this._currentElementFilterValue = null;
            this._elementFilterValue = null;

            this.setupFilterValue(filterMap, PlannerManager.DatesColumnMapping, null, FilterOperation.IsContainedInPlannerDates);
        }

        this.filterDataSource(filterMap);
    }

    /**
     * Draws a filled circle and then its stroked border on a transparent square bitmap of
     * CircleSquareSize pixels. The result is wrapped as a drawable centred in its bounds.
     */
    private Drawable createDrawable(Resources resources, int farCloseColor, int borderColor)
    {
        Drawable result;

        Bitmap bitmap = Bitmap.createBitmap(PlannerManager.CircleSquareSize, PlannerManager.CircleSquareSize, Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0);
        backgroundPaint.setAlpha(0);
        canvas.drawPaint(backgroundPaint);

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(farCloseColor);
        canvas.drawCircle(PlannerManager.Radius + 2, PlannerManager.CircleSquareSize / 2, PlannerManager.Radius, fillPaint);

        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(borderColor);
        canvas.drawCircle(PlannerManager.Radius + 2, PlannerManager.CircleSquareSize / 2, PlannerManager.Radius, fillPaint);

        result = new BitmapDrawable(resources, bitmap);

        ((BitmapDrawable)result).setGravity(Gravity.CENTER);

        return result;
    }

    /**
     * Records the map as the current filters, filters the data source with it, and then notifies
     * the data source unless a selection change is in progress.
     */
    private void filterDataSource(Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception
    {
        this._filterMap.clear();
        this._filterMap.putAll(filterMap);

        this._dataSource.filterData(filterMap, null);

        this.invokeContentChanged();
    }

    /**
     * Type 0 or null, and any value above 3, give a null colour, which means no background.
     */
    private Integer getColorByDistanceType(Integer distanceTypeId)
    {
        Integer result = null;

        if ((distanceTypeId == null) || distanceTypeId.equals(0))
        {
            result = null;
        }
        else if (distanceTypeId.equals(1))
        {
            result = PlannerManager.CloseColor;
        }
        else if (distanceTypeId.equals(2))
        {
            result = PlannerManager.MediumColor;
        }
        else if (distanceTypeId.equals(3))
        {
            result = PlannerManager.FarColor;
        }

        return result;
    }

    /**
     * Casts the data source to DataSource to read its current filters, so any other IDataSource
     * implementation fails here. A null map becomes an empty one.
     */
    private Map<String, Map<FilterOperation, FilterValue>> getFilterMapFromDataSource()
    {
        Map<String, Map<FilterOperation, FilterValue>> result;
        result = ((DataSource)this._dataSource).getFilterMap();

        if (result == null)
        {
            result = new HashMap<String, Map<FilterOperation, FilterValue>>();
        }

        return result;
    }

    /**
     * Reads the maximum distance from application parameter 98, or else 200. It starts the
     * distance halfway between the minimum and the maximum: with 10 and 200 that is 190 / 2 + 10 =
     * 105, and the minimum becomes 35.
     */
    private void initialize() throws Exception
    {
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(98);

        if (parameterValue.hasValue())
        {
            _maxDistance = parameterValue.getValueAsInt();
        }
        else
        {
            _maxDistance = DefaultScaleSliderDistanceRAO;
        }

        RAOManager.getInstance().initializeCacheData(null);
        RAOManager.getInstance().setValueChanged(this._distanceValueChanged);

        this._currentDistance = ((this._maxDistance - this._minDistance) / 2) + this._minDistance;

        this._currentMinDistance = getCalculatedMinDistance(this._currentDistance);
        this._plannerPeriodViewType = PlannerPeriodViewType.Daily;
        initializeDates();
    }

    /**
     * Resolves every column the planner reads. The indicator start and end columns use the
     * configured mapping when one is set, and fall back to IndicatorStartDate and IndicatorEndDate
     * otherwise.
     */
    private void initializeColumnIndex(DataTable data)
    {
        DataColumnCollection dataColumnCollection = data.getColumns();

        if (this._indicatorStartDateColumnMapping == null)
        {
            this._indicatorStartDateColumnIndex = dataColumnCollection.getColumnIndex("IndicatorStartDate");
        }
        else
        {
            this._indicatorStartDateColumnIndex = dataColumnCollection.getColumnIndex(this._indicatorStartDateColumnMapping);
        }

        if (this._indicatorEndDateColumnMapping == null)
        {
            this._indicatorEndDateColumnIndex = dataColumnCollection.getColumnIndex("IndicatorEndDate");
        }
        else
        {
            this._indicatorEndDateColumnIndex = dataColumnCollection.getColumnIndex(this._indicatorEndDateColumnMapping);
        }

        this._indicatorDatesColumnIndex = dataColumnCollection.getColumnIndex(PlannerManager.DatesColumnMapping);

        this._isFulfilledColumnIndex = dataColumnCollection.getColumnIndex("IsFulfilled");

        this._isFulfilledByOtherColumnIndex = dataColumnCollection.getColumnIndex("FulfilledByOthers");

        this._isPlannedColumnIndex = dataColumnCollection.getColumnIndex(IsPlannedColumnMapping);

        this._distanceTypeIdColumnIndex = dataColumnCollection.getColumnIndex(PlannerManager.DistanceTypeIdColumnMapping);

        this._partyRoleIdColumnIndex = dataColumnCollection.getColumnIndex("PartyRoleId");

        this._withSuggestionColumnIndex = dataColumnCollection.getColumnIndex(WithSuggestionColumnMapping);

        this._columnIndexInitialized = true;
    }

    /**
     * Chooses the days before and after today from the planner entity type, which an application
     * parameter can override; an identifier of 0 skips the lookup. The range begins at midnight
     * daysBefore days ago and spans daysBefore + daysAfter days, both ends included. For example,
     * with no overrides a survey definition covers today-14 through today+29, and the default type
     * covers today through today+13.
     */
    private void initializeDates() throws Exception
    {
        EntityType plannerEntityType;

        if (this._plannerEntityId == null)
        {
            plannerEntityType = EntityType.Unknown;
        }
        else
        {
            plannerEntityType = EntityType.getType(this._plannerEntityId);
        }

        int daysAfterDefaultCount = 14;
        int appParameterDaysBeforeIdentifier;
        int appParamterDaysAfterIdentifier;

        switch (plannerEntityType)
        {
            case SurveyDefinition:
                this._isDistanceFunctionalityEnabled = false;
                this._daysBeforeCount = 14;
                daysAfterDefaultCount = 30;
                appParameterDaysBeforeIdentifier = 191;
                appParamterDaysAfterIdentifier = 192;
                break;

            case SalesPromotionDefinition:
            case ConsumerPromotionDefinition:
                this._isDistanceFunctionalityEnabled = false;
                this._daysBeforeCount = 14;
                daysAfterDefaultCount = 30;
                appParameterDaysBeforeIdentifier = 189;
                appParamterDaysAfterIdentifier = 190;
                break;

            case ConsumerPromotionActivityDefinition:
            case ConsumerPromotionActivity:
                this._isDistanceFunctionalityEnabled = true;
                this._daysBeforeCount = 0;
                daysAfterDefaultCount = 1;
                appParameterDaysBeforeIdentifier = 0;
                appParamterDaysAfterIdentifier = 0;
                break;

            default:
                this._isDistanceFunctionalityEnabled = true;
                this._daysBeforeCount = 0;
                appParameterDaysBeforeIdentifier = 0;
                appParamterDaysAfterIdentifier = 99;
                break;
        }

        if (appParameterDaysBeforeIdentifier > 0)
        {
            IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(appParameterDaysBeforeIdentifier);

            if (value.hasValue())
            {
                this._daysBeforeCount = value.getValueAsInt();
            }
        }

        if (appParamterDaysAfterIdentifier > 0)
        {
            IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(appParamterDaysAfterIdentifier);

            if (value.hasValue())
            {
                daysAfterDefaultCount = value.getValueAsInt();
            }
        }

        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The end is counted from the begin date, so the days-before offset is added back before
        // adding daysAfter - 1.
        calendar.add(Calendar.DAY_OF_MONTH, -this._daysBeforeCount);
        this._beginDate = new Date(calendar.getTime());

        calendar.add(Calendar.DAY_OF_MONTH, this._daysBeforeCount + daysAfterDefaultCount - 1);
        this._endDate = new Date(calendar.getTime());

        this.calculateBeginDateForPeriods();
        this.calculateEndDateForPeriods();
    }

    /**
     * Lets the row collection recompute its size before the data source is told its content
     * changed.
     */
    private void invokeContentChanged() throws Exception
    {
        if (this._disableRefreshView == false)
        {
            this._dataSource.getDataRowCollection().sizeAfterCalculation();
            this._dataSource.contentChanged();
        }
    }

    /**
     * True when any event of the given party role dated within [start, end], both ends included,
     * has an IsCurrentUserVisit value of 1. The scan stops at the first such event. A null or
     * empty event map gives false, and partyRoleId must not be null.
     */
    private boolean isSatysfiedByCurrentUser(Date indicatorRealStartDate, Date indicatorRealEndDate, Integer partyRoleId)
    {
        boolean result = false;

        if ((this._eventCollection != null) && (this._eventCollection.isEmpty() == false))
        {
            Iterator<Entry<Pair<Integer, Date>, PlannerEvent>> e = this._eventCollection.entrySet().iterator();

            Pair<Integer, Date> key;
            PlannerEvent value;
            Integer currentPartyRoleId;
            Date currentDate;

            Entry<Pair<Integer, Date>, PlannerEvent> element;

            while (result == false && e.hasNext())
            {
                element = e.next();

                key = element.getKey();
                currentPartyRoleId = key.first;

                if (partyRoleId.equals(currentPartyRoleId))
                {
                    currentDate = key.second;

                    if ((currentDate.compareTo(indicatorRealStartDate) >= 0) && (currentDate.compareTo(indicatorRealEndDate) <= 0))
                    {
                        value = element.getValue();

                        Integer currentUserVisitInt = value.getIsCurrentUserVisit();

                        if (currentUserVisitInt != null && currentUserVisitInt == 1)
                        {
                            result = true;
                        }
                        else
                        {
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks only the first operation stored under the column; every map built by setupFilterValue
     * holds a single static value per operation.
     */
    private boolean isStaticFiler(Entry<String, Map<FilterOperation, FilterValue>> entry)
    {
        boolean result;

        Map<FilterOperation, FilterValue> map = entry.getValue();
        Map.Entry<FilterOperation, FilterValue> subEntry = map.entrySet().iterator().next();

        FilterValue filterValue = subEntry.getValue();

        result = filterValue.isStatic();

        return result;
    }

    /**
     * Reads the Dates column as start;end pairs of second values and keeps the pairs that overlap
     * the column [currentDate, currentEndDate], using the same three cases as onFillTableCell. For
     * example, "a;b;c;d" yields up to two pairs. An odd token count yields an empty list, and
     * pairs with an unparsable start are dropped.
     */
    private List<Pair<Date, Date>> parseIndicatorDates(DataRow dataRow, Date currentDate, Date currentEndDate)
    {
        List<Pair<Date, Date>> result = new ArrayList<Pair<Date, Date>>();

        Date startDate;
        Date endDate;
        Date endDateToTest;

        String datesString = dataRow.getValueAsString(this._indicatorDatesColumnIndex);

        if ((datesString != null) && (datesString.isEmpty() == false))
        {
            String[] datesTable = CommaPattern.split(datesString);
            int dateCount = datesTable.length;

            if ((dateCount > 0) && ((dateCount % 2) == 0))
            {
                String startDateString;
                String endDateString;
                boolean addElement;

                for (int i = 0; i < dateCount; i += 2)
                {
                    startDateString = datesTable[i];
                    endDateString = datesTable[i + 1];

                    startDate = DateCalculator.getDateFromSeconds(startDateString);
                    endDate = DateCalculator.getDateFromSeconds(endDateString);

                    // The start is moved to midnight so that it compares by day with the column
                    // dates.
                    if (startDate != null)
                    {
                        startDate.setHours(0);
                        startDate.setMinutes(0);
                        startDate.setSeconds(0);
                    }

                    // TODO: Dlaczego wstawiamy "currentEndDate" w przypadku kiedy end równe NULL.

                    if (endDate == null)
                    {
                        endDateToTest = currentEndDate;
                    }
                    else
                    {
                        // A midnight copy is used only for the overlap test; the pair keeps the
                        // original end, which can be null.
                        endDateToTest = endDate.clone();
                        endDateToTest.setHours(0);
                        endDateToTest.setMinutes(0);
                        endDateToTest.setSeconds(0);
                    }

                    addElement = false;

                    if (startDate != null)
                    {
                        if (((currentDate.compareTo(startDate) >= 0) && (currentDate.compareTo(endDateToTest) <= 0)) ||
                            ((currentDate.compareTo(startDate) <= 0) && (endDate != null) && (currentEndDate.compareTo(endDateToTest) >= 0)) ||
                            ((currentDate.compareTo(startDate) <= 0) && (currentEndDate.compareTo(startDate) >= 0)))
                        {
                            addElement = true;
                        }
                    }

                    if (addElement == true)
                    {
                        result.add(new Pair<Date, Date>(startDate, endDate));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Copies the user values into the _current... fields and sets the column filters for the
     * active mode, then adds the with-suggestion filter. In Dates mode, the filter is set only
     * when a column has been selected and an element filter is set. The selected start and end
     * seconds S and E become "S;E" for value 1 and "-S;-E" for any other value; with no selection
     * the filter is removed.
     */
    private Map<String, Map<FilterOperation, FilterValue>> prepareFilterMap() throws LibraryException
    {
        Map<String, Map<FilterOperation, FilterValue>> filterMap = this.getFilterMapFromDataSource();

        if (this._isDistanceFunctionalityEnabled)
        {
            this._currentDistanceFilterValue = this._distanceFilterValue;
            this._currentPlannedFilterValue = this._plannedFilterValue;

            this.setupFilterValue(filterMap, PlannerManager.DistanceTypeIdColumnMapping, this._currentDistanceFilterValue,
                                  FilterOperation.IsLessThanOrEqualTo);
            this.setupFilterValue(filterMap, PlannerManager.IsPlannedColumnMapping, this._currentPlannedFilterValue,
                                  FilterOperation.IsEqualTo);
        }
        else
        {
            this._currentElementFilterValue = this._elementFilterValue;
            String value = null;

            if ((this._lastSelectedDateStart != null) && (this._lastSelectedDateEnd != null) && (this._currentElementFilterValue != null))
            {
                StringBuilder builder = new StringBuilder();

                Long currTimeStart = this._lastSelectedDateStart.getTime() / 1000;
                Long currTimeEnd = this._lastSelectedDateEnd.getTime() / 1000;

                if (this._currentElementFilterValue == 1)
                {
                    builder.append(currTimeStart.intValue());
                    builder.append(";");
                    builder.append(currTimeEnd.intValue());
                }
                else
                {
                    builder.append(-currTimeStart.intValue());
                    builder.append(";");
                    builder.append(-currTimeEnd.intValue());
                }

                value = builder.toString();
            }

            this.setupFilterValue(filterMap, PlannerManager.DatesColumnMapping, value, FilterOperation.IsContainedInPlannerDates);
        }

        this.setupWithSuggestionFilterValue(filterMap);

        return filterMap;
    }

    /**
     * Pushes the current bounds to RAOManager and rebuilds the distance map, but only when a
     * column date or a party role is remembered. With neither, the old map is kept.
     */
    private void refreshDistanceMap() throws Exception
    {
        RAOManager.getInstance().setMaxDistance(this.getCurrentDistance());
        RAOManager.getInstance().setMinDistance(this._currentMinDistance);

        if ((this._lastSelectedDateStart != null) || (this._lastSelectedPartyRoleId != null))
        {
            this._distanceTypeMap = RAOManager.getInstance().getDistanceTypeMap(this._lastSelectedDateStart, this._lastSelectedPartyRoleId);
        }
    }

    /**
     * Rewrites two computed columns in every row. IsPlanned is 1 when the selected column has an
     * event for the row's party role. DistanceTypeId is written only while a distance filter is
     * active or a column date is remembered. _selectedColumnEvents must not be null here.
     */
    private void refreshDistanceTypeColumnValues() throws Exception
    {
        DataRowCollection rows = this._dataSource.getDataRowCollection();

        if (this._columnIndexInitialized == false)
        {
            DataTable data = this._dataSource.getItems().getData();

            this.initializeColumnIndex(data);
        }

        if (this._isDistanceFunctionalityEnabled)
        {
            Map<?, Integer> map;

            // After a row-only selection no column date is remembered, so the map is fetched again
            // for the last selected column's date, keyed by party role.
            if ((this._lastSelectedDateStart == null) && (this._lastSelectedColumn != null))
            {
                map = RAOManager.getInstance().getDistanceTypeMap(this._lastSelectedColumn.getStartDate(), null);
            }
            else
            {
                map = this._distanceTypeMap;
            }

            if (this._partyRoleIdColumnIndex > -1)
            {
                Integer typeId;
                PlannerEvent event;
                Integer partyRoleId;

                for (DataRow dataRow : rows)
                {
                    partyRoleId = dataRow.getValueAsInt(this._partyRoleIdColumnIndex);

                    event = this._selectedColumnEvents.get(partyRoleId);

                    dataRow.setValue(this._isPlannedColumnIndex, (event == null) ? 0 : 1);

                    if ((this._currentDistanceFilterValue != null) || (this._lastSelectedDateStart != null))
                    {
                        typeId = map == null ? null : map.get(partyRoleId);

                        dataRow.setValue(this._distanceTypeIdColumnIndex, typeId);
                    }
                }
            }
        }
    }

    /**
     * Writes a suggestion code into WithSuggestion for each row from IsFulfilled and the event
     * map. It returns early when the WithSuggestion, start or end column is missing. A fulfilled
     * row with a missing date or party role counts as fulfilled by the current user.
     */
    private void refreshWithSuggestionColumnValues() throws Exception
    {
        DataRowCollection rows = this._dataSource.getDataRowCollection();

        if (this._columnIndexInitialized == false)
        {
            DataTable data = this._dataSource.getItems().getData();

            this.initializeColumnIndex(data);
        }

        if ((this._withSuggestionColumnIndex == -1) || (this._indicatorStartDateColumnIndex == -1) || (this._indicatorEndDateColumnIndex == -1))
        {
            return;
        }

        Boolean isFulfilled;
        Integer withSuggestion;

        for (DataRow dataRow : rows)
        {
            Date indicatorStartDate;
            Date indicatorEndDate;
            Integer partyRoleId = dataRow.getValueAsInt(this._partyRoleIdColumnIndex);

            if (this._isFulfilledColumnIndex > -1)
            {
                isFulfilled = dataRow.getValueAsBoolean(this._isFulfilledColumnIndex);
            }
            else
            {
                isFulfilled = null;
            }

            boolean isSatysfiedByOtherUser = false;

            if ((isFulfilled != null) && (isFulfilled == true) && (partyRoleId != null))
            {
                indicatorStartDate = dataRow.getValueAsDate(this._indicatorStartDateColumnIndex);
                indicatorEndDate = dataRow.getValueAsDate(this._indicatorEndDateColumnIndex);

                if ((indicatorStartDate != null) && (indicatorEndDate != null))
                {
                    isSatysfiedByOtherUser = !this.isSatysfiedByCurrentUser(indicatorStartDate, indicatorEndDate, partyRoleId);
                }
            }

            if (isFulfilled == null)
            {
                withSuggestion = null;
            }
            else if (isFulfilled == false)
            {
                // W przypadku kiedy wpis w planerze nie ma wcykonanej sugestii RAO wpisujemy 1.

                withSuggestion = 1;
            }
            else
            {
                // W przypadku kiedy wpis w planerze ma wykonaną sugesie RAO:

                if (isSatysfiedByOtherUser == true)
                {
                    // W przypadku kiedy zakończenie sugestii miało miejsce przez innego użytkownika wpisujemy 2.

                    withSuggestion = 2;
                }
                else
                {
                    // W przypadku kiedy zakończenie sugestii miało miejsce przez aktualnego użytkownika wpisujemy 0.

                    withSuggestion = 0;
                }
            }

            dataRow.setValue(this._withSuggestionColumnIndex, withSuggestion);
        }
    }

    /**
     * A null value removes every operation stored for the column. A non-null value is stored as a
     * static filter under the given operation, and other operations on the same column are kept.
     * The map passed in is changed in place and also returned.
     */
    private Map<String, Map<FilterOperation, FilterValue>> setupFilterValue(Map<String, Map<FilterOperation, FilterValue>> filterMap,
                                                                            String columnName, Object value, FilterOperation filterOperation)
                                                                                            throws LibraryException
    {
        Map<FilterOperation, FilterValue> filter = filterMap.get(columnName);

        if (value != null)
        {
            FilterValue filterValue = new FilterValue(value);
            filterValue.setIsStatic(true);

            if (filter == null)
            {
                filter = new HashMap<FilterOperation, FilterValue>();
                filter.put(filterOperation, filterValue);
            }
            else
            {
                filter.put(filterOperation, filterValue);
            }

            filterMap.put(columnName, filter);
        }
        else
        {
            filterMap.remove(columnName);
        }

        return filterMap;
    }

    /**
     * Turns the with-suggestion choice into an IsContainedIn filter on WithSuggestion. 0 gives
     * "0||1||2", 1 gives "1" and 2 gives "2"; null or any other value removes the filter.
     */
    private Map<String, Map<FilterOperation, FilterValue>> setupWithSuggestionFilterValue(Map<String, Map<FilterOperation, FilterValue>> filterMap)
                    throws LibraryException
    {
        String value;

        if (this._withSuggestionFilterValue == null)
        {
            value = null;
        }
        else
        {
            switch (this._withSuggestionFilterValue)
            {
                case 0:
                    value = "0||1||2";
                    break;

                case 1:
                    value = "1";
                    break;

                case 2:
                    value = "2";
                    break;

                default:
                    value = null;
                    break;
            }
        }

        this.setupFilterValue(filterMap, WithSuggestionColumnMapping, value, FilterOperation.IsContainedIn);

        return filterMap;
    }
}
