/*
 * Reads and maintains the release waiting to be downloaded, kept in dbo_Release, and logs applied
 * updates in dbo_ReleaseLog. Each public method runs one statement through the connector taken in
 * the constructor and starts no transaction of its own. The scalar reads cast whatever the
 * connector returns, so a null scalar comes back as null.
 */
package neon.core.repository;

import zallatia.common.Date;
import zallatia.common.Version;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

public class UpdateRepository extends GenericDbRepository
{
	/**
	 * Has no condition, so it clears every release row.
	 */
	private static final String DeleteReleaseDelete = "delete from dbo_Release";
	private static final String LastReleaseSizeSelect = "select ZipFileSize from dbo_Release";
	private static final String LastReleaseVersionNameSelect = "select \tName from \tdbo_Release";
	private static final String LastReleaseVersionSelect = "select ReleaseVersion from dbo_Release";
	/**
	 * Relies on exactly one user row being flagged as current.
	 */
	private static final String PartyRoleIdSelect = "select PartyRoleId from dbo_AppUser where IsCurrentUser = 1";
	private static final String ReleaseIdSelect = "select ReleaseId from dbo_Release";
	/**
	 * ReleaseLogId is always written as the literal 0 by this statement.
	 */
	private static final String LogUpdateInsert = "insert into dbo_ReleaseLog ( ReleaseLogId, UserId, ApplicationId, DeviceNumber, Date, ReleaseId ) values ( 0, @UserId, @ApplicationId, @DeviceNumber, @Date, @ReleaseId )";
	private static final String SelectRealizedUpdatesCount = "select count(*) from dbo_ReleaseLog";
	private static final String RecreateDatabaseSelect = "select NewDatabase from dbo_Release";
	/**
	 * Moves both sync dates of the dbo_Release entry in SynchTable to a far-future date.
	 */
	private static final String DownloadReleaseFileUpdate = "update \tSynchTable set \tLastSynchDate = '2300-01-01 00:00.000', \tLastSynchDateWithoutMultimedia = '2300-01-01 00:00.000' where \tName = 'dbo_Release'";

	private IDbConnector _dbConnector;

	public UpdateRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		_dbConnector = dbManager.getDbConnector();
	}

	/**
	 * Usunięcie informacji o wersji, która miała zostać pobrana.
	 */
	public void deleteRelease() throws LibraryException
	{
		_dbConnector.executeNonQuery(DeleteReleaseDelete);
	}

	/**
	 * Pobranie rozmiaru ostatniej wersji do pobrania.
	 */
	public Integer getLastReleaseSize() throws LibraryException
	{
		Object object = _dbConnector.executeScalar(LastReleaseSizeSelect);
		return (Integer) object;
	}

	/**
	 * Pobranie tekstowej wersji ostatniej wersji do pobrania.
	 */
	public String getLastReleaseText() throws LibraryException
	{
		// Returns the raw ReleaseVersion text; getLastReleaseVersion parses it.
		Object object = _dbConnector.executeScalar(LastReleaseVersionSelect);
		return (String) object;
	}

	/**
	 * Pobranie wersji ostatniej wersji do pobrania.
	 */
	public Version getLastReleaseVersion() throws LibraryException
	{
		// Version.EMPTY stands for no release, so callers need no null check.
		Version releaseVersion = Version.EMPTY;
		String version = getLastReleaseText();
		if (version != null)
			releaseVersion = new Version(version);
		return releaseVersion;
	}

	/**
	 * Pobranie nazwy ostatniej wersji do pobrania.
	 */
	public String getLastReleaseVersionName() throws LibraryException
	{
		Object object = _dbConnector.executeScalar(LastReleaseVersionNameSelect);
		return (String) object;
	}

	/**
	 * Pobranie identyfikatora bieżącego użytkownika.
	 */
	public Integer getPartyRoleId() throws LibraryException
	{
		Object object = _dbConnector.executeScalar(PartyRoleIdSelect);
		return (Integer) object;
	}

	/**
	 * Pobranie identyfikatora ostatniej wersji do pobrania.
	 */
	public Integer getReleaseId() throws LibraryException
	{
		Object object = _dbConnector.executeScalar(ReleaseIdSelect);
		return (Integer) object;
	}

	/**
	 * Pobranie ilości zrealizowanych aktualizacji.
	 */
	public Integer getReleaseLogCount() throws LibraryException
	{
		// Counts every row in the log, with no filter by user or release.
		Object object = _dbConnector.executeScalar(SelectRealizedUpdatesCount);
		return (Integer) object;
	}

	/**
	 * Pobranie informacji o tym, czy należy odtworzyć bazę po pobraniu wersji.
	 */
	public boolean recreateDatabase() throws LibraryException
	{
		boolean recreateDatabase;
		Object object = _dbConnector.executeScalar(RecreateDatabaseSelect);
		Integer newDatabaseValue = (Integer) object;
		// Only the value 1 means recreate; null or any other number gives false.
		recreateDatabase = (newDatabaseValue != null && newDatabaseValue == 1);
		return recreateDatabase;
	}

	/**
	 * Zapisanie informacji o zrealizowanej aktualizacji.
	 * 
	 * @param resultId
	 * @param partyRoleId
	 * @param applicationId
	 * @param deviceNumber
	 */
	public void saveLog(Integer resultId, Integer partyRoleId, int applicationId,
						String deviceNumber) throws LibraryException
	{
		// With no release id nothing is written and the call does nothing.
		if (resultId != null)
		{
			DbExecuteSingleQuery command = new DbExecuteSingleQuery();
			command.setQueryTemplate(LogUpdateInsert);
			command.addSingleParameter("@UserId", DbType.Integer, partyRoleId);
			command.addSingleParameter("@ApplicationId", DbType.Integer, applicationId);
			command.addSingleParameter("@DeviceNumber", DbType.Text, deviceNumber);
			// Stamped with the time of this call.
			Date date = new Date();
			command.addSingleParameter("@Date", DbType.DateTime, date);
			command.addSingleParameter("@ReleaseId", DbType.Integer, resultId);

			_dbConnector.executeNonQuery(command);
		}
	}

	/**
	 * Ustawienie daty synchronizacji tabeli dbo_Release daleko w przyszłość.
	 */
	public void setFakeDate() throws LibraryException
	{
		_dbConnector.executeNonQuery(DownloadReleaseFileUpdate);
	}

	private DbParameterSingleValue createParameter(String parameterName,
												   DbType dbType,
												   Object value)
	{
		DbParameterSingleValue parameter = new DbParameterSingleValue();
		parameter.setName(parameterName);
		parameter.setType(dbType);
		parameter.addValue(value);
		return parameter;
	}
}
