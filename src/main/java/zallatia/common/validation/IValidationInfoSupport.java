/*
 * Control side of validation: it returns a non-null list of PropertyValidation results, receives
 * errors, can switch validation on or off, and takes a validation callback.
 */
package zallatia.common.validation;

import android.support.annotation.NonNull;

import zallatia.common.IControl;
import zallatia.common.OnControlValidation;

import java.util.List;

public interface IValidationInfoSupport extends IControl {
    void afterLostFocus();

    @NonNull
    List<PropertyValidation> getValidationInfo() throws Exception;

    void onError(Object validationError) throws Exception;

    void setEnableValidation(boolean validate);

    void setOnControlValidation(OnControlValidation onControlValidation);
}
