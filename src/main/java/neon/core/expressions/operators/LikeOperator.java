/*
 * Returns 1 when the second operand's text contains the first operand's text, ignoring case,
 * otherwise 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class LikeOperator extends BaseExpressionOperator
{
	public LikeOperator()
	{
		super(ExpressionOperatorType.Like);
	}
	
	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(evaluateLikeOperator());
		return result;
	}
	
	private Object evaluateLikeOperator()
	throws Exception
	{
		final ExpressionOperand operand1 = getOperandValue(0);
		final ExpressionOperand operand2 = getOperandValue(1);
		// Both sides are lowercased before the test. With a first operand "ab" and a second
		// "xABy", the result is 1.
		final String arg1 = (operand1.getValueAsString()).toLowerCase();
		final String arg2 = (operand2.getValueAsString()).toLowerCase();
		// The direction is first-inside-second, so swapping the operands changes the result.
		boolean value = arg2.contains(arg1);
		return value ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
