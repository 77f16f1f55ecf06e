/*
 * Picks a random integer between two operand values, with both bounds converted through
 * ValueFormatter.getBigDecimal and truncated to int.
 */
package neon.core.expressions.operators;

import zallatia.common.ValueFormatter;

import java.util.Random;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class RangeBetweenOperator extends BaseExpressionOperator {

    public RangeBetweenOperator() {
        super(ExpressionOperatorType.RangeBetween);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateRangeBetweenOperator());
        return result;
    }

    private Object evaluateRangeBetweenOperator()
            throws Exception {
        ExpressionOperand from = getOperandValue(0);
        ExpressionOperand to = getOperandValue(1);

        Object operationResult = null;
        Object valueFrom = from.getValue();
        Object valueTo = to.getValue();

        if ((valueFrom != null) && (valueTo != null)) {
            // intValue drops the fraction, so a bound of 2.9 becomes 2.
            int firstValue = ValueFormatter.getBigDecimal(valueFrom).intValue();
            int secondValue = ValueFormatter.getBigDecimal(valueTo).intValue();

            // Random.nextInt(n) returns 0 to n-1, so the result runs from the lower bound up to
            // one below the upper: 3 and 6 give 3, 4 or 5. Equal bounds return that bound, and a
            // lower bound above the upper leaves the result null.
            if (firstValue < secondValue) {
                Random random = new Random();
                // A new Random is made on each evaluation, and the stored value is an Integer, not
                // a BigDecimal.
                operationResult = random.nextInt(secondValue - firstValue) + firstValue;
            } else if (firstValue == secondValue) {
                operationResult = firstValue;
            }
        }

        return operationResult;
    }
}
