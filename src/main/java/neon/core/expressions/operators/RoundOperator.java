/*
 * Rounds the first operand to the digit count given by the second using RoundUtils.round; when
 * either value is null the result operand carries null.
 */
package neon.core.expressions.operators;

import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class RoundOperator extends BaseExpressionOperator {

    public RoundOperator() {
        super(ExpressionOperatorType.Round);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateRoundOperator());
        return result;
    }

    private Object evaluateRoundOperator()
            throws Exception {
        ExpressionOperand first = getOperandValue(0);
        ExpressionOperand second = getOperandValue(1);

        Object operationResult = null;
        Object firstValue = first.getValue();
        Object secondValue = second.getValue();

        if ((firstValue != null) && (secondValue != null)) {
            // Both raw values pass through ValueFormatter.getBigDecimal rather than being cast,
            // unlike MultiplyOperator.
            BigDecimal value1 = ValueFormatter.getBigDecimal(firstValue);
            // intValue truncates the count, so 2.6 becomes 2 digits.
            Integer value2 = ValueFormatter.getBigDecimal(secondValue).intValue();
            // The BigDecimal itself is passed, not a double as in RoundDownOperator and
            // RoundUpOperator.
            operationResult = RoundUtils.round(value1, value2);
        }
        return operationResult;
    }
}
