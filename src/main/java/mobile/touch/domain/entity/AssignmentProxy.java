/*
 * Subclass of EntityElementsByEntity that only passes its entity to the parent.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

public class AssignmentProxy extends EntityElementsByEntity
{
    public AssignmentProxy(Entity entity)
    {
        super(entity);
    }
}
