/*
 * Implements subtraction for the expression evaluator, and the attribute types of the two operands
 * decide which kind of subtraction is done. evaluateSubstractOperator reads both operand values
 * and returns null when either one is null. Otherwise two numbers give a BigDecimal difference,
 * and two dates give a signed day count. A date paired with a number gives that date moved back by
 * the number of days. Any other type pairing goes to throwInvalidOperandTypeForOperator, and
 * evaluate wraps the result in a new ExpressionOperand.
 */
package neon.core.expressions.operators;

import zallatia.common.Date;
import zallatia.common.DateCalculator;

import java.math.BigDecimal;

import neon.core.component.AttributeType;
import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class SubstractOperator extends BaseExpressionOperator {
    public SubstractOperator() {
        super(ExpressionOperatorType.Subtract);
    }

    /**
     * Returns the day count between the two dates as a BigDecimal, or null when either date is
     * null. The count from DateCalculator is reduced by one, and the sign follows operand order: a
     * first date earlier than the second gives a negative number.
     */
    private static Object calculateDifferenceBetweenDates(ExpressionOperand operand1, ExpressionOperand operand2) {
        BigDecimal decimal = null;
        Date date1 = (Date) operand1.getValue();
        Date date2 = (Date) operand2.getValue();

        if (date1 != null && date2 != null) {
            int days = DateCalculator.getDiffBetweenDates(date1, date2, DateCalculator.DiffType.Days) - 1;     //Od razu odjąć 1

            if (date1.before(date2)) {
                days *= -1;
            }
            decimal = new BigDecimal(days);
        }

        return decimal;
    }

    /**
     * Accepts the date and the number in either order, and the number is always subtracted from
     * the date, so date minus 3 and 3 minus date both move the date three days back. intValue
     * drops any fraction, so 2.7 shifts the date by 2 days.
     */
    private static Object calculateOperationsBetweenNumberAndDate(ExpressionOperand operand1, ExpressionOperand operand2) {
        Date date;
        BigDecimal days;
        Object firstValue = operand1.getValue();
        AttributeType firstValueType = operand1.getValueType();
        Object secondValue = operand2.getValue();

        if (firstValueType.equals(AttributeType.DateTime)) {
            date = (Date) firstValue;
            days = (BigDecimal) secondValue;
        } else {
            date = (Date) secondValue;
            days = (BigDecimal) firstValue;
        }

        Date operationResult = DateCalculator.dateAddDays(date, -days.intValue());
        return operationResult;
    }

    /**
     * Both arguments are cast straight to BigDecimal, so this is reached only from the branch
     * where isOperandsNumeric accepted both operands.
     */
    private static BigDecimal substractNumericValue(Object operand1, Object operand2) {
        BigDecimal value1 = (BigDecimal) operand1;
        BigDecimal value2 = (BigDecimal) operand2;

        BigDecimal operationResult = value1.subtract(value2);

        return operationResult;
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateSubstractOperator());

        return result;
    }

    private Object evaluateSubstractOperator()
            throws Exception {
        ExpressionOperand operand1 = getOperandValue(0);
        ExpressionOperand operand2 = getOperandValue(1);

        Object operationResult = null;
        Object value1 = operand1.getValue();
        Object value2 = operand2.getValue();

        // A null on either side skips every branch, including the type check, so unsupported types
        // with a null value give null rather than an error.
        if (value1 != null && value2 != null) {
            AttributeType value1Type = operand1.getValueType();
            AttributeType value2Type = operand2.getValueType();

            // These flags drive the date branches; the pure numeric case is decided by
            // isOperandsNumeric instead.
            boolean isFirstOperandNumeric = (value1Type == AttributeType.Value);
            boolean isSecondOperandNumeric = (value2Type == AttributeType.Value);
            boolean isFirstOperandDate = (value1Type == AttributeType.DateTime);
            boolean isSecondOperandDate = (value2Type == AttributeType.DateTime);


            if (isOperandsNumeric(operand1, operand2) == true) {
                operationResult = SubstractOperator.substractNumericValue(value1, value2);
            } else if (isFirstOperandDate && isSecondOperandDate) {
                operationResult = calculateDifferenceBetweenDates(operand1, operand2);
            } else if (isFirstOperandDate && isSecondOperandNumeric || isFirstOperandNumeric && isSecondOperandDate) {
                operationResult = calculateOperationsBetweenNumberAndDate(operand1, operand2);
            } else {
                throwInvalidOperandTypeForOperator();
            }
        }

        return operationResult;
    }
}
