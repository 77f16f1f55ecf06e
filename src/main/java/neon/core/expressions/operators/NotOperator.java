/*
 * Logical negation of one numeric operand, returning 1 for zero and 0 for any other number.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class NotOperator extends BaseExpressionOperator {

    public NotOperator() {
        super(ExpressionOperatorType.Not);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateNotOperator());
        return result;
    }

    private Object calculateNotOperator()
            throws Exception {
        Object operationResult = null;
        ExpressionOperand operand = getOperandValue(0);
        // When the operand is numeric but its value is null, the value counts as false, so the
        // result is 1; a null operand that is not numeric yields null instead.
        if (isOperandsNumeric(operand)) {
            BigDecimal value = (BigDecimal) operand.getValue();
            boolean resultAsBool = true;
            if ((value == null) || (value.compareTo(BigDecimal.ZERO) == 0))
                resultAsBool = false;

            // Example: 0 leaves resultAsBool false and gives 1; 2.5 sets it true and gives 0.
            operationResult = !resultAsBool ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (operand.getValue() == null)
            operationResult = null;
        else
            throwInvalidOperandTypeForOperator();
        return operationResult;
    }
}
