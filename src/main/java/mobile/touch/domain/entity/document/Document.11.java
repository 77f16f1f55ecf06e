package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.print.IPrintSupport;
import zallatia.controls.barcodescanner.util.ScannedCode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetByTypeAndVerificationModeComparator;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetNarrowingMode;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.service.BudgetManager;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.component.ContainerBussinessDefinition;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Base class for documents. It holds the header identifiers, the confirmed and cancelled values,
 * the document and product budgets, and cached credit limit parameters. Most persisted setters
 * first raise a property change under the property's name and then mark the entity modified.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
    //#region Pola

    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$document$DocumentExecutionLevel;
    private static int[] $SWITCH_TABLE$neon$core$component$ContainerBussinessDefinition;

    private boolean _didStatusChanged;

    /**
     * Never null here. It starts empty and is preferred over the live list only while non-empty.
     */
    private List<Budget> _originalBudgets = new ArrayList<Budget>();

    protected Integer _documentDefinitionId;
    private Integer _statusId;
    private Integer _creatorPartySummaryId;
    private Integer _clientPartySummaryId;
    private Integer _communicationId;
    private Integer _communicationTaskId;
    private Integer _concernsEntityId;
    private Integer _concernsEntityElementId;
    private Integer _derivedFromDocumentId;
    private Document _derivedFromDocument;
    private Integer _currencyId;
    private String _partyRoleShortName;
    private BigDecimal _defaultHeaderDiscountPercent;
    private Date _createDate;

    private BigDecimal _confirmedGrossValue;
    private BigDecimal _confirmedNetValue;
    private BigDecimal _confirmedGrossValueAfterDiscount;
    private BigDecimal _confirmedNetValueAfterDiscount;
    private BigDecimal _cancelledGrossValue;
    private BigDecimal _cancelledNetValue;
    private Integer _confirmationStatusId;
    private BigDecimal _cancelledSettlementGrossValue;
    private BigDecimal _cancelledSettlementNetValue;

    protected Communication _communication;

    protected DocumentDefinition _documentDefinition;

    protected CommunicationStep _currentStep;

    private UserActivityTimeLog _userDocumentTimeLog;

    private Integer _checkingCreditLimitMagazineReceivables;
    private Integer _checkingCreditLimitAttributeStoresLimit;
    private Integer _checkingCreditLimitControlMethod;

    private boolean _isNew;

    private boolean _needReloadAllBudgetTypes;

    /**
     * Either budget list may be null; getBudgetsList treats null as empty.
     */
    protected List<Budget> _budgets;
    protected List<Budget> _productBudgets;
    protected Integer _selectedBudgetUseDefinitionId;

    protected ScannedCode _currentlyScannedBarCode;
    
    protected BudgetManager _budgetManager;

    private Budget _currentProductBudget;

    private ConsumerPromotionSettlement _consumerPromotionSettlement;
    //#endregion

    //#region Metody pobierające

    public BudgetManager getBudgetManager()
    {
        // Created on first use and bound to this document. Later calls return the same manager.
        if (_budgetManager == null)
        {
            _budgetManager = new BudgetManager(this);
        }

        return _budgetManager;
    }

    public BudgetRepository getBudgetRepository()
            throws Exception
    {
        return (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());
    }

    /**
     * Zwraca typy budżetów, które wpływają na narrowingProductList
     */
    public List<BudgetType> getBudgetTypeCollectionForNarrowProductList()
    {
        // Returns null, not an empty list, when _budgetTypes is null or no type narrows the
        // product list to state over a product dimension, so callers must check for null.
        List<BudgetType> result = null;

        if (_budgetTypes != null)
        {
            for (BudgetType budgetType : _budgetTypes)
            {
                BudgetNarrowingMode budgetNarrowingMode = budgetType.getBudgetNarrowingMode();
                if (budgetNarrowingMode != null && budgetNarrowingMode == BudgetNarrowingMode.NarrowToState && budgetType.isAnyProductDimension())
                {
                    if (result == null)
                    {
                        result = new ArrayList<BudgetType>();
                    }

                    result.add(budgetType);
                }
            }
        }

        return result;
    }

    /**
     * Zwraca typy budżetów, które wpływają na kategorię produktów
     */
    public List<BudgetType> getBudgetTypeCollectionForProductCategoryzationList()
    {
        // Uses the same null-for-none rule. Only types whose product dimension element is a
        // product type category are collected.
        List<BudgetType> result = null;

        if (_budgetTypes != null)
        {
            for (BudgetType budgetType : _budgetTypes)
            {
                BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension = budgetType.getDimensionElementDefinitionForProductDimension();
                if (dimensionElementDefinitionForProductDimension != null && dimensionElementDefinitionForProductDimension.getBudgetDimensionElementType().equals(BudgetDimensionElementType.ProductTypeCategory))
                {
                    if (result == null)
                    {
                        result = new ArrayList<BudgetType>();
                    }

                    result.add(budgetType);
                }
            }
        }

        return result;
    }

    public Integer getBudgetTypeId()
            throws Exception
    {
        Integer budgetTypeId;

        // For a saved document where the user must pick a budget and has picked one, the type
        // comes from that selection. Otherwise a type id is returned only when the merged list
        // holds exactly one budget, and null for zero or several.
        if (!_isNew && _selectedBudgetUseDefinitionId != null && userMustSelectBudget())
        {
            BudgetType budgetType = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _budgetTypes);
            budgetTypeId = budgetType.getBudgetTypeId();
        }
        else
        {
            List<Budget> budgetList = getBudgetsList();
            budgetTypeId = (!budgetList.isEmpty() && budgetList.size() == 1) ? budgetList.get(0).getBudgetTypeId() : null;
        }

        return budgetTypeId;
    }

    public String getBudgetTypeIdList()
            throws Exception
    {
        // Type ids keep the order in which they were first seen, and repeats are dropped. For
        // example, budgets of types 5, 7 and 5 give the two ids 5 and 7.
        List<Integer> budgetTypeList = new ArrayList<Integer>();

        if (!_isNew && _selectedBudgetUseDefinitionId != null && userMustSelectBudget())
        {
            BudgetType budgetType = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _budgetTypes);
            budgetTypeList.add(budgetType.getBudgetTypeId());
        }
        else
        {
            List<Budget> budgetsList;

            // The original budgets take priority only when the user must select a budget, budget
            // types are loaded and the original list is non-empty. In every other case the live
            // merged list is used.
            if (userMustSelectBudget() && _budgetTypes != null && !_budgetTypes.isEmpty() && !_originalBudgets.isEmpty())
            {
                budgetsList = _originalBudgets;
            }
            else
            {
                budgetsList = getBudgetsList();
            }

            for (Budget budget : budgetsList)
            {
                Integer budgetTypeId = budget.getBudgetTypeId();

                if (!budgetTypeList.contains(budgetTypeId))
                {
                    budgetTypeList.add(budgetTypeId);
                }
            }
        }

        String result = CSVUtil.arrayListToString(budgetTypeList, false);

        // An empty id list is replaced by "-2", so the returned string is never empty.
        if (result.isEmpty())
        {
            result = "-2";
        }

        return result;
    }

    @Override
    public List<BudgetType> getBudgetTypesList()
    {
        // While a reload of all budget types is pending, null is returned instead of the cached
        // list, so callers see the types as not loaded.
        return (_needReloadAllBudgetTypes) ? null : _budgetTypes;
    }

    public List<Budget> getBudgetsForDocument()
    {
        return _budgets;
    }

    public List<Budget> getBudgetsForProduct()
    {
        return _productBudgets;
    }

    @Override
    public List<Budget> getBudgetsList()
    {
        List<Budget> result = new ArrayList<Budget>();

        if (_budgets != null)
        {
            result.addAll(_budgets);
        }

        if (_productBudgets != null)
        {
            result.addAll(_productBudgets);
        }

        // Document budgets and product budgets are merged and then ordered by type and
        // verification mode. Callers that read the first element therefore get the comparator's
        // order, not insertion order.
        Collections.sort(result, new BudgetByTypeAndVerificationModeComparator());

        return result;
    }

    /**
     * Returns a size class rather than an exact count: 0 for none, 1 for exactly one, 2 for two or
     * more. For example, five budgets give 2. In the selection branch it is 1 when the selected
     * type is found among the loaded types, otherwise 0.
     */
    public int getBudgetsListSize()
            throws Exception
    {
        int result;

        if (!_isNew && _selectedBudgetUseDefinitionId != null && userMustSelectBudget())
        {
            BudgetType budgetType = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _budgetTypes);

            if (budgetType != null)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
        }
        else
        {
            result = 1;

            int size;

            if (userMustSelectBudget() && _budgetTypes != null && !_budgetTypes.isEmpty() && !_originalBudgets.isEmpty())
            {
                size = _originalBudgets.size();
            }
            else
            {
                size = getBudgetsList().size();
            }

            if (size > 0)
            {
                if (size > 1)
                {
                    result = 2;
                }
            }
            else
            {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Reports 1 or 0 instead of a boolean. Splitting needs a definition with both a split key and
     * a split target definition.
     */
    public Integer getCanSplitDocument()
            throws Exception
    {
        boolean result = true;

        if (_documentDefinition == null || _documentDefinition.getSplitKeyId() == null || _documentDefinition.getSplitTargetDocumentDefinitionId() == null)
        {
            result = false;
        }
        else
        {
            List<Integer> documentSplitStatusList = _documentDefinition.getDocumentSplitStatusList();
            // When split statuses are configured, the document may be split only if it was not
            // split already and its current status is in that list. Without configured statuses,
            // the status must have changed and the document must be realized.
            if (!documentSplitStatusList.isEmpty())
            {
                if (documentWasSplit() || !documentSplitStatusList.contains(_statusId))
                {
                    result = false;
                }
            }
            else
            {
                if (!didStatusChanged() || !getIsRealized())
                {
                    result = false;
                }
            }
        }

        return (result) ? 1 : 0;
    }

    public BigDecimal getCancelledGrossValue()
    {
        return _cancelledGrossValue;
    }

    public void setCancelledGrossValue(BigDecimal cancelledGrossValue)
            throws Exception
    {
        this._cancelledGrossValue = cancelledGrossValue;

        onPropertyChange("CancelledGrossValue", cancelledGrossValue);

        this.modified();
    }
    
    public BigDecimal getCancelledNetValue()
    {
        return _cancelledNetValue;
    }

    public void setCancelledNetValue(BigDecimal cancelledNetValue)
            throws Exception
    {
        this._cancelledNetValue = cancelledNetValue;

        onPropertyChange("CancelledNetValue", cancelledNetValue);

        this.modified();
    }
    
    public BigDecimal getCancelledSettlementGrossValue()
    {
        return _cancelledSettlementGrossValue;
    }
    
    public void setCancelledSettlementGrossValue(BigDecimal cancelledSettlementGrossValue)
            throws Exception
    {
        this._cancelledSettlementGrossValue = cancelledSettlementGrossValue;
        
        onPropertyChange("CancelledSettlementGrossValue", cancelledSettlementGrossValue);
        
        this.modified();
    }
    
    public BigDecimal getCancelledSettlementNetValue()
    {
        return _cancelledSettlementNetValue;
    }
    
    public void setCancelledSettlementNetValue(BigDecimal cancelledSettlementNetValue)
            throws Exception
    {
        this._cancelledSettlementNetValue = cancelledSettlementNetValue;
        
        onPropertyChange("CancelledSettlementNetValue", cancelledSettlementNetValue);
        
        this.modified();
    }
    
    public Integer getCheckingCreditLimitAttributeStoresLimit()
            throws Exception
    {
        Integer result = null;

        // The parameter value is cached after the first lookup. A missing or empty parameter
        // stores null, so the lookup is repeated on every call until a value exists. The same
        // applies to the other two credit limit getters.
        if (_checkingCreditLimitAttributeStoresLimit == null)
        {
            IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                    168, _documentDefinitionId, this);

            if (parameterValue != null && parameterValue.hasValue())
            {
                result = parameterValue.getValueAsInt();
            }

            _checkingCreditLimitAttributeStoresLimit = result;
        }
        else
        {
            result = _checkingCreditLimitAttributeStoresLimit;
        }

        return result;
    }

    public Integer getCheckingCreditLimitControlMethod()
            throws Exception
    {
        Integer result = null;

        if (_checkingCreditLimitControlMethod == null)
        {
            IAppParameterValue parameterValueControlMethod = AppParameterValueManager.getInstance().getAppParameterValue(
                    170, _documentDefinitionId, this);

            if (parameterValueControlMethod != null && parameterValueControlMethod.hasValue())
            {
                result = parameterValueControlMethod.getValueAsInt();
            }

            _checkingCreditLimitControlMethod = result;
        }
        else
        {
            result = _checkingCreditLimitControlMethod;
        }

        return result;
    }

    public Integer getCheckingCreditLimitMagazineReceivables()
            throws Exception
    {
        Integer result = null;

        if (_checkingCreditLimitMagazineReceivables == null)
        {
            IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                    169, _documentDefinitionId, this);

            if (parameterValue != null && parameterValue.hasValue())
            {
                result = parameterValue.getValueAsInt();
            }

            _checkingCreditLimitMagazineReceivables = result;
        }
        else
        {
            result = _checkingCreditLimitMagazineReceivables;
        }

        return result;
    }

    /**
     * Returns the same field as getClientPartySummaryId.
     */
    public Integer getClientPartyRoleId()
    {
        return _clientPartySummaryId;
    }

    public Integer getClientPartySummaryId()
    {
        return _clientPartySummaryId;
    }

    public void setClientPartySummaryId(Integer clientPartySummaryId)
            throws Exception
    {
        // Order matters here. The field is set and both property names are raised, because
        // ClientPartyRoleId reads the same field. Only after that are the supplier and default
        // field values derived from the new client.
        this._clientPartySummaryId = clientPartySummaryId;

        onPropertyChange("ClientPartySummaryId", _clientPartySummaryId);
        onPropertyChange("ClientPartyRoleId", _clientPartySummaryId);

        this.modified();

        this.determineDefaultSupplier();
        this.determineDefaultFieldValueForDocument(true);

        refreshAttributesBehavior(); //Możliwa zmiana PartyRole
        
        // The customer role is registered last, after the attribute behavior has been refreshed
        // for the new client.
        putPartyRoleInDocumentRoleCollection(DocumentRoleType.Customer, _clientPartySummaryId);
    }

    public String getClientSummaryShortName()
    {
        // The short name is cached after the first lookup that finds a party role. A null result
        // is not cached, so the lookup repeats.
        if (_partyRoleShortName == null)
        {
            PartyRole PartyRole = this.findPartyRole();

            _partyRoleShortName = (PartyRole != null) ? PartyRole.getShortName() :  null;
        }

        return _partyRoleShortName;
    }

    public Communication getCommunication()
    {
        return _communication;
    }

    public void setCommunication(Communication communication)
    {
        this._communication = communication;
    }

    public Integer getCommunicationId()
    {
        return _communicationId;
    }

    public void setCommunicationId(Integer communicationId)
            throws Exception
    {
        this._communicationId = communicationId;

        // Keeps the user activity time log pointing at the same communication as the document,
        // when a log exists.
        if (_userDocumentTimeLog != null)
        {
            _userDocumentTimeLog.setCommunicationId(communicationId);
        }
    }

    @Override
    public Integer getCommunicationTaskId()
    {
        return _communicationTaskId;
    }

    public void setCommunicationTaskId(Integer communicationTaskId)
    {
        this._communicationTaskId = communicationTaskId;
    }

    public Integer getConcernsEntityElementId()
    {
        return _concernsEntityElementId;
    }

    public void setConcernsEntityElementId(Integer concernsEntityElementId)
            throws Exception
    {
        this._concernsEntityElementId = concernsEntityElementId;

        onPropertyChange("ConcernsEntityElementId", _concernsEntityElementId);

        this.modified();
    }

    public String getConcernsEntityElementName()
            throws Exception
    {
        String result = null;

        if (_concernsEntityId != null)
        {
            // The execution level of the definition decides whether the name comes from a fact
            // instance, a party role, or a product with its serial number. Other levels yield
            // null.
            DocumentExecutionLevel executionLevel = _documentDefinition.getDocumentExecutionLevel();

            if (executionLevel != null)
            {
                // case values come from the switch table of DocumentExecutionLevel
                switch ($SWITCH_TABLE$mobile$touch$domain$entity$document$DocumentExecutionLevel()[executionLevel.ordinal()])
                {
                    case 1:
                        result = this.getConcernsEntityFactInstance();
                        break;

                    case 2:
                        result = this.getConcernsEntityPartyRoleName();
                        break;

                    case 3:
                        result = this.getConcernsEntityProductNameAndSerialNumber();
                        break;

                    default:
                        break;
                }
            }
        }

        return result;
    }

    public Integer getConcernsEntityId()
    {
        return _concernsEntityId;
    }

    public void setConcernsEntityId(Integer concernsEntityId)
            throws Exception
    {
        this._concernsEntityId = concernsEntityId;

        onPropertyChange("ConcernsEntityId", _concernsEntityId);

        this.modified();
    }

    /**
     * The concerns party role is the concerns entity element id.
     */
    @Override
    public Integer getConcernsPartyRoleId()
    {
        return this.getConcernsEntityElementId();
    }

    public Integer getConfirmationStatusId()
    {
        return _confirmationStatusId;
    }

    public void setConfirmationStatusId(Integer confirmationStatusId)
    {
        this._confirmationStatusId = confirmationStatusId;
    }

    public BigDecimal getConfirmedGrossValue()
    {
        return _confirmedGrossValue;
    }

    public void setConfirmedGrossValue(BigDecimal confirmedGrossValue)
    {
        this._confirmedGrossValue = confirmedGrossValue;
    }

    public BigDecimal getConfirmedGrossValueAfterDiscount()
    {
        return _confirmedGrossValueAfterDiscount;
    }

    public void setConfirmedGrossValueAfterDiscount(BigDecimal confirmedGrossValueAfterDiscount)
    {
        this._confirmedGrossValueAfterDiscount = confirmedGrossValueAfterDiscount;
    }

    public BigDecimal getConfirmedNetValue()
    {
        return _confirmedNetValue;
    }

    public void setConfirmedNetValue(BigDecimal confirmedNetValue)
    {
        this._confirmedNetValue = confirmedNetValue;
    }

    public BigDecimal getConfirmedNetValueAfterDiscount()
    {
        return _confirmedNetValueAfterDiscount;
    }

    public void setConfirmedNetValueAfterDiscount(BigDecimal confirmedNetValueAfterDiscount)
    {
        this._confirmedNetValueAfterDiscount = confirmedNetValueAfterDiscount;
    }

    public ConsumerPromotionSettlement getConsumerPromotionSettlement()
            throws Exception
    {
        // Created lazily on first use and then reused. When no consumer promotion is linked, null
        // is returned on every call.
        if (this._consumerPromotionSettlement == null && this.isConsumerPromotionLinked())
        {
            this._consumerPromotionSettlement = new ConsumerPromotionSettlement(this);
        }

        return this._consumerPromotionSettlement;
    }

    public Date getCreateDate()
    {
        return _createDate;
    }

    public void setCreateDate(Date createDate)
            throws Exception
    {
        this._createDate = createDate;

        onPropertyChange("CreateDate", _createDate);

        this.modified();
    }

    public Integer getCreatorPartySummaryId()
    {
        return _creatorPartySummaryId;
    }

    public void setCreatorPartySummaryId(Integer creatorPartySummaryId)
            throws Exception
    {
        this._creatorPartySummaryId = creatorPartySummaryId;

        onPropertyChange("CreatorPartySummaryId", _creatorPartySummaryId);

        this.modified();

        // Defaults are derived after the new creator is stored, because they may depend on it.
        // After that the creator role is registered.
        this.determineDefaultSupplier();
        this.determineDefaultFieldValueForDocument(true);
        
        putPartyRoleInDocumentRoleCollection(DocumentRoleType.Creator, _creatorPartySummaryId);
    }

    public Integer getCurrencyId()
    {
        return _currencyId;
    }

    public void setCurrencyId(Integer currencyId)
            throws Exception
    {
        this._currencyId = currencyId;

        onPropertyChange("CurrencyId", _currencyId);

        this.modified();
    }

    public Budget getCurrentProductBudget()
    {
        return _currentProductBudget;
    }

    public CommunicationStep getCurrentStep()
    {
        return _currentStep;
    }

    public void setCurrentStep(CommunicationStep currentStep)
    {
        this._currentStep = currentStep;
    }

    public ScannedCode getCurrentlyScannedBarCode()
    {
        return _currentlyScannedBarCode;
    }

    public void setCurrentlyScannedBarCode(ScannedCode currentlyScannedBarCode)
    {
        this._currentlyScannedBarCode = currentlyScannedBarCode;
    }

    @NonNull
    @Override
    public EntityData getDataForOpenBusinessWindow(int containerBusinessDefinitionId)
    {
        EntityData entityData = new EntityData();

        ContainerBussinessDefinition containerBussinessDefinition = ContainerBussinessDefinition
                .getDefinition(containerBusinessDefinitionId);

        // case values come from the switch table of ContainerBussinessDefinition
        switch ($SWITCH_TABLE$neon$core$component$ContainerBussinessDefinition()[containerBussinessDefinition.ordinal()])
        {
            // Only this definition fills the data: the document definition id, this document as
            // the element, and AlwaysReturnDone set to true for the wizard. Any other definition
            // gets an empty EntityData, never null.
            case 2:
            {
                entityData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentDefinitionId", this._documentDefinitionId);
                entityData.addEntityElement(this.getEntity(), this);
                entityData.setValue(neon.core.entity.EntityType.WizardProperties.getEntity(), "AlwaysReturnDone", Boolean.valueOf(true));

                break;
            }

            default:
                break;
        }

        return entityData;
    }

    public BigDecimal getDefaultHeaderDiscountPercent()
    {
        return _defaultHeaderDiscountPercent;
    }

    public void setDefaultHeaderDiscountPercent(BigDecimal defaultHeaderDiscountPercent)
            throws Exception
    {
        // Null is stored as zero and values above 100 are capped at 100. For example, 120 is
        // stored as 100. Negative values are kept as given, and the stored value, not the
        // argument, is what gets raised.
        if (defaultHeaderDiscountPercent == null)
        {
            _defaultHeaderDiscountPercent = BigDecimal.ZERO;
        }
        else
        {
            BigDecimal hundred = new BigDecimal(100);

            if (defaultHeaderDiscountPercent.compareTo(hundred) > 0)
            {
                _defaultHeaderDiscountPercent = hundred;
            }
            else
            {
                _defaultHeaderDiscountPercent = defaultHeaderDiscountPercent;
            }
        }

        onPropertyChange("DefaultHeaderDiscountPercent", _defaultHeaderDiscountPercent);

        this.modified();
    }

    @Override
    public Integer getDefinitionId()
    {
        return this.getDocumentDefinitionId();
    }

    public Document getDerivedFromDocument()
    {
        return _derivedFromDocument;
    }

    public void setDerivedFromDocument(Document derivedFromDocument)
    {
        this._derivedFromDocument = derivedFromDocument;
    }

    public Document getDerivedFromDocument(boolean loadDocument, boolean onlyHeader, boolean loadDetails)
            throws Exception
    {
        // Loads the source document at most once, and only when asked and when its id is known;
        // otherwise the current field, possibly null, is returned. LoadDetails=false is sent only
        // together with OnlyHeader, so loadDetails has no effect when onlyHeader is false.
        if (_derivedFromDocument == null && loadDocument)
        {
            if (_derivedFromDocumentId != null)
            {
                EntityIdentity entityIdentity = new EntityIdentity("Id", _derivedFromDocumentId);
                if (onlyHeader)
                {
                    entityIdentity.addValue("OnlyHeader", Boolean.TRUE);
                    if (!loadDetails)
                    {
                        entityIdentity.addValue("LoadDetails", Boolean.FALSE);
                    }
                }

                DocumentRepository documentRepository = getDocumentRepository();

                _derivedFromDocument = (Document) documentRepository.find(entityIdentity);
            }
        }

        return _derivedFromDocument;
    }

    public Integer getDerivedFromDocumentId()
    {
        return _derivedFromDocumentId;
    }

    public void setDerivedFromDocumentId(Integer derivedFromDocumentId)
    {
        this._derivedFromDocumentId = derivedFromDocumentId;
    }

    /**
     * Exposes the status change flag as 1 or 0.
     */
    public int getDidChangeStatus()
    {
        return (_didStatusChanged) ? 1 : 0;
    }
    
    public Document getDocument() {
        return this;
    }
}
