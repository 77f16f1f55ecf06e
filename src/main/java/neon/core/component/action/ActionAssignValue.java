/*
 * An action that carries an element id and an entity along with the action type id handed to the
 * Action base. Both extra values are fixed at construction and are only read back through the
 * getters.
 */
package neon.core.component.action;

import zallatia.common.component.Action;
import zallatia.common.entity.Entity;

public class ActionAssignValue extends Action {

    private final int _elementId;
    private final Entity _entity;

    public ActionAssignValue(int elementId, Entity entity, int actionTypeId) {
        super(actionTypeId);
        this._elementId = elementId;
        this._entity = entity;
    }

    public int getElementId() {
        return _elementId;
    }

    public Entity getEntity() {
        return _entity;
    }

}
