/*
 * Extends Action with a fixed element id and a mutable entity field. The field stays null until
 * setEntityField is called, so getEntityField can return null before then.
 */
package zallatia.common.component;

import zallatia.common.entity.EntityField;

public class ActionBindValue extends Action
{
    private final int _elementId;
    
    private EntityField _entityField;

    public ActionBindValue(int actionTypeId, int elementId)
    {
        super(actionTypeId);
        _elementId = elementId;
    }
    
    public int getElementId()
    {
        return _elementId;
    }

    public EntityField getEntityField()
    {
        return _entityField;
    }

    public void setEntityField(EntityField entityField)
    {
        _entityField = entityField;
    }
}
