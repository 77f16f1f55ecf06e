/*
 * Not-equal comparison built on BaseCompareOperator, which supplies the comparing result that this
 * subclass maps to a BigDecimal 1 or 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.ExpressionOperatorType;

public class NotEqualToOperator extends BaseCompareOperator {

    // <editor-fold desc="Constructors">

    public NotEqualToOperator() {
        super(ExpressionOperatorType.NotEqualTo);
    }

    // </editor-fold>

    // <editor-fold desc="Override Methods">

    @Override
    protected BigDecimal getOperationResult(int comparingResult) {
        // A comparing result of -1 or 1 gives 1, and 0 gives 0.
        return comparingResult != 0 ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    // </editor-fold>

}
