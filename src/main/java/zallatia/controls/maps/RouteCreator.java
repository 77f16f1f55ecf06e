/*
 * Prepares and drives route drawing for a TouchMapView. executeRouteDownloadTask cancels any
 * running MapRouteDownloadTask, resolves the start and end points and widens the adapter's route
 * bounds. It then starts a new download or redraws without one through refreshRoute; an OsmMap
 * control asks for geocoding instead. initRouteRows filters data rows for the route, and
 * refreshRouteBounds merges map points and the device location into cached bounds. Cached route
 * points are shared with the view, and refreshRoute clears both copies before the map control
 * redraws.
 */
package zallatia.controls.maps;

import android.location.Location;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

class RouteCreator {
	private final TouchMapView _touchMapView;
	private final MapAdapter _adapter;
	private MapRouteDownloadTask _routeDownloadTask;
	private OnMapRouteDownloadTaskListener _routeDownloadTaskListener;
	private List<DataRow> _routeRows = new ArrayList<DataRow>();
	private LatLngBounds _routeBounds;
	private IMapControl _mapControl;
	/**
	 * Taken from the view at construction and replaced by setCachedRoutePoints. refreshRoute
	 * clears it together with the view's copy.
	 */
	private Object _cachedRoutePoints;
	private IActivity _activity;


	RouteCreator(TouchMapView touchMapView) {
		_touchMapView = touchMapView;
		_activity = _touchMapView.getActivity();
		_adapter = _touchMapView.getAdapter();
		_cachedRoutePoints = _touchMapView.getCachedRoutePoints();
		_mapControl = _touchMapView.getMapControl();
	}

	public void setRouteDownloadTaskListener(OnMapRouteDownloadTaskListener listener) {
		_routeDownloadTaskListener = listener;
	}

	void executeRouteDownloadTask(boolean optimize) {
		if (_mapControl instanceof OsmMap) {
			// An OsmMap control gets geocoding from the view instead of a route download.
			this._touchMapView.invokeGeocode();

		} else {
			// Only one download is kept at a time, so a previous task is cancelled before a new
			// one may start.
			if (_routeDownloadTask != null) {
				_routeDownloadTask.cancel(true);
				_routeDownloadTask = null;
			}
			if (!_touchMapView.getWeekModeOn() && _adapter != null) {
				List<MapRouteElement> elements = _adapter.getRoutePoints();
				MapRouteElement startElement = _touchMapView.getStartRoutePoint();

				// A start point without a position falls back to the first waypoint, or to none
				// when there are no waypoints.
				if (startElement._position == null) {
					if (!elements.isEmpty()) {
						startElement = elements.get(0);
					} else {
						startElement = null;
					}
				}
				boolean currentLocationStart = _touchMapView.isCurrentLocationStart();
				// Continues when the start has a position or an address, or when the route is not
				// set to start at the current location.
				if ((startElement != null && startElement.hasPositionOrAddress()) || !currentLocationStart) {
					Float startPointLatitude = _touchMapView.getStartPointLatitude();
					Float startPointLongitude = _touchMapView.getStartPointLongitude();
					// A download needs the start point coordinates or a user context party role
					// id, plus at least one waypoint.
					if (((startPointLatitude != null && startPointLongitude != null) || _touchMapView
							.getUserContextPartyRoleId() != null) && !elements.isEmpty()) {
						_routeDownloadTask = new MapRouteDownloadTask(_activity,
								_routeDownloadTaskListener);
						MapRouteDownloadTaskParameters params = new MapRouteDownloadTaskParameters();
						params._optimizeRoute = optimize;
						// The download reads the waypoints in the background: it gets their copy, as the
						// adapter's own list is emptied and refilled when the map reloads meanwhile.
						params._waypoints = new ArrayList<MapRouteElement>(elements);
						MapRouteElement endElement = new MapRouteElement();
						// The end is the start point coordinates when both are set, and otherwise
						// the last waypoint itself.
						if (startPointLatitude != null && startPointLongitude != null) {
							endElement._position = new LatLng(startPointLatitude, startPointLongitude);
						} else {
							endElement = elements.get(elements.size() - 1);
						}
						params._endPosition = endElement;
						params._startPosition = startElement;
						params._isCurrentLocationStart = currentLocationStart;
						// Widens the stored route bounds to cover the start position and, when
						// coordinates exist, the end position.
						LatLngBounds routeBounds = _adapter.getRouteBounds();
						if (routeBounds != null) {
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							builder.include(routeBounds.southwest);
							builder.include(routeBounds.northeast);
							if (startElement._position != null)
								builder.include(startElement._position);
							if (startPointLatitude != null && startPointLongitude != null)
								builder.include(endElement._position);
							LatLngBounds bounds = builder.build();
							_adapter.setRouteBounds(bounds);
						}

						// When the parameters are invalid, the route is redrawn from the adapter
						// without a download.
						if (params.isParamsValid() && !elements.isEmpty()) {

							_routeDownloadTask.execute(params);
						} else {
							refreshRoute();
						}
						// If the adapter's route point count differs from the view's ordered
						// elements, a redraw also runs, even after the download has started.
						if (_adapter.getRoutePointsCount() != _touchMapView.getOrderedRouteElements().size())
							refreshRoute();
					} else {
						// With no waypoints but ordered elements still present, a redraw makes the
						// drawing follow the empty waypoint list.
						if (elements.isEmpty() && !_touchMapView.getOrderedRouteElements().isEmpty())
							refreshRoute();
					}
				}
			}
		}
	}

	List<DataRow> initRouteRows(DataRowCollection rows) throws Exception {
		// The same list is cleared and returned on every call, so a result from an earlier call
		// changes too.
		_routeRows.clear();
		int communicationPlannedStartColumnIndex = rows
				.getColumnIndex("CommunicationPlannedStart");
		int isCommunicationOnRouteColumnIndex = rows.getColumnIndex("IsCommunicationOnRoute");
		for (DataRow row : rows) {
			Boolean isCommunicationOnRoute = row
					.getValueAsBoolean(isCommunicationOnRouteColumnIndex);
			// A null flag counts as false, and rows without a planned start date are skipped as
			// well.
			if (isCommunicationOnRoute != null && isCommunicationOnRoute) {
				Date date = row.getValueAsDate(communicationPlannedStartColumnIndex);
				if (date != null) {
					_routeRows.add(row);
				}
			}
		}
		return _routeRows;
	}

	LatLngBounds refreshRouteBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean build = false;
		// Starting from the previous result means the bounds only grow across calls.
		if (_routeBounds != null) {
			builder.include(_routeBounds.southwest);
			builder.include(_routeBounds.northeast);
			build = true;
		}

		MapPointCollection mapPointsCollection = _adapter.getMapPointsCollection();
		List<IClusterItem> pointsInLayer = mapPointsCollection.getPointsInLayer(0);

		for (IClusterItem item : pointsInLayer) {
			LatLng latLng = item.getLatLng();
			if (latLng != null) {
				builder.include(latLng);
				build = true;
			}
		}
		// Week mode also adds the points of seven more layers.
		if (_touchMapView.getWeekModeOn()) {
			List<IClusterItem> mondayPoints = mapPointsCollection
					.getPointsInLayer(-3363);
			List<IClusterItem> tuesdayPoints = mapPointsCollection
					.getPointsInLayer(-3364);
			List<IClusterItem> wednesdayPoints = mapPointsCollection
					.getPointsInLayer(-3365);
			List<IClusterItem> thursdayPoints = mapPointsCollection
					.getPointsInLayer(-3366);
			List<IClusterItem> fridayPoints = mapPointsCollection
					.getPointsInLayer(-3367);
			List<IClusterItem> saturdayPoints = mapPointsCollection
					.getPointsInLayer(-3368);
			List<IClusterItem> sundayPoints = mapPointsCollection
					.getPointsInLayer(-3369);
			List<IClusterItem> points = new ArrayList<IClusterItem>();
			points.addAll(mondayPoints);
			points.addAll(tuesdayPoints);
			points.addAll(wednesdayPoints);
			points.addAll(thursdayPoints);
			points.addAll(fridayPoints);
			points.addAll(saturdayPoints);
			points.addAll(sundayPoints);

			for (IClusterItem item : points) {
				LatLng latLng = item.getLatLng();
				if (latLng != null) {
					builder.include(latLng);
					build = true;
				}
			}

		}

		Location myLocation = _mapControl.getMyLocation();
		if (myLocation != null) {
			double latitude = myLocation.getLatitude();
			double longitude = myLocation.getLongitude();
			LatLng myLatLng = new LatLng(latitude, longitude);
			builder.include(myLatLng);
			build = true;
		}

		// The start point is added only when something else was, because
		// LatLngBounds.Builder.build throws when nothing is included. With no points, the previous
		// bounds are returned, which may be null.
		if (build) {
			if (_adapter.getStartPointLatitude() != null && _adapter.getStartPointLongitude() != null) {
				LatLng homePosition = new LatLng(_adapter.getStartPointLatitude(),
						_adapter.getStartPointLongitude());
				builder.include(homePosition);
			}
			_routeBounds = builder.build();
		}
		return _routeBounds;
	}

	void setCachedRoutePoints(List<LatLng> cachedRoutePoints) {
		_cachedRoutePoints = cachedRoutePoints;
		// Redraws at once using the new cache.
		_mapControl.refreshRoute(_adapter);
	}

	void showRoute(boolean show) {
		// Showing redraws from scratch. Hiding removes the adapter's route, cast to Polyline, from
		// the map and then clears it in the adapter.
		if (show)
			refreshRoute();
		else {
			((Polyline) _adapter.getRoute()).remove();
			
			_adapter.clearRoute();
		}
	}

	private void refreshRoute() {
		// Clears the task reference and both cached copies of the route points before the map
		// control redraws.
		_routeDownloadTask = null;
		_cachedRoutePoints = null;
		_touchMapView.setCachedRoutePoints(null);
		_mapControl.refreshRoute(_adapter);
	}
}
