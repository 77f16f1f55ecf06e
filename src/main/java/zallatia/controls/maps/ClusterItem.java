/*
 * Represents one map point, or a group of points merged because they lie close together. An item
 * starts single, holding its row, marker options and position. The first addMarker call turns it
 * into a cluster by moving that content into a child item, and each later call appends another
 * child and shifts the position. ClusterManager builds these groups per zoom level, reads
 * getLatLng and getMarkerOptions to draw them, and sets the selected count during multi-choice.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.graphics.Bitmap;

import zallatia.data.DataRow;

import com.google.android.m4b.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClusterItem implements IClusterItem
{
	/**
	 * Both constructors set this to 0. ClusterManager resets and increments it while counting
	 * selected rows, and increaseSelectedItemsCount unboxes it, so it must not be null.
	 */
	private Integer 			_selectedItemsCount;
	private	Bitmap			_pinBitmap;
	private	static	final	String				Id					= "Id";
	private Context 			_context;
	private boolean 			_isCluster 			= false;
	private DataRow 			_dataRow;
	private Integer 			_partyRoleId;
	/**
	 * Empty while the item is single. Once it is a cluster, the first entry is the item's own
	 * former content and each later entry is one added marker.
	 */
	private List<ClusterItem> _markerList		= new ArrayList<ClusterItem>();
	private LatLng 			_position;
	private MapRouteElement 	_routeRlement;
	private CustomMarkerOptions _markerOptions;
	private ArrayList<DataRow> _dataRowCollection;

	/**
	 * The position still comes from the marker options here; only setMapRouteElement copies the
	 * route element's position.
	 */
	public ClusterItem (CustomMarkerOptions markerOptions, DataRow dataRow, Context context, MapRouteElement routeElement)
	{
		this (markerOptions, dataRow, context);
		this._routeRlement = routeElement;
		this._selectedItemsCount = 0;
	}

	public ClusterItem (CustomMarkerOptions markerOptions, DataRow dataRow, Context context)
	{
		// markerOptions is dereferenced at once, so it must not be null.
		this._position = markerOptions.getPosition();
		this._context = context;
		this._markerOptions = markerOptions;
		this._dataRow = dataRow;
		this._selectedItemsCount = 0;
		setupPartyRoleId();
	}

	/**
	 * Order matters on the first call: the child copy is made while _pinBitmap still holds the
	 * previous bitmap, and the new bitmap is applied to the cluster's options only at the end.
	 */
	@Override
	public void addMarker(CustomMarkerOptions markerOptions, Bitmap bitmap, DataRow dataRow)
	{
		if (!_isCluster)
		{
			_isCluster = true;
			_markerOptions = createMarkerOptions();
			_markerList.add(new ClusterItem(_markerOptions, _dataRow, _context));
			// A cluster has no row of its own, so getDataRow returns null once this has run; the
			// rows live in the children.
			this._dataRow = null;
		}

		this._pinBitmap = bitmap;
		_markerList.add(new ClusterItem(markerOptions, dataRow, _context));
		// Averages the current position with the new one, so later points weigh more. Example:
		// (10,20) plus (12,24) gives (11,22), and then adding (14,20) gives (12.5,21). The
		// cluster's marker options keep the position set when they were created.
		refreshLatLng(markerOptions.getPosition());

		_markerOptions.icon(_pinBitmap);
	}

	@Override
	public boolean equals(Object object)
	{
		if (object instanceof ClusterItem)
		{
			// compares positions, and route element indexes when both items have a route element
			final ClusterItem clusterItem = (ClusterItem) object;

			final LatLng itemLatLng = clusterItem.getLatLng();
			if (itemLatLng != null)
			{
				// With no route element on either side, positions decide. With route elements on
				// both sides, equal positions and equal route indexes are needed. Any other mix,
				// or a null position on the other item, returns false.
				if (clusterItem.getMapRouteElement() == null && this._routeRlement == null)
					return itemLatLng.equals(this._position);
				else if (itemLatLng.equals(this._position) && clusterItem.getMapRouteElement() != null && this._routeRlement != null)
					return clusterItem.getMapRouteElement()._index.equals(this._routeRlement._index);
			}
		}

		return false;
	}

	@Override
	public DataRow getDataRow()
	{
		return _dataRow;
	}

	@Override
	public List<DataRow> getDataRowCollection()
	{
		// Built once on first call and then cached, so markers added after that call are not
		// reflected. For a single item the list is empty.
		if(this._dataRowCollection == null)
		{
			this._dataRowCollection = new ArrayList<DataRow>();
			for(final ClusterItem item : this._markerList)
			{
				this._dataRowCollection.add(item._dataRow);
			}
		}
		return this._dataRowCollection;
	}

	@Override
	public LatLng getLatLng()
	{
		return _position;
	}

	@Override
	public MapRouteElement getMapRouteElement()
	{
		return _routeRlement;
	}

	@Override
	public void setMapRouteElement(MapRouteElement mapRouteElement)
	{
		this._routeRlement = mapRouteElement;
		// A null route element leaves the current position unchanged.
		if (this._routeRlement != null)
			this._position = mapRouteElement._position;
	}

	@Override
	public List<ClusterItem> getMarkerList()
	{
		return _markerList;
	}

	public void setMarkerList (List<ClusterItem> markerList)
	{
		this._markerList = markerList;
	}

	@Override
	public CustomMarkerOptions getMarkerOptions()
	{
		// A route element's options take precedence, which is why ClusterManager clears the route
		// element on merged clusters.
		return _routeRlement != null ? _routeRlement._markerOptions : _markerOptions;
	}

	public void setMarkerOptions (CustomMarkerOptions markerOptions)
	{
		this._markerOptions = markerOptions;
	}

	@Override
	public Integer getPartyRoleId()
	{
		return _partyRoleId;
	}

	@Override
	public Integer getSelectedItemsCount()
	{
		return _selectedItemsCount;
	}

	@Override
	public void setSelectedItemsCount (Integer selectedItemsLength)
	{
		this._selectedItemsCount = selectedItemsLength;
	}

	@Override
	public void increaseSelectedItemsCount()
	{
		this._selectedItemsCount++;
	}

	@Override
	public boolean isCluster()
	{
		return _isCluster;
	}

	@Override
	public boolean isMarkerMultichoiceCompatible (MapAdapter adapter)
	{
		// A cluster passes only if every child passes; a single item checks itself. The layer
		// lookup uses contains, so it relies on equals above.
		final Map<Integer, ClusterManager> layerManager = adapter.getMapPointsCollection().getAllLayerManagers();
		if (isCluster())
		{
			final List<ClusterItem>markerList = getMarkerList();
			for (final ClusterItem item : markerList)
			{
				if (!checkMarkerinLayer(layerManager, item))
					return false;
			}

			return true;
		}
		else
		{
			if (!checkMarkerinLayer(layerManager, this))
				return false;
			else
				return true;
		}
	}

	public void setIsCluster(boolean isCluster)
	{
		this._isCluster = isCluster;
	}

	public void setPosition (LatLng newPosition)
	{
		this._position = newPosition;
	}

	@Override
	public String toString()
	{
		return "isCluster: " + _isCluster + " size: " + (_markerList.size() + 1) + " Position: " + (_position == null ? "" : _position.toString());
	}

	@Override
	public void tryToFindPositionInDataRow()
	{
		// Only fills a missing position. Non-numeric text makes Double.parseDouble throw
		// NumberFormatException.
		if (_position == null && _dataRow != null)
		{
			final String latitude = _dataRow.getValueAsString("Latitude");
			final String longitude = _dataRow.getValueAsString("Longitude");
			if (latitude != null && longitude != null)
			{
				final Double latitudeValue = Double.parseDouble(latitude);
				final Double longitudeValue = Double.parseDouble(longitude);
				this._position = new LatLng (latitudeValue, longitudeValue);
				// The route element's options are updated too, because getMarkerOptions returns
				// those when a route element is set.
				this._markerOptions.position(this._position);
				if(_routeRlement != null)
					this._routeRlement._markerOptions.position(this._position);
			}
		}
	}

	// false when the item belongs to one of the layers -3369..-3363
	private boolean checkMarkerinLayer(Map<Integer, ClusterManager> layerManager, IClusterItem item)
	{
		// Returns false on the first layer in that id range whose items contain the item, and true
		// if there is none.
		for (Map.Entry<Integer, ClusterManager> map : layerManager.entrySet())
		{
			final Integer activeLayerId = map.getKey();

			if (activeLayerId >= -3369 && activeLayerId <= -3363)
			{
				final ClusterManager manager = map.getValue();
				if (manager.getItems().contains(item))
					return false;
			}
		}

		return true;
	}

	private CustomMarkerOptions createMarkerOptions()
	{
		final CustomMarkerOptions markerOptions = new CustomMarkerOptions();

		markerOptions.position(_position);
		// Anchor (0.5, 1.0) puts the bottom centre of the icon on the position.
		markerOptions.anchor(0.5F, 1.0F);
		markerOptions.icon(_pinBitmap);

		return markerOptions;
	}

	private void refreshLatLng (LatLng second)
	{
		final double latitude = (_position.latitude + second.latitude) / 2;
		final double longitude = (_position.longitude + second.longitude) / 2;
		this._position = new LatLng (latitude, longitude);
	}

	private void setupPartyRoleId()
	{
		// With no row the id stays null.
		if (this._dataRow != null)
			this._partyRoleId = _dataRow.getValueAsInt(Id);
	}
}
