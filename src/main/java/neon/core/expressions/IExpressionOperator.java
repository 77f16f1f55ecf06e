/*
 * Expression element that collects operands by index, receives a context along with detail and
 * item indexes, and evaluates to an operand; getOperatorType gives its kind.
 */
package neon.core.expressions;

import zallatia.common.exception.LibraryException;

public interface IExpressionOperator extends IExpressionElement
{
    ExpressionOperand evaluate() throws Exception;

    void setOperandCount(int operandCount);

    void addOperand(IExpressionElement operand) throws LibraryException;

    void setCurrentContext(Object context, Integer detailIndex, Integer detailItemIndex);

    IExpressionElement getOperand(int index) throws Exception;

    ExpressionOperand getOperandValue(int index) throws Exception;

    ExpressionOperatorType getOperatorType();
}
