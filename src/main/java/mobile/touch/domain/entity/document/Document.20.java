package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import zallatia.common.GpsJobComplete;
import zallatia.common.print.IPrintSupport;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementMethodSign;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Lint's SparseArray suggestion is silenced because this class keeps Integer-keyed maps such as
 * the unit cache.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport,
        ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport {

	/** Document id. */
    private Integer _documentId;
    /** Document definition id. */
    protected Integer _documentDefinitionId;
	/** Document definition. */
	protected DocumentDefinition _documentDefinition;
	/** Concerns entity id. */
	private Integer _concernsEntityId;
    /** Concerns entity element id. */
    private Integer _concernsEntityElementId;
	/** Linked entity id. */
	private Integer _linkedEntityId;
	/** Linked entity element id. */
	private Integer _linkedEntityElementId;
    /** Value inventory type. */
	private InventoryType _valueInventoryType;
	/** Value inventory entity id. */
	private Integer _valueInventoryEntityId;
	/** Value inventory entity element id. */
	private Integer _valueInventoryEntityElementId;
	/** Value inventory state. */
	private BigDecimal _valueInventoryState;
	/** Client party summary id. */
	private Integer _clientPartySummaryId;
	/** Current communication step. */
	protected CommunicationStep _currentStep;
	/** Identifier of communication. */
	private Integer _communicationId;
	/** Communication task id. */
	private Integer _communicationTaskId;
    /** Determines whether current document was persisted. */
    private boolean _isPersisted;
    /** Determines whether the document is new. */
    private boolean _isNew;

    /**
     * Stays null until loadUnitCache finds a product catalog id, and it is never reloaded after
     * that.
     */
    protected Map<Integer, Map<Integer, ProductUnit>> _unitCache;

    private Document _sourceDocumentForSupplierDocument;
    private OnSupplierDocumentEnd _onSupplierDocumentEnd;

    private List<ProductScope> _productScopeList;
    private List<ProductScope> _productScopeWithCategoryList;
    private Map<Pair<Integer, Integer>, Boolean> _scopeTypeForPromotionTypeList = new HashMap<Pair<Integer, Integer>, Boolean>();
    /**
     * Set once the scope lists have been loaded, so later calls to loadPreviousScopesList do
     * nothing.
     */
    boolean _didCalculatedScopeList;

    @Override
    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało załadowac dodatkowych danych budżetowych")
    public void loadOtherBudgetData() throws Exception {
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się załadować listy scop z poprzednich dokumentów")
    public void loadPreviousScopesList() throws Exception {
        // The lists load only once per document. While the client party summary id is still null,
        // nothing is loaded and the flag stays false, so a later call can still load them.
        if (!_didCalculatedScopeList && _clientPartySummaryId != null) {
            ProductScopeRepository productScopeRepository = this.getProductScopeRepository();
            Map<EntityType, List<ProductScope>> resultMap = productScopeRepository.loadPreviousScopesList(this);
            // A key missing from the result map leaves the matching list null.
            this._productScopeList = resultMap.get(EntityType.Product);
            // Emptied whenever the scope lists are reloaded, so no entry outlives the lists it sat
            // next to.
            this._scopeTypeForPromotionTypeList.clear();
            this._productScopeWithCategoryList = resultMap.get(EntityType.Attribute);
            this._didCalculatedScopeList = true;
        }
    }

    public void loadUnitCache(List<Integer> productCatalogEntryIdCollection) throws Exception {
        // Only the first successful load counts. Later calls with other entry ids keep the cached
        // map. If there is no catalog id, the cache stays null and the next call tries again.
        if (this._unitCache == null) {
            ProductUnitRepository productUnitRepository = this.getProductUnitRepository();
            Integer productCatalogId = getProductCatalogId();

            if (productCatalogId != null) {
                this._unitCache = productUnitRepository.getProductsFromCatalogUnitCollection(productCatalogId,
                        productCatalogEntryIdCollection);
            }
        }
    }

    public boolean loadValueInventory() throws Exception {
        // The document definition must already be set, or this throws NullPointerException.
        Integer valueInventoryTypeId = this._documentDefinition.getValueInventoryTypeId();
        boolean result = true;
        if (valueInventoryTypeId != null) {
            InventoryType inventoryType = InventoryType.find(valueInventoryTypeId);

            // Inventory types that need an instance are not loaded here. With no value inventory
            // type, or with one that needs an instance, the result stays true.
            if (!inventoryType.isInventoryInstanceRequired()) {
                result = loadValueInventoryTypeData(inventoryType);
            }
        }
        return result;
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się załadować stanu magazynu")
    public void loadValueInventoryState() throws Exception {
        if (isWorkingOnValueInventory()) {
            InventoryDocumentActionType actionType = this._documentDefinition.getValueInventoryDocumentActionType();
            // A null action type counts as not decrementing.
            boolean inventoryDecrement = actionType != null && actionType
                    .equals(InventoryDocumentActionType.DecrementState);

            InventoryRepository inventoryRepository = this.getInventoryRepository();
            this._valueInventoryState = inventoryRepository.getValueInventoryState(this._valueInventoryType.getInventoryTypeId(),
                    this._valueInventoryEntityId, this._valueInventoryEntityElementId, inventoryDecrement, this._documentId);
        }
    }

    @Override
    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się zablokować atrybutów budżetowych")
    public void lockBudgetAttributes() throws Exception {
        lockAttributesFromBudgets();
    }

    /**
     * A related inventory document is only suggested when this document decrements stock, a
     * related definition id is set, and that definition increments stock. The measures must also
     * match.
     */
    public boolean makeSureToGenerateRelatedInventoryDocument() throws Exception {
        boolean result = false;

        InventoryDocumentActionType actionType = this._documentDefinition
                .getInventoryDocumentActionType();
        boolean inventoryDecrement = actionType != null && actionType
                .equals(InventoryDocumentActionType.DecrementState);

        Integer inventoryDocumentDefinitionId = this._documentDefinition.getRelatedInventoryDocumentTypeId();

        if (inventoryDocumentDefinitionId != null && inventoryDecrement) {
            DocumentDefinition relatedDocumentDefinition = DocumentDefinition
                    .find(inventoryDocumentDefinitionId);

            InventoryDocumentActionType relatedActionType = relatedDocumentDefinition.getInventoryDocumentActionType();
            boolean inventoryIncrement =
                            relatedActionType != null && relatedActionType.equals(InventoryDocumentActionType.IncrementState);

            if (inventoryIncrement) {
                // The first measure flag that is true on this definition picks the branch.
                // Quantity-value accepts quantity, quantity-value or price-and-quantity. Quantity
                // accepts only quantity. Price-and-quantity accepts price-and-quantity or
                // quantity.
                if (this._documentDefinition.isQuantityValueMeasure()) {
                    if (relatedDocumentDefinition.isQuantityMeasure() ||
                            relatedDocumentDefinition.isQuantityValueMeasure() ||
                            relatedDocumentDefinition.isPriceAndQuantityMeasure()) {
                        result = true;
                    }
                } else if (this._documentDefinition.isQuantityMeasure()) {
                    if (relatedDocumentDefinition.isQuantityMeasure()) {
                        result = true;
                    }
                } else if (this._documentDefinition.isPriceAndQuantityMeasure()) {
                    if (relatedDocumentDefinition.isPriceAndQuantityMeasure() || relatedDocumentDefinition.isQuantityMeasure()) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * This has the same decrement/increment precondition as
     * makeSureToGenerateRelatedInventoryDocument, but it reads the value-inventory settings.
     * Compatibility depends on the stereotype of each definition.
     */
    public boolean makeSureToGenerateRelatedValueInventoryDocument() throws Exception {
        boolean result = false;

        InventoryDocumentActionType actionType = this._documentDefinition.getValueInventoryDocumentActionType();
        boolean inventoryDecrement = actionType != null && actionType.equals(InventoryDocumentActionType.DecrementState);

        Integer valueInventoryDocumentDefinitionId = this._documentDefinition.getRelatedValueInventoryDocumentTypeId();

        if (valueInventoryDocumentDefinitionId != null && inventoryDecrement) {
            DocumentDefinition relatedDocumentDefinition = DocumentDefinition
                    .find(valueInventoryDocumentDefinitionId);

            InventoryDocumentActionType relatedActionType =
                    relatedDocumentDefinition.getValueInventoryDocumentActionType();
            boolean inventoryIncrement =
                            relatedActionType != null && relatedActionType.equals(InventoryDocumentActionType.IncrementState);

            if (inventoryIncrement) {
                DocumentStereotype docStereotype = this._documentDefinition.getDocumentStereotype();
                DocumentStereotype relatedDocStereotype = relatedDocumentDefinition.getDocumentStereotype();
                // This document's stereotype must not be null, since a switch on a null enum
                // throws NullPointerException. Stereotypes not listed leave the result false.
                switch (docStereotype) {
                    case BasicDocument:
                        // For a basic document the branches are checked in order: value measure,
                        // then price-and-quantity, then any price type. A definition matching an
                        // earlier branch never reaches a later one.
                        if (this._documentDefinition.isValueMeasure()) {
                            if (relatedDocumentDefinition.isValueMeasure() || relatedDocStereotype == DocumentStereotype.AmountDocument) {
                                result = true;
                            }
                        } else if (this._documentDefinition.isPriceAndQuantityMeasure()) {
                            if ((relatedDocStereotype == DocumentStereotype.BasicDocument &&
                                    relatedDocumentDefinition.isPriceAndQuantityMeasure()) ||
                                    (relatedDocStereotype == DocumentStereotype.BasicDocument &&
                                    relatedDocumentDefinition.isValueMeasure()) ||
                                    (relatedDocStereotype == DocumentStereotype.AmountDocument)) {
                                result = true;
                            }
                        } else if (this._documentDefinition.getPriceTypeId() != null) {
                            if ((relatedDocStereotype == DocumentStereotype.BasicDocument &&
                                    relatedDocumentDefinition.getPriceTypeId() != null &&
                                    !relatedDocumentDefinition.isValueMeasure()) ||
                                    (relatedDocStereotype == DocumentStereotype.BasicDocument &&
                                    relatedDocumentDefinition.isValueMeasure()) ||
                                    (relatedDocStereotype == DocumentStereotype.AmountDocument) ||
                                    (relatedDocStereotype == DocumentStereotype.BasicDocument &&
                                    relatedDocumentDefinition.isPriceAndQuantityMeasure())) {
                                result = true;
                            }
                        }
                        break;
                    case PriceReduction:
                        if (relatedDocStereotype == DocumentStereotype.PriceReduction ||
                                relatedDocStereotype == DocumentStereotype.AmountDocument) {
                            result = true;
                        }
                        break;
                    case AmountDocument:
                    case PartnerDocument:
                        if (relatedDocStereotype == DocumentStereotype.AmountDocument) {
                            result = true;
                        }
                        break;
                }
            }
        }

        return result;
    }

    @Override
    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się dodać danych do szablonu komunikacji")
    public void persist() throws Exception {
        // The task id is looked up only when it is still unset and all the linking data exists. It
        // is resolved before super.persist() so the id is already set when the document is saved.
        if (this._communicationId != null && this._communicationTaskId == null &&
                this._currentStep != null && this._linkedEntityId != null && this._linkedEntityElementId != null) {
            this._communicationTaskId = this._currentStep.getCommunicationTaskIdForTaskDefinitionLinkedWithConsumerPromotion(
                    EntityType.DocumentDefinition.getValue(), this._documentDefinitionId, _linkedEntityId,
                    _linkedEntityElementId, _concernsEntityId, _concernsEntityElementId);
        }

        super.persist();

        // The source document is told only after this supplier document has been saved.
        if (this._sourceDocumentForSupplierDocument != null) {
            this._sourceDocumentForSupplierDocument.afterPersistSupplierDocument();
        }

        // Set only after the save and the notification succeed. An exception leaves the document
        // marked as not persisted.
        this._isPersisted = true;

        // The communication task is changed only after the document is saved, so the change never
        // refers to an unsaved document.
        if (this._currentStep != null && this._concernsEntityId != null && this._communicationTaskId != null) {
            this._currentStep.modifyCommunicationTaskForAspectWithExecutionLevel(this._communicationTaskId,
                    this._concernsEntityId, this._concernsEntityElementId);
        }
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się zaktualizować łącznego czasu")
    public void persistTotalTimeSpent() throws Exception {
        // The time log is updated first so that the total written next includes it.
        this.updateUserDocumentTimeLog();
        DocumentRepository documentRepository = this.getDocumentRepository();
        documentRepository.updateTotalTimeSpent(this);
    }

    @Override
    public boolean processGpsSupport(Context context, GpsJobComplete gpsJobComplete) throws Exception {
        boolean result = false;

        GpsSupport gpsSupport = this.getGpsSupport();
        // GPS handling runs at most once per document. The flag is set only after process()
        // returns, so if it throws, a later call starts again.
        if (gpsSupport != null && !didGpsSupportStarted()) {
            gpsSupport.setContext(context);
            result = gpsSupport.existsBlockingTask();

            GpsSupportProcessor gpsProcessor = new GpsSupportProcessor(gpsSupport);
            // The completion callback is attached only for a blocking task. The true result then
            // tells the caller to wait for it.
            if (result) {
                gpsProcessor.setGpsJobComplete(gpsJobComplete);
            }
            gpsProcessor.process();

            setDidGpsSupportStarted(true);

            // The processor is registered with the activity only when the context is a
            // TouchActivity. Otherwise nothing outside keeps a reference to it.
            if (context instanceof TouchActivity) {
                ((TouchActivity) context).addGpsSupport(gpsProcessor);
            }
        }

        return result;
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się wczytać budżetów")
    @Override
    public void reloadBudgetBeforePersist() throws Exception {
        // Only a new document reloads its budgets before saving.
        if (this._isNew) {
            this.loadBudgetData(true, false);
        }
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się przywrócić dokumentu zabezpieczającego w razie anulowania")
    public void restoreAfterCancelSupplierDocument() throws Exception {
        // Cancelling undoes the delete mark on every line before the end-of-supplier-document
        // callback runs.
        for (DocumentLine documentLine : this.getDocumentLines()) {
            documentLine.setMarkedToDelete(false);
        }

        if (this._onSupplierDocumentEnd != null) {
            this._onSupplierDocumentEnd.afterCancel();
        }
    }
}
