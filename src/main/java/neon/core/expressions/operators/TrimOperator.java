/*
 * Returns the text form of its single operand, obtained through getValueAsString, with leading and
 * trailing whitespace removed.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class TrimOperator extends BaseExpressionOperator {
    public TrimOperator() {
        super(ExpressionOperatorType.Trim);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateTrimOperator());

        return result;
    }

    private Object calculateTrimOperator()
            throws Exception {

        String operationResult;
        IExpressionElement element = getOperandValue(0);

        ExpressionOperand operand1 = element.getElementValue();

        String value = operand1.getValueAsString();
        // String.trim strips characters up to and including the space from both ends only, so " a
        // b " becomes "a b" and the inner space stays.
        operationResult = value.trim();

        return operationResult;
    }

}
