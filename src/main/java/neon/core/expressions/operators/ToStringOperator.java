/*
 * Converts its single operand to text by passing it to ExpressionValueFormatter.getStringValue
 * with a null format, and returns the resulting string as the operator's value. The operand is
 * evaluated through getOperandValue before formatting, so it may itself be any expression.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.ExpressionValueFormatter;

public class ToStringOperator extends BaseExpressionOperator {

    public ToStringOperator() {
        super(ExpressionOperatorType.ToString);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateToStringOperator());

        return result;
    }

    private Object calculateToStringOperator()
            throws Exception {

        String operationResult;

        ExpressionOperand operand = getOperandValue(0);

        operationResult = ExpressionValueFormatter.getStringValue(operand, null);

        return operationResult;
    }
}
