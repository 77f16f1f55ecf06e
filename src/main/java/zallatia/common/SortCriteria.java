/*
 * Immutable sort rule: a field mapping, a SortDirection and an isGrouping flag, all fixed at
 * construction and read through getters.
 */
package zallatia.common;

public class SortCriteria {

    public SortCriteria(String mapping, SortDirection sortDirection, boolean isGrouping) {

        _mapping = mapping;
        _sortDirection = sortDirection;
        _isGrouping = isGrouping;
    }

    //region - Private fields

    final String _mapping;
    /**
     * The fields are package-private and final, so classes in this package can read them directly
     * but nothing can reassign them.
     */
    final SortDirection _sortDirection;
    final boolean _isGrouping;

    //endregion

    //region - Public properties

    public boolean getIsGrouping() {

        return _isGrouping;
    }

    public String getMapping() {
        return _mapping;
    }

    public SortDirection getSortDirection() {
        return _sortDirection;
    }

    //endregion

}
