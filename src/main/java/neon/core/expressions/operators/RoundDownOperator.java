/*
 * Rounds the first operand to the digit count given by the second, delegating to RoundUtils.floor;
 * a null in either operand gives a null result without calling it.
 */
package neon.core.expressions.operators;

import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class RoundDownOperator extends BaseExpressionOperator {

    public RoundDownOperator() {
        super(ExpressionOperatorType.RoundDown);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateRoundDownOperator());
        return result;
    }

    private Object evaluateRoundDownOperator()
            throws Exception {
        ExpressionOperand first = getOperandValue(0);
        ExpressionOperand second = getOperandValue(1);

        Object operationResult = null;
        Object firstValue = first.getValue();
        Object secondValue = second.getValue();

        if ((firstValue != null) && (secondValue != null)) {
            BigDecimal value1 = ValueFormatter.getBigDecimal(firstValue);
            // The digit count is truncated toward zero by intValue, so 1.8 means 1 digit.
            Integer value2 = ValueFormatter.getBigDecimal(secondValue).intValue();
            // The value goes through doubleValue first, so digits beyond double precision are gone
            // before floor sees them, unlike RoundOperator, which passes the BigDecimal itself.
            operationResult = RoundUtils.floor(value1.doubleValue(), value2);
        }
        return operationResult;
    }
}
