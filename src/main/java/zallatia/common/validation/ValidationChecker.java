/*
 * Static helpers that summarize a list of PropertyValidation results: a total error count, one
 * overall ValidationType, and a pass/fail check. They read each property's ValidationInfo list
 * directly, so a property whose list is null is skipped by the count and treated as valid by
 * isValid.
 */
package zallatia.common.validation;

import java.util.List;

public class ValidationChecker {

    public static Integer getErrorCount(List<PropertyValidation> propertyList) {
        // Stays null until some property yields a count, so null means there were no countable
        // entries at all, not zero errors.
        Integer counter = null;

        if (propertyList != null) {
            for (PropertyValidation item : propertyList) {

                List<ValidationInfo> validationInfo = item.getValidationInfoCollection();
                Integer itemErrorCounter = validationInfo == null ? null : errorCountInfoCollection(validationInfo);

                if (itemErrorCounter != null) {
                    if (counter == null) {
                        counter = 0;
                    }
                    counter += itemErrorCounter;
                }
            }
        }

        return counter;
    }

    /**
     * Counts every entry whose type is neither Ok nor OkWithoutValue, so Warning, Suggestion and
     * Unknown add one each; an Ok entry only turns null into zero. Example: [Ok, Warning,
     * OkWithoutValue] gives 1, while [OkWithoutValue] alone gives null.
     */
    private static Integer errorCountInfoCollection(List<ValidationInfo> validationInfoList) {
        Integer result = null;

        for (ValidationInfo item : validationInfoList) {
            ValidationType validationType = item.getValidationType();
            if (validationType == ValidationType.Ok) {
                if (result == null) {
                    result = 0;
                }
            } else if (validationType != ValidationType.OkWithoutValue) {
                if (result == null) {
                    result = 0;
                }
                result++;
            }
        }
        return result;
    }

    /**
     * Uses each property's own summary: Warning or Error replaces the result, Suggestion and other
     * types leave it unchanged, and the first Error ends the loop.
     */
    public static ValidationType getValidationType(List<PropertyValidation> validationResult) {
        ValidationType validationType = ValidationType.Ok;
        for (PropertyValidation propertyValidation : validationResult) {
            ValidationType tmpValidationType = propertyValidation.getValidationType();

            switch (tmpValidationType) {
                case Suggestion:
                    break;

                case Warning:
                    validationType = tmpValidationType;
                    break;

                case Error:
                    validationType = tmpValidationType;
                    break;
            }

            if (tmpValidationType == ValidationType.Error) {
                break;
            }
        }
        return validationType;
    }

    /**
     * Stricter than PropertyValidation.isCorrect: any type other than Ok or OkWithoutValue fails,
     * and the loop stops at the first failure.
     */
    public static boolean isInfoCollectionValid(List<ValidationInfo> validationInfoList) {
        boolean result = true;
        if (!validationInfoList.isEmpty()) {
            int count = validationInfoList.size();
            for (int i = 0; (i < count) && result; i++) {

                ValidationInfo item = validationInfoList.get(i);
                ValidationType type = item.getValidationType();
                switch (type) {
                    case Ok:
                    case OkWithoutValue: {
                        result = true;
                        break;
                    }
                    default:
                        result = false;
                        break;
                }

            }
        }

        return result;
    }

    public static boolean isValid(List<PropertyValidation> propertyList) {
        boolean result = true;

        if (propertyList != null && !propertyList.isEmpty()) {
            int count = propertyList.size();
            for (int i = 0; (i < count) && result; i++) {
                PropertyValidation propertyValidation = propertyList.get(i);
                List<ValidationInfo> validationInfo = propertyValidation.getValidationInfoCollection();
                result = validationInfo == null || isInfoCollectionValid(validationInfo);
            }
        }

        return result;
    }

}
