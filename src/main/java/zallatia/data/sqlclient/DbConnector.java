/*
 * Base connector that forwards transaction control, opening, closing, state queries and command
 * creation straight to a wrapped IDbConnection. Because the class is abstract, concrete subclasses
 * must supply the remaining IDbConnector query methods.
 */
package zallatia.data.sqlclient;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

abstract class DbConnector implements IDbConnector
{
	protected IDbConnection _dbConnection;

	/**
	 * Leaves _dbConnection null. A subclass using this constructor must set the field before any
	 * forwarding method runs, or those methods throw NullPointerException.
	 */
	protected DbConnector()
	{

	}

	DbConnector(IDbConnection dbConnection) throws LibraryException
	{
		if (dbConnection == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("2efa1746-f79f-40c4-aec8-43530dcbd167", "Połączenie z bazą danych nie może być nullem.",
							ContextType.Error));
		}

		_dbConnection = dbConnection;
	}

	@Override
	public void beginTransaction()
	{
		_dbConnection.beginTransaction();
	}

	@Override
	public void close() throws Exception
	{
		_dbConnection.close();
	}

	@Override
	public void commitTransaction()
	{
		_dbConnection.commitTransaction();
	}


	@Override
	public IDbCommand getDbCommand() throws LibraryException
	{
		IDbCommand result = _dbConnection.createCommand();

		return result;
	}

	@Override
	public ConnectionState getState()
	{
		return _dbConnection.getState();
	}

	@Override
	public void open() throws LibraryException
	{
		_dbConnection.open();
	}

	@Override
	public void rollbackTransaction()
	{
		_dbConnection.rollbackTransaction();
	}

}
