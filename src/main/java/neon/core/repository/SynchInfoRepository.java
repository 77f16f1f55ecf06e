/*
 * Reads and writes replication bookkeeping in SynchInfo, SynchTable and ServiceLoginInfo through
 * the connector of the shared DataBaseManager, fetched anew in each method. Writes and the version
 * read target the row with SynchInfoId = 1, while the replication-date readers pick the row with
 * the latest LastSynchDateEnd. The two methods that touch ApplicationVersionId catch every
 * exception and log it at debug level. Callers therefore get null or nothing happens, instead of
 * an error.
 */
package neon.core.repository;

import zallatia.common.Date;
import zallatia.common.Logger;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import neon.core.Configuration;

/**
 * Klasa realizująca operacje dostępu do bazy danych dla celów odnotowywania
 * wykonywania replikacji.
 */
public class SynchInfoRepository extends GenericDataDbRepository {

    /**
     * Updates rather than inserts: it overwrites the dates and byte counts of the fixed row 1 and
     * sets SynchResult to 1, and it affects nothing if that row is absent.
     */
    private static final String INSERT_REPLICATION_INFO_STRING = "UPDATE SynchInfo SET LastSynchDateBegin = @LastSynchDateBegin, LastSynchDateEnd = @LastSynchDateEnd, LastUploadBytes = @LastUploadBytes, LastDownloadBytes = @LastDownloadBytes, SynchResult = 1 WHERE SynchInfoId = 1";
    private static final String SELECT_CURRENT_DATABASE_VERSION = "SELECT ApplicationVersionId FROM SynchInfo WHERE SynchInfoId = 1";
    /**
     * Each row's comparison of LastSynchDate with LastSynchDateWithoutMultimedia gives 1 or 0. max
     * is 1 if any download-enabled multimedia table has equal dates, 0 if none has, and NULL when
     * no row qualifies.
     */
    private static final String SELECT_LAST_PUBLICATION_CONTAINS_MULTIMEDIA = "select max(LastSynchDate = LastSynchDateWithoutMultimedia)\n" +
            "  from SynchTable\n" +
            " where IsDownloadEnable = 1\n" +
            " and ContainMultimedia = 1";
    private static final String SELECT_LAST_REPLICATION_DATE_STRING = "select LastSynchDateEnd from SynchInfo order by LastSynchDateEnd desc limit 1";
    /**
     * Takes only the newest row by LastSynchDateEnd, with its begin date and both byte counts.
     */
    private static final String SELECT_LAST_REPLICATION_INFO_STRING = "select LastSynchDateBegin, LastSynchDateEnd, LastUploadBytes, LastDownloadBytes from SynchInfo order by LastSynchDateEnd desc limit 1";
    private static final String SELECT_SERVICE_LOGIN_QUERY = "select ServiceLogin from ServiceLoginInfo";

    private static final String UPDATE_DATABASE_VERSION = "UPDATE SynchInfo SET ApplicationVersionId = @ApplicationVersionId WHERE SynchInfoId = 1";

    public SynchInfoRepository(RepositoryIdentity repositoryIdentity) {
        super(repositoryIdentity);
    }

    /**
     * Zwróć bieżącą wersję bazy danych.
     *
     * @return bieżąca wersja bazy danych
     */
    public Integer getCurrentDatabaseVersion() {
        Integer result = null;
        try {
            DbManager dbManager = DataBaseManager.getInstance().getDbManager();

            // The scalar is cast straight to Integer. A missing column, a failed cast or any other
            // failure lands in the catch and leaves the result null.
            result = (Integer) dbManager.getDbConnector().executeScalar(SELECT_CURRENT_DATABASE_VERSION);
        } catch (Exception e) {
            Logger.logMessage(Logger.LogType.Debug, "Brak kolumny ApplicationVersionId w SynchInfo, wersja bazy danych jest mniejsza niż 49");
        }

        return result;
    }

    public int getLastPublicationContainsMultimedia() throws Exception {
        int result;
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

        executeSingleQuery.setQueryTemplate(SELECT_LAST_PUBLICATION_CONTAINS_MULTIMEDIA);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();

        IDbConnector dbConnector = dbManager.getDbConnector();

        Integer contains = (Integer) dbConnector.executeScalar(executeSingleQuery);

        // A NULL from the aggregate, as when no table qualifies, is reported as 0, so callers see
        // only 0 or the max value.
        result = (contains == null) ? 0 : contains;

        return result;
    }

    /**
     * Pobierz datę ostatniej replikacji.
     *
     * @return data ostatniej replikacji
     */
    public Date getLastReplicationDate() throws Exception {
        Date result = null;

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();

        IDbConnector dbConnector = dbManager.getDbConnector();

        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery(SELECT_LAST_REPLICATION_DATE_STRING);

        IDataReader dataReader = dbConnector.executeReader(executeSingleQuery);

        try {
            // An empty SynchInfo leaves the result null. The finally block closes the reader
            // whether or not the read throws.
            if (dataReader.nextResult()) {
                result = dataReader.getDateTime(0);
            }
        } finally {
            dataReader.close();
        }

        return result;
    }

    /**
     * Pobierz informację o ostatniej replikacji.
     *
     * @return wiersz danych z informacjami o ostatniej replikacji
     */
    public DataRow getLastReplicationInfo() throws Exception {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

        executeSingleQuery.setQueryTemplate(SELECT_LAST_REPLICATION_INFO_STRING);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();

        IDbConnector dbConnector = dbManager.getDbConnector();

        // Whatever executeOneRow yields is returned as is; this method adds no handling of its own
        // for an empty table.
        DataRow dataRow = dbConnector.executeOneRow(executeSingleQuery);

        return dataRow;
    }

    /**
     * Zwróć login usługi replikującej.
     *
     * @return login usługi replikacyjnej
     */
    public String getServiceLogin() throws Exception {
        String serviceLogin = null;
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        Object scalar = dbManager.getDbConnector().executeScalar(SELECT_SERVICE_LOGIN_QUERY);
        // The result is null when the query yields no value. A non-string value fails the cast
        // with ClassCastException.
        if (scalar != null) {
            serviceLogin = (String) scalar;
        }

        return serviceLogin;
    }

    /**
     * Uaktualnij wersję bazy danych
     */
    public void updateDatabaseVersion() {
        try {
            DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
            // The placeholder is replaced in the SQL text with the decimal form of the configured
            // id, so the statement has no bound parameters. For example, a version id of 52 gives
            // SET ApplicationVersionId = 52 WHERE SynchInfoId = 1.
            String templete = UPDATE_DATABASE_VERSION.replace("@ApplicationVersionId", String.valueOf(Configuration.getApplicationVersionId()));
            executeSingleQuery.setQueryTemplate(templete);

            DbManager dbManager = DataBaseManager.getInstance().getDbManager();

            IDbConnector dbConnector = dbManager.getDbConnector();

            // Any failure, including a missing ApplicationVersionId column, is logged at debug
            // level and not rethrown.
            dbConnector.executeNonQuery(executeSingleQuery);
        } catch (Exception e) {
            Logger.logMessage(Logger.LogType.Debug, "Brak kolumny ApplicationVersionId w SynchInfo, wersja bazy danych jest mniejsza niż 49");
        }
    }

    /**
     * Aktualizuj informację o replikacji
     */
    public void updateReplicationInfo(Date lastSynchDateBegin, Date lastSynchDateEnd, int lastUploadBytes, int lastDownloadBytes) throws Exception {
        DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

        executeSingleQuery.setQueryTemplate(INSERT_REPLICATION_INFO_STRING);

        // Byte counts are bound as Integer and both dates as DateTime, each under the placeholder
        // name used in the update template.
        executeSingleQuery.addSingleParameter("@LastUploadBytes", DbType.Integer, lastUploadBytes);

        executeSingleQuery.addSingleParameter("@LastDownloadBytes", DbType.Integer, lastDownloadBytes);

        executeSingleQuery.addSingleParameter("@LastSynchDateBegin", DbType.DateTime, lastSynchDateBegin);

        executeSingleQuery.addSingleParameter("@LastSynchDateEnd", DbType.DateTime, lastSynchDateEnd);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();

        IDbConnector dbConnector = dbManager.getDbConnector();

        dbConnector.executeNonQuery(executeSingleQuery);
    }
}
