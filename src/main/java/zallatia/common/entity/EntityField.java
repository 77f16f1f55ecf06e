/*
 * Pairs an entity with a field mapping name to address one field, and gives the pair value
 * equality so it can be compared across requests and conditions or used as a map key.
 */
package zallatia.common.entity;

import android.support.annotation.Nullable;

/**
 * Entity field is a composition of single entity and mapping name e.g. entity - user field - pnId.
 */
public class EntityField {

    /**
     * @param entity              Entity definition in application
     * @param entityFieldMapping Field name mapping in entity
     */
    public EntityField(Entity entity, String entityFieldMapping) {
        _entity = entity;
        _entityFieldMapping = entityFieldMapping;
    }

    /**
     * Returns null instead of building a field when either argument is null, so callers can pass
     * optional data straight through.
     */
    @Nullable
    public static EntityField create(@Nullable Entity entity, @Nullable String entityFieldMapping) {
        if (entity == null || entityFieldMapping == null)
            return null;
        else
            return new EntityField(entity, entityFieldMapping);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o)
            result = true;
        else if (o != null && getClass() == o.getClass()) {
            EntityField that = (EntityField) o;
            // Equal only when both entities are equal and both mappings are non-null and equal, so
            // two fields with null mappings count as equal only if they are the same object.
            result = _entity.equals(that._entity) && _entityFieldMapping != null && that._entityFieldMapping != null && _entityFieldMapping.equals(that._entityFieldMapping);
        }

        return result;
    }

    public Entity getEntity() {
        return _entity;
    }

    public String getEntityFieldMapping() {
        return _entityFieldMapping;
    }

    @Override
    public int hashCode() {
        // The hash is cached in _hashCode, and zero means it has not been computed yet, so a pair
        // whose hash works out to zero is recomputed on each call; both entity and mapping must be
        // non-null here.
        if (_hashCode == 0) {
            _hashCode = _entity.hashCode();
            _hashCode = 31 * _hashCode + _entityFieldMapping.hashCode();
        }

        return _hashCode;
    }

    @Override
    public String toString() {
        return "[" + _entity.getId() + "]" + _entityFieldMapping;
    }

    private final Entity _entity;
    private final String _entityFieldMapping;
    private int _hashCode;
}
