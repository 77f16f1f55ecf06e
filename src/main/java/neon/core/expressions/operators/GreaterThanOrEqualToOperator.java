/*
 * Turns the base comparison result into 1 when the first operand is greater than or equal to the
 * second, otherwise 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.ExpressionOperatorType;

public class GreaterThanOrEqualToOperator extends BaseCompareOperator
{	
	public GreaterThanOrEqualToOperator()
	{
		super(ExpressionOperatorType.GreaterThanOrEqualTo);
	}
	
	@Override
	protected BigDecimal getOperationResult(int comparingResult)
	{
		return (comparingResult >= 0) ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
