/*
 * Checks a 9- or 14-digit number and returns a Boolean. evaluate first checks the digit-only
 * format, then an optional extra regular expression stored under the same parameter id as
 * NipAlgorithm. Last it checks a weighted checksum modulo 11 against the final digit.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

public class RegonAlgorithm extends Algorithm
{
    private static final int[] NormalWeights = {8, 9, 2, 3, 4, 5, 6, 7};
    /**
     * A 14-digit value uses the 13 long weights; any other length, here only 9, uses the 8 normal
     * weights.
     */
    private static final int LongLength = 14;
    private static final int[] LongWeights = {2, 4, 8, 5, 0, 9, 7, 3, 6, 1, 2, 4, 8};

    private static final Matcher ValidValueMatcher = Pattern
            .compile("^(([0-9]{9})|([0-9]{14})){1}$")
            .matcher("");

    /**
     * Applied with find(), so an unanchored extra expression can match just part of the value.
     */
    private Matcher _validationRegularExpression;

    public RegonAlgorithm(int algorithmId, AlgorithmDefinition definition, String data, AttributeValueType returnValueType)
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
            AttributeValue validationRegularExpressionAttribute = getParameter(NipAlgorithm.ValidationRegularExpressionAttributeId);
            if (validationRegularExpressionAttribute != null && validationRegularExpressionAttribute.getValue() != null)
            {
                String regularExpression = validationRegularExpressionAttribute.getValueAsString();
                _validationRegularExpression = Pattern.compile(regularExpression).matcher("");
            }
        }
        catch (Exception ex)
        {
            // Load or compile failures go to ExceptionHandler and leave the extra check off.
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Weights every digit but the last, takes the sum modulo 11 and turns 10 into 0 before
     * comparing with the last digit. Example 111111111: the normal weights sum to 44, and 44 % 11
     * = 0 differs from the final 1, so it fails, while 111111110 passes.
     */
    private Boolean validateCheckSum(String value)
    {
        int checkSumIndex = value.length() - 1;
        int[] weights;
        int controlSum;
        int checkSum = 0;
        if (checkSumIndex + 1 == LongLength)
        {
            weights = LongWeights;
        }
        else
        {
            weights = NormalWeights;
        }

        // Relies on the format check: the loop reads checkSumIndex weights, 8 or 13, matching the
        // chosen array's length.
        for (int i = 0; i < checkSumIndex; i++)
        {
            int valueElement = Character.getNumericValue(value.charAt(i));
            int weightsElement = weights[i];

            checkSum += weightsElement * valueElement;
        }

        checkSum = checkSum % 11;
        if (checkSum == 10)
            checkSum = 0;

        controlSum = Character.getNumericValue(value.charAt(checkSumIndex));

        return checkSum == controlSum;
    }
}
