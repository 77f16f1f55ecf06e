/*
 * Returns 1 when the first operand's value is null, otherwise 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class IsNullOperator extends BaseExpressionOperator
{
	public IsNullOperator()
	{
		super(ExpressionOperatorType.IsNull);
	}
	
	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateIsNullOperator());
		return result;
	}
	
	private Object calculateIsNullOperator()
	throws Exception
	{
		final ExpressionOperand operand = getOperandValue(0);
		// An empty string or empty list is not null here and gives 0. IsBlankOperator treats those
		// cases as blank.
		return (operand.getValue() == null) ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
