/*
 * Process-wide holder of one DbManager. Callers run initialize with a database file, then fetch
 * the manager through getDbManager, which throws until initialize has run.
 */
package zallatia.data.sqlclient;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.io.File;

public class DataBaseManager
{
	private static volatile DataBaseManager _instance = null;

	private DbManager _dbManager;

	private DataBaseManager()
	{

	}

	public static DataBaseManager getInstance()
	{
		// Double-checked locking: the volatile field and the second check inside the lock keep two
		// threads from both creating an instance.
		if (_instance == null)
		{
			synchronized (DataBaseManager.class)
			{
				if (_instance == null)
				{
					_instance = new DataBaseManager();
				}
			}
		}

		return _instance;
	}

	public DbManager getDbManager() throws LibraryException
	{
		if (_dbManager == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().
							translate("e49d4f10-033b-4985-b830-68a8b0176b51", "Musisz najpierw zainicjalizować klasę DataBaseManager.",
									ContextType.Error));
		}

		return _dbManager;
	}

	public boolean hasDbManager()
	{
		boolean result = (_dbManager != null);

		return result;
	}

	public void initialize(File databaseFile, boolean cryptoDatabase) throws LibraryException
	{
		// The provider is always SQLite, and calling initialize again replaces the previous
		// DbManager.
		ProviderType providerType = ProviderType.SqlLite;
		DbCredentials credentials = new DbCredentials(databaseFile, cryptoDatabase);

		_dbManager = new DbManager(providerType, credentials);
	}
}
