/*
 * Reads and writes ProductScopeLineDetail records in the dbo_ProductScopeLineDetail table through
 * the inherited connector. Reads resolve column ordinals by name in createIndexTable and map each
 * row onto a new entity in createEntity, and the callers then mark it Unchanged. Writes go through
 * modify, which dispatches on the entity state to insert, update or delete inside one transaction,
 * rolling back and rethrowing on any exception. deleteScopeLineDetails removes the details of a
 * whole scope at once.
 */
package mobile.touch.repository.productscope;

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

import mobile.touch.domain.entity.productscope.ProductScopeLineDetail;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class ProductScopeLineDetailRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Also serves as the key for TablePoolRepository when a new row needs an id.
	 */
	private static final String TableName = "dbo_ProductScopeLineDetail";
	
	private static final String SelectQuery =
			"select " +
				"ProductScopeLineDetailId, " +
				"ProductScopeLineId, " +
				"EntityId, " +
				"EntityElementId, " +
				"Value, " +
				"EntityElementValueId " +
			"from dbo_ProductScopeLineDetail";
			
	private static final String DeleteQuery = 
			"delete from dbo_ProductScopeLineDetail " +
			"where ProductScopeLineDetailId = @ProductScopeLineDetailId";
	
	private static final String InsertQuery = 
			"insert into dbo_ProductScopeLineDetail ( " +
				"ProductScopeLineDetailId, " +
				"ProductScopeLineId, " +
				"EntityId, " +
				"EntityElementId, " +
				"Value, " +
				"EntityElementValueId " +
			") values ( " +
				"@ProductScopeLineDetailId, " +
				"@ProductScopeLineId, " +
				"@EntityId, " +
				"@EntityElementId, " +
				"@Value, " +
				"@EntityElementValueId " +
			")";
	
	/**
	 * Removes details through their lines: every detail whose line belongs to the given
	 * ProductScopeId is deleted, so one call can remove many rows or none.
	 */
	private static final String DeleteAllQuery = 
			"delete from dbo_ProductScopeLineDetail " +
			"where ProductScopeLineId in " +
			"(select psl.ProductScopeLineId from dbo_ProductScopeLine psl where psl.ProductScopeId = @ProductScopeId )";
	
	private static final String SelectListQuery = "select " +
			"ProductScopeLineDetailId, " +
			"ProductScopeLineId, " +
			"EntityId, " +
			"EntityElementId, " +
			"Value, " +
			"EntityElementValueId " +
		"from dbo_ProductScopeLineDetail " +
		"where ProductScopeLineId = @ProductScopeLineId";

	/**
	 * Sets the key column to the same value it filters on, so every column is rewritten without
	 * moving the row.
	 */
	private static final String UpdateQuery =
			"update dbo_ProductScopeLineDetail set " +
				"ProductScopeLineDetailId = @ProductScopeLineDetailId, " +
				"ProductScopeLineId = @ProductScopeLineId, " +
				"EntityId = @EntityId, " +
				"EntityElementId = @EntityElementId, " +
				"Value = @Value, " +
				"EntityElementValueId = @EntityElementValueId " +
			"where ProductScopeLineDetailId = @ProductScopeLineDetailId";
	
	public ProductScopeLineDetailRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);		
	}
	
	/**
	 * Runs in its own transaction; on failure it rolls back and rethrows the same exception.
	 */
	public void deleteScopeLineDetails(Integer productScopeId)
			throws Exception
	{
		try
    	{
    		_connector.beginTransaction();
    		
    		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    		
    		List<DbParameter> parameterList = new ArrayList<DbParameter>();
			DbParameterSingleValue identifier = createParameter("@ProductScopeId", DbType.Integer, productScopeId);
			
			parameterList.add(identifier);
			
			query.setQueryTemplate(DeleteAllQuery);
    		query.setParameterList(parameterList);

    		_connector.executeNonQuery(query);
            
            // Reached only when the delete did not throw; otherwise control goes to the rollback.
            _connector.commitTransaction();
    	}
    	catch (Exception e)
    	{
    		_connector.rollbackTransaction();
    		throw e;
    	}
	}
	
	@Override
    @SuppressWarnings("unchecked")
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The query text and its parameters come from bindParameters, which receives the identity
        // and fills parameterList.
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
        
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        
        IDataReader reader = _connector.executeReader(query);
        ProductScopeLineDetail entity = null;
        
        try
        {
	        // Only the first row is read; with no match the method returns null.
	        if (reader.nextResult())
	        {
	        	int[] indexTable = createIndexTable(reader);
	        	entity = createEntity(reader, indexTable);
	        	entity.setState(EntityState.Unchanged);
	        }
        }
        finally
        {
        	reader.close();
        }
        
        return entity;
	}
	
	/**
	 * Returns all details of one line, each marked Unchanged, or an empty list when the line has
	 * none.
	 */
	public List<ProductScopeLineDetail> loadObjects(Integer productScopeLineId)
			throws Exception
	{
		List<ProductScopeLineDetail> result = new ArrayList<ProductScopeLineDetail>();
		
		final DbExecuteSingleQuery query 
			= new DbExecuteSingleQuery();
		
		query.setQueryTemplate(SelectListQuery);		
		query.addSingleParameter("@ProductScopeLineId", DbType.Integer, productScopeLineId);
		
		final IDataReader reader 
		= _connector.executeReader(query);

		try
		{
			// Ordinals are resolved once before the loop, since every row of the result has the
			// same columns.
			final int[] indexTable 
				= createIndexTable(reader);		

			while (reader.nextResult())
			{
				final ProductScopeLineDetail object 
					= this.createEntity(reader, indexTable);
			
				// Marked Unchanged so that a later modify call on an unedited item writes nothing.
				object.setState(EntityState.Unchanged);
						
				result.add(object);
			}		
		}
		finally
		{
			reader.close();
		}
		 
		return result;
	}	
	
	@SuppressWarnings("unchecked")
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			ProductScopeLineDetail object 
				= (ProductScopeLineDetail)item;
			
			EntityState state = item.getState();
			
			// Unchanged items come back as they are, new and changed items come back saved and
			// marked Unchanged, and deleted items come back as null. insertEntity and updateEntity
			// begin and commit a transaction of their own within the one begun here.
			switch (state)
			{
				case Unchanged :
					break;
					
				case New :
					item = insertEntity(object);
					break;
					
				case Changed :
					item = updateEntity(object);
					break;
					
				case Deleted :
					item = deleteEntity(object);
					break;
					
				default :
					/* Nieobs³ugiwany stan encji. */
					throw new LibraryException(Dictionary.getInstance().translate(
							"FBC50078-2397-49EE-9691-830CFC7012AC"
							, "Nieobsługiwany stan encji."
							, ContextType.Error));
			}
			
			_connector.commitTransaction();
		}
		catch (Exception e)
		{
			_connector.rollbackTransaction();
			throw e;
		}
		
		return item;
	}
	
	/**
	 * Positions 0 to 5 of indexTable must follow the order built by createIndexTable; the entity
	 * is created with a null argument and its state is left for the caller to set.
	 */
	private ProductScopeLineDetail createEntity(IDataReader reader, int[] indexTable)
		throws Exception
	{
		Integer productScopeLineDetailId = reader.getInt32(indexTable[0]);
		Integer productScopeLineId = reader.getInt32(indexTable[1]);
		Integer entityId = reader.getInt32(indexTable[2]);
		Integer entityElementId = reader.getInt32(indexTable[3]);
		String value = reader.getNString(indexTable[4]);
		Integer entityElementValueId = reader.getNInt32(indexTable[5]);
        
		ProductScopeLineDetail result = new ProductScopeLineDetail(null);
		result.setProductScopeLineDetailId(productScopeLineDetailId);
		result.setProductScopeLineId(productScopeLineId);
		result.setEntityId(entityId);
		result.setEntityElementId(entityElementId);
		result.setValue(value);
		result.setEntityElementValueId(entityElementValueId);
        
        return result;
	}
	
	/**
	 * Looking columns up by name keeps createEntity independent of the column order in the SELECT
	 * text.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = 
		{
			reader.getOrdinal("ProductScopeLineDetailId"),
			reader.getOrdinal("ProductScopeLineId"),
			reader.getOrdinal("EntityId"),
			reader.getOrdinal("EntityElementId"),
			reader.getOrdinal("Value"),
			reader.getOrdinal("EntityElementValueId")				
		};
		
		return result;
	}
	
	/**
	 * The key is passed separately because insertEntity may use a pooled id instead of the item's
	 * own; the same six parameters serve both InsertQuery and UpdateQuery.
	 */
	private List<DbParameter> createParams(ProductScopeLineDetail item, Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue productScopeLineDetailIdParam = 
			this.createParameter("@ProductScopeLineDetailId", DbType.Integer, id);
		
		parameterList.add(productScopeLineDetailIdParam);	
				
		DbParameterSingleValue productScopeLineIdParam = 
			this.createParameter("@ProductScopeLineId", DbType.Integer, item.getProductScopeLineId());
		
		parameterList.add(productScopeLineIdParam);
		
		DbParameterSingleValue entityIdParam = 
			this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		
		parameterList.add(entityIdParam);
		
		DbParameterSingleValue entityElementIdParam = 
			this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
		
		parameterList.add(entityElementIdParam);
		
		DbParameterSingleValue valueParam = 
			this.createParameter("@Value", DbType.Text, item.getValue());
		
		parameterList.add(valueParam);
		
		DbParameterSingleValue entityElementValueIdParam = 
			this.createParameter("@EntityElementValueId", DbType.Integer, item.getEntityElementValueId());
		
		parameterList.add(entityElementValueIdParam);
		
		return parameterList;
	}
	
	/**
	 * Has no transaction of its own and runs inside the one opened by modify; it returns null, so
	 * modify hands null back for deleted items.
	 */
	private ProductScopeLineDetail deleteEntity(ProductScopeLineDetail item)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();        
		
		DbParameterSingleValue identifier = createParameter("@ProductScopeLineDetailId", DbType.Integer, item.getProductScopeLineDetailId());
		parameterList.add(identifier);
        
        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);
		
        _connector.executeNonQuery(query);
		
		return null;
	}
	
	private ProductScopeLineDetail insertEntity(ProductScopeLineDetail item)
		throws Exception
	{		
		try
		{
			this._connector.beginTransaction();
			
			// Pobierz identyfikator
	        Integer id = item.getProductScopeLineDetailId();
	        // A null or 0 id means the item has no key yet, so the next unique id is taken from
	        // the table pool for TableName; any other id is inserted as given.
	        if (id == null || id.equals(0))
	        {
	        	TablePoolRepository unique = new TablePoolRepository(null);
	        	TablePool pool = unique.getNextUniqueId(TableName);
	        	id = pool.getTableUniqueId();
	        }
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
	        query.setQueryTemplate(InsertQuery);
	        
	        List<DbParameter> parameterList = createParams(item, id);
			
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
	        
	        // The id is written back and the state reset only after the insert ran, so a failed
	        // insert leaves the item untouched.
	        item.setProductScopeLineDetailId(id);
	        item.setState(EntityState.Unchanged);
			
	        this._connector.commitTransaction();
	        
			return item;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	private ProductScopeLineDetail updateEntity(ProductScopeLineDetail item)
		throws Exception
	{		
		try
		{
			this._connector.beginTransaction();
			
			// Unboxing into int makes a null id throw NullPointerException inside the try, so the
			// transaction is rolled back and the exception rethrown.
			int id = item.getProductScopeLineDetailId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	        query.setQueryTemplate(UpdateQuery);
	        
	        List<DbParameter> parameterList = createParams(item, id);
			
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
	        item.setState(EntityState.Unchanged);
			
	        this._connector.commitTransaction();
	        
			return item;
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
}
