/*
 * Keeps one attribute definition: its value type, name, default, bounds, parent and value-source
 * references. Most fields are final and set once by the constructor; only the format, hierarchy
 * multiplicity and sort mode can change later. find builds an identity keyed on "AttributeId" and
 * loads the element through EntityElementFinder for the shared Attribute entity.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class Attribute extends TouchEntityElement {

    /**
     * Shared by every instance and passed both to the base class and to the finder, so instances
     * and lookups use the same entity.
     */
    private static final Entity _entity = EntityType.Attribute.getEntity();

    private final int _id;

    private final int _attributeValueTypeId;

    private final String _defaultValue;

    private final boolean _isSystem;

    /**
     * The bounds and the default are kept as strings as given, with no parsing or check against
     * each other here.
     */
    private final String _maximumValue;

    private final String _minimumValue;

    private final String _name;

    /**
     * The Integer fields may be null, unlike the int id and the int value type id.
     */
    private final Integer _defaultValueEntryId;

    private final Integer _parentAttributeId;

    /**
     * Not a constructor argument, so it stays null until setFormat runs.
     */
    private String _format;

    private final Integer _valuesFromEntityId;

    private final Integer _valuesFromEntityElementId;
    
    private Integer _hierarchyMultiplicity;
    
    private Integer _sortModeId;

    public Attribute(int id, int attributeValueTypeId, String defaultValue, boolean isSystem, String maximumValue, String minimumValue, String name, Integer defaultValueEntryId, Integer parentAttributeId, Integer valuesFromEntityId, Integer valuesFromEntityElementId, Integer hierarhyMultiplicity, Integer sortModeId) {

        super(Attribute._entity);

        _id = id;
        _attributeValueTypeId = attributeValueTypeId;
        _defaultValue = defaultValue;
        _isSystem = isSystem;
        _maximumValue = maximumValue;
        _minimumValue = minimumValue;
        _name = name;
        _defaultValueEntryId = defaultValueEntryId;
        _parentAttributeId = parentAttributeId;
        _valuesFromEntityId = valuesFromEntityId;
        _valuesFromEntityElementId = valuesFromEntityElementId;
        _hierarchyMultiplicity = hierarhyMultiplicity;
        _sortModeId = sortModeId;
    }

    public static Attribute find(int attributeId)
        throws Exception {

        EntityIdentity entityIdentity = new EntityIdentity("AttributeId", attributeId);
        // The cast throws ClassCastException if the finder returns some other element type; a null
        // result passes through the cast unchanged, and any exception from the finder propagates.
        return (Attribute) EntityElementFinder.find(entityIdentity, _entity);
    }

    public int getAttributeValueTypeId() {
        return _attributeValueTypeId;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public Integer getDefaultValueEntryId() {
        return _defaultValueEntryId;
    }

    public String getFormat() {
        return _format;
    }

    public void setFormat(String format) {
        _format = format;
    }
    
    public Integer getHierarchyMultiplicity() {
        return _hierarchyMultiplicity;
    }

    public void setHierarchyMultiplicity(Integer hierarchyMultiplicity) {
        _hierarchyMultiplicity = hierarchyMultiplicity;
    }

    public int getId() {
        return _id;
    }

    public String getMaximumValue() {
        return _maximumValue;
    }

    public String getMinimumValue() {
        return _minimumValue;
    }

    public String getName() {
        return _name;
    }

    public Integer getParentAttributeId() {
        return _parentAttributeId;
    }    
    
    public Integer getSortModeId() {
        return _sortModeId;
    }

    public void setSortModeId(Integer sortModeId) {
        _sortModeId = sortModeId;
    }

    public Integer getValuesFromEntityElementId() {
        return _valuesFromEntityElementId;
    }

    public Integer getValuesFromEntityId() {
        return _valuesFromEntityId;
    }

    public boolean isSystem() {
        return _isSystem;
    }
}
