/*
 * Passes a Task or Communication unless its status id is in a fixed exclusion set. An excluded
 * status still passes when the candidate carries a status marker whose value equals the Reminder
 * marker's value. Each entity type has its own exclusion set, and any other candidate type fails.
 */
package mobile.touch.domain.specification;

import zallatia.common.AbstractSpecification;

import java.util.List;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.Task;

public class StatusSpecification extends AbstractSpecification
{

    @Override
    public boolean isSatisfiedBy(Object candidate)
            throws Exception
    {
       boolean result = false;

       if (candidate instanceof Task)
        {
            Task task = (Task)candidate;
            
            Integer newStatus = task.getStatusId();
            // The Integer status is unboxed against int literals, so these are value comparisons;
            // e.g. status 2 passes at once, while 280 falls through to the marker check.
            if(newStatus != 1 && newStatus != 3 && newStatus != 4 && newStatus != 8 && newStatus != 280 && newStatus != 282 && newStatus != 284)
                result = true;
            else
            {
                List<StatusMarkerDefinition>  markerList = task.getStatusMarker();
                // One matching marker is enough: the loop keeps going, but result is never set
                // back to false.
                for(StatusMarkerDefinition statusMarkerDefinition : markerList)
                {
                    if(statusMarkerDefinition.getValue() == StatusMarkerDefinition.Reminder.getValue())
                        result = true;
                }
                    
                // Returns the same value the final return would give.
                return result;   
            }
        }
        else if(candidate instanceof Communication)
        {
            Communication communication = (Communication)candidate;
            
            Integer newStatus = communication.getCommunicationStatusId();
            // Communications use their own communication status id and a separate exclusion set,
            // with the same marker fallback.
            if(newStatus != 58 && newStatus != 59 && newStatus != 61 && newStatus != 50 && newStatus != 51 && newStatus != 56)
                result = true;
            else
            {
                List<StatusMarkerDefinition>  markerList = communication.getStatusMarker();
                for(StatusMarkerDefinition statusMarkerDefinition : markerList)
                {
                    if(statusMarkerDefinition.getValue() == StatusMarkerDefinition.Reminder.getValue())
                        result = true;
                }
            }
        }
            
        return (result);
    }
}
