package zallatia.controls.maps;

import java.util.List;

public class MapRouteDownloadTaskParameters
{
	public MapRouteElement			_startPosition;
	public MapRouteElement			_endPosition;
	public List<MapRouteElement>	_waypoints;
	public boolean					_optimizeRoute;
	public boolean					_isCurrentLocationStart;

	/**
	 * A route needs a start and an end that each have a position or an address.
	 */
	public boolean isParamsValid()
	{
		return _startPosition != null && _startPosition.hasPositionOrAddress()
				&& _endPosition != null && _endPosition.hasPositionOrAddress()
				&& _waypoints != null;
	}
}
