/*
 * Persists telecom addresses (a number with a validity range and a type) in dbo_AddressTelecom,
 * and reads them joined with dbo_PartyAddress, which supplies each address's use name and ordinal.
 * Reads go through createIndexTable, which resolves column positions, and createEntity, which
 * builds an Unchanged TelecomAddress per row. Writes go through modify, which dispatches on entity
 * state to insertEntity, updateEntity or deleteEntity. Insert and update each run in their own
 * transaction on _connector and reset the state to Unchanged. The list methods pair each address
 * change with a PartyAddressRepository.modifyLink call and commit that repository once after the
 * loop.
 */
package mobile.touch.repository.party;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.AddressTelecomType;
import mobile.touch.domain.entity.party.TelecomAddress;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class TelecomAddressRepository extends GenericBaseDbEntityRepository<EntityElement>
{		
	private static final String TableName = "dbo_AddressTelecom";
	
	/**
	 * Unfiltered template that find passes through bindParameters with the identity before running
	 * it; because of the inner join, an address without a dbo_PartyAddress row is never returned.
	 */
	private static final String SelectQuery = 
			"select " +
				"adt.AddressTelecomId, " +
				"adt.ValidFrom, " +
				"adt.ValidTo, " +
				"adt.Number, " +
				"adt.AddressTelecomTypeId, " +
				"pad.UseName, " +
				"pad.Ordinal " +
			" from " +
				"dbo_AddressTelecom adt inner join dbo_PartyAddress pad on adt.AddressTelecomId = pad.AddressId";
	
	private static final String SelectListQuery = 
			"select " +
				"adt.AddressTelecomId, " +
				"adt.ValidFrom, " +
				"adt.ValidTo, " +
				"adt.Number, " +
				"adt.AddressTelecomTypeId, " +
				"pad.UseName, " +
				"pad.Ordinal " +
			"from " +
				"dbo_AddressTelecom adt inner join dbo_PartyAddress pad " +
					"on pad.AddressId = adt.AddressTelecomId " +
					"and pad.EntityId = 41 " +
					"and pad.PartyId = @PartyId";
	
	private static final String InsertQuery =
			"insert into " + TableName + " (" +
				"AddressTelecomId, " +
				"ValidFrom, " +
				"ValidTo, " +
				"Number, " +
				"AddressTelecomTypeId" +
			") values (" +
				"@AddressTelecomId, " +
				"@ValidFrom, " +
				"@ValidTo, " +
				"@Number, " +
				"@AddressTelecomTypeId" +
			")";
	
	private static final String UpdateQuery =
			"update " + TableName + " set " +
					"ValidFrom = @ValidFrom, " +
					"ValidTo = @ValidTo, " +
					"Number = @Number, " +
					"AddressTelecomTypeId = @AddressTelecomTypeId " +
			"where AddressTelecomId = @AddressTelecomId";
	
	private static final String DeleteQuery = 
			"delete from " + TableName + " " +
			"where AddressTelecomId = @AddressTelecomId";
	
	/**
	 * Run in array order by deleteList(int): the address rows go first because their subquery
	 * finds them through the dbo_PartyAddress links that the second statement deletes; in reverse
	 * order the first statement would match nothing.
	 */
	private static final String[] _deleteListQuery = {
			"delete from " + TableName + " " +
					"where AddressTelecomId in (" +
					" select adt.AddressTelecomId from " +
						"dbo_AddressTelecom adt inner join dbo_PartyAddress pad " +
							"on pad.AddressId = adt.AddressTelecomId " +
							"and pad.EntityId = 41 " +
							"and pad.PartyId = @PartyId )",
					
							
			"delete from dbo_PartyAddress " +
					"where EntityId = 41 " +
					"and PartyId = @PartyId" };
	
	
	
	public TelecomAddressRepository(RepositoryIdentity identity)
			throws Exception
	{
		super(identity);
	}

	/**
	 * Removes every telecom address linked to the party and then those links, with one
	 * executeNonQuery per statement; returns true once both statements have run.
	 */
	public boolean deleteList(int partyId) throws LibraryException
	{
		boolean result = true;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = this.createParameter("@PartyId", DbType.Integer, partyId);
		parameterList.add(identifier);		
		query.setParameterList(parameterList);
		
		String queryStr;
	
		int size = _deleteListQuery.length;
		
		for (int i = 0; i < size; i ++) 
		{
			queryStr = _deleteListQuery[i];
			// Both statements take the same single @PartyId parameter.
			parameterList.clear();
			parameterList.add(identifier);
			
			query.setQueryTemplate(queryStr);
			_connector.executeNonQuery(query);
		}
		
		return result;
	}

	/**
	 * Marks each address Deleted, removes its row through modify and passes the same state, use
	 * name and ordinal to modifyLink to drop its party link; an empty list leads straight to the
	 * commit.
	 */
	public void deleteList(List<TelecomAddress> addresses, int parentId) throws Exception
	{
		PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.TelecomAddress.getValue());
		
		Iterator<TelecomAddress> iterator = addresses.iterator();
		
		while (iterator.hasNext())
		{
			TelecomAddress item = iterator.next();
			item.setState(EntityState.Deleted);			
			//Zapamiętywanie stanu sprzed zmian	
			EntityState itemState = item.getState();
			String useName = item.getUseName();
			Integer ordinal = item.getOrdinal();
			
			// Usuwanie encji adresu
			modify(item);
			
			// Usuwanie połączenia adresu z party			
			partyAddressRepository.modifyLink(itemState, item.getId(), parentId, useName, ordinal);
		}
		
		// Commits the link changes of all items in one call after the loop.
		partyAddressRepository.commit();
	}
	
	/**
	 * Reads at most the first row: returns null when nothing matches, otherwise an Unchanged
	 * TelecomAddress carrying its use name and ordinal.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{				
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();	

		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		TelecomAddress entity = null;

		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
		}

		reader.close();
		
		return entity;
	}

	/**
	 * Returns the party's telecom addresses keyed by address id; no rows give an empty map, and a
	 * repeated id would replace the earlier entry.
	 */
	public Map<Integer, TelecomAddress> findList(int partyId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = this.createParameter("@PartyId", DbType.Integer, partyId);
		parameterList.add(identifier);
		
		query.setQueryTemplate(SelectListQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		Map<Integer, TelecomAddress> result = new HashMap<Integer, TelecomAddress>();
		// Resolved once before the loop and reused for every row.
		int[] indexTable = this.createIndexTable(reader);
		
		while (reader.nextResult())
		{
			TelecomAddress entity = this.createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
			result.put(entity.getId(), entity);
		}
		
		reader.close();
		
		return result;
	}
		
	/**
	 * Unchanged returns the item as is; New and Changed return the same item, set to Unchanged on
	 * success (insert may also assign an id, and an unsavable New item comes back still New);
	 * Deleted returns null because deleteEntity does; any other state throws a LibraryException
	 * with a translated message.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		switch (item.getState())
		{
			case Unchanged:
				break;
	
			case New:
				item = this.insertEntity((TelecomAddress)item);
				break;
	
			case Changed:
				item = this.updateEntity((TelecomAddress)item);
				break;
				
			case Deleted:
				item = this.deleteEntity((TelecomAddress)item);
				break;
	
			default:
				throw new LibraryException(Dictionary.getInstance().translate(
						"dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobs\u0142ugiwany stan encji.",
						ContextType.Error));
		}
		
		return item;		
	}
	
	/**
	 * Saves each address and its party link in one pass, then commits the links once. A Changed,
	 * primary address whose isNew() is false and that can no longer be saved becomes a delete; a
	 * New address that cannot be saved is skipped; every other item goes through modify with its
	 * current state.
	 */
	public void modifyList(List<TelecomAddress> addresses, int parentId) throws Exception
	{		
		PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.TelecomAddress.getValue());
		
		for (TelecomAddress item : addresses)
		{					
			// Captured before modify, because insert and update reset the state to Unchanged,
			// while modifyLink needs the original state.
			EntityState itemState = item.getState();
			
			if (itemState.equals(EntityState.Changed) && (!item.isNew()) && item.isPrimary() && !item.canBeSaved())
			{
				itemState = EntityState.Deleted;
				item.setState(itemState);
				
				String useName = item.getUseName();
				Integer ordinal = item.getOrdinal();
				
				this.modify(item);			
				partyAddressRepository.modifyLink(itemState, item.getId(), parentId, useName, ordinal);
			}
			else if ((item.getState() == EntityState.New) && !(item.canBeSaved()))
			{
				// An unsavable new address was never stored, so there is no row or link to change.
				continue;
			}
			else
			{
				String useName = item.getUseName();
				Integer ordinal = item.getOrdinal();
				
				this.modify(item);			
				partyAddressRepository.modifyLink(itemState, item.getId(), parentId, useName, ordinal);
			}
		}
		
		partyAddressRepository.commit();
	}
	
	/**
	 * Maps one row using the positions from createIndexTable in its order: id, valid from, valid
	 * to, number, type id, use name, ordinal. ValidTo, type id and ordinal may be null, and a null
	 * type id becomes AddressTelecomType.Unknown.
	 */
	private TelecomAddress createEntity(IDataReader reader, int[] indexTable) throws Exception
	{		
		int id = reader.getInt32(indexTable[0]);		
		Date validFrom = reader.getDateTime(indexTable[1]);
		Date validTo = reader.getNDateTime(indexTable[2]);
		
		String number = reader.getString(indexTable[3]);
		Integer typeId = reader.getNInt32(indexTable[4]);
		String useName = reader.getString(indexTable[5]);
		Integer ordinal = reader.getNInt32(indexTable[6]);
		
		AddressTelecomType type = AddressTelecomType.Unknown;
		
		if (typeId != null)
		{
			type = AddressTelecomType.getType(typeId);
		}
		
		TelecomAddress result = new TelecomAddress(id, validFrom, validTo, number, type, useName, false);			
		result.setOrdinal(ordinal);		
		result.setState(EntityState.Unchanged);
		
		return result;
	}
	
	/**
	 * The order of this array is what createEntity's indexTable[0..6] relies on, so a new column
	 * must be added here, in createEntity and in both select queries.
	 */
	private int[] createIndexTable(IDataReader reader)
	{	
		int[] result = { 
				reader.getOrdinal("AddressTelecomId"),
				reader.getOrdinal("ValidFrom"),
				reader.getOrdinal("ValidTo"),
				reader.getOrdinal("Number"),
				reader.getOrdinal("AddressTelecomTypeId"),
				reader.getOrdinal("UseName"),
				reader.getOrdinal("Ordinal") };
		
		return result;
	}
	
	/**
	 * Shared by InsertQuery and UpdateQuery; the id comes in separately so that insert can pass a
	 * freshly allocated one. A null or Unknown type is written as null, which createEntity reads
	 * back as Unknown.
	 */
	private List<DbParameter> createParams(TelecomAddress item, int id)
	{		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = this.createParameter("@AddressTelecomId", DbType.Integer, id);
		parameterList.add(identifier);
		
		DbParameterSingleValue validFrom = this.createParameter("@ValidFrom", DbType.DateTime, item.getValidFrom());
		parameterList.add(validFrom);
		
		DbParameterSingleValue validTo = this.createParameter("@ValidTo", DbType.DateTime, item.getValidTo());
		parameterList.add(validTo);
		
		DbParameterSingleValue number = this.createParameter("@Number", DbType.Text, item.getNumber());
		parameterList.add(number);
		
		Integer integer = (item.getTelecomType() == null || item.getTelecomType() == AddressTelecomType.Unknown) ? null : item.getTelecomType().getValue();
		DbParameterSingleValue typeId = this.createParameter("@AddressTelecomTypeId", DbType.Integer, integer);
		parameterList.add(typeId);
		
		return parameterList;
	}
	
	/**
	 * Deletes only the address row by id; removing the party link is left to the caller's
	 * modifyLink. Returns null, which modify passes on.
	 */
	private TelecomAddress deleteEntity(TelecomAddress item) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = this.createParameter("@AddressTelecomId", DbType.Integer, item.getId());
		parameterList.add(identifier);		
		query.setParameterList(parameterList);
		query.setQueryTemplate(DeleteQuery);

		_connector.executeNonQuery(query);
	
		return null;
	}
	
	/**
	 * Returns the item untouched and still New when canBeSaved is false. An id of 0 means none has
	 * been assigned, so the next unique id for dbo_AddressTelecom is taken from the table pool,
	 * while an id such as 57 is inserted as is. Any exception rolls back the transaction and is
	 * rethrown.
	 */
	private TelecomAddress insertEntity(TelecomAddress item) throws Exception
	{
		try
		{
			if (item.canBeSaved())
			{	
				_connector.beginTransaction();
				
				int id = item.getId();
				
				if (id == 0)
				{			
					TablePoolRepository tablePoolRepository = new TablePoolRepository(null);	
					TablePool pool = tablePoolRepository.getNextUniqueId(TableName);
					id = pool.getTableUniqueId();
				}
					
				DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				
				query.setQueryTemplate(InsertQuery);
				
				List<DbParameter> parameterList = this.createParams(item, id);
				
				query.setParameterList(parameterList);
				
				_connector.executeNonQuery(query);
				
				// Set only after the insert has succeeded, so a failed insert leaves the item New
				// with its original id.
				item.setId(id);
				item.setState(EntityState.Unchanged);
	
				_connector.commitTransaction();
			}
		}
		catch (Exception e)
		{
			_connector.rollbackTransaction();
			throw e;
		}
	
		return item;
	}
	
	/**
	 * Writes every column for the item's existing id inside a transaction; on failure it rolls
	 * back, rethrows and leaves the state Changed.
	 */
	private TelecomAddress updateEntity(TelecomAddress item) throws Exception
	{
		try
		{			
			_connector.beginTransaction();
			
			int id = item.getId();
							
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate(UpdateQuery);
			
			List<DbParameter> parameterList = this.createParams(item, id);
			
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
			item.setState(EntityState.Unchanged);
	
			_connector.commitTransaction();
		}
		catch (Exception e)
		{
			_connector.rollbackTransaction();
			throw e;
		}
	
		return item;
	}	
}
