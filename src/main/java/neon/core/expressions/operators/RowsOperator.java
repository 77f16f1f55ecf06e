/*
 * Counts the entries in the list held by the first operand and returns the count as a BigDecimal.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class RowsOperator extends BaseExpressionOperator {

    // <editor-fold desc="Constructors">

    public RowsOperator() {
        super(ExpressionOperatorType.Rows);
    }

    // </editor-fold>

    // <editor-fold desc="Override Methods">

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(calculateRowsOperator());
        return result;
    }

    // </editor-fold>

    // <editor-fold desc="Calculate Methods">

    private Object calculateRowsOperator()
            throws Exception {
        Object operationResult;
        ExpressionOperand operand = getOperandValue(0);
        // The operand value is cast unchecked to a list of pairs; the pair contents are never read
        // here.
        List<Pair<Object, String>> values = (List<Pair<Object, String>>) operand.getValue();

        // A null list counts as 0, so this operator never returns null; a list of three pairs
        // gives 3.
        int i = values != null ? values.size() : 0;
        operationResult = new BigDecimal(i);

        return operationResult;
    }

    // </editor-fold>
}
