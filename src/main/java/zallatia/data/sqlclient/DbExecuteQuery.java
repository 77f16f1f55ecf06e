/*
 * Common state for an executable query: the SQL template, optional identifiers, a name, and an
 * ordered parameter list with a count of value rows. Subclasses decide how values are added,
 * whether results may be cached, and how a replacement parameter list is checked.
 */
package zallatia.data.sqlclient;

import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DbExecuteQuery
{
	private Integer _externalDataSourceId;
	private String _name;
	/**
	 * The number of value rows the parameters currently hold. Subclasses set it when values are
	 * added or when the list is replaced.
	 */
	protected int _parameterValueCounter;
	private Integer _queryId;
	private String _queryTemplate;

	protected List<DbParameter> _parameterList;

	public Integer getExternalDataSourceId()
	{
		return _externalDataSourceId;
	}

	public void setExternalDataSourceId(Integer value)
	{
		this._externalDataSourceId = value;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}

	public int getParameterValueCount()
	{
		return _parameterValueCounter;
	}

	public Iterator<DbParameter> getParametersIterator()
	{
		// Iterates the live list, so removing through this iterator changes the query.
		return _parameterList.iterator();
	}

	public Integer getQueryId()
	{
		return _queryId;
	}

	public void setQueryId(Integer value)
	{
		_queryId = value;
	}

	public String getQueryTemplate()
	{
		return _queryTemplate;
	}

	public void setQueryTemplate(String value)
	{
		_queryTemplate = value;
	}

	public abstract void addParameterValues(Map<String, Object> valueDictionary);

	public abstract boolean canBeCached();

	public abstract void setParameterList(List<? extends DbParameter> parameterList) throws LibraryException;

	protected DbExecuteQuery()
	{
		_parameterList = new ArrayList<DbParameter>();
	}
}
