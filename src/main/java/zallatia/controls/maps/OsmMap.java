/*
 * Shows an osmdroid map inside a touch map view and keeps its markers, route line and camera in
 * step with the map adapter that the touch map view supplies. centerMap picks one region to show,
 * taken from the route, the list clients, the context client, a client from a card, the starting
 * point, the week clients or the device location. It then zooms and animates to that region, and
 * posts itself again while the view has no size or no location fix. reloadLayers empties the item
 * overlay, re-clusters each kept layer for the current zoom and redraws the route; zoom events and
 * selection changes call it. Marker taps pass through the item gesture listener to
 * handleMarkerClicked, which either forwards the tap to the touch map view or toggles the row in
 * the data source's selection.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.LatLng;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * A MapView that also acts as IMapControl for the touch map view, which owns the adapter, the
 * route state and the menu. Most interface calls read from or delegate to that object, so it must
 * be set before layout, zoom or click events arrive.
 */
public class OsmMap extends MapView implements IMapControl, IMenuSupport, LocationListener
{
    private TouchMapView _touchMapView;
    private Context _context;

    /**
     * Minimum distance in metres here, and minimum time in milliseconds below, between location
     * updates. Both the GPS provider and the LocationManager requests in initialize use them.
     */
    private final int _minDistanceToChangeLocation = 1000;
    private final int _minTimeToChangeLocation = 6000;
    /**
     * Zoom level used by the last clustering pass. reloadLayers compares the current zoom with it
     * and skips re-clustering when only the view has scrolled.
     */
    private int _zoom;
    /**
     * Set once centerMap has zoomed to a region. While it is set, centerMap returns early unless a
     * route or week mode is shown, so the user's own pan and zoom are kept.
     */
    private boolean _didZoomed;

    private IDataSource _dataSource;
    private GpsMyLocationProvider _gpsMyLocationProvider;
    private ItemizedIconOverlay _itemOverlay;
    private OverlayItem _selectedMarker;

    /**
     * Holds the one pending deferred runnable, posted either by repeatCenterMap or by
     * callActionButtonClicked. Scheduling either kind removes any pending one first, so the two
     * kinds can cancel each other.
     */
    private Runnable _centerOnPartyRunnable;

    private OnSelectedChanged _multiSelectionChanged;
    private OnMapInitialized _onMapInitialized;
    private OnMyLocationChanged _myLocationChanged;

    private BitmapDrawable _myLocationDrawable;

    /**
     * Multiplier that centerMap applies to the zoom from getZoomForMetersWide before truncating it
     * to an int zoom level.
     */
    private double OSMFactor = 1.5;

    public OsmMap(Context context, TouchMapView touchMapView)
    {
        super(context, 256);
        initialize(context, touchMapView);
    }

    @Override
    public void OnActivityCreate(Bundle savedInstanceState)
    {
        if (_onMapInitialized != null)
            _onMapInitialized.initialized();
    }

    @Override
    public void centerMap()
    {
        MapAdapter adapter;
        TouchMapView touchMapView;
        BoundingBoxE6 bounds;
        Float startPointLatitude;
        Float startPointLongitude;
        Float clientFromCardLatitude;
        Float clientFromCardLongitude;
        boolean isPartyStartingPoint;
        boolean isList;
        List<IClusterItem> clientContextList;
        List<IClusterItem> weekClientList;
        boolean isRouteVisible;
        boolean isWeekModeOn;
        BoundingBoxE6 contexClientsBounds;
        BoundingBoxE6 weekClientsBounds;
        IClusterItem clientContextInRoute;
        LatLng clientContextPoint;
        Double zoomLevel = null;
        Location myLocation;
        Integer contextPartyRoleId;

        // A view with no size yet cannot fit bounds, so the call is posted again behind the
        // current message and keeps retrying until layout gives the view a width and height.
        if (this.getWidth() == 0 || this.getHeight() == 0)
        {
            repeatCenterMap();
            return;
        }

        //<editor-fold desc="load variables">
        touchMapView = getTouchMapView();
        isRouteVisible = touchMapView.isRouteVisible();
        startPointLatitude = touchMapView.getStartPointLatitude();
        startPointLongitude = touchMapView.getStartPointLongitude();
        isList = touchMapView.isFromList();
        isWeekModeOn = touchMapView.getWeekModeOn();
        touchMapView.getCalculationDate();
        adapter = touchMapView.getAdapter();
        isPartyStartingPoint = touchMapView.getIsPartyStartingPoint();
        clientFromCardLatitude = touchMapView.getClientFromCardLatitude();
        clientFromCardLongitude = touchMapView.getClientFromCardLongitude();

        contextPartyRoleId = touchMapView.getContextClientPartyRoleId();
        clientContextList = adapter.getClientContextClusterList();
        weekClientList = adapter.getWeekClientClusterList();

        {   // get context client osm lat lng
            clientContextInRoute = touchMapView.findContextClient(clientContextList);
            com.google.android.m4b.maps.model.LatLng gPoint = (clientContextInRoute == null) ? null : clientContextInRoute.getLatLng();
            clientContextPoint = (clientContextInRoute == null) ? null : MapHelper.convertGoogleLatLngToOsm(gPoint);
        }

        // With no route points the nearby bounds become the starting box; otherwise the route
        // bounds do. Either can convert to null, which the later branches check.
        int routePointsCount = adapter.getRoutePointsCount();
        bounds = MapHelper.convertGoogleBoundsToOsm(routePointsCount == 0 ? adapter.getNearbyBounds() : adapter.getRouteBounds());

        //</editor-fold>

        if (!isRouteVisible && !isWeekModeOn && isDidZoomed())
        {
            return;
        }

        //<editor-fold desc="if route">
        if (bounds != null && !isList && !isWeekModeOn && (contextPartyRoleId == null || touchMapView.isRouteVisible()))
        {
            // Route case: keeps the route or nearby box, and widens it to include the context
            // client point when a context party role is set.
            if (contextPartyRoleId != null)
            {
                bounds = bounds.createBoxIncluding(clientContextPoint);
            }

        }
        //</editor-fold>

        //<editor-fold desc="if from list">
        else if (isList && !isWeekModeOn)
        {
            // A single list client with no route box gets a box of just its point and a fixed zoom
            // for a 40 km wide view at its latitude, because a zero-size box gives no span to fit.
            if (clientContextList.size() == 1 && bounds == null)
            {
                IClusterItem singleClusterItem = clientContextList.get(0);
                com.google.android.m4b.maps.model.LatLng associatedLatLng = singleClusterItem.getLatLng();
                double latitude = associatedLatLng.latitude;
                zoomLevel = touchMapView.getZoomForMetersWide(40000.0, latitude);
                LatLng point = MapHelper.convertGoogleLatLngToOsm(associatedLatLng);
                bounds = new BoundingBoxE6(associatedLatLng.latitude, associatedLatLng.longitude,
                        associatedLatLng.latitude, associatedLatLng.longitude);
                bounds.createBoxIncluding(point);
            }
            else
            {
                // Otherwise the context clients' bounds are merged into the route box, or used
                // alone when there is no route box. If both are null there is nothing to centre
                // on.
                contexClientsBounds = MapHelper.convertGoogleBoundsToOsm(adapter.getContexClientsBounds());
                if (bounds != null)
                {
                    bounds = bounds.createBoxIncluding(contexClientsBounds);
                }
                else
                {
                    bounds = (contexClientsBounds == null) ? bounds : contexClientsBounds;
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc="if client context">
        else if (clientContextPoint != null && !isWeekModeOn)
        {
            myLocation = getMyLocation();

            // With a starting point, the box spans the start and the client, then
            // calculateClientContextBounds mirrors it around the client so the client ends up in
            // the centre.
            if (startPointLongitude != null && startPointLatitude != null)
            {
                ArrayList<LatLng> pointsList = new ArrayList<>();
                pointsList.add(new LatLng(startPointLatitude, startPointLongitude));
                pointsList.add(clientContextPoint);

                bounds = BoundingBoxE6.fromGeoPoints(pointsList);
                bounds = calculateClientContextBounds(bounds, clientContextPoint);
            }
            else
            {
                // Without a starting point the box is just the client point, shown with the fixed
                // 40 km wide zoom.
                double latitude = clientContextPoint.getLatitude();
                double longitude = clientContextPoint.getLongitude();
                bounds = new BoundingBoxE6(latitude, longitude, latitude, longitude);
                zoomLevel = touchMapView.getZoomForMetersWide(40000.0, latitude);
            }
        }
        //</editor-fold>

        //<editor-fold desc="if client from card">
        else if (clientFromCardLatitude != null && clientFromCardLongitude != null)
        {
            // A client opened from a card is shown on its own with the same 40 km wide zoom.
            bounds = new BoundingBoxE6(clientFromCardLatitude, clientFromCardLongitude, clientFromCardLatitude,
                    clientFromCardLongitude);
            zoomLevel = touchMapView.getZoomForMetersWide(40000.0,
                    clientFromCardLatitude);
        }
        //</editor-fold>

        //<editor-fold desc="if isPartyStartingPoint">
        else if (isPartyStartingPoint && startPointLatitude != null && startPointLongitude != null)
        {
            double latitude = startPointLatitude;
            double longitude = startPointLongitude;
            bounds = new BoundingBoxE6(latitude, longitude, latitude, longitude);
            zoomLevel = touchMapView.getZoomForMetersWide(40000.0,
                    latitude);
        }
        //</editor-fold>

        //<editor-fold desc="if is WeekMode">
        else if (isWeekModeOn)
        {
            // Week mode with one client and no route box is handled like the single list client
            // above.
            if (weekClientList.size() == 1 && bounds == null)
            {
                IClusterItem singleClusterItem = weekClientList.get(0);
                com.google.android.m4b.maps.model.LatLng associatedLatLng = singleClusterItem.getLatLng();
                double latitude = associatedLatLng.latitude;
                zoomLevel = touchMapView.getZoomForMetersWide(40000.0, latitude);
                LatLng point = MapHelper.convertGoogleLatLngToOsm(associatedLatLng);
                bounds = new BoundingBoxE6(associatedLatLng.latitude, associatedLatLng.longitude,
                        associatedLatLng.latitude, associatedLatLng.longitude);
                bounds.createBoxIncluding(point);
            }
            else
            {
                // Otherwise the week clients' box is taken and then widened with the context
                // clients' box. When only one of them exists it is used alone; when neither
                // exists, bounds keeps its route or nearby value.
                weekClientsBounds = MapHelper.convertGoogleBoundsToOsm(adapter.getWeekClientsBounds());
                contexClientsBounds = MapHelper.convertGoogleBoundsToOsm(adapter.getContexClientsBounds());
                if (weekClientsBounds != null)
                {
                    bounds = weekClientsBounds;
                }
                if (contexClientsBounds != null)
                {
                    bounds = (bounds == null) ? contexClientsBounds : bounds.createBoxIncluding(contexClientsBounds);
                }
            }
        }
        //</editor-fold>

        else
        {
            // Fallback: centre on the last known device location with the 40 km wide zoom.
            myLocation = getMyLocation();

            if (myLocation != null)
            {
                double latitude = myLocation.getLatitude();
                double longitude = myLocation.getLongitude();
                zoomLevel = touchMapView.getZoomForMetersWide(40000.0, latitude);
                bounds = new BoundingBoxE6(latitude, longitude, latitude, longitude);
            }
            else
            {
                // With no fix yet the call is posted again. bounds keeps whatever route or nearby
                // value it had, and that box is still centred below if it is not null.
                repeatCenterMap();
            }
        }

        //<editor-fold desc="center">
        if (bounds != null)
        {
            IMapController controller = getController();
            // Example: getZoomForMetersWide returning 9.8 gives 9.8 × 1.5 = 14.7, which the int
            // conversion cuts to zoom 14.
            if (zoomLevel == null)
            {
                controller.zoomToSpan(bounds);
                controller.zoomToSpan(bounds);
            }
            else
            {
                Integer zoomInt = Double.valueOf(zoomLevel * OSMFactor).intValue();
                controller.setZoom(zoomInt);
            }
            controller.animateTo(bounds.getCenter());
            // Marks the map as centred so that later calls keep the user's view (see the early
            // return above).
            _didZoomed = true;
        }
        //</editor-fold>
    }

    @Override
    public void drawMarker(Float startPointLatitude, Float startPointLongitude, int pin)
    {
        // Each call adds a new item with a random id, so repeated calls stack markers.
        // reloadLayers removes them together with the cluster markers.
        OverlayItem marker = new OverlayItem(UUID.randomUUID().toString(), "", "", startPointLatitude,
                startPointLongitude);
        Bitmap pinBitmap = getResourcesBitmap(pin, null);
        BitmapDrawable pinDrawable = new BitmapDrawable(pinBitmap);
        // Scales the pin bitmap to the device density reported by BitmapManager.
        pinDrawable.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());
        marker.setMarker(pinDrawable);
        _itemOverlay.addItem(marker);
    }

    @Override
    public float getDigitMarkerTextSize()
    {
        return DisplayMeasure.getInstance().scaleFontSize(
                MapSettings.MARKER_DIGIT_TEXT_SIZE);
    }

    public ItemizedIconOverlay getItemOverlay()
    {
        return _itemOverlay;
    }

    public Drawable getLocationDrawable()
    {
        // Built once from the current-location resource and then reused by later calls.
        if (_myLocationDrawable == null)
        {
            _myLocationDrawable = new BitmapDrawable(getResourcesBitmap(MapSettings.CURRENT_LOCATION, null));
        }
        return _myLocationDrawable;
    }

    @Override
    public Object getMapControl()
    {
        return this;
    }

    @Override
    public List<MenuItem> getMenuItems()
    {
        return _touchMapView.getMenuItems();
    }

    @Override
    public Location getMyLocation()
    {
        // Returns the GPS provider's last fix, which is null before the first fix; centerMap
        // retries in that case.
        return _gpsMyLocationProvider.getLastKnownLocation();
    }

    @Override
    public Bitmap getResourcesBitmap(int id, BitmapFactory.Options options)
    {
        // Loads the bitmap by resource id through the shared BitmapManager.
        return BitmapManager.getInstance().getResourceBitmapForMerge(id);
    }

    @Override
    public TouchMapView getTouchMapView()
    {
        return _touchMapView;
    }

    public void setTouchMapView(TouchMapView touchMapView) {
        this._touchMapView = touchMapView;
    }

    @Override
    public List<DataRow> getVisibleRows()
    {
        List<DataRow> rows = new ArrayList<>();
        IMapController map = getController();

        if (map != null)
        {
            Projection proj = getProjection();
            BoundingBoxE6 bBox = proj.getBoundingBox();
            MapAdapter adapter = _touchMapView.getAdapter();
            MapPointCollection pointsCollection = adapter.getMapPointsCollection();

            Set<Integer> layers = pointsCollection.getLayers();

            for (Integer layer : layers)
            {
                // Layer 0 is never reported, whatever its visibility.
                if (layer.equals(0))
                {
                    continue;
                }
                ClusterManager manager = pointsCollection.getLayerManager(layer);
                List<IClusterItem> points = pointsCollection.getPointsInLayer(layer);
                if (points != null && manager.isVisible())
                {
                    for (IClusterItem point : points)
                    {
                        com.google.android.m4b.maps.model.LatLng gLatLng = point.getLatLng();
                        LatLng osmLatLng = MapHelper.convertGoogleLatLngToOsm(gLatLng);
                        boolean isItemVisible = manager.isItemVisible(point);
                        // Points whose conversion gives null are skipped along with those outside
                        // the box.
                        if (osmLatLng != null && bBox.contains(osmLatLng) && isItemVisible)
                        {
                            DataRow row = point.getDataRow();
                            boolean isThereSuchRow = false;
                            if (row != null)
                            {
                                Integer id = row.getValueAsInt(0);
                                for (DataRow r : rows)
                                {
                                    Integer rowId = r.getValueAsInt(0);
                                    if (rowId != null && rowId.equals(id))
                                    {
                                        isThereSuchRow = true;
                                        break;
                                    }
                                }
                                if (!isThereSuchRow)
                                {
                                    rows.add(row);
                                }
                            }
                        }
                    }
                }
            }
        }
        return rows;
    }

    @Override
    public void handleActivityDestroy()
    {
        // Frees cached tiles and stops location updates when the activity is destroyed.
        getTileProvider().clearTileCache();
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        // Unregisters the updates requested in initialize; the GPS provider is stopped separately
        // in onDetachedFromWindow.
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean isDidZoomed()
    {
        return _didZoomed;
    }

    @Override
    public void setDidZoomed(boolean isDidZoomed)
    {
        _didZoomed = isDidZoomed;
    }

    @Override
    public boolean isInitialized()
    {
        return false;
    }

    @Override
    public boolean isPartyStartingPoint() {
        return _touchMapView.isPartyStartingPoint();
    }

    @Override
    public boolean isSateliteMode()
    {
        return false;
    }

    @Override
    public void setSateliteMode(boolean isSateliteMode)
    {

    }

    @Override
    public boolean isSettingsMenu()
    {
        return false;
    }

    @Override
    public boolean isTrafficEnabled()
    {
        return false;
    }

    @Override
    public void setTrafficEnabled(boolean isTrafficEnabled)
    {

    }

    @Override
    public void notifySelectionChanged()
    {
        if (_multiSelectionChanged != null)
        {
            try
            {
                _multiSelectionChanged.selectedChanged();
                reloadLayers(true);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Receives only the LocationManager updates requested in initialize and passes each one to
        // the location-changed callback when one is set.
        if (_myLocationChanged != null)
        {
            _myLocationChanged.myLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onWindowVisibilityChanged(int visibility)
    {
        // Calls the MapView base first, then lets the touch map view react to the same visibility.
        super.onWindowVisibilityChanged(visibility);
        _touchMapView.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void refresh(EntityData entityData)
    {

    }

    @Override
    public void refreshRoute(MapAdapter adapter)
    {
        List<com.google.android.m4b.maps.model.LatLng> gCachedRoutePoints = _touchMapView.getCachedRoutePoints();
        if (gCachedRoutePoints != null)
        {
            List<IGeoPoint> points = new ArrayList<>();
            for (com.google.android.m4b.maps.model.LatLng gLatLng : gCachedRoutePoints)
            {
                LatLng latLng = MapHelper.convertGoogleLatLngToOsm(gLatLng);
                points.add(latLng);
            }
            // The stroke width in pixels equals the current zoom level, so at zoom 14 the line is
            // 14 px wide and it grows thicker as the user zooms in. Corners are rounded with a
            // radius of 10.
            int width = getZoomLevel();
            PathOverlay pathOverlay = new PathOverlay(MapSettings.ROUTE_COLOR, width, getResourceProxy());
            pathOverlay.addPoints(points);

            Paint mPaint = pathOverlay.getPaint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(width);
            mPaint.setPathEffect(new CornerPathEffect(10));
            mPaint.setAntiAlias(true);
            pathOverlay.setPaint(mPaint);

            // Old path overlays are removed before the new one is added, so each refresh leaves at
            // most one route line. When the route is hidden the old line is still removed and no
            // new one is added.
            removePathOverlays();

            if (_touchMapView.isRouteVisible())
            {
                // Index 0 puts the line first in the overlay list, so it is drawn before the
                // marker overlay and the markers paint over it.
                getOverlayManager().add(0, pathOverlay);
            }
        }
    }

    @Override
    public void reloadLayers(boolean invalidate)
    {
        int zoom = getZoomLevel();
        boolean zoomChanged = zoom != _zoom;
        MapAdapter adapter = _touchMapView.getAdapter();
        if (adapter != null && adapter.getMapPointsCollection() != null)
        {
            if (zoomChanged || invalidate)
            {
                _zoom = zoom;
                TreeMap<Integer, ClusterManager> layerManagers = (TreeMap<Integer, ClusterManager>)
                        adapter.getMapPointsCollection().getAllLayerManagers();
                // All items are removed, including markers added by drawMarker, before the cluster
                // managers add theirs again.
                _itemOverlay.removeAllItems();

                // Layers are walked in descending key order, then filtered and ordered by
                // setLayersOrder.
                NavigableMap<Integer, ClusterManager> layerManagersMap = layerManagers.descendingMap();
                List<ClusterManager> layersList = setLayersOrder(layerManagersMap);
                Iterator<ClusterManager> layersIterator = layersList.iterator();
                BoundingBoxE6 boundingBox = getBoundingBox();
                // The clustering distance is a tenth of the visible box's diagonal, so a 12 km
                // diagonal gives 1200 m.
                float max = boundingBox.getDiagonalLengthInMeters() / 10;
                int maxDistance = (int) max;

                while (layersIterator.hasNext())
                {
                    refreshClusterManager(zoom, layersIterator, maxDistance);
                }
                // The home point is added again after all layers have been refreshed.
                adapter.createHomePoint();
                if (_touchMapView.isRouteVisible())
                {
                    // With a visible route, the adapter's route is cleared and the line is rebuilt
                    // from the cached points, so its width follows the new zoom.
                    adapter.clearRoute();
                    refreshRoute(adapter);
                }
            }
        }
        postInvalidate();
    }

    @Override
    public void setDataSource(IDataSource dataSource)
    {
        _dataSource = dataSource;
    }

    @Override
    public void setOnMapInitialized(OnMapInitialized runnable)
    {
        _onMapInitialized = runnable;
    }

    @Override
    public void setOnMultiSelectionChanged(OnSelectedChanged selectedChanged)
    {
        _multiSelectionChanged = selectedChanged;
    }

    @Override
    public void setOnMyLocationChanged(OnMyLocationChanged myLocationChanged)
    {
        _myLocationChanged = myLocationChanged;
    }

    @Override
    public void showRoute(boolean show)
    {
        final MapAdapter adapter = _touchMapView.getAdapter();
        if (show)
        {
            refreshRoute(adapter);
        }
        else
        {
            removePathOverlays();
            adapter.clearRoute();
        }
    }

    @Override
    public void stopUserLocationListener()
    {

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (_gpsMyLocationProvider != null)
        {
            _gpsMyLocationProvider.stopLocationProvider();
        }
    }

    private BoundingBoxE6 calculateClientContextBounds(BoundingBoxE6 bounds, LatLng clientContextPoint)
    {
        double absSWLatitude = Math.abs(bounds.getLatSouth() - clientContextPoint.getLatitude());
        double absSWLongitude = Math.abs(bounds.getLonWest() - clientContextPoint.getLongitude());
        double absNELatitude = Math.abs(bounds.getLatNorth() - clientContextPoint.getLatitude());
        double absNELongitude = Math.abs(bounds.getLonEast() - clientContextPoint.getLongitude());

        double neededNELatitude;
        double neededNELongitude;

        if (absNELatitude > absSWLatitude)
        {
            neededNELatitude = clientContextPoint.getLatitude() - absNELatitude;
        }
        else
        {
            neededNELatitude = clientContextPoint.getLatitude() + absSWLatitude;
        }

        if (absNELongitude > absSWLongitude)
        {
            neededNELongitude = clientContextPoint.getLongitude() - absNELongitude;
        }
        else
        {
            neededNELongitude = clientContextPoint.getLongitude() + absSWLongitude;
        }

        LatLng pointNE = new LatLng(neededNELatitude, neededNELongitude);
        BoundingBoxE6 extendedBounds = bounds.createBoxIncluding(pointNE);
        return extendedBounds;
    }

    private void callActionButtonClicked(final DataRow dataRow) throws Exception
    {
        if (!isAnimating())
        {
            _dataSource.addSelectedItem(dataRow);
            _touchMapView.invokeActionButtonClicked();
        }
        else
        {
            if (_centerOnPartyRunnable != null)
            {
                removeCallbacks(_centerOnPartyRunnable);
            }
            _centerOnPartyRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before the call, so a runnable posted by a deferred call stays
                    // referenced and can be cancelled.
                    _centerOnPartyRunnable = null;
                    try
                    {
                        callActionButtonClicked(dataRow);
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
            };
            post(_centerOnPartyRunnable);
        }
    }

    private boolean handleMarkerClicked(OverlayItem item) throws Exception
    {
        _selectedMarker = item;
        MapAdapter adapter = _touchMapView.getAdapter();
        _touchMapView.setLongClick(false);

        IClusterItem clickedClusterItem = adapter.getClusterForMarker(item);

        if (_touchMapView.isMultiChoice())
        {
            // In multi-choice mode, items that are not multi-choice compatible swallow the tap
            // with no other effect.
            if (clickedClusterItem != null && !clickedClusterItem.isMarkerMultichoiceCompatible(adapter))
                return true;
        }

        if (!_touchMapView.isMultiChoice() || (clickedClusterItem != null && clickedClusterItem.isCluster()))
        {
            if (clickedClusterItem != null)
            {
                getController().animateTo(item.getPoint());
                if (clickedClusterItem.isCluster())
                {
                    _touchMapView.handleClusterMarkerClicked(clickedClusterItem);
                }
                else
                {
                    _touchMapView.handleSingleMarkerClicked(clickedClusterItem);
                }
            }
        }
        else
        {
            if (adapter.isSelectable(clickedClusterItem))
            {
                if (clickedClusterItem != null)
                {
                    DataRow dataRow = clickedClusterItem.getDataRow();
                    if (dataRow != null)
                    {
                        List<DataRow> selectedItems = _dataSource.getSelectedItems();
                        boolean isSelected = false;
                        Iterator<DataRow> iterator = selectedItems.iterator();
                        // Example: with selected ids [3, 8], tapping Id 8 removes it and leaves
                        // [3], while tapping Id 5 appends it and gives [3, 8, 5]; the list is
                        // changed in place.
                        Integer id = dataRow.getValueAsInt("Id");

                        while (iterator.hasNext())
                        {
                            DataRow selectedRow = iterator.next();
                            Integer selectedId = selectedRow.getValueAsInt("Id");

                            if (selectedId != null && selectedId.equals(id))
                            {
                                isSelected = true;
                                iterator.remove();
                                break;
                            }
                        }
                        if (!isSelected)
                        {
                            selectedItems.add(dataRow);
                        }
                        adapter.updateMarker(item);
                        invalidate();
                    }
                }
                // The selection callback runs for any selectable tap, even when no row was
                // toggled.
                if (_multiSelectionChanged != null)
                {
                    _multiSelectionChanged.selectedChanged();
                }
            }
        }
        return true;
    }

    private void handleMarkerLongClick(final OverlayItem item)
            throws Exception
    {
    }

    private void initialize(Context context, TouchMapView touchMapView)
    {
        _touchMapView = touchMapView;
        _context = context;

        setMapListener(_mapListener);
        setBackgroundColor(Color.WHITE);
        setMinZoomLevel(4);
        IMapController controller = getController();
        controller.setZoom(4);
        setClickable(true);
        setBuiltInZoomControls(false);
        setMultiTouchControls(true);
        LatLng europCenter = MapHelper.convertGoogleLatLngToOsm(TouchMapView.EUROP_CENTER_LAT_LNG);
        controller.animateTo(europCenter);

        ResourceProxyImpl resProxyImp = new ResourceProxyImpl(context);
        // The overlay starts empty and routes taps to _onItemGestureListener; reloadLayers and
        // drawMarker fill it.
        _itemOverlay = new ItemizedIconOverlay<>(new LinkedList<OverlayItem>(), _onItemGestureListener, resProxyImp);
        getOverlays().add(_itemOverlay);

        _gpsMyLocationProvider = new GpsMyLocationProvider(context);
        _gpsMyLocationProvider.setLocationUpdateMinDistance(_minDistanceToChangeLocation);
        _gpsMyLocationProvider.setLocationUpdateMinTime(_minTimeToChangeLocation);
        MyLocationNewOverlay myLocationConsumer = new MyLocationNewOverlay(_context, this);
        // The provider's fixes go to a MyLocationNewOverlay built for this map, and getMyLocation
        // reads the provider's last fix.
        _gpsMyLocationProvider.startLocationProvider(myLocationConsumer);

        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

        // Only the first enabled provider that already has a last known location is used, for one
        // immediate update plus periodic updates. If no provider has one, no LocationManager
        // updates are requested and onLocationChanged is never called through this registration.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers)
        {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
            {
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                locationManager.requestLocationUpdates(provider, _minTimeToChangeLocation, _minDistanceToChangeLocation, this);
                break;
            }
        }
    }

    private void refreshClusterManager(int zoom, Iterator<ClusterManager> layersIterator, int maxDistance) {
        // Advances the shared iterator by one layer and re-clusters that layer, so the loop in
        // reloadLayers must call it exactly once per hasNext check. Exceptions go to
        // ExceptionHandler, so one failing layer does not stop the others.
        ClusterManager clusterManager = layersIterator.next();
        float zoomFloat = zoom;
        try
        {
            clusterManager.refresh(zoomFloat, maxDistance);
        }
        catch (LibraryException e)
        {
            ExceptionHandler.handleException(e);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    private void removePathOverlays()
    {
        OverlayManager om = getOverlayManager();
        List<Overlay> list = new ArrayList<>();
        int n = om.size();
        for (int i = 0; i < n; i++)
        {
            Overlay o = om.get(i);
            if (o instanceof PathOverlay)
            {
                list.add(o);
            }
        }
        for (Overlay o : list)
        {
            om.remove(o);
        }
    }

    private void repeatCenterMap()
    {
        if (_centerOnPartyRunnable != null)
        {
            removeCallbacks(_centerOnPartyRunnable);
        }
        _centerOnPartyRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                _centerOnPartyRunnable = null;
                centerMap();
            }
        };
        post(_centerOnPartyRunnable);
    }

    private List<ClusterManager> setLayersOrder(Map<Integer, ClusterManager> layerManagers)
    {
        List<ClusterManager> sortedList = new ArrayList<>();

        for (Map.Entry<Integer, ClusterManager> layerManagerEntry : layerManagers.entrySet())
        {
            Integer layer = layerManagerEntry.getKey();
            ClusterManager manager = layerManagerEntry.getValue();
            if (layer >= -3369 && layer <= -3363)
            {
                sortedList.add(manager);
            }
        }

        for (Map.Entry<Integer, ClusterManager> layerManagerEntry : layerManagers.entrySet())
        {
            Integer layer = layerManagerEntry.getKey();
            ClusterManager manager = layerManagerEntry.getValue();
            if (layer >= 0)
            {
                sortedList.add(manager);
            }
        }

        return sortedList;
    }

    /**
     * A long press runs handleMarkerLongClick and returns false, so the overlay does not consume
     * it. A single tap returns handleMarkerClicked's result, or false after an exception.
     */
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> _onItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
    {
        @Override
        public boolean onItemLongPress(int index, OverlayItem item)
        {
            try
            {
                handleMarkerLongClick(item);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, OverlayItem item)
        {
            try
            {
                return handleMarkerClicked(item);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }

            return false;
        }
    };

    /**
     * Scrolling does nothing here. Zooming calls reloadLayers(false), which re-clusters only when
     * the integer zoom level has changed.
     */
    private MapListener _mapListener = new MapListener()
    {
        @Override
        public boolean onScroll(ScrollEvent event)
        {
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent event)
        {
            reloadLayers(false);
            return false;
        }
    };

}
