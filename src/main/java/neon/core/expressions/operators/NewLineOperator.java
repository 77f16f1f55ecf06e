/*
 * Produces a constant text value holding the line separator and reads no operands.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class NewLineOperator extends BaseExpressionOperator {

    // <editor-fold desc="Static variable">

    private static final String NewLineCharacter = System.getProperty("line.separator");

    // </editor-fold>

    // <editor-fold desc="Constructors">

    public NewLineOperator() {
        super(ExpressionOperatorType.NewLine);
    }

    // </editor-fold>

    // <editor-fold desc="Override Methods">

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand operand = new ExpressionOperand();
        operand.setValue(NewLineCharacter);
        return operand;
    }

    // </editor-fold>
}
