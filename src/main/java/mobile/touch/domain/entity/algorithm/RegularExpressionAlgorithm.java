/*
 * Checks that a value, turned into text when it is not a String, fully matches a configured
 * regular expression, and returns a Boolean; null values pass. loadParameters stores the
 * expression text, and getPattern compiles it on the first evaluation and reuses it afterwards.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

public class RegularExpressionAlgorithm extends Algorithm
{
    private static final int ExpressionAttribute = -108;

    private String _expression;
    private Pattern _pattern;

    public RegularExpressionAlgorithm(int algorithmId, AlgorithmDefinition definition, String data, AttributeValueType resultValueType)
    {
        super(algorithmId, definition, data, resultValueType);
    }

    @Override
    public Object evaluate(Object evaluatedValue) throws LibraryException
    {
        Boolean operationResult;
        try
        {
            // A null value is accepted without consulting the expression.
            if(evaluatedValue != null)
            {
                Matcher matcher;
                String value;
                if(evaluatedValue instanceof String)
                {
                    value = (String)evaluatedValue;
                }
                else
                {
                    // Non-string values are converted by ValueFormatter before matching.
                    value = ValueFormatter.getStringValue(evaluatedValue, null);
                }
                matcher = getPattern().matcher(value);
                // matches() requires the whole text to match, not just a substring of it.
                operationResult = matcher.matches();
            }
            else
            {
                operationResult = true;
            }
        }
        catch (Exception exception)
        {
            // Any failure, including compiling a missing or invalid expression, surfaces as a
            // translated LibraryException.
            throw new LibraryException(Dictionary.getInstance().translate("f9007da5-acd2-4393-9a12-0014fd18693c", "Błąd podczas wykonywania algorytmu!", ContextType.Error));
        }

        return operationResult;
    }

    @Override
    protected void loadParameters() throws Exception
    {
        AttributeValue expressionValue = getParameter(ExpressionAttribute);
        if (expressionValue != null)
        {
            // Cast to String, so a non-text parameter value makes loadParameters throw.
            _expression = (String)expressionValue.getValue();
        }
    }

    /**
     * Compiles on first use and caches the Pattern; a later change to _expression does not
     * recompile it.
     */
    private Pattern getPattern()
    {
        if (_pattern == null)
        {
            _pattern = Pattern.compile(_expression);
        }
        return _pattern;
    }

}
