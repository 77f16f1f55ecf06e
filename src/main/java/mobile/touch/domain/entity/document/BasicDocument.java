/*
 * Keeps a sales document in two line collections, a list of standard lines and a map of
 * gift-benefit lines ("gratises") keyed by threshold definition id and product id, and derives
 * every document total from both. A selected sales promotion is calculated into gift benefits,
 * which become gratis lines, restriction checks, settlement sums and budget values; resigning from
 * it reverses those steps. The document can create or load a related availability-check document
 * and forwards products, scopes, addresses, signatures and ids to it. Many public operations pass
 * through an AspectJ join point: a before advice, a step that lets EntityOperationManager take
 * over the call, and an after advice in a finally block. UI code plugs in through callback fields
 * set by setters, and several app-parameter reads are cached in fields on first use.
 */
package mobile.touch.domain.entity.document;
import android.util.Pair;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPartyRoleValuation;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;
import mobile.touch.repository.salespromotion.SalesPromotionDefinitionRepository;

import neon.core.entity.IDynamicEntitySupport;

import org.aspectj.lang.JoinPoint;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import neon.core.entityoperation.EntityOperationManager;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import java.util.Iterator;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.OnAttributeValueChanged;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.repository.addresscollection.AddressCollectionAssignmentRepository;
import mobile.touch.repository.document.DocumentDiscountDefinitionRepository;
import zallatia.common.exception.ExceptionHandler;
import java.util.Collection;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThreshold;
import mobile.touch.component.basicdocument.BasicDocumentInWizardManager;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.TaxRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.service.UnitCalculator;
import zallatia.common.SpannableTextUtils;
import zallatia.common.entity.EntityElement;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import zallatia.common.validation.Binding;
import java.util.regex.Matcher;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.repository.RepositoryFactory;
import zallatia.common.RoundUtils;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import java.math.MathContext;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import android.content.Context;
import zallatia.common.GpsJobComplete;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RequestContext;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.data.Data;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.repository.document.SalesPromotionListInDocumentRepository;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;
import neon.core.repository.Repository;
import zallatia.common.exception.LibraryException;
import mobile.touch.repository.task.TaskPartyList;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;
import android.support.annotation.Nullable;
import zallatia.data.DataRow;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThresholdDefinition;
import mobile.touch.repository.salespromotion.SalesPromotionPartyRoleValuationRepository;
import java.util.Set;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.document.PartyDocumentRoleRepository;

public class BasicDocument
    extends Document
    implements Cloneable, IDynamicEntitySupport
{
    /**
     * Mode values that match the literal selectors given to getSpecificLinesConcatenation: 1 sums
     * net value after discount per product, 2 sums net value and 3 sums pseudo quantity.
     */
    public static final int NET_VALUES_AFTER_DISCOUNT = 1;

    public static final int NET_VALUES = 2;

    public static final int PSEUDO_QUANTITY = 3;

    /**
     * Reused buffer that getAllLines clears and refills on every call, so it holds standard lines
     * followed by gratis lines as of the last call. isProductLineUndeleted reads it directly, so
     * it sees that snapshot and finds nothing before the first getAllLines call.
     */
    private List<BasicDocumentLine> _allLines;

    /**
     * Set by realizeSalesPromotion when gift benefits changed while no listener was registered;
     * setOnGiftBenefitsChanged then fires the new listener once and clears the flag, so the
     * pending change is reported exactly once.
     */
    private boolean _reportChangeIfSetOnGiftBenefitsChanged;

    /**
     * Standard document whose lines fed this promotional document.
     * afterSuggestedPromotionRealization shrinks or removes its lines by the quantities used in
     * the promotion, and persist copies the communication task id back to it when it has none.
     */
    private BasicDocument _sourceDocument;

    /**
     * Gift-benefit lines keyed by the pair (threshold definition id, product id). One line per
     * key: a later put with the same pair replaces the earlier line. Deleted lines of a saved
     * document stay here marked Deleted so they can be persisted.
     */
    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises;

    /**
     * When false and a related availability document exists, getUICurrentDocumentDefinition and
     * getUICurrentDocumentDefinitionId report the related document's definition instead of this
     * one.
     */
    private boolean _isBasicDocumentView;

    /**
     * Set only after the shopping-cart callback has run without throwing; persist then clears the
     * shared shopping cart held by ShoppingCartManager.
     */
    private boolean _shoppingCartApplied;

    /**
     * Becomes true on any add, because ArrayList.add always returns true; cleared by
     * clearCloseToBeRealizedPromotionCollection, clearSelectedLines and setAnySuggestedPromotion.
     */
    private boolean _isAnyCloseToBeRealizedPromotion;

    /**
     * Same rule as the close-to-be-realized flag: set by each addSuggestedPromotion, cleared with
     * the list or by clearSelectedLines. getIsAnySuggestedPromotion reports 1 when either flag is
     * set.
     */
    private boolean _isAnySuggestedPromotion;

    /**
     * While true, getUICanResignFromPromotion returns 0, so resigning is not offered during a
     * suggested promotion realization; clearSelectedLines resets it to false.
     */
    private boolean _processingSuggestedPromotionRealization;

    /** For anulowanie promocji  */
    private final List<SalesPromotionGiftBenefit> _giftBenefitsCopy = new ArrayList<>();

    /**
     * Once set, getBehaviors makes SalesPromotionDefinitionId read-only even for a new document.
     */
    private boolean _wasOnSecondStep;

    /**
     * A loaded promotion that getSalesPromotion rejected (not available for this document, or a
     * set promotion). While it is non-null getSalesPromotion stops loading and only returns the
     * current _salesPromotion field.
     */
    private SalesPromotion _salesPromotionToDelete;

    /**
     * -1 means the document-definition parameter has not been read; afterwards it holds the 0 or 1
     * result that getUIDiscountHeaderDisabled returns for documents without a promotion.
     */
    private int _parameterCanModifiedHeaderDiscountWasRead = -1;

    /**
     * Null until canEditDiscountHeaderDocumentWithPromotion reads the promotion-type parameter;
     * the boolean is then reused for every later call.
     */
    private Boolean _parameterCanModifiedHeaderDiscountWithPromotion;

    /**
     * Guards loadSalesPromotionDefinitionDocumentDefaultValues so the definition's attributes are
     * copied as defaults only once; a change of definition id or
     * reloadSalesPromotionDefinitionDocumentDefaultValues sets it back to false.
     */
    private boolean _didLoadSalesPromotionDefinitionAttributes;

    /**
     * Product ids per promotion definition id, filled by getProductsWithPromotion on first request
     * for a definition; nothing in this class removes entries.
     */
    private HashMap<Integer, List<Integer>> _productFromPromotion = new LinkedHashMap<>();

    /**
     * Starts true; this class only stores and returns it through setRefreshProductsForSetPromotion
     * and hasProductsRefreshForSetPromotion.
     */
    private boolean _refreshProductsForSetPromotion = true;

    /**
     * Computed once, on the first setClientPartySummaryId, as "no connection for
     * ClientPartySummaryId". checkDocumentAddressation unboxes it and skips the addressation
     * lookup when it is true, so that setter has to have run before validation.
     */
    private Boolean _documentInClientContext;

    /**
     * Cache of party role valuations: promotion definition id, then party role id, then connected
     * entity element id. getSalesPromotionPartyRoleValuationForPromotion fills one definition at a
     * time from the repository.
     */
    private Map<Integer, Map<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>>> _partyRoleValuationForDefinitions = new HashMap<>();

    /**
     * Cached result of autoSortAddedPosition; null until the first call reads the app parameter.
     */
    private Boolean _autoSortAddedPosition;

    /**
     * Null until first needed; then true when SalesPromotionDefinitionId has no connection.
     * getValidateInfo uses it to validate the promotion also for documents that are no longer new.
     */
    private Boolean _shouldValidatePromotions;

    /**
     * Number of promotional documents that took selected lines from this document; raised by one
     * in afterSuggestedPromotionRealization through incrasePromotionalDocumentCount.
     */
    private int _promotionalDocumentCount;

    /**
     * The linked availability-check document. Many setters here forward their value to it when it
     * is non-null, and several methods dereference it without a check, so they need it set.
     */
    private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;

    /**
     * Rows describing suggested promotions; this class only adds, returns and clears them and
     * never reads the array contents.
     */
    private final List<Object[]> _suggestedPromotion;

    /**
     * Rows describing promotions close to realization; getUIAdditionalPromotionListHasElements
     * reports 1 while the list is not empty.
     */
    private final List<Object[]> _closeToBeRealizedPromotion;

    /**
     * True only while clearSelectedLines runs; reset in its finally block.
     */
    private boolean _isClearing;

    /**
     * Set by getSalesPromotion when a loaded promotion is not yet calculated; read through
     * isNeedRecalculatePrice.
     */
    private boolean _needRecalculatePrice;

    /**
     * Set from the discount parameters read in getUIDiscountHeaderDisabled and
     * canEditDiscountHeaderDocumentWithPromotion. When true, getValidateInfo caps
     * HeaderDiscountPercent at the promotion discount plus the default discount.
     */
    private boolean _isDiscountOnlyDown;

    /**
     * Together with _interim it makes getIgnoreSetPromotion return 1.
     */
    private boolean _finalizingShoppingCart;

    /**
     * Setting it through the setter also clears the stored invalid restriction and its count,
     * which hides the correction popover reported by getUIShowNextPopoverToCorrectBenefits.
     */
    private boolean _wasSalesPromotionRestrictionDialogOpened;

    /** For anulowanie promocji  */
    private final Map<Integer, List<SalesPromotionGiftBenefit>> _gitfBenefitConnections = new HashMap<>();

    /**
     * Product ids returned by the sales promotion repository in determineSalesPromotionsProducts;
     * null until that method runs.
     */
    private List<Integer> _possibleSalesPromotionProductsIds;

    /**
     * Recomputed in setDocumentDefinitionId; together with _supplierIsRequiredForStep it decides
     * whether SupplierPartySummaryId is required in getBehaviors and getValidateInfo.
     */
    private boolean _supplierIsRequired;

    /**
     * Requirement imposed by the current wizard step; either this or _supplierIsRequired makes the
     * supplier required.
     */
    private boolean _supplierIsRequiredForStep;

    /**
     * Makes SupplierPartySummaryId read-only and forces getUIIsAnySelectedOrNotWorkingOnIventory
     * to 0.
     */
    private boolean _supplierReadOnly;

    // wartość okreslającą czy z ustawienia parametru wynika czy przy dodaniu pozycji powinniśmy sortować ich kolejność.
    private Integer _basicDocumentAddingPositionsAppParameterValue;

    /**
     * Set when a supplier was cleared because it is not valid for the selected promotion; nothing
     * in this class sets it back to false.
     */
    private boolean _wrongSupplier;

    // komunikat, który zostanie wyświetlony o niepasującej promocji
    private String _notAvailableSalesPromotionMsg;

    // Flaga zaznaczająca, że atrybuty się zmieniły i należy je zsynhronizować
    private boolean _synchronizeAttributes;

    // Flaga to true, jeżeli wszystkie "standardowe" pozycje zostały wykorzystane w promocjonalnym dokumencie
    private boolean _allProductsUsedInPromotionalDocument;

    /**
     * Promotional document created from this one; setCreatedPromotionalDocument copies the
     * selected budget to it.
     */
    private BasicDocument _createdPromotionalDocument;

	/**
	 * Task id passed on to the availability document created in
	 * createRelatedAvailabilityCheckDocument; setRelatedCommunicationTaskId also forwards it to an
	 * existing related document that has none.
	 */
	private Integer _relatedCommunicationTaskId = null;

    /**
     * Set to true by abandonSalesPromotion when a promotion is dropped.
     */
    private boolean _isDocumentClearedBeforeBackToFirstStep;

    /**
     * Created lazily by getSalesRepository and then reused.
     */
    private SalesPromotionDefinitionRepository _salesPromotionDefRepository;

    /**
     * Document header discount benefit.
     */
    SalesPromotionPriceBenefit _headerDiscountBenefit;

    /**
     * Standard lines only; gratis lines live in _gratises. getQuantity reports this list's size,
     * deleted lines included.
     */
    private final List<BasicDocumentLine> _lines;

    /**
     * Set in afterCreation when a definition id was already present at creation; keeps
     * SalesPromotionDefinitionId read-only in getBehaviors.
     */
    private boolean _salesPromotionContext;

    /**
     * Marks a temporary document; together with _finalizingShoppingCart it makes
     * getIgnoreSetPromotion return 1.
     */
    private boolean _interim;

    private Integer _documentInterimId;

    /**
     * Loaded lazily by getSalesPromotionDefinition and reset to null whenever the definition id
     * changes or the promotion is abandoned or rejected.
     */
    private SalesPromotionDefinition _salesPromotionDefinition;

    private static final String IGNORE_TYPE_AVAILABILITY = "IgnoreTypeAvailability";

    /**
     * Rule set evaluated by checkDocument; refreshed in setDocumentDefinitionId and through
     * getDefinitionAvailabilityRuleSetId from setClientPartySummaryId.
     */
    private Integer _definitionAvailabilityRuleSetId;

    /**
     * Action definition availability of the document definition; checkDocumentAddressation needs
     * it non-null to pass.
     */
    private Integer _actionDefinitionAvailabilityId;

    /**
     * Selected promotion definition id. On a new document a null value means "no promotion", and
     * getSalesPromotion returns early without building one.
     */
    private Integer _salesPromotionDefinitionId;

    /**
     * Rule tying the promotion definition to this document definition, read from the repository
     * when the definition id is set; checkPromotion evaluates it, and a null id counts as passed.
     */
    private Integer _salesPromotionDocumentDefRuleId;

    /**
     * Addressation action of the promotion definition; checkPromotionAddressation fails while it
     * is null.
     */
    private Integer _salesPromotionDefAvailabilityId;

    /**
     * Availability rule set of the promotion definition; checkPromotion fails outright while it is
     * null.
     */
    private Integer _salesPromotionDefAvailRuleSetId;

    private static final String IS_CURRENT = "IsCurrent";

    /**
     * Current promotion, loaded or created lazily by getSalesPromotion; cleared when the
     * definition id or the product catalog changes, or when the promotion is rejected on load.
     */
    private SalesPromotion _salesPromotion;

    private static final String CLIENT_PARTY_SUMMARY_ID = "ClientPartySummaryId";

    /**
     * Gift benefits from the last promotion calculation, kept in calculation order;
     * updateGiftBenefitCollections replaces changed items at the same index.
     */
    private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<>();

    /**
     * Value returned by getUIDocumentType for this document kind.
     */
    private static final Integer IS_BASIC_DOCUMENT = 1;

    // message when product set promotion is added to the basic document
    private static final String IS_PRODUCTSET_MESSAGE;

    /**
     * Message shown by getValidateInfo when HeaderDiscountPercent exceeds the allowed maximum.
     */
    private static final String MAXIMUM_DISCOUNT_ERROR_MESSAGE;

    private static final String NOT_AVAILABLE_SALES_PROMOTION_MSG;

    /**
     * Compiled with Pattern.LITERAL, so the '#' characters of the placeholder are matched as plain
     * text.
     */
    private static final Pattern PROMOTION_NAME_COMPILE_PATTERN;

    /**
     * Error message added by getValidateInfo when the promotion rule or addressation check fails.
     */
    private static final String SALES_PROMOTION_DEFINITION_REALIZATION_ERROR_MESSAGE;

	/**
	 * Keys added through putUserDefinedGiftBenefitsQuantities overwrite earlier entries; nothing
	 * in this class clears the map.
	 */
    // Quantities of granted benefits modified by the user, keyed by gift benefit definition id
    private Map<Integer, BigDecimal> _userModifiedGrantedBenefitsQuantities = new HashMap<>();

    /**
     * Callback run by applyShoppingCart; without it the cart is not applied and
     * _shoppingCartApplied stays false.
     */
    private OnApplyShoppingCart _onApplyShoppingCart;

    // Referencja na obecnie zaznaczoną linie dokumentu
    private BasicDocumentLineEx _selectedLine;

    /**
     * Callback of suggested promotion calculation: continueStandardDocument fires its
     * beforeCalculating, and afterSuggestedPromotionRealization on a promotional document fires
     * the source document's afterCalculating.
     */
    private OnCalculatePromotion _onCalculateSuggestedPromotion;

    /**
     * Number of benefits or distinct products counted for the restriction that failed in
     * checkBenefitRestriction; null when none failed or after the dialog flag was set.
     */
    private Integer _invalidBenefitRestrictionCount;

    /**
     * Restriction that returned 1 in checkBenefitRestriction. It drives the warning text,
     * getUICanRestoreBenefitsToMax and the grouping in createGiftBenefitsCopy.
     */
    private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;

    static {
        // Static state is filled in order: the join point descriptors first, then the user
        // messages, each fetched from Dictionary by key with a Polish text and the UserMessage
        // context, then the entity descriptor and the two literal name patterns. ENTITY must be
        // set here because the constructor and find_2 read it.
        ajc$preClinit();
        NOT_AVAILABLE_SUPPLIER_MSG = Dictionary.getInstance().translate(
                "b4fb20b3-3cac-42a8-860e-74d59c29d7f9",
                "Dostawca z dokumentu nie pasuje do definicji promocji. Należy wskazać dostawcę dla dokumentu.",
                ContextType.UserMessage );

        BENEFIT_COUNT_CONDITION_MESSAGE_1 = Dictionary.getInstance().translate(
                "4b4e7904-e7a1-4d57-9bcd-79e65cb5b9da",
                "Maksymalna ilość benefitów z poniższej grupy to",
                ContextType.UserMessage );
        BENEFIT_COUNT_CONDITION_MESSAGE_2 = Dictionary.getInstance().translate(
                "9e4e4750-f8c2-4032-898c-e103a83cd847",
                "Aktualnie wybrana ilość to",
                ContextType.UserMessage );
        BENEFIT_RESTRICTION_SUMMARY_MESSAGE = Dictionary.getInstance().translate(
                "3d7dfae9-ac50-418d-bfde-94d0456ed92d",
                "Zmniejsz ilości benefitów lub zmodyfikuj dokument.",
                ContextType.UserMessage );
        DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_1 = Dictionary.getInstance().translate(
                "ff61ed77-22d4-4109-8195-9d9872bc7691",
                "W poniższej grupie benefitów może być maksymalnie",
                ContextType.UserMessage );
        DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_2 = Dictionary.getInstance().translate(
                "292d5fbc-4665-415e-af20-837cb4525647",
                "różnych. Aktualnie wybranych jest",
                ContextType.UserMessage );
        DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_3 = Dictionary.getInstance().translate(
                "79a28bf2-b284-485a-a41e-8f320f8135b1",
                "różnych.",
                ContextType.UserMessage );
        DIFFERENT_BENEFIT_UNIT_MESSAGE_1 = Dictionary.getInstance().translate(
                "3ab0a002-7661-4095-a1d2-479c12b11fa9",
                "Błędnie zdefiniowane ograniczenia ilościowe benefitów promocji.",
                ContextType.UserMessage );
        DIFFERENT_BENEFIT_UNIT_MESSAGE_2 = Dictionary.getInstance().translate(
                "5b0343ad-8528-4889-8748-564e87561af1",
                "Jednostka benefitów nie jest zgodna z jednostką ograniczenia.",
                ContextType.UserMessage );
        DIFFERENT_BENEFIT_UNIT_MESSAGE_3 = Dictionary.getInstance().translate(
                "47bb5c70-06d3-47ec-a2c2-d0a3f6b8429f",
                "Skontaktuj się z administratorem systemu.",
                ContextType.UserMessage );
        DOCUMENT_REALIZATION_ERROR_MESSAGE = Dictionary.getInstance().translate(
                "2756f0c5-96bd-49ed-9fd0-9b3a4513d060",
                "Dokument nie może być zrealizowany w tym kontekście.",
                ContextType.UserMessage );

        ENTITY = EntityType.BasicDocument.getEntity();
        IS_PRODUCTSET_MESSAGE = Dictionary.getInstance().translate(
                "2ff12225-67a4-42b2-8b06-f5228c978d6d",
                "Promocja \"#PromotionName#\" nie może być automatycznie zastosowana do dokumentu gdyż jest to promocja typu zestaw.",
                ContextType.UserMessage );
        MAXIMUM_DISCOUNT_ERROR_MESSAGE = Dictionary.getInstance().translate(
                "ed6ecb01-214d-44f9-ba18-58c50db8be46",
                "Wartość rabatu nie może być większa od",
                ContextType.UserMessage );
        NOT_AVAILABLE_SALES_PROMOTION_MSG = Dictionary.getInstance().translate(
            "a22240f4-6e9b-437e-ad45-79d37e10c7e3",
            "Promocja \"#SalesPromotionName#\" nie jest dostępna i nie może być automatycznie zastosowana do dokumentu.",
            ContextType.UserMessage );
        // LITERAL matching with Matcher.quoteReplacement later means both the placeholder and the
        // promotion name are taken character for character.
        PROMOTION_NAME_COMPILE_PATTERN = Pattern.compile(
                "#PromotionName#", Pattern.LITERAL );
        SALES_PROMOTION_DEFINITION_REALIZATION_ERROR_MESSAGE = Dictionary.getInstance().translate(
            "16df5ea0-a939-4457-a255-9b7da11ff472",
            "Wybrana akcja promocyjna jest niedostępna w tym kontekście.",
            ContextType.UserMessage );
        SALES_PROMOTION_NAME_COMPILE = Pattern.compile(
                "#SalesPromotionName#", Pattern.LITERAL );
    }

    /**
     * One join point descriptor per intercepted method, created in ajc$preClinit; each public
     * wrapper builds its join point from the matching descriptor.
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
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_5;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_6;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_7;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_8;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_9;

    /**
     * Callback notified before and after applySalesPromotion applies a definition.
     */
    private OnApplySalesPromotion _applySalesPromotion;
    public static final String NOT_AVAILABLE_SUPPLIER_MSG;
    /**
     * Installed on the selected line in setDocumentDefinitionId; whenever that line reports a
     * change, the document totals are summed again through calculateValues.
     */
    private final OnValueChanged _onValueChanged = new OnValueChanged()
    {
        @Override
        public void changed() throws Exception
        {
            BasicDocument.this.calculateValues();
        }
    };
    /**
     * Given to every line built by getEmptyLine; when such a hand-added line is persisted it comes
     * back here and addNewLine adds it to the document.
     */
    private final OnPersistHandAddedLine _onPersistHandAddedLine = new OnPersistHandAddedLine()
    {
        @Override
        public void persistHandAddedLine(DocumentLine documentLine) throws Exception
        {
            BasicDocument.this.addNewLine(documentLine);
        }
    };
    private static final String BENEFIT_COUNT_CONDITION_MESSAGE_1;
    private static final String BENEFIT_COUNT_CONDITION_MESSAGE_2;
    private static final String BENEFIT_RESTRICTION_SUMMARY_MESSAGE;
    private static final String DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_1;
    private static final String DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_2;
    private static final String DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_3;
    private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_1;
    private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_2;
    private static final String DIFFERENT_BENEFIT_UNIT_MESSAGE_3;
    private static final String DOCUMENT_REALIZATION_ERROR_MESSAGE;
    /**
     * Multiplicity read from the descriptive-condition attribute;
     * updateDescriptiveConditionMultiplicity refreshes it and recalculateGiftBenefits compares old
     * and new values.
     */
    private BigDecimal _descriptiveConditionMultiplicity;
    private OnClearLine _onClearLine;
    private OnResignFromPromotion _resignFromPromotion;
    private OnApplySuggestedPromotion _onApplySuggestedPromotion;
    private OnCalculatePromotion _onCalculatePromotion;
    private OnAfterClear _afterClear;
    private OnValueChanged _onPriceBenefitsChanged;
    private OnValueChanged _onGiftBenefitsChanged;
    private OnValueChanged _onAddLine;
    private OnValueChanged _onBackToStandardDocument;
    private OnValueChanged _onInventoryEntryChanged;
    private OnValueChanged _onSupplierChanged;
    /**
     * Tax per product catalog entry, loaded once for the catalog current at the first
     * createNewDocumentLineWithCache call and kept for the life of the instance.
     */
    private Map<Integer, Tax> _taxCache;
    /**
     * True by default; recalculateGiftBenefits turns it off while it recalculates and back on
     * afterwards.
     */
    private boolean _showModifiedMessage = true;
    private static final Entity ENTITY;
    private static final Pattern SALES_PROMOTION_NAME_COMPILE;

    /**
     * Delegates to find_2, which returns the element typed as BasicDocument.
     */
    public static Document find(int id)
            throws Exception
    {
        return find_2(id);
    }

    /**
     * Creates a descriptor for each intercepted method: kind "method-execution", modifier, name,
     * declaring type, parameters, thrown exception and return type; the trailing number is passed
     * to the factory as given.
     */
    private static void ajc$preClinit()
    {
        Factory factory = new Factory("BasicDocument.java", BasicDocument.class);
        ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 766);
        ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterSuggestedPromotionRealization", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 781);
        ajc$tjp_10 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearBenefitsCopy", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1211);
        ajc$tjp_11 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearCreatedPromotionalDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1221);
        ajc$tjp_12 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearSelectedLines", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1230);
        ajc$tjp_13 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearUserDefinedGiftBenefitsQuantities", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1279);
        ajc$tjp_14 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "continueStandardDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1311);
        ajc$tjp_15 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "createRelatedAvailabilityCheckDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1574);
        ajc$tjp_16 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "deleteDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1624);
        ajc$tjp_17 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "determineProductScope", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1641);
        ajc$tjp_18 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "determineSalesPromotionsProducts", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1666);
        ajc$tjp_19 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "initializeNewAvailabilityCheckDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 3666);
        ajc$tjp_2 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "applyShoppingCart", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 901);
        ajc$tjp_20 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "invokeInventoryEntryChanged", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 3691);
        ajc$tjp_21 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetsForProducts", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4004);
        ajc$tjp_22 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadOtherBudgetData", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4033);
        ajc$tjp_23 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "onGiftBenefitsChanged", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4043);
        ajc$tjp_24 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4050);
        ajc$tjp_25 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "resignFromPromotion", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4126);
        ajc$tjp_26 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "useGiftBenefitsFromCopy", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4427);
        ajc$tjp_3 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "automaticRealizeSalesPromotion", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 950);
        ajc$tjp_4 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "beforeValidatePositions", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 966);
        ajc$tjp_5 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "calculateDefaultHeaderDiscount", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 975);
        ajc$tjp_6 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "calculateSalesPromotionSettlementValues", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1019);
        ajc$tjp_7 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "calculateValues", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1031);
        ajc$tjp_8 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "checkSalesPromotionConsistency", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1188);
        ajc$tjp_9 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearAllSuggestedPromotionCollection", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1202);
    }

    // Each advice runs the original method body only when the entity operation manager does not handle the call.
    private static final void afterCreation_aroundBody1$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        // The manager is handed the application, the target entity, its simple type name and the
        // intercepted method name; any throwable from this step or from the body is rethrown
        // unchanged through rethrow$.
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // A true answer means the manager took over the call, and the document's own
            // afterCreation body is skipped entirely.
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                afterCreation_aroundBody0(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void afterSuggestedPromotionRealization_aroundBody3$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        // Same decision as for afterCreation: the manager is asked first, and the body runs only
        // when it declines.
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Only here does the refresh of the source document in
                // afterSuggestedPromotionRealization_aroundBody2 run.
                afterSuggestedPromotionRealization_aroundBody2(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void applyShoppingCart_aroundBody5$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the shopping-cart body, which sets _shoppingCartApplied only when a
                // callback is registered.
                applyShoppingCart_aroundBody4(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void automaticRealizeSalesPromotion_aroundBody7$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the automatic realization body, which acts only in positions step 1.
                automaticRealizeSalesPromotion_aroundBody6(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void beforeValidatePositions_aroundBody9$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // The body it runs is empty, so when the manager declines, nothing happens beyond
                // the before and after advice.
                beforeValidatePositions_aroundBody8(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void calculateDefaultHeaderDiscount_aroundBody11$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the default header discount calculation, which writes both the header and
                // the default discount.
                calculateDefaultHeaderDiscount_aroundBody10(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void calculateSalesPromotionSettlementValues_aroundBody13$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the settlement calculation, which does nothing when no promotion is loaded.
                calculateSalesPromotionSettlementValues_aroundBody12(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void calculateValues_aroundBody15$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the summation of line values into the document totals.
                calculateValues_aroundBody14(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void checkSalesPromotionConsistency_aroundBody17$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the price benefit cleanup over every condition threshold of the promotion.
                checkSalesPromotionConsistency_aroundBody16(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void clearAllSuggestedPromotionCollection_aroundBody19$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the clearing of both suggested and close-to-be-realized lists and their
                // flags.
                clearAllSuggestedPromotionCollection_aroundBody18(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void clearBenefitsCopy_aroundBody21$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the clearing of the merged benefit copy and its connection map.
                clearBenefitsCopy_aroundBody20(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void clearCreatedPromotionalDocument_aroundBody23$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the body that only forgets the created promotional document.
                clearCreatedPromotionalDocument_aroundBody22(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    private static final void clearSelectedLines_aroundBody25$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(entity, type, methodName);
            if (!handled)
            {
                // Runs the clearing of all lines, benefits and line values.
                clearSelectedLines_aroundBody24(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    
    {
        // The final collections are created in the instance initializer, before the constructor
        // body, so every constructor path starts with empty lists and an empty gratis map.
        _closeToBeRealizedPromotion = new ArrayList<Object[]>();
        _suggestedPromotion = new ArrayList<Object[]>();
        _gratises = new HashMap<Pair<Integer, Integer>, BasicDocumentLine>();
        _lines = new ArrayList<BasicDocumentLine>();
    }
    
    /*********************************** METHOD ***************************************/
    
    /**
     * Konstruktor.
     */
    public BasicDocument()
    {
        // The entity descriptor set in the static block is passed to the base document.
        super(ENTITY);

        // Registers the Document entity among this entity's parents.
        this._parentEntities.add(EntityType.Document.getEntity());
    }

    /**
     * Looks the document up by its "Id" identity; a found element of another type would make the
     * cast throw ClassCastException.
     */
    public static BasicDocument find_2(int id) throws Exception {
        EntityIdentity entityIdentity = new EntityIdentity("Id", id);

        return (BasicDocument)EntityElementFinder.find(entityIdentity, ENTITY);
    }
    
    // -------------------------------- DOMAIN ---------------------------------------
    
    /**
     * Inicjalizacja encji.
     */
    @Override
    public void afterCreation() throws Exception
    {
        // Every intercepted public method follows this shape: build a join point, run the before
        // advice, run the around step, and run the after advice in finally so it also runs when
        // the body throws.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_0);
            afterCreation_aroundBody1$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_0);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_0);
        }
    }

    private static final void afterCreation_aroundBody0(BasicDocument basicDocument, JoinPoint point)
    {
        try
        {
            basicDocument.super$afterCreation();

            // After the base initialization, promotion context is on exactly when a definition id
            // was set before creation finished, which later keeps the definition read-only.
            basicDocument._salesPromotionContext = basicDocument._salesPromotionDefinitionId != null;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Dodaje kolekcję adresów do dokumentu lub do powiązanego polecenia obsługi dostępności.
     */
    @Override
    public void addAddressCollection(AddressCollection addressCollection) throws Exception
    {
        //Inicjalizacja kolekcji wszystkich adrsów na dokumencie
        this.getAddressCollections();
        Integer addressCollectionDefinitionDefinitionId = addressCollection.getAddressCollectionDefinitionId();
        
        //Sprawdzenie czy typ kolekcji przypisany do definicji dokumentu
        AddressCollectionAssignmentRepository repo = new AddressCollectionAssignmentRepository(null);
        // Collections of a definition assigned to this document's definition go to the base
        // document. Otherwise they go to the related availability document, but only if its
        // definition accepts them; when neither accepts them the collection is dropped without an
        // error.
        Map<Integer, AddressCollectionDefinition> assignedAddressCollectionDefinition = repo.getAssignedAddressColletionDefinitions(this);
        if (assignedAddressCollectionDefinition.containsKey(addressCollectionDefinitionDefinitionId))
        {
            super.addAddressCollection(addressCollection);
        }
        else
        {
            //Sprawdzanie czy zamówienie dotyczy polecenia obsługi dostępności
            if (this._relatedAvailabilityCheckDocument != null)
            {
                //Sprawdzenie czy definicja polecenia obsługi dostępności ma przypisany ten typ kolekcji adresów
                Map<Integer, AddressCollectionDefinition> availAddressCollectionDefinition = repo.getAssignedAddressColletionDefinitions(this._relatedAvailabilityCheckDocument);
                if (availAddressCollectionDefinition.containsKey(addressCollectionDefinitionDefinitionId))
                {
                    this._relatedAvailabilityCheckDocument.addAddressCollection(addressCollection);
                }
            }
        }
    }
    
    /**
     * Dodaje listę nagród dodanych w ramach warunków promocji do dokumentu.
     * 
     * @param giftBenefits
     *            lista nagród
     */
    public void addAllGiftBenefits(List<SalesPromotionGiftBenefit> giftBenefits)
    {
        // Appends without checking for duplicates; the order of the list is the order later code
        // iterates.
        this._giftBenefits.addAll(giftBenefits);
    }
    
    /**
     * Dodaje pozycje dokumentu.
     * 
     * @param lines
     *            lista pozycji dokumentu
     */
    public void addAllLines(List<BasicDocumentLine> lines) throws Exception
    {
        for (BasicDocumentLine line : lines)
        {
            // Lines without a gift benefit id are standard lines. Lines with one are keyed into
            // _gratises only when the benefit is already in _giftBenefits, so addAllGiftBenefits
            // must run first; a line whose benefit is missing lands in neither collection.
            Integer sourceId = line.getSalesPromotionGiftBenefitId();
            
            if (sourceId == null)
            {
                this._lines.add(line);
            }
            else
            {
                SalesPromotionGiftBenefit gb = this.getGiftBenefit(sourceId);
                
                if (gb != null)
                {
                    int productCatalogEntryId = gb.getEntityElementId();
                    
                    Integer thresholdDefinitionId = gb.getSalesPromotionConditionThresholdDefinitionId();
                    
                    line.setProductId(productCatalogEntryId);
                    line.setSalesPromotionConditionThresholdDefinitionId(thresholdDefinitionId);
                    line.setSalesPromotionGiftBenefit(gb);
                    
                    // Key example: threshold definition 12 and product 40 give the pair (12, 40);
                    // a second line with the same pair replaces the first in the map.
                    Pair<Integer, Integer> thresholdProductPair = new Pair<Integer, Integer>(thresholdDefinitionId, productCatalogEntryId);
                    this._gratises.put(thresholdProductPair, line);
                }
            }
        }
        
        // Every passed line gets this document as owner, including lines that were not placed in
        // either collection.
        for (BasicDocumentLine documentLine : lines)
        {
            documentLine.setOwnerEntity(this);
        }
        
        // The current header discount is pushed to all lines, including the new ones, before the
        // totals are summed, so the totals use discounted values; listeners then get the new
        // standard line count.
        this.updateHeaderDiscountPercent(this.getHeaderDiscountPercent());
        
        this.calculateValues();
        this.onPropertyChange("Quantity", this.getQuantity());
    }
    
    /**
     * Dodaje informację o promocji bliskiej realizacji.
     * 
     * @param closeToBeRealizedPromotion
     *            dane promocji
     */
    public void addCloseToBeRealizedPromotion(Object[] closeToBeRealizedPromotion)
    {
        // ArrayList.add always returns true, so any call marks the document as having a
        // close-to-be-realized promotion.
        this._isAnyCloseToBeRealizedPromotion = this._closeToBeRealizedPromotion.add(closeToBeRealizedPromotion);
    }
    
    /**
     * Dodaje pozycje podarunkowe dokumentu.
     * 
     * @param gratises
     *            lista pozycji dokumentu podarunkowych
     */
    public void addGratises(Map<Pair<Integer, Integer>, BasicDocumentLine> gratises)
    {
        // putAll replaces existing lines that have the same (threshold definition, product) key.
        this._gratises.putAll(gratises);
    }
    
    @Override
    public void addNewLine(DocumentLine documentLine) throws Exception
    {
        // The caller must pass a BasicDocumentLineEx; a fresh basic line is bound to it without
        // copying its values, and the values are written into that line by persistBaseEntityValues
        // below.
        BasicDocumentLineEx basicDocumentLineEx = (BasicDocumentLineEx)documentLine;

        BasicDocumentLine basicDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        
        basicDocumentLineEx.setBasicLineWithoutRewritingValues(basicDocumentLine);
        
        Integer productId = basicDocumentLineEx.getProductCatalogEntryId();
        
        // At serial-number or batch detail level, the chosen serial number or batch is recorded as
        // excluded for the product.
        if (this.isProductAndSerialNumber())
        {
            String serialNumber = basicDocumentLineEx.getSerialNumber();
            
            this.excludeSerialNumberForProduct(productId, serialNumber);
        }
        else if (this.isProductAndBatch())
        {
            Integer batchId = basicDocumentLineEx.getBatchId();
            
            this.excludeBatchIdForProduct(productId, batchId);
        }
        
        // Values edited on the extended line are written into the bound basic line before that
        // line joins _lines.
        basicDocumentLineEx.persistBaseEntityValues();
        
        this._lines.add(basicDocumentLine);
        
        documentLine.setOwnerEntity(this);
        
        // The new line becomes the selected one, then the add-line callback fires, then listeners
        // get the new standard line count.
        this.setSelectedLine(basicDocumentLine);
        
        if (this._onAddLine != null) 
        {
            this._onAddLine.changed();
        }
        
        this.onPropertyChange("Quantity", this.getQuantity());
    }
    
    @Override
    public void addProductWithDefaultValue(Integer productId, Boolean availability, BigDecimal quantity)
    {
        // Product default values are stored on this document and, when one exists, mirrored to the
        // related availability document.
        super.addProductWithDefaultValue(productId, availability, quantity);

        if (this._relatedAvailabilityCheckDocument != null)
        {
            this._relatedAvailabilityCheckDocument.addProductWithDefaultValue(productId, availability, quantity);
        }
    }
    
    /**
     * Dodaje sugerowaną promocję.
     * 
     * @param suggestedPromotion
     *            dane promocji
     */
    public void addSuggestedPromotion(Object[] suggestedPromotion)
    {
        this._isAnySuggestedPromotion = this._suggestedPromotion.add(suggestedPromotion);
    }
    
    @Override
    public boolean afterPersistSupplierDocument() throws Exception
    {
        // Totals are summed again only when the base reports that the supplier document was
        // persisted.
        boolean result = super.afterPersistSupplierDocument();
        
        if (result)
        {
            this.calculateValues();
        }
        
        return result;
    }
    
    /**
     * Odświeża dokument źródłowy po realizacji sugerowanych promocji.
     */
    public void afterSuggestedPromotionRealization() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            afterSuggestedPromotionRealization_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    private static final void afterSuggestedPromotionRealization_aroundBody2(BasicDocument basicDocument, JoinPoint point)
    {
        try
        {
            // Stays null unless the document is read-only and at least one product scope logs; the
            // callback at the end then receives null.
            List<Integer> compliantProducts = null;

            List<BasicDocumentLine> sourceLines = basicDocument._sourceDocument.getLines();
            // modifyDataSourceForLine may remove line i from the source and return i - 1. Example:
            // source lines A, B, C with A fully used; A is removed, i becomes -1, the loop
            // increments it to 0 and B is processed next instead of being skipped.
            for (int i = 0; i < sourceLines.size(); i++)
            {
                BasicDocumentLine sourceLine = sourceLines.get(i);
                i = basicDocument.modifyDataSourceForLine(sourceLines, i, sourceLine);
            }

            // Read after the loop, so it reflects the lines that are left in the source; the
            // inventory, budget, counter and totals refresh only happens when some remain.
            boolean hasSelectedLines = basicDocument._sourceDocument.hasSelectedLines();

            if (hasSelectedLines)
            {
                basicDocument._sourceDocument.invokeInventoryEntryChanged();
                basicDocument._sourceDocument.reloadBudgetsForProducts();
            }

            boolean isProductScopeLogModeOn = false;
            List<ProductScope> productScopeList = basicDocument.getProductScopeList();

            if (productScopeList != null)
            {
                Iterator<ProductScope> iterator = productScopeList.iterator();
                // Stops at the first scope whose log mode is anything other than NoSave.
                while (iterator.hasNext() && !isProductScopeLogModeOn)
                {
                    ProductScope productScope = iterator.next();
                    isProductScopeLogModeOn = productScope.getProductScopeLogMode() != ProductScopeLogMode.NoSave;
                }

                if (!basicDocument.isEditableDocument() && isProductScopeLogModeOn)
                {
                    for (BasicDocumentLine line : basicDocument.getLines())
                    {
                        // Only compliant lines of this promotional document contribute their
                        // product ids.
                        if (line.isCompliant())
                        {
                            if (compliantProducts == null)
                            {
                                compliantProducts = new ArrayList<Integer>();
                            }

                            compliantProducts.add(line.getProductId());
                        }
                    }
                }
            }

            if (hasSelectedLines)
            {
                // The source counts one more promotional document, then its back-to-standard
                // callback and total recalculation run.
                basicDocument._sourceDocument.incrasePromotionalDocumentCount();

                OnValueChanged onPositionListChanged = basicDocument._sourceDocument.getOnBackToStandardDocument();
                if (onPositionListChanged != null)
                {
                    onPositionListChanged.changed();
                }

                basicDocument._sourceDocument.calculateValues();
            }

            // The source's suggested-promotion calculation is closed with afterCalculating even
            // when no selected lines are left, and this document's apply callback receives the
            // compliant product ids, possibly null.
            OnCalculatePromotion onCalculateSuggestedPromotion = basicDocument._sourceDocument.getOnCalculateSuggestedPromotion();
            if (onCalculateSuggestedPromotion != null)
            {
                onCalculateSuggestedPromotion.afterCalculating();
            }

            if (basicDocument._onApplySuggestedPromotion != null)
            {
                basicDocument._onApplySuggestedPromotion.applyPromotion(compliantProducts);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Dostarcza informację czy definicja dokumentu pozwala na powielanie produktów.
     */
    public Boolean allowProductMultiplication()
    {
        // Reads the definition field directly, so the document definition must already be loaded.
        return _documentDefinition.allowProductMultiplication();
    }
    
    // -------------------------------- DOMAIN ---------------------------------------
    
    /**
     * Aplikuje dane promocji do dokumentu.
     * 
     * @param params
     *            parametry
     */
    public void applySalesPromotion(Object params) throws Exception
    {
        // The parameter must be an EntityData; the definition id is read under the
        // SalesPromotionDefinition entity, and a null id makes the whole method a no-op.
        EntityData args = (EntityData)params;

        Integer sourceDefinitionId = (Integer)args.getValue(EntityType.SalesPromotionDefinition.getEntity(), "SalesPromotionDefinitionId");

        if (sourceDefinitionId != null)
        {
            // A changed id clears the cached promotion, definition and budgets first, so the
            // getSalesPromotion call below builds a promotion for the new definition.
            this.setSalesPromotionDefinitionId(sourceDefinitionId);
            SalesPromotion salesPromotionEntity = this.getSalesPromotion();
            
            //sprawdzenie czy ustawiony dostawca jest prawidłowy dla promocji
            if (this.getSupplierPartySummaryId() != null && salesPromotionEntity != null)
            {
                // A supplier not among the valid suppliers of the definition is cleared and
                // _wrongSupplier is set, before the before-apply callback runs.
                if (!this.isSetValidSupplier(salesPromotionEntity.getSalesPromotionDefinitionId()))
                {
                    this.setSupplierPartySummaryId(null);
                    this._wrongSupplier = true; 
                }
            }

            if (_applySalesPromotion != null)
            {
                _applySalesPromotion.beforeApplySalesPromotion();
            }
            
            if (salesPromotionEntity != null)
            {
                // Promoted-document mode is on only while the promotion is realized for ordered
                // products and every standard line is repriced; it is switched off before the
                // attribute defaults are reloaded.
                salesPromotionEntity.setPromotedDocumentMode(true);
                this.realizeSalesPromotion(true);
                
                for (BasicDocumentLine line : this._lines)
                {
                    line.recalculatePriceAndDiscount(true);
                }
                
                salesPromotionEntity.setPromotedDocumentMode(false);
                
                this.reloadSalesPromotionDefinitionDocumentDefaultValues();
            }
            
            // The default header discount is recalculated even when no promotion entity could be
            // obtained.
            this.calculateDefaultHeaderDiscount();
            
            if (_applySalesPromotion != null)
            {
                _applySalesPromotion.afterApplySalesPromotion();
            }
        }
    }
    
    /**
     * Aplikuje koszyk do dokumentu promocyjnego.
     */
    public void applyShoppingCart() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
            applyShoppingCart_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
        }
    }

    private static final void applyShoppingCart_aroundBody4(BasicDocument basicDocument, JoinPoint point)
    {
        try
        {
            // Without a registered callback nothing happens; with one, the applied flag is set
            // only after the callback returns without throwing.
            if (basicDocument._onApplyShoppingCart != null)
            {
                basicDocument._onApplyShoppingCart.applyShoppingCart();

                basicDocument._shoppingCartApplied = true;
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    /**
     *  Sprawdza czy dla tej samej definicji dokumentu poziom atomowosci seryjny jest ustawiony dla definicji i inwentaryzacji. 
     */
    public boolean areDocumentAndInventoryDetailLevelsCorrect()
    {
        // True only when both levels are non-null and equal to ProductAndSerialNumber, or both
        // equal to ProductInstance; any other pair, including a null level, gives false.
        DocumentDetailLevel inventoryDetailLevel = this.getInventoryDetailLevel();
        DocumentDetailLevel definitionDetailLevel = this.getDocumentDefinition().getDocumentDetailLevel();
        
        if (inventoryDetailLevel != null && definitionDetailLevel != null)
        {
            if ((inventoryDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber) && 
                definitionDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)) ||
                (inventoryDetailLevel.equals(DocumentDetailLevel.ProductInstance) && 
                definitionDetailLevel.equals(DocumentDetailLevel.ProductInstance)))
            {
                return true;    
            }   
        }
     
        return false;
    }
    
    /**
     * Dostarcza informacje czy nowa pozycja ma byc od razu sortowana. 
     */
    public boolean autoSortAddedPosition() throws Exception
    {
        boolean autoSortAddedPosition = false;
        
        // The first call decides and caches; a related availability document attached later does
        // not change the cached answer.
        if (this._autoSortAddedPosition == null)
        {
            AppParameterValueManager appParamValueManager = AppParameterValueManager.getInstance();
            // parametr aplikacyjny 297, wartość -3438 włącza sortowanie
            IAppParameterValue appParamValue = appParamValueManager.getAppParameterValue(297, _documentDefinitionId, this);

            if (appParamValue != null && appParamValue.hasValue())
            {
                autoSortAddedPosition = (appParamValue.getValueAsInt() == -3438);
            }

            // Sorting stays on only when the parameter asks for it and no related availability
            // document exists at the time of the first call.
            if (autoSortAddedPosition && this._relatedAvailabilityCheckDocument == null)
            {
                autoSortAddedPosition =  true;
            }
            else
            {
                autoSortAddedPosition =  false;
            }

            this._autoSortAddedPosition = autoSortAddedPosition;
        }
        else
        {
            autoSortAddedPosition = this._autoSortAddedPosition;
        }
        
        return autoSortAddedPosition;
    }
    
    /**
     * Realizuje jeszcze nieobliczoną promocję, gdy pozycje są pokazywane w kroku 1. 
     */
    public void automaticRealizeSalesPromotion() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
            automaticRealizeSalesPromotion_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
        }
    }

    private static final void automaticRealizeSalesPromotion_aroundBody6(BasicDocument basicDocument, JoinPoint point)
    {
        try
        {
            // Realization happens only while positions are shown in step 1 and the loaded
            // promotion has not been calculated yet; getUIShowPositionsStep must not return null
            // here.
            if (basicDocument.getUIShowPositionsStep().intValue() == 1)
            {
                SalesPromotion salesPromotion = basicDocument.getSalesPromotion();

                if (salesPromotion != null && salesPromotion.isCalculated() == false)
                {
                    // Promoted-document mode wraps the realization for ordered products only and
                    // is switched off right after it.
                    salesPromotion.setPromotedDocumentMode(true);
                    basicDocument.realizeSalesPromotion(true);

                    salesPromotion.setPromotedDocumentMode(false);
                }
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Metoda wykonywana przed walidacją; nie wywołuje logiki klasy bazowej.
     */
    @Override
    public void beforeValidatePositions() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            beforeValidatePositions_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    private static final void beforeValidatePositions_aroundBody8(BasicDocument basicDocument, JoinPoint point)
    {
        try
        {

        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Wylicza domyślny rabat nagłówkowy dokumentu.
     */
    public void calculateDefaultHeaderDiscount() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_5);
            calculateDefaultHeaderDiscount_aroundBody11$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_5);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_5);
        }
    }

    private static final void calculateDefaultHeaderDiscount_aroundBody10(BasicDocument basicDocument, JoinPoint point)
    {
        try
        {
            // A new repository is created on every call.
            DocumentDiscountDefinitionRepository documentDiscountDefinitionRepository = new DocumentDiscountDefinitionRepository(null);

            SalesPromotionDefinition sourcePromitionDefinition = basicDocument.getSalesPromotionDefinition();
        
            Integer sourcePromotionDefinitionTypeId = null;
        
            if (sourcePromitionDefinition != null)
            {
                sourcePromotionDefinitionTypeId = sourcePromitionDefinition.getTypeId(); 
            }
            
            BigDecimal defaultDocumentDiscount = null;

            // A header discount carried over from a consumer promotion wins; the repository
            // default, looked up with the promotion type id (null without a promotion), is used
            // only when there is none.
            if (basicDocument._headerDiscountFromConsumerPromotion != null)
            {
                defaultDocumentDiscount = basicDocument._headerDiscountFromConsumerPromotion;
            }
            else
            {
                Document sourceDocument = basicDocument;
            
                // Lets the repository push later attribute changes into the header discount.
                OnAttributeValueChanged discountAttributeValueChanged = new HeaderDiscountChangeListener(basicDocument,
                        documentDiscountDefinitionRepository, sourceDocument, sourcePromotionDefinitionTypeId);
            
                // The listener created above is handed to the repository together with the
                // document and the promotion type.
                defaultDocumentDiscount = documentDiscountDefinitionRepository.getDefaultDiscount(sourceDocument, sourcePromotionDefinitionTypeId, discountAttributeValueChanged);
            }
        
            // The same value, possibly null, becomes both the header discount and the default
            // header discount; the header setter also pushes it to every line and re-sums the
            // totals when lines exist.
            basicDocument.setHeaderDiscountPercent(defaultDocumentDiscount);
            basicDocument.setDefaultHeaderDiscountPercent(defaultDocumentDiscount);
            basicDocument._didCalculateDefaultHeaderDiscount = true;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Przelicza wartości rozliczenia promocji.
     */
    public void calculateSalesPromotionSettlementValues() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_6);
            calculateSalesPromotionSettlementValues_aroundBody13$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_6);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_6);
        }
    }

    private static final void calculateSalesPromotionSettlementValues_aroundBody12(BasicDocument basicDocument, JoinPoint point)
    {
        try
        {
            // Reads the field, not getSalesPromotion, so a promotion that has not been loaded yet
            // is not settled here.
            if (basicDocument._salesPromotion != null)
            {
                basicDocument.calculateSalesPromotionSettlementValues(basicDocument._salesPromotion, basicDocument._giftBenefits);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

	@Override
	public void calculateValues() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_7);
			calculateValues_aroundBody15$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_7);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_7);
		}
	}

	private static final void calculateValues_aroundBody14(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// Sums over standard and gratis lines that are not deleted; null net and gross values
			// count as zero. Example: lines with net 100 and 50, net after discount 90 and 45,
			// give document net 150, net after discount 135 and net discount 15.
			BigDecimal netValue = BigDecimal.ZERO;
			BigDecimal grossValue = BigDecimal.ZERO;
			BigDecimal netValueAfterDiscount = BigDecimal.ZERO;
			BigDecimal grossValueAfterDiscount = BigDecimal.ZERO;
			BigDecimal netDiscountValue = BigDecimal.ZERO;
			BigDecimal grossDiscountValue = BigDecimal.ZERO;
			BigDecimal netPromotionDiscountValue = BigDecimal.ZERO;
			BigDecimal grossPromotionDiscountValue = BigDecimal.ZERO;
			BigDecimal netPromotionValue = BigDecimal.ZERO;
			BigDecimal grossPromotionValue = BigDecimal.ZERO;

			for (BasicDocumentLine line : basicDocument.getAllLines())
			{
				if (line.isLineUndeleted())
				{
					BigDecimal netVal = line.getNetValue() == null ? BigDecimal.ZERO : line.getNetValue();

					netValue = netValue.add(netVal);
					grossValue = grossValue.add(line.getGrossValue() == null ? BigDecimal.ZERO : line.getGrossValue());
					netValueAfterDiscount = netValueAfterDiscount.add(line.getNetValueAfterDiscount());
					grossValueAfterDiscount = grossValueAfterDiscount.add(line.getGrossValueAfterDiscount());
					netDiscountValue = netDiscountValue.add(line.getNetDiscountValue());
					grossDiscountValue = grossDiscountValue.add(line.getGrossDiscountValue());

					// Only lines in promotion that do not carry a gift benefit count toward the
					// promotion sums, so gratis lines never raise the promotion value.
					if (line.getIsInPromotion() == 1)
					{
						if (line.getSalesPromotionGiftBenefit() == null)
						{
							netPromotionDiscountValue = netPromotionDiscountValue.add(line.getNetDiscountValue());
							grossPromotionDiscountValue = grossPromotionDiscountValue.add(line.getGrossDiscountValue());
							netPromotionValue = netPromotionValue.add(line.getNetValueAfterDiscount());
							grossPromotionValue = grossPromotionValue.add(line.getGrossValueAfterDiscount());
						}
					}
				}
			}

			// Static bodies cannot call super, so the totals go through private super$ forwarders
			// to the base setters.
			basicDocument.super$setNetValue(netValue);
			basicDocument.super$setGrossValue(grossValue);
			basicDocument.super$setNetValueAfterDiscount(netValueAfterDiscount);
			basicDocument.super$setGrossValueAfterDiscount(grossValueAfterDiscount);
			basicDocument.super$setNetDiscountValue(netDiscountValue);
			basicDocument.super$setGrossDiscountValue(grossDiscountValue);

			basicDocument.super$setNetPromotionDiscountValue(netPromotionDiscountValue);
			basicDocument.super$setGrossPromotionDiscountValue(grossPromotionDiscountValue);

			BigDecimal tax = BigDecimal.ZERO;

			// Both sums start at zero and are never null here, so tax is always gross after
			// discount minus net after discount; for example 123 minus 100 gives 23.
			if (grossValueAfterDiscount != null && netValueAfterDiscount != null)
			{
				tax = grossValueAfterDiscount.subtract(netValueAfterDiscount);
			}

			basicDocument.super$setTax(tax);

			// The promotion receives only the promotional sums, while the document keeps the
			// totals over all undeleted lines.
			if (basicDocument._salesPromotion != null)
			{
				basicDocument._salesPromotion.setNetValue(netPromotionValue);
				basicDocument._salesPromotion.setGrossValue(grossPromotionValue);
				basicDocument._salesPromotion.setNetDiscountValue(netPromotionDiscountValue);
				basicDocument._salesPromotion.setGrossDiscountValue(grossPromotionDiscountValue);
			}

			basicDocument.notifyDocumentValueChanged();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	@Override
	public boolean canChooseSupplierOnPosition()
		throws Exception
	{
		// With a promotion selected the supplier can never be chosen per line; without one the
		// base decides.
		boolean canChooseSupplierOnPosition = false;
	
		if (this.getSalesPromotion() == null)
		{
			canChooseSupplierOnPosition = super.canChooseSupplierOnPosition();
		}
		
		return canChooseSupplierOnPosition;
	}
	
	public int checkBenefitRestriction()
		throws Exception
	{
		// Checks the current benefits and counts canceled ones too.
		return this.checkBenefitRestriction(_giftBenefits, false);
	}
	
	// Returns 0 when all restrictions hold, 1 when a restriction's quantity is exceeded, 2 on a unit mismatch.
	public int checkBenefitRestriction(List<SalesPromotionGiftBenefit> giftBenefits, boolean checkCanceled)
		throws Exception
	{
		// Active restrictions are checked in configured order. The first restriction whose count
		// exceeds its quantity stores the definition and count and returns 1 at once. A unit
		// mismatch sets 2 but checking continues, while a restriction of a type other than
		// DifferentBenefitsCount that has no unit returns 2 immediately.
		int result = 0;

		if (_salesPromotion != null)
		{
			List<SalesPromotionBenefitRestrictionDefinition> restrictionDefinitions = _salesPromotion.getContent()
					.getSalesPromotionBenefitRestrictionConfiguration();

			for(SalesPromotionBenefitRestrictionDefinition restrictionDefinition : restrictionDefinitions)
			{
				if (restrictionDefinition.isActive())
				{
					int productsInGroup = 0;

					// BenefitsCount sums benefit quantities of the group's products,
					// DifferentBenefitsCount counts distinct products with a positive user
					// quantity; any other type keeps a count of 0.
					if (restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(
							SalesPromotionBenefitRestrictionType.BenefitsCount))
					{
						productsInGroup = this.benefitAmountForRestrictionGroup(giftBenefits, restrictionDefinition, checkCanceled);
					}
					else if (restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(
							SalesPromotionBenefitRestrictionType.DifferentBenefitsCount))
					{
						productsInGroup = this.differentBenefitAmountForRestrictionGroup(giftBenefits, restrictionDefinition, checkCanceled);
					}
					
					// When the restriction is multiplied by a threshold, that threshold's current
					// multiplicity is copied onto the restriction definition before its quantity
					// is read.
					if (restrictionDefinition.getMultipleByPromotionConditionThresholdDefinitionId()!= null)
					{
						SalesPromotionConditionThreshold threshold= _salesPromotion.getConditionTresholdCollection().
								get(restrictionDefinition.getMultipleByPromotionConditionThresholdDefinitionId());
						
						if (threshold != null)
						{
							Integer multiplicity = threshold.getMultiplicity();
							restrictionDefinition.setMultiplicity(multiplicity);
						}
					}
					
					List<Pair<Integer, Integer>> restrictionElements = restrictionDefinition.getElementDefinition();
					Iterator<Pair<Integer, Integer>> re = restrictionElements.iterator();
					Iterator<SalesPromotionGiftBenefit> giftIterator = giftBenefits.iterator();

					if (restrictionDefinition.getSalesPromotionBenefitRestrictionType().equals(
							SalesPromotionBenefitRestrictionType.DifferentBenefitsCount) == false)
					{
						while (giftIterator.hasNext())
						{
							SalesPromotionGiftBenefit benefit = giftIterator.next();
							
							BigDecimal benefitPseudoQuantity = benefit.getUserModifiedPseudoQuantity();
							
							// Only benefits with a positive user-modified pseudo quantity take
							// part in the unit check.
							if ((benefitPseudoQuantity != null) && (benefitPseudoQuantity.compareTo(BigDecimal.ZERO) > 0))
							{
								re = restrictionElements.iterator();
								while (re.hasNext())
								{
									Pair<Integer, Integer> element = re.next();
									if (element.second.equals(benefit.getEntityElementId()))
									{
										if ((benefit.getUnitId() != null) && (restrictionDefinition.getUnitId() != null))
										{
											if (benefit.getUnitId().equals(restrictionDefinition.getUnitId()) == false)
											{
												result = 2;
												// The break leaves only the loop over restriction
												// elements; the next benefit is still checked.
												break;
											}
										}
									}
								}
							}
						}

						if (restrictionDefinition.getUnitId() == null)
						{
							return 2;
						}
					}
					
					BigDecimal restrictionQuantity = restrictionDefinition.getQuantity();
					// The int count is compared as a BigDecimal; for example a restriction
					// quantity of 5 and 6 counted benefits return 1.
					BigDecimal productsCount = new BigDecimal(productsInGroup);

					if (productsCount.compareTo(restrictionQuantity) > 0)
					{
						_invalidBenefitRestrictionDefinition = restrictionDefinition;
						_invalidBenefitRestrictionCount = productsInGroup;
						return 1;
					}
				}
			}
		}
		return result;
	}

	public void checkSalesPromotionConsistency()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_8);
			checkSalesPromotionConsistency_aroundBody17$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_8);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_8);
		}
	}

	private static final void checkSalesPromotionConsistency_aroundBody16(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			SalesPromotion promotion = basicDocument.getSalesPromotion();

			if (promotion != null)
			{
				// Each threshold's price benefits are passed to checkPriceBenefits, which deletes
				// or drops benefits that neither the header nor any counted line uses.
				Collection<SalesPromotionConditionThreshold> tresholdCollection = promotion.getConditionTresholdCollection().values();

				List<SalesPromotionPriceBenefit> priceBenefitList;

				for (SalesPromotionConditionThreshold conditionTreshold : tresholdCollection)
				{
					priceBenefitList = conditionTreshold.getPriceBenefitList();
					basicDocument.checkPriceBenefits(priceBenefitList);
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void clearAllSuggestedPromotionCollection() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_9);
			clearAllSuggestedPromotionCollection_aroundBody19$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_9);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_9);
		}
	}

	private static final void clearAllSuggestedPromotionCollection_aroundBody18(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// The suggested and close-to-be-realized lists are both emptied and both flags reset.
			basicDocument.clearSuggestedPromotionCollection();
			basicDocument.clearCloseToBeRealizedPromotionCollection();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void clearBenefitsCopy()
		throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_10);
			clearBenefitsCopy_aroundBody21$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_10);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_10);
		}
	}

	private static final void clearBenefitsCopy_aroundBody20(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// The copy and its connection map are cleared together because useGiftBenefitsFromCopy
			// reads both and they must describe the same merge.
			basicDocument._giftBenefitsCopy.clear();
			basicDocument._gitfBenefitConnections.clear();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void clearCreatedPromotionalDocument()
		throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_11);
			clearCreatedPromotionalDocument_aroundBody23$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_11);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_11);
		}
	}

	private static final void clearCreatedPromotionalDocument_aroundBody22(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// Only drops the reference; the promotional document itself is left as it is.
			basicDocument._createdPromotionalDocument = null;
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void clearSelectedLines()
		throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_12);
			clearSelectedLines_aroundBody25$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_12);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_12);
		}
	}

	private static final void clearSelectedLines_aroundBody24(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// Marks the clear as in progress. It is reset in the finally block, also when an
			// exception is thrown on the way.
			basicDocument._isClearing = true;

			// With a promotion loaded, clearing the package count also realizes the promotion
			// again, before the lines are cleared.
			basicDocument.setNumberOfPackages(null);
			basicDocument._isAnySuggestedPromotion = false;
			basicDocument._isAnyCloseToBeRealizedPromotion = false;
			basicDocument._processingSuggestedPromotionRealization = false;

			// Each line with a positive quantity, or with a price under the price-and-quantity
			// measure, is selected, emptied through the extended line and persisted. A line with
			// zero or null quantity is skipped unless the measure is price-and-quantity and it has
			// a price.
			boolean isPriceAndQuantityMesure = basicDocument.isPriceAndQuantityMeasure();

			for(BasicDocumentLine item :basicDocument._lines)
			{
				BigDecimal quantity = item.getQuantity();

				if (quantity == null)
				{
					quantity = BigDecimal.ZERO;
				}

				BigDecimal price = item.getPrice();

				// compareTo returns 1 only for positive values, so this test means the quantity is
				// zero or negative.
				if (quantity.compareTo(BigDecimal.ZERO) != 1
						&&	(!isPriceAndQuantityMesure
								||	price == null))
				{
					continue;
				}

				basicDocument.setSelectedLine(item);
				BasicDocumentLineEx lineEx = basicDocument.getSelectedLine();

				lineEx.setQuantity(null);

				if (isPriceAndQuantityMesure)
				{
					lineEx.setPrice(null);
				}

				lineEx.persist();
			}

			// All lines and benefits are dropped after their values were cleared, so
			// calculateValues then sets every total to zero.
			basicDocument._gratises.clear();
			basicDocument._giftBenefits.clear();
			basicDocument._lines.clear();

			basicDocument.calculateValues();

			SalesPromotion promotion = basicDocument.getSalesPromotion();

			if (promotion != null)
			{
				// The promotion keeps its definition but loses all condition thresholds.
				promotion.getConditionTresholdCollection().clear();
			}

			if (basicDocument._afterClear != null)
			{
				basicDocument._afterClear.cleared();
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
		finally
		{
			// Reset in finally so the flag never stays true after a failure.
			basicDocument._isClearing = false;
		}
	}
	
	public void clearUserDefinedGiftBenefitsQuantities()
		throws Exception
	{
		// Forgets every user-set benefit quantity, so the next recalculation no longer restores
		// any of them.
		_userModifiedGrantedBenefitsQuantities.clear();
	}
	
	public void clearUserDefinedGiftBenefitsQuantity(Integer salesPromotionGiftBenefitId)
	{
		// Forgets the user quantity for one gift benefit definition id.
		_userModifiedGrantedBenefitsQuantities.remove(salesPromotionGiftBenefitId);
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		// The copy comes from the base clone; the callbacks set here are cleared on the copy so
		// its events do not reach listeners registered on this document.
		BasicDocument bd = (BasicDocument)super.clone();

		bd.setOnPriceBenefitsChanged(null);
		bd.setOnCalculatePromotion(null);
		
		// Failures while clearing the remaining callbacks are handled by ExceptionHandler and the
		// clone is still returned.
		try
		{
			bd.setOnInventoryEntryChanged(null);
			bd.setOnSupplierChanged(null);
			bd.setAfterClear(null);
			
			bd.getSelectedLine().setOnLineChanged(null);
		}
		catch (Exception exp)
		{
			ExceptionHandler.handleException(exp);
		}
		
		return bd;		
	}
	
	public void continueStandardDocument()
		throws Exception
	{
		// Only announces the start of the suggested-promotion calculation; nothing else is done.
		if (_onCalculateSuggestedPromotion != null)
		{
			_onCalculateSuggestedPromotion.beforeCalculating();
		}
	}
	
	@Override
	public Document createDocumentForSupplier(Integer supplierPartyRoleId)
			throws Exception
	{
		// The base creates the supplier document; a null result is returned unchanged with no
		// lines moved.
		BasicDocument document = (BasicDocument) super.createDocumentForSupplier(supplierPartyRoleId);
		
		if (document != null)
		{
			AvailabilityCheckDocument availabilityCheckDocument = this.getRelatedAvailabilityCheckDocument();
			
			if (availabilityCheckDocument != null)
			{
				DocumentDefinition documentDefinition = availabilityCheckDocument.getDocumentDefinition();
				
				// The related availability document is shared with the new document only when its
				// definition does not allow multiple executions in one communication.
				Boolean allowMultipleExecutionInCommunication = documentDefinition.isAllowMultipleExecutionInCommunication();
				
				if (allowMultipleExecutionInCommunication == false)
				{
					document.setRelatedAvailabilityCheckDocument(availabilityCheckDocument);
				}
			}

			document.setRelatedCommunicationTaskId(this.getRelatedCommunicationTaskId());
			document.setCommunicationTaskId(this.getCommunicationTaskId());
			
			// Undeleted lines move when both supplier ids are null or both are equal; each moved
			// source line is copied into the new document and marked for deletion here.
			for(BasicDocumentLine line :_lines)
			{
				if (line.isLineUndeleted())
				{
					Integer currentSupplierPartyRoleId = line.getSupplierPartyRoleId();
					
					if ((supplierPartyRoleId == null) && (currentSupplierPartyRoleId == null))
					{
						document.createNewDocumentLine(line);
						line.setMarkedToDelete(true);
					}
					else if ((supplierPartyRoleId != null) && (currentSupplierPartyRoleId != null))
					{
						if (supplierPartyRoleId.compareTo(currentSupplierPartyRoleId) == 0)
						{
							document.createNewDocumentLine(line);
							line.setMarkedToDelete(true);					
						}
					}
				}
			}
			
			// Budgets are loaded on the new document only when it uses budgets, before its totals
			// and time log are set up.
			if (document.usesBudgets())
			{
				document.loadBudgetTypeData();
				document.loadBudgetData(false);
				document.loadBudgetsForProducts();
			}
		
			document.calculateValues();
			document.initializeUserDocumentTimeLog();
		}
		
		return document;
	}

    /**
     * Creates a standard or gratis line. A threshold definition id sends it to _gratises under
     * (threshold definition, product), replacing any line with that key; otherwise it is appended.
     * It is selected only when a unit is given, receives the header discount, a supplier when
     * per-line suppliers are allowed, and any consumer-promotion discount for its product.
     */
    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLine(int productCatalogEntryId,
            int productId, Integer salesPromotionConditionThresholdDefinitionId,
            int isInPromotion, Integer unitId, Integer showAvailabilityButton,
            String productScopeIds, Integer productInstanceId, String serialNumber, Integer inventoryEntryId)
            throws Exception
    {
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        DocumentDefinition documentDefinition = this.getDocumentDefinition();
        boolean isMultiPart;


        // Any detail level other than Product makes the line multipart.
        if (documentDefinition.getDocumentDetailLevel() != DocumentDetailLevel.Product)
        {
            isMultiPart = true;
        }
        else
        {
            isMultiPart = false;
        }

        newDocumentLine.setHeaderDiscountPercent(getHeaderDiscountPercent());
        Integer supplierPartyRoleId = getSupplierPartySummaryId();
        if (canChooseSupplierOnPosition()
                && (supplierPartyRoleId != null))
        {
            newDocumentLine.setSupplierPartyRoleId(supplierPartyRoleId);
        }

        newDocumentLine.setIsInPromotion(isInPromotion);

        newDocumentLine.initialize(this.getDocumentDefinitionId(), productCatalogEntryId,
                this.getDocumentId(), null, isMultiPart, productScopeIds, true);

        newDocumentLine.setProductId(productId);
        newDocumentLine.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitionId);

        if (unitId != null)
        {
            newDocumentLine.setUnitId(unitId);
        }

        newDocumentLine.setProductInstanceId(productInstanceId);
        newDocumentLine.setSerialNumber(serialNumber);
        newDocumentLine.setInventoryEntryId(inventoryEntryId);


        newDocumentLine.setUIShowAvailabilityButton(showAvailabilityButton);
        // A consumer-category discount for the product, if stored, overrides the line's discount
        // percent.
        setPositionDiscountFromConsumerPromotion(newDocumentLine);

        boolean allowMultiplication = documentDefinition.allowProductMultiplication();
        newDocumentLine.setAllowMultiplication(allowMultiplication);

        if (unitId != null)
        {
            setSelectedLine(newDocumentLine);
        }

        if (salesPromotionConditionThresholdDefinitionId == null)
        {
            _lines.add(newDocumentLine);
        }
        else
        {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
            _gratises.put(key, newDocumentLine);
        }

        newDocumentLine.setOwnerEntity(this);
        // Listeners receive the standard line count, which does not change when the line went to
        // _gratises.
        this.onPropertyChange("Quantity", this.getQuantity());

        return newDocumentLine;
    }

    /**
     * Creates a standard line with batch, serial and instance data; it is always appended to
     * _lines and, unlike the other overload, does not notify Quantity listeners.
     */
    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLine(Integer productCatalogEntryId,
            Integer productId, Integer batchId, String serialNumber, Integer productInstanceId,
            Integer basicDocumentLineId, Integer unitId, boolean showAvailabilityButton, boolean isMasterLine, boolean setUnitWithMultiplyOne, Integer inventoryEntryId)
            throws Exception
    {
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        DocumentDefinition documentDefinition = this.getDocumentDefinition();
        boolean isMultiPart;

        if (documentDefinition.getDocumentDetailLevel() != DocumentDetailLevel.Product)
        {
            isMultiPart = true;
        }
        else
        {
            isMultiPart = false;
        }

        newDocumentLine.setMasterLine(isMasterLine);

        newDocumentLine.setHeaderDiscountPercent(getHeaderDiscountPercent());
        Integer supplierPartyRoleId = getSupplierPartySummaryId();
        if (canChooseSupplierOnPosition()
                && (supplierPartyRoleId != null))
        {
            newDocumentLine.setSupplierPartyRoleId(supplierPartyRoleId);
        }

        newDocumentLine.initialize(this.getDocumentDefinitionId(), productCatalogEntryId,
                this.getDocumentId(), null, isMultiPart, null, true);

        newDocumentLine.setProductId(productId);

        newDocumentLine.setBatchId(batchId);

        newDocumentLine.setSerialNumber(serialNumber);
        newDocumentLine.setProductInstanceId(productInstanceId);

        Integer unitIdToSet = unitId;
        // With setUnitWithMultiplyOne the line picks its unit with multiplier one and unitId is
        // ignored; otherwise a null unitId keeps the line's own unit.
        if (setUnitWithMultiplyOne)
        {
            newDocumentLine.setUnitWithMultiplyOne();
        }
        else
        {
            if (unitIdToSet == null)
            {
                unitIdToSet = newDocumentLine.getUnitId();
            }
            newDocumentLine.setUnitId(unitIdToSet);
        }

        newDocumentLine.setUIShowAvailabilityButton((showAvailabilityButton) ? 1 : 0);
        newDocumentLine.setInventoryEntryId(inventoryEntryId);

        boolean allowMultiplication = this.getDocumentDefinition().allowProductMultiplication();
        newDocumentLine.setAllowMultiplication(allowMultiplication);

        // The line is selected only when the caller named a unit.
        if (unitId != null)
        {
            setSelectedLine(newDocumentLine);
        }
        _lines.add(newDocumentLine);

        newDocumentLine.setOwnerEntity(this);
        return newDocumentLine;
    }

    /**
     * Builds the gratis line for a calculated gift benefit: it is in promotion, its product comes
     * from the benefit definition, it is always selected and it may not be multiplied.
     */
    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLine(SalesPromotionGiftBenefit item) throws Exception
    {
        SalesPromotionGiftBenefitDefinition definition = item.getDefinition();
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
        Integer salesPromotionConditionThresholdDefinitionId = definition.getSalesPromotionConditionThresholdDefinitionId();
        int productId = definition.getBenefitId();

        boolean isMultiPart = this.getDocumentDefinition().getDocumentDetailLevel() != DocumentDetailLevel.Product;
        newDocumentLine.setIsInPromotion(1);

        newDocumentLine.initialize(this.getDocumentDefinitionId(), definition.getProductCatalogEntryId(),
                this.getDocumentId(), definition, isMultiPart, null, true);

        newDocumentLine.setProductId(productId);
        newDocumentLine.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitionId);
        newDocumentLine.setSalesPromotionGiftBenefit(item);

        setSelectedLine(newDocumentLine);

        newDocumentLine.setAllowMultiplication(false);
        // Stored under (threshold definition, benefit product); an existing gratis line with that
        // key is replaced.
        Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
        _gratises.put(key, newDocumentLine);

        newDocumentLine.setOwnerEntity(this);
        return newDocumentLine;
    }

    @OriginalEntityElement
    public BasicDocumentLine createNewDocumentLineWithCache(int productCatalogEntryId,
            int productId, Integer salesPromotionConditionThresholdDefinitionId,
            int isInPromotion, Integer unitId, Integer showAvailabilityButton)
        throws Exception
    {
        Integer productCatalogId = getProductCatalogId();

        // Taxes for the catalog are loaded on the first call only; later calls reuse them, and the
        // unit cache comes from the base document.
        if (_taxCache == null)
        {
            TaxRepository taxRepository = this.getTaxRepository();
            _taxCache = taxRepository.getTaxCollection(productCatalogId);
        }

        // Units and tax are looked up by catalog entry id in the caches instead of being loaded
        // per line.
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this, _unitCache.get(productCatalogEntryId), _taxCache.get(productCatalogEntryId));

        boolean allowMultiplication;
        boolean isMultiPart;

        if (this.getDocumentDefinition().getDocumentDetailLevel() != DocumentDetailLevel.Product)
        {
            isMultiPart = true;
        }
        else
        {
            isMultiPart = false;
        }

        newDocumentLine.setHeaderDiscountPercent(getHeaderDiscountPercent());
        Integer supplierPartyRoleId = getSupplierPartySummaryId();
        if (canChooseSupplierOnPosition()
                && (supplierPartyRoleId != null))
        {
            newDocumentLine.setSupplierPartyRoleId(supplierPartyRoleId);
        }

        newDocumentLine.setIsInPromotion(isInPromotion);

        newDocumentLine.initialize(this.getDocumentDefinitionId(), productCatalogEntryId,
                this.getDocumentId(), null, isMultiPart, null, true);

        newDocumentLine.setProductId(productId);
        newDocumentLine.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitionId);

        if (unitId != null)
        {
            newDocumentLine.setUnitId(unitId);
        }


        newDocumentLine.setUIShowAvailabilityButton(showAvailabilityButton);

        allowMultiplication = this.getDocumentDefinition().allowProductMultiplication();
        newDocumentLine.setAllowMultiplication(allowMultiplication);

        // Same routing as the main overload: a threshold definition id sends the line to
        // _gratises, otherwise it is appended; no Quantity notification is sent.
        if (salesPromotionConditionThresholdDefinitionId == null)
        {
            _lines.add(newDocumentLine);
        }
        else
        {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
            _gratises.put(key, newDocumentLine);
        }

        newDocumentLine.setOwnerEntity(this);
        return newDocumentLine;
    }

    //POINTCUT
    @NotInEntityEditor
    public void createRelatedAvailabilityCheckDocument() throws Exception
    {
        // The new availability document mirrors communication, client, catalog, creator, owner and
        // concerned entity; its definition is the availability definition named by this document's
        // definition, and it is marked as opened from and related to this document.
        _relatedAvailabilityCheckDocument = new AvailabilityCheckDocument();
        _relatedAvailabilityCheckDocument.setIsNew(true);
        _relatedAvailabilityCheckDocument.setIsRelatedToBasicDocument(true);
        _relatedAvailabilityCheckDocument.setCommunicationId(getCommunicationId());
        _relatedAvailabilityCheckDocument.setCommunication(getCommunication());
        _relatedAvailabilityCheckDocument.setCommunicationTaskId(_relatedCommunicationTaskId);
        _relatedAvailabilityCheckDocument.setClientPartySummaryId(getClientPartySummaryId());
        _relatedAvailabilityCheckDocument.setProductCatalogId(getProductCatalogId());
        _relatedAvailabilityCheckDocument.setDocumentDefinitionId(this.getDocumentDefinition().getAvailabilityDocumentDefinitionId());
        _relatedAvailabilityCheckDocument.setOpenInBasicDocument(true);
        _relatedAvailabilityCheckDocument.setRelatedBasicDocumentId(getDocumentId());
        _relatedAvailabilityCheckDocument.setRelatedBasicDocumentDefinitionId(this.getDocumentDefinitionId());
        _relatedAvailabilityCheckDocument.setCreatorPartySummaryId(this.getCreatorPartySummaryId());
        _relatedAvailabilityCheckDocument.setOwnerPartySummaryId(this.getOwnerPartySummaryId());
        _relatedAvailabilityCheckDocument.setConcernsEntityId(getConcernsEntityId());
        _relatedAvailabilityCheckDocument.setConcernsEntityElementId(getConcernsEntityElementId());

        // Copies this definition's unit marker into the related document's definition object.
        setAvailableUnitMarkerDefinitionIdInRelatedDoc();

        // Product scopes are shared only when this document has already calculated them.
        if (_didCalculatedScopeList)
        {
            List<ProductScope> scopes = this.getProductScopeList();
            _relatedAvailabilityCheckDocument.setProductScopeList(scopes);
            List<ProductScope> scopesWithCategory = this.getProductScopeWithCategoryList();
            _relatedAvailabilityCheckDocument.setProductScopeWithCategoryList(scopesWithCategory);
            _relatedAvailabilityCheckDocument.setDidCalculatedScopeList(true);
            _relatedAvailabilityCheckDocument.setProductScopeCategoryManager(_productScopeCategoryManager);
        }

        if (_relatedAvailabilityCheckDocument.getIsNew() == true)
        {
            // A document without an id is initialized, its id is written back into this document,
            // and its scopes are saved once when it has them.
            if (_relatedAvailabilityCheckDocument.getDocumentId() == null)
            {
                _relatedAvailabilityCheckDocument.initializeNewDocument();
                setRelatedAvailabilityDocumentId();

                if (_relatedAvailabilityCheckDocument.didCalculatedScopeList())
                {
                    DocumentRepository repository = this.getDocumentRepository();
                    repository.saveDocumentScopes(_relatedAvailabilityCheckDocument);

                    _relatedAvailabilityCheckDocument.setDidSavedDocumentProductScope(true);
                }
            }

            // Geolocation runs for every newly created related document, after the initialization
            // above.
            _relatedAvailabilityCheckDocument.executeGeolocalization();
        }
    }

    /**
     * After the base deletion, a loaded promotion is deleted and persisted, the document's product
     * scopes are deleted, and the document leaves the wizard manager.
     */
    @Override
    @OriginalEntityElement
    public void deleteDocument() throws Exception
    {
        super.deleteDocument();
        if (_salesPromotion != null)
        {
            _salesPromotion.deleteSalesPromotion();
            _salesPromotion.persist();
        }

        DocumentRepository documentRepository = this.getDocumentRepository();
        documentRepository.deleteScopes(this);

        BasicDocumentInWizardManager.getInstance().remove(this);
    }

    @Override
    @OriginalEntityElement
    public void determineProductScope() throws Exception
    {
        // Scopes are determined only once; afterwards the call does nothing, and the first result
        // is also handed to an existing related document.
        if (_didCalculatedScopeList != true)
        {
            super.determineProductScope();

            if (_relatedAvailabilityCheckDocument != null)
            {
                List<ProductScope> scopesList = this.getProductScopeList();
                _relatedAvailabilityCheckDocument.setProductScopeList(scopesList);
                List<ProductScope> scopesWithCategoryList = this.getProductScopeWithCategoryList();
                _relatedAvailabilityCheckDocument.setProductScopeWithCategoryList(scopesWithCategoryList);
                _relatedAvailabilityCheckDocument.setDidCalculatedScopeList(true);
            }
        }
    }

    @NotInEntityEditor
    @OriginalEntityElement
    public void determineSalesPromotionsProducts() throws Exception
    {
        // Stores the repository's list of possible promotion products for this document.
        SalesPromotionRepository salesPromotionRepository = this.getSalesPromotionRepository();
        _possibleSalesPromotionProductsIds = salesPromotionRepository.getSalesPromotionProducts(this);
    }



    
    public void findRelatedAvailabilityDocument(boolean loadDetails) throws Exception
    {
        // Without details only the header of the availability document is loaded.
        EntityIdentity entityIdentity = new EntityIdentity("Id", this.getRelatedAvailabilityDocumentId());

        if (loadDetails == false)
        {
            entityIdentity.addValue("OnlyHeader", true);
            entityIdentity.addValue("LoadDetails", false);
        }

        AvailabilityCheckDocumentRepository availabilityCheckDocumentRepository = this.getAvailabilityCheckDocumentRepository();
        _relatedAvailabilityCheckDocument = (AvailabilityCheckDocument)availabilityCheckDocumentRepository.find(entityIdentity);

        if (_relatedAvailabilityCheckDocument != null)
        {
            _relatedAvailabilityCheckDocument.setOpenInBasicDocument(true);
            // The loaded document is marked as opened here and inherits this document's
            // target-calculation block.
            _relatedAvailabilityCheckDocument.setBlockTargetCalculation(isBlockTargetCalculation());

            if (_didCalculatedScopeList == true)
            {
                List<ProductScope> scopes = this.getProductScopeList();
                _relatedAvailabilityCheckDocument.setProductScopeList(scopes);
                List<ProductScope> scopesWithCategory = this.getProductScopeWithCategoryList();
                _relatedAvailabilityCheckDocument.setProductScopeWithCategoryList(scopesWithCategory);
                _relatedAvailabilityCheckDocument.setDidCalculatedScopeList(true);
            }

            // A null or false "related" flag becomes true only when the loaded document is still
            // editable.
            if ((_relatedAvailabilityCheckDocument.getIsRelatedToBasicDocument() == null) || (_relatedAvailabilityCheckDocument.getIsRelatedToBasicDocument().equals(Boolean.FALSE)))
            {
                if (_relatedAvailabilityCheckDocument.isEditableDocument())
                {
                    _relatedAvailabilityCheckDocument.setIsRelatedToBasicDocument(Boolean.TRUE);
                }
            }

            setAvailableUnitMarkerDefinitionIdInRelatedDoc();
        }
    }

    @Override
    public void generateLinesForDerivedDocument(Document derivedDocument,
    Integer documentDerivationValueTypeId, Integer documentDerivationContentTypeId)
        throws Exception
    {
        // Content type 3 takes only gratis lines, 4 builds free-gift lines in the derived
        // document's catalog, and any other value takes all lines; the id must not be null.
        boolean onlyFreebies = documentDerivationContentTypeId.equals(3);
        boolean onlyGifts = documentDerivationContentTypeId.equals(4);
        DocumentStereotype sourceDocumentStereotype = this.getDocumentDefinition().getDocumentStereotype();
        Iterable<? extends BasicDocumentLine> lines;

        if (onlyFreebies)
        {
            lines = _gratises.values();
        }
        else if(onlyGifts)
        {
            Integer productCatalogId = derivedDocument.getProductCatalogId();
            lines = generateBasicDocumentLineForGift(productCatalogId);
        }
        else
        {
            lines = getAllLines();
        }

        for (BasicDocumentLine sourceLine : lines)
        {
            // Deleted lines are skipped; each other line is judged and copied by the derived
            // document itself.
            if (sourceLine.isLineUndeleted())
            {
                derivedDocument.generateNewDocumentLine(sourceLine, documentDerivationValueTypeId,
                sourceDocumentStereotype, documentDerivationContentTypeId,
                derivedDocument.getDocumentDefinitionId());
            }
        }

        // A derived basic document sums its totals once after all lines are added.
        if (derivedDocument instanceof BasicDocument)
        {
            BasicDocument basicDerivedDocument = (BasicDocument)derivedDocument;
            basicDerivedDocument.calculateValues();
        }
    }

	
	/**
	 *  Tworzy nowa linie dokumentu na podstawie linii zrodlowej.
	 */
	@Override
	public void generateNewDocumentLine(DocumentLine sourceLine, Integer documentDerivationValueTypeId, 
			DocumentStereotype sourceDocumentStereotype, Integer documentDerivationContentTypeId, Integer derivedDocumentDefinitionId)
			throws Exception
	{	
		// Lines not valid for the value type, content type and target definition are skipped, but
		// the Quantity notification at the end is sent in any case.
		if (sourceLine.isLineValid(documentDerivationValueTypeId, documentDerivationContentTypeId, derivedDocumentDefinitionId))
		{
			BasicDocumentLine newLine = new BasicDocumentLine(getPriceListCollection(), this);
			
			newLine.setProductCatalogEntryId(sourceLine.getProductCatalogEntryId());
			newLine.setProductInstanceId(sourceLine.getProductInstanceId());
			newLine.setSerialNumber(sourceLine.getSerialNumber());
			// The product info object is shared with the source line, not copied.
			newLine._productInfo = sourceLine._productInfo;
			newLine.setProductId(sourceLine.getProductId());
			newLine.setDocumentId(this.getDocumentId());
			newLine.reloadUnits(sourceLine.getUnits());
			
			newLine.copyAttributes(sourceLine);
			
			final BasicDocumentLine sourceBasicDocumentLine = (BasicDocumentLine)(sourceDocumentStereotype.equals(DocumentStereotype.BasicDocument) ? sourceLine : null);			
	        final PriceReductionDocumentLine sourcePriceReductionDocumentLine = (PriceReductionDocumentLine)(sourceDocumentStereotype.equals(DocumentStereotype.PriceReduction) ? sourceLine : null);

	        // discountPercent starts at zero and no branch changes it, so every derived line gets
	        // a zero discount percent (a line of case 1 the default discount of its price list).
	        BigDecimal netValue = null,
	        		   grossValue = null,
	        		   netValueAfterDiscount = null,
	        		   grossValueAfterDiscount = null,
	        		   netDiscountValue = null,
	        		   grossDiscountValue = null,
	                   discountPercent = BigDecimal.ZERO,
	                   quantity = null;
	               
	        // Cases 2 to 4 read the source as a basic document line and case 5 as a price
	        // reduction line, so the caller must pass a source stereotype that matches the chosen
	        // value type. The cast that does not match is null. Case 1 takes no values from the
	        // source and the default leaves all values null.
	        switch (documentDerivationValueTypeId)
	        {
		        case 1: // bez ceny
		        	
		            // Without the source's price the line is set up as a line added to this document
		            // (its units, tax and the price of this document's price list), valued below.
		            newLine.initialize(derivedDocumentDefinitionId, sourceLine.getProductCatalogEntryId(), this.getDocumentId(), null,
		                    getDocumentDefinition().getDocumentDetailLevel() != DocumentDetailLevel.Product, null, true);
		            // The source unit is used only when it is available for the new line;
		            // otherwise the line keeps the unit set by initialize.
		            newLine.setUnitIdIfAvailable(sourceLine.getUnitId());
		            
		            // Content types 5 and 6 always get quantity 1; other content types convert the
		            // source pseudo quantity into the new line's selected unit with
		            // UnitCalculator.
		            switch (documentDerivationContentTypeId)
		            {
		            	case 5:
		            	case 6:
		            		
		            		//qty = 1
		            		quantity = BigDecimal.ONE;
		            		break;
		            	default:
		            		
		            		//pozostale przypadki - ilosc z linii zrodlowej
		            		quantity = UnitCalculator.quanityFromPseudoQuantity(sourceLine.getPseudoQuantity(), newLine.getSelectedUnit());
		            		break;
		            }
		            break;
		            
		        // The source values before discount become the new line's values with no discount.
		        // Example: source net 100 and gross 123 give a line net and net after discount of
		        // 100, discounts 0, quantity 1, and a tax of 23 for value measures.
		        case 2: // cena bez rabatu
		            
		            netValue = sourceBasicDocumentLine.getNetValue();
		            grossValue = sourceBasicDocumentLine.getGrossValue();
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;
		            
		            break;
		            
		        // Uses the source's values after discount as the full values of a quantity-1 line.
		        case 3: // cena z rabatem
		        	
		
		            netValue = sourceBasicDocumentLine.getNetValueAfterDiscount();
		            grossValue = sourceBasicDocumentLine.getGrossValueAfterDiscount();
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;
	
		            break;
		            
		        // The source's discount amounts become the line's values, with no discount on the
		        // new line.
		        case 4: // wartosc rabatu
		
		            netValue = sourceBasicDocumentLine.getNetDiscountValue();
		            grossValue = sourceBasicDocumentLine.getGrossDiscountValue();
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;		
		            
		            break;
		
		        // Reads the price reduction line, so the source stereotype must be PriceReduction
		        // for this value type.
		        case 5: // cena z dokumentu obnizki
		        	
		            netValue = sourcePriceReductionDocumentLine.getNetValue();
		            grossValue = sourcePriceReductionDocumentLine.getGrossValue();
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;
		            
		            break;
		            
		        // Unknown value types only set quantity 1 and leave every value null.
		        default:
		        	
		            quantity = BigDecimal.ONE;
		            
		            break;
		    }
	        
	        newLine.setQuantity(quantity);
	        
	        newLine.setNetValue(netValue);
	        newLine.setGrossValue(grossValue);
	        
		    // Tax is set only for value or price-and-quantity measures and only when both amounts
		    // exist. Case 1 and the default leave both null, so no tax is set for them here. For
		    // example, gross 123 minus net 100 gives a tax of 23.
		    if (newLine.isValueMeasure() || newLine.isPriceAndQuantityMeasure())
	        {
	        	// Tax is written only when both amounts exist, which rules out case 1 and the
	        	// default case.
	        	if (grossValue != null && netValue != null)
	        	{	        		
		            BigDecimal tax = grossValue.subtract(netValue);
		            
		            newLine.setTax(tax);
	        	}
	        }
	        
	        newLine.setNetValueAfterDiscount(netValueAfterDiscount);
	        newLine.setGrossValueAfterDiscount(grossValueAfterDiscount);
	        newLine.setNetDiscountValue(netDiscountValue);
	        newLine.setGrossDiscountValue(grossDiscountValue);
	        newLine.setDiscountPercent(discountPercent);
	        
	        // A line of case 1 takes its price in its unit and its values from that price and its quantity.
	        if (documentDerivationValueTypeId == 1)
	        {
	            newLine.clearPriceAndDiscount();
	        }
	        
	        // The new line always joins _lines, even when its source was a gratis line.
	        _lines.add(newLine);
		}

        onPropertyChange("Quantity", getQuantity());
        
	}
	
    /**
     * Ekstendujemy informacje o wyswietlaniu kontrolki adresow.
     * Jesli kontrolka oznaczona jako niewidoczna to nie zwracamy adresow dokumentu.
     */
	@Override
	public List<AddressCollection> getAddressCollections() throws Exception
	{
	    // A fresh list is returned each call, empty unless the base shows the address control
	    // (value 1), so callers may add to it.
	    List<AddressCollection> addressCollection = new ArrayList<AddressCollection>();
	    
	    if (super.getUIShowAddressCollectionControl().equals(1))
		{
	    	addressCollection.addAll(super.getAddressCollections());
		}
	    
	    return addressCollection;
	}

    @Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
    {
    	List<AddressCollection> addressCollections;
        if (!isIncludeRelatedObject)
        {
            addressCollections = this.getAddressCollections();
        }
        else
        {
            addressCollections = this.getAddressCollections();
            // With related objects included, the related document's collections are appended when
            // its own address control is shown.
            if (_relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.getUIShowAddressCollectionControl().equals(1))
            {
            	List<AddressCollection> availabilityAddressCollections = _relatedAvailabilityCheckDocument.getAddressCollections();
                addressCollections.addAll(availabilityAddressCollections);
            }
        }
        
        return addressCollections;
    }
	
	public List<BasicDocumentLine> getAllLines()
	{
		// The list is created once, then cleared and refilled on every call; a list obtained
		// earlier changes under the caller on the next call, and gratis lines follow the map's
		// iteration order.
		if(_allLines == null)
		{
			_allLines = new ArrayList<BasicDocumentLine>();
		}
		_allLines.clear();
		_allLines.addAll(_lines);
		_allLines.addAll(_gratises.values());
		return _allLines;
	}

	public AvailabilityCheckDocumentLineEx getAvailabilityCheckSelectedLine()
	{
		AvailabilityCheckDocumentLineEx result = null;
		if (_relatedAvailabilityCheckDocument != null)
		{
			result = _relatedAvailabilityCheckDocument.getSelectedLine();
		}
		return result;
	}

	public int getBasicDocumentAddingPositionsAppParameterValue() throws Exception
	{
		// Parameter 264 for this definition is read once; when it has no value, -3408 is stored.
		// isPositionsAvailable and isPositionsRequired compare against the stored number.
		if (_basicDocumentAddingPositionsAppParameterValue == null)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();

			IAppParameterValue appParameterValue = manager.getAppParameterValue(264, _documentDefinitionId, null);

			if (appParameterValue != null && appParameterValue.hasValue())
			{
				_basicDocumentAddingPositionsAppParameterValue = appParameterValue.getValueAsInt();
			}
			else
			{
				_basicDocumentAddingPositionsAppParameterValue = -3408;
			}
		}

		return _basicDocumentAddingPositionsAppParameterValue;
	}
	
	public int getBasicQuantity() throws Exception
	{
		// Counts every saveable, undeleted standard line (under the price-and-quantity measure
		// only priced ones), without stopping early.
		return getLinesCount(true, false);
	}

	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		// A behavior from the base wins; only when the base has none are SupplierPartySummaryId
		// and SalesPromotionDefinitionId behaviors built here.
		PropertyBehavior result = super.getBehaviors(propertyName);

		if (result == null)
		{
			if (propertyName.equals("SupplierPartySummaryId"))
			{
				List<Behavior> behaviorsList = new ArrayList<Behavior>(1);
				Behavior requiredBehavior;
				
				if (_supplierIsRequired || _supplierIsRequiredForStep)
				{
					requiredBehavior = getRequiredSetBehavior();
				}
				else
				{
					requiredBehavior = getNotRequiredSetBehavior();
				}

				behaviorsList.add(requiredBehavior);
				Behavior readOnlyBehavoir;
				// The supplier is read-only when flagged, when its role comes from the contract
				// role, or when the document is not new; only a new, unflagged document gets an
				// editable supplier.
				if(_supplierReadOnly||isDocumentRoleMovedFromContractRole(DocumentRoleType.Supplier.getValue()))
				{
					readOnlyBehavoir=getReadOnlyBehavior(true);
					behaviorsList.add(readOnlyBehavoir);
				}
				else if(!isNew())
				{
					readOnlyBehavoir=getReadOnlyBehavior(true);
					behaviorsList.add(readOnlyBehavoir);
				}
				else 
				{
					readOnlyBehavoir=getReadOnlyBehavior(false);
					behaviorsList.add(readOnlyBehavoir);
				}
				result = new PropertyBehavior("SupplierPartySummaryId", behaviorsList);

			}
			else if (propertyName.equals("SalesPromotionDefinitionId"))
			{
				List<Behavior> finalList = new ArrayList<Behavior>(1);

				Behavior readOnlyBehavior = new Behavior();
				readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);

				EntityState state = getState();

				// The definition is editable only while the document is New, has not reached the
				// second step and was not created in promotion context.
				readOnlyBehavior.setValue((state.equals(EntityState.New) && !_wasOnSecondStep && !_salesPromotionContext) ? false : true);
				finalList.add(readOnlyBehavior);
				result = new PropertyBehavior(propertyName, finalList);
			}
		}

		return result;
	}
	
	public CharSequence getBenefitsAmountWarningSummaryStatement() throws Exception
	{
		CharSequence result = null;
		
		// Null when no restriction failed. For BenefitsCount with quantity 5, count 7 and unit
		// "pcs" the text is: message 1, " 5 (pcs). ", message 2, " 7 (pcs)."; the summary line
		// follows after a blank line in bold.
		if(this._invalidBenefitRestrictionDefinition != null)
		{
			SalesPromotionBenefitRestrictionType restrictionType = this._invalidBenefitRestrictionDefinition.getSalesPromotionBenefitRestrictionType();
			
			String mainMessage = null;
					
			switch (restrictionType)
			{
				case BenefitsCount:
				{
					String messagePart = BENEFIT_COUNT_CONDITION_MESSAGE_1;
					String quantityText = String.valueOf(this._invalidBenefitRestrictionDefinition.getQuantity());
					String unitName = this._invalidBenefitRestrictionDefinition.getUnitName();
					
					mainMessage = messagePart + " " + quantityText + " (" + unitName + "). " + BENEFIT_COUNT_CONDITION_MESSAGE_2 + " " 
									  + this._invalidBenefitRestrictionCount + " (" + unitName + ").";
					
					break;
				}
				case DifferentBenefitsCount:
				{
					// The different-products text places the allowed quantity and the counted
					// number of distinct products between the three message parts.
					mainMessage = DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_1
									+ " " + this._invalidBenefitRestrictionDefinition.getQuantity() + " " + DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_2
									+ " " + this._invalidBenefitRestrictionCount + " " + DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_3;
					
					break;
				}
			}
			
			SpannableStringBuilder finalMessageBuilder = new SpannableStringBuilder(mainMessage);
			
			finalMessageBuilder.append('\n');
			finalMessageBuilder.append('\n');
			
			SpannableString spannableString = new SpannableString(BENEFIT_RESTRICTION_SUMMARY_MESSAGE);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
			
			finalMessageBuilder.append(spannableString);
			
			result = finalMessageBuilder;
		}
		
		return result;
	}
	
	public int getCanRealizeAvailabiltityCheckDocument() throws Exception
	{
		int result = 0;
		
        // Returns 1 when positions are available and a related availability document exists, an
        // existing one is found in the current communication, or a new one is created; 0
        // otherwise. Creation is a side effect, so getEmptyLine and getUIShowAvailabilitySwitch
        // can create the related document.
        if (this.isPositionsAvailable())
        {
            // Jesli jest juz utworzony dokument do sprawdzenia to nie pytamy o dokument.
            if (_relatedAvailabilityCheckDocument != null)
            	result = 1;
            else
            {
               	DocumentDefinition documentDefinition = getDocumentDefinition();
               	
               	if(documentDefinition != null)
               	{
	               	Integer documentStereotypeId = documentDefinition.getDocumentStereotypeId();
	               	
	        		// Only basic-stereotype definitions that name an availability definition, in a
	        		// document tied to a communication, go further.
	        		if (documentStereotypeId != null && documentStereotypeId.equals(DocumentStereotype.BasicDocument.getValue()) && documentDefinition.getAvailabilityDocumentDefinitionId() != null && 
	    				this.getCommunicationId() != null)
	        		{
	        			Integer communicationStepDefId = null;
	        			Communication communication = Communication.find(this.getCommunicationId());
	        			if (communication != null)
	        			{
	        				Integer communicationDefinitionId = communication.getCommunicationDefinitionId(); 
	        				if (communicationDefinitionId != null && this._currentStep != null)
	        				{
	    						communicationStepDefId = this._currentStep.getCommunicationStepDefinitionId();
		        				// When the availability definition is not valid for the current
		        				// communication step, 0 is returned before anything is created.
		        				if (!ActionDefinitionCommunicationManager.getInstance().isValid(EntityType.DocumentDefinition.getValue(), 
		        						documentDefinition.getAvailabilityDocumentDefinitionId(), 
		        						communicationDefinitionId, communicationStepDefId))
		        				{
		        					return result;
		        				}
	        				}
	        			}
	        			
	        			// Set promotions never lead to an availability document.
	        			if(this.getIsSetPromotion() == 0)
	        			{
		        			boolean canAddBasedOnActionMultiplicity = this.canCreateAvailabilityDocumentBasedOnActionMultiplicity();
			        		boolean canAddInCurrentCommunication = this.canRealizeAvailabiltityCheckDocumentInCurrentCommunication();
			        		
			        		// When action multiplicity or the communication forbids a new
			        		// document, an existing availability document of the current
			        		// communication is reused. If none exists, multiplicity ends with 0,
			        		// while a communication-only refusal falls through to creation.
			        		if(!canAddBasedOnActionMultiplicity || !canAddInCurrentCommunication)
			        		{
			            		DocumentRepository documentRepository = this.getDocumentRepository();
			            		Integer availabiltityCheckDocumentId =
			            				documentRepository.getAvailabiltityCheckDocumentIdInCurrentCommunication(documentDefinition.getAvailabilityDocumentDefinitionId(), this.getCommunicationId(), this.getProductCatalogId());
			            		
			            		if (availabiltityCheckDocumentId != null)
			            		{
			            			if(_relatedAvailabilityCheckDocument == null)
			            			{
			            				this.setRelatedAvailabilityDocumentId(availabiltityCheckDocumentId);
			            				return 1;
			            			}
			            		}
			            		if(!canAddBasedOnActionMultiplicity)
			            		{
			            			return result;
			            		}
			        		}
	        				
			               	// Jesli adresacja na to pozwala, tworzymy powiazany dokument sprawdzenia dostepnosci.
	        				if (checkAvailabilityDocumentAddresation())
	        				{
	     		               this.createRelatedAvailabilityCheckDocument();
	     		              
	     		               result = 1;
	     		             }
	     		         }
	               	}
               	}
            }         
        }
        
        return result;
	}
	
	public List<Object[]> getCloseToBeRealizedPromotion()
	{
		return this._closeToBeRealizedPromotion;
	}
	
	public BasicDocument getCreatedPromotionalDocument()
	{
		return _createdPromotionalDocument;
	}

	public void setCreatedPromotionalDocument(BasicDocument createdPromotionalDocument) throws Exception
	{
		_createdPromotionalDocument = createdPromotionalDocument;
		
		// The budget selection and budget id are copied to the promotional document only when a
		// budget use definition is selected, and its budget type dialog is then suppressed.
		if(_selectedBudgetUseDefinitionId != null)
		{
			_createdPromotionalDocument.setSelectedBudgetUseDefinitionId(this._selectedBudgetUseDefinitionId);
			_createdPromotionalDocument.setSelectedBudgetId(_selectedBudgetId);
			_createdPromotionalDocument._canShowBudgetTypeDialog = false;
		}
	}

	public Integer getDefinitionAvailabilityRuleSetId() throws Exception
	{
		// Reads the rule set from the repository on every call and stores it for checkDocument.
		DocumentDefinitionRepository documentDefinitionRepository = getDocumentDefinitionRepository();
        _definitionAvailabilityRuleSetId = documentDefinitionRepository.getAvailabilityRuleSetId(getDocumentDefinitionId());
        
        return _definitionAvailabilityRuleSetId;
	}

	public BigDecimal getDescriptiveConditionMultiplicity()
	{
		return this._descriptiveConditionMultiplicity;
	}

	public void setDescriptiveConditionMultiplicity(BigDecimal descriptiveConditionMultiplicity)
	{
		this._descriptiveConditionMultiplicity = descriptiveConditionMultiplicity;
	}
	
	public Integer getDescriptiveConditionMultiplicityAttributeIdAppParameterValue() throws Exception
	{
		Integer valueAsInt = null;
		
		// Parameter 133 is read for the promotion type; without a promotion definition the result
		// is null.
		if(this._salesPromotionDefinition != null)
		{
			int typeId = this._salesPromotionDefinition.getTypeId();
			IAppParameterValue descriptiveConditionMultiplicityAttributeId = 
					AppParameterValueManager.getInstance().getAppParameterValue(133, typeId);
			valueAsInt = descriptiveConditionMultiplicityAttributeId.getValueAsInt();
		}
		
		return valueAsInt;
	}
	
	public Integer getDescriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue() throws Exception
	{
		Integer valueAsInt = null;
		
		// Parameter 134 is read for the promotion type; both parameters must have values for
		// updateDescriptiveConditionMultiplicity to act.
		if(this._salesPromotionDefinition != null)
		{
			int typeId = this._salesPromotionDefinition.getTypeId();
			IAppParameterValue descriptiveConditionMultiplicityAttributeIdWithValue = 
					AppParameterValueManager.getInstance().getAppParameterValue(134, typeId);
			valueAsInt = descriptiveConditionMultiplicityAttributeIdWithValue.getValueAsInt();
		}

		return valueAsInt;
	}
	
	public Integer getDocumentInterimId()
	{
		return _documentInterimId;
	}

	public void setDocumentInterimId(Integer documentInterimId)
	{
		this._documentInterimId = documentInterimId;
	}
	
	public BasicDocumentLine getDocumentLine(int productCatalogEntryId, int productId, Integer productInstanceId, Integer salesPromotionConditionThresholdDefinitionId)
	{
		BasicDocumentLine result = null;
		
		// With a threshold definition id the gratis map is searched by (threshold definition,
		// product). Otherwise the first standard line with the same catalog entry, and the same
		// instance when productInstanceId is given, is returned; productId is ignored in that
		// case.
		if(salesPromotionConditionThresholdDefinitionId != null)
		{
			Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
			result = _gratises.get(key);
		}
		else
		{
			Iterator<BasicDocumentLine> iterator = _lines.iterator();
	
			while (iterator.hasNext() && result == null)
			{
				BasicDocumentLine item = iterator.next();
		
				Integer itemProductCatalogEntryId = item.getProductCatalogEntryId();
		
				if (itemProductCatalogEntryId.equals(productCatalogEntryId))
				{
					//dodatkowy warunek jesli podano instancje produktu
					Integer itemProductInstanceId = item.getProductInstanceId();
					if (productInstanceId != null)
					{
						if (productInstanceId.equals(itemProductInstanceId))
						{
							result = item;
						}
					}
					else
					{
						result = item;
					}
				}
			}
		}
		
		return result;
	}
	
    public BasicDocumentLine getDocumentLine(Integer productCatalogEntryId, Integer productId, Integer batchId,
            String serialNumber, Integer productInstanceId, Integer basicDocumentLineId, Integer inventoryEntryId)
    {
        BasicDocumentLine result = null;

        Iterator<BasicDocumentLine> iterator = _lines.iterator();
        while (iterator.hasNext() && result == null)
        {
            BasicDocumentLine item = iterator.next();
            // Every key must match, with null equal to null; productCatalogEntryId is unboxed and
            // must not be null.
            boolean isMatched = isLineMatched(productCatalogEntryId, batchId, serialNumber, productInstanceId,
                    basicDocumentLineId, inventoryEntryId, item);
            if (isMatched)
            {
                result = item;
            }
        }

        return result;
    }

	
	public BasicDocumentLine getDocumentLineForProductId(Integer productId)
	{
		BasicDocumentLine result = null;
		// Returns the first standard line with the given product id, or null.
		for(BasicDocumentLine line:_lines)
		{
			Integer lineProductId = line.getProductId();
			if(lineProductId.equals(productId))
			{
				result = line;
				break;
			}
		}
		return result;
	}
	
	@Override
	public List<? extends DocumentLine> getDocumentLines()
	{
		// Exposes the live standard-line list; gratis lines are not included.
		return _lines;
	}
	
	@Override
	public BigDecimal getDocumentValueDifference()
	{
		BigDecimal bigDecimal = null;

		// Outside value inventory the difference is zero.
		if (isWorkingOnValueInventory())
		{
			try
			{
				InventoryType inventoryType = this.getValueInventoryType();
				boolean isNetPrice = inventoryType.getIsNetPrice();
				BigDecimal netValue = BigDecimal.ZERO;
				BigDecimal grossValue = BigDecimal.ZERO;
				BigDecimal netValueAfterDiscount = BigDecimal.ZERO;
				BigDecimal grossValueAfterDiscount = BigDecimal.ZERO;
				
				List<BasicDocumentLine> basicDocumentLines = this.getAllLines();
				
				for (BasicDocumentLine basicDocumentLine : basicDocumentLines)
				{
					if (basicDocumentLine.isLineUndeleted(false))
					{
						// The sums cover every line that is not deleted; the result is the
						// after-discount sum, net or gross depending on the inventory type. Errors
						// are handled and leave zero.
						BigDecimal differenceValue = basicDocumentLine.calculateDifferenceValue();
						
						netValue = netValue.add(differenceValue);
						grossValue = grossValue.add(basicDocumentLine.getGrossValue());
						netValueAfterDiscount = netValueAfterDiscount.add(basicDocumentLine.getNetValueAfterDiscount());
						grossValueAfterDiscount = grossValueAfterDiscount.add(basicDocumentLine.getGrossValueAfterDiscount());
					}
				}
				
				bigDecimal = isNetPrice ? netValueAfterDiscount : grossValueAfterDiscount; 			
			}
			catch(Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}

		if (bigDecimal == null)
		{
			bigDecimal = BigDecimal.ZERO;
		}

		return bigDecimal;
	}
	
	@Override
	public EntityElement getDynamicEntity(Integer connectedEntityId, Integer connectedEntityElementId, Object ruleOwner) throws Exception 
	{
		EntityElement result = null;
		
		// Only party role valuation definitions are resolved, using the selected promotion
		// definition and the client's party role; any other entity gives null.
		if(connectedEntityId.equals(EntityType.SalesPromotionPartyRoleValuationDefinition.getValue()))
		{
			result = this.getSalesPromotionPartyRoleValuationForPromotion(_salesPromotionDefinitionId, getClientPartyRoleId(), connectedEntityElementId, ruleOwner);
		}
		
		return result;
	}
	
	@Override
	public EntityElement getDynamicEntity(Integer dynamicEntityId, Integer dynamicEntityFieldValue) throws Exception
	{
		return null;
	}
	
	@Override
	public Object getDynamicEntityValue(Integer dynamicEntityId, Integer dynamicEntityFieldValue, Integer dynamicFeatureEntityId, Integer dynamicFeatureEntityElementId) 
	throws Exception
	{
		return null;
	}
	
	@Override
	public Object getDynamicEntityValue(Integer connectedEntityId, Integer connectedEntityElementId, Object ruleOwner) throws Exception
	{
		BigDecimal resultValue = null;
		
		if(connectedEntityId.equals(EntityType.SalesPromotionPartyRoleValuationDefinition.getValue()))
		{
			SalesPromotionPartyRoleValuation salesPromotionPartyRoleValuation = this.getSalesPromotionPartyRoleValuationForPromotion(_salesPromotionDefinitionId, getClientPartyRoleId(), connectedEntityElementId, ruleOwner);
			
			if(salesPromotionPartyRoleValuation != null)
			{
				// The corrected value wins; the plain value is used only when no corrected value
				// is stored.
				resultValue = salesPromotionPartyRoleValuation.getCorrectedValue();
				
				if(resultValue == null)
				{
					resultValue = salesPromotionPartyRoleValuation.getValue();
				}
			}
		}
		
		return resultValue;	
	}
	
	@Override
	public BasicDocumentLineEx getEmptyLine() throws Exception
	{
		BasicDocumentLineEx newLine = new BasicDocumentLineEx(this.getPriceListCollection(), this, true);

		DocumentDefinition docDefinition = this.getDocumentDefinition();
		// Asking whether an availability document can be realized may create or attach the related
		// document as a side effect.
		int canRealizeAvailDocument = this.getCanRealizeAvailabiltityCheckDocument();

		boolean canShowButton = false;
		
		if (canRealizeAvailDocument == 1)
		{
			if (docDefinition != null)
			{
				Integer availabilityDocumentPresentationMode = docDefinition.getAvailabilityPresentationModeId();

				// The availability button is shown for any presentation mode other than TwoLists;
				// a null mode hides it.
				if (availabilityDocumentPresentationMode != null
						&& !availabilityDocumentPresentationMode.equals(AvailabilityPresentationMode.TwoLists.getValue()))
				{
					canShowButton = true;
				}
			}

			final BasicDocumentLineEx result = newLine;
			
			AvailabilityCheckDocument availCheckDoc = this.getRelatedAvailabilityCheckDocument();

			if (availCheckDoc != null)
			{
				// The related document reports its own empty line back, and that line is linked to
				// this new line.
				availCheckDoc.setOnCreateEmptyLine(new OnCreateEmptyLine()
				{
					@Override
					public void onCreate(DocumentLine line) throws Exception
					{
						result.setRelatedAvailabilityCheckDocumentLine(line);
					}
				});
			}
		}

		// The document definition must be loaded; it is read without a null check.
		newLine.setDocumentDefinitionId(docDefinition.getDocumentDefinitionId());
		newLine.setUIShowAvailabilityButton(canShowButton ? 1 : 0);
		
		boolean allowMultiplication = docDefinition.allowProductMultiplication();

		newLine.setAllowMultiplication(allowMultiplication);
		newLine.setAllowProductMultiplication(allowMultiplication);
		newLine.setHeaderDiscountPercent(this.getHeaderDiscountPercent());
		newLine.setOnPersistHandAddedLine(_onPersistHandAddedLine);
		newLine.setIsOutsideInventory(true);

		DocumentDetailLevel detailLevel = docDefinition.getDocumentDetailLevel();
		newLine.setDocumentDetailLevel(detailLevel);
				
		// A scanned barcode with parameter 19 equal to -2912 starts the line with quantity 1.
		if(null != _currentlyScannedBarCode)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();	   
			Integer onlyCountProductWhenBarcodeScanDefinitionId = 19;
	
			IAppParameterValue defaultValue = manager.getAppParameterValue(onlyCountProductWhenBarcodeScanDefinitionId, this.getDocumentDefinitionId(), this.getClientPartyRoleId());
				   
			if(defaultValue != null && defaultValue.hasValue())
			{
				String value = defaultValue.getValue();
				
				if (value != null && Integer.valueOf(value) == -2912)
				{
					newLine.setQuantity(BigDecimal.ONE);
				}
			}
		}
				
		boolean isPsn = detailLevel == DocumentDetailLevel.ProductAndSerialNumber;
	
		// At product-and-serial-number level the line has a fixed quantity of 1 and takes the
		// scanned serial number; the scan is then consumed so the next empty line does not reuse
		// it.
		if (isPsn)
		{
			newLine.setQuantity(BigDecimal.ONE);
			newLine.setIsQuantityEditable(0);
			newLine.setSerialNumber(_currentlyScannedBarCode != null ? _currentlyScannedBarCode.getSerialNumber() : null);
			_currentlyScannedBarCode = null;
		}
		
		// The empty-line callback runs before the owner is set.
		if (_onCreateEmptyLine != null)
		{
			_onCreateEmptyLine.onCreate(newLine);
		}
		
		newLine.setOwnerEntity(this);

		return newLine;
	}
	
	@Override
	public Integer getFactConnectedEntityElementId() 
	{
		Integer result = null;
		
		// Null when no promotion is loaded; the field is read without lazy loading.
		if(_salesPromotion != null)
		{
			result = _salesPromotion.getSalesPromotionId();
		}
		
		return result;
	}
	
	public SalesPromotionGiftBenefit getGiftBenefit(Integer salesPromotionGiftBenefitId)
	{
		SalesPromotionGiftBenefit giftBenefit = null;

		// Linear search by benefit id; the id must not be null because it is unboxed.
		for (SalesPromotionGiftBenefit benefit : _giftBenefits)
		{
			if (benefit.getSalesPromotionGiftBenefitId() == salesPromotionGiftBenefitId.intValue())
			{
				giftBenefit = benefit;
				break;
			}
		}

		return giftBenefit;
	}
	
	public List<SalesPromotionGiftBenefit> getGiftBenefits()
	{
		return _giftBenefits;
	}

	public List<SalesPromotionGiftBenefit> getGiftBenefitsCopy() throws Exception
	{
		// The merged copy is built on first request and then reused; later changes to
		// _giftBenefits do not reach it until clearBenefitsCopy empties it.
		if (_giftBenefitsCopy.isEmpty() && !_giftBenefits.isEmpty())
		{
			createGiftBenefitsCopy();
		}

		return _giftBenefitsCopy;
	}

	public Map<Pair<Integer, Integer>, BasicDocumentLine> getGratises()
	{
		return _gratises;
	}
	
	public SalesPromotionPriceBenefit getHeaderDiscountBenefit()
	{
		return _headerDiscountBenefit;
	}

	public void setHeaderDiscountBenefit(SalesPromotionPriceBenefit value) throws Exception
	{
		_headerDiscountBenefit = value;

		// Without a live benefit the header discount falls back to the default. Otherwise the
		// benefit's discount is added to the default, for example 5 plus 2 gives 7.
		if (_headerDiscountBenefit == null || _headerDiscountBenefit.getState() == EntityState.Deleted)
		{
			setHeaderDiscountPercent(this.getDefaultHeaderDiscountPercent());
		}
		else
		{
			BigDecimal discount = _headerDiscountBenefit.getDiscount();
			BigDecimal defaultHeaderDiscount = this.getDefaultHeaderDiscountPercent();
			
			if (defaultHeaderDiscount != null)
			{
				discount = discount.add(defaultHeaderDiscount);
			}
			
			this.setHeaderDiscountPercent(discount);
		}
	}
	
	public int getIgnoreSetPromotion()
	{
		// 1 while the document is interim or finalizing a shopping cart.
		return (_interim || _finalizingShoppingCart) ? 1 : 0;
	}

	public Integer getInvalidBenefitRestrictionCount()
	{
		return _invalidBenefitRestrictionCount;
	}

	public SalesPromotionBenefitRestrictionDefinition getInvalidRestrictionDefinition()
	{
		return _invalidBenefitRestrictionDefinition;
	}
	
	@Override
	public int getIsAnySelectedLine() 
	throws Exception {
		// 0 only when positions are required and no line is selected.
		boolean isAnyLineSelected = true;		
		if (this.isPositionsRequired() && !this.hasSelectedLines())
		{
			isAnyLineSelected = false;
		}
		
		return isAnyLineSelected ? 1 : 0;
	}
	
	public int getIsAnySuggestedPromotion()
	{
		return (this._isAnySuggestedPromotion || this._isAnyCloseToBeRealizedPromotion) ? 1 : 0;
	}

	public Integer getIsNewDocument()
	{
		// 1 when the document id is 0; the id is unboxed, so it must not be null.
		return getDocumentId() == 0 ? 1 : 0;
	}
	
	public int getIsRelatedAvailabilityDocument()
	{
		return this._relatedAvailabilityCheckDocument != null ? 1 : 0;
	}

	public int getIsSalesPromotionSelected() 
	throws Exception {
		return this.getSalesPromotion() != null ? 1 : 0;
	}
	
	@Override
	public Integer getIsSetPromotion() throws Exception
	{
		boolean result = false;
		
		// 1 only when a promotion exists and its content, read without conditions, is a set
		// promotion.
		SalesPromotion salesPromotion = this.getSalesPromotion();
		if(salesPromotion != null)
		{
			 SalesPromotionContent content = salesPromotion.getContentWithoutConditions();
			 if(content != null)
			 {
				 result = content.isSetPromotion();
			 }
		}
		
		return result ? 1 : 0;
	}

	public List<BasicDocumentLine> getLines()
	{
		return this._lines;
	}

	/**
	 * Przenosi rabat nagłówka na wszystkie pozycje dokumentu.
	 */
	private void updateHeaderDiscountPercent(BigDecimal headerDiscountPercent) throws Exception
	{
		// Each line recalculates, in a fixed order, price after discount, value, value after
		// discount, discount value and tax.
		for (BasicDocumentLine line : this.getAllLines())
		{
			line.setHeaderDiscountPercent(headerDiscountPercent);
			line.calculatePriceAfterDiscount();
			line.calculateValue();
			line.calculateValueAfterDiscount();
			line.calculateDiscountValue();
			line.calculateTax();
		}
	}
	
	@Override
	public String getNetValueAfterDiscountLinesConcatenation()
	{
		// Per-product sums of net value after discount.
		return this.getSpecificLinesConcatenation(1);
	}	
	
	@Override
	public String getNetValuesLinesConcatenation()
	{
		// Per-product sums of net value.
		return this.getSpecificLinesConcatenation(2);
	}	
	
	public String getNotAvailableSalesPromotionMsg()
	{
		return _notAvailableSalesPromotionMsg;
	}

	public Integer getNumberOfPackages() throws Exception 
	{
		Integer numberOfPackages = null;
		SalesPromotion salesPromotion = this.getSalesPromotion();
		
		// Null without a promotion.
		if (salesPromotion != null)
		{
			numberOfPackages = salesPromotion.getNumberOfPackages();
		}
		
		return numberOfPackages;
	}
	
	public void setNumberOfPackages(Integer value) throws Exception
	{
		SalesPromotion salesPromotion = this.getSalesPromotion();

		// Changing the package count realizes the promotion again for all products, not only
		// ordered ones.
		if (salesPromotion != null)
		{
			salesPromotion.setNumberOfPackages(value);
			this.realizeSalesPromotion(salesPromotion, false);
		}
	}
	
	public OnValueChanged getOnInventoryEntryChanged() 
	{
		return _onInventoryEntryChanged;
	}

	public void setOnInventoryEntryChanged(OnValueChanged onInventoryEntryChanged) 
	{
		this._onInventoryEntryChanged = onInventoryEntryChanged;
	}
	
	public OnValueChanged getOnPriceBenefitsChanged()
	{
		return _onPriceBenefitsChanged;
	}

	public void setOnPriceBenefitsChanged(OnValueChanged value)
	{
		_onPriceBenefitsChanged = value;
	}
	
	public OnValueChanged getOnSupplierChanged()
	{
		return _onSupplierChanged;
	}

	public void setOnSupplierChanged(OnValueChanged value)
	{
		_onSupplierChanged = value;
	}

	public List<Integer> getPossibleSalesPromotionProductsIds()
	{
		return this._possibleSalesPromotionProductsIds;
	}

	public String getProductWithPseudoQuantityLinesConcatenation()
	{
		// Per-product sums of pseudo quantity.
		return this.getSpecificLinesConcatenation(3);
	}
	
	public List<Integer> getProductsWithPromotion() 
	throws Exception {
		
		// Requires a selected promotion; the product ids of its definition are loaded once per
		// definition.
		SalesPromotion salesPromotion = this.getSalesPromotion();
		Integer salesPromotionDefinitionId = salesPromotion.getSalesPromotionDefinitionId();
		
		List<Integer> productsWithPromotion;
		
		// product ids are cached per sales promotion definition
		if(_productFromPromotion.containsKey(salesPromotionDefinitionId))
		{
			productsWithPromotion = _productFromPromotion.get(salesPromotionDefinitionId);
		}
		else
		{
			productsWithPromotion = this.getDocumentRepository().getProductWithPromotion(salesPromotionDefinitionId, this);
			_productFromPromotion.put(salesPromotionDefinitionId, productsWithPromotion);
		}

		return productsWithPromotion;
	}

	public int getPromotionForAllProducts() throws Exception
	{
		int result = 0;

		// 1 only when the promotion's content applies to all products.
		SalesPromotion salesPromotion = this.getSalesPromotion();
		
		if (salesPromotion != null)
		{
			SalesPromotionContent content = salesPromotion.getContent();
		
			if (content != null)
			{
				result = content.isPromotionForAllProducts() ? 1 : 0;
			}
		}

		return result;
	}
	
	public int getPromotionalDocumentCount() 
	{
		return _promotionalDocumentCount;
	}

	public Integer getQuantity()
	{
		// Counts standard lines only, deleted ones included.
		return this._lines.size();
	}	
	
	public AvailabilityCheckDocument getRelatedAvailabilityCheckDocument()
	{
		return _relatedAvailabilityCheckDocument;
	}

	public void setRelatedAvailabilityCheckDocument(AvailabilityCheckDocument value)
	{
		// A non-null document receives this document's product default values, survey flag and
		// unit marker.
		_relatedAvailabilityCheckDocument = value;

		if (_relatedAvailabilityCheckDocument != null)
		{
			Map<Integer, Pair<Boolean, BigDecimal>> productDefaultValues = getProductWithDefaultValueCollection();
	
			if(productDefaultValues != null)
			{
				_relatedAvailabilityCheckDocument.addAllProductWithDefaultValueCollection(productDefaultValues);
			}
			_relatedAvailabilityCheckDocument.setHasDefaultValuesFromSurvey(isDefaultValuesFromSurvey());
			setAvailableUnitMarkerDefinitionIdInRelatedDoc();
		}
	}

	public Integer getRelatedCommunicationTaskId()
	{
		return _relatedCommunicationTaskId;
	}

	public void setRelatedCommunicationTaskId(Integer value)
	{
		// The task id is forwarded only to a related document that has none yet.
		_relatedCommunicationTaskId = value;
		
		if(_relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.getCommunicationTaskId() == null)
		{
			_relatedAvailabilityCheckDocument.setCommunicationTaskId(value);
		}
	}

	@Override
	public Document getReleatedDocument()
	{
		return _relatedAvailabilityCheckDocument;
	}

	public String getRestrictionUnitError()
	{
		// The three unit-mismatch messages joined with line breaks.
		return SpannableTextUtils.joinAsTextWithSeparator("\n", DIFFERENT_BENEFIT_UNIT_MESSAGE_1, DIFFERENT_BENEFIT_UNIT_MESSAGE_2, DIFFERENT_BENEFIT_UNIT_MESSAGE_3);
	}

	//#region Constants	

	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$salespromotion$SalesPromotionBenefitRestrictionType;

	/**
	 * Built on first use: an array indexed by enum ordinal holding 1 for BenefitsCount and 2 for
	 * DifferentBenefitsCount, other ordinals 0. A constant missing at run time is skipped by the
	 * NoSuchFieldError catch.
	 */
	static int[] $SWITCH_TABLE$mobile$touch$domain$entity$salespromotion$SalesPromotionBenefitRestrictionType()
	{
		int[] table = $SWITCH_TABLE$mobile$touch$domain$entity$salespromotion$SalesPromotionBenefitRestrictionType;
		if (table == null)
		{
			table = new int[SalesPromotionBenefitRestrictionType.values().length];
			try {
				table[SalesPromotionBenefitRestrictionType.BenefitsCount.ordinal()] = 1;
			} catch (NoSuchFieldError e) {}
			try {
				table[SalesPromotionBenefitRestrictionType.DifferentBenefitsCount.ordinal()] = 2;
			} catch (NoSuchFieldError e) {}
			$SWITCH_TABLE$mobile$touch$domain$entity$salespromotion$SalesPromotionBenefitRestrictionType = table;
		}
		return table;
	}

	@Override
	public SalesPromotion getSalesPromotion() throws Exception
	{
		// Returns the field as it is when a promotion was set aside for deletion, or on a new
		// document without a definition id.
		if ( _salesPromotionToDelete != null || (_salesPromotionDefinitionId == null && isNew() == true))
		{
			return _salesPromotion;
		}
		
		if(_salesPromotion == null)
		{
			if (isNew() == true)
			{
				// A new document gets a fresh promotion for the selected definition, and the
				// definition is loaded with it.
				_salesPromotion = new SalesPromotion(_salesPromotionDefinitionId, this);
				getSalesPromotionDefinition();
			}
			else
			{
				// A saved document loads its promotion by document id.
				EntityIdentity entityIdentity = new EntityIdentity("DocumentId", getDocumentId());
				_salesPromotion = (SalesPromotion) EntityElementFinder.find(entityIdentity, EntityType.SalesPromotion.getEntity());
				if (_salesPromotion != null)
				{
					_salesPromotion.setDocument(this);
				}
				
				if (_salesPromotion != null)
				{	
					if(_salesPromotion.isCalculated() == false)
					{
						//UWAGA: This way will force the price recalculation.
						_needRecalculatePrice = true;	
						// An uncalculated promotion that is not among the available promotions, or
						// that is a set promotion, is rejected: a message with its name is stored,
						// it moves to _salesPromotionToDelete marked calculated, and the current
						// promotion and definition become null.
						SalesPromotionContent salesPromotionContent = _salesPromotion.getContent();						
						if(isValidSalesPromotion(_salesPromotion.getSalesPromotionDefinitionId()) == false || salesPromotionContent.isSetPromotion())
						{
							SalesPromotionDefinition salesPromotionDefinition = _salesPromotion.getSalesPromotionDefinition();
							String promotionName;							
							if(salesPromotionDefinition != null)
							{
								promotionName = salesPromotionDefinition.getName();
							}
							else
							{
								promotionName = "";
							}							
							if(salesPromotionContent.isSetPromotion())
							{
								// quoteReplacement keeps characters such as '$' in the name
								// literal; a promotion named "Summer" replaces the placeholder
								// with "Summer".
								_notAvailableSalesPromotionMsg = PROMOTION_NAME_COMPILE_PATTERN.matcher(IS_PRODUCTSET_MESSAGE).replaceAll(Matcher.quoteReplacement(promotionName));
							}
							else
							{
								_notAvailableSalesPromotionMsg = SALES_PROMOTION_NAME_COMPILE.matcher(NOT_AVAILABLE_SALES_PROMOTION_MSG).replaceAll(Matcher.quoteReplacement(promotionName));
							}
							
							_salesPromotionToDelete = _salesPromotion;
							_salesPromotionToDelete.setIsCalculated(1);
							_salesPromotion = null;
							_salesPromotionDefinition = null;
						}
						else if (isSetValidSupplier(_salesPromotion.getSalesPromotionDefinitionId()) == false)
						{//invalid supplier - reset supplier
							setSupplierPartySummaryId(null);
							_wrongSupplier = true;
						}
					}
				}
				
				if(_salesPromotion != null)
				{
					// Computed at most once, the first time a promotion is loaded here.
					if(_shouldValidatePromotions == null)
					{
						_shouldValidatePromotions = isConnectionAvailable("SalesPromotionDefinitionId") == false;
					}
					
						// The loaded promotion's definition id replaces the field.
						_salesPromotionDefinitionId = _salesPromotion.getSalesPromotionDefinitionId();
					
					getSalesPromotionDefinition();
				}
				else if(_salesPromotionDefinitionId != null)
				{
					_salesPromotion = new SalesPromotion(_salesPromotionDefinitionId, this);
					getSalesPromotionDefinition();					
				}
			}
		}
		
		return _salesPromotion;
	}
	
	public void setSalesPromotion(SalesPromotion salesPromotion)
	{
		// Sets the promotion and its definition id together; the cached definition is left
		// untouched.
		_salesPromotion = salesPromotion;
		_salesPromotionDefinitionId = _salesPromotion != null ? _salesPromotion.getSalesPromotionDefinitionId(): null;
	}
	@Override
	public SalesPromotionDefinition getSalesPromotionDefinition() throws Exception
	{
		// Loaded once while a definition id exists, together with its availability action and rule
		// set ids.
		if(_salesPromotionDefinition == null && _salesPromotionDefinitionId != null)
		{
			SalesPromotionDefinitionRepository salesPromotionDefinitionRepository =
					(SalesPromotionDefinitionRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotionDefinition.getValue());
			
			_salesPromotionDefinition = salesPromotionDefinitionRepository.find(_salesPromotionDefinitionId, null);

			if(_salesPromotionDefinition != null)
			{
				_salesPromotionDefAvailabilityId = _salesPromotionDefinition.getActionDefinitionAvailabilityId();
				_salesPromotionDefAvailRuleSetId = _salesPromotionDefinition.getAvailabilityRuleSetId();
			}
		}
		
		return _salesPromotionDefinition;
	}
	
	public Integer getSalesPromotionDefinitionId() throws Exception
	{
		Integer result = null;
		
		SalesPromotion salesPromotion = getSalesPromotion();
		
		// A deleted promotion reports no definition id.
		if(salesPromotion != null && salesPromotion.getState() != EntityState.Deleted)
			result = salesPromotion.getSalesPromotionDefinitionId();
		
		return result;
	}
	public void setSalesPromotionDefinitionId(Integer salesPromotionDefinitionId) throws Exception
	{
		{
			// Computed once, on the first call.
			if(_shouldValidatePromotions == null)
			{
				_shouldValidatePromotions = isConnectionAvailable("SalesPromotionDefinitionId") == false;
			}
		}
		
		// A different id drops the promotion, definition, availability ids, budget data and the
		// calculated header discount.
		if(Binding.objectsEqual(_salesPromotionDefinitionId, salesPromotionDefinitionId) == false)
		{
			_salesPromotion = null;
			_salesPromotionDefinition = null;				
			_salesPromotionDefAvailabilityId = null;
			_salesPromotionDefAvailRuleSetId = null;				
						
			clearBudgetData();							
			clearProductBudgets();				
			clearSelectedBudgetData();					
			if (_budgetManager != null)	//When document is being loaded this object may not exist at this moment.			
			{
				_budgetManager.clearValidatedBudgetsNOD();
			}					
						
			_didCalculateDefaultHeaderDiscount = false;					
			
			// Tests the previous id, which is still in the field: attributes are reloaded only
			// when a definition was set before.
			if (_salesPromotionDefinitionId != null)
			{
				setDidLoadedAttributes(false);
				setDidLoadedBinaryAttributes(false);
				_didLoadSalesPromotionDefinitionAttributes = false;
			}
		}
		
		_salesPromotionDefinitionId = salesPromotionDefinitionId;		
		
		if (_salesPromotionDefinitionId != null)
		{				
			// The definition for the new id must exist, because its rule ids are read without a
			// null check.
			SalesPromotionDefinition salesPromotionDefinition = getSalesPromotionDefinition();
			_salesPromotionDefAvailRuleSetId = salesPromotionDefinition.getAvailabilityRuleSetId();
			_salesPromotionDefAvailabilityId = salesPromotionDefinition.getActionDefinitionAvailabilityId();
			SalesPromotionDefinitionRepository repository = getSalesRepository();
			_salesPromotionDocumentDefRuleId = repository.getDocumentDefinitionAvailRuleId(_salesPromotionDefinitionId,
					getDocumentDefinitionId());
		}
		
		// Listeners are notified even when the id did not change.
		onPropertyChange("SalesPromotionDefinitionId", _salesPromotionDefinitionId);		
	}
	public Integer getSalesPromotionId() throws Exception
	{
		Integer result = null;
		
		SalesPromotion salesPromotion = getSalesPromotion();
		
		if (salesPromotion != null)
		{
			// Null without a promotion.
			result = salesPromotion.getSalesPromotionId();
		}
		
		return result;
	}
	public SalesPromotion getSalesPromotionToDelete()
	{
		return _salesPromotionToDelete;
	}	
	
	@Override
	public DocumentLine getSelectedDocumentLine() throws Exception
		{
		return getSelectedLine();
	}
	public BasicDocumentLineEx getSelectedLine() throws Exception
		{
		// One extended line exists per document and is created lazily after the price lists are
		// loaded; selecting a line rebinds it instead of creating another.
		if (_selectedLine == null)		
		{		
			loadAvailablePriceListCollection(this);
			
			PriceListCollection priceListCollection = getPriceListCollection();
			
			_selectedLine = new BasicDocumentLineEx(priceListCollection, this);			
		}
				
		return _selectedLine;	
	}	
	public void setSelectedLine(BasicDocumentLine line) throws Exception
	{
		// Master lines get the product's excluded objects as their batch condition before they are
		// bound.
		if(line.isMasterLine())
		{
			Integer productCatalogEntryId = line.getProductCatalogEntryId();
			String excludedObjectsForProduct = getExcludedObjectsForProduct(productCatalogEntryId);			
			line.setUIBatchCondition(excludedObjectsForProduct);
		}
	
		BasicDocumentLineEx selectedLine = getSelectedLine();
		
		selectedLine.setBasicLine(line);
	}
    // #endregion Field: _selectedLine
	
	@Override
	public Integer getSelectedLineProductId()
	{
		// Null until some line was selected.
		Integer result = null;
		
		if (_selectedLine != null)
		{
			result = _selectedLine.getProductId();
		}
		
		return result;
	}
	
	@Override
	public String getSelectedLineProductName()
	{
		String result = null;
		
		if (_selectedLine != null)
		{
			result = _selectedLine.getProductName();
		}		
		
		return result;
	}
	
	@Override
	public Integer getSelectedLineUnitId()
	{
		Integer result = null;
		
		if (_selectedLine != null)
		{
			result = _selectedLine.getUnitId();
		}		
		
		return result;
	}	
		
	@Override
	public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinition, 
			boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();
					
		BudgetDimensionElementType budgetDimensionElementType = dimensionElementDefinition.getBudgetDimensionElementType();
		// For gift and freebie dimensions the distinct product ids of undeleted benefits of the
		// matching gift type are returned, in first-seen order.
		if(budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionGifts
				|| budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionFreebies)
		{
			for(SalesPromotionGiftBenefit giftBenefit : _giftBenefits)
			{
				if(giftBenefit.getState() != EntityState.Deleted && 
						(
						(budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionGifts && 
						giftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.FreeGift) ||
						(budgetDimensionElementType == BudgetDimensionElementType.SalesPromotionFreebies && 
						giftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.Freebie)
						)
					)
				{
					Integer productId = giftBenefit.getEntityElementId();
					
					if(!result.contains(productId))
					{
						result.add(productId);
					}							
				}
			}
			
			return result;
		}
		
		for (BasicDocumentLine line : _lines)
		{
			boolean lineUndeleted = line.isLineUndeleted();						
			boolean inPromotion = (line.getIsInPromotion() == 1) ? true : false;
			
			// Undeleted standard lines count; with a promotion dimension only lines in promotion.
			// Product dimensions collect product ids, category dimensions collect attribute entry
			// ids of the configured attribute.
			if (lineUndeleted && (isSalesPromotionDimension == false || inPromotion))
			{					
				switch (budgetDimensionElementType)
				{					
					case ProductType:
					case SalesPromotionProducts:	
					{
						Integer productId = line.getProductId();
						
						if(result.contains(productId) == false)
						{
							result.add(productId);
						}
						
						break;
					}
					
					case ProductTypeCategory:
					{
						Integer featureEntityId = dimensionElementDefinition.getFeatureEntityId();
						
						if (featureEntityId == EntityType.Attribute.getValue())
						{
							Integer attributeId = dimensionElementDefinition.getFeatureEntityElementId();
							AttributeValue attributeValue = line.getAttributeValue(attributeId);
							
							if (attributeValue != null)
							{
								Integer attributeEntryId = attributeValue.getAttributeEntryId();
								
								if (result.contains(attributeEntryId) == false)
								{
									result.add(attributeEntryId);								
								}
							}
						}						
						
						break;
					}								
				}				
			}						
		}
		
		return result;
	}
	
	@Override
	public List<SignatureCollection> getSignatureCollections()
	{
		List<SignatureCollection> signatureCollection = new ArrayList<SignatureCollection>();
	
		// A fresh list each call, empty unless the base shows the signature control.
		if (super.getUIShowSignatureControl().equals(1) == true)			
		{
			signatureCollection.addAll(super.getSignatureCollections());
		}
		
		return signatureCollection;
	}
	
	@Override
	public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
	{	
		List<SignatureCollection> signatureCollection;
		
		if(isIncludeRelatedObject == false)
		{			
			signatureCollection = getSignatureCollections();
		}
		else 
		{			
			signatureCollection = getSignatureCollections();
						
			// With related objects included, the related document's signatures are appended when
			// its control is shown.
			if (_relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.getUIShowSignatureControl().equals(1) == true)			
			{
				List<SignatureCollection> availabilitySignatureCollections = _relatedAvailabilityCheckDocument.getSignatureCollections();
				signatureCollection.addAll(availabilitySignatureCollections);
			}
		}
				
		return signatureCollection;
	}
	
	public BasicDocument getSourceDocument()
	{
		return _sourceDocument;
	}
	
	public void setSourceDocument(BasicDocument sourceDocument)
	{
		_sourceDocument = sourceDocument;
	}
	
	@Override
	public Integer getSourceFactEntityElementId()
	{			
		return (_sourceDocument != null) ? _sourceDocument.getDocumentId() : null;	
	}
	
	public List<Object[]> getSuggestedPromotionCollection()
	{
		return _suggestedPromotion;
	}
	
	
	public int getUIAdditionalPromotionListHasElements()
	{
		// 1 while the close-to-be-realized list has rows.
		return !_closeToBeRealizedPromotion.isEmpty() ? 1 : 0;
	}
	
	public Integer getUIAvailabilityIsEditable()
	{		
		boolean editableDocument = false;
		Integer result = 0;
		
		AvailabilityCheckDocument availabilityCheckDocument = getRelatedAvailabilityCheckDocument();
					
		// 1 only when the related document is editable and its selected line is absent or not a
		// gratis line.
		if (availabilityCheckDocument != null && availabilityCheckDocument.isEditableDocument())
		{				
			editableDocument = true;			
		}
		
		if (editableDocument)		
		{
			AvailabilityCheckDocumentLineEx selectedLine = availabilityCheckDocument.getSelectedLine();
			
			if (selectedLine == null || !selectedLine.isGratis())
			{
				result = 1;	//Document is editable	
			}
		}
		
		return result;
	}	
	
	public int getUIBasicDocumentView()
	{
		return _isBasicDocumentView ? 1 : 0;
	}
	public void setUIBasicDocumentView(boolean isBasicDocumentView)
	{
		_isBasicDocumentView = isBasicDocumentView;
	}		
	
	public int getUICanRealizePromotion() throws Exception
	{		
		// 1 when the promotion combo is shown and no live promotion is selected.
		return getUIShowPromotionCombo() && (_salesPromotion == null || _salesPromotion.getState() == EntityState.Deleted) ? 1 : 0;
	}
	
	public int getUICanResignFromPromotion() throws Exception 
	{			
		// 1 only for a live promotion that is not a set promotion and while no suggested promotion
		// realization is running.
		return _salesPromotion != null && _salesPromotion.getState() != EntityState.Deleted && 
				!isProcessingSuggestedPromotionRealization() && getIsSetPromotion() == 0 ? 1 : 0;
	}		
	
	public Integer getUICanRestoreBenefitsToMax()
	{
		// 0 only when the failed restriction counts different benefits; otherwise 1.
		Integer result = 1;//Default value, that information is not available
		
		if (_invalidBenefitRestrictionDefinition != null)
		{
			SalesPromotionBenefitRestrictionType salesPromotionBenefitRestrictionType = 
					_invalidBenefitRestrictionDefinition.getSalesPromotionBenefitRestrictionType();
			
			if (salesPromotionBenefitRestrictionType.equals(SalesPromotionBenefitRestrictionType.DifferentBenefitsCount))
			{
				//Different benefits count
				result = 0;
			}
		}
		
		return result;
	}	
	
	public DocumentDefinition getUICurrentDocumentDefinition()
	{
		DocumentDefinition result;
		
		// Outside the basic view with a related document, the related definition is reported.
		if (_isBasicDocumentView == false && _relatedAvailabilityCheckDocument != null)
		{			
			result = _relatedAvailabilityCheckDocument.getDocumentDefinition();
		}
		else
		{
			result = getDocumentDefinition();
		}
		
		return result;
	}
	
	@Override
	public int getUICurrentDocumentDefinitionId()
	{
		int result;
		
		if (_isBasicDocumentView == false && _relatedAvailabilityCheckDocument != null)
		{			
			result = _relatedAvailabilityCheckDocument.getDocumentDefinitionId();
		}
		else
		{
			result = super.getUICurrentDocumentDefinitionId();
		}
		
		return result;
	}
		
	public int getUIDiscountHeaderDisabled() throws Exception
	{
		// Without a promotion, parameter 68 is read once: -2969 gives 1, and -3420 gives 0 and
		// sets only-down mode; the result is cached. With a promotion the answer comes from the
		// promotion-type parameter.
		int result = getIsSalesPromotionSelected();
		if (result == 0)
		{
			if (_parameterCanModifiedHeaderDiscountWasRead == -1)
			{
				AppParameterValueManager instance = AppParameterValueManager.getInstance();
				IAppParameterValue paramValue = instance.getAppParameterValue(68, getDocumentDefinitionId());
				if (paramValue != null && paramValue.hasValue())
				{					
					result = paramValue.getValueAsInt() == -2969 ? 1 : 0;
					if(result == 0)
					{
						_isDiscountOnlyDown = paramValue.getValueAsInt() == -3420 ? true : false;
					}					
				}
					
				_parameterCanModifiedHeaderDiscountWasRead = result;
			}
			else
			{
				// The cached result is returned without reading the parameter again.
				return _parameterCanModifiedHeaderDiscountWasRead;
			}
				
		}
		else
		{			
			if (canEditDiscountHeaderDocumentWithPromotion())
			{
				result = 0;
			}
			else
				{
					result = 1;
				}
		}
		
		return result;
	}
	
	@Override
	public Integer getUIDocumentType()
	{
		return IS_BASIC_DOCUMENT;
	}
		
	@Override
	public int getUIIsAnySelectedOrNotWorkingOnIventory() throws Exception
	{
		int result;
		
		// A read-only supplier forces 0.
		if (_supplierReadOnly)
		{
			result = 0;
		}
		else
		{
			result = super.getUIIsAnySelectedOrNotWorkingOnIventory();
		}
		
		return result;
	}
	
	@Override
	public Integer getUIShowAddressCollectionControl()
	{
		Integer result = super.getUIShowAddressCollectionControl();
		
		// Shows the address control when the related document shows it, even if this document
		// hides it.
		if (_relatedAvailabilityCheckDocument != null && result.equals(0))
		{
			result = _relatedAvailabilityCheckDocument.getUIShowAddressCollectionControl();
		}
		
		return result;
	}	
	
	public int getUIShowAvailabilitySwitch() throws Exception
	{		
		// Only when an availability document can be realized; the switch stays at 1 for a null or
		// TwoLists mode and is 0 for other modes.
		int result = getCanRealizeAvailabiltityCheckDocument();
	
		if (result == 1)
		{
			DocumentDefinition documentDefinition = getDocumentDefinition();
			
			if (documentDefinition != null)
			{
				Integer availabilityPresentationMode = documentDefinition.getAvailabilityPresentationModeId();
				
				if (availabilityPresentationMode != null && availabilityPresentationMode.equals(AvailabilityPresentationMode.TwoLists.getValue()) == false)
				{
					result = 0;		
				}
			}
		}
		
		return result;		
	}	
	
	@Override
	public boolean getUIShowDocumentPositions() throws Exception
	{
		// Positions are shown when available and either some line is selected or the related
		// document has none selected.
		Boolean result = 
				isPositionsAvailable() &&
				(hasSelectedLines() || getUIShowRelatedDocumentPositions() == false);
		
		return result;
	}	
	
	public Integer getUIShowNextPopoverToCorrectBenefits()
	{
		return _invalidBenefitRestrictionDefinition == null ? 0 : 1;
	}
	
	public Boolean getUIShowPromotionCombo()
	{
		// The combo appears only when promotions are allowed and product multiplication is not.
		return _documentDefinition.getAllowSalesPromotion() && !_documentDefinition.allowProductMultiplication() ? true : false;
	}
	
	@Override
	public boolean getUIShowRelatedDocumentPositions() throws Exception
	{
		return _relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.hasSelectedLines();
	}
	
	@Override
	public Integer getUIShowSignatureControl()
	{
		Integer result = super.getUIShowSignatureControl();
		
		if (_relatedAvailabilityCheckDocument != null && result.equals(0))
		{
			result = _relatedAvailabilityCheckDocument.getUIShowSignatureControl();
		}
		
		return result;
	}		
	
	@Override
	public int getUISwitchButtonVisibility()
	{
		return getRelatedAvailabilityCheckDocument() != null ? 1 : 0;
	}	

    @Override
    public PropertyValidation getValidateInfo(String propertyName) throws Exception
    {
        PropertyValidation validation;

        // The supplier is validated as required when either supplier flag is set.
        if(propertyName.equals("SupplierPartySummaryId"))
        {
            validation = EntityValidationHelper.validateId(this,
                    propertyName,
                    getSupplierPartySummaryId(),
                    RequiredErrorMessage,
                    _supplierIsRequired || _supplierIsRequiredForStep);
        }
        else if (propertyName.equals("HeaderDiscountPercent") && _isDiscountOnlyDown)
        {
            // The maximum is the benefit discount plus the default discount, for example 5 plus 3
            // gives 8, so a header discount of 9 fails; with neither set there is no maximum.
            loadMaxHeaderDiscount();

            BigDecimal maxHeaderDiscount = null;

            if (_headerDiscountBenefit != null)
            {
                maxHeaderDiscount = _headerDiscountBenefit.getDiscount();
            }

            if (getDefaultHeaderDiscountPercent() != null)
            {
                if (maxHeaderDiscount != null)
                {
                    maxHeaderDiscount = maxHeaderDiscount.add(getDefaultHeaderDiscountPercent(), MathContext.DECIMAL128);
                }
                else
                {
                    maxHeaderDiscount = getDefaultHeaderDiscountPercent();
                }
            }

            validation =
                    EntityValidationHelper.validateBigDecimal(this, propertyName,
                            getHeaderDiscountPercent(), null, false, null, null,
                            maxHeaderDiscount, MAXIMUM_DISCOUNT_ERROR_MESSAGE, null);
        }
        else if (propertyName.equals("SalesPromotionDefinitionId"))
        {
            // Sprawdzana jest realizacja PS oraz spełnienie pozostałych parametrów PDK
            if (this.getClientPartySummaryId() != null && _salesPromotionDefinitionId != null &&
               (this.getState().equals(EntityState.New) || _shouldValidatePromotions))
            {
                // Both checks always run; a failed promotion check with a passed document check
                // yields an Error entry and an Ok entry together.
                boolean promotionResult = checkPromotion();
                boolean documentResult = checkDocument();

                validation = new PropertyValidation();
                validation.setPropertyName(propertyName);

                List<ValidationInfo> validationInfoList = validation.getValidationInfoCollection();

                if (!promotionResult)
                {
                    ValidationInfo validationInfo = new ValidationInfo();
                    validationInfo.setMessage(SALES_PROMOTION_DEFINITION_REALIZATION_ERROR_MESSAGE);
                    validationInfo.setValidationType(ValidationType.Error);
                    validationInfoList.add(validationInfo);
                }

                if (!documentResult)
                {
                    ValidationInfo validationInfo = new ValidationInfo();
                    validationInfo.setMessage(DOCUMENT_REALIZATION_ERROR_MESSAGE);
                    validationInfo.setValidationType(ValidationType.Error);
                    validationInfoList.add(validationInfo);
                }
                else//wyświetlenie komunikatu tylko w przypadku, gdy sprawdzenie PDK zakończy się sukcesem
                {
                    ValidationInfo validationInfo = new ValidationInfo();
                    validationInfo.setValidationType(ValidationType.Ok);
                    validationInfoList.add(validationInfo);
                }
            }
            else
            {
                // Otherwise the property is reported valid.
                validation = EntityValidationHelper.getCorrectValidation(propertyName);
            }
        }
        else
        {
            validation = super.getValidateInfo(propertyName);
        }

        return validation;
    }

    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType budgetOperationValueType,
                                                         boolean isSalesPromotionsDimension, BudgetDimensionElementType salesPromotionsBudgetDimensionElementType,
                                                         Integer salesPromotionsEntityElementId, Budget budget, Integer timeEntityElementId)
    {
        BigDecimal result;

        if(isSalesPromotionsDimension)
        {
            // At promotion level the values come from the promotion's stored sums; gift and
            // freebie counts are zero here, and a missing promotion gives zero.
            if(_salesPromotion != null)
            {
                switch (budgetOperationValueType)
                {
                    case NetValue:
                        BigDecimal netValue = _salesPromotion.getNetValue();

                        if(netValue == null)
                        {
                            result = BigDecimal.ZERO;
                        }
                        else
                        {
                            result = netValue;
                        }

                        break;
                    case GrossValue:
                        BigDecimal grossValue = _salesPromotion.getGrossValue();

                        if(grossValue == null)
                        {
                            result = BigDecimal.ZERO;
                        }
                        else
                        {
                            result = grossValue;
                        }

                        break;
                    case DiscountNetValue:
                        result = _salesPromotion.getNetDiscountValue();
                        break;
                    case DiscountGrossValue:
                        result = _salesPromotion.getGrossDiscountValue();
                        break;
                    case NumberOfProducts:
                        result = getAllPromotionalLinesPseudoquantity();
                        break;
                    case NumberOfGifts:
                        result = BigDecimal.ZERO;
                        break;
                    case NumberOfFreebies:
                        result = BigDecimal.ZERO;
                        break;
                    case NumberOfDocuments:
                        result = getNumberOfDocuments();
                        break;
                    case FreebiesValue:
                        result = getTradeBenefitSettlementValue();
                        break;
                    case FreeGiftsValue:
                        result = getNonTradeBenefitSettlementValue();
                        break;
                    case FreebiesAndFreeGiftsValue:
                        // Free gift and freebie settlement values are added with the rounding
                        // context.
                        result = getNonTradeBenefitSettlementValue().add(getTradeBenefitSettlementValue(), RoundUtils.RoundMathContext);
                        break;
                    default:
                        result = BigDecimal.ZERO;
                        break;
                }
            }
            else
            {
                result = BigDecimal.ZERO;
            }
        }
        else
        {
            // Non-promotion dimensions go to the base with the dimension flag set to false.
            result = super.getValueByBudgetOperationValueType(
                    budgetOperationValueType,
                    false,
                    salesPromotionsBudgetDimensionElementType,
                    salesPromotionsEntityElementId,
                    budget,
                    timeEntityElementId);
        }

        return result;
    }

    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
            BudgetOperationValueType budgetOperationValueType,
            BudgetDimensionElementType budgetDimensionElementType,
            Integer entityElementId,
            boolean isSalesPromotionsDimension,
            BudgetDimensionElementType salesPromotionsBudgetDimensionElementType,
            Integer salesPromotionsEntityElementId)
    {
        BigDecimal result;

        if(isSalesPromotionsDimension)
        {
            // Line-level values for promotion dimensions sum matching lines, with only promotional
            // lines for money values.
            switch (budgetOperationValueType)
            {
                case NetValue:
                    result = getLinesNetValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;                    
                case GrossValue:
                    result = getLinesGrossValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;
                case DiscountNetValue:
                    result = getLinesNetDiscountValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;
                case DiscountGrossValue:
                    result = getLinesGrossDiscountValue(budgetType, budgetDimensionElementType, entityElementId, true, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
                    break;
                case NumberOfProducts:
                    result = getLinesPseudoquantity(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case NumberOfGifts:
                case NumberOfFreebies:
                    // The same helper counts freebies or free gifts depending on the operation
                    // type.
                    result = getGiftBenefitsPseudoquantity(budgetType,  budgetDimensionElementType, entityElementId,
                            budgetOperationValueType == BudgetOperationValueType.NumberOfFreebies ? SalesPromotionGiftType.Freebie : SalesPromotionGiftType.FreeGift);
                    break;
                case NumberOfDocuments:
                    result = getNumberOfDocuments();
                    break;
                case FreebiesValue:
                    result = getLinesTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case FreeGiftsValue:
                    result = getLinesNonTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case FreebiesAndFreeGiftsValue:

                    // For a gift or freebie dimension only that kind is valued; any other
                    // dimension adds both kinds.
                    if(budgetDimensionElementType.equals(BudgetDimensionElementType.SalesPromotionGifts))
                    {
                        result = getLinesNonTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    }
                    else if(budgetDimensionElementType.equals(BudgetDimensionElementType.SalesPromotionFreebies))
                    {
                        result =getLinesTradeBenefitSettlementValue(budgetType, budgetDimensionElementType, entityElementId);
                    }
                    else
                    {
                        BigDecimal valueDiscountGift = getLinesNonTradeBenefitSettlementValue(
                                budgetType, budgetDimensionElementType, entityElementId);
                        BigDecimal valueDiscountFreebie = getLinesTradeBenefitSettlementValue(
                                budgetType, budgetDimensionElementType, entityElementId);

                        result = valueDiscountGift.add(valueDiscountFreebie, RoundUtils.RoundMathContext);
                    }

                    break;
                default:
                    result = BigDecimal.ZERO;
                    break;
            }
        }
        else
        {
            result = super.getValueByBudgetOperationValueType(budgetType, budgetOperationValueType, budgetDimensionElementType, entityElementId, isSalesPromotionsDimension, salesPromotionsBudgetDimensionElementType, salesPromotionsEntityElementId);
        }

        return result;
    }

    /**
     * Wskazuje czy którakolwiek z pozycji dokumentu jest zainicjalizowana.
     */
    public boolean hasInitializedLines()
    {
        boolean result = false;
        // Stops at the first initialized line.
        Iterator<BasicDocumentLine> iterator = _lines.iterator();

        while (iterator.hasNext() && !result)
        {
            BasicDocumentLine line = iterator.next();
            result = line.getIsInitialized();
        }

        return result;
    }

    @Override
    public boolean hasInventoryErrors()
    {
        boolean result = false;
        boolean shouldControlQuantityInInventory = shouldControlQuantityInInventory();
        InventoryStateVerificationMode verificationMode = getDocumentDefinition().getInventoryStateVerificationMode();
        boolean isLockMode = verificationMode != null && verificationMode.equals(InventoryStateVerificationMode.Lock);

        // Errors are reported only when quantity control is on and the verification mode is Lock.
        if (shouldControlQuantityInInventory && isLockMode)
        {
            result = hasInventoryStateErrors();
        }

        return result;
    }

    public boolean hasProductsRefreshForSetPromotion()
    {
        return _refreshProductsForSetPromotion;
    }

    @Override
    public boolean hasSelectedLines() throws Exception
    {
        // Counts gratis lines too and stops at the first saveable line.
        return getLinesCount(false, true) > 0;
    }

    public boolean hasSelectedLinesWithRelatedDocument() throws Exception
    {
        boolean result = this.hasSelectedLines();

        // Falls back to the related document's selection when this document has none.
        if ((!result) && (_relatedAvailabilityCheckDocument != null))
        {
            result = _relatedAvailabilityCheckDocument.hasSelectedLines();
        }

        return result;
    }

    /**
     * Inicjalizuje powiązany dokument sprawdzenia dostępności i przypisuje jego identyfikator do pozycji.
     */
    public void initializeNewAvailabilityCheckDocument() throws Exception
    {
        // Requires a related document. One without an id is initialized, its id stored here and
        // its scopes saved once.
        if (_relatedAvailabilityCheckDocument.getDocumentId() == null)
        {
            _relatedAvailabilityCheckDocument.initializeNewDocument();
            setRelatedAvailabilityDocumentId();

            if (_relatedAvailabilityCheckDocument.didCalculatedScopeList())
            {
                DocumentRepository repository = getDocumentRepository();
                repository.saveDocumentScopes(_relatedAvailabilityCheckDocument);
                _relatedAvailabilityCheckDocument.setDidSavedDocumentProductScope(true);
            }
        }

        _relatedAvailabilityCheckDocument.afterCreation();

        List<AvailabilityCheckDocumentLine> collection = _relatedAvailabilityCheckDocument.getLines();
        Integer availabilityCheckDocumentId = _relatedAvailabilityCheckDocument.getDocumentId();
        // Goes to the base setter directly, so the related document is not reloaded from the
        // repository.
        super.setRelatedAvailabilityDocumentId(availabilityCheckDocumentId);

        // Lines created before the document had an id receive it now.
        for (AvailabilityCheckDocumentLine line : collection)
        {
            if (line.getDocumentId() == null)
            {
                line.setDocumentId(availabilityCheckDocumentId);
            }
        }
    }

    public void invokeInventoryEntryChanged() throws Exception
    {
        if (_onInventoryEntryChanged != null)
        {
            // Does nothing without a registered callback.
            _onInventoryEntryChanged.changed();
        }
    }

    public boolean isAllProductsUsedInPromotionalDocument()
    {
        return _allProductsUsedInPromotionalDocument;
    }

    @Override
    public boolean isAnyValidLine(Integer contentTypeId, Integer valueTypeId,
                                  DocumentDefinition derivedDocumentDefinition) throws Exception
    {
        boolean result = false;

        // Content 1 tests the document totals chosen by value type and the measure; 2 and 3 test
        // lines; 4 tests free-gift lines built for the derived definition's catalog.
        switch (contentTypeId)
        {
            case 1: // Pozycje
                BigDecimal netValue = null;
                BigDecimal grossValue = null;

                switch (valueTypeId)
                {
                    case 2: // Wartość
                        if(isQuantityValueMeasure() || isValueMeasure() || isPriceAndQuantityMeasure())
                        {
                            netValue = getNetValue();
                            grossValue = getGrossValue();
                        }
                        break;
                    case 3: // Wartość po rabacie
                        if(isQuantityValueMeasure() || isValueMeasure() || isPriceAndQuantityMeasure())
                        {
                            netValue = getNetValueAfterDiscount();
                            grossValue = getGrossValueAfterDiscount();
                        }
                        break;
                    case 4: // Wartość rabatu
                        if(isQuantityValueMeasure() || isPriceAndQuantityMeasure())
                        {
                            netValue = getNetDiscountValue();
                            grossValue = getGrossDiscountValue();
                        }
                        break;
                    case 6: // Wartość rabatu promocyjnego
                        if(isQuantityValueMeasure())
                        {
                            netValue = getNetPromotionDiscountValue();
                            grossValue = getGrossPromotionDiscountValue();
                        }
                        break;
                }

                // Positive net or gross is enough; for example net 0 and gross 0.01 give true.
                if((netValue != null && netValue.compareTo(BigDecimal.ZERO) > 0)||
                   (grossValue != null && grossValue.compareTo(BigDecimal.ZERO) > 0))
                {
                    result = true;
                }

                break;
            case 2: //Wszystkie, 3: Gratisy
            case 3:
                    // Content 3 checks gratis lines only, content 2 all lines.
                    Iterator<BasicDocumentLine> iterator = contentTypeId.equals(3) ?
                            _gratises.values().iterator() :
                            getAllLines().iterator();

                    while(iterator.hasNext() && !result)
                    {
                        BasicDocumentLine line = iterator.next();
                        result = line.isLineValid(valueTypeId, contentTypeId, derivedDocumentDefinition.getDocumentDefinitionId());
                    }
                break;
            case 4: // Gadżet
                 Iterator<BasicDocumentLine> iteratorForGift = null;

                // Errors while building gift lines are handled and leave the result false.
                try
                {
                    DocumentRepository documentRepository = this.getDocumentRepository();

                    Integer productCatalogEntryId = documentRepository.getProductCatalogId(
                            derivedDocumentDefinition.getDocumentDefinitionId());

                    if(productCatalogEntryId != null)
                    {
                        List<BasicDocumentLine> gift = generateBasicDocumentLineForGift(productCatalogEntryId);
                        iteratorForGift = gift.iterator();
                    }
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }

                if (iteratorForGift != null)
                {
                    while(iteratorForGift.hasNext() && !result)
                    {
                        BasicDocumentLine line = iteratorForGift.next();

                        result = line.isLineValid(valueTypeId, contentTypeId, derivedDocumentDefinition.getDocumentDefinitionId());
                    }
                }

                break;
        }

        return result;
    }

    public boolean isClearing()
    {
        return _isClearing;
    }
    
    public boolean isDocumentClearedBeforeBackToFirstStep()
    {
        return _isDocumentClearedBeforeBackToFirstStep;
    }

    @Override
    public boolean isEveryLineDeleted() throws Exception
    {
        // True for an empty document; otherwise every line must be deleted or unsaveable.
        boolean result = true;
        Iterator<BasicDocumentLine> iterator = getAllLines().iterator();

        while (iterator.hasNext())
        {
            BasicDocumentLine line = iterator.next();
            EntityState state = line.getState();

            result &= (state == EntityState.Deleted) || !line.hasSaveLine();
        }

        return result;
    }

    /**
     * Wskazuje czy dokument finalizuje koszyk.
     *
     * @return Wartość wskazująca czy dokument finalizuje koszyk.
     */
    public boolean isFinalizingShoppingCart()
    {
        return _finalizingShoppingCart;
    }

    /**
     * Ustawia wartość wskazującą czy dokument finalizuje koszyk.
     *
     * @param finalizingShoppingCart Wartość wskazująca czy dokument finalizuje koszyk.
     */
    public void setFinalizingShoppingCart(boolean finalizingShoppingCart)
    {
        _finalizingShoppingCart = finalizingShoppingCart;
    }

    /**
     * Wskazuje czy jest to dokument tymczasowy.
     *
     * @return Wartość wskazująca czy jest to dokument tymczasowy.
     */
    public boolean isInterim()
    {
        return _interim;
    }

    /**
     * Ustawia wartość wskazującą czy jest to dokument tymczasowy.
     *
     * @param interim Wartość wskazująca czy jest to dokument tymczasowy.
     */
    public void setInterim(boolean interim)
    {
        _interim = interim;
    }

    /**
     * Wskazuje czy pozycja dokumentu pasuje do danych podanych jako kryteria.
     *
     * @param productCatalogEntryId Identyfikator produktu.
     * @param batchId Identyfikator partii towaru.
     * @param serialNumber Numer seryjny.
     * @param productInstanceId Identyfikator instancji produktu.
     * @param basicDocumentLineId Identyfikator pozycji dokumentu podstawowego.
     * @param inventoryEntryId Identyfikator pozycji stanów magazynowych.
     * @param line Pozycja dokumentu podstawowego.
     * @return Wartość wskazująca czy pozycja dokumentu pasuje do danych podanych jako kryteria.
     */
    public boolean isLineMatched(int productCatalogEntryId, Integer batchId, String serialNumber,
                                 Integer productInstanceId, Integer basicDocumentLineId, Integer inventoryEntryId,
                                 BasicDocumentLine line)
    {
        // Each optional key matches only when both sides are null or equal. Example: a line batch
        // of null against a requested batch 5 fails.
        Integer productCatalogEntryIdFromDocument = line.getProductCatalogEntryId();

        Integer batchIdFromDocument = line.getBatchId();
        boolean batchIdMatch = (batchIdFromDocument == null && batchId == null) ||
                (batchIdFromDocument != null && batchIdFromDocument.equals(batchId));

        String serialNumberFromDocument = line.getSerialNumber();
        boolean serialNumberMatch = (serialNumberFromDocument == null && serialNumber == null) ||
                (serialNumberFromDocument != null && serialNumberFromDocument.equals(serialNumber));

        Integer productInstanceIdFromDocument = line.getProductInstanceId();
        boolean productInstanceIdMatch = (productInstanceIdFromDocument == null && productInstanceId == null) ||
                (productInstanceIdFromDocument != null && productInstanceIdFromDocument.equals(productInstanceId));

        boolean inventoryEntryIdMatch = true;

        // Inventory entries are compared only at serial-number or instance level.
        if (getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber
                || getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
        {
            Integer inventoryEntryIdFromDocument = line.getInventoryEntryId();
            inventoryEntryIdMatch = (inventoryEntryIdFromDocument == null && inventoryEntryId == null) ||
                    (inventoryEntryIdFromDocument != null && inventoryEntryIdFromDocument.equals(inventoryEntryId));
        }

        Integer basicDocumentLineIdFromDocument = line.getBasicDocumentLineId();
        boolean basicDocumentLineIdMatch = (basicDocumentLineIdFromDocument == null && basicDocumentLineId == null) ||
                (basicDocumentLineIdFromDocument != null && basicDocumentLineIdFromDocument.equals(basicDocumentLineId));

        return productCatalogEntryIdFromDocument.equals(productCatalogEntryId) && batchIdMatch &&
                serialNumberMatch && productInstanceIdMatch && basicDocumentLineIdMatch &&
                inventoryEntryIdMatch;
    }

	public boolean isNeedRecalculatePrice()
	{
		return _needRecalculatePrice;
	}

	/**
	 * @see mobile.touch.domain.entity.document.Document#isPositionsAvailable()
	 */
	@Override
	public boolean isPositionsAvailable()
			throws Exception
	{
		// Positions are unavailable only when the stored value is -3410.
		int value = this.getBasicDocumentAddingPositionsAppParameterValue();

		return value != -3410;
	}

	/**
	 * @see mobile.touch.domain.entity.document.Document#isPositionsRequired()
	 */
	@Override
	public boolean isPositionsRequired()
			throws Exception
	{
		// Positions are required only when the stored value is -3408.
		int value = this.getBasicDocumentAddingPositionsAppParameterValue();

		return value == -3408;
	}

	public boolean isProcessingSuggestedPromotionRealization()
	{
		return _processingSuggestedPromotionRealization;
	}

	public void setProcessingSuggestedPromotionRealization(boolean isProcessing)
	{
		_processingSuggestedPromotionRealization = isProcessing;
	}

	/**
	 * @see mobile.touch.domain.entity.document.Document#isProductLineUndeleted(java.lang.Integer)
	 */
	@Override
	public boolean isProductLineUndeleted(Integer productEntityElementId)
	{
		boolean result = false;

		// Searches the snapshot of the last getAllLines call, then undeleted free-gift benefits,
		// which count as present; freebies do not.
		if (_allLines != null)
		{
			for (BasicDocumentLine line : _allLines)
			{
				Integer lineProductId = line.getProductId();
				if (productEntityElementId.compareTo(lineProductId) == 0)
				{
					result = line.isLineUndeleted();

					break;
				}
			}
		}

		if (!result)
		{
			for (SalesPromotionGiftBenefit giftBenefit : _giftBenefits)
			{
				if (giftBenefit.getState() != EntityState.Deleted &&
						giftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.FreeGift)
				{
					Integer productId = giftBenefit.getEntityElementId();
					if (productEntityElementId.compareTo(productId) == 0)
					{
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	public boolean isShoppingCartApplied()
	{
		return _shoppingCartApplied;
	}

	public void setShoppingCartApplied(boolean value)
	{
		_shoppingCartApplied = value;
	}

	public boolean isSupplierIsRequiredBehavior()
	{
		return _supplierIsRequired;
	}

	public boolean isSynchronizeAttributes()
	{
		return _synchronizeAttributes;
	}

	public void setSynchronizeAttributes(boolean value)
	{
		_synchronizeAttributes = value;
	}

	public boolean isWasOnSecondStep()
	{
		return _wasOnSecondStep;
	}

	public void setWasOnSecondStep(boolean wasOnSecondStep)
	{
		_wasOnSecondStep = wasOnSecondStep;
	}

	public boolean isWrongSupplier()
	{
		return _wrongSupplier;
	}

	public DataRowCollection loadAvailableSalesPromotionRowCollection()
			throws Exception
	{
		DataRowCollection rows;

		// Asks for current promotions for this document and client, with type availability
		// ignored.
		SalesPromotionListInDocumentRepository repository = (SalesPromotionListInDocumentRepository)RepositoryFactory.getInstance()
				.getDataRepository(Repository.SalesPromotionListRepository.getValue());

		RequestContext requestContext = new RequestContext(0, null);

		EntityData entityData = new EntityData();
		Integer clientPartySummaryId = this.getClientPartySummaryId();

		if (clientPartySummaryId != null)
		{
			entityData.setValue(EntityType.Document.getEntity(), "ClientPartySummaryId", clientPartySummaryId);
		}

		entityData.addEntityElement(this);

		entityData.setValue(EntityType.SalesPromotionDefinition.getEntity(), "IsCurrent", Integer.valueOf(1));
		entityData.setValue(EntityType.SalesPromotionDefinition.getEntity(), "IgnoreTypeAvailability", Integer.valueOf(1));

		Data data = (Data)repository.getData(new ClientRequestInfo(Repository.SalesPromotionListRepository.getValue(),
				requestContext), entityData);

		DataTable result = data.getData();

		rows = result.getRows();

		return rows;
	}

	private static final void loadBudgetsForProducts_aroundBody42(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			if (basicDocument._lines != null)
			{
				// Distinct product ids of undeleted standard lines, in first-seen order, get one
				// budget load each; gift benefit budgets follow.
				List<Integer> productIdsList = new ArrayList<>();

				for (BasicDocumentLine line : basicDocument._lines)
				{
					final boolean lineUndeleted = line.isLineUndeleted();
					if (lineUndeleted)
					{
						Integer productId = line.getProductId();

						if (productId != null)
						{
							if (!productIdsList.contains(productId))
							{
								productIdsList.add(productId);
							}
						}
					}
				}

				for (Integer productId : productIdsList)
				{
					basicDocument.loadBudgetsForProduct(productId, null);
				}

				basicDocument.loadBudgetsForGiftBenefits();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	private static final void loadBudgetsForProducts_aroundBody43$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager eom = EntityOperationManager.getInstance();
			eom.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// Without a manager takeover the product budget body runs.
			if (!eom.around(entity, type, methodName))
			{
				loadBudgetsForProducts_aroundBody42(ajc$this, point);
			}
		}
		catch (Throwable th)
		{
			throw rethrow$(th);
		}
	}

	@Override
	public void loadBudgetsForProducts()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_21, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_21);
			loadBudgetsForProducts_aroundBody43$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_21);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_21);
		}
	}

	private static final void loadOtherBudgetData_aroundBody44(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// Base budget data first, then product budgets through their own join point, then the
			// budget menu.
			basicDocument.super$loadOtherBudgetData();
			basicDocument.loadBudgetsForProducts();
			basicDocument.setUIShowBudgetMenu();
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	private static final void loadOtherBudgetData_aroundBody45$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager eom = EntityOperationManager.getInstance();
			eom.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// Without a manager takeover the budget body runs.
			if (!eom.around(entity, type, methodName))
			{
				loadOtherBudgetData_aroundBody44(ajc$this, point);
			}
		}
		catch (Throwable th)
		{
			throw rethrow$(th);
		}
	}

	@Override
	public void loadOtherBudgetData()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_22, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_22);
			loadOtherBudgetData_aroundBody45$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_22);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_22);
		}
	}

	private static final void onGiftBenefitsChanged_aroundBody46(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// Does nothing without a listener.
			if (basicDocument._onGiftBenefitsChanged != null)
			{
				basicDocument._onGiftBenefitsChanged.changed();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	private static final void onGiftBenefitsChanged_aroundBody47$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager eom = EntityOperationManager.getInstance();
			eom.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// Without a manager takeover the notification body runs.
			if (!eom.around(entity, type, methodName))
			{
				onGiftBenefitsChanged_aroundBody46(ajc$this, point);
			}
		}
		catch (Throwable th)
		{
			throw rethrow$(th);
		}
	}

	public void onGiftBenefitsChanged()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_23, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_23);
			onGiftBenefitsChanged_aroundBody47$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_23);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_23);
		}
	}

	private static final void persist_aroundBody48(BasicDocument basicDocument, JoinPoint thisJoinPoint)
	{
		try
		{
			// After the base persist, a promotional document linked to an entity passes its
			// communication task id to a source document that has none.
			basicDocument.super$persist();

			if ((basicDocument._sourceDocument != null)
					&& (basicDocument.getCommunicationId() != null)
					&& (basicDocument.getCommunicationTaskId() != null))
			{
				if ((basicDocument.getLinkedEntityId() != null)
						&& (basicDocument.getLinkedEntityElementId() != null)
						&& basicDocument._sourceDocument.getCommunicationTaskId() == null)
				{
					basicDocument._sourceDocument.setCommunicationTaskId(basicDocument.getCommunicationTaskId());
				}
			}

			if (basicDocument._shoppingCartApplied)
			{
				// An applied cart is cleared from the shared ShoppingCartManager after saving.
				ShoppingCartManager.getInstance().getShoppingCart().clear();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	private static final void persist_aroundBody49$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager eom = EntityOperationManager.getInstance();
			eom.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// Without a manager takeover the persist body runs.
			if (!eom.around(entity, type, methodName))
			{
				persist_aroundBody48(ajc$this, point);
			}
		}
		catch (Throwable th)
		{
			throw rethrow$(th);
		}
	}

	@Override
	public void persist()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_24, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_24);
			persist_aroundBody49$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_24);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_24);
		}
	}

	public void putUserDefinedGiftBenefitsQuantities(Map<Integer, BigDecimal> userModifiedQuantities)
	{
		// Entries with the same definition id overwrite earlier ones.
		_userModifiedGrantedBenefitsQuantities.putAll(userModifiedQuantities);
	}

	public void realizeSalesPromotion(boolean onlyForOrderedProducts)
			throws Exception
	{
		SalesPromotion salesPromotion = this.getSalesPromotion();

		// Only a live promotion is calculated, wrapped by the promotion callbacks.
		if (salesPromotion != null && salesPromotion.getState() != EntityState.Deleted)
		{
			if (_onCalculatePromotion != null)
			{
				_onCalculatePromotion.beforeCalculating();
			}

			this.realizeSalesPromotion(salesPromotion, onlyForOrderedProducts);

			if (_onCalculatePromotion != null)
			{
				_onCalculatePromotion.afterCalculating();
			}
		}
	}

	public boolean recalculateGiftBenefits(boolean isValidateBudgetOnHeader)
			throws Exception
	{
		boolean result = false;

		// The multiplicity check is evaluated first, so the stored multiplicity is refreshed even
		// when budget validation alone requests recalculation.
		if (this.isDescriptiveConditionMultiplicityChanged() || isValidateBudgetOnHeader)
		{
			SalesPromotion salesPromotion = this.getSalesPromotion();
			if (salesPromotion != null)
			{
				this.setShowModifiedMessage(false);

				// Benefits are calculated for ordered products, then realized; the
				// modified-message flag is off during both.
				salesPromotion.calculateBenefits(this.getProductCatalogId(), true);
				this.realizeSalesPromotion(true);
				result = true;

				this.setShowModifiedMessage(true);
			}
		}

		return result;
	}

	public void removeLines(Collection<Integer> indices)
	{
		// Indices below the standard count address _lines; the rest address gratis lines in map
		// order. Example: 3 standard lines and 2 gratises, index 4 removes the second gratis line.
		int linesCount = _lines.size();
		int gratisesCount = _gratises.size();

		for (Integer idx : indices)
		{
			if (idx < linesCount)
			{
				_lines.remove((int)idx);
			}
			else if (idx - linesCount < gratisesCount)
			{
				_gratises.values().remove(new ArrayList<BasicDocumentLine>(_gratises.values()).get(idx - linesCount));
			}
		}
	}

	private static final void resignFromPromotion_aroundBody50(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// Callbacks surround abandonSalesPromotion.
			if (basicDocument._resignFromPromotion != null)
			{
				basicDocument._resignFromPromotion.beforeResignFromPromotion();
			}

			basicDocument.abandonSalesPromotion();

			if (basicDocument._resignFromPromotion != null)
			{
				basicDocument._resignFromPromotion.afterResignFromPromotion();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	private static final void resignFromPromotion_aroundBody51$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager eom = EntityOperationManager.getInstance();
			eom.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// Without a manager takeover the resign body runs.
			if (!eom.around(entity, type, methodName))
			{
				resignFromPromotion_aroundBody50(ajc$this, point);
			}
		}
		catch (Throwable th)
		{
			throw rethrow$(th);
		}
	}

	public void resignFromPromotion()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_25);
			resignFromPromotion_aroundBody51$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_25);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_25);
		}
	}

	public boolean runGeolocalizationAvailabilityCheckDocument(Context activityContext, GpsJobComplete gpsJobComplete)
			throws Exception
	{
		// Requires a related document; GPS is started at most once for it.
		GpsSupport gpsSupport = _relatedAvailabilityCheckDocument.getGpsSupport();
		boolean result = false;

		if (gpsSupport != null && !_relatedAvailabilityCheckDocument.didGpsSupportStarted())
		{
			gpsSupport.setContext(activityContext);
			GpsSupportProcessor gpsProcessor = new GpsSupportProcessor(gpsSupport);

			// True only when a blocking task exists, in which case gpsJobComplete is given to the
			// processor.
			if (gpsSupport.existsBlockingTask())
			{
				gpsProcessor.setGpsJobComplete(gpsJobComplete);
				result = true;
			}

			gpsProcessor.process();
			_relatedAvailabilityCheckDocument.setDidGpsSupportStarted(true);

			// Touch activities keep the processor.
			if (activityContext instanceof TouchActivity)
			{
				TouchActivity touchActivity = (TouchActivity)activityContext;
				touchActivity.addGpsSupport(gpsProcessor);
			}
		}
		return result;
	}

	public void setAfterClear(OnAfterClear afterClear)
	{
		_afterClear = afterClear;
	}

	public void setAllProductsUsedInPromotion(boolean value)
	{
		_allProductsUsedInPromotionalDocument = value;
	}

	public void setAnySuggestedPromotion(boolean value)
	{
		// Sets both promotion flags at once.
		_isAnySuggestedPromotion = value;
		_isAnyCloseToBeRealizedPromotion = value;
	}

	public void setApplySalesPromotion(OnApplySalesPromotion value)
	{
		_applySalesPromotion = value;
	}

	@Override
	public void setClientPartySummaryId(Integer value)
			throws Exception
	{
		super.setClientPartySummaryId(value);
		// Client context is decided once, at the first call.
		if (_documentInClientContext == null)
		{
			_documentInClientContext = !isConnectionAvailable("ClientPartySummaryId");
		}

		// The availability rule set is refreshed only when a document definition id is known.
		if (this.getDocumentDefinitionId() != null)
		{
			this.getDefinitionAvailabilityRuleSetId();
		}
		else
		{
			_definitionAvailabilityRuleSetId = null;
		}
	}

	@Override
	public void setCurrentlyScannedBarCode(ScannedCode currentlyScannedBarCode)
	{
		super.setCurrentlyScannedBarCode(currentlyScannedBarCode);

		if (_relatedAvailabilityCheckDocument != null)
		{
			_relatedAvailabilityCheckDocument.setCurrentlyScannedBarCode(currentlyScannedBarCode);
		}
	}

	@Override
	public void setDocumentDefinitionId(Integer value)
			throws Exception
	{
		// After the base setter, price lists are loaded, the selected line gets the value-change
		// callback and the definition's line settings.
		super.setDocumentDefinitionId(value);
		DocumentDefinition documentDefinition = this.getDocumentDefinition();

		this.loadAvailablePriceListCollection();
		BasicDocumentLineEx line = this.getSelectedLine();

		line.setOnValueChanged(_onValueChanged);

		if (documentDefinition != null)
		{
			_actionDefinitionAvailabilityId = documentDefinition.getActionDefinitionAvailabilityId();
			_definitionAvailabilityRuleSetId = documentDefinition.getAvailabilityRuleSetId();

			Boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();
			line.setAllowProductMultiplication(allowProductMultiplication);

			DocumentDetailLevel detailLevel = documentDefinition.getDocumentDetailLevel();
			line.setDocumentDetailLevel(detailLevel);
		}
		else
		{
			_actionDefinitionAvailabilityId = null;
			_definitionAvailabilityRuleSetId = null;
		}

		// The supplier is required for narrowed supplier inventory, state verification or supplier
		// scope.
		_supplierIsRequired = this.isSupplierInventoryStateAndNarrowingOrStateVerification() || this.hasSupplierScope();
	}

	@Override
	public void setHeaderDiscountPercent(BigDecimal value)
			throws Exception
	{
		super.setHeaderDiscountPercent(value);

		// Propagates the value read back from the base class, not the raw argument. Once there are
		// lines, the totals follow their discounted values.
		this.updateHeaderDiscountPercent(this.getHeaderDiscountPercent());

		if (!this.getAllLines().isEmpty())
		{
			this.calculateValues();
		}
	}

	@Override
	public void setInventoryEntityElementId(Integer value)
			throws Exception
	{
		// Inventory listeners fire after the base setter.
		super.setInventoryEntityElementId(value);
		this.invokeInventoryEntryChanged();
	}

	public void setIsDocumentClearedBeforeBackToFirstStep(boolean isDocumentClearedBeforeBackToFirstStep)
	{
		_isDocumentClearedBeforeBackToFirstStep = isDocumentClearedBeforeBackToFirstStep;
	}

	public void setOnAddLine(OnValueChanged value)
	{
		_onAddLine = value;
	}

	public void setOnApplyShoppingCart(OnApplyShoppingCart value)
	{
		_onApplyShoppingCart = value;
	}

	public void setOnApplySuggestedPromotion(OnApplySuggestedPromotion onApplySuggestedPromotion)
	{
		_onApplySuggestedPromotion = onApplySuggestedPromotion;
	}

	public void setOnCalculatePromotion(OnCalculatePromotion value)
	{
		_onCalculatePromotion = value;
	}

	public void setOnGiftBenefitsChanged(OnValueChanged value)
			throws Exception
	{
		_onGiftBenefitsChanged = value;

		// A change reported before the listener existed fires once now.
		if (_onGiftBenefitsChanged != null && _reportChangeIfSetOnGiftBenefitsChanged)
		{
			_reportChangeIfSetOnGiftBenefitsChanged = false;
			_onGiftBenefitsChanged.changed();
		}
	}

	@Override
	public void setProductCatalogId(Integer value)
			throws Exception
	{
		Integer oldCatalogId = this.getProductCatalogId();
		// A different or null catalog drops a loaded promotion so the next read rebuilds it.
		boolean catalogChanged = _salesPromotion != null && (value == null || !value.equals(oldCatalogId));

		if (catalogChanged)
		{
			_salesPromotion = null;
		}

		super.setProductCatalogId(value);
	}

	@Override
	public void setProductScopeCategoryManager(ProductScopeCategoryManager value)
	{
		super.setProductScopeCategoryManager(value);

		if (_relatedAvailabilityCheckDocument != null)
		{
			_relatedAvailabilityCheckDocument.setProductScopeCategoryManager(_productScopeCategoryManager);
		}
	}

	public void setRefreshProductsForSetPromotion(boolean refreshProducts)
	{
		_refreshProductsForSetPromotion = refreshProducts;
	}

    @Override
    public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId, boolean loadDetails)
        throws Exception
    {
        super.setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId, loadDetails);

        // A non-null id reloads the related document with the given detail flag.
        if (relatedAvailabilityDocumentId != null)
        {
            findRelatedAvailabilityDocument(loadDetails);
        }
    }

    @Override
    public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId)
        throws Exception
    {
        // Loads details by default.
        setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId, true);
    }

    public void setReportChangeIfSetOnGiftBenefitsChanged(boolean value)
    {
        _reportChangeIfSetOnGiftBenefitsChanged = value;
    }

    public void setResignFromPromotion(OnResignFromPromotion resignFromPromotion)
    {
        _resignFromPromotion = resignFromPromotion;
    }

    public void setSelectedLineId(int selectedIndex)
        throws Exception
    {
        // Index into standard lines; out of range throws.
        BasicDocumentLine selectedLine = _lines.get(selectedIndex);
        setSelectedLine(selectedLine);
    }

    public void setShowModifiedMessage(boolean showModifiedMessage)
    {
        _showModifiedMessage = showModifiedMessage;
    }

    public void setSupplierIsRequiredBehaviorForStep(boolean supplierIsRequiredBehavior)
        throws Exception
    {
        _supplierIsRequiredForStep = supplierIsRequiredBehavior;

        // Publishes the updated supplier behavior.
        PropertyBehavior requiredBehavior = getBehaviors("SupplierPartySummaryId");
        onPropertyBehaviorChange(requiredBehavior);
    }

    @Override
    public void setSupplierPartySummaryId(Integer supplierPartySummaryId)
        throws Exception
    {
        super.setSupplierPartySummaryId(supplierPartySummaryId);

        // Supplier listeners fire after the base setter.
        if (_onSupplierChanged != null)
        {
            _onSupplierChanged.changed();
        }
    }

    public void setSupplierReadOnly(boolean supplierReadOnly)
        throws Exception
    {
        _supplierReadOnly = supplierReadOnly;

        // Publishes the updated read-only behavior.
        PropertyBehavior behavior = getBehaviors("SupplierPartySummaryId");
        onPropertyBehaviorChange(behavior);
    }

    @Override
    public void setValueInventoryEntityElementId(Integer valueInventoryEntityElementId)
        throws Exception
    {
        super.setValueInventoryEntityElementId(valueInventoryEntityElementId);

        // Inventory listeners fire after the base setter.
        invokeInventoryEntryChanged();
    }

    public void setWasSalesPromotionRestrictionDialogOpened(boolean wasSalesPromotionRestrictionDialogOpened)
    {
        _wasSalesPromotionRestrictionDialogOpened = wasSalesPromotionRestrictionDialogOpened;
        // Clears the failed restriction and its count.
        _invalidBenefitRestrictionDefinition = null;
        _invalidBenefitRestrictionCount = null;
    }

    public boolean showModifiedMessage()
    {
        return _showModifiedMessage;
    }

    public void useGiftBenefitsFromCopy() throws Exception
    {
        // Rebuilds benefits from the merged copy. With one connection the merged benefit replaces
        // them; with several the originals return after a user reduction is spread. Example:
        // pseudo 4 and 3, minimum 0, user value 5, diff 2, so the first benefit gets 2.
        _giftBenefits.clear();
        List<SalesPromotionGiftBenefit> benefitsToCancel = new ArrayList<SalesPromotionGiftBenefit>();

        for (SalesPromotionGiftBenefit b : _giftBenefitsCopy)
        {
            Integer index = b.getDefinition().getBenefitId();
            // Canceled benefits queue the single merged benefit or all connected ones, whose
            // threshold benefits get quantity zero later.
            if (b.getIsCanceled())
            {
                List<SalesPromotionGiftBenefit> connectionInfo = _gitfBenefitConnections.get(index);
                if (connectionInfo != null && !connectionInfo.isEmpty())
                {
                    int size = connectionInfo.size();
                    if (size == 1)
                        benefitsToCancel.add(b);
                    else
                        benefitsToCancel.addAll(connectionInfo);

                }
            }
            List<SalesPromotionGiftBenefit> connectionInfo = _gitfBenefitConnections.get(index);
            if (connectionInfo != null && !connectionInfo.isEmpty())
            {
                int size = connectionInfo.size();
                if (size == 1)
                {
                    // Tu mamy wyłącznie jedno połączenie
                    _giftBenefits.add(b);
                    continue;
                }
                //połączeń jest więcej. Ilość darmówek rozkładamy po kolei na połączone korzyści.
                //Zmienna "diff" określa, jaką ilość trzeba jeszcze pominąć.
                BigDecimal pseudoQuantityToDispose = b.getUserModifiedPseudoQuantity().subtract(b.getMinPseudoQuantity());
                if (b.getWasChangedByUser() && pseudoQuantityToDispose != null && b.getUserModifiedQuantity() != null)
                {
                    BigDecimal diff = b.getPseudoQuantity().subtract(pseudoQuantityToDispose);
                    for (Iterator<SalesPromotionGiftBenefit> it = connectionInfo.iterator(); it.hasNext() && diff.compareTo(BigDecimal.ZERO) > 0;)
                    {
                        SalesPromotionGiftBenefit benefit = it.next();
                        Integer allowModification = benefit.getDefinition().getAllowModification();
                        if (Binding.objectsEqual(allowModification, 1))
                        {
                            BigDecimal pseudoQuantity;
                            if (benefit.getUserModifiedQuantity() == null)
                                pseudoQuantity = benefit.getPseudoQuantity();
                            else
                                pseudoQuantity = benefit.getUserModifiedPseudoQuantity();
                            BigDecimal userModifiedPseudoQuantity;
                            if (pseudoQuantity.compareTo(diff) > 0)
                            {
                                userModifiedPseudoQuantity = pseudoQuantity.subtract(diff);
                                diff = BigDecimal.ZERO;
                            }
                            else
                            {
                                userModifiedPseudoQuantity = BigDecimal.ZERO;
                                diff = (diff.subtract(pseudoQuantity));
                            }
                            benefit.setUserModifiedPseudoQuantity(userModifiedPseudoQuantity);
                        }
                    }
                }
                _giftBenefits.addAll(connectionInfo);
            }
        }
        // Copy and connections are cleared once used.
        _giftBenefitsCopy.clear();
        _gitfBenefitConnections.clear();
        Map<Integer, SalesPromotionConditionThreshold> conditionTresholdCollection;
        // Thresholds of canceled benefits set matching benefits to zero quantity.
        if (_salesPromotion != null && !benefitsToCancel.isEmpty())
        {
            conditionTresholdCollection = _salesPromotion.getConditionTresholdCollection();
            for (SalesPromotionGiftBenefit cancelledBenefit : benefitsToCancel)
            {
                SalesPromotionConditionThreshold threshold = conditionTresholdCollection.get(cancelledBenefit.getSalesPromotionConditionThresholdDefinitionId());
                if (threshold != null)
                {
                    List<SalesPromotionGiftBenefit> thresholdBenefits = threshold.getGiftBenefitList();
                    boolean found = false;
                    for (Iterator<SalesPromotionGiftBenefit> it = thresholdBenefits.iterator(); !found
                        && it.hasNext();)
                    {
                        SalesPromotionGiftBenefit thresholdBenefit = it.next();
                        if (thresholdBenefit.getSalesPromotionGiftBenefitDefinitionId() == cancelledBenefit.getSalesPromotionGiftBenefitDefinitionId())
                            found = true;
                        else
                            //aby usunac mozliwe false z poprzednich powtorzen
                            found = false;
                        if (found)
                        {
                            thresholdBenefit.setQuantity(BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
        if (_salesPromotion != null)
        {
            // Each benefit replaces its equal in the threshold list at the same position, lines
            // are rebound, canceled lines get zero quantity, and settlement is recalculated.
            conditionTresholdCollection = _salesPromotion.getConditionTresholdCollection();
            //Naprawiamy relacje
            for (SalesPromotionGiftBenefit benefit : _giftBenefits)
            {
                SalesPromotionConditionThreshold threshold = conditionTresholdCollection.get(benefit.getSalesPromotionConditionThresholdDefinitionId());
                if (threshold != null)
                {
                    List<SalesPromotionGiftBenefit> thresholdBenefits = threshold.getGiftBenefitList();
                    // Znalezc
                    int index = 0;
                    boolean found = false;
                    for (Iterator<SalesPromotionGiftBenefit> it = thresholdBenefits.iterator(); !found
                        && it.hasNext();)
                    {
                        SalesPromotionGiftBenefit thresholdBenefit = it.next();
                        if (thresholdBenefit.getSalesPromotionConditionThresholdId() == benefit.getSalesPromotionConditionThresholdId()
                            && thresholdBenefit.getSalesPromotionGiftBenefitDefinitionId() == benefit.getSalesPromotionGiftBenefitDefinitionId())
                            found = true;
                        else
                            //aby usunac mozliwe false z poprzednich powtorzen
                            found = false;
                        if (!found)
                            index++;
                    }
                    // Przepiac
                    if (found)
                    {
                        thresholdBenefits.remove(index);
                        thresholdBenefits.add(index, benefit);
                    }

                    BasicDocumentLine lineWithBenefit = null;
                    for (Iterator<BasicDocumentLine> it = getAllLines().iterator(); lineWithBenefit == null
                        && it.hasNext();)
                    {
                        BasicDocumentLine line = it.next();
                        SalesPromotionGiftBenefit lineBenefit = line.getSalesPromotionGiftBenefit();
                        boolean isBenefitFound = lineBenefit != null
                            && (lineBenefit.getSalesPromotionConditionThresholdId() == benefit.getSalesPromotionConditionThresholdId() && lineBenefit.getSalesPromotionGiftBenefitDefinitionId() == benefit.getSalesPromotionGiftBenefitDefinitionId());
                        if (isBenefitFound)
                            lineWithBenefit = line;
                    }
                    if (lineWithBenefit != null)
                    {
                        lineWithBenefit.setSalesPromotionGiftBenefit(benefit);
                        if(benefit.getIsCanceled())
                            lineWithBenefit.setQuantity(BigDecimal.ZERO);
                    }
                }
            }
            calculateSalesPromotionSettlementValues(_salesPromotion, _giftBenefits);
        }
    }

    @Override
    public List<PropertyValidation> validateProperty()
        throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        // Own properties are validated before base properties.
        PropertyValidation propertyValidation = getValidateInfo("SupplierPartySummaryId");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        propertyValidation = getValidateInfo("HeaderDiscountPercent");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        propertyValidation = getValidateInfo("SalesPromotionDefinitionId");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        List<PropertyValidation> validationList = super.validateProperty();

        if (!validationList.isEmpty())
        {
            result.addAll(validationList);
        }

        return result;
    }

    public boolean wasSalesPromotionRestrictionDialogOpened()
    {
        return _wasSalesPromotionRestrictionDialogOpened;
    }

    @Override
    protected void copyLines(Document relatedDocument)
        throws Exception
    {
        // Copies undeleted standard lines into the related basic document; the argument must be a
        // BasicDocument.
        BasicDocument relatedBasicDocument = ((BasicDocument)relatedDocument);

        for(BasicDocumentLine sourceLine : _lines)
        {
            if (sourceLine.isLineUndeleted())
            {
                relatedBasicDocument.createNewDocumentLine(sourceLine);
            }
        }
    }

    @Override
    protected String entityOperationExtenstion(String actionMapping)
        throws Exception
    {
        // Passes this class's simple name as the operation key.
        return super.entityOperationExtenstion(getClass().getSimpleName(), actionMapping);
    }

    @Override
    protected BigDecimal getAllLinesPseudoquantity()
    {
        BigDecimal result = BigDecimal.ZERO;

        // Sums pseudo quantity of undeleted standard lines.
        for (BasicDocumentLine line : _lines)
        {
            boolean lineUndeleted = line.isLineUndeleted();


            if (lineUndeleted)
            {
                BigDecimal pseudoQuantity = line.getPseudoQuantity();

                result = result.add(pseudoQuantity);
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesGrossDiscountValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            // Lines count when not master, not deleted, with positive pseudo quantity and matching
            // dimension.
            boolean isQuantitySet = line.getPseudoQuantity() != null
                && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0;
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted() && isQuantitySet
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal value = line.getGrossDiscountValue();

                    result = result.add(value);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesGrossValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            // The same filter sums gross values.
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted()
                && line.getPseudoQuantity() != null && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal grossValue = line.getGrossValue();

                    result = result.add(grossValue);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesNetDiscountValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            // The same filter sums net discount values.
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted()
                && line.getPseudoQuantity() != null
                && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal value = line.getNetDiscountValue();

                    result = result.add(value);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesNetValue(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
        boolean onlyPromotionalProducts, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
        Integer salesPromotionEntityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            // The same filter sums net values.
            boolean lineUndeleted = !line.isMasterLine() && !line.isDeleted()
                && line.getPseudoQuantity() != null
                && line.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0
                && line.getState() != EntityState.Deleted;
            boolean isLineInPromotion = line.getIsInPromotion() == 1 ? true : false;

            if (lineUndeleted && (isLineInPromotion || !onlyPromotionalProducts))
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal netValue = line.getNetValue();

                    result = result.add(netValue);
                }
            }
        }

        return result;
    }

    @Override
    protected BigDecimal getLinesPseudoquantity(BudgetType budgetType,
        BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (BasicDocumentLine line : _lines)
        {
            // Sums pseudo quantities of undeleted matching lines; null pseudo quantity is skipped.
            boolean lineUndeleted = line.isLineUndeleted();

            if (lineUndeleted)
            {
                Integer productId = line.getProductId();
                boolean dimensionMatched = isProductDimensionMatched(budgetType, budgetDimensionElementType,
                    entityElementId, productId);

                if (dimensionMatched)
                {
                    BigDecimal pseudoQuantity = line.getPseudoQuantity();

                    if (pseudoQuantity != null)
                    {
                        result = result.add(pseudoQuantity);
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected String getProductName(Integer productId)
    {
        String result = null;

        // Lines are searched first, then gift benefits by product.
        for (Iterator<BasicDocumentLine> it = _lines.iterator(); result == null && it.hasNext();)
        {
            BasicDocumentLine line = it.next();
            Integer lineProductId = line.getProductId();

            if (productId.equals(lineProductId))
            {
                result = line.getProductName();
            }
        }

        if (result == null)
        {
            for (Iterator<SalesPromotionGiftBenefit> it = _giftBenefits.iterator(); result == null
                && it.hasNext();)
            {
                SalesPromotionGiftBenefit giftBenefit = it.next();
                int entityElementId = giftBenefit.getEntityElementId();
                if (productId.equals(entityElementId))
                {
                    result = giftBenefit.getDefinition().getBenefitName();
                }
            }
        }

        return result;
    }

    @Override
    protected boolean hasSalesPromotionFreebies()
    {
        boolean result = false;

        // True when any benefit is not deleted, whatever its gift type.
        for (Iterator<SalesPromotionGiftBenefit> it = _giftBenefits.iterator(); it.hasNext() && !result;)
        {
            SalesPromotionGiftBenefit item = it.next();
            EntityState state = item.getState();

            if (state.equals(EntityState.Deleted))
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void loadAttributes()
        throws Exception
    {
        super.loadAttributes();

        // Promotion defaults are copied once after base attributes.
        if (!_didLoadSalesPromotionDefinitionAttributes)
        {
            loadSalesPromotionDefinitionDocumentDefaultValues();
        }
    }

    private boolean abandonSalesPromotion() throws Exception
    {
        // Clears definition data; a saved promotion is marked deleted and kept, an unsaved one
        // dropped.
        SalesPromotion salesPromotion = getSalesPromotion();

        if (salesPromotion != null)
        {
            _salesPromotionDefinition = null;
            _salesPromotionDefinitionId = null;
            _salesPromotionDefAvailabilityId = null;
            _salesPromotionDefAvailRuleSetId = null;
            _isDocumentClearedBeforeBackToFirstStep = true;

            EntityState state = salesPromotion.getState();
            
            if (state != EntityState.New)
            {
                salesPromotion.deleteSalesPromotion();
            }
            else
            {
                _salesPromotion = null;
            }
            
            _giftBenefits.clear();

            // Gratis lines of saved documents are marked deleted; unsaved ones are removed.
            if (!this.isNew())
            {
                for (BasicDocumentLine line : _gratises.values())
                {
                    line.setIsDeleted(true);
                    line.setState(EntityState.Deleted);
                }
            }
            else
            {
                _gratises.clear();
            }

            this.reloadAttributes();

            boolean containSdBudget = false;

            // Checks budgets until one has a promotion dimension; then budgets reload.
            for (Budget budget : this.getBudgetsList())
            {
                if (!containSdBudget)
                {
                    containSdBudget = budget.getBudgetType().isSalesPromotionDimension();
                }
                else
                {
                    break;
                }
            }

            if (containSdBudget)
            {
                this.clearBudgetData();
                this.clearProductBudgets();
                this.loadAllBudgetData();
            }

            // Standard lines lose promotion data and are repriced, then header discount and totals
            // follow.
            for (BasicDocumentLine line : _lines)
            {
                line.clearPromotion();
                line.recalculatePriceAndDiscount(true);
            }

            this.calculateDefaultHeaderDiscount();
            this.calculateValues();

            this.onPropertyChange("SalesPromotionDefinitionId", _salesPromotionDefinitionId);
            return false;
        }
        return false;
    }

    private int benefitAmountForRestrictionGroup(List<SalesPromotionGiftBenefit> giftBenefits,
            SalesPromotionBenefitRestrictionDefinition restrictionDefinition, boolean checkCanceled)
    {
        int sum = 0;

        List<Pair<Integer, Integer>> restrictionDefinitionElements = restrictionDefinition.getElementDefinition();

        SalesPromotionGiftType restrictionElementDefinitionGiftType;

        // Each element names a product and gift type; quantities are summed as truncated ints.
        // Example: 3 and 2.5 give 5.
        for (Pair<Integer, Integer> element : restrictionDefinitionElements)
        {
            if (element.first.intValue() == EntityType.Gratis.getValue())
            {
                restrictionElementDefinitionGiftType = SalesPromotionGiftType.Freebie;
            }
            else
            {
                restrictionElementDefinitionGiftType = SalesPromotionGiftType.FreeGift;
            }

            int productId = element.second.intValue();
            boolean processElement;
            int productAmount = 0;

            for (SalesPromotionGiftBenefit benefit : giftBenefits)
            {
                processElement = true;

                if (benefit.getSalesPromotionGiftType().equals(restrictionElementDefinitionGiftType))
                {
                    if (benefit.getEntityElementId() == productId)
                    {
                        if (checkCanceled)
                        {
                            if (benefit.getIsCanceled())
                            {
                                processElement = false;
                            }
                        }

                        if (processElement)
                        {
                            BigDecimal quantity;

                            if (benefit.getUserModifiedQuantity() == null)
                            {
                                quantity = benefit.getQuantity();
                            }
                            else
                            {
                                quantity = benefit.getUserModifiedQuantity();
                            }

                            if (quantity != null)
                            {
                                productAmount += quantity.intValue();
                            }
                        }
                    }
                }
            }

            sum += productAmount;
        }

        return sum;
    }

    private boolean calculateFromRule(Integer ruleId) throws Exception
    {
        // A missing rule or rule set passes.
        boolean conditionExecutionResult = true;

        if (ruleId != null)
        {
            RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleId);

            if (ruleSet != null)
            {
                conditionExecutionResult = ruleSet.evaluate(this);
            }
        }

        return conditionExecutionResult;
    }

    private void calculateSalesPromotionSettlementValues(SalesPromotion salesPromotion, List<SalesPromotionGiftBenefit> calculatedGiftBenefitCollection)
        throws Exception
    {
        BigDecimal tradeBenefitSettlementNetValue = null;
        BigDecimal tradeBenefitSettlementGrossValue = null;

        BigDecimal nonTradeBenefitSettlementNetValue = null;
        BigDecimal nonTradeBenefitSettlementGrossValue = null;

        // Deleted benefits are skipped; freebies sum into trade values, other gifts into
        // non-trade. Sums stay null until a value appears.
        for (SalesPromotionGiftBenefit salesPromotionGiftBenefit : calculatedGiftBenefitCollection)
        {
            if (salesPromotionGiftBenefit.getState() == EntityState.Deleted)
            {
                continue;
            }

            salesPromotionGiftBenefit.calculateSettlementValue();

            if (salesPromotionGiftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.Freebie)
            {
                BigDecimal netValue = salesPromotionGiftBenefit.getSettlementNetValue();
                BigDecimal grossValue = salesPromotionGiftBenefit.getSettlementGrossValue();

                if ((netValue != null))
                {
                    if (tradeBenefitSettlementNetValue == null)
                    {
                        tradeBenefitSettlementNetValue = netValue;
                    }
                    else
                    {
                        tradeBenefitSettlementNetValue = tradeBenefitSettlementNetValue.add(netValue, RoundUtils.RoundMathContext);
                    }
                }

                if (grossValue != null)
                {
                    if (tradeBenefitSettlementGrossValue == null)
                    {
                        tradeBenefitSettlementGrossValue = grossValue;
                    }
                    else
                    {
                        tradeBenefitSettlementGrossValue = tradeBenefitSettlementGrossValue.add(grossValue, RoundUtils.RoundMathContext);
                    }
                }
            }
            else
            {
                BigDecimal netValue = salesPromotionGiftBenefit.getSettlementNetValue();
                BigDecimal grossValue = salesPromotionGiftBenefit.getSettlementGrossValue();

                if (netValue != null)
                {
                    if (nonTradeBenefitSettlementNetValue == null)
                    {
                        nonTradeBenefitSettlementNetValue = netValue;
                    }
                    else
                    {
                        nonTradeBenefitSettlementNetValue = nonTradeBenefitSettlementNetValue.add(netValue, RoundUtils.RoundMathContext);
                    }
                }

                if (grossValue != null)
                {
                    if (nonTradeBenefitSettlementGrossValue == null)
                    {
                        nonTradeBenefitSettlementGrossValue = grossValue;
                    }
                    else
                    {
                        nonTradeBenefitSettlementGrossValue = nonTradeBenefitSettlementGrossValue.add(grossValue, RoundUtils.RoundMathContext);
                    }
                }
            }
        }

        salesPromotion.setTradeBenefitSettlementNetValue(tradeBenefitSettlementNetValue);
        salesPromotion.setTradeBenefitSettlementGrossValue(tradeBenefitSettlementGrossValue);

        salesPromotion.setNonTradeBenefitSettlementNetValue(nonTradeBenefitSettlementNetValue);
        salesPromotion.setNonTradeBenefitSettlementGrossValue(nonTradeBenefitSettlementGrossValue);
    }

    private boolean canEditDiscountHeaderDocumentWithPromotion()
            throws Exception
    {
        boolean parameterValue = false;

        // The parameter is read once; without a definition editing is refused.
        if (_parameterCanModifiedHeaderDiscountWithPromotion == null)
        {
            AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

            SalesPromotionDefinition salesPromotionDefinition = this.getSalesPromotion().getSalesPromotionDefinition();

            if (salesPromotionDefinition != null)
            {
                IAppParameterValue allowAppParameter = appParameterValueManager.getAppParameterValue(
                        286,
                        salesPromotionDefinition.getSalesPromotionTypeId(), this);

                if (allowAppParameter != null && allowAppParameter.hasValue())
                {
                    // -3422 refuses editing; -3423 allows decreases only.
                    parameterValue = allowAppParameter.getValueAsInt().intValue() != -3422;

                    if (parameterValue)
                    {
                        _isDiscountOnlyDown =
                            allowAppParameter.getValueAsInt().intValue() == -3423;
                    }
                }
            }
            _parameterCanModifiedHeaderDiscountWithPromotion = parameterValue;
        }
        else
        {
            parameterValue = _parameterCanModifiedHeaderDiscountWithPromotion;
        }

        return parameterValue;
    }

    private boolean canRealizeAvailabiltityCheckDocumentInCurrentCommunication()
            throws Exception
    {
        DocumentDefinitionRepository documentDefinitionRepository = this.getDocumentDefinitionRepository();
        DocumentDefinition documentDefinition = this.getDocumentDefinition();

        // Asks the repository about multiple executions.
        return documentDefinitionRepository.allowMultipleExecutionInCommunication(
                documentDefinition.getAvailabilityDocumentDefinitionId());
    }

    private boolean checkAvailabilityDocumentAddresation()
            throws Exception
    {
        boolean addressationCheckResult = false;

        Integer availabilityDocumentDefinitionId = this.getDocumentDefinition().getAvailabilityDocumentDefinitionId();

        DocumentDefinition availabilityDocumentDefinition = DocumentDefinition.find(
                availabilityDocumentDefinitionId);

        // Addressation needs the availability definition, client and action.
        if (availabilityDocumentDefinition != null)
        {
            Integer actionDefinitionAvailabilityId = availabilityDocumentDefinition.getActionDefinitionAvailabilityId();

            if ((this.getClientPartySummaryId() != null) && (actionDefinitionAvailabilityId != null))
            {
                TaskPartyList partyList = new TaskPartyList(null);
                addressationCheckResult = partyList.checkAddressation(actionDefinitionAvailabilityId,
                        this.getClientPartySummaryId());
            }
        }

        return addressationCheckResult;
    }

    private boolean checkDocument() throws Exception
    {
        // Addressation is checked only when the rule set passes.
        boolean availabilityRuleSetIdResult = this.calculateFromRule(_definitionAvailabilityRuleSetId);
        boolean addressationCheckResult = availabilityRuleSetIdResult && this.checkDocumentAddressation();

        return ((availabilityRuleSetIdResult && addressationCheckResult));
    }

    private boolean checkDocumentAddressation()
            throws Exception
    {
        boolean addressationCheckResult = false;

        if ((this.getClientPartySummaryId() != null) && (_actionDefinitionAvailabilityId != null))
        {
            // Client context passes without a lookup.
            if (!_documentInClientContext)
            {
                TaskPartyList partyList = new TaskPartyList(null);
                addressationCheckResult = partyList.checkAddressation(_actionDefinitionAvailabilityId,
                        this.getClientPartySummaryId());
            }
            else
            {
                addressationCheckResult = true;
            }
        }

        return addressationCheckResult;
    }

    private void checkPriceBenefits(List<SalesPromotionPriceBenefit> priceBenefitList) throws Exception
    {
        // Unused new benefits are removed; i-- keeps the next benefit.
        for (int i = 0; i < priceBenefitList.size(); i++)
        {
            SalesPromotionPriceBenefit benefit = priceBenefitList.get(i);
            boolean isBenefitUsed = this.isBenefitUsed(benefit);

            if (!isBenefitUsed)
            {
                if (benefit.getState() != EntityState.New)
                {
                    benefit.setState(EntityState.Deleted);
                }
                else
                {
                    priceBenefitList.remove(i);
                    i--;
                }
            }
        }
    }

    private boolean checkPromotion() throws Exception
    {

        // Requires the availability rule set, both rules and addressation.
        return (_salesPromotionDefAvailRuleSetId != null) && this.calculateFromRule(_salesPromotionDefAvailRuleSetId) &&
               this.calculateFromRule(_salesPromotionDocumentDefRuleId) ? this.checkPromotionAddressation() : false;
    }

    private boolean checkPromotionAddressation() throws Exception
    {
        boolean addressationCheckResult = false;

        // Needs action and client.
        if ((_salesPromotionDefAvailabilityId != null) && (this.getClientPartySummaryId() != null))
        {
            TaskPartyList partyList = new TaskPartyList(null);

            addressationCheckResult =
                partyList.checkAddressation(_salesPromotionDefAvailabilityId, this.getClientPartySummaryId());
        }

        return addressationCheckResult;
    }

    /**
     * This also resets _isAnyCloseToBeRealizedPromotion, the same way clearing the suggested list
     * resets its flag.
     */
    private void clearCloseToBeRealizedPromotionCollection()
    {
        _closeToBeRealizedPromotion.clear();
        _isAnyCloseToBeRealizedPromotion = false;
    }

    private void clearSuggestedPromotionCollection()
    {
        // Clears suggested rows and the flag.
        _suggestedPromotion.clear();
        _isAnySuggestedPromotion = false;
    }
    
    private void createGiftBenefitsCopy() throws Exception
    {
        Map<Integer, SalesPromotionGiftBenefit> tmpMap = new HashMap<Integer, SalesPromotionGiftBenefit>();

        boolean processElement;

        // The restriction type is read here, before the loop; it is null when no restriction is
        // stored in _invalidBenefitRestrictionDefinition.
        SalesPromotionBenefitRestrictionType restrictionType = _invalidBenefitRestrictionDefinition != null
            ? _invalidBenefitRestrictionDefinition.getSalesPromotionBenefitRestrictionType() : null;

        // Merges benefits by product into one copy entry; a different unit throws.
        for (SalesPromotionGiftBenefit benefit : _giftBenefits)
        {
            if (_invalidBenefitRestrictionDefinition != null)
            {
                processElement = false;

                List<Pair<Integer, Integer>> restrictionDefinitionElements =
                    _invalidBenefitRestrictionDefinition.getElementDefinition();
                SalesPromotionGiftType type;

                for (Pair<Integer, Integer> element : restrictionDefinitionElements)
                {
                    if (element.first.intValue() == EntityType.Gratis.getValue())
                    {
                        type = SalesPromotionGiftType.Freebie;
                    }
                    else
                    {
                        type = SalesPromotionGiftType.FreeGift;
                    }

                    int productId = element.second.intValue();

                    if (benefit.getSalesPromotionGiftType().equals(type))
                    {
                        if (benefit.getEntityElementId() == productId)
                        {
                            processElement = true;
                        }
                    }
                }
            }
            else
            {
                processElement = true;
            }

            Integer productId = benefit.getDefinition().getBenefitId();
            SalesPromotionGiftBenefit existingBenefit = tmpMap.get(productId);

            if (existingBenefit == null)
            {
                existingBenefit = new SalesPromotionGiftBenefit(benefit.getDefinition());
                existingBenefit.setIdentity(benefit.getIdentity());
                existingBenefit.setDocumentId(benefit.getDocumentId());
                existingBenefit.setQuantity(benefit.getQuantity());
                existingBenefit.setSalesPromotionConditionThresholdId(benefit.getSalesPromotionConditionThresholdId());
                existingBenefit.setSalesPromotionGiftBenefitDefinitionId(benefit.getSalesPromotionGiftBenefitDefinitionId());
                existingBenefit.setSalesPromotionGiftBenefitId(benefit.getSalesPromotionGiftBenefitId());
                existingBenefit.setSalesPromotionId(benefit.getSalesPromotionId());
                existingBenefit.setState(benefit.getState());
                existingBenefit.setSettlementBaseNetPrice(benefit.getSettlementBaseNetPrice());
                existingBenefit.setSettlementBaseGrossPrice(benefit.getSettlementBaseGrossPrice());
                existingBenefit.setUserModifiedPseudoQuantity(benefit.getUserModifiedPseudoQuantity());
                existingBenefit.setUserModifiedQuantity(benefit.getUserModifiedQuantity());
                existingBenefit.setMaxPseudoQuantity(benefit.getMaxPseudoQuantity());

                // Example: non-modifiable pseudo 2 and 3 give minimum 5.
                if (benefit.getDefinition().getAllowModification().equals(0))
                {
                    existingBenefit.setMinPseudoQuantity(benefit.getPseudoQuantity());
                }

                _giftBenefitsCopy.add(existingBenefit);
                tmpMap.put(productId, existingBenefit);
            }
            else
            {
                Integer existingUnitId = existingBenefit.getUnitId();
                Integer currentUnitId = benefit.getUnitId();

                if (Binding.objectsEqual(existingUnitId, currentUnitId) == false)
                {
                    String message = SpannableTextUtils.joinAsTextWithSeparator("\n", DIFFERENT_BENEFIT_UNIT_MESSAGE_1,
                                            DIFFERENT_BENEFIT_UNIT_MESSAGE_2, DIFFERENT_BENEFIT_UNIT_MESSAGE_3);

                    throw new LibraryException(message);
                }

                BigDecimal pseudoQuantity = existingBenefit.getPseudoQuantity();
                BigDecimal benefitPseudoQuantity = benefit.getPseudoQuantity();
                // Example: pseudo 2 plus 3 gives 5.
                BigDecimal newPseudoQuantity = pseudoQuantity.add(benefitPseudoQuantity);

                existingBenefit.setPseudoQuantity(newPseudoQuantity);

                Integer currentAllowModification = benefit.getDefinition().getAllowModification();

                // The table maps the restriction type to the first (1) or second (2) restriction kind
                switch (restrictionType == null ? 0 : $SWITCH_TABLE$mobile$touch$domain$entity$salespromotion$SalesPromotionBenefitRestrictionType()[restrictionType.ordinal()])
                {
                    case 1:
                        if (currentAllowModification.equals(1))
                        {
                            if (processElement)
                            {
                                existingBenefit.setAllowModification(1);
                            }
                        }

                        break;
                    case 2:
                        if (currentAllowModification.equals(0))
                        {
                            if (processElement)
                            {
                                existingBenefit.setAllowModification(0);
                            }
                        }

                        break;
                    default:
                        break;
                }

                BigDecimal existingMaxPseudo = existingBenefit.getMaxPseudoQuantity();
                BigDecimal currentMaxPseudo = benefit.getMaxPseudoQuantity();
                BigDecimal restrictionPseudo = existingMaxPseudo.add(currentMaxPseudo);

                existingBenefit.setMaxPseudoQuantity(restrictionPseudo);

                if (currentAllowModification.equals(0))
                {
                    BigDecimal minPseudoQuantity = benefit.getPseudoQuantity();

                    minPseudoQuantity = minPseudoQuantity.add(existingBenefit.getMinPseudoQuantity());

                    existingBenefit.setMinPseudoQuantity(minPseudoQuantity);
                }

                BigDecimal existingUserModifedPseudoQuantity;

                // A benefit without user quantity uses its pseudo quantity.
                if (existingBenefit.getUserModifiedQuantity() == null)
                {
                    existingUserModifedPseudoQuantity = pseudoQuantity;
                }
                else
                {
                    existingUserModifedPseudoQuantity = existingBenefit.getUserModifiedPseudoQuantity();
                }

                BigDecimal currentUserModifedPseudoQuantity;

                if (benefit.getUserModifiedQuantity() == null)
                {
                    currentUserModifedPseudoQuantity = benefitPseudoQuantity;
                }
                else
                {
                    currentUserModifedPseudoQuantity = benefit.getUserModifiedPseudoQuantity();
                }

                if ((existingUserModifedPseudoQuantity != null) || (currentUserModifedPseudoQuantity != null))
                {
                    if (existingUserModifedPseudoQuantity == null)
                    {
                        existingUserModifedPseudoQuantity = BigDecimal.ZERO;
                    }

                    if (currentUserModifedPseudoQuantity == null)
                    {
                        currentUserModifedPseudoQuantity = BigDecimal.ZERO;
                    }

                    BigDecimal userModifiedPseudoQuantity =
                        existingUserModifedPseudoQuantity.add(currentUserModifedPseudoQuantity);

                    existingBenefit.setUserModifiedPseudoQuantity(userModifiedPseudoQuantity);
                }
            }

            List<SalesPromotionGiftBenefit> connectionInfo = _gitfBenefitConnections.get(productId);

            if (connectionInfo == null)
            {
                connectionInfo = new ArrayList<SalesPromotionGiftBenefit>();
                _gitfBenefitConnections.put(productId, connectionInfo);
            }

            // Connections keep every benefit per product.
            connectionInfo.add(benefit);
        }
    }

    //endregion Fields

    //region Properties

    //region Events 

    public void setOnBackToStandardDocument(OnValueChanged onBackToStandardDocument)
    {
        // Sets back-to-standard callback.
        this._onBackToStandardDocument = onBackToStandardDocument;
    }

    private OnValueChanged getOnBackToStandardDocument()
    {
        return this._onBackToStandardDocument;
    }

    public void setOnCalculateSuggestedPromotion(OnCalculatePromotion onCalculateSuggestedPromotion)
    {
        this._onCalculateSuggestedPromotion = onCalculateSuggestedPromotion;
    }

    private OnCalculatePromotion getOnCalculateSuggestedPromotion()
    {
        return _onCalculateSuggestedPromotion;
    }

    public void setOnClearLine(OnClearLine onClearLine)
    {
        this._onClearLine = onClearLine;
    }

    private OnClearLine getOnClearLine()
    {
        return this._onClearLine;
    }
    //endregion Events

    //endregion Properties

    //region Private Methods

    private BasicDocumentLine createNewDocumentLine(BasicDocumentLine sourceLine) throws Exception
    {
        BasicDocumentLine newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);

        // Source values are rewritten into the new line.
        newDocumentLine.rewriteValues(sourceLine, true, false);
        newDocumentLine.setDocumentId(this.getDocumentId());
        newDocumentLine.setDocumentDefinitionId(this.getDocumentDefinitionId());

        Integer productId = sourceLine.getProductId();
        Integer salesPromotionConditionThresholdDefinitionId = sourceLine.getSalesPromotionConditionThresholdDefinitionId();

        // Add the line to one of two separate document collections
        if (salesPromotionConditionThresholdDefinitionId == null)
        {
            this._lines.add(newDocumentLine);
        }
        else
        {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
            this._gratises.put(key, newDocumentLine);
        }

        // inherit header discount percent from document header
        newDocumentLine.setHeaderDiscountPercent(this.getHeaderDiscountPercent());
        
        // Attributes are copied from the source.
        Map<Integer, AttributeValue> sourceLineAttributes = sourceLine.getAllAttributes();
        Map<Integer, AttributeValue> newLineAttributes = newDocumentLine.getAllAttributes();
        copyAttributeValues(sourceLineAttributes, newLineAttributes);
        
        newDocumentLine.loadInventoryDefaultValues();

        // Cleared id and New state mark the line new.
        newDocumentLine.setBasicDocumentLineId(null);
        newDocumentLine.setState(EntityState.New);
        newDocumentLine.setOwnerEntity(this);

        onPropertyChange("Quantity", this.getQuantity());

        return newDocumentLine;
    }

    /**
     * Gets amount of different benefit product elements in a restriction group. Function returns the amount of different
     * products in gift benefits satisfying the group restrictions. Gift type is taken from the element's EntityType.
     *
     * @param giftBenefits      Collection of gift benefits.
     * @param restriction      Definition of benefit restriction.
     * @param checkCanceled Determines if check for gift benefit cancellation should be performed.
     * @return Different product count.
     */
    private int differentBenefitAmountForRestrictionGroup(List<SalesPromotionGiftBenefit> giftBenefits, SalesPromotionBenefitRestrictionDefinition restriction,
                                                          boolean checkCanceled)
    {
        List<Integer> products = new ArrayList<Integer>();
        List<Pair<Integer, Integer>> salesPromotionBenefitRestrictionDefinitions = restriction.getElementDefinition();

        for (Pair<Integer, Integer> salesPromotionBenefitRestrictionDefinition : salesPromotionBenefitRestrictionDefinitions)
        {
            SalesPromotionGiftType type = (salesPromotionBenefitRestrictionDefinition.first.intValue() == EntityType.Gratis.getValue())
                    ? SalesPromotionGiftType.Freebie : SalesPromotionGiftType.FreeGift;
            int productId = salesPromotionBenefitRestrictionDefinition.second;

            for (SalesPromotionGiftBenefit benefit : giftBenefits)
            {
                // Counts distinct products with positive user quantity.
                if (benefit.getSalesPromotionGiftType().equals(type) && benefit.getEntityElementId() == productId &&
                        benefit.getUserModifiedPseudoQuantity().compareTo(BigDecimal.ZERO) > 0 && (!checkCanceled || !benefit.getIsCanceled()))
                {
                    if (products.contains(productId) == false)
                    {
                        products.add(productId);
                    }
                }
            }
        }

        return products.size();
    }

    /**
     * Method genrates not assigned {@link BasicDocumentLine} entities based on free gift benefit.
     *
     * @param productCatalogId Identifier of product catalog.
     * @return Generated {@link BasicDocumentLine} entities.
     * @throws Exception
     */
    private List<BasicDocumentLine> generateBasicDocumentLineForGift(Integer productCatalogId) throws Exception
    {
        List<BasicDocumentLine> list = new ArrayList<BasicDocumentLine>();
        DocumentRepository documentRepository = this.getDocumentRepository();
        BasicDocumentLine newDocumentLine;

        for (SalesPromotionGiftBenefit item : _giftBenefits)
        {
            SalesPromotionGiftType giftType = item.getSalesPromotionGiftType();

            // Only free gifts found in the catalog produce lines.
            if (giftType == SalesPromotionGiftType.FreeGift)
            {
                Integer productCatalogEntryId = documentRepository.getProductCatalogEntryId(productCatalogId, item.getEntityElementId());

                if (productCatalogEntryId != null)
                {
                    newDocumentLine = new BasicDocumentLine(this.getPriceListCollection(), this);
                    newDocumentLine.setProductId(item.getEntityElementId());
                    newDocumentLine.setProductCatalogEntryId(productCatalogEntryId);
                    newDocumentLine.loadProductCatalogEntryData();
                    newDocumentLine.setDocumentId(item.getDocumentId());
                    newDocumentLine.setGrossPrice(item.getGrossPrice());
                    newDocumentLine.setNetPrice(item.getNetPrice());
                    newDocumentLine.setUnitId(item.getUnitId());
                    newDocumentLine.setBasicDocumentLineId(null);
                    // User quantity wins over base quantity.
                    newDocumentLine.setQuantity(item.getUserModifiedQuantity() != null ? item.getUserModifiedQuantity() : item.getQuantity());
                    newDocumentLine.setState(EntityState.New);

                    list.add(newDocumentLine);
                }
            }
        }

        return list;
    }

    private void incrasePromotionalDocumentCount() throws Exception
    {
        // Adds one promotional document.
        this._promotionalDocumentCount += 1;
    }
    
    /**
     * Check if benefit is used.
     *
     * @return Return true if benefit used contains in document.
     */
    private boolean isBenefitUsed(SalesPromotionPriceBenefit value) throws Exception
    {
        boolean isBenefitUsed = false;
        
        // The header benefit or a counted line marks it used.
        if (this._headerDiscountBenefit != null && this._headerDiscountBenefit.equals(value))
        {
            isBenefitUsed = true;
        }
        
        if (isBenefitUsed == false)
        {
            Iterator<BasicDocumentLine> iterator = this._lines.iterator();
            
            while (iterator.hasNext() && isBenefitUsed == false)
            {
                BasicDocumentLine line = iterator.next();
                
                BigDecimal quantity = line.getQuantity();
                
                if (quantity == null)
                {
                    quantity = BigDecimal.ZERO;
                }
                
                boolean lineIncluded = quantity.compareTo(BigDecimal.ZERO) == 1;
                
                if (lineIncluded == true && line.isMasterLine() == false && line.getState() != EntityState.Deleted)
                {
                    SalesPromotionPriceBenefit salesPromotionPriceBenefit = line.getSalesPromotionPriceBenefit();
                    
                    if (salesPromotionPriceBenefit != null)
                    {
                        isBenefitUsed = salesPromotionPriceBenefit.equals(value);
                    }
                }
            }
        }
        
        return isBenefitUsed;
    }

    private int getLinesCount(boolean countAll, boolean withGratises) throws Exception
    {
        int linesCount = 0;
        Iterator<BasicDocumentLine> iterator;
        boolean isPriceAndQuantityMeasure = this.getDocumentDefinition().isPriceAndQuantityMeasure();
        boolean foundLineToSave = false;

        if (withGratises)
        {
            iterator = this.getAllLines().iterator();
        }
        else
        {
            iterator = this._lines.iterator();
        }
        
        // countAll false stops after the first counted line, giving 0 or 1.
        while (iterator.hasNext() && (countAll || foundLineToSave == false))
        {
            BasicDocumentLine item = iterator.next();

            if (item.hasSaveLine())
            {
                if (item.getState().equals(EntityState.Deleted) == false)
                {
                    if (isPriceAndQuantityMeasure == true)
                    {
                        BigDecimal price = item.getPrice();
                        
                        if (price != null)
                        {
                            linesCount += 1;
                            foundLineToSave = true;
                        }
                    }
                    else
                    {
                        linesCount += 1;
                        foundLineToSave = true;
                    }
                }
            }
        }

        return linesCount;
    }

    /**
     * Gets benefit value for specific gift.
     * @param budgetType		Budget type.
     * @param budgetDimension Budget dimension.
     * @param dimensionId     Dimension identifier.
     * @param giftType        Type of gift.
     * @param isNet           Determines if value should be gross or net.
     *
     * @return Sum of settlement values of matching gift benefits.
     */
    private BigDecimal getLinesGiftFreebieValue(BudgetType budgetType, BudgetDimensionElementType budgetDimension, Integer dimensionId,
                                                SalesPromotionGiftType giftType, final boolean isNet)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (SalesPromotionGiftBenefit salesPromotionGiftBenefit : _giftBenefits)
        {
            // Sums settlement values of undeleted matching benefits.
            boolean lineUndeleted = salesPromotionGiftBenefit.getState() != EntityState.Deleted;
            boolean typeValid = (giftType == salesPromotionGiftBenefit.getSalesPromotionGiftType());

            if (lineUndeleted == true && typeValid == true)
            {
                Integer productId = salesPromotionGiftBenefit.getEntityElementId();
                boolean dimensionMatched = (this.isProductDimensionMatched(budgetType, budgetDimension, dimensionId, productId));

                if (dimensionMatched == true)
                {
                    BigDecimal settledValue;
                    
                    if (isNet == true)
                    {
                        settledValue = salesPromotionGiftBenefit.getSettlementNetValue();
                    }
                    else
                    {
                        settledValue = salesPromotionGiftBenefit.getSettlementGrossValue();
                    }

                    if (settledValue != null)
                    {
                        result = result.add(settledValue);
                    }
                }
            }
        }

        return result;
    }

    private BigDecimal getLinesNonTradeBenefitSettlementValue(BudgetType budgetType, BudgetDimensionElementType budgetDimension,
                                                              Integer dimensionId)
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (_salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = _salesPromotion.getSalesPromotionDefinition();
                // Net or gross follows the definition; errors give zero.
                boolean isNetPrice = salesPromotionDefinition.getNonTradeBenefitIsNetPrice() == 1;
                result = getLinesGiftFreebieValue(budgetType, budgetDimension, dimensionId, SalesPromotionGiftType.FreeGift, isNetPrice);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
        
        return result;
    }

    private BigDecimal getLinesTradeBenefitSettlementValue(BudgetType budgetType, BudgetDimensionElementType budgetDimension,
                                                           Integer dimensionId)
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (_salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = _salesPromotion.getSalesPromotionDefinition();
                // Freebies use the trade flag.
                boolean isNetPrice = salesPromotionDefinition.getTradeBenefitIsNetPrice() == 1;
                result = getLinesGiftFreebieValue(budgetType, budgetDimension, dimensionId, SalesPromotionGiftType.Freebie, isNetPrice);
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
        
        return result;
    }

    private BigDecimal getAllPromotionalLinesPseudoquantity()
    {
        BigDecimal result = BigDecimal.ZERO;
        
        // Sums undeleted promotional line quantities.
        for (BasicDocumentLine line : this._lines)
        {
            boolean lineUndeleted = line.isLineUndeleted();
            boolean lineInPromotion = line.getIsInPromotion() == 1;
            
            if (lineUndeleted == true && lineInPromotion == true)
            {
                BigDecimal pseudoQuantity = line.getPseudoQuantity();
                result = result.add(pseudoQuantity);
            }
        }
        
        return result;
    }
    
    /**
     * Sums user modified pseudo quantity of undeleted gift benefits of given type matching the budget dimension.
     *
     * @return Summed pseudo quantity.
     */
    private BigDecimal getGiftBenefitsPseudoquantity(BudgetType budgetType, BudgetDimensionElementType budgetDimension, Integer dimensionId, final SalesPromotionGiftType  giftType)
    {
        BigDecimal result = BigDecimal.ZERO;

        for (SalesPromotionGiftBenefit giftBenefit : this._giftBenefits)
        {
            // Sums user pseudo quantities of matching benefits.
            boolean lineUndeleted = giftBenefit.getState() != EntityState.Deleted;
            boolean typeValid = (giftType == giftBenefit.getSalesPromotionGiftType());

            if (lineUndeleted == true && typeValid == true)
            {
                Integer productId = giftBenefit.getEntityElementId();
                boolean dimensionMatched = this.isProductDimensionMatched(budgetType, budgetDimension, dimensionId, productId);
                
                if (dimensionMatched == true)
                {
                    BigDecimal pseudoQuantity = giftBenefit.getUserModifiedPseudoQuantity();
                    result = result.add(pseudoQuantity);
                }
            }
        }

        return result;
    }
    
    private BigDecimal getNonTradeBenefitSettlementValue()
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (this._salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = this._salesPromotion.getSalesPromotionDefinition();
                
                BigDecimal settledValue;

                // Reads the stored non-trade sum.
                if (salesPromotionDefinition.getNonTradeBenefitIsNetPrice() == 1)
                {
                    settledValue = this._salesPromotion.getNonTradeBenefitSettlementNetValue();
                }
                else
                {
                    settledValue = this._salesPromotion.getNonTradeBenefitSettlementGrossValue();
                }

                if (settledValue != null)
                {
                    result = settledValue;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
        
        return result;
    }

    private BigDecimal getTradeBenefitSettlementValue()
    {
        BigDecimal result = BigDecimal.ZERO;

        try
        {
            if (this._salesPromotion != null)
            {
                SalesPromotionDefinition salesPromotionDefinition = this._salesPromotion.getSalesPromotionDefinition();
                
                BigDecimal settledValue;

                // Reads the stored trade sum.
                if (salesPromotionDefinition.getTradeBenefitIsNetPrice() == 1)
                {
                    settledValue = this._salesPromotion.getTradeBenefitSettlementNetValue();
                }
                else
                {
                    settledValue = this._salesPromotion.getTradeBenefitSettlementGrossValue();
                }

                if (settledValue != null)
                {
                    result = settledValue;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return result;
    }

    /**
     * Gets party role valuation for promotion. When no definition identifier is given, it is taken from the threshold
     * rule owner or from the document's sales promotion definition.
     *
     * @return Party role valuation or null when not found.
     */
    private SalesPromotionPartyRoleValuation getSalesPromotionPartyRoleValuationForPromotion(@Nullable Integer salesPromotionDefinitionId, @Nullable Integer partyRoleId,
                                                                                            Integer connectedEntityElementId, @Nullable Object ruleOwner) throws Exception
    {
        SalesPromotionPartyRoleValuation result = null;

        // A threshold owner supplies the definition id first.
        if (salesPromotionDefinitionId == null && ruleOwner instanceof SalesPromotionConditionThresholdDefinition)
        {
            SalesPromotionConditionThresholdDefinition thresholdDefinition = (SalesPromotionConditionThresholdDefinition) ruleOwner;
            SalesPromotionConditionDefinition salesPromotionConditionDefinition = thresholdDefinition.getSalesPromotionConditionDefinition();

            if (salesPromotionConditionDefinition != null)
            {
                salesPromotionDefinitionId = salesPromotionConditionDefinition.getSalesPromotionDefinitionId();
            }
        }

        if (salesPromotionDefinitionId == null && this._salesPromotionDefinition != null)
        {
            salesPromotionDefinitionId = this._salesPromotionDefinition.getSalesPromotionDefinitionId();
        }

        if (salesPromotionDefinitionId != null && partyRoleId != null)
        {
            Map<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>> salesPromotionPartyRoleValuationMap = this._partyRoleValuationForDefinitions.get(salesPromotionDefinitionId);

            // valuations are loaded once per definition and cached
            if (salesPromotionPartyRoleValuationMap == null)
            {
                SalesPromotionPartyRoleValuationRepository salesPromotionPartyRoleValuationRepository = new SalesPromotionPartyRoleValuationRepository(null);
                salesPromotionPartyRoleValuationMap = salesPromotionPartyRoleValuationRepository.findList(salesPromotionDefinitionId);
                this._partyRoleValuationForDefinitions.put(salesPromotionDefinitionId, salesPromotionPartyRoleValuationMap);
            }

            // Valuations are read by party role then element.
            if (salesPromotionPartyRoleValuationMap != null)
            {
                HashMap<Integer, SalesPromotionPartyRoleValuation> map = salesPromotionPartyRoleValuationMap.get(partyRoleId);

                if (map != null)
                {
                    result = map.get(connectedEntityElementId);
                }
            }
        }

        return result;
    }

    private SalesPromotionDefinitionRepository getSalesRepository() throws Exception
    {
        // Created once.
        if (this._salesPromotionDefRepository == null)
        {
            this._salesPromotionDefRepository = new SalesPromotionDefinitionRepository(null);
        }

        return this._salesPromotionDefRepository;
    }

    /**
     * Concatenate specific lines values (NetValueAfterDiscount, PseudoQuantity, NetValue) group by product in the form of a string with special delimiter.
     * @param selectedMode 1 - net value after discount, 2 - net value, 3 - pseudo quantity.
     * @return Specific lines concatenation.
     */
    private String getSpecificLinesConcatenation(Integer selectedMode)
    {
        StringBuilder result = new StringBuilder();
        // Hash Map with DocumentLine Product as a key and BigDecimal (concatenation value) as a value
        Map<Integer, BigDecimal> existingValues = new HashMap<Integer, BigDecimal>();
        List<BasicDocumentLine> allLines = getAllLines();
        BigDecimal valueToConacatenate = null;
        
        for (BasicDocumentLine item : allLines)
        {
            if (item.isLineUndeleted())
            {
                // Example: product 5 with 10 and 2.5 gives "5|12.5".
                Integer productId = item._productId;
                BigDecimal oldValue = existingValues.get(productId);
                
                switch (selectedMode)
                {
                    case 1:
                        valueToConacatenate = item.getNetValueAfterDiscount();
                        break;
                    case 2:
                        valueToConacatenate = item.getNetValue();
                        break;
                    case 3:
                        valueToConacatenate = item.getPseudoQuantity();
                        break;
                }
                
                existingValues.put(productId, (oldValue != null) ? (oldValue.add(valueToConacatenate)) : valueToConacatenate);
            }
        }
        
        for (Map.Entry<Integer, BigDecimal> productId : existingValues.entrySet())
        {
            if (productId.getValue() != null)
            {
                if (result.length() > 0)
                {
                    result.append("#");
                }
                
                result.append(productId.getKey());
                result.append("|");
                result.append(productId.getValue());
            }
        }
        
        return result.toString();
    }
    
    /**
     * Checks quantity correctness of undeleted document lines.
     *
     * @return True if document have inventory state errors; otherwise false.
     */
    private boolean hasInventoryStateErrors()
    {
        boolean ret = false;

        List<BasicDocumentLine> lines = this.getLines();
        Iterator<BasicDocumentLine> iterator = lines.iterator();

        Boolean allowProductMultiplication = this.getDocumentDefinition().allowProductMultiplication();
        boolean isInventoryMulitpilicationEnabled;

        DocumentDetailLevel inventoryDetailLevel = this.getInventoryDetailLevel();

        // Serial, batch and instance levels enable inventory multiplication.
        if (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch
                || inventoryDetailLevel == DocumentDetailLevel.ProductInstance)
        {
            isInventoryMulitpilicationEnabled = true;
        }
        else
        {
            isInventoryMulitpilicationEnabled = false;
        }

        while (iterator.hasNext() && ret == false)
        {
            BasicDocumentLine line = iterator.next();

            // Lines checked depend on master flag and multiplication settings.
            if (   (line.isMasterLine() && isInventoryMulitpilicationEnabled == false)
                || (line.isMasterLine() == false && isInventoryMulitpilicationEnabled == true )
                ||  allowProductMultiplication == false)
            {
                if(!line.isDeleted())
                {
                    boolean check = line.isQuantityCorrect();
    
                    if (!check)
                    {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }
    
    private boolean isDescriptiveConditionMultiplicityChanged() throws Exception
    {              
        boolean isChanged = false;
        
        // Example: 2 versus 2.0 is unchanged.
        BigDecimal current = this._descriptiveConditionMultiplicity;
        this.updateDescriptiveConditionMultiplicity();

        if (current != null || this._descriptiveConditionMultiplicity != null)
        {
            if (current != null && this._descriptiveConditionMultiplicity != null)
            {
                isChanged = current.compareTo(this._descriptiveConditionMultiplicity) != 0;
            }
            else
            {
                isChanged = true;
            }
        }
        
        return isChanged;
    }
    
 
    /**
     * Checks the correctness of associated supplier.
     *
     * @return True if associated supplier is correct; otherwise false.
     * @throws Exception
     */
    private boolean isSetValidSupplier(int salesPromotionDefinitionId) throws Exception
    {
        // The supplier must be listed for the promotion.
        if (loadAvailableSupplier(salesPromotionDefinitionId).contains(this.getSupplierPartySummaryId()))
        {
            return true;
        }
        
        return false;
    }
   
    /**
     * Check if sales promotion definition id is available for combination in document.
     *
     * @param salesPromotionDefinitionId definition.
     * @return Return true if sales promotion definition id is for combination in document.
     */
    private boolean isValidSalesPromotion(int salesPromotionDefinitionId) throws Exception {
        List<Integer> salesPromotionDefinitionIdCollection = this.loadAvailableSalesPromotion();

        // Checks the available promotion list.
        return salesPromotionDefinitionIdCollection.contains(salesPromotionDefinitionId);
    }

    /**
     * Gets identifiers of sales promotion definitions available for the document.
     *
     * @return Sales promotion definition identifiers.
     */
    private List<Integer> loadAvailableSalesPromotion() throws Exception
    {
        List<Integer> result = new ArrayList<Integer>();
        DataRowCollection dataRows = this.loadAvailableSalesPromotionRowCollection();
        // Reads each row's definition id.
        int salesPromotionDefinitionIdIdx = dataRows.getColumnIndex("SalesPromotionDefinitionId");
        List<DataRow> dataRowCollection = dataRows.getRealCollection();

        for (DataRow row : dataRowCollection)
        {
            Integer salesPromotionDefinitionId = row.getValueAsInt(salesPromotionDefinitionIdIdx);
            result.add(salesPromotionDefinitionId);
        }

        return result;
    }

    //endregion Private Methods

    private List<Integer> loadAvailableSupplier(int salesPromotionDefinitionId) throws Exception
    {
        List<Integer> result = new ArrayList<Integer>();

        PartyDocumentRoleRepository partyDocumentRoleRepository =
                (PartyDocumentRoleRepository) RepositoryFactory.getInstance().getDataRepository(Repository.PartyDocumentRole.getValue());

        RequestContext requestContext = new RequestContext(0, null);
        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.BasicDocument.getEntity(), "SalesPromotionDefinitionId", salesPromotionDefinitionId);
        entityData.addEntityElement(this);
        // Queries suppliers for role type 3.
        entityData.setValue(EntityType.DocumentRoleType.getEntity(), "DocumentRoleTypeId", Integer.valueOf(3));
        entityData.setValue(EntityType.Document.getEntity(), "DocumentDefinitionId", this.getDocumentDefinitionId());

        Data data = (Data) partyDocumentRoleRepository.getData(new ClientRequestInfo(Repository.PartyDocumentRole.getValue(), requestContext), entityData);
        DataTable dataTable = data.getData();
        DataRowCollection dataRows = dataTable.getRows();

        int partyRoleIdIdx = dataRows.getColumnIndex("PartyRoleId");
                
        List<DataRow> dataRowCollection = dataRows.getRealCollection();

        for (DataRow row : dataRowCollection)
        {
            Integer partyRoleId = row.getValueAsInt(partyRoleIdIdx);
            result.add(partyRoleId);
        }

        return result;
    }

    /* Loads the max header discount of the sales promotion for a document that is not new. */
    private void loadMaxHeaderDiscount() throws Exception
    {
        // Loads only for saved documents without benefit.
        if (!isNew() && _headerDiscountBenefit == null)
        {
            SalesPromotion salesPromotion = getSalesPromotion();

            if (salesPromotion !=null)
            {
                _headerDiscountBenefit = salesPromotion.getMaxHeaderDiscount();
            }
        }
    }

    private void loadSalesPromotionDefinitionDocumentDefaultValues() throws Exception
    {
        if (getClientPartyRoleId() != null && !_didLoadSalesPromotionDefinitionAttributes)
        {
            SalesPromotionDefinition salesPromotionDefinition = getSalesPromotionDefinition();

            if (_synchronizeAttributes && salesPromotionDefinition != null)
            {
                Map<Integer, AttributeValue> documentAttributes = getAllAttributes();
                Map<Integer, AttributeValue> salesPromotionDefinitionAttributes = salesPromotionDefinition.getAllAttributes();

                try
                {
                    // Set before copying, reset if copying throws.
                    _didLoadSalesPromotionDefinitionAttributes = true;

                    AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

                    attributeSupportBaseRepository.useAsDefaultValues(documentAttributes, salesPromotionDefinitionAttributes, true, isNew());
                }
                catch (Exception e)
                {
                    _didLoadSalesPromotionDefinitionAttributes = false;

                    throw e;
                }
            }
        }
    }

    private void realizeSalesPromotion(SalesPromotion salesPromotion, boolean onlyForOrderedProducts) throws Exception
    {
        // Calculates, merges, notifies, settles, totals.
        List<SalesPromotionGiftBenefit> calculatedGiftBenefitCollection =
                salesPromotion.calculateBenefits(getProductCatalogId(), onlyForOrderedProducts);

        boolean isChanged = updateGiftBenefitCollections(calculatedGiftBenefitCollection);

        if (isChanged)
        {
            if (_onGiftBenefitsChanged != null)
            {
                _onGiftBenefitsChanged.changed();
            }
            else
            {
                _reportChangeIfSetOnGiftBenefitsChanged = true;
            }
        }

        calculateSalesPromotionSettlementValues(salesPromotion, calculatedGiftBenefitCollection);

        calculateValues();
    }

    private boolean updateGiftBenefitCollections(List<SalesPromotionGiftBenefit> calculatedGiftBenefitCollection) throws Exception
    {
        boolean isChanged = _giftBenefits.retainAll(calculatedGiftBenefitCollection); //keep in _giftBenefits only the items that are also in calculatedGiftBenefitCollection
        
        for (SalesPromotionGiftBenefit item : calculatedGiftBenefitCollection)
        {
            if (!_giftBenefits.contains(item)) //item is a new gift benefit
            {
                isChanged |= _giftBenefits.add(item);

                loadBudgetsForProduct(item.getEntityElementId(), item.getSalesPromotionGiftType());
            }
            else //get the SalesPromotionGiftBenefit item that's already in the collection
            {
                int index = _giftBenefits.indexOf(item); //item gets from SalesPromotionGiftBenefit.equals() method

                SalesPromotionGiftBenefit oldItem = _giftBenefits.get(index);

                // Saved deleted items stay beside replacements.
                if (!oldItem.getState().equals(EntityState.Deleted) || oldItem.getSalesPromotionGiftBenefitId() == 0)
                {
                    _giftBenefits.remove(index); //remove old item and add the recalculated one

                    //store new SalesPromotionGiftBenefit in relation to gift BasicDocumentLine
                    Pair<Integer, Integer> key = new Pair<Integer, Integer>(oldItem.getSalesPromotionConditionThresholdDefinitionId(),
                            oldItem.getEntityElementId());

                    BasicDocumentLine line = _gratises.get(key);

                    if (line != null)
                    {
                        line.setSalesPromotionGiftBenefit(item);
                    }
                }

                // When updating the list we want to retain the same position of the collection

                _giftBenefits.add(index, item);

                loadBudgetsForProduct(item.getEntityElementId(), item.getSalesPromotionGiftType());

                BigDecimal newQuantity = item.getPseudoQuantity();

                // Example: pseudo 2 to 3 is changed.
                isChanged |= (newQuantity.compareTo(oldItem.getPseudoQuantity()) != 0) || item.getState().equals(EntityState.Changed);
            }
        }

        if (isChanged)
        {
            //remove BasicDocumentLine with missing or deleted SalesPromotionGiftBenefit or with user modified quantity equal to zero
            List<Pair<Integer, Integer>> toDelete = new ArrayList<Pair<Integer, Integer>>();

            for (Map.Entry<Pair<Integer, Integer>, BasicDocumentLine> item : _gratises.entrySet())
            {
                BasicDocumentLine gratis = item.getValue();
                SalesPromotionGiftBenefit giftBenefit = gratis.getSalesPromotionGiftBenefit();

                if (giftBenefit == null ||
                        giftBenefit.getState().equals(EntityState.Deleted) ||
                        !_giftBenefits.contains(giftBenefit) ||
                        (giftBenefit.getUserModifiedQuantity() != null && giftBenefit.getUserModifiedQuantity().compareTo(BigDecimal.ZERO) == 0))
                {
                    if (gratis.getState().equals(EntityState.New))
                    {
                        toDelete.add(item.getKey()); //only new lines are removed from the map
                    }
                    gratis.setState(EntityState.Deleted); //BasicDocumentLine state must be deleted
                    gratis.setSalesPromotionGiftBenefit(null);
                }
            }

            for (Pair<Integer, Integer> key : toDelete)
            {
                _gratises.remove(key);
            }
        }

        // Restore user modifications in Gifts
        if (isChanged && _userModifiedGrantedBenefitsQuantities != null)
        {
            for (SalesPromotionGiftBenefit item : _giftBenefits)
            {
                Integer salesPromotionGiftBenefitDefinitionId = item.getSalesPromotionGiftBenefitDefinitionId();

                // Restores user quantities by definition.
                if (_userModifiedGrantedBenefitsQuantities.containsKey(salesPromotionGiftBenefitDefinitionId))
                {
                    BigDecimal userModifiedQuantity = _userModifiedGrantedBenefitsQuantities.get(salesPromotionGiftBenefitDefinitionId);
                    item.setUserModifiedQuantity(userModifiedQuantity);
                }
            }
        }

        return isChanged;
    }

    private void setAvailableUnitMarkerDefinitionIdInRelatedDoc()
    {
        // Requires a related document.
        Integer availableUnitMarkerDefinitionId = getDocumentDefinition().getAvailableUnitMarkerDefinitionId();

        DocumentDefinition relatedDocumentDefinition = _relatedAvailabilityCheckDocument.getDocumentDefinition();
        relatedDocumentDefinition.setAvailableUnitMarkerDefinitionId(availableUnitMarkerDefinitionId);
    }

    private void setRelatedAvailabilityDocumentId() throws Exception
    {
        // Writes the related id.
        if (_relatedAvailabilityCheckDocument != null)
        {
            Integer relatedAvailabilityDocumentId = _relatedAvailabilityCheckDocument.getDocumentId();

            super.setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId);
        }
    }

    private int modifyDataSourceForLine(List<BasicDocumentLine> lines, int i, BasicDocumentLine item) throws Exception
    {
        BigDecimal pseudoQuantityUsedInPromotion = item.getPseudoQuantityUsedInPromotion();

        if (pseudoQuantityUsedInPromotion != null)
        {
            _sourceDocument.setSelectedLine(item);

            BasicDocumentLineEx selectedLine = _sourceDocument.getSelectedLine();

            BigDecimal pseudoQuantity = item.getPseudoQuantity();

            // Example: pseudo 10 used 4 leaves 6.
            BigDecimal remainingAmount = (pseudoQuantity != null) ? pseudoQuantity.subtract(pseudoQuantityUsedInPromotion) : BigDecimal.ZERO;

            if (remainingAmount.compareTo(BigDecimal.ZERO) == 0)
            {
                lines.remove(i); //hide current BasicDocumentLine from this collection

                i--; //without this counter the next BasicDocumentLine will 'skip' one loop evaluation

                //clear usages
                OnClearLine onClearLine = _sourceDocument.getOnClearLine();

                if (onClearLine != null)
                {
                    onClearLine.cleareBasicDocumentLine(item);
                }
            }
            else //still something to order - change values of the source DocumentLine
            {
                selectedLine.setPseudoQuantity(remainingAmount);

                Integer unitId = selectedLine.getUnitId();
                BigDecimal quantity = selectedLine.getQuantity(unitId);

                double doubleValue = (quantity != null) ? quantity.doubleValue() : 0.0;

                // Fractional quantity switches to multiplier-one unit.
                if (doubleValue != Math.ceil(doubleValue)) //not consolidated
                {
                    selectedLine.setUnitWithMultiplyOne(); //set unit

                    selectedLine.setPseudoQuantity(remainingAmount); //setter must be invoked after setUnitWithMultiplyOne() method
                }

                OnValueChanged onModifyQuantity = selectedLine.getOnModifyQuantity();

                if (onModifyQuantity != null)
                {
                    onModifyQuantity.changed();
                }

                // reapply the current quantity
                selectedLine.setQuantity(selectedLine.getQuantity());

                selectedLine.persist();
            }
        }

        return i;
    }

    private void setPositionDiscountFromConsumerPromotion(BasicDocumentLine newDocumentLine) throws Exception
    {
        // Applies stored product discounts.
        if (_defaultDiscountForProductInObjectCategory != null)
        {
            BigDecimal discount = _defaultDiscountForProductInObjectCategory.get(newDocumentLine.getProductId().intValue());

            if (discount != null)
            {
                newDocumentLine.setDiscountPercent(discount);
            }
        }
    }

    private void updateDescriptiveConditionMultiplicity() throws Exception
    {
        Integer descriptiveConditionMultiplicityAttributeIdAppParameterValue =
                getDescriptiveConditionMultiplicityAttributeIdAppParameterValue();

        Integer descriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue =
                getDescriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue();

        if (descriptiveConditionMultiplicityAttributeIdAppParameterValue != null &&
                descriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue != null)
        {
            AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

            Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = getOneOfManyAttributes();

            AttributeOneOfManyValue attributeOneOfManyValue = oneOfManyAttributes.get(descriptiveConditionMultiplicityAttributeIdAppParameterValue);
            Integer value = attributeOneOfManyValue.getValue();

            String descriptiveConditionMultiplicity = (String)
                    attributeSupportBaseRepository.findAttributeValue(descriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue,
                            EntityType.AttributeEntry.getValue(), value);

            // Example: "2.5" gives 2.5.
            _descriptiveConditionMultiplicity = (descriptiveConditionMultiplicity != null) ? new BigDecimal(descriptiveConditionMultiplicity) : null;
        }
    }

    private void loadBudgetsForGiftBenefits() throws Exception
    {
        Map<SalesPromotionGiftType, List<Integer>> benefits = new HashMap<SalesPromotionGiftType, List<Integer>>(2);

        // Groups distinct products by gift type.
        for (SalesPromotionGiftBenefit giftBenefit : _giftBenefits)
        {
            if (giftBenefit.getState() != EntityState.Deleted)
            {
                Integer productId = giftBenefit.getEntityElementId();

                SalesPromotionGiftType salesPromotionGiftType = giftBenefit.getSalesPromotionGiftType();

                List<Integer> list = benefits.get(salesPromotionGiftType);

                if (list == null)
                {
                    list = new ArrayList<Integer>();
                    benefits.put(salesPromotionGiftType, list);
                }

                if (!list.contains(productId))
                {
                    list.add(productId);
                }
            }
        }

        Set<Map.Entry<SalesPromotionGiftType, List<Integer>>> entrySet = benefits.entrySet();

        for (Map.Entry<SalesPromotionGiftType, List<Integer>> item : entrySet)
        {
            SalesPromotionGiftType giftType = item.getKey();
            List<Integer> productIdsCollection = item.getValue();

            for (Integer productId : productIdsCollection)
            {
                loadBudgetsForProduct(productId, giftType);
            }
        }
    }

    private void reloadBudgetsForProducts() throws Exception
    {
        // Clears then reloads budgets.
        clearProductBudgets();
        loadBudgetsForProducts();
    }

    private void reloadSalesPromotionDefinitionDocumentDefaultValues() throws Exception
    {
        // Forces defaults to copy again.
        setSynchronizeAttributes(true);
        _didLoadSalesPromotionDefinitionAttributes = false;

        loadSalesPromotionDefinitionDocumentDefaultValues();
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        // The erased cast lets checked exceptions pass unwrapped.
        throw (T) thrown;
    }

    /**
     * Forwarders let static bodies call base methods.
     */
    private void super$afterCreation() throws Exception
    {
        super.afterCreation();
    }

    private void super$setNetValue(BigDecimal p0) throws Exception
    {
        super.setNetValue(p0);
    }

    private void super$setGrossValue(BigDecimal p0) throws Exception
    {
        super.setGrossValue(p0);
    }

    private void super$setNetValueAfterDiscount(BigDecimal p0) throws Exception
    {
        super.setNetValueAfterDiscount(p0);
    }

    private void super$setGrossValueAfterDiscount(BigDecimal p0) throws Exception
    {
        super.setGrossValueAfterDiscount(p0);
    }

    private void super$setNetDiscountValue(BigDecimal p0) throws Exception
    {
        super.setNetDiscountValue(p0);
    }

    private void super$setGrossDiscountValue(BigDecimal p0) throws Exception
    {
        super.setGrossDiscountValue(p0);
    }

    private void super$setNetPromotionDiscountValue(BigDecimal p0) throws Exception
    {
        super.setNetPromotionDiscountValue(p0);
    }

    private void super$setGrossPromotionDiscountValue(BigDecimal p0) throws Exception
    {
        super.setGrossPromotionDiscountValue(p0);
    }

    private void super$setTax(BigDecimal p0) throws Exception
    {
        super.setTax(p0);
    }

    private void super$deleteDocument() throws Exception
    {
        super.deleteDocument();
    }

    private void super$determineProductScope() throws Exception
    {
        super.determineProductScope();
    }

    private void super$setRelatedAvailabilityDocumentId(Integer p0) throws Exception
    {
        super.setRelatedAvailabilityDocumentId(p0);
    }

    private void super$loadOtherBudgetData() throws Exception
    {
        super.loadOtherBudgetData();
    }

    private void super$persist() throws Exception
    {
        super.persist();
    }
}
