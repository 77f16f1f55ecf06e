/*
 * Returns the text form of its single operand, obtained through getValueAsString, converted to
 * upper case.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class UpperOperator extends BaseExpressionOperator {

    public UpperOperator() {
        super(ExpressionOperatorType.Upper);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateUpperOperator());

        return result;
    }

    private Object calculateUpperOperator()
            throws Exception {

        String operationResult;
        IExpressionElement element = getOperandValue(0);

        ExpressionOperand operand1 = element.getElementValue();

        String value = operand1.getValueAsString();
        // toUpperCase without a Locale follows the device's default locale, so the same input can
        // map differently under different locale settings, as with the Turkish dotted and dotless
        // i.
        operationResult = value.toUpperCase();

        return operationResult;
    }

}
