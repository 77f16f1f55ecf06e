/*
 * Loads and saves the unit markers that a product scope object holds for one product, plus each
 * marker's list of unit assignment ids. The select query yields one entity per unit marker
 * definition of a scope type; definitions without a stored marker come back in state New, and
 * stored ones come back Unchanged with their assignments loaded. The modify method dispatches on
 * entity state: an insert writes the marker and its assignments, an update diffs the assignment
 * list, and a delete removes the marker, its assignments and, when no marker is left, the scope
 * object itself. All statements run through the inherited _connector, and inserts and updates are
 * wrapped in its transactions.
 */
package mobile.touch.repository;

import zallatia.common.ApplicationContext;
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

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScopeObject;
import mobile.touch.domain.entity.productscope.ProductScopeObjectUnitMarker;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Works on ProductScopeObjectUnitMarker instances, though its generic type is EntityElement, so
 * modify casts each item it receives.
 */
public class ProductScopeObjectUnitMarkerRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/* constants */
	private static final String TableName = "dbo_ProductScopeObjectUnitMarker";
	/**
	 * Holds the link rows from a marker to its unit assignment ids, keyed by marker id.
	 */
	private static final String TableAssignmentName = "dbo_ProductScopeObjectUnitMarkerAssignment";
	
	/**
	 * Returns one row per unit marker definition of the scope type. The outer joins find the
	 * current user's scope definition, the product's scope object and any stored marker, so the
	 * last two columns are null whenever no marker row exists for that definition.
	 */
	private static final String SelectQuery 
		= "SELECT \n" 
		+ " \tpstumd.UnitMarkerDefinitionId as UnitMarkerDefinitionId, \n"
		+ " \tumd.Name, \n"
		+ " \tumd.RelationshipMultiplicityId, \n"
		+ " \tpsoum.ProductScopeObjectUnitMarkerId, \n"
		+ " \tpsoum.ProductScopeObjectId \n" 
		+ " FROM dbo_ProductScopeTypeUnitMarkerDefinition pstumd \n"
		+ " JOIN dbo_UnitMarkerDefinition umd ON umd.UnitMarkerDefinitionId = pstumd.UnitMarkerDefinitionId \n"
		+ " LEFT OUTER JOIN dbo_ProductScopeDefinition psd on psd.ProductScopeTypeId = pstumd.ProductScopeTypeId and psd.AvailabilityEntityId = @UserEntityId and psd.AvailabilityEntityElementId = @UserId \n"
		+ " LEFT OUTER JOIN dbo_ProductScopeObject pso on pso.ProductScopeDefinitionId = psd.ProductScopeDefinitionId and pso.EntityId = @ProductEntityId and pso.EntityElementId =  @ProductId \n"
		+ " LEFT OUTER JOIN dbo_ProductScopeObjectUnitMarker psoum on psoum.ProductScopeObjectId = pso.ProductScopeObjectId and psoum.UnitMarkerDefinitionId = pstumd.UnitMarkerDefinitionId \n"
		+ " WHERE \n"
		+ " \tpstumd.ProductScopeTypeId = @ProductScopeTypeId \n";

	/**
	 * Takes the marker id as a parameter, because the id is drawn from the table pool rather than
	 * generated by the database.
	 */
	private static final String InsertQuery = 
		"insert into " + TableName + " ( ProductScopeObjectId, ProductScopeObjectUnitMarkerId, UnitMarkerDefinitionId ) " +
		"values ( @ProductScopeObjectId, @ProductScopeObjectUnitMarkerId, @UnitMarkerDefinitionId)";
	
	/**
	 * Matches rows on the marker id, which stays the same; only the owning scope object and the
	 * definition can be rewritten.
	 */
	private static final String UpdateQuery = 
		"update " + TableName + " " +
		"set ProductScopeObjectId = @ProductScopeObjectId, " +
		"UnitMarkerDefinitionId = @UnitMarkerDefinitionId " +
		"where ProductScopeObjectUnitMarkerId = @ProductScopeObjectUnitMarkerId";
	
	private static final String DeleteQuery 
		= "delete from " + TableName + " where ProductScopeObjectUnitMarkerId = @ProductScopeObjectUnitMarkerId";
	
	/**
	 * Selects only UnitAssignmentId, which loadAssignmentList reads as column 0.
	 */
	private static final String SelectMarkerAssignmentQuery = 
		"select "
		+"\tUnitAssignmentId from " + TableAssignmentName	+ " where ProductScopeObjectUnitMarkerId = @ProductScopeObjectUnitMarkerId";
		
	private static final String InsertAssignmentQuery = 
		"insert into " + TableAssignmentName + "(ProductScopeObjectUnitMarkerAssignmentId, ProductScopeObjectUnitMarkerId, UnitAssignmentId )" +
		"values ( @ProductScopeObjectUnitMarkerAssignmentId, @ProductScopeObjectUnitMarkerId, @UnitAssignmentId)";
	
	private static final String DeleteAllMarkerAssignmentQuery =
		"delete from " + TableAssignmentName + " where ProductScopeObjectUnitMarkerId = @ProductScopeObjectUnitMarkerId";
	
	/**
	 * Removes every link row of this marker that has the given unit id, so duplicate rows for one
	 * id all go together.
	 */
	private static final String DeleteAssignmentQuery 
	= "delete from " + TableAssignmentName + "  where ProductScopeObjectUnitMarkerId = @ProductScopeObjectUnitMarkerId and UnitAssignmentId = @UnitAssignmentId";
	
	/**
	 * Deletes the scope object only when no marker row for any definition of its scope type still
	 * points at it; the marker must therefore already be deleted when this runs.
	 */
	private static final String DeleteObjectFromScopeIfNeededQuery
		= "delete from dbo_ProductScopeObject "
		+ "where ProductScopeObjectId = @ProductScopeObjectId "
		+ "and not exists( "
		+ "select 1 from dbo_ProductScopeTypeUnitMarkerDefinition pstumd "
		+ "inner join dbo_ProductScopeDefinition psd on psd.ProductScopeTypeId = pstumd.ProductScopeTypeId "
		+ "and psd.ProductScopeDefinitionId = dbo_ProductScopeObject.ProductScopeDefinitionId "
		+ "inner join " + TableName + " psoum on psoum.UnitMarkerDefinitionId = pstumd.UnitMarkerDefinitionId "
		+ "and psoum.ProductScopeObjectId = dbo_ProductScopeObject.ProductScopeObjectId limit 1) ";
	
	/* constructor */
	public ProductScopeObjectUnitMarkerRepository(RepositoryIdentity repositoryIdentity) 
			throws Exception
	{
		super(repositoryIdentity);
	}
	
	/* public methods */
	public List<ProductScopeObjectUnitMarker> find(
		  ProductScopeObject productScopeObject,
		  Integer productId,
		  Integer productScopeTypeId
	) throws Exception {
		List<ProductScopeObjectUnitMarker> result = new ArrayList<ProductScopeObjectUnitMarker>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectQuery);
				
		// Scope definitions are matched to the current user as a PartyRole entity, and scope
		// objects to the product as a Product entity.
		query.addSingleParameter("@UserEntityId", DbType.Integer, EntityType.PartyRole.getValue());
		query.addSingleParameter("@UserId", DbType.Integer, ApplicationContext.getInstance().getApplicationInfo().getUserId());
		query.addSingleParameter("@ProductEntityId", DbType.Integer, EntityType.Product.getValue());
		query.addSingleParameter("@ProductId", DbType.Integer, productId);
		query.addSingleParameter("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);

		IDataReader reader = _connector.executeReader(query);

		// Column ordinals are resolved once per reader, in the order createEntity reads them
		// through indexTable[0] to indexTable[4].
		int[] indexTable = this.createIndexTable(reader);

		while (reader.nextResult())
		{
			// Every entity gets the same caller-supplied scope object, which may be null.
			ProductScopeObjectUnitMarker entity = this.createEntity(reader, indexTable, productScopeObject);

			result.add(entity);
		}
		
		reader.close();

		return result;
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception {
		
		// pobranie parametrów dla filtra
		Integer productId = (Integer)entityIdentity.getKeys().get("ProductId");
		// Both keys are cast to Integer; a key of any other type throws ClassCastException.
		Integer productScopeTypeId = (Integer)entityIdentity.getKeys().get("ProductScopeTypeId");
		
		// No scope object is passed, so the entities built here carry null for it.
		List<ProductScopeObjectUnitMarker> entities = this.find(null, productId, productScopeTypeId);

		// Returns only the first definition's marker, or null when the scope type has no
		// definitions.
		return !entities.isEmpty() ? entities.get(0) : null;
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception {
		switch (item.getState())
		{
		case Unchanged:
			break;

		case New:
			item = this.insertEntity((ProductScopeObjectUnitMarker)item);
			break;

		case Changed:
			item = this.updateEntity((ProductScopeObjectUnitMarker)item);
			break;

		case Deleted:
			// deleteEntity returns null, so modify returns null for a deleted item.
			item = this.deleteEntity((ProductScopeObjectUnitMarker)item);
			break;

		default:
			// Any state outside the four handled ones is rejected with a translated error; the
			// first argument is the dictionary key for the message.
			throw 
			new LibraryException(
				Dictionary.getInstance().translate("FEF03EB3-977C-41E7-9367-42D09EB291F2", "Nieobsługiwany stan encji.", ContextType.Error)
			);
		}

		return item;
	}

	/**
	 * A marker is written only when it has at least one assignment, so a New marker with a null or
	 * empty list is never inserted.
	 */
	private boolean canSave(ProductScopeObjectUnitMarker item) {
		
		List<Object> unitMarkerAssignmentList = item.getUnitMarkerAssignmentList();
		boolean result = unitMarkerAssignmentList != null && !unitMarkerAssignmentList.isEmpty();
		
		return result;
	}

	private ProductScopeObjectUnitMarker createEntity(IDataReader reader, int[] indexTable, ProductScopeObject productScopeObject
	) throws Exception {
		  Integer  unitMarkerDefinitionId = reader.getInt32(indexTable[0]);
		  String name = reader.getString(indexTable[1]);
		  Integer relationshipMultiplicityId = reader.getInt32(indexTable[2]);
		  // The last two columns come from outer joins and can be null, hence the nullable reads;
		  // the first three come from inner joins.
		  Integer productScopeObjectUnitMarkerId = reader.getNInt32( indexTable[3]);
		  Integer productScopeObjectId  = reader.getNInt32(indexTable[4]);
		   
		  ProductScopeObjectUnitMarker result 
			= new ProductScopeObjectUnitMarker(productScopeObject);

		  result.setProductScopeObjectId(productScopeObjectId);
		  result.setProductScopeObjectUnitMarkerId(productScopeObjectUnitMarkerId);
		  result.setUnitMarkerDefinitionId(unitMarkerDefinitionId);
		  result.setUnitMarkerDefinitionName(name);
		  result.setRelationshipMultiplicityId(relationshipMultiplicityId);
		  
		  // A null scope object id means no marker row matched, even if the scope object itself
		  // exists.
		  if(productScopeObjectId != null) {
			  result.setIsMarkerOn(true);
			  
			  // The same list instance is stored as both the current and the loaded list;
			  // modifyAssignmentList later compares the two.
			  List<Object> assignmentList =  this.loadAssignmentList(productScopeObjectUnitMarkerId);
			  result.setUnitMarkerAssignmentList(assignmentList);
			  result.setLoadedUnitMarkerAssignmentList(assignmentList);
		  }
		
		// For example, a definition with no stored marker yields a New entity with isMarkerOn left
		// unset, which insertEntity will save once assignments are added.
		result.setState(productScopeObjectId == null ? EntityState.New : EntityState.Unchanged);
	
		return result;
	}

	private int[]  createIndexTable(IDataReader reader)
	{
		int [] result = {
				reader.getOrdinal("UnitMarkerDefinitionId"),
				reader.getOrdinal("Name"),
				reader.getOrdinal("RelationshipMultiplicityId"),
				reader.getOrdinal("ProductScopeObjectUnitMarkerId"),
				reader.getOrdinal("ProductScopeObjectId")

		};
		
		return result;
	}

	/**
	 * Builds the three parameters that both the insert and update templates use. The id is passed
	 * separately because insertEntity may have just drawn a fresh one from the pool.
	 */
	private List<DbParameter> createParams(ProductScopeObjectUnitMarker item, Integer id) {

		
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
		DbParameterSingleValue productScopeObjectIdParam
			= this.createParameter("@ProductScopeObjectId", DbType.Integer,  item.getProductScopeObjectId());

		parameterList.add(productScopeObjectIdParam);
		
		DbParameterSingleValue identifierParam
			= this.createParameter("@ProductScopeObjectUnitMarkerId", DbType.Integer,  id);
		
		parameterList.add(identifierParam);

		DbParameterSingleValue unitMarkerDefinitionIdParam
			= this.createParameter("@UnitMarkerDefinitionId", DbType.Integer,  item.getUnitMarkerDefinitionId());
		
		parameterList.add(unitMarkerDefinitionIdParam);
		
		return parameterList;
	}
	
	/**
	 * Removes every assignment link of the marker, whatever its unit ids.
	 */
	private void deleteAllAssignmentList(Integer productScopeObjectUnitMarkerId) throws LibraryException {
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(DeleteAllMarkerAssignmentQuery);
				
		query.addSingleParameter("@ProductScopeObjectUnitMarkerId",
				DbType.Integer, productScopeObjectUnitMarkerId);
		
		_connector.executeNonQuery(query);
	}

	/**
	 * The steps must keep this order: the marker row goes first, then its links, and only then the
	 * scope-object check, whose not-exists test would otherwise still see this marker.
	 */
	private ProductScopeObjectUnitMarker deleteEntity(ProductScopeObjectUnitMarker item) throws LibraryException {
	
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
	
		DbParameterSingleValue identifier
			= this.createParameter("@ProductScopeObjectUnitMarkerId", DbType.Integer, item.getProductScopeObjectUnitMarkerId());
		
		parameterList.add(identifier);
		
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
		
		_connector.executeNonQuery(query);
		
		this.deleteAllAssignmentList(item.getProductScopeObjectUnitMarkerId());
		
		this.deleteObjectFromScopeIfNeeded(item);
		
		return null;
	}
	
	
	/**
	 * Uses the marker's scope object id; when that id is null, no row matches and nothing is
	 * deleted.
	 */
	private void deleteObjectFromScopeIfNeeded(ProductScopeObjectUnitMarker productScopeObjectUnitMarker) throws LibraryException {

		DbExecuteSingleQuery query = new DbExecuteSingleQuery(DeleteObjectFromScopeIfNeededQuery);
		
		query.addSingleParameter("@ProductScopeObjectId",
				DbType.Integer,  productScopeObjectUnitMarker.getProductScopeObjectId());
		
		_connector.executeNonQuery(query);

	}

	/**
	 * Removes the link rows for a single unit id of one marker.
	 */
	private void deleteUnitAssignment(Integer productScopeObjectUnitMarkerId, Integer unitAssignmentId) throws Exception {
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(DeleteAssignmentQuery);
		
		query.addSingleParameter("@ProductScopeObjectUnitMarkerId", DbType.Integer, productScopeObjectUnitMarkerId);
		query.addSingleParameter("@UnitAssignmentId", DbType.Integer,  unitAssignmentId);

		_connector.executeNonQuery(query);
	}

	/**
	 * Does nothing for a null or empty list; otherwise it inserts one link row per element in its
	 * own begin/commit pair. An exception skips the commit and propagates to the caller.
	 */
	private void insertAssignmentList(ProductScopeObjectUnitMarker unitMarker) throws Exception {

		List<Object> units 
			=  unitMarker.getUnitMarkerAssignmentList();
		
		Integer productScopeObjectUnitMarkerId = unitMarker.getProductScopeObjectUnitMarkerId();
		
		if(units != null && !units.isEmpty()) {
			_connector.beginTransaction();
			
			for (Object object : units) {
				// Elements must be Integer unit assignment ids; anything else throws
				// ClassCastException.
				Integer unitAssignmentId = (Integer)object;
				this.insertUnitAssignment(productScopeObjectUnitMarkerId, unitAssignmentId);
			}
			
			_connector.commitTransaction();
		}		
	}

	private ProductScopeObjectUnitMarker insertEntity(ProductScopeObjectUnitMarker item) throws Exception {
		
		try {

			_connector.beginTransaction();
			
			if(canSave(item)) {
				// An id of null or 0 means none has been assigned yet, so a new one is drawn from
				// the pool for the marker table; any other value is inserted as it is.
				Integer id = item.getProductScopeObjectUnitMarkerId();

				if (id == null || id == 0)
				{
					TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

					TablePool pool 
						= tablePoolRepository.getNextUniqueId(TableName);
	
					id  = pool.getTableUniqueId();
				}
	
	            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				query.setQueryTemplate(InsertQuery);
	            
	            List<DbParameter> parameterList = this.createParams(item, id);
				query.setParameterList(parameterList);
				
				_connector.executeNonQuery(query);
 
				// The id is stored on the item before insertAssignmentList runs, because that
				// method reads the marker id from the item.
				item.setProductScopeObjectUnitMarkerId(id);

				this.insertAssignmentList(item);
				
				// Only a saved item becomes Unchanged; when canSave fails, the item is returned
				// still New after an empty commit.
				item.setState(EntityState.Unchanged);
			}
			
			_connector.commitTransaction();

			return item;
		}
		catch (Exception ex) {		
			// Any failure, whether from the pool, the insert or the assignment links, rolls back
			// the transaction opened above and rethrows the original exception.
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Each call draws a new id from the pool for the assignment table, so inserting n units
	 * consumes n pool ids.
	 */
	private void insertUnitAssignment(Integer productScopeObjectUnitMarkerId, Integer unitAssignmentId	
	) throws Exception {
		
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

		TablePool pool
			= tablePoolRepository.getNextUniqueId(TableAssignmentName);
		
		Integer id  = pool.getTableUniqueId();
		
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery(InsertAssignmentQuery);

		query.addSingleParameter("@ProductScopeObjectUnitMarkerAssignmentId", DbType.Integer, id);
		query.addSingleParameter("@ProductScopeObjectUnitMarkerId", DbType.Integer, productScopeObjectUnitMarkerId);
		query.addSingleParameter("@UnitAssignmentId", DbType.Integer,  unitAssignmentId);
        
		_connector.executeNonQuery(query);
	}

	/**
	 * Returns an empty list when the marker has no links. A null marker id is sent as the query
	 * parameter as it is.
	 */
	private List<Object> loadAssignmentList(Integer productScopeObjectUnitMarkerId) throws LibraryException {
		
		List<Object> result = new ArrayList<Object>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectMarkerAssignmentQuery);
		query.addSingleParameter("@ProductScopeObjectUnitMarkerId", DbType.Integer, productScopeObjectUnitMarkerId);
		
		IDataReader reader = _connector.executeReader(query);	
		
		while (reader.nextResult())
		{
			Integer unitAssignmentId = reader.getInt32(0);
			 
			result.add(unitAssignmentId);
		}  
		
		reader.close();
		
		return result;
	}
	
	/**
	 * Diffs the loaded ids against the current ones. For example, loaded [3, 5] and current [5, 7]
	 * delete 3 and insert 7. Each current element cancels at most one loaded occurrence, so loaded
	 * [5] and current [5, 5] inserts a second link for 5.
	 */
	private void modifyAssignmentList(ProductScopeObjectUnitMarker entity) throws Exception {


		Integer productScopeObjectUnitMarkerId = entity.getProductScopeObjectUnitMarkerId();
		List<Object> loadedUnitMarkerAssignmentList = entity.getLoadedUnitMarkerAssignmentList();
		List<Object> unitMarkerAssignmentList = entity.getUnitMarkerAssignmentList();
		
		List<Object> elementsToDelete = new ArrayList<Object>();
		List<Object> elementsToAdd = new ArrayList<Object>();
		
		if(loadedUnitMarkerAssignmentList  != null) 
			elementsToDelete.addAll(loadedUnitMarkerAssignmentList);
		
		if(unitMarkerAssignmentList  != null) {
			for (Object unitMarkerAssignment : unitMarkerAssignmentList) {
				int deleteIndex = elementsToDelete.indexOf(unitMarkerAssignment);
				
				if(deleteIndex > -1)
					elementsToDelete.remove(deleteIndex);
				else 
					elementsToAdd.add(unitMarkerAssignment);
			}
		}
		
		// Deletes run before inserts, so a unit id can be removed and re-added without a clash.
		for (Object elementToDelete : elementsToDelete) {
				Integer unitAssignmentId = (Integer) elementToDelete;
				this.deleteUnitAssignment(productScopeObjectUnitMarkerId, unitAssignmentId);
		} 
		
		for (Object elementToAdd : elementsToAdd) {
			Integer unitAssignmentId = (Integer) elementToAdd;
			this.insertUnitAssignment(productScopeObjectUnitMarkerId, unitAssignmentId);
		}
		
	}

	
	private ProductScopeObjectUnitMarker updateEntity(ProductScopeObjectUnitMarker item) throws Exception {
		
		try {

			_connector.beginTransaction();
			
			// Requires a stored marker id; unboxing a null id into int throws NullPointerException
			// before any query runs.
			int id = item.getProductScopeObjectUnitMarkerId();
			
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
         
            List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);
  
			item.setProductScopeObjectUnitMarkerId(id);
			
			// Assignments are diffed inside the same transaction as the row update, so a failure
			// in either one rolls back both.
			this.modifyAssignmentList(item);

			item.setState(EntityState.Unchanged);

			_connector.commitTransaction();

			return item;
		}
		catch (Exception ex) {		
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
}
