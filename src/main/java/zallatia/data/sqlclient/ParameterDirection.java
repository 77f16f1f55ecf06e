/*
 * Parameter directions, each with a fixed integer code readable within the package.
 */
package zallatia.data.sqlclient;

public enum ParameterDirection
{
	Input(1),

	InputOutput(3),

	Output(2),

	ReturnValue(6);

	private int _value;

	ParameterDirection(int value)
	{
		_value = value;
	}

	int getValue()
	{
		return _value;
	}
}
