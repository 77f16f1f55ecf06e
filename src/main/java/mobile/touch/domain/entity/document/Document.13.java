package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.ValidationType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import mobile.touch.component.basicdocument.ConsumerPromotionObjectsQuantitySettlementValidator;
import mobile.touch.component.basicdocument.ConsumerPromotionObjectsSettlementValidator;
import mobile.touch.component.basicdocument.ConsumerPromotionSettlementValidator;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentLinkType;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport
        implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport,
        IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider,
        CommandMultiplicationSupport{
    private static final String MaxDiscountErrorValidatorFilterName;
    private static final Entity _entity;
    private boolean _isRelatedToBasicDocument;
    private Integer _lastStatusId;
    private ValidatorDefinition _maxDiscountExceededValidatorDefinition;
    /**
     * Net amounts start at zero. The discount setters turn null into zero, but setNetValue stores
     * null as given.
     */
    private BigDecimal _netValue = BigDecimal.ZERO;
    private BigDecimal _netDiscountValue = BigDecimal.ZERO;
    private BigDecimal _netPromotionDiscountValue = BigDecimal.ZERO;
    private BigDecimal _netValueAfterDiscount = BigDecimal.ZERO;
    /**
     * Initial values start null and change only through their setters, which raise no property
     * change.
     */
    private BigDecimal _initialNetValue;
    private BigDecimal _initialGrossValue;
    private BigDecimal _initialNetValueAfterDiscount;
    private BigDecimal _initialGrossValueAfterDiscount;
    private boolean _isNew;
    private boolean _isNewDerivedDocument;
    private boolean _isClientReadOnly;

	private Integer _linkedEntityElementId;
    private Integer _linkedEntityId;
    private Integer _linkedDetailEntityElementId;
    private Integer _linkedDetailEntityId;
    private Integer _relatedInventoryDocumentId;
    private Integer _relatedValueInventoryDocumentId;
    private Integer _linkedEntityElementLinesLogState;
    private Integer _linkedEntityElementLinesQuantityLogState;
    private Integer _linkedEntityElementLogState;
    private Integer _inventoryLogState;
    private Integer _inventoryEntityElementId;
    private Integer _inventoryEntityId;
    private Integer _documentId;
    private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;
    private BigDecimal _headerDiscountPercent = BigDecimal.ZERO;
    private InventoryEntryRepository _inventoryEntryRepository;
    private InventoryRepository _inventoryRepository;
    private int _inventoryQuantityTypeId = 1;
    private DocumentDetailLevel _inventoryDetailLevel;

    private InventoryType _inventoryType;

    private InventoryStateUpdateOperationRange _inventoryStateUpdateOperationRange;

    protected DocumentDefinition _documentDefinition;
    
    protected Integer _documentDefinitionId;

	
	public BigDecimal getHeaderDiscountPercent()
	{
		return _headerDiscountPercent;
	}
	/**
	 * Null becomes zero and anything above 100 is capped at 100, for example 150 becomes 100.
	 * Negative values are stored unchanged. Listeners receive the stored value, not the argument.
	 */
	public void setHeaderDiscountPercent(BigDecimal headerDiscountPercent) throws Exception
	{
		if (headerDiscountPercent == null)
		{
			this._headerDiscountPercent = BigDecimal.ZERO;
		}
		else
		{
			BigDecimal maxNumber = new BigDecimal(100);
			if (headerDiscountPercent.compareTo(maxNumber) > 0)
				this._headerDiscountPercent = new BigDecimal(100);
			else
				this._headerDiscountPercent = headerDiscountPercent;
		}
		this.onPropertyChange("HeaderDiscountPercent", this._headerDiscountPercent);
		this.modified();
	}
	
	public Integer getId()
	{
		return this._documentId; 
	}


	public BigDecimal getInitialGrossValue() {
		return _initialGrossValue;
	}
	public void setInitialGrossValue(BigDecimal initialGrossValue) {
		this._initialGrossValue = initialGrossValue;
	}

	public BigDecimal getInitialGrossValueAfterDiscount() {
		return _initialGrossValueAfterDiscount;
	}
	public void setInitialGrossValueAfterDiscount(BigDecimal initialGrossValueAfterDiscount) {
		this._initialGrossValueAfterDiscount = initialGrossValueAfterDiscount;
	}

	public BigDecimal getInitialNetValue() {
		return _initialNetValue;
	}

	public void setInitialNetValue(BigDecimal initialNetValue) {
		this._initialNetValue = initialNetValue;
	}

	public BigDecimal getInitialNetValueAfterDiscount() {
		return _initialNetValueAfterDiscount;
	}

	public void setInitialNetValueAfterDiscount(BigDecimal initialNetValueAfterDiscount) {
		this._initialNetValueAfterDiscount = initialNetValueAfterDiscount;
	}

	public DocumentDetailLevel getInventoryDetailLevel() {
		return this._inventoryDetailLevel;
	}

	public void setInventoryDetailLevel(DocumentDetailLevel inventoryDetailLevel) {
		this._inventoryDetailLevel = inventoryDetailLevel;
	}
	public Integer getInventoryEntityElementId() {
		return _inventoryEntityElementId;
	}
	public void setInventoryEntityElementId(Integer inventoryEntityElementId) throws Exception {
		this._inventoryEntityElementId = inventoryEntityElementId;
		this.onPropertyChange("InventoryEntityElementId", _inventoryEntityElementId);
	}
	public Integer getInventoryEntityId() {
		return _inventoryEntityId;
	}
	public void setInventoryEntityId(Integer inventoryEntityId) {
		this._inventoryEntityId = inventoryEntityId;
	}
	/**
	 * Created lazily through the repository factory and cached. The cast assumes the factory
	 * returns an InventoryEntryRepository for this entity type.
	 */
	public InventoryEntryRepository getInventoryEntryRepository() throws Exception {
		if (_inventoryEntryRepository == null) {
			_inventoryEntryRepository = (InventoryEntryRepository) RepositoryFactory.getInstance()
					.getEntityRepository(EntityType.InventoryEntry.getValue());
		}
		return _inventoryEntryRepository;
	}
	public Integer getInventoryLogState() {
		return _inventoryLogState;
	}
	public void setInventoryLogState(Integer inventoryLogState) {
		this._inventoryLogState = inventoryLogState;
	}
	public int getInventoryQuantityTypeId() {
		return this._inventoryQuantityTypeId;
	}

	/**
	 * Created directly on first use and reused afterwards.
	 */
	public InventoryRepository getInventoryRepository() {
		if (_inventoryRepository == null) {
			_inventoryRepository = new InventoryRepository();
		}
		return _inventoryRepository;
	}
	/**
	 * Computed once and cached, so later changes to parameter 79 are not seen by this instance. A
	 * parameter that is absent or has no value falls back to getType(-2989). A value that maps to
	 * no range throws, and the cache stays null, so every later call reads the parameter again and
	 * throws again.
	 */
	public InventoryStateUpdateOperationRange getInventoryStateUpdateOperatingRange() throws Exception {
		if (_inventoryStateUpdateOperationRange == null) {

			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			IAppParameterValue appParameterValue = appParameterValueManager
					.getAppParameterValue(Integer.valueOf(79), _documentDefinitionId, this);



			if (appParameterValue != null && appParameterValue.hasValue()) {

				int inventoryStateUpdateOperatingRangeId = appParameterValue.getValueAsInt();

				_inventoryStateUpdateOperationRange = InventoryStateUpdateOperationRange
						.getType(inventoryStateUpdateOperatingRangeId);

				if (_inventoryStateUpdateOperationRange == null) {
					String errorMessage = Dictionary
							.getInstance()
							.translate(
									"a14cb219-b9ab-4959-9a63-582b82def71a",
									"Niepoprawna wartość parametru Zakres działania akcji gospodarki magazynowej <Aktualizuje stan>.",
									ContextType.Error);

					throw new LibraryException( errorMessage);
				}
			} else {
				_inventoryStateUpdateOperationRange = InventoryStateUpdateOperationRange
						.getType(-2989);
			}
		}
		return _inventoryStateUpdateOperationRange;
	}
	
	public InventoryType getInventoryType() {
		return this._inventoryType;
	}

	public void setInventoryType(InventoryType inventoryType) {
		this._inventoryType = inventoryType;
	}

	/**
	 * Null when no inventory type is set.
	 */
	public Integer getInventoryTypeId() {
		Integer inventoryTypeId = null;
		if (_inventoryType != null) {
			inventoryTypeId = _inventoryType.getInventoryTypeId();
		}

		return inventoryTypeId;
	}

	/**
	 * Null clears the inventory type instead of looking it up.
	 */
	public void setInventoryTypeId(Integer inventoryTypeId) throws Exception {
		this._inventoryType = inventoryTypeId != null ? InventoryType.find(inventoryTypeId) : null;
	}

	/**
	 * Returns the number of derived document types that can be generated on request, not a 0/1
	 * flag. It is always 0 for a new derived document, and the factory is not consulted then.
	 */
	@Override
	public int getIsAnyDerivedDocumentToGenerateUponRequest() throws Exception {
		//Pobiera kolekcję typów dokumentów pochodnych,
		// które mogą być generowane na żądanie (generowane na żądanie = true)
		int isAnyDerivedDocumentToGenerateUponRequest = 0;
		if (!_isNewDerivedDocument) {
			DerivedDocumentFactory derivedDocumentFactory = DerivedDocumentFactory.getDerivedDocumentFactory(this);
			isAnyDerivedDocumentToGenerateUponRequest = derivedDocumentFactory
					.getAvailableDocumentTypesToGenerateUponRequestCollection(this, true).size();
		}

		return isAnyDerivedDocumentToGenerateUponRequest;
	}

	/**
	 * Flag form of hasSelectedLines(): 1 or 0.
	 */
	public int getIsAnySelectedLine() throws Exception {
		int isAnySelectedLine = 0;
		if (this.hasSelectedLines()) {
			isAnySelectedLine = 1;
		}
		return isAnySelectedLine;
	}
	public int getIsClientReadOnly() {
		boolean isClientReadOnly = _isClientReadOnly;
		return isClientReadOnly? 1: 0;
	}
	/**
	 * Without a document definition the client counts as required.
	 */
	public Boolean getIsClientRequired() {
		boolean isClientRequired = true;

		if (_documentDefinition != null) {
			isClientRequired = _documentDefinition.isClientRequired();
		}

		return isClientRequired;
	}

	/**
	 * Flag form of isEditableDocument(): 1 or 0.
	 */
	public int getIsEditable() {
		return this.isEditableDocument() ? 1 : 0;
	}

	/**
	 * Answers from isNew(), not from the _isNew field that setIsNew writes.
	 */
	public boolean getIsNew() {
		return this.isNew();
	}

	public void setIsNew(boolean isNew) {
		this._isNew = isNew;
	}
	
	public boolean getIsNewDerivedDocument() {
		return this._isNewDerivedDocument;
	}

	public void setIsNewDerivedDocument(boolean isNewDerivedDocument) {
		this._isNewDerivedDocument = isNewDerivedDocument;
	}

	/**
	 * True when the current status markers include Realized.
	 */
	public boolean getIsRealized() throws Exception {
		List<StatusMarkerDefinition> statusMarkerDefinitions = this.getStatusMarker();
		return StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Realized);
	}

	public Boolean getIsRelatedToBasicDocument() {
		return this._isRelatedToBasicDocument;
	}

	public void setIsRelatedToBasicDocument(Boolean value) throws Exception {
		this._isRelatedToBasicDocument = value;
		this.onPropertyChange("IsRelatedToBasicDocument", this._isRelatedToBasicDocument);
		this.modified();
	}
	/**
	 * Reports 1 only for an unchanged entity. Without a related inventory document it also needs a
	 * non-editable document. With one, an incrementing inventory action is enough on its own. The
	 * quantity inventory link wins over the value inventory link when both are set. This branch
	 * reads _documentDefinition without a null check.
	 */
	public int getIsReview() {

		boolean isReview;

		InventoryDocumentActionType inventoryDocumentActionType;
		
		if (_relatedInventoryDocumentId == null && _relatedValueInventoryDocumentId == null)
		{
			isReview = this.getState().equals(EntityState.Unchanged) && !this.isEditableDocument();
		}
		else 
		{
			if (_relatedInventoryDocumentId != null) 
			{
				inventoryDocumentActionType = _documentDefinition.getInventoryDocumentActionType();
			}
			else 
			{
				inventoryDocumentActionType = _documentDefinition.getValueInventoryDocumentActionType();
			}
	
			boolean isIncrementingAction;
			
			if(inventoryDocumentActionType != null && inventoryDocumentActionType.equals(InventoryDocumentActionType.IncrementState))
			{
				isIncrementingAction = true;
			}
			else 
			{
				isIncrementingAction = false;
			}
			
			isReview = this.getState().equals(EntityState.Unchanged)
					&& (isIncrementingAction || !this.isEditableDocument());
		}

		return isReview ? 1 : 0;
	}
	/**
	 * Always returns 0.
	 */
	public Integer getIsSetPromotion() throws Exception {
		Integer isSetPromotion=0;
		return isSetPromotion;
	}
	/**
	 * 1 when a supplier can be chosen on a position, otherwise 0.
	 */
	public int getIsSupplierPosition() throws Exception {
		return this.canChooseSupplierOnPosition() ? 1 : 0;
	}
	
	public Integer getLinkedDetailEntityElementId() {
		return _linkedDetailEntityElementId;
	}
	/**
	 * The detail entity id is derived only from an already loaded link definition, which
	 * setLinkedEntityElementId loads. For any other link type, or with no definition, the detail
	 * entity id keeps its old value. Its change notification fires before this property's own.
	 */
	public void setLinkedDetailEntityElementId(Integer linkedDetailEntityElementId) throws Exception {
		this._linkedDetailEntityElementId = linkedDetailEntityElementId;
		if (_consumerPromotionDocumentLinkDefinition != null) {
			if (_consumerPromotionDocumentLinkDefinition.getConsumerPromotionDocumentLinkTypeId().intValue() == ConsumerPromotionDocumentLinkType.ConsumerPromotionRealization.getValue()) {
				setLinkedDetailEntityId(EntityType.ConsumerPromotionActivity.getValue());
			} else if (_consumerPromotionDocumentLinkDefinition.getConsumerPromotionDocumentLinkTypeId().intValue() ==
					ConsumerPromotionDocumentLinkType.CentralConsumerPromotion.getValue()) {
				setLinkedDetailEntityId(EntityType.ConsumerPromotionActivityDefinition.getValue());
			}
		}
		this.onPropertyChange("LinkedDetailEntityElementId", _linkedDetailEntityElementId);
		this.modified();
	}

	public Integer getLinkedDetailEntityId() {
		return _linkedDetailEntityId;
	}
	public void setLinkedDetailEntityId(Integer linkedDetailEntityId) throws Exception{
		this._linkedDetailEntityId = linkedDetailEntityId;
		this.onPropertyChange("LinkedDetailEntityId", _linkedDetailEntityId);
		this.modified();
	}

	public Integer getLinkedEntityElementId() {
		return _linkedEntityElementId;
	}

	/**
	 * Order matters here. Carry-over runs only for new documents, and the link definition is
	 * loaded before roles move. The validators below are registered only when _linkedEntityId is
	 * already 222, so setLinkedEntityId has to run first. Unlike most setters here, this raises no
	 * property change and does not mark the entity modified.
	 */
	public void setLinkedEntityElementId(Integer linkedEntityElementID) throws Exception {
		this._linkedEntityElementId = linkedEntityElementID;
		if (this.isNew()) {
			caryoverConsumerPromotionAttributesToDocument();
		}
		loadConsumerPromotionDocumentLinkDefinition();
		moveContractRoleToDocumentRole();
		if (_linkedEntityId != null && _linkedEntityId.intValue() == 222){
			{
				ConsumerPromotionSettlementValidator consumerPromotionSettlemenetValidator = new ConsumerPromotionSettlementValidator(this);
				ValidatorDefinition definition = this.getSettlementValidatorDefinition();
				if (definition != null) {
					this.getDocumentValidationManager().addToGlobalValidation(definition, consumerPromotionSettlemenetValidator);
				}
			} {
				ConsumerPromotionObjectsSettlementValidator consumerPromotionObjectsSettlementValidator =
						new ConsumerPromotionObjectsSettlementValidator(this, null);
				ValidatorDefinition objectsDefinition = this.getObjectSettlementValidatorDefinition();
				if (objectsDefinition != null) {
					this.getDocumentValidationManager()
							.addToGlobalValidation(objectsDefinition, consumerPromotionObjectsSettlementValidator);
				}
			} {
				ConsumerPromotionObjectsQuantitySettlementValidator consumerPromotionObjectsQuantitySettlementValidator =
						new ConsumerPromotionObjectsQuantitySettlementValidator(this, null);
				ValidatorDefinition objectsQuantityDefinition = this.getObjectQuantitySettlementValidatorDefinition();
				if (objectsQuantityDefinition != null) {
					this.getDocumentValidationManager()
							.addToGlobalValidation(objectsQuantityDefinition, consumerPromotionObjectsQuantitySettlementValidator);
				}
			}
		}
	}

	public Integer getLinkedEntityElementLinesLogState() {
		return _linkedEntityElementLinesLogState;
	}
	public void setLinkedEntityElementLinesLogState(Integer linkedEntityElementLinesLogState) throws Exception {
		this._linkedEntityElementLinesLogState = linkedEntityElementLinesLogState;
		this.onPropertyChange("LinkedEntityElementLinesLogState", _linkedEntityElementLinesLogState);
		this.modified();
	}
	public Integer getLinkedEntityElementLinesQuantityLogState() {
		return _linkedEntityElementLinesQuantityLogState;
	}
	public void setLinkedEntityElementLinesQuantityLogState(Integer linkedEntityElementLinesQuantityLogState) throws Exception {
		this._linkedEntityElementLinesQuantityLogState = linkedEntityElementLinesQuantityLogState;
		this.onPropertyChange("LinkedEntityElementLinesQuantityLogState", _linkedEntityElementLinesQuantityLogState);
		this.modified();
	}

	public Integer getLinkedEntityElementLogState() {
		return _linkedEntityElementLogState;
	}

	public void setLinkedEntityElementLogState(Integer linkedEntityElementLogState) throws Exception {
		this._linkedEntityElementLogState = linkedEntityElementLogState;
		this.onPropertyChange("LinkedEntityElementLogState", _linkedEntityElementLogState);
		this.modified();
	}

	public Integer getLinkedEntityId() {
		return this._linkedEntityId;
	}
	
	/**
	 * Unlike setLinkedEntityElementId, this neither reloads the link definition nor registers
	 * settlement validators, and it raises no property change.
	 */
	public void setLinkedEntityId(Integer linkedEntityId) throws Exception {
		this._linkedEntityId = linkedEntityId;
		if (this.isNew()) {
			caryoverConsumerPromotionAttributesToDocument();
		}
		moveContractRoleToDocumentRole();
	}
	
	public Map<Integer, AttributeManyOfManyValue> getListAttributes() throws Exception {
		return this.getManyOfManyAttributes();
	}
	
	public Integer getLoadedStatusId() {
		return this._lastStatusId;
	}

	@Override
	public EntityType getMasterEntity() {
		return EntityType.DocumentDefinition;
	}
	/**
	 * Built once on first use, then shared by every later caller on this instance.
	 */
	public ValidatorDefinition getMaxDiscountExceededValidatorDefinition() {
		if (this._maxDiscountExceededValidatorDefinition == null) {
			this._maxDiscountExceededValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true,
					MaxDiscountErrorValidatorFilterName, ExceededTheMaximumDiscountErrorMessage, 0);
		}
		return this._maxDiscountExceededValidatorDefinition;
	}
	/**
	 * Returns null when parameter 108 is missing or has no value. Unlike the parameter 79 lookup,
	 * it passes no entity context.
	 */
	public Integer getMeasureUnitForVerificationFullAmountAppParameterValue() throws Exception {
		Integer measureUnitId = null;

		AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

		IAppParameterValue appParameterValue =
				appParameterValueManager.getAppParameterValue(Integer.valueOf(108), this._documentDefinitionId, null);

		if (appParameterValue != null && appParameterValue.hasValue()) {
			measureUnitId = appParameterValue.getValueAsInt();
		}
		return measureUnitId;
	}
	public BigDecimal getNetDiscountValue() {
		return this._netDiscountValue;
	}

	/**
	 * Null is stored as zero, so the getter never returns null after this call.
	 */
	public void setNetDiscountValue(BigDecimal netDiscountValue) throws Exception {
		this._netDiscountValue = netDiscountValue == null ? BigDecimal.ZERO : netDiscountValue;
		this.onPropertyChange("NetDiscountValue", _netDiscountValue);
		this.modified();
	}

	public BigDecimal getNetPromotionDiscountValue() {
		return this._netPromotionDiscountValue;
	}

	/**
	 * Null is stored as zero.
	 */
	public void setNetPromotionDiscountValue(BigDecimal netPromotionDiscountValue) throws Exception {
		this._netPromotionDiscountValue = netPromotionDiscountValue == null ? BigDecimal.ZERO : netPromotionDiscountValue;
		this.onPropertyChange("NetPromotionDiscountValue", _netPromotionDiscountValue);
		this.modified();
	}


	public BigDecimal getNetValue() {
		return _netValue;
	}


	/**
	 * Unlike the neighbouring setters, null is stored as is, so getNetValue can return null after
	 * this.
	 */
	public void setNetValue(BigDecimal netValue) throws Exception {
		this._netValue = netValue;
		this.onPropertyChange("NetValue", _netValue);
		this.modified();
	}

	public BigDecimal getNetValueAfterDiscount() {
		return _netValueAfterDiscount;
	}


	/**
	 * Null is stored as zero.
	 */
	public void setNetValueAfterDiscount(BigDecimal netValueAfterDiscount) throws Exception {
		this._netValueAfterDiscount = netValueAfterDiscount == null ? BigDecimal.ZERO : netValueAfterDiscount;
		this.onPropertyChange("NetValueAfterDiscount", _netValueAfterDiscount);
		this.modified();
	}

	/**
	 * Always returns an empty string.
	 */
	public String getNetValueAfterDiscountLinesConcatenation() {
		return "";
	}

	/**
	 * Always returns an empty string.
	 */
	public String getNetValuesLinesConcatenation() {
		return "";
	}

	/**
	 * The document id serves as the object element id, while the entity id comes from the static
	 * _entity.
	 */
	@Override
	public Integer getObjectEntityElementId() {
		return this._documentId;
	}

	@Override
	public Integer getObjectEntityId() {
		return _entity.getId();
	}

}
