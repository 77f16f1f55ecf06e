package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import zallatia.common.Date;
import zallatia.common.ValueFormatter;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.print.IPrintSupport;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.ValidationType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.survey.SurveyInfoCache;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.TaxRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.service.printing.PrintManager;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Integer-keyed HashMaps are used on purpose, so the SparseArray lint hint is suppressed.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport,
        ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport,
        CommandMultiplicationProvider, CommandMultiplicationSupport {
    private static final String YesText;
    private static final String OkText;
    private static final String NumberTranslate;
    private static final String DocumentCardTranslate;
    private static final String DocumentWasGeneratedTranslate;
    private static final String DoUWantToReviewTranslate;
    private final static String AddText;
    private final static String AddOutsideInventoryText;
    private static final String SplitDocumentErrorValidatorMessage1;
    private static final String SplitDocumentErrorValidatorMessage2;


    protected Integer _documentDefinitionId;
    private Integer _statusId;
    private Integer _prevStatusId;
    private OnValueChange _onStatusChanged;
    private String _documentNumber;
    private Integer _clientPartySummaryId;
    private Integer _supplierPartySummaryId;
    private Integer _supplierPartyId;
    private Integer _statusWorkflowDefinitionId;
    private Integer _previousSupplierPartySummaryId;
    private Date _systemCreateDate;
    private Integer _totalTimeSpent;
    private AddressCollectionService _addressService;
    public boolean _canShowBudgetTypeDialog = true;
    private boolean _canAddProductOutsideOfInventory = true;
    private boolean _hasNoProductScopeWithActionOrConditionsAreSatisfied;
    protected Integer _selectedBudgetUseDefinitionId;


    protected BigDecimal _tax;
    protected BigDecimal _taxationRate;
    private SurveyInfoCache _surveyInfoCache;
    protected DocumentDefinition _documentDefinition;

    //Tablica przechowująca nazwy poszczególnych dostawców
    private Map<Integer, String> _suppliersNameMap = new HashMap<Integer, String>();

    private StatusMarkerRepository _statusMarkerRepository;
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();
    private StatusWorkflowRepository _statusWorkflowRepository;
    private TaxRepository _taxRepository;

    private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;

    private Document _sourceDocumentForSupplierDocument;

    //id definicji źródłowego dokumentu jeśli dokument jest podzielony
    private Integer _splitFromDocumentDefinitionId;
    //id źródłowego dokumentu jeśli dokument jest podzielony
    private Integer _splitFromDocumentId;
    private String _splitFromDocumentNumber;

    // Lista poddokumentów, na którę podzielony jest główny dokument
    private List<Document> _splittedDocuments = new ArrayList<Document>();

    private DocumentValidationManager _splitDocumentValidationManager;

    private ValidatorDefinition _splitDocumentErrorValidatorDefinition;
    private boolean _isInsideWizard;
    private boolean _isEditFromReview;
    private boolean _isNew;

    @Override
    public Integer getSignatureEntityId() {
        return EntityType.DocumentDefinition.getValue();
    }

	/**
	 * Each attribute with a non-null value is written as "id|value", and the pairs are joined with
	 * "#". For example, attributes 5="A" and 7="B" give "5|A#7|B". The order follows the map's
	 * iteration order, and no attributes gives "".
	 */
	public String getSimpleFeaturesConcatenation() throws Exception {
		StringBuilder simpleAttributesValues = new StringBuilder();
		Map<Integer, AttributeValue> simpleAttributes = getSimpleAttributes();

		for (AttributeValue attributeValue : simpleAttributes.values()) {
			String value = attributeValue.getValueAsString();
			if (value != null) {
				if (simpleAttributesValues.length() > 0) {
					simpleAttributesValues.append("#");
				}

				simpleAttributesValues.append(attributeValue.getAttributeId());
				simpleAttributesValues.append("|");
				simpleAttributesValues.append(value);
			}
		}

		return simpleAttributesValues.toString();
	}

    /**
     * Obiekt przechowujący dane o historii wyszukiwania ankiet.
     *
     * @return Obiekt związany bezpośrednio ze wyszukiwarką ankiet dokumentu.
     */
    public SurveyInfoCache getSurveyInfoCache() {
        // The cache is created on first access and then reused for the lifetime of the document.
        if (_surveyInfoCache == null) {
            _surveyInfoCache = new SurveyInfoCache();
        }

        return _surveyInfoCache;
    }

    public Document getSourceDocumentForSupplierDocument() {
        return _sourceDocumentForSupplierDocument;
    }

    @Nullable
    @Override
    public Integer getStatusId() {
        return _statusId;
    }

    @Override
    public Integer getSourceFactEntityElementId() {
        return null;
    }

    /**
     * The validator is built once. Its message is the two translated texts separated by a blank
     * line.
     */
    public ValidatorDefinition getSplitDocumentErrorValidatorDefinition() {
        if (_splitDocumentErrorValidatorDefinition == null) {
            StringBuilder errorTextBuilder = new StringBuilder(SplitDocumentErrorValidatorMessage1);
            errorTextBuilder.append("\n\n");
            errorTextBuilder.append(SplitDocumentErrorValidatorMessage2);
            _splitDocumentErrorValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true,
                    DocumentValidationManager.ERROR_VALIDATOR_FILTER_NAME, errorTextBuilder.toString(), 0);
        }
        return _splitDocumentErrorValidatorDefinition;
    }

    public DocumentValidationManager getSplitDocumentValidationManager() {
        if (_splitDocumentValidationManager == null) {
            _splitDocumentValidationManager = new DocumentValidationManager();
        }
        return _splitDocumentValidationManager;
    }

    public Integer getSplitFromDocumentDefinitionId() throws Exception {
        // This is looked up once, only for split documents. A null lookup result is retried on the
        // next call.
        if (_splitFromDocumentId != null && _splitFromDocumentDefinitionId == null) {
            DocumentRepository documentRepository = getDocumentRepository();
            _splitFromDocumentDefinitionId = documentRepository.getDocumentDefinitionId(_splitFromDocumentId);
        }
        return _splitFromDocumentDefinitionId;
    }

    public Integer getSplitFromDocumentId() {
        return _splitFromDocumentId;
    }

    public void setSplitFromDocumentId(Integer splitFromDocumentId) {
        _splitFromDocumentId = splitFromDocumentId;
    }

    public String getSplitFromDocumentNumber() throws Exception {
        // The number is fetched lazily and only for split documents. It is cached once it is
        // found.
        if (_splitFromDocumentNumber == null && _splitFromDocumentId != null) {
            DocumentRepository documentRepository = getDocumentRepository();
            _splitFromDocumentNumber = documentRepository.getDocumentNumber(_splitFromDocumentId);
        }
        return _splitFromDocumentNumber;
    }

    public List<Document> getSplittedDocuments() {
        return _splittedDocuments;
    }

    /**
     * Ustaw identyfikator statusu dokumentu. Ustawia również poprzedni status.
     *
     * @param statusId Id ustawianego statusu.
     */
    public void setStatusId(Integer statusId) throws Exception {
		// The first assignment, while _statusId is still null, sets the current and previous
		// status to the same value and initializes the planned dispatch date.
		// getStatusWasSwitchedToReady therefore stays false until a second, different status is
		// set. A null argument leaves the document in this first-assignment state.
		if (_statusId == null) {
			_statusId = statusId;
			_prevStatusId = statusId;
			initPlannedDispatchDate();
		} else {
			_prevStatusId = _statusId;
			_statusId = statusId;
		}

		// The status change is handled before the listener and the property notification run, so
		// both see the state after handling.
		handleStatusChange();

        if (_onStatusChanged != null) {
            _onStatusChanged.changed();
        }

        onPropertyChange("StatusId", _statusId);
        modified();
    }

    /**
     * Zwraca znaczniki bieżącego statusu obiektu.
     *
     * @return Znaczniki bieżącego statusu obiektu.
     */
    public List<StatusMarkerDefinition> getStatusMarker() throws Exception {
        // The marker map is loaded lazily. If loading yields no entries, it is loaded again on
        // every call. The result is null when there is no status or the status has no entry.
        if (_statusMarkerMap.isEmpty()) {
            loadStatusMarkerMap();
        }

        List<StatusMarkerDefinition> statusMarkerDefinition = null;

        if (_statusId != null) {
            statusMarkerDefinition = _statusMarkerMap.get(_statusId);
        }

        return statusMarkerDefinition;
    }

    public StatusMarkerRepository getStatusMarkerRepository() {
        if (_statusMarkerRepository == null) {
            _statusMarkerRepository = new StatusMarkerRepository();
        }

        return _statusMarkerRepository;
    }

	public boolean getStatusWasSwitchedToReady() throws Exception {
		boolean statusWasSwitchedToReady = false;
        // This returns true only when the status actually changed, the new status carries the
        // Realized marker and the previous one did not.
        if (!_statusId.equals(_prevStatusId)) {
            List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
            List<StatusMarkerDefinition> previousStatusMarkers = getPreviousStatusMarker();

            if (StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Realized) &&
                    !StatusMarkerDefinition.containsMarkerDefinition(previousStatusMarkers, StatusMarkerDefinition.Realized)) {
				statusWasSwitchedToReady = true;
            }
        }
		return statusWasSwitchedToReady;
    }

    public Integer getStatusWorkflowDefinitionId() {
        return _statusWorkflowDefinitionId;
    }

	public void setStatusWorkflowDefinitionId(Integer value) throws Exception {
		_statusWorkflowDefinitionId = value;

		onPropertyChange("StatusWorkflowDefinitionId", _statusWorkflowDefinitionId);
		modified();
	}

    public StatusWorkflowRepository getStatusWorkflowRepository() throws Exception {
        if (_statusWorkflowRepository == null){
            _statusWorkflowRepository = new StatusWorkflowRepository();
        }

        return _statusWorkflowRepository;
    }

    /**
     * Pobiera nazwę dostawcy.
     *
     * @param supplierPartyRoleId Id rolii dostawcy.
     * @return Nazwa dostawcy.
     */
    public String getSupplierName(Integer supplierPartyRoleId) throws Exception {
        // Only non-null names are cached, so a role without a name is queried again on every call.
        String supplierName = _suppliersNameMap.get(supplierPartyRoleId);
        if (supplierName == null) {
            PartyRoleRepository partyRoleRepository = getPartyRoleRepository();
            supplierName = partyRoleRepository.getPartyRoleName(supplierPartyRoleId);
            if (supplierName != null)
                _suppliersNameMap.put(supplierPartyRoleId, supplierName);
        }
        return supplierName;
    }

    /**
     * Pobiera id dostawcy.
     * Id dostawcy różni się od supplierPartyRoleId
     * supplierId - jest to wartość id umieszczona bezpośrednio w encji Party
     * supplierPartyRoleId - umieszczona w kolekcji roli RoleType Supplier
     *
     * @return Id dostawcy, lub null w przypadku gdy nie znaleziono odpowiadającego mu wpisu w tabeli Party.
     */
    public Integer getSupplierPartyId() throws Exception {
        // The party id is resolved lazily from the supplier summary id. It stays null while there
        // is no summary id.
        if (_supplierPartyId == null && _supplierPartySummaryId != null) {
            PartyRoleRepository partyRoleRepository = getPartyRoleRepository();
            _supplierPartyId = partyRoleRepository.findPartyId(_supplierPartySummaryId);
        }

        return _supplierPartyId;
    }

    /**
     * Uchwyt PartyRoleSummary dla roli dostawcy.
     *
     * @return Id PartyRoleSummary dla roli dostawcy.
     */
    public Integer getSupplierPartySummaryId() {
        return _supplierPartySummaryId;
    }

	/**
	 * Ustawia uchwyt PartyRoleSummary dla roli dostawcy.
	 *
	 * @param supplierPartySummaryId Id PartyRoleSummary dla roli dostawcy.
	 */
	public void setSupplierPartySummaryId(Integer supplierPartySummaryId) throws Exception {
		boolean valueChanged = !Binding.objectsEqual(_supplierPartySummaryId, supplierPartySummaryId);

		// Everything inside this block runs only on a real change, compared with
		// Binding.objectsEqual so that null to null counts as no change. The attribute refresh and
		// the role collection update below run on every call.
		if (valueChanged) {

			_previousSupplierPartySummaryId = _supplierPartySummaryId;
			_supplierPartySummaryId = supplierPartySummaryId;

			onPropertyChange("SupplierPartySummaryId", _supplierPartySummaryId);
			// Clearing the cached party id makes getSupplierPartyId look it up again for the new
			// supplier role.
			_supplierPartyId = null;
			modified();

			//Jeżeli jest definicja dokumentu i jest przypisany element magazynu dla dokumentu dla aktywnego dostawcy
			if (_documentDefinition != null ) {

				Integer inventoryTypeId = _documentDefinition.getInventoryTypeId();

				if (inventoryTypeId != null) {
					loadInventory();
				}
			}

			PriceListCollection priceListCollection = getPriceListCollection();
			// Because && binds tighter than ||, this reads as (a supplier price list exists) or (a
			// scope defines supplier prices).
			if (priceListCollection != null && priceListCollection.isAnyPriceListForSupplier() || isAnyScopeDefinesPricesIncludingSuppliers()) {
				// Every line's price and discount must be recalculated before calculateValues, so
				// the totals are built from the new supplier's prices.
				for (DocumentLine line : getDocumentLines()) {
					line.recalculatePriceAndDiscount(true);
				}
				calculateValues();
			}
		}
		refreshAttributesBehavior();
		putPartyRoleInDocumentRoleCollection(DocumentRoleType.Supplier, _supplierPartySummaryId);
	}

    public Date getSystemCreateDate() {
        return _systemCreateDate;
    }

    /**
     * Ustawia datę utworzenia rekordu.
     */
    public void setSystemCreateDate(Date systemCreateDate) throws Exception {
        _systemCreateDate = systemCreateDate;

        onPropertyChange("SystemCreateDate", _systemCreateDate);
        modified();
    }

    public BigDecimal getTax() {
        return _tax;
    }

    public void setTax(BigDecimal tax) throws Exception {
        _tax = tax;

        onPropertyChange("Tax", _tax);
        modified();
    }

    public TaxRepository getTaxRepository() {
        if (_taxRepository == null) {
            _taxRepository = new TaxRepository();
        }

        return _taxRepository;
    }

    public BigDecimal getTaxationRate() {
        return _taxationRate;
    }

    public void setTaxationRate(BigDecimal taxationRate) throws Exception {
        _taxationRate = taxationRate;

        onPropertyChange("TaxationRate", _taxationRate);
        modified();
    }

    public Integer getTotalTimeSpent() {
        return _totalTimeSpent;
    }

    public void setTotalTimeSpent(Integer totalTimeSpent) throws Exception {
        _totalTimeSpent = totalTimeSpent;

        onPropertyChange("TotalTimeSpent", _totalTimeSpent);
        modified();
    }

    public int getUIActionButtonStyleIdInSummarizingDialog() {
        // Grey styling pairs with the OK text, and blue styling with the Yes text, driven by the
        // same flag.
        return (_hasNoProductScopeWithActionOrConditionsAreSatisfied
                ? ButtonStyle.Grey.getValue()
                : ButtonStyle.Blue.getValue());
    }

    public String getUIActionButtonTextInSummarizingDialog() {
        return (_hasNoProductScopeWithActionOrConditionsAreSatisfied
                ? OkText
                : YesText);
    }

    public String getUIAddButtonText() throws Exception {
        return (isAddingOutsideScopeAvailable() ? AddText : AddOutsideInventoryText);
    }

    public int getUICanAddProductOutsideOfInventoryState() throws Exception {
        DocumentDefinition documentDefinition = getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

        boolean isNarrowToStateWithAdding = inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding;

		// This is 1 only when the quantity rule allows modification and either outside-inventory
		// adding is allowed in NarrowToStateWithAdding mode or adding outside the scope is
		// available. It requires a document definition.
		return (canModificationLineQuantityRuleSetValue() &&
                ((_canAddProductOutsideOfInventory && isNarrowToStateWithAdding) ||
                    isAddingOutsideScopeAvailable()))
                ? 1
                : 0;
	}

    public boolean getUICanClearQuantityAllVisibleLines() {
        return getIsEditable() == 1 && !isValueMeasure();
    }

    public int getUICanDeleteDocument() throws Exception {
        List<StatusMarkerDefinition> statusMarkerDefinitionList = getStatusMarker();

		// Deletion is allowed only for a saved document whose current status has the New marker
		// and lacks Realized. Missing markers give 0.
		boolean canDelete = !_isNew
			&& statusMarkerDefinitionList != null
			&& statusMarkerDefinitionList.contains(StatusMarkerDefinition.New)
			&& (!statusMarkerDefinitionList.contains(StatusMarkerDefinition.Realized));

		return canDelete ? 1 : 0;
	}

    public Integer getUICanPrint() throws Exception {
        return isPrintEnabled() ? 1 : 0;
    }

    public int getUIClientCardButtonVisibility() {
        return (_clientPartySummaryId != null ? 1 : 0);
    }

    public int getUICurrentDocumentDefinitionId() {
        // Unboxing requires _documentDefinitionId to be set.
        return _documentDefinitionId;
    }

    //<editor-fold desc="UI">

    public String getUIDisplayValue() throws Exception {
		String result = ValueFormatter.getStringValue(getDisplayValue(), "C");
		return result;
    }

    public Integer getUIDisplayValueColor() {
        // -1 is the default colour value. Red is returned only for a value inventory with active
        // verification whose value is incorrect.
        Integer result = -1;

        if (isWorkingOnValueInventory()) {
            InventoryStateVerificationMode verificationMode = _documentDefinition.getValueInventoryStateVerificationMode();

            if (verificationMode != null && !verificationMode.equals(InventoryStateVerificationMode.NoVerification)) {
                // -65536 = 0xFFFF0000 (czerwony) dla niepoprawnej wartości
                result = (!isInventoryValueCorrect()
                        ? -65536 : result);
            }
        }

        return result;
    }

    public String getUIDocumentCardHeaderText() {
        return DocumentCardTranslate;
    }

    public Integer getUIDocumentIsSplitted() {
        Integer result = (_splitFromDocumentId != null ? 1 : 0);
        return result;
    }

    public Integer getUIDocumentType() {
        return null;
    }

    public Integer getUIEditionLevel() throws Exception {
        boolean canEditDocumentInCard = false;
        List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
		boolean isDone = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Realized);
        boolean isSynchronized = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Replicated);
        // Review mode means the card is opened neither from review editing nor inside the wizard,
        // and the status is realized or replicated. Editing is offered only in review mode.
        boolean isReview = !_isEditFromReview && !_isInsideWizard && (isDone || isSynchronized);

        if (isReview &&
                canModifyDocument()) {
            canEditDocumentInCard = (canModifyHeader() || canModifyLinesAndHeader());
        }

        return (canEditDocumentInCard ? 1 : 0);
    }

    public String getUIGeneratedDerivedDocumentMessage() {
        // This requires _documentDefinition to be set. The message is built by plain concatenation
        // of the translated fragments.
        return DocumentWasGeneratedTranslate + _documentDefinition.getName() + NumberTranslate + _documentNumber + ".\n\n" + DoUWantToReviewTranslate;
    }

    public Integer getUIHasBinaryAttributes() throws Exception {
        return (getPhotoAttributes().isEmpty() &&
                getPhotoCollectionAttributes().isEmpty() &&
                getBinaryAttributes().isEmpty() &&
                getBinaryCollectionAttributes().isEmpty()) ? 0 : 1;
    }

    public Integer getUIHasVisibleProductCatalog() {
        Integer result = hasProductCatalog()
                ? 1
                : 0;
        return result;
    }

    public int getUIIsAnySelectedOrNotWorkingOnIventory() throws Exception {
        boolean isStockTakingTypeIdProductVersionedAndDocumentNoAction = isWorkingOnInventory() && hasDocumentNoActionType();

        // A selected line counts only when the document is not on inventory, or is on inventory
        // with the no-action type. Disabled inventory verification always gives 1.
        boolean isAnySelectedOrNotWorkingOnInventory = (getIsAnySelectedLine() == 1) &&
                (!isWorkingOnInventory() || isStockTakingTypeIdProductVersionedAndDocumentNoAction);

        boolean inventoryVerificationEnabled = inventoryVerificationIsEnabled();

        return (isAnySelectedOrNotWorkingOnInventory || !inventoryVerificationEnabled) ? 1 : 0;
    }

    public Integer getUIIsConsumerPromotionActivityCategoryDefined() throws Exception {
        // The link definition is loaded on every call before it is checked.
        loadConsumerPromotionDocumentLinkDefinition();

        boolean isConsumerPromotionActivityCategoryDefined = false;

        if (_consumerPromotionDocumentLinkDefinition != null) {
            isConsumerPromotionActivityCategoryDefined = _consumerPromotionDocumentLinkDefinition.getConsumerPromotionActivityCategoryId() != null;
        }

        return isConsumerPromotionActivityCategoryDefined ? 1 : 0;
    }

    public Integer getUIIsConsumerPromotionActivityEnabled() throws Exception {
        return getUIIsConsumerPromotionActivityCategoryDefined();
    }

    public Integer getUIIsDocumentExecutionLevelEnabled() {
        boolean result = isDocumentExecutionLevelEnabled();
        return (result ? 1 : 0);
    }

    public Integer getUIIsPriceTypeIdDetermined() {
        boolean isPriceTypeDetermined = _documentDefinition.getPriceTypeId() != null;
        Integer result = (isPriceTypeDetermined ? 1 : 0);
        return result;
    }

    public Integer getUIIsWorkingOnValueInventory() {
        Integer result = (isWorkingOnValueInventory() ? 1 : 0);
        return result;
    }

    public int getUIShouldShowBudgetTypeChoice() throws Exception {
        // The budget choice is shown only for a new document that needs a budget, allows the
        // dialog and has no budget selected yet.
        boolean result = _canShowBudgetTypeDialog && userMustSelectBudget();

        if (result) {
            result = isNew() && _selectedBudgetUseDefinitionId == null;
        }

        return result ? 1 : 0;
    }

    public int getUIShouldShowSupplierChoice() throws Exception {
        return shouldShowSupplierChoice(false) ? 1 : 0;
    }

    @Override
    public Integer getUIShowAddressCollectionControl() {
        boolean result = false;

        // The address service is created once with this document. Any failure is passed to the
        // handler and hides the control (0).
        try {
            if (_addressService == null) {
                _addressService = new AddressCollectionService(this);
            }

            result = _addressService.hasAnyAddressesToCollect();
        } catch (Exception exception) {
            ExceptionHandler.handleException(exception);
        }

        return (result ? 1 : 0);
    }

    public int getUIShowBatchCombo() {
        return (isProductAndBatch() ? 1 : 0);
    }

    public boolean getUIShowBudgetMenu() throws Exception {
        // This is true when a selected budget must be chosen by the user, or when any budget
        // exists.
        return (_selectedBudgetUseDefinitionId != null && userMustSelectBudget()) || !(getBudgetsList().isEmpty());
    }

    public Integer getUIShowEmailAction() throws Exception {
        boolean result = false;
        boolean isEmailEnableParam = isEmailEnableParam();

        // The print manager is queried only when the email parameter is enabled.
        if (isEmailEnableParam) {
            int entityId = EntityType.DocumentDefinition.getValue();
            result = PrintManager.getInstance().hasActionForEntity(this, 2, entityId, _documentDefinitionId);
        }

        return (result ? 1 : 0);
    }

    public Integer getUIShowPanelWithClientAndCatalog() {
        return ((getIsClientRequired() || hasProductCatalog()) ? 1 : 0);
    }

    public Integer getUIShowPositionsStep() throws Exception {
        // The positions step is hidden for forced-editable documents unless both lines and header
        // may be modified.
        boolean showPositionsStep = isPositionsAvailable() && (!isForcedEditable() || canModifyLinesAndHeader());
        return showPositionsStep ? 1 : 0;
    }

    public int getUIShowPositionsSummary() throws Exception {
        int attributesSummaryFlag = getDocumentPositionsAttributesSummaryAttributeIds().isEmpty() ? 0 : 1;
        boolean unitsSummaryEnabled = getDocumentPositionsUnitsSummaryEnabled();

        // This is 1 when either the attribute summary or the unit summary is enabled.
        return (attributesSummaryFlag + (unitsSummaryEnabled ? 1 : 0)) > 0 ? 1 : 0;
    }

    //</editor-fold>

}
