/*
 * Returns the largest non-null number from a list of pairs in the first operand, where each pair's
 * first element holds the value. A null or empty list gives null.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class MaxOperator extends BaseExpressionOperator
{
	public MaxOperator()
	{
		super(ExpressionOperatorType.Max);
	}

	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateMaxOperator());
		return result;
	}

	private Object calculateMaxOperator()
	throws Exception
	{
		Object operationResult = null;
		
		final IExpressionElement element = getOperandValue(0);
		final ExpressionOperand operand1 = element.getElementValue();
		//noinspection unchecked
		final List<Pair<Object, String>> values = (List<Pair<Object, String>>)operand1.getValue();
		if ((values != null) && !values.isEmpty())
		{
			BigDecimal max = null;
			for (Pair<Object, String> tuple : values)
			{
				final Object value = tuple.first;
				// Null entries are skipped; if every entry is null, max stays null and that is the
				// result.
				if (value == null)
					continue;
				final BigDecimal tmpValue = (BigDecimal)value;
				if (max == null)
					max = tmpValue;
				else if (max.compareTo(tmpValue) == -1)
					max = tmpValue;
			}
			operationResult = max;
		}
		return operationResult;
	}
}
