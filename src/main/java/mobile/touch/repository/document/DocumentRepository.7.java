package mobile.touch.repository.document;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryLogCreationMoment;
import mobile.touch.domain.entity.document.inventory.InventoryLogState;
import mobile.touch.domain.entity.document.inventory.InventoryOperationType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;

public class DocumentRepository
    extends ActivityExecutionBaseRepository
    implements IMultiplicitySupport
{
    private static final int DocumentEntityId = EntityType.Document.getValue();

    protected final AddressCollectionRepository _addressCollectionRepository = new AddressCollectionRepository(null);
    protected final DocumentPartySummaryRepository _documentPartySummaryRepository = new DocumentPartySummaryRepository(null);
    /**
     * The insert path runs its own steps between the transaction calls below, so each of these
     * repositories is built once per repository instance and reused.
     */
    protected final SignatureCollectionRepository _signatureCollectionRepository = new SignatureCollectionRepository(null);

    protected Document insertEntity(Document item, int id)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // These two run inside the transaction and before the parameters are built. A failure
            // here rolls back before any dbo_Document row is written, and changes they make to
            // item reach the insert.
            generateRelatedAndDerivedDocumentsIfNeeded(item);
            settleConsumerPromotion(item);

            final int entityId = DocumentEntityId;
            // Party summaries are keyed by item.getId(), not by the id argument that becomes
            // DocumentId in the insert.
            final int entityElementId = item.getId();

            final int creatorPartySummaryId = this.createPartyRoleSummaryId(item.getCreatorPartySummaryId(), entityId, entityElementId, DocumentRoleType.Creator.getValue(), false);
            final Integer clientPartySummaryId = this.createPartyRoleSummaryId(item.getClientPartySummaryId(), entityId, entityElementId, DocumentRoleType.Customer.getValue(), false);
            final Integer supplierPartySummaryId = this.createPartyRoleSummaryId(item.getSupplierPartySummaryId(), entityId, entityElementId, DocumentRoleType.Supplier.getValue(), false);
            final Integer ownerPartySummaryId = this.createPartyRoleSummaryId(item.getOwnerPartySummaryId(), entityId, entityElementId, DocumentRoleType.User.getValue(), true);

            final DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(
                "insert into dbo_Document (DocumentId, DocumentDefinitionId, StatusId, ProductCatalogId, DocumentNumber, CreatorPartySummaryId, ClientPartySummaryId, SupplierPartySummaryId, Remarks, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, NetDiscountValue, GrossDiscountValue, CurrencyId, HeaderDiscountPercent, CreateDate, CommunicationId, RelatedAvailabilityDocumentId, IsRelatedToBasicDocument, OwnerPartySummaryId, InventoryTypeId, InventoryEntityId, InventoryEntityElementId, PlannedDispatchDate, ValueInventoryTypeId, RelatedInventoryDocumentId, RelatedValueInventoryDocumentId, ValueInventoryEntityId, ValueInventoryEntityElementId, SettledNetValue, SettledGrossValue, SystemCreateDate, VarianceStatusId, TotalTimeSpent,DerivedFromDocumentId,ConcernsEntityId,ConcernsEntityElementId, SalesTaxPolicyId, TaxationRate, Tax, ValueInventoryLogState, InventoryLogState, AuditedDocumentId,LinkedEntityId, LinkedEntityElementId, DefaultHeaderDiscountPercent, CancelledSettlementGrossValue, CancelledSettlementNetValue, CancelledGrossValue, CancelledNetValue, SelectedBudgetUseDefinitionId, SelectedBudgetId, LinkedEntityElementLogState, LinkedEntityElementLinesLogState, SplitFromDocumentId, LinkedDetailEntityElementId,LinkedDetailEntityId,LinkedEntityElementLinesQuantityLogState ) values (@DocumentId, @DocumentDefinitionId, @StatusId, @ProductCatalogId, @DocumentNumber, @CreatorPartySummaryId, @ClientPartySummaryId, @SupplierPartySummaryId, @Remarks, @NetValue, @GrossValue, @NetValueAfterDiscount, @GrossValueAfterDiscount, @NetDiscountValue, @GrossDiscountValue, @CurrencyId, @HeaderDiscountPercent, @CreateDate, @CommunicationId, @RelatedAvailabilityDocumentId, @IsRelatedToBasicDocument, @OwnerPartySummaryId, @InventoryTypeId, @InventoryEntityId, @InventoryEntityElementId, @PlannedDispatchDate, @ValueInventoryTypeId, @RelatedInventoryDocumentId, @RelatedValueInventoryDocumentId, @ValueInventoryEntityId, @ValueInventoryEntityElementId, @SettledNetValue, @SettledGrossValue, @SystemCreateDate, @VarianceStatusId, @TotalTimeSpent,@DerivedFromDocumentId,@ConcernsEntityId,@ConcernsEntityElementId, @SalesTaxPolicyId, @TaxationRate, @Tax, @ValueInventoryLogState, @InventoryLogState,@AuditedDocumentId, @LinkedEntityId, @LinkedEntityElementId, @DefaultHeaderDiscountPercent, @CancelledSettlementGrossValue, @CancelledSettlementNetValue, @CancelledGrossValue, @CancelledNetValue, @SelectedBudgetUseDefinitionId, @SelectedBudgetId, @LinkedEntityElementLogState, @LinkedEntityElementLinesLogState, @SplitFromDocumentId,@LinkedDetailEntityElementId,@LinkedDetailEntityId,@LinkedEntityElementLinesQuantityLogState )");
            
            final List<DbParameter> parameterList = this.createParams(item, id, creatorPartySummaryId, clientPartySummaryId, supplierPartySummaryId, ownerPartySummaryId);

            query.setParameterList(parameterList);
            this._connector.executeNonQuery(query);

            // The document id and Unchanged state are set only after executeNonQuery succeeds.
            item.setDocumentId(id);
            item.setState(EntityState.Unchanged);

            // Only the dbo_Document insert and the steps above are inside this transaction.
            // Everything from here on runs after the commit.
            this._connector.commitTransaction();

            this.insertDocumentExecution(item);

            this.saveDocumentScopes(item);

            this.modifySignatureCollections(item, id);

            this.saveSplittedDocuments(item);

            // Temporary scope lines are cleared only after scopes and split documents are saved,
            // so those saves still see them.
            final boolean clearTempScopeLines = this.canClearTempScopeLines(item);
            if (clearTempScopeLines)
            {
                final String productScopeIdsString = this.getProductScopeIdsString(item);
                this.clearTempScopeLines(productScopeIdsString);
            }

            // The insert path writes the budget log itself. modifyAllAttributes only does so for
            // documents already in the Unchanged state.
            this.modifyBudgetLog(item);

            final GpsSupport gpsSupport = item.getGpsSupport();
            if (gpsSupport != null)
            {
                gpsSupport.flush();
            }

            this.insertDocumentLog(item, 1);

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();

            throw ex;
        }

    }

    /**
     * Only a value equal to Integer 1 marks an interim document. A missing key, Boolean true, Long
     * 1 or the string "1" all read the final dbo_Document table.
     */
    protected boolean isInterimDocument(Map<String, Object> keys)
    {
        Object proposedTaskExecution = keys.get("ProposedTaskExecution");
        return (proposedTaskExecution != null) && (proposedTaskExecution.equals(1));
    }

    protected void modifyAddressCollections(Document document)
		throws Exception
    {
        List<AddressCollection> addressCollections = document.getAddressCollections(true);

        if (addressCollections != null)
        {
            this._addressCollectionRepository.modifyCollections(addressCollections);
        }
    }

    @Override
    protected void modifyAllAttributes(AttributeSupportBaseEntityElement entityElement, EntityState entityState)
		throws Exception
    {
        Document document = (Document) entityElement;

        // An Unchanged document gets a new budget log only when a budget-related attribute
        // changed. Other states fall through to the base handling alone.
        if (entityState == EntityState.Unchanged && document.hasAttributeConcernsBudgetChanged())
        {
            this.modifyBudgetLog(document);
        }

        super.modifyAllAttributes(entityElement, entityState);
    }

    protected void modifySignatureCollections(Document document, int documentId)
        throws Exception
    {
        List<SignatureCollection> signatureCollections = document.getSignatureCollections(false);
        if (signatureCollections != null)
        {
            this._signatureCollectionRepository.modifyCollections(signatureCollections, documentId);
        }

        // The related availability check document's signatures are stored under that document's
        // id, not under documentId.
        if (document instanceof BasicDocument
            && document.getRelatedAvailabilityDocumentId() != null)
        {
            AvailabilityCheckDocument relatedAvailabilityCheckDocument = ((BasicDocument) document).getRelatedAvailabilityCheckDocument();

            if (relatedAvailabilityCheckDocument != null)
            {
                List<SignatureCollection> relatedSignatureCollections = relatedAvailabilityCheckDocument.getSignatureCollections();

                this._signatureCollectionRepository.modifyCollections(relatedSignatureCollections, document.getRelatedAvailabilityDocumentId());
            }
        }
    }

    protected IDataReader prepareDataReader(EntityIdentity entityIdentity)
		throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList;

        parameterList = new ArrayList<DbParameter>();
        Map<String, Object> keys = entityIdentity.getKeys();

        DbParameterSingleValue identifier = this.createParameter("@Id", DbType.Integer, keys.get("Id"));
        parameterList.add(identifier);

        boolean interimDocument = isInterimDocument(keys);

        if (interimDocument)
        {
            // Interim rows expose DocumentInterimId under the name DocumentId and carry party role
            // ids instead of party summary ids. Readers must not expect the full column set here.
            query.setQueryTemplate(
				"select " +
					"\tdoc.DocumentInterimId as DocumentId, " +
                    "\tdoc.DocumentDefinitionId, " +
					"\tdoc.CommunicationId, " +
					"\tdoc.ProductCatalogId, " +
					"\tdoc.StatusId, " +
					"\tdoc.SalesPromotionId, " +
					"\tdoc.CreatorPartyRoleId, " +
					"\tdoc.OwnerPartyRoleId, " +
					"\tdoc.ClientPartyRoleId, " +
					"\tdoc.SupplierPartyRoleId, " +
					"\tdocd.DocumentStereotypeId as DocumentStereotypeId" +
					" from " +
					" \tdbo_DocumentInterim doc " +
					"\tjoin dbo_DocumentDefinition docd on doc.DocumentDefinitionId = docd.DocumentDefinitionId" +
					" where " +
					"\tDocumentInterimId = @Id"
            );
        }
        else
        {
            // The inner join on dbo_DocumentDefinition supplies DocumentStereotypeId. A document
            // whose definition row is absent yields no row at all.
            query.setQueryTemplate(
				"select " +
					"\tdoc.DocumentId, " +
					"\tdoc.DocumentDefinitionId, " +
					"\tdoc.StatusId, " +
					"\tdoc.ProductCatalogId, " +
					"\tdoc.DocumentNumber, " +
					"\tdoc.CreatorPartySummaryId, " +
					"\tdoc.ClientPartySummaryId, " +
					"\tdoc.SupplierPartySummaryId, " +
					"\tdoc.Remarks, " +
					"\tdoc.NetValue, " +
					"\tdoc.GrossValue, " +
					"\tdoc.NetValueAfterDiscount, " +
					"\tdoc.GrossValueAfterDiscount, " +
					"\tdoc.NetDiscountValue, " +
					"\tdoc.GrossDiscountValue, " +
					"\tdoc.CurrencyId, " +
					"\tdoc.HeaderDiscountPercent, " +
					"\tdoc.CreateDate, " +
					"\tdoc.CommunicationId, " +
					"\tdoc.RelatedAvailabilityDocumentId, " +
					"\tdoc.IsRelatedToBasicDocument, " +
					"\tdoc.OwnerPartySummaryId, " +
					"\tdoc.InventoryTypeId, " +
					"\tdoc.InventoryEntityId, " +
					"\tdoc.InventoryEntityElementId, " +
					"\tdoc.PlannedDispatchDate," +
					
					"\tdoc.ConfirmedNetValue," +
					"\tdoc.ConfirmedGrossValue," + 
					"\tdoc.ConfirmedNetValueAfterDiscount," +
					"\tdoc.ConfirmedGrossValueAfterDiscount," +  
					 "\tdoc.ConfirmationStatusId, " +
                    
                    "\tdoc.ValueInventoryTypeId, " +
					"\tdoc.RelatedInventoryDocumentId, " +
					"\tdoc.RelatedValueInventoryDocumentId, " +
					"\tdoc.ValueInventoryEntityId, " +
					"\tdoc.ValueInventoryEntityElementId, " +
					"\tdoc.SettledNetValue, " +
                    "\tdoc.SettledGrossValue, " +
					"\tdoc.SystemCreateDate,  " +
					"\tdoc.VarianceStatusId, " +
					"\tdoc.TotalTimeSpent," +
					"\tdoc.DerivedFromDocumentId," +
					"\tdocd.DocumentStereotypeId as DocumentStereotypeId, " +
					"\tdoc.ConcernsEntityId," +
					"\tdoc.ConcernsEntityElementId, " +
				    "\tdoc.SalesTaxPolicyId, " +
					"\tdoc.TaxationRate, " +
					"\tdoc.Tax," +
					"\tdoc.ValueInventoryLogState, " +
					"\tdoc.InventoryLogState," +
					"\tdoc.AuditedDocumentId, " +
			        "\tdoc.LinkedEntityId, " +
					"\tdoc.LinkedEntityElementId, " +
					"\tdoc.DefaultHeaderDiscountPercent, " +
					"\tdoc.CancelledSettlementGrossValue, " +
					"\tdoc.CancelledSettlementNetValue,  " +
					"\tdoc.CancelledGrossValue,  " +
					"\tdoc.CancelledNetValue,  " +
					"\tdoc.SettlementLimitationTypeId, " +
					"\tdoc.SelectedBudgetUseDefinitionId, " +
					"\tdoc.SelectedBudgetId, " +
					"\tdoc.LinkedEntityElementLogState, " +
					"\tdoc.LinkedEntityElementLinesLogState, " +
					"\tdoc.SplitFromDocumentId, " +
					"\tdoc.linkedDetailEntityElementId, " +
					"\tdoc.linkedDetailEntityId, " +
					"\tdoc.LinkedEntityElementLinesQuantityLogState" +

					" from " +
					" \tdbo_Document doc " +
					"\tjoin dbo_DocumentDefinition docd on doc.DocumentDefinitionId = docd.DocumentDefinitionId" +
					" where " +
					"\tDocumentId = @Id"
            );
        }
        query.setParameterList(parameterList);
        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

    protected boolean shouldStoreInventoryCorrections(Document document)
    {
        boolean isWorkingOnInventory = document.isWorkingOnInventory();
        DocumentDefinition definition = document.getDocumentDefinition();
        // Requires a non-null document definition. A null action type is treated the same as
        // NoAction.
        InventoryDocumentActionType inventoryActionType = definition.getInventoryDocumentActionType();

        boolean isActionChangingInventoryState = false;
        if (inventoryActionType != null && !inventoryActionType.equals(InventoryDocumentActionType.NoAction))
        {
            isActionChangingInventoryState = true;
        }

        return isWorkingOnInventory && isActionChangingInventoryState;
    }

    protected boolean shouldStoreValueInventoryCorrections(Document document)
    {
        boolean isWorkingOnValueInventory = document.isWorkingOnValueInventory();
        DocumentDefinition definition = document.getDocumentDefinition();
        InventoryDocumentActionType inventoryActionType = definition.getValueInventoryDocumentActionType();

        boolean isActionChangingInventoryState = false;
        if (inventoryActionType != null && !inventoryActionType.equals(InventoryDocumentActionType.NoAction))
        {
            isActionChangingInventoryState = true;
        }

        return isWorkingOnValueInventory && isActionChangingInventoryState;
    }

    /**
     * Every party summary is re-pointed at documentId before saving. A null list is still handed
     * to modifyList unchanged.
     */
    protected void storeDocumentPartySummaryList(Document item, int documentId)
		throws Exception
    {
        List<DocumentPartySummary> partySummaryList = item.getDocumentPartySummaryList();

        if (partySummaryList != null)
        {
            for(DocumentPartySummary element : partySummaryList)
            {
                element.setEntityElementId(documentId);
            }
        }

        this._documentPartySummaryRepository.modifyList(partySummaryList);
    }

    protected void storeInventoryCorrections(Document document)
		throws Exception
    {
        boolean changeInventory = this.shouldStoreInventoryCorrections(document);
        Integer inventoryLogState = document.getInventoryLogState();
        
        // Runs only while no log state is recorded. Once logs are included or canceled, later
        // saves leave inventory untouched.
        if (changeInventory && inventoryLogState == null)
        {
            DocumentDefinition docDefinition = document.getDocumentDefinition();

            InventoryDocumentActionType inventoryDocumentActionType = docDefinition.getInventoryDocumentActionType();

            DocumentDefinitionInventoryUseStatusRepository documentDefinitionInventoryUseStatusRepository = new DocumentDefinitionInventoryUseStatusRepository();
            // Maps status id to the inventory operation type ids configured for that status. A
            // status with no entry gives a null list below.
            Map<Integer, List<Integer>> statusInvOperationType = documentDefinitionInventoryUseStatusRepository.getInventoryStatusListForDocument(document);

            Integer logCreationMomentId = docDefinition.getInventoryLogCreationMomentId();

            InventoryLogCreationMoment logCreationMoment;

            if (logCreationMomentId != null)
            {
                logCreationMoment = InventoryLogCreationMoment.getType(logCreationMomentId);
            }
            else
            {
                // A definition with no log creation moment behaves as Never.
                logCreationMoment = InventoryLogCreationMoment.Never;
            }

            boolean creationMomentAlways = logCreationMoment == InventoryLogCreationMoment.Always ? true : false;
            boolean creationMomentWhileChangingStatus = logCreationMoment == InventoryLogCreationMoment.WhileChangingStatus ? true : false;
            boolean creationMomentNever = logCreationMoment == InventoryLogCreationMoment.Never ? true : false;
            
            
            Integer currentStatusId = document.getStatusId();

            Integer operationInventoryChangeId = InventoryOperationType.ChangeInventoryState.getValue();
            List<Integer> operationTypeIdList = statusInvOperationType != null ? statusInvOperationType.get(currentStatusId) : null;

            final boolean operationStatusChangeInventoryState = operationTypeIdList != null && operationTypeIdList.contains(operationInventoryChangeId);
            final boolean lackOperationForStatus = operationTypeIdList == null || operationTypeIdList.isEmpty();

            // The loop stops at the first other status whose operations include
            // ChangeInventoryState. The current status is skipped.
            boolean existsChangeInventoryForAnotherStatus = false;

            if (statusInvOperationType != null)
            {
                Iterator<Map.Entry<Integer, List<Integer>>> mapIterator = statusInvOperationType.entrySet().iterator();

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
            boolean isCreateLogStateStatus = operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CreateLog.getValue());
            boolean isCancelLogStateStatus = operationTypeIdList != null && operationTypeIdList.contains(InventoryOperationType.CancelLog.getValue());

            // Inventory state changes when the current status says so explicitly. As a fallback,
            // it also changes when the current status has no operations, no other status changes
            // inventory, and the document is done. For example, with map {5:
            // [ChangeInventoryState]} and current status 3 with no entry, the fallback is false
            // because status 5 owns the change. With an empty or null map and a done document, it
            // is true.
            boolean isChangeInventoryStateStatus = operationStatusChangeInventoryState || ((lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone) ? true : false);
            // Since && binds tighter than ||, this reads: Always, or (WhileChangingStatus and
            // (change or CreateLog)), or (Never and change), or the same fallback as above.
            boolean createLogForDecrease = (creationMomentAlways || creationMomentWhileChangingStatus && (operationStatusChangeInventoryState || isCreateLogStateStatus)
                    || creationMomentNever && operationStatusChangeInventoryState || (lackOperationForStatus && !existsChangeInventoryForAnotherStatus && isDocumentDone)) ? true : false;

            if (inventoryDocumentActionType == InventoryDocumentActionType.DecrementState)
            {
                // For a decrement, a CancelLog status takes priority over writing new entries.
                if(isCancelLogStateStatus)
                {
                    this.cancelInventoryLogs(document);
                    document.setInventoryLogState(InventoryLogState.LogsCanceled);
                }
                else if (createLogForDecrease)
                {
                    // Entries can be written without changing stock, for example under Always. The
                    // second argument says whether they count against inventory now.
                    saveOrUpdateInventoryEntries(document, isChangeInventoryStateStatus);
                }

                if (isChangeInventoryStateStatus)
                {
                    document.setInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (inventoryDocumentActionType == InventoryDocumentActionType.IncrementState)
            {
                // For an increment, the creation moment is ignored. Entries are written only on a
                // status that changes inventory, and they always count.
                if (isChangeInventoryStateStatus)
                {
                	saveOrUpdateInventoryEntries(document, true);
                	document.setInventoryLogState(InventoryLogState.LogsIncluded);
                }
            }
            else if (document instanceof BasicDocument)
            {
                // The InventoryUpdate action is honoured only for BasicDocument. Other document
                // types with that action are left as they are.
                if (inventoryDocumentActionType == InventoryDocumentActionType.InventoryUpdate)
                {
                	if (isCancelLogStateStatus)
                	{
                		this.cancelInventoryLogs(document);
                    	document.setInventoryLogState(InventoryLogState.LogsCanceled);
                	}
                	else
                	{
                    	// Increase follows the change-state rule and decrease follows the
                    	// log-creation rule, so a status can allow one without the other.
                    	boolean hasStatusAssignedForIncrease = isChangeInventoryStateStatus;
                    	boolean hasStatusAssignedForDecrease = createLogForDecrease;
                    	this.updateInventoryEntriesForInventoryUpdate(document, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease);

                    	if (isChangeInventoryStateStatus)
                    	{
                    		document.setInventoryLogState(InventoryLogState.LogsIncluded);
                    	}
                	}
                }
            }
        }
    }    
}
