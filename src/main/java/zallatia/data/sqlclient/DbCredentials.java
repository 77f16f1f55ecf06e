/*
 * Holds the database file and the encryption flag for a connection. It turns the file into a path
 * string, creating the parent folder first if it is missing.
 */
package zallatia.data.sqlclient;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.io.File;

public class DbCredentials
{
	private final File _databaseFile;
	private final boolean _cryptoDatabase;

	public DbCredentials(File databaseFile, boolean cryptoDatabase)
	{
		_databaseFile = databaseFile;
		_cryptoDatabase = cryptoDatabase;
	}

	final boolean cryptoDatabase()
	{
		return _cryptoDatabase;
	}

	final String getDatabaseName() throws LibraryException
	{
		File databaseDir = new File(_databaseFile.getParent());

		if (false == databaseDir.exists())
		{
			try
			{
				// mkdir creates only the last folder level. A false result is accepted when the
				// folder exists anyway, for example if it appeared meanwhile. Otherwise the
				// failure becomes a SecurityException, which is wrapped below.
				if (false == databaseDir.mkdir() && false == databaseDir.isDirectory())
				{
					throw new SecurityException("mkdir failed: " + databaseDir);
				}
			}
			catch (SecurityException ex)
			{
				final String message = Dictionary.getInstance().translate("396f6dac-5d3a-40c2-a71c-7a6466e5f2a4",
						"Błąd przy inicjalizacji bazy danych.", ContextType.Error);
				throw new LibraryException(message,
						"Nie można utworzyć pliku bazy danych:" + databaseDir, ex);
			}
		}

		String result = _databaseFile.toString();

		return result;
	}
}
