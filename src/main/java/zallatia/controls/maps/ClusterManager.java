/*
 * Holds one layer's points and groups them per integer zoom level, then draws the groups on either
 * a Google map or an osmdroid overlay. Points enter through addCluster, and those without a
 * position are kept aside until repairInvalidItems can place them. refresh computes the groups for
 * a level through createClusters and shoutCluster, caching them in _clusters with the threshold in
 * _distances, then adds markers and registers them in the shared MapPointCollection. When the
 * layer is hidden, only items on the ignore list are grouped and drawn. clear and clearLayer drop
 * the caches so the next refresh recomputes.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;

import zallatia.common.Date;
import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ClusterManager
{
	final private Context 					_context;
	/**
	 * Both values are saved by refresh so that refreshWithOldData can repeat the last call.
	 */
	private int 								_lastMinDistance;
	private String 							_name;
	private boolean 							_isVisible = true;
	private float							_lastZoom;
	private IMapControl 					_map;
	/**
	 * Created lazily; it holds items whose marker had no position when added.
	 */
	private List<IClusterItem> 				_invalidClusters;
	private Bitmap							_pinBitmap;
	/**
	 * Keyed by truncated zoom. A key being present marks the level as computed, and shoutCluster
	 * reads the threshold from here.
	 */
	private Map<Integer, Integer> 			_distances;
	/**
	 * Caller's list, stored by reference via setVisible. createClusters appends to it.
	 */
	private List<IClusterItem> 				_ignoreList;
	/**
	 * True merges by distance; false merges only points with identical coordinates.
	 */
	private boolean 							_isClusterMode = true;
	private Map<Integer, List<IClusterItem>> 	_clusters;
	private MapPointCollection 				_mapPointsCollection;
	private final MapAdapter 						_adapter;
	private List<IClusterItem> 				_items;

	ITouchMapView _touchMapView;

	/**
	 * _adapter and _map must be set before intitalize, which reads the point collection and loads
	 * the pin bitmap through them.
	 */
	ClusterManager (ITouchMapView map, Context context, int iconId)
	{
		this._adapter = map.getAdapter();
		this._map = map.getMapControl();
		this._touchMapView = map;
		this._context = context;

		intitalize(iconId);
	}

	public void addCluster (CustomMarkerOptions markerOptions, DataRow dataRow, MapRouteElement routeElement)
	{
		IClusterItem item = new ClusterItem(markerOptions, dataRow, _context, routeElement);

		// contains uses ClusterItem.equals, so a second row at the same position with no route
		// element is not added.
		if (!_items.contains(item))
			_items.add(item);

		if (dataRow == null || markerOptions == null)
			return;

		// routeElement is dereferenced here, so this overload expects one whenever the row and
		// options are present.
		if (markerOptions.getPosition() == null && routeElement._position == null)
		{
			if (_invalidClusters == null)
				_invalidClusters = new ArrayList<IClusterItem>();

			_invalidClusters.add(item);
		}
	}

	public void addCluster(CustomMarkerOptions markerOptions, DataRow dataRow)
	{
		IClusterItem item = new ClusterItem(markerOptions, dataRow, _context);

		// Unlike the route overload, this adds duplicates.
		_items.add(item);

		if (dataRow == null || markerOptions == null)
			return;

		if (markerOptions.getPosition() == null)
		{
			if (_invalidClusters == null)
				_invalidClusters = new ArrayList<IClusterItem>();

			_invalidClusters.add(item);
		}
	}

	public void addCluster (IClusterItem cluster)
	{
		_items.add(cluster);

		if (cluster == null || cluster.getDataRow() == null || cluster.getMarkerOptions() == null)
			return;

		if (cluster.getMarkerOptions().getPosition() == null)
		{
			if (_invalidClusters == null)
				_invalidClusters = new ArrayList<IClusterItem>();

			_invalidClusters.add(cluster);
		}
	}

	public void clear()
	{
		// clear empties the items as well; clearLayer keeps them and only forces regrouping.
		_items.clear();
		_distances.clear();
		_clusters.clear();

		if (_invalidClusters != null)
			_invalidClusters.clear();
	}

	public void clearLayer()
	{
		_distances.clear();
		_clusters.clear();
	}

	/**
	 * The marker joins the first group within range; otherwise it starts a new single item
	 * carrying the route element. On a hidden layer, both merged and new groups are added to the
	 * ignore list so they stay drawable.
	 */
	public void createClusters(CustomMarkerOptions markerOptions, List<IClusterItem> clusters, int zoom, DataRow dataRow, MapRouteElement routeElement)
	{
		boolean isAdded = false;

		for (IClusterItem cluster : clusters)
		{
			LatLng firstPosition = markerOptions.getPosition();
			LatLng secondPosition = cluster.getLatLng();

			// A zoom of -1 never merges, and shoutCluster is false until refresh has stored a
			// distance for this level.
			if (shoutCluster(firstPosition, secondPosition, zoom) && zoom != -1)
			{
				cluster.addMarker(markerOptions, _pinBitmap, dataRow);
				// A merged group reports no route element, so getMarkerOptions returns the group's
				// own options.
				cluster.setMapRouteElement(null);
				isAdded = true;

				if (!_isVisible && _ignoreList != null)
					_ignoreList.add(cluster);

				break;
			}
		}

		if (!isAdded)
		{
			IClusterItem cluster = new ClusterItem(markerOptions, dataRow, _context);
			cluster.setMapRouteElement(routeElement);

			if (!_isVisible && _ignoreList != null)
				_ignoreList.add(cluster);

			clusters.add(cluster);
		}
	}

	public Map<Integer, List<IClusterItem>> getClusters()
	{
		return _clusters;
	}

	public List<IClusterItem> getInvalidClusters()
	{
		return _invalidClusters;
	}

	public List<IClusterItem> getItems()
	{
		return _items;
	}

	public boolean isItemVisible(IClusterItem item)
	{
		return _isVisible || (_ignoreList != null && _ignoreList.contains(item));
	}

	public boolean isVisible()
	{
		return _isVisible;
	}

	public void refresh(float zoom, int minDistance) throws Exception
	{
		_lastZoom = zoom;
		_lastMinDistance = minDistance;
		List<IClusterItem> allItems = new ArrayList<>(_items);

		// Truncates, so for example 14.7 and 14.2 both use level 14 and share the cache.
		final int clusterLevel = (int) zoom;

		if (_map instanceof GMap)
		{
			GoogleMap googleMap = ((GMap) _map).getMap();

			// While an ignore list is set, the caches are replaced and every refresh regroups;
			// without one, a level is computed once and reused.
			if (_ignoreList != null)
			{
				_clusters = new HashMap<>();
				_distances = new HashMap<>();
			}

			if (_distances.get(clusterLevel) == null && (_isVisible || _ignoreList != null))
			{
				_distances.put(clusterLevel, minDistance);
				List<IClusterItem> clusters = new ArrayList<>();

				for (IClusterItem item : allItems)
				{
					// On a hidden layer, only ignore-list items are grouped.
					if (!_isVisible && !_ignoreList.contains(item))
						continue;

					createClusters(item.getMarkerOptions(), clusters, clusterLevel, item.getDataRow(), item.getMapRouteElement());
				}

				_clusters.put(clusterLevel, clusters);
			}

			List<IClusterItem> items = _clusters.get(clusterLevel);

			// Selection counts are applied before any marker for this level is added.
			boolean isMultichoice = _map.getTouchMapView().isMultiChoice();
			if (isMultichoice)
				countSelectedItems(clusterLevel);

			// Happens when the layer is hidden with no ignore list and the level was never
			// computed.
			if (items == null)
				return;

			for (IClusterItem item : items)
			{
				if (!_isVisible && (_ignoreList == null || !_ignoreList.contains(item)))
					continue;

				CustomMarkerOptions markerOptions = item.getMarkerOptions();

				// Items without a position are skipped; any registered as invalid can be placed
				// later by repairInvalidItems.
				if (markerOptions.getPosition() != null)
				{
					Marker newMarker = googleMap.addMarker(markerOptions.getMarkerOptions());
					_mapPointsCollection.addPoint(newMarker, item);
					_adapter.updateMarker(newMarker);
				}
			}
		}
		else if (_map instanceof OsmMap)
		{
			OsmMap osmMap = (OsmMap) _map;

			if (_ignoreList != null)
			{
				_clusters = new HashMap<>();
				_distances = new HashMap<>();
			}

			if (_distances.get(clusterLevel) == null && (_isVisible || _ignoreList != null))
			{
				_distances.put(clusterLevel, minDistance);
				List<IClusterItem> clusters = new ArrayList<>();

				for (IClusterItem item : allItems)
				{
					if (!_isVisible && !_ignoreList.contains(item))
						continue;

					createClusters(item.getMarkerOptions(), clusters, clusterLevel, item.getDataRow(), item.getMapRouteElement());
				}

				_clusters.put(clusterLevel, clusters);
			}

			boolean isMultichoice = _map.getTouchMapView().isMultiChoice();
			if (isMultichoice)
				countSelectedItems(clusterLevel);

			List<IClusterItem> items = _clusters.get(clusterLevel);
			if (items == null)
				return;

			for (IClusterItem item : items)
			{
				if (!_isVisible && (_ignoreList == null || !_ignoreList.contains(item)))
					continue;

				CustomMarkerOptions markerOptions = item.getMarkerOptions();

				if (markerOptions.getPosition() != null)
				{
					ItemizedIconOverlay overlay = osmMap.getItemOverlay();
					// Each overlay item gets a random UUID as its id and a position converted to
					// osmdroid coordinates.
					OverlayItem overlayItem = new OverlayItem(
						UUID.randomUUID().toString(), "", "",
					MapHelper.convertGoogleLatLngToOsm(markerOptions.getPosition()));

					final DataRow dataRow = item.getDataRow();
					BitmapDrawable drawable;
					if (dataRow != null)
					{
						// The type is only computed in week mode when the row has a planned start;
						// otherwise it stays 0.
						int markerType = 0;
						Date communicationPlannedStart = dataRow.getValueAsDate("CommunicationPlannedStart");
						if (_touchMapView.getWeekModeOn() && communicationPlannedStart != null)
							markerType = _adapter.checkMarkerType(communicationPlannedStart);

						// Types in this range keep the options' own drawable; any other type takes
						// the adapter's image for the row.
						if (markerType >= -3369 && markerType <= -3363)
						{
							drawable = (BitmapDrawable)markerOptions.getDrawableIcon();
						}
						else
						{
							final Bitmap icon = _adapter.getMarkerImage(dataRow, null, _adapter.isFromOfferPresentation());
							drawable = new BitmapDrawable(icon);
						}

						// A route element replaces the icon with the adapter's digit drawable
						// unless the map uses a party starting point.
						if(!_map.isPartyStartingPoint() && item.getMapRouteElement() != null)
							drawable = _adapter.setupDigitDrawable(item.getMapRouteElement());

						drawable.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());
						overlayItem.setMarker(drawable);
					}
					else
						overlayItem.setMarker(markerOptions.getDrawableIcon());


					overlay.addItem(overlayItem);
					_mapPointsCollection.addPoint(overlayItem, item);
				}
			}
		}
	}

	public void refreshWithOldData()
	{
		try
		{
			// Any exception is passed to ExceptionHandler rather than thrown.
			refresh(_lastZoom, _lastMinDistance);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Each item is removed only once it gets a position and a Google marker, so unresolved items
	 * are retried on the next call. On an osmdroid map nothing is removed.
	 */
	public void repairInvalidItems()
	{
		if (_invalidClusters != null)
		{
			Iterator<IClusterItem> iterator = _invalidClusters.iterator();

			while (iterator.hasNext())
			{
				IClusterItem item = iterator.next();
				item.tryToFindPositionInDataRow();
				LatLng position = item.getLatLng();

				if (position != null && _map instanceof GMap)
				{
					GoogleMap googleMap = ((GMap) _map).getMap();
					Marker newMarker = googleMap.addMarker(item.getMarkerOptions().getMarkerOptions());
					_mapPointsCollection.addPoint(newMarker, item);
					MapRouteElement element = item.getMapRouteElement();

					// Links the new marker back to its route element.
					if (element != null)
						element._marker = newMarker;

					iterator.remove();
				}
			}
		}
	}

	public void setIsClusterMode(boolean mode)
	{
		this._isClusterMode = mode;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public void setVisible(boolean isVisible, List<IClusterItem> ignoreList)
	{
		this._isVisible = isVisible;
		this._ignoreList = ignoreList;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(_name);
		sb.append("] ClusterMode: ");
		sb.append(_isClusterMode);
		sb.append(" Visible: ");
		sb.append(_isVisible);
		sb.append(" items: ");
		sb.append(_items.size());
		return sb.toString();
	}

	private void countSelectedItems(int zoom)
	{
		// Only clusters are counted; single items are left unchanged.
		final DataSource mapDS = (DataSource) _map.getTouchMapView().getDataSource();
		final List<DataRow> selectedItems = mapDS.getSelectedItems();
		List<IClusterItem> items = _clusters.get(zoom);

		if (items != null)
		{
			for (final IClusterItem item : items)
			{
				if (item.isCluster())
				{
					item.setSelectedItemsCount(0);
					boolean addToMultiChoice = false;
					List<ClusterItem> markerList = item.getMarkerList();

					for (ClusterItem marker : markerList)
					{
						final DataRow row = marker.getDataRow();

						if (selectedItems.contains(row))
							item.increaseSelectedItemsCount();
					}

					// The cluster counts as fully selected only when every child row is selected.
					// Example: 3 children with 2 selected gives false; 3 of 3 gives true.
					if (markerList.size() == item.getSelectedItemsCount().intValue())
						addToMultiChoice = true;

					// The icon is updated only when no child sits in the layer range checked by
					// isMarkerMultichoiceCompatible.
					if (item.isMarkerMultichoiceCompatible(_adapter))
						_adapter.updateClusterMarkerIcon(item, addToMultiChoice);
				}
			}
		}
	}

	private void intitalize(int pinResouceId)
	{
		_items = new ArrayList<>();
		_clusters = new HashMap<>();
		_distances = new HashMap<>();
		_mapPointsCollection = _adapter.getMapPointsCollection();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;

		// On tablets the pin is decoded with the calculated density.
		if (TabletScaleInfoProvider.getInstance().isTablet())
		{
			options.inDensity = DisplayMeasure.getInstance().calculateDensity(this._context);
		}

		_pinBitmap = _map.getResourcesBitmap(pinResouceId, options);
	}

	private boolean shoutCluster (LatLng first, LatLng second, int zoom)
	{
		boolean shoutCluster = false;

		// Returns false when either point is missing or no threshold is stored for the level.
		if (_distances.get(zoom) != null && first != null && second != null)
		{
			int distance = _distances.get(zoom);

			// distanceBetween writes metres into result[0], and the comparison is strict. Example:
			// with a threshold of 50, points 30 m apart merge but points 50 m apart do not.
			if (_isClusterMode)
			{
				float[] result = new float[5];
				Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, result);
				shoutCluster = result[0] < distance;
			}
			else
				shoutCluster = (first.latitude == second.latitude && first.longitude == second.longitude);
		}

		return shoutCluster;
	}
}
