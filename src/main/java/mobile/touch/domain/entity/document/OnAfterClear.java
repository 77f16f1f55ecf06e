/*
 * Callback interface with a single no-argument, no-result method, cleared.
 */
package mobile.touch.domain.entity.document;

public interface OnAfterClear
{
	void cleared();
}
