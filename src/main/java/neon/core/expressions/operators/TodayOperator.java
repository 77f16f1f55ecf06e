/*
 * Takes no operands and returns the date from DateCalculator.getCurrentDate, which is read again
 * on every evaluation rather than cached. Two evaluations of the same expression can therefore
 * give different dates.
 */
package neon.core.expressions.operators;

import zallatia.common.Date;
import zallatia.common.DateCalculator;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class TodayOperator extends BaseExpressionOperator {

    public TodayOperator() {
        super(ExpressionOperatorType.Today);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {

        ExpressionOperand result = new ExpressionOperand();

        Date operationResult = DateCalculator.getCurrentDate();
        result.setValue(operationResult);

        return result;
    }
}
