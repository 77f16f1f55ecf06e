/*
 * Output of a route download. It starts as a success with empty lists; the task sets the failure
 * fields on error.
 */
package zallatia.controls.maps;

import com.google.android.m4b.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapRouteDownloadTaskResult
{
	public boolean					_isOk = true;
	public String					_errorMessage;
	public String					_errorStatus;
	public MapRouteDownloadTaskParameters _params;
	public List<MapRouteElement>	_orderedElements = new ArrayList<MapRouteElement>();
	public List<LatLng>				_points = new ArrayList<LatLng>();
}
