/*
 * Sorts the implementer's content using a SortManager; may throw.
 */
package zallatia.common;

public interface ISortSupport {
	void sort(SortManager sortManager) throws Exception;
}
