/*
 * Orders items by ordinal, putting null ordinals after numbered ones and breaking ties by id, and
 * renumbers whole lists.
 */
package zallatia.controls.ordercontrol;

import java.util.ArrayList;
import java.util.Comparator;

public class OrderItemComparator implements Comparator<IOrderItem> {

    /**
     * Gives the non-deleted items ordinals 1, 2, 3 and so on in list order, and leaves the
     * ordinals of deleted items untouched. For example, [A, B deleted, C] gives A=1 and C=2.
     */
    public static void enumerateCollection(ArrayList<? extends IOrderItem> collection) throws Exception {
        Integer ordinal = 0;
        for (IOrderItem fi : collection) {
            if (!fi.isDeleted()) {
                ++ordinal;
                fi.setOrdinal(ordinal);
            }
        }
    }

    @Override
    public int compare(IOrderItem fi1, IOrderItem fi2) {
        int result;
        Integer ordinal1 = fi1.getOrdinal();
        Integer ordinal2 = fi2.getOrdinal();

        if (ordinal1 == null && ordinal2 != null) {
            result = 1;
        } else if (ordinal2 == null && ordinal1 != null) {
            result = -1;
        } else if (ordinal1 != null && ordinal1 > ordinal2) {
            result = 1;
        } else if (ordinal1 != null && ordinal2 > ordinal1) {
            result = -1;
        } else {

            Integer id1 = fi1.getId();
            Integer id2 = fi2.getId();
            result = id1.compareTo(id2);
        }

        return result;
    }


}
