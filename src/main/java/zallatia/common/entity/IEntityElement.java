/*
 * Contract for an entity instance that exposes its entity definition, identity, parent entities,
 * change state, view or edit purpose id and reload permission, and looks up associated entities by
 * reference id.
 */
package zallatia.common.entity;

import android.support.annotation.NonNull;

import java.util.List;

public interface IEntityElement {

    EntityElement getAssociatedEntity(Integer referenceId) throws Exception;

    Entity getEntity();

    Integer getEntityPurposeId();

    void setEntityPurposeId(@NonNull Integer entityPurposeId);

    /**
     * Entity identity
     */
    EntityIdentity getIdentity();

    List<Entity> getParentEntities();
    
    EntityState getState();

    boolean isReloadEnable();

    void setState(EntityState value);
}
