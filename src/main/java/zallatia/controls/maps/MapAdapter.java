/*
 * Turns the rows of a data source into map markers sorted into numbered cluster layers, plus
 * bounds for zooming and a numbered list of route stops. refreshAdapter empties the layers,
 * markers and cached route line, and then buildMapContent walks the filtered rows. For each row,
 * createMarker picks one layer from week mode, client-context membership, suggested status and
 * route flags. Icons come from getMarkerImage, which caches bitmaps by pin resource, or by
 * resource and selection state in multi-choice mode. Route stops get a running number drawn by
 * setupDigitDrawable. The data source's loaded callback filters the view and then runs a full
 * refresh, and the layer lookups rely on the layer ids that initializeLayerManagers registers.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.views.overlay.OverlayItem;

public class MapAdapter {
    //region Fields
    private final Context _context;
    /**
     * Supplies the mode flags read on every marker build (week mode, multi-choice, starting point,
     * route visible, suggested visible, opened from list) and the underlying IMapControl. A GMap
     * control means Google rendering; any other control means OSM rendering.
     */
    private final ITouchMapView _mapControl;
    /**
     * Party role ids whose rows count as client context, matched against each row's Id column.
     * When this is null, no row is client context.
     */
    private List<Integer> _contextClientPartyRoleList;
    private IDataSource _dataSource;
    /**
     * Holds the cluster layers keyed by layer id: the weekday ids -3369 to -3363, and 0 to 4 for
     * visits, suggested, nearby, other points and client context. It also holds the route points
     * and the marker-to-cluster lookup.
     */
    private final MapPointCollection _mapPointsCollection;
    /**
     * Selection overlays are loaded lazily on first use and then reused for every marker, both in
     * getMarkerImage and in updateClusterMarkerIcon.
     */
    private Bitmap _unsepectedBitmap;
    private Bitmap _selectedBitmap;
    private List<IClusterItem> _clientContextClusterList = new ArrayList<IClusterItem>();
    /**
     * Keyed by pin resource id only, so every row with the same pin shares one Bitmap instance.
     * Weekday pins are stored after the day abbreviation has been drawn on them.
     */
    private HashMap<Integer, Bitmap> _markerBitmapCache = new HashMap<>();
    /**
     * Keyed by pin resource and selection flag, so a pin drawn with the selected overlay and the
     * same pin drawn with the unselected overlay are cached separately.
     */
    private HashMap<Pair<Integer, Boolean>, Bitmap> _multichoiceMarkerBitmapCache = new HashMap<>();
    private Date _calculationDate;
    /**
     * The four bounds fields are rebuilt in buildMapContent only when their group got at least one
     * position, so a refresh with no such positions keeps the previous bounds.
     */
    private LatLngBounds _contexClientsBounds;
    private List<IClusterItem> _weekClientClusterList = new ArrayList<IClusterItem>();
    private List<DataRow> _geocodedPartyRoles;
    /**
     * The degree lengths are stored here and also forwarded to the distance service by their
     * setters.
     */
    private Float _latitudeDegreeLength;
    private Float _longitudeDegreeLength;
    /**
     * Passed into getMarkerImage, where it stops a pending visit from getting the in-progress pin.
     */
    private boolean _isFromOfferPresentation;
    /**
     * These paints are created on first use and then reused, so their text size is fixed by the
     * display scale at that moment.
     */
    private Paint _circlePaint;
    private Paint _multiselectPaint;
    private Paint _digitpaint;
    private Paint _dayNamePaint;
    private LatLngBounds _nearbyBounds;
    private MapType _mapType;
    /**
     * The start point counts only when both coordinates are set; each place that reads it checks
     * both for null.
     */
    private Float _startPointLatitude;
    private Float _startPointLongitude;
    private LatLngBounds _weekClientsBounds;
    private LatLngBounds _routeBounds;
    /**
     * Holds the Google polyline created by getRoute. refreshAdapter and clearRoute set it to null,
     * so the next getRoute call adds a fresh polyline.
     */
    private Object _route;
    private final DistanceService _distanceService;

    /**
     * Registered on the data source in the constructor, so each completed load reapplies the
     * view's filter first and then rebuilds every layer from the filtered rows.
     */
    private final IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {
        @Override
        public void loaded() throws Exception {
            _mapControl.filterDataSource();
            refreshAdapter();
        }
    };
    //endregion

    //region Getters And Setters
    public Context getContext() {
        return _context;
    }


    public List<Integer> getContextClientPartyRoleList() {
        return _contextClientPartyRoleList;
    }

    void setContextClientPartyRoleList(List<Integer> contextClientPartyRoleList) {
        _contextClientPartyRoleList = contextClientPartyRoleList;
    }

    public IDataSource getDataSource() {
        return _dataSource;
    }

    public void setDataSource(IDataSource dataSource) {
        _dataSource = dataSource;
    }


    public ITouchMapView getMapControl() {
        return _mapControl;
    }

    /**
     * Delegates to the point collection, which resolves the marker or overlay item at exactly
     * these coordinates.
     */
    public Object getMarkerAtLocation(double locationLatitude, double locationLongitude) {
        return _mapPointsCollection.getMarkerAtLocation(locationLatitude, locationLongitude);
    }

    /**
     * In party-starting-point mode the stop shows its plain status pin with no number. Otherwise
     * setupDigitDrawable numbers it, and that call may also add the stop to layer 0 and widen the
     * route bounds.
     */
    public BitmapDrawable getMarkerImage(final MapRouteElement mapRouteElement) throws Exception {

        BitmapDrawable drawable = null;
        if (_mapControl.isPartyStartingPoint())
            drawable = new BitmapDrawable(getMarkerImage(mapRouteElement._dataRow, null, _isFromOfferPresentation));
        else
            drawable = setupDigitDrawable(mapRouteElement);

        return drawable;
    }

    public List<MapRouteElement> getRoutePoints() {
        return _mapPointsCollection.getRoutePoints();
    }

    /**
     * A null list is ignored, so the previous route points stay in place.
     */
    void setRoutePoints(List<MapRouteElement> routePoints) {
        if (routePoints != null) {
            _mapPointsCollection.setRoutePoints(routePoints);
        }
    }

    public List<DataRow> getGeocodedPartyRoles() {
        return _geocodedPartyRoles;
    }

    void setGeocodedPartyRoles(List<DataRow> geocodedPartyRoles) {
        _geocodedPartyRoles = geocodedPartyRoles;
    }
    //endregion

    //region Constructors
    public MapAdapter(final Context context, final ITouchMapView mapControl, final IDataSource dataSource) {
        _context = context;
        _mapControl = mapControl;
        _dataSource = dataSource;
        // The map type is fixed at construction. updateMarker later uses it to decide whether a
        // marker is a Google Marker or an OSM OverlayItem.
        _mapType = MapType.GoogleMaps;
        if (!(_mapControl.getMapControl() instanceof GMap)) {
            _mapType =  MapType.OsmMaps;
        }
        // Prepares the Google maps library so that BitmapDescriptorFactory and related factories
        // can be used before a map is shown.
        MapsInitializer.initialize(_context);
        _distanceService = new DistanceService(this);
        _dataSource.setOnLoaded(_onLoaded);
        _mapPointsCollection = new MapPointCollection(_mapType);

    }
    //endregion

    //region Public Methods
    /**
     * Reinitializes data in adapter.
     * Resets data structures (clusters in layers), then fills them again (sorts them into structures).
     * Calculates map bounds and refreshes the map itself.
     */
    public void refreshAdapter() {
        if (_dataSource != null) {
            try {
                // Layer contents, cluster lists, markers and the route are all cleared before
                // rebuilding, so rows removed by the filter leave no stale markers behind.
                _mapPointsCollection.clearPoints();
                _mapPointsCollection.clearPointsInLayerManagers();
                _clientContextClusterList.clear();
                this._weekClientClusterList.clear();
                _mapPointsCollection.clearMarkers();
                _route = null;

                // With zero rows, buildMapContent is skipped and the layers stay empty, but the
                // home pin is still drawn below.
                int dataSourcePointsCount = _dataSource.getCount();
                if (dataSourcePointsCount > 0) {
                    final DataRowCollection filteredDataRows = _dataSource.getDataRowCollection();
                    if (filteredDataRows != null) {
                        buildMapContent(filteredDataRows);
                    }
                }
                // The home pin and the distance reset run only on Google maps, and they run after
                // the build so that the home point can widen route and nearby bounds that were
                // just computed.
                if (_mapControl.getMapControl() instanceof GMap) {
                    createHomePoint();
                    _distanceService.clearDistanceIfNeeded();
                }
            } catch (final Exception ex) {
                // Any failure while building is reported and swallowed, so rows processed before
                // the failure stay on the map.
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Maps Date.getDay() values 1 to 7 to the weekday ids -3363 to -3369. For example, getDay() 3
     * gives -3365. Any other value gives 1, which callers then test with isInWeekDays.
     */
    int checkMarkerType(Date plannedStart) {
        int commId = 1;
        int day = plannedStart.getDay();
        switch (day) {
            case 1:
                commId = -3363; //Monday
                break;

            case 2:
                commId = -3364; //Tuesday
                break;

            case 3:
                commId = -3365; //Wednesday
                break;

            case 4:
                commId = -3366; //Thursday
                break;

            case 5:
                commId = -3367; //Friday
                break;

            case 6:
                commId = -3368; //Saturday
                break;

            case 7:
                commId = -3369; //Sunday
                break;
        }
        return commId;
    }

    void clearRoute() {
        _route = null;
    }

    /**
     * Widens only bounds that already exist, then draws the home pin at the start point. Nothing
     * happens unless both start coordinates are set.
     */
    void createHomePoint() {
        if (_startPointLatitude != null && _startPointLongitude != null) {
            LatLng coordinates = new LatLng(_startPointLatitude, _startPointLongitude);

            if (_routeBounds != null) {
                _routeBounds = _routeBounds.including(coordinates);
            }
            if (_nearbyBounds != null) {
                _nearbyBounds = _nearbyBounds.including(coordinates);
            }

            _mapControl.getMapControl().drawMarker(_startPointLatitude, _startPointLongitude, MapSettings.HOME_PIN);
        }
    }

    Date getCalculationDate() {
        return _calculationDate;
    }

    void setCalculationDate(Date calculationDate) {
        this._calculationDate = calculationDate;
    }

    List<IClusterItem> getClientContextClusterList() {
        return _clientContextClusterList;
    }

    IClusterItem getClusterForMarker(final Marker marker) {
        return _mapPointsCollection.getClusterForMarker(marker);
    }

    IClusterItem getClusterForMarker(final OverlayItem item) {
        return _mapPointsCollection.getClusterForMarker(item);
    }

    LatLngBounds getContexClientsBounds() {
        return _contexClientsBounds;
    }

    MapPointCollection getMapPointsCollection() {
        return _mapPointsCollection;
    }

    /**
     * Chooses a pin resource for the row, then loads and caches the bitmap. When resId is
     * non-null, it replaces the status choice. In week mode, a planned start on a day shown by the
     * view turns the client type into that weekday id; a day that is not shown turns it into 0.
     */
    Bitmap getMarkerImage(final DataRow row, final Integer resId, final boolean isFromOfferPresentation) throws Exception {

        Integer visited = row.getValueAsInt("Visited");
        Boolean isVisitPending = row.getValueAsBoolean("IsVisitPending");
        Integer isSuggestedRAO = row.getValueAsInt("IsSuggestedRAO");
        Integer rowStyleId = row.getValueAsInt("RowStyleId");
        Integer id = row.getValueAsInt("Id");
        Integer isVisitCanceledVal = row.getValueAsInt("IsVisitCanceled");
        Boolean isVisitCanceled = isVisitCanceledVal != null && isVisitCanceledVal != 0;
        boolean isStartingPoint = _mapControl.isPartyStartingPoint();
        boolean isRouteVisible = _mapControl.isRouteVisible();
        Boolean isRAOvisible = _mapControl.isRAOEnabled();
        // Status pins (in progress, visited, rejected, default) are not used in
        // party-starting-point mode.
        boolean drawRoutePoints = isStartingPoint ? false : true;
        Date startDate = row.getValueAsDate("CommunicationPlannedStart");
        Integer clientType = row.getValueAsInt("ClientType");
        Bitmap _markerImage = null;
        int _communicationId = clientType == null ? 0 : clientType;
        int _visited = visited == null ? 0 : visited;

        if (startDate != null && _mapControl.getWeekModeOn()) {
            int _tempCommId = checkMarkerType(startDate);
            if (isInWeekDays(_tempCommId)) {
                _communicationId = _tempCommId;
            } else {
                _communicationId = 0;
            }
        }

        boolean isClientContext = false;
        boolean isNotAssignment = false;
        int markerImage = 0;

        if (_contextClientPartyRoleList != null) {
            if (_contextClientPartyRoleList.contains(id)) {
                isClientContext = true;
            }
        }

        if (rowStyleId != null) {
            if (rowStyleId.equals(1))
                isNotAssignment = true;
        }

        if (resId == null) {
            // Weekday ids take priority over every status. Inside this range each id maps to its
            // own day pin, so the nearby fallback in this chain is not reached.
            if (_communicationId >= -3369 && _communicationId <= -3363) {
                if (_communicationId == -3363) {
                    markerImage = MapSettings.MONDAY_MAP_PIN;
                } else if (_communicationId == -3364) {
                    markerImage = MapSettings.TUESDAY_MAP_PIN;
                } else if (_communicationId == -3365) {
                    markerImage = MapSettings.WEDNESDAY_MAP_PIN;
                } else if (_communicationId == -3366) {
                    markerImage = MapSettings.THURSDAY_MAP_PIN;
                } else if (_communicationId == -3367) {
                    markerImage = MapSettings.FRIDAY_MAP_PIN;
                } else if (_communicationId == -3368) {
                    markerImage = MapSettings.SATURDAY_MAP_PIN;
                } else if (_communicationId == -3369) {
                    markerImage = MapSettings.SUNDAY_MAP_PIN;
                } else
                    markerImage = MapSettings.NEARBY_PIN;
            } else if (isVisitPending != null && isVisitPending && drawRoutePoints && !isFromOfferPresentation && !isClientContext) {
                markerImage = MapSettings.IN_PROGRESS_VISIT_PIN;
            } else if (_visited == 1 && drawRoutePoints && !isClientContext) {
                markerImage = MapSettings.VISITED_PIN;
            } else if (isVisitCanceled && drawRoutePoints && !isClientContext) {
                markerImage = MapSettings.REJECTED_PIN;
            } else if (isSuggestedRAO == 1 && isRAOvisible && (_mapControl.isFromList() || !isClientContext)) {
                markerImage = MapSettings.RAO_SUGGESTED_PIN;
            } else if (isClientContext && isVisitPending && !_mapControl.isFromList() && isRouteVisible) {
                markerImage = MapSettings.CLIENT_CONTEXT_PIN;
            } else if (isClientContext || (isClientContext && isFromOfferPresentation)) {
                markerImage = MapSettings.CLIENT_CONTEXT_PIN;
            } else if (isNotAssignment) {
                markerImage = MapSettings.NOT_ASSIGNMENT;
            } else if (_communicationId == 1 && !isVisitCanceled && _visited != 1 && drawRoutePoints) {
                markerImage = MapSettings.DEFAULT_PIN;
            } else {
                markerImage = MapSettings.NEARBY_PIN;
            }
        } else {
            markerImage = resId;
        }

        // Multi-choice rendering does not apply to route clients or weekday pins. Those keep the
        // shared cached image handled in the else branch.
        if (_mapControl.isMultiChoice() && _communicationId != 1 && !(_communicationId >= -3369 && _communicationId <= -3363)) {
            // When the resource is -1, nothing is loaded and the method returns null.
            if (markerImage != -1) {
                boolean isSelected = false;
                // The row counts as selected when any selected item has the same Id. A row with a
                // null Id never matches.
                List<DataRow> selectedItems = _dataSource.getSelectedItems();

                Integer pointId = row.getValueAsInt("Id");
                for (DataRow selectedItem : selectedItems) {
                    Integer selectedId = selectedItem.getValueAsInt("Id");
                    if (selectedId != null && selectedId.equals(pointId)) {
                        isSelected = true;
                        break;
                    }
                }

                Pair<Integer, Boolean> key = new Pair<>(markerImage, isSelected);
                Bitmap bitmap = _multichoiceMarkerBitmapCache.get(key);
                if (bitmap == null) {
                    final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inMutable = true;
                    // On tablets the source density is set so that the pin is scaled to match the
                    // density that DisplayMeasure computes.
                    if (TabletScaleInfoProvider.getInstance().isTablet()) {
                        imageOptions.inDensity = DisplayMeasure.getInstance().calculateDensity(_context);
                    }
                    IMapControl mapControl = _mapControl.getMapControl();
                    bitmap = mapControl.getResourcesBitmap(markerImage, imageOptions);
                    if (bitmap != null) {
                        // The overlay drawn depends on whether this row is selected, not on how
                        // many rows are selected.
                        int markerImageRes = (!isSelected) ? MapSettings.MAP_MARKER_UNSELECTED : MapSettings.MAP_MARKER_SELECTED;
                        Bitmap selectionImage;
                        if (isSelected) {
                            if (_selectedBitmap == null) {
                                _selectedBitmap = mapControl.getResourcesBitmap(markerImageRes, null);
                            }
                            selectionImage = _selectedBitmap;
                        } else {
                            if (_unsepectedBitmap == null) {
                                _unsepectedBitmap = mapControl.getResourcesBitmap(markerImageRes, null);
                            }
                            selectionImage = _unsepectedBitmap;
                        }

                        // Draws into the bitmap that was just loaded, which was requested as
                        // mutable, and anchors the overlay in the bottom-right corner. For
                        // example, a 60x80 pin with a 20x20 overlay gets the overlay at (40, 60).
                        Canvas canvas = new Canvas(bitmap);
                        float xstart = canvas.getWidth() - selectionImage.getWidth();
                        float ystart = canvas.getHeight() - selectionImage.getHeight();
                        canvas.drawBitmap(selectionImage, xstart, ystart, null);
                        // Only successfully loaded bitmaps are cached, so a failed load is retried
                        // on the next call.
                        _multichoiceMarkerBitmapCache.put(key, bitmap);
                    }
                }
                _markerImage = bitmap;
            }
        } else {

            // The bitmap is loaded and decorated once per resource id; later rows with the same
            // pin reuse the cached instance.
            if (!_markerBitmapCache.containsKey(markerImage)) {
                final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                imageOptions.inMutable = true;
                if (TabletScaleInfoProvider.getInstance().isTablet()) {
                    imageOptions.inDensity = DisplayMeasure.getInstance().calculateDensity(_context);
                }
                Bitmap bitmapImage = _mapControl.getMapControl().getResourcesBitmap(markerImage, imageOptions);
                // Only weekday pins get the day abbreviation. drawDayOnMarker returns a new copy,
                // and the copy is what gets cached.
                if (_communicationId >= -3369 && _communicationId <= -3363) {
                    bitmapImage = drawDayOnMarker(bitmapImage, _communicationId);
                }
                _markerBitmapCache.put(markerImage, bitmapImage);
            }
            _markerImage = _markerBitmapCache.get(markerImage);

        }
        return _markerImage;
    }

    LatLngBounds getNearbyBounds() {
        return _nearbyBounds;
    }

    /**
     * On Google maps this lazily adds an empty polyline in the route colour. On OSM, or before the
     * GoogleMap exists, it returns null, and the next call tries again.
     */
    Object getRoute() {
        if ((_route == null) && (_mapControl.getMapControl() instanceof GMap)) {
            PolylineOptions options = new PolylineOptions();
            options.color(MapSettings.ROUTE_COLOR);
            GoogleMap map = ((GMap) _mapControl.getMapControl()).getMap();
            if (map != null) {
                _route = map.addPolyline(options);
            }
        }
        return _route;
    }

    LatLngBounds getRouteBounds() {
        return _routeBounds;
    }

    void setRouteBounds(LatLngBounds routeBounds) {
        this._routeBounds = routeBounds;
    }

    int getRoutePointsCount() {
        return getRoutePoints().size();
    }

    Float getStartPointLatitude() {
        return _startPointLatitude;
    }

    void setStartPointLatitude(Float startPointLatitude) {
        this._startPointLatitude = startPointLatitude;
    }

    Float getStartPointLongitude() {
        return _startPointLongitude;
    }

    void setStartPointLongitude(Float startPointLongitude) {
        this._startPointLongitude = startPointLongitude;
    }

    /**
     * Returns null unless both start coordinates are set.
     */
    LatLng getStartingPosition() {
        LatLng startPoint = null;
        if (_startPointLatitude != null && _startPointLongitude != null) {
            startPoint = new LatLng(_startPointLatitude, _startPointLongitude);
        }
        return startPoint;
    }

    List<IClusterItem> getWeekClientClusterList() {
        return _weekClientClusterList;
    }

    LatLngBounds getWeekClientsBounds() {
        return _weekClientsBounds;
    }

    /**
     * Registers twelve layers: seven weekday layers keyed by their weekday ids, then nearby (2),
     * suggested (1), other points (3), client context (4) and visits (0). The ids must match the
     * ones createMarker, hideRouteDuplicates and isSelectable use.
     */
    void initializeLayerManagers() {
        ClusterManager layerManager = new ClusterManager(_mapControl, _context, MapSettings.SUNDAY_MAP_PIN_GROUP);
        layerManager.setName("SundayClients");
        _mapPointsCollection.addClusterLayer(-3369, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.SATURDAY_MAP_PIN_GROUP);
        layerManager.setName("SaturdayClients");
        _mapPointsCollection.addClusterLayer(-3368, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.FRIDAY_MAP_PIN_GROUP);
        layerManager.setName("FridayClients");
        _mapPointsCollection.addClusterLayer(-3367, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.THURSDAY_MAP_PIN_GROUP);
        layerManager.setName("ThursdayClients");
        _mapPointsCollection.addClusterLayer(-3366, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.WEDNESDAY_MAP_PIN_GROUP);
        layerManager.setName("WednesdayClients");
        _mapPointsCollection.addClusterLayer(-3365, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.TUESDAY_MAP_PIN_GROUP);
        layerManager.setName("TuesdayClients");
        _mapPointsCollection.addClusterLayer(-3364, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.MONDAY_MAP_PIN_GROUP);
        layerManager.setName("MondayClients");
        _mapPointsCollection.addClusterLayer(-3363, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.BROWN_PIN_GROUP);
        layerManager.setName("NearbyClients");
        _mapPointsCollection.addClusterLayer(2, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.RAO_SUGGESTED_PIN_GROUP);
        layerManager.setName("SuggestedCustomers");
        _mapPointsCollection.addClusterLayer(1, layerManager);

        // Other points and visits are shown with clustering turned off, so each of their items
        // stays a separate marker.
        layerManager = new ClusterManager(_mapControl, _context, MapSettings.DEFAULT_PIN);
        layerManager.setIsClusterMode(false);
        layerManager.setName("OtherPoints");
        _mapPointsCollection.addClusterLayer(3, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.CLIENT_CONTEXT_PIN_GROUP);
        layerManager.setName("ClientContext");
        _mapPointsCollection.addClusterLayer(4, layerManager);

        layerManager = new ClusterManager(_mapControl, _context, MapSettings.VISIT_PIN_GROUP);
        layerManager.setIsClusterMode(false);
        layerManager.setName("ClientsWithVisit");
        _mapPointsCollection.addClusterLayer(0, layerManager);
    }

    boolean isFromOfferPresentation() {
        return _isFromOfferPresentation;
    }

    /**
     * An item is selectable only in multi-choice mode, only when it is outside the visit layer (0)
     * and the other-points layer (3), and only when it is not at the start point. For example, an
     * item at exactly the start coordinates is not selectable.
     */
    boolean isSelectable(IClusterItem clusterItem) {
        if (clusterItem != null && clusterItem.getLatLng() != null) {

            if (_mapControl.isMultiChoice() && !_mapPointsCollection.isMarkerInLayer(0, clusterItem) && !_mapPointsCollection.isMarkerInLayer(3, clusterItem)
                    && (_startPointLongitude == null && _startPointLatitude == null
                    || _startPointLatitude != clusterItem.getLatLng().latitude
                    || _startPointLongitude != clusterItem.getLatLng().longitude)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    void setIsFromOfferPresentation(boolean _isFromOfferPresentation) {
        this._isFromOfferPresentation = _isFromOfferPresentation;
    }

    void setLatitudeDegreeLength(Float latitudeDegreeLength) {
        _latitudeDegreeLength = latitudeDegreeLength;
        if (_distanceService != null) {
            _distanceService.setLatitudeDegreeLength(_latitudeDegreeLength);
        }
    }

    void setLayerVisibility(int layer, boolean visibility, boolean reloadLayers) {
        setLayerVisibility(layer, visibility, null, reloadLayers);
    }

    /**
     * Passing false for reloadLayers lets a caller change several layers and then reload the view
     * once.
     */
    void setLayerVisibility(int layer, boolean visibility, List<IClusterItem> ignoreList, boolean reloadLayers) {
        _mapPointsCollection.setLayerVisibility(layer, visibility, ignoreList);

        if (reloadLayers) {
            _mapControl.reloadLayers(true);
        }
    }

    void setLongitudeDegreeLength(Float longitudeDegreeLength) {
        _longitudeDegreeLength = longitudeDegreeLength;
        if (_distanceService != null) {
            _distanceService.setLongitudeDegreeLength(_longitudeDegreeLength);
        }
    }

    /**
     * Builds a numbered icon for a route stop. If the stop has no map marker yet, this also puts a
     * status-pin item into layer 0 and widens the route bounds for route clients.
     */
    BitmapDrawable setupDigitDrawable(MapRouteElement marker) throws Exception {

        BitmapDrawable drawable = null;
        Integer index = marker._index;
        Marker m = marker._marker;
        LatLng position = marker._position;
        CustomMarkerOptions markerOptions = new CustomMarkerOptions();
        markerOptions.position(position);
        markerOptions.anchor(0.5f, 1.0f);
        boolean isClientContext = marker._isClientContext;
        if (m == null) {

            DataRow dataRow = marker._dataRow;
            Integer clientType = marker._clientType;
            Bitmap image = getMarkerImage(dataRow, null, _isFromOfferPresentation);
            markerOptions.icon(image);

            ClusterManager layerManager;

            // Layers 3, 0 and 1 are checked in that order. Once one layer reports a route
            // duplicate, the later layers are not scanned, so any non-route copies they hold are
            // kept.
            boolean canAdd = hideRouteDuplicates(dataRow, 3);

            if (canAdd && hideRouteDuplicates(dataRow, 0)) {
                canAdd = true;
            }
            else {
                canAdd = false;
            }

            if (canAdd && hideRouteDuplicates(dataRow, 1)) {
                canAdd = true;
            }
            else {
                canAdd = false;
            }

            if (canAdd) {
                layerManager = _mapPointsCollection.getLayerManager(0);
                ClusterItem clusterItem = new ClusterItem(markerOptions, dataRow, _context);

                layerManager.addCluster(clusterItem);
            }


            // If route bounds already exist they are widened by the position, even for a canceled
            // visit. Otherwise new bounds are built from the position (skipped when the visit is
            // canceled) and the start point.
            if (clientType != null && clientType.equals(1)) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                if (_routeBounds != null && position != null) {
                    _routeBounds = _routeBounds.including(position);
                } else {
                    if (position != null && !marker._isVisitCanceled) {
                        boundsBuilder.include(position);
                    }
                    if (_startPointLatitude != null && _startPointLongitude != null) {
                        LatLng startPosition = new LatLng(_startPointLatitude, _startPointLongitude);
                        boundsBuilder.include(startPosition);
                    }

                    if ((position != null) || (_startPointLatitude != null && _startPointLongitude != null)) {
                        _routeBounds = boundsBuilder.build();
                    }
                }

            }
        }
        // A fresh pin is loaded on every call instead of being cached, because each stop gets its
        // own number drawn on it.
        if (index != null) {
            final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
            imageOptions.inMutable = true;
            if (TabletScaleInfoProvider.getInstance().isTablet()) {
                imageOptions.inDensity = DisplayMeasure.getInstance().calculateDensity(_context);
            }

            // The client-context visit pin is used only when the map was not opened from the list.
            int image = isClientContext && !_mapControl.isFromList() ? MapSettings.CLIENT_CONTEXT_VISIT_PIN : MapSettings.VISIT_EMPTY_PIN;
            Bitmap _markerImage = _mapControl.getMapControl().getResourcesBitmap(image, imageOptions);
            if (_markerImage != null) {
                String text = String.valueOf(index);
                Paint p = getDigitPaint();
                Rect textBounds = new Rect();
                p.getTextBounds(text, 0, text.length(), textBounds);

                Canvas canvas = new Canvas(_markerImage);
                // The number is centered horizontally, with its baseline at height divided by 2.2.
                // For example, a 60x80 pin puts the text at x 30 and baseline y 36.4. The width is
                // halved in integer arithmetic.
                float xPos = (canvas.getWidth() / 2);
                float yPos = canvas.getHeight() / 2.2f;
                canvas.drawText(text, xPos, yPos, p);

                markerOptions.icon(_markerImage);
                // The numbered options are stored back on the element, so later redraws of this
                // stop use the numbered icon.
                marker._markerOptions = markerOptions;
                drawable = new BitmapDrawable(_markerImage);
                drawable.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());
            }
        }
        return drawable;
    }

    /**
     * Redraws a cluster icon with the selection overlay on copies of both bitmaps, so the cached
     * images stay untouched. The overlay is chosen by the cluster's selected count, while
     * isSelected only decides whether the count badge is drawn.
     */
    void updateClusterMarkerIcon(IClusterItem clusterItem, boolean isSelected) {

        final BitmapDrawable dbmp = clusterItem.getMarkerOptions()._icon;

        IMapControl mapControl = _mapControl.getMapControl();
        if (_selectedBitmap == null) {
            _selectedBitmap = mapControl.getResourcesBitmap(MapSettings.MAP_MARKER_SELECTED, null);
        }
        if (_unsepectedBitmap == null) {
            _unsepectedBitmap = mapControl.getResourcesBitmap(MapSettings.MAP_MARKER_UNSELECTED, null);
        }
        Bitmap selectionImage = (clusterItem.getSelectedItemsCount() == 0) ? _unsepectedBitmap : _selectedBitmap;

        Bitmap bmp = dbmp.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Bitmap selbmp = selectionImage.copy(Bitmap.Config.ARGB_8888, true);

        if (_multiselectPaint == null) {
            _multiselectPaint = new Paint();
            _multiselectPaint.setColor(Color.WHITE);
            _multiselectPaint.setTextSize(DisplayMeasure.getInstance().scaleFontSize(8));
            _multiselectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            _multiselectPaint.setTextAlign(Paint.Align.CENTER);
            _multiselectPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
        if (_circlePaint == null) {
            _circlePaint = new Paint();
            // The badge circle is a fixed opaque blue, drawn behind the white bold count.
            _circlePaint.setColor(Color.argb(255, 47, 141, 224));
            _circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            _circlePaint.setTextAlign(Paint.Align.CENTER);
        }


        if (!isSelected) {
            if (clusterItem.getSelectedItemsCount() > 0) {
                String text = clusterItem.getSelectedItemsCount().toString();
                float xPos = (selectionImage.getWidth() / 2);
                // Shifts the baseline by half of descent plus ascent, which centers the text
                // vertically around the overlay's midpoint. The circle is drawn 12 pixels higher
                // and the text 2 pixels higher, with a circle radius of 16.
                float yPos = (selectionImage.getHeight() / 2) - ((_multiselectPaint.descent() + _multiselectPaint.ascent()) / 2);

                Canvas selCanvas = new Canvas(selbmp);
                selCanvas.drawCircle(xPos, yPos - 12, 16, _circlePaint);
                selCanvas.drawText(text, xPos, yPos - 2, _multiselectPaint);
            }
        }

        Canvas canvas = new Canvas(bmp);
        // As in getMarkerImage, the overlay is placed in the bottom-right corner of the icon.
        float xstart = canvas.getWidth() - selbmp.getWidth();
        float ystart = canvas.getHeight() - selbmp.getHeight();
        canvas.drawBitmap(selbmp, xstart, ystart, null);

        clusterItem.getMarkerOptions().icon(bmp);
    }

    /**
     * Recomputes the icon of a single unclustered marker, for example after the selection changes.
     * Cluster markers are left alone.
     */
    void updateMarker(final Object marker) throws Exception {
        IClusterItem clusterItem = _mapPointsCollection.getClusterForMarker(marker);
        if (clusterItem != null) {
            if (!clusterItem.isCluster()) {

                DataRow dataRow = clusterItem.getDataRow();
                Bitmap newIcon;
                Date startDate = dataRow.getValueAsDate("CommunicationPlannedStart");
                Boolean isRouteOn = dataRow.getValueAsBoolean("IsCommunicationOnRoute");
                int _communicationId = 0;

                if (startDate != null && _mapControl.getWeekModeOn()) {
                    int _tempCommId = checkMarkerType(startDate);
                    if (isInWeekDays(_tempCommId)) {
                        _communicationId = _tempCommId;
                    } else {
                        _communicationId = 0;
                    }
                }

                // Weekday markers in week mode and rows on the route keep their existing day or
                // numbered icons.
                if (!(_mapControl.getWeekModeOn() && (_communicationId >= -3369 && _communicationId <= -3363)) && !(isRouteOn != null && isRouteOn)) {

                    newIcon = getMarkerImage(dataRow, null, _isFromOfferPresentation);
                    if (newIcon != null) {

                        // Google markers take a BitmapDescriptor. OSM overlay items take a
                        // drawable scaled to the device density.
                        if (_mapType.equals(MapType.GoogleMaps)) {
                            ((Marker) marker).setIcon(BitmapDescriptorFactory.fromBitmap(newIcon));
                        } else {

                            BitmapDrawable newDrawableIcon = new BitmapDrawable(newIcon);
                            newDrawableIcon.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());
                            ((OverlayItem) marker).setMarker(newDrawableIcon);
                        }

                        // The cluster item's options are updated too, so the new icon survives
                        // when the layer is rebuilt.
                        clusterItem.getMarkerOptions().icon(newIcon);
                    }
                }

            }
        }
    }

    /**
     * Redraws the numbered icon of each positioned route stop, except in week mode, and updates
     * each stop's distance unless the distance service says distances should be cleared.
     */
    void updateMarkersDrawables() throws Exception {
        boolean clearDistance = _distanceService.shouldClearDistance();
        List<MapRouteElement> routePoints = _mapPointsCollection.getRoutePoints();
        if (routePoints != null && !routePoints.isEmpty()) {
            for (MapRouteElement element : routePoints) {
                if ((element._position != null) && (!_mapControl.getWeekModeOn())) {
                    setupDigitDrawable(element);
                }
                if (clearDistance == false) {
                    _distanceService.updateDistance(element);
                }
            }
        }
    }
    //endregion

    //region Private Methods
    private void buildMapContent(DataRowCollection dataRowCollection) throws Exception {

        List<LatLng> positionsForRouteBounds = new ArrayList<LatLng>();
        List<LatLng> positionsForNearbyBounds = new ArrayList<LatLng>();
        List<LatLng> positionsForContexClientsBounds = new ArrayList<LatLng>();
        List<LatLng> positionsForWeekClientsBounds = new ArrayList<LatLng>();
        List<MapRouteElement> mapRouteElements = new ArrayList<MapRouteElement>();

        // New list instances replace the ones cleared in refreshAdapter, so any list obtained
        // earlier through the getters no longer receives items.
        _clientContextClusterList = new ArrayList<IClusterItem>();
        this._weekClientClusterList = new ArrayList<IClusterItem>();

        // running index of route points, advanced by createMarker
        int clientType = 1;

        // Only rows that pass the current filter become markers, and they are visited in the
        // collection's order, which sets the running stop numbers.
        Iterator<DataRow> iterator = dataRowCollection.filteredIterator().iterator();
        while (iterator.hasNext()) {
            DataRow dataRow = iterator.next();
            clientType = createMarker(dataRow, positionsForRouteBounds, positionsForNearbyBounds, positionsForContexClientsBounds, positionsForWeekClientsBounds, mapRouteElements, clientType);
        }
        // Replaces the route points with this build's stops.
        _mapPointsCollection.setRoutePoints(mapRouteElements);

        // Each bounds field is rebuilt only from a non-empty list. This avoids building bounds
        // from no points and keeps the previous value otherwise.
        if (!positionsForRouteBounds.isEmpty()) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : positionsForRouteBounds) {
                builder.include(point);
            }
            _routeBounds = builder.build();
        }
        if (!positionsForNearbyBounds.isEmpty()) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : positionsForNearbyBounds) {
                builder.include(point);
            }
            _nearbyBounds = builder.build();
        }

        if (!positionsForContexClientsBounds.isEmpty()) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : positionsForContexClientsBounds) {
                builder.include(point);
            }
            _contexClientsBounds = builder.build();
        }
        if (!positionsForWeekClientsBounds.isEmpty()) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : positionsForWeekClientsBounds) {
                builder.include(point);
            }
            _weekClientsBounds = builder.build();
        }

        // The view is refreshed once, after every layer has been filled.
        _mapControl.refreshLayers();
    }

    /**
     * Returns true only when none of layers 4, 3, 1 and 0 holds a route-stop item with this row's
     * Id. Non-route items with the same Id found along the way are removed. For example, if Id 7
     * is a route stop in layer 3, the result is false and layers 1 and 0 are not scanned.
     */
    private boolean canAddElement(DataRow row) {
        boolean canAdd = hideRouteDuplicates(row, 4);

        if (canAdd && hideRouteDuplicates(row, 3)) {
            canAdd = true;
        } else {
            canAdd = false;
        }

        if (canAdd && hideRouteDuplicates(row, 1)) {
            canAdd = true;
        } else {
            canAdd = false;
        }

        if (canAdd && hideRouteDuplicates(row, 0)) {
            canAdd = true;
        } else {
            canAdd = false;
        }

        return canAdd;
    }

    /**
     * Places one row in at most one layer and returns the next running stop number. The branches
     * are tried in priority order: suggested, client context, route stop, weekday, nearby or
     * fallback, then remaining route clients.
     */
    private int createMarker(DataRow dataRow, List<LatLng> positionsForRouteBounds, List<LatLng> positionsForNearbyBounds, List<LatLng> positionsForContexClientsBounds, List<LatLng> positionsForWeekClientsBounds, List<MapRouteElement> mapRouteElements, int clientType) throws Exception {

        int returnClientType = clientType;
        String latitude = dataRow.getValueAsString("Latitude");
        String longitude = dataRow.getValueAsString("Longitude");
        Date startDate = dataRow.getValueAsDate("CommunicationPlannedStart");
        Boolean isVisitPending = dataRow.getValueAsBoolean("IsVisitPending");
        Boolean isRouteOn = dataRow.getValueAsBoolean("IsCommunicationOnRoute");
        Integer isSuggestedRAO = dataRow.getValueAsInt("IsSuggestedRAO");
        Integer id = dataRow.getValueAsInt("Id");
        Integer isVisitCanceledVal = dataRow.getValueAsInt("IsVisitCanceled");
        boolean isVisitCanceledTmp;
        if (isVisitCanceledVal != null && isVisitCanceledVal != 0) {
            isVisitCanceledTmp = true;
        } else {
            isVisitCanceledTmp = false;
        }
        final boolean isVisitCanceled = isVisitCanceledTmp;
        boolean isRAOvisible = _mapControl.isRAOEnabled();

        Integer clientTypeInt = dataRow.getValueAsInt("ClientType");
        int _communicationId;
        if (clientTypeInt == null) {
            _communicationId = 0;
        } else {
            _communicationId = clientTypeInt;
        }


        if (startDate != null && _mapControl.getWeekModeOn()) {
            int _tempCommId = checkMarkerType(startDate);
            if (isInWeekDays(_tempCommId)) {
                _communicationId = _tempCommId;
            } else {
                _communicationId = 0;
            }
        }
        boolean isClientContext = false;

        if (_contextClientPartyRoleList != null) {
            if (_contextClientPartyRoleList.contains(id)) {
                isClientContext = true;
            }
        }

        LatLng position = null;
        final CustomMarkerOptions markerOptions = new CustomMarkerOptions();

        markerOptions.anchor(0.5f, 1.0f);
        boolean isStartingPoint = _mapControl.isPartyStartingPoint();
        boolean isRouteVisible = _mapControl.isRouteVisible();

        // Runs before any layer is touched, so earlier non-route copies of this Id are cleared
        // before the row is placed.
        boolean canAdd = canAddElement(dataRow);

        Bitmap image = getMarkerImage(dataRow, null, _isFromOfferPresentation);
        markerOptions.icon(image);

        // Rows without coordinates still get cluster items, but with no position, and they add
        // nothing to any bounds.
        if (latitude != null && longitude != null) {
            Double latValue = Double.parseDouble(latitude);
            Double lngValue = Double.parseDouble(longitude);
            position = new LatLng(latValue, lngValue);
            markerOptions.position(position);
        }

        ClusterManager layerManager;
        // Suggested rows come first when suggestions are visible, even if they are route stops.
        // Client-context rows qualify for this branch only when the map was opened from the list.
        if (isRAOvisible && isSuggestedRAO == 1 && (_mapControl.isFromList() || !isClientContext)) {
            layerManager = _mapPointsCollection.getLayerManager(1);
            ClusterItem item = new ClusterItem(markerOptions, dataRow, _context);
            layerManager.addCluster(item);
            if (position != null && positionsForNearbyBounds != null) {
                positionsForNearbyBounds.add(position);
            }
            if (isClientContext) {
                if (position != null && positionsForContexClientsBounds != null) {
                    positionsForContexClientsBounds.add(position);
                }

                _clientContextClusterList.add(item);
            }

        } else if (isClientContext && _communicationId != 1 && _communicationId >= 0) {
            layerManager = _mapPointsCollection.getLayerManager(4);
            ClusterItem item = new ClusterItem(markerOptions, dataRow, _context);
            layerManager.addCluster(item);
            if (position != null && positionsForContexClientsBounds != null) {
                positionsForContexClientsBounds.add(position);
            }

            _clientContextClusterList.add(item);
        } else if (!_mapControl.getWeekModeOn() && _communicationId == 1 && !isVisitPending && (isRouteOn != null && isRouteOn)) {

            if (position != null && positionsForRouteBounds != null && !isVisitCanceled) {
                positionsForRouteBounds.add(position);
            }

            MapRouteElement marker = getMapRouteElement(dataRow, clientType, markerOptions, position);
            // The counter advances for every route stop, even one that is not drawn, so the
            // numbers follow row order unless updateElementIndex replaces them.
            ++returnClientType;
            updateElementIndex(marker);

            if (mapRouteElements != null) {
                mapRouteElements.add(marker);
            }
            if (canAdd) {
                // setupDigitDrawable also adds the stop to layer 0 when no route duplicate exists.
                // Client-context stops are additionally placed in layer 3's point list.
                BitmapDrawable drawable = setupDigitDrawable(marker);
                markerOptions.icon(drawable.getBitmap());
                ClusterItem item = new ClusterItem(markerOptions, dataRow, _context, marker);

                if (isClientContext) {
                    _mapPointsCollection.getPointsInLayer(3).add(item);
                    _clientContextClusterList.add(item);
                }
            }
        } else if (_mapControl.getWeekModeOn() && (_communicationId >= -3369 && _communicationId <= -3363)) {

            if (isInWeekDays(_communicationId)) {
                ClusterItem item = new ClusterItem(markerOptions, dataRow, _context);
                if (!_mapPointsCollection.getPointsInLayer(_communicationId).contains(item)) {
                    layerManager = _mapPointsCollection.getLayerManager(_communicationId);
                    layerManager.addCluster(markerOptions, dataRow);
                    if (position != null && positionsForWeekClientsBounds != null) {
                        positionsForWeekClientsBounds.add(position);
                        _weekClientClusterList.add(item);
                    }
                }
            }
        } else if (_communicationId == 0 || (isStartingPoint || !isRouteVisible)){

            if (isSuggestedRAO.equals(1) && isRAOvisible) {
                _mapPointsCollection.getLayerManager(1).addCluster(markerOptions, dataRow);
            } else if (isClientContext) {
                _mapPointsCollection.getLayerManager(4).addCluster(markerOptions, dataRow);
            } else {
                _mapPointsCollection.getLayerManager(2).addCluster(markerOptions, dataRow);
            }

            if (position != null && positionsForNearbyBounds != null) {
                positionsForNearbyBounds.add(position);
            }
        } else if (_communicationId == 1 && canAdd) {


            if (isClientContext || isStartingPoint || !isRouteVisible) {
                ClusterItem item = new ClusterItem(markerOptions, dataRow, _context);
                _mapPointsCollection.getPointsInLayer(3).add(item);
            } else {
                _mapPointsCollection.getLayerManager(0).addCluster(markerOptions, dataRow);
            }
        }
        return returnClientType;
    }

    /**
     * Draws the abbreviation of the day whose id matches, and the last match wins. When no day
     * matches, empty text is drawn. The paint must exist before calculateY runs, because
     * calculateY reads its font metrics.
     */
    private Bitmap drawDayOnMarker(Bitmap bmp, int communicationId) {
        List<WeekDay> days = _mapControl.getDaysOfWeek();
        String markerText = "";
        for (WeekDay day : days) {
            if (day.getId() == communicationId) {
                markerText = day.getAbbreviation();
            }
        }
        if (_dayNamePaint == null) {
            _dayNamePaint = new Paint();
            _dayNamePaint.setColor(Color.WHITE);
            float textSize = DisplayMeasure.getInstance().scaleFontSize(9.8f);
            _dayNamePaint.setTextSize(textSize);
            _dayNamePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            _dayNamePaint.setTextAlign(Paint.Align.CENTER);
            _dayNamePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
        float xPos = bmp.getWidth() / 2;
        float yPos = calculateY(bmp.getHeight());

        // The drawing is done on a mutable copy, so the loaded source bitmap is left unchanged.
        Bitmap selbmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas selCanvas = new Canvas(selbmp);
        selCanvas.drawText(markerText, xPos, yPos, _dayNamePaint);


        return selbmp.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Starts near the vertical center, corrected by half of descent plus ascent, and moves the
     * baseline up one pixel at a time until height divided by the baseline is at least 2.35. For
     * example, height 80, ascent -10 and descent 3 start at 42.5 and stop at 33.5.
     */
    private float calculateY(int bmpHeight) {
        float yPos = 0;
        float fontCasio = (_dayNamePaint.descent() + _dayNamePaint.ascent()) / 2;
        int i = 0;
        double ratio = 2.35;
        // move the text baseline up until the height-to-baseline ratio reaches the target
        do {
            i++;
            yPos = (bmpHeight / 2) - fontCasio - i;
        }
        while (bmpHeight / yPos < ratio);
        return yPos;
    }

    /**
     * Lazily builds the white, centered paint for stop numbers, sized from an 11-point font scaled
     * for the display.
     */
    private Paint getDigitPaint() {
        if (_digitpaint == null) {
            _digitpaint = new Paint();
            _digitpaint.setColor(Color.WHITE);
            float textSize = DisplayMeasure.getInstance().scaleFontSize(11);
            _digitpaint.setTextSize(textSize);
            _digitpaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            _digitpaint.setTextAlign(Paint.Align.CENTER);
        }
        return _digitpaint;
    }

    @NonNull
    private MapRouteElement getMapRouteElement(DataRow dataRow, int i, CustomMarkerOptions markerOptions, LatLng point) throws Exception {


        Integer commId = dataRow.getValueAsInt("CommunicationId");
        Integer rowStyleId = dataRow.getValueAsInt("RowStyleId");
        Date startDate = dataRow.getValueAsDate("CommunicationPlannedStart");
        Boolean isVisitPending = dataRow.getValueAsBoolean("IsVisitPending");
        Integer id = dataRow.getValueAsInt("Id");
        Integer isVisitCanceledVal = dataRow.getValueAsInt("IsVisitCanceled");
        boolean isVisitCanceledTmp;

        if (isVisitCanceledVal != null && isVisitCanceledVal != 0) {
            isVisitCanceledTmp = true;

        } else {
            isVisitCanceledTmp = false;
        }
        final boolean isVisitCanceled = isVisitCanceledTmp;

        Integer clientTypeVal = dataRow.getValueAsInt("ClientType");
        Integer visitedVal = dataRow.getValueAsInt("Visited");


        boolean isClientContext = false;
        if (_contextClientPartyRoleList != null) {
            if (_contextClientPartyRoleList.contains(id)) {
                isClientContext = true;
            }
        }

        boolean isNotAssignment = false;
        if (rowStyleId != null) {
            if (rowStyleId.equals(1))
                isNotAssignment = true;
        }

        int _visited = visitedVal == null ? 0 : visitedVal;
        int _clientType = clientTypeVal == null ? 0 : clientTypeVal;

        String tempString = null;

        // When either address line exists, the address is built as the second line, a comma, then
        // the first line.
        if (dataRow.getValueAsString("FirstAddressLine") != null
                || dataRow.getValueAsString("SecondAddressLine") != null) {
            tempString = dataRow.getValueAsString("SecondAddressLine") + ","
                    + dataRow.getValueAsString("FirstAddressLine");
        }

        //Create routerelement from datarow
        MapRouteElement marker = new MapRouteElement();
        marker._position = point;
        marker._communicationId = commId;
        marker._startDate = startDate;
        marker._partyRoleId = id;
        marker._index = i;
        marker._clientType = _clientType;
        marker._visited = _visited;
        marker._dataRow = dataRow;
        marker._address = tempString;
        marker._isVisitPending = isVisitPending;
        marker._notAssignment = isNotAssignment;
        marker._isVisitCanceled = isVisitCanceled;
        marker._markerOptions = markerOptions;
        marker._isClientContext = isClientContext;
        return marker;
    }

    /**
     * The clientType argument is used as a layer id. Items with the same Id but no route element
     * are removed from the list returned by getItems. The result is false when a same-Id item
     * carries a route element.
     */
    private boolean hideRouteDuplicates(DataRow dataRow, int clientType) {
        boolean canAdd = true;
        ClusterManager layerManager = _mapPointsCollection.getLayerManager(clientType);
        List<IClusterItem> items = layerManager.getItems();
        Iterator<IClusterItem> iterator = items.iterator();
        Integer rowId = dataRow.getValueAsInt("Id");
        while (iterator.hasNext()) {
            IClusterItem tmpCluster = iterator.next();
            DataRow tmpRow = tmpCluster.getDataRow();
            Integer tmpId = tmpRow.getValueAsInt("Id");
            if (tmpId.equals(rowId)) {
                if (tmpCluster.getMapRouteElement() == null) {
                    iterator.remove();
                }
                else {
                    canAdd = false;
                }
            }

        }

        return canAdd;
    }

    /**
     * True when any day the view shows has this id. Callers use it to ignore weekday ids for days
     * that are not displayed.
     */
    private boolean isInWeekDays(int _communicationId) {
        boolean isOk = false;
        List<WeekDay> days = _mapControl.getDaysOfWeek();
        for (WeekDay day : days) {
            if (day.getId() == _communicationId) {
                isOk = true;
                break;
            }
        }
        return isOk;
    }

    /**
     * Replaces the running index with the index of the ordered route element for the same party
     * role, where the last match wins. For example, a running index of 3 becomes 5 if the ordered
     * list has this party at index 5. With no match, the running index stays.
     */
    private void updateElementIndex(MapRouteElement element) {
        List<MapRouteElement> elements = _mapControl.getOrderedRouteElements();
        for (MapRouteElement e : elements) {
            if (e._partyRoleId.equals(element._partyRoleId)) {
                element._index = e._index;
            }
        }
    }

    //endregion

    public void updateGeocodedRowsInDataSource() {
        // Writes the geocoded coordinate strings into every data row that has the same Id. Markers
        // are not rebuilt here, so the new positions appear after the next refreshAdapter.
        DataRowCollection filteredDataRows = _dataSource.getDataRowCollection();
        if (filteredDataRows != null) {

            try {
                if (_geocodedPartyRoles != null) {

                    for (DataRow geocodedPartyRole : _geocodedPartyRoles) {
                        Integer id = geocodedPartyRole.getValueAsInt("Id");

                        for (DataRow dataRow : filteredDataRows) {
                            Integer tmpid = dataRow.getValueAsInt("Id");
                            if (id.equals(tmpid)) {
                                String lat = geocodedPartyRole.getValueAsString("Latitude");
                                String lng = geocodedPartyRole.getValueAsString("Longitude");

                                dataRow.setValue("Latitude", lat);
                                dataRow.setValue("Longitude", lng);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure part-way through leaves the rows updated so far with their new
                // coordinates.
                ExceptionHandler.handleException(e);
            }
        }
    }
}
