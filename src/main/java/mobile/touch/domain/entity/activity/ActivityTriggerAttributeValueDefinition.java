package mobile.touch.domain.entity.activity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Links one attribute value to an activity trigger definition. Every field is final and set once
 * in the constructor. The single attribute value passed in is kept as a list.
 */
public class ActivityTriggerAttributeValueDefinition extends TouchEntityElement
{
    /** Entity. */
    private static final Entity _entity = EntityType.ActivityTriggerAttributeValueDefinition.getEntity();

    /** Activity trigger attribute value definition id. */
    private final Integer _activityTriggerAttributeValueDefinitionId;

    /** Activity trigger definition id. */
    private final Integer _activityTriggerDefinitionId;

    /** Attribute id. */
    private final Integer _attributeId;

    /** Value from attribute*/
    private final List<Object> _valueFromAtrribute;

    /** Value transformed formula. */
    private final String _valueTransformedFormula;

    /**
     * Entity constructor.
     */
    public ActivityTriggerAttributeValueDefinition(Integer activityTriggerAttributeValueDefinitionId, Integer activityTriggerDefinitionId, Integer attributeId, String valueTransformedFormula, Object valueFromAtrribute)
    {
        super(_entity);

        // The list is created before anything else, so it is never null. After construction it
        // holds zero or one element.
        _valueFromAtrribute = new ArrayList<Object>();
        _activityTriggerAttributeValueDefinitionId = activityTriggerAttributeValueDefinitionId;
        _activityTriggerDefinitionId = activityTriggerDefinitionId;
        _attributeId = attributeId;


        // A null value leaves the list empty instead of adding a null entry. Callers can test for
        // emptiness rather than scan for null elements.
        if(valueFromAtrribute != null){
                _valueFromAtrribute.add(valueFromAtrribute);
        }

        _valueTransformedFormula = valueTransformedFormula;
    }

    /**
     * Find ActivityTriggerAttributeValueDefinition for specified id.
     * @param id Id.
     * @return Element.
     * @throws Exception Exception.
     */
    public static ActivityTriggerAttributeValueDefinition find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ActivityTriggerAttributeValueDefinitionId", id);
        return (ActivityTriggerAttributeValueDefinition)(EntityElementFinder.find(entityIdentity, _entity));
    }

    /**
     * Get activity trigger attribute value definition id.
     * @return Activity trigger attribute value definition id.
     */
    public Integer getActivityTriggerAttributeValueDefinitionId()
    {
        return _activityTriggerAttributeValueDefinitionId;
    }

    /**
     * Get activity trigger definition id.
     * @return Activity trigger definition id.
     */
    public Integer getActivityTriggerDefinitionId()
    {
        return _activityTriggerDefinitionId;
    }

    /**
     * Get attribute id.
     * @return Attribute id.
     */
    public Integer getAttributeId()
    {
        return _attributeId;
    }

    /**
     * Get value from attribute.
     * @return value from attribute.
     */
    public List<Object> getValueFromAtrribute()
    {
        return _valueFromAtrribute;
    }

    /**
     * Get value transformed formula.
     * @return Value transformed formula.
     */
    public String getValueTransformedFormula()
    {
        return _valueTransformedFormula;
    }

}
