/*
 * Lowercases the first operand's string form, passes it to SpannableTextUtils.capitalizeText and
 * returns the resulting text.
 */
package neon.core.expressions.operators;

import zallatia.common.SpannableTextUtils;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class ProperOperator extends BaseExpressionOperator {

    public ProperOperator() {
        super(ExpressionOperatorType.Proper);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateProperOperator());
        return result;
    }

    private Object calculateProperOperator()
            throws Exception {
        IExpressionElement operand = getOperandValue(0);
        ExpressionOperand evaluatedOperand = operand.getElementValue();
        String operandValue = evaluatedOperand.getValueAsString();
        // Lowercasing first means any capital letters in the result are only those capitalizeText
        // adds, so an all-caps input loses its original casing.
        String operationResult = SpannableTextUtils.capitalizeText(operandValue.toLowerCase());
        return operationResult;
    }

}
