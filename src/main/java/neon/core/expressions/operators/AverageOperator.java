/*
 * Returns the arithmetic mean of the first elements of a list of pairs held by the first operand,
 * as a BigDecimal divided with RoundUtils.RoundMathContext.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import zallatia.common.RoundUtils;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class AverageOperator extends BaseExpressionOperator {

    public AverageOperator() {
        super(ExpressionOperatorType.Average);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        final ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateAverageOperator());

        return result;
    }

    private Object calculateAverageOperator() throws Exception {
        Object operationResult = null;
        final IExpressionElement operandElement = getOperandValue(0);
        // The operand is resolved to its element value before its list is read.
        final ExpressionOperand operand1 = operandElement.getElementValue();
        @SuppressWarnings("unchecked") final List<Pair<Object, String>> values =
                (List<Pair<Object, String>>) operand1.getValue();

        if (values != null && !values.isEmpty()) {
            BigDecimal sum = BigDecimal.ZERO;
            int count = 0;

            Object value;
            // Null values are skipped and not counted, so values 2, null and 4 give sum 6, count 2
            // and mean 3.
            for (Pair<Object, String> item : values) {
                value = item.first;
                if (value != null) {
                    // Each non-null value must be a BigDecimal.
                    final BigDecimal tmpValue = (BigDecimal) value;
                    sum = sum.add(tmpValue);
                    count++;
                }
            }

            // If the list is null, empty or holds only nulls, the result stays null and no
            // division by zero happens.
            if (count > 0) {
                final BigDecimal divider = new BigDecimal(count);
                operationResult = sum.divide(divider, RoundUtils.RoundMathContext);
            }
        }

        return operationResult;
    }
}
