/*
 * Entity element for one object category configured on a promotion type, holding pricing,
 * quantity, value and budget flags plus related rule set and activity category ids. It can be
 * built empty through the no-argument constructor and filled through setters, or built in full
 * through the sixteen-argument constructor. The price, restriction, mandatory rule, budget and
 * support values have getters but no setters here, so only the full constructor gives them
 * non-default values.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class ConsumerPromotionTypeObjectCategory extends TouchEntityElement
{
    /**
     * Shared descriptor passed to the superclass by both constructors.
     */
    private static final Entity _entity = EntityType.ConsumerPromotionTypeObjectCategory.getEntity();

    private Integer _consumerPromotionTypeObjectCategoryId;
    private Integer _consumerPromotionObjectCategoryId;
    private Integer _consumerPromotionTypeId;
    private Integer _allowObjectChangeInCentralPromotionRuleSetId;
    private Boolean _allowPriceInDefinition;
    /**
     * Primitive int, so an instance made with the no-argument constructor reports 0 here until the
     * setter is called.
     */
    private int _consumerPromotionObjectMultiplicityId;
    private Integer _restrictionAttributeId;
    private Boolean _isPriceMandatory;
    private Integer _mandatoryRuleSetId;
	private Integer _priceListId;
	private Integer _priceTypeId;
	/**
	 * These primitive booleans default to false after the no-argument constructor and are assigned
	 * only by the full constructor.
	 */
	private boolean _supportsQuantities;
	private boolean _supportsValues;
	private boolean _includeInBudget;
	private Integer _consumerPromotionActivityCategoryId;
	private String _consumerPromotionActivityCategoryName;
   
    /**
     * Leaves every field at its default: boxed fields null, the multiplicity id 0 and the three
     * flags false.
     */
    public ConsumerPromotionTypeObjectCategory()
    {
        super(_entity);
    }

	/**
	 * Assigns the sixteen values positionally; many share the Integer type, so argument order must
	 * match the parameter list exactly. A null passed for the int multiplicity id or for any of
	 * the three boolean flags fails on unboxing before the constructor runs.
	 */
	public ConsumerPromotionTypeObjectCategory(Integer consumerPromotionTypeObjectCategoryId, Integer consumerPromotionObjectCategoryId, Integer consumerPromotionTypeId, Integer allowObjectChangeInCentralPromotionRuleSetId, Boolean allowPriceInDefinition, int consumerPromotionObjectMultiplicityId, Integer restrictionAttributeId, Boolean isPriceMandatory, Integer mandatoryRuleSetId, Integer priceListId, Integer priceTypeId, boolean supportsQuantities, boolean supportsValues, boolean includeInBudget, Integer consumerPromotionActivityCategoryId, String consumerPromotionActivityCategoryName)
	{
		super(_entity);

		_consumerPromotionTypeObjectCategoryId = consumerPromotionTypeObjectCategoryId;
		_consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;
		_consumerPromotionTypeId = consumerPromotionTypeId;
		_allowObjectChangeInCentralPromotionRuleSetId = allowObjectChangeInCentralPromotionRuleSetId;
		_allowPriceInDefinition = allowPriceInDefinition;
		_consumerPromotionObjectMultiplicityId = consumerPromotionObjectMultiplicityId;
		_restrictionAttributeId = restrictionAttributeId;
		_isPriceMandatory = isPriceMandatory;
		_mandatoryRuleSetId = mandatoryRuleSetId;
		_priceListId = priceListId;
		_priceTypeId = priceTypeId;
		_supportsQuantities = supportsQuantities;
		_supportsValues = supportsValues;
		_includeInBudget = includeInBudget;
		_consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
		_consumerPromotionActivityCategoryName = consumerPromotionActivityCategoryName;
	}
    
    public Integer getAllowObjectChangeInCentralPromotionRuleSetId()
    {
        return _allowObjectChangeInCentralPromotionRuleSetId;
    }

    public void setAllowObjectChangeInCentralPromotionRuleSetId(Integer allowObjectChangeInCentralPromotionRuleSetId)
    {
        _allowObjectChangeInCentralPromotionRuleSetId = allowObjectChangeInCentralPromotionRuleSetId;
    }    
    
    /**
     * Returns a boxed Boolean that may be null, so using it directly in a condition throws
     * NullPointerException on unboxing.
     */
    public Boolean getAllowPriceInDefinition()
    {
        return _allowPriceInDefinition;
    }

    public void setAllowPriceInDefinition(Boolean allowPriceInDefinition)
    {
        _allowPriceInDefinition = allowPriceInDefinition;
    }
    
    public Integer getConsumerPromotionObjectCategoryId()
    {
        return _consumerPromotionObjectCategoryId;
    }

    public void setConsumerPromotionObjectCategoryId(Integer consumerPromotionObjectCategoryId)
    {
        _consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;
    }
    
    public int getConsumerPromotionObjectMultiplicityId()
    {
        return _consumerPromotionObjectMultiplicityId;
    }

    public void setConsumerPromotionObjectMultiplicityId(int consumerPromotionObjectMultiplicityId)
    {
        _consumerPromotionObjectMultiplicityId = consumerPromotionObjectMultiplicityId;
    }

    public Integer getConsumerPromotionTypeId()
    {
        return _consumerPromotionTypeId;
    }

    public void setConsumerPromotionTypeId(Integer consumerPromotionTypeId)
    {
        _consumerPromotionTypeId = consumerPromotionTypeId;
    }
    
    public Integer getConsumerPromotionTypeObjectCategoryId()
    {
        return _consumerPromotionTypeObjectCategoryId;
    }

    public void setConsumerPromotionTypeObjectCategoryId(Integer consumerPromotionTypeObjectCategoryId)
    {
        _consumerPromotionTypeObjectCategoryId = consumerPromotionTypeObjectCategoryId;
    }

    /**
     * Boxed and possibly null, like the allow-price flag; test it with Boolean.TRUE.equals rather
     * than by unboxing.
     */
    public Boolean getIsPriceMandatory()
	{
		return _isPriceMandatory;
	}

    public Integer getMandatoryRuleSetId()
	{
		return _mandatoryRuleSetId;
	}

	public Integer getPriceListId()
	{
		return _priceListId;
	}

	public Integer getPriceTypeId()
	{
		return _priceTypeId;
	}

    public Integer getRestrictionAttributeId()
	{
		return _restrictionAttributeId;
	}

	/**
	 * Primitive getter, so it yields false rather than null when nothing was set.
	 */
	public boolean getSupportsQuantities()
	{
		return _supportsQuantities;
	}

	public boolean getSupportsValues()
	{
		return _supportsValues;
	}

	public boolean isIncludeInBudget()
	{
		return _includeInBudget;
	}

	/**
	 * The activity category id and name are stored separately; setting one does not update the
	 * other.
	 */
	public Integer getConsumerPromotionActivityCategoryId()
	{
		return _consumerPromotionActivityCategoryId;
	}

	public void setConsumerPromotionActivityCategoryId(Integer consumerPromotionActivityCategoryId)
	{
		_consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
	}

	public String getConsumerPromotionActivityCategoryName()
	{
		return _consumerPromotionActivityCategoryName;
	}

	public void setConsumerPromotionActivityCategoryName(String consumerPromotionActivityCategoryName)
	{
		_consumerPromotionActivityCategoryName = consumerPromotionActivityCategoryName;
	}
}
