/*
 * Supplies an operator instance for a given operator type.
 */
package neon.core.expressions;

public interface IExpressionOperatorFactory
{
    public IExpressionOperator getOperator(ExpressionOperatorType operatorType);
}
