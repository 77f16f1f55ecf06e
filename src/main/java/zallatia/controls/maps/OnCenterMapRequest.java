/*
 * Works out one camera update for the map and animates to it. centerMap picks a strategy from the
 * view's week-mode and from-list flags. A single item or a context client gets a zoom on its own
 * position. Otherwise route, nearby, contexts-client or week bounds are merged into one builder
 * and turned into a padded bounds update. The helpers share the _mapCenter, _boundsBuilder,
 * _included and _didZoomed fields, and animateMap runs last. centerOnMarker works on its own and
 * needs setMapCenterAnimationCallback to be called first.
 */
package zallatia.controls.maps;

import android.location.Location;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;

import java.util.List;

class OnCenterMapRequest {

	/**
	 * Tolerance in degrees below which centerOnMarker treats the camera as already resting on the
	 * marker.
	 */
	private static final double DEFAULT_DOUBLE = 0.000001;
	private LatLng _startingPosition;
	private GoogleMap _map;
	private TouchMapView _touchMapView;
	private MapView _mapView;
	private MapAdapter _adapter;
	private LatLngBounds.Builder _boundsBuilder;
	/**
	 * includeBounds clears this whenever it is given null, and only includeAdapterBounds sets it
	 * back to true.
	 */
	private boolean _included = true;
	/**
	 * Pending camera update for animateMap. It survives between centerMap calls, so when no helper
	 * sets a new one the previous update is animated again.
	 */
	private CameraUpdate _mapCenter;
	private int _routePointsCount;
	private LatLng _clientContextPosition;
	/**
	 * While this is true, updateMap leaves _mapCenter alone, so a position zoom set earlier is not
	 * replaced by a bounds update.
	 */
	private boolean _didZoomed;
	private GoogleMap.CancelableCallback _mapCenterAnimationCallback;

	OnCenterMapRequest(TouchMapView touchMapView, MapView mapView) {
		_map = mapView.getMap();
		_touchMapView = touchMapView;
		_adapter = _touchMapView.getAdapter();
		IClusterItem contextClientInRoute = touchMapView.findContextClient(_adapter.getClientContextClusterList());
		// Captured once here. getClientContextPosition fills it in later only while it is still
		// null.
		_clientContextPosition = contextClientInRoute == null ? null : contextClientInRoute.getLatLng();
		_mapView = mapView;
		_startingPosition = _adapter.getStartingPosition();
	}

	void centerMap() {
		// The route size is read and a fresh builder is made first, so the helpers below see this
		// call's count and no bounds left from an earlier call.
		_routePointsCount = _adapter.getRoutePointsCount();
		_boundsBuilder = LatLngBounds.builder();
		boolean isFromList = _touchMapView.isFromList();
		boolean isWeekModeOn = _touchMapView.getWeekModeOn();
		if (!isWeekModeOn) {
			if (isFromList) {
				List<IClusterItem> clientContextClusterList = _adapter.getClientContextClusterList();
				getCenterForList(clientContextClusterList, false);
			} else {
				getDefaultCenter();
			}
		} else { //centrowanie dla listy tygodni	
			List<IClusterItem> weekClientList = _adapter.getWeekClientClusterList();
			getCenterForList(weekClientList, true);
		}
		animateMap();
	}

	/**
	 * Animates when either the latitude or the longitude offset exceeds DEFAULT_DOUBLE. Otherwise
	 * the callback finishes at once. The callback must be set before this is called.
	 */
	void centerOnMarker(Marker marker) {
		CameraPosition currentCameraPosition = _map.getCameraPosition();
		LatLng position = currentCameraPosition.target;
		LatLng markerPosition = marker.getPosition();
		double latitudeDifference = Math.abs(markerPosition.latitude - position.latitude);
		double longitudeDifference = Math.abs(markerPosition.longitude - position.longitude);
		// A marker offset in only one axis is also animated.
		if (latitudeDifference > DEFAULT_DOUBLE || longitudeDifference > DEFAULT_DOUBLE) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(markerPosition);
			_map.animateCamera(cameraUpdate, 250, _mapCenterAnimationCallback);
		} else {
			_mapCenterAnimationCallback.onFinish();
		}
	}

	boolean isDidZoomed() {
		return _didZoomed;
	}

	public void setDidZoomed(boolean didZoomed) {
		_didZoomed = didZoomed;
	}

	void setMapCenterAnimationCallback(GoogleMap.CancelableCallback mapCenterAnimationCallback) {
		_mapCenterAnimationCallback = mapCenterAnimationCallback;
	}

	private void animateMap() {
		if (_mapCenter != null && _map != null)
			_map.animateCamera(_mapCenter);
	}

	private void centerFailed() {
		_didZoomed = false;
	}

	private void centerMapOnContextClient() {
		getClientContextPosition();
		if (_clientContextPosition != null) {
			setZoomForPosition(_clientContextPosition, true);
		} else {
			centerOnBounds();
		}
	}

	private void getClientContextPosition() {
		if (_clientContextPosition == null) {
			// The fallback is the first item of layer 4 in the adapter's point collection.
			List<IClusterItem> pointsInContext = _adapter.getMapPointsCollection().getPointsInLayer(
					4);
			if (pointsInContext != null && !pointsInContext.isEmpty())
				_clientContextPosition = pointsInContext.get(0).getLatLng();
		}
	}

	private void centerMapOnRoute() {
		if (_routePointsCount == 0) {
			centerOnMyLocation();
		} else {
			centerOnBounds();
		}
	}

	/**
	 * With no bounds and no position zoom there is nothing to center on: as in centerOnMyLocation
	 * the previous camera update stays and centerFailed lets a later call retry.
	 */
	private void centerOnBounds() {
		includeAdapterBounds();
		if (_included || _didZoomed)
			updateMap();
		else
			centerFailed();
	}

	private void centerOnMyLocation() {
		Location myLocation = _map.getMyLocation();
		if (myLocation == null) {
			if (_startingPosition != null) {
				setZoomForPosition(_startingPosition, false);
			}
			// This runs even after the zoom to the starting position. The camera still moves
			// there, but _didZoomed is cleared so a later call recomputes the center.
			centerFailed();
		} else {
			LatLng myPosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			setZoomForPosition(myPosition, false);
		}
	}

	private void getCenterForList(List<IClusterItem> list, boolean isWeekModeOn) {
		// Exactly one item gets a position zoom. An empty list takes the bounds path and
		// contributes only the adapter's bounds.
		if (list.size() == 1) {
			IClusterItem clientItem = list.get(0);
			LatLng clientItemPosition = clientItem.getLatLng();
			setZoomForPosition(clientItemPosition, false);
		} else {
			LatLngBounds clientsFromListBounds = _adapter.getContexClientsBounds();
			if (!isWeekModeOn) {
				LatLngBounds bounds;
				if (_routePointsCount == 0) {
					bounds = _adapter.getContexClientsBounds();
				} else {
					bounds = _adapter.getRouteBounds();
				}
				// The selected bounds, the contexts-client bounds and every item position go into
				// the builder. A null bounds only clears _included.
				if (bounds != null || clientsFromListBounds != null) {
					includeBounds(bounds);
					includeBounds(clientsFromListBounds);

					for (IClusterItem item : list) {
						LatLng itemPosition = item.getLatLng();
						includeBounds(LatLngBounds.builder().include(itemPosition).build());
					}

					updateMap();
				}
			} else // week mode ON
			{
				// Whichever of the week bounds and the contexts-client bounds exist are merged.
				// With neither, _mapCenter keeps its previous value.
				LatLngBounds weekClientsBounds = _adapter.getWeekClientsBounds();
				if (weekClientsBounds != null) {
					if (clientsFromListBounds != null) {
						includeBounds(weekClientsBounds);
						includeBounds(clientsFromListBounds);
						updateMap();
					} else {
						includeBounds(weekClientsBounds);
						updateMap();
					}
				} else {
					if (clientsFromListBounds != null) {
						includeBounds(clientsFromListBounds);
						updateMap();
					}
				}
			}
		}
		// This is set even when no bounds existed, so later updateMap calls skip building until
		// the flag is reset.
		_didZoomed = true;
	}

	private void getDefaultCenter() {
		if (_map != null) {
			if (_touchMapView.getContextClientPartyRoleId() != null) {
				centerMapOnContextClient();
			} else {
				centerMapOnRoute();
			}
		} else {
			centerFailed();
		}
	}

	private void includeAdapterBounds() {
		_included = true;
		if (routeExistAndIsVisible()) {
			LatLngBounds routeBounds = _adapter.getRouteBounds();
			// With a single route point, the starting position is added to the route bounds as
			// well.
			if (_routePointsCount == 1) {
				includeBounds(routeBounds);
				includeStartingPosition();
			} else {
				includeBounds(routeBounds);
			}
		} else {
			includeBounds(_adapter.getNearbyBounds());
			// _included is reset first, so only a null nearby bounds in this call selects this
			// fallback. Without a starting position nothing is included or zoomed.
			if (!_included && _startingPosition != null) {
				setZoomForPosition(_startingPosition, true);
			}
		}
	}

	private void includeBounds(LatLngBounds bounds) {
		if (bounds != null) {
			_boundsBuilder.include(bounds.southwest);
			_boundsBuilder.include(bounds.northeast);
		} else {
			_included = false;
		}
	}

	private void includeStartingPosition() {
		if (_startingPosition != null) {
			_boundsBuilder.include(_startingPosition);
		}
	}

	/**
	 * Scales the zoom level by 1.4, so 10.0 becomes 14.0. It is applied only when
	 * setZoomForPosition gets isClientFromCard true.
	 */
	private Double makeCloser(Double zoom) {
		return zoom * 1.4;
	}

	private boolean routeExistAndIsVisible() {
		return _touchMapView.isRouteVisible() && _routePointsCount != 0 && _adapter.getRouteBounds() != null;
	}

	private void setZoomForPosition(LatLng position, boolean isClientFromCard) {
		// The view computes the zoom for a width of 40000 at this latitude.
		Double zoom = _touchMapView.getZoomForMetersWide(40000, position.latitude);
		if(isClientFromCard)
			zoom = makeCloser(zoom);
		_mapCenter = CameraUpdateFactory.newLatLngZoom(new LatLng(position.latitude, position.longitude),
				zoom.floatValue());
		_didZoomed = true;
	}

	private void updateMap() {
		// This is skipped once a position zoom exists, so that zoom takes precedence over bounds.
		if (!_didZoomed) {
			int padding = MapSettings.MAP_CENTER_BOUNDS_PADDING;
			// A view shorter than twice the padding gets no padding at all.
			if (_mapView.getHeight() < (padding * 2)) {
				padding = 0;
			}
			_mapCenter = CameraUpdateFactory.newLatLngBounds(_boundsBuilder.build(), padding);
		}
	}

}
