/*
 * Parses version text into integer parts and orders versions numerically part by part, with equals
 * and hashCode kept consistent with that order.
 */
package zallatia.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Release version parsed from dot-separated numbers, e.g. "1.74.117". Missing trailing parts count
 * as 0, so "1.2" equals "1.2.0".
 */
public class Version implements Comparable<Version>
{
	public static final Version EMPTY = new Version(null);

	private final List<Integer> _parts = new ArrayList<Integer>();

	public Version(String version)
	{
		if (version != null)
		{
			for (String part : version.trim().split("\\."))
			{
				// Only a part's leading digits count, so "2rc1" gives 2. A part with no leading
				// digit, such as "beta" or an empty part, stops parsing and drops all later parts.
				int end = 0;
				while (end < part.length() && Character.isDigit(part.charAt(end)))
					end++;

				if (end == 0)
					break;

				_parts.add(Integer.valueOf(part.substring(0, end)));
			}
		}
	}

	public boolean isEmpty()
	{
		return _parts.isEmpty();
	}

	@Override
	public int compareTo(Version other)
	{
		int result = 0;
		int count = Math.max(_parts.size(), other._parts.size());

		// The loop stops at the first differing part, so "1.10" against "1.9" compares 10 with 9
		// and returns a positive result.
		for (int i = 0; i < count && result == 0; i++)
		{
			int a = i < _parts.size() ? _parts.get(i) : 0;
			int b = i < other._parts.size() ? other._parts.get(i) : 0;
			result = Integer.compare(a, b);
		}

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof Version) && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode()
	{
		int count = _parts.size();
		// Trailing zeros are dropped so that equal versions such as "1.2" and "1.2.0" get the same
		// hash.
		while (count > 0 && _parts.get(count - 1) == 0)
			count--;

		return _parts.subList(0, count).hashCode();
	}
}
