/*
 * Hands out SQLite connectors built from one set of credentials. getDbConnector() returns a single
 * default connector, created on first use and opened on every call. getDbConnector(name) returns a
 * connector cached per name, which is created but not opened here. destroyDbConnector closes and
 * forgets only the default connector, so named ones stay in the map.
 */
package zallatia.data.sqlclient;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.HashMap;
import java.util.Map;

public class DbManager
{
	private IDbConnector _defaultDbConnector;

	private final Map<String, IDbConnector> _dbConnectorDictionary;

	private ProviderType _providerType;
	private DbCredentials _credentials;

	public DbManager(ProviderType providerType, DbCredentials credentials) throws LibraryException
	{
		_dbConnectorDictionary = new HashMap<String, IDbConnector>();
		_providerType = ProviderType.None;

		if (providerType == ProviderType.None)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("fff77574-0aea-4dca-85db-fc638be6d2fc", "Dostawca bazy danych nie może być typu 'None'.",
							ContextType.Error));
		}

		if (credentials == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("2d798796-611b-49fa-b45f-896cdf79cb83", "Parametry połączenia z bazą danych nie mogą być nullem.",
							ContextType.Error));
		}

		_providerType = providerType;

		_credentials = credentials;
	}

	public final void destroyDbConnector() throws Exception
	{
		closeDbConnector(_defaultDbConnector);

		_defaultDbConnector = null;
	}

	public final IDbConnector getDbConnector() throws LibraryException
	{
		IDbConnector connector = createDefaultDbConnector();

		return connector;
	}

	public final IDbConnector getDbConnector(String name) throws LibraryException
	{
		IDbConnector result = createDbConnector(name);

		return result;
	}

	public boolean isDefaultConnectorOpen()
	{
		boolean result = false;

		if (_defaultDbConnector != null)
		{
			ConnectionState connectionState = _defaultDbConnector.getState();

			// A null state counts as not open, and so does having no default connector.
			if ((connectionState != null) && (connectionState.equals(ConnectionState.Open)))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	private void closeDbConnector(IDbConnector dbConnector) throws Exception
	{
		if (dbConnector != null)
		{
			dbConnector.close();
		}
	}

	private IDbConnector createDbConnector(String name) throws LibraryException
	{
		IDbConnector result = _dbConnectorDictionary.get(name);

		// A connector already stored under the name is returned as it is, whatever its state. A
		// new connector goes into the map before being returned.
		if (result == null)
		{
			switch (_providerType)
			{
				// Never reached, since the constructor rejects None and nothing else changes
				// _providerType.
				case None:

					throw new LibraryException(
							Dictionary.getInstance().translate("67d01e58-bdfc-4eca-b60a-34238bad4628", "Nie można utworzyć połączenia typu 'None'.",
									ContextType.Error));

				case SqlLite:

					result = new SQLiteConnector(_credentials);

					_dbConnectorDictionary.put(name, result);

					break;
			}
		}

		return result;
	}

	private IDbConnector createDefaultDbConnector() throws LibraryException
	{
		switch (_providerType)
		{
			case None:

				throw new LibraryException(
						Dictionary.getInstance().translate("67d01e58-bdfc-4eca-b60a-34238bad4628", "Nie można utworzyć połączenia typu 'None'.",
								ContextType.Error));

			case SqlLite:

				if (_defaultDbConnector == null)
				{
					_defaultDbConnector = new SQLiteConnector(_credentials);
				}

				// open() is called on every request, not only when the connector is first created.
				_defaultDbConnector.open();

				break;
		}

		return _defaultDbConnector;
	}

	/**
	 * Looks up a named connector without creating one, and returns null when none is stored.
	 */
	private IDbConnector getNamedDbConnector(String name)
	{
		IDbConnector result = _dbConnectorDictionary.get(name);

		return result;
	}


}
