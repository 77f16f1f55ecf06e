/*
 * Callback given a ColumnsData set to remove columns without permission from.
 */
package zallatia.common;

public interface OnAddComponentColumnCollection {
    void removeColumnsWithoutPermission(ColumnsData columns);
}
