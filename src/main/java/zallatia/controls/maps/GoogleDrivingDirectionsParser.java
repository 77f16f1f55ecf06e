/*
 * Turns a Google Directions JSON response into fields of a MapRouteDownloadTaskResult. parse reads
 * the status: OK leads to getTheRoute, and any other status sets the error fields with a
 * translated message. getTheRoute reorders the request's waypoints by waypoint_order, then walks
 * the legs to give each arriving element its duration and end position. It also appends every
 * step's decoded polyline to result._points. The start element takes its position from the first
 * leg when it has none, and durations are rounded up to 5-minute blocks and stored in minutes.
 */
package zallatia.controls.maps;

import android.content.Context;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import com.google.android.m4b.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDrivingDirectionsParser {

	/**
	 * In minutes; roundSecondsToMinutes turns it into 300 seconds.
	 */
	private final static long DurationRound = 5;

	/**
	 * waypoint_order lists indices into the request's waypoints in the order the route visits
	 * them. For example, order [1, 0] yields [waypoint 1, waypoint 0], and an index outside the
	 * list throws.
	 */
	private static List<MapRouteElement> createOrderedList(final MapRouteDownloadTaskParameters parameters, final JSONArray jsonWaypointOrder) throws Exception {
		final List<MapRouteElement> result = new ArrayList<MapRouteElement>();
		final List<MapRouteElement> sourceOrderList = parameters._waypoints;
		final int count = jsonWaypointOrder.length();
		for (int i = 0; i < count; i++) {
			final int index = jsonWaypointOrder.getInt(i);
			final MapRouteElement element = sourceOrderList.get(index);
			result.add(element);
		}
		return result;
	}

	/**
	 * Decodes Google's encoded polyline format. Each coordinate is stored as a delta from the
	 * previous point, in units of 1e-5 degrees, so lat and lng are running sums across the whole
	 * string.
	 */
	private static List<LatLng> decodePolyLine(final String poly) {
		int len = poly.length();
		int index = 0;
		List<LatLng> decoded = new ArrayList<LatLng>();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				// Each character minus 63 carries five data bits in its low bits, and 0x20 marks
				// that another chunk follows, least significant chunk first.
				b = poly.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit is the sign. For example, result 3 gives ~(1) = -2 and result 4 gives
			// 2.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = poly.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			decoded.add(new LatLng((double) lat / 100000, (double) lng / 100000));
		}
		return decoded;
	}

	private static void fillStartElementIfNeeded(final JSONObject leg, final MapRouteElement startElement) throws Exception {
		// An already known start position is kept, and only a missing one is taken from the leg.
		if (startElement._position == null) {
			final JSONObject jsonStartLocation = leg.getJSONObject("start_location");
			final Double lat = jsonStartLocation.getDouble("lat");
			final Double lng = jsonStartLocation.getDouble("lng");
			final LatLng position = new LatLng(lat, lng);
			startElement._position = position;
		}
	}

	private static void getTheRoute(final MapRouteDownloadTaskParameters parameters, final MapRouteDownloadTaskResult result, final JSONObject json) throws Exception {
		// Only the first route is read.
		final JSONObject jsonRoute = json.getJSONArray("routes").getJSONObject(0);
		final JSONArray jsonLegs = jsonRoute.getJSONArray("legs");
		final JSONArray jsonWaypointOrder = jsonRoute.getJSONArray("waypoint_order");
		final List<MapRouteElement> orderedList = createOrderedList(parameters, jsonWaypointOrder);
		final int waypointsCount = orderedList.size();
		final int legsCount = jsonLegs.length();
		// Leg i ends at ordered waypoint i, and any leg beyond the waypoints ends at _endPosition.
		// With 2 waypoints and 3 legs, leg 2 belongs to the end element.
		for (int i = 0; i < legsCount; i++) {
			final JSONObject leg = jsonLegs.getJSONObject(i);
			MapRouteElement element;
			if (i < waypointsCount) {
				element = orderedList.get(i);
			} else {
				element = parameters._endPosition;
			}
			processRouteLeg(leg, result, element);
			if (i == 0) {
				final MapRouteElement startElement = parameters._startPosition;
				fillStartElementIfNeeded(leg, startElement);
			}
		}
		if (!parameters._isCurrentLocationStart) {
			if (!orderedList.isEmpty()) {
				orderedList.get(0)._duration = 0; // czas do pierwszego
																	// nie
																	// liczy się, ponieważ jest to start trasy
			}
		}
		result._orderedElements = orderedList;
	}

	private static String handleErrorResponse(final String jsonStatus) throws LibraryException {
		// A status not listed here leaves the message empty.
		String result = "";
		if (jsonStatus.equals("ZERO_RESULTS")) {
			result = Dictionary.getInstance().translate("a2edd6ec-a294-4bad-9f14-78b0c991b866", "Wystąpił błąd w trakcie wyznaczania trasy, trasa nie może być wyznaczona dla wybranych klientów.", ContextType.UserMessage);
		} else if (jsonStatus.equals("MAX_WAYPOINTS_EXCEEDED")) {
			result = Dictionary.getInstance().translate("b557b606-0a97-4d1f-a055-fb2570dc80fe", "Trasa posiada ponad 23 punkty, wyznaczenie trasy nie jest możliwe.", ContextType.UserMessage);
		} else if (jsonStatus.equals("NOT_FOUND")) {
			result = Dictionary.getInstance().translate("942fb673-ffbc-4c10-a344-53e6b9861cf9", "Nie można odnaleźć jednego z punktów, trasa nie może być zoptymalizowana dla wybranych klientów.", ContextType.UserMessage);
		} else if (jsonStatus.equals("INVALID_REQUEST")) {
			result = Dictionary.getInstance().translate("81105959-e4d3-43c5-a90e-f192042e1f35", "Nieprawidłowe zapytanie do serwera Google, trasa nie może być wyznaczona dla wybranych klientów.", ContextType.UserMessage);
		} else if (jsonStatus.equals("OVER_QUERY_LIMIT")) {
			result = Dictionary.getInstance().translate("f5ca5e4c-86e1-4a93-9453-4428cb51157d", "Zbyt duża liczba zapytań z aplikacji, trasa nie może być wyznaczona dla wybranych klientów.", ContextType.UserMessage);
		} else if (jsonStatus.equals("REQUEST_DENIED")) {
			result = Dictionary.getInstance().translate("a5257ef7-2a98-4c1d-9107-50543298d0a4", "Dostęp do serwisu Google Maps nie jest możliwy, spróbuj ponownie później.", ContextType.UserMessage);
		} else if (jsonStatus.equals("UNKNOWN_ERROR")) {
			result = Dictionary.getInstance().translate("fcba9c40-7e9b-4dd3-b68f-6c08f59d48e3", "Wystąpił nieznany błąd serwera Google, spróbuj ponownie później.", ContextType.UserMessage);
		}
		return result;
	}

	private static void handleServerResponse(final MapRouteDownloadTaskParameters parameters, final MapRouteDownloadTaskResult result, final JSONObject json, final String jsonStatus) throws Exception {
		if (jsonStatus.equals("OK")) {
			getTheRoute(parameters, result, json);
		} else {
			// Error fields are set only for non-OK statuses; on OK they are left as they were.
			result._errorMessage = handleErrorResponse(jsonStatus);
			result._errorStatus = jsonStatus;
			result._isOk = false;
		}
	}

	/**
	 * A null response leaves result untouched. The status is upper-cased before matching, and
	 * malformed JSON or a missing key raises a JSONException to the caller.
	 */
	public static void parse(final String response, final MapRouteDownloadTaskParameters parameters, final MapRouteDownloadTaskResult result, final Context context) throws Exception {
		if (response != null) {
			JSONObject json = new JSONObject(response);
			final String jsonStatus = json.getString("status").toUpperCase();
			handleServerResponse(parameters, result, json, jsonStatus);
		}
	}

	private static void processRouteLeg(final JSONObject leg, final MapRouteDownloadTaskResult result, final MapRouteElement routeElement) throws Exception {
		// Read before the null check, so a leg without duration throws even when there is no
		// element to update. Points from its steps are added in either case.
		final String durationText = leg.getJSONObject("duration").getString("value");
		if (routeElement != null) {
			routeElement._duration = roundSecondsToMinutes(Long.parseLong(durationText), DurationRound);
			final JSONObject jsonEndLocation = leg.getJSONObject("end_location");
			final Double lat = jsonEndLocation.getDouble("lat");
			final Double lng = jsonEndLocation.getDouble("lng");
			final LatLng position = new LatLng(lat, lng);
			routeElement._position = position;
		}
		final JSONArray jsonSteps = leg.getJSONArray("steps");
		final int stepsCount = jsonSteps.length();
		for (int i = 0; i < stepsCount; i++) {
			final JSONObject step = jsonSteps.getJSONObject(i);
			processRouteStep(step, result);
		}
	}

	private static void processRouteStep(final JSONObject step, final MapRouteDownloadTaskResult result) throws Exception {
		final String polylineText = step.getJSONObject("polyline").getString("points");
		final List<LatLng> polylinePoints = decodePolyLine(polylineText);
		result._points.addAll(polylinePoints);
	}

	/**
	 * Rounds up to a whole multiple of roundValue minutes. For example, 601 s with roundValue 5
	 * has modulo 1, becomes 900 s and returns 15, while 600 s returns 10 unchanged.
	 */
	private static long roundSecondsToMinutes(final long value, final long roundValue) {
		final long round = roundValue * 60;
		final long modulo = value % round;
		long result = value;
		if (modulo > 0) {
			result += round - modulo;
		}
		result = result / 60;
		return result;
	}

}
