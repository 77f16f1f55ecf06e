/*
 * Decides whether a Communication or Task lies now or in the future. It picks one reference date
 * from the candidate and passes only if that date's time is not earlier than the moment of the
 * call; any other candidate type fails.
 */
package mobile.touch.domain.specification;

import zallatia.common.AbstractSpecification;
import zallatia.common.Date;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.task.Task;

public class DateSpecification extends AbstractSpecification
{

    @Override
    public boolean isSatisfiedBy(Object candidate)
            throws Exception
    {
       boolean result = false;
       // Taken once per call, so every comparison uses the instant the check runs.
       Date currentDate = new Date();
       
        if (candidate instanceof Communication)
        {
            Communication communication = (Communication)candidate;

            Date date = communication.getDateCreated();
            
            // A planned start, when set, overrides the creation date; e.g. created yesterday but
            // planned for tomorrow passes.
            if(communication.getDatePlannedStart() != null)
                date = communication.getDatePlannedStart();
            
            // A null date fails, and an exactly equal time passes because the test is >=.
            if (date != null && date.getTime() >= currentDate.getTime())
                result = true;
            else
                result = false;
        }
        else if(candidate instanceof Task)
        {
            Task task = (Task)candidate;
            
            Date date = task.getDateCreated();
            
            // For tasks the order of preference is planned start, then activity start, then
            // creation date.
            if(task.getDatePlannedStart() != null)
                date = task.getDatePlannedStart();
            else if(task.getDateActivityStart() != null)
                date = task.getDateActivityStart();
                        
            if (date != null && date.getTime() >= currentDate.getTime())
                result = true;
            else
                result = false;
        }
            
        return (result);
    }
}
