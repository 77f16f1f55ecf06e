/*
 * Finds map rows that have no valid position, fills in their latitude and longitude on a
 * background thread, then repairs the layers and redraws the map. onPreExecute shows progress, and
 * doInBackground runs performGeocoding. That method gathers invalid rows from layers 3 and 0, the
 * seven day-named layers and the first item of layer 4. It reuses coordinates the adapter already
 * holds and sends any remaining rows to the platform Geocoder through geocodeRow. In
 * onPostExecute, the _changed flag and the returned rows decide whether the layers are repaired,
 * the adapter updated and the map refreshed and recentred.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import zallatia.common.IActivity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;
import zallatia.data.IDataRowChanged;

import com.google.android.m4b.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes no input and publishes no progress; the result is the list of rows that received
 * coordinates in this run.
 */
public class GeocoderTask extends AsyncTask<Void, Void, List<DataRow>> {

	private final MapAdapter _mapAdapter;
	private final IActivity _activity;
	/**
	 * Written in performGeocoding on the background thread and read in onPostExecute. It is true
	 * when at least one row lacked a valid position, even if none of them could be geocoded.
	 */
	private boolean _changed;
	private final ITouchMapView _map;

	public GeocoderTask(final TouchMapView map, final IActivity activity) {
		// The adapter is read once here, so every later step works on this adapter instance.
		_mapAdapter = map.getAdapter();
		_activity = activity;
		_map = map;
	}

	@Override
	protected List<DataRow> doInBackground(final Void... params) {
		List<DataRow> result = performGeocoding();
		return result;
	}

	@Override
	protected void onPostExecute(final List<DataRow> result) {
		super.onPostExecute(result);

		// Dismissed before any check, so the progress indicator closes even when nothing changed
		// or the result is null.
		_activity.dismissProgress();
		// Redraw runs only when something was invalid and at least one row got coordinates. For
		// example, three invalid rows on a device without a Geocoder give _changed true but an
		// empty result, so the map is left untouched.
		if (_changed && result != null && !result.isEmpty()) {
			final MapPointCollection pointCollection = _mapAdapter.getMapPointsCollection();
			final ClusterManager visitLayer = pointCollection.getLayerManager(0);
			final ClusterManager otherLayer = pointCollection.getLayerManager(3);
			final ClusterManager clientContextLayer = pointCollection.getLayerManager(4);
			final ClusterManager mondayLayer = pointCollection.getLayerManager(-3363);
			final ClusterManager tuesdayLayer = pointCollection.getLayerManager(-3364);
			final ClusterManager wednesdayLayer = pointCollection.getLayerManager(-3365);
			final ClusterManager thursdayLayer = pointCollection.getLayerManager(-3366);
			final ClusterManager fridayLayer = pointCollection.getLayerManager(-3367);
			final ClusterManager saturdayLayer = pointCollection.getLayerManager(-3368);
			final ClusterManager sundayLayer = pointCollection.getLayerManager(-3369);
			// Repairs the same layers that performGeocoding read from, letting each act on rows
			// whose Latitude and Longitude were just written.
			visitLayer.repairInvalidItems();
			otherLayer.repairInvalidItems();
			clientContextLayer.repairInvalidItems();
			mondayLayer.repairInvalidItems();
			tuesdayLayer.repairInvalidItems();
			wednesdayLayer.repairInvalidItems();
			thursdayLayer.repairInvalidItems();
			fridayLayer.repairInvalidItems();
			saturdayLayer.repairInvalidItems();
			sundayLayer.repairInvalidItems();
			_map.getMapControl().getTouchMapView().getRouteCreator().refreshRouteBounds();
			// Stored rows are read back by getGeocodedPartyRoles on the next run, where they can
			// replace a Geocoder lookup.
			_mapAdapter.setGeocodedPartyRoles(result);
			_mapAdapter.updateGeocodedRowsInDataSource();
			try
			{
				// Blocks the calling thread for 50 ms before refreshing. An exception from the
				// sleep or from refreshMap goes to ExceptionHandler, and centerMap still runs
				// afterwards.
				Thread.sleep(50);
				_map.refreshMap();
			} catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			_map.centerMap();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Progress is shown only for an active activity, while onPostExecute and onCancelled
		// dismiss it unconditionally.
		if (_activity.isActive()) {
			_activity.showProgress();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		_activity.dismissProgress();
	}

	/**
	 * Rows that already have a marker in mapPoints are skipped. An IOException from the lookup is
	 * only logged and leaves addresses null, so that row is skipped. Any other exception
	 * propagates to the caller's loop.
	 */
	private void geocodeRow(final Geocoder geocoder, final DataRow row, final MapPointCollection mapPoints, final List<DataRow> newRowsWithPositionData) throws Exception {
		if (!mapPoints.hasMarkerForRow(row)) {
			String address = row.getValueAsString("FirstAddressLine") + "," + row.getValueAsString("SecondAddressLine");
			List<Address> addresses = null;
			try {
				// Asks for at most one match, and only that first match is used.
				addresses = geocoder.getFromLocationName(address, 1);
			}
			catch (IOException ex) {
				ExceptionHandler.logException(ex);
			}
			if (addresses != null && !addresses.isEmpty()) {
				final Address addressOnMap = addresses.get(0);
				final Double latitude = addressOnMap.getLatitude();
				final Double longitude = addressOnMap.getLongitude();
				// The row's change listener is detached while the two values are written and then
				// put back, so these writes do not fire it. Coordinates are stored as
				// Double.toString text, such as "52.2297".
				IDataRowChanged event = row.getDataRowChanged();
				row.setDataRowChanged(null);
				row.setValue("Latitude", latitude.toString());
				row.setValue("Longitude", longitude.toString());
				row.setDataRowChanged(event);
				newRowsWithPositionData.add(row);
			}
		}
	}
	
	/**
	 * Returns the rows that received coordinates, either from the adapter's stored rows or from
	 * the Geocoder, and sets _changed as a side effect.
	 */
	private List<DataRow> performGeocoding() {
		List<DataRow> newRowsWithPositionData = new ArrayList<DataRow>();
		
		List<DataRow> allRowsWithoutValidPosition = new ArrayList<DataRow>();

		final MapPointCollection pointCollection = _mapAdapter.getMapPointsCollection();
		ClusterManager otherLayer = pointCollection.getLayerManager(3);
		// Rows from layers 3 and 0 are added without an Id check. Rows from the day-named layers
		// below are checked against everything collected so far.
		List<IClusterItem> invalidOtherClusters = otherLayer.getInvalidClusters();
		if (invalidOtherClusters != null && !invalidOtherClusters.isEmpty()) {
			for (IClusterItem invalidItem : invalidOtherClusters) {
				DataRow dataRow = invalidItem.getDataRow();
				allRowsWithoutValidPosition.add(dataRow);
			}
		}
		
		ClusterManager clientLayer = pointCollection.getLayerManager(0);
		List<IClusterItem> invalidVisitClusters = clientLayer.getInvalidClusters();
		if (invalidVisitClusters != null && !invalidVisitClusters.isEmpty()) {
			for (IClusterItem invalidItem : invalidVisitClusters) {
				DataRow dataRow = invalidItem.getDataRow();
				allRowsWithoutValidPosition.add(dataRow);
			}
		}
		
		ClusterManager mondayLayer = pointCollection.getLayerManager(-3363);
		ClusterManager tuesdayLayer = pointCollection.getLayerManager(-3364);
		ClusterManager wednesdayLayer = pointCollection.getLayerManager(-3365);
		ClusterManager thursdayLayer = pointCollection.getLayerManager(-3366);
		ClusterManager fridayLayer = pointCollection.getLayerManager(-3367);
		ClusterManager saturdayLayer = pointCollection.getLayerManager(-3368);
		ClusterManager sundayLayer = pointCollection.getLayerManager(-3369);
		
		List<IClusterItem> mondayInvalidClusters = mondayLayer.getInvalidClusters();
		List<IClusterItem> tuesdayInvalidClusters = tuesdayLayer.getInvalidClusters();
		List<IClusterItem> wednesdayInvalidClusters = wednesdayLayer.getInvalidClusters();
		List<IClusterItem> thursdayInvalidClusters = thursdayLayer.getInvalidClusters();
		List<IClusterItem> fridayInvalidClusters = fridayLayer.getInvalidClusters();
		List<IClusterItem> saturdayInvalidClusters = saturdayLayer.getInvalidClusters();
		List<IClusterItem> sundayInvalidClusters = sundayLayer.getInvalidClusters();
		
		// Null lists from the day-named layers are skipped, so points is never null and may simply
		// be empty.
		List<IClusterItem> points = new ArrayList<IClusterItem>();
		if(mondayInvalidClusters != null){
			points.addAll(mondayInvalidClusters);
		}
		if(tuesdayInvalidClusters != null){
			points.addAll(tuesdayInvalidClusters);
		}
		if(wednesdayInvalidClusters != null){
			points.addAll(wednesdayInvalidClusters);
		}
		if(thursdayInvalidClusters != null){
			points.addAll(thursdayInvalidClusters);
		}
		if(fridayInvalidClusters != null){
			points.addAll(fridayInvalidClusters);
		}
		if(saturdayInvalidClusters != null){
			points.addAll(saturdayInvalidClusters);
		}
		if(sundayInvalidClusters != null){
			points.addAll(sundayInvalidClusters);
		}

		if (points != null && !points.isEmpty()) {
			for (IClusterItem invalidItem : points) {
				DataRow dataRow = invalidItem.getDataRow();
				// An Id already collected is not added again. For example, a row with Id 7 found
				// in layer 0 and in two day-named layers is added only once.
				Integer id1 = dataRow.getValueAsInt("Id");
				boolean exists = false;
				for(DataRow row : allRowsWithoutValidPosition){
					Integer id2 = row.getValueAsInt("Id");
					if(id1.equals(id2)){
						exists = true;
						break;
					}
				}
				if(!exists){
					allRowsWithoutValidPosition.add(dataRow);
				}
			}			
		}
		
		DataRow clientRow = null;
		LatLng clientPosition = null;
		// Only the first item in layer 4 is considered. It counts as invalid when it has a row but
		// getLatLng returns null.
		List<IClusterItem> pointsInClientContextLayer = pointCollection.getPointsInLayer(4);
		if (pointsInClientContextLayer != null && !pointsInClientContextLayer.isEmpty()) {
			IClusterItem clientContextItem = pointsInClientContextLayer.get(0);
			clientRow =  clientContextItem.getDataRow();
			clientPosition = clientContextItem.getLatLng();
		}
		
		boolean clientMarkerInvalid = clientRow != null && clientPosition == null;
		
		if (clientMarkerInvalid) {
			allRowsWithoutValidPosition.add(clientRow);
		}

		// Fixed before the stored-row lookup, so _changed reflects invalid rows found, not rows
		// that ended up with a position.
		boolean changed = !allRowsWithoutValidPosition.isEmpty();
		this._changed = changed;
		
		boolean letsGeocodeRest = true;
		try {
			List<DataRow> geocodedRows = _mapAdapter.getGeocodedPartyRoles();
			if(geocodedRows != null && geocodedRows.size()>0){
				int geocodedCount = 0;
				// matched counts each invalid row once even if the stored list holds the same Id
				// twice. With 3 invalid rows and 2 matched, geocodedCount is 2, below 3, so the
				// Geocoder pass still runs. The 2 matched rows keep the copied coordinates but are
				// not added to the result here.
				boolean[] matched = new boolean[allRowsWithoutValidPosition.size()];
				for(DataRow rowGeocoded : geocodedRows){
					Integer id1 = rowGeocoded.getValueAsInt("Id");
					for(int i = 0; i < allRowsWithoutValidPosition.size(); i++){
						DataRow row = allRowsWithoutValidPosition.get(i);
						Integer id2 = row.getValueAsInt("Id");
						if(id1.equals(id2)){
							String lat = rowGeocoded.getValueAsString("Latitude");
							String lon = rowGeocoded.getValueAsString("Longitude");
							row.setValue("Latitude", lat);
							row.setValue("Longitude", lon);
							if(!matched[i]){
								matched[i] = true;
								geocodedCount++;
							}
						}
					}
				}
				// When every invalid row matched, the whole list becomes the result and the
				// Geocoder is not used. Any exception in this block leaves letsGeocodeRest true.
				if(geocodedCount>=allRowsWithoutValidPosition.size()){
					newRowsWithPositionData = allRowsWithoutValidPosition;
					letsGeocodeRest = false;
				}
			}
		}catch (Exception e) {
			ExceptionHandler.handleException(e);
		}

		// Without a platform Geocoder no lookup happens, and the result holds only what was filled
		// above.
		if (letsGeocodeRest && changed && Geocoder.isPresent()) {
			try {
				final Context context = _mapAdapter.getContext();
				final Geocoder geocoder = new Geocoder(context);
				// geocodeRow appends successful rows to the result. A non-IO exception ends the
				// loop, but rows already added stay in the result.
				for (DataRow row : allRowsWithoutValidPosition) {
					geocodeRow(geocoder, row, pointCollection, newRowsWithPositionData);
				}
			} catch (Exception e) {
				ExceptionHandler.logException(e);
			}
		}

		return newRowsWithPositionData;
	}

}
