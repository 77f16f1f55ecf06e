/*
 * Lets a list show or hide the keyboard and apply quick-search filters keyed by string, then by
 * FilterOperation.
 */
package zallatia.controls.multirowlist;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;

import java.util.Map;

public interface IListWithQuickSearch {
    void setKeyboardVisibility(boolean visibility);
    void applyQuickSearch(Map<String, Map<FilterOperation,FilterValue>>  filters, boolean isCollapsed) throws Exception;
}
