/*
 * Counts the rows for which a condition operator holds, returning the count as a BigDecimal. When
 * the first operand is an operator, ExpressionOperatorProvider supplies a fresh copy of it. The
 * copy gets a placeholder operand set to each row's value from the condition's first operand,
 * followed by the condition's second operand, and is evaluated once per row. A row counts only
 * when the copy returns a value equal to ONE.
 */
package neon.core.expressions.operators;

import android.support.annotation.Nullable;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorProvider;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;
import neon.core.expressions.IExpressionOperator;

public class CountIfOperator extends BaseExpressionOperator {

    public CountIfOperator() {
        super(ExpressionOperatorType.CountIf);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        final ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateCountIfOperator());

        return result;
    }

    @Nullable
    private Object evaluateCountIfOperator() throws Exception {
        final IExpressionElement conditionColumnCriteria = getOperand(0);
        BigDecimal result = new BigDecimal(0);
        // If the first operand is not an operator, the result stays 0.
        @Nullable BigDecimal operationResult = result;

        final boolean isOperator = conditionColumnCriteria.isOperator();

        if (isOperator) {

            final IExpressionOperator expressionOperator = (IExpressionOperator) conditionColumnCriteria;
            final IExpressionOperator criteriaOperator =
                    ExpressionOperatorProvider.getInstance().getNewOperator(expressionOperator);
            final ExpressionOperand op1 = expressionOperator.getOperandValue(0);
            final ExpressionOperand op2 = expressionOperator.getOperandValue(1);
            final ExpressionOperand expressionCriteriaOperand = new ExpressionOperand();

            @SuppressWarnings("unchecked") final List<Pair<Object, String>> rows =
                    (List<Pair<Object, String>>) op1.getValue();

            // A null row list gives size 0 and a count of 0.
            final int size = (rows != null) ? rows.size() : 0;

            criteriaOperator.addOperand(expressionCriteriaOperand);
            criteriaOperator.addOperand(op2);

            for (int i = 0; i < size; ++i) {
                Pair<Object, String> pair = rows.get(i);
                Object value = pair.first;

                // Null row values are never evaluated and never counted. For rows 3, null and 7
                // with a condition that yields ONE only for 7, the result is 1.
                if (value != null)
                {
                    expressionCriteriaOperand.setValue(value);

                    final ExpressionOperand criteriaResult = criteriaOperator.evaluate();
                    final BigDecimal object = (BigDecimal) criteriaResult.getValue();
                    // A null result, or any result not equal to ONE such as ZERO, does not count.
                    final boolean isValid = object != null && object.compareTo(BigDecimal.ONE) == 0;

                    if (isValid) {
                        result = result.add(BigDecimal.ONE);
                    }
                }
            }

            operationResult = result;
        }

        return operationResult;
    }
}
