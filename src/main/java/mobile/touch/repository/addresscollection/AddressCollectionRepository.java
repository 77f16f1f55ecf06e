package mobile.touch.repository.addresscollection;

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

import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repository for {@code AddressCollection} entity.
 */
public class AddressCollectionRepository extends GenericBaseDbEntityRepository<EntityElement>
{

	/** Name of the table. */
	private static final String TableName = "dbo_AddressCollection";
	/** Query template for deleting entity. */
	private static final String DeleteQuery = "delete from dbo_AddressCollection where AddressCollectionId = @AddressCollectionId";
	/** Query template for inserting entity. */
	private static final String InsertQuery = "insert into dbo_AddressCollection ( AddressCollectionDefinitionId, AddressCollectionId, EntityElementId, EntityId ) values ( @AddressCollectionDefinitionId, @AddressCollectionId, @EntityElementId, @EntityId)";
	/** Query template for selecting collections for EntityId and EntityElementId. */
	private static final String SelectCollectionsQuery = "select AddressCollectionDefinitionId, AddressCollectionId, EntityElementId, EntityId from dbo_AddressCollection where EntityId = @entityId and EntityElementId = @entityElementId";
	/** Query template for selecting entity. */
	private static final String SelectQuery = "select AddressCollectionDefinitionId, AddressCollectionId, EntityElementId, EntityId from dbo_AddressCollection";
	/** Query template for updating entity. */
	private static final String UpdateQuery = "update dbo_AddressCollection set AddressCollectionDefinitionId = @AddressCollectionDefinitionId, EntityElementId = @EntityElementId, EntityId = @EntityId where AddressCollectionId = @AddressCollectionId";
	/** Repository instance managing {@code AddressCollectionItem} entity instances. */
	private final AddressCollectionItemRepository _addressCollectionItemRepository;

	/**
	 * Constructor.
	 * 
	 * @param repositoryIdentity
	 *            Repository identity.
	 * @throws Exception
	 *             Exception when creating repository.
	 */
	public AddressCollectionRepository(RepositoryIdentity repositoryIdentity)
			throws Exception
	{
		super(repositoryIdentity);

		// One item repository is shared by every call on this instance. It loads the items of each
		// read collection and saves the items of each modified one.
		_addressCollectionItemRepository = new AddressCollectionItemRepository(null);
	}

	/*
	 * (non-Javadoc)
	 * @see GenericBaseDbEntityRepository#find(EntityIdentity)
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();
		// The identity's values are bound onto the select template. The returned string, not
		// SelectQuery itself, is what runs with parameterList.
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		AddressCollection entity = null;

		// Only the first row is read. When no row matches, the method returns null.
		if (reader.nextResult())
		{
			// Column ordinals are resolved once per reader. createEntity reads them by position.
			int[] indexTable = createIndexTable(reader);
			entity = createEntity(reader, indexTable);

			// A freshly loaded entity is marked Unchanged so that passing it to modify writes
			// nothing.
			entity.setState(EntityState.Unchanged);
		}

		reader.close();

		return entity;
	}

	/**
	 * Gets address collections, filled with their items, assigned to the given
	 * object.
	 * 
	 * @param object
	 *            Object supporting address collections.
	 * @return List of address collections with items.
	 * @throws Exception
	 *             Exception when reading data.
	 */
	public List<AddressCollection> getAddressCollectionsWithItems(
			IAddressCollectionSupport object)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();
		DbParameterSingleValue entityIdParam = createParameter("@entityId",
				DbType.Integer,
				object.getAddressCollectionObjectEntityId());
		parameterList.add(entityIdParam);
		DbParameterSingleValue entityElementIdParam = createParameter("@entityElementId",
				DbType.Integer,
				object.getAddressCollectionObjectEntityElementId());
		parameterList.add(entityElementIdParam);

		query.setQueryTemplate(SelectCollectionsQuery);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		List<AddressCollection> entities = new ArrayList<>();

		try
		{
			// Each row is a separate collection, and each one runs its own item query before it is
			// added.
			while (reader.nextResult())
			{
				int[] indexTable = createIndexTable(reader);
				AddressCollection entity = createEntity(reader, indexTable);

				entity.setState(EntityState.Unchanged);

				_addressCollectionItemRepository.fillAddressCollectionWithItems(entity);

				entities.add(entity);
			}
		}
		finally
		{
			reader.close();
		}

		return entities;
	}

	/*
	 * (non-Javadoc)
	 * @see zallatia.common.repository.Repository#modify(zallatia.common.
	 * entity.EntityElement)
	 */
	@Override
	public EntityElement modify(EntityElement item)
			throws Exception
	{
		final AddressCollection addressCollection = (AddressCollection) item;

		// An empty collection is never written as new. An existing collection that has lost all
		// its items is switched to Deleted, so its row is removed. A New empty collection stays
		// New and is skipped below.
		boolean canBeSaved = addressCollection.size() > 0;
		if (addressCollection.getState() != EntityState.New && !canBeSaved)
		{
			addressCollection.setState(EntityState.Deleted);
		}

		// item and addressCollection are the same object, so the Deleted state set above is what
		// this switch sees.
		switch (item.getState())
		{
			case Unchanged:
				break;

			case New:
				if (canBeSaved)
				{
					// insertEntity assigns the id on the collection itself, which
					// modifyCollections relies on.
					item = insertEntity(addressCollection);
				}
				break;

			case Changed:
				item = updateEntity(addressCollection);
				break;

			case Deleted:
				// deleteEntity returns null, so modify returns null for a deleted collection.
				item = deleteEntity(addressCollection);
				break;

			default:
				throw new LibraryException(Dictionary.getInstance().translate("3972DE1F-D0DF-4312-AE3C-3CE0F3C70E06",
						"Nieobsługiwany stan encji.", ContextType.Error));
		}

		return item;
	}

	/**
	 * Modifies list of collections and items in those collections.
	 * 
	 * @param collections
	 *            List of collection in Add/Update state with items also in one
	 *            of those states.
	 * @throws Exception
	 *             Exception when modifying collections or items.
	 */
	public void modifyCollections(
			List<AddressCollection> collections)
			throws Exception
	{
		for (AddressCollection addressCollection : collections)
		{
			// The collection must be saved first. A new collection only gets its id during the
			// insert, and that id is copied into every item below.
			modify(addressCollection);

			for (AddressCollectionItem item : addressCollection.getAllAddressItems())
			{
				item.setAddressCollectionId(addressCollection.getAddressCollectionId());
				_addressCollectionItemRepository.modify(item);
			}
		}
	}

	/**
	 * Creates entity based on data retrieved from the reader.
	 * 
	 * @param reader
	 *            Data reader.
	 * @param indexTable
	 *            Index table.
	 * @return AddressCollection.
	 */
	private AddressCollection createEntity(IDataReader reader, int[] indexTable)
	{
		// Positions follow createIndexTable: 0 definition id, 1 collection id, 2 entity element
		// id, 3 entity id. Each value may be null.
		Integer addressCollectionDefinitionId = reader.getNInt32(indexTable[0]);
        Integer addressCollectionId = reader.getNInt32(indexTable[1]);
        Integer entityElementId = reader.getNInt32(indexTable[2]);
        Integer entityId = reader.getNInt32(indexTable[3]);

		AddressCollection result = new AddressCollection();

		result.setAddressCollectionDefinitionId(addressCollectionDefinitionId);
        result.setAddressCollectionId(addressCollectionId);
        result.setEntityElementId(entityElementId);
        result.setEntityId(entityId);

		return result;
	}

	/**
	 * Creates index table.
	 * 
	 * @param reader
	 *            Data reader.
	 * @return Index table.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		// The order of this array fixes the indexTable positions read by createEntity. Keep both
		// in step.
		int[] result = {
				reader.getOrdinal("AddressCollectionDefinitionId"),
                reader.getOrdinal("AddressCollectionId"),
                reader.getOrdinal("EntityElementId"),
                reader.getOrdinal("EntityId")
		};
		return result;
	}

	/**
	 * Creates list of {@code DbParameter}.
	 * 
	 * @param item
	 *            AddressCollection.
	 * @param id
	 *            Identifier.
	 * @return Created list.
	 */
	private List<DbParameter> createParams(
			AddressCollection item,
			Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<>();

		DbParameterSingleValue addressCollectionDefinitionIdParam = createParameter("@AddressCollectionDefinitionId",
				DbType.Integer,
				item.getAddressCollectionDefinitionId());
		parameterList.add(addressCollectionDefinitionIdParam);

		// The id is passed separately because insertEntity binds a newly allocated id before
		// storing it on the item.
		DbParameterSingleValue identifierParam = createParameter("@AddressCollectionId",
				DbType.Integer,
				id);
		parameterList.add(identifierParam);
		DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId",
				DbType.Integer,
				item.getEntityElementId());
		parameterList.add(entityElementIdParam);

		DbParameterSingleValue entityIdParam = createParameter("@EntityId",
				DbType.Integer,
				item.getEntityId());
		parameterList.add(entityIdParam);

		return parameterList;
	}

	/**
	 * Deletes entity from database.
	 * 
	 * @param item
	 *            AddressCollection.
	 * @return Always null.
	 * @throws LibraryException
	 *             Exception when deleting item.
	 */
	private AddressCollection deleteEntity(AddressCollection item)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();

		DbParameterSingleValue identifier = createParameter("@AddressCollectionId",
				DbType.Integer,
				item.getAddressCollectionId());
		parameterList.add(identifier);

		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);

		_connector.executeNonQuery(query);

		// Callers receive null for every deleted collection.
		return null;
	}

	/**
	 * Inserts entity in database.
	 * 
	 * @param item
	 *            AddressCollection.
	 * @return Instance of inserted AddressCollection.
	 * @throws Exception
	 *             Exception when inserting entity.
	 */
	private AddressCollection insertEntity(AddressCollection item)
			throws Exception
	{
		try
		{
			// Id allocation and the insert share one transaction. On any failure it is rolled back
			// and the exception is rethrown.
			_connector.beginTransaction();

			Integer id = item.getAddressCollectionId();

			// Zero means no id has been assigned yet. getAddressCollectionId must not return null
			// here, because comparing with 0 unboxes it.
			if (id == 0)
			{
				// Get table unique identifier
				TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
				TablePool pool = tablePoolRepository.getNextUniqueId(TableName);
				id = pool.getTableUniqueId();
			}

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);

			List<DbParameter> parameterList = createParams(item, id);
			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			// The id and Unchanged state are set on the item only after the insert succeeded. If
			// the insert fails, the item keeps its previous id and state.
			item.setAddressCollectionId(id);
			item.setState(EntityState.Unchanged);

			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}

		return item;
	}

	/**
	 * Updates entity in database.
	 * 
	 * @param item
	 *            AddressCollection.
	 * @return Instance of updated AddressCollection.
	 * @throws Exception
	 *             Exception when updating entity.
	 */
	private AddressCollection updateEntity(AddressCollection item)
			throws Exception
	{
		try
		{
			_connector.beginTransaction();

			// The id is unboxed to int, so a null id fails here before any update runs.
			int id = item.getAddressCollectionId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);

			List<DbParameter> parameterList = createParams(item, id);
			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			item.setAddressCollectionId(id);
			item.setState(EntityState.Unchanged);

			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}

		return item;
	}

}
