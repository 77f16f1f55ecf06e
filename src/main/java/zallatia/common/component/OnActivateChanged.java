/*
 * Callback for a component's activation state change.
 */
package zallatia.common.component;

public interface OnActivateChanged
{
     void activateChanged(IComponent sender, boolean newActivate) throws Exception;
}
