/*
 * Holds a nullable Boolean attribute value together with an optional start value used to detect
 * edits. setValue stores the value, notifies value listeners, publishes a Value property change
 * and calls modified. Stored string forms use 1 and 0, while the display form uses translated
 * words; null stays null in every form. The static copyValues moves a value from one attribute to
 * another, optionally keeping a target that already has one.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;

public class AttributeBooleanValue extends AttributeValue
{
    
    /**
     * Does nothing when either attribute is null. With replaceNotEmptyValue false, only a target
     * whose value is null is filled; example: target false and source true leaves the target
     * false. Copying goes through setValue, so the target fires its usual notifications.
     */
    public static void copyValues(AttributeBooleanValue sourceAttribute, AttributeBooleanValue targetAttribute, boolean replaceNotEmptyValue) throws Exception
    {
        if ((sourceAttribute != null) && (targetAttribute != null))
        {
            if ((replaceNotEmptyValue) || (targetAttribute.getValue() == null))
            {
                Boolean value = sourceAttribute.getValue();
                targetAttribute.setValue(value);
            }
        }
    }
    
    /**
     * Stored string forms for true and false, returned by getValueAsString and
     * getStartValueAsString.
     */
    private static final String            FalseAsInt = "0";
    private static final String            TrueAsInt  = "1";

    /**
     * Display words are resolved once, when the class loads, by passing a key, fallback text and
     * the UserMessage context to the dictionary.
     */
    private static final String            False      = Dictionary.getInstance().translate(
                                                              "8c384a74-c069-4ba7-8518-ed70dab0b86e",
                                                              "Nie", ContextType.UserMessage);
    private static final String            True       = Dictionary.getInstance().translate(
                                                              "b11cf9cc-76d1-488a-8501-f816509081bf",
                                                              "Tak", ContextType.UserMessage);

    private static final Entity            _entity    = EntityType.BooleanAttributeValue.getEntity();
                     
                     private Boolean       _value;
                     /**
                      * Stays null unless the attribute was built with logHistory true.
                      */
                     private Boolean       _startValue;

    public AttributeBooleanValue(EntityElement parent, int attributeValueId,
            int entityId, int entityElementId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, 
            Integer enabledRuleSetId, Integer requiredRuleSetId, Boolean value, String name, 
            Integer sequence, Integer defaultValueAlgorithmId, 
            Integer getValueAlgorithmId, Integer visibilityRuleSetId, Integer validationRuleSetId,
            boolean logHistory, Boolean startValue,
            Integer sortModeId)
    {
        super(_entity, parent, AttributeValueType.Boolean, attributeValueId, entityId, entityElementId,
                attributeId, attributeAssignmentId, attributeEntryId, enabledRuleSetId, requiredRuleSetId, 
                name, sequence, defaultValueAlgorithmId, getValueAlgorithmId, visibilityRuleSetId, 
                validationRuleSetId, logHistory, sortModeId);
        _value = value;
        
        // Without history logging the start value is dropped, so isValueChanged then reports a
        // change for any non-null value.
        if (logHistory)
            _startValue = startValue;
    }

    public Boolean getStartValue()
    {
        return _startValue;
    }
    
    @Override
    public String getStartValueAsString()
    {
        // Example: true gives 1, false gives 0, null gives null.
        return (_startValue != null) ? (_startValue ? TrueAsInt : FalseAsInt) : null;
    }
    
    public Boolean getValue()
    {
        return _value;
    }

    public void setValue(Boolean value) throws Exception
    {
        _value = value;
        this.notifyValueChanged();
        this.onPropertyChange("Value", _value);
        this.modified();
    }
    
    @Override
    public String getValueAsString()
    {
        return (_value != null) ? (_value ? TrueAsInt : FalseAsInt) : null;
    }
    
    @Override
    public String getDisplayValue()
    {
        String displayValue = null;

        if (_value != null)
        {
            if (_value)
            {
                displayValue = True;
            }
            else
            {
                displayValue = False;
            }
        }

        return displayValue;
    }

    @Override
    public boolean isValueChanged()
    {
        boolean isValueChanged = false;

        if ((_startValue != null) && (_value != null))
        {
            if (_startValue.compareTo(_value) != 0)
            {
                isValueChanged = true;
            }
            else
            {
                isValueChanged = false;
            }
        }
        else if ((_startValue != null) && (_value == null))
        {
            isValueChanged = true;
        }
        else if ((_startValue == null) && (_value != null))
        {
            isValueChanged = true;
        }

        return isValueChanged;
    }
}
