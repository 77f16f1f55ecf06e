/*
 * Observable that sends a PropertyBehavior to its observers. setChanged is needed because
 * notifyObservers does nothing without it, and nothing is sent when no observers are registered.
 */
package zallatia.common.validation;

import java.util.Observable;

    public class PropertyBehaviorHandler extends Observable {
        public PropertyBehaviorHandler() {
        }

        public void firePropertyBehaviorChanged(PropertyBehavior propertyBehavior) {
            if (this.countObservers() > 0) {
                this.setChanged();
                this.notifyObservers(propertyBehavior);
            }
        }
    }
