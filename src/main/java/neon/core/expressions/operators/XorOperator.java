/*
 * Computes a logical exclusive or of two numeric operands, treating any non-zero value as true and
 * returning BigDecimal 1 or 0. The first operand is checked first, and when its value is null the
 * second operand is never evaluated and the result is null. A null second value also gives null. A
 * non-null, non-numeric value on either side goes to throwInvalidOperandTypeForOperator.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class XorOperator extends BaseExpressionOperator {
    public XorOperator() {
        super(ExpressionOperatorType.Xor);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateXorOperator());

        return result;
    }

    private Object evaluateXorOperator()
            throws Exception {
        ExpressionOperand operand1 = getOperandValue(0);

        Object operationResult = null;
        // Holds the truth value of the first operand for the exclusive-or test below.
        boolean isBoolAnd = false;
        boolean isFirstValueNull = false;

        if (isOperandsNumeric(operand1) == true) {
            BigDecimal value = (BigDecimal) operand1.getValue();
            if (value != null) {
                // compareTo ignores scale, so 0.00 counts as false and -1 counts as true.
                isBoolAnd = (value.compareTo(BigDecimal.ZERO) != 0);
            } else {
                isFirstValueNull = true;
            }
        } else {
            Object value = operand1.getValue();
            if (value == null) {
                isFirstValueNull = true;
            } else {
                throwInvalidOperandTypeForOperator();
            }
        }

        if (isFirstValueNull) {
            operationResult = null;
        } else {
            ExpressionOperand operand2 = getOperandValue(1);

            if (isOperandsNumeric(operand2) == true) {
                BigDecimal value = (BigDecimal) operand2.getValue();
                if (value != null) {
                    boolean isSecondValue = (value.compareTo(BigDecimal.ZERO) != 0);
                    // Exactly one non-zero side gives 1: 5 with 0 gives 1, while 5 with 2 or 0
                    // with 0 gives 0.
                    if (isBoolAnd ^ isSecondValue) {
                        operationResult = BigDecimal.ONE;
                    } else {
                        operationResult = BigDecimal.ZERO;
                    }
                } else {
                    operationResult = null;
                }
            } else {
                Object value = operand2.getValue();
                if (value == null) {
                    operationResult = null;
                } else {
                    throwInvalidOperandTypeForOperator();
                }
            }
        }

        return operationResult;
    }
}
