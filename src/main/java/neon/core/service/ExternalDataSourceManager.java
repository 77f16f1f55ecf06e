/*
 * Keeps the list of external data sources loaded from a repository and manages the SQLite files of
 * sources of type "db": moving them into the app's databases directory, attaching them to the main
 * connection with their mapping as alias, detaching them and deleting them.
 * reloadExternalDataSources sets the needed order: detach, delete files, reload the list, move new
 * files into place (unpacking ZIP archives first), then attach. The _attached flag makes attach
 * and detach act only on a change of state, so a repeated call does nothing. One shared instance
 * is reached through getInstance.
 */
package neon.core.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.ApplicationContext;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.files.SupportedFileTypes;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.sqlite3.SQLite3;

import java.io.File;
import java.util.HashMap;

import neon.core.entity.ExternalDataSource.ExternalDataSource;
import neon.core.repository.ExternalDataSourceRepository;

public class ExternalDataSourceManager
{
	private static final String EXTERNAL_DATA_SOURCE_TYPE_DB = "db";
	/**
	 * volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile ExternalDataSourceManager _instance;

	private ExternalDataSourceRepository _externalDataSourceRepository;
    /**
     * Sources keyed by id; null until loaded and again after clear, and each method checks for
     * null before using it.
     */
    private HashMap<Integer, ExternalDataSource> _externalDataSources;
	/**
	 * True from attachExternalDataBases until detachExternalDataBases.
	 */
	private boolean _attached;

	public static ExternalDataSourceManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (ExternalDataSourceManager.class)
			{
				if (_instance == null)
				{
					_instance = new ExternalDataSourceManager();
				}
			}
		}

		return _instance;
	}

	/***
	 * Podłączenie zewnętrznych baz danych
	 */
	public void attachExternalDataBases() throws Exception
	{
		// The flag is set before any attach runs, so a second call does nothing even if the first
		// one threw partway through.
		if (_attached == false)
		{
			_attached = true;

			final IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

			if (_externalDataSources != null)
			{
				for (ExternalDataSource externalDataSource : _externalDataSources.values())
				{
					if (externalDataSource.getSourceType().equals(EXTERNAL_DATA_SOURCE_TYPE_DB))
					{
						attachExternalDataBase(connector, externalDataSource.getExternalDataSourceId());
					}
				}
			}
		}
	}

	/***
	 * Czyszczenie list zewnętrznych baz danych
	 */
	public void clear() throws LibraryException
	{
		//Usunięcie plików zewnętrznych baz danych
		this.deleteExternalDataBases();
		// Files are deleted before the list is dropped because the delete step needs the list to
		// know their names. With the list null, attach, detach and externalDataSourceExists do
		// nothing until initialize or a reload loads it again. clear does not detach or reset
		// _attached.
		_externalDataSources = null;
	}

	/***
	 * Odłączenie zewnętrznych baz danych
	 */
	public void detachExternalDataBases() throws LibraryException
	{
		if (_attached == true)
		{
			_attached = false;

			final IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

			if (_externalDataSources != null)
			{
				for (ExternalDataSource externalDataSource : _externalDataSources.values())
				{
					if (externalDataSource.getSourceType().equals(EXTERNAL_DATA_SOURCE_TYPE_DB))
					{
						detachExternalDataBase(connector, externalDataSource.getExternalDataSourceId());
					}
				}
			}
		}
	}

	/**
	 * Sprawdza czy zewnętrzna baza danych została dołączona i jest odczytywana
	 * @param externalDataSourceId Identyfikator bazy
	 * @return true - baza danych jest dołączona i odczytywana
	 */
	public boolean externalDataSourceExists(@NonNull Integer externalDataSourceId)
	{
		// Looks the source up by id and compares its mapping with the alias names SQLite reports,
		// so a known source that was never attached gives false.
		boolean result = false;
		final ExternalDataSource externalDataSource = _externalDataSources != null ? _externalDataSources.get(externalDataSourceId) : null;

		if (externalDataSource != null)
		{
			result = databasaAttached(externalDataSource.getMapping());
		}

		return result;
	}

	/***
	 * Inicjalizacja managera zewnetrznych plikow bazodanowych
	 */
	public void initialize() throws Exception
	{
		// Only loads the list; files are neither moved nor attached here, which needs separate
		// calls.
		loadExternalDataSource();
	}

	/***
	 * Przeładowanie listy pobierająca zewnętrzne bazy danych.
	 */
	public void reloadExternalDataSources(final Context context) throws Exception
	{
		//Odłączenie zewnętrznych baz danych z menadzera DB.
		this.detachExternalDataBases();
		//Usunięcie plików zewnętrznych baz danych
		this.deleteExternalDataBases();
		//Załadowanie informacji o zewnętrznych bazach z repozytorium.
		this.loadExternalDataSource();
		//Zmiana nazwy i umieszczenie pliku w lokalizacji żródła bazy danych.
		this.moveExternalDbFile(context);
		//Dołączenie zewnętrznych baz danych do menadzera DB.
		this.attachExternalDataBases();
	}

	private void attachExternalDataBase(@NonNull IDbConnector dbConnector, @Nullable Integer externalDataSourceId) throws LibraryException
	{
		// A null list or a null id attaches nothing.
		if (_externalDataSources != null && externalDataSourceId != null)
		{
			//Pobranie informacji o źródle bazy danych
			final ExternalDataSource externalDataSource = _externalDataSources.get(externalDataSourceId);

			if (externalDataSource != null && externalDataSource.getSourceType().equals(EXTERNAL_DATA_SOURCE_TYPE_DB))
			{
				//Podłączamy do menadżer bazy danych(SQLite) tylko gdy sa spełnione warunki:
				//> plik bazy istnieje
				//> ścieżka bazy danych nie jest pusta

				//Pobranie pliku w którym znajduje się baza danych
				final File externalDbFile = getExternalDbFile(externalDataSource);

				// The file is looked up in the databases directory as "<mapping>.<sourceType>",
				// the name the move step gives it. A source whose file is missing is skipped
				// without error.
				if (externalDbFile.exists() == true)
				{
					// Prefers the stored absolute path, which the move step sets; if none is
					// stored, the looked-up file's path is used and saved back into the source.
					String absolutePath = getExternalDbFilePath(externalDataSource, externalDbFile);

					if (absolutePath != null && absolutePath.isEmpty() == false)
					{
						//Pobranie mapowania - czyli aliasu bazy danych.
						final String mapping = externalDataSource.getMapping();

						//Przekazywanie poleceń do managera bazy dancyh do dołączenia bazy.
						final String queryParam = "ATTACH DATABASE '" + escapeSqlLiteral(absolutePath) + "' as '" + escapeSqlLiteral(mapping) + "'";
						// Runs on the connector from DataBaseManager, with the path and alias
						// written as quoted SQL string literals.
						dbConnector.executeNonQuery(queryParam);
					}
				}
			}
		}
	}

	/**
	 * Podwaja apostrofy, aby wartość mogła być bezpiecznie wstawiona w literał SQL.
	 */
	private static String escapeSqlLiteral(String value)
	{
		// Null passes through as null; for example, it's becomes it''s.
		return value != null ? value.replace("'", "''") : null;
	}

	private boolean databasaAttached(@NonNull String dbName)
	{
		boolean result = false;
		// Queries through the SQLite3 singleton, not through an IDbConnector.
		final SQLite3 database = SQLite3.getInstance();
		int statement = 0;

		try
		{
			final String query = "PRAGMA database_list;";

			statement = database.prepareStatement(query);

			if (database.executeStatement(statement))
			{
				final int nameIdx = database.getColumnIndex(statement, "name");

				while (result == false && database.nextStep(statement))
				{
					final String name = database.getStringValue(statement, nameIdx);

					result = dbName.equals(name);
				}
			}
		}
		finally
		{
			// Runs even when preparing or stepping throws; statement is still 0 if
			// prepareStatement itself threw.
			database.closeStatement(statement);
		}

		return result;
	}

	/**
	 * Deletes through Context.deleteDatabase using the name "<mapping>.<sourceType>". Only db
	 * sources with a non-empty stored absolute path are deleted; the path is not used beyond that
	 * check.
	 */
	private void deleteExternalDataBases() throws LibraryException
	{
		if (_externalDataSources != null)
		{
			for (ExternalDataSource externalDataSource : _externalDataSources.values())
			{
				if (externalDataSource.getSourceType().equals(EXTERNAL_DATA_SOURCE_TYPE_DB))
				{
					String absolutePath = externalDataSource.getAbsolutePath();

					if (absolutePath != null && absolutePath.isEmpty() == false)
					{
						final Context context = ApplicationContext.getInstance().getApplicationContext();
						final String mapping = externalDataSource.getMapping();
						final String sourceType = externalDataSource.getSourceType() != null ? externalDataSource.getSourceType() : EXTERNAL_DATA_SOURCE_TYPE_DB;

						final StringBuilder databaseName = new StringBuilder(mapping);
						databaseName.append(".");
						databaseName.append(sourceType);

						final boolean databaseDeleted = context.deleteDatabase(databaseName.toString());

						// A failed delete throws and leaves the remaining sources undeleted; in
						// clear, the list is then not set to null.
						if (databaseDeleted == false)
							throw new LibraryException(Dictionary.getInstance().translate("0f922f9f-4bb6-447e-a456-ef89befd0881", "Nie udało się usunąć zewnętrznej bazy danych.", ContextType.Error));
					}
				}
			}
		}
	}

	/**
	 * Nothing is detached for a null list or id, for a source that is not "db", or when SQLite
	 * does not list the alias.
	 */
	private void detachExternalDataBase(@NonNull IDbConnector dbConnector, @Nullable Integer externalDataSourceId) throws LibraryException
	{
		if (_externalDataSources != null && externalDataSourceId != null)
		{
			//Pobranie informacji o źródle bazy danych
			final ExternalDataSource externalDataSource = _externalDataSources.get(externalDataSourceId);

			if (externalDataSource != null && externalDataSource.getSourceType().equals(EXTERNAL_DATA_SOURCE_TYPE_DB))
			{
				//Pobranie mapowania - czyli aliasu bazy danych.
				final String mapping = externalDataSource.getMapping();

				//Odłączamy tylko podłączone bazy przy pomocy managera
				if (databasaAttached(mapping) == true)
				{
					//Przekazywanie poleceń do managera bazy dancyh do odłączenia bazy.
					final String queryParam = "DETACH DATABASE '" + escapeSqlLiteral(mapping) + "'";
					dbConnector.executeNonQuery(queryParam);
				}
			}
		}
	}

	@NonNull
	private ExternalDataSourceRepository getExternalDataSourceRepository() throws Exception
	{
		// Created on first use and reused for later loads.
		if (_externalDataSourceRepository == null)
			_externalDataSourceRepository = new ExternalDataSourceRepository(null);

		return _externalDataSourceRepository;
	}

	/**
	 * Builds the same "<mapping>.<sourceType>" name as the move step; mapping "prices" with type
	 * "db" gives the path of prices.db in the app's databases directory.
	 */
	private File getExternalDbFile(@NonNull ExternalDataSource externalDataSource)
	{
		final String sourceType = externalDataSource.getSourceType() != null ? externalDataSource.getSourceType() : EXTERNAL_DATA_SOURCE_TYPE_DB;
		final String mapping = externalDataSource.getMapping();
		final StringBuilder externalDatabaseName = new StringBuilder(mapping);
		externalDatabaseName.append(".");
		externalDatabaseName.append(sourceType);

		final Context context = ApplicationContext.getInstance().getApplicationContext();
		return context.getDatabasePath(externalDatabaseName.toString());
	}

	private String getExternalDbFilePath(@NonNull ExternalDataSource externalDataSource, @NonNull File externalDbFile)
	{
		String absolutePath = externalDataSource.getAbsolutePath();

		if (absolutePath == null)
		{
			absolutePath = externalDbFile.getAbsolutePath();
			externalDataSource.setAbsolutePath(absolutePath);
		}
		return absolutePath;
	}

	/***
	 * Pobieranie definicji zewnętrznych plików bazodanowych
	 */
	private void loadExternalDataSource() throws Exception
	{
		//Pobranie listy zewnętrznych baz danych
		_externalDataSources = getExternalDataSourceRepository().loadAllExternalDataSource();
	}

	/**
	 * Only db sources are processed, and each transfer result replaces the stored path. A source
	 * whose file was not found or not moved ends with a null path, so deleteExternalDataBases
	 * skips it, while attach falls back to the file path if the file exists.
	 */
	private void moveExternalDbFile(@NonNull final Context context)
	{
		if(_externalDataSources != null)
		{
			for (ExternalDataSource externalDataSource : _externalDataSources.values())
			{
				if (externalDataSource.getSourceType().equals(EXTERNAL_DATA_SOURCE_TYPE_DB))
				{
					final String absolutePath = transferFilesToDatabasePath(externalDataSource, context);
					externalDataSource.setAbsolutePath(absolutePath);
				}
			}
		}
	}

	@Nullable
	private String transferFilesToDatabasePath(@NonNull ExternalDataSource externalDataSource, @NonNull final Context context)
	{
		// Source files are searched for in the directory ExternalFileManager gives for external
		// data sources.
		final File directory = ExternalFileManager.getInstance().getDirectory(SupportedFileTypes.ExternalDataSource.getDirectoryName());
		final ExternalFileManager efm = ExternalFileManager.getInstance();
		final String mapping = externalDataSource.getMapping();
		File file;

		// For a ".zip" source the archive is found by the source id as file name and unpacked into
		// the same directory. The lookup below then searches by mapping name for zip and non-zip
		// sources alike.
		if (externalDataSource.getFileType().equals(".zip"))
		{
			file = efm.getFileByFileName(directory, String.valueOf(externalDataSource.getExternalDataSourceId()));

			if (file != null)
			{
				efm.unpackZIP(file, directory);
			}
		}

		String result = null;
		file = efm.getFileByFileName(directory, String.valueOf(mapping));

		if (file != null)
		{
			final String sourceType = externalDataSource.getSourceType() != null ? externalDataSource.getSourceType() : EXTERNAL_DATA_SOURCE_TYPE_DB;
			final StringBuilder externalDatabaseName = new StringBuilder(mapping);
			externalDatabaseName.append(".");
			externalDatabaseName.append(sourceType);

			final File externalDatabase = context.getDatabasePath(externalDatabaseName.toString());
			// Moves the file into the databases directory under mapping.sourceType. The returned
			// path is this target path, or null when the move does not succeed.
			if (file.renameTo(externalDatabase))
			{
				result = externalDatabase.getAbsolutePath();
			}
		}

		return result;
	}
}
