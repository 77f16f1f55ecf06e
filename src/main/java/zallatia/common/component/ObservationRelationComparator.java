/*
 * Orders observation relations so that those with an ordinal come first, in ascending ordinal
 * order. Relations with a null ordinal follow, ordered by descending action type id.
 */
package zallatia.common.component;

import java.util.Comparator;

public class ObservationRelationComparator implements Comparator<ObservationRelation>
{
    @Override
    public int compare(ObservationRelation arg0, ObservationRelation arg1)
    {
        Integer relation0Ordinal = arg0.getOrdinal();
        Integer relation1Ordinal = arg1.getOrdinal();

        int result;

        // Both ordinals null: `getAction()` is dereferenced, so both relations need an action.
        // Types 4 vs 7 give 1, placing 7 first.
        if(relation0Ordinal == null && relation1Ordinal == null)
        {
            int relation0ActionTypeId = arg0.getAction().getActionTypeId();
            int relation1ActionTypeId = arg1.getAction().getActionTypeId();

            if (relation0ActionTypeId == relation1ActionTypeId)
                result = 0;
            else if (relation0ActionTypeId < relation1ActionTypeId)
                result = 1;
            else
                result = -1;
        }
        else if (relation0Ordinal != null && relation1Ordinal != null)
        {
            if (relation0Ordinal.intValue() == relation1Ordinal.intValue())
                result = 0;
            else if (relation0Ordinal.intValue() < relation1Ordinal.intValue())
                result = -1;
            else
                result = 1;
        }
        else if (relation0Ordinal == null)
            result = 1;
        else
            result = -1;

        return result;
    }
}
