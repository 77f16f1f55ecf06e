package mobile.touch.repository.document;
import android.util.Pair;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.document.inventory.InventoryEntryLogRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.productscope.DocumentProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

/** DocumentRepository implements operations on entity Document
 *  such as:
 *  - loading product availability check results
 *  - saving document scopes
 *  - removing unneeded document scopes
 *  - updating prints count
 *  - updating total time spent */
public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
	/** Inventory entry repository, created on first use */
	protected InventoryEntryRepository _inventoryEntryRepository;
	
	/** Field with document party summary repository */
	protected final DocumentPartySummaryRepository _documentPartySummaryRepository = new DocumentPartySummaryRepository(null);
	
	/** Field with document product scope repository */
	protected final DocumentProductScopeRepository _documentProductScopeRepository = new DocumentProductScopeRepository();
	
	/** Field with inventory entry log repository */
	protected final InventoryEntryLogRepository _inventoryEntryLogRepository = new InventoryEntryLogRepository(null);
	
	/** Field with product scope repository */
	protected final ProductScopeRepository _productScopeRepository = new ProductScopeRepository(null);
	
	/** Checks if document exists in database.
    *
    * @param documentId Document identifier.
    * @return Flag informing if document exists in database.
    * @throws LibraryException */
	public boolean isDocumentExist(final Integer documentId)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, documentId);
		parameterList.add(identifier);
		query.setQueryTemplate("select \tdoc.DocumentId from \tdbo_Document doc where \tdoc.DocumentId = @DocumentId ");
		query.setParameterList(parameterList);
		IDataReader reader = this._connector.executeReader(query);
		boolean result = reader.nextResult();
		reader.close();
		return result;
	}
	
	/** Prepares data required for checking product availability.
	 * Returns map key: Pair<ProductCatalogEntryId, SecondPrimaryKeyValue (AvailabilityCheckDocumentLineId, BatchId, SerialNumber or 0)> and
	 * value: Pair<Availability, Pair<Quantity, UnitId>>
	 *
	 * @param documentIdForPresence Document identifier checked for product presence.
	 * @param documentIdForState Document identifier checked for product quantity.
	 * @param allowMultiplication Flag informing that product availability can be multiplied.
	 * @param documentDetailLevel Level for which document data can be grouped.
	 * @param auditedLines Map filled with pairs of ProductCatalogEntryId and AvailabilityCheckDocumentLineId, may be null.
	 * When given, the second key value is not read and is always 0.
	 * @return Map with products and their availability.
	 * @throws LibraryException */
	public Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> loadAvailabilityCheckResult(
		final Integer documentIdForPresence, final Integer documentIdForState, 
		final Boolean allowMultiplication, final DocumentDetailLevel documentDetailLevel, 
		final Map<Integer, Integer> auditedLines)
	throws LibraryException
	{
		Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> result =
			new HashMap<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>>();
		StringBuilder queryColumnsBuilder = new StringBuilder();
		String additionalGroupBy = "";
		// auditedLines != null means that data was used by line audits
		if (auditedLines != null)
		{
			queryColumnsBuilder.append("AvailabilityCheckDocumentLineId, ");
		}
		if (allowMultiplication != null && allowMultiplication)
		{
			// multiplication depends on DocumentDetailLevel
			switch (documentDetailLevel)
			{
				// multi by product
				case Product:
				{
					queryColumnsBuilder.append("AvailabilityCheckDocumentLineId, ");
					additionalGroupBy = ", AvailabilityCheckDocumentLineId";
					break;
				}
				// multi by batch
				case ProductAndBatch:
				{
					queryColumnsBuilder.append("BatchId, ");
					additionalGroupBy = ", BatchId";
					break;
				}
				// multi by serial numbers
				case ProductAndSerialNumber:
				{
					queryColumnsBuilder.append("SerialNumber, ");
					additionalGroupBy = ", SerialNumber";
					break;
				}
			}
		}
		if (documentIdForPresence == null || documentIdForState == null
			|| documentIdForState.equals(documentIdForPresence))
		{
			if (documentIdForPresence != null)
			{
				queryColumnsBuilder.append("Availability, ");
			}
			else
			{
				queryColumnsBuilder.append("null as Availability, ");
			}
			if (documentIdForState != null)
			{
				queryColumnsBuilder.append("Quantity, ");
			}
			else
			{
				queryColumnsBuilder.append("null as Quantity, ");
			}
			queryColumnsBuilder.append("UnitId");
		}
		else
		{
			queryColumnsBuilder.append("sum(case " +
					"     when DocumentId = @DocumentIdForPresence " +
					"        then Availability " +
					"    else null end) as Availability, " +
					"sum(   case " +
					"     when DocumentId = @DocumentIdForState " +
					"        then Quantity " +
					"    else null end) as Quantity ");
		}
		
		String queryStr = "select  ProductCatalogEntryId, #columns# from  dbo_AvailabilityCheckDocumentLine where  DocumentId in (@DocumentIdForPresence, @DocumentIdForState) group by  ProductCatalogEntryId#groupBy#";
		queryStr = queryStr.replace("#columns#", queryColumnsBuilder.toString());
		queryStr = queryStr.replace("#groupBy#", additionalGroupBy);
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue documentIdForPresenceParam =
			this.createParameter("@DocumentIdForPresence", DbType.Integer, documentIdForPresence);
		parameterList.add(documentIdForPresenceParam);
		DbParameterSingleValue documentIdForStateParam =
			this.createParameter("@DocumentIdForState", DbType.Integer, documentIdForState);
		parameterList.add(documentIdForStateParam);
		query.setQueryTemplate(queryStr);
		query.setParameterList(parameterList);
		IDataReader reader = this._connector.executeReader(query);
		int productCatalogEntryIdOrdinal = reader.getOrdinal("ProductCatalogEntryId");
		int secondPrimaryKeyFieldOrdinal = -1;
		if (auditedLines != null)
		{
			secondPrimaryKeyFieldOrdinal = reader.getOrdinal("AvailabilityCheckDocumentLineId");
		}
		if (allowMultiplication != null && allowMultiplication)
		{
			// multiplication depends on DocumentDetailLevel
			switch (documentDetailLevel)
			{
				// multi by product
				case Product:
				{
					secondPrimaryKeyFieldOrdinal = reader.getOrdinal("AvailabilityCheckDocumentLineId");
					break;
				}
				// multi by batch
				case ProductAndBatch:
				{
					secondPrimaryKeyFieldOrdinal = reader.getOrdinal("BatchId");
					break;
				}
				// multi by serial numbers
				case ProductAndSerialNumber:
				{
					secondPrimaryKeyFieldOrdinal = reader.getOrdinal("SerialNumber");
					break;
				}
			}
		}
		int availabilityOrdinal = reader.getOrdinal("Availability");
		int quantityOrdinal = reader.getOrdinal("Quantity");
		int unitIdIOrdinal = reader.getOrdinal("UnitId");
		
		while (reader.nextResult())
		{
			Integer productCatalogEntryId = reader.getInt32(productCatalogEntryIdOrdinal);
			Object secondPrimaryKeyValue = (secondPrimaryKeyFieldOrdinal > -1 && auditedLines == null)
				? reader.getValue(secondPrimaryKeyFieldOrdinal) : null;
			Boolean availability = reader.getNBoolean(availabilityOrdinal);
			BigDecimal quantity =  reader.getNReal(quantityOrdinal);
			Integer unitId = reader.getNInt32(unitIdIOrdinal);
			
			if (availability != null || (quantity != null && unitId != null))
			{
				if (secondPrimaryKeyValue == null)
				{
					secondPrimaryKeyValue = 0;
				}
				Pair<Integer, Object> key = Pair.create(productCatalogEntryId, secondPrimaryKeyValue);
				Pair<BigDecimal, Integer> unit = Pair.create(quantity, unitId);
				Pair<Boolean, Pair<BigDecimal, Integer>> value1 = Pair.create(availability, unit);
				result.put(key, value1);
				if (auditedLines != null)
				{
					Integer auditedAvailabilityCheckDocumentLineId =
						reader.getInt32(secondPrimaryKeyFieldOrdinal);
					auditedLines.put(productCatalogEntryId, auditedAvailabilityCheckDocumentLineId);
				}
			}
		}
		reader.close();
		return result;
	}

	// <editor-fold defaultstate="collapsed" desc="Load details">

	/** Loads document lines into entity; does nothing here.
	 *
	 * @param entity Document entity object.
	 * @throws Exception */
	public void loadDocumentLine(Document entity)
		throws Exception
	{
	}
	
	/** Loads document party summary list details into entity.
	 *
	 * @param document Document entity object.
	 * @throws Exception */
	public void loadDocumentPartySummaryList(final Document document)
		throws Exception
	{
		Integer entityId = EntityType.Document.getValue();
		Integer entityElementId = document.getDocumentId();
		Integer documentDefinitionId = document.getDocumentDefinitionId();
		List<DocumentPartySummary> list = this._documentPartySummaryRepository.findList(document, entityId, entityElementId, documentDefinitionId);
		document.setDocumentPartySummaryList(list);
	}
	
	// </editor-fold>
	
	/** Modifies given entity.
	 *
	 * @param item Entity to modify.
	 * @return Saved entity.
	 * @throws Exception */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			Document document = (Document)item;
			int id = document.getDocumentId();
			
			this.modifyAddressCollections(document);
			
			this.storeDocumentPartySummaryList(document, id);

			document.updateUserDocumentTimeLog();

			EntityState entityState = item.getState();

			switch (entityState)
			{
				case Unchanged:
					//No modifications.
					break;

				case Added:
					item = this.insertEntity(document, id);
					break;

				case Modified:
					item = this.updateEntity(document, id);
					break;

				case Deleted:
					item = this.deleteEntity(document, id);
					break;

				default:
					throw new LibraryException(Dictionary.getInstance().translate(
						"be3485d0-750e-4936-8309-0a8a7f3dd90b", "Nieobsługiwany stan encji.", ContextType.Error));
			}
			
			this.modifyAllAttributes(document, entityState);

			this._connector.commitTransaction();
			return item;
		}
		catch (Exception e)
		{
			this._connector.rollbackTransaction();
			throw e;
		}
	}
	
	/**
	 * Prepares document with one product availability definition and restriction based on attributes
	 * @param documentDefinitionId Document definition id. 
	 * @param productCatalogId Product catalog id. 
	 * @param availabilityType Type of definition availability. 
	 * @param restrictionAttributeString Restriction attributes string. 
	 * @throws LibraryException 
	 */
	public DataRow prepareDocumentAvailableOneProductDefinition(
		final Integer documentDefinitionId, final Integer productCatalogId,
		final Integer availabilityType, final String restrictionAttributeString)
	throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
		parameterList.add(documentDefinitionIdParam);
		
		DbParameterSingleValue productCatalogIdParam = new DbParameterSingleValue("@ProductCatalogId", DbType.Integer, productCatalogId);
		parameterList.add(productCatalogIdParam);
		
		DbParameterSingleValue availabilityTypeParam = new DbParameterSingleValue("@AvailabilityType", DbType.Integer, availabilityType);
		parameterList.add(availabilityTypeParam);
		
		query.setQueryTemplate("select docacd.DocumentAvailableCatalogDefinitionId, @RestrictionAttributeString, atrb.AttributeValueTypeId, docapd.AttributeEntryId, ae.Name \nfrom dbo_DocumentAvailableCatalogDefinition docacd \nleft join dbo_DocumentAvailableProductDefinition docapd on docapd.DocumentAvailableCatalogDefinitionId = docacd.DocumentAvailableCatalogDefinitionId and docapd.AvailabilityType = 1 \nleft join dbo_Attribute atrb on atrb.AttributeId = @RestrictionAttributeString \nleft outer join dbo_AttributeEntry ae on ae.AttributeEntryId = docapd.AttributeEntryId \nwhere \ndocacd.ProductCatalogId = @ProductCatalogId and docacd.DocumentDefinitionId = @DocumentDefinitionId and @RestrictionAttributeString is not null "
			.replaceAll("@RestrictionAttributeString", restrictionAttributeString));
		query.setParameterList(parameterList);
			
		return this._connector.executeOneRow(query);
	}
	
	/**
	 * Prepares document with available definition of all products.
	 * 
	 * @param documentDefinitionId Document definition id.
	 * @param productCatalogId Product catalog id.
	 * @param availabilityType Type of the definition availability.
	 * @throws LibraryException 
	 */
	public DataTable prepareDocumentAvailableProductDefinition(
		final Integer documentDefinitionId, final Integer productCatalogId, final Integer availabilityType)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
		parameterList.add(documentDefinitionIdParam);
		
		DbParameterSingleValue productCatalogIdParam = new DbParameterSingleValue("@ProductCatalogId", DbType.Integer, productCatalogId);
		parameterList.add(productCatalogIdParam);
		
		DbParameterSingleValue availabilityTypeParam = new DbParameterSingleValue("@AvailabilityType", DbType.Integer, availabilityType);
		parameterList.add(availabilityTypeParam);
			
		query.setQueryTemplate("select distinct docapd.DocumentAvailableCatalogDefinitionId as DocumentAvailableCatalogDefinitionId, \ndocapd.EntityId as EntityId, \ndocapd.EntityElementId as EntityElementId, \ngroup_concat(docapd.AttributeEntryId) as AttributeEntryId, \natrb.AttributeValueTypeId as AttributeValueTypeId, \ngroup_concat('\"' || ae.Name || '\"') as AttributeEntryName \nfrom dbo_DocumentAvailableCatalogDefinition docacd \njoin dbo_DocumentAvailableProductDefinition docapd \n   on docapd.DocumentAvailableCatalogDefinitionId = docacd.DocumentAvailableCatalogDefinitionId \nleft join dbo_Attribute atrb \n   on atrb.AttributeId = docapd.EntityElementId and docapd.EntityId = 15 \nleft outer join dbo_AttributeEntry ae on ae.AttributeEntryId = docapd.AttributeEntryId \nwhere \n   docacd.DocumentDefinitionId = @DocumentDefinitionId \n   and docacd.ProductCatalogId = @ProductCatalogId \n   and docapd.AvailabilityType = @AvailabilityType \n\tand docapd.EntityId is not null \ngroup by \n   docapd.EntityId, docapd.EntityElementId");
		query.setParameterList(parameterList);
			
		return _connector.executeDataTable(query);
	}
	
	/**
	 * Saves document scopes.
	 *
	 * @param document The document entity.
	 * @throws Exception
	 */
	public void saveDocumentScopes(final Document document)
		throws Exception
	{
		int documentId = document.getDocumentId();
		List<ProductScope> scopesList = document.getProductScopeList();
		
		if (scopesList != null && !document.isDidSavedDocumentProductScope())
		{
			_documentProductScopeRepository.saveDocumentScopes(scopesList, documentId);
		}
		
		List<ProductScope> scopesWithCategoryList = document.getProductScopeWithCategoryList();
		
		if (scopesWithCategoryList != null && !document.isDidSavedDocumentProductScope())
		{
			_documentProductScopeRepository.saveDocumentScopes(scopesWithCategoryList, documentId);
		}
	}
	
	/** Updates prints count for given document.
	 *
	 * @param documentId Identifier of document in which prints count need to be updated.
	 * @throws Exception */
	public void updatePrintsCount(final Integer documentId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
		parameterList.add(documentIdParam);
		query.setQueryTemplate("update dbo_Document set PrintsCount = ifnull(PrintsCount,0)+1 where DocumentId = @DocumentId");
		query.setParameterList(parameterList);
		this._connector.executeNonQuery(query);
	}
	
	/** Updates total amount of time spent on the document.
	 *
	 * @param document Document header entity.
	 * @throws Exception */
	public void updateTotalTimeSpent(final Document document)
		throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			DbParameterSingleValue documentIdParam =
				this.createParameter("@DocumentId", DbType.Integer, document.getDocumentId());
			parameterList.add(documentIdParam);
			DbParameterSingleValue totalTimeSpentParam =
				this.createParameter("@TotalTimeSpent", DbType.Integer, document.getTotalTimeSpent());
			parameterList.add(totalTimeSpentParam);
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate("update dbo_Document set TotalTimeSpent = @TotalTimeSpent where DocumentId = @DocumentId");
			query.setParameterList(parameterList);
			this._connector.executeNonQuery(query);
			document.setState(EntityState.Unchanged);
			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/** Indicates whether document should clear scopeLines and scopeLineAttributes
	 * on end document action.
	 *
	 * @param item Document entity to check.
	 * @return True if lines should be cleared, otherwise false.
	 */
	protected boolean canClearTempScopeLines(final Document item)
	{
		return true;
	}

	/** Clears temporary logs of inventory logs.
	 *
	 * @param document Document header entity.
	 * @throws Exception */
	protected void cancelInventoryLogs(final Document document)
		throws Exception
	{
		 if (document.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber
			 || document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
		 {
			 if (_inventoryEntryRepository == null)
			 {
				 _inventoryEntryRepository =
					 (InventoryEntryRepository)RepositoryFactory.getInstance()
						 .getEntityRepository(EntityType.InventoryEntry.getValue());
			 }

			 _inventoryEntryRepository.clearLogsForLines(document);
		 }
		 else
		 {
			 this._inventoryEntryLogRepository.clearLogsForLines(document.getId());
		 }
	}
	
	/** Creates params for values.
	 *
	 * @param item Document header entity.
	 * @param parameterList List with parameters. */
	protected void createParamsForValues(final Document item, final List<DbParameter> parameterList)
	{
		DbParameterSingleValue netValue = this.createParameter("@NetValue", DbType.Real2, item.getNetValue());
		parameterList.add(netValue);
		DbParameterSingleValue grossValue = this.createParameter("@GrossValue", DbType.Real2, item.getGrossValue());
		parameterList.add(grossValue);
		DbParameterSingleValue netValueAfterDiscount =
			this.createParameter("@NetValueAfterDiscount", DbType.Real2, item.getNetValueAfterDiscount());
		parameterList.add(netValueAfterDiscount);
		DbParameterSingleValue grossValueAfterDiscount =
			this.createParameter("@GrossValueAfterDiscount", DbType.Real2, item.getGrossValueAfterDiscount());
		parameterList.add(grossValueAfterDiscount);
		DbParameterSingleValue netDiscountValue =
			this.createParameter("@NetDiscountValue", DbType.Real2, item.getNetDiscountValue());
		parameterList.add(netDiscountValue);
		DbParameterSingleValue grossDiscountValue =
			this.createParameter("@GrossDiscountValue", DbType.Real2, item.getGrossDiscountValue());
		parameterList.add(grossDiscountValue);
		DbParameterSingleValue headerDiscountPercent =
			this.createParameter("@HeaderDiscountPercent", DbType.Real2, item.getHeaderDiscountPercent());
		parameterList.add(headerDiscountPercent);
		DbParameterSingleValue salesTaxPolicyIdParam = this.createParameter("@SalesTaxPolicyId", DbType.Integer, null);
		parameterList.add(salesTaxPolicyIdParam);
		DbParameterSingleValue taxationRateParam = this.createParameter("@TaxationRate", DbType.Real, null);
		parameterList.add(taxationRateParam);
		DbParameterSingleValue taxParam = this.createParameter("@Tax", DbType.Text, item.getTax());
		parameterList.add(taxParam);
	}
	
	/** Deletes entity.
	 *
	 * @param item Document header entity.
	 * @param id Document entity identifier.
	 * @return Always null.
	 * @throws Exception */
	protected Document deleteEntity(final Document item, final int id)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, id);
		parameterList.add(identifier);
		query.setQueryTemplate("delete from dbo_Document where DocumentId = @DocumentId");
		query.setParameterList(parameterList);
		this._connector.executeNonQuery(query);
		this.clearDocumentContent(item, id);
		this.clearDocumentPartySummary(id);
		return null;
	}

	/** Deletes geolocation log of a document.
	 *
	 * @param id Document identifier.
	 * @throws Exception */
	protected void deleteGeolocationLog(final int id)
		throws Exception
	{
		GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
		geolocationLogRepository.deleteCollection(EntityType.Document.getValue(), id);
	}

	/** Deletes unneeded document scopes.
	 *
	 * @param document The document entity.
	 * @throws Exception */
	protected void deleteUnneededScopes(final Document document)
		throws Exception
	{
		List<ProductScope> scopesToDelete = document.getScopesToDelete();

		if (scopesToDelete != null && !scopesToDelete.isEmpty())
		{
			List<Integer> scopeIdsList = new ArrayList<Integer>(scopesToDelete.size());

			for (ProductScope scope : scopesToDelete)
			{
				scopeIdsList.add(scope.getProductScopeId());
			}

			this._documentProductScopeRepository.deleteDocumentScopes(scopeIdsList, document.getDocumentId());
			this._productScopeRepository.deleteScopes(scopeIdsList);
		}
	}

	protected void fillEntityWithData(final Document entity, final IDataReader reader)
		throws Exception
	{
		this.fillEntityWithData(entity, reader, true);
	}
}
