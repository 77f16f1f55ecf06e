/*
 * Reads, inserts, updates and deletes task log rows in dbo_TaskLog, mapped to ActivityLog objects.
 * Each row records one change of a task's status or owner. find runs SelectQuery, reads at most
 * one row and builds the entity through createIndexTable and createEntity. modify opens a
 * transaction and dispatches on the entity state to insertEntity, updateEntity or deleteEntity.
 * Insert and update build their values with createParams and mark the entity Unchanged after the
 * statement runs.
 */
package mobile.touch.repository.activity;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobile.touch.domain.entity.activity.ActivityLog;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Obsługa zmian stanów zadań.
 */
public class ActivityLogRepository extends GenericBaseDbEntityRepository<EntityElement>

{
	/** Zapytanie do usuwania zmiany stanu zadania. */
	private static final String DeleteQuery = "delete from dbo_TaskLog where @TaskLogId = TaskLogId";

	/** Zapytanie wstawiające zmianę stanu zadania. */
	private static final String InsertQuery = "insert into dbo_TaskLog " +
			"(TaskLogId ," +
			"TaskId ," +
			"ChangeDate ," +
			"ModifierPartyRoleId ," +
			"InitialTaskStatusId ," +
			"FinalTaskStatusId ," +
			"InitialOwnerId ," +
			"FinalOwnerId ," +
			"Comment ," +
			"EntityId ) " +
			"VALUES " +
			"(@TaskLogId ," +
			"@TaskId ," +
			"@ChangeDate ," +
			"@ModifierPartyRoleId ," +
			"@InitialTaskStatusId ," +
			"@FinalTaskStatusId ," +
			"@InitialOwnerId ," +
			"@FinalOwnerId ," +
			"@Comment ," +
			"@EntityId )";

	/** Zapytanie pobierające zmianę stanu zadania. */
	private static final String SelectQuery = "select TaskLogId ,TaskId ,ChangeDate ,ModifierPartyRoleId ,InitialTaskStatusId ,FinalTaskStatusId ,InitialOwnerId ,FinalOwnerId ,Comment ,EntityId " +
											  "from dbo_TaskLog where TaskId=@TaskId order by ChangeDate desc limit 1";

	/** Zapytanie aktualizujące logi*/
	private static final String UpdateQuery = "";

	/**
	 * Inicjalizuje komponent.
	 */
	public ActivityLogRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
	}

	/**
	 * Returns a new random version 4 UUID as 36-character text. This is the same text form
	 * createParams writes into TaskLogId and createEntity parses back with UUID.fromString.
	 */
	public static String getStringUUID() {
		String uuid = UUID.randomUUID().toString();
		return uuid;
	}

	//region find

	/**
	 * Pobiera zmianę stanu zadania na podstawie identyfikatora encji.
	 * @param entityIdentity Identyfikator encji.
	 * @return Zmiana stanu zadania o podanym identyfikatorze, null, jeżeli nie znaleziono obiektu.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery entityQuery = new DbExecuteSingleQuery();
		List<DbParameter> taskLogParameters = new ArrayList<DbParameter>();
		// SelectQuery filters by TaskId and takes the newest row by ChangeDate. find therefore
		// returns the latest log of a task, not a log chosen by its own id. The text returned by
		// bindParameters, together with the parameters it adds to taskLogParameters, is what
		// actually runs.
		String query = bindParameters(ActivityLogRepository.SelectQuery, entityIdentity, taskLogParameters);
		entityQuery.setQueryTemplate(query);
		entityQuery.setParameterList(taskLogParameters);

		IDataReader dataReader = this._connector.executeReader(entityQuery);
		ActivityLog taskLog = null;

		// Only the first row is read. With no row, the index table is never built and the method
		// returns null.
		if (dataReader.nextResult())
		{
			int[] propertyIndex = this.createIndexTable(dataReader);
			taskLog = this.createEntity(dataReader, propertyIndex);
			taskLog.setState(EntityState.Unchanged);
		}
		dataReader.close();

		return taskLog;
	}

	//endregion find

	//region modify

	/**
	 * Modyfikuje zmianę statusu zadania.
	 * @param entity Zmiana statusu zadania do modyfikacji.
	 * @return Zmieniona zmiana statusu zadania.
	 */
	@Override
	public EntityElement modify(EntityElement entity) throws Exception
	{
		// The whole dispatch runs in one transaction. Any exception rolls it back and is rethrown
		// unchanged, so callers see the original failure.
		try
		{
			this._connector.beginTransaction();

			// The cast comes before the switch. An entity that is not an ActivityLog therefore
			// fails with ClassCastException even in state Unchanged, and the transaction is rolled
			// back.
			ActivityLog activityLogEntity = (ActivityLog)entity;

			switch (entity.getState())
			{
				// An Unchanged entity is committed with nothing written and returned as passed in.
				case Unchanged:
					break;
				case New:
					entity = this.insertEntity(activityLogEntity);
					break;
				case Changed:
					entity = this.updateEntity(activityLogEntity);
					break;
				case Deleted:
					// deleteEntity returns null, so modify returns null for a deleted entity.
					entity = this.deleteEntity(activityLogEntity);
					break;
				default:
					// Any other state throws LibraryException with a translated message, which the
					// catch block turns into a rollback.
					throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
			}

			this._connector.commitTransaction();

			return entity;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}

	/**
	 * Usuwa zmianę statusu zadania.
	 * @param activityLogEntity Zmiana statusu zadania do usunięcia.
	 * @return Zwraca null.
	 */
	@SuppressWarnings("UnusedParameters")
	protected ActivityLog deleteEntity(ActivityLog activityLogEntity) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		//Parametry
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// The id is sent as text, matching how createEntity reads TaskLogId back. getId must not
		// be null, or toString throws NullPointerException.
		DbParameterSingleValue greetingIdParameter = this.createParameter("@TaskLogId", DbType.Text, activityLogEntity.getId().toString());
		parameterList.add(greetingIdParameter);

		query.setParameterList(parameterList);
		query.setQueryTemplate(ActivityLogRepository.DeleteQuery);
		this._connector.executeNonQuery(query);

		return null;
	}

	/**
	 * Wstawia zmianę statusu zadania.
	 * @param taskLog Zmiana statusu zadania do wstawienia.
	 * @return Zmieniona zmiana statusu zadania.
	 */
	protected ActivityLog insertEntity(ActivityLog taskLog) throws Exception
	{
		try
		{
			// When called from modify, this begin and its commit or rollback run inside the pair
			// of calls modify has already made.
			this._connector.beginTransaction();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(ActivityLogRepository.InsertQuery);

			// Parameter names in createParams match the @ placeholders of InsertQuery one for one.
			List<DbParameter> parameterList = this.createParams(taskLog);
			query.setParameterList(parameterList);

			this._connector.executeNonQuery(query);

			// Once the insert has run, the entity counts as Unchanged, so passing it to modify
			// again writes nothing.
			taskLog.setState(EntityState.Unchanged);

			this._connector.commitTransaction();

			return taskLog;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}

	@SuppressWarnings("UnusedParameters")
	protected ActivityLog updateEntity(ActivityLog activityLog) throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(ActivityLogRepository.UpdateQuery);

			// Uses the same ten parameters that the insert uses, built by createParams.
			List<DbParameter> parameterList = this.createParams(activityLog);
			query.setParameterList(parameterList);

			this._connector.executeNonQuery(query);

			// As with insert, the entity is marked Unchanged before the commit.
			activityLog.setState(EntityState.Unchanged);

			this._connector.commitTransaction();

			return activityLog;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}

	//endregion modify

	//region private methods

	/**
	 * Tworzy obiekt klasy ActivityLog
	 * @param dataReader Obiekt służący do odczytu danych z bazy.
	 * @param propertyIndex Tablica indeksów własności.
	 * @return Zwraca obiekt typu ActivityLog.
	 */
	private ActivityLog createEntity(IDataReader dataReader, int[] propertyIndex) throws Exception
	{
		// propertyIndex positions follow the array in createIndexTable: position 0 is TaskLogId
		// and position 9 is EntityId. Adding or moving a column means changing both in step. A
		// null TaskLogId gives a null id, and createParams later throws NullPointerException on
		// such an entity.
		UUID id = dataReader.isDBNull(propertyIndex[0]) ? null : UUID.fromString(dataReader.getString(propertyIndex[0]));
		// TaskId and EntityId are read straight into int with no null check. The nullable columns
		// below map a database null to a Java null.
		int taskId = dataReader.getInt32(propertyIndex[1]);
		Date changeDate = dataReader.isDBNull(propertyIndex[2]) ? null : dataReader.getDateTime(propertyIndex[2]);
		Integer modifierPartyRoleId = dataReader.isDBNull(propertyIndex[3]) ? null : dataReader.getInt32(propertyIndex[3]);
		Integer initialTaskStatusId = dataReader.isDBNull(propertyIndex[4]) ? null : dataReader.getInt32(propertyIndex[4]);
		Integer finalTaskStatusId = dataReader.isDBNull(propertyIndex[5]) ? null : dataReader.getInt32(propertyIndex[5]);
		Integer initialOwnerId = dataReader.isDBNull(propertyIndex[6]) ? null : dataReader.getInt32(propertyIndex[6]);
		Integer finalOwnerId = dataReader.isDBNull(propertyIndex[7]) ? null : dataReader.getInt32(propertyIndex[7]);
		String comment = dataReader.isDBNull(propertyIndex[8]) ? null : dataReader.getString(propertyIndex[8]);
		int entityId = dataReader.getInt32(propertyIndex[9]);


		ActivityLog taskLog = new ActivityLog(id, taskId, changeDate, modifierPartyRoleId, initialTaskStatusId, finalTaskStatusId,
												 initialOwnerId, finalOwnerId, comment, entityId);
		taskLog.setState(EntityState.Unchanged);

		return taskLog;
	}

	/**
	 * Tworzy tablicę indeksów własności.
	 * @param dataReader Obiekt służący do odczytu danych z bazy.
	 * @return Zwraca tablicę indeksów własności.
	 */
	private int[] createIndexTable(IDataReader dataReader)
	{
		//Indeksy właściwości obiektu z bazy.
		int[] propertyIndex = new int[]
				{
						dataReader.getOrdinal("TaskLogId"),
						dataReader.getOrdinal("TaskId"),
						dataReader.getOrdinal("ChangeDate"),
						dataReader.getOrdinal("ModifierPartyRoleId"),
						dataReader.getOrdinal("InitialTaskStatusId"),
						dataReader.getOrdinal("FinalTaskStatusId"),
						dataReader.getOrdinal("InitialOwnerId"),
						dataReader.getOrdinal("FinalOwnerId"),
						dataReader.getOrdinal("Comment"),
						dataReader.getOrdinal("EntityId")
				};

		// The array holds ten ordinals in the fixed order that createEntity relies on.
		return propertyIndex;
	}

	/**
	 * Tworzy listę parametrów na podstawie zadania do logowania.
	 */
	private List<DbParameter> createParams(ActivityLog item)
	{
		// Builds one parameter for each of the ten columns, in the order of InsertQuery. The id is
		// converted with toString, so an entity whose getId is null makes this method throw
		// NullPointerException.
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue taskLogIdParameter = this.createParameter("@TaskLogId", DbType.Text, item.getId().toString());
		parameterList.add(taskLogIdParameter);

		// TaskId and EntityId are typed Integer, and the status and owner ids pass through as the
		// getters return them.
		DbParameterSingleValue taskIdParameter = this.createParameter("@TaskId", DbType.Integer, item.getTaskId());
		parameterList.add(taskIdParameter);

		DbParameterSingleValue changeDateParameter = this.createParameter("@ChangeDate", DbType.DateTime, item.getChangeDate());
		parameterList.add(changeDateParameter);

		DbParameterSingleValue modifierPartyRoleIdParameter = this.createParameter("@ModifierPartyRoleId", DbType.Integer, item.getModifierPartyRoleId());
		parameterList.add(modifierPartyRoleIdParameter);

		DbParameterSingleValue initialTaskStatusIdParameter = this.createParameter("@InitialTaskStatusId", DbType.Integer, item.getInitialTaskStatusId());
		parameterList.add(initialTaskStatusIdParameter);

		DbParameterSingleValue finalTaskStatusIdParameter = this.createParameter("@FinalTaskStatusId", DbType.Integer, item.getFinalTaskStatusId());
		parameterList.add(finalTaskStatusIdParameter);

		DbParameterSingleValue initialOwnerIdParameter = this.createParameter("@InitialOwnerId", DbType.Integer, item.getInitialOwnerId());
		parameterList.add(initialOwnerIdParameter);

		DbParameterSingleValue finalOwnerIdParameter = this.createParameter("@FinalOwnerId", DbType.Integer, item.getFinalOwnerId());
		parameterList.add(finalOwnerIdParameter);

		DbParameterSingleValue CommentParameter = this.createParameter("@Comment", DbType.Text, item.getComment());
		parameterList.add(CommentParameter);

		DbParameterSingleValue entityIdParameter = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		parameterList.add(entityIdParameter);

		return parameterList;
	}


	//endregion private methods
}
