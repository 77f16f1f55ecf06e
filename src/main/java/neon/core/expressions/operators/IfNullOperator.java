/*
 * Returns the first operand's value, or the second operand's value when the first is null.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class IfNullOperator extends BaseExpressionOperator
{
	public IfNullOperator()
	{
		super(ExpressionOperatorType.IfNull);
	}

	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(evaluateIfNullOperator());
		return result;
	}

	private Object evaluateIfNullOperator()
	{
		Object firstValue;
		try
		{
			final ExpressionOperand operand1 = getOperandValue(0);
			firstValue = operand1.getValue();
			// The second operand is read only when the first value is null.
			if (firstValue == null)
			{
				final ExpressionOperand operand2 = getOperandValue(1);
				firstValue = operand2.getValue();
			}
		}
		catch (Exception e)
		{
			firstValue = null;
		}
		
		return firstValue;
	}
}
