/*
 * Hooks a logged-user activity list component into the component lifecycle, reacting only after
 * component data is processed for a click action. On a click it reads TargetEntityId from the
 * entity element selection data. When that id equals the Document entity type value, it writes 1
 * into the party role type field UIIsNotUserTypeId of the same data. Every other hook is empty,
 * and no action is ever replaced.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

/**
 * Component extension for logged user activities list.
 */
public class LoggedUserActivitiesListExtension extends BaseComponentCustomExtension
{

    public LoggedUserActivitiesListExtension(IComponent component)
    {
        super(component);
    }


    @Override
    public void afterAction(EntityData startingEntityData, int actionTypeId) throws Exception
    {
    
    }

    @Override
    public void afterInitialization() throws Exception
    {
    
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }
    
    @Override
    public boolean isReplaceAction(int actionTypeId) 
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData startingEntityData, int actionTypeId) 
    { 
        
    } 
    
    @Override
    public void beforeOnActionsDone(List<Integer> listOnActionsDoneForIds) throws Exception
    {
        
    }

    @Override
    public void beforeAction(EntityData startingEntityData, Action action) throws Exception
    {

    }
    
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
        int actionTypeId = action.getActionTypeId();
        // Only clicks are handled; for any other action type componentData is left unchanged.
        if(actionTypeId == ActionType.Click.getValue())
        {             
            Entity entityElementSelection = EntityType.EntityElementSelection.getEntity();
            Integer targetEntityId = (Integer)componentData
                    .getValue(entityElementSelection, "TargetEntityId");
            
            // A missing TargetEntityId skips the flag entirely, so no null is compared against the
            // Document value.
            if(targetEntityId != null)
            {
                if(targetEntityId.equals(EntityType.Document.getValue()))
                { 
                    Entity partyRoleTypeEntity = EntityType.PartyRoleType.getEntity();
                    // The flag is set on the data object passed in, so the caller sees the change
                    // through that same object rather than through the return value.
                    componentData.setValue(partyRoleTypeEntity, "UIIsNotUserTypeId", 1);
                }
            }
        }
        
        // Returns null rather than a new data object; the edit above was made directly on
        // componentData.
        return null;
    }
}
