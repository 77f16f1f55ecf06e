/*
 * Turns the base comparison result into 1 when the first operand is less than the second,
 * otherwise 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.ExpressionOperatorType;

public class LessThanOperator extends BaseCompareOperator
{
	public LessThanOperator()
	{
		super(ExpressionOperatorType.LessThan);
	}

	@Override
	protected BigDecimal getOperationResult(int comparingResult)
	{
		return (comparingResult < 0) ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
