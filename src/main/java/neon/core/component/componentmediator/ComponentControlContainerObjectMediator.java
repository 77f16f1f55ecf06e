/*
 * Adds the SetContextEntity action to the common actions of container-like mediators. It returns
 * true when the base class or this class handled the action and false otherwise, so that
 * subclasses can run their own switch.
 */
package neon.core.component.componentmediator;

import zallatia.common.component.Action;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;

import neon.core.component.ActionType;
import neon.core.component.NeoNComponentObjectMediator;

public abstract class ComponentControlContainerObjectMediator extends NeoNComponentObjectMediator{


    @Override
    protected boolean doCommonAction(Action action, EntityData dataBuffor) throws Exception
    {
        boolean result = true;
        if(!super.doCommonAction(action, dataBuffor))
        {
            ActionType type = ActionType.getType(action.getActionTypeId());

            switch (type)
            {
                case SetContextEntity:
                    setComponentContextEntity(dataBuffor);
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }

    private void setComponentContextEntity(EntityData dataBuffor)
    {
        // The buffer's first entity becomes the container's context entity; the whole buffer
        // becomes its context data the first time and is merged into the existing data afterwards.
        IEntityElement firstEntity = dataBuffor.getFirstEntity();
        IContainer container = getComponent().getContainer();
        container.setContextEntity(firstEntity);
        EntityData contextData = container.getContextData();
        if(contextData == null){
            container.setContextData(dataBuffor);
        }else{
            contextData.merge(dataBuffor);
        }
    }
}
