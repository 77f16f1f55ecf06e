/*
 * Multiplies two operands as BigDecimal values, returning null when either value is null and
 * raising the invalid-type error when both are present but not numeric.
 */
package neon.core.expressions.operators;

import zallatia.common.RoundUtils;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class MultiplyOperator extends BaseExpressionOperator {

    // <editor-fold desc="Constructors">

    public MultiplyOperator() {
        super(ExpressionOperatorType.Multiply);
    }

    // </editor-fold>

    // <editor-fold desc="Override Methods">

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateMultiplyOperator());
        return result;
    }

    // </editor-fold>

    // <editor-fold desc="Calculate Methods">

    private Object calculateMultiplyOperator()
            throws Exception {
        Object operationResult = null;

        IExpressionElement operand1 = getOperandValue(0);
        ExpressionOperand evaluatedOperand1 = operand1.getElementValue();
        Object value1 = evaluatedOperand1.getValue();

        IExpressionElement operand2 = getOperandValue(1);
        ExpressionOperand evaluatedOperand2 = operand2.getElementValue();
        Object value2 = evaluatedOperand2.getValue();

        // The null check comes before the numeric check, so a null on either side returns null
        // even when the other operand has a wrong type.
        if ((value1 != null) && (value2 != null)) {
            if (isOperandsNumeric(evaluatedOperand1, evaluatedOperand2)) {
                // These casts rely on isOperandsNumeric having accepted both operands, so their
                // values are expected to be BigDecimal instances.
                BigDecimal convertedValue1 = (BigDecimal) value1;
                BigDecimal convertedValue2 = (BigDecimal) value2;
                // The product is computed under RoundUtils.RoundMathContext, so its precision is
                // bounded by that context rather than kept exact.
                operationResult = (convertedValue1.multiply(convertedValue2, RoundUtils.RoundMathContext));
            } else
                throwInvalidOperandTypeForOperator();
        }
        return operationResult;
    }

    // </editor-fold>
}
