/*
 * Passes a Task or Communication whose system reminder time id is set and greater than 1; a null
 * id and any other candidate type fail.
 */
package mobile.touch.domain.specification;

import zallatia.common.AbstractSpecification;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.task.Task;

public class ReminderSpecification extends AbstractSpecification
{

    @Override
    public boolean isSatisfiedBy(Object candidate)
            throws Exception
    {
       boolean result = false;
      
       if (candidate instanceof Task)
        {
            Task task = (Task)candidate;

            Integer systemReminderTimeId = task.getSystemReminderTimeId();
            // The id must be strictly above 1: e.g. 1 fails and 2 passes.
            if(systemReminderTimeId != null && systemReminderTimeId > 1)
                result = true;
        }
        else if(candidate instanceof Communication)
        {
            Communication communication = (Communication)candidate;
            
            Integer systemReminderTimeId = communication.getSystemReminderTimeId();
            if(systemReminderTimeId != null && systemReminderTimeId > 1)
                result = true;
        }
            
        return (result);
    }
}
