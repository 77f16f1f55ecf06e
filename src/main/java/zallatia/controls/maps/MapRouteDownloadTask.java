/*
 * Builds a Directions request from the start, end and waypoints, fetches the JSON body on a
 * background thread, and passes it to GoogleDrivingDirectionsParser together with a result object.
 * Any exception in building, fetching or parsing marks the result failed with a translated
 * message. onPostExecute then hands the result, which carries the original parameters, to the
 * listener on the UI thread.
 */
package zallatia.controls.maps;

import android.content.Context;
import android.os.AsyncTask;

import zallatia.common.IActivity;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Downloads a driving route through the waypoints from the Google Directions service and reports
 * the parsed result to the listener on the UI thread.
 */
public class MapRouteDownloadTask extends AsyncTask<MapRouteDownloadTaskParameters, Void, MapRouteDownloadTaskResult>
{
	private static final String DirectionsUrl = "https://maps.googleapis.com/maps/api/directions/json";
	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	private static final int Timeout = 30000;

	private final IActivity _activity;
	private final OnMapRouteDownloadTaskListener _listener;

	public MapRouteDownloadTask(IActivity activity, OnMapRouteDownloadTaskListener listener)
	{
		_activity = activity;
		_listener = listener;
	}

	@Override
	protected MapRouteDownloadTaskResult doInBackground(MapRouteDownloadTaskParameters... params)
	{
		// Only the first parameter object is used; any others are ignored.
		MapRouteDownloadTaskParameters parameters = params[0];
		MapRouteDownloadTaskResult result = new MapRouteDownloadTaskResult();
		result._params = parameters;

		try
		{
			String response = download(createUrl(parameters));
			// _activity is cast to Context, so the activity must also be a Context.
			GoogleDrivingDirectionsParser.parse(response, parameters, result, (Context) _activity);
		}
		catch (Exception ex)
		{
			result._isOk = false;
			result._errorMessage = Dictionary.getInstance().translate("027dd4ec-b27b-4480-91df-ad2134ba87bd", "Nie udało się pobrać trasy.", ContextType.UserMessage);
		}

		return result;
	}

	@Override
	protected void onPostExecute(MapRouteDownloadTaskResult result)
	{
		if (_listener != null)
			_listener.onFinished(result);
	}

	private static String createUrl(MapRouteDownloadTaskParameters parameters) throws Exception
	{
		// Example: with optimizing on and two waypoints, the value becomes
		// "optimize:true|lat,lng|address" before encoding. With optimizing off and no waypoints,
		// it is empty.
		StringBuilder waypoints = new StringBuilder(parameters._optimizeRoute ? "optimize:true" : "");

		for (MapRouteElement element : parameters._waypoints)
		{
			if (waypoints.length() > 0)
				waypoints.append('|');
			waypoints.append(toLocation(element));
		}

		return DirectionsUrl
				+ "?origin=" + URLEncoder.encode(toLocation(parameters._startPosition), "UTF-8")
				+ "&destination=" + URLEncoder.encode(toLocation(parameters._endPosition), "UTF-8")
				+ "&waypoints=" + URLEncoder.encode(waypoints.toString(), "UTF-8")
				+ "&mode=driving";
	}

	private static String toLocation(MapRouteElement element)
	{
		String result;

		if (element._position != null)
			result = String.format(Locale.US, "%f,%f", element._position.latitude, element._position.longitude);
		else
			result = element._address;

		return result;
	}

	private static String download(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(Timeout);
		connection.setReadTimeout(Timeout);

		try
		{
			// getInputStream throws for HTTP error statuses, which ends as a failed result.
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;

			while ((count = input.read(buffer)) != -1)
				output.write(buffer, 0, count);

			input.close();
			// The body is decoded as UTF-8 regardless of the response headers.
			return output.toString("UTF-8");
		}
		finally
		{
			// Runs on success and on failure, so the connection is always released.
			connection.disconnect();
		}
	}
}
