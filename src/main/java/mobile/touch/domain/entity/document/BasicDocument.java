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

/**
 * Document with lines and sales promotion state. It is Cloneable and supports dynamic entity
 * attributes.
 */
public class BasicDocument
    extends Document
    implements Cloneable, IDynamicEntitySupport
{
    /**
     * The three int codes below must stay distinct from each other.
     */
    public static final int NET_VALUES_AFTER_DISCOUNT = 1;

    public static final int NET_VALUES = 2;

    public static final int PSEUDO_QUANTITY = 3;

    private List<BasicDocumentLine> _allLines;

    private boolean _reportChangeIfSetOnGiftBenefitsChanged;

    private BasicDocument _sourceDocument;

    /**
     * Keyed by a Pair of two Integers. Pair compares both members, so a second line put under the
     * same pair of values replaces the first one.
     */
    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<>();

    private boolean _isBasicDocumentView;

    private boolean _shoppingCartApplied;

    private boolean _isAnyCloseToBeRealizedPromotion;

    private boolean _isAnySuggestedPromotion;

    private boolean _processingSuggestedPromotionRealization;

    /**
     * A separate final list from _giftBenefits. Changes to one list do not show up in the other.
     */
    private final List<SalesPromotionGiftBenefit> _giftBenefitsCopy = new ArrayList<>();

    private boolean _wasOnSecondStep;

    private SalesPromotion _salesPromotionToDelete;

    /**
     * Starts at -1 instead of the int default 0, so it holds a value before the parameter is
     * stored.
     */
    private int _parameterCanModifiedHeaderDiscountWasRead = -1;

    /**
     * Boxed, so it is null until assigned. Unboxing it while still null throws
     * NullPointerException.
     */
    private Boolean _parameterCanModifiedHeaderDiscountWithPromotion;

    private boolean _didLoadSalesPromotionDefinitionAttributes;

    /**
     * Declared as HashMap but created as LinkedHashMap, so iteration follows insertion order.
     * Assigning a plain HashMap here later would silently drop that ordering.
     */
    private HashMap<Integer, List<Integer>> _productFromPromotion = new LinkedHashMap<>();

    /**
     * Starts as true, so refreshing happens until the flag is cleared.
     */
    private boolean _refreshProductsForSetPromotion = true;

    /**
     * Boxed and null until assigned, so it can be told apart from an explicit false.
     */
    private Boolean _documentInClientContext;

    /**
     * Three nested levels of Integer keys lead to a valuation. Every intermediate map has to exist
     * before an entry can be put at the innermost level.
     */
    private Map<Integer, Map<Integer, HashMap<Integer, SalesPromotionPartyRoleValuation>>> _partyRoleValuationForDefinitions = new HashMap<>();

    /**
     * Boxed and null until assigned. Callers must handle the null before unboxing.
     */
    private Boolean _autoSortAddedPosition;

    /**
     * Boxed and null until assigned. Callers must handle the null before unboxing.
     */
    private Boolean _shouldValidatePromotions;

    private int _promotionalDocumentCount;

    private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;

    /**
     * Rows are untyped Object arrays. Readers must cast every element to the type it was stored
     * with.
     */
    private final List<Object[]> _suggestedPromotion = new ArrayList<>();

    /**
     * Untyped Object array rows, same as _suggestedPromotion.
     */
    private final List<Object[]> _closeToBeRealizedPromotion = new ArrayList<>();

    private boolean _isClearing;

    private boolean _needRecalculatePrice;

    private boolean _isDiscountOnlyDown;

    private boolean _finalizingShoppingCart;

    private boolean _wasSalesPromotionRestrictionDialogOpened;

    private final Map<Integer, List<SalesPromotionGiftBenefit>> _gitfBenefitConnections = new HashMap<>();

    private List<Integer> _possibleSalesPromotionProductsIds;

    private boolean _supplierIsRequired;

    private boolean _supplierIsRequiredForStep;

    private boolean _supplierReadOnly;

    // wartość okreslającą czy z ustawienia parametru wynika czy przy dodaniu pozycji powinniśmy sortować ich kolejność.
    private Integer _basicDocumentAddingPositionsAppParameterValue;

    private boolean _wrongSupplier;

    // komunikat, który zostanie wyświetlony o niepasującej promocji
    private String _notAvailableSalesPromotionMsg;

    // Flaga zaznaczająca, że atrybuty się zmieniły i należy je zsynhronizować
    private boolean _synchronizeAttributes;

    // Flaga to true, jeżeli wszystkie "standardowe" pozycje zostały wykorzystane w promocjonalnym dokumencie
    private boolean _allProductsUsedInPromotionalDocument;

    private BasicDocument _createdPromotionalDocument;

    private Integer _relatedCommunicationTaskId;

    private boolean _isDocumentClearedBeforeBackToFirstStep;

    private SalesPromotionDefinitionRepository _salesPromotionDefRepository;

    /**
     * Package-private, unlike the other fields, so classes in the same package can reach it.
     */
    SalesPromotionPriceBenefit _headerDiscountBenefit;

    /**
     * Final, so the list reference never changes and holders of it always see the current lines.
     */
    private final List<BasicDocumentLine> _lines = new ArrayList<>();

    private boolean _salesPromotionContext;

    private boolean _interim;

    private Integer _documentInterimId;

    private SalesPromotionDefinition _salesPromotionDefinition;

    /**
     * Attribute name used as a lookup key. Renaming it breaks any matching by that name.
     */
    private static final String IGNORE_TYPE_AVAILABILITY = "IgnoreTypeAvailability";

    private Integer _definitionAvailabilityRuleSetId;

    private Integer _actionDefinitionAvailabilityId;

    private Integer _salesPromotionDefinitionId;

    private Integer _salesPromotionDocumentDefRuleId;

    private Integer _salesPromotionDefAvailabilityId;

    private Integer _salesPromotionDefAvailRuleSetId;

    /**
     * Attribute name used as a lookup key.
     */
    private static final String IS_CURRENT = "IsCurrent";

    private SalesPromotion _salesPromotion;

    /**
     * Attribute name used as a lookup key.
     */
    private static final String CLIENT_PARTY_SUMMARY_ID = "ClientPartySummaryId";

    private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<>();

    /**
     * Boxed constant 1.
     */
    private static final Integer IS_BASIC_DOCUMENT = 1;

    // message when product set promotion is added to the basic document
    private static final String IS_PRODUCTSET_MESSAGE;

    private static final String MAXIMUM_DISCOUNT_ERROR_MESSAGE;

    private static final String NOT_AVAILABLE_SALES_PROMOTION_MSG;

    private static final Pattern PROMOTION_NAME_COMPILE_PATTERN;

    private static final String SALES_PROMOTION_DEFINITION_REALIZATION_ERROR_MESSAGE;

    private Map<Integer, BigDecimal> _userModifiedGrantedBenefitsQuantities = new HashMap<>();

    private OnApplyShoppingCart _onApplyShoppingCart;

    // Referencja na obecnie zaznaczoną linie dokumentu
    private BasicDocumentLineEx _selectedLine;

    private OnCalculatePromotion _onCalculateSuggestedPromotion;

    private Integer _invalidBenefitRestrictionCount;

    private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;

    static {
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
        // Matches the #PromotionName# placeholder of IS_PRODUCTSET_MESSAGE as plain text, because
        // LITERAL disables all regex metacharacters in the pattern.
        PROMOTION_NAME_COMPILE_PATTERN = Pattern.compile(
                "#PromotionName#", Pattern.LITERAL );
        SALES_PROMOTION_DEFINITION_REALIZATION_ERROR_MESSAGE = Dictionary.getInstance().translate(
            "16df5ea0-a939-4457-a255-9b7da11ff472",
            "Wybrana akcja promocyjna jest niedostępna w tym kontekście.",
            ContextType.UserMessage );
        // Same approach for the #SalesPromotionName# placeholder in
        // NOT_AVAILABLE_SALES_PROMOTION_MSG. The placeholder text has to stay identical in the
        // message and in the pattern.
        SALES_PROMOTION_NAME_COMPILE = Pattern.compile(
                "#SalesPromotionName#", Pattern.LITERAL );
    }

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_10 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_11 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_12 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_13 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_14 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_15 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_16 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_17 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_18 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_19 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_20 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_21 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_22 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_23 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_24 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_25 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_26 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_5 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_6 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_7 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_8 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_9 = null;

    private OnApplySalesPromotion _applySalesPromotion;
    /**
     * Public and assigned in the static block, so other classes can read the translated text.
     */
    public static final String NOT_AVAILABLE_SUPPLIER_MSG;
    /**
     * The anonymous listener holds a reference to this document. Firing it recalculates the values
     * of this instance.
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
     * Forwards every hand added line to addNewLine of this document, so those lines go through the
     * same path as other added lines.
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
     * Not initialised, so it is null until a map is assigned.
     */
    private Map<Integer, Tax> _taxCache;
    /**
     * Defaults to true until it is switched off.
     */
    private boolean _showModifiedMessage = true;
    private static final Entity ENTITY;
    private static final Pattern SALES_PROMOTION_NAME_COMPILE;
}
