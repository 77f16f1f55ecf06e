/*
 * Extracts the year of a date operand as a BigDecimal. A DateTime value is used directly. Text is
 * parsed with ExpressionValueFormatter.textToDate, and only the date half of the returned pair is
 * used. A null value, or text that yields no date, gives null. Any other non-null type goes to
 * throwInvalidOperandTypeForOperator.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import zallatia.common.Date;

import java.math.BigDecimal;

import neon.core.component.AttributeType;
import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperandValueType;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.ExpressionValueFormatter;
import neon.core.expressions.IExpressionElement;

public class YearOperator extends BaseExpressionOperator {
    public YearOperator() {
        super(ExpressionOperatorType.Year);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateYearOperator());

        return result;
    }

    private Object calculateYearOperator()
            throws Exception {

        BigDecimal decimal = null;

        IExpressionElement element = getOperandValue(0);

        ExpressionOperand operand1 = element.getElementValue();

        Object value = operand1.getValue();

        if (value != null) {

            AttributeType argValueType = operand1.getValueType();

            boolean isDateTime = (argValueType == AttributeType.DateTime);
            boolean isText = (argValueType == AttributeType.Text);

            if (isDateTime || isText) {
                Date date;

                if (isText) {
                    String dateText = value.toString();
                    // Only the date in the pair is needed; the value type in the second element is
                    // ignored.
                    Pair<Date, ExpressionOperandValueType> result = ExpressionValueFormatter.textToDate(dateText);

                    date = result.first;
                } else {
                    date = (Date) value;
                }

                if (date != null) {
                    // The number from getYear goes into the BigDecimal unchanged, so the result
                    // uses whatever year numbering the Date class returns.
                    decimal = new BigDecimal(date.getYear());
                }
            } else {
                throwInvalidOperandTypeForOperator();
            }

        }

        return decimal;
    }
}
