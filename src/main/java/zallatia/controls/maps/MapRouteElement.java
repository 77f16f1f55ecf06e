package zallatia.controls.maps;

import zallatia.common.Date;
import zallatia.data.DataRow;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

/**
 * One stop of a route: the client's row, position, marker and visit state. _duration is the travel
 * time to this stop in minutes.
 */
public class MapRouteElement
{
	public String				_address;
	public int					_clientType;
	public Integer				_communicationId;
	public DataRow				_dataRow;
	public long					_duration;
	public Integer				_index;
	public boolean				_isClientContext;
	public boolean				_isVisitCanceled;
	public Boolean				_isVisitPending;
	public Marker				_marker;
	public CustomMarkerOptions	_markerOptions;
	public boolean				_notAssignment;
	public Integer				_partyRoleId;
	public LatLng				_position;
	public Date					_startDate;
	public int					_visited;

	public boolean hasPositionOrAddress()
	{
		return _position != null || (_address != null && !_address.isEmpty());
	}
}
