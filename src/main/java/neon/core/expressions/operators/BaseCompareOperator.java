/*
 * Gives comparison operators a shared evaluation. Both operands are compared with
 * ExpressionOperand.compareTo, and each subclass maps that int to its BigDecimal result through
 * getOperationResult. If either value is null, the result is null and the subclass is not called.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public abstract class BaseCompareOperator extends BaseExpressionOperator {
    public BaseCompareOperator(ExpressionOperatorType operatorType) {
        super(operatorType);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateCompareOperator());

        return result;
    }

    private Object evaluateCompareOperator() throws Exception {
        final ExpressionOperand operand1 = getOperandValue(0);
        final ExpressionOperand operand2 = getOperandValue(1);
        final BigDecimal operationResult;

        if ((operand1.getValue() != null) && (operand2.getValue() != null)) {
            final int comparingResult = operand1.compareTo(operand2);
            operationResult = getOperationResult(comparingResult);
        } else {
            operationResult = null;
        }

        return operationResult;
    }

    /**
     * Receives the value of operand1.compareTo(operand2); within this class it is called only
     * after both values were checked non-null.
     */
    protected abstract BigDecimal getOperationResult(int comparingResult);
}
