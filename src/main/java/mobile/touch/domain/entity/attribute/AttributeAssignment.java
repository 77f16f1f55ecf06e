/*
 * Records one assignment of an attribute to an entity, optionally narrowed to one entity element,
 * with its own bounds, default, and enabled and required rule ids. All values come from the
 * constructor, and the class only exposes them through getters.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class AttributeAssignment extends TouchEntityElement {

    private static final Entity _entity = EntityType.AttributeAssignment.getEntity();

    private final int _id;

    private final int _entityId;

    /**
     * Nullable, unlike the int entity id.
     */
    private final Integer _entityElementId;

    private final int _attributeId;

    /**
     * The bounds and the default stay strings here; nothing in this class parses or compares them.
     */
    private final String _minimumValue;

    private final String _maximumValue;

    private final String _defaultValue;

    private final Integer _defaultValueEntryId;

    /**
     * These rule ids are plain ints, so they cannot be null, unlike the nullable rule ids that
     * AttributeBinaryCollectionValue passes to its base class.
     */
    private final int _enabledRuleId;

    private final int _requiredRuleId;

    /**
     * Not final, yet private with no setter, so the constructor value is the only one it takes.
     */
    private boolean _logHistory;

    public AttributeAssignment(int id, int entityId, Integer entityElementId, int attributeId, String minimumValue, String maximumValue, String defaultValue, Integer defaultValueEntryId, int enabledRuleId, int requiredRuleId, boolean logHistory) {

        super(AttributeAssignment._entity);

        _id = id;
        _entityId = entityId;
        _entityElementId = entityElementId;
        _attributeId = attributeId;
        _minimumValue = minimumValue;
        _maximumValue = maximumValue;
        _defaultValue = defaultValue;
        _defaultValueEntryId = defaultValueEntryId;
        _enabledRuleId = enabledRuleId;
        _requiredRuleId = requiredRuleId;
        _logHistory = logHistory;
    }

    public int getAttributeId() {
        return _attributeId;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public Integer getDefaultValueEntryId() {
        return _defaultValueEntryId;
    }

    public int getEnabledRuleId() {
        return _enabledRuleId;
    }

    public Integer getEntityElementId() {
        return _entityElementId;
    }

    public int getEntityId() {
        return _entityId;
    }

    public int getId() {
        return _id;
    }

    public boolean getLogHistory() {
        return _logHistory;
    }

    public String getMaximumValue() {
        return _maximumValue;
    }

    public String getMinimumValue() {
        return _minimumValue;
    }

    public int getRequiredRuleId() {
        return _requiredRuleId;
    }
}
