/*
 * Holds a free-text attribute value. When a validation rule set is assigned, validation first
 * replaces the value with the result of the inherited evaluateRules. setValue switches that
 * rewrite off while it raises its property change, so listeners see the text exactly as set.
 * Change detection compares the logged start value with the current text.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.validation.PropertyValidation;

import mobile.touch.domain.EntityType;

public class AttributeTextValue extends AttributeValue {
	private static final Entity _entity = EntityType.TextAttributeValue.getEntity();
	
	private String _value;
	private String _startValue;
	/**
	 * Stays true except during setValue's onPropertyChange call.
	 */
	private boolean _evaluate = true;

	public AttributeTextValue(EntityElement parentEntity, int id, int entityId, int entityElementId,
							  int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
							  Integer enabledRuleId, Integer requiredRuleId, String value,
							  String name, Integer sequence, Integer defaultValueAlgorithmId,
							  Integer validationAlgorithmId, Integer visibileRuleSetId, Integer _validationRuleSetId,
							  boolean logHistory, String startValue, Integer sortModeId) {
		
		super(_entity, parentEntity, AttributeValueType.Text, id, entityId, entityElementId, attributeId,
			  attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, name, sequence,
			  defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, _validationRuleSetId, logHistory, sortModeId);
		
		_value = value;
		
		if (logHistory == true)
		{
			// The start value is kept only when history is logged. Otherwise it stays null and any
			// non-null value counts as changed.
			_startValue = startValue;
		}
	}

	public static void copyValues(AttributeTextValue src, AttributeTextValue desc, boolean replaceNotEmptyValue) throws Exception
	{
		if (src == null || desc == null)
		{
			return;
		}
		
		String text = src.getValue();
		
		// A null source text is never copied. A non-null one replaces the target only when
		// replaceNotEmptyValue is true or the target is empty.
		if (text != null && (replaceNotEmptyValue == true || desc.getValue() == null))
		{
			desc.setValue(text);
		}
	}
	
	@Override
	public String getDisplayValue() {
		
		return _value;
	}

	public String getStartValue() {
		return _startValue;
	}

	@Override
	public String getStartValueAsString() {
		return _startValue;
	}

	@Override
	public PropertyValidation getValidateInfo(String propertyName) throws Exception{
		if (_evaluate)
		{
			// The rule result is written straight to _value, not through setValue, so no listeners
			// are notified and the entity is not marked modified.
			_value = evaluateRule(_value);
		}
		
		return super.getValidateInfo(propertyName);
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) throws Exception{
		_value = value;
		_evaluate = false;
		onPropertyChange("Value", _value);
		_evaluate = true;
		// Unlike AttributeShortDateValue.setValue, the property change is raised before
		// notifyValueChanged.
		notifyValueChanged();
		
		modified();
	}

	@Override
	public String getValueAsString() {
		return _value;
	}

	@Override
	public boolean isValueChanged() {
		boolean result = false;
		
		if (_startValue != null && _value != null)
		{
			// String.compareTo is case-sensitive, so "abc" and "ABC" count as changed. Both null
			// gives false.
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
	
	private String evaluateRule(String value) throws Exception
	{
		String result = value;
		
		// The check reads the field rather than the parameter; the only call passes _value, so
		// both agree. Null or empty text, or no rule set, returns the value unchanged.
		if (getValidationRuleSetId() != null && _value != null && _value.isEmpty() == false)
		{
			result = evaluateRules(value);
		}
		
		return result;
	}
}
