// Stand-in for the Google Directions web service (maps.googleapis.com/maps/api/directions/json), run on this machine.
package server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Driving directions over straight legs between "lat,lng" points at 30 km/h: legs with their duration, end location
 * and an encoded polyline, and waypoint_order (the order visiting the waypoints by the shortest path when the
 * waypoints start with "optimize:true", at most 8 of them; else as given). A place given by its address gives
 * NOT_FOUND, more than 23 waypoints MAX_WAYPOINTS_EXCEEDED.
 */
class Directions
{
	static String answer(String query)
	{
		String origin = null, destination = null, waypoints = "";
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			String[] parts = pair.split("=", 2);
			String value = parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			if (parts[0].equals("origin"))
				origin = value;
			else if (parts[0].equals("destination"))
				destination = value;
			else if (parts[0].equals("waypoints"))
				waypoints = value;
		}
		boolean optimize = waypoints.startsWith("optimize:true");
		List<double[]> stops = new ArrayList<>();
		for (String waypoint : waypoints.split("\\|"))
			if (!waypoint.isEmpty() && !waypoint.equals("optimize:true"))
				stops.add(point(waypoint));
		double[] start = point(origin), end = point(destination);
		if (stops.size() > 23)
			return "{\"status\":\"MAX_WAYPOINTS_EXCEEDED\",\"routes\":[]}";
		if (start == null || end == null || stops.contains(null))
			return "{\"status\":\"NOT_FOUND\",\"routes\":[]}";
		int[] order = new int[stops.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		if (optimize && order.length <= 8)
			order = shortest(start, end, stops, new int[0], order);
		StringBuilder legs = new StringBuilder();
		StringBuilder orderText = new StringBuilder();
		double[] from = start;
		for (int i = 0; i <= order.length; i++)
		{
			double[] to = i < order.length ? stops.get(order[i]) : end;
			if (i < order.length)
				orderText.append(i == 0 ? "" : ",").append(order[i]);
			legs.append(i == 0 ? "" : ",").append(String.format(Locale.US,
					"{\"duration\":{\"value\":%d},\"distance\":{\"value\":%d},\"start_location\":{\"lat\":%.6f,\"lng\":%.6f},\"end_location\":{\"lat\":%.6f,\"lng\":%.6f},\"steps\":[{\"polyline\":{\"points\":\"%s\"}}]}",
					Math.round(distance(from, to) / (30000 / 3600.0)), Math.round(distance(from, to)), from[0], from[1], to[0], to[1], encode(from, to).replace("\\", "\\\\")));
			from = to;
		}
		return "{\"status\":\"OK\",\"routes\":[{\"waypoint_order\":[" + orderText + "],\"legs\":[" + legs + "]}]}";
	}

	private static double[] point(String text)
	{
		String[] parts = text == null ? new String[0] : text.split(",");
		try
		{
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) } : null;
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	/** Of the orders that begin with done and go on with the rest, the shortest from start to end. */
	private static int[] shortest(double[] start, double[] end, List<double[]> stops, int[] done, int[] rest)
	{
		if (rest.length == 0)
			return done;
		int[] best = null;
		for (int i = 0; i < rest.length; i++)
		{
			int[] next = java.util.Arrays.copyOf(done, done.length + 1);
			next[done.length] = rest[i];
			int[] others = new int[rest.length - 1];
			for (int j = 0, k = 0; j < rest.length; j++)
				if (j != i)
					others[k++] = rest[j];
			int[] order = shortest(start, end, stops, next, others);
			if (best == null || length(start, end, stops, order) < length(start, end, stops, best))
				best = order;
		}
		return best;
	}

	private static double length(double[] start, double[] end, List<double[]> stops, int[] order)
	{
		double result = 0;
		double[] from = start;
		for (int index : order)
		{
			result += distance(from, stops.get(index));
			from = stops.get(index);
		}
		return result + distance(from, end);
	}

	/** Metres along the great circle. */
	private static double distance(double[] a, double[] b)
	{
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** The encoded polyline format of the Google services: the two points, each as a delta in 1e-5 degrees. */
	private static String encode(double[] from, double[] to)
	{
		StringBuilder result = new StringBuilder();
		long lat = 0, lng = 0;
		for (double[] point : new double[][] { from, to })
		{
			long pointLat = Math.round(point[0] * 1e5), pointLng = Math.round(point[1] * 1e5);
			for (long delta : new long[] { pointLat - lat, pointLng - lng })
			{
				long value = delta < 0 ? ~(delta << 1) : delta << 1;
				while (value >= 0x20)
				{
					result.append((char) ((0x20 | (value & 0x1f)) + 63));
					value >>= 5;
				}
				result.append((char) (value + 63));
			}
			lat = pointLat;
			lng = pointLng;
		}
		return result.toString();
	}
}
