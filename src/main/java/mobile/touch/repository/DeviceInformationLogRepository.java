/*
 * Stores snapshots of a device's state (battery, memory, network, OS, model and ids) in
 * dbo_DeviceInformationLog. modify only writes elements in the New state: it inserts them inside a
 * transaction on the inherited connector and then marks them Unchanged. It returns Unchanged
 * elements as they are and throws for any other state. find is not supported and always throws.
 * revokeDeviceInfo clears the EntityId link on logged rows of one entity in its own transaction.
 */
package mobile.touch.repository;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.DeviceInfo;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repozytorium informacji o urządzeniu.
 */
public class DeviceInformationLogRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{	
	/*
	 * Deklaracje stałych
	 */

	private static final String InsertQuery = "insert into dbo_DeviceInformationLog ( BatteryLevel, " +
	    "ConnectionModules, CreateDate, DeviceIds, DeviceNumber, " +
	    "EntityElementId, EntityId, Jailbreak, MemoryCard, MemoryFreeCard, " +
	    "MemoryFreeRAM, MemoryFreeROM, MemoryRAM, MemoryROM, Model, NetworkNames, OSVersion ) values ( @BatteryLevel, " +
	    "@ConnectionModules, @CreateDate, @DeviceIds, @DeviceNumber, " +
	    "@EntityElementId, @EntityId, @Jailbreak, @MemoryCard, @MemoryFreeCard, " +
	    "@MemoryFreeRAM, @MemoryFreeROM, @MemoryRAM, @MemoryROM, @Model, @NetworkNames, @OSVersion)";

	/**
	 * Only rows whose SynchState is not 0 lose their EntityId; rows with SynchState 0 keep it.
	 */
	private static final String RevokeQuery = "update dbo_DeviceInformationLog set EntityId = null where EntityId = @EntityId and SynchState <> 0" ;

	/*
	 * Constructor
	 */
	public DeviceInformationLogRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}

	/*
	 * Methods - public
	 */
	@Override
	public EntityElement find(EntityIdentity identity) throws Exception
	{
		// Log rows cannot be read back through this repository; every lookup throws.
		throw new LibraryException(Dictionary.getInstance().translate("e953ae13-e47f-4022-9761-41fedf50ecee",
		    "Nieobsługiwana operacja.", ContextType.Error));
	}


	@Override
	public EntityElement modify(EntityElement entityElement) throws Exception
	{
		EntityState state = entityElement.getState();
		switch (state)
		{
			// An Unchanged element is returned without any database call.
			case Unchanged:
			{
				break;
			}
			case New:
			{
				// Elements in the New state must be DeviceInfo instances; any other element type
				// fails at this cast before a transaction is opened.
				entityElement = this.insertEntity((DeviceInfo) entityElement);
				break;
			}
			default:
			{
				// Modified, deleted or any other state is rejected, so a row that is already
				// logged is never updated through modify.
				throw new LibraryException(Dictionary.getInstance().translate("A5505DA7-FEFC-47F9-89C5-F1EB68FD6752",
				    "Nieobsługiwany stan encji.", ContextType.Error));
			}
		}

		return entityElement;
	}

	public void revokeDeviceInfo(Integer entityId) throws Exception{
		try
		{
			// The update runs in its own transaction. It is committed only after executeNonQuery
			// succeeds; on any exception it is rolled back and the original exception is rethrown
			// to the caller.
			this._connector.beginTransaction();

			DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

			dbQuery.setQueryTemplate(DeviceInformationLogRepository.RevokeQuery);
			List<DbParameter> parameters = new ArrayList<DbParameter>();

			DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
			parameters.add(entityIdParam);

			dbQuery.setParameterList(parameters);

			this._connector.executeNonQuery(dbQuery);

			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}

	}

	/*
	 * Metody prywatne
	 */

	private List<DbParameter> createParams(DeviceInfo entityElement)
	{
		// Builds one parameter for each @ placeholder in InsertQuery, 17 in all. Each name must
		// match its placeholder exactly, so a column added to the insert also needs a parameter
		// here.
		List<DbParameter> parameters = new ArrayList<DbParameter>();

		// Battery level and all memory sizes are bound as Real; text fields such as modules, ids
		// and network names are bound as Text.
		DbParameterSingleValue batteryLevelParam = this.createParameter("@BatteryLevel", DbType.Real,
		    entityElement.getBatteryLevel());
		parameters.add(batteryLevelParam);

		DbParameterSingleValue connectionModulesParam = this.createParameter("@ConnectionModules", DbType.Text,
		    entityElement.getConnectionModules());
		parameters.add(connectionModulesParam);

		DbParameterSingleValue createDateParam = this.createParameter("@CreateDate", DbType.DateTime, entityElement.getCreateDate());
		parameters.add(createDateParam);

		DbParameterSingleValue deviceIdsParam = this.createParameter("@DeviceIds", DbType.Text,
		    entityElement.getDeviceIds());
		parameters.add(deviceIdsParam);

		DbParameterSingleValue deviceNumberParam = this.createParameter("@DeviceNumber", DbType.Text,
		    entityElement.getDeviceNumber());
		parameters.add(deviceNumberParam);

		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer,
		    entityElement.getEntityElementId());
		parameters.add(entityElementIdParam);


		DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer,
		    entityElement.getEntityId());
		parameters.add(entityIdParam);

		// The Jailbreak flag is bound as Boolean.
		DbParameterSingleValue jailbreakParam = this.createParameter("@Jailbreak", DbType.Boolean,
		    entityElement.getJailbreak());
		parameters.add(jailbreakParam);

		DbParameterSingleValue memoryCardParam = this.createParameter("@MemoryCard", DbType.Real,
		    entityElement.getMemoryCard());
		parameters.add(memoryCardParam);

		DbParameterSingleValue memoryFreeCardParam = this.createParameter("@MemoryFreeCard", DbType.Real,
		    entityElement.getMemoryFreeCard());
		parameters.add(memoryFreeCardParam);

		DbParameterSingleValue memoryFreeRAMParam = this.createParameter("@MemoryFreeRAM", DbType.Real,
		    entityElement.getMemoryFreeRAM());
		parameters.add(memoryFreeRAMParam);

		DbParameterSingleValue memoryFreeROMParam = this.createParameter("@MemoryFreeROM", DbType.Real,
		    entityElement.getMemoryFreeROM());
		parameters.add(memoryFreeROMParam);

		DbParameterSingleValue memoryRAMParam = this.createParameter("@MemoryRAM", DbType.Real,
		    entityElement.getMemoryRAM());
		parameters.add(memoryRAMParam);

		DbParameterSingleValue memoryROMParam = this.createParameter("@MemoryROM", DbType.Real,
		    entityElement.getMemoryROM());
		parameters.add(memoryROMParam);

		DbParameterSingleValue modelParam = this.createParameter("@Model", DbType.Text,
		    entityElement.getModel());
		parameters.add(modelParam);

		DbParameterSingleValue networkNamesParam = this.createParameter("@NetworkNames", DbType.Text,
		    entityElement.getNetworkNames());
		parameters.add(networkNamesParam);

		DbParameterSingleValue oSVersionParam = this.createParameter("@OSVersion", DbType.Text,
		    entityElement.getOSVersion());
		parameters.add(oSVersionParam);

		return parameters;
	}

	/**
	 * Utworzenie nowej encji.
	 * @param entityElement Encja.
	 * @return Encja.
	 */
	private DeviceInfo insertEntity(DeviceInfo entityElement) throws Exception
	{
		try
		{
			this._connector.beginTransaction();

			DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

			dbQuery.setQueryTemplate(DeviceInformationLogRepository.InsertQuery);
			List<DbParameter> parameters = this.createParams(entityElement);

			dbQuery.setParameterList(parameters);

			this._connector.executeNonQuery(dbQuery);

			// Marking the element Unchanged means a later modify call on the same element writes
			// nothing, so it is not inserted a second time.
			entityElement.setState(EntityState.Unchanged);

			this._connector.commitTransaction();

			return entityElement;
		}
		catch (Exception ex)
		{
			// On any failure, whether in the insert or in the commit, the transaction is rolled
			// back before the exception is rethrown, so no partial row is kept.
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
}
