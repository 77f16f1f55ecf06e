/*
 * Orders binary attribute values by ascending sequence for binary, so values with sequences 3 and
 * 1 sort as 1 then 3.
 */
package mobile.touch.domain.entity.attribute;

import java.util.Comparator;

public class AttributeBinaryValueComparator implements Comparator<AttributeBinaryValue>
{
    @Override
    public int compare(AttributeBinaryValue lhs, AttributeBinaryValue rhs)
    {
        Integer lhsSequenceForBinary = lhs.getSequenceForBinary();
        Integer rhsSequenceForBinary = rhs.getSequenceForBinary();

        return lhsSequenceForBinary.compareTo(rhsSequenceForBinary);
    }


}
