/*
 * Turns the base comparison result into truth values: 1 when the operands compare equal, otherwise
 * 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.ExpressionOperatorType;

public class EqualToOperator extends BaseCompareOperator
{
	public EqualToOperator()
	{
		super(ExpressionOperatorType.EqualTo);
	}
	
	@Override
	protected BigDecimal getOperationResult(int comparingResult)
	{
		return (comparingResult == 0) ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
