/*
 * Holds one incentive component's stored figures and turns them into displayed and recalculated
 * values. Outside estimate mode, the accomplished value is the stored base value plus a daily
 * delta. recalculateValue runs the definition's formula rule and writes the difference from the
 * base back as that delta. In estimate mode it writes the whole result as the estimated value
 * instead. The flag set by setEstimatedMode switches the getters, recalculation and target lookup
 * between these two paths. The definition and the default currency code are loaded lazily and
 * cached, and the formatting and measure-name text depend on the definition's measure type.
 */
package mobile.touch.domain.entity.incentive;

import android.support.annotation.Nullable;

import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.currency.Currency;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetCalculationMethod;
import mobile.touch.domain.entity.target.TargetStereotype;

import neon.core.entity.IDynamicEntitySupport;
import neon.core.rules.Rule;
import neon.core.rules.RulesManager;

public class IncentiveComponent extends TouchPersistanceEntityElement implements IDynamicEntitySupport
{
	/**
	 * Entity descriptor shared by every instance and passed both to the base constructor and to
	 * the finder.
	 */
	private static final Entity _entity = EntityType.IncentiveComponent.getEntity();

	private Integer _incentiveComponentId;
	private Integer _incentiveComponentDefinitionId;
	private Integer _incentiveId;
	/**
	 * Base accomplished value; outside estimate mode getAccomplishedValue adds
	 * _dailyAccomplishedValue to it.
	 */
	private BigDecimal _value;
	private BigDecimal _adjustedValue;
	/**
	 * Change since the base value. recalculateValue writes it as the formula result minus _value,
	 * so base plus this delta equals the latest formula result.
	 */
	private BigDecimal _dailyAccomplishedValue;
	/**
	 * When this equals the Target entity type value, _entityElementId is read as the id of the
	 * linked target by getTarget and getDynamicEntity.
	 */
	private Integer _entityId;
	private Integer _entityElementId;
	/**
	 * Used in place of the accomplished and daily values while estimate mode is on.
	 */
	private BigDecimal _estimatedValue;
	private Integer _isActive;

	/**
	 * Filled only through addChildComponent; the getter returns this same list, so changes made
	 * through it affect this component.
	 */
	private List<IncentiveComponent> _childComponents = new ArrayList<IncentiveComponent>();
	/**
	 * Cache for getDefaultCurrencyCode; null means the lookup has not run yet.
	 */
	private String _defaultCurrencyCode;

	/**
	 * Switches getAccomplishedValue, getDailyAccomplishedValue, getTarget and recalculateValue to
	 * the estimated-value path.
	 */
	private boolean _isEstimateMode = false;

	/**
	 * Loaded lazily from _incentiveComponentDefinitionId by findIncentiveComponentDefinition, or
	 * supplied through the setter, which skips the lookup.
	 */
	private IncentiveComponentDefinition _incentiveComponentDefinition;

	/**
	 * Creates a component with no owner and every data field null.
	 */
	public IncentiveComponent()
	{
		super(_entity, null);
	}

	/**
	 * Passes the incentive to the base constructor as the owner; incentiveId is stored separately
	 * and is not checked against it.
	 */
	public IncentiveComponent(Incentive incentive, Integer incentiveComponentId, Integer incentiveComponentDefinitionId,
							  Integer incentiveId, BigDecimal value, BigDecimal adjustedValue, BigDecimal dailyAccomplishedValue,
							  Integer entityId, Integer entityElementId, BigDecimal estimatedValue, Integer isActive)
	{
		super(_entity, incentive);

		this._incentiveComponentId = incentiveComponentId;
		this._incentiveComponentDefinitionId = incentiveComponentDefinitionId;
		this._incentiveId = incentiveId;
		this._value = value;
		this._adjustedValue = adjustedValue;
		this._dailyAccomplishedValue = dailyAccomplishedValue;
		this._entityId = entityId;
		this._entityElementId = entityElementId;
		this._estimatedValue = estimatedValue;
		this._isActive = isActive;
	}

	/**
	 * Loads a component by primary key through the shared finder and casts whatever the finder
	 * returns for that identity.
	 */
	public static IncentiveComponent find(int incentiveComponentId)
			throws Exception
	{
		EntityIdentity identity = new EntityIdentity("IncentiveComponentId", incentiveComponentId);
		IncentiveComponent incentiveComponent =
				(IncentiveComponent) EntityElementFinder.find(identity, _entity);
		return incentiveComponent;
	}

	public void addChildComponent(IncentiveComponent component)
	{
		this._childComponents.add(component);
	}

	/**
	 * Equality rests on _incentiveComponentId alone and requires the exact same runtime class,
	 * which matches hashCode.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result;

		if (this == o)
		{
			result = true;
		}
		else if ((o == null) || (getClass() != o.getClass()))
		{
			result = false;
		}
		else
		{
			IncentiveComponent incentiveComponent = (IncentiveComponent) o;
			result = Binding.objectsEqual(_incentiveComponentId, incentiveComponent._incentiveComponentId);
		}

		return result;
	}

	/**
	 * Outside estimate mode this returns base plus daily delta, treating a missing part as absent
	 * rather than zero. Value 100 with daily 20.5 gives 120.5, value null with daily 20.5 gives
	 * 20.5, and both null give null. In estimate mode it returns the estimated value unchanged.
	 */
	public BigDecimal getAccomplishedValue()
	{
		BigDecimal result;

		if (_isEstimateMode == true)
		{
			result = _estimatedValue;
		}
		else
		{
			result = _value;

			if (_dailyAccomplishedValue != null)
			{
				if (result == null)
				{
					result = _dailyAccomplishedValue;
				}
				else
				{
					result = result.add(_dailyAccomplishedValue);
				}
			}
		}

		return result;
	}

	public BigDecimal getAdjustedValue()
	{
		return _adjustedValue;
	}

	public List<IncentiveComponent> getChildComponents()
	{
		return _childComponents;
	}

	/**
	 * In estimate mode the estimated value is returned here too, so callers see the same figure
	 * from both getters.
	 */
	public BigDecimal getDailyAccomplishedValue()
	{
		return (_isEstimateMode == true) ? _estimatedValue : _dailyAccomplishedValue;
	}

	/**
	 * Raises a property change and marks the entity modified only when the value actually changes,
	 * so setting the same value again causes no notification.
	 */
	public void setDailyAccomplishedValue(BigDecimal dailyAccomplishedValue) throws Exception
	{
		if (Binding.objectsEqual(dailyAccomplishedValue, _dailyAccomplishedValue) == false)
		{
			_dailyAccomplishedValue = dailyAccomplishedValue;

			onPropertyChange("DailyAccomplishedValue", _dailyAccomplishedValue);
			modified();
		}
	}

	/**
	 * The owner-aware lookup always returns null here.
	 */
	@Override
	public EntityElement getDynamicEntity(Integer entityId, Integer entityElementId, Object owner) throws Exception
	{
		return null;
	};

	/**
	 * Resolves only the linked target, and only when the entity id is the Target type and the
	 * element index is 0; every other request yields null.
	 */
	@Override
	public EntityElement getDynamicEntity(Integer entityId, Integer entityElementId) throws Exception
	{
		return ((entityId != null) && (entityId.equals(EntityType.Target.getValue()) == true) &&
				(entityElementId != null) && (entityElementId.equals(0) == true)) ? this.getTarget() : null;
	};

	@Override
	public Object getDynamicEntityValue(Integer entityId, Integer entityElementIndex, Object owner)
			throws Exception
	{
		return null;
	}

	@Override
	public Object getDynamicEntityValue(Integer referenceEntityId, Integer referenceEntityElementIndex,
			Integer fieldAttributeId, Integer dynamicEntityIndex) throws Exception
	{
		return null;
	}

	public Integer getEntityElementId()
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId)
	{
		this._entityElementId = entityElementId;
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public BigDecimal getEstimatedValue()
	{
		return _estimatedValue;
	}

	/**
	 * Follows the same change-only notification rule as setDailyAccomplishedValue.
	 */
	public void setEstimatedValue(BigDecimal estimatedValue) throws Exception
	{
		if (Binding.objectsEqual(estimatedValue, _estimatedValue) == false)
		{
			_estimatedValue = estimatedValue;

			onPropertyChange("EstimatedValue", _estimatedValue);
			modified();
		}
	}

	/**
	 * Triggers the lazy load before returning, so it still returns null when no definition id is
	 * set or the lookup finds nothing.
	 */
	public IncentiveComponentDefinition getIncentiveComponentDefinition() throws Exception
	{
		this.findIncentiveComponentDefinition();
		return _incentiveComponentDefinition;
	}

	public void setIncentiveComponentDefinition(IncentiveComponentDefinition incentiveComponentDefinition)
	{
		this._incentiveComponentDefinition = incentiveComponentDefinition;
	}

	public Integer getIncentiveComponentDefinitionId()
	{
		return _incentiveComponentDefinitionId;
	}

	public void setIncentiveComponentDefinitionId(Integer incentiveComponentDefinitionId)
	{
		this._incentiveComponentDefinitionId = incentiveComponentDefinitionId;
	}

	public Integer getIncentiveComponentId()
	{
		return _incentiveComponentId;
	}

	public void setIncentiveComponentId(Integer incentiveComponentId)
	{
		this._incentiveComponentId = incentiveComponentId;
	}

	public Integer getIncentiveId()
	{
		return _incentiveId;
	}

	public Integer getIsActive()
	{
		return _isActive;
	}

	/**
	 * These threshold getters carry no data in this class and return null.
	 */
	public BigDecimal getNextThreshold()
	{
		return null;
	}

	public String getNextThresholdText()
	{
		return null;
	}

	/**
	 * Returns a target only when _entityId is the Target type and an element id is present. In
	 * estimate mode the found target may also be switched into its own estimated mode before it is
	 * returned.
	 */
	@Nullable
	public Target getTarget() throws Exception
	{
		Target target = null;

		if (Binding.objectsEqual(_entityId, EntityType.Target.getValue()) == true)
		{
			if (_entityElementId != null)
			{
				target = Target.find(_entityElementId);

				if ((target != null) && (_isEstimateMode == true))
				{
					this.prepareTargetEntityForEstimation(target);
				}
			}
		}

		return target;
	}

	public BigDecimal getToAchieveThresholdValue()
	{
		return null;
	}

	/**
	 * Builds a spaced, signed label from the daily delta by formatting the magnitude and writing
	 * the sign separately. For points, 20.5 gives " + 20.5 " and -5 gives " - 5 ". Zero counts as
	 * positive, and a null delta yields null.
	 */
	public String getUIDisplayDailyValue()
			throws Exception
	{
		String result = null;

		if (_dailyAccomplishedValue != null)
		{
			result = (_dailyAccomplishedValue.doubleValue() >= 0)
					? " + " + this.formatValue(_dailyAccomplishedValue) + " "
					: " - " + this.formatValue(_dailyAccomplishedValue.negate()) + " ";
		}

		return result;
	}

	/**
	 * Picks one color constant for a negative daily delta and another for zero or positive;
	 * returns null when there is no delta.
	 */
	public Integer getUIDisplayDailyValueBackgroundColorRGB()
	{
		Integer result = null;

		if (_dailyAccomplishedValue != null)
		{
			result = (_dailyAccomplishedValue.doubleValue() < 0)
					? -2997173
					: -8211453;
		}

		return result;
	}

	/**
	 * A missing estimated value is shown as a formatted zero.
	 */
	public String getUIDisplayEstimatedValue()
			throws Exception
	{
		BigDecimal value = this.getEstimatedValue();
		value = (value == null) ? BigDecimal.ZERO : value;

		return this.formatValue(value);
	}

	/**
	 * Goes through getAccomplishedValue, so the text follows estimate mode; null is shown as zero.
	 */
	public String getUIDisplayValue()
			throws Exception
	{
		BigDecimal value = this.getAccomplishedValue();
		value = (value == null) ? BigDecimal.ZERO : value;

		return this.formatValue(value);
	}

	/**
	 * Currency measures show the default currency code, and points and percent show the
	 * definition's measure name. Any other measure, or a missing definition, gives an empty
	 * string.
	 */
	public String getUIIncentiveMeasureName()
			throws Exception
	{
		String result = "";

		this.findIncentiveComponentDefinition();

		if (_incentiveComponentDefinition != null)
		{
			switch (_incentiveComponentDefinition.getIncentiveMeasureType())
			{
				case IncentiveMeasureCurrency:
				{
					result = this.getDefaultCurrencyCode();
					break;
				}
				case IncentiveMeasurePoints:
				case IncentiveMeasurePercent:
				{
					result = _incentiveComponentDefinition.getMeasureName();
					break;
				}
				default:
				{
					result = "";
				}
			}
		}

		return result;
	}

	/**
	 * True only when the component is linked to a Target entity; unlike getTarget, no element id
	 * is required.
	 */
	public Boolean getUIShowTarget()
	{
		Boolean result = false;

		if ((_entityId != null) && (_entityId.equals(EntityType.Target.getValue()) == true))
		{
			result = true;
		}

		return result;
	}

	public BigDecimal getValue()
	{
		return _value;
	}

	public void setValue(BigDecimal value)
	{
		this._value = value;
	}

	/**
	 * Hashes the id only, giving 0 for a null id, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		return (_incentiveComponentId == null) ? 0 : _incentiveComponentId.hashCode();
	}

	/**
	 * Evaluates the definition's formula rule with this component as context and stores the
	 * result, returning true only when a stored value changed. Without a formula nothing is stored
	 * and false is returned. Exceptions inside the try are logged, not rethrown, and the returned
	 * flag reflects whatever was set before the failure.
	 */
	public boolean recalculateValue() throws Exception
	{
		boolean shouldCalculate = false;

		// Runs before the try block, so exceptions while loading the definition reach the caller
		// instead of being logged.
		Rule transformedFormulaRule = this.getIncentiveComponentDefinition().getTransformedFormula();

		try
		{
			if (transformedFormulaRule != null)
			{
				BigDecimal newValue = (BigDecimal)
						RulesManager.getInstance().calculateRuleWithResult(
								transformedFormulaRule, this, this, BigDecimal.class, true);

				if (newValue != null)
				{
					// Rounds half up to 2 decimals for currency and 4 otherwise; for example
					// 12.345 becomes 12.35 for currency, and 1.23456 becomes 1.2346 for points.
					if (_incentiveComponentDefinition.getIncentiveMeasureType().equals(IncentiveMeasure.IncentiveMeasureCurrency))
					{
						newValue = newValue.setScale(2, RoundingMode.HALF_UP); // waluta
					}
					else
					{
						newValue = newValue.setScale(4, RoundingMode.HALF_UP);
					}
				}

				// Estimate mode stores the full result, with null treated as zero and compared
				// against the current estimate, which also defaults to zero.
				if (_isEstimateMode == true)
				{
					BigDecimal newValueToSet = (newValue == null) ? BigDecimal.ZERO : newValue;
					BigDecimal estimatedValueDefaultValue = (_estimatedValue == null) ? (BigDecimal.ZERO) : (_estimatedValue);

					shouldCalculate = (Binding.objectsEqual(newValueToSet, estimatedValueDefaultValue) == false);

					if (shouldCalculate == true)
					{
						this.setEstimatedValue(newValueToSet);
					}
				}
				else
				{
					// Normal mode stores the result minus the base as the daily delta: result
					// 120.5 with base 100 gives 20.5. A null result gives the negated base, a null
					// base gives the result, and both null give zero. The delta is then compared
					// with the current one, with null counting as zero.
					BigDecimal normalModeValue = BigDecimal.ZERO;

					if ((newValue == null) && (_value == null))
					{
						normalModeValue = BigDecimal.ZERO;
					}
					else if (newValue == null)
					{
						normalModeValue = _value.negate();
					}
					else if (_value == null)
					{
						normalModeValue = newValue;

					}
					else
					{
						normalModeValue = newValue.subtract(_value);
					}

					BigDecimal defaultValue = (_dailyAccomplishedValue == null) ? (BigDecimal.ZERO) : _dailyAccomplishedValue;
					shouldCalculate = (Binding.objectsEqual(normalModeValue, defaultValue) == false);

					if (shouldCalculate == true)
					{
						this.setDailyAccomplishedValue(normalModeValue);
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.logException(e);
		}

		return shouldCalculate;
	}

	/**
	 * Affects only later reads, target lookups and recalculations; it raises no property change
	 * and does not mark the entity modified.
	 */
	public void setEstimatedMode(boolean isEstimateMode)
	{
		this._isEstimateMode = isEstimateMode;
	}

	/**
	 * Looks the definition up only while none is cached and an id exists; a lookup that finds
	 * nothing leaves the field null, so the next call tries again.
	 */
	private void findIncentiveComponentDefinition() throws Exception
	{
		if ((_incentiveComponentDefinition == null) && (_incentiveComponentDefinitionId != null))
		{
			_incentiveComponentDefinition = IncentiveComponentDefinition.find(_incentiveComponentDefinitionId);
		}
	}

	/**
	 * Formats by measure type: currency uses format "C", percent allows two optional decimals, and
	 * points and anything else allow four. Every comma in the output is then replaced with a dot.
	 * Returns an empty string when there is no definition.
	 */
	private String formatValue(BigDecimal value) throws Exception
	{
		String result = "";

		this.findIncentiveComponentDefinition();

		if (_incentiveComponentDefinition != null)
		{
			switch (_incentiveComponentDefinition.getIncentiveMeasureType())
			{
				case IncentiveMeasureCurrency:
				{
					result = ValueFormatter.formatBigDecimalValue(value, "C");
					break;
				}
				case IncentiveMeasurePoints:
				{
					result = ValueFormatter.formatBigDecimalValue(value, "#.####");
					break;
				}
				case IncentiveMeasurePercent:
				{
					result = ValueFormatter.formatBigDecimalValue(value, "#.##");
					break;
				}
				default:
				{
					result = ValueFormatter.formatBigDecimalValue(value, "#.####");
					break;
				}
			}

			result = result.replace(",", ".");
		}

		return result;
	}

	/**
	 * Reads app parameter 226 as a currency id, falling back to 1 when the parameter is absent or
	 * has no value, then caches the found currency code. When no currency is found, an empty
	 * string is cached, so the lookup is not repeated.
	 */
	private String getDefaultCurrencyCode() throws Exception
	{
		String result = "";

		if (_defaultCurrencyCode == null)
		{
			IAppParameterValue appParamValue = AppParameterValueManager.getInstance().
					getAppParameterValue(226);

			Integer defaultCurrencyId = 1;

			if ((appParamValue != null) && (appParamValue.hasValue() == true))
			{
				defaultCurrencyId = appParamValue.getValueAsInt();
			}

			Currency defaultCurrency = Currency.find(defaultCurrencyId);

			if (defaultCurrency != null)
			{
				result = defaultCurrency.getCode();
			}

			_defaultCurrencyCode = result;
		}
		else
		{
			result = _defaultCurrencyCode;
		}

		return result;
	}

	/**
	 * Switches the target into estimated mode in three cases: it has no template, the template has
	 * no stereotype, or the stereotype is not KPI and the calculation method is
	 * DurationOfTheOrder. Otherwise the target is left as it is.
	 */
	private void prepareTargetEntityForEstimation(Target target)
			throws Exception
	{
		if ((target.getTargetTemplate() == null) ||
			(target.getTargetTemplate().getTargetStereotype() == null) ||
			(
				(target.getTargetTemplate().getTargetStereotype().compareTo(TargetStereotype.KPI) != 0)
					&&
				   (target.getTargetTemplate().getTargetCalculationMethodId().compareTo(TargetCalculationMethod.DurationOfTheOrder.getValue()) == 0)
			)
		)
		{
			target.setEstimatedMode(true);
		}
	}
}
