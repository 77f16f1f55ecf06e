/*
 * Parameter carrying exactly one value. addValue replaces the value rather than accumulating, and
 * null is stored as given.
 */
package zallatia.data.sqlclient;

import zallatia.data.DbType;

public class DbParameterSingleValue extends DbParameter
{
	private Object _value;

	public DbParameterSingleValue(String name, DbType type, Object value)
	{
		setName(name);
		setType(type);

		addValue(value);
	}

	public DbParameterSingleValue()
	{

	}

	public void addValue(Object value)
	{
		this._value = value;
	}

	public Object getValue()
	{
		return _value;
	}

	@Override
	public String toString()
	{
		// Formats as [TYPE]name : value.
		return "[" + getType().name() + "]" + getName() + " : " + _value;
	}
}
