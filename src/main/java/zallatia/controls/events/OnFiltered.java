/*
 * Callback signalling that filtering has finished; it may throw an exception.
 */
package zallatia.controls.events;

public interface OnFiltered {

	void filtered() throws Exception;
}
