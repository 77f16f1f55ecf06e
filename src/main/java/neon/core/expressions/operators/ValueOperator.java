/*
 * Converts its single operand to a BigDecimal. In text, each comma is replaced by a period before
 * parsing, so "3,5" gives 3.5. BigDecimal values pass through unchanged and Integer values are
 * converted. Any other type is turned into text with getValueAsString and parsed the same way. A
 * null value or empty text gives null.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class ValueOperator extends BaseExpressionOperator {

    private static final String PeriodString = ".";
    /**
     * One Matcher for a literal comma, built once and reset with each input string before
     * replaceAll.
     */
    private static final Matcher CompiledMatcher = Pattern.compile(",", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher("");

    public ValueOperator() {
        super(ExpressionOperatorType.Value);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateValueOperator());

        return result;
    }

    private Object calculateValueOperator()
            throws Exception {

        Object result = null;

        ExpressionOperand element = getOperandValue(0);

        ExpressionOperand operand1 = element.getElementValue();

        Object value = operand1.getValue();

        if (value != null) {

            if (value instanceof String) {
                if (!((String) value).isEmpty()) {
                    String strValue = CompiledMatcher.reset((String) value).replaceAll(PeriodString);
                    // Text that is still not a number after the comma swap makes the BigDecimal
                    // constructor throw NumberFormatException, which propagates out of evaluate;
                    // for example "abc" fails here.
                    result = new BigDecimal(strValue);
                }
            } else if (value instanceof BigDecimal) {
                result = value;
            }
            else if (value instanceof Integer){
                result = BigDecimal.valueOf((Integer)value);
            }
            else {
                String tmpValue = operand1.getValueAsString();
                if (!tmpValue.isEmpty()) {
                    String strValue = CompiledMatcher.reset(tmpValue).replaceAll(PeriodString);
                    result = new BigDecimal(strValue);
                }
            }

        }

        return result;
    }

}
