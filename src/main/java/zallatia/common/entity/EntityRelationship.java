/*
 * Immutable link between an entity field and the id of the source entity it relates to, serving as
 * a component data relationship.
 */
package zallatia.common.entity;

import zallatia.common.component.IComponentDataRelationship;

/**
 * Concrete entity relationship for entity requests
 */

public class EntityRelationship implements IComponentDataRelationship{
    /**
     * The entityId argument is stored as the source entity id.
     */
    public EntityRelationship(EntityField entityField, int entityId){
        _entityField =  entityField;
        _sourceEntityId = entityId;
    }
    public EntityField getEntityField() {
        return _entityField;
    }

    public int getSourceEntityId() {
        return _sourceEntityId;
    }

    private final EntityField _entityField;
    private final int _sourceEntityId;
}
