/*
 * Chooses between the second and third operands by testing the first operand as a number, where
 * any nonzero value counts as true.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class IfOperator extends BaseExpressionOperator
{
	public IfOperator()
	{
		super(ExpressionOperatorType.If);
	}

	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(evaluateIfOperator());
		return result;
	}

	private Object evaluateIfOperator()
	throws Exception
	{
		final ExpressionOperand operand1 = getOperandValue(0);
		Object operationResult = null;

		final boolean operand1ValueTypeIsNumeric = isOperandsNumeric(operand1);
		if (operand1ValueTypeIsNumeric)
		{
			final BigDecimal value = (BigDecimal) operand1.getValue();
			// A numeric condition whose value is null gives null, and neither branch is read.
			if (value != null)
			{
				// compareTo treats 0.00 and 0 alike, so both choose the third operand.
				boolean condition = value.compareTo(BigDecimal.ZERO) != 0;
				if (condition)
				{
					// Only the chosen branch operand is read; the other is never evaluated.
					final ExpressionOperand operand2 = getOperandValue(1);
					operationResult = operand2.getValue();
				}
				else
				{
					final ExpressionOperand operand3 = getOperandValue(2);
					operationResult = operand3.getValue();
				}
			}
		}
		else
		{
			// A non-numeric condition is accepted only when its value is null, which gives null;
			// any other value throws.
			final Object value = operand1.getValue();
			if (value == null)
				operationResult = null;
			else
				throwInvalidOperandTypeForOperator();
		}

		return operationResult;
	}
}
