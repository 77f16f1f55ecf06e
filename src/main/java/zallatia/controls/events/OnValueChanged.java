/*
 * Callback signalling a value change without the value; it may throw.
 */
package zallatia.controls.events;

public interface OnValueChanged {

	void valueChanged() throws Exception;
}
