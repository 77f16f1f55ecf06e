package mobile.touch.domain.entity;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.DateFormatter;
import zallatia.common.TimeDateFormat;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.files.IBinaryFile;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.validationrule.ValidationRule;
import mobile.touch.domain.entity.validationrule.ValidationRuleManager;

import neon.core.entity.EntityFieldFormula;
import neon.core.entity.EntityFieldFormulaManager;
import neon.core.entity.NeonEntityElement;
import neon.core.rules.RulesChecker;

/**
 * Klasa pomocnicza walidująca poszczególne typy danych określonych w encji.
 */
public class EntityValidationHelper
{
    /**
     * All calls to validateEMail share this one compiled pattern. The value may be one address or
     * several joined by ';' or '.'. Each address has a local part, '@', a domain and a final
     * alphabetic label, and the anchors make the pattern cover the whole input.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^(([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5}){1,25})+([;.](([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5}){1,25})+)*$");

    /**
     * This builds "<maximum message> <formatted max>" and hands it to createMessageText with the
     * range text. The final text is that message, or the range form when both bounds are set.
     * timeDateFormat selects formatDate, formatTime or formatDateTime for all three dates. Any
     * format other than Date or Time, such as TimeDate, falls to date-time.
     */
    private static void addMaxDateValueError(List<ValidationInfo> validationInfoList, TimeDateFormat timeDateFormat, String maximumValueErrorMessage,
                                             String rangeValueErrorMessage, Date minValue, Date maxValue)
    {
        ValidationInfo info = new ValidationInfo();
        info.setValidationType(ValidationType.Error);

        String rangeMessageText;

        // A caller-supplied message wins. The default range text is looked up under
        // ContextType.UserMessage, while the min and max defaults use ContextType.Error.
        if (rangeValueErrorMessage != null)
        {
            rangeMessageText = rangeValueErrorMessage;
        }
        else
        {
            rangeMessageText = Dictionary.getInstance().translate("a2c1267d-544c-447e-971e-f672b437e79d", "Wartość musi się zawierać w przedziale",
                    ContextType.UserMessage);
        }

        String message;
        StringBuilder errorMessageBuilder = new StringBuilder();

        if (maximumValueErrorMessage != null)
        {
            errorMessageBuilder.append(maximumValueErrorMessage);
        }
        else
        {
            errorMessageBuilder.append(Dictionary.getInstance().translate("3f93d8e4-b2d8-4a78-bad2-0dbca766d62a", "Wartość nie może być większa niż",
                    ContextType.Error));
        }

        errorMessageBuilder.append(' ');

        String dateText;

        switch (timeDateFormat)
        {
            case Date:
                dateText = DateFormatter.getInstance().formatDate(maxValue);
                errorMessageBuilder.append(dateText);
                message = createMessageTextForShortDate(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);
                break;
            case Time:
                dateText = DateFormatter.getInstance().formatTime(maxValue);
                errorMessageBuilder.append(dateText);
                message = createMessageTextForTime(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);
                break;
            default:
                dateText = DateFormatter.getInstance().formatDateTime(maxValue);
                errorMessageBuilder.append(dateText);
                message = createMessageTextForDateTime(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);
        }

        info.setMessage(message);
        validationInfoList.add(info);
    }

    /**
     * This is the number counterpart of addMaxDateValueError. The bounds are rendered with
     * toString in both the single-bound and the range form.
     */
    private static void addMaxNumberValueError(List<ValidationInfo> validationInfoList, String maximumValueErrorMessage, String rangeValueErrorMessage,
                                               Number minValue, Number maxValue)
    {
        ValidationInfo info = new ValidationInfo();
        info.setValidationType(ValidationType.Error);

        String message;
        StringBuilder errorMessageBuilder = new StringBuilder();

        if (maximumValueErrorMessage != null)
        {
            errorMessageBuilder.append(maximumValueErrorMessage);
        }
        else
        {
            errorMessageBuilder.append(Dictionary.getInstance().translate("3f93d8e4-b2d8-4a78-bad2-0dbca766d62a", "Wartość nie może być większa niż",
                    ContextType.Error));
        }

        errorMessageBuilder.append(' ');
        // append(Object) writes the bound's toString text, so an Integer 10 shows as "10".
        errorMessageBuilder.append(maxValue);

        String rangeMessageText;

        if (rangeValueErrorMessage != null)
        {
            rangeMessageText = rangeValueErrorMessage;
        }
        else
        {
            rangeMessageText = Dictionary.getInstance().translate("a2c1267d-544c-447e-971e-f672b437e79d", "Wartość musi się zawierać w przedziale",
                    ContextType.UserMessage);
        }

        message = createMessageTextForNumber(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);

        info.setMessage(message);
        validationInfoList.add(info);
    }

    /**
     * This mirrors addMaxDateValueError but puts the formatted minimum into the single-bound
     * message. Both bounds still go to the range form.
     */
    private static void addMinDateValueError(List<ValidationInfo> validationInfoList, TimeDateFormat timeDateFormat, String minimumValueErrorMessage,
                                             String rangeValueErrorMessage, Date minValue, Date maxValue)
    {
        ValidationInfo info = new ValidationInfo();
        info.setValidationType(ValidationType.Error);

        String rangeMessageText;

        if (rangeValueErrorMessage != null)
        {
            rangeMessageText = rangeValueErrorMessage;
        }
        else
        {
            rangeMessageText = Dictionary.getInstance().translate("a2c1267d-544c-447e-971e-f672b437e79d", "Wartość musi się zawierać w przedziale",
                    ContextType.UserMessage);
        }

        String message;
        StringBuilder errorMessageBuilder = new StringBuilder();

        if (minimumValueErrorMessage != null)
        {
            errorMessageBuilder.append(minimumValueErrorMessage);
        }
        else
        {
            errorMessageBuilder.append(Dictionary.getInstance().translate("32bf487c-b328-4d09-9436-627452f41ce4", "Wartość nie może być mniejsza niż",
                    ContextType.Error));
        }

        errorMessageBuilder.append(' ');

        String dateText;

        switch (timeDateFormat)
        {
            case Date:
                dateText = DateFormatter.getInstance().formatDate(minValue);
                errorMessageBuilder.append(dateText);
                message = createMessageTextForShortDate(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);
                break;
            case Time:
                dateText = DateFormatter.getInstance().formatTime(minValue);
                errorMessageBuilder.append(dateText);
                message = createMessageTextForTime(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);
                break;
            default:
                dateText = DateFormatter.getInstance().formatDateTime(minValue);
                errorMessageBuilder.append(dateText);
                message = createMessageTextForDateTime(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);
        }

        info.setMessage(message);
        validationInfoList.add(info);
    }

    /**
     * This mirrors addMaxNumberValueError with the minimum in the single-bound message.
     */
    private static void addMinNumberValueError(List<ValidationInfo> validationInfoList, String minimumValueErrorMessage, String rangeValueErrorMessage,
                                               Number minValue, Number maxValue)
    {
        ValidationInfo info = new ValidationInfo();
        info.setValidationType(ValidationType.Error);

        String message;
        StringBuilder errorMessageBuilder = new StringBuilder();

        if (minimumValueErrorMessage != null)
        {
            errorMessageBuilder.append(minimumValueErrorMessage);
        }
        else
        {
            errorMessageBuilder.append(Dictionary.getInstance().translate("32bf487c-b328-4d09-9436-627452f41ce4", "Wartość nie może być mniejsza niż",
                    ContextType.Error));
        }

        errorMessageBuilder.append(' ');
        errorMessageBuilder.append(minValue);

        String rangeMessageText;

        if (rangeValueErrorMessage != null)
        {
            rangeMessageText = rangeValueErrorMessage;
        }
        else
        {
            rangeMessageText = Dictionary.getInstance().translate("a2c1267d-544c-447e-971e-f672b437e79d", "Wartość musi się zawierać w przedziale",
                    ContextType.UserMessage);
        }

        message = createMessageTextForNumber(errorMessageBuilder.toString(), rangeMessageText, minValue, maxValue);

        info.setMessage(message);
        validationInfoList.add(info);
    }

    /**
     * A null custom message falls back to the dictionary text. The entry is always typed Error.
     */
    private static void addRequirementError(List<ValidationInfo> validationInfoList, String requirementErrorMessage)
    {
        ValidationInfo info = new ValidationInfo();
        info.setValidationType(ValidationType.Error);
        info.setMessage(requirementErrorMessage != null ? requirementErrorMessage :
                Dictionary.getInstance().translate("d41086e8-6b61-4c1e-a2be-320147f41f34", "Pole jest wymagane", ContextType.Error));
        validationInfoList.add(info);
    }

    /**
     * Every validator calls this only when it recorded nothing, so each returned
     * PropertyValidation holds at least one entry. The entry keeps the default type of a new
     * ValidationInfo unless checkValue is set and the value is null, in which case it becomes
     * OkWithoutValue. The *WithValue variants pass true; the others pass false and so never
     * produce OkWithoutValue through here.
     */
    private static void addValidMessage(List<ValidationInfo> validationInfoList, Object value, boolean checkValue)
    {
        ValidationInfo info = new ValidationInfo();

        if (checkValue && value == null)
        {
            info.setValidationType(ValidationType.OkWithoutValue);
        }

        validationInfoList.add(info);
    }

    private static String createMessageText(String errorMessage, String rangeErrorMessage, String minValue, String maxValue)
    {
        // The range text replaces the specific message only when both bounds render to non-empty
        // text. Example: errorMessage "Value cannot be greater than 10", rangeErrorMessage "Value
        // must be in range", min "1" and max "10" give "Value must be in range\n1 - 10.". With min
        // null the same call gives "Value cannot be greater than 10.".
        boolean rangeLimitation = !(minValue == null || minValue.isEmpty()) && !(maxValue == null || maxValue.isEmpty());

        StringBuilder builder = new StringBuilder();

        if (!rangeLimitation)
        {
            builder.append(errorMessage);
        }
        else
        {
            builder.append(rangeErrorMessage);
            builder.append("\n");
            builder.append(minValue);
            builder.append(" - ");
            builder.append(maxValue);
        }

        // A full stop is appended in both forms, so messages passed in should not end with one.
        builder.append(".");

        return builder.toString();
    }

    private static String createMessageTextForDateTime(String errorMessage, String rangeErrorMessage, Date minValue, Date maxValue)
    {
        String dateMin = DateFormatter.getInstance().formatDateTime(minValue);
        String dateMax = DateFormatter.getInstance().formatDateTime(maxValue);

        return createMessageText(errorMessage, rangeErrorMessage, dateMin, dateMax);
    }

    private static String createMessageTextForNumber(String errorMessage, String rangeErrorMessage, Number minValue, Number maxValue)
    {
        String result = createMessageText(errorMessage, rangeErrorMessage, (minValue == null) ? null : minValue.toString(),
                (maxValue == null) ? null : maxValue.toString());

        return result;
    }

    private static String createMessageTextForShortDate(String errorMessage, String rangeErrorMessage, Date minValue, Date maxValue)
    {
        String dateMin = DateFormatter.getInstance().formatDate(minValue);
        String dateMax = DateFormatter.getInstance().formatDate(maxValue);

        return createMessageText(errorMessage, rangeErrorMessage, dateMin, dateMax);
    }

    private static String createMessageTextForTime(String errorMessage, String rangeErrorMessage, Date minValue, Date maxValue)
    {
        String dateMin = DateFormatter.getInstance().formatTime(minValue);
        String dateMax = DateFormatter.getInstance().formatTime(maxValue);

        return createMessageText(errorMessage, rangeErrorMessage, dateMin, dateMax);
    }

    /**
     * Zwraca obiekt reprezentujący poprawną walidację na torze właściwości.
     *
     * @param propertyName nazwa tworzonej właściwości
     * @return obiekt reprezentujący poprawną walidację na torze właściwości
     */
    public static PropertyValidation getCorrectValidation(String propertyName)
    {
        // The single entry keeps the default type of a new ValidationInfo. Results throughout this
        // class are built by adding to the list returned by getValidationInfoCollection.
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
        validationInfoList.add(new ValidationInfo());

        return result;
    }

    /**
     * Zwraca obiekt reprezentujący niepoprawną walidację na torze właściwości.
     *
     * @param propertyName        nazwa tworzonej właściwości
     * @param message             wiadomość przypisywana obiektowi walidacji
     * @param validationTypeToSet typ walidacji przypisywany obiektowi walidacji
     * @return obiekt reprezentujący błąd walidacji na torze właściwości
     */
    public static PropertyValidation getErrorValidation(String propertyName, String message, ValidationType validationTypeToSet)
    {
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();
        ValidationInfo info = new ValidationInfo();
        info.setValidationType(validationTypeToSet);
        info.setMessage(message);
        validationInfoList.add(info);

        return result;
    }

    public static PropertyValidation getErrorValidation(String propertyName, String message)
    {
        // This is a shortcut for an Error entry carrying the given message.
        return getErrorValidation(propertyName, message, ValidationType.Error);
    }

    public static PropertyValidation getWarningValidation(String propertyName, String message)
    {
        // This builds a Warning entry. validateAttributesWithNames does not prefix warnings with
        // the attribute name.
        return getErrorValidation(propertyName, message, ValidationType.Warning);
    }

    public static void mergeValidationInfo(PropertyValidation firstProperty, PropertyValidation secondProperty)
    {
        // A null on either side leaves both objects untouched.
        if (firstProperty == null || secondProperty == null)
            return;

        List<ValidationInfo> collection = firstProperty.getValidationInfoCollection();
        List<ValidationInfo> secondCollection = secondProperty.getValidationInfoCollection();

        // The entries of secondProperty are appended to firstProperty in order. The same
        // ValidationInfo objects then sit in both lists.
        collection.addAll(secondCollection);
    }

    /**
     * Waliduje wartości przekazanych atrybutów w rozróżnieniem na nazwy
     *
     * @param allAttributes atrybuty do walidacji
     * @param rulesContext  kontekst reguł widoczności atrybutów
     * @return wyniki walidacji widocznych atrybutów, komunikaty błędów poprzedzone nazwą atrybutu
     * @throws Exception
     */
    public static List<PropertyValidation> validateAttributesWithNames(Map<Integer, AttributeValue> allAttributes, Object rulesContext)
            throws Exception
    {
        Collection<AttributeValue> attributesCollection = allAttributes.values();
        RulesChecker rulesChecker = new RulesChecker(rulesContext);
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        for (AttributeValue value : attributesCollection)
        {
            // Read-only attributes are skipped entirely and add no entry to the result.
            if (value.isReadOnly() == false)
            {
                Integer ruleId = value.getVisibileRuleSetId();
                // Every attribute's visibility rule is evaluated by the one RulesChecker built
                // from rulesContext. Hidden attributes are skipped like read-only ones.
                boolean isVisible = rulesChecker.getSingleRuleResult(ruleId);

                if (isVisible == true)
                {
                    List<PropertyValidation> valueValidationResult = value.forcedValidation();
                    // The results are added before the loop below edits them. They are the same
                    // objects, so the name prefix still shows up in the returned list.
                    result.addAll(valueValidationResult);

                    for (PropertyValidation validationResult : valueValidationResult)
                    {
                        for (ValidationInfo info : validationResult.getValidationInfoCollection())
                        {
                            ValidationType type = info.getValidationType();

                            // Only Error entries get the prefix, e.g. "Name: Pole jest wymagane".
                            // Warnings and valid entries keep their text.
                            if (type.equals(ValidationType.Error))
                            {
                                info.setMessage(value.getAttributeName() + ": " + info.getMessage());
                            }
                        }
                    }
                }
            }
        }

        // Rule results cached during this pass are cleared once all attributes have been handled.
        rulesChecker.clearRulesResultCache();

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem BigDecimal.
     *
     * @param propertyName               nazwa właściwości
     * @param propertyValue              wartość właściwości
     * @param requirementErrorMessage    wiadomość błędu pola wymaganego
     * @param isRequired                 czy pole jest wymagane
     * @param minValue                   minimalna wartość
     * @param minimumValueErrorMessage   wiadomość dla błędu minimalnej wartości
     * @param maxValue                   maksymalna wartość
     * @param maximumValueErrorMessage   wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage     wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateBigDecimal(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue,
                                                        String requirementErrorMessage, boolean isRequired, BigDecimal minValue, String minimumValueErrorMessage,
                                                        BigDecimal maxValue, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        // This delegates with valueGreaterThanMin false, so the minimum is inclusive.
        return validateBigDecimal(entityElement, propertyName, propertyValue, requirementErrorMessage, isRequired, minValue, minimumValueErrorMessage,
                false, maxValue, maximumValueErrorMessage, rangeValueErrorMessage);
    }

    /**
     * Waliduje dane właściwości będącej typem BigDecimal.
     *
     * @param propertyName               nazwa właściwości
     * @param propertyValue              wartość właściwości
     * @param requirementErrorMessage    wiadomość błędu pola wymaganego
     * @param isRequiredFromCode         czy pole jest wymagane
     * @param minValueFromCode           minimalna wartość
     * @param minimumValueErrorMessage   wiadomość dla błędu minimalnej wartości
     * @param valueGreaterThanMin        wartość musi być większa od minimalnej
     * @param maxValueFromCode           maksymalna wartość
     * @param maximumValueErrorMessage   wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage     wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateBigDecimal(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue,
                                                        String requirementErrorMessage, boolean isRequiredFromCode, BigDecimal minValueFromCode, String minimumValueErrorMessage,
                                                        boolean valueGreaterThanMin, BigDecimal maxValueFromCode, String maximumValueErrorMessage, String rangeValueErrorMessage)
            throws Exception
    {
        // The requirement and both bounds are resolved through EntityFieldFormulaManager from the
        // values passed in. The checks below use only the resolved values.
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        BigDecimal minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, BigDecimal.class);
        BigDecimal maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, BigDecimal.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // The requirement, minimum and maximum are checked independently, so one value can yield
        // several errors. A null value skips both range checks because of the explicit null tests.
        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null && propertyValue != null)
        {
            // valueGreaterThanMin switches the lower bound from inclusive to exclusive. With a
            // minimum of 0 and the flag false, a value of 0 passes because compareTo gives 0, not
            // 1. With the flag true, 0 fails because 0 >= 0. A value of -1 fails either way.
            // BigDecimal.compareTo ignores scale, so 0 and 0.00 count as equal here.
            if ((!valueGreaterThanMin && minValue.compareTo(propertyValue) == 1) || (valueGreaterThanMin && minValue.compareTo(propertyValue) >= 0))
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null && propertyValue != null)
        {
            // The upper bound is always inclusive. With a maximum of 10, the value 10 passes and
            // 10.01 fails, because compareTo returns -1 only when the value is larger.
            if (maxValue.compareTo(propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem BigDecimal.
     *
     * @param propertyName               nazwa właściwości
     * @param propertyValue              wartość właściwości
     * @param requirementErrorMessage    wiadomość błędu pola wymaganego
     * @param isRequired                 czy pole jest wymagane
     * @param minValue                   minimalna wartość
     * @param minimumValueErrorMessage   wiadomość dla błędu minimalnej wartości
     * @param maxValue                   maksymalna wartość
     * @param maximumValueErrorMessage   wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage     wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateBigDecimalWithValue(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue,
                                                                 String requirementErrorMessage, boolean isRequired, BigDecimal minValue, String minimumValueErrorMessage,
                                                                 BigDecimal maxValue, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        // This delegates with valueGreaterThanMin false, so the minimum is inclusive.
        return validateBigDecimalWithValue(entityElement, propertyName, propertyValue, requirementErrorMessage, isRequired, minValue, minimumValueErrorMessage,
                false, maxValue, maximumValueErrorMessage, rangeValueErrorMessage);
    }

    /**
     * Waliduje dane właściwości będącej typem BigDecimal. W przypadku, gdy nie posiada wartości przypisuje obiektowi walidacji typ OkWithoutValue
     *
     * @param propertyName               nazwa właściwości
     * @param propertyValue              wartość właściwości
     * @param requirementErrorMessage    wiadomość błędu pola wymaganego
     * @param isRequiredFromCode         czy pole jest wymagane
     * @param minValue                   minimalna wartość
     * @param minimumValueErrorMessage   wiadomość dla błędu minimalnej wartości
     * @param valueGreaterThanMin        wartość musi być większa od minimalnej
     * @param maxValue                   maksymalna wartość
     * @param maximumValueErrorMessage   wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage     wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateBigDecimalWithValue(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue,
                                                                 String requirementErrorMessage, boolean isRequiredFromCode, BigDecimal minValue, String minimumValueErrorMessage,
                                                                 boolean valueGreaterThanMin, BigDecimal maxValue, String maximumValueErrorMessage, String rangeValueErrorMessage)
            throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        BigDecimal minValueFormula = formulaManager.getMinValue(entityElement, propertyName, minValue, BigDecimal.class);
        BigDecimal maxValueFormula = formulaManager.getMaxValue(entityElement, propertyName, maxValue, BigDecimal.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValueFormula != null && propertyValue != null)
        {
            // This is the same inclusive or exclusive rule as in validateBigDecimal, applied to
            // the formula-resolved minimum.
            if ((!valueGreaterThanMin && minValueFormula.compareTo(propertyValue) == 1) || (valueGreaterThanMin &&
                    minValueFormula.compareTo(propertyValue) >= 0))
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValueFormula, maxValueFormula);
            }
        }

        if (maxValueFormula != null && propertyValue != null)
        {
            if (maxValueFormula.compareTo(propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValueFormula, maxValueFormula);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            // Passing true makes a null value produce OkWithoutValue instead of a plain valid
            // entry.
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem BigInteger.
     *
     * @param propertyName               nazwa właściwości
     * @param propertyValue              wartość właściwości
     * @param requirementErrorMessage    wiadomość błędu pola wymaganego
     * @param isRequiredFromCode         czy pole jest wymagane
     * @param minValue                   minimalna wartość
     * @param minimumValueErrorMessage   wiadomość dla błędu minimalnej wartości
     * @param maxValue                   maksymalna wartość
     * @param maximumValueErrorMessage   wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage     wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateBigInteger(NeonEntityElement entityElement, String propertyName, BigInteger propertyValue,
                                                        String requirementErrorMessage, boolean isRequiredFromCode, Integer minValue, String minimumValueErrorMessage,
                                                        Integer maxValue, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            // The Integer bounds are converted to BigInteger through their decimal text so they
            // can be compared with the value; a minimum of 5 becomes BigInteger 5. These bounds
            // are used as passed. Only the requirement flag is resolved through field formulas.
            BigInteger minBigInteger = new BigInteger(minValue.toString());

            // For a null value the bound is compared with itself, which BigInteger.compareTo
            // reports as 0, so no range error is added. A missing value is reported only by the
            // requirement check.
            if (minBigInteger.compareTo((propertyValue == null) ? minBigInteger : propertyValue) == 1)
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            BigInteger maxBigInteger = new BigInteger(maxValue.toString());

            if (maxBigInteger.compareTo((propertyValue == null) ? maxBigInteger : propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem BigInteger.
     *
     * @param propertyName               nazwa właściwości
     * @param propertyValue              wartość właściwości
     * @param requirementErrorMessage    wiadomość błędu pola wymaganego
     * @param isRequiredFromCode         czy pole jest wymagane
     * @param minValue                   minimalna wartość
     * @param minimumValueErrorMessage   wiadomość dla błędu minimalnej wartości
     * @param maxValue                   maksymalna wartość
     * @param maximumValueErrorMessage   wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage     wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateBigIntegerWithValue(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue,
                                                                 String requirementErrorMessage, boolean isRequiredFromCode, BigDecimal minValue, String minimumValueErrorMessage,
                                                                 BigDecimal maxValue, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            // The bounds are used as passed here. Only the requirement flag goes through field
            // formulas. A null value is swapped for the bound, so no range error is added for it.
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem klasy binarnej.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateBinary(NeonEntityElement entityElement, String propertyName, List<? extends IBinaryFile> propertyValue,
                                                    String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired)
        {
            int itemsCount = 0;

            if (propertyValue != null)
            {
                for (IBinaryFile item : propertyValue)
                {
                    // Only items not marked deleted count. A list holding only deleted files fails
                    // a required check exactly like a null or empty list. When the field is not
                    // required, the list is not inspected.
                    if (!item.isDeleted())
                    {
                        itemsCount++;
                    }
                }
            }

            if (itemsCount == 0)
            {
                addRequirementError(validationInfoList, requirementErrorMessage);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Boolean.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateBoolean(NeonEntityElement entityElement, String propertyName, Boolean propertyValue,
                                                     String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // Boolean has no range, so only a missing value is checked. false counts as present.
        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Boolean.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateBooleanWithValue(NeonEntityElement entityElement, String propertyName, Boolean propertyValue,
                                                              String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem kolekcji.
     *
     * @param propertyName            nazwa właściwości
     * @param collection              kolekcja danych
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateCollection(NeonEntityElement entityElement, String propertyName, List<?> collection,
                                                        String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // A null list and an empty list both count as missing.
        if ((collection == null || collection.isEmpty()) && isFieldRequired)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            // The valid entry is built with a null value and checkValue false, so it never becomes
            // OkWithoutValue.
            addValidMessage(validationInfoList, null, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param referenceDate           data stojąca w relacji z wartością właściwości
     * @param direction               kierunek relacji w jakim musi stać data właściwości względem daty referencyjnej
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param formatErrorMessage      wiadomość błędu relacji z datą
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateDate(NeonEntityElement entityElement, String propertyName, Date propertyValue, Date referenceDate, boolean direction,
                                                  String requirementErrorMessage, String formatErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        // Only the reference relation is configured here. min and max come only from what
        // EntityFieldFormulaManager resolves for a null code value.
        return validateDate(entityElement, propertyName, propertyValue, requirementErrorMessage, isRequiredFromCode, null, null, null, null, null, referenceDate,
                direction, formatErrorMessage);
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param referenceDate            data stojąca w relacji z wartością właściwości
     * @param direction                kierunek relacji w jakim musi stać data właściwości względem daty referencyjnej
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param formatErrorMessage       wiadomość błędu relacji z datą
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateDate(NeonEntityElement entityElement, String propertyName, Date propertyValue, Date referenceDate, boolean direction,
                                                  String requirementErrorMessage, String formatErrorMessage, boolean isRequiredFromCode,
                                                  String minimumValueErrorMessage, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        // This is the same as above but adds custom range messages. They are used only if the
        // manager resolves a bound.
        return validateDate(entityElement, propertyName, propertyValue, requirementErrorMessage, isRequiredFromCode, null, minimumValueErrorMessage, null,
                maximumValueErrorMessage, rangeValueErrorMessage, referenceDate, direction, formatErrorMessage);
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateDate(NeonEntityElement entityElement, String propertyName, Date propertyValue, String requirementErrorMessage,
                                                  boolean isRequiredFromCode, Date minValueFromCode, String minimumValueErrorMessage, Date maxValueFromCode,
                                                  String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        // This is the range-only form. referenceDate, direction and formatErrorMessage are null,
        // so the main overload skips the reference check.
        return validateDate(entityElement, propertyName, propertyValue, requirementErrorMessage, isRequiredFromCode, minValueFromCode, minimumValueErrorMessage,
                maxValueFromCode, maximumValueErrorMessage, rangeValueErrorMessage, null, null, null);
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @param minValueFromCode        wartość minimalna
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode        wartość maksymalna
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage  wiadomość zawierająca informację o przedziale poprawnych wartości
     * @param referenceDate           data stojąca w relacji z wartością właściwości
     * @param direction               kierunek relacji w jakim musi stać data właściwości względem daty referencyjnej
     * @param formatErrorMessage      wiadomość błędu relacji z datą
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateDate(NeonEntityElement entityElement, String propertyName, Date propertyValue, String requirementErrorMessage,
                                                  boolean isRequiredFromCode, Date minValueFromCode, String minimumValueErrorMessage, Date maxValueFromCode, String maximumValueErrorMessage,
                                                  String rangeValueErrorMessage, Date referenceDate, Boolean direction, String formatErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Date minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Date.class);
        Date maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Date.class);

        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            // For a null value the bound is compared with itself, so a missing value never adds a
            // range error here. This overload compares with after and before, while the other date
            // validators use compareTo.
            if (minValue.after((propertyValue == null) ? minValue : propertyValue))
            {
                addMinDateValueError(validationInfoList, TimeDateFormat.Date, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.before((propertyValue == null) ? maxValue : propertyValue))
            {
                addMaxDateValueError(validationInfoList, TimeDateFormat.Date, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        // The reference check runs only when the value, referenceDate and direction are all
        // present. The range-only overload passes null for the last two and so skips it. This
        // check is independent of the range checks, so one value can collect several errors.
        if (propertyValue != null && referenceDate != null && direction != null)
        {
            if (!propertyValue.equals(referenceDate))
            {
                // Precedence groups this as (!direction && after) || (direction && before). With
                // direction false the value may not be later than referenceDate; with direction
                // true it may not be earlier. Equal dates were already let through by the equals
                // test above, so neither relation is strict.
                if (!direction && propertyValue.after(referenceDate) || direction && propertyValue.before(referenceDate))
                {
                    ValidationInfo info = new ValidationInfo();
                    info.setValidationType(ValidationType.Error);
                    info.setMessage(formatErrorMessage);
                    validationInfoList.add(info);
                }
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Date, sprawdzając różnicę między dniami.
     *
     * @param propertyName            nazwa właściwości
     * @param wrongValueErrorMessage  wiadomość błędu dla niepoprawnej wartości
     * @param propertyValue           wartość właściwości
     * @param validValue              wartość poprawna
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateDateDay(NeonEntityElement entityElement, String propertyName, String wrongValueErrorMessage, Date propertyValue,
                                                     Date validValue, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);

        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (propertyValue != null && validValue != null)
        {
            // The value is valid only when DateCalculator reports exactly one day between
            // propertyValue and validValue, in that argument order. Any other day count fails.
            long validDiff = DateCalculator.getDiffBetweenDates(propertyValue, validValue, DateCalculator.DiffType.Days);

            // The error is raised only for a required field. A field that is not required passes
            // whatever the difference. A required field with a null value or null validValue also
            // passes, because this method adds no requirement error.
            if (validDiff != 1 && isFieldRequired)
            {
                ValidationInfo info = new ValidationInfo();
                info.setValidationType(ValidationType.Error);
                info.setMessage(wrongValueErrorMessage);
                validationInfoList.add(info);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            // Passing true makes a null value report OkWithoutValue.
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem DateTime.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateDateTime(NeonEntityElement entityElement, String propertyName, Date propertyValue, String requirementErrorMessage,
                                                      boolean isRequiredFromCode, Date minValueFromCode, String minimumValueErrorMessage, Date maxValueFromCode,
                                                      String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Date minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Date.class);
        Date maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Date.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                // TimeDateFormat.TimeDate reaches the default branch of the helper switch, so the
                // bounds are printed with formatDateTime.
                addMinDateValueError(validationInfoList, TimeDateFormat.TimeDate, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxDateValueError(validationInfoList, TimeDateFormat.TimeDate, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem DateTime.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         wartość minimalna
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         wartość maksymalna
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateDateTimeWithValue(NeonEntityElement entityElement, String propertyName, Date propertyValue, String requirementErrorMessage,
                                                               boolean isRequiredFromCode, Date minValueFromCode, String minimumValueErrorMessage, Date maxValueFromCode,
                                                               String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Date minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Date.class);
        Date maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Date.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                addMinDateValueError(validationInfoList, TimeDateFormat.TimeDate, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxDateValueError(validationInfoList, TimeDateFormat.TimeDate, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param referenceDate            data stojąca w relacji z wartością właściwości
     * @param direction                kierunek relacji w jakim musi stać data właściwości względem daty referencyjnej
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param formatErrorMessage       wiadomość błędu relacji z datą
     * @param isRequiredFromCode       czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateDateWithValue(NeonEntityElement entityElement, String propertyName, Date propertyValue, Date referenceDate, boolean direction,
                                                           String requirementErrorMessage, String formatErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);

        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (propertyValue != null && referenceDate != null)
        {
            if (!propertyValue.equals(referenceDate))
            {
                // This uses the same relation as the range-aware validateDate. direction is a
                // primitive here, so only the value and referenceDate decide whether the check
                // runs.
                if (!direction && propertyValue.after(referenceDate) || direction && propertyValue.before(referenceDate))
                {
                    ValidationInfo info = new ValidationInfo();
                    info.setValidationType(ValidationType.Error);
                    info.setMessage(formatErrorMessage);
                    validationInfoList.add(info);
                }
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         wartość minimalna
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         wartość maksymalna
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateDateWithValue(NeonEntityElement entityElement, String propertyName, Date propertyValue, String requirementErrorMessage,
                                                           boolean isRequiredFromCode, Date minValueFromCode, String minimumValueErrorMessage, Date maxValueFromCode,
                                                           String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Date minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Date.class);
        Date maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Date.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                // Date-only fields print their bounds with formatDate.
                addMinDateValueError(validationInfoList, TimeDateFormat.Date, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxDateValueError(validationInfoList, TimeDateFormat.Date, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Decimal.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateDecimal(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue,
                                                     String requirementErrorMessage, boolean isRequiredFromCode, BigDecimal minValueFromCode, String minimumValueErrorMessage,
                                                     BigDecimal maxValueFromCode, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        BigDecimal minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, BigDecimal.class);
        BigDecimal maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, BigDecimal.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            // A null value is replaced by the bound itself, so compareTo yields 0 and the range
            // checks add nothing for a missing value. Only the requirement check above reports it.
            // Every ternary-guarded range check in this class follows this rule.
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Decimal.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateDecimalWithValue(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue,
                                                              String requirementErrorMessage, boolean isRequiredFromCode, BigDecimal minValueFromCode, String minimumValueErrorMessage,
                                                              BigDecimal maxValueFromCode, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        BigDecimal minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, BigDecimal.class);
        BigDecimal maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, BigDecimal.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String oraz czy wartość pasuje do schematu adresu e-mail.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param lengthErrorMessage      wiadomość błędu dla długości tekstu
     * @param properlyErrorMessage    wiadomość błędu formatu adresu e-mail
     * @param length                  maksymalna długość
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateEMail(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                   String requirementErrorMessage, String lengthErrorMessage, String properlyErrorMessage, int length,
                                                   boolean isRequiredFromCode) throws Exception
    {
        PropertyValidation result = validateText(entityElement, propertyName, propertyValue, requirementErrorMessage, lengthErrorMessage, length, isRequiredFromCode);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // When nothing failed, validateText ends with a single Ok entry. That entry is removed so
        // the format check below decides the outcome alone. If the format also passes, a valid
        // entry is recreated at the end. If validateText reported errors, its list is kept and the
        // format error is appended after them.
        if (validationInfoList.size() == 1 && validationInfoList.get(0).getValidationType() == ValidationType.Ok)
        {
            validationInfoList.remove(0);
        }

        // Empty text skips the pattern, so an optional empty field is not a format error.
        // Requiredness was already handled by validateText.
        if (propertyValue != null && !propertyValue.isEmpty())
        {
            // matches() must cover the whole value, so leading or trailing spaces fail.
            if (!EntityValidationHelper.EMAIL_PATTERN.matcher(propertyValue).matches())
            {
                ValidationInfo info = new ValidationInfo();
                info.setValidationType(ValidationType.Error);
                info.setMessage(properlyErrorMessage);
                validationInfoList.add(info);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            // The recreated entry uses checkValue false, so this validator reports a plain valid
            // entry even for a null value.
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    public static PropertyValidation validateEntityPropertyWithFieldFormulas(NeonEntityElement entityElement, String propertyName)
            throws Exception
    {
        PropertyValidation result = null;
        EntityFieldFormula formula = entityElement.getFormulaForField(propertyName);

        // This is equivalent to formula != null && (no value-transforming formula ||
        // isCheckValidation()). With no formula, or with a transforming formula that does not ask
        // for validation, null is returned.
        if (formula != null && (formula.getValueTransformedFormula() == null || (formula.getValueTransformedFormula() != null && formula.isCheckValidation())))
        {
            // The current value is read through the property's getter. Its return type becomes the
            // target class for resolving the formula bounds.
            Method getMethod = Binding.findGetMethod(entityElement, propertyName);
            Object propertyValue = getMethod.invoke(entityElement);

            result = validateFieldWithFormulas(entityElement, propertyName, propertyValue, getMethod.getReturnType());
        }

        return result;
    }

    private static PropertyValidation validateFieldWithFormulas(NeonEntityElement entityElement, String propertyName, Object propertyValue, Class<?> targetClass)
            throws Exception
    {
        PropertyValidation result = null;
        EntityFieldFormula fieldFormula = entityElement.getFormulaForField(propertyName);

        if (fieldFormula != null)
        {
            EntityFieldFormulaManager manager = EntityFieldFormulaManager.getInstance();

            // There are no code-level bounds or requirement here, so null and false are passed and
            // everything comes from the formulas.
            Object minValue = manager.getMinValue(entityElement, propertyName, null, targetClass);
            Object maxValue = manager.getMaxValue(entityElement, propertyName, null, targetClass);

            boolean isFieldRequired = manager.isFieldRequired(entityElement, propertyName, false);

            // A required value counts as missing when it is null or, for String values only,
            // empty. Whitespace is not trimmed.
            if (isFieldRequired && (propertyValue == null || (propertyValue instanceof String && ((String) propertyValue).isEmpty())))
            {
                // This uses PropertyValidation's own factory and a dictionary text that already
                // ends with a full stop.
                result = PropertyValidation.getErrorValidation(propertyName,
                        Dictionary.getInstance().translate("e48c3d74-94ae-4c40-9122-35c8131468d7", "Pole jest wymagane.", ContextType.UserMessage));
            }
            else if (propertyValue != null)
            {
                StringBuilder errorBuilder;

                if (minValue != null)
                {
                    Integer compareResult = EntityFieldFormulaManager.compareValues(propertyValue, minValue);

                    // compareValues may return null for values it cannot compare, and then no
                    // error is raised. -1 means the value lies below the minimum.
                    if (compareResult != null && compareResult.equals(-1))
                    {
                        errorBuilder = new StringBuilder();

                        errorBuilder.append(
                                Dictionary.getInstance().translate("f6cef05a-6fda-4063-9ed2-a76585181706", "Wartość nie może być mniejsza niż", ContextType.Error));
                        errorBuilder.append(' ');

                        // Date bounds are always shown with date and time, whatever the field's
                        // own format.
                        if (minValue instanceof Date)
                        {
                            String dateText = DateFormatter.getInstance().formatDateTime((Date) minValue);
                            errorBuilder.append(dateText);
                        }
                        else
                        {
                            errorBuilder.append(minValue);
                        }

                        result = PropertyValidation.getErrorValidation(propertyName, errorBuilder.toString());
                    }
                }

                // The maximum is checked only if the minimum passed, so at most one error comes
                // back.
                if (result == null && maxValue != null)
                {
                    Integer compareResult = EntityFieldFormulaManager.compareValues(propertyValue, maxValue);

                    if (compareResult != null && compareResult.equals(1))
                    {
                        errorBuilder = new StringBuilder();

                        errorBuilder.append(
                                Dictionary.getInstance().translate("52d4594a-3543-4f3e-983b-b092770bb881", "Wartość nie może być większa niż", ContextType.Error));
                        errorBuilder.append(' ');

                        if (maxValue instanceof Date)
                        {
                            String dateText = DateFormatter.getInstance().formatDateTime((Date) maxValue);
                            errorBuilder.append(dateText);
                        }
                        else
                        {
                            errorBuilder.append(maxValue);
                        }

                        result = PropertyValidation.getErrorValidation(propertyName, errorBuilder.toString());
                    }
                }
            }
        }

        // null means either no formula for the field or no failed check. Callers get no entry at
        // all in that case, not a valid one.
        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem int.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateId(NeonEntityElement entityElement, String propertyName, Integer propertyValue,
                                                String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // 0 counts as missing as well as null, so 0 cannot satisfy a required id. The null test
        // comes first, which keeps the unboxing in the comparison from seeing null.
        if ((propertyValue == null || propertyValue == 0) && isFieldRequired)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane kolekcji identyfikatorów.
     *
     * @param propertyName            nazwa właściwości
     * @param idCollection            kolekcja identyfikatorów
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateIdCollection(NeonEntityElement entityElement, String propertyName, List<Integer> idCollection,
                                                          String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if ((idCollection == null || idCollection.isEmpty()) && isFieldRequired)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, null, false);
        }

        return result;
    }

    /**
     * Waliduje dane kolekcji identyfikatorów
     *
     * @param propertyName            nazwa właściwości
     * @param idCollection            kolekcja identyfikatorów
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateIdCollectionWithValue(NeonEntityElement entityElement, String propertyName, List<Integer> idCollection,
                                                                   String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if ((idCollection == null || idCollection.isEmpty()) && isFieldRequired)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            ValidationInfo info = new ValidationInfo();
            // The entry is built inline instead of through addValidMessage, so an empty list, not
            // only null, is reported as OkWithoutValue.
            if (idCollection == null || idCollection.isEmpty())
            {
                info.setValidationType(ValidationType.OkWithoutValue);
            }
            validationInfoList.add(info);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem int.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateIdWithValue(NeonEntityElement entityElement, String propertyName, Integer propertyValue,
                                                         String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // The same rule applies as in validateId: null or 0 is missing when required.
        if ((propertyValue == null || propertyValue == 0) && isFieldRequired)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem int.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateInteger(NeonEntityElement entityElement, String propertyName, Integer propertyValue,
                                                     String requirementErrorMessage, boolean isRequiredFromCode, Integer minValueFromCode, String minimumValueErrorMessage,
                                                     Integer maxValueFromCode, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Integer minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Integer.class);
        Integer maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Integer.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Integer.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateIntegerWithValue(NeonEntityElement entityElement, String propertyName, Integer propertyValue,
                                                              String requirementErrorMessage, boolean isRequiredFromCode, Integer minValueFromCode, String minimumValueErrorMessage,
                                                              Integer maxValueFromCode, String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Integer minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Integer.class);
        Integer maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Integer.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                addMinNumberValueError(validationInfoList, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxNumberValueError(validationInfoList, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String oraz czy wartość jest liczbą.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param formatErrorMessage      wiadomość błędu formatu wartości String
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateNumber(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                    String requirementErrorMessage, String formatErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && (propertyValue == null || propertyValue.isEmpty()))
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        // Parsing runs even when the requirement check already failed. Integer.parseInt throws
        // NumberFormatException for null and for "", so a missing value also gets the format
        // error. A required empty field therefore gets two entries. Only plain int text passes:
        // "42" and "-7" pass, while "4.2", " 42" and "2147483648" fail.
        try
        {
            Integer.parseInt(propertyValue);
        }
        catch (NumberFormatException exc)
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(formatErrorMessage);

            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje wartość.
     *
     * @param propertyName        Nazwa właściwości.
     * @param propertyValue       Wartość właściwości.
     * @param minValueFromCode    Minimalna wartość wyrażona jako kod.
     * @param maxValueFromCode    Maksymalna wartość wyrażona jako kod.
     * @param formatErrorMessage  Wiadomość błędu formatu wartości.
     * @param isRequired          Czy pole jest wymagane.
     * @return                    Obiekt reprezentujący przeprowadzoną walidację.
     * @throws Exception
     */
    public static PropertyValidation validateNumberValue(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue, BigDecimal minValueFromCode, BigDecimal maxValueFromCode, String formatErrorMessage, boolean isRequired)
            throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequired);
        BigDecimal minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, BigDecimal.class);
        BigDecimal maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, BigDecimal.class);

        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // The requirement error always uses the dictionary text; this overload takes no custom
        // message for it.
        if (isFieldRequired && (propertyValue == null))
            addRequirementError(validationInfoList, null);

        // Both bounds report the same formatErrorMessage, so the text does not tell a low value
        // from a high one.
        if ((minValue != null) && (propertyValue != null) && (minValue.compareTo(propertyValue) == 1))
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(formatErrorMessage);
            validationInfoList.add(info);
        }

        if ((maxValue != null) && (propertyValue != null) && (maxValue.compareTo(propertyValue) == -1))
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(formatErrorMessage);
            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
            addValidMessage(validationInfoList, propertyValue, false);

        return result;
    }

    /**
     * Waliduje wartość. W przypadku, gdy nie posiada wartości przypisuje obiektowi walidacji typ OkWithoutValue.
     *
     * @param propertyName        Nazwa właściwości.
     * @param propertyValue       Wartość właściwości.
     * @param minValueFromCode    Minimalna wartość wyrażona jako kod.
     * @param maxValueFromCode    Maksymalna wartość wyrażona jako kod.
     * @param formatErrorMessage  Wiadomość błędu formatu wartości.
     * @return                    Obiekt reprezentujący przeprowadzoną walidację.
     * @throws Exception
     */
    public static PropertyValidation validateNumberValueWithValue(NeonEntityElement entityElement, String propertyName, BigDecimal propertyValue, BigDecimal minValueFromCode, BigDecimal maxValueFromCode, String formatErrorMessage)
            throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        // The code-level requirement is false, so the field is required only if its formulas make
        // it so.
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, false);
        BigDecimal minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, BigDecimal.class);
        BigDecimal maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, BigDecimal.class);

        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && (propertyValue == null))
            addRequirementError(validationInfoList, null);

        if ((minValue != null) && (propertyValue != null) && (minValue.compareTo(propertyValue) == 1))
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(formatErrorMessage);
            validationInfoList.add(info);
        }

        if ((maxValue != null) && (propertyValue != null) && (maxValue.compareTo(propertyValue) == -1))
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(formatErrorMessage);
            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
            addValidMessage(validationInfoList, propertyValue, true);

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String oraz czy wartość jest liczbą.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param formatErrorMessage      wiadomość błędu formatu wartości String
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateNumberWithValue(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                             String requirementErrorMessage, String formatErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && (propertyValue == null || propertyValue.isEmpty()))
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        // Parsing follows the same rule as validateNumber. Null, empty, decimal, padded or
        // out-of-range text all produce the format error.
        try
        {
            Integer.parseInt(propertyValue);
        }
        catch (NumberFormatException exc)
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(formatErrorMessage);

            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateText(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                  String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // Only null and "" count as missing. A value made of spaces satisfies the requirement.
        if (isFieldRequired && (propertyValue == null || propertyValue.isEmpty()))
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param lengthErrorMessage      wiadomość błędu dla przekroczonej długości pola
     * @param length                  długość pola
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateText(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                  String requirementErrorMessage, String lengthErrorMessage, int length, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // Only null and "" count as missing. A value made of spaces satisfies the requirement.
        if (isFieldRequired && (propertyValue == null || propertyValue.isEmpty()))
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        // Length is String.length(), counted in UTF-16 units. A value exactly at the limit passes,
        // so with a length of 50, 50 characters pass and 51 fail.
        if (propertyValue != null && propertyValue.length() > length)
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);

            StringBuilder messageBuilder = new StringBuilder();

            if (lengthErrorMessage != null)
            {
                messageBuilder.append(lengthErrorMessage);
            }
            else
            {
                messageBuilder.append(Dictionary.getInstance().translate("3965dc25-bf15-48db-8e9c-fb95c7423ace", "Pole jest za długie", ContextType.Error));
            }

            // The message is the base text, a space, the limit and a fixed Polish suffix that is
            // not translated. With a length of 50 the default reads "Pole jest za długie 50
            // znaki/ów".
            messageBuilder.append(" ");
            messageBuilder.append(length);
            messageBuilder.append(" znaki/ów");

            info.setMessage(messageBuilder.toString());

            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateTextWithValue(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                           String requirementErrorMessage, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && (propertyValue == null || propertyValue.isEmpty()))
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param lengthErrorMessage      wiadomość błędu dla przekroczonej długości pola
     * @param length                  długość pola
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiekt reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateTextWithValue(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                           String requirementErrorMessage, String lengthErrorMessage, int length, boolean isRequiredFromCode) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && (propertyValue == null || propertyValue.isEmpty()))
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        // This is the same length rule as validateText: String.length() above the limit is an
        // error.
        if (propertyValue != null && propertyValue.length() > length)
        {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);

            StringBuilder messageBuilder = new StringBuilder();

            if (lengthErrorMessage != null)
            {
                messageBuilder.append(lengthErrorMessage);
            }
            else
            {
                messageBuilder.append(Dictionary.getInstance().translate("3965dc25-bf15-48db-8e9c-fb95c7423ace", "Pole jest za długie", ContextType.Error));
            }

            // The suffix is the same fixed, untranslated text as in validateText.
            messageBuilder.append(" ");
            messageBuilder.append(length);
            messageBuilder.append(" znaki/ów");

            info.setMessage(messageBuilder.toString());

            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateTime(NeonEntityElement entityElement, String propertyName, Date propertyValue, String requirementErrorMessage,
                                                  boolean isRequiredFromCode, Date minValueFromCode, String minimumValueErrorMessage, Date maxValueFromCode,
                                                  String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Date minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Date.class);
        Date maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Date.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                // Time fields print their bounds with formatTime in the error text.
                addMinDateValueError(validationInfoList, TimeDateFormat.Time, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxDateValueError(validationInfoList, TimeDateFormat.Time, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem Date.
     *
     * @param propertyName             nazwa właściwości
     * @param propertyValue            wartość właściwości
     * @param requirementErrorMessage  wiadomość błędu pola wymaganego
     * @param isRequiredFromCode       czy pole jest wymagane
     * @param minValueFromCode         minimalna wartość
     * @param minimumValueErrorMessage wiadomość dla błędu minimalnej wartości
     * @param maxValueFromCode         maksymalna wartość
     * @param maximumValueErrorMessage wiadomość dla błędu maksymalnej wartości
     * @param rangeValueErrorMessage   wiadomość zawierająca informację o przedziale poprawnych wartości
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateTimeWithValue(NeonEntityElement entityElement, String propertyName, Date propertyValue, String requirementErrorMessage,
                                                           boolean isRequiredFromCode, Date minValueFromCode, String minimumValueErrorMessage, Date maxValueFromCode,
                                                           String maximumValueErrorMessage, String rangeValueErrorMessage) throws Exception
    {
        EntityFieldFormulaManager formulaManager = EntityFieldFormulaManager.getInstance();
        boolean isFieldRequired = formulaManager.isFieldRequired(entityElement, propertyName, isRequiredFromCode);
        Date minValue = formulaManager.getMinValue(entityElement, propertyName, minValueFromCode, Date.class);
        Date maxValue = formulaManager.getMaxValue(entityElement, propertyName, maxValueFromCode, Date.class);
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(propertyName);
        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (isFieldRequired && propertyValue == null)
        {
            addRequirementError(validationInfoList, requirementErrorMessage);
        }

        if (minValue != null)
        {
            if (minValue.compareTo((propertyValue == null) ? minValue : propertyValue) == 1)
            {
                addMinDateValueError(validationInfoList, TimeDateFormat.Time, minimumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (maxValue != null)
        {
            if (maxValue.compareTo((propertyValue == null) ? maxValue : propertyValue) == -1)
            {
                addMaxDateValueError(validationInfoList, TimeDateFormat.Time, maximumValueErrorMessage, rangeValueErrorMessage, minValue, maxValue);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, true);
        }

        return result;
    }

    /**
     * Waliduje dane właściwości będącej typem String oraz czy wartość pasuje do schematu adresu URL.
     *
     * @param propertyName            nazwa właściwości
     * @param propertyValue           wartość właściwości
     * @param requirementErrorMessage wiadomość błędu pola wymaganego
     * @param lengthErrorMessage      wiadomość błędu dla długości tekstu
     * @param properlyErrorMessage    wiadomość błędu formatu adresu URL
     * @param length                  maksymalna długość
     * @param isRequiredFromCode      czy pole jest wymagane
     * @return obiektu reprezentujący przprowadzoną walidację
     * @throws Exception
     */
    public static PropertyValidation validateWebAddress(NeonEntityElement entityElement, String propertyName, String propertyValue,
                                                        String requirementErrorMessage, String lengthErrorMessage, String properlyErrorMessage, int length, boolean isRequiredFromCode)
            throws Exception
    {
        PropertyValidation result = validateText(entityElement, propertyName, propertyValue, requirementErrorMessage, lengthErrorMessage, length, isRequiredFromCode);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        // This follows the same flow as validateEMail. The single Ok entry from validateText is
        // dropped and recreated at the end only if no error was added.
        if (validationInfoList.size() == 1 && validationInfoList.get(0).getValidationType() == ValidationType.Ok)
        {
            validationInfoList.remove(0);
        }

        // Empty text skips the pattern. String.matches compiles the expression anew on every call.
        if (propertyValue != null && !propertyValue.isEmpty())
        {
            // opcjonalny protokół, host lub adres IP, opcjonalny port i ścieżka
            if (!propertyValue.matches("^(((https?|ftp)\\:\\/\\/)?((\\[?(\\d{1,3}\\.){3}\\d{1,3}\\]?)|" +
                    "(([-a-zA-Z0-9]+\\.)+[a-zA-Z]{2,4}))(\\:\\d+)?(/[-a-zA-Z0-9._?,'+&amp;%$#=~\\\\]+)*/?)$"))
            {
                ValidationInfo info = new ValidationInfo();
                info.setValidationType(ValidationType.Error);
                info.setMessage(properlyErrorMessage);

                validationInfoList.add(info);
            }
        }

        if (result.getValidationInfoCollection().isEmpty())
        {
            addValidMessage(validationInfoList, propertyValue, false);
        }

        return result;
    }

    /**
     * Waliduje obiekt używając wskazanego algorytmu.
     *
     * @param propertyName          Nazwa właściwości wartości walidowanej.
     * @param validationAlgorithmId Identyfikator algorytmu używanego do walidacji.
     * @param value                 Wartość używana przez algorytm do walidacji.
     * @param contextEntity         Encja ustawiana jako właściciel algorytmu na czas walidacji.
     * @return                      Wynik walidacji; w przypadku błędu z wiadomością algorytmu.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static PropertyValidation validateWithAlgorithm(String propertyName, int validationAlgorithmId, Object value, EntityElement contextEntity)
            throws Exception
    {
        Algorithm algorithm = AlgorithmManager.getInstance().getValidationAlgorithm(validationAlgorithmId);
        // The context entity is attached only around evaluate and detached on the normal path
        // right after, so the algorithm does not keep it once this call returns.
        algorithm.setOwnerEntity(contextEntity);
        // evaluate must return a non-null Boolean, because the result is unboxed in the test
        // below.
        Boolean algorithmResult = (Boolean) algorithm.evaluate(value);
        algorithm.setOwnerEntity(null);

        PropertyValidation result;

        if (algorithmResult)
            result = EntityValidationHelper.getCorrectValidation(propertyName);
        else
        {
            // On failure the message comes from the algorithm itself. It is read after the owner
            // entity was cleared.
            String message = algorithm.getMessage();
            result = EntityValidationHelper.getErrorValidation(propertyName, message);
        }

        return result;
    }

    public static PropertyValidation validateWithRuleSet(String propertyName, Integer validationRuleSetId, String value) throws Exception
    {
        PropertyValidation result = null;
        List<ValidationRule> validationRules = ValidationRuleManager.getInstance().getValidationRules(validationRuleSetId);
        boolean ruleResult = true;
        ValidationRule validationRule = null;

        // A null or empty rule set passes. Rules run in list order, and the first rule whose
        // regular expression check fails stops the loop.
        if (validationRules != null && validationRules.isEmpty() == false)
        {
            for (ValidationRule validationExpression : validationRules)
            {
                ruleResult = validationExpression.checkRegularExpression(value);

                if (ruleResult == false)
                {
                    validationRule = validationExpression;

                    break;
                }
            }
        }

        if (ruleResult)
        {
            result = EntityValidationHelper.getCorrectValidation(propertyName);
        }
        else
        {
            // ruleResult turns false only together with validationRule being set, so this branch
            // runs whenever a rule failed. The method never returns null.
            if (validationRule != null)
            {
                String errorMessage = validationRule.getMessage();
                result = EntityValidationHelper.getErrorValidation(propertyName, errorMessage);
            }
        }

        return result;
    }
}
