/*
 * Callback signalling that sorting has finished; it may throw an exception.
 */
package zallatia.controls.events;

public interface OnSorted {

	void sorted() throws Exception;
}
