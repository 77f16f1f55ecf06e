/*
 * Loads, saves and deletes settlement documents together with their lines. It builds on the shared
 * document repository and hands line work to a line repository fetched once in the constructor.
 * modify opens a transaction and chooses insert, update or delete from the entity state. Insert
 * and update then write inventory corrections, the document and its lines inside a nested
 * transaction. Statistics are refreshed only after the outer commit. Instances come only from the
 * nested Builder, because the constructor is private.
 */
package mobile.touch.repository.document.settlement;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRepository;

public class SettlementDocumentRepository
    extends DocumentRepository
{
	/**
	 * Sums CancelledQuantity over lines of other documents that settle the given line and are not
	 * included. The grouping yields no row at all when nothing matches.
	 */
	private static final String SelectExistPositionIsNotIncludedQuery = "SELECT sum(CancelledQuantity) as CancelledQuantitySum from dbo_SettlementDocumentLine where SettledEntityId = 118 and DocumentId <> @DocumentId and IsIncluded = 0 and SettledEntityElementId = @SettledBasicDocumentLineId group by SettledEntityElementId ";
	
	/**
	 * Resolved once at construction and reused by find, insert, update and delete for all line
	 * persistence.
	 */
	private final SettlementDocumentLineRepository _settlementDocumentLineRepository;
	
	private SettlementDocumentRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);

		_settlementDocumentLineRepository = (SettlementDocumentLineRepository) RepositoryFactory.getInstance().getEntityRepository(
			EntityType.SettlementDocumentLine.getValue());
	}
	
	/**
	 * The base class clears the document content first. The lines are then removed by passing the
	 * document id as text to the line repository. A null id skips line deletion but still reaches
	 * the base call.
	 */
	@Override
	public void clearDocumentContent(Integer documentId)
		throws Exception
	{
		super.clearDocumentContent(documentId);
        
		if (documentId != null)
		{
			String elementCollectionText = documentId.toString();

			SettlementDocumentLineRepository settlementDocumentLineRepository = 
				(SettlementDocumentLineRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.SettlementDocumentLine.getValue());
			
			settlementDocumentLineRepository.deleteLineCollection(elementCollectionText);
		}
	}
	
	/**
	 * Returns true only when the summed cancelled quantity is above zero. For example, matching
	 * lines cancelling 2 and 3 give 5, so the result is true. With no matching rows the scalar is
	 * null, the sum stays ZERO and the result is false. The cast assumes the connector returns the
	 * sum as BigDecimal.
	 */
	public boolean existsAnyCancelledPostion(Integer actualDocumentId, Integer settledDocumentLineId)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue actualDocumentIdParam = this.createParameter("@DocumentId", DbType.Integer,
				actualDocumentId);
		parameterList.add(actualDocumentIdParam);

		DbParameterSingleValue settledDocumentLineIdParam = this.createParameter("@SettledBasicDocumentLineId", DbType.Integer,
				settledDocumentLineId);
		parameterList.add(settledDocumentLineIdParam);
		
		query.setQueryTemplate(SettlementDocumentRepository.SelectExistPositionIsNotIncludedQuery);
		query.setParameterList(parameterList);

		Object value = this._connector.executeScalar(query);
		BigDecimal result = BigDecimal.ZERO;
		if (value != null)
		{
			result = (BigDecimal) value;
		}

		return result.compareTo(BigDecimal.ZERO) > 0;
	}
	
	/**
	 * Returns null when the reader has no first row. The reader is closed in the finally block
	 * whether or not loading succeeds.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		IDataReader reader = this.prepareDataReader(entityIdentity);		
	    
		SettlementDocument result = null;
	    
		try
		{
		if (reader.nextResult() == true)
		{
			result = new SettlementDocument();
	    
			result.setCanRefreshAttributesBehaviors(false);
	    
			// Lines are loaded and the selected-line state is initialised before the state is set
			// to Unchanged again. Any change those steps record is therefore reset, and a freshly
			// read document counts as unmodified.
			result.setState(EntityState.Unchanged);
	    
			this.fillEntityWithData(result, reader);

	    	this.loadDocumentLine(result);
	    	
	    	result.initializeSelectedLineEx();
	    	
			result.setState(EntityState.Unchanged);
		}
	    
		}
		finally
		{
			reader.close();
		}

		return result;
	}

	@Override
	public void loadDocumentLine(Document documentEntity)
		throws Exception 
	{
		SettlementDocument document = (SettlementDocument) documentEntity;
		
		List<SettlementDocumentLine> collection = _settlementDocumentLineRepository.loadDocumentLineCollection(document);
		
		document.addAllLines(collection);
	}

	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		try
		{
			// Statistics are refreshed only for New or Changed documents, and this is reset when
			// every line is deleted.
			boolean isStatisticsUpdateNeeded = false;
			SettlementDocument document = null;
			int id;

			this._connector.beginTransaction();

			EntityState state = item.getState();

			if (state.equals(EntityState.New) || (state.equals(EntityState.Changed)) == true)
			{
				isStatisticsUpdateNeeded = true;
			}

			document = (SettlementDocument) item;
			id = document.getDocumentId();

			boolean everyLineDeleted = document.isEveryLineDeleted();
			
			
			// When there are no selected lines and not every line is deleted, nothing is written
			// and the transaction is only committed.
			if (document.hasSelectedLines() || everyLineDeleted)
			{
				if (everyLineDeleted)
				{
					document.setState(EntityState.Deleted);
					isStatisticsUpdateNeeded = false;
				}

				this.modifyAddressCollections(document);

				this.storeDocumentPartySummaryList(document, id);
				
				document.updateUserDocumentTimeLog();

				// This state is captured before dispatch because insertEntity sets the entity back
				// to Unchanged. The attribute and target steps below must see the state that was
				// actually handled.
				EntityState entityState = document.getState();				

				switch (entityState)
				{
					case Unchanged:
						break;
					case New:
						item = this.insertEntity(document, id);
						break;
					case Changed:
						item = this.updateEntity(document, id);
						break;
					case Deleted:
						item = this.deleteEntity(document, id);
						break;
					default:
						throw new LibraryException(
							Dictionary.getInstance().translate("7aaed5a0-e91c-4545-ace2-4d0707516000",
							"Nieobsługiwany stan encji.", ContextType.Error));
				}

				this.modifyAllAttributes(document, entityState);

				this.updateTargetsIfNeeded(document, entityState);

			}

			this._connector.commitTransaction();

			if (isStatisticsUpdateNeeded)
			{
				this.updateStatistictsForScopes(id, document);
			}

		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
		
		return item;
	}
	
	/**
	 * Deletes the base document, its lines, inventory corrections and geolocation log. It then
	 * deletes binary attribute values keyed by each line's id, gathered from the same line list.
	 */
	private SettlementDocument deleteEntity(SettlementDocument item, int documentId)
		throws Exception
	{
		super.deleteEntity(item, documentId);

		List<SettlementDocumentLine> allLine = item.getLines();
		
		this._settlementDocumentLineRepository.deleteCollection(allLine);
		
		this.deleteInventoryCorrectionsForDocument(documentId);
		
		this.deleteGeolocationLog(documentId);
		
		List<Integer> idsToRemove = new ArrayList<Integer>();
		
		for (SettlementDocumentLine line : allLine)
		{
			idsToRemove.add(line.getSettlementDocumentLineId());
		}
		
		this._attributeBinaryValueRepository.deleteCollection(EntityType.SettlementDocumentLine.getValue(), idsToRemove);

		return item;
	}
	
	private void deleteEntryLog()	
		throws Exception
	{
		this._inventoryEntryLogRepository.deleteEntryLog();
	}

	private void deleteInventoryCorrectionsForDocument(int documentId)
		throws Exception
	{
		this._inventoryEntryLogRepository.deleteInventoryCorrectionsForDocument(documentId);
	}
	
	/**
	 * Inventory and value corrections are stored before the document row is inserted. All steps
	 * share this transaction, which is rolled back and rethrown on any failure.
	 */
	private SettlementDocument insertEntity(SettlementDocument item, int documentId)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			
			this.storeInventoryCorrections(item);
			
			this.storeValueInventoryCorrections(item);
			
			super.insertEntity(item, documentId);

			List<SettlementDocumentLine> allLine = item.getLines();
			
			this._settlementDocumentLineRepository.modifyCollection(allLine);
			item.setState(EntityState.Unchanged);
			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}

		return item;
	}
	
	/**
	 * Same sequence as insertEntity, but it also deletes the inventory entry log and leaves the
	 * entity state unchanged.
	 */
	private SettlementDocument updateEntity(SettlementDocument item, int documentId)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			
			this.storeInventoryCorrections(item);
			
			this.storeValueInventoryCorrections(item);
			
			super.updateEntity(item, documentId);

			List<SettlementDocumentLine> allLine = item.getLines();					
			this._settlementDocumentLineRepository.modifyCollection(allLine);
			this.deleteEntryLog();
			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}		

		return item;
	}
	
	public static class Builder
	{	
		public static SettlementDocumentRepository build(RepositoryIdentity repositoryIdentity)
			throws Exception
		{
			return new SettlementDocumentRepository(repositoryIdentity);
		}
	}		
}
