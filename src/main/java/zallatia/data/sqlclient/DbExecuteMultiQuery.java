/*
 * Query whose parameters each hold a list of values, one list entry per row. setParameterList
 * installs the parameters and checks that every list has the same length, and addParameterValues
 * appends one row from a name-to-value map. _parameterValueCounter tracks the row count. Each
 * parameter is cast to DbParameterMultiValue, so any other kind throws ClassCastException.
 */
package zallatia.data.sqlclient;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DbExecuteMultiQuery extends DbExecuteQuery
{
	public void addParameterValues(Map<String, Object> valueDictionary)
	{
		for (Iterator<DbParameter> parameterIterator = _parameterList.iterator(); parameterIterator.hasNext(); )
		{
			DbParameterMultiValue parameter = (DbParameterMultiValue) parameterIterator.next();

			// A name absent from the map yields null, which addValue(Object) does not store. That
			// parameter's list then stays shorter than the counter.
			Object value = valueDictionary.get(parameter.getName());

			parameter.addValue(value);
		}

		_parameterValueCounter++;
	}

	public boolean canBeCached()
	{
		return false;
	}

	public Object getValueByName(String name, int index)
	{
		Object result = null;

		DbParameter parameter = null;

		Iterator<DbParameter> iterator = getParametersIterator();

		// The first parameter with a matching name wins. If none matches, the result is null, and
		// an index past the end of the list throws from getValueAt.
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
			DbParameterMultiValue multiParameter = (DbParameterMultiValue) parameter;

			result = multiParameter.getValueAt(index);
		}

		return result;
	}

	public void setParameterList(List<? extends DbParameter> parameterList) throws LibraryException
	{
		_parameterList.clear();

		_parameterValueCounter = 0;

		int size = 0;
		boolean isEqual = true;

		_parameterList.addAll(parameterList);

		Iterator<? extends DbParameter> iterator = parameterList.iterator();

		// The first list's size is the reference. Sizes 3, 3, 3 set the counter to 3. Sizes 3 then
		// 2 throw, leaving the new list installed and the counter at 0. An empty list gives 0.
		if (iterator.hasNext() == true)
		{
			DbParameterMultiValue parameter = (DbParameterMultiValue) iterator.next();

			size = parameter.getValueList().size();
		}

		while ((iterator.hasNext() == true) && (isEqual == true))
		{
			DbParameterMultiValue parameter = (DbParameterMultiValue) iterator.next();

			if (size != parameter.getValueList().size())
			{
				isEqual = false;
			}
		}

		if (isEqual == false)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("87149dc0-73cb-4d75-beac-f2240a4032e0", "Parametry zapytania nie mogą mieć różnej liczby wartości.",
							ContextType.Error));
		}

		_parameterValueCounter = size;
	}
}
