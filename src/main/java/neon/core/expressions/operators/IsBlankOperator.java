/*
 * Returns 1 when the operand has no value. For Text an empty string also counts, and for List an
 * empty collection does; every other type counts only null.
 */
package neon.core.expressions.operators;

import java.math.BigDecimal;
import java.util.Collection;

import neon.core.component.AttributeType;
import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class IsBlankOperator extends BaseExpressionOperator
{	
	public IsBlankOperator()
	{
		super(ExpressionOperatorType.IsBlank);
	}
	
	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateIsBlankOperator());
		return result;
	}
	
	private Object calculateIsBlankOperator()
		throws Exception
	{
		final ExpressionOperand operand = getOperandValue(0);
		final AttributeType type = operand.getValueType();
		final Object value = operand.getValue();
		
		BigDecimal operationResult;
		
		// isEmpty does not trim, so "" gives 1 but a single space gives 0.
		if (type.equals(AttributeType.Text))
			operationResult = value == null || ((String)value).isEmpty() ? BigDecimal.ONE : BigDecimal.ZERO;
		else if (type.equals(AttributeType.List))
			operationResult = value == null || ((Collection)value).isEmpty() ? BigDecimal.ONE : BigDecimal.ZERO;
		else
			operationResult = value == null ? BigDecimal.ONE : BigDecimal.ZERO;
		
		return operationResult;
	}
}
