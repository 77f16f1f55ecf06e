/*
 * Reads the product identifiers stored for one entity element. getProductIdentifierList filters
 * the identifier table by entity id and element id, builds a ProductIdentifier for each row under
 * the given parent entity and returns them as unchanged entities. The identity-based find and
 * modify return null and write nothing.
 */
package mobile.touch.repository.product;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.product.ProductIdentifier;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ProductIdentifierRepository extends GenericBaseDbEntityRepository<EntityElement>
{	
	private static final String SelectProductIdentifierListQuery =
		"select ProductIdentifierId, ProductIdentifierTypeId, EntityId, EntityElementId, Identifier from dbo_ProductIdentifier " +
			"where EntityId = @EntityId and EntityElementId = @EntityElementId";
	
	public ProductIdentifierRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		// Returns null for any identity; identifiers are loaded through getProductIdentifierList
		// instead.
		return null;
	}
	
	public List<ProductIdentifier> getProductIdentifierList(EntityElement parentEntity, Integer entityId, Integer entityElementId) throws Exception
	{
		List<ProductIdentifier> list = new ArrayList<ProductIdentifier>();
		
		try
		{
			// The read runs in its own transaction, which is committed after the reader is closed.
			_connector.beginTransaction();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
			DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
			parameterList.add(entityIdParam);
			
			DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
			parameterList.add(entityElementIdParam);

			query.setQueryTemplate(SelectProductIdentifierListQuery);
			query.setParameterList(parameterList);
			
			IDataReader reader = _connector.executeReader(query);
			
			// An element with no identifiers yields an empty list.
			while (reader.nextResult())
			{
				// Column ordinals are resolved again for each row.
				int[] indexTable = this.createIndexTable(reader);
				ProductIdentifier entity = this.createEntity(reader, indexTable, parentEntity);
				// Unchanged, since the rows come straight from the database.
				entity.setState(EntityState.Unchanged);
				
				list.add(entity);
			}
			
			reader.close();
			_connector.commitTransaction();
		}
		catch (Exception exception)
		{
			// On any failure the transaction is rolled back and the exception rethrown, so no
			// partial list is returned.
			_connector.rollbackTransaction();
			
			throw exception;
		}
		
		return list;
	}
	
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// Returns null and writes nothing, whatever the item's state.
		return null;
	}
	
	private ProductIdentifier createEntity(IDataReader reader, int[] indexTable, EntityElement parentEntity)
	{
		Integer productIdentifierId = reader.getInt32(indexTable[0]);
		Integer productIdentifierTypeId = reader.getInt32(indexTable[1]);
		Integer entityId = reader.getInt32(indexTable[2]);
		Integer entityElementId = reader.getInt32(indexTable[3]);
		String identifier = reader.getNString(indexTable[4]);
		
		// Every identifier is attached to the parent entity passed by the caller, together with
		// the ids read from its row.
		ProductIdentifier result = new ProductIdentifier(parentEntity, productIdentifierId, productIdentifierTypeId, entityId,
			entityElementId, identifier);
		
		return result;
	}
	
	private int[] createIndexTable(IDataReader reader)
	{
		// Position order must match the reads in createEntity, from ProductIdentifierId at 0 to
		// Identifier at 4.
		int[] result =
		{
			reader.getOrdinal("ProductIdentifierId"),
			reader.getOrdinal("ProductIdentifierTypeId"),
			reader.getOrdinal("EntityId"),
			reader.getOrdinal("EntityElementId"),
			reader.getOrdinal("Identifier")
		};
		
		return result;
	}
}
