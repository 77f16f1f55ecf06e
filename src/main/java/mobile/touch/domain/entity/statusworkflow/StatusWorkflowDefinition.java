/*
 * Wraps a single nullable workflow definition id as a TouchEntityElement. Both constructors pass
 * the same static entity descriptor from EntityType to the parent, and the id can be given at
 * construction or set later.
 */
package mobile.touch.domain.entity.statusworkflow;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class StatusWorkflowDefinition extends TouchEntityElement
{
    // <editor-fold desc="Private fields and properties">

    private static final Entity _entity = EntityType.StatusWorkflowDefinition.getEntity();

    /**
     * Package-private; left null by the no-argument constructor until
     * setStatusWorkflowDefinitionId is called.
     */
    Integer _statusWorkflowDefinitionId;

    // </editor-fold>

    // <editor-fold desc="Constructors">

    public StatusWorkflowDefinition(Integer statusWorkflowDefinitionId)
    {
        super(_entity);

        _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
    }

    public StatusWorkflowDefinition()
    {
        super(_entity);
    }

    // </editor-fold>

    // <editor-fold desc="Public methods">

    public Integer getStatusWorkflowDefinitionId()
    {
        return _statusWorkflowDefinitionId;
    }

    public void setStatusWorkflowDefinitionId(Integer statusWorkflowDefinitionId)
    {
        _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
    }

    // </editor-fold>
}
