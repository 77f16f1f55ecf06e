/*
 * Single change callback that has no arguments and may throw.
 */
package mobile.touch.domain.entity.document;

public interface OnValueChanged
{
	public abstract void changed() throws Exception;
}
