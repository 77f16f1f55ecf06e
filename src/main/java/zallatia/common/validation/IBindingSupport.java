/*
 * Control that holds its Bindings and fires property changes they listen to.
 */
package zallatia.common.validation;

import zallatia.common.IControl;

import java.util.List;

public interface IBindingSupport extends IControl, INotifyPropertyChange {

    void addBinding(Binding bindingInfo);

    void clearBindings();

    List<Binding> getBindings();

}
