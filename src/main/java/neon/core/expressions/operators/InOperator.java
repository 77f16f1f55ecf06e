/*
 * Reports 1 when the two operands are equal according to ExpressionOperand.compareTo, otherwise 0.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class InOperator extends BaseExpressionOperator
{
	public InOperator()
	{
		super(ExpressionOperatorType.In);
	}
	
	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(evaluateInOperator());
		return result;
	}
	
	private Object evaluateInOperator()
	throws Exception
	{
		final ExpressionOperand operand1 = getOperandValue(0);
		final ExpressionOperand operand2 = getOperandValue(1);
		// The match rests entirely on ExpressionOperand.compareTo returning zero, so the rules for
		// comparing the two operands live there.
		boolean value = operand1.compareTo(operand2) == 0;
		return value ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
