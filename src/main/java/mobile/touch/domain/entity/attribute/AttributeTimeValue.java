/*
 * Holds a time-of-day attribute value together with optional minimum and maximum bounds and, when
 * history is logged, the value it started with. The constructor and setValue pass every stored
 * Date through truncToMinutes, and isValueChanged compares the current and start values by hour
 * and minute only. copyValues moves a value between two instances through setValue, so the target
 * runs the same notification steps as a direct edit. Text forms come from DateFormatter for
 * display and from SqlDateFormatter for storage.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.SqlDateFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;

public class AttributeTimeValue
    extends AttributeValue
{
    //region Private Fields
    private static final Entity _entity = EntityType.TimeAttributeValue.getEntity();
    
    /**
     * Current value; null means no value is set, which makes getDisplayValue and getValueAsString
     * return null.
     */
    private Date _value;
    private Date _minimumValue;
    private Date _maximumValue;
    /**
     * Stays null unless the constructor receives logHistory true and a non-null startValue.
     */
    private Date _startValue;
    //endregion
    
    //region Constructors
    public AttributeTimeValue(
        EntityElement parentEntity,
        int id,
        int entityId,
        int entityElementId,
        int attributeId,
        Integer attributeAssignmentId,
        Integer attributeEntryId,
        Integer enabledRuleId,
        Integer requiredRuleId,
        Date value,
        String name,
        Integer sequence,
        Integer defaultValueAlgorithmId,
        Integer validationAlgorithmId,
        Date minimumValue,
        Date maximumValue,
        Integer visibileRuleSetId,
        Integer validationRuleSetId,
        boolean logHistory,
        Date startValue,
        Integer sortModeId)
    {
        super(_entity, parentEntity, AttributeValueType.Time, id, entityId, entityElementId, attributeId, attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId,
              name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, validationRuleSetId, logHistory, sortModeId);
        
        _value = value;
        _minimumValue = minimumValue;
        _maximumValue = maximumValue;
        truncToMinutes(_value);
        truncToMinutes(_minimumValue);
        truncToMinutes(_maximumValue);
        
        // The start value is kept only when history is logged, and a clone is stored rather than
        // the caller's instance.
        if (logHistory)
        {
            _startValue = (startValue != null) ? startValue.clone() : null;
            truncToMinutes(_startValue);
        }
    }
    //endregion
    
    //region Public Methods
    public static void copyValues(AttributeTimeValue src, AttributeTimeValue desc, boolean replaceNotEmptyValue)
        throws Exception
    {
        // Either side being null makes the copy a silent no-op.
        if (src == null || desc == null)
        {
            return;
        }
        
        // Copies when forced or when the target is empty; with replaceNotEmptyValue false and a
        // target that already holds a time, the target keeps its own value.
        if ((replaceNotEmptyValue == true) || ((desc.getValue() == null)))
        {
            Date value = src.getValue();
            desc.setValue(value);
        }
    }
    //endregion
    
    //region Public Properties
    @Override
    public String getDisplayValue()
    {
        String result = null;
        
        if (_value != null)
        {
            result = DateFormatter.getInstance().formatTime(_value);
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

    @Override
    public String getStartValueAsString()
    {
        return _startValue != null ? SqlDateFormatter.format(_startValue) : null;
    }
    
    @Override
    public Date getValue()
    {
        return _value;
    }
    
    public void setValue(Date value)
        throws Exception
    {
        _value = value;
        // Truncation runs before the notifications so listeners receive the truncated value.
        truncToMinutes(_value);
        this.notifyValueChanged();
        this.onPropertyChange("Value", _value);
        this.modified();
    }
    
    @Override
    public String getValueAsString()
    {
        return _value != null ? SqlDateFormatter.format(_value) : null;
    }
    
    @Override
    public boolean isValueChanged()
    {
        boolean result = false;
        
        // Dates are compared by hour and minute only: a start of 09:30 and a value of 09:30 on
        // another day count as unchanged, while 09:30 against 09:31 counts as changed.
        if (_startValue != null && _value != null)
        {
            int startHours = _startValue.getHours();
            int startMinutes = _startValue.getMinutes();
            int endHours = _value.getHours();
            int endMinutes = _value.getMinutes();
            
            
            result = (startHours == endHours && startMinutes == endMinutes) ? false : true;
        }
        else if (_startValue != null && _value == null)
        {
            result = true;
        }
        else if (_startValue == null && _value != null)
        {
            result = true;
        }
        
        
        // Both null yields false and exactly one null yields true, so without history logging any
        // set value reports a change.
        return result;
    }
    //endregion
}
