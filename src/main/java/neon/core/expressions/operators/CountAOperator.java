/*
 * Counts the non-null entries of the pair list held by the first operand and returns the count as
 * a BigDecimal, which is 0 when the list is null or empty.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class CountAOperator extends BaseExpressionOperator {

    public CountAOperator() {
        super(ExpressionOperatorType.CountA);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        final ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateCountAOperator());

        return result;
    }

    private Object calculateCountAOperator() throws Exception {
        final ExpressionOperand operand = getOperandValue(0);
        @SuppressWarnings("unchecked") final List<Pair<Object, String>> values =
                (List<Pair<Object, String>>) operand.getValue();

        long count = 0;

        if (values != null && !values.isEmpty()) {
            // Only the pair itself is checked, not its first element, so a pair holding a null
            // value still counts: entries (5, ...), (null, ...) and null give 2.
            for (Pair<Object, String> value : values) {
                if (value != null) {
                    count++;
                }
            }
        }

        final BigDecimal operationResult = BigDecimal.valueOf(count);

        return operationResult;
    }
}
