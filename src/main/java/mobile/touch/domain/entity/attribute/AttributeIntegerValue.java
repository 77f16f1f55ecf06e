package mobile.touch.domain.entity.attribute;

import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import java.math.BigDecimal;

import mobile.touch.domain.EntityType;
import mobile.touch.service.ThresholdService;

/**
 * Integer attribute value. Like the decimal variant, it recomputes the reached threshold on every
 * value change.
 */
public class AttributeIntegerValue extends AttributeValue
{
	private static final Entity _entity = EntityType.IntegerAttributeValue.getEntity();
	
	private Integer _value;
	private Integer _minimumValue;
	private Integer _maximumValue;
	
	private Integer _startValue;
	
	/**
	 * sortModeId is also passed to the base constructor. This copy is the one getSortModeId and
	 * setSortModeId use.
	 */
	private Integer _sortModeId;

    private String _format;

	public AttributeIntegerValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, Integer enabledRuleId, Integer requiredRuleId,
			Integer value, Integer minimumValue, Integer maximumValue, String name, Integer sequence, Integer defaultValueAlgorithmId,
			Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId,
			boolean logHistory, Integer startValue, Integer sortModeId, String format)
	{
		super(_entity, parentEntity, AttributeValueType.Integer, id, entityId, entityElementId, attributeId, attributeAssignmentId,
				attributeEntryId, enabledRuleId, requiredRuleId, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, validationRuleSetId, logHistory, 
				sortModeId);
		
		_value = value;
		_minimumValue = minimumValue;
		_maximumValue = maximumValue;
		
		// Without logHistory _startValue stays null, so isValueChanged reports true whenever a
		// value is set.
		if (logHistory)
		{
			_startValue = startValue;
		}

        _sortModeId = sortModeId;

        _format = format;
	}
	
	@Override
	public String getDisplayValue()
	{
		String result = null;

		if (_value != null)
		{
            if(_format != null)
            {
                result = ValueFormatter.formatNumberValue(_value, _format);
            }
            else
            {
                // Without a format the plain decimal form is used, e.g. -5 gives "-5".
                result = Integer.toString(_value);
            }
		}
		
		return result;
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
    }
	
	public Integer getMaximumValue()
	{
		return _maximumValue;
	}
	
	public Integer getMinimumValue()
	{
		return _minimumValue;
	}

    /**
     * Metoda zwracająca sposób sortowania. Metoda przydatna, gdy atrybut jest wykorzystywany
     * do sortowania elementu słownika.
     */
    @Override
    public Integer getSortModeId()
    {
        return _sortModeId;
    }

    /**
     * Metoda ustawiająca sposób sortowania. Metoda przydatna, gdy atrybut jest wykorzystywany
     * do sortowania elementu słownika.
     * @param sortModeId - identyfikator sposobu sortowania.
     */
    @Override
    public void setSortModeId(Integer sortModeId)
    {
        _sortModeId = sortModeId;
    }

	public Integer getStartValue()
	{
		return _startValue;
	}
	
	/**
	 * Zwraca, jako obiekt typu String, wartość startową atrybutu.
	 */
	@Override
	public String getStartValueAsString()
	{
		return _startValue != null ? String.valueOf(_startValue.intValue()) : null;
	}
	
	/**
	 * Zwraca wartość atrybutu.
	 */
	@Override
	public Integer getValue()
	{
		return _value;
	}
	/**
	 * Metoda ustawia wartość atrybutu.
	 */
	public void setValue(Integer value) throws Exception
	{
		_value = value;
		
		this.notifyValueChanged();
		
		if (_thresholdSetId != null)
		{
			// The threshold service takes a BigDecimal. 42 becomes "42" and then BigDecimal 42
			// with scale 0. A null value is passed on as null.
			BigDecimal decimal = value != null ? new BigDecimal(value.toString()) : null;
			
			Integer thresholdId = ThresholdService.getInstance().getReachedThresholdId(_thresholdSetId,
							AttributeAssignmentEntityId, _attributeAssignmentId, decimal);
			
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
		return _value != null ? String.valueOf(_value.intValue()) : null;
	}
	
	/**
	 * Zwraca, czy atrybut był modyfikowany.
	 */
	@Override
	public boolean isValueChanged()
	{
		// Both null counts as unchanged. Exactly one null counts as changed.
		boolean result = false;
		
		// Obydwie wartości są różne od NULL-a
		if (_startValue != null && _value != null)
		{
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
    public static void copyValues(AttributeIntegerValue src, AttributeIntegerValue desc, boolean replaceNotEmptyValue)
            throws Exception
    {
        // A null src or desc makes this a no-op. Without replaceNotEmptyValue only an empty desc
        // receives the source value.
        if ((src != null) && (desc != null))
        {
            if ((replaceNotEmptyValue) || (desc.getValue() == null))
            {
                Integer value = src.getValue();
                desc.setValue(value);

                // The threshold id is copied together with the value, replacing the one setValue
                // computed.
                Integer thresholdId = src.getThresholdId();

                desc.setThresholdId(thresholdId);
            }
        }
    }
}
