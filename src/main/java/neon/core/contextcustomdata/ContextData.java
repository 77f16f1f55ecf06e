/*
 * Immutable pair of a name and a value, both set once in the constructor.
 */
package neon.core.contextcustomdata;

public class ContextData
{
	private final String _name;
	private final String _value;

	public ContextData(String name, String value)
	{
		_name = name;
		_value = value;
	}

	public String getName()
	{
		return _name;
	}

	public String getValue()
	{
		return _value;
	}
}
