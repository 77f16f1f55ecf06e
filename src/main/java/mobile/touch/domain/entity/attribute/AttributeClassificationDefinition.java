/*
 * Holds the settings of an attribute classification definition: its ids, name, description,
 * sequence, a manual-management flag, a maximum count and a list of integer ids. The setters only
 * store values, without property change events or modified calls. The static find looks a
 * definition up through EntityElementFinder by its definition id, and equality compares only that
 * id.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.Binding;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class AttributeClassificationDefinition extends TouchEntityElement
{
    /**
     * Entity descriptor built from the numeric AttributeClassificationDefinition type value; it is
     * shared by every instance and by find.
     */
    private static final Entity _entity = new Entity(EntityType.AttributeClassificationDefinition.getValue());
    
                     private Integer _attributeClassificationDefinitionId;
                     private Integer _attributeClassificationId;
                     /**
                      * The getter returns the same list object that was passed to the setter, so
                      * changes made through either reference are shared.
                      */
                     private List<Integer>    _attributeList;
                     private String  _description;
                     private Boolean _managedManually;
                     private Integer _maxHighSequenceFlags;
                     private String  _name;
                     private Integer _sequence;
    
    public AttributeClassificationDefinition()
    {
        super(_entity);
    }
    
    /**
     * Builds an identity keyed by the AttributeClassificationDefinitionId column with the given id
     * and casts the finder's result to this class.
     */
    public static AttributeClassificationDefinition find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("AttributeClassificationDefinitionId", id);
        return (AttributeClassificationDefinition) EntityElementFinder.find(entityIdentity, _entity);
    }

    /**
     * Objects of different classes, including subclasses, are never equal; otherwise only the
     * definition ids are compared, through Binding.objectsEqual, and name, sequence and the other
     * fields are ignored.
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

            AttributeClassificationDefinition that = (AttributeClassificationDefinition) o;

            result = (Binding.objectsEqual(this._attributeClassificationDefinitionId, that._attributeClassificationDefinitionId));
        }
        
        return result;
    }
    
    public Integer getAttributeClassificationDefinitionId()
    {
        return _attributeClassificationDefinitionId;
    }
    
    public void setAttributeClassificationDefinitionId(Integer attributeClassificationDefinitionId)
    {
        _attributeClassificationDefinitionId = attributeClassificationDefinitionId;
    }
    
    public Integer getAttributeClassificationId()
    {
        return _attributeClassificationId;
    }
    
    public void setAttributeClassificationId(Integer attributeClassificationId)
    {
        _attributeClassificationId = attributeClassificationId;
    }
    
    public List<Integer> getAttributeList()
    {
        return _attributeList;
    }
    
    public void setAttributeList(List<Integer> attributeList)
    {
        _attributeList = attributeList;
    }
    
    public String getDescription()
    {
        return _description;
    }
    
    public void setDescription(String description)
    {
        _description = description;
    }
    
    public Boolean getManagedManually()
    {
        return _managedManually;
    }
    
    public void setManagedManually(Boolean managedManually)
    {
        _managedManually = managedManually;
    }
    
    public Integer getMaxHighSequenceFlags()
    {
        return _maxHighSequenceFlags;
    }
    
    public void setMaxHighSequenceFlags(Integer maxHighSequenceFlags)
    {
        _maxHighSequenceFlags = maxHighSequenceFlags;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public void setName(String name)
    {
        _name = name;
    }
    
    public Integer getSequence()
    {
        return _sequence;
    }
    
    public void setSequence(Integer sequence)
    {
        _sequence = sequence;
    }
}
