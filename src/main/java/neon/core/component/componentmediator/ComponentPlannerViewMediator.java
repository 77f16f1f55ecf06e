/*
 * Connects a PlannerView control to the component framework. Control events are forwarded to the
 * component as observable actions, incoming actions (refresh, filter, bind entity, data source,
 * filter map, sort criteria) are carried out on the control, and string attributes are parsed into
 * control settings. A refresh that arrives before the children are initialized is held back:
 * refresh stores its data and sets a flag, and afterInitializeChildren drops the queued Refresh
 * actions and runs the stored refresh. Columns and the main data source are created once, on the
 * first refresh that has both range dates, unless SetDataSource has already supplied a data
 * source. Each refresh rebuilds planner events and daily column styles from their own
 * repositories, loaded with the same context data, and then refreshes the adapter.
 */
package neon.core.component.componentmediator;

import android.content.Context;
import android.util.Pair;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.FilterOperation;
import zallatia.common.FilterSpecification;
import zallatia.common.FilterValue;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.SortCriteria;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.Component;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.component.ObservationRelation;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.planner.IPlannerManagerProperties;
import zallatia.common.planner.OnPlannerPeriodViewTypeChanged;
import zallatia.common.planner.PlannerEvent;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnCellClicked;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnPlannerSelectionChanged;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSetDataSource;
import zallatia.controls.events.OnSorted;
import zallatia.controls.planner.PlannerColumn;
import zallatia.controls.planner.PlannerPeriodViewType;
import zallatia.controls.planner.PlannerView;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.DataSourceProvider;
import neon.core.component.FormulaColumnManager;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityElementPermissionManager;
import neon.core.entity.EntityType;
import neon.core.rules.RuleApplier;

public class ComponentPlannerViewMediator extends ComponentControlContainerObjectMediator {

/**
 * Column of the events repository whose integer value is passed to each PlannerEvent as the
 * current-user-visit flag; it is found by this fixed name, not through a configurable mapping like
 * the other event columns.
 */
private static final String IS_CURRENT_USER_VISIT_COLUMN = "IsCurrentUserVisit"; //$NON-NLS-1$
/**
 * Supplied at construction; here it is read only to decide whether week numbers are displayed.
 */
private final IControlProperties _controlProperties;
/**
 * Planner manager element received through SetBindEntity; getComponentData reports it only when it
 * implements IPlannerManagerProperties.
 */
private IEntityElement _contextEntityElement;
/**
 * Optional callback taken from the bound entity; it is invoked after events and column styles are
 * rebuilt and before the adapter is refreshed.
 */
private OnRefresh _onRefresh;
/**
 * Set when refresh is called before children are initialized, so that afterInitializeChildren runs
 * the refresh later.
 */
private boolean _shouldBeRefreshedAfterInitializeChildren;
private boolean _childrenInitialized;
/**
 * Data of the most recent refresh call; a deferred refresh uses this, so only the last of several
 * early calls takes effect.
 */
private EntityData _refreshData;
/**
 * Guards initializeColumnsAndDataSource so refresh runs it at most once; setDataSource sets it
 * before supplying its own data source.
 */
private boolean _columnsAndDataSourceInitialize;
/**
 * Created lazily; holds the formula columns collected during column setup and evaluates them after
 * each data source load.
 */
private FormulaColumnManager formulaColumnManager;

public ComponentPlannerViewMediator(IControlProperties controlProperties) {
	_controlProperties = controlProperties;
}

@Override
public void afterInitializeChildren() throws Exception {
	super.afterInitializeChildren();
	// The flag is set after the superclass step, so from here on refresh runs immediately instead
	// of deferring.
	_childrenInitialized = true;

	if (_shouldBeRefreshedAfterInitializeChildren) {
		//usunięcie oczekujących akcji odświeżenia, odświeżenie jest wykonywane poniżej
		List<ObservationRelation> waitingActions = getComponent().getWaitingActions();
		// Only Refresh actions are removed, through the iterator so the list can change while
		// being walked; queued actions of other types stay in place.
		ListIterator<ObservationRelation> observationRelationListIterator = waitingActions.listIterator();
		while (observationRelationListIterator.hasNext()) {
			ObservationRelation obserwationRelation = observationRelationListIterator.next();
			Action action = obserwationRelation.getAction();
			if (action.getActionTypeId() == ActionType.Refresh.getValue()) {
				observationRelationListIterator.remove();
			}
		}
		// Runs the deferred refresh once, with the data stored by the latest early refresh call.
		refresh(_refreshData);
	}
}

@Override
public void doAction(Action action, EntityData data) throws Exception {
	PlannerView control = getControl();
	// doCommonAction returns true when it has handled the action itself; only otherwise is the
	// planner-specific switch below used.
	if (!doCommonAction(action, data)) {
		switch (ActionType.getType(action.getActionTypeId())) {
		case Refresh:
			refresh(data);
			break;
		case Filtered:
			control.filter();
			break;
		case SetBindEntity:
			setBindEntity(data);
			break;
		case SetDataSource:
			setDataSource(data);
			break;
		case SetFiltersMap:
			setFiltersMap(data);
			break;
		case SetSortCriteria:
			setSortCriteria(data);
			break;
		default:
			// Any action type not listed above ends in an exception with a translated message.
			throw new Exception(Dictionary.getInstance().translate("301d6b48-5f28-429f-a220-27601cbe32b3", "Podana akcja nie jest obsługiwana.", ContextType.Error)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}


@Override
public EntityData getComponentData() {
	// Builds a snapshot of the planner state: the bound planner manager element, the data source,
	// a copy of the current filters and the sort criteria.
	EntityData result = new EntityData();

	if (_contextEntityElement instanceof IPlannerManagerProperties) {
		Entity plannerEntity = EntityType.PlannerManager.getEntity();
		result.addEntityElement(plannerEntity, (EntityElement) _contextEntityElement);
	}

	Entity entity = EntityType.ListProperties.getEntity();
	EntityField field = new EntityField(entity, "DataSource"); //$NON-NLS-1$
	result.setValue(field, getControl().getDataSource());

	PlannerView plannerView = getControl();
	// pobranie wartości ustawionych filtrów
	EntityField currentFiltersField = new EntityField(entity, "CurrentFilters"); //$NON-NLS-1$
	Map<String, Map<FilterOperation, FilterValue>> filterMap = plannerView.getFilterMap();
	if ((filterMap != null) && (!filterMap.isEmpty())) {
		// The outer map is copied in key order, but each per-column map of operations and values
		// is the same object the control holds.
		Map<String, Map<FilterOperation, FilterValue>> filterMapCopy = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();
		for (Map.Entry<String, Map<FilterOperation, FilterValue>> item : filterMap.entrySet()) {
			String columnMapping = item.getKey();
			Map<FilterOperation, FilterValue> value = item.getValue();
			filterMapCopy.put(columnMapping, value);
		}
		result.setValue(currentFiltersField, filterMapCopy);
	}

	// pobranie kryteriow sortowania
	EntityField sortCriteriaField = new EntityField(entity, "SortCriteria"); //$NON-NLS-1$
	String sortMapping = plannerView.getSortMapping();
	SortDirection sortDirection = plannerView.getSortDirection();
	boolean isGrouping = plannerView.isGrouping();
	// Sort criteria are stored only when both a mapping and a direction are set; the grouping flag
	// on its own is never saved.
	if ((sortMapping != null) && (sortDirection != null)) {
		SortCriteria sortCriteria = new SortCriteria(sortMapping, sortDirection, isGrouping);
		result.setValue(sortCriteriaField, sortCriteria);
	}

	return result;
}

/**
 * Casts the inherited control field, so this mediator works only with a PlannerView control.
 */
public PlannerView getControl() {
	return (PlannerView) _control;
}

/**
 * Registers SetFiltersMap and SetSortCriteria as only-last action types, applies the week-number
 * setting, wires every control event to the component and checks that the properties are column
 * properties before attaching the back handler and layout.
 */
@Override
public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
	((Component) getComponent()).addOnlyLastActionTypeId(ActionType.SetFiltersMap.getValue());
	((Component) getComponent()).addOnlyLastActionTypeId(ActionType.SetSortCriteria.getValue());

	PlannerView control = getControl();
	setCanSetTitle(true);

	control.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());
	initialize();

	// Becoming visible triggers a reload check, so data changed elsewhere is picked up when the
	// window reappears.
	control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {

		@Override
		public void windowVisibilityChanged(boolean value) throws Exception {
			if (value) {
				checkRefreshManager();
			}
		}
	});

	// This handler and those after it only forward the control event as the matching observable
	// action; positions and cell coordinates are not passed on.
	control.setOnRefresh(new OnRefresh() {

		@Override
		public void refresh() throws Exception {
			passActionToComponent(ObservableActionType.Refresh);
		}
	});

	control.setOnRowSelected(new OnItemClicked() {

		@Override
		public void itemClicked(int position) throws Exception {
			passActionToComponent(ObservableActionType.SelectedRow);
		}
	});

	control.setOnLongItemClicked(new OnItemClicked() {

		@Override
		public void itemClicked(int position) throws Exception {
			passActionToComponent(ObservableActionType.LongClick);
		}
	});

	control.setOnItemClicked(new OnItemClicked() {

		@Override
		public void itemClicked(int position) throws Exception {
			passActionToComponent(ObservableActionType.Selected);
		}
	});

	control.setOnFiltered(new OnFiltered() {

		@Override
		public void filtered() throws Exception {
			passActionToComponent(ObservableActionType.Filtered);
		}
	});

	control.setOnApplyFilter(new OnApplyFilter() {

		@Override
		public void applyFilter() throws Exception {
			passActionToComponent(ObservableActionType.ApplyClick);
		}
	});

	control.setOnSorted(new OnSorted() {

		@Override
		public void sorted() throws Exception {
			passActionToComponent(ObservableActionType.Sorted);
		}
	});

	control.setOnColumnSelected(new OnItemClicked() {

		@Override
		public void itemClicked(int position) throws Exception {
			passActionToComponent(ObservableActionType.SelectedColumn);
		}
	});

	control.setOnLongColumnClicked(new OnItemClicked() {

		@Override
		public void itemClicked(int position) throws Exception {
			passActionToComponent(ObservableActionType.ColumnHeaderLongClick);
		}
	});

	control.setOnCellClicked(new OnCellClicked() {

		@Override
		public void cellClicked(int row, int column) throws Exception {
			passActionToComponent(ObservableActionType.CellClick);
		}
	});

	// After every load of the control's data source, rules, formulas and permission checks are
	// applied to it.
	control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {

		@Override
		public void afterDataSourceLoaded() throws Exception {
			afterControlDataSourceLoaded();
		}
	});

	control.setOnPlannerPeriodViewTypeChanged(new OnPlannerPeriodViewTypeChanged() {

		@Override
		public void onPeriodViewTypeChanged(int periodViewTypeValue) throws Exception {
			handlePlannerPeriodViewTypeChanged(periodViewTypeValue);
		}
	});

	// Column setup later casts _properties to ComponentColumnProperties, so a missing value or any
	// other type is rejected here with a LibraryException.
	if (_properties == null) {
		throw new LibraryException(Dictionary.getInstance().translate("e793fb46-42a6-4e28-9325-74ed72197310", "Musisz podać kolumny dla planera.", ContextType.Error)); //$NON-NLS-1$ //$NON-NLS-2$
	} else {
		if (!(_properties instanceof ComponentColumnProperties)) {
			throw new LibraryException(Dictionary.getInstance().translate("3d031eaf-3779-425d-96c8-87649ef48bca", "Właściwości dla planera muszą być typu kolumnowego.", ContextType.Error)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	// The back handler is attached to the hosting activity before layout properties are applied.
	attachBackClickListener();
	setLayoutProperties(controlContainer, layoutData);
}

@Override
public void setObjectProperty(int attributeId, String value) throws Exception {
	// Common attributes are handled by setControlProperty; only when it returns false does the
	// planner switch run, and attributes it does not list are ignored by the empty default.
	Attribute attribute = Attribute.getType(attributeId);
	if (!setControlProperty(attribute, value)) {
		PlannerView control = getControl();
		switch (attribute) {
		case BeginRangeDate:
			Date beginRangeDate = DateFormatter.getInstance().parseDate(value);
			control.setBeginRangeDate(beginRangeDate);
			break;

		case EndRangeDate:
			Date endRangeDate = DateFormatter.getInstance().parseDate(value);
			control.setEndRangeDate(endRangeDate);
			break;

		case PlannerEventsRepositoryId:
			// Integer.valueOf throws NumberFormatException for text that is not a number; the same
			// applies to every numeric attribute below.
			Integer repositoryId = Integer.valueOf(value);
			control.setPlannerEventsRepositoryId(repositoryId);
			break;

		case EventIconIdColumnMapping:
			control.setEventIconIdColumnMapping(value);
			break;

		case RowIdColumnMapping:
			control.setRowIdColumnMapping(value);
			break;

		case ColumnIdColumnMapping:
			control.setColumnIdColumnMapping(value);
			break;

		case PlannerColumnStyleRepositoryId:
			control.setPlannerColumnStyleRepositoryId(Integer.valueOf(value));
			break;

		case ColumnStyleStartDateColumnMapping:
			control.setColumnStyleStartDateColumnMapping(value);
			break;

		case ColumnStyleEndDateColumnMapping:
			control.setColumnStyleEndDateColumnMapping(value);
			break;

		case ColumnStyleIdColumnMapping:
			control.setColumnStyleIdColumnMapping(value);
			break;

		case Title:
			setTitle(value);
			break;

		case GroupByMapping:
			control.setGroupBy(value);
			break;

		case ColumnLayoutColumnMapping:
			control.setColumnLayoutColumnMapping(value);
			break;

		case HideSortFilterMenu:
			// Two formats are accepted with the same sense: "1" and "true" hide the menu, and "0"
			// and "false" show it. Any other text throws NumberFormatException.
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) { //$NON-NLS-1$//$NON-NLS-2$
				control.hideSortFilterMenu(Integer.valueOf(value).intValue() == 1);
			} else {
				control.hideSortFilterMenu(Boolean.valueOf(value));
			}
			break;

		case DisableQuickSearch:
			boolean disableQuickSearch = BooleanTools.getBooleanValue(value);
			control.setDisableQuickSearch(disableQuickSearch);
			break;

		case IsReadOnly:
			boolean isReadOnly = BooleanTools.getBooleanValue(value);
			control.setReadOnly(isReadOnly);
			break;

		case RowStyleMapping:
			control.setRowStyleMapping(value);
			break;

		case Expanded:
			boolean isExpanded = BooleanTools.getBooleanValue(value);
			control.setIsHeaderColumnExpanded(isExpanded);
			break;

		case HidePlannerConfigurationMenu:
			boolean isHide = BooleanTools.getBooleanValue(value);
			// The attribute says hide, the control takes visible, so the value is inverted: "true"
			// makes the configuration menu invisible.
			control.setConfigurationMenuItemVisible(!isHide);
			break;

		case ShowPlannerHeaderTextForNullDate:
			control.setPlannerHeaderTextForNullDate(value);
			break;

		case ShowMonths:
			boolean showMonths = BooleanTools.getBooleanValue(value);
			control.setShowMonths(showMonths);
			break;

		case ShowPlannerSummaryRow:
			// A null value or "0" hides the summary row and any other integer shows it; for
			// example "2" shows it, while non-numeric text throws.
			control.setShowSummaryRow(value != null && Integer.valueOf(value) != 0);
			break;

		case PlannerSummaryRowTitle:
			control.setSummaryRowTitle(value);
			break;

		case ShowListRecordsCount:
			boolean showRecordsCount = BooleanTools.getBooleanValue(value);
			control.setShowListRecordsCount(showRecordsCount);
			break;

		case DefaultPlannerPeriodViewType:
			int intDefaultValue = Integer.valueOf(value);
			// The number is mapped to a period view type through PlannerPeriodViewType.getType.
			PlannerPeriodViewType defaultPlannerPeriodViewType = PlannerPeriodViewType.getType(intDefaultValue);
			control.setPlannerPeriodViewType(defaultPlannerPeriodViewType);
			break;
		
		case AvailablePlannerPeriodViewTypes:
			// Comma-separated numbers such as "1,3" replace the whole available list;
			// Integer.valueOf does not trim, so "1, 3" or an empty value throws
			// NumberFormatException after the list has already been cleared.
			String[] availablePlanePlannerPeriodViewTypes = value.split(","); //$NON-NLS-1$
			control.clearAvailablePlannerPeriodViewTypes();
			
			for (String periodViewType : availablePlanePlannerPeriodViewTypes) {
				int intAvailableValue = Integer.valueOf(periodViewType);
				PlannerPeriodViewType availablePlannerPeriodViewType = PlannerPeriodViewType.getType(intAvailableValue);
				control.addAvailablePlannerPeriodViewTypes(availablePlannerPeriodViewType);
			}			
			break;
			
		case WeeklyPlannerPeriodViewTypePresentation:
			int intWeeklyPresentationValue = Integer.valueOf(value);
			control.setWeeklyPlannerPeriodViewPresentation(intWeeklyPresentationValue);
			break;
			
		case QuickBusinessFilterPanelVisibility:
			boolean panelVisible = BooleanTools.getBooleanValue(value);
			control.setQuickBusinessFilterPanelVisible(panelVisible);
			break;
			
		default:
		}
	}
}

/**
 * Called when the user switches the period view type; it writes the new period into the data
 * source context, rebuilds columns, reloads events and styles, and refreshes the adapter.
 */
protected void handlePlannerPeriodViewTypeChanged(int periodViewTypeValue) throws Exception {
	PlannerView planner = getControl();

	EntityData contextData = planner.getDataSource().getContextData();
	IPlannerManagerProperties properties = planner.getPlannerManagerProperties();

	// The properties must hold the new type first, because the begin and end dates of the current
	// period are read from them right after.
	properties.setPlannerPeriodViewType(periodViewTypeValue);

	Entity periodEntity = EntityType.Period.getEntity();
	// Updating the context data makes the event and style repositories below load for the new
	// period.
	contextData.setValue(periodEntity, "StartDate", properties.getBeginDateForCurrentPeriod()); //$NON-NLS-1$
	contextData.setValue(periodEntity, "EndDate", properties.getEndDateForCurrentPeriod()); //$NON-NLS-1$

	// Stays -1 when there is no component or container; that value is passed on to getColumnsData.
	int containerBaseViewId = -1;
	IComponent component = getComponent();
	if (component != null) {
		IContainer container = component.getContainer();
		if (container != null) {
			containerBaseViewId = container.getContainerBaseViewId();
		}
	}

	ComponentColumnProperties componentMultiRowListObjectProperties = (ComponentColumnProperties) _properties;
	ColumnsData columnsData = componentMultiRowListObjectProperties.getColumnsData(containerBaseViewId);

	// Columns the user has no permission for are removed before the collection reaches the
	// control.
	if (_onAddComponentColumnCollection != null) {
		_onAddComponentColumnCollection.removeColumnsWithoutPermission(columnsData);
	}

	planner.addColumnCollection(columnsData);

	refreshEvents(contextData, planner);
	refreshColumnStyles(contextData, planner);

	// The adapter receives the column collection after styles are set, so it shows the new styles.
	planner.getPlannerAdapter().refreshColumnDataCollection(planner.getPlannerColumnCollection());

	if (_onRefresh != null) {
		_onRefresh.refresh();
	}

	planner.refreshAdapter();
}

/**
 * Order matters: rules are applied first, then formula columns are evaluated, then the data source
 * is validated against permissions.
 */
private void afterControlDataSourceLoaded() throws Exception {
	PlannerView control = getControl();

	IDataSource dataSource = control.getDataSource();
	RuleApplier.ApplyRuleOnDataSourceWithContextEntity(dataSource, this);

	// Created here as well, so evaluation works whether the load happens before or after column
	// setup.
	if (formulaColumnManager == null) {
		formulaColumnManager = new FormulaColumnManager();
	}
	formulaColumnManager.evaluateRule(dataSource);

	EntityElementPermissionManager.getCurrentPermissionExecutor().validateDataSource(dataSource);
}

private void attachBackClickListener() {
	final PlannerView control = getControl();
	final Context context = control.getContext();
	// The control's context must be an IActivity; any other context fails with a
	// ClassCastException.
	IActivity activity = (IActivity) context;

	activity.setOnBackButtonPressed(new OnBackButtonPressed() {

		@Override
		public boolean pressed() throws Exception {
			// The control's own back handler is asked first; when it does not consume the press,
			// the component takes it only if it has a command for BackClick, and true tells the
			// activity the press was handled.
			boolean result = false;
			OnBackButtonPressed listBackButtonPressed = control.getOnBackButtonPressed();
			if (listBackButtonPressed != null) {
				result = listBackButtonPressed.pressed();
			}
			if (!result) {
				IComponent component = getComponent();
				result = component.isCommandForAction(ObservableActionType.BackClick.getValue());
				if (result) {
					passActionToComponent(ObservableActionType.BackClick);
				}
			}
			return result;
		}
	});
}

private void checkRefreshManager() throws Exception {
	IComponent component = getComponent();
	// Nothing happens unless RefreshManager reports that this component needs a reload.
	if (RefreshManager.getInstance().componentNeedsReload(component)) {
		PlannerView planner = getControl();
		// Context data and filters are read before refreshWithOldContextData, so the same context
		// is used for events and styles and the filters can be applied again afterwards.
		EntityData contextData = planner.getDataSource().getContextData();
		Map<String, Map<FilterOperation, FilterValue>> filterMap = planner.getFilterMap();
		planner.refreshWithOldContextData();

		refreshEvents(contextData, planner);
		refreshColumnStyles(contextData, planner);

		planner.getPlannerAdapter().refreshColumnDataCollection(planner.getPlannerColumnCollection());

		if (_onRefresh != null) {
			_onRefresh.refresh();
		}

		// The saved filters are copied, given to the quick filter and used to filter the data
		// source; with no filters the adapter is only refreshed.
		Map<String, Map<FilterOperation, FilterValue>> filterSpecification = new HashMap<String, Map<FilterOperation, FilterValue>>();
		filterSpecification.putAll(filterMap);
		planner.applyQuickFilterValue(filterSpecification);

		if (!filterSpecification.isEmpty()) {
			planner.filterDataSource(filterSpecification);
		} else {
			planner.refreshAdapter();
		}

		// The custom extension is told about the reload as if a Refresh action had run, with a
		// null action.
		IComponentCustomExtension componentCustomExtension = component.getComponentCustomExtension();
		if (componentCustomExtension != null) {
			componentCustomExtension.afterAction(null, ActionType.Refresh.getValue());
		}
	}
}

// zwraca datę z wyzerowaną częścią czasu
private Date clearTime(Calendar calendar, Date date) {
	// The caller's Calendar is reused and its time overwritten. For example 14:35:12.250 becomes
	// 00:00:00.000 on the same day, in the calendar's default time zone, so dates can be matched
	// by day.
	calendar.setTime(date);
	calendar.set(Calendar.HOUR_OF_DAY, 0);
	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);

	return new Date(calendar.getTime());
}

private void doAutobinding(EntityData data) throws Exception {
	// Sends an AutoBinding action carrying the given data to each component in the container whose
	// autobinding flag is set; no container or no component map means nothing is sent.
	IContainer container = getComponent().getContainer();
	if (container != null) {
		Map<Integer, IComponent> components = container.getComponents();
		if (components != null) {
			// A single Action instance is shared by all receiving components.
			Action action = new Action(ActionType.AutoBinding.getValue());
			for (Iterator<Map.Entry<Integer, IComponent>> iterator = components.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Integer, IComponent> element = iterator.next();
				IComponent component = element.getValue();
				if (component.isAutobinding()) {
					component.doAction(action, data);
				}
			}
		}
	}
}

/**
 * Sets up columns for the container's base view, collects formula columns, and gives the control
 * either the given data source or one built from the column layout.
 */
private void initializeColumnsAndDataSource(IDataSource dataSource) throws Exception {
	PlannerView control = getControl();
	int containerBaseViewId = -1;
	IComponent component = getComponent();
	if (component != null) {
		IContainer container = component.getContainer();
		if (container != null) {
			containerBaseViewId = container.getContainerBaseViewId();
		}
	}

	ComponentColumnProperties componentMultiRowListObjectProperties = (ComponentColumnProperties) _properties;
	ColumnsData columnsData = componentMultiRowListObjectProperties.getColumnsData(containerBaseViewId);

	if (_onAddComponentColumnCollection != null) {
		_onAddComponentColumnCollection.removeColumnsWithoutPermission(columnsData);
	}

	control.addColumnCollection(columnsData);

	if (formulaColumnManager == null) {
		formulaColumnManager = new FormulaColumnManager();
	}

	Collection<IColumnInfo> columnInfoList = columnsData.getColumnColumnInfoList();
	// The list is cleared before refilling, so a repeated setup does not register formula columns
	// twice.
	formulaColumnManager.clearFormulaColumnList();
	for (IColumnInfo columnData : columnInfoList) {
		ColumnAttributes columnAttributes = columnData.getColumnAttributes();
		if (columnAttributes != null) {
			// Only columns whose attributes carry a ColumnFormula entry become formula columns.
			if (columnAttributes.getAttribute(ColumnAttributeType.ColumnFormula.getValue()) != null) {
				formulaColumnManager.addFormulaColumns(columnData);
			}
		}
	}

	// With no data source supplied, one is created from the layout definition id and the sort and
	// filter specifications of the columns; if none is created, the control keeps what it had.
	if (dataSource == null) {
		Integer componentColumnLayoutDefinitionId = columnsData.getComponentColumnLayoutDefinitionId();
		List<SortSpecification> sortSpecification = columnsData.getSortSpecification();
		List<FilterSpecification> filterSpecification = columnsData.getFilterSpecification();
		final IDataSource newDataSource = createDataSource(componentColumnLayoutDefinitionId, sortSpecification, filterSpecification);

		if (newDataSource != null)
			control.setDataSource(newDataSource);
	} else {
		control.setDataSource(dataSource);
	}
}

private void refresh(EntityData data) throws Exception {
	// Stored even when deferred, so afterInitializeChildren replays the latest data.
	_refreshData = data;
	if (_childrenInitialized) {
		_shouldBeRefreshedAfterInitializeChildren = false;
		PlannerView control = getControl();

		IPlannerManagerProperties properties = control.getPlannerManagerProperties();
		// The properties take the control's current period type before any period dates are read
		// from them.
		properties.setPlannerPeriodViewType(control.getPlannerPeriodViewType().getValue());

		Entity periodEntity = EntityType.Period.getEntity();
		// Dates in the data replace the control's range only when present, and the data then
		// receives the control's values. Example: data with StartDate only keeps the control's end
		// date and gets EndDate filled in from the control.
		Date startDate = (Date) data.getValue(periodEntity, "StartDate"); //$NON-NLS-1$
		Date endDate = (Date) data.getValue(periodEntity, "EndDate"); //$NON-NLS-1$

		if (startDate != null) {
			control.setBeginRangeDate(startDate);
		}
		data.setValue(periodEntity, "StartDate", control.getBeginRangeDate()); //$NON-NLS-1$

		if (endDate != null) {
			control.setEndRangeDate(endDate);
		}
		data.setValue(periodEntity, "EndDate", control.getEndRangeDate()); //$NON-NLS-1$

		// Nothing is loaded until both range dates are known; the refresh is then only recorded,
		// not repeated.
		if ((control.getBeginRangeDate() != null) && (control.getEndRangeDate() != null)) {
			// The first complete refresh sets up columns and a data source built from the column
			// layout.
			if (!_columnsAndDataSourceInitialize) {
				_columnsAndDataSourceInitialize = true;
				initializeColumnsAndDataSource(null);
			}

			control.refresh(data);

			if (control.isRefreshOnFillTableCellAfterAdapterSet()) {
				control.refreshOnFillTableCell();
			}

			// Events and styles are rebuilt after the control refresh, and the adapter gets the
			// columns only after styles are set.
			refreshEvents(data, control);
			refreshColumnStyles(data, control);
			control.getPlannerAdapter().refreshColumnDataCollection(control.getPlannerColumnCollection());

			if (_onRefresh != null) {
				_onRefresh.refresh();
			}

			control.refreshAdapter();
		}
	} else {
		_shouldBeRefreshedAfterInitializeChildren = true;
	}
}

/**
 * Loads the column style repository with the given context data and assigns style ids to planner
 * columns; nothing happens when no repository id is set.
 */
private void refreshColumnStyles(EntityData data, PlannerView control) throws Exception {
	Integer plannerColumnStyleRepositoryId = control.getPlannerColumnStyleRepositoryId();
	if (plannerColumnStyleRepositoryId != null) {
		RepositoryIdentity repositoryId = new RepositoryIdentity(plannerColumnStyleRepositoryId);
		DataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
		dataSource.setContextData(data);
		dataSource.load();

		Calendar calendar = new GregorianCalendar();
		List<PlannerColumn> plannerColumnCollection = control.getPlannerColumnCollection();

		DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
		if (dataRowCollection != null) {
			String columnStyleIdColumnMapping = control.getColumnStyleIdColumnMapping();
			int columnStyleIdColumnIndex = dataRowCollection.getColumnIndex(columnStyleIdColumnMapping);

			String columnStyleStartDateColumnMapping = control.getColumnStyleStartDateColumnMapping();
			int columnStyleStartDateColumnIndex = dataRowCollection.getColumnIndex(columnStyleStartDateColumnMapping);

			String columnStyleEndDateColumnMapping = control.getColumnStyleEndDateColumnMapping();
			int columnStyleEndDateColumnIndex = dataRowCollection.getColumnIndex(columnStyleEndDateColumnMapping);

			// Styles are applied only when both the start and end date columns are found in the
			// loaded rows.
			if ((columnStyleStartDateColumnIndex > -1) && (columnStyleEndDateColumnIndex > -1)) {
				for (DataRow row : dataRowCollection) {
					Integer styleId = row.getValueAsInt(columnStyleIdColumnIndex);

					// Rows without a style id are skipped; bounds are reduced to whole days before
					// comparing.
					if (styleId != null) {
						Date startDate = row.getValueAsDate(columnStyleStartDateColumnIndex);
						Date endDate = row.getValueAsDate(columnStyleEndDateColumnIndex);

						if (startDate != null) {
							startDate = clearTime(calendar, startDate);
						}
						if (endDate != null) {
							endDate = clearTime(calendar, endDate);
						}

						PlannerPeriodViewType plannerPeriodViewType = control.getPlannerPeriodViewType();
						for (Iterator<PlannerColumn> iterator = plannerColumnCollection.iterator(); iterator.hasNext();) {
							PlannerColumn column = iterator.next();

							// In the daily view a column takes the style when its start date lies
							// within the row's inclusive range, a null bound counting as open, and
							// the lowest id wins: with 5 assigned, a row with 3 replaces it and a
							// later 7 does not.
							if (plannerPeriodViewType == PlannerPeriodViewType.Daily) {
								Integer columnStyle = column.getStyle();
								if ((columnStyle == null) || (columnStyle > styleId)) {

									Date date = column.getStartDate();
									if (((startDate == null) || (date.compareTo(startDate) >= 0)) && ((endDate == null) || (date.compareTo(endDate) <= 0))) {
										column.setStyle(styleId);
									}
								}
							} else {
								// Outside the daily view every column's style is reset to null for
								// each styled row.
								column.setStyle(null);
							}
						}
					}
				}
			}
		}
	}
}

private void refreshEvents(EntityData data, PlannerView control) throws Exception {
	// Events are cleared first, so without a repository id or period dates the planner ends up
	// with no events.
	control.clearEventCollection();

	Integer plannerEventsRepositoryId = control.getPlannerEventsRepositoryId();
	if (plannerEventsRepositoryId != null) {
		//Repozytorium
		RepositoryIdentity repositoryId = new RepositoryIdentity(plannerEventsRepositoryId);
		DataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
		dataSource.setContextData(data);
		dataSource.load();

		IPlannerManagerProperties properties = control.getPlannerManagerProperties();
		Date beginRangeDate = properties.getBeginDateForCurrentPeriod();
		Date endRangeDate = properties.getEndDateForCurrentPeriod();

		DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
		// Events are built only when the load returned rows and the current period has both dates.
		if ((dataRowCollection != null) && (beginRangeDate != null) && (endRangeDate != null)) {
			//Kolumna z id komórki planera <=> dnia w planerze
			String columnIdColumnMapping = control.getColumnIdColumnMapping();
			int columnIdColumnIndex = dataRowCollection.getColumnIndex(columnIdColumnMapping);

			//Kolumna z id wiersza planera
			String rowIdColumnMapping = control.getRowIdColumnMapping();
			int rowIdColumnIndex = dataRowCollection.getColumnIndex(rowIdColumnMapping);

			// check if current user visit
			int isCurrentUserVisitIndex = dataRowCollection.getColumnIndex(IS_CURRENT_USER_VISIT_COLUMN);

			//Kolumna z id ikony
			String eventIconIdColumnMapping = control.getEventIconIdColumnMapping();
			int eventIconIdColumnIndex = dataRowCollection.getColumnIndex(eventIconIdColumnMapping);

			Calendar calendar = new GregorianCalendar();

			// Keyed by row id and day with the time cleared, so several rows for the same planner
			// row and day become one event. Example: row 12 at 09:00 with icon 4 and at 15:00 with
			// icon 7 give one event with icon 7.
			Map<Pair<Integer, Date>, PlannerEvent> eventCollection = new HashMap<Pair<Integer, Date>, PlannerEvent>();

			for (DataRow row : dataRowCollection) {
				Integer rowId = row.getValueAsInt(rowIdColumnIndex);
				// Rows lacking a row id or a date are skipped.
				if (rowId != null) {
					Date columnId = row.getValueAsDate(columnIdColumnIndex);
					if (columnId != null) {
						columnId = clearTime(calendar, columnId);

						Pair<Integer, Date> key = Pair.create(rowId, columnId);
						Integer eventIconId = row.getValueAsInt(eventIconIdColumnIndex);
						Integer isCurrentUserVisit = row.getValueAsInt(isCurrentUserVisitIndex);

						if (!eventCollection.containsKey(key)) {
							PlannerEvent plannerEvent = new PlannerEvent(rowId, columnId, eventIconId, isCurrentUserVisit);
							eventCollection.put(key, plannerEvent);
						} else {
							// A later row for the same key overwrites the icon and the visit flag
							// of the existing event.
							PlannerEvent plannerEvent = eventCollection.get(key);
							plannerEvent.setIconId(eventIconId);
							plannerEvent.setIsCurrentUserVisit(isCurrentUserVisit);
						}
					}
				}
			}

			// The whole collection is handed to the control in one call.
			control.addAllEvents(eventCollection);
		}
	}
}

private void setBindEntity(EntityData data) throws Exception {
	// Only the first PlannerManager element of the data is used; each callback interface it
	// implements is registered with the control or kept here.
	IEntityElement entityElement = data.getFirstElement(EntityType.PlannerManager.getEntity());
	PlannerView control = (PlannerView) _control;
	if (entityElement != null) {
		_contextEntityElement = entityElement;
		if (entityElement instanceof OnFillTableCell) {
			control.setOnFillTableCell((OnFillTableCell) entityElement);
		}

		if (entityElement instanceof OnPlannerSelectionChanged) {
			control.setOnSelectionChanged((OnPlannerSelectionChanged) entityElement);
		}

		if (entityElement instanceof OnSetDataSource) {
			control.setOnSetDataSource((OnSetDataSource) entityElement);
		}

		if (entityElement instanceof IPlannerManagerProperties) {
			control.setProperties((IPlannerManagerProperties) entityElement);
		}

		if (entityElement instanceof OnRefresh) {
			_onRefresh = (OnRefresh) entityElement;
		}

		// Autobinding receives data that contains only this element.
		EntityData tmpData = new EntityData();
		tmpData.addEntityElement(entityElement.getEntity(), (EntityElement) entityElement);
		doAutobinding(tmpData);

		getComponent().getContainer().setContextEntity(entityElement);
	}

	// zapisywanie aktualnych danych w okienku
	IContainer container = getComponent().getContainer();
	IComponent containerComponent = container.getContainerComponent();
	EntityData staticComponentData = containerComponent.getStaticComponentData();
	if (staticComponentData != null && entityElement != null) {
		Entity entity = entityElement.getEntity();
		IEntityElement firstElement = staticComponentData.getFirstElement(entity);
		if (firstElement == null) {
			staticComponentData.addEntityElement(entity, (EntityElement) entityElement);
		}
	}
}

private void setDataSource(EntityData entityData) throws Exception {
	Entity entity = EntityType.ListProperties.getEntity();
	EntityField dataSourceField = new EntityField(entity, "DataSource"); //$NON-NLS-1$
	IDataSource dataSource = (IDataSource) entityData.getValue(dataSourceField);

	// A null data source is ignored. Otherwise the one-time flag is set so refresh does not build
	// a second data source, and the same data then drives the refresh.
	if (dataSource != null) {
		_columnsAndDataSourceInitialize = true;
		initializeColumnsAndDataSource(dataSource);
		refresh(entityData);
	}
}

private void setFiltersMap(EntityData entityData) throws Exception {
	Entity entity = EntityType.ListProperties.getEntity();
	EntityField currentFiltersField = new EntityField(entity, "CurrentFilters"); //$NON-NLS-1$
	// The CurrentFilters value of ListProperties is passed to the control as it is, including
	// null.
	Map<String, Map<FilterOperation, FilterValue>> filterMap = (Map<String, Map<FilterOperation, FilterValue>>) entityData.getValue(currentFiltersField);
	((PlannerView) _control).setFilterMap(filterMap);
}

private void setSortCriteria(EntityData entityData) throws Exception {
	Entity entity = EntityType.ListProperties.getEntity();
	EntityField sortCriteriaField = new EntityField(entity, "SortCriteria"); //$NON-NLS-1$
	// The SortCriteria value of ListProperties, which getComponentData writes, is applied to the
	// control.
	SortCriteria sortCriteria = (SortCriteria) entityData.getValue(sortCriteriaField);
	((PlannerView) _control).setSortCriteria(sortCriteria);
}
}
