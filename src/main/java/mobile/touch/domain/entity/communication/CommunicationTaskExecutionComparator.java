/*
 * Orders task executions so non-interim ones come before interim ones; executions with the same
 * interim flag compare as 0, so a stable sort keeps their existing order.
 */
package mobile.touch.domain.entity.communication;

import java.util.Comparator;

public class CommunicationTaskExecutionComparator implements Comparator<CommunicationTaskExecution>
{
    @Override
    public int compare(CommunicationTaskExecution lhs, CommunicationTaskExecution rhs)
    {
        boolean lhsInterim = lhs.isInterim();
        boolean rhsInterim = rhs.isInterim();

        if(lhsInterim == rhsInterim)
        {
            return 0;
        }
        else if(!lhsInterim && rhsInterim)
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }
}
