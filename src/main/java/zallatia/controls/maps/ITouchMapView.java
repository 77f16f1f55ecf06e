/*
 * Declares the contract of a map screen control. Getters expose its state: selection and
 * multi-choice, date range and week mode, route data, data source, map control and filter items.
 * Setters register callbacks from the events package and push context values in. Commands load,
 * filter, refresh and redraw map layers and the route. Only signatures are fixed here, so the
 * order of calls is up to the callers. Many commands declare throws Exception, which callers must
 * handle.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.location.Location;
import android.view.View;

import zallatia.common.Date;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.entity.EntityData;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import com.google.android.m4b.maps.model.LatLng;

import java.util.List;

/**
 * Query methods come first, then listener setters, then state setters mixed with commands that act
 * on the map.
 */
public interface ITouchMapView {
    Context getContext();
    boolean isInitialized();
    boolean isMultiChoice();
    boolean isMultichoiceListOpened();
    boolean getWeekModeOn();
    Integer getContextClientPartyRoleId();
    boolean isClientContextFilter();
    boolean isCurrentLocationStart();
    boolean isFirstUserLocationChangeHandled();
    boolean isLastActionLongClick();
    boolean isLongClick();
    /**
     * These dates use zallatia.common.Date, not java.util.Date. The calculation date is set on its
     * own through setCalculationDate, apart from the start/end range.
     */
    Date getCalculationDate();
    Date getStartDate();
    Date getEndDate();
    List<WeekDay> getDaysOfWeek();
    /**
     * Cached route points are plain Google LatLng positions, while getOrderedRouteElements returns
     * MapRouteElement objects.
     */
    List<LatLng> getCachedRoutePoints();
    MapAdapter getAdapter();
    MenuItem getActivitiesMenuItem();
    List<Integer> getPartyRoleIds();
    MenuItem getMultichoiceMenu();
    IClusterItem getSelectedClusterForMarker();
    int getSelectedItemCount();
    MenuItem getNearbyClientsMenuItem();
    boolean isActionButtonClick();
    boolean isFromList();
    boolean isRouteChecked();
    boolean isRouteVisible();
    List<DataRow> getVisibleRows();
    boolean isBackgroundTaskPending();
    boolean isFromPlannerCell();
    boolean isPartyStartingPoint();
    IMapControl getMapControl();
    boolean isUserContextMap();
    Integer getUserContextPartyRoleId();
    MapViewType getMapViewType();
    int getSelectedPartyRoleCount();
    /**
     * The return type is a boxed Boolean that declares a checked Exception, so a caller that
     * unboxes it must handle both null and the exception. The matching setter takes a primitive.
     */
    Boolean isRAOEnabled() throws Exception;
    List<MapRouteElement> getOrderedRouteElements();
    IDataSource getDataSource();
    List<FilterDisplayItem> getBusinessFilterItems();
    OnBackButtonPressed getOnBackButtonPressed();
    boolean isOptimalizeButtonDisabledByParameter();
    void setOptimalizeButton(Button button);


    /**
     * Each setter below registers a single callback slot for one event of the view.
     */
    void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged onWindowVisibilityChanged);
    void setOnMultiActivityAddButtonClicked(OnItemClicked onMultichoiceButtonClicked);
    void setOnActivitiesButtonClicked(OnItemClicked onActionButtonClicked);
    void setOnNearbyClientsButtonClicked(OnItemClicked onNearbyClientsButtonClicked);
    void setOnActionButtonClicked(OnItemClicked onActionButtonClicked);
    void setOnRefresh(OnRefresh onRefresh);
    void setOnMyLocationChanged(OnMyLocationChanged onMyLocationChanged);
    void setOnMapRouteOptimalization(OnMapRouteOptimalization onMapRouteOptimalization);
    void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded onAfterDataSourceLoaded);
    void setOnRefreshMap(OnRefresh onRefresh);
    void setOnFiltered(OnFiltered onFiltered);
    void setOnApplyFilter(OnApplyFilter onApplyFilter);
    void setOnMapViewTypeChanged(OnMapViewTypeChanged onMapViewTypeChanged);

    void setIsList(boolean value);
    void setLongClick(boolean longClick);
    void setLastActionLongClick(boolean lastActionLongClick);
    void setColumns(List<IColumnInfo> value);
    void initializeMenu();
    boolean isSuggestedCustomerFilter();
    void setDataSource(IDataSource dataSource);
    void setOnMapInitialized(OnMapInitialized onMapInitialized);
    void setRouteVisible(boolean value);
    /**
     * Declared to throw Exception, like the other invoke/refresh/filter commands, so each call
     * site needs its own handling.
     */
    void openViewInPopup(View view) throws Exception;
    void invokeMultiActivityAddButtonClicked() throws Exception;
    void invokeGeocode();
    void afterDataSet();
    void invokeActionButtonClicked() throws Exception;
    void centerMap();
    void setWeekModeOn(boolean value);
    void setContextClientPartyRoleId(Integer contextClientPartyRoleId);
    void filterDataSource() throws Exception;
    void setContextClientPartyRoleList(List<Integer> clientPartyRoleList);
    void setRAOEnabled(boolean value);
    void reloadLayers(boolean force);
    void refreshLayers();
    /**
     * Latitude and longitude are set through separate boxed Float setters, so a start point or
     * card client position needs both calls to be complete.
     */
    void setStartPointLatitude(Float startPointLatitude);
    void setStartPointLongitude(Float startPointLongitude);
    void setClientFromCardLatitude(Float clientFromCardLatitude);
    void setClientFromCardLongitude(Float clientFromCardLongitude);
    void setCalculationDate(Date calculationDate);
    void setOnMultiSelectionChanged(OnSelectedChanged onMultiSelectionChanged);
    void setFirstUserLocationChangeHandled(boolean value);
    void setUserContextPartyRoleId(Integer userContextPartyRoleId);
    void setStartDate(Date startDate);
    void setEndDate(Date endDate);
    void setTabBarValueChanged(OnValueChanged tabBarValueChanged);
    void setBackgroundTaskPending(boolean backgroundTaskPending);
    void setMultichoiceListOpened(boolean multichoiceListOpened);
    void setFromPlannerCell(boolean value);
    void setMapViewType(MapViewType mapViewType);
    void replaceLocationData(Location location);
    void setIsPartyStartingPoint(boolean value);
    void refresh(EntityData entityData) throws Exception;
    /**
     * The view mode is passed as a raw int here, whereas setMapViewType takes the MapViewType
     * enum. Of the two int-based methods, only setMapViewMode declares Exception.
     */
    void changeMapViewMode(int type);
    void setMapViewMode(int type) throws Exception;
    void optimalizeRoute();
    void setIsFromOfferPresentation(boolean value);
    void setOptimalizeButtonDisabledByParameter(boolean disabled);
    void refreshMap() throws Exception;
    void stopUserLocationListener();
    void applyFilters() throws Exception;
    void setQuickSearchView(QuickSearchView quickSearchView);
    void setFilterView(FilterView filterView);
    void setShowNoAddressWarring(boolean value);
    /**
     * Both layer commands take the same handleNearbyClientsLayerChanged flag, which sets whether
     * the change of layer is also handled.
     */
    void showSuggestedClientsLayer(boolean handleNearbyClientsLayerChanged);
    void showNearbyClientsLayer(boolean handleNearbyClientsLayerChanged);
    /**
     * These three "only" checks report whether one particular filter is the sole one in effect.
     */
    boolean isOnlySuggestedCustomerFilter();
    boolean isOnlyNearbyClientsFilter();
    boolean isOnlyClientContexFilter();

}
