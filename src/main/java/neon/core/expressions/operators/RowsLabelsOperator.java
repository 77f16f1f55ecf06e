/*
 * Joins the row labels of a matrix into one string, optionally keeping only rows whose values pass
 * a criteria operator. Operand 0 supplies a list of value/label pairs, operand 2 a separator id
 * and operand 3 a custom separator, both resolved by Separator.getSeparator. Operand 1 is read
 * unevaluated: if it is an operator, a separate operator is built from it and run once per row
 * with that row's value; otherwise every non-null label is taken. The result is null when no row
 * qualifies.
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

public class RowsLabelsOperator extends BaseExpressionOperator {

    public RowsLabelsOperator() {
        super(ExpressionOperatorType.RowsLabels);
    }

    // <editor-fold desc="Execution methods">

    @Override
    public ExpressionOperand evaluate()
            throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateRowsLabelsOperator());
        return result;
    }

    @Nullable
    private Object evaluateRowsLabelsOperator()
            throws Exception {
        ExpressionOperand matrix = getOperandValue(0);
        // getOperand rather than getOperandValue keeps the criteria as an expression element, so
        // its operator and operands can be reused for each row.
        IExpressionElement conditionColumnCriteria = getOperand(1);
        ExpressionOperand delimiter = getOperandValue(2);
        ExpressionOperand otherDelimiter = getOperandValue(3);
        Object operationResult = null;
        ExpressionOperand delimeterOperand = delimiter.getElementValue();
        BigDecimal delimiterValue = (BigDecimal) delimeterOperand.getValue();
        // The delimiter value is expected to be a non-null BigDecimal; its int value picks the
        // separator, and unknown ids fall back to newline inside Separator.
        int delimeterIndex = delimiterValue.intValue();
        List<Pair<Object, String>> rowsNames = (List<Pair<Object, String>>) matrix.getValue();

        if (rowsNames == null || rowsNames.isEmpty())
            return operationResult;

        boolean hasAnyValid = false;
        int size = rowsNames.size();
        // Each link is checked, so a missing fourth operand or null value gives null, which
        // Separator turns into a newline for the custom kind.
        String otherDelimeter = otherDelimiter != null && otherDelimiter.getElementValue() != null && otherDelimiter.getElementValue().getValue() != null ? otherDelimiter.getElementValue().getValue().toString() : null;
        String separator = Separator.getSeparator(delimeterIndex, otherDelimeter);
        StringBuilder rowsNameTextBuilder = new StringBuilder();
        boolean isOperator = conditionColumnCriteria != null && conditionColumnCriteria.isOperator();
        if (isOperator) {
            IExpressionOperator expressionOperator = (IExpressionOperator) conditionColumnCriteria;
            // getNewOperator builds a separate operator from the criteria; it then gets a
            // placeholder operand that will hold each row's value, followed by the criteria's
            // second operand as the value compared against.
            IExpressionOperator criteriaOperator = ExpressionOperatorProvider.getInstance().getNewOperator(expressionOperator);
            ExpressionOperand operand1 = expressionOperator.getOperandValue(0);
            ExpressionOperand operand2 = expressionOperator.getOperandValue(1);
            ExpressionOperand expressionCriteriaOperand = new ExpressionOperand();
            // The criteria's first operand must also hold a list of pairs; their first elements
            // are the per-row values tested, matched to labels by index.
            List<Pair<Object, String>> rows = (List<Pair<Object, String>>) operand1.getValue();
            int rowsSize = rows == null ? 0 : rows.size();
            criteriaOperator.addOperand(expressionCriteriaOperand);
            criteriaOperator.addOperand(operand2);

            for (int i = 0; i < size; i++) {
                boolean isValid = false;

                // If the two lists differ in length, the loop exits on its first pass and no label
                // is collected, so the result is null.
                if (!(size == rowsSize))
                    break;

                Pair<Object, String> pair = rows.get(i);
                Object value = pair.first;
                Pair<Object, String> pairOfMatrix = rowsNames.get(i);
                Object rowName = pairOfMatrix.second;

                if (value != null) {
                    // YesText and NoText are mapped to 1 and 0 so text flags can be compared
                    // numerically by the criteria operator.
                    if (value.toString().equals(YesText)) {
                        value = BigDecimal.ONE;
                    } else if (value.toString().equals(NoText)) {
                        value = BigDecimal.ZERO;
                    }

                    expressionCriteriaOperand.setValue(value);
                    ExpressionOperand criteriaResult = criteriaOperator.evaluate();
                    BigDecimal positive = (BigDecimal) criteriaResult.getValue();
                    // Only an exact result of 1 counts as passing; null or 0 rejects the row, and
                    // a row with a null value is never evaluated.
                    isValid = positive != null && positive.compareTo(BigDecimal.ONE) == 0;
                }

                if (rowName != null && isValid) {
                    String addedValue = (String) rowName;
                    // An empty label still marks the row valid without adding text, so rows whose
                    // labels are all empty yield an empty string rather than null.
                    if (!addedValue.isEmpty()) {
                        rowsNameTextBuilder.append(addedValue);
                        rowsNameTextBuilder.append(separator);
                    }
                    if (!hasAnyValid)
                        hasAnyValid = true;
                }
            }
        } else {
            // Without an operator criteria, every pair is taken and only a null label is skipped.
            for (int i = 0; i < size; i++) {
                Pair<Object, String> pair = rowsNames.get(i);
                Object rowName = pair.second;
                if (rowName != null) {
                    String addedValue = (String) rowName;
                    if (!addedValue.isEmpty()) {
                        rowsNameTextBuilder.append(addedValue);
                        rowsNameTextBuilder.append(separator);
                    }
                    if (!hasAnyValid) {
                        hasAnyValid = true;
                    }
                }
            }
        }

        if (!hasAnyValid)
            operationResult = null;
        else {
            String textResult = rowsNameTextBuilder.toString();
            if (!textResult.isEmpty()) {
                // Removes the trailing separator; for labels A and B with the comma separator, "A,
                // B, " becomes "A, B".
                textResult = textResult.substring(0, textResult.lastIndexOf(separator));
            }

            operationResult = textResult;
        }

        return operationResult;
    }

    // </editor-fold>
}
