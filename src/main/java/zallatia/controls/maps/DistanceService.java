/*
 * Fills the "Distance" column of map route rows with a distance from the adapter's start point,
 * and blanks that column across the data source when the stored calculation is stale.
 * updateDistance only writes to rows whose value is still unset. A clear from
 * clearDistanceIfNeeded therefore has to happen first for values to be recomputed.
 */
package zallatia.controls.maps;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import com.google.android.m4b.maps.model.LatLng;

class DistanceService
{
	private final MapAdapter _mapAdapter;
	private Float _latitudeDegreeLength;
	private Float _longitudeDegreeLength;
	
	DistanceService(MapAdapter mapAdapter)
	{
		_mapAdapter = mapAdapter;
	}
	
	public void setLatitudeDegreeLength(Float latitudeDegreeLength)
	{
		_latitudeDegreeLength = latitudeDegreeLength;
	}
	
	public void setLongitudeDegreeLength(Float longitudeDegreeLength)
	{
		_longitudeDegreeLength = longitudeDegreeLength;
	}
	
	/**
	 * Returns null if the position, either start coordinate or either degree length is missing.
	 * Each coordinate gap is scaled by its degree length and squared, and the squares are summed
	 * with no square root: a latitude gap of 0.01 times 111000 gives 1110, then 1232100.
	 */
	private Float calculateDistance(LatLng position)
	{
		Float distance = null;
		
		Float startPointLatitude = _mapAdapter.getStartPointLatitude();
		Float startPointLongitude = _mapAdapter.getStartPointLongitude();
		
		if (position != null && startPointLatitude != null && startPointLongitude != null &&
				_latitudeDegreeLength != null && _longitudeDegreeLength != null)
		{			
			Double latitude = position.latitude;
			Double longitude = position.longitude;
			
			float latitudeDistance = Math.abs(latitude.floatValue() - startPointLatitude.floatValue());
			latitudeDistance *= _latitudeDegreeLength;
			latitudeDistance *= latitudeDistance;
			float longitudeDistance= Math.abs(longitude.floatValue() - startPointLongitude.floatValue());
			longitudeDistance *= _longitudeDegreeLength;
			longitudeDistance *= longitudeDistance;
			
			distance = latitudeDistance + longitudeDistance;
		}
		
		return distance;
	}
	
	/**
	 * Sets Distance to null on every row, so the next updateDistance recomputes it; a missing data
	 * object or table makes this a no-op.
	 */
	void clearDistanceIfNeeded() throws Exception
	{
		if (shouldClearDistance())
		{
			IData data = _mapAdapter.getDataSource().getItems();
			if (data != null)
			{
				DataTable dataTable = data.getData();
				if (dataTable != null)
				{
					DataRowCollection rowCollection = dataTable.getRows();
					for (DataRow row : rowCollection)
					{
						row.setValue("Distance", null);
					}
				}
			}
		}
	}
	
	/**
	 * Stays false without a calculation date. For today's date it still clears while a start
	 * coordinate is null or the first user location change is unhandled.
	 */
	boolean shouldClearDistance()
	{
		boolean shouldClearDistance = false;
		
		Date calculationDate = _mapAdapter.getCalculationDate();
		if (calculationDate != null)
		{
			shouldClearDistance = !DateCalculator.isCurrentDate(calculationDate);
			if (!shouldClearDistance)
			{
				shouldClearDistance
						= _mapAdapter.getStartPointLatitude() == null ||
						_mapAdapter.getStartPointLongitude() == null ||
						!_mapAdapter.getMapControl().isFirstUserLocationChangeHandled();
			}
		}
		
		return shouldClearDistance;
	}
	
	void updateDistance(MapRouteElement element)
	{
		try
		{			
			DataRow row = element._dataRow;
			Object currentDistance = row.getValueAsObject("Distance");
			// Only null or an Integer zero counts as unset, so a stored Float, even 0.0, is kept;
			// failures are logged, not thrown.
			if (currentDistance == null ||
					(currentDistance instanceof Integer && currentDistance.equals(0)))
			{
				if (element._position != null)
				{
					Float distance = calculateDistance(element._position);
					if (distance != null)
					{
						row.setValue("Distance", distance);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.logException(ex);
		}
	}
}
