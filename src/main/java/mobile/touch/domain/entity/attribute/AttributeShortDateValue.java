/*
 * Holds a date-only attribute value. The value, its bounds and the logged start value are all
 * truncated to whole days with the inherited truncToDays. Dates are shown with DateFormatter and
 * written as text with SqlDateFormatter. When history logging is on, the start value is kept so
 * that isValueChanged can compare it with the current value.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.SqlDateFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;

public class AttributeShortDateValue extends AttributeValue {
	private static final Entity _entity = EntityType.ShortDateAttributeValue.getEntity();
	
	private Date _value;
	private Date _minimumValue;
	private Date _maximumValue;
	private Date _startValue;
	
	public AttributeShortDateValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
								   int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
								   Integer enabledRuleId, Integer requiredRuleId, Date value,
								   String name, Integer sequence, Integer defaultValueAlgorithmId,
								   Integer validationAlgorithmId, Date minimumValue, Date maximumValue,
								   Integer visibileRuleSetId, boolean logHistory, Date startValue, Integer sortModeId) {
		
		super(_entity, parentEntity, AttributeValueType.ShortDate, id, entityId, entityElementId, attributeId,
			  attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, name, sequence,
			  defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, null, logHistory, sortModeId);
		
		// The value, minimum and maximum keep the caller's Date instances. Because truncToDays
		// returns nothing used here, its truncation acts on those objects.
		_value = value;
		_minimumValue = minimumValue;
		_maximumValue = maximumValue;
		truncToDays(_value);
		truncToDays(_minimumValue);
		truncToDays(_maximumValue);

		// The start value is recorded only when history is logged, and it is cloned before
		// truncation. Without logging it stays null, so isValueChanged reports true for any
		// non-null value.
		if (logHistory == true)
		{
			_startValue = startValue != null ? startValue.clone() : null;
			truncToDays(_startValue);
		}
	}

	public static void copyValues(AttributeShortDateValue src, AttributeShortDateValue desc, boolean replaceNotEmptyValue) throws Exception
	{
		if (src == null || desc == null)
		{
			return;
		}
		
		// When replacing, even a null source value is copied over the target. Otherwise only a
		// target with no value is filled. AttributeTextValue.copyValues, by contrast, never copies
		// a null source.
		if (replaceNotEmptyValue == true || desc.getValue() == null)
		{
			Date value = src.getValue();
			desc.setValue(value);
		}
	}
	
	@Override
	public String getDisplayValue() {
		
		String result = null;
		
		if (_value != null)
		{
			result = DateFormatter.getInstance().formatDate(_value);
		}
		
		return result;
	}

	public Date getMaximumValue() {
		return _maximumValue;
	}

	public Date getMinimumValue() {
		return _minimumValue;
	}

	public Date getStartValue() {
		return _startValue;
	}

	@Override
	public String getStartValueAsString() {
		return _startValue != null ? SqlDateFormatter.format(_startValue) : null;
	}

	public Date getValue() {
		return _value;
	}

	public void setValue(Date value) throws Exception {
		_value = value;
		// The new value is truncated before listeners run, so they and modified() see the day-only
		// date.
		truncToDays(_value);
		
		notifyValueChanged();
		
		onPropertyChange("Value", _value);
		
		modified();
	}

	@Override
	public String getValueAsString() {
		return _value != null ? SqlDateFormatter.format(_value) : null;
	}

	@Override
	public boolean isValueChanged() {
		boolean result = false;
		
		// Both dates are already day-truncated, so times within the same day compare equal. Both
		// null gives false, and exactly one null gives true.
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
		else if (_startValue != null && _value == null)
		{
			result = true;
		}
		else if (_startValue == null && _value != null)
		{
			result = true;
		}
		
		return result;
	}
}
