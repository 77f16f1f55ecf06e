/*
 * Loads and saves the organization names of parties in the dbo_OrganizationName table. find reads
 * one row for an entity identity, and findList reads every row of one party into a map keyed by
 * id. Both build entities through createIndexTable and then createEntity. Every write goes through
 * modify, which picks insert, update or delete from the entity's EntityState. deleteList and
 * modifyList first set the state or the PartyId on each list item and then pass it to modify.
 * Insert and update each run in their own transaction on the inherited connector and leave the
 * entity Unchanged when they succeed.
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
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.party.OrganizationName;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class OrganizationNameRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Also the key given to the table-pool id generator when an inserted entity still has id 0.
	 */
	private static final String TableName = "dbo_OrganizationName";
	
	/**
	 * This has no WHERE clause of its own; find passes it with the identity to the inherited
	 * bindParameters and runs the text that comes back.
	 */
	private static final String SelectQuery = "select OrganizationNameId, PartyId, Name, ValidFrom, ValidTo from dbo_OrganizationName";
	private static final String SelectListQuery = "select OrganizationNameId, PartyId, Name, ValidFrom, ValidTo from dbo_OrganizationName where PartyId = @PartyId";
	private static final String InsertQuery = "insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom, ValidTo) values (@OrganizationNameId, @PartyId, @Name, @ValidFrom, @ValidTo)"; 
	private static final String UpdateQuery = "update dbo_OrganizationName set PartyId = @PartyId, Name = @Name, ValidFrom = @ValidFrom, ValidTo = @ValidTo where OrganizationNameId = @OrganizationNameId"; 
	private static final String DeleteQuery = "delete from dbo_OrganizationName where OrganizationNameId = @OrganizationNameId"; 
	
	public OrganizationNameRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
	} 
	
	/**
	 * Changes the state of each caller-owned entity to Deleted before calling modify, so every
	 * item causes its own DELETE by id; an empty list does nothing.
	 */
	public void deleteList(List<OrganizationName> organizationNameList) throws Exception
	{
		for(OrganizationName organizationName : organizationNameList)
		{
			organizationName.setState(EntityState.Deleted);
			this.modify(organizationName);
		}
	}
	
	/**
	 * Reads only the first row and returns null when the reader has no row. Column ordinals are
	 * resolved only once a row exists.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{ 
		DbExecuteSingleQuery queryOrganizationName = new DbExecuteSingleQuery();
		List<DbParameter> paramList = new ArrayList<DbParameter>();
		
		String query = bindParameters(SelectQuery, entityIdentity, paramList);		
		
		queryOrganizationName.setQueryTemplate(query);
		queryOrganizationName.setParameterList(paramList);
		
		IDataReader idrOrganizationName = this._connector.executeReader(queryOrganizationName);
		
		OrganizationName organizationName = null;
		
		if(idrOrganizationName.nextResult())
		{
			int[] indexTable = this.createIndexTable(idrOrganizationName);  
							
			organizationName = this.createEntity(idrOrganizationName, indexTable);
		}
		
		idrOrganizationName.close();		
		
		return organizationName;
	} 

	/**
	 * Returns an empty map when the party has no rows. The column ordinals are resolved once
	 * before the loop and reused for every row.
	 */
	public Map<Integer, OrganizationName> findList(int partyId) throws Exception 
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue parameterPartyId = createParameter("@PartyId", DbType.Integer, partyId);
		parameterList.add(parameterPartyId);
		
		query.setQueryTemplate(SelectListQuery);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);		
		Map<Integer, OrganizationName> organizationNameList = new HashMap<Integer, OrganizationName>();
		
		int[] indexTable = this.createIndexTable(reader);  
				
		while(reader.nextResult())
		{ 
			OrganizationName entity = this.createEntity(reader, indexTable); 
			entity.setState(EntityState.Unchanged);          
              
            // The map is keyed by OrganizationNameId, so each row gets its own entry.
            organizationNameList.put(entity.getId(), entity);    
		}  
		
		reader.close();
		
		return organizationNameList;
	}	
	
	/**
	 * Unchanged returns the item as it is with no database work. New and Changed return the same
	 * entity, now Unchanged. Deleted returns null, so callers cannot use the result of a delete.
	 * Any other state throws a LibraryException with a translated message, and the casts require
	 * an OrganizationName.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception 
	{
		EntityElement modifiedItem = item;
		
		EntityState state = item.getState();
		
		switch (state)
		{
			case Unchanged:
				
				break;
			
			case New:
				
				modifiedItem = this.insertEntity((OrganizationName)item);
				
				break;
			
			case Changed:
				
				modifiedItem = this.updateEntity((OrganizationName)item);
				
				break;
			
			case Deleted:
				
				modifiedItem = this.deleteEntity((OrganizationName)item);
				
				break;
			
			default:
				
				throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
		} 
		
		return modifiedItem;
	} 
	
	/**
	 * Overwrites PartyId on every item before modify. For example, a New item with party 0 and
	 * partyId 15 is inserted under 15, but an Unchanged item only gets 15 in memory, because
	 * modify writes nothing for it.
	 */
	public void modifyList(List<OrganizationName> organizationNameList, int partyId) throws Exception 
	{
		for(OrganizationName organizationName : organizationNameList)
		{ 
			organizationName.setPartyId(partyId); 
			this.modify(organizationName);
		}
	}	
	
	/**
	 * Positions 0 to 4 of indexTable must mean id, party, name, ValidFrom and ValidTo, in the same
	 * order createIndexTable fills them. Note that the constructor takes (id, validFrom, validTo,
	 * partyId, name), which is not the column order.
	 */
	private OrganizationName createEntity(IDataReader reader, int[] indexTable) throws Exception 
	{ 
		int organizationNameId = reader.getInt32(indexTable[0]);
		int partyId = reader.getInt32(indexTable[1]);
		String name = reader.getString(indexTable[2]);
		Date validFrom = reader.getDateTime(indexTable[3]);
		// ValidTo is read with getNDateTime, while ValidFrom uses getDateTime.
		Date validTo = reader.getNDateTime(indexTable[4]); 
		
		OrganizationName organizationName = new OrganizationName(organizationNameId, validFrom, validTo, partyId, name);
		organizationName.setState(EntityState.Unchanged); 
		
		return organizationName;
	}	
	
	/**
	 * Looks up each column by name, so createEntity does not depend on the column order in the
	 * select text.
	 */
	private int[] createIndexTable(IDataReader reader)
	{ 
		int[] indexTable = new int[5];
		
		indexTable[0] = reader.getOrdinal("OrganizationNameId");
		indexTable[1] = reader.getOrdinal("PartyId");
		indexTable[2] = reader.getOrdinal("Name");
		indexTable[3] = reader.getOrdinal("ValidFrom");
		indexTable[4] = reader.getOrdinal("ValidTo"); 
		
		return indexTable;
	} 
	
	/**
	 * Shared by insert and update, which both use all five parameter names. The id is passed
	 * separately so that insert can bind a newly drawn id before storing it on the entity.
	 */
	private List<DbParameter> createParams(OrganizationName organizationName, Integer organizationNameId)
	{
		List<DbParameter> paramList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue paramOrganizationNameId = createParameter("@OrganizationNameId", DbType.Integer, organizationNameId);
		paramList.add(paramOrganizationNameId);
		
		DbParameterSingleValue paramValidFrom = createParameter("@ValidFrom", DbType.DateTime, organizationName.getValidFrom());
		paramList.add(paramValidFrom);
		
		DbParameterSingleValue paramValidTo = createParameter("@ValidTo", DbType.DateTime, organizationName.getValidTo());
		paramList.add(paramValidTo);
		
		DbParameterSingleValue paramPartyId = createParameter("@PartyId", DbType.Integer, organizationName.getPartyId());
		paramList.add(paramPartyId);
				
		DbParameterSingleValue paramName = createParameter("@Name", DbType.Text, organizationName.getName());
		paramList.add(paramName);
		
		return paramList;
	}
	
	/**
	 * Deletes by id only and returns null, which modify hands back to its caller.
	 */
	private OrganizationName deleteEntity(OrganizationName entity) throws LibraryException
	{
		DbExecuteSingleQuery queryOrganizationName = new DbExecuteSingleQuery();				
		List<DbParameter> paramList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue paramId = createParameter("@OrganizationNameId", DbType.Integer, entity.getId());
		paramList.add(paramId);
		
		queryOrganizationName.setParameterList(paramList);				
		queryOrganizationName.setQueryTemplate(DeleteQuery);
		
		this._connector.executeNonQuery(queryOrganizationName);		
		
		return null;
	} 
	
	private OrganizationName insertEntity(OrganizationName organizationName) throws Exception
	{ 
		try
		{ 
			this._connector.beginTransaction();
						
			Integer id = organizationName.getId();

			// An id of 0 means no id has been assigned yet, so the next value is drawn from the
			// table pool for this table; any other id is inserted as given.
			if (id == 0)
			{
				TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
				TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);
			
				id = tablePool.getTableUniqueId();
			}			

			DbExecuteSingleQuery queryOrganizationName = new DbExecuteSingleQuery();
			queryOrganizationName.setQueryTemplate(InsertQuery); 
					
			List<DbParameter> paramList = this.createParams(organizationName, id);  
			queryOrganizationName.setParameterList(paramList);
			 
			this._connector.executeNonQuery(queryOrganizationName);
			
			// The id and the Unchanged state are set only after the INSERT has executed. If it
			// throws, the entity keeps its New state and its original id.
			organizationName.setId(id);
			organizationName.setState(EntityState.Unchanged);

			this._connector.commitTransaction(); 
			
			return organizationName;
		} 
		catch (Exception ex)
		{
			// Rolls back and then rethrows the same exception, so the caller sees the original
			// failure.
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * The UPDATE matches on the entity's own id and rewrites PartyId, Name and both dates.
	 */
	private OrganizationName updateEntity(OrganizationName organizationName) throws Exception
	{
		try
		{			
			this._connector.beginTransaction(); 
			
			int id = organizationName.getId();
					
			DbExecuteSingleQuery queryOrganizationName = new DbExecuteSingleQuery();
			queryOrganizationName.setQueryTemplate(UpdateQuery); 
					
			List<DbParameter> paramList = this.createParams(organizationName, id);  
			queryOrganizationName.setParameterList(paramList);			
			 
			this._connector.executeNonQuery(queryOrganizationName);
			
			organizationName.setId(id);
			organizationName.setState(EntityState.Unchanged);

			this._connector.commitTransaction(); 
			
			return organizationName;
		} 
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	} 
}
