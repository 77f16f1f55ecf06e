/*
 * Parameter holding a growing list of values, one per row of a multi-value query.
 */
package zallatia.data.sqlclient;

import zallatia.data.DbType;

import java.util.ArrayList;
import java.util.List;

public class DbParameterMultiValue extends DbParameter
{
	private final List<Object> _valueList;

	public DbParameterMultiValue(String name, DbType type)
	{
		_valueList = new ArrayList<Object>();

		setName(name);
		setType(type);
	}

	/**
	 * Null values are dropped here. The two-argument overload keeps them when addNullValue is
	 * true.
	 */
	public void addValue(Object value)
	{
		if (value != null)
		{
			_valueList.add(value);
		}
	}

	public void addValue(Object value, boolean addNullValue)
	{
		if ((addNullValue == true) || (value != null))
		{
			_valueList.add(value);
		}
	}

	public Object getValueAt(int index)
	{
		Object result = _valueList.get(index);

		return result;
	}

	/**
	 * Returns the internal list itself, so changes made through it alter this parameter.
	 */
	public final List<Object> getValueList()
	{
		return _valueList;
	}
}
