package mobile.touch.domain.entity.attribute;

import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import java.math.BigDecimal;

import mobile.touch.domain.EntityType;
import mobile.touch.service.ThresholdService;

/**
 * Decimal attribute value with a cached display string, an optional number format and a threshold
 * lookup on every value change.
 */
public class AttributeDecimalValue extends AttributeValue
{
	private static final Entity _entity = EntityType.DecimalAttributeValue.getEntity();
	
	private String _displayValue;
	
	private BigDecimal _value;
	private BigDecimal _minimumValue;
	private BigDecimal _maximumValue;
	
	private BigDecimal _startValue;
	
	private String _format;
	
	private boolean _hasPercentFormat;

	public AttributeDecimalValue(EntityElement parentEntity, int id, int entityId, Integer entityElementId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			Integer enabledRuleId, Integer requiredRuleId, BigDecimal value,
			BigDecimal minimumValue, BigDecimal maximumValue, String name, Integer sequence, Integer defaultValueAlgorithmId,
			Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId,
			boolean logHistory, BigDecimal startValue, Integer sortModeId, String format)
	{
		super(_entity, parentEntity, AttributeValueType.Decimal, id, entityId, entityElementId, attributeId,
				attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, name, sequence, defaultValueAlgorithmId,
				validationAlgorithmId, visibileRuleSetId, validationRuleSetId, logHistory, sortModeId);
		
		_value = value;
		_minimumValue = minimumValue;
		_maximumValue = maximumValue;
		
		if (logHistory)
		{
			_startValue = startValue;
		}

		_format = format;
		// Any format containing "P" marks the value as percent-formatted. The flag is set only
		// here and through setHasPercentFormat.
		if (_format != null && _format.contains("P"))
		{
			_hasPercentFormat = true;
		}
	}
	
	@Override
	public String getDisplayValue()
	{
		// The formatted string is cached until setValue or setFormat clears it. A null value leaves it null.
		if (_displayValue == null && _value != null)
		{
			if (_format != null)
			{
				_displayValue = ValueFormatter.formatBigDecimalValue(_value, _format);
			}
			else
			{
				_displayValue = _value.toPlainString();
			}
		}

		return _displayValue;
	}

	@Override
	public String getFormat()
	{
		return _format;
	}

	@Override
	public void setFormat(String format)
	{
		_format = format;
		_displayValue = null;
	}
	
	public BigDecimal getMaximumValue()
	{
		return _maximumValue;
	}
	
	public BigDecimal getMinimumValue()
	{
		return _minimumValue;
	}
	
	public BigDecimal getStartValue()
	{
		return _startValue;
	}
	
	/**
	 * Zwraca, jako obiekt typu String, wartość startową atrybutu.
	 */
	@Override
	public String getStartValueAsString()
	{
		return _startValue != null ? _startValue.toPlainString() : null;
	}

	/**
	 * Zwraca wartość atrybutu.
	 */
	@Override
	public BigDecimal getValue()
	{
		return _value;
	}
	
	/**
	 * Metoda ustawia wartość atrybutu.
	 */
	public void setValue(BigDecimal value) throws Exception
	{
		_value = value;
		// Clearing the cache here makes the next getDisplayValue reformat the new value.
		_displayValue = null;
		
		this.notifyValueChanged();
		
		// The reached threshold is looked up from the new value, null included, before listeners
		// receive the property change.
		if (_thresholdSetId != null)
		{
			Integer thresholdId = ThresholdService.getInstance().getReachedThresholdId(_thresholdSetId,
							AttributeAssignmentEntityId, _attributeAssignmentId, value);
			
			this.setThresholdId(thresholdId);
		}
		
		this.onPropertyChange("Value", _value);
		
		this.modified();
	}
	
	/**
	 * Zwraca, jako obiekt typu String, wartość bieżącą atrybutu.
	 */
	@Override
	public String getValueAsString()
	{
		return _value != null ? _value.toPlainString() : null;
	}
	
	@Override
	public boolean isHasPercentFormat()
	{
		return _hasPercentFormat;
	}
	
	@Override
	public void setHasPercentFormat(boolean hasPercentFormat)
	{
		_hasPercentFormat = hasPercentFormat;
	}
	
	/**
	 * Zwraca, czy atrybut był modyfikowany.
	 */
	@Override
	public boolean isValueChanged()
	{
		boolean result = false;
		
		// Obydwie wartości są różne od NULL-a
		if (_startValue != null && _value != null)
		{
			// compareTo ignores scale, so 1.0 and 1.00 count as unchanged, where equals would
			// report a change.
			if (_startValue.compareTo(_value) != 0)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		// Wartość startowa jest różna od NULL-a, a wartość bieżąca jest równa NULL-owi
		else if (_startValue != null && _value == null)
		{
			result = true;
		}
		// Wartość startowa jest równa NULL-owi, a wartość bieżąca jest różna od NULL-a
		else if (_startValue == null && _value != null)
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Metoda kopiująca wartości
	 * @param src - źródło
	 * @param desc - ujście
	 * @param replaceNotEmptyValue - czy nadpisywać niepustą wartość
	 * @throws Exception
	 */
	public static void copyValues(AttributeDecimalValue src, AttributeDecimalValue desc, boolean replaceNotEmptyValue) throws Exception
	{
		if ((src != null) && (desc != null))
		{
			if ((replaceNotEmptyValue) || (desc.getValue() == null))
			{
				BigDecimal value = src.getValue();
				
				desc.setValue(value);

				// The threshold id is copied from src together with the value. This
				// overrides the id that setValue just computed.
				Integer thresholdId = src.getThresholdId();

				desc.setThresholdId(thresholdId);
			}
		}
	}
}
