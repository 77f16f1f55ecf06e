/*
 * Data-object side of validation used by Binding: per-property behaviors, a handler that observers
 * subscribe to for behavior changes, validation info per property or for all of them, and a
 * connect call made when a property is bound.
 */
package zallatia.common.validation;

import java.util.List;

public interface IValidationSupport {
    void connect(String propertyName);

    PropertyBehavior getBehaviors(String propertyName) throws Exception;

    PropertyBehaviorHandler getPropertyBehaviorChangeHandler();

    PropertyValidation getValidateInfo(String propertyName) throws Exception;

    boolean isPropertyValidated(String propertyName);

    void modifyPropertyBehaviorIfNeeded(PropertyBehavior propertyBehavior);

    void onPropertyBehaviorChange(PropertyBehavior behavior);

    List<PropertyValidation> validate() throws Exception;
}
