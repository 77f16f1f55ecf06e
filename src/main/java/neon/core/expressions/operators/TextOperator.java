/*
 * Formats a numeric operand as text using a format string, and the number and the format may come
 * in either order. When both values are present, the Value-typed operand and the Text operand's
 * string go to ExpressionValueFormatter.getStringValue. A null on either side gives a null result,
 * and any other type pair goes to throwInvalidOperandTypeForOperator.
 */
package neon.core.expressions.operators;

import neon.core.component.AttributeType;
import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.ExpressionValueFormatter;

public class TextOperator extends BaseExpressionOperator {
    public TextOperator() {
        super(ExpressionOperatorType.Text);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateTextOperator());

        return  result;
    }

    private Object evaluateTextOperator() throws Exception{
        ExpressionOperand operand1 = getOperandValue(0);
        ExpressionOperand operand2 = getOperandValue(1);

        Object result = null;
        ExpressionOperand valueOperand = null;
        String format = null;
        AttributeType firstType = operand1.getValueType();
        Object firstValue = operand1.getValue();
        AttributeType secondType = operand2.getValueType();
        Object secondValue = operand2.getValue();

        if (firstValue != null && secondValue != null){
            // The Text operand always supplies the format and the Value operand always supplies
            // the number, so (format, 12.5) and (12.5, format) produce the same string.
            if (firstType.equals(AttributeType.Text) && secondType.equals(AttributeType.Value)){
                valueOperand = operand2;
                format = operand1.getValueAsString();
            } else if (firstType.equals(AttributeType.Value) && secondType.equals(AttributeType.Text)){
                valueOperand = operand1;
                format = operand2.getValueAsString();
            } else {
                throwInvalidOperandTypeForOperator();
            }

            result = ExpressionValueFormatter.getStringValue(valueOperand, format);
        }

        return result;
    }
}
