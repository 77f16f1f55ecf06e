/*
 * Orders attribute values by ascending sequence, places values with a null sequence after all
 * numbered ones, and treats two null sequences as equal.
 */
package mobile.touch.domain.entity.attribute;

import java.util.Comparator;

public class AttributeValueComparator
    implements Comparator <AttributeValue>
{
    //region Public Methods
    @Override
    public int compare(AttributeValue o1, AttributeValue o2)
    {
        int   result = 0;
        
        Integer sequence1 = o1.getSequence();
        Integer sequence2 = o2.getSequence();
        
        if (sequence1 == null)
        {
            // Values without a sequence go last
            result = (sequence2 == null) ? 0 : 1;
        }
        else if (sequence2 == null)
        {
            result = -1;
        }
        else if (sequence1 < sequence2)
        {
            result = -1;
        }
        else if (sequence1.equals(sequence2))
        {
            // Reached through equals, since == on two Integer objects would compare references;
            // the < test above unboxes both.
            result = 0;
        }
        else
        {
            result = 1;
        }
        
        return result;
    }
    //endregion
}
