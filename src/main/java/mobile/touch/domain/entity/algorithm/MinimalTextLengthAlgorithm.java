/*
 * Checks that a string value has at least a configured number of characters and returns a Boolean;
 * loadParameters reads the minimum once, and every evaluate call then uses it.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

public class MinimalTextLengthAlgorithm extends Algorithm
{
    /**
     * Parameter id under which the minimum character count is stored.
     */
    private static final int DaysCountAttribute = -119;

    /**
     * Stays 0 when the parameter is absent, and then every string passes.
     */
    private int _minCharactersCount;

    public MinimalTextLengthAlgorithm(int algorithmId, AlgorithmDefinition definition, String data, AttributeValueType returnValueType)
    {
        super(algorithmId, definition, data, returnValueType);
    }

    @Override
    public Object evaluate(Object evaluatedValue) throws LibraryException
    {
        Boolean operationResult = false;
        try
        {
            // Non-string input, including null, gives false.
            if (evaluatedValue instanceof String)
            {
                String textValue = (String) evaluatedValue;
                operationResult = (textValue != null) && (textValue.length() >= _minCharactersCount);
            }

            return operationResult;
        }
        catch (Exception exception)
        {
            // Any exception raised during the check is reported as a translated LibraryException,
            // without the original exception attached.
            throw new LibraryException(Dictionary.getInstance().translate("df3213dd-bddd-4576-a320-3bb5719fb215", "Błąd podczas wykonywania algorytmu!", ContextType.Error));
        }
    }

    @Override
    protected void loadParameters() throws Exception
    {
        AttributeValue minCharactersCount = getParameter(DaysCountAttribute);
        if (minCharactersCount != null)
        {
            // The value is unboxed through an Integer cast, so a non-integer parameter value makes
            // loadParameters throw ClassCastException.
            _minCharactersCount = (int)minCharactersCount.getValue();
        }
    }
}
