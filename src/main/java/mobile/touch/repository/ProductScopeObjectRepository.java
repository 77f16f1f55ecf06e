/*
 * Reads and writes product scope object rows in dbo_ProductScopeObject and, on save, also writes
 * their attributes and unit markers. Rows are read through createIndexTable and createEntity,
 * either one row for an identity (find) or every row of a definition (loadObjects). Scalar lookups
 * return a definition id or an object id matched by scope type, product and client role. modify
 * opens a transaction and picks insert, update or delete from the entity state. It then passes the
 * original state to modifyAllAttributes and cascades to the unit markers.
 * saveProductScopeObjectList marks objects for deletion against a kept list and sends every object
 * through modify in one outer transaction.
 */
package mobile.touch.repository;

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
import java.util.Collection;
import java.util.List;

import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeObject;
import mobile.touch.domain.entity.productscope.ProductScopeObjectUnitMarker;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Persistence for ProductScopeObject entities; attribute handling comes from
 * AttributeSupportBaseRepository, and unit markers go through a separate marker repository.
 */
public class ProductScopeObjectRepository extends AttributeSupportBaseRepository
{	
	// #region Private fields
	
	private static final String TableName = "dbo_ProductScopeObject";	
	/**
	 * Both this and UpdateQuery bind all eight parameters built by createParams, so a new column
	 * must be added to both templates and to createParams together.
	 */
	private static final String InsertQuery = "insert into dbo_ProductScopeObject ( ActivityEnd, ActivityStart, EntityElementId, EntityId, ProductScopeDefinitionId, ProductScopeObjectId, Sequence, ExternalNumber ) values ( @ActivityEnd, @ActivityStart, @EntityElementId, @EntityId, @ProductScopeDefinitionId, @ProductScopeObjectId, @Sequence, @ExternalNumber)";
	private static final String UpdateQuery = "update dbo_ProductScopeObject set ActivityEnd = @ActivityEnd, ActivityStart = @ActivityStart, EntityElementId = @EntityElementId, EntityId = @EntityId, ProductScopeDefinitionId = @ProductScopeDefinitionId, Sequence = @Sequence, ExternalNumber = @ExternalNumber where ProductScopeObjectId = @ProductScopeObjectId";
	/**
	 * Removes only the object row; modify deletes the attributes and markers around this call.
	 */
	private static final String DeleteQuery = "delete from dbo_ProductScopeObject where ProductScopeObjectId = @ProductScopeObjectId";
	/**
	 * Has no WHERE clause of its own; find runs it through bindParameters together with the
	 * requested identity.
	 */
	private static final String SelectQuery = "select ActivityEnd, ActivityStart, EntityElementId, EntityId, ProductScopeDefinitionId, ProductScopeObjectId, Sequence, ExternalNumber from dbo_ProductScopeObject";
	/**
	 * Same column list as SelectQuery, so createIndexTable resolves the same ordinals for both.
	 */
	private static final String SelectListQuery = "select ActivityEnd, ActivityStart, EntityElementId, EntityId, ProductScopeDefinitionId, ProductScopeObjectId, Sequence, ExternalNumber from dbo_ProductScopeObject where ProductScopeDefinitionId = @ProductScopeDefinitionId";
	
	/**
	 * Scalar lookup run by getProductScopeDefinitionId.
	 */
	private static final String SelectProductScopeDefinitionIdQuery = "select ProductScopeDefinitionId from dbo_ProductScopeObject where ProductScopeObjectId = @ProductScopeObjectId";
	
	/**
	 * Finds an object id through the scope lines of the client's current product scope of a given
	 * type; executeScalar keeps only the first column of the first row.
	 */
	public static final String FindProductScopeObjectIdQuery = "SELECT psl.ProductScopeObjectId FROM dbo_ProductScopeLine psl \n" +
	" JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
	" JOIN dbo_CurrentProductScope cps ON cps.ProductScopeId = ps.ProductScopeId \n" +
	" WHERE ps.ProductScopeTypeId = @ProductScopeTypeId \n" +
	" AND psl.ProductId = @ProductId \n" +
	" AND cps.ClientPartyRoleId = @ClientPartyRoleId";
	
	/**
	 * Variant without the current-scope join: the scope itself must belong to the client role,
	 * match the given document definition and have IsReady = 0, with EntityDocumentDefinitionId
	 * fixed at 142.
	 */
	public static final String FindProductScopeObjectIdFromCommunicationQuery = "SELECT psl.ProductScopeObjectId FROM dbo_ProductScopeLine psl \n" +
	" JOIN dbo_ProductScope ps ON ps.ProductScopeId = psl.ProductScopeId \n" +
	" WHERE ps.ProductScopeTypeId = @ProductScopeTypeId \n" +
	" and psl.ProductId = @ProductId \n" +
	" and ClientPartyRoleId = @ClientPartyRoleId and EntityDocumentDefinitionId = 142 and DocumentDefinitionId = @CommunicationId and IsReady=0";		
	
	// #endregion

	// #region Constructors
	
	public ProductScopeObjectRepository(RepositoryIdentity identity) throws Exception 
	{
		// The identity goes only to the base repository.
		super(identity);
		
	}

	// #endregion

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// bindParameters fills parameterList from the identity and returns the query text that is
		// actually executed.
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);		
		
		query.setQueryTemplate(queryString);	
		query.setParameterList(parameterList);	

		IDataReader reader = _connector.executeReader(query);
		
		ProductScopeObject entity = null;
		
		// Only the first row is read; if the reader has no rows, entity stays null and null is
		// returned.
		if (reader.nextResult())
		{
			// Column ordinals are resolved after the first row is reached, unlike loadObjects,
			// which resolves them before its loop.
			int[] indexTable = this.createIndexTable(reader);
		
			// No definition is passed here, so the entity is built with a null
			// ProductScopeDefinition and only carries the definition id read from the row.
			entity = this.createEntity(reader, indexTable, null);
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();		
		
		return entity;
	}
	
	public Integer getProductScopeDefinitionId(Integer productScopeObjectId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue scopeObjectIdParameter = new DbParameterSingleValue("@ProductScopeObjectId", DbType.Integer, productScopeObjectId);
		
		parameterList.add(scopeObjectIdParameter);
		
		query.setQueryTemplate(SelectProductScopeDefinitionIdQuery);
		query.setParameterList(parameterList);	
		
		// Returns whatever executeScalar yields, cast to Integer.
		Integer productScopeDefinitionId = (Integer)_connector.executeScalar(query);
		
		return productScopeDefinitionId;
	}
	
	/**
	 * Returns the first matching object id, or whatever executeScalar yields when no line matches
	 * the type, product and client role.
	 */
	public Integer getProductScopeObjectIdForType(Integer productScopeTypeId, Integer productId, Integer clientPartyRoleId) throws LibraryException
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();		
		
		dbQuery.setQueryTemplate(FindProductScopeObjectIdQuery);
		dbQuery.addSingleParameter("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
		dbQuery.addSingleParameter("@ProductId", DbType.Integer, productId);
		dbQuery.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
		
		Integer productScopeObjectId = (Integer)_connector.executeScalar(dbQuery);
		
		return productScopeObjectId;				
	}
	/**
	 * Overload that filters by a communication's document definition instead of the client's
	 * current product scope.
	 */
	public Integer getProductScopeObjectIdForType(Integer productScopeTypeId, Integer productId, Integer clientPartyRoleId,Integer communicationId) throws LibraryException
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();		
		
		dbQuery.setQueryTemplate(FindProductScopeObjectIdFromCommunicationQuery);
		dbQuery.addSingleParameter("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
		dbQuery.addSingleParameter("@ProductId", DbType.Integer, productId);
		dbQuery.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
		dbQuery.addSingleParameter("@CommunicationId", DbType.Integer, communicationId);
		
		Integer productScopeObjectId = (Integer)_connector.executeScalar(dbQuery);
		
		return productScopeObjectId;				
	}
	
	
	// #region Public methods
	
	public List<ProductScopeObject> loadObjects(ProductScopeDefinition productScopeDefinition) throws Exception 
	{
		List<ProductScopeObject> result = new ArrayList<ProductScopeObject>();
	    
		//Pobieranie bazowych elementow.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
		
		// Loads every object row of one definition; each entity is linked back to that definition
		// instance.
		query.setQueryTemplate(ProductScopeObjectRepository.SelectListQuery);
		query.addSingleParameter("@ProductScopeDefinitionId", DbType.Integer, productScopeDefinition.getProductScopeDefinitionId());
		
		IDataReader reader = _connector.executeReader(query);
		
		//Tabela indeksow.
		int[] indexTable = this.createIndexTable(reader);	
		
		//Przetwarzanie elementow.
		while (reader.nextResult())
		{
			ProductScopeObject productScopeObject = this.createEntity(reader, indexTable, productScopeDefinition);
			productScopeObject.setProductScopeDefinition(productScopeDefinition);
			// Freshly loaded entities are marked Unchanged, so a later modify skips the row write
			// unless a caller changes the state.
			productScopeObject.setState(EntityState.Unchanged);
			
			result.add(productScopeObject);
		}
		reader.close();
		
		return result;
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// The outer transaction covers the row write, attributes and markers, and any failure
		// rolls back and rethrows.
		try
		{
			_connector.beginTransaction();

			ProductScopeObject productScopeObject = (ProductScopeObject) item;

			EntityState entityState = item.getState();

			switch (entityState) 
			{
				case Unchanged:
					break;
	
				case New:
					// insertEntity and updateEntity open and commit their own transaction inside
					// this one.
					item = this.insertEntity(productScopeObject);
					break;
	
				case Changed:
					item = this.updateEntity(productScopeObject);
					break;
	
				case Deleted:
					// deleteEntity returns null, so modify returns null for a deleted object,
					// while productScopeObject still refers to it for the cascade below.
					item = this.deleteEntity(productScopeObject);
					break;
	
				default:
					throw new LibraryException(Dictionary.getInstance().translate("FBC50078-2397-49EE-9691-830CFC7012AC", "Nieobsługiwany stan encji.", ContextType.Error));
			}

			// Gets the state read before the switch; after insert or update the entity itself
			// already reports Unchanged.
			this.modifyAllAttributes(productScopeObject, entityState);

			boolean isDeleted = entityState.equals(EntityState.Deleted);

			// Markers are written only if they were loaded on this object, or always when the
			// object is deleted.
			if (productScopeObject.didLoadedUnitMarkers() || isDeleted)
			{
				List<ProductScopeObjectUnitMarker> unitMarkers = productScopeObject.getUnitMarkers();

				// Read after the switch, so a freshly inserted object already carries its
				// generated id here.
				Integer productScopeObjectId = productScopeObject.getProductScopeObjectId();
				
				for (ProductScopeObjectUnitMarker marker : unitMarkers) 
				{
					// Markers created before their parent had an id get it now, for example a new
					// marker saved with a new object whose id has just been set by insertEntity.
					if (marker.getProductScopeObjectId() == null)
					{
						marker.setProductScopeObjectId(productScopeObjectId);
					}
					
					if (isDeleted)
					{
						marker.setState(EntityState.Deleted);
					}
					
					// On delete, only markers with an id of their own reach the marker repository
					// (with state Deleted); markers without an id are skipped.
					if (isDeleted && marker.getProductScopeObjectUnitMarkerId() == null)
					{
						continue;
					}
					
					// Each marker is saved with its own state; a Deleted parent forces Deleted on
					// every marker it sends.
					_objectRepository.modify(marker);
				}
			}

			_connector.commitTransaction();

			return item;
		}
		catch (Exception e)
		{
			_connector.rollbackTransaction();

			throw e;
		}
	}

	/**
	 * objectsList holds the entity element ids to keep; a null list deletes nothing.
	 */
	public void saveProductScopeObjectList(ProductScopeDefinition definition, List<Integer> objectsList) throws Exception
	{
		Collection<ProductScopeObject> productScopeObjects = definition.getProductScopeObjects();
		
		try
		{
			_connector.beginTransaction();
			
			// Example: with objectsList [5, 7], a stored object (id 10) for element 6 is marked
			// Deleted, while an unsaved object for element 6 is kept and handed to modify with its
			// own state.
			for(ProductScopeObject productScopeObject : productScopeObjects)
			{
				Integer productScopeObjectId = productScopeObject.getProductScopeObjectId();
				Integer entityElementId = productScopeObject.getEntityElementId();
	
				// Only objects that already have an id can be deleted this way; objects without an
				// id are never marked Deleted here.
				if(productScopeObjectId != null && objectsList != null && objectsList.contains(entityElementId) == false)
				{
					productScopeObject.setState(EntityState.Deleted);
				}
				else
				{
					// A definition id of null or 0 counts as not yet assigned, and the object is
					// then attached to the given definition.
					if(productScopeObject.getProductScopeDefinitionId() == null || productScopeObject.getProductScopeDefinitionId().equals(0))
					{
						productScopeObject.setProductScopeDefinition(definition);
					}
				}

				// Every object goes through modify, Unchanged ones included, so their attributes
				// and loaded markers are still processed.
				this.modify(productScopeObject);
			}
			
			_connector.commitTransaction();
		}
		catch (Exception e) 
		{
			_connector.rollbackTransaction();
			
			throw e;
		}
	}
	
	// #endregion
	
	// #region Private methods	
	
	private ProductScopeObject createEntity(IDataReader reader, int[] indexTable, ProductScopeDefinition productScopeDefinition) throws Exception
	{
		// Indexes 0 to 7 follow the column order built in createIndexTable; changing one order
		// requires changing the other.
		Date activityEnd = reader.getNDateTime(indexTable[0]);
		Date activityStart = reader.getNDateTime(indexTable[1]);
		Integer entityElementId = reader.getNInt32(indexTable[2]);
		Integer entityId = reader.getInt32(indexTable[3]);
		Integer productScopeDefinitionId = reader.getInt32(indexTable[4]);
		Integer productScopeObjectId = reader.getInt32(indexTable[5]);
		Integer sequence = reader.getNInt32(indexTable[6]);
		String externalNumber = reader.getNString(indexTable[7]);
		
		// The definition may be null, as when this is called from find.
		ProductScopeObject result = new ProductScopeObject(productScopeDefinition);
		
		result.setActivityEnd(activityEnd);
		result.setActivityStart(activityStart);
		result.setEntityElementId(entityElementId);
		result.setEntityId(entityId);
		result.setProductScopeDefinitionId(productScopeDefinitionId);
		result.setProductScopeObjectId(productScopeObjectId);
		result.setSequence(sequence);
		result.setExternalNumber(externalNumber);
		
		return result;
	}

	/**
	 * Maps column names to reader ordinals once, so createEntity can read columns by position.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
		{
			reader.getOrdinal("ActivityEnd"),
			reader.getOrdinal("ActivityStart"),
			reader.getOrdinal("EntityElementId"),
			reader.getOrdinal("EntityId"),
			reader.getOrdinal("ProductScopeDefinitionId"),
			reader.getOrdinal("ProductScopeObjectId"),
			reader.getOrdinal("Sequence"),
			reader.getOrdinal("ExternalNumber")
		};

		return result;
	}

	/**
	 * The id is passed in separately from the item, so insertEntity can bind an id generated
	 * before it is stored on the item.
	 */
	private List<DbParameter> createParams(ProductScopeObject item, Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue activityEndParam = this.createParameter("@ActivityEnd", DbType.DateTime, item.getActivityEnd());
		parameterList.add(activityEndParam);

		DbParameterSingleValue activityStartParam = this.createParameter("@ActivityStart", DbType.DateTime, item.getActivityStart());
		parameterList.add(activityStartParam);

		DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
		parameterList.add(entityElementIdParam);

		DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		parameterList.add(entityIdParam);

		DbParameterSingleValue productScopeDefinitionIdParam = this.createParameter("@ProductScopeDefinitionId", DbType.Integer, item.getProductScopeDefinitionId());
		parameterList.add(productScopeDefinitionIdParam);

		DbParameterSingleValue identifierParam = this.createParameter("@ProductScopeObjectId", DbType.Integer, id);
		parameterList.add(identifierParam);		
		
		DbParameterSingleValue sequenceParam = this.createParameter("@Sequence", DbType.Integer, item.getSequence());
		parameterList.add(sequenceParam);		
		
		// ExternalNumber is the only column bound as Text.
		DbParameterSingleValue externalNumberParam = this.createParameter("@ExternalNumber", DbType.Text, item.getExternalNumber());
		parameterList.add(externalNumberParam);
		
		return parameterList;
	}	

	private ProductScopeObject deleteEntity(ProductScopeObject item) throws LibraryException
	{		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = this.createParameter("@ProductScopeObjectId", DbType.Integer, item.getProductScopeObjectId());
		parameterList.add(identifier);
		
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);	
		
		_connector.executeNonQuery(query);

		// Always returns null; modify passes this on to its caller.
		return null;
	}

	private ProductScopeObject insertEntity(ProductScopeObject item) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			Integer id = item.getProductScopeObjectId();
			
			// A missing or zero id is replaced by the next unique id that TablePoolRepository
			// issues for TableName, and any other id is inserted as given.
			if (id == null || id.equals(0))
			{
				TablePoolRepository repository = new TablePoolRepository(null);
	
				TablePool pool = repository.getNextUniqueId(TableName);
	
				id = pool.getTableUniqueId();
			}
		
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);
	
			List<DbParameter> parameterList = this.createParams(item, id);
			
			query.setParameterList(parameterList);	
			
			_connector.executeNonQuery(query);
	
			// The id and the Unchanged state are set only after the insert has executed, so a
			// failed insert leaves the item as it was.
			item.setProductScopeObjectId(id);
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

	private ProductScopeObject updateEntity(ProductScopeObject item) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			// Unboxed into int, so the item must already have an object id; a null id throws
			// before any SQL runs.
			int id = item.getProductScopeObjectId();
	
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
	
			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);	
			
			_connector.executeNonQuery(query);
	
			// Writes back the same id; only the state change to Unchanged has an effect.
			item.setProductScopeObjectId(id);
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
	
	/**
	 * Marker repository created with a null identity; modify uses it to save each unit marker.
	 */
	private final ProductScopeObjectUnitMarkerRepository _objectRepository = new ProductScopeObjectUnitMarkerRepository(null);
	
	// #endregion
}
