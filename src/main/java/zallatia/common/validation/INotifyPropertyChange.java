/*
 * Exposes the handler that Binding subscribes to, once per property name.
 */
package zallatia.common.validation;

public interface INotifyPropertyChange {
    public PropertyChangeHandler getPropertyHandler();

    public void onPropertyChange(String propertyName, Object newValue) throws Exception;
}
