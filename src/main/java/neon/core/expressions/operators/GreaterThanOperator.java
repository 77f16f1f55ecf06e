/*
 * Turns the base comparison result into 1 when the first operand is greater than the second,
 * otherwise 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.ExpressionOperatorType;

public class GreaterThanOperator extends BaseCompareOperator
{
	public GreaterThanOperator()
	{
		super(ExpressionOperatorType.GreaterThan);
	}
	
	@Override
	protected BigDecimal getOperationResult(int comparingResult)
	{
		return (comparingResult > 0) ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
