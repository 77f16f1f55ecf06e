/*
 * Passes a Communication or Task only when its owner id equals the user id held in the shared
 * application info; any other candidate type fails.
 */
package mobile.touch.domain.specification;

import zallatia.common.AbstractSpecification;
import zallatia.common.ApplicationContext;
import zallatia.common.validation.Binding;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.task.Task;

public class OwnerSpecification extends AbstractSpecification
{

    @Override
    public boolean isSatisfiedBy(Object candidate)
            throws Exception
    {
       boolean result = false;
       // ApplicationUserInitializer.initializeApplication stores the logged user's id here, so the
       // check follows whoever logged in last.
       int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
       
        if (candidate instanceof Communication)
        {
            Communication communication = (Communication)candidate;

            Integer ownerPartyRoleId = communication.getOwnerPartyRoleId();
            // The int user id is boxed for Binding.objectsEqual, so the comparison is between
            // objects, not primitives.
            result = Binding.objectsEqual(userId, ownerPartyRoleId);
        }
        else if(candidate instanceof Task)
        {
            Task task = (Task)candidate;
            
            // Tasks give their owner through getOwnerId and are compared the same way.
            Integer ownerPartyRoleId = task.getOwnerId();
            result = Binding.objectsEqual(userId, ownerPartyRoleId);          
        }
            
        return (result);
    }
}
