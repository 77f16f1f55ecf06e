/*
 * Checks a 10-digit number, written plain or with dashes in 3-2-2-3 or 3-3-2-2 groups, and returns
 * a Boolean. evaluate first checks the fixed format, then an optional extra regular expression
 * loaded by loadParameters, and last a weighted checksum of the digits; each step runs only if the
 * one before passed.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

public class NipAlgorithm extends Algorithm
{
    /**
     * Public so that RegonAlgorithm reads its extra expression from the same parameter id.
     */
    public static final int ValidationRegularExpressionAttributeId = -330;
    /**
     * The anchors make find() match the whole string; the single static matcher is reset with each
     * value.
     */
    private static final Matcher ValidValueMatcher = Pattern
            .compile("^(([0-9]{3}-[0-9]{2}-[0-9]{2}-[0-9]{3})|([0-9]{3}-[0-9]{3}-[0-9]{2}-[0-9]{2})|([0-9]{10})){1}$")
            .matcher("");

    private static final int[] Weights = {6, 5, 7, 2, 3, 4, 5, 6, 7};

    /**
     * Null unless a parameter supplies an extra expression; it is applied with find(), so an
     * unanchored expression may match only part of the value.
     */
    private Matcher _validationRegularExpression;

    public NipAlgorithm(int algorithmId, AlgorithmDefinition definition, String data, AttributeValueType returnValueType)
    {
        super(algorithmId, definition, data, returnValueType);
    }

    @Override
    public Object evaluate(Object evaluatedValue) throws LibraryException
    {
        Boolean result = false;
        if (evaluatedValue instanceof String)
        {
            String value = (String) evaluatedValue;
            result = ValidValueMatcher.reset(value).find();
            if (result && _validationRegularExpression != null)
            {
                result = _validationRegularExpression.reset(value).find();
            }
            if (result)
            {
                result = validateCheckSum(value);
            }
        }
        return result;
    }

    @Override
    protected void loadParameters() throws LibraryException
    {
        try
        {
            AttributeValue validationRegularExpressionAttribute = getParameter(ValidationRegularExpressionAttributeId);
            if (validationRegularExpressionAttribute != null && validationRegularExpressionAttribute.getValue() != null)
            {
                String regularExpression = validationRegularExpressionAttribute.getValueAsString();
                _validationRegularExpression = Pattern.compile(regularExpression).matcher("");
            }
        }
        catch (Exception ex)
        {
            // A parameter that fails to load or compile is passed to ExceptionHandler and leaves
            // the extra check off.
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Multiplies the first nine digits by their weights, sums them, and compares the sum modulo 11
     * with the tenth digit. Example 111-111-11-11: the weights sum to 45, and 45 % 11 = 1 equals
     * the last digit, so it is valid. A remainder of 10 never equals a digit, so such numbers
     * fail.
     */
    private Boolean validateCheckSum(String value)
    {
        Boolean result = false;
        value = value.replace("-", "");
        int valueLength = value.length();
        int checkSumIndex = valueLength - 1;
        // The format check leaves 10 digits here, so checkSumIndex is 9 and matches the nine
        // weights.
        if(checkSumIndex <= Weights.length)
        {
            int checkSum = 0;
            for(int i = 0; i < checkSumIndex; i++)
            {
                int valueElement = Character.getNumericValue(value.charAt(i));
                int weightsElement = Weights[i];

                checkSum += weightsElement * valueElement;
            }

            int controlSum = Character.getNumericValue(value.charAt(checkSumIndex));
            result = checkSum % 11 == controlSum;
        }

        return result;
    }
}
