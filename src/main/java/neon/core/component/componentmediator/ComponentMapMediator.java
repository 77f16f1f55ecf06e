/*
 * Connects a map control with the component framework in both directions: component actions are
 * run against the map, and map events go back to the component as observable actions. Actions that
 * arrive before the map reports it is initialized are queued and replayed from the map's
 * initialization callback. initialize wires the map callbacks, relays the back button and builds
 * the map's data source from the component's column data. getComponentData packs map state,
 * selection, dates and a data source of visible or selected rows into an EntityData. Requests to
 * open a container are shown in a popup on the map.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import zallatia.common.ApplicationContext;
import zallatia.common.BooleanTools;
import zallatia.common.ColumnsData;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterSpecification;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.LayoutData;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.maps.IClusterItem;
import zallatia.controls.maps.ITouchMapView;
import zallatia.controls.maps.MapViewType;
import zallatia.controls.maps.OnMapInitialized;
import zallatia.controls.menu.MenuItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.comparator.BigDecimalComparator;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;
import neon.core.rules.RuleApplier;

/**
 * Works on the inherited _control, which must be an ITouchMapView, and on the inherited
 * _properties, which must be ComponentColumnProperties, because both are cast without checks.
 */
public class ComponentMapMediator extends ComponentContainerOpenerMediator {

    /**
     * Each entry is a two-element array holding the Action at index 0 and its EntityData at index
     * 1, which is the layout executeCachedActions reads back.
     */
    private LinkedList<Object[]> _actionsCache;
    /**
     * True only while the apply-filter callback forwards RefreshMap; while it is set,
     * getComponentData leaves the DataSource field out of the data it builds.
     */
    private boolean _needReloadDataSource;
    /**
     * Set at the end of the first full run of initializeMapProperties; later Refresh actions skip
     * the one-time setup and only write route visibility back.
     */
    private boolean _wasInitialize;
    /**
     * Supplies the RAO enabled flag read in initialize and the suggestions importance threshold
     * written on every Refresh and RefreshMap.
     */
    private final IControlProperties _controlProperties;

    /**
     * Entity ids used only to build EntityField keys; the reading and writing sides of
     * getComponentData and initializeMapProperties must use the same ids.
     */
    private static final int ActivitySelectionEntityId = 148;
    private static final int NearbyClientsEntityId = -196;
    private static final int AppUserEntityId = 67;
    private static final int PartyRoleEntityId = 33;
    private static final int ManyActivityDefinitionEntityId = 259;

    /**
     * Written to MultiplicityIndex: MultiTaskId when the map is multi-choice without a long click,
     * OneTaskId in every other case.
     */
    private static final Integer OneTaskId = 1;
    private static final Integer MultiTaskId = 2;


    public ComponentMapMediator(IControlProperties controlProperties) {
        _actionsCache = new LinkedList<Object[]>();
        _controlProperties = controlProperties;
    }

    /**
     * Because the decision depends on map.isInitialized, an unsupported action sent early fails
     * only on replay, inside the initialization callback, where its exception goes to
     * ExceptionHandler instead of back to the caller.
     */
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception {
        ITouchMapView map = getControl();
        if (!map.isInitialized()) {
            // actions arriving before the map is ready are replayed once it initializes
            Object[] cachedAction = new Object[]{action, entityData};
            _actionsCache.add(cachedAction);
        } else {
            processAction(map, action, entityData);
        }
    }

    /**
     * Asks for column data with base view id -1, while initialize passes the container's base view
     * id; getColumnCollection builds the filter columns from this call.
     */
    public ColumnsData getColumnsData() {
        ComponentColumnProperties compProp = (ComponentColumnProperties) _properties;
        ColumnsData tmpColumnsData = compProp.getColumnsData(-1);

        return tmpColumnsData;
    }

    /**
     * Builds a new EntityData snapshot on each call from the current control state; nothing here
     * is cached between calls.
     */
    @Override
    public EntityData getComponentData() {
        ITouchMapView control = getControl();

        MapViewType mapViewType = control.getMapViewType();

        boolean isMapInEditMode;
        // Only the Review view type counts as read-only; every other type, Normal and Multichoice
        // included, reports IsEditMode as 1.
        if (mapViewType.equals(MapViewType.Review))
            isMapInEditMode = false;
        else
            isMapInEditMode = true;

        EntityData entityData = new EntityData();

        Entity containerPropertiesEntity = EntityType.ContainerProperties.getEntity();
        EntityField isEditModeField = new EntityField(containerPropertiesEntity, "IsEditMode");
        entityData.setValue(isEditModeField, isMapInEditMode ? 1 : 0);

        Entity activitySelectionEntity = new Entity(ActivitySelectionEntityId);
        EntityField multiplicityIndexField = new EntityField(activitySelectionEntity, "MultiplicityIndex");
        // For example, multi-choice with no long click gives 2; a long click or a single-choice
        // map gives 1.
        entityData.setValue(multiplicityIndexField, control.isMultiChoice() && !control.isLongClick() ? MultiTaskId : OneTaskId);

        Entity nearbyClientsEntity = new Entity(NearbyClientsEntityId);
        EntityField selectedPartyRoleCountField = new EntityField(nearbyClientsEntity, "SelectedPartyRoleCount");
        int selectedItems = control.getSelectedItemCount();
        // In Multichoice view without a long click the count is overwritten with 2, so one
        // actually selected item is still reported as 2.
        if (control.getMapViewType() == MapViewType.Multichoice && !control.isLongClick())
            selectedItems = 2;
        entityData.setValue(selectedPartyRoleCountField, selectedItems);

        Entity manyActivityRoleEntity = new Entity(ManyActivityDefinitionEntityId);
        EntityField partyRoleIdsField = new EntityField(manyActivityRoleEntity, "PartyRoleIds");
        List<Integer> selectedItemsIds = control.getPartyRoleIds();
        entityData.setValue(partyRoleIdsField, selectedItemsIds);

        // Skipped while an apply-filter refresh is in progress, so the component then gets no
        // DataSource value from this snapshot.
        if (!_needReloadDataSource) {
            Entity listEntity = EntityType.ListProperties.getEntity();
            EntityField dataSourceField = new EntityField(listEntity, "DataSource");
            IDataSource orginalDataSource = getDataSource();

            // getDataSource returns null when the map has no visible rows or row collection, or
            // when building the copy failed; the field is then set to null.
            if (orginalDataSource != null) {
                // The ids the map reports are marked as selected on the data source returned by
                // getDataSource, matched against its Id column.
                if (selectedItemsIds != null) {
                    List<Object> idValuesList = new ArrayList<Object>(selectedItemsIds);
                    orginalDataSource.setSelectedIdItems(idValuesList, "Id");
                }
            }

            entityData.setValue(dataSourceField, orginalDataSource);
        }

        EntityField weekModeOnField = new EntityField(nearbyClientsEntity, "WeekModeOn");
        entityData.setValue(weekModeOnField, control.getWeekModeOn());

        // Same field that initializeMapProperties reads as the user context party role on the
        // first Refresh.
        Entity appUserEntity = new Entity(AppUserEntityId);
        EntityField userContextPartyRoleField = new EntityField(appUserEntity, "Id");
        entityData.setValue(userContextPartyRoleField, control.getUserContextPartyRoleId());


        // Period dates are the ones initializeMapProperties defaulted to the current week when
        // they were missing.
        Entity dateTimeEntity = EntityType.Period.getEntity();
        EntityField weekModeStartDateField = new EntityField(dateTimeEntity, "StartDate");
        entityData.setValue(weekModeStartDateField, control.getStartDate());
        EntityField weekModeEndDateField = new EntityField(dateTimeEntity, "EndDate");
        entityData.setValue(weekModeEndDateField, control.getEndDate());

        return entityData;
    }

    @Override
    public Object getObject() {
        return _control;
    }

    @Override
    public void setObject(Object object) {
        // The cast is only to IControl, but getControl later casts to ITouchMapView, so the object
        // given here must implement that interface.
        _control = (IControl) object;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        final ITouchMapView control = getControl();
        // The RAO flag is set before the base initialize and the menu and layer setup that follow.
        control.setRAOEnabled(_controlProperties.isRAOEnabled());
        initialize();

        control.initializeMenu();
        control.refreshLayers();

        // Runs when the map becomes ready and replays queued actions in arrival order; any failure
        // goes to ExceptionHandler instead of propagating into the map.
        control.setOnMapInitialized(new OnMapInitialized() {
            @Override
            public void initialized() {
                try {
                    executeCachedActions();
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        control.setOnRefresh(new OnRefresh() {
            @Override
            public void refresh() throws Exception {
                passActionToComponent(ObservableActionType.Refresh);
            }
        });

        control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {
            @Override
            public void afterDataSourceLoaded() throws Exception {
                afterControlDataSourceLoaded();
            }
        });

        control.setOnRefreshMap(new OnRefresh() {
            @Override
            public void refresh() throws Exception {
                passActionToComponent(ObservableActionType.RefreshMap);
            }
        });

        // Stores whether this action button press was a long click; checkRefreshManager reads it
        // later to decide whether to keep the selection.
        control.setOnActionButtonClicked(new OnItemClicked() {
            @Override
            public void itemClicked(int position) throws Exception {
                passActionToComponent(ObservableActionType.ActionButtonClick);
                control.setLastActionLongClick(control.isLongClick());
            }
        });

        control.setOnMultiActivityAddButtonClicked(new OnItemClicked() {
            @Override
            public void itemClicked(int position) throws Exception {
                passActionToComponent(ObservableActionType.MapMultiActivityAddButtonClick);
            }
        });

        control.setOnActivitiesButtonClicked(new OnItemClicked() {
            @Override
            public void itemClicked(int position) throws Exception {
                passActionToComponent(ObservableActionType.ActivitiesClickedOnMap);
            }
        });

        control.setOnNearbyClientsButtonClicked(new OnItemClicked() {
            @Override
            public void itemClicked(int position) throws Exception {
                passActionToComponent(ObservableActionType.NearbyClientsClickedOnMap);
            }
        });

        // The flag is raised only for the duration of the forwarded RefreshMap; finally resets it
        // even when the component throws.
        control.setOnApplyFilter(new OnApplyFilter() {
            @Override
            public void applyFilter() throws Exception {
                _needReloadDataSource = true;
                try {
                    passActionToComponent(ObservableActionType.RefreshMap);
                } finally {
                    _needReloadDataSource = false;
                }
            }
        });

        // A refresh check runs only when the window becomes visible; hiding it does nothing.
        control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
        {
            @Override
            public void windowVisibilityChanged(boolean windowVisible) throws Exception
            {
                if (windowVisible)
                    checkRefreshManager();
            }
        });

        attachBackClickListener();

        Context context = control.getContext();
        IActivity activity = (IActivity) context;
        // Allows at most four action bar menu buttons for this activity.
        activity.setMaxActionBarMenuButtons(4);

        Integer componentColumnLayoutDefinitionId = null;
        List<SortSpecification> sortSpecificationList = null;
        List<FilterSpecification> filterSpecificationList = null;

        // Stays -1 when there is no component or no container.
        int containerBaseViewId = -1;
        IComponent component = getComponent();
        if (component != null) {
            IContainer container = component.getContainer();
            if (container != null)
                containerBaseViewId = container.getContainerBaseViewId();
        }

        ComponentColumnProperties compProp = (ComponentColumnProperties) _properties;
        ColumnsData tmpColumnsData = compProp.getColumnsData(containerBaseViewId);

        // When no column data is found, all three stay null and createDataSource receives nulls.
        if (tmpColumnsData != null) {
            componentColumnLayoutDefinitionId = tmpColumnsData.getComponentColumnLayoutDefinitionId();
            sortSpecificationList = tmpColumnsData.getSortSpecification();
            filterSpecificationList = tmpColumnsData.getFilterSpecification();
        }

        IDataSource orginalDataSource = createDataSource(componentColumnLayoutDefinitionId, sortSpecificationList, filterSpecificationList);

        // A null data source leaves the control's current source in place.
        if (orginalDataSource != null) {
            control.setDataSource(orginalDataSource);
        }

        setLayoutProperties(controlContainer, layoutData);
        // Only columns the user may filter are passed, see getColumnCollection.
        control.setColumns(getColumnCollection());

    }

    /**
     * processAction accepts TechnicalAction without doing anything, so this only notifies the
     * component side.
     */
    public void invokeTechnicalAction() throws Exception {
        passActionToComponent(ObservableActionType.TechnicalAction);
    }

    /**
     * All three opening variants ignore the container and component ids and show the given view in
     * a popup on the map.
     */
    @Override
    public void openContainer(int containerId, int componentId, IControlContainer controlContainer) throws Exception {
        openContainerInMapPopup(controlContainer);
    }

    @Override
    public void openNewContainer(int containerId, int componentId, IControlContainer controlContainer) throws Exception {
        openContainerInMapPopup(controlContainer);
    }

    @Override
    public void openNewContainerAndDuplicate(int containerId, int componentId, IControlContainer controlContainer) throws Exception {
        openContainerInMapPopup(controlContainer);
    }

    /**
     * First removes every Id found in the passed list's data source from the map's selection, then
     * adds the given ids; e.g. list rows 5, 6, 7 and ids [6] leave 5 and 7 unselected and 6
     * selected. A null ids list only removes.
     */
    public void saveSelectedItems(List<Integer> ids, EntityData entityData) throws Exception {

        ITouchMapView map = getControl();
        DataSource mapDS = (DataSource) map.getDataSource();

        DataSource dataSource = (DataSource) entityData.getValue(EntityType.ListProperties.getEntity(), "DataSource");
        DataRowCollection drc = dataSource.getDataRowCollection();
        int colInd = drc.getColumnIndex("Id");

        for (DataRow row : drc) {
            Integer v = row.getValueAsInt(colInd);
            mapDS.deleteSelectedIdItem(v, "Id");
        }

        if (ids != null) {
            List<Object> idValuesList = new ArrayList<Object>(ids);
            mapDS.addSelectedIdItems(idValuesList, "Id");
        }

        // The map is told the selection changed and the multi-choice list is marked closed after
        // the data source is updated.
        map.getMapControl().notifySelectionChanged();
        map.setMultichoiceListOpened(false);

    }

    @Override
    public void setObjectProperty(int attribute, String value) throws Exception {
        Attribute type = Attribute.getType(attribute);

        // The base handler gets the first try; only attributes it does not handle reach the
        // switch, and a null value is ignored.
        if (!setControlProperty(type, value)) {
            ITouchMapView control = getControl();

            if (value != null) {
                switch (type) {
                    case Title:
                    case TextValue: {
                        setHeaderText(value);
                        break;
                    }
                    case StartPointLatitude: {
                        // Float.parseFloat throws NumberFormatException for text that is not a
                        // number, so a malformed coordinate stops the property update.
                        Float latitude = Float.parseFloat(value);
                        control.setStartPointLatitude(latitude);
                        break;
                    }
                    case StartPointLongitude: {
                        Float longitude = Float.parseFloat(value);
                        control.setStartPointLongitude(longitude);
                        break;
                    }
                    case IsPartyStartingPoint: {
                        control.setIsPartyStartingPoint(BooleanTools.getBooleanValue(value));
                        break;
                    }
                    case IconInActionBar: {
                        // The value is parsed as an integer drawable identifier; nothing happens
                        // when the activity has no action bar.
                        ActionBar actionBar = getActivity().getActionBar();
                        if (actionBar != null) {
                            IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
                            int identyfikator = Integer.parseInt(value);
                            Drawable actionBarIco = getDrawable(identyfikator);
                            actionBarCustomView.setIcoImage(actionBarIco);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the rules to the map's data source each time the control reports it has loaded.
     */
    private void afterControlDataSourceLoaded() throws Exception {
        ITouchMapView mapView = getControl();
        IDataSource dataSource = mapView.getDataSource();

        RuleApplier.ApplyRuleOnDataSource(dataSource, this);
    }

    /**
     * Registers a relay with second argument 0 that forwards back presses to whichever handler the
     * map holds at press time, returning false when the map has none.
     */
    private void attachBackClickListener() {
        final ITouchMapView control = getControl();
        Context context = control.getContext();
        IActivity activity = (IActivity) context;

        if (activity != null) {
            activity.setOnBackButtonPressed(new OnBackButtonPressed() {
                @Override
                public boolean pressed() throws Exception {
                    boolean result = false;

                    OnBackButtonPressed backButtonPressed = control.getOnBackButtonPressed();
                    if (backButtonPressed != null)
                        result = backButtonPressed.pressed();

                    return result;
                }
            }, 0);
        }
    }

    /**
     * Asks RefreshManager whether this component needs a reload; if so, refreshes the map with no
     * data and then tells the component's object mediator a RefreshManager refresh happened.
     */
    private void checkRefreshManager() throws Exception {

        IComponent component = getComponent();
        boolean reolad = RefreshManager.getInstance().componentNeedsReload(component);

        if (reolad) {
            ITouchMapView map = getControl();

            // The multi-choice selection is cleared and the view reset to Normal only when neither
            // the current nor the last action button press was a long click.
            if (map.isMultiChoice() && !map.isLongClick() && !map.isLastActionLongClick()) {
                map.getDataSource().clearSelectedItems();
                map.setMapViewType(MapViewType.Normal);
            }
            map.refresh(null);

            component.getComponentObjectMediator().passRefreshManagerRefreshAction();
        }
    }

    /**
     * Replays entries in the order doAction queued them, using the same processAction path as live
     * actions.
     */
    private void executeCachedActions() throws Exception {
        ITouchMapView map = getControl();
        Iterator<Object[]> iter = _actionsCache.iterator();

        while (iter.hasNext()) {
            Object[] cachedData = iter.next();
            Action action = (Action) cachedData[0];
            EntityData entityData = (EntityData) cachedData[1];

            processAction(map, action, entityData);
        }
    }

    /**
     * Keeps only columns whose canUserFilter is true; for example, three columns with one
     * filterable give a one-element list.
     */
    private List<IColumnInfo> getColumnCollection() {
        List<IColumnInfo> columns = new ArrayList<IColumnInfo>();
        ColumnsData columnsData = getColumnsData();
        Collection<IColumnInfo> colInfoList = columnsData.getColumnColumnInfoList();

        for (IColumnInfo column : colInfoList) {
            boolean canUserFilter = column.canUserFilter();

            if (canUserFilter)
                columns.add(column);
        }

        return columns;
    }

    /**
     * Builds a new DataSource over part of the map's source. Selected rows come from the source's
     * selection, replaced by the rows of the selected cluster marker when there is one. During an
     * action button click with selected rows, those rows are used; otherwise the visible rows are
     * used.
     */
    private IDataSource getDataSource() {
        IDataSource result = null;
        ITouchMapView map = getControl();
        DataSource source = (DataSource) map.getDataSource();
        List<DataRow> sourceRowList = map.getVisibleRows();

        DataRowCollection rowCollection = source.getDataRowCollection();
        List<DataRow> selectedItems = source.getSelectedItems();
        IClusterItem clusterMarker = map.getSelectedClusterForMarker();
        if (clusterMarker != null)
            selectedItems = clusterMarker.getDataRowCollection();

        // Without visible rows or a row collection the result stays null.
        if (sourceRowList != null && rowCollection != null) {
            if (selectedItems != null && map.isActionButtonClick()) {
                try {
                    result = new DataSource(source, selectedItems);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            } else {
                try {
                    if (!sourceRowList.isEmpty()) {
                        int col = rowCollection.getColumnIndex("Distance");
                        BigDecimalComparator bigDecimalComparator = new BigDecimalComparator(SortDirection.Ascending, col);
                        // Sorts the list from getVisibleRows ascending by the Distance column in
                        // place, e.g. 3.2, 0.5, 1.1 becomes 0.5, 1.1, 3.2.
                        Collections.sort(sourceRowList, bigDecimalComparator);
                    }
                    result = new DataSource(source, sourceRowList);
                } catch (Exception ex) {
                    // Any failure while building is handed to ExceptionHandler and the method
                    // returns null.
                    ExceptionHandler.handleException(ex);
                }
            }

        }

        return result;
    }

    private ITouchMapView getControl() {
        return (ITouchMapView) _control;
    }

    /**
     * Always writes the RAO threshold into data first, and a failure there is handled without
     * stopping the rest. The first call configures the control from data; each later call only
     * writes the control's route visibility back.
     */
    private void initializeMapProperties(EntityData data) throws Exception {
        ITouchMapView control = getControl();

        Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();
        EntityField RAOSuggestionsImportanceTresholdField = new EntityField(nearbyClientsEntity, "RAOSuggestionsImportanceTreshold");
        try {
            Integer treshold = _controlProperties.getRAOSuggestionsImportanceTreshold();
            data.setValue(RAOSuggestionsImportanceTresholdField, treshold);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

        if (!_wasInitialize) {
            Entity periodEntity = EntityType.Period.getEntity();
            Date calculationDate = (Date) data.getValue(nearbyClientsEntity, "CommunicationMinDate");
            Integer UIHideNearbyClientsLayer = (Integer) data.getValue(nearbyClientsEntity, "UIHideNearbyClientsLayer");
            Integer UIHideSuggestedClientsLayer = (Integer) data.getValue(nearbyClientsEntity, "UIHideSuggestedClientsLayer");
            Integer defaultPartyRoleId = (Integer) data.getValue(new Entity(PartyRoleEntityId), "Id");

            Integer showNoAddressWarringValue = (Integer) data.getValue(nearbyClientsEntity, "UIShowNoAddressWarring");
            // Only the value 1 turns the warning on; null or any other number leaves it off, and
            // the same rule applies to IsFromList and UIIsFromPlanerCell.
            boolean showNoAddressWarring = showNoAddressWarringValue != null && showNoAddressWarringValue == 1;

            Integer isFromListValue = (Integer) data.getValue(nearbyClientsEntity, "IsFromList");
            boolean isFromList = isFromListValue != null && isFromListValue == 1;

            Integer userContextPartyRoleId = (Integer) data.getValue(new Entity(AppUserEntityId), "Id");
            Boolean weekModeOnValue = (Boolean) data.getValue(nearbyClientsEntity, "WeekModeOn");
            Date startDate = (Date) data.getValue(periodEntity, "StartDate");
            Date endDate = (Date) data.getValue(periodEntity, "EndDate");
            Integer uiIsFromPlannerCell = (Integer) data.getValue(nearbyClientsEntity, "UIIsFromPlanerCell");
            boolean isFromPlannerCell = uiIsFromPlannerCell != null && uiIsFromPlannerCell.equals(1);
            Boolean isRouteVisible = (Boolean) data.getValue(nearbyClientsEntity, "IsRouteVisible");
            // The route is visible unless the flag is explicitly false: null and true give true,
            // false gives false.
            isRouteVisible = !(isRouteVisible != null && !isRouteVisible);

            boolean weekModeOn = (weekModeOnValue != null) && (weekModeOnValue == true);
            Entity offerPresentationEntity = EntityType.OfferPresentationDefinition.getEntity();
            boolean isOfferPresentation = data.getValue(offerPresentationEntity, "OfferPresentationDefinitionId") != null;

            // A map opened from a list with no minimum communication date uses the current date.
            if (isFromList && calculationDate == null)
                calculationDate = new Date();

            // Falls back to the application user id when no user context party role was given.
            if (userContextPartyRoleId == null)
                userContextPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            control.setIsPartyStartingPoint(false);
            control.setCalculationDate(calculationDate);

            // PartyRoleContextList is a comma-separated id string; empty pieces are skipped, so
            // "12,,15" gives [12, 15]. Integer.valueOf throws on pieces with spaces or letters.
            Object partyRoleContextListObj = data.getValue(nearbyClientsEntity, "PartyRoleContextList");
            List<Integer> selectedPartyRoleList = new ArrayList<Integer>();

            if (partyRoleContextListObj != null) {
                String str = (String) partyRoleContextListObj;
                String[] ids = str.split(",");
                for (String id : ids)
                    if (!id.isEmpty())
                        selectedPartyRoleList.add(Integer.valueOf(id));
            }

            // The default party role is appended after the context ids, and duplicates are not
            // removed.
            if (defaultPartyRoleId != null)
                selectedPartyRoleList.add(defaultPartyRoleId);

            // Missing dates default to the bounds of the current week.
            if (startDate == null)
                startDate = Date.getWeekBeginDate(null);
            if (endDate == null)
                endDate = Date.getWeekEndDate(null);

            control.setContextClientPartyRoleList(selectedPartyRoleList);
            control.setRouteVisible(isRouteVisible);
            control.setShowNoAddressWarring(showNoAddressWarring);
            control.setUserContextPartyRoleId(userContextPartyRoleId);
            control.setIsList(isFromList);
            control.setWeekModeOn(weekModeOn);
            control.setStartDate(startDate);
            control.setEndDate(endDate);
            control.setFromPlannerCell(isFromPlannerCell);
            control.setIsFromOfferPresentation(isOfferPresentation);

            // A single context client id is set only when the list holds exactly one id.
            if (selectedPartyRoleList.size() == 1) {
                control.setContextClientPartyRoleId(selectedPartyRoleList.get(0));
            }

            // Week mode uses view mode 2; otherwise mode 1 with the calculation date, or the
            // current date when no calculation date is known.
            if (weekModeOn)
                control.setMapViewMode(2);
            else {
                control.setMapViewMode(1);
                Date date = DateCalculator.getCurrentDate();

                if (calculationDate != null)
                    date = calculationDate;

                control.setCalculationDate(date);
            }

            // Called after all setters above so the control sees the complete configuration.
            control.afterDataSet();

            MenuItem multichoiceMenu = control.getMultichoiceMenu();
            if (multichoiceMenu != null) {
                // Multi-choice is disabled on a user-context map.
                multichoiceMenu.setEnabled(!control.isUserContextMap());
            }

            // A hide flag of 1 hides the layer, any other number shows it, and null leaves the
            // layer as it is.
            if (UIHideNearbyClientsLayer != null) {
                control.showNearbyClientsLayer(UIHideNearbyClientsLayer != 1);
            }

            if (UIHideSuggestedClientsLayer != null) {
                control.showSuggestedClientsLayer(UIHideSuggestedClientsLayer != 1);
            }
            // Set only at the end, so an exception earlier in setup makes the next Refresh run the
            // whole setup again.
            _wasInitialize = true;
        } else {
            // Later refreshes report the control's current route visibility back into the action
            // data.
            data.setValue(nearbyClientsEntity, "IsRouteVisible", control.isRouteVisible());
        }
    }

    /**
     * Does nothing for null data; otherwise writes the RAO threshold, then sets data source and
     * starting point from data, the data source even when it is null.
     */
    private void loadMapProperties(EntityData data) throws Exception {

        if (data != null) {
            ITouchMapView control = getControl();

            Entity locationEntity = EntityType.Location.getEntity();
            Entity nearbyClientsEntity = EntityType.NearbyClients.getEntity();
            Entity listEntity = EntityType.ListProperties.getEntity();

            EntityField RAOSuggestionsImportanceTresholdField = new EntityField(nearbyClientsEntity, "RAOSuggestionsImportanceTreshold");
            try {
                Integer treshold = _controlProperties.getRAOSuggestionsImportanceTreshold();
                data.setValue(RAOSuggestionsImportanceTresholdField, treshold);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }

            Integer presentationType = (Integer) data.getValue(nearbyClientsEntity, "PresentationType");
            String latitudeStr = (String) data.getValue(locationEntity, "Latitude");
            // A missing string gives a null coordinate; text that is not a number throws
            // NumberFormatException.
            Float latitude = latitudeStr == null ? null : Float.parseFloat(latitudeStr);
            String longitudeStr = (String) data.getValue(locationEntity, "Longitude");
            Float longitude = longitudeStr == null ? null : Float.parseFloat(longitudeStr);
            IDataSource dataSource = (IDataSource) data.getValue(listEntity, "DataSource");
            // Only PresentationType 1 makes the party the starting point; null or any other value
            // does not.
            boolean partyStartingPoint = presentationType != null && presentationType == 1;

            control.setDataSource(dataSource);
            control.setStartPointLatitude(latitude);
            control.setStartPointLongitude(longitude);
            control.setIsPartyStartingPoint(partyStartingPoint);
        }

    }

    private void openContainerInMapPopup(IControlContainer controlContainer) throws Exception {
        // The container must be a View, since it is cast without a check.
        View view = (View) controlContainer;
        ITouchMapView map = getControl();
        map.openViewInPopup(view);
    }

    /**
     * doCommonAction runs first; the switch sees only actions it did not handle. Refresh
     * configures the map from the data and then refreshes it, RefreshMap reloads data source and
     * starting point, OptimalizeRoute is delegated, TechnicalAction does nothing, and every other
     * type throws with a dictionary-translated error message.
     */
    private void processAction(ITouchMapView map, Action action, EntityData entityData) throws Exception {
        if (!doCommonAction(action, entityData)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                case Refresh:
                    initializeMapProperties(entityData);
                    map.refresh(entityData);
                    break;
                case RefreshMap:
                    refreshMap(entityData);
                    break;
                case OptimalizeRoute:
                    map.optimalizeRoute();
                    break;
                case TechnicalAction:
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("e7937e7e-a009-4808-8e70-70340f519ef9", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    private void refreshMap(EntityData entityData) throws Exception {
        ITouchMapView control = getControl();
        // Properties are loaded before the redraw so the map draws with the new data source and
        // starting point.
        loadMapProperties(entityData);
        control.refreshMap();
    }

    private void setHeaderText(String title) throws Exception {
        // Throws if the mediator has no component or the component has no container, since neither
        // is checked here.
        IContainer container = getComponent().getContainer();
        IContainerWindow containerWindow = container.getContainerWindow();
        containerWindow.setWindowTitle(title);
    }

}
