/*
 * Collects the validation results for one named property as a list of ValidationInfo entries,
 * optionally tied to the IControl that shows it. The two static factories build a one-entry
 * result, either Ok or Error with a message. Callers then summarize the list: isCorrect fails only
 * on Error, getValidationType reports one non-Ok type, and getFirstErrorMessage returns the text
 * of the first Error. setValidationInfoCollection can replace the list with null, and every
 * summary treats a null list like an empty one.
 */
package zallatia.common.validation;

import android.support.annotation.Nullable;

import zallatia.common.IControl;

import java.util.ArrayList;
import java.util.List;

public class PropertyValidation {
    private List<ValidationInfo> _validationInfoCollection;
    private String _propertyName;
    private IControl _control;

    /**
     * Starts with an empty, mutable list so addValidationInfo and the factories can add to it
     * right away.
     */
    public PropertyValidation() {
        _validationInfoCollection = new ArrayList<ValidationInfo>();
    }

    /**
     * Builds a passing result: the single entry keeps ValidationInfo's default Ok type and has no
     * message.
     */
    public static PropertyValidation getCorrectValidation(String propertyName) {
        PropertyValidation propertyValidation = new PropertyValidation();
        propertyValidation.setPropertyName(propertyName);

        List<ValidationInfo> propertyVInfoList = propertyValidation.getValidationInfoCollection();
        ValidationInfo validationInfo = new ValidationInfo();
        propertyVInfoList.add(validationInfo);

        return propertyValidation;
    }

    public static PropertyValidation getErrorValidation(String propertyName, String errorMessage) {
        PropertyValidation propertyValidation = new PropertyValidation();
        propertyValidation.setPropertyName(propertyName);

        List<ValidationInfo> propertyVInfoList = propertyValidation.getValidationInfoCollection();
        ValidationInfo validationInfo = new ValidationInfo();
        validationInfo.setValidationType(ValidationType.Error);
        validationInfo.setMessage(errorMessage);
        propertyVInfoList.add(validationInfo);

        return propertyValidation;
    }

    public void addValidationInfo(ValidationInfo validationInfo) {
        _validationInfoCollection.add(validationInfo);
    }

    public IControl getControl() {
        return _control;
    }

    public void setControl(IControl control) {
        this._control = control;
    }

    @Nullable
    public String getFirstErrorMessage() {
        // Returns null when the list is null or empty or holds no Error entry; the loop stops at
        // the first Error, so the messages of later Error entries are never returned.
        String errorMessage = null;
        if (_validationInfoCollection != null && !_validationInfoCollection.isEmpty()) {
            int count = _validationInfoCollection.size();
            ValidationInfo errorValidationInfo = null;
            for (int i = 0; (i < count) && (errorValidationInfo == null); i++) {
                ValidationInfo validationInfo = _validationInfoCollection.get(i);
                if (validationInfo.getValidationType().equals(ValidationType.Error)) {
                    errorValidationInfo = validationInfo;
                }
            }
            if (errorValidationInfo != null) {
                errorMessage = errorValidationInfo.getMessage();
            }
        }
        return errorMessage;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public void setPropertyName(String propertyName) {
        this._propertyName = propertyName;
    }

    public List<ValidationInfo> getValidationInfoCollection() {
        return _validationInfoCollection;
    }

    public void setValidationInfoCollection(List<ValidationInfo> validationInfoCollection) {
        this._validationInfoCollection = validationInfoCollection;
    }

    /**
     * Starts at Ok and lets each entry whose type is not Ok, OkWithoutValue or Unknown overwrite
     * it, stopping once Error is held. Example: [Warning, Ok, Suggestion] gives Suggestion, while
     * [Warning, Error, Suggestion] gives Error.
     */
    public ValidationType getValidationType() {
        ValidationType validationType = ValidationType.Ok;

        if (_validationInfoCollection != null && !_validationInfoCollection.isEmpty()) {
            int count = _validationInfoCollection.size();
            for (int i = 0; i < count; i++) {

                if (validationType == ValidationType.Error) {
                    break;
                }

                ValidationInfo validationInfo = _validationInfoCollection.get(i);
                ValidationType tmpValidationType = validationInfo.getValidationType();

                if ((tmpValidationType != ValidationType.Ok) &&
                        (tmpValidationType != ValidationType.OkWithoutValue) &&
                        (tmpValidationType != ValidationType.Unknown)) {
                    validationType = validationInfo.getValidationType();
                }
            }

        }

        return validationType;
    }

    /**
     * Only Error makes the property incorrect; Warning, Suggestion and Unknown still count as
     * correct, and the loop ends at the first Error.
     */
    public boolean isCorrect() {
        boolean isCorrect = true;
        if (_validationInfoCollection != null && !_validationInfoCollection.isEmpty()) {
            int count = _validationInfoCollection.size();
            for (int i = 0; (i < count) && isCorrect; i++) {
                ValidationInfo validationInfo = _validationInfoCollection.get(i);
                isCorrect = validationInfo.getValidationType() != ValidationType.Error;
            }
        }

        return isCorrect;
    }

}
