package mobile.touch.repository.document;

import android.support.annotation.NonNull;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.CSVUtilElementCreator;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentEvent;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.document.inventory.InventoryEntryLogRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.DocumentProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.BudgetManager;

/**
 * Repository for documents. It keeps helper repositories for party summaries, product scopes and
 * inventory logs, which are used when a document and its related rows are saved.
 */
public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
    //region Fields

    /** InventoryEntryRepository initialized only if needed.*/
    protected InventoryEntryRepository _inventoryEntryRepository;
    protected final DocumentProductScopeRepository _documentProductScopeRepository = new DocumentProductScopeRepository();
    protected final InventoryEntryLogRepository _inventoryEntryLogRepository = new InventoryEntryLogRepository(null);
    protected final PartySummaryRepository _partySummaryRepository = new PartySummaryRepository();
    protected final ProductScopeRepository _productScopeRepository = new ProductScopeRepository(null);

    //endregion

    //region Methods

    /**
     * Create parameters list.
     * @param item            Document
     * @param id              key
     * @param creatorPartySummaryId
     * @param clientPartySummaryId
     * @param supplierPartySummaryId
     * @param ownerPartySummaryId
     * @return List Db Parameters
     */
    private List<DbParameter> createParams(Document item, Integer id,
                                          Integer creatorPartySummaryId,
                                          Integer clientPartySummaryId,
                                          Integer supplierPartySummaryId,
                                          Integer ownerPartySummaryId)
    {
        //Create parameters list.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        /* Document Id */
        DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, id);
        parameterList.add(identifier);

        //Document definition id.
        DbParameterSingleValue documentDefinitionId =
                this.createParameter("@DocumentDefinitionId", DbType.Integer, item.getDocumentDefinitionId());
        parameterList.add(documentDefinitionId);

        //Status id.
        DbParameterSingleValue statusId = this.createParameter("@StatusId", DbType.Integer, item.getStatusId());
        parameterList.add(statusId);

        //Product catalog id.
        DbParameterSingleValue productCatalogId = this.createParameter("@ProductCatalogId", DbType.Integer, item.getProductCatalogId());
        parameterList.add(productCatalogId);

        //Document number.
        DbParameterSingleValue documentNumber = this.createParameter("@DocumentNumber", DbType.Text, item.getDocumentNumber());
        parameterList.add(documentNumber);

        //Creator party summary id.
        DbParameterSingleValue creatorPartySummaryIdParam = this.createParameter("@CreatorPartySummaryId", DbType.Integer, creatorPartySummaryId);
        parameterList.add(creatorPartySummaryIdParam);

        //Client party summary id.
        DbParameterSingleValue clientPartySummaryIdParam = this.createParameter("@ClientPartySummaryId", DbType.Integer, clientPartySummaryId);
        parameterList.add(clientPartySummaryIdParam);

        //Supplier party summary id.
        DbParameterSingleValue supplierPartySummaryIdParam = this.createParameter("@SupplierPartySummaryId", DbType.Integer, supplierPartySummaryId);
        parameterList.add(supplierPartySummaryIdParam);

        //Remarks.
        DbParameterSingleValue remarks = this.createParameter("@Remarks", DbType.Text, item.getRemarks());
        parameterList.add(remarks);

        // Value parameters.
        this.createParamsForValues(item, parameterList);

        //Currency id.
        DbParameterSingleValue currencyId = this.createParameter("@CurrencyId", DbType.Integer, item.getCurrencyId());
        parameterList.add(currencyId);

        //Communication id.
        DbParameterSingleValue communicationId = this.createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
        parameterList.add(communicationId);

        //Create date.
        DbParameterSingleValue createDate = this.createParameter("@CreateDate", DbType.DateTime, item.getCreateDate());
        parameterList.add(createDate);

        //Related availability document id.
        DbParameterSingleValue relatedAvailabilityDocumentId = this.createParameter("@RelatedAvailabilityDocumentId", DbType.Integer, item.getRelatedAvailabilityDocumentId());
        parameterList.add(relatedAvailabilityDocumentId);

        //Is related to basic document.
        DbParameterSingleValue isRelatedToBasicDocument = this.createParameter("@IsRelatedToBasicDocument", DbType.Boolean, item.getIsRelatedToBasicDocument());
        parameterList.add(isRelatedToBasicDocument);

        //Owner party summary id.
        DbParameterSingleValue ownerPartySummaryIdParam = this.createParameter("@OwnerPartySummaryId", DbType.Integer, ownerPartySummaryId);
        parameterList.add(ownerPartySummaryIdParam);

        //Inventory type id.
        DbParameterSingleValue inventoryTypeIdParam = this.createParameter("@InventoryTypeId", DbType.Integer, item.getInventoryTypeId());
        parameterList.add(inventoryTypeIdParam);

        //Inventory entity id.
        DbParameterSingleValue inventoryEntityIdParam = this.createParameter("@InventoryEntityId", DbType.Integer, item.getInventoryEntityId());
        parameterList.add(inventoryEntityIdParam);

        //Inventory entity element id.
        DbParameterSingleValue inventoryEntityElementIdParam = this.createParameter("@InventoryEntityElementId", DbType.Integer, item.getInventoryEntityElementId());
        parameterList.add(inventoryEntityElementIdParam);

        //Planned dispatch date DateTime
        DbParameterSingleValue plannedDispatchDateParam = this.createParameter("@PlannedDispatchDate", DbType.DateTime, item.getPlannedDispatchDate());
        parameterList.add(plannedDispatchDateParam);

        //Value inventory type id.
        DbParameterSingleValue valueInventoryTypeIdParam = this.createParameter("@ValueInventoryTypeId", DbType.Integer, item.getValueInventoryTypeId());
        parameterList.add(valueInventoryTypeIdParam);

        //Related inventory document id.
        DbParameterSingleValue relatedInventoryDocumentIdParam = this.createParameter("@RelatedInventoryDocumentId", DbType.Integer, item.getRelatedInventoryDocumentId());
        parameterList.add(relatedInventoryDocumentIdParam);

        //Related value inventory document id.
        DbParameterSingleValue relatedValueInventoryDocumentIdParam = this.createParameter("@RelatedValueInventoryDocumentId", DbType.Integer, item.getRelatedValueInventoryDocumentId());
        parameterList.add(relatedValueInventoryDocumentIdParam);

        //Value inventory entity id.
        DbParameterSingleValue valueInventoryEntityIdParam = this.createParameter("@ValueInventoryEntityId", DbType.Integer, item.getValueInventoryEntityId());
        parameterList.add(valueInventoryEntityIdParam);

        //Value inventory entity element id.
        DbParameterSingleValue valueInventoryEntityElementIdParam = this.createParameter("@ValueInventoryEntityElementId", DbType.Integer, item.getValueInventoryEntityElementId());
        parameterList.add(valueInventoryEntityElementIdParam);

        //Settled net value.
        DbParameterSingleValue settledNetValueIdParam = this.createParameter("@SettledNetValue", DbType.Text, item.getSettledNetValue());
        parameterList.add(settledNetValueIdParam);

        //Settled gross value.
        DbParameterSingleValue settledGrossValueIdParam = this.createParameter("@SettledGrossValue", DbType.Text, item.getSettledGrossValue());
        parameterList.add(settledGrossValueIdParam);

        //SystemCreateDate.
        DbParameterSingleValue systemCreateDateParam = this.createParameter("@SystemCreateDate", DbType.DateTime, item.getSystemCreateDate());
        parameterList.add(systemCreateDateParam);

        //Variance status id.
        DbParameterSingleValue varianceStatusId = this.createParameter("@VarianceStatusId", DbType.Integer, item.getVarianceStatusId());
        parameterList.add(varianceStatusId);

        //TotalTimeSpent.
        DbParameterSingleValue totalTimeSpentParam = this.createParameter("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());
        parameterList.add(totalTimeSpentParam);

        //Derived from document id.
        DbParameterSingleValue derivedFromDocumentIdParam = this.createParameter("@DerivedFromDocumentId", DbType.Integer, item.getDerivedFromDocumentId());
        parameterList.add(derivedFromDocumentIdParam);

        //Concerns entity id.
        DbParameterSingleValue concernsEntityIdParam = this.createParameter("@ConcernsEntityId", DbType.Integer, item.getConcernsEntityId());
        parameterList.add(concernsEntityIdParam);

        //Concerns entity element id.
        DbParameterSingleValue concernsEntityElementIdParam = this.createParameter("@ConcernsEntityElementId", DbType.Integer, item.getConcernsEntityElementId());
        parameterList.add(concernsEntityElementIdParam);

        //Value inventory log state.
        DbParameterSingleValue valueInventoryLogStateParam = this.createParameter("@ValueInventoryLogState", DbType.Integer, item.getValueInventoryLogState());
        parameterList.add(valueInventoryLogStateParam);

        //Inventory log state.
        DbParameterSingleValue inventoryLogStateParam = this.createParameter("@InventoryLogState", DbType.Integer, item.getInventoryLogState());
        parameterList.add(inventoryLogStateParam);

        //Audited document id.
        DbParameterSingleValue auditedDocumentIdParam = this.createParameter("@AuditedDocumentId", DbType.Integer, item.getAuditedDocumentId());
        parameterList.add(auditedDocumentIdParam);

        //Linked entity id.
        DbParameterSingleValue linkedEntityIdParam = this.createParameter("@LinkedEntityId", DbType.Integer, item.getLinkedEntityId());
        parameterList.add(linkedEntityIdParam);

        //Linked entity element Id.
        DbParameterSingleValue linkedEntityElementIdParam = this.createParameter("@LinkedEntityElementId", DbType.Integer, item.getLinkedEntityElementId());
        parameterList.add(linkedEntityElementIdParam);

        //Default header discount percent.
        DbParameterSingleValue defaultHeaderDiscountPercentParam = this.createParameter("@DefaultHeaderDiscountPercent", DbType.Text, item.getDefaultHeaderDiscountPercent());
        parameterList.add(defaultHeaderDiscountPercentParam);

        //Cancelled settlement gross value.
        DbParameterSingleValue cancelledSettlementGrossValueParam = this.createParameter("@CancelledSettlementGrossValue", DbType.Text, item.getCancelledSettlementGrossValue());
        parameterList.add(cancelledSettlementGrossValueParam);

        //Cancelled settlement net value.
        DbParameterSingleValue cancelledSettlementNetValueParam = this.createParameter("@CancelledSettlementNetValue", DbType.Text, item.getCancelledSettlementNetValue());
        parameterList.add(cancelledSettlementNetValueParam);

        //Cancelled gross value.
        DbParameterSingleValue cancelledGrossValueParam = this.createParameter("@CancelledGrossValue", DbType.Real2, item.getCancelledGrossValue());
        parameterList.add(cancelledGrossValueParam);

        //Cancelled net value.
        DbParameterSingleValue cancelledNetValueParam = this.createParameter("@CancelledNetValue", DbType.Real2, item.getCancelledNetValue());
        parameterList.add(cancelledNetValueParam);

        //Selected budget use definition id.
        DbParameterSingleValue selectedBudgetUseDefinitionId = this.createParameter("@SelectedBudgetUseDefinitionId", DbType.Integer, item.getSelectedBudgetUseDefinitionId());
        parameterList.add(selectedBudgetUseDefinitionId);

        //Selected budget id.
        DbParameterSingleValue selectedBudgetId = this.createParameter("@SelectedBudgetId", DbType.Integer, item.isAnyProductDimensionForSelectedBudget() ? null : item.getSelectedBudgetId());
        parameterList.add(selectedBudgetId);

        //Linked entity element log state.
        DbParameterSingleValue linkedEntityElementLogState = this.createParameter("@LinkedEntityElementLogState", DbType.Integer, item.getLinkedEntityElementLogState());
        parameterList.add(linkedEntityElementLogState);

        //Linked entity element lines log state.
        DbParameterSingleValue linkedEntityElementLinesLogState = this.createParameter("@LinkedEntityElementLinesLogState", DbType.Integer, item.getLinkedEntityElementLinesLogState());
        parameterList.add(linkedEntityElementLinesLogState);

        //Document Id from which document was split.
        DbParameterSingleValue splitFromDocumentId = this.createParameter("@SplitFromDocumentId", DbType.Integer, item.getSplitFromDocumentId());
        parameterList.add(splitFromDocumentId);

        //Linked detail entity element id.
        DbParameterSingleValue linkedDetailEntityElementId = this.createParameter("@LinkedDetailEntityElementId", DbType.Integer, item.getLinkedDetailEntityElementId());
        parameterList.add(linkedDetailEntityElementId);

        //Linked detail entity id.
        DbParameterSingleValue linkedDetailEntityId = this.createParameter("@LinkedDetailEntityId", DbType.Integer, item.getLinkedDetailEntityId());
        parameterList.add(linkedDetailEntityId);

        DbParameterSingleValue linkedEntityElementLinesQuantityLogState = this.createParameter("@LinkedEntityElementLinesQuantityLogState", DbType.Integer,
                item.getLinkedEntityElementLinesQuantityLogState());

        parameterList.add(linkedEntityElementLinesQuantityLogState);

        return parameterList;
    }

    /**
     * Returns the party summary id to store on the document, or null when partyRoleId is null. In
     * that case nothing is read or written.
     */
    private Integer createPartyRoleSummaryId(Integer partyRoleId, int entityId, int entityElementId, int documentRoleType, boolean isOwner)
            throws Exception
    {
        Integer result = null;

        if (partyRoleId != null)
        {
            Integer partySummaryId = null;

            // For an owner the existing document summary is never looked up. partySummaryId stays
            // null, so every owner call creates a new PartySummary and a new DocumentPartySummary
            // row.
            if (!isOwner)
            {
                partySummaryId = this._partySummaryRepository.getPartyDocumentSummaryId(entityId, entityElementId, documentRoleType);
            }

            // Get address coordinates.
            Integer addressGeoId = this._partySummaryRepository.getPartyAddressGeoId(partyRoleId);

            // With no existing summary for this entity, element and role, both the PartySummary
            // and its document link are created. Otherwise the existing summary is refreshed with
            // the current party role and address geo id, and no new link is added.
            if (partySummaryId == null)
            {
                // Create PartySummary.
                partySummaryId = this._partySummaryRepository.createPartySummaryId(partyRoleId, addressGeoId);
                // Create DocumentPartySummary.
                this._partySummaryRepository.createPartyDocumentSummary(partySummaryId, entityId, entityElementId, documentRoleType);
            }
            else
            {
                //update PartySummary.
                this._partySummaryRepository.updatePartySummaryId(partyRoleId, partySummaryId, addressGeoId);
            }

            result = partySummaryId;
        }

        return result;
    }

    /**
     * Wraps one id in a list so the bulk delete can be reused. A null id deletes nothing.
     */
    private void deleteDocumentPartySummaryForDocument(Integer documentId)
            throws Exception
    {
        if (documentId != null)
        {
            List<Integer> documentIdsList = new ArrayList<Integer>(1);
            documentIdsList.add(documentId);

            this.deleteDocumentPartySummaryForDocuments(documentIdsList);
        }
    }

    private void deleteDocumentPartySummaryForDocuments(List<Integer> documentsIds)
            throws Exception
    {
        // A null or empty list returns before any SQL is built, so the statement never runs with
        // an empty IN ().
        if (documentsIds != null && (!documentsIds.isEmpty()))
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            String documentIdText = CSVUtil.arrayListToString(documentsIds);

            // Note: IN (@DocumentIds) will not work - one parameter will grouped with multiple values.
            String queryText =  "DELETE FROM " +
                                "\tdbo_DocumentPartySummary " +
                                "WHERE " +
                                "\tEntityElementId IN (@DocumentIds) AND EntityId = 114";

            // The ids are written into the query text rather than bound, because a single bound
            // parameter would be treated as one value and not as a list. The text comes from a
            // List of Integer, so it holds only numbers joined by CSVUtil.
            queryText = queryText.replace("@DocumentIds", documentIdText);
            query.setQueryTemplate(queryText);
            // This list stays empty, since every value this statement needs is already in the
            // query text.
            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);
        }
    }

    private void deleteScopesForDocuments(List<Integer> documentIds)
        throws Exception
    {
        // Load scopeIds.
        List<Integer> scopeIdsList = this._documentProductScopeRepository.getScopesForDocuments(documentIds);

        // If the documents have no scopes, nothing is deleted, including the document-scope links.
        // The links are removed before the scopes they point to.
        if (scopeIdsList != null && (!scopeIdsList.isEmpty()))
        {
            //1. Delete entities relations.
            this._documentProductScopeRepository.deleteDocumentsScopes(documentIds);

            //2. Delete scopes.
            this._productScopeRepository.deleteScopes(scopeIdsList);
        }
    }

    /**
     * Maps the row's DocumentStereotypeId column to a DocumentStereotype.
     */
    private DocumentStereotype findStereotype(IDataReader reader)
    {
        int documentStereotypeIdIdx = reader.getOrdinal("DocumentStereotypeId");
        Integer documentStereotypeId = reader.getInt32(documentStereotypeIdIdx);
        DocumentStereotype type = DocumentStereotype.getType(documentStereotypeId);
        return type;
    }

    /**
     * before persisting this document Generate RelatedInventoryDocument and RelatedValueInventoryDocument if necessary.
     */
    private void generateRelatedAndDerivedDocumentsIfNeeded(@NonNull Document document) throws Exception {
        // Related inventory and value inventory documents are generated before derived documents,
        // so the derived document factory sees them on the document.
        if (document.makeSureToGenerateRelatedInventoryDocument()) {
            document.generateRelatedInventoryDocument();
        }
        if (document.makeSureToGenerateRelatedValueInventoryDocument()) {
            document.generateRelatedValueInventoryDocument();
        }
        DerivedDocumentFactory derivedDocumentFactory = DerivedDocumentFactory.getDerivedDocumentFactory(document);
        DerivedDocumentCollection derivedDocumentCollection = derivedDocumentFactory.generateDerivedDocuments(document);

        List<Document> derivedDocuments = derivedDocumentCollection.getDocumentsToPersist();

        // Derived documents are persisted here, before the document that produced them is saved.
        for (Document derivedDocument : derivedDocuments) {
            derivedDocument.persist();
        }
        // The collection is kept on the document even when it has nothing to persist.
        document.setDerivedDocumentCollection(derivedDocumentCollection);
    }
    /**
     * Get InventoryEntityElementId for a document
     */
    private Integer getInventoryEntityElement(Integer documentId, boolean isValueInventory) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@DocumentId");
        partySummaryIdParam.setType(DbType.Integer);
        partySummaryIdParam.addValue(documentId);
        parameterList.add(partySummaryIdParam);

        // The flag picks the column: ValueInventoryEntityElementId for value inventory,
        // InventoryEntityElementId otherwise.
        query.setQueryTemplate(isValueInventory ? "select ValueInventoryEntityElementId from dbo_Document where DocumentId = @DocumentId" : "select InventoryEntityElementId from dbo_Document where DocumentId = @DocumentId");
        query.setParameterList(parameterList);

        Integer result = null;
        Object scalar = this._connector.executeScalar(query);

        // A missing row or a NULL column gives null. Any other value is expected to be an Integer
        // for the cast.
        if (scalar != null) {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Get limit photo hour from parameter.
     *
     * @param documentDefinitionId DocurentDefinitionId
     * @param clientPartyRoleId Client party role id associated with matrix parameter.
     * @return Parameter value.
     */
    private Integer getLimitPhotoHour(int documentDefinitionId, Integer clientPartyRoleId) throws Exception {
        Integer hour = null;

        // The parameter is looked up for this document definition and client party role. The
        // result stays null when the parameter is absent or has no value.
        IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(203), Integer.valueOf(documentDefinitionId), clientPartyRoleId);
        if (appParamValue != null && appParamValue.hasValue()) {
            hour = Integer.valueOf(appParamValue.getValue());
        }

        return hour;
    }

    /**
     * Returns the party summary id linked to this party role, entity, element and role type.
     */
    private Integer getPartySummaryId(Integer partyRoleId, int entityId, int entityElementId, int documentRoleTypeId) throws LibraryException {

        Integer result = this._partySummaryRepository.getPartySummaryId(partyRoleId, entityId, entityElementId, documentRoleTypeId);

        return result;
    }


    /**
     * Create string with product scope ids separated by comma.
     * @param item documet.
     * @return product scope ids string.
     */
    private String getProductScopeIdsString(Document item)
    {
        // Returns an empty string, not null, when the document has no product scopes.
        String productScopeIdsString = "";

        List<ProductScope> productScopeList = item.getProductScopeList();

        if (productScopeList != null && (!productScopeList.isEmpty()))
        {
            // Each scope contributes its ProductScopeId. For example, scopes 4 and 9 give "4,9".
            productScopeIdsString = CSVUtil.arrayListToString(
                                        productScopeList,
                                        new CSVUtilElementCreator<ProductScope, Integer>()
                                        {
                                            @Override
                                            public Integer getValue(ProductScope object)
                                            {
                                                return object.getProductScopeId();
                                            }
                                        });
        }

        return productScopeIdsString;
    }

    /**
     * Insert document execution.
     * @throws Exception
     */
    private void insertDocumentExecution(Document item)
            throws Exception
    {
        // An execution is inserted only for documents tied to a communication task, and then only
        // when the status changed or no log for the fact exists yet. This avoids a second
        // execution for an unchanged document.
        if (item.getCommunicationTaskId() != null && (item.didStatusChanged() || (!logForFactExists(item))))
        {
            insertExecution(item);
        }
    }

    private void insertDocumentLog(Document document, int documentEventTypeId)
            throws Exception
    {
        // The log entry records the user from the current application context along with the
        // document's status.
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        DocumentEvent event = new DocumentEvent(documentEventTypeId, document.getId(),
                EntityType.Status.getValue(),
                document.getStatusId(),
                userId);

        DocumentEventRepository repository = new DocumentEventRepository(null);
        repository.insertDocumentStatusLog(event);
    }

    /**
     * Only documents that use budgets are touched. Editable documents load the budget types if
     * they are missing and then lock the budget attributes.
     */
    private void loadAttributesToLock(Document document) throws Exception {
        if(document.usesBudgets()) {

            if(document.isEditableDocument()) {
                List<BudgetType> typesList = document.getBudgetTypesList();
                if (typesList == null || typesList.isEmpty()) {
                    document.loadBudgetTypeData();
                }
                document.lockBudgetAttributes();
            }
            else if(!document.canModifyLinesAndHeader()){
                List<BudgetType> typesList = document.getBudgetTypesList();

                if(typesList == null || typesList.isEmpty()) {
                    document.loadBudgetTypeData();
                    // Budget and other budget data load only when the types were missing and no
                    // budget use definition is selected yet.
                    if(document.getSelectedBudgetUseDefinitionId() == null)
                    {
                        document.loadBudgetData();
                        document.loadOtherBudgetData();
                    }
                }
            }
        }
    }

    /**
     * Each related document id that is set is resolved to that document's inventory entity
     * element. A null id leaves the matching field unchanged.
     */
    private void loadRelatedInventoryDocumentsDetails(Document document) throws Exception {
        Integer relatedInventoryDocumentId = document.getRelatedInventoryDocumentId();
        if(relatedInventoryDocumentId != null) {
            Integer relatedInventoryEntityElementId = this.getInventoryEntityElement(relatedInventoryDocumentId, false);
            document.setRelatedInventoryEntityElementId(relatedInventoryEntityElementId);
        }
        Integer relatedValueInventoryDocumentId = document.getRelatedValueInventoryDocumentId();
        if(relatedValueInventoryDocumentId != null) {
            Integer relatedValueInventoryEntityElementId = this.getInventoryEntityElement(relatedValueInventoryDocumentId, true);
            document.setRelatedValueInventoryEntityElementId(relatedValueInventoryEntityElementId);
        }
    }

    private void modifyBudgetLog(Document document) throws Exception {
        // A null document or one without budgets leaves the budget log unchanged.
        if(document == null || !document.usesBudgets()) {
            return;
        }
        BudgetManager budgetManager = new BudgetManager(document);
        budgetManager.modifyBudgetLog();
    }

    /**
     * Save document inventory entries logs.
     * @param document document.
     */
    private void saveOrUpdateInventoryEntries(Document document, boolean isChangeInventoryStateStatus) throws Exception {
        // Product with serial number and product instance detail levels keep entries through
        // InventoryEntryRepository. Every other level writes inventory entry logs directly.
        if (document.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber || document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance) {
            // The repository is obtained from RepositoryFactory on first use and then reused by
            // this instance.
            if (this._inventoryEntryRepository == null) {
                this._inventoryEntryRepository = (InventoryEntryRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());
            }
            this._inventoryEntryRepository.storeLogsForLines(document, isChangeInventoryStateStatus);
        }
        else {
            // Settlement documents take their own log path. All other documents use the common
            // one.
            if(document instanceof SettlementDocument) {
                this._inventoryEntryLogRepository.storeLogsForLinesInSettlementDocument((SettlementDocument)document);
            } else {
                this._inventoryEntryLogRepository.storeLogsForLines(document);
            }

        }
    }

    /**
     * Each split document is saved through modify, the same path as any other document.
     */
    private void saveSplittedDocuments(Document document) throws Exception {
        List<Document> splittedDocuments = document.getSplittedDocuments();
        for(Document splittedDocument : splittedDocuments) {
            this.modify(splittedDocument);
        }
    }

    //endregion

}
