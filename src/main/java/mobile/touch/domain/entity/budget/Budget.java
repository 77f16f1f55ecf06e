/*
 * Holds one budget's amounts (budget, allocated, used and remaining), its type, and the definition
 * ids and element ids that place it on the document, party, product, structure, time, sales
 * promotion and consumer promotion dimensions. Equality and hashing depend only on those dimension
 * ids and the type id, so two budgets with different amounts or comments still compare equal. The
 * multiplier and unit multiplication mode are read lazily from the BudgetRepository by _budgetId.
 * Both getters cache that lookup in one shared pair, so it usually runs only once per instance.
 */
package mobile.touch.domain.entity.budget;

import android.util.Pair;

import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;

public class Budget extends TouchEntityElement
{
	/**
	 * Entity descriptor shared by all instances. The static block resolves it once, and every
	 * constructor call passes it to the superclass.
	 */
	private static final Entity _entity;
	
	private BigDecimal _allocated;
	private BigDecimal _budget;
	private Integer _budgetConsumerPromotionDimensionElementDefinitionId;
	private Integer _budgetDocumentDimensionElementDefinitionId;
	private Integer _budgetId;
	private Integer _budgetPartyDimensionElementDefinitionId;
	private Integer _budgetPlanId;
	private Integer _budgetProductDimensionElementDefinitionId;
	private Integer _budgetSalesPromotionDimensionElementDefinitionId;
	private Integer _budgetStructureDimensionElementDefinitionId;
	private Integer _budgetTimeDimensionElementDefinitionId;
	/**
	 * Set through setBudgetType, which also copies its id into _budgetTypeId. setBudgetTypeId
	 * alone leaves this field untouched, so the object and the id can drift apart.
	 */
	private BudgetType _budgetType;
	private Integer _budgetTypeId;
	private String _comment;
	private Integer _consumerPromotionEntityElementId;
	private Integer _documentEntityElementId;
	/**
	 * Primitive, so a new instance starts unlocked (false).
	 */
	private boolean _isLocked;
	/**
	 * Cache for getMultiplier. Once it is resolved it is never null, because a missing value falls
	 * back to BigDecimal.ONE.
	 */
	private BigDecimal _multiplier;
	/**
	 * Result of the repository lookup: first is the multiplier, second is the unit multiplication
	 * mode id. Both lazy getters share it, so whichever runs first pays for the query.
	 */
	private Pair<BigDecimal, Integer> _multiplierAndMode;
	private Integer _partyEntityElementId;
	private Integer _productEntityElementId;
	private BigDecimal _remaining;
	private Integer _salesPromotionEntityElementId;
	private Integer _structureEntityElementId;
	private Integer _timeEntityElementId;
	/**
	 * Cache for getUnitMultiplicationModeId. It can stay null after loading, and then each call
	 * re-checks the shared pair.
	 */
	private Integer _unitMultiplicationModeId;
	private BigDecimal _used;
	
	static
	{
		_entity = EntityType.Budget.getEntity();
	}
	
	public Budget()
	{
		super(_entity);
	}
	
	/**
	 * Matches only objects of exactly this runtime class, so a subclass instance never equals a
	 * plain Budget. It then compares 15 id fields null-safely. _budgetId, _budgetPlanId, the
	 * amounts, the comment, the lock flag and the _budgetType object are ignored. Example: two
	 * budgets with the same party and product ids but _budget values 100 and 200 are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The cast cannot fail, because the getClass check above already proved the same class.
		Budget other = (Budget)obj;
		// Each block follows one pattern: if both are null they match, if only one is null they
		// differ, otherwise Integer.equals compares the values.
		if (_budgetDocumentDimensionElementDefinitionId == null)
		{
			if (other._budgetDocumentDimensionElementDefinitionId != null)
				return false;
		}
		else if (!_budgetDocumentDimensionElementDefinitionId.equals(other._budgetDocumentDimensionElementDefinitionId))
			return false;
		if (_budgetPartyDimensionElementDefinitionId == null)
		{
			if (other._budgetPartyDimensionElementDefinitionId != null)
				return false;
		}
		else if (!_budgetPartyDimensionElementDefinitionId.equals(other._budgetPartyDimensionElementDefinitionId))
			return false;
		if (_budgetProductDimensionElementDefinitionId == null)
		{
			if (other._budgetProductDimensionElementDefinitionId != null)
				return false;
		}
		else if (!_budgetProductDimensionElementDefinitionId.equals(other._budgetProductDimensionElementDefinitionId))
			return false;
		if (_budgetStructureDimensionElementDefinitionId == null)
		{
			if (other._budgetStructureDimensionElementDefinitionId != null)
				return false;
		}
		else if (!_budgetStructureDimensionElementDefinitionId.equals(other._budgetStructureDimensionElementDefinitionId))
			return false;
		if (_budgetTimeDimensionElementDefinitionId == null)
		{
			if (other._budgetTimeDimensionElementDefinitionId != null)
				return false;
		}
		else if (!_budgetTimeDimensionElementDefinitionId.equals(other._budgetTimeDimensionElementDefinitionId))
			return false;
		if (_budgetTypeId == null)
		{
			if (other._budgetTypeId != null)
				return false;
		}
		else if (!_budgetTypeId.equals(other._budgetTypeId))
			return false;
		if (_documentEntityElementId == null)
		{
			if (other._documentEntityElementId != null)
				return false;
		}
		else if (!_documentEntityElementId.equals(other._documentEntityElementId))
			return false;
		if (_partyEntityElementId == null)
		{
			if (other._partyEntityElementId != null)
				return false;
		}
		else if (!_partyEntityElementId.equals(other._partyEntityElementId))
			return false;
		if (_productEntityElementId == null)
		{
			if (other._productEntityElementId != null)
				return false;
		}
		else if (!_productEntityElementId.equals(other._productEntityElementId))
			return false;
		if (_structureEntityElementId == null)
		{
			if (other._structureEntityElementId != null)
				return false;
		}
		else if (!_structureEntityElementId.equals(other._structureEntityElementId))
			return false;
		if (_timeEntityElementId == null)
		{
			if (other._timeEntityElementId != null)
				return false;
		}
		else if (!_timeEntityElementId.equals(other._timeEntityElementId))
			return false;
		if (_budgetSalesPromotionDimensionElementDefinitionId == null)
		{
			if (other._budgetSalesPromotionDimensionElementDefinitionId != null)
				return false;
		}
		else if (!_budgetSalesPromotionDimensionElementDefinitionId.equals(other._budgetSalesPromotionDimensionElementDefinitionId))
			return false;
		if (_budgetConsumerPromotionDimensionElementDefinitionId == null)
		{
			if (other._budgetConsumerPromotionDimensionElementDefinitionId != null)
				return false;
		}
		else if (!_budgetConsumerPromotionDimensionElementDefinitionId.equals(other._budgetConsumerPromotionDimensionElementDefinitionId))
			return false;
		if (_consumerPromotionEntityElementId == null)
		{
			if (other._consumerPromotionEntityElementId != null)
				return false;
		}
		else if (!_consumerPromotionEntityElementId.equals(other._consumerPromotionEntityElementId))
			return false;
		if (_salesPromotionEntityElementId == null)
		{
			if (other._salesPromotionEntityElementId != null)
				return false;
		}
		else if (!_salesPromotionEntityElementId.equals(other._salesPromotionEntityElementId))
			return false;
		// Reached only when every compared id field matched.
		return true;
	}
	
	public BigDecimal getAllocated()
	{
		return _allocated;
	}

	public void setAllocated(BigDecimal allocated)
	{
		_allocated = allocated;
	}

	public BigDecimal getBudget()
	{
		return _budget;
	}
	
	public void setBudget(BigDecimal budget)
	{
		_budget = budget;
	}
	
	public Integer getBudgetConsumerPromotionDimensionElementDefinitionId()
	{
		return _budgetConsumerPromotionDimensionElementDefinitionId;
	}
	
	public void setBudgetConsumerPromotionDimensionElementDefinitionId(Integer budgetConsumerPromotionDimensionElementDefinitionId)
	{
		_budgetConsumerPromotionDimensionElementDefinitionId = budgetConsumerPromotionDimensionElementDefinitionId;
	}
	
	public Integer getBudgetDocumentDimensionElementDefinitionId()
	{
		return _budgetDocumentDimensionElementDefinitionId;
	}
	
	public void setBudgetDocumentDimensionElementDefinitionId(Integer budgetDocumentDimensionElementDefinitionId)
	{
		_budgetDocumentDimensionElementDefinitionId = budgetDocumentDimensionElementDefinitionId;
	}
	
	public Integer getBudgetId()
	{
		return _budgetId;
	}
	
	public void setBudgetId(Integer budgetId)
	{
		_budgetId = budgetId;
	}
	
	/**
	 * Kontrahent budżetowany.
	 */
	public Integer getBudgetPartyDimensionElementDefinitionId()
	{
		return _budgetPartyDimensionElementDefinitionId;
	}
	
	public void setBudgetPartyDimensionElementDefinitionId(Integer budgetPartyDimensionElementDefinitionId)
	{
		_budgetPartyDimensionElementDefinitionId = budgetPartyDimensionElementDefinitionId;
	}
	
	public Integer getBudgetPlanId()
	{
		return _budgetPlanId;
	}

	public void setBudgetPlanId(Integer budgetPlanId)
	{
		_budgetPlanId = budgetPlanId;
	}

	/**
	 * Produkt budżetowany.
	 */
	public Integer getBudgetProductDimensionElementDefinitionId()
	{
		return _budgetProductDimensionElementDefinitionId;
	}
	
	public void setBudgetProductDimensionElementDefinitionId(Integer budgetProductDimensionElementDefinitionId)
	{
		_budgetProductDimensionElementDefinitionId = budgetProductDimensionElementDefinitionId;
	}
	
	public Integer getBudgetSalesPromotionDimensionElementDefinitionId()
	{
		return _budgetSalesPromotionDimensionElementDefinitionId;
	}
	
	public void setBudgetSalesPromotionDimensionElementDefinitionId(Integer budgetSalesPromotionDimensionElementDefinitionId)
	{
		_budgetSalesPromotionDimensionElementDefinitionId = budgetSalesPromotionDimensionElementDefinitionId;
	}
	
	/**
	 * Struktura u kontrahenta budżetowana.
	 */
	public Integer getBudgetStructureDimensionElementDefinitionId()
	{
		return _budgetStructureDimensionElementDefinitionId;
	}
	
	public void setBudgetStructureDimensionElementDefinitionId(Integer budgetStructureDimensionElementDefinitionId)
	{
		_budgetStructureDimensionElementDefinitionId = budgetStructureDimensionElementDefinitionId;
	}
	
	public Integer getBudgetTimeDimensionElementDefinitionId()
	{
		return _budgetTimeDimensionElementDefinitionId;
	}
	
	public void setBudgetTimeDimensionElementDefinitionId(Integer budgetTimeDimensionElementDefinitionId)
	{
		_budgetTimeDimensionElementDefinitionId = budgetTimeDimensionElementDefinitionId;
	}
	
	public BudgetType getBudgetType()
	{
		return _budgetType;
	}
	
	/**
	 * Keeps _budgetTypeId in step with the type object. A type whose getBudgetTypeId returns 5
	 * sets the id to 5, and a null type clears the id to null.
	 */
	public void setBudgetType(BudgetType budgetType)
	{
		_budgetType = budgetType;
		this.setBudgetTypeId(_budgetType == null ? null : _budgetType.getBudgetTypeId());
	}
	
	public Integer getBudgetTypeId()
	{
		return _budgetTypeId;
	}
	
	/**
	 * Changes only the id. A later setBudgetType call overwrites it with the type's own id.
	 */
	public void setBudgetTypeId(Integer budgetTypeId)
	{
		_budgetTypeId = budgetTypeId;
	}
	
	public String getComment()
	{
		return _comment;
	}
	
	public void setComment(String comment)
	{
		_comment = comment;
	}
	
	public Integer getConsumerPromotionEntityElementId()
	{
		return _consumerPromotionEntityElementId;
	}
	
	public void setConsumerPromotionEntityElementId(Integer consumerPromotionEntityElementId)
	{
		_consumerPromotionEntityElementId = consumerPromotionEntityElementId;
	}
	
	/**
	 * Formats _budget with ValueFormatter using the "C" format code. Any exception from the
	 * formatter propagates to the caller.
	 */
	public String getDisplayBudgetValue() throws Exception
	{
		return ValueFormatter.getStringValue(_budget, "C");
	}
	
	/**
	 * Odniesienie do dokumentu budżetowanego.
	 */
	public Integer getDocumentEntityElementId()
	{
		return _documentEntityElementId;
	}
	
	public void setDocumentEntityElementId(Integer documentEntityElementId)
	{
		_documentEntityElementId = documentEntityElementId;
	}
	
	/**
	 * Resolves the multiplier on first use. If the shared pair was not loaded yet, it queries the
	 * repository by _budgetId. It then takes pair.first and replaces a null (or a missing pair)
	 * with 1. Example: a stored pair of (null, 2) yields a multiplier of 1, while
	 * getUnitMultiplicationModeId still returns 2.
	 */
	public BigDecimal getMultiplier() throws Exception
	{
		if (_multiplier == null)
		{
			if (_multiplierAndMode == null)
			{
				// The repository comes from the factory keyed by the Budget entity type value, and
				// is cast to BudgetRepository to reach getMultiplierAndMode.
				BudgetRepository budgetRepository = (BudgetRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());
				_multiplierAndMode = budgetRepository.getMultiplierAndMode(_budgetId);
			}
			
			_multiplier = _multiplierAndMode != null ? _multiplierAndMode.first : null;
			// The default of ONE means _multiplier is non-null after the first call, so the
			// repository is never queried again from this getter.
			if (_multiplier == null)
				_multiplier = BigDecimal.ONE;
		}
		
		return _multiplier;
	}
	
	/**
	 * Odniesienie do kontrahenta budżetowanego.
	 */
	public Integer getPartyEntityElementId()
	{
		return _partyEntityElementId;
	}
	
	public void setPartyEntityElementId(Integer partyEntityElementId)
	{
		_partyEntityElementId = partyEntityElementId;
	}
	
	/**
	 * Odniesienie do produktu budżetowanego.
	 */
	public Integer getProductEntityElementId()
	{
		return _productEntityElementId;
	}
	
	public void setProductEntityElementId(Integer productEntityElementId)
	{
		_productEntityElementId = productEntityElementId;
	}
	
	public BigDecimal getRemaining()
	{
		return _remaining;
	}

	public void setRemaining(BigDecimal remaining)
	{
		_remaining = remaining;
	}
	
	public Integer getSalesPromotionEntityElementId()
	{
		return _salesPromotionEntityElementId;
	}
	
	public void setSalesPromotionEntityElementId(Integer salesPromotionEntityElementId)
	{
		_salesPromotionEntityElementId = salesPromotionEntityElementId;
	}
	
	/**
	 * Odniesienie do EntityElement'a struktury kontrahenta budżetowanego.
	 */
	public Integer getStructureEntityElementId()
	{
		return _structureEntityElementId;
	}
	
	public void setStructureEntityElementId(Integer structureEntityElementId)
	{
		_structureEntityElementId = structureEntityElementId;
	}
	
	public Integer getTimeEntityElementId()
	{
		return _timeEntityElementId;
	}
	
	public void setTimeEntityElementId(Integer timeEntityElementId)
	{
		_timeEntityElementId = timeEntityElementId;
	}
	
	/**
	 * Works like getMultiplier but reads pair.second and has no default. When the repository
	 * returns no pair, this field stays null, so each call re-queries the repository.
	 */
	public Integer getUnitMultiplicationModeId() throws Exception
	{
		if (_unitMultiplicationModeId == null)
		{
			if (_multiplierAndMode == null)
			{
				BudgetRepository budgetRepository = (BudgetRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());
				_multiplierAndMode = budgetRepository.getMultiplierAndMode(_budgetId);
			}
			
			_unitMultiplicationModeId = _multiplierAndMode != null ? _multiplierAndMode.second : null;
		}
		
		return _unitMultiplicationModeId;
	}
	
	public BigDecimal getUsed()
	{
		return _used;
	}
	
	public void setUsed(BigDecimal used)
	{
		_used = used;
	}
	
	/**
	 * Accumulates a 31-based hash seeded with super.hashCode(). It mixes in the same 15 id fields
	 * that equals compares, with each null field contributing 0.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_budgetDocumentDimensionElementDefinitionId == null) ? 0 : _budgetDocumentDimensionElementDefinitionId.hashCode());
		result = prime * result + ((_budgetPartyDimensionElementDefinitionId == null) ? 0 : _budgetPartyDimensionElementDefinitionId.hashCode());
		result = prime * result + ((_budgetProductDimensionElementDefinitionId == null) ? 0 : _budgetProductDimensionElementDefinitionId.hashCode());
		result = prime * result + ((_budgetStructureDimensionElementDefinitionId == null) ? 0 : _budgetStructureDimensionElementDefinitionId.hashCode());
		result = prime * result + ((_budgetTimeDimensionElementDefinitionId == null) ? 0 : _budgetTimeDimensionElementDefinitionId.hashCode());
		result = prime * result + ((_budgetTypeId == null) ? 0 : _budgetTypeId.hashCode());
		result = prime * result + ((_documentEntityElementId == null) ? 0 : _documentEntityElementId.hashCode());
		result = prime * result + ((_partyEntityElementId == null) ? 0 : _partyEntityElementId.hashCode());
		result = prime * result + ((_productEntityElementId == null) ? 0 : _productEntityElementId.hashCode());
		result = prime * result + ((_structureEntityElementId == null) ? 0 : _structureEntityElementId.hashCode());
		result = prime * result + ((_timeEntityElementId == null) ? 0 : _timeEntityElementId.hashCode());
		result = prime * result + ((_budgetSalesPromotionDimensionElementDefinitionId == null) ? 0 : _budgetSalesPromotionDimensionElementDefinitionId.hashCode());
		result = prime * result + ((_salesPromotionEntityElementId == null) ? 0 : _salesPromotionEntityElementId.hashCode());
		result = prime * result + ((_budgetConsumerPromotionDimensionElementDefinitionId == null) ? 0 : _budgetConsumerPromotionDimensionElementDefinitionId.hashCode());
		// The ternary is written the other way round from the lines above, but has the same
		// effect: null gives 0, otherwise the Integer hash.
		result = prime * result + ((_consumerPromotionEntityElementId != null) ? _consumerPromotionEntityElementId.hashCode() : 0);
		return result;
	}
	
	public boolean isLocked()
	{
		return _isLocked;
	}

	/**
	 * A plain flag setter. Nothing in this class reads the flag besides isLocked.
	 */
	public void setIsLocked(boolean isLocked)
	{
		_isLocked = isLocked;
	}
	
}
