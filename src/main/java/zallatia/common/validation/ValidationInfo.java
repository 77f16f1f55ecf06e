/*
 * One validation outcome, made up of a ValidationType and an optional message.
 */
package zallatia.common.validation;

public class ValidationInfo {
    private ValidationType _validationType;
    private String _message;

    /**
     * New entries default to Ok with a null message, which getCorrectValidation relies on.
     */
    public ValidationInfo() {
        _validationType = ValidationType.Ok;
    }

    public String getMessage() {
        return this._message;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public ValidationType getValidationType() {
        return this._validationType;
    }

    public void setValidationType(ValidationType validationType) {
        this._validationType = validationType;
    }
}
