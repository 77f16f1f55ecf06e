/*
 * Element of an expression: it reports whether it is a variable or an operator and yields its
 * value as an operand.
 */
package neon.core.expressions;

public interface IExpressionElement
{
    public boolean isVariable();

    public boolean isOperator();

    public ExpressionOperand getElementValue() throws Exception;
}
