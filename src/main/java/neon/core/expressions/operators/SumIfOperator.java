/*
 * Implements a conditional sum. Operand 0 is a comparison operator whose first operand evaluates
 * to a condition column, and operand 1 evaluates to a column of numbers.
 * ExpressionOperatorProvider supplies a new operator of the criteria's kind, which is given two
 * operands: a placeholder whose value is replaced for each row, and the criteria's own second
 * operand. Rows whose comparison yields 1 add their number to the total. Both columns are lists of
 * Pair whose first element holds the value; a null or empty number column gives null, and any
 * other case gives a BigDecimal, possibly zero.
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

public class SumIfOperator extends BaseExpressionOperator {
    public SumIfOperator() {
        super(ExpressionOperatorType.SumIf);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateSumIfOperator());

        return result;
    }

    @Nullable
    private Object evaluateSumIfOperator()
            throws Exception {

        // Read as an element, not evaluated, because its own operands are taken apart and reused
        // for each row below.
        IExpressionElement conditionColumnCriteria = getOperand(0);

        ExpressionOperand matrix = getOperandValue(1);

        Object operationResult = null;
        IExpressionOperator expressionOperator;
        ExpressionOperand op1;
        ExpressionOperand op2;

        BigDecimal result = new BigDecimal(0);

        List<Pair<Object, String>> matrixValues = (List<Pair<Object, String>>) matrix.getValue();
        if (matrixValues != null && matrixValues.isEmpty() == false) {

            int size = matrixValues.size();

            // When the criteria is not an operator the loop never runs and the result is a zero
            // sum.
            boolean isOperator = (conditionColumnCriteria != null && conditionColumnCriteria.isOperator());

            if (isOperator) {

                expressionOperator = (IExpressionOperator) conditionColumnCriteria;

                IExpressionOperator criteriaOperator = ExpressionOperatorProvider.getInstance().getNewOperator(expressionOperator);

                // op1 evaluates to the condition column; op2 is the value each row is compared
                // against.
                op1 = expressionOperator.getOperandValue(0);
                op2 = expressionOperator.getOperandValue(1);

                ExpressionOperand expressionCriteriaOperand = new ExpressionOperand();

                List<Pair<Object, String>> rows = (List<Pair<Object, String>>) op1.getValue();
                int rowsSize = (rows == null) ? 0 : rows.size();


                // Order matters: the placeholder is the left operand and op2 the right, so each
                // row value is compared as the first argument.
                criteriaOperator.addOperand(expressionCriteriaOperand);
                criteriaOperator.addOperand(op2);

                for (int i = 0; i < size; i++) {

                    // Columns of unequal length stop the loop before any row is read, and so does
                    // a null condition column (rowsSize 0), leaving the sum at zero; for example 5
                    // number rows with 4 condition rows give 0.
                    if (size != rowsSize) {
                        break;
                    }

                    Pair<Object, String> pair = rows.get(i);
                    Object value = pair.first;
                    BigDecimal criteriaResult = null;
                    if (value != null) {

                        expressionCriteriaOperand.setValue(value);

                        criteriaResult = (BigDecimal) criteriaOperator.evaluate().getValue();
                        // Only a result equal to 1 counts, and compareTo ignores scale, so 1.00
                        // also matches, while null or 0 skip the row.
                        boolean isCriteriaFullfilled = criteriaResult != null && (criteriaResult.compareTo(BigDecimal.ONE) == 0);

                        if (isCriteriaFullfilled) {

                            Pair<Object, String> pairValues = matrixValues.get(i);
                            BigDecimal first = (BigDecimal) pairValues.first;
                            // A null number in a matching row adds nothing.
                            if (first != null) {
                                result = result.add(first);
                            }
                        }
                    }
                }
            }

            operationResult = result;
        }

        return operationResult;
    }
}
