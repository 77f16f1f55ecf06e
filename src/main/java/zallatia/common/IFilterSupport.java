/*
 * Filters the implementer's content using a FilterManager; may throw any Exception.
 */
package zallatia.common;

public interface IFilterSupport {
	void filter(FilterManager filterManager) throws Exception;
}
