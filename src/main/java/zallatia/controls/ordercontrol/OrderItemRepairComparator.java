/*
 * Sort order used when a list is loaded: primary items come first, then the same ordinal and id
 * rules as OrderItemComparator apply.
 */
package zallatia.controls.ordercontrol;

import java.util.Comparator;

public class OrderItemRepairComparator implements Comparator<IOrderItem> {
    @Override
    public int compare(IOrderItem fi1, IOrderItem fi2) {
        int result;
        Integer ordinal1 = fi1.getOrdinal();
        Integer ordinal2 = fi2.getOrdinal();
        boolean main1 = fi1.isPrimary();
        boolean main2 = fi2.isPrimary();

        // Primary status decides before any ordinal. For example, a primary item with ordinal 9
        // sorts before a non-primary item with ordinal 1. Ordinals count only when neither item is
        // primary.
        if (main1) {
            result = -1;

        } else if (main2) {
            result = 1;
        } else if (ordinal1 == null && ordinal2 != null) {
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
