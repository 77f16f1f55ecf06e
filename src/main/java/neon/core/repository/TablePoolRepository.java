/*
 * Hands out blocks of unique ids for a synchronized table from ranges stored in frm_TablePool.
 * getNextUniqueIds first reads one aggregate row for the table's open ranges. It may then raise a
 * throttled low-pool warning, read the next free id of the lowest open range, and write the new
 * last used id back. By default all of this runs inside one transaction on the connector taken in
 * the constructor. The warning throttle and notification id are static and shared by every
 * instance, while translated messages are cached per instance.
 */
package neon.core.repository;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.exception.TablePoolException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.notification.NotificationType;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import neon.core.NotificationManager;
import neon.core.entity.TablePool;

public class TablePoolRepository extends GenericDbRepository
{
	/**
	 * Sums what is left across the table's open ranges, where a range with no LastId counts from
	 * Starts: Starts 100, Ends 199 and no LastId leave 199 - 99 = 100 ids. Closed or fully used
	 * ranges are filtered out, min picks the lowest open range id, and min also picks the
	 * strictest warning level.
	 */
	private static final String InfoQueryString = "select \tmin(tp.TablePoolId) FirstTablePoolId, \tsum(tp.Ends - ifnull(tp.LastId, tp.Starts - 1)) as PoolSizeRemain, \tmin(t.PoolSizeWarningLevel) as PoolSizeWarningLevel from \tfrm_TablePool tp \tinner join frm_Table t on t.TableId = tp.TableId \tinner join SynchTable st on st.TableId = t.TableId where \tst.Name = @TableName and tp.IsClosed = 0 and ifnull(tp.LastId, tp.Starts - 1) < tp.Ends";

	/**
	 * For one range, NextId is the id after LastId, or Starts if none was used yet, and MaxCount
	 * is how many ids remain in that range.
	 */
	private static final String NextQueryString = "select \tifnull(LastId + 1, Starts) as NextId, \tEnds - ifnull(LastId,Starts - 1) as MaxCount from \tfrm_TablePool tp where \ttp.TablePoolId = @TablePoolId";

	/**
	 * Stores the last id handed out and closes the range once that id reaches Ends, after which
	 * the info query no longer returns it.
	 */
	private static final String UpdateString = "update \tfrm_TablePool set \tLastId = @CurrentId, IsClosed = (case when @CurrentId < Ends then 0 else 1 end) where \tTablePoolId = @TablePoolId";

	/**
	 * Minimum number of minutes between two user notifications about a low pool.
	 */
	private static final int MinuteTimeLimit = 5;

	/**
	 * Static so the throttle holds across every repository instance; null means the next warning
	 * is shown at once.
	 */
	private static Date _lastWarningInfo;
	/**
	 * Passed back to NotificationManager with each new warning and replaced by the id it returns.
	 */
	private static Integer _notificationId;

	private String _nextUniqueIdException;
	private String _warningDescriptionText;
	private String _warningTitleText;
	private IDbConnector _dbConnector;

	public TablePoolRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		_dbConnector = dbManager.getDbConnector();
	}

	/**
	 * Resets the throttle so the next low-pool check notifies the user without waiting out the
	 * time limit.
	 */
	public static void clearLastWarningDate()
	{
		_lastWarningInfo = null;
	}

	/**
	 * Builds a repository with a null identity and reserves one id in its own transaction;
	 * failures surface as the TablePoolException thrown by getNextUniqueIds.
	 */
	public static Integer getNextTablePoolIdStatic(String synchTableName) throws Exception
	{
		Integer nextTablePoolId = null;
		TablePoolRepository repository = new TablePoolRepository(null);
		TablePool nextTablePool = repository.getNextUniqueId(synchTableName);
		if (nextTablePool != null)
			nextTablePoolId = nextTablePool.getTableUniqueId();
		return nextTablePoolId;
	}

	public TablePool getNextUniqueId(String synchTableName) throws Exception
	{
		return getNextUniqueId(synchTableName, false);
	}

	public TablePool getNextUniqueId(String synchTableName, boolean withoutDBTransaction)
			throws Exception
	{
		return getNextUniqueIds(synchTableName, withoutDBTransaction, 1);
	}

	public String getNextUniqueIdException()
	{
		// Translated once per instance; callers append the table name and a period to it.
		if (_nextUniqueIdException == null)
			_nextUniqueIdException = Dictionary.getInstance().translate(
					"76b16e50-5aa8-4e91-bf5a-6ce617f73e2a",
					"Nie udało się pobranie identyfikatora z puli dla tabeli ", ContextType.Error);

		return _nextUniqueIdException;
	}

	public TablePool getNextUniqueIds(String synchTableName, int neededCount) throws Exception
	{
		return getNextUniqueIds(synchTableName, false, neededCount);
	}

	/**
	 * Pobranie ilości unikalnych id z puli dla danej tabeli id.
	 * 
	 * @param synchTableName        nazwa tabeli synchronizowanej
	 * @param withoutDBTransaction  flaga określająca czy pobierając identyfikatory wykonywac
	 *                              transakcje.
	 * @param neededIdentifiesCount liczba identyfikatorów do rezerwacji
	 */
	public TablePool getNextUniqueIds(String synchTableName, boolean withoutDBTransaction,
			int neededIdentifiesCount) throws Exception
	{
		// Only the lowest open range is used, so the result can hold fewer ids than requested:
		// with LastId 149, Ends 199 and 80 needed, NextId is 150, MaxCount 50, count is min(50,
		// 80) = 50 and currentId is 199, which also closes the range. Callers must read the count
		// of the returned TablePool.
		TablePool tablePool = null;
		try
		{
			// With withoutDBTransaction set, the caller owns the transaction and nothing here
			// begins, commits or rolls back.
			if (!withoutDBTransaction)
				_dbConnector.beginTransaction();
			TablePoolInfo info = getInfoRow(synchTableName);
			// If the info row is missing or has no first range id, this line throws and the catch
			// below ends in a TablePoolException.
			int tableUniqueId = info.getFirstTablePoolId();
			// The warning runs before the reservation and never stops it.
			checkPoolWarning(info, synchTableName, neededIdentifiesCount);
			Pair<Integer, Integer> idParams = getNextTablePoolId(tableUniqueId, synchTableName);
			Integer nextTablePoolId = idParams.first;
			Integer countMax = idParams.second;
			Integer count = Math.min(countMax, neededIdentifiesCount);
			// Last id of the reserved block, inclusive: NextId 150 and count 3 give 152.
			int currentId = nextTablePoolId + (count - 1);

			// Runs inside the transaction begun above, so a failure here rolls back together with
			// the reads.
			updateTablePool(currentId, tableUniqueId);

			tablePool = new TablePool(nextTablePoolId, currentId, synchTableName, count);

			if (!withoutDBTransaction)
				_dbConnector.commitTransaction();
		} catch (Exception exception)
		{
			if (!withoutDBTransaction)
				_dbConnector.rollbackTransaction();
			Logger.logMessage(Logger.LogType.Error, "TablePoolException Message: " + exception.getMessage());
			Logger.logMessage(Logger.LogType.Error, "TablePoolException Cause: " + exception.getCause());
			Logger.logMessage(Logger.LogType.Error, "TablePoolException Stacktrace: " + Arrays.toString(exception.getStackTrace()));
			ExceptionHandler.logException(exception);
		}
		if (tablePool == null)
		{
			String message = getNextUniqueIdException();

			throw new TablePoolException(message + synchTableName + ".");
		}
		return tablePool;
	}

	public String getWarningDescriptionText()
	{
		// Lazily translated and cached per instance, like the other message getters.
		if (_warningDescriptionText == null)
			_warningDescriptionText = Dictionary.getInstance().translate(
					"0884b904-8c3b-413f-a578-39a5681864ef",
					"Pula identyfikatorów osiągnęła poziom minimalny.\n"
							+ "Wykonaj replikację jak najszybciej.",
					ContextType.UserMessage);

		return _warningDescriptionText;
	}

	private void checkPoolWarning(TablePoolInfo info, String synchTableName, int neededCount)
	{
		boolean isWarning;
		// Both values are unboxed to int here, so a null from the info row throws.
		int poolSizeRemain = info.getPoolSizeRemain();
		int warningLevel = info.getPoolSizeWarningLevel();

		// Warns when the pool would be at or below the level after this request: 120 left, 30
		// needed and level 100 give 90 <= 100, so a warning is raised.
		isWarning = (poolSizeRemain - neededCount) <= warningLevel;

		if (isWarning)
			showWarningInfo(synchTableName);
	}

	private TablePoolInfo getInfoRow(String synchTableName) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(InfoQueryString);
		query.addSingleParameter("@TableName", DbType.Text, synchTableName);
		TablePoolInfo tablePoolInfo = null;

		IDataReader dataReader = _dbConnector.executeReader(query);

		// If the reader yields no row, null is returned and the caller fails when it reads from
		// it.
		if (dataReader.nextResult())
		{
			Integer firstTablePoolId = dataReader.getNInt32(0);
			Integer poolSizeRemain = dataReader.getNInt32(1);
			Integer poolSizeWarningLevel = dataReader.getNInt32(2);
			tablePoolInfo = new TablePoolInfo(firstTablePoolId, poolSizeRemain, poolSizeWarningLevel);
		}
		dataReader.close();

		return tablePoolInfo;
	}

	private Pair<Integer, Integer> getNextTablePoolId(int tableUniqueId, String synchTableName)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(NextQueryString);
		query.addSingleParameter("@TablePoolId", DbType.Integer, tableUniqueId);
		Integer nextTablePoolId = null;
		Integer countMax = null;

		IDataReader dataReader = _dbConnector.executeReader(query);

		if (dataReader.nextResult())
		{
			nextTablePoolId = dataReader.getNInt32(0);
			countMax = dataReader.getNInt32(1);
		}
		dataReader.close();

		// A missing row or null column means the range id did not resolve, reported as a
		// LibraryException that the caller turns into a TablePoolException.
		if (nextTablePoolId == null || countMax == null)
		{
			String exceptionMessage = Dictionary.getInstance().translate(
					"62c5656b-d905-4a06-b1b2-dec9490c66e9",
					String.format("Unikalny identyfikator z puli dla tabeli %s nie został zwrócony.",
							synchTableName),
					ContextType.Error);

			throw new LibraryException(exceptionMessage);
		}
		return new Pair<Integer, Integer>(nextTablePoolId, countMax);
	}

	private String getWarningTitleText()
	{
		if (_warningTitleText == null)
			_warningTitleText = Dictionary.getInstance().translate(
					"2ae64eab-dfd0-40ba-8500-92f4f72632ad", "Kończy się pula identyfikatorów",
					ContextType.UserMessage);

		return _warningTitleText;
	}

	private void showWarningInfo(String synchTableName)
	{
		boolean showWarning = true;
		GregorianCalendar currentDate = new GregorianCalendar();

		// Within MinuteTimeLimit of the last shown warning the notification is skipped: a warning
		// shown at minute 0 suppresses the others until after minute 5.
		if (_lastWarningInfo != null)
		{
			GregorianCalendar timeLimit = new GregorianCalendar();
			timeLimit.setTime(_lastWarningInfo);
			timeLimit.add(GregorianCalendar.MINUTE, MinuteTimeLimit);

			showWarning = currentDate.after(timeLimit);
		}

		if (showWarning)
		{
			// The time is stored before notifying, so the throttle counts from this moment.
			_lastWarningInfo = new Date(currentDate.getTime());
			_notificationId = NotificationManager.notifyUserByToastAndNotification(getWarningTitleText(),
					getWarningDescriptionText(), NotificationType.Warning, _notificationId);
		}

		// Logged on every low-pool check, even when the notification is throttled.
		Logger.logMessage(Logger.LogType.Warning, "Kończy się pula identyfikatorów dla tabeli "
				+ synchTableName);
	}

	/**
	 * tablePoolId is the range row's key, not an id taken from the range.
	 */
	private void updateTablePool(int currentId, int tablePoolId) throws LibraryException
	{
		List<DbParameterSingleValue> parameters = new ArrayList<DbParameterSingleValue>(2);
		parameters.add(new DbParameterSingleValue("@CurrentId", DbType.Integer, currentId));
		parameters.add(new DbParameterSingleValue("@TablePoolId", DbType.Integer, tablePoolId));
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(UpdateString);
		query.addParameterListWithValue(parameters);

		_dbConnector.executeNonQuery(query);
	}

	/**
	 * Holds the single aggregate row; the fields are Integer so they carry nulls straight from the
	 * query.
	 */
	private static class TablePoolInfo
	{
		private final Integer _firstTablePoolId;
		private final Integer _poolSizeRemain;
		private final Integer _poolSizeWarningLevel;

		private TablePoolInfo(Integer firstTablePoolId, Integer poolSizeRemain,
				Integer poolSizeWarningLevel)
		{
			_firstTablePoolId = firstTablePoolId;
			_poolSizeRemain = poolSizeRemain;
			_poolSizeWarningLevel = poolSizeWarningLevel;
		}

		public Integer getFirstTablePoolId()
		{
			return _firstTablePoolId;
		}

		public Integer getPoolSizeRemain()
		{
			return _poolSizeRemain;
		}

		public Integer getPoolSizeWarningLevel()
		{
			return _poolSizeWarningLevel;
		}
	}
}
