/*
 * Joins the values of one matrix column into a single text, using a delimiter that
 * Separator.getSeparator picks from a numeric index and an optional custom text. When the second
 * operand is an operator, it filters rows. A fresh copy of it is evaluated for each row with that
 * row's value from the operator's own first operand and its original second operand. Only rows
 * whose result equals ONE are joined, each formatted by prepareDisplayValueForConcat according to
 * the column's detail value type. The result is null when no row has a value or a label, and long
 * results are cut.
 */
package neon.core.expressions.operators;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperandValueType;
import neon.core.expressions.ExpressionOperatorProvider;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;
import neon.core.expressions.IExpressionOperator;

public class ConcatOperator extends BaseExpressionOperator {

    public ConcatOperator() {
        super(ExpressionOperatorType.Concat);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception {
        ExpressionOperand result = new ExpressionOperand();
        result.setValue(evaluateConcatOperator());

        return result;
    }

    @Nullable
    private Object evaluateConcatOperator() throws Exception {

        // Operand 0 is the matrix column, 1 the optional filter, 2 the delimiter index and 3 the
        // custom delimiter text.
        final ExpressionOperand matrix = getOperandValue(0);
        final IExpressionElement conditionColumnCriteria = getOperand(1);
        final ExpressionOperand delimiter = getOperandValue(2);
        // The fourth operand is read as an element so its element value can be checked for null
        // before use.
        @SuppressWarnings("all") final IExpressionElement otherDelimiter = (IExpressionElement)getOperandValue(3);
        @Nullable Object operationResult = null;

        final ExpressionOperand delimiterOperand = delimiter.getElementValue();
        // A null index falls back to 0.
        final BigDecimal delimiterValue = (BigDecimal) delimiterOperand.getValue();
        int delimiterIndex = 0;

        if (delimiterValue != null) {
            delimiterIndex = delimiterValue.intValue();
        }

        // Row values and display labels are parallel lists read at the same index; the label list
        // may be absent as a whole.
        @SuppressWarnings("unchecked") final List<Pair<Object, String>> rowsValues = (List<Pair<Object, String>>)matrix.getValue();
        @SuppressWarnings("all") final List<String> displayValues = matrix.getDisplayValues();

        if (rowsValues != null && !rowsValues.isEmpty()) {
            boolean hasAnyValid = false;

            Object columnValue;
            String columnDisplayValue;
            boolean isValid;
            final int size = rowsValues.size();

            String otherDelimeter = null;

            // The custom delimiter text is used only when the element, its element value and that
            // value are all non-null.
            if ((otherDelimiter != null) &&
                    (otherDelimiter.getElementValue() != null) &&
                    (otherDelimiter.getElementValue().getValue() != null)) {

                otherDelimeter = otherDelimiter.getElementValue().getValue().toString();
            }

            final String separator = Separator.getSeparator(delimiterIndex, otherDelimeter);

            final StringBuilder rowsNameTextBuilder = new StringBuilder();
            final boolean isOperator = conditionColumnCriteria.isOperator();

            if (isOperator) {

                final IExpressionOperator expressionOperator = (IExpressionOperator) conditionColumnCriteria;
                // A new operator instance is used so the filter's own operands stay unchanged. Its
                // operand 0 is a placeholder set to each row's value and its operand 1 is the
                // filter's original second operand, which is why they are added in this order.
                final IExpressionOperator criteriaOperator =
                        ExpressionOperatorProvider.getInstance().getNewOperator(expressionOperator);
                final ExpressionOperand operand1 = expressionOperator.getOperandValue(0);
                final ExpressionOperand operand2 = expressionOperator.getOperandValue(1);
                final ExpressionOperand expressionCriteriaOperand = new ExpressionOperand();

                // The filter column is read at the same indexes as the matrix, up to the matrix
                // size, so it needs at least as many rows.
                @SuppressWarnings("unchecked") final List<Pair<Object, String>> rows =
                        (List<Pair<Object, String>>) operand1.getValue();

                criteriaOperator.addOperand(expressionCriteriaOperand);
                criteriaOperator.addOperand(operand2);

                for (int i = 0; i < size; ++i) {
                    isValid = false;
                    Pair<Object, String> pair = rows.get(i);
                    Pair<Object, String> pairOfMatrix = rowsValues.get(i);
                    Object value = pair.first;
                    columnValue = pairOfMatrix.first;
                    columnDisplayValue = (displayValues == null) ? null : displayValues.get(i);

                    // A row whose filter value is null is never evaluated and is excluded.
                    if (value != null) {
                        expressionCriteriaOperand.setValue(value);

                        final ExpressionOperand criteriaResult = criteriaOperator.evaluate();
                        final BigDecimal object = (BigDecimal) criteriaResult.getValue();

                        if (object != null) {
                            isValid = object.compareTo(BigDecimal.ONE) == 0;
                        } else {
                            isValid = false;
                        }
                    }

                    // hasAnyValid is set even when the formatted text is empty, so rows that all
                    // format to nothing give an empty string rather than null. An empty piece is
                    // skipped without adding a separator.
                    if (((columnValue != null) || (columnDisplayValue != null)) && isValid) {
                        String addedValue = prepareDisplayValueForConcat(matrix.getDetailValueType(), columnValue,
                                columnDisplayValue, separator);

                        if ((addedValue != null) && !addedValue.isEmpty()) {
                            rowsNameTextBuilder.append(addedValue);
                            rowsNameTextBuilder.append(separator);
                        }

                        if (!hasAnyValid) {
                            hasAnyValid = true;
                        }
                    }
                }
            }
            else {
                // Without a filter, every row that has a value or a label is used.
                for (int i = 0; i < size; ++i) {
                    Pair<Object, String> pair = rowsValues.get(i);
                    columnValue = pair.first;
                    columnDisplayValue = (displayValues == null) ? null : displayValues.get(i);

                    if ((columnValue != null) || (columnDisplayValue != null)) {
                        String addedValue = prepareDisplayValueForConcat(matrix.getDetailValueType(), columnValue,
                                columnDisplayValue, separator);

                        if ((addedValue != null) && !addedValue.isEmpty()) {
                            rowsNameTextBuilder.append(addedValue);
                            rowsNameTextBuilder.append(separator);
                        }

                        if (!hasAnyValid) {
                            hasAnyValid = true;
                        }
                    }
                }
            }

            if (!hasAnyValid) {
                operationResult = null;
            }
            else {
                String textResult = rowsNameTextBuilder.toString();

                // Each piece is followed by the separator, so the last one is removed: pieces a
                // and b with ", " give "a, b, " and then "a, b".
                if (!textResult.isEmpty()) {
                    textResult = textResult.substring(0, textResult.lastIndexOf(separator));
                }

                // Results longer than 500 characters are cut to their first 499.
                if (textResult.length() > 500) {
                    textResult = textResult.substring(0, 499);
                }

                operationResult = textResult;
            }
        }

        return operationResult;
    }

    /**
     * Formats one row value by detail type, giving null when the value is null or the type has no
     * case here. Text and Decimal use toString, and OneOfMany uses only the label. Integer rounds
     * a BigDecimal with RoundUtils.roundIntQuantity and prints its int value. Boolean gives
     * YesText or NoText from a Boolean, or from a BigDecimal compared with ONE, so 1.00 is yes and
     * 2 is no.
     */
    private String prepareDisplayValueForConcat(ExpressionOperandValueType valueType, Object columnValue,
                                                String labelValue, String separator) {
        @Nullable String result = null;

        if (columnValue != null) {
            switch (valueType) {
                case Text:
                    result = columnValue.toString();
                    break;
                // With separator "; ", a label "red, blue" becomes "red; blue".
                case ManyOfMany:
                    // The label is preferred over the raw value. The separator is inserted as
                    // literal text, so '$' or '\' in it are copied as they are.
                    if (labelValue != null)
                        result = labelValue.replace(", ", separator);
                    else
                        result = columnValue.toString().replace(", ", separator);

                    break;
                case OneOfMany:
                    result = labelValue;
                    break;
                case Decimal:
                    result = columnValue.toString();
                    break;
                case Integer:
                    // A value that is not a BigDecimal, or one that roundIntQuantity returns as
                    // null, leaves the result null.
                    if (columnValue instanceof BigDecimal) {
                        BigDecimal bd = (BigDecimal) columnValue;
                        final BigDecimal tmp = RoundUtils.roundIntQuantity(bd);
                        if (tmp != null)
                            result = String.valueOf(tmp.intValue());
                        break;
                    }
                    break;
                case Boolean:
                    if (columnValue instanceof Boolean) {
                        Boolean booleanValue = (Boolean) columnValue;
                        if (booleanValue)
                            result = YesText;
                        else
                            result = NoText;
                        break;
                    }
                    if (columnValue instanceof BigDecimal) {
                        BigDecimal booleanValue = (BigDecimal) columnValue;
                        if (booleanValue.compareTo(BigDecimal.ONE) == 0)
                            result = YesText;
                        else
                            result = NoText;
                    }
                    break;
                // Date values go through ValueFormatter.formatDateValue with a pattern code per
                // type, and any other object falls back to toString.
                case ShortDate:
                    if (columnValue instanceof Date) {
                        result = ValueFormatter.formatDateValue((Date) columnValue, "DS");
                    }
                    else {
                        result = columnValue.toString();
                    }
                    break;
                case DateTime:
                    if (columnValue instanceof Date) {
                        result = ValueFormatter.formatDateValue((Date) columnValue, "DT");
                    }
                    else {
                        result = columnValue.toString();
                    }
                    break;
                case Time:
                    if (columnValue instanceof Date) {
                        result = ValueFormatter.formatDateValue((Date) columnValue, "TS");
                    }
                    else {
                        result = columnValue.toString();
                    }
                    break;
            }
        }

        return result;
    }
}
