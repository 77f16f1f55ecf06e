/*
 * Listener receiving a MapRouteDownloadTaskResult; RouteCreator hands it to MapRouteDownloadTask.
 */
package zallatia.controls.maps;

public interface OnMapRouteDownloadTaskListener {

	void onFinished(
			MapRouteDownloadTaskResult result);
}
