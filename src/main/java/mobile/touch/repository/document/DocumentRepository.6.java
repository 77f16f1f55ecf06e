package mobile.touch.repository.document;

import zallatia.common.Date;
import zallatia.data.IDataReader;

import java.math.BigDecimal;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;

//TODO wiele Entity jest zawartych w tej i klasach pokrewnych - czy nie bardziej odpowiednia byłab
// jedna rozbudowana klasa typu DocumentsManager?
public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
    //region Fields
    private static final int DocumentEntityId = EntityType.Document.getValue();

    /**
     * Converts party summary ids read from a row into party role ids. The document's setters named
     * "...PartySummaryId" receive the converted role ids from this repository, not the raw summary
     * ids.
     */
    protected final PartySummaryRepository _partySummaryRepository = new PartySummaryRepository();
    //endregion

    //region Methods
    protected void fillEntityWithData(Document entity, IDataReader reader, boolean loadDetails) throws Exception
    {
        // Every ordinal is looked up by column name before any value is read. The query's column
        // order does not matter, but renaming a column means renaming it here too.
        int documentIdIdx = reader.getOrdinal("DocumentId");
        int documentDefinitionIdIdx = reader.getOrdinal("DocumentDefinitionId");
        int statusIdIdx = reader.getOrdinal("StatusId");
        int productCatalogIdIdx = reader.getOrdinal("ProductCatalogId");
        int documentNumberIdx = reader.getOrdinal("DocumentNumber");
        int creatorPartySummaryIdIdx = reader.getOrdinal("CreatorPartySummaryId");
        int clientPartySummaryIdIdx = reader.getOrdinal("ClientPartySummaryId");
        int supplierPartySummaryIdIdx = reader.getOrdinal("SupplierPartySummaryId");
        int remarksIdx = reader.getOrdinal("Remarks");
        int netValueIdx = reader.getOrdinal("NetValue");
        int grossValueIdx = reader.getOrdinal("GrossValue");
        int netValueAfterDiscountIdx = reader.getOrdinal("NetValueAfterDiscount");
        int grossValueAfterDiscountIdx = reader.getOrdinal("GrossValueAfterDiscount");
        int netDiscountValueIdx = reader.getOrdinal("NetDiscountValue");
        int grossDiscountValueIdx = reader.getOrdinal("GrossDiscountValue");
        int currencyIdIdx = reader.getOrdinal("CurrencyId");
        int headerDiscountPercentIdx = reader.getOrdinal("HeaderDiscountPercent");
        int createDateIdx = reader.getOrdinal("CreateDate");
        int communicationIdIdx = reader.getOrdinal("CommunicationId");
        int relatedAvailabilityDocumentIdIdx = reader.getOrdinal("RelatedAvailabilityDocumentId");
        int isRelatedToBasicDocumentIdx = reader.getOrdinal("IsRelatedToBasicDocument");
        int ownerPartySummaryIdIdx = reader.getOrdinal("OwnerPartySummaryId");
        int inventoryTypeIdIdx = reader.getOrdinal("InventoryTypeId");
        int inventoryEntityIdIdx = reader.getOrdinal("InventoryEntityId");
        int inventoryEntityElementIdIdx = reader.getOrdinal("InventoryEntityElementId");
        int plannedDispatchDateIdx = reader.getOrdinal("PlannedDispatchDate");
        int confirmedNetValueIdx = reader.getOrdinal("ConfirmedNetValue");
        int confirmedGrossValueIdx = reader.getOrdinal("ConfirmedGrossValue");
        int confirmedNetValueAfterDiscountIdx = reader.getOrdinal("ConfirmedNetValueAfterDiscount");
        int confirmedGrossValueAfterDiscountIdx = reader.getOrdinal("ConfirmedGrossValueAfterDiscount");
        int confirmationStatusIdIdx = reader.getOrdinal("ConfirmationStatusId");
        int valueInventoryTypeIdIdx = reader.getOrdinal("ValueInventoryTypeId");
        int relatedInventoryDocumentIdIdx = reader.getOrdinal("RelatedInventoryDocumentId");
        int relatedValueInventoryDocumentIdIdx = reader.getOrdinal("RelatedValueInventoryDocumentId");
        int valueInventoryEntityIdIdx = reader.getOrdinal("ValueInventoryEntityId");
        int valueInventoryEntityElementIdIdx = reader.getOrdinal("ValueInventoryEntityElementId");
        int settledNetValueIdx = reader.getOrdinal("SettledNetValue");
        int settledGrossValueIdx = reader.getOrdinal("SettledGrossValue");
        int systemCreateDateIdx = reader.getOrdinal("SystemCreateDate");
        int varianceStatusIdIdx = reader.getOrdinal("VarianceStatusId");
        int totalTimeSpentIdx = reader.getOrdinal("TotalTimeSpent");
        int derivedFromDocumentIdIdx = reader.getOrdinal("DerivedFromDocumentId");
        int concernsEntityIdIdx = reader.getOrdinal("ConcernsEntityId");
        int concernsEntityElementIdIdx = reader.getOrdinal("ConcernsEntityElementId");
        int salesTaxPolicyIdIdx = reader.getOrdinal("SalesTaxPolicyId");
        int taxationRateIdx = reader.getOrdinal("TaxationRate");
        int taxIdx = reader.getOrdinal("Tax");
        int valueInventoryLogStateIdx = reader.getOrdinal("ValueInventoryLogState");
        int inventoryLogStateIdx = reader.getOrdinal("InventoryLogState");
        int auditedDocumentIdIdx = reader.getOrdinal("AuditedDocumentId");
        int linkedEntityIdIdx = reader.getOrdinal("LinkedEntityId");
        int linkedEntityElementIdIdx = reader.getOrdinal("LinkedEntityElementId");
        int defaultHeaderDiscountPercentIdx = reader.getOrdinal("DefaultHeaderDiscountPercent");
        int cancelledSettlementGrossValueIdx = reader.getOrdinal("CancelledSettlementGrossValue");
        int cancelledSettlementNetValueIdx = reader.getOrdinal("CancelledSettlementNetValue");
        int cancelledGrossValueIdx = reader.getOrdinal("CancelledGrossValue");
        int cancelledNetValueIdx = reader.getOrdinal("CancelledNetValue");
        int settlementLimitationTypeIdIdx = reader.getOrdinal("SettlementLimitationTypeId");
        int selectedBudgetUseDefinitionIdIdx = reader.getOrdinal("SelectedBudgetUseDefinitionId");
        int selectedBudgetIdIdx = reader.getOrdinal("SelectedBudgetId");
        int linkedEntityElementLogStateIdx = reader.getOrdinal("LinkedEntityElementLogState");
        int linkedEntityElementLinesLogStateIdx = reader.getOrdinal("LinkedEntityElementLinesLogState");
        int splitFromDocumentIdIdx = reader.getOrdinal("SplitFromDocumentId");
        int linkedDetailEntityElementIdIdx = reader.getOrdinal("LinkedDetailEntityElementId");
        int linkedDetailEntityIdIdx = reader.getOrdinal("LinkedDetailEntityId");
        int linkedEntityElementLinesQuantityLogStateIdx = reader.getOrdinal("LinkedEntityElementLinesQuantityLogState");

        // DocumentId, DocumentDefinitionId, StatusId and CreatorPartySummaryId are read with no
        // isDBNull guard, so the row is expected to hold values for them.
        int documentId = reader.getInt32(documentIdIdx);
        int documentDefinitionId = reader.getInt32(documentDefinitionIdIdx);
        int statusId = reader.getInt32(statusIdIdx);
        Integer productCatalogId = reader.isDBNull(productCatalogIdIdx) ? null : reader.getInt32(productCatalogIdIdx);
        String documentNumber = reader.isDBNull(documentNumberIdx) ? null : reader.getString(documentNumberIdx);
        int creatorPartySummaryId = reader.getInt32(creatorPartySummaryIdIdx);
        Integer clientPartySummaryId = reader.isDBNull(clientPartySummaryIdIdx) ? null : reader.getInt32(clientPartySummaryIdIdx);
        Integer supplierPartySummaryId = reader.isDBNull(supplierPartySummaryIdIdx) ? null : reader.getInt32(supplierPartySummaryIdIdx);
        String remarks = reader.isDBNull(remarksIdx) ? null : reader.getString(remarksIdx);
        BigDecimal netValue = reader.isDBNull(netValueIdx) ? null : reader.getReal(netValueIdx);
        BigDecimal grossValue = reader.isDBNull(grossValueIdx) ? null : reader.getReal(grossValueIdx);
        BigDecimal netValueAfterDiscount = reader.isDBNull(netValueAfterDiscountIdx) ? null : reader.getReal(netValueAfterDiscountIdx);
        BigDecimal grossValueAfterDiscount = reader.isDBNull(grossValueAfterDiscountIdx) ? null : reader.getReal(grossValueAfterDiscountIdx);
        BigDecimal netDiscountValue = reader.isDBNull(netDiscountValueIdx) ? null : reader.getReal(netDiscountValueIdx);
        BigDecimal grossDiscountValue = reader.isDBNull(grossDiscountValueIdx) ? null : reader.getReal(grossDiscountValueIdx);
        Integer currencyId = reader.isDBNull(currencyIdIdx) ? null : reader.getInt32(currencyIdIdx);
        BigDecimal headerDiscountPercent = reader.isDBNull(headerDiscountPercentIdx) ? null : reader.getReal(headerDiscountPercentIdx);
        Date createDate = reader.isDBNull(createDateIdx) ? null : reader.getDateTime(createDateIdx);
        Integer communicationId = reader.isDBNull(communicationIdIdx) ? null : reader.getInt32(communicationIdIdx);
        Integer relatedAvailabilityDocumentId = reader.isDBNull(relatedAvailabilityDocumentIdIdx) ? null : reader.getInt32(relatedAvailabilityDocumentIdIdx);
        // Read with no null guard into a Boolean that is unboxed by the loadDetails check further
        // down. The column must always hold a value when details are loaded.
        Boolean isRelatedToBasicDocument = reader.getBoolean(isRelatedToBasicDocumentIdx);
        // OwnerPartySummaryId has no isDBNull guard, unlike the other party summary ids.
        Integer ownerPartySummaryId = reader.getInt32(ownerPartySummaryIdIdx);
        Integer inventoryTypeId = reader.isDBNull(inventoryTypeIdIdx) ? null : reader.getInt32(inventoryTypeIdIdx);
        Integer inventoryEntityId = reader.isDBNull(inventoryEntityIdIdx) ? null : reader.getInt32(inventoryEntityIdIdx);
        Integer inventoryEntityElementId = reader.isDBNull(inventoryEntityElementIdIdx) ? null : reader.getInt32(inventoryEntityElementIdIdx);
        Date plannedDispatchDate = reader.isDBNull(plannedDispatchDateIdx) ? null : reader.getDateTime(plannedDispatchDateIdx);
        BigDecimal confirmedNetValue = reader.isDBNull(confirmedNetValueIdx) ? null : reader.getReal(confirmedNetValueIdx);
        BigDecimal confirmedGrossValue = reader.isDBNull(confirmedGrossValueIdx) ? null : reader.getReal(confirmedGrossValueIdx);
        BigDecimal confirmedNetValueAfterDiscount = reader.isDBNull(confirmedNetValueAfterDiscountIdx) ? null : reader.getReal(confirmedNetValueAfterDiscountIdx);
        BigDecimal confirmedGrossValueAfterDiscount = reader.isDBNull(confirmedGrossValueAfterDiscountIdx) ? null : reader.getReal(confirmedGrossValueAfterDiscountIdx);
        Integer confirmationStatusId = reader.isDBNull(confirmationStatusIdIdx) ? null : reader.getInt32(confirmationStatusIdIdx);
        Integer valueInventoryTypeId = reader.isDBNull(valueInventoryTypeIdIdx) ? null : reader.getInt32(valueInventoryTypeIdIdx);
        Integer relatedInventoryDocumentId = reader.isDBNull(relatedInventoryDocumentIdIdx) ? null : reader.getInt32(relatedInventoryDocumentIdIdx);
        Integer relatedValueInventoryDocumentId = reader.isDBNull(relatedValueInventoryDocumentIdIdx) ? null : reader.getInt32(relatedValueInventoryDocumentIdIdx);
        Integer valueInventoryEntityId = reader.isDBNull(valueInventoryEntityIdIdx) ? null : reader.getInt32(valueInventoryEntityIdIdx);
        Integer valueInventoryEntityElementId = reader.isDBNull(valueInventoryEntityElementIdIdx) ? null : reader.getInt32(valueInventoryEntityElementIdIdx);
        BigDecimal settledNetValue = reader.isDBNull(settledNetValueIdx) ? null : reader.getReal(settledNetValueIdx);
        BigDecimal settledGrossValue = reader.isDBNull(settledGrossValueIdx) ? null : reader.getReal(settledGrossValueIdx);
        Date systemCreateDate = reader.isDBNull(systemCreateDateIdx) ? null : reader.getDateTime(systemCreateDateIdx);
        Integer varianceStatusId = reader.isDBNull(varianceStatusIdIdx) ? null : reader.getInt32(varianceStatusIdIdx);
        Integer totalTimeSpent = reader.isDBNull(totalTimeSpentIdx) ? null : reader.getInt32(totalTimeSpentIdx);
        Integer derivedFromDocumentId = reader.isDBNull(derivedFromDocumentIdIdx) ? null : reader.getInt32(derivedFromDocumentIdIdx);
        Integer concernsEntityId = reader.isDBNull(concernsEntityIdIdx) ? null : reader.getInt32(concernsEntityIdIdx);
        Integer concernsEntityElementId = reader.isDBNull(concernsEntityElementIdIdx) ? null : reader.getInt32(concernsEntityElementIdIdx);
        Integer salesTaxPolicyId = reader.isDBNull(salesTaxPolicyIdIdx) ? null : reader.getInt32(salesTaxPolicyIdIdx);
        BigDecimal taxationRate = reader.isDBNull(taxationRateIdx) ? null : reader.getReal(taxationRateIdx);
        BigDecimal tax = reader.isDBNull(taxIdx) ? null : reader.getReal(taxIdx);
        Integer valueInventoryLogState = reader.isDBNull(valueInventoryLogStateIdx) ? null : reader.getInt32(valueInventoryLogStateIdx);
        Integer inventoryLogState = reader.isDBNull(inventoryLogStateIdx) ? null : reader.getInt32(inventoryLogStateIdx);
        Integer auditedDocumentId = reader.isDBNull(auditedDocumentIdIdx) ? null : reader.getInt32(auditedDocumentIdIdx);
        Integer linkedEntityId = reader.isDBNull(linkedEntityIdIdx) ? null : reader.getInt32(linkedEntityIdIdx);
        Integer linkedEntityElementId = reader.isDBNull(linkedEntityElementIdIdx) ? null : reader.getInt32(linkedEntityElementIdIdx);
        BigDecimal defaultHeaderDiscountPercent = reader.isDBNull(defaultHeaderDiscountPercentIdx) ? null : reader.getReal(defaultHeaderDiscountPercentIdx);
        BigDecimal cancelledSettlementGrossValue = reader.isDBNull(cancelledSettlementGrossValueIdx) ? null : reader.getReal(cancelledSettlementGrossValueIdx);
        BigDecimal cancelledSettlementNetValue = reader.isDBNull(cancelledSettlementNetValueIdx) ? null : reader.getReal(cancelledSettlementNetValueIdx);
        BigDecimal cancelledGrossValue = reader.isDBNull(cancelledGrossValueIdx) ? null : reader.getReal(cancelledGrossValueIdx);
        BigDecimal cancelledNetValue = reader.isDBNull(cancelledNetValueIdx) ? null : reader.getReal(cancelledNetValueIdx);
        // From here the nullable integer columns are read through getNInt32 rather than the
        // isDBNull-then-getInt32 pattern used above.
        Integer settlementLimitationTypeId = reader.getNInt32(settlementLimitationTypeIdIdx);
        Integer selectedBudgetUseDefinitionId = reader.getNInt32(selectedBudgetUseDefinitionIdIdx);
        Integer selectedBudgetId = reader.getNInt32(selectedBudgetIdIdx);
        Integer linkedEntityElementLogState = reader.getNInt32(linkedEntityElementLogStateIdx);
        Integer linkedEntityElementLinesLogState = reader.getNInt32(linkedEntityElementLinesLogStateIdx);
        Integer splitFromDocumentId = reader.getNInt32(splitFromDocumentIdIdx);
        Integer linkedDetailEntityElementId = reader.getNInt32(linkedDetailEntityElementIdIdx);
        Integer linkedDetailEntityId = reader.getNInt32(linkedDetailEntityIdIdx);
        Integer linkedEntityElementLinesQuantityLogState = reader.getNInt32(linkedEntityElementLinesQuantityLogStateIdx);

        Integer creatorPartyRoleId = this._partySummaryRepository.getPartyRoleId(creatorPartySummaryId);

        entity.setCreatorPartySummaryId(creatorPartyRoleId); //TODO tu powinno być setCreatorPartyRoleId
        entity.setDocumentId(documentId);
        entity.setDocumentDefinitionId(documentDefinitionId);
        entity.setStatusId(statusId);
        entity.setProductCatalogId(productCatalogId);
        entity.setDocumentNumber(documentNumber);
        entity.setRemarks(remarks);
        entity.setNetValue(netValue);
        entity.setGrossValue(grossValue);
        entity.setNetValueAfterDiscount(netValueAfterDiscount);
        entity.setGrossValueAfterDiscount(grossValueAfterDiscount);
        entity.setNetDiscountValue(netDiscountValue);
        entity.setGrossDiscountValue(grossDiscountValue);
        entity.setCurrencyId(currencyId);
        entity.setHeaderDiscountPercent(headerDiscountPercent);
        entity.setCreateDate(createDate);
        entity.setCommunicationId(communicationId);
        // loadDetails is passed through, so this setter can act differently for a detailed load
        // and a plain one.
        entity.setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId, loadDetails);
        entity.setIsRelatedToBasicDocument(isRelatedToBasicDocument);
        entity.setInventoryTypeId(inventoryTypeId);
        entity.setInventoryEntityId(inventoryEntityId);
        entity.setInventoryEntityElementId(inventoryEntityElementId);
        entity.setPlannedDispatchDate(plannedDispatchDate);
        entity.setConfirmedNetValue(confirmedNetValue);
        entity.setConfirmedGrossValue(confirmedGrossValue);
        entity.setConfirmedNetValueAfterDiscount(confirmedNetValueAfterDiscount);
        entity.setConfirmedGrossValueAfterDiscount(confirmedGrossValueAfterDiscount);
        entity.setConfirmationStatusId(confirmationStatusId);
        entity.setValueInventoryTypeId(valueInventoryTypeId);
        entity.setRelatedInventoryDocumentId(relatedInventoryDocumentId);
        entity.setRelatedValueInventoryDocumentId(relatedValueInventoryDocumentId);
        entity.setSettledNetValue(settledNetValue);
        entity.setSettledGrossValue(settledGrossValue);
        entity.setSystemCreateDate(systemCreateDate);
        entity.setVarianceStatusId(varianceStatusId);
        entity.setTotalTimeSpent(totalTimeSpent);
        entity.setDerivedFromDocumentId(derivedFromDocumentId);
        entity.setConcernsEntityId(concernsEntityId);
        entity.setConcernsEntityElementId(concernsEntityElementId);
        entity.setSalesTaxPolicyId(salesTaxPolicyId);
        entity.setTaxationRate(taxationRate);
        entity.setTax(tax);
        entity.setValueInventoryLogState(valueInventoryLogState);
        entity.setInventoryLogState(inventoryLogState);
        entity.setAuditedDocumentId(auditedDocumentId);
        entity.setLinkedEntityId(linkedEntityId);
        entity.setLinkedEntityElementId(linkedEntityElementId);
        entity.setDefaultHeaderDiscountPercent(defaultHeaderDiscountPercent);

        entity.setCancelledGrossValue(cancelledGrossValue);
        entity.setCancelledNetValue(cancelledNetValue);
        entity.setCancelledSettlementGrossValue(cancelledSettlementGrossValue);
        entity.setCancelledSettlementNetValue(cancelledSettlementNetValue);
        entity.setSettlementLimitationTypeId(settlementLimitationTypeId);
        entity.setSelectedBudgetUseDefinitionId(selectedBudgetUseDefinitionId);
        entity.setSelectedBudgetId(selectedBudgetId);
        entity.setLinkedEntityElementLogState(linkedEntityElementLogState);
        entity.setLinkedEntityElementLinesLogState(linkedEntityElementLinesLogState);

        // The Initial* values start equal to the loaded net, gross and after-discount values. They
        // keep the stored figures even if the current values are changed later on the entity.
        entity.setInitialNetValue(netValue);
        entity.setInitialGrossValue(grossValue);
        entity.setInitialNetValueAfterDiscount(netValueAfterDiscount);
        entity.setInitialGrossValueAfterDiscount(grossValueAfterDiscount);

        entity.setSplitFromDocumentId(splitFromDocumentId);
        entity.setLinkedDetailEntityId(linkedDetailEntityId);
        entity.setLinkedDetailEntityElementId(linkedDetailEntityElementId);
        entity.setLinkedEntityElementLinesQuantityLogState(linkedEntityElementLinesQuantityLogState);

        // The owner lookup is scoped to this document: entity type Document plus the entity's own
        // id.
        int entityId = DocumentEntityId;
        // Read only after all the setters above have run on the entity.
        int entityElementId = entity.getId();

        // Client and supplier summary ids come from nullable columns and may be null here. They
        // are passed to the lookup unchanged.
        Integer clientPartyRoleId = this._partySummaryRepository.getPartyRoleId(clientPartySummaryId);
        Integer supplierPartyRoleId = this._partySummaryRepository.getPartyRoleId(supplierPartySummaryId);

        // Unlike client and supplier, the owner's role id is looked up in the context of this
        // document with the User document role type. It is not derived from the summary id alone.
        Integer ownerPartyRoleId = this._partySummaryRepository
                .getPartyRoleIdForPartySummary(ownerPartySummaryId, entityId, entityElementId, DocumentRoleType.User.getValue());

        entity.setClientPartySummaryId(clientPartyRoleId);//TODO tu powinno być setClientPartyRoleId
        entity.setSupplierPartySummaryId(supplierPartyRoleId);//TODO tu powinno być setSupplierPartyRoleId
        entity.setOwnerPartySummaryId(ownerPartyRoleId);//TODO tu powinno być setOwnerPartyRoleId

        if (loadDetails)
        {
            // Inventory detail level is loaded only when there is no supplier role id.
            // inventoryTypeId may itself be null here, since its column is nullable.
            if (supplierPartyRoleId == null)
            {
                // A new InventoryRepository is created on each such call. Nothing from it is kept
                // on this repository.
                InventoryRepository inventoryRepository = new InventoryRepository();
                DocumentDetailLevel inventoryDetailLevel = inventoryRepository.getInventoryTypeDetailLevel(inventoryTypeId);
                entity.setInventoryDetailLevel(inventoryDetailLevel);
            }

            // This unboxes isRelatedToBasicDocument, so a null from the reader would throw here.
            if(isRelatedToBasicDocument)
            {
                // TODO Pobieranie dokumentu podstawowego powinno być delegowane do klasy DocumentManager
                Integer relatedBasicDocumentId = this.getBasicDocument(documentId);
                entity.setRelatedBasicDocumentId(relatedBasicDocumentId);

                Integer relatedBasicDocumentDefinitionId = this.getBasicDocumentDefinitionId(documentId);
                entity.setRelatedBasicDocumentDefinitionId(relatedBasicDocumentDefinitionId);
            }
        }

        // These two are set after the first details block and before loadValueInventoryState runs
        // in the second one.
        entity.setValueInventoryEntityId(valueInventoryEntityId);
        entity.setValueInventoryEntityElementId(valueInventoryEntityElementId);

        // The order of these calls is kept as shown. loadAttributesToLock runs before setupLocked
        // at the end of the method.
        if (loadDetails)
        {
            entity.loadValueInventoryState();
            this.loadDocumentPartySummaryList(entity);
            this.loadAttributesToLock(entity);
            this.loadRelatedInventoryDocumentsDetails(entity);

            // The user time log is initialised last, once the document's other details have been
            // loaded.
            entity.initializeUserDocumentTimeLog();
        }
        // Runs whether or not details were loaded. Without details, no lock attributes have been
        // loaded by this method beforehand.
        entity.setupLocked();
    }

    //endregion
}
