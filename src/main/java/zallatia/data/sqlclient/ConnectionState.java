/*
 * Two connection states, each carrying a fixed integer code returned by getValue.
 */
package zallatia.data.sqlclient;

public enum ConnectionState
{
	Closed(0),
	Open(1);

	private int _value;

	ConnectionState(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}
}
