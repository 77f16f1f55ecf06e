/*
 * Models one object, such as a product or an attribute entry, attached to a consumer promotion or
 * a promotion definition. It holds the object's price, its quantity in two forms (_quantity and
 * _pseudoQuantity), its unit, cost and settled amounts, and exposes UI behaviours, validation and
 * budget fact data. Constructors resolve the object category, its configuration for the promotion
 * type and the product's units, and can look up a base price from a price list. Setters then chain
 * through calculateQuantity or calculatePseudoQuantity, calculatePrice and calculateCost, so unit,
 * quantity, price and cost stay consistent. Budget fact methods forward to the owning
 * ConsumerPromotion. remove and the budget hooks run through TouchEntityElementAspect hooks and
 * EntityOperationManager.around, which decides whether the method body runs.
 */
package mobile.touch.domain.entity.consumerpromotion;

import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.Application;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Most IBudgetFactSupport methods read the _consumerPromotion field directly rather than calling
 * getConsumerPromotion. That field must therefore be set first, by the first constructor, by
 * setConsumerPromotion or by an earlier getConsumerPromotion call. The second constructor never
 * sets it.
 */
public class ConsumerPromotionObject extends AttributeSupportBaseEntityElement implements IBudgetFactSupport
{

    public enum ObjectFeature
    {
        Quantity,
        Cost,
    }

    /**
     * User-facing texts are resolved once in the static initializer through Dictionary.translate.
     * Each call passes a key, the Polish fallback literal and a context type. These texts feed
     * validateObjectSettlement and validateQuantityObjectSettlement.
     */
    protected static final String DifferenceText;
    protected static final String NoText;
    protected static final String OkText;
    protected static final String SaveQuestionText;
    protected static final String SettlementValueLockText;
    protected static final String SettlementValueWarningText;
    protected static final String QuantitySettlementValueLockText;
    protected static final String QuantitySettlementValueWarningText;
    protected static final String YesText;

    /**
     * Validation messages passed to EntityValidationHelper from getValidateInfo.
     * BaseUnitRequirementErrorMessage is instead thrown by setBaseUnit when a product has no base
     * unit.
     */
    private static final String BaseUnitRequirementErrorMessage;
    private static final String BelowMinPriceErrorMessage;
    private static final String ExceedMaxPriceErrorMessage;
    private static final String ObjectRequiredErrorMessage;
    private static final String PriceRangeErrorMessage;
    private static final String PriceRequirementErrorMessage;
    private static final String QuantityMinValueErrorMessage;
    private static final String QuantityRequirementErrorMessage;
    private static final String UnitIdRequirementErrorMessage;

    /**
     * Texts for the delete dialog, chosen by getUIInfoText, getUIInfoTitle and
     * getUIActionButtonText according to the settled quantity and the settlement validation mode.
     */
    private static final String WarningMessage;
    private static final String ErrorMessage;
    private static final String QuestionMessage;
    private static final String TitleMessage;
    private static final String DeleteMessage;

    /**
     * Entity description shared by every instance. It is passed to the base constructor and used
     * by find to locate stored elements.
     */
    private static final Entity _entity;

    /**
     * Static parts describing the execution of each wrapped method. The wrappers turn them into
     * runtime join points through Factory.makeJP and hand them to the aspect hooks, so the hooks
     * see the method name.
     */
    private static final JoinPoint.EnclosingStaticPart loadBudgetDataJoinPoint;
    private static final JoinPoint.EnclosingStaticPart loadBudgetTypeDataJoinPoint;
    private static final JoinPoint.EnclosingStaticPart loadOtherBudgetDataJoinPoint;
    private static final JoinPoint.EnclosingStaticPart lockBudgetAttributesJoinPoint;
    private static final JoinPoint.EnclosingStaticPart reloadBudgetBeforePersistJoinPoint;
    private static final JoinPoint.EnclosingStaticPart removeJoinPoint;

    /**
     * Field identifier that modifyField recognises; any other identifier passed to modifyField is
     * ignored.
     */
    public static final int Price = 1378;

    /**
     * The nullable Boolean caches here and below (_priceRequired, _supportsQuantities,
     * _supportsValues) mean "not yet read" while null. Each is filled from the type category on
     * first use and then kept; no method in this class resets them.
     */
    private Boolean _allowPriceInDefinition;
    /**
     * Base price found by findPrice in the price list. While it is null, calculatePrice only
     * recomputes the cost and leaves the price alone.
     */
    private Price _basePrice;
    /**
     * Unit flagged as base among _productUnits, set by setBaseUnit. calculatePrice converts the
     * base price from this unit into the selected unit.
     */
    private ProductUnit _baseProductUnit;
    private List<Object> _consumerPromotionActivityIdList;
    private ConsumerPromotionDefinition _consumerPromotionDefinition;
    private List<Behavior> _costBehaviorSet;
    /**
     * Category id used for the last type category lookup, recorded by
     * getConsumerPromotionTypeObjectCategory.
     */
    private Integer _lastConsumerPromotionObjectCategoryId;
    /**
     * Behaviour lists are created once and kept. Their values are recomputed on every getBehaviors
     * call, so callers holding the list see the current state.
     */
    private List<Behavior> _newObjectBehaviorsSet;
    private List<Behavior> _newPriceBehaviorsSet;
    private Integer _objectIconId;
    private PriceListRepository _priceListRepository;
    private Boolean _priceRequired;
    /**
     * Units of the product keyed by unit id. They are loaded only when the object entity is a
     * Product, so for other objects the map stays null.
     */
    private Map<Integer, ProductUnit> _productUnits;
    /**
     * Quantity expressed in the selected unit, derived from _pseudoQuantity by calculateQuantity.
     * The constructors take only the pseudo quantity; setQuantity goes the other way and
     * recomputes the pseudo quantity.
     */
    private BigDecimal _quantity;
    /**
     * Cached quantity settlement validation mode read by getSettlementValidationMethod. The setter
     * can replace it.
     */
    private ConsumerPromotionDocumentVerificationMode _settlementValidationMethod;
    private List<Behavior> _supportQuantitiesBehaviorSet;
    private List<Behavior> _supportUnitsBehaviorSet;
    private Boolean _supportsQuantities;
    private Boolean _supportsValues;
    /**
     * Defaults to true, so getUIShowDeleteQuestion returns 1 unless a caller turns it off.
     */
    private boolean _showDeleteQuestion = true;

    private Integer _consumerPromotionObjectId;
    private Integer _entityId;
    private Integer _entityElementId;
    private Integer _consumerPromotionObjectCategoryId;
    private Integer _objectEntityId;
    private Integer _objectEntityElementId;
    private BigDecimal _price;
    private BigDecimal _minPrice;
    private BigDecimal _maxPrice;
    /**
     * Stored quantity form. calculateQuantity converts it into _quantity through the selected
     * product unit.
     */
    private BigDecimal _pseudoQuantity;
    private Integer _unitId;
    private BigDecimal _cost;
    private ConsumerPromotion _consumerPromotion;
    private Integer _selectedBudgetUseDefinitionId;
    private Integer _selectedBudgetId;
    private BigDecimal _settledCost;
    private BigDecimal _settledQuantity;

    /**
     * Price list and price type used by findPrice. The constructors fill them only when the
     * promotion allows a price in the definition. Otherwise the getters read them lazily from the
     * type category.
     */
    private Integer _priceListId;
    private Integer _priceTypeId;

    /**
     * Both category objects are cached. The object category comes from
     * setupConsumerPromotionObjectCategory or a constructor argument, and the type category from
     * getConsumerPromotionTypeObjectCategory.
     */
    private ConsumerPromotionTypeObjectCategory _consumerPromotionTypeObjectCategory;
    private ConsumerPromotionObjectCategory _consumerPromotionObjectCategory;
    /**
     * Copies of the object category's local and new flags, kept in step by the category setter and
     * the two flag setters.
     */
    private Integer _isPromotionLocal;
    private Integer _isPromotionNew;

    /**
     * Runs once when the class loads. Every message is resolved through the Dictionary singleton
     * at that time, so texts follow the dictionary state at class load rather than at display.
     */
    static
    {
        DifferenceText = Dictionary.getInstance().translate("12215f90-e2fb-1eaf-157b-16abba543b9d", "Różnica", ContextType.UserMessage);

        NoText = Dictionary.getInstance().translate("49650a74-1b9b-4807-8966-edd252bc1448", "Nie", ContextType.UserMessage);

        OkText = Dictionary.getInstance().translate("227f634a-2eaf-4233-a857-2d4d70357d41", "Ok", ContextType.UserMessage);

        SaveQuestionText = Dictionary.getInstance().translate("147f634a-1eaf-4a33-a857-3d4d70357d41", "Czy zapisać pomimo to?", ContextType.UserMessage);

        SettlementValueLockText = Dictionary.getInstance().translate(
                "2c825f90-22f2-1eaf-257b-12abba543b9d",
                "Wprowadzona wartość jest niższa niż aktualna wartość rozliczenia",
                ContextType.UserMessage);

        SettlementValueWarningText = Dictionary.getInstance().translate(
                "1c815f90-e2fb-1eaf-957b-16abba543b9d",
                "Wprowadzona wartość jest niższa niż aktualna wartość rozliczenia",
                ContextType.UserMessage);

        QuantitySettlementValueLockText = Dictionary.getInstance().translate(
                "6c825f90-22f2-1eaf-857b-12abba543b9d",
                "Wprowadzona ilość jest niższa niż aktualna ilość rozliczenia",
                ContextType.UserMessage);

        QuantitySettlementValueWarningText = Dictionary.getInstance().translate(
                "6c815f90-e2fb-1eaf-557b-16abba543b9d",
                "Wprowadzona ilość jest niższa niż aktualna ilość rozliczenia",
                ContextType.UserMessage);

        YesText = Dictionary.getInstance().translate("d47f634a-f1f5-4a33-a857-7d4d70357d41", "Tak", ContextType.UserMessage);

        BaseUnitRequirementErrorMessage = Dictionary.getInstance().translate(
                "c39bfe85-f99f-4166-998c-16238e96d660",
                "Błąd w danych: brak jednostki podstawowej dla produktu.",
                ContextType.Error);

        BelowMinPriceErrorMessage = Dictionary.getInstance().translate("9d10c10f-b7ab-4308-adde-1eaa7f03f9ad", "Cena musi być większa lub równa",
                ContextType.UserMessage);

        ExceedMaxPriceErrorMessage = Dictionary.getInstance().translate("9c9db443-4d37-4f49-a65e-1d6903d4b535", "Cena musi być mniejsza lub równa",
                ContextType.UserMessage);

        ObjectRequiredErrorMessage = Dictionary.getInstance().translate("ce2242cc-7d70-4e82-b6c3-fba8bd6c74f2", "Musisz wybrać obiekt kontraktu.",
                ContextType.UserMessage);

        PriceRangeErrorMessage = Dictionary.getInstance().translate("d0cc8950-d8fc-47b5-a1cb-35dac3ef05b6", "Cena musi być z zakresu",
                ContextType.UserMessage);

        PriceRequirementErrorMessage = Dictionary.getInstance().translate("72d0d932-1914-42aa-ab53-30760d24eca3", "Cena musi być większa lub równa zeru.",
                ContextType.UserMessage);

        QuantityMinValueErrorMessage = Dictionary
                .getInstance().translate("05e70d11-e8a3-4b4b-84be-3e2cfa275b68", "Ilość musi być większa od", ContextType.UserMessage);

        QuantityRequirementErrorMessage = Dictionary.getInstance().translate("dec9ebbe-eb0a-4e4f-b7fb-90f073f7be7c", "Ilość musi być uzupełniona.",
                ContextType.UserMessage);

        UnitIdRequirementErrorMessage = Dictionary.getInstance().translate("2d8587f7-d02f-4bac-bdac-ae21f5d0972d", "Jednostka miary musi być uzupełniona.",
                ContextType.UserMessage);

        WarningMessage = Dictionary.getInstance().translate("1d8587f7-d02f-41ac-bdac-ae21f5d0972d",
                "Uwaga, usuwasz obiekt, dla którego zostało już wprowadzone rozliczenie ilości. Czy chcesz kontynuować?", ContextType.UserMessage);

        ErrorMessage = Dictionary.getInstance().translate("3d8587f7-d02f-4ba1-bdac-ae21f5d0972d",
                "Usunięcie obiektu nie jest możliwe ponieważ zostało wprowadzone dla niego rozliczenie ilości.", ContextType.UserMessage);

        QuestionMessage = Dictionary.getInstance().translate("4d8587f7-d02f-4bac-bdac-ae21f5d0972d", "Czy usunąć wybrany obiekt?", ContextType.UserMessage);

        TitleMessage = Dictionary.getInstance().translate("5d8587f7-d02f-4bac-1dac-ae21f5d0972d", "Usuwanie obiektu", ContextType.UserMessage);

        DeleteMessage = Dictionary.getInstance().translate("6d8587f7-d02f-4bac-bdac-1e21f5d0972a", "Usuń", ContextType.UserMessage);

        // Resolved last in the static block; both constructors pass it to the base class.
        _entity = mobile.touch.domain.EntityType.ConsumerPromotionObject.getEntity();

    }

    /**
     * Creates an empty element. No category, units or price are loaded, so the lazy getters and
     * setters fill the state later.
     */
    public ConsumerPromotionObject()
    {
        super(_entity, null);
    }

    /**
     * Builds an object from stored values and derives the rest. The call order matters: the
     * category must be set up before isSupportsQuantities, because the type category lookup needs
     * _consumerPromotionObjectCategory and the owning promotion.
     */
    public ConsumerPromotionObject(
            Integer id,
            Integer entityId,
            Integer entityElementId,
            Integer consumerPromotionObjectCategoryId,
            Integer objectEntityId,
            Integer objectEntityElementId,
            BigDecimal price,
            BigDecimal minPrice,
            BigDecimal maxPrice,
            BigDecimal pseudoQuantity,
            Integer unitId,
            BigDecimal cost,
            Integer selectedBudgetUseDefinitionId,
            Integer selectedBudgetId,
            BigDecimal settledCost,
            BigDecimal settledQuantity,
            ConsumerPromotion consumerPromotion)
            throws Exception
    {
        super(_entity, null);

        _consumerPromotionObjectId = id;
        _entityId = entityId;
        _entityElementId = entityElementId;
        _consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;
        _objectEntityId = objectEntityId;
        _objectEntityElementId = objectEntityElementId;
        _price = price;
        _minPrice = minPrice;
        _maxPrice = maxPrice;
        _pseudoQuantity = pseudoQuantity;
        _unitId = unitId;
        _cost = cost;
        _consumerPromotion = consumerPromotion;
        _selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;
        _selectedBudgetId = selectedBudgetId;
        _settledCost = settledCost;
        _settledQuantity = settledQuantity;

        // Reads the icon for the object element through ProductRepository before anything else is
        // derived.
        loadObjectIcon();

        // Loads the object category by id and stamps it with the promotion type id. Without this
        // step isSupportsQuantities would cache FALSE, since no type category could be found.
        setupConsumerPromotionObjectCategory();

        if (isSupportsQuantities())
        {
            // Units must be loaded before calculateQuantity, which reads _productUnits. Loading
            // also runs setBaseUnit, which can pick the base unit when no unit is stored.
            loadProductUnits();
            calculateQuantity();
        }

        ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();
        if (consumerPromotionTypeObjectCategory != null)
        {
            ConsumerPromotion consumerProm = getConsumerPromotion();

            // A price is looked up only for a promotion in a status with the new marker whose type
            // category allows prices in the definition. Otherwise the stored price is kept as
            // given.
            if (consumerProm != null && consumerPromotionTypeObjectCategory.getAllowPriceInDefinition() && consumerProm.isInStatusWithNewMarker())
            {
                _priceListId = consumerPromotionTypeObjectCategory.getPriceListId();
                _priceTypeId = consumerPromotionTypeObjectCategory.getPriceTypeId();

                if (_priceListId != null)
                {
                    // findPrice fills _basePrice for product objects only, then calculatePrice
                    // converts it to the current unit and recalculates the cost. With no price
                    // list, neither runs.
                    findPrice();
                    calculatePrice();
                }
            }
        }
    }

    /**
     * Konstruktor korzystający z podanych konfiguracji obiektu kontraktu (bez ich pobierania z bazy).
     * @param consumerPromotionObjectCategory - konfiguracja obiektów kontraktu
     * @param consumerPromotionTypeObjectCategory - konfiguracja obiektów kontraktu dla typu kontraktu
     * @param consumerPromotionIsInStatusWithNewMarker - czy kontrakt jest w statusie ze znacznikiem nowego
     * @param id - id obiektu ConsumerPromotionObject
     * @param entityId - id encji podłączenia
     * @param entityElementId - id elementu encji podłączenia
     * @param objectEntityId - id encji obiektu kontraktu
     * @param objectEntityElementId - id elementu encji obiektu kontraktu
     * @param price - cena obiektu
     * @param minPrice - minimalna cena obiektu
     * @param maxPrice - maksymalna cena obiektu
     * @param pseudoQuantity - pseudo ilość obiektu
     * @param unitId - id jednostki
     * @param cost - koszt obiektu
     * @param selectedBudgetUseDefinitionId - id wybranego fragmentu budżetu
     * @param selectedBudgetId - id wybranego budżetu
     * @param settledCost - wartość rozliczona
     * @param settledQuantity - ilość rozliczona
     * @throws Exception
     */
    public ConsumerPromotionObject(
            ConsumerPromotionObjectCategory consumerPromotionObjectCategory,
            ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory,
            boolean consumerPromotionIsInStatusWithNewMarker,
            Integer id,
            Integer entityId,
            Integer entityElementId,
            Integer objectEntityId,
            Integer objectEntityElementId,
            BigDecimal price,
            BigDecimal minPrice,
            BigDecimal maxPrice,
            BigDecimal pseudoQuantity,
            Integer unitId,
            BigDecimal cost,
            Integer selectedBudgetUseDefinitionId,
            Integer selectedBudgetId,
            BigDecimal settledCost,
            BigDecimal settledQuantity)
            throws Exception
    {
        // The object category argument is read directly for its id and flags, so it must not be
        // null. Unlike the other constructor, this one does not load the icon and does not set
        // _consumerPromotion.
        super(_entity, null);

        _consumerPromotionObjectId = id;
        _entityId = entityId;
        _entityElementId = entityElementId;
        _consumerPromotionObjectCategoryId = consumerPromotionObjectCategory.getConsumerPromotionObjectCategoryId();
        _objectEntityId = objectEntityId;
        _objectEntityElementId = objectEntityElementId;
        _price = price;
        _minPrice = minPrice;
        _maxPrice = maxPrice;
        _pseudoQuantity = pseudoQuantity;
        _unitId = unitId;
        _cost = cost;
        _selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;
        _selectedBudgetId = selectedBudgetId;
        _settledCost = settledCost;
        _settledQuantity = settledQuantity;

        // Storing the given type category before isSupportsQuantities runs means the flag is read
        // from it without any repository lookup.
        _consumerPromotionTypeObjectCategory = consumerPromotionTypeObjectCategory;
        _consumerPromotionObjectCategory = consumerPromotionObjectCategory;
        _isPromotionLocal = _consumerPromotionObjectCategory.getIsPromotionLocal();
        _isPromotionNew = _consumerPromotionObjectCategory.getIsPromotionNew();

        if (isSupportsQuantities())
        {
            loadProductUnits();
            calculateQuantity();
        }

        // When the status flag is false, the short-circuit means the type category's
        // allowPriceInDefinition is not read here at all.
        if (consumerPromotionIsInStatusWithNewMarker && consumerPromotionTypeObjectCategory.getAllowPriceInDefinition())
        {
            _priceListId = consumerPromotionTypeObjectCategory.getPriceListId();
            _priceTypeId = consumerPromotionTypeObjectCategory.getPriceTypeId();

            if (_priceListId != null)
            {
                findPrice();
                calculatePrice();
            }
        }
    }

    /**
     * Builds one static join point part per wrapped method (loadBudgetData, loadBudgetTypeData,
     * loadOtherBudgetData, lockBudgetAttributes, reloadBudgetBeforePersist and remove). It runs
     * after the message block, because static blocks run in text order.
     */
    static
    {
        Factory factory = new Factory("ConsumerPromotionObject.java", ConsumerPromotionObject.class);
        loadBudgetDataJoinPoint =
                factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetData",
                        "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject", "", "", "java.lang.Exception", "void"), 1255);
        loadBudgetTypeDataJoinPoint =
                factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetTypeData",
                        "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject", "", "", "java.lang.Exception", "void"), 1260);
        loadOtherBudgetDataJoinPoint =
                factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadOtherBudgetData",
                        "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject", "", "", "java.lang.Exception", "void"), 1265);
        lockBudgetAttributesJoinPoint =
                factory.makeESJP("method-execution", factory.makeMethodSig("1", "lockBudgetAttributes",
                        "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject", "", "", "java.lang.Exception", "void"), 1270);
        reloadBudgetBeforePersistJoinPoint =
                factory.makeESJP("method-execution", factory.makeMethodSig("1", "reloadBudgetBeforePersist",
                        "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject", "", "", "java.lang.Exception", "void"), 1284);
        removeJoinPoint =
                factory.makeESJP("method-execution",
                        factory.makeMethodSig("1", "remove", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject", "", "",
                                "java.lang.Exception", "void"), 1293);
    }

    /**
     * Looks up a stored element by its ConsumerPromotionObjectId key through EntityElementFinder
     * and casts the result to this class.
     */
    public static ConsumerPromotionObject find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionObjectId", id);

        return(ConsumerPromotionObject) EntityElementFinder.find(entityIdentity, _entity);
    }

    /**
     * Readiness of the budget fact comes entirely from the owning promotion.
     */
    @Override
    public boolean budgetFactStatusIsReady()
            throws Exception
    {
        return _consumerPromotion.budgetFactStatusIsReady();
    }

    /**
     * Returns null when the object has no owner element. For an object owned by a
     * ConsumerPromotion, the id comes from the cached type category, and stays null if none is
     * found. For any other owner, the repository resolves it from this object.
     */
    @Override
    public Integer getAttributeEntityElementId()
            throws Exception
    {
        Integer result = null;

        if (_entityElementId != null)
        {
            if (_entityId == EntityType.ConsumerPromotion.getValue())
            {
                ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();
                if (consumerPromotionTypeObjectCategory != null)
                {
                    result = consumerPromotionTypeObjectCategory.getConsumerPromotionTypeObjectCategoryId();
                }
            }
            else
            {
                ConsumerPromotionObjectRepository consumerPromotionObjectRepository =
                        (ConsumerPromotionObjectRepository) RepositoryFactory.getInstance().getEntityRepository(
                                mobile.touch.domain.EntityType.ConsumerPromotionObject.getValue());

                result = consumerPromotionObjectRepository.getConsumerPromotionTypeObjectCategoryId(this);
            }
        }

        return result;
    }

    /**
     * Chooses which entity holds attribute definitions. Owned by a ConsumerPromotion gives
     * ConsumerPromotionObjectAttribute; any other owner, including null, gives
     * ConsumerPromotionTypeObjectCategory.
     */
    @Override
    public Integer getAttributeEntityId()
            throws Exception
    {
        return _entityId == mobile.touch.domain.EntityType.ConsumerPromotion.getValue()
                ? mobile.touch.domain.EntityType.ConsumerPromotionObjectAttribute.getValue()
                : mobile.touch.domain.EntityType.ConsumerPromotionTypeObjectCategory.getValue();
    }

    /**
     * Attribute values are keyed by this object's own id and entity, whichever attribute
     * definition entity is in use.
     */
    @Override
    public Integer getAttributeValueEntityElementId()
    {
        return _consumerPromotionObjectId;
    }

    @Override
    public Integer getAttributeValueEntityId()
    {
        return getEntity().getId();
    }

    /**
     * Loads units on demand when an object element is set. It returns null rather than an empty
     * collection when there is no unit map, for example for objects that are not Products.
     */
    public Collection<ProductUnit> getAvailableUnits()
            throws Exception
    {
        if (_productUnits == null && _objectEntityElementId != null)
        {
            loadProductUnits();
        }

        return _productUnits != null ? _productUnits.values() : null;
    }

    /**
     * Base class behaviours take precedence. Only when the base returns null are the local sets
     * used, for ObjectEntityElementId, Price, Quantity, UnitId and Cost. Any other property name
     * gets null.
     */
    @Override
    public PropertyBehavior getBehaviors(String propertyName)
            throws Exception
    {
        PropertyBehavior result = super.getBehaviors(propertyName);

        if (result == null)
        {
            if (propertyName.equals("ObjectEntityElementId"))
            {
                // The object becomes read-only once this element has a non-zero id.
                List<Behavior> behaviorsList = getNewObjectBehavior();
                result = new PropertyBehavior(propertyName, behaviorsList);
            }
            else if (propertyName.equals("Price"))
            {
                List<Behavior> behaviorsList = getNewPriceBehavior();
                result = new PropertyBehavior(propertyName, behaviorsList);
            }
            else if (propertyName.equals("Quantity"))
            {
                List<Behavior> behaviorsList = getSupportQuantitiesBehaviorSet();
                result = new PropertyBehavior(propertyName, behaviorsList);
            }
            else if (propertyName.equals("UnitId"))
            {
                List<Behavior> behaviorsList = getSupportUnitsBehaviorSet();
                result = new PropertyBehavior(propertyName, behaviorsList);
            }
            else if (propertyName.equals("Cost"))
            {
                List<Behavior> behaviorsList = getCostBehaviorSet();
                result = new PropertyBehavior(propertyName, behaviorsList);
            }
        }

        return result;
    }

    /**
     * Budget types and budgets are those of the owning promotion; this object keeps no budget
     * lists of its own.
     */
    @Override
    public List<BudgetType> getBudgetTypesList()
    {
        return _consumerPromotion.getBudgetTypesList();
    }

    @Override
    public List<Budget> getBudgetsList()
    {
        return _consumerPromotion.getBudgetsList();
    }

    /**
     * Loads the owning promotion by _entityElementId only when the owner entity is
     * ConsumerPromotion. Binding.objectsEqual handles a null _entityId. For other owners it
     * returns whatever was set, possibly null.
     */
    @Nullable
    public ConsumerPromotion getConsumerPromotion()
            throws Exception
    {
        if (_consumerPromotion == null && Binding.objectsEqual(_entityId, mobile.touch.domain.EntityType.ConsumerPromotion.getValue()))
        {
            _consumerPromotion = ConsumerPromotion.find(_entityElementId);
        }

        return _consumerPromotion;
    }

    public void setConsumerPromotion(ConsumerPromotion consumerPromotion)
    {
        _consumerPromotion = consumerPromotion;
    }

    public List<Object> getConsumerPromotionActivityIdList()
    {
        return _consumerPromotionActivityIdList;
    }

    /**
     * Accepts an ArrayList, while the getter returns it as a List. The stored list is the caller's
     * own instance.
     */
    public void setConsumerPromotionActivityIdList(ArrayList<Object> consumerPromotionActivityIdList)
    {
        _consumerPromotionActivityIdList = consumerPromotionActivityIdList;
    }

    /**
     * Mirrors getConsumerPromotion. The definition is loaded lazily only when the owner entity is
     * ConsumerPromotionDefinition.
     */
    public ConsumerPromotionDefinition getConsumerPromotionDefinition()
            throws Exception
    {
        if (_consumerPromotionDefinition == null
                && Binding.objectsEqual(_entityId, mobile.touch.domain.EntityType.ConsumerPromotionDefinition.getValue()))
        {
            _consumerPromotionDefinition = ConsumerPromotionDefinition.find(_entityElementId);
        }

        return _consumerPromotionDefinition;
    }

    public void setConsumerPromotionDefinition(ConsumerPromotionDefinition consumerPromotionDefinition)
    {
        _consumerPromotionDefinition = consumerPromotionDefinition;
    }

    public ConsumerPromotionObjectCategory getConsumerPromotionObjectCategory()
    {
        return _consumerPromotionObjectCategory;
    }

    /**
     * Keeps the category id and the local and new flags in step with the category object; a null
     * category clears all three. It marks the element modified but raises no property change.
     */
    public void setConsumerPromotionObjectCategory(ConsumerPromotionObjectCategory objectCategory)
            throws Exception
    {
        _consumerPromotionObjectCategory = objectCategory;

        if (_consumerPromotionObjectCategory != null)
        {
            _consumerPromotionObjectCategoryId = _consumerPromotionObjectCategory.getConsumerPromotionObjectCategoryId();
            _isPromotionLocal = _consumerPromotionObjectCategory.getIsPromotionLocal();
            _isPromotionNew = _consumerPromotionObjectCategory.getIsPromotionNew();
        }
        else
        {
            _consumerPromotionObjectCategoryId = null;
            _isPromotionLocal = _isPromotionNew = null;
        }

        modified();

    }

    public Integer getConsumerPromotionObjectCategoryId()
    {
        return _consumerPromotionObjectCategoryId;
    }

    /**
     * Narrows the Long through intValue, so a value outside the int range keeps only its low 32
     * bits. Null passes through as null.
     */
    public void setConsumerPromotionObjectCategoryId(Long consumerPromotionObjectCategoryId)
            throws Exception
    {
        Integer value = null;

        if (consumerPromotionObjectCategoryId != null)
        {
            value = consumerPromotionObjectCategoryId.intValue();
        }

        setConsumerPromotionObjectCategoryId(value);
    }

    public Integer getConsumerPromotionObjectId()
    {
        return _consumerPromotionObjectId;
    }

    /**
     * Raises the property change before modified(), as the other setters here do, so listeners see
     * the new id first.
     */
    public void setConsumerPromotionObjectId(Integer consumerPromotionObjectId) throws Exception
    {
        _consumerPromotionObjectId = consumerPromotionObjectId;

        onPropertyChange("ConsumerPromotionObjectId", _consumerPromotionObjectId);

        modified();
    }

    public ConsumerPromotionObjectRepository getConsumerPromotionObjectRepository()
            throws Exception
    {
        return (ConsumerPromotionObjectRepository) RepositoryFactory.getInstance().getEntityRepository(
                mobile.touch.domain.EntityType.ConsumerPromotionObject.getValue());
    }

    /**
     * Returns the cached type category once set. Otherwise it resolves it from the promotion type
     * of the owning promotion or definition plus the object category id, and it needs an object
     * category to be present. If the owner is neither kind, or a type id is missing, it returns
     * null without caching, so the next call tries again.
     */
    @Nullable
    public ConsumerPromotionTypeObjectCategory getConsumerPromotionTypeObjectCategory()
            throws Exception
    {

        if (_consumerPromotionTypeObjectCategory == null && _consumerPromotionObjectCategory != null)
        {
            if (_entityId == mobile.touch.domain.EntityType.ConsumerPromotion.getValue() && _entityElementId != null)
            {
                ConsumerPromotion consumerPromotion = getConsumerPromotion();

                Integer consumerPromotionTypeId = null;
                if (consumerPromotion != null)
                {
                    consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();
                }

                if (_consumerPromotionObjectCategoryId != null && consumerPromotionTypeId != null)
                {
                    // For promotions, the lookup uses the repository provided by the promotion,
                    // while the definition branch below builds a new repository with a null
                    // argument.
                    ConsumerPromotionTypeObjectCategoryRepository consumerPromotionTypeObjectCategoryRepository =
                            consumerPromotion.getConsumerPromotionTypeObjectCategoryRepository();

                    if (_consumerPromotionTypeObjectCategory == null || _lastConsumerPromotionObjectCategoryId == null
                            || !_lastConsumerPromotionObjectCategoryId.equals(_consumerPromotionObjectCategoryId))
                    {
                        _consumerPromotionTypeObjectCategory =
                                consumerPromotionTypeObjectCategoryRepository.getType(_consumerPromotionObjectCategoryId, consumerPromotionTypeId);
                    }

                    // Records the category id used for this lookup; the id comparison above reads
                    // this value.
                    _lastConsumerPromotionObjectCategoryId = _consumerPromotionObjectCategoryId;
                }
            }
            else if (_entityId == mobile.touch.domain.EntityType.ConsumerPromotionDefinition.getValue() && _entityElementId != null)
            {
                // The definition is loaded from _entityElementId here, and its type id feeds the
                // same lookup as in the promotion branch.
                ConsumerPromotionDefinition consumerPromotionDefinition = getConsumerPromotionDefinition();

                Integer consumerPromotionTypeId = consumerPromotionDefinition.getConsumerPromotionTypeId();

                if (_consumerPromotionObjectCategoryId != null && consumerPromotionTypeId != null)
                {
                    ConsumerPromotionTypeObjectCategoryRepository consumerPromotionTypeObjectCategoryRepository =
                            new ConsumerPromotionTypeObjectCategoryRepository(null);

                    if (_consumerPromotionTypeObjectCategory == null || _lastConsumerPromotionObjectCategoryId == null
                            || !_lastConsumerPromotionObjectCategoryId.equals(_consumerPromotionObjectCategoryId))
                    {
                        _consumerPromotionTypeObjectCategory =
                                consumerPromotionTypeObjectCategoryRepository.getType(_consumerPromotionObjectCategoryId, consumerPromotionTypeId);
                    }

                    _lastConsumerPromotionObjectCategoryId = _consumerPromotionObjectCategoryId;
                }
            }
        }

        return _consumerPromotionTypeObjectCategory;
    }

    public BigDecimal getCost()
    {
        return _cost;
    }

    /**
     * Stores the cost as given, with no rounding; calculateCost does its own rounding before
     * calling this.
     */
    public void setCost(BigDecimal cost)
            throws Exception
    {
        _cost = cost;

        onPropertyChange("Cost", _cost);

        modified();
    }

    /**
     * Creation date of the owning promotion, which findPrice uses as the price list date.
     */
    public Date getCreateDate()
            throws Exception
    {
        ConsumerPromotion consumerPromotion = getConsumerPromotion();

        return consumerPromotion.getCreateDate();
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
            throws Exception
    {
        _entityElementId = entityElementId;

        onPropertyChange("EntityElementId", _entityElementId);

        modified();
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
            throws Exception
    {
        _entityId = entityId;

        onPropertyChange("EntityId", _entityId);

        modified();
    }

    /**
     * The fact attributes and the fact identity getters below are the owning promotion's, so every
     * budget fact built from this object carries the promotion's dates, parties and ids.
     */
    @Override
    public Map<Integer, AttributeValue> getFactAttributes()
            throws Exception
    {
        return _consumerPromotion.getAllAttributes();
    }

    @Override
    public Integer getFactConnectedEntityElementId()
    {
        return _consumerPromotion.getFactConnectedEntityElementId();
    }

    @Override
    public Integer getFactConnectedEntityId()
    {
        return _consumerPromotion.getFactConnectedEntityId();
    }

    @Override
    public Date getFactCreationDate()
    {
        return _consumerPromotion.getFactCreationDate();
    }

    @Override
    public Integer getFactCreatorPartyRoleId()
    {
        return _consumerPromotion.getFactCreatorPartyRoleId();
    }

    @Override
    public Date getFactDate()
    {
        return _consumerPromotion.getFactDate();
    }

    @Override
    public Date getFactDateFromAttribute(Integer budgetTimeDimensionAttributeId)
            throws Exception
    {
        return _consumerPromotion.getFactDateFromAttribute(budgetTimeDimensionAttributeId);
    }

    @Override
    public Integer getFactDefinitionEntityElementId()
    {
        return _consumerPromotion.getFactDefinitionEntityElementId();
    }

    @Override
    public Integer getFactDefinitionEntityId()
    {
        return _consumerPromotion.getFactDefinitionEntityId();
    }

    @Override
    public Integer getFactEntityElementId()
    {
        return _consumerPromotion.getFactEntityElementId();
    }

    @Override
    public Integer getFactEntityId()
    {
        return _consumerPromotion.getFactEntityId();
    }

    @Override
    public Integer getFactOrgStructureElementFromAttribute(int budgetStructureDimensionAttributeId)
            throws Exception
    {
        return _consumerPromotion.getFactOrgStructureElementFromAttribute(budgetStructureDimensionAttributeId);
    }

    @Override
    public Integer getFactPartyRoleId()
    {
        return _consumerPromotion.getFactPartyRoleId();
    }

    /**
     * Resolves the product type from the object category id through the repository. Any exception
     * is passed to ExceptionHandler and null is returned, because the overridden signature
     * declares no exception.
     */
    @Override
    public Integer getFactProductTypeId()
    {
        Integer productTypeId = null;
        try
        {
            ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();

            productTypeId = consumerPromotionObjectRepository.getProductTypeId(_consumerPromotionObjectCategoryId);
        }
        catch (Exception exception)
        {
            ExceptionHandler.handleException(exception);
        }
        return productTypeId;
    }

    /**
     * True only when a type category exists and names an activity category; a missing category
     * gives false.
     */
    public Boolean getHasLinkedConsumerPromotionActivity()
            throws Exception
    {
        Boolean result = false;

        ConsumerPromotionTypeObjectCategory category = getConsumerPromotionTypeObjectCategory();

        if (category != null)
        {
            String consumerPromotionActivityCategoryName = category.getConsumerPromotionActivityCategoryName();
            if (consumerPromotionActivityCategoryName != null)
            {
                result = true;
            }
        }

        return result;
    }

    public Integer getIsPromotionLocal()
    {
        return _isPromotionLocal;
    }

    /**
     * Writes the flag through to the category object as well, so both copies agree. It neither
     * raises a property change nor marks the element modified.
     */
    public void setIsPromotionLocal(Integer value)
    {
        _isPromotionLocal = value;

        if (_consumerPromotionObjectCategory != null)
        {
            _consumerPromotionObjectCategory.setIsPromotionLocal(value);
        }
    }

    public Integer getIsPromotionNew()
    {
        return _isPromotionNew;
    }

    public void setIsPromotionNew(Integer value)
    {
        _isPromotionNew = value;

        if (_consumerPromotionObjectCategory != null)
        {
            _consumerPromotionObjectCategory.setIsPromotionNew(value);
        }
    }

    public BigDecimal getMaxPrice()
    {
        return _maxPrice;
    }

    public void setMaxPrice(BigDecimal maxPrice)
            throws Exception
    {
        _maxPrice = maxPrice;

        onPropertyChange("MaxPrice", _maxPrice);

        modified();
    }

    public BigDecimal getMinPrice()
    {
        return _minPrice;
    }

    public void setMinPrice(BigDecimal minPrice)
            throws Exception
    {
        _minPrice = minPrice;

        onPropertyChange("MinPrice", _minPrice);

        modified();
    }

    public Integer getObjectEntityElementId()
    {
        return _objectEntityElementId;
    }

    /**
     * Reloads the icon for the new element after notifying listeners. Units, price and quantity
     * are not recomputed here.
     */
    public void setObjectEntityElementId(Integer objectEntityElementId)
            throws Exception
    {
        _objectEntityElementId = objectEntityElementId;

        onPropertyChange("ObjectEntityElementId", objectEntityElementId);

        loadObjectIcon();

        modified();
    }

    public Integer getObjectEntityId()
    {
        return _objectEntityId;
    }

    public void setObjectEntityId(Integer objectEntityId)
            throws Exception
    {
        _objectEntityId = objectEntityId;

        onPropertyChange("ObjectEntityId", _objectEntityId);

        modified();
    }

    public Integer getObjectIconId()
    {
        return _objectIconId;
    }

    /**
     * A new repository is built on every call, and the mode is not cached;
     * getSettlementValidationMethod caches the quantity variant instead.
     */
    public ConsumerPromotionDocumentVerificationMode getObjectQuantitySettlementValidationMethod()
        throws Exception
    {
        ConsumerPromotionRepository repo = new ConsumerPromotionRepository(null);

        return repo.getConsumerPromotionObjectQuantitySettlementValdationMethod(this);
    }

    public ConsumerPromotionDocumentVerificationMode getObjectSettlementValidationMethod()
            throws Exception
    {
        ConsumerPromotionRepository repo = new ConsumerPromotionRepository(null);

        return repo.getConsumerPromotionObjectSettlementValdationMethod(this);
    }

    public BigDecimal getPrice()
    {
        return _price;
    }

    /**
     * Setting the price recalculates the cost only when the cost is not editable, then notifies
     * listeners. calculatePrice calls this method, so a unit or quantity change also reaches the
     * cost through here.
     */
    public void setPrice(BigDecimal price)
            throws Exception
    {
        _price = price;

        // Koszt jest przeliczany, gdy nie jest edytowalny
        boolean calculateCost = !(isSupportsValues() && (!isSupportsQuantities() || !isAllowPriceInDefinition()));

        // Example: supportsValues true, supportsQuantities true and price allowed in definition
        // gives !(true && (false || false)), which is true, so the cost is derived. With
        // supportsQuantities false it gives !(true && true), which is false, and the typed cost is
        // kept.
        if (calculateCost)
        {
            calculateCost();
        }

        onPropertyChange("Price", _price);

        modified();
    }

    /**
     * Lazily copies the price list id from the type category when the constructor did not set it;
     * the type category must exist at that point.
     */
    public Integer getPriceListId()
            throws Exception
    {
        if (_priceListId == null)
        {
            ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();

            _priceListId = consumerPromotionTypeObjectCategory.getPriceListId();
        }

        return _priceListId;
    }

    public PriceListRepository getPriceListRepository()
            throws Exception
    {
        if (_priceListRepository == null)
        {
            _priceListRepository = new PriceListRepository();
        }

        return _priceListRepository;
    }

    /**
     * Same lazy pattern as getPriceListId, for the price type.
     */
    public Integer getPriceTypeId()
            throws Exception
    {
        if (_priceTypeId == null)
        {
            ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();

            _priceTypeId = consumerPromotionTypeObjectCategory.getPriceTypeId();
        }

        return _priceTypeId;
    }

    /**
     * For ProductType the name of the object itself is used. For ProductTypeCategory, an attribute
     * entry object gives its own name, and otherwise the given element id is looked up as an
     * attribute entry. Every other dimension type yields null.
     */
    @Override
    public String getProductDimensionElementName(BudgetDimensionElementType budgetDimensionElementType, Integer featureEntityElementId,
            Integer entityElementId)
            throws Exception
    {
        String result;

        switch (budgetDimensionElementType)
        {
            case ProductType:
                result = getObjectName();
                break;

            case ProductTypeCategory:
                if (_objectEntityId == mobile.touch.domain.EntityType.AttributeEntry.getValue())
                {
                    result = getObjectName();
                }
                else
                {
                    result = getAttributeEntryName(entityElementId);
                }
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    public BigDecimal getPseudoQuantity()
    {
        return _pseudoQuantity;
    }

    /**
     * The pseudo quantity is the source here: quantity is derived first, then price and cost.
     * Listeners receive "Quantity" with the derived _quantity, not the pseudo value.
     */
    public void setPseudoQuantity(BigDecimal pseudoQuantity)
            throws Exception
    {
        _pseudoQuantity = pseudoQuantity;

        calculateQuantity();
        calculatePrice();

        onPropertyChange("Quantity", _quantity);

        modified();
    }

    public BigDecimal getQuantity()
    {
        return _quantity;
    }

    /**
     * The reverse of setPseudoQuantity. Quantity is the source, the pseudo quantity is derived
     * from it through the selected unit, and then price and cost follow.
     */
    public void setQuantity(BigDecimal quantity)
            throws Exception
    {
        _quantity = quantity;

        calculatePseudoQuantity();

        calculatePrice();

        onPropertyChange("Quantity", _quantity);

        modified();
    }

    /**
     * Converts a given pseudo quantity into the selected unit for product categories only. With no
     * unit selected, a non-product category or a unit missing from _productUnits, the result is
     * null.
     */
    public BigDecimal getQuantityInCurrentUnit(BigDecimal quantity)
    {
        BigDecimal result = null;

        if (_unitId != null && _consumerPromotionObjectCategory.getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue())
        {
            ProductUnit productUnit = _productUnits.get(_unitId);
            if (productUnit != null)
            {
                result = UnitCalculator.quanityFromPseudoQuantity(quantity, productUnit);
            }
        }

        return result;
    }

    @Override
    public String getSalesPromotionDimensionElementName(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
            Integer salesPromotionEntityElementId)
            throws Exception
    {
        return null;
    }

    public Integer getSelectedBudgetId()
    {
        return _selectedBudgetId;
    }

    /**
     * The budget selection setters mark the element modified but raise no property change.
     */
    public void setSelectedBudgetId(Integer selectedBudgetId)
            throws Exception
    {
        _selectedBudgetId = selectedBudgetId;

        modified();
    }

    public Integer getSelectedBudgetUseDefinitionId()
    {
        return _selectedBudgetUseDefinitionId;
    }

    public void setSelectedBudgetUseDefinitionId(Integer selectedBudgetUseDefinitionId)
            throws Exception
    {
        _selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;

        modified();
    }

    @Override
    public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension,
            boolean isSalesPromotionDimensionfinal, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
            Integer salesPromotionEntityElementId)
            throws Exception
    {
        return null;
    }

    public BigDecimal getSettledCost()
    {
        return _settledCost;
    }

    /**
     * Settled values are plain stores, with no modified() call and no listeners.
     */
    public void setSettledCost(BigDecimal settledCost)
    {
        this._settledCost = settledCost;
    }

    public BigDecimal getSettledQuantity()
    {
        return _settledQuantity;
    }

    public void setSettledQuantity(BigDecimal settledQuantity)
    {
        this._settledQuantity = settledQuantity;
    }

    /**
     * Same conversion as getQuantityInCurrentUnit, applied to the settled pseudo quantity; a null
     * settled quantity gives null.
     */
    public BigDecimal getSettledQuantityInCurrentUnit()
    {
        BigDecimal result = null;

        if (_settledQuantity != null && _unitId != null
                && _consumerPromotionObjectCategory.getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue())
        {
            ProductUnit productUnit = _productUnits.get(_unitId);
            if (productUnit != null)
            {
                result = UnitCalculator.quanityFromPseudoQuantity(_settledQuantity, productUnit);
            }
        }

        return result;
    }

    /**
     * Caches the quantity settlement mode on first use. The delete block and warning checks rely
     * on it, so a mode set through the setter overrides the repository value.
     */
    public ConsumerPromotionDocumentVerificationMode getSettlementValidationMethod()
            throws Exception
    {
        if (_settlementValidationMethod == null)
        {
            _settlementValidationMethod = getObjectQuantitySettlementValidationMethod();
        }

        return _settlementValidationMethod;
    }

    public void setSettlementValidationMethod(ConsumerPromotionDocumentVerificationMode settlementValidationMethod)
    {
        _settlementValidationMethod = settlementValidationMethod;
    }

    @Override
    public Integer getSourceFactEntityElementId()
    {
        return _consumerPromotion.getSourceFactEntityElementId();
    }

    @Override
    public Integer getStatusId()
    {
        return _consumerPromotion.getStatusId();
    }

    /**
     * The delete button text is hidden, returned as null, when deletion is blocked by a settled
     * quantity under the Lock mode.
     */
    public String getUIActionButtonText()
            throws Exception
    {
        String result = DeleteMessage;

        if (getUIShowSettledQuantityBlock())
        {
            result = null;
        }

        return result;
    }

    /**
     * Order of checks: a settled quantity warning first, then a block, then the plain question if
     * enabled. With none of these the text is an empty string, not null.
     */
    public String getUIInfoText()
            throws Exception
    {
        String result = "";

        if (getUIShowSettledQuantityWarning())
        {
            result = WarningMessage;
        }
        else if (getUIShowSettledQuantityBlock())
        {
            result = ErrorMessage;
        }
        else if (getUIShowDeleteQuestion() == 1)
        {
            result = QuestionMessage;
        }

        return result;
    }

    public String getUIInfoTitle()
            throws Exception
    {
        return TitleMessage;
    }

    /**
     * Flags exposed as 1 or 0 for UI bindings; getUIShowDeleteQuestion follows
     * _showDeleteQuestion.
     */
    public int getUIShowCost()
            throws Exception
    {
        return isSupportsValues() ? 1 : 0;
    }

    public int getUIShowDeleteQuestion()
            throws Exception
    {
        return isShowDeleteQuestion() ? 1 : 0;
    }

    /**
     * The object card button is offered only for Product objects.
     */
    public boolean getUIShowObjectCardButton()
    {
        return _objectEntityId == mobile.touch.domain.EntityType.Product.getValue();
    }

    /**
     * The definition id comes from the owning promotion's definition first, and from this object's
     * own definition when the owner is a definition. With neither it stays null and the result is
     * false without any repository query.
     */
    public boolean getUIShowSettledCost()
            throws Exception
    {
        boolean result = false;

        Integer consumerPromotionDefinitionId = null;

        if (getConsumerPromotion() != null && getConsumerPromotion().getConsumerPromotionDefinition() != null)
        {
            consumerPromotionDefinitionId = getConsumerPromotion().getConsumerPromotionDefinition().getConsumerPromotionDefinitionId();
        }

        if (consumerPromotionDefinitionId == null && getConsumerPromotionDefinition() != null)
        {
            consumerPromotionDefinitionId = getConsumerPromotionDefinition().getConsumerPromotionDefinitionId();
        }

        if (consumerPromotionDefinitionId != null)
        {
            ConsumerPromotionRepository repository = new ConsumerPromotionRepository(null);

            result =
                    repository.existsObjectDocumentActionTypeInConsumerPromotionDocumentLinkDefinition(consumerPromotionDefinitionId, this);
        }

        return result;
    }

    /**
     * Same resolution as getUIShowSettledCost, but it asks the repository about quantity
     * settlement actions.
     */
    public boolean getUIShowSettledQuantity()
            throws Exception
    {
        boolean result = false;

        Integer consumerPromotionDefinitionId = null;

        if (getConsumerPromotion() != null && getConsumerPromotion().getConsumerPromotionDefinition() != null)
        {
            consumerPromotionDefinitionId = getConsumerPromotion().getConsumerPromotionDefinition().getConsumerPromotionDefinitionId();
        }

        if (consumerPromotionDefinitionId == null && getConsumerPromotionDefinition() != null)
        {
            consumerPromotionDefinitionId = getConsumerPromotionDefinition().getConsumerPromotionDefinitionId();
        }

        if (consumerPromotionDefinitionId != null)
        {
            ConsumerPromotionRepository repository = new ConsumerPromotionRepository(null);

            result =
                    repository.existsQuantityObjectDocumentActionTypeInConsumerPromotionDocumentLinkDefinition(consumerPromotionDefinitionId,
                            this);
        }

        return result;
    }

    /**
     * Blocks deletion only for a positive settled quantity under the Lock mode. Example: settled
     * quantity 2 with Lock gives true; 0 or null gives false whatever the mode.
     */
    public boolean getUIShowSettledQuantityBlock()
            throws Exception
    {
        boolean result = false;

        if (getSettledQuantity() != null && getSettledQuantity().compareTo(BigDecimal.ZERO) > 0
                && getSettlementValidationMethod() == ConsumerPromotionDocumentVerificationMode.Lock)
        {
            result = true;
        }

        return result;
    }

    /**
     * The Warning counterpart of getUIShowSettledQuantityBlock. The two cannot both be true, since
     * the mode is a single value.
     */
    public boolean getUIShowSettledQuantityWarning()
            throws Exception
    {
        boolean result = false;

        if (getSettledQuantity() != null && getSettledQuantity().compareTo(BigDecimal.ZERO) > 0
                && getSettlementValidationMethod() == ConsumerPromotionDocumentVerificationMode.Warning)
        {
            result = true;
        }

        return result;
    }

    public Integer getUnitId()
    {
        return _unitId;
    }

    /**
     * Changing the unit keeps _quantity and recomputes the pseudo quantity from it, then the price
     * for the new unit and the cost.
     */
    public void setUnitId(Integer unitId)
            throws Exception
    {
        this._unitId = unitId;

        calculatePseudoQuantity();

        calculatePrice();

        onPropertyChange("UnitId", _unitId);

        modified();
    }

    /**
     * Returns null when no unit is selected, no units are loaded or the id is not in the map.
     */
    public String getUnitName()
    {
        String result = null;

        if (_unitId != null && _productUnits != null)
        {
            ProductUnit productUnit = _productUnits.get(_unitId);

            if (productUnit != null)
            {
                result = productUnit.getName();
            }
        }

        return result;
    }

    /**
     * Price is checked against _minPrice and _maxPrice and is mandatory only when isPriceRequired.
     * Quantity is mandatory only when quantities are supported and is checked against a minimum of
     * zero. UnitId is mandatory only when supportsUnits. Other names go to the base class.
     */
    @Override
    public PropertyValidation getValidateInfo(String propertyName)
            throws Exception
    {
        PropertyValidation result;

        if (propertyName.equals("Price"))
        {
            result = EntityValidationHelper.validateDecimal(this, propertyName, _price, PriceRequirementErrorMessage, isPriceRequired(), _minPrice,
                    BelowMinPriceErrorMessage, _maxPrice, ExceedMaxPriceErrorMessage, PriceRangeErrorMessage);
        }
        else if (propertyName.equals("ObjectEntityElementId"))
        {
            result = EntityValidationHelper.validateId(this, propertyName, _objectEntityElementId, ObjectRequiredErrorMessage, true);
        }
        else if (propertyName.equals("Quantity"))
        {
            result = EntityValidationHelper.validateBigDecimalWithValue(this, propertyName, _quantity, QuantityRequirementErrorMessage,
                    isSupportsQuantities(), BigDecimal.ZERO, QuantityMinValueErrorMessage, true, null, null, null);
        }
        else if (propertyName.equals("UnitId"))
        {
            result = EntityValidationHelper.validateId(this, propertyName, _unitId, UnitIdRequirementErrorMessage, supportsUnits());
        }
        else
        {
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    /**
     * Both overloads pass every argument unchanged to the owning promotion.
     */
    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType operationValueType, boolean isSalesPromotionDimension,
            BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId, Budget budget,
            Integer timeEntityElementId)
            throws Exception
    {
        return _consumerPromotion.getValueByBudgetOperationValueType(operationValueType, isSalesPromotionDimension,
                salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId, budget, timeEntityElementId);
    }

    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType, BudgetOperationValueType operationValueType,
            BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean isSalesPromotionDimension,
            BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId)
    {
        return _consumerPromotion.getValueByBudgetOperationValueType(budgetType, operationValueType, budgetDimensionElementType, entityElementId,
                isSalesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
    }

    /**
     * Checks cheapest first: price required, then quantities supported, then attributes. The
     * attribute loop stops at the first required attribute, so the result is true as soon as one
     * field is mandatory.
     */
    public boolean hasAnyObligatoryField()
            throws Exception
    {
        boolean result = isPriceRequired();

        if (!result)
        {
            result = isSupportsQuantities();
        }

        if (!result)
        {
            Map<Integer, AttributeValue> attributes = getAllAttributes();

            Collection<AttributeValue> values = attributes.values();

            Iterator<AttributeValue> iterator = values.iterator();
            while (!result && iterator.hasNext())
            {
                AttributeValue value = iterator.next();

                result = value.isRequired();
            }
        }

        return result;
    }

    /**
     * Reads the flag once; with no type category it caches FALSE, which then sticks even if a
     * category becomes available later.
     */
    public boolean isAllowPriceInDefinition()
            throws Exception
    {
        if (_allowPriceInDefinition == null)
        {
            ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();

            if (consumerPromotionTypeObjectCategory != null)
            {
                _allowPriceInDefinition = consumerPromotionTypeObjectCategory.getAllowPriceInDefinition();
            }
            else
            {
                _allowPriceInDefinition = Boolean.FALSE;
            }
        }

        return _allowPriceInDefinition;
    }

    /**
     * No product line of this object is reported as undeleted.
     */
    @Override
    public boolean isProductLineUndeleted(Integer productEntityElementId)
    {
        return false;
    }

    public boolean isShowDeleteQuestion()
    {
        return _showDeleteQuestion;
    }

    public void setShowDeleteQuestion(boolean showDeleteQuestion)
    {
        this._showDeleteQuestion = showDeleteQuestion;
    }

    /**
     * Cached like isAllowPriceInDefinition. The constructors call it after the category is set, so
     * the cached value reflects the real configuration there.
     */
    public boolean isSupportsQuantities()
            throws Exception
    {
        if (_supportsQuantities == null)
        {
            ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();

            if (consumerPromotionTypeObjectCategory != null)
            {
                _supportsQuantities = consumerPromotionTypeObjectCategory.getSupportsQuantities();
            }
            else
            {
                _supportsQuantities = Boolean.FALSE;
            }
        }

        return _supportsQuantities;
    }

    /**
     * Cached on first use; calculateCost and the cost behaviours depend on it.
     */
    public boolean isSupportsValues()
            throws Exception
    {
        if (_supportsValues == null)
        {
            ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();

            if (consumerPromotionTypeObjectCategory != null)
            {
                _supportsValues = consumerPromotionTypeObjectCategory.getSupportsValues();
            }
            else
            {
                _supportsValues = Boolean.FALSE;
            }
        }

        return _supportsValues;
    }

    @Override
    public void loadBudgetData(boolean exceptSourceFactLog)
            throws Exception
    {
    }

    /**
     * Runs the aspect's before hook, then the advice, and the after hook in finally so it runs
     * even when the advice throws.
     */
    @Override
    public void loadBudgetData()
            throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(loadBudgetDataJoinPoint, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,
                    loadBudgetDataJoinPoint);
            loadBudgetDataAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, loadBudgetDataJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,
                    loadBudgetDataJoinPoint);
        }
    }

    private static final void loadBudgetDataBody(ConsumerPromotionObject target, JoinPoint point)
    {
    }

    /**
     * Lets EntityOperationManager intercept the call by the simple class name and method name. The
     * body runs only when around returns false. Any throwable, checked or not, is passed on
     * unchanged through rethrow.
     */
    private static final void loadBudgetDataAdvice(ConsumerPromotionObject target, JoinPoint point, TouchEntityElementAspect aspectInstance,
            AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();

            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadBudgetDataBody(target, point);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same wrapper pattern as loadBudgetData, using its own join point static part.
     */
    @Override
    public void loadBudgetTypeData()
            throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(loadBudgetTypeDataJoinPoint, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,
                    loadBudgetTypeDataJoinPoint);
            loadBudgetTypeDataAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, loadBudgetTypeDataJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,
                    loadBudgetTypeDataJoinPoint);
        }
    }

    private static final void loadBudgetTypeDataBody(ConsumerPromotionObject target, JoinPoint point)
    {
    }

    private static final void loadBudgetTypeDataAdvice(ConsumerPromotionObject target, JoinPoint point, TouchEntityElementAspect aspectInstance,
            AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();

            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadBudgetTypeDataBody(target, point);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same wrapper pattern, for loadOtherBudgetData.
     */
    @Override
    public void loadOtherBudgetData()
            throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(loadOtherBudgetDataJoinPoint, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,
                    loadOtherBudgetDataJoinPoint);
            loadOtherBudgetDataAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, loadOtherBudgetDataJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,
                    loadOtherBudgetDataJoinPoint);
        }
    }

    private static final void loadOtherBudgetDataBody(ConsumerPromotionObject target, JoinPoint point)
    {
    }

    private static final void loadOtherBudgetDataAdvice(ConsumerPromotionObject target, JoinPoint point, TouchEntityElementAspect aspectInstance,
            AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();

            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadOtherBudgetDataBody(target, point);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same wrapper pattern, for lockBudgetAttributes.
     */
    @Override
    public void lockBudgetAttributes()
            throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(lockBudgetAttributesJoinPoint, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,
                    lockBudgetAttributesJoinPoint);
            lockBudgetAttributesAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, lockBudgetAttributesJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,
                    lockBudgetAttributesJoinPoint);
        }
    }

    private static final void lockBudgetAttributesBody(ConsumerPromotionObject target, JoinPoint point)
    {
    }

    private static final void lockBudgetAttributesAdvice(ConsumerPromotionObject target, JoinPoint point, TouchEntityElementAspect aspectInstance,
            AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();

            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName))
            {
                lockBudgetAttributesBody(target, point);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Only the Price field id is handled, and it routes through setPrice so the cost is
     * recalculated. Other ids do nothing.
     */
    @Override
    public void modifyField(int entityFieldId, Object value)
            throws Exception
    {
        switch (entityFieldId)
        {
            case Price:
            {
                setPrice((BigDecimal) value);
                break;
            }
        }
    }

    /**
     * Same wrapper pattern, for reloadBudgetBeforePersist.
     */
    @Override
    public void reloadBudgetBeforePersist()
            throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(reloadBudgetBeforePersistJoinPoint, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,
                    reloadBudgetBeforePersistJoinPoint);
            reloadBudgetBeforePersistAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint,
                    reloadBudgetBeforePersistJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,
                    reloadBudgetBeforePersistJoinPoint);
        }
    }

    private static final void reloadBudgetBeforePersistBody(ConsumerPromotionObject target, JoinPoint point)
    {
    }

    private static final void reloadBudgetBeforePersistAdvice(ConsumerPromotionObject target, JoinPoint point, TouchEntityElementAspect aspectInstance,
            AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();

            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName))
            {
                reloadBudgetBeforePersistBody(target, point);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Deletion goes through the same interception, so an operation registered for remove can
     * replace the default delete.
     */
    public void remove()
            throws Exception
    {
        JoinPoint joinPoint = Factory.makeJP(removeJoinPoint, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, removeJoinPoint);
            removeAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, removeJoinPoint);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, removeJoinPoint);
        }
    }

    /**
     * The state must be set to Deleted before persist, so that persist removes the record instead
     * of saving it.
     */
    private static final void removeBody(ConsumerPromotionObject target, JoinPoint point)
    {
        try
        {
            target.setState(EntityState.Deleted);
            target.persist();
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Same advice as the budget wrappers, but falling back to removeBody.
     */
    private static final void removeAdvice(ConsumerPromotionObject target, JoinPoint point, TouchEntityElementAspect aspectInstance,
            AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();

            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName))
            {
                removeBody(target, point);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Updates the id and sets up the category, then notifies listeners. If a category object is
     * already loaded it is kept, and a null id clears it. It does not mark the element modified.
     */
    public void setConsumerPromotionObjectCategoryId(Integer consumerPromotionObjectCategoryId)
            throws Exception
    {
        _consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;

        setupConsumerPromotionObjectCategory();

        onPropertyChange("ConsumerPromotionObjectCategoryId", _consumerPromotionObjectCategoryId);
    }

    /**
     * Unlike getUIShowSettledCost, this answers only for objects owned by a definition, using
     * _entityElementId as the definition id; any other owner gives false.
     */
    public boolean showSettledCost()
            throws Exception
    {
        boolean result;

        if (!Binding.objectsEqual(_entityId, mobile.touch.domain.EntityType.ConsumerPromotionDefinition.getValue()))
        {
            result = false;
        }
        else
        {
            ConsumerPromotionRepository repository = new ConsumerPromotionRepository(null);

            result =
                    repository.existsObjectDocumentActionTypeInConsumerPromotionDocumentLinkDefinition(_entityElementId, this);
        }
        return result;
    }

    /**
     * Units apply only to product categories that support quantities. Attribute entry and other
     * file entities give false. The object category must be set.
     */
    public boolean supportsUnits()
            throws Exception
    {
        boolean result = false;

        if (_consumerPromotionObjectCategory.getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.AttributeEntry.getValue())
        {
            result = false;
        }
        else if (_consumerPromotionObjectCategory.getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue()
                && isSupportsQuantities())
        {
            result = true;
        }

        return result;
    }

    @Override
    public boolean userMustSelectBudget()
            throws Exception
    {
        return false;
    }

    /**
     * Price and object are always validated. Quantity and unit are added only when they apply, and
     * null validations are dropped.
     */
    @Override
    public List<PropertyValidation> validate()
            throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        addFieldValidation(result, "Price");

        addFieldValidation(result, "ObjectEntityElementId");

        if (isSupportsQuantities())
        {
            addFieldValidation(result, "Quantity");
        }

        if (supportsUnits())
        {
            addFieldValidation(result, "UnitId");
        }

        return result;
    }

    /**
     * Validates all attribute values of this object, with messages that include attribute names.
     */
    public List<PropertyValidation> validateAttributes()
            throws Exception
    {
        Map<Integer, AttributeValue> allAttributes = getAllAttributes();

        return EntityValidationHelper.validateAttributesWithNames(allAttributes, this);
    }

    /**
     * Example: cost 80 and settled cost 100 gives compareTo of -1, so a message is built with
     * settled 100 and difference 20. The Warning text ends with the save question after a blank
     * line, while the Lock text ends after one newline. A null value or a cost at or above the
     * settled cost returns null.
     */
    public String validateObjectSettlement()
            throws Exception
    {
        String result = null;

        BigDecimal cost = getCost();

        BigDecimal settledCost = getSettledCost();

        if (cost != null && settledCost != null && cost.compareTo(settledCost) == -1)
        {
            ConsumerPromotionDocumentVerificationMode validationMethodId = getObjectSettlementValidationMethod();

            String settledCostString = ValueFormatter.getStringValue(settledCost, "C");
            String differenceString = ValueFormatter.getStringValue(settledCost.subtract(cost), "C");

            switch (validationMethodId)
            {
                case Warning:

                    StringBuilder sb = new StringBuilder();

                    sb.append(SettlementValueWarningText).append(": ").append(settledCostString);
                    sb.append(" (").append(DifferenceText).append(": ").append(differenceString).append(")\n\n");
                    sb.append(SaveQuestionText);

                    result = sb.toString();

                    break;

                case Lock:

                    sb = new StringBuilder();

                    sb.append(SettlementValueLockText).append(": ").append(settledCostString);
                    sb.append(" (").append(DifferenceText).append(": ").append(differenceString).append(")\n");

                    result = sb.toString();

                    break;
            }

        }
        return result;
    }

    /**
     * Same as validateObjectSettlement but for quantities. The values are formatted with up to
     * four decimals and use the quantity texts. Example: quantity 3 and settled 5 reports 5 with a
     * difference of 2.
     */
    public String validateQuantityObjectSettlement()
            throws Exception
    {
        String result = null;

        BigDecimal quantity = getQuantity();

        BigDecimal settledQuantity = getSettledQuantity();

        if (quantity != null && settledQuantity != null && quantity.compareTo(settledQuantity) == -1)
        {
            ConsumerPromotionDocumentVerificationMode validationMethodId = getObjectQuantitySettlementValidationMethod();

            String settledCostString = ValueFormatter.getStringValue(settledQuantity, "#.####");
            String differenceString = ValueFormatter.getStringValue(settledQuantity.subtract(quantity), "#.####");

            switch (validationMethodId)
            {
                case Warning:

                    StringBuilder sb = new StringBuilder();

                    sb.append(QuantitySettlementValueWarningText).append(": ").append(settledCostString);
                    sb.append(" (").append(DifferenceText).append(": ").append(differenceString).append(")\n\n");
                    sb.append(SaveQuestionText);

                    result = sb.toString();

                    break;

                case Lock:

                    sb = new StringBuilder();

                    sb.append(QuantitySettlementValueLockText).append(": ").append(settledCostString);
                    sb.append(" (").append(DifferenceText).append(": ").append(differenceString).append(")\n");

                    result = sb.toString();

                    break;
            }

        }
        return result;
    }

    /**
     * Object checks come first, then attribute checks, merged into one list; null results from
     * either step are skipped.
     */
    public List<PropertyValidation> validateWithAttributes()
            throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        // walidacja obiektu
        List<PropertyValidation> validationInfo = validate();
        if (validationInfo != null)
        {
            result.addAll(validationInfo);
        }

        // walidacja atrybutów
        validationInfo = validateAttributes();
        if (validationInfo != null)
        {
            result.addAll(validationInfo);
        }

        return result;
    }

    /**
     * Attributes are read and stored through the object repository.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
            throws Exception
    {
        return getConsumerPromotionObjectRepository();
    }

    /**
     * Builds the refresh element for this entity, keyed by its id under "Id". As a side effect it
     * queues a second element for the generic Entity with RefreshManager; only the first is
     * returned.
     */
    @Override
    protected RefreshElement getRefreshElement()
    {
        RefreshElement element = new RefreshElement();

        element.setEntityId(EntityType.ConsumerPromotionObject.getValue());
        element.setEntityKey(_consumerPromotionObjectId);
        element.setEntityKeyMapping("Id");

        Map<String, Integer> changes = new HashMap<String, Integer>();
        changes.put("Id", _consumerPromotionObjectId);

        element.setChanges(changes);

        appendEntityRefreshElement();

        return element;
    }

    /**
     * Only non-null validations are added, so valid fields leave no entry.
     */
    private void addFieldValidation(List<PropertyValidation> validationList, String propertyName)
            throws Exception
    {
        PropertyValidation propertyValidation = getValidateInfo(propertyName);
        if (propertyValidation != null)
        {
            validationList.add(propertyValidation);
        }
    }

    /**
     * The change type follows the current entity state, so a deleted element is refreshed as such.
     */
    private void appendEntityRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<String, Integer>();

        element.setEntityId(neon.core.entity.EntityType.Entity.getValue());
        element.setEntityKey(_consumerPromotionObjectId);
        element.setEntityKeyMapping("EntityId");

        changes.put("EntityId", _consumerPromotionObjectId);
        element.setChanges(changes);

        RefreshElement.ChangeType changeType = entityStateToChangeType();
        element.setChangeType(changeType);

        RefreshManager.getInstance().addRefreshElement(element);
    }

    /**
     * Does nothing unless values are supported. Otherwise the cost is quantity times price rounded
     * to two decimals, or null when either is missing, and it is stored through setCost. Example:
     * quantity 3 and price 2.5 give 7.50.
     */
    private void calculateCost()
            throws Exception
    {
        BigDecimal cost = null;

        if (isSupportsValues())
        {
            if (_quantity != null && _price != null)
            {
                cost = _quantity.multiply(_price, RoundUtils.RoundMathContext).setScale(2, RoundUtils.Round);
            }

            setCost(cost);
        }
    }

    /**
     * Without a price list or a found base price, only the cost is recomputed. Otherwise the base
     * amount is converted from the base unit into the selected unit, or used as is when no base
     * unit is known. With a base unit but no selected unit the price becomes null.
     */
    private void calculatePrice()
            throws Exception
    {
        if (_priceListId == null || _basePrice == null)
        {
            calculateCost();
        }
        else
        {
            BigDecimal price = null;

            BigDecimal basePrice = _basePrice.getAmount();

            if (_baseProductUnit != null)
            {
                if (_unitId != null)
                {
                    ProductUnit productUnit = _productUnits.get(_unitId);
                    price = UnitCalculator.calculatePrice(basePrice, _baseProductUnit, productUnit);
                }
            }
            else
            {
                price = basePrice;
            }

            // setPrice in turn recalculates the cost when it is not editable and notifies
            // listeners.
            setPrice(price);
        }
    }

    /**
     * For product units the pseudo quantity is converted from _quantity through the selected unit.
     * For attribute entry categories it always equals _quantity. Otherwise it becomes null when
     * the quantity, the unit or the unit map is missing.
     */
    private void calculatePseudoQuantity()
    {
        BigDecimal result = null;

        if (_quantity != null && _unitId != null && _productUnits != null)
        {
            ProductUnit productUnit = _productUnits.get(_unitId);
            result = UnitCalculator.pseudoQuantityFromQuantity(_quantity, productUnit);
        }

        if (_consumerPromotionObjectCategory.getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.AttributeEntry.getValue())
        {
            result = _quantity;
        }

        _pseudoQuantity = result;
    }

    /**
     * A null pseudo quantity gives a null quantity. Product categories need a selected unit,
     * otherwise a LibraryException is thrown, and a unit missing from the map leaves the quantity
     * null. Other categories copy the pseudo quantity.
     */
    private void calculateQuantity()
            throws Exception
    {
        BigDecimal quantity = null;

        if (_pseudoQuantity != null)
        {
            if (_consumerPromotionObjectCategory.getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue())
            {
                if (_unitId == null)
                {
                    String message =
                            Dictionary.getInstance().translate("8f7d1271-2fa6-4db1-b6cf-d8e030ad6d0c",
                                    "Przed podaniem ilości w pseoudosztukach musi być ustawiona jednostka!",
                                    ContextType.Error);
                    throw new LibraryException(message);
                }

                ProductUnit productUnit = _productUnits.get(_unitId);
                if (productUnit != null)
                {
                    quantity = UnitCalculator.quanityFromPseudoQuantity(_pseudoQuantity, productUnit);
                }
            }
            else
            {
                quantity = _pseudoQuantity;
            }
        }

        _quantity = quantity;
    }

    /**
     * Only Product objects get a base price; for others _basePrice stays as it was.
     */
    private void findPrice()
            throws Exception
    {
        if (_objectEntityId == mobile.touch.domain.EntityType.Product.getValue())
        {
            PriceListRepository priceListRepository = getPriceListRepository();

            _basePrice = priceListRepository.findPrice(_objectEntityElementId, _consumerPromotionObjectCategoryId, _priceListId, _priceTypeId,
                    getCreateDate());
        }
    }

    private String getAttributeEntryName(Integer entityElementId)
            throws Exception
    {
        return getObjectOrAttributeEntryName(mobile.touch.domain.EntityType.AttributeEntry.getValue(), entityElementId);
    }

    /**
     * The cost is visible when values are supported. It is read-only when values are unsupported,
     * or when quantities are supported and the price comes from the definition, which matches when
     * setPrice derives the cost.
     */
    private List<Behavior> getCostBehaviorSet()
            throws Exception
    {
        Behavior visibleBehavior;
        Behavior readOnlyBehavoir;

        if (_costBehaviorSet == null)
        {
            visibleBehavior = new Behavior();
            visibleBehavior.setBehaviorType(BehaviorType.Visible);

            readOnlyBehavoir = new Behavior();
            readOnlyBehavoir.setBehaviorType(BehaviorType.ReadOnly);

            _costBehaviorSet = new ArrayList<Behavior>();
            _costBehaviorSet.add(visibleBehavior);
            _costBehaviorSet.add(readOnlyBehavoir);
        }
        else
        {
            // The list order fixed above is relied on here: index 0 is visibility and index 1 is
            // read-only.
            visibleBehavior = _costBehaviorSet.get(0);
            readOnlyBehavoir = _costBehaviorSet.get(1);
        }

        boolean isVisible = isSupportsValues();

        boolean isReadOnly = !isSupportsValues() || (isSupportsQuantities() && isAllowPriceInDefinition());

        visibleBehavior.setValue(isVisible);
        readOnlyBehavoir.setValue(isReadOnly);

        return _costBehaviorSet;
    }

    /**
     * The object can be chosen only while the element is new, meaning its id is null or 0; after
     * that the field is read-only.
     */
    private List<Behavior> getNewObjectBehavior()
    {
        Behavior behavior;

        if (_newObjectBehaviorsSet == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            _newObjectBehaviorsSet = new ArrayList<Behavior>();
            _newObjectBehaviorsSet.add(behavior);
        }
        else
        {
            behavior = _newObjectBehaviorsSet.get(0);
        }

        boolean isNew;

        if (_consumerPromotionObjectId != null && _consumerPromotionObjectId != 0)
        {
            isNew = false;
        }
        else
        {
            isNew = true;
        }

        boolean isReadOnly = !isNew;

        behavior.setValue(isReadOnly);

        return _newObjectBehaviorsSet;
    }

    /**
     * The price is required per the type category. It is read-only when no type category exists,
     * when prices are not allowed in the definition, or when a price list supplies the price.
     */
    private List<Behavior> getNewPriceBehavior()
            throws Exception
    {
        Behavior requiredBehavior;
        Behavior readOnlyBehavoir;

        if (_newPriceBehaviorsSet == null)
        {
            requiredBehavior = new Behavior();
            requiredBehavior.setBehaviorType(BehaviorType.Required);

            readOnlyBehavoir = new Behavior();
            readOnlyBehavoir.setBehaviorType(BehaviorType.ReadOnly);

            _newPriceBehaviorsSet = new ArrayList<Behavior>();
            _newPriceBehaviorsSet.add(requiredBehavior);
            _newPriceBehaviorsSet.add(readOnlyBehavoir);
        }
        else
        {
            requiredBehavior = _newPriceBehaviorsSet.get(0);
            readOnlyBehavoir = _newPriceBehaviorsSet.get(1);
        }

        ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();

        boolean isRequired = isPriceRequired();

        boolean isReadOnly = consumerPromotionTypeObjectCategory == null || !consumerPromotionTypeObjectCategory.getAllowPriceInDefinition()
                || getPriceListId() != null;

        requiredBehavior.setValue(isRequired);
        readOnlyBehavoir.setValue(isReadOnly);

        return _newPriceBehaviorsSet;
    }

    private String getObjectName()
            throws Exception
    {
        return getObjectOrAttributeEntryName(_objectEntityId, _objectEntityElementId);
    }

    /**
     * Names are resolved by the repository within the object category, for either the object
     * itself or an attribute entry.
     */
    private String getObjectOrAttributeEntryName(Integer entityId, Integer entityElementId)
            throws Exception
    {
        ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();

        return consumerPromotionObjectRepository.getObjectName(_consumerPromotionObjectCategoryId, entityId, entityElementId);
    }

    /**
     * Quantity is both visible and required exactly when quantities are supported. The list holds
     * visibility at index 0 and required at index 1.
     */
    private List<Behavior> getSupportQuantitiesBehaviorSet()
            throws Exception
    {
        Behavior requiredBehavior;
        Behavior visibleBehavior;

        if (_supportQuantitiesBehaviorSet == null)
        {
            requiredBehavior = new Behavior();
            requiredBehavior.setBehaviorType(BehaviorType.Required);

            visibleBehavior = new Behavior();
            visibleBehavior.setBehaviorType(BehaviorType.Visible);

            _supportQuantitiesBehaviorSet = new ArrayList<Behavior>();
            _supportQuantitiesBehaviorSet.add(visibleBehavior);
            _supportQuantitiesBehaviorSet.add(requiredBehavior);
        }
        else
        {
            visibleBehavior = _supportQuantitiesBehaviorSet.get(0);
            requiredBehavior = _supportQuantitiesBehaviorSet.get(1);
        }

        boolean isSupportsQuantities = isSupportsQuantities();

        visibleBehavior.setValue(isSupportsQuantities);
        requiredBehavior.setValue(isSupportsQuantities);

        return _supportQuantitiesBehaviorSet;
    }

    /**
     * Same layout as the quantity set, driven by supportsUnits.
     */
    private List<Behavior> getSupportUnitsBehaviorSet()
            throws Exception
    {
        Behavior requiredBehavior;
        Behavior visibleBehavior;

        if (_supportUnitsBehaviorSet == null)
        {
            requiredBehavior = new Behavior();
            requiredBehavior.setBehaviorType(BehaviorType.Required);

            visibleBehavior = new Behavior();
            visibleBehavior.setBehaviorType(BehaviorType.Visible);

            _supportUnitsBehaviorSet = new ArrayList<Behavior>();
            _supportUnitsBehaviorSet.add(visibleBehavior);
            _supportUnitsBehaviorSet.add(requiredBehavior);
        }
        else
        {
            visibleBehavior = _supportUnitsBehaviorSet.get(0);
            requiredBehavior = _supportUnitsBehaviorSet.get(1);
        }

        boolean supportsUnits = supportsUnits();

        visibleBehavior.setValue(supportsUnits);
        requiredBehavior.setValue(supportsUnits);

        return _supportUnitsBehaviorSet;
    }

    /**
     * Exceptions from the lookup are passed to ExceptionHandler. If the flag is still unset
     * afterwards, the method returns false instead of failing.
     */
    private boolean isPriceRequired()
    {
        try
        {
            if (_priceRequired == null)
            {
                ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = getConsumerPromotionTypeObjectCategory();

                if (consumerPromotionTypeObjectCategory != null)
                {
                    _priceRequired = consumerPromotionTypeObjectCategory.getIsPriceMandatory();
                }
                else
                {
                    _priceRequired = Boolean.FALSE;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
        return _priceRequired != null && _priceRequired;

    }

    /**
     * The icon is looked up by the element id alone, whatever the object entity is.
     */
    private void loadObjectIcon()
            throws Exception
    {
        _objectIconId = ProductRepository.getProductTypeIcon(_objectEntityElementId);
    }

    /**
     * Units are fetched once per instance and only for Product objects. setBaseUnit runs on every
     * call where a unit map exists.
     */
    private void loadProductUnits()
            throws Exception
    {
        if (_productUnits == null && _objectEntityId == mobile.touch.domain.EntityType.Product.getValue())
        {
            ProductUnitRepository productUnitRepository = new ProductUnitRepository();

            _productUnits = productUnitRepository.getProductUnitCollectionByProductId(_objectEntityElementId);
        }

        if (_productUnits != null)
        {
            setBaseUnit();
        }
    }

    /**
     * Picks the first unit flagged as base. Iteration order of the map values decides which one if
     * several are flagged.
     */
    private void setBaseUnit()
            throws Exception
    {
        Collection<ProductUnit> productUnits = _productUnits.values();

        ProductUnit baseProductUnit = null;

        for (ProductUnit productUnit : productUnits)
        {
            if (productUnit.isBaseUnit())
            {
                baseProductUnit = productUnit;
                break;
            }
        }

        // A product category whose units include no base unit is treated as a data error, and
        // loading stops with a LibraryException.
        if (baseProductUnit == null
                && _consumerPromotionObjectCategory.getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue())
        {
            throw new LibraryException(BaseUnitRequirementErrorMessage);
        }

        _baseProductUnit = baseProductUnit;

        // When no unit is selected yet, the base unit is selected. A pseudo quantity with no
        // quantity yet is kept, so the unit id is only assigned. Otherwise it goes through
        // setUnitId, which also recomputes _pseudoQuantity from the current _quantity,
        // recalculates the price, fires UnitId and marks the entity modified.
        if (_unitId == null && _baseProductUnit != null)
        {
            if (_quantity == null && _pseudoQuantity != null)
            {
                _unitId = _baseProductUnit.getUnitId();
            }
            else
            {
                setUnitId(_baseProductUnit.getUnitId());
            }
        }
    }

    /**
     * Loads the category by id only when none is cached yet; a null id clears it.
     */
    private void setupConsumerPromotionObjectCategory()
            throws Exception
    {
        if (_consumerPromotionObjectCategoryId != null)
        {
            if (_consumerPromotionObjectCategory == null)
            {
                EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionObjectCategoryId", _consumerPromotionObjectCategoryId);
                Entity entity = mobile.touch.domain.EntityType.ConsumerPromotionObjectCategory.getEntity();

                _consumerPromotionObjectCategory = (ConsumerPromotionObjectCategory) EntityElementFinder.find(entityIdentity, entity);

                ConsumerPromotion consumerPromotion = getConsumerPromotion();

                if (consumerPromotion != null)
                {
                    // Stamps the loaded category with the owning promotion's type id. With no
                    // promotion, the type id is left unset.
                    _consumerPromotionObjectCategory.setConsumerPromotionTypeId(consumerPromotion.getConsumerPromotionTypeId());
                }
            }
        }
        else
        {
            _consumerPromotionObjectCategory = null;
        }
    }

    // Przekazuje dalej wyjątek bez jego deklarowania.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T
    {
        // Because the cast to T is erased, the checked throwable is thrown as is without being
        // wrapped. The RuntimeException return type only lets callers write throw rethrow(...);
        // the method itself never returns normally.
        throw (T) thrown;
    }
}
