/*
 * Holds one element definition of a budget dimension: the dimension definition it belongs to, the
 * entity and entity element it points at, a feature entity and element, three Boolean flags, and
 * its element and dimension types. Construction passes the shared BudgetDimensionElementDefinition
 * entity to TouchEntityElement, and the setters only store values and make no other call. The one
 * derived value is getAttributeToLock, which reads the element type through hasAttributeToLock, so
 * the element type must be set before it is called.
 */
package mobile.touch.domain.entity.budget;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class BudgetDimensionElementDefinition extends TouchEntityElement
{
	/**
	 * Looked up once when the class loads and shared by every instance as the entity handed to the
	 * superclass constructor.
	 */
	private static final Entity _entity = EntityType.BudgetDimensionElementDefinition.getEntity();

	private Integer _budgetDimensionElementDefinitionId;

	private Integer _budgetDimensionDefinitionId;

	private Integer _entityId;

	private Integer _entityElementId;

	private String _name;

	private Integer _featureEntityId;

	private Integer _featureEntityElementId;

	private Boolean _isCascade;

	private Boolean _isTotal;

	private Boolean _commonPlanForAllElements;

	private BudgetDimensionElementType _budgetDimensionElementType;

	/**
	 * Stored on its own; nothing here checks it against the dimension type id that the element
	 * type carries.
	 */
	private BudgetDimensionType _budgetDimensionType;

	private String _budgetDimensionElementTypeName;

	public BudgetDimensionElementDefinition()
	{
		super(_entity);
	}

	/**
	 * Gives the feature entity element id only for element types that hasAttributeToLock accepts,
	 * otherwise null; for example a PartyCategory element with feature element 42 yields 42, while
	 * a Period element yields null whatever that field holds.
	 */
	public Integer getAttributeToLock()
	{
		Integer result = null;

		if(this.hasAttributeToLock() == true)
		{
			result = _featureEntityElementId;
		}

		return result;
	}
	//region Getters and Setters

	public Integer getBudgetDimensionDefinitionId()
	{
		return _budgetDimensionDefinitionId;
	}

	public void setBudgetDimensionDefinitionId(Integer budgetDimensionDefinitionId)
	{
		_budgetDimensionDefinitionId = budgetDimensionDefinitionId;
	}

	public Integer getBudgetDimensionElementDefinitionId()
	{
		return _budgetDimensionElementDefinitionId;
	}

	public void setBudgetDimensionElementDefinitionId(Integer budgetDimensionElementDefinitionId)
	{
		_budgetDimensionElementDefinitionId = budgetDimensionElementDefinitionId;
	}

	public BudgetDimensionElementType getBudgetDimensionElementType()
	{
		return _budgetDimensionElementType;
	}

	public void setBudgetDimensionElementType(BudgetDimensionElementType budgetDimensionElementType)
	{
		_budgetDimensionElementType = budgetDimensionElementType;
	}

	public String getBudgetDimensionElementTypeName()
	{
		return _budgetDimensionElementTypeName;
	}

	public void setBudgetDimensionElementTypeName(String budgetDimensionElementTypeName)
	{
		_budgetDimensionElementTypeName = budgetDimensionElementTypeName;
	}

	public BudgetDimensionType getBudgetDimensionType()
	{
		return _budgetDimensionType;
	}

	public void setBudgetDimensionType(BudgetDimensionType budgetDimensionType)
	{
		_budgetDimensionType = budgetDimensionType;
	}

	public Integer getEntityElementId()
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId)
	{
		_entityElementId = entityElementId;
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(Integer entityId)
	{
		_entityId = entityId;
	}

	public Integer getFeatureEntityElementId()
	{
		return _featureEntityElementId;
	}

	public void setFeatureEntityElementId(Integer featureEntityElementId)
	{
		_featureEntityElementId = featureEntityElementId;
	}

	public Integer getFeatureEntityId()
	{
		return _featureEntityId;
	}

	public void setFeatureEntityId(Integer featureEntityId)
	{
		_featureEntityId = featureEntityId;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * The three flag getters return the Boolean wrappers as stored, so they give null until the
	 * matching setter runs.
	 */
	public Boolean isCascade()
	{
		return _isCascade;
	}

	public Boolean isCommonPlanForAllElements()
	{
		return _commonPlanForAllElements;
	}

	public Boolean isTotal()
	{
		return _isTotal;
	}

	public void setCommonPlanForAllElements(Boolean commonPlanForAllElements)
	{
		_commonPlanForAllElements = commonPlanForAllElements;
	}

	public void setIsCascade(Boolean isCascade)
	{
		_isCascade = isCascade;
	}

	public void setIsTotal(Boolean isTotal)
	{
		_isTotal = isTotal;
	}

	/**
	 * Only PartyCategory, ProductTypeCategory and DocumentAttribute return true, and every other
	 * type leaves result false; switching on a null element type throws NullPointerException.
	 */
	private boolean hasAttributeToLock()
	{
		boolean result = false;

		switch(_budgetDimensionElementType)
		{
			case PartyCategory:
			case ProductTypeCategory:
			case DocumentAttribute:
				result = true;
				break;
		}

		return result;
	}

	//endregion
}
