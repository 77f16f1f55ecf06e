/*
 * Adds two operands, and what adding means depends on their attribute types. Numbers are summed as
 * BigDecimal, two texts are joined, and a date with a number gives the date moved by whole days.
 * Any other pair with a text side is joined after the non-text side is formatted. evaluate wraps
 * the result of evaluateAddOperator in a new ExpressionOperand, and each private helper handles
 * one type combination.
 */
package neon.core.expressions.operators;

import zallatia.common.Date;
import zallatia.common.DateCalculator;

import java.math.BigDecimal;

import neon.core.component.AttributeType;
import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.ExpressionValueFormatter;

public class AddOperator extends BaseExpressionOperator {

    public AddOperator() {
        super(ExpressionOperatorType.Add);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateAddOperator());

        return result;
    }

    /**
     * Branch order matters. Numeric with numeric and text with text are matched first, then a date
     * with a number in either order, and only then any pair with one text side. So Value plus
     * Text, or DateTime plus Text, becomes a string. Pairs with no text side that fit no earlier
     * branch, such as two DateTime values, go to throwInvalidOperandTypeForOperator.
     */
    private Object evaluateAddOperator() throws Exception {
        final ExpressionOperand operand1 = getOperandValue(0);
        final ExpressionOperand operand2 = getOperandValue(1);

        Object operationResult = null;

        final Object value1 = operand1.getValue();
        final Object value2 = operand2.getValue();

        // A null on either side skips all type checks, so even mismatched types give a null result
        // here rather than an error.
        if ((value1 != null) && (value2 != null)) {
            final AttributeType value1Type = operand1.getValueType();
            final AttributeType value2Type = operand2.getValueType();
            final boolean isFirstOperandNumeric = value1Type == AttributeType.Value;
            final boolean isSecondOperandNumeric = value2Type == AttributeType.Value;
            final boolean isFirstOperandString = value1Type == AttributeType.Text;
            final boolean isSecondOperandString = value2Type == AttributeType.Text;
            final boolean isFirstOperandDate = value1Type == AttributeType.DateTime;
            final boolean isSecondOperandDate = value2Type == AttributeType.DateTime;
            if (isFirstOperandNumeric && isSecondOperandNumeric) {
                operationResult = addNumericValue(value1, value2);
            } else if (isFirstOperandString && isSecondOperandString) {
                operationResult = concatStringValue(value1, value2);
            } else if ((isFirstOperandDate && isSecondOperandNumeric) || (isFirstOperandNumeric && isSecondOperandDate)) {
                operationResult = calculateOperationsBetweenNumberAndDate(operand1, operand2);
            } else if (isFirstOperandString || isSecondOperandString) {
                operationResult = calculateConcatenationValueWithText(operand1, operand2);
            } else {
                throwInvalidOperandTypeForOperator();
            }
        }

        return operationResult;
    }

    /**
     * Both values are cast straight to BigDecimal, so an operand typed Value must hold a
     * BigDecimal; for example 2.5 and 1.25 give 3.75 with no rounding.
     */
    private static BigDecimal addNumericValue(Object operand1, Object operand2) {
        final BigDecimal value1 = (BigDecimal) operand1;
        final BigDecimal value2 = (BigDecimal) operand2;

        final BigDecimal operationResult = value1.add(value2);

        return operationResult;
    }

    /**
     * Text operands are appended as they are, and any other side is turned into text by
     * ExpressionValueFormatter.getStringValue with a null second argument. The pieces keep operand
     * order, so Text "Qty " plus a Value gives "Qty " followed by the formatted number.
     */
    private static Object calculateConcatenationValueWithText(ExpressionOperand operand1, ExpressionOperand operand2) {
        final Object firstValue = operand1.getValue();
        final AttributeType firstType = operand1.getValueType();
        final Object secondValue = operand2.getValue();
        final AttributeType secondType = operand2.getValueType();
        final StringBuilder resultBuilder = new StringBuilder();

        if (firstType.equals(AttributeType.Text)) {
            resultBuilder.append(firstValue);
        }
        else {
            String text = ExpressionValueFormatter.getStringValue(operand1, null);
            resultBuilder.append(text);
        }

        if (secondType.equals(AttributeType.Text)) {
            resultBuilder.append(secondValue);
        }
        else {
            String text = ExpressionValueFormatter.getStringValue(operand2, null);
            resultBuilder.append(text);
        }

        final String operationResult = resultBuilder.toString();

        return operationResult;
    }
	
	/**
	 * The date may be on either side, and the other value is the day count. intValue cuts that
	 * count to its integer part before DateCalculator.dateAddDays, so adding 2.7 moves the date by
	 * 2 days and adding -1.5 moves it by -1 day.
	 */
	private static Object calculateOperationsBetweenNumberAndDate(ExpressionOperand operand1,
                                                               ExpressionOperand operand2) {
        final Object firstValue = operand1.getValue();
        final AttributeType firstValueType = operand1.getValueType();
        final Object secondValue = operand2.getValue();

        Date date;
        BigDecimal days;
        if (firstValueType.equals(AttributeType.DateTime)) {
            date = (Date) firstValue;
            days = (BigDecimal) secondValue;
        }
        else {
            date = (Date) secondValue;
            days = (BigDecimal) firstValue;
        }

        final Date operationResult = DateCalculator.dateAddDays(date, days.intValue());

        return operationResult;
    }

    /**
     * Both values must be String; "ab" and "cd" give "abcd".
     */
    private static Object concatStringValue(Object operand1, Object operand2) {
        final String str1 = (String) operand1;
        final String str2 = (String) operand2;
        final StringBuilder builder = new StringBuilder(str1);

        builder.append(str2);

        final String operationResult = builder.toString();

        return operationResult;
    }
}
