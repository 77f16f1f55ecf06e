/*
 * Wraps a Google MapView as the map control of a TouchMapView, turning activity lifecycle calls,
 * marker clicks, camera moves and user location fixes into clustering, selection and centering.
 * initializeMapIfNeeded sets the map up once, from OnActivityCreate or handleActivityResume, and
 * installs the marker-click and camera-change listeners. Each camera change stores the position
 * and calls reloadLayers, which rebuilds all markers when the integer zoom changes. A marker click
 * either toggles row selection in multi-choice mode or animates the camera to the marker, whose
 * finish callback hands the point to the TouchMapView. The _didZoomed flag is mirrored into the
 * OnCenterMapRequest so automatic centering stops once it has zoomed.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;

import zallatia.common.CustomColor;
import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.Projection;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GMap extends MapView implements IMapControl, IMenuSupport
{
	/**
	 * Zoom for the first camera move made by initializeMapIfNeeded.
	 */
	private static final Double StartZoom = 2.0d;
	
	private Context _context;
	private GoogleMap.CancelableCallback _mapCenterAnimationCallback;
	private GoogleMap.OnCameraChangeListener _cameraChange;
	private CameraPosition _cameraPosition;
	private GoogleMap.OnMyLocationChangeListener _initialMyLocationChanged;
	/**
	 * Once true, refresh stops installing the initial location listener.
	 */
	private boolean _firstUserLocationChangeHandled;
	private OnCenterMapRequest _onCenterMapRequest;
	private OnMyLocationChanged _myLocationChanged;
	private IDataSource _dataSource;
	private OnMapInitialized _onMapInitialized;
	private Marker _selectedMarker;
	private GoogleMap.OnMarkerClickListener _markerClickListener;
	private OnSelectedChanged _multiSelectionChanged;
	/**
	 * While true, and neither a route nor week mode is shown, centerMap does nothing.
	 */
	private boolean _didZoomed;
	private TouchMapView _touchMapView;
	/**
	 * Integer part of the zoom last used to rebuild clusters; starting at 0 means the first camera
	 * change at zoom 2 triggers a rebuild.
	 */
	private int _zoom;
	private boolean _mapInitialized;
	/**
	 * The retry posted by removeCallbacks(); it clears itself when run, so at most one is queued.
	 */
	private Runnable _centerOnPartyRunnable;

	public GMap(Context context, TouchMapView touchMapView)
	{
		super(context);
		// Forwards each fix to _myLocationChanged and, until centering has zoomed, recenters;
		// nothing happens when no observer is registered.
		_initialMyLocationChanged = new GoogleMap.OnMyLocationChangeListener()
		{
			@Override
			public void onMyLocationChange(Location arg0)
			{
				try
				{
					GoogleMap map = getMap();
					if (map != null)
					{
						Location location = map.getMyLocation();
						if (location != null)
						{
							if (_myLocationChanged != null)
							{
								_myLocationChanged.myLocationChanged(location);
								if (!_didZoomed)
								{
									centerMap();
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}

			}
		};

		// Runs when a centerOnMarker animation completes; a cancelled animation does nothing.
		_mapCenterAnimationCallback = new GoogleMap.CancelableCallback()
		{
			@Override
			public void onCancel()
			{
			}

			@Override
			public void onFinish()
			{
				try
				{
					handleMapMarkerCenterFinished();
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		};

		// Returning false for a null or unknown marker leaves the map's default marker handling in
		// place.
		_markerClickListener = new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				boolean result = false;
				if (marker != null)
				{
					try
					{
						result = handleMarkerClicked(marker);
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}

				return result;
			}
		};

		// The position is stored before reloadLayers because reloadLayers reads _cameraPosition.
		_cameraChange = new GoogleMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition cameraPosition)
			{
				_cameraPosition = cameraPosition;
				reloadLayers(false);
			}
		};

		initialize(context, touchMapView);
	}

	/**
	 * Created lazily; the animation callback is set again on every call.
	 */
	public OnCenterMapRequest getOnCenterMapRequest()
	{
		if (_onCenterMapRequest == null)
		{
			_onCenterMapRequest = new OnCenterMapRequest(_touchMapView, this);
		}

		_onCenterMapRequest.setMapCenterAnimationCallback(_mapCenterAnimationCallback);

		return _onCenterMapRequest;
	}

	@Override
	public void OnActivityCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initializeMapIfNeeded();
	}

	@Override
	public void centerMap()
	{
		// Centering runs while a route or week mode is shown, or before any zoom. A zero width or
		// height means no layout yet, so a retry is posted instead.
		if (_touchMapView.isRouteVisible() || _touchMapView.getWeekModeOn() || !isDidZoomed())
		{
			if (getWidth() != 0 && getHeight() != 0)
			{
				getOnCenterMapRequest().centerMap();
				// Copies the request's zoom state back so later location fixes stop recentering.
				setDidZoomed(_onCenterMapRequest.isDidZoomed());
			}
			else
			{
				removeCallbacks();
			}
		}
	}

	/**
	 * Cancels any queued retry and posts a new one, so repeated zero-size calls leave a single
	 * pending centerMap.
	 */
	private void removeCallbacks()
	{
		if(_centerOnPartyRunnable != null)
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

	@Override
	public void drawMarker(Float startPointLatitude, Float startPointLongitude, int homePin)
	{
		CustomMarkerOptions markerOptions = new CustomMarkerOptions();
		markerOptions.position(new LatLng(startPointLatitude.floatValue(), startPointLongitude.floatValue()));
		// The bottom-centre anchor puts the pin's tip on the coordinate.
		markerOptions.anchor(0.5f, 1);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		if (TabletScaleInfoProvider.getInstance().isTablet())
		{
			// On tablets the source density is overridden so BitmapFactory scales the pin by the
			// density DisplayMeasure computes.
			options.inDensity = DisplayMeasure.getInstance().calculateDensity(_context);
		}
		Bitmap bitmap = getResourcesBitmap(homePin, options);
		markerOptions.icon(bitmap);
		GoogleMap map = getMap();
		map.addMarker(markerOptions.getMarkerOptions());
	}

	@Override
	public float getDigitMarkerTextSize()
	{
		return (float) MapSettings.MARKER_DIGIT_TEXT_SIZE;
	}

	@Override
	public Object getMapControl()
	{
		return super.getMap();
	}

	@Override
	public List<MenuItem> getMenuItems()
	{
		return _touchMapView.getMenuItems();
	}

	@Override
	public Location getMyLocation()
	{
		GoogleMap map = getMap();
		Location location = (map != null)?map.getMyLocation(): null;
		return location;
	}

	@Override
	public Bitmap getResourcesBitmap(int id, BitmapFactory.Options options)
	{
		Bitmap result = BitmapFactory.decodeResource(_context.getResources(), id, options);
		return result;
	}

	@Override
	public TouchMapView getTouchMapView()
	{
		return _touchMapView;
	}

	/**
	 * Collects rows from visible layers whose items their cluster manager shows and that lie
	 * inside the on-screen bounds; the list is empty before the map exists.
	 */
	@Override
	public List<DataRow> getVisibleRows()
	{
		List<DataRow> result = new ArrayList<DataRow>();
		GoogleMap map = getMap();
		if (map != null)
		{
			Projection projection = map.getProjection();
			VisibleRegion visibleRegion = projection.getVisibleRegion();
			LatLngBounds visibleBounds = visibleRegion.latLngBounds;
			MapAdapter adapter = _touchMapView.getAdapter();
			MapPointCollection pointCollection = adapter.getMapPointsCollection();
			Set<Integer> layers = pointCollection.getLayers();
			for (Integer layer : layers)
			{
				ClusterManager layerManager = pointCollection.getLayerManager(layer);
				List<IClusterItem> rowsInLayer = pointCollection.getPointsInLayer(layer);
				if (rowsInLayer != null && layerManager.isVisible())
				{
					for (IClusterItem item : rowsInLayer)
					{
						LatLng itemLocation = item.getLatLng();
						boolean isPointVisible = layerManager.isItemVisible(item);
						if (itemLocation != null && visibleBounds.contains(itemLocation) && isPointVisible)
						{
							DataRow row = item.getDataRow();
							if (row != null)
							{
								boolean exists = false;
								// Rows are de-duplicated by the integer in column 0, so a row in
								// several layers appears once; the linear scan makes this
								// quadratic in the result size.
								Integer id = row.getValueAsInt(0);
								for (DataRow r : result)
								{
									if (r.getValueAsInt(0).equals(id))
									{
										exists = true;
										break;
									}
								}
								if (!exists)
								{
									result.add(row);
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public void handleActivityDestroy()
	{
		super.onDestroy();
	}

	public void handleActivityLowMemory()
	{
		super.onLowMemory();
	}

	public void handleActivityPause()
	{
		super.onPause();
	}

	public void handleActivityResume()
	{
		super.onResume();
		initializeMapIfNeeded();
	}

	/**
	 * Always records the marker as selected first. Returns false only when the adapter has no
	 * point for the marker; in multi-choice mode an incompatible point is consumed with no action.
	 */
	public boolean handleMarkerClicked(Marker marker) throws Exception
	{
		boolean markerHandled = true;
		_selectedMarker = marker;
		_touchMapView.setSelectedMarker(marker);
		_touchMapView.setLongClick(false);
		MapAdapter adapter = _touchMapView.getAdapter();

		IClusterItem mapPoint = adapter.getClusterForMarker(marker);
		if (mapPoint != null)
		{
			if (!_touchMapView.isMultiChoice() || (mapPoint.isMarkerMultichoiceCompatible(adapter)))
			{
				// Outside multi-choice, and for clusters within it, the camera animates to the
				// marker and handleMapMarkerCenterFinished continues when the animation ends.
				if (!_touchMapView.isMultiChoice() || (mapPoint != null && mapPoint.isCluster()))
				{
					getOnCenterMapRequest().centerOnMarker(marker);
				}
				else
				{
					if (adapter.isSelectable(mapPoint))
					{
						DataRow row = mapPoint.getDataRow();
						if (row != null)
						{
							// toggle the row in the selection
							List<DataRow> selected = _dataSource.getSelectedItems();
							Iterator<DataRow> it = selected.iterator();
							boolean alreadyExists = false;
							// Matched on the Id column, editing the list getSelectedItems
							// returned: a row already there is removed, otherwise it is added,
							// then the marker is redrawn to show the new state.
							Integer id = row.getValueAsInt("Id");
							while (it.hasNext())
							{
								Integer selectedRowId = it.next().getValueAsInt("Id");
								if (selectedRowId != null && selectedRowId.equals(id))
								{
									alreadyExists = true;
									it.remove();
									break;
								}
							}

							if (!alreadyExists)
							{
								selected.add(row);
							}
							adapter.updateMarker(marker);
						}

						// The listener is told of the change even when the point had no row.
						if (_multiSelectionChanged != null)
						{
							_multiSelectionChanged.selectedChanged();
						}
					}

				}
			}
		}
		else
		{
			markerHandled = false;
		}

		return markerHandled;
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
		if (_onCenterMapRequest != null)
		{
			_onCenterMapRequest.setDidZoomed(isDidZoomed);
		}
	}

	@Override
	public boolean isInitialized()
	{
		// True as soon as getMap returns a map, whether or not initializeMapIfNeeded has run.
		return getMap() != null;
	}

	@Override
	public boolean isPartyStartingPoint()
	{
		return _touchMapView.isPartyStartingPoint();
	}

	@Override
	public boolean isSateliteMode()
	{
		boolean result = false;
		GoogleMap map = getMap();
		if (map != null)
		{
			// Satellite mode is represented by the hybrid map type in both getter and setter.
			result = (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) ? true : false;
		}
		return result;
	}

	@Override
	public void setSateliteMode(boolean isSateliteMode)
	{
		GoogleMap map = getMap();
		if (map != null)
		{
			map.setMapType((isSateliteMode) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public boolean isSettingsMenu()
	{
		return true;
	}

	@Override
	public boolean isTrafficEnabled()
	{
		boolean result = false;
		GoogleMap map = getMap();
		if (map != null)
		{
			result = map.isTrafficEnabled();
		}
		return result;
	}

	@Override
	public void setTrafficEnabled(boolean isTrafficEnabled)
	{
		GoogleMap map = getMap();
		if (map != null)
		{
			map.setTrafficEnabled(isTrafficEnabled);
		}
	}

	@Override
	public void notifySelectionChanged()
	{
		if (_multiSelectionChanged != null)
		{
			try
			{
				_multiSelectionChanged.selectedChanged();
				// Layers are rebuilt with the zoom check bypassed so markers reflect the new
				// selection; nothing runs without a selection listener.
				this.reloadLayers(true);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		_touchMapView.onWindowVisibilityChanged(visibility);
	}

	@Override
	public void refresh(EntityData data)
	{
		GoogleMap map = getMap();

		if (map != null)
		{
			// With the party start point in use, or the first fix already handled, only the flag
			// is set; otherwise the initial listener is attached and the observer told listening
			// has started.
			if (_touchMapView.getIsPartyStartingPoint() || _firstUserLocationChangeHandled)
			{
				_firstUserLocationChangeHandled = true;
			}
			else
			{
				map.setOnMyLocationChangeListener(_initialMyLocationChanged);
				if (_myLocationChanged != null)
				{
					_myLocationChanged.onListenStarted();
				}
			}
		}
	}

	@Override
	public void refreshRoute(MapAdapter adapter)
	{

		List<LatLng> cachedRoutePoints = _touchMapView.getCachedRoutePoints();
		// Without cached points the adapter's route line is removed from the map.
		Polyline route = (Polyline)adapter.getRoute();
		if (cachedRoutePoints != null)
		{
			route.setPoints(cachedRoutePoints);
		}
		else
		{
			route.remove();
		}
	}

	@Override
	public void reloadLayers(boolean ignoreZoomChanged)
	{
		if (_cameraPosition != null)
		{
			MapAdapter adapter = _touchMapView.getAdapter();
			// Rebuilds run only on an integer zoom change or when forced, because map.clear
			// removes every marker, the home point and the route, all redrawn below.
			boolean zoomChanged = ((int) _cameraPosition.zoom) != _zoom;
			if (adapter != null && adapter.getMapPointsCollection() != null && (zoomChanged || ignoreZoomChanged))
			{
				_zoom = (int) _cameraPosition.zoom;
				List<ClusterManager> layersList;
				Map<Integer, ClusterManager> layerManagers = adapter.getMapPointsCollection().getAllLayerManagers();
				GoogleMap map = getMap();
				map.clear();
				layersList = setLayersOrder(layerManagers);
				Iterator<ClusterManager> layersIterator = layersList.iterator();
				Projection projection = map.getProjection();
				VisibleRegion visibleRegion = projection.getVisibleRegion();
				LatLngBounds latLngBounds = visibleRegion.latLngBounds;
				LatLng southwest = latLngBounds.southwest;
				LatLng northeast = latLngBounds.northeast;
				float results[] = new float[5];
				// Cluster distance is a tenth of the visible diagonal in metres from results[0]: a
				// 5000 m diagonal gives 500.
				Location.distanceBetween(northeast.latitude, northeast.longitude, southwest.latitude, southwest.longitude, results);
				float min = results[0] / 10;
				int min_distance = (int)min;
				_touchMapView.getAdapter().getMapPointsCollection().clearMarkers();
				while (layersIterator.hasNext())
				{
					ClusterManager clusterManager = layersIterator.next();
					refreshClusterManager(min_distance, clusterManager);
				}
				// The home point and route are drawn after the clusters since clear removed them.
				adapter.createHomePoint();

				if(_touchMapView.isRouteVisible())
				{
					adapter.clearRoute();
					adapter.getRoute();
					refreshRoute(adapter);
				}
			}
		}
	}

	@Override
	public void setDataSource(IDataSource dataSource)
	{
		_dataSource = dataSource;
	}

	@Override
	public void setOnMapInitialized(OnMapInitialized onMapInitialized)
	{
		_onMapInitialized = onMapInitialized;
	}

	@Override
	public void setOnMultiSelectionChanged(OnSelectedChanged changed)
	{
		_multiSelectionChanged = changed;
	}

	@Override
	public void setOnMyLocationChanged(OnMyLocationChanged myLocationChanged)
	{
		_myLocationChanged = myLocationChanged;
	}

	@Override
	public void showRoute(boolean show)
	{
		_touchMapView.getRouteCreator().showRoute(show);
	}

	@Override
	public void stopUserLocationListener()
	{
		GoogleMap map = getMap();
		if (map != null)
		{
			map.setOnMyLocationChangeListener(null);
		}
	}

	/**
	 * Sends the marker selected at click time to the cluster or single-marker handler; with no
	 * marker or point nothing happens.
	 */
	private void handleMapMarkerCenterFinished() throws Exception
	{
		if (_selectedMarker != null)
		{
			MapAdapter adapter = _touchMapView.getAdapter();
			IClusterItem mapPoint = adapter.getClusterForMarker(_selectedMarker);
			if (mapPoint != null)
			{
				if (mapPoint.isCluster())
				{
					_touchMapView.handleClusterMarkerClicked(mapPoint);
				}
				else
				{
					_touchMapView.handleSingleMarkerClicked(mapPoint);
				}
			}
		}
	}

	private void initialize(Context context, TouchMapView touchMapView)
	{
		_context = context;
		_touchMapView = touchMapView;
		setClickable(true);
		setBackgroundColor(CustomColor.DefaultDialogBackground);
	}

	private void initializeMapIfNeeded()
	{
		if(!_mapInitialized)
		{
			GoogleMap map = getMap();

			if (map != null)
			{
				// _mapInitialized stays false until getMap returns a map, so a later resume
				// retries the setup.
				MapsInitializer.initialize(this.getContext());
				_mapInitialized = true;
				map.setMyLocationEnabled(true);
				map.setOnMarkerClickListener(_markerClickListener);

				if (_onMapInitialized != null)
				{
					_onMapInitialized.initialized();
				}
				CameraUpdate mapCenter = CameraUpdateFactory.newLatLngZoom(TouchMapView.EUROP_CENTER_LAT_LNG, StartZoom.floatValue());
				map.animateCamera(mapCenter, 1, null);
				// The camera listener is attached only after the initial move to the Europe
				// constant at StartZoom is requested.
				map.setOnCameraChangeListener(_cameraChange);
			}
		}
	}

	/**
	 * A layer's IllegalArgumentException is swallowed and other failures are reported, so one
	 * failing layer does not stop the rest.
	 */
	private void refreshClusterManager(int min_distance, ClusterManager clusterManager)
	{
		try
		{
			clusterManager.refresh(_zoom, min_distance);

		}
		catch (IllegalArgumentException e)
		{
			// ignored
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

	/**
	 * Puts layers with non-negative keys first, then those keyed -3369 to -3363; other negative
	 * keys are left out, and order within each group follows the map's iteration order.
	 */
	private List<ClusterManager> setLayersOrder(Map<Integer, ClusterManager> layerManagers)
	{
		List<ClusterManager> result = new ArrayList<ClusterManager>();
		for (Map.Entry<Integer, ClusterManager> entry : layerManagers.entrySet())
		{
			Integer key = entry.getKey();
			ClusterManager value = entry.getValue();
			if (key >= 0)
			{
				result.add(value);
			}
		}
		// then the layers with keys in the reserved negative range
		for (Map.Entry<Integer, ClusterManager> entry : layerManagers.entrySet())
		{
			Integer key = entry.getKey();
			ClusterManager value = entry.getValue();
			if (key >= -3369 && key <= -3363)
			{
				result.add(value);
			}
		}
		return result;
	}

}
