/*
 * Holds one benefit restriction of a sales promotion. Fixed identity data is set in the
 * constructor, with adjustable quantity, multiplicity, threshold link and active flag. Element
 * pairs are added through addElementDefinition. getQuantity combines the base quantity with the
 * multiplicity. getUnitName loads the unit's name from ProductUnitRepository on first use and
 * caches it.
 */
package mobile.touch.domain.entity.salespromotion;

import android.util.Pair;

import zallatia.common.validation.Binding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.repository.document.ProductUnitRepository;

/**
 * Represents definition of sales promotion benefit restriction.
 */
public class SalesPromotionBenefitRestrictionDefinition
{	
	private String _unitName;
	
	/**
	 * Each pair holds an entity id first and an entity element id second.
	 */
	private List<Pair<Integer, Integer>> _elementDefinition; 
	
	/**
	 * Starts false in the constructor and changes only through setActive.
	 */
	private boolean _isActive;
	
	private BigDecimal _quantity;
	
	private Integer _multipleByPromotionConditionThresholdDefinitionId;
	
	private Integer _multiplicity;
	
	/**
	 * This id and the promotion definition id, type and name are final; the other fields can
	 * change after construction.
	 */
	private final Integer _salesPromotionBenefitRestrictionDefinitionId;
	
	private final Integer _salesPromotionDefinitionId;
	
	private final SalesPromotionBenefitRestrictionType _salesPromotionBenefitRestrictionType;
	
	private final String _name;
	
	private final Integer _ruleSetId;

	private Integer _unitId;


	public SalesPromotionBenefitRestrictionDefinition(Integer salesPromotionBenefitRestrictionDefinitionId, Integer salesPromotionDefinitionId,
			String name, SalesPromotionBenefitRestrictionType salesPromotionBenefitRestrictionType, BigDecimal quantity, 
			Integer ruleSetId, 
			Integer multipleByPromotionConditionThresholdDefinitionId, 
			final Integer unitId)
	{
		_elementDefinition = new ArrayList<Pair<Integer,Integer>>();
		
		_isActive = false;
		
		_salesPromotionBenefitRestrictionDefinitionId = salesPromotionBenefitRestrictionDefinitionId;
		_salesPromotionDefinitionId = salesPromotionDefinitionId;
		_name = name;
		_salesPromotionBenefitRestrictionType = salesPromotionBenefitRestrictionType;
		_quantity = quantity;
		_ruleSetId = ruleSetId;
		_multipleByPromotionConditionThresholdDefinitionId = multipleByPromotionConditionThresholdDefinitionId;
		// Multiplicity starts at 1, so getQuantity returns the base quantity until setMultiplicity
		// changes it.
		_multiplicity = 1;
		_unitId = unitId;
	}	
	
	public void addElementDefinition(Integer entityId, Integer entityElementId)
	{
		// A pair with either half null is dropped without notice; duplicate pairs are kept.
		if (entityId != null && entityElementId != null)
		{
			Pair<Integer, Integer> value = new Pair<Integer, Integer>(entityId, entityElementId);
		
			_elementDefinition.add(value);
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean result = false;
		
		// Equality compares the restriction id, promotion definition id, type and the stored base
		// quantity, not the multiplied one. Name, rule set, unit, multiplicity, elements and
		// active flag are ignored. BigDecimal equality depends on scale, so quantities 5 and 5.0
		// are not equal.
		if (other instanceof SalesPromotionBenefitRestrictionDefinition)
		{
			SalesPromotionBenefitRestrictionDefinition o = (SalesPromotionBenefitRestrictionDefinition) other;
			
			if (Binding.objectsEqual(_salesPromotionBenefitRestrictionDefinitionId, o._salesPromotionBenefitRestrictionDefinitionId)
					&& Binding.objectsEqual(_salesPromotionDefinitionId, o._salesPromotionDefinitionId)
					&& Binding.objectsEqual(_salesPromotionBenefitRestrictionType, o._salesPromotionBenefitRestrictionType)
					&& Binding.objectsEqual(_quantity, o._quantity))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	public List<Pair<Integer, Integer>> getElementDefinition()
	{
		return _elementDefinition;
	}
	
	public Integer getMultipleByPromotionConditionThresholdDefinitionId() 
	{
		return _multipleByPromotionConditionThresholdDefinitionId;
	}
	
	public void setMultipleByPromotionConditionThresholdDefinitionId(Integer multipleByPromotionConditionThresholdDefinitionId) 
	{
		_multipleByPromotionConditionThresholdDefinitionId = multipleByPromotionConditionThresholdDefinitionId;
	}

	
	public Integer getMultiplicity() 
	{
		return _multiplicity;
	}

	
	public void setMultiplicity(Integer multiplicity) 
	{
		_multiplicity = multiplicity;
	}

	
	public String getName()
	{
		return _name;
	}
	
	
	public BigDecimal getQuantity() 
	{
		// The result is computed on each call and not stored; for example, a base of 2.5 with
		// multiplicity 3 returns 7.5. A null quantity or multiplicity throws here.
		return _quantity.multiply(BigDecimal.valueOf(_multiplicity));
	}


	
	public void setQuantity(BigDecimal quantity) 
	{
		// This stores the base value, so after setQuantity(2) with multiplicity 3, getQuantity
		// returns 6.
		_quantity = quantity;
	}

	
	public Integer getRuleSetId()
	{
		return _ruleSetId;
	}

	
	public Integer getSalesPromotionBenefitRestrictionDefinitionId()
	{
		return _salesPromotionBenefitRestrictionDefinitionId;
	}

	public SalesPromotionBenefitRestrictionType getSalesPromotionBenefitRestrictionType()
	{
		return _salesPromotionBenefitRestrictionType;
	}


	public Integer getSalesPromotionDefinitionId()
	{
		return _salesPromotionDefinitionId;
	}


	public Integer getUnitId() {
		return _unitId;
	}
	
	
	public String getUnitName() throws Exception
	{
		// The repository is queried only while no name is cached and a unit id exists. If no unit
		// id is set, the result is null.
		if (_unitName == null && _unitId != null)
		{
			ProductUnitRepository productUnitRepository = new ProductUnitRepository();
			// If the repository returns null, nothing is cached and the next call queries again.
			_unitName = productUnitRepository.getUnitName(_unitId);
		}
		return _unitName;
	}
	
	
	public boolean isActive()
	{
		return _isActive;
	}

	
	public void setActive(boolean isActive)
	{
		_isActive = isActive;
	}
}
