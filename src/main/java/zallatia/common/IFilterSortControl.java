/*
 * Holds a filter map keyed by String and then by FilterOperation, plus a sort mapping and
 * direction; only setFilterMap may throw.
 */
package zallatia.common;

import java.util.Map;

public interface IFilterSortControl {
    void setFilterMap(Map<String, Map<FilterOperation,  FilterValue>> filterMap) throws Exception;
    void setSortDirection(SortDirection sortDirection);
    SortDirection getSortDirection();
    void setSortMapping(String sortMapping);
    String getSortMapping();
    Map<String, Map<FilterOperation,  FilterValue>> getFilterMap();
}
