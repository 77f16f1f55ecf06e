/*
 * Logical OR over two numeric operands, with a null value treated as unknown. The first operand
 * decides alone when it is non-zero; otherwise the second is fetched and combined with it. A
 * non-null value that is not numeric raises the invalid-type error.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class OrOperator extends BaseExpressionOperator {

    public OrOperator() {
        super(ExpressionOperatorType.Or);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateOrOperator());
        return result;
    }

    private Object evaluateOrOperator()
            throws Exception {
        ExpressionOperand operand_1 = getOperandValue(0);

        Object operationResult = null;

        // resultAsBool holds the first operand's truth and isFirstValueNull marks it as unknown;
        // together they choose the outcome once the second operand is read.
        boolean resultAsBool = false;
        boolean isFirstValueNull = false;
        if (isOperandsNumeric(operand_1)) {
            BigDecimal value = (BigDecimal) operand_1.getValue();
            if (value != null) {
                if (value.compareTo(BigDecimal.ZERO) != 0)
                    resultAsBool = true;
                else
                    resultAsBool = false;
            } else
                isFirstValueNull = true;
        } else {
            Object value = operand_1.getValue();
            if (value == null)
                isFirstValueNull = true;
            else
                throwInvalidOperandTypeForOperator();
        }
        // A true first operand skips this block, so getOperandValue(1) is never called here and
        // the second operand's type is never checked.
        if (isFirstValueNull || !resultAsBool) {
            ExpressionOperand operand_2 = getOperandValue(1);
            if (isOperandsNumeric(operand_2)) {
                BigDecimal value = (BigDecimal) operand_2.getValue();
                if (value != null) {
                    boolean resultAsBool2;
                    if (value.compareTo(BigDecimal.ZERO) != 0)
                        resultAsBool2 = true;
                    else
                        resultAsBool2 = false;

                    // A non-zero second operand wins whatever the first was: null OR 3 gives 1,
                    // while 0 OR 0 gives 0.
                    operationResult = resultAsBool2 ? BigDecimal.ONE : BigDecimal.ZERO;
                } else if (isFirstValueNull) {
                    operationResult = null;
                } else {
                    operationResult = BigDecimal.ZERO;
                }
            } else {
                Object value = operand_2.getValue();
                if (value == null) {
                    if (isFirstValueNull) {
                        operationResult = null;
                    } else {
                        operationResult = BigDecimal.ZERO;
                    }
                } else
                    throwInvalidOperandTypeForOperator();
            }
        } else
            operationResult = BigDecimal.ONE;
        return operationResult;
    }
}
