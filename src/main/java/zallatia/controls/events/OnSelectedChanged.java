/*
 * Callback signalling a selection change, with no arguments; it may throw.
 */
package zallatia.controls.events;

public interface OnSelectedChanged {

	void selectedChanged() throws Exception;
}
