/*
 * Evaluates the month of a single operand as a BigDecimal. evaluate wraps the result of
 * calculateMonthOperator in a new ExpressionOperand. A DateTime operand is cast to Date directly,
 * a Text operand is parsed through ExpressionValueFormatter.textToDate, and any other non-null
 * type raises the operator's invalid-type error.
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

public class MonthOperator extends BaseExpressionOperator {

    // <editor-fold desc="Constructors">

    public MonthOperator() {
        super(ExpressionOperatorType.Month);
    }

    // </editor-fold>

    // <editor-fold desc="Override Methods">

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateMonthOperator());
        return result;
    }

    // </editor-fold>

    // <editor-fold desc="Calculate Methods">

    private Object calculateMonthOperator()
            throws Exception {
        // Stays null when the operand value is null or the text cannot be turned into a date, so
        // the operator then yields a null-valued operand instead of failing.
        BigDecimal operationResult = null;
        IExpressionElement element = getOperandValue(0);
        ExpressionOperand operand = element.getElementValue();
        Object value = operand.getValue();
        // A null value skips the type check entirely, so even an operand of an unsupported type
        // evaluates to null rather than throwing.
        if (value != null) {
            boolean isDate = false, isTextWithDate = false;
            AttributeType argValueType = operand.getValueType();

            if (argValueType == AttributeType.DateTime)
                isDate = true;

            if (argValueType == AttributeType.Text)
                isTextWithDate = true;

            if (isDate || isTextWithDate) {
                Date date;

                if (isTextWithDate) {
                    String dateText = value.toString();
                    // Only the Date half of the pair is used; a null Date here falls through to a
                    // null result.
                    Pair<Date, ExpressionOperandValueType> resultDate = ExpressionValueFormatter.textToDate(dateText);
                    date = resultDate.first;
                } else
                    date = (Date) value;

                if (date != null) {
                    // The value from getMonth is passed through unchanged as a whole-number
                    // BigDecimal.
                    int month = date.getMonth();
                    operationResult = new BigDecimal(month);
                }
            } else
                throwInvalidOperandTypeForOperator();
        }
        return operationResult;
    }

    // </editor-fold>
}
