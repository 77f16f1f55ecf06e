package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.print.IPrintSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.service.BudgetTypeService;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * HashMap with Integer keys is used on purpose (lines 100, 101, 124), so the Android lint hint
 * that suggests SparseArray is silenced for the whole class.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport,
        IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport {

    /**
     * All static texts are translated once, when the class is first loaded, so
     * Dictionary.getInstance() must already be usable then, and later language changes do not
     * reach these fields.
     */
    protected static final String DocumentText = Dictionary.getInstance().translate("7c8a5f90-e1fb-4eaf-957b-06abba543b9d", "Dokument", ContextType.UserMessage);
    protected static final String RequiredErrorMessage = Dictionary.getInstance().translate("b98124c2-a05e-4e3c-b98a-04c63e417bed", "Pole jest wymagane.", ContextType.UserMessage);

    private static final String ActionMultiplicityCheckError = Dictionary.getInstance().translate("bc5e8913-157d-41cd-ae2b-5e27820d42f5", "Nie można dodać kolejnego dokumentu.", ContextType.UserMessage);
    private static final String AddOutsideInventoryText = Dictionary.getInstance().translate("d86ecc5d-f25c-4e1e-9eb3-7d5e6c98fca2", "Dodaj spoza stanu", ContextType.UserMessage);
    private static final String AddText = Dictionary.getInstance().translate("07f91284-7711-4e4f-9b8a-8d8c728fbeda", "Dodaj", ContextType.UserMessage);
    /**
     * Cached once so the EntityType lookup is not repeated.
     */
    private static final int AttributeEntityId = EntityType.Attribute.getValue();
    private static final String AvailabilityCheckText = Dictionary.getInstance().translate("ee685c5a-a029-476e-b235-8ec18e08c2df", "Badanie", ContextType.UserMessage);
    private static final String ClientPartySummaryErrorMessage = Dictionary.getInstance().translate("e6199a3e-9aa4-4302-93e3-047c5216db0b", "Klient jest wymagany.", ContextType.UserMessage);
    private static final String DoUWantToReviewTranslate = Dictionary.getInstance().translate("bba0a8f4-e470-454e-874d-13b9119dc9f3", "Czy chcesz go przejrzeć?", ContextType.UserMessage);
    private static final String DocumentCardTranslate = Dictionary.getInstance().translate("51aa3962-f8d8-42b8-a38d-e2c47c7367a2", "Podsumowanie dokumentu", ContextType.UserMessage);
    /**
     * This shares its default text with RequiredErrorMessage and
     * InventoryInstanceRequiredErrorMessage but has its own key, so each can be translated on its
     * own.
     */
    private static final String DocumentExecutionLevelRequiredErrorMessage = Dictionary.getInstance().translate("4c6e939c-b782-43ca-8e1a-cd214ffaf65f", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String DocumentWasGeneratedTranslate = Dictionary.getInstance().translate("291175f9-2e4d-48f6-be05-ddb1ee3a22a5", "Wygenerowano dokument ", ContextType.UserMessage);
    private static final String ErrorValidatorMessage = Dictionary.getInstance().translate("911450c4-26cf-417e-bc71-4622ab3a75da", "Dokument zawiera błędy. Proszę je poprawić.", ContextType.UserMessage);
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
    private static final String InventoryInstanceError = Dictionary.getInstance().translate("8fc2f882-ab2b-4915-b7c5-5e0b75d3e9fa", "Magazyn nie może być ponownie wybrany", ContextType.UserMessage);
    private static final String InventoryInstanceRequiredErrorMessage = Dictionary.getInstance().translate("4359221d-62e3-48fd-a440-e62311e4b6f3", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String MultiplicityCheckError = Dictionary.getInstance().translate("30f4d758-43f6-4d85-b4cb-ee9817eb8a00", "Nie można dodać kolejnego dokumentu na ten sam katalog w ramach jednej komunikacji.", ContextType.UserMessage);
    private static final String MultiplicityInConsumerPromotionCheckError = Dictionary.getInstance().translate("819e5a90-a05a-4444-bf69-d57115190971", "Nie można dodać kolejnego dokumentu tego typu w kontrakcie.", ContextType.UserMessage);
    private static final String MaxDiscountErrorValidatorFilterName = Dictionary.getInstance().translate("11ecdd94-1191-4af3-1dec-15ad1d9e8e91", "Błąd rabatu maksymalnego ", ContextType.UserMessage);
    /**
     * The leading and trailing spaces let this join DocumentWasGeneratedTranslate (which ends in a
     * space) and the number without extra separators, as in "Wygenerowano dokument X o numerze:
     * 123".
     */
    private static final String NumberTranslate = Dictionary.getInstance().translate("f48c8104-07b9-4946-8c83-363e671706fd", " o numerze: ", ContextType.UserMessage);
    private static final String ObjectSettlementFilterText = Dictionary.getInstance().translate("d7cff3a0-6661-4955-6661-c19a18af52d6", "Przekroczenie rozliczenia obiektów kontraktu", ContextType.UserMessage);
    private static final String SettlementFilterText = Dictionary.getInstance().translate("17c1f3a0-1661-4951-6161-b19a18af52d6", "Przekroczenie rozliczenia promocji", ContextType.UserMessage);

    private static final String OkText = Dictionary.getInstance().translate("f438658b-103e-4ff3-98ba-6f6a7aff37fd", "OK", ContextType.UserMessage);

    private static final String PlannedDispatchDateErrorMessage = Dictionary.getInstance().translate("4d1f2893-3afc-4ed2-b30a-5fb60acffbdf", "Planowana data wysyłki nie może być wcześniejsza niż dzisiejsza data.", ContextType.UserMessage);
    private static final String PlannedDispatchDateMaxError = Dictionary.getInstance().translate("c268a866-3e00-41ba-941a-7e1fceba6f32", "Planowana data wysyłki nie może być większa niż", ContextType.UserMessage);
    private static final String PlannedDispatchDateMinError = Dictionary.getInstance().translate("6035dc2a-c52d-412e-b9a2-2234342f6957", "Planowana data wysyłki nie może być mniejsza niż", ContextType.UserMessage);
    private static final String PlannedDispatchDateRangeValueErrorMessage = Dictionary.getInstance().translate("1ce7f2ca-3139-49a0-875a-eb3c2c00e15d", "Planowana data wysyłki musi się zawierać w przedziale", ContextType.UserMessage);

    private static final String SignaturesText = Dictionary.getInstance().translate("a379caf8-08e0-4e9b-8054-f1a04a3b6cd7",
            "Podpisy", ContextType.UserMessage);

    private static final String SplitDocumentErrorValidatorMessage1
            = Dictionary.getInstance().translate("2f86d464-2c0e-44df-81ba-63239ffb1b92",
            "Nie wszystkie pozycje zostały poprawnie rozdzielone.",
            ContextType.UserMessage);
    private static final String SplitDocumentErrorValidatorMessage2
            = Dictionary.getInstance().translate("d7cff3a0-6661-4d44-8c2a-8d24e2f79065",
            "Aby zapisać dokument należy w całości rozpisać wszystkie produkty.",
            ContextType.UserMessage);

    private static final String YesText = Dictionary.getInstance().translate("b6ae6869-9835-4955-994d-c19a18af52d6", "Tak", ContextType.UserMessage);


    /**
     * One Entity of EntityType.Document is shared by every Document instance of every subclass.
     */
    private static final Entity _entity = new Entity(EntityType.Document.getValue());

    protected Integer _documentDefinitionId;

    private static final String LINKED_DETAIL_ERROR_MESSAGE = Dictionary.getInstance().translate("c5804396-57fe-11e7-907b-a6006ad3dba0",
            "Brak wybranej pozycji.", ContextType.UserMessage);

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
    private final Map<Integer, PriceListCollection> _priceListCollectionMap = new HashMap<Integer, PriceListCollection>();
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();
    /**
     * Public and mutable, so any caller can turn the budget type dialog off for this document.
     */
    public boolean _canShowBudgetTypeDialog = true;
    protected Map<BudgetType, Map<Integer, List<Integer>>> _productCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
    private BudgetTypeService _budgetTypeService = new BudgetTypeService();
    private boolean _canAddProductOutsideOfInventory = true;
    private boolean _canRefreshAttributesBehaviors = true;
    private boolean _canUpdateExistingRelatedInventoryDocument = true;
    private boolean _checkBinding = true;
    /**
     * Monetary totals start at ZERO rather than null, so they can be added to or compared before
     * any line is calculated.
     */
    private BigDecimal _grossDiscountValue = BigDecimal.ZERO;
    private BigDecimal _grossPromotionDiscountValue = BigDecimal.ZERO;
    private BigDecimal _grossValue = BigDecimal.ZERO;
    private BigDecimal _grossValueAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _headerDiscountPercent = BigDecimal.ZERO;
    private int _inventoryQuantityTypeId = 1;
    private BigDecimal _netDiscountValue = BigDecimal.ZERO;
    private BigDecimal _netPromotionDiscountValue = BigDecimal.ZERO;
    private BigDecimal _netValue = BigDecimal.ZERO;
    private BigDecimal _netValueAfterDiscount = BigDecimal.ZERO;
    private List<Budget> _originalBudgets = new ArrayList<Budget>();
    /**
     * android.util.Pair compares both members in equals and hashCode, so a fresh Pair with the
     * same two ids finds an existing entry.
     */
    private Map<Pair<Integer, Integer>, Boolean> _scopeTypeForPromotionTypeList = new HashMap<Pair<Integer, Integer>, Boolean>();
    private List<ProductScope> _scopesToDelete = new ArrayList<ProductScope>();
    /**
     * Held as plain Object; callers must know the element type they stored.
     */
    private List<Object> _selectedOutsideProducts = new ArrayList<Object>();
    private List<Document> _splittedDocuments = new ArrayList<Document>();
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
}
