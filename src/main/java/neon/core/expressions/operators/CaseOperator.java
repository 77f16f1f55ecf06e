/*
 * Picks a value from pairs of condition and value operands. Operands 0, 2, 4 and so on are
 * conditions, the operand after each is its value, and a last default exists when the operand
 * count is odd. The count comes from setOperandCount; without that call the count is 0, so there
 * are no pairs and the result is null.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class CaseOperator extends BaseExpressionOperator {

    private int _operandCount;

    public CaseOperator() {
        super(ExpressionOperatorType.Case);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        final ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateCaseOperator());

        return result;
    }

    @Override
    protected int getOperandCount() {
        int result = _operandCount;

        return result;
    }

    @Override
    public void setOperandCount(int operandCount) {
        _operandCount = operandCount;
    }

    private Object evaluateCaseOperator() throws Exception {
        Object caseValue = null;

        int conditionsCount = _operandCount / 2;

        ExpressionOperand conditionOperand;
        ExpressionOperand valueOperand;
        Boolean conditionFulfilled;
        // The loop stops at the first true condition whose value is non-null. A true condition
        // with a null value does not stop it, and a null condition result counts as false.
        for (int conditionIndex = 0; (caseValue == null) && (conditionIndex < conditionsCount); ++conditionIndex) {
            conditionOperand = getOperandValue(conditionIndex * 2);
            conditionFulfilled = conditionOperand.getResultAsBoolean();
            if ((conditionFulfilled != null) && conditionFulfilled) {
                valueOperand = getOperandValue(conditionIndex * 2 + 1);
                caseValue = valueOperand.getValue();
            }
        }

        // With 5 operands there are 2 pairs, at 0-1 and 2-3, and the default is operand 4; the
        // default is also used when every matched value was null.
        if ((caseValue == null) && ((_operandCount % 2) != 0)) {
            ExpressionOperand defaultValueOperand = getOperandValue(_operandCount - 1);
            caseValue = defaultValueOperand.getValue();
        }

        return caseValue;
    }
}
