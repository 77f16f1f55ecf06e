/*
 * Evaluates a logical AND over two operands, where a non-zero number counts as true, zero as false
 * and null as unknown. The result is BigDecimal ONE, ZERO or null. When the first operand is a
 * non-null zero, the result is ZERO and the second operand is never fetched or evaluated. Any
 * non-null operand that isOperandsNumeric rejects goes to throwInvalidOperandTypeForOperator.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class AndOperator extends BaseExpressionOperator {

    public AndOperator() {
        super(ExpressionOperatorType.And);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        final ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateAndOperator());

        return result;
    }

    private Object evaluateAndOperator() throws Exception {
        final ExpressionOperand operand1 = getOperandValue(0);

        Object operationResult = null;

        boolean value1;
        boolean isFirstValueNull = false;

        if (isOperandsNumeric(operand1)) {
            final BigDecimal value = (BigDecimal) operand1.getValue();
            if (value != null) {
                value1 = value.compareTo(BigDecimal.ZERO) != 0;
            }
            else {
                isFirstValueNull = true;
                value1 = false;
            }
        }
        else {
            final Object value = operand1.getValue();
            if (value == null) {
                isFirstValueNull = true;
                value1 = false;
            }
            else {
                throwInvalidOperandTypeForOperator();
                value1 = false;
            }
        }

        // Past this check the first operand is either null or true. Unknown AND false gives ZERO,
        // while unknown AND true, unknown AND unknown and true AND unknown all give null. For
        // example, null and 0 give ZERO, and null and 5 give null.
        if (!isFirstValueNull && !value1) {
            operationResult = BigDecimal.ZERO;
        } else {
            boolean value2;

            // The second operand is fetched only here, after the first one has not settled the
            // result.
            final ExpressionOperand operand2 = getOperandValue(1);

            if (isOperandsNumeric(operand2)) {
                final BigDecimal value = (BigDecimal) operand2.getValue();
                if (value != null) {
                    value2 = value.compareTo(BigDecimal.ZERO) != 0;
                    if (isFirstValueNull) {
                        if (value2)
                            operationResult = null;
                        else
                            operationResult = BigDecimal.ZERO;
                    } else {
                        if (value2)
                            operationResult = BigDecimal.ONE;
                        else
                            operationResult = BigDecimal.ZERO;
                    }
                }
                else if (isFirstValueNull) {
                    operationResult = null;
                }
                else if (value1) {
                    operationResult = null;
                }
                else {
                    operationResult = BigDecimal.ZERO;
                }
            }
            else {
                // A non-numeric second operand is accepted only when its value is null, and it is
                // then treated like an unknown numeric value.
                final Object value = operand2.getValue();
                if (value == null) {
                    if (isFirstValueNull) {
                        operationResult = null;
                    }
                    else if (value1) {
                        operationResult = null;
                    }
                    else {
                        operationResult = BigDecimal.ZERO;
                    }
                }
                else {
                    throwInvalidOperandTypeForOperator();
                }
            }

        }

        return operationResult;
    }
}
