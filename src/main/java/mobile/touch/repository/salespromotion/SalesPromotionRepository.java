/*
 * Reads, writes and deletes sales promotion rows in dbo_SalesPromotion and answers lookups tied to
 * promotion definitions, all through the inherited _connector. modify is the save entry point: it
 * opens a transaction, sends the entity to insertEntity, updateEntity or deleteEntity according to
 * its state, then passes the promotion's condition thresholds to the threshold repository before
 * committing. Bulk removal starts from document ids, turns them into promotion ids, and deletes
 * those rows together with their thresholds and their gift and price benefits. Product lookup for
 * a document first keeps only the definitions whose addressation accepts the customer party role,
 * then fills a three-branch union query whose product set and product scope parts come from
 * ProductScopeRepository. Id lists reach IN clauses as text replaced into the SQL, while single
 * values are bound as named parameters.
 */
package mobile.touch.repository.salespromotion;

import android.annotation.SuppressLint;
import android.util.Pair;

import zallatia.common.CSVUtil;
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
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThreshold;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Relies on its base class for _connector, bindParameters, createParameter and insertExecution,
 * none of which is declared here.
 */
public class SalesPromotionRepository extends ActivityExecutionBaseRepository
{
	/**
	 * Threshold repository, built with a null identity. modify hands it each promotion's threshold
	 * map together with the promotion id and document id, inside modify's transaction.
	 */
	private final SalesPromotionConditionThresholdRepository _repository;
	/**
	 * Used only by prepareProductSetQuery to turn product set ids into the SQL text that fills the
	 * #ProductSetEntry# slot.
	 */
	private ProductScopeRepository _productScopeRepository;

	public SalesPromotionRepository(RepositoryIdentity identity)
			throws Exception
	{			
		// The base constructor runs first, so _connector is available to every method once
		// construction finishes.
		super(identity);
		
		// Both helper repositories are created eagerly with a null identity, so a failure in
		// either constructor makes this constructor throw.
		this._repository = new SalesPromotionConditionThresholdRepository(null);
		this._productScopeRepository = new ProductScopeRepository(null);
	}
	
	/**
	 * This override has an empty body, so calling it leaves the database unchanged. Removal by
	 * promotion id goes through deleteSalesPromotionCollection, which deleteForDocuments reaches.
	 */
	@Override
	public void deleteCollection(List<Integer> idsCollection)
			throws Exception 
	{
	}
	
	/**
	 * Removes every promotion attached to the given documents, together with its thresholds and
	 * benefits, in two steps: an id lookup followed by a bulk delete.
	 */
	public void deleteForDocuments(List<Integer> documentsIds) throws Exception
	{	
		// A null or empty list returns before any query, so no SQL runs with an empty IN list.
		if (documentsIds == null || documentsIds.isEmpty())
		{
			return;
		}
		
		// For example, documents [10, 11] yield the distinct SalesPromotionId values stored on
		// either document. An empty result makes deleteSalesPromotionCollection return without
		// deleting anything.
		List<Integer> salesPromotionIds = this.getSalesPromotionForDocuments(documentsIds);
		
		this.deleteSalesPromotionCollection(salesPromotionIds);
	}
		
	/**
	 * Loads one promotion by identity. It returns null when the query gives no row, and it reads
	 * only the first row when there are several.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception 
	{	
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	    List<DbParameter> parameterList = new ArrayList<DbParameter>();
	    
	    // bindParameters builds the final query text from SelectQuery and the identity, and adds
	    // the matching parameters to parameterList.
	    String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
	    
	    query.setQueryTemplate(queryString);
	    query.setParameterList(parameterList);
	    
	    IDataReader reader = this._connector.executeReader(query);
	    
		SalesPromotion result = null;
																
		if (reader.nextResult())
		{
			// Ordinals are resolved by column name, so the column order in SelectQuery can change
			// without breaking these reads.
			int salesPromotionIdOrdinal = reader.getOrdinal("SalesPromotionId");
	    	int salesPromotionDefinitionIdOrdinal = reader.getOrdinal("SalesPromotionDefinitionId");
	    	int documentIdOrdinal = reader.getOrdinal("DocumentId");
	    	int numberOfPackagesOrdinal = reader.getOrdinal("NumberOfPackages");
	    	int netValueOrdinal = reader.getOrdinal("NetValue");
	    	int grossValueOrdinal = reader.getOrdinal("GrossValue");
	    	int netDiscountValueOrdinal = reader.getOrdinal("NetDiscountValue");
	    	int grossDiscountValueOrdinal = reader.getOrdinal("GrossDiscountValue");
	    	int tradeBenefitSettlementNetValueOrdinal = reader.getOrdinal("TradeBenefitSettlementNetValue");
	    	int tradeBenefitSettlementGrossValueOrdinal = reader.getOrdinal("TradeBenefitSettlementGrossValue");
	    	int nonTradeBenefitSettlementNetValueOrdinal = reader.getOrdinal("NonTradeBenefitSettlementNetValue");
	    	int nonTradeBenefitSettlementGrossValueOrdinal = reader.getOrdinal("NonTradeBenefitSettlementGrossValue");
	    	int isCalculatedOrdinal = reader.getOrdinal("IsCalculated");
	    	
	  		// The three ids and IsCalculated are read with getInt32 as non-null ints. The other
	  		// columns use the getN variants, which return Integer or BigDecimal objects, so those
	  		// fields may be null on the entity.
	  		int salesPromotionId = reader.getInt32(salesPromotionIdOrdinal);
	    	int salesPromotionDefinitionId = reader.getInt32(salesPromotionDefinitionIdOrdinal);
	    	int documentId = reader.getInt32(documentIdOrdinal);
	    	Integer numberOfPackages = reader.getNInt32(numberOfPackagesOrdinal);
	    	BigDecimal netValue = reader.getNReal(netValueOrdinal);
	    	BigDecimal grossValue = reader.getNReal(grossValueOrdinal);
	    	BigDecimal netDiscountValue = reader.getNReal(netDiscountValueOrdinal);
	    	BigDecimal grossDiscountValue = reader.getNReal(grossDiscountValueOrdinal);
	    	BigDecimal tradeBenefitSettlementNetValue = reader.getNReal(tradeBenefitSettlementNetValueOrdinal);
	    	BigDecimal tradeBenefitSettlementGrossValue = reader.getNReal(tradeBenefitSettlementGrossValueOrdinal);
	    	BigDecimal nonTradeBenefitSettlementNetValue = reader.getNReal(nonTradeBenefitSettlementNetValueOrdinal);
	    	BigDecimal nonTradeBenefitSettlementGrossValue = reader.getNReal(nonTradeBenefitSettlementGrossValueOrdinal);
	    	int isCalculated = reader.getInt32(isCalculatedOrdinal);
	    	
	    	result = new SalesPromotion(salesPromotionId, 
	    								salesPromotionDefinitionId, 
	    								documentId, 
	    								numberOfPackages, 
	    								netValue, 
	    								grossValue, 
	    								netDiscountValue, 
	    								grossDiscountValue, 
	    								tradeBenefitSettlementNetValue, 
	    								tradeBenefitSettlementGrossValue, 
	    								nonTradeBenefitSettlementNetValue, 
	    								nonTradeBenefitSettlementGrossValue, 
	    								isCalculated);
	    	
	    	// Marking the fresh entity Unchanged means that a later modify call without edits
	    	// falls into the empty Unchanged case and writes no promotion row.
	    	result.setState(EntityState.Unchanged);
	  	}

		reader.close();
		
		return result;
	}
	
	/**
	 * Returns the distinct EntityElementId values that the given definitions link to under the
	 * ProductScopeType entity type.
	 */
	public List<Integer> getProductScopeTypeIdsForSalesPromotionDefinition(List<Integer> salesPromotionDefinitionIds)
			throws LibraryException
	{
		return this.getObjectIdsForSalesPromotionDefinition(salesPromotionDefinitionIds, EntityType.ProductScopeType);
	}


	/**
	 * Returns the distinct promotion ids on the given documents. A null or empty input gives an
	 * empty list without a query.
	 */
	public List<Integer> getSalesPromotionForDocuments(List<Integer> documentIds)
			throws LibraryException
	{	
		List<Integer> result = new ArrayList<Integer>();

		if (documentIds == null || documentIds.isEmpty())
		{
			return result;
		}

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// The ids are spliced into the IN clause as text instead of being bound, so parameterList
		// stays empty for this query.
		String documentIdsText = CSVUtil.arrayListToString(documentIds);

		String queryString = SelectPromotionForDocumentsQuery
				.replace(DocumentIdsParam, documentIdsText);

	    query.setQueryTemplate(queryString);
	    query.setParameterList(parameterList);

	    IDataReader reader = this._connector.executeReader(query);

	    while (reader.nextResult())
		{
			// Column 0 is SalesPromotionId, and the query's distinct keeps duplicates out of the
			// result.
			Integer salesPromotionId = reader.getInt32(0);
			result.add(salesPromotionId);
	  	}

		reader.close();

		return result;
		
    }

	/**
	 * Returns product ids that should be highlighted on the document. It combines the document
	 * definition, the definitions allowed for the document's customer party role, and the product
	 * set and product scope expansions.
	 */
	public List<Integer> getSalesPromotionProducts(Document document)
			throws Exception
	{
		Integer documentDefinitionId = document.getDocumentDefinitionId();
		// The customer party role drives which definitions count as possible, through
		// getPossibleSalesPromotionDefinitionIds.
		Integer partyRoleId = document.getPartyRoleId(DocumentRoleType.Customer);

		ArrayList<Integer> result = new ArrayList<Integer>();

		List<Integer> possiblePromotionDefinitions = this.getPossibleSalesPromotionDefinitionIds(partyRoleId);

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		//DocumentDefinitionId
		DbParameterSingleValue documentDefinitionParam = createParameter(DocumentDefId, DbType.Integer, documentDefinitionId);
		// One bound @DocumentDefinitionId serves every occurrence of that name across the three
		// union branches and their subqueries.
		parameterList.add(documentDefinitionParam);

		String possibleDefinitionIds = CSVUtil.arrayListToString(possiblePromotionDefinitions, true);

		String selectQuery = SelectPromotionProducts;

		// replaceAll substitutes every occurrence of the placeholder across the three branches. It
		// reads its first argument as a regular expression, and this placeholder has no special
		// characters, so it matches literally.
		selectQuery = selectQuery.replaceAll(PossibleDefinitionIds, possibleDefinitionIds);

		// Fills #ProductSetEntry#, which the second union branch joins as pse to expand product
		// sets into products.
		String productSetEntryQuery = this.prepareProductSetQuery(possiblePromotionDefinitions);

		selectQuery = selectQuery.replace(ProductSetEntry, productSetEntryQuery);

		// A new ProductScopeRepository is created here instead of reusing the field. Its text
		// fills #ProductScopeEntry#, which the third branch joins by ProductScopeTypeId.
		ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);

		String preapreProductScopeEntryQuery = productScopeRepository.preapreProductScopeEntryQuery(document, possiblePromotionDefinitions);

		selectQuery = selectQuery.replace(ProductScopeEntry, preapreProductScopeEntryQuery);

		query.setQueryTemplate(selectQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		while (reader.nextResult())
		{
			// Column 0 of the union is ProductId, so the list holds product ids despite the local
			// variable's name. UNION removes ids that repeat across branches.
			Integer salesPromotionId = reader.getInt32(0);
			result.add(salesPromotionId);
		}

		reader.close();

		return result;
	}

	/**
	 * Records an execution through the inherited insertExecution only when the promotion has a
	 * communication task id. With a null task id it does nothing.
	 */
	public void insertSalesPromotionExecution(SalesPromotion item) throws Exception 
	{
		if (item.getCommunicationTaskId()!= null)
		{
			this.insertExecution(item);
		}
	}
	
	/**
	 * Saves one promotion and its thresholds as a unit. Any exception rolls back everything
	 * written in this call and is rethrown to the caller.
	 */
	@Override
	public EntityElement modify(EntityElement item)
			throws Exception 
	{
		try
		{
			this._connector.beginTransaction();
			
			// The cast throws ClassCastException for any other EntityElement type. The catch block
			// below turns that into a rollback followed by a rethrow.
			SalesPromotion promotion = (SalesPromotion)item;
			
			switch (item.getState())
			{
				// An Unchanged promotion writes no row of its own, but its thresholds are still
				// passed to the threshold repository further down.
				case Unchanged:
					break;
		
				case New:			
					// Insert runs first, and it may allocate a new id, so the threshold step below
					// reads the final SalesPromotionId.
					item = this.insertEntity(promotion);
					break;
					
				case Changed:
					item = this.updateEntity(promotion);
					break;
					
				case Deleted:
					// deleteEntity returns null, so modify returns null for a Deleted item. The
					// promotion variable still refers to the entity, so the threshold step below
					// receives its id.
					item = this.deleteEntity(promotion);
					break;
		
				default:
					// Reached for any state other than the four handled above, and caught below,
					// which rolls back and rethrows.
					throw new LibraryException(Dictionary.getInstance().translate("7aaed5a0-e91c-4545-ace2-4d0707516000","Nieobsługiwany stan encji.", ContextType.Error));
			}
			
			Map<Integer, SalesPromotionConditionThreshold> collection = promotion.getConditionTresholdCollection();
			
			// The threshold map is handed over together with the promotion id and document id,
			// after the promotion row has been written.
			this._repository.modifyCollection(collection, promotion.getSalesPromotionId(), promotion.getDocumentId());
			
			this._connector.commitTransaction();
		}
		catch (Exception e)
		{
			// The rollback covers both the promotion write and the threshold step, because both
			// ran after beginTransaction.
			this._connector.rollbackTransaction();
			throw e;
		}
		
		return item;
	}
		
	/**
	 * Wraps a single definition id in a one-element list. A null id stays a null list, so the list
	 * overload skips its id lookup.
	 */
	public String prepareProductSetQuery(Integer possiblePromotionDefinition)
			throws Exception
	{
		List<Integer> possiblePromotionDefinitions = null;
		
		if (possiblePromotionDefinition != null)
		{
			possiblePromotionDefinitions = new ArrayList<Integer>(1);
			possiblePromotionDefinitions.add(possiblePromotionDefinition);
		}
		
		String result = this.prepareProductSetQuery(possiblePromotionDefinitions);
		
		return result;
	}
	
	/**
	 * Looks up the product sets linked to the given definitions and asks ProductScopeRepository
	 * for the matching SQL text. A null list passes null through to that call.
	 */
	public String prepareProductSetQuery(List<Integer> possiblePromotionDefinitions)
			throws Exception
	{
		List<Integer> productSetList = null;
		
		if (possiblePromotionDefinitions != null)
		{
			// Collects the EntityElementId values that the definitions link to under the
			// ProductSet entity type.
			productSetList = this.getObjectIdsForSalesPromotionDefinition(possiblePromotionDefinitions, EntityType.ProductSet);
		}	

		return this._productScopeRepository.prepareProductSetQueryForProductSets(productSetList);
	}
	
	/**
	 * Builds all 13 named parameters shared by InsertQuery and UpdateQuery. The id comes in as a
	 * separate argument so that insert can pass a freshly allocated id.
	 */
	private List<DbParameter> createParams(SalesPromotion item, int id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = createParameter(SalesPromotionId, DbType.Integer, id);
		parameterList.add(identifier);
		
		DbParameterSingleValue salesPromotionDefinitionId = createParameter(SalesPromotionDefinitionId, DbType.Integer, item.getSalesPromotionDefinitionId());
		parameterList.add(salesPromotionDefinitionId);
		
		DbParameterSingleValue documentId = createParameter(DocumentId, DbType.Integer, item.getDocumentId());
		parameterList.add(documentId);
		
		// NumberOfPackages is bound as Integer, and the six money amounts that follow are bound as
		// Real2.
		DbParameterSingleValue numberOfPackages = createParameter(NumberOfPackages, DbType.Integer, item.getNumberOfPackages());
		parameterList.add(numberOfPackages);
		
		DbParameterSingleValue netValue = createParameter(NetValue, DbType.Real2, item.getNetValue());
		parameterList.add(netValue);
		
		DbParameterSingleValue grossValue = createParameter(GrossValue, DbType.Real2, item.getGrossValue());
		parameterList.add(grossValue);
		
		DbParameterSingleValue netDiscountValue = createParameter(NetDiscountValue, DbType.Real2, item.getNetDiscountValue());
		parameterList.add(netDiscountValue);
		
		DbParameterSingleValue grossDiscountValue = createParameter(GrossDiscountValue, DbType.Real2, item.getGrossDiscountValue());
		parameterList.add(grossDiscountValue);
		
		DbParameterSingleValue tradeBenefitSettlementNetValue = createParameter(TradeBenefitSettlementNetValue, DbType.Real2, item.getTradeBenefitSettlementNetValue());
		parameterList.add(tradeBenefitSettlementNetValue);
		
		DbParameterSingleValue tradeBenefitSettlementGrossValue = createParameter(TradeBenefitSettlementGrossValue, DbType.Real2, item.getTradeBenefitSettlementGrossValue());
		parameterList.add(tradeBenefitSettlementGrossValue);
		
		DbParameterSingleValue nonTradeBenefitSettlementNetValue = createParameter(NonTradeBenefitSettlementNetValue, DbType.Real2, item.getNonTradeBenefitSettlementNetValue());
		parameterList.add(nonTradeBenefitSettlementNetValue);
		
		DbParameterSingleValue nonTradeBenefitSettlementGrossValue = createParameter(NonTradeBenefitSettlementGrossValue, DbType.Real2, item.getNonTradeBenefitSettlementGrossValue());
		parameterList.add(nonTradeBenefitSettlementGrossValue);
		
		// The boolean isCalculated() is stored as 1 or 0, matching the int that find reads back
		// through getInt32.
		DbParameterSingleValue isCalculated = createParameter(IsCalculated, DbType.Integer, item.isCalculated() ? 1 : 0);
		parameterList.add(isCalculated);
				
		return parameterList;
	}
			
	/**
	 * Deletes the single row matching the promotion id and returns null, which modify then returns
	 * to its caller.
	 */
	private EntityElement deleteEntity(SalesPromotion item)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = createParameter(SalesPromotionId, DbType.Integer, item.getSalesPromotionId());
		parameterList.add(identifier);
				
		query.setParameterList(parameterList);
		query.setQueryTemplate(DeleteQuery);
				
		this._connector.executeNonQuery(query);
		
		return null;
	}
	
	/**
	 * Bulk-deletes the promotions and then their child records, all keyed by the same id list.
	 * This method opens no transaction of its own.
	 */
	private void deleteSalesPromotionCollection(List<Integer> salesPromotionsIds)
			throws Exception
	{
		// A null or empty list returns early, so no delete statement runs with an empty IN list.
		if (salesPromotionsIds == null || salesPromotionsIds.isEmpty())
		{
			return;
		}
		
		// The text CSVUtil builds from the ids replaces @SalesPromotionIds, and the statement runs
		// as raw text with no bound parameters.
		String salesPromotionIdsText = CSVUtil.arrayListToString(salesPromotionsIds);
		
		String query = DeletePromotionsColectionQuery
										.replace(SalesPromotionIdsParam, salesPromotionIdsText);
		
		this._connector.executeNonQuery(query);
		
		// The child deletes reuse the same ids after the parent rows are gone: thresholds first,
		// then gift benefits, then price benefits, each through a newly built repository.
		SalesPromotionConditionThresholdRepository conditionThresholdRepository = new SalesPromotionConditionThresholdRepository(null);
		conditionThresholdRepository.deleteConditionTresholdsForPromotionCollection(salesPromotionsIds);
		
		SalesPromotionGiftBenefitRepository giftBenefitRepository = new SalesPromotionGiftBenefitRepository(null);
		giftBenefitRepository.deleteBenefitsForPromotionCollection(salesPromotionsIds);
		
		SalesPromotionPriceBenefitRepository priceBenefitRepository = new SalesPromotionPriceBenefitRepository(null);
		priceBenefitRepository.deleteBenefitsForPromotionCollection(salesPromotionsIds);
	}
	
	/**
	 * Returns the distinct EntityElementId values in dbo_SalesPromotionObjectDefinition for the
	 * given definitions, restricted to one entity type.
	 */
	private List<Integer> getObjectIdsForSalesPromotionDefinition(List<Integer> possiblePromotionDefinitions,
  																  EntityType objectEntityType)
			throws LibraryException
	{
		List<Integer> result = new ArrayList<Integer>();
		
		// Definition ids go into the IN clause as text, while the entity type is bound below as
		// @EntityId.
		String definitionIdsText = CSVUtil.arrayListToString(possiblePromotionDefinitions, true);
		
		String queryText = SelectObjectIdsQuery
												.replace(PossibleDefinitionIds, definitionIdsText);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryText);
		
		// The enum's numeric value becomes the @EntityId filter. For example, ProductSet and
		// ProductScopeType select different rows from the same table.
		query.addSingleParameter(EntityId, DbType.Integer, objectEntityType.getValue());
		
		IDataReader reader = this._connector.executeReader(query);
				
		while (reader.nextResult())
		{
			Integer entityElementId = reader.getInt32(0);
			result.add(entityElementId);
		}
				
		reader.close();
		
		return result;
	}
	
	/**
	 * Keeps each definition whose availability passes TaskPartyList.checkAddressation for the
	 * given party role, and returns the matching definition ids.
	 */
	private List<Integer> getPossibleSalesPromotionDefinitionIds(Integer partyRoleId) throws Exception 
	{
		SalesPromotionDefinitionRepository definitionRepository = new SalesPromotionDefinitionRepository(null);

		List<Pair<Integer, Integer>> actionDefinitionAvailabilityList = definitionRepository.findActionDefinitionAvailabilityList();

		List<Integer> possiblePromotionDefinitions = new ArrayList<Integer>();

		TaskPartyList taskPartyList = new TaskPartyList(null);

		for (Pair<Integer, Integer> actionDefiniton : actionDefinitionAvailabilityList)
		{
			// The pair's second value and the party role id are checked together. When the check
			// passes, the pair's first value is kept as a possible definition id.
			boolean checkAddressation = taskPartyList.checkAddressation(actionDefiniton.second, partyRoleId);

			if (checkAddressation)
			{
				possiblePromotionDefinitions.add(actionDefiniton.first);
			}
		}

		return possiblePromotionDefinitions;
	}
	
	/**
	 * Writes a new promotion row and assigns an id when the entity has none. The suppression
	 * covers the locale-less String.format used in the log message.
	 */
	@SuppressLint("DefaultLocale")
	private EntityElement insertEntity(SalesPromotion item)
			throws Exception
	{	
		try
		{
			// This method opens its own transaction and commits it, and when called from modify it
			// runs inside modify's open transaction.
			this._connector.beginTransaction();
			
			int id = item.getSalesPromotionId();
			
	        // An id of 0 means "not yet assigned". The next unique id for dbo_SalesPromotion comes
	        // from the table pool, so if the pool returns 57, the row is inserted with
	        // @SalesPromotionId = 57. A non-zero id is inserted unchanged.
	        if (id == 0)
	        {	        	
	        	TablePoolRepository tablePoolRepository = new TablePoolRepository(null);	
	        		        	
	        	TablePool pool = tablePoolRepository.getNextUniqueId(TableName);
	        	
	        	id = pool.getTableUniqueId();
	        	
	        	item.setSalesPromotionId(id);
	        }
	        
	        DbExecuteSingleQuery query = new DbExecuteSingleQuery();	        
			query.setQueryTemplate(InsertQuery);
        	
	        List<DbParameter> parameterList = createParams(item, id);

			query.setParameterList(parameterList);
			this._connector.executeNonQuery(query);
			
	        // Setting Unchanged after a successful insert means a repeated modify of the same
	        // entity does not insert it a second time.
	        item.setSalesPromotionId(id);
			item.setState(EntityState.Unchanged);
						
			Logger.logMessage(Logger.LogType.Debug,
					 String.format("SalesPromotion zapisany: id=%d", id));
					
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
	 * Rewrites every column of the row keyed by the promotion id, then records an execution when a
	 * communication task id is present.
	 */
	private EntityElement updateEntity(SalesPromotion item)
			throws Exception
	{
		try
		{
			this._connector.beginTransaction();
			
			int id = item.getSalesPromotionId();
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate(UpdateQuery);
			
			List<DbParameter> parameterList = createParams(item, id);
			
			query.setParameterList(parameterList);
			
			this._connector.executeNonQuery(query);
			
			// The execution record is written inside the same transaction as the update, so a
			// failure while recording it rolls the update back too.
			this.insertSalesPromotionExecution(item);
			
			this._connector.commitTransaction();
		}
		catch (Exception ex)
		{
			this._connector.rollbackTransaction();	
			
			throw ex;
		}
		
		return item;
	}
	
	private static final String DeleteQuery = "DELETE FROM dbo_SalesPromotion " +
			  								  "WHERE SalesPromotionId = @SalesPromotionId";
	
	/**
	 * DocumentIdsParam is replaced as text before this query runs, since the IN list varies in
	 * length.
	 */
	private static final String SelectPromotionForDocumentsQuery = "select distinct SalesPromotionId " +
																   "from dbo_SalesPromotion " +
																   "where DocumentId in (@DocumentIds)";

	/**
	 * A three-branch union of product ids. The first branch links definitions to products
	 * directly, the second goes through the #ProductSetEntry# subquery, and the third goes through
	 * the #ProductScopeEntry# subquery; each branch is filtered by fixed EntityId values. Every
	 * branch requires HighlightPromotedProducts = 1, the bound document definition, and a possible
	 * definition id. It also requires a dbo_PartyRole row such that either the definition has no
	 * supplier rows or that party role is one of its suppliers, and either no role-type-3 document
	 * role definition exists for the document definition or the party role type is listed there.
	 */
	private static final String SelectPromotionProducts = " select distinct p.ProductId AS ProductId \t\t\t\t from dbo_SalesPromotionObjectDefinition spd \t\t\t join dbo_SalesPromotionDefinition sd on sd.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId \t\t\t join dbo_SalesPromotionTypeSupportedDocumentDefinition spsd on spsd.SalesPromotionTypeId = sd.SalesPromotionTypeId and spsd.HighlightPromotedProducts = 1 \t\t\t join dbo_Product p on p.ProductId = spd.EntityElementId and spd.EntityId = 82 \t\t\t where spsd.DocumentDefinitionId = @DocumentDefinitionId \t\t\t\tand sd.SalesPromotionDefinitionId in (@PossibleDefinitionIds) \t\t\t\tand exists    (\t\t        \t\t\tselect 1 \t        \t\t\tfrom   dbo_PartyRole pr2 \t   \t\t\t     where \t   \t\t\t            (\t   \t\t\t                   spd.SalesPromotionDefinitionId not in (select spsd2.SalesPromotionDefinitionId from dbo_SalesPromotionSupplierDefinition spsd2)\t    \t\t\t                  or\t   \t\t\t                   exists (select 1 from dbo_SalesPromotionSupplierDefinition spsd3 where spsd3.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId and pr2.PartyRoleId = spsd3.PartyRoleId)\t   \t\t\t            )\t    \t\t\t           and \t    \t\t\t           ( \t\t\t\t\t\t\t\t\t( not exists (select 1 \t                     \t          from   dbo_DocumentRoleDefinition drd2 \t                                   \tleft outer join dbo_DocumentRoleContentDefinition drcd2 \t                                            on drcd2.DocumentRoleDefinitionId = drd2.DocumentRoleDefinitionId\t                    \t            \twhere  drd2.DocumentDefinitionId = @DocumentDefinitionId\t                                            and drd2.DocumentRoleTypeId = 3) \t\t\t\t\t\t\t\t\t) \t                \t\t\t or pr2.PartyRoleTypeId in (select drcd2.PartyRoleTypeId \t                                               \t\t\tfrom   dbo_DocumentRoleDefinition drd2 \t                                                        \t\tleft outer join dbo_DocumentRoleContentDefinition drcd2\t                                                             \t\t on drcd2.DocumentRoleDefinitionId = drd2.DocumentRoleDefinitionId\t                                         \t\t\t\t\twhere  drd2.DocumentDefinitionId = @DocumentDefinitionId\t                                                \t\t\t\t and drd2.DocumentRoleTypeId = 3\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t)  limit 1\t    \t\t\t)\t" +
														  " union  select distinct p.ProductId AS ProductId \t\t\t FROM dbo_SalesPromotionObjectDefinition spd \t\t\t join dbo_SalesPromotionDefinition sd on sd.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId \t\t\t join dbo_SalesPromotionTypeSupportedDocumentDefinition spsd on spsd.SalesPromotionTypeId = sd.SalesPromotionTypeId and spsd.HighlightPromotedProducts = 1 \t\t\t join #ProductSetEntry# pse on pse.ProductSetId = spd.EntityElementId and spd. EntityId = 187 \t\t\t join dbo_Product p on p.ProductId = pse.EntityElementId and pse.EntityId = 82 \t\t\t where spsd.DocumentDefinitionId = @DocumentDefinitionId \t\t\t\tand sd.SalesPromotionDefinitionId in (@PossibleDefinitionIds) \t\t\t\tand exists    (\t\t        \t\t\tselect 1 \t        \t\t\tfrom   dbo_PartyRole pr2 \t   \t\t\t     where \t   \t\t\t            (\t   \t\t\t                   spd.SalesPromotionDefinitionId not in (select spsd2.SalesPromotionDefinitionId from dbo_SalesPromotionSupplierDefinition spsd2)\t    \t\t\t                  or\t   \t\t\t                   exists (select 1 from dbo_SalesPromotionSupplierDefinition spsd3 where spsd3.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId and pr2.PartyRoleId = spsd3.PartyRoleId)\t   \t\t\t            )\t    \t\t\t           and \t    \t\t\t           ( \t\t\t\t\t\t\t\t\t( not exists (select 1 \t                     \t          from   dbo_DocumentRoleDefinition drd2 \t                                   \tleft outer join dbo_DocumentRoleContentDefinition drcd2 \t                                            on drcd2.DocumentRoleDefinitionId = drd2.DocumentRoleDefinitionId\t                    \t            \twhere  drd2.DocumentDefinitionId = @DocumentDefinitionId\t                                            and drd2.DocumentRoleTypeId = 3) \t\t\t\t\t\t\t\t\t) \t                \t\t\t or pr2.PartyRoleTypeId in (select drcd2.PartyRoleTypeId \t                                               \t\t\tfrom   dbo_DocumentRoleDefinition drd2 \t                                                        \t\tleft outer join dbo_DocumentRoleContentDefinition drcd2\t                                                             \t\t on drcd2.DocumentRoleDefinitionId = drd2.DocumentRoleDefinitionId\t                                         \t\t\t\t\twhere  drd2.DocumentDefinitionId = @DocumentDefinitionId\t                                                \t\t\t\t and drd2.DocumentRoleTypeId = 3\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t)  limit 1\t    \t\t\t)\t" +
														  " union  select distinct p.ProductId AS ProductId \t\t\t FROM dbo_SalesPromotionObjectDefinition spd \t\t\t join dbo_SalesPromotionDefinition sd on sd.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId \t\t\t join dbo_SalesPromotionTypeSupportedDocumentDefinition spsd on spsd.SalesPromotionTypeId = sd.SalesPromotionTypeId and spsd.HighlightPromotedProducts = 1 \t\t\t join #ProductScopeEntry# pse on pse.ProductScopeTypeId = spd.EntityElementId and spd. EntityId = 255 \t\t\t join dbo_Product p on p.ProductId = pse.EntityElementId and pse.EntityId = 82 \t\t\t where spsd.DocumentDefinitionId = @DocumentDefinitionId \t\t\t\tand sd.SalesPromotionDefinitionId in (@PossibleDefinitionIds) \t\t\t\tand exists    (\t\t        \t\t\tselect 1 \t        \t\t\tfrom   dbo_PartyRole pr2 \t   \t\t\t     where \t   \t\t\t            (\t   \t\t\t                   spd.SalesPromotionDefinitionId not in (select spsd2.SalesPromotionDefinitionId from dbo_SalesPromotionSupplierDefinition spsd2)\t    \t\t\t                  or\t   \t\t\t                   exists (select 1 from dbo_SalesPromotionSupplierDefinition spsd3 where spsd3.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId and pr2.PartyRoleId = spsd3.PartyRoleId)\t   \t\t\t            )\t    \t\t\t           and \t    \t\t\t           ( \t\t\t\t\t\t\t\t\t( not exists (select 1 \t                     \t          from   dbo_DocumentRoleDefinition drd2 \t                                   \tleft outer join dbo_DocumentRoleContentDefinition drcd2 \t                                            on drcd2.DocumentRoleDefinitionId = drd2.DocumentRoleDefinitionId\t                    \t            \twhere  drd2.DocumentDefinitionId = @DocumentDefinitionId\t                                            and drd2.DocumentRoleTypeId = 3) \t\t\t\t\t\t\t\t\t) \t                \t\t\t or pr2.PartyRoleTypeId in (select drcd2.PartyRoleTypeId \t                                               \t\t\tfrom   dbo_DocumentRoleDefinition drd2 \t                                                        \t\tleft outer join dbo_DocumentRoleContentDefinition drcd2\t                                                             \t\t on drcd2.DocumentRoleDefinitionId = drd2.DocumentRoleDefinitionId\t                                         \t\t\t\t\twhere  drd2.DocumentDefinitionId = @DocumentDefinitionId\t                                                \t\t\t\t and drd2.DocumentRoleTypeId = 3\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t)  limit 1\t    \t\t\t)\t";

	/**
	 * Used in the SQL text and as the key for table pool id allocation in insertEntity.
	 */
	private static final String TableName = "dbo_SalesPromotion";

	/**
	 * Has no WHERE clause of its own. The filtering comes from what bindParameters adds for the
	 * entity identity in find.
	 */
	private static final String SelectQuery = "SELECT SalesPromotionId, SalesPromotionDefinitionId, DocumentId, " +
										 	  "NumberOfPackages, NetValue, GrossValue, NetDiscountValue, " +
										 	  "GrossDiscountValue, TradeBenefitSettlementNetValue, " +
										 	  "TradeBenefitSettlementGrossValue, NonTradeBenefitSettlementNetValue, " +
										 	  "NonTradeBenefitSettlementGrossValue, " +
										 	  "IsCalculated FROM " + TableName;

	/**
	 * Values are bound by parameter name, so only the names must match createParams, not the
	 * position in the column list.
	 */
	private static final String InsertQuery = "insert into " + TableName + " ( " +
											  "SalesPromotionId, " +
											  "SalesPromotionDefinitionId, " +
											  "DocumentId, " +
											  "NumberOfPackages," +
											  "NetValue," +
											  "GrossValue," +
											  "NetDiscountValue," +
											  "GrossDiscountValue, " +
											  "TradeBenefitSettlementNetValue, " +
											  "TradeBenefitSettlementGrossValue, " +
											  "NonTradeBenefitSettlementNetValue, " +
											  "NonTradeBenefitSettlementGrossValue," +
											  "IsCalculated " +
											  ") values ( " +
											  "@SalesPromotionId, " +
											  "@SalesPromotionDefinitionId, " +
											  "@DocumentId, " +
											  "@NumberOfPackages," +
											  "@NetValue," +
											  "@GrossValue," +
											  "@NetDiscountValue," +
											  "@GrossDiscountValue, " +
											  "@TradeBenefitSettlementNetValue, " +
											  "@TradeBenefitSettlementGrossValue, " +
											  "@NonTradeBenefitSettlementNetValue, " +
											  "@NonTradeBenefitSettlementGrossValue," +
											  "@IsCalculated " +
											  ") ";
	
	private static final String DeletePromotionsColectionQuery = "delete from dbo_SalesPromotion " +
				                                                 "where SalesPromotionId in (@SalesPromotionIds)";

	private static final String SelectObjectIdsQuery = "select distinct " +
													   "\tspod.EntityElementId as EntityElementId " +
													   "from " +
													   "\tdbo_SalesPromotionObjectDefinition spod " +
													   "where " +
													   "\tspod.EntityId = @EntityId" +
													   "\tand spod.SalesPromotionDefinitionId in (@PossibleDefinitionIds)" ;
	
	private static final String UpdateQuery = "update dbo_SalesPromotion set " +
				                              "SalesPromotionDefinitionId = @SalesPromotionDefinitionId, " +
											  "DocumentId = @DocumentId, " +
				                              "NumberOfPackages = @NumberOfPackages," +
											  "NetValue = @NetValue, " +
				                              "GrossValue = @GrossValue, " +
				                              "NetDiscountValue = @NetDiscountValue," +
				                              "GrossDiscountValue = @GrossDiscountValue, " +
				                              "TradeBenefitSettlementNetValue = @TradeBenefitSettlementNetValue, " +
				                              "TradeBenefitSettlementGrossValue = @TradeBenefitSettlementGrossValue, " +
				                              "NonTradeBenefitSettlementNetValue = @NonTradeBenefitSettlementNetValue, " +
				                              "NonTradeBenefitSettlementGrossValue = @NonTradeBenefitSettlementGrossValue, " +
				                              "IsCalculated = @IsCalculated " +
				                              "where SalesPromotionId = @SalesPromotionId";

	/**
	 * Names of the bound parameters. These strings must match the @ names inside the query texts
	 * above.
	 */
	final String SalesPromotionId = "@SalesPromotionId";
	/**
	 * These two names are never bound. They mark IN lists that are replaced with id text.
	 */
	final String SalesPromotionIdsParam = "@SalesPromotionIds";
	final String DocumentIdsParam = "@DocumentIds";
	final String SalesPromotionDefinitionId = "@SalesPromotionDefinitionId";
	final String DocumentId = "@DocumentId";
	final String DocumentDefId = "@DocumentDefinitionId";
	final String NumberOfPackages = "@NumberOfPackages";
	final String NetValue = "@NetValue";
	final String GrossValue = "@GrossValue";
	final String NetDiscountValue = "@NetDiscountValue";
	final String GrossDiscountValue = "@GrossDiscountValue";
	final String TradeBenefitSettlementNetValue = "@TradeBenefitSettlementNetValue";
	final String TradeBenefitSettlementGrossValue = "@TradeBenefitSettlementGrossValue";
	final String NonTradeBenefitSettlementNetValue = "@NonTradeBenefitSettlementNetValue";
	final String NonTradeBenefitSettlementGrossValue = "@NonTradeBenefitSettlementGrossValue";
	final String IsCalculated = "@IsCalculated";
	private final String PossibleDefinitionIds = "@PossibleDefinitionIds";
	private final String EntityId = "@EntityId";
	/**
	 * Hash-delimited slots, so they cannot be mistaken for bound @ parameters. They are replaced
	 * with whole subquery texts inside the product query.
	 */
	private final String ProductSetEntry = "#ProductSetEntry#";
	private final String ProductScopeEntry = "#ProductScopeEntry#";
}
