/*
 * Holds the map's markers, the cluster item behind each marker, the cluster layer managers by id,
 * and the current route. It works with Google or osmdroid markers, depending on the MapType given
 * at construction. addPoint stores each marker under its uid or id so that getClusterForMarker can
 * map a marker back to its item. getMarkerAtLocation scans the same marker list by distance.
 * getPointsInLayer, isLayerVisible and isMarkerInLayer use the manager straight away, so the layer
 * must have been added first.
 */
package zallatia.controls.maps;

import zallatia.data.DataRow;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.osmdroid.views.overlay.OverlayItem;

public class MapPointCollection {
    /**
     * A TreeMap keeps layers sorted by id, so getLayers and getAllLayerManagers iterate with the
     * negative weekday ids first.
     */
    private Map<Integer, ClusterManager> _clusterLayers;
    /**
     * Holds Marker objects for Google maps and OverlayItem objects otherwise, as set by _mapType.
     */
    private List<Object> _markers;
    /**
     * Keyed by the osmdroid item uid or the Google marker id.
     */
    private HashMap<String, IClusterItem> _points;
    private List<MapRouteElement> _routePoints;
    private MapType _mapType;

    public MapPointCollection(MapType mapType) {
        _clusterLayers = new TreeMap<Integer, ClusterManager>();
        _markers = new ArrayList<>();
        _points = new HashMap<String, IClusterItem>();
        _routePoints = new ArrayList<MapRouteElement>();
        this._mapType = mapType;
    }

    public void addClusterLayer(Integer layerId, ClusterManager layerManager) {
        _clusterLayers.put(layerId, layerManager);
    }

    /**
     * The marker must match the map type or the cast fails. A repeated uid replaces the stored
     * item, yet the marker is still appended to _markers a second time.
     */
    public void addPoint(Object marker, IClusterItem point) {
        String uid;
        if (_mapType.equals(MapType.OsmMaps)) {
            uid = ((OverlayItem) marker).getUid();
        } else {
            uid = ((Marker) marker).getId();
        }
        _points.put(uid, point);
        _markers.add(marker);
    }

    /**
     * Empties only the marker list. _points keeps its entries, so getClusterForMarker still
     * resolves them while getMarkerAtLocation finds nothing.
     */
    public void clearMarkers() {
        _markers.clear();
    }

    /**
     * Layer managers are left alone; clearPointsInLayerManagers clears those.
     */
    public void clearPoints() {
        _points.clear();
        _routePoints.clear();
        _markers.clear();
    }

    public void clearPointsInLayerManagers() {
        for (ClusterManager clusterManager : _clusterLayers.values()) {
            clusterManager.clear();
        }
    }

    /**
     * Returns the live map, so changes made by callers affect this collection.
     */
    public Map<Integer, ClusterManager> getAllLayerManagers() {
        return _clusterLayers;
    }

    public IClusterItem getClusterForMarker(OverlayItem marker) {
        return _points.get(marker.getUid());
    }

    public IClusterItem getClusterForMarker(Marker marker) {
        return _points.get(marker.getId());
    }

    /**
     * Any map type other than GoogleMaps is treated as osmdroid.
     */
    public IClusterItem getClusterForMarker(Object marker) {
        return _mapType.equals(MapType.GoogleMaps) ? getClusterForMarker((Marker) marker) : getClusterForMarker((OverlayItem) marker);
    }

    public ClusterManager getLayerManager(Integer layerId) {
        return _clusterLayers.get(layerId);
    }

    public Set<Integer> getLayers() {
        return _clusterLayers.keySet();
    }

    /**
     * Finds the nearest marker by straight-line distance in degrees, or returns null when there
     * are no markers. For a target of (0,0), a marker at (3,4) gives 5 and one at (1,1) gives
     * about 1.414, so the second is returned.
     */
    public Object getMarkerAtLocation(double latitude, double longitude) {
        Object closestMarker = null;
        Double closestLocationDelta = null;

        for (Object marker : _markers) {
            double markerLatitude;
            double markerLongitude;

            if (_mapType.equals(MapType.GoogleMaps)) {
                LatLng position = ((Marker) marker).getPosition();

                markerLatitude = position.latitude;
                markerLongitude = position.longitude;
            } else {
                org.osmdroid.util.LatLng position = ((OverlayItem) marker).getPoint();

                markerLatitude = position.getLatitude();
                markerLongitude = position.getLongitude();
            }

            double latitudeDelta = Math.pow(Math.abs((markerLatitude - latitude)), 2);
            double longitudeDelta = Math.pow(Math.abs((markerLongitude - longitude)), 2);
            Double locationDelta = Math.sqrt(latitudeDelta + longitudeDelta);

            // A marker replaces the current best only when strictly closer, since compareTo
            // returns 1 only for greater. On a tie the earlier marker wins.
            if (closestLocationDelta == null || closestLocationDelta.compareTo(locationDelta) == 1) {
                closestLocationDelta = locationDelta;
                closestMarker = marker;
            }
        }

        return closestMarker;
    }

    public List<IClusterItem> getPointsInLayer(int layerId)
    {
        ClusterManager clusterManager = _clusterLayers.get(layerId);

        return clusterManager.getItems();
    }

    public List<MapRouteElement> getRoutePoints() {
        return _routePoints;
    }

    public void setRoutePoints(List<MapRouteElement> routePoints) {
        // Each route element is linked to the first item in ClientsWithVisitLayer that has the
        // same party role id. Elements with a null id stay unlinked, and unmatched items keep
        // whatever element they had before.
        List<IClusterItem> markers = getPointsInLayer(MapLayers.ClientsWithVisitLayer);
        for (MapRouteElement routeElement : routePoints) {
            for (IClusterItem clusterItem : markers) {
                if(clusterItem != null && routeElement._partyRoleId != null && routeElement._partyRoleId.equals(clusterItem.getPartyRoleId())) {
                    clusterItem.setMapRouteElement(routeElement);
                    break;
                }
            }
        }

        // The elements are copied into the owned list, so later changes to the caller's list do
        // not affect it.
        _routePoints.clear();
        _routePoints.addAll(routePoints);
    }

    public boolean hasMarkerForRow(DataRow row) {
        if (row != null) {
            // Scans a snapshot of the items and compares rows with DataRow.equals. It returns
            // false for a null row.
            List<IClusterItem> items = new ArrayList<>(_points.values());

            for (IClusterItem item : items) {
                DataRow currentRow = item.getDataRow();
                if (currentRow != null && currentRow.equals(row)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isLayerVisible(Integer layerId)
    {
        ClusterManager clusterManager = _clusterLayers.get(layerId);

        return clusterManager.isVisible();
    }

    public boolean isMarkerInLayer(int layerId, IClusterItem clusterItem)
    {
        boolean result = false;

        ClusterManager clusterManager = _clusterLayers.get(layerId);
        List<IClusterItem> clusterItems = clusterManager.getItems();

        if(clusterItems != null)
        {
            // Membership relies on the items' equals, through List.contains.
            result = clusterItems.contains(clusterItem);
        }
        return result;
    }

    public void setLayerVisibility(int layerId, boolean isVisible, List<IClusterItem> handledLayerClusterChanges)
    {
        // Unlike the other layer queries, a missing layer is silently ignored here.
        ClusterManager clusterManager = _clusterLayers.get(layerId);

        if(clusterManager != null)
        {
            clusterManager.setVisible(isVisible, handledLayerClusterChanges);
        }
    }

    public int size() {
        // Counts distinct marker uids, which can be fewer than the markers in _markers.
        return _points.size();
    }

    /**
     * Pairs a Google marker with its layer id. Two instances are equal only when both the layer
     * and the marker match.
     */
    private static class MarkerInfo {
        public Marker marker;
        public int layer;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            }
            if (!(obj instanceof MarkerInfo)) {
                return false;
            } else {
                MarkerInfo mi = (MarkerInfo) obj;

                boolean result = true;

                if (layer != mi.layer) {
                    result = false;
                }
                if (result) {
                    result = marker.equals(mi.marker);
                }
                return result;
            }
        }
    }

}
