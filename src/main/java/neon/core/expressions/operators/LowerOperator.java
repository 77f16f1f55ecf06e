/*
 * Returns the first operand's value converted to text and then lowercased.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class LowerOperator extends BaseExpressionOperator
{
	public LowerOperator()
	{
		super(ExpressionOperatorType.Lower);
	}
	
	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateLowerOperator());
		return result;
	}
	
	private Object calculateLowerOperator()
		throws Exception
	{
		final IExpressionElement element = getOperandValue(0);
		final ExpressionOperand operand1 = element.getElementValue();
		// The value is read through getValueAsString, so non-text operands are converted to a
		// string before lowercasing.
		final String value = operand1.getValueAsString();
		// String.toLowerCase without an argument uses the default locale.
		final String operationResult = value.toLowerCase();

		return operationResult;
	}
}
