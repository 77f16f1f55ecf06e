package mobile.touch.domain.entity.attribute;

import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.SqlDateFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;

/**
 * Date-time attribute value. Every stored date passes through truncToMinutes. A start value is
 * kept only when history logging is on.
 */
public class AttributeDateTimeValue extends AttributeValue
{
	private static final Entity _entity = EntityType.DateTimeAttributeValue.getEntity();
	
	private Date _value;
	private Date _minimumValue;
	private Date _maximumValue;
	
	private Date _startValue;

	public AttributeDateTimeValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			Integer enabledRuleId, Integer requiredRuleId, Date value, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Date minimumValue, Date maximumValue,
			Integer visibileRuleSetId, Integer validationRuleSetId, boolean logHistory, Date startValue, Integer sortModeId)
	{
		super(_entity, parentEntity, AttributeValueType.DateTime, id, entityId, entityElementId, attributeId,
				attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, name, sequence, defaultValueAlgorithmId,
				validationAlgorithmId, visibileRuleSetId, validationRuleSetId, logHistory, sortModeId);
		
		// The value is stored without copying, so truncToMinutes works on the caller's Date object
		// itself.
		_value = value;
		_minimumValue = minimumValue;
		_maximumValue = maximumValue;
		
		this.truncToMinutes(_value);
		this.truncToMinutes(_minimumValue);
		this.truncToMinutes(_maximumValue);
		
		// Without logHistory _startValue stays null, so isValueChanged reports true whenever a
		// value is set.
		if (logHistory)
		{
			// The start value is cloned first, so truncating it leaves the caller's object
			// untouched and it never shares an instance with _value.
			_startValue = startValue != null ? startValue.clone() : null;
			this.truncToMinutes(_startValue);
		}
	}
	
	@Override
	public String getDisplayValue()
	{
		String result = null;
		
		if (_value != null)
		{
			result = DateFormatter.getInstance().formatDateTime(_value);
		}
		
		return result;
	}
	
	public Date getMaximumValue()
	{
		return _maximumValue;
	}
	
	public Date getMinimumValue()
	{
		return _minimumValue;
	}
	
	public Date getStartValue()
	{
		return _startValue;
	}
	
	/**
	 * Zwraca, jako obiekt typu String, wartość startową atrybutu.
	 */
	@Override
	public String getStartValueAsString()
	{
		return _startValue != null ? SqlDateFormatter.format(_startValue) : null;
	}
	
	/**
	 * Zwraca wartość atrybutu.
	 */
	@Override
	public Date getValue()
	{
		return _value;
	}
	
	/*
	 * Metoda ustawia wartość atrybutu.
	 */
	public void setValue(Date value) throws Exception
	{
		_value = value;
		this.truncToMinutes(_value);
		
		this.notifyValueChanged();
		
		this.onPropertyChange("Value", _value);
		
		this.modified();
	}
	
	/**
	 * Zwraca, jako obiekt typu String, wartość bieżącą atrybutu.
	 */
	@Override
	public String getValueAsString()
	{
		return _value != null ? SqlDateFormatter.format(_value) : null;
	}
	
	/**
	 * Zwraca, czy atrybut był modyfikowany.
	 */
	@Override
	public boolean isValueChanged()
	{
		// Both null counts as unchanged. Exactly one null counts as changed. Otherwise the two
		// dates are compared after the same truncation.
		boolean result = false;
		
		// Obydwie daty są różne od NULL-a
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
		// Data startowa jest różna od NULL-a, a data bieżąca jest równa NULL-owi
		else if (_startValue != null && _value == null)
		{
			result = true;
		}
		// Data startowa jest równa NULL-owi, a data bieżąca jest różna od NULL-a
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
    public static void copyValues(AttributeDateTimeValue src, AttributeDateTimeValue desc, boolean replaceNotEmptyValue)
            throws Exception
    {
        // A null src or desc makes this a no-op. Without replaceNotEmptyValue only an empty desc
        // is filled. A null source value is still written and still fires change notifications.
        if ((src != null) && (desc != null))
        {
            if ((replaceNotEmptyValue) || (desc.getValue() == null))
            {
                Date value = src.getValue();
                // desc then holds the same Date instance as src, and setValue truncates that
                // shared object.
                desc.setValue(value);
            }
        }
    }
}
