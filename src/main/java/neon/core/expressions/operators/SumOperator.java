/*
 * Sums the first element of each pair in a list operand, converting text to numbers along the way.
 * Text containing YesText counts as 1 and text containing NoText counts as 0. Other text is
 * trimmed and parsed as a decimal, and text that fails to parse is skipped. The result is null
 * when the list is null or empty or when no entry contributed.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class SumOperator extends BaseExpressionOperator {
    public SumOperator() {
        super(ExpressionOperatorType.Sum);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateSumOperator());

        return result;
    }

    private Object calculateSumOperator()
            throws Exception {

        Object operationResult = null;
        IExpressionElement element = getOperandValue(0);

        ExpressionOperand operand1 = element.getElementValue();

        List<Pair<Object, String>> values = (List<Pair<Object, String>>) operand1.getValue();
        if (values != null && values.isEmpty() == false) {

            BigDecimal sum = BigDecimal.ZERO;
            String yesText = YesText;
            String noText = NoText;

            // Separates "nothing summed" from a real total of zero: values 2 and -2 give 0, while
            // a list holding only nulls gives null.
            boolean valueSet = false;

            for (Pair<Object, String> pair : values) {
                Object value = pair.first;

                if (value != null) {

                    if (value instanceof String) {
                        String textValue = (String) value;

                        // The check uses contains, not equals, so any text with the yes marker
                        // inside counts as 1, and because the yes check runs first, text holding
                        // both markers also counts as 1.
                        if (textValue.contains(yesText)) {
                            value = BigDecimal.ONE;
                        } else if (textValue.contains(noText)) {
                            value = BigDecimal.ZERO;
                        } else {
                            try {
                                value = new BigDecimal(textValue.trim());
                            } catch (NumberFormatException e) {
                                // Text that is not a number is left out of the sum.
                                continue;
                            }
                        }
                    }

                    // Non-text values are cast directly, so any non-null entry that is not text
                    // must already be a BigDecimal.
                    BigDecimal value1 = (BigDecimal) value;
                    sum = sum.add(value1);

                    if (!valueSet){
                        valueSet = true;
                    }
                }
            }

            if (valueSet){
                operationResult = sum;
            }

        }

        return operationResult;
    }
}
