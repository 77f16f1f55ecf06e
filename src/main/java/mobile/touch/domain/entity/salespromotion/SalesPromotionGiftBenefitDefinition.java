/*
 * Holds one gift benefit definition under a condition threshold definition, whose id is fixed in
 * the constructor and has no setter, while every other attribute can change. The static find
 * builds an identity on the SalesPromotionGiftBenefitDefinitionId key and casts what
 * EntityElementFinder returns for this class's entity. Net and gross prices start at zero, and the
 * remaining reference fields start null until a setter runs. The getters for calculation mode, own
 * id, threshold multiplier and the higher-threshold flag are package-private, so only this package
 * reads them, although their setters are public.
 */
package mobile.touch.domain.entity.salespromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SalesPromotionGiftBenefitDefinition extends TouchEntityElement
{
	/**
	 * Plain int codes rather than an enum, so callers compare them with ==, and each of the three
	 * values 0, 1 and 2 is distinct.
	 */
	public static final int RESTRICTION_OK = 0;
	public static final int RESTRICTION_ERROR = 1;
	public static final int RESTRICTION_DIFFRENT_UNIT = 2;

    /**
     * Entity descriptor resolved once when the class loads and shared by every instance; it is
     * passed to the superclass and used as the lookup target in find.
     */
    private static final Entity _entity = EntityType.SalesPromotionGiftBenefitDefinition.getEntity();

    /**
     * Boxed Integer, so null means not set and stays distinct from zero; the other Integer fields
     * below follow the same rule.
     */
    private Integer _allowModification;
    private int _benefitId;
    private String _benefitName;
    /**
     * Has no default, so getDiscount returns null until setDiscount runs, unlike the two prices,
     * which start at zero.
     */
    private BigDecimal _discount;
    private SalesPromotionGiftType _giftType;
    private BigDecimal _grossPrice = BigDecimal.ZERO;
    private SalesPromotionGiftMultiplicity _multiplicity;
    private BigDecimal _netPrice = BigDecimal.ZERO;
    private Integer _productCatalogEntryId;
    private Integer _productCatalogId;
    private Integer _productIconId;
    /**
     * Primitive, so it reads 0 until set and can never be null.
     */
    private int _quantity;
    private Integer _unitId;
    private String _unitName;
    private boolean _isObligatory;
    private CalculationMode _calculationMode;
    private int _salesPromotionGiftBenefitDefinitionId;

	private  BigDecimal _thresholdValueToMultiply;
	private boolean _activeInHigherThresholds;
    /**
     * Final and assigned only by the constructor, so a definition cannot be moved to another
     * threshold after creation.
     */
    private final int _salesPromotionConditionThresholdDefinitionId;

    public SalesPromotionGiftBenefitDefinition(int salesPromotionConditionThresholdDefinitionId)
    {
        super(_entity);
        _salesPromotionConditionThresholdDefinitionId = salesPromotionConditionThresholdDefinitionId;
    }
    
    /**
     * Throws whatever the finder throws; a result of another class fails the cast with
     * ClassCastException, while a null result passes the cast and is returned as null.
     */
    public static SalesPromotionGiftBenefitDefinition find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionGiftBenefitDefinitionId", id);

        SalesPromotionGiftBenefitDefinition result = (SalesPromotionGiftBenefitDefinition)
                EntityElementFinder.find(entityIdentity, _entity);

        return result;
    }

    public Integer getAllowModification()
    {
        return _allowModification;
    }

    public void setAllowModification(Integer allowModification)
    {
        this._allowModification = allowModification;
    }

    public int getBenefitId()
    {
        return _benefitId;
    }

    public void setBenefitId(int benefitId)
    {
        this._benefitId = benefitId;
    }

    public String getBenefitName()
    {
        return _benefitName;
    }

    public void setBenefitName(String benefitName)
    {
        this._benefitName = benefitName;
    }

    public BigDecimal getDiscount()
    {
        return _discount;
    }

    public void setDiscount(BigDecimal discount)
    {
        this._discount = discount;
    }

    public SalesPromotionGiftType getGiftType()
    {
        return _giftType;
    }

    public void setGiftType(SalesPromotionGiftType giftType)
    {
        this._giftType = giftType;
    }

    public BigDecimal getGrossPrice()
    {
        return _grossPrice;
    }

    /**
     * Stores the argument unchecked, so passing null replaces the zero default and getGrossPrice
     * then returns null; setNetPrice behaves the same way.
     */
    public void setGrossPrice(BigDecimal grossPrice)
    {
        this._grossPrice = grossPrice;
    }

    public SalesPromotionGiftMultiplicity getMultiplicity()
    {
        return _multiplicity;
    }

    public void setMultiplicity(SalesPromotionGiftMultiplicity multiplicity)
    {
        this._multiplicity = multiplicity;
    }

    public BigDecimal getNetPrice()
    {
        return _netPrice;
    }

    public void setNetPrice(BigDecimal netPrice)
    {
        this._netPrice = netPrice;
    }

    public Integer getProductCatalogEntryId()
    {
        return _productCatalogEntryId;
    }

    public void setProductCatalogEntryId(Integer productCatalogEntryId)
    {
        this._productCatalogEntryId = productCatalogEntryId;
    }

    public Integer getProductCatalogId()
    {
        return _productCatalogId;
    }

    public void setProductCatalogId(Integer productCatalogId)
    {
        this._productCatalogId = productCatalogId;
    }

    public Integer getProductIconId()
    {
        return _productIconId;
    }

    public void setProductIconId(Integer productIconId)
    {
        this._productIconId = productIconId;
    }

    public int getQuantity()
    {
        return _quantity;
    }

    public void setQuantity(int quantity)
    {
        this._quantity = quantity;
    }

    public int getSalesPromotionConditionThresholdDefinitionId()
    {
        return _salesPromotionConditionThresholdDefinitionId;
    }

    public Integer getUnitId()
    {
        return _unitId;
    }

    public void setUnitId(Integer unitId)
    {
        this._unitId = unitId;
    }

    public String getUnitName()
    {
        return _unitName;
    }

    public void setUnitName(String unitName)
    {
        this._unitName = unitName;
    }

    public boolean isObligatory()
    {
        return _isObligatory;
    }

    public void setObligatory(boolean obligatory)
    {
        _isObligatory = obligatory;
    }

	/**
	 * Package-private reader, so code outside this package can set the mode but cannot read it
	 * back.
	 */
	CalculationMode getCalculationMode()
	{
		return _calculationMode;
	}

	public void setCalculationMode(CalculationMode calculationMode)
	{
		_calculationMode = calculationMode;
	}

	int getSalesPromotionGiftBenefitDefinitionId()
	{
		return _salesPromotionGiftBenefitDefinitionId;
	}

	/**
	 * Unlike the threshold definition id, this record id can be reassigned at any time.
	 */
	public void setSalesPromotionGiftBenefitDefinitionId(int salesPromotionGiftBenefitDefinitionId)
	{
		_salesPromotionGiftBenefitDefinitionId = salesPromotionGiftBenefitDefinitionId;
	}

	BigDecimal getThresholdValueToMultiply()
	{
		return _thresholdValueToMultiply;
	}

	public void setThresholdValueToMultiply(BigDecimal thresholdValueToMultiply)
	{
		_thresholdValueToMultiply = thresholdValueToMultiply;
	}

	boolean isActiveInHigherThresholds()
	{
		return _activeInHigherThresholds;
	}

	public void setActiveInHigherThresholds(boolean activeInHigherThresholds)
	{
		_activeInHigherThresholds = activeInHigherThresholds;
	}
}
