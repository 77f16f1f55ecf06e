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
import java.util.ArrayList;
import java.util.HashMap;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.service.BudgetTypeService;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import neon.core.entityoperation.EntityOperationManager;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.PropertyValidation;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.repository.document.DocumentRoleType;
import neon.core.component.ContainerBussinessDefinition;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;
import zallatia.common.entity.EntityState;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.communication.CommunicationTaskExecutionRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;
import neon.core.QueryHook;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import java.util.Iterator;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentPartySummaryRepository;
import mobile.touch.repository.document.PartySummaryRepository;
import android.support.annotation.NonNull;
import zallatia.common.CSVUtil;
import java.util.Collections;
import mobile.touch.domain.entity.budget.BudgetByTypeAndVerificationModeComparator;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetNarrowingMode;
import mobile.touch.repository.budget.BudgetRepository;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.ValidationType;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import neon.core.entity.IDynamicField;
import mobile.touch.component.basicdocument.ConsumerPromotionObjectsQuantitySettlementValidator;
import mobile.touch.component.basicdocument.ConsumerPromotionObjectsSettlementValidator;
import mobile.touch.component.basicdocument.ConsumerPromotionSettlementValidator;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentLinkType;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import zallatia.controls.imagereview.PhotoHistoryContextType;
import mobile.touch.component.basicdocument.ValidatorValidationPlace;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;
import neon.core.entity.PhotoHistoryContext;
import zallatia.data.DataRow;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import zallatia.common.ValueFormatter;
import zallatia.common.theme.ButtonStyle;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import mobile.touch.service.printing.PrintManager;
import zallatia.common.DateCalculator;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import zallatia.common.ApplicationContext;
import zallatia.common.BooleanTools;
import mobile.touch.domain.entity.document.inventory.InventoryOperationType;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.repository.budget.BudgetTypeRepository;
import android.content.Context;
import zallatia.common.GpsJobComplete;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.TouchEntityElementMethodSign;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.EntityElementAspectAnnotation;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import zallatia.common.RefreshElement;
import java.util.Collection;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.AttributeSupportBaseRepository;
import zallatia.common.RefreshManager;
import zallatia.common.validation.ValidationInfo;
import java.util.Map.Entry;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentRoleLinkDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import neon.core.DynamicColumnsManager;
import mobile.touch.component.basicdocument.UnitDivisibilityChecker;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmDefinition;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.algorithm.DefaultSupplierAlgorithm;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.repository.document.BasicDocumentRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentRepository;
import mobile.touch.service.DocumentCreditLimitService;
import android.text.format.DateFormat;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceRepository;
import mobile.touch.repository.document.amounts.AmountDocumentRepository;
import mobile.touch.repository.document.settlement.SettlementDocumentRepository;
import mobile.touch.repository.productInstance.ProductInstanceRepository;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentMultiplicity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;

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
    /**
     * All static texts are translated once, when the class is first loaded, so
     * Dictionary.getInstance() must already be usable then, and later language changes do not
     * reach these fields.
     */
    protected static final String DocumentText = Dictionary.getInstance().translate("7c8a5f90-e1fb-4eaf-957b-06abba543b9d", "Dokument", ContextType.UserMessage);
    protected static final String RequiredErrorMessage = Dictionary.getInstance().translate("b98124c2-a05e-4e3c-b98a-04c63e417bed", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String OkText = Dictionary.getInstance().translate("f438658b-103e-4ff3-98ba-6f6a7aff37fd", "OK", ContextType.UserMessage);
    private static final String SignaturesText = Dictionary.getInstance().translate("a379caf8-08e0-4e9b-8054-f1a04a3b6cd7",
            "Podpisy", ContextType.UserMessage);
    private static final String AddText = Dictionary.getInstance().translate("07f91284-7711-4e4f-9b8a-8d8c728fbeda", "Dodaj", ContextType.UserMessage);
    private static final String AddOutsideInventoryText = Dictionary.getInstance().translate("d86ecc5d-f25c-4e1e-9eb3-7d5e6c98fca2", "Dodaj spoza stanu", ContextType.UserMessage);
    private static final String InventoryInstanceRequiredErrorMessage = Dictionary.getInstance().translate("4359221d-62e3-48fd-a440-e62311e4b6f3", "Pole jest wymagane.", ContextType.UserMessage);
    /**
     * This shares its default text with RequiredErrorMessage and
     * InventoryInstanceRequiredErrorMessage but has its own key, so each can be translated on its
     * own.
     */
    private static final String DocumentExecutionLevelRequiredErrorMessage = Dictionary.getInstance().translate("4c6e939c-b782-43ca-8e1a-cd214ffaf65f", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String LINKED_DETAIL_ERROR_MESSAGE = Dictionary.getInstance().translate("c5804396-57fe-11e7-907b-a6006ad3dba0",
            "Brak wybranej pozycji.", ContextType.UserMessage);
    /**	Nazwa komunikatu błędu przy braku możliwości wprowadzenia dokumentu w umowie wskazanej poprzez <b>ConsumerPromotion</b> */
    private static final String MultiplicityInConsumerPromotionCheckError = Dictionary.getInstance().translate("819e5a90-a05a-4444-bf69-d57115190971", "Nie można dodać kolejnego dokumentu tego typu w kontrakcie.", ContextType.UserMessage);
    /**	Nazwa komunikatu błędu przy braku możliwości wprowadzenia dokumentu w ramach czynności */
    private static final String ActionMultiplicityCheckError = Dictionary.getInstance().translate("bc5e8913-157d-41cd-ae2b-5e27820d42f5", "Nie można dodać kolejnego dokumentu.", ContextType.UserMessage);
    /**	Nazwa komunikatu błędu przy braku możliwości wprowadzenia dokumentu w ramach komunikacji */
    private static final String MultiplicityCheckError = Dictionary.getInstance().translate("30f4d758-43f6-4d85-b4cb-ee9817eb8a00", "Nie można dodać kolejnego dokumentu na ten sam katalog w ramach jednej komunikacji.", ContextType.UserMessage);
    private static final String InventoryInstanceError = Dictionary.getInstance().translate("8fc2f882-ab2b-4915-b7c5-5e0b75d3e9fa", "Magazyn nie może być ponownie wybrany", ContextType.UserMessage);
    private static final String AvailabilityCheckText = Dictionary.getInstance().translate("ee685c5a-a029-476e-b235-8ec18e08c2df", "Badanie", ContextType.UserMessage);
    private static final String DoUWantToReviewTranslate = Dictionary.getInstance().translate("bba0a8f4-e470-454e-874d-13b9119dc9f3", "Czy chcesz go przejrzeć?", ContextType.UserMessage);
    private static final String YesText = Dictionary.getInstance().translate("b6ae6869-9835-4955-994d-c19a18af52d6", "Tak", ContextType.UserMessage);
    private static final String DocumentCardTranslate = Dictionary.getInstance().translate("51aa3962-f8d8-42b8-a38d-e2c47c7367a2", "Podsumowanie dokumentu", ContextType.UserMessage);
    private static final String DocumentWasGeneratedTranslate = Dictionary.getInstance().translate("291175f9-2e4d-48f6-be05-ddb1ee3a22a5", "Wygenerowano dokument ", ContextType.UserMessage);
    /**
     * The leading and trailing spaces let this join DocumentWasGeneratedTranslate (which ends in a
     * space) and the number without extra separators, as in "Wygenerowano dokument X o numerze:
     * 123".
     */
    private static final String NumberTranslate = Dictionary.getInstance().translate("f48c8104-07b9-4946-8c83-363e671706fd", " o numerze: ", ContextType.UserMessage);
    private static final String ClientPartySummaryErrorMessage = Dictionary.getInstance().translate("e6199a3e-9aa4-4302-93e3-047c5216db0b", "Klient jest wymagany.", ContextType.UserMessage);
    private static final String PlannedDispatchDateErrorMessage = Dictionary.getInstance().translate("4d1f2893-3afc-4ed2-b30a-5fb60acffbdf", "Planowana data wysyłki nie może być wcześniejsza niż dzisiejsza data.", ContextType.UserMessage);
    private static final String PlannedDispatchDateMaxError = Dictionary.getInstance().translate("c268a866-3e00-41ba-941a-7e1fceba6f32", "Planowana data wysyłki nie może być większa niż", ContextType.UserMessage);
    private static final String PlannedDispatchDateMinError = Dictionary.getInstance().translate("6035dc2a-c52d-412e-b9a2-2234342f6957", "Planowana data wysyłki nie może być mniejsza niż", ContextType.UserMessage);
    private static final String PlannedDispatchDateRangeValueErrorMessage = Dictionary.getInstance().translate("1ce7f2ca-3139-49a0-875a-eb3c2c00e15d", "Planowana data wysyłki musi się zawierać w przedziale", ContextType.UserMessage);


    protected static final int UIShowDocumentEventsTab = 1;

    private static final String ObjectSettlementFilterText = Dictionary.getInstance().translate("d7cff3a0-6661-4955-6661-c19a18af52d6", "Przekroczenie rozliczenia obiektów kontraktu", ContextType.UserMessage);
    private static final String SettlementFilterText = Dictionary.getInstance().translate("17c1f3a0-1661-4951-6161-b19a18af52d6", "Przekroczenie rozliczenia promocji", ContextType.UserMessage);

    /**
     * Cached once so the EntityType lookup is not repeated.
     */
  /**
   * The entity id compared with a feature's entity id and used for dynamic column mapping of
   * attributes.
   */
    private static final int AttributeEntityId = EntityType.Attribute.getValue();

    private boolean _didSavedDocumentProductScope;

    private boolean _isInCommunication;


    private AddressCollectionService _addressService;

    /**
     * Static, so one Entity instance is shared by every Document and every subclass.
     */
    /**
     * One Entity of EntityType.Document is shared by every Document instance of every subclass.
     */
    private static final Entity _entity = new Entity(EntityType.Document.getValue());

    private static final String SplitDocumentErrorValidatorMessage1
            = Dictionary.getInstance().translate("2f86d464-2c0e-44df-81ba-63239ffb1b92",
            "Nie wszystkie pozycje zostały poprawnie rozdzielone.",
            ContextType.UserMessage);
    private static final String SplitDocumentErrorValidatorMessage2
            = Dictionary.getInstance().translate("d7cff3a0-6661-4d44-8c2a-8d24e2f79065",
            "Aby zapisać dokument należy w całości rozpisać wszystkie produkty.",
            ContextType.UserMessage);

    //region fields
    private OnErrorDetected _errorDetected;
    /**
     * Protected, so subclasses read the definition directly without going through an accessor.
     */
	//General
    /// Definicja dokumentu
	/** Document definition. */
  /**
   * Definicja dokumentu.
   */
    protected DocumentDefinition _documentDefinition;
    private DocumentDefinitionRepository _documentDefinitionRepository;
    private DocumentDefinitionInventoryUseStatusRepository _documentDefinitionInventoryUseStatusRepository;
    private ValidatorDefinition _splitDocumentErrorValidatorDefinition;
    private ValidatorDefinition _errorValidatorDefinition;
	//Party roles
	/**
	 * Kolekcja relacji typ roli dokumentu - rola strony.
	 */
    /**
     * Mapa <i>key: Id typu roli dokumentu, value: Id roli podmiotu, reprezentująca typ roli dokumentu wskazanej jako <i>key</i>
     */
    private PartyRoleInDocumentRoleTypeLazyLoadingMap _partyRoleInDocumentRoleCollection;
    /*
     * Field determines whether concerns entity element is outside of linetype
     */
    private boolean _concernsEntityElementOutsideSet;
    /**
     * Boxed Integer ids like this one can hold null as well as a number. Unboxing a null into an
     * int throws NullPointerException.
     */
    /** Concerns entity element id. */
    private Integer _concernsEntityElementId;
	/** Concerns entity id. */
    private Integer _concernsEntityId;
    private Integer _prevStatusId;
	//Party role summary
    private List<DocumentPartySummary> _documentPartySummaryList;
    protected BudgetManager _budgetManager;
    private Document _sourceDocumentForSupplierDocument;
    private boolean _isTemporary;

    private ValidatorDefinition _productInstanceInInventoryValidatorDefinition;
    private ValidatorDefinition _settlementValidatorDefinition;
    private ValidatorDefinition _settledObjectsValidatorDefinition;
    private ValidatorDefinition _settledObjectsQuantityValidatorDefinition;
    private ValidatorDefinition _fullAmountValidatorDefinition;

    /**
     * The filter name also ends with an opening bracket; whatever is appended after it is expected
     * to supply the closing one.
     */
    private static final String FullAmountValidatorFilterName = Dictionary.getInstance().translate("94ed0491-9a48-4213-9b4b-a700150b833d", "Niepełne jednostki [", ContextType.UserMessage);
    private static final String FullAmountValidatorMessageBegin = Dictionary.getInstance().translate("550e8611-52a5-4e39-a2b2-51e69c052eae", "Na dokumencie znajdują się produkty w niepełnej jednostce [", ContextType.UserMessage);


    /**
     * The message is built as Begin, then the offending units, then this End text, so the default
     * texts carry the opening and closing brackets, and translations must keep them.
     */
    private static final String FullAmountValidatorWarringMessageEnd = Dictionary.getInstance().translate("75515e6a-6faa-43bb-a956-6e1a5646d8f5", "]. Czy chcesz kontynuować mimo to?", ContextType.UserMessage);
    /**
     * Unlike the static messages above, this is an instance field. The translation runs again each
     * time a Document is constructed.
     */
	//Amount
    private final String FullAmountValidatorErrorMessageEnd = Dictionary.getInstance().translate("2f6eab68-4ff8-448e-afba-802b241e5dd2", "]. Zmodyfikuj ilości przed kontynuacją.", ContextType.UserMessage);

    private ValidatorDefinition _maxDiscountExceededValidatorDefinition;
    /**
     * Translated per instance, like the field above. The text is fixed when the Document is
     * created, not when the check runs.
     */
    private final String ExceededTheMaximumDiscountErrorMessage = Dictionary.getInstance().translate("21871abd-07fc-4d61-a35e-4216ff0462d2", "Na dokumencie znajdują się produkty, których rabat jest większy niż dopuszczalny rabat maksymalny.", ContextType.UserMessage);
    private static final String MaxDiscountErrorValidatorFilterName = Dictionary.getInstance().translate("11ecdd94-1191-4af3-1dec-15ad1d9e8e91", "Błąd rabatu maksymalnego ", ContextType.UserMessage);
    private static final String ErrorValidatorMessage = Dictionary.getInstance().translate("911450c4-26cf-417e-bc71-4622ab3a75da", "Dokument zawiera błędy. Proszę je poprawić.", ContextType.UserMessage);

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
  /**
   * Mapowanie identyfikatora atrybutu na identyfikator nazwy dynamicznej kolumny w repozytorium atrybutów.
   */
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

  protected Communication _communication;
	/** Identifier of communication. */
    private Integer _communicationId;
    private Integer _confirmationStatusId;
  /**
   * Identyfikator ostatniego statusu dokumentu.
   */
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
    /// Stan magazynu wartościowego
	/** Value inventory state. */
    private BigDecimal _valueInventoryState;
	/** Communication task id. */
    private Integer _communicationTaskId;
	/** Linked entity element id. */
  /** Id o typie mapowanym na _linkedEntityId */
    private Integer _linkedEntityElementId;
    private Integer _linkedEntityElementLogState;

    private Integer _linkedDetailEntityElementId;
    private Integer _linkedDetailEntityId;

	/** Value inventory entity id. */
    private Integer _valueInventoryEntityId;
	/** Value inventory entity element id. */
    private Integer _valueInventoryEntityElementId;

    private Integer _salesTaxPolicyId;

    private Integer _linkedEntityElementLinesLogState;
    private Integer _linkedEntityElementLinesQuantityLogState;


    /// Określa, czy do dokumentu dowiązany został dokument rozchodu
    private Integer _relatedInventoryDocumentId;
    private Integer _relatedInventoryDocumentCommunicationTaskId;
  /** Definicja dokumentu do którego dokument jest realizowany */
    private DocumentDefinition _relatedInventoryDocumentType;


    private InventoryDocumentActionType _relatedInventoryDocumentActionType;

    /// Określa, czy do dokumentu dowiązany został dokument rozchodu wartości
    private Integer _relatedValueInventoryDocumentId;
    private Integer _relatedValueInventoryDocumentCommunicationTaskId;
    private InventoryDocumentActionType _relatedValueInventoryDocumentActionType;

    /* Properties */
    private Integer _relatedAvailabilityDocumentId;

    private boolean _isInsideWizard;


	//Derived documents & standard print
    private DerivedDocumentCollection _derivedDocumentCollection;


    /**
     * Either budget list may be null; getBudgetsList treats null as empty.
     */
  /**
   * Lista budżetów dokumentu.
   */
    protected List<Budget> _budgets;

  /**
   * Lista budżetów dla produktów dokumentu.
   */
    protected List<Budget> _productBudgets;

  /**
   * Bieżący budżet produktu.
   */
    private Budget _currentProductBudget;

    /**
     * Boxed Boolean flags like this one have three states: true, false and null. Unboxing null
     * into a boolean throws NullPointerException, so check for null first.
     */
    /**
     * Enter to variable only Documents using BudgetAttributeSupport. Default null.
     */
    private Boolean _usesBudgets;

    /**
     * Enter to variable only Documents using BudgetAttributeSupport. Default null.
     */
    private Boolean _userMustSelectBudget;

    private boolean _needReloadAllBudgetTypes;

    /// Indykator informujący o tym, czy jakiś wymiar produktu ma powiązanie z budżetem
    private boolean _anyProductDimensionForSelectedBudget;

    private OnChooseBudgetType _onChooseBudgetType;

    /// Log czasu pracy użytkownika nad dokumentem
    private UserActivityTimeLog _userDocumentTimeLog;

    private Integer _totalTimeSpent;


    /// Definiuje czy trzeba zablokować przeliczanie celów
    private boolean _blockTargetCalculation;


    private Integer _settlementLimitationTypeId;

	/** Linked entity id. */
  /** Id encji powiązanej z dokumentem */
    private Integer _linkedEntityId;

    private Integer _previousSupplierPartySummaryId;
    private Integer _supplierPartyId;

    private CommunicationRepository _communicationRepository;


    /// Blokuje zapis logów i statystyk zakresów
    private boolean _blockScopeLogAndStatistics;

	/** Current communication step. */
    protected CommunicationStep _currentStep;

    private PriceListRepository _priceListRepository;

    /**
     * Package-private, so other classes in this package can read and write it, not only
     * subclasses. SparseArray.get returns null for a key that has no entry.
     */
    /**
     * Default item discount per product entity element id, taken from the linked contract. Null
     * until at least one discount is found.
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

    /**Zmienna informująca o tym czy w dokumencie rozpoczynane jest wspomaganie GPS.*/
    private boolean _gpsSupportStarted;

    /**
     * Two-level cache with boxed Integer keys. Both lookups can return null, so check the outer
     * map's result before the inner get.
     */
    /**
     * Stays null until loadUnitCache finds a product catalog id, and it is never reloaded after
     * that.
     */
    protected Map<Integer, Map<Integer, ProductUnit>> _unitCache;

    private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines;

    /// Informacja o tym, czy dokument jest edytowany z przeglądu.
    private boolean _isEditFromReview;

    private boolean _isClientReadOnly;

    private String _partyRoleShortName;

    /**
     * Package-private, like the other fields here without an access modifier.
     */
  /** Rabat nagłówkowy wyliczony na podstawie promocji indywidualnej */
    BigDecimal _headerDiscountFromConsumerPromotion;

    /**
     * Integer keys are compared with equals by HashMap. Comparing boxed values with == is reliable
     * only for small cached values.
     */
    /**
     * The map runs from product id to restriction value and is filled lazily by
     * evaluateEditRestrictionAttribute.
     */
    private Map<Integer, Integer> _editRestrictionProductMap;

    /**
     * This is zallatia.common.Date, not java.util.Date. Values from java.util APIs cannot be
     * stored here directly.
     */
    private Date _plannedDispatchDate;

    private ProductRepository _productRepository;


  /**
   * Procentowy stan budżetu dla pozycji dokumentu, wybranego w definicji atrybutu budżetu.
   */
    private Map<Integer, BigDecimal> _selectedBudgetStateInPseudoValues;

  /** Typ elementu wymiaru produktu dla budżetu wybranego w ustawieniu budżetowym. */
    private BudgetDimensionElementType _selectedBudgetStateDimensionElementType;

    private Integer _relatedBasicDocumentId;
    private Integer _relatedBasicDocumentDefinitionId;

    private boolean _isRelatedToBasicDocument;

    /// Informacja o tym czy dokument jest "nowy"
    /** Determines whether the document is new. */
  /**
   * Czy dokument powstał właśnie został utworzony.
   */
    private boolean _isNew;

    /** Determines whether current document was persisted. */
    private boolean _isPersisted;

    private boolean _showSettleAll;

    private DocumentDefinition _relatedBasicDocumentDefinition;

    private boolean _isNewDerivedDocument;

    private ConsumerPromotionSettlement _consumerPromotionSettlement;

  /** Promocja która jest powiązana z dokumentem */
    private ConsumerPromotion _linkedConsumerPromotion;

  /** Czy odziedziczono wartości atrybutów na dokument z powiązanej promocji */
    private boolean _caryoverConsumerPromotionAttributesToDocumentHandled;

    /**
     * Szkielet obsługi powiązań przez dokument podstawowy
     * */
    private boolean _isOpenInBasicDocument;

    private SalesPromotionRepository _salesPromotionRepository;

    protected ProductScopeCategoryManager _productScopeCategoryManager;

    private ProductScopeAction _productScopeAction;

  /**
   * Stan budżetu dla wartości atrybutu, wybranego w ustawieniu budżetowym.
   */
    private Map<Integer, BigDecimal> _attributeEntryWithBudget;

    /**
     * Lista nazw pozycji atrybutu.
     */
    private SparseArray<String> _attributeEntryNames;

    /**
     * Package-private flag, reachable from classes in this package.
     */
    /**
     * Set once the scope lists have been loaded, so later calls to loadPreviousScopesList do
     * nothing.
     */
    boolean _didCalculatedScopeList;

    private String _splitFromDocumentNumber;

    //id źródłowego dokumentu jeśli dokument jest podzielony
    private Integer _splitFromDocumentId;

    //id definicji źródłowego dokumentu jeśli dokument jest podzielony
    private Integer _splitFromDocumentDefinitionId;

    /// Informacja o tym czy ukryć szczegóły pozycji dla tego dokumentu
    private Boolean _hideDocumentLineDetails;

    /// Wartość parametru określającego tryb dodawania produktów spoza zakresu
    private IAppParameterValue _productsOutOfScopeAddingModeParameterValue;

	/**
	 * Oznacza, że produkty spoza zakresu nie są obowiązkowe (parametr aplikacji ID 81).
	 */
    private Boolean _productsOutsideScopeAlwaysNotMandatory;

	/**
	 * Oznacza, ze produkty spoza zakresu sa obowiązkowe o ile zostały ręcznie dodane (parametr aplikacji ID 81).
	 */
    private Boolean _productsOutsideScopeMandatoryIfAdded;

    private AttributeEntryRepository _attributeEntryRepository;

    private OnSupplierDocumentEnd _onSupplierDocumentEnd;

    private List<Integer> _positionsSupplierList;

    private Boolean _hasSupplierScope;

    /**
     * True if any product with a default value has been added to the document.
     */
    private boolean _hasDefaultValues;

    private boolean _defaultFieldValueForDocumentDetermined;

    private boolean _hasDefaultValuesFromSurvey;

    private SurveyInfoCache _surveyInfoCache;

    private boolean _productScopeSummaryHasBusinessCommand;

    private boolean _hasNoProductScopeWithActionOrConditionsAreSatisfied;

    private boolean _hasProductScopeDetermineError;

    private Boolean _isSupplierInventoryState;

    private Boolean _hasInventoryLogs;

  /**
   * Lista zakresów produktowych podpinanych do dokumentu.
   */
    private List<ProductScope> _productScopeList;
    private List<ProductScope> _productScopeWithCategoryList;

    /// Określa czy robimy kontrolę limitu kredytowego
    private Boolean _isCheckingCreditLimit;

    private Integer _checkingCreditLimitAttributeStoresLimit;

    private Integer _checkingCreditLimitControlMethod;

    private Integer _checkingCreditLimitMagazineReceivables;

    private DocumentValidationManager _splitDocumentValidationManager;

    private AvailabilityCheckDocumentRepository _availabilityCheckDocumentRepository;

  /** Definicja powiązania promocji konsumenckiej z dokumentem */
    private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;

    private Boolean _suggestingPromotionFulfilled;

	/**
	 * Null is treated the same as false.
	 */
    /// Wymusza edytowalność dokumentu
	/**
	 * Null until setForceEditableDocument is called.
	 */
  /** Flaga definiująca edycję niezależną od zmian statusu. */
    private Boolean _forceEditableDocument;

    @Nullable
    private Boolean _controlEmployerVisibilityAnswerInControlVisit;

	/**
	 * This is a cache for the discount combine mode, where null means "not yet read".
	 */
    private Integer _documentDiscountCombineModeAppParameterValue;

	/**
	 * Wskazuje czy zaznaczono zapisywanie pozycji dokumentu z pozycjami 0 w ramach parametru.
	 */
    private Boolean _documentItemsSaveWithAmount0Mode;

    private Boolean _documentLineQuantityModificationRuleSetValue;

	//Positions, attributes and units summary
    private List<Integer> _documentPositionsAttributesSummaryAttributeIds;

	/**
	 * This is a cache for the summary unit, where null means "not yet read" and -1 means "no
	 * parameter value".
	 */
    private Integer _documentPositionsAttributesSummaryUnitId;

	/**
	 * This is a cache for the units-summary flag, where null means "not yet read".
	 */
    private Boolean _documentPositionsUnitsSummaryEnabled;

    /**
     * Values are List<Object>, so batch ids and serial numbers of different types can share one
     * list. Callers must cast each element.
     */
	/**
	 * The keys are product catalog entry ids. Each value lists excluded batch ids or serial
	 * numbers for that product.
	 */
    /// Identyfikatory partii lub numerów seryjnych wykluczonych dla poszczególnych produktów
	/**
	 * Wykluczone serie lub numery seryjne dla pozycji katalogu produktów.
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

	//Value inventory
    /** Value inventory type. */
    private InventoryType _valueInventoryType;

    private InventoryType _relatedInventoryType;

    private InventoryType _relatedValueInventoryType;

  //###################################### IDENTIFICATION, ENTITY & DOCUMENT DEFINITION #######################################
    /// Identyfikator definicji dokumentu
    /** Document definition id. */
  /**
   * Identyfikator definicje dokumentu.
   */
    protected Integer _documentDefinitionId;

    /**
     * Unlike the static texts above, these two are instance fields, so they are translated again
     * for every Document created.
     */
    private final String ProductInstanceInInventoryValidatorForDecreasingErrorMessage =
            Dictionary.getInstance().translate("0082481f-5f22-47ba-9f58-f634bfae62b2",
                    "Wybranych pozycji nie ma już na magazynie.\nAby zapisać dokument należy usunąć niepoprawne pozycje.",
                    ContextType.UserMessage);
    private final String ProductInstanceInInventoryValidatorForIncreasingErrorMessage =
            Dictionary.getInstance().translate("899f02e1-32ad-451e-a4a5-1b93696c13e1",
                    "Wybrane pozycje są już na magazynie i nie mogą zostać dodane.\nAby zapisać dokument należy usunąć niepoprawne pozycje.",
                    ContextType.UserMessage);
    /**
     * The map references are final, but their contents are filled and changed during the
     * document's life; each map is keyed by an integer id.
     */
  /** Zbiory definicji cennika według identyfikatora definicji dokumentu. */
  /**
   * Lista dostępnych cenników.
   */
    private final Map<Integer, PriceListCollection> _priceListCollectionMap = new HashMap<Integer, PriceListCollection>();
    //Key = ID status
    /**
     * Status markers keyed as returned by the repository, reloaded from
     * _statusWorkflowDefinitionId.
     */
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();
    /**
     * Public and mutable, so any caller can turn the budget type dialog off for this document.
     */
    public boolean _canShowBudgetTypeDialog = true;
	/**
	 * Maps budget type to dimension line id to product ids. Read by isProductDimensionMatched for
	 * the ProductCategory case.
	 */
  /**
   * Kategoryzacja produktów względem typu budżety i typu produktu.
   */
    protected Map<BudgetType, Map<Integer, List<Integer>>> _productCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
    private BudgetTypeService _budgetTypeService = new BudgetTypeService();
	/**
	 * Defaults to true, so adding products outside the inventory is allowed unless disabled.
	 */
    private boolean _canAddProductOutsideOfInventory = true;
	/**
	 * Defaults to true.
	 */
    private boolean _canRefreshAttributesBehaviors = true;
    /**
     * This defaults to true and applies only to the related inventory document; the value
     * inventory variant always allows updating.
     */
    /**
     * Defaults to true.
     */
    private boolean _canUpdateExistingRelatedInventoryDocument = true;
	/**
	 * When false, properties are validated even without an available connection.
	 */
	/**
	 * Flaga informująca czy sprawdzać więzy.
	 */
    private boolean _checkBinding = true;
    /**
     * Monetary totals start at ZERO rather than null, so they can be added to or compared before
     * any line is calculated.
     */
	//Gross value
    private BigDecimal _grossDiscountValue = BigDecimal.ZERO;
    private BigDecimal _grossPromotionDiscountValue = BigDecimal.ZERO;
    private BigDecimal _grossValue = BigDecimal.ZERO;
    private BigDecimal _grossValueAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _headerDiscountPercent = BigDecimal.ZERO;
    /**
     * The default of 1 applies until a document definition is loaded.
     */
    private int _inventoryQuantityTypeId = 1;
    private BigDecimal _netDiscountValue = BigDecimal.ZERO;
    private BigDecimal _netPromotionDiscountValue = BigDecimal.ZERO;
    /**
     * Net amounts start at zero. The discount setters turn null into zero, but setNetValue stores
     * null as given.
     */
    private BigDecimal _netValue = BigDecimal.ZERO;
    private BigDecimal _netValueAfterDiscount = BigDecimal.ZERO;
    /**
     * Never null here. It starts empty and is preferred over the live list only while non-empty.
     */
    /**
     * Starts empty, which makes loadOriginalBudget take its snapshot on first use.
     */
    private List<Budget> _originalBudgets = new ArrayList<Budget>();
    /**
     * android.util.Pair compares both members in equals and hashCode, so a fresh Pair with the
     * same two ids finds an existing entry.
     */
	/**
	 * Keys pair two integer ids. The map is created once and exposed by reference, so callers
	 * mutate it directly.
	 */
    private Map<Pair<Integer, Integer>, Boolean> _scopeTypeForPromotionTypeList = new HashMap<Pair<Integer, Integer>, Boolean>();
    private List<ProductScope> _scopesToDelete = new ArrayList<ProductScope>();
    /**
     * Held as plain Object; callers must know the element type they stored.
     */
    private List<Object> _selectedOutsideProducts = new ArrayList<Object>();
    // Lista poddokumentów, na którę podzielony jest główny dokument
    private List<Document> _splittedDocuments = new ArrayList<Document>();
    //Tablica przechowująca nazwy poszczególnych dostawców
    private Map<Integer, String> _suppliersNameMap = new HashMap<Integer, String>();

    /**
     * Boxed Integer ids stay null until assigned, so callers must handle null before unboxing.
     */
    private Integer _documentId, _statusId, _productCatalogId, _creatorPartySummaryId, _clientPartySummaryId,
            _supplierPartySummaryId, _currencyId, _statusWorkflowDefinitionId, _ownerPartySummaryId;
    private String _documentNumber, _remarks;
    /**
     * These initial values and the default header discount have no initializer and stay null until
     * assigned, unlike the running totals above.
     */
    private BigDecimal _initialNetValue, _initialGrossValue, _initialNetValueAfterDiscount,
        _initialGrossValueAfterDiscount, _defaultHeaderDiscountPercent;
    private Date _createDate, _systemCreateDate;

   /**
    * One static part per advised public method. Fields are numbered in method-name order (0 is
    * addMultipleOutsideProducts, 5 is changeStatusToRealized, 10 is clearSelectedBudgetData), so
    * look them up by name, not by position in this list. Each stays null until ajc$preClinit
    * assigns it.
    */
   private static JoinPoint.EnclosingStaticPart ajc$tjp_0;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_1;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_10;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_11;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_12;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_13;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_14;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_15;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_16;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_17;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_18;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_19;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_2;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_20;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_21;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_22;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_23;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_24;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_25;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_26;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_27;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_28;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_29;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_3;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_30;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_31;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_32;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_33;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_34;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_35;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_36;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_37;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_38;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_39;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_4;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_40;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_41;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_5;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_6;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_7;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_8;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_9;

   static
   {
      ajc$preClinit();
   }

   /**
    * Must run before any advised method executes, because the advice reads the signature from
    * these parts. A part that is still null would fail inside the advice's try and leave through
    * rethrow$.
    */
   private static void ajc$preClinit()
   {
      // The file name and class given here become the source location and declaring type of every
      // join point made below.
      Factory factory = new Factory("Document.java", Document.class);
      // In each signature, "1" is the public modifier bit from java.lang.reflect.Modifier. The
      // empty strings mean no parameter types and no parameter names. Each method is declared to
      // throw Exception and returns void. The last argument is the source line reported for the
      // join point; the advice below reads only the method name.
      ajc$tjp_0 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "addMultipleOutsideProducts", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 1540);
      ajc$tjp_1 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1592);
      // Keep the method name string identical to the real method. The advice passes it to
      // EntityOperationManager as the lookup key, so a mismatch would stop any registered
      // operation from replacing that method.
      ajc$tjp_10 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearSelectedBudgetData", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 1926);
      ajc$tjp_11 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearSignatures", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1934);
      ajc$tjp_12 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearSplittedDocuments", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1945);
      ajc$tjp_13 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearTempScopeLines", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1954);
      ajc$tjp_14 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "deleteDocument", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 2052);
      ajc$tjp_15 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "deleteUserDocumentTimeLog", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 2069);
      ajc$tjp_16 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "determineProductScope", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 2080);
      ajc$tjp_17 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "doActionAfterChooseBudgetType",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 2137);
      ajc$tjp_18 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "generateRelatedInventoryDocument",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 2224);
      ajc$tjp_19 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "generateRelatedValueInventoryDocument",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 2262);
      ajc$tjp_2 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "afterLoadFromDatabase", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1611);
      ajc$tjp_20 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "initializeInterimDocument", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 6944);
      ajc$tjp_21 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "initializeNewDocument", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 6967);
      ajc$tjp_22 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "initializeUserDocumentTimeLog",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 6984);
      ajc$tjp_23 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadAllBudgetData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7759);
      ajc$tjp_24 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadBudgetData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7778);
      ajc$tjp_25 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadBudgetTypeData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7805);
      ajc$tjp_26 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadLines", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7843);
      ajc$tjp_27 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadOtherBudgetData", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 7849);
      ajc$tjp_28 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadPreviousScopesList", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 7855);
      ajc$tjp_29 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadValueInventoryState", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 7905);
      ajc$tjp_3 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "beforeValidatePositions", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 1693);
      ajc$tjp_30 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "lockBudgetAttributes", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 7919);
      ajc$tjp_31 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8005);
      ajc$tjp_32 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "persistTotalTimeSpent", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 8024);
      ajc$tjp_33 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "reloadBudgetBeforePersist", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 8056);
      ajc$tjp_34 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "restoreAfterCancelSupplierDocument",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 8068);
      ajc$tjp_35 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setClientReadOnly", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8174);
      ajc$tjp_36 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setDefaultCreateDate", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 8192);
      ajc$tjp_37 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setUIShowBudgetMenu", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 8354);
      ajc$tjp_38 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setupLocked", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8428);
      ajc$tjp_39 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "updateOriginalDocumentStatus",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 8470);
      ajc$tjp_4 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "cancelCreatorAfterCancelBudgetTypeChoice",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 1815);
      ajc$tjp_40 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "updatePrintsCount", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8511);
      ajc$tjp_41 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "updateUserDocumentTimeLog", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 8520);
      ajc$tjp_5 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "changeStatusToRealized", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1861);
      ajc$tjp_6 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearBudgetData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1876);
      ajc$tjp_7 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearProductBudgets", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1895);
      ajc$tjp_8 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearQuantityAllVisibleLines",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 1905);
      ajc$tjp_9 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearScopes", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1915);
   }

   // Each advice lets a registered entity operation replace the method; the original body runs only when none does.
   private static final void addMultipleOutsideProducts_aroundBody1$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      // Every failure leaves through rethrow$, including ClassCastException from the cast below
      // and checked exceptions from the manager or the original body. The advice itself declares
      // no exceptions.
      try
      {
         // The manager is a shared instance. The current application is pushed into it on every
         // call, before the lookup, so around() never runs against an application set by an
         // earlier call.
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         // The method name comes from the enclosing static part built in ajc$preClinit, not from
         // the runtime target.
         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         // The target must be an IEntityElement; any other target type throws ClassCastException
         // here, before the manager is consulted.
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         // The declaring type comes from the signature built with Document.class. That makes the
         // mapping "Document" even when the target is a subclass, so operations must be registered
         // under "Document" to be found.
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // When around() returns true the original body is skipped entirely, including any state
         // changes it would make.
         if (!mgr.around(entity, entityMapping, methodName))
            addMultipleOutsideProducts_aroundBody0(document, point);
      }
      catch (Throwable thrown)
      {
         // Written as a throw so this path ends here as far as the compiler is concerned; whatever
         // rethrow$ yields is what the caller sees.
         throw rethrow$(thrown);
      }
   }

   /**
    * Same dispatch as addMultipleOutsideProducts, keyed by "afterCreation" under the "Document"
    * mapping. Advice numbers are odd and pair with ajc$tjp_(n-1)/2: body 3 pairs with ajc$tjp_1.
    */
   private static final void afterCreation_aroundBody3$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // Only when no operation claims afterCreation does the original body,
         // afterCreation_aroundBody2, run.
         if (!mgr.around(entity, entityMapping, methodName))
            afterCreation_aroundBody2(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for afterLoadFromDatabase via ajc$tjp_2, since (5-1)/2 = 2. A registered operation
    * fully replaces the load-time body.
    */
   private static final void afterLoadFromDatabase_aroundBody5$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // Falls back to afterLoadFromDatabase_aroundBody4 only when around() reports nothing
         // handled it.
         if (!mgr.around(entity, entityMapping, methodName))
            afterLoadFromDatabase_aroundBody4(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for beforeValidatePositions via ajc$tjp_3, since (7-1)/2 = 3.
    */
   private static final void beforeValidatePositions_aroundBody7$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // The original validation preparation runs only when no operation replaces it.
         if (!mgr.around(entity, entityMapping, methodName))
            beforeValidatePositions_aroundBody6(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for cancelCreatorAfterCancelBudgetTypeChoice via ajc$tjp_4, since (9-1)/2 = 4.
    */
   private static final void cancelCreatorAfterCancelBudgetTypeChoice_aroundBody9$advice(Document document,
         JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure,
         JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // A registered operation here suppresses the original cancel handling completely.
         if (!mgr.around(entity, entityMapping, methodName))
            cancelCreatorAfterCancelBudgetTypeChoice_aroundBody8(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for changeStatusToRealized via ajc$tjp_5, since (11-1)/2 = 5.
    */
   private static final void changeStatusToRealized_aroundBody11$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // The status change in changeStatusToRealized_aroundBody10 happens only when no operation
         // claims the method.
         if (!mgr.around(entity, entityMapping, methodName))
            changeStatusToRealized_aroundBody10(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for clearBudgetData via ajc$tjp_6, since (13-1)/2 = 6.
    */
   private static final void clearBudgetData_aroundBody13$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // Budget data is cleared by the original body only when around() returns false.
         if (!mgr.around(entity, entityMapping, methodName))
            clearBudgetData_aroundBody12(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for clearProductBudgets via ajc$tjp_7, since (15-1)/2 = 7.
    */
   private static final void clearProductBudgets_aroundBody15$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // The original clearProductBudgets_aroundBody14 runs only when no registered operation
         // handles the call.
         if (!mgr.around(entity, entityMapping, methodName))
            clearProductBudgets_aroundBody14(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

	// Each advice runs the matching document action body unless the entity operation manager handles the operation itself.

	private static final void loadBudgetData_aroundBody49$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{			
		// The manager lookup, the cast and the fallback body all run inside this try, so a
		// Throwable from any of them leaves only through rethrow$ below.
		try
		{
			// The manager is a shared instance. The application is set on it before every around()
			// call, so the check always sees the application current at call time.
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			// This is the name of the intercepted method, such as "loadBudgetData". It is passed
			// to around() together with entityMapping.
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			// This throws ClassCastException when the target does not implement IEntityElement,
			// and that failure is caught below like any other.
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			// This is the simple name of the type that declares the intercepted method, which is
			// not necessarily the runtime class of the target.
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// A true result means the manager took over the operation and the document's own body
			// is skipped entirely. Only false runs the body, and nothing is returned either way.
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				// The body receives the advised document and join point, not the entity cast
				// above.
				loadBudgetData_aroundBody48( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			// Checked and unchecked throwables alike go to rethrow$, and its result is thrown, so
			// a failure never returns normally from this method.
			throw rethrow$(exception);
		}
	}
		
	/**
	 * This follows the same decision as the loadBudgetData advice. If the manager handles
	 * loadAllBudgetData, no budget data is loaded here.
	 */
	private static final void loadAllBudgetData_aroundBody47$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{	
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadAllBudgetData_aroundBody46( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * If the manager claims clearQuantityAllVisibleLines, the quantities on visible lines are left
	 * as they are by this method.
	 */
	private static final void clearQuantityAllVisibleLines_aroundBody17$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearQuantityAllVisibleLines_aroundBody16( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * When around() returns true, clearScopes_aroundBody18 is never reached, so any scope clearing
	 * is up to the manager.
	 */
	private static final void clearScopes_aroundBody19$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearScopes_aroundBody18( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Deletion runs through deleteDocument_aroundBody28 only when the manager declines the
	 * operation. Otherwise this method deletes nothing.
	 */
	private static final void deleteDocument_aroundBody29$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// A failure inside the delete body is not swallowed. It reaches the catch below and is
			// rethrown to the caller.
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				deleteDocument_aroundBody28( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The user time log is removed here only on a false result from around(), and never in
	 * addition to the manager's handling.
	 */
	private static final void deleteUserDocumentTimeLog_aroundBody31$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				deleteUserDocumentTimeLog_aroundBody30( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The product scope is determined by the body only when the manager does not handle
	 * determineProductScope.
	 */
	private static final void determineProductScope_aroundBody33$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				determineProductScope_aroundBody32( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Lines are loaded by loadLines_aroundBody52 only on a false result. A true result leaves line
	 * loading entirely to the manager.
	 */
	private static final void loadLines_aroundBody53$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadLines_aroundBody52( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * This has the same decision as the other budget loaders. The budget type data body runs only
	 * when around() returns false.
	 */
	private static final void loadBudgetTypeData_aroundBody51$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadBudgetTypeData_aroundBody50( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Split documents are cleared here only if the manager does not take the
	 * clearSplittedDocuments operation.
	 */
	private static final void clearSplittedDocuments_aroundBody25$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearSplittedDocuments_aroundBody24( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Signatures are cleared by clearSignatures_aroundBody22 only when around() returns false.
	 */
	private static final void clearSignatures_aroundBody23$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearSignatures_aroundBody22( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * When the manager handles initializeNewDocument, none of the body's initialization of the new
	 * document runs here.
	 */
	private static final void initializeNewDocument_aroundBody43$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// The same entity and method name pair is checked on every call. A true result skips
			// the initialization body completely.
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				initializeNewDocument_aroundBody42( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The related inventory document is generated by the body only when the manager declines the
	 * operation.
	 */
	private static final void generateRelatedInventoryDocument_aroundBody37$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				generateRelatedInventoryDocument_aroundBody36( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * This mirrors the inventory variant above for generateRelatedValueInventoryDocument, with its
	 * own body.
	 */
	private static final void generateRelatedValueInventoryDocument_aroundBody39$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				generateRelatedValueInventoryDocument_aroundBody38( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Other budget data is loaded here only on a false result from around().
	 */
	private static final void loadOtherBudgetData_aroundBody55$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadOtherBudgetData_aroundBody54( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The value inventory state is loaded by loadValueInventoryState_aroundBody58 only when the
	 * manager does not handle the operation.
	 */
	private static final void loadValueInventoryState_aroundBody59$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadValueInventoryState_aroundBody58( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The selected budget data is cleared by the body only when around() returns false.
	 */
	private static final void clearSelectedBudgetData_aroundBody21$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearSelectedBudgetData_aroundBody20( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}

	/**
	 * The follow-up to a budget type choice runs here only if the manager does not take
	 * doActionAfterChooseBudgetType itself.
	 */
	private static final void doActionAfterChooseBudgetType_aroundBody35$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				doActionAfterChooseBudgetType_aroundBody34( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}	
	
	/**
	 * Temporary scope lines are cleared by the body only on a false result from the manager.
	 */
	private static final void clearTempScopeLines_aroundBody27$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{	
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearTempScopeLines_aroundBody26( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The interim document is initialized by initializeInterimDocument_aroundBody40 only when
	 * around() returns false.
	 */
	private static final void initializeInterimDocument_aroundBody41$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				initializeInterimDocument_aroundBody40( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The previous scopes list is loaded by the body only when the manager declines
	 * loadPreviousScopesList.
	 */
	private static final void loadPreviousScopesList_aroundBody57$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadPreviousScopesList_aroundBody56( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The user time log is initialized here only on a false result. With deleteUserDocumentTimeLog
	 * above, both time log steps can be taken over by the manager.
	 */
	private static final void initializeUserDocumentTimeLog_aroundBody45$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				initializeUserDocumentTimeLog_aroundBody44( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}

	// Each advice runs the original method body only when the entity operation manager does not handle the call itself.
	private static final void lockBudgetAttributes_aroundBody61$advice(Document document, JoinPoint point,
			TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		// Any Throwable from the manager lookup, the cast or the guarded body ends up in the catch
		// below.
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			// The application is set on the shared manager on every call, before around() is
			// asked, so the decision is made against the current application instance.
			eomgr.setApplication(Application.getInstance().getApplication());

			// The name comes from the enclosing static part, so it is the advised method's own
			// name, e.g. "lockBudgetAttributes".
			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			// The target must implement IEntityElement. Any other target raises
			// ClassCastException, which the catch below passes on.
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			// This is the simple name of the declaring type, not of the runtime class. For a
			// method declared here it is "Document" even when the target is a concrete subclass.
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			// True means the manager handled the call and the original body is skipped entirely.
			// False runs the body with the same document and join point.
			if (!eomgr.around(entity, entityMapping, methodName)) {
				lockBudgetAttributes_aroundBody60(document, point);
			}
		} catch (Throwable throwable) {
			// The value returned by rethrow$ is thrown, so after a failure the advice never
			// returns normally.
			throw rethrow$(throwable);
		}
	}

	/**
	 * The steps are the same as in the advice above; only the guarded body differs. A change to
	 * this flow has to be made in every advice of the class.
	 */
	private static final void persistTotalTimeSpent_aroundBody65$advice(Document document, JoinPoint point,
			TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			eomgr.setApplication(Application.getInstance().getApplication());

			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			// Here the manager is asked with the method name "persistTotalTimeSpent", so it can
			// handle this call apart from persist.
			if (!eomgr.around(entity, entityMapping, methodName)) {
				persistTotalTimeSpent_aroundBody64(document, point);
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	/**
	 * When the manager handles "persist" itself, the persist body below does not run at all.
	 */
	private static final void persist_aroundBody63$advice(Document document, JoinPoint point,
			TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			eomgr.setApplication(Application.getInstance().getApplication());

			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			if (!eomgr.around(entity, entityMapping, methodName)) {
				persist_aroundBody62(document, point);
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

    /**
     * The manager is asked before the reload runs. If it handles the call, no reload happens here.
     */
    private static final void reloadBudgetBeforePersist_aroundBody67$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                reloadBudgetBeforePersist_aroundBody66(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void restoreAfterCancelSupplierDocument_aroundBody69$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                restoreAfterCancelSupplierDocument_aroundBody68(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; when the manager handles the call, the body
     * below is not run.
     */
    private static final void setClientReadOnly_aroundBody71$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setClientReadOnly_aroundBody70(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices. If the manager handles the call, the body
     * below does not set the create date.
     */
    private static final void setDefaultCreateDate_aroundBody73$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setDefaultCreateDate_aroundBody72(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void setUIShowBudgetMenu_aroundBody75$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setUIShowBudgetMenu_aroundBody74(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void setupLocked_aroundBody77$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setupLocked_aroundBody76(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices. If the manager handles the call, the body
     * below does not change the original document's status.
     */
    private static final void updateOriginalDocumentStatus_aroundBody79$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                updateOriginalDocumentStatus_aroundBody78(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices. If the manager handles the call, the body
     * below does not update the print count.
     */
    private static final void updatePrintsCount_aroundBody81$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                updatePrintsCount_aroundBody80(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void updateUserDocumentTimeLog_aroundBody83$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			eomgr.setApplication(Application.getInstance().getApplication());

			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			if (!eomgr.around(entity, entityMapping, methodName)) {
				updateUserDocumentTimeLog_aroundBody82(document, point);
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

    //region Fields

    //endregion

    /**
     * Default constructor.
     */
    public Document()
    {
        // The other constructors leave the six monetary totals at zero and the header discount
        // percent at zero.
        super(_entity, null);
    }

    /**
     * Constructor that accepts entity value as argument.
     *
     * @param entity Entity value.
     */
    public Document(Entity entity)
    {
        super(entity, null);
    }

    /**
     * Constructor that accepts property values as arguments.
     */
    public Document(Integer documentId, Integer documentDefinitionId, Integer statusId, Integer productCatalogId,
            String documentNumber, Integer creatorPartySummaryId, Integer clientPartySummaryId,
            Integer supplierPartySummaryId, String remarks, BigDecimal netValue, BigDecimal grossValue,
            BigDecimal netValueAfterDiscount, BigDecimal grossValueAfterDiscount, BigDecimal netDiscountValue,
            BigDecimal grossDiscountValue, Integer currencyId, BigDecimal headerDiscountPercent, Date createDate,
            Integer priceElementId, Integer statusWorkflowDefinitionId, Integer ownerPartySummaryId,
            Date plannedDispatchDate, Date systemCreateDate, BigDecimal defaultHeaderDiscountPercent)
    {
        super(_entity, null);

        this._documentId = documentId;
        this._documentDefinitionId = documentDefinitionId;
        this._statusId = statusId;
        this._productCatalogId = productCatalogId;
        this._documentNumber = documentNumber;
        this._creatorPartySummaryId = creatorPartySummaryId;
        this._clientPartySummaryId = clientPartySummaryId;
        this._supplierPartySummaryId = supplierPartySummaryId;
        this._remarks = remarks;

        this._netValue = netValue;
        // Each initial value keeps the amount given at construction. Later changes to the current
        // amount leave it untouched. The other constructors leave all four initial values null.
        this._initialNetValue = this._netValue;
        this._grossValue = grossValue;
        this._initialGrossValue = this._grossValue;

        this._netValueAfterDiscount = netValueAfterDiscount;
        this._initialNetValueAfterDiscount = this._netValueAfterDiscount;
        this._grossValueAfterDiscount = grossValueAfterDiscount;
        this._initialGrossValueAfterDiscount = this._grossValueAfterDiscount;

        this._netDiscountValue = netDiscountValue;
        this._grossDiscountValue = grossDiscountValue;

        this._currencyId = currencyId;
        this._headerDiscountPercent = headerDiscountPercent;
        this._defaultHeaderDiscountPercent = defaultHeaderDiscountPercent;
        this._createDate = createDate;
        this._statusWorkflowDefinitionId = statusWorkflowDefinitionId;
        this._ownerPartySummaryId = ownerPartySummaryId;
        this._systemCreateDate = systemCreateDate;
    }

    // @formatter:off
	public static Document find(int id) throws Exception
	{
    	EntityIdentity documentIdentity = new EntityIdentity("Id", id);
    	// Looks the document up by its "Id" property. The result is cast, so anything other than a
    	// Document throws ClassCastException.
    	return (Document)EntityElementFinder.find(documentIdentity, Document._entity);
	}
    // @formatter:on

    @Override
    public void addAddressCollection(AddressCollection addressCollection) throws Exception
    {
        // The getter's result is ignored; the add below relies on _addressCollections having been
        // set by it.
        this.getAddressCollections();

        this._addressCollections.add(addressCollection);
    }

    /**
     * Add collection of products with default quantity to the document.
     *
     * @param productWithDefaultValueCollection Collection of selected productsIDs and default quantity.
     */
    public void addAllProductWithDefaultValueCollection(Map<Integer, Pair<Boolean, BigDecimal>> productWithDefaultValueCollection)
    {
        if (this._productWithDefaultValueCollection == null)
        {
            // Created on first use. putAll replaces any earlier pair stored for the same product
            // ID. Unlike addProductWithDefaultValue, this method does not set _hasDefaultValues.
            this._productWithDefaultValueCollection = new HashMap<Integer, Pair<Boolean, BigDecimal>>();
        }
        this._productWithDefaultValueCollection.putAll(productWithDefaultValueCollection);
    }

    public void addAllSplittedDocuments(List<Document> splittedDocuments)
    {
        // Replaces rather than appends; a null argument leaves the list empty.
        this._splittedDocuments.clear();

        if (splittedDocuments != null)
        {
            this._splittedDocuments.addAll(splittedDocuments);
        }
    }

    private static final void addMultipleOutsideProducts_aroundBody0(Document document, JoinPoint point)
    {
        try
        {
            // For each selected product, a line goes first into the related availability check
            // document (only for a BasicDocument that has one), then into this document. Every
            // selected entry must be an Integer, or the cast throws.
            if (!document._selectedOutsideProducts.isEmpty())
            {
                AvailabilityCheckDocument avDoc = null;
                if (document instanceof BasicDocument)
                    avDoc = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();

                for (Object productId : document._selectedOutsideProducts)
                {
                    if (avDoc != null)
                    {
                        DocumentLine avDocumentLine = avDoc.getEmptyLine();
                        // A null empty line skips that document for this product only; the other
                        // document still gets its line.
                        if (avDocumentLine != null)
                        {
                            avDocumentLine.setProductCatalogEntryId((Integer)productId);
                            avDoc.addNewLine(avDocumentLine);
                        }
                    }

                    DocumentLine documentLine = document.getEmptyLine();
                    if (documentLine != null)
                    {
                        documentLine.setProductCatalogEntryId((Integer)productId);
                        document.addNewLine(documentLine);
                    }
                }
            }

            // The selection is cleared after use, so a second call adds nothing. If adding a line
            // throws, this is not reached and the selection is kept.
            document._selectedOutsideProducts.clear();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Adds the selected outside products as new lines of the document (and of the related availability check document).
     *
     * @throws Exception
     */
    public void addMultipleOutsideProducts() throws Exception
    {
        // Body runs inside the TouchEntityElementAspect advice.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_0);
            addMultipleOutsideProducts_aroundBody1$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_0);
        }
        finally
        {
            // The after advice runs in finally, so it fires even when the body or the before
            // advice throws.
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_0);
        }
    }

    public void addProductScopes(List<ProductScope> scopes)
    {
        // A null list is ignored.
        if (scopes != null)
            this._productScopeList.addAll(scopes);
    }

    /**
     * Add product with default quantity to the document.
     *
     * @param productCatalogEntryId Selected product ID.
     * @param quantity
     */
    public void addProductWithDefaultValue(Integer productCatalogEntryId, Boolean availability, BigDecimal quantity)
    {
        if (this._productWithDefaultValueCollection == null)
        {
            this._productWithDefaultValueCollection = new HashMap<Integer, Pair<Boolean, BigDecimal>>();
        }
        // A second call for the same product replaces its earlier pair. The first element is the
        // availability, the second the quantity.
        this._productWithDefaultValueCollection.put(productCatalogEntryId, Pair.create(availability, quantity));
        this._hasDefaultValues = true;
    }

    private static final void afterCreation_aroundBody2(Document document, JoinPoint point)
    {
        try
        {
            // Base creation runs first. Then the create date, geolocation and time log are set up
            // in that order before the concerns element is handled.
            document.super$afterCreation();

            document._createDate = document.findCreateDate();

            document.executeGeolocalization();

            document.initializeUserDocumentTimeLog();

            // This flag is computed before setupConcernsEntityElementId runs. It therefore
            // reflects only an element ID that was already set at creation, not one the setup
            // assigns.
            document._concernsEntityElementOutsideSet = document.isDocumentExecutionLevelEnabled()
                    && document._concernsEntityElementId != null;
            document.setupConcernsEntityElementId();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void afterCreation() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            afterCreation_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    /**
     * The body is empty; anything this call does comes from the aspect advice around it.
     */
    private static final void afterLoadFromDatabase_aroundBody4(Document document, JoinPoint point)
    {
    }

    public void afterLoadFromDatabase() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
            afterLoadFromDatabase_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
        }
    }

    /**
     * Set completed supplier document.
     *
     * @return TRUE if list of document line contains item marked to delete.
     * @throws Exception
     */
    public boolean afterPersistSupplierDocument() throws Exception
    {
        boolean containsMarked = false;
        List<? extends DocumentLine> documentLines = this.getDocumentLines();
        // Iterates from the last index down, so removing a line never shifts lines that have not
        // been visited yet.
        int size = documentLines.size();

        // Clear all products that are flagged to deletion.
        for (int i = size - 1; i >= 0; --i)
        {
            DocumentLine documentLine = documentLines.get(i);

            if (documentLine.isMarkedToDelete())
            {
                documentLines.remove(i);
                containsMarked = true;
            }
        }

        // Budget data is reloaded only after the deletions above, and only for budget-using
        // documents: cleared, reloaded, then loaded per product.
        if (this.usesBudgets())
        {
            this.clearBudgetData();
            this.loadBudgetData();
            this.loadBudgetsForProducts();
        }

        // The callback is optional; without one, persisting the supplier document ends here.
        if (this._onSupplierDocumentEnd != null)
            this._onSupplierDocumentEnd.afterPersist();

        return containsMarked;
    }

    @Override
    public boolean availableForAddressOrigin(AddressOrigin addressOrigin)
    {
        boolean availableForCreation = false;

        switch (addressOrigin)
        {
            case Executor:
            case PartyInRelationWithExecutor:
            case PartyInRelationWithCustomer:
            case Independent:
                availableForCreation = true;
                break;

            case Customer:
                availableForCreation = this.getIsClientRequired();
                break;

            case FeatureParty:
                availableForCreation = isDocumentExecutionLevelEnabled();
                // &= does not short-circuit, so _concernsEntityId is unboxed even when the
                // execution-level check is false. It must be non-null whenever this case is
                // reached.
                availableForCreation &= this._concernsEntityId.intValue() == EntityType.PartyRole.getValue();
                break;

            default:
                break;
        }

        return availableForCreation;
    }

    @Override
    public boolean availableForSignatureOrigin(SignatureOrigin signatureOrigin)
    {
        boolean availableForCreation = false;

        // The same rules as availableForAddressOrigin, except SignatureOriginExecutionLevel depends only on the execution
        // level and has no party role check.
        switch (signatureOrigin)
        {
            case SignatureOriginExecutor:
            case SignatureOriginExecutorRelated:
            case SignatureOriginClientRelated:
                availableForCreation = true;
                break;

            case SignatureOriginClient:
                availableForCreation = this.getIsClientRequired();
                break;

            case SignatureOriginExecutionLevel:
                availableForCreation = isDocumentExecutionLevelEnabled();
                break;

            default:
                break;
        }

        return availableForCreation;
    }

    /**
     * The body is empty; anything this call does comes from the aspect advice around it.
     */
    private static final void beforeValidatePositions_aroundBody6(Document document, JoinPoint point)
    {
    }

    public void beforeValidatePositions() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
            beforeValidatePositions_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
        }
    }

    @Override
    public boolean budgetFactStatusIsReady() throws Exception
    {
        // A budget fact counts as ready once the document is realized.
        return this.getIsRealized();
    }

    /**
     * Can next document be added to communication (manages document multiplicity).
     *
     * @return TRUE if next document can be added to communication.
     * @throws Exception
     */
    public boolean canAddOtherDocument() throws Exception
    {
        boolean result = true;

        // Multiplicity is validated only when the check is enabled; otherwise another document can
        // always be added.
        if (this.shouldChceckMultiplicityInCommunication())
        {
            PropertyValidation validationResult = this.validateMultiplicity();

            result = validationResult.isCorrect();
        }

        return result;
    }

    public boolean canChooseSupplierOnPosition() throws Exception
    {
        // Computed once and cached. Later changes to product scopes, parameters or the definition
        // do not affect the cached answer.
        if (this._canChooseSupplierOnPosition == null)
        {
            // A supplier inventory state or narrowing/state verification forces false without
            // consulting the parameter.
            if (this.isSupplierInventoryStateAndNarrowingOrStateVerification())
            {
                this._canChooseSupplierOnPosition = false;
            }
            else
            {
                // @formatter:off
                IAppParameterValue param = AppParameterValueManager.getInstance()
                .getAppParameterValue(Integer.valueOf(150),
                        this._documentDefinitionId, this);
                // @formatter:on

                // Determine by parameter.
                if (param != null && param.hasValue())
                {
                    // Any non-zero parameter value enables the choice. A missing parameter, or one
                    // without a value, disables it.
                    Integer paramValue = param.getValueAsInt();
                    this._canChooseSupplierOnPosition = paramValue.intValue() != 0 ? true : false;
                }
                else
                {
                    this._canChooseSupplierOnPosition = false;
                }

                // If parameter is true, determine by document's type.
                if (this._canChooseSupplierOnPosition)
                {
                    // The parameter only permits the choice. The definition must also carry the
                    // supplier role, and no product scope may already bind that role.
                    List<Integer> documentRoleTypeList = this._documentDefinition.getDocumentRoleTypeCollection();

                    // Check if supplier role is on definition.
                    if (documentRoleTypeList != null && documentRoleTypeList.contains(DocumentRoleType.Supplier.getValue()))
                    {
                        // Check if supplier is determied by product scope.
                        if (this._productScopeList != null)
                        {
                            for (ProductScope productScope : this._productScopeList)
                            {
                                // Any scope whose type carries the supplier role disables
                                // per-position choice.
                                if (productScope.getProductScopeType().getDocumentRoleTypeId().intValue() == DocumentRoleType.Supplier.getValue())
                                {
                                    this._canChooseSupplierOnPosition = false;
                                    break;
                                }
                            }
                        }
                    }
                    else
                        this._canChooseSupplierOnPosition = false;
                }
            }
        }

        return this._canChooseSupplierOnPosition;
    }

    public boolean canModificationLineQuantityRuleSetValue() throws LibraryException
    {
        // Cached after the first evaluation. Without a rule set ID or a loaded rule set, or when
        // none of the three measure checks holds, quantity modification is allowed.
        if (this._documentLineQuantityModificationRuleSetValue == null)
        {
            Integer documentLineQuantityModificationRuleSetId = this._documentDefinition.getDocumentLineQuantityModificationRuleSetId();

            if (documentLineQuantityModificationRuleSetId != null && (this._documentDefinition.isPriceAndQuantityMeasure()
                    || this.isQuantityMeasure() || this.isQuantityValueMeasure()))
            {
                RuleSet ruleSet = RulesManager.getInstance().getRuleSet(
                                                                        documentLineQuantityModificationRuleSetId);
                if (ruleSet != null)
                    this._documentLineQuantityModificationRuleSetValue = ruleSet.evaluate(this);
                else
                    this._documentLineQuantityModificationRuleSetValue = true;
            }
            else
                this._documentLineQuantityModificationRuleSetValue = true;
        }

        return this._documentLineQuantityModificationRuleSetValue;
    }

    /**
     * @return TRUE if current document can be modified.
     * @throws Exception
     * 
     */
    public boolean canModifyLinesAndHeader() throws Exception
    {
        boolean canModify = false;
        
        // Any quantity or value inventory log state makes the document read-only. Each later check
        // runs only if every earlier one allowed modification.
        canModify = (this._inventoryLogState == null && this._valueInventoryLogState == null);
        
        if (canModify)
        {
            if (this._documentDefinition.getCanBeSettled())
            {
                // If current document is marked with to-settle-status.
                if (this.isInStatusWithToSettleMarker())
                    canModify = false;
                else
                    canModify = true;
            }
        
            if (canModify)
            {
                // If current document is related with other one.
                if (this.isCurrentDocumentRelatedToOther())
                    canModify = false;
                else
                    canModify = true;
        
                if (canModify)
                {
                    // If current document was not created by current user.
                    if (!this.isCurrentUserCreator())
                    {
                        //	set readonly only when determined by ProductScope.
                        if (this.hasDeterminedProductScopes())
                            canModify = false;
                        else
                            canModify = true;
                    }
        
                    // The rule-set check is reached only after all structural checks passed.
                    if (canModify)
                        canModify = this.isDocumentLineModificationRuleSetMet();
                }
            }
    
        }
        
        return canModify;
    }

    /**
     * @return TRUE if current document can update existing related inventory document (e.g. realization modifies reservation).
     */
    public boolean canUpdateRelatedInventoryDocument()
    {
        // Defaults to true.
        return this._canUpdateExistingRelatedInventoryDocument;
    }

    private static final void cancelCreatorAfterCancelBudgetTypeChoice_aroundBody8(Document document, JoinPoint point)
    {
        try
        {
            // The callback is optional; with none set, cancelling does nothing here.
            if (document._onChooseBudgetType != null)
                document._onChooseBudgetType.afterCloseDialog();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Cancel cretor after canceling choise of budget type.
     * 
     * @throws Exception
     */
    public void cancelCreatorAfterCancelBudgetTypeChoice() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            cancelCreatorAfterCancelBudgetTypeChoice_aroundBody9$advice(this, point,
                    TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    public void changeStatusId(Object params) throws Exception
    {
        EntityData entityData = (EntityData)params;
        // params must be EntityData. The new status is read from its Status entity under
        // "StatusId".
        Integer newStatusId = (Integer)entityData.getValue(EntityType.Status.getEntity(), "StatusId");

        // Nothing happens when the new ID is null or equals _prevStatusId. The comparison is
        // against _prevStatusId, not the current _statusId.
        if (newStatusId != null && !newStatusId.equals(this._prevStatusId))
        {
            this.setStatusId(newStatusId);

            if (this.documentIsValid())
            {
                String onEnd = this.entityOperationExtenstion(null);

                if (onEnd != null && !onEnd.isEmpty())
                {
                    // A plain substring match on "Persist " including the trailing space, so the
                    // word anywhere in the returned text selects this branch.
                    if (onEnd.contains("Persist "))
                    {
                        // Persist the status change on a freshly loaded copy of the document.
                        // @formatter:off
                        this._didStatusChanged = false;
                        
                        // The status is persisted on a freshly loaded copy, not on this instance.
                        // This instance keeps the new status only in memory, and _didStatusChanged
                        // stays false. _documentId must be non-null, because find takes an int.
                        Document freshDocument = Document.find(this._documentId);
                        freshDocument.setStatusId(newStatusId);
                        freshDocument.persist();
                        
                        // @formatter:on
                    }
                    else
                    {
                        this._didStatusChanged = false;
                    }
                }
                else
                {
                    // With no end-of-operation extension, this instance is persisted directly. The
                    // flag is set only after persist returns, so a failing persist leaves it
                    // unchanged.
                    this.persist();
                    this._didStatusChanged = true;
                }
            }
            else
            {
                this._didStatusChanged = false;
            }
        }
    }

    
  public boolean didCalculatedScopeList()
  {
    return _didCalculatedScopeList;
  }
  
  public boolean didCalculateDefaultHeaderDiscount()
  {
    return _didCalculateDefaultHeaderDiscount;
  }

  /**
   * Sprawdza czy w recepturach dokumentow pojawia sie na powiazanym rejestrze wskazany rodzaj roli (documentRoleTypeId)
   */
  public boolean concernsInDocumentConfiguration(Integer sourceRoleTypeId) throws Exception
  { 
    // The checks run in order (inventory role, value inventory role, product scopes, consumer
    // promotion link) and stop at the first match. A null role id can only match through the last
    // check.
    boolean result = false;
    
    if (sourceRoleTypeId != null)
    {
      if (_documentDefinition.getInventoryFromDocumentRoleTypeId() != null)
      {
        result = _documentDefinition.getInventoryFromDocumentRoleTypeId().equals(sourceRoleTypeId);
      }
    }
    
    if (!result && sourceRoleTypeId != null)
    {
      if (_documentDefinition.getValueInventoryFromDocumentRoleTypeId() != null)
      {
        result = _documentDefinition.getValueInventoryFromDocumentRoleTypeId().equals(sourceRoleTypeId);
      }
    }
    
    if (!result)
    {
      if (_productScopeList != null)
      {
        if (sourceRoleTypeId != null)
        {
          // sprawdzam czy jakikolwiek rekord (rejestr) ma rejestr segmentacji o zadanym DocumentRoleTypeId
          for (ProductScope ps : _productScopeList)
          {
            // Only reached once scopes have been determined, because _productScopeList stays null
            // until then. Any single scope whose type carries the requested role is enough.
            if (ps.getProductScopeType().getDocumentRoleTypeId().equals(sourceRoleTypeId))
            {
              result = true;
              break;
            }
          }
        }
      }
    }

    // Only documents with a consumer promotion link can match through a role moved from a
    // contract.
    if (!result && _consumerPromotionDocumentLinkDefinition != null)
    {
      result = isDocumentRoleMovedFromContractRole(sourceRoleTypeId);
    }
    
    return result;
  }
  
  public void copyAttributeValues(Document relatedDocument) throws Exception
  {
    final Map<Integer, AttributeValue> allAttributes = getAllAttributes();
    final Map<Integer, AttributeValue> relatedDocumentAttributes = relatedDocument.getAllAttributes();
    
    copyAttributeValues(allAttributes, relatedDocumentAttributes);
  }
  
  public Document createDocumentForSupplier(Integer supplierPartyRoleId) throws Exception
  {    
    Document document = null;
    
    // Only the Basic stereotype yields a supplier document. For any other stereotype, null is
    // returned and nothing is copied.
    switch (_documentDefinition.getDocumentStereotype())
    {
      case BasicDocument:
        document = new BasicDocument();
        break;
    }
    
    if (document != null)
    {
      // The id is set to 0 before initializeNewDocument so the copy is treated as new rather than
      // as this document.
      document._documentId = 0;
      document.initializeNewDocument();
      // Keeps a reference to the document this supplier copy was created from.
      document._sourceDocumentForSupplierDocument = this;
      document.setDocumentDefinitionId(_documentDefinitionId);
      document.setProductCatalogId(_productCatalogId);
      document.setClientPartySummaryId(_clientPartySummaryId);
      document.setCurrentStep(_currentStep);
      document.setLinkedEntityId(_linkedEntityId); 
      document.setLinkedEntityElementId(_linkedEntityElementId);
      document.setSupplierPartySummaryId(supplierPartyRoleId);
      document.setRemarks(_remarks);
      document.setCurrencyId(_currencyId); 
      document.setCommunicationId(_communicationId);
      document.setCommunication(_communication);
      document.setCommunicationTaskId(_communicationTaskId);
      document.setConcernsEntityId(_concernsEntityId);
      document.setConcernsEntityElementId(_concernsEntityElementId);

      // Budget selection is carried over only when a budget use is chosen. In that case the copy
      // must not ask for a budget type again.
      if (_selectedBudgetUseDefinitionId != null)
      {
        // Ustawiamy rodzaj budzetu i budzet na dokumencie dostawcy
        document.setSelectedBudgetUseDefinitionId(_selectedBudgetUseDefinitionId);
        document.setSelectedBudgetId(_selectedBudgetId);
        
        // Wylaczamy pytanie o budzety na dokumencie dostawcy
        document._canShowBudgetTypeDialog = false;
      }
      
      // Przenoszenie wartosci cech
      copyAttributeValues(document);
    }
    
    return document;
  }
  
  public QueryHook createHookForDocumentAvailableProductDefinition() throws Exception
  {
    final Map<String, String> stringsMap =
        DocumentAvailableProductDefinitionManager.getInstance().prepareDocumentAvailableProductDefinition(_documentDefinitionId,
                                                                                                          _productCatalogId, 1);
            
    // Both keys come from the manager's map. A missing key passes null into the hook.
    String whereDocAvailabilityDefinitionString = stringsMap.get("wheres");
    String joinString = stringsMap.get("joins");
    
    return new QueryHook(joinString, whereDocAvailabilityDefinitionString);
  }

  /**
   * Clears budget data and refreshes the budget menu.
   */
  public void clearBudgetData() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_6);
      clearBudgetData_aroundBody13$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_6);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_6);
    }
  }

  private static final void clearBudgetData_aroundBody12(Document document, JoinPoint point)
  {
    try
    {
      if (document._budgets != null)
      {
        // Lists are emptied before being dropped, so any other holder of the same list also sees it
        // empty.
        document._budgets.clear();
        document._budgets = null;
      }

      if (document._productBudgets != null)
      {
        document._productBudgets.clear();
        document._productBudgets = null;
      }
      // This map is created with the object and only cleared, never set to null.
      document._productCategorisationByBudgetType.clear();
      // Refreshed after clearing so the menu reflects that no budgets are loaded.
      document.setUIShowBudgetMenu();
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  /**
   * Clears product budgets.
   */
  public void clearProductBudgets() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_7);
      clearProductBudgets_aroundBody15$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_7);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_7);
    }
  }

  private static final void clearProductBudgets_aroundBody14(Document document, JoinPoint point)
  {
    try
    {
      // Unlike clearBudgetData, this keeps document-level budgets and does not refresh the menu.
      if (document._productBudgets != null)
      {
        document._productBudgets.clear();
        document._productBudgets = null;
      }
      document._productCategorisationByBudgetType.clear();
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  /***
   * Wyzerowanie ilosci na liniach
   */
  public void clearQuantityAllVisibleLines() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_8);
      clearQuantityAllVisibleLines_aroundBody17$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_8);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_8);
    }
  }

  private static final void clearQuantityAllVisibleLines_aroundBody16(Document document, JoinPoint point)
  {
    try
    {
      if (document._onClearQuantityAllVisibleLines != null)
      {
        document._onClearQuantityAllVisibleLines.clearQuantity();
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
    
  public void deleteUserDocumentTimeLog() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_15, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_15);
      deleteUserDocumentTimeLog_aroundBody31$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_15);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_15);
    }
  }

  private static final void deleteUserDocumentTimeLog_aroundBody30(Document document, JoinPoint point)
  {
    try
    {
      if (document._userDocumentTimeLog != null)
      {
        document._userDocumentTimeLog.delete();
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  /**
   * Clears the selected budget data of a new document.
   */
  public void clearSelectedBudgetData() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_10);
      clearSelectedBudgetData_aroundBody21$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_10);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_10);
    }
  }

  private static final void clearSelectedBudgetData_aroundBody20(Document document, JoinPoint point)
  {
    try
    {
      // Przy nowym dokumencie zerujemy rodzaj budzetu i budzet
      if (document.isNew())
      {
        // A saved document keeps its budget selection.
        document._selectedBudgetUseDefinitionId = null;
        document._selectedBudgetId = null;
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  /**
   * Kasowanie tymczasowych linii segmentacji
   */
  public void clearTempScopeLines() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_13);
      clearTempScopeLines_aroundBody27$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_13);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_13);
    }
  }

  private static final void clearTempScopeLines_aroundBody26(Document document, JoinPoint point)
  {
    try
    {
      document.getDocumentRepository().clearTempScopeLines(null);
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }

  /**
   * Wyznaczenie segmentacji
   */
  public void determineProductScope() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_16, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_16);
      determineProductScope_aroundBody33$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_16);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_16);
    }
  }

  private static final void determineProductScope_aroundBody32(Document document, JoinPoint point)
  {
    try
    {
      // Temporary scope lines are cleared on every call, even when scopes are already determined.
      document.clearTempScopeLines();

      // Jesli recepta dokumentu nie wymaga klienta, nie ma potrzeby
      // wyznaczac segmentacji
      if ((document._documentDefinition == null) || (document._documentDefinition.isClientRequired()))
      {
        // Jezeli lista segmentacji nie zostala jeszcze wyznaczona oraz jest
        // ustawiony klient to wyznaczamy segmentacje
        if ((document._didCalculatedScopeList == false) && (document._clientPartySummaryId != null))
        {
          ProductScopeRepository productScopeRepository = document.getProductScopeRepository();

          // Wyznaczenie wszystkich segmentacji
          Map<EntityType, List<ProductScope>> scopesMap = productScopeRepository.determineProductScope(document, document._isNew, null);

          // Czy wystapil blad podczas wyznaczania produktow do segmentacji?
          document._hasProductScopeDetermineError = productScopeRepository.hasCategoryError();

          // Zapamietanie wyznaczonych segmentacji typu produkt
          document._productScopeList = scopesMap.get(EntityType.Product);

          // Czyszczenie pomocniczej kolekcji
          document._scopeTypeForPromotionTypeList.clear();

          // Zapamietanie wyznaczonych segmentacji w kontekscie cechy
          document._productScopeWithCategoryList = scopesMap.get(EntityType.Attribute);

          // Blokowanie mozliwosci zmiany klienta
          document.setClientReadOnly();

          document._didCalculatedScopeList = true;
        }
      }
      else
      {
        // Marked as done without computing anything. _productScopeList keeps its previous value,
        // which may be null.
        document._didCalculatedScopeList = true;
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  /**
   * Zmienia status dokumentu na zrealizowany
   */
  public void changeStatusToRealized() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_5);
      changeStatusToRealized_aroundBody11$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_5);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_5);
    }
  }

  private static final void changeStatusToRealized_aroundBody10(Document document, JoinPoint point)
  {
    try
    {
      final int statusWorkflowDefinitionId = document._documentDefinition.getStatusWorkflowDefinitionId();
      final StatusWorkflowRepository statusWorkflowRepository = document.getStatusWorkflowRepository();

      // Prefers a transition from the current status to one marked Realized. If none exists, it
      // falls back to the first such status in the workflow.
      Integer statusId = statusWorkflowRepository.getNextStatusId(document, document.getStatusId(), StatusMarkerDefinition.Realized.getValue());

      if (statusId == null)
      {
        statusId = statusWorkflowRepository.getFirstStatusId(document, statusWorkflowDefinitionId, StatusMarkerDefinition.Realized.getValue());
      }

      // When no Realized status is found, the status is left unchanged.
      if (statusId != null)
      {
        document.setStatusId(statusId);
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  /**
   *  Czyszcze podpisy wyzacznikow
   */
  @Override
  public void clearSignatures() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_11);
      clearSignatures_aroundBody23$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_11);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_11);
    }
  }

  private static final void clearSignatures_aroundBody22(Document document, JoinPoint point)
  {
    try
    {
      if (document._signatureCollections != null)
      {
        if (document._signatureService == null)
        {
          // Created lazily on first use and reused afterwards.
          document._signatureService = new SignatureService(document);
        }

        document._signatureService.clearSignatures(document._signatureCollections);

        // Dropped after clearing, so a second call does nothing.
        document._signatureCollections = null;
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  /**
   * Czyszcze wyznaczone segmentacje
   */
  public void clearScopes() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_9);
      clearScopes_aroundBody19$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_9);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_9);
    }
  }

  private static final void clearScopes_aroundBody18(Document document, JoinPoint point)
  {
    try
    {
      // Scopes are deleted only if they were determined. The flag itself is not reset here.
      if (document._didCalculatedScopeList)
      {
        DocumentRepository documentRepository = document.getDocumentRepository();
        documentRepository.deleteScopes(document);
      }
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
  
  
  public void clearSplittedDocuments() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_12);
      clearSplittedDocuments_aroundBody25$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_12);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_12);
    }
  }

  private static final void clearSplittedDocuments_aroundBody24(Document document, JoinPoint point)
  {
    try
    {
      document._splittedDocuments.clear();
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }
    
  /**
   * Usuwa dokument wraz z powiazanymi wykonaniami zadan i logiem czasu
   */
  public void deleteDocument() throws Exception
  {
    JoinPoint point = Factory.makeJP(ajc$tjp_14, this, this);
    try
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_14);
      deleteDocument_aroundBody29$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_14);
    }
    finally
    {
      TouchEntityElementAspect.aspectOf()
          .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_14);
    }
  }

  private static final void deleteDocument_aroundBody28(Document document, JoinPoint point)
  {
    try
    {
      // Task executions and the time log are removed before the document is marked Deleted and
      // persisted.
      CommunicationTaskExecutionRepository cter = new CommunicationTaskExecutionRepository(null);
      cter.deleteTaskExecutionForDocument(document._documentId);
      document.deleteUserDocumentTimeLog();
      document.setState(EntityState.Deleted);
      document.persist();
    }
    catch (Throwable thrown)
    {
      throw rethrow$(thrown);
    }
  }

    /**
	 * Metoda zwraca informację czy w tym dokumencie rozpoczynane jest wspomaganie GPS. 
	 * */
	public boolean didGpsSupportStarted()
	{
	    return _gpsSupportStarted;
	}
	
	/**
	 * Metoda zwraca informację czy status dokumentu zmienił się
	 * */
	public boolean didStatusChanged()
	{
	    // This compares with equals on the previous id, so _prevStatusId must be set first. A null
	    // current status counts as a change.
	    return !_prevStatusId.equals(this._statusId);
	}

	private static final void doActionAfterChooseBudgetType_aroundBody34(Document document, JoinPoint point)
	{
	    try
	    {
	        // Nothing happens when no budget type callback is set.
	        if (document._onChooseBudgetType != null)
	        {
	            document._onChooseBudgetType.afterChoose();
	        }
	    }
	    catch (Throwable throwable)
	    {
	        throw rethrow$(throwable);
	    }
	}

	// Wywołanie opakowane przez aspekt TouchEntityElementAspect
	public void doActionAfterChooseBudgetType()
	    throws Exception
	{
	    // The before advice runs first, then the body through the around advice. The after advice
	    // runs in finally, so it runs even when the body throws.
	    JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this);
	    try
	    {
	        TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_17);
	        doActionAfterChooseBudgetType_aroundBody35$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_17);
	    }
	    finally
	    {
	        TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_17);
	    }
	}

	/**
	 * Two documents of the same class are equal by _documentId when both ids are set. If either id
	 * is null, the superclass comparison decides. Instances of different subclasses are never
	 * equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
        Boolean result;
        Document document;

        if(this == obj)
        {
            result = true;
        }
        else if(obj == null || getClass() != obj.getClass())
        {
            result = false;
        }
        else
        {
            document = (Document) obj;

            if (this._documentId != null && document._documentId != null)
            {
                result = Binding.objectsEqual(this._documentId, document._documentId);
            }
            else
            {
                result = super.equals(obj);
            }
        }

        return result;
    }

    /**
     * Results are cached per product in _editRestrictionProductMap. The repository is asked only
     * when nothing is cached yet or the given product has no key, so a product cached with a null
     * value is not asked again. A null productId with a filled cache returns the cached map itself
     * rather than a copy.
     */
    public Map<Integer, Integer> evaluateEditRestrictionAttribute(Integer productId)
        throws Exception
    {
        Map<Integer, Integer> variable;

        if (_editRestrictionProductMap == null ||
            (productId != null && !_editRestrictionProductMap.containsKey(productId)))
        {
            DocumentRepository documentRepository = this.getDocumentRepository();

            variable = documentRepository.evaluateEditRestrictionAttribute(
                productId,
                this._productScopeList,
                this._documentDefinitionId,
                this._productCatalogId);

            // A null productId, or an empty cache, replaces the whole cache with the repository
            // result. Otherwise only that product's entry is merged in: with a cache of {5→1} and
            // a call for 7, the entry for 7 is added and the repository's map is returned as it
            // came.
            if(productId == null || _editRestrictionProductMap == null)
            {
                _editRestrictionProductMap = variable;
            }
            else if(variable != null)
            {
                _editRestrictionProductMap.put(productId, variable.get(productId));
            }
        }
        else
        {
            if(productId == null)
            {
                variable = _editRestrictionProductMap;
            }
            else
            {
                // A cached single product is answered with a fresh one-entry map, so callers
                // cannot change the cache through it.
                variable = new HashMap<Integer, Integer>();
                variable.put(productId, _editRestrictionProductMap.get(productId));
            }
        }

        return variable;
    }

    /**
     * Batch ids and serial numbers both go through the same exclusion, keyed by product catalog
     * entry.
     */
    public void excludeBatchIdForProduct(Integer productCatalogEntryId, Integer batchId)
    {
        this.excludeObjectForProduct(productCatalogEntryId, batchId);
    }

    public void excludeSerialNumberForProduct(Integer productCatalogEntryId, String serialNumber)
    {
        this.excludeObjectForProduct(productCatalogEntryId, serialNumber);
    }

    /**
     * This does nothing here, so documents of this base type add no lines to a derived document.
     */
    public void generateLinesForDerivedDocument(Document derivedDocument, Integer documentDerivationValueTypeId, Integer documentDerivationContentTypeId)
        throws Exception
    {
    }

	/**
	 * Order matters here. The communication and inventory context is set first, because
	 * loadInventory and loadValueInventory read it. The ids are cross-linked before persist, so
	 * the stored related document carries the back-link. A null result from
	 * generateRelatedInventoryDocument means no related document is handled at all.
	 */
	private static final void generateRelatedInventoryDocument_aroundBody36(Document document, JoinPoint point)
	{
	    try
	    {
	        DocumentDefinition definition = document.getDocumentDefinition();
	        
	        Integer relatedInventoryDocumentTypeId = definition.getRelatedInventoryDocumentTypeId();

	        Document relatedInventoryDocument = document.generateRelatedInventoryDocument(
	            definition,
	            relatedInventoryDocumentTypeId,
	            document._relatedInventoryDocumentId,
	            document._canUpdateExistingRelatedInventoryDocument);
	        
	        if(relatedInventoryDocument != null)
	        {
	            // The communication id and object are copied only when a task id for the related
	            // document is set.
	            if(document._relatedInventoryDocumentCommunicationTaskId != null)
	            {
	                relatedInventoryDocument.setCommunicationId(document._communicationId);
	                relatedInventoryDocument.setCommunicationTaskId(document._relatedInventoryDocumentCommunicationTaskId);
	                relatedInventoryDocument.setCommunication(document._communication);
	            }

	            // The inventory context is copied only when the type, entity and element are all
	            // present, never in part.
	            if(document._relatedInventoryType != null
	                && document._relatedInventoryEntityId != null
	                && document._relatedInventoryEntityElementId != null)
	            {
	                relatedInventoryDocument.setInventoryType(document._relatedInventoryType);
	                relatedInventoryDocument.setInventoryEntityId(document._relatedInventoryEntityId);
	                relatedInventoryDocument.setInventoryEntityElementId(document._relatedInventoryEntityElementId);
	                relatedInventoryDocument.setInventoryDetailLevel(document._relatedInventoryType == null ? null : document._relatedInventoryType.getDocumentDetailLevel());
	            }

	            relatedInventoryDocument.loadInventory();
	            relatedInventoryDocument.loadValueInventory();

	            relatedInventoryDocument.setRelatedInventoryDocumentId(document.getDocumentId()); //przypisujemy id obecnego dokumentu jako powiązanego dla tworzonego dokumentu
	            // This only sets the link on the current document in memory; persisting it is left
	            // to the caller.
	            document.setRelatedInventoryDocumentId(relatedInventoryDocument.getDocumentId()); //przypisujemy id tworzonego dokumentu jako powiązanego dla obecnego dokumentu

	            relatedInventoryDocument.persist();
	        }
	    }
	    catch (Throwable throwable)
	    {
	        throw rethrow$(throwable);
	    }
	}

	// Wywołanie opakowane przez aspekt TouchEntityElementAspect
	public void generateRelatedInventoryDocument()
	    throws Exception
	{
	    // Same advice order as doActionAfterChooseBudgetType: before, body through around advice,
	    // and after in finally.
	    JoinPoint point = Factory.makeJP(ajc$tjp_18, this, this);
	    try
	    {
	        TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_18);
	        generateRelatedInventoryDocument_aroundBody37$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_18);
	    }
	    finally
	    {
	        TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_18);
	    }
	}
	
	/**
	 * This follows the related inventory generation but always passes true for updating an
	 * existing document. It copies the communication and task ids but not the Communication
	 * object. Its value inventory state is loaded only when the full value context is present.
	 */
	private static final void generateRelatedValueInventoryDocument_aroundBody38(Document document, JoinPoint point)
	{
	    try
	    {
	        DocumentDefinition definition = document.getDocumentDefinition();

	        Integer valueInventoryDocumentTypeId = definition.getRelatedValueInventoryDocumentTypeId();

	        Document valueInventoryDocument = document.generateRelatedInventoryDocument(
	            definition,
	            valueInventoryDocumentTypeId,
	            document._relatedValueInventoryDocumentId,
	            true);
	        
	        if(valueInventoryDocument != null)
	        {
	            if(document._relatedValueInventoryDocumentCommunicationTaskId != null)
	            {
	                valueInventoryDocument.setCommunicationId(document._communicationId);
	                valueInventoryDocument.setCommunicationTaskId(document._relatedValueInventoryDocumentCommunicationTaskId);
	            }

	            if(document._relatedValueInventoryType != null
	                && document._relatedValueInventoryEntityId != null
	                && document._relatedValueInventoryEntityElementId != null)
	            {
	                valueInventoryDocument.setValueInventoryType(document._relatedValueInventoryType);
	                valueInventoryDocument.setValueInventoryEntityId(document._relatedValueInventoryEntityId);
	                valueInventoryDocument.setValueInventoryEntityElementId(document._relatedValueInventoryEntityElementId);
	                valueInventoryDocument.loadValueInventoryState();
	            }

	            valueInventoryDocument.loadInventory();
	            valueInventoryDocument.loadValueInventory();

	            valueInventoryDocument.setRelatedValueInventoryDocumentId(document.getDocumentId()); //przypisujemy id obecnego dokumentu jako powiązanego dla tworzonego dokumentu
	            document.setRelatedValueInventoryDocumentId(valueInventoryDocument.getDocumentId()); //przypisujemy id tworzonego dokumentu jako powiązanego dla obecnego dokumentu

	            valueInventoryDocument.persist();
	        }
	    }
	    catch (Throwable throwable)
	    {
	        throw rethrow$(throwable);
	    }
	}

	// Wywołanie opakowane przez aspekt TouchEntityElementAspect
	public void generateRelatedValueInventoryDocument()
	    throws Exception
	{
	    // Same advice order as doActionAfterChooseBudgetType: before, body through around advice,
	    // and after in finally.
	    JoinPoint point = Factory.makeJP(ajc$tjp_19, this, this);
	    try
	    {
	        TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_19);
	        generateRelatedValueInventoryDocument_aroundBody39$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_19);
	    }
	    finally
	    {
	        TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_19);
	    }
	}
	
	/**
	 * The collections load lazily on first use. The loop stops at the first collection with the
	 * given definition id and returns null when none matches.
	 */
	@Override
	public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId)
	    throws Exception
	{	   
	    this.getAddressCollections(true);
	    
	    AddressCollection result = null;

	    for (Iterator<AddressCollection> iterator = _addressCollections.iterator();
	            iterator.hasNext() && result == null; )
	    {
	        AddressCollection addressCollection = iterator.next();
	            
	        if (addressCollection.getAddressCollectionDefinitionId().equals(addressCollectionDefinitionId))
	        {
	            result = addressCollection;
	        }
	    }
	        
	    return result;
	}
	
	@Override
	public Integer getAddressCollectionClientPartyRoleId()
	{
	    return _clientPartySummaryId;
	}
	
	@Override
	public Integer getAddressCollectionConcernsPartyRoleId()
    {
        Integer concernsPartyRoleId = null;
        
        // A concerns party role exists only when the concerns entity is a PartyRole; in all other
        // cases this returns null.
        if ((_concernsEntityId != null) &&
           (_concernsEntityId.intValue() == EntityType.PartyRole.getValue()))
        {
            concernsPartyRoleId = _concernsEntityElementId;
        }
        
        return concernsPartyRoleId;
    }
	
	/**
	 * Address collections are defined per document definition and stored per document, through
	 * getAddressCollectionObjectEntityElementId.
	 */
	@Override
    public Integer getAddressCollectionEntityElementId()
    {
	    return _documentDefinitionId;
    }
	
	@Override
    public Integer getAddressCollectionEntityId()
    {
	    return EntityType.DocumentDefinition.getValue();
    }
	
	@Override
	public Integer getAddressCollectionObjectEntityElementId()
	{
	    return this._documentId;
	}

	@Override
	public Integer getAddressCollectionObjectEntityId()
    {
        return _entity.getId();
    }

	/**
	 * The service and the list are built once and kept. Nothing here reloads the list afterwards.
	 */
	@Override
    public List<AddressCollection> getAddressCollections()
        throws Exception
    {
        if (_addressService == null)
        {
            _addressService = new AddressCollectionService(this);
        }
        
        if (_addressCollections == null)
        {
            _addressCollections = _addressService.getAddressCollections();
        }
        
        return _addressCollections;
    }
	
	/**
	 * The flag is ignored, and both overloads return the same cached list.
	 */
	@Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject)
        throws Exception
    {
        return this.getAddressCollections();
    }

	/**
	 * Attributes are defined per document definition, while their values are stored per document.
	 */
	@Override
	public Integer getAttributeEntityElementId()
	    throws Exception
	{
		return this._documentDefinitionId;
	}

	@Override
	public Integer getAttributeEntityId()
	    throws Exception
	{
		return EntityType.DocumentDefinition.getValue();
	}

	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _documentId;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		return EntityType.Document.getValue();
	}

	/**
	 * Lines with a null quantity are skipped, and a document without lines gives BigDecimal.ZERO.
	 * Each value goes through its string form and a double before the add, so values "2.5" and
	 * "1.25" sum to 3.75, within double precision. The result is always a BigDecimal.
	 */
	public Object getAttributeValueSum(Integer attributeIdToSum)
	    throws Exception
    {
        BigDecimal attributeFinalValue = BigDecimal.ZERO;

        if(this.getDocumentLines() != null)
        {
            for(DocumentLine documentLine : this.getDocumentLines())
            {
                if (documentLine.getQuantity() == null)
                {
                    continue;
                }

                AttributeValue attributeValue = documentLine.getAllAttributes().get(attributeIdToSum);
                if(attributeValue.getValue() != null)
                {
                    BigDecimal attributeLineValue = BigDecimal.valueOf(Double.valueOf(attributeValue.getValue().toString()));
                    attributeFinalValue = attributeFinalValue.add(attributeLineValue);
                }

            }
        }

        return attributeFinalValue;
    }

    public Integer getAuditedDocumentId()
    {
        return _auditedDocumentId;
    }

    /**
     * The field is set before the lookups that read it. A non-null id copies the audited
     * document's product catalog and resolves the audited user from its creator's party summary to
     * a party role. A null id clears only the audited user and leaves the catalog unchanged.
     */
    public void setAuditedDocumentId(Integer auditedDocumentId)
        throws Exception
    {
        this._auditedDocumentId = auditedDocumentId;

        //dodatkowa logika:  ustawiamy jako katalog produktów dokumentu - ten sam, co katalog audytowanego dokumentu
        if(_auditedDocumentId != null)
        {
            DocumentRepository documentRepository = this.getDocumentRepository();
            Integer productCatalog = documentRepository.getProductCatalogIdForDocument(_auditedDocumentId);
            this.setProductCatalogId(productCatalog);

            DocumentPartySummaryRepository documentPartySummaryRepository = new DocumentPartySummaryRepository(null);

            Integer auditedUserPartySummaryId = documentPartySummaryRepository.getCreatorPartySummaryId(auditedDocumentId);

            PartySummaryRepository partySummaryRepository = new PartySummaryRepository();

            this._auditedUserId = partySummaryRepository.getPartyRoleId(auditedUserPartySummaryId);
        }
        else
        {
            this._auditedUserId = null;
        }
    }

    public Integer getAuditedUserId()
    {
        return _auditedUserId;
    }

    /**
     * The repository is fetched from RepositoryFactory once and then reused.
     */
    public AvailabilityCheckDocumentRepository getAvailabilityCheckDocumentRepository()
        throws Exception
    {
        if (_availabilityCheckDocumentRepository == null)
        {
            _availabilityCheckDocumentRepository = (AvailabilityCheckDocumentRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
        }

        return _availabilityCheckDocumentRepository;
    }

    /**
     * The scope is read once and then cached. A missing or empty parameter means AllProducts. An
     * unknown value throws LibraryException and leaves the cache empty, so the next call reads the
     * parameter again.
     */
    public AvailabilityDocumentTwoStateCheckScope getAvailabilityDocumentTwoStateCheckScope()
        throws Exception
    {
        if (_availabilityDocumentTwoStateCheckScope == null)
        {
            IAppParameterValue param = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(131), _documentDefinitionId, this);

            if (param != null && param.hasValue())
            {
                Integer paramValue = param.getValueAsInt();
                _availabilityDocumentTwoStateCheckScope = AvailabilityDocumentTwoStateCheckScope.getType(paramValue);

                if (_availabilityDocumentTwoStateCheckScope == null)
                {
                    Dictionary dictionary = Dictionary.getInstance();
                    String msg = dictionary.translate("6c51efb5-5c7f-4d14-a2a2-fe5af10c3709", "Niepoprawna wartość parametru Zakres dwustanowego badania obecności.", ContextType.Error);
                    throw new LibraryException(msg);
                }
            }
            else
            {
                _availabilityDocumentTwoStateCheckScope = AvailabilityDocumentTwoStateCheckScope.AllProducts;
            }
        }

        return _availabilityDocumentTwoStateCheckScope;
    }

	/**
	 * A behavior from the superclass always wins; the rules below apply only when it returns none.
	 * Unlisted property names return null.
	 */
	@Override
	public PropertyBehavior getBehaviors(String propertyName)
	    throws Exception
	{
		PropertyBehavior result = super.getBehaviors(propertyName);		
		PropertyBehavior resultRequired = null;
			
		if (result == null)
		{
			// The supplier becomes read-only only outside a BasicDocument, and only when the role
			// is taken over from the contract role.
			if (propertyName.equals("SupplierPartySummaryId") && !(this instanceof BasicDocument))
			{
				boolean isSupplierMovedFromPartyRole = this.isDocumentRoleMovedFromContractRole(DocumentRoleType.Supplier.getValue());

				if (isSupplierMovedFromPartyRole)
				{
					Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly, isSupplierMovedFromPartyRole);
					result = new PropertyBehavior("SupplierPartySummaryId", readOnlyBehavior);
				}
			}
			else if (propertyName.equals("StatusId"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				
				Behavior required = this.getRequiredSetBehavior();
				behaviors.add(required);
				
				resultRequired = new PropertyBehavior("StatusId", behaviors);
				result = resultRequired;
			}
			else if (propertyName.equals("ProductCatalogId"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(2);
				
				Behavior isRequired = this.getRequiredSetBehavior();
				Behavior isReadOnly = this.getProductCatalogReadOnlyBehavior();
				
				behaviors.add(isRequired);
				behaviors.add(isReadOnly);
				
				resultRequired = new PropertyBehavior("ProductCatalogId", behaviors);
				result = resultRequired;
			}
			else if(propertyName.equals("CreateDate"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				
				Behavior required = getReadOnlySetBehavior();
				behaviors.add(required);
				
				resultRequired = new PropertyBehavior("CreateDate", behaviors);
				result = resultRequired;
			}
			else if(propertyName.equals("ClientPartySummaryId"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				
				Behavior behavior = new Behavior();
				behavior.setBehaviorType(BehaviorType.ReadOnly);
				
				// The ReadOnly value is false only for a new document with no client yet. In every
				// other case the client is read-only, and that is also recorded in
				// _isClientReadOnly as a side effect.
				EntityState entityState = this.getState();
				boolean readOnly = (entityState.equals(EntityState.New) && this.getClientPartySummaryId() == null);
				behavior.setValue(!readOnly);
				
				this._isClientReadOnly = !readOnly;
				
				if(this._isClientReadOnly == false)
				{
				    // The Required behavior is added only while the client is editable, and it
				    // goes before the ReadOnly one. A null isClientRequired counts as not
				    // required.
				    Boolean isRequired = this._documentDefinition.isClientRequired();
				    if(isRequired == null)
				    {
				        isRequired = false;
				    }
				    
				    Behavior clientBehavior = new Behavior(BehaviorType.Required, isRequired);
				    
				    behaviors.add(clientBehavior);
				}
				
				behaviors.add(behavior);				
				result = new PropertyBehavior(propertyName, behaviors);
			}
			else if(propertyName.equals("Remarks"))
			{
				// Remarks get a behavior only when the document is both related to and opened in a
				// basic document. In that case this instance must be an AvailabilityCheckDocument,
				// and Remarks turn read-only while no lines are selected.
				if(!(this._isRelatedToBasicDocument && this._isOpenInBasicDocument))
					return result;
				
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				AvailabilityCheckDocument document = (AvailabilityCheckDocument) this;
				Behavior remarksBehavior = this.getReadOnlyBehavior(!document.hasSelectedLines());
				behaviors.add(remarksBehavior);
				result = new PropertyBehavior(propertyName, behaviors);
			}
			else if (propertyName.equals("PlannedDispatchDate"))
            {
                List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
                
                List<Behavior> behaviors = new ArrayList<Behavior>();
                
                Behavior behavior = new Behavior();
                behavior.setBehaviorType(BehaviorType.ReadOnly);
                
                // The ReadOnly value is false only when the status markers include ToSend, so the
                // planned dispatch date can be edited only then.
                boolean readOnly = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.ToSend);
                behavior.setValue(!readOnly);
                
                behaviors.add(behavior);
                
                result = new PropertyBehavior(propertyName, behaviors);
            }
			else if (propertyName.equals("InventoryEntityElementId")
			         || propertyName.equals("ValueInventoryEntityElementId")
			         || propertyName.equals("RelatedInventoryEntityElementId")
			         || propertyName.equals("RelatedValueInventoryEntityElementId"))
			{
			    result = getInventoryReadOnlyBehavior(propertyName);
			}
		    else if (propertyName.equals("ConcernsEntityElementId"))
		    {
		        result = getConcernsEntityElementIdReadOnlyBehavior(propertyName);
		    }
            else if (propertyName.equals("LinkedDetailEntityElementId"))
            {
                result = getLinkedDetailEntityElementBehaviours(propertyName);
            }
		}
		
		return result;
	}

    //#region Pola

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
                switch (executionLevel)
                {
                    case AdditionalFacts:
                        result = this.getConcernsEntityFactInstance();
                        break;

                    case PartyInRelation:
                        result = this.getConcernsEntityPartyRoleName();
                        break;

                    case ProductsOnInventory:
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

        switch (containerBussinessDefinition)
        {
            // Only this definition fills the data: the document definition id, this document as
            // the element, and AlwaysReturnDone set to true for the wizard. Any other definition
            // gets an empty EntityData, never null.
            case DocumentWizards:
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

	//######################################### ATTRIBUTES #########################################
	
	//####################################### IDENTIFICATION, ENTITY & DOCUMENT DEFINITION LOGIC ###########################################
  
	/// <summary>
	/// Metoda zwraca definicję dokumentu.
	/// </summary>
  	public DocumentDefinition getDocumentDefinition() 
  	{
  		// The definition is loaded lazily from its id. If the lookup throws, the error goes to the
  		// handler and null is returned, so the next call tries again.
  		if(_documentDefinition == null && _documentDefinitionId != null) 
  		{
  			try 
  			{
				_documentDefinition = DocumentDefinition.find(_documentDefinitionId);
			} 
  			catch (Exception ex) 
			{
				ExceptionHandler.handleException(ex);
			}
  		}

  		return _documentDefinition;
  	}
  	
  	/// <summary>
  	/// Metoda ustawia definicję dokumentu.
  	/// </summary>
  	/// <param name="documentDefinition">Obiekt definicji dokumentu.</param>
  	public void setDocumentDefinition(DocumentDefinition documentDefinition)
  	{
  		// Only the cached object changes. The definition id and the change notifications are left
  		// as they are.
  		_documentDefinition = documentDefinition;
  	}
  	
	/// <summary>
	/// Metoda zwraca identyfikator RD dokumentu.
	/// </summary>
	public Integer getDocumentDefinitionId()
	{
		return _documentDefinitionId;
	}

	/// <summary>
	/// Metoda ustawia identyfikator RD dokumentu.
	/// </summary>
  	public void setDocumentDefinitionId(Integer documentDefinitionId) throws Exception 
  	{
		// The steps run in a fixed order. The definition is loaded before the workflow and
		// defaults that depend on it, and new-document markers and party summaries are set up
		// before attributes and defaults are computed.
		_documentDefinitionId = documentDefinitionId;
		
		onPropertyChange("DocumentDefinitionId", _documentDefinitionId);
		
        this.modified();
        
        loadDocumentDefinition(documentDefinitionId);
        
        DocumentRepository documentRepository = this.getDocumentRepository();
        Integer statusWorkflowDefinitionId = documentRepository.getStatusWorkflowDefinition(_documentDefinitionId);
        
        setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
        
        if (this.isNew())
        {
        	//Inicjalizuj marker, że dokument jest nowy
        	this.initializeNewStatusMarker();
        	
        	//Inicjalizuj listę stron dokumentu
        	this.initializeDocumentPartySummaryList();
        }
        
        //Jeśli atrybuty zostały już wczytane, przeładuj je.
        if(this.getDidLoadedAttributes())
        {
        	this.reloadAttributes();
        }
        
        //Domyslny dostawca ustawiany jest przed automatycznym wyliczeniem wartości
        determineDefaultSupplier();
        
        determineDefaultFieldValueForDocument(false);
  	}
  	
  	/// <summary>
  	/// Metoda DocumentDefinitionInventoryUseStatusRepository zwraca repozytorium statusów stosowanych na dokumence.
  	/// </summary>
  	/// <returns>Repozytorium statusów stosowanych na dokumence.</returns>
  	public DocumentDefinitionInventoryUseStatusRepository getDocumentDefinitionInventoryUseStatusRepository()
  			throws Exception
  	{
  		// The repository is created once per document and reused.
  		if(_documentDefinitionInventoryUseStatusRepository == null)
  		{
  			_documentDefinitionInventoryUseStatusRepository = new DocumentDefinitionInventoryUseStatusRepository();
  		}
  		
  		return _documentDefinitionInventoryUseStatusRepository;
  	}
  	
	/// <summary>
	/// Metoda DocumentDefinitionRepository zwraca repozytorium definicji dokumentów.
	/// </summary>
	/// <returns>Repozytorium definicji dokumentów.</returns>
	public DocumentDefinitionRepository getDocumentDefinitionRepository()
			throws Exception
	{
		if (_documentDefinitionRepository == null)
		{
			_documentDefinitionRepository = (DocumentDefinitionRepository)

					(RepositoryFactory.getInstance()
									  .getEntityRepository(EntityType.DocumentDefinition.getValue()));
		}

		return _documentDefinitionRepository;

	}
  	
  	/// <summary>
  	/// Metoda GetDocumentDerivationDefinitionCollection() pobiera z encji DocumentDefinition powiązane z nią encje pochodne definicji dokumentu pochodnego oraz celu powstałego dokumentu pochodnego.
  	/// </summary>
  	@Override
  	@NonNull
  	public List<DocumentDerivationDefinition> getDocumentDerivationDefinitionCollection()
  			throws Exception
  	{
  		// This relies on getDocumentDefinition returning a definition, so a definition or its id
  		// must be set first.
  		return getDocumentDefinition().getDocumentDerivationDefinitionCollection();
  	}
    
	/// <summary>Współczynnik określający, w jaki sposób składane są rabaty.</summary> 
	public int getDocumentDiscountCombineModeAppParameterValue() throws Exception
	{
		// The value is resolved once per document and cached. Changing the definition id or client
		// party role later does not re-read the parameter.
		if (_documentDiscountCombineModeAppParameterValue == null)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();
			IAppParameterValue appParameterValue = manager.getAppParameterValue(
					Integer.valueOf(287), _documentDefinitionId, this.getClientPartyRoleId());
			
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				_documentDiscountCombineModeAppParameterValue = appParameterValue.getValueAsInt();
			}
			else
			{
				//Reguła domyślna
				_documentDiscountCombineModeAppParameterValue = -3424;
			}
		}
		
		return _documentDiscountCombineModeAppParameterValue;
	}
    
	/// <summary>
	/// Metoda zwraca identyfikator dokumentu.
	/// </summary>
	public Integer getDocumentId()
	{
		return _documentId;
	}
	
	/// <summary>
	/// Metoda ustawia identyfikator dokumentu.
	/// </summary>
	public void setDocumentId(Integer documentId) throws Exception
	{
		_documentId = documentId;
		
		onPropertyChange("DocumentId", _documentId);
		
		this.modified();
	}
	
	/// <summary>
	/// Metoda zwraca pozycję dokumentu na podstawie produktu i poziomu szczegółowości dokumentu.
	/// </summary>
	public DocumentLine getDocumentLine(Integer productId, Integer batchId, String serialNumber, Integer productInstanceId,
			DocumentDetailLevel documentDetailLevel)
	{
		DocumentLine documentLine = null;
		String lineSerialNumber;
		Integer lineBatchId;

		List<DocumentLine> lines = (List<DocumentLine>)this.getDocumentLines();

		if (lines != null)
		{
			Iterator<DocumentLine> iterator = lines.iterator();

			// The first matching line wins, so later lines for the same product and detail key are
			// never returned. The result is null when no line matches or the line list is null.
			while (documentLine == null && iterator.hasNext())
			{
				DocumentLine line = iterator.next();

				// Integer.compareTo throws on a null argument, so productId must not be null, and
				// each line must carry a product id.
				if (line.getProductId().compareTo(productId) == 0)
				{
					if (documentDetailLevel == DocumentDetailLevel.ProductAndBatch)
					{
						lineBatchId = line.getBatchId();

						// Two nulls count as a match here, so a line without a batch matches a
						// search without a batch. A null on only one side never matches.
						if ((batchId == null
								&& lineBatchId == null)
								|| (batchId != null
										&& lineBatchId != null
										&& batchId.compareTo(lineBatchId) == 0))
						{
							documentLine = line;
						}	
					}
					else if (documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
					{
						lineSerialNumber = line.getSerialNumber();

						if (serialNumber == null
								&& lineSerialNumber == null
								|| (serialNumber != null
										&& lineSerialNumber != null
										&& serialNumber.compareTo(lineSerialNumber) == 0))
						{
							documentLine = line;
						}	
					}
					else if (documentDetailLevel == DocumentDetailLevel.ProductInstance)
					{
						Integer lineProductInstanceId = line.getProductInstanceId();

						if (productInstanceId == null
								&& lineProductInstanceId == null
								|| (productInstanceId != null
										&& lineProductInstanceId != null
										&& productInstanceId.compareTo(lineProductInstanceId) == 0))
						{
							documentLine = line;								
						}	
					}
					else
					{
						documentLine = line;
					}
				}
			}
		}

		return documentLine;
	}
	
	/// <summary>
	/// Metoda zwraca numer dokumentu.
	/// </summary>
	public String getDocumentNumber()
	{
		return _documentNumber;
	}
	
	/// <summary>
	/// Metoda ustawia numer dokumentu.
	/// </summary>
	public void setDocumentNumber(String documentNumber) throws Exception
	{
		_documentNumber = documentNumber;
		
		onPropertyChange("DocumentNumber", _documentNumber);
		
		this.modified();
	}
	
	public List<DocumentPartySummary> getDocumentPartySummaryList()
	{
		return _documentPartySummaryList;
	}
	
	/**
	 * Each summary's role type is handled first. The role collection is refilled only if it was
	 * already built, and otherwise it is filled when it is first created.
	 */
	public void setDocumentPartySummaryList(List<DocumentPartySummary> list) throws Exception
	{
		_documentPartySummaryList = list;
		
		if (_documentPartySummaryList != null)
		{
			for (DocumentPartySummary documentPartySummary : _documentPartySummaryList)
			{
				handlePartyRoleInNonStereotypeDocumentRole(documentPartySummary.getDocumentRoleTypeId());
			}
		}
		
		if (_partyRoleInDocumentRoleCollection != null)
		{
			fillPartyRoleInDocumentRoleCollection();
		}
	}
	
	public List<Integer> getDocumentPositionsAttributesSummaryAttributeIds()
			throws Exception
	{
		// The value is cached after the first read. A missing parameter gives an empty list, never
		// null.
		if (_documentPositionsAttributesSummaryAttributeIds == null)
		{
			AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();
			IAppParameterValue param = parameterManager.getAppParameterValue(Integer.valueOf(177), 
							_documentDefinitionId, this);

			if (param != null && param.hasValue() == true)
			{
				_documentPositionsAttributesSummaryAttributeIds = param.getIntValues();
			}
			else
			{
				_documentPositionsAttributesSummaryAttributeIds = new ArrayList<Integer>();
			}
		}
		
		return _documentPositionsAttributesSummaryAttributeIds;
	}
	
	public Integer getDocumentPositionsAttributesSummaryUnitId() throws Exception
	{
		if (_documentPositionsAttributesSummaryUnitId == null)
		{
			AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();
			IAppParameterValue param = parameterManager.getAppParameterValue(Integer.valueOf(178),
					_documentDefinitionId, this);
			
			if (param != null && param.hasValue() == true)
			{
				_documentPositionsAttributesSummaryUnitId = param.getValueAsInt();
			}
			else
			{
				// -1 stands for "no parameter value". It is not null, so the parameter is not
				// queried again.
				_documentPositionsAttributesSummaryUnitId = -1;
			}
		}
		
		return _documentPositionsAttributesSummaryUnitId;
	}
	
	public boolean getDocumentPositionsUnitsSummaryEnabled() throws Exception
	{
		if (_documentPositionsUnitsSummaryEnabled == null)
		{
			AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();
			IAppParameterValue param = parameterManager.getAppParameterValue(Integer.valueOf(179),
					_documentDefinitionId, this);
			
			if (param != null && param.hasValue() == true)
			{
				//Wartość parametru jest flagą. Zatem jeśli wartość jest zerem, oznacza to false, w innym przypadku
				//istnieje podsumowanie.
				Integer paramValue = param.getValueAsInt();
				// Any non-zero value turns the summary on. A missing parameter turns it off.
				_documentPositionsUnitsSummaryEnabled = paramValue.intValue() != 0;
			}
			else
			{
				_documentPositionsUnitsSummaryEnabled = false;
			}
		}
		
		return _documentPositionsUnitsSummaryEnabled;
	}
	
	
	//########################################## GENERAL LOGIC #############################################
	
  	/// <summary>
  	/// Metoda pobiera repozytorium do obsługi encji dokument.
  	/// </summary>
  	/// <returns>Repozytorium encji dokument.</returns>
  	public DocumentRepository getDocumentRepository() throws Exception
  	{
	// Unlike the definition repository, this repository is looked up from the factory on every
	// call.
	return (DocumentRepository)RepositoryFactory.
		  getInstance().
			  getEntityRepository(EntityType.Document.getValue());
  	}
	
	/* (non-Javadoc)
	 * @see neon.core.entity.IDocumentRoleSupport#getDocumentRolePartyRoleId(java.lang.Integer)
	 */
	@Override
	public Integer getDocumentRolePartyRoleId(Integer documentRoleTypeId) 
	{
		// A null role type gives null without a lookup.
		return (documentRoleTypeId == null) ? null : getPartyRoleIdByDocumentRoleType(documentRoleTypeId);
	}
	
	/// <summary>
	/// Metoda zwraca kolekcję typów ról, który może posiadać dokument danego stereotypu.
	/// </summary>
	public Map<Integer, PartyRole> getDocumentSterotypeRoleTypes()
	{
		// The returned map is the document's own collection, not a copy.
		this.createPartyRoleInDocumentRoleCollection();
		
		return _partyRoleInDocumentRoleCollection;
	}
	
	public DocumentValidationManager getDocumentValidationManager() throws Exception
	{
		if(_documentValidationManager == null)
		{
			// The zero-amount setting is read once, when the manager is created. Later changes to
			// it do not reach an existing manager.
			_documentValidationManager = new DocumentValidationManager();
			_documentValidationManager.setIsSaveItemWithAmountZero(isSaveItemWithAmountZero());
		}
		
		return _documentValidationManager;
	}
	
	/**
	 * Metoda określa wartość dokumenty.
	 * Jeśli definicja dokumentu nie zawiera informacji o pracy na inventory_value, zwrócona zostanie
	 * wartość 0.
	 */
	public BigDecimal getDocumentValue()
	{
		BigDecimal result = null;
		
		if (this.isWorkingOnValueInventory())
		{
			DocumentStereotype stereotype = _documentDefinition.getDocumentStereotype();
			
			switch (stereotype)
			{
				// BasicDocument uses values after discount. The other three use values before
				// discount. The inventory type's net-price flag picks net or gross in both groups.
				case BasicDocument:
					if (_valueInventoryType.getIsNetPrice())
					{
						result = this.getNetValueAfterDiscount();
					}
					else
					{
						result = this.getGrossValueAfterDiscount();
					}
					break;
				case PriceReduction:
				case AmountDocument:
				case SettlementDocument:
					if (_valueInventoryType.getIsNetPrice())
					{
						result = this.getNetValue();
					}
					else
					{
						result = this.getGrossValue();
					}
					break;
				default:
					break;
			}
		}
		
		// A document that does not work on value inventory, or whose stereotype has no case, is
		// worth zero rather than null.
		if (result == null)
		{
			 result = BigDecimal.ZERO;
		}
		
		return result;
	}
	
	public BigDecimal getDocumentValueToSave()
	{
	   	BigDecimal value = null;
	 
		InventoryDocumentActionType valueActionType = _documentDefinition.getValueInventoryDocumentActionType();
	    
		// As above, the cases are lookup-table values indexed by the action type's ordinal. Any
		// action type without a case leaves the result null, so callers must accept a null value
		// to save.
		switch (valueActionType)
	    {
	    	case IncrementState:
	    		value = getDocumentValue();
	    		
	    	    break;
	    	// The document value is stored with its sign flipped, so 120.50 is saved as -120.50.
	    	// getDocumentValue never returns null, and a zero value stays zero.
	    	case DecrementState:
	    		value = getDocumentValue();
	    	    	
	    	    if (value != null) 
	    	    { 
	    	        value = value.negate();
	    	    }
	    	    
	    	    break;
	    	case InventoryUpdate:
	    		// This case saves a difference rather than the document value, and it is the only
	    		// case where the value does not come from getDocumentValue.
	    		value = this.getDocumentValueDifference();
	    	break;
	    	default:
	    		break;
	    }
	 
	     return value; 
	}
	
	//########################################## DINAMIC FIELD LOGIC ###########################################

	@Override
	public IDynamicField getDynamicField(Integer attributeId) throws Exception
	{
		// Lookup order is simple, then one-of-many, then many-of-many attributes. If the same id
		// exists in more than one map, the first one found wins.
		IDynamicField value = (IDynamicField) this.getSimpleAttributes().get(attributeId);
		
		if (value == null)
		{
			value = (IDynamicField) this.getOneOfManyAttributes().get(attributeId);
			
			if (value == null)
			{
				value = (IDynamicField) this.getManyOfManyAttributes().get(attributeId);
			}
		}
		
		return value;
	}

	@Override
	public Object getDynamicFieldValue(Integer attributeId) throws Exception
	{
		// The field found must be an AttributeValue, or the cast fails. An unknown attribute id
		// gives null.
		AttributeValue value = (AttributeValue)this.getDynamicField(attributeId);
		
		return value == null ? null : value.getValue();
	}
	
	
	//########################################## COMMAND MULTIPLICATION PROVIDER LOGIC ###########################################

	@NonNull
	@Override
	public List<CommandMultiplicationSupport> getElementsToMultiplication()
	{
		// A new list is built on each call. It is empty when no derived documents exist.
		List<CommandMultiplicationSupport> elements = new ArrayList<CommandMultiplicationSupport>();
		
		//Dokumenty pochodne
		if (_derivedDocumentCollection != null)
		{
			elements.addAll(_derivedDocumentCollection.getDocumentsToPreview());
		}
		
		return elements;
	}

	//########################################## EXECUTE ACTIVITY LOGIC ###########################################

	/// <summary> Metoda zwraca identyfikator encji Document oznaczający konkretny, unikalny dokument. </summary>   
	@Override
	public int getEntityElementId()
	{
		return this.getId();
	}

	/// <summary> Metoda zwraca identyfikator encji Document. </summary>
	@Override
	public int getEntityId()
	{
		return EntityType.Document.getValue();
	}
	
	//######################################### VALIDATION ###########################################

	public OnErrorDetected getErrorDetected()
	{
		return _errorDetected;
	}

	public void setErrorDetected(OnErrorDetected errorDetected)
	{
			_errorDetected = errorDetected;
	}
	
	public ValidatorDefinition getErrorValidatorDefinition()
	{
		if (_errorValidatorDefinition == null)
		{
			// The error validator is created once and reused. Its message comes from the shared
			// static text.
			_errorValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true, 
					DocumentValidationManager.ERROR_VALIDATOR_FILTER_NAME, ErrorValidatorMessage, Integer.valueOf(0));
		}
		return _errorValidatorDefinition;
	}
	
	public String getErrorValidatorFilterName()
	{
		return DocumentValidationManager.ERROR_VALIDATOR_FILTER_NAME;
	}
	
	public String getExcludedObjectsForProduct(Integer productCatalogEntryId)
	{
		String result = null;
		
		// Returns null when there is no exclusion map or no entry for the product. Otherwise the
		// batch ids or serial numbers are joined as a CSV string.
		List<Object> list = _excludedBatchIdOrSerialNumberCollection == null
							? null
							: _excludedBatchIdOrSerialNumberCollection.get(productCatalogEntryId);
		
		if(list != null) 
		{
			result = CSVUtil.arrayListToString(list);
		}
		
		return result;
	}

	
	//######################################### BUDGET ATTRIBUTE SUPPORT ###########################################
	
	@Override
	public Map<Integer, AttributeValue> getFactAttributes() throws Exception
	{
		return this.getAllAttributes();
	}

	@Override
	public Integer getFactConnectedEntityElementId()
	{
		// A document fact is always reported without a connected element id, though the connected
		// entity type is set.
		return null;
	}

	@Override
	public Integer getFactConnectedEntityId()
	{
		return EntityType.SalesPromotion.getValue();
	}

	@Override
	public Date getFactCreationDate()
	{
		return this.getCreateDate();
	}

	@Override
	public Integer getFactCreatorPartyRoleId()
	{
		return _creatorPartySummaryId;
	}

	@Override
	public Date getFactDate()
	{
		return _createDate;
	}

	@Override
	public Date getFactDateFromAttribute(Integer budgetTimeDimensionAttributeId) throws Exception
	{
		Map<Integer, AttributeValue> attributeValueMap = this.getSimpleAttributes();
		
		Date result = (Date) this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
				budgetTimeDimensionAttributeId, BudgetDimensionType.Time);
		
		return result;
	}

	@Override
	public Integer getFactDefinitionEntityElementId()
	{
		return _documentDefinitionId;
	}

	@Override
	public Integer getFactDefinitionEntityId()
	{
		return EntityType.DocumentDefinition.getValue();
	}

	@Override
	public Integer getFactEntityElementId()
	{
		return _documentId;
	}

	@Override
	public Integer getFactEntityId()
	{
		return EntityType.Document.getValue();
	}

	@Override
	public Integer getFactOrgStructureElementFromAttribute(int budgetStructureDimensionAttributeId)
			throws Exception
	{
		Map<Integer, AttributeOneOfManyValue> attributeValueMap = this.getOneOfManyAttributes();
		
		Integer result = (Integer) this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
				budgetStructureDimensionAttributeId, BudgetDimensionType.Structure);
		
		return result;
	}

	@Override
	public Integer getFactPartyRoleId()
	{
		return _clientPartySummaryId;
	}

	@Override
	public Integer getFactProductTypeId()
	{
		Integer result = null;
		
		// Returns null until a definition object is set or loaded. No lazy load is triggered here.
		if(_documentDefinition != null)
		{
			result = _documentDefinition.getProductTypeId();
		}
		
		return result;
	}
	
	/// <summary>Metoda getFullAmountValidatorDefinition pobiera definicję walidatora, dla którego nie podano pełnych ilości</summary>
  	/// <param name="units">Mapa jednostek miary</param>
  	/// <returns>Definicja walidatora</returns>
  	public ValidatorDefinition getFullAmountValidatorDefinition(Map<Integer, ProductUnit> units) 
  			throws Exception
  	{
  		// The definition is cached only once it has been built. While the unit parameter is
  		// missing or the unit is not in the given map, the method returns null and tries again on
  		// the next call. Once built, later unit maps are ignored.
  		if(_fullAmountValidatorDefinition == null)
  		{
		  	Integer unitId = getMeasureUnitForVerificationFullAmountAppParameterValue();
		  	
		  	if(unitId !=null)
		  	{
				ProductUnit productUnit = units.get(unitId);
				
				if(productUnit != null)
				{
					String unitName = productUnit.getName();
				    StringBuilder filterNameBuilder = new StringBuilder();
				    // The filter name is the prefix, then the unit name, then a closing bracket.
				    // With a unit named "kg", the name ends in "kg]".
				    filterNameBuilder.append(FullAmountValidatorFilterName).append(unitName).append("]");
				    
				    StringBuilder messageBuilder = new StringBuilder();
				    messageBuilder.append(FullAmountValidatorMessageBegin).append(unitName);
				    
			    	// A blocking setting makes this an Error validator with the error ending.
			    	// Otherwise it is a Warning validator with the warning ending. Both use the
			    	// same filter name.
			    	if(getBlockDocumentWithNonFullAmount()) 
			    	{
			    		messageBuilder.append(FullAmountValidatorErrorMessageEnd);
			    		_fullAmountValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true, filterNameBuilder.toString(), messageBuilder.toString(), Integer.valueOf(0));
			    	}
			    	else 
			    	{
			    		messageBuilder.append(FullAmountValidatorWarringMessageEnd);
			    		_fullAmountValidatorDefinition = new ValidatorDefinition(ValidationType.Warning, true, filterNameBuilder.toString(), messageBuilder.toString(), Integer.valueOf(0));
			    	}
				}
		  	}
  		}

  		return _fullAmountValidatorDefinition;
  	}

	public String getFullAmountValidatorFilterName()
	{
		return FullAmountValidatorFilterName;
	}
	
	public GpsSupport getGpsSupport()
	{
		return _gpsSupport;
	}

	public BigDecimal getGrossDiscountValue()
	{
		return _grossDiscountValue;
	}

	public void setGrossDiscountValue(BigDecimal grossDiscountValue) throws Exception
	{
		// A null discount is stored as zero, so the getter never returns null after this setter.
		_grossDiscountValue = grossDiscountValue == null ? BigDecimal.ZERO : grossDiscountValue;
		
		onPropertyChange("GrossDiscountValue", _grossDiscountValue);
		
		modified();
	}
	
	public BigDecimal getGrossPromotionDiscountValue()
	{
		return _grossPromotionDiscountValue;
	}

	public void setGrossPromotionDiscountValue(BigDecimal grossPromotionDiscountValue) throws Exception
	{
		// A null value is stored as zero.
		_grossPromotionDiscountValue = grossPromotionDiscountValue == null ? BigDecimal.ZERO : grossPromotionDiscountValue;
		
		onPropertyChange("GrossPromotionDiscountValue", _grossPromotionDiscountValue);
		
		modified();
	}

	public BigDecimal getGrossValue()
	{
		return _grossValue;
	}

	public void setGrossValue(BigDecimal grossValue) throws Exception
	{
		// A null argument is stored as given, so getGrossValue can return null after this call.
		_grossValue = grossValue;
		
		onPropertyChange("GrossValue", _grossValue);
		
		modified();
	}

	public BigDecimal getGrossValueAfterDiscount()
	{
		return _grossValueAfterDiscount;
	}

	public void setGrossValueAfterDiscount(BigDecimal grossValueAfterDiscount) throws Exception
	{
		// A null value is stored as zero.
		_grossValueAfterDiscount = grossValueAfterDiscount == null ? BigDecimal.ZERO : grossValueAfterDiscount;
		
		onPropertyChange("GrossValueAfterDiscount", _grossValueAfterDiscount);
		
		modified();
	}
	
	//######################################### PRODUCT SCOPE ###########################################
	
	
	public Integer getHasProductScopeWithAction()
	{
		// Inverted on purpose: the field is true when no product scope has an action or when
		// conditions are satisfied, and that state is reported as 0. Any other state is reported
		// as 1.
		return _hasNoProductScopeWithActionOrConditionsAreSatisfied ? 0 : 1;
	}

	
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
		return _isClientReadOnly? 1: 0;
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
		return 0;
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

  public ValidatorDefinition getProductInstanceInInventoryValidatorDefinition()
  {
    // Built once and then reused, so the message from getProductInstanceValidationMessage is read
    // only on first access.
    if (this._productInstanceInInventoryValidatorDefinition == null)
    {
      this._productInstanceInInventoryValidatorDefinition = new ValidatorDefinition(
        ValidationType.Error,
        true,
        DocumentValidationManager.ERROR_VALIDATOR_FILTER_NAME,
        this.getProductInstanceValidationMessage(), 0);
    }
    
    return this._productInstanceInInventoryValidatorDefinition;
  }

  /**
   * Walidator ilości rozliczanych obiektów promocji konsumenckiej
   * @return walidator
   * @throws Exception
   */
  public ValidatorDefinition getObjectQuantitySettlementValidatorDefinition() throws Exception
  {
    ValidatorValidationPlace validatorValidationPlace;
    
    // Built only on the first call that finds a settlement, a link definition and a verification
    // mode. Until then every call queries getConsumerPromotionSettlement again and returns null.
    // Once built, later changes to the link definition are not reflected.
    if (this._settledObjectsQuantityValidatorDefinition == null)
    {
      
      ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
      
      if (consumerPromotionSettlement != null)
      {
        ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition = 
          consumerPromotionSettlement.getLinkDefinition();
      
        if (consumerPromotionDocumentLinkDefinition != null)
        {
          if (consumerPromotionSettlement != null)
          { 
            ConsumerPromotionDocumentVerificationMode objectQuantitySettlementDocumentVerificationMode = 
              consumerPromotionDocumentLinkDefinition.getObjectQuantitySettlementDocumentVerificationMode();
      
            if (objectQuantitySettlementDocumentVerificationMode != null)
            {
              // Warning yields a warning validator, Lock an error validator and any other mode
              // one of type Ok. All carry a placeholder message that is replaced during
              // validation.
              switch (objectQuantitySettlementDocumentVerificationMode)
              {
                case Warning:
                  
                  this._settledObjectsQuantityValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Warning,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
                  
                  break;
                case Lock:
                  
                  this._settledObjectsQuantityValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Error,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
                  
                  break;
                default:
                  
                  this._settledObjectsQuantityValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Ok,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
              }
            }
            
          }
          
          // Switching off the filter list and turning on the place check makes the validator run
          // only at the step chosen below.
          if (consumerPromotionDocumentLinkDefinition != null && 
              this._settledObjectsQuantityValidatorDefinition != null)
          {
            this._settledObjectsQuantityValidatorDefinition.setFilterList(false);
            this._settledObjectsQuantityValidatorDefinition.setCheckValidationPlace(true);
            
            Integer verificationMomentId = consumerPromotionDocumentLinkDefinition.getDocumentVerificationMomentId();
            
            // Verification moments 0 and 2 run on the header step, and every other moment id runs
            // on the lines step.
            switch (verificationMomentId)
            {
              case 0 :
              case 2 :
                
                validatorValidationPlace = ValidatorValidationPlace.DocumentHeaderStep;
                
                break;
              default:
                
                validatorValidationPlace = ValidatorValidationPlace.LinesStep;
            }
            
            this._settledObjectsQuantityValidatorDefinition.setValidationPlace(validatorValidationPlace);
          }
        }
      }
    }
    
    // This is applied on every call, also to a cached instance, so a validator set to global
    // elsewhere is reset to non-global each time it is fetched.
    if (this._settledObjectsQuantityValidatorDefinition != null)
    {
      this._settledObjectsQuantityValidatorDefinition.setGlobal(false);
    }
    
    return this._settledObjectsQuantityValidatorDefinition;
  }

  /**
   * Walidator rozliczanych obiektów promocji konsumenckiej
   * @return walidator
   * @throws Exception
   */
  public ValidatorDefinition getObjectSettlementValidatorDefinition() throws Exception
  {
  ValidatorValidationPlace validatorValidationPlace;

    // The same lazy construction and caching rules as the quantity validator apply here, but the
    // type comes from the object verification mode of the link definition.
    if (this._settledObjectsValidatorDefinition == null)
    {
      
      ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
      
      if (consumerPromotionSettlement != null)
      {
        ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition = 
          consumerPromotionSettlement.getLinkDefinition();
      
        if (consumerPromotionDocumentLinkDefinition != null)
        {
          if (consumerPromotionSettlement != null)
          {
            ConsumerPromotionDocumentVerificationMode objectDocumentVerificationMode = 
              consumerPromotionDocumentLinkDefinition.getObjectDocumentVerificationMode();
      
            if (objectDocumentVerificationMode != null)
            {
              switch (objectDocumentVerificationMode)
              {
                case Warning:
                  
                  this._settledObjectsValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Warning,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
                  
                  break;
                case Lock:
                  
                  this._settledObjectsValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Error,
                        true,
                        Document.ObjectSettlementFilterText,
                        "Ustawiane przy walidacji", 0);
                  
                  break;
                default:
                  
                  this._settledObjectsValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Ok,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
              }
            }
          }
          
          if (consumerPromotionDocumentLinkDefinition != null && 
              this._settledObjectsValidatorDefinition != null)
          {
            this._settledObjectsValidatorDefinition.setFilterList(false);
            this._settledObjectsValidatorDefinition.setCheckValidationPlace(true);
      
            Integer verificationMomentId = consumerPromotionDocumentLinkDefinition.getDocumentVerificationMomentId();
            
            switch (verificationMomentId)
            {
              case 0 :
              case 2 :
                
                validatorValidationPlace = ValidatorValidationPlace.DocumentHeaderStep;
                
                break;
              default:
                
                validatorValidationPlace = ValidatorValidationPlace.LinesStep;
            }

            this._settledObjectsValidatorDefinition.setValidationPlace(validatorValidationPlace);
          }
        }
      }
    }
    
    // Reset to non-global on every call, including for a cached instance.
    if (this._settledObjectsValidatorDefinition != null)
    {
      this._settledObjectsValidatorDefinition.setGlobal(false);
    }
    
    return this._settledObjectsValidatorDefinition;
  }
  
  public OnChooseBudgetType getOnChooseBudgetType()
  {
    return this._onChooseBudgetType;
  }
  
  public void setOnChooseBudgetType(OnChooseBudgetType onChooseBudgetType)
  {
    this._onChooseBudgetType = onChooseBudgetType;
  }
  
  /**
   *  Metoda zwraca łaczną wartość listy cech one of many w formacie
   *  <Identyfikator cechy one of many>|<Identyfikator wartości cechy one of many>,
   *  kolejne pary rozdzielone znakiem #
   */
  public String getOneOfManyFeaturesConcatenation() throws Exception
  {
    StringBuilder strBuild = new StringBuilder();
    
    Map<Integer, AttributeOneOfManyValue> attributeOneOfManyValueMap = this.getOneOfManyAttributes();
    
    Integer attributeEntryId;
    
    // Pairs follow the map's value iteration order, and attributes without a selected entry are
    // skipped. Example: attribute 5 with entry 17 and attribute 8 with entry 2 give "5|17#8|2".
    // With no selected entries the result is an empty string.
    for (AttributeOneOfManyValue attributeOneOfManyValue : attributeOneOfManyValueMap.values())
    {
      attributeEntryId = attributeOneOfManyValue.getAttributeEntryId();
      
      if (attributeEntryId != null)
      {
        // The separator goes before every pair except the first, so the result never starts or
        // ends with "#".
        if (strBuild.length() > 0)
        {
          strBuild.append("#");
        }
        
        strBuild.append(attributeOneOfManyValue.getAttributeId());  
        strBuild.append("|");
        strBuild.append(attributeEntryId);    
      }
    }
    
    
    return strBuild.toString();
  }
  
  /**
   * Metoda zwraca identyfikator strony właściciela dokumentu
   * @return Identyfikator strony właściciela dokumentu
   */
  public Integer getOwnerPartySummaryId()
  {
    return this._ownerPartySummaryId;
  }
  
  /**
   * Metoda ustawia identyfikator strony właściciela dokumentu
   * @param partySummaryId Identyfikator strony właściciela dokumentu
   * @throws Exception
   */
  public void setOwnerPartySummaryId(Integer partySummaryId) throws Exception
  {
    // The field is set first because both the change notification and the role collection update
    // receive the new value. The document is marked modified between them.
    this._ownerPartySummaryId = partySummaryId;
    this.onPropertyChange("OwnerPartySummaryId", this._ownerPartySummaryId);
    this.modified();
    this.putPartyRoleInDocumentRoleCollection(DocumentRoleType.User, this._ownerPartySummaryId);
  }

  /**
   * Metoda zwraca identyfikator roli strony dokumentu o wybranym  typie roli
   * @param documentRoleType typ roli strony dokumentu
   * @return Identyfikator roli strony dokumentu
   */
  public Integer getPartyRoleId(DocumentRoleType documentRoleType)
  {
    Integer partyRoleId = null;

    // Other role types yield null here. Unlike getPartyRoleIdByDocumentRoleType, this reads
    // through the getters and has no fallback to the document's party summaries.
    switch (documentRoleType)
    {
      case User:
        
        partyRoleId = this.getOwnerPartySummaryId();
        
      break;
      case Customer:
        
        partyRoleId = this.getClientPartySummaryId();
        
        break;
      case Supplier:
        partyRoleId = this.getSupplierPartySummaryId();
        
        break;
      case Creator:
        partyRoleId = this.getCreatorPartySummaryId();
        
        break;
      default:
      break;
    }

    return partyRoleId;
  }
  
  /**
   * Metoda zwraca id roli strony dokumentu dla przekazanego typu roli DocumentRoleType.
   * @param documentRoleTypeId Id typu roli
   * @return Identyfikator roli strony dokumentu
   */
  public Integer getPartyRoleIdByDocumentRoleType(Integer documentRoleTypeId)
  {
    Integer partyRoleId = null;
    DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);

    switch (documentRoleType)
    {
      case User:
        partyRoleId = this._ownerPartySummaryId;
        
        break;
      case Customer:
        partyRoleId = this._clientPartySummaryId;
        
        break;
      case Supplier:
        partyRoleId = this._supplierPartySummaryId;
        
        break;   
      case Creator:
        partyRoleId = this._creatorPartySummaryId;

        break;
        
      // Any role type other than the four header roles is looked up among the document's party
      // summaries, giving null when no summary exists for it.
      default:
        
        DocumentPartySummary sourceDocumentPartySummary = this.findDocumentPartySummary(documentRoleTypeId); 
        partyRoleId = (sourceDocumentPartySummary == null ? null : sourceDocumentPartySummary.getPartyRoleId());
      
        break;
    }

    return partyRoleId;
  }

  public PartyRoleRepository getPartyRoleRepository() throws Exception
  {
    // Created lazily with a null argument and then kept for the life of the document.
    if (this._partyRoleRepository == null)
    {
      this._partyRoleRepository = new PartyRoleRepository(null);
    }

    return this._partyRoleRepository;
  }

  @Override
  public PhotoHistoryContext getPhotoHistoryContext(AttributeValue attributeValue) throws Exception
  {
    // Uses the attribute value's own entity and element ids, whereas the Integer overload uses
    // this document's entity id and document id.
    PhotoHistoryContext result = new PhotoHistoryContext(
      Integer.valueOf(attributeValue.getEntityId()),
      Integer.valueOf(attributeValue.getEntityElementId()),
      attributeValue.getAttributeId(),
      Integer.valueOf(PhotoHistoryContextType.Document.getValue()), _documentDefinitionId,
      this._clientPartySummaryId, true, this._clientPartySummaryId, this.getClientSummaryShortName());

    return result;
  }

  public PhotoHistoryContext getPhotoHistoryContext(Integer attributeId)
    throws Exception
  {
    PhotoHistoryContext result = new PhotoHistoryContext(
      this.getEntity().getId(),
      this._documentId,
      attributeId,
      PhotoHistoryContextType.Document.getValue(), _documentDefinitionId,
      this._clientPartySummaryId, true, this._clientPartySummaryId, this.getClientSummaryShortName());

    return result;
  }
  
  /**
   * Metoda zwraca datę planowanej wysyłki
   * @return data planowanej wysyłki
   */
  public Date getPlannedDispatchDate()
  {
    return this._plannedDispatchDate;
  }
  
  /**
   * Metoda ustawia datę planowanej wysyłki
   * @param plannedDispatchDate Data planowanej wysyłki
   * @throws Exception
   */
  public void setPlannedDispatchDate(Date plannedDispatchDate) throws Exception
  {
    this._plannedDispatchDate = plannedDispatchDate;
    this.onPropertyChange("PlannedDispatchDate", this._plannedDispatchDate);
    this.modified();
  }
  
  /**
   * Metoda zwraca sposób wyliczania podsumowań pozycji w dokumencie.
   */
  public int getPositionsSummaryMode()
  {
    // Always 0 in this class.
    return 0;
  }

  public List<Integer> getPositionsSupplierList(boolean changeDocumentSupplier) throws Exception
  {
    boolean nullSupplierPartySummary = false;
    Integer supplierPartyRoleId;

    // The same list instance is cleared and refilled on each call, so a list returned earlier
    // changes with every later call.
    if (this._positionsSupplierList == null)
    {
      this._positionsSupplierList = new ArrayList<Integer>();
    }
    else
    {
      this._positionsSupplierList.clear();
    }

    List<? extends DocumentLine> documentLines = this.getDocumentLines();

    for (DocumentLine documentLine : documentLines)
    {
      if (documentLine.isLineUndeleted(true) == true)
      {
        supplierPartyRoleId = documentLine.getSupplierPartyRoleId();

        // Lines without a supplier are recorded once as -1, and this also blocks the header
        // supplier change below.
        if (supplierPartyRoleId == null)
        {
          nullSupplierPartySummary = true;
          supplierPartyRoleId = -1;
        }

        // Distinct suppliers in order of first appearance among undeleted lines. Example: lines
        // with suppliers 12, null, 12 give [12, -1].
        if (this._positionsSupplierList.contains(supplierPartyRoleId) == false)
        {
          this._positionsSupplierList.add(supplierPartyRoleId);
        }
      }
    }

    // Zmiana nagłówka jest na żądanie, ma tylko wtedy zachodzić, kiedy są ustawione pozycję z jednym Dostawca, który jest rożny od głownego.
    if (changeDocumentSupplier == true)
    {
      // The header supplier changes only when every undeleted line has the same non-null supplier
      // and it differs from the current one. Example: [12] with header 7 or null sets 12, while
      // [12, -1] or [12, 15] leaves the header as it is. With no undeleted lines the list is empty
      // and nothing changes.
      if ((nullSupplierPartySummary == false) &&
        (this._positionsSupplierList.size() == 1))
      {
        supplierPartyRoleId = this._positionsSupplierList.get(0);

        if ((this._supplierPartySummaryId == null) || 
            (supplierPartyRoleId.compareTo(this._supplierPartySummaryId) != 0))
        {
          this.setSupplierPartySummaryId(supplierPartyRoleId);
        }
      }
    }

    return this._positionsSupplierList;
  }

  /**
   * Metoda zwraca id poprzedniego statusu dokumentu
   * @return id poprzedniego statusu dokumentu
   */
  public Integer getPreviousStatusId()
  {
    return this._prevStatusId;
  }
  
  /**
   * Zwraca wcześniejszą wartość parametru _supplierPartySummaryId
   * @return Wcześniejsza wartość pola _supplierPartySummaryId
   */
  public Integer getPreviousSupplierPartySummaryId()
  {
    return this._previousSupplierPartySummaryId;
  }
  
  /**
   * Metoda zwraca zbiór definicji cennika.
   * @return Metoda zwraca zbiór definicji cennika.
   * @throws Exception 
   */
  public PriceListCollection getPriceListCollection(Document document)
    throws Exception
  {
    // The load runs for the passed document, but the result is read from this document's map keyed
    // by definition id. It is null if nothing is stored for that id.
    this.loadAvailablePriceListCollection(document);

    Integer documentDefinitionId = document.getDocumentDefinitionId();

    return _priceListCollectionMap.get(documentDefinitionId);
  }

  /**
   * Metoda zwraca zbiór definicji cennika klasy reprezentowanej przez obiekt dokumentu
   * @param documentDefinitionId Definicja klasy
   * @return Zbiór definicji cennika
   * @throws Exception
   */
  public PriceListCollection getPriceListCollection(Integer documentDefinitionId) throws Exception
  {
    // Loads for this document under the given definition id, which may differ from this document's
    // own definition.
    this.loadAvailablePriceListCollection(this, documentDefinitionId);

    return _priceListCollectionMap.get(documentDefinitionId);
  }

  /**
   * Metoda zwraca zbiór definicji cennika klasy reprezentowanej przez obiekt dokumentu
   * @return Zbiór definicji cennika
   * @throws Exception
   */
  public PriceListCollection getPriceListCollection() throws Exception
  {
    return this.getPriceListCollection(this);
  }

  /**
   * Metoda zwraca obiekt PriceListRepository
   * @return obiekt PriceListRepository
   * @throws Exception 
   */
  public PriceListRepository getPriceListRepository() throws Exception
  {
    if (this._priceListRepository == null)
    {
      this._priceListRepository = new PriceListRepository();
    }

    return this._priceListRepository;
  }

  /**
   * Zwraca parametry budzetu dla produktów, dla budżetu z podanym Id.
   * @param budgetTypeId Id budżetu
   * @return Parametry budzetu dla produktów, dla budżetu z podanym id, lub null.
   * @throws Exception
   */
  public BudgetType getProductBudgetMinUseDefinitionForBudgetType(Integer budgetTypeId)
    throws Exception
  {
    BudgetType bestBudgetType = null;
    
    // Null when the document does not use budgets or has no budget types.
    if (this.usesBudgets() == false)
    {
      return bestBudgetType;
    }
    
    
    if (_budgetTypes == null || _budgetTypes.isEmpty())
    {
      return bestBudgetType;
    }
    
    Integer budgetUseDefinitionId;

    for (BudgetType b : _budgetTypes)
    {
      if (b.getBudgetTypeId().equals(budgetTypeId) && b.isAnyProductDimension() == true)
      {
        budgetUseDefinitionId = b.getBudgetUseDefinitionId();

        // Among types with the requested id and a product dimension, the one with the smallest
        // budget use definition id wins, and on ties the first one stays. Example: use definitions
        // 7, 3 and 5 select the type with 3.
        if ((bestBudgetType == null) || (bestBudgetType.getBudgetUseDefinitionId().compareTo(budgetUseDefinitionId) == 1))
        {
          bestBudgetType = b;
        }
      }
    }

    return bestBudgetType;
  }

  public Integer getProductCatalogId()
  {
    return this._productCatalogId;
  }

  public void setProductCatalogId(Integer productCatalogId) throws Exception
  {
    // Attribute behaviour is refreshed only after the value is stored and the change recorded.
    this._productCatalogId = productCatalogId;
    this.onPropertyChange("ProductCatalogId", this._productCatalogId);
    this.modified();
    this.refreshAttributesBehavior();
  }

  public Map<BudgetType, Map<Integer, List<Integer>>> getProductCategoristaionByBudgetType()
  {
    return this._productCategorisationByBudgetType;
  }

  @Override
  public String getProductDimensionElementName(BudgetDimensionElementType budgetDimensionElementType, Integer productEntityElementId, Integer entityElementId)
    throws Exception
  {
    String productDimensionElementName;
    
    switch (budgetDimensionElementType)
    {
      // These four element types resolve to a product name from entityElementId, and the next one
      // to an attribute entry name. Every other type gives null.
      case ProductType:
      case SalesPromotionGifts:
      case SalesPromotionFreebies:
      case SalesPromotionProducts:
        productDimensionElementName = this.getProductName(entityElementId);
  
        break;
      case ProductTypeCategory:
        productDimensionElementName = this.getAttributeEntryName(entityElementId);
  
        break;
      default:
        productDimensionElementName = null;
    }
    
    return productDimensionElementName;
  }

  /**
   * Repozytorium produktu.
   * @return Repozytorium produktu.
   */
  public ProductRepository getProductRepository()
  {
    if (this._productRepository == null)
    {
      // A failed lookup is printed and swallowed, leaving null, and the next call tries again.
      try
      {
        this._productRepository = (ProductRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
    return this._productRepository;
  }

  /**
   * Zwraca informację co zrobić z produktem - czy produkt należy ująć w transakcji czy nie.
   * @return Akcja do wykonania.
   */
  public ProductScopeAction getProductScopeAction()
  {
    // Computed once while a scope list is set, and null while the list is null.
    // setProductScopeList does not clear the cached action, so setProductScopeAction(null) is
    // needed to have it computed again.
    if (this._productScopeAction == null && this._productScopeList != null)
    {
      this._productScopeAction = ProductScopeAction.NoAction;

      for (ProductScope productScope : this._productScopeList)
      {
        // Once ProductShouldBeAdded has been chosen, the remaining scopes are not examined.
        if (this._productScopeAction.equals(ProductScopeAction.ProductShouldBeAdded) == true)
        {
          break;
        }

        ProductScopeAction nextLevelProductScopeAction = productScope.getProductScopeAction();

        if (nextLevelProductScopeAction.equals(ProductScopeAction.NoAction) == false)
        {
          // NoAction results are ignored, and among the others the one with the lowest numeric
          // value is kept. Example: scope actions valued 3 and then 2 leave the action valued 2.
          if (this._productScopeAction.equals(ProductScopeAction.NoAction) ||
            nextLevelProductScopeAction.getValue() < this._productScopeAction.getValue())
          {
            this._productScopeAction = nextLevelProductScopeAction;
          }
        }
      }
    }
    return this._productScopeAction;
  }

  public void setProductScopeAction(ProductScopeAction productScopeAction)
  {
    this._productScopeAction = productScopeAction;
  }

  public Integer getProductScopeActionId()
  {
    ProductScopeAction productScopeAction = this.getProductScopeAction();
    
    // Null when no action is set and none can be computed because the scope list is null.
    return productScopeAction == null ? null : productScopeAction.getValue();
  }
  
  public void setProductScopeActionId(Integer productScopeActionId)
  {
    this._productScopeAction = ProductScopeAction.getType(productScopeActionId);
  }
  
  public ProductScopeCategoryManager getProductScopeCategoryManager()
  {
    return _productScopeCategoryManager;
  }
  
  public void setProductScopeCategoryManager(ProductScopeCategoryManager productScopeCategoryManager)
  {
    this._productScopeCategoryManager = productScopeCategoryManager;
  }
  
  /**
   * Metoda zwraca mapę obszarów dla wszystkich produktów wyznaczone przez zakresy produktowe w dokumencie
   * @return Mapa: identyfikator produktu - lista identyfikatorów zakresów produktowych, w których występuje
   * @throws Exception 
   */
  public HashMap<Integer, List<Integer>> getProductScopeIdsMap() throws Exception
  {
    HashMap<Integer, List<Integer>> retValue = new HashMap<Integer, List<Integer>>();

    // Scopes are determined first, so the map is built from a freshly determined scope list.
    this.determineProductScope();

    List<ProductScope> productScopes = this.getProductScopeList();
    
    // With no scopes the result is an empty map, never null.
    if (productScopes == null)
    {
      return retValue;
    }
    
    List<ProductScopeLineElement> linesElements;
    
    Integer productId;
    List<Integer> productScopeIdsList;

    for (ProductScope productScope : productScopes)
    {
      linesElements = productScope.getProductsInScopeList();

      // A product in several scopes gets one id per scope, in scope list order, and a scope
      // listing the same product twice adds its id twice. Example: product 40 in scopes 1 and 3
      // maps to [1, 3].
      for (ProductScopeLineElement lineElement : linesElements)
      {
        productId = lineElement.getProductId();

        productScopeIdsList = retValue.get(productId);

        if (productScopeIdsList == null)
        {
          productScopeIdsList = new ArrayList<Integer>();

          retValue.put(productId, productScopeIdsList);
        }

        productScopeIdsList.add(productScope.getProductScopeId());
      }
    }

    return retValue;
  }

  /**
   * Zwraca zakresy produktowe używane w dokumencie.
   * @return Zakresy produktowe używane w dokumencie.
   */
  public List<ProductScope> getProductScopeList()
  {
    return _productScopeList;
  }

  /**
   * Ustawia zakresy produktowe używane w dokumencie.
   * @param productScopes Zakresy produktowe
   */
  public void setProductScopeList(List<ProductScope> productScopes)
  {
    this._productScopeList = productScopes;

    // The map keyed by id pairs is emptied on every replacement of the scope list, even when the
    // same list is passed again.
    this._scopeTypeForPromotionTypeList.clear();
  }

  public ProductScopeRepository getProductScopeRepository() throws Exception
  {
    return (ProductScopeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScope.getEntity());
  }

  /**
   * Zwraca flagę _productScopeSummaryHasBusinessCommand
   * @return Wartość flagi _productScopeSummaryHasBusinessCommand
   */
  public boolean getProductScopeSummaryHasBusinessCommand()
  {
    return this._productScopeSummaryHasBusinessCommand;
  }
  
  /**
   * Ustawia flagę _productScopeSummaryHasBusinessCommand
   */
  public void setProductScopeSummaryHasBusinessCommand(boolean hasBusinessCommand)
  {
    this._productScopeSummaryHasBusinessCommand = hasBusinessCommand;
  }
  
  public ProductScopeTypeRepository getProductScopeTypeRepository() throws Exception
  {
    return (ProductScopeTypeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScopeType.getEntity());    
  }

  /**
   * Metoda zwraca obiekt ProductScope z drzewa kategorii produktowych, dla którego podane jest ProductScopeTypeId
   * @param productScopeTypeId Id typu zakresu produktowego, który reprezentuje daną kategorię
   * @return Obiekt ProductScope z drzewa kategorii produktowych
   */
  public ProductScope getProductScopeWithCategory(Integer productScopeTypeId)
  {
    ProductScope retValue = null;
    
    boolean canFind = false;
    
    // Returns null when no scopes with categories are set.
    if (this._productScopeWithCategoryList == null)
    {
      return retValue;
    }
    
    Integer tmpProductScopeTypeId;
    
    // The first scope whose type id equals the argument is returned. A null argument never
    // matches, so the result is then null.
    for (ProductScope productScope : this._productScopeWithCategoryList)
    {
      if (canFind == true)
      {
        break;
      }
          
      tmpProductScopeTypeId = productScope.getProductScopeTypeId(); 
                 
      if (tmpProductScopeTypeId.equals(productScopeTypeId))
      {
        retValue = productScope;
        canFind = true;
      }
    }
    
    return retValue;
  }

  /**
   * Zwraca zakresy produktowe używane w dokumencie, które zawierają drzewo kategorii produktowych
   * @return Zakresy produktowe używane w dokumencie, które zawierają drzewo kategorii produktowych
   */
  public List<ProductScope> getProductScopeWithCategoryList()
  {
    return this._productScopeWithCategoryList;
  }

  /**
   * Ustawia zakresy produktowe używane w dokumencie, które zawierają drzewo kategorii produktowych
   * @param productScopeWithCategoryList Zakresy produktowe z drzewem kategorii
   */
  public void setProductScopeWithCategoryList(List<ProductScope> productScopeWithCategoryList)
  {
    this._productScopeWithCategoryList = productScopeWithCategoryList;
  }

	//endregion

	//region Properties

	public ProductUnitRepository getProductUnitRepository()
	{
		// The repository is created lazily on first access and reused afterwards.
		if (_productUnitRepository == null)
		{
			_productUnitRepository = new ProductUnitRepository();
		}

		return _productUnitRepository;
	}

	public Map<Integer, Pair<Boolean, BigDecimal>> getProductWithDefaultValueCollection()
	{
		return _productWithDefaultValueCollection;
	}

	public ProductScope getProductscope(Integer productScopeTypeId)
	{
		boolean isFound = false;
		ProductScope productScope = null;

		if (_productScopeList != null)
		{
			// The first scope whose type id matches wins. Later matches are skipped by isFound,
			// though the loop still visits every element. Each scope must have a non-null type id,
			// and the result is null when the list is null or nothing matches.
			for (ProductScope searchProductScope : _productScopeList)
			{
				if (!isFound)
				{
					Integer tmpProductScopeTypeId = searchProductScope.getProductScopeTypeId();

					if (tmpProductScopeTypeId.equals(productScopeTypeId))
					{
						productScope = searchProductScope;
						isFound = true;
					}
				}
			}
		}
		return productScope;
	}

	public BigDecimal getPseudoQuantity()
	{
		return getAllLinesPseudoquantity();
	}

	public String getQrCodePattern()
	{
		return _qrCodePattern;
	}

	public void setQrCodePattern(String qrCodePattern)
	{
		_qrCodePattern = qrCodePattern;
	}

	public Integer getRelatedAvailabilityDocumentId()
	{
		return _relatedAvailabilityDocumentId;
	}

	public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId) throws Exception
	{
		_relatedAvailabilityDocumentId = relatedAvailabilityDocumentId;
		onPropertyChange("RelatedAvailabilityDocumentId", _relatedAvailabilityDocumentId);
		modified();
	}

	public DocumentDefinition getRelatedBasicDocumentDefinition() throws Exception
	{
		// The definition is loaded lazily on first access and only when an id is set. Without an
		// id, null is returned.
		if (_relatedBasicDocumentDefinition == null && _relatedBasicDocumentDefinitionId != null)
		{
			_relatedBasicDocumentDefinition = DocumentDefinition.find(_relatedBasicDocumentDefinitionId);
		}

		return _relatedBasicDocumentDefinition;
	}

	public Integer getRelatedBasicDocumentDefinitionId()
	{
		return _relatedBasicDocumentDefinitionId;
	}

	public void setRelatedBasicDocumentDefinitionId(Integer relatedBasicDocumentDefinitionId)
	{
		// Only the id is stored. A definition already loaded by the getter is kept until the field
		// is reset elsewhere.
		_relatedBasicDocumentDefinitionId = relatedBasicDocumentDefinitionId;
	}

	public Integer getRelatedBasicDocumentId()
	{
		return _relatedBasicDocumentId;
	}

	public void setRelatedBasicDocumentId(Integer relatedBasicDocumentId)
	{
		_relatedBasicDocumentId = relatedBasicDocumentId;
	}

	public InventoryDocumentActionType getRelatedInventoryDocumentActionType()
	{
		return _relatedInventoryDocumentActionType;
	}

	public void setRelatedInventoryDocumentActionType(InventoryDocumentActionType relatedInventoryDocumentActionType)
	{
		_relatedInventoryDocumentActionType = relatedInventoryDocumentActionType;
	}

	public Integer getRelatedInventoryDocumentCommunicationTaskId()
	{
		return _relatedInventoryDocumentCommunicationTaskId;
	}

	public void setRelatedInventoryDocumentCommunicationTaskId(Integer relatedInventoryDocumentCommunicationTaskId)
	{
		_relatedInventoryDocumentCommunicationTaskId = relatedInventoryDocumentCommunicationTaskId;
	}

	public Integer getRelatedInventoryDocumentId()
	{
		return _relatedInventoryDocumentId;
	}

	public void setRelatedInventoryDocumentId(Integer relatedInventoryDocumentId) throws Exception
	{
		_relatedInventoryDocumentId = relatedInventoryDocumentId;
		modified();
	}

	public Integer getRelatedInventoryEntityElementId()
	{
		return _relatedInventoryEntityElementId;
	}

	public void setRelatedInventoryEntityElementId(Integer relatedInventoryEntityElementId) throws Exception
	{
		// This setter raises a property change but does not mark the document modified.
		// setRelatedInventoryDocumentId does the reverse.
		_relatedInventoryEntityElementId = relatedInventoryEntityElementId;
		onPropertyChange("RelatedInventoryEntityElementId", _relatedInventoryEntityElementId);
	}

	public Integer getRelatedInventoryEntityId()
	{
		return _relatedInventoryEntityId;
	}

	public void setRelatedInventoryEntityId(Integer relatedInventoryEntityId)
	{
		_relatedInventoryEntityId = relatedInventoryEntityId;
	}

	public InventoryType getRelatedInventoryType()
	{
		return _relatedInventoryType;
	}

	public void setRelatedInventoryType(InventoryType relatedInventoryType)
	{
		_relatedInventoryType = relatedInventoryType;
	}

	public InventoryDocumentActionType getRelatedValueInventoryDocumentActionType()
	{
		return _relatedValueInventoryDocumentActionType;
	}

	public void setRelatedValueInventoryDocumentActionType(InventoryDocumentActionType relatedValueInventoryDocumentActionType)
	{
		_relatedValueInventoryDocumentActionType = relatedValueInventoryDocumentActionType;
	}

	public Integer getRelatedValueInventoryDocumentCommunicationTaskId()
	{
		return _relatedValueInventoryDocumentCommunicationTaskId;
	}

	public void setRelatedValueInventoryDocumentCommunicationTaskId(Integer relatedValueInventoryDocumentCommunicationTaskId)
	{
		_relatedValueInventoryDocumentCommunicationTaskId = relatedValueInventoryDocumentCommunicationTaskId;
	}

	public Integer getRelatedValueInventoryDocumentId()
	{
		return _relatedValueInventoryDocumentId;
	}

	public void setRelatedValueInventoryDocumentId(Integer relatedValueInventoryDocumentId) throws Exception
	{
		_relatedValueInventoryDocumentId = relatedValueInventoryDocumentId;
		modified();
	}

	public Integer getRelatedValueInventoryEntityElementId()
	{
		return _relatedValueInventoryEntityElementId;
	}

	public void setRelatedValueInventoryEntityElementId(Integer relatedValueInventoryEntityElementId) throws Exception
	{
		_relatedValueInventoryEntityElementId = relatedValueInventoryEntityElementId;
		onPropertyChange("RelatedValueInventoryEntityElementId", _relatedValueInventoryEntityElementId);
	}

	public Integer getRelatedValueInventoryEntityId()
	{
		return _relatedValueInventoryEntityId;
	}

	public void setRelatedValueInventoryEntityId(Integer relatedValueInventoryEntityId)
	{
		_relatedValueInventoryEntityId = relatedValueInventoryEntityId;
	}

	public InventoryType getRelatedValueInventoryType()
	{
		return _relatedValueInventoryType;
	}

	public void setRelatedValueInventoryType(InventoryType relatedValueInventoryType)
	{
		_relatedValueInventoryType = relatedValueInventoryType;
	}

	/**
	 * Pobiera dokument powiązany dokumentem bazowym
	 */
	public Document getReleatedDocument()
	{
		// Returns null at this level.
		return null;
	}

	public String getRemarks()
	{
		return _remarks;
	}

	public void setRemarks(String remarks) throws Exception
	{
		_remarks = remarks;
		onPropertyChange("Remarks", _remarks);
		modified();
	}

	public Integer getReturnFocusAftertextFilterClear() throws Exception
	{
		AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

		// Parametr 296: powrót fokusu po wyczyszczeniu filtra tekstowego
		IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
				296, _documentDefinitionId, null);

		if (appParameterValue != null && appParameterValue.hasValue())
		{
			return appParameterValue.getValueAsInt();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Pobiera instancje rabatu, na podstawie którego naliczony został rabat
	 */
	public SalesPromotion getSalesPromotion() throws Exception
	{
		// Returns null at this level.
		return null;
	}

	/**
	 * Pobiera instancje definicji rabatu, na podstawie którego naliczony został rabat
	 */
	public SalesPromotionDefinition getSalesPromotionDefinition() throws Exception
	{
		return null;
	}

	/**
	 * Pobiera nazwę elementu rejestru powiązanego z danym rabatem, na który naliczony jest rabat
	 * @param salesPromotionBudgetDimensionElementType Typ rejestru
	 * @param salesPromotionEntityElementId Id elementu rejestru
	 * @return Nazwa elementu rejestru
	 */
	@Override
	public String getSalesPromotionDimensionElementName(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId) throws Exception
	{
		return null;
	}

	public SalesPromotionRepository getSalesPromotionRepository() throws Exception
	{
		if (_salesPromotionRepository == null)
		{
			// The repository is created lazily with a null argument and reused for the life of
			// this document.
			_salesPromotionRepository = new SalesPromotionRepository(null);
		}

		return _salesPromotionRepository;
	}

	public Integer getSalesTaxPolicyId()
	{
		return _salesTaxPolicyId;
	}

	public void setSalesTaxPolicyId(Integer salesTaxPolicyId) throws Exception
	{
		_salesTaxPolicyId = salesTaxPolicyId;
		onPropertyChange("SalesTaxPolicyId", _salesTaxPolicyId);
		modified();
	}

	public Map<android.util.Pair<Integer, Integer>, Boolean> getScopeTypeForPromotionTypeList()
	{
		return _scopeTypeForPromotionTypeList;
	}

	public List<ProductScope> getScopesByRoleType(Integer roleTypeId)
	{
		List<ProductScope> productScopesByRoleType = new ArrayList<ProductScope>();

		// A new list is always returned, empty when there are no scopes or no match. Each scope
		// must have a type with a non-null role type id.
		if (_productScopeList != null && !_productScopeList.isEmpty())
		{
			for (ProductScope productScope : _productScopeList)
			{
				ProductScopeType productScopeType = productScope.getProductScopeType();
				Integer productScopeTypeRoleId = productScopeType.getDocumentRoleTypeId();

				if (productScopeTypeRoleId.equals(roleTypeId))
				{
					productScopesByRoleType.add(productScope);
				}
			}
		}
		else
		{
			return productScopesByRoleType;
		}

		return productScopesByRoleType;
	}

	public List<ProductScope> getScopesToDelete()
	{
		return _scopesToDelete;
	}

	public void setScopesToDelete(List<ProductScope> scopesToDelete)
	{
		// Scopes are appended, never replaced, so repeated calls accumulate entries and duplicates
		// are kept. A null argument is ignored.
		if (scopesToDelete != null)
		{
			_scopesToDelete.addAll(scopesToDelete);
		}
	}

	public Integer getSelectedBudgetId()
	{
		return _selectedBudgetId;
	}

	public void setSelectedBudgetId(Integer selectedBudgetId) throws Exception
	{
		_selectedBudgetId = selectedBudgetId;
		onPropertyChange("SelectedBudgetId", _selectedBudgetId);
		modified();
	}

	/*
	Zwraca, ustawiona wartosc stanu z budzetu (informacja zarzadcza)
	 */
	public BigDecimal getSelectedBudgetStateInPseudoValuesForProduct(Integer productId, DataRow productsDataRow) throws Exception
	{
		// The state is recalculated on every call, once per product row. Callers iterating many
		// rows pay this cost for each row.
		calculateSelectedBudgetStateInPseudoValues();
		BigDecimal selectedBudgetStateInPseudoValuesForProduct = null;

		// For ProductTypeCategory budgets the state is keyed by an attribute id read from the row
		// column named by the mapping, not by productId. A missing mapping, column value or map
		// entry yields null.
		if (_selectedBudgetStateDimensionElementType != null && _selectedBudgetStateDimensionElementType.equals(BudgetDimensionElementType.ProductTypeCategory))
		{
			if (_selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping != null)
			{
				Integer attributeId = productsDataRow.getValueAsInt(_selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping);

				if (_attributeEntryWithBudget != null && attributeId != null)
				{
					selectedBudgetStateInPseudoValuesForProduct = _attributeEntryWithBudget.get(attributeId);
				}
			}
		}
		else
		{
			if (_selectedBudgetStateInPseudoValues != null)
			{
				selectedBudgetStateInPseudoValuesForProduct = _selectedBudgetStateInPseudoValues.get(productId);
			}
		}

		return selectedBudgetStateInPseudoValuesForProduct;
	}

	public Integer getSelectedBudgetUseDefinitionId()
	{
		return _selectedBudgetUseDefinitionId;
	}

	public void setSelectedBudgetUseDefinitionId(Integer budgetUseDefinitionId) throws Exception
	{
		// The change must be computed before the field is overwritten. Setting the same id again
		// skips loadOriginalBudget but still clears the cached state and reloads the selected
		// budget.
		boolean isBudgetTypeChanged = !Binding.objectsEqual(_selectedBudgetUseDefinitionId, budgetUseDefinitionId);

		_selectedBudgetUseDefinitionId = budgetUseDefinitionId;

		if (isBudgetTypeChanged)
		{
			loadOriginalBudget();
		}

		// The cached per-product state is dropped before the reload, so the next state lookup
		// works from the newly selected budget use definition.
		_selectedBudgetStateInPseudoValues = null;

		reloadSelectedBudget(_selectedBudgetUseDefinitionId);
		onPropertyChange("SelectedBudgetUseDefinitionId", _selectedBudgetUseDefinitionId);
		modified();
	}

	public String getSelectedBudgetUseDefinitionName() throws Exception
	{
		// The flag is true only for the duration of this lookup. This document is passed to the
		// service, which can observe it while the call runs.
		_needReloadAllBudgetTypes = true;
		String selectedBudgetTypeName = _budgetTypeService.getBudgetTypeName(_selectedBudgetUseDefinitionId, this);
		_needReloadAllBudgetTypes = false;

		return selectedBudgetTypeName;
	}

	public Integer getSelectedBudgetValueEditionVisibilityParamValue() throws Exception
	{
		// The parameter is cached only when it has a value. An unset parameter is queried again on
		// every call.
		if (_selectedBudgetValueEditionVisibilityParamValue == null)
		{
			// Parametr 183: widoczność edycji wartości budżetu
			IAppParameterValue appParameter = AppParameterValueManager.getInstance().getAppParameterValue(
					183, _documentDefinitionId, this);

			if (appParameter != null && appParameter.hasValue())
			{
				_selectedBudgetValueEditionVisibilityParamValue = appParameter.getValueAsInt();
			}
		}

		return _selectedBudgetValueEditionVisibilityParamValue;
	}

	public Integer getSelectedLineId()
	{
		return _selectedLineId;
	}

	public void setSelectedLineId(Integer selectedLineId) throws Exception
	{
		_selectedLineId = selectedLineId;
		onPropertyChange("SelectedLineId", _selectedLineId);
		modified();
	}

	/**
	 * Pobiera identyfikator pozycji katalogu produktów dla zaznaczonej pozycji dokumentu
	 */
	public Integer getSelectedLineProductCatalogEntryId() throws Exception
	{
		Integer selectedLineProductId = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			selectedLineProductId = selectedDocumentLine.getProductCatalogEntryId();
		}

		return selectedLineProductId;
	}

	public Integer getSelectedLineProductId() throws Exception
	{
		Integer selectedLineProductId = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			selectedLineProductId = selectedDocumentLine.getProductId();
		}

		return selectedLineProductId;
	}

	public String getSelectedLineProductName() throws Exception
	{
		String selectedLineProductName = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			selectedLineProductName = selectedDocumentLine.getProductName();
		}

		return selectedLineProductName;
	}

	public Integer getSelectedLineUnitId() throws Exception
	{
		Integer unitId = null;

		DocumentLine selectedDocumentLine = getSelectedDocumentLine();

		if (selectedDocumentLine != null)
		{
			unitId = selectedDocumentLine.getUnitId();
		}

		return unitId;
	}

	public List<Object> getSelectedOutsideProducts()
	{
		return _selectedOutsideProducts;
	}

	public void setSelectedOutsideProducts(ArrayList<Object> selectedOutsideProducts) throws Exception
	{
		// The same list instance is refilled in place, so references obtained from the getter stay
		// current. A null argument throws on addAll after the list has already been cleared.
		_selectedOutsideProducts.clear();
		_selectedOutsideProducts.addAll(selectedOutsideProducts);

		onPropertyChange("SelectedOutsideProducts", selectedOutsideProducts);
		modified();
	}

	public BigDecimal getSettledGrossValue()
	{
		return _settledGrossValue;
	}

	public void setSettledGrossValue(BigDecimal settledGrossValue)
	{
		_settledGrossValue = settledGrossValue;
	}

	public BigDecimal getSettledNetValue()
	{
		return _settledNetValue;
	}

	public void setSettledNetValue(BigDecimal settledNetValue)
	{
		this._settledNetValue = settledNetValue;
	}

	public Integer getSettlementLimitationTypeId()
	{
		return _settlementLimitationTypeId;
	}

	public void setSettlementLimitationTypeId(Integer limitationTypeId)
	{
		_settlementLimitationTypeId = limitationTypeId;
	}

	public ValidatorDefinition getSettlementValidatorDefinition() throws Exception
	{
		// The result is cached only once a definition has been built. With no settlement, no link
		// definition or no verification mode it stays null, and the lookup runs again on the next
		// call.
		if (_settlementValidatorDefinition == null)
		{
			ConsumerPromotionSettlement consumerPromotionSettlement = getConsumerPromotionSettlement();
			ConsumerPromotionDocumentLinkDefinition linkDefinition = consumerPromotionSettlement != null
					? consumerPromotionSettlement.getLinkDefinition()
					: null;

			if (linkDefinition != null && consumerPromotionSettlement != null)
			{
				ConsumerPromotionDocumentVerificationMode verificationMode = linkDefinition.getConsumerPromotionDocumentVerificationMode();

				if (verificationMode != null)
				{
					// Each verification mode maps to a validation severity. The placeholder text
					// is replaced when validation runs.
					switch (verificationMode)
					{
						case NoVerification:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Ok, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
						case Warning:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Warning, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
						case Lock:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
						// Any verification mode not listed behaves like NoVerification and yields
						// an Ok validator, so adding a mode without a case here makes it pass
						// silently.
						default:
							_settlementValidatorDefinition = new ValidatorDefinition(ValidationType.Ok, true,
									SettlementFilterText, "Ustawiane przy walidacji", 0);
							break;
					}
				}
			}

			// These flags are applied only on first build, right after creation. A cached
			// definition is returned as left by later callers.
			if (linkDefinition != null && _settlementValidatorDefinition != null)
			{
				_settlementValidatorDefinition.setFilterList(false);
				_settlementValidatorDefinition.setCheckValidationPlace(true);

				Integer validationTiming = linkDefinition.getDocumentVerificationMomentId();

				// The moment id is unboxed by this switch, so a link definition must supply a
				// non-null value. Moments 0 and 2 validate on the header step, and every other
				// value validates on the lines step.
				switch (validationTiming)
				{
					// Momenty weryfikacji sprawdzane na kroku nagłówka dokumentu
					case 0:
					case 2:
						_settlementValidatorDefinition.setValidationPlace(ValidatorValidationPlace.DocumentHeaderStep);
						break;
					default:
						_settlementValidatorDefinition.setValidationPlace(ValidatorValidationPlace.LinesStep);
						break;
				}

			}
		}

		return _settlementValidatorDefinition;
	}

	public int getShowDerivedDocumentsPreview()
	{
		// An int flag rather than a boolean is returned: 1 when derived documents exist to
		// preview, otherwise 0. A missing collection counts as 0.
		return _derivedDocumentCollection != null && _derivedDocumentCollection.hasDocumentsToPreview()
				? 1
				: 0;
	}

	public boolean getShowSettleAll()
	{
		return _showSettleAll;
	}

	public void setShowSettleAll(boolean showSettleAll)
	{
		_showSettleAll = showSettleAll;
	}

	@Override
	public Integer getSignatureClientPartyRoleId()
	{
		// The client party summary id is what is exposed as the signature client party role id.
		return _clientPartySummaryId;
	}

	@Override
	public List<SignatureCollection> getSignatureCollections()
	{
		if (_signatureService == null)
		{
			_signatureService = new SignatureService(this);
		}

		// The collections are built once by the service and then reused. Later signature changes
		// are visible only through the returned list itself.
		if (_signatureCollections == null)
		{
			_signatureCollections = _signatureService.getSignaturesCollections();
		}

		return _signatureCollections;
	}

	@Override
	public List<SignatureCollection> getSignatureCollections(boolean includeRelatedObject)
	{
		// The includeRelatedObject flag does not change the result. Both overloads return the same
		// cached collections.
		return this.getSignatureCollections();
	}

	@Override
	public Integer getSignatureEntityElementId()
	{
		// The document definition id, not a document id, is exposed as the signature entity
		// element id.
		return _documentDefinitionId;
	}

	//endregion Properties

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
		return ValueFormatter.getStringValue(getDisplayValue(), "C");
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
        return (_splitFromDocumentId != null ? 1 : 0);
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
        return (isPriceTypeDetermined ? 1 : 0);
    }

    public Integer getUIIsWorkingOnValueInventory() {
        return (isWorkingOnValueInventory() ? 1 : 0);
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


	//******************************************************************************************************************
    // UI
    //******************************************************************************************************************
	public Integer getUIShowPreHeader() throws Exception
	{
		return shouldShowPreHeader() ? 1 : 0;
	}

	/**
	 * Both captions use the same dictionary key and differ only in the fallback text.
	 */
	public String getUISupplierChoiceMenuButtonText()
	{
		String result;
		if(isSupplierSelected())
		{
			result = Dictionary.getInstance().translate("51aa3962-f8d8-42b8-a38d-e2c47c7367a2", "Zmiana dostawcy", ContextType.UserMessage);
		}
		else
		{
			result = Dictionary.getInstance().translate("51aa3962-f8d8-42b8-a38d-e2c47c7367a2", "Wybór dostawcy", ContextType.UserMessage);
		}

		return result;
	}

	public int getUISupplierCardButtonVisibility()
	{
		return isSupplierSelected() ? 1 : 0;
	}

	/**
	 * Print is offered only when printing is enabled, the document is done and blocked, and the
	 * print manager has an action for this definition. The print manager is not consulted when
	 * printing is disabled.
	 */
	public Integer getUIShowPrintAction() throws Exception
	{
		boolean result = false;

		boolean isPrintEnableParam = this.isPrintEnableParam();
		if (isPrintEnableParam)
		{
			int entityId = EntityType.DocumentDefinition.getValue();
			boolean hasPrint = PrintManager.getInstance().hasActionForEntity(this, 1,
					entityId, _documentDefinitionId);
			result = isDone() && isDocumentBlock() && hasPrint;
		}
		return !result ? 0 : 1;
	}

	public int getUIUseConcernsEntityIdToFilter()
	{
		return 0;
	}

	/**
	 * Hidden whenever a sales promotion is set, and when the scope action is missing or NoAction.
	 */
	public boolean getUIShowProductScopeSummary() throws Exception
	{
		return this.getProductScopeSummaryHasBusinessCommand() && (this.getProductScopeAction() != null)
				&& (this.getProductScopeActionId() != ProductScopeAction.NoAction.getValue())
				&& (this.getSalesPromotion() == null);
	}

	public Integer getUIShowSettleAllValues() throws Exception
	{
		return 0;
	}

	public Integer getUIShowSettleAll()
	{
		return this._showSettleAll ? 1 : 0;
	}

	/**
	 * Offered only for a realized document whose definition has both a split key and a split
	 * target, whose status has not changed, and which was not itself split from another document.
	 */
	public Integer getUIShowSplittedDocuments() throws Exception
	{
		Integer result;

		if (_documentDefinition != null && _documentDefinition.getSplitKeyId() != null
				&& _documentDefinition.getSplitTargetDocumentDefinitionId() != null
	            && this.getIsRealized()
	            && !didStatusChanged()
	            && _splitFromDocumentId == null)
		{
			result = 1;
		}
		else
		{
			result = 0;
		}

		return result;
	}

	/**
	 * Returns 1 when the document works with serial numbers or with product instances.
	 */
	public int getUIShowSerialNumberEdit()
	{
		return (!isProductAndSerialNumber() && !isProductInstance()) ? 0 : 1;
	}

	/**
	 * Show signature control
	 */
	@Override
	public Integer getUIShowSignatureControl()
	{
		boolean showControl = false;

		if(this.isDone() && (this._forceEditableDocument == null || !this._forceEditableDocument))
		{
			try
			{
				if(_signatureService == null)
				{
					_signatureService = new SignatureService(this);
				}

				if(_signatureCollections == null)
				{
					_signatureCollections = _signatureService.getSignaturesCollections();
				}
				showControl = _signatureService.hasAnySignatures(_signatureCollections);
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

		return showControl ? 1 : 0;
	}

	/**
	 * Signature control title
	 */
	@Override
	public String getUISignatureControlTitle()
	{
		return this.SignaturesText;
	}

	/**
	 * Builds "definitionId,text" pairs joined by ";" for the switch control. With a document
	 * definition of 5 and a related check definition of 7, the result is "5," + DocumentText +
	 * ";7," + AvailabilityCheckText. It is empty when neither part applies.
	 */
	public String getUISwitchControlContent() throws Exception
    {
        StringBuilder builder = new StringBuilder();

        if (!this.isPositionsRequired() || this.hasSelectedLines())
	    {
		    builder.append(this._documentDefinitionId);
		    builder.append(",");
		    builder.append(this.DocumentText);
	    }

        if (this instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument) this;
            AvailabilityCheckDocument availabilityCheckDocument = basicDocument.getRelatedAvailabilityCheckDocument();

            if (availabilityCheckDocument != null)
            {
                // The separator is written only when both the document part and the check part
                // will be present, so the string never starts or ends with ";".
                if ((!this.isPositionsRequired() || basicDocument.hasSelectedLines()) && availabilityCheckDocument.hasSelectedLines())
                {
                    builder.append(";");
                }
                if (availabilityCheckDocument.hasSelectedLines())
                {
	                builder.append(availabilityCheckDocument.getDocumentDefinitionId());
                    builder.append(",");
                    builder.append(AvailabilityCheckText);
                }
            }
        }
        return builder.toString();
    }

	public String getUIValueInventoryState() throws Exception {
		return ValueFormatter.getStringValue(getValueInventoryState(), "C");
	}

	//******************************************************************************************************************
    // UI - Attributes
    //******************************************************************************************************************
	public boolean getUiMovedToHeader()
	{
		return _uiMovedToHeader;
	}

	public void setUiMovedToHeader(boolean uiMovedToHeader)
	{
		_uiMovedToHeader = uiMovedToHeader;
	}

    //******************************************************************************************************************
    // Methods
    //******************************************************************************************************************
    public Map<Integer, Map<Integer, ProductUnit>> getUnitCache()
    {
        return _unitCache;
    }

    /**
     * Looks up a unit through the per-document cache, loading one catalog entry's units on first
     * use. Returns null when the cache map itself is null, when no units are known for the entry,
     * or when the unit id is absent. The cache is never created here, so lookups return null until
     * it is set.
     */
    public ProductUnit getUnitFromCache(Integer productCatalogEntryId, Integer productUnitId) throws Exception
    {
        ProductUnit productUnit = null;

        if (_unitCache != null)
        {
            // An entry the repository returns nothing for is never stored, so it is queried again
            // on every later call for that id.
            if(!_unitCache.containsKey(productCatalogEntryId))
            {
                ProductUnitRepository productUnitRepository = this.getProductUnitRepository();

                List<Integer> productCatalogEntryIdCollection= new ArrayList<>(1);
                productCatalogEntryIdCollection.add(productCatalogEntryId);

                Map<Integer, Map<Integer, ProductUnit>> productsFromCatalogUnitCollection =
                    productUnitRepository.getProductsFromCatalogUnitCollection(this.getProductCatalogId(),
	                productCatalogEntryIdCollection);

                // putAll merges the loaded entry into the shared cache; any keys already cached
                // that the repository returns again are replaced.
                _unitCache.putAll(productsFromCatalogUnitCollection);
            }

            Map<Integer, ProductUnit> unitList = _unitCache.get(productCatalogEntryId);
            if (unitList != null)
            {
	            productUnit = unitList.get(productUnitId);
            }
        }

        return productUnit;
    }

	//******************************************************************************************************************
    // Methods - PropertyValidation
    //******************************************************************************************************************
    @Override
	public PropertyValidation getValidateInfo(String propertyName) throws Exception
	{
    	PropertyValidation validation = null;

		if (this.isConnectionAvailable(propertyName) || !this._checkBinding)
        {
    		if (propertyName.equals("StatusId"))
    		{
    			validation = EntityValidationHelper.validateId(this, propertyName, this._statusId,
						RequiredErrorMessage, true);
    		}
			else if (propertyName.equals("ProductCatalogId"))
            {
                if (this.hasProductCatalog())
                {
                    // A catalog id of 0 counts as missing, the same as null. Multiplicity is
                    // checked only once a catalog is set.
                    if(_productCatalogId == null || _productCatalogId == 0)
                    {
	                    validation = EntityValidationHelper.validateId(this, propertyName, this._productCatalogId, RequiredErrorMessage, true);
                    }
                    else
                    {
                    	if(this.shouldChceckMultiplicityInCommunication())
						{
							validation = this.validateMultiplicity();
						}
                    }
                }
            }
			else if (propertyName.equals("ClientPartySummaryId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this.getClientPartySummaryId(), ClientPartySummaryErrorMessage, this.getIsClientRequired());
			}
			else if(propertyName.equals("PlannedDispatchDate"))
			{
				// The lower bound is today at midnight, so any time earlier today still passes.
				// With the current time 14:37, the bound becomes 00:00 of the same day.
				Date dateFrom = DateCalculator.getCurrentTimeWithoutSeconds();
				dateFrom.setHours(0);
				dateFrom.setMinutes(0);
				validation = EntityValidationHelper.validateDate(this, propertyName, this.getPlannedDispatchDate(), dateFrom, true,
							RequiredErrorMessage, PlannedDispatchDateErrorMessage, true,PlannedDispatchDateMinError, PlannedDispatchDateMaxError,
						PlannedDispatchDateRangeValueErrorMessage);
			}
		    else if (propertyName.equals("InventoryEntityElementId"))
		    {
			    validation = EntityValidationHelper.validateId(this, propertyName, this._inventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

			    // The instance check runs only when the id check passed, so a missing id reports
			    // the required message, not the instance error.
			    if(validation.isCorrect())
		        {
			        boolean isCorrectInstance = !this.inventoryInstanceInCorrect();
			        if(isCorrectInstance)
			        {
				        validation = EntityValidationHelper.getCorrectValidation(propertyName);
			        }
			        else
			        {
				        validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
			        }
		        }
		    }
			else if (propertyName.equals("ValueInventoryEntityElementId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this._valueInventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

				if(validation.isCorrect())
				{
					boolean isCorrectInstance = !(this.valueInventoryInstanceInCorrect());
					if(isCorrectInstance)
					{
						validation = EntityValidationHelper.getCorrectValidation(propertyName);
					}
					else
					{
						validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
					}
				}
			}
			else if (propertyName.equals("RelatedInventoryEntityElementId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this._relatedInventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

				// The related id uses the same instance check as InventoryEntityElementId, not a
				// check of its own.
				if(validation.isCorrect())
				{
					boolean isCorrectInstance = !this.inventoryInstanceInCorrect();
					if(isCorrectInstance)
					{
						validation = EntityValidationHelper.getCorrectValidation(propertyName);
					}
					else
					{
						validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
					}
				}
			}
			else if (propertyName.equals("RelatedValueInventoryEntityElementId"))
			{
				validation = EntityValidationHelper.validateId(this, propertyName, this._relatedValueInventoryEntityElementId, InventoryInstanceRequiredErrorMessage, true);

				// The related value id uses the same value-instance check as
				// ValueInventoryEntityElementId.
				if(validation.isCorrect())
				{
					boolean isCorrectInstance = !(this.valueInventoryInstanceInCorrect());
					if(isCorrectInstance)
					{
						validation = EntityValidationHelper.getCorrectValidation(propertyName);
					}
					else
					{
						validation = EntityValidationHelper.getErrorValidation(propertyName, InventoryInstanceError);
					}
				}
			}
		    else if (propertyName.equals("ConcernsEntityElementId"))
		    {
			    validation = EntityValidationHelper.validateId(this, propertyName, this._concernsEntityElementId, DocumentExecutionLevelRequiredErrorMessage,
					            this.isDocumentExecutionLevelEnabled());
		    }
		    else if (propertyName.equals("LinkedDetailEntityElementId"))
		    {
			    validation = this.validateLinkedDetailEntityElement(propertyName);
		    }
			// Default
    		else
    		{
    			validation = super.getValidateInfo(propertyName);
    		}
        }

        return validation;
	}

	//******************************************************************************************************************
	// Budgets
	//******************************************************************************************************************
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType budgetValueType, boolean isSalesPromotionDimension,
														 BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
														 Integer salesPromotionEntityElementId, Budget budget, Integer periodOfTime)
	{
		BigDecimal result;

		switch (budgetValueType)
		{
			case NetValue:
				BigDecimal netValue = this.getNetValue();
				// Only net and gross values have null replaced by zero here. Discount and
				// pseudoquantity values are returned as the getters give them.
				result = (netValue != null) ? netValue : BigDecimal.ZERO;
				break;
			case GrossValue:
				BigDecimal grossValue = this.getGrossValue();
				result = (grossValue != null) ? grossValue : BigDecimal.ZERO;
				break;
			case DiscountNetValue:
				result = this.getNetDiscountValue();
				break;
			case DiscountGrossValue:
				result = this.getGrossDiscountValue();
				break;
			case NumberOfProducts:
				result = this.getAllLinesPseudoquantity();
				break;
			case NumberOfDocuments:
				result = this.getNumberOfDocuments();
				break;
			// Value types not handled here count as zero.
			default:
				result = BigDecimal.ZERO;
				break;
		}

		return result;
	}

	/**
	 * Both overloads map the same value types. This one sums lines for the given dimension, and
	 * every line getter receives false for the sales-promotion-dimension flag whatever the
	 * argument is.
	 */
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
														 BudgetOperationValueType budgetValueType, BudgetDimensionElementType budgetDimensionElementType,
														 Integer entityElementId, boolean isSalesPromotionDimension,
														 BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
														 Integer salesPromotionEntityElementId)
	{
		BigDecimal result;

		switch (budgetValueType)
		{
			case NetValue:
				result = this.getLinesNetValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case GrossValue:
				result = this.getLinesGrossValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case DiscountNetValue:
				result = this.getLinesNetDiscountValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case DiscountGrossValue:
				result = this.getLinesGrossDiscountValue(budgetType, budgetDimensionElementType, entityElementId,
						false, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
				break;
			case NumberOfProducts:
				result = this.getLinesPseudoquantity(budgetType, budgetDimensionElementType, entityElementId);
				break;
			case NumberOfDocuments:
				result = this.getNumberOfDocuments();
				break;
			default:
				result = BigDecimal.ZERO;
				break;
		}

		return result;
	}

	//******************************************************************************************************************
    // Properties
    //******************************************************************************************************************
	public Integer getValueInventoryEntityElementId()
	{
		return this._valueInventoryEntityElementId;
	}

	/**
	 * Unlike the other value inventory setters, this one raises a property change, so validation
	 * and bindings see the new id.
	 */
	public void setValueInventoryEntityElementId(Integer inventoryEntityElementId) throws Exception
	{
		this._valueInventoryEntityElementId = inventoryEntityElementId;

		this.onPropertyChange("ValueInventoryEntityElementId", this._valueInventoryEntityElementId);
	}

	public Integer getValueInventoryEntityId()
	{
		return this._valueInventoryEntityId;
	}

	public void setValueInventoryEntityId(Integer inventoryEntityId)
	{
		this._valueInventoryEntityId = inventoryEntityId;
	}

	public Integer getValueInventoryLogState()
	{
		return this._valueInventoryLogState;
	}

	public void setValueInventoryLogState(Integer inventoryLogState)
	{
		this._valueInventoryLogState = inventoryLogState;
	}

	public BigDecimal getValueInventoryState()
	{
		return this._valueInventoryState;
	}

	public InventoryType getValueInventoryType()
	{
		return _valueInventoryType;
	}

	public void setValueInventoryType(InventoryType valueInventoryType)
	{
		this._valueInventoryType = valueInventoryType;
	}

	public Integer getValueInventoryTypeId()
	{
		return this._valueInventoryType == null ? null : this._valueInventoryType.getInventoryTypeId();
	}

	/**
	 * A null id clears the type. Otherwise the type is looked up through InventoryType.find.
	 */
	public void setValueInventoryTypeId(Integer inventoryTypeId) throws Exception
	{
		this._valueInventoryType = inventoryTypeId == null ? null : InventoryType.find(inventoryTypeId);
	}

	public Integer getVarianceStatusId()
	{
		return this._varianceStatusId;
	}

	public void setVarianceStatusId(Integer varianceStatusId)
	{
		this._varianceStatusId = varianceStatusId;
	}

	//******************************************************************************************************************
    // Others
    //******************************************************************************************************************
    public boolean hasAnyScopeWithCategory()
    {
        return _productScopeWithCategoryList != null && !_productScopeWithCategoryList.isEmpty();
    }

	/**
	 * The budget attribute check runs only when the dimension attribute check found no change. An
	 * empty attribute map always yields false.
	 */
	public boolean hasAttributeConcernsBudgetChanged() throws Exception
	{
		boolean attributeChanged = false;

		Map<Integer, AttributeValue> attributes = getAllAttributes();

		if (!attributes.isEmpty())
		{
			attributeChanged = hasAttributesForDimensionChanged(attributes);

			if (!attributeChanged)
			{
				attributeChanged = hasAttributesFromBudgetChanged(attributes);
			}
		}

		return attributeChanged;
	}

	public boolean hasDefaultValues()
	{
		return _hasDefaultValues;
	}

	public boolean hasInventoryErrors()
	{
		return false;
	}

	/**
	 * Null means not yet queried. The repository is asked once per instance, and the answer is
	 * kept even if logs are added later.
	 */
	public boolean hasInventoryLogs() throws Exception
	{
		if (_hasInventoryLogs == null)
		{
			DocumentRepository documentRepository = this.getDocumentRepository();
			_hasInventoryLogs = documentRepository.hasInventoryLogs(_documentId);
		}

		return _hasInventoryLogs;
	}

	/**
	 * A missing definition or missing mode counts as no verification.
	 */
	public boolean hasInventoryStateVerification()
	{
		boolean hasInventoryStateVerification = false;

		if (_documentDefinition != null)
		{
			InventoryStateVerificationMode inventoryStateVerificationMode = _documentDefinition.getInventoryStateVerificationMode();

			if (inventoryStateVerificationMode != null)
			{
				hasInventoryStateVerification = !inventoryStateVerificationMode.equals(InventoryStateVerificationMode.NoVerification);
			}
		}

		return hasInventoryStateVerification;
	}

	public boolean hasProductScopeDetermineError()
	{
		return _hasProductScopeDetermineError;
	}

	public boolean hasSelectedLines() throws Exception
	{
		return false;
	}

	/**
	 * Cached after the first query. A null or empty scope-type list for the supplier role means no
	 * supplier scope.
	 */
	public boolean hasSupplierScope() throws Exception
	{
        if(_hasSupplierScope == null)
		{
			ProductScopeTypeRepository scopeTypeRepository = this.getProductScopeTypeRepository();
			List<ProductScopeType> productScopeTypeList = scopeTypeRepository.findProductScopeType(this,
							DocumentRoleType.Supplier, null);

			_hasSupplierScope = (productScopeTypeList != null && !productScopeTypeList.isEmpty());
        }

		return _hasSupplierScope;
	}

	/**
	 * Reports an error only when value control is on and the value verification mode is Lock.
	 * Unlike the sibling checks, this reads the document definition without a null check, so the
	 * definition must be set.
	 */
	public boolean hasValueInventoryError()
	{
		boolean hasValueInventoryError = false;

		boolean shouldControlValueInInventory = shouldControlValueInInventory();
		InventoryStateVerificationMode inventoryStateVerificationMode = _documentDefinition.getValueInventoryStateVerificationMode();
		boolean shouldUseLockVerification  = (inventoryStateVerificationMode != null && inventoryStateVerificationMode.equals(InventoryStateVerificationMode.Lock)) ? true : false;

		if(shouldControlValueInInventory && shouldUseLockVerification)
		{
			boolean isCorrect = isInventoryValueCorrect();
			if(isCorrect)
			{
				hasValueInventoryError = false;
			}
			else
			{
				hasValueInventoryError = true;
			}
		}

		return hasValueInventoryError;
	}

	public boolean hasValueInventoryStateVerification()
	{
		boolean hasValueInventoryStateVerification = false;

		if (_documentDefinition != null)
		{
			InventoryStateVerificationMode inventoryStateVerificationMode = _documentDefinition.getValueInventoryStateVerificationMode();

			if (inventoryStateVerificationMode != null)
			{
				hasValueInventoryStateVerification = !inventoryStateVerificationMode.equals(InventoryStateVerificationMode.NoVerification);
			}
		}

		return hasValueInventoryStateVerification;
	}

	//******************************************************************************************************************
    // Others
    //******************************************************************************************************************
	public boolean ifCheckCreditLimit() throws Exception
	{
		//A - isCheckingCreditLimit()
		//B - getCheckingCreditLimitAttributeStoresLimit()
		//C - getCheckingCreditLimitMagazineReceivables()
		//D - getCheckingCreditLimitControlMethod()
		//Result := AND(A,B,C,D);
		boolean result = false;

		result = isCheckingCreditLimit();

		if (result == true)
		{
			result = getCheckingCreditLimitAttributeStoresLimit() != null;

			if (result == true)
			{
				result = getCheckingCreditLimitMagazineReceivables() != null;

				if (result == true)
				{
					result = getCheckingCreditLimitControlMethod() != null;
				}
			}
		}

		return result;
	}

    public boolean ifHideDocumentLineDetails()
       throws Exception
    {
       // Computed once and cached, so later parameter changes are not seen by this document.
       if (_hideDocumentLineDetails == null)
       {
          AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
          IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(214), _documentDefinitionId, _clientPartySummaryId);

          if(appParameterValue != null && appParameterValue.hasValue())
          {
             String documentLineDetailsVisible = appParameterValue.getValue();

             // The parameter says whether line details are visible, so its value is stored
             // inverted.
             _hideDocumentLineDetails = !BooleanTools.getBooleanValue(documentLineDetailsVisible);
          }
          else
          {
             // A missing parameter value means details are shown.
             _hideDocumentLineDetails = false;
          }
       }
       return _hideDocumentLineDetails;
    }
    @SuppressLint("UseSparseArrays")
     public void includeObjectForProduct(Integer productId, Object objectOfProduct)
     {
         if (this._excludedBatchIdOrSerialNumberCollection == null)
         {
             this._excludedBatchIdOrSerialNumberCollection = new HashMap<>();
         }
         List<Object> batchIdOrSerialNumberList = this._excludedBatchIdOrSerialNumberCollection.get(productId);
         if (batchIdOrSerialNumberList == null)
         {
             batchIdOrSerialNumberList = new ArrayList<>();
             this._excludedBatchIdOrSerialNumberCollection.put(productId, batchIdOrSerialNumberList);
         }
         int batchIdOrSerialNumberPosition = batchIdOrSerialNumberList.indexOf(objectOfProduct);
         if (batchIdOrSerialNumberPosition != -1) batchIdOrSerialNumberList.remove(batchIdOrSerialNumberPosition);
     }

    /// Inicjalizacja dokumentu tymczasowego
    public void initializeInterimDocument()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_20, this, this);
        try
        {
            // Before advice runs first, then the initialization body through the around advice.
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_20);
            initializeInterimDocument_aroundBody41$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_20);
        }
        finally
        {
            // The after advice sits in finally, so it runs even when initialization throws.
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_20);
        }
    }

    /// Inicjalizacja dokumentu nowego
    public void initializeNewDocument()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_21, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_21);
            initializeNewDocument_aroundBody43$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_21);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_21);
        }
    }

    public void initializeUserDocumentTimeLog()
        throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_22, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_22);
            initializeUserDocumentTimeLog_aroundBody45$advice(this, point, TouchEntityElementAspect.aspectOf(), null,
                    point, ajc$tjp_22);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_22);
        }
    }

    public boolean isAddingOutsideScopeAvailable()
            throws Exception
    { boolean isAnyScopeWithFiltering = false;
      boolean isAnyScopeWithNarrowing = false;
      boolean canAddOutsideScope = false;

        if (this._productScopeList != null)
        {
            // The loop stops as soon as a narrowing scope is found, since one narrowing scope
            // already rules out adding outside the scope.
            for (Iterator<ProductScope> iterator = this._productScopeList.iterator(); iterator.hasNext() && !isAnyScopeWithNarrowing; )
            {
                ProductScope productScope = iterator.next();
                ProductScopeNarrowingMode productScopeNarrowingMode = productScope.getProductScopeNarrowingMode();

                isAnyScopeWithNarrowing |= productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope);
                isAnyScopeWithFiltering |= productScopeNarrowingMode.equals(ProductScopeNarrowingMode.FilterProductsFromTheScope);
            }
            // Only a non-null parameter stays cached. If the lookup returns null, it is repeated
            // on every call.
            if ( _productsOutOfScopeAddingModeParameterValue == null ) { _productsOutOfScopeAddingModeParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(78), this.getDocumentDefinitionId(), this.getClientPartyRoleId()); }
            // Adding outside the scope needs at least one filtering scope, no narrowing scope, and
            // parameter 78 equal to -2988. A null scope list, or a missing parameter value, gives
            // false.
            canAddOutsideScope = isAnyScopeWithFiltering && !isAnyScopeWithNarrowing &&
                    _productsOutOfScopeAddingModeParameterValue != null && _productsOutOfScopeAddingModeParameterValue.hasValue()
                    && _productsOutOfScopeAddingModeParameterValue.getValueAsInt().intValue() == -2988;
        }
        return canAddOutsideScope;
    }

    public boolean isAnyProductDimensionForSelectedBudget()
    { return _anyProductDimensionForSelectedBudget; }

    public boolean isAnyProductScopeWithScheduling()
    {
        boolean isAnyScopeFromScheduling = false;
        if (this._productScopeList != null)
        {
            for (Iterator<ProductScope> iterator = this._productScopeList.iterator(); iterator.hasNext() && !isAnyScopeFromScheduling; )
            {
                ProductScope productScope = iterator.next();
                ProductScopeType productScopeType = productScope.getProductScopeType();
                isAnyScopeFromScheduling = productScopeType.getIsScheduled() && !productScopeType.getProductScopeNarrowingMode().equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope);
            }
        }
        return isAnyScopeFromScheduling;
    }

    public boolean isAnyValidLine(Integer documentDerivationContentTypeId, Integer documentDerivationValueTypeId, DocumentDefinition derivedDocumentDefinition)
            throws Exception
    {
        return false;
    }

    public boolean isAvailabilityDocumentTwoStateCheck()
            throws Exception
    {
        // Cached after the first call. Only the value 1 enables the check, and a missing value
        // caches false.
        if (this._availabilityDocumentTwoStateCheck == null)
        {
            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                    Integer.valueOf(130), _documentDefinitionId,
                    this);

            this._availabilityDocumentTwoStateCheck = (appParameterValue != null &&
                    appParameterValue.hasValue() && appParameterValue.getValueAsInt().intValue() == 1);
        }

        return this._availabilityDocumentTwoStateCheck;
    }
   public boolean isBlockScopeLogAndStatistics() { return this._blockScopeLogAndStatistics; }

   public void setBlockScopeLogAndStatistics(boolean blockScopeLogAndStatistics) { this._blockScopeLogAndStatistics = blockScopeLogAndStatistics; }

   public boolean isBlockTargetCalculation() { return this._blockTargetCalculation; }

   public void setBlockTargetCalculation(boolean blockTargetCalculation) { this._blockTargetCalculation = blockTargetCalculation;}
    /// Sprawdza, czy bieżący status dokumentu zmienia stan magazynowy
    public boolean isChangeInventoryStateStatus()
            throws Exception
    {
        DocumentDefinitionInventoryUseStatusRepository statusRepository = this.getDocumentDefinitionInventoryUseStatusRepository();
        Map<Integer, List<Integer>> map = statusRepository.getInventoryStatusListForDocument(this);

        List<Integer> inventoryOperationList = !(map == null) ? map.get(this._statusId) : null;

        boolean isStatusUseInventory = false,
                hasListWrongStatus = true,
                isStatusNotSelectedInOtherStatus = false;

        if (map != null)
        {
            Integer value = InventoryOperationType.ChangeInventoryState.getValue();

            isStatusUseInventory = (inventoryOperationList != null && inventoryOperationList.contains(value));

            // True when the current status has no entry in the map or an empty operation list.
            hasListWrongStatus = !(inventoryOperationList != null && !inventoryOperationList.isEmpty());

            // The loop stops at the first other status whose operations include
            // ChangeInventoryState.
            for(Iterator<Map.Entry<Integer, List<Integer>>> iterator = map.entrySet().iterator(); !isStatusNotSelectedInOtherStatus && iterator.hasNext(); )
            {
                Map.Entry<Integer, List<Integer>> entry = iterator.next();

                // Skips the entry for the current status, so only the other statuses are checked.
                if(!(entry.getKey().compareTo(this._statusId) != 0))
                {   continue;        }

                List<Integer> list = entry.getValue();
                isStatusNotSelectedInOtherStatus = list.contains(value);
            }
        }
        // Worked cases: if the current status lists ChangeInventoryState, the result is true. If
        // the map is null, the result is just isDone(). Otherwise, when the current status has no
        // operations, the result is true only if no other status lists ChangeInventoryState and
        // the document is realized.
        return (isStatusUseInventory) || ((hasListWrongStatus) && !isStatusNotSelectedInOtherStatus && isDone());
    }

    public boolean isCheckingCreditLimit()
            throws Exception
    {
        boolean isCheckingCreditLimit = false;

      // Cached after the first call. Only the value 1 enables the credit limit check, and anything
      // else or a missing value gives false.
      if(this._isCheckingCreditLimit == null)
        {
      IAppParameterValue appParameterValueManager = AppParameterValueManager.getInstance().getAppParameterValue( Integer.valueOf(167),this._documentDefinitionId, this);
      if (appParameterValueManager != null && appParameterValueManager.hasValue())
           {
             Integer checkCreditLimit = appParameterValueManager.getValueAsInt();

           if(checkCreditLimit.intValue() == 1) { isCheckingCreditLimit = true; }
              else{isCheckingCreditLimit = false;}      }
           this._isCheckingCreditLimit = isCheckingCreditLimit;}
       else {isCheckingCreditLimit = this._isCheckingCreditLimit;}

       return isCheckingCreditLimit;
    }

    public boolean isConsumerPromotionLinked()
    {  return ((this._linkedEntityId != null && this._linkedEntityElementId != null) &&
           this._linkedEntityId.equals(EntityType.ConsumerPromotion.getValue()));
    }

    public boolean isControlEmployerVisibilityAnswerInAuditVisit()
            throws Exception
    {
         // Computed once per document and then cached, including a false result.
         if (_controlEmployerVisibilityAnswerInControlVisit == null)
         {
           Integer communicationDefinitionId = null;

            // The communication definition is looked up only when the document has a communication
            // id. Otherwise the parameter is read with a null definition id.
            if(this._communicationId != null)
            {
                CommunicationRepository repository = new CommunicationRepository(null);
                EntityIdentity identity = new EntityIdentity("CommunicationId", this._communicationId);
                Communication communication = (Communication) repository.find(identity);
                if(communication != null) {communicationDefinitionId = communication.getCommunicationDefinitionId(); }
            }
            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance()
                    .getAppParameterValue(Integer.valueOf(217), communicationDefinitionId, this);

            if (appParameterValue.getValue() != null)
            {
                String controlEmployerVisibilityAtAuditVisit = appParameterValue.getValue();
                // A "1" anywhere in the value wins over a "0", so "10" gives true. Values with
                // neither digit go through Boolean.parseBoolean, where only "true" in any letter
                // case gives true.
                if (controlEmployerVisibilityAtAuditVisit.contains("1"))
                {  _controlEmployerVisibilityAnswerInControlVisit = true; }
                else if (controlEmployerVisibilityAtAuditVisit.contains("0"))
                {  _controlEmployerVisibilityAnswerInControlVisit = false; }
                else _controlEmployerVisibilityAnswerInControlVisit = Boolean.parseBoolean(controlEmployerVisibilityAtAuditVisit);
            }
            else _controlEmployerVisibilityAnswerInControlVisit = true;
        }
        return _controlEmployerVisibilityAnswerInControlVisit;
    }

    public boolean isDefaultValuesFromSurvey()
    { return this._hasDefaultValuesFromSurvey; }

    public boolean isDidSavedDocumentProductScope()
    { return this._didSavedDocumentProductScope; }

    public void setDidSavedDocumentProductScope(boolean didSavedDocumentProductScope)
    { this._didSavedDocumentProductScope = didSavedDocumentProductScope; }

    public boolean isDocumentExecutionLevelEnabled()
    {
        boolean documentExecutionLavelDefined = false;

        if (_documentDefinition != null)
        {   DocumentExecutionLevel documentExecutionLavel = this._documentDefinition.getDocumentExecutionLevel();
            Integer lavelId = this._documentDefinition.getDocumentExecutionLevelElementId();
            // Enabled only when the definition has both an execution level and a level element id.
            // A missing definition gives false.
            documentExecutionLavelDefined = (documentExecutionLavel != null && lavelId != null);
        }

        return documentExecutionLavelDefined;
    }

    public boolean isDocumentRoleTypeDefined(DocumentRoleType documentRoleType)
            throws Exception
    { return this._documentDefinition.getDocumentRoleTypeCollection().contains(documentRoleType.getValue()); }

    public boolean isDone()
    {
        boolean isDone = false;
        try
        {   List<StatusMarkerDefinition> statusMarkerDefinition = this.getStatusMarker();
            isDone = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinition, StatusMarkerDefinition.Realized); }
        catch (Exception e)
        { ExceptionHandler.logException(e, "B\u0142\u0105d podczas wczytywania informacji o tym, czy dokument jest w statusie nowy"); }

        return isDone;
    }
    /// Pobiera informację o tym, czy dokument jest edytowany z przeglądu.
    public boolean isEditFromReview()
    { return this._isEditFromReview; }

    public void setEditFromReview(boolean editFromReview)
    { this._isEditFromReview = editFromReview; }

    public boolean isEditableDocument()
    {
        boolean result = false;
        // A forced-editable flag overrides every other rule.
        if ((this._forceEditableDocument != null) && this._forceEditableDocument)
        {
            return true;
        }
        else if ((this._relatedInventoryDocumentId != null) || ( this._relatedValueInventoryDocumentId != null))
        {  InventoryDocumentActionType inventoryDocumentActionType;

            // When both related inventory ids are set, the quantity inventory action type is used.
            if(this._relatedInventoryDocumentId != null)
            { inventoryDocumentActionType = _documentDefinition.getInventoryDocumentActionType(); }
            else
            { inventoryDocumentActionType = _documentDefinition.getValueInventoryDocumentActionType(); }

            boolean useInventoryToIncrement = (inventoryDocumentActionType != null && inventoryDocumentActionType.equals(InventoryDocumentActionType.IncrementState));

             // With a related inventory document, the document is read-only only when that
             // inventory is incremented and the entity is unchanged.
             result = !((useInventoryToIncrement) && this.getState().equals(EntityState.Unchanged));
        }
        else
        {  try
            {  boolean isNew = this.isNew();
              List<StatusMarkerDefinition> markers = getStatusMarker();

               boolean isDone = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Realized);
               boolean isSynchronized = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Replicated);

               boolean userIsCreator = (isCurrentUserCreator());

                // Otherwise only the creator may edit, and only while the document is new or
                // neither realized nor replicated. An exception is logged and gives false.
                return (userIsCreator) && ((isNew) || ((!isDone) && (!isSynchronized)));
            }
            catch (Exception e)
            { ExceptionHandler.logException(e, "B\u0142\u0105d podczas wczytywania informacji o tym, czy dokument jest w statusie nowy");  }
        }
         return result;
    }

    public boolean isEveryLineDeleted()
        throws Exception
    { return false; }

    public boolean isHasNoProductScopeWithActionOrConditionsAreSatisfied()
    { return this._hasNoProductScopeWithActionOrConditionsAreSatisfied; }

    public void setHasNoProductScopeWithActionOrConditionsAreSatisfied(boolean hasNoProductScopeWithActionOrConditionsAreSatisfied) { this._hasNoProductScopeWithActionOrConditionsAreSatisfied = hasNoProductScopeWithActionOrConditionsAreSatisfied;  }

    public boolean isInCommunication()
    { return _isInCommunication; }

    public boolean isInProgressDocument() throws Exception
    {
        // A new document skips the previous-status check and is always in progress.
        boolean isDone = !this._isNew && this.isDone();

        // a realized document is still in progress if its previous status was neither realized nor replicated
        if ( isDone )
        {
            List<StatusMarkerDefinition> markers = getPreviousStatusMarker();
            isDone = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Realized);

            boolean isSynchronized = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Replicated);

            isDone = ((isDone) || (isSynchronized));

        }
        return !isDone;
    }

    @Override
    public boolean isInStatus(@Nullable Integer statusId) throws Exception
    { return statusId == null ? this.getIsRealized() : (this._statusId != null && this._statusId.equals(statusId)); }

    public boolean isInventoryDefinitionConsistentWithDocument()
    {
        DocumentDetailLevel inventoryDocumentLavelDetailLevel = this.getDocumentDefinition().getDocumentDetailLevel();
        DocumentDetailLevel inventoryDetailLevel = getInventoryDetailLevel();
        return inventoryDocumentLavelDetailLevel == inventoryDetailLevel;
    }

    public boolean isInventoryValueCorrect()
    {
        BigDecimal documentValue = getDocumentValue();

        // The inventory state must be known. A zero document value passes whatever the stock, e.g.
        // value 0 with stock 0. A value of 50 against a stock of 40 fails.
        boolean inventoryValueCorrect = (this._valueInventoryState != null) &&
                        (documentValue.compareTo(BigDecimal.ZERO) == 0 || this._valueInventoryState.compareTo(documentValue) >= 0);

        // When the document does not work on value inventory, the value is always treated as
        // correct.
        return !this.isWorkingOnValueInventory() || inventoryValueCorrect;
    }

    /// Właściwa inicjalizacja dokumentu tymczasowego
    private static final void initializeInterimDocument_aroundBody40(Document document, JoinPoint jp)
    {
        try
        {
            // The current user becomes creator and owner only where those ids are still null, so
            // ids already assigned are kept.
            document._isNew = true;

            int userId = (ApplicationContext.getInstance()).getApplicationInfo().getUserId();

             if(document._creatorPartySummaryId == null)
                 {  document.setCreatorPartySummaryId(userId);}

              if(document._ownerPartySummaryId == null)
              {   document.setOwnerPartySummaryId(userId);}

              document.initializeSystemCreateDate();
              Date createDate = document.findCreateDate();

              document.setCreateDate(createDate);

              document.initializeDocumentNumber();
              // Must come after the creator id is set above. The time log is built only when a
              // creator id exists, and a document marked new is always in progress.
              document.initializeUserDocumentTimeLog();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }


    /// Właściwa inicjalizacja dokumentu nowego
    private static final void initializeNewDocument_aroundBody42(Document document, JoinPoint joinPoint) {
        try
        {
            // Unlike the interim path, this one does not create the user time log.
            document._isNew = true;
            document.initializeCreatorIdentifier();
            document.initializeSystemCreateDate();

            Date createDate = document.findCreateDate();
             document.setCreateDate(createDate);

            document.initializeDocumentNumber();
            document.caryoverConsumerPromotionAttributesToDocument();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
       }


    /// Tworzy log czasu pracy dla dokumentu w toku
    private static final void initializeUserDocumentTimeLog_aroundBody44( Document document, JoinPoint jp)
    {
        try
        {
            // The time log is created only for in-progress documents with a creator id. Otherwise
            // the field keeps its earlier value.
            boolean shouldBeRandomId = (document.isInProgressDocument() && document._creatorPartySummaryId != null);

            if ( shouldBeRandomId )
            {
                document._userDocumentTimeLog = new UserActivityTimeLog(Integer.valueOf(_entity.getId()), document._documentId, document._creatorPartySummaryId, document._communicationId);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

	public boolean isListingFilterAvailable() throws Exception {

		// Jeżeli nie ma zakresów produktowych to nie może być filtrowanie.
		if (_productScopeList != null) {
			boolean hasAnyFilteringScopes = false;
			boolean hasAnyOnlyProductsFromTheScope = false;

			for (ProductScope productScope : _productScopeList) {
				ProductScopeNarrowingMode productScopeNarrowingMode = productScope.getProductScopeNarrowingMode();

				if (productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)) {
					hasAnyOnlyProductsFromTheScope = true;
				}

				if (productScopeNarrowingMode.equals(ProductScopeNarrowingMode.FilterProductsFromTheScope)) {
					hasAnyFilteringScopes = true;
				}

				// The loop stops at the first filtering scope unless an "only products from the
				// scope" scope came before it. Either way, the result depends only on whether any
				// filtering scope exists.
				if (hasAnyFilteringScopes && !hasAnyOnlyProductsFromTheScope) {
					break;
				}
			}

			// When app parameter 78 has a value, filtering stays available only if that value is
			// -2987. When the parameter is missing or empty, any filtering scope is enough.
			if (hasAnyFilteringScopes) {
				IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
						78, getDocumentDefinitionId(), getClientPartyRoleId());

				if (appParameterValue != null && appParameterValue.hasValue()) {
					hasAnyFilteringScopes = appParameterValue.getValueAsInt() == -2987;
				}
			}

			return hasAnyFilteringScopes;
		}

		return false;
	}

	/**
	 * Czy dokument ma rejestrowanie stanów blokujące(sprawdzenie czy w definicji jest ustawiony odpowiedni parametr).
	 *
	 * @return True - jeśli tak.
	 */
	public boolean isLockingStateVerification() {
		boolean isLockingStateVerification = false;

		if (_documentDefinition != null) {
			InventoryStateVerificationMode stateVerificationMode = getDocumentDefinition()
					.getInventoryStateVerificationMode();

			if (stateVerificationMode != null) {
				// A missing definition or mode means no locking.
				isLockingStateVerification = stateVerificationMode.equals(InventoryStateVerificationMode.Lock);
			}
		}

		return isLockingStateVerification;
	}

	/**
	 * Czy dokument oparty o stany ma blokujący stan dla wartości.
	 *
	 * @return True - wtedy gdy dokument ma ustawioną blokującą weryfikację stanu dla wartości.
	 */
	public boolean isLockingValueInventoryStateVerification() {
		boolean isLockingValueInventoryStateVerification = false;

		if (_documentDefinition != null) {
			InventoryStateVerificationMode valueInventoryStateVerificationMode = getDocumentDefinition()
					.getValueInventoryStateVerificationMode();

			if (valueInventoryStateVerificationMode != null) {
				isLockingValueInventoryStateVerification = valueInventoryStateVerificationMode
						.equals(InventoryStateVerificationMode.Lock);
			}
		}

		return isLockingValueInventoryStateVerification;
	}

	/**
	 * Poziom stanu jest ustawiony na numer seryjny lub egzemplarz produktu oraz Tryb pracy ze stanem jest ustawiony na
	 * 'Zawężanie do stanu' lub 'Zawężanie do stanu z dodaniem spoza stanu'.
	 *
	 * @return True - wtedy gdy poziom stanu jest ustawiony na numer seryjny lub egzemplarz produktu oraz Tryb pracy ze
	 * stanem jest ustawiony na 'Zawężanie do stanu' lub 'Zawężanie do stanu z dodaniem spoza stanu'.
	 */
	public boolean isNarrowToStateForSerialNumberOrProductInstance() {
		DocumentDetailLevel inventoryDetailLevel = getInventoryDetailLevel();
		// Requires a document definition to be set.
		DocumentDefinition documentDefinition = getDocumentDefinition();
		InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

		return (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber
				|| inventoryDetailLevel == DocumentDetailLevel.ProductInstance)
				&& (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState
				|| inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding);
	}

	public boolean isNew() {
		return _isNew;
	}

	public boolean isOpenInBasicDocument() {
		return _isOpenInBasicDocument;
	}

	public void setOpenInBasicDocument(boolean openInBasicDocument) throws Exception {
		_isOpenInBasicDocument = openInBasicDocument;

		// Opening in the basic document drops the user time log, if one exists. Setting the flag
		// back to false does not restore it.
		if (_isOpenInBasicDocument && _userDocumentTimeLog != null) {
			deleteUserDocumentTimeLog();
		}
	}

	public boolean isPersisted() {
		return _isPersisted;
	}

	public boolean isPositionsAvailable() throws Exception {
		return true;
	}

	public boolean isPositionsRequired() throws Exception {
		return true;
	}

	/**
	 * Czy dokument jest typu Ilość jednostki + kwota.
	 *
	 * @return Wartość true gdy dokument jest typu Ilość jednostki + kwota.
	 */
	public boolean isPriceAndQuantityMeasure() {
		return _documentDefinition.isPriceAndQuantityMeasure();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPrintEnabled() throws Exception {
		boolean isPrintEnableParam = isPrintEnableParam();
		boolean hasPrintActionForUser;
		
		// Printing needs the print parameter, a print action for this user on the document
		// definition entity (action parameter 1), a done document and no document block.
		if (isPrintEnableParam) {
			int actionParameter = 1;
			int entityId = EntityType.DocumentDefinition.getValue();
			hasPrintActionForUser = PrintManager.getInstance().hasActionForEntity(this, actionParameter, entityId, _documentDefinitionId);
			
			if (isDone() && !isDocumentBlock() && hasPrintActionForUser) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean isProductActiveOnDocument(Integer productId) {
		// Looked up at product detail level only. A deleted line counts as not active, and so does
		// a missing one.
		DocumentLine documentLine = getDocumentLine(productId, null, null, null, DocumentDetailLevel.Product);
		return documentLine != null && !documentLine.isDeleted();
	}

	/**
	 * Czy dokument ma atrybuty Produkt i partia.
	 */
	public boolean isProductAndBatch() {
		if (_documentDefinition != null) {
			DocumentDetailLevel detailLevel = _documentDefinition.getDocumentDetailLevel();
			if (detailLevel != null) {
				// The batch detail level alone is not enough. The definition must also allow
				// product multiplication.
				if (detailLevel.equals(DocumentDetailLevel.ProductAndBatch)
						&& _documentDefinition.allowProductMultiplication()) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Czy dokument ma atrybuty Produkt i Numer seryjny.
	 */
	public boolean isProductAndSerialNumber() {
		if (_documentDefinition != null) {
			DocumentDetailLevel detailLevel = _documentDefinition.getDocumentDetailLevel();
			if (detailLevel != null) {
				// The serial number detail level also needs product multiplication to be allowed.
				if (detailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)
						&& _documentDefinition.allowProductMultiplication()) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	public boolean isProductDimensionMatched(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType, Integer dimensionLineIdObject, Integer productId) {
		// The element type must not be null, because switching on a null enum throws
		// NullPointerException.
		switch (budgetDimensionElementType) {
			case TotalProductType:
				return true;

			case ProductTypeCategory:
				// A product matches a category only if the categorisation for this budget type
				// maps the dimension line id to a list that contains the product. A missing map or
				// list means no match.
				Map<Integer, List<Integer>> productCategorizationMap = _productCategorisationByBudgetType.get(budgetType);

				if (productCategorizationMap != null) {
					List<Integer> productIdCategoryList = productCategorizationMap.get(dimensionLineIdObject);

					if (productIdCategoryList != null && productIdCategoryList.contains(productId)) {
						return true;
					}
				}

				return false;

			// For these types the dimension line id is compared directly with the product id, so
			// productId must not be null here.
			case ProductType:
			case SalesPromotionGifts:
			case SalesPromotionFreebies:
			case SalesPromotionProducts:
				return productId.equals(dimensionLineIdObject);
		}

		return false;
	}

	/**
	 * Czy dokument ma atrybut Egzemplarz produktu.
	 */
	public boolean isProductInstance() {
		return getDocumentDefinition().getDocumentDetailLevel().equals(DocumentDetailLevel.ProductInstance);
	}

	public boolean isProductOutsideScopeAlwaysNotMandatory() throws Exception {
		// Cached on first call and never refreshed, so a later change of _documentDefinitionId has
		// no effect. True only for parameter 81 value -2995.
		if (_productsOutsideScopeAlwaysNotMandatory == null) {
			IAppParameterValue obligatoryHandlingInFilteringScopeParameterValue = AppParameterValueManager
					.getInstance().getAppParameterValue(81,
							_documentDefinitionId, null);

			_productsOutsideScopeAlwaysNotMandatory = obligatoryHandlingInFilteringScopeParameterValue.hasValue()
					&& obligatoryHandlingInFilteringScopeParameterValue.getValueAsInt() ==
					-2995;
		}

		return _productsOutsideScopeAlwaysNotMandatory;
	}

	public boolean isProductsOutsideScopeMandatoryIfAdded() throws Exception {
		// Cached like the previous flag, from the same parameter 81. True only for value -2996, so
		// at most one of the two flags is true.
		if (_productsOutsideScopeMandatoryIfAdded == null) {
			IAppParameterValue obligatoryHandlingInFilteringScopeParameterValue = AppParameterValueManager
					.getInstance().getAppParameterValue(81,
							_documentDefinitionId, null);

			_productsOutsideScopeMandatoryIfAdded = obligatoryHandlingInFilteringScopeParameterValue.hasValue()
					&& obligatoryHandlingInFilteringScopeParameterValue.getValueAsInt() ==
					-2996;
		}

		return _productsOutsideScopeMandatoryIfAdded;
	}

	/**
	 * Czy dokument jest typu Ilość jednostki.
	 *
	 * @return Wartość true gdy dokument jest typu Ilość jednostki.
	 */
	public boolean isQuantityMeasure() {
		return _documentDefinition.isQuantityMeasure();
	}

	/**
	 * Czy dokument jest typu Ilość jednostki + ilość rozliczeniowa.
	 *
	 * @return Wartość true gdy dokument jest typu Ilość jednostki + ilość rozliczeniowa.
	 */
	public boolean isQuantityValueMeasure() {
		return _documentDefinition.isQuantityValueMeasure();
	}

	/**
	 * Sprawdza czy wartość parametru kontrolującego zapisywanie pozycji z wartością zero istnieje i jest odpalony.
	 */
	public boolean isSaveItemWithAmountZero() throws Exception {
		// Cached after the first call. A missing or empty parameter 80 is cached as false, and
		// only value -2993 turns the mode on.
		if (_documentItemsSaveWithAmount0Mode == null) {
			IAppParameterValue param =
					AppParameterValueManager.getInstance().getAppParameterValue(80,
							_documentDefinitionId, this);

			if (param != null && param.hasValue()) {
				_documentItemsSaveWithAmount0Mode = param.getValueAsInt() ==
						-2993;
			} else {
				_documentItemsSaveWithAmount0Mode = false;
			}
		}

		return _documentItemsSaveWithAmount0Mode;
	}

	/**
	 * Czy jest ustawiony nowy status.
	 */
	@Override
	public boolean isStatusChangedToStatus(@Nullable Integer statusId) throws Exception {
		boolean isStatusChanged = false;
		
		// With no target status, a change counts only if the status differs from the last one and
		// the document is realized. For example, last 5 and current 7 gives true only when
		// getIsRealized() is true.
		if (statusId == null) {
			isStatusChanged = (_lastStatusId == null || !_lastStatusId.equals(_statusId)) && getIsRealized();
		} else {
			// Sprawdzamy czy obecny status różni się od poprzedniego.
			boolean isStatusDifferentFromLast = _lastStatusId == null || !_lastStatusId.equals(_statusId);

			// Sprawdzamy czy aktualny status to status, który powinien być ustawiony.
			boolean isActualStatusEqualToStatus = _statusId != null && _statusId.equals(statusId);

			// A status change to a target needs both a differing status and the target as current
			// status. For example, last 5, current 7 and target 7 gives true, but target 5 gives
			// false. A null last status always counts as different.
			isStatusChanged = isStatusDifferentFromLast && isActualStatusEqualToStatus;
		}

		return isStatusChanged;
	}

	public boolean isStatusInCommunicationWorkflow() throws Exception {
		List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
		
		if (statusMarkers != null) {
			// A null marker list means the status has no communication workflow marker.
			return statusMarkers.contains(StatusMarkerDefinition.CommunicationWorkflow);
		}
		
		return false;
	}

	public boolean isSuggestingPromotionFulfilled() throws Exception {
		// Defaults to true when parameter 166 is missing or empty. Otherwise only the value 1
		// gives true. The result is cached for the life of the document.
		if (_suggestingPromotionFulfilled == null) {
			boolean isSuggestingPromotionFulfilled = true;

			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			IAppParameterValue parameterValue =
					appParameterValueManager.getAppParameterValue(166,
							_documentDefinitionId, this);

			if (parameterValue != null && parameterValue.hasValue()) {
				Integer value = parameterValue.getValueAsInt();
				isSuggestingPromotionFulfilled = value == 1;
			}

			_suggestingPromotionFulfilled = isSuggestingPromotionFulfilled;
		}

		return _suggestingPromotionFulfilled;
	}

	public boolean isSupplierDocument() {
		// A document is a supplier document exactly when it has a source document.
		return _sourceDocumentForSupplierDocument != null;
	}

	/**
	 * Czy operuje na dostawcy w magazynie.
	 *
	 * @return True - wtedy gdy operuje na dostawcy w magazynie.
	 */
	public boolean isSupplierInventoryState() {
		// Nothing is cached while the definition is null, so the check runs again on the next call
		// and returns false until then.
		if (_isSupplierInventoryState == null) {
			DocumentDefinition documentDefinition = getDocumentDefinition();

			if (documentDefinition != null) {
				Integer documentInventoryPartyRoleId = documentDefinition.getInventoryFromDocumentRoleTypeId();

				_isSupplierInventoryState = documentInventoryPartyRoleId != null
						&& documentInventoryPartyRoleId.intValue() == DocumentRoleType.Supplier.getValue();
			}
		}

		return _isSupplierInventoryState != null ? _isSupplierInventoryState : false;
	}

	/**
	 * Czy operuje na dostawcy w magazynie oraz jest ustawiona odpowiednia konfiguracja Trybu zawężania stanów i sposobu
	 * wertyfikacji.
	 *
	 * @return True - wtedy gdy operuje na dostawcy w magazynie oraz jest ustawiona odpowiednia konfiguracja Trybu
	 * zawężania stanów i sposobu wertyfikacji.
	 */
	public boolean isSupplierInventoryStateAndNarrowingOrStateVerification() {
		boolean isSupplierInventoryStateAndNarrowingOrStateVerification = false;

		if (isSupplierInventoryState()) {
			DocumentDefinition documentDefinition = getDocumentDefinition();
			InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

			// Only evaluated when the document works on the supplier inventory. Then any
			// narrowing-to-state mode or any quantity or value state verification is enough.
			if (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState
					|| inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding
					|| hasInventoryStateVerification() || hasValueInventoryStateVerification()) {
				isSupplierInventoryStateAndNarrowingOrStateVerification = true;
			}
		}

		return isSupplierInventoryStateAndNarrowingOrStateVerification;
	}

	public boolean isTemporary() {
		return _isTemporary;
	}

	/**
	 * Ustawia, czy dokument jest tymczasowy.
	 */
	public void setTemporary(boolean isTemporary) {
		_isTemporary = isTemporary;
	}

	/**
	 * Czy dokument wymaga informacji o poprawności wartości produktów z definicji stanu.
	 *
	 */
	public boolean isValueInformationVerification() {
		boolean isValueInformationVerification = false;

		if (_documentDefinition != null) {
			InventoryStateVerificationMode stateVerificationMode = _documentDefinition.getValueInventoryStateVerificationMode();

			if (stateVerificationMode != null) {
				// Only the Information mode counts. Lock and a null mode give false.
				isValueInformationVerification =
						stateVerificationMode.equals(InventoryStateVerificationMode.Information);
			}
		}

		return isValueInformationVerification;
	}

	/**
	 * Czy dokument jest typu Wartość.
	 *
	 * @return Wartość true gdy dokument jest typu Wartość.
	 */
	public boolean isValueMeasure() {
		return _documentDefinition.isValueMeasure();
	}

	/**
	 * Czy operuje na jakimkolwiek stanie.
	 *
	 * @return True - wtedy gdy operuje na jakimkolwiek stanie.
	 */
	public boolean isWorkingOnAnyInventory() {
		return isWorkingOnInventory() || isWorkingOnValueInventory();
	}

	/**
	 * Czy operuje już na stanie skonkretyzowanym do magazynu.
	 *
	 * @return True jeżeli operuje na stanie skonkretyzowanym do magazynu.
	 */
	public boolean isWorkingOnInventory() {
		// All three inventory identifiers must be set. Any one of them being null means the
		// document does not work on inventory yet.
		return _inventoryType != null && _inventoryEntityId != null && _inventoryEntityElementId != null;
	}

	/**
	 * Czy operuje już na stanie jako źródło wartości do dokumentu skonkretyzowanym do magazynu.
	 *
	 * @return True jeżeli operuje na stanie skonkretyzowanym do magazynu jako warość dokumentu.
	 */
	public boolean isWorkingOnValueInventory() {
		// Same rule as for quantity inventory, applied to the value inventory fields.
		return _valueInventoryType != null && _valueInventoryEntityId != null
				&& _valueInventoryEntityElementId != null;
	}

	public void loadAllBudgetData() throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_23, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_23);
			loadAllBudgetData_aroundBody47$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_23);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_23);
		}
	}

	private static final void loadAllBudgetData_aroundBody46(Document document, JoinPoint point)
	{
		try
		{
			if (document.usesBudgets()) {
				List<Budget> budgetsList = document.getBudgetsForDocument();
				boolean didLoadedBudgets = budgetsList != null && !budgetsList.isEmpty();

				// Budget types are loaded before budgets, because loadBudgetData reads them. Each
				// group is loaded only when the current list is null or empty, so repeated calls do
				// not reload.
				if (!didLoadedBudgets) {
					document.loadBudgetTypeData();
					document.loadBudgetData();
				}

				budgetsList = document.getBudgetsForProduct();
				didLoadedBudgets = budgetsList != null && !budgetsList.isEmpty();

				if (!didLoadedBudgets) {
					document.loadOtherBudgetData();
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	@Override public void loadBudgetData() throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_24, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_24);
			loadBudgetData_aroundBody49$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_24);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_24);
		}
	}

	private static final void loadBudgetData_aroundBody48(Document document, JoinPoint point)
	{
		try
		{
			document.loadBudgetData(true);
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	/**
	 * Ładuje budżety dla dokumentu.
	 */
	public void loadBudgetData(boolean exceptSourceFactLog, boolean loadOnlyDocumentAndPositionBudget) throws Exception {
		BudgetRepository budgetRepository = getBudgetRepository();
		_budgets = budgetRepository.loadBudgets(this, null, null, exceptSourceFactLog, loadOnlyDocumentAndPositionBudget);
		setUIShowBudgetMenu();
	}

	/**
	 * Ładuje budżety dla dokumentu.
	 */
	@Override
	public void loadBudgetData(boolean exceptSourceFactLog) throws Exception {
		BudgetRepository budgetRepository = getBudgetRepository();
		// The second flag comes from userMustSelectBudget(), not from the caller as in the
		// two-argument overload.
		_budgets = budgetRepository.loadBudgets(this, null, null, exceptSourceFactLog, userMustSelectBudget());
		setUIShowBudgetMenu();
	}

	@Override public void loadBudgetTypeData() throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_25);
			loadBudgetTypeData_aroundBody51$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_25);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_25);
		}
	}

	private static final void loadBudgetTypeData_aroundBody50(Document document, JoinPoint point)
	{
		try
		{
			// Find appropriate budget definitions.
			BudgetTypeRepository budgetTypeRepository = document.getBudgetTypeRepository();
			document._budgetTypes = budgetTypeRepository.findDefinitionsForFact(document, document._selectedBudgetUseDefinitionId);

			// Reload selected budget if exist first.
			if (document._selectedBudgetUseDefinitionId != null) {
				document.reloadSelectedBudget(document._selectedBudgetUseDefinitionId);
			} else {
				document.loadBudgetTypeDataRelation();
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	public boolean loadInventory() throws Exception {
		boolean result = true;
		Integer inventoryTypeId = _documentDefinition.getInventoryTypeId();

		if (inventoryTypeId != null) {
			InventoryType inventoryType = InventoryType.find(inventoryTypeId);

			// Only inventory types that need no instance are loaded here. Returns true when there
			// is no inventory type or nothing to load.
			if (!inventoryType.isInventoryInstanceRequired()) {
				result = loadInventoryTypeData(inventoryType);
			}
		}

		return result;
	}

	public void loadLines() throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_26, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_26);
			loadLines_aroundBody53$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_26);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_26);
		}
	}

	private static final void loadLines_aroundBody52(Document document, JoinPoint point)
	{
		try
		{
			DocumentRepository documentRepository = document.getRepositoryForCurrentDocument();

			documentRepository.loadDocumentLine(document);
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

    @Override
    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało załadowac dodatkowych danych budżetowych")
    public void loadOtherBudgetData() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_27, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_27);
            loadOtherBudgetData_aroundBody55$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_27);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_27);
        }
    }

    private static final void loadOtherBudgetData_aroundBody54(Document document, JoinPoint point)
    {
        try
        {

        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się załadować listy scop z poprzednich dokumentów")
    public void loadPreviousScopesList() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_28, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_28);
            loadPreviousScopesList_aroundBody57$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_28);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_28);
        }
    }

    private static final void loadPreviousScopesList_aroundBody56(Document document, JoinPoint point)
    {
        try
        {
            // The lists load only once per document. While the client party summary id is still null,
            // nothing is loaded and the flag stays false, so a later call can still load them.
            if (!document._didCalculatedScopeList && document._clientPartySummaryId != null) {
                ProductScopeRepository productScopeRepository = document.getProductScopeRepository();
                Map<EntityType, List<ProductScope>> resultMap = productScopeRepository.loadPreviousScopesList(document);
                // A key missing from the result map leaves the matching list null.
                document._productScopeList = resultMap.get(EntityType.Product);
                // Emptied whenever the scope lists are reloaded, so no entry outlives the lists it sat
                // next to.
                document._scopeTypeForPromotionTypeList.clear();
                document._productScopeWithCategoryList = resultMap.get(EntityType.Attribute);
                document._didCalculatedScopeList = true;
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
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
        JoinPoint point = Factory.makeJP(ajc$tjp_29, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_29);
            loadValueInventoryState_aroundBody59$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_29);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_29);
        }
    }

    private static final void loadValueInventoryState_aroundBody58(Document document, JoinPoint point)
    {
        try
        {
            if (document.isWorkingOnValueInventory()) {
                InventoryDocumentActionType actionType = document._documentDefinition.getValueInventoryDocumentActionType();
                // A null action type counts as not decrementing.
                boolean inventoryDecrement = actionType != null && actionType
                        .equals(InventoryDocumentActionType.DecrementState);

                InventoryRepository inventoryRepository = document.getInventoryRepository();
                document._valueInventoryState = inventoryRepository.getValueInventoryState(document._valueInventoryType.getInventoryTypeId(),
                        document._valueInventoryEntityId, document._valueInventoryEntityElementId, inventoryDecrement, document._documentId);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się zablokować atrybutów budżetowych")
    public void lockBudgetAttributes() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_30, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_30);
            lockBudgetAttributes_aroundBody61$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_30);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_30);
        }
    }

    private static final void lockBudgetAttributes_aroundBody60(Document document, JoinPoint point)
    {
        try
        {
            document.lockAttributesFromBudgets();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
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
        JoinPoint point = Factory.makeJP(ajc$tjp_31, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_31);
            persist_aroundBody63$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_31);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_31);
        }
    }

    private static final void persist_aroundBody62(Document document, JoinPoint point)
    {
        try
        {
            // The task id is looked up only when it is still unset and all the linking data exists. It
            // is resolved before super.persist() so the id is already set when the document is saved.
            if (document._communicationId != null && document._communicationTaskId == null &&
                    document._currentStep != null && document._linkedEntityId != null && document._linkedEntityElementId != null) {
                document._communicationTaskId = document._currentStep.getCommunicationTaskIdForTaskDefinitionLinkedWithConsumerPromotion(
                        EntityType.DocumentDefinition.getValue(), document._documentDefinitionId, document._linkedEntityId,
                        document._linkedEntityElementId, document._concernsEntityId, document._concernsEntityElementId);
            }

            document.super$persist();

            // The source document is told only after this supplier document has been saved.
            if (document._sourceDocumentForSupplierDocument != null) {
                document._sourceDocumentForSupplierDocument.afterPersistSupplierDocument();
            }

            // Set only after the save and the notification succeed. An exception leaves the document
            // marked as not persisted.
            document._isPersisted = true;

            // The communication task is changed only after the document is saved, so the change never
            // refers to an unsaved document.
            if (document._currentStep != null && document._concernsEntityId != null && document._communicationTaskId != null) {
                document._currentStep.modifyCommunicationTaskForAspectWithExecutionLevel(document._communicationTaskId,
                        document._concernsEntityId, document._concernsEntityElementId);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się zaktualizować łącznego czasu")
    public void persistTotalTimeSpent() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_32, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_32);
            persistTotalTimeSpent_aroundBody65$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_32);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_32);
        }
    }

    private static final void persistTotalTimeSpent_aroundBody64(Document document, JoinPoint point)
    {
        try
        {
            // The time log is updated first so that the total written next includes it.
            document.updateUserDocumentTimeLog();
            DocumentRepository documentRepository = document.getDocumentRepository();
            documentRepository.updateTotalTimeSpent(document);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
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
        JoinPoint point = Factory.makeJP(ajc$tjp_33, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_33);
            reloadBudgetBeforePersist_aroundBody67$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_33);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_33);
        }
    }

    private static final void reloadBudgetBeforePersist_aroundBody66(Document document, JoinPoint point)
    {
        try
        {
            // Only a new document reloads its budgets before saving.
            if (document._isNew) {
                document.loadBudgetData(true, false);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @TouchEntityElementMethodSign(signature = "0.0", message = "Nie udało się przywrócić dokumentu zabezpieczającego w razie anulowania")
    public void restoreAfterCancelSupplierDocument() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_34, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_34);
            restoreAfterCancelSupplierDocument_aroundBody69$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_34);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_34);
        }
    }

    private static final void restoreAfterCancelSupplierDocument_aroundBody68(Document document, JoinPoint point)
    {
        try
        {
            // Cancelling undoes the delete mark on every line before the end-of-supplier-document
            // callback runs.
            for (DocumentLine documentLine : document.getDocumentLines()) {
                documentLine.setMarkedToDelete(false);
            }

            if (document._onSupplierDocumentEnd != null) {
                document._onSupplierDocumentEnd.afterCancel();
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    
    /**
     * Copies the party roles listed by the derived document's definition from this document onto
     * the derived document. Each role is read from the master role given by the map, or from the
     * same role type when the map has no entry. Creator roles are never copied.
     */
    public void rewriteDocumentRole(DocumentDefinition derivedDocumentDefinition, Document derivedDocument, Map<DocumentRoleType, DocumentRoleType> documentDerivationRoleDefinitionCollection) throws Exception
	{
    	List<DocumentPartySummary> documentRoleCollection = null;
    	
    	List<Integer> documentRoleTypeCollection = derivedDocumentDefinition.getDocumentRoleTypeCollection();
		for (Integer documentRoleTypeId : documentRoleTypeCollection)
		{
			DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);
			DocumentRoleType masterDocumentRoleType = null;
			
			if (documentDerivationRoleDefinitionCollection != null)
				masterDocumentRoleType = documentDerivationRoleDefinitionCollection.get(documentRoleType);

			// Only Creator may be left without a master role, so Customer, Supplier and the default
			// branch below always get a non-null master. A Creator entry in the map is ignored by
			// the switch.
			if ((masterDocumentRoleType == null)
				&& (!documentRoleType.equals(DocumentRoleType.Creator)))
				masterDocumentRoleType = documentRoleType; 
			
			switch (documentRoleType)
			{
				case User:
					// Owner is the only fixed role checked for a missing master.
					if (masterDocumentRoleType != null)
						derivedDocument.setOwnerPartySummaryId(this.getPartyRoleIdByDocumentRoleType(masterDocumentRoleType.getValue()));
					break;
				case Customer:
					derivedDocument.setClientPartySummaryId(this.getPartyRoleIdByDocumentRoleType(masterDocumentRoleType.getValue()));
					break;
				case Supplier:
					derivedDocument.setSupplierPartySummaryId(this.getPartyRoleIdByDocumentRoleType(masterDocumentRoleType.getValue()));
					break;
				case Creator:
					break;
				// Other role types are copied only when this document holds a party summary for
				// the master role. The copy is bound to the derived document by entity type and
				// id.
				default:
					DocumentPartySummary sourceDocumentPartySummary = this.findDocumentPartySummary(masterDocumentRoleType.getValue());
					
					if (sourceDocumentPartySummary != null)
					{
						DocumentPartySummary documentRole = new DocumentPartySummary(derivedDocument);
						
						documentRole.setDocumentRoleTypeId(documentRoleTypeId);
						documentRole.setEntityId(EntityType.Document.getValue());
						documentRole.setEntityElementId(derivedDocument.getId());
						documentRole.setPartySummaryId(sourceDocumentPartySummary.getPartySummaryId());
						documentRole.setPartyRoleId(sourceDocumentPartySummary.getPartyRoleId());
						
						// The list is created lazily, so it is null when nothing was copied.
						if (documentRoleCollection == null)
							documentRoleCollection = new ArrayList<DocumentPartySummary>();
						documentRoleCollection.add(documentRole);
					}
					
					break;
			}
		}

		// The derived document keeps its own party summary list unless at least one role was
		// copied.
		if (documentRoleCollection != null)
			derivedDocument.setDocumentPartySummaryList(documentRoleCollection);
	}
    
    /**
     * Applies the same read-only state to one-of-many, many-of-many and simple attributes alike.
     */
    public void setAttributesAvailability(Boolean isReadOnly) throws Exception {
    	for (AttributeOneOfManyValue item : this.getOneOfManyAttributes().values())
			item.setIsReadOnly(isReadOnly);
		for (AttributeManyOfManyValue item : this.getManyOfManyAttributes().values())
			item.setIsReadOnly(isReadOnly);
		for (AttributeValue item : getSimpleAttributes().values())
			item.setIsReadOnly(isReadOnly);		
	}
    
    public void setCanAddProductOutsideOfInventory(boolean canAddProductOutsideOfInventory) {
        _canAddProductOutsideOfInventory = canAddProductOutsideOfInventory;
    }
    
    public void setCanRefreshAttributesBehaviors(boolean value)
	{
		_canRefreshAttributesBehaviors = value;
	}

    public void setCanShowSupllierChoiceDialog(boolean canShow)
    {
        _canShowSupllierChoiceDialog = canShow;
    }
    
    @EntityElementAspectAnnotation
    public void setClientReadOnly() throws Exception
	{
        JoinPoint point = Factory.makeJP(ajc$tjp_35, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_35);
            setClientReadOnly_aroundBody71$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_35);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_35);
        }
    }

    private static final void setClientReadOnly_aroundBody70(Document document, JoinPoint point)
    {
        try
        {
            // A single ReadOnly behavior is applied only to ClientPartySummaryId.
            List<Behavior> behaviors = new ArrayList<Behavior>(1);
            Behavior readOnlyBehavior = new Behavior();
            readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
            readOnlyBehavior.setValue(true);
            behaviors.add(readOnlyBehavior);

            PropertyBehavior clientBehavior = new PropertyBehavior("ClientPartySummaryId", behaviors);
            document.onPropertyBehaviorChange(clientBehavior);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    public void setCanUpdateExistingRelatedInventoryDocument(boolean canUpdateExistingRelatedInventoryDocument) {
        _canUpdateExistingRelatedInventoryDocument = canUpdateExistingRelatedInventoryDocument;
    }
    
    /**
     * Ustawia domyœln¹ datê utworzenia dokumentu.
     */
    @EntityElementAspectAnnotation
    public void setDefaultCreateDate() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_36, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_36);
            setDefaultCreateDate_aroundBody73$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_36);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_36);
        }
    }

    private static final void setDefaultCreateDate_aroundBody72(Document document, JoinPoint point)
    {
        try
        {
            // The system create date must be initialized before findCreateDate reads it.
            document.initializeSystemCreateDate();
            Date createDate = document.findCreateDate();
            document.setCreateDate(createDate);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    @Override
    public void setDerivedDocumentCollection(@NonNull DerivedDocumentCollection derivedDocumentCollection) {
        _derivedDocumentCollection = derivedDocumentCollection;
    }
    
    public void setDidCalculatedScopeList(boolean didCalculatedScopeList) {
        _didCalculatedScopeList = didCalculatedScopeList;
    }
    
    public void setDidGpsSupportStarted(boolean value)
    {
        _gpsSupportStarted = value;
    }
    
    public void setForceEditableDocument(Boolean forceEditableDocument) throws Exception
    {
        _forceEditableDocument = forceEditableDocument;
        // forceEditableDocument is unboxed here, so it must not be null. The creator and modify
        // checks run only when it is true, and scope logging and statistics are blocked only when
        // all three hold.
        _blockScopeLogAndStatistics = forceEditableDocument && this.isCurrentUserCreator() && this.canModifyLinesAndHeader();
    }

	public void setHasDefaultValuesFromSurvey(boolean hasDefaultValuesFromSurvey)
    {
        _hasDefaultValuesFromSurvey = hasDefaultValuesFromSurvey;
    }

	public void setInventoryEntityElementId(Object inventoryEntityElementId) throws Exception
	{
		// Any non-Integer value, including null, clears the id.
		if (inventoryEntityElementId instanceof Integer)
			this.setInventoryEntityElementId((Integer)inventoryEntityElementId);
		else
			this.setInventoryEntityElementId(null);
	}
	
    public void setIsInCommunication(boolean isInCommunication)
    {
        _isInCommunication = isInCommunication;
    }
    
    public void setIsInsideWizard(boolean isInsideWizard)
    {
        _isInsideWizard = isInsideWizard;
    }
    
	public void setLinkedConsumerPromotion(ConsumerPromotion linkedConsumerPromotion)
	{
		_linkedConsumerPromotion = linkedConsumerPromotion;
	}
	
	public void setOnClearQuantityAllVisibleLines(OnClearQuantityAllVisibleLines onClearQuantityAllVisibleLines)
	{
		_onClearQuantityAllVisibleLines = onClearQuantityAllVisibleLines;
	}
	
    public void setOnCreateEmptyLine(OnCreateEmptyLine onCreateEmptyLine)
	{
		_onCreateEmptyLine = onCreateEmptyLine;
	}
	
	public void setOnStatusChanged(OnValueChange onStatusChanged)
	{
	    _onStatusChanged = onStatusChanged;
	}
	
	public void setOnSupplierDocumentEnd(OnSupplierDocumentEnd onSupplierDocumentEnd)
	{
	    _onSupplierDocumentEnd = onSupplierDocumentEnd;
	}
	
	/**
	 * Metoda ustawia identyfikator party role o danym typie.
	 * @throws Exception 
	 */
	public void setPartyRoleIdForDocumentRoleType(Integer documentRoleTypeId, Integer partyRoleId) throws Exception
	{
		DocumentRoleType documentRoleType =  DocumentRoleType.getType(documentRoleTypeId);
		
		switch (documentRoleType) {
            case Customer:
				this.setClientPartySummaryId(partyRoleId); 
				break;
			case Supplier:
				// After the supplier changes, its current behaviors are published again so bound
				// controls refresh.
				this.setSupplierPartySummaryId(partyRoleId);
				PropertyBehavior propertyBehavior = this.getBehaviors("SupplierPartySummaryId");
				this.onPropertyBehaviorChange(propertyBehavior);
				break;
			case User:
				this.setOwnerPartySummaryId(partyRoleId);
				break;
			case Creator:
				this.setCreatorPartySummaryId(partyRoleId);
				break;
			default:
				// For other role types, only an existing party summary is updated. No new summary
				// is created when none is found.
				DocumentPartySummary documentPartySummary = this.findDocumentPartySummary(documentRoleTypeId);
				
				if (documentPartySummary != null) {
					documentPartySummary.setPartyRoleId(partyRoleId);
					PropertyBehavior documentPartySummaryBehaviors = documentPartySummary.getBehaviors("PartyRoleId");
					documentPartySummary.onPropertyBehaviorChange(documentPartySummaryBehaviors);
				}
				
				break;
		}
	}
	
	public void setProductCatalogId(Object productCatalogId) throws Exception
	{
		// A null value passes through as a null id. Any other non-Integer value throws
		// ClassCastException.
		this.setProductCatalogId((Integer)productCatalogId);
	}

	/* Methods */
    
    /**
     * Metoda ustawia identyfikator dokumentu obs³ugi.
     * @param relatedAvailabilityDocumentId
     * @param loadDetails
     * @throws Exception
     */
    public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId, boolean loadDetails) throws Exception {
        _relatedAvailabilityDocumentId = relatedAvailabilityDocumentId;
    
        // Listeners are notified and the document is marked modified even when the id is
        // unchanged.
        this.onPropertyChange("RelatedAvailabilityDocumentId", _relatedAvailabilityDocumentId);
        this.modified();
    }
  
	public void setRelatedInventoryEntityElementId(Object relatedInventoryEntityElementId) throws Exception
	{
		// Unlike setInventoryEntityElementId, a non-Integer value here leaves the current id
		// unchanged instead of clearing it.
		if (relatedInventoryEntityElementId instanceof Integer)
			this.setRelatedInventoryEntityElementId((Integer)relatedInventoryEntityElementId);
	}
	
    public void setRelatedInventoryTypeId(Integer relatedInventoryTypeId) throws Exception
    {
    	// A null type id clears the related inventory type.
    	_relatedInventoryType = (relatedInventoryTypeId == null)
    			? null
    			: InventoryType.find(relatedInventoryTypeId.intValue());
    }

	public void setRelatedValueInventoryEntityElementId(Object relatedValueInventoryEntityElementId) throws Exception
	{
		// A non-Integer value leaves the current id unchanged.
		if (relatedValueInventoryEntityElementId instanceof Integer)
			this.setRelatedValueInventoryEntityElementId((Integer)relatedValueInventoryEntityElementId);
	}
    
    public void setRelatedValueInventoryTypeId(Integer relatedValueInventoryTypeId) throws Exception
    {
    	_relatedValueInventoryType = (relatedValueInventoryTypeId == null)
    			? null
    			: InventoryType.find(relatedValueInventoryTypeId.intValue());
    }
    
    public void setSelectedBudgetUseDefinitionId(Object selectedBudgetUseDefinitionId) throws Exception
    {
        // A null value passes through. Any other non-Integer value throws ClassCastException.
        this.setSelectedBudgetUseDefinitionId((Integer)selectedBudgetUseDefinitionId);
    }
    
    @EntityElementAspectAnnotation
    public void setUIShowBudgetMenu() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_37, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_37);
            setUIShowBudgetMenu_aroundBody75$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_37);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_37);
        }
    }

    private static final void setUIShowBudgetMenu_aroundBody74(Document document, JoinPoint point)
    {
        try
        {
            document.onPropertyChange("UIShowBudgetMenu", document.getUIShowBudgetMenu());
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
	
	public void setValueInventoryEntityElementId(Object valueInventoryEntityElementId) throws Exception
	{
		// Any non-Integer value, including null, clears the id.
		if (valueInventoryEntityElementId instanceof Integer)
			this.setValueInventoryEntityElementId((Integer)valueInventoryEntityElementId);
		else
			this.setValueInventoryEntityElementId(null);		
	}
	
    /**
     * Accepts either a CommunicationExecution or EntityData that contains one. Any other context,
     * or an execution with no current step, leaves the document unchanged.
     */
    public void setupCommunicationContext(Object communicationContext) throws Exception
    {
        CommunicationExecution communicationExecution = null;
        
        if (communicationContext instanceof CommunicationExecution)
            communicationExecution = (CommunicationExecution)communicationContext;
        else if (communicationContext instanceof EntityData)
            communicationExecution = (CommunicationExecution)((EntityData)communicationContext).getFirstElement(EntityType.CommunicationExecution.getEntity());

        if(communicationExecution != null)
        {
            CommunicationStep step = communicationExecution.getCurrentStep();
            if (step != null)
            {
                // Communication values already on the document are kept. Only missing ones are
                // filled from the execution.
                if (this.getCommunicationId() == null)
                    this.setCommunicationId(communicationExecution.getCommunicationId());

                if (this.getCommunication() == null)
                    this.setCommunication(communicationExecution.getCommunication());
                
                // A task is looked up only when the document has neither a task nor a linked
                // entity.
                if (this.getCommunicationTaskId() == null && this.getLinkedEntityId() == null)
                {
                    Integer communicationTaskId = step.getCommunicationTaskIdForDocumentType(this.getDocumentDefinitionId(), false);
                    this.setCommunicationTaskId(communicationTaskId);
                }
                
                // Checked again because the execution may have supplied no communication id.
                if (this.getCommunicationId() != null)
                {
                    this.setCurrentStep(step);
                    
                    DocumentDefinition documentDefinition = this.getDocumentDefinition();
                    
                    Integer availabilityDocumentDefinitionId = documentDefinition.getAvailabilityDocumentDefinitionId();
                    
                    // With an availability document definition, only a BasicDocument receives the
                    // related task. Otherwise the tasks for the related inventory and value
                    // inventory document types are set instead.
                    if (availabilityDocumentDefinitionId != null)
                    {
                        if (this instanceof BasicDocument)
                        {
                            Integer relatedCommunicationTaskId = step.getCommunicationTaskIdForDocumentType(availabilityDocumentDefinitionId, false);
                            ((BasicDocument)this).setRelatedCommunicationTaskId(relatedCommunicationTaskId);
                        }
                    }
                    else
                    {
                        Integer relatedInventoryDocumentTypeId = documentDefinition.getRelatedInventoryDocumentTypeId();
                        // The lookup for inventory document types passes true, unlike the
                        // document's own type above.
                        Integer relatedInventoryDocumentCommunicationTaskId = step.getCommunicationTaskIdForDocumentType(relatedInventoryDocumentTypeId, true);
                        this.setRelatedInventoryDocumentCommunicationTaskId(relatedInventoryDocumentCommunicationTaskId);
                        
                        Integer relatedValueInventoryDocumentTypeId = documentDefinition.getRelatedValueInventoryDocumentTypeId();
                        Integer relatedValueInventoryDocumentCommunicationTaskId = step.getCommunicationTaskIdForDocumentType(relatedValueInventoryDocumentTypeId, true);
                        this.setRelatedValueInventoryDocumentCommunicationTaskId(relatedValueInventoryDocumentCommunicationTaskId);    
                    } 
                }
            }
        }
    }
    
    public void setupInventoryDetailLevel(Integer inventoryTypeId) throws Exception
    {
        InventoryRepository inventoryRepository = this.getInventoryRepository();
        
        DocumentDetailLevel inventoryDetailLevel = inventoryRepository.getInventoryTypeDetailLevel(inventoryTypeId);
        
        this.setInventoryDetailLevel(inventoryDetailLevel);
    }
    
    @EntityElementAspectAnnotation
    public void setupLocked() throws Exception {
        JoinPoint point = Factory.makeJP(ajc$tjp_38, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_38);
            setupLocked_aroundBody77$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_38);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_38);
        }
    }

    private static final void setupLocked_aroundBody76(Document document, JoinPoint point)
    {
        try
        {
            // Stores the current status as the last status, so a later status can be compared with the
            // one held when the document was locked.
            document._lastStatusId = document._statusId;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Method which check if inventory state in header should be verified by
     * system.
     * 
     * @return True if verification should be performed. EG we can override this
     *         method in childs where there no sense to check inventory state.
     */
    public boolean shouldControlQuantityInInventory() {
        boolean hasInventoryStateVerification = this.hasInventoryStateVerification();
        InventoryDocumentActionType actionType = this.getDocumentDefinition().getInventoryDocumentActionType();
        // A missing action type counts as not decrementing.
        boolean hasDecrementingAction = (actionType != null)
                && actionType.equals(InventoryDocumentActionType.DecrementState);
        boolean isSupplierInventoryState = this.isSupplierInventoryState();
        // Requires inventory state verification, plus either a decrementing action or supplier
        // inventory state.
        return hasInventoryStateVerification && (hasDecrementingAction || isSupplierInventoryState);
    }
    
    public boolean shouldShowPreHeader() throws Exception {
        return !this.isForcedEditable();
    }
    
    /**
     * Method which indicates that choice supplier dialog should be shown.
     * Method check if you can choose supplier on position then
     * check if on positions is more than one supplier then you can choose supplier.
     *  
     * @param changeDocumentSupplier
     * @return True if the supplier choice dialog should be shown.
     * @throws Exception
     */
    public boolean shouldShowSupplierChoice(boolean changeDocumentSupplier) throws Exception
    {
        boolean result = false;
        
        // The dialog is never offered unless enabled through setCanShowSupllierChoiceDialog. The
        // flag defaults to false.
        if(_canShowSupllierChoiceDialog == false)
        {
            return result;
        }
        
        if(this.canChooseSupplierOnPosition())
        {
            List<Integer> supplierList = this.getPositionsSupplierList(changeDocumentSupplier);
            
            // Zero or one supplier on the positions leaves nothing to choose, so the result is
            // false.
            if((supplierList.size() > 1))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        } 
        
        return result;
    }

    //endregion

    //region Public methods

    public void updateOriginalDocumentStatus() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_39, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_39);
            updateOriginalDocumentStatus_aroundBody79$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_39);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_39);
        }
    }

    private static final void updateOriginalDocumentStatus_aroundBody78(Document document, JoinPoint point)
    {
        try
        {
            Integer relatedInventoryDocumentTypeId = document._documentDefinition.getRelatedInventoryDocumentTypeId();
            Integer relatedOriginalDocumentId = document.getRelatedInventoryDocumentId();

            if(relatedInventoryDocumentTypeId != null)
            {
                //Pobieranie type'a dokumentu który bêdziemy modyfikowali.
                if(document._relatedInventoryDocumentType == null)
                {
                    document._relatedInventoryDocumentType = DocumentDefinition.find(relatedInventoryDocumentTypeId);
                }

                // Only an increment document whose related type is a decrement document may push its
                // status back; any other pairing leaves the related document alone.
                if(document.isRelationWithOriginalDocumentCorrect(document._documentDefinition, InventoryDocumentActionType.IncrementState,
                                                         document._relatedInventoryDocumentType, InventoryDocumentActionType.DecrementState))
                {
                    DocumentRepository documentRepository = document.getDocumentRepository();

                    // The related status is taken from the dependency between the two workflow
                    // definitions for this document's current status. A null result means no mapping
                    // exists, and nothing is changed.
                    Integer dependencyStatus = documentRepository.getStatusFromDependency(document._documentDefinition.getStatusWorkflowDefinitionId(),
                                                                                          document._relatedInventoryDocumentType.getStatusWorkflowDefinitionId(),
                                                                                          document.getStatusId());

                    if(dependencyStatus != null)
                    {
                        Document relatedInventoryDocument = Document.find(relatedOriginalDocumentId);

                        if(relatedInventoryDocument != null)
                        {
                            Integer relatedInventoryStatusId = relatedInventoryDocument.getStatusId();

                            // The related status is written only when it differs, so a repeated save
                            // with an unchanged status leaves the related document untouched. The flag
                            // is cleared before persist, so the related document is saved with it off.
                            if(!relatedInventoryStatusId.equals(dependencyStatus))
                            {
                                relatedInventoryDocument.setStatusId(dependencyStatus);
                                relatedInventoryDocument.setCanUpdateExistingRelatedInventoryDocument(false);
                                relatedInventoryDocument.persist();
                            }
                        }
                    }
               }
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void updatePrintsCount() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_40, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_40);
            updatePrintsCount_aroundBody81$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_40);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_40);
        }
    }

    private static final void updatePrintsCount_aroundBody80(Document document, JoinPoint point)
    {
        try
        {
            DocumentRepository documentRepository = document.getDocumentRepository();
            documentRepository.updatePrintsCount(document._documentId);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /** Metoda tworz¹ca rekord w tabeli Message odzwierciedlaj¹cy czas w jaki zajê³o wykonanie danej komunikacji. */
    public void updateUserDocumentTimeLog() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_41, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_41);
            updateUserDocumentTimeLog_aroundBody83$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_41);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_41);
        }
    }

    private static final void updateUserDocumentTimeLog_aroundBody82(Document document, JoinPoint point)
    {
        try
        {
            boolean isTimeLogValid = document._userDocumentTimeLog != null
                                     && !document._userDocumentTimeLog.getState().equals(EntityState.Deleted);

            //Wykonujê zapis logu tylko w przypadku dokumentów wygenerowanych na urz¹dzeniu
            if((document._derivedFromDocumentId == null) && isTimeLogValid)
            {
                //Ustawiam datê koñcow¹ przy zapisie.
                document._userDocumentTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());

                //Ustawianie czasu w jakim wykonano komunikacjê w polu activityTime logu.
                Integer documentTimeSpent = document._userDocumentTimeLog.calculateActivityTime();

                document._userDocumentTimeLog.setActivityTime(documentTimeSpent);

                Integer communicationStepId = document._userDocumentTimeLog.getCommunicationStepId();
                // The step id is filled in from the current step only when the log has none and
                // belongs to a communication. If there is no current step, the id stays null.
                if(communicationStepId == null && document._userDocumentTimeLog.getCommunicationId() != null)
                {
                    CommunicationStep communicationStep = document.getCurrentStep();
                    if (communicationStep != null) {
                        document._userDocumentTimeLog.setCommunicationStepId(communicationStep.getCommunicationStepId());
                    }
                }
                document._userDocumentTimeLog.persist();
                // The same value that was stored on the log is added to the total, after the log
                // itself is persisted.
                document.updateTotalTimeSpent(documentTimeSpent);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /** Metoda informuj¹ca czy dokument wymaga od u¿ytkownika wybrania bud¿etu */
    @Override
    public boolean userMustSelectBudget() throws Exception {
        boolean result = false;

        // The answer is cached after the first lookup. When the definition id is still null, false
        // is returned and nothing is cached, so a later call after the id is set looks it up
        // again.
        if(this._userMustSelectBudget == null) {
            if (this._documentDefinitionId != null) {
                IAppParameterValue iAppParameterValue =
                        AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(158),
                                                                                    this._documentDefinitionId,
                                                                                    this);

                if (iAppParameterValue != null) {
                    if (iAppParameterValue.hasValue()) {
                        Integer parameterValue = iAppParameterValue.getValueAsInt();

                        // Only this exact parameter value makes budget selection mandatory. A
                        // missing or empty parameter counts as false.
                        result = (parameterValue.intValue() == -3305);
                    }
                }

                this._userMustSelectBudget = result;
            }
        }
        else
        {
            result = this._userMustSelectBudget;
        }

        return result;
    }

    /** Metoda informuj¹ca czy dokument obs³uguje bud¿ety */
    public boolean usesBudgets() throws Exception {

        // Computed once per instance. A missing or empty parameter is cached as false, so later
        // changes to the parameter are not seen by this instance.
        if(_usesBudgets == null) {
            //sprawdzenie czy dokument obs³uguje bud¿ety
            IAppParameterValue iAppParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                    Integer.valueOf(17), null, this._clientPartySummaryId);
            if ((iAppParameterValue != null) && (iAppParameterValue.hasValue())) {
                int parameterValue = iAppParameterValue.getValueAsInt().intValue();

                // Only the value 1 enables budgets; any other value, such as 0 or 2, disables
                // them.
                _usesBudgets = (parameterValue == 1);
            } else {
                _usesBudgets = false;
            }
        }

        return _usesBudgets;
    }

    /** Metoda zwracaj¹ca listê obiektów PropertyValidation na podstawie kolekcji w³aœciwoœci encji Document */
    public List<PropertyValidation> validateProperty() throws Exception{

        List<PropertyValidation> result = new ArrayList<>();

        // Results keep the order StatusId, ProductCatalogId, ClientPartySummaryId. Properties with
        // no validation info are skipped, so the list can be empty.
        PropertyValidation entityPropertyValidation = this.getValidateInfo("StatusId");

        if( entityPropertyValidation != null)
            result.add(entityPropertyValidation);

        entityPropertyValidation = this.getValidateInfo("ProductCatalogId");

        if( entityPropertyValidation != null)
            result.add(entityPropertyValidation);

        entityPropertyValidation = this.getValidateInfo("ClientPartySummaryId");

        if( entityPropertyValidation != null)
            result.add(entityPropertyValidation);

        return result;
    }

    //endregion Public methods

    //region Protected methods

    protected boolean canModifyDocument() throws Exception
    {
        // Only definitions that can be settled are restricted. Those cannot be modified while in a
        // status carrying the to-settle marker.
        boolean canModifyDocument = true;

        if(_documentDefinition.getCanBeSettled() == true)
        {
            canModifyDocument = !isInStatusWithToSettleMarker();
        }

        return canModifyDocument;
    }

    /**
     * Metoda sprawdzaj¹ca czy mo¿na dokonywaæ zmian na nag³ówku dokumentu.
     */
    protected boolean canModifyHeader() throws Exception {

        boolean canModify = true;

        // A document related to another one may change its header only if it has a related
        // inventory document id, its definition names a related type, and the related inventory
        // document allows header changes.
        if(this.isCurrentDocumentRelatedToOther() &&
           ((this._relatedInventoryDocumentId == null) || (this._documentDefinition.getRelatedInventoryDocumentTypeId() == null)
            || (!this.canModifyHeaderInRelatedInventoryDocument())))

        {
            canModify = false;
        }

        if(canModify)
        {
            // The modification rule set is checked only when the relation check has not already
            // refused.
            canModify = this.isDocumentModificationRuleSetMet();
        }

        return canModify;
    }

    protected void copyAttributeValues(Map<Integer, AttributeValue> fromDocumentAttributes, Map<Integer, AttributeValue> attributeValueCollection)
            throws Exception
    {
        Collection<AttributeValue> attributeValues = attributeValueCollection.values();

        for(AttributeValue attributeValue : attributeValues)
        {
            Integer attributeId = attributeValue.getAttributeId();
            // Attributes are matched by id. Target attributes with no source entry keep their
            // value, and source entries with no target are ignored.
            AttributeValue attributeFromGadget = fromDocumentAttributes.get(attributeId);

            if(attributeFromGadget != null)
            {
                // The target's type picks the cast, so a source value of a different class under
                // the same id fails with ClassCastException. Types not listed here are left
                // unchanged.
                final AttributeValueType attributeType = attributeValue.getAttributeType();

                if(attributeType == AttributeValueType.Text)
                {
                    AttributeTextValue from = (AttributeTextValue)attributeFromGadget;
                    AttributeTextValue to = (AttributeTextValue)attributeValue;
                    AttributeTextValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Integer)
                {
                    AttributeIntegerValue from = (AttributeIntegerValue)attributeFromGadget;
                    AttributeIntegerValue to = (AttributeIntegerValue)attributeValue;
                    AttributeIntegerValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Decimal)
                {
                    AttributeDecimalValue from = (AttributeDecimalValue)attributeFromGadget;
                    AttributeDecimalValue to = (AttributeDecimalValue)attributeValue;
                    AttributeDecimalValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Boolean)
                {
                    AttributeBooleanValue from = (AttributeBooleanValue)attributeFromGadget;
                    AttributeBooleanValue to = (AttributeBooleanValue)attributeValue;
                    AttributeBooleanValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.OneOfMany)
                {
                    AttributeOneOfManyValue from = (AttributeOneOfManyValue)attributeFromGadget;
                    AttributeOneOfManyValue to = (AttributeOneOfManyValue)attributeValue;
                    AttributeOneOfManyValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.ManyOfMany)
                {
                    AttributeManyOfManyValue from = (AttributeManyOfManyValue)attributeFromGadget;
                    AttributeManyOfManyValue to = (AttributeManyOfManyValue)attributeValue;
                    AttributeManyOfManyValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.DateTime)
                {
                    AttributeDateTimeValue from = (AttributeDateTimeValue)attributeFromGadget;
                    AttributeDateTimeValue to = (AttributeDateTimeValue)attributeValue;
                    AttributeDateTimeValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.ShortDate)
                {
                    AttributeShortDateValue from = (AttributeShortDateValue)attributeFromGadget;
                    AttributeShortDateValue to = (AttributeShortDateValue)attributeValue;
                    AttributeShortDateValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Time)
                {
                    AttributeTimeValue from = (AttributeTimeValue)attributeFromGadget;
                    AttributeTimeValue to = (AttributeTimeValue)attributeValue;
                    AttributeTimeValue.copyValues(from, to, true);
                }

            }
        }
    }

    /**
     * Default for subclasses to override: positions are required.
     */
    protected boolean documentPositionsRequired() throws Exception {
        return true;
    }

    protected String entityOperationExtenstion(String objectName, String interfaceTypeName) throws Exception
    {
        StringBuilder resultBuilder = new StringBuilder("");

        String message = EntityOperationManager.getInstance().getBlockingOperationOnEntityElement(objectName, interfaceTypeName, this);
        if ((message != null) && (!message.isEmpty()))
        {
            resultBuilder.append(message);
        }

        // Never null; the result is empty when there is no blocking message.
        return resultBuilder.toString();
    }

    protected void executeGeolocalization() throws Exception
    {
        if (_communicationId != null)
        {

            //Pobieranie geolokalizacji z klienta.
            Communication communication = Communication.find(_communicationId);

            // Geolocation runs only for a communication that exists, has a target address whose
            // address has a geo id, and allows content definition. In every other case _gpsSupport
            // keeps its previous value.
            if ((communication != null) && (communication.getToAddressId() != null))
            {
                PartyAddressRepository partyAddressRepository = this.getPartyAddressRepository();
                Integer addressGeoId = partyAddressRepository.findAddressGeoId(communication.getToAddressId());

                if ((addressGeoId != null)  && (communication.isPossibleContentDefinition()))
                {
                    PartyRole clientPartyRole = PartyRole.find(_clientPartySummaryId);
                    GpsSupportManager gpsSupportManager = GpsSupportManager.getInstance(clientPartyRole);
                    Date date = new zallatia.common.Date();

                    // The support is requested for the document definition, then re-pointed at the
                    // Document entity and this document's id.
                    this._gpsSupport = gpsSupportManager.getGpsSupport(
                            date, _clientPartySummaryId, addressGeoId,
                            EntityType.DocumentDefinition.getValue(),
                            _documentDefinitionId, this, GeolocationExecutionPoint.CreateDocument);

                    _gpsSupport.setEntityId(EntityType.Document.getValue());
                    _gpsSupport.setEntityElementId(_documentId);
                }
            }
        }
    }

    protected String getAttributeEntryName(Integer positionId) throws Exception
    {
        if(_attributeEntryNames == null)
        {
            _attributeEntryNames = new SparseArray<String>();
        }

        // Names are cached per position id. A null name from the repository is stored as null, so
        // the next call for that id queries again.
        String attributeEntryName = _attributeEntryNames.get(positionId);

        if(attributeEntryName == null)
        {
            AttributeEntryRepository attributeEntryRepository = getAttributeEntryRepository();
            attributeEntryName = attributeEntryRepository.getAttributeEntryName(positionId);
            // The Integer key is unboxed here, so a null positionId fails with an exception.
            _attributeEntryNames.append(positionId, attributeEntryName);
        }

        return attributeEntryName;
    }

    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        return getDocumentRepository();
    }

    protected Behavior getNotRequiredSetBehavior()
    {
        // Marks a field as not required.
        Behavior behaviour = new Behavior();

        behaviour.setBehaviorType(BehaviorType.Required);
        behaviour.setValue(false);

        return behaviour;
    }

    /**
     * Default count of one for subclasses to override.
     */
    protected BigDecimal getNumberOfDocuments()
    {
        return BigDecimal.ONE;
    }

    /**
     * Zwraca property, który ma ustawiæ kontrolkê produktu na ReadOnly, do Override w dokumentach, w których ma byæ niemo¿liwa modyfikacja produktu.
     * @return poprawny property
     */
    protected Behavior getProductCatalogReadOnlyBehavior() throws Exception
    {
        return getReadOnlySetBehavior();
    }

    /**
     * Read-only set to the given value, regardless of entity state.
     */
    protected Behavior getReadOnlyBehavior(boolean value)
    {
        Behavior behavior = new Behavior();

        behavior.setBehaviorType(BehaviorType.ReadOnly);
        behavior.setValue(value);

        return behavior;
    }

    protected Behavior getReadOnlySetBehavior()
    {
        Behavior behavior = new Behavior();

        behavior.setBehaviorType(BehaviorType.ReadOnly);
        // Read-only for every state except New, so the field can be edited only before the
        // document is first saved.
        behavior.setValue(getState() != EntityState.New);

        return behavior;
    }

    @Override
    protected RefreshElement getRefreshElement() {

        RefreshElement refreshElement = new RefreshElement();

        refreshElement.setEntityId(EntityType.Document.getValue());
        refreshElement.setEntityKey(_documentId);
        // The key mapping name matches the "Id" entry in the changes map below.
        refreshElement.setEntityKeyMapping("Id");

        Map<String, Integer> changes = new HashMap<String, Integer>();

        changes.put("Id", _documentId);
        changes.put("DocumentDefinitionId", _documentDefinitionId);

        refreshElement.setChanges(changes);

        // Appends a second refresh element as a side effect before this one is returned.
        appendSecondRefreshElement();

        return refreshElement;
    }

    /**
     * Marks a field as required.
     */
    protected Behavior getRequiredSetBehavior()
    {
        Behavior behavior = new Behavior();

        behavior.setBehaviorType(BehaviorType.Required);
        behavior.setValue(true);

        return behavior;
    }

    protected boolean hasAnyNonStereotypeRoleAssigned() throws Exception
    {
        List<Integer> nonStereotypeRoleTypeCollection = _documentDefinition.getDocumentNonStereotypeRoleTypeCollection();

        // A null collection and an empty collection both count as no role assigned.
        return ((nonStereotypeRoleTypeCollection != null) && !nonStereotypeRoleTypeCollection.isEmpty());
    }

    /**
     * Default for subclasses to override: the document has a product catalog.
     */
    protected boolean hasProductCatalog()
    {
        return true;
    }

    /**
     * Default for subclasses to override: no sales promotion freebies.
     */
    protected boolean hasSalesPromotionFreebies()
    {
        return false;
    }

    protected boolean isCurrentDocumentRelatedToOther()
    {
        InventoryDocumentActionType documentDefinitionActionType =
                _documentDefinition.getInventoryDocumentActionType();

        boolean isDecrementState = ((documentDefinitionActionType != null) &&
                                    (documentDefinitionActionType.equals(InventoryDocumentActionType.DecrementState)));

        InventoryDocumentActionType valueInventoryDocumentActionType =
                _documentDefinition.getValueInventoryDocumentActionType();

        boolean isDecrementValueState =  ((valueInventoryDocumentActionType != null) &&
                                          (valueInventoryDocumentActionType.equals(InventoryDocumentActionType.DecrementState)));

        // A null action type counts as "not decrement". For example, a set related id with a null
        // action type makes this true.
        return (((this._relatedInventoryDocumentId != null) && (!isDecrementState)) ||
                ((this._relatedValueInventoryDocumentId != null) && (!isDecrementValueState)));
    }

    protected boolean canCreateAnyDocumentBasedOnActionMultiplicity(
            Integer documentDefinitionId, ActionMultiplicityMode actionMultiplicityMode, Integer documentId, Integer ownerPartyId,
            Integer clientPartyId, Integer concernsEntityId, Integer concernsEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId,
            boolean checkCurrentDocument) throws Exception {

        boolean canCreateDocument = false;
        DocumentRepository documentRepository = getDocumentRepository();

        // In Multiple mode without checking the current document, creation is always allowed and
        // the repository is not queried. Otherwise creation is allowed only when no matching
        // execution exists.
        if (actionMultiplicityMode == ActionMultiplicityMode.Multiple && checkCurrentDocument != true) {
            canCreateDocument = true;
        } else {
            canCreateDocument = !documentRepository.existsExecution(
                    actionMultiplicityMode, documentDefinitionId, ownerPartyId, documentId,
                    clientPartyId, null, null, concernsEntityId, concernsEntityElementId,
                    linkedEntityId, linkedEntityElementId);
        }

        return canCreateDocument;
    }

    protected boolean canCreateAvailabilityDocumentBasedOnActionMultiplicity() throws Exception{

        DocumentDefinition documentDefinition = getDocumentDefinition();

        Integer availabilityDocumentDefinitionId = documentDefinition.getAvailabilityDocumentDefinitionId();

        DocumentDefinition availabilityDocumentDefinition = DocumentDefinition.find(documentDefinition.getAvailabilityDocumentDefinitionId());

        ActionMultiplicityMode actionMultiplicityMode = ActionMultiplicityMode.getType(availabilityDocumentDefinition.getActionMultiplicityModeId());

        // No document id is passed and checkCurrentDocument is false, so a Multiple-mode
        // availability definition always allows creation.
        return canCreateAnyDocumentBasedOnActionMultiplicity(availabilityDocumentDefinitionId, actionMultiplicityMode,
                null, getOwnerPartySummaryId(), getClientPartyRoleId(), _concernsEntityId,
                _concernsEntityElementId, _linkedEntityId, _linkedEntityElementId, false);
    }

    protected boolean canCreateBasedOnActionMultiplicity(boolean checkCurrentDocument) throws Exception {

        DocumentDefinition documentDefinition = getDocumentDefinition();
        ActionMultiplicityMode actionMultiplicityMode = ActionMultiplicityMode.getType(documentDefinition.getActionMultiplicityModeId());

        // This document's id and the caller's flag are passed, unlike the availability check.
        return canCreateAnyDocumentBasedOnActionMultiplicity(_documentDefinitionId, actionMultiplicityMode,
                _documentId, getOwnerPartySummaryId(),
                getClientPartyRoleId(), _concernsEntityId, _concernsEntityElementId,
                _linkedEntityId, _linkedEntityElementId, checkCurrentDocument);

    }

    /**
     * Metoda sprawdza, czy dla danej komunikacji nie istnieje juz dokument tej definicji.
     */
    protected boolean canCreateBasedOnCommunicationMultplicity() throws Exception {

        DocumentRepository documentRepository = getDocumentRepository();

        // The last argument only tells whether an audited document id is set; its value is not
        // passed.
        final boolean isDocument = documentRepository.isDocument(
                _documentDefinitionId, _communicationId, _productCatalogId,
                _concernsEntityId, _concernsEntityElementId, _linkedEntityId,_linkedEntityElementId,
                (_auditedDocumentId != null));

        // Creation is allowed only when no document of this definition already matches the
        // communication and the other keys.
        return !isDocument;
    }

    //endregion Protected methods

  //endregion
  
  protected void refreshAttributesBehavior()
  {
    
  }

  
  /**
   * Sprawdza czy dokument ma zostać zablokowany do edycji na podstawie statusu i realizacji dokumentu
   * 
   * @return dokument zablokowany
   * @throws Exception
   */
  protected boolean isDocumentBlock()
      throws Exception
  {
    // jeżeli poprzedni status jest równy obecnemu statusowi i dokument jest zrealizowany to blokujemy
    return (_lastStatusId != null && _lastStatusId.equals(_statusId) && getIsRealized());
  }
  
  /**
   * Sprawdza czy modyfikacja pozycji dokumentu spełnia rule-set.
   * 
   * @return Czy rule-set zatwierdzony.
   * @throws LibraryException
   *         Wyjątek techniczny.
   */
  protected boolean isDocumentLineModificationRuleSetMet()
      throws LibraryException
  {
    // This is false when there is no definition, no rule-set id or no loaded rule set. A missing
    // rule set means not met, unlike for price lists.
    boolean ruleSetMet = false;

    if (_documentDefinition != null)
    {
      Integer ruleSetId;

      //  Pobranie identyfikatora rule-setu.
      ruleSetId = _documentDefinition.getDocumentLineModificationRuleSetId();
      
      if (ruleSetId != null)
      {
        //  Określenie zachowania dla rule-setu.
        RuleSet ruleSet;

        ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);

        if (ruleSet != null)
        {
          ruleSetMet = ruleSet.evaluate(this);
        }
      }
    }
    
    return ruleSetMet;
  }

  /**
   * Sprawdza czy edycja dokumentu spełnia rule-set.
   * 
   * @return Czy rule-set zatwierdzony.
   * @throws LibraryException
   *         Wyjątek techniczny.
   */
  protected boolean isDocumentModificationRuleSetMet()
      throws LibraryException
  {
    // This is false when there is no definition, no rule-set id or no loaded rule set.
    boolean ruleSetMet = false;

    if (_documentDefinition != null)
    {
      Integer ruleSetId;

      // Pobranie identyfikatora rule-setu.
      ruleSetId = _documentDefinition.getDocumentModificationRuleSetId();
      
      if (ruleSetId != null)
      {
        RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
       
        if (ruleSet != null)
        {
          ruleSetMet = ruleSet.evaluate(this);
        }
      }
    }
    
    return ruleSetMet;
  }

  /**
   * Metoda sprawdza, czy rola dokumentu została przeniesiona z roli umowy na ten dokument.
   * 
   * @param documentRoleTypeId
   *          Id typu roli dokumentu.
   * @return Czy rola umowy została przeniesiona na dokument.
   * @throws Exception
   */
  protected boolean isDocumentRoleMovedFromContractRole(Integer documentRoleTypeId)
      throws Exception
  {
    boolean isMovedFromContractRole = false;

    if ((_consumerPromotionDocumentLinkDefinition != null) &&
        (_consumerPromotionDocumentLinkDefinition.getDocumentRoleLinkDefinition() != null))
    {
      Iterator<ConsumerPromotionDocumentRoleLinkDefinition> iterator =
          _consumerPromotionDocumentLinkDefinition.getDocumentRoleLinkDefinition().iterator();

      // The loop stops at the first matching role. Each link definition's role type id must be
      // non-null, since equals is called on it. A null argument never matches.
      while (isMovedFromContractRole == false && iterator.hasNext())
      {
        ConsumerPromotionDocumentRoleLinkDefinition consumerPromotionDocumentRoleLinkDefinition =
            iterator.next();

        isMovedFromContractRole = consumerPromotionDocumentRoleLinkDefinition
            .getDocumentRoleTypeId().equals(documentRoleTypeId);
      }
    }

    return isMovedFromContractRole;
  }

  /**
   * Metoda sprawdza, czy istnieje powód do tego aby wymusić edycję dokumentu.
   * @return Czy wymusić edycję dokumentu.
   */
  protected boolean isForcedEditable()
  {
    // A null flag counts as not forced.
    return (_forceEditableDocument != null && _forceEditableDocument == true);
  }

  /**
   * Czy dokument korzysta z zarządzania stanem magazynowym.
   * @return {@code true} jeśli dokument korzysta z zarządzania stanem magazynowym instancji magazynu
   * @throws Exception wyjątek techniczny
   */
  protected boolean isWorkingOnAnyInstanceInventory() throws Exception{
    Integer inventoryTypeId;
    boolean isInventoryInstanceRequired = false;

    // _documentDefinition must be non-null. The value inventory type is checked only when the
    // inventory type does not already require an instance. For example, inventory type 1 requiring
    // an instance returns true without looking at the value type.
    if ((inventoryTypeId = _documentDefinition.getInventoryTypeId()) != null)
    {
      InventoryType inventoryType = InventoryType.find(inventoryTypeId);
      isInventoryInstanceRequired = inventoryType != null && inventoryType.isInventoryInstanceRequired();
    }

    if (!(isInventoryInstanceRequired) && (inventoryTypeId = _documentDefinition.getValueInventoryTypeId()) != null)
    {
      InventoryType valueInventory = InventoryType.find(inventoryTypeId);
      isInventoryInstanceRequired = valueInventory != null && valueInventory.isInventoryInstanceRequired();
    }

    return isInventoryInstanceRequired;
  }
  
  /**
   * Ładuje dostępne cenniki na podstawie rule-setów.
   * 
   * @param document
   *        Dokument, z którego pobierana jest definicja dokumentu.
   * @throws Exception
   *         Wyjątek techniczny.
   */
  protected void loadAvailablePriceListCollection(Document document)
      throws Exception
  {
    Integer documentDefinitionId;

    documentDefinitionId = document.getDocumentDefinitionId();

    // Rule sets are evaluated against this document. The argument only supplies the definition id.
    loadAvailablePriceListCollection(this, documentDefinitionId);
  }

  /**
   * Ładuje dostępne cenniki na podstawie rule-setów.
   * 
   * @param documentDefinitionId
   *        Identyfikator definicji dokumentu.
   * @throws Exception
   *         Wyjątek techniczny.
   */
  protected void loadAvailablePriceListCollection(Document document, Integer documentDefinitionId)
      throws Exception
  {
    
    //  Sprawdzenie w cache czy pobrane dane dla danej definicji dokumentu.
    if (_priceListCollectionMap.containsKey(documentDefinitionId) == false)
    {
      Map<Integer, PriceListCollection> priceListRuleSetCollection;
      PriceListCollection documentPriceList;
      PriceListRepository priceListRepository;

      priceListRepository = getPriceListRepository();

      //  Pobranie rule setów.
      priceListRuleSetCollection = priceListRepository.
          loadPriceListRuleSetCollection(documentDefinitionId);

      //  Utworzenie nowej kolekcji przechowującej dostępne listy cenowe.
      documentPriceList = new PriceListCollection();

      //  Pobranie rule-setów do zweryfikowania i pobrania dostępnych dla tej definicji dokumentu definicji cenników.
      for (Entry<Integer, PriceListCollection> priceListRuleSetEntry : priceListRuleSetCollection.entrySet())
      {
        boolean isValid;

        int ruleSetId = priceListRuleSetEntry.getKey();
        RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
        // A rule set id with no loaded rule set is treated as passing, so its price lists are
        // offered.
        isValid = true;

        if (ruleSet != null)
        {
          // This is evaluated against the passed document, while the result is cached in this
          // document's map.
          isValid = ruleSet.evaluate(document);
        }

        if (isValid)
        {
          for (PriceList priceList : priceListRuleSetEntry.getValue())
          {
            // A price list allowed by several rule sets is added once, judged by PriceList
            // equality.
            if (documentPriceList.contains(priceList) == false)
            {
              documentPriceList.add(priceList);
            }
          }
        }
      }

      //  Dodanie kolekcji do puli.
      _priceListCollectionMap.put(documentDefinitionId, documentPriceList);
    }
  }
  
  /**
   * Ładuje dostępne cenniki na podstawie rule-setów.
   * @throws Exception
   *         Wyjątek techniczny.
   */
  protected void loadAvailablePriceListCollection()
      throws Exception
  {
    // Czyszczenie dostępnych cenników.
    _priceListCollectionMap.clear();
    
    // Clearing first forces every definition id to be reloaded, bypassing the cache.
    loadAvailablePriceListCollection(this);
  }
  
  /**
   * Ładuje budżety dla produktów.
   * @throws Exception Wyjątek techniczny.
   */
  protected void loadBudgetsForProduct(Integer productId, SalesPromotionGiftType giftType)
      throws Exception{
    List<Budget> budgetsForProduct;
    BudgetRepository budgetRepository;

    budgetRepository = getBudgetRepository();
    // Cleared first so that a product with no budgets leaves no budget from a previously loaded
    // product as current.
    _currentProductBudget = null;
    budgetsForProduct = budgetRepository.loadBudgets(this, productId, giftType,true);
    if (budgetsForProduct != null && !budgetsForProduct.isEmpty())
    {
      //W przypadku gdyby więcej niż jeden budżet zwróciło to aplikacja jako bieżący bierze pod uwagę tylko jeden.
      _currentProductBudget = budgetsForProduct.get(0);
      if(_productBudgets == null)
      {
        // The list is copied so that later additions do not change the list returned by the
        // repository.
        _productBudgets = new ArrayList<Budget>(budgetsForProduct);
        for (Budget item : budgetsForProduct)
        {
          // Categorisation is added in both branches for every returned budget, even one already
          // in _productBudgets. Loading the same product twice records its id twice.
          addProductCategorisation(productId, item);
        }
      }
      else
      {
        for (Budget item : budgetsForProduct)
        {
          addProductCategorisation(productId, item);
          // Duplicate budgets are skipped by Budget equality, while their categorisation is still
          // recorded above.
          if(!_productBudgets.contains(item))
            _productBudgets.add(item);
        }
      }
    }
  }
  
  /**
   * Ustawia informację o zawartości per stan magazynu oraz handluje stan dokumentu.
   * @param valueInventoryType Typ stanu magazynu
   * @return czy istnieje przypisanie stanu magazynowego do roli partnera
   * @throws Exception Wyjątek techniczny.
   */
  protected boolean loadValueInventoryTypeData(InventoryType valueInventoryType)
      throws Exception{
    
    final Integer valueInventoryEntityId;
    Integer valueInventoryEntityElementId;
    Integer valueInventoryFromDocumentRoleTypeId;
    PartyRole partyRole;
    Integer partyRoleTypeId;
    Integer valueInventoryTypeId;
    // This is true when no role type is configured or no party role is found. It is false only
    // when the assignment check fails.
    boolean retValue = true;
    
    //pobieramy id typu roli dokumentu, w której się zatrzymuje dokument z definicji dokumentu, z którego stan jest wyliczany
    valueInventoryFromDocumentRoleTypeId = _documentDefinition.getValueInventoryFromDocumentRoleTypeId();
    
    if(valueInventoryFromDocumentRoleTypeId != null){
    
      partyRole = findPartyRole(valueInventoryFromDocumentRoleTypeId);
      
      if(partyRole != null){
        
        //pobieramy id typu roli partnera, w którym zatrzymał się dokument 
        partyRoleTypeId = partyRole.getPartyRoleTypeId();
        
        //pbieramy id typu stanu magazynowego, od którego liczony będzie stan aktualny magazynu
        valueInventoryTypeId = valueInventoryType.getInventoryTypeId();
        
        //sprawdzamy, czy przypisanie stanu magazynowego do tej roli - w tym, czy jest aktywne
        retValue = checkIfAssignmentExists(partyRoleTypeId, valueInventoryTypeId);
        
        if(retValue == true){
          // id partnera, dla którego liczony jest stan
          valueInventoryEntityElementId = partyRole.getPartyId();
          valueInventoryEntityId = EntityType.Party.getValue();
  
          // The type, entity and element ids are all set before the state is loaded, and only when
          // an assignment exists.
          setValueInventoryTypeId(valueInventoryTypeId);
          setValueInventoryEntityId(valueInventoryEntityId);
          setValueInventoryEntityElementId(valueInventoryEntityElementId);
  
          loadValueInventoryState();
        }
      }
      else{
        // Only the element id is cleared here. The type id and entity id keep their previous
        // values.
        setValueInventoryEntityElementId(null);
      }
    }
    
    return retValue;
    
  }
  
  
  /**
   * Uruchamia zdarzenie onPropertyChanged dla właściwości ze sformatowaną wartością i kolorem dokumentu.
   * @throws Exception wyjątek techniczny.
   */
  protected void notifyDocumentValueChanged() throws Exception
  {
    String formattedDocumentValue = getUIDisplayValue();
    int documentColor = getUIDisplayValueColor();
    // The property names passed here are the names observers receive. Both notifications are sent
    // after both values are computed.
    onPropertyChange("UIDisplayValue", formattedDocumentValue);
    onPropertyChange("UIDisplayValueColor", documentColor);
  }
  
  /**
   * Sprawdza czy kontrola stanu magazynowego dla dokumentu może być wykonywana
   *
   * @return {@code true} jeśli kontrola stanu magazynowego może być wykonywana, {@code false} w przeciwnym wypadku
   */
  protected boolean shouldControlValueInInventory()
  {
    boolean hasValueInventoryStateVerification = hasValueInventoryStateVerification();
    InventoryDocumentActionType actionType = getDocumentDefinition().getValueInventoryDocumentActionType();
    boolean hasDecrementingAction = actionType != null &&
                                    actionType.equals(InventoryDocumentActionType.DecrementState);

    boolean isSupplierInventoryState = isSupplierInventoryState();
    // For example, with verification on, an IncrementState action and a non-supplier state, this
    // returns false. With DecrementState, it returns true.
    return hasValueInventoryStateVerification && (hasDecrementingAction || isSupplierInventoryState);
  }
  
  @Override
  protected void reloadBudgetTypeWithAttributeForDimension(Integer attributeId) throws Exception
  {
    // Czy definicja dokumentu generuje budżety dla atrybutu, którego zmieniono wartość ?
    // Dokument musi być zainteresowany wybraną wartościa oraz posiadać budżety stworzone dla zdefiniowanych wymiarów
    if (usesBudgets())
    {
      //  Jeżeli dokument posiada budżety to jest to dokument wczytany z bazy więc znajdziemy i zaktualizujemy
    if (_budgets != null && !_budgets.isEmpty())
    {
      // pobranie wymiaru dla którego atrybut został przypisany
      BudgetDimensionType budgetDimensionType = _attributesForDimensions.get(attributeId);

    //  Jeżeli dokument nie posiada budżetów, tworzona jest pusta lista.
    if (_budgets == null)
    {
        _budgets = new ArrayList<Budget>();
    }
      // zaktualizowanie atrybutów dla wymiarów
      BudgetManager.reloadBudgetsWithAttributeForDimension(this, _budgets, attributeId, budgetDimensionType);

      // A change on the Structure dimension also reloads product budgets.
      if(budgetDimensionType == BudgetDimensionType.Structure)
        loadBudgetsForProducts();
    }
      // dokument jest dopiero tworzony więc należy wygenerować na podstawie definicji budżetu dla różnych wartości atrybutu
      else if (_isNew)
      {
        // A new document without budgets builds them from the budget definitions. A loaded
        // document with an empty budget list gets nothing here.
        loadBudgetData();
      }
    }
  }
  
  /**
   * Obsługa przypisania roli partnera do roli dokumentu, która nie jest rolą stereotypową.<br>
   * Ładuje stan magazynowy dla dokumentu, jeśli rola dokumentu jest rolą, z której wyliczany jest stan magazynowy.
   * @param documentRoleTypeId Typ roli dokumentu.
   * @throws Exception Wyjątek techniczny.
   */
  void handlePartyRoleInNonStereotypeDocumentRole(Integer documentRoleTypeId) throws Exception{
    
    Integer valueInventoryFromDocumentRoleTypeId = _documentDefinition.getValueInventoryFromDocumentRoleTypeId();
    
    // Inventory is loaded only when the assigned role is the one the value inventory is computed
    // from.
    if (Binding.objectsEqual(documentRoleTypeId, valueInventoryFromDocumentRoleTypeId))
      loadValueInventory();
  }
  
  /**
   * Ładuje definicję powiązania promocji konsumenckiej z dokumentem.
   * @throws Exception Wyjątek techniczny.
   */
  void loadConsumerPromotionDocumentLinkDefinition()
      throws Exception{
    //  Pobranie warunków rozliczania promocji.
    if (_consumerPromotionDocumentLinkDefinition == null)
    {
      // If the repository returns null, the field stays null and the next call queries again.
      ConsumerPromotionRepository consumerPromotionRepository;
      ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition;
      
      consumerPromotionRepository  = (ConsumerPromotionRepository) 
          RepositoryFactory
              .getInstance().getEntityRepository(EntityType.ConsumerPromotion.getValue());
      
      consumerPromotionDocumentLinkDefinition  = 
          consumerPromotionRepository.getDocumentLinkDetails(_linkedEntityElementId, _documentDefinitionId);
      
      _consumerPromotionDocumentLinkDefinition = consumerPromotionDocumentLinkDefinition;
    }

  }
  
  /**
   * Sprawdza, czy obie akcje są ustawione (różne od braku akcji) i sobie równe.
   */
  private boolean actionsSetEqual(InventoryDocumentActionType actionType, InventoryDocumentActionType valueInventoryActionType){
    
    // Null and NoAction both count as unset. For example, DecrementState with DecrementState gives
    // true, and NoAction with NoAction gives false.
    boolean actionTypeChoosen = actionType != null &&
        actionType.equals(InventoryDocumentActionType.NoAction) == false;
    boolean valueInventoryActionTypeChoosen = valueInventoryActionType != null &&
        valueInventoryActionType.equals(InventoryDocumentActionType.NoAction) == false;
    
    return actionTypeChoosen && valueInventoryActionTypeChoosen && actionType.equals(valueInventoryActionType);
    
  }
  
  /**
   * Dodaje komunikat walidacyjny do listy komunikatów.
   * 
   * @param messages
   *        Lista komunikatów.
   * @param validationMessage
   *        Tekst komunikatu.
   */
  private void addErrorValidation(List<ValidationInfo> messages,
      String validationMessage)
  {
    ValidationInfo validationInfo;

    validationInfo = new ValidationInfo();
    // Messages added through this method always have the Error type.
    validationInfo.setValidationType(ValidationType.Error);
    validationInfo.setMessage(validationMessage);

    messages.add(validationInfo);
  }
  
  /**
   * Dodaje informację o kategoryzacji produktów względem budżetu
   * @param productId identyfikator produktu dla którego został zwrócony budżet
   * @param budget budżet produktu
   */
  private void addProductCategorisation(Integer productId, Budget budget)
  {
    BudgetType budgetType = budget.getBudgetType();
    BudgetDimensionElementType dimensionElementTypeForProductDimension = budgetType
        .getDimensionElementTypeFor(BudgetDimensionType.Product);
    // Only budgets whose product dimension is ProductTypeCategory are recorded. For example,
    // product 7 with a budget whose product element id is 3 gives map[budgetType][3] = [7].
    if (dimensionElementTypeForProductDimension != null &&
        dimensionElementTypeForProductDimension == BudgetDimensionElementType.ProductTypeCategory)
    {
      Map<Integer, List<Integer>> budgetCategorisation = _productCategorisationByBudgetType.get(budgetType);
      if (budgetCategorisation == null)
      {
        budgetCategorisation = new HashMap<Integer, List<Integer>>();
        _productCategorisationByBudgetType.put(budgetType, budgetCategorisation);
      }
      Integer productEntityElementId = budget.getProductEntityElementId();
      List<Integer> productsForCategory = budgetCategorisation.get(productEntityElementId);
      if (productsForCategory == null)
      {
        productsForCategory = new ArrayList<Integer>();
        budgetCategorisation.put(productEntityElementId, productsForCategory);
      }
      // There is no duplicate check, so the list can hold the same product id more than once.
      productsForCategory.add(productId);
    }
  }
  
  private void appendSecondRefreshElement() {
    RefreshElement fakeRefreshElement = new RefreshElement();
    HashMap<String, Integer> changes = new HashMap<>();
    // This is the neon.core EntityType, fully qualified because the mobile.touch EntityType is
    // imported under the same simple name.
    fakeRefreshElement.setEntityId(neon.core.entity.EntityType.Entity.getValue());
    fakeRefreshElement.setEntityKey(_documentId);
    // The key mapping name must match the key put into the changes map below.
    fakeRefreshElement.setEntityKeyMapping("EntityId");
    changes.put("EntityId",  _documentId);
    fakeRefreshElement.setChanges(changes);
    
    // The change type follows the current entity state, so the element reports the same kind of
    // change as the document.
    RefreshElement.ChangeType changeType = entityStateToChangeType();
    fakeRefreshElement.setChangeType(changeType);
    RefreshManager.getInstance().addRefreshElement(fakeRefreshElement);
  }
  
  /**
   * Dla definicji budżetu wybranej na podstawie ustawienia budżetowego oblicza stan z budżetu (w procentach i w jednostkach)
   * dla wszystkich produktów (które mają budżet) i ich atrybutów (które mają budżet)
   * @throws Exception Wyjątek techniczny.
   */
  private void calculateSelectedBudgetStateInPseudoValues() throws Exception
  {
    // This is computed once. The map is assigned before any lookup, so if the setting path or the
    // budget type is missing, the empty map stays and later calls return at once without querying
    // again.
    if (_selectedBudgetStateInPseudoValues == null)
    {
      _selectedBudgetStateInPseudoValues = new HashMap<Integer, BigDecimal>();

      BudgetRepository repository = getBudgetRepository();

      Integer settingPath = getSelectedBudgetValueEditionVisibilityParamValue();
      if (settingPath != null)
      {
        Integer selectedBudgetTypeId = getSelectedBudgetTypeId(settingPath);
        BudgetType selectedBudgetType = getProductBudgetMinUseDefinitionForBudgetType(selectedBudgetTypeId);
        if (selectedBudgetType != null)
        {
          BudgetDimensionElementDefinition productDimensionElementDefinition = selectedBudgetType
              .getDimensionElementDefinitionForProductDimension();
          _selectedBudgetStateDimensionElementType = productDimensionElementDefinition.getBudgetDimensionElementType();

          // A null element type here throws a NullPointerException, since a switch on an enum
          // dereferences it. productDimensionElementDefinition must also be non-null, or the line
          // above it fails first.
          switch (_selectedBudgetStateDimensionElementType)
          {
            case ProductTypeCategory:
              Integer featureEntityId = productDimensionElementDefinition.getFeatureEntityId();
              // featureEntityId is an Integer compared with an int, so it is unboxed. It must not
              // be null at this point. A PropertyValue feature of any other entity leaves both
              // result maps untouched.
              if (featureEntityId == AttributeEntityId)
              {
                //  Gdy cecha w słowniku dotyczy atrybutu musimy obliczyć notowania budżetów ze wszystkich tych wartość atrybutów dla 
                //  produktów dokumentu zarówno z budżetem jak i bez
                Integer attributeId = productDimensionElementDefinition.getFeatureEntityElementId();
                // Kept so rows can be matched to the attribute's dynamic column.
                _selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping = 
                    DynamicColumnsManager.getDynamicColumnIdMapping(AttributeEntityId, attributeId);

                Map<Integer, Map<Integer, BigDecimal>> productWithBudgetsIds = new HashMap<Integer, Map<Integer, BigDecimal>>();
                Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithBudgetCollection = new HashMap<Integer, Map<Integer, Map<Integer, BigDecimal>>>();
                Map<Integer, Map<Integer, BigDecimal>> productWithoutBudgetsIds = new HashMap<Integer, Map<Integer, BigDecimal>>();
                Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection = new HashMap<Integer, Map<Integer, Map<Integer, BigDecimal>>>();

                List<BudgetType> budgetList = new ArrayList<BudgetType>();
                budgetList.add(selectedBudgetType);

                // The four maps are filled by the repository call. Only the with-budget attribute
                // values of the selected budget type are read afterwards, and the rest are
                // discarded.
                if (repository.getProductAndAttributeValuesWithBudget(budgetList, productWithBudgetsIds,
                    attributeValueWithBudgetCollection,
                    productWithoutBudgetsIds, attributeValueWithoutBudgetCollection, this))
                {
                  Map<Integer, Map<Integer, BigDecimal>> attributeValueBudget = attributeValueWithBudgetCollection
                      .get(selectedBudgetType.getBudgetTypeId());
                  if (attributeValueBudget != null)
                  {
                    // For this element type the result goes into _attributeEntryWithBudget, not
                    // into _selectedBudgetStateInPseudoValues, which stays empty.
                    _attributeEntryWithBudget = attributeValueBudget.get(attributeId);
                  }
                }
              }
              break;

            default:
              // A null or empty result leaves the cached map empty, and it is not retried.
              Map<Integer, BigDecimal> result = repository.getProductsBudget(selectedBudgetType, this);

              if (result != null && !result.isEmpty())
              {
                _selectedBudgetStateInPseudoValues.putAll(result);
              }
              break;
          }
        }
      }
    }
  }
  
  
  /**
   * Sprawdza czy możliwa jest modyfikacja danych nagłówka dla dokumentu realizowanego
   * @return możliwa edycja
   * @throws Exception
   */
  private boolean canModifyHeaderInRelatedInventoryDocument() throws Exception
  {
    // This is true only when a related definition is configured, this document increments while
    // the related one decrements, the source status is found, and that status has the Realized
    // marker.
    boolean retValue = false;

    // pobranie Id dokumentu realizowanego i Id definicji dokumentu realizowanego
    Integer relatedInventoryDocumentTypeId = _documentDefinition.getRelatedInventoryDocumentTypeId();
    Integer relatedOriginalDocumentId = getRelatedInventoryDocumentId();

    if (relatedInventoryDocumentTypeId != null)
    {
      // The related definition is loaded once and kept. Later changes to the configured type id
      // are not picked up.
      if (_relatedInventoryDocumentType == null)
      {
        // Załadowanie definicji dokumentu z listy realizowanych dokumentów
        _relatedInventoryDocumentType = DocumentDefinition.find(relatedInventoryDocumentTypeId);
      }

      // sprawdzenie czy zachodzi relacja pomiędzy dokumentami
      if (isRelationWithOriginalDocumentCorrect(_documentDefinition,
          InventoryDocumentActionType.IncrementState,
          _relatedInventoryDocumentType, InventoryDocumentActionType.DecrementState))
      {
        // Pobranie Id statusu dokumentu realizowanego
        DocumentRepository documentRepository = getDocumentRepository();

        // A null status ends the check with false.
        Integer sourceDocumentStatusId = documentRepository.getDocumentStatus(relatedOriginalDocumentId);

        if (sourceDocumentStatusId != null)
        {
          // Pobranie Id definicji workflow statusu dla dokumentu realizowanego
          Integer statusWorkflowDefinitionId = documentRepository.
              getStatusWorkflowDefinition(_relatedInventoryDocumentType.getDocumentDefinitionId());

          // Pobranie definicji flagi status dla statusu dokumentu realizowanego
          StatusMarkerRepository statusMarkerRepository = getStatusMarkerRepository();
          List<StatusMarkerDefinition> statusMarkers = statusMarkerRepository.getStatusMarkerList(sourceDocumentStatusId, statusWorkflowDefinitionId);

          // sprawdzenie czy status dokumentu realizowanego ma oznaczenie realizacji
          retValue = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Realized);
        }
      }
    }
    
    return retValue;
  }
  
  /**
   * Sprawdza i rozpina wartość atrybutów (również promocji imiennej) z promocji konsumenta.
   * @throws Exception Wyjątek techniczny.
   */
  private void caryoverConsumerPromotionAttributesToDocument()
      throws Exception
  {
    // This runs once per document. The handled flag is also set when the linked entity is not a
    // consumer promotion.
    if (_linkedEntityId != null && _linkedEntityElementId != null &&
        _caryoverConsumerPromotionAttributesToDocumentHandled == false)
    {
      if (_linkedEntityId.equals(EntityType.ConsumerPromotion.getValue()))
      {
        Map<Integer, AttributeValue> valuesFromDocument;
        Map<Integer, AttributeValue> valuesFromPromotion;
        AttributeSupportBaseRepository attributeSupportBaseRepository;
        ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition;

        // This must run before the promotion's attributes are read below.
        loadLinkedConsumerPromotion();

        valuesFromDocument = getAllAttributes();
        valuesFromPromotion = _linkedConsumerPromotion.getAllAttributes();

        attributeSupportBaseRepository = getAttributeSupportBaseRepository();
        attributeSupportBaseRepository.mergeAttributes(valuesFromDocument, valuesFromPromotion);

        consumerPromotionDocumentLinkDefinition = getConsumerPromotionSettlement().getLinkDefinition();
        if (consumerPromotionDocumentLinkDefinition != null)
        {
          Integer headerDiscountAttributeId;
          headerDiscountAttributeId = consumerPromotionDocumentLinkDefinition.getHeaderDiscountAttributeId();

          if (headerDiscountAttributeId != null)
          {
            AttributeValue attributeValue;
            BigDecimal headerDiscount;

            // The header discount is read from the promotion's attributes, not from the
            // document's.
            attributeValue = valuesFromPromotion.get(headerDiscountAttributeId);
            if (attributeValue != null && attributeValue.getValueAsString() != null)
            {
              // The text must parse as a BigDecimal, or a NumberFormatException is thrown. The
              // handled flag is then not set, so the carry-over runs again on the next call.
              headerDiscount = new BigDecimal(attributeValue.getValueAsString());
              _headerDiscountFromConsumerPromotion = headerDiscount;
            }
          }
        }

        //  Przygotowanie rabatów pozycyjnych nagłówka na podstawie promocji indywidualnej.

        prepareToCarryOverItemDiscount(_linkedConsumerPromotion);

        // Set last, so that a failure in any step above leaves the carry-over to be retried.
        _caryoverConsumerPromotionAttributesToDocumentHandled = true;
      }
      else
      {
        _caryoverConsumerPromotionAttributesToDocumentHandled = true;
      }
    }
  }

	

	/**
	 * Sprawdza czy parametr aplikacji nakazuje blokowanie dokumentu z niepełną ilością.
	 */
	private boolean getBlockDocumentWithNonFullAmount()
			throws Exception {
		AppParameterValueManager appParameterValueManager = AppParameterValueManager
				.getInstance();
		IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(184), _documentDefinitionId);
		Integer valueDocument = appParameterValue.getValueAsInt();
		
		// True only for value 1. A null value gives false.
		return valueDocument != null && valueDocument.equals(1) ? true : false;
	}

	/**
	 * Sprawdza poprawność budżetów dokumentu (na pozycjach lub w nagłówku).
	 */
	private boolean checkBudget(boolean onPosition) throws Exception
	{
		boolean validationOk = true;
		
		if(this.usesBudgets())
		{
			_budgetManager = this.getBudgetManager();
			
			BudgetOperationValueType validatedBudgetOperationValue = null;
			boolean isFactBudgetDivisionAvailable = false;
			
			if(onPosition)
			{
				validatedBudgetOperationValue = null;
				isFactBudgetDivisionAvailable = false;
			}
			else
			{
				boolean hasNumberOfDocumentBudgets = false;
				if (_budgetManager.isProccessingVerification())
				{
					hasNumberOfDocumentBudgets = _budgetManager
							.existsBudgetThanCanBeVerifiedOnDocumentHeader();
				}
				// When header verification is in progress and a budget verifiable on the header
				// exists, no operation value type is passed. Otherwise validation is limited to
				// NumberOfDocuments.
				validatedBudgetOperationValue = hasNumberOfDocumentBudgets ? null
						: BudgetOperationValueType.NumberOfDocuments;
				isFactBudgetDivisionAvailable = false;
			}
			
			// Budget data is loaded and validation initialized only when no verification is
			// already underway. The next check then decides whether budgets are validated.
			if (! _budgetManager.isProccessingVerification())
			{
				this.loadAllBudgetData();
				_budgetManager.initializeValidation();
			}

			if(_budgetManager.isProccessingVerification())
			{
				_budgetManager.setSkipInformationBudget(true);
				_budgetManager.validateBudgets(validatedBudgetOperationValue, isFactBudgetDivisionAvailable, true, false);
			}
				
			validationOk = _budgetManager.isValidationOk();
		}
		// Documents that do not use budgets always pass.
		return validationOk;
	}
	
	/**
	 * Sprawdza czy istnieje przypisanie rodzaju dokumentu magazynowego do typu roli.
	 */
	private boolean checkIfAssignmentExists(Integer partyRoleId, Integer inventoryDocumentTypeId) throws Exception
	{
		InventoryRepository inventoryRepository = this.getInventoryRepository();
		return inventoryRepository.checkIfAssignmentExists(inventoryDocumentTypeId, partyRoleId);
	}
	
	/**
	 * Tworzy i wypełnia kolekcję relacji typ roli dokumentu - rola strony.
	 */
	private void createPartyRoleInDocumentRoleCollection()
	{
		// The collection is filled only when first created. Later changes to the party summary
		// list are not reflected unless the field is cleared.
		if(_partyRoleInDocumentRoleCollection == null)
		{
			_partyRoleInDocumentRoleCollection = new PartyRoleInDocumentRoleTypeLazyLoadingMap();
			this.fillPartyRoleInDocumentRoleCollection();
		}
	}
	
	/**
	 * Ustalamy wartości domyślne dla atrybutów dokumentu bazując na algorytmach domyślnej wartości atrybutu.
	 * 
	 * @param reloadDatesAlgorithms
	 *            prawda wtedy wykonywane są algorytmy domyślnej wartości atrybutu dokumentu także dla atrybutów
	 *            innych niż tekstowe.
	 */
	private void determineDefaultFieldValueForDocument(boolean reloadDatesAlgorithms) throws Exception
	{
		AlgorithmManager algorithmManager = AlgorithmManager.getInstance();
		
		// The flag is set before the loop, so defaults are computed at most once per instance. A
		// later call with reloadDatesAlgorithms true does nothing. Nothing runs until the client,
		// definition and creator ids are known and the document is new.
		if(_defaultFieldValueForDocumentDetermined == false 
			&& _clientPartySummaryId != null
			&& _documentDefinitionId != null
			&& _creatorPartySummaryId != null
			&& this.isNew())
		{
			Map<Integer, AttributeValue> allAttributes = this.getAllAttributes();

			_defaultFieldValueForDocumentDetermined = true;

			for (AttributeValue attributeValue : allAttributes.values())
			{
				AttributeValueType attributeType = attributeValue.getAttributeType();

				// Non-text attributes are considered only when reloadDatesAlgorithms is true.
				if(!(attributeType == AttributeValueType.Text || reloadDatesAlgorithms))
				{
					continue;
				}
				
				Integer id = attributeValue.getId();
				Integer algorithmId = attributeValue.getDefaultValueAlgorithmId();

				// Only attribute values not yet stored (id null or 0) that have a default
				// algorithm are filled. An existing value is overwritten only on a reload.
				if ((algorithmId != null)
						&& ((attributeValue.getValue() == null) || reloadDatesAlgorithms)
						&& (id == null || id.equals(0)))
				{
					Algorithm alg = algorithmManager.getAlgorithm(algorithmId);

					if(alg != null)
					{
						boolean evaluation = false;
						AlgorithmDefinition algDefinition = alg.getAlgorithmDefinition();
						// Date algorithms run only on a reload, AttributeOfOrderAlgorithm always
						// runs, and any other algorithm kind is never evaluated here.
						switch(algDefinition)
						{
							case DateTimeAlgorithm:
							case ShortDateAlgorithm:
								evaluation = reloadDatesAlgorithms;
								break;
							case DefaultFieldValueForDocument:
								evaluation = true;
								break;
							default:
								break;
						}
						
						if(evaluation)
						{
							Object value = alg.evaluate(this);

							// The result is cast by attribute type, so the algorithm must return a
							// String for Text and a Date for DateTime, ShortDate and Time. Other
							// attribute types are left unchanged.
							switch (attributeType)
							{
								case Text:
									((AttributeTextValue)attributeValue).setValue((String)value);
									break;
								case DateTime:
									((AttributeDateTimeValue)attributeValue).setValue((Date)value);
									break;
								case ShortDate:
									((AttributeShortDateValue)attributeValue).setValue((Date)value);
									break;
								case Time:
									((AttributeTimeValue)attributeValue).setValue((Date)value);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
	}
	
	private void determineDefaultSupplier() throws Exception
	{
		AlgorithmManager algorithmManager = AlgorithmManager.getInstance();
		
		if(_clientPartySummaryId != null
				&& _documentDefinitionId != null
				&& _creatorPartySummaryId != null)
		{
			Integer algorithmId = _documentDefinition.getDefaultSupplierAlgorithmId();
			
			if(algorithmId != null)
			{
				Algorithm alg = algorithmManager.getAlgorithm(algorithmId);

				if(alg != null)
				{
					// The configured algorithm must be a DefaultSupplierAlgorithm or the cast
					// throws ClassCastException. The context is set before evaluate so the
					// algorithm can read this document.
					DefaultSupplierAlgorithm suplierAlg = (DefaultSupplierAlgorithm)alg;
					suplierAlg.setContextEntity(this);
					
					Object value = alg.evaluate(_clientPartySummaryId);
					
					// A null result keeps the current supplier.
					if(value != null)
					{
						this.setSupplierPartySummaryId((Integer)value);
					}
				}
			}
		}
	}
	
	/**
	 * Sprawdza poprawność dokumentu: pozycje, promocje, limit kredytowy,
	 * stany magazynowe, budżety oraz właściwości.
	 */
	private boolean documentIsValid() throws Exception
	{
		DocumentValidationManager validationManager;
		Integer uiShowPositionStep = this.getUIShowPositionsStep();
		boolean validationResult = true;
		
		// Only step value 1 enables the position-level checks: position validation, divisibility,
		// credit limit, inventory and position budgets. Promotion, header budget and property
		// checks run for any step.
		boolean canEditPosition = uiShowPositionStep.intValue() == 1;
		// Walidacja pozycji - przerobywamy tylko jak jest pokazana cala pozycja
		if (canEditPosition)
		{
			validationManager = this.getDocumentValidationManager();
			validationResult = validationManager.positionsAreValid(this);
		}

		//Sprawdzamy czy osiągnięte są progi obowiązkowe promocji handlowej
		if(validationResult)
		{
			SalesPromotion salesPromotion = this.getSalesPromotion();
			if(salesPromotion != null)
			{
				CharSequence infoString = salesPromotion.getAllMandatoryThresholdsReachedInfo();
				
				// Any non-null info text means at least one mandatory threshold is not reached.
				validationResult = infoString == null ? true : false;
			}

			//Sprawdzamy przekroczenie kosztów promocji konsumenckiej w trybie blokady
			if(validationResult)
			{
				ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
				if(consumerPromotionSettlement != null)
				{
					ConsumerPromotionDocumentLinkDefinition documentLinkDefinition = consumerPromotionSettlement.getLinkDefinition();
					
					if(documentLinkDefinition != null)
					{
						ConsumerPromotionDocumentVerificationMode settDocVerificationMode = documentLinkDefinition.getConsumerPromotionDocumentVerificationMode();
						
						String threshInfo = consumerPromotionSettlement.checkConsumerPromotionCostExceeding();
						
						// Exceeded cost fails validation only in Lock mode. Other modes let the
						// document pass.
						if(threshInfo != null && settDocVerificationMode.equals(ConsumerPromotionDocumentVerificationMode.Lock))
						{
							validationResult = false;
						}
					}
				}
			}
		}
		
		//Sprawdzamy podzielnosc ilosci towarow na pozycjach dokumentu.
		if(validationResult && canEditPosition)
		{
			UnitDivisibilityChecker unitDivisibilityChecker = new UnitDivisibilityChecker(null, this);
			validationResult = unitDivisibilityChecker.checkDocumentPositions(this.getDocumentLines());
		}

		//Jeżeli dokument jest zgodny oraz wymagana jest walidacja limitu kredytowego
		if (validationResult && canEditPosition && this.ifCheckCreditLimit())
		{
			// Wykonywana jest procedura walidacji ograniczenia kredytowego
			// dokumentu
			DocumentCreditLimitService documentCreditLimitService = new DocumentCreditLimitService();

			documentCreditLimitService.checkCreditLimit(this, null);

			// Jeśli przekroczony został limit kredytowy oraz należy go
			// uwzględnić podczas tworzenia
			// dokumentu to operacja tworzenia dokumentu jest przerywana
			validationResult = !documentCreditLimitService.isBlockDocumentDone();
		}
		
		//Sprawdzamy dostępność towarów w magazynie
		if(validationResult && canEditPosition)
		{
			validationResult = !(this.hasInventoryErrors() || this.hasValueInventoryError());
		}
		
		//Sprawdzamy wartośc budzetów
		if(validationResult && canEditPosition)
		{
			validationResult = this.checkBudget(true);
		}
		// The header budget is checked even when positions are not shown.
		if(validationResult)
		{
			validationResult = this.checkBudget(false);
		}
		
		//Sprawdzamy poprawność właściwości dokumentu
		if(validationResult)
		{
			// Binding checks are switched off only for validateProperty and switched back on right
			// after it.
			_checkBinding = false;
			List<PropertyValidation> propertyValidations = this.validateProperty();
			_checkBinding = true;
			
			for(PropertyValidation propertyValidation : propertyValidations)
			{
				// Stops at the first incorrect property. An empty list leaves the result true.
				validationResult = propertyValidation.isCorrect();
				if(validationResult == false) break;
			}
		}
		
		if(validationResult)
		{
			// Sprawdzamy przekroczenie kosztów obiektów promocji konsumenckiej
			ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
			if(consumerPromotionSettlement != null)
			{
				// This objects-cost check runs after property validation and fails on any returned
				// info, regardless of verification mode.
				String info = consumerPromotionSettlement.checkConsumerPromotionObjectsCostExceeding(true, null);
				validationResult = validationResult && info == null;
		
			}
		}
		
		return validationResult;
	}

	/**
	 * Sprawdza czy dokument został rozdzielony.
	 * 
	 * @return true - dokument został rozdzielony, false - w przeciwnym razie.
	 */
	private boolean documentWasSplit() throws Exception
	{
		boolean documentWasSplit = false;
		// Instancja repozytorium z punktu dostepu
		DocumentRepository repository = this.getDocumentRepository();
		// Sprawdzenie czy dokument został rozdzielony
		documentWasSplit = repository.documentWasSplit(_documentId);

		return documentWasSplit;
	}
	
	/**
	 * Wyklucza obiekt (serię lub numer seryjny) dla towaru.
	 * @param objectId - identyfikator pozycji katalogu produktów.
	 * @param excludedObject - wykluczany obiekt.
	 */
	private void excludeObjectForProduct(Integer objectId, Object excludedObject)
	{
		// One exclusion list is kept per product catalog item id, created on first use.
		if(_excludedBatchIdOrSerialNumberCollection == null)
		{
			_excludedBatchIdOrSerialNumberCollection = new HashMap<Integer, java.util.List<Object>>();
		}
		
		//Wyszukuj kolekcję wyłączeń dla towaru.
		List<Object> objectCollection = _excludedBatchIdOrSerialNumberCollection.get(objectId);
		if(objectCollection == null)
		{
			objectCollection = new ArrayList<Object>();
			_excludedBatchIdOrSerialNumberCollection.put(objectId, objectCollection);
		}
		
		//Dodaj obiekt do kolekcji wyłączeń.
		if(objectCollection.contains(excludedObject) == false)
		{
			objectCollection.add(excludedObject);
		}
	}
	
	/**
	 * Wypełnienie kolekcji relacji typ roli dokumentu - rola strony.
	 */
	private void fillPartyRoleInDocumentRoleCollection()
	{
		if(_documentPartySummaryList != null)
		{
			for (DocumentPartySummary documentPartySummary : _documentPartySummaryList)
			{
				_partyRoleInDocumentRoleCollection.put(documentPartySummary.getDocumentRoleTypeId(), documentPartySummary.getPartyRoleId());
			}
		}
	}

	/**
	 * Wyliczamy datę utworzenia dokumentu.
	 */
	private Date findCreateDate() throws Exception
	{
		AppParameterValueManager appParamValueManager = AppParameterValueManager.getInstance();
		IAppParameterValue appParameterValue = appParamValueManager.getAppParameterValue(Integer.valueOf(21), null,_clientPartySummaryId);

		Date date = null;

		String pValue = appParameterValue.getValue();

		// The communication start date is used only when parameter 21 parses to -2910 and a
		// communication id is set. A non-numeric value makes parseInt throw NumberFormatException.
		boolean getCommunicationDate = pValue != null 
				&& Integer.parseInt(pValue) == -2910
				&& _communicationId != null;

		//Gdy data z komunikacji nie jest wymagana albo nie ma identyfikatora komunikacji
		//przypisz systemową datę utworzenia do daty utworzenia dokumentu.
		if (!getCommunicationDate)
		{
			// This may be null if no system create date was assigned.
			date = _systemCreateDate;
		}
		else
		{
			//Pobieramy datę rozpoczęcia komunikacji.
			CommunicationRepository communicationRepository = this.getCommunicationRepository();
			date = communicationRepository.getCommunicationInitiateDate(_communicationId);
		}
		return date;
	}
	
	/**
	 * Wyszukujemy {@link DocumentPartySummary} dla roli.
	 * @param documentRoleTypeId - typ roli dokumentu.
	 * @return {@link DocumentPartySummary} dla roli dokumentu.
	 */
	private DocumentPartySummary findDocumentPartySummary(Integer documentRoleTypeId)
	{
		DocumentPartySummary sourceDocumentPartySummary = null;
		
		if(_documentPartySummaryList != null)
		{
			Iterator<DocumentPartySummary> iterator = _documentPartySummaryList.iterator();
			
			// Returns the first summary matching the role type, or null. documentRoleTypeId must
			// not be null or equals throws.
			while(iterator.hasNext() && sourceDocumentPartySummary == null)
			{
				DocumentPartySummary summaryElement = iterator.next();
				
				if(documentRoleTypeId.equals(summaryElement.getDocumentRoleTypeId()))
				{
					sourceDocumentPartySummary = summaryElement;
				}
			}
		}
		
		return sourceDocumentPartySummary;
	}

	/**
	 * Ustalamy PartyRole dla danego klienta.
	 */
	private PartyRole findPartyRole()
	{
		PartyRole partyRole = null;
		
		if(_clientPartySummaryId != null)
		{
			// Lookup failures are reported through ExceptionHandler and yield null instead of
			// propagating.
			try
			{
				partyRole = PartyRole.find(_clientPartySummaryId);
			}
			catch (Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}
		return partyRole;
	}

	
	/**
	 * Ustalamy PartyRole przypisaną do podanego typu roli dokumentu.
	 */
	private PartyRole findPartyRole(Integer inventoryFromDocumentRoleTypeId) throws Exception
	{
		PartyRole partyRole = null;
		Integer partyRoleId = this.getPartyRoleIdByDocumentRoleType(inventoryFromDocumentRoleTypeId);

		// No party role is assigned to this document role type, so null is returned without a
		// lookup.
		if(partyRoleId != null)
		{
			partyRole = PartyRole.find(partyRoleId);
		}
		return partyRole;
	}
	
	/**
	 * Generuje lub uaktualnia dokument powiązany na podstawie bieżącego dokumentu.
	 * @param documentDefinition - definicja dokumentu generującego.
	 * @param relatedInventoryDocumentTypeId - rodzaj generowanego dokumentu.
	 * @param relatedDocumentId - identyfikator dokumentu powiązanego (opcjonalny).
	 * @param canUpdateExistingRelatedDocument - zezwolenie na uaktualnianie istniejącego dokumentu powiązanego.
	 * @return dokument powiązany lub null, jeśli nie został wygenerowany.
	 */
	private Document generateRelatedInventoryDocument(DocumentDefinition documentDefinition, Integer relatedInventoryDocumentTypeId, Integer relatedDocumentId, boolean canUpdateExistingRelatedDocument) throws Exception
	{
		Document document = null;
		boolean isPositionsAvalaible = false;
	
		DocumentDefinition relatedDocumentDefinition = DocumentDefinition.find(relatedInventoryDocumentTypeId);
		DocumentRepository documentRepository = this.getDocumentRepository();
		Integer statusId = documentRepository.getStatusFromDependency(documentDefinition.getStatusWorkflowDefinitionId(), 
			relatedDocumentDefinition.getStatusWorkflowDefinitionId(), this.getStatusId());
		
		// generuj dokument powiązany, jeśli nie istnieje lub jest możliwość, zeby uaktualnić istniejący dokument oraz jest zdefiniowana dla dokumentu generującego zależność statusów
		if((relatedDocumentId == null || canUpdateExistingRelatedDocument) && statusId != null)
		{
			DocumentStereotype stereotype = documentDefinition.getDocumentStereotype();
			DocumentStereotype relatedDocumentStereotype = relatedDocumentDefinition.getDocumentStereotype();

			switch(relatedDocumentStereotype)
			{
				case BasicDocument:
					if(relatedDocumentId == null)
					{
						document = new BasicDocument();
					}
					else
					{
						BasicDocumentRepository basicDocumentRepository = (BasicDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocument.getValue());
						// The existing related document's content is cleared before it is
						// reloaded, so the copy replaces it rather than adding to it.
						basicDocumentRepository.clearDocumentContent(relatedDocumentId);
						document = BasicDocument.find(relatedDocumentId);
					}
					// skopiuj tylko jeśli pozycje dokumentu są udostępnione i posiadają ten sam stereotyp
					isPositionsAvalaible = this.isPositionsAvailable() && stereotype == DocumentStereotype.BasicDocument;
					break;
				case AvailabilityCheckDocument:
					if(relatedDocumentId == null)
					{
						document = new AvailabilityCheckDocument();
					}
					else
					{
						AvailabilityCheckDocumentRepository availabilityDocumentRepository = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
						availabilityDocumentRepository.clearDocumentContent(relatedDocumentId);
						document = AvailabilityCheckDocument.find(relatedDocumentId);
					}

					// Availability check documents never receive copied lines.
					break;
				case PriceReduction:
					if(relatedDocumentId == null)
					{
						document = new PriceReductionDocument();
					}
					else
					{
						PriceReductionDocumentRepository priceReductionDocumentRepository = (PriceReductionDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.PriceReductionDocument.getValue());
						priceReductionDocumentRepository.clearDocumentContent(relatedDocumentId);
						document = PriceReductionDocument.find(relatedDocumentId);
					}
					// skopiuj pozycje tylko przy zgodnym stereotypie dokumentu generującego
					isPositionsAvalaible = stereotype == DocumentStereotype.PriceReduction;
					break;
				default:
					// Other stereotypes produce no document, and null is returned.
					break;
			}
			if(document != null)
			{
				// The definition is set before initialization so a new document initializes
				// against the related definition.
				document.setDocumentDefinition(relatedDocumentDefinition);
				document.setBlockTargetCalculation(isBlockTargetCalculation());
				// Only a new document is initialized. Fields set after this point take precedence
				// over anything initialization assigns.
				if(relatedDocumentId == null)
				{
					document.initializeNewDocument();
				}
				document.setDocumentDefinitionId(relatedInventoryDocumentTypeId);
				document.setCreateDate(_createDate);
				document.setClientPartySummaryId(_clientPartySummaryId);
				document.setSupplierPartySummaryId(_supplierPartySummaryId);
				
				this.copyAttributeValues(document);
				
				if(isPositionsAvalaible == true)
				{
					this.copyLines(document);
				}
				
				document.setProductCatalogId(this.getProductCatalogId());
				document.setRemarks(this.getRemarks());
				document.setNetValue(this.getNetValue());
				document.setGrossValue(this.getGrossValue());
				
				document.setNetValueAfterDiscount(this.getNetValueAfterDiscount());
				document.setGrossValueAfterDiscount(this.getGrossValueAfterDiscount());
				document.setNetDiscountValue(this.getNetDiscountValue());
				document.setGrossDiscountValue(this.getGrossDiscountValue());
				document.setCurrencyId(this.getCurrencyId());
				document.setHeaderDiscountPercent(this.getHeaderDiscountPercent());
				document.setPlannedDispatchDate(this.getPlannedDispatchDate());
				
				document.setConfirmedNetValue(this.getConfirmedNetValue());
				document.setConfirmedGrossValue(this.getConfirmedGrossValue());
				
				document.setConfirmedNetValueAfterDiscount(this.getConfirmedNetValueAfterDiscount());
				document.setConfirmedGrossValueAfterDiscount(this.getConfirmedGrossValueAfterDiscount());
				document.setConfirmationStatusId(this.getConfirmationStatusId());
				
				document.setSettledNetValue(this.getSettledNetValue());
				document.setSettledGrossValue(this.getSettledGrossValue());
				// The status comes from the status dependency between the two workflow
				// definitions, not from this document's status.
				document.setStatusId(statusId);
				this.rewriteNonStereotypeRoles(document);
			}
		}
		return document;
	}
	
	/**
	 * Dostęp do repozytorium atrybutów.
	 */
	private AttributeEntryRepository getAttributeEntryRepository() throws Exception
	{
		// Created once per document and reused.
		if(_attributeEntryRepository == null)
		{
			_attributeEntryRepository = new AttributeEntryRepository(null);
		}
		return _attributeEntryRepository;
	}

	/**
	 * Pobiera repozytorium typów budżetów.
	 */
	private BudgetTypeRepository getBudgetTypeRepository() throws Exception
	{
		return (BudgetTypeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BudgetType.getValue());
	}
	
	/**
	 * Pobiera repozytorium komunikacji. Jeśli istnieje to pobieramy z niego instancję, jeśli nie to generujemy nową.
	 */
	private CommunicationRepository getCommunicationRepository() throws Exception
	{
		// Created once per document and reused.
		if(_communicationRepository == null)
		{
			_communicationRepository = new CommunicationRepository(null);	
		}
		
		return _communicationRepository;
	}

	private PropertyBehavior getConcernsEntityElementIdReadOnlyBehavior(String propertyName)
	{
		Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly);
		// Read-only when the element was set from outside or the document is already saved.
		readOnlyBehavior.setValue(_concernsEntityElementOutsideSet || !this.isNew());
		return new PropertyBehavior(propertyName, readOnlyBehavior);
	}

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

        return new PropertyBehavior(propertyName, readOnlyBehavior);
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

            if (consumerPromotionActivityCategoryId != null && consumerPromotionActivityCategoryId != 0)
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

            case BasicDocument:
                result = (BasicDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.BasicDocument.getValue());
                break;
            case AvailabilityCheckDocument:
                result = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
                break;
            case AmountDocument:
                result = (AmountDocumentRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.AmountDocument.getValue());
                break;
            case SettlementDocument:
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

        return actionType.equals(InventoryDocumentActionType.NoAction);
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

    private void loadStatusMarkerMap() throws Exception
    {
        // Clearing first means a null workflow id leaves the map empty rather than holding markers
        // from an earlier load. The map is final, so it is refilled in place instead of being
        // replaced.
        _statusMarkerMap.clear();

        if (_statusWorkflowDefinitionId != null)
        {
            StatusMarkerRepository statusMarkerRepository = this.getStatusMarkerRepository();

            Map<Integer, List<StatusMarkerDefinition>> statusMarkerMap = statusMarkerRepository.load(_statusWorkflowDefinitionId);

            _statusMarkerMap.putAll(statusMarkerMap);
        }
    }

    private void moveContractRoleToDocumentRole() throws Exception
    {
        // Runs only for a new document linked to a ConsumerPromotion element. In every other case
        // the document roles are left as they are.
        if (!this.isNew() || (_linkedEntityId == null) || (_linkedEntityId != EntityType.ConsumerPromotion.getValue()) ||
                (_linkedEntityElementId == null))
        {
            return;
        }

        this.loadConsumerPromotionDocumentLinkDefinition();

        // No link definition means no role mapping is configured, so nothing is copied.
        if ((_consumerPromotionDocumentLinkDefinition == null))
        {
            return;
        }

        Collection<ConsumerPromotionDocumentRoleLinkDefinition> documentRoleLinkDefinitions =
                _consumerPromotionDocumentLinkDefinition.getDocumentRoleLinkDefinition();

        if ((documentRoleLinkDefinitions == null) || (documentRoleLinkDefinitions.isEmpty()))
        {
            return;
        }

        this.loadLinkedConsumerPromotion();

        // Only single-valued contract roles are considered. They are looked up by their role
        // definition.
        Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> consumerPromotionRoles =
                _linkedConsumerPromotion.getSingleConsumerPromotionRoles();

        for (ConsumerPromotionDocumentRoleLinkDefinition documentRoleLinkDefinition : documentRoleLinkDefinitions)
        {
            ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = documentRoleLinkDefinition.getConsumerPromotionRoleDefinition();

            ConsumerPromotionRole consumerPromotionRole = consumerPromotionRoles.get(consumerPromotionRoleDefinition);

            Integer documentRoleTypeId = documentRoleLinkDefinition.getDocumentRoleTypeId();

            // A link is skipped when the contract has no role for its definition, or when its
            // document role type is not part of this document's definition.
            if (consumerPromotionRole == null || !_documentDefinition.getDocumentRoleTypeCollection().contains(documentRoleTypeId))
            {
                continue;
            }

            Integer partyRoleId = consumerPromotionRole.getPartyRoleId();

            // A contract role without a party role leaves any existing assignment for that
            // document role type untouched.
            if (partyRoleId != null)
            {
                setPartyRoleIdForDocumentRoleType(documentRoleTypeId, partyRoleId);
            }
        }
    }

    private void prepareToCarryOverItemDiscount(ConsumerPromotion consumerPromotion) throws Exception
    {
        ConsumerPromotionDocumentLinkDefinition linkDefinition = getConsumerPromotionSettlement().getLinkDefinition();

        if (linkDefinition != null)
        {
            final Integer discountAttributeId = linkDefinition.getItemDiscountAttributeId();
            final Integer itemDiscountObjectCategoryId = linkDefinition.getItemDiscountObjectCategoryId();

            // Discounts are carried over only when both the item discount attribute and its object
            // category are configured on the link definition.
            if ((discountAttributeId != null) && (itemDiscountObjectCategoryId != null))
            {
                SparseArray<SparseArray<ConsumerPromotionObject>> consumerPromotionObjects = consumerPromotion.getObjects();

                SparseArray<ConsumerPromotionObject> consumerPromotionObjectsOfCategory = consumerPromotionObjects.get(itemDiscountObjectCategoryId);

                // A contract with no objects in the configured category adds no discounts.
                if (consumerPromotionObjectsOfCategory != null)
                {
                    for (int i = 0; i < consumerPromotionObjectsOfCategory.size(); i++)
                    {
                        ConsumerPromotionObject consumerPromotionObject = consumerPromotionObjectsOfCategory.valueAt(i);

                        AttributeValue discountAttribute = consumerPromotionObject.getSimpleAttributes().get(discountAttributeId);

                        // Objects without a discount value are skipped, so they get no default
                        // discount.
                        if ((discountAttribute == null) || (discountAttribute.getValue() == null))
                        {
                            continue;
                        }

                        // Created lazily, so the field stays null when no object supplies a
                        // discount.
                        if (_defaultDiscountForProductInObjectCategory == null)
                        {
                            _defaultDiscountForProductInObjectCategory = new SparseArray<BigDecimal>();
                        }

                        // Keyed by the object's entity element id. SparseArray.append falls back
                        // to put for a key that is not larger than the last one, so a repeated id
                        // keeps the later value. The value is parsed from its string form, e.g.
                        // "12.5" becomes 12.5, and a non-numeric string throws
                        // NumberFormatException.
                        _defaultDiscountForProductInObjectCategory.append(
                                consumerPromotionObject.getObjectEntityElementId(),
                                new BigDecimal(discountAttribute.getValueAsString()));
                    }
                }
            }
        }
    }

    /**
     * Ustawia roli podmiotu przypisanej do wskazanego typu roli dokumentu
     * @param documentRoleType Typ roli dokumentu
     * @param partyRoleId Id roli podmiotu
     */
    private void putPartyRoleInDocumentRoleCollection(DocumentRoleType documentRoleType, Integer partyRoleId)
    {
        this.createPartyRoleInDocumentRoleCollection();

        _partyRoleInDocumentRoleCollection.put(documentRoleType.getValue(), partyRoleId);
    }

    /**
     * Przeładowuje budżet na podstawie przekazanego Id definicji użycia budżetu:
     * <ul>
     * <li>Na podstawie Id pobierany jest typ budżetu i przypisywany jako jedyny element <i>_budgetTypes</i>.</li>
     * <li>Ładowane są dane budżetu</li>
     * </ul>
     */
    private void reloadSelectedBudget(Integer selectedBudgetUseDefinitionId) throws Exception
    {
        if (selectedBudgetUseDefinitionId == null || _budgetTypes == null)
        {
            return;
        }

        // The lookup must happen before the clear below, because it searches the current
        // _budgetTypes list.
        BudgetType budgetType = BudgetManager.getBudgetType(selectedBudgetUseDefinitionId, _budgetTypes);

        // After this, the list holds only the selected budget type. It is left empty when the id
        // matched none.
        _budgetTypes.clear();

        if (budgetType != null)
        {
            _budgetTypes.add(budgetType);
        }

        this.loadBudgetTypeDataRelation();

        // Header and position budgets are loaded only for a new document whose user must pick a
        // budget.
        boolean loadHeaderAndPositionBudget = this.isNew() && this.userMustSelectBudget();

        this.loadBudgetData(true, loadHeaderAndPositionBudget);

        // The first loaded budget becomes the selected one. With no budgets, the selection is
        // cleared and the product-dimension flag reset.
        if (_budgets != null && !_budgets.isEmpty())
        {
            Budget budget = _budgets.get(0);

            _anyProductDimensionForSelectedBudget = budget.getBudgetType().isAnyProductDimension();

            this.setSelectedBudgetId(budget.getBudgetId());
        }
        else
        {
            _anyProductDimensionForSelectedBudget = false;

            this.setSelectedBudgetId(null);
        }
    }

    /**
     * Przepisuje role podmiotów z bieżącego dokumentu do ról dokumentu docelowego o tym samym typie roli dokumentu.
     * @param targetDocument Dokument, w którym ustawiane są role podmiotów
     */
    private void rewriteNonStereotypeRoles(Document targetDocument) throws Exception
    {
        // Walks the target document's roles, not the source's. Source roles with no matching type
        // in the target are ignored.
        List<DocumentPartySummary> partySummaryList = targetDocument.getDocumentPartySummaryList();

        if (partySummaryList == null)
        {
            return;
        }

        DocumentPartySummary documentRoleInNewDocument;
        DocumentPartySummary documentRoleInSourceDocument;
        Integer partyRoleId;
        Integer documentRoleId;

        for (Iterator<DocumentPartySummary> iterator = partySummaryList.iterator(); iterator.hasNext();)
        {
            documentRoleInNewDocument = iterator.next();
            documentRoleId = documentRoleInNewDocument.getDocumentRoleTypeId();

            documentRoleInSourceDocument = this.findDocumentPartySummary(documentRoleId);

            // A target role whose type the source lacks keeps its own party role. A matching
            // source role with a null party role copies that null.
            if (documentRoleInSourceDocument != null)
            {
                partyRoleId = documentRoleInSourceDocument.getPartyRoleId();

                documentRoleInNewDocument.setPartyRoleId(partyRoleId);
            }
        }
    }

    /**
     * Ustawia Id encji, której dotyczy dokument, na podstawie poziomu wykonania dokumentu.
     */
    private void setupConcernsEntityElementId() throws Exception
    {
        DocumentExecutionLevel documentExecutionLevel = _documentDefinition.getDocumentExecutionLevel();

        if (documentExecutionLevel == null)
        {
            return;
        }

        EntityType documentExecutionLevelType = documentExecutionLevel.getEntityType();

        // Only the entity type id is set here, and _concernsEntityElementId is not touched. Levels
        // not listed leave _concernsEntityId unchanged.
        switch (documentExecutionLevelType)
        {
            case ActivityContextFilterDefinition:
                _concernsEntityId = EntityType.PartyRole.getValue();
                break;

            case InventoryType:
                InventoryType inventoryType =
                        InventoryType.find(_documentDefinition.getDocumentExecutionLevelElementId());

                // An unknown inventory type, or any detail level other than ProductInstance, falls
                // back to InventoryEntry.
                if (inventoryType != null &&
                        inventoryType.getDocumentDetailLevel().equals(DocumentDetailLevel.ProductInstance))
                {
                    _concernsEntityId = EntityType.ProductInstance.getValue();
                }
                else
                {
                    _concernsEntityId = EntityType.InventoryEntry.getValue();
                }
                break;

            case AdditionalFactDefinition:
                _concernsEntityId = EntityType.AdditionalFactInstance.getValue();
                break;

            default:
                break;
        }
    }

    /**
     * Zwraca informację, czy należy sprawdzić możliwość wprowadzenia dokumentu w ramach komunikacji.
     * @return <i>true</i> - dla nowego dokumentu w komunikacji, gdy definicja nie pozwala na wielokrotne wykonanie w komunikacji.
     */
    private boolean shouldChceckMultiplicityInCommunication()
    {
        // Reads the _isNew field directly, not isNew().
        return
                _isNew
                        && _communicationId != null
                        && !_documentDefinition.isAllowMultipleExecutionInCommunication();
    }

    /**
     * Aktualizowany jest czas spędzony nad dokumentem
     * @param documentReadingTime Czas spędzony nad dokumentem
     */
    private void updateTotalTimeSpent(Integer documentReadingTime) throws Exception
    {
        // A null total is treated as zero, e.g. null plus 45 gives 45. A null argument throws
        // NullPointerException when unboxed.
        if (_totalTimeSpent == null)
        {
            _totalTimeSpent = 0;
        }

        _totalTimeSpent += documentReadingTime;

        // Marks the document as changed so the new total is kept.
        this.modified();
    }

    /**
     * Wykonywana jest waliodacja Id encji, z którą skojarzony jest szczegół dokumentu<br />
     * <u>Id powinien być ustawiony, w przeciwnym razie przekazywany jest komunikat błędu</u>
     * @param propertyName Nazwa właściwości do której jest przypisywana walidacja
     * @return Obiekt walidacji
     */
    private PropertyValidation validateLinkedDetailEntityElement(String propertyName)
    {
        return _linkedDetailEntityElementId != null
                ? PropertyValidation.getCorrectValidation(propertyName)
                : PropertyValidation.getErrorValidation(propertyName, LINKED_DETAIL_ERROR_MESSAGE);
    }

    /**
     * Waliduje możliwość wprowadzenia dokumentu w ramach czynności, umowy (<b>ConsumerPromotion</b>) oraz komunikacji.
     * @return Wykonana walidacja
     */
    private PropertyValidation validateMultiplicity() throws Exception
    {
        PropertyValidation propertyValidation = new PropertyValidation();

        // All multiplicity errors are reported under this property name.
        propertyValidation.setPropertyName("ProductCatalogId");

        List<ValidationInfo> validationInfoCollection = propertyValidation.getValidationInfoCollection();

        // The link definition is loaded only for a ConsumerPromotion link with all linked and
        // concerned ids set, and only if not loaded yet. Otherwise any definition loaded earlier
        // is reused.
        if (_linkedEntityId != null && _linkedEntityId.compareTo(EntityType.ConsumerPromotion.getValue()) == 0 &&
                _linkedEntityElementId != null && _concernsEntityId != null && _concernsEntityElementId != null)
        {
            if (_consumerPromotionDocumentLinkDefinition == null)
            {
                this.loadConsumerPromotionDocumentLinkDefinition();
            }
        }

        // A contract link with Once multiplicity forces the action multiplicity check. A failure
        // then reports the contract message instead of the action one.
        boolean forceCheckActionMultiplicity = _consumerPromotionDocumentLinkDefinition != null &&
                (_consumerPromotionDocumentLinkDefinition.getConsumerPromotionDocumentMultiplicity() == ConsumerPromotionDocumentMultiplicity.Once);

        // The action check runs first. The communication check runs only when the action check
        // passes, so at most one error is reported.
        if (!this.canCreateBasedOnActionMultiplicity(forceCheckActionMultiplicity))
        {
            String errorMessage = forceCheckActionMultiplicity
                    ? MultiplicityInConsumerPromotionCheckError : ActionMultiplicityCheckError;

            this.addErrorValidation(validationInfoCollection, errorMessage);
        }
        else if ((this.shouldChceckMultiplicityInCommunication()) && (!this.canCreateBasedOnCommunicationMultplicity()))
        {
            this.addErrorValidation(validationInfoCollection, MultiplicityCheckError);
        }
        else
        {
            // On success an empty ValidationInfo is still added, so the collection is never empty.
            ValidationInfo validationInfo = new ValidationInfo();

            validationInfoCollection.add(validationInfo);
        }

        return propertyValidation;
    }

    /**
     * Zwraca <i>true</i>, gdy:
     * <ul>
     * <li>Magazyn wartości wymaga instancji (<i>_valueInventoryType.IsInventoryInstanceRequired</i>)</li>
     * <li>Magazyn powiązany wartości wymaga instancji (<i>_relatedValueInventoryType.IsInventoryInstanceRequired</i>)</li>
     * <li>Oba magazyny wskazują tę samą instancję</li>
     * <li>Akcje magazynowe obu magazynów się różnią</li>
     * </ul>
     */
    private boolean valueInventoryInstanceInCorrect()
    {
        boolean isCorrect;

        boolean isValueInventoryInstanceRequired = _valueInventoryType != null && _valueInventoryType
                .isInventoryInstanceRequired();
        boolean isRelatedValueInventoryInstanceRequired = _relatedValueInventoryType != null && _relatedValueInventoryType
                .isInventoryInstanceRequired();

        // When either inventory type is null or does not require an instance, the result is false.
        if (isValueInventoryInstanceRequired && isRelatedValueInventoryInstanceRequired)
        {
            boolean isSameValueInventory = _valueInventoryEntityElementId != null
                    && _relatedValueInventoryEntityElementId != null
                    && _valueInventoryEntityElementId.equals(_relatedValueInventoryEntityElementId);

            InventoryDocumentActionType valueInventoryAction = _documentDefinition.getValueInventoryDocumentActionType();
            // Compares the definition's value-inventory action with the related inventory's
            // action. A mismatch is part of the true case.
            boolean isSameValueInventoryAction = actionsSetEqual(valueInventoryAction, _relatedValueInventoryDocumentActionType);

            isCorrect = isSameValueInventory && !isSameValueInventoryAction;
        }
        else
        {
            isCorrect = false;
        }

        return isCorrect;
    }

    public abstract int getUISwitchButtonVisibility();

    public abstract boolean getUIShowDocumentPositions() throws Exception;

    public abstract boolean getUIShowRelatedDocumentPositions() throws Exception;

    protected abstract String getProductName(Integer productCatalogEntryId);

    protected abstract BigDecimal getLinesNetValue(BudgetType budgetType,
                                                   BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                   BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract BigDecimal getLinesGrossValue(BudgetType budgetType,
                                                     BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                     BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract BigDecimal getLinesNetDiscountValue(BudgetType budgetType,
                                                           BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                           BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract BigDecimal getLinesGrossDiscountValue(BudgetType budgetType,
                                                             BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                             BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract String entityOperationExtenstion(String menuItemKey) throws Exception;

    public abstract void calculateValues() throws Exception;

    public abstract void addNewLine(DocumentLine documentLine) throws Exception;

    public abstract DocumentLine getEmptyLine() throws Exception;

    public abstract BigDecimal getDocumentValueDifference();

    protected abstract BigDecimal getAllLinesPseudoquantity();

    protected abstract BigDecimal getLinesPseudoquantity(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId);

    public abstract void generateNewDocumentLine(
            DocumentLine sourceDocumentLine, Integer parentLineId, DocumentStereotype documentStereotype,
            Integer discountAttributeId, Integer priceListPriceAttributeId) throws Exception;

    public abstract void loadBudgetsForProducts() throws Exception;

    @Override
    public abstract List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition budgetDimensionElementDefinition, boolean anyProductBudgetDimension, BudgetDimensionElementType budgetDimensionElementType, Integer secondBudgetDimensionElementType) throws Exception;

    protected abstract void copyLines(Document sourceDocument) throws Exception;

    public abstract List<? extends DocumentLine> getDocumentLines();

    public abstract DocumentLine getSelectedDocumentLine() throws Exception;

    //end region

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private void super$afterCreation() throws Exception
    {
        super.afterCreation();
    }

    private void super$persist() throws Exception
    {
        super.persist();
    }
}
