package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.EntityState;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.BasicDocumentRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.amounts.AmountDocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentRepository;
import mobile.touch.repository.document.settlement.SettlementDocumentRepository;
import mobile.touch.repository.party.PartyAddressRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.productInstance.ProductInstanceRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * SuppressLint allows the Integer-keyed HashMaps, such as the status marker map, to be used
 * instead of sparse arrays.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport
        implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport,
                    IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{

    private Integer _documentId;
    protected Integer _documentDefinitionId;
    private InventoryType _inventoryType;
    /**
     * The default of 1 applies until a document definition is loaded.
     */
    private int _inventoryQuantityTypeId = 1;
    private Integer _linkedEntityElementId;
    private Integer _linkedDetailEntityElementId;
    private Integer _concernsEntityElementId;
    private Integer _concernsEntityId;
    private ConsumerPromotion _linkedConsumerPromotion;
    private Integer _inventoryEntityElementId;
    private Integer _relatedInventoryEntityElementId;
    private InventoryType _relatedInventoryType;
    private InventoryDocumentActionType _relatedInventoryDocumentActionType;

    private Integer _creatorPartySummaryId;
    private Integer _supplierPartySummaryId;
    private Integer _ownerPartySummaryId;

    protected List<Budget> _budgets;
    protected List<Budget> _productBudgets;
    /**
     * Starts empty, which makes loadOriginalBudget take its snapshot on first use.
     */
    private List<Budget> _originalBudgets = new ArrayList<>();

    protected Map<BudgetType, Map<Integer, List<Integer>>> _productCategorisationByBudgetType = new HashMap<>();
    protected DocumentDefinition _documentDefinition;
    private Boolean _usesBudgets;

    private List<ProductScope> _productScopeList;

    private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;

    private PartyAddressRepository _partyAddressRepository;

    //Key = ID status
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<>();

    private Integer _prevStatusId;

    private String getConcernsEntityFactInstance() throws Exception {
        AdditionalFactInstanceRepository factInstanceRepository = new AdditionalFactInstanceRepository(null);
        return factInstanceRepository.getMainAttributeValueForInstance(_concernsEntityElementId);
    }

    private String getConcernsEntityPartyRoleName() throws Exception {
        PartyRoleRepository partyRoleRepository = this.getPartyRoleRepository();
        return partyRoleRepository.getPartyRoleName(_concernsEntityElementId);
    }

    /**
     * Any concerned entity other than ProductInstance is looked up as an inventory entry.
     * _concernsEntityId must be non-null, since it is unboxed for the comparison.
     */
    private String getConcernsEntityProductNameAndSerialNumber() throws Exception {
        String result;

        if (_concernsEntityId == EntityType.ProductInstance.getValue()) {
            ProductInstanceRepository productInstanceRepository =
                    (ProductInstanceRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductInstance.getValue());

            result = productInstanceRepository.getProductNameAndSerialNumberForEntry(_concernsEntityElementId);
        } else {
            InventoryEntryRepository entryRepository =
                    (InventoryEntryRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());

           result = entryRepository.getProductNameAndSerialNumberForEntry(_concernsEntityElementId);
        }

        return result;
    }

    /**
     * Uses net or gross value according to the definition, and returns ZERO when that value is
     * null.
     */
    private BigDecimal getDisplayValue()
    {
        boolean netPrice = this.getDocumentDefinition().isNetPrice();

        BigDecimal result;

        if (netPrice)
            result = this.getNetValue();
        else
            result = this.getGrossValue();

        if (result == null)
            result = BigDecimal.ZERO;

        return result;
    }

    /**
     * Inventory fields are editable only while the document is new. Once stored, they are
     * read-only.
     */
    private PropertyBehavior getInventoryReadOnlyBehavior(String propertyName)
    {
        Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly);
        readOnlyBehavior.setValue(this.isNew() == false);

        PropertyBehavior result = new PropertyBehavior(propertyName, readOnlyBehavior);

        return result;
    }

    /**
     * The field is visible only when a link definition exists with a nonzero activity category. It
     * stays editable only for a new document with no linked detail yet. It is required only when
     * it is both visible and editable.
     */
    private PropertyBehavior getLinkedDetailEntityElementBehaviours(String propertyName) throws Exception
    {
        Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly);
        Behavior visibleBehavior = new Behavior(BehaviorType.Visible);
        Behavior requiredBehavior = new Behavior(BehaviorType.Required);

        this.loadConsumerPromotionDocumentLinkDefinition();
        boolean isVisible = false;

        if (_consumerPromotionDocumentLinkDefinition == null)
        {
            isVisible = false;
        }
        else
        {
            Integer consumerPromotionActivityCategoryId = _consumerPromotionDocumentLinkDefinition.getConsumerPromotionActivityCategoryId();

            if (consumerPromotionActivityCategoryId != 0)
            {
                isVisible = true;
            }
        }

        visibleBehavior.setValue(isVisible);

        boolean isReadOnly;

        if (_linkedDetailEntityElementId == null && this.isNew())
            isReadOnly = false;
        else isReadOnly = true;

        readOnlyBehavior.setValue(isReadOnly);

        requiredBehavior.setValue(isVisible && !isReadOnly);

        return new PropertyBehavior(propertyName, readOnlyBehavior, visibleBehavior, requiredBehavior);
    }

    /**
     * Created on first use and then reused for the lifetime of this document.
     */
    private PartyAddressRepository getPartyAddressRepository()
    {
        if (_partyAddressRepository == null)
        {
            _partyAddressRepository = new PartyAddressRepository();
        }

        return _partyAddressRepository;
    }

    /**
     * The marker map is loaded lazily on first use. If loading leaves it empty, the load is tried
     * again on every call.
     */
    private List<StatusMarkerDefinition> getPreviousStatusMarker() throws Exception
    {
        if (_statusMarkerMap.isEmpty())
        {
            loadStatusMarkerMap();
        }

        List<StatusMarkerDefinition> statusMarkerDefinition = null;

        // Returns null when there is no previous status, or when the map has no entry for it.
        if (_prevStatusId == null)
        {
            return statusMarkerDefinition;
        }

        statusMarkerDefinition = _statusMarkerMap.get(_prevStatusId);

        return statusMarkerDefinition;
    }

    private String getProductInstanceValidationMessage()
    {
        String message;

        // Documents that increase inventory get the increasing message. Every other action type
        // gets the decreasing one.
        if (getDocumentDefinition().getInventoryDocumentActionType() == InventoryDocumentActionType.IncrementState)
        {
            message = ProductInstanceInInventoryValidatorForIncreasingErrorMessage;
        }
        else
        {
            message = ProductInstanceInInventoryValidatorForDecreasingErrorMessage;
        }

        return message;
    }

    //Metoda która pobiera odpoiednie repozytorium w zależności od stereotypu dokumentu
    private DocumentRepository getRepositoryForCurrentDocument() throws Exception
    {
        DocumentRepository result = null;
        DocumentStereotype stereotype = _documentDefinition.getDocumentStereotype();

        switch(stereotype){

            case Basic:
                result = (BasicDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.BasicDocument.getValue());
                break;
            case AvailabilityCheck:
                result = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
                break;
            case Amount:
                result = (AmountDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.AmountDocument.getValue());
                break;
            case Settlement:
                result = (SettlementDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.SettlementDocument.getValue());
                break;
            case PriceReduction:
                result = (PriceReductionDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.PriceReductionDocument.getValue());
                break;
        }

        return result;
    }

    /**
     * When budgets are used and the user must pick one, the first budget type always replaces the
     * requested id. Otherwise the argument is returned unchanged. _usesBudgets must be non-null
     * here, because unboxing a null Boolean throws.
     */
    private Integer getSelectedBudgetTypeId(Integer budgetTypeId) throws Exception
    {
        if (_usesBudgets && this.userMustSelectBudget() && _budgetTypes != null && _budgetTypes.isEmpty() == false)
        {
            BudgetType budgetType = _budgetTypes.get(0);

            if (budgetType.getBudgetTypeId().equals(budgetTypeId) == false)
            {
                budgetTypeId = budgetType.getBudgetTypeId();
            }
        }

        return budgetTypeId;
    }

    /**
     * The planned dispatch date is recalculated only when the status actually changed.
     */
    private void handleStatusChange() throws Exception
    {
        if (this.didStatusChanged())
        {
            this.initPlannedDispatchDate();
        }
    }

    /**
     * Metoda, która sprawdza, czy zmieniła się wartość choć jednej wartości atrybutu wymiarującego.
     *
     * @param attributes
     *            - atrybuty z procedury.
     * @return True - jeśli zmieniła się wartość choć jednej wartości atrybutu wymiarującego, w przeciwnym
     *         wypadku false.
     */
    private boolean hasAttributesForDimensionChanged(Map<Integer, AttributeValue> attributes)
    {
        boolean result = false;
        int count = _attributesForDimensions.size();

        for (int i = 0; result == false && i < count; i++)
        {
            Integer attributeId = _attributesForDimensions.keyAt(i);
            AttributeValue attributeValue = attributes.get(attributeId);

            if (attributeValue != null)
            {
                if (attributeValue.getState() != EntityState.Unchanged)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
        }

        return result;
    }

    private boolean hasDeterminedProductScopes() throws Exception
    {
        ProductScopeRepository productScopeRepository = this.getProductScopeRepository();

        return productScopeRepository.hasDeterminedProductScopes(_documentId);
    }

    /**
     * The definition's inventory action type must be non-null here.
     */
    private boolean hasDocumentNoActionType()
    {
        DocumentDefinition documentDefinition = this.getDocumentDefinition();
        InventoryDocumentActionType actionType = documentDefinition.getInventoryDocumentActionType();

        boolean isNoActionType = actionType.equals(InventoryDocumentActionType.NoAction);

        return isNoActionType;
    }

    /**
     * The PlannedDispatchDate behavior is refreshed before the value is set, so listeners see the
     * new behavior first.
     */
    private void initPlannedDispatchDate() throws Exception
    {
        List<StatusMarkerDefinition> statusMarkerDefinitionList = this.getStatusMarker();
        boolean isInToSendStatus = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitionList, StatusMarkerDefinition.ToSend);
        Date currentDate = null;

        PropertyBehavior behavior = this.getBehaviors("PlannedDispatchDate");
        onPropertyBehaviorChange(behavior);

        // In a status with the ToSend marker, the date becomes today with hours and minutes
        // zeroed. In any other status it is cleared to null.
        if (isInToSendStatus)
        {
            currentDate = DateCalculator.getCurrentTimeWithoutSeconds();
            currentDate.setMinutes(0);
            currentDate.setHours(0);
        }

        this.setPlannedDispatchDate(currentDate);
    }

    /**
     * A new document is both created and owned by the current user.
     */
    private void initializeCreatorIdentifier() throws Exception
    {
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        this.setCreatorPartySummaryId(userId);
        this.setOwnerPartySummaryId(userId);
    }

    /**
     * Side effect: this takes the next document id from the repository and stores it before
     * building the number. Calling it twice uses up two ids. The create date must already be set.
     */
    private void initializeDocumentNumber() throws Exception
    {
        Date currentDate = this.getCreateDate();

        CharSequence dateString = DateFormat.format("yyyy/MM/dd", currentDate);
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        DocumentRepository documentRepository = this.getDocumentRepository();

        int documentId = documentRepository.getNextDocumentId();
        this.setDocumentId(documentId);

        // Number format is create date, user id and document id, joined by "/". For example, user
        // 7 and document id 15 give "yyyy/MM/dd/7/15", with the first part filled from the create
        // date.
        StringBuilder builder = new StringBuilder();

        builder.append(dateString);
        builder.append("/");
        builder.append(userId);
        builder.append("/");
        builder.append(documentId);

        String documentNumber = builder.toString();

        this.setDocumentNumber(documentNumber);
    }

    private void initializeDocumentPartySummaryList() throws Exception
    {
        if (_documentDefinitionId != null)
        {
            DocumentRepository documentRepository = this.getDocumentRepository();

            documentRepository.loadDocumentPartySummaryList(this);
        }
    }

    /**
     * The status is changed only when the workflow gives a first status with the New and Default
     * markers. Otherwise the current status is kept.
     */
    private void initializeNewStatusMarker() throws Exception
    {
        StatusWorkflowRepository repository = new StatusWorkflowRepository();

        int statusWorkflowDefinitionId = _documentDefinition.getStatusWorkflowDefinitionId();

        Integer statusId = repository.getFirstStatusId(
                this,
                statusWorkflowDefinitionId,
                StatusMarkerDefinition.New.getValue(),
                StatusMarkerDefinition.Default.getValue());

        if (statusId != null)
        {
            this.setStatusId(statusId);
        }
    }

    private void initializeSystemCreateDate() throws Exception
    {
        Date currentDate = new Date();

        this.setSystemCreateDate(currentDate);
    }

    /**
     * True only when both inventory types require an instance, both sides point at the same
     * instance, and the two action types are not equal as sets. A null element id on either side
     * makes the result false.
     */
    private boolean inventoryInstanceInCorrect()
    {
        boolean result = false;

        boolean inventoryInstanceRequired = _inventoryType != null && _inventoryType.isInventoryInstanceRequired();
        boolean relatedInventoryInstanceRequired = _relatedInventoryType  != null && _relatedInventoryType.isInventoryInstanceRequired();

        if (inventoryInstanceRequired && relatedInventoryInstanceRequired)
        {
            boolean instanceEqual = _inventoryEntityElementId != null
                    && _relatedInventoryEntityElementId != null
                    && _inventoryEntityElementId.equals(_relatedInventoryEntityElementId);

            InventoryDocumentActionType actionType = _documentDefinition.getInventoryDocumentActionType();

            boolean actionEqual = this.actionsSetEqual(actionType, _relatedInventoryDocumentActionType);

            result = instanceEqual && actionEqual == false;
        }

        return result;
    }

    /**
     * Verification runs if either the quantity control or the locking state check is on.
     */
    private boolean inventoryVerificationIsEnabled()
    {
        boolean shouldControlQuantityInInventory = this.shouldControlQuantityInInventory();
        boolean isLockingVerificationAction = this.isLockingStateVerification();

        return shouldControlQuantityInInventory || isLockingVerificationAction;
    }

    /**
     * Returns true as soon as one scope defines pricing, loads pricing and includes suppliers. A
     * null or empty scope list gives false.
     */
    private boolean isAnyScopeDefinesPricesIncludingSuppliers()
    {
        boolean scopeDefinesPricesIncludingSuppliers = false;

        if (_productScopeList != null)
        {
            Iterator<ProductScope> iterator = _productScopeList.iterator();

            while (scopeDefinesPricesIncludingSuppliers == false && iterator.hasNext())
            {
                ProductScope productScope = iterator.next();
                ProductScopeType productScopeType = productScope.getProductScopeType();

                boolean isDefinesPricing  = productScopeType.getDefinesPricing();
                boolean isLoadPricing = productScopeType.getLoadPricing();
                boolean pricesIncludeSuppliers = productScopeType.isPricesIncludeSuppliers();

                if (isDefinesPricing && isLoadPricing && pricesIncludeSuppliers)
                {
                    scopeDefinesPricesIncludingSuppliers = true;
                }
                else
                {
                    scopeDefinesPricesIncludingSuppliers = false;
                }
            }
        }

        return scopeDefinesPricesIncludingSuppliers;
    }

    /**
     * A null creator id never matches the current user.
     */
    private boolean isCurrentUserCreator()
    {
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        return _creatorPartySummaryId != null && _creatorPartySummaryId.equals(userId);
    }

    private boolean isCurrentUserOwner()
    {
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        return _ownerPartySummaryId != null && _ownerPartySummaryId.equals(userId);
    }

    private boolean isEmailEnableParam() throws Exception
    {
        AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
        // App parameter 139: e-mail enabled
        IAppParameterValue printParameterValue = appParameterValueManager.getAppParameterValue(139);

        // Enabled only when the parameter exists, has a value, and that value is exactly 1.
        return printParameterValue != null
                && printParameterValue.hasValue()
                && printParameterValue.getValueAsInt() == 1;
    }

    private boolean isInStatusWithToSettleMarker() throws Exception
    {
        List<StatusMarkerDefinition> statusMarkerDefinitionList = this.getStatusMarker();
        return StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitionList, StatusMarkerDefinition.ToSettle);
    }

    private boolean isPrintEnableParam() throws Exception
    {
        AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
        // App parameter 94: printing enabled
        IAppParameterValue printParameterValue = appParameterValueManager.getAppParameterValue(94);

        // Same rule as the e-mail parameter: enabled only for a present value of exactly 1.
        return printParameterValue != null
                && printParameterValue.hasValue()
                && printParameterValue.getValueAsInt() == 1;
    }

    /**
     * Returns true only when every check passes; each failed check leaves the block early with
     * result still false. Both definitions must be non-null, and each must have exactly the
     * expected action type.
     */
    private boolean isRelationWithOriginalDocumentCorrect(DocumentDefinition currentDocumentDefinition, InventoryDocumentActionType currentDocumentAction,
                                                          DocumentDefinition relatedDocumentDefinition, InventoryDocumentActionType relatedDocumentAction)
    {
        boolean result = false;

        // The labelled block acts as an early exit. Any "break stop" skips the remaining checks
        // and falls through to return false.
        stop: {
            if (currentDocumentDefinition == null || relatedDocumentDefinition == null)
            {
                break stop;
            }

            InventoryDocumentActionType actionType = currentDocumentDefinition.getInventoryDocumentActionType();

            boolean isCurrentActionCorrect = (actionType != null && actionType.equals(currentDocumentAction));

            if (isCurrentActionCorrect == false)
            {
                break stop;
            }

            InventoryDocumentActionType relatedActionType = relatedDocumentDefinition.getInventoryDocumentActionType();

            boolean isDecrementingRelatedActionCorrect = (relatedActionType != null && relatedActionType.equals(relatedDocumentAction));

            if (isDecrementingRelatedActionCorrect == false)
            {
                break stop;
            }

            boolean isValueMeasureCorrect =
                    currentDocumentDefinition.isValueMeasure() == false && relatedDocumentDefinition.isValueMeasure() == false;

            if (isValueMeasureCorrect == false)
            {
                break stop;
            }

            boolean isPriceTypeCorrect = false;

            // The price type check fails only when the related definition has no price type but
            // the current one has. If the related one has a price type, the current one may or may
            // not have one.
            if (relatedDocumentDefinition.getPriceTypeId() != null || (relatedDocumentDefinition.getPriceTypeId() == null &&
                    currentDocumentDefinition.getPriceTypeId() == null))
            {
                isPriceTypeCorrect = true;
            }

            result = isPriceTypeCorrect;
        }

        return result;
    }

    private boolean isSupplierSelected()
    {
        return _supplierPartySummaryId != null;
    }

    /**
     * Budget lists are emptied and then set to null, so that collectAttributesFromBudgets rebuilds
     * them from scratch. Clearing also empties the list objects for anyone else still holding
     * them.
     */
    private void loadBudgetTypeDataRelation()
    {
        if(_budgets != null)
        {
            _budgets.clear();
            _budgets = null;
        }

        if(_productBudgets != null)
        {
            _productBudgets.clear();
            _productBudgets = null;
        }

        _productCategorisationByBudgetType.clear();

        this.collectAttributesFromBudgets();
    }


    /**
     * The definition is reloaded only when the id differs from the one already held. A null id
     * clears the definition.
     */
    private void loadDocumentDefinition(Integer documentDefinitionId) throws Exception
    {
        Integer currentDocumentDefinitionId = _documentDefinition == null ? null : _documentDefinition.getDocumentDefinitionId();
        boolean isDocumentDefinitionSetted = (_documentDefinition != null) && (documentDefinitionId != null) && documentDefinitionId.equals(currentDocumentDefinitionId);

        if (isDocumentDefinitionSetted == false)
        {
            if (documentDefinitionId != null)
            {
                _documentDefinition = DocumentDefinition.find(documentDefinitionId);
            }
            else
            {
                _documentDefinition = null;
            }

            // _inventoryQuantityTypeId keeps its previous value, or the default 1, when no
            // definition is loaded.
            if (_documentDefinition != null)
            {
                _inventoryQuantityTypeId = _documentDefinition.getInventoryQuantityTypeId();
            }
        }
    }

    /**
     * Returns false only when the role exists but has no assignment to the inventory type. If the
     * definition names no role type, or the role is not found, the result is true.
     */
    private boolean loadInventoryTypeData(InventoryType inventoryType) throws Exception
    {
        boolean result = true;

        Integer inventoryFromDocumentRoleTypeId = _documentDefinition.getInventoryFromDocumentRoleTypeId();

        if (inventoryFromDocumentRoleTypeId != null)
        {
            PartyRole partyRole = this.findPartyRole(inventoryFromDocumentRoleTypeId);

            if (partyRole != null)
            {
                Integer partyRoleTypeId = partyRole.getPartyRoleTypeId();
                Integer inventoryTypeId = inventoryType.getInventoryTypeId();

                result = this.checkIfAssignmentExists(partyRoleTypeId, inventoryTypeId);

                if (result == true)
                {
                    Integer partyId = partyRole.getPartyId();
                    // Type, entity and element id are set first, because the detail level setup
                    // below depends on the inventory type id.
                    this.setInventoryTypeId(inventoryTypeId);
                    this.setInventoryEntityId(EntityType.Party.getValue());
                    this.setInventoryEntityElementId(partyId);

                    this.setupInventoryDetailLevel(inventoryTypeId);
                }
            }
            else
            {
                // With no party in the role, the inventory element is cleared, while the result
                // stays true.
                this.setInventoryEntityElementId(null);
            }
        }

        return result;
    }

    private void loadLinkedConsumerPromotion() throws Exception
    {
        if (_linkedConsumerPromotion == null)
        {
            _linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
        }
    }

    /**
     * The first non-empty budget list is kept as the original snapshot. Later calls leave the
     * snapshot alone until it is empty again.
     */
    private void loadOriginalBudget()
    {
        if (_originalBudgets.isEmpty())
        {
            _originalBudgets = getBudgetsList();
        }
    }
}
