/*
 * Stores and loads the lines of availability-check documents in the
 * dbo_AvailabilityCheckDocumentLine table and answers stock and product-scope questions about
 * them. Saving goes through modify, which reads the line's EntityState and sends it to
 * insertEntity, updateEntity or deleteEntity. Before that it may set the outside-inventory flag
 * from a stock query, and afterwards it updates attributes. Loading builds one query for a whole
 * document, maps column names to ordinals once in createIndexTable, and fills each new line in
 * fillEntityWithData. All SQL goes through the inherited _connector; insert and update each run
 * inside their own transaction.
 */
package mobile.touch.repository.document.availabilitycheck;

import android.annotation.SuppressLint;

import zallatia.common.Logger;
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
import java.util.HashMap;
import java.util.List;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.repository.document.DocumentLineRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class AvailabilityCheckDocumentLineRepository
		extends DocumentLineRepository
{
	/**
	 * Table name passed to the id pool when a new line needs a unique key.
	 */
	private static final String TableName = "dbo_AvailabilityCheckDocumentLine";
	
	/**
	 * Parameter names here and in InsertQuery match those built by createParams, so one parameter
	 * list serves both statements; the line id doubles as the where key on update.
	 */
	private static final String UpdateQuery =
			"update dbo_AvailabilityCheckDocumentLine set " +
			"DocumentId = @DocumentId, " +
			"ProductCatalogEntryId = @ProductCatalogEntryId, " +
			"Comment = @Comment, " +
			"Quantity = @Quantity, " +
			"UnitId = @UnitId, " +
			"Availability = @Availability, " +
			"BatchId = @BatchId, " +
			"SerialNumber = @SerialNumber," +
			"InventoryEntryId = @InventoryEntryId, " +
			"InventoryState = @InventoryState, " +
			"VarianceTypeId = @VarianceTypeId, " +
			"VarianceStatusId = @VarianceStatusId," +
			"IsOutsideInventory = @IsOutsideInventory," +
			"AuditedAvailabilityCheckDocumentLineId = @AuditedAvailabilityCheckDocumentLineId, " +
			"ProductInstanceId = @ProductInstanceId " +
			"where " +
			"AvailabilityCheckDocumentLineId = @AvailabilityCheckDocumentLineId ";
	
	/**
	 * Supplies the line id explicitly rather than letting the database choose it; modify takes
	 * that id from the table pool first.
	 */
	private static final String InsertQuery =
			"insert into " +
			"\tdbo_AvailabilityCheckDocumentLine ( " +
			"AvailabilityCheckDocumentLineId, DocumentId, ProductCatalogEntryId, Comment, " +
			"Quantity, UnitId, Availability, BatchId, SerialNumber, InventoryEntryId, " +
			"InventoryState, VarianceTypeId, VarianceStatusId, IsOutsideInventory," +
			"AuditedAvailabilityCheckDocumentLineId, ProductInstanceId " +
			") values " +
			"\t( " +
			"@AvailabilityCheckDocumentLineId, @DocumentId, @ProductCatalogEntryId, @Comment, " +
			"@Quantity, @UnitId, @Availability, @BatchId, @SerialNumber, @InventoryEntryId, " +
			"@InventoryState, @VarianceTypeId, @VarianceStatusId, @IsOutsideInventory, " +
			"@AuditedAvailabilityCheckDocumentLineId, @ProductInstanceId " +
			") ";
	
	/**
	 * Reads one line by id. The batch join is a left join, so lines without a batch still return,
	 * with a null BatchNumber.
	 */
	private static final String SelectQuery =
			"select " +
			"acdl.AvailabilityCheckDocumentLineId, acdl.DocumentId, acdl.ProductCatalogEntryId, acdl.Comment, " +
			"acdl.Quantity, acdl.UnitId, acdl.Availability, acdl.BatchId, acdl.SerialNumber, ba.BatchNumber," +
			"acdl.InventoryEntryId, acdl.InventoryState, acdl.VarianceTypeId, acdl.VarianceStatusId," +
			"acdl.IsOutsideInventory, acdl.AuditedAvailabilityCheckDocumentLineId, acdl.ProductInstanceId " +
			"from " +
			"dbo_AvailabilityCheckDocumentLine acdl " +
			"inner join dbo_Document doc on doc.DocumentId = acdl.DocumentId " +
			"inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId " +
			"left join dbo_Batch ba on ba.BatchId = acdl.BatchId " +
			"where " +
			"acdl.AvailabilityCheckDocumentLineId = @AvailabilityCheckDocumentLineId ";
		
	
	/**
	 * Same column list as SelectQuery. The #columns# and #joins# markers must be replaced before
	 * execution; prepareCollectionDataReader fills them with the audited-line column and join, or
	 * with empty text.
	 */
	private static final String SelectCollectionQuery =
			"select " +
			"acdl.AvailabilityCheckDocumentLineId, acdl.DocumentId, acdl.ProductCatalogEntryId, acdl.Comment, " +
			"acdl.Quantity, acdl.UnitId, acdl.Availability, acdl.BatchId, acdl.SerialNumber, ba.BatchNumber," +
			"acdl.InventoryEntryId, acdl.InventoryState, acdl.VarianceTypeId, acdl.VarianceStatusId," +
			"acdl.IsOutsideInventory, acdl.AuditedAvailabilityCheckDocumentLineId, acdl.ProductInstanceId " +
			"#columns# " +
			"from " +
			"dbo_AvailabilityCheckDocumentLine acdl " +
			"inner join dbo_Document doc on doc.DocumentId = acdl.DocumentId " +
			"inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId " +
			"left join dbo_Batch ba on ba.BatchId = acdl.BatchId " +
			"#joins# " +
			"where  " +
			"doc.DocumentId = @DocumentId ";
	
	private static final String DeleteQuery = 
			"delete from dbo_AvailabilityCheckDocumentLine where AvailabilityCheckDocumentLineId = @AvailabilityCheckDocumentLineId";
	
	/**
	 * The document id list is spliced into the text in place of the placeholder rather than bound,
	 * so callers pass it as comma-separated numbers, e.g. "3,8".
	 */
	private static final String DeleteCollectionQuery =
			"delete from dbo_AvailabilityCheckDocumentLine where DocumentId in (@DocumentIdCollection)";
	
	/**
	 * Returns a row only when the product has positive quantity for the given inventory type,
	 * entity and element; determineOutsideOfInventory appends one extra batch, instance or serial
	 * condition to the end.
	 */
	private static final String IsOnInventoryStockQuery =
			"select 1 from dbo_InventoryQuantityVV _vv "+
			"where ProductId = @ProductId and _vv.InventoryTypeId = @InventoryTypeId " + 
			"and _vv.InventoryEntityId = @InventoryEntityId and _vv.InventoryEntityElementId = @InventoryEntityElementId " +
			"and Quantity > 0 ";	
	
	/**
	 * Yields distinct product ids from the given scopes for which the scope's document has a line
	 * marked available for a catalog entry of that product; the scope ids are spliced in as text.
	 */
	private static final String SelectAvailableProductsFromScopesQuery =
		    "select distinct " +
		    "\tprdsl.ProductId from dbo_ProductScope prds " +
		    "\tinner join dbo_ProductScopeLine prdsl on prdsl.ProductScopeId = prds.ProductScopeId " +
		    "\tinner join dbo_DocumentProductScope docprds on docprds.ProductScopeId = prds.ProductScopeId " +
		    "\tinner join dbo_AvailabilityCheckDocumentLine avcdl on avcdl.DocumentId = docprds.DocumentId "+
		    "\tinner join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = avcdl.ProductCatalogEntryId " +
		    "and prdce.ProductId = prdsl.ProductId " +
		    "where " +
		    "\tavcdl.Availability = 1 " +
		    "\tand prds.ProductScopeId in (@ProductScopeId)";
		
	
	/**
	 * Like SelectAvailableProductsFromScopesQuery, but the product must also match an attribute
	 * value row whose element is the catalog entry's product and whose attribute entry equals the
	 * scope line's product id.
	 */
	private static final String SelectAvailableProductsFromScopesWithCategoryQuery =
			"select distinct " +
			"\tprdsl.ProductId from dbo_ProductScope prds " +
			"\tinner join dbo_ProductScopeLine prdsl on prdsl.ProductScopeId = prds.ProductScopeId " +
			"\tinner join dbo_DocumentProductScope docprds on docprds.ProductScopeId = prds.ProductScopeId " +
			"\tinner join dbo_AvailabilityCheckDocumentLine avcdl on avcdl.DocumentId = docprds.DocumentId "+
			"\tinner join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = avcdl.ProductCatalogEntryId " +
			"\tinner join dbo_AttributeValue av on av.EntityId = 82 and av.EntityElementId = prdce.ProductId " +
			"and av.AttributeEntryId = prdsl.ProductId " +
			"where " +
			"\tavcdl.Availability = 1 " +
			"\tand prds.ProductScopeId in (@ProductScopeId)";
	
	/**
	 * The constructor is private, so this factory is the only way to create the repository from
	 * outside.
	 */
	public static class Builder
	{
		public static AvailabilityCheckDocumentLineRepository build(RepositoryIdentity operationIdentity) throws Exception
		{
			AvailabilityCheckDocumentLineRepository repository = new AvailabilityCheckDocumentLineRepository(operationIdentity);
			return repository;
		}
	}
	
	private AvailabilityCheckDocumentLineRepository(RepositoryIdentity operationIdentity) throws Exception
	{
		super(operationIdentity);
	}
	
	/**
	 * Each line is marked Deleted and sent through modify, so the per-line delete statement and
	 * attribute handling both run for every item.
	 */
	public void deleteCollection(List<AvailabilityCheckDocumentLine> collection) throws Exception
	{
		for (AvailabilityCheckDocumentLine item : collection)
		{
			item.setState(EntityState.Deleted);
			this.modify(item);
		}
	}
	
	/**
	 * Deletes all lines of the listed documents in one statement, bypassing modify and its
	 * attribute handling.
	 */
	public void deleteLineCollection(String documentIds) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		String queryTemplate = DeleteCollectionQuery.replace("@DocumentIdCollection", documentIds);
		
		query.setQueryTemplate(queryTemplate);
		
		this._connector.executeNonQuery(query);
	}
	
	/**
	 * Single-line lookup by identity is not served by this override; it always returns null.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		return null;
	}
	
	/**
	 * Returns an empty list without touching the database when the id text is null or empty.
	 * Otherwise it reads the first column of each row as an integer, which the query defines as
	 * the scope line's product id.
	 */
	public List<Integer> getAvailableProductsCategoriesFromScopes(String productScopeIds) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();
		if(productScopeIds != null && !productScopeIds.isEmpty())
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
			String queryText = SelectAvailableProductsFromScopesWithCategoryQuery
					.replace("@ProductScopeId", productScopeIds);
			
			query.setQueryTemplate(queryText);
			// The list stays empty because the scope ids are already in the query text.
			query.setParameterList(parameterList);
			
			IDataReader reader = this._connector.executeReader(query);
			while(reader.nextResult())
			{
				Integer productCategoryId = reader.getInt32(0);
				result.add(productCategoryId);
			}
			reader.close();
		}
		return result;
	}	
	
	/**
	 * Same flow as getAvailableProductsCategoriesFromScopes, without the attribute-value join; an
	 * id text of "5,9" returns the distinct available products of scopes 5 and 9.
	 */
	public List<Integer> getAvailableProductsFromScopes(String productScopeIds) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();
		if(productScopeIds != null && !productScopeIds.isEmpty())
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
			String queryText = SelectAvailableProductsFromScopesQuery
					.replace("@ProductScopeId", productScopeIds);
			
			query.setQueryTemplate(queryText);
			query.setParameterList(parameterList);
			
			IDataReader reader = this._connector.executeReader(query);
			while(reader.nextResult())
			{
				Integer productId = reader.getInt32(0);
				result.add(productId);
			}
			reader.close();
		}
		
		return result;
	}

	/**
	 * Builds the query text from the id's decimal form, e.g. 15 gives "... = 15", and casts the
	 * scalar result straight to Integer.
	 */
	public Integer getUnitId(Integer availabilityCheckDocumentLineId) throws Exception
	{
		String s = String.valueOf(availabilityCheckDocumentLineId);
		Integer queryResult = (Integer) _connector.executeScalar("SELECT UnitId FROM dbo_AvailabilityCheckDocumentLine WHERE AvailabilityCheckDocumentLineId = " + s);
		return queryResult;
	}
	
	/**
	 * Loads every line of the document. The audited-line columns are fetched only when the
	 * document names an audited document, and that same flag sizes the index table and guides
	 * fillEntityWithData.
	 */
	public List<AvailabilityCheckDocumentLine> loadAvailabilityCheckDocumentLineCollection(Document document) throws Exception
	{
		List<AvailabilityCheckDocumentLine> result = new ArrayList<AvailabilityCheckDocumentLine>();
		Integer documentId = document.getDocumentId();
		boolean loadAuditedLinesData = (document.getAuditedDocumentId() != null);
		
		IDataReader reader = this.prepareCollectionDataReader(documentId, loadAuditedLinesData);
		try
		{
			// Ordinals are looked up once per result set so each row is read by position.
			int[] idx = this.createIndexTable(reader, loadAuditedLinesData);
			Integer documentDefinitionId = document.getDocumentDefinitionId();
			HashMap<Integer,List<Integer>> productScopeIdsMap = document.getProductScopeIdsMap();
			
			while (reader.nextResult())
			{
				AvailabilityCheckDocumentLine entity = new AvailabilityCheckDocumentLine((AvailabilityCheckDocument) document);
				this.fillEntityWithData(entity, reader, idx, documentDefinitionId, document, productScopeIdsMap);
				// Marked Unchanged after filling, so a later modify call does not rewrite a line
				// that was just read.
				entity.setState(EntityState.Unchanged);
				result.add(entity);
			}
		}
		finally
		{
			// Closing in finally frees the reader even when filling a row throws.
			reader.close();
		}
		
		return result;
	}
	
	/**
	 * Saves one line according to its state and returns the saved line, or null after a delete.
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		AvailabilityCheckDocumentLine availabilityCheckDocumentLine = (AvailabilityCheckDocumentLine) item;
		Integer id = availabilityCheckDocumentLine.getAvailabilityCheckDocumentLineId();
		// A missing or non-positive id (e.g. 0) means the line has no key yet, so a new one is
		// drawn from the table pool; insertEntity assigns it to the line only after a successful
		// insert.
		if (id == null || id.compareTo(0) <= 0)
		{
			TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
			id = pool.getTableUniqueId();
		}
		
		AvailabilityCheckDocument availabilityCheckDocument = availabilityCheckDocumentLine.getAvailabilityCheckDocument();
		DocumentDefinition documentDefinition = availabilityCheckDocument.getDocumentDefinition();
		InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();
		
		// The flag is computed before the write so createParams stores the fresh value; deleted
		// lines skip the stock query.
		if (item.getState() != EntityState.Deleted
				&& inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)
		{
			this.determineOutsideOfInventory(availabilityCheckDocumentLine);
		}
		
		boolean canSaveLine;
		// The state is captured here because insertEntity and updateEntity reset it to Unchanged;
		// modifyAllAttributes receives the original state.
		EntityState entityState = item.getState();
		switch (entityState)
		{
			// Nothing is written for an unchanged line, but it still counts as saveable for the
			// attribute update below.
			case Unchanged:
			{
				canSaveLine = true;
				break;
			}
			case New:
			{
				// A New line that fails canSaveLine is neither inserted nor given its id, and
				// keeps its New state.
				canSaveLine = this.canSaveLine(availabilityCheckDocumentLine);
				item = this.insertEntity(availabilityCheckDocumentLine, id, canSaveLine);
				break;
			}
			case Changed:
			{
				canSaveLine = true;
				item = this.updateEntity(availabilityCheckDocumentLine);
				break;
			}
			case Deleted:
			{
				// deleteEntity returns null, so modify returns null for deleted lines.
				canSaveLine = false;
				item = this.deleteEntity(availabilityCheckDocumentLine);
				break;
			}
			default:
			{
				throw new LibraryException(Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b",
						"Nieobsługiwany stan encji.", ContextType.Error));
			}
		}
			
		//All potentialy changed from document, document element state changes still will depend on state of document
		this.modifyAllAttributes(availabilityCheckDocumentLine, entityState);
		
		//Loading attributes needs id of entity so in situation when item is created by user we need to be sure that his action was already saved
		if (canSaveLine && availabilityCheckDocument.areDocumentAndInventoryDetailLevelsCorrect()
				&& availabilityCheckDocument.getStatusWasSwitchedToReady())
		{
			// Attribute update needs both a saveable line and a document whose status was just
			// switched to ready, plus a non-null inventory type.
			Integer inventoryTypeId = availabilityCheckDocument.getInventoryTypeId();

			if (inventoryTypeId != null)
			{
				availabilityCheckDocumentLine.updateInventoryEntryAttributes(availabilityCheckDocument.getInventoryTypeId());
			}
		}
		
		return item;
	}
	
	/**
	 * Lines without a document id get the given one before saving, since the insert and update
	 * parameters read it from the line.
	 */
	public void modifyCollection(List<AvailabilityCheckDocumentLine> collection, Integer documentId) throws Exception
	{
		for (AvailabilityCheckDocumentLine item : collection)
		{
			if (item.getDocumentId() == null)
			{
				item.setDocumentId(documentId);
			}
			
			this.modify(item);
		}
	}
	
	/**
	 * A line may be saved when it has availability or a quantity, or when the definition logs
	 * total inventory and the inventory state is above zero. Master lines and deleted lines never
	 * qualify. Example: availability and quantity null, logging on, state 3 gives true; state 0
	 * gives false.
	 */
	protected boolean canSaveLine(AvailabilityCheckDocumentLine item) throws Exception
	{
		AvailabilityCheckDocument document = item.getAvailabilityCheckDocument();
		DocumentDefinition documentDefinition = document.getDocumentDefinition();
		
		Boolean isLogTotalInventory = documentDefinition.getIsLogTotalInventory();
		// A null setting from the definition counts as false.
		isLogTotalInventory = (isLogTotalInventory != null && isLogTotalInventory == true);
		
		BigDecimal inventoryState = item.getInventoryState();
		
		return ((item.getAvailability() != null || item.getQuantity() != null
				|| (isLogTotalInventory && inventoryState != null && (inventoryState.compareTo(BigDecimal.ZERO) > 0)))
				&& !item.isMasterLine() && !item.isDeleted());
	}
	
	/**
	 * Reads one row through the ordinal table into the line. initialize runs first, and the row's
	 * values are then set on the line.
	 */
	protected void fillEntityWithData(AvailabilityCheckDocumentLine entity, IDataReader reader, int[] idx, int documentDefinitionId, Document document, HashMap<Integer, List<Integer>> productScopeIdsMap) throws Exception
	{
		// Id, document, catalog entry and unit columns are read without a null check, so they are
		// expected to be filled.
		Integer availabilityCheckDocumentLineId = reader.getInt32(idx[0]);
		
		Integer documentId = reader.getInt32(idx[1]);
		
		Integer productCatalogEntryId = reader.getInt32(idx[2]);
		
		String comment = (reader.isDBNull(idx[3]) == true)
				? null : reader.getString(idx[3]);
		
		BigDecimal quantity = (reader.isDBNull(idx[4]) == true) 
				? null : reader.getReal(idx[4]);
				
		Integer unitId = reader.getInt32(idx[5]);
		
		Boolean availability = (reader.isDBNull(idx[6]) == true)
				? null : reader.getBoolean(idx[6]);
				
		Integer batchId = (reader.isDBNull(idx[7]) == true)
				? null : reader.getInt32(idx[7]);
		
		String serialNumber = (reader.isDBNull(idx[8]) == true)
				? null : reader.getString(idx[8]);
		
		String batchNumber = (reader.isDBNull(idx[9]) == true)
				? null : reader.getString(idx[9]);
		
		Integer inventoryEntryId = (reader.isDBNull(idx[10]) == true)
				? null : reader.getInt32(idx[10]);
		
		BigDecimal inventoryState = (reader.isDBNull(idx[11]) == true)
				? null : reader.getReal(idx[11]);
		
		Integer varianceTypeId = (reader.isDBNull(idx[12]) == true)
				? null : reader.getInt32(idx[12]);
		
		Integer varianceStatusId = (reader.isDBNull(idx[13]) == true)
				? null : reader.getInt32(idx[13]);
		
		Boolean isOutsideInventory = (reader.isDBNull(idx[14]) == true)
				? null : reader.getBoolean(idx[14]);
		
		Integer auditedAvailabilityCheckDocumentLineId = ( reader.isDBNull(idx[15]) == true)
				? null : reader.getInt32(idx[15]);
		
		Integer productInstanceId = reader.getNInt32(idx[16]);
		
		DocumentDefinition documentDefinition = document.getDocumentDefinition();
		
		// Any detail level other than Product marks the line as multi-part.
		boolean isMultiPart = (documentDefinition.getDocumentDetailLevel() != DocumentDetailLevel.Product)
				? true : false;
		
		// Joins the product's scope ids from the document map into comma text, e.g. [4, 7, 9]
		// gives "4,7,9"; with no map or no ids for the product it stays null.
		String productScopeIds = null;
		if (productScopeIdsMap != null) 
		{
			Integer productId = entity.getFuckingProductId(productCatalogEntryId);
			List<Integer> list = productScopeIdsMap.get(productId);
			if (list != null && !list.isEmpty())
			{
				StringBuilder builder = new StringBuilder();
				builder.append(list.get(0));
				for (int i = 1; i<list.size(); i++)
				{
					builder.append(",").append(list.get(i));
				}
				
				productScopeIds = builder.toString();
			}
		}
		
		entity.initialize(documentDefinitionId, productCatalogEntryId, documentId, isMultiPart, document, productScopeIds);
		entity.setAvailabilityCheckDocumentLineId(availabilityCheckDocumentLineId);
		entity.setComment(comment);
		entity.setUnitId(unitId);
		entity.setPseudoQuantity(quantity);
		entity.setAvailability(availability, false);
		entity.setBatchId(batchId);
		entity.setSerialNumber(serialNumber);
		entity.setProductInstanceId(productInstanceId);
		entity.setBatchNumber(batchNumber);
		entity.setInventoryState(inventoryState);
		entity.setVarianceTypeId(varianceTypeId);
		entity.setVarianceStatusId(varianceStatusId);
		entity.setIsOutsideInventory(isOutsideInventory);
		entity.setAuditedAvailabilityCheckDocumentLineId(auditedAvailabilityCheckDocumentLineId);
		
		// These ordinals are only filled when the index table was built with audited data, which
		// follows from the same audited-document test in
		// loadAvailabilityCheckDocumentLineCollection.
		if (document != null && document.getAuditedDocumentId() != null)
		{
			BigDecimal auditedPseudoQuantity = reader.getNReal(idx[17]);
			Boolean auditedAvailability = (reader.isDBNull(idx[19]) == true)
					? null : reader.getBoolean(idx[19]);
			Integer auditedUnitId = (reader.isDBNull(idx[20]) == true)
					? null : reader.getInt32(idx[20]);
			
			entity.setPseudoQuantityFromAuditedDocument(auditedPseudoQuantity);
			entity.setAvailabilityFromAuditedDocument(auditedAvailability);
			entity.setAuditedUnitId(auditedUnitId);
		}
		
		boolean allowMultiplication = documentDefinition.allowProductMultiplication();
		entity.setAllowMultiplication(allowMultiplication);
		
		entity.setInventoryEntryId(inventoryEntryId);
		
		// Registers the line's batch with the document for its catalog entry, or the serial number
		// only when there is no batch.
		if (document != null)
		{
			if (batchId != null)
				document.excludeBatchIdForProduct(productCatalogEntryId, batchId);
			else if (serialNumber != null)
				document.excludeSerialNumberForProduct(productCatalogEntryId, serialNumber);
		}
	}
	
	/**
	 * bindParameters fills parameterList for SelectQuery from the entity identity and returns the
	 * query text to run.
	 */
	protected IDataReader prepareDataReader(EntityIdentity entityIdentity) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		return reader;
	}
	
	/**
	 * Slots 17 to 20 stay zero unless audited data is requested; the audited column names match
	 * the aliases added in prepareCollectionDataReader.
	 */
	private int[] createIndexTable(IDataReader reader, boolean loadAuditedLinesData)
	{
		int[] result = new int[21];
		result[0] = reader.getOrdinal("AvailabilityCheckDocumentLineId");
		result[1] = reader.getOrdinal("DocumentId");
		result[2] = reader.getOrdinal("ProductCatalogEntryId");
		result[3] = reader.getOrdinal("Comment");
		result[4] = reader.getOrdinal("Quantity");
		result[5] = reader.getOrdinal("UnitId");
		result[6] = reader.getOrdinal("Availability");
		result[7] = reader.getOrdinal("BatchId");
		result[8] = reader.getOrdinal("SerialNumber");
		result[9] = reader.getOrdinal("BatchNumber");
		result[10] = reader.getOrdinal("InventoryEntryId");
		result[11] = reader.getOrdinal("InventoryState");
		result[12] = reader.getOrdinal("VarianceTypeId");
		result[13] = reader.getOrdinal("VarianceStatusId");
		result[14] = reader.getOrdinal("IsOutsideInventory");
		result[15] = reader.getOrdinal("AuditedAvailabilityCheckDocumentLineId");
		result[16] = reader.getOrdinal("ProductInstanceId");
		
		if (loadAuditedLinesData)
		{
			result[17] = reader.getOrdinal("auditedQuantity");
			result[18] = reader.getOrdinal("auditedUnitId");
			result[19] = reader.getOrdinal("auditedAvailability");
			result[20] = reader.getOrdinal("auditedUnitId");
		}
		
		return result;
	}
	
	/**
	 * Shared by insertEntity and updateEntity; the id argument is the new key for an insert and
	 * the where key for an update. The stored quantity is the line's pseudo quantity.
	 */
	private List<DbParameter> createParams(AvailabilityCheckDocumentLine item, Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = this.createParameter("@AvailabilityCheckDocumentLineId", DbType.Integer, id);
		parameterList.add(identifier);
		
		DbParameterSingleValue documentId = this.createParameter("@DocumentId", DbType.Integer, item.getDocumentId());
		parameterList.add(documentId);
		
		DbParameterSingleValue productCatalogEntryId = this.createParameter("@ProductCatalogEntryId", DbType.Integer, item.getProductCatalogEntryId());
		parameterList.add(productCatalogEntryId);

		DbParameterSingleValue comment = this.createParameter("@Comment", DbType.Text, item.getComment());
		parameterList.add(comment);

		DbParameterSingleValue quantity = this.createParameter("@Quantity", DbType.Real, item.getPseudoQuantity());
		parameterList.add(quantity);
		
		DbParameterSingleValue unitId = this.createParameter("@UnitId", DbType.Integer, item.getUnitId());
		parameterList.add(unitId);

		DbParameterSingleValue availability = this.createParameter("@Availability", DbType.Boolean, item.getAvailability());
		parameterList.add(availability);

		DbParameterSingleValue batchId = this.createParameter("@BatchId", DbType.Integer, item.getBatchId());
		parameterList.add(batchId);

		DbParameterSingleValue serialNumber = this.createParameter("@SerialNumber", DbType.Text, item.getSerialNumber());
		parameterList.add(serialNumber);
		
		DbParameterSingleValue inventoryEntryId = this.createParameter("@InventoryEntryId", DbType.Integer, item.getInventoryEntryId());
		parameterList.add(inventoryEntryId);
		
		DbParameterSingleValue inventoryState = this.createParameter("@InventoryState", DbType.Real, item.getInventoryState());
		parameterList.add(inventoryState);
		
		DbParameterSingleValue varianceTypeId = this.createParameter("@VarianceTypeId", DbType.Integer, item.getVarianceTypeId());
		parameterList.add(varianceTypeId);
		
		DbParameterSingleValue varianceStatusId = this.createParameter("@VarianceStatusId", DbType.Integer, item.getVarianceStatusId());
		parameterList.add(varianceStatusId);
		
		DbParameterSingleValue isOutsideInventory = this.createParameter("@IsOutsideInventory", DbType.Boolean,item.isOutsideInventory());
		parameterList.add(isOutsideInventory);
		
		DbParameterSingleValue auditedAvailabilityCheckDocumentLineId = this.createParameter("@AuditedAvailabilityCheckDocumentLineId", DbType.Integer, item.getAuditedAvailabilityCheckDocumentLineId());
		parameterList.add(auditedAvailabilityCheckDocumentLineId);
		
		DbParameterSingleValue productInstanceIdParam = this.createParameter("@ProductInstanceId", DbType.Integer, item.getProductInstanceId());
		parameterList.add(productInstanceIdParam);
		
		return parameterList;
	}
	
	/**
	 * Removes the row by line id and returns null as modify's result.
	 */
	private AvailabilityCheckDocumentLine deleteEntity(AvailabilityCheckDocumentLine item) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = this.createParameter("@AvailabilityCheckDocumentLineId", DbType.Integer, item.getAvailabilityCheckDocumentLineId());
		parameterList.add(identifier);

		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);

		this._connector.executeNonQuery(query);
		
		return null;
	}
	
	/**
	 * Sets the line's outside-inventory flag to true when the stock query finds no
	 * positive-quantity row for its product in the document's inventory. The document's detail
	 * level decides the extra match: batch, product instance, serial number, or, by default, rows
	 * with neither batch nor serial number. Example: at ProductAndBatch with batch 12 and no stock
	 * row for that batch, the flag becomes true.
	 */
	private void determineOutsideOfInventory(AvailabilityCheckDocumentLine line) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		AvailabilityCheckDocument document = line.getAvailabilityCheckDocument();
		
		Integer productId = line.getProductId();
		Integer inventoryTypeId = document.getInventoryTypeId();
		Integer inventoryEntityId = document.getInventoryEntityId();
		Integer inventoryEntityElementId = document.getInventoryEntityElementId();

		DbParameterSingleValue productIdParam = new DbParameterSingleValue("@ProductId", DbType.Integer, productId);
		parameterList.add(productIdParam);

		DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, inventoryTypeId);
		parameterList.add(inventoryTypeIdParam);

		DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer, inventoryEntityId);
		parameterList.add(inventoryEntityIdParam);

		DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, inventoryEntityElementId);
		parameterList.add(inventoryEntityElementIdParam);
		
		DocumentDetailLevel documentDetailLevel = document.getDocumentDefinition().getDocumentDetailLevel(); 
		StringBuilder queryBuilder = new StringBuilder(IsOnInventoryStockQuery);
		
		switch (documentDetailLevel)
		{
			case ProductAndBatch:{
				queryBuilder.append(" and _vv.BatchId = @BatchId");
				Integer batchId = line.getBatchId();
				DbParameterSingleValue batchIdParam = new DbParameterSingleValue("@BatchId", DbType.Integer, batchId);
				parameterList.add(batchIdParam);
				break;
			}
			case ProductInstance:
			{
				queryBuilder.append(" and _vv.ProductInstanceId = @ProductInstanceId");
				Integer productInstanceId = line.getProductInstanceId();
				DbParameterSingleValue productInstanceIdParam = this.createParameter("@ProductInstanceId", DbType.Integer, productInstanceId);
				parameterList.add(productInstanceIdParam);
				break;
			}
			case ProductAndSerialNumber:{
				queryBuilder.append(" and _vv.SerialNumber = @SerialNumber");
				String serialNumber = line.getSerialNumber();
				DbParameterSingleValue serialNumberParam = new DbParameterSingleValue("@SerialNumber", DbType.Text, serialNumber);
				parameterList.add(serialNumberParam);
				break;
			}
			default:{
				// No leading space is needed because the base query text ends with one.
				queryBuilder.append("and _vv.BatchId is null and _vv.SerialNumber is null");
				break;
			}
		}

		query.setQueryTemplate(queryBuilder.toString());
		query.setParameterList(parameterList);
		
		// A null scalar means no matching row, i.e. no stock.
		Boolean isOutsideInventory = this._connector.executeScalar(query) == null;
		
		line.setIsOutsideInventory(isOutsideInventory);
		
	}
	
	/**
	 * Inserts only when canSaveLine is true; otherwise the line is returned as is.
	 */
	@SuppressLint("DefaultLocale")
	private AvailabilityCheckDocumentLine insertEntity(AvailabilityCheckDocumentLine item, Integer id, boolean canSaveLine) throws Exception
	{
		if (canSaveLine)
		{
			//Insert the line within a transaction
			try
			{
				this._connector.beginTransaction();
				
				DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				query.setQueryTemplate(InsertQuery);

				List<DbParameter> parameterList = this.createParams(item, id);
				query.setParameterList(parameterList);
				this._connector.executeNonQuery(query);
				
				// The id is set only after the insert succeeds, so a failed insert leaves the line
				// without it.
				item.setAvailabilityCheckDocumentLineId(id);
				
				// Attributes load once per line, and only when detail levels match and the line
				// has an inventory type and inventory entry; this needs the id set just above.
				if (!item.getDidLoadedAttributes())
				{
					AvailabilityCheckDocument document = item.getAvailabilityCheckDocument();
					
					if (document.areDocumentAndInventoryDetailLevelsCorrect()) 
					{
						Integer inventoryTypeId = document.getInventoryTypeId();
						
						if (inventoryTypeId != null)
						{
							if (item.getInventoryEntryId() != null)
							{
								item.loadAttributes();
							}
						}
					}
				}
				
				item.setState(EntityState.Unchanged);
				
				Logger.logMessage(Logger.LogType.Debug, String.format("AvailabilityCheckDocumentLine zapisany: id=%d", item.getAvailabilityCheckDocumentLineId()));
				
				// Commit comes after attribute loading and the state change, so a failure there
				// rolls back the insert as well.
				this._connector.commitTransaction();
			}
			catch (Exception ex)
			{
				this._connector.rollbackTransaction();
				throw ex;
			}
		}
		return item;
	}
	
	private IDataReader prepareCollectionDataReader(int documentId, boolean loadAuditedLinesData) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, documentId);
		parameterList.add(identifier);

		String queryText = SelectCollectionQuery;
		// The left outer join keeps lines that have no audited counterpart; their audited columns
		// come back null.
		if (loadAuditedLinesData) 
		{
			queryText = queryText
					.replace("#columns#", 
							",auditedacdl.Quantity as auditedQuantity, auditedacdl.UnitId as auditedUnitId, auditedacdl.Availability as auditedAvailability")
					.replace("#joins#", 
							"left outer join dbo_AvailabilityCheckDocumentLine auditedacdl on acdl.AuditedAvailabilityCheckDocumentLineId = auditedacdl.AvailabilityCheckDocumentLineId ");
		}
		else 
		{
			queryText = queryText.replace("#columns#", "").replace("#joins#", "");
		}
		
		query.setQueryTemplate(queryText);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		return reader;
	}
	
	/**
	 * The line must already have an id, since it is unboxed into an int and used as the where key.
	 */
	private AvailabilityCheckDocumentLine updateEntity(AvailabilityCheckDocumentLine item) throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			
			int id = item.getAvailabilityCheckDocumentLineId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);

			List<DbParameter> parameterList = this.createParams(item, id);
			query.setParameterList(parameterList);
			this._connector.executeNonQuery(query);
			
			// The state is reset to Unchanged before commit; on failure the rollback runs and the
			// exception goes to the caller.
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
