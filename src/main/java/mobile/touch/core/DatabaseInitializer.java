/*
 * Creates the app's SQLite database from a bundled script when the database file is missing. When
 * the file already exists, it instead repairs record synchronization marks. createDatabase always
 * initializes the shared DataBaseManager with the file path and the encryption flag first, so
 * later getDbManager calls work on that file in either case. deleteDatabase clears repository and
 * external data source state before removing the file. Both methods end by clearing the shared
 * Dictionary when the device locale's country is "PL".
 */
package mobile.touch.core;

import android.content.Context;

import zallatia.common.Logger;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.exception.UpdateSynchStateException;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.replication.ReplicationDataService;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import mobile.touch.repository.RepositoryFactory;

import neon.core.Configuration;
import neon.core.repository.SynchInfoRepository;
import neon.core.service.ExternalDataSourceManager;
import neon.core.service.UserPreferences;

/**
 * Klasa tworzaca, inicjujaca i usuwajaca baze danych aplikacji.
 */
public class DatabaseInitializer
{
    /** Context wywolujacy. */
    private Context _context;

    /**
     * The context supplies the database path, raw resources, locale and the delete operation, and
     * is kept for the life of this object.
     */
    public DatabaseInitializer(Context context)
    {
        _context = context;
    }

    /** Tworzenie i inicjowanie bazy docelowej, jezeli nie istnieje. */
    public final void createDatabase() throws Exception
    {
        // Uses the name from Configuration, the same name deleteDatabase removes.
        createDatabase(Configuration.getDatabaseName());
    }

    /** Tworzenie i inicjowanie bazy docelowej, jezeli nie istnieje.
     * @param databaseName Nazwa bazy. */
    public final void createDatabase(String databaseName) throws Exception
    {
        File databasePath = _context.getDatabasePath(databaseName);
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();

        boolean cryptoDataBase = this.shouldCryptoDatabase();
        // Initialization runs before the existence check, so new and existing databases are bound
        // the same way.
        dataBaseManager.initialize(databasePath, cryptoDataBase);

        // The check is on the file itself; an existing file skips the whole script and only runs
        // updateSynchState.
        if (!databasePath.exists())
        {
            DbManager dbManager = dataBaseManager.getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            //open a database.raw for input
            InputStream inputStream = _context.getResources().openRawResource(R.raw.database);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            Object sqliteVersion = dbConnector.executeScalar("select sqlite_version() AS sqlite_version");
            String sqliteVersionString = sqliteVersion.toString();
            Logger.logMessage(Logger.LogType.Debug, SpannableTextUtils.joinAsText("Wersja SQLITE3: ", sqliteVersionString));

            // Ustawienie trybu journal i zalogowanie wyniku.
            Object journalMode = dbConnector.executeScalar("PRAGMA journal_mode=WAL;");
            Logger.logMessage(Logger.LogType.Debug, SpannableTextUtils.joinAsText("Typ journalingu: ", journalMode));

            //transfer SQL data
            String s = new String(buffer, "UTF-8");
            // Statements are separated by "go" following a CRLF. For example, "CREATE TABLE
            // a(x)\r\ngo\r\nCREATE TABLE b(y)" yields two pieces, and trim removes the leading
            // line break of the second. Empty pieces, such as trailing whitespace, are skipped.
            String[] queries = s.split("\r\ngo");

            try
            {
                // A single transaction covers every script statement and the trigger creation, so
                // a failure in any of them rolls back and rethrows the original exception.
                dbConnector.beginTransaction();

                for (String query : queries)
                {
                    String preparedQuery = query.trim();
                    if (!preparedQuery.isEmpty())
                    {
                        dbConnector.executeNonQuery(preparedQuery);
                    }
                }

                ReplicationDataService replicationDataService = new ReplicationDataService();

                // Trigery sa tworzone po wykonaniu wszystkich pozostalych skryptow tworzacych baze.
                replicationDataService.createSynchTriggers();
                // Dopiero po ich utworzeniu trzeba je zapisac.
                replicationDataService.saveSynchTriggers();

                // The database version is written after commit, outside the transaction.
                dbConnector.commitTransaction();

                SynchInfoRepository synchInfoRepository = new SynchInfoRepository(null);
                // Wstawienie i uaktualnienie wersji bazy danych
                synchInfoRepository.updateDatabaseVersion();
            }
            catch(Exception ex)
            {
                dbConnector.rollbackTransaction();
                throw ex;
            }
            finally
            {
                // The connector is released whether the script succeeded or failed.
                dbManager.destroyDbConnector();
            }
        }
		else
        {
            try
            {
                // Any failure is wrapped in UpdateSynchStateException with a translated message
                // looked up by its dictionary key, and keeps the original exception as the cause.
                updateSynchState();
            }
            catch (Exception ex)
            {
                String message = Dictionary.getInstance().translate("0c6598e4-e8f9-4ec6-82c8-00b0e045d35e",
                        "Błąd przy uaktualnianiu znaczników synchronizacji rekordów. Aplikacja zostanie zamknięta.", ContextType.UserMessage);
                throw new UpdateSynchStateException(message, ex.getMessage(), ex);
            }
        }

        // Reached after either branch, but only when that branch did not throw.
        clearStaticDictionaryIfNeeded();
    }

    /**
     * Metoda usuwa istniejaca baze danych
     * @throws LibraryException
     */
    public void deleteDatabase() throws LibraryException
    {
        RepositoryFactory.getInstance().clearCache();

        ExternalDataSourceManager.getInstance().detachExternalDataBases();
        ExternalDataSourceManager.getInstance().clear();

        // A false result from Context.deleteDatabase becomes a translated LibraryException, and
        // the dictionary is then left as it was.
        boolean deleted = _context.deleteDatabase(Configuration.getDatabaseName());

        if(!deleted)
        {
            String message = Dictionary.getInstance().translate("5d121ac1-0517-4b36-ab8b-8be799da78f5",
                "Nie udało się usunąć bazy danych.", ContextType.Error);
            throw new LibraryException(message);
        }

        Locale locale = _context.getResources().getConfiguration().locale;
        // Same rule as clearStaticDictionaryIfNeeded: only a country code of exactly "PL" clears
        // the dictionary.
        boolean isPolishLanguage = locale.getCountry().equals("PL");

        if (isPolishLanguage)
        {
            Dictionary.getInstance().clear();
        }
    }

    /**
     * Jesli kraj ustawien systemu to Polska, czysci statyczny slownik.
     */
    private void clearStaticDictionaryIfNeeded() throws Exception
    {
        Locale locale = _context.getResources().getConfiguration().locale;
        boolean isPolishLanguage = locale.getCountry().equals("PL");

        if (isPolishLanguage)
        {
            Dictionary.getInstance().clear();
        }
    }

    /**
     * Odczytuje prawdzenie czy dana baza ma byc szyfrowana.
     * @return Jesli true - baza jest szyfrowana.
     */
    private boolean shouldCryptoDatabase()
    {
        boolean cryptoDatabase = Configuration.shouldCryptoDatabase();
        return cryptoDatabase;
    }

    /**
     * Aktualizuje znacznik synchronizacji rekordów.
     */
    private void updateSynchState() throws Exception
    {
        UserPreferences userPreferences = UserPreferences.getInstance();
        int uploadState = userPreferences.getUploadState();

        // Only upload states 1 and 2 start the repair; any other value leaves both the database
        // and the preferences untouched.
        if (uploadState == 1 || uploadState == 2)
        {
            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            // The connector is opened explicitly just for the marking call and closed right after
            // it.
            dbConnector.open();

            ReplicationDataService replicationDataService = new ReplicationDataService();
            replicationDataService.markRecordsAsPossiblyCommited();

            // If marking throws, the upload flag is not reset and the exception reaches
            // createDatabase, which wraps it.
            dbConnector.close();

            // Zerowanie flagi wysylania danych.
            userPreferences.setUploadCommiting(false);
        }
    }
}
