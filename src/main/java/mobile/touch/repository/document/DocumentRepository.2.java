package mobile.touch.repository.document;

import zallatia.common.CSVUtil;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.attribute.AttributeBinaryValueRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.budget.BudgetLogRepository;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentLineRepository;
import mobile.touch.repository.document.inventory.InventoryEntryLogRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.DocumentProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeLineRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;

/**
 * Repository for dbo_Document rows; deleting documents also removes their lines, scopes, party
 * summaries, promotions and budget logs.
 */
public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport{

	/**
	 * The inner join to dbo_DocumentDefinition means a document whose definition row is missing is
	 * not returned. DocumentStereotypeId comes from the definition, not the document.
	 */
	private static final String SelectQuery = "" +
			"select " +
			"	doc.DocumentId, " +
			"	doc.DocumentDefinitionId, " +
			"	doc.StatusId, " +
			"	doc.ProductCatalogId, " +
			"	doc.DocumentNumber, " +
			"	doc.CreatorPartySummaryId, " +
			"	doc.ClientPartySummaryId, " +
			"	doc.SupplierPartySummaryId, " +
			"	doc.Remarks, " +
			"	doc.NetValue, " +
			"	doc.GrossValue, " +
			"	doc.NetValueAfterDiscount, " +
			"	doc.GrossValueAfterDiscount, " +
			"	doc.NetDiscountValue, " +
			"	doc.GrossDiscountValue, " +
			"	doc.CurrencyId, " +
			"	doc.HeaderDiscountPercent, " +
			"	doc.CreateDate, " +
			"	doc.CommunicationId, " +
			"	doc.RelatedAvailabilityDocumentId, " +
			"	doc.IsRelatedToBasicDocument, " +
			"	doc.OwnerPartySummaryId, " +
			"	doc.InventoryTypeId, " +
			"	doc.InventoryEntityId, " +
			"	doc.InventoryEntityElementId, " +
			"	doc.PlannedDispatchDate," +
			"	doc.ConfirmedNetValue," +
			"	doc.ConfirmedGrossValue," +
			"	doc.ConfirmedNetValueAfterDiscount," +
			"	doc.ConfirmedGrossValueAfterDiscount," +
			"	doc.ConfirmationStatusId, " +
			"	doc.ValueInventoryTypeId, " +
			"	doc.RelatedInventoryDocumentId, " +
			"	doc.RelatedValueInventoryDocumentId, " +
			"	doc.ValueInventoryEntityId, " +
			"	doc.ValueInventoryEntityElementId, " +
			"	doc.SettledNetValue, " +
			"	doc.SettledGrossValue, " +
			"	doc.SystemCreateDate,  " +
			"	doc.VarianceStatusId, " +
			"	doc.TotalTimeSpent," +
			"	doc.DerivedFromDocumentId," +
			"	docd.DocumentStereotypeId as DocumentStereotypeId, " +
			"	doc.ConcernsEntityId," +
			"	doc.ConcernsEntityElementId, " +
			"	doc.SalesTaxPolicyId, " +
			"	doc.TaxationRate, " +
			"	doc.Tax," +
			"	doc.ValueInventoryLogState, " +
			"	doc.InventoryLogState," +
			"	doc.AuditedDocumentId, " +
			"	doc.LinkedEntityId, " +
			"	doc.LinkedEntityElementId, " +
			"	doc.DefaultHeaderDiscountPercent, " +
			"	doc.CancelledSettlementGrossValue, " +
			"	doc.CancelledSettlementNetValue,  " +
			"	doc.CancelledGrossValue,  " +
			"	doc.CancelledNetValue,  " +
			"	doc.SettlementLimitationTypeId, " +
			"	doc.SelectedBudgetUseDefinitionId, " +
			"	doc.SelectedBudgetId, " +
			"	doc.LinkedEntityElementLogState, " +
			"	doc.LinkedEntityElementLinesLogState, " +
			"	doc.SplitFromDocumentId, " +
			"	doc.linkedDetailEntityElementId, " +
			"	doc.linkedDetailEntityId, " +
			"	doc.LinkedEntityElementLinesQuantityLogState " +
			"from  " +
			"	dbo_Document doc " +
			"	join dbo_DocumentDefinition docd on doc.DocumentDefinitionId = docd.DocumentDefinitionId " +
			"where " +
			"	DocumentId = @Id";

	private static final String SelectRelatedAvailabilityCheckDocumentIdQuery = "SELECT RelatedAvailabilityDocumentId FROM dbo_Document WHERE DocumentId = @DocumentId ";

	/**
	 * limit 1 returns one basic document even when several point at the same availability
	 * document; use SelectRelatedBasicDocumentIdsQuery for all of them.
	 */
	private static final String SelectRelatedBasicDocumentDefinitionIdQuery = "SELECT DocumentDefinitionId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId limit 1";

	private static final String SelectRelatedBasicDocumentIdQuery = "SELECT DocumentId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId limit 1";

	private static final String SelectRelatedBasicDocumentIdsQuery = "SELECT DocumentId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId ";

	private static final String SelectSplitDocumentQuery = "select 1 from dbo_Document where SplitFromDocumentId = @DocumentId";

	/**
	 * Returns the target status mapped from a source status between two workflow definitions;
	 * limit 1 keeps only the first match, and no row means no mapping.
	 */
	private static final String SelectStatusFromDependecyQuery = "select "
			+ "	TargetStatusId from dbo_StatusWorkflowDependenceElement "
			+ "where "
			+ "	StatusWorkflowDependenceDefinitionId = 2"
			+ "	and StatusWorkflowDependenceTypeId = 1 "
			+ "	and SourceStatusWorkflowDefinitionId = @SourceStatusWorkflowDefinitionId "
			+ "	and SourceStatusId = @SourceStatusId "
			+ "	and TargetStatusWorkflowDefinitionId = @TargetStatusWorkflowDefinitionId limit 1";
	
	private static final String SelectStatusWorkflowDefinition = "select docd.StatusWorkflowDefinitionId from dbo_DocumentDefinition docd where docd.DocumentDefinitionId = @DocumentDefinitionId";

	private static final String SelectValueInventoryEntityElementQuery = "select ValueInventoryEntityElementId from dbo_Document where DocumentId = @DocumentId";

	private static final String TableName = "dbo_Document";

	/**
	 * ifnull turns a stored NULL into 0 before adding, so the first print stores 1 instead of
	 * leaving NULL (NULL + 1 stays NULL in SQL).
	 */
	private static final String UpdatePrintsCountQuery = "update dbo_Document set PrintsCount = ifnull(PrintsCount,0)+1 where DocumentId = @DocumentId";
	
    /**
     * PrintsCount, the Confirmed* values, ConfirmationStatusId, SettlementLimitationTypeId and the
     * linkedDetail* ids are read but never written here, so saving a document keeps their stored
     * values.
     */
    private static final String UpdateQuery = ""
    		+ "update dbo_Document set "
    		+ "DocumentDefinitionId = @DocumentDefinitionId, "
    		+ "StatusId = @StatusId, "
    		+ "ProductCatalogId = @ProductCatalogId, "
    		+ "DocumentNumber = @DocumentNumber, "
    		+ "CreatorPartySummaryId = @CreatorPartySummaryId, "
    		+ "ClientPartySummaryId = @ClientPartySummaryId, "
    		+ "SupplierPartySummaryId = @SupplierPartySummaryId, "
    		+ "Remarks = @Remarks, "
    		+ "NetValue = @NetValue, "
    		+ "GrossValue = @GrossValue, "
    		+ "NetValueAfterDiscount = @NetValueAfterDiscount, "
    		+ "GrossValueAfterDiscount = @GrossValueAfterDiscount, "
    		+ "NetDiscountValue = @NetDiscountValue, "
    		+ "GrossDiscountValue = @GrossDiscountValue, "
    		+ "CurrencyId = @CurrencyId, "
    		+ "HeaderDiscountPercent = @HeaderDiscountPercent, "
    		+ "CreateDate = @CreateDate, "
    		+ "CommunicationId = @CommunicationId,"
    		+ "RelatedAvailabilityDocumentId = @RelatedAvailabilityDocumentId, "
    		+ "IsRelatedToBasicDocument = @IsRelatedToBasicDocument, "
    		+ "OwnerPartySummaryId = @OwnerPartySummaryId, "
    		+ "InventoryTypeId = @InventoryTypeId, "
    		
    		+ "InventoryEntityId = @InventoryEntityId, "
    		+ "InventoryEntityElementId = @InventoryEntityElementId, "
    		+ "PlannedDispatchDate = @PlannedDispatchDate, "
    		+ "ValueInventoryTypeId = @ValueInventoryTypeId, "
    		+ "RelatedInventoryDocumentId = @RelatedInventoryDocumentId, "
    		+ "RelatedValueInventoryDocumentId = @RelatedValueInventoryDocumentId, "
    		+ "ValueInventoryEntityId = @ValueInventoryEntityId, "
    		+ "ValueInventoryEntityElementId = @ValueInventoryEntityElementId, "
    		+ "SettledNetValue = @SettledNetValue, "
    		+ "SettledGrossValue = @SettledGrossValue, "
    		+ "SystemCreateDate = @SystemCreateDate, "
    		+ "VarianceStatusId = @VarianceStatusId, "	
			+ "TotalTimeSpent = @TotalTimeSpent, "
			+ "DerivedFromDocumentId = @DerivedFromDocumentId,"
			+ "ConcernsEntityId = @ConcernsEntityId,"
            + "ConcernsEntityElementId = @ConcernsEntityElementId, "
            + "SalesTaxPolicyId = @SalesTaxPolicyId, "
            + "TaxationRate = @TaxationRate, "
            + "Tax = @Tax, "
            + "ValueInventoryLogState = @ValueInventoryLogState, "
            + "InventoryLogState = @InventoryLogState, "
            + "AuditedDocumentId = @AuditedDocumentId, " +
            "LinkedEntityId = @LinkedEntityId, " +
            "LinkedEntityElementId = @LinkedEntityElementId, "+
            "DefaultHeaderDiscountPercent = @DefaultHeaderDiscountPercent, " +
	        "CancelledSettlementGrossValue = @CancelledSettlementGrossValue, "+
	        "CancelledSettlementNetValue = @CancelledSettlementNetValue, "+
	
	        "CancelledGrossValue = @CancelledGrossValue, "+
	        "CancelledNetValue = @CancelledNetValue, "+
            "SelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, " +
            "SelectedBudgetId = @SelectedBudgetId, " +
            "LinkedEntityElementLogState = @LinkedEntityElementLogState, " +
            "LinkedEntityElementLinesLogState = @LinkedEntityElementLinesLogState, " +
            "SplitFromDocumentId = @SplitFromDocumentId, " +
            "LinkedEntityElementLinesQuantityLogState = @LinkedEntityElementLinesQuantityLogState "
    		+ "where "
    		+ "DocumentId = @DocumentId"
		;

    /**
     * Writes only TotalTimeSpent, leaving every other column untouched.
     */
    private static final String UpdateTimeSpentQuery = "update dbo_Document set TotalTimeSpent = @TotalTimeSpent where DocumentId = @DocumentId";
	
	/**
	 * Entity type value computed once for the class.
	 */
	private static final int DocumentEntityId = EntityType.Document.getValue();
	
	protected InventoryEntryRepository _inventoryEntryRepository;
	
	/**
	 * Created on the first clearTempScopeLines call and reused afterwards.
	 */
	protected ProductScopeLineRepository _productScopeLineRepository; //Inicjalizowane leniwie.
	
	/**
	 * These helper repositories are created with each instance, unlike the lazily created line
	 * repository above.
	 */
	protected final AddressCollectionRepository _addressCollectionRepository = new AddressCollectionRepository(null);
	protected final AttributeBinaryValueRepository _attributeBinaryValueRepository = new AttributeBinaryValueRepository(null);
	protected final DocumentPartySummaryRepository _documentPartySummaryRepository = new DocumentPartySummaryRepository(null);
	protected final DocumentProductScopeRepository _documentProductScopeRepository = new DocumentProductScopeRepository();
	protected final InventoryEntryLogRepository _inventoryEntryLogRepository = new InventoryEntryLogRepository(null);
	
	protected final PartySummaryRepository _partySummaryRepository = new PartySummaryRepository();
	
	protected final ProductScopeRepository _productScopeRepository = new ProductScopeRepository(null);
	
	protected final SignatureCollectionRepository _signatureCollectionRepository = new SignatureCollectionRepository(null);

	/**
	 * Protected, so only subclasses or classes in this package can create instances.
	 */
	protected DocumentRepository(RepositoryIdentity identity)
			throws Exception {
		super(identity);
	}
	
	/**
	 * Wyczyszczenie zawartości dokumentu (wraz z zakresami produktów).
	 * @param document
	 * @param documentId
	 */
	public void clearDocumentContent(Document document, Integer documentId) throws Exception {
		// Scopes are removed first because their ids come from the loaded document's lists; the
		// id-based overload cannot find them.
		this.deleteScopes(document);
        clearDocumentContent(documentId);
	}
	
	/**
	 * Wyczyszczenie zawartości dokumentu.
	 * @param documentId
	 */
	public void clearDocumentContent(Integer documentId) throws Exception {
		
		// Passing null gets past the empty-string guard, so the call always reaches the line
		// repository.
		this.clearTempScopeLines(null);
		
		List<Integer> documentIds = new ArrayList<Integer>();
		documentIds.add(documentId);
		
		//Usunięcie wpisów z tabel asocjancyjnych do zestawów cech dokumentu oraz wartości atrybutów dokumentu.
	    this._attributeBinaryValueRepository.deleteCollection(EntityType.Document.getValue(), documentIds);
		
		// Attribute values are removed after binary values for the same document id list.
		final AttributeValueRepository attributeValueRepository =getAttributeValueRepository();
		attributeValueRepository.deleteCollection(EntityType.Document.getValue(), documentIds);
        
        //Sales promotion
        final SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
        salesPromotionRepository.deleteForDocuments(documentIds);

		//Budget
		BudgetLogRepository budgetLogRepository = new BudgetLogRepository(null);
		// Budget logs are removed for this document as a fact of the document entity type.
		budgetLogRepository.deleteBudgetLogsForFact(EntityType.Document.getValue(),documentId);
	}
	
	
	/**
	 * Usunięcie tymczasowych linii zakresów produktów.
	 * @param productScopeIdsString
	 */
	public void clearTempScopeLines (String productScopeIdsString ) throws Exception{
		//Pusty napis - nie ma czego czyścić.
		if(productScopeIdsString != null && productScopeIdsString.isEmpty()){
			return;
		}
		
		// First use creates the repository; later calls reuse the same instance.
		if(this._productScopeLineRepository == null){
			this._productScopeLineRepository = new ProductScopeLineRepository(null);
		}
		this._productScopeLineRepository.clearTempScopeLines(productScopeIdsString);
	}

    @Override
    public void deleteCollection(List<Integer> idsCollection) throws Exception {
        // Built once and reused, both for the delete statement and for the line repositories,
        // which take ids as text.
        final String elementCollectionText = CSVUtil.arrayListToString(idsCollection);
        try {
            final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            // The ids go into the statement as text because one bound parameter cannot hold a
            // whole IN list.
            final String queryTemplate = "delete from dbo_Document where DocumentId in (@DocumentIdCollection)".replace(
                    "@DocumentIdCollection", elementCollectionText);
            
            query.setQueryTemplate(queryTemplate);
            
            //Start transakcji
            this._connector.beginTransaction();
            
            this._connector.executeNonQuery(query);
                 
            //basic document lines
            final BasicDocumentLineRepository basicDocumentLineRepository = 
            		(BasicDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocumentLine.getValue());
            
            // Basic and availability check lines are removed by the same id text as the headers.
            basicDocumentLineRepository.deleteLineCollection(elementCollectionText);
            
            this._inventoryEntryLogRepository.deleteInventoryCorrectionsForDocuments(elementCollectionText);
             
            //Czyścimy scopy
            this.deleteScopesForDocuments(idsCollection);
            // Party summaries and their document links are removed by the id list, not by the CSV
            // text.
            this._partySummaryRepository.deletePartySummaryForDocuments(idsCollection);
            //partySummaryLink
            this.deleteDocumentPartySummaryForDocuments(idsCollection);
            
            //availability check document lines
            final AvailabilityCheckDocumentLineRepository availabilityCheckDocumentLineRepository = 
             		(AvailabilityCheckDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocumentLine.getValue());
             
            availabilityCheckDocumentLineRepository.deleteLineCollection(elementCollectionText);
             
            //Sales promotion
            final SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
            salesPromotionRepository.deleteForDocuments(idsCollection);

            BudgetLogRepository budgetLogRepository = new BudgetLogRepository(null);
            // Removes the budget logs for all deleted documents in one call, inside the same
            // transaction.
            budgetLogRepository.deleteBudgetLogsForFacts(EntityType.Document.getValue(),idsCollection);
			
            //Commit transakcji
            this._connector.commitTransaction();
            
        } catch (Exception e) {
        	// Rolls back all deletes made so far, then rethrows so the caller still sees the
        	// original exception.
        	this._connector.rollbackTransaction();
            throw e;
        }
    }
    
    /**
     * Wraps one id in a list because scope deletion works on collections.
     */
    public void deleteDocumentScopes(final Integer documentId) throws Exception {
    	List<Integer> documentIds = new ArrayList<Integer>(1);
        documentIds.add(documentId);

        deleteScopesForDocuments(documentIds);
    }

    /**
     * Usunięcie zakresów produktów (również z kategoriami) dokumentu.
     * @param document
     */
    public void deleteScopes(final Document document) throws Exception {
        List<Integer> productScopeIds = new ArrayList<Integer>();

        // A null list is skipped; ids from both lists are collected without removing duplicates.
        List<ProductScope> scopes = document.getProductScopeList();
        if (scopes != null) {
            for (ProductScope scope : scopes) {
                Integer productScopeId = scope.getProductScopeId();
                productScopeIds.add(productScopeId);
            }
        }

        List<ProductScope> scopesWithCategory = document.getProductScopeWithCategoryList();
        if (scopesWithCategory != null) {
            for (ProductScope scope : scopesWithCategory) {
                Integer productScopeId = scope.getProductScopeId();
                productScopeIds.add(productScopeId);
            }
        }

        // With no scopes in either list nothing is deleted, not even the document-to-scope links.
        if (!productScopeIds.isEmpty()) {
            // A single-element list, because the link repository takes a collection of document
            // ids.
            List<Integer> documentList = new ArrayList<Integer>(1);
            documentList.add(document.getDocumentId());
            // Links are removed before the scopes they point to.
            this._documentProductScopeRepository.deleteDocumentsScopes(documentList);
            this._productScopeRepository.deleteScopes(productScopeIds);
        }
    }
    
    /**
     * Sprawdzenie czy dokument był splitowany
     * 
     * @return true, jeśli istnieje dokument wydzielony z danego dokumentu
     */
    public boolean documentWasSplit(final Integer documentId) throws LibraryException {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue documentDefinitionIdParam = this.createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentDefinitionIdParam);
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectSplitDocumentQuery);
        query.setParameterList(parameterList);
        
        Object result;
        result = this._connector.executeScalar(query);
        
        // Any row with SplitFromDocumentId equal to this id gives a non-null scalar, which counts
        // as split.
        return result != null;     
    }
}
