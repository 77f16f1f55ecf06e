/*
 * Pairs a destination entity field with the source field whose value feeds it, together with a key
 * flag. The processor reads the source value and applies it to the destination's mapping.
 */
package zallatia.common.entity;

import zallatia.common.component.IComponentDataRelationship;

public class EntityDataRelationship implements IComponentDataRelationship {

    private final EntityField _entityField;
    private final boolean _isKey;
    private final EntityField _sourceEntityField;


    public EntityDataRelationship(EntityField entityField, boolean isKey, EntityField sourceEntityField) {
        _entityField = entityField;
        _isKey = isKey;
        _sourceEntityField = sourceEntityField;
    }

    public EntityField getEntityField() {
        return _entityField;
    }

    public EntityField getSourceEntityField() {
        return _sourceEntityField;
    }

    public boolean isKey() {
        return _isKey;
    }

}
