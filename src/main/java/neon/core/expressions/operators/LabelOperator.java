/*
 * Returns the label text of the first operand instead of its value.
 */
package neon.core.expressions.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class LabelOperator extends BaseExpressionOperator
{
	public LabelOperator()
	{
		super(ExpressionOperatorType.Label);
	}
	
	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateLabelOperator());
		return result;
	}
	
	private Object calculateLabelOperator()
		throws Exception
	{
		// The operand is still fetched through getOperandValue, but only its label is used, so a
		// null label gives a null result.
		ExpressionOperand operand = getOperandValue(0);
		final String operationResult = operand.getLabel();
		return operationResult;
	}
}
