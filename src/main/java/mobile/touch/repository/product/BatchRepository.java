/*
 * Reads single Batch entities from dbo_Batch and refuses every write. find builds a query from the
 * base select and the requested identity, then reads the first result with column positions looked
 * up by name. It returns a Batch marked Unchanged, or null when there is no result. modify accepts
 * only Unchanged items and throws for New, Changed, Deleted or any other state.
 */
package mobile.touch.repository.product;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.product.Batch;

import neon.core.repository.GenericBaseDbEntityRepository;

public class BatchRepository extends GenericBaseDbEntityRepository<EntityElement> {

	private static final String SelectQuery = "select BatchId, BatchNumber, Comment, DateProduced, ProductTypeId, UseBy from dbo_Batch";

	public BatchRepository(RepositoryIdentity identity) throws Exception {
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		// bindParameters receives the unfiltered select and the identity and fills parameterList;
		// its returned text, not SelectQuery itself, becomes the template.
		String queryString = this.bindParameters(BatchRepository.SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);		
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);
		
		Batch entity = null;
		
		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			entity.setState(EntityState.Unchanged);
		}
		
		reader.close();
		
		return entity;		
	}
	
	@Override
	public EntityElement modify(EntityElement item) throws Exception 
	{
		switch(item.getState())
		{
			case Unchanged:
				break;
			case New:
			case Changed:
			case Deleted:
				throw new LibraryException(Dictionary.getInstance().translate("350BACFC-3761-4712-BB68-73A559A78C24", "Encja nie może zostać zmodyfikowana.", 
						ContextType.Error));
			default: 
				throw new LibraryException(Dictionary.getInstance().translate("4E5368DC-FA7D-4944-B555-832C8EE19AAA", "Nieobsługiwany stan encji.", 
						ContextType.Error));
		}
		
		return item;
	}
	
	private Batch createEntity(IDataReader reader, int[] indexTable) throws Exception
	{
		Integer batchId = reader.getInt32(indexTable[0]);
		
		String batchNumber = reader.getString(indexTable[1]);
		
		// Comment, DateProduced and UseBy are checked with isDBNull first and stay null for a
		// database null, while BatchId, BatchNumber and ProductTypeId are read without such a
		// check.
		String comment = null;
		if (!reader.isDBNull(indexTable[2]))
		{
			comment = reader.getString(indexTable[2]);
		}
		
		Date dateProduced = null;
		if (!reader.isDBNull(indexTable[3]))
		{
			dateProduced = reader.getDateTime(indexTable[3]);
		}
		
		Integer productTypeId = reader.getInt32(indexTable[4]);
		
		Date useBy = null;
		if (!reader.isDBNull(indexTable[5]))
		{
			useBy = reader.getDateTime(indexTable[5]);
		}
		
		// The entity is built with the no-argument constructor and setters; find sets its state to
		// Unchanged afterwards.
		Batch result = new Batch();		
		result.setBatchId(batchId);
		result.setBatchNumber(batchNumber);
		result.setComment(comment);
		result.setDateProduced(dateProduced);
		result.setProductTypeId(productTypeId);
		result.setUseBy(useBy);
		
		return result;
	}
	
	private int[] createIndexTable(IDataReader reader)
	{
		// The positions in this array are the indexes createEntity uses: 0 is BatchId, 1
		// BatchNumber, 2 Comment, 3 DateProduced, 4 ProductTypeId and 5 UseBy. Reordering the
		// array without changing createEntity mixes up the fields.
		int[] result = {
				reader.getOrdinal("BatchId"),
				reader.getOrdinal("BatchNumber"),
				reader.getOrdinal("Comment"),
				reader.getOrdinal("DateProduced"),
				reader.getOrdinal("ProductTypeId"),
				reader.getOrdinal("UseBy")
				};
		
		return result;		
	}
}
