/*
 * Selects the language used for spelling numbers by a two-letter code, resolved through a map
 * built once at class load.
 */
package zallatia.common.towordsformatters;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ToWordsDictionary
{
	PL("PL"),
	RO("RO");

	private static final Map<String, ToWordsDictionary> _lookup = new HashMap<String, ToWordsDictionary>();

	static
	{
		for(ToWordsDictionary attr : EnumSet.allOf(ToWordsDictionary.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	private String _value;

	ToWordsDictionary(String value)
	{
		_value = value;
	}
	
	public static ToWordsDictionary getType(String value)
	{
		ToWordsDictionary result = null;
		
		result = _lookup.get(value);
		
		// Any unmatched code, including null or lowercase "ro", falls back to PL, so this method
		// never returns null.
		if (result == null)
		{
			result = PL;
		}
		
		return result;
	}

	public String getValue() { return _value; }
}
