package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.OnErrorDetected;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.OnValueChange;
import zallatia.common.print.IPrintSupport;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.multirowlist.OnClearQuantityAllVisibleLines;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityDocumentTwoStateCheckScope;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.survey.SurveyInfoCache;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.DocumentDefinitionInventoryUseStatusRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.document.TaxRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;
import mobile.touch.repository.party.PartyAddressRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.service.BudgetManager;
import mobile.touch.service.SignatureService;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Abstract base for documents that gathers shared state and many support interfaces in one type.
 * The lint suppression covers the many Map<Integer, ...> fields below, which lint would otherwise
 * flag to become SparseArray.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport
        implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
    /**
     * Protected so subclasses can build their own messages from the same shared text. All
     * instances share one copy.
     */
    protected static final String DocumentText;
    protected static final String RequiredErrorMessage;
    private static final String OkText;
    private static final String SignaturesText;
    private static final String AddText;
    private static final String AddOutsideInventoryText;
    private static final String InventoryInstanceRequiredErrorMessage;
    private static final String DocumentExecutionLevelRequiredErrorMessage;
    private static final String LINKED_DETAIL_ERROR_MESSAGE;
    private static final String MultiplicityInConsumerPromotionCheckError;
    private static final String ActionMultiplicityCheckError;
    private static final String MultiplicityCheckError;
    private static final String InventoryInstanceError;
    private static final String AvailabilityCheckText;
    private static final String DoUWantToReviewTranslate;
    private static final String YesText;
    private static final String DocumentCardTranslate;
    private static final String DocumentWasGeneratedTranslate;
    private static final String NumberTranslate;
    private static final String ClientPartySummaryErrorMessage;
    private static final String PlannedDispatchDateErrorMessage;
    private static final String PlannedDispatchDateMaxError;
    private static final String PlannedDispatchDateMinError;
    private static final String PlannedDispatchDateRangeValueErrorMessage;


    protected static final int UIShowDocumentEventsTab = 1;

    private static final String ObjectSettlementFilterText;
    private static final String SettlementFilterText;

    private static final int AttributeEntityId;

    private boolean _didSavedDocumentProductScope;

    private boolean _isInCommunication;


    private AddressCollectionService _addressService;

    /**
     * Static, so one Entity instance is shared by every Document and every subclass.
     */
    private static final Entity _entity;

    private static final String SplitDocumentErrorValidatorMessage1;
    private static final String SplitDocumentErrorValidatorMessage2;

    //region fields
    private OnErrorDetected _errorDetected;
    /**
     * Protected, so subclasses read the definition directly without going through an accessor.
     */
    protected DocumentDefinition _documentDefinition;
    private DocumentDefinitionRepository _documentDefinitionRepository;
    private DocumentDefinitionInventoryUseStatusRepository _documentDefinitionInventoryUseStatusRepository;
    private ValidatorDefinition _splitDocumentErrorValidatorDefinition;
    private ValidatorDefinition _errorValidatorDefinition;
    private PartyRoleInDocumentRoleTypeLazyLoadingMap _partyRoleInDocumentRoleCollection;
    private boolean _concernsEntityElementOutsideSet;
    /**
     * Boxed Integer ids like this one can hold null as well as a number. Unboxing a null into an
     * int throws NullPointerException.
     */
    private Integer _concernsEntityElementId;
    private Integer _concernsEntityId;
    private Integer _prevStatusId;
    private List<DocumentPartySummary> _documentPartySummaryList;
    protected BudgetManager _budgetManager;
    private Document _sourceDocumentForSupplierDocument;
    private boolean _isTemporary;

    private ValidatorDefinition _productInstanceInInventoryValidatorDefinition;
    private ValidatorDefinition _settlementValidatorDefinition;
    private ValidatorDefinition _settledObjectsValidatorDefinition;
    private ValidatorDefinition _settledObjectsQuantityValidatorDefinition;
    private ValidatorDefinition _fullAmountValidatorDefinition;

    private static final String FullAmountValidatorFilterName;
    private static final String FullAmountValidatorMessageBegin;


    private static final String FullAmountValidatorWarringMessageEnd;
    /**
     * Unlike the static messages above, this is an instance field. The translation runs again each
     * time a Document is constructed.
     */
    private final String FullAmountValidatorErrorMessageEnd = Dictionary.getInstance().translate("2f6eab68-4ff8-448e-afba-802b241e5dd2", "]. Zmodyfikuj ilości przed kontynuacją.", ContextType.UserMessage);

    private ValidatorDefinition _maxDiscountExceededValidatorDefinition;
    /**
     * Translated per instance, like the field above. The text is fixed when the Document is
     * created, not when the check runs.
     */
    private final String ExceededTheMaximumDiscountErrorMessage = Dictionary.getInstance().translate("21871abd-07fc-4d61-a35e-4216ff0462d2", "Na dokumencie znajdują się produkty, których rabat jest większy niż dopuszczalny rabat maksymalny.", ContextType.UserMessage);
    private static final String MaxDiscountErrorValidatorFilterName;
    private static final String ErrorValidatorMessage;

    private DocumentValidationManager _documentValidationManager;

    private List<AddressCollection> _addressCollections;

    private List<SignatureCollection> _signatureCollections;
    private SignatureService _signatureService;


    //Commands
    protected OnCreateEmptyLine _onCreateEmptyLine;
    /**
     * BigDecimal keeps tax amounts free of binary floating-point rounding.
     */
    protected BigDecimal _tax;

    protected BigDecimal _taxationRate;

    private boolean _uiMovedToHeader;

    protected ScannedCode _currentlyScannedBarCode;

    protected Integer _selectedBudgetId;
    private String _selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping;

    protected Integer _selectedBudgetUseDefinitionId;
    private Integer _selectedBudgetValueEditionVisibilityParamValue;
    private Boolean _canChooseSupplierOnPosition;
    private boolean _canShowSupllierChoiceDialog;

    /**
     * BigDecimal.equals also compares scale, so 1.0 and 1.00 are not equal. Compare these totals
     * with compareTo instead.
     */
    private BigDecimal _confirmedNetValue;
    private BigDecimal _confirmedGrossValue;
    private BigDecimal _confirmedNetValueAfterDiscount;
    private BigDecimal _confirmedGrossValueAfterDiscount;
    /**
     * Cancelled and settled totals are kept apart from confirmed totals. The same compareTo rule
     * applies to all of them.
     */
    private BigDecimal _cancelledNetValue;
    private BigDecimal _cancelledGrossValue;
    private BigDecimal _settledNetValue;
    private BigDecimal _settledGrossValue;
    private BigDecimal _cancelledSettlementNetValue;
    private BigDecimal _cancelledSettlementGrossValue;

    private Document _derivedFromDocument;
    private Integer _derivedFromDocumentId;

    private String _qrCodePattern;

    private Communication _communication;
    private Integer _communicationId;
    private Integer _confirmationStatusId;
    private Integer _lastStatusId;
    private Integer _varianceStatusId;
    private Integer _inventoryEntityId;
    private Integer _inventoryEntityElementId;
    private Integer _relatedInventoryEntityId;
    private Integer _relatedInventoryEntityElementId;
    private Integer _relatedValueInventoryEntityId;
    private Integer _relatedValueInventoryEntityElementId;
    private Integer _auditedDocumentId;
    private Integer _auditedUserId;
    private boolean _didStatusChanged;
    private OnValueChange _onStatusChanged;
    private Integer _inventoryLogState;
    private Integer _valueInventoryLogState;
    private BigDecimal _valueInventoryState;
    private Integer _communicationTaskId;
    private Integer _linkedEntityElementId;
    private Integer _linkedEntityElementLogState;

    private Integer _linkedDetailEntityElementId;
    private Integer _linkedDetailEntityId;

    private Integer _valueInventoryEntityId;
    private Integer _valueInventoryEntityElementId;

    private Integer _salesTaxPolicyId;

    private Integer _linkedEntityElementLinesLogState;
    private Integer _linkedEntityElementLinesQuantityLogState;


    private Integer _relatedInventoryDocumentId;
    private Integer _relatedInventoryDocumentCommunicationTaskId;
    private DocumentDefinition _relatedInventoryDocumentType;


    private InventoryDocumentActionType _relatedInventoryDocumentActionType;

    private Integer _relatedValueInventoryDocumentId;
    private Integer _relatedValueInventoryDocumentCommunicationTaskId;
    private InventoryDocumentActionType _relatedValueInventoryDocumentActionType;

    private Integer _relatedAvailabilityDocumentId;

    private boolean _isInsideWizard;


    private DerivedDocumentCollection _derivedDocumentCollection;


    protected List<Budget> _budgets;

    protected List<Budget> _productBudgets;

    private Budget _currentProductBudget;

    /**
     * Boxed Boolean flags like this one have three states: true, false and null. Unboxing null
     * into a boolean throws NullPointerException, so check for null first.
     */
    private Boolean _usesBudgets;

    private Boolean _userMustSelectBudget;

    private boolean _needReloadAllBudgetTypes;

    private boolean _anyProductDimensionForSelectedBudget;

    private OnChooseBudgetType _onChooseBudgetType;

    private UserActivityTimeLog _userDocumentTimeLog;

    private Integer _totalTimeSpent;


    private boolean _blockTargetCalculation;


    private Integer _settlementLimitationTypeId;

    private Integer _linkedEntityId;

    private Integer _previousSupplierPartySummaryId;
    private Integer _supplierPartyId;

    private CommunicationRepository _communicationRepository;


    private boolean _blockScopeLogAndStatistics;

    protected CommunicationStep _currentStep;

    private PriceListRepository _priceListRepository;

    /**
     * Package-private, so other classes in this package can read and write it, not only
     * subclasses. SparseArray.get returns null for a key that has no entry.
     */
    SparseArray<BigDecimal> _defaultDiscountForProductInObjectCategory;

    /**
     * Package-private, like the discount cache above, so classes in the same package can set it.
     */
    boolean _didCalculateDefaultHeaderDiscount;

    private TaxRepository _taxRepository;

    private ProductUnitRepository _productUnitRepository;

    private InventoryEntryRepository _inventoryEntryRepository;

    private InventoryRepository _inventoryRepository;

    private StatusMarkerRepository _statusMarkerRepository;

    private StatusWorkflowRepository _statusWorkflowRepository;

    private PartyAddressRepository _partyAddressRepository;

    private PartyRoleRepository _partyRoleRepository;

    private Boolean _availabilityDocumentTwoStateCheck;

    private AvailabilityDocumentTwoStateCheckScope _availabilityDocumentTwoStateCheckScope;


    private GpsSupport _gpsSupport;

    private boolean _gpsSupportStarted;

    /**
     * Two-level cache with boxed Integer keys. Both lookups can return null, so check the outer
     * map's result before the inner get.
     */
    protected Map<Integer, Map<Integer, ProductUnit>> _unitCache;

    private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines;

    private boolean _isEditFromReview;

    private boolean _isClientReadOnly;

    private String _partyRoleShortName;

    /**
     * Package-private, like the other fields here without an access modifier.
     */
    BigDecimal _headerDiscountFromConsumerPromotion;

    /**
     * Integer keys are compared with equals by HashMap. Comparing boxed values with == is reliable
     * only for small cached values.
     */
    private Map<Integer, Integer> _editRestrictionProductMap;

    /**
     * This is zallatia.common.Date, not java.util.Date. Values from java.util APIs cannot be
     * stored here directly.
     */
    private Date _plannedDispatchDate;

    private ProductRepository _productRepository;


    private Map<Integer, BigDecimal> _selectedBudgetStateInPseudoValues;

    private BudgetDimensionElementType _selectedBudgetStateDimensionElementType;

    private Integer _relatedBasicDocumentId;
    private Integer _relatedBasicDocumentDefinitionId;

    private boolean _isRelatedToBasicDocument;

    private boolean _isNew;

    private boolean _isPersisted;

    private boolean _showSettleAll;

    private DocumentDefinition _relatedBasicDocumentDefinition;

    private boolean _isNewDerivedDocument;

    private ConsumerPromotionSettlement _consumerPromotionSettlement;

    private ConsumerPromotion _linkedConsumerPromotion;

    private boolean _caryoverConsumerPromotionAttributesToDocumentHandled;

    private boolean _isOpenInBasicDocument;

    private SalesPromotionRepository _salesPromotionRepository;

    protected ProductScopeCategoryManager _productScopeCategoryManager;

    private ProductScopeAction _productScopeAction;

    private Map<Integer, BigDecimal> _attributeEntryWithBudget;

    private SparseArray<String> _attributeEntryNames;

    /**
     * Package-private flag, reachable from classes in this package.
     */
    boolean _didCalculatedScopeList;

    private String _splitFromDocumentNumber;

    private Integer _splitFromDocumentId;

    private Integer _splitFromDocumentDefinitionId;

    private Boolean _hideDocumentLineDetails;

    private IAppParameterValue _productsOutOfScopeAddingModeParameterValue;

    private Boolean _productsOutsideScopeAlwaysNotMandatory;

    private Boolean _productsOutsideScopeMandatoryIfAdded;

    private AttributeEntryRepository _attributeEntryRepository;

    private OnSupplierDocumentEnd _onSupplierDocumentEnd;

    private List<Integer> _positionsSupplierList;

    private Boolean _hasSupplierScope;

    private boolean _hasDefaultValues;

    private boolean _defaultFieldValueForDocumentDetermined;

    private boolean _hasDefaultValuesFromSurvey;

    private SurveyInfoCache _surveyInfoCache;

    private boolean _productScopeSummaryHasBusinessCommand;

    private boolean _hasNoProductScopeWithActionOrConditionsAreSatisfied;

    private boolean _hasProductScopeDetermineError;

    private Boolean _isSupplierInventoryState;

    private Boolean _hasInventoryLogs;

    private List<ProductScope> _productScopeList;
    private List<ProductScope> _productScopeWithCategoryList;

    private Boolean _isCheckingCreditLimit;

    private Integer _checkingCreditLimitAttributeStoresLimit;

    private Integer _checkingCreditLimitControlMethod;

    private Integer _checkingCreditLimitMagazineReceivables;

    private DocumentValidationManager _splitDocumentValidationManager;

    private AvailabilityCheckDocumentRepository _availabilityCheckDocumentRepository;

    private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;

    private Boolean _suggestingPromotionFulfilled;

    private Boolean _forceEditableDocument;

    @Nullable
    private Boolean _controlEmployerVisibilityAnswerInControlVisit;

    private Integer _documentDiscountCombineModeAppParameterValue;

    private Boolean _documentItemsSaveWithAmount0Mode;

    private Boolean _documentLineQuantityModificationRuleSetValue;

    private List<Integer> _documentPositionsAttributesSummaryAttributeIds;

    private Integer _documentPositionsAttributesSummaryUnitId;

    private Boolean _documentPositionsUnitsSummaryEnabled;

    /**
     * Values are List<Object>, so batch ids and serial numbers of different types can share one
     * list. Callers must cast each element.
     */
    private Map<Integer, List<Object>> _excludedBatchIdOrSerialNumberCollection;

    /**
     * android.util.Pair exposes public final first and second fields. Its equals compares both, so
     * a Pair whose Boolean or BigDecimal is null is still a valid value.
     */
    private Map<Integer, Pair<Boolean, BigDecimal>> _productWithDefaultValueCollection;

    private DocumentDetailLevel _inventoryDetailLevel;

    private InventoryStateUpdateOperationRange _inventoryStateUpdateOperationRange;

    private Integer _selectedLineId;

    private InventoryType _inventoryType;

    private InventoryType _valueInventoryType;

    private InventoryType _relatedInventoryType;

    private InventoryType _relatedValueInventoryType;
    //end region

}
