/*
 * Persists web address entities in dbo_AddressWebPage, while PartyAddressRepository maintains
 * their link rows in dbo_PartyAddress. Reads join the two tables and map each row through
 * createIndexTable and createEntity. Writes go through modify, which sends each entity to an
 * insert, update or delete according to its EntityState. The list methods call modify for each
 * item, pass the item's state from before modify to modifyLink, and commit the link repository
 * once after the loop.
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

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.WebAddress;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class WebAddressRepository extends GenericBaseDbEntityRepository<EntityElement>
{
  private static final String TableName = "dbo_AddressWebPage";
	
	private static final String SelectQuery = "select adw.AddressWebPageId, adw.ValidFrom, adw.ValidTo, adw.Url, pad.UseName, pad.Ordinal from dbo_AddressWebPage adw join dbo_PartyAddress pad on pad.AddressId = adw.AddressWebPageId";
  /**
   * Order matters: the first statement finds page rows through their dbo_PartyAddress links, so
   * the links must still exist when it runs; the second statement then removes those links.
   */
  private static final String[] _deleteListQuery = new String[] {
      "delete from dbo_AddressWebPage where AddressWebPageId in ( select adw.AddressWebPageId from dbo_AddressWebPage adw inner join dbo_PartyAddress pad on pad.AddressId = adw.AddressWebPageId and pad.EntityId = 42 and pad.PartyId = @PartyId )",
      "delete from dbo_PartyAddress where EntityId = 42 and PartyId = @PartyId" };

  private static final String SelectListQuery = "select adw.AddressWebPageId, adw.ValidFrom, adw.ValidTo, adw.Url, pad.UseName, pad.Ordinal from dbo_AddressWebPage adw " +
	      "inner join dbo_PartyAddress pad on pad.AddressId = adw.AddressWebPageId and pad.EntityId = 42 and pad.PartyId = @PartyId";
  
  private static final String InsertQuery = "insert into dbo_AddressWebPage (AddressWebPageId, ValidFrom, ValidTo, Url)"
      + " values (@AddressWebPageId, @ValidFrom, @ValidTo, @Url)";
	
	private static final String UpdateQuery = "update dbo_AddressWebPage set ValidFrom = @ValidFrom, ValidTo = @ValidTo, Url = @Url"
      + " where AddressWebPageId = @AddressWebPageId";
	
	private static final String DeleteQuery = "delete from dbo_AddressWebPage where AddressWebPageId = @AddressWebPageId";
  
  public WebAddressRepository(RepositoryIdentity repositoryIdentity) throws Exception
  {
    super(repositoryIdentity);
  }

	public boolean deleteList(int partyId) throws LibraryException
	{
		boolean result = true;
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue identifier = createParameter("@PartyId", DbType.Integer, partyId);
    parameterList.add(identifier);
		
		query.setParameterList(parameterList);

		for (int i = 0, size = _deleteListQuery.length; i < size; ++i)
		{
			String queryStr = _deleteListQuery[i];
			
			query.setQueryTemplate(queryStr);
			
			_connector.executeNonQuery(query);
		}
		
		return result;
	}

  /**
   * Marks every item Deleted and deletes its page row through modify, then records the Deleted
   * state for its link; the link changes are committed once after the loop.
   */
  public void deleteList(List<WebAddress> addresses, int parentId) throws Exception
  {
    PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.WebAddress.getValue());
    EntityState itemState;
    String useName;
    Integer ordinal;
    
    for (WebAddress item : addresses)
    {
      item.setState(EntityState.Deleted);
      // The state is read after it is set, so modifyLink always receives Deleted here.
      itemState = item.getState();
      useName = item.getUseName();
      ordinal = item.getOrdinal();
    
      this.modify(item);

      partyAddressRepository.modifyLink(itemState, item.getId(), parentId, useName, ordinal);
    }
    
    partyAddressRepository.commit();
  }

  @Override
  public EntityElement find(EntityIdentity entityIdentity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    String queryString = SelectQuery;
    queryString = bindParameters(queryString, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);

    WebAddress entity = null;

    if (reader.nextResult())
    {
      int[] indexTable = createIndexTable(reader);
      entity = createEntity(reader, indexTable);
    }

    reader.close();

    return entity;
  }

  /**
   * Returns an empty map when the party has no linked pages; rows sharing an id overwrite earlier
   * entries.
   */
  public Map<Integer, WebAddress> findList(int partyId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue identifier = createParameter("@PartyId", DbType.Integer, partyId);
    parameterList.add(identifier);
    
		query.setQueryTemplate(SelectListQuery);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

    Map<Integer, WebAddress> result = new HashMap<Integer, WebAddress>();

    // The column positions are resolved once, before the loop, and reused for every row.
    int[] indexTable = createIndexTable(reader);
		
    WebAddress entity;
		
    while (reader.nextResult())
		{
			entity = createEntity(reader, indexTable);
      entity.setState(EntityState.Unchanged);

			result.put(entity.getId(), entity);
		}

		reader.close();

		return result;
	}

  @Override
  public EntityElement modify(EntityElement item) throws Exception
  {
    switch (item.getState())
    {
    case Unchanged:
      break;

    case New:
      item = insertEntity((WebAddress) item);
      break;

    case Changed:
      item = updateEntity((WebAddress) item);
      break;

    case Deleted:
      item = deleteEntity((WebAddress) item);
      break;

    default:
      throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
          "Nieobsługiwany stan encji.", ContextType.Error));
    }

    return item;
  }

	/**
	 * Saves each item and then updates its link, using the state, use name and ordinal captured
	 * before modify, because insertEntity and updateEntity reset the state to Unchanged.
	 */
	public void modifyList(List<WebAddress> addresses, int parentId) throws Exception
  {
    PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.WebAddress.getValue());
    EntityState itemState;
    String useName;
    Integer ordinal;
    
    for (WebAddress item : addresses)
    {
			itemState = item.getState();
			
			// A saved primary address that can no longer be saved is removed instead of updated
			if (itemState.equals(EntityState.Changed) && !item.isNew() && item.isPrimary() && !item.canBeSaved())
			{
				// The item is rewritten to Deleted so that modify removes the row and modifyLink
				// removes the link as well.
				itemState = EntityState.Deleted;
			  item.setState(itemState);
			  useName = item.getUseName();
        ordinal = item.getOrdinal();
				
		    this.modify(item);

			  partyAddressRepository.modifyLink(itemState, item.getId(), parentId, useName, ordinal);
			}
      else if (item.getState() == EntityState.New && !item.canBeSaved())
      	continue;
      else
      {
	      useName = item.getUseName();
	      ordinal = item.getOrdinal();
	    
			  // For a New item, insertEntity assigns the id, so item.getId() in the next call
			  // already holds the new key.
			  this.modify(item);
			
			  partyAddressRepository.modifyLink(itemState, item.getId(), parentId, useName, ordinal);
      }
    }
    
    partyAddressRepository.commit();
  }

  /**
   * Reads the columns in the fixed order of createIndexTable; ValidTo and Ordinal are read with
   * the nullable getters, while the other four columns use non-nullable reads.
   */
  private WebAddress createEntity(IDataReader reader, int[] indexTable) throws Exception
  {
    int index = 0;

    int id = reader.getInt32(indexTable[index++]);
    Date validFrom = reader.getDateTime(indexTable[index++]);
    Date validTo = reader.getNDateTime(indexTable[index++]);
    String url = reader.getString(indexTable[index++]);
    
    String useName = reader.getString(indexTable[index++]);
    Integer ordinal = reader.getNInt32(indexTable[index++]);
    
    WebAddress result = new WebAddress(id, validFrom, validTo, url, useName, false);
    result.setOrdinal(ordinal);

    result.setState(EntityState.Unchanged);
    
    return result;
  }
	
  /**
   * The order of this array is a contract with createEntity; adding or reordering a column
   * requires the same change in both.
   */
  private int[] createIndexTable(IDataReader reader)
  {
    int[] result = new int[]
    {
			reader.getOrdinal("AddressWebPageId"),
			reader.getOrdinal("ValidFrom"),
			reader.getOrdinal("ValidTo"),
			reader.getOrdinal("Url"),
			
      reader.getOrdinal("UseName"),
      reader.getOrdinal("Ordinal")
    };

    return result;
  }

  /**
   * Builds the four parameters shared by InsertQuery and UpdateQuery, taking the id separately so
   * insertEntity can pass a freshly allocated one.
   */
  private List<DbParameter> createParams(WebAddress item, int id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue identifier = createParameter("@AddressWebPageId", DbType.Integer, id);
    parameterList.add(identifier);
    
    DbParameterSingleValue validFrom = createParameter("@ValidFrom", DbType.DateTime, item.getValidFrom());
    parameterList.add(validFrom);

    DbParameterSingleValue validTo = createParameter("@ValidTo", DbType.DateTime, item.getValidTo());
    parameterList.add(validTo);

    DbParameterSingleValue url = createParameter("@Url", DbType.Text, item.getUrl());
    parameterList.add(url);

		return parameterList;
	}

  /**
   * Removes only the dbo_AddressWebPage row; the link row is left to PartyAddressRepository.
   */
  private WebAddress deleteEntity(WebAddress item) throws LibraryException
  {
  	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
  	List<DbParameter> parameterList = new ArrayList<DbParameter>();
  	
  	DbParameterSingleValue identifier = createParameter("@AddressWebPageId", DbType.Integer, item.getId());
  	parameterList.add(identifier);
  	
  	query.setParameterList(parameterList);
  	query.setQueryTemplate(DeleteQuery);
  	
  	_connector.executeNonQuery(query);
  	
  	return null;
  }

  /**
   * Items that cannot be saved are returned as they are, with no transaction and no state change.
   */
  private WebAddress insertEntity(WebAddress item) throws Exception
  {
  	try
		{
  		if (item.canBeSaved())
  		{
  			_connector.beginTransaction();	
  			
  			int id = item.getId();
  			
  			// An id of 0 means none has been assigned yet, so the next unique id for
  			// dbo_AddressWebPage is taken from the table pool; for example, a pool answer of 17
  			// becomes the inserted AddressWebPageId and the item's id.
  			if (id == 0)
        {
          TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
          TablePool pool = tablePoolRepository.getNextUniqueId(TableName);

          id = pool.getTableUniqueId();
        }
  			
  			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
  			query.setQueryTemplate(InsertQuery);
  			
  			List<DbParameter> parameterList = createParams(item, id);
  			query.setParameterList(parameterList);
  			
  			_connector.executeNonQuery(query);
  			
  			item.setId(id);
  			item.setState(EntityState.Unchanged);
  			
  			_connector.commitTransaction();
  		}

			return item;
		}
		catch (Exception ex)
		{
			// Any failure rolls back the transaction and rethrows the exception, so the item keeps
			// its New state and its old id.
			_connector.rollbackTransaction();
			throw ex;
		}
  }
	
  /**
   * Runs in its own transaction and writes the item's current id back unchanged; on success the
   * state becomes Unchanged, and on failure the transaction is rolled back and the exception
   * rethrown.
   */
  private WebAddress updateEntity(WebAddress item) throws Exception
  {
		try
		{
			_connector.beginTransaction();	
			
			int id = item.getId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
			
			List<DbParameter> parameterList = createParams(item, id);
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
			item.setId(id);
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();

			return item;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
  }
}
