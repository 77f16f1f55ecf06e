/*
 * Models one shopping cart line: a product, a chosen unit of measure and a quantity, with the
 * product's units loaded from ProductUnitRepository when the element is built. Quantity and unit
 * changes mark the entity modified and raise property-change events, and getValidateInfo checks
 * both fields. The public operations addToCart, increaseQuantity, swipeIncreaseQuantity, persist
 * and remove each build an AspectJ join point, run the TouchEntityElementAspect before advice, and
 * ask EntityOperationManager.around whether to proceed. Each runs its real body only when around
 * returns false, and always runs the after advice. Persisting then forwards the element to
 * ShoppingCartManager according to the state it had before saving.
 */
package mobile.touch.domain.entity.shoppingcart;

import android.support.annotation.NonNull;

import zallatia.common.RefreshElement;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.Application;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Iterator;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * A persistent entity element; its clone override copies every field and the entity state into a
 * fresh instance.
 */
public class ShoppingCartElement
            extends TouchPersistanceEntityElement implements Cloneable
{
    //#region Fields

    private static JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    /**
     * ajc$tjp_0 to ajc$tjp_4 describe addToCart, increaseQuantity, persist, remove and
     * swipeIncreaseQuantity, in that order; ajc$preClinit fills them, and each public operation
     * passes its descriptor to Factory.makeJP and the aspect.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;

    /**
     * One descriptor is shared by every instance; it is passed to the base constructor and to
     * EntityElementFinder.find.
     */
    private static final Entity ENTITY;

    /**
     * These user messages are resolved once, when the class loads, through the Dictionary in the
     * static block.
     */
    private static final String QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE;
    private static final String QUANTITY_REQUIRED_ERROR_MESSAGE;
    private static final String UNIT_ID_REQUIRED_ERROR_MESSAGE;

    private Integer _productId;
    /**
     * Holds the product's units keyed by unit id; in this class it is set only by build and clone.
     */
    private Map<Integer, ProductUnit> _productUnits;
    private Integer _shoppingCartDefinitionId;
    /**
     * Used as a key into _productUnits by getUnitName, calculatePseudoQuantity and
     * calculateQuantityForUnit.
     */
    private Integer _unitId;
    private BigDecimal _quantity;
    //#endregion

    //#region Constructors

    static
    {
        // Runs before anything else in the static block, so the join point descriptors are ready
        // before any advised operation can be called.
        ajc$preClinit();

        ENTITY = new Entity(EntityType.ShoppingCartElement.getValue());

        Dictionary dictionary = Dictionary.getInstance();

        QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE = dictionary.translate("be35d4e7-3a63-4082-a41d-41c3511ad452", "Ilo\u015b\u0107 musi by\u0107 wi\u0119ksza od", ContextType.UserMessage);
        QUANTITY_REQUIRED_ERROR_MESSAGE = dictionary.translate("e9a6358a-67d5-4b86-8cce-1c7c0b9f060c", "Ilo\u015b\u0107 jest wymagana.", ContextType.UserMessage);
        UNIT_ID_REQUIRED_ERROR_MESSAGE  = dictionary.translate("91e3cd57-05e4-4960-9b1f-c4c4fcff83ae", "Jednostka miary jest wymagana.", ContextType.UserMessage);
    }

    /**
     * Tworzy nowy pusty obiekt klasy {@link ShoppingCartElement}
     */
    public ShoppingCartElement()
    {
        super(ENTITY, null);
    }
    //#endregion

    //#region Properties

    /**
     * Pobiera id towaru
     * @return id towaru
     */
    public Integer getProductId()
    {
        return _productId;
    }

    /**
     * Ustawia id towaru
     * @param productId Id towaru
     */
    public void setProductId(Integer productId)
    {
        _productId = productId;
    }

    /**
     * Pobiera kolekcje jednostek towaru
     * @return kolekcja jednostek towaru
     */
    public Map<Integer, ProductUnit> getProductUnits()
    {
        // Returns the map itself, not a copy, so a caller that changes it changes the unit lookups
        // of this element too.
        return _productUnits;
    }

    /**
     * Pobiera pseudo ilość towaru
     * @return Pseudo ilość towaru
     */
    public BigDecimal getPseudoQuantity()
            throws Exception
    {
        // Computed afresh on each call from quantity and unit, and null when either is missing.
        return calculatePseudoQuantity();
    }

    /**
     * Nie wykonuje żadnej operacji.
     * @param quantityInUnit W jednostce {@link ProductUnit}
     */
    public void setPseudoQuantity(BigDecimal quantityInUnit)
            throws Exception
    {
    }

    /**
     * Pobiera ilość towaru.
     * @return Ilość towaru.
     */
    public BigDecimal getQuantity()
    {
        return _quantity;
    }

    /**
     * Ustawia ilość towaru.
     * @param quantity Ilość towaru
     */
    public void setQuantity(BigDecimal quantity)
            throws Exception
    {
        _quantity = quantity;

        // Unlike setProductId, this marks the entity modified and notifies listeners under the
        // name Quantity, which is the same field name getValidateInfo matches.
        modified();
        onPropertyChange("Quantity", _quantity);
    }

    /**
     * Pobiera id definicji operacji
     *
     * @return Id definicji
     */
    public Integer getShoppingCartDefinitionId()
    {
        return _shoppingCartDefinitionId;
    }

    /**
     * Ustawia Id definicji operacji.
     *
     * @param shoppingCartDefinitionId Id definicji
     */
    public void setShoppingCartDefinitionId(Integer shoppingCartDefinitionId)
    {
        _shoppingCartDefinitionId = shoppingCartDefinitionId;
    }

    /**
     * Pobiera id jednostki miary.
     * @return Jednostka miary
     */
    public Integer getUnitId()
    {
        return _unitId;
    }

    /**
     * Ustawia jednostkę miary
     * @param unitId Wybrana jednostka
     */
    public void setUnitId(Integer unitId)
            throws Exception
    {
        _unitId = unitId;

        // Marks the entity modified and fires UnitId, the field name getValidateInfo checks
        // against the required-unit message.
        modified();
        onPropertyChange("UnitId", _unitId);
    }

    /**
     * Pobiera nazwę jednostki miary.
     * @return Nazwa jednostki miary
     */
    public String getUnitName()
    {
        // Stays null when no unit is chosen, when the units map is null or empty, or when the
        // chosen id is not among the product's units.
        String unitName = null;

        if(_unitId != null && _productUnits != null && !_productUnits.isEmpty())
        {
            ProductUnit productUnit = _productUnits.get(_unitId);

            if(productUnit != null)
            {
                unitName = productUnit.getName();
            }
        }

        return unitName;
    }

    @Override
    public PropertyValidation getValidateInfo(String documentField)
            throws Exception
    {
        PropertyValidation propertyValidation = null;

        // A field for which isConnectionAvailable is false gets no validation, and the method
        // returns null.
        if(isConnectionAvailable(documentField))
        {
            if(documentField.equals("UnitId"))
            {
                propertyValidation = EntityValidationHelper.validateId(this, documentField,
                        getUnitId(), UNIT_ID_REQUIRED_ERROR_MESSAGE, true);
            }
            else if(documentField.equals("Quantity"))
            {
                // Quantity validation pairs BigDecimal.ZERO with the negative-or-zero message; the
                // trailing nulls are passed for the remaining options.
                propertyValidation = EntityValidationHelper.validateBigDecimal(this, documentField,
                        getQuantity(), QUANTITY_REQUIRED_ERROR_MESSAGE, true,
                        BigDecimal.ZERO, QUANTITY_NEGATIVE_OR_ZERO_ERROR_MESSAGE, true,
                        null, null, null);
            }
            else
            {
                // Any other field name falls back to the rules of the base class.
                propertyValidation = super.getValidateInfo(documentField);
            }
        }

        return propertyValidation;
    }

    //#endregion

    //#region Public

    /**
     * Tworzy nowy obiekt klasy {@link ShoppingCartElement}.
     * @param productId ID {@link Product}
     * @param shoppingCartDefinitionId ID definicji
     * @param unitId ID {@link ProductUnit}
     * @param quantity Ilość towaru
     * @return obiekt klasy {@link ShoppingCartElement}.
     */
    public static ShoppingCartElement build(int productId, int shoppingCartDefinitionId, Integer unitId, BigDecimal quantity)
            throws Exception
    {
        // Product and definition ids are assigned straight to the fields, so no modified() call or
        // change event is raised for them.
        ShoppingCartElement shoppingCartElement = new ShoppingCartElement();

        shoppingCartElement._productId = productId;
        shoppingCartElement._shoppingCartDefinitionId = shoppingCartDefinitionId;

        ProductUnitRepository productUnitRepository = new ProductUnitRepository();
        // The product's units are loaded once here; unit name, pseudo quantity and unit conversion
        // all read from this map afterwards.
        shoppingCartElement._productUnits = productUnitRepository.getProductUnitCollectionByProductId(productId);

        // An explicit unit wins. Otherwise the first unit flagged as default, in the map's
        // iteration order, is used. The unit stays null if no unit is flagged or if the map is
        // null.
        if(unitId != null)
        {
            shoppingCartElement._unitId = unitId;
        }
        else if(shoppingCartElement._productUnits != null)
        {
            boolean foundDefault = false;
            ProductUnit productUnit;

            // The loop ends as soon as foundDefault is set, so if two units are flagged as
            // default, the one the iterator returns first is kept.
            for (Iterator<ProductUnit> productUnitsIterator = shoppingCartElement._productUnits.values().iterator();
                 productUnitsIterator.hasNext() && !foundDefault;
                 )
            {
                productUnit = productUnitsIterator.next();

                if(productUnit.isDefaultUnit())
                {
                    // Takes the id from the unit object itself, not from the map key.
                    shoppingCartElement._unitId = productUnit.getUnitId();
                    foundDefault = true;
                }
            }
        }

        // A given quantity goes through setQuantity, so it marks the element modified and fires
        // Quantity. A missing one is written directly as zero, e.g. build(5, 2, null, null) yields
        // quantity 0 with no event.
        if (quantity != null)
        {
            shoppingCartElement.setQuantity(quantity);
        }
        else
        {
            shoppingCartElement._quantity = BigDecimal.ZERO;
        }

        // Every built element gets purpose id 1 through the setter; clone copies _entityPurposeId
        // directly instead.
        shoppingCartElement.setEntityPurposeId(1);

        return shoppingCartElement;
    }

    /**
     * Znajduje element dokumentu przy użyciu id
     * @param id Poszukiwane id
     * @return Element dokumentu
     */
    public static ShoppingCartElement find(int id)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ShoppingCartElementId", id);
        // The result is cast to ShoppingCartElement, so the finder must return an instance of this
        // class for ENTITY.
        return (ShoppingCartElement)EntityElementFinder.find(entityIdentity, ENTITY);
    }

    /**
     * Zwraca klon obiektu
     * @return Obiekt
     */
    @Override
    protected Object clone()
            throws CloneNotSupportedException
    {
        // Fields are copied directly into a fresh instance, so no change events fire. The units
        // map reference is shared, not copied.
        ShoppingCartElement shoppingCartElement = new ShoppingCartElement();

        shoppingCartElement._productId = _productId;
        shoppingCartElement._shoppingCartDefinitionId = _shoppingCartDefinitionId;
        shoppingCartElement._productUnits = _productUnits;
        shoppingCartElement._unitId = _unitId;
        shoppingCartElement._quantity  = _quantity;
        shoppingCartElement._entityPurposeId = _entityPurposeId;

        // State is copied too, so the clone keeps a New, Changed or Deleted status and takes the
        // same branch when persisted.
        shoppingCartElement.setState(getState());

        return shoppingCartElement;
    }
    //#endregion

    //#region Private

    /**
     * Wyliczamy pseudo ilość.
     */
    private BigDecimal calculatePseudoQuantity()
            throws Exception
    {
        BigDecimal pseudoQuantity = null;

        // Returns null unless both quantity and unit are set; the unit looked up in _productUnits
        // is handed to UnitCalculator as it is.
        if(_quantity != null && _unitId != null)
        {
            ProductUnit productUnit = _productUnits.get(_unitId);

            pseudoQuantity = UnitCalculator.pseudoQuantityFromQuantity(_quantity, productUnit);
        }

        return pseudoQuantity;
    }

    // Rethrows any throwable without wrapping it, even when it is a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T
    {
        // The advice methods declare no exceptions, so their caught Throwable reaches callers of
        // addToCart and the other operations this way, as its original checked type.
        throw (T) thrown;
    }

    //#endregion

    //#region Aspects

    private static void ajc$preClinit()
    {
        // Each descriptor names the method execution it stands for. The advice reads eventIdentity
        // from these signatures, so changing a method name string here changes the event name sent
        // to EntityOperationManager.
        Factory factory = new Factory("ShoppingCartElement.java", ShoppingCartElement.class);
        ajc$tjp_0 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "addToCart", "mobile.touch.domain.entity.shoppingcart.ShoppingCartElement",
                        "", "", "java.lang.Exception", "void"), 110);
        ajc$tjp_1 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "increaseQuantity",
                        "mobile.touch.domain.entity.shoppingcart.ShoppingCartElement", "", "", "java.lang.Exception", "void"),
                210);
        ajc$tjp_2 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.shoppingcart.ShoppingCartElement", "",
                        "", "java.lang.Exception", "void"), 220);
        ajc$tjp_3 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "remove", "mobile.touch.domain.entity.shoppingcart.ShoppingCartElement", "",
                        "", "java.lang.Exception", "void"), 236);
        ajc$tjp_4 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "swipeIncreaseQuantity",
                        "mobile.touch.domain.entity.shoppingcart.ShoppingCartElement", "", "", "java.lang.Exception", "void"),
                245);
    }

    /**
     * Zwiększa ilość danego elementu o jeden i zapisuje zmodyfikowany element.
     * @throws Exception
     */
    private void addToCart_aroundBody0(JoinPoint jp)
            throws Exception
    {
        // When both quantity and unit are set, the element is incremented and saved; otherwise
        // only increaseQuantity runs and nothing is persisted here. Each inner call passes through
        // its own join point and around check.
        if(_quantity != null && _unitId != null)
        {
            swipeIncreaseQuantity();
            persist();
        }
        else
        {
            increaseQuantity();
        }
    }

    private static void addToCart_aroundBody1$advice(ShoppingCartElement element, JoinPoint jp, TouchEntityElementAspect aspectInstance,
                                      AroundClosure thisAroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            // Binds the operation manager to the current application before asking it whether to
            // intercept.
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());

            // eventIdentity is the method name (addToCart), dataSource is the declaring type's
            // simple name (ShoppingCartElement), and the entity is the join point target, which is
            // this element.
            String eventIdentity  = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String dataSource = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            // When around returns true, the original body is skipped entirely.
            if (!eom.around(entity, dataSource, eventIdentity))
            {
                element.addToCart_aroundBody0(jp);
            }
        }
        catch(Throwable throwable)
        {
            // Any failure, including one thrown by the body, leaves through rethrow without
            // wrapping.
            throw rethrow(throwable);
        }
    }

    public void addToCart()
            throws Exception
    {
        // This element is passed as both the executing object and the target; the advice reads the
        // target back as the entity.
        JoinPoint jp = Factory.makeJP(ajc$tjp_0, this, this);

        // The before advice runs first and then the around path. The after advice sits in finally,
        // so it runs even when the body or the manager throws.
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_0);
            addToCart_aroundBody1$advice(this, jp,
                    TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_0);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_0);
        }
    }

    private void increaseQuantity_aroundBody2(JoinPoint jp)
            throws Exception
    {
        BigDecimal quantity = getQuantity();

        BigDecimal quantityZero= new BigDecimal("0");
        // compareTo ignores scale, so 0.00 counts as zero here. Null or zero becomes
        // BigDecimal.ZERO, and one is then added, as in swipeIncreaseQuantity.
        if ((quantity == null) || (quantity.compareTo(quantityZero) == 0))
            quantity = BigDecimal.ZERO;

        // DECIMAL128 limits the sum to 34 significant digits; for example 2.5 becomes 3.5, and
        // null or 0.00 becomes 1.
        quantity = quantity.add(BigDecimal.ONE, MathContext.DECIMAL128);

        // Going through setQuantity marks the element modified and fires Quantity, but nothing is
        // persisted here.
        setQuantity(quantity);
    }

    private static void increaseQuantity_aroundBody3$advice(ShoppingCartElement element, JoinPoint jp, TouchEntityElementAspect aspectInstance,
                                       AroundClosure thisAroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());

            String eventIdentity  = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String dataSource = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            // Uses the same gate as addToCart, keyed by the event name increaseQuantity.
            if (!eom.around(entity, dataSource, eventIdentity))
            {
                element.increaseQuantity_aroundBody2(jp);
            }

        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public void increaseQuantity()
            throws Exception
    {
        // Follows the same before, around and after sequence as addToCart, using descriptor
        // ajc$tjp_1.
        JoinPoint jp = Factory.makeJP(ajc$tjp_1, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_1);
            increaseQuantity_aroundBody3$advice(this, jp,
                    TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_1);
        }
    }

    private static void persist_aroundBody5$advice(ShoppingCartElement element, JoinPoint jp, TouchEntityElementAspect aspectInstance,
                                       AroundClosure thisAroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());

            String eventIdentity  = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String dataSource = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            // Uses the same gate, keyed by the event name persist; when around returns true,
            // super.persist is never reached.
            if (!eom.around(entity, dataSource, eventIdentity))
            {
                element.persist_aroundBody4(jp);
            }
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    private void persist_aroundBody4(JoinPoint jp)
            throws Exception
    {
        //Pobranie stanu obiektu przed wykonaniem operacji biznesowych
        EntityState entityState = getState();

        // The cart update below is chosen from the state captured before this save.
        super.persist();

        //W zależności od stanu wykonanie odpowiednich operacji na koszyku.
        switch(entityState)
        {
            // New and Changed elements are sent to ShoppingCartManager as modified, Deleted ones
            // are removed from it, and any other state only saves.
            case New:
            case Changed:
                ShoppingCartManager.getInstance().modifyShoppingCartElement(this);
                break;
            case Deleted:
                ShoppingCartManager.getInstance().removeShoppingCartElement(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected RefreshElement getRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        // The refresh notice carries only the ShoppingCartElement entity type id; no element id is
        // set.
        element.setEntityId(EntityType.ShoppingCartElement.getValue());
        return element;
    }

    /**
     * Overrides the base persist, so every save, including the one made by remove, passes through
     * the aspect and the EntityOperationManager gate before super.persist runs in the body.
     */
    @Override
    public void persist()
            throws Exception
    {
        JoinPoint jp = Factory.makeJP(ajc$tjp_2, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_2);
            persist_aroundBody5$advice(this, jp,
                    TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_2);
        }
    }

    private static void remove_aroundBody7$advice(ShoppingCartElement element, JoinPoint jp, TouchEntityElementAspect aspectInstance,
                                    AroundClosure thisAroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());

            String eventIdentity  = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String dataSource = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            // Uses the same gate, keyed by the event name remove.
            if (!eom.around(entity, dataSource, eventIdentity))
            {
                element.remove_aroundBody6(jp);
            }
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    private void remove_aroundBody6(JoinPoint jp)
            throws Exception
    {
        // Deletion is a state change followed by persist, which takes the Deleted branch and calls
        // removeShoppingCartElement. Because persist has its own join point, the around gate is
        // asked twice.
        setState(EntityState.Deleted);
        persist();
    }

    public void remove()
            throws Exception
    {
        // Uses descriptor ajc$tjp_3 with the same before, around and after sequence as the other
        // operations.
        JoinPoint jp = Factory.makeJP(ajc$tjp_3, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_3);
            remove_aroundBody7$advice(this, jp,
                    TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_3);
        }
    }

    private void swipeIncreaseQuantity_aroundBody8(JoinPoint jp)
            throws Exception
    {
        BigDecimal quantity = getQuantity();

        // Only null is reset here. A zero with scale is kept, so 0.00 becomes 1.00, while
        // increaseQuantity turns 0.00 into 1 because compareTo treats the two as equal.
        if (quantity ==null)
        {
            quantity = BigDecimal.ZERO;
        }

        // Uses the same DECIMAL128 addition as increaseQuantity; for example 4 becomes 5.
        quantity = quantity.add(BigDecimal.ONE, MathContext.DECIMAL128);

        setQuantity(quantity);
    }

    private static void swipeIncreaseQuantity_aroundBody9$advice(ShoppingCartElement element, JoinPoint jp, TouchEntityElementAspect aspectInstance,
                                      AroundClosure thisAroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());

            String eventIdentity  = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String dataSource = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            // Uses the same gate, keyed by the event name swipeIncreaseQuantity; addToCart calls
            // this path before it persists.
            if (!eom.around(entity, dataSource, eventIdentity))
            {
                element.swipeIncreaseQuantity_aroundBody8(jp);
            }
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public void swipeIncreaseQuantity()
            throws Exception
    {
        // Uses descriptor ajc$tjp_4 with the same before, around and after sequence as the other
        // operations.
        JoinPoint jp = Factory.makeJP(ajc$tjp_4, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_4);
            swipeIncreaseQuantity_aroundBody9$advice(this, jp,
                    TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_4);
        }
    }

    //#endregion Aspects

    /**
     * Metoda aktualizująca wartości obiektu
     * @param shoppingCartElementToUpdate new values which have to be updated
     */
    public void updateValues(@NonNull ShoppingCartElement shoppingCartElementToUpdate)
    {
        // Only quantity and unit are copied, directly, with no modified() call and no change
        // events; product, definition id and units map stay as they are.
        this._quantity = shoppingCartElementToUpdate._quantity;
        this._unitId = shoppingCartElementToUpdate._unitId;
    }

    /**
     * Converts a quantity given in another unit into this element's unit. The added unit's
     * quantity becomes a pseudo quantity, which is then turned back into a quantity in _unitId.
     * Returns null when addedUnitId is not among the product's units or when this element has no
     * unit.
     */
    public BigDecimal calculateQuantityForUnit(BigDecimal quantityInAddedUnit, Integer addedUnitId)
        throws Exception
    {
        BigDecimal recalculatedQuantity = null;

        ProductUnit addedProductUnit = _productUnits.get(addedUnitId);

        if(addedProductUnit != null && _unitId != null)
        {
            BigDecimal pseudoQuantityInAddedUnit = UnitCalculator.pseudoQuantityFromQuantity(quantityInAddedUnit, addedProductUnit);
            ProductUnit productUnit = _productUnits.get(_unitId);
            recalculatedQuantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantityInAddedUnit, productUnit);
        }

        return recalculatedQuantity;
    }
}
