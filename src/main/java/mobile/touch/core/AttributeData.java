/*
 * Holds the description of one attribute: its value type, the entity and entity element its values
 * come from, its name, its hierarchy multiplicity and an optional sort mode. The name and the sort
 * mode can only be set through the constructor, while the other four fields also have setters.
 */
package mobile.touch.core;

import android.support.annotation.Nullable;

import mobile.touch.domain.entity.attribute.AttributeValueType;

public class AttributeData
{
    private AttributeValueType _attributeType;
    private Integer _hierarchyMultiplicity;
    private String _name;
    private Integer _sortModeId;

    private Integer _valuesFromEntityElementId;
    private Integer _valuesFromEntityId;

    //Constructor
    public AttributeData(AttributeValueType attributeType,
                         Integer valuesFromEntityId,
                         Integer valuesFromEntityElementId,
                         String name,
                         Integer hierarchyMultiplicity,
                         @Nullable Integer sortModeId)
    {
        // The constructor takes the entity id before the entity element id, the reverse of the
        // field declaration order, so callers must follow the parameter order.
        _attributeType = attributeType;
        _valuesFromEntityId = valuesFromEntityId;
        _valuesFromEntityElementId = valuesFromEntityElementId;
        _name = name;
        _hierarchyMultiplicity = hierarchyMultiplicity;
        // sortModeId may be null; getSortModeId then returns null unchanged.
        _sortModeId = sortModeId;
    }
    //End# Constructor

    //Getters
    public AttributeValueType getAttributeType() { return _attributeType; }

    public Integer getHierarchyMultiplicity() { return _hierarchyMultiplicity; }

    public String getName() { return _name; }

    public Integer getSortModeId() { return _sortModeId; }

    public Integer getValuesFromEntityElementId() { return _valuesFromEntityElementId; }

    @Nullable
    public Integer getValuesFromEntityId() {
        return _valuesFromEntityId;
    }
    //End Getters

    //Setters
    public void setAttributeType(AttributeValueType valueType) { _attributeType = valueType; }

    public void setHierarchyMultiplicity(Integer hierarchyMultiplicity) { _hierarchyMultiplicity = hierarchyMultiplicity; }

    public void setValuesFromEntityElementId(Integer valuesFromEntityElementId) { _valuesFromEntityElementId = valuesFromEntityElementId; }

    public void setValuesFromEntityId(Integer valuesFromEntityId) { _valuesFromEntityId = valuesFromEntityId; }

    //End# Setters
}
