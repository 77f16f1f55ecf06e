package mobile.touch.repository.productscope;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.CSVUtilElementCreator;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.document.BasicDocumentLineRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentLineRepository;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository for product scopes bound to a document or communication. It loads scopes already
 * computed for the same day, saves scope lines and sources, and recomputes compliance statistics
 * inside transactions.
 */
public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement>
{               
	/**
	 * The document or communication the scopes belong to. It decides the dates below and the
	 * entity kind used when matching stored scopes.
	 */
	private EntityElement _entityElement;
	/**
	 * Date of the owning entity itself. Stored scopes are matched against it by calendar day.
	 */
	private Date _dateForCreate;
	private Date _dateForCalculations;
	private ProductScopeSourceRepository _scopeSourceRepository = new ProductScopeSourceRepository();
	private ProductScopeLineRepository _scopeLineRepository = new ProductScopeLineRepository(null);
	private BasicDocumentLineRepository _basicDocumentLineRepository = (BasicDocumentLineRepository) RepositoryFactory.getInstance()
			.getEntityRepository(EntityType.BasicDocumentLine.getValue());
	private AvailabilityCheckDocumentLineRepository _availabilityCheckDocumentLineRepository = (AvailabilityCheckDocumentLineRepository) RepositoryFactory.getInstance()
			.getEntityRepository(EntityType.AvailabilityCheckDocumentLine.getValue());
		
	/**
	 * Holds the intermediate results for one logged scope: the calculated category scope, its
	 * definitions and two flags that steer how it is stored.
	 */
	static class LoggedScopeConstarintElemet
	{
		private ProductScope calculatedCategoryScope;
		private List<ProductScopeDefinition> definitions;
		private boolean hasStoredScopeWithCategory;
		private boolean onlyPlanned;
		
		public ProductScope getCalculatedCategoryScope()
		{
			return calculatedCategoryScope;
		}
		public void setCalculatedCategoryScope(ProductScope calculatedCategoryScope)
		{
			this.calculatedCategoryScope = calculatedCategoryScope;
		}
		
		public List<ProductScopeDefinition> getDefinitions()
		{
			return definitions;
		}
		public void setDefinitions(List<ProductScopeDefinition> definitions)
		{
			this.definitions = definitions;
		}
		
		public boolean isHasStoredScopeWithCategory()
		{
			return hasStoredScopeWithCategory;
		}
		public void setHasStoredScopeWithCategory(boolean hasStoredScopeWithCategory)
		{
			this.hasStoredScopeWithCategory = hasStoredScopeWithCategory;
		}
		
		public boolean isOnlyPlanned()
		{
			return onlyPlanned;
		}
		public void setOnlyPlanned(boolean onlyPlanned)
		{
			this.onlyPlanned = onlyPlanned;
		}
	}
		
	/**
	 * Scopes outside AllPositions log mode always count as not done. A null or zero products count
	 * also means not done. Case 2 applies to basic documents only, case 4 to other documents only,
	 * and case 3 to both.
	 */
	private boolean isActionDoneForScope(ProductScope productScope, boolean isBasicDocument)
	{
		ProductScopeLogMode logMode = productScope.getProductScopeLogMode();
		ProductScopeAction action = productScope.getProductScopeAction();
		Integer count = productScope.getProductsCount();
				
		boolean resilt = false;
		if(logMode.equals(ProductScopeLogMode.AllPositions))
		{
			boolean scopeHasPositions = (count != null && count > 0);
			
			// case numbers follow the declaration order of the ProductScopeAction constants
			switch($SWITCH_TABLE$mobile$touch$domain$entity$productscope$ProductScopeAction()[action.ordinal()])
			{
				case 2:
					if(isBasicDocument && scopeHasPositions)
					{
						resilt = true;
					}
					else
					{
						resilt = false;
					}
					break;
				case 3:
					resilt = scopeHasPositions;
					break;
				case 4:
					if(!isBasicDocument && scopeHasPositions)
					{
						resilt = true;
					}
					else
					{
						resilt = false;
					}
					break;
				default:
					break;
			}
		}
		
		return resilt;
	}
		
	/**
	 * True when at least one dbo_DocumentProductScope row references the scope. Only the existence
	 * of a row is checked.
	 */
	private boolean isScopeUsedInOtherDocuments(int productScopeId)
		throws Exception
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		dbQuery.setQueryTemplate("select DocumentProductScopeId " +
				 				 "from dbo_DocumentProductScope dps " +
				 				 "where dps.ProductScopeId = @ProductScopeId ");
		
		dbQuery.addSingleParameter("@ProductScopeId", DbType.Integer, productScopeId);
		
		IDataReader reader = _connector.executeReader(dbQuery);
		
		boolean result = reader.nextResult();
		reader.close();
		return result;
		
	}
	
	/**
	 * Finds a scope stored earlier on the same calendar day for the same client, creator, scope
	 * type, document definition, entity kind, line entity and audited user. Returns null when none
	 * exists. Only the first matching row is read. Lines are loaded after the reader is closed.
	 */
	private ProductScope loadCalculatedScope(ProductScopeType productScopeType, EntityType lineEntity, EntityElement parentEntity)
		throws Exception
	{
		ProductScope result = null;
		Integer productScopeTypeId = productScopeType.getProductScopeTypeId();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		Integer partyRoleId = this.getPartyRoleIdFromDocument(productScopeType.getDocumentRoleTypeId());
		DbParameterSingleValue clientIdParameter = new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer, partyRoleId);
		parameterList.add(clientIdParameter);
		
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		DbParameterSingleValue creatorIdParameter = new DbParameterSingleValue("@CreatorPartyRoleId", DbType.Integer, userId);
		parameterList.add(creatorIdParameter);
		
		DbParameterSingleValue productScopeTypeParameter = new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
		parameterList.add(productScopeTypeParameter);
		
		DbParameterSingleValue documentDefinitionIdParameter = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, getDocumentDefinitionId());
		parameterList.add(documentDefinitionIdParameter);
		
		// AuditedUserId stays null and the entity kind stays 0 when there is no owning entity or
		// it is neither a communication nor a document. They are still bound, so the query then
		// matches only rows stored the same way.
		Integer auditedUserId = null;
		int entityDocumentDefinitionId = 0;
		if(_entityElement != null)
		{
			if(_entityElement instanceof Communication)
			{
				Communication communication = (Communication) _entityElement;
				if(communication.getAuditedCommunicationId() != null)
				{
					auditedUserId = communication.getAuditedUserId();
				}
				
				entityDocumentDefinitionId = EntityType.Communication.getValue();
			}
			else if(_entityElement instanceof Document)
			{
				Document document = (Document) _entityElement;
				if(document.getAuditedDocumentId() != null)
				{
					auditedUserId = document.getAuditedUserId();
				}
				
				entityDocumentDefinitionId = EntityType.DocumentDefinition.getValue();
			}
		}
		
		
		DbParameterSingleValue entityDocumentDefinitionIdParameter = new DbParameterSingleValue("@EntityDocumentDefinitionId", DbType.Integer, entityDocumentDefinitionId);
		parameterList.add(entityDocumentDefinitionIdParameter);
				
		// The query compares date() values, so the time of day never affects the match.
		DbParameterSingleValue dateParameter = new DbParameterSingleValue("@Date", DbType.DateTime, _dateForCreate);
		parameterList.add(dateParameter);
		
		DbParameterSingleValue entityTypeParameter = new DbParameterSingleValue("@LineEntityId", DbType.Integer, lineEntity.getValue());
		parameterList.add(entityTypeParameter);
		
		DbParameterSingleValue auditedUserParameter = new DbParameterSingleValue("@AuditedUserId", DbType.Integer, auditedUserId);
		parameterList.add(auditedUserParameter);
		
		query.setQueryTemplate("select ProductScopeId, CreateDate, CreatorPartyRoleId, " +
							"ClientPartyRoleId, DocumentDefinitionId, ProductsCount, " +
							"CompliantProductsCount, CompliantProductsPercentage, IsCompliant, " +
							"IsMandatory, ProductScopeNarrowingModeId, ProductScopeLogModeId, " +
							"ProductScopeActionId, ProductScopePresentationModeId, LineEntityId, LineEntityElementId, AuditedUserId, " +
							"EntityDocumentDefinitionId, IsReady " +
							"from dbo_ProductScope ps " +
							"where ps.ClientPartyRoleId = @ClientPartyRoleId " +
							"and ps.CreatorPartyRoleId = @CreatorPartyRoleId " +
							"and ps.ProductScopeTypeId = @ProductScopeTypeId " +
							"and ps.DocumentDefinitionId = @DocumentDefinitionId " +
							"and ps.EntityDocumentDefinitionId = @EntityDocumentDefinitionId " +
							"and date(ps.CreateDate) = date(@Date) " +
							"and ps.LineEntityId = @LineEntityId " +
							"and( (ps.AuditedUserId is null and @AuditedUserId is null) " +
							"or (ps.AuditedUserId = @AuditedUserId) ) ");
		
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		int[] indexTable = this.createIndexTable(reader);
		
		if(reader.nextResult())
		{
			result = this.createEntity(reader, indexTable, productScopeType, parentEntity);
			// The row was just read from the database, so it is marked Unchanged to keep it from
			// being written back.
			result.setState(EntityState.Unchanged);
		}
		reader.close();
		
		if(result != null)
		{
			List<ProductScopeLineElement> elements = _scopeLineRepository.findLinesForScope(productScopeType, result.getProductScopeId(), partyRoleId);
			result.addProductsInScopeList(elements);
		}
		
		return result;
	}
			
	/**
	 * A null or empty definition list passes null on instead of an empty id list.
	 */
	private String prepareProductSetQuery(List<ProductScopeDefinition> productScopeDefinitions)
		throws Exception
	{
		List<Integer> productSetList = null;
		
		if(productScopeDefinitions != null && !productScopeDefinitions.isEmpty())
		{
			productSetList = this.getProductSetIdsForProductScopeDefinitions(productScopeDefinitions);
		}
		return this.prepareProductSetQueryForProductSets(productSetList);
	}
	
	/**
	 * Line statistics are saved only in AllPositions log mode. The header counts are reset to zero
	 * compliant of N lines and persisted only when the scope is not merely planned. Compliance is
	 * recomputed later by the statistic updates.
	 */
	private void saveLines(ProductScope scope, List<ProductScopeLineElement> productsList, boolean onlyPlanned)
		throws Exception
	{
		ProductScopeLogMode logMode = scope.getProductScopeLogMode();
		boolean saveStatisticts = logMode.equals(ProductScopeLogMode.AllPositions);
		_scopeLineRepository.saveScopeLines(scope, productsList, saveStatisticts);
    	
    	if(!onlyPlanned && saveStatisticts)
    	{
        	int productsCount = this.calculateElementsInScopeCount(productsList);
        	scope.setProductsCount(productsCount);
        	scope.setIsCompliant(false);
        	scope.setCompliantProductsCount(0);
        	scope.setCompliantProductsPercentage(BigDecimal.ZERO);
        	scope.persist();
    	}
	}
	
	private void saveScopeSource(ProductScope scope, ProductScopeDefinition definition)
		throws Exception
	{
		_scopeSourceRepository.saveScopeSource(scope, definition);
	}
	
	/**
	 * _dateForCreate always comes from the owning entity. _dateForCalculations comes from the
	 * audited document or communication when one is set, otherwise from the entity itself. Both
	 * are left untouched when there is no entity or it is of another type.
	 */
	private void setupDateForCalculations()
		throws Exception
	{
		if(_entityElement != null)
		{
			if(_entityElement instanceof Document)
			{
				_dateForCreate = ((Document)_entityElement).getCreateDate();
				if(((Document)_entityElement).getAuditedDocumentId() != null)
				{
					DocumentRepository documentRepository = this.getDocumentRepository();
					Integer auditedDocumentId = ((Document)_entityElement).getAuditedDocumentId();
					_dateForCalculations = documentRepository.getDocumentCreateDate(auditedDocumentId);
				}
				else
				{
					_dateForCalculations = ((Document)_entityElement).getCreateDate();
					
					Integer communicationId = ((Document)_entityElement).getCommunicationId();
					if(communicationId != null)
					{
						Integer partyRoleId = ((Document)_entityElement).getClientPartySummaryId();
						// Read per client party role. Integer.parseInt throws
						// NumberFormatException when the value is not numeric.
						IAppParameterValue paramValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(21), null, partyRoleId);
						String value = paramValue.getValue();
						boolean initiateDate = value != null && Integer.parseInt(value) == -2910;
						if(initiateDate)
						{
							CommunicationRepository communicationRepository = new CommunicationRepository(null);
							Date dateInitiated = communicationRepository.getCommunicationInitiateDate(communicationId);
							// A communication without an initiate date keeps the document create
							// date.
							if(dateInitiated != null)
							{
								_dateForCalculations = dateInitiated;
							}
						}
					}
				}    			
			}
			else if(_entityElement instanceof Communication)
			{
				_dateForCreate = ((Communication)_entityElement).getDateInitiated();
				if(((Communication)_entityElement).getAuditedCommunicationId() != null)
				{
					// The audited communication is dereferenced without a null check, so it must
					// exist.
					_dateForCalculations = Communication.find(((Communication)_entityElement).getAuditedCommunicationId()).getDateInitiated();
				}
				else
				{
					_dateForCalculations = ((Communication)_entityElement).getDateInitiated();
				}    			
			}
		}			
	}
	
	private void storeProductScopeDefinitions(ProductScope productScope, List<ProductScopeDefinition> definitions)
		throws Exception
	{
		for(ProductScopeDefinition definition : definitions)
		{
			this.saveScopeSource(productScope, definition);
		}
	}
	
	/**
	 * Runs in its own transaction. Any exception rolls back and is rethrown, so the entity state
	 * is set to Unchanged only on a committed write. ProductScopeId is assigned its own value and
	 * identifies the row.
	 */
	private ProductScope updateEntity(ProductScope item) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			int id = item.getProductScopeId();			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();				
			
			query.setQueryTemplate("update dbo_ProductScope " +							
							"set ProductScopeId =  @ProductScopeId, " +
							"CreateDate = @CreateDate, " +
							"CreatorPartyRoleId = @CreatorPartyRoleId, " +
							"ClientPartyRoleId = @ClientPartyRoleId, " +
							"ProductScopeTypeId = @ProductScopeTypeId, " +
							"DocumentDefinitionId = @DocumentDefinitionId, " +		
							"ProductsCount = @ProductsCount, " +
							"CompliantProductsCount = @CompliantProductsCount, " +
							"CompliantProductsPercentage = @CompliantProductsPercentage, " +
							"IsCompliant = @IsCompliant, " +
							"IsMandatory = @IsMandatory, " +
							"ProductScopeNarrowingModeId = @ProductScopeNarrowingModeId, " +
							"ProductScopeLogModeId = @ProductScopeLogModeId, " +
							"ProductScopeActionId = @ProductScopeActionId, " +
							"ProductScopePresentationModeId = @ProductScopePresentationModeId, " +
							"LineEntityId = @LineEntityId, " +
							"LineEntityElementId = @LineEntityElementId, " +
							"AuditedUserId = @AuditedUserId," +
							"EntityDocumentDefinitionId = @EntityDocumentDefinitionId," +
							"IsReady = @IsReady " +
							"where ProductScopeId = @ProductScopeId" 							
							);

			List<DbParameter> parameterList = createParams(item, id);
			
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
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
	 * Touches only scopes with ProductsCount above zero, so the divisions below never see zero.
	 * Multiplying by 100 before dividing keeps whole percentages when both sides are integers. For
	 * example, 2 of 3 lines gives 200 / 3 = 66.
	 */
	private void updatePercentageStatistic(Integer productScopeId) throws LibraryException
	{
		List<DbParameter> parameterList = createParams(productScopeId);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate("update dbo_ProductScope set "+
										"AvailabilityPercentage = ((( select count(Availability) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and Availability = 1 and ActiveOnDocument = 1 ) * 100) / ProductsCount ), " +
										"AddedPercentage = ((( select count(IsAddedToDoc) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAddedToDoc = 1 and ActiveOnDocument = 1) * 100) / ProductsCount), " +
										"AvailableOrAddedPercentage = ((( select count(IsAvailableOrAdded) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAvailableOrAdded = 1 and ActiveOnDocument = 1) * 100) / ProductsCount) " +
								"where ProductScopeId = @ProductScopeId " +
								"and ifnull(ProductsCount,0) > 0");
		query.setParameterList(parameterList);
	    _connector.executeNonQuery(query);
	}
	
	/**
	 * The id list is comma separated text put into the IN clause, for example "4,7,9". Callers
	 * return early on an empty list. Only lines with ActiveOnDocument = 1 are counted.
	 */
	private void updateProductScopeCount(String productScopeIdList)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
		
		String queryText =
				"update dbo_ProductScope " +
				"set " +
				"CompliantProductsCount = (select count(*) from dbo_ProductScopeLine " + 
					"where IsCompliant = 1 and dbo_ProductScope.ProductScopeId = ProductScopeId and ActiveOnDocument = 1), " +				
				"ProductsCount = (select count(*) from dbo_ProductScopeLine " + 
					"where dbo_ProductScope.ProductScopeId = ProductScopeId and ActiveOnDocument = 1) " +
				"where ProductScopeId in (@ProductScopeId)";
		
		queryText = queryText.replace("@ProductScopeId", productScopeIdList);
		
		query.setQueryTemplate(queryText);
		
		_connector.executeNonQuery(query);
	}
		
	/**
	 * Reads the counts that updateProductScopeCount writes, so it must run after it. Casting to
	 * FLOAT avoids integer division, and rounding keeps two decimals: 1 of 3 gives 33.33.
	 * IsCompliant is set only when every counted line is compliant.
	 */
	private void updateProductScopeStatistic(String productScopeIdList)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
		
		String queryText =
				"update dbo_ProductScope " +
				"set " +
				"CompliantProductsPercentage = round(cast(CompliantProductsCount as FLOAT)/cast(ProductsCount AS FLOAT)*100,2), " +
				"IsCompliant = (CompliantProductsCount = ProductsCount) " +
				"where ProductScopeId in (@ProductScopeId)";
				
		queryText = queryText.replace("@ProductScopeId", productScopeIdList);
		
		query.setQueryTemplate(queryText);
				
		this._connector.executeNonQuery(query);
	}
	
	/**
	 * A null or empty scope list is a no-op. Compliance comes from the products on a basic
	 * document, or from the products found available in these scopes otherwise. All three updates
	 * share one transaction.
	 */
	private void updateScopeStatistic(int documentId, List<Integer> productScopeList, boolean isBasicDocument)
			throws Exception
	{
		if(productScopeList == null ||  productScopeList.isEmpty())
		{
			return;
		}
		
		try
		{
			_connector.beginTransaction();
			
			List<Integer> productsList;

			String scopesIdText = CSVUtil.arrayListToString(productScopeList);

			if (isBasicDocument)
			{
				productsList = this._basicDocumentLineRepository.getProductsForDocument(documentId);
			}
			else
			{
				productsList = this._availabilityCheckDocumentLineRepository
						.getAvailableProductsFromScopes(scopesIdText);
			}
			
			String productsIdsText = CSVUtil.arrayListToString(productsList);
			
			// Order matters. Lines are marked compliant first, then counts are taken from those
			// lines, then percentages are taken from those counts.
			this._scopeLineRepository.setCompilantLines(productsIdsText, scopesIdText);
			
			this.updateProductScopeCount(scopesIdText);
			
			this.updateProductScopeStatistic(scopesIdText);
			
			this._connector.commitTransaction();
		}
		catch(LibraryException ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}

	/**
	 * Same flow as updateScopeStatistic, but it matches categories instead of products. The scope
	 * ids are taken from each ProductScope.
	 */
	private void updateScopeWithCategoryStatistic(int documentId, List<ProductScope> productScopeList, boolean isBasicDocument)
			throws Exception
	{
		if(productScopeList == null ||  productScopeList.isEmpty())
		{
			return;
		}
		
		try
		{
			_connector.beginTransaction();
			
			CSVUtilElementCreator<ProductScope, Integer> scopeIdCreator =  new CSVUtilElementCreator<ProductScope, Integer>()
			{
				@Override
				public Integer getValue(ProductScope object)
				{
					return object.getProductScopeId();
				}				
			};
			
			List<Integer> compliantCategories;
			String scopesIdText = CSVUtil.arrayListToString(productScopeList, scopeIdCreator);

			if (isBasicDocument)
			{
				compliantCategories = this._basicDocumentLineRepository.getProductsInCategoriesForDocument(documentId);
			}
			else
			{
				compliantCategories = this._availabilityCheckDocumentLineRepository.getAvailableProductsCategoriesFromScopes(scopesIdText);
			}
			
			String compliantCategoriesText = CSVUtil.arrayListToString(compliantCategories);
			
			this._scopeLineRepository.setCompilantLines(compliantCategoriesText, scopesIdText);
			
			this.updateProductScopeCount(scopesIdText);
			
			this.updateProductScopeStatistic(scopesIdText);
			
			this._connector.commitTransaction();
		}
		catch(LibraryException ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * Returns a new list of the definitions that pass checkDefinition, in their original order. An
	 * empty input gives an empty list. The input list must not be null.
	 */
	private List<ProductScopeDefinition> validateDefinitions(List<ProductScopeDefinition> level, Integer partyRoleId,
			Object context, Integer userId, boolean checkOnlyLeftSide) throws Exception
	{
		List<ProductScopeDefinition> result = new ArrayList<ProductScopeDefinition>();

		for (ProductScopeDefinition definition : level)
		{
			boolean isValid = this.checkDefinition(definition, partyRoleId, context, userId, checkOnlyLeftSide);
			if (isValid)
			{
				result.add(definition);
			}
		}

		return result;
	}
}
