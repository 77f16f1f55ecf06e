/*
 * Single callback with no arguments or result, named for clearing a filter.
 */
package zallatia.common;

public interface OnClearFilter {
    void clearFilter();
}
