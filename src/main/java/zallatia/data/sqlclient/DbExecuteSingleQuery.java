/*
 * Query run once, with one value per parameter. Parameters are added one at a time with
 * addSingleParameter or replaced as a whole list. Values are set by name or from a map, and
 * lookups go by position or by name. Results may be cached unless this is turned off in the
 * constructor or through setCanBeCached.
 */
package zallatia.data.sqlclient;

import zallatia.data.DbType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbExecuteSingleQuery extends DbExecuteQuery
{
	private boolean _canBeCached;

	public DbExecuteSingleQuery()
	{
		_canBeCached = true;
	}

	public DbExecuteSingleQuery(String query)
	{
		this();

		setQueryTemplate(query);
	}

	public DbExecuteSingleQuery(String query, boolean canBeCached)
	{
		this(query);

		setCanBeCached(canBeCached);
	}

	@Deprecated
	public void addParameterListWithValue(List<DbParameterSingleValue> parameterList)
	{
		// Marks one value row even when the supplied list is empty, and appends to the existing
		// parameters rather than replacing them.
		_parameterValueCounter = 1;

		_parameterList.addAll(parameterList);
	}

	public void addParameterValues(Map<String, Object> valueDictionary)
	{
		for (Iterator<DbParameter> parameterIterator = _parameterList.iterator(); parameterIterator.hasNext(); )
		{
			DbParameterSingleValue parameter = (DbParameterSingleValue) parameterIterator.next();

			// Every parameter is overwritten. A name missing from the map sets that parameter's
			// value to null.
			Object value = valueDictionary.get(parameter.getName());

			parameter.addValue(value);
		}

		_parameterValueCounter = 1;
	}

	public void addSingleParameter(String name, DbType type, Object value)
	{
		addSingleParameter(name, type, value, null);
	}

	public void addSingleParameter(String name, DbType type, Object value, Object defaultValue)
	{
		// The default applies only when value is null, so passing null with a default of 0 stores
		// 0.
		DbParameterSingleValue param = new DbParameterSingleValue(name, type, value != null ? value : defaultValue);

		this._parameterList.add(param);
	}

	public boolean canBeCached()
	{
		return _canBeCached;
	}

	public Object getValueByIndex(int index)
	{
		// The index follows insertion order. An index out of range throws from List.get, and a
		// parameter of another kind throws ClassCastException.
		DbParameterSingleValue singleParameter = (DbParameterSingleValue) _parameterList.get(index);

		Object result = singleParameter.getValue();

		return result;
	}

	public Object getValueByName(String name)
	{
		Object result = null;

		DbParameter parameter = null;

		Iterator<DbParameter> iterator = getParametersIterator();

		while ((iterator.hasNext() == true) && (parameter == null))
		{
			DbParameter currentParameter = iterator.next();

			if (currentParameter.getName().equals(name))
			{
				parameter = currentParameter;
			}
		}

		if (parameter != null)
		{
			DbParameterSingleValue singleParameter = (DbParameterSingleValue) parameter;

			result = singleParameter.getValue();
		}

		return result;
	}

	public void setCanBeCached(boolean canBeCached)
	{
		this._canBeCached = canBeCached;
	}

	public void setParameterList(List<? extends DbParameter> parameterList)
	{
		_parameterList.clear();

		// The counter returns to 0 until values are added again, even if the new parameters
		// already carry values.
		_parameterValueCounter = 0;

		_parameterList.addAll(parameterList);
	}

	public void setParameterValue(String paramaterName, Object value)
	{
		Iterator<DbParameter> iterator = _parameterList.iterator();

		DbParameterSingleValue param = null;

		// Only the first parameter with the given name is updated; an unknown name is ignored
		// without error.
		while ((iterator.hasNext() == true) && (param == null))
		{
			DbParameterSingleValue parameter = (DbParameterSingleValue) iterator.next();

			if (parameter.getName().equals(paramaterName))
			{
				param = parameter;
			}
		}

		if (param != null)
		{
			param.addValue(value);
		}
	}
}
