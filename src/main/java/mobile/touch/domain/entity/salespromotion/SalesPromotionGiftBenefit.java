/*
 * Models one gift benefit of a sales promotion: an amount of a product that is granted, with
 * settlement prices and values. The amount is kept in two forms, a quantity and a pseudo quantity
 * in the currently selected unit, and the setters keep the two in step through UnitCalculator. The
 * constructors that take a definition load the product's units through the repository and pick a
 * base unit, and the multiplicity constructor then derives the quantities from the definition.
 * Every quantity change clamps the user-modified quantity and recomputes the settlement net and
 * gross values. calculateSettlementValue and setBaseUnit run between TouchEntityElementAspect
 * before and after hooks, and EntityOperationManager can take over either operation, so their
 * bodies run only when it declines.
 */
package mobile.touch.domain.entity.salespromotion;

import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Application;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class SalesPromotionGiftBenefit extends TouchPersistanceEntityElement
{
    /**
     * Entity descriptor shared by all instances. It is passed to every base constructor and to
     * find, and it is assigned in the static initializer after the join point parts exist.
     */
    private static final Entity _entity;

    /**
     * Source of the benefit product id, default unit, prices, discount, gift type and calculation
     * mode. Only the definition constructors assign it and there is no setter, so members that
     * delegate to it need one of those constructors.
     */
    private SalesPromotionGiftBenefitDefinition _definition;

    private final ProductUnitRepository _unitRepository = new ProductUnitRepository();
    /**
     * Units of the benefit product keyed by unit id, filled by reloadUnits. Lookups through
     * getUnitId can return null when the id is not among them.
     */
    private final Map<Integer, ProductUnit> _units = new HashMap<Integer, ProductUnit>();
    /**
     * First unit in _units flagged as base unit, or null when none is flagged. It is used as the
     * source unit for price conversion.
     */
    private ProductUnit _baseUnit;

    private int _salesPromotionGiftBenefitId;
    private int _salesPromotionId;
    private int _salesPromotionConditionThresholdId;
    private int _documentId;
    private int _salesPromotionGiftBenefitDefinitionId;
    private Integer _multiplicity;
    private Integer _allowModification;
    /**
     * Quantity in the units UnitCalculator converts to, paired with _pseudoQuantity in the current
     * unit; setQuantity and setPseudoQuantity keep both in step.
     */
    private BigDecimal _quantity;
    private BigDecimal _pseudoQuantity;
    /**
     * A zero maximum means there is no restriction: getMaxQuantity then reports _quantity and
     * setUserModifiedQuantity caps by _quantity instead.
     */
    private BigDecimal _maxQuantity;
    private BigDecimal _maxPseudoQuantity;
    private BigDecimal _minQuantity;
    private BigDecimal _minPseudoQuantity;
    private BigDecimal _thresholdValueToMultiply;
    private BigDecimal _settlementBaseGrossPrice;
    private BigDecimal _settlementBaseNetPrice;
    private BigDecimal _settlementGrossPrice;
    private BigDecimal _settlementNetPrice;
    private BigDecimal _settlementGrossValue;
    private BigDecimal _settlementNetValue;
    /**
     * Optional user override. When it is non-null it replaces _quantity in the settlement values,
     * and it is clamped whenever the quantity or the maximum changes.
     */
    private BigDecimal _userModifiedQuantity;
    /**
     * Null means the definition's unit is used; see getUnitId.
     */
    private Integer _unitId;
    private boolean _wasChangedByUser;
    private boolean _isCanceled;

    /**
     * Factor applied to the pseudo quantity in recalculateQuantity; null leaves the pseudo
     * quantity unscaled.
     */
    private BigDecimal _descriptiveConditionMultiplicity;

    public static SalesPromotionGiftBenefit find(int salesPromotionGiftBenefitId)
        throws Exception
    {
        // The key pairs the identifier column name with the requested id, and the lookup runs
        // against the shared _entity descriptor.
        EntityIdentity _keyIdentity = new EntityIdentity("SalesPromotionGiftBenefitId", salesPromotionGiftBenefitId);

        return (SalesPromotionGiftBenefit) EntityElementFinder.find(_keyIdentity, _entity);
    }

    public SalesPromotionGiftBenefit()
    {
        // No definition is attached here. The limits start at zero, which the getters and setters
        // treat as unrestricted.
        super(_entity, null);

        _maxPseudoQuantity = BigDecimal.ZERO;
        _maxQuantity = BigDecimal.ZERO;
        _minPseudoQuantity = BigDecimal.ZERO;
        _minQuantity = BigDecimal.ZERO;
    }

    public SalesPromotionGiftBenefit(SalesPromotionGiftBenefitDefinition definition)
        throws Exception
    {
        super(_entity, null);

        _definition = definition;
        _maxPseudoQuantity = BigDecimal.ZERO;
        _maxQuantity = BigDecimal.ZERO;
        _minPseudoQuantity = BigDecimal.ZERO;
        _minQuantity = BigDecimal.ZERO;
        // The definition id is what equals and hashCode compare, so it is copied before anything
        // else can use the instance.
        _salesPromotionGiftBenefitDefinitionId = _definition.getSalesPromotionGiftBenefitDefinitionId();

        // Loading the units needs _definition for the product id, so it must follow that
        // assignment.
        this.initialize();
    }

    public SalesPromotionGiftBenefit(SalesPromotionGiftBenefitDefinition definition, Integer multiplicity, BigDecimal descriptiveConditionMultiplicity)
        throws Exception
    {
        super(_entity, null);

        _definition = definition;
        _maxPseudoQuantity = BigDecimal.ZERO;
        _maxQuantity = BigDecimal.ZERO;
        _minPseudoQuantity = BigDecimal.ZERO;
        _minQuantity = BigDecimal.ZERO;
        _salesPromotionGiftBenefitDefinitionId = _definition.getSalesPromotionGiftBenefitDefinitionId();
        _descriptiveConditionMultiplicity = descriptiveConditionMultiplicity;
        _multiplicity = multiplicity;

        // Units must be loaded before recalculateQuantity, because every conversion looks up the
        // current unit in _units.
        this.initialize();

        // Example: definition quantity 2 and multiplicity 3 give a pseudo quantity of 6; a
        // descriptive multiplicity of 1.5 raises it to 9.
        this.recalculateQuantity(multiplicity);
    }

    public Integer getAllowModification()
    {
        return _allowModification;
    }

    public void setAllowModification(Integer allowModification)
    {
        _allowModification = allowModification;
    }

    public ProductUnit getBaseUnit()
    {
        return _baseUnit;
    }

    /**
     * Builds a fresh benefit through the definition constructor, which reloads the units. It then
     * copies the quantity fields directly, bypassing the setters, so settlement values are not
     * recomputed. The user-modified quantity, ids, limits and settlement prices are not carried
     * over.
     */
    public SalesPromotionGiftBenefit getCopyForDocumentSplit()
        throws Exception
    {
        SalesPromotionGiftBenefit newGiftBenefit = new SalesPromotionGiftBenefit(_definition);
        newGiftBenefit._salesPromotionGiftBenefitDefinitionId = _salesPromotionGiftBenefitDefinitionId;
        newGiftBenefit._quantity = _quantity;
        newGiftBenefit._pseudoQuantity = _pseudoQuantity;
        newGiftBenefit._thresholdValueToMultiply = _thresholdValueToMultiply;
        newGiftBenefit._multiplicity = _multiplicity;
        newGiftBenefit._unitId = _unitId;
        newGiftBenefit._descriptiveConditionMultiplicity = _descriptiveConditionMultiplicity;
                
        return newGiftBenefit;
    }

    public SalesPromotionGiftBenefitDefinition getDefinition()
    {
        return _definition;
    }

    public BigDecimal getDescriptiveConditionMultiplicity()
    {
        return _descriptiveConditionMultiplicity;
    }

    public void setDescriptiveConditionMultiplicity(BigDecimal multiplicity)
    {
        _descriptiveConditionMultiplicity = multiplicity;
    }

    public BigDecimal getDiscount()
    {
        return _definition.getDiscount();
    }

    public int getDocumentId()
    {
        return _documentId;
    }

    public void setDocumentId(int value)
    {
        _documentId = value; 
    }

    /**
     * The element id is the benefit product id from the definition, matching the Product entity id
     * reported below.
     */
    public int getEntityElementId()
    {
        return _definition.getBenefitId();
    }

    public int getEntityId()
    {
        return EntityType.Product.getValue();
    }

    public BigDecimal getGrossPrice()
    {
        return _definition.getGrossPrice();
    }

    public boolean getIsCanceled()
    {
        return _isCanceled;
    }

    public void setIsCanceled(boolean value)
    {
        _isCanceled = value; 
    }

    public BigDecimal getMaxPseudoQuantity()
    {
        return _maxPseudoQuantity;
    }

    /**
     * The maximum can only grow: with a current maximum of 5, passing 3 keeps 5. _maxQuantity is
     * still recomputed from the kept value in the current unit.
     */
    public void setMaxPseudoQuantity(BigDecimal amount)
    {
        if (amount.compareTo(_maxPseudoQuantity) > 0)
        {
            _maxPseudoQuantity = amount;
        }
        
        _maxQuantity = this.calculateQuantity(_maxPseudoQuantity);
    }

    public BigDecimal getMaxQuantity()
    {
        // Falls back to _quantity while no positive maximum pseudo quantity is set.
        return ((_maxPseudoQuantity.compareTo(BigDecimal.ZERO) > 0) ? _maxQuantity : _quantity);
    }

    /**
     * Same raise-only rule as setMaxPseudoQuantity, here deriving the pseudo maximum from the
     * quantity maximum.
     */
    public void setMaxQuantity(BigDecimal amount)
    {
        if (amount.compareTo(_maxQuantity) > 0)
        {
            _maxQuantity = amount;
        }
        
        _maxPseudoQuantity = this.calculatePseudoQuantity(_maxQuantity);
    }

    public BigDecimal getMinPseudoQuantity()
    {
        return _minPseudoQuantity;
    }

    /**
     * Unlike the maximum, the minimum is replaced even when smaller.
     */
    public void setMinPseudoQuantity(BigDecimal amount)
    {
        _minPseudoQuantity = amount;
        _minQuantity = this.calculateQuantity(_minPseudoQuantity);
    }

    public BigDecimal getMinQuantity()
    {
        return _minQuantity;
    }

    public Integer getMultiplicity()
    {
        return _multiplicity;
    }

    public void setMultiplicity(Integer value)
    {
        _multiplicity = value;
    }

    public BigDecimal getNetPrice()
    {
        return _definition.getNetPrice();
    }

    public BigDecimal getPseudoQuantity()
    {
        return _pseudoQuantity;
    }

    /**
     * The order matters: convert to quantity first, then clamp the user override against the new
     * bound, then recompute the values. Unlike setQuantity, it does not call modified().
     */
    public void setPseudoQuantity(BigDecimal value)
        throws Exception
    {
        _pseudoQuantity = value;

        // getUnitId falls back to the definition's unit when no unit was chosen on this benefit.
        ProductUnit currentUnit = _units.get(this.getUnitId());
        _quantity = UnitCalculator.quanityFromPseudoQuantity(value, currentUnit);

        this.recalculateUserModifiedQuantityIfNedeed();
        this.calculateSettlementValue();
    }

    /**
     * Returns null when the current unit is not among the loaded units.
     */
    public BigDecimal getPseudoquantityFromQuantity(BigDecimal quantity)
    {
        BigDecimal pseudoquantity = null;
        ProductUnit currentUnit = _units.get(this.getUnitId());

        if (currentUnit != null)
        {
            pseudoquantity = UnitCalculator.pseudoQuantityFromQuantity(quantity, currentUnit);
        }

        return pseudoquantity;
    }

    public BigDecimal getQuantity()
    {
        return _quantity;
    }

    /**
     * Derives the pseudo quantity, clamps the user override, recomputes the settlement values and
     * then marks the element modified.
     */
    public void setQuantity(BigDecimal value)
        throws Exception
    {
        _quantity = value;
        _pseudoQuantity = this.calculatePseudoQuantity(_quantity);

        this.recalculateUserModifiedQuantityIfNedeed();
        this.calculateSettlementValue();
        this.modified();
    }

    /**
     * Converts an integer pseudo quantity and truncates the result with intValue, so 2.7 becomes
     * 2. Returns null when the unit is not loaded or the conversion yields null.
     */
    public Integer getQuantityFromPseudo(Integer pseudoQuantity)
    {
        Integer quantity = null;
        ProductUnit currentUnit = _units.get(this.getUnitId());

        if (currentUnit != null)
        {
            // The variable named pseudoquantity here holds the converted quantity.
            BigDecimal pseudoquantity = UnitCalculator.quanityFromPseudoQuantity
                        (BigDecimal.valueOf(pseudoQuantity), currentUnit);

            if (pseudoquantity != null)
            {
                quantity = pseudoquantity.intValue();
            }
            else
            {
                quantity = null;
            }
        }

        return quantity;
    }

    public int getQuantityInDefinition()
    {
        return _definition.getQuantity();
    }

    public int getSalesPromotionConditionThresholdDefinitionId()
    {
        return _definition.getSalesPromotionConditionThresholdDefinitionId();
    }

    public int getSalesPromotionConditionThresholdId()
    {
        return _salesPromotionConditionThresholdId;
    }

    public void setSalesPromotionConditionThresholdId(int value)
    {
        _salesPromotionConditionThresholdId = value;
    }

    public int getSalesPromotionGiftBenefitDefinitionId()
    {
        return _salesPromotionGiftBenefitDefinitionId;
    }

    public void setSalesPromotionGiftBenefitDefinitionId(int value)
    {
        _salesPromotionGiftBenefitDefinitionId = value;
    }

    public int getSalesPromotionGiftBenefitId()
    {
        return _salesPromotionGiftBenefitId;
    }

    public void setSalesPromotionGiftBenefitId(int value)
    {
        _salesPromotionGiftBenefitId = value;
    }

    public SalesPromotionGiftType getSalesPromotionGiftType()
    {
        return _definition.getGiftType();
    }

    public int getSalesPromotionId()
    {
        return _salesPromotionId;
    }

    public void setSalesPromotionId(int value)
    {
        _salesPromotionId = value;
    }

    public BigDecimal getSettlementBaseGrossPrice()
    {
        return _settlementBaseGrossPrice;
    }

    public void setSettlementBaseGrossPrice(BigDecimal value)
    {
        _settlementBaseGrossPrice = value;
        _settlementGrossPrice = this.calculatePriceInCurrentUnit(_settlementBaseGrossPrice);
    }

    public BigDecimal getSettlementBaseNetPrice()
    {
        return _settlementBaseNetPrice;
    }

    public void setSettlementBaseNetPrice(BigDecimal value)
    {
        _settlementBaseNetPrice = value;
        _settlementNetPrice = this.calculatePriceInCurrentUnit(_settlementBaseNetPrice);
    }

    public BigDecimal getSettlementGrossPrice()
    {
        return _settlementGrossPrice;
    }

    public void setSettlementGrossPrice(BigDecimal value)
    {
        _settlementGrossPrice = value;
    }

    public BigDecimal getSettlementGrossValue()
    {
        return _settlementGrossValue;
    }

    public void setSettlementGrossValue(BigDecimal value)
    {
        _settlementGrossValue = value;
    }

    public BigDecimal getSettlementNetPrice()
    {
        return _settlementNetPrice;
    }

    public void setSettlementNetPrice(BigDecimal value)
    {
        _settlementNetPrice = value;        
    }

    public BigDecimal getSettlementNetValue()
    {
        return _settlementNetValue;
    }

    public void setSettlementNetValue(BigDecimal value)
    {
        _settlementNetValue = value;
    }

    public BigDecimal getThresholdValueToMultiply()
    {
        return _thresholdValueToMultiply;
    }

    public void setThresholdValueToMultiply(BigDecimal value)
    {
        _thresholdValueToMultiply = value;
    }

    /**
     * A unit chosen on this benefit, for example by setBaseUnit, overrides the definition's unit.
     */
    public Integer getUnitId()
    {
        return ((_unitId == null) ? _definition.getUnitId() : _unitId);
    }

    /**
     * When no unit was chosen, the name comes from the definition. Otherwise it comes from the
     * loaded unit, or is null if that unit is missing from _units.
     */
    public String getUnitName()
    {
        String currentUnitName = null;

        if (_unitId == null)
        {
            currentUnitName = _definition.getUnitName();
        }
        else
        {
            ProductUnit currentUnit = _units.get(this.getUnitId());
            if (currentUnit != null)
            {
                currentUnitName = currentUnit.getName();
            }
        }

        return currentUnitName;
    }

    /**
     * Converts the user override, or the quantity when there is no override, into the current
     * unit. Returns zero when the unit id or unit is unknown.
     */
    public BigDecimal getUserModifiedPseudoQuantity()
    {
        BigDecimal quantity = BigDecimal.ZERO;
        Integer currentUnitId = this.getUnitId();

        if (currentUnitId != null)
        {
            ProductUnit productUnit = _units.get(currentUnitId);
            
            if (productUnit != null)
            {
                quantity = UnitCalculator.pseudoQuantityFromQuantity((_userModifiedQuantity != null) ? _userModifiedQuantity : _quantity, productUnit);
            }
        }

        return quantity;
    }

    /**
     * Stores the converted value without the clamping that setUserModifiedQuantity applies, then
     * recomputes the settlement values.
     */
    public void setUserModifiedPseudoQuantity(BigDecimal value)
        throws Exception
    {
        ProductUnit currentUnit = _units.get(this.getUnitId());
        _userModifiedQuantity = UnitCalculator.quanityFromPseudoQuantity(value, currentUnit);
        this.calculateSettlementValue();
    }

    public BigDecimal getUserModifiedQuantity()
    {
        return _userModifiedQuantity;
    }

    /**
     * Null clears the override. Examples: -1 becomes 0; with a maximum of 10, 12 becomes 10; with
     * no maximum and a quantity of 4, 6 becomes 4. Values between the quantity and a positive
     * maximum pass through unchanged.
     */
    public void setUserModifiedQuantity(BigDecimal value)
        throws Exception
    {
        if (value == null)
            _userModifiedQuantity = null;
        else
        {
            // Negative values become 0; otherwise the value is capped by the maximum quantity from restrictions (when set) or by the quantity.
            if (value.compareTo(BigDecimal.ZERO) < 0)
            {
                value = BigDecimal.ZERO;
            }
            else if ((_maxQuantity.compareTo(BigDecimal.ZERO) > 0) && value.compareTo(_maxQuantity) > 0)
            {
                value = _maxQuantity;
            }
            else if ((_maxQuantity.compareTo(BigDecimal.ZERO) <= 0) && value.compareTo(_quantity) > 0)
            {
                value = _quantity;
            }
            
            _userModifiedQuantity = value;
        }

        this.calculateSettlementValue();

        // An element still New keeps that state so that it is inserted rather than updated; any
        // other state becomes Changed.
        if (this.getState() != EntityState.New)
            this.setState(EntityState.Changed);
    }

    public boolean getWasChangedByUser()
    {
        return _wasChangedByUser;
    }

    public void setWasChangedByUser(boolean value)
    {
        _wasChangedByUser = value;
    }

    /**
     * Two benefits are equal when their definition ids match, regardless of quantities, promotion
     * or document ids.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;

        if (this == obj)
        {
            equals = true;
        }
        else if (obj == null || getClass() != obj.getClass())
        {
            equals = false;
        }
        else
        {
            SalesPromotionGiftBenefit gift = (SalesPromotionGiftBenefit) obj;

            if (_salesPromotionGiftBenefitDefinitionId == gift._salesPromotionGiftBenefitDefinitionId)
            {
                equals = true;
            }
            else
            {
                equals = false;
            }
        }

        return equals;
    }

    @Override
    public int hashCode()
    {
        // Mixes the base class hash with the definition id using the usual multiplier of 31.
        int result = super.hashCode();
        result = 31 * result + _salesPromotionGiftBenefitDefinitionId;

        return result;
    }

    /**
     * Uses the user override when present, else the quantity. Each value stays null when the
     * quantity or the matching price is null. Results are rounded to two decimals with
     * RoundUtils.Round; for example, a net price of 2.50 and a quantity of 4 give 10.00.
     */
    private static final void calculateSettlementValueBody(SalesPromotionGiftBenefit giftBenefit, JoinPoint thisJoinPoint)
    {
        BigDecimal quantity = (giftBenefit._userModifiedQuantity != null) ? giftBenefit._userModifiedQuantity : giftBenefit._quantity;
        BigDecimal netValue = null;
        BigDecimal grossValue = null;

        if (quantity != null)
        {
            if (giftBenefit._settlementNetPrice != null)
            {
                netValue = giftBenefit._settlementNetPrice.multiply(quantity).setScale(2, RoundUtils.Round);
            }

            if (giftBenefit._settlementGrossPrice != null)
            {
                grossValue = giftBenefit._settlementGrossPrice.multiply(quantity).setScale(2, RoundUtils.Round);
            }
        }

        giftBenefit._settlementNetValue = netValue;
        giftBenefit._settlementGrossValue = grossValue;
    }

    /**
     * Derives the operation name from the enclosing join point signature, the entity from the join
     * point target and the entity name from the declaring type. If the manager's around call
     * returns true, the manager has handled the operation and the body is skipped.
     */
    private static final void calculateSettlementValueAdvice(final SalesPromotionGiftBenefit element, final JoinPoint thisJoinPoint,
            final TouchEntityElementAspect touchEntityElementAspect, final AroundClosure thisAroundClosure, final JoinPoint
            thisJoinPointStaticPart, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
            {
                try 
        {
            final EntityOperationManager manager = EntityOperationManager.getInstance();
            // The manager is given the current application on every call before it is consulted.
            manager.setApplication(Application.getInstance().getApplication());
            final String targetOperation = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String mappedEntityName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if(!manager.around(entity, mappedEntityName, targetOperation))
            {
                calculateSettlementValueBody(element, thisJoinPoint);
            }
        }
        catch(final Throwable e)
        {
            // Any throwable, checked ones included, propagates unchanged even though this method
            // declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs the before hook, then the advice that decides whether the body runs. The after hook
     * sits in finally, so it runs even if the advice throws.
     */
    public void calculateSettlementValue() throws Exception
    {
        JoinPoint jp = Factory.makeJP(ajc$tjp_0, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_0);

            calculateSettlementValueAdvice(this, jp, TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_0);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_0);
        }
    }

    /**
     * Picks the first unit flagged as base in the map's iteration order and makes it the current
     * unit. Only _unitId changes; _baseUnit, the pseudo quantity and the settlement prices are not
     * recomputed here.
     */
    private static final void setBaseUnitBody(SalesPromotionGiftBenefit giftBenefit, JoinPoint thisJoinPoint)
        throws Exception
    {
        // Get base unit from units list (should always be there)
        ProductUnit baseUnit = null;

        for (ProductUnit unit : giftBenefit._units.values())
        {
            if (baseUnit == null)
            {
                if (unit.isBaseUnit())
                {
                    baseUnit = unit;
                }
            }
            else
            {
                break;
            }
        }

        if (baseUnit == null)
        {
            // The message is looked up in the Dictionary by key, with the inline text as fallback,
            // in the Error context.
            throw new LibraryException(Dictionary.getInstance().translate(
                    "31c06c15-3f2a-4beb-989c-61c57b8311c4",
                    "B\u0142\u0105d w danych: brak jednostki podstawowej dla benefitu rzeczowego.",
                    ContextType.Error));
        }

        giftBenefit._unitId = baseUnit.getUnitId();
    }

    /**
     * Same hook sequence as calculateSettlementValue, bound to the second join point part.
     */
    public void setBaseUnit() throws Exception
    {
        JoinPoint jp = Factory.makeJP(ajc$tjp_1, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_1);

            setBaseUnitAdvice(this, jp, TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_1);
        }
    }

    /**
     * Same delegation as calculateSettlementValueAdvice: the body runs only when the manager does
     * not take over setBaseUnit.
     */
    private static final void setBaseUnitAdvice(final SalesPromotionGiftBenefit element, final JoinPoint thisJoinPoint,
            final TouchEntityElementAspect touchEntityElementAspect, final AroundClosure thisAroundClosure, final JoinPoint
            thisJoinPointStaticPart, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
            {
                try 
        {
            final EntityOperationManager manager = EntityOperationManager.getInstance();
            manager.setApplication(Application.getInstance().getApplication());
            final String targetOperation = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String mappedEntityName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if(!manager.around(entity, mappedEntityName, targetOperation))
            {
                setBaseUnitBody(element, thisJoinPoint);
            }
        }
        catch(final Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Recalculates the quantity depending on the specified multiplicity.
     * 
     * @param multiplicity Multiplicity of the gift benefit.
     * @throws Exception Thrown if any error occured when recalculating the gift benefit quantity.
     */
    void recalculateQuantity(Integer multiplicity)
        throws Exception
    {
        BigDecimal pseudoQuantity;
        BigDecimal finalQuantity;

        // A null multiplicity yields a zero quantity; otherwise the definition quantity is
        // multiplied as an int before conversion to BigDecimal.
        if (multiplicity == null)
            pseudoQuantity = BigDecimal.ZERO;
        else
            pseudoQuantity = new BigDecimal(_definition.getQuantity() * multiplicity);

        if (_descriptiveConditionMultiplicity != null)
            finalQuantity = _descriptiveConditionMultiplicity.multiply(pseudoQuantity);
        else
            finalQuantity = pseudoQuantity;

        // setPseudoQuantity converts to a quantity, clamps the user override and recomputes the
        // settlement values.
        this.setPseudoQuantity(finalQuantity);

        // In manual mode, a missing override starts at zero, and an override above the new
        // quantity is reset to the new pseudo quantity. The maximum is then raised to that pseudo
        // quantity; it never shrinks.
        if (_definition.getCalculationMode() == CalculationMode.Manual)
        {
            if (this._userModifiedQuantity == null)
            {
                this.setUserModifiedPseudoQuantity(BigDecimal.ZERO);
            }
            else if (this._userModifiedQuantity.compareTo(_quantity) > 0)
            {
                this.setUserModifiedPseudoQuantity(finalQuantity);
            }

            this.setMaxPseudoQuantity(finalQuantity);
        }

        // The multiplicity is stored only after the quantities have been recalculated, and the
        // element is then marked modified.
        this.setMultiplicity(multiplicity);
        this.modified();
    }

    /**
     * Returns current price recalculated in selected unit.
     * 
     * @param price Price in base unit.
     * 
     * @return Price in current units.
     */
    private BigDecimal calculatePriceInCurrentUnit(BigDecimal price)
    {
        BigDecimal productPrice = null;

        // _units is final and initialized, so only a null price or unit id leads to a null result.
        // Otherwise the price is converted from _baseUnit to the current unit by UnitCalculator.
        if (price != null && _units != null)
        {
            Integer currentUnitId = this.getUnitId();
            if (currentUnitId != null)
            {
                ProductUnit currentUnit = _units.get(currentUnitId);
                productPrice = UnitCalculator.calculatePrice(price, _baseUnit, currentUnit);
            }
        }

        return productPrice;
    }

    /**
     * Calculates pseudo quantity multiplicity value.
     * 
     * @param quantity Quantity value in base unit.
     * 
     * @return Multiplicity value in pseudo units.
     */
    private BigDecimal calculatePseudoQuantity(BigDecimal quantity)
    {
        // Returns zero when there is no unit id at all, for example when neither this benefit nor
        // its definition has one.
        BigDecimal pseudoQuantity = BigDecimal.ZERO;
        Integer currentUnitId = this.getUnitId();

        if (currentUnitId != null)
        {
            ProductUnit currentUnit = _units.get(currentUnitId);
            pseudoQuantity = UnitCalculator.pseudoQuantityFromQuantity(quantity, currentUnit);
        }

        return pseudoQuantity;
    }

    /**
     * Calculates quantity from pseudo quantity (multiplicity) value.
     * 
     * @param pseudoQuantity Quantity value in pseudo units.
     * 
     * @return Multiplicity value in base units.
     */
    private BigDecimal calculateQuantity(BigDecimal pseudoQuantity)
    {
        // Unlike calculatePseudoQuantity, there is no null check, so the unit found for the
        // current id goes straight to UnitCalculator.
        ProductUnit currentUnit = _units.get(this.getUnitId());
        return UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, currentUnit);
    }

    /**
     * Initializes gift benefit.
     * 
     * @throws Exception Thrown if any error occured during initialization.
     */
    private void initialize()
        throws Exception
    {
        // The definition's benefit id serves as the product id whose units are loaded.
        this.reloadUnits(_definition.getBenefitId());
    }

    /**
     * Recalculates user modified quantity if needed. Checks the quantity max bound.
     */
    private void recalculateUserModifiedQuantityIfNedeed()
    {
        // A null quantity clears the override as well.
        if (_quantity == null)
        {
            _userModifiedQuantity = null;
        }
        else
        {
            // The user modified quantity cannot exceed the greater of the quantity and the maximum quantity from restrictions
            BigDecimal quantityMaxBound;

            // The bound is the larger of the maximum and the quantity. Rescaling to its own scale
            // keeps the value. Example: quantity 4 and maximum 6 cap an override of 8 at 6, while
            // 5 stays.
            if (_maxQuantity != null && _maxQuantity.compareTo(_quantity) > 0)
                quantityMaxBound = _maxQuantity.setScale(_maxQuantity.scale(), RoundUtils.Round);
            else
                quantityMaxBound = _quantity.setScale(_quantity.scale(), RoundUtils.Round);

            if (_userModifiedQuantity != null)
            {
                if (_userModifiedQuantity.compareTo(quantityMaxBound) > 0)
                {
                    _userModifiedQuantity = quantityMaxBound;
                }
            }
        }
    }

    /**
     * Replaces the unit map with the product's units, then takes the first unit flagged as base in
     * iteration order, or null when none is flagged.
     */
    private void reloadUnits(int productId)
        throws Exception
    {
        _units.clear();

        Map<Integer, ProductUnit> productUnits = _unitRepository.getProductUnitCollectionByProductId(productId);
        _units.putAll(productUnits);

        _baseUnit = null;
        // The loop leaves on the next iteration once a base unit is found, so later units are not
        // examined.
        for (ProductUnit unit : _units.values())
        {
            if (_baseUnit == null)
            {
                if (unit.isBaseUnit())
                {
                    _baseUnit = unit;
                }
            }
            else
            {
                break;
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets the original throwable propagate as is. The method never returns
        // normally; its RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Static join point descriptions for calculateSettlementValue and setBaseUnit, filled in by
     * ajc$preClinit.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1;

    static
    {
        // The join point parts are created before _entity is resolved, so both are ready before
        // any instance exists.
        ajc$preClinit();
        _entity = EntityType.SalesPromotionGiftBenefit.getEntity();
    }
    
    private static void ajc$preClinit()
    {       
       // The factory is bound to this class, and each part describes the execution of a public,
       // parameterless void method that declares Exception.
       Factory factory = new Factory("SalesPromotionGiftBenefit.java", SalesPromotionGiftBenefit.class);
       ajc$tjp_0 =
            factory.makeESJP("method-execution",
        factory.makeMethodSig("1", "calculateSettlementValue", "mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit", "", "", "java.lang.Exception", "void"), 202);
       ajc$tjp_1 =
            factory.makeESJP("method-execution",
        factory.makeMethodSig("1", "setBaseUnit", "mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit", "", "", "java.lang.Exception", "void"), 590);
    }
}
