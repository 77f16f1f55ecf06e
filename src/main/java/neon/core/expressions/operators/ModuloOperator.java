/*
 * Computes the remainder of the first numeric operand divided by the second. The result is null if
 * either value is null, and the operator throws for non-numeric operands or a zero divisor.
 */
package neon.core.expressions.operators;

import zallatia.common.RoundUtils;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class ModuloOperator extends BaseExpressionOperator
{
	public ModuloOperator()
	{
		super(ExpressionOperatorType.Modulo);
	}
	
	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateModuloOperator());
		return result;
	}
	
	private Object calculateModuloOperator()
	throws Exception
	
	{
		Object operationResult = null;
		
		final IExpressionElement element1 = getOperandValue(0);
		final ExpressionOperand operand1 = element1.getElementValue();
		final Object value1 = operand1.getValue();
		
		final IExpressionElement element2 = getOperandValue(1);
		final ExpressionOperand operand2 = element2.getElementValue();
		final Object value2 = operand2.getValue();
		
		if ((value1 != null) && (value2 != null))
		{
			if (isOperandsNumeric(operand1, operand2))
			{
				final BigDecimal first = (BigDecimal)value1;
				final BigDecimal second = (BigDecimal)value2;

				// compareTo is used rather than equals, so a divisor of 0.00 is also caught as
				// zero.
				if (second.compareTo(BigDecimal.ZERO) == 0)
					throwDivideByZero();

				// BigDecimal.remainder keeps the sign of the dividend, so -7 and 3 give -1, and 7
				// and -3 give 1.
				operationResult=first.remainder(second, RoundUtils.RoundMathContext);
			}
			else
				throwInvalidOperandTypeForOperator();
		}
		
		return operationResult;
	}
}
