/*
 * Contract for an object that is handed an IControl through a single setter.
 */
package zallatia.common;

public interface ITargetManager {

	public void setControl(IControl control);
}
