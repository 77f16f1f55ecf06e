/*
 * Holds the value of a one-of-many attribute as a single entry id, which also serves as the
 * attribute entry id through the overridden getter and setter. Setting the id looks up the entry's
 * name and color through AttributeEntryRepository, caching each lookup per id. It then updates the
 * display string and text color before raising the value-changed, "Value" property and modified
 * notifications. A color change is published as a text-color behavior on the AttributeEntryId
 * property. When history is logged, the id given at construction is kept so that isValueChanged
 * can compare against it.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.CustomColor;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.attribute.AttributeEntryRepository;

public class AttributeOneOfManyValue extends AttributeValue
{
	//region Constants

	private static final Entity _entity =
			EntityType.OneOfManyAttributeValue.getEntity();

	//endregion

	//region Attribute entry repository

	/**
	 * Attribute entry repository.
	 */
	private AttributeEntryRepository _entryRepository;

	//endregion

	//region Private fields

	private Map<Integer, AttributeEntryValues> _attributeEntryValuesMap = new HashMap<Integer, AttributeEntryValues>();

	/**
	 * Display value.
	 */
	private String _displayValue;

	/**
	 * Value, reference to attribute entry.
	 */
	private Integer _value;

	//endregion

	//region Start attribute entry id
	/** Start attribute entry id. */
	private Integer _startAttributeEntryId;

	/** Start attribute entry id. */
	@Override
	public Integer getStartAttributeEntryId()
	{
		return _startAttributeEntryId;
	}

	//endregion

	//region Constructor

	public AttributeOneOfManyValue(
			EntityElement parentEntity, int id, int entityId, int entityElementId, int attributeId,
			Integer attributeAssignmentId, Integer attributeEntryId, Integer enabledRuleId,
			Integer requiredRuleId, Integer value, String displayValue, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, Integer startValue, Integer sortModeId)
	{
		super(_entity, parentEntity,
				AttributeValueType.OneOfMany, id, entityId, entityElementId,
				attributeId, attributeAssignmentId, attributeEntryId, enabledRuleId,
				requiredRuleId, name, sequence, defaultValueAlgorithmId,
				validationAlgorithmId, visibileRuleSetId, validationRuleSetId, logHistory, sortModeId);

		this._displayValue = displayValue;
		this._value = value;

		// Without history logging the start id stays null, so isValueChanged reports a change
		// whenever a value is present.
		if (logHistory)
		{
			this._startAttributeEntryId = startValue;
		}
	}

	//endregion

	//region Static methods

	public static void copyValues(AttributeOneOfManyValue src, AttributeOneOfManyValue desc, boolean replaceNotEmptyValue) throws Exception
	{
		if (src != null && desc != null)
		{
			// setValue already rebuilds the display string and color from the repository; the two
			// calls that follow then overwrite them with the source's values.
			if (replaceNotEmptyValue || desc.getValue() == null)
			{
				Integer value = src.getValue();
				desc.setValue(value);

				String displayValue = src.getDisplayValue();
				desc.setDisplayValue(displayValue);

				Integer colorRGB = src.getColorRGB();
				desc.setColorRGB(colorRGB);
			}
		}
	}

	//endregion

	//region Overridden methods

	@Override
	public Integer getAttributeEntryId()
	{
		// The entry id is not stored separately: reading or writing it goes through the value.
		return this.getValue();
	}

	@Override
	public void setAttributeEntryId(Integer attributeEntryId)
			throws Exception
	{
		this.setValue(attributeEntryId);
	}

	//endregion

	//region Methods.

	@Override
	public String getDisplayValue()
	{
		return this._displayValue;
	}

	public void setDisplayValue(String value)
			throws Exception
	{
		this._displayValue = value;

		this.onPropertyChange("DisplayValue", this._displayValue);

		this.modified();
	}

	@Override
	public Integer getValue()
	{
		return _value;
	}

	public void setValue(Integer value)
			throws Exception
	{
		this._value = value;
		this.buildDisplayValueAndColor();

		this.notifyValueChanged();

		this.onPropertyChange("Value", this._value);

		this.modified();
	}

	@Override
	public boolean isValueChanged()
	{
		boolean result = false;

		// Null-aware comparison: start 4 with value 4 gives false, start 4 with null gives true,
		// null with 7 gives true, and both null give false.
		if (this._startAttributeEntryId != null && this._value != null)
		{
			if (this._startAttributeEntryId.compareTo(this._value) != 0)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else
		{
			if (this._startAttributeEntryId != null)
			{
				result = true;
			}
			else
			{
				if (this._value != null)
				{
					result = true;
				}
			}
		}

		return result;
	}


	@Override
	public void setColorRGB(Integer colorRGB)
	{
		// An event fires only when the color actually changes: null to null and 5 to 5 are
		// skipped, while null to 5, 5 to null and 5 to 6 publish a behavior. The field is updated
		// in every case.
		if((this._colorRGB != null || colorRGB != null) && (this._colorRGB == null || colorRGB == null || !this._colorRGB.equals(colorRGB)))
		{
			List<Behavior> behaviorList = new ArrayList<Behavior>(1);
			PropertyBehavior propertyBehavior = new PropertyBehavior("AttributeEntryId");
			// When the color is cleared, null is passed on as the behavior's value.
			Behavior textColorBehavior = new Behavior(BehaviorType.TextColor, colorRGB);
			behaviorList.add(textColorBehavior);
			propertyBehavior.setBehaviorsList(behaviorList);
			onPropertyBehaviorChange(propertyBehavior);
		}

		this._colorRGB = colorRGB;
	}

	public void setValue(Object value) throws Exception
	{
		// Any non-Integer argument, null included, is ignored without notification.
		if (value instanceof Integer)
			setValue((Integer) value);
	}

	private void buildDisplayValueAndColor ()
		throws Exception
	{
		Integer colorRGB = null;

		if (this._value != null)
		{
			if (this._entryRepository == null)
			{
				this._entryRepository = new AttributeEntryRepository(null);
			}

			// The cache is consulted first; whatever the repository returns is stored under the
			// id.
			AttributeEntryValues attributeEntryValues = this._attributeEntryValuesMap.get(this._value);

			if (attributeEntryValues == null)
			{
				attributeEntryValues = this._entryRepository.getOneOfManyEntryValues(this._attributeId, this._value);
				this._attributeEntryValuesMap.put(this._value, attributeEntryValues);
			}

			if(attributeEntryValues != null)
			{
				// The entry's name becomes the display string, and its color goes through
				// CustomColor.addAlpha before being applied.
				this._displayValue = attributeEntryValues._name;
				colorRGB = CustomColor.addAlpha(attributeEntryValues._colorRGB);
			}
			else
			{
				this._displayValue = null;
			}
		}
		else
		{
			this._displayValue = null;
		}

		// Runs for every outcome, so no value or no entry found also clears the color with null.
		this.setColorRGB(colorRGB);
	}

	//endregion
}
