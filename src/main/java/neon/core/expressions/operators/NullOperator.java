/*
 * Yields an operand whose value is null, giving expressions a way to produce null without reading
 * any operand.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class NullOperator extends BaseExpressionOperator {

    public NullOperator() {
        super(ExpressionOperatorType.Null);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand operand = new ExpressionOperand();
        // Null is set explicitly so callers get a real operand object that carries no value.
        operand.setValue(null);
        return operand;
    }

}
