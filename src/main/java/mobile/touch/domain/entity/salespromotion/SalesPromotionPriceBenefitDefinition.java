/*
 * Holds one price benefit of a sales promotion threshold: net price, gross price, price list id
 * and discount, plus the products it applies to. Each of the three amounts has its own value mode,
 * transformed formula and valuation definition id. The net price, gross price and discount getters
 * resolve their value lazily. On the first call, a Formula or EvaluativeFeature mode evaluates the
 * formula through RulesManager against the Document given to setFormulaContext, so that context
 * must be set before the first read. Later calls return the stored field.
 */
package mobile.touch.domain.entity.salespromotion;

import android.util.Pair;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.AttributeType;
import neon.core.rules.Rule;
import neon.core.rules.RulesManager;

public class SalesPromotionPriceBenefitDefinition
	extends TouchEntityElement
{
	/**
	 * Entity metadata shared by all instances; both constructors pass it to the superclass and
	 * find uses it for the lookup.
	 */
	private static final Entity _entity = EntityType.SalesPromotionPriceBenefitDefinition.getEntity();

	/**
	 * Not final because setPriceBenefitDefinitionId can change it. equals and hashCode depend on
	 * it, so changing it while the object sits in a hash-based collection leaves it under its old
	 * hash.
	 */
	private int _priceBenefitDefinitionId;
	private final int _salesPromotionConditionThresholdDefinitionId;
	/**
	 * Keyed by product id. Only the keys are exposed, through getProducts, and a duplicate key
	 * replaces the earlier pair.
	 */
	private final Map<Integer, Pair<Integer, Integer>> _products = new HashMap<Integer, Pair<Integer, Integer>>();

	private BigDecimal _netPrice;
	private BigDecimal _grossPrice;
	private Integer _priceListId;
	private BigDecimal _discount;

	private Integer _netPriceValueModeId;
	private String _netPriceTransformedFormula;
	private Integer _netPriceSalesPromotionPartyRoleValuationDefinitionId;

	private Integer _grossPriceValueModeId;
	private String _grossPriceTransformedFormula;
	private Integer _grossPriceSalesPromotionPartyRoleValuationDefinitionId;

	private Integer _discountValueModeId;
	private String _discountTransformedFormula;
	private Integer _discountSalesPromotionPartyRoleValuationDefinitionId;

	private int _actionForAllProducts;
	private boolean _headerDiscount;

	/**
	 * Evaluation context for formulas. While it is null, the Formula and EvaluativeFeature modes
	 * leave the stored amount untouched.
	 */
	private Document _formulaContext;
	/**
	 * Each flag turns true after the first calculation attempt for its amount, whether that
	 * attempt succeeded, failed or was skipped. Each formula is therefore evaluated at most once
	 * per instance, and the setters never clear these flags.
	 */
	private boolean _calculateNetPrice;
	private boolean _calculateGrossPrice;
	private boolean _calculateDiscount;

	/**
	 * All amounts, modes and formulas start null, and the benefit id starts at zero. The threshold
	 * id is fixed for the object's life.
	 */
	public SalesPromotionPriceBenefitDefinition(int salesPromotionConditionThresholdDefinitionId)
	{
		super(_entity);
		this._salesPromotionConditionThresholdDefinitionId = salesPromotionConditionThresholdDefinitionId;
	}

	/**
	 * Fills every column in one call; the benefit id and the threshold id are stored as int
	 * fields.
	 */
	public SalesPromotionPriceBenefitDefinition(Integer salesPromotionPriceBenefitDefinitionId,
			Integer salesPromotionConditionThresholdDefinitionId, BigDecimal netPrice, BigDecimal grossPrice,
			Integer priceListId, BigDecimal discount, Integer netPriceValueModeId,
			String netPriceTransformedFormula, Integer netPriceSalesPromotionPartyRoleValuationDefinitionId,
			Integer grossPriceValueModeId, String grossPriceTransformedFormula,
			Integer grossPriceSalesPromotionPartyRoleValuationDefinitionId, Integer discountValueModeId,
			String discountTransformedFormula, Integer discountSalesPromotionPartyRoleValuationDefinitionId)
	{
		super(_entity);

		this._priceBenefitDefinitionId = salesPromotionPriceBenefitDefinitionId;
		this._salesPromotionConditionThresholdDefinitionId = salesPromotionConditionThresholdDefinitionId;
		this._netPrice = netPrice;
		this._grossPrice = grossPrice;
		this._priceListId = priceListId;
		this._discount = discount;
		this._netPriceValueModeId = netPriceValueModeId;
		this._netPriceTransformedFormula = netPriceTransformedFormula;
		this._netPriceSalesPromotionPartyRoleValuationDefinitionId = netPriceSalesPromotionPartyRoleValuationDefinitionId;
		this._grossPriceValueModeId = grossPriceValueModeId;
		this._grossPriceTransformedFormula = grossPriceTransformedFormula;
		this._grossPriceSalesPromotionPartyRoleValuationDefinitionId = grossPriceSalesPromotionPartyRoleValuationDefinitionId;
		this._discountValueModeId = discountValueModeId;
		this._discountTransformedFormula = discountTransformedFormula;
		this._discountSalesPromotionPartyRoleValuationDefinitionId = discountSalesPromotionPartyRoleValuationDefinitionId;
	}

	/** Pobranie encji przez identyfikator. */
	public static SalesPromotionPriceBenefitDefinition find(int id) throws Exception
	{
		// The identity is keyed by the SalesPromotionPriceBenefitDefinitionId column, and the
		// finder's result is cast to this type.
		EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionPriceBenefitDefinitionId", id);

		SalesPromotionPriceBenefitDefinition result = (SalesPromotionPriceBenefitDefinition)EntityElementFinder.find(
				entityIdentity, _entity);

		return result;
	}

	public void addAllProduct(Map<Integer, Pair<Integer, Integer>> productIds)
	{
		// Merges the given map into the existing products rather than replacing them; keys already
		// present are overwritten.
		this._products.putAll(productIds);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result;

		if (this == obj)
		{
			result = true;
		}
		else if (obj == null || getClass() != obj.getClass())
		{
			result = false;
		}
		else
		{
			final SalesPromotionPriceBenefitDefinition other = (SalesPromotionPriceBenefitDefinition)obj;

			// Equality rests on the benefit definition id alone, so two instances that both still
			// have id zero compare equal.
			if (this._priceBenefitDefinitionId != other._priceBenefitDefinitionId)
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

	public int getActionForAllProducts()
	{
		return _actionForAllProducts;
	}

	public void setActionForAllProducts(int actionForAllProducts)
	{
		this._actionForAllProducts = actionForAllProducts;
	}

	public BigDecimal getDiscount()
	{
		// The first call runs calculateDiscount, which may replace _discount with the formula
		// result. Later calls return the stored field directly.
		if (!_calculateDiscount)
		{
			calculateDiscount();
		}

		return _discount;
	}

	public void setDiscount(BigDecimal discount)
	{
		// Does not set the calculated flag. If the discount has not been read yet, a later
		// getDiscount can still overwrite this value from the formula.
		this._discount = discount;
	}

	public Integer getDiscountSalesPromotionPartyRoleValuationDefinitionId()
	{
		return _discountSalesPromotionPartyRoleValuationDefinitionId;
	}

	public String getDiscountTransformedFormula()
	{
		return _discountTransformedFormula;
	}
	
	public Integer getDiscountValueModeId()
	{
		return _discountValueModeId;
	}

	public BigDecimal getGrossPrice()
	{
		// Lazy on the first call, in the same way as getDiscount.
		if (!_calculateGrossPrice)
		{
			calculateGrossPrice();
		}

		return _grossPrice;
	}


	public void setGrossPrice(BigDecimal grossPrice)
	{
		this._grossPrice = grossPrice;
	}
	public Integer getGrossPriceSalesPromotionPartyRoleValuationDefinitionId()
	{
		return _grossPriceSalesPromotionPartyRoleValuationDefinitionId;
	}

	public String getGrossPriceTransformedFormula()
	{
		return _grossPriceTransformedFormula;
	}

	public Integer getGrossPriceValueModeId()
	{
		return _grossPriceValueModeId;
	}

	public BigDecimal getNetPrice()
	{
		// Lazy on the first call, in the same way as getDiscount.
		if (!_calculateNetPrice)
		{
			calculateNetPrice();
		}

		return _netPrice;
	}


	public void setNetPrice(BigDecimal netPrice)
	{
		this._netPrice = netPrice;
	}

	public Integer getNetPriceSalesPromotionPartyRoleValuationDefinitionId()
	{
		return _netPriceSalesPromotionPartyRoleValuationDefinitionId;
	}

	public String getNetPriceTransformedFormula()
	{
		return _netPriceTransformedFormula;
	}

	public Integer getNetPriceValueModeId()
	{
		return _netPriceValueModeId;
	}

	public int getPriceBenefitDefinitionId()
	{
		return _priceBenefitDefinitionId;
	}

	public void setPriceBenefitDefinitionId(int priceBenefitDefinitionId)
	{
		this._priceBenefitDefinitionId = priceBenefitDefinitionId;
	}


	public Integer getPriceListId()
	{
		return _priceListId;
	}

	public void setPriceListId(Integer priceListId)
	{
		this._priceListId = priceListId;
	}

	public Set<Integer> getProducts()
	{
		// Returns the map's live key view, so later addAllProduct calls show through it.
		return this._products.keySet();
	}

	public int getSalesPromotionConditionThresholdDefinitionId()
	{
		return _salesPromotionConditionThresholdDefinitionId;
	}

	@Override
	public int hashCode()
	{
		// Mixes the superclass hash with the id using the usual multiplier of 31.
		int result = super.hashCode();
		result = 31 * result + this._priceBenefitDefinitionId;

		return result;
	}

	public boolean isHeaderDiscount()
	{
		return _headerDiscount;
	}

	public void setHeaderDiscount(boolean headerDiscount)
	{
		this._headerDiscount = headerDiscount;
	}

	public void setFormulaContext(Document formulaContext)
	{
		this._formulaContext = formulaContext;
	}

	/**
	 * ConstValue keeps the stored amount, and so does Unknown, which matches no case. Formula and
	 * EvaluativeFeature evaluate the transformed formula as a BigDecimal, passing the rules
	 * manager the context document and this object. An exception from creating or evaluating the
	 * rule is logged, and the previous value stays.
	 */
	private void calculateDiscount()
	{
		SalesPromotionValueMode valueMode = SalesPromotionValueMode.getType(_discountValueModeId);

		switch (valueMode)
		{
			case ConstValue:
			{
				break;
			}
			case Formula:
			case EvaluativeFeature:
			{
				if (_formulaContext != null && _discountTransformedFormula != null)
				{
					try
					{
						Rule rule = Rule.create(_discountTransformedFormula, AttributeType.Value);

						if (!rule.getExpression().isInitialized())
						{
							// The rule result replaces the value set by the constructor or setter.
							this._discount = (BigDecimal)RulesManager.getInstance().calculateRuleWithResult(rule,
									_formulaContext, this, BigDecimal.class, true);
						}

					}
					catch (Exception ex)
					{
						ExceptionHandler.logException(ex);
					}
				}
				break;
			}
		}

		// Set even after a skip or failure, so getDiscount never retries, not even after
		// setFormulaContext is called later.
		this._calculateDiscount = true;
	}

	/**
	 * Same resolution as calculateDiscount, applied to the gross price fields.
	 */
	private void calculateGrossPrice()
	{
		SalesPromotionValueMode valueMode = SalesPromotionValueMode.getType(_grossPriceValueModeId);

		switch (valueMode)
		{
			case ConstValue:
			{
				break;
			}
			case Formula:
			case EvaluativeFeature:
			{
				if (_formulaContext != null && _grossPriceTransformedFormula != null)
				{
					try
					{
						Rule rule = Rule.create(_grossPriceTransformedFormula, AttributeType.Value);

						if (!rule.getExpression().isInitialized())
						{
							this._grossPrice = (BigDecimal)RulesManager.getInstance().calculateRuleWithResult(rule,
									_formulaContext, this, BigDecimal.class, true);
						}

					}
					catch (Exception ex)
					{
						ExceptionHandler.logException(ex);
					}
				}
				break;
			}
		}

		this._calculateGrossPrice = true;
	}

	/**
	 * Same resolution as calculateDiscount, applied to the net price fields.
	 */
	private void calculateNetPrice()
	{
		SalesPromotionValueMode valueMode = SalesPromotionValueMode.getType(_netPriceValueModeId);

		switch (valueMode)
		{
			case ConstValue:
			{
				break;
			}
			case Formula:
			case EvaluativeFeature:
			{
				if (_formulaContext != null && _netPriceTransformedFormula != null)
				{
					try
					{
						Rule rule = Rule.create(_netPriceTransformedFormula, AttributeType.Value);

						if (!rule.getExpression().isInitialized())
						{
							this._netPrice = (BigDecimal)RulesManager.getInstance().calculateRuleWithResult(rule,
									_formulaContext, this, BigDecimal.class, true);
						}

					}
					catch (Exception ex)
					{
						ExceptionHandler.logException(ex);
					}
				}
				break;
			}
		}

		this._calculateNetPrice = true;
	}
}
