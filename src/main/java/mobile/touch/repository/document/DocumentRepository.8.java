package mobile.touch.repository.document;

import android.support.annotation.NonNull;

import zallatia.common.ApplicationContext;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryLogCreationMoment;
import mobile.touch.domain.entity.document.inventory.InventoryLogState;
import mobile.touch.domain.entity.document.inventory.InventoryOperationType;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.document.inventory.InventoryEntryLogRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

/**
 * Repository for documents: saves the document header with its party summaries, writes value
 * inventory logs, and updates product scope statistics and targets after a save.
 */
public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
    /**
     * Entity id of documents, read once and used as the entity part of the party summary keys in
     * updateEntity.
     */
    private static final int DocumentEntityId = EntityType.Document.getValue();
    /**
     * Not final: filled from RepositoryFactory on first use in
     * updateInventoryEntriesForInventoryUpdate.
     */
    protected InventoryEntryRepository _inventoryEntryRepository;
    protected final InventoryEntryLogRepository _inventoryEntryLogRepository = new InventoryEntryLogRepository(null);
    protected final PartySummaryRepository _partySummaryRepository = new PartySummaryRepository();
    protected final ProductScopeRepository _productScopeRepository = new ProductScopeRepository(null);

    protected void storeValueInventoryCorrections(Document document)
            throws Exception
    {
        boolean changeValueInventory = shouldStoreValueInventoryCorrections(document);

        Integer valueInventoryLogState = document.getValueInventoryLogState();

        // Value inventory logs are handled at most once per document. As soon as a log state is
        // recorded, later saves skip this block. An action type other than the three handled below
        // records no state, so the block runs again on the next save.
        if(changeValueInventory && valueInventoryLogState == null)
        {
            //Odczyt definicji dokumentu
            DocumentDefinition docDefinition = document.getDocumentDefinition();

            DocumentDefinitionInventoryUseStatusRepository documentDefinitionInventoryUseStatusRepository = new DocumentDefinitionInventoryUseStatusRepository();

            Map<Integer,List<Integer>> statusInvOperationType = documentDefinitionInventoryUseStatusRepository.getValueInventoryStatusListForDocument(document);

            //Odczyt momentu tworzenia logów z definicji dokumentu
            Integer logCreationMomentId = docDefinition.getValueInventoryLogCreationMomentId();
            InventoryLogCreationMoment logCreationMoment;
            if(logCreationMomentId != null)
            {
                logCreationMoment = InventoryLogCreationMoment.getType(logCreationMomentId);
            }
            else
            {
                // A definition without a creation moment behaves as Never. Decrease logs are then
                // written only at a status that changes inventory, or through the done-document
                // fallback below.
                logCreationMoment = InventoryLogCreationMoment.Never;
            }
            boolean creationMomentAlways = (logCreationMoment == InventoryLogCreationMoment.Always);
            boolean creationMomentWhileChangingStatus = (logCreationMoment == InventoryLogCreationMoment.WhileChangingStatus);
            boolean creationMomentNever = (logCreationMoment == InventoryLogCreationMoment.Never);

            Integer currentStatusId = document.getStatusId();
            Integer operationInventoryChangeId = InventoryOperationType.ChangeInventoryState.getValue();

            // Null both when no status list is configured and when the current status has no
            // entry. Either case counts as no operation for this status.
            List<Integer> operationTypeIdList = statusInvOperationType != null ? statusInvOperationType.get(currentStatusId) : null;

            //Operacje dla statusu aktualnego
            boolean operationStatusChangeInventoryState = (operationTypeIdList != null && operationTypeIdList.contains(operationInventoryChangeId));
            boolean lackOperationForStatus = (operationTypeIdList == null || operationTypeIdList.isEmpty());

            //Sprawdzenie czy dla innego statusu istnieje operacja zmiany stanu
            boolean existsChangeInventoryForAnotherStatus = false;
            if(statusInvOperationType != null)
            {
                Iterator<Map.Entry<Integer, List<Integer>>> mapIterator = statusInvOperationType.entrySet().iterator();

                // Stops at the first other status that changes inventory. The current status is
                // skipped, so its own entry never counts here.
                while (!existsChangeInventoryForAnotherStatus && mapIterator.hasNext())
                {
                    Map.Entry<Integer, List<Integer>> entry = mapIterator.next();

                    if (entry.getKey().compareTo(currentStatusId) != 0)
                    {
                        List<Integer> operList = entry.getValue();
                        existsChangeInventoryForAnotherStatus = operList.contains(operationInventoryChangeId);
                    }
                }
            }
            

            boolean isDocumentDone = document.isDone();
            boolean isCancelLogStateStatus = (operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CancelLog.getValue()));
            boolean isCreateLogStateStatus = (operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CreateLog.getValue()));
            // Fallback: a done document whose current status has no operations, and whose
            // definition gives no other status an inventory change, still changes inventory.
            // Example: map {A: [CancelLog], B: [ChangeInventoryState]}, current status C not in
            // the map, document done. lackOperationForStatus is true but status B exists, so this
            // is false. Without B it would be true.
            boolean isChangeInventoryStateStatus = (operationStatusChangeInventoryState || (lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone));
            // Always writes decrease logs on every save until a log state is recorded.
            // WhileChangingStatus needs a change-state or create-log operation on the current
            // status. Never needs a change-state operation. The done-document fallback applies
            // whatever the moment.
            boolean createLogForDecrease = (creationMomentAlways
                    || (creationMomentWhileChangingStatus && (operationStatusChangeInventoryState || isCreateLogStateStatus))
                    || (creationMomentNever && operationStatusChangeInventoryState)
                    || (lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone)
            );

            //Pobranie akcji z definicji typu dokumentu
            if (docDefinition.getValueInventoryDocumentActionType() == InventoryDocumentActionType.DecrementState)
            {
                // A cancelling status takes precedence: no corrections are written at the same
                // save.
                if(isCancelLogStateStatus)
                {
                    //Status anulujący logi - anulowane zostaną logi dla dokumentu
                    _inventoryEntryLogRepository.clearLogsForLines(document.getId());
                    document.setValueInventoryLogState(InventoryLogState.LogsCanceled);
                }
                else if (createLogForDecrease)
                {
                    //Zapis korekt ilości wartościowej
                    _inventoryEntryLogRepository.storeValueInventoryCorrections(document);
                }

                //Status zmieniający stan
                if(isChangeInventoryStateStatus)
                {
                    // Runs after either branch above. A status that both cancels logs and changes
                    // inventory therefore ends with LogsIncluded, not LogsCanceled.
                    document.setValueInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (docDefinition.getValueInventoryDocumentActionType() == InventoryDocumentActionType.IncrementState)
            {
                // Increase ignores the creation moment. Logs are written only at a status that
                // changes inventory, and they are marked included in the same step.
                if(isChangeInventoryStateStatus)
                {
                    //Wstawienie wierszy do logów InventoryEntryLog
                    _inventoryEntryLogRepository.storeValueInventoryCorrections(document);
                    document.setValueInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (docDefinition.getValueInventoryDocumentActionType() == InventoryDocumentActionType.InventoryUpdate)
            {
                // As for decrease, a cancelling status excludes writing any corrections.
                if(isCancelLogStateStatus)
                {
                    //Status anulujący logi - anulowane zostaną logi dla dokumentu
                    _inventoryEntryLogRepository.clearLogsForLines(document.getId());
                    document.setValueInventoryLogState(InventoryLogState.LogsCanceled);
                }
                else
                {
                    // The increase and decrease conditions are passed separately. Only the
                    // increase condition marks the logs as included.
                    boolean hasStatusAssignedForIncrease = isChangeInventoryStateStatus;
                    boolean hasStatusAssignedForDecrease = createLogForDecrease;
                    //Wstawienie wierszy do logów InventoryEntryLog dla pozycji, które podlegają aktualizacji stanu
                    _inventoryEntryLogRepository.storeValueInventoryCorrectionsForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);
                    if(isChangeInventoryStateStatus)
                    {
                        document.setValueInventoryLogState(InventoryLogState.LogsIncluded);
                    }
                }
            }
        }
    }

    /**
     * Overwrites every column of the document row identified by id and returns the same item.
     */
    protected Document updateEntity(Document item, int id)
            throws Exception
    {
        try
        {
            // The transaction covers related and derived document generation, promotion
            // settlement, party summaries, the header update and the original document status.
            // Every step from insertDocumentExecution on runs after the commit.
            _connector.beginTransaction();

            generateRelatedAndDerivedDocumentsIfNeeded(item);

            settleConsumerPromotion(item);

            //wyliczenia FK dla PartySummary
            int entityId = DocumentEntityId;
            // The document id, cast to int, serves as the element id of its party summary rows.
            int entityElementId = (int)item.getId();
            Integer creatorPartySummaryId = getPartySummaryId(item.getCreatorPartySummaryId(), entityId, entityElementId, DocumentRoleType.Creator.getValue());
            Integer clientPartySummaryId = getPartySummaryId(item.getClientPartySummaryId(), entityId, entityElementId, DocumentRoleType.Customer.getValue());
            Integer suplierPartyId = item.getSupplierPartySummaryId();
            Integer supplierPartySummaryId = createPartyRoleSummaryId(suplierPartyId, entityId, entityElementId, DocumentRoleType.Supplier.getValue(), false);
            Integer ownerPartySummaryId = getPartySummaryId(item.getOwnerPartySummaryId(), entityId, entityElementId, DocumentRoleType.User.getValue());

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(
                    "update dbo_Document set "+
                            "DocumentDefinitionId = @DocumentDefinitionId, "+
                            "StatusId = @StatusId, "+
                            "ProductCatalogId = @ProductCatalogId, "+
                            "DocumentNumber = @DocumentNumber, "+
                            "CreatorPartySummaryId = @CreatorPartySummaryId, "+
                            "ClientPartySummaryId = @ClientPartySummaryId, "+
                            "SupplierPartySummaryId = @SupplierPartySummaryId, "+
                            "Remarks = @Remarks, "+
                            "NetValue = @NetValue, "+
                            "GrossValue = @GrossValue, "+
                            "NetValueAfterDiscount = @NetValueAfterDiscount, "+
                            "GrossValueAfterDiscount = @GrossValueAfterDiscount, "+
                            "NetDiscountValue = @NetDiscountValue, "+
                            "GrossDiscountValue = @GrossDiscountValue, "+
                            "CurrencyId = @CurrencyId, "+
                            "HeaderDiscountPercent = @HeaderDiscountPercent, "+
                            "CreateDate = @CreateDate, "+
                            "CommunicationId = @CommunicationId,"+
                            "RelatedAvailabilityDocumentId = @RelatedAvailabilityDocumentId, "+
                            "IsRelatedToBasicDocument = @IsRelatedToBasicDocument, "+
                            "OwnerPartySummaryId = @OwnerPartySummaryId, "+
                            "InventoryTypeId = @InventoryTypeId, "+
                            "InventoryEntityId = @InventoryEntityId, "+
                            "InventoryEntityElementId = @InventoryEntityElementId, "+
                            "PlannedDispatchDate = @PlannedDispatchDate, "+
                            "ValueInventoryTypeId = @ValueInventoryTypeId, "+
                            "RelatedInventoryDocumentId = @RelatedInventoryDocumentId, "+
                            "RelatedValueInventoryDocumentId = @RelatedValueInventoryDocumentId, "+
                            "ValueInventoryEntityId = @ValueInventoryEntityId, "+
                            "ValueInventoryEntityElementId = @ValueInventoryEntityElementId, "+
                            "SettledNetValue = @SettledNetValue, "+
                            "SettledGrossValue = @SettledGrossValue, "+
                            "SystemCreateDate = @SystemCreateDate, "+
                            "VarianceStatusId = @VarianceStatusId, "+
                            "TotalTimeSpent = @TotalTimeSpent, "+
                            "DerivedFromDocumentId = @DerivedFromDocumentId,"+
                            "ConcernsEntityId = @ConcernsEntityId,"+
                            "ConcernsEntityElementId = @ConcernsEntityElementId, "+
                            "SalesTaxPolicyId = @SalesTaxPolicyId, "+
                            "TaxationRate = @TaxationRate, "+
                            "Tax = @Tax, " +
                            "ValueInventoryLogState = @ValueInventoryLogState, "+
                            "InventoryLogState = @InventoryLogState, "+
                            "AuditedDocumentId = @AuditedDocumentId, "+
                            "LinkedEntityId = @LinkedEntityId, "+
                            "LinkedEntityElementId = @LinkedEntityElementId, "+
                            "DefaultHeaderDiscountPercent = @DefaultHeaderDiscountPercent, " +
                            "CancelledSettlementGrossValue = @CancelledSettlementGrossValue, " +
                            "CancelledSettlementNetValue = @CancelledSettlementNetValue, " +
                            "CancelledGrossValue = @CancelledGrossValue, " +
                            "CancelledNetValue = @CancelledNetValue, " +
                            "SelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, " +
                            "SelectedBudgetId = @SelectedBudgetId, "+
                            "LinkedEntityElementLogState = @LinkedEntityElementLogState, " +
                            "LinkedEntityElementLinesLogState = @LinkedEntityElementLinesLogState, " +
                            "SplitFromDocumentId = @SplitFromDocumentId, " +
                            "LinkedEntityElementLinesQuantityLogState = @LinkedEntityElementLinesQuantityLogState " +
                            "where DocumentId = @DocumentId");

            // createParams has to supply a value for every @ placeholder in the template. The id
            // bound to @DocumentId selects the row.
            List<DbParameter> parameterList = createParams(item, id, creatorPartySummaryId, clientPartySummaryId, supplierPartySummaryId, ownerPartySummaryId);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
            // Marked Unchanged right after the row update, before the original document status
            // step and the commit.
            item.setState(EntityState.Unchanged);
            updateOriginalDocumentStatusIfNeeded(item);
            _connector.commitTransaction();

            insertDocumentExecution(item);
            modifySignatureCollections(item, id);
            saveSplittedDocuments(item);
            // Temporary scope lines are cleared only when canClearTempScopeLines allows it for
            // this document.
            boolean clearTempScopeLines = canClearTempScopeLines(item);
            if (clearTempScopeLines)
            {
                String productScopeIdsString = getProductScopeIdsString(item);
                clearTempScopeLines(productScopeIdsString);
            }
            modifyBudgetLog(item);

            // A document log entry is written only when the status changed in this save.
            if (item.didStatusChanged())
            {
                insertDocumentLog(item, 2);
            }

            return item;
        }
        catch(Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Serial-number and product-instance detail levels go through InventoryEntryRepository. Every
     * other detail level goes through the log repository.
     */
    protected void updateInventoryEntriesForInventoryUpdate(Document document, boolean hasStatusAssignedForIncrease, boolean hasStatusAssignedForDecrease)
            throws Exception
    {
        //aktualizacja logow
        if(document.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber || document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
        {
            // Looked up in the factory once and kept in the field for later calls.
            if(_inventoryEntryRepository == null)
                _inventoryEntryRepository = (InventoryEntryRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());

            _inventoryEntryRepository.storeLogsForLinesForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);
        }
        else
        {
            _inventoryEntryLogRepository.storeLogsForLinesForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);
        }
    }

    //Przeliczenie statystyk zakresów produktów
    protected void updateStatistictsForScopes(int documentId, Document document) throws Exception
    {
        // Documents blocked for scope logs skip scope statistics entirely.
        if(!document.isBlockScopeLogAndStatistics())
        {
            List<StatusMarkerDefinition> statusMarkers = document.getStatusMarker();
            DocumentDefinition definition = document.getDocumentDefinition();
            // A missing definition or stereotype leaves both stereotype flags false, so no
            // statistics are updated.
            Integer stereotypeId = definition == null ? null : definition.getDocumentStereotypeId();
            boolean isBasicStereotype = stereotypeId != null && stereotypeId == DocumentStereotype.BasicDocument.getValue();
            boolean isAvailabilityStereotype = stereotypeId != null && stereotypeId == DocumentStereotype.AvailabilityCheckDocument.getValue();
            boolean realizeMarker =  statusMarkers != null && StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Realized);

            //Statystyki są aktualizowane dla dokumentu podstawowego lub sprawdzenia dostępności, gdy status ma marker Realizacja.
            if((isBasicStereotype || isAvailabilityStereotype) && realizeMarker)
            {
                List<ProductScope> scopesList = document.getProductScopeList();

                if(scopesList != null && !scopesList.isEmpty())
                {
                    // isBasicStereotype tells the scope repository whether the document is basic
                    // or an availability check. A null or empty list is skipped, and the two lists
                    // are handled independently.
                    _productScopeRepository.updateStatisticForScopes(documentId, scopesList, isBasicStereotype);
                }

                List<ProductScope> scopesWithCategoryList = document.getProductScopeWithCategoryList();

                if(scopesWithCategoryList != null && !scopesWithCategoryList.isEmpty())
                {
                    _productScopeRepository.updateStatisticForScopesWithCategory(documentId, scopesWithCategoryList, isBasicStereotype);
                }
            }
        }
    }

    /**
     * Recalculates only for done documents with a client party role and no target block, whose
     * state is neither Deleted nor Unchanged. An unmodified or deleted document leaves targets as
     * they are.
     */
    protected void updateTargetsIfNeeded(@NonNull final Document document, @NonNull final EntityState entityState) throws Exception {
        Integer clientPartyRoleId = document.getClientPartyRoleId();

        if (clientPartyRoleId != null && document.isDone() && !document.isBlockTargetCalculation()
                && !entityState.equals(EntityState.Deleted)
                && !entityState.equals(EntityState.Unchanged)) {

            Integer communicationId = document.getCommunicationId();
            Integer entityId = document.getEntity().getId();
            Integer entityElementId = document.getId();

            // The communication element recalculation runs only for documents tied to a
            // communication. The user/client recalculation below runs whenever the outer
            // conditions hold.
            if (communicationId != null) {
                TargetCalculationManager.getInstance()
                        .recalculateTargetsForCommunicationElement(communicationId, entityId, entityElementId, document.getCommunication());
            }

            // Targets are recalculated for the user currently signed in to the application.
            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            TargetCalculationManager.getInstance()
                    .recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, document.getCommunication());
        }
    }


    /**
     * Removes the party summary rows of the document first, then the document's party summary
     * entries.
     */
    private void clearDocumentPartySummary(Integer documentId) throws Exception {
        _partySummaryRepository.deletePartySummaryForDocument(documentId);
        deleteDocumentPartySummaryForDocument(documentId);
    }

    /**
     * Returns an empty entity of the subclass that matches the stereotype read from the reader. No
     * fields are filled here.
     */
    private Document createDocumentEntity(IDataReader reader) throws Exception {
        Document document;
        DocumentStereotype stereotype = findStereotype(reader);

        switch (stereotype) {
            case BasicDocument:
                document = new BasicDocument();
                break;
            case PriceReductionDocument:
                document = new PriceReductionDocument();
                break;
            case AvailabilityCheckDocument:
                document = new AvailabilityCheckDocument();
                break;
            case AmountDocument:
                document = new AmountDocument();
                break;
            case SettlementDocument:
                document = new SettlementDocument();
                break;
            default:
                // Any stereotype other than the five listed stops loading with a translated user
                // message instead of falling back to a plain Document.
                throw new LibraryException(
                        Dictionary.getInstance().translate("e24ed8a2-b5ca-4e93-9cd5-94eea46f7709", "Nie udało się utworzyć encji dokumentu.", ContextType.UserMessage),
                        Dictionary.getInstance().translate("a996f9eb-8629-4a45-a15a-25f4479de483", "Nieznany stereotyp dokumentu.", ContextType.UserMessage));
        }

        return document;
    }

}
