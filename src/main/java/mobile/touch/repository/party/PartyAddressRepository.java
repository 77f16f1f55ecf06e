/*
 * Reads and writes dbo_PartyAddress rows, which link a party to an address under an entity id and
 * carry a UseName and an Ordinal. The lookups findAddressGeoId, findCoordinates and
 * findPartyAddressId each run one query at once on the connector taken from the DataBaseManager
 * singleton. Changes are batched instead: the entity-id constructor prepares three multi-value
 * queries, modifyLink queues one parameter set per link into the insert, update or delete batch
 * according to its state, and commit executes the batches in that order. The no-argument
 * constructor prepares no batches, so on such an instance only the lookups apply.
 */
package mobile.touch.repository.party;

import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteMultiQuery;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterMultiValue;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class PartyAddressRepository
{
	private static final String TableLinkName = "dbo_PartyAddress";

	/**
	 * Limit 1 keeps the scalar to a single PartyAddressId even if several rows match.
	 */
	private static final String SelectQuery = "select PartyAddressId from dbo_PartyAddress where PartyId = @PartyId and AddressId = @AddressId and EntityId = @EntityId Limit 1";

	/**
	 * The join matches AddressId against AddressGeoId, so the value returned equals the link's
	 * AddressId whenever a matching AddressGeo row exists.
	 */
	private static final String SelectAddressGeoIdQuery = "SELECT adg.AddressGeoId FROM dbo_PartyAddress pa INNER JOIN dbo_AddressGeo adg " +
			"ON pa.AddressId = adg.AddressGeoId WHERE pa.PartyAddressId = @PartyAddressId ";

	/**
	 * The entity id here is written into the text rather than bound as a parameter, and only the
	 * first matching link of the party is read.
	 */
	private static final String SelectCoordinatesIdQuery = "select PartyAddressId, AddressId from dbo_PartyAddress where PartyId = @PartyId and EntityId = 48 Limit 1";

	private static final String InsertLinkQuery = "insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, UseName, Ordinal)"
			+ " values (@PartyAddressId, @PartyId, @EntityId, @AddressId, @UseName, @Ordinal)";

	private static final String UpdateLinkQuery = "update dbo_PartyAddress set UseName = @UseName, Ordinal = @Ordinal"
			+ " where PartyId = @PartyId and EntityId = @EntityId and AddressId = @AddressId";

	private static final String DeleteLinkQuery = "delete from dbo_PartyAddress where PartyId = @PartyId and EntityId = @EntityId and AddressId = @AddressId";

	/**
	 * Each batch holds a template with the entity id already written in. It gathers one parameter
	 * set per matching modifyLink call until commit executes it.
	 */
	private DbExecuteMultiQuery _insertLinkQuery;
	private DbExecuteMultiQuery _updateLinkQuery;
	private DbExecuteMultiQuery _deleteLinkQuery;

	/**
	 * All three batches are prepared here for a single entity id, so one instance can only queue
	 * links for that entity.
	 */
	public PartyAddressRepository(int entityId) throws LibraryException
	{
		this.prepareInsertLinkQuery(entityId);
		this.prepareUpdateLinkQuery(entityId);
		this.prepareDeleteLinkQuery(entityId);
	}

	public PartyAddressRepository()
	{
	}

	/**
	 * Runs insert, then update, then delete, one after another on the same connector, with no
	 * transaction opened here. If one call throws, the batches after it are not run.
	 */
	public void commit() throws Exception
	{
		DbManager db = DataBaseManager.getInstance().getDbManager();

		IDbConnector connector = db.getDbConnector();

		connector.executeNonQuery(this._insertLinkQuery);
		connector.executeNonQuery(this._updateLinkQuery);
		connector.executeNonQuery(this._deleteLinkQuery);
	}


	public Integer findAddressGeoId(int partyAddressId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> paramList = new ArrayList<DbParameter>();

		DbParameterSingleValue paramPartyAddressId = createParameter("@PartyAddressId", DbType.Integer, partyAddressId);
		paramList.add(paramPartyAddressId);

		query.setQueryTemplate(SelectAddressGeoIdQuery);
		query.setParameterList(paramList);

		DbManager db = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = db.getDbConnector();

		// A null scalar passes through this cast as null, but any result that is not an Integer
		// throws ClassCastException.
		Integer value = (Integer) connector.executeScalar(query);
		return value;
	}

	public Pair<Integer, Integer> findCoordinates(int partyId) throws Exception
	{
		Pair<Integer, Integer> result = null;

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> paramList = new ArrayList<DbParameter>();

		DbParameterSingleValue paramPartyId = createParameter("@PartyId", DbType.Integer, partyId);
		paramList.add(paramPartyId);

		query.setQueryTemplate(SelectCoordinatesIdQuery);
		query.setParameterList(paramList);

		DbManager db = DataBaseManager.getInstance().getDbManager();

		IDbConnector connector = db.getDbConnector();

		IDataReader reader = connector.executeReader(query);

		// Only the first row is read, and the method returns null when the party has no such link.
		// Columns are read by position: 0 is PartyAddressId and 1 is AddressId, in the order of
		// the select list.
		if (reader.nextResult())
		{
			Integer partyAddresId = reader.getInt32(0);
			Integer addresId = reader.getInt32(1);

			result = new Pair<Integer, Integer>(partyAddresId, addresId);
		}

		reader.close();

		return result;
	}

	public Integer findPartyAddressId(int partyId, int addressId, int entityId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> paramList = new ArrayList<DbParameter>();

		DbParameterSingleValue paramPartyId = createParameter("@PartyId", DbType.Integer, partyId);
		paramList.add(paramPartyId);

		DbParameterSingleValue paramAddressId = createParameter("@AddressId", DbType.Integer, addressId);
		paramList.add(paramAddressId);

		DbParameterSingleValue paramEntityId = createParameter("@EntityId", DbType.Integer, entityId);
		paramList.add(paramEntityId);

		query.setQueryTemplate(SelectQuery);
		query.setParameterList(paramList);

		DbManager db = DataBaseManager.getInstance().getDbManager();

		IDbConnector connector = db.getDbConnector();

		// The same cast rule as in findAddressGeoId applies.
		Integer value = (Integer) connector.executeScalar(query);
		return value;
	}

	public void modifyLink(EntityState itemState, Integer addressId, Integer partyId, String useName, Integer ordinal) throws Exception
	{
		Map<String, Object> valueDictionary = new HashMap<String, Object>();

		switch (itemState)
		{
			case Unchanged:

				break;

			case New:

				// Draws a new PartyAddressId when the link is queued, which means one table-pool
				// call for each new link.
				valueDictionary.put("@PartyAddressId", this.getUniqueId(TableLinkName));
				valueDictionary.put("@PartyId", partyId);
				valueDictionary.put("@AddressId", addressId);
				valueDictionary.put("@UseName", useName);
				valueDictionary.put("@Ordinal", ordinal);

				this._insertLinkQuery.addParameterValues(valueDictionary);

				break;

			case Changed:

				valueDictionary.put("@PartyId", partyId);
				valueDictionary.put("@AddressId", addressId);
				valueDictionary.put("@UseName", useName);
				valueDictionary.put("@Ordinal", ordinal);

				this._updateLinkQuery.addParameterValues(valueDictionary);

				break;

			case Deleted:

				// A delete matches only on party and address, plus the entity id written into the
				// template.
				valueDictionary.put("@PartyId", partyId);
				valueDictionary.put("@AddressId", addressId);

				this._deleteLinkQuery.addParameterValues(valueDictionary);

				break;

			default:

				// Reached for any state other than the four handled above.
				throw new LibraryException(Dictionary.getInstance().translate("90085f73-502c-44a2-8830-b68aeeb8e7a9",
						"Nieobsługiwany stan encji.", ContextType.Error));
		}
	}

	/**
	 * Builds the one-value parameters used by the immediate lookups.
	 */
	protected final DbParameterSingleValue createParameter(String name, DbType parameterType, Object value)
	{
		DbParameterSingleValue parameter = new DbParameterSingleValue();
		parameter.setName(name);
		parameter.setType(parameterType);
		parameter.addValue(value);

		return parameter;
	}

	/**
	 * Starts out holding no values. Values are added per row through addParameterValues on the
	 * owning batch query.
	 */
	private DbParameterMultiValue createParameterMultiValue(String name, DbType parameterType)
	{
		DbParameterMultiValue parameter = new DbParameterMultiValue(name, parameterType);

		return parameter;
	}

	/**
	 * Creates a new TablePoolRepository on every call and returns the next id for the given table.
	 */
	private int getUniqueId(String tableName) throws Exception
	{
		TablePoolRepository _tablePoolRepository;

		_tablePoolRepository = new TablePoolRepository(null);
		TablePool tablePool = _tablePoolRepository.getNextUniqueId(tableName);

		int id = tablePool.getTableUniqueId();

		return id;
	}

	private void prepareDeleteLinkQuery(int entityId) throws LibraryException
	{
		List<DbParameter> paramList = new ArrayList<DbParameter>();

		DbParameterMultiValue paramPartyId = this.createParameterMultiValue("@PartyId", DbType.Integer);
		paramList.add(paramPartyId);

		DbParameterMultiValue paramAddressId = this.createParameterMultiValue("@AddressId", DbType.Integer);
		paramList.add(paramAddressId);

		this._deleteLinkQuery = new DbExecuteMultiQuery();

		// The entity id is written into the text. For example, entity id 7 turns "EntityId =
		// @EntityId" into "EntityId = 7", which is why the parameter list has no @EntityId.
		String query = DeleteLinkQuery.replace("@EntityId", Integer.toString(entityId));

		this._deleteLinkQuery.setQueryTemplate(query);
		this._deleteLinkQuery.setParameterList(paramList);
	}

	private void prepareInsertLinkQuery(int entityId) throws LibraryException
	{
		List<DbParameter> paramList = new ArrayList<DbParameter>();

		DbParameterMultiValue paramPartyAddressId = this.createParameterMultiValue("@PartyAddressId", DbType.Integer);
		paramList.add(paramPartyAddressId);

		DbParameterMultiValue paramPartyId = this.createParameterMultiValue("@PartyId", DbType.Integer);
		paramList.add(paramPartyId);

		DbParameterMultiValue paramAddressId = this.createParameterMultiValue("@AddressId", DbType.Integer);
		paramList.add(paramAddressId);

		DbParameterMultiValue paramUseName = this.createParameterMultiValue("@UseName", DbType.Text);
		paramList.add(paramUseName);

		DbParameterMultiValue paramOrdinal = this.createParameterMultiValue("@Ordinal", DbType.Integer);
		paramList.add(paramOrdinal);

		this._insertLinkQuery = new DbExecuteMultiQuery();

		// Here too the @EntityId in the values list becomes a literal, e.g. values
		// (@PartyAddressId, @PartyId, 7, @AddressId, @UseName, @Ordinal) for entity id 7.
		String query = InsertLinkQuery.replace("@EntityId", Integer.toString(entityId));

		this._insertLinkQuery.setQueryTemplate(query);
		this._insertLinkQuery.setParameterList(paramList);
	}

	private void prepareUpdateLinkQuery(int entityId) throws LibraryException
	{
		List<DbParameter> paramList = new ArrayList<DbParameter>();

		DbParameterMultiValue paramPartyId = this.createParameterMultiValue("@PartyId", DbType.Integer);
		paramList.add(paramPartyId);

		DbParameterMultiValue paramAddressId = this.createParameterMultiValue("@AddressId", DbType.Integer);
		paramList.add(paramAddressId);

		DbParameterMultiValue paramUseName = this.createParameterMultiValue("@UseName", DbType.Text);
		paramList.add(paramUseName);

		DbParameterMultiValue paramOrdinal = this.createParameterMultiValue("@Ordinal", DbType.Integer);
		paramList.add(paramOrdinal);

		this._updateLinkQuery = new DbExecuteMultiQuery();

		// In the WHERE clause @EntityId becomes the literal entity id, so an update only touches
		// links of the entity this instance was built for.
		String query = UpdateLinkQuery.replace("@EntityId", Integer.toString(entityId));

		this._updateLinkQuery.setQueryTemplate(query);
		this._updateLinkQuery.setParameterList(paramList);
	}
}
